// Stand-in for AdMob's AdRequest.Builder.
package admob;

public final class RequestBuilder {
    public final int kind;

    public RequestBuilder(int kind) {
        this.kind = kind;
    }
}
