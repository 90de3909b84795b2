// Stand-in for the Task API's completion source: the producer side of a PlayTask.
package tasks;

public class TaskCompletionSource {
    public final PlayTask task = new PlayTask();

    public void setResult(Object result) {
        task.setResult(result);
    }
}
