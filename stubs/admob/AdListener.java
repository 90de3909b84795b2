// Stand-in for AdMob's AdListener: the banner events a listener may override.
package admob;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }
}
