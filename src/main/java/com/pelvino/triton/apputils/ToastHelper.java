package com.pelvino.triton.apputils;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelvino.triton.MainActivity;

/**
 * Shows toasts on the UI thread of the activity given to init, or of MainActivity before any
 * init. A duration of Toast.LENGTH_LONG (1) shows a long toast; any other value a short one.
 */
public class ToastHelper {
    private static Activity activity;

    public static void init(Activity host) {
        activity = host;
    }

    public static void showToastWithDuration(String message, int duration) {
        final Activity host = activity != null && !activity.isFinishing() ? activity : MainActivity.getInstance();
        if (host == null || TextUtils.isEmpty(message)) {
            return;
        }
        final int length = duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        host.runOnUiThread(() -> Toast.makeText(host.getApplicationContext(), message, length).show());
    }
}
