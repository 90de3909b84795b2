package app.ads;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Reads the site's REST API through the index.php?rest_route= form, as PushConfigTask does. */
public abstract class AppApi {
    public static final String SITE = "https://news.example/index.php?rest_route=";
    // Replies over 8 MB are refused; 50 posts with bodies stay well below it.
    public static final int LIMIT = 8 * 1024 * 1024;

    /** Builds the request URL: the route goes encoded into rest_route, its query follows with "&". */
    public static String apiUrl(String path) throws IOException {
        int query = path.indexOf('?');
        String route = query < 0 ? path : path.substring(0, query);
        return SITE + URLEncoder.encode(route, "UTF-8") + (query < 0 || query == path.length() - 1 ? "" : "&" + path.substring(query + 1));
    }

    /** GETs path (e.g. "/wp/v2/posts?per_page=20") and returns the JSON text; any status but 200 throws. */
    public static String fetchApiJson(String path) throws IOException {
        if (path == null || !path.startsWith("/")) throw new IOException("path");
        HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl(path)).openConnection();
        try {
            // Redirects are not followed, so a moved endpoint fails instead of being read elsewhere.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            connection.setRequestProperty("Accept", "application/json");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            if (connection.getContentLengthLong() > LIMIT) throw new IOException("Too large");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (output.size() + read > LIMIT) throw new IOException("Too large");
                    output.write(buffer, 0, read);
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
