// Stand-in for the background work library's task executor type.
package tasks;

public interface TaskExecutor {
}
