package compat;

import android.view.Window;
import android.view.WindowInsetsController;

/**
 * Window inset calls of API 30, kept apart so older devices never load them; every caller checks
 * Build.VERSION before calling.
 */
public final class WindowInsetsHelper {
    private WindowInsetsHelper() {}

    // The content is laid out behind the system bars; the root view pads itself by their insets.
    public static void enableEdgeToEdge(Window window) {
        // false lets the content draw under the bars; without the inset padding it would sit
        // beneath them.
        window.setDecorFitsSystemWindows(false);
    }

    // Sets both light-bar flags at once: the given appearance turns each on, the rest off.
    public static void setLightBars(WindowInsetsController controller, int appearance) {
        // The mask covers both flags, so passing only APPEARANCE_LIGHT_STATUS_BARS also turns the
        // light navigation bar off.
        controller.setSystemBarsAppearance(appearance,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
