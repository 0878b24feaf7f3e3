/*
 * Assigns a greeting tone (igt) to a contact, an existing caller or the default setting. Two
 * inputs load independently: contacts through loader 0 and the profile through ProfileManager.
 * Whichever arrives second builds the tiles. A tile click or a picked contact runs the checks in
 * assignCaller. Those checks either show a popup or fill the base class's record fields and call
 * applyAssignMode. If applyIgt reports nothing pending, applyAssignMode shows the success toast
 * and finishes the activity; otherwise onSaveComplete does the same later. The overwrite popup
 * carries the serialized setting, and onDialogResult parses it back.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.activity.PickContactActivity;
import com.google.protobuf.InvalidProtocolBufferException;
import com.vodafone.android.app.rbt.R;

import java.util.List;
import java.util.Map;

import unnamed.PopupDialogFragment.PopupAction;
import unnamed.PopupDialogFragment.PopupBuilder;
import unnamed.PopupDialogFragment.PopupListener;
import unnamed.CallerSettings.CallerGroup;
import unnamed.CallerSettings.CallerSettingDetail;
import unnamed.CallerSettings.Selection;
import unnamed.CallerTileHolder.TileType;
import unnamed.ContactTiles.ContactInfo;
import unnamed.Models.Tone;

public final class DirectAssignFragment extends AbstractIgtSettingsFragment implements PopupListener {

    /**
     * NEW_CALLER adds pendingContact as a new caller. CHANGE_CALLER and CHANGE_DEFAULT rewrite an
     * existing setting detail. addExtraParams, getFallbackId and the toast choice all branch on
     * this value.
     */
    public enum AssignMode { NEW_CALLER, CHANGE_CALLER, CHANGE_DEFAULT }

    public AssignMode assignMode;
    /**
     * Non-null only in NEW_CALLER mode; applyIgtChange clears it.
     */
    public ContactInfo pendingContact;
    public Tone igt;
    /**
     * Stays null until the loader delivers, so tiles are built only once both this and callerInfo
     * are set.
     */
    public List<ContactInfo> contacts = null;

    public final LoaderCallbacks<List<ContactInfo>> contactLoaderCallbacks = new LoaderCallbacks<List<ContactInfo>>() {
        @Override
        public Loader<List<ContactInfo>> onCreateLoader(final int id, final Bundle args) {
            // Loader id 0 is the only one this fragment starts, in onActivityCreated.
            if (id != 0) { throw new IllegalArgumentException(String.valueOf(id)); }
            return new ContactsLoader(requireContext(), 9);
        }

        @Override
        public void onLoadFinished(final Loader<List<ContactInfo>> loader, final List<ContactInfo> data) {
            // Tiles are built here only if the profile has already arrived; otherwise the profile
            // callback in loadData builds them.
            if (loader.getId() == 0) {
                contacts = data;
                if (callerInfo != null) {
                    populateTiles();
                    updateDetails();
                }
            }
        }

        @Override
        public void onLoaderReset(final Loader<List<ContactInfo>> loader) {
            // nothing to do here
        }
    };

    public DirectAssignFragment() {
        super(R.layout.fragment_direct_assign_igt);
    }

    @Override
    public View createView(final LayoutInflater inflater, final ViewGroup container) {
        return rootView = inflater.inflate(R.layout.fragment_direct_assign_igt, container, false);
    }

    @Override
    public void loadData(final boolean force) {
        // A forced load drops the cached profile, so the fetch below runs again.
        if (force) { callerInfo = null; }

        if (callerInfo == null) {
            // Mirrors onLoadFinished: the tiles are built here only if contacts are already
            // present.
            ProfileManager.fetchProfile((caller) -> {
                callerInfo = caller;
                if (contacts != null) {
                    populateTiles();
                    updateDetails();
                }
            }, this::onLoadError);
        }
    }

    @Override
    public void addExtraParams(final Map<String, String> params) {
        // Only a new caller sends number and name. assignCaller sets pendingContact before
        // switching to this mode.
        if (assignMode == AssignMode.NEW_CALLER) {
            params.put("callerMsisdn", pendingContact.number);
            params.put("callerName", pendingContact.displayName);
        }
    }

    @Override
    public String getFallbackId() {
        if (assignMode == AssignMode.CHANGE_DEFAULT) {
            return "default";
        } else {
            return "caller";
        }
    }

    @Override
    public void onSaveComplete(final RequestType requestType) {
        int messageId;
        // assignMode must be set before a save completes. A null value throws in the switch, and
        // the default branch cannot be reached with the three declared modes.
        switch (assignMode) {
        case NEW_CALLER:
            messageId = R.string.settings_add_caller_success_toast;
            break;
        case CHANGE_CALLER:
            messageId = R.string.settings_update_caller_success_toast;
            break;
        case CHANGE_DEFAULT:
            messageId = R.string.settings_update_default_success_toast;
            break;
        default:
            throw new IllegalStateException();
        }
        Toast.makeText(RbtPlusApplication.instance, messageId, Toast.LENGTH_SHORT).show();
        requireActivity().finish();
    }

    @SuppressWarnings("ConstantConditions") // we ensure that 'callerInfo' is not null
    public final void populateTiles() {
        List<TileType> types = RemoteConfig.directAssignIgtPageTileTypes.getList();
        CallerTileHolder.bindTiles(rootView.findViewById(R.id.tiles_contact), R.layout.tile_contact, types,
                null, contacts, callerInfo, this::onTileClicked);
    }

    /**
     * info is used only for contact tiles; the default and picker tiles ignore it.
     */
    public void onTileClicked(final TileType type, final CallerTileHolder holder, final ContactInfo info) {
        if (type == TileType.DEFAULT_SETTINGS) {
            applyIgtChange(AssignMode.CHANGE_DEFAULT, callerInfo.defaultDetail);
        } else if (type == TileType.CONTACT_PICKER) {
            pickContact();
        } else {
            assignCaller(info);
        }
    }

    /**
     * The checks run in order: own number, then membership in a group, then an existing individual
     * assignment, then the caller limit. The first one that matches shows a popup or applies a
     * change, and then returns.
     */
    public final void assignCaller(final ContactInfo info) {
        PopupAction cancelAction = PopupAction.DISMISS;

        String msisdn = info.number;

        if (msisdn.equals(callerInfo.getMsisdn())) {
            PopupDialogFragment.showErrorDialogWithTitle(R.string.settings_error_own_msisdn_popup_message,
                    R.string.tracker_contact_pick_own_number_popup, requireFragmentManager());
            return;
        }
        CallerGroup callerGroup = ProfileUtils.findCaller(callerInfo, msisdn);
        if (callerGroup != null) {
            PopupDialogFragment.showErrorMessageDialog(R.string.common_error_popup_title,
                    this.getString(R.string.ugc_direct_error_caller_in_group_popup_message, callerGroup.getName()),
                    cancelAction, R.string.tracker_contact_pick_already_assigned_popup, requireFragmentManager());
            return;
        }
        // Find out if the caller is assigned already.
        for (Selection entry : callerInfo.entries) {
            if (msisdn.equals(entry.caller.getMsisdn())) {
                CallerSettingDetail detail = entry.detail;
                // A customized setting needs confirmation before it is overwritten. Its detail is
                // stored as bytes in the popup arguments, and onDialogResult rebuilds it from
                // there.
                if (detail.isCustomized()) {
                    Tone tone = ProfileUtils.findTone(callerInfo, detail);
                    // toneName is null when the setting's tone is not found in the profile.
                    String toneName = tone != null ? tone.getName() : null;
                    Bundle bundle = new Bundle();
                    bundle.putByteArray("settingToChange", detail.toByteArray());
                    PopupBuilder builder = PopupDialogFragment.newBuilderWithArgs(bundle);
                    builder.setTitle(R.string.ugc_direct_override_settings_popup_title);
                    builder.setMessage(getString(R.string.ugc_direct_override_settings_popup_message,
                            entry.caller.getName(), toneName));
                    builder.args.putSerializable("negativeAction", cancelAction);
                    builder.args.putInt("negativeId", R.string.ugc_direct_override_settings_popup_cancel_button);
                    builder.args.putSerializable("positiveAction", PopupAction.CALLBACK);
                    builder.args.putInt("positiveId", R.string.ugc_direct_override_settings_popup_confirm_button);
                    builder.args.putString("fragmentTag", getTag());
                    builder.setPageNameId(R.string.tracker_ugc_overwrite_popup);
                    builder.build().show(requireFragmentManager(), "dialogOverwriteCaller");
                } else {
                    // A setting that is not customized is changed directly, with no popup.
                    applyIgtChange(AssignMode.CHANGE_CALLER, detail);
                }
                return;
            }
        }

        // Check for the maximum number of callers.
        if (callerInfo.getCallerCount() >= RemoteConfig.maxNumberOfCallers.getValue()) {
            PopupDialogFragment.showErrorMessageDialog(R.string.common_error_popup_title,
                    this.getString(R.string.settings_error_maximum_callers_popup_message,
                            RemoteConfig.maxNumberOfCallers.getValue()),
                    cancelAction, R.string.tracker_add_caller_error_too_many_popup, requireFragmentManager());
            return;
        }

        // Clears the record fields the base class holds, so a new caller starts with no existing
        // setting, group or tone.
        selectedRecord = null;
        currentGroup = null;
        igtRecord = null;
        rbtRecord = null;
        pendingContact = info;
        applyAssignMode(AssignMode.NEW_CALLER);
    }

    public final void applyAssignMode(final AssignMode mode) {
        assignMode = mode;
        // When applyIgt returns false, this method shows the same toast and finishes the activity,
        // exactly as onSaveComplete does. When it returns true, nothing more happens here.
        if (!applyIgt(igt)) {
            int messageId;
            switch (assignMode) {
            case NEW_CALLER:
                messageId = R.string.settings_add_caller_success_toast;
                break;
            case CHANGE_CALLER:
                messageId = R.string.settings_update_caller_success_toast;
                break;
            case CHANGE_DEFAULT:
                messageId = R.string.settings_update_default_success_toast;
                break;
            default:
                throw new IllegalStateException();
            }
            Toast.makeText(RbtPlusApplication.instance, messageId, Toast.LENGTH_SHORT).show();
            requireActivity().finish();
        }
    }

    public final void applyIgtChange(final AssignMode mode, final CallerSettingDetail detail) {
        // Fills the base class's record fields from the existing detail before the mode is
        // applied.
        selectedRecord = detail;
        currentGroup = detail.toneDetail;
        igtRecord = ProfileUtils.findGreeting(callerInfo, detail);
        rbtRecord = ProfileUtils.findTone(callerInfo, detail);
        // Cleared because only NEW_CALLER reads pendingContact.
        pendingContact = null;
        applyAssignMode(mode);
    }

    public final void pickContact() {
        AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_find_more_event);
        Intent intent = PickContactActivity.newPickIntent(requireContext(), 3,
                R.string.tracker_ugc_direct_assign_pick_contact_page);
        // Request code 1 is matched in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    public final void onDialogResult(PopupDialogFragment dialog, int resultId, String fragmentTag) {
        // callerInfo is null again after loadData(true), which can run while the popup is still
        // showing.
        if (callerInfo == null) {
            Log.e("RbtPlus", "Profile is gone. Aborting IGT change");
            return;
        }
        // resultId is not examined: any result that reaches here applies the stored setting as
        // CHANGE_CALLER.
        byte[] data = dialog.getArguments().getByteArray("settingToChange");
        try {
            applyIgtChange(AssignMode.CHANGE_CALLER, CallerSettingDetail
                    .parseFrom(data));
        } catch (InvalidProtocolBufferException e) {
            // Corrupt bytes turn into an unchecked exception, not a silent skip.
            throw new RuntimeException(e);
        }
    }

    @Override
    public CallerSettingDetail findRecord(CallerSettings.CallerSetting record) {
        return null;
    }

    @Override
    public String getSubscribeSource() {
        return null;
    }

    @Override
    public int getTitleResource() {
        return R.string.tracker_ugc_direct_assign_page;
    }

    @Override
    public String getSourceName() {
        return null;
    }

    @Override
    public void refreshUi() {
    }

    // The lifecycle listeners
    // =========================================================================

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initState();
        // Expects a byte array under "igt" in the arguments.
        igt = ProfileUtils.parseTone(getArguments().getByteArray("igt"));
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses id 0, the only id that onCreateLoader accepts.
        getLoaderManager().initLoader(0, null, contactLoaderCallbacks);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // A picked contact goes through the same checks as a tapped contact tile.
                assignCaller(data.<ContactInfo>getParcelableExtra("contact"));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
