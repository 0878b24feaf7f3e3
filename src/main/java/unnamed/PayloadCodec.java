/*
 * Turns raw payload bytes back into a Payload message. The checked protobuf parse error becomes an
 * unchecked IllegalArgumentException.
 */
package unnamed;

import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Reads the payload bytes a {@code CallParty} carries through a parcel back into a
 * {@link PayloadMessages.Payload}.
 */
public final class PayloadCodec {

    private PayloadCodec() {
    }

    /**
     * Decodes the bytes of a payload.
     *
     * @throws IllegalArgumentException if the bytes are not a payload message
     */
    public static PayloadMessages.Payload decode(byte[] bytes) {
        try {
            // Parsing starts from the shared default instance through the WireMessage helper.
            return PayloadMessages.Payload.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException("not a payload", e);
        }
    }
}
