// Stand-in for Firebase Messaging's topic operation: a topic name and 0 subscribe / 1 unsubscribe; keeps the set of subscribed topics.
package topics;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class TopicSubscription {
    /** Topics this device is subscribed to, as recorded by the completed operations. */
    public static final Set<String> subscribed = Collections.synchronizedSet(new LinkedHashSet<>());

    public final String topic;
    public final int operation;

    public TopicSubscription(String topic, int operation) {
        this.topic = topic;
        this.operation = operation;
    }
}
