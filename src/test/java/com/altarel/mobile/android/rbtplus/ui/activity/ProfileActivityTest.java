/*
 * Starts a subscriber at the stub, opens the profile screen and waits until its text view contains
 * "msisdn", which marks the fetched profile as written. It then checks the number, the ACTIVE
 * status and that a library section is shown.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.altarel.mobile.android.rbtplus.ui.StandIn;
import com.vodafone.android.app.rbt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The profile debug screen prints the subscriber's profile from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    @Test
    public void showsTheFetchedProfileAsText() {
        StandIn.startSubscriber("491709876543");
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TextView text = activity.findViewById(R.id.profileTextView);
        String shown = StandIn.await(() -> text.getText().toString().contains("msisdn") ? text.getText().toString() : null);
        assertTrue(shown, shown.contains("msisdn: 491709876543") && shown.contains("status: ACTIVE") && shown.contains("library ("));
    }
}
