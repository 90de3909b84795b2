package app.ads;

import app.imagecache.TaskRunnable;

/**
 * The ad listener of one banner slot: each event is posted to the page as N54AdEvent(type, key).
 */
public final class BannerAdListener extends admob.AdListener
{
    public final AdConsentBridge state;
    public final String key;

    public BannerAdListener(AdConsentBridge owner, String slotKey)
    {
        state = owner;
        key = slotKey;
    }

    @Override
    public void onAdLoaded()
    {
        // Events are posted through mainHandler rather than handled inside the ad callback, and
        // each carries this slot's key.
        state.mainHandler.post(new TaskRunnable(2, state, "loaded", key));
    }

    @Override
    public void onAdClicked()
    {
        state.mainHandler.post(new TaskRunnable(2, state, "clicked", key));
    }
}
