/*
 * Runs a scheduled update check through UpdateManager.checkForUpdates, passing a JobFinishTask
 * built from params as the callback; returning true marks the work as still running, and onStopJob
 * asks for a reschedule.
 */
package ma.nabaa.android;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.ads.JobFinishTask;
import app.ads.UpdateManager;

public final class UpdateJob69 extends JobService {
    public static final int CLASS_ID;

    static {
        CLASS_ID = 0;
    }

    @Override public final boolean onStartJob(JobParameters params) {
        UpdateManager.checkForUpdates(this, false, false, new JobFinishTask(this, params, 0));
        return true;
    }

    @Override public final boolean onStopJob(JobParameters params) {
        return true;
    }
}
