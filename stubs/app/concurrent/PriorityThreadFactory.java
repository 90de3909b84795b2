// Stand-in for Firebase's thread factory: the priority and strict-mode policy its threads run with.
package app.concurrent;

import android.os.StrictMode;

public final class PriorityThreadFactory {
    public final int priority;
    public final StrictMode.ThreadPolicy threadPolicy;

    public PriorityThreadFactory(int priority, StrictMode.ThreadPolicy threadPolicy) {
        this.priority = priority;
        this.threadPolicy = threadPolicy;
    }
}
