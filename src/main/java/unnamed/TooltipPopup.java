/*
 * Builds a tooltip view from the tooltip layout, with window parameters for a sub-panel window
 * that can neither take focus nor receive touches. hide removes that view from the window manager
 * only while it has a parent.
 */
package unnamed;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.vodafone.android.app.rbt.R;

public class TooltipPopup {

    public final Context context;
    public final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    public final Rect displayFrame = new Rect();
    public final int[] anchorLocation = new int[2];
    public final int[] offsetLocation = new int[2];
    public final View contentView;
    public final TextView messageView;

    public TooltipPopup(Context context) {
        this.context = context;

        // Inflated with no parent, so getParent stays null until the view is added to a window;
        // hide relies on this.
        contentView = LayoutInflater.from(context).inflate(R.layout.abc_tooltip, null);
        messageView = contentView.findViewById(R.id.message);

        layoutParams.setTitle(TooltipPopup.class.getSimpleName());
        layoutParams.packageName = this.context.getPackageName();
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = R.style.Animation_AppCompat_Tooltip;
        // Not focusable and not touchable, so the tooltip does not take focus or input from the
        // window beneath it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    }

    public void hide() {
        // A null parent means the view was never added or was already removed; removeView would
        // throw for a view the window manager does not hold.
        if (contentView.getParent() == null) return;
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.removeView(contentView);
    }
}
