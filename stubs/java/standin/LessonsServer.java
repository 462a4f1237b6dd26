// Stand-in for the app's lessons API server (POST /songs) and the file host that serves the
// lesson audio, transcripts, images and pronunciation videos. Local test use only.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Serves lessons and videos described in stubs/data/lessons/lessons.json (system property
 * {@code standin.data} may point at another stubs/data folder). All links are built from the
 * server's own address: /files/&lt;name&gt; for files and /lesson/&lt;id&gt; for lesson pages.
 */
public class LessonsServer {

    /** One lesson as stored in the data file (file names only). */
    static class LessonData {
        String id;
        int feature_id;
        String time;
        String[] title;
        String desc;
        String audio;
        String html;
        String image;
        String voc;
    }

    /** One pronunciation video as stored in the data file. */
    static class VideoData {
        String id;
        String time;
        String title;
        String desc;
        String image;
        String video;
    }

    static class DataFile {
        List<LessonData> lessons;
        List<VideoData> videos;
    }

    private static final int VIDEO_FEATURE = 8;

    private final HttpServer server;
    private final File filesDir;
    private final DataFile data;
    private final String base;

    private LessonsServer(HttpServer server, File lessonsDir, DataFile data) {
        this.server = server;
        this.filesDir = new File(lessonsDir, "files");
        this.data = data;
        this.base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static LessonsServer start() throws IOException {
        File lessonsDir = new File(System.getProperty("standin.data", "stubs/data"), "lessons");
        DataFile data;
        try (Reader r = Files.newBufferedReader(new File(lessonsDir, "lessons.json").toPath(),
                StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(r, DataFile.class);
        }
        if (data == null || data.lessons == null || data.videos == null) {
            throw new IOException("lessons.json has no lessons or videos");
        }
        // Binds only the loopback address on a port the system picks; every link handed out is
        // built from that address, so it works only while this server runs.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final LessonsServer s = new LessonsServer(http, lessonsDir, data);
        http.createContext("/songs", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                s.handleSongs(ex);
            }
        });
        http.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                s.handleFile(ex);
            }
        });
        http.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public String songsUrl() {
        return base + "/songs";
    }

    // ---- POST /songs ----

    private void handleSongs(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.equals("/songs") && !path.equals("/songs/")) {
                send(ex, 404, "text/plain; charset=utf-8", bytes("not found"));
                return;
            }
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", "POST");
                send(ex, 405, "text/plain; charset=utf-8", bytes("use POST"));
                return;
            }
            JsonArray result;
            try {
                result = answer(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                send(ex, 400, "text/plain; charset=utf-8", bytes("bad request: " + e.getMessage()));
                return;
            }
            send(ex, 200, "application/json; charset=utf-8", bytes(result.toString()));
        } finally {
            ex.close();
        }
    }

    /** Builds the answer for one request body; throws a RuntimeException for a bad body. */
    private JsonArray answer(String body) {
        JsonElement parsed = JsonParser.parseString(body);
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("body is not a JSON object");
        }
        JsonObject req = parsed.getAsJsonObject();
        if (!has(req, "feature_id")) {
            throw new IllegalArgumentException("feature_id missing");
        }
        int feature = req.get("feature_id").getAsInt();
        int limit = has(req, "limit") ? req.get("limit").getAsInt() : 0;
        int type = has(req, "type") ? req.get("type").getAsInt() : 1;
        String offset = has(req, "time_offset") ? req.get("time_offset").getAsString().trim() : "";
        long before = Long.MAX_VALUE;
        if (type == 0 && offset.length() > 0) {
            before = Long.parseLong(offset); // NumberFormatException -> 400
        }

        List<JsonObject> items = new ArrayList<JsonObject>();
        if (feature == VIDEO_FEATURE) {
            for (VideoData v : data.videos) {
                if (Long.parseLong(v.time) < before) {
                    items.add(videoJson(v));
                }
            }
        } else {
            for (LessonData l : data.lessons) {
                boolean wanted = feature == -1 ? l.feature_id != VIDEO_FEATURE : l.feature_id == feature;
                if (wanted && Long.parseLong(l.time) < before) {
                    items.add(lessonJson(l));
                }
            }
        }
        Collections.sort(items, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(Long.parseLong(b.get("time").getAsString()),
                        Long.parseLong(a.get("time").getAsString()));
            }
        });
        JsonArray out = new JsonArray();
        for (JsonObject o : items) {
            if (limit > 0 && out.size() >= limit) {
                break;
            }
            out.add(o);
        }
        return out;
    }

    private static boolean has(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull();
    }

    private JsonObject lessonJson(LessonData l) {
        String audio = fileLink(l.audio);
        String html = fileLink(l.html);
        String image = fileLink(l.image);
        JsonObject o = new JsonObject();
        o.addProperty("desc", l.desc == null ? "" : l.desc);
        o.addProperty("time", l.time);
        JsonArray title = new JsonArray();
        if (l.title != null) {
            for (String t : l.title) {
                title.add(t);
            }
        }
        o.add("title", title);
        o.addProperty("audio_link", audio);
        o.addProperty("html_link", html);
        o.addProperty("image_link", image);
        // Each backup link here is the same URL as its primary link, so a client that falls back
        // to a backup gets the same file.
        o.addProperty("audio_link_backup", audio);
        o.addProperty("html_link_backup", html);
        o.addProperty("image_link_backup", image);
        o.addProperty("feature_id", String.valueOf(l.feature_id));
        o.addProperty("voc", l.voc == null ? "" : l.voc);
        // No handler is registered for /lesson/, so opening this page link gets the HttpServer's
        // 404 for an unknown context.
        o.addProperty("url", base + "/lesson/" + l.id);
        return o;
    }

    private JsonObject videoJson(VideoData v) {
        JsonObject o = new JsonObject();
        o.addProperty("title", v.title);
        o.addProperty("desc", v.desc == null ? "" : v.desc);
        o.addProperty("time", v.time);
        o.addProperty("url", base + "/lesson/" + v.id);
        o.addProperty("image_link", fileLink(v.image));
        o.addProperty("video_link", fileLink(v.video));
        return o;
    }

    private String fileLink(String name) {
        return name == null || name.isEmpty() ? "" : base + "/files/" + name;
    }

    // ---- GET /files/<name> ----

    private void handleFile(HttpExchange ex) throws IOException {
        try {
            if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", "GET");
                send(ex, 405, "text/plain; charset=utf-8", bytes("use GET"));
                return;
            }
            String name = ex.getRequestURI().getPath().substring("/files/".length());
            if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) {
                send(ex, 400, "text/plain; charset=utf-8", bytes("bad file name"));
                return;
            }
            File f = new File(filesDir, name);
            if (!f.isFile()) {
                send(ex, 404, "text/plain; charset=utf-8", bytes("not found"));
                return;
            }
            send(ex, 200, contentType(name), Files.readAllBytes(f.toPath()));
        } finally {
            ex.close();
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        return "application/octet-stream";
    }

    // ---- helpers ----

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
