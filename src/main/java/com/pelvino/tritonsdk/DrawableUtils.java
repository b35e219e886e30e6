/*
 * Byte-level conversions for YUV frames. imageToYuv420 flattens an android.media.Image's cropped
 * planes into planar I420 bytes, and i420ToNv21 reorders such bytes into NV21 by interleaving the
 * chroma planes.
 */
package com.pelvino.tritonsdk;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class DrawableUtils {

    /**
     * Copies the cropped planes of a YUV 4:2:0 image into one planar byte array
     * (full Y plane, then the two subsampled chroma planes).
     */
    public static byte[] imageToYuv420(Image image) {

        Rect crop = image.getCropRect();
        int format = image.getFormat();
        int w = crop.width();
        int h = crop.height();
        Image.Plane[] planes = image.getPlanes();
        // Sized from the format's bits per pixel; at YUV_420_888's 12 bits, a 640x480 crop gives
        // 460800 bytes.
        byte[] data = new byte[w * h * ImageFormat.getBitsPerPixel(format) / 8];
        byte[] rowData = new byte[planes[0].getRowStride()];
        int channelOffset = 0;
        for (int i = 0; i < planes.length; i++) {
            switch (i) {
                case 0:
                    channelOffset = 0;
                    break;
                case 1:
                    channelOffset = w * h;
                    break;
                case 2:
                    // Plane 1 starts right after Y, and plane 2 starts a quarter of Y later; for
                    // 640x480 they start at 307200 and 384000.
                    channelOffset = (int) (w * h * 1.25);
                    break;
            }
            ByteBuffer buffer = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();
            // Chroma planes are half width and half height, so sizes and the crop offset shift
            // right by one.
            int shift = (i == 0) ? 0 : 1;
            int w2 = w >> shift;
            int h2 = h >> shift;
            ((Buffer) buffer).position(rowStride * (crop.top >> shift) + pixelStride * (crop.left >> shift));
            for (int row = 0; row < h2; row++) {
                int length;
                if (pixelStride == 1) {
                    length = w2;
                    buffer.get(data, channelOffset, length);
                    channelOffset += length;
                } else {
                    // For interleaved samples it reads up to the last needed byte, for example 639
                    // bytes for 320 samples at stride 2, and then keeps every pixelStride-th byte.
                    length = (w2 - 1) * pixelStride + 1;
                    buffer.get(rowData, 0, length);
                    for (int col = 0; col < w2; col++) {
                        data[channelOffset] = rowData[col * pixelStride];
                        channelOffset++;
                    }
                }
                // Skipping the jump after the last row keeps position from moving past the buffer
                // limit, which the final row may not reach.
                if (row < h2 - 1) {
                    ((Buffer) buffer).position(buffer.position() + rowStride - length);
                }
            }
        }
        return data;
    }

    /**
     * Converts planar I420 data to NV21: the Y plane followed by interleaved V/U bytes.
     */
    public static byte[] i420ToNv21(byte[] i420, int width, int height) {
        byte[] nv21 = new byte[i420.length];
        int y = width * height;
        // For a 4x4 frame, y is 16 and each chroma plane is 4 bytes, so V is read from 20–23 and U
        // from 16–19, and they are written as V0 U0 V1 U1 from index 16.
        int uv = y / 4;
        int vOffset = y + uv;
        int uOffset = y;
        System.arraycopy(i420, 0, nv21, 0, y);
        for (int i = 0; i < uv; i++) {
            nv21[uOffset + 2 * i] = i420[vOffset + i];
            nv21[uOffset + 2 * i + 1] = i420[y + i];
        }
        return nv21;
    }

}
