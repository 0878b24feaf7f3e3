/*
 * Shows a promotion popup over an activity in two stages. First, a retained fragment with no view
 * container is added under a per-promotion tag. When it starts, it requests the promotion from the
 * API. It then hands the parsed response to a dialog fragment and closes itself on success, or
 * only closes itself on error. The dialog records analytics for both buttons and, on the positive
 * button, launches the promotion's target.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.widget.BetterNetworkImageView;
import com.vodafone.android.app.rbt.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PromotionPopupFragment extends BaseFragment
{

	/**
	 * Set on the first onStart, so a retained instance that is started again does not enqueue the
	 * request a second time.
	 */
	public boolean started = false;

	/**
	 * Returns true only when a popup was requested. An id in the intent extra wins and is removed
	 * from the intent. Otherwise the configured homepage id is used unless preferences already
	 * hold it: for example, a configured id "a" with a stored value of "a" returns false.
	 */
	public static boolean showIfNeeded(FragmentActivity a) {

		Intent i = a.getIntent();

		String promotionId = i.getStringExtra("promotionPopupId");
		if (!TextUtils.isEmpty(promotionId))
			i.removeExtra("promotionPopupId");
		else {

			// Get the current promotion popup name
			promotionId = RemoteConfig.homepagePromotionPopupName.getValue();
			if(TextUtils.isEmpty(promotionId))
				return false;

			// Check if that popup was already showed (meaning its name is in preferences)
			String shown = PreferenceManager.getDefaultSharedPreferences(a)
				.getString("homepage.promotionPopup.shown", null);
			if(promotionId.equals(shown))
				return false;

		}

		showPromotionFragment(a, promotionId);
		return true;

	}

	public static void showPromotionFragment(FragmentActivity a, String promotionId) {

		FragmentManager fm = a.getSupportFragmentManager();
		String tag = StringBuilderFactory.concat("promotionFragment.", promotionId);
		// Both tags are checked, so nothing is added while this promotion is still loading or
		// while its dialog is already on screen.
		boolean exists = fm.findFragmentByTag(tag) != null ||
			fm.findFragmentByTag("promotionDialogFragment." + promotionId) != null;

		if (!exists) {

			Bundle args = new Bundle();
			args.putString("promotionId", promotionId);

			Fragment pf = new PromotionPopupFragment();
			pf.setArguments(args);
			// Retaining the instance keeps the started flag across configuration changes, which
			// stops the fetch from being repeated.
			pf.setRetainInstance(true);

			FragmentTransaction ft = fm.beginTransaction();
			ft.add(pf, tag);
			ft.commit();

		}

	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Don't start loading twice
		if (started)
			return;
		started = true;

		PromotionLoadListener l = new PromotionLoadListener();
		// One listener object serves as both the success callback and the error callback.
		CallbackWrapper rr = new CallbackWrapper(requestQueue, l, l);

		AuthenticatedProtobufRequest pr = new AuthenticatedProtobufRequest(
			Request.Method.GET, 
			ApiUrls.promotionUrl(getArguments().getString("promotionId")), 
			PromotionProtos.PromotionResponse.parser(), 
			rr, 
			rr
		);
		RbtPlusApplication.instance.enqueueRequest(pr);

	}

	public final class PromotionLoadListener
		implements Response.ErrorListener, Response.Listener
	{

		@Override
		public void onErrorResponse(VolleyError e)
		{
			Logger.logException(e);

			// Quietly remove self
			closeFragment();
		}

		@Override
		public void onResponse(Object _r)
		{
			// The cast is needed because the listener implements the raw Response.Listener type.
			PromotionProtos.PromotionResponse r = (PromotionProtos.PromotionResponse)_r;

			String promotionId = getArguments().getString("promotionId");

			// Remember that we showed this promotion popup
			// Only done for the homepage popup
			if (promotionId.equals(RemoteConfig.homepagePromotionPopupName.getValue())) {

				PreferenceManager.getDefaultSharedPreferences(requireContext())
					.edit().putString("homepage.promotionPopup.shown", promotionId).apply();

			}

			// Replace with a proper dialog
			PromotionDialogFragment.show(requireFragmentManager(), r);

			// Destroy
			closeFragment();

		}

	}

	public static final class PromotionDialogFragment extends PopupDialogFragment
	{

		public static void show(FragmentManager fm, PromotionProtos.PromotionResponse r)
		{

			PopupAction plusAction = PopupAction.SUBCLASS;

			// Only the first item of the response is displayed.
			PromotionProtos.PromotionItem item = r.getItem(0);

			Bundle args = new Bundle();
			args.putString("targetUrl", item.getTarget());
			args.putString("artwork", item.getArtwork());
			args.putString("promotionId", r.getPromotionId());
			PopupBuilder b = PopupDialogFragment.newBuilderWithArgs(args)
				.setTitle(item.getTitle())
				.setLayoutId(R.layout.dialog_home_promotion)
				.setNegative(plusAction, R.string.home_promo_popup_dismiss_button)
				.setPositive(plusAction, R.string.home_promo_popup_show_more_button)
				.setCancelAction(DialogButton.NEGATIVE)
				.setPageNameId(R.string.tracker_home_promotion_popup);

			PromotionDialogFragment f = new PromotionDialogFragment();
			b.applyTo(f);

			// This tag matches the one showPromotionFragment checks, so an open dialog blocks a
			// duplicate load.
			StringBuilder s = StringBuilderFactory.createBuilder("promotionDialogFragment.");
			s.append(r.getPromotionId());
			f.showDialog(fm, s.toString());

		}

		@Override
		public void onNegativeClick()
		{
			// Dismissing only reports the event and launches nothing.
			trackAction(false);
		}

		@Override
		public void onPositiveClick()
		{
			trackAction(true);

			FragmentActivity a = requireActivity();
			// When no intent can be resolved from the target URL, the click is tracked but nothing
			// is started.
			Intent i = Logger.resolveIntent(a, getArguments().getString("targetUrl"));
			if (i != null) {

				Logger.addExtras(i, true, a, ContentType.PROMOTION_POPUP, getArguments().getString("promotionId"));
				Logger.startActivity(a, i);

			}

		}

		public final void trackAction(boolean isPositive)
		{

			// Report analytics event
			if (AnalyticsTracker.getInstance().isEnabled())
			{
				Map<String, Object> params = new HashMap<>();
				// The positive button is reported as "continue" and the negative as "dismiss".
				params.put("vf.ActionType", isPositive ? "continue" : "dismiss");
				params.put("vf.PromotionName", getArguments().getString("promotionId"));
				AnalyticsTracker.getInstance().trackEvent(R.string.tracker_home_promotion_popup_event, params);
			}

		}

		@Override
		public Map<String, Object> getAnalyticsParams()
		{
			// Every tracked page event for this dialog carries only the promotion name.
			return Collections.<String, Object>singletonMap(
				"vf.PromotionName", getArguments().getString("promotionId")
			);
		}

		@Override
		public void onStart()
		{
			super.onStart();

			// The artwork view is looked up after super.onStart, because it lives in the dialog's
			// window.
			BetterNetworkImageView artwork = getDialog().getWindow().getDecorView().findViewById(R.id.artwork);
			artwork.setImageUrl(ApiUrls.imageTemplateUrl(getArguments().getString("artwork")), RbtPlusApplication.instance.getImageLoader());

		}

	}

}
