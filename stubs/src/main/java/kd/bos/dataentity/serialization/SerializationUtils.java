package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/** Stand-in of the host platform: plain, only the members the plug-ins call. */
public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }
}
