package app.ads;

/**
 * The outcome of the last news fetch. After failures the next fetch waits a little longer each
 * time (15 s, 30 s, 60 s, capped at 2 minutes), so a page that keeps asking does not hammer an
 * unreachable site; one success clears the wait.
 */
public final class ThrottleState {
    public final long at;
    public final int failures;
    public final long lastSuccess;

    public ThrottleState(long at, int failures, long lastSuccess) {
        this.at = at;
        this.failures = failures;
        this.lastSuccess = lastSuccess;
    }

    public long backoffMillis() {
        return failures == 0 ? 0 : Math.min(120_000L, 15_000L << Math.min(failures - 1, 3));
    }

    public boolean allows(long now) {
        // A clock moved backwards (now before at) also allows a fetch.
        return failures == 0 || now < at || now - at >= backoffMillis();
    }

    public ThrottleState failed(long now) {
        return new ThrottleState(now, failures + 1, lastSuccess);
    }

    public ThrottleState succeeded(long now) {
        return new ThrottleState(now, 0, now);
    }
}
