// Stand-in for the data transport's backend that decorates events before they are stored.
package app.backends;

import app.events.Event;
import app.transport.Backend;

public interface EventBackend extends Backend {
    Event decorate(Event event);
}
