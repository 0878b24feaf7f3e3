/*
 * Draws a progress marker that moves down the view: a thin solid line in the progress color, with
 * a gradient of the same color fading out above it. Paints and the gradient shader are built once
 * in the constructor; onDraw only reads the public progress field, which is scaled by the view
 * height, so 0 places the line at the top and 1 at the bottom.
 */
package com.altarel.mobile.android.rbtplus.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.vodafone.android.app.rbt.R;

public class IgtRbtPlayAnimationView extends View {
    /**
     * Both heights are read from dimension resources once, when the view is constructed.
     */
    public final float gradientHeight = getResources().getDimension(R.dimen.prelisten_animation_gradient_height);
    public final float bottomLineHeight = getResources().getDimension(R.dimen.prelisten_animation_gradient_bottom_line_height);

    public final Paint progressPaint, gradientPaint;
    public double progress = 0.0;

    public IgtRbtPlayAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        int color = ContextCompat.getColor(getContext(), R.color.preview_settings_progress);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(color);

        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The gradient runs from alpha 40 at the line up to fully transparent, using the progress
        // color's RGB.
        int startColor = Color.argb(40, Color.red(color), Color.green(color), Color.blue(color));
        int endColor = Color.argb(0, Color.red(color), Color.green(color), Color.blue(color));

        // The shader spans y from -gradientHeight to 0, matching the rectangle drawn above the
        // translated origin; CLAMP keeps its end colors past that range.
        gradientPaint.setShader(new LinearGradient(0, -gradientHeight, 0, 0, endColor, startColor, Shader.TileMode.CLAMP));
    }

    @Override public void onDraw(Canvas canvas) {
        // Example: progress 0.5 on a 400 px view moves the origin to y 200.
        canvas.translate(0, (int) (progress * getHeight()));
        float y = -gradientHeight;

        canvas.drawRect(0, y, getWidth(), 0, gradientPaint);
        canvas.drawRect(0, 0, getWidth(), bottomLineHeight, progressPaint);
    }
}
