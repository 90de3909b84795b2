// Stand-in for Firebase components' optional provider: unset until provide() fills in the delegate.
package app.runtime;

import app.inject.Provider;

public final class PendingProvider {
    public static final Provider UNSET = () -> null;

    public Provider delegate = UNSET;
    public ProviderCallback callback;
}
