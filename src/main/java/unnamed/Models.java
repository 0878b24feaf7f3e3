/*
 * Protobuf-style messages on WireMessage. Each keeps public fields and a bitField of presence
 * bits: writeTo writes only present fields, and readField decodes one tag and marks its field
 * present. Builders fill a fresh instance and set the same bits, so bytes round-trip exactly the
 * fields that were set. Tone is the leaf message; ShopDetails and TrackList repeat Tone under
 * field 1, and ShopList repeats Shop.
 */
package unnamed;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.List;

/**
 * Wire messages of tones and shops.
 */
public final class Models {
    private Models() {
    }

    /** A tone, greeting (UGC) or shop item. Presence bits follow field numbers (subtitle 2, imageUrl 0x20). */
    public static final class Tone extends WireMessage<Tone, Tone.Builder> {
        /**
         * Shared prototype for parsing and for nested reads, and returned by getDefaultInstance,
         * so it must not be changed.
         */
        private static final Tone DEFAULT_INSTANCE = new Tone();

        /**
         * Strings default to empty, never null, so getters can be used without null checks.
         */
        public String title = "";
        public String subtitle = "";
        public String description = "";
        public String author = "";
        public String id = "";
        public String imageUrl = "";
        public String rbtId = "";
        public String toneId = "";
        public String vcode = "";
        public String name = "";
        public String artist = "";
        public String artistName = "";
        public String imagePath = "";
        public String coverUrl = "";
        public String path = "";
        /**
         * Price and expiry default to 0; use hasPrice and hasExpiry to tell "unset" from zero.
         */
        public float price;
        public long expiry;
        public String alternativeAudio = "";
        public String contentId = "";
        public boolean ignored;

        public static Tone getDefaultInstance() { return DEFAULT_INSTANCE; }
        public static Parser<Tone> parser() { return DEFAULT_INSTANCE.getParserForType(); }
        public static Tone parseFrom(byte[] data) throws InvalidProtocolBufferException { return parse(DEFAULT_INSTANCE, data); }
        public static Builder newBuilder() { return new Builder(); }
        public static Builder toBuilder(Tone message) { return message.toBuilder(); }
        public String getTitle() { return title; }
        public String getId() { return id; }
        public String getRbtId() { return rbtId; }
        public String getToneId() { return toneId; }
        public String getVcode() { return vcode; }
        public String getName() { return name; }
        public String getArtist() { return artist; }
        public String getArtistName() { return artistName; }
        public String getImagePath() { return imagePath; }
        public String getCoverUrl() { return coverUrl; }
        public String getPath() { return path; }
        public String getContentId() { return contentId; }
        /**
         * Presence comes from the bit of field 16, set by setPrice or by reading tag 133.
         */
        public boolean hasPrice() { return has(16); }
        public boolean hasExpiry() { return has(17); }
        public boolean hasAlternativeAudio() { return has(18); }

        /** A tone that expires (a library copy with an end date). */
        public boolean isTimeLimited() { return hasExpiry(); }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            // Only fields with a presence bit are written; assigning a public field directly
            // without a setter leaves it out of the bytes.
            if (has(1)) out.writeString(1, title);
            if (has(2)) out.writeString(2, subtitle);
            if (has(3)) out.writeString(3, description);
            if (has(4)) out.writeString(4, author);
            if (has(5)) out.writeString(5, id);
            if (has(6)) out.writeString(6, imageUrl);
            if (has(7)) out.writeString(7, rbtId);
            if (has(8)) out.writeString(8, toneId);
            if (has(9)) out.writeString(9, vcode);
            if (has(10)) out.writeString(10, name);
            if (has(11)) out.writeString(11, artist);
            if (has(12)) out.writeString(12, artistName);
            if (has(13)) out.writeString(13, imagePath);
            if (has(14)) out.writeString(14, coverUrl);
            if (has(15)) out.writeString(15, path);
            // Price goes out as fixed32 and expiry as a varint int64, matching tags 133 and 136 in
            // readField.
            if (has(16)) out.writeFloat(16, price);
            if (has(17)) out.writeInt64(17, expiry);
            if (has(18)) out.writeString(18, alternativeAudio);
            if (has(19)) out.writeString(19, contentId);
            if (has(20)) out.writeBool(20, ignored);
        }

        @Override
        protected boolean readField(int tag, CodedInputStream in) throws IOException {
            // A tag is field number << 3 | wire type: 10 is field 1 length-delimited (1 << 3 | 2),
            // 133 is field 16 fixed32 (16 << 3 | 5), and 160 is field 20 varint.
            switch (tag) {
                case 10: title = in.readString(); break;
                case 18: subtitle = in.readString(); break;
                case 26: description = in.readString(); break;
                case 34: author = in.readString(); break;
                case 42: id = in.readString(); break;
                case 50: imageUrl = in.readString(); break;
                case 58: rbtId = in.readString(); break;
                case 66: toneId = in.readString(); break;
                case 74: vcode = in.readString(); break;
                case 82: name = in.readString(); break;
                case 90: artist = in.readString(); break;
                case 98: artistName = in.readString(); break;
                case 106: imagePath = in.readString(); break;
                case 114: coverUrl = in.readString(); break;
                case 122: path = in.readString(); break;
                case 133: price = in.readFloat(); break;
                case 136: expiry = in.readInt64(); break;
                case 146: alternativeAudio = in.readString(); break;
                case 154: contentId = in.readString(); break;
                case 160: ignored = in.readBool(); break;
                // An unknown tag, or a known field number with an unexpected wire type, is not
                // consumed here; false hands it back to the caller.
                default: return false;
            }
            // The bit is field number minus one: tag 50 >>> 3 = 6 gives 1 << 5 = 0x20. Java masks
            // shift counts to 5 bits, so a field number above 32 would share a bit with a lower
            // field.
            bitField |= 1 << ((tag >>> 3) - 1);
            return true;
        }

        @Override
        public Builder newBuilderForType() { return new Builder(); }

        @Override
        public Tone getDefaultInstanceForType() { return DEFAULT_INSTANCE; }

        /** Builds a Tone; every field has a setter. */
        public static final class Builder extends WireMessage.Builder<Tone, Builder> {
            /**
             * Package-private; outside code gets builders from newBuilder or toBuilder.
             */
            Builder() { super(new Tone()); }
            /**
             * Each setter sets the same bit that readField sets for its field, 1 << (field - 1):
             * setTitle 1, setIgnored 0x80000.
             */
            public Builder setTitle(String value) { instance.title = value; instance.bitField |= 1; return this; }
            public Builder setSubtitle(String value) { instance.subtitle = value; instance.bitField |= 2; return this; }
            public Builder setDescription(String value) { instance.description = value; instance.bitField |= 4; return this; }
            public Builder setAuthor(String value) { instance.author = value; instance.bitField |= 8; return this; }
            public Builder setId(String value) { instance.id = value; instance.bitField |= 0x10; return this; }
            public Builder setImageUrl(String value) { instance.imageUrl = value; instance.bitField |= 0x20; return this; }
            public Builder setRbtId(String value) { instance.rbtId = value; instance.bitField |= 0x40; return this; }
            public Builder setToneId(String value) { instance.toneId = value; instance.bitField |= 0x80; return this; }
            public Builder setVcode(String value) { instance.vcode = value; instance.bitField |= 0x100; return this; }
            public Builder setName(String value) { instance.name = value; instance.bitField |= 0x200; return this; }
            public Builder setArtist(String value) { instance.artist = value; instance.bitField |= 0x400; return this; }
            public Builder setArtistName(String value) { instance.artistName = value; instance.bitField |= 0x800; return this; }
            public Builder setImagePath(String value) { instance.imagePath = value; instance.bitField |= 0x1000; return this; }
            public Builder setCoverUrl(String value) { instance.coverUrl = value; instance.bitField |= 0x2000; return this; }
            public Builder setPath(String value) { instance.path = value; instance.bitField |= 0x4000; return this; }
            public Builder setPrice(float value) { instance.price = value; instance.bitField |= 0x8000; return this; }
            public Builder setExpiry(long value) { instance.expiry = value; instance.bitField |= 0x10000; return this; }
            public Builder setAlternativeAudio(String value) { instance.alternativeAudio = value; instance.bitField |= 0x20000; return this; }
            public Builder setContentId(String value) { instance.contentId = value; instance.bitField |= 0x40000; return this; }
            public Builder setIgnored(boolean value) { instance.ignored = value; instance.bitField |= 0x80000; return this; }
        }
    }

    /** A list of tones: a shop page, search results, or one of the profile's tone lists. */
    public static final class ShopDetails extends WireMessage<ShopDetails, ShopDetails.ToneListBuilder> {
        private static final ShopDetails DEFAULT_INSTANCE = new ShopDetails();

        /**
         * Replaced by the result of append on every add rather than changed through the getter, so
         * getItems may be a shared empty list.
         */
        public List<Tone> tones = none();
        public int totalCount;

        public static ShopDetails getDefaultInstance() { return DEFAULT_INSTANCE; }
        public static Parser<ShopDetails> parser() { return DEFAULT_INSTANCE.getParserForType(); }
        public static ShopDetails parseFrom(byte[] data) throws InvalidProtocolBufferException { return parse(DEFAULT_INSTANCE, data); }
        public static ToneListBuilder newBuilder() { return new ToneListBuilder(); }
        public static ToneListBuilder toBuilder(ShopDetails message) { return message.toBuilder(); }
        public List<Tone> getItems() { return tones; }
        public Tone getItems(int index) { return tones.get(index); }
        /**
         * getItemsCount and getToneCount give the same size.
         */
        public int getItemsCount() { return tones.size(); }
        public int getToneCount() { return tones.size(); }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            for (Tone item : tones) {
                // One entry per tone, each under field 1; an empty list writes nothing, and no
                // presence bit is checked.
                writeMessage(out, 1, item);
            }
            // totalCount is written only when marked present, so an explicitly set 0 is sent and
            // an unset one is not.
            if (has(2)) out.writeInt32(2, totalCount);
        }

        @Override
        protected boolean readField(int tag, CodedInputStream in) throws IOException {
            switch (tag) {
                // Each tag-10 entry appends one Tone parsed against Tone's default instance, so
                // list order is wire order.
                case 10: tones = append(tones, readMessage(in, Tone.getDefaultInstance())); break;
                case 16: totalCount = in.readInt32(); break;
                default: return false;
            }
            // Reading tones also sets bit 0, which writeTo never checks.
            bitField |= 1 << ((tag >>> 3) - 1);
            return true;
        }

        @Override
        public ToneListBuilder newBuilderForType() { return new ToneListBuilder(); }

        @Override
        public ShopDetails getDefaultInstanceForType() { return DEFAULT_INSTANCE; }

        /** Builds a ShopDetails; every field has a setter. */
        public static final class ToneListBuilder extends WireMessage.Builder<ShopDetails, ToneListBuilder> {
            public ToneListBuilder() { super(new ShopDetails()); }
            public ToneListBuilder addTone(Tone value) { instance.tones = append(instance.tones, value); return this; }
            public ToneListBuilder addAllTones(Iterable<? extends Tone> values) { instance.tones = appendAll(instance.tones, values); return this; }
            /**
             * Bit 2 is field 2, the bit writeTo tests.
             */
            public ToneListBuilder setTotalCount(int value) { instance.totalCount = value; instance.bitField |= 2; return this; }
            /**
             * Empties the list and leaves the presence bits as they are.
             */
            public ToneListBuilder clearTones() { instance.tones = none(); return this; }
        }
    }

    /** One shop (a tab of the shop screen). */
    public static final class Shop extends WireMessage<Shop, Shop.Builder> {
        private static final Shop DEFAULT_INSTANCE = new Shop();

        public String id = "";
        public String title = "";

        /**
         * Shop has no parser or parseFrom; it is decoded only inside ShopList.
         */
        public static Shop getDefaultInstance() { return DEFAULT_INSTANCE; }
        public static Builder newBuilder() { return new Builder(); }
        public String getId() { return id; }
        public String getTitle() { return title; }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            if (has(1)) out.writeString(1, id);
            if (has(2)) out.writeString(2, title);
        }

        @Override
        protected boolean readField(int tag, CodedInputStream in) throws IOException {
            switch (tag) {
                case 10: id = in.readString(); break;
                case 18: title = in.readString(); break;
                default: return false;
            }
            bitField |= 1 << ((tag >>> 3) - 1);
            return true;
        }

        @Override
        public Builder newBuilderForType() { return new Builder(); }

        @Override
        public Shop getDefaultInstanceForType() { return DEFAULT_INSTANCE; }

        /** Builds a Shop; every field has a setter. */
        public static final class Builder extends WireMessage.Builder<Shop, Builder> {
            Builder() { super(new Shop()); }
            public Builder setId(String value) { instance.id = value; instance.bitField |= 1; return this; }
            public Builder setTitle(String value) { instance.title = value; instance.bitField |= 2; return this; }
        }
    }

    /** The shops of the shop screen. */
    public static final class ShopList extends WireMessage<ShopList, ShopList.Builder> {
        private static final ShopList DEFAULT_INSTANCE = new ShopList();

        public List<Shop> shops = none();

        public static ShopList getDefaultInstance() { return DEFAULT_INSTANCE; }
        public static Parser<ShopList> parser() { return DEFAULT_INSTANCE.getParserForType(); }
        public static ShopList parseFrom(byte[] data) throws InvalidProtocolBufferException { return parse(DEFAULT_INSTANCE, data); }
        public static Builder newBuilder() { return new Builder(); }
        public Shop getShops(int index) { return shops.get(index); }

        public int size() { return shops.size(); }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            for (Shop item : shops) {
                writeMessage(out, 1, item);
            }
        }

        @Override
        protected boolean readField(int tag, CodedInputStream in) throws IOException {
            switch (tag) {
                // Same repeated-message rule as ShopDetails: one Shop per tag-10 entry, in wire
                // order.
                case 10: shops = append(shops, readMessage(in, Shop.getDefaultInstance())); break;
                default: return false;
            }
            bitField |= 1 << ((tag >>> 3) - 1);
            return true;
        }

        @Override
        public Builder newBuilderForType() { return new Builder(); }

        @Override
        public ShopList getDefaultInstanceForType() { return DEFAULT_INSTANCE; }

        /** Builds a ShopList; every field has a setter. */
        public static final class Builder extends WireMessage.Builder<ShopList, Builder> {
            Builder() { super(new ShopList()); }
            public Builder addShops(Shop value) { instance.shops = append(instance.shops, value); return this; }
        }
    }

    /** The tones queued in the local playback state profile; the last one is the active track. */
    public static final class TrackList extends WireMessage<TrackList, TrackList.Builder> {
        private static final TrackList DEFAULT_INSTANCE = new TrackList();

        public List<Tone> tracks = none();

        public static TrackList getDefaultInstance() { return DEFAULT_INSTANCE; }
        public static Builder newBuilder() { return new Builder(); }
        /**
         * Index 0 is the first queued track; getTrack(getTrackCount() - 1) gives the last.
         */
        public Tone getTrack(int index) { return tracks.get(index); }
        public int getTrackCount() { return tracks.size(); }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            for (Tone item : tracks) {
                writeMessage(out, 1, item);
            }
        }

        @Override
        protected boolean readField(int tag, CodedInputStream in) throws IOException {
            switch (tag) {
                // Tracks are appended in wire order, so order survives serialization.
                case 10: tracks = append(tracks, readMessage(in, Tone.getDefaultInstance())); break;
                default: return false;
            }
            bitField |= 1 << ((tag >>> 3) - 1);
            return true;
        }

        @Override
        public Builder newBuilderForType() { return new Builder(); }

        @Override
        public TrackList getDefaultInstanceForType() { return DEFAULT_INSTANCE; }

        /** Builds a TrackList; every field has a setter. */
        public static final class Builder extends WireMessage.Builder<TrackList, Builder> {
            Builder() { super(new TrackList()); }
            /**
             * Appends at the end, after the tracks already queued.
             */
            public Builder addTracks(Tone value) { instance.tracks = append(instance.tracks, value); return this; }
        }
    }
}
