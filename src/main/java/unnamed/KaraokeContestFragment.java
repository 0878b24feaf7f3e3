/*
 * Drives a screen where the user either enters a karaoke item into a contest, optionally with a
 * photo, or only sets a default tone. A camera photo is written to a file under the external
 * pictures directory, and a picked photo is copied into a file under the app data directory.
 * hasCameraImage and hasPickedImage choose which file loadScaledPhoto reads, and they are saved
 * across recreation. Entering the contest sets pendingRequests to 2, then starts a profile fetch
 * that runs ContestSubmitTask's multipart upload, plus the default-tone update in submitRbtOnly.
 * Every success and failure path decrements the counter, and the activity finishes once it reaches
 * zero.
 */
package unnamed;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.activity.FaqContentActivity;
import com.vodafone.android.app.rbt.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

public final class KaraokeContestFragment extends BaseFragment implements View.OnClickListener, TermsLinkifier.LinkClickListener, Response.ErrorListener {
    /**
     * True when the current photo came from the camera; it is cleared whenever a gallery image is
     * picked or loading fails.
     */
    public boolean hasCameraImage;
    public boolean hasPickedImage;
    /**
     * Count of outstanding requests started by onClick. SetDefaultCallback, onErrorResponse,
     * finishIfDone and onRequestFailed each subtract one, and whichever brings it to zero or below
     * finishes the activity.
     */
    public int pendingRequests;
    public Models.Tone ugcItem;
    /**
     * Passed as the error listener of the default-tone update in submitRbtOnly; it wraps this
     * fragment's onErrorResponse together with the executor.
     */
    public final Response.ErrorListener callback = CallbackWrapper.wrap(executor, this);

    /**
     * Runs after a successful upload. It shows a toast, then posts a notification whose tap opens
     * the returned URL in a viewer, then offers the URL as plain text through a share chooser. The
     * notification uses a fixed id, so a later entry replaces an earlier one, and auto-cancel is
     * off, so the notification stays after a tap.
     */
    public static void showEntryNotification(final KaraokeContestFragment fragment, final String url) {
        Activity activity = fragment.requireActivity();
        Toast.makeText(activity, R.string.karaoke_contest_enter_contest_toast, Toast.LENGTH_LONG).show();
        PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), PendingIntent.FLAG_IMMUTABLE);
        Logger.createNotificationChannel(activity, "rbtplus.notification.channel.default", activity.getString(R.string.notification_channel_name_default));
        String text = fragment.getString(R.string.karaoke_contest_notification_text);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, "rbtplus.notification.channel.default");
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(false);
        builder.setShowWhen(false);
        builder.setSmallIcon(R.drawable.pw_notification);
        builder.setContentTitle(fragment.getString(R.string.karaoke_contest_notification_title));
        builder.setContentText(text);
        builder.setColor(ContextCompat.getColor(activity, R.color.notification_icon_color));
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setSummaryText(text);
        style.bigText(fragment.getString(R.string.karaoke_contest_notification_big_text));
        builder.setStyle(style);
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).notify(R.id.notification_karaoke_contest, builder.build());
        Logger.shareText(activity, "text/plain", url, fragment.getString(R.string.karaoke_contest_share_subject), fragment.getString(R.string.karaoke_contest_share_chooser_text));
    }

    /**
     * Used when the upload response lacks the expected JSON fields; it counts that request as
     * finished, just as onErrorResponse does.
     */
    public static void onRequestFailed(KaraokeContestFragment fragment, Exception e) {
        Logger.logException(e);
        fragment.pendingRequests -= 1;
        if (fragment.pendingRequests <= 0) {
            fragment.requireActivity().finish();
        }
    }

    /**
     * Counts a successful upload as finished. The pre-decrement means that with pendingRequests at
     * 2 the first completion leaves 1 and does not finish the activity.
     */
    public static void finishIfDone(KaraokeContestFragment fragment) {
        if (--fragment.pendingRequests <= 0) {
            fragment.requireActivity().finish();
        }
    }

    /**
     * Returns a size-by-size square bitmap, center-cropped and rotated per the EXIF orientation.
     * It returns null when no photo is flagged, the file is missing or unreadable, or decoding
     * fails. Example: a 3000x2000 photo with size 500 gives inSampleSize min(6, 4) = 4 and a
     * 750x500 decode. side is 500, so scale is 1.0 and the crop starts at x = (750 - 500) / 2 =
     * 125, y = 0.
     */
    public final Bitmap loadScaledPhoto(int size) {
        if (!hasCameraImage && !hasPickedImage) {
            return null;
        }
        File photoFile = getPhotoFile(hasCameraImage);
        if (photoFile == null || !photoFile.canRead()) {
            return null;
        }
        String absolutePath = photoFile.getAbsolutePath();
        int rotation = 0;
        try {
            ExifInterface exifReader = new ExifInterface(absolutePath);
            String orientationTag = exifReader.getAttribute(ExifInterface.TAG_ORIENTATION);
            int orientation = 1;
            if (orientationTag != null) {
                try {
                    orientation = Integer.parseInt(orientationTag);
                } catch (NumberFormatException ignored) {
                    // an unparsable tag keeps the default orientation
                }
            }
            // EXIF orientations 3, 6 and 8 become 180, 90 and 270 degrees. Any other value,
            // including the mirrored orientations, leaves the image unrotated.
            if (orientation == 3) {
                rotation = 180;
            } else if (orientation == 6) {
                rotation = 90;
            } else if (orientation == 8) {
                rotation = 270;
            }
        } catch (IOException ignored) {
            // unreadable EXIF data means no rotation
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only pass reads the dimensions without allocating pixels, so the sample size
        // can be chosen before the real decode.
        BitmapFactory.decodeFile(absolutePath, options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }
        // If size exceeds a dimension, the integer division gives 0, and BitmapFactory treats a
        // sample size of 1 or less as no subsampling. It also rounds other values down to a power
        // of two, so 6 would act as 4.
        int min = Math.min(width / size, height / size);
        options.inJustDecodeBounds = false;
        options.inSampleSize = min;
        Bitmap decoded = BitmapFactory.decodeFile(absolutePath, options);
        if (decoded == null) {
            return null;
        }
        int side = Math.min(decoded.getWidth(), decoded.getHeight());
        Matrix matrix = new Matrix();
        float scale = ((float) size) / ((float) side);
        matrix.postScale(scale, scale);
        // Scale and rotation share one matrix, so the single createBitmap call below produces the
        // final size and orientation together.
        matrix.postRotate((float) rotation);
        // crops the centered square and scales it to the requested size
        return Bitmap.createBitmap(decoded, (decoded.getWidth() - side) / 2, (decoded.getHeight() - side) / 2, side, side, matrix, true);
    }

    @Override
    public String getAnalyticsPage() {
        return getString(R.string.tracker_karaoke_contest_page);
    }

    /**
     * Camera photos use the external pictures directory because the camera app writes there
     * through EXTRA_OUTPUT; picked photos use the app data directory. Both use the same file name.
     * Null means the directory is unavailable, as happens with getExternalFilesDir when shared
     * storage is not mounted.
     */
    public final File getPhotoFile(boolean isPicture) {
        Context context = requireContext();
        File dir;
        if (isPicture) {
            dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        } else {
            dir = ContextCompat.getDataDir(context);
        }
        if (dir == null) {
            return null;
        }
        return new File(dir, "karaoke_user.jpg");
    }

    /**
     * Sets the UGC item as the user's default tone through the "default" settings endpoint,
     * sending its id as igtId and a remote-config value as rbtId. Success reaches
     * SetDefaultCallback and errors reach onErrorResponse, and each path decrements
     * pendingRequests once.
     */
    public final void submitRbtOnly() {
        String url = ApiUrls.settingsUrl("default");
        SetDefaultCallback listener = new SetDefaultCallback();
        HashMap<String, String> params = new HashMap<>();
        params.put("igtId", ugcItem.getId());
        params.put("rbtId", RemoteConfig.defaultVcode.get());
        ProfileManager.requestProfileUpdateMerged(url, callback, new CallbackWrapper<>(executor, listener, null), params, new ProfileSettingUpdater("default", null, true, null));
    }

    /**
     * Sizes the photo to the smaller side of the image view. Before layout the measured size is 0,
     * so it falls back to the layout params. MATCH_PARENT and WRAP_CONTENT are negative, so with
     * those no photo is loaded. When no bitmap results, both flags are cleared so a photo that
     * failed to load is neither restored nor uploaded later.
     */
    public final void loadUserImage(View view) {
        if (view != null) {
            Bitmap scaledPhoto;
            ImageView imageView = view.findViewById(R.id.karaoke_contest_user_image);
            int min = Math.min(imageView.getWidth(), imageView.getHeight());
            if (min == 0) {
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                min = Math.min(layoutParams.width, layoutParams.height);
            }
            if (min > 0) {
                scaledPhoto = loadScaledPhoto(min);
            } else {
                scaledPhoto = null;
            }
            if (scaledPhoto != null) {
                imageView.setImageBitmap(scaledPhoto);
                return;
            }
            imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(), R.drawable.ic_user_empty));
            hasPickedImage = false;
            hasCameraImage = false;
        }
    }

    /**
     * Counts any failed Volley request, from the upload or the default-tone update, as finished; a
     * null error is only skipped for logging.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        if (error != null) {
            Logger.logException(error);
        }
        pendingRequests -= 1;
        if (pendingRequests <= 0) {
            requireActivity().finish();
        }
    }

    /**
     * Request code 1 is the camera and 2 is the gallery. For the camera, the capture app has
     * already written the file, so only the flags change. For the gallery, the content stream is
     * copied in 4096-byte chunks into the data-directory file. If the copy fails, both flags end
     * up false, so loadUserImage shows the placeholder.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 1) {
            if (requestCode != 2) {
                super.onActivityResult(requestCode, resultCode, data);
            } else if (resultCode == Activity.RESULT_OK) {
                hasPickedImage = true;
                hasCameraImage = false;
                Uri uri = data.getData();
                // copies the picked image into the private photo file
                try (InputStream input = requireContext().getContentResolver().openInputStream(uri);
                     OutputStream output = new FileOutputStream(getPhotoFile(false))) {
                    byte[] buffer = new byte[4096];
                    while (true) {
                        int read = input.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        output.write(buffer, 0, read);
                    }
                } catch (Exception e) {
                    hasPickedImage = false;
                    Toast.makeText(requireContext(), R.string.karaoke_contest_gallery_error_toast, Toast.LENGTH_SHORT).show();
                    Logger.logException(e);
                }
                loadUserImage(getView());
            }
        } else if (resultCode == Activity.RESULT_OK) {
            hasCameraImage = true;
            hasPickedImage = false;
            loadUserImage(getView());
        }
    }

    /**
     * Enter contest sets pendingRequests to 2 before starting both requests, so the activity only
     * finishes after the upload and the default-tone update have each completed or failed.
     * Set-only expects one request. Cancel finishes right away without any request.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.karaoke_contest_take_picture) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_karaoke_contest_take_picture_event);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getPhotoFile(true)));
            startActivityForResult(intent, 1);
        } else if (id == R.id.karaoke_contest_gallery) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_karaoke_contest_pick_picture_event);
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/jpeg");
            startActivityForResult(intent, 2);
        } else if (id == R.id.karaoke_contest_enter_contest) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_karaoke_contest_enter_event);
            ProgressDialogFragment.showProgress(R.string.karaoke_contest_enter_contest_progress_popup_title, R.string.karaoke_contest_enter_contest_progress_popup_message, requireFragmentManager());
            pendingRequests = 2;
            // After the profile arrives, the upload task runs on the serial executor, so photo
            // decoding, JPEG compression and hashing stay off the main thread.
            ProfileManager.fetchProfile(profile -> new ContestSubmitTask(ugcItem, profile.getUserToken()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR), this);
            submitRbtOnly();
        } else if (id == R.id.karaoke_contest_set_rbt_only) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_karaoke_contest_set_only_event);
            ProgressDialogFragment.showProgress(R.string.karaoke_contest_set_default_progress_popup_title, R.string.karaoke_contest_set_default_progress_popup_message, requireFragmentManager());
            pendingRequests = 1;
            submitRbtOnly();
        } else if (id == R.id.karaoke_contest_cancel) {
            Activity activity = requireActivity();
            Toast.makeText(activity, R.string.karaoke_contest_cancel_toast, Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The UGC item always comes from the "ugc" byte-array argument. Only the flags are
        // restored, because the photo files themselves persist on disk.
        ugcItem = ProfileUtils.parseTone(getArguments().getByteArray("ugc"));
        if (savedInstanceState != null) {
            hasCameraImage = savedInstanceState.getBoolean("hasCameraImage", false);
            hasPickedImage = savedInstanceState.getBoolean("hasPickedImage", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_karaoke_contest, viewGroup, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("hasCameraImage", hasCameraImage);
        outState.putBoolean("hasPickedImage", hasPickedImage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        boolean cameraAvailable;
        super.onViewCreated(view, savedInstanceState);
        View takePictureButton = view.findViewById(R.id.karaoke_contest_take_picture);
        PackageManager takePictureButtonPackageManager = requireContext().getPackageManager();
        // The camera button is offered only when the device reports a camera, some activity
        // handles image capture, and the pictures directory is available.
        if (takePictureButtonPackageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) && new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(takePictureButtonPackageManager) != null && getPhotoFile(true) != null) {
            cameraAvailable = true;
        } else {
            cameraAvailable = false;
        }
        if (cameraAvailable) {
            takePictureButton.setOnClickListener(this);
        } else {
            // An unusable camera button becomes INVISIBLE and keeps its space, while an unusable
            // gallery button below becomes GONE.
            takePictureButton.setVisibility(View.INVISIBLE);
        }
        View galleryButton = view.findViewById(R.id.karaoke_contest_gallery);
        PackageManager galleryPackageManager = view.getContext().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/jpeg");
        if (intent.resolveActivity(galleryPackageManager) != null && getPhotoFile(false) != null) {
            galleryButton.setOnClickListener(this);
        } else {
            galleryButton.setVisibility(View.GONE);
        }
        // After recreation the restored flags point at a photo file, so it is reloaded into the
        // view.
        if (hasCameraImage || hasPickedImage) {
            loadUserImage(view);
        }
        Bundle arguments = getArguments();
        ((TextView) view.findViewById(R.id.karaoke_contest_ugc_name)).setText(ugcItem.getTitle());
        ((TextView) view.findViewById(R.id.karaoke_contest_user_name)).setText(arguments.getString("userName"));
        // Clicks on the terms link come back through onLinkClick with this fragment as the
        // listener.
        TermsLinkifier.linkify(view.findViewById(R.id.karaoke_contest_terms), RemoteConfig.termsTextKey.get(), R.string.karaoke_contest_terms_text, R.string.karaoke_contest_terms_link, R.string.karaoke_contest_terms_suffix, this);
        view.findViewById(R.id.karaoke_contest_enter_contest).setOnClickListener(this);
        view.findViewById(R.id.karaoke_contest_set_rbt_only).setOnClickListener(this);
        view.findViewById(R.id.karaoke_contest_cancel).setOnClickListener(this);
    }

    @Override
    public void onLinkClick(View view, String url) {
        // Only a link inside the terms view opens the contest terms content; links from other
        // views are ignored.
        if (view.getId() == R.id.karaoke_contest_terms) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_karaoke_contest_terms_event);
            FaqContentActivity.start(requireContext(), RemoteConfig.karaokeContestTermsTextKey.get(), getText(R.string.actionbar_terms_title));
        }
    }

    /**
     * Volley request with method 1, which is POST, and a multipart body. The entity is built once,
     * on the first call to getBody or getBodyContentType, and then cached. Parts must therefore be
     * added before the request is queued, and both methods share one entity, so the boundary in
     * the content type matches the body.
     */
    public class ContestUploadRequest extends Request<Object> {
        public HttpEntity multipartPayload;
        public final MultipartEntityBuilder multipartBuilder;

        public ContestUploadRequest(String url, Response.ErrorListener callback) {
            super(1, url, callback);
            multipartPayload = null;
            multipartBuilder = MultipartEntityBuilder.create();
        }

        /**
         * The contest service answers with a JSON object; a body that is not JSON counts as a parse
         * error and reaches the error listener.
         */
        @Override
        public Response<Object> parseNetworkResponse(NetworkResponse response) {
            try {
                String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                return Response.success(new JSONObject(body), HttpHeaderParser.parseCacheHeaders(response));
            } catch (IOException | JSONException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        public void deliverResponse(Object response) {
            final JSONObject responseObject = (JSONObject) response;
            // Handling is handed to the fragment's executor. A response without content.url counts
            // as a failed request through onRequestFailed rather than reaching onErrorResponse.
            KaraokeContestFragment.this.executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String responseUrl = (responseObject.getJSONObject("content")).getString("url");
                                KaraokeContestFragment.showEntryNotification(KaraokeContestFragment.this, responseUrl);
                                KaraokeContestFragment.finishIfDone(KaraokeContestFragment.this);
                            } catch (JSONException e) {
                                KaraokeContestFragment.onRequestFailed(KaraokeContestFragment.this, e);
                            }

                        }
                    });
        }

        @Override
        public byte[] getBody() {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                if (multipartPayload == null) {
                    multipartPayload = multipartBuilder.build();
                }
                multipartPayload.writeTo(stream);
                return stream.toByteArray();
            } catch (IOException e) {
                // Volley's getBody cannot throw IOException, so a write failure is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }

        @Override
        public String getBodyContentType() {
            if (multipartPayload == null) {
                multipartPayload = multipartBuilder.build();
            }
            return multipartPayload.getContentType().getValue();
        }

        public void addTextPart(String name, String value) {
            // Text parts are declared as text/plain in UTF-8 so titles and user names with
            // non-ASCII characters keep their bytes.
            ContentType type = ContentType.create(ContentType.DEFAULT_TEXT.getMimeType(), StandardCharsets.UTF_8);
            multipartBuilder.addPart(name, new StringBody(value, type));
        }
    }

    /**
     * Builds and queues the contest upload in the background. Its error listener is the fragment,
     * so any network or parse failure decrements pendingRequests through onErrorResponse.
     */
    public class ContestSubmitTask extends AsyncTask<Void, Void, Void> {
        public final Models.Tone ugcItem;
        public final String userToken;

        public ContestSubmitTask(Models.Tone ugcItem, String token) {
            this.ugcItem = ugcItem;
            userToken = token;
        }

        @Override
        public Void doInBackground(Void... params) {
            String registerUrl = ApiUrls.registerUrl();
            ContestUploadRequest request = new ContestUploadRequest(registerUrl, KaraokeContestFragment.this);
            request.addTextPart("contentId", this.ugcItem.getContentId());
            Bundle arguments = KaraokeContestFragment.this.getArguments();
            request.addTextPart("contentTitle", this.ugcItem.getTitle());
            request.addTextPart("userName", arguments.getString("userName"));
            try {
                // userId is the SHA-256 of the token wrapped in fixed prefix and suffix strings.
                // The 32-byte digest is encoded as URL-safe Base64 without padding or line breaks,
                // giving 43 characters.
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                messageDigest.update(("SALT_PREFIX_PLACEHOLDER" + userToken + "SALT_SUFFIX_PLACEHOLDER").getBytes(StandardCharsets.UTF_8));
                request.addTextPart("userId", Base64.encodeToString(messageDigest.digest(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
            Bitmap scaledPhoto;
            byte[] imageBytes;
            // The photo is attached only when a flag is set and loading succeeds, with its size
            // and JPEG quality from remote config. Otherwise the request goes out without an
            // imageFile part.
            if ((hasCameraImage || hasPickedImage) && (scaledPhoto = loadScaledPhoto(RemoteConfig.karaokeContestUserImageSize.get())) != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                scaledPhoto.compress(Bitmap.CompressFormat.JPEG, RemoteConfig.karaokeContestUserImageQuality.get(), stream);
                imageBytes = stream.toByteArray();
            } else {
                imageBytes = null;
            }
            if (imageBytes != null) {
                ContentType type = ContentType.create("image/jpeg");
                MultipartEntityBuilder builder = request.multipartBuilder;
                builder.addPart("imageFile", new ByteArrayBody(imageBytes, type, "user.jpg"));
            }
            // Queued only after every part is added, since the multipart entity is fixed on first
            // body access.
            RbtPlusApplication.instance.enqueueRequest(request);
            return null;
        }
    }

    /**
     * Handles a successful default-tone update by showing a toast and counting that request as
     * finished.
     */
    public class SetDefaultCallback implements Response.Listener<SetResponse.SetResult> {
        @Override
        public void onResponse(SetResponse.SetResult response) {
            Toast.makeText(KaraokeContestFragment.this.requireContext(), R.string.karaoke_contest_set_default_toast, Toast.LENGTH_LONG).show();
            KaraokeContestFragment.this.pendingRequests -= 1;
            if (KaraokeContestFragment.this.pendingRequests <= 0) {
                KaraokeContestFragment.this.requireActivity().finish();
            }
        }
    }
}
