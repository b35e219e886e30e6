/*
 * Makes smaller copies of chat images with the Compressor library, using a static context that
 * setContext must supply before either method runs. processImage leaves images no larger than 256
 * pixels on each side untouched and points thumbPath at the original. Larger ones are compressed
 * to a temporary file, copied to thumbPath, and the temporary file is removed. resize always
 * compresses and falls back to a plain copy of the source.
 */
package com.pelvino.triton.apputils;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.pelvino.triton.ChatHelper;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;

public class ImageResizer {
    private static Context appContext;

    public static void processImage(ChatHelper.MediaItem item) {
        try {
            // 300 by 200 pixels counts as large; 256 by 256 does not.
            if (!isLargeImage(item.path)) {
                item.thumbPath = item.path;
                return;
            }
            long t1 = System.currentTimeMillis();
            File compressedImageFile = new Compressor(appContext).compressToFile(new File(item.path));
            long t2 = System.currentTimeMillis();

            // The temporary compressed file is deleted only after a successful copy; if the copy
            // fails it stays where Compressor wrote it.
            if(FileUtils2.copyFile(compressedImageFile.getAbsolutePath(), item.thumbPath)) {
                FileUtils2.deleteFile(compressedImageFile.getAbsolutePath());
            }
            long t3 = System.currentTimeMillis();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes a compressed copy of request.source to request.target. When the image cannot be
     * compressed, the target gets a plain copy, so it exists whenever the source was readable.
     */
    public static void resize(ChatHelper.ResizeRequest request) {
        try {
            File compressed = new Compressor(appContext).compressToFile(new File(request.source));
            // A failed copy falls through to the plain copy below, leaving the compressed file in
            // place.
            if (FileUtils2.copyFile(compressed.getAbsolutePath(), request.target)) {
                FileUtils2.deleteFile(compressed.getAbsolutePath());
                return;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        FileUtils2.copyFile(request.source, request.target);
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    /**
     * inJustDecodeBounds reads only the header dimensions. An unreadable file leaves them at -1,
     * so it counts as small and its own path becomes the thumbnail.
     */
    private static boolean isLargeImage(String filePath) {
        BitmapFactory.Options frameOnlyOptions = new BitmapFactory.Options();
        frameOnlyOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, frameOnlyOptions);

        return (frameOnlyOptions.outHeight > 256 || frameOnlyOptions.outWidth > 256);
    }
}
