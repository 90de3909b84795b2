/*
 * A task listener whose mode decides what target, flag and the result mean. In mode 0, target is
 * an InAppUpdater, the result is an AppUpdateInfo, and flag marks an interactive check. Any other
 * mode treats target as a Context and stores flag under "proxy_retention" in the app's
 * preferences. Failure handling casts target to InAppUpdater.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;

public final class UpdateListener implements tasks.ResultListener, tasks.FailureListener
{
    public final Object target;
    public final boolean flag;
    public final int mode;

    public UpdateListener(Object owner, boolean enabled, int type)
    {
        this.mode = type;

        target = owner;
        flag = enabled;
    }

    @Override
    public void onSuccess(Object result)
    {
        switch(mode) {
            case 0:
                InAppUpdater updater = (InAppUpdater) target;
                playupdate.AppUpdateInfo info = (playupdate.AppUpdateInfo) result;
                boolean interactive = flag;

                if(updater.disabled) {

                    return;
                }
                // Availability 3 restarts the update flow as type 1, and install status 11
                // announces a finished download. Anything else may start a fresh check on the
                // update executor.
                if (info.availability == 3) {
                    updater.startUpdateFlow(info, 1);
                } else if (info.installStatus == 11) {
                    updater.broadcastState("downloaded", "اكتمل تنزيل تحديث Google Play. طبّقه عندما تنتهي من القراءة.", true);
                    if (interactive) {
                        InAppUpdater.checkDownloadedUpdate(updater.activity);
                    }
                } else if (interactive || System.currentTimeMillis() - updater.lastUpdateCheck >= 900000L) {
                    updater.lastUpdateCheck = System.currentTimeMillis();
                    // Set before the hand-off; UpdateTask mode 0 clears it when it runs.
                    updater.installInProgress = true;
                    InAppUpdater.updateExecutor.execute(new app.imagecache.UpdateWorker(updater, info, interactive));
                }
                break;
            default:
                Context context = (Context) target;
                Void ignored = (Void) result;

                SharedPreferences.Editor editor = app.prefs.PreferenceHelper.getPreferences(context).edit();
                // apply writes asynchronously, so the stored value may land after this method
                // returns.
                editor.putBoolean("proxy_retention", flag);
                editor.apply();
                break;
        }
    }

    @Override
    public void onFailure(Exception error)
    {
        final InAppUpdater updater = (InAppUpdater)target;

        // Only interactive checks report a failure; background failures stay silent.
        if (flag) {
            updater.broadcastState("error", "تعذر إتمام التحديث داخل التطبيق. افتح رابط التحميل الرسمي أو Google Play.", false);
        }
    }
}
