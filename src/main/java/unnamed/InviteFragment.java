/*
 * Fragment with no UI that runs an invite flow. If no contact was passed in, it first asks the
 * user to pick one; otherwise it starts user activation. When a step returns OK, it fetches the
 * profile and sends the invite with the account id, then removes itself. A cancelled step removes
 * it without sending. show adds at most one such fragment per activity, found by tag.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altarel.mobile.android.rbtplus.ui.activity.ForceActiveUserActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.PickContactActivity;
import com.vodafone.android.app.rbt.R;

public final class InviteFragment extends BaseFragment {
    /** Create a new {@link InviteFragment} object. */
    public InviteFragment() {
        super();
        // Retained instances keep their state across configuration changes and are not created
        // again. The flow started in onCreate therefore runs once, even if the activity is
        // recreated while the other screen is open.
        setRetainInstance(true);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent;
        // The contact argument may be null, because show stores whatever it is given.
        ContactTiles.ContactInfo contact = getArguments().getParcelable("invite.contact");
        int result;
        
        // No contact leads to the picker under request code 1; a given contact leads to activation
        // under request code 2.
        if (contact == null) {
            intent = PickContactActivity.newPickIntent(requireContext(), 0, R.string.tracker_invite_pick_contact_page);
            result = INVITE_PICK_CONTACT;
        }
        else {
            intent = ForceActiveUserActivity.createIntent(requireActivity());
            result = ACTIVATE_USER;
        }

        startActivityForResult(intent, result);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancel, ends the flow without sending an
        // invite.
        if (resultCode != Activity.RESULT_OK) {
            closeFragment();
        }
        else {
            ContactTiles.ContactInfo contact;
            
            if (requestCode == INVITE_PICK_CONTACT) {
                contact = data.getParcelableExtra("contact");
            }
            else if (requestCode != ACTIVATE_USER) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            else {
                contact = getArguments().getParcelable("invite.contact");
            }

            // The profile is fetched asynchronously. The fragment closes itself on both the
            // success path and the error path, and logs the error on failure.
            ProfileManager.fetchProfile(account -> {
                                            InviteSender.getInstance().sendInvite(contact, requireActivity(), account.getAccountId());
                                            closeFragment();
                                        },
                                        error -> {
                                            Logger.logException(error);
                                            closeFragment();
                                        });
        }
    }
    
    @Override
    public String getTrackingName() {
        return getString(R.string.tracker_invite_page);
    }
    
    /**
     * These request codes tell onActivityResult which of the two started activities has answered.
     */
    private static final int INVITE_PICK_CONTACT = 1;
    private static final int ACTIVATE_USER = 2;
    
    /**
     * Show an {@link InviteFragment} in the specified {@link BaseActivity activity}.
     *
     * @param activity The parent activity.
     * @param contact  The optional contact to invite. If present, then the phone contact book isn't needed.
     */
    public static void show(BaseActivity activity, ContactTiles.ContactInfo contact) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        if (fragmentManager.findFragmentByTag("InviteFragment") == null) {
            Bundle args = new Bundle();
            args.putParcelable("invite.contact", contact);
            Fragment fragment = new InviteFragment();
            fragment.setArguments(args);
            FragmentTransaction t = fragmentManager.beginTransaction();
            t.add(fragment, "InviteFragment");
            t.commit();
        }
    }
}
