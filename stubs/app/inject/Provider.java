// Stand-in for Firebase components' Provider: hands out one value on request.
package app.inject;

public interface Provider {
    Object get();
}
