/*
 * Reads and copies image metadata for the croppers with ExifInterface, resolves a uri to a local
 * File, and checks that a path holds a decodable image. The rotation, copy and resolve methods
 * catch their exceptions and end in a neutral result: 0, nothing copied, or null.
 */
package com.pelvino.triton.crop;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;

/**
 * Orientation and EXIF helpers for the croppers.
 */
public class ExifHelper {

    /**
     * copyExif carries over only these tags; orientation is not among them.
     */
    private static final String[] COPIED_TAGS = {
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
            ExifInterface.TAG_FLASH, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_WHITE_BALANCE
    };

    /** The rotation in degrees that the file's EXIF orientation asks for; 0 when unknown. */
    public static int getExifRotation(File file) {
        if (file == null) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            // Only the plain rotations map to degrees. Flipped or transposed orientations, a
            // missing tag and a file ExifInterface cannot read all give 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /** Copies the common tags from source to destination; a missing file copies nothing. */
    public static void copyExif(File source, File destination) {
        if (source == null || destination == null) {
            return;
        }
        try {
            ExifInterface in = new ExifInterface(source.getAbsolutePath());
            ExifInterface out = new ExifInterface(destination.getAbsolutePath());
            // A tag absent from the source leaves the destination's value as it was.
            for (String tag : COPIED_TAGS) {
                String value = in.getAttribute(tag);
                if (value != null) {
                    out.setAttribute(tag, value);
                }
            }
            // saveAttributes rewrites the destination file. Any failure along the way is
            // swallowed, and the destination may then be left unchanged.
            out.saveAttributes();
        } catch (Exception ignored) {
        }
    }

    /** The local file behind uri: a file uri directly, a content uri through its DATA column. */
    public static File resolveFile(Activity activity, ContentResolver resolver, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // The path is used as given, without checking that the file exists.
            return new File(uri.getPath());
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // try-with-resources closes the cursor, and only its first row is read. A missing
            // cursor, no rows, a null DATA value or a query error all return null.
            try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return new File(cursor.getString(0));
                }
            } catch (Exception ignored) {
            }
        }
        // Any other scheme, such as http, gives null.
        return null;
    }

    public static File getFileFromUri(Activity activity, ContentResolver resolver, Uri uri) {
        return resolveFile(activity, resolver, uri);
    }

    /** True when uri is a readable image file that the cropper can open. */
    public static boolean canCrop(Uri uri, ImageView view) {
        // The uri's path is read as a file path, whatever its scheme.
        if (uri == null || uri.getPath() == null || !new File(uri.getPath()).isFile()) {
            return false;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Reads only the image header, so no pixels are allocated. A file that cannot be decoded
        // leaves outWidth and outHeight non-positive.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri.getPath(), opts);
        return opts.outWidth > 0 && opts.outHeight > 0;
    }

    public static boolean prepareCrop(Uri uri, ImageView view) {
        return canCrop(uri, view);
    }
}
