// Stand-in for the data transport's scheduler: its registered backends and the guarded store events go to.
package app.scheduling;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import app.transport.Backend;

public final class EventScheduler {
    public static final Logger LOGGER = Logger.getLogger("EventScheduler");

    public final Map<String, Backend> backendRegistry = new ConcurrentHashMap<>();
    public Object guard;
}
