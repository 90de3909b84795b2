/*
 * Runs one of four ad-setup steps for the bridge, picked by mode. Modes 0 and 1 are the failure
 * and success ends of ad SDK initialisation. Both clear initStarted; failure reports ads off, and
 * success, unless the bridge is destroyed, sets adsAllowed and reports the ready flag. Mode 2 acts
 * only when consentInfo.b() returns 3: it posts a StateCallback mode 0 outcome through the SDK's
 * handler or starts a retry load. Any other mode calls MobileAds.a with a ConsentHolder, whose
 * completion posts mode 1, and posts mode 0 itself if that call throws.
 */
package app.ads;

import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.internal.consent_sdk.D0_2;
import com.google.android.gms.internal.consent_sdk.a1_2;
import com.google.android.gms.internal.consent_sdk.c3;

import java.util.concurrent.Executor;

import ma.nabaa.android.MainActivity;

public final class SetupTask implements Runnable
{
    public final AdConsentBridge state;
    /**
     * 0 is init failure, 1 is init success, 2 is the consent step, and any other value starts
     * initialisation.
     */
    public final int mode;

    public SetupTask(AdConsentBridge owner, int type)
    {
        this.mode = type;

        state = owner;
    }

    @Override
    public final void run()
    {
        switch(mode) {

            case 0:
                AdConsentBridge failedBridge = state;
                // There is no destroyed check here, so the flag is reset and ads reported off in
                // every bridge state.
                failedBridge.initStarted = false;
                failedBridge.pushAdsEnabled(false);
                break;
            case 1:
                AdConsentBridge readyBridge = state;

                // Cleared before the destroyed check, so a destroyed bridge also ends with
                // initStarted false.
                readyBridge.initStarted = false;
                if (!readyBridge.destroyed) {
                    readyBridge.adsAllowed = true;
                    // Reports ads on only if the config's ready flag is also set; adsAllowed alone
                    // is not enough.
                    readyBridge.pushAdsEnabled(readyBridge.ready);
                }
                break;
            case 2:
                AdConsentBridge consentBridge = state;

                // Only a b() result of 3 goes further; any other value, or a destroyed bridge,
                // ends the step.
                if (consentBridge.destroyed || consentBridge.consentInfo.b() != 3) {

                    return;
                }

                MainActivity activity = consentBridge.activity;
                StateCallback callback = new StateCallback(consentBridge, 0);
                com.google.android.gms.internal.consent_sdk.p_2 formSource = (com.google.android.gms.internal.consent_sdk.p_2) ((c3) com.google.android.gms.internal.consent_sdk.b_2.o(activity).e).d();
                formSource.getClass();
                com.google.android.gms.internal.consent_sdk.F_2.a();
                a1_2 consentInfo = (a1_2) ((c3) com.google.android.gms.internal.consent_sdk.b_2.o(activity).h).d();
                // With no object available, the callback is posted with tag 0 and nothing else
                // runs.
                if (consentInfo == null) {
                    com.google.android.gms.internal.consent_sdk.F_2.a.post(new com.google.android.gms.internal.consent_sdk.n_2(callback, 0));
                    return;
                }
                // If b() is 2, tag 2 is posted. Otherwise, with c.c holding a value, tag 3 is
                // posted when formSource.d is empty; else a is called with the callback and h_2
                // work runs on formSource.b.
                if (consentInfo.c.c.get() != null || consentInfo.b() == 2) {
                    if (consentInfo.b() == 2) {
                        com.google.android.gms.internal.consent_sdk.F_2.a.post(new com.google.android.gms.internal.consent_sdk.n_2(callback, 2));
                        return;
                    } else {
                        com.google.android.gms.internal.consent_sdk.k_2 form = (com.google.android.gms.internal.consent_sdk.k_2) formSource.d.get();
                        if (form == null) {
                            com.google.android.gms.internal.consent_sdk.F_2.a.post(new com.google.android.gms.internal.consent_sdk.n_2(callback, 3));
                        } else {
                            form.a(activity, callback);
                            formSource.b.execute(new com.google.android.gms.internal.consent_sdk.h_2(1, formSource));
                        }
                        return;
                    }
                } else {
                    // Tag 1 is posted first. A retry load is then started only when d() holds and
                    // h shows no retry already running.
                    com.google.android.gms.internal.consent_sdk.F_2.a.post(new com.google.android.gms.internal.consent_sdk.n_2(callback, 1));
                    if (consentInfo.d()) {
                        boolean retryInProgress = false;
                        // h is read and later set, each time while holding the lock on e.
                        synchronized (consentInfo.e) {
                            retryInProgress = consentInfo.h;
                        }
                        if (!retryInProgress) {
                            synchronized (consentInfo.e) {
                                consentInfo.h = true;
                            }
                            com.google.android.gms.internal.consent_sdk.b_2 loader = consentInfo.b;
                            consent.AdRequest request = consentInfo.i;
                            D0_2 onSuccess = new D0_2(consentInfo);
                            D0_2 onFailure = new D0_2(consentInfo);
                            loader.getClass();
                            // The load runs on loader.c as an Executor, with D0_2 handlers bound
                            // to consentInfo for both outcomes.
                            loaders.ConsentLoadTask loadTask = new loaders.ConsentLoadTask(loader, activity, request, onSuccess, onFailure, 1);
                            ((Executor) loader.c).execute(loadTask);
                            return;
                        }
                    }
                    boolean updateCalled = consentInfo.d();
                    boolean retryInProgress = false;
                    synchronized (consentInfo.e) {
                        retryInProgress = consentInfo.h;
                    }
                    // Reached when no retry was started; d() is read again so the log shows both
                    // conditions that blocked it.
                    Log.w("UserMessagingPlatform", "Retry request is not executed. consentInfoUpdateHasBeenCalled=" + updateCalled + ", retryRequestIsInProgress=" + retryInProgress);
                }
                break;

            default:
                AdConsentBridge initBridge = state;
                try {
                    // ConsentHolder posts SetupTask mode 1 to mainHandler when initialisation
                    // completes.
                    MobileAds.a(initBridge.activity, new ConsentHolder(initBridge));
                } catch (Exception e) {
                    // A synchronous exception is reported through mode 0 on the same main handler
                    // the success path uses.
                    initBridge.mainHandler.post(new SetupTask(initBridge, 0));
                }
                break;
        }
    }
}
