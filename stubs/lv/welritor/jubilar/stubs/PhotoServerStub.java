package lv.welritor.jubilar.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Pixabay photo server (the real one can't be reached here): a small HTTP server
 * on 127.0.0.1 that answers the search PixabayInterface.getWallpapers makes from a folder of
 * placeholder images, and serves those images. An image is named "tag[-tag...]_user.png"; a search
 * finds the images with a tag that starts with each of its words (all of them for an empty one), in
 * name order, a page of "per_page" at "page". The key and the other parameters are not checked.
 * Point the app at it with the system property "jubilar.pixabay.url" set to getBaseUrl().
 */
public class PhotoServerStub {
    private final File folder;
    private final HttpServer server;

    public PhotoServerStub() throws IOException {
        this(new File("stubs/photos"), 0);
    }

    /**
     * Port 0 takes a free one.
     */
    public PhotoServerStub(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::search);
        server.createContext("/photos/", this::photo);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String[] words = params.getOrDefault("q", "").trim().toLowerCase().split("\\s+");
        int perPage = Integer.parseInt(params.getOrDefault("per_page", "20"));
        int first = (Integer.parseInt(params.getOrDefault("page", "1")) - 1) * perPage;

        String[] names = folder.list();
        Arrays.sort(names);
        List<Map<String, String>> hits = new ArrayList<>();
        int found = 0;
        for (String name : names) {
            if (matches(name, words) && found++ >= first && hits.size() < perPage) {
                String user = name.substring(name.lastIndexOf('_') + 1, name.lastIndexOf('.'));
                String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/photos/" + name;
                Map<String, String> hit = new LinkedHashMap<>();
                hit.put("user", user);
                hit.put("user_id", String.valueOf(user.hashCode() & 0x7fffffff));
                hit.put("pageURL", url);
                hit.put("previewURL", url);
                hit.put("largeImageURL", url);
                hits.add(hit);
            }
        }
        // The body holds only "hits", each with five fields, whereas the Pixabay API also returns
        // "total" and "totalHits" and more fields per hit.
        send(exchange, 200, "application/json",
                new Gson().toJson(Collections.singletonMap("hits", hits)).getBytes(StandardCharsets.UTF_8));
    }

    private static boolean matches(String name, String[] words) {
        List<String> tags = Arrays.asList(name.substring(0, name.lastIndexOf('_')).toLowerCase().split("-"));
        for (String word : words) {
            if (tags.stream().noneMatch(tag -> tag.startsWith(word))) {
                return false;
            }
        }
        return true;
    }

    private void photo(HttpExchange exchange) throws IOException {
        File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
        if (file.isFile()) {
            send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
