/*
 * Deletes the entries of the app's external tempCache folder, the same folder ThumbnailCache
 * writes thumbnail PNGs into, and confirms with a toast.
 */
package com.pelvino.triton.filecache;

import android.app.Activity;

import com.pelvino.triton.apputils.ToastHelper;

import java.io.File;
import java.text.SimpleDateFormat;

public class CacheClearer {

    private Activity activity;
    private File cacheDir;

    static {
        new SimpleDateFormat("dd MM yyyy");
    }

    public CacheClearer(Activity activity) {
        this.activity = activity;
        if (cacheDir == null) {
            cacheDir = new File(this.activity.getExternalFilesDir(null), "tempCache");
        }
    }

    public void clearCache() {

        // listFiles returns null when the folder is missing or unreadable; then nothing is deleted
        // and no toast appears. Otherwise the toast shows even if some deletes fail.
        File [] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }

            ToastHelper.showToastWithDuration("Cache cleared successfully.", -1);
        }
    }
}
