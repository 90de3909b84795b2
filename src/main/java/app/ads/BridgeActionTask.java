/*
 * Each run dispatches once on kind and works through the bridge's MainActivity, its
 * locationHelper, or static helpers. The command and payload fields change roles with kind: title
 * and URL for sharing, URL and title for video, action and value for the tracker, callback and
 * JSON items for the offline store. The tracker branch writes DataRefresher fields directly and
 * raises its generation counter, which CityLookupTask and ReverseGeocodeTask compare against to
 * drop stale results. Most branches catch launch or parse failures and show a toast or ignore them
 * instead of throwing.
 */
package app.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import ma.nabaa.android.MainActivity;
import ma.nabaa.android.MediaActivity;
import ma.nabaa.android.PortalActivity;

import org.json.JSONArray;

/* One Runnable for several WebAppBridge actions, selected by kind: (0) open the portal, (1) open the Android share sheet, (2) handle weather/location tracker actions, (3) prayer notification settings and test, (4) open an external social platform link, (5) open an in-app video, (6) pass items to OfflineStore.processPost, and other kinds open MediaActivity with the given kind and URL. */
public final class BridgeActionTask implements Runnable {
    /**
     * Selects the branch in run; 0 to 6 are named cases, and every other value opens MediaActivity
     * with command as its kind extra.
     */
    public final int kind;
    public final WebAppBridge bridge;
    public final String command;
    public final String payload;

    public BridgeActionTask(WebAppBridge bridge, String command, String payload, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.command = command;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                WebAppBridge bridge = this.bridge;
                PortalActivity.openPortal(bridge.activity, payload, command);
                break;
            }
            case 1: {
                WebAppBridge bridge = this.bridge;
                String title = command;
                String url = payload;
                Context context = bridge.activity;
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND)
                            .setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    // The shared text is the title, the URL and a fixed signature line, one per
                    // line, so the receiving app gets the title even when it drops the subject.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, title + "\n" + url + "\nصحيفة الأفق");
                    // The chooser makes the system show the share sheet; a failed launch falls to
                    // the toast below.
                    context.startActivity(Intent.createChooser(shareIntent, "مشاركة الخبر"));
                } catch (Exception e) {
                    Toast.makeText(context, "تعذرت المشاركة", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 2: {
                WebAppBridge bridge = this.bridge;
                String action = command;
                String value = payload;
                DataRefresher helper = bridge.activity.locationHelper;
                // Tracker commands are dropped silently when there is no helper, or it is closed
                // or not running.
                if (helper == null || helper.closed || !helper.running) {
                    break;
                }
                if ("auto".equals(action)) {
                    // Raising generation first makes any city or reverse-geocode lookup still in
                    // flight see a stale request number and discard its result.
                    helper.generation++;
                    helper.prefs.edit().putBoolean("enabled", true).putString("mode", "auto").apply();
                    helper.requestLocation(true);
                } else if ("city".equals(action)) {
                    // The trimmed name needs at least 2 characters and the raw text at most 100,
                    // so " a " is dropped, and so is a 101-character string even when it is mostly
                    // spaces.
                    if (value == null || value.trim().length() < 2 || value.length() > 100) {
                        break;
                    }
                    String query = value.trim();
                    // The lookup carries this new number; a later auto, city or disable command
                    // raises generation again, and the older lookup then skips saving.
                    long requestId = ++helper.generation;
                    helper.errorMessage = "جارٍ البحث عن المدينة…";
                    helper.publishState();
                    helper.executor.execute(new CityLookupTask(helper, query, requestId));
                } else if ("refresh".equals(action)) {
                    helper.scheduleRefresh();
                } else if ("disable".equals(action)) {
                    // Disable clears every key in the helper's preferences and resets the
                    // in-memory weather, marine, prayer, zone and method values, so the published
                    // state is empty rather than the last location's data.
                    helper.generation++;
                    helper.stopLocationUpdates();
                    helper.prefs.edit().clear().apply();
                    helper.weather = null;
                    helper.marine = null;
                    helper.prayers = new JSONArray();
                    helper.zone = "";
                    helper.method = "";
                    helper.errorMessage = "";
                    helper.publishState();
                }
                break;
            }
            case 3: {
                WebAppBridge bridge = this.bridge;
                String mode = command;
                String payload = this.payload;
                MainActivity activity = bridge.activity;
                try {
                    if ("save".equals(mode)) {
                        PrayerAlerts.saveSettings(activity, payload);
                    } else if ("exact".equals(mode) && Build.VERSION.SDK_INT >= 31) {
                        activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.getPackageName())));
                    } else if ("permission".equals(mode)) {
                        PrayerAlerts.requestNotificationAccess(activity);
                    } else if ("test".equals(mode) && !PrayerAlerts.postNotification(activity, "nabaa_prayer_due64", 64004, "تجربة تنبيهات الصلاة والطقس", "هذا إشعار تجريبي من تطبيق صحيفة الأفق. يمكنك تخصيص الأنواع والأصوات من الإعدادات.", "settings")) {
                        Toast.makeText(activity, "اسمح بالإشعارات من إعدادات الهاتف أولاً.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(activity, "افتح إعدادات التطبيق في الهاتف للسماح بالتنبيهات والمنبهات.", Toast.LENGTH_LONG).show();
                }
                // Publishing after every mode, including failed ones, lets the page refresh its
                // alert and permission status.
                if (activity.locationHelper != null) {
                    activity.locationHelper.publishState();
                }
                break;
            }
            case 4: {
                WebAppBridge bridge = this.bridge;
                String platform = command;
                String url = payload;
                Activity activity = bridge.activity;
                // Links that isSocialLink rejects are ignored without any feedback.
                if (NewsNotifier.isSocialLink(platform, url)) {
                    Uri uri = Uri.parse(url);
                    // For "youtube", sub_confirmation=1 is appended only when the link has no such
                    // parameter; an existing value is kept.
                    if ("youtube".equals(platform) && uri.getQueryParameter("sub_confirmation") == null) {
                        uri = uri.buildUpon().appendQueryParameter("sub_confirmation", "1").build();
                    }
                    // The listed app packages are tried in order; the first that starts ends the
                    // loop, and ActivityNotFoundException moves on to the next.
                    String[] packages = "youtube".equals(platform)
                            ? new String[]{"com.google.android.youtube"}
                            : new String[]{"com.facebook.katana", "com.facebook.lite"};
                    boolean opened = false;
                    for (String pkg : packages) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                                    .addCategory(Intent.CATEGORY_BROWSABLE)
                                    .setPackage(pkg));
                            opened = true;
                            break;
                        } catch (ActivityNotFoundException ignored) {
                            // Try the next package, then the default handler below.
                        }
                    }
                    // When no listed app starts, the same URI goes to any browsable handler, and
                    // the toast shows only if that fails too.
                    if (!opened) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
                        } catch (Exception ignored) {
                            Toast.makeText(activity, "تعذر فتح المنصة؛ ثبّت تطبيقها أو متصفحاً للإنترنت.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 5: {
                WebAppBridge bridge = this.bridge;
                String url = command;
                String title = payload;
                Context context = bridge.activity;
                try { context.startActivity(new Intent(context, MediaActivity.class).putExtra("kind", "video").putExtra("url", url).putExtra("title", title)); } catch (Exception ignored) {}
                break;
            }
            case 6: {
                WebAppBridge bridge = this.bridge;
                String callback = command;
                String itemsJson = payload;
                try {
                    // Malformed item JSON throws before processPost is reached, and the command is
                    // dropped.
                    OfflineStore.processPost(bridge.activity, callback, new JSONArray(itemsJson), true);
                } catch (Exception ignored) {
                    // Bad bridge input is ignored.
                }
                break;
            }
            default: {
                WebAppBridge bridge = this.bridge;
                // Here command becomes the media kind, so any unlisted task kind opens
                // MediaActivity with no title extra.
                String kind = command;
                String url = payload;
                Context context = bridge.activity;
                try { context.startActivity(new Intent(context, MediaActivity.class).putExtra("kind", kind).putExtra("url", url)); } catch (Exception ignored) {}
                break;
            }
        }
    }
}
