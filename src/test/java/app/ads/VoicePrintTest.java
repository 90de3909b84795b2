package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.print.IPrintDocumentAdapter;
import android.print.IPrintManager;
import android.print.PrintAttributes;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import ma.nabaa.android.MainActivity;
import site.SiteHost;

@RunWith(RobolectricTestRunner.class)
public class VoicePrintTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebAppBridge bridge;

    @Before
    public void setUp() throws Exception {
        SiteHost.install();
        // Clearing SiteHost keeps pages and requests from earlier tests out of this one.
        SiteHost.clear();
        ShadowTextToSpeech.reset();
        // Resetting first and then adding Arabic makes the engine find an Arabic voice. A later
        // reset removes it again.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = (WebAppBridge) shadowOf(activity.webView).getJavascriptInterface("NabaaNative");
    }

    private String lastScript() {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    private static String state(String message) {
        return "window.NccVoiceState&&window.NccVoiceState(\"" + message + "\")";
    }

    /** Starts reading and lets the engine come up, answering its init with the given status. */
    private ShadowTextToSpeech startEngine(String text, double rate, int status) {
        bridge.voice("start", text, rate);
        ShadowLooper.idleMainLooper();
        assertEquals(state("جارٍ تجهيز الصوت العربي…"), lastScript());
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Robolectric never calls onInit by itself, so the test decides whether init succeeds or
        // fails.
        engine.getOnInitListener().onInit(status);
        return engine;
    }

    @Test
    public void voiceStartReadsEveryPieceInOrderInArabicAtTheClampedRate() {
        // 1500 letters and a period are cut into 700-character pieces: 700, 700 and 101. The first
        // sentence stays a piece of its own.
        String longSentence = "ب".repeat(1500) + ".";
        ShadowTextToSpeech engine = startEngine("جملة أولى. " + longSentence, 2.5, TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("جملة أولى.", longSentence.substring(0, 700), longSentence.substring(700, 1400),
                longSentence.substring(1400)), engine.getSpokenTextList());
        assertEquals("ar", engine.getCurrentLanguage().getLanguage());
        // The rate is clamped into 0.6..1.6: 2.5 becomes 1.6 here, and 0.3 becomes 0.6 in the
        // pause test.
        assertEquals(1.6f, activity.speechManager.rate, 0f);
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
        // Each piece's own start event tells the page that reading runs; the last piece ends the queue.
        assertEquals("window.NccVoiceStarted&&window.NccVoiceStarted()", lastScript());
        // After the last piece the index equals the piece count, 4.
        assertEquals(4, activity.speechManager.index);
        assertFalse(activity.speechManager.paused);
    }

    @Test
    public void pauseKeepsThePlaceStopRewindsAndStaleUtterancesAreIgnored() {
        ShadowTextToSpeech engine = startEngine("الأولى. الثانية. الثالثة.", 0.3, TextToSpeech.SUCCESS);
        // The pause lands after the first piece was handed to the engine, before its events come back.
        bridge.voice("pause", "", 0.3);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("الأولى."), engine.getSpokenTextList());
        assertTrue(engine.isStopped());
        assertEquals(0, activity.speechManager.index);
        assertEquals(0.6f, activity.speechManager.rate, 0f);
        assertEquals(state("متوقف مؤقتاً؛ المتابعة من بداية الجملة"), lastScript());
        // Events of the superseded run (generation 1) move nothing, even once reading goes on.
        int generation = activity.speechManager.generation;
        bridge.voice("resume", null, 1.0);
        // Utterance ids have the form "nabaa-<generation>-<index>", so one generation back marks
        // an event from the run that was stopped.
        engine.getUtteranceProgressListener().onDone("nabaa-" + (generation - 1) + "-0");
        ShadowLooper.idleMainLooper();
        // Resuming restarts the sentence that was paused, so the first piece is spoken twice.
        assertEquals(Arrays.asList("الأولى.", "الأولى.", "الثانية.", "الثالثة."), engine.getSpokenTextList());

        bridge.voice("stop", "", 1.0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, activity.speechManager.index);
        assertEquals(state("متوقف"), lastScript());
        // A start without a usable text keeps the last queue and reads it again.
        bridge.voice("start", null, 1.0);
        ShadowLooper.idleMainLooper();
        // A start without text re-reads the kept queue of three pieces from the top: 4 + 3 = 7
        // utterances, with the fifth being the first piece.
        assertEquals(7, engine.getSpokenTextList().size());
        assertEquals("الأولى.", engine.getSpokenTextList().get(4));

        bridge.voice("start", "  ", 1.0);
        ShadowLooper.idleMainLooper();
        assertEquals(state("لا يوجد نص قابل للقراءة."), lastScript());

        bridge.voice("install", "", 1.0);
        ShadowLooper.idleMainLooper();
        assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void engineFailureOrMissingArabicIsReportedAndTheNextStartBuildsANewEngine() {
        // A text of 200_001 characters counts as unreadable and no engine is built.
        bridge.voice("start", "ن".repeat(200_001), 1.0);
        ShadowLooper.idleMainLooper();
        assertEquals(state("لا يوجد نص قابل للقراءة."), lastScript());
        assertNull(activity.speechManager.tts);
        ShadowTextToSpeech failed = startEngine("نص.", 1.0, TextToSpeech.ERROR);
        ShadowLooper.idleMainLooper();
        assertEquals(state("تعذر تشغيل محرك القراءة الصوتية."), lastScript());
        assertTrue(failed.isShutdown());
        assertNull(activity.speechManager.tts);

        // Arabic availability is dropped, so the next engine comes up but finds no Arabic voice.
        ShadowTextToSpeech.reset();
        ShadowTextToSpeech noArabic = startEngine("نص.", 1.0, TextToSpeech.SUCCESS);
        assertNotSame(failed, noArabic);
        ShadowLooper.idleMainLooper();
        assertEquals(state("الصوت العربي غير متاح؛ استخدم زر تثبيت الأصوات."), lastScript());
        assertTrue(noArabic.isShutdown());
        assertTrue(noArabic.getSpokenTextList().isEmpty());
    }

    /** The print service as the system would hold it: records each job and its document adapter. */
    static final class PrintService extends IPrintManager.Default {
        final List<String> names = new ArrayList<>();
        final List<PrintAttributes> attributes = new ArrayList<>();
        final List<IPrintDocumentAdapter> adapters = new ArrayList<>();

        @Override
        public Bundle print(String name, IPrintDocumentAdapter adapter, PrintAttributes attrs, String pkg, int app, int user) {
            names.add(name);
            attributes.add(attrs);
            adapters.add(adapter);
            return null;
        }
    }

    private WebView printAndLoad(String html, String title) {
        bridge.printArticle(html, title);
        ShadowLooper.idleMainLooper();
        WebView view = activity.speechManager.secondaryWebView;
        // Printing starts only once the print view reports its page as finished.
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://appassets.androidplatform.net/assets/");
        ShadowLooper.idleMainLooper();
        return view;
    }

    /** Robolectric's WebView has no print engine: this one hands out a document adapter that does nothing. */
    @Implements(WebView.class)
    public static class PrintableWebView extends ShadowWebView {
        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            // This adapter ignores layout and write, so no document is produced; only the job's
            // start and finish matter here.
            return new PrintDocumentAdapter() {
                @Override public void onLayout(PrintAttributes a, PrintAttributes b, CancellationSignal c, LayoutResultCallback d, Bundle e) {}
                @Override public void onWrite(PageRange[] p, ParcelFileDescriptor f, CancellationSignal c, WriteResultCallback w) {}
            };
        }
    }

    @Test
    @Config(shadows = PrintableWebView.class)
    public void printArticlePrintsItsOwnViewAsAnA4JobAndReleasesItWhenTheJobFinishes() throws Exception {
        // The system's print service, bound to this activity as the system binds it.
        PrintService service = new PrintService();
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).setSystemService(Context.PRINT_SERVICE,
                new PrintManager(activity, service, 0, 0));
        String html = "<h1>عنوان</h1><p>نص</p>";
        // The title is trimmed and slash, colon and quotes become spaces: the result is "خبر اليوم
        // جديد", with three spaces.
        WebView view = printAndLoad(html, " خبر/اليوم: \"جديد\"\t");

        assertNotSame(activity.webView, view);
        assertFalse(view.getSettings().getJavaScriptEnabled());
        assertEquals(html, shadowOf(view).getLastLoadDataWithBaseURL().data);
        assertEquals(Arrays.asList("خبر اليوم   جديد"), service.names);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, service.attributes.get(0).getMediaSize());

        // Finishing the job releases the print view: the reference is cleared and the view
        // destroyed.
        service.adapters.get(0).finish();
        ShadowLooper.idleMainLooper();
        assertNull(activity.speechManager.secondaryWebView);
        assertTrue(shadowOf(view).wasDestroyCalled());

        // A blank title prints under the fixed name.
        printAndLoad(html, "  ");
        assertEquals("Folio-article", service.names.get(1));
    }

    @Test
    public void printWithoutAPrintServiceToasts() {
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).removeSystemService(Context.PRINT_SERVICE);
        printAndLoad("<p>نص</p>", "خبر");
        assertEquals("خدمة الطباعة غير متاحة على الجهاز", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pausingTheScreenPausesReadingAndDestroyReleasesEngineAndPrintView() {
        ShadowTextToSpeech engine = startEngine("الأولى. الثانية.", 1.0, TextToSpeech.SUCCESS);
        // Pausing the screen stops the engine after the first piece and keeps the reading paused.
        controller.pause();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.speechManager.paused);
        assertTrue(engine.isStopped());
        assertEquals(Arrays.asList("الأولى."), engine.getSpokenTextList());

        bridge.printArticle("<p>نص</p>", "خبر");
        ShadowLooper.idleMainLooper();
        WebView printView = activity.speechManager.secondaryWebView;
        assertNotNull(printView);
        // Destroying the activity shuts down the engine and destroys any print view that is still
        // open.
        controller.stop().destroy();
        assertTrue(engine.isShutdown());
        assertTrue(shadowOf(printView).wasDestroyCalled());
        assertNull(activity.speechManager.secondaryWebView);
        assertTrue(activity.speechManager.destroyed);
    }
}
