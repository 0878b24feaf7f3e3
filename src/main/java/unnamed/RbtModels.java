/*
 * Holds two local types: the Mode enum, which maps stored integer values back to a selection mode
 * by scanning its constants, and ContactEntry, a two-string message serialized with the same
 * tag-and-presence-bit scheme as the wire messages, number as field 1 and name as field 2.
 */
package unnamed;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;

/**
 * Types that stay on this device: the selection mode of a call party and a favourite contact.
 */
public final class RbtModels {
    private RbtModels() {
    }

    /** Holds the selection mode of a call party. */
    public static final class Selection {
        private Selection() {
        }

        /** Which setting a selection uses, by its value. */
        public enum Mode {
            DEFAULT(0), CALLER(1), GROUP(2);

            /**
             * Stored value of the mode; fromValue inverts it.
             */
            public final int value;

            Mode(int value) {
                this.value = value;
            }

            /** The mode of this value, or null for none. */
            public static Mode fromValue(int value) {
                // Linear scan over three constants: fromValue(2) returns GROUP, and an unknown
                // value such as 5 returns null, so callers must handle null.
                for (Mode mode : values()) {
                    if (mode.value == value) {
                        return mode;
                    }
                }
                return null;
            }
        }
    }

    /** A favourite contact: number and name. */
    public static final class ContactEntry extends WireMessage<ContactEntry, ContactEntry.Builder> {
        private static final ContactEntry DEFAULT_INSTANCE = new ContactEntry();

        public String number = "";
        public String name = "";

        public static ContactEntry getDefaultInstance() { return DEFAULT_INSTANCE; }
        /**
         * Decodes bytes starting from the shared empty instance.
         */
        public static ContactEntry parseFrom(byte[] data) throws InvalidProtocolBufferException { return parse(DEFAULT_INSTANCE, data); }
        public static Builder newBuilder() { return new Builder(); }
        public String getNumber() { return number; }
        public String getName() { return name; }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            // Only present fields are written, so an entry with just a number serializes without
            // the name.
            if (has(1)) out.writeString(1, number);
            if (has(2)) out.writeString(2, name);
        }

        @Override
        protected boolean readField(int tag, CodedInputStream in) throws IOException {
            switch (tag) {
                // Tag 10 is field 1 and tag 18 field 2, both length-delimited strings; other tags
                // return false.
                case 10: number = in.readString(); break;
                case 18: name = in.readString(); break;
                default: return false;
            }
            // Sets bit 1 for the number and bit 2 for the name, as setNumber and setName do.
            bitField |= 1 << ((tag >>> 3) - 1);
            return true;
        }

        @Override
        public Builder newBuilderForType() { return new Builder(); }

        @Override
        public ContactEntry getDefaultInstanceForType() { return DEFAULT_INSTANCE; }

        /** Builds a ContactEntry; every field has a setter. */
        public static final class Builder extends WireMessage.Builder<ContactEntry, Builder> {
            Builder() { super(new ContactEntry()); }
            public Builder setNumber(String value) { instance.number = value; instance.bitField |= 1; return this; }
            public Builder setName(String value) { instance.name = value; instance.bitField |= 2; return this; }
        }
    }
}
