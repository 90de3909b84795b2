/*
 * Stores news articles for offline reading, and separately finds wave heights near a point from
 * gridded forecast tables. For articles, downloadOfflinePosts fetches a batch of posts on
 * unmetered Wi-Fi and passes each to processPost, which picks image URLs, rewrites image tags, and
 * saves the post through mergeLatestVersion and writePostFile. Each post lives as one JSON file in
 * the directory from offlineDir. The synchronized static methods share the class lock, so post
 * files are read, merged and written one at a time. For waves, the URLs from buildWaveUrls are
 * fetched elsewhere, combined by mergeTables, and reduced by nearestSeaForecast and
 * nearestHourlyHeight to one reading.
 */
package app.ads;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;

import article.ArticleState;

import ma.nabaa.android.OfflineJob;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class OfflineStore {
    /**
     * Counts the URL as cached if either its hashed file exists in the offline directory or the
     * image cache database holds an entry for it.
     */
    public static boolean isArticleCached(Context context, String articleUrl) {
        File imageFile = imageFileFor(context, articleUrl);
        // imageFileFor returns null for URLs off the two site hosts, so those URLs can only count
        // as cached through the database.
        return (imageFile != null && imageFile.isFile()) || CacheDatabase.getImageCache(context).find(articleUrl) != null;
    }

    /**
     * Joins several gridded responses into one table of at most 5000 rows. The first valid table
     * fixes the column names and units. A later table whose column list differs in any way is
     * skipped, not realigned.
     */
    public static JSONObject mergeTables(java.util.ArrayList<JSONObject> responses) throws JSONException {
        JSONObject result = null;
        JSONArray rows = new JSONArray();
        for (JSONObject response : responses) {
            JSONObject table = validTable(response);
            if (table == null) continue;
            if (result == null) result = new JSONObject().put("columnNames", table.getJSONArray("columnNames")).put("columnUnits", table.getJSONArray("columnUnits"));
            // Column lists are compared by their JSON text, so the same names in another order
            // count as a different schema.
            if (!result.getJSONArray("columnNames").toString().equals(table.getJSONArray("columnNames").toString())) continue;
            JSONArray source = table.getJSONArray("rows");
            // The 5000-row cap applies to the combined total, so once it is reached, rows of later
            // tables are dropped.
            for (int index = 0; index < source.length() && rows.length() < 5000; index++) rows.put(source.get(index));
        }
        // With no valid input the result is an empty object, which validTable then rejects.
        return result == null ? new JSONObject() : new JSONObject().put("table", result.put("rows", rows));
    }

    /**
     * Only "phone" and "email" open anything; any other kind returns without effect.
     */
    public static void openContact(Activity activity, String kind) {
        try {
            Intent intent;
            if ("phone".equals(kind)) intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+15550100000"));
            else if ("email".equals(kind)) intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@news.example"));
            else return;
            // If no app can handle the intent, startActivity throws, and the catch shows a long
            // toast instead of crashing.
            activity.startActivity(intent);
        } catch (Exception ignored) { Toast.makeText(activity, "لا يوجد تطبيق مناسب لفتح معلومات الاتصال.", Toast.LENGTH_LONG).show(); }
    }

    /**
     * Picks the hourly entry nearest to targetMillis and copies its height and time to the top
     * level of a copy of the forecast. The toString round trip makes that copy, so the caller's
     * object is never changed.
     */
    public static JSONObject nearestHourlyHeight(JSONObject forecast, long targetMillis) throws JSONException {
        if (forecast == null) return null;
        JSONObject result = new JSONObject(forecast.toString());
        JSONArray hours = result.optJSONArray("hours");
        JSONObject nearest = null;
        long nearestDistance = Long.MAX_VALUE;
        if (hours != null) {
            // Only the first 160 hourly entries are examined.
            for (int index = 0; index < Math.min(160, hours.length()); index++) {
                JSONObject candidate = hours.optJSONObject(index);
                if (candidate == null || candidate.isNull("height")) continue;
                long distance = Math.abs(candidate.optLong("at") - targetMillis);
                double height = candidate.optDouble("height", Double.NaN);
                // An entry must be within 3 hours (10,800,000 ms) of the target and have a finite
                // height from 0 to 60 m. Because the test is >=, ties keep the earlier entry.
                // Example: with a target of 12:00 and entries at 10:00 and 14:30, 10:00 wins at a
                // distance of 2 hours.
                if (distance > 10800000L || distance >= nearestDistance || !Double.isFinite(height) || height < 0 || height > 60) continue;
                nearest = candidate;
                nearestDistance = distance;
            }
        }
        // With no match, any stale height and time are removed. A result that claimed "ready"
        // becomes "unavailable" with reason "expired"; other statuses stay as they were.
        if (nearest == null) {
            result.remove("height");
            result.remove("at");
            if ("ready".equals(result.optString("status"))) result.put("status", "unavailable").put("reason", "expired");
            return result;
        }
        return result.put("status", "ready").put("height", nearest.getDouble("height")).put("at", nearest.getLong("at"));
    }

    /**
     * mkdirs runs on every call and its result is ignored; an existing directory is simply
     * returned.
     */
    public static File offlineDir(Context context) { File directory = new File(context.getFilesDir(), "reading51"); directory.mkdirs(); return directory; }

    public static String downloadOfflinePosts(Context context) throws Exception {
        // Downloads happen only on Wi-Fi that is marked not metered; otherwise the caller gets an
        // IOException carrying a localized message.
        if (!isOnUnmeteredWifi(context)) throw new IOException("اتصل بواي فاي غير محدود لتنزيل الأخبار والصور.");
        // The stored count defaults to 20 and is clamped to 5–50 in the query. For example, a
        // stored 200 requests 50 posts and a stored 1 requests 5.
        int requested = context.getSharedPreferences("nabaa", Context.MODE_PRIVATE).getInt("offline_count", 20);
        JSONArray posts = new JSONArray(AppApi.fetchApiJson("/wp/v2/posts?per_page=" + Math.max(5, Math.min(50, requested)) + "&_embed=author,wp:featuredmedia&_fields=id,date,date_gmt,modified,modified_gmt,title,content,excerpt,link,author,categories,_embedded,_links,nabaa_image,nabaa_video,nabaa_alert_level&orderby=date&order=desc"));
        int saved = 0;
        int imagesSaved = 0;
        int imagesMissing = 0;
        // The loop checks the thread's interrupt flag, so a cancelled job stops between posts and
        // keeps the ones already saved.
        for (int index = 0; index < posts.length() && !Thread.currentThread().isInterrupted(); index++) {
            // Each post gets an empty extra-image list, and image prefetching is requested.
            JSONObject post = processPost(context, posts.getJSONObject(index).toString(), new JSONArray(), true);
            // Tallies come from the "_offline72" object in the post that processPost returns.
            // Posts it rejects (null) are not counted.
            if (post != null) { saved++; JSONObject offline = post.getJSONObject("_offline72"); imagesSaved += offline.optInt("downloaded"); imagesMissing += offline.getJSONArray("missing").length(); }
        }
        // The summary reports saved articles and images, and adds a retry hint only when some
        // image could not be downloaded.
        return "حُفظ " + saved + " مقال و" + imagesSaved + " صورة." + (imagesMissing > 0 ? " تعذر تنزيل " + imagesMissing + " صورة؛ أعد التنزيل عند تحسن الاتصال." : " الصور متاحة مع المقالات دون إنترنت.");
    }

    public static synchronized String readPostJson(Context context, int postId) {
        // Ids below 1 never map to a file, and an empty string means "nothing cached". Callers
        // that parse the result must expect that case.
        if (postId < 1) return "";
        File file = new File(offlineDir(context), "post-" + postId + ".json");
        try {
            // Files over 3,000,000 bytes are treated as absent, which matches the limits in
            // writePostFile and readFileText.
            return file.isFile() && file.length() <= 3_000_000 ? readFileText(file) : "";
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Accepts only https URLs of at most 8192 characters with no control characters, a host, no
     * user-info part, and either no port or port 443. A malformed URL makes URI throw, which also
     * yields false.
     */
    public static boolean isSafeHttpsUrl(String value) {
        try {
            if (value == null || value.length() > 8192 || value.matches("(?s).*[\\p{Cntrl}].*")) return false;
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception ignored) { return false; }
    }

    /**
     * Maps an image URL from the site's own hosts to a file named "img-" plus the 64 hex digits of
     * the URL's SHA-256 and ".jpg". Equal URL strings always share a file, while URLs that differ
     * only in the query get separate files.
     */
    public static File imageFileFor(Context context, String imageUrl) {
        try {
            Uri uri = Uri.parse(imageUrl);
            // Host and scheme are compared exactly as Uri reports them; any other host returns
            // null, so no file is ever named for it.
            if (!"https".equals(uri.getScheme()) || !("news.example".equals(uri.getHost()) || "www.news.example".equals(uri.getHost()))) return null;
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(imageUrl.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder("img-");
            // Locale.ROOT keeps the hex digits ASCII whatever the device locale is.
            for (byte value : digest) name.append(String.format(java.util.Locale.ROOT, "%02x", value));
            return new File(offlineDir(context), name + ".jpg");
        } catch (Exception ignored) { return null; }
    }

    public static int indexOfString(JSONArray values, String expected) {
        // Returns the first matching position or -1. optString gives "" for missing or null
        // entries, so only a real string can match.
        for (int index = 0; index < values.length(); index++) if (expected.equals(values.optString(index))) return index;
        return -1;
    }

    /**
     * Returns the positive post ids that are not in knownIds and were created at or after
     * publishedAfter, in input order with duplicates dropped. When includeGreaterThreshold is
     * false it returns an empty list at once.
     */
    public static java.util.ArrayList<Integer> collectIds(java.util.ArrayList<TimedId> items, LinkedHashSet<Integer> knownIds, long publishedAfter, boolean includeGreaterThreshold) {
        java.util.ArrayList<Integer> result = new java.util.ArrayList<>();
        if (!includeGreaterThreshold) return result;
        for (TimedId item : items) if (item.postId > 0 && knownIds.contains(item.postId) == false && item.createdAtMillis >= publishedAfter && !result.contains(item.postId)) result.add(item.postId);
        return result;
    }

    /**
     * Locale.ROOT forces a '.' decimal point, which the query syntax built in buildWaveUrls needs;
     * for example -77.5 gives "-77.5".
     */
    public static String formatOneDecimal(double value) { return String.format(java.util.Locale.ROOT, "%.1f", value); }

    /**
     * Makes two passes over the table. The first finds the grid point nearest to the caller within
     * 75 km, using only rows within 3 hours of timeUtc. The second gathers every valid row at that
     * point into a time-ordered series, and nearestHourlyHeight then picks the reading.
     */
    public static JSONObject nearestSeaForecast(JSONObject table, long timeUtc, double latitude, double longitude) throws JSONException {
        JSONObject safe = validTable(table);
        if (safe == null) return unavailableResult("provider");
        JSONArray columns = safe.getJSONArray("columnNames");
        JSONArray rows = safe.getJSONArray("rows");
        int timeColumn = indexOfString(columns, "time");
        int latitudeColumn = indexOfString(columns, "latitude");
        int longitudeColumn = indexOfString(columns, "longitude");
        int depthColumn = indexOfString(columns, "depth");
        int heightColumn = indexOfString(columns, "Thgt");
        double nearestKm = Double.POSITIVE_INFINITY;
        double nearestLatitude = 0;
        double nearestLongitude = 0;
        for (int index = 0; index < rows.length(); index++) {
            JSONArray row = rows.optJSONArray(index);
            // Each row must pass isValidRow and also lie within 3 hours of the target, so a grid
            // point with only distant times can never be chosen.
            if (!isValidRow(row, timeColumn, latitudeColumn, longitudeColumn, depthColumn, heightColumn, timeUtc) || Math.abs(PrayerAlerts.parseIsoTime(row.optString(timeColumn)) - timeUtc) > 10800000L) continue;
            double gridLatitude = row.optDouble(latitudeColumn, Double.NaN);
            double gridLongitude = row.optDouble(longitudeColumn, Double.NaN);
            // The grid uses longitudes from 0 to 360 while the caller uses -180 to 180; for
            // example, grid 350 becomes -10 before the distance is computed.
            if (gridLongitude > 180) gridLongitude -= 360;
            double latitudeDelta = Math.toRadians(gridLatitude - latitude);
            double longitudeDelta = Math.toRadians(gridLongitude - longitude);
            double haversine = Math.sin(latitudeDelta / 2) * Math.sin(latitudeDelta / 2) + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(gridLatitude)) * Math.sin(longitudeDelta / 2) * Math.sin(longitudeDelta / 2);
            // Haversine great-circle distance, where 12742 km is twice the mean Earth radius of
            // 6371 km. The value is clamped to [0,1] so rounding cannot push asin out of its
            // domain. Example: a point 0.5° of latitude away gives about 55.6 km, within the 75 km
            // limit.
            double kilometers = 12742 * Math.asin(Math.sqrt(Math.max(0, Math.min(1, haversine))));
            if (kilometers <= 75 && kilometers < nearestKm) { nearestKm = kilometers; nearestLatitude = gridLatitude; nearestLongitude = gridLongitude; }
        }
        // nearestKm stays infinite only when no row qualified in the first pass.
        if (!Double.isFinite(nearestKm)) return unavailableResult("no_nearby_sea");
        java.util.TreeMap<Long, JSONObject> samples = new java.util.TreeMap<>();
        for (int index = 0; index < rows.length(); index++) {
            JSONArray row = rows.optJSONArray(index);
            // Grid coordinates are matched with a tolerance of 1e-5 degrees rather than exact
            // equality, because they were read back as doubles.
            if (!isValidRow(row, timeColumn, latitudeColumn, longitudeColumn, depthColumn, heightColumn, timeUtc) || Math.abs(row.optDouble(latitudeColumn) - nearestLatitude) > 0.00001) continue;
            double rowLongitude = row.optDouble(longitudeColumn);
            if (rowLongitude > 180) rowLongitude -= 360;
            if (Math.abs(rowLongitude - nearestLongitude) > 0.00001) continue;
            long value = PrayerAlerts.parseIsoTime(row.optString(timeColumn));
            // Keying the TreeMap by time sorts the series; rows with the same time overwrite
            // earlier ones, so the last such row wins.
            samples.put(value, new JSONObject().put("at", value).put("height", row.getDouble(heightColumn)));
        }
        JSONArray hours = new JSONArray();
        for (JSONObject item : samples.values()) hours.put(item);
        // The second pass accepts times up to 6 days ahead, so "hours" holds the whole series
        // while the top-level height is the one nearest to timeUtc.
        return nearestHourlyHeight(new JSONObject().put("status", "ready").put("source", "PacIOOS / WW3").put("hours", hours).put("latitude", nearestLatitude).put("longitude", nearestLongitude).put("distance_km", Math.round(nearestKm)).put("grid_km", 50), timeUtc);
    }

    /**
     * If the saved copy has its images complete but the fresh one does not, the saved copy is kept
     * and only a summary of the newer version is attached under "_latest75". Every other case
     * overwrites the file with the fresh post.
     */
    public static synchronized void mergeLatestVersion(Context context, JSONObject fresh) throws IOException, JSONException {
        // A missing or unreadable file gives "" from readPostJson, which fails to parse, so the
        // fresh post is written as is.
        JSONObject cached; try { cached = new JSONObject(readPostJson(context, fresh.optInt("id"))); } catch (JSONException ignored) { writePostFile(context, fresh); return; }
        JSONObject cachedOffline = cached.optJSONObject("_offline72"); JSONObject freshOffline = fresh.optJSONObject("_offline72");
        // Example: saved complete=true and fresh complete=false keeps the saved body. Saved
        // complete=false, or fresh complete=true, writes fresh.
        if (cachedOffline == null || !cachedOffline.optBoolean("complete") || freshOffline == null || freshOffline.optBoolean("complete")) { writePostFile(context, fresh); return; }
        cached.put("_latest75", new JSONObject().put("version", fresh.optString("ncc_version75")).put("modified_gmt", fresh.optString("modified_gmt")).put("title", fresh.optJSONObject("title")));
        writePostFile(context, cached);
    }

    /**
     * Builds ERDDAP griddap queries for wave height around a point, allowing only the two listed
     * base URLs. An invalid coordinate, a latitude beyond ±77.5, or any other base URL gives an
     * empty list.
     */
    public static java.util.ArrayList<String> buildWaveUrls(String baseUrl, double latitude, double longitude, long timeUtc) throws UnsupportedEncodingException {
        java.util.ArrayList<String> urls = new java.util.ArrayList<>();
        if ((!"https://coastwatch.pfeg.noaa.gov/erddap/griddap/NWW3_Global_Best.json".equals(baseUrl) && !"https://pae-paha.pacioos.hawaii.edu/erddap/griddap/ww3_global.json".equals(baseUrl)) || !Double.isFinite(latitude) || !Double.isFinite(longitude) || Math.abs(latitude) > 77.5 || longitude < -180 || longitude > 180) return urls;
        // Latitude and longitude are rounded to the 0.5° grid.
        double snappedLatitude = Math.round(latitude * 2) / 2.0;
        // Longitude is first mapped into [0,360). Example: -0.2 becomes 359.8, which rounds to
        // 360.0 and is reset to 0 on the next line.
        double snappedLongitude = Math.round(((longitude % 360) + 360) % 360 * 2) / 2.0;
        if (snappedLongitude >= 360) snappedLongitude = 0;
        // The window spans one degree on each side and is clamped to the grid's ±77.5 latitude
        // limits.
        double minimumLatitude = Math.max(-77.5, snappedLatitude - 1);
        double maximumLatitude = Math.min(77.5, snappedLatitude + 1);
        java.util.ArrayList<double[]> longitudeRanges = new java.util.ArrayList<>();
        // The main range is clamped to the grid's 0–359.5 longitude span; a window that crosses
        // 0°/360° is finished by a second range.
        longitudeRanges.add(new double[]{Math.max(0, snappedLongitude - 1), Math.min(359.5, snappedLongitude + 1)});
        // Example: a snapped longitude of 0 gives the ranges [0, 1] and [359.0, 359.5], and one
        // URL is built for each range.
        if (snappedLongitude < 1) longitudeRanges.add(new double[]{359.5 - (0.5 - snappedLongitude), 359.5});
        else if (snappedLongitude > 358.5) longitudeRanges.add(new double[]{0, snappedLongitude + 1 - 360});
        java.util.Calendar calendar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"), java.util.Locale.ROOT);
        calendar.setTimeInMillis(timeUtc);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        // Floors the hour to a 3-hour UTC step (14:37 becomes 12:00), which matches the query's
        // time stride of 3.
        calendar.set(java.util.Calendar.HOUR_OF_DAY, calendar.get(java.util.Calendar.HOUR_OF_DAY) / 3 * 3);
        java.text.SimpleDateFormat timeFormat = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.ROOT);
        timeFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        for (double[] range : longitudeRanges) {
            String query = "Thgt[(" + timeFormat.format(calendar.getTime()) + "):3:(last)][(0.0)][(" + formatOneDecimal(minimumLatitude) + "):1:(" + formatOneDecimal(maximumLatitude) + ")][(" + formatOneDecimal(range[0]) + "):1:(" + formatOneDecimal(range[1]) + ")]";
            // URLEncoder turns spaces into '+', so they are rewritten as %20 for the query string.
            urls.add(baseUrl + "?" + URLEncoder.encode(query, "UTF-8").replace("+", "%20"));
        }
        return urls;
    }

    /**
     * Reads a whole file as UTF-8 but throws an IOException as soon as it would pass 3,000,000
     * bytes, so an oversized file is never fully loaded.
     */
    public static String readFileText(File file) throws IOException { try (FileInputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; int read; while ((read = input.read(buffer)) != -1) { if (output.size() + read > 3_000_000) throw new IOException(); output.write(buffer, 0, read); } return output.toString(StandardCharsets.UTF_8.name()); } }

    /**
     * Checks a post, chooses its cover image, rewrites every content image tag to a single chosen
     * src, and collects all image URLs in state.urls. It saves the post twice: once before image
     * prefetching and once after. It returns null when the input is over 2,000,000 characters, has
     * an id below 1, links off the site, or has no content.
     */
    public static JSONObject processPost(Context context, String postJson, JSONArray driveImageUrls, boolean prefetchNotificationImages) throws IOException, JSONException {
        if (postJson == null || postJson.length() > 2_000_000) return null;
        JSONObject post = new JSONObject(postJson);
        if (post.optInt("id") < 1 || !isOwnSiteUrl(post.optString("link")) || post.optJSONObject("content") == null) return null;
        ArticleState state = new ArticleState(post);
        LinkedHashSet<String> urls = (LinkedHashSet<String>) state.urls;
        JSONObject article = (JSONObject) state.post;
        String baseUrl = article.optString("link", "https://news.example/");
        String contentBaseUrl = article.optString("link", "https://news.example/");
        JSONObject cover = article.optJSONObject("nabaa_image");
        JSONObject embedded = article.optJSONObject("_embedded");
        JSONArray media = embedded == null ? null : embedded.optJSONArray("wp:featuredmedia");
        JSONObject featured = media == null ? null : media.optJSONObject(0);
        // The cover is chosen in this order: the post's own reader_url, then the featured media
        // sizes in the listed order, then the featured media's own source_url.
        String coverUrl = cover == null ? "" : cover.optString("reader_url");
        if (coverUrl.isEmpty() && featured != null) {
            JSONObject details = featured.optJSONObject("media_details");
            JSONObject sizes = details == null ? null : details.optJSONObject("sizes");
            if (sizes != null) for (String key : new String[]{"nabaa-reader", "large", "medium_large", "medium"}) { JSONObject candidate = sizes.optJSONObject(key); if (candidate != null && !candidate.optString("source_url").isEmpty()) { coverUrl = candidate.optString("source_url"); break; } }
            if (coverUrl.isEmpty()) coverUrl = featured.optString("source_url");
        }
        coverUrl = HtmlUtils.resolveImageUrl(coverUrl, baseUrl);
        String coverRevision = cover == null ? "" : cover.optString("revision");
        // The revision is used only when it is 16–64 lowercase hex characters; any other value
        // leaves the cover URL unchanged.
        if (!coverUrl.isEmpty() && coverRevision.matches("[a-f0-9]{16,64}")) {
            // Replace any existing rev= query parameter with the cover revision; on failure the URL stays as is
            try {
                URI sourceUri = new URI(coverUrl);
                java.util.ArrayList<String> retainedQueryParts = new java.util.ArrayList<>();
                String currentQuery = sourceUri.getRawQuery();
                if (currentQuery != null) for (String queryPart : currentQuery.split("&")) if (!queryPart.startsWith("rev=")) retainedQueryParts.add(queryPart);
                retainedQueryParts.add("rev=" + coverRevision);
                // The rebuilt URL keeps scheme, authority, path and the other query parts in
                // order; a fragment, if there was one, is not carried over.
                coverUrl = sourceUri.getScheme() + "://" + sourceUri.getRawAuthority() + sourceUri.getRawPath() + "?" + android.text.TextUtils.join("&", retainedQueryParts);
            } catch (Exception ignored) {}
        }
        state.link = coverUrl;
        if (!coverUrl.isEmpty()) urls.add((String) state.link);
        JSONObject content = article.optJSONObject("content");
        if (content != null) {
            Matcher imageMatcher = HtmlUtils.IMG_PATTERN.matcher(content.optString("rendered"));
            StringBuffer renderedContent = new StringBuffer();
            while (imageMatcher.find()) {
                String imageTag = imageMatcher.group();
                LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
                // Attribute names are lowercased. The value comes from whichever of the three
                // capture groups matched and is entity-decoded; a later duplicate attribute
                // overwrites an earlier one.
                for (Matcher attributeMatcher = HtmlUtils.ATTR_PATTERN.matcher(imageTag); attributeMatcher.find(); ) attributes.put(attributeMatcher.group(1).toLowerCase(java.util.Locale.ROOT), HtmlUtils.decodeEntities(attributeMatcher.group(2) != null ? attributeMatcher.group(2) : attributeMatcher.group(3) != null ? attributeMatcher.group(3) : attributeMatcher.group(4)));
                String source = "";
                String compactSource = "";
                double bestWidth = -1;
                double compactWidth = Double.MAX_VALUE;
                // data-srcset takes precedence over srcset; an empty set yields one empty entry,
                // which is skipped.
                for (String srcsetEntry : attributes.getOrDefault("data-srcset", attributes.getOrDefault("srcset", "")).split(",")) {
                    String[] parts = srcsetEntry.trim().split("\\s+");
                    String candidate = HtmlUtils.resolveImageUrl(parts[0], contentBaseUrl);
                    if (candidate.isEmpty()) continue;
                    double width = 1;
                    // Descriptors are read without their last letter, and "x" densities are scaled
                    // by 800, so "2x" counts as 1600. An entry without a descriptor, or one that
                    // fails to parse, counts as width 1.
                    try { if (parts.length > 1) width = Double.parseDouble(parts[parts.length - 1].substring(0, parts[parts.length - 1].length() - 1)) * (parts[parts.length - 1].endsWith("x") ? 800 : 1); } catch (Exception ignored) {}
                    if (width < compactWidth) { compactWidth = width; compactSource = candidate; }
                    // Prefers the widest candidate up to 1600. Example: "a 400w, b 1200w, c 2000w"
                    // picks b. If every candidate is over 1600, such as "c 2000w, d 3000w", the
                    // smallest one, c, is used instead.
                    if (width <= 1600 && width > bestWidth) { bestWidth = width; source = candidate; }
                }
                if (source.isEmpty()) source = !compactSource.isEmpty() ? compactSource : "";
                // Without a srcset choice, the plain source attributes are tried in the listed
                // order, and the first that resolves is used.
                for (String attributeName : new String[]{"data-src", "data-lazy-src", "data-original", "src"}) { if (!source.isEmpty()) break; source = HtmlUtils.resolveImageUrl(attributes.get(attributeName), contentBaseUrl); }
                String replacement = imageMatcher.group();
                // A tag with no usable source is left exactly as it was.
                if (!source.isEmpty()) {
                    urls.add(source);
                    String offlineImage = "<img src=\"" + HtmlUtils.escapeHtml(source) + "\" alt=\"" + HtmlUtils.escapeHtml(attributes.getOrDefault("alt", "")) + "\"";
                    // Width and height are copied only as 1 to 5 digits without a leading zero, so
                    // values such as "100%" or "0" are dropped.
                    for (String dimension : new String[]{"width", "height"}) if (attributes.getOrDefault(dimension, "").matches("[1-9][0-9]{0,4}")) offlineImage += " " + dimension + "=\"" + attributes.get(dimension) + "\"";
                    replacement = offlineImage + " loading=\"lazy\">";
                }
                // quoteReplacement stops '$' or '\' in URLs from being read as group references.
                imageMatcher.appendReplacement(renderedContent, Matcher.quoteReplacement(replacement));
            }
            imageMatcher.appendTail(renderedContent);
            java.util.regex.Matcher responsiveMatcher = java.util.regex.Pattern.compile("(?is)<picture\\b[^>]*>.*?</picture>").matcher(renderedContent.toString());
            StringBuffer filteredContent = new StringBuffer();
            while (responsiveMatcher.find()) responsiveMatcher.appendReplacement(filteredContent, Matcher.quoteReplacement(responsiveMatcher.group().replaceAll("(?is)<source\\b[^>]*>", "")));
            responsiveMatcher.appendTail(filteredContent);
            content.put("rendered", filteredContent.toString());
        }
        // Extra image URLs are resolved against the article link; ones that do not resolve are
        // skipped, and the set drops duplicates.
        for (int index = 0; index < driveImageUrls.length(); index++) { String resolved = HtmlUtils.resolveImageUrl(driveImageUrls.optString(index), baseUrl); if (!resolved.isEmpty()) urls.add(resolved); }
        JSONObject completed = HtmlUtils.buildOfflineMeta(state, new PushStatusListener(context, 0));
        // The post is saved before any image download, so the article text is already stored if
        // prefetching is interrupted or fails.
        mergeLatestVersion(context, completed);
        // Prefetching needs both the caller's flag and unmetered Wi-Fi, and each URL is checked
        // for interruption first.
        if (prefetchNotificationImages && isOnUnmeteredWifi(context)) for (String url : urls) {
            if (Thread.currentThread().isInterrupted()) break;
            if (!isArticleCached(context, url)) CacheDatabase.getImageCache(context).save(url, null);
        }
        // Metadata is rebuilt after prefetching and saved again; this second result is what
        // callers such as downloadOfflinePosts read.
        completed = HtmlUtils.buildOfflineMeta(state, new PushStatusListener(context, 1));
        mergeLatestVersion(context, completed);
        return completed;
    }

    /**
     * Keeps the periodic offline job in line with the "offline_auto" setting. Job id 19511 is
     * cancelled when the setting is off, and otherwise scheduled under the same id, which replaces
     * any earlier job with that id.
     */
    public static void scheduleOfflineJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        boolean enabled = context.getSharedPreferences("nabaa", Context.MODE_PRIVATE).getBoolean("offline_auto", false);
        if (!enabled) { scheduler.cancel(19511); return; }
        // Runs every 6 hours (21,600,000 ms) on unmetered networks only, and stays scheduled
        // across reboots.
        scheduler.schedule(new JobInfo.Builder(19511, new ComponentName(context, OfflineJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED).setPeriodic(6 * 60 * 60_000).setPersisted(true).build());
    }

    /**
     * Takes a response wrapper and returns its inner "table" only when all three arrays exist,
     * there are at most 5000 rows, and the time, latitude, longitude, depth and Thgt columns all
     * carry the expected units. Otherwise it returns null.
     */
    public static JSONObject validTable(JSONObject value) {
        JSONObject table = value == null ? null : value.optJSONObject("table");
        if (table == null) return null;
        JSONArray columns = table.optJSONArray("columnNames");
        JSONArray units = table.optJSONArray("columnUnits");
        JSONArray rows = table.optJSONArray("rows");
        if (columns == null || units == null || rows == null || rows.length() > 5000) return null;
        int timeColumn = indexOfString(columns, "time");
        int latitudeColumn = indexOfString(columns, "latitude");
        int longitudeColumn = indexOfString(columns, "longitude");
        int depthColumn = indexOfString(columns, "depth");
        int heightColumn = indexOfString(columns, "Thgt");
        // Height may be in "m", "meters" or "metres", while depth must be exactly "m".
        return timeColumn < 0 || latitudeColumn < 0 || longitudeColumn < 0 || depthColumn < 0 || heightColumn < 0 || !"UTC".equals(units.optString(timeColumn)) || !"degrees_north".equals(units.optString(latitudeColumn)) || !"degrees_east".equals(units.optString(longitudeColumn)) || !java.util.Arrays.asList("m", "meters", "metres").contains(units.optString(heightColumn)) || !"m".equals(units.optString(depthColumn)) ? null : table;
    }

    /**
     * Builds on isSafeHttpsUrl and also requires the host, lowercased, to be one of the site's two
     * host names.
     */
    public static boolean isOwnSiteUrl(String value) {
        if (!isSafeHttpsUrl(value)) return false;
        try { String host = new URI(value).getHost().toLowerCase(java.util.Locale.ROOT); return host.equals("news.example") || host.equals("www.news.example"); } catch (Exception ignored) { return false; }
    }

    public static JSONObject unavailableResult(String reason) throws JSONException { return new JSONObject().put("status", "unavailable").put("reason", reason).put("source", "PacIOOS / WW3"); }

    /**
     * A row is usable when its time lies between 6 hours before and 6 days after timeUtc, its
     * height is 0–60 m, its latitude is within ±77.5, its longitude is in the grid's 0–359.5
     * range, and its depth is the surface level (within 0.01 of 0).
     */
    public static boolean isValidRow(JSONArray row, int timeColumn, int latitudeColumn, int longitudeColumn, int depthColumn, int heightColumn, long timeUtc) {
        if (row == null || row.isNull(heightColumn) || row.isNull(latitudeColumn) || row.isNull(longitudeColumn) || row.isNull(depthColumn)) return false;
        long time = PrayerAlerts.parseIsoTime(row.optString(timeColumn));
        double height = row.optDouble(heightColumn, Double.NaN);
        double latitude = row.optDouble(latitudeColumn, Double.NaN);
        double longitude = row.optDouble(longitudeColumn, Double.NaN);
        double depth = row.optDouble(depthColumn, Double.NaN);
        return time >= timeUtc - 6 * 60 * 60_000 && time <= timeUtc + 6 * 24 * 60 * 60_000 && Double.isFinite(height) && height >= 0 && height <= 60 && Double.isFinite(latitude) && Math.abs(latitude) <= 77.5 && Double.isFinite(longitude) && longitude >= 0 && longitude <= 359.5 && Double.isFinite(depth) && Math.abs(depth) < 0.01;
    }

    /**
     * True only when the active network reports Wi-Fi transport and the not-metered capability. No
     * active network, or any exception, gives false.
     */
    public static boolean isOnUnmeteredWifi(Context context) { try { ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork()); return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED); } catch (Exception ignored) { return false; } }

    /**
     * Writes a post to a temporary file, flushes it to disk, and renames it over "post-<id>.json",
     * so readers see either the old or the new complete file. The class lock serializes this with
     * readPostJson and mergeLatestVersion.
     */
    public static synchronized void writePostFile(Context context, JSONObject post) throws IOException, JSONException {
        byte[] encoded = post.toString().getBytes(StandardCharsets.UTF_8);
        // Posts over 3,000,000 bytes are refused, as is any write that would leave less than three
        // times the post size plus 16 MiB free.
        if (encoded.length > 3_000_000 || offlineDir(context).getUsableSpace() < encoded.length * 3L + 16 * 1024 * 1024) throw new IOException("Device storage is full");
        File target = new File(offlineDir(context), "post-" + post.getInt("id") + ".json");
        File temporary = new File(target.getPath() + ".tmp");
        try { try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(encoded); output.getFD().sync(); } if (!temporary.renameTo(target)) throw new IOException("Article write failed"); }
        finally { //noinspection ResultOfMethodCallIgnored
            // After a successful rename the temporary file no longer exists, so this delete only
            // removes leftovers from a failed write.
            temporary.delete(); }
    }
}
