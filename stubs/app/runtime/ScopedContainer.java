// Stand-in for Firebase components' restricted container: the host as seen by one component.
package app.runtime;

public final class ScopedContainer {
    public final ComponentSpec spec;
    public final ComponentHost host;

    public ScopedContainer(ComponentSpec spec, ComponentHost host) {
        this.spec = spec;
        this.host = host;
    }
}
