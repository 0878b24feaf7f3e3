/*
 * Lists the callers that have their own setting, built from the profile, and lets the user add a
 * caller through a contact picker or delete one through a confirmation dialog. Loading goes
 * through ProfileManager into loadCallback. setAdapterData turns the profile into caller rows and
 * shows the floating button. A deletion passes from the row's button to DeleteCallerDialog, back
 * to deleteCaller by fragment tag, and ends in reload once the server reports success.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.altarel.mobile.android.rbtplus.ui.activity.CallerSettingsActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.PickContactActivity;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.vodafone.android.app.rbt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The callers that have a setting of their own (CallerListActivity), from the user's profile.
 * Tapping a caller opens the caller's settings; the row's delete button removes the caller's
 * setting after asking; the floating button picks a contact from the address book and opens the
 * settings for it, unless the maximum number of callers is reached.
 */
public class CallerListFragment extends BaseListFragment<CallerSettings.CallerSetting, CallerListAdapter>
        implements AdapterView.OnItemClickListener, ButtonClickDelegate<CallerSettings.Caller>, View.OnClickListener {

    /**
     * DeleteCallerDialog finds this fragment by this tag, so the fragment must be added under it
     * for deletion to work.
     */
    public static final String FRAGMENT_TAG = "fragment.callerList";

    /**
     * Request code of the contact picker started from the floating button.
     */
    public static final int REQUEST_PICK_CONTACT = 1;

    public FloatingActionButton addButton;

    /**
     * loadCallback receives both the profile and any error.
     */
    @Override
    public void startLoad() {
        // The callers come from the profile, which ProfileManager fetches or serves from its cache.
        ProfileManager.fetchProfile(loadCallback, loadCallback);
    }

    @Override
    public Request<?> createRequest(String url) {
        // Loading goes through startLoad.
        return null;
    }

    @Override
    public CallerSettings.CallerSetting restoreData(Bundle state) {
        // Always reloaded, so a caller added elsewhere shows up.
        return null;
    }

    @Override
    public CallerListAdapter createAdapter(Context context) {
        return new CallerListAdapter(context, R.layout.layout_common_caller, this);
    }

    @Override
    public void setAdapterData(CallerSettings.CallerSetting profile, CallerListAdapter adapter) {
        // Rows follow the order of the profile's entries, one caller per entry.
        List<CallerSettings.Caller> callers = new ArrayList<>();
        for (CallerSettings.Selection entry : profile.entries) {
            callers.add(entry.caller);
        }
        adapter.callers = callers;
        adapter.notifyDataSetChanged();
        // The button is null while no view exists, for example after onDestroyView.
        if (addButton != null) {
            addButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public CharSequence getEmptyText() {
        return getText(R.string.settings_caller_list_empty_item);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.listfragment_base_with_padding;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host activity must be a DrawerActivity; otherwise the cast fails.
        addButton = ((DrawerActivity) requireActivity()).setupFloatingActionButton(R.drawable.ic_contact_picker, this);
        // Shown once the profile is in, since adding needs the caller count.
        addButton.setVisibility(data != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        // Cleared so that a profile arriving after the view is gone does not touch the old button.
        addButton = null;
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Rows that are not callers are ignored.
        if (item instanceof CallerSettings.Caller) {
            CallerSettings.Caller caller = (CallerSettings.Caller) item;
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_caller_event);
            // The caller's number and name become the contact handed to the settings screen.
            openCallerSettings(ContactTiles.ContactInfo.from(caller.getMsisdn(), caller.getName()));
        }
    }

    public final void openCallerSettings(ContactTiles.ContactInfo contact) {
        Activity activity = requireActivity();
        activity.startActivity(CallerSettingsActivity.createIntent(activity, contact));
    }

    /**
     * The floating button: pick a new caller from the address book.
     */
    @Override
    public void onClick(View v) {
        // Clicks before the profile has loaded are ignored, because the caller count is not known
        // yet.
        if (v.getId() != R.id.floating_action_button || data == null) {
            return;
        }
        AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_add_event);
        // Example: with a maximum of 5, a profile with 5 callers shows the error popup and the
        // picker is not started.
        if (data.getCallerCount() >= RemoteConfig.maxNumberOfCallers.getValue()) {
            PopupDialogFragment.showErrorMessageDialog(R.string.common_error_popup_title,
                    getString(R.string.settings_error_maximum_callers_popup_message, RemoteConfig.maxNumberOfCallers.getValue()),
                    PopupDialogFragment.PopupAction.DISMISS, R.string.tracker_add_caller_error_too_many_popup,
                    requireFragmentManager());
            return;
        }
        // 7: reject the own number, require that a caller can be assigned, reject existing callers.
        startActivityForResult(PickContactActivity.newPickIntent(requireContext(), 7,
                R.string.tracker_caller_list_pick_contact_page), REQUEST_PICK_CONTACT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Inside this method, data is the result Intent, which hides the profile field of the same
        // name. Other request codes go to the superclass.
        if (requestCode == REQUEST_PICK_CONTACT) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The picked contact comes back as a Parcelable extra under "contact"; a cancelled
                // pick or a missing extra does nothing.
                ContactTiles.ContactInfo contact = data.getParcelableExtra("contact");
                if (contact != null) {
                    openCallerSettings(contact);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The delete button of a caller row.
     */
    @Override
    public void onButtonClick(int id, CallerSettings.Caller caller) {
        // Only the delete button acts, and only once the profile is loaded.
        if (id != R.id.delete_caller || caller == null || data == null) {
            return;
        }
        CallerSettings.CallerSettingDetail detail = null;
        // The setting is found by an exact number match; a caller with no entry in the profile is
        // left alone.
        for (CallerSettings.Selection entry : data.entries) {
            if (caller.getMsisdn().equals(entry.caller.getMsisdn())) {
                detail = entry.detail;
                break;
            }
        }
        if (detail == null) {
            return;
        }
        AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_delete_event);
        Bundle args = new Bundle();
        // The setting key and id travel in the dialog's arguments, which the fragment manager
        // keeps if the dialog is recreated.
        args.putString("settingKey", detail.getMsisdn());
        args.putString("id", detail.getId());
        PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilderWithArgs(args);
        builder.setTitle(R.string.settings_caller_delete_popup_title);
        builder.setMessage(R.string.settings_caller_delete_popup_message);
        builder.setNegative(PopupDialogFragment.PopupAction.DISMISS, R.string.common_cancel_button);
        // DeleteCallerDialog overrides onPositiveClick, and that override carries out the deletion
        // for the positive button.
        builder.setPositive(PopupDialogFragment.PopupAction.SUBCLASS, R.string.common_delete_button);
        builder.setPageNameId(R.string.tracker_caller_delete_popup);
        DeleteCallerDialog dialog = new DeleteCallerDialog();
        builder.applyTo(dialog);
        dialog.show(requireFragmentManager(), "deleteCaller");
    }

    /**
     * Removes a caller's setting on the server; the list reloads when the server confirms.
     */
    public final void deleteCaller(String settingKey, String id) {
        // The setting id goes in the request parameters, while the setting key is part of the URL
        // path.
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        DeleteCallback callback = new DeleteCallback();
        // The base class's requestQueue serves as the wrapper's runner, so the outcome reaches
        // DeleteCallback through it.
        CallbackWrapper<SetResponse.SetResult> wrapper = new CallbackWrapper<>(requestQueue, callback, callback);
        ProfileManager.requestProfileUpdate(ApiUrls.baseUrl + "/authenticated/settings/" + settingKey + "/delete",
                wrapper, wrapper, params);
    }

    public static class DeleteCallerDialog extends PopupDialogFragment {
        @Override
        public void onPositiveClick() {
            // The fragment is looked up by tag at click time; if it is gone, nothing is deleted.
            CallerListFragment fragment = (CallerListFragment) requireFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (fragment != null) {
                fragment.deleteCaller(getArguments().getString("settingKey"), getArguments().getString("id"));
            }
        }
    }

    public final class DeleteCallback implements Response.Listener<SetResponse.SetResult>, Response.ErrorListener {
        @Override
        public void onResponse(SetResponse.SetResult result) {
            if (result.status == SetResponse.ResponseStatus.SUCCESS) {
                // Only a SUCCESS status reloads the list. Any other status, like a network error,
                // shows the generic error popup.
                reload();
            } else {
                PopupDialogFragment.showErrorDialogWithTitle(R.string.common_error_popup_message,
                        R.string.tracker_common_error_popup, requireFragmentManager());
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            PopupDialogFragment.showErrorDialogWithTitle(R.string.common_error_popup_message,
                    R.string.tracker_common_error_popup, requireFragmentManager());
        }
    }

    @Override
    public String getPageName() {
        return getString(R.string.tracker_caller_list_page);
    }
}
