/*
 * A CheckedTextView that adds a theme check, helper-driven text and tint handling, and cached
 * check-mark drawables to the platform widget. The constructor checks the theme before the
 * superclass runs. It then lets mTextHelper load attributes and apply compound drawable tints, and
 * reads the check mark from the style through TintTypedArray. Later drawable-state and
 * text-appearance changes are relayed to mTextHelper. Input connections and selection action-mode
 * callbacks pass through ColorStateListInflater.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.CheckedTextView;

public class AppCompatCheckedTextView extends CheckedTextView {
    public static final int[] CHECKED_TEXT_VIEW_ATTRS = {android.R.attr.checkMark};
    public final Presenter mTextHelper = new Presenter(this);

    public AppCompatCheckedTextView(Context context, AttributeSet attrs) {
        // prepareContext is static so ThemeUtils.check can run inside the super(...) argument,
        // before any superclass code uses the context.
        super(prepareContext(context), attrs, android.R.attr.checkedTextViewStyle);

        this.mTextHelper.loadFromAttributes(attrs, android.R.attr.checkedTextViewStyle);
        this.mTextHelper.applyCompoundDrawablesTints();
        // Only checkMark is requested, so index 0 in getDrawable refers to it; the default style
        // attribute matches the one given to super.
        TintTypedArray a = TintTypedArray.obtainStyledAttributes(this.getContext(), attrs, CHECKED_TEXT_VIEW_ATTRS, android.R.attr.checkedTextViewStyle, 0);
        this.setCheckMarkDrawable(a.getDrawable(0));
        // The wrapped TypedArray is recycled once the drawable is read and must not be used after
        // this.
        a.wrapped.recycle();
    }

    // Runs the theme check on the context before the superclass constructor.
    private static Context prepareContext(Context context) {
        ThemeUtils.check(context);
        return context;
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        // The superclass constructor can call this override before the field initializer has
        // assigned mTextHelper, hence the null check.
        if (this.mTextHelper != null) {
            this.mTextHelper.applyCompoundDrawablesTints();
        }

    }

    @Override
    public void setTextAppearance(Context context, int resId) {
        super.setTextAppearance(context, resId);
        if (this.mTextHelper != null) {
            this.mTextHelper.onSetTextAppearance(context, resId);
        }

    }

    @Override
    public void setCheckMarkDrawable(int resid) {
        // The resource id is resolved to a Drawable through ColorStateListCache and passed to the
        // Drawable overload, so both setters end in the same path.
        this.setCheckMarkDrawable(ColorStateListCache.getCachedDrawable(this.getContext(), resid));
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        ColorStateListInflater.setupInputConnection(ic, outAttrs, this);
        return ic;
    }

    @Override
    public void setCustomSelectionActionModeCallback(ActionMode.Callback actionModeCallback) {
        super.setCustomSelectionActionModeCallback(ColorStateListInflater.wrapActionModeCallback(this, actionModeCallback));
    }
}
