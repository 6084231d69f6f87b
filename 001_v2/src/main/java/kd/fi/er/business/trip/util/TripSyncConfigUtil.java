package kd.fi.er.business.trip.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TripSyncConfigUtil {

    /**
     * The trip sync setting of the key; false when it is not set.
     */
    public static boolean getBoolean(String key) {
        DynamicObject config = QueryServiceHelper.queryOne("er_tripsyncconfig", "number,value", new QFilter[] { new QFilter("number", "=", key) });
        return config != null && config.getBoolean("value");
    }
}
