/*
 * Holds one FirebaseMessaging instance in a public final field that the constructor sets once.
 */
package app.imagecache;

import com.google.firebase.messaging.FirebaseMessaging;

public final class MessagingHolder {

    public final FirebaseMessaging messaging;

    public MessagingHolder(FirebaseMessaging firebaseMessaging) {
        this.messaging = firebaseMessaging;
    }
}
