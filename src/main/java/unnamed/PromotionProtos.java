/*
 * Defines protobuf-compatible messages that serialize themselves field by field: readField maps
 * each wire tag to a field and sets that field's presence bit, writeTo emits only fields marked
 * present plus every list element, and each Builder fills a fresh instance while setting the same
 * bits. A PromotionResponse nests PromotionItem messages under field 2, decoded through
 * PromotionItem's default instance.
 */
package unnamed;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.List;

/**
 * Wire messages of promotions (home tiles, the promotion popup, onboarding).
 */
public final class PromotionProtos {
    private PromotionProtos() {
    }

    /** A named promotion (GET promotion by id) and its items. */
    public static final class PromotionResponse extends WireMessage<PromotionResponse, PromotionResponse.Builder> {
        /**
         * Shared empty instance: parseFrom and the parser start from it, and getDefaultInstance
         * returns it.
         */
        private static final PromotionResponse DEFAULT_INSTANCE = new PromotionResponse();

        public String promotionId = "";
        public List<PromotionItem> items = none();

        public static PromotionResponse getDefaultInstance() { return DEFAULT_INSTANCE; }
        public static Parser<PromotionResponse> parser() { return DEFAULT_INSTANCE.getParserForType(); }
        public static PromotionResponse parseFrom(byte[] data) throws InvalidProtocolBufferException { return parse(DEFAULT_INSTANCE, data); }
        public static Builder newBuilder() { return new Builder(); }
        public String getPromotionId() { return promotionId; }
        public PromotionItem getItem(int index) { return items.get(index); }
        public int getItemCount() { return items.size(); }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            // String fields are written only when present, so an id never set or read stays off
            // the wire rather than being sent as an empty string.
            if (has(1)) out.writeString(1, promotionId);
            // List elements need no presence bit; each item becomes its own field 2 entry, in list
            // order.
            for (PromotionItem item : items) {
                writeMessage(out, 2, item);
            }
        }

        @Override
        protected boolean readField(int tag, CodedInputStream in) throws IOException {
            switch (tag) {
                // A tag is (field number << 3) | wire type: 10 is field 1 with type 2
                // (length-delimited), 18 is field 2 with type 2.
                case 10: promotionId = in.readString(); break;
                // Each field 2 occurrence adds one item, so repeated entries accumulate in wire
                // order.
                case 18: items = append(items, readMessage(in, PromotionItem.getDefaultInstance())); break;
                // Any other tag returns false and leaves bitField untouched.
                default: return false;
            }
            // Recovers the field number from the tag and sets bit 1 << (field - 1): tag 18 gives
            // field 2 and bit value 2.
            bitField |= 1 << ((tag >>> 3) - 1);
            return true;
        }

        @Override
        public Builder newBuilderForType() { return new Builder(); }

        @Override
        public PromotionResponse getDefaultInstanceForType() { return DEFAULT_INSTANCE; }

        /** Builds a PromotionResponse; every field has a setter. */
        public static final class Builder extends WireMessage.Builder<PromotionResponse, Builder> {
            Builder() { super(new PromotionResponse()); }
            public Builder setPromotionId(String value) { instance.promotionId = value; instance.bitField |= 1; return this; }
            /**
             * Unlike the setter, adding items sets no presence bit; writeTo sends the list
             * whatever the bits say.
             */
            public Builder addItems(PromotionItem value) { instance.items = append(instance.items, value); return this; }
        }
    }

    /** One promotion: title (presence bit 1), deep-link target, artwork path, body text, type, restriction level. */
    public static final class PromotionItem extends WireMessage<PromotionItem, PromotionItem.Builder> {
        private static final PromotionItem DEFAULT_INSTANCE = new PromotionItem();

        public String title = "";
        public String target = "";
        public String artwork = "";
        public String body = "";
        public int type;
        public int restrictionLevel;

        public static PromotionItem getDefaultInstance() { return DEFAULT_INSTANCE; }
        public static Builder newBuilder() { return new Builder(); }
        public String getTitle() { return title; }
        public String getTarget() { return target; }
        public String getArtwork() { return artwork; }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            if (has(1)) out.writeString(1, title);
            if (has(2)) out.writeString(2, target);
            if (has(3)) out.writeString(3, artwork);
            if (has(4)) out.writeString(4, body);
            // Ints are also gated by presence, so an explicitly set 0 is written while an unset 0
            // is not.
            if (has(5)) out.writeInt32(5, type);
            if (has(6)) out.writeInt32(6, restrictionLevel);
        }

        @Override
        protected boolean readField(int tag, CodedInputStream in) throws IOException {
            switch (tag) {
                case 10: title = in.readString(); break;
                case 18: target = in.readString(); break;
                case 26: artwork = in.readString(); break;
                case 34: body = in.readString(); break;
                // Tags 40 and 48 are fields 5 and 6 with wire type 0 (varint), matching the
                // readInt32 calls.
                case 40: type = in.readInt32(); break;
                case 48: restrictionLevel = in.readInt32(); break;
                default: return false;
            }
            // Tag 48 gives field 6, so restrictionLevel sets bit 0x20, the same bit
            // setRestrictionLevel sets.
            bitField |= 1 << ((tag >>> 3) - 1);
            return true;
        }

        @Override
        public Builder newBuilderForType() { return new Builder(); }

        @Override
        public PromotionItem getDefaultInstanceForType() { return DEFAULT_INSTANCE; }

        /** Builds a PromotionItem; every field has a setter. */
        public static final class Builder extends WireMessage.Builder<PromotionItem, Builder> {
            Builder() { super(new PromotionItem()); }
            public Builder setTitle(String value) { instance.title = value; instance.bitField |= 1; return this; }
            public Builder setTarget(String value) { instance.target = value; instance.bitField |= 2; return this; }
            public Builder setArtwork(String value) { instance.artwork = value; instance.bitField |= 4; return this; }
            public Builder setBody(String value) { instance.body = value; instance.bitField |= 8; return this; }
            public Builder setType(int value) { instance.type = value; instance.bitField |= 0x10; return this; }
            public Builder setRestrictionLevel(int value) { instance.restrictionLevel = value; instance.bitField |= 0x20; return this; }
        }
    }
}
