/*
 * Plays a short startup sound for the main activity and handles its splash view, and in a second
 * role resolves the messaging auto-init setting. The constructor used picks the role: with the
 * activity, target holds the MediaPlayer being played; with the messaging instance and a
 * scheduler, target holds that instance, which readAutoInitFlag and isAutoInitEnabled read.
 * ensureInitialized caches the resolved flag once under the object lock, and isAutoInitEnabled
 * falls back to the app's collection settings when no explicit flag exists. releasePlayer runs
 * before a new player is stored, since target holds one player at a time.
 */
package app.imagecache;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import app.ads.CompletionListener;
import app.ads.ErrorListener;
import app.ads.MediaPreparedListener;
import app.config.CollectionSettings;
import app.events.TaskScheduler;
import appinit.AppInstance;
import app.runtime.DelayedRunnable;
import app.runtime.TaskDispatcher;
import ma.nabaa.android.MainActivity;
import ma.nabaa.android.R;

public final class StartupSoundPlayer {
    /**
     * The MainActivity in the sound role, the task scheduler in the messaging role; each method
     * casts it to the type it needs.
     */
    public final Object activity;
    /**
     * Boolean from readAutoInitFlag, or null when neither the preferences nor the manifest set the
     * flag.
     */
    public Object autoInitCache;
    /**
     * Set by ensureInitialized; playStartupSound also returns early while it is true.
     */
    public boolean initialized;
    /**
     * Main-looper Handler in the activity role; ensureInitialized replaces it with the registered
     * DelayedRunnable when no explicit flag exists.
     */
    public Object handler;
    /**
     * Holds the MediaPlayer in the activity role and the FirebaseMessaging instance in the
     * messaging role.
     */
    public Object target;
    // Activity role: the splash shown over the page, and whether the activity is gone.
    public Object splashView;
    public boolean destroyed;

    public StartupSoundPlayer(MainActivity mainActivity) {
        this.handler = new Handler(Looper.getMainLooper());
        this.activity = mainActivity;
    }

    /**
     * The body runs at most once per instance, and synchronized keeps two callers from both
     * reading the flag and registering.
     */
    public final synchronized void ensureInitialized() {
        if (this.initialized) {
            return;
        }
        Boolean bool = readAutoInitFlag();
        this.autoInitCache = bool;
        // With no explicit flag, a DelayedRunnable is registered with the activity object used as
        // a TaskDispatcher and kept in handler.
        if (bool == null) {
            DelayedRunnable runnable = new DelayedRunnable(11);
            this.handler = runnable;
            TaskDispatcher dispatcher = (TaskDispatcher) this.activity;
            dispatcher.register(runnable);
        }
        this.initialized = true;
    }

    /**
     * Returns the cached explicit flag when there is one; otherwise it reads enabled from the
     * app's CollectionSettings while holding that settings object's lock.
     */
    public final synchronized boolean isAutoInitEnabled() {
        ensureInitialized();
        Boolean bool = (Boolean) this.autoInitCache;
        if (bool != null) {
            return bool.booleanValue();
        }
        AppInstance app = ((FirebaseMessaging) this.target).a;
        app.ensureActive();
        CollectionSettings settings = (CollectionSettings) app.settingsProvider.get();
        synchronized (settings) {
            return settings.enabled;
        }
    }

    public final void playStartupSound() {
        MainActivity mainActivity = (MainActivity) this.activity;
        // No sound when initialized is set or the activity lacks window focus.
        if (this.initialized || !mainActivity.hasWindowFocus()) {
            return;
        }
        int i = MainActivity.noFlags;
        // The startup_sound preference in the nabaa file defaults to true, so the sound plays
        // unless it was switched off.
        if (mainActivity.getSharedPreferences("nabaa", 0).getBoolean("startup_sound", true)) {
            AudioManager audioManager = (AudioManager) mainActivity.getSystemService("audio");
            NotificationManager notificationManager = (NotificationManager) mainActivity.getSystemService("notification");
            // Only play with a normal ringer, audible media volume and no interruption filter active.
            if (audioManager != null && audioManager.getRingerMode() == 2 && audioManager.getStreamVolume(3) != 0 && notificationManager != null && notificationManager.getCurrentInterruptionFilter() == 1) {
                // Any earlier player is released first, so target never holds two.
                releasePlayer();
                try {
                    AssetFileDescriptor openRawResourceFd = mainActivity.getResources().openRawResourceFd(R.raw.headline_ready);
                    Object mediaPlayer = new MediaPlayer();
                    // The player is stored in target before it is configured, so releasePlayer in
                    // the catch block can free it.
                    this.target = mediaPlayer;
                    ((MediaPlayer) mediaPlayer).setAudioAttributes(new AudioAttributes.Builder().setUsage(13).setContentType(4).build());
                    // Closing the descriptor is allowed once setDataSource has returned, because
                    // the player keeps its own reference; it is closed when setDataSource throws too.
                    try { ((MediaPlayer) this.target).setDataSource(openRawResourceFd.getFileDescriptor(), openRawResourceFd.getStartOffset(), openRawResourceFd.getLength()); }
                    finally { openRawResourceFd.close(); }
                    ((MediaPlayer) this.target).setVolume(0.24f, 0.24f);
                    ((MediaPlayer) this.target).setOnPreparedListener(new MediaPreparedListener(this));
                    ((MediaPlayer) this.target).setOnCompletionListener(new CompletionListener(this));
                    ((MediaPlayer) this.target).setOnErrorListener(new ErrorListener(this));
                    ((MediaPlayer) this.target).prepareAsync();
                } catch (Exception unused) {
                    // Any failure while opening, configuring or starting preparation releases the
                    // half-built player and leaves target null.
                    releasePlayer();
                }
            }
        }
    }

    /**
     * Checks the com.google.firebase.messaging preferences for auto_init first, then the manifest
     * meta-data (128 is PackageManager.GET_META_DATA) for firebase_messaging_auto_init_enabled;
     * returns null when neither is set or the package is not found.
     */
    public final Boolean readAutoInitFlag() {
        AppInstance app = ((FirebaseMessaging) this.target).a;
        app.ensureActive();
        Context context = app.context;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.google.firebase.messaging", 0);
        if (sharedPreferences.contains("auto_init")) {
            return Boolean.valueOf(sharedPreferences.getBoolean("auto_init", false));
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 128);
                if (applicationInfo != null) {
                    BaseBundle bundle = applicationInfo.metaData;
                    if (bundle != null && bundle.containsKey("firebase_messaging_auto_init_enabled")) {
                        return Boolean.valueOf(applicationInfo.metaData.getBoolean("firebase_messaging_auto_init_enabled"));
                    }
                }
            }
            return null;
        } catch (PackageManager.NameNotFoundException unused) {
            return null;
        }
    }

    /**
     * Errors from release are swallowed; target is cleared whenever a player was present, so a
     * second call does nothing.
     */
    public final void releasePlayer() {
        MediaPlayer mediaPlayer = (MediaPlayer) this.target;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception unused) {
            }
            this.target = null;
        }
    }

    /**
     * Builds a centered text view (gravity 17) with 20px left and right and 12px top and bottom
     * padding; the int size goes to setTextSize, which treats it as scaled pixels.
     */
    public final TextView createTextView(String text, int size, int color, Typeface typeface) {
        TextView textView = new TextView((MainActivity) this.activity);
        textView.setText(text);
        textView.setTextSize(size);
        textView.setTextColor(color);
        textView.setGravity(17);
        textView.setTypeface(typeface);
        textView.setPadding(20, 12, 20, 12);
        return textView;
    }

    /** Stops the splash fade; a fade cut short would leave the splash half shown, so it goes at once. */
    public final void cancelAnimations() {
        View splash = (View) this.splashView;
        if (splash == null) {
            return;
        }
        splash.animate().cancel();
        // Example: a fade cancelled at alpha 0.4 removes the splash, while a fully opaque splash
        // at alpha 1 stays.
        if (splash.getAlpha() < 1f) {
            removeSplash();
        }
    }

    /**
     * The field is cleared before detaching; a view without a ViewGroup parent is only dropped
     * from the field.
     */
    public final void removeSplash() {
        View splash = (View) this.splashView;
        this.splashView = null;
        if (splash != null && splash.getParent() instanceof ViewGroup) {
            ((ViewGroup) splash.getParent()).removeView(splash);
        }
    }

    /**
     * In this role handler stays null until ensureInitialized registers a runnable.
     */
    public StartupSoundPlayer(FirebaseMessaging firebaseMessaging, TaskScheduler taskScheduler) {
        this.target = firebaseMessaging;
        this.activity = taskScheduler;
    }
}
