/*
 * Holds fields in an insertion-ordered map with no property metadata, so any key can be set or
 * read. A missing field reads as an empty string, 0, false or zero, and getDynamicObjectCollection
 * creates and stores an empty collection.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

/** Stand-in of the host platform: plain, only the members the plug-ins call. */
public class DynamicObject {

    private final MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v == null ? "" : v.toString();
    }

    public long getLong(String key) {
        Object v = values.get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object v = values.get(key);
        return v instanceof Boolean ? (Boolean) v : v != null && ("true".equals(v.toString()) || "1".equals(v.toString()));
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = values.get(key);
        return v == null || "".equals(v) ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = values.get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) values.computeIfAbsent(key, k -> new DynamicObjectCollection(new MainEntityType(k)));
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
