/*
 * Dialog click handler that sends the chosen contact row to OfflineStore.openContact: row 0 opens
 * the phone contact and every other row opens e-mail.
 */
package app.ads;

import android.app.Activity;
import android.content.DialogInterface;

/** Opens the phone or e-mail contact for the chosen dialog row. */
public final class ContactClickListener implements DialogInterface.OnClickListener {
    public final int which;
    public final Activity activity;

    public ContactClickListener(Activity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int ignored) {
        // The row is the value fixed at construction; the index the dialog passes to onClick is
        // never read.
        switch (which) {
            case 0:
                OfflineStore.openContact(activity, "phone");
                break;
            default:
                OfflineStore.openContact(activity, "email");
        }
    }
}
