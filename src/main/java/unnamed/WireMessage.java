/*
 * Gives hand-written protobuf messages the MessageLite and Builder plumbing from
 * protobuf-javalite, with each subclass supplying only writeTo, readField, its builder and its
 * default instance. Serializing always goes through writeTo, so a message's size and bytes are
 * computed anew on every call. Parsing runs Builder.mergeFrom, which hands each tag to the
 * instance's readField and skips any tag it declines. Copies are made by a bytes round trip:
 * toBuilder, clone and buildPartial write a message out and parse it back, so a built message
 * shares no field objects with its builder.
 */
package unnamed;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the hand-written wire messages (Models, CallerSettings, SetResponse, ...). A message keeps
 * its fields public, with a presence bit per optional field in {@link #bitField} (field number n
 * is bit 1 << (n-1)); each subclass writes its fields and reads one field per tag, and this class
 * gives the protobuf-javalite MessageLite plumbing around that. Unknown fields are skipped, enums
 * travel as their ordinal (which is their number), and a builder hands out a copy on build().
 */
public abstract class WireMessage<M extends WireMessage<M, B>, B extends WireMessage.Builder<M, B>>
        extends AbstractMessageLite<M, B> {
    /** Presence bits of the optional fields, bit 1 << (n-1) for field number n. */
    public int bitField;

    /** Whether the optional field of this number is present. */
    protected final boolean has(int number) {
        // Shift binds tighter than &, so the mask is 1 << (number - 1): for field 3 the mask is
        // 0b100, and a bitField of 0b101 reports it present.
        return (bitField & 1 << (number - 1)) != 0;
    }

    /** Writes the fields that are present. */
    @Override
    public abstract void writeTo(CodedOutputStream out) throws IOException;

    /**
     * Reads the field of this tag (field number << 3 | wire type) into this message and marks it present; false if
     * the tag is not one of its fields, which the caller then skips.
     */
    protected abstract boolean readField(int tag, CodedInputStream in) throws IOException;

    @Override
    public abstract B newBuilderForType();

    @Override
    public abstract M getDefaultInstanceForType();

    @Override
    public byte[] toByteArray() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CodedOutputStream out = CodedOutputStream.newInstance(bytes);
            writeTo(out);
            // CodedOutputStream buffers its writes, so without the flush the byte stream could
            // still be short or empty.
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getSerializedSize() {
        // Serializes the whole message on each call, so its cost grows with the message's size.
        return toByteArray().length;
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public B toBuilder() {
        // A fresh builder merges this message's serialized bytes, so the builder edits a copy and
        // never this instance.
        return newBuilderForType().internalMergeFrom((M) this);
    }

    @Override
    public Parser<M> getParserForType() {
        // The default instance is captured once; each parse starts from a new builder of its type.
        final M prototype = getDefaultInstanceForType();
        return new AbstractParser<M>() {
            @Override
            public M parsePartialFrom(CodedInputStream in, ExtensionRegistryLite registry)
                    throws InvalidProtocolBufferException {
                try {
                    // Returns the builder's own instance without the extra round trip build()
                    // would add, since nothing else holds that builder.
                    return prototype.newBuilderForType().mergeFrom(in, registry).instance;
                } catch (InvalidProtocolBufferException e) {
                    // Rethrown as it is so a protobuf error is not wrapped a second time; other
                    // I/O errors are wrapped below.
                    throw e;
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e);
                }
            }
        };
    }

    /** Decodes a message of the prototype's type. */
    protected static <T extends WireMessage<T, ?>> T parse(T prototype, byte[] data)
            throws InvalidProtocolBufferException {
        return prototype.getParserForType().parseFrom(data);
    }

    /** Writes a nested message as a length-delimited field. */
    protected static void writeMessage(CodedOutputStream out, int number, WireMessage<?, ?> message)
            throws IOException {
        // The nested message is serialized first, and writeByteArray then writes the tag, the
        // length and those bytes.
        out.writeByteArray(number, message.toByteArray());
    }

    /** Reads a nested message, merged over the given one (a default instance for a new one). */
    protected static <T extends WireMessage<T, ?>> T readMessage(CodedInputStream in, T base) throws IOException {
        // toBuilder copies base, so base is left as it was and the read fields are laid over the
        // copy.
        Builder<T, ?> builder = base.toBuilder();
        // readMessage reads the length prefix and runs the builder's mergeFrom only within that
        // many bytes.
        in.readMessage(builder, ExtensionRegistryLite.getEmptyRegistry());
        return builder.build();
    }

    /** The enum constant of this number (its ordinal), or null for a number this side does not know. */
    protected static <E extends Enum<E>> E enumOf(E[] values, int number) {
        // With three constants, number 2 gives values[2], while 5 or -1 give null, and the caller
        // then decides what to store.
        return number >= 0 && number < values.length ? values[number] : null;
    }

    /** Returns a mutable list holding the given list's items and the new item. */
    protected static <T> List<T> append(List<T> list, T item) {
        // An ArrayList is changed in place and returned, so the caller's list also gets the item;
        // any other list, such as the one none() returns, is copied first, so callers must keep
        // the returned list.
        List<T> result = list instanceof ArrayList ? list : new ArrayList<T>(list);
        result.add(item);
        return result;
    }

    /** Returns a mutable list holding the given list's items and the new ones. */
    protected static <T> List<T> appendAll(List<T> list, Iterable<? extends T> items) {
        // Same rule as append: an ArrayList grows in place, other lists are copied before the
        // items are added.
        List<T> result = list instanceof ArrayList ? list : new ArrayList<T>(list);
        for (T item : items) {
            result.add(item);
        }
        return result;
    }

    /** An empty list, the value of a repeated field with no items. */
    protected static <T> List<T> none() {
        // Collections.emptyList cannot be added to, which is why append and appendAll copy any
        // list that is not an ArrayList.
        return Collections.emptyList();
    }

    /** Builds a message: the setters change a private instance, build() hands out a copy of it. */
    public abstract static class Builder<M extends WireMessage<M, B>, B extends Builder<M, B>>
            extends AbstractMessageLite.Builder<M, B> {
        /**
         * The message the setters change; it is never handed out itself, only copies of it.
         */
        protected M instance;

        protected Builder(M instance) {
            this.instance = instance;
        }

        @Override
        public M build() {
            // isInitialized is always true, so build needs no required-field check and is the same
            // as buildPartial.
            return buildPartial();
        }

        @Override
        public M buildPartial() {
            try {
                // Writing out and parsing back gives a new message, so setters called on this
                // builder later leave it unchanged.
                return parse(instance, instance.toByteArray());
            } catch (InvalidProtocolBufferException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public B clear() {
            // Swaps in the instance of a fresh builder of the same type, so the builder starts
            // over from the state that newBuilderForType gives.
            instance = instance.newBuilderForType().instance;
            return (B) this;
        }

        @Override
        public B clone() {
            // The clone gets its own instance from a byte copy; later changes to either builder do
            // not reach the other.
            return instance.newBuilderForType().internalMergeFrom(instance);
        }

        @Override
        @SuppressWarnings("unchecked")
        public B mergeFrom(CodedInputStream in, ExtensionRegistryLite registry) throws IOException {
            while (true) {
                int tag = in.readTag();
                // readTag returns 0 at the end of the input. A tag that readField declines goes to
                // skipField, which returns false on an end-group tag, and that also ends the loop.
                if (tag == 0 || !instance.readField(tag, in) && !in.skipField(tag)) {
                    return (B) this;
                }
            }
        }

        @Override
        protected B internalMergeFrom(M other) {
            try {
                // The other message's bytes are read through mergeFrom, so each field it has
                // present is handled by this instance's readField.
                return mergeFrom(other.toByteArray());
            } catch (InvalidProtocolBufferException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public M getDefaultInstanceForType() {
            return instance.getDefaultInstanceForType();
        }

        @Override
        public boolean isInitialized() {
            return true;
        }
    }
}
