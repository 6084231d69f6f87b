/*
 * Answers queries from ORM.STORE; an empty filter array matches every stored record.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Stand-in of the host platform: queries over the in-memory store; every field is selected. */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection found = new DynamicObjectCollection();
        ORM.STORE.getOrDefault(entityName, Collections.emptyList()).stream()
                .filter(record -> Arrays.stream(filters).allMatch(filter -> filter.test(record)))
                .forEach(found::add);
        return found;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection found = query(entityName, selectFields, filters);
        return found.isEmpty() ? null : found.get(0);
    }
}
