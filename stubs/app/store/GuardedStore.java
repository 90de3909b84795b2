// Stand-in for the data transport's synchronization guard: runs an action against the event store.
package app.store;

import app.imagecache.GuardedAction;

public interface GuardedStore {
    void runGuarded(GuardedAction action);
}
