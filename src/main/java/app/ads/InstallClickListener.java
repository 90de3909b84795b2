package app.ads;

import android.content.Intent;
import android.view.View;

import ma.nabaa.android.MainActivity;
import ma.nabaa.android.UpdateInstall69;

/**
 * The buttons of UpdateInstall69: 0 runs the install flow (download, permission, install), 1 opens
 * the official download page, 2 returns to the newspaper.
 */
public final class InstallClickListener implements View.OnClickListener {
    public final UpdateInstall69 activity;
    public final int kind;

    public InstallClickListener(UpdateInstall69 activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // Kind 2 and any unknown kind fall to the default case.
        switch (kind) {
            case 0:
                activity.startInstallFlow();
                break;
            case 1:
                UpdateManager.openUpdate(activity);
                break;
            default:
                // The running newspaper is brought back instead of opening a second one.
                try {
                    activity.startActivity(new Intent(activity, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                } catch (Exception ignored) {
                }
                // This screen closes even when the newspaper could not be started.
                activity.finish();
                break;
        }
    }
}
