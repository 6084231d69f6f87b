package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class ErCommonUtils {

    /**
     * A record's primary key, or a number, as Long; 0 for anything else.
     */
    public static Long getPk(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
