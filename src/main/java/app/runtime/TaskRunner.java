/*
 * A Runnable that performs one of fifteen small jobs chosen by the kind code, with first and
 * second holding that job's two inputs. Some variants finish dependency wiring by filling a
 * pending provider or adding to a provider set. Others adapt work for thread pools, futures and
 * job scheduling. The rest drive app screens and services: listing launcher apps, copying a file
 * to a content URI, pushing JSON or strings into web views, running the offline download job and
 * destroying a spare web view. Work that touches views is posted through runOnUiThread.
 */
package app.runtime;

import android.app.job.JobParameters;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.StrictMode;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Callable;

import app.ads.ActivityTask;
import app.ads.DataRefresher;
import app.ads.MediaController;
import app.ads.OfflineStore;
import app.ads.PrintAdapterWrapper;
import app.ads.ResultValueExtractor;
import app.ads.ShareTarget;
import app.completion.FutureCompleter;
import app.concurrent.PriorityThreadFactory;
import app.concurrent.ScheduledResultFuture;
import app.futures.ResultFuture;
import app.imagecache.BackgroundTask;
import app.imagecache.IntentHandler;
import app.imagecache.TaskRunnable;
import app.inject.Provider;
import tasks.TaskCompletionSource;

import ma.nabaa.android.AppDrawerActivity;
import ma.nabaa.android.DocumentActivity;
import ma.nabaa.android.MainActivity;
import ma.nabaa.android.OfflineJob;
import ma.nabaa.android.PortalActivity;

import org.json.JSONObject;

public final class TaskRunner implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public TaskRunner(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                PendingProvider pendingProvider = (PendingProvider) first;
                Provider provider = (Provider) second;
                // The provider can be set only once; if delegate no longer holds the UNSET marker,
                // the run throws.
                if (pendingProvider.delegate != PendingProvider.UNSET) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                ProviderCallback callback;
                // The callback is taken and the delegate installed under one lock, so other
                // threads never see one change without the other.
                synchronized (pendingProvider) {
                    callback = pendingProvider.callback;
                    pendingProvider.callback = null;
                    pendingProvider.delegate = provider;
                }
                // null check on the pending callback
                callback.getClass();
                return;
            case 1:
                ProviderSet providerSet = (ProviderSet) first;
                Provider elementProvider = (Provider) second;
                // While values is still null the set is unresolved and the provider is queued in
                // pending; once values exists, the element is fetched at once and added.
                synchronized (providerSet) {
                    if (providerSet.values == null) {
                        providerSet.pending.add(elementProvider);
                    } else {
                        providerSet.values.add(elementProvider.get());
                    }
                }
                return;
            case 2:
                PriorityThreadFactory threadFactory = (PriorityThreadFactory) first;
                Runnable runnable = (Runnable) second;
                // The factory's priority and optional StrictMode policy are applied to the worker
                // thread before the task runs, so they hold for the whole task.
                android.os.Process.setThreadPriority(threadFactory.priority);
                StrictMode.ThreadPolicy threadPolicy = threadFactory.threadPolicy;
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                runnable.run();
                return;
            case 3:
                Callable callable = (Callable) first;
                ResultFuture future = (ScheduledResultFuture) ((FutureCompleter) second).future;
                // Whatever the callable returns or throws completes the future; exceptions are
                // stored in it, not propagated.
                try {
                    future.set(callable.call());
                    return;
                } catch (Exception e) {
                    future.setException(e);
                    return;
                }
            case 4:
                IntentHandler intentHandler = (IntentHandler) first;
                Intent intent = (Intent) second;
                try {
                    intentHandler.handleIntent(intent);
                    return;
                } catch (Throwable throwable) {
                    // Checked throwables from the handler are rethrown unchanged through
                    // sneakyThrow; the throw keyword only satisfies the compiler.
                    throw sneakyThrow(throwable);
                }
            case 5:
                BackgroundTask backgroundTask = (BackgroundTask) first;
                TaskCompletionSource taskCompletionSource = (TaskCompletionSource) second;
                try {
                    // As in kind 3, but the result or exception completes the task source's task.
                    taskCompletionSource.setResult(backgroundTask.compute());
                    return;
                } catch (Exception e) {
                    taskCompletionSource.task.setException(e);
                    return;
                }
            case 6:
                JobInfoSchedulerService jobInfoSchedulerService = (JobInfoSchedulerService) first;
                JobParameters jobParameters = (JobParameters) second;
                // Passing false tells the scheduler not to reschedule the job.
                jobInfoSchedulerService.jobFinished(jobParameters, false);
                return;
            case 7:
                AppDrawerActivity appDrawerActivity = (AppDrawerActivity) first;
                TextView textView = (TextView) second;
                ArrayList arrayList = new ArrayList();
                // Lists every activity that answers the MAIN action in the LAUNCHER category,
                // which means the launchable apps.
                for (ResolveInfo resolveInfo : appDrawerActivity.getPackageManager().queryIntentActivities(new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER"), 0)) {
                    // On interruption the loop stops silently and nothing is posted to the UI.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    // An entry whose label or icon fails to load is skipped rather than aborting
                    // the list.
                    try {
                        arrayList.add(new ShareTarget(resolveInfo, resolveInfo.loadLabel(appDrawerActivity.getPackageManager()).toString(), resolveInfo.loadIcon(appDrawerActivity.getPackageManager())));
                    } catch (Exception unused) {
                    }
                }
                // Sorts case-insensitively by the string ResultValueExtractor takes from each
                // entry.
                Collections.sort(arrayList, Comparator.comparing(new ResultValueExtractor(), String.CASE_INSENSITIVE_ORDER));
                // The sorted list and text view are handed to the UI thread, since views may only
                // be touched there.
                appDrawerActivity.runOnUiThread(new TaskRunnable(3, appDrawerActivity, arrayList, textView));
                return;
            case 8:
                DocumentActivity documentActivity = (DocumentActivity) first;
                Uri uri = (Uri) second;
                // try-with-resources closes both streams, even when the copy fails.
                try (InputStream fileInputStream = new FileInputStream(documentActivity.file);
                        OutputStream openOutputStream = documentActivity.getContentResolver().openOutputStream(uri)) {
                    // openOutputStream can return null for a URI; throwing IOException sends that
                    // case down the failure path.
                    if (openOutputStream == null) {
                        throw new IOException();
                    }
                    // Copies in 8192-byte chunks until read returns -1 at end of file.
                    byte[] buffer = new byte[8192];
                    while (true) {
                        int read = fileInputStream.read(buffer);
                        if (read == -1) {
                            break;
                        } else {
                            openOutputStream.write(buffer, 0, read);
                        }
                    }
                    // ActivityTask code 3 is posted after a complete copy, and code 0 after any
                    // exception.
                    documentActivity.runOnUiThread(new ActivityTask(documentActivity, 3));
                } catch (Exception ignored) {
                    documentActivity.runOnUiThread(new ActivityTask(documentActivity, 0));
                }
                return;
            case 9:
                DataRefresher dataRefresher = (DataRefresher) first;
                JSONObject json = (JSONObject) second;
                // Once the refresher is closed, the JSON is dropped, so the listener gets nothing
                // after close.
                if (!dataRefresher.closed) {
                    dataRefresher.listener.onJson(json);
                    return;
                }
                return;
            case 10:
                MainActivity mainActivity = (MainActivity) first;
                JSONObject localData = (JSONObject) second;
                // Data is pushed only after the page has loaded and before the activity is
                // destroyed. The && guard in the script skips the call if the page never defined
                // the function.
                if (mainActivity.pageLoaded && !mainActivity.destroyed) {
                    WebView mainWebView = mainActivity.webView;
                    if (mainWebView != null) mainWebView.evaluateJavascript("window.N63Local&&window.N63Local(" + localData.toString() + ")", null);
                }
                return;
            case 11:
                OfflineJob offlineJob = (OfflineJob) first;
                JobParameters jobParameters2 = (JobParameters) second;
                offlineJob.getClass();
                try {
                    // Downloads only when the offline_auto preference is true, treating an unset
                    // value as false; any error is swallowed.
                    if (offlineJob.getSharedPreferences("nabaa", 0).getBoolean("offline_auto", false)) {
                        OfflineStore.downloadOfflinePosts(offlineJob);
                    }
                } catch (Exception ignored) {
                } finally {
                    // Whether the download ran, was skipped or failed, the job is reported
                    // finished without reschedule and its executor is shut down.
                    offlineJob.jobFinished(jobParameters2, false);
                    offlineJob.executor.shutdown();
                }
                return;
            case 12:
                PortalActivity portalActivity = (PortalActivity) first;
                String str = (String) second;
                // The toast is skipped once the activity is finishing or destroyed; duration 1 is
                // a long toast.
                if (!portalActivity.isFinishing() && !portalActivity.isDestroyed()) {
                    Toast.makeText(portalActivity, str, 1).show();
                }
                return;
            case 13:
                MediaController mediaController = (MediaController) first;
                String voiceState = (String) second;
                if (!mediaController.destroyed) {
                    // JSONObject.quote turns the state into an escaped string literal, so quotes
                    // in it cannot break the script.
                    mediaController.webView.evaluateJavascript("window.NccVoiceState&&window.NccVoiceState(" + JSONObject.quote(voiceState) + ")", null);
                    return;
                }
                return;
            default:
                PrintAdapterWrapper printAdapterWrapper = (PrintAdapterWrapper) first;
                WebView webView = (WebView) second;
                MediaController mediaController2 = printAdapterWrapper.owner.controller;
                // Only the web view currently held as secondaryWebView is cleared and destroyed;
                // any other web view is left alone.
                if (webView == mediaController2.secondaryWebView) {
                    // The reference is cleared before destroy so the controller never holds a
                    // destroyed view.
                    mediaController2.secondaryWebView = null;
                    webView.destroy();
                    return;
                }
                return;
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
