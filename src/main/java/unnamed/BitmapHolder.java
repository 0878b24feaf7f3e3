/*
 * Pairs the thumbnail and the large photo bitmap of one contact, and can be built as a copy of
 * another pair.
 */
package unnamed;

import android.graphics.Bitmap;

/**
 * Cached photos of one contact: the thumbnail and the large photo, each null until loaded. An
 * empty holder marks a contact that has no photo.
 */
public class BitmapHolder {

    public Bitmap smallBitmap;
    public Bitmap largeBitmap;

    public BitmapHolder() {
    }

    /**
     * Copies both bitmaps of another holder, so a cached holder can be extended without changing
     * it.
     */
    public BitmapHolder(BitmapHolder other) {
        // Copies the references only, so the bitmaps themselves are shared.
        this.smallBitmap = other.smallBitmap;
        this.largeBitmap = other.largeBitmap;
    }
}
