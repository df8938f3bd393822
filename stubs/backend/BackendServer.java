// Stand-in for the app's backend, its SMS code service, its order pages and its object store, which
// cannot be had here: one small HTTP server on this machine. Config, goods and the policy page come
// from the data files beside this file; accounts, orders and stored objects live in memory. Billing
// never confirms a payment.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One loopback HTTP server answers by path: paths under /example-bucket/ go to an in-memory byte
 * store keyed by the full path, /m/ pages are read from the data folder as HTML, /pay/order
 * returns a one-link page, and any other path gets a JSON answer, mostly a map of code, msg and
 * obj. Accounts are kept by username, so registering a taken name is refused, and a login must
 * match the stored password and gets back a copy of the account.
 */
public final class BackendServer {
    public static final int PORT = 18790;
    private static HttpServer server;

    /** Secret that the SMS service checks request signatures with; the app's setting holds the same. */
    static final String SMS_SECRET = "local-app-secret";

    final Path data;
    final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    private final Random random = new Random();
    /** Account ids are never given twice, even after a deletion. */
    private final AtomicInteger nextId = new AtomicInteger(10000);

    private BackendServer(Path data) {
        this.data = data;
    }

    /** Starts the server once per process, serving the data files in stubs/backend. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        BackendServer backend = new BackendServer(Paths.get(System.getProperty("backend.data", "stubs/backend")));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", backend::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/example-bucket/")) {
                storeObject(exchange, path);
                return;
            }
            Map<String, String> form = parseForm(exchange);
            if (path.startsWith("/m/")) {
                send(exchange, "text/html", Files.readString(data.resolve(path.substring(3)).normalize()));
            } else if (path.equals("/pay/order")) {
                // The query is the order number and the order's pay type.
                String[] order = exchange.getRequestURI().getQuery().split("&");
                String app = order.length > 1 && order[1].equals("wechat") ? "weixin://wap/pay?" : "alipays://platformapi/startapp?";
                send(exchange, "text/html", "<html><body><a id='pay' href='" + app + "orderNo=" + order[0] + "'>去支付</a></body></html>");
            } else {
                send(exchange, "application/json", gson.toJson(answer(path.substring(1), form, exchange)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    Object answer(String path, Map<String, String> form, HttpExchange exchange) throws Exception {
        switch (path) {
            case "api/queryConfigByKey": {
                JsonObject config = gson.fromJson(Files.readString(data.resolve("config.json")), JsonObject.class);
                Object reply = config.get(form.getOrDefault("key", ""));
                return reply != null ? reply : reply(404, "no config for key", null);
            }
            case "api/getPolicyInfo":
                return gson.fromJson(Files.readString(data.resolve("policy.json")), JsonObject.class);
            case "api/getVipGoods":
                return gson.fromJson(Files.readString(data.resolve("goods.json")), JsonObject.class);
            case "sms/sendcode.action": {
                String sum = sha1(SMS_SECRET + exchange.getRequestHeaders().getFirst("Nonce") + exchange.getRequestHeaders().getFirst("CurTime"));
                if (!sum.equals(exchange.getRequestHeaders().getFirst("CheckSum"))) return reply(414, "checksum failed", null);
                String mobile = form.getOrDefault("mobile", "");
                if (!mobile.matches("\\d{11}")) return reply(414, "mobile is invalid", null);
                int length = Integer.parseInt(form.getOrDefault("codeLen", "4"));
                StringBuilder code = new StringBuilder();
                for (int i = 0; i < length; i++) code.append(random.nextInt(10));
                return reply(200, "", code.toString());
            }
            case "api/doRegister": {
                String username = form.get("username");
                if (users.containsKey(username)) return reply(1, "用户已存在", null);
                Map<String, Object> user = new HashMap<>();
                user.put("id", String.valueOf(nextId.getAndIncrement()));
                user.put("username", username);
                user.put("nickName", form.getOrDefault("nickName", username));
                user.put("loginType", form.get("loginType"));
                user.put("password", form.get("pwd"));
                user.put("isVip", 0);
                users.put(username, user);
                return reply(200, "注册成功", user);
            }
            case "api/dologin":
            case "api/getUserInfo": {
                Map<String, Object> user = users.get(form.get("username"));
                String pwd = form.containsKey("pwd") ? form.get("pwd") : form.get("password");
                if (user == null || !user.get("password").equals(pwd)) return reply(0, "账号或密码错误", null);
                Map<String, Object> copy = new HashMap<>(user);
                if (form.containsKey("loginType")) copy.put("loginType", form.get("loginType"));
                return reply(200, "ok", copy);
            }
            case "api/changePassword": {
                Map<String, Object> user = users.get(form.get("username"));
                if (user == null || !user.get("password").equals(form.get("pwd"))) return reply(0, "原密码错误", null);
                user.put("password", form.get("newPwd"));
                return reply(200, "ok", user);
            }
            case "api/delAccount": {
                Map<String, Object> user = users.get(form.get("username"));
                if (user == null || !user.get("password").equals(form.get("password"))) return reply(0, "注销失败", null);
                users.remove(form.get("username"));
                return reply(200, "ok", null);
            }
            case "api/createOrder": {
                if (!users.containsKey(form.get("username"))) return reply(0, "请先登录", null);
                String orderNo = "NO" + System.currentTimeMillis() + random.nextInt(1000);
                Map<String, String> order = new HashMap<>();
                order.put("orderNo", orderNo);
                order.put("orderUrl", "http://127.0.0.1:" + PORT + "/pay/order?" + orderNo + "&" + form.get("payType"));
                return reply(200, "ok", order);
            }
            default:
                return reply(404, "unknown api " + path, null);
        }
    }

    /** The object store: PUT keeps the body under the path, GET (plain or presigned) returns it. */
    private void storeObject(HttpExchange exchange, String path) throws IOException {
        if ("PUT".equals(exchange.getRequestMethod())) {
            try (InputStream in = exchange.getRequestBody()) {
                objects.put(path, in.readAllBytes());
            }
            exchange.getResponseHeaders().set("ETag", "\"" + objects.get(path).length + "\"");
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        byte[] body = objects.get(path);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, Object> reply(int code, String msg, Object obj) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("code", code);
        reply.put("msg", msg);
        reply.put("obj", obj);
        return reply;
    }

    private static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
