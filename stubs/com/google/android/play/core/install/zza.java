// Stand-in for Play Core's install state: status, progress, error code and package of one install broadcast.
package com.google.android.play.core.install;

public final class zza {
    /** install status */
    public final int a;
    public final long bytesDownloaded;
    public final long totalBytesToDownload;
    public final int errorCode;
    public final String packageName;

    public zza(int status, long bytesDownloaded, long totalBytesToDownload, int errorCode, String packageName) {
        this.a = status;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytesToDownload = totalBytesToDownload;
        this.errorCode = errorCode;
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return "InstallState{installStatus=" + a + ", bytesDownloaded=" + bytesDownloaded
                + ", totalBytesToDownload=" + totalBytesToDownload + ", installErrorCode=" + errorCode
                + ", packageName=" + packageName + "}";
    }
}
