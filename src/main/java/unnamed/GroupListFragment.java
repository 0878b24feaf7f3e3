/*
 * Lists the caller's groups as setting items and lets the user create a new group. A new group
 * starts either from the add button or from an activity intent carrying the CREATE_GROUP action,
 * which is replaced with COMPLETED so the dialog opens once. The dialog checks the typed name and
 * opens the group settings screen with request code 1, and onActivityResult finishes the host
 * activity when that result comes back during a create-group flow.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.altarel.mobile.android.rbtplus.ui.activity.GroupSettingsActivity;

import com.vodafone.android.app.rbt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link SettingItemListFragment} implementation for group list. Displays a list of groups available for configuration and
 * provides a method of creating new groups.
 */
public final class GroupListFragment extends SettingItemListFragment {
	/**
	 * Default constructor.
	 */
	public GroupListFragment() {
		super(R.drawable.ic_fab_group, R.string.settings_group_list_empty_item);
	}
	
	// -- SettingItemListFragment implementation

	/*
	 * Overridden to open the create group dialog when the activity was started with the create group action.
	 */
	@Override
	public void updateView(boolean loading) {
		super.updateView(loading);
		
		// The action is swapped for COMPLETED before the dialog opens, because updateView runs
		// many times and would otherwise reopen the dialog; onActivityResult still accepts
		// COMPLETED as a create-group flow.
		if (isAdded() &&
				"com.altarel.mobile.android.rbtplus.CREATE_GROUP".equals(requireActivity().getIntent().getAction())) {
			requireActivity().getIntent().setAction("com.altarel.mobile.android.rbtplus.COMPLETED");
			showCreateGroupDialog(true);
		}
	}
	
	@Override
	public void onAddClicked() {
		showCreateGroupDialog(false);
	}
	
	@Override
	public List<SettingItem> buildItems(CallerSettings.CallerSetting subscription) {
		List<SettingItem> entries = new ArrayList<>();
		
		// When there are no groups the list stays empty, and the base class's empty item is shown.
		if (subscription.getGroupCount() > 0) {
			for (CallerSettings.CallerGroup group : subscription.groups) {
				final String displayName = group.getName();
				final int toneCount = group.getToneCount();
				
				// The key starts empty, and onItemSelected passes entry.key on, so the key it uses
				// is whatever fillGroupEntry leaves in the entry.
				SettingItem entry = new SettingItem("", displayName, toneCount, SettingItem.EntryType.GROUP);
				ProfileUtils.fillGroupEntry(subscription, group.id, entry);
				entries.add(entry);
			}
		}
		
		return entries;
	}
	
	@Override
	public void onItemSelected(SettingItem entry) {
		GroupSettingsActivity.start(requireActivity(), entry.key);
	}
	
	// -- Group creation

	/*
	 * This method initiates the group creation process by first checking that max number of groups weren't reached
	 * and then showing a popup that asks for a group name.
	 */
	public final void showCreateGroupDialog(boolean finishOnCancel) {
		// Creation is allowed only below the configured maximum; with a maximum of 10, nine groups
		// still allow one more, while ten show the error popup.
		if (((CallerSettings.CallerSetting) data).getGroupCount() < RemoteConfig.maxNumberOfGroups.getValue()) {
			// The existing names are passed to the dialog so that it can reject duplicates without
			// the fragment.
			final ArrayList<String> groupNames = new ArrayList<>(((CallerSettings.CallerSetting) data).getGroupCount());
			
			for (CallerSettings.CallerGroup group : ((CallerSettings.CallerSetting) data).groups) {
				groupNames.add(group.getName());
			}
			
			CreateGroupDialog.show(requireFragmentManager(), groupNames, finishOnCancel);
		} else {
			PopupDialogFragment.showErrorMessageDialog(R.string.common_error_popup_title,
					getString(R.string.settings_error_maximum_groups_popup_message,
					          RemoteConfig.maxNumberOfGroups.getValue()),
					finishOnCancel ? PopupDialogFragment.PopupAction.FINISH : PopupDialogFragment.PopupAction.DISMISS,
					R.string.tracker_add_group_error_too_many_popup,
					requireFragmentManager());
		}
	}
	
	/*
	 * Process the onActivityResult from the group settings activity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request code 1 is the code the dialog uses when it starts the group settings screen.
			case 1:
				String action = requireActivity().getIntent().getAction();
				
				if ("com.altarel.mobile.android.rbtplus.CREATE_GROUP".equals(action)
						|| "com.altarel.mobile.android.rbtplus.COMPLETED".equals(action)) {
					// Close the activity when we came from a "create group" flow.
					requireActivity().finish();
				}
				break;
			
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
	
	@Override
	public final String getTrackerPage() {
		return getString(R.string.tracker_group_list_page);
	}
	
	/**
	 * Dialog allowing the user to specify a new group name.
	 */
	public static class CreateGroupDialog extends PopupDialogFragment {
		public EditText groupNameInput;
		
		public static void show(FragmentManager fm, ArrayList<String> groupNames, boolean finishOnCancel) {
			Bundle args = new Bundle();
			args.putStringArrayList("group.name.list", groupNames);
			// finishOnCancel also decides whether the error popup from onPositiveClick closes the
			// activity, so a cancelled create-group flow still exits.
			args.putBoolean("finish.activity.when.done", finishOnCancel);
			
			PopupBuilder builder = PopupDialogFragment.newBuilderWithArgs(args);
			builder.setTitle(R.string.settings_group_list_create_popup_title);
			builder.args.putSerializable("positiveAction", PopupAction.SUBCLASS);
			builder.args.putInt("positiveId", R.string.common_ok_button);
			builder.args.putSerializable("negativeAction", finishOnCancel ? PopupAction.FINISH : PopupAction.DISMISS);
			builder.args.putInt("negativeId", R.string.common_cancel_button);
			builder.setCancelAction(DialogButton.NEGATIVE);
			builder.setPageNameId(R.string.tracker_group_create_popup);
			CreateGroupDialog dialog = new CreateGroupDialog();
			// The builder's arguments are applied to a CreateGroupDialog instance, so this class's
			// configureDialog and onPositiveClick are the ones used.
			builder.applyTo(dialog);
			dialog.show(fm, "dialogCreateGroup");
		}
		
		@Override
		public void configureDialog(AlertDialog.Builder builder) {
			Context context = requireContext();
			
			View myView = LayoutInflater.from(context).inflate(R.layout.create_group_popup, null);
			groupNameInput = myView.findViewById(R.id.group_name_text);
			// The length limit comes from remote config and stops typing beyond it, so only the
			// content of the name is checked at confirm time.
			InputFilter[] filters = new InputFilter[] {
			    new InputFilter.LengthFilter(RemoteConfig.maxLengthOfGroupName.getValue()) };
			groupNameInput.setFilters(filters);
			
			builder.setView(myView);
		}
		
		@Override
		public void onPositiveClick() {
			// The name is trimmed before checking, so a name of only spaces counts as empty, and
			// Family with a trailing space matches an existing Family exactly as a duplicate.
			final String groupName = groupNameInput.getText().toString().trim();
			final ArrayList<String> groupNames = getArguments().getStringArrayList("group.name.list");
			
			int errorMessage = R.string.settings_error_invalid_group_name_popup_message;
			
			// Names containing angle brackets are rejected like empty names. Only a name that
			// passes this check and is new (an exact, case-sensitive match on the list) skips the
			// error popup below.
			if (!TextUtils.isEmpty(groupName) && !groupName.contains("<") && !groupName.contains(">")) {
				if (!groupNames.contains(groupName)) {
					AnalyticsTracker.getInstance().trackPage(getPageName(),
					                                  getString(R.string.tracker_create_group_page, groupName));
					
					GroupSettingsActivity.startActivityForResult(requireFragmentManager().findFragmentByTag("fragment.groupList"),
					                                             groupName, 1);
					return;
				} else {
					errorMessage = R.string.settings_error_duplicate_group_name_popup_message;
				}
			}
			
			showErrorDialogWithAction(R.string.common_error_popup_title, errorMessage,
			                          getArguments().getBoolean("finish.activity.when.done") ? PopupAction.FINISH : PopupAction.DISMISS,
			                          R.string.tracker_add_group_error_invalid_name_popup,
			                          requireFragmentManager());
		}
	}
}
