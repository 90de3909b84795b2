/*
 * Print adapter that passes start, layout, write and finish straight through to the wrapped
 * adapter. Its only added step comes after the wrapped onFinish: it posts a TaskRunner built with
 * 14, this wrapper and the WebView to the owner controller's handler.
 */
package app.ads;

import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.webkit.WebView;

import app.runtime.TaskRunner;

/** Forwards print callbacks to the WebView's adapter and posts cleanup once printing finishes. */
public final class PrintAdapterWrapper extends PrintDocumentAdapter {
    public final WebView view;
    public final PrintDocumentAdapter adapter;
    public final PrintPageClient owner;

    public PrintAdapterWrapper(PrintPageClient owner, PrintDocumentAdapter adapter, WebView view) {
        this.owner = owner;
        this.adapter = adapter;
        this.view = view;
    }

    @Override
    public final void onLayout(android.print.PrintAttributes oldAttributes, android.print.PrintAttributes newAttributes, android.os.CancellationSignal cancellationSignal, LayoutResultCallback callback, android.os.Bundle metadata) {
        adapter.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, metadata);
    }

    @Override
    public final void onWrite(PageRange[] pages, ParcelFileDescriptor destination, android.os.CancellationSignal cancellationSignal, WriteResultCallback callback) {
        adapter.onWrite(pages, destination, cancellationSignal, callback);
    }

    @Override
    public final void onFinish() {
        adapter.onFinish();
        // The post follows the wrapped onFinish, so the handler's work runs later on that
        // handler's thread, only after the wrapped adapter is done, rather than inside this
        // callback.
        owner.controller.handler.post(new TaskRunner(14, this, view));
    }

    @Override
    public final void onStart() {
        adapter.onStart();
    }
}
