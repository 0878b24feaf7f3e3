/*
 * Defines a one-field protobuf message that carries opaque bytes, with hand-written serialization
 * on top of WireMessage. writeTo emits field 1 only when its presence bit is set, readField fills
 * the field from tag 10 and sets that bit, and the Builder sets the value and the bit together.
 * parseFrom and getDefaultInstance share one default instance.
 */
package unnamed;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;

/**
 * Wire message of a call party's payload (CallParty, only on this device).
 */
public final class PayloadMessages {
    private PayloadMessages() {
    }

    /** The payload of a call party, kept as the bytes it came with. */
    public static final class Payload extends WireMessage<Payload, Payload.Builder> {
        private static final Payload DEFAULT_INSTANCE = new Payload();

        public ByteString data = ByteString.EMPTY;

        public static Payload getDefaultInstance() { return DEFAULT_INSTANCE; }
        public static Payload parseFrom(byte[] data) throws InvalidProtocolBufferException { return parse(DEFAULT_INSTANCE, data); }
        public static Builder newBuilder() { return new Builder(); }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            // An unset field is not written, so a message without data serializes to zero bytes.
            if (has(1)) out.writeBytes(1, data);
        }

        @Override
        protected boolean readField(int tag, CodedInputStream in) throws IOException {
            switch (tag) {
                // Tag 10 is field number 1 with the length-delimited wire type, since 1 << 3 | 2
                // is 10; any other tag returns false for the base class to handle.
                case 10: data = in.readBytes(); break;
                default: return false;
            }
            // The presence bit comes from the field number: 10 >>> 3 is field 1, which sets bit 0,
            // the same bit that setData sets.
            bitField |= 1 << ((tag >>> 3) - 1);
            return true;
        }

        @Override
        public Builder newBuilderForType() { return new Builder(); }

        @Override
        public Payload getDefaultInstanceForType() { return DEFAULT_INSTANCE; }

        /** Builds a Payload; every field has a setter. */
        public static final class Builder extends WireMessage.Builder<Payload, Builder> {
            Builder() { super(new Payload()); }
            public Builder setData(ByteString value) { instance.data = value; instance.bitField |= 1; return this; }
        }
    }
}
