/*
 * A Resources subclass built without an asset manager, plus a static initialized flag.
 */
package unnamed;

import android.content.res.Resources;

public class DummyResources extends Resources {
	public static boolean initialized;

	protected DummyResources() {
		super(null);
	}
}
