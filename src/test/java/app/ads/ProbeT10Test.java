package app.ads;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import android.os.SystemClock;
@RunWith(RobolectricTestRunner.class)
public class ProbeT10Test {
  @Test public void p() throws Exception {
    long a = System.currentTimeMillis(); Thread.sleep(1000); long b = System.currentTimeMillis();
    ShadowLooper.idleMainLooper(31, java.util.concurrent.TimeUnit.SECONDS); long c = System.currentTimeMillis();
    boolean ok = SystemClock.setCurrentTimeMillis(c + 86400000L); long d = System.currentTimeMillis();
    ShadowSystemClock.advanceBy(java.time.Duration.ofDays(1)); long e = System.currentTimeMillis();
    System.out.println("T10P sleep " + (b-a) + " idle " + (c-b) + " set " + ok + " " + (d-c) + " adv " + (e-d) + " wall " + SystemClock.currentThreadTimeMillis());
  }
}
