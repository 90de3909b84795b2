package ma.nabaa.android;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import app.ads.DataRefresher;
import app.ads.DispatchTask;

/**
 * The periodic (job 64001) refresh of weather and prayer times without a page. Each start gets a
 * new generation; stop and destroy raise it, so only the current run finishes its job.
 */
public final class ContextJob64 extends JobService {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final AtomicInteger generation = new AtomicInteger();
    /**
     * volatile so onStopJob sees the latest runner without taking a lock.
     */
    public volatile DataRefresher runner;
    public Future<?> runningTask;

    @Override public final boolean onStartJob(JobParameters params) {
        // The incremented value identifies this run; a later stop, destroy or start makes it
        // stale.
        runningTask = executor.submit(new DispatchTask(generation.incrementAndGet(), 0, this, params));
        // true keeps the job open after this returns; it ends only when jobFinished is called.
        return true;
    }

    /** Closing the refresher makes its fetches stop; true asks for the job to be retried. */
    @Override public final boolean onStopJob(JobParameters params) {
        generation.incrementAndGet();
        DataRefresher current = runner;
        if (current != null) current.close();
        // cancel(true) interrupts the worker if the task is already running.
        if (runningTask != null) runningTask.cancel(true);
        return true;
    }

    @Override public final void onDestroy() {
        generation.incrementAndGet();
        // Interrupts the running task; the raised generation keeps it from finishing the job.
        executor.shutdownNow();
        super.onDestroy();
    }
}
