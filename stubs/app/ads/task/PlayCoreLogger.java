// Stand-in for Play Core's tagged logger: writes the tag and the formatted message to logcat under "PlayCore".
package app.ads.task;

import android.util.Log;

public class PlayCoreLogger {
    public final String tag;

    public PlayCoreLogger(String tag) {
        this.tag = tag;
    }

    public static String format(String tag, String format, Object[] args) {
        return tag + ": " + String.format(format, args);
    }

    public void log(String format, Object... args) {
        if (Log.isLoggable("PlayCore", Log.INFO)) Log.i("PlayCore", format(tag, format, args));
    }
}
