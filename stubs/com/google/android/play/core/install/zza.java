// Stand-in for Play Core's install state: the status of one install broadcast.
package com.google.android.play.core.install;

public final class zza {
    /** install status */
    public final int a;

    public zza(int status, long bytesDownloaded, long totalBytesToDownload, int errorCode, String packageName) {
        this.a = status;
    }
}
