package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.widget.BetterNetworkImageView;
import com.vodafone.android.app.rbt.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PromotionPopupFragment extends BaseFragment2
{

	public boolean started = false;

	/**
	 * Returns true only when a popup was queued. A promotion id passed in the intent always wins
	 * and skips the once-only check below.
	 */
	public static boolean showIfNeeded(Activity2 a) {

		Intent i = a.getIntent();

		String promotionId = i.getStringExtra("promotionPopupId");
		// The extra is removed so the same intent, seen again later, does not show the popup
		// twice.
		if (!TextUtils.isEmpty(promotionId))
			i.removeExtra("promotionPopupId");
		else {

			// Get the current promotion popup name
			promotionId = AppConfig.homepagePromotionPopupName.getValue();
			if(TextUtils.isEmpty(promotionId))
				return false;

			// Check if that popup was already showed (meaning its name is in preferences)
			String shown = PreferenceManager.getDefaultSharedPreferences(a)
				.getString("homepage.promotionPopup.shown", null);
			// Only the last shown name is stored, so a new configured name shows again while the
			// old one stays hidden.
			if(promotionId.equals(shown))
				return false;

		}

		showPromotionFragment(a, promotionId);
		return true;

	}

	public static void showPromotionFragment(Activity2 a, String promotionId) {

		FragmentManager fm = a.getSupportFragmentManager();
		// This tag and the dialog's tag share the promotion id, so both must be checked to avoid a
		// duplicate while loading or while the dialog is up.
		String tag = StringUtils.concat("promotionFragment.", promotionId);
		boolean exists = fm.findFragmentByTag(tag) != null ||
			fm.findFragmentByTag("promotionDialogFragment." + promotionId) != null;

		if (!exists) {

			Bundle args = new Bundle();
			args.putString("promotionId", promotionId);

			Fragment pf = new PromotionPopupFragment();
			pf.setArguments(args);
			// The retained instance keeps 'started' set, so onStart after a configuration change
			// does not load again.
			pf.setRetainInstance(true);

			FragmentTransaction ft = new BackStackTransaction(fm);
			ft.add(0, pf, tag, 1);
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
		ReactivateRequest rr = new ReactivateRequest(requestQueue, l, l);

		PromotionRequest pr = new PromotionRequest(
			0, 
			ApiConfig.promotionUrl(getArguments().getString("promotionId")), 
			PromotionModels.PromotionResponse.createParser(), 
			rr, 
			rr
		);
		RbtPlusApplication.instance.enqueueRequest(pr);

	}

	public final class PromotionLoadListener
		implements RequestCallbacks.ErrorCallback, RequestCallbacks.SuccessCallback
	{

		@Override
		public void onError(NetworkError e)
		{
			DeepLinkUtils.logError(e);

			// Quietly remove self
			dismiss();
		}

		@Override
		public void onSuccess(Object _r)
		{
			PromotionModels.PromotionResponse r = (PromotionModels.PromotionResponse)_r;

			String promotionId = getArguments().getString("promotionId");

			// Remember that we showed this promotion popup
			// Only done for the homepage popup
			if (promotionId.equals(AppConfig.homepagePromotionPopupName.getValue())) {

				PreferenceManager.getDefaultSharedPreferences(requireContext())
					.edit().putString("homepage.promotionPopup.shown", promotionId).apply();

			}

			// Replace with a proper dialog
			PromotionDialogFragment.show(requireFragmentManager(), r);

			// Destroy
			dismiss();

		}

	}

	public static final class PromotionDialogFragment extends BaseDialogFragment2
	{

		public static void show(FragmentManager fm, PromotionModels.PromotionResponse r)
		{

			PopupAction plusAction = PopupAction.SUBCLASS;

			// The response is expected to hold at least one item; only the first is shown.
			PromotionModels.PromotionItem item = r.getItem(0);

			Bundle args = new Bundle();
			args.putString("targetUrl", item.getTargetUrl());
			args.putString("artwork", item.getArtwork());
			args.putString("promotionId", r.getPromotionId());
			PopupBuilder b = BaseDialogFragment2.newBuilderWithArgs(args)
				.setTitle(item.getTitle())
				.setLayout(R.layout.dialog_home_promotion)
				.setNegativeButton(plusAction, R.string.home_promo_popup_dismiss_button)
				.setPositiveButton(plusAction, R.string.home_promo_popup_show_more_button)
				.setDefaultButton(DialogButton.NEGATIVE)
				.setTrackerEvent(R.string.tracker_home_promotion_popup);

			PromotionDialogFragment f = new PromotionDialogFragment();
			b.setDialogFragment(f);

			// Must match the "promotionDialogFragment." tag checked in showPromotionFragment.
			StringBuilder s = StringUtils.createBuilder("promotionDialogFragment.");
			s.append(r.getPromotionId());
			f.showDialog(fm, s.toString());

		}

		@Override
		public void onNegativeClick()
		{
			trackAction(false);
		}

		@Override
		public void onPositiveClick()
		{
			trackAction(true);

			Activity2 a = requireActivity();
			Intent i = DeepLinkUtils.getIntent(a, getArguments().getString("targetUrl"));
			// If the target URL gives no intent, the click is still tracked but nothing opens.
			if (i != null) {

				DeepLinkUtils.openIntent(i, true, a, ActivationSource.PROMOTION_POPUP, getArguments().getString("promotionId"));
				DeepLinkUtils.startActivity(a, i);

			}

		}

		public final void trackAction(boolean isPositive)
		{

			// Report analytics event
			if (Analytics.getInstance().isEnabled())
			{
				Map<String, Object> params = new HashMap<>();
				params.put("vf.ActionType", isPositive ? "continue" : "dismiss");
				params.put("vf.PromotionName", getArguments().getString("promotionId"));
				Analytics.getInstance().trackEvent(R.string.tracker_home_promotion_popup_event, params);
			}

		}

		@Override
		public Map<String, Object> getAnalyticsParams()
		{
			return Collections.<String, Object>singletonMap(
				"vf.PromotionName", getArguments().getString("promotionId")
			);
		}

		@Override
		public void onStart()
		{
			super.onStart();

			BetterNetworkImageView artwork = (BetterNetworkImageView)dialog.getWindow().getDecorView().findViewById(R.id.artwork);
			artwork.setImageUrl(ApiConfig.imageTemplateUrl(getArguments().getString("artwork")), RbtPlusApplication.instance.getImageLoader());

		}

	}

}
