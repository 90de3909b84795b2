// Stand-in for UMP's form request history: the times forms were asked for.
package com.google.android.gms.internal.consent_sdk;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

public final class A_2 {
    public final AtomicReference<Queue<Long>> i = new AtomicReference<>(new ArrayDeque<>());
}
