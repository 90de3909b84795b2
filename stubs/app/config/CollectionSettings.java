// Stand-in for Firebase's shared data-collection setting (guarded by its own lock).
package app.config;

public final class CollectionSettings {
    public boolean enabled = true;
}
