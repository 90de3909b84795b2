// Stand-in for Play Core's install exception: a failed update request with its install error code (-9: no Play Store).
package playerrors;

public class UpdateException extends Exception {
    public UpdateException(int errorCode) {
        super("UpdateException(" + errorCode + ")");
    }
}
