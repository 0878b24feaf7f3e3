/*
 * Draws a circular avatar sized to its bounds. The circle is filled with a colour taken from the
 * hash of the trimmed name and shows either the name's uppercase first letter or a simple figure.
 * The letter and colour are fixed in the constructor, and draw only scales the shapes to the
 * current bounds. Alpha and colour filter are applied to both paints.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

/**
 * Stands in for a contact photo: a coloured circle with the first letter of the contact's name,
 * or a plain head-and-shoulders figure when there is no name (a number, or a photo URI that could
 * not be loaded). The colour is picked from the string, so one contact always gets the same colour.
 */
public class PlaceholderDrawable extends Drawable {

    /**
     * Palette indexed by the name's hash; its length is the modulus used in the constructor.
     */
    public static final int[] COLORS = {
            0xFFE57373, 0xFF64B5F6, 0xFF81C784, 0xFFFFB74D, 0xFFBA68C8, 0xFF4DB6AC, 0xFFA1887F, 0xFF90A4AE
    };

    public final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final String letter;

    public PlaceholderDrawable(Context context, String name) {
        String trimmed = name == null ? "" : name.trim();
        // Numbers, URIs and empty names get the figure instead of a letter.
        if (!TextUtils.isEmpty(trimmed) && Character.isLetter(trimmed.charAt(0)) && !trimmed.contains("://")) {
            letter = trimmed.substring(0, 1).toUpperCase();
        } else {
            letter = null;
        }
        // The sign bit is masked off so the remainder stays within 0 to COLORS.length - 1 even
        // when hashCode is negative.
        circlePaint.setColor(COLORS[(trimmed.hashCode() & 0x7fffffff) % COLORS.length]);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The circle fits the shorter side: bounds of 100 by 60 give a radius of 30, centred on
        // the bounds.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        canvas.drawCircle(cx, cy, radius, circlePaint);
        // Without a letter, the figure is drawn in the white text paint: a head of radius 0.3 r
        // just above centre, and the upper half of an oval below centre for the shoulders.
        if (letter == null) {
            // head and shoulders
            canvas.drawCircle(cx, cy - radius * 0.2f, radius * 0.3f, textPaint);
            canvas.drawArc(cx - radius * 0.55f, cy + radius * 0.2f, cx + radius * 0.55f, cy + radius * 1.1f,
                    180f, 180f, true, textPaint);
            return;
        }
        // The text size equals the radius, so the letter scales with the bounds.
        textPaint.setTextSize(radius);
        // Centre the letter vertically on the circle's middle.
        float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        // Ascent is negative, so with an ascent of -28 and a descent of 7 the baseline lands 10.5
        // px below centre and the glyph's box is centred on cy.
        canvas.drawText(letter, cx, baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        circlePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        circlePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the corners outside the circle are never painted.
        return PixelFormat.TRANSLUCENT;
    }
}
