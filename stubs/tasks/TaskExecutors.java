// Stand-in for the Task API's executors: both run listeners on the main thread.
package tasks;

import executors.Executor2;

public final class TaskExecutors {
    public static final Executor2 MAIN_THREAD = new Executor2();
    public static final Executor2 executor = MAIN_THREAD;

    private TaskExecutors() {}
}
