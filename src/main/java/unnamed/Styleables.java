package unnamed;

import com.vodafone.android.app.rbt.R;

/**
 * The attribute sets of the app's custom views, as declared in res/values/attrs.xml. The views
 * read the attributes by index; the indices follow the alphabetical order of the attribute names
 * within each set.
 */
public final class Styleables {
    private Styleables() {
    }

    /** the default image (0), the error image (1). */
    public static final int[] BetterNetworkImageView = R.styleable.BetterNetworkImageView;
    /** baseHeight (0), baseWidth (1). */
    public static final int[] FixedRatioLayout = R.styleable.FixedRatioLayout;
    /** childLayout (0). */
    public static final int[] FixedRatioLayoutWithSquares = R.styleable.FixedRatioLayoutWithSquares;
    /** the front image (0). */
    public static final int[] FlipItem = R.styleable.FlipItem;
    /** the active image (0), the default image (1). */
    public static final int[] RecordButtonProgressView = R.styleable.RecordButtonProgressView;
    /** the tint colour (0). */
    public static final int[] TintedProgressBar = R.styleable.TintedProgressBar;
}
