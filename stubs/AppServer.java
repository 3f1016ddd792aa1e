/*
 * Stand-in for the app's server, which can't be had here. It answers NetClient's calls (register,
 * uploadClientId, log, event, pushNotice, update) from server.properties beside it and the request,
 * serves the update package, and prints a line for each request. Run: java stubs/AppServer.java
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

public class AppServer {

    static final Properties data = new Properties();
    static final Set<String> clientIds = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        data.load(new FileReader("stubs/server.properties", UTF_8));
        int port = Integer.parseInt(data.getProperty("port"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", AppServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("AppServer: listening on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(kv[0], URLDecoder.decode(kv[1], UTF_8));
            }
        }
        System.out.println("AppServer: " + call + " " + form);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String pkg = data.getProperty("package");
        String latest = data.getProperty("version");
        String cid = form.getOrDefault("cid", "");
        String answer = switch (call) {
            case "register" -> json("result", "success");
            case "uploadClientId" -> json("status", cid.isEmpty() ? "5001" : clientIds.add(cid) ? "0" : "5016");
            case "log", "event" -> json("status", "0");
            case "pushNotice" -> json("status", "0", "pri", notice(form.getOrDefault("ids", ""), base));
            case "update" -> json("status", "0", "existNewVersion", latest.equals(form.get("versionName")) ? "1" : "0",
                    "updateVersion", latest, "updateURL", base + "/" + pkg);
            default -> null;
        };
        if (answer == null && !call.equals(pkg)) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = answer != null ? answer.getBytes(UTF_8) : Files.readAllBytes(Path.of("stubs", pkg));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    // the notice for the first "bookid-catelogid" pair whose book has newer chapters, or null
    static StringBuilder notice(String ids, String base) {
        for (String pair : ids.split(",")) {
            String[] parts = pair.split("-", 2);
            String chapters = data.getProperty("book." + parts[0] + ".chapters");
            if (parts.length < 2 || chapters == null) {
                continue;
            }
            List<String> list = Arrays.asList(chapters.split(","));
            int newer = list.size() - 1 - list.indexOf(parts[1]);
            if (newer > 0 && newer < list.size()) {
                return new StringBuilder(json("id", pair, "title", data.getProperty("book." + parts[0] + ".title"),
                        "noticeTips", newer + " new chapters", "activityLink", base + "/book/" + parts[0],
                        "action", 1, "bellType", 1));
            }
        }
        return null;
    }

    // a JSON object of the keys and values: strings quoted, other values as they are, null ones left out
    static String json(Object... keyValues) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            if (value != null) {
                sb.append(sb.length() > 1 ? "," : "").append(quote(keyValues[i])).append(':')
                        .append(value instanceof String ? quote(value) : value);
            }
        }
        return sb.append('}').toString();
    }

    static String quote(Object s) {
        return "\"" + s.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
