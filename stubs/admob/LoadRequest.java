// Stand-in for AdMob's AdRequest: built from a RequestBuilder.
package admob;

public final class LoadRequest {
    public LoadRequest(RequestBuilder builder) {
    }
}
