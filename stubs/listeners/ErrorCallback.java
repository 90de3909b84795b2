// Stand-in for UMP's consent-info-update failure listener.
package listeners;

public interface ErrorCallback {
    void onFailed();
}
