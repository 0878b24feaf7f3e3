/*
 * Hold-to-record button that captures a voice recording and draws its progress as a pie arc behind
 * the button image. Pressing it fetches the user profile; RecordCallback then calls
 * startRecording, which checks the recording limit and microphone permission, optionally starts
 * the karaoke video, starts PlaybackController and posts a ProgressUpdater. Progress values go
 * through setCurProgressBar, which redraws the arc relative to durationMs. Release, cancel, loss
 * of window focus and video errors or completion all end in stopRecording, which stops capture
 * and, unless cancelling and if the recording is long enough, prepares karaoke audio and opens the
 * next screen. A press shorter than 200 ms leaves recording running until the next release.
 */
package com.altarel.mobile.android.rbtplus.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import com.altarel.mobile.android.rbtplus.ui.activity.CreateUgcActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.UploadUgcActivity;
import com.vodafone.android.app.rbt.R;

import java.util.Arrays;
import java.util.List;

import unnamed.ActivityViews;
import unnamed.PopupDialogFragment;
import unnamed.AnalyticsTracker;
import unnamed.AudioEffect;
import com.android.volley.Response;
import unnamed.CallerSettings;
import androidx.core.content.ContextCompat;
import unnamed.EffectChain;
import unnamed.Logger;
import unnamed.LeadingSampleSkipper;
import unnamed.UiUtils;
import unnamed.PlaybackController;
import unnamed.ProfileManager;
import unnamed.ProgressUpdater;
import unnamed.RecordingType;
import unnamed.RemoteConfig;
import unnamed.ResourceEffect;

/**
 * Record button that records while it is held and draws the recording progress around itself.
 */

public class RecordButtonProgressView extends View implements View.OnTouchListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPrepared(MediaPlayer mp) {

    }

    /**
     * Receives the caller settings loaded by ProfileManager and only then starts recording, so the
     * checks use the current profile.
     */
    public final class RecordCallback implements Response.Listener {

        @Override
        public void onResponse(Object arg) {

            CallerSettings.CallerSetting callerSetting = (CallerSettings.CallerSetting) arg;

            startRecording(RecordButtonProgressView.this, callerSetting);
        }
    }

    /**
     * Both images must have the same size, which the constructor enforces, because measuring and
     * drawing use the default image's size for both.
     */
    public final Bitmap defaultBitmap;
    public final Bitmap activeBitmap;
    public final Paint progressPaint;
    public final RectF arcBounds;

    public float offsetX, offsetY;
    /**
     * -1 means no progress to show; any other value is elapsed milliseconds and switches drawing
     * to the arc and the active image.
     */
    public int curProgress = -1;
    public boolean recording = false;
    public boolean mixWithBackground;
    public long durationMs;
    /**
     * Event time of the last accepted press, compared against the release time to detect a tap.
     */
    public long touchDownTime;
    // Helper variable to determine if an up MotionEvent
    // was caused by a single tap or a long click.
    public boolean tapPending;

    /**
     * NORMAL unless changed; setKaraokeVideoView only accepts a video when this is KARAOKE.
     */
    public RecordingType voiceRecordingType = RecordingType.NORMAL;
    public VideoView karaokeVideoView;
    public long recordStartTime = 0;
    /**
     * Uptime at which the karaoke video rendered its first frame, used with recordStartTime to
     * align the backing track.
     */
    public long playbackStartTime;
    public Runnable progressRunnable;

    /**
     * Creates a {@link com.altarel.mobile.android.rbtplus.ui.RecordButtonProgressView} instance
     *
     * @param context  context
     * @param attrs    attributes
     */
    public RecordButtonProgressView(Context context, AttributeSet attrs) {
        // The view registers itself as its own touch listener, so all touch handling goes through
        // onTouch.
        super(context, attrs, 0);

        setOnTouchListener(this);

        int defaultImageResId = R.drawable.ic_record_holdntalk;
        int activeImageResId = R.drawable.ic_record_holdntalk_act;

        if (attrs != null) {
            // Custom images come from the layout attributes; the hold-and-talk drawables are used
            // when an attribute is absent or no attributes are given.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RecordButtonProgressView, 0, 0);

            defaultImageResId = a.getResourceId(R.styleable.RecordButtonProgressView_defaultImage, R.drawable.ic_record_holdntalk);
            activeImageResId = a.getResourceId(R.styleable.RecordButtonProgressView_activeImage, R.drawable.ic_record_holdntalk_act);

            a.recycle();
        }

        Resources r = getResources();

        defaultBitmap = BitmapFactory.decodeResource(r, defaultImageResId);
        activeBitmap = BitmapFactory.decodeResource(r, activeImageResId);

        // A size mismatch fails construction immediately instead of drawing misaligned images.
        if (defaultBitmap.getWidth() != activeBitmap.getWidth()) {
            throw new RuntimeException("default image width " + defaultBitmap.getWidth() + " does not match inactive image width " + activeBitmap.getWidth());
        }

        if (defaultBitmap.getHeight() != activeBitmap.getHeight()) {
            throw new RuntimeException("default image height " + defaultBitmap.getHeight() + " does not match inactive image height " + activeBitmap.getHeight());
        }

        arcBounds = new RectF();

        progressPaint = new Paint();
        progressPaint.setColor(ContextCompat.getColor(getContext(), R.color.recording_progress));
        // FILL style makes drawArc with useCenter produce a filled pie slice.
        progressPaint.setStyle(Paint.Style.FILL);

    }

    /**
     * Static so the callback can invoke it on the given view once the profile has loaded; each
     * check below that fails leaves recording false.
     */
    public static void startRecording(RecordButtonProgressView thisView, CallerSettings.CallerSetting callerSetting) {

        // as this method is called asynchronously after the profile for the current user
        // has been loaded, we need to do some offline verifications when recording of the
        // voice begins

        // if recording has already started, we should not proceed
        if (thisView.recording) {
            // Ignores a second profile response while a recording is already running.
            return;
        }

        int existingUGCsCount = callerSetting.ugcList.tones.size();
        int maxUGCsNo = RemoteConfig.maxNumberOfUgcs.get();

        // if the maximum number of voices recorded has been
        // previously reached, we should not advance in the record flow
        if (existingUGCsCount >= maxUGCsNo) {
            PopupDialogFragment.showErrorMessageDialog(R.string.common_error_popup_title,
                    thisView.getResources().getString(R.string.record_error_maximum_ugc_popup_message, maxUGCsNo),
                    PopupDialogFragment.PopupAction.DISMISS, R.string.tracker_record_error_maximum_ugc_popup,
                    UiUtils.getActivity(thisView.getContext()).getSupportFragmentManager());

            // recording is still false here, so this only resets the pressed and tap state.
            thisView.stopRecording(true);
            return;
        }

        // push a permission request if no permission was previously granted
        if (ContextCompat.checkSelfPermission(thisView.getContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            final String[] permissions = {Manifest.permission.RECORD_AUDIO};

            // Permission is requested with request code 152 and the press is cancelled; the user
            // has to press again after granting.
            ActivityViews.requestPermissions(UiUtils.getActivity(thisView.getContext()), permissions, 152);
            thisView.stopRecording(true);
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_record_failed_permission);
            return;
        }

        // verifications were passed successfully and recording can proceed
        try {
            long duration = 0;

            // in case of karaoke, start the background local video
            if (thisView.karaokeVideoView != null) {
                // For karaoke the recording length is the video length in milliseconds.
                duration = thisView.karaokeVideoView.getDuration();

                // the video duration is not known yet
                if (duration <= 0) {
                    return;
                }

                // Reset so that onInfo can record when the first frame renders during this
                // recording.
                thisView.playbackStartTime = 0;

                thisView.karaokeVideoView.seekTo(0);
                thisView.karaokeVideoView.start();

                // After 200 ms, if still recording, the placeholder background is removed so the
                // video becomes visible.
                thisView.postDelayed(() -> {
                    if (thisView.recording) {
                        thisView.karaokeVideoView.setBackground(null);
                    }
                }, 200);

            } else {
                // Without karaoke, the maximum length comes from remote config.
                duration = RemoteConfig.ugcMaximumDuration.get().value;
            }

            PlaybackController.getInstance().start();
            // Taken right after capture starts; stopRecording subtracts it from playbackStartTime
            // to find the video offset.
            thisView.recordStartTime = SystemClock.uptimeMillis();

            thisView.recording = true;
            thisView.durationMs = duration;
            thisView.setCurProgressBar(-1); // mark begin of recording
            thisView.progressRunnable = new ProgressUpdater(thisView);
            // The first progress update is scheduled 16 ms later, about one frame at 60 Hz.
            thisView.postDelayed(thisView.progressRunnable, 16L);
        } catch (Exception e) {
            // Any failure while starting is logged and the view returns to its idle, non-recording
            // state.
            Logger.logException(e);
            thisView.recording = false;
            if (thisView.progressRunnable != null) {
                thisView.progressRunnable = null;
            }
            thisView.setCurProgressBar(-1); // mark end of recording
        }
    }

    /**
     * Static entry point to the private progress setter, taking elapsed milliseconds.
     */
    public static void updateProgress(RecordButtonProgressView thisView, int progress) {
        thisView.setCurProgressBar(progress);
    }

    /**
     * Sets the karaoke video view
     *
     * @param karaokeVideoView  karaoke video view
     */
    public void setKaraokeVideoView(VideoView karaokeVideoView) {
        // the video view can be attached once and only for karaoke recording
        if (this.karaokeVideoView != null || voiceRecordingType != RecordingType.KARAOKE) {
            // Rejects a second video and any recording type other than KARAOKE, so
            // setVoiceRecordingType(KARAOKE) must be called first.
            throw new IllegalStateException();
        }

        this.karaokeVideoView = karaokeVideoView;
        // This view receives the video's error, completion, prepared and info events.
        this.karaokeVideoView.setOnErrorListener(this);
        this.karaokeVideoView.setOnCompletionListener(this);
        this.karaokeVideoView.setOnPreparedListener(this);
        this.karaokeVideoView.setOnInfoListener(this);
    }

    /**
     * Specifies whether the recording should be mixed with the background. This setting
     * applies only to karaoke recording.
     *
     * @param mix true if the backing track should be mixed into the recording
     */
    public void setMixRecordingWithBackground(boolean mix) {
        mixWithBackground = mix;
    }

    /**
     * Sets the type of voice recording
     *
     * @param argRecordingType recording type
     */
    public void setVoiceRecordingType(RecordingType argRecordingType) {
        voiceRecordingType = argRecordingType;
    }

    /**
     * Stops recording; unless cancelling, passes the recording on to the next screen
     */
    public void stopRecording(boolean cancelling) {
        // Touch state is reset on every call, even when nothing is recording.
        setPressed(false);
        tapPending = false;
        touchDownTime = 0;
        if (recording) {
            // Kill the progress runnable
            if (progressRunnable != null) {
                progressRunnable = null;
            }
            // Setting -1 hides the arc and switches back to the default image.
            setCurProgressBar(-1);
            boolean hasKaraoke = karaokeVideoView != null;
            // Capture is stopped before the buffer is read below.
            PlaybackController.getInstance().stop();
            if (hasKaraoke) {
                // The placeholder background is restored over the paused video.
                karaokeVideoView.setBackgroundResource(R.drawable.karaoke_video_background);
                karaokeVideoView.pause();
            }
            recording = false;

            if (!cancelling) {
                PlaybackController controller = PlaybackController.getInstance();

                short[] buffer;

                // The buffer is shared with the controller, so it is read under the controller's
                // lock.
                synchronized (controller.lock) {
                    buffer = controller.buffer;
                }

                // A missing buffer gives -1, which is always below the minimum and so counts as
                // too short.
                int length = buffer != null ? PlaybackController.toDurationMs(buffer.length) : -1;

                int shortestDuration = 1000;

                if (hasKaraoke) {
                    Resources res = getResources();

                    // Karaoke adds the intro skip to the 1000 ms minimum, e.g. a 3000 ms intro
                    // requires at least 4000 ms of audio.
                    shortestDuration += res.getInteger(R.integer.karaoke_intro_skip_ms);
                }

                boolean tooShort = length < shortestDuration;

                if (tooShort) {
                    Toast.makeText(RbtPlusApplication.instance, R.string.record_recording_too_short_toast, Toast.LENGTH_SHORT).show();
                } else {
                    // Shout-outs go to the upload screen with request code 151 and skip the
                    // karaoke processing.
                    if (voiceRecordingType == RecordingType.SHOUTOUT) {
                        Activity activity = UiUtils.getActivity(getContext());

                        Intent i = UploadUgcActivity.createIntent(activity, true, null, null, false);

                        activity.startActivityForResult(i, 151);
                    } else {
                        if (hasKaraoke) {
                            long recordingSkipMs = 0;

                            // Example: recording starts at uptime 1000 and the first frame renders
                            // at 1350, giving 350 ms; if no frame was seen, playbackStartTime is
                            // still 0, the offset is far beyond 2000 ms and becomes 0.
                            recordingSkipMs = this.playbackStartTime - this.recordStartTime;

                            // the backing video may start late; offsets larger than 2 seconds are ignored
                            if (Math.abs(recordingSkipMs) > 2000) {
                                recordingSkipMs = 0;
                            }

                            // The skipper drops the intro plus the video offset, passed in
                            // seconds, e.g. 350 + 3000 = 3350 ms becomes 3.35.
                            int recordingStartMs = (int) recordingSkipMs + getResources().getInteger(R.integer.karaoke_intro_skip_ms);

                            AudioEffect effect = new LeadingSampleSkipper(recordingStartMs / 1E3);

                            if (mixWithBackground) {
                                // The backing-track effect comes first in the chain and is shifted
                                // by the same video offset, converted to seconds.
                                List<AudioEffect> effects = Arrays.asList(
                                        new ResourceEffect(getContext(), Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.karaoke), 1, 1.0, 0.8, recordingSkipMs / 1E3),
                                        effect);

                                effect = new EffectChain(effects);
                            }

                            // The effect is installed before the buffer is replaced with
                            // trimTrailingSilence's result and cleared right after, so it is
                            // active only around that step.
                            controller.setEffect(effect);
                            synchronized (controller.lock) {
                                controller.buffer = controller.trimTrailingSilence();
                                controller.setEffect(null);
                            }
                        }

                        // Every other recording type opens the create screen with request code
                        // 151.
                        CreateUgcActivity.startForResult(UiUtils.getActivity(getContext()), 151, voiceRecordingType);
                    }
                }
            }
        }
    }

    /**
     * Redraws only when the value changes, so repeated identical updates cost nothing.
     */
    private void setCurProgressBar(int curProgress) {
        if (this.curProgress != curProgress) {
            this.curProgress = curProgress;
            invalidate();
        }
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is 15% larger than the image and ignores the measure specs, e.g. a 100 x 100
        // image gives 115 x 115 with 7.5 px offsets, leaving a ring where the arc shows around the
        // image.
        float scale = 1.15f;
        int width = Math.round(defaultBitmap.getWidth() * scale);
        int height = Math.round(defaultBitmap.getHeight() * scale);

        setMeasuredDimension(width, height);

        offsetX = (width - defaultBitmap.getWidth()) / 2.f;
        offsetY = (height - defaultBitmap.getHeight()) / 2.f;

        // The arc fills the whole view, while the image drawn on top covers its center.
        arcBounds.set(0, 0, width, height);
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (curProgress > -1) {
            // Converts elapsed milliseconds to degrees, e.g. 7500 of 30000 ms gives 90 degrees.
            float angle = curProgress * 360.0f / durationMs;

            // start the arc at the top
            canvas.drawArc(arcBounds, 270, angle, true, progressPaint);
        }

        Bitmap image = curProgress > -1 ? activeBitmap : defaultBitmap;

        canvas.drawBitmap(image, offsetX, offsetY, null);
    }

    @Override public boolean onTouch(View view, MotionEvent event) {

        // Masking drops the pointer index so multi-touch actions match the plain constants.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // While a tap is pending, a new press is ignored so the next release stops the
                // running recording.
                if (tapPending) {
                    break;
                }
                view.setPressed(true);
                touchDownTime = event.getEventTime();

                AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_record_event);

                // fetch the caller settings, then proceed to record UGC
                if (!recording) {
                    // The profile is fetched asynchronously and RecordCallback starts recording
                    // when it arrives; no error listener is passed.
                    ProfileManager.fetchProfile(new RecordCallback(), null);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // Cancelled or outside gestures discard the recording.
                stopRecording(true);
                break;
            case MotionEvent.ACTION_UP:
                // A release within 200 ms of the press is treated as a tap and recording keeps
                // running; any later release, or the release after a tap, finishes the recording.
                if ((tapPending == false) && (event.getEventTime() <= touchDownTime + 200)) {
                    tapPending = true;
                } else {
                    stopRecording(false);
                }
        }

        // Consuming every event keeps the rest of the gesture delivered to this view.
        return true;
    }

    @Override public boolean onError(MediaPlayer mp, int what, int extra) {
        Toast.makeText(getContext(), R.string.karaoke_video_error_toast, Toast.LENGTH_LONG).show();

        stopRecording(true);

        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Losing focus, for example when another window or dialog appears, discards the recording.
        if (!hasWindowFocus) {
            stopRecording(true);
        }
    }

    @Override public void onCompletion(MediaPlayer mp) {
        // The end of the karaoke video ends the recording and keeps it, so karaoke recordings last
        // as long as the video.
        stopRecording(false);
    }

    @Override public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Timestamps the first rendered frame only while recording; returning false leaves the
        // event to other handling.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            if (recording) {
                mp.getCurrentPosition();
                playbackStartTime = SystemClock.uptimeMillis();
            }
        }
        return false;
    }
}
