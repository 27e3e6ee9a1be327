/*
 * Stand-in for the maker's cloud service, which can't be had here; the tests and the example run
 * against it on this machine. It answers getHost from the group=host pairs it is started with.
 *
 * Run: java stubs/SummerService.java <port> <token> [group=host ...]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SummerService {
    private static final Map<String, String> hosts = new HashMap<>();

    public static void main(String[] args) throws IOException {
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
        if ("/getHost".equals(path))
            reply(exchange, 200, hosts.getOrDefault(form.get("group"), ""));
        else
            reply(exchange, 404, "");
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
