// Stand-in for AdMob's AdRequest.Builder.
package admob;

public final class RequestBuilder {
    public RequestBuilder(int kind) {
    }
}
