/*
 * Runs ParamsPlugin and the trip schemes against a local SupplierServer that also records what it
 * issued. setUp starts the server, has TripSchemesExample use it for both roles, and sets a fresh
 * trace id. tearDown stops the server. Saved records are read back from ORM.STORE by entity name,
 * which yields null for an entity nothing was saved to.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.v2.plugin.ParamsPlugin;
import suppliers.SupplierServer;

public class TripSchemesTest {

    private SupplierServer server;

    @Before
    public void setUp() throws Exception {
        server = new SupplierServer();
        TripSchemesExample.setUp(server, server);
        // The ticket is fetched once per trace id, as theTicketIsFetchedOncePerTrace checks, so a
        // new id keeps one test from reusing another's ticket.
        RequestContext.get().setTraceId(UUID.randomUUID().toString());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Keys and values come in pairs. An odd count throws at i + 1, a key that is not a String
     * throws ClassCastException, and a repeated key keeps its last value.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static List<DynamicObject> saved(String entity) {
        return ORM.STORE.get(entity);
    }

    @Test
    public void valuesAreTakenByTheMappedKeyNumericTextAsLong() {
        ParamsPlugin plugin = ParamsPlugin.getInstance();
        // "42" comes back as 42L. "12.5" is not an integer and stays text. The 20-digit value is
        // above the long maximum of 9223372036854775807 and also stays text. A missing key, or a
        // missing "params" map, gives "".
        Map<String, Object> params = map("a", "42", "b", "text", "c", "12.5", "d", "99999999999999999999");
        assertEquals(42L, plugin.getValueByParams(map("params", params, "billfield", "a"), null));
        assertEquals("text", plugin.getJValueByParams(map("params", params, "jsonfield", "b"), null));
        assertEquals("12.5", plugin.getValueByParams(map("params", params, "billfield", "c"), null));
        assertEquals("99999999999999999999", plugin.getJValueByParams(map("params", params, "jsonfield", "d"), null));
        assertEquals("", plugin.getValueByParams(map("params", params, "billfield", "none"), null));
        assertEquals("", plugin.getJValueByParams(map("jsonfield", "b"), null));
    }

    @Test
    public void getTokenRunsTheNamedSchemeAndReturnsTheAnswersField() {
        TripSyncLogParam log = new TripSyncLogParam("t");
        Object token = ParamsPlugin.getInstance().getToken(map("billfield", "ctrip_ticket_map", "jsonfield", "Ticket", "jsonvalue", "ctrip_ticket"), log);
        // Only the length is asserted, so any 36-character token passes. A null status means
        // nothing was logged as failed.
        assertEquals(36, token.toString().length());
        assertNull(log.getStatus());
    }

    @Test
    public void getTokenFailuresLeaveStatusBAndAMessage() {
        // The app gets a different secret. The last case, whose inputs equal the passing test's,
        // then gets a failing answer; every other case breaks one input.
        server.ctripApp("ctrip-app", "another-secret");
        Object[][] cases = {
                { "no-such-map", "Ticket", "ctrip_ticket", "字段映射未配置。" },
                { "ctrip_ticket_map", "Ticket", null, "jsonvalue 为空" },
                { "ctrip_ticket_map", null, "ctrip_ticket", "jsonfield 为空" },
                { "ctrip_ticket_map", "Ticket", "no_such_scheme", "商旅字段映射按编号获取异常[" },
                { "ctrip_ticket_map", "Ticket", "ctrip_ticket", ":json:" } };
        for (Object[] one : cases) {
            TripSyncLogParam log = new TripSyncLogParam("t");
            assertNull(ParamsPlugin.getInstance().getToken(map("billfield", one[0], "jsonfield", one[1], "jsonvalue", one[2]), log));
            assertEquals("B", log.getStatus());
            // contains rather than equals, since messages carry more text. Passing the message as
            // the assertion text shows it when the check fails.
            assertTrue(log.getMessage(), log.getMessage().contains((String) one[3]));
        }
    }

    @Test
    public void theTicketIsFetchedOncePerTrace() {
        TripSchemesExample.openSubAccount();
        TripSchemesExample.openSubAccount();
        // Two openings under one trace issue one ticket. A new trace issues a second.
        assertEquals(1, server.ctripTicketsIssued());
        RequestContext.get().setTraceId(UUID.randomUUID().toString());
        TripSchemesExample.openSubAccount();
        assertEquals(2, server.ctripTicketsIssued());
    }

    @Test
    public void openingASubAccountSavesThePlatformConfigAndTheAccountSetting() {
        Map<String, Object> result = ((List<Map<String, Object>>) TripSchemesExample.openSubAccount()).get(0);
        assertEquals(true, result.get("success"));

        // assertEquals compares boxed objects, so the literal's type matters. 0 must be stored as
        // Integer and 2L as Long, and 0L would fail against an Integer.
        DynamicObject config = saved("er_tripplatformconfig").get(0);
        assertEquals(0, config.get("setcostorg"));
        assertEquals(0, config.get("syncreqbillsettleorg"));
        assertEquals("SN-2026", config.get("platformsn"));
        assertEquals("PF-88", config.get("platformid"));
        assertEquals(2L, config.get("pushconfigcount"));

        DynamicObject log = saved("er_tripsynclog").stream().filter(one -> "ctrip_corpaccount".equals(one.get("scheme"))).findFirst().get();
        JSONObject request = JSONObject.parseObject(log.getString("requestdata"));
        // The sync log stores the request as JSON text with PlatformId and PlatformSN masked, even
        // though the config above saved their real values.
        assertEquals("******", request.getString("PlatformId"));
        assertEquals("******", request.getString("PlatformSN"));
        // Index 1 is the second push config, which has type "2" and the push path.
        assertEquals("2", request.getJSONArray("CorpPushConfigList").getJSONObject(1).getString("ConfigType"));
        assertEquals("/er/ctrip/push", request.getJSONArray("CorpPushConfigList").getJSONObject(1).getString("PushUrl"));

        DynamicObject setting = saved("er_corpaccountsetting").get(0);
        assertEquals("corp-001", setting.get("number"));
        DynamicObject row = setting.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(5001, row.get("mainaccountname"));
        assertEquals(100000L, row.get("accountrelorg"));
    }

    @Test
    public void anotherErrorCodeSavesNoAccountSetting() throws Exception {
        SupplierServer accountServer = new SupplierServer();
        // A fresh server plays the account role, so its answer differs from the main server's. The
        // config then records error code 1001, and no account setting is saved.
        TripSchemesExample.setUp(server, accountServer);
        TripSchemesExample.openSubAccount();
        accountServer.stop();
        assertEquals(1001, saved("er_tripplatformconfig").get(0).get("errorcode"));
        assertNull(saved("er_corpaccountsetting"));
    }
}
