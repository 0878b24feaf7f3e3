/*
 * Defines the config messages with the tag-and-presence-bit scheme used by the other messages: a
 * ConfigPayload holds a list of ConfigEntry messages under field 1, each entry holding a key
 * string in field 1 and a value string in field 2. Parsing starts from the payload's default
 * instance and decodes each nested entry from the entry's default instance.
 */
package unnamed;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.List;

/**
 * Wire messages of the client config (GET /config/client/default): a payload of key/value entries, every value a
 * string (RemoteConfig parses them).
 */
public final class RemoteConfigResponse {
    private RemoteConfigResponse() {
    }

    /** The whole config. */
    public static final class ConfigPayload extends WireMessage<ConfigPayload, ConfigPayload.Builder> {
        private static final ConfigPayload DEFAULT_INSTANCE = new ConfigPayload();

        /**
         * Entries keep wire order; a key that appears twice stays as two entries.
         */
        public List<ConfigEntry> entries = none();

        public static ConfigPayload getDefaultInstance() { return DEFAULT_INSTANCE; }
        public static Parser<ConfigPayload> parser() { return DEFAULT_INSTANCE.getParserForType(); }
        /**
         * Decodes a whole payload from bytes; malformed input raises
         * InvalidProtocolBufferException.
         */
        public static ConfigPayload parseFrom(byte[] data) throws InvalidProtocolBufferException { return parse(DEFAULT_INSTANCE, data); }
        public static Builder newBuilder() { return new Builder(); }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            // Every entry is written as field 1, with no presence check, so an empty list writes
            // nothing.
            for (ConfigEntry item : entries) {
                writeMessage(out, 1, item);
            }
        }

        @Override
        protected boolean readField(int tag, CodedInputStream in) throws IOException {
            switch (tag) {
                // Tag 10 is field 1 with wire type 2; each occurrence appends one decoded entry.
                case 10: entries = append(entries, readMessage(in, ConfigEntry.getDefaultInstance())); break;
                // Unknown tags return false without touching bitField.
                default: return false;
            }
            // Field 1 sets bit value 1, though writeTo does not consult it for the list.
            bitField |= 1 << ((tag >>> 3) - 1);
            return true;
        }

        @Override
        public Builder newBuilderForType() { return new Builder(); }

        @Override
        public ConfigPayload getDefaultInstanceForType() { return DEFAULT_INSTANCE; }

        /** Builds a ConfigPayload; every field has a setter. */
        public static final class Builder extends WireMessage.Builder<ConfigPayload, Builder> {
            Builder() { super(new ConfigPayload()); }
            /**
             * Adding entries sets no presence bit.
             */
            public Builder addEntries(ConfigEntry value) { instance.entries = append(instance.entries, value); return this; }
        }
    }

    /** One setting: key = 1, value = 2. RemoteConfig writes the decoded strings back into both. */
    public static final class ConfigEntry extends WireMessage<ConfigEntry, ConfigEntry.Builder> {
        private static final ConfigEntry DEFAULT_INSTANCE = new ConfigEntry();

        public String key = "";
        public String value = "";

        public static ConfigEntry getDefaultInstance() { return DEFAULT_INSTANCE; }
        public static Builder newBuilder() { return new Builder(); }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            // An entry read with only a key writes only field 1; its value stays the empty
            // default.
            if (has(1)) out.writeString(1, key);
            if (has(2)) out.writeString(2, value);
        }

        @Override
        protected boolean readField(int tag, CodedInputStream in) throws IOException {
            switch (tag) {
                // Tags 10 and 18 are the key and value as length-delimited strings.
                case 10: key = in.readString(); break;
                case 18: value = in.readString(); break;
                default: return false;
            }
            // Key sets bit 1 and value bit 2, as setKey and setValue do.
            bitField |= 1 << ((tag >>> 3) - 1);
            return true;
        }

        @Override
        public Builder newBuilderForType() { return new Builder(); }

        @Override
        public ConfigEntry getDefaultInstanceForType() { return DEFAULT_INSTANCE; }

        /** Builds a ConfigEntry; every field has a setter. */
        public static final class Builder extends WireMessage.Builder<ConfigEntry, Builder> {
            Builder() { super(new ConfigEntry()); }
            public Builder setKey(String value) { instance.key = value; instance.bitField |= 1; return this; }
            public Builder setValue(String value) { instance.value = value; instance.bitField |= 2; return this; }
        }
    }
}
