// Stand-in for the data transport's guarded action: what to store (kind 1: an event for its context).
package app.imagecache;

import app.events.Event;
import app.events.EventContext;
import app.scheduling.EventScheduler;

public final class GuardedAction {
    public final int kind;
    public final EventScheduler scheduler;
    public final EventContext context;
    public final Event event;

    public GuardedAction(int kind, EventScheduler scheduler, EventContext context, Event event) {
        this.kind = kind;
        this.scheduler = scheduler;
        this.context = context;
        this.event = event;
    }
}
