package suppliers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Stand-in of the travel suppliers' servers: one small HTTP server on 127.0.0.1 at a free port. It
 * keeps what it is told and answers from what it is sent.
 */
public class SupplierServer {

    private final HttpServer http;
    private final Map<String, String> ctripApps = new ConcurrentHashMap<>();
    private final Set<String> ctripTickets = ConcurrentHashMap.newKeySet();
    private final AtomicInteger ctripAccounts = new AtomicInteger(5000);

    public SupplierServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        route("/ctrip/ticket", this::ctripTicket);
        route("/ctrip/corpaccount", this::ctripCorpAccount);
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
}
