/*
 * Base for the screens that show and edit one caller setting, which pairs a recorded greeting
 * (rbtRecord) with a tone (igtRecord). onUserVisible loads the caller settings, and
 * refreshFromCaller stores the record chosen by the subclass's findRecord and redraws the rows,
 * buttons, preview and switch. Picker screens return through onActivityResult. Outside the shop
 * flow a choice becomes a save: saveSetting builds the parameters, sendRequest stops the preview
 * and shows progress, and SettingsRequestCallback clears the state and then calls onSaveComplete
 * or reloads. In the shop flow a choice only goes to applySelection and onSaveComplete, and
 * nothing is sent.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.altarel.mobile.android.rbtplus.ui.IgtRbtPlayAnimationView;
import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.activity.IgtSettingsActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.ShopSwipeTabActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.SubscribeActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.ToneSettingsActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.ToneSettingsWithShuffleActivity;
import com.altarel.mobile.android.rbtplus.ui.widget.BetterNetworkImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.vodafone.android.app.rbt.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles the main layout of the settings screens.
 */
public abstract class AbstractIgtSettingsFragment extends BaseFragment implements TonePreviewPlayer.Listener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    
    /**
     * Request codes for the picker and subscribe screens; onActivityResult routes results by these
     * values and hands any other code to the superclass.
     */
    private static final int REQUEST_SELECT_RBT = 101;
    private static final int REQUEST_SELECT_IGT = 102;
    private static final int REQUEST_SUBSCRIBE = 104;

    /**
     * Each save carries one of these kinds; it goes to SettingsRequestCallback, which passes it to
     * onSaveComplete on success.
     */
    public enum RequestType {
        CREATE_IGT, CHANGE_IGT, CREATE_RBT, CHANGE_RBT,
        RESET_SETTINGS, DELETE, CHANGE_ALTERNATIVE_AUDIO_PREFERRED_FLAG,
        GROUP_ADD_CALLER, GROUP_CREATE_ADD_CALLER, GROUP_DELETE_CALLER
    }

    /**
     * Inflated by createView; each subclass passes its own layout, whose optional rows may be
     * absent.
     */
    public final int layoutId;

    /**
     * Whether the screen is part of the subscription flow.
     */
    public final boolean useShopFlow;
    
    /**
     * Decides which tone picker onClick opens: with a remote maximum playlist size of 1 this is
     * false and the single-tone picker opens, while 3 gives true and the shuffle-capable picker
     * opens.
     */
    public final boolean hasMultipleSlots;
    
    /**
     * Set by refreshFromCaller from findRecord and cleared by clearState; while it is null, saves
     * use getFallbackId and addExtraParams instead of the record's msisdn and id.
     */
    public CallerSettings.CallerSettingDetail selectedRecord;

    public TonePreviewPlayer toneManager;
    public View rootView;
    public TextView igtText;
    public TextView toneText;
    public TextView toneArtistText;
    public ImageView previewButton;
    public BetterNetworkImageView rbtImage;
    public ImageView rbtIcon;
    public ImageView igtIcon;
    public TextView smsButton;
    public TextView deleteButton;
    public TextView resetButton;

    /**
     * The loaded profile together with the record's group and its two tones; refreshFromCaller
     * fills them and clearState nulls them all.
     */
    public CallerSettings.CallerSetting callerInfo;
    public Models.Tone rbtRecord;
    public Models.Tone igtRecord;
    public CallerSettings.ToneDetail currentGroup;

    public Button nextButton;
    public TextView previewText;
    public IgtRbtPlayAnimationView playAnimationView;
    public ConstraintLayout playWithTootContainer;
    public SwitchCompat playWithTootSwitch;
    
    public AbstractIgtSettingsFragment(final int layoutId) {
        this.layoutId = layoutId;
        // Read once at construction, so a fragment keeps the same flow for its whole life.
        useShopFlow = RbtPlusApplication.instance.isSubscribing();
        hasMultipleSlots = (RemoteConfig.maxPlaylistSize.get() > 1);
    }

    @Override
    public View createView(final LayoutInflater inflater, final ViewGroup container) {
        rootView = inflater.inflate(layoutId, container, false);
        igtText = rootView.findViewById(R.id.settings_igt_text);
        toneText = rootView.findViewById(R.id.settings_tone_text);
        toneArtistText = rootView.findViewById(R.id.settings_tone_artist_text);
        previewButton = rootView.findViewById(R.id.settings_preview);
        rbtImage = rootView.findViewById(R.id.settings_rbt_img);
        rbtIcon = rootView.findViewById(R.id.settings_rbt_icon);
        igtIcon = rootView.findViewById(R.id.settings_igt_icon);
        smsButton = rootView.findViewById(R.id.settings_sms_button);
        deleteButton = rootView.findViewById(R.id.settings_delete_button);
        resetButton = rootView.findViewById(R.id.settings_reset_button);
        previewText = rootView.findViewById(R.id.settings_preview_text);
        nextButton = rootView.findViewById(R.id.button_action_next);
        playAnimationView = rootView.findViewById(R.id.igt_rbt_play_animation_view);
        playWithTootContainer = rootView.findViewById(R.id.switch_play_with_toot_container);
        playWithTootSwitch = rootView.findViewById(R.id.switch_play_with_toot);
        
        final View igtButton = rootView.findViewById(R.id.settings_igt_button);
        final View toneButton = rootView.findViewById(R.id.settings_tone_button);
        
        previewButton.setOnClickListener(this);
        if (deleteButton != null) {
            deleteButton.setOnClickListener(this);
        }
        if (resetButton != null) {
            resetButton.setOnClickListener(this);
        }
        if (smsButton != null) {
            // When the resource flag is off, the button is hidden and the field is nulled, so the
            // visibility update in refreshFromCaller skips it.
            if (getResources().getBoolean(R.bool.send_sms_shown_on_settings)) {
                smsButton.setOnClickListener(this);
            } else {
                smsButton.setVisibility(View.GONE);
                smsButton = null;
            }
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        igtButton.setOnClickListener(this);
        toneButton.setOnClickListener(this);

        // With both rows present the reset row gets a top border to separate it from the delete
        // row.
        if (resetButton != null && deleteButton != null) {
            resetButton.setBackgroundResource(R.drawable.layout_border_top);
        }
        
        return rootView;
    }
    
    @Override
    public void onUserVisible(final boolean isVisibleHint) {
        if (isVisibleHint) {
            // A visible screen drops the old profile first, so the redraw starts from an empty
            // state until the load answers.
            clearState();
        }
        // refreshFromCaller runs with the loaded profile on success, and onLoadError runs on
        // failure.
        ProfileUtils.loadCallerSettings(this::refreshFromCaller, this::onLoadError);
    }

    public final void openSubscribe() {
        // Without a loaded profile and a selected record the tap does nothing.
        if (hasSelection()) {
            final BaseActivity activity = getHostActivity();
            final Intent subscribeIntent = SubscribeActivity.createIntent(activity, callerInfo, getSubscribeSource());
            Logger.addExtras(subscribeIntent, true, activity, null, null);
            // A successful result comes back as REQUEST_SUBSCRIBE, and onActivityResult then
            // finishes the host activity.
            startActivityForResult(subscribeIntent, REQUEST_SUBSCRIBE);
        }
    }
    
    /**
     * Needs selectedRecord to be set: the URL path uses its msisdn, while the "id" parameter is
     * the argument. For msisdn X the URL is baseUrl + "/authenticated/settings/X/delete".
     */
    public final void deleteSetting(final String msisdn) {
        final String normalizedMsisdn = selectedRecord.getMsisdn();
        final HashMap<String, String> params = new HashMap<>();
        params.put("id", msisdn);
        sendRequest(RequestType.DELETE, ApiUrls.baseUrl + "/authenticated/settings/" + normalizedMsisdn + "/delete", params, new ProfileSettingUpdater(normalizedMsisdn, msisdn, false, null));
    }
    
    public final boolean applyIgt(final Models.Tone igtChoice) {
        // Picking a tone whose id equals the greeting's id sends nothing and returns false; a null
        // choice passes this check and is saved with igtId "NONE".
        if (rbtRecord != null && igtChoice != null && rbtRecord.getId().equals(igtChoice.getId())) {
            return false;
        }
        
        // The group's current rbt id is sent unchanged, so only the tone side of the setting
        // changes.
        final String rbtId = ProfileUtils.getRbtId(currentGroup);
        saveSetting(hasSelection() ? RequestType.CHANGE_IGT : RequestType.CREATE_IGT,  rbtId, igtChoice, null);
        return true;
    }
    
    public final boolean hasSelection() {
        return callerInfo != null && selectedRecord != null;
    }
    
    public final void refreshFromCaller(final CallerSettings.CallerSetting callerInfo) {
        // Skipping keeps every field and view as they were; with the default rule this happens
        // only for a null profile.
        if (shouldSkipCaller(callerInfo)) {
            return;
        }
        
        this.callerInfo = callerInfo;
        
        selectedRecord = findRecord(callerInfo);
        if (selectedRecord != null) {
            currentGroup = selectedRecord.toneDetail;
            // The tone and the greeting are looked up in the profile for the chosen record.
            igtRecord = ProfileUtils.findTone(this.callerInfo, selectedRecord);
            rbtRecord = ProfileUtils.findGreeting(this.callerInfo, selectedRecord);
        } else {
            currentGroup = null;
            igtRecord = null;
            rbtRecord = null;
        }
        
        updateDetails();
        
        // Views are touched only while the fragment is attached; a load that answers after detach
        // still updates the fields.
        if (isAdded()) {
            if (toneText != null) {
                if (igtRecord == null) {
                    toneText.setText(R.string.settings_details_select_rbt_button);
                    toneArtistText.setVisibility(View.GONE);
                    // With no tone the placeholder icon is shown in place of the network image.
                    updateShuffleIcon(false);
                } else {
                    boolean isShuffleToneEnabled = ProfileUtils.isShuffle(currentGroup);

                    if (isShuffleToneEnabled) {
                        toneText.setText(R.string.settings_details_shuffle_enabled_button);
                        toneArtistText.setVisibility(View.GONE);
                        // Shuffle shows the shuffle icon instead of the tone's image.
                        updateShuffleIcon(true);
                    } else {
                        toneText.setText(igtRecord.getTitle());
                        toneArtistText.setText(igtRecord.getArtist());
                        toneArtistText.setVisibility(View.VISIBLE);

                        final ImageLoader imageLoader = RbtPlusApplication.instance.getImageLoader();
                        rbtImage.setImageUrl(ApiUrls.imageUrl(igtRecord.getImagePath()), imageLoader);
                        rbtImage.setVisibility(View.VISIBLE);
                        rbtIcon.setVisibility(View.INVISIBLE);
                    }
                    // The preview player gets the same two-item list as a click on preview,
                    // greeting first and tone second; the greeting may be null.
                    toneManager = TonePreviewPlayer.getInstance();
                    final ArrayList<Models.Tone> currentlyPlayingTone = new ArrayList<>();
                    currentlyPlayingTone.add(rbtRecord);
                    currentlyPlayingTone.add(igtRecord);
                    toneManager.attach(this, currentlyPlayingTone);
                }

                if (rbtRecord != null) {
                    igtText.setText(rbtRecord.getTitle());
                    igtIcon.setImageResource(R.drawable.ic_record_active);
                } else {
                    igtText.setText(R.string.settings_details_record_message_button);
                    igtIcon.setImageResource(R.drawable.ic_record);
                }
                
                // Content exists whenever the record has a group, even if neither tone was found.
                final boolean hasAudioContent = (currentGroup != null);
                //pre-subscribe caller has no delete button
                if (deleteButton != null) {
                    // The delete row shows only outside the shop flow, and only when the record
                    // has a group.
                    deleteButton.setVisibility(hasAudioContent && !useShopFlow ? View.VISIBLE : View.GONE);
                }

                // Reset, SMS and next need a group that has either a greeting or a non-STANDARD
                // type; the short-circuit reads currentGroup.type only once the group is known to
                // be non-null.
                final boolean canAlter = (hasAudioContent && (rbtRecord != null || (currentGroup.type != CallerSettings.ToneDetail.ToneType.STANDARD) ));
                if (resetButton != null) {
                    resetButton.setVisibility(canAlter && !useShopFlow ? View.VISIBLE : View.GONE);
                }
                if (smsButton != null) {
                    smsButton.setVisibility(canAlter && !useShopFlow ? View.VISIBLE : View.GONE);
                }
                if (nextButton != null) {
                    // Next is the reverse of reset and SMS: it shows only inside the shop flow.
                    nextButton.setVisibility(canAlter && useShopFlow ? View.VISIBLE : View.GONE);
                }
                
                if (playWithTootContainer != null) {

                    if (!RemoteConfig.settingsAlternativeAudioEnabled.get()) {
                        playWithTootContainer.setVisibility(View.GONE);
                    } else {
                        playWithTootContainer.setVisibility(View.VISIBLE);

                        // A group exists; the description and switch enablement below depend on
                        // it.
                        final boolean isSingleOrPlaylistGroup = (currentGroup != null);

                        // the switch only works when no known tone of the group lacks alternative audio
                        boolean isTootTone = false;
                        if (callerInfo != null && currentGroup != null) {
                            final CallerSettings.ToneDetail toneDetail = currentGroup;
                            // Only TONE and PLAYLIST groups can qualify. Ids not found in the
                            // library do not count against the group, so for ids A and B, where A
                            // has alternative audio and B is not found, the result is true.
                            if (toneDetail.type == CallerSettings.ToneDetail.ToneType.TONE || toneDetail.type == CallerSettings.ToneDetail.ToneType.PLAYLIST) {
                                final List<Models.Tone> availableTones = callerInfo.library.tones;
                                isTootTone = true;
                                for (final String id : currentGroup.toneIds) {
                                    final Models.Tone tone = ProfileUtils.findTone(availableTones, id);
                                    if (tone != null && !tone.hasAlternativeAudio()) {
                                        isTootTone = false;
                                        break;
                                    }
                                }
                            }
                        }

                        final TextView description = playWithTootContainer.findViewById(R.id.switch_play_with_toot_description);
                        // The switch takes taps only when every known tone has alternative audio;
                        // it is enabled whenever a group exists.
                        playWithTootSwitch.setClickable(isTootTone);
                        if (isSingleOrPlaylistGroup) {
                            // The explanation shows only for a group that does not qualify, with
                            // wording for a playlist or for a single tone.
                            description.setVisibility(!isTootTone ? View.VISIBLE : View.GONE);
                            if (CallerSettings.ToneDetail.ToneType.PLAYLIST == currentGroup.type) {
                                description.setText(R.string.settings_details_switch_disabled_description_playlist);
                            } else {
                                description.setText(R.string.settings_details_switch_disabled_description_tone);
                            }
                            playWithTootSwitch.setEnabled(true);
                        } else {
                            description.setVisibility(View.GONE);
                            playWithTootSwitch.setEnabled(false);
                        }

                        // The listener is removed while the switch is set from code, so restoring
                        // the saved value does not fire onCheckedChanged and start a save.
                        playWithTootSwitch.setOnCheckedChangeListener(null);
                        if (!isTootTone) {
                            // A group that does not qualify always shows the switch checked.
                            playWithTootSwitch.setChecked(true);
                        } else {
                            // Checked means alternative audio is not preferred, the same mapping
                            // onCheckedChanged uses to save. selectedRecord is non-null here
                            // because a qualifying group comes from it.
                            playWithTootSwitch.setChecked(!selectedRecord.alternativeAudioPreferred);
                        }
                        playWithTootSwitch.setOnCheckedChangeListener(this);

                        final TextView playWithTootText = playWithTootContainer.findViewById(R.id.switch_play_with_toot_text);
                        int switchtextColor = R.color.play_with_toot_text_active;
                        // With no group the label is drawn in the inactive colour.
                        if(!isSingleOrPlaylistGroup)
                            switchtextColor = R.color.play_with_toot_text_inactive;
                        playWithTootText.setTextColor(ContextCompat.getColor(playWithTootContainer.getContext(), switchtextColor));
                    }
                }
                
                // The disabled icon is set here; updatePlayButtons then changes the icon only when
                // the button is enabled or a preview is running.
                previewButton.setEnabled(hasAudioContent);
                previewButton.setImageResource(hasAudioContent ? R.drawable.ic_play_main : R.drawable.ic_play_main_dis);
                this.previewText.setTextColor(ContextCompat.getColor(this.previewText.getContext(), hasAudioContent ? R.color.preview_text_active : R.color.preview_text_inactive));
                updatePlayButtons();
            }
            
            // Subclass redraw; it runs after a load whenever the fragment is attached, even when
            // the layout has no tone row.
            refreshUi();
        }
    }
    
    /**
     * The record this screen edits, found in the loaded profile; null when it has none yet. The
     * subclasses override it.
     */
    public CallerSettings.CallerSettingDetail findRecord(CallerSettings.CallerSetting callerInfo) {
        // Returning null leaves the screen in its empty state: no group, no tones and the preview
        // disabled.
        return null;
    }
    

    
    public abstract void refreshUi();
    
    public abstract String getSubscribeSource();
    
    /**
     * Clears only the fields and leaves the views as drawn; callers reload or redraw afterwards.
     */
    public void clearState() {
        callerInfo = null;
        rbtRecord = null;
        igtRecord = null;
        selectedRecord = null;
        currentGroup = null;
    }
    
    /**
     * Map already contains the items: rbtId, igtId
     */
    public void addExtraParams(final Map<String, String> params) {
        // nothing, override if need
    }
    
    public abstract String getFallbackId();
    
    public final void sendRequest(final RequestType type, final String url, final Map<String, String> params, final ProfileManager.ProfileMerger profileMerger) {
        // The preview stops and the progress popup shows before any save is sent.
        resetPendingRequests();
        
        final SettingsRequestCallback callback = new SettingsRequestCallback(type);
        // Both outcomes go to the same callback, wrapped with the fragment's requestTag.
        final CallbackWrapper wrapper = new CallbackWrapper<>(requestTag, callback, callback);
        ProfileManager.requestProfileUpdateMerged(url, wrapper, wrapper, params, profileMerger);
    }
    
    public final class SettingsRequestCallback implements Response.ErrorListener, Response.Listener {
        
        public final RequestType requestType;
        
        public SettingsRequestCallback(final RequestType requestType) {
            super();
            this.requestType = requestType;
        }
        
        @Override
        public void onErrorResponse(final VolleyError error) {
            // State is cleared before the error popup, and onUserVisible(true) then reloads the
            // profile so the screen shows the server's values again.
            clearState();
            
            PopupDialogFragment.showErrorDialogWithTitle(R.string.common_error_popup_message, R.string.tracker_common_error_popup, requireFragmentManager());
            onUserVisible(true);
        }
        
        @Override
        public void onResponse(final Object object) {
            // The merged profile request delivers a SetResponse.SetResult as its response object.
            final SetResponse.SetResult result = (SetResponse.SetResult) object;
            
            // clear existing data
            clearState();
            
            final SetResponse.ResponseStatus status = result.status;
            if (status == SetResponse.ResponseStatus.SUCCESS) {
                
                final Context context = requireContext();
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Each successful save raises a stored counter by one, for example from 2 to 3; a
                // missing key starts from 0.
                final int settingsCount = prefs.getInt("numOfSettings.changes.since.shareAppPopUp", 0);
                prefs.edit().putInt("numOfSettings.changes.since.shareAppPopUp", settingsCount + 1).apply();
                
                // Success leaves the state empty and hands the request kind to the subclass.
                onSaveComplete(requestType);
                
            } else if (status == SetResponse.ResponseStatus.FAILED) {
                // reset the UI to previous state, while showing error to user
                PopupDialogFragment.showErrorDialogWithTitle(R.string.common_error_popup_message, R.string.tracker_common_error_popup, requireFragmentManager());
                onUserVisible(true);
            }
        }
    }
    
    /**
     * Reads its contacts from the "callers.key" argument and the user's number from "user.msisdn".
     */
    public static class SendSmsDialog extends PopupDialogFragment {
        
        @Override
        public void onPositiveClick() {
            final List<ContactTiles.ContactInfo> sentContacts = getArguments().getParcelableArrayList("callers.key");
            final String rbtNumber = getArguments().getString("user.msisdn");
            
            // One tracker is shared by every dialog, so send times persist between dialogs while
            // the process lives.
            if (SmsSendTracker.instance == null) {
                SmsSendTracker.instance = new SmsSendTracker();
            }
            final SmsSendTracker sendTracker = SmsSendTracker.instance;
            
            // contacts that already got an sms within the resend interval are skipped
            final List<ContactTiles.ContactInfo> alreadySentContacts = new ArrayList<>();
            for (final ContactTiles.ContactInfo contact : sentContacts) {
                final Long lastSent = sendTracker.lastSentTimes.get(contact.number);
                // Send times use elapsedRealtime, which counts from boot. For a last send at
                // 10,000 ms and an interval of 60,000 ms, a tap at 50,000 ms gives 70,000 >
                // 50,000, so the contact is skipped.
                if (lastSent != null && lastSent + RemoteConfig.smsResendInterval.get().millis > SystemClock.elapsedRealtime()) {
                    alreadySentContacts.add(contact);
                    continue;
                }
                // The time is recorded before the send task runs.
                sendTracker.lastSentTimes.put(contact.number, SystemClock.elapsedRealtime());
            }
            if (!alreadySentContacts.isEmpty()) {
                // Skipped contacts are removed from the argument list itself.
                sentContacts.removeAll(alreadySentContacts);
            }
            
            if (!sentContacts.isEmpty()) {
                // The thread pool executor lets the send run alongside other tasks instead of
                // waiting on the serial executor.
                new SendSmsTask(sendTracker, rbtNumber, sentContacts).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // Every contact was skipped, so the user gets a toast and nothing is sent.
                Toast.makeText(RbtPlusApplication.instance, R.string.settings_send_sms_already_sent_toast, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    public abstract void onSaveComplete(RequestType requestType);
    
    /**
     * The argument picks only the icon; either way the icon shows and the network image hides.
     */
    public final void updateShuffleIcon(boolean enableShuffle) {
        if(enableShuffle){
            rbtIcon.setImageResource(R.drawable.ic_shuffle);
        } else {
            rbtIcon.setImageResource(R.drawable.ic_song);
        }
        rbtIcon.setVisibility(View.VISIBLE);
        rbtImage.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPlayStateChanged(final PlayState state) {
        // Stored so updatePlayButtons can redraw the icon after a later refresh.
        playState = state;

        ImageView playIcon = previewButton.findViewById(R.id.settings_preview);
        // PREPARING and PLAYING both show stop, but only PLAYING reveals the animation.
        switch (state) {
            case PREPARING:
            case PLAYING:
                playIcon.setImageResource(R.drawable.ic_stop_main);
                // The animation progress is the current item index over two items, so index 0
                // gives 0.0 and index 1, the tone, gives 0.5.
                playAnimationView.progress = ((toneManager.currentIndex +0.0)/2.0);
                playAnimationView.invalidate();
                // During PREPARING the progress updates but the animation stays hidden.
                if(state == PlayState.PLAYING)
                    playAnimationView.setVisibility(View.VISIBLE);
                break;
            case STOPPED:
                playIcon.setImageResource(R.drawable.ic_play_main);
                playAnimationView.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Hook for subclasses; the base does nothing when the SMS row is tapped.
     */
    public void onSmsClicked() {
    }

    /**
     * Shop-flow hook that receives the chosen rbt id and tone id in place of a server save.
     */
    public void applySelection(final String rbtRecord, final String igtRecord){
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_SELECT_RBT) {
            
            if (resultCode == Activity.RESULT_OK) {
                String resultRbt = null;
                // The tone picker returns either a tone id or a shuffle action, which becomes the
                // literal id "SHUFFLE".
                if ("com.altarel.mobile.android.rbtplus.TONE_SELECTED".equals(data.getAction())) {
                    resultRbt = data.getStringExtra("selectedTone");
                } else if ("com.altarel.mobile.android.rbtplus.SHUFFLE_SELECTED".equals(data.getAction())) {
                    resultRbt = "SHUFFLE";
                }
                if (resultRbt != null) {
                    if (useShopFlow) {
                        // In the shop flow the greeting's id goes with the new rbt, and the kind
                        // is CHANGE if either record existed; the state is cleared before
                        // onSaveComplete.
                        final String igt = (rbtRecord != null) ? rbtRecord.getId() : null;
                        final RequestType requestType = (this.rbtRecord != null || igtRecord != null) ? RequestType.CHANGE_RBT : RequestType.CREATE_RBT;
                        applySelection(resultRbt, igt);
                        clearState();
                        onSaveComplete(requestType);
                    } else {
                        // Choosing the rbt the group already has sends nothing; the current
                        // greeting is passed as the tone side of the save.
                        if (currentGroup == null || !resultRbt.equals(ProfileUtils.getRbtId(currentGroup))) {
                            saveSetting(hasSelection() ? RequestType.CHANGE_RBT : RequestType.CREATE_RBT, resultRbt, rbtRecord, null);
                        }
                    }
                }
            }
        } else if (requestCode == REQUEST_SELECT_IGT) {
            if (resultCode == Activity.RESULT_OK) {
                boolean changeIgt = false;
                byte[] igtData = null;
                // A picked tone and a newly created tone both arrive as serialized bytes under
                // different extras; missing bytes give a null tone, which saves as "NONE".
                if ("com.altarel.mobile.android.rbtplus.TONE_SELECTED".equals(data.getAction())) {
                    changeIgt = true;
                    igtData = data.getByteArrayExtra("selectedIgt");
                    
                } else if ("com.altarel.mobile.android.rbtplus.UGC_CREATED".equals(data.getAction())) {
                    changeIgt = true;
                    igtData = data.getByteArrayExtra("ugc");
                }
                if (changeIgt) {
                    final Models.Tone resultIgt = (igtData == null) ? null : ProfileUtils.parseTone(igtData);
                    
                    if (useShopFlow) {
                        // The rbt comes from the current group; without one it is the preferred
                        // default from remote config, or the default vcode when that value is
                        // empty.
                        final String rbt =
                                currentGroup != null ? ProfileUtils.getRbtId(currentGroup)
                                        : TextUtils.isEmpty(RemoteConfig.preferredDefaultRbt.get()) ?
                                                RemoteConfig.defaultVcode.get() : RemoteConfig.preferredDefaultRbt.get();
    
                        final RequestType requestType = (this.rbtRecord != null || igtRecord != null) ? RequestType.CHANGE_IGT : RequestType.CREATE_IGT;
                        applySelection(rbt, (resultIgt != null) ? resultIgt.getId() : null);
                        clearState();
                        onSaveComplete(requestType);
                    } else {
                        applyIgt(resultIgt);
                    }
                }
            }
        } else if (requestCode == REQUEST_SUBSCRIBE) {
            if (resultCode == Activity.RESULT_OK) {
                final Activity parentActivity = requireActivity();
                // Subscription success is passed up with the same data, and the host activity
                // closes.
                parentActivity.setResult(Activity.RESULT_OK, data);
                parentActivity.finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Last state reported by the preview player; it is null until the first report.
     */
    public PlayState playState;

    /**
     * Created and run on the first preview click only; later clicks reuse the existing instance.
     */
    public Runnable previewRunnable;

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if(callerInfo!=null && selectedRecord!=null)
        {
            // Switch on means the main audio, so the saved flag is the inverse of the checked
            // state.
            boolean altIsPrefered = !b;

            if (hasSelection()) {
                final String rbtId = ProfileUtils.getRbtId(currentGroup);
                saveSetting(RequestType.CHANGE_ALTERNATIVE_AUDIO_PREFERRED_FLAG, rbtId, rbtRecord, altIsPrefered);
            }
        }

        // Any toggle stops the preview, and the switch change is tracked even when no save is
        // sent.
        if(toneManager!=null)
            toneManager.stop(requireActivity());

        AnalyticsTracker.getInstance().trackSwitch("play with toot switch", b, getTitle());
    }

    /**
     * The tone id falls back to "NONE" for a null tone, and the flag is sent only when given. A
     * selected record supplies the msisdn for the URL and its own id; otherwise getFallbackId
     * supplies the msisdn and the subclass adds its extra parameters.
     */
    public final void saveSetting(final RequestType type, final String rbt, final Models.Tone igt, final Boolean altIsPrefered) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("rbtId", rbt);
        params.put("igtId", (igt == null) ? "NONE" : igt.getId());

        
        if (altIsPrefered != null) {
            params.put("alternativeAudioPreferred", altIsPrefered.toString());
        }
        String profileId;
        if (hasSelection()) {
            profileId = selectedRecord.getMsisdn();
            params.put("id", selectedRecord.getId());
        } else {
            profileId = getFallbackId();
            addExtraParams(params);
        }
        sendRequest(type, ApiUrls.settingsUrl(profileId), params, new ProfileSettingUpdater(profileId, hasSelection() ? selectedRecord.getId() : null, true, igt));
        
    }
    
    @Override
    public final String getTitle() {
        // Resolves the subclass's string resource.
        return getString(getTitleResource());
    }
    
    public abstract int getTitleResource();

    @Override
    public void onClick(final View button) {
        final int resId = button.getId();
        if (resId == R.id.settings_igt_button) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_settings_igt_select_event);
            final String source = getSourceName(); 
            startActivityForResult(IgtSettingsActivity.createIntent(requireContext(), source, AnalyticsTracker.sourceFor(getTitle())), REQUEST_SELECT_IGT);
        } else if (resId == R.id.settings_tone_button) {
            // track button click event
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_settings_rbt_select_event);
            final String source = getSourceName();
            
            if (useShopFlow) {
                // The shop flow always uses the shop picker; other flows choose by
                // hasMultipleSlots.
                ShopSwipeTabActivity.startForResult(this, REQUEST_SELECT_RBT, source);
            } else if(hasMultipleSlots) {
                final Context context = requireContext();
                // The current tones are offered as alternatives unless there is no group or the
                // group is a shuffle, in which case the list is empty.
                final List<String> alternatives = (currentGroup == null || currentGroup.type == CallerSettings.ToneDetail.ToneType.SHUFFLE) ?
                        Collections.<String>emptyList() :
                        currentGroup.toneIds;
                ToneSettingsWithShuffleActivity.startForResult(this, context, REQUEST_SELECT_RBT, source, alternatives, AnalyticsTracker.sourceFor(getTitle()));
            } else {
                ToneSettingsActivity.startForResult(this, requireContext(), REQUEST_SELECT_RBT, source, AnalyticsTracker.sourceFor(getTitle()));
            }
        }  else if(resId == R.id.settings_preview) {
            final ArrayList<Models.Tone> currentlyPlayingTone = new ArrayList<>();
            currentlyPlayingTone.add(rbtRecord);
            currentlyPlayingTone.add(igtRecord);
            toneManager = TonePreviewPlayer.getInstance();
            // The player gets greeting then tone, and prefers alternative audio only when the
            // switch exists and is unchecked.
            toneManager.play(currentlyPlayingTone, this, playWithTootSwitch != null && !playWithTootSwitch.isChecked());
            if (previewRunnable == null) {
                previewRunnable = new PreviewRunnable(this);
                previewRunnable.run();
            }
        } else if(resId == R.id.button_action_next) {
            openSubscribe();
        } else if(resId == R.id.settings_sms_button) {
            onSmsClicked();
        }

    }
    
    public abstract String getSourceName();

    /**
     * A load that gave no profile is not shown; the screen keeps what it shows.
     */
    public boolean shouldSkipCaller(final CallerSettings.CallerSetting callerInfo) {
        // Subclasses may widen this; a true result stops refreshFromCaller before any field
        // changes.
        return callerInfo == null;
    }

    /**
     * The records of a new load are in: the loading page and a save's progress popup go away.
     */
    public void updateDetails() {
        hideProgress();
        onDataLoaded();
    }

    /**
     * Shows the preview button as stop while a preview is being prepared or played, as play
     * otherwise.
     */
    public void updatePlayButtons() {
        // Called before createView has run, there are no views to update.
        if (previewButton == null) {
            return;
        }
        final boolean playing = playState == PlayState.PREPARING || playState == PlayState.PLAYING;
        if (playing) {
            previewButton.setImageResource(R.drawable.ic_stop_main);
        } else if (previewButton.isEnabled()) {
            previewButton.setImageResource(R.drawable.ic_play_main);
        }
    }

    /**
     * Before a save: the preview stops (the setting it plays is about to change) and the progress
     * popup shows until the reloaded settings are in.
     */
    public void resetPendingRequests() {
        // requireActivity throws when the fragment is not attached, so the preview is stopped only
        // while it is added.
        if (toneManager != null && isAdded()) {
            toneManager.stop(requireActivity());
        }
        // The popup stays until updateDetails or onLoadError hides it after the reload.
        showProgress();
    }

    /**
     * The settings could not be loaded: the error page, whose retry loads them again.
     */
    public void onLoadError(final VolleyError error) {
        // The progress popup of a failed save is hidden before the error page shows.
        hideProgress();
        showError(error);
    }

    /**
     * Loads the settings again (the retry of the error page).
     */
    @Override
    public void reload() {
        // Shows the loading page, then clears the state and loads the settings the same way a
        // newly visible screen does.
        showLoading();
        onUserVisible(true);
    }
}
