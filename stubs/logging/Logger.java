// Stand-in for the background work library's logger: tags are used as given and messages go to android.util.Log.
package logging;

import android.util.Log;

public class Logger {
    private static final Logger INSTANCE = new Logger();

    public static Logger get() {
        return INSTANCE;
    }

    public static String makeTag(String name) {
        return name;
    }

    public void debug(String tag, String message, Throwable... errors) {
        Log.d(tag, message);
    }
}
