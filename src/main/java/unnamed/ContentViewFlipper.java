/*
 * A FrameLayout that keeps one child visible by index: setDisplayedChild sets every child's
 * visibility and remembers the index, and onViewAdded applies the same rule to each child added
 * later, including children inflated from XML.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame that shows exactly one of its children at a time (the others are GONE). Unlike
 * android.widget.ViewFlipper it never flips by itself; children added later start hidden unless
 * they are at the displayed index.
 */
public class ContentViewFlipper extends FrameLayout {
    /**
     * Starts at 0, so the first child shows until setDisplayedChild is called; an index outside
     * 0..count-1 leaves every child GONE.
     */
    public int displayedChild;

    public ContentViewFlipper(Context context) {
        this(context, null, 0);
    }

    public ContentViewFlipper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContentViewFlipper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDisplayedChild(int index) {
        displayedChild = index;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
    }

    public int getDisplayedChild() {
        return displayedChild;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // A child is judged by its position when it is added; children already present are not
        // re-evaluated when the new one shifts their indexes.
        child.setVisibility(indexOfChild(child) == displayedChild ? View.VISIBLE : View.GONE);
    }
}
