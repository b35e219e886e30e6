/*
 * Clears the app's notification state and moves a fixed set of data files to dot-prefixed names.
 * The two static methods are independent. migrateDataFiles fills a shared static list of old and
 * new name pairs, then walks it in order, resolving each name through AppUtils.resolveFilePath.
 */
package com.pelvino.triton.apputils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Pair;

import com.pelvino.triton.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppDataHelper {

    /**
     * Pairs of current name and new name, filled by migrateDataFiles rather than when the class
     * loads.
     */
    private final static List<Pair<String, String>> FILE_MIGRATIONS = new ArrayList<Pair<String, String>>();

    public static void clearNotifications(Context context) {
        String notificationChannelId = MainActivity.CHANNEL_ID;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Notification channels exist only from API 26 (Android O), so older versions go
            // straight to cancelling notifications.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                List<NotificationChannel> notiChannels = notificationManager.getNotificationChannels();

                // Every channel the manager returns is deleted, not only the one under
                // MainActivity.CHANNEL_ID. A null list is treated as empty.
                for (int i = 0; ((notiChannels != null) && (i < notiChannels.size())); i++) {
                    notificationManager.deleteNotificationChannel(notiChannels.get(i).getId());
                }
            }
        }

        // Cancels every notification this app has posted, on all API levels.
        notificationManager.cancelAll();
    }

    public static void migrateDataFiles() {
        FILE_MIGRATIONS.add(new Pair<String, String>("servernotify.dat", ".servernotify.dat"));
        FILE_MIGRATIONS.add(new Pair<String, String>("logs.dat", ".calllogs.dat"));
        FILE_MIGRATIONS.add(new Pair<String, String>("privacynotify.dat", ".privacynotify.dat"));
        FILE_MIGRATIONS.add(new Pair<String, String>("meetings.dat", ".meetings.dat"));
        FILE_MIGRATIONS.add(new Pair<String, String>("spcfn.dat", ".spcfn.dat"));
        FILE_MIGRATIONS.add(new Pair<String, String>("sacfn.dat", ".sacfn.dat"));
        FILE_MIGRATIONS.add(new Pair<String, String>("sdnfn.dat", ".sdnfn.dat"));
        FILE_MIGRATIONS.add(new Pair<String, String>("pref.dat", ".pref.dat"));
        FILE_MIGRATIONS.add(new Pair<String, String>("ssmfn.dat", ".ssmfn.dat"));
        FILE_MIGRATIONS.add(new Pair<String, String>("devicecontacts.dat", ".devicecontacts.dat"));
        FILE_MIGRATIONS.add(new Pair<String, String>("spmfn.dat", ".spmfn.dat"));
        FILE_MIGRATIONS.add(new Pair<String, String>("personalcontacts.dat", ".personalcontacts.dat"));

        File temp = null;
        File target = null;

        for (int i = 0; i < FILE_MIGRATIONS.size(); i++) {
            Pair<String, String> migration = FILE_MIGRATIONS.get(i);
            temp = new File(AppUtils.resolveFilePath(migration.first));

            // Files that do not exist are skipped, so a file that has already been renamed is left
            // alone. For example, logs.dat becomes .calllogs.dat only while logs.dat is still
            // present.
            if (temp.exists()) {
                target = new File(AppUtils.resolveFilePath(migration.second));
                // renameTo reports failure only through its boolean result. When it fails, the
                // file keeps its old name and is tried again on a later call.
                temp.renameTo(target);
            }
        }
    }
}
