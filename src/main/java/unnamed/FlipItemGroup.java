/*
 * Drives a group of flip tiles found under a parent view. It gives each tile the view and click
 * delegates and fills the tiles from a list. When cascading is on, it chains their initial
 * flip-back one tile at a time. Blank tiles require cascading. Each flip is reported back here,
 * and it may start the next waiting tile whose front image has loaded, but only if no tile has a
 * flipState of zero or more.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import com.altarel.mobile.android.rbtplus.ui.widget.FlipItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class FlipItemGroup<T> implements FlipItem.AnimationDelegate {

    public final boolean cascadeEnabled;
    public boolean blank;
    public final ArrayList<FlipItem<T>> items = new ArrayList<>();

    public FlipItemGroup(ViewGroup parentView, boolean blankTiles, boolean cascadingAnimation, FlipItem.ViewDelegate<T> viewDelegate,
                         ButtonClickDelegate<T> clickDelegate) {
        cascadeEnabled = cascadingAnimation;
        if (!cascadeEnabled && blankTiles) {
            throw new IllegalStateException();
        }

        blank = blankTiles;
        // The order of items set here is the order in which setItems fills the tiles and the
        // cascade visits them.
        UiUtils.collectViewsByClass(parentView, items, FlipItem.class, null);

        for (FlipItem<T> item : items) {
            item.setViewDelegate(viewDelegate);
            item.setButtonClickedDelegate(clickDelegate);

            if (cascadeEnabled) {
                item.setAnimationDelegate(this);
            }
            item.setFlipTileAnimation(cascadeEnabled);
            item.setWaitingForInitialCascadeAnimation(blankTiles);
        }
    }

    public final void startInitialCascade() {
        for (FlipItem<T> item : items) {
            if (item.frontImage.isImageLoaded() && item.waitingForInitialCascade) {
                item.setWaitingForInitialCascadeAnimation(false);
                // At most one tile starts per call. When flipBack(100) returns true the loop
                // stops, and the next start comes through onFlipped.
                if (item.flipBack(100)) {
                    return;
                }
            }
        }
    }

    @Override
    public void onFlipped(FlipItem flipItem) {
        boolean anyFlipped = false;
        if (flipItem.getDisplayedChild() == 1 && flipItem.waitingForInitialCascade) {
            for (FlipItem<T> item : items) {
                if (item.flipState >= 0) {
                    anyFlipped = true;
                    break;
                }
            }
            if (!anyFlipped) {
                startInitialCascade();
            }
        }
    }

    /**
     * Example: four tiles and three values. The first three tiles get values and the fourth
     * becomes GONE. The blank flag only affects the first call, because it is reset to false at
     * the end.
     */
    public void setItems(List<T> values) {
        int valueIndex = 0;
        int valueSize = values.size();
        for (FlipItem<T> item : items) {
            if (valueIndex < valueSize) {
                item.setItem(values.get(valueIndex++));
                item.setVisibility(blank ? View.INVISIBLE : View.VISIBLE);
            } else {
                item.setVisibility(View.GONE);
            }
        }
        blank = false;
    }
}
