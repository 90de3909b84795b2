/*
 * Keeps the drawer's search filter in step with a text field: each edit stores the field's whole
 * current text as the activity's query and re-filters its app list.
 */
package app.ads;

import android.text.Editable;
import android.text.TextWatcher;

import ma.nabaa.android.AppDrawerActivity;

public final class SearchTextWatcher implements TextWatcher {
    public final AppDrawerActivity activity;

    public SearchTextWatcher(AppDrawerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // The whole text replaces the query, so the edit offsets are not needed.
        activity.query = s.toString();
        activity.filterApps(activity.query);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }
}
