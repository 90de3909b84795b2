/*
 * A consent-flow callback with two behaviours picked by mode: mode 0 narrows adsAllowed by
 * consentInfo.a() and pushes the combined state, while other modes call initAdsIfConsented again;
 * a destroyed bridge is ignored in both.
 */
package app.ads;

public final class StateCallback
{
    public final AdConsentBridge state;
    public final int mode;

    public StateCallback(AdConsentBridge owner, int type)
    {
        this.mode = type;

        state = owner;
    }

    public final void refreshConsent()
    {
        switch(mode) {

            case 0:
                AdConsentBridge bridge = state;
                if (bridge.destroyed) {

                    return;
                }
                // Can only clear adsAllowed, never set it: true && false gives false, and once
                // false it stays false here.
                bridge.adsAllowed = bridge.adsAllowed && bridge.consentInfo.a();
                bridge.pushAdsEnabled(bridge.adsAllowed && bridge.ready);
                break;
            default:
                AdConsentBridge consentBridge = state;
                if (!consentBridge.destroyed) {
                    consentBridge.initAdsIfConsented();
                }
                break;
        }
    }
}
