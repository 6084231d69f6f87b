/*
 * Gets and caches DiDi access tokens and signs DiDi requests. A token is fetched with the DIDI
 * trip service's appkey and appsecret as client credentials. It is kept per client id until it
 * expires, so calls within that time send no request.
 */
package kd.fi.er.business.trip.supplier.didi.systemexternal;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.ExternalConstants;

public class DiDiServiceUtil {

    /** Tokens by client id, each with the time it expires. */
    private static final Map<String, Object[]> TOKENS = new ConcurrentHashMap<>();

    /**
     * The DiDi access token of the DIDI trip service's client, kept until it expires; null when
     * none can be had.
     */
    public static String getCacheToken(Date now) {
        Map<String, String> account = TripCommonUtil.getTripServiceInfo(Supplier.DIDI.name());
        if (account == null) {
            return null;
        }
        String clientId = account.get("appkey");
        // A cached pair holds the token and the moment it stops being valid, and it is used only
        // while now is before that moment.
        Object[] cached = TOKENS.get(clientId);
        if (cached != null && now.before((Date) cached[1])) {
            return (String) cached[0];
        }
        JSONObject request = new JSONObject();
        request.put("client_id", clientId);
        request.put("client_secret", account.get("appsecret"));
        request.put("grant_type", "client_credentials");
        // A failed post gives null text, which parses to null, so the check below covers both a
        // failed post and an answer without a token.
        JSONObject answer = JSONObject.parseObject(HttpServiceHelper.PostData(ExternalConstants.DIDIURLMAP.get("tokenKey"), request.toJSONString()));
        if (answer == null || answer.getString("access_token") == null) {
            return null;
        }
        // Expiry is now plus expires_in seconds; for example, expires_in 3600 keeps the token for
        // one hour. A missing expires_in reads as 0, so the next call fetches again.
        TOKENS.put(clientId, new Object[] { answer.getString("access_token"), new Date(now.getTime() + answer.getLongValue("expires_in") * 1000) });
        return answer.getString("access_token");
    }

    /**
     * MD5 hex of the fields sorted by key as k=v joined by "&", then "&sign_key=" and the key.
     */
    public static String genSign(JSONObject json, String signKey) {
        // TreeMap sorts the keys, so field order in the JSON does not change the sign. Fields b=2
        // and a=1 with key k give the text "a=1&b=2&sign_key=k".
        String text = new TreeMap<>(json).entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"))
                + "&sign_key=" + signKey;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Each digest byte becomes two lowercase hex digits, which gives a 32-character
                // result.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
