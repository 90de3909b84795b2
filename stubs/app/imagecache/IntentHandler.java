// Stand-in for Firebase Messaging's intent service body: handles one delivered intent.
package app.imagecache;

import android.content.Intent;

public interface IntentHandler {
    void handleIntent(Intent intent);
}
