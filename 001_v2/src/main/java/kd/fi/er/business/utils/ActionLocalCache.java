package kd.fi.er.business.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * A cache kept by the current thread: a value is loaded once per type and key.
 */
public class ActionLocalCache {

    private static final ThreadLocal<ActionLocalCache> CURRENT = ThreadLocal.withInitial(ActionLocalCache::new);

    private final Map<String, Object> values = new HashMap<>();

    public static ActionLocalCache get() {
        return CURRENT.get();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String type, String key, Supplier<T> loader) {
        String cacheKey = type + "#" + key;
        if (!values.containsKey(cacheKey)) {
            values.put(cacheKey, loader.get());
        }
        return (T) values.get(cacheKey);
    }
}
