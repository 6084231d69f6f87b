package kd.fi.er.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Addresses of outside services. The base address of DiDi is the system property "er.didi.url".
 */
public class ExternalConstants {

    public static final Map<String, String> DIDIURLMAP = new HashMap<>();

    static {
        String didiUrl = System.getProperty("er.didi.url", "");
        DIDIURLMAP.put("tokenKey", didiUrl + "/didi/token");
        DIDIURLMAP.put("billConfirmKey", didiUrl + "/didi/bill/confirm");
    }
}
