// Stand-in for the AdMob SDK entry point: initialization completes at once to the listener it is given; no ad traffic.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    /** Hears that initialization completed. */
    public interface InitListener {
        void onInitializationComplete();
    }

    public static void a(Context context, InitListener listener) {
        listener.onInitializationComplete();
    }
}
