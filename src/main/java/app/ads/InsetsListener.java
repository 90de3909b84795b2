package app.ads;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * Puts the system-bar insets as padding on a screen's root, by kind: 1 MainActivity, 2 MediaActivity,
 * 3 PortalActivity. The main page and the portal take text input, so there the keyboard's height
 * is kept clear too (API 30+). The insets are returned unconsumed.
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final int kind;

    public InsetsListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= 30) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            // The media screen takes no text input, so only the bars count there. Elsewhere the
            // taller of bars and keyboard wins: bars 48 and keyboard 900 give a padding of 900.
            int bottom = kind == 2 ? bars.bottom : Math.max(bars.bottom, insets.getInsets(WindowInsets.Type.ime()).bottom);
            view.setPadding(bars.left, bars.top, bars.right, bottom);
        } else {
            // Below API 30 the older system-window insets are used, the same for every kind.
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
        return insets;
    }
}
