/*
 * Handles the result of the consent request started by AdConfigTask, and one instance serves as
 * both listener types. A failure goes straight to initAdsIfConsented. Readiness first either
 * invokes StateCallback mode 1 at once or hands it, with a dismiss listener, to the consent SDK
 * objects, and then also calls initAdsIfConsented. Both paths do nothing once the bridge is
 * destroyed.
 */
package app.ads;

import com.google.android.gms.internal.consent_sdk.a1_2;
import com.google.android.gms.internal.consent_sdk.c3;
import com.google.android.gms.internal.consent_sdk.z2;

import java.util.Queue;

import ma.nabaa.android.MainActivity;

public final class ConsentCallback
        implements listeners.ReadyCallback, listeners.ErrorCallback
{
    /**
     * Bridge shared with the other ad tasks.
     */
    public final AdConsentBridge state;

    public ConsentCallback(AdConsentBridge owner)
    {
        this.state = owner;
    }

    @Override
    public void onFailed()
    {
        AdConsentBridge bridge = state;
        if(bridge.destroyed) {

            return;
        }
        // A failed consent update does not turn ads off; it defers to initAdsIfConsented with
        // whatever state the bridge already holds.
        bridge.initAdsIfConsented();
    }

    @Override
    public void onReady()
    {
        final AdConsentBridge bridge = state;

        if(bridge.destroyed) {

            return;
        }

        MainActivity activity = bridge.activity;
        // StateCallback mode 1 calls initAdsIfConsented again when its refreshConsent runs, unless
        // the bridge is destroyed by then.
        StateCallback callback = new StateCallback(bridge, 1);
        com.google.android.gms.internal.consent_sdk.b_2 sdk = com.google.android.gms.internal.consent_sdk.b_2.o(activity);

        // When this check holds, the callback runs immediately and none of the SDK objects below
        // are built.
        if (((a1_2) ((c3) sdk.h).d()).a()) {
            callback.refreshConsent();
        } else {
            ((Queue) ((com.google.android.gms.internal.consent_sdk.A_2) ((c3) sdk.g).d())
                    .i.get()).add(Long.valueOf(System.currentTimeMillis()));
            com.google.android.gms.internal.consent_sdk.p_2 formSource = (com.google.android.gms.internal.consent_sdk.p_2) ((c3) sdk.e).d();
            com.google.android.gms.internal.consent_sdk.F_2.a();
            com.google.android.gms.internal.consent_sdk.o_2 showRequest = new com.google.android.gms.internal.consent_sdk.o_2(activity, callback);
            z2 dismissListener = new z2(3, callback);
            formSource.getClass();
            com.google.android.gms.internal.consent_sdk.F_2.a();
            com.google.android.gms.internal.consent_sdk.q_2 formData = (com.google.android.gms.internal.consent_sdk.q_2) formSource.c.get();
            // With no entry available, the dismiss listener gets an error made from the message
            // with code 3, and nothing else is requested.
            if (formData == null) {
                dismissListener.c(new com.google.android.gms.internal.consent_sdk.o0_2("No available form can be built.", 3).a());
            } else {
                com.google.android.gms.internal.consent_sdk.c_2 component = (com.google.android.gms.internal.consent_sdk.c_2) formSource.a.d();
                component.getClass();
                com.google.android.gms.internal.consent_sdk.b_2 graph = component.a;
                z2 moduleProvider = (z2) graph.b;
                c3 webViewProvider = c3.a(new z2(5, moduleProvider));
                z2 formDataProvider = new z2(9, formData);
                z2 formProvider = new z2(8);
                z2 contextProvider = (z2) graph.b;
                c3 settingsProvider = (c3) graph.f;
                com.google.android.gms.internal.consent_sdk.f_2 sdkConfig = (com.google.android.gms.internal.consent_sdk.f_2) graph.i;
                c3 executorProvider = (c3) graph.c;
                app.ads.client.ConsentFormConfig formConfig = new app.ads.client.ConsentFormConfig(contextProvider, webViewProvider, settingsProvider, sdkConfig, formProvider, executorProvider);
                com.google.android.gms.internal.consent_sdk.o_2 formFactory = new com.google.android.gms.internal.consent_sdk.o_2(webViewProvider, formConfig);
                c3 uiExecutorProvider = (c3) graph.d;
                c3 clockProvider = (c3) graph.g;
                c3 formBuilderProvider = c3.a(new com.google.android.gms.internal.consent_sdk.l_2(contextProvider, uiExecutorProvider, webViewProvider, executorProvider, formDataProvider, formFactory, clockProvider));
                // The provider may be wired only once; finding one already set throws
                // IllegalStateException.
                if ((c3) formProvider.i != null) {
                    throw new IllegalStateException();
                }
                formProvider.i = formBuilderProvider;
                com.google.android.gms.internal.consent_sdk.k_2 form = (com.google.android.gms.internal.consent_sdk.k_2) formProvider.d();
                // n is set before b is called with the show request and the dismiss listener, both
                // of which carry the StateCallback.
                form.n = true;
                form.b(showRequest, dismissListener);
            }
        }

        // Runs whichever branch was taken, so initialisation is attempted before the callbacks
        // handed to the SDK have fired.
        bridge.initAdsIfConsented();
    }
}
