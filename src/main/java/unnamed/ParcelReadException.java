/*
 * A runtime error for a bad parcel read, with the parcel's read position and data size added to
 * the message, e.g. "bad header Parcel: pos=12 size=40".
 */
package unnamed;

import android.os.Parcel;

public class ParcelReadException extends RuntimeException {
    public ParcelReadException(String message, Parcel parcel) {
        super(new StringBuilder(String.valueOf(message).length() + 41)
                .append(message)
                .append(" Parcel: pos=")
                .append(parcel.dataPosition())
                .append(" size=")
                .append(parcel.dataSize())
                .toString());
    }
}
