// Stand-in for Firebase components' event subscriber handed to the messaging's auto-init.
package app.events;

import app.runtime.TaskDispatcher;

public interface TaskScheduler extends TaskDispatcher {
}
