package app.imagecache;

import android.content.Context;
import android.content.Intent;

import app.concurrent.InlineExecutor;
import app.platform.SdkVersions;
import app.runtime.DelayedRunnable;
import app.tasks.PlayTask;
import app.tasks.TaskContinuation;

public final class RetryOnPlayServicesFunction implements TaskContinuation {

    public final Context context;
    public final Intent intent;
    public final boolean bindFlag;

    public RetryOnPlayServicesFunction(Context context, Intent intent, boolean bindFlag) {
        this.context = context;
        this.intent = intent;
        this.bindFlag = bindFlag;
    }

    @Override // app.tasks.TaskContinuation
    public final Object apply(PlayTask task) {
        // A result of 402 gets a second attempt through ServiceBinder
        if (SdkVersions.isSupported() && ((Integer) task.getResult()).intValue() == 402) {
            // The retry result is continued on the calling thread through InlineExecutor.
            return ServiceBinder.bind(this.context, this.intent, this.bindFlag).continueWith(new InlineExecutor(), new DelayedRunnable(9));
        }
        return task;
    }
}
