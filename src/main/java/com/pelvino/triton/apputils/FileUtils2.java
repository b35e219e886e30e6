/*
 * Manages the app's folder tree on external storage and offers plain file helpers for copying,
 * deleting, naming, extensions, MIME types, sizes and durations. It also runs four background
 * pipelines: URL thumbnail downloads, local file thumbnails, link-preview downloads and
 * copy-then-send of picked media. Each pipeline is a static list drained by at most one AsyncTask
 * at a time. A queue call starts a task only when none exists or the last one has cleared its
 * running flag, which happens in onPostExecute. initFolders sets the root and the final folder
 * names, so every path getter depends on it having run first.
 */
package com.pelvino.triton.apputils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import androidx.exifinterface.media.ExifInterface;

import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.AppController;
import com.pelvino.triton.ChatViewController;
import com.pelvino.triton.SettingsManager;
import com.pelvino.triton.CallHelper;
import com.pelvino.triton.ContactsPickerFragment;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.mystatus.MyStatusHelper;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileUtils2 {
    /**
     * Prefixed to the caller label passed to refreshMessages when a file-thumbnail batch finishes.
     */
    private static final String logTag = "g0";
    /**
     * These folder names are not final because renameFolders prefixes each of them with the app
     * name, e.g. "Images" becomes "Triton Images".
     */
    private static String imagesDirName = "Images";
    private static String audiosDirName = "Audios";
    private static String videosDirName = "Videos";
    private static String docsDirName = "Docs";
    private static String whiteboardDirName = "Whiteboard";
    private static String sentDirName = "Sent";
    /**
     * Created under the root by initFolders; ".tmp" is the folder getTempDir returns and holds
     * downloads, copies and thumbnails.
     */
    private static final String[] hiddenDirNames = {".tmp", ".Statuses"};
    /**
     * Captures the field values at class load; renameFolders rewrites the entries in place so they
     * stay equal to the renamed fields.
     */
    private static final String[] dirNames = {imagesDirName, audiosDirName, videosDirName, docsDirName, whiteboardDirName};
    /**
     * Default root until initFolders replaces it with the folder for the given app name.
     */
    private static String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Triton/";
    /**
     * Indexed by the power of 1024 that formatSize computes, so index 2 means MB.
     */
    private static final String[] sizeUnits = {"B", "KB", "MB", "GB", "TB"};
    /**
     * Pairs of (source URL, target path), drained in order by ThumbDownloadTask.
     */
    private static final ArrayList<Pair<String, String>> thumbQueue = new ArrayList<>();
    private static ThumbDownloadTask thumbTask = null;
    /**
     * Pairs of (target thumbnail path, source path); the order is the reverse of thumbQueue.
     */
    private static final ArrayList<Pair<String, String>> fileQueue = new ArrayList<>();
    private static FileThumbTask fileTask = null;
    /**
     * Pairs of (target path, message). Only one DownloadTask runs at a time, and each finished
     * task starts the next through startNextDownload.
     */
    private static final ArrayList<Pair<String, ChatHelper.ChatMessage>> downloadQueue = new ArrayList<>();
    private static DownloadTask downloadTask = null;
    /**
     * Guarded by synchronizing on itself, because queueMedia adds on the caller's thread while
     * MediaProcessTask removes on its worker thread.
     */
    private static final ArrayList<ChatHelper.FileItem> mediaQueue = new ArrayList<>();
    private static MediaProcessTask mediaTask = null;
    /**
     * Filled by the worker thread and emptied on the main thread in onPostExecute.
     */
    private static final List<ChatHelper.FileItem> doneMediaQueue = new ArrayList<>();

    /**
     * The message is one of "valid path", "already:<state>", "failed" or "completed"; pageTitle is
     * non-null only for "completed".
     */
    public interface DownloadCallback {
        void onResult(String message, ChatHelper.ChatMessage item, String pageTitle);
    }

    /**
     * Order matters: rootPath must be set before renameFolders, which renames folders under it,
     * and the name fields must be renamed before the loops below build paths. With appName
     * "Triton" the images folder ends up as root + "Triton Images/Triton Sent/". Existing folders
     * are left as they are, and mkdirs results are not checked.
     */
    public static void initFolders(String appName) {
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), appName);

        if (!folder.exists()) {
            folder.mkdirs();
        }

        rootPath = folder.getAbsolutePath() + "/";

        renameFolders(appName);

        for (String dirName : hiddenDirNames) {
            File dir = new File(rootPath, dirName);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }

        for (String dirName : dirNames) {
            File dir = new File(rootPath, dirName);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // Compares against the already prefixed fields, which match the rewritten dirNames
            // entries. Only the whiteboard folder gets no Sent subfolder.
            if (dirName.equals(imagesDirName) ||
                    dirName.equals(audiosDirName) ||
                    dirName.equals(videosDirName) ||
                    dirName.equals(docsDirName)) {
                File sentDir = new File(dir.getAbsolutePath() + "/", sentDirName);
                if (!sentDir.exists()) {
                    sentDir.mkdirs();
                }
            }
        }
    }

    /**
     * Replaces any existing file. Returns true only when the write and the close both succeed; any
     * exception yields false.
     */
    public static boolean writeBytes(String filePath, byte[] byteArray) {
        boolean result = false;

        try {
            File file = new File(filePath);
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(byteArray);
            }
            result = true;
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Only mediaQueue is cleared under its lock; doneMediaQueue is cleared without it.
     */
    public static void clearMediaQueues() {
        synchronized (mediaQueue) {
            mediaQueue.clear();
        }
        doneMediaQueue.clear();
    }

    public static void clearThumbQueue() {
        thumbQueue.clear();
    }

    public static void clearFileQueue() {
        fileQueue.clear();
    }

    /**
     * DST_IN with a colour whose alpha is newAlpha keeps each destination pixel scaled by
     * newAlpha/255, so 255 leaves the pixels unchanged. A mutable source is changed in place and
     * returned; an immutable one is first copied to a mutable ARGB_8888 bitmap.
     */
    public static Bitmap applyAlpha(Bitmap source, int newAlpha) {
        Bitmap alphaBitmap = source;
        if(!alphaBitmap.isMutable()) {
            alphaBitmap=source.copy(Bitmap.Config.ARGB_8888, true);
        }
        Canvas canvas = new Canvas(alphaBitmap);
        // Puts the alpha in the top byte and leaves RGB at zero, e.g. 128 gives 0x80000000.
        canvas.drawColor((newAlpha & 0xFF) << 24, PorterDuff.Mode.DST_IN);
        return alphaBitmap;
    }

    // Prefixes the media folder names with the app name, once.
    public static void renameFolders(String appName) {
        // Stops a second call from prefixing again, because after the first run each name such as
        // "Triton Images" already contains the app name.
        if (audiosDirName.contains(appName) &&
                videosDirName.contains(appName) &&
                imagesDirName.contains(appName) &&
                docsDirName.contains(appName) &&
                whiteboardDirName.contains(appName)) {
            return;
        }

        // Moves folders that exist on disk from the old names to the prefixed names under the
        // current rootPath; the renameTo result is not checked.
        for (String dirName : dirNames) {
            File folder = new File(rootPath, dirName);
            if (folder.exists()) {
                folder.renameTo(new File(rootPath, appName.concat(" ").concat(dirName)));
            }
        }

        audiosDirName = appName.concat(" ").concat(audiosDirName);
        videosDirName = appName.concat(" ").concat(videosDirName);
        imagesDirName = appName.concat(" ").concat(imagesDirName);
        docsDirName = appName.concat(" ").concat(docsDirName);
        whiteboardDirName = appName.concat(" ").concat(whiteboardDirName);
        // sentDirName has no entry in dirNames, so it is prefixed only in memory and no folder is
        // renamed for it here.
        sentDirName = appName.concat(" ").concat(sentDirName);

        // Updated so the loop in initFolders creates and checks the prefixed folders.
        for (int i = 0; i < dirNames.length; i++) {
            dirNames[i] = appName.concat(" ").concat(dirNames[i]);
        }
    }

    /**
     * Copying a path onto itself reports success without touching the file, and a missing source
     * gives false. Bytes are copied in 1 KB chunks until read returns zero or less. Any exception
     * during the copy gives false, while errors from close are ignored. The early returns still
     * run the finally block, where both streams are null.
     */
    public static boolean copyFile(String fromPath, String toPath) {
        InputStream in = null;
        OutputStream out = null;

        try {
            if (fromPath.equals(toPath)) {
                return true;
            }

            if (!new File(fromPath).exists()) {
                return false;
            }

            in = new FileInputStream(fromPath);
            out = new FileOutputStream(toPath);

            byte[] buffer = new byte[1024];
            int read;

            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (Exception ignored) {
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignored) {
            }
        }

        return true;
    }

    /**
     * Returns null unless the source file is readable. A path already containing "thumb_" is
     * returned as it is. A name containing "custompic" in any case maps to a temp-folder
     * thumbnail, e.g. "CustomPic_1.jpg" gives temp + "thumb_CustomPic_1.jpg". Only a lowercase
     * ".jpg" ending keeps .jpg; anything else gets .png.
     */
    public static String getCustomThumbPath(String path) {
        if (!isReadableFile(path)) {
            return null;
        }

        if (path.contains("thumb_")) {
            return path;
        }

        String fileName = getFileName(path);
        String baseName = stripExtension(fileName);

        if (fileName != null && fileName.toLowerCase().contains("custompic")) {
            String ext = fileName.endsWith(".jpg") ? ".jpg" : ".png";
            return getTempDir() + "thumb_" + baseName + ext;
        }

        return null;
    }

    /**
     * Scans the temp folder instead of building the name, so a thumbnail is found whichever
     * extension it was saved with, even when the source file no longer exists. Only names
     * containing "custompic" match.
     */
    public static String findCustomThumb(String gifPath) {
        File folder = new File(getTempDir());
        File[] children = folder.listFiles();

        if (children == null || children.length == 0) {
            return null;
        }

        for (File file : children) {
            String name = file.getName();
            if (stripExtension(name).equals("thumb_" + stripExtension(getFileName(gifPath))) && name.toLowerCase().contains("custompic")) {
                return file.getAbsolutePath();
            }
        }

        return null;
    }

    /**
     * Decodes the whole image, then picks a 128-pixel square unless either half-dimension is under
     * 128, in which case it uses 64. For example 300x200 has a half-height of 100, which gives
     * 64x64. extractThumbnail crops to the centre. The result is written as PNG at quality 100.
     * Any failure is swallowed and leaves no file or only part of one.
     */
    public static void createThumbnail(String sourcePath, String targetPath) {
        try {
            Bitmap bitmap;
            try (InputStream stream = new FileInputStream(sourcePath)) {
                bitmap = BitmapFactory.decodeStream(stream);
            }
            if (bitmap == null) {
                return;
            }

            float maxSize = 128;
            float halfWidth = bitmap.getWidth() / 2.0f;
            float halfHeight = bitmap.getHeight() / 2.0f;
            if (halfWidth < maxSize || halfHeight < maxSize) {
                maxSize = 64;
            }

            bitmap.setHasAlpha(true);
            Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap,
                    Math.round(maxSize),
                    Math.round(maxSize));

            // This runs after the thumbnail has been taken from the bitmap as decoded. Any
            // orientation above normal passes the source path as both input and output to
            // ImageUtils.resizeImageFile.
            ExifInterface exif = new ExifInterface(sourcePath);
            int orientation = exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
            if (orientation > ExifInterface.ORIENTATION_NORMAL) {
                ImageUtils.resizeImageFile(sourcePath, sourcePath, -1, -1);
            }

            Bitmap finalBitmap = applyAlpha(thumb, 255);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] data = baos.toByteArray();

            FileOutputStream fos = new FileOutputStream(targetPath);
            fos.write(data);
            fos.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * getCustomThumbPath gives null for unreadable or non-custom files, and deleteFile then
     * returns false.
     */
    public static boolean deleteCustomThumb(String gifPath) {
        if (gifPath == null) {
            return false;
        }
        return deleteFile(getCustomThumbPath(gifPath));
    }

    /**
     * Unlike deleteCustomThumb, this finds the thumbnail by scanning the folder, so it works after
     * the source file is gone.
     */
    public static boolean deleteFoundCustomThumb(String gifPath) {
        if (gifPath == null) {
            return false;
        }
        return deleteFile(findCustomThumb(gifPath));
    }

    /**
     * Returns -1 for an empty path, 0 when the folder does not exist, and otherwise the number of
     * direct children deleted. Subfolders that still hold files fail to delete and are not
     * counted. The folder itself is then removed only if it ended up empty, and the count does not
     * show whether that worked.
     */
    public static int deleteDirectoryContents(String dirPath) {
        int filesDeleted = -1;

        if (TextUtils.isEmpty(dirPath)) {
            return filesDeleted;
        }

        filesDeleted = 0;

        try {
            File dir = new File(dirPath);

            if (dir.exists() && dir.isDirectory()) {
                String[] children = dir.list();
                if (children != null) {
                    for (String child : children) {
                        File next = new File(dirPath, child);
                        if (next.delete()) {
                            filesDeleted++;
                        }
                    }
                }

                dir.delete();
            }
        } catch (Exception ignored) {
        }

        return filesDeleted;
    }

    /**
     * Null, blank or missing paths give false.
     */
    public static boolean deleteFile(String filePath) {
        boolean deleted = false;

        try {
            if (filePath != null && filePath.trim().length() != 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    deleted = file.delete();
                }
            }
        } catch (Exception ignored) {
            return false;
        }

        return deleted;
    }

    /**
     * Does nothing while a task is running. Otherwise it discards null entries and entries already
     * finished or in error, then starts the first pending one. The callback passed here, not the
     * one given when the entry was queued, is the one the new task reports to.
     */
    private static void startNextDownload(DownloadCallback callback) {
        if (downloadTask == null || !downloadTask.running) {
            while (downloadQueue.size() != 0) {
                Pair<String, ChatHelper.ChatMessage> next = downloadQueue.remove(0);
                if (next != null && next.second != null &&
                        isDownloadPending(next.second.linkMessage)) {
                    downloadTask = new DownloadTask(next, callback);
                    downloadTask.execute();
                    break;
                }
            }
        }
    }

    /**
     * Pending means the link has reached neither Error nor Finish.
     */
    private static boolean isDownloadPending(LinkMessage linkMessage) {
        return linkMessage.state != LinkMessage.LinkState.Error &&
                linkMessage.state != LinkMessage.LinkState.Finish;
    }

    private static boolean isEmptyString(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Reads exactly length bytes in 8 KB reads capped by what remains; for 20000 bytes that is
     * 8192, 8192 and then 3616. A stream that ends early throws EOFException and the partial file
     * is deleted. A negative length throws before the target is opened. The input is closed on
     * every path.
     */
    private static void saveStream(InputStream input, File target, int length) throws IOException {
        try {
            if (length < 0) {
                throw new IOException("Unknown content length");
            }
            OutputStream output = new FileOutputStream(target);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                int remaining = length;
                while (remaining > 0) {
                    int read = input.read(buffer, 0, Math.min(buffer.length, remaining));
                    if (read < 0) {
                        throw new EOFException();
                    }
                    output.write(buffer, 0, read);
                    remaining -= read;
                }
                output.flush();
                complete = true;
            } finally {
                output.close();
                if (!complete) {
                    target.delete();
                }
            }
        } finally {
            input.close();
        }
    }

    /**
     * When skipCopy is set, items carrying their own skipCopy flag are marked as already copied,
     * so the worker passes them straight to sending. Adding and starting happen under the lock. A
     * task that has left its loop but not yet run onPostExecute still counts as running, and its
     * restart check picks up items added in that window.
     */
    public static void queueMedia(List<ChatHelper.FileItem> copyItems, boolean skipCopy) {
        if (copyItems.size() == 0) {
            return;
        }

        if (skipCopy) {
            for (ChatHelper.FileItem item : copyItems) {
                if (item.skipCopy) {
                    item.copied = true;
                }
            }
        }

        synchronized (mediaQueue) {
            mediaQueue.addAll(copyItems);

            if (mediaTask == null || !mediaTask.running) {
                mediaTask = new MediaProcessTask();
                mediaTask.execute();
            }
        }
    }

    /**
     * Returns the path unchanged if it is free; otherwise it tries numbered variants before the
     * extension, e.g. "/a/pic.jpg" becomes "/a/pic_1.jpg", then "/a/pic_2.jpg". A path without an
     * extension gets "_1", "_2" appended to the end. The extension is taken from the whole path
     * string.
     */
    public static String uniqueFilePath(String filePath) {
        String ext = getFileExtension(filePath);
        if (!TextUtils.isEmpty(ext)) {
            String suffix = "." + ext;
            String basePath = filePath.substring(0, filePath.length() - suffix.length());
            String candidate = basePath + suffix;

            if (!new File(candidate).exists()) {
                return candidate;
            }

            int count = 0;
            while (true) {
                count++;
                candidate = basePath + "_" + count + suffix;
                if (!new File(candidate).exists()) {
                    return candidate;
                }
            }
        }

        if (!new File(filePath).exists()) {
            return filePath;
        }

        int count = 0;
        while (true) {
            count++;
            String candidate = filePath + "_" + count;
            if (!new File(candidate).exists()) {
                return candidate;
            }
        }
    }

    /**
     * The preview image goes to temp + message id + ".jpg". An existing file reports "valid path",
     * and a link already in Finish or Error reports "already:" plus the state. A target already
     * queued, matched case-insensitively, returns silently with no callback. Every case except a
     * null message returns the path, even when the file does not exist yet.
     */
    public static String queueDownload(ChatHelper.ChatMessage item, DownloadCallback callback) {
        if (item == null || item.linkMessage == null) {
            return null;
        }

        String targetPath = getTempDir() + item.id + ".jpg";
        if (isReadableFile(targetPath)) {
            callback.onResult("valid path", item, null);
            return targetPath;
        }

        if (!isDownloadPending(item.linkMessage)) {
            callback.onResult("already:" + item.linkMessage.state, item, null);
            return targetPath;
        }

        for (int i = 0; i < downloadQueue.size(); i++) {
            if (downloadQueue.get(i).first.equalsIgnoreCase(targetPath)) {
                return targetPath;
            }
        }

        downloadQueue.add(new Pair<>(targetPath, item));
        startNextDownload(callback);

        return targetPath;
    }

    /**
     * Returns null for an empty URL. Otherwise it returns the target path at once, before any
     * download, and queues the URL only if that file is not readable yet; an entry already in the
     * queue is not checked for.
     */
    public static String queueThumbnail(String fileName, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        String targetPath = getTempDir() + fileName + ".jpg";
        if (!isReadableFile(targetPath)) {
            thumbQueue.add(new Pair<>(url, targetPath));
            if (thumbTask == null || !thumbTask.running) {
                thumbTask = new ThumbDownloadTask();
                thumbTask.execute();
            }
        }

        return targetPath;
    }

    /**
     * The cached map picture of a shared location: queued for download from url, or with no url
     * the picture already fetched, if any.
     */
    public static String getLocationSnapshotPath(String fileName, String url) {
        if (!TextUtils.isEmpty(url)) {
            return queueThumbnail(fileName, url);
        }
        String path = getTempDir() + fileName + ".jpg";
        return isReadableFile(path) ? path : null;
    }

    /**
     * The target name comes from CallHelper and the source is the attachment path, so
     * item.attachment must be non-null. FileThumbTask later builds the thumbnail.
     */
    public static String queueChatFileThumb(ChatHelper.ChatMessage item) {
        String targetPath = CallHelper.getThumbnailPath(item);
        if (!isReadableFile(targetPath)) {
            fileQueue.add(new Pair<>(targetPath, item.attachment.path));
            if (fileTask == null || !fileTask.running) {
                fileTask = new FileThumbTask();
                fileTask.execute();
            }
        }

        return targetPath;
    }

    /**
     * Same as queueChatFileThumb except that CallHelper.getThumbnailTargetPath names the target.
     */
    public static String queueChatFileThumbAlt(ChatHelper.ChatMessage item) {
        String targetPath = CallHelper.getThumbnailTargetPath(item);
        if (!isReadableFile(targetPath)) {
            fileQueue.add(new Pair<>(targetPath, item.attachment.path));
            if (fileTask == null || !fileTask.running) {
                fileTask = new FileThumbTask();
                fileTask.execute();
            }
        }

        return targetPath;
    }

    /**
     * The thumbnail goes to the docs folder as "mystatus" + id + "_thumbnail.jpg". FileThumbTask
     * treats the url as a local file path and skips the entry when no file exists there.
     */
    public static String queueStatusThumbnail(String statusId, String url) {
        String targetPath = getDocsDir() + "mystatus" + statusId + "_thumbnail.jpg";
        if (!isReadableFile(targetPath)) {
            fileQueue.add(new Pair<>(targetPath, url));
            if (fileTask == null || !fileTask.running) {
                fileTask = new FileThumbTask();
                fileTask.execute();
            }
        }

        return targetPath;
    }

    public static String getRootPath() {
        return rootPath;
    }

    /**
     * Like every getter here, this reads rootPath and the name fields at call time, so calls
     * before initFolders give the default root and unprefixed names.
     */
    public static String getImagesDir() {
        return rootPath + imagesDirName + "/";
    }

    public static String getSentImagesDir() {
        return getImagesDir() + sentDirName + "/";
    }

    public static String getAudiosDir() {
        return rootPath + audiosDirName + "/";
    }

    public static String getSentAudiosDir() {
        return getAudiosDir() + sentDirName + "/";
    }

    public static String getVideosDir() {
        return rootPath + videosDirName + "/";
    }

    public static String getSentVideosDir() {
        return getVideosDir() + sentDirName + "/";
    }

    public static String getDocsDir() {
        return rootPath + docsDirName + "/";
    }

    public static String getSentDocsDir() {
        return getDocsDir() + sentDirName + "/";
    }

    public static String getTempDir() {
        return rootPath + ".tmp/";
    }

    /**
     * These thumbnail folders sit inside the temp folder, and initFolders does not create them.
     */
    public static String getImageThumbnailDir() {
        return getTempDir() + imagesDirName + "/";
    }

    public static String getVideoThumbnailDir() {
        return getTempDir() + videosDirName + "/";
    }

    public static String getAudioThumbnailDir() {
        return getTempDir() + audiosDirName + "/";
    }

    public static String getFileThumbnailDir() {
        return getTempDir() + docsDirName + "/";
    }

    /**
     * The thumbnail beside a media file: "mystatus7.mp4" in a folder gives
     * "mystatus7_thumbnail.jpg" in the same folder.
     */
    public static String getThumbnailPath(String mediaPath, String mediaName) {
        File parent = new File(mediaPath).getParentFile();
        // A path with no folder part has no parent, so the result is just the stripped name plus
        // the suffix.
        return (parent == null ? "" : parent.getPath() + "/") + stripExtension(mediaName) + "_thumbnail.jpg";
    }

    /**
     * The local path of a picked or shared file. A file Uri gives its path, a media content Uri
     * the path in its data column; any other content is copied to the temp folder first.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // A missing data column, an unreadable path or any query failure falls through to copying
        // the content.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                String path = index < 0 ? null : cursor.getString(index);
                if (isReadableFile(path)) {
                    return path;
                }
            }
        } catch (Exception ignored) {
        }
        return copyStreamToFile(context, uri, null);
    }

    /**
     * Copies the content behind the Uri into the temp folder under its display name, with an
     * extension from the content type (or the share intent's type) when the name has none.
     * Gives the copy's path, or null when nothing could be read.
     */
    public static String copyStreamToFile(Context context, Uri uri, Intent shareIntent) {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String displayName = cursor.getString(0);
                // Keeping only the part after the last slash means the copy always lands directly
                // in the temp folder.
                name = displayName == null ? null : new File(displayName).getName();
            }
        } catch (Exception ignored) {
        }
        if (TextUtils.isEmpty(name)) {
            // The timestamp name is used when the provider gives no display name.
            name = "shared_" + System.currentTimeMillis();
        }
        if (TextUtils.isEmpty(getFileExtension(name))) {
            String type = context.getContentResolver().getType(uri);
            if (type == null && shareIntent != null) {
                type = shareIntent.getType();
            }
            String ext = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            if (!TextUtils.isEmpty(ext)) {
                name += "." + ext;
            }
        }
        // uniqueFilePath keeps an earlier copy with the same name from being overwritten, and
        // mkdirs covers a temp folder that was removed.
        File target = new File(uniqueFilePath(getTempDir() + name));
        target.getParentFile().mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            // openInputStream may return null, in which case the copy is abandoned and null is
            // returned.
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // Only IOException is caught here; any other exception from the resolver reaches the
            // caller.
            return null;
        }
        return target.getAbsolutePath();
    }

    public static String getWhiteboardDir() {
        return rootPath + whiteboardDirName + "/";
    }

    /**
     * Builds a Sent-folder path with a type prefix, a millisecond timestamp in yyyyMMdd-HHmmssSSS
     * form and the source's extension, e.g. an FtImage from "photo.png" gives Sent images + "IMG-"
     * + timestamp + ".png". An empty source or type None gives the Sent images folder plus raw
     * milliseconds with no extension. Any type other than the four file types gives null. A source
     * without an extension ends in a bare dot.
     */
    public static String buildMediaFileName(ChatHelper.MessageType messageType, String sourcePath) {
        if (TextUtils.isEmpty(sourcePath) || messageType == ChatHelper.MessageType.None) {
            return getSentImagesDir() + System.currentTimeMillis();
        }

        String baseNamePath = "";
        switch (messageType) {
            case FtImage:
                baseNamePath = getSentImagesDir() + "IMG-";
                break;
            case FtAudio:
                baseNamePath = getSentAudiosDir() + "AUD-";
                break;
            case FtVideo:
                baseNamePath = getSentVideosDir() + "VID-";
                break;
            case FtFile:
                baseNamePath = getSentDocsDir() + "DOC-";
                break;
            default:
                return null;
        }

        String ext = getFileExtension(getFileName(sourcePath));
        baseNamePath += AppUtils.formatCustom("yyyyMMdd-HHmmssSSS", System.currentTimeMillis());

        if (TextUtils.isEmpty(baseNamePath)) {
            baseNamePath += System.currentTimeMillis();
        }

        return baseNamePath + "." + ext;
    }

    /**
     * Matches case-insensitively and knows only spreadsheet, presentation and PDF extensions;
     * everything else, including word-processor files, is None. ext must not be null.
     */
    public static ChatHelper.DocumentType getDocType(String ext) {
        if (ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase("xlsx")) {
            return ChatHelper.DocumentType.XLS;
        }
        if (ext.equalsIgnoreCase("ppt") || ext.equalsIgnoreCase("pptx")) {
            return ChatHelper.DocumentType.PPT;
        }
        if (ext.equalsIgnoreCase("pdf")) {
            return ChatHelper.DocumentType.PDF;
        }

        return ChatHelper.DocumentType.None;
    }

    /**
     * A zero-length file counts as unreadable, so the queue methods redo work when they find an
     * empty leftover file.
     */
    public static boolean isReadableFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        File file = new File(filePath);
        return file.exists() && file.length() != 0 && file.canRead();
    }

    /**
     * Returns null when the size is acceptable. A missing file also has size 0 and so gets
     * "Invalid file". The English text is passed through LanguageManager before it is returned.
     */
    public static String validateFileSize(String filePath) {
        String errorMessage = "";
        long size = getFileSize(filePath);

        if (size == 0) {
            errorMessage = "Invalid file";
        } else if (size > MessageHelper.maxFileSizeBytes) {
            errorMessage = "File size is higher than limits";
        } else {
            return null;
        }

        errorMessage = LanguageManager.getLocalized("", errorMessage);
        return errorMessage;
    }

    /**
     * Takes milliseconds. Minutes are zero-padded only when there are hours, and seconds always
     * are: 3,725,000 ms gives 1 h, 2 min and 5 s, so "1:02:05", while 65,000 ms gives "1:05".
     */
    public static String formatDuration(long duration) {
        if (duration <= 0) {
            return "00:00";
        }

        int hours = (int) (duration / (3600 * 1000));
        int rem = (int) (duration % (3600 * 1000));

        int minutes = rem / (60 * 1000);
        rem = rem % (60 * 1000);

        int seconds = rem / 1000;

        String result = "";
        if (hours > 0) {
            result += hours;
            result += ":";

            if (minutes < 10) {
                result += "0";
            }
        }

        result += minutes;
        result += ":";

        if (seconds < 10) {
            result += "0";
        }

        result += seconds;

        return result;
    }

    /**
     * The unit index is floor(log1024(size)): 1536 gives 1.058, so index 1, and 1536/1024 = 1.5
     * gives "1.5 KB". 1023 stays "1,023 B". The pattern groups thousands and keeps at most one
     * decimal.
     */
    public static String formatSize(long size) {
        if (size <= 0) {
            return "0 B";
        }

        int index = (int) (Math.log10(size) / Math.log10(1024));

        String value = new DecimalFormat("#,##0.#").format(
                size / Math.pow(1024, index));

        return value + " " + sizeUnits[index];
    }

    /**
     * A missing file and an empty path both give 0, the same as an empty file.
     */
    public static long getFileSize(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return 0;
        }

        File file = new File(filePath);
        return file.exists() ? file.length() : 0;
    }

    /**
     * Returns the text after the last slash. A trailing slash or no slash leaves the input
     * unchanged, e.g. "dir/" stays "dir/". A null input throws inside the try and comes back as
     * null.
     */
    public static String getFileName(String pathOrName) {
        String result = pathOrName;
        try {
            int cut = result.lastIndexOf("/");
            if (cut >= 0 && (++cut) != result.length()) {
                result = result.substring(cut);
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Takes the text after the last dot, so "a.tar.gz" gives "gz". A leading dot, as in
     * ".nomedia", or a trailing dot gives "".
     */
    public static String getFileExtension(String fileName) {
        if (!isEmptyString(fileName)) {
            int pos = fileName.lastIndexOf(".");
            if (pos > 0 && ++pos < fileName.length()) {
                return fileName.substring(pos);
            }
        }

        return "";
    }

    /**
     * Empty or non-existent paths come back exactly as given.
     */
    public static String getAbsolutePathIfExists(String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        File f = new File(path);
        if (f.exists()) {
            return f.getAbsolutePath();
        } else {
            return path;
        }
    }

    /**
     * Cuts at the last dot, so "a.tar.gz" gives "a.tar", while names starting with their only dot,
     * such as ".hidden", are kept whole.
     */
    public static String stripExtension(String fileName) {
        if (isEmptyString(fileName)) {
            return fileName;
        }

        int pos = fileName.lastIndexOf(".");
        if (pos > 0) {
            fileName = fileName.substring(0, pos);
        }

        return fileName;
    }

    /**
     * Unreadable or empty files give "" even when their name has an extension.
     */
    public static String getPathExtension(String filePath) {
        if (!isReadableFile(filePath)) {
            return "";
        }

        String name = getFileName(filePath);
        return getFileExtension(name);
    }

    /**
     * Gives -1 for an unreadable file and 0 if the retriever throws; otherwise it returns the
     * metadata string parsed by StringUtils.toLong with -1 as the fallback. The retriever is
     * always released.
     */
    public static long getVideoDuration(String filePath) {
        if (!isReadableFile(filePath)) {
            return -1;
        }

        long duration = 0;

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(filePath);
            String time = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            duration = StringUtils.toLong(time, -1);
        } catch (Exception ignored) {
        } finally {
            try {
                mmr.release();
            } catch (Exception ignored) {
            }
        }

        return duration;
    }

    public static String getVideoDurationText(String filePath) {
        try {
            if (!isReadableFile(filePath)) {
                return "00:00";
            }
            return formatDuration(StringUtils.toLong(getVideoDuration(filePath), -1));
        } catch (Exception ignored) {
        }

        return "00:00";
    }

    /**
     * The path is lowercased first. URLs may skip the readability check by passing localPath
     * false. When MimeTypeMap finds no extension in the string, the last-dot rule is used instead.
     * Unknown types give "", and HEIC/HEIF are patched afterwards.
     */
    public static String getMimeType(String path, boolean localPath) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }

        if (localPath && !FileUtils2.isReadableFile(path)) {
            return "";
        }

        String type = "";
        path = path.toLowerCase();
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);

        if (TextUtils.isEmpty(extension)) {
            extension = getFileExtension(path);
        }

        if (!TextUtils.isEmpty(extension)) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        if (type == null) {
            type = "";
        }

        type = type.toLowerCase();

        return fixHeifMime(extension, type);
    }

    // MimeTypeMap may not know HEIC/HEIF, so the type is built from the extension.
    private static String fixHeifMime(String ext, String mime) {
        ext = ext.toLowerCase();

        if (ext.endsWith("heic")) {
            return "image/" + ext;
        }

        if (ext.endsWith("heif")) {
            return "image/" + ext;
        }

        return mime;
    }

    /**
     * Drains fileQueue, skipping entries with no source or a missing file. Videos get a MINI_KIND
     * frame saved as JPEG at quality 100, and everything else goes through createThumbnail. The
     * single try around the loop means one exception ends the batch and leaves the remaining
     * entries for the next queue call.
     */
    private static class FileThumbTask extends AsyncTask<String, Void, Void> {
        private boolean running = true;

        @Override
        protected Void doInBackground(String... uri) {
            try {
                while (fileQueue.size() != 0) {
                    Pair<String, String> pair = fileQueue.remove(0);
                    String targetPath = pair.first;
                    String filePath = pair.second;

                    if (TextUtils.isEmpty(filePath)) {
                        continue;
                    }

                    File file = new File(filePath);
                    if (!file.exists()) {
                        continue;
                    }

                    String mime = getMimeType(file.getPath(), true);

                    if (mime.contains("video")) {
                        Bitmap bmp = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(),
                                MediaStore.Images.Thumbnails.MINI_KIND);
                        if (bmp != null) {
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                            byte[] byteArray = byteArrayOutputStream.toByteArray();

                            FileOutputStream fos = new FileOutputStream(targetPath);
                            fos.write(byteArray);
                            fos.close();
                        }
                    } else {
                        createThumbnail(file.getAbsolutePath(), targetPath);
                    }
                }
            } catch (Exception ignored) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            running = false;
            // The open chat is refreshed only if nothing was queued while the task was running.
            if (fileQueue.size() == 0 && ChatViewController.isChatActive()) {
                ChatViewController.getInstance().refreshMessages(logTag + "->onPostExecute", false, false, false);
            }
        }
    }

    /**
     * "getpath" as the target is a marker replaced by a generated Sent-folder name. A copy that
     * fails leaves copied false, and onPostExecute then drops the item without sending. Items
     * arriving while the worker loops are picked up by the same run.
     */
    private static class MediaProcessTask extends AsyncTask<Void, Void, Void> {
        private boolean running = true;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                while (true) {
                    ChatHelper.FileItem item;
                    synchronized (mediaQueue) {
                        if (mediaQueue.size() == 0) {
                            break;
                        }
                        item = mediaQueue.remove(0);
                    }
                    if (!item.copied) {
                        if (!TextUtils.isEmpty(item.targetPath) &&
                                item.targetPath.equals("getpath")) {
                            item.targetPath = buildMediaFileName(item.messageType, item.sourcePath);
                        }

                        item.copied = copyFile(item.sourcePath, item.targetPath);
                    }

                    doneMediaQueue.add(item);
                }
            } catch (Exception ignored) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            running = false;

            // Only copied items are sent. Items with sending disabled go to the open chat.
            // Single-recipient broadcasts go through the contacts picker. Other single items
            // become a status file transfer and may open the image preview. Multi-recipient items
            // are sent once per recipient when there are several, or to the open chat otherwise.
            while (doneMediaQueue.size() != 0) {
                ChatHelper.FileItem item = doneMediaQueue.remove(0);

                if (item.copied) {
                    if ((item.sendEnabled)) {
                        if (!item.isMultiRecipient) {
                            if (item.isBroadcast) {
                                ContactsPickerFragment.getInstance().sendMessage(item.isGroup, item.recipient, item.messageType, "", item.targetPath);
                            } else if (!TextUtils.isEmpty(item.targetPath)) {
                                ChatHelper.StatusItem statusItem = MyStatusHelper.createStatusItem(item.targetPath);
                                AppController.getInstance().addFileTransfer(statusItem);

                                // The preview screen receives request code 0, the recipients
                                // joined by commas, a picker flag of true and whether my-status
                                // was selected.
                                if (item.showPreview && AppController.getInstance().getFileTransferCount() != 0) {
                                    HashMap<String, String> params = new HashMap<>();
                                    params.put("requestcode", String.valueOf(0));
                                    params.put("whom", TextUtils.join(",", item.recipients));
                                    params.put("ispicker", String.valueOf(true));
                                    params.put("ismystatusselected", String.valueOf(item.myStatusSelected));
                                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ImagePreview, params);
                                }
                            }
                        } else {
                            if (item.recipients.size() > 1) {
                                // Each recipient is prefixed with 'c' for a contact, anything else for a group.
                                for (String whom : item.recipients) {
                                    // For example "c42" sends to contact "42", while any other
                                    // first letter, as in "g7", sends to group "7".
                                    boolean isGroup = whom.charAt(0) != 'c';
                                    String contactId = whom.substring(1);
                                    ContactsPickerFragment.getInstance().sendMessage(isGroup, contactId, item.messageType, "", item.targetPath);
                                }
                            }else{
                                ChatViewController.getInstance().sendFile(item.messageType, item.targetPath, item.showPreview);
                            }
                        }
                    } else {
                        ChatViewController.getInstance().sendFile(item.messageType, item.targetPath, item.showPreview);
                    }
                }
            }

            // Restarts only if this task is still the current one and items arrived after its loop
            // saw an empty queue, the window queueMedia cannot cover because running was still
            // true.
            synchronized (mediaQueue) {
                if (mediaQueue.size() != 0 && mediaTask == this) {
                    mediaTask = new MediaProcessTask();
                    mediaTask.execute();
                }
            }
        }
    }

    /**
     * Opens the URL twice, once to read the content length and once for the body. An unknown
     * length makes saveStream throw and the entry is skipped. Each entry has its own try, so one
     * failure does not stop the rest.
     */
    private static class ThumbDownloadTask extends AsyncTask<String, Void, Void> {
        private boolean running = true;

        @Override
        protected Void doInBackground(String... uri) {
            while (thumbQueue.size() != 0) {
                Pair<String, String> pair = thumbQueue.remove(0);
                try {
                    String path = pair.first;
                    String targetPath = pair.second;

                    URL url = new URL(path);

                    int imgSize = url.openConnection().getContentLength();

                    File target = new File(targetPath);
                    saveStream(url.openStream(), target, imgSize);
                } catch (Exception ignored) {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            running = false;
        }
    }

    /**
     * Builds one link preview by fetching the page title and an image. item and pageTitle are set
     * on the worker thread and read in onPostExecute.
     */
    private static class DownloadTask extends AsyncTask<String, Void, Void> {
        private String pageTitle;
        private ChatHelper.ChatMessage item = null;
        private boolean running = true;
        private boolean failed = false;
        private final Pair<String, ChatHelper.ChatMessage> pair;
        private final DownloadCallback callback;

        private DownloadTask(Pair<String, ChatHelper.ChatMessage> pair, DownloadCallback callback) {
            this.pair = pair;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(String... uri) {
            try {
                String targetPath = pair.first;
                item = pair.second;

                if (item.linkMessage == null) {
                    return null;
                }
                // The link text may hold surrounding words, so the first URL found is used; when
                // none is found, the whole text is used.
                String url = item.linkMessage.text;
                String extractedUrl = url;
                List<String> urls = LinkUtils.extractUrls(url);
                if (urls.size() != 0) {
                    extractedUrl = urls.get(0);
                }

                if (!extractedUrl.startsWith("https") && !extractedUrl.startsWith("http")) {
                    extractedUrl = "https://" + extractedUrl;
                }

                if (item.linkMessage.state != LinkMessage.LinkState.Error) {
                    // Fetch the page, take its title and the first image as the link preview.
                    Document doc = Jsoup.connect(extractedUrl).get();
                    String title = doc.title();
                    Element image = doc.select("img").first();

                    String imageUrl;
                    // absUrl resolves a relative src against the page address. With no image, the
                    // page's own address after redirects is tried, and the content-type check
                    // below rejects it unless it serves an image.
                    if (image != null && image.hasAttr("src")) {
                        imageUrl = image.absUrl("src");
                    } else {
                        imageUrl = fetchFinalUrl(extractedUrl);
                    }

                    URL getUrl = new URL(imageUrl);
                    URLConnection connection = getUrl.openConnection();
                    int imgSize = connection.getContentLength();
                    String contentType = connection.getContentType();
                    if (imgSize > 0 && (contentType == null || contentType.toLowerCase().startsWith("image/"))) {
                        File target = new File(targetPath);
                        saveStream(getUrl.openStream(), target, imgSize);

                        item.linkMessage.state = LinkMessage.LinkState.Finish;
                    } else {
                        item.linkMessage.state = LinkMessage.LinkState.Error;
                    }

                    pageTitle = title;
                }

            } catch (Exception ex) {
                // Any failure, including Jsoup errors and bad URLs, leaves an empty title, the
                // Error state and the failed flag for onPostExecute.
                pageTitle = "";
                item.linkMessage.state = LinkMessage.LinkState.Error;

                failed = true;
            }

            return null;
        }

        // Follows redirects and returns the URL that was finally reached.
        public String fetchFinalUrl(String url) throws IOException {
            URL requestUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();

            String finalUrl = conn.getURL().toString();

            conn.disconnect();
            return finalUrl;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Replaces the stored message's link with a new LinkMessage carrying the title and
            // final state. "completed" passes the stored message, which may be null, and "failed"
            // passes the task's own copy. Either way the next queued download is started.
            running = false;

            if (item != null) {
                AppController manager = AppController.getInstance();
                ChatHelper.ChatMessage found = manager.findMessage(item.senderNumber, item.groupId, item.id);
                if (found != null && found.linkMessage != null) {
                    found.linkMessage = new LinkMessage(item.id, item.linkMessage.text,
                            pageTitle, item.subtitle, item.linkMessage.state);
                }

                if (callback != null) {
                    if (failed) {
                        callback.onResult("failed", item, null);
                    } else {
                        callback.onResult("completed", found, pageTitle);
                    }
                }

                startNextDownload(callback);
            }
        }
    }

    /**
     * Connects in the constructor, asks for the scan once connected and disconnects when the scan
     * completes. The null MIME type leaves the scanner to judge the file type itself.
     */
    private static class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private final MediaScannerConnection scannerConnection;
        private final File file;

        public MediaScanner(Context context, File file) {
            this.file = file;
            scannerConnection = new MediaScannerConnection(context, this);
            scannerConnection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            scannerConnection.scanFile(file.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            scannerConnection.disconnect();
        }
    }

    /**
     * Runs only when the user's settings ask for chat media to show in the gallery. Constructing
     * the scanner starts the whole connect, scan and disconnect sequence, so the reference is not
     * needed afterwards.
     */
    public static void scanMediaFile(String mediaFilePath) {
        ChatHelper.UserSettings settings = SettingsManager.getInstance().getPrefs();
        if (settings == null || !settings.chat.showInGallery) {
            return;
        }

        MediaScanner mediaScanner = new MediaScanner(MainActivity.getInstance(), new File(mediaFilePath));
    }
}
