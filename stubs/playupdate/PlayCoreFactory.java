// Stand-in for Play Core's shared client holder and its failed-task helper.
package playupdate;

import tasks.PlayTask;

public final class PlayCoreFactory {
    /** Created once per process, under the class lock, by the first caller. */
    public static PlayCoreClient instance;

    private PlayCoreFactory() {}

    public static PlayTask failedTask(Exception error) {
        PlayTask task = new PlayTask();
        task.setException(error);
        return task;
    }
}
