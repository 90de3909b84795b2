// Stand-in for UMP's provider: hands out a value, made once when built from another provider.
package com.google.android.gms.internal.consent_sdk;

import java.util.concurrent.Executor;

public class c3 implements Executor {
    private final c3 source;
    private Object value;
    private boolean made;

    protected c3() {
        source = null;
    }

    private c3(c3 source) {
        this.source = source;
    }

    /** A provider that asks the source once and keeps its value. */
    public static c3 a(c3 source) {
        return new c3(source);
    }

    public Object d() {
        synchronized (this) {
            if (!made) {
                value = source.d();
                made = true;
            }
            return value;
        }
    }

    /** A provider of an executor runs work on that executor. */
    @Override
    public void execute(Runnable task) {
        ((Executor) d()).execute(task);
    }
}
