/*
 * Stand-in for the maker's cloud service, which can't be had here; the tests and the example run
 * against it on this machine. It answers getHost from the group=host pairs it is started with,
 * and keeps the message groups of its sqlmq in memory, per product and industry:
 *   /{product}/{industry}/group, append, start, getLatestGroup, and messages (what was appended to
 *   a group, for the tests), each with ?token= the token it is started with.
 *
 * Run: java stubs/SummerService.java <port> <token> [group=host ...]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SummerService {
    private static final Map<String, String> hosts = new HashMap<>();
    // product/industry/groupId -> the group's JSON, and product/industry/project -> its latest group
    private static final Map<String, String> groups = new HashMap<>();
    private static final Map<String, String> latest = new HashMap<>();
    // product/industry/groupId -> the appended messages, with their queue and options
    private static final Map<String, List<String>> messages = new HashMap<>();
    private static String token;

    public static void main(String[] args) throws IOException {
        token = args[1];
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            hosts.put(pair[0], pair[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", SummerService::handle);
        server.start();
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        if ("/getHost".equals(path)) {
            reply(exchange, 200, hosts.getOrDefault(form.get("group"), ""));
            return;
        }
        String[] parts = path.split("/");
        if (parts.length != 4) {
            reply(exchange, 404, "");
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        if (!token.equals(parse(query != null ? query : "").get("token"))) {
            reply(exchange, 401, state(0, "token is invalid"));
            return;
        }
        String scope = parts[1] + "/" + parts[2] + "/";
        switch (parts[3]) {
        case "group" -> {
            String group = form.get("group");
            groups.put(scope + field(group, "groupId"), group);
            latest.put(scope + field(group, "project"), group);
            reply(exchange, 200, state(1, "group created"));
        }
        case "append" -> {
            String message = form.get("message");
            String groupId = field(message, "groupId");
            if (!groups.containsKey(scope + groupId)) {
                reply(exchange, 200, state(0, "group not found: " + groupId));
                return;
            }
            messages.computeIfAbsent(scope + groupId, key -> new ArrayList<>()).add(String.format(
                    "{\"queueId\":%s,\"queueName\":%s,\"userCode\":%s,\"message\":%s,\"options\":%s}",
                    quote(form.get("queueId")), quote(form.get("queueName")), quote(form.get("userCode")),
                    message, form.get("options")));
            reply(exchange, 200, state(1, "message appended"));
        }
        case "start" -> {
            String groupId = field(form.get("group"), "groupId");
            boolean found = messages.containsKey(scope + groupId);
            reply(exchange, 200, found ? state(1, "group started") : state(0, "group is empty: " + groupId));
        }
        case "getLatestGroup" -> reply(exchange, 200, latest.getOrDefault(scope + form.get("project"), "null"));
        case "messages" -> reply(exchange, 200,
                "[" + String.join(",", messages.getOrDefault(scope + form.get("groupId"), List.of())) + "]");
        default -> reply(exchange, 404, "");
        }
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String state(int state, String message) {
        return String.format("{\"state\":%d,\"message\":%s}", state, quote(message));
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> result = new HashMap<>();
        for (String item : text.split("&")) {
            String[] pair = item.split("=", 2);
            if (pair.length == 2)
                result.put(decode(pair[0]), decode(pair[1]));
        }
        return result;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
