// Stand-in for the Last.fm web service (ws.audioscrobbler.com/2.0/), which cannot be reached here.
// A small HTTP server on this machine that answers method=artist.getinfo from a data file
// (artists.json beside this file: artist name -> Last.fm "artist" object) and serves the image
// files that file names (images/...). The app reaches it through the string resource
// lastfm_api_base_url. Start it with new LastfmStandIn(port, dataFile).start() or from main.
package fm.last;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LastfmStandIn {

    private final int port;
    private final File dataFile;
    private final Map<String, JsonObject> artists = new HashMap<>();
    private ServerSocket serverSocket;
    private Thread thread;

    public LastfmStandIn(int port, File dataFile) {
        this.port = port;
        this.dataFile = dataFile;
    }

    /**
     * Reads the data file and starts answering on 127.0.0.1:port in a background thread.
     */
    public synchronized void start() throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            JsonObject root = new JsonParser().parse(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                artists.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue().getAsJsonObject());
            }
        }
        serverSocket = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
        thread = new Thread(this::serve, "lastfm-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
            serverSocket = null;
        }
    }

    private void serve() {
        while (true) {
            ServerSocket server = serverSocket;
            if (server == null || server.isClosed()) return;
            try (Socket socket = server.accept()) {
                handle(socket);
            } catch (IOException e) {
                if (server.isClosed()) return;
            }
        }
    }

    private void handle(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String requestLine = in.readLine();
        if (requestLine == null) return;
        String line;
        while ((line = in.readLine()) != null && !line.isEmpty()) {
            // headers are not needed
        }
        String[] parts = requestLine.split(" ");
        String target = parts.length > 1 ? parts[1] : "/";
        OutputStream out = socket.getOutputStream();

        String path = target;
        String query = "";
        int q = target.indexOf('?');
        if (q >= 0) {
            path = target.substring(0, q);
            query = target.substring(q + 1);
        }

        if (path.startsWith("/images/")) {
            File image = new File(dataFile.getParentFile(), path.substring(1));
            if (!image.isFile() || path.contains("..")) {
                send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(out, 200, "image/png", readAll(new FileInputStream(image)));
            }
            return;
        }

        Map<String, String> params = parseQuery(query);
        JsonObject answer;
        // Only artist.getinfo is answered, and every other method gets error 3, while the real
        // Last.fm service serves many methods. Parameters such as api_key and format are never
        // checked, so no invalid-key error is ever returned. The answer is always JSON, where the
        // real service answers in XML unless format=json is asked for.
        if (!"artist.getinfo".equalsIgnoreCase(params.get("method"))) {
            answer = error(3, "Invalid Method - No method with that name in this package");
        } else {
            String name = params.get("artist");
            JsonObject artist = name == null ? null : artists.get(name.toLowerCase(Locale.ROOT));
            if (artist == null) {
                answer = error(6, "The artist you supplied could not be found");
            } else {
                answer = new JsonObject();
                answer.add("artist", withAbsoluteImages(artist));
            }
        }
        send(out, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A copy of the artist whose relative image paths point at this server.
     */
    private JsonObject withAbsoluteImages(JsonObject artist) {
        JsonObject copy = artist.deepCopy();
        JsonArray images = copy.getAsJsonArray("image");
        if (images != null) {
            for (JsonElement element : images) {
                JsonObject image = element.getAsJsonObject();
                String url = image.has("#text") ? image.get("#text").getAsString() : "";
                if (!url.isEmpty() && !url.startsWith("http")) {
                    image.addProperty("#text", "http://127.0.0.1:" + port + "/" + url);
                }
            }
        }
        return copy;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", code);
        error.addProperty("message", message);
        return error;
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) bytes.write(buffer, 0, n);
            return bytes.toByteArray();
        }
    }

    private static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /**
     * java fm.last.LastfmStandIn [port] [data file]
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File data = new File(args.length > 1 ? args[1] : "stubs/fm/last/artists.json");
        new LastfmStandIn(port, data).start();
        System.out.println("Last.fm stand-in on http://127.0.0.1:" + port + "/2.0/");
        Thread.currentThread().join();
    }
}
