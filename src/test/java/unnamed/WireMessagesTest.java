/*
 * Round-trips the wire message classes through their builders, toByteArray, parseFrom and
 * parser(), and checks the decoded copies field by field. It pins the bitField presence bits that
 * setters and decoding set, the enum constant order and wire numbers, the order of repeated
 * fields, and that unknown field numbers of every wire type are skipped. The detail() and names()
 * helpers only build inputs and turn enum values into names for comparison.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.altarel.mobile.android.rbtplus.ui.CallParty;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import unnamed.CallerSettings.CallerGroup;
import unnamed.CallerSettings.CallerSetting;
import unnamed.CallerSettings.CallerSetting.SettingStatus;
import unnamed.CallerSettings.CallerSettingDetail;
import unnamed.CallerSettings.ToneDetail;
import unnamed.CallerSettings.ToneDetail.ToneType;
import unnamed.Models.ShopDetails;
import unnamed.Models.Tone;
import unnamed.SetResponse.ActivationErrorCode;
import unnamed.SetResponse.ResponseStatus;
import unnamed.SetResponse.SetResult;

/** The hand-written wire messages: encode and decode, presence bits, enum numbers, repeated and unknown fields. */
public class WireMessagesTest {

    /**
     * Needs at least two tone ids, or the index [1] throws; any ids after the second are dropped.
     * The id doubles as the msisdn.
     */
    private static CallerSettingDetail detail(String id, ToneType type, String... toneIds) {
        return CallerSettingDetail.newBuilder().setId(id).setMsisdn(id)
                .setToneDetail(ToneDetail.newBuilder().setType(type).addToneIds(toneIds[0]).addToneIds(toneIds[1]))
                .build();
    }

    @Test
    public void profileSurvivesEncodeAndDecode() throws Exception {
        CallerSettings.Caller anna = CallerSettings.Caller.newBuilder().setMsisdn("4911").setName("Anna").build();
        CallerSetting profile = CallerSetting.newBuilder()
                .setMsisdn("4900").setStatus(SettingStatus.AWAITING_DEACTIVATION).setHibernated(true).setCreditCount(3)
                .setDefaultDetail(detail("default", ToneType.SHUFFLE, "r1", "r2"))
                .addSelections(CallerSettings.Selection.newBuilder().setCaller(anna)
                        .setDetail(detail("4911", ToneType.TONE, "r3", "r4")))
                .addGroups(CallerGroup.newBuilder().setId("g1").setName("Family").addCallers(anna)
                        .setDetail(detail("group", ToneType.PLAYLIST, "r5", "r6")).build())
                .setUgcList(ShopDetails.newBuilder().addTone(Tone.newBuilder().setId("u1").setPath("/u1").build()).build())
                .build();

        // the app decodes through a builder, the server through parseFrom and parser()
        CallerSetting.Builder builder = CallerSetting.newBuilder();
        // The same bytes are decoded three ways: mergeFrom into a fresh builder, parseFrom and
        // parser().parseFrom, and every copy must match.
        builder.mergeFrom(profile.toByteArray());
        for (CallerSetting copy : Arrays.asList(builder.build(), CallerSetting.parseFrom(profile.toByteArray()),
                CallerSetting.parser().parseFrom(profile.toByteArray()))) {
            assertEquals("4900", copy.getMsisdn());
            // assertSame works because decoding yields the enum constant itself.
            assertSame(SettingStatus.AWAITING_DEACTIVATION, copy.status);
            assertTrue(copy.hibernated);
            assertEquals(3, copy.creditCount);
            assertEquals(ToneType.SHUFFLE, copy.getDefaultDetail().getToneDetail().type);
            assertEquals(Arrays.asList("r1", "r2"), copy.defaultDetail.toneDetail.toneIds);
            assertEquals(1, copy.getSelectionCount());
            assertEquals("Anna", copy.getSelection(0).getCaller().getName());
            assertEquals("r4", copy.getSelection(0).getDetail().getToneDetail().getToneId(1));
            assertEquals("Family", copy.groups.get(0).getName());
            assertEquals(1, copy.groups.get(0).getCallerCount());
            // 2 because detail() always adds exactly two tone ids to the group's detail.
            assertEquals(2, copy.groups.get(0).getToneCount());
            // getItems reads the tones that were added with addTone.
            assertEquals("/u1", copy.getUgcList().getItems(0).getPath());
            // Re-encoding a decoded copy gives the same length, so no field was lost or duplicated
            // on the way.
            assertEquals(profile.toByteArray().length, copy.getSerializedSize());
        }
        // a built message is a snapshot: later builder changes do not reach it
        CallerSetting.Builder editor = CallerSetting.toBuilder(profile);
        // build() is taken before the edits, so it must keep the selection and msisdn 4900 while
        // the builder later yields zero selections.
        CallerSetting before = editor.build();
        editor.clearSelections().setMsisdn("4999");
        assertEquals(1, before.getSelectionCount());
        assertEquals("4900", before.msisdn);
        assertEquals(0, editor.build().getSelectionCount());
    }

    @Test
    public void presenceBitsFollowFieldNumbers() throws Exception {
        Tone plain = Tone.newBuilder().setTitle("t").build();
        assertFalse(plain.hasPrice());
        assertFalse(Tone.parseFrom(plain.toByteArray()).hasExpiry());
        // A price set explicitly to 0 is still present after decoding, so the zero is written
        // rather than skipped.
        Tone free = Tone.parseFrom(Tone.newBuilder().setPrice(0f).build().toByteArray());
        assertTrue(free.hasPrice());
        assertEquals(0f, free.price, 0f);

        // bits the code tests or sets by hand
        Tone greeting = Tone.newBuilder().setSubtitle("").setImageUrl("").build();
        // The two setters given empty strings together set 0x22 (34), and decoding restores the
        // same bits, so empty strings are written too.
        assertEquals(2 | 0x20, greeting.bitField);
        assertEquals(2 | 0x20, Tone.parseFrom(greeting.toByteArray()).bitField);
        PurchaseModels.PurchaseOptions options = PurchaseModels.PurchaseOptions.parseFrom(
                PurchaseModels.PurchaseOptions.newBuilder().setRbtId("r").setContentPrice(1.5f).build().toByteArray());
        // Setting contentPrice sets bit 2; setting only rbtId leaves it clear.
        assertEquals(2, options.bitField & 2);
        assertEquals(0, PurchaseModels.PurchaseOptions.newBuilder().setRbtId("r").build().bitField & 2);
        PurchaseModels.PurchasePackage pack = PurchaseModels.PurchasePackage.newBuilder().setPackageId("").setPackageName("")
                .setPrice(1f).setPeriod(0).setRenewable(false).build();
        byte[] withPackage = PurchaseModels.PurchaseOptions.newBuilder().addPackages(pack).build().toByteArray();
        // Five setters given empty, zero or false still set bits 1 to 0x10 (31), and those bits
        // survive decoding inside the repeated packages field.
        assertEquals(1 | 2 | 4 | 8 | 0x10, PurchaseModels.PurchaseOptions.parseFrom(withPackage).packages.get(0).bitField);
        assertEquals(1, PromotionProtos.PromotionItem.newBuilder().setTitle("").build().bitField & 1);
        // An empty ShopDetails set as ugcList sets bit 0x800 (2048), and it is the only bit set.
        assertEquals(0x800, CallerSetting.newBuilder().setUgcList(ShopDetails.getDefaultInstance()).build().bitField);

        CallerSetting withDefault = CallerSetting.newBuilder().setDefaultDetail(CallerSettingDetail.newBuilder().setId("d")).build();
        assertTrue(CallerSetting.parseFrom(withDefault.toByteArray()).hasDefaultDetail());
        // clearDefaultDetail drops presence so the field is not encoded; getDefaultDetail then
        // still returns a detail, with no id set.
        CallerSetting cleared = CallerSetting.toBuilder(withDefault).clearDefaultDetail().build();
        assertFalse(CallerSetting.parseFrom(cleared.toByteArray()).hasDefaultDetail());
        assertFalse(cleared.getDefaultDetail().hasId());
    }

    @Test
    public void enumsTravelByTheirNumber() throws Exception {
        // The ordinals are pinned, so inserting or moving a constant fails here.
        assertEquals(1, ActivationErrorCode.OUT_OF_CREDIT.ordinal());
        assertEquals(2, ActivationErrorCode.BARRED.ordinal());
        assertEquals(7, ActivationErrorCode.TOO_MANY_SMS.ordinal());
        assertEquals(10, ActivationErrorCode.INVALID_MSISDN.ordinal());
        assertEquals(11, ActivationErrorCode.NOT_ALLOWED_WITH_INITIAL_CREDITS.ordinal());
        assertEquals(15, ActivationErrorCode.MSISDN_NOT_ACTIVE.ordinal());
        // The full SettingStatus order, compared through names() in declaration order.
        assertEquals(Arrays.asList("NEW", "AWAITING_ACTIVATION", "ACTIVE", "AWAITING_DEACTIVATION", "DEACTIVATED",
                "SUSPENDED", "CONTRACT_SUSPENDED"), names(SettingStatus.values()));

        // status 1, error code 13 on the wire
        SetResult failed = SetResult.parseFrom(new byte[] {8, 1, 16, 13});
        assertSame(ResponseStatus.FAILED, failed.status);
        assertSame(ActivationErrorCode.BARRED_FOR_MOBILE_PURCHASE, failed.errorCode);
        // Re-encoding the decoded result gives back exactly the input bytes.
        assertEquals(Arrays.toString(new byte[] {8, 1, 16, 13}), Arrays.toString(failed.toByteArray()));
        // a number this side does not know leaves the field absent
        SetResult unknown = SetResult.parseFrom(new byte[] {8, 1, 16, 99});
        // Code 99 maps to no constant, so errorCode keeps its UNKNOWN_ERROR default and bitField 1
        // marks only the status as present.
        assertSame(ActivationErrorCode.UNKNOWN_ERROR, unknown.errorCode);
        assertEquals(1, unknown.bitField);
    }

    @Test
    public void repeatedFieldsKeepTheirOrder() throws Exception {
        ShopDetails shop = ShopDetails.newBuilder().setTotalCount(40)
                .addAllTones(Arrays.asList(Tone.newBuilder().setId("a").build(), Tone.newBuilder().setId("b").build()))
                .addTone(Tone.newBuilder().setId("c").build()).build();
        ShopDetails copy = ShopDetails.parseFrom(shop.toByteArray());
        assertEquals(40, copy.totalCount);
        // addAllTones then addTone keeps the order a, b, c, and getItems and the tones list read
        // the same elements.
        assertEquals(3, copy.getItemsCount());
        assertEquals("b", copy.getItems(1).getId());
        assertEquals("c", copy.tones.get(2).getId());
        // Empty input decodes to an empty list, so the count is 0.
        assertEquals(0, ShopDetails.parseFrom(new byte[0]).getToneCount());
    }

    @Test
    public void unknownFieldsAreSkipped() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        // Field numbers 40 to 43 cover the varint, fixed32, fixed64 and length-delimited wire
        // types, and they sit before and between the known fields 1 and 2, so each skip must
        // consume exactly its own bytes.
        out.writeInt64(40, 7L);
        out.writeString(1, "key");
        out.writeFixed32(41, 1);
        out.writeFixed64(42, 2L);
        out.writeByteArray(43, new byte[] {1, 2, 3});
        out.writeString(2, "value");
        // CodedOutputStream buffers its writes, so without flush the byte array could be missing
        // some of them.
        out.flush();
        RemoteConfigResponse.ConfigEntry entry = RemoteConfigResponse.ConfigEntry.newBuilder()
                .mergeFrom(bytes.toByteArray()).build();
        assertEquals("key", entry.key);
        assertEquals("value", entry.value);
        // 3 means key and value are both present; the skipped fields set no bits.
        assertEquals(3, entry.bitField);
    }

    /** A call party by number keeps the number to dial, so two numbers are two parties. */
    @Test
    public void callPartyByNumberKeepsItsNumber() {
        CallParty party = CallParty.ofNumber("4911", 1);
        assertEquals("4911", party.number);
        // Two different numbers with the same second argument are still two unequal parties.
        assertFalse(party.equals(CallParty.ofNumber("4922", 1)));
    }

    private static List<String> names(Enum<?>[] values) {
        List<String> names = new ArrayList<>();
        for (Enum<?> value : values) {
            names.add(value.name());
        }
        return names;
    }
}
