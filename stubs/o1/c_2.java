// Stand-in for the Task API's completion listener.
package o1;

public interface c_2 {
    void e(tasks.PlayTask task);
}
