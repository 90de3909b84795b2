// Stand-in for the data transport's backend.
package app.transport;

public interface Backend {
}
