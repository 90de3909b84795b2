// Stand-in for the background work library's network state tracker: its log tag and the two calls a network callback
// makes on one (NetworkCallbackDispatcher type 0). Nothing here builds one.
package app.constraints;

import logging.Logger;

public interface DeliveryLog {
    String TAG = Logger.makeTag("DeliveryLog");

    /** True when the active network offers internet. */
    Boolean readNetworkState();

    void setState(Object state);
}
