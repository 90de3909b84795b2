/*
 * Keeps a value guarded by lock: setState stores a changed value, copies the listener set and
 * queues a task holding that copy on the background executor. removeListener stops tracking once
 * the last listener goes, and subclasses supply reading, starting and stopping.
 */
package app.constraints;

import logging.Logger;

import tasks.TaskExecutor;

import listeners.ConstraintListener;

import executors.WorkTaskExecutor;

import android.content.Context;

import com.google.android.gms.internal.ads.TE;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Base type for constraint trackers.
 */

public abstract class ConstraintTracker {

    public static final String TAG = Logger.makeTag("ConstraintTracker");

    public final Object lock = new Object();
    public final LinkedHashSet listeners = new LinkedHashSet<ConstraintListener>();
    public final Context appContext;
    public final TaskExecutor taskExecutor;
    public Object state;

    public ConstraintTracker(Context context, TaskExecutor executor) {
        appContext = context.getApplicationContext();
        taskExecutor = executor;
    }

    public abstract Object readValue();

    public abstract void startTracking();

    public abstract void stopTracking();

    public final void removeListener(ConstraintListener listener) {
        synchronized (lock) {
            // Tracking stops only when this call really removed the listener and left the set
            // empty; an unknown listener changes nothing.
            if (listeners.remove(listener) && listeners.isEmpty()) {
                stopTracking();
            }
        }
    }

    public final void setState(Object newState) {
        synchronized (lock) {
            final Object obj = state;
            // The identity test covers both values being null; otherwise equals decides, so
            // Boolean.TRUE after TRUE returns here and queues nothing.
            if (obj == newState || obj != null && obj.equals(newState)) {
                return;
            }
            state = newState;
            final ArrayList list = new ArrayList(listeners);
            ((WorkTaskExecutor) taskExecutor).backgroundExecutor.execute(new TE(this, list, 7, false));
        }
    }
}
