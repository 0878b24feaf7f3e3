/*
 * Holds two integer constants named as view-pump layout and tag ids.
 */
package unnamed;

public final class ViewPumpIds {
    public static final int viewpump_layout_res;
    public static final int viewpump_tag_id = 2131362453;

    static {
        viewpump_layout_res = 2131362452;
    }
}
