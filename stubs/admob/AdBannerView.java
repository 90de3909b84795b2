// Stand-in for AdMob's banner AdView: a plain view drawing a solid placeholder with a word; loading tells the listener it loaded.
package admob;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public final class AdBannerView extends View {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String adUnitId;
    private AdListener adListener;
    public boolean paused, destroyed;

    public AdBannerView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(224, 224, 224));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * context.getResources().getDisplayMetrics().density);
        setOnClickListener(view -> {
            if (adListener != null) adListener.onAdClicked();
        });
    }

    public void setAdSize(AdDimensions size) {
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * Always reports a load on the next main-loop turn, unlike AdMob, which fetches over the
     * network and may fail.
     */
    public void loadAd(LoadRequest request) {
        if (destroyed) return;
        handler.post(() -> {
            if (!destroyed && adListener != null) adListener.onAdLoaded();
        });
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText("Ad", getWidth() / 2f, y, textPaint);
    }
}
