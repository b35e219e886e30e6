/*
 * Gives short visual feedback on a tapped view. flashHighlight and flashColor swap the background
 * colour and restore it after 50 ms through one shared Handler, and animateClick plays a zoom
 * animation. All three disable the view while the effect runs, re-enable it afterwards and then
 * call the optional callback.
 */
package com.pelvino.triton.apputils;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;

/**
 * Lightweight helper for simple view feedback (highlight/flash/animate).
 */
public class ViewFeedback {
    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class, so
     * the restore tasks run on that thread.
     */
    private static Handler handler = new Handler();

    public interface ClickCallback {
        public void onActionDone(View view);
    }

    /**
     * Briefly flashes a background color and then restores the given background color.
     */
    public static void flashHighlight(View view, int defaultBgColor, ClickCallback callback) {
        // Disabling the view blocks repeated taps until the delayed restore re-enables it.
        view.setEnabled(false);
        view.setBackgroundColor(Color.parseColor("#660000ff"));
        handler.postDelayed(() -> {
            view.setBackgroundColor(defaultBgColor);
            view.setEnabled(true);
            if (callback != null) {
                callback.onActionDone(view);
            }
        }, 50);
    }

    /**
     * Flashes a specific color and restores the original background color after 50ms.
     */
    public static void flashColor(View view, int flashColor, int defaultBgColor, ClickCallback callback) {
        view.setEnabled(false);
        view.setBackgroundColor(flashColor);
        // Clipping to the outline keeps the flash colour inside a rounded outline; the flag is not
        // reset afterwards.
        view.setClipToOutline(true);
        handler.postDelayed(() -> {
            view.setBackgroundColor(defaultBgColor);
            view.setEnabled(true);
            if (callback != null) {
                callback.onActionDone(view);
            }
        }, 50);
    }

    /**
     * Applies a small zoom-out/in animation to the view and then triggers callback.
     */
    public static void animateClick(final View view, final ClickCallback callback) {
        Animation anim = AnimationUtils.loadAnimation(MainActivity.getInstance(), R.anim.zoom_out_in_btn_click);
        view.startAnimation(anim);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The view stays disabled from the start of the animation until its end, and the
                // callback runs only after the view is re-enabled.
                view.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setEnabled(true);
                if (callback != null) {
                    callback.onActionDone(view);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
}
