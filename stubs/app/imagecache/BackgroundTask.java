// Stand-in for a Task API callable: computes the value a task completes with.
package app.imagecache;

public interface BackgroundTask {
    Object compute() throws Exception;
}
