/*
 * Resolves a color state list for a context. On API 23 and up it asks the framework directly.
 * Below that it keeps a cache per context, keyed by resource id, where each entry is tagged with
 * the configuration it was built under. A lookup reads the cache under a shared lock and drops an
 * entry whose configuration no longer matches. On a miss it inflates the XML resource outside the
 * lock, stores the result, and falls back to DefaultColorStateLists when nothing was inflated.
 * Drawables go straight to ResourceManager.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

@SuppressLint({"RestrictedAPI"})
public final class ColorStateListCache {

  // One TypedValue per thread is reused across lookups, so concurrent callers never write into the
  // same instance.
  public static final ThreadLocal<TypedValue> typedValueHolder = new ThreadLocal<>();
  // Weak keys let a context and its whole cache be collected once nothing else holds the context.
  public static final WeakHashMap<Context, SparseArray<ColorStateListCacheEntry>> colorStateListCaches =
      new WeakHashMap<>(0);
  // Guards colorStateListCaches and every SparseArray inside it, while inflation runs with the
  // lock released.
  public static final Object cacheLock = new Object();

  public static ColorStateList getCachedColorStateList(Context context, int resId) {
    if (Build.VERSION.SDK_INT >= 23) {
      return context.getColorStateList(resId);
    }
    ColorStateList colorStateList;
    synchronized (cacheLock) {
      SparseArray<ColorStateListCacheEntry> colorStateListCache = colorStateListCaches.get(context);
      colorStateList = null;
      if (colorStateListCache != null && colorStateListCache.size() > 0) {
        ColorStateListCacheEntry entry = colorStateListCache.get(resId);
        if (entry != null) {
          // A cached list is reused only under an equal configuration; after a locale or
          // orientation change the entry is removed and the list is re-inflated below.
          if (entry.configuration.equals(context.getResources().getConfiguration())) {
            colorStateList = entry.colorStateList;
          } else {
            colorStateListCache.remove(resId);
          }
        }
      }
    }
    if (colorStateList != null) {
      return colorStateList;
    }
    Resources resources = context.getResources();
    TypedValue value = typedValueHolder.get();
    if (value == null) {
      value = new TypedValue();
      typedValueHolder.set(value);
    }
    resources.getValue(resId, value, true);
    // Plain color values are not inflated, so colorStateList stays null and the default lookup at
    // the end handles them.
    boolean isColorInt = value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    if (!isColorInt) {
      Resources r = context.getResources();
      XmlResourceParser xmlResourceParser = r.getXml(resId);
      try {
        colorStateList = ColorStateListInflater.inflate(r, xmlResourceParser, context.getTheme());
      } catch (Exception e) {
        Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
      }
    }
    if (colorStateList != null) {
      synchronized (cacheLock) {
        // The map is read again under the lock because it may have been empty at the first check
        // or changed since.
        SparseArray<ColorStateListCacheEntry> entries = colorStateListCaches.get(context);
        if (entries == null) {
          entries = new SparseArray<>();
          colorStateListCaches.put(context, entries);
        }
        // SparseArray.append falls back to put when resId is not above the largest key, so a
        // duplicate id replaces the older entry.
        entries.append(resId, new ColorStateListCacheEntry(colorStateList, context.getResources()
            .getConfiguration()));
      }
      return colorStateList;
    }
    return DefaultColorStateLists.getDefault(context, resId);
  }

  public static Drawable getCachedDrawable(Context context, int resId) {
    return ResourceManager.get().loadDrawable(context, resId);
  }

  public static class ColorStateListCacheEntry {
    public final ColorStateList colorStateList;
    public final Configuration configuration;

    public ColorStateListCacheEntry(ColorStateList colorStateList, Configuration configuration) {
      this.colorStateList = colorStateList;
      this.configuration = configuration;
    }
  }
}
