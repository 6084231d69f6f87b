/*
 * Tests the checking-bill confirm operation through CheckingExample.confirm against one
 * SupplierServer built for the whole class, with the DIDI client registered once before any test.
 * Before each test, CheckingExample.setUp clears and rebuilds the records and URLs, so edits to
 * service records, the sync config or er.travelno1.url last only one test. Bills start at status
 * "1", and the asserts expect "3" once a bill is confirmed. Errors are read from the array confirm
 * returns, in the order of the bill numbers passed.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import suppliers.SupplierServer;

public class CheckingTest {

    private static SupplierServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SupplierServer();
        server.didiClient("didi-client", "didi-secret", "didi-sign-key");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        CheckingExample.setUp(server);
    }

    private static String status(String billnum) {
        // The first bill with the number is taken; an unknown number makes get throw
        // NoSuchElementException.
        return ORM.STORE.get("er_checkingbill").stream().filter(bill -> billnum.equals(bill.get("billnum"))).findFirst().get().getString("billstatusname");
    }

    private static DynamicObject service(String supplier) {
        return ORM.STORE.get("er_tripservice").stream().filter(one -> supplier.equals(one.get("number"))).findFirst().get();
    }

    @Test
    public void travelNoOneConfirmsSplitBillsTogetherAndReportsTheSuppliersMessage() {
        // Only B100-1 is selected, yet B100-2 is also confirmed as the other half of B100; B200
        // fails with 2 local details against 5 on the server, and B300 is unknown to it.
        ExtendedDataEntity[] selected = CheckingExample.confirm("B100-1", "B200", "B300");
        assertEquals("3", status("B100-1"));
        assertEquals("3", status("B100-2"));
        assertTrue(selected[0].getErrors().isEmpty());
        assertEquals("1", status("B200"));
        assertEquals("[明细数不一致：2/5]", selected[1].getErrors().toString());
        assertEquals("1", status("B300"));
        assertEquals("[账单不存在]", selected[2].getErrors().toString());
    }

    @Test
    public void onlyTheSelectedNumbersOfTheSupplierAreConfirmed() {
        // The server knows W2, W3 and W30, and the DIDI bills W2-9 and W3-9 share their prefixes;
        // confirming W2-1 and W3 must leave W30 and both DIDI bills at "1".
        server.travelNoOneBill("W2", 1);
        server.travelNoOneBill("W3", 1);
        server.travelNoOneBill("W30", 1);
        CheckingExample.bill("W2-1", "CHAILVYIHAO", "22", 1);
        CheckingExample.bill("W2-9", "DIDI", "1000", 0);
        CheckingExample.bill("W3", "CHAILVYIHAO", "5", 1);
        CheckingExample.bill("W3-9", "DIDI", "1000", 0);
        CheckingExample.bill("W30", "CHAILVYIHAO", "5", 1);
        CheckingExample.confirm("W2-1", "W3");
        assertEquals("3", status("W2-1"));
        assertEquals("3", status("W3"));
        assertEquals("1", status("W2-9"));
        assertEquals("1", status("W3-9"));
        assertEquals("1", status("W30"));
    }

    @Test
    public void alreadyConfirmedCountsAsConfirmed() {
        CheckingExample.confirm("B400");
        // The second confirm of an already confirmed bill still yields no errors.
        ExtendedDataEntity[] again = CheckingExample.confirm("B400");
        assertEquals("3", status("B400"));
        assertTrue(again[0].getErrors().isEmpty());
    }

    @Test
    public void withoutTheConfirmSettingNoCountIsSent() {
        // With the setting at "false", B700 is confirmed even though its 1 local detail differs
        // from the 9 on the server.
        ORM.STORE.get("er_tripsyncconfig").get(0).set("value", "false");
        server.travelNoOneBill("B700", 9);
        CheckingExample.bill("B700", "CHAILVYIHAO", "5", 1);
        CheckingExample.confirm("B700");
        assertEquals("3", status("B700"));
    }

    @Test
    public void noAnswerOrABillLeftOutReportsAFailure() throws Exception {
        // A wrong secret makes the call fail, and the bill gets the general failure message.
        service("CHAILVYIHAO").set("appsecret", "wrong");
        assertEquals("[账单确认失败。]", CheckingExample.confirm("B300")[0].getErrors().toString());

        // Port 0 binds a free port; the reply holds a token and a result for B300 only, so B400,
        // which is left out, fails while B300 is confirmed.
        HttpServer partial = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        partial.createContext("/", exchange -> {
            byte[] body = "{\"access_token\":\"t\",\"result\":{\"B300\":{\"left\":true}}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        partial.start();
        // setUp resets this property before the next test, so the redirect lasts only this test.
        System.setProperty("er.travelno1.url", "http://127.0.0.1:" + partial.getAddress().getPort());
        ExtendedDataEntity[] selected = CheckingExample.confirm("B300", "B400");
        partial.stop(0);
        assertEquals("3", status("B300"));
        assertEquals("1", status("B400"));
        assertEquals("[账单确认失败。]", selected[1].getErrors().toString());
    }

    @Test
    public void didiConfirmsOneSignedBillWithTheCachedToken() {
        CheckingExample.confirm("D500");
        assertEquals("3", status("D500"));
        // D600 is unknown to the server, so it stays at "1" with an error, while D500 was
        // confirmed before it.
        List<String> errors = CheckingExample.confirm("D600")[0].getErrors();
        assertEquals("1", status("D600"));
        assertEquals("[账单不存在或已确认]", errors.toString());
    }

    @Test
    public void didiWithoutATokenStops() {
        // An unknown client gets no token, so confirm throws KDBizException and D500 stays at "1".
        service("DIDI").set("appkey", "unknown-client");
        try {
            CheckingExample.confirm("D500");
            // This AssertionError is not a KDBizException, so it escapes the catch and fails the
            // test when confirm does not throw.
            throw new AssertionError("no stop");
        } catch (KDBizException e) {
            assertEquals("商旅集成，无法获取滴滴token，请检查配置。", e.getMessage());
        }
        assertEquals("1", status("D500"));
    }
}
