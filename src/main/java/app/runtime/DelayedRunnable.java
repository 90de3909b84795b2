package app.runtime;

import org.json.JSONObject;

import app.ads.JsonResultListener;

/**
 * A callback with nothing to deliver to. Kind 15 is the listener of a background refresh that
 * has no page (ContextJob64): the state it is handed is already saved, so it is dropped. Kind 11
 * is registered for a setting change nobody waits on.
 */
public final class DelayedRunnable implements Runnable, JsonResultListener {
    /**
     * kind is stored, but neither method reads it; both ignore their input.
     */
    public final int kind;

    public DelayedRunnable(int kind) {
        this.kind = kind;
    }

    /**
     * Intentionally empty, as is onJson; there is no page or waiter to pass anything to.
     */
    @Override
    public final void run() {
    }

    @Override
    public final void onJson(JSONObject data) {
    }
}
