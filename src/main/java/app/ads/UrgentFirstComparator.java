/*
 * Sorts news items by splitting them on PrayerAlerts.isDueAfter, which takes each item's urgent
 * flag and expiry at one fixed time, and then ordering within each group by received time.
 */
package app.ads;

import java.util.Comparator;

import org.json.JSONObject;

// Urgent, unexpired items first; otherwise newest received first.
public final class UrgentFirstComparator implements Comparator<JSONObject> {
    public final long nowMillis;

    public UrgentFirstComparator(long nowMillis) { this.nowMillis = nowMillis; }

    @Override public final int compare(JSONObject a, JSONObject b) {
        boolean ua = PrayerAlerts.isDueAfter(a.optBoolean("urgent"), a.optString("expires_at"), nowMillis);
        boolean ub = PrayerAlerts.isDueAfter(b.optBoolean("urgent"), b.optString("expires_at"), nowMillis);
        // A missing received value counts as 0 and so sorts last in its group; fixing nowMillis at
        // construction keeps every comparison in one sort consistent.
        return ua != ub ? ua ? -1 : 1 : Long.compare(b.optLong("received"), a.optLong("received"));
    }
}
