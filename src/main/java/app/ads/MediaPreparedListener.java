package app.ads;

import android.media.MediaPlayer;

import app.imagecache.StartupSoundPlayer;

/** Starts the launch sound once prepared, unless the activity is gone or a newer player replaced it. */
public final class MediaPreparedListener implements MediaPlayer.OnPreparedListener {
    public final StartupSoundPlayer player;

    public MediaPreparedListener(StartupSoundPlayer player) {
        this.player = player;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        // A player that is no longer the target is released on its own; the current one is
        // released through releasePlayer even when the activity is gone.
        if (player.destroyed || mediaPlayer != player.target) {
            if (mediaPlayer == player.target) player.releasePlayer();
            else mediaPlayer.release();
            return;
        }
        try {
            // If start throws, the player is dropped and no sound plays.
            mediaPlayer.start();
        } catch (Exception e) {
            player.releasePlayer();
        }
    }
}
