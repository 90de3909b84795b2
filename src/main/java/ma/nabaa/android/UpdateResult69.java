package ma.nabaa.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;

import app.ads.UpdateManager;

/**
 * Result of the install session UpdateManager.startInstallSession committed. Only the stored
 * session with its nonce is handled: a confirmation request goes to UpdateInstall69 through
 * UpdateManager.pendingIntent, and a final result is recorded in the update phase. Results of any
 * other session are ignored.
 */
public final class UpdateResult69 extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Only this action is handled. The session69 and nonce69 extras tie the result to the
        // stored session.
        if (intent == null || !"ma.nabaa.android.UPDATE_RESULT69".equals(intent.getAction())) return;
        SharedPreferences prefs = UpdateManager.getPrefs(context);
        int sessionId = prefs.getInt("session", -1);
        String nonce = prefs.getString("session_nonce", null);
        // Handled only when both the session id and the nonce match the stored ones; -1 means no
        // session is stored.
        if (sessionId < 0 || nonce == null || intent.getIntExtra("session69", -1) != sessionId
                || !nonce.equals(intent.getStringExtra("nonce69"))) return;
        // A result without a status counts as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // API 33 added the typed getParcelableExtra; older versions use the untyped call with
            // a cast.
            Intent confirmation = Build.VERSION.SDK_INT >= 33
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) {
                // The screen takes it on its next refresh, which the phase broadcast triggers.
                UpdateManager.pendingIntent = confirmation;
                UpdateManager.setPhase(context, "confirmation", "وافق على تثبيت التحديث في نافذة Android.");
                return;
            }
            // A confirmation request that carries no intent is treated as a failed install.
            status = PackageInstaller.STATUS_FAILURE;
        }
        // The session is over: its keys go, so later results of it no longer match.
        prefs.edit().remove("session").remove("session_nonce").remove("manual_session").remove("session_started").apply();
        if (status == PackageInstaller.STATUS_SUCCESS) {
            UpdateManager.clearDownloads(context);
            // After success, the stored release is dropped along with the downloads.
            prefs.edit().remove("release").apply();
            UpdateManager.setPhase(context, "installed", "تم تثبيت التحديث بنجاح.");
        } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED && UpdateManager.isDownloaded(context)) {
            UpdateManager.setPhase(context, "ready", "أُلغي التثبيت. التحديث جاهز ومتحقق منه؛ اضغط لتثبيته عندما يناسبك.");
        } else {
            UpdateManager.setPhase(context, "error", "تعذر تثبيت التحديث. أعد تنزيله أو حاول مجددًا.");
        }
    }
}
