// Stand-in for the Task API's executors: MAIN_THREAD runs listeners on the main thread.
package tasks;

import executors.MainThreadExecutor;

public final class TaskExecutors {
    public static final MainThreadExecutor MAIN_THREAD = new MainThreadExecutor();

    private TaskExecutors() {}
}
