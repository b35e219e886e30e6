/*
 * Loads thumbnails for image, video and APK files into list ImageViews, reusing PNG copies kept in
 * the app's external tempCache folder. loadThumbnail keys each file by an MD5 of its path plus
 * date. If that key is in cachedNames and its PNG exists, the PNG is shown directly; otherwise a
 * ThumbnailTask decodes the file off the main thread. The result goes into an in-memory LRU and is
 * written to disk under the key. It is shown only if the view still carries the same position tag.
 * A ThumbnailDrawable placed in the view links it to its pending task, so a reused view can cancel
 * stale work.
 */
package com.pelvino.triton.filecache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import com.pelvino.triton.R;
import com.pelvino.triton.apputils.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ThumbnailCache {

    private File cacheDir;
    /**
     * Both static fields are replaced on every constructor call, so all instances share the most
     * recent memory cache and context.
     */
    private static ThumbnailMemoryCache memoryCache;
    private static Context appContext;
    private FileOutputStream outputStream = null;
    private ArrayList<String> cachedNames;

    public ThumbnailCache(Context context) {
        appContext = context;
        int memClass = ((ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass();
        // getMemoryClass is in megabytes and sizeOf counts kilobytes, so this budget is one eighth
        // of the memory class in KB: a 64 MB class gives 1024*64/8 = 8192 KB.
        final int cacheSize = 1024 * memClass / 8;
        memoryCache = new ThumbnailMemoryCache(cacheSize);
        if (cachedNames == null) {
            cachedNames = new ArrayList<>();
        }
    }

    private void cacheBitmap(String path, Bitmap bitmap) {
        // An existing entry for the same path is kept, not replaced.
        if (getCachedBitmap(path) == null) {
            memoryCache.put(path, bitmap);
        }
    }

    private boolean needsLoad(String path, ImageView imageView) {
        ThumbnailTask oldTask = getLoadingTask(imageView);
        if (oldTask != null) {
            // A task's path is set only when doInBackground starts. A task still queued therefore
            // has an empty path, and it is cancelled and replaced here.
            if (oldTask.path.equals(path)) {
                return false;
            } else {
                oldTask.cancel(true);
                return true;
            }
        }
        return true;
    }

    private void clearTempFiles() {
        File tempCacheDir = new File(appContext.getExternalFilesDir(null), "tempCache");
        File[] fileList = tempCacheDir.listFiles();
        if (fileList != null) {
            for (File thumb : fileList) {
                thumb.delete();
            }
        }
    }

    private void startLoading(String path, ImageView imageView, int position, FileUtils.FileType type, String fileName) {
        if (needsLoad(path, imageView)) {
            ThumbnailTask task = new ThumbnailTask(imageView, position, type, fileName);
            // The drawable keeps showing the view's current icon while it tracks the task.
            Drawable current = imageView.getDrawable();
            // A current drawable that is not a BitmapDrawable gives a null placeholder, so the
            // view shows nothing until the thumbnail arrives.
            imageView.setImageDrawable(new ThumbnailDrawable(task, current instanceof BitmapDrawable ? ((BitmapDrawable) current).getBitmap() : null));
            task.execute(path);
        }
    }

    private static Bitmap getCachedBitmap(String path) {
        return memoryCache.get(path);
    }

    private ThumbnailTask getLoadingTask(ImageView imageView) {

        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof ThumbnailDrawable) {
                ThumbnailDrawable thumbnailDrawable = (ThumbnailDrawable) drawable;
                return thumbnailDrawable.getTask();
            }
        }
        return null;
    }

    /**
     * Removes only the PNGs on disk; cachedNames and the memory cache keep their entries.
     */
    public void clearCache() {
        clearTempFiles();
    }

    public void loadThumbnail(String path, long date, ImageView imageView, int position, FileUtils.FileType type) {

        try {
            // Including the date in the key means a changed date yields a new name and a fresh
            // thumbnail instead of the old PNG.
            String md5 = FileUtils.md5Hash(path + String.valueOf(date));
            if (!cachedNames.isEmpty() && cachedNames.contains(md5)) {
                String thumbPath = appContext.getExternalFilesDir(null) + "/tempCache/" + md5 + ".png";
                File absoluteFile = new File(thumbPath);
                // A known name whose file is gone, for example after clearCache, falls through and
                // is decoded again.
                if (absoluteFile.exists()) {
                    imageView.setImageURI(Uri.fromFile(absoluteFile));
                    return;
                }
            } else {
                // The name is recorded before loading finishes, so a later call with the same key
                // looks for the PNG first.
                cachedNames.add(md5);
            }

            startLoading(path, imageView, position, type, md5);
        } catch (Exception e) {
            // do not throw
        }
    }

    public void setCachedNames(ArrayList<String> names) {
        // Replaces the known names wholesale. Entries must be the bare hash keys loadThumbnail
        // builds, without the .png suffix, for lookups to match.
        if (!cachedNames.isEmpty()) {
            cachedNames.clear();
        }
        cachedNames.addAll(names);
    }

    public void saveBitmap(Bitmap bitmap, String name) {
        if (cacheDir == null) {
            cacheDir = new File(appContext.getExternalFilesDir(null), "tempCache");
            if (!cacheDir.exists())
                cacheDir.mkdirs();
        }
        try {
            File file = new File(cacheDir + "/" + name + ".png");
            if (!file.exists()) {
                file.createNewFile();
            }

            outputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 50 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, outputStream);
        } catch (Exception e) {
            // do not throw
        } finally {
            try {
                if (outputStream != null) outputStream.close();
            } catch (Exception e) {
                //ignore
            }
        }
    }

    private static class ThumbnailDrawable extends BitmapDrawable {

        private WeakReference<ThumbnailTask> taskRef;

        public ThumbnailDrawable(ThumbnailTask task, Bitmap placeholder) {
            // Holds the task only weakly, so the drawable sitting in the view does not keep a
            // finished or cancelled task alive.
            super(appContext.getResources(), placeholder);
            taskRef = new WeakReference<>(task);
        }

        public ThumbnailTask getTask() {
            return taskRef.get();
        }

    }

    private static class ThumbnailMemoryCache extends LruCache<String, Bitmap> {


        public ThumbnailMemoryCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Reports size in kilobytes to match the KB budget set in the constructor.
            return value.getByteCount() / 1024;
        }
    }

    private class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {

        private final WeakReference<ImageView> imageViewRef;
        private int position;
        private FileUtils.FileType type;
        private String fileName;
        private String path = "";

        public ThumbnailTask(ImageView imageView, int position, FileUtils.FileType type, String fileName) {

            this.imageViewRef = new WeakReference<>(imageView);
            this.position = position;
            this.type = type;
            this.fileName = fileName;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            path = params[0];

            Bitmap bitmap = null;

            // Types other than image, video and application leave the bitmap null, so nothing is
            // cached, saved or shown for them.
            switch (type) {
                case image:
                    bitmap = ImageUtils.decodeSampledFile(path, 100, 100);
                    break;
                case video:
                    bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
                    break;
                case application:
                    bitmap = FileUtils.getApkIcon(path, appContext);
                    break;
            }

            if (bitmap != null) {

                cacheBitmap(String.valueOf(params[0]), bitmap);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            if (imageViewRef != null && bitmap != null) {

                try {
                    // The PNG is saved before the position check, so it is written to disk even
                    // when the view has since been reused for another row.
                    saveBitmap(bitmap, fileName);
                    final ImageView imageView = imageViewRef.get();

                    // List rows reuse views, and each view's tag must hold its row position as an
                    // Integer. A mismatch means the view now belongs to another row, so the stale
                    // bitmap is dropped. A null or non-Integer tag throws, and the exception is
                    // swallowed below.
                    if (imageView != null && (int) imageView.getTag() != position)
                        return;

                    if (imageView != null) {

                        if ((int) imageView.getTag() == position) {

                            imageView.setImageBitmap(bitmap);
                        } else {
                            imageView.setImageResource(R.drawable.filepicker_file_icon);
                        }
                    }

                } catch (Exception ex) {
                    //do not throw
                }
            }
        }
    }
}
