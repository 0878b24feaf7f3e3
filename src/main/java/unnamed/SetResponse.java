/*
 * Defines SetResult, the wire message a server sends back after a change, and the two enums it
 * carries. A SetResult is filled either by readField while parsing, one field at a time, or by its
 * Builder. In both paths a field counts as present only once its bit in bitField is set, and
 * writeTo emits only present fields. Enum values travel as their ordinals, so the declaration
 * order of ResponseStatus and ActivationErrorCode is the wire numbering.
 */
package unnamed;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Wire messages of the common reply to a change (settings, purchase, subscription, PIN, UGC name check).
 */
public final class SetResponse {
    private SetResponse() {
    }

    /** The reply to a change: status, error code, and the changed (profile) or whole (updatedProfile) profile. */
    public static final class SetResult extends WireMessage<SetResult, SetResult.Builder> {
        /**
         * Every caller of getDefaultInstance, parser and parseFrom gets this same object, so
         * writing to its public fields would change what all of them see.
         */
        private static final SetResult DEFAULT_INSTANCE = new SetResult();

        /**
         * These defaults apply while the matching bit is unset: a message without a status reads
         * as SUCCESS, and one without an error code reads as UNKNOWN_ERROR.
         */
        public ResponseStatus status = ResponseStatus.SUCCESS;
        public ActivationErrorCode errorCode = ActivationErrorCode.UNKNOWN_ERROR;
        public CallerSettings.CallerSetting profile = CallerSettings.CallerSetting.getDefaultInstance();
        public CallerSettings.CallerSetting updatedProfile = CallerSettings.CallerSetting.getDefaultInstance();

        public static SetResult getDefaultInstance() { return DEFAULT_INSTANCE; }
        public static Parser<SetResult> parser() { return DEFAULT_INSTANCE.getParserForType(); }
        public static SetResult parseFrom(byte[] data) throws InvalidProtocolBufferException { return parse(DEFAULT_INSTANCE, data); }
        public static Builder newBuilder() { return new Builder(); }
        /**
         * Presence tells apart an empty profile that was sent and one that was never sent, which
         * the default value alone cannot do.
         */
        public boolean hasProfile() { return has(3); }
        public boolean hasUpdatedProfile() { return has(4); }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            // Each enum goes out as its ordinal under its field number. Absent fields are skipped
            // entirely, so a reader sees them as defaults.
            if (has(1)) out.writeEnum(1, status.ordinal());
            if (has(2)) out.writeEnum(2, errorCode.ordinal());
            if (has(3)) writeMessage(out, 3, profile);
            if (has(4)) writeMessage(out, 4, updatedProfile);
        }

        @Override
        protected boolean readField(int tag, CodedInputStream in) throws IOException {
            // The cases are full protobuf tags, the field number shifted left three bits plus the
            // wire type: 8 is field 1 and 16 is field 2, both varints; 26 is field 3 and 34 is
            // field 4, both length-delimited messages.
            switch (tag) {
                case 8: {
                    // A null from enumOf leaves both the field and its bit untouched, but
                    // returning true still marks the tag as consumed.
                    ResponseStatus value = enumOf(ResponseStatus.values(), in.readEnum());
                    if (value == null) return true;  // a number this side does not know: absent
                    status = value;
                    break;
                }
                case 16: {
                    ActivationErrorCode value = enumOf(ActivationErrorCode.values(), in.readEnum());
                    if (value == null) return true;  // a number this side does not know: absent
                    errorCode = value;
                    break;
                }
                case 26: profile = readMessage(in, profile); break;
                case 34: updatedProfile = readMessage(in, updatedProfile); break;
                // Returning false reports that this message does not handle the tag.
                default: return false;
            }
            // Turns the field number into its presence bit: tag 26 gives 26 >>> 3 = 3, and 1 << 2
            // = 4, the same bit setProfile sets. This line is reached only after a break, so
            // unknown tags and unknown enum numbers set no bit.
            bitField |= 1 << ((tag >>> 3) - 1);
            return true;
        }

        @Override
        public Builder newBuilderForType() { return new Builder(); }

        @Override
        public SetResult getDefaultInstanceForType() { return DEFAULT_INSTANCE; }

        /** Builds a SetResult; every field has a setter. */
        public static final class Builder extends WireMessage.Builder<SetResult, Builder> {
            Builder() { super(new SetResult()); }
            /**
             * Each setter stores the value and sets the field's bit (1, 2, 4 and 8 for fields 1 to
             * 4), so writeTo includes the field even when it equals the default.
             */
            public Builder setStatus(ResponseStatus value) { instance.status = value; instance.bitField |= 1; return this; }
            public Builder setErrorCode(ActivationErrorCode value) { instance.errorCode = value; instance.bitField |= 2; return this; }
            public Builder setProfile(CallerSettings.CallerSetting value) { instance.profile = value; instance.bitField |= 4; return this; }
            public Builder setUpdatedProfile(CallerSettings.CallerSetting value) { instance.updatedProfile = value; instance.bitField |= 8; return this; }
        }
    }

    /** Outcome of a request. */
    public enum ResponseStatus {
        /**
         * The ordinal is the wire value: SUCCESS is 0 and FAILED is 1. SaveListener treats
         * anything other than SUCCESS as a failure.
         */
        SUCCESS, FAILED
    }

    /** Why a request failed; the code switches on the ordinal (= wire number). */
    public enum ActivationErrorCode {
        /**
         * Ordinals are wire numbers, so every entry must keep its position. RESERVED_6 holds
         * position 6, which keeps TOO_MANY_SMS at 7, ACCOUNT_SUSPENDED at 14 and MSISDN_NOT_ACTIVE
         * at 15.
         */
        UNKNOWN_ERROR, OUT_OF_CREDIT, BARRED, NOT_ELIGIBLE_FOR_PROMOTION, WRONG_OPERATOR, GREETING_NAME_EXISTS,
        RESERVED_6, TOO_MANY_SMS, TOO_MANY_ATTEMPTS, TOO_MUCH_LOAD, INVALID_MSISDN,
        NOT_ALLOWED_WITH_INITIAL_CREDITS, AMOUNT_EXCEEDS_LIMIT, BARRED_FOR_MOBILE_PURCHASE, ACCOUNT_SUSPENDED,
        MSISDN_NOT_ACTIVE
    }
}
