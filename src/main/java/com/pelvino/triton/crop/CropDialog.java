/*
 * Dialog that lets the user crop an image read from inputUri, writes the result to outputUri and
 * reports it through CropListener. A click on the done view either copies the source file
 * unchanged, while the full-image window is untouched, or runs performCrop. performCrop decodes
 * only the selected region, shrinks it to the output limits, rotates it upright and passes it to
 * finishWithBitmap for saving. A static instance is held from onStart to onStop so CropImageView
 * can query the cropping and direct-return state. A main-thread handler defers window setup,
 * saving and bitmap release.
 */
package com.pelvino.triton.crop;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.pelvino.triton.R;
import com.pelvino.triton.apputils.FileUtils2;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 裁剪弹框
 */
public class CropDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {

    /**
     * Non-null only between onStart and onStop; CropImageView reads it to decide on layout updates
     * and touch handling.
     */
    private static CropDialog instance = null;
    private boolean outputPng;
    /**
     * Upper bounds for the saved size; performCrop shrinks only when both are positive.
     */
    private int outputWidth;
    private int outputHeight;
    /**
     * A zero in either value means the window has no fixed ratio.
     */
    private int aspectX;
    private int aspectY;
    /**
     * Passed to CropHighlightView.getCropRect when the selected rectangle is read.
     */
    private int padding;

    private Activity activity;
    private CropImageView cropView;
    private CropHighlightView selectedWindow;
    private CropListener listener;
    private Uri outputUri;
    private Uri inputUri;
    private RotatedBitmap rotatedBitmap;
    /**
     * Degrees applied to the source image; decodeRegion maps the on-screen rect back by -rotation,
     * and performCrop turns the result by +rotation.
     */
    private int rotation;
    /**
     * Set by createFullWindow, cleared by CropImageView on the first drag and by finishWithBitmap
     * after it copies the file.
     */
    private boolean directReturn;
    /**
     * Set when performCrop starts; while it is true, performCrop does nothing and CropImageView
     * ignores touches.
     */
    private boolean cropping;

    private Handler handler = new Handler(Looper.getMainLooper());

    // 释放图像
    private void releaseImage() {
        // Runs before the region decode, so the preview bitmap is dropped before the new region
        // bitmap is allocated.
        cropView.clearImage();
        if (rotatedBitmap != null) {
            rotatedBitmap.release();
        }
        System.gc();
    }

    /**
     * 区域解码
     */
    private Bitmap decodeRegion(Rect rect, int outWidth, int outHeight) {
        // The rect is in the rotated image's coordinates, and the region is read from a fresh
        // stream of inputUri. The result is only ever shrunk. Any exception yields null, and the
        // decoder and stream are released in finally either way.
        Bitmap bitmap = null;
        InputStream inputStream = null;
        BitmapRegionDecoder decoder = null;
        try {
            releaseImage();
            inputStream = activity.getContentResolver().openInputStream(inputUri);
            decoder = BitmapRegionDecoder.newInstance(inputStream, false);
            int width = decoder.getWidth();
            int height = decoder.getHeight();
            // Rotating by -rotation maps the rect into source coordinates, and negative results
            // are shifted by the source size. Example: rotation 90, source 400x300, rect
            // (0,0,100,50) maps to (0,-100,50,0); top is negative, so it shifts by 300 to
            // (0,200,50,300).
            if(rotation!=0) { // 旋转后
                Matrix matrix = new Matrix();
                matrix.setRotate(-rotation);
                RectF rrect = new RectF();
                matrix.mapRect(rrect,new RectF(rect));
                rrect.offset(rrect.left<0? width:0,rrect.top<0? height:0);
                rect = new Rect((int)rrect.left,(int)rrect.top,(int)rrect.right,(int)rrect.bottom);
                // For 90 or 270 the target sides were computed in the rotated orientation, so they
                // swap.
                if (rotation % 180 != 0) {
                    int tmp = outWidth;
                    outWidth = outHeight;
                    outHeight = tmp;
                }
            }
            bitmap = decoder.decodeRegion(rect, new BitmapFactory.Options());
            // The per-axis factors come from the region size, so the result is about outWidth by
            // outHeight; a region within both limits keeps full resolution.
            if(bitmap!=null&&(rect.width()>outWidth||rect.height()>outHeight)) {
                Matrix matrix = new Matrix();
                matrix.postScale((float)outWidth/rect.width(),(float)outHeight/rect.height());
                bitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
            }
        } catch (Exception e) {
        } finally {
            if (decoder != null) {
                decoder.recycle();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
        return bitmap;
    }

    private static void setInstance(CropDialog cropDialog) {
        instance = cropDialog;
    }

    public static CropDialog getInstance() {
        return instance;
    }

    /**
     * 重置裁剪窗口
     */
    private void resetCropWindow() {
        // Reloads the current bitmap and recenters only when the view is unzoomed. The full-image
        // window is posted, so it is built after this message.
        cropView.setRotatedBitmap(rotatedBitmap, true);
        if (cropView.getScale() == 1f) {
            cropView.centerImage();
        }
        new WindowSetup().postWindowSetup(true);
    }



    /**
     * 裁剪框的创建与设置
     */
    private class WindowSetup {

        /**
         * Focus is given only when the view holds exactly one window; CropImageView.onLayout zooms
         * only the focused window to fit.
         */
        private void applyCropWindow(boolean fullWindow) {
            if (fullWindow) {
                createFullWindow(); // full
            } else {
                createDefaultWindow(); // 默认
            }
            cropView.invalidate();
            if (cropView.cropWindows.size() == 1) {
                selectedWindow = cropView.cropWindows.get(0);
                selectedWindow.setFocus(true);
            }
        }

        private void createDefaultWindow() {
            // Without a bitmap no window is made; applyCropWindow still invalidates and focuses a
            // lone existing window.
            if (null == rotatedBitmap) return;

            selectedWindow = new CropHighlightView(cropView);
            int width = rotatedBitmap.getWidth();
            int height = rotatedBitmap.getHeight();

            Rect imageRect = new Rect(0, 0, width, height);

            // 计算宽和长
            int cropWidth = Math.min(width, height) * 4 / 5;
            @SuppressWarnings("SuspiciousNameCombination")
            int cropHeight = cropWidth;

            // The start is a square of 4/5 of the shorter side, and the shorter aspect side is
            // then reduced. Example: a 1000x800 image at 16:9 gives 640 by 640*9/16=360, placed at
            // x=(1000-640)/2=180, y=(800-360)/2=220.
            if (aspectX != 0 && aspectY != 0) {
                if (aspectX > aspectY) {
                    cropHeight = cropWidth * aspectY / aspectX;
                } else {
                    cropWidth = cropHeight * aspectX / aspectY;
                }
            }

            // 居中放置
            int x = (width - cropWidth) / 2;
            int y = (height - cropHeight) / 2;

            RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
            // The last argument is true only when a fixed ratio is set.
            selectedWindow.initialize(cropView.getUnrotatedMatrix(), imageRect, cropRect,
                    aspectX != 0 && aspectY != 0);
            cropView.addCropWindow(selectedWindow);
        }

        private void createFullWindow() {
            if (null == rotatedBitmap) return;

            selectedWindow = new CropHighlightView(cropView);
            int width = rotatedBitmap.getWidth();
            int height = rotatedBitmap.getHeight();

            Rect imageRect = new Rect(0, 0, width, height);

            // 计算宽和长
            int cropWidth = width;
            int cropHeight = height;
            // The window starts at the full image size and one side shrinks for the ratio.
            // Example: 1000x800 at 4:3 gives height 1000*3/4=750 and y=25; at 3:4 it gives width
            // 800*3/4=600 and x=200.
            if (aspectX != 0 && aspectY != 0) {
                if (aspectX > aspectY) {
                    cropHeight = cropWidth * aspectY / aspectX;
                } else {
                    cropWidth = cropHeight * aspectX / aspectY;
                }
            }
            // 居中放置
            int x = (width - cropWidth) / 2;
            int y = (height - cropHeight) / 2;

            RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
            selectedWindow.initialize(cropView.getUnrotatedMatrix(), imageRect, cropRect,
                    aspectX != 0 && aspectY != 0);

            // Replaces the windows with the full-image window.
            cropView.cropWindows.clear();
            cropView.addCropWindow(selectedWindow);
            // Set even when a ratio made the window smaller than the image; while it stays set,
            // done copies the input file instead of decoding the window.
            directReturn = true;
        }

        void postWindowSetup(final boolean fullWindow) {
            // Posted to the main-thread handler, so the window is built after the current message
            // finishes.
            handler.post(() -> applyCropWindow(fullWindow));
        }
    }

    private void onCropBitmap(Bitmap bitmap) {
        saveBitmapToUri(bitmap);
    }

    /**
     * 释放位图对象
     */
    private void releaseBitmap(Bitmap bitmap) {
        // The view is cleared before recycling, so it does not draw a recycled bitmap.
        cropView.clearImage();
        cropView.cropWindows.clear();
        bitmap.recycle();
    }

    /**
     * 执行裁剪操作
     */
    private void performCrop() {
        // Once cropping is set, later calls return at once.
        if (selectedWindow != null&&!cropping) {
            cropping = true;
            Bitmap bitmap = null;
            Rect rect = selectedWindow.getCropRect(padding);
            int width = rect.width();
            int height = rect.height();

            // Shrinks the crop to fit inside the output box while keeping its ratio. Example: a
            // 2000x1000 crop (ratio 2) in an 800x800 box gives 800 by 800/2=400; a 1000x2000 crop
            // (0.5) gives (int)(800*0.5+0.5)=400 by 800.
            if (outputWidth>0&&outputHeight>0&&(width>outputWidth||height>outputHeight)) { // 压缩
                float scaleX = (float) width / height;
                float scaleY = (float) outputWidth / outputHeight;
                if(scaleY>scaleX) {
                    width = (int)(outputHeight * scaleX + 0.5f);
                    height = outputHeight;
                } else {
                    width = outputWidth;
                    height = (int)(outputWidth / scaleX + 0.5f);
                }
            }
            // （异常处理，bitmap为null）
            try {
                // decodeRegion catches its own exceptions and returns null, so a failure shows up
                // as a null bitmap below.
                bitmap = decodeRegion(rect, width, height);
            } catch (Exception e) {
                if (CropDialog.this.isShowing()) {
                    CropDialog.this.dismiss();
                }
            }

            // 1. 覆盖
            if (null != bitmap) {
                // The decoded region replaces the preview at the dialog's rotation, and the old
                // windows are removed.
                cropView.setRotatedBitmap(new RotatedBitmap(bitmap, rotation), true);
                cropView.centerImage();
                cropView.cropWindows.clear();
            }

            // 2. 旋转并创建新的bitmap返回
            if (bitmap != null && rotation != 0) { // 旋转
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            }

            // 3. 返回
            if (CropDialog.this.isShowing()) {
                // The dialog is dismissed before saving; the save still runs from a posted
                // message.
                CropDialog.this.dismiss();
            }
            finishWithBitmap(bitmap);
        }
    }



    private void finishWithBitmap(Bitmap bitmap) {
        if (null != bitmap) {
            // In direct mode the bitmap is only a non-null signal: the input file is copied by
            // path to the output path, so the source bytes carry over unchanged.
            if (directReturn) { // 直接返回
                directReturn = false;
                FileUtils2.copyFile(inputUri.getPath(), outputUri.getPath());
                if (listener != null) {
                    listener.onCropped(outputUri);
                }
                if (CropDialog.this.isShowing()) {
                    CropDialog.this.dismiss();
                }
            } else {
                handler.post(() -> onCropBitmap(bitmap)); // 保存裁剪图片
            }
        } else {
            if (CropDialog.this.isShowing()) {
                CropDialog.this.dismiss();
            }
        }
    }

    /**
     * 保存裁剪图片
     */
    private void saveBitmapToUri(Bitmap croppedBitmap) {
        try {
            // With no outputUri nothing is written and the listener is not called, but the bitmap
            // is still released and the dialog dismissed.
            if (null != outputUri) {
                OutputStream outputStream = CropDialog.this.activity.getContentResolver().openOutputStream(outputUri);
                if (outputStream != null) {
                    // The quality of 90 affects JPEG only; PNG is lossless and ignores it.
                    croppedBitmap.compress(outputPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, outputStream);
                    outputStream.flush();
                    outputStream.close();
                }
                // EXIF is copied from the source to the written file after the stream is closed.
                // The listener runs only after that; an exception in either step skips the
                // listener.
                ExifHelper.copyExif(ExifHelper.resolveFile(activity,activity.getContentResolver(),inputUri),ExifHelper.resolveFile(activity,activity.getContentResolver(),outputUri));
                if (listener != null) {
                    listener.onCropped(outputUri);
                }
            }
            // The release is posted on both the success path and the failure path.
            handler.post(() -> releaseBitmap(croppedBitmap));
            if (CropDialog.this.isShowing()) {
                CropDialog.this.dismiss();
            }
        } catch (Exception e) {
            handler.post(() -> releaseBitmap(croppedBitmap));
            if (CropDialog.this.isShowing()) {
                CropDialog.this.dismiss();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // In direct mode the preview bitmap is passed only to pass the null check in
        // finishWithBitmap.
        if (viewId == R.id.clRlIvDone) {
            if (directReturn && null != rotatedBitmap) {
                finishWithBitmap(rotatedBitmap.getBitmap());
            } else {
                performCrop();
            }
        } else if (viewId == R.id.clIvFullCrop) {
            // Rebuilds the full-image window after 100 ms, which also sets directReturn again.
            handler.postDelayed(() -> resetCropWindow(), 100);
        }
    }


    public boolean isDirectReturn() {
        return directReturn;
    }

    public void setDirectReturn(boolean directReturn) {
        this.directReturn = directReturn;
    }

    public boolean isCropping() {
        return cropping;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Acts only while isShowing() is true; the source bitmap is released before dismissing.
        if (isShowing()) {
            if (null != rotatedBitmap) {
                rotatedBitmap.release();
            }
            CropDialog.this.dismiss();
        }
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // From here until onStop, CropImageView finds this dialog through getInstance.
        setInstance(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // With the instance cleared, CropImageView stops resetting windows on layout and no longer
        // blocks touches.
        setInstance(null);
    }

    /**
     * 用于监听裁剪完成的回调
     */
    public interface CropListener {
        void onCropped(Uri outputUri);
    }

    protected CropDialog() {
        super(null);
    }
}
