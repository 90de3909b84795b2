package app.ads;

import android.media.MediaPlayer;

import app.imagecache.StartupSoundPlayer;

/** Releases the launch-sound player when the sound has played. */
public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final StartupSoundPlayer player;

    public CompletionListener(StartupSoundPlayer player) {
        this.player = player;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        // Only the player it still tracks is released through releasePlayer. Any other finished
        // player is released directly.
        if (mediaPlayer == player.target) player.releasePlayer();
        else mediaPlayer.release();
    }
}
