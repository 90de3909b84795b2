package app.ads;

import android.speech.tts.TextToSpeech;

/** Hands the TTS engine's init result back to the controller's handler. */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final MediaController controller;

    public TtsInitListener(MediaController controller) {
        this.controller = controller;
    }

    @Override
    public final void onInit(int status) {
        final MediaController c = controller;
        // The result is handed to the handler so that engine setup runs on the same thread as the
        // other controller updates.
        c.handler.post(new EngineSetup(c, status));
    }
}
