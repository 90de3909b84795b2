/*
 * Carries out one reader command on a MediaController. Every command first clamps the rate; pause,
 * stop and start also bump the generation, so progress events from earlier utterances stop
 * matching. Speech begins only when an engine exists and is ready; otherwise a new engine is
 * created and EngineSetup later speaks the queue.
 */
package app.ads;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;

/** Runs one voice command: install voices, pause, stop or start reading a text. */
public final class SpeechCommand implements Runnable {
    public final MediaController controller;
    public final float rate;
    public final String action;
    public final String text;

    public SpeechCommand(MediaController controller, float rate, String action, String text) {
        this.controller = controller;
        this.rate = rate;
        this.action = action;
        this.text = text;
    }

    @Override
    public final void run() {
        final Activity activity = controller.activity;
        if (!controller.destroyed) {
            // Rate is clamped to 0.6–1.6; e.g. 2.0 becomes 1.6 and 0.3 becomes 0.6.
            controller.rate = Math.max(0.6f, Math.min(1.6f, rate));
            // Opens the system TTS-data installer; reports when the device has none.
            if (action.equals("install")) {
                try {
                    activity.startActivity(new Intent("android.speech.tts.engine.INSTALL_TTS_DATA"));
                } catch (Exception e) {
                    controller.showMessage("لا يوجد متجر أصوات متاح على الجهاز.");
                }
                return;
            }
            if (action.equals("pause")) {
                // Pause keeps index, so resuming replays the interrupted piece from its start.
                controller.generation++;
                controller.paused = true;
                if (controller.tts != null) controller.tts.stop();
                controller.showMessage("متوقف مؤقتاً؛ المتابعة من بداية الجملة");
                return;
            }
            if (action.equals("stop")) {
                controller.generation++;
                controller.paused = true;
                controller.index = 0;
                if (controller.tts != null) controller.tts.stop();
                controller.showMessage("متوقف");
                return;
            }
            if (action.equals("start")) {
                controller.generation++;
                if (controller.tts != null) controller.tts.stop();
                // Null text or text over 200000 characters leaves the previous queue and index in
                // place, so start then resumes the old queue.
                if (text != null && text.length() <= 200000) {
                controller.queue = new ArrayList<>();
                // Split into sentences, each cut into pieces of at most 700 characters.
                java.text.BreakIterator it = java.text.BreakIterator.getSentenceInstance(new java.util.Locale("ar"));
                it.setText(text);
                int start = it.first();
                int end = it.next();
                while (end != java.text.BreakIterator.DONE) {
                    String s = text.substring(start, end).trim();
                    // A sentence that trims to empty adds nothing; a 1500-character sentence
                    // becomes pieces of 700, 700 and 100.
                    for (int i = 0; i < s.length(); i += 700) controller.queue.add(s.substring(i, Math.min(s.length(), i + 700)));
                    start = end;
                    end = it.next();
                }
                controller.index = 0;
                }
            }
            // Start and any unrecognised action both reach here, so an unknown action resumes the
            // current queue.
            if (controller.queue.isEmpty()) {
                controller.showMessage("لا يوجد نص قابل للقراءة.");
                return;
            }
            controller.paused = false;
            if (controller.tts == null) {
                controller.showMessage("جارٍ تجهيز الصوت العربي…");
                // Engine creation is asynchronous; TtsInitListener posts EngineSetup, which speaks
                // the queue once Arabic is available.
                controller.tts = new TextToSpeech(activity, new TtsInitListener(controller));
            } else if (controller.ready) controller.speakQueue();
            else controller.showMessage("الصوت العربي غير متاح أو ما زال قيد التجهيز.");
            return;
        }
    }
}
