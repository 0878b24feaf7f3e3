package com.altarel.mobile.android.rbtplus.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.vodafone.android.app.rbt.R;

/**
 * Absolutely-positioned layout, with coordinates and size defined using ratios
 * against a base width and height for the layout.
 *
 * Coordinates and sizes in a {@link FixedRatioLayout} are defined by instances
 * of {@link RatioLayoutParams}. This class overrides {@link #checkLayoutParams}
 * and {@link #generateLayoutParams} to return instances of this class instead
 * of {@link LayoutParams}.
 */
public class FixedRatioLayout extends AbsoluteLayout {
	/* Child layout params */
	/**
	 * Layout params for children of a {@link FixedRatioLayout} instance,
	 * supporting tile size and location using ratios, with 0,0 being top-left.
	 */
	public class RatioLayoutParams extends LayoutParams {
		/**
		 * The ratio fields hold the original unit values. onMeasure overwrites x, y, width and
		 * height with pixels on every pass, so the ratios are the only lasting source.
		 */
		public final int ratioX;
		public final int ratioY;

		public final int ratioWidth;
		public final int ratioHeight;

		/**
		 * Creates a new instance using the provided coordinates and sizes.
		 */
		public RatioLayoutParams(int ratioX, int ratioY, int ratioWidth, int ratioHeight) {
			// AbsoluteLayout.LayoutParams takes width and height first, then x and y.
			super(ratioWidth, ratioHeight, ratioX, ratioY);

			this.ratioX = ratioX;
			this.ratioY = ratioY;
			this.ratioWidth = ratioWidth;
			this.ratioHeight = ratioHeight;
		}

		/**
		 * Creates a new instance using attribute data from the context and XML
		 * attributes.
		 */
		public RatioLayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);

			// when the child layout parses attrs, it'll pick up <AbsoluteLayout
			// attrs> as static coordinates. so keep them around as the ratios of
			// the child layout.
			ratioX = x;
			ratioY = y;
			ratioWidth = width;
			ratioHeight = height;
		}

		/**
		 * Creates a new instance using layout params from the specified source.
		 */
		public RatioLayoutParams(ViewGroup.LayoutParams other) {
			super(other);

			// Only AbsoluteLayout params carry x and y. For other params, x and y keep whatever
			// the superclass constructor set.
			if (other instanceof LayoutParams) {
				LayoutParams asAbs = (LayoutParams) other;

				x = asAbs.x;
				y = asAbs.y;
			}

			ratioX = x;
			ratioY = y;
			ratioWidth = width;
			ratioHeight = height;
		}
	}

	public int baseWidth;
	public int baseHeight;

	/**
	 * Creates a new instance from context and attribute data.
	 */
	public FixedRatioLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Creates a new instance from context, attribute data, and a default style
	 * attribute value.
	 */
	public FixedRatioLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedRatioLayout, defStyle, 0);

			// Index 1 is the base width and index 0 is the base height. Both default to 1, which
			// keeps the divisions in onMeasure finite.
			baseWidth = a.getInt(R.styleable.FixedRatioLayout_baseWidth, 1);
			baseHeight = a.getInt(R.styleable.FixedRatioLayout_baseHeight, 1);

			a.recycle();
		} else {
			baseWidth = 1;
			baseHeight = 1;
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * Returns {@code true} when {@code p} is a {@link RatioLayoutParams}
	 * instance.
	 */
	@Override
	public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Every child must carry RatioLayoutParams, because onMeasure casts them unconditionally.
		return (p instanceof RatioLayoutParams);
	}

	/**
	 * {@inheritDoc}
	 *
	 * Returns a {@link RatioLayoutParams} instance read from the attributes.
	 */
	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new RatioLayoutParams(getContext(), attrs);
	}

	/**
	 * {@inheritDoc}
	 *
	 * Returns a {@link RatioLayoutParams} instance.
	 */
	@Override
	public ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new RatioLayoutParams(p);
	}

	/**
	 * Returns the base height of the layout.
	 */
	public int getBaseHeight() {
		return baseHeight;
	}

	/**
	 * Returns the base width of the layout.
	 */
	public int getBaseWidth() {
		return baseWidth;
	}

	/** {@inheritDoc} Scales all child coordinates based on the base units. */
	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int adjustHeight = getPaddingTop() + getPaddingBottom();
		int adjustWidth = getPaddingLeft() + getPaddingRight();

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// xComputed is pixels per base unit, and the tighter of the two bounds wins. For example,
		// with width EXACTLY 300, height AT_MOST 400, no padding and base 3x2, the width gives 100
		// and the height gives 200. The scale is 100 and the measured size is 300x200.
		double xComputed = Double.POSITIVE_INFINITY;
		if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			// Padding is removed before dividing and clamped at zero, so a spec smaller than the
			// padding yields scale 0 instead of a negative one.
			xComputed = Math.min(xComputed, (double) Math.max(0, widthSize - adjustWidth) / baseWidth);
		}
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.EXACTLY) {
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);
			xComputed = Math.min(xComputed, (double) Math.max(0, heightSize - adjustHeight) / baseHeight);
		}
		// Both specs are UNSPECIFIED here, so one base unit becomes one pixel.
		if (Double.isInfinite(xComputed)) {
			// no bounds in either direction; fall back to a 1:1 scale
			xComputed = 1d;
		}

		// scale the static layout now that we know the ideal dimensions
		{
			int count = getChildCount();
			for (int ii = 0; ii < count; ++ii) {
				RatioLayoutParams lp = (RatioLayoutParams) getChildAt(ii).getLayoutParams();
				// Pixel values are written into the params before measureChildren, so
				// AbsoluteLayout measures and places children at the scaled positions.
				lp.x = (int) Math.round(lp.ratioX * xComputed);
				lp.y = (int) Math.round(lp.ratioY * xComputed);
				// Non-positive sizes such as MATCH_PARENT and WRAP_CONTENT are left untouched so
				// they keep their special meaning.
				if (lp.ratioWidth > 0) {
					lp.width = (int) Math.round(lp.ratioWidth * xComputed);
				}
				if (lp.ratioHeight > 0) {
					lp.height = (int) Math.round(lp.ratioHeight * xComputed);
				}
			}

			measureChildren(widthMeasureSpec, heightMeasureSpec);
		}

		// The measured size is always base times scale plus padding. It can be smaller than an
		// EXACTLY spec along the looser axis.
		int ratioWidth = (int) Math.round(baseWidth * xComputed) + adjustWidth;
		int ratioHeight = (int) Math.round(baseHeight * xComputed) + adjustHeight;
		setMeasuredDimension(ratioWidth, ratioHeight);
	}

	/**
	 * Sets the base height for the layout. If the height changes, the layout
	 * will be re-measured.
	 *
	 * @param baseHeight
	 *            The new base height for the layout.
	 */
	public void setBaseHeight(int baseHeight) {
		if (baseHeight != this.baseHeight) {
			this.baseHeight = baseHeight;
			// The callback runs before requestLayout so subclasses can rebuild their children
			// before the next measure.
			onBaseSizeChanged();
			requestLayout();
		}
	}

	/**
	 * Sets the base width for the layout. If the width changes, the layout will
	 * be re-measured.
	 *
	 * @param baseWidth
	 *            The new base width for the layout.
	 */
	public void setBaseWidth(int baseWidth) {
		if (baseWidth != this.baseWidth) {
			this.baseWidth = baseWidth;
			onBaseSizeChanged();
			requestLayout();
		}
	}

	/** Callback for when the base height or width changes. */
	public void onBaseSizeChanged() {
	}
}
