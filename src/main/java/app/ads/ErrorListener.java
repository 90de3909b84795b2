package app.ads;

import android.media.MediaPlayer;

import app.imagecache.StartupSoundPlayer;

/** A failing launch sound is dropped quietly: the player is released and the error handled. */
public final class ErrorListener implements MediaPlayer.OnErrorListener {
    public final StartupSoundPlayer player;

    public ErrorListener(StartupSoundPlayer player) {
        this.player = player;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Only the current player goes through releasePlayer; a stale one is released directly so
        // the current one stays untouched.
        if (mediaPlayer == player.target) player.releasePlayer();
        else mediaPlayer.release();
        // Returning true marks the error handled, so MediaPlayer does not go on to call the
        // completion listener.
        return true;
    }
}
