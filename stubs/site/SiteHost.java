// Stand-in for the outside https hosts the app fetches (the newspaper news.example and its portal, api.met.no,
// api.aladhan.com, the ERDDAP hosts): one small HTTP server on this machine that serves what a run or test put
// there, reached through an https URL handler installed once in the JVM. The app's URLs stay as written.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class SiteHost {
    public static final List<String> HOSTS = Arrays.asList("news.example", "portal.example", "api.met.no",
            "api.aladhan.com", "coastwatch.pfeg.noaa.gov", "pae-paha.pacioos.hawaii.edu");

    private SiteHost() {}

    /** Starts the server and routes the hosts to it; later calls (from any class loader) reuse the first. */
    public static synchronized void install() throws IOException {
        if (System.getProperty("nabaa.site.port") != null) return;
        File root = Files.createTempDirectory("nabaa-site").toFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", SiteHost::serve);
        server.start();
        System.setProperty("nabaa.site.dir", root.getPath());
        System.setProperty("nabaa.site.port", String.valueOf(server.getAddress().getPort()));
        // Only https goes through here. Returning null leaves http and other protocols on the
        // JVM's own handlers, so those URLs reach the real network.
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) throws IOException {
                String host = url.getHost().toLowerCase(Locale.ROOT).replaceFirst("^www\\.", "");
                // Only the listed hosts answer. Any other https host fails as unknown, where the
                // real network would try to reach it.
                if (!HOSTS.contains(host)) throw new UnknownHostException(url.getHost());
                return new URL("http://127.0.0.1:" + System.getProperty("nabaa.site.port") + "/" + host + url.getFile()).openConnection();
            }
        } : null);
    }

    /** Serves body for url (exactly, or for any query when url has none). */
    public static void put(String url, int status, String type, byte[] body, String... headers) throws IOException {
        URL u = new URL(url);
        String key = u.getHost().toLowerCase(Locale.ROOT).replaceFirst("^www\\.", "") + u.getFile();
        StringBuilder meta = new StringBuilder().append(status).append('\n').append("Content-Type: ").append(type).append('\n');
        for (String header : headers) meta.append(header).append('\n');
        Files.write(file(key + ".meta").toPath(), meta.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(file(key).toPath(), body);
    }

    public static void put(String url, String json) throws IOException {
        put(url, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Adds a post to the site's post list (/wp/v2/posts, newest first by date). */
    public static void addPost(JSONObject post) throws IOException {
        File posts = new File(root(), "posts");
        posts.mkdirs();
        Files.write(new File(posts, post.optLong("id") + ".json").toPath(), post.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Every request served so far, as "METHOD host/path?query" and, for a body, " " + body. */
    public static List<String> requests() throws IOException {
        File log = new File(root(), "requests.log");
        return log.isFile() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
    }

    public static void clear() {
        delete(root(), false);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestURI().getRawPath().substring(1)
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
        byte[] request = readAll(exchange.getRequestBody());
        String line = exchange.getRequestMethod() + " " + target + (request.length > 0 ? " " + new String(request, StandardCharsets.UTF_8) : "") + "\n";
        synchronized (SiteHost.class) {
            Files.write(new File(root(), "requests.log").toPath(), line.getBytes(StandardCharsets.UTF_8),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        }
        int status = 404;
        String type = "text/plain";
        byte[] body = "not found".getBytes(StandardCharsets.UTF_8);
        String key = file(target).isFile() ? target : target.split("\\?")[0];
        try {
            if (file(key).isFile()) {
                String[] meta = new String(Files.readAllBytes(file(key + ".meta").toPath()), StandardCharsets.UTF_8).split("\n");
                status = Integer.parseInt(meta[0]);
                for (int i = 1; i < meta.length; i++) {
                    String[] header = meta[i].split(": ", 2);
                    if (header[0].equalsIgnoreCase("Content-Type")) type = header[1];
                    else exchange.getResponseHeaders().add(header[0], header[1]);
                }
                body = Files.readAllBytes(file(key).toPath());
            } else if (target.startsWith("news.example/")) {
                String route = param(exchange.getRequestURI().getRawQuery(), "rest_route");
                String posts = route == null ? exchange.getRequestURI().getPath().replaceFirst("^/news\\.example", "") : route;
                Object answer = posts(posts, exchange.getRequestURI().getRawQuery());
                if (answer != null) {
                    status = 200;
                    type = "application/json; charset=UTF-8";
                    body = answer.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception error) {
            status = 500;
            body = String.valueOf(error).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Object posts(String route, String query) throws Exception {
        if (route == null || !route.startsWith("/wp/v2/posts")) return null;
        File[] files = new File(root(), "posts").listFiles();
        List<JSONObject> all = new ArrayList<>();
        for (File f : files == null ? new File[0] : files) {
            all.add(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
        }
        String id = route.substring("/wp/v2/posts".length()).replace("/", "");
        if (!id.isEmpty()) {
            for (JSONObject post : all) if (id.equals(post.optString("id"))) return post;
            // An unknown post id gets a plain-text 404 here, where WordPress answers with a JSON
            // error object.
            return null;
        }
        all.sort((a, b) -> b.optString("date").compareTo(a.optString("date")) != 0
                ? b.optString("date").compareTo(a.optString("date")) : Long.compare(b.optLong("id"), a.optLong("id")));
        String slug = param(query, "slug");
        if (slug != null) all.removeIf(post -> !slug.equals(post.optString("slug")));
        String perPage = param(query, "per_page");
        // per_page is not capped here, though WordPress rejects values above 100.
        int size = perPage == null ? 10 : Integer.parseInt(perPage);
        JSONArray list = new JSONArray();
        // Only the first page is served. The page and offset parameters are ignored, and no
        // X-WP-Total headers are sent, unlike WordPress.
        for (int i = 0; i < Math.min(all.size(), size); i++) list.put(all.get(i));
        return list;
    }

    private static String param(String query, String name) throws IOException {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (URLDecoder.decode(parts[0], "UTF-8").equals(name)) return parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "";
        }
        return null;
    }

    private static File root() {
        File root = new File(System.getProperty("nabaa.site.dir"));
        root.mkdirs();
        return root;
    }

    private static File file(String key) {
        try {
            StringBuilder name = new StringBuilder();
            String base = key.endsWith(".meta") ? key.substring(0, key.length() - 5) : key;
            for (byte b : MessageDigest.getInstance("SHA-256").digest(base.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format(Locale.ROOT, "%02x", b & 255));
            }
            return new File(root(), name + (key.endsWith(".meta") ? ".meta" : ""));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    private static void delete(File dir, boolean self) {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) delete(f, true);
        if (self) dir.delete();
    }
}
