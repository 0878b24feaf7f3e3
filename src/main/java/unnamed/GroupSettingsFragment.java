/*
 * Shows and edits the settings of one caller group, chosen by the "groupName" fragment argument.
 * findRecord picks that group out of callerInfo.groups and stores it in callerGroup, which
 * refreshUi, the delete-member action and the SMS dialog then read. Reset, delete-group and
 * delete-member actions each open a ConfirmDialog whose arguments carry a requestType string, and
 * its positive click finds this fragment by the tag "fragment.groupSettings" and sends the
 * matching request. Adding a member goes through a contact picker under request code 1 and then an
 * addMember request. onSaveComplete shows a toast, closes the activity after a group delete and
 * otherwise calls onUserVisible(true).
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.activity.PickContactActivity;
import com.vodafone.android.app.rbt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Edit settings page for groups.
 */
public final class GroupSettingsFragment extends AbstractIgtSettingsFragment implements ButtonClickDelegate {
    public FloatingActionButton addButton;
    public LinearLayout callerList;
    public CallerListAdapter callerAdapter;

    public CallerSettings.CallerGroup callerGroup;
    public TextView headingView;

    /**
     * Confirmation popup shared by all three destructive actions; everything its positive click
     * needs travels in its own arguments, not in fields of the fragment.
     */
    public static class ConfirmDialog extends PopupDialogFragment {

        @Override public void onPositiveClick() {
            // The fragment is looked up through the fragment manager by tag, so this dialog relies
            // on GroupSettingsFragment having been added under "fragment.groupSettings".
            final GroupSettingsFragment fragment = (GroupSettingsFragment) requireFragmentManager().findFragmentByTag("fragment.groupSettings");
            final Bundle args = getArguments();
            final String requestType = args.getString("requestType");
            // Dispatches on the "requestType" string written by onCallerAction or onClick; an
            // unrecognised value makes the click do nothing.
            if("GROUP_DELETE_CALLER".equals(requestType)) {
                final String groupName = args.getString("groupName");
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("groupName", groupName);
                params.put("callerMsisdn", args.getString("callerMsisdn"));
                fragment.sendRequest(RequestType.GROUP_DELETE_CALLER,
                        ApiUrls.baseUrl + "/authenticated/settings/group/deleteMember",
                        params,
                        new ProfileSettingUpdater("group", groupName, true, null));
            } else if("DELETE".equals(requestType)) {
                final String id = args.getString("id");
                fragment.deleteSetting(id);
            } else if ("RESET_SETTINGS".equals(requestType)) {
                // Reset saves the default vcode taken from RemoteConfig, with no extra values.
                fragment.saveSetting(RequestType.RESET_SETTINGS, RemoteConfig.defaultVcode.getValue(), null, null);
            }
        }
    }

    public GroupSettingsFragment() {
        super(R.layout.fragment_group_settings);
    }

    @Override
    public View createView(final LayoutInflater inflater,
            final ViewGroup container) {
        View rootView = super.createView(inflater, container);

        // Views are looked up once here and kept in fields so refreshUi and clearState can update
        // them later.
        this.headingView = rootView.findViewById(R.id.group_caller_heading);
        this.callerList = rootView.findViewById(R.id.caller_list);

        Context context = rootView.getContext();
        callerAdapter = new CallerListAdapter(context, R.layout.layout_common_caller, this);

        // fab button
        this.addButton = rootView.findViewById(R.id.floating_action_button);
        addButton.setOnClickListener(this);
        // The add button stays hidden until refreshUi makes it visible after the group data is
        // shown.
        addButton.setVisibility(View.GONE);

        return rootView;
    }

    /**
     * Adds the group name from the arguments to the parameter map passed in.
     */
    @Override public void addExtraParams(Map<String, String> params) {
        params.put("groupName", getArguments().getString("groupName"));
    }

    /**
     * Looks up the group by exact name from the arguments; the first match wins. As a side effect
     * this sets callerGroup, which the caller actions, the SMS dialog and refreshUi read. If no
     * group matches, both are null.
     */
    @Override public CallerSettings.CallerSettingDetail findRecord(CallerSettings.CallerSetting callerSetting) {
        List<CallerSettings.CallerGroup> groups = callerInfo.groups;
        String groupName = getArguments().getString("groupName");
        CallerSettings.CallerGroup group = null;
        for(CallerSettings.CallerGroup candidate : groups) {
            // A missing "groupName" argument matches no group, because equals(null) is false, so
            // callerGroup ends up null.
            if(candidate.getName().equals(groupName)) {
                group = candidate;
                break;
            }
        }
        callerGroup = group;
        return group != null ? group.detail : null;
    }

    @Override public String getSourceName() {
        return getArguments().getString("groupName");
    }

    /**
     * The subscribe source is the group name as well.
     */
    @Override public String getSubscribeSource() {
        return getSourceName();
    }

    @Override
    public void clearState() {
        super.clearState();

        // INVISIBLE keeps the button's layout space, unlike the GONE set in createView; refreshUi
        // shows it again.
        addButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCallerAction(int id, Object callerObj) {
        // Only the delete action is handled. callerGroup must already be set by
        // findRecord.
        CallerSettings.Caller caller = (CallerSettings.Caller) callerObj;
        if(id == R.id.delete_caller) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_group_settings_delete_caller_event);

            Bundle parameters = new Bundle();
            parameters.putString("groupName", callerGroup.getName());
            parameters.putString("callerMsisdn", caller.getMsisdn());
            // The group name and msisdn are copied into the dialog arguments because ConfirmDialog
            // builds the deleteMember request only on its positive click, from these values.
            parameters.putString("requestType", "GROUP_DELETE_CALLER");
            PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilderWithArgs(parameters);
            builder.setTitle(R.string.settings_caller_delete_popup_title);
            builder.setMessage(R.string.settings_caller_delete_popup_message);

            builder.args.putSerializable("negativeAction", PopupDialogFragment.PopupAction.DISMISS);
            builder.args.putInt("negativeId", R.string.common_cancel_button);
            builder.args.putSerializable("positiveAction", PopupDialogFragment.PopupAction.SUBCLASS);
            builder.args.putInt("positiveId", R.string.common_delete_button);

            builder.setPageNameId(R.string.tracker_group_member_delete_popup);

            ConfirmDialog dialog = new ConfirmDialog();

            builder.applyTo(dialog);

            // The dialog is tagged "deleteGroupMember"; its positive click still finds this
            // fragment through its own tag.
            dialog.show(requireFragmentManager(), "deleteGroupMember");
        }
    }

    @Override
    public void onSaveComplete(RequestType requestType) {
        int message;
        // Picks the toast by request type: the three create types give the add message, DELETE
        // gives the delete message, and anything else, such as GROUP_ADD_CALLER or RESET_SETTINGS,
        // gives the update message.
        switch(requestType) {
            case CREATE_IGT:
            case CREATE_RBT:
            case GROUP_CREATE_ADD_CALLER:
                message = R.string.settings_add_group_success_toast;
                break;
            case DELETE:
                message = R.string.settings_delete_group_success_toast;
                break;
            default:
                message = R.string.settings_update_group_success_toast;
                break;
        }
        // The toast uses the application instance as its context, so it is not tied to the
        // activity that is finished below after a DELETE.
        Toast.makeText(RbtPlusApplication.instance, message, Toast.LENGTH_SHORT).show();

        AnalyticsTracker.getInstance().trackPage(getHostActivity(), getString(R.string.tracker_group_settings_changed_page, requestType));

        // Once the whole group is deleted there is nothing left to show, so the activity closes;
        // every other result calls onUserVisible(true) instead.
        if(RequestType.DELETE == requestType) {
            requireActivity().finish();
        } else {
            onUserVisible(true);
        }
    }

    /**
     * Reads callerGroup directly, so it depends on findRecord having matched a group before the
     * SMS action is used.
     */
    @Override public void onSmsClicked() {
        String popupTitle = getString(R.string.settings_group_send_sms_popup_title,
                callerGroup.getName());
        String popupMessage = getString(R.string.settings_group_send_sms_popup_message,
                callerGroup.getName());

        Bundle args = new Bundle();

        // Each caller is wrapped in a ContactInfo and the list goes into the dialog arguments
        // under "callers.key"; the list is sized by getCallerCount.
        ArrayList<ContactTiles.ContactInfo> callers = new ArrayList<ContactTiles.ContactInfo>(callerGroup.getCallerCount());
        for(CallerSettings.Caller caller : callerGroup.callers) {
            callers.add(new ContactTiles.ContactInfo(caller));
        }
        args.putParcelableArrayList("callers.key", callers);

        PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilderWithArgs(args);
        builder.setTitle(popupTitle);
        builder.setMessage(popupMessage);

        builder.args.putSerializable("negativeAction", PopupDialogFragment.PopupAction.DISMISS);
        builder.args.putInt("negativeId", R.string.common_cancel_button);
        builder.args.putSerializable("positiveAction", PopupDialogFragment.PopupAction.SUBCLASS);
        builder.args.putInt("positiveId", R.string.common_send_button);

        builder.setPageNameId(R.string.tracker_group_settings_send_sms_popup);

        SendSmsDialog dialog = new SendSmsDialog();
        builder.applyTo(dialog);
        dialog.show(requireFragmentManager(), "sendSms");
    }

    @Override public void refreshUi() {
        // clear the old list
        if(callerList.getChildCount() > 0) {
            callerList.removeAllViews();
        }

        // A null callerGroup, meaning findRecord found no match, and a group with zero callers
        // both show the no-members heading and leave the list empty.
        if (callerGroup == null || callerGroup.getCallerCount() <= 0) {
            headingView.setText(R.string.settings_group_details_members_title_no_members);
        } else {
            // The adapter serves only as a row factory: each row comes from getView with no view
            // to reuse and is added to the LinearLayout directly, with no recycling.
            callerAdapter.callers = callerGroup.callers;
            callerAdapter.notifyDataSetChanged();
            for (int c = 0, count = callerAdapter.getCount(); c < count; ++c) {
                View v = callerAdapter.getView(c, null, callerList);
                callerList.addView(v);
            }

            // The count picks the plural form and is also formatted into the text, so a group of 3
            // callers gets the form for 3 with "3" in it.
            headingView.setText(getResources().getQuantityString(R.plurals.settings_group_details_members_title,
                    callerGroup.getCallerCount(),
                    callerGroup.getCallerCount()));
        }

        // The add button becomes visible after each refresh, whether or not the group has members.
        addButton.setVisibility(View.VISIBLE);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the contact picker launched from the add button in onClick.
        if(requestCode == 1) {
            if(resultCode == Activity.RESULT_OK) {
                // The picked contact comes back under the "contact" extra; this local name shadows
                // the inherited callerInfo field, which the check on the next line reads.
                ContactTiles.ContactInfo callerInfo = data.getParcelableExtra("contact");
                if(this.callerInfo != null) {
                    // hasSelection decides the mode: true sends GROUP_ADD_CALLER and gives the
                    // updater the group name, false sends GROUP_CREATE_ADD_CALLER with a null
                    // name, and onSaveComplete then shows the add-group toast. Both modes post to
                    // addMember, with overWrite sent as "true" or "false".
                    boolean overWrite = hasSelection();
                    String targetGroup = getArguments().getString("groupName");

                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("groupName", targetGroup);
                    params.put("overWrite", String.valueOf(overWrite));
                    params.put("callerMsisdn", callerInfo.number);
                    params.put("callerName", callerInfo.displayName);

                    sendRequest(overWrite ? RequestType.GROUP_ADD_CALLER
                                          : RequestType.GROUP_CREATE_ADD_CALLER,
                            ApiUrls.baseUrl + "/authenticated/settings/group/addMember",
                            params,
                            new ProfileSettingUpdater("group", overWrite ? targetGroup : null, true, null));
                }
            }
        } else {
            // Any other request code is left to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override public void onClick(View v) {
        // All three popups below share these actions: SUBCLASS for the positive button and DISMISS
        // for the negative one.
        final PopupDialogFragment.PopupAction positive = PopupDialogFragment.PopupAction.SUBCLASS;
        final PopupDialogFragment.PopupAction negative = PopupDialogFragment.PopupAction.DISMISS;
        switch(v.getId()) {
            case R.id.settings_reset_button:
                AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_settings_reset_event);

                Bundle resetResult = new Bundle();
                // "RESET_SETTINGS" is the string ConfirmDialog matches to save the default vcode;
                // the positive button is labelled with the delete text.
                resetResult.putString("requestType", "RESET_SETTINGS");

                PopupDialogFragment.PopupBuilder resetBuilder = PopupDialogFragment.newBuilderWithArgs(resetResult);
                resetBuilder.setTitle(R.string.settings_group_reset_popup_title);
                resetBuilder.setMessage(R.string.settings_group_reset_popup_message);

                resetBuilder.args.putSerializable("negativeAction", negative);
                resetBuilder.args.putInt("negativeId", R.string.common_cancel_button);
                resetBuilder.args.putSerializable("positiveAction", positive);
                resetBuilder.args.putInt("positiveId", R.string.common_delete_button);

                resetBuilder.setPageNameId(R.string.tracker_group_settings_delete_popup);

                ConfirmDialog resetDialog = new ConfirmDialog();

                resetBuilder.applyTo(resetDialog);

                resetDialog.show(requireFragmentManager(), "deleteGroupSettings");
                break;
            case R.id.settings_delete_button:
                AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_delete_event);

                Bundle clickResult = new Bundle();
                // The id of the selected record travels in the dialog arguments, and ConfirmDialog
                // passes it to deleteSetting; selectedRecord must already be set when this button
                // is clicked.
                clickResult.putString("id", selectedRecord.getId());
                clickResult.putString("requestType", "DELETE");

                PopupDialogFragment.PopupBuilder clickBuilder = PopupDialogFragment.newBuilderWithArgs(clickResult);
                clickBuilder.setTitle(R.string.settings_group_delete_popup_title);
                clickBuilder.setMessage(R.string.settings_group_delete_popup_message);

                clickBuilder.args.putSerializable("negativeAction", negative);
                clickBuilder.args.putInt("negativeId", R.string.common_cancel_button);
                clickBuilder.args.putSerializable("positiveAction", positive);
                clickBuilder.args.putInt("positiveId", R.string.common_delete_button);

                clickBuilder.setPageNameId(R.string.tracker_group_delete_popup);

                ConfirmDialog clickDialog = new ConfirmDialog();

                clickBuilder.applyTo(clickDialog);

                clickDialog.show(requireFragmentManager(), "deleteGroup");
                break;
            case R.id.floating_action_button:
                // click add group member
                AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_add_event);

                // The member limit comes from RemoteConfig: with a limit of 10, a group of 10 gets
                // the group-full popup showing 10, while a group of 9 opens the picker. When
                // callerGroup is null the check is skipped and the picker opens.
                if(callerGroup != null && callerGroup.getCallerCount() >= RemoteConfig.maxNumberOfGroupMembers.getValue()) {
                    PopupDialogFragment.showErrorMessageDialog(R.string.common_error_popup_title,
                            getString(R.string.settings_error_group_full_popup_message,
                                    RemoteConfig.maxNumberOfGroupMembers.getValue()),
                            negative,
                            R.string.tracker_group_settings_error_too_many_members_popup,
                            requireFragmentManager());
                } else {
                    // The picker is started with request code 1, which onActivityResult handles to
                    // add the chosen contact.
                    startActivityForResult(PickContactActivity.newPickIntent(requireContext(),
                            5,
                            R.string.tracker_group_settings_add_member_page), 1);
                }
                break;
            default:
                // Button ids not handled here go to the base class.
                super.onClick(v);
        }
    }

    @Override public int getTitleResource() {
        return R.string.tracker_group_settings_page;
    }

    @Override public String getFallbackId() {
        // "group" is the fallback id this page reports.
        return "group";
    }
}
