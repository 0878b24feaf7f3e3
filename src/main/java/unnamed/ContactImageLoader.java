/*
 * Loads contact photos off the main thread and hands them to a Target, keeping decoded bitmaps in
 * one shared LRU cache keyed by the lookup key. load checks the cache first. A cached bitmap of
 * the requested size is delivered at once, and an entry with neither bitmap gives the placeholder
 * drawable; otherwise fetch runs a LoadTask on the thread pool. LoadTask resolves the key to a
 * contact id, decodes the photo, stores the result in the cache, then passes the bitmap or a
 * placeholder to the target on the main thread.
 */
package unnamed;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;

public class ContactImageLoader {
    public static final long maxMemory = Runtime.getRuntime().maxMemory();
    /**
     * The budget is one 128th of the maximum heap, measured in bytes by sizeOf; for example, a 256
     * MiB heap gives 2,097,152 bytes.
     */
    public static final int cacheSize = ((int) (maxMemory / 128));
    public static final LruCache<String, BitmapHolder> cache = new LruCache<String, BitmapHolder>(cacheSize) {
        @Override
        protected final int sizeOf(String key, BitmapHolder bitmapHolder) {
            // The key costs two bytes per char, so a 10-char key adds 20 bytes, plus the bytes of
            // each bitmap present. An entry with no bitmaps still has a size, so "no photo"
            // results stay cached too.
            int size = key.length() * 2;
            if (bitmapHolder.smallBitmap != null) {
                size += bitmapHolder.smallBitmap.getByteCount();
            }
            if (bitmapHolder.largeBitmap != null) {
                size += bitmapHolder.largeBitmap.getByteCount();
            }
            return size;
        }
    };

    public static final class LoadParams {
        public final Target target;
        public final String uriString;
        public final boolean small;
        public final String key;
        public final Context context;

        public LoadParams(Target target, String key, String uriString, boolean small, Context context) {
            this.target = target;
            this.uriString = uriString;
            this.small = small;
            this.key = key;
            this.context = context;
        }
    }

    public static class ImageViewTarget implements Target {
        public final String key;
        public final ImageView view;

        public ImageViewTarget(String key, ImageView view) {
            this.key = key;
            this.view = view;
            // The tag marks which key the view currently shows; a later target for the same view
            // overwrites it, and the callbacks below compare against it.
            view.setTag(key);
        }

        @Override
        public void onDrawableLoaded(Drawable drawable) {
            // Skips the result if the view was rebound to another key while the load ran, as
            // happens with recycled list rows.
            if (this.key.equals(this.view.getTag())) {
                this.view.setImageDrawable(drawable);
            }
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap) {
            if (this.key.equals(this.view.getTag())) {
                this.view.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * The params are copied into fields in doInBackground so that onPostExecute, which runs on the
     * main thread, can read them.
     */
    public static final class LoadTask extends AsyncTask<LoadParams, Void, BitmapHolder> {
        public boolean small;
        public String uriString;
        public Target target;
        public String key;
        public Context context;

        public LoadTask() {
        }

        @Override
        protected final BitmapHolder doInBackground(LoadParams... loadParamsArr) {
            boolean small = loadParamsArr[0].small;
            boolean preferHighres = !small;
            BitmapHolder clone = null;
            this.small = small;
            Target target = loadParamsArr[0].target;
            this.uriString = loadParamsArr[0].uriString;
            this.target = target;
            String key = loadParamsArr[0].key;
            this.key = key;
            Context context = loadParamsArr[0].context;
            this.context = context;
            Long contactId = ContactTiles.lookupContactId(context, key);
            // When no contact matches the full key, the key is retried with the configured country
            // code prefix removed.
            if (contactId == null) {
                // Retry without the country code prefix
                String prefix = RemoteConfig.countryCode.getString();
                if (key.startsWith(prefix)) {
                    // The length check keeps the stripped key non-empty; for example, prefix "+1"
                    // and key "+15551234" retry with "5551234".
                    if (key.length() > prefix.length()) {
                        contactId = ContactTiles.lookupContactId(context, key.substring(prefix.length()));
                    }
                }
            }
            Bitmap bitmap = null;
            if (contactId != null) {
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId.longValue());
                // A large photo is requested when small is false. Any Throwable while opening or
                // decoding is logged and treated as no photo.
                try (InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri, preferHighres)) {
                    bitmap = BitmapFactory.decodeStream(photo);
                } catch (Throwable e) {
                    Logger.logException(e);
                    bitmap = null;
                }
                if (bitmap != null) {
                    // Starts from any holder already cached for this key and sets only the
                    // requested size on a new holder, so the cached object is replaced by the put
                    // below, not edited here.
                    clone = cache.get(key);
                    if (clone == null) {
                        clone = new BitmapHolder();
                    } else {
                        clone = new BitmapHolder(clone);
                    }
                    if (small) {
                        clone.smallBitmap = bitmap;
                    } else {
                        clone.largeBitmap = bitmap;
                    }
                }
            }

            // With no matching contact or no decodable photo, an empty holder is cached, so later
            // load calls show the placeholder without another lookup.
            if (clone == null) {
                clone = new BitmapHolder();
            }
            // put sizes the entry through sizeOf and may evict the least recently used entries.
            cache.put(key, clone);
            return clone;
        }

        @Override
        protected final void onPostExecute(BitmapHolder bitmapHolder) {
            Bitmap bitmap = null;
            if ((bitmapHolder.smallBitmap != null) || (bitmapHolder.largeBitmap != null)) {

                if (this.small) {
                    bitmap = bitmapHolder.smallBitmap;
                } else {
                    bitmap = bitmapHolder.largeBitmap;
                }
                this.target.onBitmapLoaded(bitmap);
                return;
            }
            // The placeholder is built from uriString; loadInto passes the contact name in this
            // slot.
            this.target.onDrawableLoaded(new PlaceholderDrawable(this.context, this.uriString));
        }
    }

    public interface Target {
        void onBitmapLoaded(Bitmap bitmap);

        void onDrawableLoaded(Drawable drawable);
    }

    public static void loadContactImage(ImageView imageView, ContactTiles.ContactInfo contactInfo, boolean small) {
        loadImage(imageView, contactInfo.number, contactInfo.uriString, small);
    }

    /**
     * Loads the photo of the contact with this number into imageView, or the placeholder built
     * from name when the contact has none.
     */
    public static void loadInto(ImageView imageView, String msisdn, String name, boolean small) {
        loadImage(imageView, msisdn, name, small);
    }

    public static void loadImage(ImageView imageView, String key, String uriString, boolean small) {
        Context context = imageView.getContext();
        load(new ImageViewTarget(key, imageView), key, uriString, small, context);
    }

    /**
     * On a cache hit the target is called synchronously on the caller's thread; on a miss it is
     * called later from onPostExecute.
     */
    public static void load(Target target, String key, String uriString, boolean small, Context context) {
        BitmapHolder bitmapHolder = cache.get(key);
        if (bitmapHolder != null) {
            boolean hasBitmap = bitmapHolder.smallBitmap != null || bitmapHolder.largeBitmap != null;
            if (hasBitmap) {
                // A holder that has only the other size falls through to fetch, which loads the
                // requested size.
                Bitmap bitmap = small ? bitmapHolder.smallBitmap : bitmapHolder.largeBitmap;
                if (bitmap != null) {
                    target.onBitmapLoaded(bitmap);
                } else {
                    fetch(target, key, uriString, small, context);
                }
            } else {
                target.onDrawableLoaded(new PlaceholderDrawable(context, uriString));
            }
        } else {
            fetch(target, key, uriString, small, context);
        }
    }

    public static void fetch(Target target, String key, String uriString, boolean small, Context context) {
        LoadParams loadParams = new LoadParams(target, key, uriString, small, context);
        LoadTask loadTask = new LoadTask();
        // THREAD_POOL_EXECUTOR lets several photo loads run in parallel, where AsyncTask's default
        // executor would run them one at a time.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loadParams);
    }

}
