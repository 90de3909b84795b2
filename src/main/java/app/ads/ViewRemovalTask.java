package app.ads;

import android.view.View;
import android.view.ViewGroup;

import app.imagecache.StartupSoundPlayer;

/**
 * Splash work posted by MainActivity, by kind: 0 fades the splash out and removes it when the fade
 * ends (the same task is the fade's end action); 1 plays the launch sound.
 */
public final class ViewRemovalTask implements Runnable {
    public final StartupSoundPlayer player;
    public final int kind;

    public ViewRemovalTask(StartupSoundPlayer player, int kind) {
        this.player = player;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Once the player is destroyed neither kind does anything, and that includes the run at
        // the fade's end.
        if (player.destroyed) return;
        if (kind == 1) {
            player.playStartupSound();
            return;
        }
        View splash = (View) player.splashView;
        if (splash == null) return;
        // An invisible or detached splash skips the fade and is removed at once. The second run
        // lands here too, because alpha is then 0.
        if (splash.getAlpha() > 0f && splash.isAttachedToWindow()) {
            // First run: a short fade, which runs this task again when it ends.
            splash.animate().alpha(0f).setDuration(180L).withEndAction(this);
            return;
        }
        player.removeSplash();
    }
}
