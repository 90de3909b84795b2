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

    /** Builds the request URL: the route goes encoded into rest_route, its query follows with "&". */
    public static String apiUrl(String path) throws IOException {
        int query = path.indexOf('?');
        String route = query < 0 ? path : path.substring(0, query);
        // E.g. "/wp/v2/posts?per_page=20" gives SITE + "%2Fwp%2Fv2%2Fposts&per_page=20". The query
        // is appended unencoded, and a bare trailing "?" adds nothing.
        return SITE + URLEncoder.encode(route, "UTF-8") + (query < 0 || query == path.length() - 1 ? "" : "&" + path.substring(query + 1));
    }

    /** GETs path (e.g. "/wp/v2/posts?per_page=20") and returns the JSON text; any status but 200 throws. */
    public static String fetchApiJson(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl(path)).openConnection();
        try {
            // Redirects are not followed, so a moved endpoint fails instead of being read elsewhere.
            connection.setInstanceFollowRedirects(false);
            // Ten seconds to connect, twenty for each read.
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            connection.setRequestProperty("Accept", "application/json");
            int code = connection.getResponseCode();
            // Other 2xx codes, such as 204, also throw here.
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            return new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** Reads input to its end and closes it. */
    public static byte[] readAll(InputStream input) throws IOException {
        // The stream is closed even when a read throws.
        try (InputStream in = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) output.write(buffer, 0, read);
            return output.toByteArray();
        }
    }
}
