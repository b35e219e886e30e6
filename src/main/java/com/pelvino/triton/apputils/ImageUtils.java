/*
 * Static helpers for Android bitmaps and drawables: sampled decoding from files, resources and
 * content URIs, EXIF-aware rotation and saving, tinting, circle and rounded-shape drawables,
 * circular cropping, video duration and thumbnail, and launching a system crop activity. Decoding
 * first reads only the image bounds, derives a sample factor from them, then decodes for real.
 * Methods that need resources, a content resolver or MediaPlayer read appContext, which setContext
 * must set first. Shape sizes go through ScreenUtils.dpToPx, which relies on ScreenUtils.init
 * having stored the density. Many methods swallow exceptions and return null, -1 or false instead.
 */
package com.pelvino.triton.apputils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.FileProvider;


import com.pelvino.triton.CallHelper;

import java.io.File;
import java.io.FileOutputStream;

public class ImageUtils {
    /**
     * Set only by setContext; some methods return early while it is null, others use it directly.
     */
    static private Context appContext;

    /**
     * The EXIF orientation is read before decoding because BitmapFactory does not apply it; the
     * default 1 means no rotation. The bitmap is only downsampled by a power of two, so it is not
     * resized to exactly width x height. Nothing is written when the file is unreadable or
     * decoding fails.
     */
    public static void resizeImageFile(String sourcePath, String targetPath, int width, int height) {
        try {
            if (!isFileReadable(sourcePath)) return;

            androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(sourcePath);
            int rotation = exif.getAttributeInt("Orientation", 1);
            Bitmap resized = decodeSampledFile(sourcePath, width, height);
            if (resized != null) saveRotatedBitmap(sourcePath, targetPath, resized, rotation);
        } catch (Exception ex) {}
    }

    /**
     * Stretches to exactly width x height without filtering, so the aspect ratio is not preserved.
     */
    public static Bitmap scaleBitmap(Bitmap original, int width, int height) {
        return Bitmap.createScaledBitmap(original, width, height, false);
    }

    /**
     * Only the three pure-rotation EXIF codes turn the image; every other value, including the
     * mirrored ones, saves it unrotated. A case-insensitive .jpg source suffix gives JPEG output;
     * anything else, even .jpeg, gives PNG. Quality 100 matters for JPEG and is ignored by the
     * lossless PNG encoder.
     */
    public static void saveRotatedBitmap(String sourcePath, String targetPath, Bitmap tempBitmap, int rotation) {
        int degrees = 0;
        switch (rotation) {
            case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
            case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
        }

        tempBitmap = rotateBitmap(tempBitmap, degrees);
        if (tempBitmap != null) {
            try {
                FileOutputStream out = new FileOutputStream(targetPath);
                Boolean jpeg = sourcePath.toLowerCase().endsWith(".jpg");
                tempBitmap.compress(jpeg?Bitmap.CompressFormat.JPEG:Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (Exception ex) {}
        }
    }

    /**
     * createBitmap applies the matrix with filtering and sizes the result to the rotated bounds,
     * so width and height swap for 90 and 270 degrees.
     */
    private static Bitmap rotateBitmap(Bitmap source, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Returns the absolute path written, or null for a null bitmap or any write failure. A null or
     * empty name writes PNG data to tempimage2 in the temp dir. Only a name ending in lowercase
     * .jpg selects JPEG. With append, the name's extension is replaced by .jpg or .png to match
     * the chosen format, and any existing file is deleted before writing.
     */
    public static String saveBitmapToFile(Bitmap img, String filename, boolean append) {
        if (img == null) return null;

        try {
            boolean jpeg = false;
            if (filename == null || filename.length() == 0) {
                filename = FileUtils2.getTempDir()+"/tempimage2";
            } else if (filename.endsWith(".jpg")) jpeg = true;

            if (append) filename = FileUtils2.stripExtension(filename)+(jpeg?".jpg":".png");

            File file = new File(filename);
            file.delete();

            FileOutputStream out = new FileOutputStream(file.getAbsolutePath());
            img.compress(jpeg?Bitmap.CompressFormat.JPEG:Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return file.getAbsolutePath();
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Disabled views show the resource tinted solid gray with SRC_IN. While appContext or its
     * resources are null nothing changes, not even the enabled state.
     */
    public static void setImageEnabledState(boolean enabled, ImageView view, int resId) {
        if (appContext == null || appContext.getResources() == null) return;
        view.setEnabled(enabled);
        Drawable buttonDrawable = AppUtils.getDrawable(resId);
        view.setImageDrawable(enabled?buttonDrawable:tintDrawable(Color.GRAY, buttonDrawable));
    }

    /**
     * mutate() gives this view its own drawable state, so the filter does not spread to other
     * users of the same resource. SRC_ATOP paints the color over opaque pixels and keeps
     * transparent ones. Views that are not ImageViews, or have no drawable, are left alone.
     */
    public static void tintImageView(View v, int color) {
        Drawable image = v instanceof ImageView?((ImageView)v).getDrawable():null;
        if (image != null) {
            image = image.mutate();
            image.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
            ((ImageView)v).setImageDrawable(image);
        }
    }

    /**
     * Returns the largest power of two that still keeps both halved dimensions above the wanted
     * ones. Example: 4000x3000 wanted at 1000x750 gives halves of 2000x1500. At 1 both exceed, so
     * the factor doubles to 2; then 1000 is not above 1000, so the result is 2 and the decode is
     * 2000x1500.
     */
    private static int calculateInSampleSize(BitmapFactory.Options opts, int wantedWidth, int wantedHeight) {
        final int height = opts.outHeight;
        final int width = opts.outWidth;
        int inSampleSize = 1;

        if (height > wantedHeight || width > wantedWidth) {

            final int halfHeight = height/2;
            final int halfWidth = width/2;

            while (halfHeight/inSampleSize > wantedHeight && halfWidth/inSampleSize > wantedWidth)
                inSampleSize *= 2;
        }

        return inSampleSize;
    }

    /**
     * Returns false for null or undecodable bytes, because decodeByteArray then yields null and
     * compress throws, and also on write errors. Any image BitmapFactory can read is re-encoded as
     * PNG whatever its source format.
     */
    public static boolean saveByteArrayAsPng(byte[] imageBytes, String filename) {
        try {
            Bitmap img = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

            File file = new File(filename);
            file.delete();

            FileOutputStream out = new FileOutputStream(file.getAbsolutePath());
            img.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Returns null for an unreadable file or a failed decode. When both sizes are given, the
     * factor comes from calculateInSampleSize. When both are -1, large images are still reduced:
     * over 3000 px on either side samples by 3, and over 2000 by 2 (a 2500x1000 file gets 2). When
     * only one size is -1, the image decodes at full size.
     */
    public static Bitmap decodeSampledFile(String imgName, int reqWidth, int reqHeight) {
        if (!FileUtils2.isReadableFile(imgName)) return null;

        Bitmap bmp = null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgName, options);

            options.inSampleSize = reqWidth != -1 && reqHeight != -1 ? calculateInSampleSize(options, reqWidth, reqHeight) : 1;
            if (reqWidth == -1 && reqHeight == -1 && (options.outWidth > 3000 || options.outHeight > 3000))
                options.inSampleSize = 3;
            else if (reqWidth == -1 && reqHeight == -1 && (options.outWidth > 2000 || options.outHeight > 2000))
                options.inSampleSize = 2;

            options.inJustDecodeBounds = false;
            bmp = BitmapFactory.decodeFile(imgName, options);
        } catch (Exception ex) {
        }

        return bmp;
    }

    /**
     * Same two-pass sampling as decodeSampledFile but from a drawable resource and without the
     * size caps; appContext must be set.
     */
    public static Bitmap decodeSampledResource(int resourceId, int reqWidth, int reqHeight) {
        if (reqWidth == -1 && reqHeight == -1) {
            return BitmapFactory.decodeResource(appContext.getResources(), resourceId);
        } else {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(appContext.getResources(), resourceId, options);

            options.inSampleSize = reqWidth != -1 && reqHeight != -1 ? calculateInSampleSize(options, reqWidth, reqHeight) : 1;
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeResource(appContext.getResources(), resourceId, options);
        }
    }

    /**
     * Loads the full-size image through the content resolver; returns null for a null URI or on
     * any failure.
     */
    public static Bitmap loadBitmapFromUri(Uri uri) {
        Bitmap bmp = null;
        if (uri != null) {
            try {
                bmp = MediaStore.Images.Media.getBitmap(appContext.getContentResolver(), uri);
            } catch (Exception ex) {
            }
        }
        return bmp;
    }

    /**
     * Scaling happens only when both sizes are given and stretches to them exactly; if scaling
     * throws, the unscaled bitmap is kept. The fallback resource is decoded only when nothing
     * loaded and fallbackResId is not -1, with the same sizes used as sampling targets.
     */
    public static Bitmap loadBitmapOrFallback(Uri uri, int width, int height, int fallbackResId) {
        Bitmap bmp = null;
        if (uri != null) {
            try {
                bmp = MediaStore.Images.Media.getBitmap(appContext.getContentResolver(), uri);
                if (bmp != null && width != -1 && height != -1) {
                    try {
                        bmp = scaleBitmap(bmp, width, height);
                    } catch (Exception ex2) {
                    }
                }
            } catch (Exception ex) {
            }
        }
        return bmp == null && fallbackResId != -1 ? decodeSampledResource(fallbackResId, width, height) : bmp;
    }

    /**
     * A colorId of -1 means fallbackColor is used as is; any other value is resolved through
     * AppUtils.getThemeColor. SRC_IN gives every visible pixel the color and keeps the shape's
     * alpha, and mutate() keeps the filter off other users of the resource.
     */
    public static Drawable getTintedDrawable(int drawableId, int colorId, int fallbackColor) {
        if (appContext == null || appContext.getResources() == null) return null;

        Drawable drawable = AppUtils.getDrawable(drawableId).mutate();
        drawable.setColorFilter(colorId != -1?AppUtils.getThemeColor(colorId):fallbackColor, PorterDuff.Mode.SRC_IN);

        return drawable;
    }

    /**
     * Builds a bitmap of the same size in which each pixel whose source red channel is nonzero
     * becomes color; every other pixel keeps the new bitmap's initial value. Example: a source
     * pixel (10, 0, 0) turns into color, while (0, 0, 255) does not. Pixels are read one at a
     * time, so the cost grows with width times height.
     */
    public static Bitmap recolorBitmap(int color, Bitmap bitmap) {
        Bitmap coloredBitmap =
                Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++)
            if (Color.red(bitmap.getPixel(x, y)) != 0)
                coloredBitmap.setPixel(x, y, color );
        return coloredBitmap;
    }

    /**
     * A null drawable passes through; mutate() keeps the tint from reaching other users of the
     * same resource.
     */
    private static Drawable tintDrawable(int tintColor, Drawable drawable) {
        if (drawable == null) return null;

        drawable = drawable.mutate();
        drawable.mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * A circle with a white border.
     */
    public static GradientDrawable createCircleDrawable(int color, int diameter) {
        return createCircleDrawableWithStroke(color, diameter, Color.WHITE);
    }

    /**
     * The diameter is in dp and the border is a fixed 2 dp. With density 2, a diameter of 20
     * becomes 40 px and the border becomes (int)(2*2+0.5) = 4 px.
     */
    public static GradientDrawable createCircleDrawableWithStroke(int color, int diameter, int borderColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientDrawable.setColor(color);

        diameter = ScreenUtils.dpToPx(diameter);
        int borderWidth = ScreenUtils.dpToPx(2);

        gradientDrawable.setSize(diameter, diameter);
        gradientDrawable.setStroke(borderWidth, borderColor);

        return gradientDrawable;
    }

    /**
     * The corner radius is given in dp and converted to pixels.
     */
    public static GradientDrawable createRoundRectDrawable(int color, int radius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(color);
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientDrawable.setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gradientDrawable.setCornerRadius(ScreenUtils.dpToPx(radius));

        return gradientDrawable;
    }

    /**
     * A color of -1 falls back to dark gray. setCornerRadii takes x,y pairs for top-left,
     * top-right, bottom-right and bottom-left in pixels, and radius is not converted from dp here.
     * Position 0 gives 20 px on the left corners and radius on the right; any other value mirrors
     * that. Example: radius 8 at position 0 gives {20,20,8,8,8,8,20,20}.
     */
    public static GradientDrawable createCornerRadiiDrawable(int color, int radius, int position) {
        color = color == -1 ? Color.DKGRAY : color;

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(color);
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientDrawable.setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        float[] corners = position == 0 ?
                new float[]{20,20,radius,radius, radius,radius,20,20} :
                new float[]{radius,radius,20,20, 20,20,radius,radius};

        gradientDrawable.setCornerRadii(corners);

        return gradientDrawable;
    }

    /**
     * Returns the length in milliseconds from a MediaPlayer created on the path. It returns -1
     * when the file is unreadable, no player can be created or anything throws. The player is
     * released right after its duration is read.
     */
    public static int getVideoDuration(String fileName) {
        try {
            if (isFileReadable(fileName)) {
                MediaPlayer mp = MediaPlayer.create(appContext, Uri.parse(fileName));
                if (mp != null) { int duration = mp.getDuration(); mp.release(); return duration; }
            }
        } catch (Exception ex) {
        }
        return -1;
    }

    /**
     * Returns FileUtils2.getMimeType for the name, with its flag set to true.
     */
    public static String getDisplayPath(String fileName) {
        return FileUtils2.getMimeType(fileName, true);
    }

    /**
     * Works only on a BitmapDrawable; any other Drawable fails the cast. Sizes are in dp and the
     * scaling is unfiltered.
     */
    private static Drawable scaleDrawable(Drawable d, int width, int height) {
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, ScreenUtils.dpToPx(width), ScreenUtils.dpToPx(height), false);
        return new BitmapDrawable(appContext.getResources(), bitmapResized);
    }

    /**
     * Tints with color through getTintedDrawable's fallback path, then scales; getTintedDrawable
     * returns null while appContext is unset, so setContext must have run.
     */
    public static Drawable createScaledDrawable(int drawable, int width, int height, int color) {
        return scaleDrawable(getTintedDrawable(drawable, -1, color), width, height);
    }

    /**
     * Forces a size x size square first, which stretches non-square input. The circle is drawn
     * only as an opaque mask, so its red color never shows. SRC_IN then keeps bitmap pixels only
     * inside that mask, and everything outside the circle of radius size/2 stays transparent in
     * the ARGB_8888 output.
     */
    public static Bitmap toCircleBitmap(Bitmap bitmap, int size) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        if (width != size || height != size) bitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setColor(Color.RED);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * MICRO_KIND requests the smallest thumbnail; returns null when the file is unreadable or no
     * frame can be extracted.
     */
    public static Bitmap getVideoThumbnail(String videoFile) {
        if (isFileReadable(videoFile)) {
            return ThumbnailUtils.createVideoThumbnail(new File(videoFile).getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
        }
        return null;
    }

    /**
     * Must run before any method that uses resources, the content resolver or MediaPlayer.
     */
    public static void setContext(Context context) {
        appContext = context;
    }

    /**
     * A path passes only if it is non-blank and names an existing, non-empty, readable file; a
     * zero-length file fails.
     */
    public static boolean isFileReadable(String filePath) {
        return !(filePath == null || filePath.trim().length() == 0) && new File(filePath).exists() && new File(filePath).length() != 0 && new File(filePath).canRead();
    }

    /**
     * Reads only the header; BitmapFactory leaves the dimensions below 1 when it cannot decode, so
     * a size of at least 1x1 means a recognized image format.
     */
    public static boolean isValidImage(String filePath) {
        if (!isFileReadable(filePath)) return false;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return options.outHeight >= 1 && options.outWidth >= 1;
    }

    /**
     * Raises each RGB channel by fraction of itself, capped at 255, and keeps alpha. Example with
     * fraction 0.5: 128 becomes 192, 200 becomes 255, and 0 stays 0, so pure black never
     * brightens.
     */
    public static int brightenColor(int color, double fraction) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = brightenChannel(red, fraction);
        green = brightenChannel(green, fraction);
        blue = brightenChannel(blue, fraction);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    private static int brightenChannel(int colorChannel, double fraction) {
        return (int) Math.min(colorChannel + (fraction * colorChannel), 255);
    }

    /**
     * Stores filePath in PermissionHelper.pendingId before launching. The file is shared through
     * the app's FileProvider (authority: package name plus .provider) with a read grant. The crop
     * asks for a 1:1 area output at 1536x1536, written to path rather than returned as data, and
     * its result arrives under reqCode.
     */
    public static void cropImage(Activity act, int reqCode, String filePath, Uri path) {
        String imagePath = Uri.fromFile(new File(filePath)).getPath();
        if (imagePath == null) return;

        PermissionHelper.pendingId = filePath;

        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        Uri photoUri = FileProvider.getUriForFile(act, act.getPackageName()+".provider", new File(imagePath));
        cropIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
        cropIntent.putExtra("crop", "true");
        cropIntent.setDataAndType(photoUri, "image/*");
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputX", 1536);
        cropIntent.putExtra("outputY", 1536);
        cropIntent.putExtra("noFaceDetection", true);
        cropIntent.putExtra("return-data", false);
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, path);
        act.startActivityForResult(cropIntent, reqCode);
    }

    /**
     * If the crop can't be started, for example because no activity handles the action, the
     * uncropped file is passed to CallHelper.setPicture instead.
     */
    public static void cropImageSafely(Activity act, int reqCode, String guid, String filePath, Uri path) {
        try {
            cropImage(act, reqCode, filePath, path);
        } catch (Exception exCrop) {
            CallHelper.setPicture(null, guid, filePath);
        }
    }
}
