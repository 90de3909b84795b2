// Stand-in for Firebase components' runtime: the container components are resolved from.
package app.runtime;

public class ComponentHost {
}
