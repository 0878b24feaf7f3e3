/*
 * An ImageView that tints both its background and its image through two helpers,
 * BackgroundTintHelper and ImageTintHelper. The constructor checks the theme, then creates each
 * helper and loads its tint attributes from the layout. Each background or image change, and each
 * drawable state change, is passed on to the matching helper so that it can tint again. The
 * support tint getters and setters also delegate to the helpers.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintImageView extends ImageView {
    public final BackgroundTintHelper backgroundTintHelper;
    public final ImageTintHelper imageTintHelper;

    public TintImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TintImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        // checkTheme lets ThemeUtils.checkAppCompatTheme run before the superclass constructor,
        // because no statement may come ahead of the super call.
        super(checkTheme(context), attrs, defStyleAttr);
        backgroundTintHelper = new BackgroundTintHelper(this);
        backgroundTintHelper.loadFromAttributes(attrs, defStyleAttr);
        imageTintHelper = new ImageTintHelper(this);
        imageTintHelper.loadFromAttributes(attrs, defStyleAttr);
    }

    // Runs the theme check before the superclass constructor
    private static Context checkTheme(Context context) {
        ThemeUtils.checkAppCompatTheme(context);
        return context;
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        // The null checks are needed because the superclass constructor may call overridden
        // methods like this one before the final helper fields are assigned.
        if (backgroundTintHelper != null) {
            backgroundTintHelper.applySupportBackgroundTint();
        }
        if (imageTintHelper != null) {
            imageTintHelper.applyImageTint();
        }
    }

    public ColorStateList getSupportBackgroundTintList() {
        return backgroundTintHelper != null ? backgroundTintHelper.getSupportBackgroundTintList() : null;
    }

    public void setSupportBackgroundTintList(ColorStateList tintList) {
        if (backgroundTintHelper != null) {
            backgroundTintHelper.setSupportBackgroundTintList(tintList);
        }
    }

    public PorterDuff.Mode getSupportBackgroundTintMode() {
        return backgroundTintHelper != null ? backgroundTintHelper.getSupportBackgroundTintMode() : null;
    }

    public void setSupportBackgroundTintMode(PorterDuff.Mode tintMode) {
        if (backgroundTintHelper != null) {
            backgroundTintHelper.setSupportBackgroundTintMode(tintMode);
        }
    }

    public ColorStateList getSupportImageTintList() {
        if (imageTintHelper != null) {
            // When the helper has no tintState, no image tint list is reported and null is
            // returned.
            TintState tintState = imageTintHelper.tintState;
            if (tintState != null) {
                return tintState.tintList;
            }
        }
        return null;
    }

    public void setSupportImageTintList(ColorStateList tintList) {
        if (imageTintHelper != null) {
            imageTintHelper.setSupportImageTintList(tintList);
        }
    }

    public PorterDuff.Mode getSupportImageTintMode() {
        if (imageTintHelper != null) {
            TintState tintState = imageTintHelper.tintState;
            if (tintState != null) {
                return tintState.tintMode;
            }
        }
        return null;
    }

    public void setSupportImageTintMode(PorterDuff.Mode tintMode) {
        if (imageTintHelper != null) {
            imageTintHelper.setSupportImageTintMode(tintMode);
        }
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Reads the background through the helper's view. A RippleDrawable background makes this
        // false, whatever the superclass would answer.
        return !(imageTintHelper.view.getBackground() instanceof RippleDrawable) && super.hasOverlappingRendering();
    }

    @Override
    public void setBackgroundDrawable(final Drawable background) {
        super.setBackgroundDrawable(background);
        if (backgroundTintHelper != null) {
            // Lets the helper react to a background set as a drawable, after the superclass has
            // installed it.
            backgroundTintHelper.onSetBackgroundDrawable();
        }
    }

    @Override
    public void setBackgroundResource(final int resId) {
        super.setBackgroundResource(resId);
        if (backgroundTintHelper != null) {
            // Passes resId so the helper can handle a background loaded from a resource.
            backgroundTintHelper.onSetBackgroundResource(resId);
        }
    }

    @Override
    public void setImageBitmap(final Bitmap bm) {
        // The tint is applied after the superclass stores the new image, so that it acts on that
        // image.
        super.setImageBitmap(bm);
        if (imageTintHelper != null) {
            imageTintHelper.applyImageTint();
        }
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        super.setImageDrawable(drawable);
        if (imageTintHelper != null) {
            imageTintHelper.applyImageTint();
        }
    }

    @Override
    public void setImageResource(final int resId) {
        // super.setImageResource is not called here. Loading the resource is left to the helper's
        // setImageResourceInternal.
        if (imageTintHelper != null) {
            imageTintHelper.setImageResourceInternal(resId);
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        if (imageTintHelper != null) {
            imageTintHelper.applyImageTint();
        }
    }
}
