package app.ads;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import ma.nabaa.android.MainActivity;

import org.json.JSONObject;

/** Mode 0 installs a downloaded update; any other mode fetches the push configuration. */
public final class PushConfigTask implements Runnable {
    public final int mode;
    public final Context context;

    public PushConfigTask(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void run() {
        if (mode == 0) {
            // The same flag guards release checks, so an install cannot overlap a refresh, and a
            // second request while one is running is dropped.
            AtomicBoolean running = UpdateManager.checking;
            if (running.compareAndSet(false, true)) {
                try {
                    UpdateManager.startInstallSession(context);
                } catch (Exception e) {
                    UpdateManager.setPhase(context, "error", "تعذر تثبيت التحديث. أعد تنزيله أو حاول مجددًا.");
                } finally {
                    running.set(false);
                }
            }
            return;
        }
        HttpURLConnection c = null;
        try {
            // Any Exception falls to the unavailable status below; errors
            // propagate after the connection is closed and the flag cleared.
            URL u = new URL("https://news.example/index.php?rest_route=%2Fnews-push%2Fv1%2Fconfig");
            c = (HttpURLConnection) u.openConnection();
            // Redirects are not followed, so a moved endpoint counts as unavailable instead of
            // being fetched elsewhere.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(8000);
            c.setReadTimeout(10000);
            c.setRequestProperty("Accept", "application/json");
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("Unavailable");
            JSONObject data;
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] buf = new byte[2048];
                int n;
                while ((n = in.read(buf)) != -1) {
                    // The body is capped at 16384 bytes, and the check runs before each write, so
                    // an oversized reply never gets fully buffered.
                    if (body.size() + n > 16384) throw new Exception("Too large");
                    body.write(buf, 0, n);
                }
                data = new JSONObject(body.toString("UTF-8"));
            }
            // Record when the site was last reached.
            synchronized (SubscriptionSync.class) { SubscriptionSync.lastSyncTime = System.currentTimeMillis(); }
            // Service switch: when disabled, drop cached options and mark push as not ready.
            if (!data.optBoolean("enabled", false)) {
                SubscriptionSync.updatePushTopics(context, false);
                MainActivity.getPrefs(context).edit()
                        .remove("push_options").putBoolean("push_ready", false).putString("push_status", "يلزم إكمال إعداد Firebase في الموقع. الفحص الاحتياطي متاح.").apply();
                SubscriptionSync.notifyNewsUpdated(context);
                return;
            }
            JSONObject options = data.getJSONObject("options");
            SubscriptionSync.initFirebase(context, options);
            // Persist the options only once they were accepted.
            MainActivity.getPrefs(context).edit().putString("push_options", options.toString()).apply();
            SubscriptionSync.updatePushTopics(context, true);
        } catch (Exception e) {
            // A failed attempt counts as a sync too: its NEWS_UPDATED makes the page ask again, and
            // the minute's gate keeps that from fetching at once in a loop.
            synchronized (SubscriptionSync.class) { SubscriptionSync.lastSyncTime = System.currentTimeMillis(); }
            // The failure status is written only when push was not already ready, so a working
            // setup keeps its status after a failed refresh.
            if (!MainActivity.getPrefs(context).getBoolean("push_ready", false)) { MainActivity.getPrefs(context).edit().putString("push_status", "تعذر ربط التنبيهات المباشرة حاليًا؛ يستمر الفحص الاحتياطي.").apply(); SubscriptionSync.notifyNewsUpdated(context); }
        } finally {
            if (c != null) c.disconnect();
            // The flag is cleared on every path, including the disabled early return, so a later
            // sync can start.
            SubscriptionSync.syncRunning.set(false);
        }
    }
}
