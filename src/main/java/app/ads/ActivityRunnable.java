package app.ads;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import ma.nabaa.android.DocumentActivity;
import ma.nabaa.android.PortalActivity;

/**
 * Small screen actions, as a task or a button: 0 previous page, 1 next page, 2 save a copy, 3 close
 * (DocumentActivity); 4 the portal's download has ended, so another may start.
 */
public final class ActivityRunnable implements Runnable, View.OnClickListener {
    public final int kind;
    public final Activity activity;

    public ActivityRunnable(int kind, Activity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        run();
    }

    @Override
    public final void run() {
        // Kind 4 is the only kind meant for a PortalActivity. Every other kind casts to
        // DocumentActivity and throws if given anything else.
        if (kind == 4) {
            ((PortalActivity) activity).exitPending = false;
            return;
        }
        DocumentActivity document = (DocumentActivity) activity;
        switch (kind) {
            case 0: document.showPage(document.pageIndex - 1); break;
            case 1: document.showPage(document.pageIndex + 1); break;
            case 2:
                try {
                    document.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("application/pdf").putExtra(Intent.EXTRA_TITLE, "مستند.pdf"), DocumentActivity.SAVE_REQUEST);
                } catch (Exception e) {
                    // With no app that can create documents, the failed-save toast is shown at
                    // once, on the calling thread.
                    new ActivityTask(document, 0).run();
                }
                break;
            // Kind 3 and any unknown kind close the viewer.
            default: document.finish(); break;
        }
    }
}
