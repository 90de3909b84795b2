/*
 * Turns broadcast intents into tracker updates: receiver is a type-0 DispatchReceiver bound to
 * this tracker, so each non-null intent it gets reaches onIntentReceived, and startTracking and
 * stopTracking register and unregister it.
 */
package app.constraints;

import logging.Logger;

import tasks.TaskExecutor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class BroadcastConstraintTracker extends ConstraintTracker {

    public static final String TAG2 = Logger.makeTag("BrdcstRcvrCnstrntTrckr");
    public final DispatchReceiver receiver = new DispatchReceiver(0, BroadcastConstraintTracker.this);

    public abstract IntentFilter createIntentFilter();

    public BroadcastConstraintTracker(Context context, TaskExecutor executor) {
        super(context, executor);
    }

    public abstract void onIntentReceived(Intent intent);

    @Override
    public final void startTracking() {
        Logger.get().debug(TAG2, getClass().getSimpleName().concat(": registering receiver"), new Throwable[0]);
        appContext.registerReceiver(receiver, createIntentFilter());
    }

    @Override
    public final void stopTracking() {
        Logger.get().debug(TAG2, getClass().getSimpleName().concat(": unregistering receiver"), new Throwable[0]);
        // Android throws IllegalArgumentException for a receiver that is not registered, so this
        // must follow a matching startTracking.
        appContext.unregisterReceiver(receiver);
    }
}
