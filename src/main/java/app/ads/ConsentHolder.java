package app.ads;

/**
 * Holds the bridge reference handed to the ad SDK init call.
 */
public final class ConsentHolder
{
    public final AdConsentBridge state;

    public ConsentHolder(AdConsentBridge owner)
    {
        state = owner;
    }
}
