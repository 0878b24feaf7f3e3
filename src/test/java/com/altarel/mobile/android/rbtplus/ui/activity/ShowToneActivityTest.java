/*
 * Covers the tone details screen for tone 1004 against a stub subscriber. open() builds the
 * activity by id with source "shop" and waits until the buy button is visible and the title is
 * filled in. Buying goes through chained dialogs captured with StandIn.dialog: first an options
 * dialog, then the question of setting the tone as default. Each test first prepares the stub
 * through approved payments, credit flags or status. It then checks the screen and the
 * subscriber's library, default tone, credits and payments at the stub.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rbtstub.Backend;
import rbtstub.StubServer;
import unnamed.AnalyticsTracker;
import unnamed.AnalyticsTrackerImpl;
import unnamed.ProfileManager;

/** One tone, its purchase options and the purchase at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShowToneActivityTest {
    private static final String MSISDN = "491701234567";
    private StubServer server;

    @Before
    public void start() {
        server = StandIn.startSubscriber(MSISDN);
    }

    @Test
    public void toneByIdIsBoughtWithAnApprovedPaymentAndSetAsDefault() {
        // One approved payment is needed; without it billing answers unpaid, as the next test
        // shows.
        server.approvePayments(MSISDN, 1);
        ShowToneActivity a = open();
        assertEquals("Golden Hour", ((TextView) a.findViewById(R.id.title)).getText().toString());
        // the page view, tracked once the tone and the profile are in, names the tone
        assertTrue(((AnalyticsTrackerImpl) AnalyticsTracker.getInstance()).getRecords("page").stream()
                .anyMatch(page -> page.name.equals("shop" + a.getString(R.string.tracker_tone_details_page, "1004"))));
        TextView terms = a.findViewById(R.id.text_terms);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
        assertEquals(FaqContentActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        AlertDialog options = (AlertDialog) StandIn.dialog(a.findViewById(R.id.btn_buy)::performClick);
        // The positive button in the options dialog leads to the default question. Its positive
        // button sets 1004 as the default, which the stub's defaultDetail shows afterwards.
        AlertDialog asDefault = (AlertDialog) StandIn.dialog(options.getButton(DialogInterface.BUTTON_POSITIVE)::performClick);
        asDefault.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(a::isFinishing);
        Backend.Subscriber s = server.backend().subscriber(MSISDN);
        assertTrue(s.library.containsKey("1004"));
        assertEquals(List.of("1004"), s.defaultDetail.toneIds);
        assertEquals(1, server.payments(MSISDN).size());
    }

    @Test
    public void purchaseIsRefusedWhileBillingAnswersUnpaid() {
        ShowToneActivity a = open();
        AlertDialog options = (AlertDialog) StandIn.dialog(a.findViewById(R.id.btn_buy)::performClick);
        AlertDialog asDefault = (AlertDialog) StandIn.dialog(options.getButton(DialogInterface.BUTTON_POSITIVE)::performClick);
        // Negative answers the default question with no, which still buys. With no approved
        // payment the purchase is refused with the out-of-credit message, the activity stays open
        // and the library stays empty.
        AlertDialog error = (AlertDialog) StandIn.dialog(asDefault.getButton(DialogInterface.BUTTON_NEGATIVE)::performClick);
        assertEquals(a.getString(R.string.tone_details_buy_error_out_of_credit_popup_message),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertFalse(a.isFinishing());
        assertTrue(server.backend().subscriber(MSISDN).library.isEmpty());
    }

    @Test
    public void aCreditBuysTheToneWithoutPayment() {
        // Only the fifth flag is given, the credit count, set to 1.
        server.setFlags(MSISDN, null, null, null, 1);
        ShowToneActivity a = open();
        assertEquals(a.getString(R.string.tone_details_credit_price_text),
                ((TextView) a.findViewById(R.id.txt_buy_price)).getText().toString());
        // With a credit, the buy button opens the default question directly and skips the options
        // dialog. Answering no buys with the credit, leaving the count at 0 and recording no
        // payment.
        AlertDialog asDefault = (AlertDialog) StandIn.dialog(a.findViewById(R.id.btn_buy)::performClick);
        asDefault.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StandIn.await(a::isFinishing);
        Backend.Subscriber s = server.backend().subscriber(MSISDN);
        assertEquals(0, s.creditCount);
        assertEquals("credit", s.purchases.get(0).via());
        assertTrue(server.payments(MSISDN).isEmpty());
    }

    @Test
    public void userWhoIsNotActiveOrIsLockedIsSentToSubscribeOrToForceActive() {
        server.setStatus(MSISDN, Backend.Status.NEW);
        ShowToneActivity a = open();
        a.findViewById(R.id.btn_buy).performClick();
        assertEquals(SubscribeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        server.setStatus(MSISDN, Backend.Status.SUSPENDED);
        // The session is reset after each status change so that the next open() sees the new
        // status.
        ProfileManager.resetSession();
        ShowToneActivity b = open();
        b.findViewById(R.id.btn_buy).performClick();
        assertEquals(ForceActiveUserActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());

        server.setStatus(MSISDN, Backend.Status.ACTIVE);
        // An ACTIVE subscriber with the third flag set is also sent to SubscribeActivity instead
        // of buying, so the library stays empty.
        server.setFlags(MSISDN, null, null, true, null);
        ProfileManager.resetSession();
        ShowToneActivity c = open();
        c.findViewById(R.id.btn_buy).performClick();
        assertEquals(SubscribeActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.backend().subscriber(MSISDN).library.isEmpty());
    }

    private static ShowToneActivity open() {
        ShowToneActivity a = Robolectric.buildActivity(ShowToneActivity.class,
                ShowToneActivity.createIntentById(RbtPlusApplication.instance, "1004", "shop")).setup().get();
        StandIn.await(() -> a.findViewById(R.id.btn_buy).getVisibility() == View.VISIBLE
                && ((TextView) a.findViewById(R.id.title)).length() > 0);
        return a;
    }
}
