package com.google.android.gms.internal.ads;

import android.content.pm.PackageInstaller;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * Platform calls of API 33, kept apart so older devices never load them; every caller checks
 * Build.VERSION before calling.
 */
public final class o0_2 {
    private o0_2() {}

    // API 33: the installed update is recorded as coming from a file the app downloaded.
    public static void l(PackageInstaller.SessionParams params) {
        params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE);
    }

    // API 33: MainActivity's back callback, at the default priority.
    public static void t(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    // API 33: MediaActivity's back callback, at the default priority.
    public static void u(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    // API 33: PortalActivity's back callback, at the default priority.
    public static void v(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
