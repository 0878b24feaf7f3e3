/*
 * Hand-written protobuf messages on top of WireMessage. writeTo emits each field under its field
 * number. readField decodes one field by its raw tag and records the field in bitField. Builders
 * fill a fresh instance through the same fields. A tag is the field number shifted left by three,
 * ORed with the wire type 2 used for strings and nested messages, so 10 is field 1 and 18 is field
 * 2. Each class keeps one shared default instance for parsing and for nested reads.
 */
package unnamed;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.List;

/**
 * Wire messages of the FAQ list.
 */
public final class FaqMessages {
    private FaqMessages() {
    }

    /** The FAQ list. */
    public static final class FaqResponse extends WireMessage<FaqResponse, FaqResponse.Builder> {
        private static final FaqResponse DEFAULT_INSTANCE = new FaqResponse();

        public List<FaqItem> items = none();

        public static FaqResponse getDefaultInstance() { return DEFAULT_INSTANCE; }
        public static Parser<FaqResponse> parser() { return DEFAULT_INSTANCE.getParserForType(); }
        public static FaqResponse parseFrom(byte[] data) throws InvalidProtocolBufferException { return parse(DEFAULT_INSTANCE, data); }
        public static Builder newBuilder() { return new Builder(); }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            // Each item is written as a separate field-1 entry, regardless of bitField, so a list
            // of three items goes out as three entries.
            for (FaqItem item : items) {
                writeMessage(out, 1, item);
            }
        }

        @Override
        protected boolean readField(int tag, CodedInputStream in) throws IOException {
            switch (tag) {
                // Each field-1 entry read appends one FaqItem, so repeated entries rebuild the
                // list in wire order.
                case 10: items = append(items, readMessage(in, FaqItem.getDefaultInstance())); break;
                default: return false;
            }
            // (tag >>> 3) - 1 is the field number minus one: tag 10 sets bit 1, and tag 18 sets
            // bit 2. Unknown tags return false before any bit is set.
            bitField |= 1 << ((tag >>> 3) - 1);
            return true;
        }

        @Override
        public Builder newBuilderForType() { return new Builder(); }

        @Override
        public FaqResponse getDefaultInstanceForType() { return DEFAULT_INSTANCE; }

        /** Builds a FaqResponse; every field has a setter. */
        public static final class Builder extends WireMessage.Builder<FaqResponse, Builder> {
            Builder() { super(new FaqResponse()); }
            /**
             * Appends to the instance being built. No presence bit is set, and the response's
             * writeTo does not check one.
             */
            public Builder addItems(FaqItem value) { instance.items = append(instance.items, value); return this; }
        }
    }

    /** One question: its title and the key of its page (/pages/content/faq/<content>). */
    public static final class FaqItem extends WireMessage<FaqItem, FaqItem.Builder> {
        private static final FaqItem DEFAULT_INSTANCE = new FaqItem();

        public String title = "";
        public String content = "";

        public static FaqItem getDefaultInstance() { return DEFAULT_INSTANCE; }
        public static Builder newBuilder() { return new Builder(); }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            // Each field is written only when has() reports it. Both the setters and readField
            // mark the field's bit, so a title set to "" is still written while an untouched one
            // is not.
            if (has(1)) out.writeString(1, title);
            if (has(2)) out.writeString(2, content);
        }

        @Override
        protected boolean readField(int tag, CodedInputStream in) throws IOException {
            switch (tag) {
                // Tag 10 is field 1 and tag 18 is field 2, both read as strings.
                case 10: title = in.readString(); break;
                case 18: content = in.readString(); break;
                default: return false;
            }
            bitField |= 1 << ((tag >>> 3) - 1);
            return true;
        }

        @Override
        public Builder newBuilderForType() { return new Builder(); }

        @Override
        public FaqItem getDefaultInstanceForType() { return DEFAULT_INSTANCE; }

        /** Builds a FaqItem; every field has a setter. */
        public static final class Builder extends WireMessage.Builder<FaqItem, Builder> {
            Builder() { super(new FaqItem()); }
            /**
             * Bits 1 and 2 are the same bits that readField sets for tags 10 and 18.
             */
            public Builder setTitle(String value) { instance.title = value; instance.bitField |= 1; return this; }
            public Builder setContent(String value) { instance.content = value; instance.bitField |= 2; return this; }
        }
    }
}
