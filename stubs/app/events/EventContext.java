// Stand-in for the data transport's context: the backend an event goes to.
package app.events;

public final class EventContext {
    public String backendName;
}
