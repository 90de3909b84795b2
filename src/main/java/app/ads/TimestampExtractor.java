/*
 * Key function for ordering JSON items by their at field; an item without a usable at value yields
 * 0.
 */
package app.ads;

import java.util.function.ToLongFunction;

import org.json.JSONObject;

/** Reads an item's "at" timestamp. */
public final class TimestampExtractor implements ToLongFunction<JSONObject> {
    public TimestampExtractor() {
    }

    @Override
    public final long applyAsLong(JSONObject item) {
        return item.optLong("at");
    }
}
