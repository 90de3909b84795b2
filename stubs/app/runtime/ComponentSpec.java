// Stand-in for Firebase components' component description: how to build it.
package app.runtime;

public final class ComponentSpec {
    public ComponentFactory factory;
}
