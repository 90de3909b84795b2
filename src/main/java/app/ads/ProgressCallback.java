/*
 * Events count only when their id matches the utterance the controller now expects, built as
 * nabaa-generation-index.
 */
package app.ads;

/** Handles a start (mode 0) or done event for one utterance; ignores stale ids and events after a pause. */
public final class ProgressCallback implements Runnable {
    public final int mode;
    public final UtteranceListener listener;
    public final String utteranceId;

    public ProgressCallback(UtteranceListener listener, String utteranceId, int mode) {
        this.mode = mode;
        this.listener = listener;
        this.utteranceId = utteranceId;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MediaController c = listener.controller;
                // Pause, stop and start all bump generation, so ids from earlier speech fail this
                // match; e.g. generation 3 and index 2 expect nabaa-3-2.
                if (!c.paused && utteranceId.equals("nabaa-" + c.generation + "-" + c.index))
                    c.webView.evaluateJavascript("window.NccVoiceStarted&&window.NccVoiceStarted()", null);
                break;
            default:
                MediaController d = listener.controller;
                if (!d.paused && utteranceId.equals("nabaa-" + d.generation + "-" + d.index)) {
                    // A finished current utterance moves the index on and speaks the next queued
                    // piece.
                    d.index++;
                    d.speakQueue();
                }
                break;
        }
    }
}
