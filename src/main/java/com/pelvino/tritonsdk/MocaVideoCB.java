/*
 * Abstract set of protected video hooks that subclasses override to supply camera details, control
 * capture, build displays and refresh views. MocaVideoImplCB in this package implements it.
 */
package com.pelvino.tritonsdk;

public abstract class MocaVideoCB {
    protected abstract String GetCameraInfo();

    /**
     * MocaVideoImplCB stores this value in a static field, so it applies to every instance at
     * once.
     */
    protected abstract void SetNativeBitmap(boolean param);

    protected abstract void StartCamera(String uniqueUserId, int width, int height, int frameRate);

    protected abstract void RecreateDisplay(String uniqueUserId, int displayWidth, int displayHeight, int imageCount);

    protected abstract void CreateDisplay(String uniqueUserId, int displayWidth, int displayHeight, int imageCount);

    protected abstract void StopCamera(String uniqueUserId);

    protected abstract void ResumeCamera(String uniqueUserId, int displayWidth, int displayHeight, int imageCount);

    protected abstract void UpdateView(String uniqueUserId, boolean isSecondLineSet, int imageCount);

    /**
     * This parameter is a flag; the implementation stores it as the
     * stop-receiving switch.
     */
    protected abstract void stopReceivingFrames(boolean stopped);
}
