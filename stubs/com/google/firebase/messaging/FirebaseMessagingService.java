// Stand-in for Firebase Messaging's service: the host calls c(message) for each push and d() for a new token.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import push.PushMessage;

public abstract class FirebaseMessagingService extends Service {
    /** A push message arrived. */
    public void c(PushMessage message) {}

    /** A new registration token was issued. */
    public void d() {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
