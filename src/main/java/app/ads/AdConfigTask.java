/*
 * Runs one of two jobs against a shared AdConsentBridge, picked by mode: mode 0 applies a JSON ad
 * configuration, and any other mode lays out banner views from a JSON slot layout. The config job
 * sets the bridge's hasLoaded and ready flags, may start a consent request once with
 * ConsentCallback handlers, and then calls initAdsIfConsented; a parse failure turns ads off. The
 * layout job goes on only when ready, adsAllowed, firstRun and consentInfo.a() all hold. It then
 * creates, moves, shows and hides banners kept in the bridge's adViews map, which persists across
 * runs. Both jobs do nothing once the bridge is destroyed.
 */
package app.ads;

public final class AdConfigTask implements Runnable
{
    /**
     * Bridge whose flags, views and consent object both jobs read and write.
     */
    public final AdConsentBridge state;
    /**
     * Raw JSON text: a config object in mode 0, or an object with "slots" and "viewport" in other
     * modes.
     */
    public final String json;
    /**
     * 0 selects the config job; any other value selects the layout job.
     */
    public final int mode;

    public AdConfigTask(AdConsentBridge owner, String config, int type)
    {
        this.mode = type;

        state = owner;
        json = config;
    }

    @Override
    public final void run()
    {
        // Declared outside the switch so the eviction loop can step it from its update clause.
        int index;
        switch(mode) {
            case 0:
                String configJson = json;
                AdConsentBridge configBridge = state;

                // A task posted before teardown becomes a no-op, so no consent call or view change
                // happens after destruction.
                if (configBridge.destroyed) {

                    return;
                }
                try {
                    org.json.JSONObject root = new org.json.JSONObject(configJson);
                    // The "test" flag is stored in hasLoaded and later selects the sample banner
                    // unit in place of each slot's own.
                    configBridge.hasLoaded = root.optBoolean("test", false);
                    String appId = root.optString("app_id", "");
                    boolean enabled = root.optBoolean("enabled", false);
                    // A missing "enabled" key counts as false, so ads stay off unless the config
                    // turns them on.
                    configBridge.ready = enabled;

                    if (!enabled) {
                        // Disabling hides the existing banners rather than destroying them, so the
                        // adViews map keeps its entries.
                        configBridge.hideAdViews();
                        configBridge.pushAdsEnabled(false);
                    } else {

                        // The consent update is requested at most once per bridge, guarded by
                        // loading, and only on a first run.
                        if (!configBridge.loading && configBridge.firstRun) {
                            configBridge.loading = true;

                            consent.AdRequest request = new consent.AdRequest();
                            // The same kind of ConsentCallback serves as both completion handlers;
                            // either outcome ends in initAdsIfConsented.
                            configBridge.consentInfo.c(configBridge.activity, request, new ConsentCallback(configBridge),
                                    new ConsentCallback(configBridge));
                        }

                        // Runs on every enabled pass, whether or not a consent request was started
                        // just above; ConsentCallback calls it again when the request completes.
                        configBridge.initAdsIfConsented();
                    }
                } catch (Exception ignored) {
                    // Malformed JSON is treated the same as "enabled": false.
                    configBridge.ready = false;
                    configBridge.hideAdViews();
                    configBridge.pushAdsEnabled(false);
                }
                break;
            default:
                String layoutJson = json;
                AdConsentBridge layoutBridge = state;
                android.view.ViewGroup container = layoutBridge.container;
                android.content.Context context = layoutBridge.activity;
                android.view.View webView = layoutBridge.webView;
                java.util.LinkedHashMap<String, admob.AdBannerView> adViews = layoutBridge.adViews;

                if (layoutBridge.destroyed) {

                    return;
                }
                try {
                    org.json.JSONObject layout = new org.json.JSONObject(layoutJson);
                    // getJSONArray and getJSONObject throw when the key is missing, which lands in
                    // the catch and hides all banners.
                    org.json.JSONArray slots = layout.getJSONArray("slots");
                    org.json.JSONObject viewport = layout.getJSONObject("viewport");

                    // If any condition fails, every banner is hidden and nothing is laid out.
                    if (!layoutBridge.ready || !layoutBridge.adsAllowed || !layoutBridge.firstRun || !layoutBridge.consentInfo.a()) {

                        layoutBridge.hideAdViews();
                        return;
                    }
                    double viewportWidth = viewport.optDouble("width", 0.0);
                    // A missing width defaults to 0.0 and fails this check. Out-of-range widths
                    // return without hiding anything, so banners stay where the last accepted
                    // layout put them.
                    if (viewportWidth < 200 || viewportWidth > 4000) {

                        return;
                    }
                    // Converts page units to pixels: a 1080-pixel web view over a 360-wide
                    // viewport gives scale 3.0, so x = 10 becomes left = 30.
                    float scale = (float) (webView.getWidth() / viewportWidth);
                    java.util.HashSet<String> visibleKeys = new java.util.HashSet<>();
                    // At most the first two slots are handled per run, however many the layout
                    // lists.
                    for (int slotIndex = 0, slotsCount = Math.min(2, slots.length()); slotIndex < slotsCount; slotIndex++) {
                        org.json.JSONObject slot = slots.getJSONObject(slotIndex);
                        String key = slot.optString("key");
                        String unit = slot.optString("unit");
                        // Slots with a bad key or unit are skipped, not treated as errors; a key
                        // is 1 to 120 letters, digits, underscores or hyphens.
                        if (!key.matches("[A-Za-z0-9_\\-]{1,120}") ||
                                !unit.matches("ca-app-pub-[0-9]{16}/[0-9]{10}")) {
                            continue;
                        }
                        // The banner is a fixed 320×50 in density-independent units: at density
                        // 2.75 that is 880×138 pixels (137.5 rounds up to 138).
                        int bannerWidth = Math.round(320 * context.getResources().getDisplayMetrics().density);
                        int bannerHeight = Math.round(50 * context.getResources().getDisplayMetrics().density);
                        // A missing x or y defaults to -10000, which makes left or top negative so
                        // the bounds check below drops the slot.
                        int left = (int) Math.round(slot.optDouble("x", -10000) * scale);
                        int top = (int) Math.round(slot.optDouble("y", -10000) * scale);
                        double slotWidth = slot.optDouble("width") * scale;
                        double slotHeight = slot.optDouble("height") * scale;
                        // The slot must be at least banner size, with 2 pixels of slack. The
                        // banner must also fit inside the web view, again with 2 pixels of slack
                        // on the right and bottom. For example, with an 880-pixel banner in a
                        // 1080-pixel view, left = 200 passes (1080 ≤ 1082), but left = 203 fails.
                        if (slotWidth < bannerWidth - 2 || slotHeight < bannerHeight - 2 ||
                                left < 0 || top < 0 ||
                                left + bannerWidth > webView.getWidth() + 2 ||
                                top + bannerHeight > webView.getHeight() + 2) {
                            continue;
                        }
                        admob.AdBannerView adView = adViews.get(key);
                        // Test mode swaps in the sample banner unit.
                        String adUnitId = layoutBridge.hasLoaded ? "ca-app-pub-3940256099942544/6300978111" : unit;
                        // The unit id is compared on every run, so a changed slot unit or a change
                        // in test mode replaces that slot's view.
                        if (adView != null && !adUnitId.equals(adView.getAdUnitId())) {
                            container.removeView(adView);
                            adView.destroy();
                            adViews.remove(key);
                            adView = null;
                        }
                        if (adView == null) {
                            // The map holds at most four views. The loop breaks on its first pass,
                            // so it picks the first key in LinkedHashMap insertion order, the
                            // oldest one still present.
                            if (adViews.size() >= 4) {
                                index = 0;
                                String oldestKey = "";
                                for (java.util.Iterator<String> keys = adViews.keySet().iterator();
                                     keys.hasNext();
                                     index = index + 1) {
                                    oldestKey = keys.next();
                                    if (index == 0) break;
                                }
                                admob.AdBannerView evicted = adViews.remove(oldestKey);
                                container.removeView(evicted);
                                evicted.destroy();
                            }
                            adView = new admob.AdBannerView(context);
                            adView.setAdSize(admob.AdDimensions.BANNER);
                            adView.setAdUnitId(adUnitId);
                            adView.setAdListener(new BannerAdListener(layoutBridge, key));
                            // Registered under its key before loading, so later runs find and
                            // reuse this view instead of creating another.
                            adViews.put(key, adView);
                            // Sets only the initial size; position margins are applied by the
                            // comparison block below.
                            container.addView(adView, new android.widget.FrameLayout.LayoutParams(bannerWidth, bannerHeight));
                            admob.RequestBuilder builder = new admob.RequestBuilder(1);
                            adView.loadAd(new admob.LoadRequest(builder));
                        }
                        // The cast relies on the FrameLayout params given by addView above. Params
                        // are written back only when size or position changed, which avoids a
                        // relayout on every run.
                        android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) adView.getLayoutParams();
                        if (params.width != bannerWidth || params.height != bannerHeight ||
                                params.leftMargin != left || params.topMargin != top) {
                            params.width = bannerWidth;
                            params.height = bannerHeight;
                            params.leftMargin = left;
                            params.topMargin = top;
                            adView.setLayoutParams(params);
                        }
                        // resume is called only on the change to visible, which pairs it with the
                        // pause on the change to hidden below.
                        if (adView.getVisibility() != android.view.View.VISIBLE) {
                            adView.setVisibility(android.view.View.VISIBLE);
                            adView.resume();
                        }
                        visibleKeys.add(key);
                    }
                    // Views left out of this run are hidden and paused but stay in the map, so a
                    // later layout can show them again without a new load.
                    for (java.util.Map.Entry<String, admob.AdBannerView> entry : adViews.entrySet()) {
                        if (!visibleKeys.contains(entry.getKey()) && entry.getValue().getVisibility() == android.view.View.VISIBLE) {
                            entry.getValue().setVisibility(android.view.View.GONE);
                            entry.getValue().pause();
                        }
                    }
                } catch (Exception e) {
                    // Any JSON or cast failure during layout hides every banner.
                    layoutBridge.hideAdViews();
                }
                break;
        }
    }
}
