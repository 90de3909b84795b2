// Stand-in for the ads SDK's refresh callback: whether the user is present (unlocked the screen).
package callbacks;

public class RefreshCallback {
    public volatile boolean userPresent;
}
