/*
 * Prepares a recorded greeting as an audio file, uploads it, then ends the host activity with the
 * outcome. onCreate may show the progress dialog and starts AudioEncodeTask. That task either
 * encodes the player's raw samples into an AAC file in the cache directory or takes a path from
 * the arguments, then checks the file. startUpload sends a multipart upload. On success,
 * GreetingNameCheckCallback fetches the created tone, UgcFetchCallback resets the session and
 * fetches the profile, and UploadResultCallback finishes. Every failure path dismisses the dialog,
 * then either finishes cancelled in background mode or shows an error popup.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Bundle;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.vodafone.android.app.rbt.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class UgcUploadFragment extends BaseFragment {

   /**
    * The path under this key is read only when the raw-format flag is false.
    */
   private static final String UGC_AUDIO_FILE_URL = "Ugc_FileUrl";

   private static final String UPLOAD_IN_BACKGROUND = "Ugc_Upload_Run_In_Background";
   private static final String UGC_AUDIO_FORMAT_RAW = "Ugc_Audio_Format_Raw";
   private static final String UGC_MESSAGE_NAME = "Ugc_Message_Name";
   private static final String UGC_USER_NAME = "Ugc_User_Name";


   public enum PrepareResult {
      OK, UGC_ENCODING_ERROR, UGC_NO_AUDIO
   }


   /**
    * Null strings are left out of the bundle, so later getString calls return null:
    * getGreetingName then builds a dated name, and finishWithResult leaves out the user-name
    * extra.
    */
   public static UgcUploadFragment newInstance(boolean audioFormatRaw, String messageName, String userName, String ugcfileurl, boolean runInBackground) {
      final UgcUploadFragment uploadFragment = new UgcUploadFragment();

      final Bundle arguments = new Bundle();

      arguments.putBoolean(UGC_AUDIO_FORMAT_RAW, audioFormatRaw);
      if (messageName != null) {
         arguments.putString(UGC_MESSAGE_NAME, messageName);
      }
      if (userName != null) {
         arguments.putString(UGC_USER_NAME, userName);
      }
      if (ugcfileurl != null) {
         arguments.putString(UGC_AUDIO_FILE_URL, ugcfileurl);
      }
      arguments.putBoolean(UPLOAD_IN_BACKGROUND, runInBackground);

      uploadFragment.setArguments(arguments);
      // The fragment is retained across activity recreation, so the AsyncTask and the request
      // callbacks keep referring to the same fragment object.
      uploadFragment.setRetainInstance(true);
      return uploadFragment;
   }


   /**
    * doInBackground sets filePath and picks the result on a worker thread; onPostExecute hands
    * both to startUpload on the main thread, which is why filePath is a field.
    */
   public class AudioEncodeTask extends AsyncTask<String, String, PrepareResult> {
      public String filePath = null;

      @Override
      public PrepareResult doInBackground(String... strings) {
         boolean raw = getArguments().getBoolean(UGC_AUDIO_FORMAT_RAW);
         if (raw) {
            final PlaybackController player = PlaybackController.getInstance();
            // If the player is not ready, nothing is written and filePath stays null, so the file
            // check below returns UGC_NO_AUDIO.
            if (player.isReady()) {
               final Context ctx = requireContext();
               // The path is the same on every run, so a new recording overwrites the previous
               // file.
               filePath = StringBuilderFactory.concat(new StringBuilder().append(ctx.getCacheDir()), File.separator, "UGC_Recording", ".m4a");

               boolean success = true;
               final short[] samples = player.getSamples();
               byte[] byteArray = null;
               final File outputFile = new File(filePath);

               try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {

                  //Media encoding
                  final MediaFormat encodingFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
                  // The samples are fed in unchanged, so they are encoded as 44100 Hz mono AAC-LC
                  // at 65536 bit/s.
                  encodingFormat.setInteger(MediaFormat.KEY_BIT_RATE, 65536);
                  encodingFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                  final MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);

                  codec.configure(encodingFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                  codec.start();

                  //Get encoder special buffers
                  ByteBuffer[] inputBuffers = codec.getInputBuffers();
                  ByteBuffer[] outputBuffers = codec.getOutputBuffers();
                  MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                  boolean stop = false;
                  int pos = 0;

                  // Each pass queues at most one input buffer and drains at most one output
                  // buffer, waiting up to 10000 microseconds for each. Input stops after one empty
                  // end-of-stream buffer, and the loop ends only when an output buffer carries the
                  // end-of-stream flag.
                  do {
                     if (!stop) {
                        //Feed input of encoder
                        int index = codec.dequeueInputBuffer(10000);
                        if (index >= 0) {
                           if (pos < samples.length) {
                              final ByteBuffer buffer = inputBuffers[index];
                              buffer.clear();
                              ShortBuffer shortBuffer = buffer.asShortBuffer();
                              // Samples are copied in chunks that fit the buffer. For example,
                              // 100000 samples with 4096-short buffers give 24 full chunks and a
                              // last chunk of 1696. The byte size queued is length * 2 because
                              // each short takes two bytes.
                              int length = Math.min(samples.length - pos, shortBuffer.limit());
                              shortBuffer.put(samples, pos, length);
                              buffer.flip();
                              codec.queueInputBuffer(index, 0, length * 2, 0, 0);
                              pos += length;
                           } else {
                              // stop keeps later passes from dequeuing input, so end of stream is
                              // signalled once.
                              codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                              stop = true;
                           }
                        }
                     }

                     //Get encoded ADTS frames and write them in the file
                     int outIndex = codec.dequeueOutputBuffer(info, 10000);
                     switch (outIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                           // Output indices refer into this array, so it must be reloaded when the
                           // codec reports a change.
                           outputBuffers = codec.getOutputBuffers();
                           break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                           break;
                        default:
                           // Codec-config output is released without being written; only encoded
                           // frames reach the file.
                           if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                              int outBitsSize = info.size;
                              // Each written packet is a 7-byte header followed by the frame, and
                              // the length stored in the header includes those 7 bytes.
                              int outPacketSize = outBitsSize + 7;
                              final ByteBuffer outBuffer = outputBuffers[outIndex];
                              outBuffer.limit(info.offset + outBitsSize);
                              outBuffer.position(info.offset);
                              // The array is sized at twice the packet size, so somewhat larger
                              // later frames reuse it without a new allocation.
                              if (byteArray == null || (byteArray.length) < outPacketSize) {
                                 byteArray = new byte[outPacketSize * 2];
                              }
                              byteArray[0] = (byte) 0xFF;
                              byteArray[1] = (byte) 0xF1;
                              byteArray[2] = (byte) 0x50;
                              // The packet length is split across bytes 3 to 5. For example, a
                              // 200-byte frame gives a length of 207, so byte 3 is 0x40, byte 4 is
                              // 207 >> 3 = 0x19, and byte 5 is (7 << 5) + 0x1F = 0xFF.
                              byteArray[3] = (byte) (0x40 | (outPacketSize >> 11));
                              byteArray[4] = (byte) ((outPacketSize & 0x7FF) >> 3);
                              byteArray[5] = (byte) (((outPacketSize & 7) << 5) + 0x1F);
                              byteArray[6] = (byte) 0xFC;
                              outBuffer.get(byteArray, 7, outBitsSize);
                              outBuffer.position(info.offset);
                              outputStream.write(byteArray, 0, outPacketSize);
                           }
                           codec.releaseOutputBuffer(outIndex, false);
                           break;
                     }
                     // After the end-of-stream output, the codec is stopped and released before
                     // the loop exits.
                     if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        codec.stop();
                        codec.release();
                        break;
                     }

                  }
                  while (true);
                  outputStream.flush();
               } catch (Exception e) {
                  Logger.logException(e);
                  success = false;
               }
               // Any exception during codec setup, encoding or writing ends up here as
               // UGC_ENCODING_ERROR.
               if (!success) {
                  return PrepareResult.UGC_ENCODING_ERROR;
               }
            }
         } else {
            filePath = getArguments().getString(UGC_AUDIO_FILE_URL);
         }

         // Both branches go through this check: a missing path, a missing file, a directory, an
         // unreadable file or a zero-length file all give UGC_NO_AUDIO.
         File file = (filePath != null ? new File(filePath) : null);
         if ((file == null) || !file.exists() || !file.isFile() || !file.canRead() || (file.length() <= 0
         )) {
            return PrepareResult.UGC_NO_AUDIO;
         }

         return PrepareResult.OK;
      }

      @Override
      public void onPostExecute(final PrepareResult result) {
         startUpload(UgcUploadFragment.this, result, filePath);
      }
   }


   /**
    * The upload is sent only for an OK result while the application is not subscribing. Otherwise
    * finishUpload runs on the fragment's executor: an OK result becomes a local track without any
    * upload, and any other result shows an error.
    */
   public static void startUpload(final UgcUploadFragment m, final PrepareResult result, final String filePath) {
      if ((result == PrepareResult.OK) && !RbtPlusApplication.instance.isSubscribing()) {
         final File file = new File(filePath);

         final String greetingName = m.getGreetingName();
         // m.new binds the inner callback to this fragment, so its handlers can reach the
         // arguments and the activity.
         final GreetingNameCheckCallback callback = m.new GreetingNameCheckCallback(greetingName);
         final CallbackWrapper<SetResponse.SetResult> callbackWrapper = new CallbackWrapper<>(m.executor, callback, callback);
         final MultipartRequest<SetResponse.SetResult> request = new MultipartRequest<>(
               StringBuilderFactory.concat(new StringBuilder(), ApiUrls.baseUrl, "/authenticated/ugc/upload"),
               SetResponse.SetResult.getDefaultInstance(), callbackWrapper, callbackWrapper);
         // The greeting name is sent as a UTF-8 text part, and the file part keeps the file's own
         // name.
         request.entity.addPart("greetingName", new StringBody(greetingName, ContentType.create(ContentType.DEFAULT_TEXT.getMimeType(), StandardCharsets.UTF_8)));
         request.entity.addPart("file", new FileBody(file, ContentType.DEFAULT_BINARY, file.getName()));
         RbtPlusApplication.instance.enqueueRequest(request);
      } else {
         m.executor.execute(() -> {
            m.finishUpload(result, filePath);
         });
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      final Bundle args = getArguments();
      // In background mode no dialog is shown, so the later dismiss calls find nothing under the
      // tag and do nothing.
      if (!args.getBoolean(UPLOAD_IN_BACKGROUND, false)) {
         ProgressDialogFragment.showProgress(R.string.record_upload_progress_popup_title, R.string.record_upload_progress_popup_message, requireFragmentManager());
      }
      // A retained fragment is not created again on recreation, so encoding starts only once per
      // instance.
      new AudioEncodeTask().execute();
   }

   @Override
   public String getPageName() {
      return getString(R.string.tracker_upload_ugc_page);
   }

   public final class GreetingNameCheckCallback implements Listener<SetResponse.SetResult>, ErrorListener {
      public final String greetingName;

      public GreetingNameCheckCallback(String greetingName) {
         this.greetingName = greetingName;
      }

      @Override
      public void onResponse(SetResponse.SetResult result) {
         // A successful upload triggers a blocking fetch of the created tone by its URL-encoded
         // name.
         if (result.status == SetResponse.ResponseStatus.SUCCESS) {
            final UgcFetchCallback fetchCallback = new UgcFetchCallback(greetingName);
            final CallbackWrapper<Models.Tone> callbackWrapper = new CallbackWrapper<>(executor, fetchCallback, fetchCallback);
            String url = ApiUrls.baseUrl + "/authenticated/ugc/getBlocking?greetingName=" + ApiUrls.urlEncode(greetingName);
            final Request<Models.Tone> request = new AuthenticatedProtobufRequest<>(Request.Method.GET, url,
                  Models.Tone.parser(), callbackWrapper, callbackWrapper);
            final int timeout = (int) RemoteConfig.volleyTimeoutThresholdLong.getValue().value;
            // The timeout comes from remote config, with a single retry and a backoff multiplier
            // of 1.0.
            request.setRetryPolicy(new DefaultRetryPolicy(timeout, 1, 1.0F));
            RbtPlusApplication.instance.getRequestQueue().add(request);
         } else {
            dismissProgressPopup(UgcUploadFragment.this);

            final String errorMessage;
            // Only the name-exists error gets a message that includes the greeting name.
            if (result.errorCode == SetResponse.ActivationErrorCode.GREETING_NAME_EXISTS) {
               errorMessage = getString(R.string.record_upload_error_already_exist_popup_message, greetingName);
            } else {
               errorMessage = getString(R.string.record_upload_error_popup_message);
            }
            final Bundle args = UgcUploadFragment.this.getArguments();
            if (args.getBoolean(UPLOAD_IN_BACKGROUND, false)) {
               finishWithResult(null /* error */);
            } else {
               PopupDialogFragment.showErrorMessageDialog(R.string.common_error_popup_title, errorMessage, PopupDialogFragment.PopupAction.DISMISS, R.string.tracker_common_error_popup, requireFragmentManager());
            }
         }
      }

      @Override
      public void onErrorResponse(VolleyError error) {
         dismissProgressPopup(UgcUploadFragment.this);
         showError(R.string.record_upload_error_popup_message);
      }
   }

   public final class UgcFetchCallback implements Listener<Models.Tone>, ErrorListener {
      public UgcFetchCallback(String greetingName) {
      }

      @Override
      public void onResponse(Models.Tone response) {
         // The session is reset before the profile is fetched again; the tone from this response
         // is carried to UploadResultCallback so the activity can return it.
         ProfileManager.resetSession();
         final UploadResultCallback profileCallback = new UploadResultCallback(response);
         final CallbackWrapper<CallerSettings.CallerSetting> wrapper = new CallbackWrapper<>(executor, profileCallback, profileCallback);
         ProfileManager.fetchProfile(wrapper, wrapper);
      }

      @Override
      public void onErrorResponse(VolleyError error) {
         dismissProgressPopup(UgcUploadFragment.this);
         showError(R.string.record_upload_error_popup_message);
      }
   }

   public static void dismissProgressPopup(final UgcUploadFragment m) {
      ProgressDialogFragment.dismissProgressDialog(m.requireFragmentManager());
   }

   public final void showError(int message) {
      // In background mode errors produce no popup; the activity just finishes with
      // RESULT_CANCELED.
      if (getArguments().getBoolean(UPLOAD_IN_BACKGROUND, false)) {
         finishWithResult(null);
      } else {
         PopupDialogFragment.showErrorDialogWithTitle(message, R.string.tracker_common_error_popup, requireFragmentManager());
      }
   }

   public final void finishUpload(PrepareResult result, String filePath) {
      if (result == PrepareResult.OK) {
         // This path is reached when the upload was skipped. It builds a local track from the file
         // and sets it as next, and it finishes without dismissing the dialog.
         final Models.Tone ugc = PlaybackState.createTrack(getGreetingName(), filePath);
         PlaybackState.setNextTrack(ugc);
         finishWithResult(ugc);
      } else {
         dismissProgressPopup(this);
         showError(R.string.common_error_popup_message);
      }
   }


   public final String getGreetingName() {
      String ugcName = getArguments().getString(UGC_MESSAGE_NAME);
      // A missing or empty name is replaced by one built from the current time, formatted with a
      // date pattern from resources in the default locale.
      if (ugcName == null || ugcName.isEmpty()) {
         final String date = new SimpleDateFormat(getString(R.string.record_ugc_shoutout_date_format), Locale.getDefault())
               .format(new Date());
         ugcName = getString(R.string.record_ugc_shoutout_name, date);
      }
      return ugcName;
   }


   /**
    * Both outcomes finish with the uploaded tone, so a failed profile refresh does not turn the
    * upload into a failure.
    */
   public final class UploadResultCallback implements Listener<CallerSettings.CallerSetting>, ErrorListener {
      public final Models.Tone uploadResult;

      public UploadResultCallback(Models.Tone uploadResult) {
         this.uploadResult = uploadResult;
      }

      @Override
      public void onResponse(CallerSettings.CallerSetting response) {
         dismissProgressPopup(UgcUploadFragment.this);
         finishWithResult(uploadResult);
      }

      @Override
      public void onErrorResponse(VolleyError error) {
         dismissProgressPopup(UgcUploadFragment.this);
         finishWithResult(uploadResult);
      }
   }


   public final void finishWithResult(final Models.Tone result) {
      final Activity activity = requireActivity();
      if (result != null) {
         // The tone travels as its serialized bytes, and the user name is added only when it was
         // supplied.
         final Intent intent = new Intent("com.altarel.mobile.android.rbtplus.UGC_CREATED");
         intent.putExtra("ugc", result.toByteArray());

         final String ugcUserName = UgcUploadFragment.this.getArguments().getString(UGC_USER_NAME);
         if (ugcUserName != null) {
            intent.putExtra("ugcUserName", ugcUserName);
         }
         activity.setResult(Activity.RESULT_OK, intent);
      } else {
         activity.setResult(Activity.RESULT_CANCELED);
      }
      // The activity finishes on every path, whether the result is OK or cancelled.
      activity.finish();
   }
}
