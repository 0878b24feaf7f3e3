/*
 * Shows FAQ entries loaded with a GET request in a FaqAdapter and opens the tapped entry's text in
 * FaqContentActivity under the FAQ title. Each bind replaces the adapter's items as a whole.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.google.protobuf.ByteString;

import com.altarel.mobile.android.rbtplus.ui.activity.FaqContentActivity;
import com.vodafone.android.app.rbt.R;
import com.android.volley.Request;

public class FaqFragment extends BaseListFragment implements AdapterView.OnItemClickListener {
	public FaqFragment() {
		super(FaqMessages.FaqResponse.getDefaultInstance());
	}

	@Override
	public boolean isPaddingEnabled() {
		return true;
	}

	@Override
	public ListAdapter createAdapter(Context context) {
		return new FaqAdapter(context);
	}

	@Override
	public void bindAdapter(Object data, ListAdapter adapter) {
		FaqMessages.FaqResponse response = (FaqMessages.FaqResponse)data;
		FaqAdapter faqAdapter = (FaqAdapter)adapter;
		// The items are swapped in place, so the notify call is what makes the list redraw.
		faqAdapter.items = response.items;
		faqAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows that are not a FaqItem are ignored.
		Object item = parent.getItemAtPosition(position);
		if (item instanceof FaqMessages.FaqItem) {
			FaqMessages.FaqItem faqItem = (FaqMessages.FaqItem)item;
			String content;
			Object rawContent = faqItem.content;
			if (rawContent instanceof String) {
				content = (String)rawContent;
			} else {
				// Decode lazily and cache the string once it is known to be valid UTF-8
				ByteString byteContent = (ByteString)rawContent;
				// When the bytes are not valid UTF-8, the decoded text is still shown but is not
				// cached, so each click decodes again.
				content = byteContent.toStringUtf8();
				if (byteContent.isValidUtf8()) {
					faqItem.content = content;
				}
			}
			FaqContentActivity.start(requireActivity(), content, getText(R.string.actionbar_faq_title));
		}
	}

	/** The FAQ list (a FaqMessages.FaqResponse) from the list URL of the arguments. */
	@Override
	public com.android.volley.Request<?> createRequest(String url) {
		// loadCallback acts as both the success listener and the error listener.
		return new AuthenticatedProtobufRequest<FaqMessages.FaqResponse>(Request.Method.GET, url, FaqMessages.FaqResponse.getDefaultInstance(), loadCallback, loadCallback);
	}

	@Override
	public int getLayoutId() {
		return R.layout.listfragment_base_with_padding;
	}

	@Override
	public final String getTrackerName() {
		return getString(R.string.tracker_faq_page);
	}
}
