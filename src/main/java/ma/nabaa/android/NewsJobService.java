/*
 * Runs news dispatch work for the job scheduler on one background thread, giving each start a
 * fresh number from runCounter.
 */
package ma.nabaa.android;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import app.ads.CacheDatabase;
import app.ads.DispatchTask;

public class NewsJobService extends JobService {
public final ExecutorService executor = Executors.newSingleThreadExecutor(); public final AtomicInteger runCounter = new AtomicInteger(); public Future runningTask; @Override public final boolean onStartJob(JobParameters params) { if (!CacheDatabase.ensureActive(this)) return false; int run=runCounter.incrementAndGet(); runningTask=executor.submit(new DispatchTask(run, 3, this, params)); return true;
}
/**
 * Stop and destroy also bump runCounter, so the number held by an earlier task no longer equals
 * the current count; returning true from onStopJob asks the scheduler to retry.
 */
@Override public final boolean onStopJob(JobParameters params){runCounter.incrementAndGet(); if(runningTask!=null)runningTask.cancel(true);return true;} @Override public final void onDestroy(){runCounter.incrementAndGet(); executor.shutdownNow();super.onDestroy();
}

}
