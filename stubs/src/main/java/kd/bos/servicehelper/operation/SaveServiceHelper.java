package kd.bos.servicehelper.operation;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/** Stand-in of the host platform: saves into the in-memory store; a record without id gets one. */
public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            String entityName = record.getDataEntityType().getName();
            if (Long.valueOf(0L).equals(record.getPkValue())) {
                record.set("id", ORM.create().genLongId(entityName));
            }
            ORM.STORE.computeIfAbsent(entityName, k -> new ArrayList<>()).removeIf(saved -> saved.getPkValue().equals(record.getPkValue()));
            ORM.STORE.get(entityName).add(record);
        }
        return records;
    }
}
