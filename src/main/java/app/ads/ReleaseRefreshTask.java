/*
 * Runs UpdateManager.refreshRelease with the given force and silent flags, turning any Exception
 * into an error phase that keeps the current version.
 */
package app.ads;

import android.content.Context;

/** Refreshes the release state, then clears the busy flag and runs the callback. */
public final class ReleaseRefreshTask implements Runnable {
    public final Context context;
    public final boolean force;
    public final boolean silent;
    public final Runnable onDone;

    public ReleaseRefreshTask(Context context, boolean force, boolean silent, Runnable onDone) {
        this.context = context;
        this.force = force;
        this.silent = silent;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        try {
            UpdateManager.refreshRelease(context, force, silent);
        } catch (Exception ignored) {
            UpdateManager.setPhase(context, "error", "تعذر تجهيز التحديث. تبقى النسخة الحالية والإعدادات محفوظة؛ يمكنك إعادة المحاولة.");
        } finally {
            // Clearing checking in finally frees the update guard even on failure, so a later
            // check or install can claim it; the callback runs after that whatever the outcome.
            UpdateManager.checking.set(false);
            if (onDone != null) onDone.run();
        }
    }
}
