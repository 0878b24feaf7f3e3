/*
 * Defines the tone purchase messages with the same scheme as the other wire messages: readField
 * decodes known tags and records presence as bit 1 << (field - 1), and writeTo emits only present
 * scalars plus every element of a list. PurchaseOptions carries its PurchasePackage entries as
 * repeated field 4, read through PurchasePackage's default instance; Builders set the same
 * presence bits the reader does.
 */
package unnamed;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.List;

/**
 * Wire messages of the purchase options of a tone.
 */
public final class PurchaseModels {
    private PurchaseModels() {
    }

    /** How a tone can be bought (GET /authenticated/getPurchaseOptions): presence bit 2 marks a price (absent: not for sale). */
    public static final class PurchaseOptions extends WireMessage<PurchaseOptions, PurchaseOptions.Builder> {
        private static final PurchaseOptions DEFAULT_INSTANCE = new PurchaseOptions();

        public String rbtId = "";
        public float contentPrice;
        public int creditCost;
        public List<PurchasePackage> packages = none();

        public static PurchaseOptions getDefaultInstance() { return DEFAULT_INSTANCE; }
        public static Parser<PurchaseOptions> parser() { return DEFAULT_INSTANCE.getParserForType(); }
        /**
         * Decodes a whole byte array from the shared default instance; malformed bytes surface as
         * InvalidProtocolBufferException.
         */
        public static PurchaseOptions parseFrom(byte[] data) throws InvalidProtocolBufferException { return parse(DEFAULT_INSTANCE, data); }
        public static Builder newBuilder() { return new Builder(); }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            if (has(1)) out.writeString(1, rbtId);
            // A price of 0.0 is still written when its bit is set, so presence, not the value,
            // tells a tone priced at zero from one that is not for sale.
            if (has(2)) out.writeFloat(2, contentPrice);
            if (has(3)) out.writeInt32(3, creditCost);
            // Each package is written as its own field 4 message, in list order.
            for (PurchasePackage item : packages) {
                writeMessage(out, 4, item);
            }
        }

        @Override
        protected boolean readField(int tag, CodedInputStream in) throws IOException {
            switch (tag) {
                case 10: rbtId = in.readString(); break;
                // Tag 21 is field 2 with wire type 5 (fixed 32-bit), the encoding of a float; a
                // price sent with any other wire type falls to default and returns false.
                case 21: contentPrice = in.readFloat(); break;
                // Tag 24 is field 3 as a varint.
                case 24: creditCost = in.readInt32(); break;
                // Tag 34 is field 4, length-delimited; every occurrence appends one package.
                case 34: packages = append(packages, readMessage(in, PurchasePackage.getDefaultInstance())); break;
                default: return false;
            }
            // Tag 21 >>> 3 is 2, so reading a price sets bit value 2, the bit the class comment
            // calls price presence.
            bitField |= 1 << ((tag >>> 3) - 1);
            return true;
        }

        @Override
        public Builder newBuilderForType() { return new Builder(); }

        @Override
        public PurchaseOptions getDefaultInstanceForType() { return DEFAULT_INSTANCE; }

        /** Builds a PurchaseOptions; every field has a setter. */
        public static final class Builder extends WireMessage.Builder<PurchaseOptions, Builder> {
            Builder() { super(new PurchaseOptions()); }
            public Builder setRbtId(String value) { instance.rbtId = value; instance.bitField |= 1; return this; }
            public Builder setContentPrice(float value) { instance.contentPrice = value; instance.bitField |= 2; return this; }
            public Builder setCreditCost(int value) { instance.creditCost = value; instance.bitField |= 4; return this; }
            /**
             * addPackages sets no presence bit; writeTo ignores bits for the list.
             */
            public Builder addPackages(PurchasePackage value) { instance.packages = append(instance.packages, value); return this; }
        }
    }

    /** One way to buy: a package (period > 0) or the single tone (period 0). Presence bits 1, 2, 4, 8, 0x10. */
    public static final class PurchasePackage extends WireMessage<PurchasePackage, PurchasePackage.Builder> {
        private static final PurchasePackage DEFAULT_INSTANCE = new PurchasePackage();

        public String packageId = "";
        public String packageName = "";
        public float price;
        public int period;
        public boolean renewable;
        public int count;

        public static PurchasePackage getDefaultInstance() { return DEFAULT_INSTANCE; }
        public static Builder newBuilder() { return new Builder(); }
        public String getPackageId() { return packageId; }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            if (has(1)) out.writeString(1, packageId);
            if (has(2)) out.writeString(2, packageName);
            // Price and period are gated by their own bits, 4 and 8, so a single-tone option with
            // period 0 is written only if setPeriod was called or the field was read.
            if (has(3)) out.writeFloat(3, price);
            if (has(4)) out.writeInt32(4, period);
            if (has(5)) out.writeBool(5, renewable);
            if (has(6)) out.writeInt32(6, count);
        }

        @Override
        protected boolean readField(int tag, CodedInputStream in) throws IOException {
            switch (tag) {
                case 10: packageId = in.readString(); break;
                case 18: packageName = in.readString(); break;
                // Tag 29 is field 3 as fixed32 (float); tag 32 is field 4 as a varint.
                case 29: price = in.readFloat(); break;
                case 32: period = in.readInt32(); break;
                // Tags 40 and 48 are fields 5 and 6 as varints, so renewable sets bit 0x10 and
                // count bit 0x20.
                case 40: renewable = in.readBool(); break;
                case 48: count = in.readInt32(); break;
                default: return false;
            }
            bitField |= 1 << ((tag >>> 3) - 1);
            return true;
        }

        @Override
        public Builder newBuilderForType() { return new Builder(); }

        @Override
        public PurchasePackage getDefaultInstanceForType() { return DEFAULT_INSTANCE; }

        /** Builds a PurchasePackage; every field has a setter. */
        public static final class Builder extends WireMessage.Builder<PurchasePackage, Builder> {
            Builder() { super(new PurchasePackage()); }
            public Builder setPackageId(String value) { instance.packageId = value; instance.bitField |= 1; return this; }
            public Builder setPackageName(String value) { instance.packageName = value; instance.bitField |= 2; return this; }
            public Builder setPrice(float value) { instance.price = value; instance.bitField |= 4; return this; }
            public Builder setPeriod(int value) { instance.period = value; instance.bitField |= 8; return this; }
            public Builder setRenewable(boolean value) { instance.renewable = value; instance.bitField |= 0x10; return this; }
            /**
             * count uses bit 0x20, mirroring what readField sets for tag 48.
             */
            public Builder setCount(int value) { instance.count = value; instance.bitField |= 0x20; return this; }
        }
    }
}
