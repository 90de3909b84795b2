package app.runtime;

import app.ads.InAppUpdater;

/** Kind 11: a Google Play request to complete a downloaded update failed; the page hears it as an error. */
public final class UpdateCallback implements tasks.FailureListener {
    public final int kind;
    public final Object target;

    public UpdateCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onFailure(Exception error) {
        // Any other kind is ignored without a message.
        if (kind == 11) {
            // For kind 11, target must be the InAppUpdater, or this cast throws
            // ClassCastException.
            InAppUpdater updater = (InAppUpdater) target;
            updater.broadcastState("error", "تعذر تطبيق تحديث Google Play. افتح صفحة المتجر.", true);
        }
    }
}
