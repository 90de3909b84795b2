// Stand-in for AdMob's AdRequest: built from a RequestBuilder.
package admob;

public final class LoadRequest {
    public final RequestBuilder builder;

    public LoadRequest(RequestBuilder builder) {
        this.builder = builder;
    }
}
