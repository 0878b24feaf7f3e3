/*
 * Holds integer resource ids for notification text appearances and widget styles so code can refer
 * to them by name.
 */
package unnamed;

public final class NotificationStyleIds {

	public static final int TextAppearance_Compat_Notification = 2131886493;
	public static final int TextAppearance_Compat_Notification_Info = 2131886494;
	public static final int TextAppearance_Compat_Notification_Line2 = 2131886496;
	public static final int TextAppearance_Compat_Notification_Time = 2131886499;
	public static final int TextAppearance_Compat_Notification_Title = 2131886501;
	public static final int Widget_Compat_NotificationActionContainer = 2131886674;
	public static final int Widget_Compat_NotificationActionText = 2131886675;
	/**
	 * Because it is assigned in the static block, it is not a compile-time constant, and callers
	 * read it at run time.
	 */
	public static final int Widget_Support_CoordinatorLayout;

	static {
		Widget_Support_CoordinatorLayout = 2131886805;
	}

}
