/*
 * A fragment for reviewing a voice or karaoke recording before upload. onCreate reads the
 * recording type from the arguments, and onCreateView picks the layout from it. The buttons play
 * or stop a preview through the shared PlaybackController, open the filter picker with request
 * code 1, discard the recording or open SaveUgcDialog. onActivityResult stores the chosen filter,
 * and onStateChanged keeps the preview button icon in step with playback. When the dialog's save
 * button is pressed, it stops the preview, copies this fragment's filter to the controller and
 * adds an upload fragment.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.activity.ApplyAudioFilterActivity;
import com.altarel.mobile.android.rbtplus.ui.widget.BetterNetworkImageView;
import com.vodafone.android.app.rbt.R;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.android.volley.toolbox.ImageLoader;

public final class CreateUgcFragment extends BaseFragment implements View.OnClickListener, PlaybackListener {
    public TextView prelistenButton = null;
    public BetterNetworkImageView filterIcon = null;
    public TextView filterText = null;
    /**
     * Tracks whether playback is active. It is changed only in onStateChanged, and onClick reads
     * it to decide between stopping and playing.
     */
    public boolean previewing = false;
    /**
     * A null filter means the preview and upload run without a filter.
     */
    public AudioFilter filter = null;
    public RecordingType recordingType;

    /**
     * A null fragment throws; otherwise the shared controller stops the preview and keeps the
     * current filter for the upload.
     */
    public static void stopPreview(CreateUgcFragment fragment) {
        if (fragment != null) {
            final PlaybackController playbackController = PlaybackController.getInstance();
            playbackController.stop();
            playbackController.filter = fragment.filter;
        } else {
            throw null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so recordingType is set before the layout is chosen.
        // The arguments must contain the "voiceRecordingType" key.
        recordingType = (RecordingType) getArguments().getSerializable("voiceRecordingType");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(recordingType == RecordingType.KARAOKE ? R.layout.fragment_create_ugc_karaoke : R.layout.fragment_create_ugc, container, false);
        this.prelistenButton = v.findViewById(R.id.settings_igt_prelisten_button);
        this.prelistenButton.setOnClickListener(this);
        v.findViewById(R.id.settings_igt_voice_filter_button).setOnClickListener(this);
        this.filterIcon = v.findViewById(R.id.settings_igt_voice_filter_icon);
        this.filterText = v.findViewById(R.id.settings_igt_voice_filter_text);
        v.findViewById(R.id.settings_igt_discard_button).setOnClickListener(this);
        v.findViewById(R.id.button_action_next).setOnClickListener(this);
        return v;
    }

    @Override
    public void onStateChanged(PlaybackState state) {
        // Any state other than IDLE counts as previewing, so paused or buffering states would also
        // show the stop icon.
        boolean active = state != PlaybackState.IDLE;
        // The drawable is replaced only when the active flag flips, not on every state callback.
        if (this.previewing != active) {
            this.previewing = active;
            this.prelistenButton.setCompoundDrawablesWithIntrinsicBounds(active ? R.drawable.igt_preview_stop : R.drawable.igt_preview_play, 0, 0, 0);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one used when opening the filter picker in onClick.
        if (requestCode != 1) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == Activity.RESULT_OK) {
            FlipItemData flipItemData = data.getParcelableExtra("Audio_Filter");
            BackgroundNoise backgroundNoise = data.getParcelableExtra("backgroundNoise");
            // A background noise takes priority over a voice effect if both extras are present.
            if (backgroundNoise != null) {
                this.filter = backgroundNoise.toFilter();
                ImageLoader imageCache = RbtPlusApplication.instance.getImageLoader();
                this.filterIcon.setImageUrl(ApiUrls.imageTemplateUrl(backgroundNoise.imageTemplate), imageCache);
                this.filterText.setText(backgroundNoise.name);
            } else if (flipItemData != null && flipItemData.effect != VoiceEffect.NONE) {
                this.filter = flipItemData.effect.effect;
                this.filterIcon.showDefaultImage(flipItemData.imageResId);
                this.filterText.setText(flipItemData.titleResId);
            } else {
                // This resets the filter, icon and label to the no-filter defaults.
                this.filter = null;
                this.filterIcon.showDefaultImage(R.drawable.ic_filter);
                this.filterText.setText(R.string.record_details_voice_filters_button);
            }
        }

    }

    @Override
    public void onClick(View view) {
        RecordingType karaoke = RecordingType.KARAOKE;
        if (view.getId() == R.id.settings_igt_prelisten_button) {
            if (this.previewing) {
                // This reads the static field instead of calling getInstance, so no controller is
                // created just to stop it.
                PlaybackController playbackController = PlaybackController.instance;
                if (playbackController != null) {
                    playbackController.stop();
                }
            } else {
                if (!this.previewing) {
                    PlaybackController playbackController = PlaybackController.getInstance();
                    // Playback starts only when the controller is idle. Registering this fragment
                    // as listener is what drives onStateChanged and the button icon.
                    if (playbackController.isIdle()) {
                        PlaybackController.getInstance().play(this.filter);
                        playbackController.setListener(this);
                    }
                }

                // The play event is tracked whenever the play branch is taken, even if the
                // controller was busy and nothing started.
                AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                if (tracker.isEnabled()) {
                    tracker.trackEvent(R.string.tracker_common_play_event);
                }
            }
        } else if (view.getId() == R.id.settings_igt_voice_filter_button) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_create_ugc_apply_filter_event);
            this.startActivityForResult(ApplyAudioFilterActivity.createIntent(this.requireContext()), 1);
        } else if (view.getId() == R.id.settings_igt_discard_button) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_create_ugc_discard_event);
            // Discard finishes the whole hosting activity, not just this fragment.
            this.requireActivity().finish();
        } else if (view.getId() == R.id.button_action_next) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_create_event);
            Bundle bundle = new Bundle();
            // The recording type goes into the dialog's arguments so that SaveUgcDialog can pick
            // its layout and input fields.
            bundle.putSerializable("voiceRecordingType", this.recordingType);
            PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilderWithArgs(bundle);
            builder.setTitle(this.recordingType == karaoke ? R.string.karaoke_details_save_popup_title : R.string.record_details_save_popup_title);
            // The positive button carries the SUBCLASS action with a "save" label. The negative
            // button and cancel both dismiss the dialog.
            builder.args.putSerializable("positiveAction", PopupDialogFragment.PopupAction.SUBCLASS);
            builder.args.putInt("positiveId", R.string.record_details_save_popup_button_save);
            builder.args.putSerializable("negativeAction", PopupDialogFragment.PopupAction.DISMISS);
            builder.args.putInt("negativeId", R.string.record_details_save_popup_button_cancel);
            builder.setCancelAction(PopupDialogFragment.DialogButton.DISMISS);
            builder.setMessage(this.recordingType == karaoke ? R.string.tracker_create_ugc_karaoke_save_popup : R.string.tracker_create_ugc_save_popup);
            SaveUgcDialog dialog = new SaveUgcDialog();
            builder.applyTo(dialog);
            // The dialog is shown on this fragment's own fragment manager. onPositiveClick
            // searches that same manager for the tag "fragment.createUgc".
            dialog.show(this.requireFragmentManager(), "dialogCreateMessage");
        }

    }

    @Override
    public String getPageName() {
        return this.getString(this.recordingType == RecordingType.KARAOKE ? R.string.tracker_create_ugc_karaoke_page : R.string.tracker_create_ugc_page);
    }

    /**
     * A save dialog that asks for a message name and, if the layout has the field, a user name. It
     * enables the save button only when the required fields are filled in.
     */
    public static class SaveUgcDialog extends PopupDialogFragment {
        public EditText messageNameInput;
        public EditText userNameInput;

        @Override
        public void configureDialog(AlertDialog.Builder builder) {
            // The type is read from the arguments that onClick put in through the builder.
            RecordingType recordingType = (RecordingType)this.getArguments().getSerializable("voiceRecordingType");
            View customView = LayoutInflater.from(this.requireContext()).inflate(recordingType == RecordingType.KARAOKE ? R.layout.create_ugc_message_and_user_name : R.layout.create_ugc_message_name, null);
            builder.setView(customView);
            this.messageNameInput = customView.findViewById(R.id.create_ugc_message_name_text);
            EditText input = this.messageNameInput;
            // Both fields share one lazily created watcher, so edits in either field go through
            // the same handler.
            if (this.changeWatcher == null) {
                this.changeWatcher = new ChangeWatcher();
            }
            input.addTextChangedListener(this.changeWatcher);
            // findViewById returns null when the inflated layout has no user name field. In that
            // case no watcher is attached, and getUserName returns null.
            this.userNameInput = customView.findViewById(R.id.create_ugc_user_name_text);
            input = this.userNameInput;
            if (input != null) {
                if (this.changeWatcher == null) {
                    this.changeWatcher = new ChangeWatcher();
                }

                input.addTextChangedListener(this.changeWatcher);
            }

        }

        @Override
        public void onPositiveClick() {
            FragmentManager fragmentManager = this.requireFragmentManager();
            // If no fragment has the tag "fragment.createUgc", the result is null and stopPreview
            // throws before anything is uploaded.
            CreateUgcFragment fragment = (CreateUgcFragment) fragmentManager.findFragmentByTag("fragment.createUgc");
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_create_ugc_upload_event);
            stopPreview(fragment);
            // The message name is trimmed, and the user name is trimmed or null. The other
            // arguments are fixed for this flow.
            UgcUploadFragment newInstance = UgcUploadFragment.newInstance(true, this.messageNameInput.getText().toString().trim(), this.getUserName(), null, false);
            FragmentTransaction backStackRecord = fragmentManager.beginTransaction();
            // The upload fragment is added without a container view, so it runs without a UI of
            // its own.
            backStackRecord.add(newInstance, "fragment.uploadUgc");
            backStackRecord.commit();
        }

        @Override
        public void updateButtons() {
            // Save is enabled only when the trimmed message name is not empty and, if the user
            // name field exists, the trimmed user name is not empty. For example, a message of "
            // " trims to "" and disables the button.
            boolean enabled = !this.messageNameInput.getText().toString().trim().isEmpty() && (this.userNameInput == null || !TextUtils.isEmpty(this.getUserName()));
            AlertDialog alertDialog2 = (AlertDialog) this.getDialog();
            if (alertDialog2 != null) {
                // Skipped if the dialog does not exist yet.
                alertDialog2.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
            }

        }

        /**
         * Returns null rather than an empty string when the field is absent; updateButtons relies
         * on that to tell the two cases apart.
         */
        public final String getUserName() {
            EditText input = this.userNameInput;
            return input == null ? null : input.getText().toString().trim();
        }
    }
}
