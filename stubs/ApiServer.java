// Stand-in for the Sollavo API server (the maker's backend, which can't be had): records the posted events and serves files.
// Run: java stubs/ApiServer.java <port> [folder (default: current)]. POST any path: the JSON body is recorded, printed as
// "event <name> <params>" and answered {"status":"ok","received":<n>}. GET /events: the events as a JSON array;
// GET /<file>: that file of the folder (404 when missing).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class ApiServer {
    // A thread an exchange: a stream being played keeps its exchange open while the app reads it.
    private static final List<String> events = new CopyOnWriteArrayList<>();
    private static Path folder;

    public static void main(String[] args) throws IOException {
        folder = Path.of(args.length > 1 ? args[1] : ".");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", ApiServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("ApiServer on http://localhost:" + args[0] + "/ serving " + folder.toAbsolutePath());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            events.add(body);
            String event = field(body, "event");
            String params = field(body, "params");
            System.out.println("event " + (event == null ? "" : event.replaceAll("^\"|\"$", "")) + " " + (params == null ? "{}" : params));
            System.out.flush();
            send(exchange, 200, "application/json", ("{\"status\":\"ok\",\"received\":" + events.size() + "}").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/events")) {
            send(exchange, 200, "application/json", ("[" + String.join(",", events) + "]").getBytes(StandardCharsets.UTF_8));
        } else {
            Path file = folder.resolve(path.substring(1));
            if (Files.isRegularFile(file)) {
                send(exchange, 200, contentType(path), Files.readAllBytes(file));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static String contentType(String path) {
        if (path.endsWith(".mp3")) return "audio/mpeg";
        if (path.endsWith(".m3u8")) return "application/x-mpegURL";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg")) return "image/jpeg";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The JSON text of a top-level field of a JSON object, or null when it has none. */
    private static String field(String json, String key) {
        int i = skipSpace(json, json.indexOf('{') + 1);
        while (i < json.length() && json.charAt(i) == '"') {
            int nameEnd = skipValue(json, i);
            int valueStart = skipSpace(json, skipSpace(json, nameEnd) + 1);
            int valueEnd = skipValue(json, valueStart);
            if (json.substring(i + 1, nameEnd - 1).equals(key)) {
                return json.substring(valueStart, valueEnd);
            }
            i = skipSpace(json, valueEnd);
            i = skipSpace(json, json.charAt(i) == ',' ? i + 1 : i);
        }
        return null;
    }

    private static int skipSpace(String json, int i) {
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        return i;
    }

    /** The index just after the JSON value starting at i. */
    private static int skipValue(String json, int i) {
        char c = json.charAt(i);
        if (c == '"') {
            for (i++; json.charAt(i) != '"'; i++) {
                if (json.charAt(i) == '\\') i++;
            }
            return i + 1;
        }
        if (c == '{' || c == '[') {
            int depth = 0;
            do {
                c = json.charAt(i);
                if (c == '"') {
                    i = skipValue(json, i);
                    continue;
                }
                if (c == '{' || c == '[') depth++;
                if (c == '}' || c == ']') depth--;
                i++;
            } while (depth > 0);
            return i;
        }
        while (i < json.length() && ",}] \t\r\n".indexOf(json.charAt(i)) < 0) i++;
        return i;
    }
}
