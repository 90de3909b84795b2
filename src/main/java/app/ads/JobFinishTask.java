package app.ads;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Kind 0: ends the update job once its check has run, successful or not. */
public final class JobFinishTask implements Runnable {
    public final JobService service;
    /**
     * jobFinished must get these same parameters to end this job.
     */
    public final JobParameters params;
    public final int kind;

    public JobFinishTask(JobService service, JobParameters params, int kind) {
        this.service = service;
        this.params = params;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // The job is periodic, so a failed check waits for the next period instead of asking for
        // a reschedule.
        service.jobFinished(params, false);
    }
}
