/*
 * Shows the update screen for sideloaded installs; other installs hand off to
 * InAppUpdater.checkDownloadedUpdate and close at once. Its text comes from
 * UpdateManager.getStatus in refreshUi, which runs on create, on every resume and after activity
 * results, while updateReceiver listens for an app-internal broadcast action. Two flags drive the
 * install: installRequested records that the user asked to install, and downloadStarted records
 * that the install task was already queued, so PushConfigTask is not queued twice.
 * UpdateManager.pendingIntent is where refreshUi picks up the installer intent to launch.
 */
package ma.nabaa.android;

import app.constraints.DispatchReceiver;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;


import org.json.JSONObject;

import app.ads.InAppUpdater;
import app.ads.InstallClickListener;
import app.ads.PushConfigTask;
import app.ads.UpdateManager;

public final class UpdateInstall69 extends Activity {
    public static final int CLASS_ID;
    /**
     * Request code for the return from the unknown-sources settings screen; REQUEST_INSTALL tags
     * the installer launch.
     */
    private static final int REQUEST_INSTALL_PERMISSION = 69;
    private static final int REQUEST_INSTALL = 70;
    public TextView versionView;
    public TextView messageView;
    public Button actionButton;
    /**
     * Set only after registration, so onDestroy skips unregistering when onCreate finished early.
     */
    public boolean receiverRegistered;
    public boolean installRequested;
    public boolean downloadStarted;
    public final DispatchReceiver updateReceiver = new DispatchReceiver(9, this);

    static {
        CLASS_ID = 0;
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!UpdateManager.isSideloaded(this)) {
            InAppUpdater.checkDownloadedUpdate(this);
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(36, 42, 36, 24);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(0xFFF6F7FA);
        TextView title = new TextView(this);
        title.setText("تحديث الصدى اليومية");
        title.setTextColor(0xFF9F2637);
        title.setTextSize(23);
        root.addView(title);
        versionView = new TextView(this);
        versionView.setTextSize(14);
        versionView.setTextColor(0xFF26374B);
        versionView.setPadding(0, 24, 0, 14);
        root.addView(versionView);
        messageView = new TextView(this);
        messageView.setTextSize(15);
        messageView.setTextColor(0xFF26374B);
        messageView.setPadding(0, 14, 0, 24);
        root.addView(messageView);
        actionButton = new Button(this);
        actionButton.setOnClickListener(new InstallClickListener(this, 0));
        root.addView(actionButton);
        Button browser = new Button(this);
        browser.setText("تحميل أحدث نسخة من الموقع الرسمي");
        browser.setOnClickListener(new InstallClickListener(this, 1));
        root.addView(browser);
        Button news = new Button(this);
        news.setText("العودة إلى الجريدة");
        news.setOnClickListener(new InstallClickListener(this, 2));
        root.addView(news);
        TextView brand = new TextView(this);
        brand.setText("تطوير شركة ORBIT PRESS");
        brand.setTextSize(11);
        brand.setPadding(0, 25, 0, 0);
        root.addView(brand);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        IntentFilter filter = new IntentFilter("ma.nabaa.android.UPDATE69");
        // On API 33 and later the receiver is not exported, so broadcasts from other apps are not
        // delivered to it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(updateReceiver, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(updateReceiver, filter);
        receiverRegistered = true;
        refreshUi();
    }

    @Override public final void onResume() {
        super.onResume();
        refreshUi();
    }

    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every returning result clears both flags; a return from the permission screen with
        // install now allowed restarts the flow from the top.
        downloadStarted = false;
        installRequested = false;
        if (requestCode == REQUEST_INSTALL_PERMISSION && UpdateManager.canRequestInstall(this)) startInstallFlow();
        else refreshUi();
    }

    public final void startInstallFlow() {
        // Without a downloaded package, the request is remembered and a download is started;
        // refreshUi carries on with the install once the download is done.
        if (!UpdateManager.isDownloaded(this)) {
            installRequested = true;
            UpdateManager.checkForUpdates(this, true, true, null);
            refreshUi();
            return;
        }
        // Missing install permission sends the user to this package's settings screen; if that
        // screen cannot open, a message asks them to allow it by hand.
        if (!UpdateManager.canRequestInstall(this)) {
            try {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())), REQUEST_INSTALL_PERMISSION);
            } catch (Exception ignored) {
                messageView.setText("اسمح بتثبيت تحديث الصدى من إعدادات Android ثم أعد المحاولة.");
            }
            return;
        }
        installRequested = true;
        downloadStarted = true;
        if (UpdateManager.isSideloaded(this)) UpdateManager.worker.execute(new PushConfigTask(getApplicationContext(), 0));
        refreshUi();
    }

    public final void refreshUi() {
        // Guards against calls before the views exist.
        if (messageView == null) return;
        JSONObject status = UpdateManager.getStatus(this);
        // optString gives an empty string for a missing key, so phase is never null in the equals
        // calls below.
        String phase = status.optString("phase");
        versionView.setText("النسخة المثبتة: 5.18.0" + (status.optString("version").isEmpty() ? "" : "\nالنسخة المتاحة: " + status.optString("version")) + (status.optString("notes").isEmpty() ? "" : "\n\n" + status.optString("notes")));
        messageView.setText(status.optString("message") + ("error".equals(phase) ? "\n\nتعذر إتمام التحديث تلقائياً. يمكنك تحميل أحدث نسخة من التطبيق مباشرة من الموقع الرسمي لجريدة الصدى اليومية." : "\nيبقى التثبيت بموافقتك وتبقى بيانات القراءة محفوظة."));
        // The pending installer intent is taken and cleared in one step, so it is used at most
        // once and is discarded when no install was requested.
        Intent pending = UpdateManager.pendingIntent;
        UpdateManager.pendingIntent = null;
        if (pending != null && installRequested) {
            installRequested = false;
            try {
                startActivityForResult(pending, REQUEST_INSTALL);
            } catch (Exception ignored) {
                downloadStarted = false;
                messageView.setText("تعذر فتح مثبت Android. أعد المحاولة أو استخدم الرابط الرسمي.");
            }
        }
        // A download that finished while an install was requested goes on to install if permission
        // exists; without permission the request is dropped and the button offers the permission
        // step.
        if (installRequested && !downloadStarted && UpdateManager.isDownloaded(this) && !phase.equals("downloading")) {
            if (UpdateManager.canRequestInstall(this)) {
                downloadStarted = true;
                if (UpdateManager.isSideloaded(this)) UpdateManager.worker.execute(new PushConfigTask(getApplicationContext(), 0));
            } else {
                installRequested = false;
            }
        }
        boolean busy = phase.equals("downloading") || phase.equals("installing");
        actionButton.setEnabled(!busy);
        // The label follows the next step: download when there is no package, permission when
        // installing is not allowed, otherwise open the installer.
        actionButton.setText(!UpdateManager.isDownloaded(this) ? "تحميل التحديث الآن" : !UpdateManager.canRequestInstall(this) ? "السماح بتثبيت التحديث" : "فتح تثبيت Android");
        // An error phase resets both flags, so the next button press starts from the beginning.
        if (phase.equals("error")) {
            installRequested = false;
            downloadStarted = false;
        }
    }

    @Override public final void onDestroy() {
        // Unregistering is skipped when registration never happened, and any failure is ignored.
        if (receiverRegistered) {
            try {
                unregisterReceiver(updateReceiver);
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }
}
