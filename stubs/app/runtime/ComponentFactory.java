// Stand-in for Firebase components' factory: builds a component from its container.
package app.runtime;

public interface ComponentFactory {
    Object create(ScopedContainer container);
}
