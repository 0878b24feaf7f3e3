/*
 * Lets the user pick a phone contact, then either returns it to the launching activity or assigns
 * it to the active caller profile. onCreate() takes the active profile, or first starts
 * ForceActiveUserActivity with request 2 to obtain one. pickContact() then opens the system phone
 * picker with request 1. The picked row is read through a CursorLoader, and its name and
 * normalized number are checked in handleContactSelected() against the checks extra held in
 * checkFlags. Each rejection shows an error popup with the FINISH action.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.altarel.mobile.android.rbtplus.ui.activity.ForceActiveUserActivity;
import com.vodafone.android.app.rbt.R;

public class ContactPickerFragment extends BaseFragment implements LoaderManager.LoaderCallbacks {
    /**
     * These are the display name and the number column (data1) of a phone data row;
     * onLoadFinished() looks both up by these names.
     */
    public static final String[] CONTACT_PROJECTION = new String[]{"display_name", "data1"};
    /**
     * Bits of the checks extra: 1 rejects the profile's own number, 2 lets canAssign() gate a new
     * assignment, and 4 rejects a number already assigned.
     */
    public int checkFlags;
    public CallerSettings.CallerSetting selectedProfile;
    public ContactTiles.ContactInfo selectedContact;

    public ContactPickerFragment() {
        // Keeps this instance across configuration changes, so selectedProfile and checkFlags
        // survive while the picker is open.
        setRetainInstance(true);
    }

    public void pickContact(CallerSettings.CallerSetting profile) {
        this.selectedProfile = profile;
        Activity activity;
        Intent intent;

        // canAssign() is checked before opening the picker unless bits 2 and 4 are both set. For
        // example, checks 2 gives 2 & 6 = 2, so canAssign() is checked; checks 6 opens the picker
        // at once.
        if((checkFlags & 6) != 6) {
            activity = requireActivity();
            if(CallerAssignment.canAssign(activity, selectedProfile, PopupDialogFragment.PopupAction.FINISH)) {
                intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(intent, 1);
            }
        } else {
            intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        ContactTiles.ContactInfo contact = null;

        Cursor cursor;
        cursor = (Cursor) data;
        // Only loader 1 is created, and any other id throws.
        if(loader.getId() == 1) {

            // An empty cursor, a missing column or an empty normalized number each leave contact
            // null, which handleContactSelected() reports as an invalid number.
            if(cursor.moveToFirst()) {
                readContact: {
                    int nameIndex = -1;
                    int numberIndex = -1;

                    try {
                        nameIndex = cursor.getColumnIndexOrThrow("display_name");
                        numberIndex = cursor.getColumnIndexOrThrow("data1");
                    } catch (IllegalArgumentException e) {
                        Logger.logException(e);
                        break readContact;
                    }

                    String msisdn = ContactTiles.normalizeMsisdn(cursor.getString(numberIndex));
                    if(!TextUtils.isEmpty(msisdn)) {
                        contact = ContactTiles.ContactInfo.from(msisdn, cursor.getString(nameIndex));
                    }
                }
            }

            final ContactTiles.ContactInfo selected = contact;

            runner.execute(() -> handleContactSelected(selected));

            // The loader is destroyed after its result, because initLoader() with the same id
            // would otherwise reuse it and ignore a new contact URI. destroyLoader must run on the
            // main thread, so a call from any other thread throws.
            LoaderManager manager = this.getLoaderManager();
            int id = loader.getId();
            if(Looper.getMainLooper() != Looper.myLooper()) {
                throw new IllegalStateException("destroyLoader must be called on the main thread");
            } else {
                manager.destroyLoader(id);

            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle extras;
        if(requestCode == 2) {
            // Request 2 returns the profile chosen in ForceActiveUserActivity as bytes; a cancel
            // or a missing profile finishes the activity.
            if(resultCode == Activity.RESULT_OK && data.hasExtra("profile")) {
                byte[] profileBytes = data.getByteArrayExtra("profile");
                CallerSettings.CallerSetting profile = ProfileUtils.parseProfile(profileBytes);
                pickContact(profile);
            } else {
                requireActivity().finish();
            }
        } else if(requestCode == 1) {
            // Request 1 returns the chosen phone row's URI, which is passed to loader 1 in a
            // bundle; a cancel finishes the activity.
            if(resultCode == Activity.RESULT_OK && data.getData() != null) {
                extras = new Bundle();
                extras.putParcelable("contactUri", data.getData());
                getLoaderManager().initLoader(1, extras, this);
            } else {
                requireActivity().finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = requireActivity();
        Intent intent = activity.getIntent();
        // A missing checks extra gives 0. That enables none of the number checks in
        // handleContactSelected(), but pickContact() still runs canAssign().
        this.checkFlags = intent.getIntExtra("checks", 0);
        CallerSettings.CallerSetting selectedProfile = ProfileManager.instance.getActiveProfile();
        if(selectedProfile != null) {
            this.pickContact(selectedProfile);
        } else {
            Intent forceActiveUserIntent = ForceActiveUserActivity.createIntent(activity);
            startActivityForResult(forceActiveUserIntent, 2);
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int options, Bundle args) {
        if(options != 1) {
            throw new IllegalArgumentException(String.valueOf(options));
        } else {
            Uri contactUri = (Uri) args.getParcelable("contactUri");
            return new CursorLoader(requireContext(), contactUri, CONTACT_PROJECTION, null, null, null);
        }
    }

    @Override
    public String getPageName() {
        // The trackingId extra holds a string resource id used as the page name.
        return this.getString(requireActivity().getIntent().getIntExtra("trackingId", 0));
    }

    @Override
    public void onLoaderReset(Loader loader) {}

    public final void handleContactSelected(ContactTiles.ContactInfo info) {
        PopupDialogFragment.PopupAction popupAction = PopupDialogFragment.PopupAction.FINISH;
        if(info == null) {
            PopupDialogFragment.showErrorDialogWithAction(R.string.common_error_popup_title, R.string.settings_error_invalid_phone_number_popup_message, popupAction, R.string.tracker_contact_pick_invalid_number_popup, requireFragmentManager());
        } else if(((this.checkFlags & 1) != 0) && (info.number.equals(this.selectedProfile.getMsisdn()))) {
            PopupDialogFragment.showErrorDialogWithAction(R.string.common_error_popup_title, R.string.settings_error_own_msisdn_popup_message, popupAction, R.string.tracker_contact_pick_own_number_popup, requireFragmentManager());
        } else {
            this.selectedContact = info;
            if(this.selectedProfile != null) {
                CallerSettings.CallerSettingDetail detail = CallerAssignment.findCallerDetail(this.selectedProfile, info.number);
                // A number already among the profile's caller details is rejected only when bit 4
                // is set. With bit 2 set, canAssign() is asked only when the number is not yet
                // assigned.
                if((this.checkFlags & 4) != 0 && detail != null) {
                    PopupDialogFragment.showErrorDialogWithAction(R.string.common_error_popup_title, R.string.settings_error_contact_exists_popup_message, popupAction, R.string.tracker_contact_pick_already_assigned_popup, requireFragmentManager());
                } else {
                    Activity activity = this.requireActivity();
                    if((this.checkFlags & 2) == 0 || detail != null || CallerAssignment.canAssign(activity, this.selectedProfile, popupAction)) {
                        Intent intent = activity.getIntent();
                        // A pick-style launch gets the contact back in the contact extra, and any
                        // other launch assigns it here. Both then finish the activity.
                        if(Intent.ACTION_PICK.equals(intent.getAction())) {
                            intent = new Intent();
                            intent.putExtra("contact", this.selectedContact);
                            activity.setResult(Activity.RESULT_OK, intent);
                        } else {
                            CallerAssignment.assignContact(this.selectedContact, this.selectedProfile, activity);
                        }

                        activity.finish();
                    }
                }
            }

        }
    }
}
