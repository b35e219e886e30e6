package com.pelvino.triton.filecache;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.pelvino.triton.apputils.FileUtils2;

import java.security.MessageDigest;

public class FileUtils {

    /**
     * Load the application icon from an application package file(.apk)
     *
     * @param apkPath Path to the package
     * @param context The current context
     * @return Application icon
     */
    public static Bitmap getApkIcon(String apkPath, Context context) {

        PackageManager pm = context.getPackageManager();

        // Null when the archive can't be parsed, which leads to the null return below.
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);

        if (info != null) {

            ApplicationInfo appInfo = info.applicationInfo;
            // Pointing both source paths at the archive lets loadIcon read the icon from the APK
            // file itself, not from an installed package.
            appInfo.sourceDir = apkPath;
            appInfo.publicSourceDir = apkPath;

            // A BitmapDrawable icon is returned directly; any other drawable type is drawn onto a
            // new bitmap of its intrinsic size (at least 1x1, as a colour has none).
            Drawable icon = appInfo.loadIcon(pm);
            if (icon instanceof BitmapDrawable) return ((BitmapDrawable) icon).getBitmap();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
            return bitmap;

        } else {

            return null;
        }
    }

    /**
     * The constants are lowercase so that parseFileType can match them against lowercase strings.
     */
    public enum FileType {

        application,

        image,

        video,

        audio,

        file

    }

    public static FileType parseFileType(String more) {

        try {

            // valueOf is case-sensitive and throws on a null or unknown name, so "image" gives
            // image, while "Image" or null falls through to FileType.file.
            return FileType.valueOf(more);

        } catch (Exception ignored) {

        }

        return FileType.file;
    }

    public static String getMimeType(String path) {

        String type = "";

        if (path != null) {

            path = path.toLowerCase();

            String extension = MimeTypeMap.getFileExtensionFromUrl(path);

            if (TextUtils.isEmpty(extension)) {

                extension = FileUtils2.getFileExtension(path);
            }

            if (!TextUtils.isEmpty(extension)) {

                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }

            if (type == null) type = "*/*";

            type.toLowerCase();
        }

        return type;
    }

    public static String md5Hash(String str) {

        try {

            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the same path always hashes to the
            // same key on a given device.
            digest.update(str.getBytes());
            byte[] hashInBytes = digest.digest();

            // Convert the digest bytes to hex (without zero padding)
            StringBuffer sb = new StringBuffer();

            for (byte hashInByte : hashInBytes) {

                // The mask turns a negative byte into 0..255, so -1 becomes "ff". A byte of 5 is
                // written as "5", not "05", so results can be shorter than 32 characters.
                sb.append(Integer.toHexString(0xFF & hashInByte));
            }

            return sb.toString();

        } catch (Exception ignored) {

            // Any failure yields an empty string rather than an exception.
            return "";
        }
    }
}
