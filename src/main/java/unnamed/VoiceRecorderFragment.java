/*
 * Builds the recorder layout in code: a vertical column whose weighted parts place the record
 * button. The button sits either under a karaoke video that takes the spare height or between two
 * equal spacers. The recording type read in onCreate decides which layout is built, and the button
 * is wired to the video before it is added. Teardown runs in order: onPause cancels the recording
 * first, then onDestroyView stops playback and drops the view references.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.altarel.mobile.android.rbtplus.ui.RecordButtonProgressView;
import com.vodafone.android.app.rbt.R;

/**
 * The recorder screen: the hold-to-talk {@link RecordButtonProgressView} and, for karaoke, the
 * karaoke video above it, whose backing track is mixed into the recording. The button does the
 * work: it checks the number of recordings and the microphone permission, records through the
 * {@link PlaybackController} and hands the recording to the create or upload screen, whose result
 * (request 151) the activity passes on. The arguments are the activity's extras:
 * "recordingType" ({@link RecordingType}) and "title".
 */
public class VoiceRecorderFragment extends BaseFragment {
    /**
     * Stays NORMAL when the argument is missing or not a RecordingType.
     */
    public RecordingType recordingType = RecordingType.NORMAL;
    public RecordButtonProgressView recordButton;
    public VideoView karaokeVideoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // The instanceof check rejects a value of another type; null fails it too.
        if (args != null && args.getSerializable("recordingType") instanceof RecordingType) {
            recordingType = (RecordingType) args.getSerializable("recordingType");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        // 16 dp in pixels: a density of 3 gives 48.
        final int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);

        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(padding, padding, padding, padding);

        if (recordingType == RecordingType.KARAOKE) {
            karaokeVideoView = new VideoView(context);
            karaokeVideoView.setBackgroundResource(R.drawable.karaoke_video_background);
            karaokeVideoView.setVideoURI(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.karaoke));
            // Height 0 with weight 1 gives the video all the height the button leaves.
            final LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
            videoParams.bottomMargin = padding;
            root.addView(karaokeVideoView, videoParams);
        } else {
            // Keeps the button in the middle of the screen.
            root.addView(new View(context), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }

        recordButton = new RecordButtonProgressView(context, null);
        // The type is set before the video, which is only accepted for karaoke.
        recordButton.setVoiceRecordingType(recordingType);
        // Only karaoke creates the video, so a non-null view means karaoke.
        if (karaokeVideoView != null) {
            recordButton.setKaraokeVideoView(karaokeVideoView);
            recordButton.setMixRecordingWithBackground(true);
        }
        root.addView(recordButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        if (karaokeVideoView == null) {
            root.addView(new View(context), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        return root;
    }

    @Override
    public void onPause() {
        // Leaving the screen cancels a running recording.
        if (recordButton != null) {
            recordButton.stopRecording(true);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Playback stops before the reference is dropped. Clearing recordButton makes a later
        // onPause, which checks it for null, do nothing once the view is gone.
        if (karaokeVideoView != null) {
            karaokeVideoView.stopPlayback();
            karaokeVideoView = null;
        }
        recordButton = null;
        super.onDestroyView();
    }

}
