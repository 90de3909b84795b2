package app.ads;

/**
 * Holds the bridge reference handed to the ad SDK init call.
 */
public final class ConsentHolder implements com.google.android.gms.ads.MobileAds.InitListener
{
    public final AdConsentBridge state;

    public ConsentHolder(AdConsentBridge owner)
    {
        state = owner;
    }

    /**
     * Init completion is reported as success on the main thread.
     */
    @Override
    public void onInitializationComplete()
    {
        state.mainHandler.post(new SetupTask(state, 1));
    }
}
