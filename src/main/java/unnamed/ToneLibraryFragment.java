/*
 * Lists the user's tones from their profile in two sections and handles the delete and buy buttons
 * on each row. startLoad fetches the profile and passes its library to bindAdapter. bindAdapter
 * drops tones whose IDs are in the remote hidden list and splits the rest by expiry into two tone
 * adapters with headers, or shows only an empty-state text. Delete goes through a confirmation
 * dialog whose positive click sends the delete request, and a SUCCESS response reloads the
 * fragment.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.altarel.mobile.android.rbtplus.ui.activity.ShowToneActivity;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.vodafone.android.app.rbt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

public class ToneLibraryFragment extends BaseListFragment implements ButtonClickDelegate {
	@Override
	public final String getTrackerName() {
		return getString(R.string.tracker_user_library_page);
	}

	@Override
	public boolean isLoginRequired() {
		return true;
	}

	@Override
	public int getLayoutId() {
		return R.layout.listfragment_base_with_padding;
	}

	@Override
	public ListAdapter createAdapter(Context context) {
		// Part order is fixed: 0 is the empty-state header; 1 and 2 are a header and tones with
		// the library layout; 3 and 4 are a header and tones with the expired layout. bindAdapter
		// finds the parts by these indices, so both must change together.
		MergeAdapter.Builder mergeBuilder = MergeAdapter.builder();
		HeaderAdapterItem headerAdapterItem1 = new HeaderAdapterItem(null, false);
		mergeBuilder.adapters.add(headerAdapterItem1);
		HeaderAdapterItem headerAdapterItem2 = new HeaderAdapterItem(null, false);
		mergeBuilder.adapters.add(headerAdapterItem2);
		ToneAdapter toneAdapterNormal = new ToneAdapter(context, R.layout.listitem_common_library_tone, this);
		mergeBuilder.adapters.add(toneAdapterNormal);
		HeaderAdapterItem headerAdapterItem3 = new HeaderAdapterItem(null, false);
		mergeBuilder.adapters.add(headerAdapterItem3);
		ToneAdapter toneAdapterNormal2 = new ToneAdapter(context, R.layout.listitem_common_library_expired_tone, this);
		mergeBuilder.adapters.add(toneAdapterNormal2);
		return mergeBuilder.build();
	}

	@Override
	public void bindAdapter(Object data, ListAdapter adapter) {
		Models.ShopDetails shopDetails = (Models.ShopDetails)data;
		MergeAdapter mergeAdapter = (MergeAdapter)adapter;
		LayoutInflater inflater = LayoutInflater.from(requireContext());
		List tones = shopDetails.tones;
		// Working on a copy means removing hidden tones leaves the profile's own list unchanged.
		tones = new ArrayList(tones);
		List hiddenTones = (List)RemoteConfig.userLibraryHiddenToneIds.get();
		if (!tones.isEmpty() && !hiddenTones.isEmpty()) {
			// Walk backwards, removing hidden tones until all of them have been found
			ListIterator iter = tones.listIterator(tones.size());
			int hiddenToneCount = hiddenTones.size();
			// Stops once as many tones have been removed as there are hidden IDs: with tones a, b,
			// c, d and b hidden, it checks d, c and b and never reaches a. Each removal counts one
			// whichever ID matched, so two tones sharing a hidden ID use two counts.
			while (iter.hasPrevious() && hiddenToneCount != 0) {
				Models.Tone tone = (Models.Tone)iter.previous();
				if (hiddenTones.contains(tone.getId())) {
					iter.remove();
					--hiddenToneCount;
				}
			}
		}
		HeaderAdapterItem emptyTextHeader = (HeaderAdapterItem)mergeAdapter.getAdapterAt(0);
		HeaderAdapterItem buyHeader = (HeaderAdapterItem)mergeAdapter.getAdapterAt(3);
		HeaderAdapterItem purchasedHeader = (HeaderAdapterItem)mergeAdapter.getAdapterAt(1);
		// With no tones left, only the inflated empty-state text shows and both section headers
		// are cleared.
		if (tones.isEmpty()) {
			TextView emptyTextView = (TextView)inflater.inflate(R.layout.library_no_tones, listView, false);
			emptyTextView.setText(R.string.library_no_tones_title);
			if (emptyTextHeader.view != emptyTextView) {
				emptyTextHeader.view = emptyTextView;
				emptyTextHeader.notifyDataSetChanged();
			}
			purchasedHeader.setView(null);
			buyHeader.setView(null);

			return;
		}
		ArrayList<Models.Tone> purchasedTones = new ArrayList<>();
		ArrayList<Models.Tone> expiredTones = new ArrayList<>();
		Duration noticePeriod = RemoteConfig.contentExpireNoticePeriod.getValue();
		long now = System.currentTimeMillis();
		for (Models.Tone tone : (List<Models.Tone>)tones) {
			// A tone goes to the first list only when it has an expiry and the time
			// noticePeriod.getMillis derives from that expiry is already past; all other tones go
			// to the second list.
			if (tone.hasExpiry() && noticePeriod.getMillis(tone.expiry, true) < now) {
				purchasedTones.add(tone);
			} else {
				expiredTones.add(tone);
			}
		}

		// The first list feeds part 4, the expired-layout adapter; its heading, set from
		// library_expired_tracks_title, is shown only when that list has tones.
		ToneAdapter toneAdapter2 = (ToneAdapter)mergeAdapter.getAdapterAt(4);
		toneAdapter2.tones = purchasedTones;
		toneAdapter2.notifyDataSetChanged();
		if (!purchasedTones.isEmpty()) {
			View buyHeaderView = inflater.inflate(R.layout.listitem_common_heading_short, listView, false);
			((TextView)buyHeaderView.findViewById(R.id.text_list_heading)).setText(R.string.library_expired_tracks_title);
			if (buyHeader.view != buyHeaderView) {
				buyHeader.view = buyHeaderView;
				buyHeader.notifyDataSetChanged();
			}
		} else {
			buyHeader.setView(null);
		}
		// This heading is shown whenever any tone remains, even if its own section is empty.
		View purchasedHeaderView = inflater.inflate(R.layout.listitem_common_heading_short, listView, false);
		((TextView)purchasedHeaderView.findViewById(R.id.text_list_heading)).setText(R.string.library_purchased_tracks_title);
		if (purchasedHeader.view != purchasedHeaderView) {
			purchasedHeader.view = purchasedHeaderView;
			purchasedHeader.notifyDataSetChanged();
		}
		ToneAdapter toneAdapter = (ToneAdapter)mergeAdapter.getAdapterAt(2);
		toneAdapter.tones = expiredTones;
		toneAdapter.notifyDataSetChanged();
		emptyTextHeader.setView(null);
	}

	@Override
	public void onItemAction(int id, Object data) {
		Models.Tone tone = (Models.Tone)data;
		if (id == R.id.delete_icon) {
			// The tone ID travels in the dialog arguments so DeleteToneDialogFragment can read it
			// back in onPositiveClick.
			Bundle bundle = new Bundle();
			bundle.putString("toneId", tone.getId());
			AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_delete_event);
			PopupDialogFragment.PopupBuilder builder = PopupDialogFragment.newBuilderWithArgs(bundle);
			builder.setTitle(R.string.library_delete_popup_title);
			builder.setMessage(R.string.library_delete_popup_message);
			builder.args.putSerializable("negativeAction", PopupDialogFragment.PopupAction.DISMISS);
			builder.args.putInt("negativeId", R.string.common_cancel_button);
			builder.args.putSerializable("positiveAction", PopupDialogFragment.PopupAction.SUBCLASS);
			builder.args.putInt("positiveId", R.string.common_delete_button);
			builder.setPageNameId(R.string.tracker_user_library_delete_popup);
			DeleteToneDialogFragment fragment = new DeleteToneDialogFragment();
			builder.applyTo(fragment);
			fragment.show(this.requireFragmentManager(), "deleteToneDialog");
		} else {
			// Button IDs other than delete and buy are ignored.
			if (id != R.id.btn_common_listitem_buy) {
				return;
			}
			Context context = this.requireContext();
			Intent intent = ShowToneActivity.createIntent(context, tone, this.getTrackerName());
			Logger.addExtras(intent, true, context, ContentType.EXPIRED_CONTENT, null);
			context.startActivity(intent);
		}
	}

	/**
	 * The library is the profile's list of purchased tones, so it is loaded with the profile.
	 */
	@Override
	public void startLoad() {
		// The fetched profile's library becomes the fragment's data; loadCallback is passed as the
		// second listener.
		ProfileManager.fetchProfile(profile -> setData(profile.library), loadCallback);
	}

	@Override
	public Request<?> createRequest(String url) {
		// Loading goes through startLoad.
		return null;
	}

	public static void deleteTone(ToneLibraryFragment fragment, String toneId) {
		TonePreviewPlayer previewPlayer = TonePreviewPlayer.getInstance();
		// If the tone being deleted is the preview player's active one, that marker is cleared
		// first. toneId must not be null here.
		if (toneId.equals(previewPlayer.activeRbtId)) {
			previewPlayer.setActiveRbtId(null);
		}
		HashMap queryParams = new HashMap();
		queryParams.put("rbtId", toneId);
		// The callback is an inner instance bound to this fragment, so a successful response
		// reloads this fragment.
		DeleteToneCallback callback = fragment.new DeleteToneCallback();
		ProfileManager.requestProfileUpdate(ApiUrls.baseUrl + "/authenticated/settings/rbt/delete", callback, callback, queryParams);
	}

	public static class DeleteToneDialogFragment extends PopupDialogFragment {
		@Override
		public void onPositiveClick() {
			AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_delete_event);
			// The library fragment must be registered under the tag "fragment.userLibrary",
			// because deleteTone needs a non-null fragment.
			ToneLibraryFragment fragment = (ToneLibraryFragment)this.requireFragmentManager().findFragmentByTag("fragment.userLibrary");
			deleteTone(fragment, this.getArguments().getString("toneId"));
		}
	}

	public final class DeleteToneCallback implements Response.ErrorListener, Response.Listener {
		@Override
		public void onResponse(Object object) {
			SetResponse.SetResult setResult = (SetResponse.SetResult)object;
			// Only a SUCCESS status triggers a reload.
			if (setResult.status == SetResponse.ResponseStatus.SUCCESS) {
				ToneLibraryFragment.this.reload();
			} else if (setResult.status == SetResponse.ResponseStatus.FAILED) {
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
		}
	}
}
