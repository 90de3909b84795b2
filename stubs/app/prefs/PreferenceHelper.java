// Stand-in for Firebase Messaging's preference helper: the messaging's own SharedPreferences file.
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceHelper {
    private PreferenceHelper() {}

    public static SharedPreferences getPreferences(Context context) {
        Context app = context.getApplicationContext();
        return (app == null ? context : app).getSharedPreferences("com.google.firebase.messaging", 0);
    }
}
