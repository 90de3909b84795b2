/*
 * Runs a direct self-update flow for copies not installed by Google Play. A job or caller starts
 * checkForUpdates, which queues one refresh on a single worker thread. That refresh fetches a
 * manifest, stores the accepted release JSON in shared preferences and calls prepareRelease.
 * prepareRelease downloads the APK into the app files directory through up to four sanitized
 * redirects, hashing while it streams, and verifyArchive then checks size, SHA-256, package,
 * version and signer set against the installed app. startInstallSession later streams the verified
 * file into a PackageInstaller session, and results come back to UpdateResult69 tagged with the
 * session id and a random nonce. Steps share state only through preferences (phase, message,
 * release, session data, last notified key), and every phase change sends an in-package broadcast
 * so screens can re-read getStatus.
 */
package app.ads;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;

import android.app.NotificationChannel;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import ma.nabaa.android.R;
import ma.nabaa.android.UpdateInstall69;
import ma.nabaa.android.UpdateJob69;
import ma.nabaa.android.UpdateResult69;

import notify.ChannelSetup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, and being abstract the class cannot be instantiated directly, so it
 * serves as a holder of update functions and shared state.
 */
public abstract class UpdateManager {
    /**
     * PREFS names both the preferences file and the notification channel id. DIRECTORY is the
     * subfolder of getFilesDir where APKs land. ACTION tags install-result broadcasts, and UPDATE
     * is the in-package broadcast sent after state changes.
     */
    static final String DIRECTORY="updates69",PACKAGE="ma.nabaa.android",PREFS="nabaa_updates69",ACTION="ma.nabaa.android.UPDATE_RESULT69",UPDATE="ma.nabaa.android.UPDATE69";
    /**
     * RECENT is 900000 ms, so a manifest fetch happens at most every 15 minutes unless forced.
     * HOURS gives a 21,600,000 ms job period. TIMEOUT caps a whole download and is turned into
     * nanoseconds. The space check needs size*2+HEAD, so a 20 MB APK needs 48 MB free. LIMIT is
     * 157,286,400 bytes.
     */
    static final int NOTIFICATION=6902,JOB=6901,RECENT=900000,BUFFER=32768,TIMEOUT=90000,CONNECT=10000,READ=15000,HOURS=6,MB=1024*1024,LIMIT=150*MB,HEAD=8*MB;
    /**
     * Preference keys for the current phase and its user-facing message; the message is stored
     * under "note", not "reason".
     */
    static final String PHASE="phase",REASON="note";
    /**
     * A single thread runs refresh tasks one after another, so downloads and preference writes
     * from refreshes never overlap each other.
     */
    public static final ExecutorService worker=Executors.newSingleThreadExecutor();
    /**
     * checkForUpdates flips this from false to true with compareAndSet, so a second call while it
     * is true queues nothing and only runs its handler.
     */
    public static final AtomicBoolean checking=new AtomicBoolean();
    /**
     * When true, prepareRelease still marks a fresh download ready but does not post the ready
     * notification; volatile so the worker thread sees changes made elsewhere.
     */
    public static volatile boolean paused;
    /**
     * startInstallSession sets this to null before creating each new session; volatile because
     * threads other than the writer may read it.
     */
    public static volatile Intent pendingIntent;
    /**
     * All update state (phase, message, release JSON, policy, session id and nonce, timestamps)
     * lives in this private preferences file.
     */
    public static SharedPreferences getPrefs(Context context){return context.getSharedPreferences(PREFS,Context.MODE_PRIVATE);}
    // Direct updates apply only when the app was not installed by Google Play.
    public static boolean isSideloaded(Context context){try{PackageManager manager=context.getPackageManager();return !"com.android.vending".equals(Build.VERSION.SDK_INT>=30?manager.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName():manager.getInstallerPackageName(context.getPackageName()));}catch(Exception e){return true;}}
    /**
     * Before API 26 there is no per-app unknown-sources grant to query here, so installs are
     * treated as allowed.
     */
    public static boolean canRequestInstall(Context context){return Build.VERSION.SDK_INT<26||context.getPackageManager().canRequestPackageInstalls();}
    /**
     * Schedules a persisted periodic job only for sideloaded copies with "automatic" on (default
     * true). It returns early when a job with the same id is already pending, so repeated calls do
     * not reschedule it or reset its timing. The job needs an unmetered network, and on API 26+
     * also battery and storage not low. Any scheduler exception is swallowed, so callers are never
     * interrupted by a failed schedule.
     */
    public static void scheduleBackgroundCheck(Context context){if(!isSideloaded(context)||!getPrefs(context).getBoolean("automatic",true))return;try{JobScheduler scheduler=context.getSystemService(JobScheduler.class);if(scheduler==null||scheduler.getPendingJob(JOB)!=null)return;JobInfo.Builder builder=new JobInfo.Builder(JOB,new ComponentName(context,UpdateJob69.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED).setPersisted(true).setPeriodic(HOURS*60*60*1000).setRequiresCharging(false);if(Build.VERSION.SDK_INT>=26)builder.setRequiresBatteryNotLow(true).setRequiresStorageNotLow(true);scheduler.schedule(builder.build());}catch(Exception ignored){}}
    /**
     * The application context goes to the worker so no Activity is held by queued work. If the
     * copy came from Google Play or a check is already running, the handler (which may be null)
     * runs at once on the caller's thread instead of after the refresh.
     */
    public static void checkForUpdates(Context context,boolean force,boolean manual,JobFinishTask handler){Context app=context.getApplicationContext();if(isSideloaded(app)&& checking.compareAndSet(false,true))worker.execute(new ReleaseRefreshTask(app,force,manual,handler));else{if(handler!=null)handler.run();}}
    // Fetches the release manifest at most every 15 minutes unless forced, then prepares a build newer than 75.
    public static void refreshRelease(Context context,boolean force,boolean manual)throws IOException,NoSuchAlgorithmException,JSONException,UpdateException{SharedPreferences prefs=getPrefs(context);long now=System.currentTimeMillis();if(force||now-prefs.getLong("checked",0)>=RECENT){prefs.edit().putLong("checked",now).apply();JSONObject unsigned=new JSONObject();Object fetched=CacheDatabase.query("apps",null,unsigned);if(!(fetched instanceof JSONObject))throw new IOException("manifest");JSONObject root=(JSONObject)fetched;JSONObject apps=root.optJSONObject("apps");JSONObject reader=apps==null?null:apps.optJSONObject("reader");JSONObject releaseData=reader==null?null:reader.optJSONObject("release");if(reader==null||!PACKAGE.equals(reader.optString("package")))throw new IOException("identity");JSONObject policy=reader.optJSONObject("update");if(policy==null)policy=new JSONObject();prefs.edit().putString("policy75",policy.toString()).apply();if(!policy.optBoolean("enabled",true))resetUpdateState(context);else{if(releaseData!=null){releaseData.put("notes",releaseData.optString("notes").substring(0,Math.min(6000,releaseData.optString("notes").length())));releaseData.put("important",policy.optBoolean("important")||75<policy.optInt("minimum_code",0));releaseData.put("title",policy.optString("title","تحديث تطبيق الصحيفة الرقمية")).put("message",policy.optString("message","")).put("fallback_url",getFallbackUrl(context));}if(releaseData==null||releaseData.optLong("code",0)<=75){resetUpdateState(context);}else{if(!CacheDatabase.isValidRelease(reader.optString("package"),releaseData.optLong("code"),releaseData.optString("url"),releaseData.optString("sha256"),releaseData.optLong("size")))throw new IOException("release");releaseData.put("sha256",releaseData.optString("sha256").toLowerCase(Locale.ROOT));releaseData.put("version",releaseData.optString("version").substring(0,Math.min(60,releaseData.optString("version").length())));JSONObject currentData=getStoredRelease(context);String key=releaseKey(releaseData);if(currentData==null||!releaseKey(currentData).equals(key)){abandonStaleSession(context);clearDownloads(context);prefs.edit().putString("release",releaseData.toString()).remove("attempted").putString("phase","available").apply();}prefs.edit().putString("release",releaseData.toString()).putLong("confirmed_at",now).apply();if(!key.equals(prefs.getString("noticed75",""))){showUpdateNotification(context);prefs.edit().putString("noticed75",key).apply();}prepareRelease(context,manual);}}}else prepareRelease(context,manual);}
    // Downloads and verifies the release APK; background runs wait for an unmetered network.
    public static void prepareRelease(Context context,boolean manual)throws IOException,NoSuchAlgorithmException,JSONException{JSONObject update=getStoredRelease(context);if(update==null)return;File file=getReleaseFile(context,update);if(!file.isFile()){if(!manual&&!getPrefs(context).getBoolean("automatic",true)){setPhase(context,"available","يتوفر إصدار أحدث. اضغط تحميل التحديث الآن عندما يناسبك.");return;}if(!manual){boolean wifi=false;try{ConnectivityManager manager=context.getSystemService(ConnectivityManager.class);Network network=manager==null?null:manager.getActiveNetwork();wifi=network!=null&&!manager.isActiveNetworkMetered();}catch(Exception ignored){}if(!wifi){setPhase(context,"waiting_wifi","سيُنزّ َل التحديث تلقائيًا عند الاتصال بواي فاي غير محدود.".replace("ّ َ","َّ").replace("زَّ","زّ"+"َ"));return;}}setPhase(context,"downloading","جارٍ تنزيل التحديث والتحقق منه…");File directory=new File(context.getFilesDir(),DIRECTORY);if(!directory.isDirectory()&&!directory.mkdirs())throw new IOException("directory");long size=update.getLong("size");if(directory.getUsableSpace()<size*2+HEAD)throw new IOException("space");String url=update.getString("url");String sha=update.getString("sha256");String current=PrayerAlerts.sanitizeApkUrl(url);if(current.isEmpty()||size<100_000||size>LIMIT||sha==null||!sha.matches("(?i)[a-f0-9]{64}"))throw new IOException("metadata");File temporary=new File(file.getPath()+".part");HttpURLConnection connection=null;try{boolean redirected=false;for(int hops=0;hops<4;hops++){connection=(HttpURLConnection)new URL(current).openConnection();connection.setConnectTimeout(CONNECT);connection.setReadTimeout(READ);connection.setUseCaches(false);connection.setInstanceFollowRedirects(false);connection.setRequestProperty("Accept-Encoding","identity");int code=connection.getResponseCode();if(code>=300&&code<=399){String location=connection.getHeaderField("Location");current=location==null?"":PrayerAlerts.sanitizeApkUrl(new URL(new URL(current),location).toString());connection.disconnect();if(current.isEmpty())throw new IOException("redirect");continue;}if(code!=HttpURLConnection.HTTP_OK)throw new IOException("HTTP");redirected=true;break;}if(!redirected)throw new IOException("redirect limit");long declared=connection.getContentLengthLong();if(declared>0&&declared!=size)throw new IOException("length");long deadline=System.nanoTime()+TIMEOUT*1_000_000L;MessageDigest digest=MessageDigest.getInstance("SHA-256");long copied=0;try(InputStream source=connection.getInputStream();FileOutputStream output=new FileOutputStream(temporary)){byte[] buffer=new byte[BUFFER];for(int read;(read=source.read(buffer))!=-1;){if(Thread.currentThread().isInterrupted()||System.nanoTime()>deadline)throw new IOException("bounds");copied+=read;if(copied>size||copied>LIMIT)throw new IOException("bounds");digest.update(buffer,0,read);output.write(buffer,0,read);}output.getFD().sync();}StringBuilder hash=new StringBuilder();for(byte value:digest.digest())hash.append(String.format(Locale.ROOT,"%02x",value&255));if(size!=copied||!sha.toLowerCase(Locale.ROOT).equals(hash.toString().toLowerCase(Locale.ROOT)))throw new IOException("hash");if(!temporary.renameTo(file))throw new IOException("commit");}finally{if(connection!=null)connection.disconnect();temporary.delete();}if(!verifyArchive(context,file,update)){file.delete();throw new IOException("archive");}setPhase(context,"ready","التحديث جاهز ومتحقق منه. اضغط لتثبيته عبر واجهة Android الرسمية بموافقتك.");if(!paused)showUpdateNotification(context);return;}if(!verifyArchive(context,file,update)){file.delete();throw new IOException("archive");}String currentStatus=getPrefs(context).getString(PHASE,"");if(currentStatus.equals("installing")){int sessionId=getPrefs(context).getInt("session",-1);if(sessionId<0||context.getPackageManager().getPackageInstaller().getSessionInfo(sessionId)==null||System.currentTimeMillis()-getPrefs(context).getLong("session_started",0)>30*60*1000){abandonStaleSession(context);currentStatus="ready";}}if(currentStatus.equals("confirmation")||currentStatus.equals("installing"))return;setPhase(context,"ready","التحديث جاهز ومتحقق منه. اضغط لتثبيته عبر واجهة Android الرسمية بموافقتك.");}
    /**
     * Re-verifies the stored file right before installing, because the file on disk may have
     * changed since it was downloaded, and throws "not ready" if the release, the install
     * permission or the archive check fails. The session id, nonce and start time are saved before
     * writing. This lets prepareRelease treat an "installing" phase older than 30 minutes, or one
     * whose session no longer exists, as stale. Using the session id as the PendingIntent request
     * code keeps each session's result intent distinct. FLAG_MUTABLE on API 31+ lets the installer
     * add its status extras. Any failure abandons the session and clears its keys before
     * rethrowing.
     */
    public static void startInstallSession(Context context)throws java.io.IOException,org.json.JSONException{JSONObject pending=getStoredRelease(context);if(pending==null||!canRequestInstall(context)||!verifyArchive(context,getReleaseFile(context,pending),pending))throw new IOException("not ready");abandonStaleSession(context);pendingIntent=null;android.content.pm.PackageInstaller installer=context.getPackageManager().getPackageInstaller();android.content.pm.PackageInstaller.SessionParams params=new android.content.pm.PackageInstaller.SessionParams(android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL);params.setAppPackageName(PACKAGE);params.setSize(pending.getLong("size"));params.setAppLabel("الصحيفة الرقمية");if(Build.VERSION.SDK_INT>=31)params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);if(Build.VERSION.SDK_INT>=33)params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE);int sessionId=installer.createSession(params);String nonce=UUID.randomUUID().toString();getPrefs(context).edit().putInt("session",sessionId).putString("session_nonce",nonce).putBoolean("manual_session",true).putLong("session_started",System.currentTimeMillis()).apply();setPhase(context,"installing","جارٍ فتح تثبيت التحديث…");try(android.content.pm.PackageInstaller.Session session=installer.openSession(sessionId);InputStream source=new FileInputStream(getReleaseFile(context,pending));OutputStream output=session.openWrite("base.apk",0,pending.getLong("size"))){byte[] buffer=new byte[BUFFER];for(int read;(read=source.read(buffer))!=-1;)output.write(buffer,0,read);session.fsync(output);output.close();Intent result=new Intent(context,UpdateResult69.class).setAction(ACTION).putExtra("session69",sessionId).putExtra("nonce69",nonce);session.commit(PendingIntent.getBroadcast(context,sessionId,result,(Build.VERSION.SDK_INT>=31?PendingIntent.FLAG_MUTABLE:0)|PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());}catch(Exception e){abandonStaleSession(context);throw e;}}
    /**
     * Parses the stored release and returns it only if CacheDatabase.isValidRelease accepts its
     * package, code, url, hash and size. A parse error or a rejection yields null, so callers
     * treat both as no pending update.
     */
    public static JSONObject getStoredRelease(Context context){try{JSONObject value=new JSONObject(getPrefs(context).getString("release","{}"));if(CacheDatabase.isValidRelease(PACKAGE,value.optLong("code"),value.optString("url"),value.optString("sha256"),value.optLong("size")))return value;}catch(Exception ignored){}return null;}
    /**
     * The file name is the release key, e.g. code 76 with hash "ab…" gives "76-ab….apk", so a new
     * code or hash never reuses an old file.
     */
    public static File getReleaseFile(Context context,JSONObject release){return new File(new File(context.getFilesDir(),DIRECTORY),releaseKey(release)+".apk");}
    /**
     * Reports only that the file exists; it does not re-hash or re-check signatures, so "ready" in
     * getStatus can be true before verifyArchive runs again.
     */
    public static boolean isDownloaded(Context context){JSONObject release=getStoredRelease(context);return release!=null&&getReleaseFile(context,release).isFile();}
    /**
     * The key joins code and lowercase hash. refreshRelease compares it to detect a changed
     * release and to post one notification per release via "noticed75". A missing code gives "0-"
     * plus the hash.
     */
    public static String releaseKey(JSONObject release){return release.optLong("code")+"-"+release.optString("sha256");}
    /**
     * Deletes every regular file in the update folder, including leftover ".part" files; listFiles
     * returns null when the folder does not exist, which is skipped.
     */
    public static void clearDownloads(Context context){File directory=new File(context.getFilesDir(),DIRECTORY);File[] files=directory.listFiles();if(files!=null)for(File file:files)if(file.isFile())file.delete();}
    /**
     * Opens the store listing by intent; an exception, such as no app able to handle the intent,
     * is swallowed.
     */
    public static void openStorePage(Activity activity){try{activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id="+PACKAGE)));}catch(Exception ignored){}}
    /**
     * For Play installs it copies InAppUpdater.pendingState through a toString round trip while
     * holding the InAppUpdater.class lock, so the shared object is never changed here, then
     * defaults the phase to "store". For sideloaded copies it builds the status from preferences
     * and the stored release. "can_auto" is always false, and "ready" reflects only that the file
     * exists. An exception while filling either object stops further puts: the Play branch falls
     * back to an empty object, and the sideloaded branch returns whatever fields were set before
     * the failure.
     */
    public static JSONObject getStatus(Context context){if(!isSideloaded(context)){synchronized(InAppUpdater.class){try{JSONObject state=new JSONObject(InAppUpdater.pendingState.toString()).put("direct",false).put("enabled",true).put("permission",false).put("can_auto",false);if(!state.has(PHASE))state.put(PHASE,"store").put("message","يجري التحقق من الإصدارات عبر Google Play.");return state;}catch(Exception ignored){}}return new JSONObject();}JSONObject status=new JSONObject();JSONObject update=getStoredRelease(context);try{status.put("direct",isSideloaded(context)).put("enabled",getPrefs(context).getBoolean("automatic",true)).put("permission",canRequestInstall(context)).put(PHASE,isSideloaded(context)?getPrefs(context).getString(PHASE,"idle"):"store").put("message",isSideloaded(context)?getPrefs(context).getString(REASON,"يتحقق التطبيق تلقائيًا من التحديثات."):"تحديث هذه النسخة تديره Google Play وإعدادات التحديث التلقائي في هاتفك.").put("ready",isDownloaded(context)).put("available",update!=null).put("version",update==null?"":update.optString("version")).put("code",update==null?0:update.optLong("code")).put("can_auto",false).put("notes",update==null?"":update.optString("notes")).put("important",update!=null&&update.optBoolean("important")).put("title",update==null?"تحديث تطبيق الصحيفة الرقمية":update.optString("title")).put("release_message",update==null?"":update.optString("message")).put("fallback_url",getFallbackUrl(context));}catch(Exception ignored){}return status;}
    /**
     * Reads "fallback_url" from the last stored policy and passes it through
     * PrayerAlerts.sanitizeReaderUrl. If the stored policy cannot be parsed or anything throws,
     * the fixed default is returned instead.
     */
    public static String getFallbackUrl(Context context){try{return PrayerAlerts.sanitizeReaderUrl(new JSONObject(getPrefs(context).getString("policy75","{}")).optString("fallback_url"));}catch(Exception error){return "https://news.example/?nabaa_app=reader";}}
    /**
     * Play installs go to the store listing. Sideloaded copies open the fallback page, and
     * CATEGORY_BROWSABLE limits handlers to ones that accept browsable links. Nothing is installed
     * here, and launch failures are ignored.
     */
    public static void openUpdate(Activity activity){if(!isSideloaded(activity)){openStorePage(activity);return;}String url=getFallbackUrl(activity);try{activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));}catch(Exception ignored){}}
    /**
     * Posts nothing unless a valid release is stored and, on API 33+, POST_NOTIFICATIONS is
     * granted. The channel reuses the PREFS id, and creating an existing channel again does not
     * reset it. The fixed id replaces any earlier update notification, and setOnlyAlertOnce keeps
     * it from alerting again on each update. Tapping opens UpdateInstall69 through an immutable
     * PendingIntent. All errors are swallowed.
     */
    public static void showUpdateNotification(Context context){if(getStoredRelease(context)==null)return;try{if(Build.VERSION.SDK_INT>=33&&context.checkSelfPermission("android.permission.POST_NOTIFICATIONS")!=PackageManager.PERMISSION_GRANTED)return;NotificationManager manager=context.getSystemService(NotificationManager.class);if(manager==null)return;if(Build.VERSION.SDK_INT>=26){ChannelSetup.prepare();manager.createNotificationChannel(new NotificationChannel(PREFS,"تحديثات التطبيق",NotificationManager.IMPORTANCE_DEFAULT));}PendingIntent action=PendingIntent.getActivity(context,NOTIFICATION,new Intent(context,UpdateInstall69.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);manager.notify(NOTIFICATION,(Build.VERSION.SDK_INT>=26?new Notification.Builder(context,PREFS):new Notification.Builder(context)).setSmallIcon(R.drawable.push_icon).setContentTitle("إصدار جديد من الصحيفة الرقمية").setContentText("اضغط لإتمام تحديث التطبيق بأمان.").setContentIntent(action).setAutoCancel(true).setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PRIVATE).build());}catch(Exception ignored){}}
    /**
     * apply writes to disk asynchronously but updates the in-memory preferences at once, so a
     * receiver of the broadcast already sees the new phase and message.
     */
    public static void setPhase(Context context,String phase,String reason){getPrefs(context).edit().putString(PHASE,phase).putString(REASON,reason).apply();sendUpdateBroadcast(context);}
    /**
     * setPackage restricts delivery to receivers inside this app.
     */
    public static void sendUpdateBroadcast(Context context){context.sendBroadcast(new Intent(UPDATE).setPackage(context.getPackageName()));}
    /**
     * Abandons the recorded session if there is one, ignoring errors such as an already finished
     * session, and always clears the id and nonce. A late result whose nonce no longer matches can
     * then be told apart. "manual_session" and "session_started" are left in place.
     */
    public static void abandonStaleSession(Context context){int sessionId=getPrefs(context).getInt("session",-1);if(sessionId>=0){try{context.getPackageManager().getPackageInstaller().abandonSession(sessionId);}catch(Exception ignored){}}getPrefs(context).edit().remove("session").remove("session_nonce").apply();}
    /**
     * Returns to idle: drops any session, deletes downloaded files, forgets the release and
     * "attempted", cancels the update notification and broadcasts the change. refreshRelease calls
     * this when the policy disables updates or no newer code is offered.
     */
    public static void resetUpdateState(Context context){abandonStaleSession(context);clearDownloads(context);getPrefs(context).edit().remove("release").remove("attempted").putString(PHASE,"idle").putString(REASON,"أنت تستخدم أحدث نسخة منشورة.").apply();NotificationManager manager=context.getSystemService(NotificationManager.class);if(manager!=null)manager.cancel(NOTIFICATION);sendUpdateBroadcast(context);}
    // Accepts the APK only if size, hash, package, version and signing certificates match.
    public static boolean verifyArchive(Context context,File file,JSONObject metadata){try{if(!file.isFile()||file.length()!=metadata.getLong("size"))return false;MessageDigest digest=MessageDigest.getInstance("SHA-256");try(InputStream input=new FileInputStream(file)){byte[] buffer=new byte[BUFFER];for(int read;(read=input.read(buffer))!=-1;)digest.update(buffer,0,read);}StringBuilder hash=new StringBuilder();for(byte value:digest.digest())hash.append(String.format(Locale.ROOT,"%02x",value&255));if(!hash.toString().equalsIgnoreCase(metadata.getString("sha256")))return false;PackageManager manager=context.getPackageManager();int flags=Build.VERSION.SDK_INT>=28?PackageManager.GET_SIGNING_CERTIFICATES:PackageManager.GET_SIGNATURES;PackageInfo downloaded=manager.getPackageArchiveInfo(file.getPath(),flags);PackageInfo installed=manager.getPackageInfo(context.getPackageName(),flags);if(downloaded==null||!metadata.optString("version").equals(downloaded.versionName)||!PACKAGE.equals(downloaded.packageName)||(Build.VERSION.SDK_INT>=28?downloaded.getLongVersionCode():downloaded.versionCode)!=metadata.getLong("code")||(Build.VERSION.SDK_INT>=28?downloaded.getLongVersionCode():downloaded.versionCode)<=(Build.VERSION.SDK_INT>=28?installed.getLongVersionCode():installed.versionCode)||downloaded.applicationInfo==null||downloaded.applicationInfo.minSdkVersion>Build.VERSION.SDK_INT)return false;HashSet<String> currentSigners=signatureHashes(installed);HashSet<String> downloadedSigners=signatureHashes(downloaded);return !currentSigners.isEmpty()&&currentSigners.equals(downloadedSigners);}catch(Exception ignored){}return false;}
    /**
     * Collects a SHA-256 hex digest of each signing certificate into a set, so comparison ignores
     * order and duplicates. On API 28+ it uses the APK content signers, and a missing signingInfo
     * yields an empty set. verifyArchive rejects an empty set for the installed app, so two
     * unsigned results never count as a match.
     */
    public static HashSet<String> signatureHashes(PackageInfo info)throws NoSuchAlgorithmException{Signature[] signatures=null;if(Build.VERSION.SDK_INT>=28)signatures=info.signingInfo==null?null:info.signingInfo.getApkContentsSigners();else signatures=info.signatures;HashSet<String> values=new HashSet<>();if(signatures!=null){for(Signature signature:signatures){MessageDigest digest=MessageDigest.getInstance("SHA-256");byte[] hash=digest.digest(signature.toByteArray());values.add(toHex(hash));}}return values;}
    /**
     * Masking with 255 turns a negative byte into its unsigned value, so -1 becomes "ff" rather
     * than a sign-extended string, and each byte always gives two lowercase digits.
     */
    public static String toHex(byte[] value){StringBuilder hex=new StringBuilder();for(byte current:value)hex.append(String.format(Locale.ROOT,"%02x",current&255));return hex.toString();}
}
