/*
 * Shows the time since a base time in a TextView, refreshed about once a second on the main
 * thread. start posts a tick that reposts itself every 1000 ms until stop removes it, and each
 * tick reads the current textView and baseTime.
 */
package com.pelvino.triton.apputils;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows the time passed since a base time in a TextView, refreshed every second while started:
 * "m:ss" under an hour when compact, "h:mm:ss" otherwise.
 */
public class ElapsedTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final boolean compact;
    private TextView textView;
    /**
     * The base defaults to construction time until setBaseTime gives a positive value.
     */
    private long baseTime = System.currentTimeMillis();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (textView != null) {
                textView.setText(format(System.currentTimeMillis() - baseTime));
            }
            // Reposts even without a view, so ticking continues until stop.
            handler.postDelayed(this, 1000);
        }
    };

    public ElapsedTimer(String tag, TextView textView, boolean compact) {
        this.textView = textView;
        this.compact = compact;
    }

    public void setBaseTime(long baseTime) {
        // Zero or negative values keep the previous base.
        if (baseTime > 0) {
            this.baseTime = baseTime;
        }
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void start() {
        // Removing first keeps a repeated start from running two tick chains.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }

    String format(long elapsedMillis) {
        // Example: 3725000 ms gives 3725 s, so 1 hour, shown as "1:02:05". Negative elapsed time
        // shows as zero.
        long seconds = Math.max(0, elapsedMillis / 1000);
        long hours = seconds / 3600;
        if (compact && hours == 0) {
            return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds % 3600) / 60, seconds % 60);
    }
}
