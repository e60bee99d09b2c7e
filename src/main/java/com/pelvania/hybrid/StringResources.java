/*
 * Holds literal integer string resource ids as public, non-final static fields, named after the
 * app name, loading text, retry buttons and start-error texts.
 */
package com.pelvania.hybrid;

/** 资源 id 常量。 */
public abstract class StringResources {
    public static int appName = 2131558445;
    public static int exitApp = 2131558446;
    public static int loadingMessage = 2131558447;
    public static int retry = 2131558448;
    public static int retrying = 2131558449;
    public static int startErrorIconDescription = 2131558450;
    public static int startErrorMessage = 2131558451;
    public static int startErrorTitle = 2131558452;
}
