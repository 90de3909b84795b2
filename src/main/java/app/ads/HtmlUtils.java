/*
 * Helpers that turn raw HTML attribute text into usable strings and links, and that build an
 * offline-download manifest for an article. decodeEntities undoes numeric entities plus &amp; and
 * &quot;, and escapeHtml encodes the reverse set. resolveImageUrl decodes a src, resolves it
 * against a base URL and keeps only https links with no fragment, normalized by ImageCache.
 * buildOfflineMeta asks a PushStatusListener whether each image link is cached and writes the
 * counts into the article JSON itself.
 */
package app.ads;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.imagecache.ImageCache;

import article.ArticleState;

public abstract class HtmlUtils {
    public static final Pattern IMG_PATTERN = Pattern.compile("(?is)<img\\b[^>]*>");
    /**
     * Group 1 captures the attribute name and group 2, 3 or 4 captures the value for the
     * double-quoted, single-quoted or unquoted form; only one value group is non-null per match,
     * so callers must check all three.
     */
    public static final Pattern ATTR_PATTERN = Pattern.compile("(?is)([a-zA-Z][a-zA-Z0-9_-]*)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    public static String decodeEntities(String s) {
        // One pass, so "&amp;#60;" gives the text "&#60;" rather than being decoded twice.
        Matcher match = Pattern.compile("&#(x[0-9a-fA-F]+|[0-9]+);|&amp;|&quot;").matcher(s);
        StringBuffer out = new StringBuffer();
        while (match.find()) {
            // For a numeric entity the fallback is the entity text itself, which is kept if
            // parsing fails; any other match is either &amp; or &quot;.
            String raw = match.group(1), replacement = raw != null ? match.group() : "&amp;".equals(match.group()) ? "&" : "\"";
            if (raw != null)
            try {
                // A leading x means hexadecimal, e.g. "&#x41;" and "&#65;" both give "A"; numbers
                // too large to parse or invalid code points leave the entity as written.
                int code = Integer.parseInt(raw.startsWith("x") ? raw.substring(1) : raw, raw.startsWith("x") ? 16 : 10);
                if (Character.isValidCodePoint(code)) replacement = new String(Character.toChars(code));
            } catch (Exception ignored) {}
            // quoteReplacement stops a decoded "$" or "\" from being read as a group reference by
            // appendReplacement.
            match.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        match.appendTail(out);
        return out.toString();
    }
    public static String escapeHtml(String s) {
        // The & is replaced first, because replacing it later would turn the & of each new entity
        // into &amp;, so "<" would end up as "&amp;lt;".
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
    // value holds the article JSON, its image links and the featured image link.
    public static JSONObject buildOfflineMeta(ArticleState value, PushStatusListener known) throws JSONException {
        // Only links the listener reports as cached count as downloaded; e.g. three urls with two
        // cached gives expected 3, downloaded 2, missing holding the third link and complete
        // false.
        JSONArray missing = new JSONArray(); JSONObject item = (JSONObject) value.post;
        int downloaded = 0;
        for (String link : (LinkedHashSet<String>) value.urls) if (known.isAllowedLink(link)) downloaded++; else missing.put(link);
        JSONObject manifest = new JSONObject().put("expected", ((LinkedHashSet<?>) value.urls).size()).put("downloaded", downloaded)
                .put("missing", missing).put("complete", missing.length() == 0).put("checked_at", System.currentTimeMillis());
        // The featured link is recorded only when it is nonempty and already cached; revision
        // falls back to "" when the article has no nabaa_image object.
        if (!((String) value.link).isEmpty() && known.isAllowedLink((String) value.link))
            manifest.put("featured", (String) value.link).put("revision", item.optJSONObject("nabaa_image") == null ? "" : item.optJSONObject("nabaa_image").optString("revision"));
        // The manifest is added to the article object under _offline72, and that same object is
        // returned.
        return item.put("_offline72", manifest);
    }
    public static String resolveImageUrl(String src, String base) {
        try {
            if (src == null || src.trim().isEmpty()) return "";
            // Entities are decoded before resolving, so "&amp;" in a src query becomes "&" in the
            // stored link.
            String v = decodeEntities(src.trim()); if (v.length() > 8192 || v.matches("(?s).*[\\p{Cntrl}].*")) return "";
            URI u = new URI(base).resolve(v);
            if ("https".equalsIgnoreCase(u.getScheme()) && u.getHost() != null && u.getUserInfo() == null && (u.getPort() == -1 || u.getPort() == 443)) {
                // The fragment is cut off before normalizing, so the same image with different
                // anchors maps to one link.
                String n = u.toString(); int hash = n.indexOf('#');
                return ImageCache.normalizeUrl(hash >= 0 ? n.substring(0, hash) : n);
            }
        } catch (Exception ignored) {}
        return "";
    }
}
