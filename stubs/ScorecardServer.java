// Stand-in for the publisher's global scorecard server, which can't be had: a small working
// replacement on loopback, scores kept in memory. Start: java stubs/ScorecardServer.java [port]
// GET /scores?name=N&score=S records one entry; GET /scores, with or without one, answers the best
// ten as text/plain, one "name score" line each, best first.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScorecardServer {
    record Entry(String name, int score) {}

    static final List<Entry> scores = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8077;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/scores", ScorecardServer::handle);
        server.start();
        System.out.println("Scorecard stand-in on http://localhost:" + port + "/scores");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        int status = 200;
        if (query.containsKey("name") && query.containsKey("score")) {
            try {
                scores.add(new Entry(query.get("name"), Integer.parseInt(query.get("score"))));
            } catch (NumberFormatException e) {
                status = 400;
            }
        }
        StringBuilder body = new StringBuilder();
        scores.stream().sorted(Comparator.comparingInt(Entry::score).reversed()).limit(10)
                .forEach(entry -> body.append(entry.name()).append(' ').append(entry.score()).append('\n'));
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
