/*
 * Keeps a SQLite record of which news articles and alert notifications have been seen, and uses it
 * to clear matching notifications. syncAlerts gathers entries from the given state, from the saved
 * alert history and, when all is requested, from the latest snapshot. It writes them to three
 * tables in one transaction, cancels active notifications that isArticleSeen now reports as seen,
 * and broadcasts a news update. Seen status is stored by article id, by exact notification key,
 * and by breaking key with its hash suffix removed, so every alert sharing that prefix counts as
 * seen.
 */
package app.ads;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NewsReadDatabase extends SQLiteOpenHelper{
    public static NewsReadDatabase instance;

    // Returns the "breaking-<n>" part of a breaking alert key, or "" for any other key.
    public static String extractBreakingId(String key){
        if(key==null)return "";
        // For example, "breaking-42-" followed by 16 to 64 lowercase hex digits gives
        // "breaking-42"; uppercase hex, a shorter suffix or a "post-" key gives "".
        Matcher matcher=Pattern.compile("^(breaking-[0-9]+)-[a-f0-9]{16,64}$").matcher(key);
        if(matcher.matches())return matcher.group(1);
        return "";
    }

    public static synchronized NewsReadDatabase getInstance(Context context){
        // The application context is kept by the singleton instead of the caller's context;
        // version 2 makes databases created at version 1 go through onUpgrade.
        if(instance==null)instance=new NewsReadDatabase(context.getApplicationContext(),"news_read67.db",null,2);
        return instance;
    }

    public NewsReadDatabase(Context context,String name,SQLiteDatabase.CursorFactory factory,int version){super(context,name,factory,version);}

    @Override public final void onCreate(SQLiteDatabase database){
        database.execSQL("CREATE TABLE articles(id INTEGER PRIMARY KEY,at INTEGER NOT NULL)");
        database.execSQL("CREATE TABLE events(key TEXT PRIMARY KEY,at INTEGER NOT NULL)");
        // New databases get all three tables here, so onUpgrade is needed only for files created
        // at an older version.
        database.execSQL("CREATE TABLE IF NOT EXISTS logical_events(key TEXT PRIMARY KEY,at INTEGER NOT NULL)");
    }
    @Override public final void onUpgrade(SQLiteDatabase database,int oldVersion,int newVersion){
        if(oldVersion<2){
            database.execSQL("CREATE TABLE IF NOT EXISTS logical_events(key TEXT PRIMARY KEY,at INTEGER NOT NULL)");
            // Backfills logical keys from existing breaking event keys; with CONFLICT_IGNORE, the
            // first row inserted for a logical key keeps its time.
            try(Cursor cursor=database.rawQuery("SELECT key,at FROM events WHERE key LIKE 'breaking-%'",null)){
                while(cursor.moveToNext()){
                    String logicalKey=extractBreakingId(cursor.getString(0));
                    if(!logicalKey.isEmpty()){
                        ContentValues values=new ContentValues();
                        values.put("key",logicalKey);
                        values.put("at",cursor.getLong(1));
                        database.insertWithOnConflict("logical_events",null,values,SQLiteDatabase.CONFLICT_IGNORE);
                    }
                }
            }
        }
    }

    public static void syncAlerts(Context context,JSONObject state){
      // Locks on NewsNotifier.class, so this sync does not interleave with other code that
      // synchronises on the same class.
      synchronized(NewsNotifier.class){
        NewsReadDatabase store=getInstance(context);
        SQLiteDatabase database=store.getWritableDatabase();
        JSONArray items=state.optJSONArray("items");if(items==null)items=new JSONArray();
        ArrayList<JSONObject>entries=new ArrayList<>();
        // At most 300 items are taken from the state, and any beyond that are ignored.
        for(int index=0;index<items.length()&&index<300;index++){
            JSONObject item=items.optJSONObject(index);if(item!=null)entries.add(item);
        }
        HashSet<Integer>cutoffArticles=new HashSet<>();
        // Positive ids also select matching history entries, whatever time those entries were
        // received.
        for(JSONObject item:entries)if(item.optInt("id")>0)cutoffArticles.add(item.optInt("id"));
        // The cutoff is the state's at value capped at the current time, and it falls back to now
        // when at is missing.
        long cutoff=Math.min(System.currentTimeMillis(),state.optLong("at",System.currentTimeMillis()));
        // An error in the stored JSON ends gathering at that point but keeps the entries added so
        // far, including every item from the state.
        try{
            JSONArray queue=new JSONArray(context.getSharedPreferences("nabaa",Context.MODE_PRIVATE).getString("alert_history","[]"));
            for(int index=0;index<queue.length();index++){
                JSONObject entry=queue.optJSONObject(index);
                // A history entry is added when all is set and it was received at or before the
                // cutoff, or when its id matches an item in the state; a missing received value
                // counts as 0 and passes the time test.
                if(entry!=null&&((state.optBoolean("all")&&entry.optLong("received")<=cutoff)||
                        cutoffArticles.contains(entry.optInt("id"))))entries.add(entry);
            }
            // The snapshot is used only when all is set and the last check was at or before the
            // cutoff; each positive id becomes an entry keyed post-<id>.
            if(state.optBoolean("all")&&context.getSharedPreferences("nabaa",Context.MODE_PRIVATE).getLong("last_check",0)<=cutoff){
            JSONArray latest=new JSONArray(context.getSharedPreferences("nabaa",Context.MODE_PRIVATE).getString("latest_snapshot","[]"));
            for(int index=0;index<latest.length();index++){JSONObject item=latest.optJSONObject(index);if(item!=null&&item.optInt("id")>0)entries.add(new JSONObject().put("id",item.optInt("id")).put("notification_id","post-"+item.optInt("id")));}
            }
        }catch(Exception ignored){}
        // All inserts share one transaction, so an exception before setTransactionSuccessful rolls
        // back every row in it.
        database.beginTransaction();
        try{
            // Every row in one sync gets the same timestamp, and existing rows keep their earlier
            // time because conflicts are ignored.
            long seenAt=System.currentTimeMillis();
            for(JSONObject item:entries){
                int articleId=item.optInt("id");
                String key=item.optString("notification_id");
                ContentValues values=new ContentValues();
                values.put("at",seenAt);
                // A positive id marks the article and also a post-<id> event, so a post
                // notification can be matched by its key alone.
                if(articleId>0){
                    values.put("id",articleId);
                    database.insertWithOnConflict("articles",null,values,SQLiteDatabase.CONFLICT_IGNORE);
                    // The id is removed so the same values can be reused for the events and
                    // logical_events rows, which have no id column.
                    values.remove("id");
                    ContentValues legacyEvent=new ContentValues();
                    legacyEvent.put("key","post-"+articleId);
                    legacyEvent.put("at",seenAt);
                    database.insertWithOnConflict("events",null,legacyEvent,SQLiteDatabase.CONFLICT_IGNORE);
                }
                // Only keys of the form post-<digits> or breaking-<digits>-<hex> are stored, and
                // any other or missing key is skipped.
                if(key!=null&&key.matches("(?:post-[0-9]+|breaking-[0-9]+-[a-f0-9]{16,64})")){
                    values.put("key",key);
                    database.insertWithOnConflict("events",null,values,SQLiteDatabase.CONFLICT_IGNORE);
                    // A breaking key also stores its shortened form; for example,
                    // breaking-42-<hash> adds breaking-42.
                    String logicalKey=extractBreakingId(key);
                    if(!logicalKey.isEmpty()){
                        values.put("key",logicalKey);
                        database.insertWithOnConflict("logical_events",null,values,SQLiteDatabase.CONFLICT_IGNORE);
                    }
                }
            }
            database.setTransactionSuccessful();
        }finally{database.endTransaction();}
        // Runs after the transaction has ended, so isArticleSeen sees the rows committed above.
        for(StatusBarNotification notification:((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()){
            // Only notifications with id 19284 and a tag of one of the accepted forms are
            // considered for cancelling.
            if(notification.getId()!=19284)continue;
            String tag=notification.getTag();if(tag==null||!tag.matches("(?:post-[0-9]+|breaking-[0-9]+-[a-f0-9]{16,64})"))continue;
            // The article id comes from the notification extras and defaults to 0, which skips the
            // article lookup.
            int articleId=notification.getNotification().extras.getInt("nabaa_article67",0);
            if(store.isArticleSeen(notification.getTag(),articleId))((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notification.getTag(),19284);
        }
        // The broadcast is limited to this app's own package.
        context.sendBroadcast(new Intent("ma.nabaa.android.NEWS_UPDATED").setPackage(context.getPackageName()));
      }
    }

    /**
     * Checks, in order, the article id when it is positive, then the exact key, then the logical
     * breaking key, returning true on the first hit; a malformed tag can still match through its
     * article id.
     */
    public final boolean isArticleSeen(String tag,int articleId){
        SQLiteDatabase database=getReadableDatabase();
        if(articleId>0)try(Cursor cursor=database.rawQuery("SELECT 1 FROM articles WHERE id=?",new String[]{String.valueOf(articleId)})){
            if(cursor.moveToFirst())return true;
        }
        if(tag==null||!tag.matches("(?:post-[0-9]+|breaking-[0-9]+-[a-f0-9]{16,64})"))return false;
        try(Cursor cursor=database.rawQuery("SELECT 1 FROM events WHERE key=?",new String[]{tag})){if(cursor.moveToFirst())return true;}
        String logicalKey=extractBreakingId(tag);
        if(logicalKey.isEmpty())return false;
        // Here an alert for the same breaking number with a different hash also counts as seen.
        try(Cursor cursor=database.rawQuery("SELECT 1 FROM logical_events WHERE key=?",new String[]{logicalKey})){return cursor.moveToFirst();}
    }
}
