// Stand-in for the Firebase app: the one default instance, set up from its options, looked up, and deleted.
package appinit;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.config.CollectionSettings;
import app.inject.Provider;

public final class AppInstance {
    private static AppInstance current;

    public final Context context;
    public final AppOptions options;
    /** Per-instance services, keyed by their class (e.g. the messaging of this app). */
    public final Map<Class<?>, Object> components = new ConcurrentHashMap<>();
    private final CollectionSettings settings = new CollectionSettings();
    public final Provider settingsProvider = () -> settings;
    private volatile boolean deleted;

    private AppInstance(Context context, AppOptions options) {
        this.context = context;
        this.options = options;
    }

    /** Sets up the default instance; one that is already set up must be deleted first. */
    public static AppInstance initializeApp(Context context, AppOptions options) {
        synchronized (AppInstance.class) {
            if (current != null) throw new IllegalStateException("set up already");
            Context app = context.getApplicationContext();
            current = new AppInstance(app == null ? context : app, options);
            return current;
        }
    }

    /** The default instance; throws IllegalStateException while none is set up. */
    public static AppInstance getInstance() {
        synchronized (AppInstance.class) {
            if (current == null) throw new IllegalStateException("not set up");
            return current;
        }
    }

    public void ensureActive() {
        if (deleted) throw new IllegalStateException("deleted");
    }

    /** Deletes this instance and frees its name, so initializeApp can set up another one. */
    public void delete() {
        synchronized (AppInstance.class) {
            if (deleted) return;
            deleted = true;
            components.clear();
            if (current == this) current = null;
        }
    }

    public String persistenceKey() {
        // Firebase Base64-encodes the app name and the application ID; this stub joins a fixed
        // prefix and the raw ID.
        return "AppInstance+" + options.applicationId;
    }
}
