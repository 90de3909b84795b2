/*
 * Receives Firebase push messages of two kinds. Article alerts are validated, stored as a cached
 * article, shown as a notification and announced by a broadcast limited to this package.
 * content_sync signals are validated and then only trigger a broadcast. Any exception while
 * parsing an alert drops that message, and d asks SubscriptionSync for a sync.
 */
package ma.nabaa.android;

import push.PushMessage;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ads.AppState;
import app.ads.CacheDatabase;
import app.ads.NewsNotifier;
import app.ads.OfflineStore;
import app.ads.PrayerAlerts;
import app.ads.SubscriptionSync;

public final class NabaaMessagingService extends FirebaseMessagingService {
@Override public final void c(PushMessage message) {
// Alerts are handled only while CacheDatabase.ensureActive allows. A non-numeric id makes parseInt
// throw, which drops the message. Without a notification_id the tag is post-<id>, so id 42 becomes
// post-42.
HashMap<String, String> data = message.getData(); if (!"content_sync".equals(data.get("type"))) { if (CacheDatabase.ensureActive(this)) try { HashMap<String, String> d=message.getData(); boolean breaking="breaking".equals(d.get("type")); String alertLevel=NewsNotifier.normalizeAlertLevel(d.get("alert_level"), breaking||"1".equals(d.get("urgent"))); int id=Integer.parseInt(d.getOrDefault("id", "0")); String title=d.get("title"), notificationId=d.getOrDefault("notification_id","post-"+id), link=d.getOrDefault("link","");
	// Ordinary posts need an id of at least 1, while breaking alerts may carry id 0; titles must
	// be 1 to 1500 characters.
	if ((!breaking&&id<1)||id<0||title==null||title.isEmpty()||title.length()>1500) return; Uri uri=Uri.parse(link);
	// Only links to the site itself are accepted; breaking alerts need an id of the form breaking-<number>-<hex>
	if (!OfflineStore.isSafeHttpsUrl(link)||!("news.example".equalsIgnoreCase(uri.getHost())||"www.news.example".equalsIgnoreCase(uri.getHost()))||(breaking&&!notificationId.matches("breaking-[0-9]+-[a-f0-9]{16,64}"))) return;
	// An expires_at at or before now drops the alert, as do more than 100 categories or an author
	// over 300 characters.
	String expires=d.getOrDefault("expires_at",""); if(!expires.isEmpty()&&PrayerAlerts.parseIsoTime(expires)<=System.currentTimeMillis()) return; JSONArray remoteCategories=new JSONArray(d.getOrDefault("categories","[]")); if(remoteCategories.length()>100) return; String remoteAuthor=d.getOrDefault("author",""); if(remoteAuthor.length()>300) return;
	// The title is HTML-encoded before storing, and ensureActive is checked again just before
	// saving and showing.
	JSONObject article=new JSONObject().put("id",id).put("title",new JSONObject().put("rendered",TextUtils.htmlEncode(title))).put("categories",remoteCategories).put("author_name",remoteAuthor).put("link",link).put("date",d.getOrDefault("date","")).put("alert_level",alertLevel).put("urgent",NewsNotifier.isUrgentLevel(alertLevel)).put("notification_id",notificationId).put("expires_at",expires); if (CacheDatabase.ensureActive(this)) { ArrayList<JSONObject> list=new ArrayList<>(); list.add(article); AppState.addArticles(this, list, article); NewsNotifier.showNotification(this, article); sendBroadcast(new Intent("ma.nabaa.android.NEWS_UPDATED").setPackage(getPackageName())); }
   } catch (Exception ignored) {}  return; }
 // Sync signals need schema 1, a lowercase UUID-style epoch and a decimal seq of up to 16 digits
 // no larger than 9007199254740991, the largest integer a double holds exactly.
 if (!"content_sync".equals(data.get("type")) || !"1".equals(data.get("schema"))) return; String epoch = data.get("epoch"); String seq = data.get("seq"); if (epoch==null||!epoch.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}") || seq==null||!seq.matches("[0-9]{1,16}")) return; try { if (Long.parseLong(seq) > 9007199254740991L) return; } catch (Exception exception) { return; } sendBroadcast(new Intent("ma.nabaa.android.CONTENT75").setPackage(getPackageName()));
}
@Override public final void d() { SubscriptionSync.requestSync(this, true); }
}
