// Stand-in for UMP's consent form configuration (context, web view, settings, SDK config, form, executor).
package app.ads.client;

import com.google.android.gms.internal.consent_sdk.c3;
import com.google.android.gms.internal.consent_sdk.f_2;
import com.google.android.gms.internal.consent_sdk.z2;

public final class ConsentFormConfig {
    public ConsentFormConfig(z2 context, c3 webView, c3 settings, f_2 config, z2 form, c3 background) {
    }
}
