/*
 * Pads a view with activity.toPixels(14) on both sides, and with activity.toPixels(12) plus the
 * system window's top or bottom inset above and below, then returns the insets unchanged.
 */
package app.ads;

import android.view.View;
import android.view.WindowInsets;

import ma.nabaa.android.AppDrawerActivity;

public final class DrawerInsetsListener implements View.OnApplyWindowInsetsListener{
    public final AppDrawerActivity activity;
    public DrawerInsetsListener(AppDrawerActivity activity){this.activity=activity;}
    @Override public final WindowInsets onApplyWindowInsets(View view,WindowInsets insets){
        view.setPadding(activity.toPixels(14),insets.getSystemWindowInsetTop()+activity.toPixels(12),
                activity.toPixels(14),insets.getSystemWindowInsetBottom()+activity.toPixels(12));
        return insets;
    }
}
