package ma.nabaa.android;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ads.ActionClickListener;
import app.ads.ActivityClickListener;
import app.ads.DrawerInsetsListener;
import app.ads.SearchTextWatcher;
import app.ads.ShareTarget;
import app.runtime.TaskRunner;

/**
 * The phone's launcher apps, sorted by name (loaded off the UI thread by TaskRunner 7 and handed
 * back by TaskRunnable 3), filtered as the user types; a tap starts the app.
 */
public final class AppDrawerActivity extends Activity {
    /**
     * The list filterApps walks; it stays empty until the loaded apps are handed back.
     */
    public final ArrayList<ShareTarget> apps = new ArrayList<>();
    public String query = "";
    public LinearLayout list;
    /**
     * A single worker: the load runs once per screen, and onDestroy can stop it with shutdownNow.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Right to left for the Arabic labels: the first child, the title, sits at the right and
        // close at the left.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(0xFFF7F8FA);
        root.setOnApplyWindowInsetsListener(new DrawerInsetsListener(this));
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this);
        title.setText("جارٍ تحميل التطبيقات…");
        title.setTextSize(18);
        title.setTextColor(0xFF25334A);
        // Width 0 with weight 1 lets the title take all the space the close text leaves.
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = new TextView(this);
        close.setText("إغلاق ×");
        close.setTextSize(14);
        // The padding enlarges the tap area of the close text.
        close.setPadding(toPixels(12), toPixels(8), toPixels(12), toPixels(8));
        close.setOnClickListener(new ActionClickListener(this, 2));
        bar.addView(close);
        root.addView(bar);
        EditText search = new EditText(this);
        search.setHint("ابحث عن تطبيق");
        search.setSingleLine(true);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.addTextChangedListener(new SearchTextWatcher(this));
        root.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        // Height 0 with weight 1: the list fills what the bar and the search field leave, and
        // scrolls.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // Asked for after setContentView, so the insets listener runs for this root.
        root.requestApplyInsets();
        // Loading starts only after list exists, so the handed-back result always has a view to
        // fill.
        executor.execute(new TaskRunner(7, this, title));
    }

    /** Shows the apps whose name contains the query, ignoring case; an empty query shows all. */
    public final void filterApps(String text) {
        // Trimmed, so "  maps " and "maps" match the same apps.
        String needle = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        // Rebuilt from scratch on every change of the text; rows are not reused.
        list.removeAllViews();
        for (ShareTarget app : apps) {
            // Both sides use Locale.ROOT, so the match does not change with the device language
            // (for example the Turkish dotted i).
            if (!needle.isEmpty() && !app.label.toLowerCase(Locale.ROOT).contains(needle)) continue;
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, toPixels(6), 0, toPixels(6));
            ImageView icon = new ImageView(this);
            icon.setImageDrawable(app.icon);
            row.addView(icon, new LinearLayout.LayoutParams(toPixels(40), toPixels(40)));
            TextView label = new TextView(this);
            label.setText(app.label);
            label.setTextSize(15);
            label.setTextColor(0xFF25334A);
            label.setPadding(toPixels(12), 0, toPixels(12), 0);
            row.addView(label);
            // Screen readers announce the app name, because the whole row is the tap target.
            row.setContentDescription(app.label);
            row.setOnClickListener(new ActivityClickListener(this, app.info, 0));
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public final int toPixels(int dp) {
        // dp to px, rounded rather than truncated: 7 dp at density 1.5 is 10.5, giving 11 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override public final void onDestroy() {
        // The loading thread is interrupted; TaskRunner 7 then posts nothing.
        executor.shutdownNow();
        super.onDestroy();
    }
}
