// Stand-in for the Play services / Firebase Task: a result that completes once and then runs its listeners.
package tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class PlayTask {
    public final List<Runnable> listenerQueue = new ArrayList<>();
    private boolean complete;
    private Object result;
    private Exception exception;

    public void setResult(Object value) {
        synchronized (this) {
            if (complete) throw new IllegalStateException("complete");
            complete = true;
            result = value;
        }
        flushIfComplete();
    }

    public void setException(Exception error) {
        synchronized (this) {
            if (complete) throw new IllegalStateException("complete");
            complete = true;
            exception = error;
        }
        flushIfComplete();
    }

    /** isSuccessful */
    public synchronized boolean j() {
        // This stub has no cancellation. The real isSuccessful is also false for a cancelled task.
        return complete && exception == null;
    }

    public void flushIfComplete() {
        List<Runnable> ready;
        synchronized (this) {
            if (!complete) return;
            ready = new ArrayList<>(listenerQueue);
            listenerQueue.clear();
        }
        for (Runnable listener : ready) listener.run();
    }

    public PlayTask addSuccessListener(Executor executor, ResultListener listener) {
        return queue(() -> { if (exception == null) executor.execute(() -> listener.onSuccess(result)); });
    }

    public PlayTask addFailureListener(Executor executor, FailureListener listener) {
        return queue(() -> { if (exception != null) executor.execute(() -> listener.onFailure(exception)); });
    }

    public PlayTask addListener(o1.c_2 listener) {
        return queue(() -> TaskExecutors.MAIN_THREAD.execute(() -> listener.e(this)));
    }

    private PlayTask queue(Runnable listener) {
        synchronized (this) { listenerQueue.add(listener); }
        flushIfComplete();
        return this;
    }
}
