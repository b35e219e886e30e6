/*
 * Native methods for passing captured camera frames and the incoming-video bitmap, setting the
 * capture view and camera flip state; they need an instance and a loaded native library.
 */
package com.pelvino.tritonsdk;

import android.graphics.Bitmap;

public class MocaVideoInterface {

    public native void sendCapturedFrame(String uniqueUserId, byte[] src, int srcLength, boolean isVideo, int width, int height);

    public native void setIncomingVideoBitmap(String uniqueUserId, Bitmap bitmap, String mode, int attached);

    public native void setFlipCamera(int state);

    public native void setCapturingView(String uniqueUserId, boolean viewNull, String whichCam);

}
