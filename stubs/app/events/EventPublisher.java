// Stand-in for Firebase components' event publisher.
package app.events;

public interface EventPublisher {
}
