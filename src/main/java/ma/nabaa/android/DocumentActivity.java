package ma.nabaa.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ads.ActivityRunnable;
import app.ads.ActivityTask;
import app.runtime.TaskRunner;

/**
 * Shows a PDF the portal downloaded (the "path" extra, a file of this app's cache), one page at a
 * time, and saves a copy where the user picks. The renderer is used only on the single worker.
 */
public final class DocumentActivity extends Activity {
    /**
     * Request code of the save-copy picker, matched in onActivityResult.
     */
    public static final int SAVE_REQUEST = 54;
    /**
     * A single worker, because PdfRenderer may have only one page open at a time. Closing also
     * queues behind any renders.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public File file;
    public ParcelFileDescriptor descriptor;
    public PdfRenderer renderer;
    public int pageCount;
    /**
     * volatile: written on the UI thread and read by the render on the worker.
     */
    public volatile int pageIndex;
    // Raised on every page change, so a render of an older request is recycled, not shown.
    public volatile int renderSeq;
    public ImageView pageView;
    public TextView pageLabel;

    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        String path = getIntent().getStringExtra("path");
        try {
            // The canonical form resolves ".." and links before the parent check below.
            file = path == null ? null : new File(path).getCanonicalFile();
            // Only a file directly inside the cache directory is opened; a subfolder or any other
            // place closes the screen.
            if (file == null || !file.isFile() || !getCacheDir().getCanonicalFile().equals(file.getParentFile())) {
                file = null;
                finish();
                return;
            }
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            pageCount = renderer.getPageCount();
        } catch (Exception e) {
            try { if (descriptor != null) descriptor.close(); } catch (Exception ignored) {}
            renderer = null;
            // A cache file that cannot be opened as a PDF is deleted.
            if (file != null) file.delete();
            Toast.makeText(this, "تعذر فتح المستند.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(0xFF3A3F47);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFFFFFFFF);
        bar.addView(createButton("إغلاق", 3));
        bar.addView(createButton("السابقة", 0));
        pageLabel = new TextView(this);
        pageLabel.setGravity(Gravity.CENTER);
        pageLabel.setTextColor(0xFF25334A);
        bar.addView(pageLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(createButton("التالية", 1));
        bar.addView(createButton("حفظ نسخة", 2));
        root.addView(bar);
        ScrollView scroll = new ScrollView(this);
        pageView = new ImageView(this);
        pageView.setAdjustViewBounds(true);
        pageView.setContentDescription("صفحة المستند");
        scroll.addView(pageView, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // With zero pages showPage does nothing, so no page is rendered and the label stays empty.
        showPage(0);
    }

    public final Button createButton(String text, int action) {
        Button button = new Button(this);
        button.setText(text);
        // Keeps the Arabic labels exactly as written.
        button.setAllCaps(false);
        button.setTextSize(12);
        button.setOnClickListener(new ActivityRunnable(action, this));
        return button;
    }

    /** Pages outside the document are ignored; the render runs on the worker (ActivityTask 1). */
    public final void showPage(int index) {
        // renderer is null only after a failed open. Indexes outside 0..pageCount-1 are ignored,
        // for example "next" on the last page.
        if (renderer == null || index < 0 || index >= pageCount) return;
        pageIndex = index;
        // Shown 1-based: index 0 of 12 pages reads "1 / 12".
        pageLabel.setText((index + 1) + " / " + pageCount);
        renderSeq++;
        executor.execute(new ActivityTask(this, 1));
    }

    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri target = data == null ? null : data.getData();
        // file is null when the open failed. A cancelled picker gives RESULT_CANCELED, and no copy
        // is made.
        if (requestCode == SAVE_REQUEST && resultCode == RESULT_OK && target != null && file != null) {
            // The copy runs on the same worker, after queued renders and before a close queued
            // later.
            executor.execute(new TaskRunner(8, this, target));
        }
    }

    @Override public final void onDestroy() {
        // Raised so that a render still running is recycled rather than shown on a destroyed
        // screen.
        renderSeq++;
        // Closing goes through the worker, after any render or save still queued there.
        if (renderer != null) executor.execute(new ActivityTask(this, 2));
        // shutdown, not shutdownNow: queued work, including the close, still runs.
        executor.shutdown();
        super.onDestroy();
    }
}
