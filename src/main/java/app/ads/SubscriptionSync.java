/*
 * Sets up and refreshes push messaging for the app. initFirebase checks a JSON config, builds app
 * options from it, and keeps, replaces or creates the shared app instance. requestSync throttles
 * sync requests and submits at most one PushConfigTask at a time to a single-thread executor.
 * updatePushTopics sets the content topic from the enabled flag, and turns on the news topic only
 * when notifications are also allowed.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import appinit.AppInstance;
import appinit.AppOptions;
import checks.Preconditions;
import ma.nabaa.android.MainActivity;
import tasks.PlayTask;
import tasks.TaskExecutors;
import tasks.TopicTask;
import topics.TopicSubscription;

import org.json.JSONObject;

public abstract class SubscriptionSync {
    /**
     * A single thread, so submitted sync tasks run one after another.
     */
    public static final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set true before a task is submitted; while it stays true, requestSync returns without
     * queuing another.
     */
    public static final AtomicBoolean syncRunning = new AtomicBoolean(false);
    /**
     * Starts at zero, so the throttle check passes on the first request.
     */
    public static long lastSyncTime = 0L;

    public static void notifyNewsUpdated(Context context) {
        // setPackage limits delivery of the broadcast to receivers in this app.
        context.sendBroadcast(new Intent("ma.nabaa.android.NEWS_UPDATED").setPackage(context.getPackageName()));
    }

    /**
     * Static synchronized, so concurrent calls cannot interleave the check, delete and initialize
     * steps below.
     */
    public static synchronized void initFirebase(Context context, JSONObject json) throws Exception {
        AppOptions options;
        // For example, senderId "12345" passes and "123" fails; projectId "my-app1" passes because
        // it starts with a lowercase letter followed by six allowed characters.
        if (json.optString("applicationId").isEmpty() || json.optString("apiKey").isEmpty() ||
                !json.optString("senderId").matches("[0-9]{4,30}") ||
                !json.optString("projectId").matches("[a-z][a-z0-9-]{4,60}"))
            throw new Exception("Invalid options");
        String applicationId = json.getString("applicationId");
        Preconditions.checkNotEmpty(applicationId, "ApplicationId must be set.");
        String apiKey = json.getString("apiKey");
        Preconditions.checkNotEmpty(apiKey, "ApiKey must be set.");
        // Only the application id, API key, sender id and project id are set; the remaining
        // positions stay null.
        options = new AppOptions(applicationId, apiKey, null, null, json.getString("senderId"), null, null, json.getString("projectId"));
        AppInstance instance = null;
        try {
            // An IllegalStateException here is treated as meaning no instance exists yet.
            instance = AppInstance.getInstance();
        } catch (IllegalStateException ignored) {
        }
        // an existing instance with other options is deleted and set up again
        if (instance != null) {
            instance.ensureActive();
            // Equal options keep the running instance, so repeating a call with the same config
            // changes nothing.
            if (!instance.options.equals(options)) {
                instance.delete();
                instance = null;
            }
        }
        if (instance == null) AppInstance.initializeApp(context, options);
    }

    public static void requestSync(Context context, boolean force) {
        // The queued task receives the application context rather than the caller's.
        Context app = context.getApplicationContext();
        // unless forced, skip when the last sync was less than a minute ago
        synchronized (SubscriptionSync.class) {
            // Example: last sync at 100000 ms and now 150000 ms gives 50000, under 60000, so the
            // request is dropped.
            if (!force && System.currentTimeMillis() - lastSyncTime < 60000L) {
                return;
            }
        }
        // Only the caller that flips the flag from false to true submits a task; any other caller
        // returns.
        if (!syncRunning.compareAndSet(false, true)) return;
        syncExecutor.execute(new PushConfigTask(app, 1));
    }

    public static void updatePushTopics(Context context, boolean enabled) {
        try {
            // Throws when no app instance exists; the catch below swallows it, so no topics
            // change.
            AppInstance.getInstance();
            FirebaseMessaging messaging;
            synchronized (FirebaseMessaging.class) {
                messaging = FirebaseMessaging.getInstance(AppInstance.getInstance());
            }
            boolean newsAllowed = enabled && NotificationGate.canNotify(context);
            messaging.f(enabled);
            // each topic change is chained onto the messaging's subscriber task
            if (enabled) {
                PlayTask subscriber = messaging.i;
                TopicSubscription topic = new TopicSubscription("nabaa_content75", 0);
                PlayTask result = new PlayTask();
                subscriber.listenerQueue.add(new TopicTask(TaskExecutors.MAIN_THREAD, topic, result));
                subscriber.flushIfComplete();
            } else {
                PlayTask subscriber = messaging.i;
                TopicSubscription topic = new TopicSubscription("nabaa_content75", 1);
                PlayTask result = new PlayTask();
                subscriber.listenerQueue.add(new TopicTask(TaskExecutors.MAIN_THREAD, topic, result));
                subscriber.flushIfComplete();
            }
            if (!newsAllowed) {
                PlayTask subscriber = messaging.i;
                TopicSubscription topic = new TopicSubscription("nabaa_news", 1);
                PlayTask result = new PlayTask();
                subscriber.listenerQueue.add(new TopicTask(TaskExecutors.MAIN_THREAD, topic, result));
                subscriber.flushIfComplete();
                // Blocked or disabled news clears push_ready, while the news-enabled branch
                // attaches a PushStatusListener to its result.
                MainActivity.getPrefs(context).edit().putBoolean("push_ready", false).apply();
            } else {
                PlayTask subscriber = messaging.i;
                TopicSubscription topic = new TopicSubscription("nabaa_news", 0);
                PlayTask result = new PlayTask();
                subscriber.listenerQueue.add(new TopicTask(TaskExecutors.MAIN_THREAD, topic, result));
                subscriber.flushIfComplete();
                result.addListener(new PushStatusListener(context, 2));
            }
        } catch (Exception ignored) {
        }
    }
}
