/*
 * Holds eight fixed tables of integer attribute ids, grouped into named arrays of two to seventeen
 * entries. The static initializer assigns them once, when the class is first loaded. Nothing in
 * the class reads them; other code uses the arrays directly.
 */
package com.pelvino.triton;

public final class AttrIds {
    public static final int[] FiveAttrs;
    public static final int[] FourAttrs;
    public static final int[] HeaderAttrs;
    public static final int[] MainAttrs;
    public static final int[] PairAttrs;
    public static final int[] QuadAttrs;
    public static final int[] ThreeAttrs;
    public static final int[] TwoAttrs;

    static {
        // The static block runs before any field is first read, so every array is non-null by the
        // time a caller sees it.
        MainAttrs = new int[]{2130968765, 2130968766, 2130968812, 2130968912, 2130968913, 2130968914, 2130968915, 2130968916, 2130968917, 2130968918, 2130969177, 2130969283, 2130969285, 2130969344, 2130969442, 2130969443, 2130969453};
        PairAttrs = new int[]{2130969060, 2130969061};
        QuadAttrs = new int[]{2130968986, 2130969301, 2130969304, 2130969308};
        FiveAttrs = new int[]{2130968887, 2130968888, 2130968889, 2130968890, 2130968891};
        TwoAttrs = new int[]{2130968970, 2130969239};
        FourAttrs = new int[]{2130969254, 2130969255, 2130969256, 2130969257};
        ThreeAttrs = new int[]{2130968764, 2130968911, 2130969349};
        HeaderAttrs = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130968955, 2130968964, 2130969392, 2130969420};
    }
}
