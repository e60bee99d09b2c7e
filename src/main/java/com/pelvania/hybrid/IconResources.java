/*
 * Holds integer resource ids as public, non-final static fields, one per named icon, badge or
 * course background colour. The values are literal numbers and are not computed from anything
 * here, so each one only works while it matches the id that the packaged resources actually carry.
 */
package com.pelvania.hybrid;

/** 资源 id 常量。 */
public abstract class IconResources {
    public static int appLogo = 2131165286;
    public static int badgeOngoing = 2131165290;
    public static int badgeUpcoming = 2131165292;
    public static int courseBackgroundBlue = 2131165293;
    public static int courseBackgroundFinished = 2131165300;
    public static int courseBackgroundGreen = 2131165301;
    public static int courseBackgroundOrange = 2131165302;
    public static int courseBackgroundPink = 2131165303;
    public static int courseBackgroundPurple = 2131165304;
    public static int courseBackgroundYellow = 2131165307;
    /**
     * ReminderReceiver passes this value to setSmallIcon for every reminder notification it posts.
     */
    public static int notificationIcon = 2131165309;
    public static int iconTwelve = 2131165329;
    public static int iconThirteen = 2131165335;
    public static int iconFourteen = 2131165336;
    public static int iconFifteen = 2131165337;
    public static int iconSixteen = 2131165338;
    public static int iconSeventeen = 2131165339;
    public static int iconEighteen = 2131165340;
    public static int iconNineteen = 2131165341;
    public static int iconTwenty = 2131165347;
    public static int iconTwentyOne = 2131165348;
}
