/*
 * Contract for a bitmap transform that turns a source bitmap into a result.
 */
package unnamed;

import android.graphics.Bitmap;

public interface Transformation {
	Bitmap transform(Bitmap source);

	/**
	 * Identifies this transformation. Transforms with different output need different keys.
	 */
	String key();
}
