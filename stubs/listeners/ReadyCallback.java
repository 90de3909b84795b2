// Stand-in for UMP's consent-info-update success listener.
package listeners;

public interface ReadyCallback {
    void onReady();
}
