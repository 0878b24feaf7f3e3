package com.altarel.mobile.android.rbtplus.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Looper;
import androidx.appcompat.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import com.vodafone.android.app.rbt.R;

/**
 * Handles fetching an image from a URL as well as the life-cycle of the associated request.
 */
public class BetterNetworkImageView extends AppCompatImageView {
    /** Default fields. */
    public boolean defaultImageSet = false;
    public int defaultImageResId;

    private int errorImageResId;

    /** Listener for load states. */
    private LoadStateListener loadStateListener;

    /** The URL of the network image to load. */
    public String imageURL;

    public String urlTemplate;

    /**
     * Local copy of the ImageLoader.
     */
    public ImageLoader imageLoader;

    /**
     * Current ImageContainer. (either in-flight or finished)
     */
    private ImageLoader.ImageContainer imageContainer;

    private static final int IDLE = 1; // idle
    private static final int LOADING = 2; // loading & waiting for result
    private static final int LOADED = 3; // loaded
    private static final int FAILED = 4; // loading failed
    private int loadState = IDLE; // current load state

    public BetterNetworkImageView(final Context context) {
        this(context, null);
    }

    public BetterNetworkImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BetterNetworkImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // Only inflated views carry attributes. Views built in code keep resource id 0 for both
        // images.
        if (attrs != null) {
            // get additional attributes, if present
            final TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.BetterNetworkImageView, defStyle, 0);

            // test for default image attribute
            final int defaultImage = a.getResourceId(R.styleable.BetterNetworkImageView_defaultImage, 0);
            // 0 means the attribute is absent, so any earlier id is kept.
            if (defaultImage != 0) {
                setDefaultImageResId(defaultImage);
            }

            // test for error image attribute
            final int errorImage = a.getResourceId(R.styleable.BetterNetworkImageView_errorImage, 0);
            if (errorImage != 0) {
                setErrorImageResId(errorImage);
            }
            // The TypedArray must be recycled once read.
            a.recycle();
        }
    }

    /**
     * Sets URL of the image that should be loaded into this view.
     * 
     * @param url URL template of the image.
     * @param imageLoader ImageLoader that will be used to make the request.
     */
    public final void setImageUrl(final String url, final ImageLoader imageLoader) {
        // Forces a re-load
        if (url == null || !url.equals(urlTemplate)) {
            // A changed template drops the resolved URL. A view that is not yet sized then cancels
            // the old request instead of keeping its URL.
            imageURL = null;
        }
        // A new URL replaces any placeholder requested through showDefaultImage.
        defaultImageSet = false;

        this.imageLoader = imageLoader;
        urlTemplate = url;
        loadImage(false);
    }

    /**
     * Similar to setImageResource() but will not reset the flag to load the URL
     */
    public final void showDefaultImage(final int placeHolder) {
        defaultImageResId = placeHolder;
        // loadImage shows this placeholder and reports it as loaded. A URL already set still loads
        // over it.
        defaultImageSet = true;

        loadImage(false);
    }

    /**
     * Returns the URL of the image set.
     */
    public String getImageURL() {
        return imageURL;
    }

    /**
     * Sets the default image resource ID to be used for this view until the attempt to load it
     * completes.
     */
    public void setDefaultImageResId(final int defaultImage) {
        defaultImageResId = defaultImage;
    }

    /**
     * Sets the error image resource ID to be used for this view in the event that the image
     * requested fails to load.
     */
    public void setErrorImageResId(final int errorImage) {
        errorImageResId = errorImage;
    }

    public final void setLoadStateListener(final LoadStateListener listener) {
        loadStateListener = listener;
    }

    public final boolean isImageLoaded() {
        return loadState == LOADED;
    }

    /**
     * Every move to LOADED notifies the listener, including for the placeholder.
     */
    private void markLoaded() {
        loadState = LOADED;

        // Notify the listener
        if (null != loadStateListener) {
            loadStateListener.onLoaded();
        }
    }

    /**
     * Loads the image for the view if it isn't already loaded.
     * 
     * @param isInLayoutPass True if this was invoked from a layout pass, false otherwise.
     */
    public final void loadImage(final boolean isInLayoutPass) {
        int width = getWidth();
        int height = getHeight();

        boolean wrapWdth = false;
        boolean wrapHght = false;
        if (getLayoutParams() != null) {
            wrapWdth = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
            wrapHght = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        final boolean isFullyWrapContent = wrapWdth && wrapHght;

        // if the view's bounds aren't known yet, and this is not a wrap-content/wrap-content
        // view, hold off on loading the image.
        final boolean isFullyLaidOut = width != 0 || height != 0 || isFullyWrapContent;
        if (!isFullyLaidOut) {
            return;
        }

        // If we have a default image resource, set it
        if (defaultImageSet) {
            // Inside a layout pass, setImageResource may request a new layout, so the call is
            // posted to run after the pass.
            if (!isInLayoutPass) {
                setImageResource(defaultImageResId);
                markLoaded();
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        setImageResource(defaultImageResId);
                        markLoaded();
                    }
                });
            }
        }

        // The URL is resolved only once both dimensions are positive. A fully wrap-content view
        // with zero size keeps the previous imageURL.
        if (width > 0 && height > 0 && null != urlTemplate) {
            // Figure out the proper dimension to use: halve it for every density doubling from XXHIGH on
            final int dpi = getResources().getDisplayMetrics().densityDpi;
            int shift = 0;
            int tDpi = dpi;
            // Each doubling at or above DENSITY_XXHIGH (480) halves the size. At 480 dpi the shift
            // is 1, so a 1080-pixel width becomes 540; at 960 dpi the shift is 2; at 420 dpi the
            // size is unchanged.
            while (tDpi >= DisplayMetrics.DENSITY_XXHIGH) {
                shift++;
                tDpi >>= 1;
            }

            // Both placeholders are replaced. A template without them is used as is.
            imageURL = urlTemplate
                .replace("##WIDTH##", Integer.toString(width >> shift))
                .replace("##HEIGHT##", Integer.toString(height >> shift));
        }

        // Must have a URL
        if (TextUtils.isEmpty(imageURL)) {
            // Cancel any request
            if (imageContainer != null) {
                imageContainer.cancelRequest();
                imageContainer = null;
            }

            // If there wasn't a default image, reset to the original state
            if (!defaultImageSet) {
                resetImage();
            }

            return;
        }

        // if there was an old request in this view, check if it needs to be canceled.
        if (imageContainer != null && imageContainer.getRequestUrl() != null) {
            // The same URL means the current request is in flight or done, so repeated layout
            // passes do not refetch.
            if (imageContainer.getRequestUrl().equals(imageURL)) {
                // if the request is from the same URL, return.
                return;
            } else {
                // if there is a pre-existing request, cancel it if it's fetching a different URL.
                imageContainer.cancelRequest();
                // Returns the view to IDLE before this load moves it to LOADING.
                resetImage();
            }
        }

        // Calculate the max image width / height to use while ignoring WRAP_CONTENT dimens.
        final int maxWidth = wrapWdth ? 0 : width;
        final int maxHeight = wrapHght ? 0 : height;

        // The pre-existing content of this view didn't match the current URL. Load the new image
        // from the network.

        loadState = LOADING; // set loading lock

        final ImageLoader loader = imageLoader;
        final String url = imageURL;

        final ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(final VolleyError e) {
                // Set the error image, if available.
                if (errorImageResId != 0) {
                    // With no error image the last shown image stays, but the listener is still
                    // told.
                    setImageResource(errorImageResId);
                }

                // Unlock and invoke necessary callbacks.
                loadState = FAILED;
                if (null != loadStateListener) {
                    loadStateListener.onFailed();
                }
            }

            @Override
            public void onResponse(final ImageLoader.ImageContainer response,
                final boolean isImmediate) {
                // If this was an immediate response that was delivered inside of a layout pass do
                // not set the image
                // immediately as it will trigger a requestLayout inside of a layout. Instead, defer
                // setting the image
                // by posting back to the main thread.
                if (isImmediate && isInLayoutPass) {
                    // Re-delivered as non-immediate so the second call sets the image directly.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onResponse(response, false);
                        }
                    });
                    return;
                }

                if (null != response.getBitmap()) {
                    setImageBitmap(response.getBitmap());
                    markLoaded();
                    return;
                }

                // A null bitmap is the immediate result for an uncached request. loadState stays
                // LOADING until the real bitmap or a failure arrives.
                if (defaultImageResId != 0) {
                    // bitmap is null, but there is a default image to set
                    setImageResource(defaultImageResId);
                }
            }
        };

        // The cache and the in-flight map below are touched without synchronization, so only the
        // main thread may get here. The early returns above skip this check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
        }

        // The loader caches by the requested dimensions and the URL, delivers a cached bitmap (or
        // a bitmap-less handle while fetching) at once, and lets views waiting on the same key
        // share one network fetch.
        final ImageLoader.ImageContainer container = loader.get(url, listener, maxWidth, maxHeight);

        // Update the ImageView's ImageContainer to the new request.
        imageContainer = container;
    }

    private void resetImage() {
        if (defaultImageResId != 0) {
            setImageResource(defaultImageResId);
        } else {
            setImageBitmap(null);
        }
        // IDLE lets the next loadImage start afresh.
        loadState = IDLE; // set idle
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right,
        final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every layout pass retries the load, and the same-URL check keeps this from refetching.
        loadImage(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (imageContainer != null) {
            // If the view was bound to an image request, cancel it and clear
            // out the image from the view.
            imageContainer.cancelRequest();
            // Clearing the container lets a layout after reattachment start a new request.
            // imageURL is kept.
            setImageBitmap(null);
            // also clear out the container so we can reload the image if necessary.
            imageContainer = null;
            loadState = IDLE;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws so that state-dependent drawables show the new state.
        invalidate();
    }

    /**
     * Set before {@link #loadImageIfNecessary}: shows the default image (defaultImageResId)
     * instead of waiting for a URL.
     */
    public boolean useDefaultImage;

    /** Loads the image unless it is already loaded or loading for the same URL. */
    public final void loadImageIfNecessary(final boolean isInLayoutPass) {
        if (useDefaultImage) {
            useDefaultImage = false;
            defaultImageSet = true;
        }
        loadImage(isInLayoutPass);
    }

    /** Listener for load state change. */
    public interface LoadStateListener {
        public void onLoaded();

        public void onFailed();
    }

}
