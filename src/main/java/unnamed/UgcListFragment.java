/*
 * Lists the user's recorded voice messages with share and delete buttons. Delete opens a
 * confirmation popup that carries the serialized tone. Its positive button calls back into
 * onDialogResult, which clears any preview of that tone, sends the delete request, may send a
 * second DELETE to the posting backend, and reloads the list. A launch intent with the record
 * action starts recording once, and a finished recording reloads the list.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.vodafone.android.app.rbt.R;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class UgcListFragment extends VoiceRecordListFragment
    implements ButtonClickDelegate, PopupDialogFragment.PopupListener {

    @Override
    public MergeAdapter createAdapter(Context context) {
        return buildSections(context, false, R.layout.listitem_common_ugc, this, R.layout.listitem_common_igt_nonclickable, null);
    }

    @Override
    public final String getPageName() {
        return getString(R.string.tracker_personal_messages_page);
    }

    @Override
    public void onButtonClick(int i, Object o) {
        // The clicked row's item is assumed to be a tone; ids other than share and delete are
        // ignored.
        Models.Tone ugc = (Models.Tone) o;
        if (i == R.id.share_icon) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_share_event);
            ProfileUtils.shareTone(requireActivity(), ugc);
        } else if (i == R.id.delete_icon) {
            AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_delete_event);

            Bundle args = new Bundle();
            // The tone travels as bytes in the dialog arguments, so onDialogResult can rebuild it
            // even after the dialog is recreated.
            args.putByteArray("ugc", ugc.toByteArray());
            PopupDialogFragment.PopupBuilder dlgBuilder = PopupDialogFragment.newBuilderWithArgs(args);
            dlgBuilder.setTitle(R.string.igt_library_delete_popup_title);
            dlgBuilder.setMessage(R.string.igt_library_delete_popup_message);
            dlgBuilder.args.putSerializable("negativeAction", PopupDialogFragment.PopupAction.DISMISS);
            dlgBuilder.args.putInt("negativeId", R.string.common_cancel_button);
            // CALLBACK on the positive button is what leads to onDialogResult; cancel only
            // dismisses.
            dlgBuilder.args.putSerializable("positiveAction", PopupDialogFragment.PopupAction.CALLBACK);
            dlgBuilder.args.putInt("positiveId", R.string.common_delete_button);
            dlgBuilder.args.putString("fragmentTag", getTag());
            dlgBuilder.setPageNameId(R.string.tracker_personal_messages_delete_popup);
            dlgBuilder.build().showDialog(requireFragmentManager(), "deleteUgcDialog");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = requireActivity();
        Intent intent = activity.getIntent();
        // The action is replaced once it has been seen, so a later onCreate with the same activity
        // intent, such as after recreation, does not start a second recording.
        if ("com.altarel.mobile.android.rbtplus.RECORD_UGC".equals(intent.getAction())) {
            intent.setAction("com.altarel.mobile.android.rbtplus.COMPLETED");
            startVoiceRecording();
        }
    }

    @Override
    public void handleRecordingResult(Intent data) {
        reload();
    }

    @Override
    public void onDialogResult(PopupDialogFragment fragment, int requestCode, String tag) {
        // Rebuilds the tone from the bytes stored when the popup was built.
        Models.Tone ugc = ProfileUtils.parseTone(fragment.getArguments().getByteArray("ugc"));

        TonePreviewPlayer previewPlayer = TonePreviewPlayer.getInstance();
        // If the preview player holds the tone being deleted, it is cleared first.
        if (ugc.getId().equals(previewPlayer.currentToneId)) {
            previewPlayer.setCurrentTone(null);
        }

        String igtId = ugc.getId();
        String ugcName = ugc.getName();
        final DeleteUgcListener listener = new DeleteUgcListener(igtId, ugcName);

        // The delete endpoint takes the tone id as its only parameter; failure shows an error
        // popup, and success shows a toast with the tone name.
        Map<String, String> params = Collections.singletonMap("igtId", igtId);
        ProfileManager.sendRequest(ApiUrls.baseUrl + "/authenticated/ugc/delete", CallbackWrapper.wrap(requestQueue, listener),
            listener, params);

        // The backend call runs only when the remote config template is non-empty, and its errors
        // are only logged.
        if (!TextUtils.isEmpty(RemoteConfig.UGC_BACKEND_URL_TEMPLATE.get())) {
            String ugcPostingUrl = ApiUrls.buildUgcPostingUrl(ugc.getContentId());
            ErrorLogListener voidListener = new ErrorLogListener();
            PostUgcRequest retriesAwareRequest = new PostUgcRequest(ugcPostingUrl, voidListener);
            RbtPlusApplication.instance.enqueueRequest(retriesAwareRequest);
        }

        // Reloads right away instead of waiting for the delete response.
        reload();
    }

    public final class DeleteUgcListener implements Response.ErrorListener, Response.Listener {
        public final String ugcName;

        public DeleteUgcListener(String igtId, String ugcName) {
            this.ugcName = ugcName;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            PopupDialogFragment.showErrorDialogWithAction(R.string.igt_library_delete_error_popup_title,
                R.string.igt_library_delete_error_popup_message, PopupDialogFragment.PopupAction.DISMISS, R.string.tracker_common_error_popup,
                requireFragmentManager());
        }

        @Override
        public void onResponse(Object result) {
            SetResponse.SetResult setResult = (SetResponse.SetResult) result;
            SetResponse.ResponseStatus responseStatus = setResult.status;

            Application app = RbtPlusApplication.instance;
            // The toast uses the application context, so it can still show if the fragment is
            // gone.
            Toast.makeText(app, app.getString(R.string.igt_library_delete_success_toast, ugcName),
                Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends an HTTP DELETE to the given URL; success results are discarded and only errors reach
     * the listener.
     */
    public static final class PostUgcRequest extends Request<Object> {

        public PostUgcRequest(String url, Response.ErrorListener errorListener) {
            super(Request.Method.DELETE, url, errorListener);
        }

        @Override
        public void deliverResponse(Object ignore) {
        }

        /**
         * The posting service answers with a JSON object, which nothing reads; a body that is not
         * JSON counts as a parse error.
         */
        @Override
        public Response<Object> parseNetworkResponse(NetworkResponse response) {
            try {
                // The charset comes from the response headers and defaults to UTF-8; an empty body
                // yields an empty JSONObject instead of an error.
                String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                return Response.success(body.isEmpty() ? new JSONObject() : new JSONObject(body),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException | JSONException e) {
                return Response.error(new ParseError(e));
            }
        }
    }

    public static final class ErrorLogListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            NetworkResponse response = error.networkResponse;
            // A 404 is not logged, while errors that carry no network response, such as timeouts,
            // are.
            if (response == null || response.statusCode != 404) {
                Logger.logException(error);
            }
        }
    }
}
