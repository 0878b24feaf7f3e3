/*
 * Four int constants named for card view background and shadow colors; being static final, they
 * are inlined into the code that reads them.
 */
package unnamed;

public final class CardViewColors {

    public static final int cardview_dark_background = 2131099701;

    public static final int cardview_light_background = 2131099702;

    public static final int cardview_shadow_start_color = 2131099704;

    public static final int cardview_shadow_end_color = 2131099703;
}
