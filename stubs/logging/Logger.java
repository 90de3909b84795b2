// Stand-in for the background work library's logger: tags are prefixed and messages go to android.util.Log.
package logging;

import android.util.Log;

public class Logger {
    private static final Logger INSTANCE = new Logger();
    private static final int MAX_TAG = 23;

    public static Logger get() {
        return INSTANCE;
    }

    // Log tags longer than 23 characters are cut.
    public static String makeTag(String name) {
        String tag = "WM-" + name;
        return tag.length() > MAX_TAG ? tag.substring(0, MAX_TAG) : tag;
    }

    public void debug(String tag, String message, Throwable... errors) {
        if (errors != null && errors.length > 0) Log.d(tag, message, errors[0]);
        else Log.d(tag, message);
    }
}
