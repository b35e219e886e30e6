package com.pelvino.triton;

/**
 * Fixed settings of this build.
 */
public class AppConfig {

    /**
     * Off, like AppUtils.isEnabled().
     */
    public static boolean isEnabled = false;

    /**
     * The most files that one share or forward sends.
     */
    public static int maxShareFiles = 10;
}
