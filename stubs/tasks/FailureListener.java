// Stand-in for the Task API's failure listener.
package tasks;

public interface FailureListener {
    void onFailure(Exception error);
}
