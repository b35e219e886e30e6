/*
 * Drives a home-screen widget that shows one saved contact's round photo and name, and opens a
 * contact dialog when it is tapped. onUpdate and the static updateWidget read the contact stored
 * for each widget id through AppPrefs and push a RemoteViews layout. The layout's click
 * PendingIntent broadcasts back to this provider, where onReceive turns it into a
 * WidgetDialogActivity launch that carries the widget id. onDeleted drops the stored contact so
 * preferences do not outlive removed widgets.
 */
package com.pelvino.triton.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.ImageUtils;

import java.util.ArrayList;

/**
 * Implementation of App Widget functionality.
 */
public class ContactAppWidget extends AppWidgetProvider {

    private static final String TAG = ContactAppWidget.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action == null) {
            return;
        }

        // The id comes from the extra put in createPendingIntent; a broadcast without that extra
        // gets INVALID_APPWIDGET_ID.
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (action.equalsIgnoreCase("WIDGET_CLICK_ACTION")) {
            // Open the Contact dialog
            Intent dialogIntent = new Intent(context, WidgetDialogActivity.class);
            dialogIntent.putExtra("WIDGET_ID", widgetId);
            // A receiver has no activity task of its own, so NEW_TASK is required to start an
            // activity from here.
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            context.startActivity(dialogIntent);
        } else {
            // Other actions, including the standard widget update and delete broadcasts, go to the
            // base class, which dispatches them to onUpdate and onDeleted.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // Only the first stored contact is shown. A widget with nothing saved yet is left
        // untouched, for example one whose configuration has not finished.
        ArrayList<ChatHelper.Contact> shortcuts = AppPrefs.getContactShortcut(context, widgetId, null);
        if (shortcuts == null || shortcuts.size() <= 0) {
            return;
        }

        ChatHelper.Contact shortcut = shortcuts.get(0);
        if (shortcut == null) {
            return;
        }
        String icon = shortcut.picturePath;
        String name = shortcut.displayName;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_shortcut);
        Bitmap bitmap = null;
        if (icon != null) {
            if (ImageUtils.isValidImage(icon)) {
                // A string that ImageUtils accepts as an image file is decoded directly; any other
                // string is parsed as a Uri.
                bitmap = ImageUtils.decodeSampledFile(icon, -1, -1);
            } else {
                bitmap = ImageUtils.loadBitmapFromUri(Uri.parse(icon));
            }
        }
        if (bitmap != null) {
            try {
                // Rounding uses the bitmap width as the diameter. If rounding or setting the
                // bitmap throws, the layout keeps its default icon.
                bitmap = ImageUtils.toCircleBitmap(bitmap, bitmap.getWidth());
                views.setBitmap(R.id.swIvContactProfileIcon, "setImageBitmap", bitmap);
            } catch (Exception exc) {
            }
        }

        views.setTextViewText(R.id.swTvContactProfileName, name);

        views.setOnClickPendingIntent(R.id.swRlRoot,
                createPendingIntent(context, "WIDGET_CLICK_ACTION", widgetId));

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    private static PendingIntent createPendingIntent(Context context, String action, int widgetId) {
        Log.v(TAG, "WIDGET ID PendingIntent: " + widgetId);
        Intent intent = new Intent(context, ContactAppWidget.class);
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The widget id doubles as the request code, so each widget gets its own PendingIntent.
        // With one shared code, intents that differ only in extras would match one PendingIntent,
        // and every widget would open the last widget's id. FLAG_UPDATE_CURRENT refreshes the
        // extras of an existing PendingIntent.
        return PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
        for (int appWidgetId : appWidgetIds) {
            AppPrefs.removeWidgetContact(context, appWidgetId);
        }
    }
}
