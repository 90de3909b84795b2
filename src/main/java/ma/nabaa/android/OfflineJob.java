/*
 * Runs one TaskRunner per job start on a single-thread executor and cancels it when the scheduler
 * stops the job.
 */
package ma.nabaa.android;

import app.runtime.TaskRunner;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class OfflineJob extends JobService {
 public static final int DEFAULT_FLAG = 0;
 public ExecutorService executor; public Future runningTask;
 /**
  * A new executor is created on every start; onStopJob interrupts the task, shuts the executor
  * down and returns true so the scheduler retries.
  */
 @Override public final boolean onStartJob(JobParameters parameters) { executor = Executors.newSingleThreadExecutor(); runningTask = executor.submit(new TaskRunner(11, this, parameters)); return true; }
 @Override public final boolean onStopJob(JobParameters parameters) { if (runningTask != null) runningTask.cancel(true); if (executor != null) executor.shutdownNow(); return true; }
}
