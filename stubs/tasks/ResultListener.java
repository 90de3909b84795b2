// Stand-in for the Task API's success listener.
package tasks;

public interface ResultListener {
    void onSuccess(Object result);
}
