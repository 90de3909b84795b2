package app.imagecache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

import app.ads.AppApi;
import app.ads.JsonResultListener;
import app.ads.OfflineStore;

/**
 * The app's one image cache: images of https links kept as files named by the SHA-256 of the
 * normalized link, so the offline reader and the page's image checks find the same copy.
 */
public final class ImageCache {
    public final File directory;

    public ImageCache(File directory) {
        this.directory = directory;
        // Creates the directory and any missing parents. Its result is not checked, and the
        // directory may already exist.
        directory.mkdirs();
    }

    /** https only, no user info, default port; host lowercased, fragment dropped; "" when not acceptable. */
    public static String normalizeUrl(String url) {
        try {
            // Length and control characters are checked before the trim, so a link with a tab or
            // newline anywhere in it is refused, not trimmed.
            if (url == null || url.length() > 8192 || url.matches("(?s).*[\\p{Cntrl}].*")) return "";
            URI uri = new URI(url.trim());
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || uri.getRawUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)) return "";
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            // Only the host is lowercased; the path and query keep their case and escapes.
            return "https://" + host.toLowerCase(Locale.ROOT) + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        } catch (Exception ignored) {
            return "";
        }
    }

    public static String sha256Hex(byte[] value) {
        try {
            StringBuilder hex = new StringBuilder();
            // b & 255 turns the signed byte into 0..255, so -1 prints as ff, not ffffffff. The
            // result is always 64 hex characters.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value)) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
            return hex.toString();
        } catch (Exception e) {
            // SHA-256 is a required algorithm on every Java platform, so this is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    /** Bytes under file (a directory is summed recursively); a missing file counts 0. */
    public static long sizeOf(File file) {
        if (file == null || !file.exists()) return 0;
        if (file.isFile()) return file.length();
        long total = 0;
        File[] children = file.listFiles();
        // listFiles gives null when the directory cannot be listed; such a directory adds 0.
        if (children != null) for (File child : children) total += sizeOf(child);
        return total;
    }

    public File fileFor(String normalizedUrl) {
        // Expects an already normalized link; the name is the 64-character hash plus ".img".
        return new File(directory, sha256Hex(normalizedUrl.getBytes(StandardCharsets.UTF_8)) + ".img");
    }

    /** The cached copy of url, or null. */
    public File find(String url) {
        String key = normalizeUrl(url);
        if (key.isEmpty()) return null;
        File file = fileFor(key);
        // An empty file counts as not cached.
        if (!file.isFile() || file.length() == 0) return null;
        return file;
    }

    /**
     * Stores data as the copy of url, or downloads url when data is null. Returns the file, or
     * null when the link is not acceptable or the image could not be had.
     */
    public File save(String url, byte[] data) {
        String key = normalizeUrl(url);
        if (key.isEmpty()) return null;
        try {
            // The download runs outside the lock, so one slow image does not hold up the others.
            byte[] bytes = data != null ? data : download(key);
            // Empty data, or an empty download, is not stored.
            if (bytes.length == 0) return null;
            return store(key, bytes);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Writes through a .tmp file and a rename, so a reader never sees a half-written image. */
    public synchronized File store(String key, byte[] bytes) throws IOException {
        File target = fileFor(key);
        // One .tmp name per target. Because the method is synchronized, two stores of the same key
        // never share it.
        File temporary = new File(target.getPath() + ".tmp");
        // The finally removes the .tmp after a failed write, and also after a rename that already
        // moved it.
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(bytes); }
            // If the rename fails, any older copy stays in place and the store reports an
            // IOException.
            if (!temporary.renameTo(target)) throw new IOException("rename");
        } finally {
            //noinspection ResultOfMethodCallIgnored
            temporary.delete();
        }
        return target;
    }

    /**
     * Checks url against the cache, downloading it first when download is set, and reports
     * {"kind":"image63","url","cached","bytes"} to listener.
     */
    public void addEntry(String url, boolean download, JsonResultListener listener) {
        File file = find(url);
        // A download happens only on a miss; a copy already cached is never refreshed here.
        if (file == null && download) file = save(url, null);
        try {
            // cached is true after a successful download too; bytes is 0 only when there is no
            // file.
            JSONObject result = new JSONObject().put("kind", "image63").put("url", url).put("cached", file != null).put("bytes", file == null ? 0 : file.length());
            // listener may be null; the check, and any download, still take place.
            if (listener != null) listener.onJson(result);
        } catch (Exception ignored) {}
    }

    /** Follows at most 4 redirects by hand, each target checked as a safe https link. */
    public static byte[] download(String url) throws IOException {
        String current = url;
        // Five hops means the first request plus up to four redirects; a fifth redirect ends in
        // the exception below.
        for (int hop = 0; hop < 5; hop++) {
            // Checked on every hop, so a redirect cannot lead to a link that isSafeHttpsUrl
            // refuses.
            if (!OfflineStore.isSafeHttpsUrl(current)) throw new IOException("url");
            HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
            try {
                // Redirects are followed by the loop instead, so that each target passes the check
                // above.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(8_000);
                connection.setReadTimeout(15_000);
                connection.setRequestProperty("Accept", "image/*");
                int code = connection.getResponseCode();
                if (code >= 300 && code <= 399) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("redirect");
                    current = new URL(new URL(current), location).toString();
                    continue;
                }
                // Any other status, including 204 or 206, is a failure.
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
                return AppApi.readAll(connection.getInputStream());
            } finally {
                // Runs on redirect hops as well, before the next connection opens.
                connection.disconnect();
            }
        }
        throw new IOException("Too many redirects");
    }
}
