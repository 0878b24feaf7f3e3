/*
 * Shows the current user's profile as text. onCreate shows a loading string and calls
 * ProfileManager.fetchProfile with this activity as both the success listener and the error
 * listener. The text view is then replaced by the formatted profile or by an error message.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.vodafone.android.app.rbt.R;

import unnamed.CallerSettings;
import unnamed.DrawerActivity;
import unnamed.ProfileFormatter;
import unnamed.ProfileManager;
import androidx.core.app.ActivityCompat;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Renders profile information about the current user.
 */
public class ProfileActivity extends DrawerActivity implements Response.Listener, Response.ErrorListener {

    /**
     * Assigned in onCreate before the fetch starts, so both callbacks can write to it.
     */
    public TextView profileTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        profileTextView = ActivityCompat.requireViewById(this, R.id.profileTextView);

        profileTextView.setText(R.string.debug_profile_loading);

        ProfileManager.fetchProfile(this, this);

        setupNavigation(NavigationMode.BACK_BACK, false, "Profile");
    }

    @Override
    public void onResponse(Object o) {
        // The response is cast to CallerSetting, so a response of any other type throws
        // ClassCastException.
        CallerSettings.CallerSetting profile = (CallerSettings.CallerSetting) o;
        final String text = ProfileFormatter.format(profile);
        profileTextView.setText(text);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The error goes through String.valueOf, so a null error shows as "null" in the message.
        final String errorText = getString(R.string.debug_profile_error, String.valueOf(error));
        profileTextView.setText(errorText);
    }
}
