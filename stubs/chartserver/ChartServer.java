// Stand-in for the chart server behind PlaylistApi (the real one has no address in the code and
// can't be reached here). It answers GET /rank?openid=<id>[,<id>...] with the JSON list of those
// playlists, read from a data file (charts.json beside this file by default), in the order asked;
// without openid it answers every playlist. Run it on this machine, e.g.
//   java -cp <classes> chartserver.ChartServer [port] [data file]
// and point the app at it with the "chart.server.url" system property or the "ChartServerUrl"
// setting (YoutubeApi; default http://127.0.0.1:8780/).
package chartserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public class ChartServer {

    public static final int DEFAULT_PORT = 8780;
    public static final String DEFAULT_DATA_FILE = "stubs/chartserver/charts.json";

    private final HttpServer server;
    private final Map<Integer, JsonObject> playlists = new LinkedHashMap<>();

    private ChartServer(int port, Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            JsonArray all = new JsonParser().parse(reader).getAsJsonArray();
            for (JsonElement element : all) {
                JsonObject playlist = element.getAsJsonObject();
                playlists.put(playlist.get("openid").getAsInt(), playlist);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rank", this::handleRank);
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) serving the data file. */
    public static ChartServer start(int port, Path dataFile) throws IOException {
        ChartServer chartServer = new ChartServer(port, dataFile);
        chartServer.server.start();
        return chartServer;
    }

    /** Address to give the app, e.g. "http://127.0.0.1:8780/". */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handleRank(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "[]");
            return;
        }
        String openIds = queryParameter(exchange.getRequestURI().getRawQuery(), "openid");
        JsonArray result = new JsonArray();
        if (openIds == null || openIds.trim().isEmpty()) {
            for (JsonObject playlist : playlists.values()) {
                result.add(playlist);
            }
        } else {
            for (String id : openIds.split(",")) {
                try {
                    JsonObject playlist = playlists.get(Integer.parseInt(id.trim()));
                    if (playlist != null) {
                        result.add(playlist);
                    }
                } catch (NumberFormatException e) {
                    send(exchange, 400, "[]");
                    return;
                }
            }
        }
        send(exchange, 200, new Gson().toJson(result));
    }

    private static String queryParameter(String rawQuery, String name) throws IOException {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (key.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path dataFile = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA_FILE);
        ChartServer chartServer = start(port, dataFile);
        System.out.println("Chart server at " + chartServer.getUrl());
    }
}
