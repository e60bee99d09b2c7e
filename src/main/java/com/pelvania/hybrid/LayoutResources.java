package com.pelvania.hybrid;

/** 资源 id 常量。 */
public abstract class LayoutResources {
    /**
     * Each value must match the generated layout id.
     */
    public static int layoutOne = 2131427379;
    public static int layoutTwo = 2131427380;
    public static int layoutThree = 2131427381;
    public static int layoutFour = 2131427383;
}
