// Stand-in for Firebase Messaging's remote message: the key/value data of one push.
package push;

import java.util.HashMap;
import java.util.Map;

public final class PushMessage {
    private final HashMap<String, String> data;

    public PushMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public HashMap<String, String> getData() {
        return data;
    }
}
