package com.altarel.mobile.android.rbtplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vodafone.android.app.rbt.R;

import unnamed.CallerSettingsFragment;
import unnamed.ContactTiles;
import unnamed.DrawerActivity;

/**
 * Activity that allows to assign individual caller ringtones for a specific caller.
 */
public class CallerSettingsActivity extends DrawerActivity {

    /**
     * @param context   current context
     * @param contactInfo contact name and msisdn
     * @return new {@link Intent} for the activity
     */
    public static Intent createIntent(final Context context, final ContactTiles.ContactInfo contactInfo) {
        // contactInfo must not be null. Its number and displayName are copied as plain strings.
        final Intent intent = new Intent(context, CallerSettingsActivity.class);

        intent.putExtra("callerMsisdn", contactInfo.number);
        intent.putExtra("callerName", contactInfo.displayName);

        return intent;
    }

    /**
     * Same as {@link #createIntent(Context, ContactTiles.ContactInfo)} for a caller row (the
     * tutorial's address-book callers): the caller's number, normalized to an msisdn when it can
     * be, and its name.
     */
    public static Intent createIntent(final Context context, final unnamed.CallerSettings.Caller caller) {
        final Intent intent = new Intent(context, CallerSettingsActivity.class);
        final String msisdn = com.altarel.mobile.android.rbtplus.ui.ContactHelper.normalizeNumber(caller.getMsisdn());

        intent.putExtra("callerMsisdn", msisdn != null ? msisdn : caller.getMsisdn());
        intent.putExtra("callerName", caller.getName());

        return intent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isExtraMissing("callerMsisdn")) {
            return;
        }

        setContentView(R.layout.activity_fragment_container);

        // add the fragment unless it already exists
        final FragmentManager fm = getSupportFragmentManager();
        // The transaction is started only when the fragment is really added.
        if (fm.findFragmentByTag("fragment.callerSettings") == null) {
            final FragmentTransaction tr = fm.beginTransaction();

            // The extras are copied into the fragment arguments so the fragment reads them from
            // its own arguments after recreation.
            final String callerMsisdn = getIntent().getStringExtra("callerMsisdn");
            final String callerName = getIntent().getStringExtra("callerName");

            // fill fragment arguments
            final CallerSettingsFragment hf = new CallerSettingsFragment();
            final Bundle args = new Bundle();
            args.putString("callerMsisdn", callerMsisdn);
            args.putString("callerName", callerName);
            hf.setArguments(args);

            tr.add(R.id.fragment_container, hf, "fragment.callerSettings");
            tr.commit();
        }

        // callerName was stored as a String, which getCharSequenceExtra accepts since String is a
        // CharSequence. The caller's name becomes the title.
        setupNavigation(DrawerActivity.NavigationMode.BACK_UP, false, getIntent().getCharSequenceExtra("callerName"));
    }
}
