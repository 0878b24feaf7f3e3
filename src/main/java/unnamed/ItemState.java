/*
 * Mutable record for one media item: its neighbours above, below, left and right, the next and
 * previous items, its children, an index range, and flags for visibility, measure, layout,
 * selection and expansion. The constructor sets only the item, position, selected and a scale of
 * 0. Every other field starts as null, 0 or false.
 */
package unnamed;

import java.util.ArrayList;

public class ItemState {
    public MediaItem item;
    public MediaItem left;
    public MediaItem right;
    public MediaItem top;
    public MediaItem bottom;
    public MediaItem next;
    public MediaItem previous;
    public ArrayList<MediaItem> children;
    public int position;
    public int startIndex;
    public int endIndex;
    public boolean visible;
    public boolean measured;
    public boolean laidOut;

    public boolean selected;
    public float scale;
    public boolean expanded;

    public ItemState(MediaItem item, int position, boolean selected){
        this.scale = 0;
        this.item = item;
        this.position = position;
        this.selected = selected;
    }

}
