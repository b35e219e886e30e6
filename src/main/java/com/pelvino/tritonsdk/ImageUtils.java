package com.pelvino.tritonsdk;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Converts camera frames (YUV_420_888 images) into the NV21 layout the engine takes.
 */
final class ImageUtils {

    private ImageUtils() {
    }

    /** Copies the three planes of a YUV_420_888 image into one I420 buffer (Y, then U, then V). */
    static byte[] imageToYuv420(Image image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        byte[] out = new byte[width * height * 3 / 2];
        int pos = 0;
        Image.Plane[] planes = image.getPlanes();
        for (int p = 0; p < 3; p++) {
            ByteBuffer buffer = planes[p].getBuffer();
            int rowStride = planes[p].getRowStride();
            int pixelStride = planes[p].getPixelStride();
            int w = p == 0 ? width : width / 2;
            int h = p == 0 ? height : height / 2;
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    out[pos++] = buffer.get(row * rowStride + col * pixelStride);
                }
            }
        }
        return out;
    }

    /** Reorders an I420 frame of width x height into NV21 (Y, then interleaved V and U). */
    static byte[] i420ToNv21(byte[] i420, int width, int height) {
        final int ySize = width * height;
        final int quarter = ySize / 4;
        byte[] nv21 = new byte[ySize + 2 * quarter];
        System.arraycopy(i420, 0, nv21, 0, Math.min(ySize, i420.length));
        for (int i = 0; i < quarter && ySize + quarter + i < i420.length; i++) {
            nv21[ySize + 2 * i] = i420[ySize + quarter + i];
            nv21[ySize + 2 * i + 1] = i420[ySize + i];
        }
        return nv21;
    }
}
