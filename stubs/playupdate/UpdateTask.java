// Stand-in for Play Core's update service calls: mode 0 requests update info, 1 completes an update, 2 runs one of
// them on the binder. The stand-in binder reaches no Play Store service, so each request fails with error -9.
package playupdate;

import playbinder.UpdateBinder;
import playerrors.UpdateException;
import tasks.TaskCompletionSource;

public class UpdateTask implements Runnable {
    private final int mode;
    private final TaskCompletionSource source;
    private final String packageName;
    private final UpdateTask request;

    /** requestUpdateInfo(packageName) */
    public UpdateTask(UpdateService service, TaskCompletionSource source, String packageName, TaskCompletionSource result) {
        this(0, result, packageName, null);
    }

    /** completeUpdate(packageName) */
    public UpdateTask(UpdateService service, TaskCompletionSource source, TaskCompletionSource result, String packageName, int mode) {
        this(mode, result, packageName, null);
    }

    /** Runs request on the binder. */
    public UpdateTask(UpdateBinder binder, TaskCompletionSource source, TaskCompletionSource result, UpdateTask request, int mode) {
        this(mode, result, request.packageName, request);
    }

    private UpdateTask(int mode, TaskCompletionSource source, String packageName, UpdateTask request) {
        this.mode = mode;
        this.source = source;
        this.packageName = packageName;
        this.request = request;
    }

    @Override
    public void run() {
        if (mode == 2) {
            request.run();
            return;
        }
        UpdateService.logger.log("onError(%d)", -9);
        try {
            source.task.setException(new UpdateException(-9));
        } catch (IllegalStateException alreadyComplete) {
            // The task was completed by an earlier answer.
        }
    }
}
