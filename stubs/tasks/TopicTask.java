// Stand-in for Firebase Messaging's topic operation task: run once the subscriber task is ready; records the change and completes the result task.
package tasks;

import java.util.concurrent.Executor;

import topics.TopicSubscription;

public final class TopicTask implements Runnable {
    public final Executor executor;
    public final TopicSubscription subscription;
    public final PlayTask result;

    public TopicTask(Executor executor, TopicSubscription subscription, PlayTask result) {
        this.executor = executor;
        this.subscription = subscription;
        this.result = result;
    }

    @Override
    public void run() {
        executor.execute(() -> {
            String topic = subscription.topic;
            if (subscription.operation == 0) TopicSubscription.subscribed.add(topic);
            else TopicSubscription.subscribed.remove(topic);
            result.setResult(null);
        });
    }
}
