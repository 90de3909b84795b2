/*
 * Applies the TTS engine's init result on the controller. A failed init, or an Arabic locale with
 * missing data or no support, shuts the engine down, clears it, pauses and shows an error. Success
 * marks the controller ready, picks a voice, attaches the utterance listener and speaks the queue
 * unless a pause came first.
 */
package app.ads;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Locale;
import java.util.Set;

/** Sets up the TTS engine for Arabic after init, or reports why it cannot be used. */
public final class EngineSetup implements Runnable {
    public final MediaController controller;
    public final int status;

    public EngineSetup(MediaController controller, int status) {
        this.controller = controller;
        this.status = status;
    }

    @Override
    public final void run() {
        final MediaController c = controller;
        // Nothing happens if the controller was destroyed or its engine was cleared before this
        // ran.
        if (!c.destroyed && c.tts != null) {
            String error = null;
            if (status != TextToSpeech.SUCCESS) {
                // Pausing and nulling tts means a later start command builds a fresh engine
                // instead of reusing this failed one.
                c.paused = true;
                c.tts.shutdown();
                c.tts = null;
                error = "تعذر تشغيل محرك القراءة الصوتية.";
            } else {
                int language = c.tts.setLanguage(new Locale("ar"));
                if (language == TextToSpeech.LANG_MISSING_DATA || language == TextToSpeech.LANG_NOT_SUPPORTED) {
                    c.paused = true;
                    c.tts.shutdown();
                    c.tts = null;
                    error = "الصوت العربي غير متاح؛ استخدم زر تثبيت الأصوات.";
                } else {
                    c.ready = true;
                    // Use the first local Arabic voice; voices that need the network are skipped.
                    Voice pick = null;
                    Set<Voice> all = c.tts.getVoices();
                    if (all != null) {
                        for (Voice v : all) {
                            if (v.getLocale().getLanguage().equals("ar") && !v.isNetworkConnectionRequired()) {
                                pick = v;
                                break;

                            }
                        }
                    }
                    if (pick != null) c.tts.setVoice(pick);
                    c.tts.setOnUtteranceProgressListener(new UtteranceListener(c));
                    // Text queued while the engine was starting is spoken now, unless a pause or
                    // stop arrived meanwhile.
                    if (!c.paused) c.speakQueue();
                    return;
                }
            }
            c.showMessage(error);
        }
    }
}
