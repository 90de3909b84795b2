// Stand-in for Firebase components' event subscriber: registers a handler.
package app.runtime;

public interface TaskDispatcher {
    void register(DelayedRunnable handler);
}
