/*
 * Holds static logging settings behind a private constructor: a 12-hour time-of-day format, an
 * output stream, and enabled and verbose flags. Every log method is static and synchronized on the
 * class, so calls from different threads run one at a time.
 */
package com.pelvino.tritonsdk;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

final class Logger {

    private final static String TAG = "s";
    private final static DateFormat timeFormat = new SimpleDateFormat("hh:mm:ss.SSS");
    private static PrintStream logStream = null;
    private static boolean enabled = false;
    private static boolean verbose = false;

    private Logger() {
    }

    public static synchronized void logException(String source, Exception e) {
    }

    public static synchronized void logInfo(String source, String message) {
    }

    public static synchronized void logDebug(String source, String message) {
    }
}
