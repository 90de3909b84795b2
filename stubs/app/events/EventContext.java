// Stand-in for the data transport's context: the backend an event goes to.
package app.events;

public final class EventContext {
    public final String backendName;

    public EventContext(String backendName) {
        this.backendName = backendName;
    }
}
