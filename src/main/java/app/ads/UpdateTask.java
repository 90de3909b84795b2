/*
 * A Runnable with two unrelated jobs, chosen by which constructor built it, with its Object fields
 * read differently per job. The InAppUpdater constructor sets mode 0. That job records the phase
 * and message JSON, writes the update details into the shared InAppUpdater.pendingState, and for
 * interactive checks picks an immediate or flexible update flow. The PortalActivity constructor
 * sets mode 1, which opens a file in DocumentActivity or asks the system to save it with a
 * create-document intent.
 */
package app.ads;

import android.content.Intent;

import java.io.File;

import ma.nabaa.android.DocumentActivity;
import ma.nabaa.android.PortalActivity;

import org.json.JSONObject;

public final class UpdateTask implements Runnable
{
    /**
     * InAppUpdater in mode 0, PortalActivity in mode 1; the other Object fields are cast per mode
     * in the same way.
     */
    public final Object target;
    public final Object data;
    public final Object extra;
    public final Object info;
    public final boolean flag;
    public final int mode;

    public UpdateTask(InAppUpdater updater, JSONObject phase, JSONObject message, playupdate.AppUpdateInfo updateInfo, boolean interactive)
    {
        this.mode = 0;

        target = updater;
        data = phase;
        extra = message;
        info = updateInfo;
        flag = interactive;
    }

    public UpdateTask(PortalActivity activity, File file, boolean openInViewer, String mimeType, String title)
    {
        this.mode = 1;

       target = activity;
       data = file;
       flag = openInViewer;
       extra = mimeType;
       info = title;
    }

    @Override
    public final void run()
    {
        switch(mode) {
            default:
                PortalActivity portal = (PortalActivity) target;
                File file = (File) data;
                boolean openInViewer = flag;
                String mimeType = (String) extra;
                String title = (String) info;

                // When the activity is closing, the file is deleted instead of being handed on.
                if (portal.isFinishing() || portal.isDestroyed()) {
                    file.delete();
                    return;
                } if (openInViewer) {
                    portal.startActivity(new Intent(portal, DocumentActivity.class)
                            .putExtra("path", file.getPath()));
                } else {
                    // The file is kept on cameraFile for the result of request 53; if the intent
                    // can't be launched, it is deleted and the field cleared.
                    portal.cameraFile = file;
                    // Drops parameters after ';', so "text/plain; charset=utf-8" becomes
                    // "text/plain"; a null type falls back to application/octet-stream.
                    String type = mimeType == null ? "application/octet-stream" : mimeType.split(";")[0];
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType(type)
                            .putExtra(Intent.EXTRA_TITLE, title);
                    try {
                        portal.startActivityForResult(intent, 53);
                    } catch (Exception e) {
                        portal.cameraFile.delete();
                        portal.cameraFile = null;
                        portal.showMessage("خدمة حفظ المستند غير متاحة.");
                    }
                }
                break;
            case 0:
                InAppUpdater updater = (InAppUpdater) target;
                JSONObject phase = (JSONObject) data;
                JSONObject message = (JSONObject) extra;
                playupdate.AppUpdateInfo updateInfo = (playupdate.AppUpdateInfo) info;
                boolean interactive = flag;

                // Cleared before the disabled check, so even a disabled updater no longer shows a
                // check in progress.
                updater.installInProgress = false;
                if(updater.disabled) {

                    return;
                }
                // Null inputs become empty objects, so the later opt* reads need no null checks.
                updater.lastState = phase == null ? new JSONObject() : phase;
                updater.lastInfo = message == null ? new JSONObject() : message;
                // Only availability 2 goes on; any other value broadcasts the "store" state and
                // stops.
                if (updateInfo.availability != 2) {
                    updater.broadcastState("store", "لا يتوفر تحديث من Google Play لهذا الحساب والجهاز حالياً.", false);
                    return;
                }
                // pendingState is static and shared, so writes are synchronized on the class. A
                // JSON exception is swallowed, keeping any fields put before it.
                synchronized (InAppUpdater.class) {
                    try {
                        // Version and notes come from the message only when its code equals the
                        // available version code. For example, with code 80 and available 80, the
                        // message's version is used; with available 81, a label with 81 is used
                        // and notes are empty.
                        InAppUpdater.pendingState
                                .put("version", updater.lastInfo.optInt("code") == updateInfo.availableVersionCode
                                        ? updater.lastInfo.optString("version")
                                        : "بناء " + updateInfo.availableVersionCode)
                                .put("code", updateInfo.availableVersionCode)
                                .put("notes", updater.lastInfo.optInt("code") == updateInfo.availableVersionCode
                                        ? updater.lastInfo.optString("notes") : "")
                                .put("title", updater.lastState.optString("title",
                                        "تحديث تطبيق صحيفة المثال"))
                                .put("important", updater.lastState.optBoolean("important"))
                                .put("alerts_enabled", updater.lastState.optBoolean("enabled", true));
                    } catch(Exception ignored) {}
                }
                updater.broadcastState("available", "يتوفر إصدار أحدث عبر Google Play. يمكن تنزيله أثناء متابعة القراءة.", true);
                if (interactive) {
                    boolean important = updater.lastState.optBoolean("important");
                    int minimumCode = updater.lastState.optInt("minimum_code");
                    int availableCode = updateInfo.availableVersionCode;
                    int announcedCode = updater.lastInfo.optInt("code");
                    int priority = updateInfo.priority;
                    boolean immediateAllowed = updateInfo.getPendingIntent(playupdate.UpdateFlowOptions.of(1)) != null;
                    boolean flexibleAllowed = updateInfo.getPendingIntent(playupdate.UpdateFlowOptions.of(0)) != null;
                    // 1 = immediate flow, 0 = flexible flow, -1 = no in-app flow allowed
                    int updateType = 0;
                    // The immediate flow (1) is chosen when it is allowed and either priority is
                    // at least 4, or the announced code is above 75, the available code is at
                    // least that, and the update is important or minimum_code is above 75.
                    // Otherwise flexible (0) is used if allowed, else immediate if allowed, else
                    // -1. For example, priority 2, announced 80, available 80 and important gives
                    // 1.
                    if (priority < 4 && (announcedCode <= 75 || availableCode < announcedCode || !important && 75 >= minimumCode) || !immediateAllowed) {
                        if (!flexibleAllowed) {
                            updateType = immediateAllowed ? 1 : -1;
                        }
                    } else {
                        updateType = 1;
                    }

                    // -1 broadcasts an "error" state instead of starting any flow.
                    if (updateType < 0) {
                        updater.broadcastState("error", "لا يسمح Google Play بتحديث داخل التطبيق الآن. افتح صفحة المتجر.", true);
                    } else {
                        updater.startUpdateFlow(updateInfo, updateType);
                    }
                }
                break;
        }
    }
}
