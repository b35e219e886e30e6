/*
 * Keeps named timers in a shared static map; stopping one by its tag removes it and logs, at debug
 * level, its lap number, the milliseconds since its last lap and since it started.
 */
package com.pelvino.tritonsdk;

import java.util.HashMap;

class LapTimer {
  private static final String TAG = "ax";
  protected static HashMap<String, LapTimer> timers = new HashMap<>();
  protected String label;
  protected long startMillis;
  long lapStartMillis;
  int lapCount;

  protected static void stopTimer(String tag, String msg) {
    LapTimer lapTimer = timers.remove(tag);
    if (lapTimer != null) {
      lapTimer.logFinalLap(msg);
    }
  }

  protected void logFinalLap(String note) {
    // The count rises before logging, so a timer whose count is still zero reports finalLap1.
    lapCount++;

    long now = System.currentTimeMillis();
    long lapTime = now - lapStartMillis;
    long totalTime = now - startMillis;

    Logger.logDebug(TAG, label + " finalLap" + lapCount + " " + lapTime +
        '/' + totalTime + " - " + note);
  }
}
