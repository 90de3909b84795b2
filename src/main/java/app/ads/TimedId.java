package app.ads;

/** A post id with the time the post was published, as collectIds compares them. */
public final class TimedId {
    /**
     * Both fields are final, so an instance never changes after it is built.
     */
    public final int postId;
    public final long createdAtMillis;

    public TimedId(int postId, long createdAtMillis) {
        this.postId = postId;
        this.createdAtMillis = createdAtMillis;
    }
}
