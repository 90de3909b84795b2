package ma.nabaa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startsFromTheLauncherThroughItsOwnCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity.getPrefs(app).edit().putBoolean("offline_auto", true).apply();
        // Launching through the package's launcher intent covers the same start path a device
        // uses.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // The splash is attached to the root layout while the page loads.
        View splash = (View) activity.splashScreen.splashView;
        assertSame(activity.rootLayout, splash.getParent());
        assertEquals(List.of("صحيفة الأفق", "الأفق اليقين", "HORIZON PRESS"), labels(splash, new ArrayList<>()));

        // The page is served from the app's assets through the appassets host.
        String page = "https://appassets.androidplatform.net/assets/index.html";
        assertEquals(page, shadowOf(activity.webView).getLastLoadedUrl());
        WebResourceResponse served = Pages.serve(activity.webView, page);
        assertEquals("text/html", served.getMimeType());
        assertTrue(read(served.getData()).contains("NabaaNative"));
        Pages.finish(activity.webView, page);
        assertTrue(activity.pageLoaded);

        // After load, one second of main-looper time is enough for the splash to remove itself.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(splash.getParent());

        // Starting registers the update receiver and schedules both jobs.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver == activity.updateReceiver));
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertNotNull(jobs.getPendingJob(19283));
        assertNotNull(jobs.getPendingJob(19511));
    }

    /**
     * Collects the text of every TextView under the view, depth first, in child order.
     */
    static List<String> labels(View view, List<String> found) {
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) labels(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /**
     * Reads the whole stream and decodes it as UTF-8.
     */
    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
