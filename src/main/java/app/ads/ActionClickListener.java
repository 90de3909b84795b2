/*
 * Handles a click by switching on a mode number fixed at construction. Mode 0 closes the host
 * activity as a MediaActivity. Mode 1 shows an about dialog on a MediaActivity with close, phone
 * and mail buttons. Any other mode closes it as an AppDrawerActivity. The activity passed in must
 * be of the class its mode casts to, or the click throws ClassCastException.
 */
package app.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import ma.nabaa.android.AppDrawerActivity;
import ma.nabaa.android.MediaActivity;

public final class ActionClickListener implements View.OnClickListener {

    /**
     * Selects the branch in onClick; any value other than 0 and 1, negatives included, takes the
     * default branch.
     */
    public final int mode;

    public final Activity activity;

    public ActionClickListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        Activity activity = this.activity;
        switch (mode) {
            case 0:
                MediaActivity mediaActivity = (MediaActivity) activity;

                mediaActivity.finish();
                break;
            case 1:
                // The phone and mail buttons each get a ContactClickListener on this activity,
                // with modes 0 and 1; the close button has a null listener, so it only dismisses
                // the dialog.
                MediaActivity aboutActivity = (MediaActivity) activity;

                // About dialog with the developer's contact details.
                new AlertDialog.Builder(aboutActivity).setTitle("\u062a\u0637\u0648\u064a\u0631 \u0634\u0631\u0643\u0629 NOVA STUDIO").setMessage("NOVA STUDIO S.A.R.L AU\n\u0634\u0631\u0643\u0629 \u0644\u0644\u0625\u0646\u062a\u0627\u062c \u0627\u0644\u0633\u0645\u0639\u064a \u0627\u0644\u0628\u0635\u0631\u064a \u0648\u0627\u0644\u0625\u0634\u0647\u0627\u0631 \u0648\u062a\u0637\u0648\u064a\u0631 \u0627\u0644\u0645\u0648\u0627\u0642\u0639 \u0648\u0627\u0644\u062a\u0637\u0628\u064a\u0642\u0627\u062a.\n\u0627\u0644\u0628\u0631\u064a\u062f: contact@studio.example\n\u0627\u0644\u0647\u0627\u062a\u0641: 0600000000\nRC Casablanca 100000 \u00b7 ICE 000000000000000\n\u0627\u0644\u0625\u0635\u062f\u0627\u0631 \u0627\u0644\u0645\u062b\u0628\u062a: 5.18.0 \u00b7 \u0627\u0644\u0628\u0646\u0627\u0621 75").setPositiveButton("\u0625\u063a\u0644\u0627\u0642", null).setNeutralButton("\u0627\u0644\u0647\u0627\u062a\u0641", new ContactClickListener(aboutActivity, 0)).setNegativeButton("\u0627\u0644\u0628\u0631\u064a\u062f", new ContactClickListener(aboutActivity, 1)).show();
                break;
            default:
                // Reached for every mode other than 0 and 1, so callers of the default path must
                // pass an AppDrawerActivity.
                AppDrawerActivity drawerActivity = (AppDrawerActivity) activity;

                drawerActivity.finish();
                break;
        }
    }
}
