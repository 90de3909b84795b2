// Stand-in for Firebase's thread factory: the priority and strict-mode policy its threads run with.
package app.concurrent;

import android.os.StrictMode;

public final class PriorityThreadFactory {
    public int priority;
    public StrictMode.ThreadPolicy threadPolicy;
}
