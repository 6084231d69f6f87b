/*
 * Runs trip integration schemes and keeps their sync logs. invoke loads a server's scheme, builds
 * the PushInvoke named in it and runs it with the caller's parameters. It then saves one
 * er_tripsynclog record from what the invoker left in the shared TripSyncLogParam. The other
 * methods read supplier accounts and field mappings and build TravelNoOne addresses.
 */
package kd.fi.er.business.trip.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.v2.function.PushInvoke;

public class TripCommonUtil {

    private static final Log logger = LogFactory.getLog(TripCommonUtil.class);

    /**
     * Path of each TravelNoOne call key, appended to the base address by getTravelNoOneApiUrl.
     */
    private static final Map<String, String> TRAVEL_NO_ONE_PATHS = new HashMap<>();

    static {
        TRAVEL_NO_ONE_PATHS.put("loginUrlKey", "/travelno1/login");
        TRAVEL_NO_ONE_PATHS.put("batchConfirmCheckingBillUrlKey", "/travelno1/bill/batchconfirm");
    }

    /**
     * The field mapping whose number is the map's "billfield", or null when there is none.
     */
    public static DynamicObject getFieldmap(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        return BusinessDataServiceHelper.loadSingle("er_tripfieldmap", "number,server,entryentity",
                new QFilter[] { new QFilter("number", "=", map.get("billfield")) });
    }

    /**
     * Runs the scheme of the server and keeps its sync log. Gives a list of one map: success, data
     * (the result as a list) and message.
     */
    public static Object invoke(String serverNumber, String entityId, List<Object> billIds, String schemeNumber, Map<String, Object> params) {
        // The log carries the request's trace id, so a run can be matched to the request that
        // started it.
        TripSyncLogParam tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId());
        Map<String, Object> result = new HashMap<>(4);
        // The scheme must match both its number and its server's number; the same scheme number
        // under another server is not found.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("er_tripscheme", "number,server,invokeclass,url,entity,fieldmap",
                new QFilter[] { new QFilter("number", "=", schemeNumber).and(new QFilter("server.number", "=", serverNumber)) });
        // No log is saved here, and the caller gets only success false and the message.
        if (scheme == null) {
            result.put("success", false);
            result.put("message", String.format(ResManager.loadKDString("%1$s,%2$s商旅集成方案不存在。", "TripCommonUtil_01", "fi-er-business"), serverNumber, schemeNumber));
            return Collections.singletonList(result);
        }
        Object data = null;
        try {
            // invokeclass must name a PushInvoke with an accessible no-argument constructor. A
            // missing class or a wrong type fails here and counts as a failed run.
            PushInvoke invoker = (PushInvoke) Class.forName(scheme.getString("invokeclass")).getDeclaredConstructor().newInstance();
            invoker.init(scheme, tripSyncLogParam);
            data = invoker.execute(params);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Failures thrown by the invoker or its plugins mark the run "B", with the exception
            // text as the message, and data stays null.
            logger.error("商旅集成,方案执行异常 " + schemeNumber, e);
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(e.toString());
        }
        // The invoker may already have set "A" or "B"; only when it set nothing is the run taken
        // as done.
        if (tripSyncLogParam.getStatus() == null) {
            tripSyncLogParam.setStatus("A");
        }
        DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType("er_tripsynclog"));
        log.set("traceid", tripSyncLogParam.getTraceid());
        log.set("scheme", schemeNumber);
        log.set("status", tripSyncLogParam.getStatus());
        log.set("message", tripSyncLogParam.getMessage());
        log.set("requestdata", tripSyncLogParam.getRequestdata() == null ? null : tripSyncLogParam.getRequestdata().toString());
        log.set("responsedata", tripSyncLogParam.getResponsedata() == null ? null : tripSyncLogParam.getResponsedata().toString());
        log.set("entityid", entityId);
        log.set("billids", billIds == null ? null : billIds.toString());
        // The log is saved whether the run succeeded or failed.
        SaveServiceHelper.save(new DynamicObject[] { log });

        result.put("success", !"B".equals(tripSyncLogParam.getStatus()));
        // data reaches the caller as a list or null. A list, JSONArray included, is kept, and a
        // single JSON object answer becomes a list of one.
        result.put("data", data == null || data instanceof List ? data : Collections.singletonList(data));
        result.put("message", tripSyncLogParam.getMessage());
        return Collections.singletonList(result);
    }

    /**
     * The supplier's trip service record as a map of its fields, or null when there is none.
     */
    public static Map<String, String> getTripServiceInfo(String supplier) {
        DynamicObject service = QueryServiceHelper.queryOne("er_tripservice", "number,orationid,appkey,appsecret,reservedfield1",
                new QFilter[] { new QFilter("number", "=", supplier) });
        if (service == null) {
            return null;
        }
        Map<String, String> info = new HashMap<>();
        // Each selected field becomes text, with null kept; the supplier logins read appkey and
        // appsecret from it.
        service.getValues().forEach((key, value) -> info.put(key, value == null ? null : value.toString()));
        return info;
    }

    /**
     * The TravelNoOne address of the key, on the base address of the system property
     * "er.travelno1.url".
     */
    public static String getTravelNoOneApiUrl(String key) {
        // With the property unset the base is empty, so "loginUrlKey" gives just
        // "/travelno1/login".
        return System.getProperty("er.travelno1.url", "") + TRAVEL_NO_ONE_PATHS.get(key);
    }
}
