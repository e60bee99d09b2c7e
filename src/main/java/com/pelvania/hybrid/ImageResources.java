package com.pelvania.hybrid;

/** 资源 id 常量。 */
public abstract class ImageResources {
    /**
     * Plain ints rather than R references. Each must match the id assigned by the resource build;
     * they are not final and can be reassigned.
     */
    public static int imageOne = 2131230871;
    public static int imageTwo = 2131230872;
    public static int imageThree = 2131230873;
    public static int imageFour = 2131230874;
    public static int imageFive = 2131230875;
    public static int imageSix = 2131230876;
    public static int imageSeven = 2131230877;
    public static int imageEight = 2131230878;
    public static int imageNine = 2131230879;
    public static int imageTen = 2131230880;
    public static int imageEleven = 2131230948;
    public static int imageTwelve = 2131230949;
    public static int imageThirteen = 2131230950;
    public static int imageFourteen = 2131230951;
    public static int imageFifteen = 2131230952;
    public static int imageSixteen = 2131230953;
    public static int imageSeventeen = 2131230954;
    public static int imageEighteen = 2131230955;
    public static int imageNineteen = 2131230956;
    public static int imageTwenty = 2131230957;
    public static int imageTwentyOne = 2131230958;
    public static int imageTwentyTwo = 2131230959;
}
