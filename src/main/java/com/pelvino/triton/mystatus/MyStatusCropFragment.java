/*
 * Lets the user crop and rotate a chosen status image before it goes to the image preview screen.
 * The source URI's image is decoded at a power-of-two sample size with its EXIF rotation and shown
 * in a CropImageView. After a short delay, one centered crop frame is placed and selected. The
 * rotate buttons step the rotation by 90 degrees and rebuild the frame. Done either decodes the
 * selected region from the full-size source or, when the whole image is pending, copies or
 * re-encodes it to the destination URI. Once that file is readable, the matching file-transfer
 * entry is repointed to it and the preview screen opens with the same arguments.
 */
package com.pelvino.triton.mystatus;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.pelvino.triton.AppController;
import com.pelvino.triton.BaseChatFragment;
import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.crop.CropHighlightView;
import com.pelvino.triton.crop.CropImageView;
import com.pelvino.triton.crop.ExifHelper;
import com.pelvino.triton.crop.RotatedBitmap;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

public class MyStatusCropFragment extends BaseChatFragment implements View.OnClickListener {

    private String requestCode;
    public CropImageView cropView;
    private Button cancelButton;
    private Button doneButton;
    private ImageView rotateLeftButton;
    private ImageView rotateRightButton;
    /**
     * Preview bitmap decoded at sampleSize; it is recycled by releaseBitmaps before a region crop
     * is decoded.
     */
    private RotatedBitmap cropBitmap;

    /**
     * Output limits for a crop; they are applied only when both are positive.
     */
    private int maxWidth;
    private int maxHeight;
    private OnCropSavedListener savedListener;
    private Uri srcUri;
    private Uri destUri;
    private boolean isPng;
    /**
     * Degrees applied to the image: first the EXIF value, then stepped by the rotate buttons
     * within -270..270.
     */
    private int rotation;
    /**
     * Power-of-two factor that the preview was decoded with; the crop rectangle is scaled by it to
     * reach source pixels.
     */
    private int sampleSize;
    private boolean isRotated;
    private CropHighlightView highlightView;
    private Handler handler;
    /**
     * True only after fitCropFrame, meaning the whole image is chosen; resetCropFrame and the
     * rotate buttons clear it.
     */
    private boolean cropPending;
    /**
     * Blocks a second cropAndShow until the fragment resumes again.
     */
    private boolean isCropping;
    private Activity activity;
    private int aspectX;
    private int aspectY;
    private String whom;
    private boolean isMyStatusSelected;
    private boolean isPicker;
    /**
     * Set only when the crop view holds exactly one crop window; cropAndShow does nothing while it
     * is null.
     */
    private CropHighlightView selectedHighlight;

    {
        ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 128 : 256);
        // Handler() binds to the creating thread's looper, so the delayed frame setup and
        // CropUpdater's post run there in posting order.
        handler = new Handler();
        highlightView = null;
        cropPending = false;
        isRotated = false;
        contentType = ChatHelper.ScreenType.MyStatusCrop;
    }

    /**
     * Only a HashMap of strings is read; any other argument leaves the fields unchanged. A missing
     * or non-"true" flag parses to false. The same keys are written back when the preview screen
     * is opened.
     */
    public void readArguments(Object arg) {
        if (arg instanceof HashMap) {
            HashMap<String, String> map = (HashMap<String, String>) arg;
            requestCode = map.get("requestcode");
            srcUri = Uri.parse(map.get("srcuri"));
            destUri = Uri.parse(map.get("desturi"));
            whom = map.get("whom");
            isMyStatusSelected = Boolean.parseBoolean(map.get("ismystatusselected"));
            isPicker = Boolean.parseBoolean(map.get("ispicker"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mystatus_crop, container, false);
        activity = getActivity();
        cropView = v.findViewById(R.id.mcfIvCrop);
        // Drop any crop windows the view may still hold before a new frame is added.
        cropView.cropWindows.clear();
        cancelButton = v.findViewById(R.id.mcfBtCancel);
        doneButton = v.findViewById(R.id.mcfBtDone);
        rotateLeftButton = v.findViewById(R.id.mcfIvRotateLeft);
        rotateRightButton = v.findViewById(R.id.mcfIvRotateRight);
        rotateLeftButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        rotateRightButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        MainActivity.getInstance().setActionBarVisible(false);
        doneButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        rotateLeftButton.setOnClickListener(this);
        rotateRightButton.setOnClickListener(this);
        // Must come after cropView and activity are set, since it installs the recycler on the
        // view and reads the image through the activity's content resolver.
        setImageUris(srcUri, destUri);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets a crop run again after returning to this screen, since cropAndShow ignores every
        // call while isCropping is set.
        isCropping = false;
    }

    @Override
    public void onAttach(Context context) {
        registerOwner(this);
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mcfBtDone:
                try {
                    // Whole-image case after a rotation: the full preview bitmap is redrawn
                    // through its rotation matrix and written out directly.
                    if (isRotated && cropPending) {
                        cropPending = false;
                        Matrix rotationMatrix = cropBitmap.getRotationMatrix();
                        Bitmap finalBitmap = cropBitmap.getBitmap();
                        finalBitmap = Bitmap.createBitmap(finalBitmap, 0, 0, finalBitmap.getWidth(), finalBitmap.getHeight(), rotationMatrix, false);
                        saveBitmap(finalBitmap);
                    } else {
                        if (cropBitmap != null) {
                            // Pending without rotation copies the source file as is; otherwise the
                            // selected region is cut from the source.
                            if (cropPending) {
                                deliverResult(cropBitmap.getBitmap());
                            } else {
                                cropAndShow(cropBitmap.getRotation());
                            }
                        }
                    }
                    // Each save path above writes synchronously, so the destination is readable
                    // here only if writing succeeded.
                    if (FileUtils2.isReadableFile(destUri.getPath())) {
                        List<ChatHelper.StatusItem> list = AppController.getInstance().getFileTransfers();
                        for (int i = 0; i < list.size(); i++) {
                            ChatHelper.StatusItem item = list.get(i);
                            // Entries are matched by their source file path; only the first match
                            // is repointed, and the preview is opened for it.
                            if (item.filePath.equals(srcUri.getPath())) {
                                item.filePath = destUri.getPath();
                                HashMap<String, String> map = new HashMap<>();
                                map.put("requestcode", requestCode);
                                map.put("whom", whom);
                                map.put("ispicker", String.valueOf(isPicker));
                                map.put("ismystatusselected", String.valueOf(isMyStatusSelected));
                                // The crop is done with: back from the preview leads past it.
                                MainActivity.getInstance().removeScreenCallback(ChatHelper.ScreenType.MyStatusCrop);
                                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ImagePreview, map);
                                // Leaves the for loop only; the switch is left by the break after
                                // it.
                                break;
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                break;
            case R.id.mcfBtCancel:
                MainActivity.getInstance().onBackPressed();
                break;
            case R.id.mcfIvRotateLeft:
            case R.id.mcfIvRotateRight:
                // Rotation needs a decoded image; without one the click is ignored.
                if (cropBitmap == null)
                    return;
                int rot;
                if (!isRotated) {
                    isRotated = true;
                }
                cropPending = false;
                if (v.getId() == R.id.mcfIvRotateLeft) {
                    // Wraps to 0 after a full turn, e.g. 0, -90, -180, -270, then -360 becomes 0;
                    // the right button goes 0, 90, 180, 270, then 0.
                    rotation -= 90;
                    if (rotation < -270)
                        rotation = 0;
                } else {
                    rotation += 90;
                    if (rotation > 270)
                        rotation = 0;
                }
                rot = rotation;
                cropBitmap.setRotation(rot);
                // Rebuilds the view and a fresh default frame, which also resets cropPending.
                scheduleCropUpdate();
                break;
        }
    }

    public void setImageUris(Uri s, Uri d) {
        // The view hands back bitmaps it no longer shows; each is recycled at once and a
        // collection is requested.
        cropView.setRecycler(b -> {
            b.recycle();
            System.gc();
        });

        srcUri = s;
        destUri = d;
        loadSourceImage(s);
        // The frame is set up only if decoding produced a bitmap; on failure the view stays empty.
        if (cropBitmap != null) {
            scheduleCropUpdate();
        }
    }

    public interface OnCropSavedListener {
        void onCropSaved(Uri uri);
    }

    private static void registerOwner(MyStatusCropFragment owner) {
    }

    /**
     * Writes the bitmap to destUri as PNG when isPng, else as JPEG at quality 90. The bitmap is
     * recycled afterwards even if no stream opened, so callers must not pass one the view still
     * shows.
     */
    private void saveBitmap(Bitmap finalBitmap) {
        try {
            if (destUri == null) {
                return;
            }
            OutputStream outStream = null;
            outStream = activity.getContentResolver().openOutputStream(destUri);
            if (outStream != null) {
                finalBitmap.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, outStream);
                outStream.close();
            }
            finalBitmap.recycle();
            // Once a result is written, the image can no longer be rotated on this screen.
            rotateLeftButton.setVisibility(View.INVISIBLE);
            rotateRightButton.setVisibility(View.INVISIBLE);
            if (savedListener != null) {
                savedListener.onCropSaved(destUri);
            }
        } catch (Exception ignored) {
        }
    }

    private void scheduleCropUpdate() {
        handler.postDelayed(() -> applyCropView(), 100);
    }

    private int calculateSampleSize(Uri uri) {
        // Stays 0 if reading the bounds throws.
        int sampleSize = 0;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            try (InputStream boundsStream = activity.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(boundsStream, null, opts);
            }
            final int maxSize = getMaxTextureSize();
            sampleSize = 1;
            // Doubles until both sides fit the texture limit, e.g. 5000x3000 with a limit of 2048
            // gives 1, 2, then 4 (1250x750).
            while ((opts.outHeight / sampleSize) > maxSize || (opts.outWidth / sampleSize) > maxSize) {
                sampleSize <<= 1;
            }
        } catch (Exception ignored) {
        }
        return sampleSize;
    }

    /**
     * Frees the preview bitmap before the full-resolution region is decoded, to make room in
     * memory.
     */
    private void releaseBitmaps() {
        cropView.clearImage();
        RotatedBitmap bitmap = cropBitmap;
        if (bitmap != null)
            bitmap.recycle();
        System.gc();
    }

    /**
     * Returns null on any failure. The rectangle arrives in rotated image coordinates and is
     * mapped back to the unrotated source before decoding.
     */
    private Bitmap decodeCroppedRegion(Rect r, int maxWidth, int maxHeight) {
        Bitmap tiled = null;
        try {
            releaseBitmaps();
            InputStream stream = activity.getContentResolver().openInputStream(srcUri);
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(stream, false);
            int w = decoder.getWidth();
            int h = decoder.getHeight();
            if (rotation != 0) {
                Matrix m = new Matrix();
                m.setRotate(-rotation);
                RectF rct = new RectF();
                m.mapRect(rct, new RectF(r));
                // Rotating by -rotation about the origin can put the rectangle at negative
                // coordinates. Shifting by the source width or height brings it back inside the
                // source, e.g. at 90 degrees a top edge of -100 becomes h - 100.
                rct.offset(rct.left < 0 ? w : 0, rct.top < 0 ? h : 0);
                r = new Rect((int) rct.left, (int) rct.top, (int) rct.right, (int) rct.bottom);
                // At 90 or 270 degrees the source region is on its side, so the output limits swap
                // to match it.
                if (rotation % 180 != 0) {
                    int t = maxWidth;
                    maxWidth = maxHeight;
                    maxHeight = t;
                }
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            tiled = decoder.decodeRegion(r, opts);
            decoder.recycle();
            stream.close();
            // Only a region larger than the limits is scaled, by separate x and y factors, down to
            // exactly maxWidth by maxHeight.
            if (tiled != null && (r.width() > maxWidth || r.height() > maxHeight)) {
                Matrix m = new Matrix();
                m.postScale((float) maxWidth / r.width(), (float) maxHeight / r.height());
                tiled = Bitmap.createBitmap(tiled, 0, 0, tiled.getWidth(), tiled.getHeight(), m, true);
            }
        } catch (Exception ignored) {
        }
        return tiled;
    }

    private int getMaxTextureSize() {
        int maxTextureSize = queryGlMaxTextureSize();
        // A reported size of 0 falls back to 2048; any other value is capped at 4096.
        return maxTextureSize == 0 ? 2048 : Math.min(maxTextureSize, 4096);
    }

    private int queryGlMaxTextureSize() {
        int[] maxSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        return maxSize[0];
    }

    private void saveBitmapOnUi(final Bitmap bitmap) {
        saveBitmap(bitmap);
    }

    private void applyCropView() {
        cropView.setImageRotateBitmap(cropBitmap, true);
        // Centers only at the initial scale, so an image the user has zoomed keeps its position.
        if (cropView.getScale() == 1.0f) {
            cropView.center();
        }
        final CropUpdater updater = new CropUpdater();
        updater.scheduleUpdate(false);
    }

    private void loadSourceImage(Uri src) {
        if (src == null)
            return;
        try {
            // The EXIF rotation replaces the current rotation on every load.
            rotation = ExifHelper.getExifRotation(ExifHelper.getFileFromUri(activity, activity.getContentResolver(), src));
            sampleSize = calculateSampleSize(src);
            InputStream stream = activity.getContentResolver().openInputStream(src);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sampleSize;
            cropBitmap = new RotatedBitmap(BitmapFactory.decodeStream(stream, null, opts), rotation);
            stream.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * The rotation parameter only sets how the view shows the result; the saved bitmap is turned
     * by the rotation field.
     */
    private void cropAndShow(int rotation) {
        if (selectedHighlight == null) {
            return;
        }
        if (!isCropping) {
            isCropping = true;

        } else {
            return;
        }
        Bitmap croppedBitmap = null;
        // Cropping needs a selected frame, and only one crop runs until onResume.
        Rect croppedRect = selectedHighlight.getScaledCropRect(sampleSize);
        int outW = croppedRect.width();
        int outH = croppedRect.height();
        // Fits the output inside the limits while keeping its shape, e.g. 3000x2000 into
        // 1000x1000: the ratio is 1.5, the limit ratio 1.0 is not greater, so the output is
        // 1000x667.
        if (maxWidth > 0 && maxHeight > 0
                && (outW > maxWidth || outH > maxHeight)) {
            float ratio = (float) outW / (float) outH;
            if ((float) maxWidth / (float) maxHeight > ratio) {
                outH = maxHeight;
                outW = (int) ((float) maxHeight * ratio + .5f);
            } else {
                outW = maxWidth;
                outH = (int) ((float) maxWidth / ratio + .5f);
            }
        }
        try {
            croppedBitmap = decodeCroppedRegion(croppedRect, outW, outH);
        } catch (Exception ignored) {
        }
        if (croppedBitmap != null) {
            cropView.setImageRotateBitmap(new RotatedBitmap(croppedBitmap, rotation), true);
            cropView.center();
            cropView.cropWindows.clear();
            // saveBitmap recycles what it receives, so a separate bitmap is always saved. When
            // turned, createBitmap yields a new one; otherwise an immutable copy is made, so the
            // cropped bitmap shown in the view stays usable.
            if (this.rotation != 0 && croppedBitmap != null) {
                Matrix newbitmapMatrix = new Matrix();
                newbitmapMatrix.postRotate(this.rotation);
                croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight(), newbitmapMatrix, false);
            } else {
                croppedBitmap = croppedBitmap.copy(croppedBitmap.getConfig(), false);
            }
        }
        deliverResult(croppedBitmap);
    }

    private void deliverResult(Bitmap croppedBitmap) {
        // A null bitmap delivers nothing. When pending, the source file is copied unchanged
        // instead of being re-encoded; otherwise it is encoded at once, so Done finds the file.
        if (croppedBitmap != null) {
            if (cropPending) {
                cropPending = false;
                FileUtils2.copyFile(srcUri.getPath(), destUri.getPath());
                if (savedListener != null) {
                    savedListener.onCropSaved(destUri);
                }
            } else {
                final Bitmap bitmap = croppedBitmap;
                saveBitmapOnUi(bitmap);
            }
        }
    }

    /**
     * Posts the crop frame setup to the handler so that it runs after the view has its new bitmap.
     */
    private class CropUpdater {

        private void scheduleUpdate(boolean fitInBounds) {
            handler.post(() -> updateCropView(fitInBounds));
        }

        private void updateCropView(boolean fitInBounds) {
            if (fitInBounds) {
                fitCropFrame();
            } else {
                resetCropFrame();
            }
            cropView.invalidate();
            // Selection needs exactly one frame; both setups leave one, so that frame is focused
            // and used by cropAndShow.
            if (cropView.cropWindows.size() == 1) {
                selectedHighlight = cropView.cropWindows.get(0);
                selectedHighlight.setFocused(true);
            }
        }

        /**
         * Centers a frame of four fifths of the shorter side, e.g. for 1000x800: 640x640 at (180,
         * 80); with aspect 16:9 the height becomes 640*9/16 = 360 at y = 220.
         */
        private void resetCropFrame() {
            if (cropBitmap == null) {
                return;
            }
            highlightView = new CropHighlightView(cropView);
            int width = cropBitmap.getWidth();
            int height = cropBitmap.getHeight();
            Rect imageRect = new Rect(0, 0, width, height);
            // make the default size about 4/5 of the width or height
            int cropWidth = Math.min(width, height) * 4 / 5;
            @SuppressWarnings("SuspiciousNameCombination")
            int cropHeight = cropWidth;
            if (aspectX != 0 && aspectY != 0) {
                if (aspectX > aspectY) {
                    cropHeight = cropWidth * aspectY / aspectX;
                } else {
                    cropWidth = cropHeight * aspectX / aspectY;
                }
            }
            int x = (width - cropWidth) / 2;
            int y = (height - cropHeight) / 2;
            RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
            highlightView.setup(cropView.getUnrotatedMatrix(),
                    imageRect, cropRect, aspectX != 0 && aspectY != 0);
            cropView.cropWindows.clear();
            cropView.addCropWindow(highlightView);
            // A user-sized frame means a real crop, so Done goes through cropAndShow.
            cropPending = false;
        }

        /**
         * Spans the full image, or its full width or height for a set aspect, e.g. 1000x800 at
         * 16:9 gives 1000x562 at y = 119.
         */
        private void fitCropFrame() {
            if (cropBitmap == null) {
                return;
            }
            highlightView = new CropHighlightView(cropView);
            int width = cropBitmap.getWidth();
            int height = cropBitmap.getHeight();
            Rect imageRect = new Rect(0, 0, width, height);
            int cropWidth;
            int cropHeight;
            if (aspectX != 0 && aspectY != 0) {
                if (aspectX > aspectY) {
                    cropHeight = width * aspectY / aspectX;
                    cropWidth = width;
                } else {
                    cropWidth = height * aspectX / aspectY;
                    cropHeight = height;
                }
            } else {
                cropWidth = width;
                cropHeight = height;
            }
            int x = (width - cropWidth) / 2;
            int y = (height - cropHeight) / 2;
            RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
            highlightView.setup(cropView.getUnrotatedMatrix(),
                    imageRect, cropRect, aspectX != 0 && aspectY != 0);
            cropView.cropWindows.clear();
            cropView.addCropWindow(highlightView);
            // Marks the whole image as chosen, so Done copies or re-encodes the image instead of
            // decoding a region.
            cropPending = true;
        }
    }
}
