package app.ads;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.widget.Toast;

import ma.nabaa.android.DocumentActivity;

/**
 * DocumentActivity's work, by kind: 0 and 3 report a failed or done save (UI thread); 1 renders the
 * current page and 2 closes the document (both on the activity's single worker thread, which owns
 * the renderer).
 */
public final class ActivityTask implements Runnable {
    public final DocumentActivity activity;
    public final int kind;

    public ActivityTask(DocumentActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        DocumentActivity a = activity;
        switch (kind) {
            case 0:
                if (!a.isDestroyed()) Toast.makeText(a, "تعذر حفظ نسخة المستند.", Toast.LENGTH_LONG).show();
                break;
            case 3:
                if (!a.isDestroyed()) Toast.makeText(a, "تم حفظ نسخة من المستند.", Toast.LENGTH_LONG).show();
                break;
            case 1: {
                // seq and pageIndex are read once, before rendering, so later changes on the UI
                // thread do not affect this render. seq travels with the bitmap.
                int seq = a.renderSeq;
                int pageIndex = a.pageIndex;
                // A negative index is not caught here: openPage throws, and the catch reports it
                // as kind 4.
                if (a.renderer == null || pageIndex >= a.pageCount) break;
                try (PdfRenderer.Page page = a.renderer.openPage(pageIndex)) {
                    int width = Math.max(1, a.getResources().getDisplayMetrics().widthPixels);
                    // Height keeps the page's aspect at screen width, e.g. a 612×792 page at 1080
                    // px gives 1398 px.
                    int height = Math.max(1, Math.round(width * (float) page.getHeight() / Math.max(1, page.getWidth())));
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // A new bitmap is transparent, so a page that paints no background would show
                    // through without this.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    a.runOnUiThread(new DispatchTask(seq, 1, a, bitmap));
                } catch (Exception e) {
                    // Kind 4 falls to the default case, the page-could-not-be-shown toast.
                    a.runOnUiThread(new ActivityTask(a, 4));
                }
                break;
            }
            case 2:
                try {
                    // The renderer is closed before the descriptor it reads from.
                    if (a.renderer != null) a.renderer.close();
                    if (a.descriptor != null) a.descriptor.close();
                } catch (Exception ignored) {
                }
                a.renderer = null;
                a.descriptor = null;
                // The shown file is the portal's temporary download; it goes when the viewer is
                // closed, not when it is only recreated.
                if (a.file != null && a.isFinishing()) a.file.delete();
                break;
            default:
                if (!a.isDestroyed()) Toast.makeText(a, "تعذر عرض هذه الصفحة.", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
