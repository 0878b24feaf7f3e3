/*
 * Progress bar that tints both its indeterminate and progress drawables with one color taken from
 * the tintColor attribute, falling back to the primary color.
 */
package com.altarel.mobile.android.rbtplus.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.vodafone.android.app.rbt.R;

import androidx.core.content.ContextCompat;

/**
 * A {@link android.widget.ProgressBar} that applies color tint to its indeterminate and progress
 * drawables.
 */
public class TintedProgressBar extends ProgressBar {

    public TintedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Read before tinting; the attributes are released with recycle once the color is known.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TintedProgressBar, 0, 0);
        int defaultColor = ContextCompat.getColor(getContext(), R.color.primary);
        int color = a.getColor(R.styleable.TintedProgressBar_tintColor, defaultColor);

        a.recycle();

        Drawable drawable = getIndeterminateDrawable();

        if (drawable != null) {
            // SRC_IN keeps each drawable's shape and alpha but replaces its color; the null checks
            // skip drawables that were not set.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        drawable = getProgressDrawable();

        if (drawable != null) {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

}
