/*
 * Robolectric shadow of MocaVideoInterface's native methods (test and start runs only): the
 * engine stand-in takes captured frames and views and sends them nowhere.
 */
package com.pelvino.standin;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.pelvino.tritonsdk.MocaVideoInterface")
public class ShadowMocaVideoInterface {

    @Implementation
    public void sendCapturedFrame(String uniqueUserId, byte[] src, int srcLength, boolean isVideo, int width, int height) {
    }

    @Implementation
    public void setIncomingVideoBitmap(String uniqueUserId, Bitmap bitmap, String mode, int attached) {
    }

    @Implementation
    public void setFlipCamera(int state) {
    }

    @Implementation
    public void setCapturingView(String uniqueUserId, boolean viewNull, String whichCam) {
    }
}
