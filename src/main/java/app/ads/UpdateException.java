package app.ads;

/** A release manifest or release that cannot be used; thrown by UpdateManager.refreshRelease. */
public final class UpdateException extends Exception {
    /**
     * The message is all it carries; no cause is attached.
     */
    public UpdateException(String message) {
        super(message);
    }
}
