/*
 * Forwards the engine's start and done callbacks as ProgressCallback posts in modes 0 and 1, so
 * the queue logic runs on the controller's handler.
 */
package app.ads;

import android.speech.tts.UtteranceProgressListener;

/** Posts utterance start and done events to the controller's handler. */
public final class UtteranceListener extends UtteranceProgressListener {
    public final MediaController controller;

    public UtteranceListener(MediaController controller) {
        this.controller = controller;
    }

    @Override
    public final void onStart(final String utteranceId) {
        controller.handler.post(new ProgressCallback(this, utteranceId, 0));
    }

    @Override
    public final void onDone(final String utteranceId) {
        controller.handler.post(new ProgressCallback(this, utteranceId, 1));
    }

    @Override
    public final void onError(String utteranceId) {
        // An error only shows a message; it posts nothing to the handler and does not advance the
        // index.
        controller.showMessage("تعذرت قراءة هذه الجملة؛ جرّب صوتاً آخر.");
    }
}
