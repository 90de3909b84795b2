package com.google.android.gms.internal.ads;

import android.content.pm.PackageInstaller;

/**
 * Platform call of API 31, kept apart so older devices never load it; the caller checks
 * Build.VERSION before calling.
 */
public final class PP {
    private PP() {}

    // API 31: an update of the app by itself needs no extra confirmation where the platform
    // allows it.
    public static void r(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
