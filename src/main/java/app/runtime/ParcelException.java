/*
 * Unchecked exception for parcel failures, whose constructors build the message from a code, a
 * plain string, a Parcel's current position and size, or a wrapped cause.
 */
package app.runtime;

import android.os.Parcel;


public class ParcelException extends RuntimeException {
    public ParcelException(int i) {
        super("r: " + i);
    }

    public ParcelException(String str) {
        super(str);
    }

    public ParcelException(String str, Parcel parcel) {
        // Only dataPosition and dataSize are read, so building the message does not move the
        // parcel.
        super(str + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
    }

    public ParcelException() {
    }

    public ParcelException(String str, int i) {
        super(str);
    }

    public ParcelException(String str, Throwable cause) {
        super(str, cause);
    }

    public ParcelException(Throwable cause) {
        super(cause);
    }
}
