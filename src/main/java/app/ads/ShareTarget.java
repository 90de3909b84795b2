package app.ads;

import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

/** One launcher app of the apps drawer: what starts it, its label and its icon. */
public final class ShareTarget {
    public final ResolveInfo info;
    public final String label;
    public final Drawable icon;

    /**
     * All three fields are final, so a target never changes once built. Nulls are not checked
     * here.
     */
    public ShareTarget(ResolveInfo info, String label, Drawable icon) {
        this.info = info;
        this.label = label;
        this.icon = icon;
    }
}
