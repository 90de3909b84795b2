/*
 * Parcel exception subtype built from a message alone.
 */
package app.runtime;

public final class StringException extends ParcelException {
    public StringException(String str) {
        super(str, 0);
    }
}
