// Stand-in for the Firebase common storage helper: the device-protected storage context where the platform has one.
package app.compat;

import android.content.Context;
import android.os.Build;

public final class StorageContexts {
    private StorageContexts() {}

    public static Context deviceProtected(Context context) {
        return Build.VERSION.SDK_INT >= 24 ? context.createDeviceProtectedStorageContext() : context;
    }
}
