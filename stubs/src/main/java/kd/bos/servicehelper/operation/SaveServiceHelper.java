package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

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
            List<DynamicObject> saved = ORM.STORE.computeIfAbsent(entityName, k -> new ArrayList<>());
            int at = saved.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()).indexOf(record.getPkValue());
            if (at < 0) {
                // Stores the record instance itself, so edits made after saving show in later
                // queries without another save. The platform's save writes to a database, so such
                // edits would not be kept there.
                saved.add(record);
            } else {
                saved.set(at, record);
            }
        }
        return records;
    }
}
