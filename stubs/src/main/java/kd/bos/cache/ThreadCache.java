package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

/** Stand-in of the host platform: values kept for the current thread. */
public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static Object get(String key) {
        return VALUES.get().get(key);
    }
}
