package app.control;

import org.json.JSONObject;

import app.ads.CacheDatabase;
import app.ads.WebAppBridge;
import ma.nabaa.android.MainActivity;

/**
 * Runs one control(action, payload, id) call against the site's control API and answers the
 * page once through window.NccResponse with ok, the HTTP status and the reply's data.
 */
public final class ControlTask implements Runnable {
    public final WebAppBridge bridge;
    public final String payload;
    public final String action;
    public final int id;

    public ControlTask(WebAppBridge bridge, String payload, String action, int id) {
        this.bridge = bridge;
        this.payload = payload;
        this.action = action;
        this.id = id;
    }

    @Override
    public final void run() {
        MainActivity activity = bridge.activity;
        JSONObject body;
        try {
            body = new JSONObject(payload);
        } catch (Exception e) {
            // A payload that is not a JSON object is refused without reaching the site.
            MainActivity.sendNccResponse(activity, id, false, null, 400);
            return;
        }
        try {
            // A one-element array that CacheDatabase.query fills with the HTTP status, used as an
            // out parameter.
            int[] status = new int[1];
            Object data = CacheDatabase.query(action, status, body);
            // ok is true only for 2xx, and the status is passed on either way. For example, 404
            // gives ok false with status 404.
            MainActivity.sendNccResponse(activity, id, status[0] >= 200 && status[0] <= 299, data, status[0]);
        } catch (Exception e) {
            // Status 0 tells the page the site was not reached.
            MainActivity.sendNccResponse(activity, id, false, null, 0);
        }
    }
}
