// Stand-in for AdMob's AdSize: the banner size the banners are set to.
package admob;

public final class AdDimensions {
    public static final AdDimensions BANNER = new AdDimensions();
}
