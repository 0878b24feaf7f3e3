/*
 * Protobuf messages for the booked packages, written by hand. Each message writes its fields with
 * CodedOutputStream and reads them tag by tag in readField, recording the number of each field it
 * reads in bitField. A list holds BookedPackage entries, and each entry embeds a PackageDefinition
 * with its price unit. Builders fill a fresh instance and set the same presence bits that the
 * reader would set.
 */
package unnamed;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.List;

/**
 * Wire messages of the subscriber's booked packages (account screen).
 */
public final class BookedPackages {
    private BookedPackages() {
    }

    /** The subscriptions (exactly one: the main subscription) and content packages of the subscriber. */
    public static final class BookedPackageList extends WireMessage<BookedPackageList, BookedPackageList.Builder> {
        /**
         * The shared default instance; parser() also takes its parser from it.
         */
        private static final BookedPackageList DEFAULT_INSTANCE = new BookedPackageList();

        /**
         * Repeated fields start from none() and grow through append, both when parsing and in the
         * builder.
         */
        public List<BookedPackage> subscriptions = none();
        public List<BookedPackage> packages = none();

        public static BookedPackageList getDefaultInstance() { return DEFAULT_INSTANCE; }
        public static Parser<BookedPackageList> parser() { return DEFAULT_INSTANCE.getParserForType(); }
        public static BookedPackageList parseFrom(byte[] data) throws InvalidProtocolBufferException { return parse(DEFAULT_INSTANCE, data); }
        public static Builder newBuilder() { return new Builder(); }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            // Repeated entries are written without a presence check, one length-delimited record
            // per element, in list order.
            for (BookedPackage item : subscriptions) {
                writeMessage(out, 1, item);
            }
            for (BookedPackage item : packages) {
                writeMessage(out, 2, item);
            }
        }

        @Override
        protected boolean readField(int tag, CodedInputStream in) throws IOException {
            switch (tag) {
                // A tag is the field number shifted left by three, plus the wire type. Tag 10 is
                // field 1 and tag 18 is field 2, both of wire type 2 (length-delimited). Each
                // occurrence appends one element.
                case 10: subscriptions = append(subscriptions, readMessage(in, BookedPackage.getDefaultInstance())); break;
                case 18: packages = append(packages, readMessage(in, BookedPackage.getDefaultInstance())); break;
                // Returning false tells the caller that this tag was not handled here.
                default: return false;
            }
            // Marks the field number as present. Example: field 2 (tag 18) sets bit 1, value 2.
            bitField |= 1 << ((tag >>> 3) - 1);
            return true;
        }

        @Override
        public Builder newBuilderForType() { return new Builder(); }

        @Override
        public BookedPackageList getDefaultInstanceForType() { return DEFAULT_INSTANCE; }

        /** Builds a BookedPackageList; every field has a setter. */
        public static final class Builder extends WireMessage.Builder<BookedPackageList, Builder> {
            Builder() { super(new BookedPackageList()); }
            /**
             * Adding appends to the instance under construction and sets no presence bit, since
             * writeTo writes lists unconditionally.
             */
            public Builder addSubscriptions(BookedPackage value) { instance.subscriptions = append(instance.subscriptions, value); return this; }
            public Builder addPackages(BookedPackage value) { instance.packages = append(instance.packages, value); return this; }
        }
    }

    /** A package the subscriber has booked; endDate in epoch milliseconds. */
    public static final class BookedPackage extends WireMessage<BookedPackage, BookedPackage.Builder> {
        private static final BookedPackage DEFAULT_INSTANCE = new BookedPackage();

        /**
         * Defaults to the shared empty definition instead of null, so a message without field 1
         * still has a definition to read.
         */
        public PackageDefinition definition = PackageDefinition.getDefaultInstance();
        public boolean stopped;
        public long endDate;
        public int credits;
        public boolean cancellable;
        public boolean freeTrial;

        public static BookedPackage getDefaultInstance() { return DEFAULT_INSTANCE; }
        public static Builder newBuilder() { return new Builder(); }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            // Only fields marked present are written. A field set through the builder to its
            // default value is therefore still sent.
            if (has(1)) writeMessage(out, 1, definition);
            if (has(2)) out.writeBool(2, stopped);
            // endDate is written as an int64 and credits as an int32, both as varints.
            if (has(3)) out.writeInt64(3, endDate);
            if (has(4)) out.writeInt32(4, credits);
            if (has(5)) out.writeBool(5, cancellable);
            if (has(6)) out.writeBool(6, freeTrial);
        }

        @Override
        protected boolean readField(int tag, CodedInputStream in) throws IOException {
            switch (tag) {
                case 10: definition = readMessage(in, definition); break;
                // Tags 16, 24, 32, 40 and 48 are fields 2 to 6 with wire type 0 (varint).
                case 16: stopped = in.readBool(); break;
                case 24: endDate = in.readInt64(); break;
                case 32: credits = in.readInt32(); break;
                case 40: cancellable = in.readBool(); break;
                case 48: freeTrial = in.readBool(); break;
                default: return false;
            }
            // Example: tag 40 gives 40 >>> 3 = 5, so bit 4 (0x10) is set, the same bit that
            // setCancellable sets.
            bitField |= 1 << ((tag >>> 3) - 1);
            return true;
        }

        @Override
        public Builder newBuilderForType() { return new Builder(); }

        @Override
        public BookedPackage getDefaultInstanceForType() { return DEFAULT_INSTANCE; }

        /** Builds a BookedPackage; every field has a setter. */
        public static final class Builder extends WireMessage.Builder<BookedPackage, Builder> {
            Builder() { super(new BookedPackage()); }
            /**
             * Each setter sets bit (field number − 1), matching what readField records, so a built
             * message writes exactly the fields that were set.
             */
            public Builder setDefinition(PackageDefinition value) { instance.definition = value; instance.bitField |= 1; return this; }
            public Builder setStopped(boolean value) { instance.stopped = value; instance.bitField |= 2; return this; }
            public Builder setEndDate(long value) { instance.endDate = value; instance.bitField |= 4; return this; }
            public Builder setCredits(int value) { instance.credits = value; instance.bitField |= 8; return this; }
            public Builder setCancellable(boolean value) { instance.cancellable = value; instance.bitField |= 0x10; return this; }
            public Builder setFreeTrial(boolean value) { instance.freeTrial = value; instance.bitField |= 0x20; return this; }
        }
    }

    /** What a package is: name, price per duration units, recurring or not. */
    public static final class PackageDefinition extends WireMessage<PackageDefinition, PackageDefinition.Builder> {
        private static final PackageDefinition DEFAULT_INSTANCE = new PackageDefinition();

        /**
         * Strings default to empty, not null.
         */
        public String id = "";
        public String name = "";
        public float price;
        /**
         * The field starts at UNKNOWN_UNIT, the constant with ordinal 0.
         */
        public PriceUnit unit = PriceUnit.UNKNOWN_UNIT;
        public int duration;
        public boolean recurring;

        public static PackageDefinition getDefaultInstance() { return DEFAULT_INSTANCE; }
        public static Builder newBuilder() { return new Builder(); }
        public String getId() { return id; }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            if (has(1)) out.writeString(1, id);
            if (has(2)) out.writeString(2, name);
            if (has(3)) out.writeFloat(3, price);
            if (has(4)) out.writeEnum(4, unit.ordinal());
            if (has(5)) out.writeInt32(5, duration);
            if (has(6)) out.writeBool(6, recurring);
        }

        @Override
        protected boolean readField(int tag, CodedInputStream in) throws IOException {
            switch (tag) {
                case 10: id = in.readString(); break;
                case 18: name = in.readString(); break;
                // Tag 29 is field 3 with wire type 5, the fixed 32-bit encoding of a float.
                case 29: price = in.readFloat(); break;
                case 32: {
                    PriceUnit value = enumOf(PriceUnit.values(), in.readEnum());
                    // The tag counts as consumed, but unit keeps its earlier value and bit 3 stays
                    // clear, so writeTo leaves the field out.
                    if (value == null) return true;  // a number this side does not know: absent
                    unit = value;
                    break;
                }
                case 40: duration = in.readInt32(); break;
                case 48: recurring = in.readBool(); break;
                default: return false;
            }
            bitField |= 1 << ((tag >>> 3) - 1);
            return true;
        }

        @Override
        public Builder newBuilderForType() { return new Builder(); }

        @Override
        public PackageDefinition getDefaultInstanceForType() { return DEFAULT_INSTANCE; }

        /** Builds a PackageDefinition; every field has a setter. */
        public static final class Builder extends WireMessage.Builder<PackageDefinition, Builder> {
            Builder() { super(new PackageDefinition()); }
            public Builder setId(String value) { instance.id = value; instance.bitField |= 1; return this; }
            public Builder setName(String value) { instance.name = value; instance.bitField |= 2; return this; }
            public Builder setPrice(float value) { instance.price = value; instance.bitField |= 4; return this; }
            public Builder setUnit(PriceUnit value) { instance.unit = value; instance.bitField |= 8; return this; }
            public Builder setDuration(int value) { instance.duration = value; instance.bitField |= 0x10; return this; }
            public Builder setRecurring(boolean value) { instance.recurring = value; instance.bitField |= 0x20; return this; }
        }
    }

    /** The period a price is for. */
    public enum PriceUnit {
        /**
         * Each constant's ordinal is its number on the wire, because writeTo writes
         * unit.ordinal(). Reordering or inserting constants therefore changes what messages mean.
         */
        UNKNOWN_UNIT, DAY, WEEK, MONTH, YEAR
    }
}
