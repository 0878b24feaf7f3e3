/*
 * Base for Picasso request handlers. Subclasses say which requests they accept and load them into
 * a LoadResult. Retries, replay and network support default to 0 or false unless a subclass
 * overrides them. Static helpers support a two-pass decode: createBitmapOptions turns on
 * bounds-only decoding when a target size is set, and after the first decode fills
 * outWidth/outHeight, calculateSampleSize sets inSampleSize and turns bounds-only off again.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;

import com.squareup.picasso.Picasso;

import java.io.InputStream;

public abstract class RequestHandlerBase {
    /**
     * Returns null when the request has neither a target size nor a bitmap config, so callers must
     * accept null options.
     */
    public static BitmapFactory.Options createBitmapOptions(Request request) {
        boolean justBounds = request.hasSize();
        boolean hasConfig;
        if (request.config != null) {
            hasConfig = true;
        } else {
            hasConfig = false;
        }
        BitmapFactory.Options options;
        if (justBounds || hasConfig) {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = justBounds;
            if (hasConfig) {
                options.inPreferredConfig = request.config;
            }
        } else {
            options = null;
        }
        return options;
    }

    public static void calculateInSampleSize(int reqWidth, int reqHeight, int width, int height, BitmapFactory.Options options, Request request) {
        int sampleSize;
        // The method only ever downscales: an image that already fits both requested sides gets a
        // sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            // A requested side of 0 leaves that side unconstrained, so only the other ratio
            // counts. For example, reqWidth 100, reqHeight 0 and width 450 give floor(4.5) = 4.
            if (reqHeight == 0) {
                sampleSize = (int) Math.floor((float) width / (float) reqWidth);
            } else if (reqWidth == 0) {
                sampleSize = (int) Math.floor((float) height / (float) reqHeight);
            } else {
                int heightRatio = (int) Math.floor((float) height / (float) reqHeight);
                int widthRatio = (int) Math.floor((float) width / (float) reqWidth);
                // centerInside takes the larger ratio so the whole image fits, and otherwise the
                // smaller ratio is used. For a 400x300 image into 100x100, the ratios are 3 and 4,
                // giving 4 with centerInside and 3 without. A ratio can floor to 0, which
                // BitmapFactory treats as 1.
                if (request.centerInside) {
                    sampleSize = Math.max(heightRatio, widthRatio);
                } else {
                    sampleSize = Math.min(heightRatio, widthRatio);
                }
            }
        } else {
            sampleSize = 1;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
    }

    /**
     * Reads outWidth/outHeight, so it must follow a bounds-only decode done with these same
     * options.
     */
    public static void calculateSampleSize(int reqWidth, int reqHeight, BitmapFactory.Options options, Request request) {
        calculateInSampleSize(reqWidth, reqHeight, options.outWidth, options.outHeight, options, request);
    }

    public abstract boolean canHandle(Request request);

    public int getRetryCount() {
        return 0;
    }

    public abstract LoadResult load(Request request, int networkPolicy);

    public boolean isReplayable() {
        return false;
    }

    public boolean supportsNetwork(boolean airplaneMode, NetworkInfo info) {
        return false;
    }

    /**
     * Holds exactly one of a bitmap or a stream, plus a non-null loadedFrom and an EXIF rotation.
     */
    public static final class LoadResult {
        public final Bitmap bitmap;
        public final int exifRotation;
        public final Picasso.LoadedFrom loadedFrom;
        public final InputStream stream;

        public LoadResult(Bitmap bitmap, InputStream stream, Picasso.LoadedFrom loadedFrom, int exifRotation) {
            int hasStream;
            if (stream == null) {
                hasStream = 0;
            } else {
                hasStream = 1;
            }
            int hasBitmap = 0;
            if (bitmap != null) {
                hasBitmap = 1;
            }
            // exactly one of bitmap and stream must be set
            if ((hasStream ^ hasBitmap) == 0) {
                throw new AssertionError();
            } else {
                this.bitmap = bitmap;
                this.stream = stream;
                PicassoUtils.checkNotNull(loadedFrom, "loadedFrom == null");
                this.loadedFrom = loadedFrom;
                this.exifRotation = exifRotation;
            }
        }

        /**
         * Stream-only result with rotation 0. A null stream fails checkNotNull before the main
         * constructor runs.
         */
        public LoadResult(InputStream stream, Picasso.LoadedFrom loadedFrom) {
            this(null, PicassoUtils.checkNotNull(stream, "stream == null"), loadedFrom, 0);
        }
    }
}
