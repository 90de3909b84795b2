/*
 * Runs one of several unrelated jobs, chosen by the integer kind, using three untyped arguments
 * that each case casts to its own types. Kinds 0 to 6 cover these jobs: handling an intent with a
 * completion signal, scheduling an event through a backend registry, calling script in an ad web
 * view, refreshing an app-drawer list, downloading a document, saving it, and building an
 * off-screen web view for printing. Any other kind starts the print job once such a view has
 * loaded. Callers must pass arguments in the order and types the chosen case expects, or its casts
 * throw.
 */
package app.imagecache;

import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.logging.Logger;

import app.runtime.DelayedRunnable;
import app.ads.ActivityRunnable;
import app.ads.AdConsentBridge;
import app.ads.MediaController;
import app.ads.OfflineStore;
import app.ads.PrintPageClient;
import app.ads.PrintAdapterWrapper;
import app.ads.UpdateTask;
import app.backends.EventBackend;
import app.events.Event;
import app.events.EventContext;
import app.scheduling.EventScheduler;
import app.store.GuardedStore;
import tasks.TaskCompletionSource;
import app.transport.Backend;

import ma.nabaa.android.AppDrawerActivity;
import ma.nabaa.android.PortalActivity;

import org.json.JSONObject;

public final class TaskRunnable implements Runnable {

    /**
     * Arguments of the task; their meaning and type depend entirely on kind, as shown by the casts
     * at the top of each case.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    /**
     * Selects the branch in run; any value outside 0 to 6 falls to the default print case.
     */
    public final int kind;

    public TaskRunnable(int kind, Object first, Object second, Object third) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                IntentHandler handler = (IntentHandler) first;
                Intent intent = (Intent) second;
                TaskCompletionSource completionSource = (TaskCompletionSource) third;
                // The finally block sets the result to null even when handleIntent throws, so
                // anyone waiting on the completion source is released either way while the
                // exception still propagates.
                try {
                    handler.handleIntent(intent);
                    return;
                } finally {
                    completionSource.setResult(null);
                }
            case 1:
                EventScheduler scheduler = (EventScheduler) first;
                EventContext eventContext = (EventContext) second;
                String backendName = eventContext.backendName;
                Event event = (Event) third;
                Logger logger = EventScheduler.LOGGER;
                try {
                    // Backends are looked up by the event context's name; an unknown name only
                    // logs a warning, and the event is not scheduled.
                    Backend backend = scheduler.backendRegistry.get(backendName);
                    if (backend == null) {
                        String format = String.format("Transport backend '%s' is not registered", backendName);
                        logger.warning(format);
                        new IllegalArgumentException(format);
                    } else {
                        GuardedStore store = (GuardedStore) scheduler.guard;
                        // A known backend first decorates the event, and the decorated event is
                        // then handed on inside the guard as a kind-1 GuardedAction.
                        store.runGuarded(new GuardedAction(1, scheduler, eventContext, ((EventBackend) backend).decorate(event)));
                    }
                    return;
                } catch (Exception e) {
                    logger.warning("Error scheduling event " + e.getMessage());
                    return;
                }
            case 2:
                AdConsentBridge bridge = (AdConsentBridge) first;
                String eventType = (String) second;
                String eventData = (String) third;
                // A destroyed bridge must not touch its web view, so the event is skipped
                // silently.
                if (bridge.destroyed) {
                    return;
                } else {
                    // The script calls window.N54AdEvent only if the page defines it; both strings
                    // go through JSONObject.quote, so a type such as ad"x arrives as the escaped
                    // literal "ad\"x".
                    bridge.webView.evaluateJavascript("window.N54AdEvent&&window.N54AdEvent(" + JSONObject.quote(eventType) + "," + JSONObject.quote(eventData) + ")", null);
                    return;
                }
            case 3:
                AppDrawerActivity drawerActivity = (AppDrawerActivity) first;
                ArrayList installedApps = (ArrayList) second;
                TextView titleView = (TextView) third;
                ArrayList apps = drawerActivity.apps;
                // A finishing or destroyed activity is left alone, so the new list is not applied
                // to it.
                if (!drawerActivity.isFinishing() && !drawerActivity.isDestroyed()) {
                    // The contents are replaced in place rather than the list being swapped, and
                    // then the current search query is applied again so the visible list stays
                    // filtered.
                    apps.clear();
                    apps.addAll(installedApps);
                    titleView.setText("تطبيقات الهاتف");
                    String query = drawerActivity.query;
                    drawerActivity.filterApps(query);
                    return;
                } else {
                    return;
                }
            case 4:
                PortalActivity portalActivity = (PortalActivity) first;
                String url = (String) second;
                String documentName = (String) third;
                HttpURLConnection connection = null;
                File file = null;
                try {
                    // Redirects are followed by hand, at most five hops, and every hop is checked again
                    for (int redirects = 0; redirects < 5; redirects++) {
                        // Each hop, the first included, must pass the HTTPS check, or the whole
                        // download fails.
                        if (!OfflineStore.isSafeHttpsUrl(url)) {
                            throw new IOException();
                        }
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        // Automatic redirects are off so that the loop can check every Location
                        // target itself.
                        connection.setInstanceFollowRedirects(false);
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(20000);
                        // Any cookies the shared CookieManager holds for this URL are attached to
                        // the request.
                        String cookie = CookieManager.getInstance().getCookie(url);
                        if (cookie != null) {
                            connection.setRequestProperty("Cookie", cookie);
                        }
                        int responseCode = connection.getResponseCode();
                        // Any code outside 300 to 399 ends the loop. Only 200 with a declared
                        // length up to 20971520 bytes (20 MiB) is accepted, and an unknown length
                        // reports -1 and passes here, leaving the byte count below to enforce the
                        // limit.
                        if (responseCode < 300 || responseCode >= 400) {
                            if (responseCode != 200 || connection.getContentLengthLong() > 20971520) {
                                throw new IOException();
                            }
                            break;
                        }
                        // The Location header is resolved against the current URL, so a relative
                        // path lands on the same host; the old connection is closed before the
                        // next hop.
                        url = new URL(new URL(url), connection.getHeaderField("Location")).toString();
                        connection.disconnect();
                        connection = null;
                    }
                    // If all five hops were redirects, the connection is null here, so longer
                    // redirect chains are rejected.
                    if (connection == null || connection.getResponseCode() != 200) {
                        throw new IOException();
                    }
                    // The body goes to a temp file in the cache dir; on success the file is handed
                    // to UpdateTask, and on failure the catch deletes it.
                    file = File.createTempFile("folio-doc52-", ".tmp", portalActivity.getCacheDir());
                    try (InputStream inputStream = connection.getInputStream();
                         FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int total = 0;
                        while (true) {
                            int read = inputStream.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            total += read;
                            // The running total enforces the same 20 MiB cap for bodies that have
                            // no Content-Length or an understated one.
                            if (total > 20971520) {
                                throw new IOException();
                            }
                            fileOutputStream.write(buffer, 0, read);
                        }
                    }
                    // The first five bytes tell whether the download is a PDF
                    byte[] header = new byte[5];
                    try (FileInputStream fileInputStream = new FileInputStream(file)) {
                        // A file shorter than five bytes leaves zeros in the header, so the
                        // comparison fails and the file is treated as not PDF.
                        fileInputStream.read(header);
                    }
                    boolean isPdf = new String(header, StandardCharsets.US_ASCII).equals("%PDF-");
                    // The result, meaning the file, the PDF flag, the server content type and the
                    // document name, is handed to the main thread.
                    portalActivity.runOnUiThread(new UpdateTask(portalActivity, file, isPdf, connection.getContentType(), documentName));
                } catch (Exception e) {
                    // Any failure, including the bare IOExceptions above, deletes a partial file
                    // and shows one generic message.
                    if (file != null) {
                        file.delete();
                    }
                    portalActivity.showMessage("تعذر تحميل المستند، أو تجاوز حجمه 20MB.");
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    // Posted on the UI thread whatever the outcome, after the connection is
                    // closed.
                    portalActivity.runOnUiThread(new ActivityRunnable(4, portalActivity));
                }
                return;
            case 5:
                PortalActivity savingActivity = (PortalActivity) first;
                File tempFile = (File) second;
                Uri uri = (Uri) third;
                // The content resolver may return null for the URI; try-with-resources accepts a
                // null resource, and the check below turns it into an IOException.
                try (InputStream fileInput = new FileInputStream(tempFile);
                     OutputStream output = savingActivity.getContentResolver().openOutputStream(uri)) {
                    if (output == null) {
                        throw new IOException();
                    }
                    byte[] copyBuffer = new byte[8192];
                    while (true) {
                        int count = fileInput.read(copyBuffer);
                        if (count == -1) {
                            break;
                        }
                        output.write(copyBuffer, 0, count);
                    }
                    savingActivity.showMessage("تم حفظ المستند.");
                } catch (Exception e) {
                    savingActivity.showMessage("تعذر حفظ المستند.");
                } finally {
                    // The temp file is deleted after every attempt, whether the save worked or
                    // not.
                    tempFile.delete();
                }
                return;
            case 6:
                MediaController controller = (MediaController) first;
                String html = (String) second;
                String articleTitle = (String) third;
                if (controller.destroyed) {
                    return;
                } else if (html != null) {
                    // Null HTML, or HTML longer than 2,000,000 characters, is ignored without any
                    // message.
                    if (html.length() <= 2000000) {
                        // Only one off-screen print view is kept; the previous one is destroyed
                        // before the replacement is stored in the controller.
                        WebView oldView = controller.secondaryWebView;
                        if (oldView != null) {
                            oldView.destroy();
                        }
                        WebView printView = new WebView(controller.activity);
                        controller.secondaryWebView = printView;
                        // Script, file and content access are turned off for this view, which only
                        // renders the given HTML.
                        printView.getSettings().setJavaScriptEnabled(false);
                        controller.secondaryWebView.getSettings().setAllowFileAccess(false);
                        controller.secondaryWebView.getSettings().setAllowContentAccess(false);
                        controller.secondaryWebView.setWebViewClient(new PrintPageClient(controller, articleTitle));
                        // Relative references in the HTML resolve against the assets base URL; the
                        // client holds the controller and the title for the print step.
                        controller.secondaryWebView.loadDataWithBaseURL("https://appassets.androidplatform.net/assets/", html, "text/html", "UTF-8", null);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            default:
                PrintPageClient pageLoadClient = (PrintPageClient) first;
                WebView loadedView = (WebView) second;
                String jobTitle = (String) third;
                MediaController owner = pageLoadClient.controller;
                // A view replaced by a newer kind-6 run no longer equals secondaryWebView, so a
                // stale load does not print.
                if (!owner.destroyed && !owner.activity.isFinishing() && loadedView == owner.secondaryWebView) {
                    try {
                        PrintManager printManager = (PrintManager) owner.activity.getSystemService("print");
                        if (printManager != null) {
                            // A null or blank title becomes Folio-article. Otherwise characters
                            // such as / : * ? " < > | and control characters become spaces, so
                            // a/b:c gives a b c, and the result is then trimmed.
                            String safeTitle = (jobTitle == null || jobTitle.trim().isEmpty()) ? "Folio-article" : jobTitle.replaceAll("[\\/:*?\"<>|\\p{Cntrl}]", " ").trim();
                            // Names longer than 150 characters are cut to the first 150.
                            String jobName = safeTitle.length() > 150 ? safeTitle.substring(0, 150) : safeTitle;
                            // The job asks for A4, color mode 2 (color) and no minimum margins,
                            // and wraps the WebView's own print adapter.
                            printManager.print(jobName, new PrintAdapterWrapper(pageLoadClient, loadedView.createPrintDocumentAdapter(jobName), loadedView), new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).setColorMode(2).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());
                            return;
                        }
                        // A missing print service goes into the same catch as other failures,
                        // which shows one long toast.
                        throw new IllegalStateException();
                    } catch (Exception e) {
                        Toast.makeText(owner.activity, "خدمة الطباعة غير متاحة على الجهاز", 1).show();
                        return;
                    }
                } else {
                    return;
                }
        }
    }

    /**
     * Builds a kind-1 scheduling task, with the fields laid out as case 1 reads them.
     */
    public TaskRunnable(EventScheduler scheduler, EventContext eventContext, DelayedRunnable runnable, Event event) {
        this.kind = 1;
        this.first = scheduler;
        this.second = eventContext;
        this.third = event;
    }
}
