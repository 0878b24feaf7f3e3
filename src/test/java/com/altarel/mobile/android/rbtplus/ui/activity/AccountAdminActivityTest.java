package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rbtstub.Backend;
import rbtstub.StubServer;
import unnamed.ApiUrls;
import unnamed.AuthenticatedProtobufRequest;
import unnamed.SetResponse;

/** The subscription and booked packages, and what the user can change about them. */
@RunWith(RobolectricTestRunner.class)
public class AccountAdminActivityTest {
    private static final String MSISDN = "4915112345678";
    private StubServer server;
    private Backend.Subscriber subscriber;

    @Before
    public void setUp() {
        server = StandIn.start();
        // Same steps as StandIn.startSubscriber, written out so that the subscriber record can be
        // kept.
        subscriber = server.setStatus(MSISDN, Backend.Status.ACTIVE);
        StandIn.loadConfig();
        StandIn.login(server, MSISDN);
    }

    private Activity open() {
        Activity activity = Robolectric.buildActivity(AccountAdminActivity.class,
                AccountAdminActivity.createIntent(RbtPlusApplication.instance)).setup().get();
        // The unsubscribe card showing is taken as the sign that the account data has loaded;
        // await keeps going while isShown is false.
        StandIn.await(() -> activity.findViewById(R.id.card_unsubscribe).isShown());
        return activity;
    }

    private static String value(Activity activity, int row) {
        // Each info row holds its own txt_value, so the row's id picks which value is read.
        return ((TextView) activity.findViewById(row).findViewById(R.id.txt_value)).getText().toString();
    }

    private static void confirm(View button) {
        ((AlertDialog) StandIn.dialog(button::performClick)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void showsTheSubscriptionAndBookedPackagesAndCancelsAPackage() {
        // One approved payment lets the priced package booking below go through.
        server.approvePayments(MSISDN, 1);
        AtomicReference<Object> booked = new AtomicReference<>();
        // The booking skips the UI. Both listeners set booked, so await also returns on an error,
        // and the screen checks below catch a failed booking.
        RbtPlusApplication.instance.enqueueRequest(new AuthenticatedProtobufRequest<>(ApiUrls.baseUrl + "/authenticated/purchase",
                SetResponse.SetResult.getDefaultInstance(), booked::set, booked::set, Map.of("rbtId", "1001", "packageId", "pack5")));
        StandIn.await(booked::get);

        Activity activity = open();
        ViewGroup packages = activity.findViewById(R.id.card_content_packages_view);
        // Waits for exactly one package row, the one just booked.
        StandIn.await(() -> packages.getChildCount() == 1);
        assertEquals(activity.getString(R.string.common_booked_package_status_active), value(activity, R.id.account_subscription_status));
        assertTrue(activity.findViewById(R.id.account_date_price).isShown());
        assertEquals("5 tones a month", ((TextView) packages.findViewById(R.id.txt_package_name)).getText().toString());

        confirm(packages.getChildAt(0).findViewById(R.id.btn_unsubscribe));
        StandIn.await(() -> subscriber.packages.get("pack5").stopped);
        // the reply reloads the screen (its content hidden meanwhile): the reloaded row has no cancel button
        StandIn.await(() -> packages.isShown() && packages.getChildCount() == 1
                && packages.getChildAt(0).findViewById(R.id.btn_unsubscribe).getVisibility() != View.VISIBLE);

        activity.findViewById(R.id.btn_notification).performClick();
        // getNextStartedActivity returns the intent without starting it, so the settings screen is
        // checked only by its action and extra.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void hibernatesAndWakesUnsubscribesAndReactivates() {
        Activity activity = open();
        View hibernate = activity.findViewById(R.id.switch_hibernate);
        hibernate.performClick();
        StandIn.await(() -> subscriber.hibernated);
        StandIn.await(() -> activity.getString(R.string.account_hibernation_card_status_hibernation_on)
                .contentEquals(((TextView) activity.findViewById(R.id.text_hibernate_switch)).getText()));
        // Tapping the label sends the wake request.
        activity.findViewById(R.id.text_hibernate_switch).performClick();
        StandIn.await(() -> !subscriber.hibernated);

        confirm(activity.findViewById(R.id.btn_unsubscribe));
        // Unsubscribing leaves the status at AWAITING_DEACTIVATION, after which the same button is
        // relabelled as reactivate.
        StandIn.await(() -> subscriber.status == Backend.Status.AWAITING_DEACTIVATION);
        TextView button = activity.findViewById(R.id.btn_unsubscribe);
        StandIn.await(() -> activity.getString(R.string.account_subscription_card_reactivate_button).contentEquals(button.getText()));
        confirm(button);
        StandIn.await(() -> subscriber.status == Backend.Status.ACTIVE);
        // Reactivation leaves the existing subscription running, not stopped.
        assertFalse(subscriber.subscription.stopped);
    }
}
