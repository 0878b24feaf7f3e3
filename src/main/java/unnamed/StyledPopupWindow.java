/*
 * A PopupWindow that, after the platform constructor, reads the same styled attributes again to
 * apply the overlapAnchor flag through CompatUtils and the popup background through ResourceUtils.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;

public class StyledPopupWindow extends PopupWindow {

    public StyledPopupWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray array = context.obtainStyledAttributes(attrs, Styleable.PopupWindow, defStyleAttr, defStyleRes);
        if (array.hasValue(Styleable.PopupWindow_overlapAnchor)) {
            // The flag is set only when the attribute is present, so the window keeps its default
            // otherwise.
            CompatUtils.setOverlapAnchor(this, array.getBoolean(Styleable.PopupWindow_overlapAnchor, false));
        }
        int backgroundIndex = Styleable.PopupWindow_android_popupBackground;
        int resourceId;
        Drawable drawable;
        // A nonzero resource id is resolved through ResourceUtils. Otherwise the TypedArray gives
        // the drawable directly, which is null when the attribute is absent, and the background is
        // then cleared.
        if (array.hasValue(backgroundIndex) && (resourceId = array.getResourceId(backgroundIndex, 0)) != 0) {
            drawable = ResourceUtils.getDrawable(context, resourceId);
        } else {
            drawable = array.getDrawable(backgroundIndex);
        }
        setBackgroundDrawable(drawable);
        // The TypedArray must be recycled after the last read and must not be used afterwards.
        array.recycle();
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff);
    }

    @Override
    public void update(View anchor, int xoff, int yoff, int width, int height) {
        super.update(anchor, xoff, yoff, width, height);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        super.showAsDropDown(anchor, xoff, yoff, gravity);
    }
}
