package app.ads;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ma.nabaa.android.MainActivity;
import site.SiteHost;

@RunWith(RobolectricTestRunner.class)
public class T5ProbeTest {
    @Test
    public void probe() throws Exception {
        SiteHost.install();
        SiteHost.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String page = shadowOf(activity.webView).getLastLoadedUrl();
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, page);
        for (int i = 0; i < 100; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); } System.out.println("T5PROBE at 2s: " + SiteHost.requests().stream().filter(r -> r.contains("news-push")).count()); for (int i = 0; i < 150; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
        System.out.println("T5PROBE push requests: " + SiteHost.requests().stream().filter(r -> r.contains("news-push")).count());
    }
}
