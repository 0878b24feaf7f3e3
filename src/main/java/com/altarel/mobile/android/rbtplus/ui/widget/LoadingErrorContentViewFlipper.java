package com.altarel.mobile.android.rbtplus.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vodafone.android.app.rbt.R;

import unnamed.ContentViewFlipper;
import unnamed.ErrorInfo;
import unnamed.ErrorViewHolder;

/**
 * Used for views that display both loading and error states.
 */
public class LoadingErrorContentViewFlipper extends ContentViewFlipper {
	public ErrorViewHolder errorViewHolder;

	public LoadingErrorContentViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	/**
	 * Inflates the given layout into this flipper; requires exactly two
	 * existing children.
	 */
	public final void inflateLayout(int contentLayoutResourceId) {
		// There must be exactly two children. The content layout becomes the third, at index 2,
		// and child 1 is the error container.
		if (getChildCount() != 2) {
			throw new IllegalStateException();
		}
		// Passing this as root attaches the inflated layout to the flipper.
		FrameLayout.inflate(getContext(), contentLayoutResourceId, this);
	}

	public final void showError(View.OnClickListener onRetryButtonClickListener, ErrorInfo errorInfo) {
		if (errorViewHolder == null) {
			// The error view is inflated into child 1 only once. Later calls reuse the holder and
			// only rebind the listener and text.
			View errorView = View.inflate(getContext(), R.layout.fragment_base_error, (ViewGroup) getChildAt(1));
			errorViewHolder = new ErrorViewHolder(errorView);
		}

		if (errorViewHolder.retryButton != null) {
			errorViewHolder.retryButton.setOnClickListener(onRetryButtonClickListener);
			errorViewHolder.retryButton.setVisibility(View.VISIBLE);
		}

		// With a null errorInfo, the message and details keep whatever they showed before.
		if (errorInfo != null) {
			TextView errorMessage = errorViewHolder.errorMessage;
			if (errorMessage != null) {
				errorMessage.setText(errorMessage.getContext().getString(
						R.string.common_error_popup_message));
			}

			if (errorViewHolder.errorDetails != null) {
				errorViewHolder.errorDetails.getContext();

				String detailsMessage = errorInfo.details;

				if (!TextUtils.isEmpty(detailsMessage)) {

					errorViewHolder.errorDetails.setVisibility(View.VISIBLE);
					errorViewHolder.errorDetails.setText(detailsMessage);
				} else {
					errorViewHolder.errorDetails.setVisibility(View.GONE);
				}
			}
		}
		// Child 1 is shown even when the error view has no retry button or message.
		setDisplayedChild(1);
	}
}
