package app.ads;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import java.util.ArrayList;

import app.runtime.TaskRunner;
import ma.nabaa.android.MainActivity;

/**
 * Voice reading and printing for the main page. Everything runs on the main thread's handler:
 * SpeechCommand fills the queue, the engine reads one piece at a time (utterance id
 * nabaa-generation-index) and the page hears the state through window.NccVoiceState.
 */
public final class MediaController {
    public final MainActivity activity;
    // The page's WebView, which hears the voice state.
    public final WebView webView;
    /**
     * Every posted task, including messages sent from the engine's threads, runs on the main
     * thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean destroyed;
    public boolean paused;
    public boolean ready;
    public float rate = 1f;
    // Raised on every start, pause and stop, so late events of an older run are stale.
    public int generation;
    /**
     * The piece to read next; once it reaches queue.size(), reading is over.
     */
    public int index;
    public ArrayList<String> queue = new ArrayList<>();
    public TextToSpeech tts;
    // The article being printed, kept until its print job finishes.
    public WebView secondaryWebView;

    public MediaController(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /** May be called from the engine's threads; the page is reached on the handler. */
    public final void showMessage(String message) {
        handler.post(new TaskRunner(13, this, message));
    }

    /** Reads the piece at index; past the last piece nothing is left to read. */
    public final void speakQueue() {
        // Each guard stops reading quietly: destroyed, paused, no engine yet, or nothing left.
        if (destroyed || paused || tts == null || index >= queue.size()) return;
        tts.setSpeechRate(rate);
        // QUEUE_FLUSH drops whatever the engine still holds. Generation 3, piece 0 gets the id
        // "nabaa-3-0", so events of an older generation can be told apart.
        tts.speak(queue.get(index), TextToSpeech.QUEUE_FLUSH, null, "nabaa-" + generation + "-" + index);
    }
}
