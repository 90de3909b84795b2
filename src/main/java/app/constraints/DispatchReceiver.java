/*
 * Routes each broadcast to one handler chosen by the type fixed at construction. target is cast to
 * the class that case expects, so a type paired with the wrong target throws ClassCastException on
 * delivery. Cases cover a constraint tracker, audio and screen events, install-status updates
 * fanned out to listeners, page signals for an activity's WebView, and re-dispatch to receivers
 * kept in a weak map.
 */
package app.constraints;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.webkit.WebView;

import com.google.android.gms.internal.ads.Bu;
import com.google.android.gms.internal.ads.G8;
import com.google.android.gms.internal.ads.N7;
import com.google.android.gms.internal.ads.Sc;
import com.google.android.gms.internal.ads.TP;
import com.google.android.gms.internal.ads.Te;
import com.google.android.gms.internal.ads.Vr;
import com.google.android.gms.internal.ads.fi;
import com.google.android.gms.internal.ads.h7;
import com.google.android.gms.internal.ads.nx;
import com.google.android.gms.internal.ads.rk;
import com.google.android.play.core.install.zza;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import ma.nabaa.android.MainActivity;
import ma.nabaa.android.UpdateInstall69;

import app.ads.DataRefresher;
import app.ads.UpdateHolder;
import app.ads.InAppUpdater;
import app.ads.UpdateManager;

import playupdate.UpdateListenerRegistry;

import callbacks.RefreshCallback;

import broadcast.LocalBroadcaster;

/**
 * Broadcast receiver that dispatches to one of several handlers;
 * {@code type} selects the handler and the kind of {@code target}.
 */
public final class DispatchReceiver extends BroadcastReceiver {

    public final int type;
    public final Object target;

    /**
     * The caller must pair type with a target of the class its case casts to; any type above 10
     * reaches the default case.
     */
    public DispatchReceiver(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    public DispatchReceiver() {
        // Binds to the static nx.d and handles screen on and off in case 5.
        type = 5;
        target = nx.d;
    }

    public DispatchReceiver(Sc sc, Bu bu) {
        type = 3;
        target = bu;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        int i = 0;
        switch (type) {
            case 0:
                // Null intents are skipped, so onIntentReceived never sees null.
                if (intent != null) {
                    BroadcastConstraintTracker tracker = (BroadcastConstraintTracker) target;
                    tracker.onIntentReceived(intent);
                }
                break;
            case 1:
                N7 changeListener = (N7) target;
                changeListener.c();
                break;
            case 2:
                G8 stateListener = (G8) target;
                stateListener.d(3);
                break;
            case 3:
                // With the constant first, a null action just fails the test; every other action
                // is ignored.
                if ("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction())) {
                    Bu audioListener = (Bu) target;
                    audioListener.g(new h7(1));
                }
                break;
            case 4:
                // Hands a new task built from this receiver and the context to the executor held
                // in the target's field a.
                fi task = new fi(16, this, context);
                Vr executorHolder = (Vr) target;
                executorHolder.a.execute(task);
                break;
            case 5:
                nx screenMonitor = (nx) target;
                // Only SCREEN_OFF and SCREEN_ON act: each calls a with the new off flag and the
                // current c, then stores that flag in b.
                if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                    screenMonitor.a(true, screenMonitor.c);
                    screenMonitor.b = true;
                } else if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                    screenMonitor.a(false, screenMonitor.c);
                    screenMonitor.b = false;
                }
                break;
            case 6:
                // isInitialStickyBroadcast is true for the sticky value replayed at registration,
                // so only broadcasts arriving later are acted on.
                if (!isInitialStickyBroadcast()) {
                    Te audioCapabilities = (Te) target;
                    audioCapabilities.k(TP.a(context, intent, (rk) audioCapabilities.r_2,
                            (AudioDeviceInfo) audioCapabilities.q, audioCapabilities.j()));
                }
                break;
            case 7:
                UpdateListenerRegistry registry = (UpdateListenerRegistry) target;
                String stringExtra = intent.getStringExtra("package.name");
                // Broadcasts about another package are logged and dropped, so listeners see only
                // this app's install state.
                if (!context.getPackageName().equals(stringExtra)) {
                    registry.logger.log("ListenerRegistryBroadcastReceiver received broadcast for third party app: %s", new Object[]{
                        intent.getStringExtra("package.name")
                    });
                    break;
                }
                registry.logger.log("List of extras in received intent:", new Object[0]);
                Iterator it = intent.getExtras().keySet().iterator();
                while (it.hasNext()) {
                    String str = (String) it.next();
                    registry.logger.log("Key: %s; value: %s", new Object[]{
                        str, intent.getExtras().get(str)
                    });
                }
                registry.logger.log("List of extras in received intent needed by fromUpdateIntent:", new Object[0]);
                registry.logger.log("Key: %s; value: %s", new Object[]{
                    "install.status", Integer.valueOf(intent.getIntExtra("install.status",
                    0))
                });
                registry.logger.log("Key: %s; value: %s", new Object[]{
                    "error.code", Integer.valueOf(intent.getIntExtra("error.code", 0))
                });
                // Missing extras default to 0, or null for the package name, so an intent without
                // install.status gives status 0 and no branch below matches.
                zza installState = new zza(intent.getIntExtra("install.status", 0),
                    intent.getLongExtra("bytes.downloaded", 0L),
                    intent.getLongExtra("total.bytes.to.download", 0L),
                    intent.getIntExtra("error.code", 0),
                    intent.getStringExtra("package.name"));
                registry.logger.log("ListenerRegistryBroadcastReceiver.onReceive: %s",
                    new Object[]{installState});
                synchronized (registry) {
                    // Iterates a copy taken under the registry's lock, so a listener that
                    // registers or unregisters during its callback does not disturb the loop.
                    Iterator iterator = new HashSet(registry.listeners).iterator();
                    while (iterator.hasNext()) {
                        InAppUpdater updateHolder = ((UpdateHolder) iterator.next()).store;
                        // Statuses map to labels: 11 to downloaded, 2 to downloading, 5 to error,
                        // 4 to store; only store passes false as the last argument, and any other
                        // status sends nothing.
                        int m = installState.a;
                        if (m == 11) {
                            updateHolder.broadcastState("downloaded", "اكتمل تنزيل تحديث Google Play. اضغط لإعادة التشغيل وتطبيقه.", true);
                        } else if (m == 2) {
                            updateHolder.broadcastState("downloading", "ينزّل Google Play التحديث؛ يمكنك متابعة القراءة.", true);
                        } else if (m == 5) {
                            updateHolder.broadcastState("error", "تعذر إتمام التحديث داخل التطبيق. يمكنك فتح Google Play.", true);
                        } else if (m == 4) {
                            updateHolder.broadcastState("store", "اكتمل تحديث التطبيق.", false);
                        }
                    }
                }
                break;
            case 8:
                MainActivity mainActivity = (MainActivity) target;
                boolean isUpdate = false;
                // Actions are tested in order: update, content, local context, then anything else,
                // including a null intent, falls to the last branch.
                if (intent != null && "ma.nabaa.android.UPDATE69".equals(intent.getAction())) {
                    isUpdate = true;
                }
                if (isUpdate) {
                    // Script runs only while the activity is resumed, its page has loaded and the
                    // WebView exists; the window.X&& guard makes it a no-op when the page lacks
                    // the function.
                    if (mainActivity.resumed && mainActivity.pageLoaded && mainActivity.webView != null) {
                        String script = "window.N69Update&&window.N69Update(" + UpdateManager.getStatus(mainActivity) + ")";
                        mainActivity.webView.evaluateJavascript(script, null);
                    }
                } else {
                    boolean stateChangedAction = intent != null && "ma.nabaa.android.CONTENT75".equals(intent.getAction());
                    if (stateChangedAction) {
                        if (mainActivity.resumed && mainActivity.pageLoaded && mainActivity.webView != null) {
                            WebView webView = mainActivity.webView;
                            webView.evaluateJavascript("window.N75ContentSignal&&window.N75ContentSignal()", null);
                        }
                    } else {
                        boolean localContext = intent != null && "ma.nabaa.LOCAL_CONTEXT64".equals(intent.getAction());
                        if (localContext) {
                            // This branch needs no loaded page, only a resumed activity and a
                            // helper; restoreState is called before publishState.
                            if (mainActivity.resumed && mainActivity.locationHelper != null) {
                                DataRefresher refresher = mainActivity.locationHelper;
                                refresher.restoreState();
                                refresher.publishState();
                            }
                        } else {
                            // Any other broadcast refreshes background and monitor state and then
                            // calls two page hooks, but only when the activity is resumed and the
                            // page has loaded.
                            if (!mainActivity.resumed || !mainActivity.pageLoaded) {
                                break;
                            }
                            mainActivity.sendBackgroundState();
                            mainActivity.sendMonitorState();
                            WebView webView = mainActivity.webView;
                            webView.evaluateJavascript("window.liveRefresh552&&window.liveRefresh552();window.nccConfig&&window.nccConfig()", null);
                        }
                    }
                }
                break;
            case 9:
                UpdateInstall69 activity = (UpdateInstall69) target;
                int ignored = UpdateInstall69.CLASS_ID;
                // Every broadcast in this case calls refreshUi, whatever its action or extras.
                activity.refreshUi();
                break;
            case 10:
                LocalBroadcaster manager = (LocalBroadcaster) target;
                synchronized (manager) {
                    // Matching receivers are collected first and called after the scan, so the
                    // weak map is not iterated while they run; entries whose keys were garbage
                    // collected no longer appear.
                    ArrayList arrayList = new ArrayList();
                    for (Map.Entry entry : (Set<Map.Entry>) ((WeakHashMap) manager.receivers).entrySet()) {
                        if (((IntentFilter) entry.getValue()).hasAction(intent.getAction())) {
                            arrayList.add((BroadcastReceiver) entry.getKey());
                        }
                    }
                    int size = arrayList.size();
                    // Receivers run in collection order on this thread while the manager lock is
                    // still held.
                    while (i < size) {
                        Object obj = arrayList.get(i);
                        i++;
                        ((BroadcastReceiver) obj).onReceive(context, intent);
                    }
                }
                break;
            default:
                RefreshCallback taskCallback = (RefreshCallback) target;
                // Objects.equals tolerates a null action; USER_PRESENT sets userPresent,
                // SCREEN_OFF clears it, other actions leave it as it was.
                if (Objects.equals(intent.getAction(), "android.intent.action.USER_PRESENT")) {
                    taskCallback.userPresent = true;
                } else if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                    taskCallback.userPresent = false;
                }
                break;
        }
    }
}
