// Stand-in for Firebase components' lazy set: providers wait in pending until the values are resolved.
package app.runtime;

import java.util.HashSet;
import java.util.Set;

import app.inject.Provider;

public final class ProviderSet {
    public Set<Object> values;
    public final Set<Provider> pending = new HashSet<>();
}
