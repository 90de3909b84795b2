package app.imagecache;

import android.util.Pair;

import com.google.android.gms.internal.ads.nq;

import java.util.concurrent.ExecutorService;

import app.api.ApiClient;
import app.calls.CallBuilder;
import app.features.ApiFeature;
import app.installations.IdResult;
import app.installations.IdService;
import app.installations.IdSource;
import app.platform.AppInstance;
import app.platform.AppOptions;
import app.playcore.PlayCoreFactory;
import app.proxy.ServiceFeatures;
import app.proxy.ServiceRequest;
import app.remote.RemoteClient;
import app.runtime.MessagingContext;
import app.tasks.PlayTask;
import app.tasks.TaskCallback;

/**
 * The mode picks the behaviour. With 0, a string pair becomes a remote service call. Any other
 * value fetches the installation id first.
 */
public final class TaskContinuation implements TaskCallback {
    public final int mode;
    public final MessagingContext privateClient;
    public final ExecutorService privateExecutor;

    public TaskContinuation(MessagingContext messagingContext, ExecutorService executorService, int i) {
        this.mode = i;
        this.privateClient = messagingContext;
        this.privateExecutor = executorService;
    }

    @Override
    public final Object then(PlayTask playTask) {
        switch (this.mode) {
            case 0:
                PlayTask result;
                // The pair's first and second strings go into the request, together with the
                // resolved id, the API key and the app id.
                if (playTask.isSuccessful()) {
                    String str = (String) ((Pair) playTask.getResult()).first;
                    String str2 = (String) ((Pair) playTask.getResult()).second;
                    MessagingContext context = this.privateClient;
                    AppInstance app = (AppInstance) context.app;
                    app.ensureActive();
                    AppOptions options = app.options;
                    String str3 = options.appId;
                    app.ensureActive();
                    ServiceRequest request = new ServiceRequest(InstallationIdProvider.resolveId(app), options.apiKey, str3, str, str2);
                    ApiClient client = (RemoteClient) context.client;
                    CallBuilder builder = new CallBuilder();
                    builder.autoResolve = true;
                    builder.features = new ApiFeature[]{ServiceFeatures.defaultFeature};
                    builder.call = new nq(28, client, request);
                    // Auto-resolve is on, and the call requires only the default feature under
                    // method key 39001.
                    builder.methodKey = 39001;
                    result = client.execute(0, builder.build()).continueWith(this.privateExecutor, new ServiceTokenCallback(str, 2));
                } else {
                    // A failed input turns into a failed task with the same exception, so callers
                    // see the original cause.
                    result = PlayCoreFactory.forException(MessagingContext.exceptionOf(playTask));
                }
                return result;
            default:
                if (playTask.isSuccessful()) {
                    // On success, a fresh id fetch runs first, and its task continues with the
                    // context and the incoming result's value.
                    return ((IdService) ((IdSource) this.privateClient.installations)).fetchId().continueWithTask(this.privateExecutor, new ServiceTokenCallback(this.privateClient, ((IdResult) playTask.getResult()).value));
                }
                return PlayCoreFactory.forException(MessagingContext.exceptionOf(playTask));
        }
    }
}
