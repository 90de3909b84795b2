/*
 * Runnable carrying one of four deferred jobs, chosen by kind, with target, id and arg cast to the
 * types that kind expects. Kind 0 runs a data refresh for a ContextJob64, kind 1 shows a rendered
 * bitmap in a DocumentActivity, kind 2 fetches API JSON for a WebAppBridge call and replies
 * through MainActivity, and any other kind runs the news job for a NewsJobService. In each branch
 * the id is a generation, sequence or request number that the branch compares or passes on.
 */
package app.ads;

import android.app.job.JobParameters;
import android.content.Intent;
import android.graphics.Bitmap;

import app.runtime.DelayedRunnable;
import ma.nabaa.android.ContextJob64;
import ma.nabaa.android.DocumentActivity;
import ma.nabaa.android.MainActivity;
import ma.nabaa.android.NewsJobService;

/** Runs one of four deferred tasks, chosen by kind. */
public final class DispatchTask implements Runnable {
    public final Object target;
    /**
     * kind picks the branch in run(); a target or arg of the wrong type for that kind fails with
     * ClassCastException.
     */
    public final int kind, id;
    public final Object arg;

    public DispatchTask(int id, int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.id = id;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ContextJob64 j = (ContextJob64) target;
                final int generation = id;
                final JobParameters params = (JobParameters) arg;
                DataRefresher refresher = null;
                try {
                    // A superseded run breaks out at once; its finally block still runs, but with
                    // refresher null and the generation stale it neither cleans up nor finishes
                    // the job.
                    if (generation != j.generation.get()) break;
                    refresher = new DataRefresher(j.getApplicationContext(), null, new DelayedRunnable(15));
                    refresher.running = true;
                    // Storing the refresher on the job is what lets the finally block tell whether
                    // a newer run has since replaced it.
                    j.runner = refresher;
                    j.runner.refreshAll();
                } finally {
                    // This run's own runner is closed even when the refresh throws, and cleared
                    // only if no newer run has put its own in place.
                    if (refresher != null) { refresher.close(); if (j.runner == refresher) j.runner = null; }
                    // Only the still-current run broadcasts the package-local update and reports
                    // the job finished without asking for a reschedule.
                    if (generation == j.generation.get()) {
                        j.sendBroadcast(new Intent("ma.nabaa.LOCAL_CONTEXT64").setPackage(j.getPackageName()));
                        j.jobFinished(params, false);
                    }
                }
                break;
            case 1:
                DocumentActivity a = (DocumentActivity) target;
                int go = id;
                Bitmap render = (Bitmap) arg;
                // A bitmap arriving after the activity is finishing or destroyed, or for an
                // outdated renderSeq, is recycled instead of shown; e.g. with renderSeq 5, a
                // render tagged 4 is dropped.
                if (a.isFinishing() || a.isDestroyed() || go != a.renderSeq) render.recycle();
                else a.pageView.setImageBitmap(render);
                break;
            case 2:
                WebAppBridge b = (WebAppBridge) target;
                int id = this.id;
                String url = (String) arg;
                final MainActivity activity = b.activity;
                // The reply reuses the request id either way: success carries the fetched JSON and
                // an empty error, and any exception gives a failure with an empty payload and a
                // user message.
                try {
                    MainActivity.sendNabaaResponse(activity, id, true, AppApi.fetchApiJson(url), "");
                } catch (Exception e) {
                    MainActivity.sendNabaaResponse(activity, id, false, "", "تعذر الاتصال بالجريدة؛ تحقق من الإنترنت وحاول مجدداً");
                }
                break;
            default:
                NewsJobService s = (NewsJobService) target;
                final int runId = this.id;
                final JobParameters jp = (JobParameters) arg;
                try {
                    AppState.runNewsJob(s);
                } finally {
                    // Only the current run may finish its job; a superseded run
                    // must not complete a newer run's JobParameters.
                    if (runId == s.runCounter.get()) s.jobFinished(jp, false);
                }
                break;
        }
    }
}
