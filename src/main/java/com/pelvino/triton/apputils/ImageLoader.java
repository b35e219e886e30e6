/*
 * Loads bitmaps into ImageViews off the UI thread and keeps them in a memory cache measured in
 * kilobytes. A caller builds an ImageRequest, and display then does one of three things: it shows
 * a placeholder or caption, reuses a cached request, or attaches an AsyncDrawable that weakly
 * references a new BitmapLoadTask and runs it. The task decodes on a background thread from audio
 * artwork, a remote URI, a video thumbnail or a local file. It stores the result on its own copy
 * of the request and caches that copy. On the UI thread it applies the bitmap only if the view
 * still points to this task, which getBitmapTask finds through the view's current AsyncDrawable.
 */
package com.pelvino.triton.apputils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LruCache;
import androidx.exifinterface.media.ExifInterface;

import com.pelvino.triton.ChatHelper.ChatMessage;
import com.pelvino.triton.ChatHelper.MessageType;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.triton.widget.WidgetContactList;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ImageLoader {

    /**
     * Keyed by getCacheKey; values are whole requests, so the full image and the thumbnail are
     * kept together.
     */
    private final LruCache<String, ImageRequest> memoryCache;
    private Context context;

    public ImageLoader() {
        // The budget is one eighth of the maximum heap, in kilobytes: a 256 MB heap gives 262144
        // KB / 8 = 32768 KB.
        int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        memoryCache = new LruCache<String, ImageRequest>(memClass) {
            @Override
            protected int sizeOf(String key, ImageRequest value) {
                // The cost uses the same unit as the budget; entries without a full image weigh
                // nothing, so cached failures don't count against the limit.
                if (value != null && value.image != null) {
                    return value.image.getByteCount() / 1024;
                } else {
                    return 0;
                }
            }
        };
    }

    /**
     * Used by the background task to publish its finished copy of the request; a later put under
     * the same key replaces the earlier entry.
     */
    private void updateCache(ImageRequest request) {
        String key = getCacheKey(request);
        if (key != null) {
            if (request != null) {
                memoryCache.put(key, request);
            } else {
                memoryCache.remove(key);
            }
        }
    }

    /**
     * Returns false only when the view already has a live task for the same path, which lets
     * display skip a duplicate load. A task for another path is cancelled and true is returned, as
     * it is when no task is attached.
     */
    private boolean cancelPotentialWork(String key, ImageView view) {
        final BitmapLoadTask bitmapWorkerTask = getBitmapTask(view);
        if (bitmapWorkerTask != null) {
            // Prefixing with an empty string turns a null path into "null", so equals never sees
            // null and two requests without a path count as the same load.
            String workerTaskKey = "" + bitmapWorkerTask.request.path;
            key = "" + key;
            if (!workerTaskKey.equals(key)) {
                bitmapWorkerTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * An existing local file is keyed by its path hash followed by its modification time, so
     * editing the file yields a new key and the old bitmap is no longer hit; hash 42 and time 9000
     * give "429000". A path that isn't an existing file, such as a remote address, is its own key,
     * and an empty path falls back to request.key.
     */
    private String getCacheKey(ImageRequest request) {
        String key = request.path;
        if (!TextUtils.isEmpty(key)) {
            File f = new File(key);
            if (f.exists()) {
                key = "" + key.hashCode() + f.lastModified();
            }
        } else {
            key = "" + request.key;
        }
        return key;
    }

    private void removeFromCache(ImageRequest request) {
        String key = getCacheKey(request);
        if (key != null) {
            memoryCache.remove(key);
        }
    }

    /**
     * Only the derived key matters here, so a freshly built request finds the entry stored earlier
     * by a task for the same source.
     */
    private ImageRequest getFromCache(ImageRequest request) {
        return memoryCache.get(getCacheKey(request));
    }

    // Retrieve the currently active work task (if any) associated with this imageView
    // null if there is no such task.
    private BitmapLoadTask getBitmapTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getTask();
            }
        }
        return null;
    }

    /**
     * Falls back to the main activity's resources, and then to the widget's, when no context is
     * given.
     */
    private Resources resolveResources(Context context) {
        if (context != null)
            return context.getResources();
        else {
            if (MainActivity.getInstance() != null)
                return MainActivity.getInstance().getResources();
            else
                return WidgetContactList.getInstance().getResources();
        }
    }

    /**
     * Builds a one-off request keyed by the path with no size limit (-1 by -1). setSource marks it
     * missing when the file can't be read, which makes display show the placeholder at once.
     */
    public void displayPath(ImageView view, String path, int placeholderDrawable, boolean preferThumbnail) {
        ImageRequest request = new ImageRequest("path:" + path, -1, placeholderDrawable);
        request.setSource(path, null);
        request.setSize(-1, -1);
        request.setPreferThumbnail(preferThumbnail);
        display(view, null, request);
    }

    /**
     * Full-size images whose path contains "mystatus" are dropped from the cache and reported as a
     * miss, so each display decodes them again; their "_thumbnail" variants stay cached.
     */
    private ImageRequest evictStatusImage(ImageRequest request) {
        if (request != null) {
            if (!TextUtils.isEmpty(request.path) && request.path.contains("mystatus")) {
                if (!request.path.contains("_thumbnail")) {
                    removeFromCache(request);
                    request = null;
                }
            }
        }
        return request;
    }

    /**
     * With no caption, shows the image view holding the placeholder resource (profile_icon when
     * placeholderId is -1), tinted white on a themed ring. With a caption, hides the image and
     * shows the caption in textView instead, so with a null textView nothing is shown.
     */
    private void applyPlaceholder(final ImageView view, final TextView textView, final ImageRequest request) {
        if (TextUtils.isEmpty(request.caption)) {
            view.setVisibility(View.VISIBLE);
            // The group placeholder first swaps in its own circular background, whose ring and
            // fill are recoloured only outside the white theme; other placeholders recolour
            // whatever background the view already has.
            if (request.placeholderId == R.drawable.group) {
                view.setBackgroundResource(R.drawable.group_circle_contacts);

                if (!ThemeManager.isWhite()) {
                    Drawable bg = view.getBackground();
                    if (bg instanceof GradientDrawable) {
                        GradientDrawable gd = (GradientDrawable) bg;
                        // Dark theme draws a 2 dp ring in the default picture colour over the dark
                        // popup fill; other themes use a white ring over the default picture
                        // colour.
                        gd.setStroke(ScreenUtils.dpToPx(2), ThemeManager.isDark() ? AppUtils.getThemeColor
                                (R.color.custom_pic_default) : Color.WHITE);
                        gd.setColor(AppUtils.getThemeColor(ThemeManager.isDark() ? R.color
                                .darkTheme_contact_popup_bg : R.color.custom_pic_default));
                    }
                }
            } else {
                Drawable bg = view.getBackground();
                if (bg instanceof GradientDrawable) {
                    GradientDrawable gd = (GradientDrawable) bg;
                    gd.setStroke(ScreenUtils.dpToPx(2), ThemeManager.isDark() ? AppUtils.getThemeColor
                            (R.color.custom_pic_default) : Color.WHITE);
                    gd.setColor(AppUtils.getThemeColor(ThemeManager.isDark() ? R.color
                            .darkTheme_contact_popup_bg : R.color.custom_pic_default));
                }
            }
            view.setColorFilter(Color.WHITE);
            view.setImageBitmap(request.placeholderId == -1 ? BitmapFactory.decodeResource(resolveResources(context),
                    R.drawable.profile_icon) : BitmapFactory.decodeResource(resolveResources(context),
                    request.placeholderId));

            if (textView != null)
                textView.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.GONE);
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(request.caption);

                // The caption takes the display-name colour in dark theme and the accent colour
                // otherwise; white theme leaves its styling alone.
                if (!ThemeManager.isWhite()) {
                    textView.setTextColor(ThemeManager.isDark() ? MainActivity.getDisplayNameColor() :
                            MainActivity.getAccentColor());
                    Drawable bg = textView.getBackground();
                    if (bg instanceof GradientDrawable) {
                        GradientDrawable gd = (GradientDrawable) bg;
                        gd.setStroke(ScreenUtils.dpToPx(2), ThemeManager.isDark() ? AppUtils.getThemeColor
                                (R.color.custom_pic_default) : Color.WHITE);
                        gd.setColor(AppUtils.getThemeColor(ThemeManager.isDark() ? R.color
                                .darkTheme_contact_popup_bg : R.color.custom_pic_default));
                    }
                }
            }
        }
    }

    /**
     * Loads an image, and sets it as resource for ImageView
     */
    public void display(final ImageView view, final TextView textView, final ImageRequest request) {
        // A request marked not loadable, or one whose path is already loading on this view,
        // changes nothing.
        if (request == null)
            return;

        if (!request.loadable)
            return;

        if (!cancelPotentialWork(request.path, view))
            return;

        // A request whose source couldn't be resolved never starts a task.
        if (request.missing) {
            applyPlaceholder(view, textView, request);
        } else {
            view.setVisibility(View.VISIBLE);

            if (textView != null) {
                textView.setVisibility(View.GONE);
            }

            // A cached entry with neither key nor path is discarded and treated as a miss.
            ImageRequest value = evictStatusImage(getFromCache(request));
            if (value != null) {
                if (TextUtils.isEmpty(value.key) && TextUtils.isEmpty(value.path)) {
                    removeFromCache(value);
                    value = null;
                }
            }

            if (value != null) {
                // preferThumbnail picks the smaller bitmap when one was cached and otherwise falls
                // back to the full image.
                view.setImageBitmap(request.preferThumbnail ? (value.thumbnail != null ? value.thumbnail :
                        value.image) : value.image);

                // Cached missing or failed entries hold a placeholder, which is tinted with the
                // tab colour. A real image clears any tint, and when a caption view exists the
                // image gets a transparent circular background.
                if (value.missing || value.failed)
                    view.setColorFilter(MainActivity.getTabColor(false));
                else {
                    view.setColorFilter(null);

                    if (textView != null)
                        view.setBackground(AppUtils.getDrawable(R.drawable.circle_transparent));
                }
            } else {
                final BitmapLoadTask task = new BitmapLoadTask(view, textView);
                // The drawable holds only a weak reference to the task and is what getBitmapTask
                // later finds on the view.
                final AsyncDrawable asyncDrawable = new AsyncDrawable(resolveResources(null), null, task);

                view.setImageBitmap(request.placeholderId == -1 ? BitmapFactory.decodeResource(resolveResources(context),
                        R.drawable.profile_icon) : BitmapFactory.decodeResource(resolveResources(context),
                        request.placeholderId));

                // Setting the AsyncDrawable last matters: it replaces the placeholder bitmap just
                // set, and it is the drawable that cancelPotentialWork and onPostExecute inspect
                // to find the view's current task.
                view.setImageDrawable(asyncDrawable);
                // The request must be attached before execute, since doInBackground reads it.
                task.setRequest(request);
                task.execute();
            }
        }
    }

    /**
     * Drawable that ties a view to its pending load. The weak reference lets the task be
     * collected, after which getTask returns null and the view counts as idle.
     */
    private class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapLoadTask> taskRef;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapLoadTask task) {
            super(res, bitmap);
            taskRef = new WeakReference<>(task);
        }

        public BitmapLoadTask getTask() {
            return taskRef.get();
        }

    }

    /**
     * Describes one image to load and carries its results: display reads the flags, the task fills
     * image and thumbnail, and the cache stores the whole object.
     */
    public static class ImageRequest {
        public final String key;
        public int overflow;
        public boolean loadable = true;
        private String caption = null;
        private Bitmap image = null;
        private Bitmap thumbnail = null;
        private boolean missing = false;
        private boolean remote = false;
        private String path = null;
        private int width = -1;
        private int height = -1;
        private int placeholderId;
        private boolean failed = false;
        /**
         * plain selects the local-file branch that creates and reuses custom thumbnails; it starts
         * true, but setFileType leaves it true only for MessageType.None.
         */
        private boolean plain = true;
        private MessageType fileType = MessageType.FtImage;
        private ArrayList<ChatMessage> items = new ArrayList<>();
        private boolean preferThumbnail = true;

        private final int sequence;

        /**
         * Copies every field except items and loadable, which start as an empty list and true; the
         * bitmaps are shared references, not duplicated.
         */
        public ImageRequest(ImageRequest request) {
            key = request.key;
            sequence = request.sequence;
            image = request.image;
            preferThumbnail = request.preferThumbnail;
            thumbnail = request.thumbnail;

            missing = request.missing;
            remote = request.remote;
            path = request.path;
            width = request.width;
            height = request.height;
            placeholderId = request.placeholderId;
            failed = request.failed;
            fileType = request.fileType;
            caption = request.caption;
            overflow = request.overflow;
            plain = request.plain;
        }

        public ImageRequest(String key, int sequence, int placeholderId) {
            this.key = key;
            this.sequence = sequence;
            this.placeholderId = placeholderId;
        }

        /**
         * Readable means the file exists, is non-empty and can be read, so a zero-byte file counts
         * as unreadable.
         */
        private boolean isReadableFile(String file) {
            if (TextUtils.isEmpty(file))
                return false;

            File object = new File(file);
            if (object.exists() && object.length() != 0)
                return object.canRead();

            return false;
        }

        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public void setFileType(MessageType fileType) {
            this.fileType = fileType;

            plain = (fileType == MessageType.None);
        }

        public ArrayList<ChatMessage> getItems() {
            return items;
        }

        public String getPath() {
            return path;
        }

        public boolean hasPath() {
            return !TextUtils.isEmpty(path);
        }

        @Override
        public String toString() {
            return "";
        }

        public void setItems(ArrayList<ChatMessage> items) {
            // clear empties the list object held so far, which anyone who got it from getItems
            // also sees, before the field switches to the caller's list.
            this.items.clear();
            this.items = items;

            // overflow is how many items exceed four: six items give 2, three give -1.
            overflow = items.size() - 4;
        }

        public void setPlaceholderId(int placeholderId) {
            this.placeholderId = placeholderId;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        /**
         * A non-empty local path wins and is kept only if readable; otherwise the remote path is
         * used. An empty result marks the request missing and failed and not remote, so an
         * unreadable local file gives path null, missing true and failed true.
         */
        public void setSource(String localFile, String remoteFile) {
            if (!TextUtils.isEmpty(localFile)) {
                remote = false;
                boolean readable = isReadableFile(localFile);
                this.path = readable ? localFile : null;
            } else {
                remote = true;
                this.path = remoteFile;
            }

            missing = TextUtils.isEmpty(path);

            if (missing) {
                failed = true;
                remote = false;
            }
        }

        public void setPreferThumbnail(boolean preferThumbnail) {
            this.preferThumbnail = preferThumbnail;
        }

        /**
         * The casts truncate toward zero, so 99.9 becomes 99.
         */
        public void setSizeFloat(float width, float height) {
            this.width = (int) width;
            this.height = (int) height;
        }
    }

    /**
     * Decodes one request's bitmaps on a background thread and applies them on the UI thread; the
     * view and caption are held weakly so that a discarded view can be collected.
     */
    private class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> viewRef;
        private final WeakReference<TextView> textViewRef;
        private ImageRequest request;

        public BitmapLoadTask(ImageView view, TextView textView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            viewRef = new WeakReference<>(view);
            textViewRef = new WeakReference<>(textView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap image = null, thumbnail = null;

            // Branches are tried in order: audio artwork, remote URI, a path whose display form
            // mentions video, plain local files with custom thumbnails, then other local files.
            // Any exception leaves the bitmaps as they were and falls through to the placeholder
            // step.
            try {
                if (TextUtils.isEmpty(request.path)) {
                    // nothing to load, the placeholder below is used
                } else if (request.fileType == MessageType.FtAudio) {
                    // The retriever is released in finally, so a failed setDataSource still frees
                    // it.
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    try {
                        mediaMetadataRetriever.setDataSource(request.path);
                        byte[] art = mediaMetadataRetriever.getEmbeddedPicture();
                        if (art != null) {
                            image = BitmapFactory.decodeByteArray(art, 0, art.length);
                        }
                    } finally {
                        mediaMetadataRetriever.release();
                    }

                    if (image == null) {
                        try {
                            if (request.fileType == MessageType.FtVideo) {
                                image = ThumbnailUtils.createVideoThumbnail(request.path, MediaStore.Video.Thumbnails.MICRO_KIND);
                            }
                        } catch (Exception e) {
                            //do nothing
                        }
                    }

                    // Scaling happens only when both dimensions were set; -1 in either keeps the
                    // artwork's own size.
                    if (image != null && request.width != -1 && request.height != -1) {
                        try {
                            image = ImageUtils.scaleBitmap(image, request.width, request.height);
                        } catch (Exception e) {
                            //do nothing
                        }
                    }
                } else if (request.remote) {
                    image = ImageUtils.loadBitmapOrFallback(Uri.parse(request.path), request.width, request.height, -1);
                } else if (ImageUtils.getDisplayPath(request.path).contains("video")) {
                    image = ImageUtils.getVideoThumbnail(request.path);
                } else if (request.plain) {
                    String custom_thumb = null;
                    // With preferThumbnail, an existing custom thumbnail is decoded at the
                    // requested size. When that works custom_thumb is cleared so it isn't written
                    // back below, and the thumbnail also serves as the image.
                    if (request.preferThumbnail) {
                        custom_thumb = FileUtils2.getCustomThumbPath(request.path);
                        if (ImageUtils.isValidImage(custom_thumb)) {
                            thumbnail = ImageUtils.decodeSampledFile(custom_thumb, request.width, request.height);
                            request.thumbnail = thumbnail;

                            if (thumbnail != null)
                                custom_thumb = null;
                        }
                    }

                    if (thumbnail == null) {
                        boolean preProcessed = false;

                        // A JPEG with a rotating EXIF orientation is re-encoded into a temp file.
                        // The later decodes read the processed copy, while the cache key keeps the
                        // original path.
                        String decodePath = request.path;
                        if (FileUtils2.isReadableFile(request.path) && request.path.endsWith(".jpg")) {
                            if (new ExifInterface(request.path).getAttributeInt("Orientation",
                                    ExifInterface.ORIENTATION_NORMAL) > ExifInterface.ORIENTATION_NORMAL) {
                                File tempFile = new File(FileUtils2.getTempDir(),
                                        "worker_task_pic_exif.jpg");
                                ImageUtils.resizeImageFile(request.path, tempFile.getPath(), -1, -1);
                                decodePath = tempFile.getPath();
                                preProcessed = true;
                            }
                        }

                        // Two decodes: the full image at its natural size (-1, -1), and a second
                        // sampled to width and height as the thumbnail.
                        Bitmap temp = ImageUtils.decodeSampledFile(decodePath, -1, -1);
                        image = temp;

                        try {
                            thumbnail = ImageUtils.decodeSampledFile(decodePath, request.width, request.height);
                            if (temp != null) {
                                if (preProcessed && decodePath != null) {
                                    ImageUtils.saveBitmapToFile(temp, decodePath, false);
                                }
                            }
                            if (thumbnail != null) {
                                // custom_thumb is still set only when a custom thumbnail was
                                // wanted but couldn't be loaded, so the fresh thumbnail is saved
                                // there for next time.
                                if (thumbnail != null && custom_thumb != null) {
                                    ImageUtils.saveBitmapToFile(thumbnail, custom_thumb, false);
                                }
                            }
                        } catch (Exception e) {
                            //do nothing
                        }
                    } else {
                        image = thumbnail;
                    }
                } else {
                    // Non-plain JPEGs with a rotating orientation are rewritten in place before a
                    // single sampled decode.
                    if (FileUtils2.isReadableFile(request.path) && request.path.endsWith(".jpg")) {
                        if (new ExifInterface(request.path).getAttributeInt("Orientation",
                                ExifInterface.ORIENTATION_NORMAL) > ExifInterface.ORIENTATION_NORMAL) {
                            ImageUtils.resizeImageFile(request.path, request.path, -1, -1);
                        }
                    }

                    image = ImageUtils.decodeSampledFile(request.path, request.width, request.height);
                }
            } catch (Exception e) {
                // do nothing
            }

            // When decoding produced nothing, the placeholder resource becomes the image, unless
            // placeholderId is -1.
            if (image == null && request.placeholderId != -1) {
                Resources res = resolveResources(context);
                image = BitmapFactory.decodeResource(res, request.placeholderId);
            }

            if (image != null)
                request.image = image;

            if (thumbnail != null)
                request.thumbnail = thumbnail;

            // The copy is cached whatever the outcome, so a failed load is remembered under the
            // same key; with no image its cache weight is 0.
            updateCache(request);

            return image;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task drops its request and leaves the view to the task that replaced it.
            if (isCancelled()) {
                request = null;

                return;
            }

            try {
                final ImageView imageView = viewRef.get();
                final BitmapLoadTask bitmapWorkerTask = getBitmapTask(imageView);
                // The view may have been reused for another request, and only the task its
                // AsyncDrawable still names may touch it. A collected view gives a null task and
                // is skipped.
                if (this == bitmapWorkerTask) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                        // A placeholder bitmap from a missing or failed request is tinted with the
                        // tab colour and keeps that tint.
                        if (request.missing || request.failed) {
                            imageView.setColorFilter(MainActivity.getTabColor(false));
                            return;
                        }
                    } else {
                        // With no bitmap at all, the caption or placeholder is shown as it is for
                        // a missing request.
                        final TextView textView = textViewRef.get();
                        applyPlaceholder(imageView, textView, request);
                        return;
                    }

                    imageView.setColorFilter(null);
                }
            } catch (Exception e) {
                //do nothing
            }
        }

        /**
         * The task works on its own copy, so the image and thumbnail it sets land on that copy and
         * in the cache, not on the caller's object.
         */
        public void setRequest(ImageRequest request) {
            this.request = new ImageRequest(request);
        }
    }
}
