package com.pelvino.triton.apputils;

import android.content.Context;
import android.content.Intent;

import com.pelvino.triton.SplashActivity;

/**
 * The unread count shown on the launcher icon. It is kept in the app's preferences so the
 * messaging service and the activity share it, and sent to the launcher with the badge broadcast.
 */
public class BadgeCounter {
    private static final String PREFS = "badge_counter";
    private static int count;

    public static void init(Context context) {
        count = Math.max(0, context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("count", 0));
    }

    public static int getCount() {
        return count;
    }

    public static void setCount(Context context, int newCount) {
        count = Math.max(0, newCount);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("count", count).apply();
        refresh(context);
    }

    /**
     * Sends the current count to the launcher again.
     */
    public static void refresh(Context context) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", SplashActivity.class.getName());
        context.sendBroadcast(intent);
    }
}
