/*
 * Scales the loaded image so it covers the whole view, then crops the overflow by shifting along
 * the one axis that overflows, by a fraction taken from the chosen alignment. The constructor
 * switches to matrix scaling so the matrix built here takes effect. The matrix is rebuilt whenever
 * a drawable is set or the alignment changes.
 */
package com.altarel.mobile.android.rbtplus.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BetterNetworkImageScalableView extends
		BetterNetworkImageView {

	public enum Alignment {
		/**
		 * Each factor is the share of the overflow to shift by: 0 keeps the left or top edge, 1
		 * keeps the right or bottom edge, and .5 centers.
		 */
		CENTER_LEFT(0f, .5f), CENTER_RIGHT(1f, .5f), CENTER_CENTER(.5f, .5f),

		BOTTOM_LEFT(0f, 1f), BOTTOM_RIGHT(1f, 1f), BOTTOM_CENTER(.5f, 1f),

		TOP_LEFT(0f, 0f), TOP_RIGHT(1f, 0f), TOP_CENTER(.5f, 0f);

		public final float horizontalFactor;
		public final float verticalFactor;

		Alignment(float horizontalFactor, float verticalFactor) {
			this.horizontalFactor = horizontalFactor;
			this.verticalFactor = verticalFactor;
		}
	}

	public Alignment imageAlignment = Alignment.CENTER_CENTER;

	/**
	 * Convenience constructor
	 *
	 * @param context
	 *            The application's environment.
	 */
	public BetterNetworkImageScalableView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	public final void updateImageMatrix(int viewWidth, int viewHeight) {

		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}

		Matrix matrix = new Matrix();
		int drawableWidth = drawable.getIntrinsicWidth();
		int drawableHeight = drawable.getIntrinsicHeight();

		// Drawables without an intrinsic size, such as colors, report -1; this also avoids
		// dividing by zero.
		if (drawableWidth <= 0 || drawableHeight <= 0) {
			return;
		}

		float scaleWidth = viewWidth / (float) drawableWidth;
		float scaleHeight = viewHeight / (float) drawableHeight;

		// The larger ratio makes the image cover the view. For a 200x100 view and a 100x100 image,
		// the scale is 2, giving a 200x200 image, so dy = -100; a vertical factor of .5 shifts it
		// up by 50.
		float scale = Math.max(scaleHeight, scaleWidth);

		float dx = 0;
		float dy = 0;

		// Only the axis that overflows gets an offset. When both ratios are equal, dy is computed
		// as 0.
		if (scaleHeight > scaleWidth) {
			dx = viewWidth - (drawableWidth * scale);
		} else {
			dy = viewHeight - (drawableHeight * scale);
		}

		matrix.postScale(scale, scale, 0, 0);
		matrix.postTranslate(Math.round(dx * imageAlignment.horizontalFactor),
				Math.round(dy * imageAlignment.verticalFactor));

		setImageMatrix(matrix);
	}

	public final void setImageAlignment(Alignment alignment) {
		if (imageAlignment != alignment) {
			imageAlignment = alignment;
			updateImageMatrix(getWidth(), getHeight());
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		updateImageMatrix(getWidth(), getHeight());
	}
}
