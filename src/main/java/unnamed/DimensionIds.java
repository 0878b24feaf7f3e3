/*
 * Holds integer identifiers named for notification and compat button dimensions. Every field is a
 * static final int with a literal value, so Java compiles each value directly into the code that
 * reads it. A changed value therefore takes effect only after those callers are compiled again.
 * Nothing here runs code, and the class has no instances or methods.
 */
package unnamed;

public final class DimensionIds {
    public static final int notification_large_icon_width = 2131165495;
    public static final int notification_large_icon_height = 2131165494;
    public static final int notification_big_circle_margin = 2131165492;
    public static final int notification_small_icon_size_as_large = 2131165501;
    public static final int notification_small_icon_background_padding = 2131165500;
    public static final int notification_right_icon_size = 2131165498;
    public static final int notification_media_narrow_margin = 2131165497;
    public static final int notification_top_pad_large_text = 2131165504;
    public static final int notification_top_pad = 2131165503;
    public static final int notification_right_side_padding_top = 2131165499;
    /**
     * The compat_ fields share no value with the notification_ fields, and all 22 values in this
     * class are distinct.
     */
    public static final int compat_button_inset_horizontal_material = 2131165312;
    public static final int compat_button_padding_horizontal_material = 2131165314;
    public static final int compat_button_padding_vertical_material = 2131165315;
    public static final int compat_button_inset_vertical_material = 2131165313;
    public static final int compat_control_corner_material = 2131165316;
    public static final int notification_subtext_size = 2131165502;
    public static final int notification_main_column_padding_top = 2131165496;
    public static final int compat_notification_large_icon_max_width =
            2131165318;
    public static final int compat_notification_large_icon_max_height =
            2131165317;
    public static final int notification_action_icon_size = 2131165490;
    public static final int notification_action_text_size = 2131165491;
    public static final int notification_content_margin_start = 2131165493;
}
