// Stand-in for Play Core's tagged logger: formats "tag : message" and writes it to logcat under "PlayCore".
package app.ads.task;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

public class PlayCoreLogger {
    public final String tag;

    public PlayCoreLogger(String tag) {
        this.tag = tag;
    }

    /** Formats the message with its arguments; a format that does not fit them keeps the raw text and lists them. */
    public static String format(String tag, String format, Object[] args) {
        String message = format;
        if (args != null && args.length > 0) {
            try {
                message = String.format(Locale.ROOT, format, args);
            } catch (IllegalFormatException e) {
                message = format + " " + Arrays.toString(args);
            }
        }
        return tag + " : " + message;
    }

    public void log(String format, Object... args) {
        if (Log.isLoggable("PlayCore", Log.INFO)) Log.i("PlayCore", format(tag, format, args));
    }
}
