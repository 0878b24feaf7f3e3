package com.altarel.mobile.android.rbtplus.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.vodafone.android.app.rbt.R;

/**
 * A ratio layout that inflates a child square for each unit in the grid.
 *
 * The child layout is defined with the {@code childLayout} resource ID
 * attribute.
 *
 * Grid size can grow, but cannot shrink.
 */
public class FixedRatioLayoutWithSquares extends FixedRatioLayout {
	public final int childLayoutResId;

	public int gridColumns = 0;
	public int gridRows = 0;

	public FixedRatioLayoutWithSquares(Context context, AttributeSet attrs) {
		super(context, attrs, 0);

		int childLayout = 0;
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedRatioLayoutWithSquares, 0, 0);

			childLayout = a.getResourceId(R.styleable.FixedRatioLayoutWithSquares_childLayout, 0);

			a.recycle();
		}
		// A childLayout attribute is required. Without it construction fails.
		if (childLayout == 0) {
			throw new RuntimeException("childLayout missing");
		}
		childLayoutResId = childLayout;
		// The base size was already read by the superclass constructor, so the first grid uses it.
		rebuildGrid();
	}

	@Override
	public void onBaseSizeChanged() {
		rebuildGrid();
	}

	public final void rebuildGrid() {
		// The grid never shrinks. It is rebuilt only when a base dimension exceeds the current
		// grid, and never when either base dimension is zero.
		if (getBaseWidth() == 0 || getBaseHeight() == 0 || (getBaseWidth() <= gridColumns && getBaseHeight() <= gridRows)) {
			// only make the grid bigger
			return;
		}
		gridColumns = Math.max(gridColumns, getBaseWidth());
		gridRows = Math.max(gridRows, getBaseHeight());
		LayoutInflater inflater;

		if (getChildCount() > 0) {
			// A rebuild discards every existing tile and inflates one 1x1 tile per unit at its
			// column and row.
			removeAllViews();
		}
		inflater = LayoutInflater.from(getContext());
		for (int row = 0; row < gridRows; ++row) {
			for (int column = 0; column < gridColumns; ++column) {
				View view = inflater.inflate(childLayoutResId, this, false);

				addView(view, new RatioLayoutParams(column, row, 1, 1));
			}
		}
	}
}
