// Stand-in for Firebase components' component description: how to build it.
package app.runtime;

public final class ComponentSpec {
    public final ComponentFactory factory;

    public ComponentSpec(ComponentFactory factory) {
        this.factory = factory;
    }
}
