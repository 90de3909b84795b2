// Stand-in for Firebase components' deferred-provider callback.
package app.runtime;

public interface ProviderCallback {
}
