// Stand-in for the Task API's executors: MAIN_THREAD runs listeners on the main thread.
package tasks;

import executors.Executor2;

public final class TaskExecutors {
    public static final Executor2 MAIN_THREAD = new Executor2();

    private TaskExecutors() {}
}
