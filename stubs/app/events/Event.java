// Stand-in for the data transport's event: one payload to send.
package app.events;

public class Event {
}
