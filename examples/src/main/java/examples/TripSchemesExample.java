/*
 * Builds the XIECHENG trip-service records, two field maps and two er_tripscheme records in
 * ORM.STORE, then calls TripCommonUtil.invoke for the ctrip_corpaccount scheme. The account map's
 * Ticket row names the ticket map, the ctrip_ticket scheme and the getToken plugin, which is how
 * the account call reaches the ticket scheme. main runs the call twice under one trace id and once
 * under another, then prints the ticket count from the server and the records written to three
 * entities. record and save are also used by CheckingExample to seed its records.
 */
package examples;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import suppliers.SupplierServer;

/**
 * The host's part for the trip schemes: sets up the Ctrip schemes, field mappings and records,
 * then runs the sub-account scheme (which fetches its ticket through the ticket scheme).
 */
public class TripSchemesExample {

    public static void main(String[] args) throws Exception {
        SupplierServer server = new SupplierServer();
        // One server is passed for both roles; setUp takes them separately, so the ticket and
        // account URLs could point at different servers.
        setUp(server, server);
        RequestContext.get().setTraceId("trace-1");
        System.out.println("trace-1, first run:  " + openSubAccount());
        System.out.println("trace-1, second run: " + openSubAccount());
        RequestContext.get().setTraceId("trace-2");
        System.out.println("trace-2, first run:  " + openSubAccount());
        // Comparing this count with the three calls above shows how many ticket requests were
        // actually sent to the server.
        System.out.println("tickets the Ctrip stand-in issued: " + server.ctripTicketsIssued());
        for (String entity : new String[] { "er_tripplatformconfig", "er_corpaccountsetting", "er_tripsynclog" }) {
            System.out.println(entity + ":");
            // getOrDefault lets the loop print an empty section for an entity that got no records.
            ORM.STORE.getOrDefault(entity, java.util.Collections.emptyList()).forEach(record -> System.out.println("  " + record));
        }
        server.stop();
    }

    /** Runs the sub-account scheme with one push config. */
    public static Object openSubAccount() {
        Map<String, Object> params = new HashMap<>();
        // JSONObject(true) is fastjson's ordered object, so ConfigType goes out before PushUrl.
        params.put("pushconfigs", new JSONArray().fluentAdd(new JSONObject(true).fluentPut("ConfigType", "1").fluentPut("PushUrl", "/er/ctrip/push")));
        params.put("corpid", "corp-001");
        // "XIECHENG" and "ctrip_corpaccount" must match the service number and the scheme number
        // saved in setUp.
        return TripCommonUtil.invoke("XIECHENG", null, null, "ctrip_corpaccount", params);
    }

    /** The Ctrip records: the ticket scheme on the ticket server, the sub-account scheme on the account server. */
    public static void setUp(SupplierServer ticketServer, SupplierServer accountServer) {
        // Clearing the store lets setUp run again without duplicating records.
        ORM.STORE.clear();
        // The app key and secret registered here are the same values saved on the service record
        // and in the ticket map rows.
        ticketServer.ctripApp("ctrip-app", "ctrip-secret");
        DynamicObject xiecheng = save(record("er_tripservice", "number", "XIECHENG", "orationid", "corp-001", "appkey", "ctrip-app", "appsecret", "ctrip-secret"));
        save(record("er_biz_info", "number", "XIECHENG", "platformsn", "SN-2026", "platformid", "PF-88"));

        DynamicObject ticketMap = fieldMap("ctrip_ticket_map", xiecheng);
        // An empty billfield pairs a json field with the fixed jsonvalue given in the row.
        row(ticketMap, "in", "", "appKey", "ctrip-app", "");
        row(ticketMap, "in", "", "appSecret", "ctrip-secret", "");
        save(record("er_tripscheme", "number", "ctrip_ticket", "server", xiecheng, "url", ticketServer.url() + "/ctrip/ticket",
                "invokeclass", "kd.fi.er.business.trip.v2.server.ctrip.CtripTicketInvoke", "fieldmap", ticketMap));

        DynamicObject accountMap = fieldMap("ctrip_corpaccount_map", xiecheng);
        // This row names the ticket map, the ctrip_ticket scheme and the getToken plugin, so the
        // Ticket field depends on the ticket scheme saved above.
        row(accountMap, "in", "ctrip_ticket_map", "Ticket", "ctrip_ticket", "getToken");
        row(accountMap, "in", "pushconfigs", "CorpPushConfigList", null, "getValueByParams");
        row(accountMap, "in", "corpid", "CorpID", null, "");
        row(accountMap, "in", "", "PlatformId", "PF-88", "");
        row(accountMap, "in", "", "PlatformSN", "SN-2026", "");
        // "out" rows pair a response field, such as ErrorCode, with a bill field, such as
        // errorcode.
        row(accountMap, "out", "errorcode", "ErrorCode", null, "");
        row(accountMap, "out", "pushconfigcount", "PushConfigCount", null, "getJValueByParams");
        save(record("er_tripscheme", "number", "ctrip_corpaccount", "server", xiecheng, "url", accountServer.url() + "/ctrip/corpaccount",
                "invokeclass", "kd.fi.er.business.trip.v2.server.ctrip.CtripTripAutoOpenedInvoke", "entity", "er_tripplatformconfig",
                "fieldmap", accountMap));
    }

    /**
     * keysAndValues alternates key and value; an odd length fails at i + 1, and a key that is not
     * a String fails the cast.
     */
    public static DynamicObject record(String entity, Object... keysAndValues) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            record.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return record;
    }

    public static DynamicObject save(DynamicObject record) {
        // The helper takes and returns arrays, and only the first saved record is handed back.
        return SaveServiceHelper.save(new DynamicObject[] { record })[0];
    }

    private static DynamicObject fieldMap(String number, DynamicObject server) {
        return save(record("er_tripfieldmap", "number", number, "server", server));
    }

    /**
     * Rows go into the entryentity collection of the field map object already saved; setUp passes
     * this object to the scheme only after all its rows are added.
     */
    private static void row(DynamicObject fieldMap, String paramType, String billfield, String jsonfield, String jsonvalue, String plugin) {
        DynamicObject row = fieldMap.getDynamicObjectCollection("entryentity").addNew();
        row.set("paramtype", paramType);
        row.set("billfield", billfield);
        row.set("jsonfield", jsonfield);
        row.set("jsonvalue", jsonvalue);
        row.set("plugin", plugin);
    }
}
