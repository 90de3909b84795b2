package app.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered by NabaaApp for the activities' lifecycle. No code reads a screen state from it, so it
 * keeps only the application it was registered on.
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    public final Application app;

    public ActivityTracker(Application app) {
        this.app = app;
    }

    /**
     * Every callback is empty, so registering the tracker changes nothing in any activity's
     * lifecycle.
     */
    @Override public final void onActivityCreated(Activity activity, Bundle state) {}
    @Override public final void onActivityStarted(Activity activity) {}
    @Override public final void onActivityResumed(Activity activity) {}
    @Override public final void onActivityPaused(Activity activity) {}
    @Override public final void onActivityStopped(Activity activity) {}
    @Override public final void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    @Override public final void onActivityDestroyed(Activity activity) {}
}
