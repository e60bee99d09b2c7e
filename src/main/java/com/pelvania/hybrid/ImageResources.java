/*
 * Holds integer ids as public, non-final static fields, named after the parts of a course card or
 * list item, the date and week text, an empty-state view and the widget root and background. The
 * values are literal numbers, so each is only correct while it matches the id assigned in the
 * packaged resources.
 */
package com.pelvania.hybrid;

/** 资源 id 常量。 */
public abstract class ImageResources {
    public static int courseCard = 2131230871;
    public static int courseIcon = 2131230872;
    public static int courseIconWide = 2131230873;
    public static int courseDetail = 2131230874;
    public static int courseName = 2131230875;
    public static int courseItemRoot = 2131230876;
    public static int courseLiveDot = 2131230877;
    public static int courseBadge = 2131230878;
    public static int courseEndLabel = 2131230879;
    public static int courseLocation = 2131230880;
    public static int courseList = 2131230948;
    public static int dateText = 2131230949;
    public static int weekText = 2131230950;
    public static int emptyView = 2131230951;
    public static int emptyIcon = 2131230952;
    public static int emptySubtitle = 2131230953;
    public static int emptyTitle = 2131230954;
    public static int widgetBackground = 2131230955;
    public static int widgetRoot = 2131230956;
    public static int summaryText = 2131230957;
    public static int scheduleNameText = 2131230958;
    public static int weekdayText = 2131230959;
}
