package com.pelvania.hybrid;

/** 资源 id 常量。 */
public abstract class StringResources {
    /**
     * Plain ints; each must match the id the resource build generates.
     */
    public static int stringOne = 2131558445;
    public static int stringTwo = 2131558446;
    public static int stringThree = 2131558447;
    public static int stringFour = 2131558448;
    public static int stringFive = 2131558449;
    public static int stringSix = 2131558450;
    public static int stringSeven = 2131558451;
    public static int stringEight = 2131558452;
}
