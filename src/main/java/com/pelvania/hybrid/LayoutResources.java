/*
 * Holds literal integer layout ids for course list items and for the small and wide widgets.
 */
package com.pelvania.hybrid;

/** 资源 id 常量。 */
public abstract class LayoutResources {
    public static int courseItem = 2131427379;
    public static int courseItemWide = 2131427380;
    public static int widgetSmall = 2131427381;
    public static int widgetWide = 2131427383;
}
