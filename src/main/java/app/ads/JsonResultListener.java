package app.ads;

import org.json.JSONObject;

/* Receives a JSON result. */
public interface JsonResultListener {
    /**
     * Implementations may be called off the main thread.
     */
    void onJson(JSONObject data);
}
