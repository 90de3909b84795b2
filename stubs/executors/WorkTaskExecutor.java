// Stand-in for the background work library's task executor: holds the executor trackers notify on.
package executors;

import java.util.concurrent.Executor;

import tasks.TaskExecutor;

public class WorkTaskExecutor implements TaskExecutor {
    public final Executor backgroundExecutor = new MainThreadExecutor();
}
