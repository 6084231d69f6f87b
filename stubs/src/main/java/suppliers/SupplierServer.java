package suppliers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Stand-in of the travel suppliers' servers: one small HTTP server on 127.0.0.1 at a free port. It
 * keeps what it is told and answers from what it is sent.
 */
public class SupplierServer {

    private final HttpServer http;
    private final Map<String, String> ctripApps = Collections.synchronizedMap(new HashMap<>());
    private final Set<String> ctripTickets = Collections.synchronizedSet(new HashSet<>());
    private final AtomicInteger ctripAccounts = new AtomicInteger(5000);
    private final Map<String, String[]> didiClients = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, String> didiTokens = Collections.synchronizedMap(new HashMap<>());
    private final Set<String> didiBills = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, String> travelNoOneAccounts = Collections.synchronizedMap(new HashMap<>());
    private final Set<String> travelNoOneTokens = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, Integer> travelNoOneBills = Collections.synchronizedMap(new HashMap<>());
    private final Set<String> travelNoOneConfirmed = Collections.synchronizedSet(new HashSet<>());

    public SupplierServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        route("/ctrip/ticket", this::ctripTicket);
        route("/ctrip/corpaccount", this::ctripCorpAccount);
        route("/didi/token", this::didiToken);
        route("/didi/bill/confirm", this::didiConfirm);
        route("/travelno1/login", this::travelNoOneLogin);
        route("/travelno1/bill/batchconfirm", this::travelNoOneConfirm);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** A Ctrip app that may ask for tickets. */
    public void ctripApp(String appKey, String appSecret) {
        ctripApps.put(appKey, appSecret);
    }

    /** A DiDi client that may ask for tokens, and the key its requests are signed with. */
    public void didiClient(String clientId, String clientSecret, String signKey) {
        didiClients.put(clientId, new String[] { clientSecret, signKey });
    }

    /** A DiDi checking bill that may be confirmed. */
    public void didiBill(String billId) {
        didiBills.add(billId);
    }

    public void travelNoOneAccount(String username, String password) {
        travelNoOneAccounts.put(username, password);
    }

    /** A TravelNoOne checking bill with its count of details. */
    public void travelNoOneBill(String billNo, int count) {
        travelNoOneBills.put(billNo, count);
    }

    public int ctripTicketsIssued() {
        return ctripTickets.size();
    }

    private void route(String path, Function<JSONObject, JSONObject> answer) {
        http.createContext(path, exchange -> {
            JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.apply(request == null ? new JSONObject() : request).toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private JSONObject ctripTicket(JSONObject request) {
        JSONObject answer = new JSONObject();
        String secret = ctripApps.get(request.getString("appKey"));
        boolean valid = secret != null && secret.equals(request.getString("appSecret"));
        answer.put("Status", new JSONObject().fluentPut("Success", valid).fluentPut("Message", valid ? "" : "appKey or appSecret is wrong"));
        if (valid) {
            String ticket = UUID.randomUUID().toString();
            ctripTickets.add(ticket);
            answer.put("Ticket", ticket);
        }
        return answer;
    }

    private JSONObject ctripCorpAccount(JSONObject request) {
        JSONObject answer = new JSONObject();
        if (!ctripTickets.contains(request.getString("Ticket"))) {
            return answer.fluentPut("ErrorCode", 1001).fluentPut("ErrorMessage", "Ticket is invalid");
        }
        JSONObject account = new JSONObject().fluentPut("AccountID", ctripAccounts.incrementAndGet());
        JSONArray configs = request.getJSONArray("CorpPushConfigList");
        return answer.fluentPut("ErrorCode", 0).fluentPut("ErrorMessage", "")
                .fluentPut("PushConfigCount", configs == null ? 0 : configs.size())
                .fluentPut("AccountList", new JSONArray().fluentAdd(account));
    }

    private JSONObject didiToken(JSONObject request) {
        String[] client = didiClients.get(request.getString("client_id"));
        if (client == null || !client[0].equals(request.getString("client_secret"))) {
            return new JSONObject().fluentPut("errno", "40001").fluentPut("errmsg", "client_id or client_secret is wrong");
        }
        String token = UUID.randomUUID().toString();
        didiTokens.put(token, request.getString("client_id"));
        // The token stays valid until the server stops; expires_in is only reported.
        return new JSONObject().fluentPut("access_token", token).fluentPut("expires_in", 1800);
    }

    private JSONObject didiConfirm(JSONObject request) {
        JSONObject answer = new JSONObject();
        String clientId = request.getString("client_id");
        if (clientId == null || !clientId.equals(didiTokens.get(request.getString("access_token")))) {
            return answer.fluentPut("errno", "40002").fluentPut("errmsg", "access_token is invalid");
        }
        // The sign must be the MD5 hex of all other fields sorted by key, each written key=value&,
        // then sign_key and the client's sign key; e.g. fields a=1, b=2 with key K give
        // a=1&b=2&sign_key=K.
        TreeMap<String, Object> signed = new TreeMap<>(request);
        String sign = (String) signed.remove("sign");
        StringBuilder text = new StringBuilder();
        signed.forEach((key, value) -> text.append(key).append('=').append(value).append('&'));
        text.append("sign_key=").append(didiClients.get(clientId)[1]);
        if (!md5(text.toString()).equals(sign)) {
            return answer.fluentPut("errno", "40003").fluentPut("errmsg", "sign is invalid");
        }
        // Removing the bill lets each bill be confirmed once; a second confirm gets 50001.
        if (!didiBills.remove(request.getString("bill_id"))) {
            return answer.fluentPut("errno", "50001").fluentPut("errmsg", "账单不存在或已确认");
        }
        return answer.fluentPut("errno", "0").fluentPut("errmsg", "");
    }

    private JSONObject travelNoOneLogin(JSONObject request) {
        String password = travelNoOneAccounts.get(request.getString("username"));
        if (password == null || !password.equals(request.getString("password"))) {
            return new JSONObject().fluentPut("errcode", 1).fluentPut("errmsg", "用户名或密码错误");
        }
        String token = UUID.randomUUID().toString();
        travelNoOneTokens.add(token);
        return new JSONObject().fluentPut("errcode", 0).fluentPut("access_token", token);
    }

    private JSONObject travelNoOneConfirm(JSONObject request) {
        if (!travelNoOneTokens.contains(request.getString("access_token"))) {
            return new JSONObject().fluentPut("errcode", 2).fluentPut("errmsg", "access_token is invalid");
        }
        JSONObject result = new JSONObject();
        JSONArray bills = request.getJSONArray("data");
        for (int i = 0; i < bills.size(); i++) {
            JSONObject bill = bills.getJSONObject(i);
            String billNo = bill.getString("billNo");
            Integer count = travelNoOneBills.get(billNo);
            // A bill passes if it exists, is unconfirmed and, when totalConsumeNum is sent, that
            // equals the stored count; e.g. 3 sent against 5 stored gives the message ending 3/5.
            String message = count == null ? "账单不存在" : travelNoOneConfirmed.contains(billNo) ? "账单已确认"
                    : bill.containsKey("totalConsumeNum") && !count.equals(bill.getInteger("totalConsumeNum"))
                            ? "明细数不一致：" + bill.get("totalConsumeNum") + "/" + count : null;
            if (message == null) {
                travelNoOneConfirmed.add(billNo);
            }
            result.put(billNo, new JSONObject().fluentPut("left", message == null).fluentPut("right", message == null ? "" : message));
        }
        return new JSONObject().fluentPut("errcode", 0).fluentPut("result", result);
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
