package app.ads;

import app.runtime.TaskRunner;

import ma.nabaa.android.MainActivity;

import org.json.JSONObject;

/* Posts the JSON result to the activity's main handler as TaskRunner mode 10. */
public final class JsonPostCallback implements JsonResultListener {
    public final MainActivity activity;

    public JsonPostCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onJson(JSONObject resultJson) {
        MainActivity activity = this.activity;
        activity.mainHandler.post(new TaskRunner(10, activity, resultJson));
    }
}
