package app.ads;

/** The news refresh's state, kept as AppState.current and read by MainActivity.sendBackgroundState. */
public final class ThrottleState {
}
