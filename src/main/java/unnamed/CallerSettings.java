/*
 * Protobuf wire messages for the subscriber profile, each pairing writeTo, which emits fields
 * through CodedOutputStream, with readField, which the WireMessage base calls once per tag while
 * parsing. Presence is kept in bitField: field number n maps to bit n-1, set by the builder
 * setters and by readField, and writeTo emits a scalar or nested field only when its bit is set,
 * whereas repeated lists are written item by item regardless of bits. Messages nest: CallerSetting
 * holds a CallerSettingDetail, Selection and CallerGroup lists; Selection and CallerGroup hold
 * details and Callers; a detail holds a ToneDetail. Builders wrap a fresh message and mutate it in
 * place.
 */
package unnamed;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.List;

/**
 * Wire messages of the subscriber profile (GET /authenticated/settings/profile) and its settings.
 */
public final class CallerSettings {
    /**
     * Never instantiated; the class only groups the message types.
     */
    private CallerSettings() {
    }

    /** The subscriber profile: status, default setting, caller and group settings, tone lists. */
    public static final class CallerSetting extends WireMessage<CallerSetting, CallerSetting.Builder> {
        /**
         * Shared empty message returned by getDefaultInstance and used for the parser; builders
         * always start from a new CallerSetting, so this instance is not the one they change.
         */
        private static final CallerSetting DEFAULT_INSTANCE = new CallerSetting();

        /**
         * Defaults are empty strings, false, 0 and default messages, so an absent field reads as
         * an empty value rather than null.
         */
        public String msisdn = "";
        public SettingStatus status = SettingStatus.NEW;
        public String userToken = "";
        public String accountId = "";
        public boolean corporate;
        public boolean locked;
        public boolean hibernated;
        public int creditCount;
        public CallerSettingDetail defaultDetail = CallerSettingDetail.getDefaultInstance();
        /**
         * Repeated field 10; each parsed or added Selection is appended in order.
         */
        public List<Selection> entries = none();
        public List<CallerGroup> groups = none();
        public Models.ShopDetails ugcList = Models.ShopDetails.getDefaultInstance();
        public Models.ShopDetails library = Models.ShopDetails.getDefaultInstance();
        public boolean active;
        public boolean pending;
        public boolean enabled;
        public String name = "";
        public String partnerId = "";
        public Models.TrackList tracks = Models.TrackList.getDefaultInstance();

        public static CallerSetting getDefaultInstance() { return DEFAULT_INSTANCE; }
        public static Parser<CallerSetting> parser() { return DEFAULT_INSTANCE.getParserForType(); }
        public static CallerSetting parseFrom(byte[] data) throws InvalidProtocolBufferException { return parse(DEFAULT_INSTANCE, data); }
        public static Builder newBuilder() { return new Builder(); }
        public static Builder toBuilder(CallerSetting message) { return message.toBuilder(); }
        public String getMsisdn() { return msisdn; }
        public SettingStatus getStatus() { return status; }
        /**
         * Same value as getStatus.
         */
        public SettingStatus getState() { return status; }
        public String getUserToken() { return userToken; }
        public String getAccountId() { return accountId; }
        public CallerSettingDetail getDefaultDetail() { return defaultDetail; }
        public Selection getSelection(int index) { return entries.get(index); }
        public int getSelectionCount() { return entries.size(); }
        /**
         * Same count as getSelectionCount: the entries list only, groups are counted by
         * getGroupCount.
         */
        public int getCallerCount() { return entries.size(); }
        public int getGroupCount() { return groups.size(); }
        public Models.ShopDetails getUgcList() { return ugcList; }
        /**
         * Returns library, field 13, not ugcList, field 12.
         */
        public Models.ShopDetails getToneList() { return library; }
        public String getName() { return name; }
        public boolean isEnabled() { return enabled; }
        /**
         * has takes the field number; 9 corresponds to bit 0x100, the mask setDefaultDetail sets
         * and readField sets for tag 74.
         */
        public boolean hasDefaultDetail() { return has(9); }
        public boolean hasUgcList() { return has(12); }

        public static ProfileBuilder builder() { return new ProfileBuilder(); }
        /**
         * Unlike newBuilder(), this overload returns a builder that already holds the given
         * profile's fields.
         */
        public static CallerSettingBuilder newBuilder(CallerSetting profile) { return new CallerSettingBuilder(profile); }

        /** State of the subscription; the code switches on the ordinal (= wire number). */
        public enum SettingStatus {
            /**
             * The ordinal is what writeTo sends and what readField resolves, NEW being 0 and
             * CONTRACT_SUSPENDED 6; inserting or reordering constants changes what each wire
             * number means.
             */
            NEW, AWAITING_ACTIVATION, ACTIVE, AWAITING_DEACTIVATION, DEACTIVATED, SUSPENDED, CONTRACT_SUSPENDED
        }

        /** The builder that Profile.builder() names. */
        public static final class ProfileBuilder extends Builder {
        }

        /** The builder that newBuilder(profile) names: a copy of the profile to change. */
        public static final class CallerSettingBuilder extends Builder {
            /**
             * Starts from the builder's new instance and merges the profile into it, so the
             * changes go to that instance and not to the profile.
             */
            CallerSettingBuilder(CallerSetting profile) { internalMergeFrom(profile); }
        }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            // Only fields whose bit is set are written, so a value explicitly set to its default,
            // such as setLocked(false), is still sent, while a field never set or read is left
            // out.
            if (has(1)) out.writeString(1, msisdn);
            // The enum goes out as its ordinal, e.g. ACTIVE as 2.
            if (has(2)) out.writeEnum(2, status.ordinal());
            if (has(3)) out.writeString(3, userToken);
            if (has(4)) out.writeString(4, accountId);
            if (has(5)) out.writeBool(5, corporate);
            if (has(6)) out.writeBool(6, locked);
            if (has(7)) out.writeBool(7, hibernated);
            if (has(8)) out.writeInt32(8, creditCount);
            if (has(9)) writeMessage(out, 9, defaultDetail);
            // Repeated fields skip the bit check: each item becomes its own field 10 entry in list
            // order, and an empty list writes nothing.
            for (Selection item : entries) {
                writeMessage(out, 10, item);
            }
            for (CallerGroup item : groups) {
                writeMessage(out, 11, item);
            }
            if (has(12)) writeMessage(out, 12, ugcList);
            if (has(13)) writeMessage(out, 13, library);
            if (has(14)) out.writeBool(14, active);
            if (has(15)) out.writeBool(15, pending);
            if (has(16)) out.writeBool(16, enabled);
            if (has(17)) out.writeString(17, name);
            if (has(18)) out.writeString(18, partnerId);
            if (has(19)) writeMessage(out, 19, tracks);
        }

        @Override
        protected boolean readField(int tag, CodedInputStream in) throws IOException {
            // Cases are full protobuf keys, field number shifted left by 3 plus wire type: 10 is
            // field 1 length-delimited, 16 is field 2 varint, 128 is field 16 varint and 138 is
            // field 17 length-delimited.
            switch (tag) {
                case 10: msisdn = in.readString(); break;
                case 16: {
                    // enumOf resolves the wire number against the constants; returning early also
                    // skips the bit update, so status keeps its previous value and stays unmarked.
                    SettingStatus value = enumOf(SettingStatus.values(), in.readEnum());
                    if (value == null) return true;  // a number this side does not know: absent
                    status = value;
                    break;
                }
                case 26: userToken = in.readString(); break;
                case 34: accountId = in.readString(); break;
                case 40: corporate = in.readBool(); break;
                case 48: locked = in.readBool(); break;
                case 56: hibernated = in.readBool(); break;
                case 64: creditCount = in.readInt32(); break;
                case 74: defaultDetail = readMessage(in, defaultDetail); break;
                // Every occurrence of tag 82 appends one Selection, so entries accumulate in wire
                // order.
                case 82: entries = append(entries, readMessage(in, Selection.getDefaultInstance())); break;
                case 90: groups = append(groups, readMessage(in, CallerGroup.getDefaultInstance())); break;
                case 98: ugcList = readMessage(in, ugcList); break;
                case 106: library = readMessage(in, library); break;
                case 112: active = in.readBool(); break;
                case 120: pending = in.readBool(); break;
                case 128: enabled = in.readBool(); break;
                case 138: name = in.readString(); break;
                case 146: partnerId = in.readString(); break;
                case 154: tracks = readMessage(in, tracks); break;
                // false tells the base class this message does not handle the tag.
                default: return false;
            }
            // The field number is the tag shifted right by 3; e.g. tag 74 gives 9 and bit 1 << 8 =
            // 0x100, tag 154 gives 19 and 0x40000. Repeated tags set bits too, such as 0x200 for
            // tag 82, though writeTo does not consult them.
            bitField |= 1 << ((tag >>> 3) - 1);
            return true;
        }

        @Override
        public Builder newBuilderForType() { return new Builder(); }

        @Override
        public CallerSetting getDefaultInstanceForType() { return DEFAULT_INSTANCE; }

        /** Builds a CallerSetting; every field has a setter. */
        public static class Builder extends WireMessage.Builder<CallerSetting, Builder> {
            /**
             * Each builder owns a new message; setters change it in place and return the builder
             * for chaining.
             */
            Builder() { super(new CallerSetting()); }
            /**
             * Each setter mask is 1 << (field number - 1), matching readField, e.g. setPartnerId
             * is field 18 and 0x20000.
             */
            public Builder setMsisdn(String value) { instance.msisdn = value; instance.bitField |= 1; return this; }
            public Builder setStatus(SettingStatus value) { instance.status = value; instance.bitField |= 2; return this; }
            public Builder setUserToken(String value) { instance.userToken = value; instance.bitField |= 4; return this; }
            public Builder setAccountId(String value) { instance.accountId = value; instance.bitField |= 8; return this; }
            public Builder setCorporate(boolean value) { instance.corporate = value; instance.bitField |= 0x10; return this; }
            public Builder setLocked(boolean value) { instance.locked = value; instance.bitField |= 0x20; return this; }
            public Builder setHibernated(boolean value) { instance.hibernated = value; instance.bitField |= 0x40; return this; }
            public Builder setCreditCount(int value) { instance.creditCount = value; instance.bitField |= 0x80; return this; }
            public Builder setDefaultDetail(CallerSettingDetail value) { instance.defaultDetail = value; instance.bitField |= 0x100; return this; }
            /**
             * Add methods leave bitField unchanged; writeTo emits list items from the list alone.
             */
            public Builder addSelections(Selection value) { instance.entries = append(instance.entries, value); return this; }
            public Builder addAllSelections(Iterable<? extends Selection> values) { instance.entries = appendAll(instance.entries, values); return this; }
            public Builder addGroups(CallerGroup value) { instance.groups = append(instance.groups, value); return this; }
            public Builder addAllGroups(Iterable<? extends CallerGroup> values) { instance.groups = appendAll(instance.groups, values); return this; }
            public Builder setUgcList(Models.ShopDetails value) { instance.ugcList = value; instance.bitField |= 0x800; return this; }
            public Builder setLibrary(Models.ShopDetails value) { instance.library = value; instance.bitField |= 0x1000; return this; }
            public Builder setActive(boolean value) { instance.active = value; instance.bitField |= 0x2000; return this; }
            public Builder setPending(boolean value) { instance.pending = value; instance.bitField |= 0x4000; return this; }
            public Builder setEnabled(boolean value) { instance.enabled = value; instance.bitField |= 0x8000; return this; }
            public Builder setName(String value) { instance.name = value; instance.bitField |= 0x10000; return this; }
            public Builder setPartnerId(String value) { instance.partnerId = value; instance.bitField |= 0x20000; return this; }
            public Builder setTracks(Models.TrackList value) { instance.tracks = value; instance.bitField |= 0x40000; return this; }
            /**
             * Builds the nested builder now and stores the result; later changes to that builder
             * are not seen here.
             */
            public Builder setDefaultDetail(CallerSettingDetail.Builder value) { return setDefaultDetail(value.build()); }
            public Builder addSelections(Selection.SelectionBuilder value) { return addSelections(value.build()); }
            /**
             * Resets the value and clears bit 0x100, so writeTo omits field 9 and hasDefaultDetail
             * reports false.
             */
            public Builder clearDefaultDetail() { instance.defaultDetail = CallerSettingDetail.getDefaultInstance(); instance.bitField &= ~0x100; return this; }
            /**
             * Lists have no presence bit, so resetting to none() is all clearing needs.
             */
            public Builder clearGroups() { instance.groups = none(); return this; }
            public Builder clearSelections() { instance.entries = none(); return this; }
        }
    }

    /** One setting: its id and key (msisdn: a caller number, "default" or "group"), the tones and the greeting. */
    public static final class CallerSettingDetail extends WireMessage<CallerSettingDetail, CallerSettingDetail.Builder> {
        /**
         * Shared empty detail, also the starting value of every defaultDetail and detail field in
         * the other messages.
         */
        private static final CallerSettingDetail DEFAULT_INSTANCE = new CallerSettingDetail();

        public String id = "";
        public String msisdn = "";
        public String name = "";
        public ToneDetail toneDetail = ToneDetail.getDefaultInstance();
        public String toneId = "";
        public boolean alternativeAudioPreferred;
        public boolean customized;

        public static CallerSettingDetail getDefaultInstance() { return DEFAULT_INSTANCE; }
        public static Parser<CallerSettingDetail> parser() { return DEFAULT_INSTANCE.getParserForType(); }
        public static CallerSettingDetail parseFrom(byte[] data) throws InvalidProtocolBufferException { return parse(DEFAULT_INSTANCE, data); }
        public static Builder newBuilder() { return new Builder(); }
        public static Builder toBuilder(CallerSettingDetail message) { return message.toBuilder(); }
        public String getId() { return id; }
        public String getMsisdn() { return msisdn; }
        public String getName() { return name; }
        public ToneDetail getToneDetail() { return toneDetail; }
        public String getToneId() { return toneId; }
        public boolean isCustomized() { return customized; }
        public boolean hasId() { return has(1); }
        /**
         * Field 5 maps to bit 0x10, set by setToneId and by readField for tag 42.
         */
        public boolean hasToneId() { return has(5); }

        /** A setting with a greeting (a recorded tone) of its own. */
        public boolean isRecord() { return hasToneId(); }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            // Same presence rule as CallerSetting: fields never set or read are not written.
            if (has(1)) out.writeString(1, id);
            if (has(2)) out.writeString(2, msisdn);
            if (has(3)) out.writeString(3, name);
            if (has(4)) writeMessage(out, 4, toneDetail);
            if (has(5)) out.writeString(5, toneId);
            if (has(6)) out.writeBool(6, alternativeAudioPreferred);
            if (has(7)) out.writeBool(7, customized);
        }

        @Override
        protected boolean readField(int tag, CodedInputStream in) throws IOException {
            // Tags 10 to 56 map to fields 1 to 7; 48 and 56 are varint booleans, the rest
            // length-delimited.
            switch (tag) {
                case 10: id = in.readString(); break;
                case 18: msisdn = in.readString(); break;
                case 26: name = in.readString(); break;
                case 34: toneDetail = readMessage(in, toneDetail); break;
                case 42: toneId = in.readString(); break;
                case 48: alternativeAudioPreferred = in.readBool(); break;
                case 56: customized = in.readBool(); break;
                default: return false;
            }
            // E.g. tag 42 gives field 5 and bit 0x10, the bit hasToneId and therefore isRecord
            // check.
            bitField |= 1 << ((tag >>> 3) - 1);
            return true;
        }

        @Override
        public Builder newBuilderForType() { return new Builder(); }

        @Override
        public CallerSettingDetail getDefaultInstanceForType() { return DEFAULT_INSTANCE; }

        /** Builds a CallerSettingDetail; every field has a setter. */
        public static final class Builder extends WireMessage.Builder<CallerSettingDetail, Builder> {
            Builder() { super(new CallerSettingDetail()); }
            /**
             * Masks run 1, 2, 4 ... 0x40 for fields 1 to 7, the bits readField sets for the same
             * fields.
             */
            public Builder setId(String value) { instance.id = value; instance.bitField |= 1; return this; }
            public Builder setMsisdn(String value) { instance.msisdn = value; instance.bitField |= 2; return this; }
            public Builder setName(String value) { instance.name = value; instance.bitField |= 4; return this; }
            public Builder setToneDetail(ToneDetail value) { instance.toneDetail = value; instance.bitField |= 8; return this; }
            public Builder setToneId(String value) { instance.toneId = value; instance.bitField |= 0x10; return this; }
            public Builder setAlternativeAudioPreferred(boolean value) { instance.alternativeAudioPreferred = value; instance.bitField |= 0x20; return this; }
            public Builder setCustomized(boolean value) { instance.customized = value; instance.bitField |= 0x40; return this; }
            public Builder setToneDetail(ToneDetail.Builder value) { return setToneDetail(value.build()); }
        }
    }

    /** The tones a setting plays. */
    public static final class ToneDetail extends WireMessage<ToneDetail, ToneDetail.Builder> {
        /**
         * Shared empty ToneDetail: STANDARD with no tone ids.
         */
        private static final ToneDetail DEFAULT_INSTANCE = new ToneDetail();

        /**
         * STANDARD has ordinal 0, the value an absent or unrecognised type reads as.
         */
        public ToneType type = ToneType.STANDARD;
        public List<String> toneIds = none();

        public static ToneDetail getDefaultInstance() { return DEFAULT_INSTANCE; }
        public static Builder newBuilder() { return new Builder(); }
        public ToneType getType() { return type; }
        public String getToneId(int index) { return toneIds.get(index); }
        /**
         * Returns the held list itself, so callers see the same instance as getToneId and writeTo.
         */
        public List<String> getToneIds() { return toneIds; }

        /** What a setting plays. */
        public enum ToneType {
            /**
             * Ordinals are the wire numbers, STANDARD 0 through SHUFFLE 3.
             */
            STANDARD, TONE, PLAYLIST, SHUFFLE
        }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            // The type is written only when set, each tone id as its own field 2 string in list
            // order.
            if (has(1)) out.writeEnum(1, type.ordinal());
            for (String item : toneIds) {
                out.writeString(2, item);
            }
        }

        @Override
        protected boolean readField(int tag, CodedInputStream in) throws IOException {
            switch (tag) {
                // Tag 8 is field 1 as a varint; an unknown number such as 7 leaves type and its
                // bit unchanged.
                case 8: {
                    ToneType value = enumOf(ToneType.values(), in.readEnum());
                    if (value == null) return true;  // a number this side does not know: absent
                    type = value;
                    break;
                }
                // Tag 18 is field 2; every occurrence appends one id, keeping wire order.
                case 18: toneIds = append(toneIds, in.readString()); break;
                default: return false;
            }
            bitField |= 1 << ((tag >>> 3) - 1);
            return true;
        }

        @Override
        public Builder newBuilderForType() { return new Builder(); }

        @Override
        public ToneDetail getDefaultInstanceForType() { return DEFAULT_INSTANCE; }

        /** Builds a ToneDetail; every field has a setter. */
        public static final class Builder extends WireMessage.Builder<ToneDetail, Builder> {
            Builder() { super(new ToneDetail()); }
            /**
             * setType sets bit 1; addToneIds sets none, since writeTo emits the list
             * unconditionally.
             */
            public Builder setType(ToneType value) { instance.type = value; instance.bitField |= 1; return this; }
            public Builder addToneIds(String value) { instance.toneIds = append(instance.toneIds, value); return this; }
        }
    }

    /** The setting of one caller. */
    public static final class Selection extends WireMessage<Selection, Selection.SelectionBuilder> {
        /**
         * Shared empty Selection whose caller and detail are the default messages.
         */
        private static final Selection DEFAULT_INSTANCE = new Selection();

        public Caller caller = Caller.getDefaultInstance();
        public CallerSettingDetail detail = CallerSettingDetail.getDefaultInstance();

        public static Selection getDefaultInstance() { return DEFAULT_INSTANCE; }
        public static SelectionBuilder newBuilder() { return new SelectionBuilder(); }
        public static SelectionBuilder toBuilder(Selection message) { return message.toBuilder(); }
        public Caller getCaller() { return caller; }
        public CallerSettingDetail getDetail() { return detail; }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            // Both nested messages are written only when their bits, 1 and 2, are set.
            if (has(1)) writeMessage(out, 1, caller);
            if (has(2)) writeMessage(out, 2, detail);
        }

        @Override
        protected boolean readField(int tag, CodedInputStream in) throws IOException {
            // Tag 10 is field 1 and tag 18 field 2, both length-delimited nested messages.
            switch (tag) {
                case 10: caller = readMessage(in, caller); break;
                case 18: detail = readMessage(in, detail); break;
                default: return false;
            }
            // Tag 10 sets bit 1 and tag 18 bit 2, the same masks as setCaller and setDetail.
            bitField |= 1 << ((tag >>> 3) - 1);
            return true;
        }

        @Override
        public SelectionBuilder newBuilderForType() { return new SelectionBuilder(); }

        @Override
        public Selection getDefaultInstanceForType() { return DEFAULT_INSTANCE; }

        /** Builds a Selection; every field has a setter. */
        public static final class SelectionBuilder extends WireMessage.Builder<Selection, SelectionBuilder> {
            SelectionBuilder() { super(new Selection()); }
            /**
             * Masks 1 and 2 mark caller and detail present for writeTo.
             */
            public SelectionBuilder setCaller(Caller value) { instance.caller = value; instance.bitField |= 1; return this; }
            public SelectionBuilder setDetail(CallerSettingDetail value) { instance.detail = value; instance.bitField |= 2; return this; }
            public SelectionBuilder setDetail(CallerSettingDetail.Builder value) { return setDetail(value.build()); }
        }
    }

    /** A caller: a phone number with a name, and the local contact data of the dummy profile. */
    public static final class Caller extends WireMessage<Caller, Caller.Builder> {
        private static final Caller DEFAULT_INSTANCE = new Caller();

        public String msisdn = "";
        public String name = "";
        /**
         * Field 3, written as int64 and read back with tag 24.
         */
        public long contactId;
        public String photoUri = "";

        public static Caller getDefaultInstance() { return DEFAULT_INSTANCE; }
        public static Builder newBuilder() { return new Builder(); }
        public String getMsisdn() { return msisdn; }
        public String getName() { return name; }
        /**
         * Same value as getMsisdn.
         */
        public String getId() { return msisdn; }
        public long getContactId() { return contactId; }
        public String getPhotoUri() { return photoUri; }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            if (has(1)) out.writeString(1, msisdn);
            if (has(2)) out.writeString(2, name);
            // has(3) is bit 4, set by setContactId or tag 24, so a contact id of 0 is sent only
            // when explicitly set.
            if (has(3)) out.writeInt64(3, contactId);
            if (has(4)) out.writeString(4, photoUri);
        }

        @Override
        protected boolean readField(int tag, CodedInputStream in) throws IOException {
            switch (tag) {
                case 10: msisdn = in.readString(); break;
                case 18: name = in.readString(); break;
                // Tag 24 is field 3 as a varint; the others are length-delimited strings.
                case 24: contactId = in.readInt64(); break;
                case 34: photoUri = in.readString(); break;
                default: return false;
            }
            bitField |= 1 << ((tag >>> 3) - 1);
            return true;
        }

        @Override
        public Builder newBuilderForType() { return new Builder(); }

        @Override
        public Caller getDefaultInstanceForType() { return DEFAULT_INSTANCE; }

        /** Builds a Caller; every field has a setter. */
        public static final class Builder extends WireMessage.Builder<Caller, Builder> {
            Builder() { super(new Caller()); }
            /**
             * Masks 1, 2, 4 and 8 correspond to fields 1 to 4.
             */
            public Builder setMsisdn(String value) { instance.msisdn = value; instance.bitField |= 1; return this; }
            public Builder setName(String value) { instance.name = value; instance.bitField |= 2; return this; }
            public Builder setContactId(long value) { instance.contactId = value; instance.bitField |= 4; return this; }
            public Builder setPhotoUri(String value) { instance.photoUri = value; instance.bitField |= 8; return this; }
        }
    }

    /** A group of callers sharing one setting. */
    public static final class CallerGroup extends WireMessage<CallerGroup, CallerGroup.Builder> {
        private static final CallerGroup DEFAULT_INSTANCE = new CallerGroup();

        public String id = "";
        public String name = "";
        public CallerSettingDetail detail = CallerSettingDetail.getDefaultInstance();
        /**
         * Repeated field 4; parsing appends one Caller per occurrence.
         */
        public List<Caller> callers = none();

        public static CallerGroup getDefaultInstance() { return DEFAULT_INSTANCE; }
        public static Builder newBuilder() { return new Builder(); }
        public String getName() { return name; }
        /**
         * Counts the callers list only; an unset detail gives no callers of its own.
         */
        public int getCallerCount() { return callers.size(); }

        /** The number of tones the group's setting plays. */
        public int getToneCount() { return detail.toneDetail.toneIds.size(); }

        @Override
        public void writeTo(CodedOutputStream out) throws IOException {
            if (has(1)) out.writeString(1, id);
            if (has(2)) out.writeString(2, name);
            if (has(3)) writeMessage(out, 3, detail);
            // Every caller becomes its own field 4 entry, with no bit check.
            for (Caller item : callers) {
                writeMessage(out, 4, item);
            }
        }

        @Override
        protected boolean readField(int tag, CodedInputStream in) throws IOException {
            switch (tag) {
                case 10: id = in.readString(); break;
                case 18: name = in.readString(); break;
                case 26: detail = readMessage(in, detail); break;
                // Tag 34 is field 4 length-delimited; each occurrence appends one Caller.
                case 34: callers = append(callers, readMessage(in, Caller.getDefaultInstance())); break;
                default: return false;
            }
            // E.g. tag 26 gives field 3 and bit 4, the mask setDetail sets.
            bitField |= 1 << ((tag >>> 3) - 1);
            return true;
        }

        @Override
        public Builder newBuilderForType() { return new Builder(); }

        @Override
        public CallerGroup getDefaultInstanceForType() { return DEFAULT_INSTANCE; }

        /** Builds a CallerGroup; every field has a setter. */
        public static final class Builder extends WireMessage.Builder<CallerGroup, Builder> {
            Builder() { super(new CallerGroup()); }
            /**
             * Masks 1, 2 and 4 mark id, name and detail; addCallers sets no bit, as for other
             * lists.
             */
            public Builder setId(String value) { instance.id = value; instance.bitField |= 1; return this; }
            public Builder setName(String value) { instance.name = value; instance.bitField |= 2; return this; }
            public Builder setDetail(CallerSettingDetail value) { instance.detail = value; instance.bitField |= 4; return this; }
            public Builder addCallers(Caller value) { instance.callers = append(instance.callers, value); return this; }
        }
    }
}
