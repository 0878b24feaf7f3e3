/*
 * Protobuf messages for search suggestions, each reading fields by wire tag into public fields. A
 * bit in bitField is set for every field seen, and writeTo emits a single field only when its bit
 * is set; repeated fields are written whatever the bits. Builders fill a fresh instance and set
 * the same bits, so built and parsed messages serialize alike. Each message's default instance
 * serves as its parser and as the template for nested reads.
 */
package unnamed;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.List;

/**
 * Wire messages of search suggestions.
 */
public final class SearchProtos {
    private SearchProtos() {
    }

    /** The suggestions for an input (GET /content/searchSuggestion). */
    public static final class SearchResult extends WireMessage<SearchResult, SearchResult.Builder> {
        private static final SearchResult DEFAULT_INSTANCE = new SearchResult();

        /**
         * Defaults to an empty string, and is not written unless bit 1 is set.
         */
        public String input = "";
        public List<Suggestion> suggestions = none();

        public static SearchResult getDefaultInstance() { return DEFAULT_INSTANCE; }
        public static Parser<SearchResult> parser() { return DEFAULT_INSTANCE.getParserForType(); }
        public static SearchResult parseFrom(byte[] data) throws InvalidProtocolBufferException { return parse(DEFAULT_INSTANCE, data); }
        public static Builder newBuilder() { return new Builder(); }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            // An input that was never set or read is left out of the output; each suggestion is
            // written as its own field 2 message.
            if (has(1)) out.writeString(1, input);
            for (Suggestion item : suggestions) {
                writeMessage(out, 2, item);
            }
        }

        @Override
        protected boolean readField(int tag, CodedInputStream in) throws IOException {
            switch (tag) {
                // Tag 10 is field 1 with wire type 2 (length-delimited), and 18 is field 2 with
                // the same wire type, one per repeated entry.
                case 10: input = in.readString(); break;
                case 18: suggestions = append(suggestions, readMessage(in, Suggestion.getDefaultInstance())); break;
                // False tells the caller the tag was not handled here.
                default: return false;
            }
            // The field number is tag >>> 3, and field n sets bit n - 1. Tag 10 gives field 1 and
            // bit value 1; tag 18 gives field 2 and bit value 2.
            bitField |= 1 << ((tag >>> 3) - 1);
            return true;
        }

        @Override
        public Builder newBuilderForType() { return new Builder(); }

        @Override
        public SearchResult getDefaultInstanceForType() { return DEFAULT_INSTANCE; }

        /** Builds a SearchResult; every field has a setter. */
        public static final class Builder extends WireMessage.Builder<SearchResult, Builder> {
            Builder() { super(new SearchResult()); }
            public Builder setInput(String value) { instance.input = value; instance.bitField |= 1; return this; }
            /**
             * Adding a suggestion sets no bit, which matches writeTo writing the list without a
             * bit check.
             */
            public Builder addSuggestions(Suggestion value) { instance.suggestions = append(instance.suggestions, value); return this; }
        }
    }

    /** One suggested search term. */
    public static final class Suggestion extends WireMessage<Suggestion, Suggestion.Builder> {
        private static final Suggestion DEFAULT_INSTANCE = new Suggestion();

        public String term = "";
        /**
         * OTHER is the first constant, so an absent type reads as ordinal 0.
         */
        public SuggestionType type = SuggestionType.OTHER;

        public static Suggestion getDefaultInstance() { return DEFAULT_INSTANCE; }
        public static Builder newBuilder() { return new Builder(); }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            if (has(1)) out.writeString(1, term);
            // The type goes on the wire as its ordinal, so the enum's declaration order fixes the
            // numbers exchanged.
            if (has(2)) out.writeEnum(2, type.ordinal());
        }

        @Override
        protected boolean readField(int tag, CodedInputStream in) throws IOException {
            switch (tag) {
                case 10: term = in.readString(); break;
                // Tag 16 is field 2 as a varint.
                case 16: {
                    SuggestionType value = enumOf(SuggestionType.values(), in.readEnum());
                    if (value == null) return true;  // a number this side does not know: absent
                    type = value;
                    break;
                }
                default: return false;
            }
            bitField |= 1 << ((tag >>> 3) - 1);
            return true;
        }

        @Override
        public Builder newBuilderForType() { return new Builder(); }

        @Override
        public Suggestion getDefaultInstanceForType() { return DEFAULT_INSTANCE; }

        /** Builds a Suggestion; every field has a setter. */
        public static final class Builder extends WireMessage.Builder<Suggestion, Builder> {
            Builder() { super(new Suggestion()); }
            public Builder setTerm(String value) { instance.term = value; instance.bitField |= 1; return this; }
            public Builder setType(SuggestionType value) { instance.type = value; instance.bitField |= 2; return this; }
        }
    }

    /** What a suggestion matched; the code picks the icon by ordinal (1 title, 2 artist). */
    public enum SuggestionType {
        /**
         * Declaration order gives OTHER 0, TITLE 1 and ARTIST 2; adding a constant in between
         * would shift the numbers on the wire.
         */
        OTHER, TITLE, ARTIST
    }
}
