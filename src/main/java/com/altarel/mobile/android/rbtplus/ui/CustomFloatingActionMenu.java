package com.altarel.mobile.android.rbtplus.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.vodafone.android.app.rbt.R;

import unnamed.FloatingActionMenuBase;

/**
 * Custom floating action layout view. It is used so we can pass custom FAB's in
 * XML and associate their titles with a text label inside the menu.
 */
public class CustomFloatingActionMenu extends FloatingActionMenuBase implements View.OnTouchListener {

    public ViewGroup actionBarContainer;

    public View overlayView;

    public CustomFloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks up the action bar container in the root view by its resource name.
     *
     * @return  action bar container view
     */
    private ViewGroup getActionBarContainer() {

        // Looked up by resource name once and cached; if the lookup yields null it is repeated on
        // the next call.
        if (actionBarContainer == null) {
            int containerResId = getResources().getIdentifier("action_bar_container", "id", getContext().getPackageName());

            actionBarContainer = getRootView().findViewById(containerResId);
        }

        return actionBarContainer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeOverlay() {

        ViewGroup container = (ViewGroup) getParent();

        if (container != null) {
            // The overlay is found by R.id.overlay_common in both the parent and the action bar
            // container, so every overlay that addOverlay created is removed.
            container.removeView(container.findViewById(R.id.overlay_common));

            ViewGroup actionBarContainer = getActionBarContainer();

            if (actionBarContainer != null) {
                actionBarContainer.removeView(actionBarContainer.findViewById(R.id.overlay_common));
            }
        }

        super.removeOverlay();
    }

    /**
     * Inflates the overlay layout and adds it to the view's parent container, below this menu.
     */
    @Override
    public void addOverlay() {

        ViewGroup container = (ViewGroup) getParent();

        if (container != null) {
            if (overlayView == null) {
                overlayView = LayoutInflater.from(getContext()).inflate(R.layout.layout_common_overlay, container, false);

                // clicking outside the menu will close it
                overlayView.setOnTouchListener(this);
            }

            // Inserted at this menu's index, so the overlay is drawn below the menu but above the
            // siblings before it. The same overlayView is reused, so it must be removed before it
            // is added again, because a view can have only one parent.
            container.addView(overlayView, container.indexOfChild(this));

            // the overlay has to cover the action bar as well
            ViewGroup actionBarContainer = getActionBarContainer();

            // The overlay's height is copied from the container's first child, so nothing is added
            // while the container is empty.
            if (actionBarContainer != null && actionBarContainer.getChildCount() > 0) {
                // Unlike overlayView, this overlay is inflated again on every call.
                View actionBarOverlayView = ViewGroup.inflate(getContext(), R.layout.layout_common_overlay, null);

                actionBarOverlayView.setOnTouchListener(this);

                actionBarContainer.addView(actionBarOverlayView, new LayoutParams(
                        LayoutParams.MATCH_PARENT, actionBarContainer.getChildAt(0).getHeight()));
            }
        }

        super.addOverlay();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFinishInflate() {

        super.onFinishInflate();

        for (int i = 0; i < getChildCount(); ++i) {

            if (!(getChildAt(i) instanceof FloatingActionButton)) {
                continue;
            }
            FloatingActionButton button = (FloatingActionButton) getChildAt(i);

            // Untitled buttons get no label, and buttons that already have one are skipped, so a
            // repeated pass adds no duplicate labels.
            if (button.getTitle() == null || button.getTag(R.id.fab_label) != null) {
                continue;
            }

            TextView label = (TextView) ViewGroup.inflate(getContext(), R.layout.fam_common_label, null);
            label.setText(button.getTitle());

            // Labels are not FloatingActionButtons, so the loop skips them as the child count
            // grows.
            addView(label);

            // store a reference to the generated label
            button.setTag(R.id.fab_label, label);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        removeOverlay();

        // The touch is consumed so it does not reach the views under the overlay.
        return true;
    }

}
