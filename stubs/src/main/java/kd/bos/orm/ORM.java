package kd.bos.orm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in of the host platform: the in-memory store that stands for the database, and its ids. */
public class ORM {

    /** Saved records by entity name. */
    public static final Map<String, List<DynamicObject>> STORE = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000000L);

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return IDS.incrementAndGet();
    }
}
