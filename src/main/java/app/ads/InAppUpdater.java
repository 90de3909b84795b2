/*
 * Wraps a Play Core update manager to look up update info, complete a downloaded update and start
 * the update flow. It reports progress to the rest of the app through shared JSON state and a
 * broadcast limited to this package. The constructor builds the shared client once under the
 * factory lock, takes its manager and registers an UpdateHolder as listener. requestUpdate and
 * checkDownloadedUpdate both post work to the update binder, or fall back to a task already failed
 * with code -9 when no binder is bound, and attach main-thread listeners. broadcastState writes
 * pendingState, which checkDownloadedUpdate later reads.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.ads.task.PlayCoreLogger;
import app.runtime.UpdateCallback;

import appcontext.UpdateContext;

import playerrors.UpdateException;


import tasks.PlayTask;
import tasks.TaskCompletionSource;
import tasks.TaskExecutors;

import playupdate.AppUpdateInfo;
import playupdate.PlayCoreClient;
import playupdate.PlayCoreFactory;
import playupdate.PlayUpdateManager;
import playupdate.UpdateFlowOptions;
import playupdate.UpdateListenerRegistry;
import playupdate.UpdateService;
import playupdate.UpdateTask;

import playbinder.UpdateBinder;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ma.nabaa.android.MainActivity;

import org.json.JSONObject;

/**
 * Drives the Google Play in-app update flow for MainActivity. The current
 * instance is only held through a WeakReference, so older MainActivity
 * instances are not kept alive by it.
 */
public final class InAppUpdater {
    public static final ExecutorService updateExecutor=Executors.newSingleThreadExecutor();
    public static WeakReference<InAppUpdater> currentInstance=new WeakReference<>(null);
    /**
     * Process-wide state shared by all instances; broadcastState writes it under the
     * InAppUpdater.class lock and checkDownloadedUpdate reads its phase.
     */
    public static final JSONObject pendingState=new JSONObject();
    public long lastUpdateCheck;
    public boolean installInProgress;
    public boolean disabled;
    public JSONObject lastInfo;
    public JSONObject lastState;
    public final UpdateHolder updateListener;
    public final MainActivity activity;
    public final PlayUpdateManager updateManager;

    public InAppUpdater(MainActivity activity){
        lastInfo=new JSONObject();
        lastState=new JSONObject();
        updateListener=new UpdateHolder(this);
        this.activity=activity;
        PlayCoreClient client;
        // Lazily creates the shared Play Core client on first use.
        synchronized(PlayCoreFactory.class){
            if(PlayCoreFactory.instance==null){
                Context applicationContext=activity.getApplicationContext();
                // The application context is used when it is available, so the shared client does
                // not reference this activity; the activity itself is the fallback only when that
                // context is null.
                UpdateContext updateContext=new UpdateContext(applicationContext!=null?applicationContext:activity);
                PlayCoreFactory.instance=new PlayCoreClient(updateContext);
            }
            client=PlayCoreFactory.instance;
        }
        this.updateManager=(PlayUpdateManager)client.managerProvider.get();
        // Each new updater replaces the static reference, so checkDownloadedUpdate acts on the
        // most recently constructed one while it is still reachable.
        currentInstance=new WeakReference<>(this);
        // Locks the manager and then its registry, in that order, and refreshRegistration runs
        // while both locks are held.
        synchronized(updateManager){
            UpdateListenerRegistry registry=updateManager.registry;
            synchronized(registry){
                registry.logger.log("registerListener");
                registry.listeners.add(updateListener);
                registry.refreshRegistration();
            }
        }
    }

    public static void checkDownloadedUpdate(Activity activity){
        InAppUpdater updater=currentInstance.get();
        // With no live updater, the store page is opened instead of querying Play.
        if(updater==null){UpdateManager.openStorePage(activity);return;}
        // Only the phase "downloaded" completes the update here; any other phase, including a
        // missing one, falls through to a fresh update request.
        if("downloaded".equals(pendingState.optString("phase"))){
            PlayUpdateManager manager=updater.updateManager;
            UpdateService service=manager.service;
            String packageName=manager.context.getPackageName();
            UpdateBinder binder=service.binder;
            PlayTask task;
            // Without a bound binder no request is sent: the task is created already failed with
            // code -9, and the error is logged only when the PlayCore tag allows ERROR level.
            if(binder==null){
                PlayCoreLogger logger=UpdateService.logger;
                Object[] args={-9};
                if(Log.isLoggable("PlayCore",Log.ERROR))Log.e("PlayCore",PlayCoreLogger.format(logger.tag,"onError(%d)",args));
                task=PlayCoreFactory.failedTask(new UpdateException(-9));
            }else{
                UpdateService.logger.log("completeUpdate(%s)",packageName);
                TaskCompletionSource source=new TaskCompletionSource();
                // The request is wrapped in a call that is posted to the binder's handler, and
                // that work settles source.task.
                UpdateTask request=new UpdateTask(service,source,source,packageName,1);
                UpdateTask call=new UpdateTask(binder,source,source,request,2);
                binder.getHandler().post(call);
                task=source.task;
            }
            // Only failure gets a listener, UpdateCallback with code 11 on the main thread; a
            // successful completion triggers nothing here.
            UpdateCallback callback=new UpdateCallback(11,updater);
            task.addFailureListener(TaskExecutors.MAIN_THREAD,callback);
            return;
        }
        // Passes true so the listeners know the request came from this check path.
        updater.requestUpdate(true);
    }

    public final void requestUpdate(boolean fromCheck){
        // Returns before creating any task while the updater is disabled or an install is in
        // progress.
        if(disabled||installInProgress)return;
        PlayUpdateManager manager=updateManager;
        UpdateService service=manager.service;
        String packageName=manager.context.getPackageName();
        UpdateBinder binder=service.binder;
        PlayTask task;
        if(binder==null){
            PlayCoreLogger logger=UpdateService.logger;
            Object[] args={-9};
            if(Log.isLoggable("PlayCore",Log.ERROR))Log.e("PlayCore",PlayCoreLogger.format(logger.tag,"onError(%d)",args));
            task=PlayCoreFactory.failedTask(new UpdateException(-9));
        }else{
            UpdateService.logger.log("requestUpdateInfo(%s)",packageName);
            TaskCompletionSource source=new TaskCompletionSource();
            UpdateTask request=new UpdateTask(service,source,packageName,source);
            UpdateTask call=new UpdateTask(binder,source,source,request,2);
            binder.getHandler().post(call);
            task=source.task;
        }
        // Action 0 handles the info result, action 1 handles the failure; both run on
        // TaskExecutors.MAIN_THREAD.
        UpdateListener successListener=new UpdateListener(this,fromCheck,0);
        task.addSuccessListener(TaskExecutors.MAIN_THREAD,successListener);
        task.addFailureListener(TaskExecutors.MAIN_THREAD,new UpdateListener(this,fromCheck,1));
    }

    public final void broadcastState(String phase,String message,boolean available){
        if(disabled)return;
        // Every call overwrites all five keys, and ready is derived from phase: "downloaded" gives
        // true and any other phase gives false. JSON errors are ignored and the broadcast is still
        // sent.
        synchronized(InAppUpdater.class){try{
            pendingState.put("phase",phase).put("message",message).put("available",available)
                    .put("ready","downloaded".equals(phase)).put("fallback_url","https://daily.example/?daily_app=reader");
        }catch(Exception ignored){}}
        // setPackage limits delivery to receivers in this app's own package.
        activity.sendBroadcast(new Intent("ma.nabaa.android.UPDATE69").setPackage(activity.getPackageName()));
    }

    public final void startUpdateFlow(AppUpdateInfo info,int type){
        try{
            UpdateFlowOptions options=UpdateFlowOptions.of(type);
            // The flow starts only when the activity and info exist, info has a pending intent for
            // these options, and that info has not been launched before; every other case, and any
            // exception, reports an error with available set to true.
            if(activity!=null&&info!=null&&info.getPendingIntent(options)!=null&&!info.launched){
                // Set before launching, so the same info object can never start the flow a second
                // time.
                info.launched=true;
                // The result comes back to the activity's onActivityResult with request code 7501.
                activity.startIntentSenderForResult(info.getPendingIntent(options).getIntentSender(),7501,null,0,0,0,null);
                return;
            }
            broadcastState("error","تعذر بدء تحديث Google Play. افتح صفحة المتجر.",true);
        }catch(Exception ignored){broadcastState("error","تعذر بدء تحديث Google Play. افتح صفحة المتجر.",true);}
    }
}
