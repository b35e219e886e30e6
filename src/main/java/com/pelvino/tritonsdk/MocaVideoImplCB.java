/*
 * Implements the video callbacks by looking up the VideoStreamManager for a user id and forwarding
 * to it. Ids with no manager are ignored, apart from one delayed retry in RecreateDisplay. Camera
 * start and resume are posted to VideoStreamManager.handler, while view updates, display creation
 * and camera stop run on the calling thread. The bitmap and stop-receiving switches and both
 * counters are static, so every instance shares them.
 */
package com.pelvino.tritonsdk;

import android.os.Build;
import android.text.TextUtils;

final class MocaVideoImplCB extends MocaVideoCB {

    /**
     * Defaults to true; only SetNativeBitmap changes it.
     */
    protected static boolean ENABLED_RX_NATIVE_BITMAP = true;
    /**
     * Filled from Build.MODEL on first use in isCIFSupported and reused afterwards.
     */
    protected static String mDeviceModel;
    public static final String TAG = "MocaVideoImplCB";
    /**
     * Reset to 0 whenever capture starts or resumes.
     */
    protected static int mSendingFrame;

    /**
     * While true, UpdateView drops every refresh, for all users and all instances.
     */
    private static boolean receivingStopped;

    /**
     * Id whose RecreateDisplay retry is pending; an empty string means none.
     */
    private String pendingDisplayId = "";

    /**
     * Counts every UpdateView call, including the ones dropped by the checks that follow it.
     */
    private static int updateViewCount;

    // Device models that also advertise a CIF (352x288) camera entry
    protected static boolean isCIFSupported() {
        // Only the first call reads Build.MODEL.
        if (mDeviceModel == null) mDeviceModel = Build.MODEL;

        boolean supported = mDeviceModel.equalsIgnoreCase("Nexus 7")
                || mDeviceModel.equalsIgnoreCase("SGH-T999");

        return supported;
    }

    @Override
    protected String GetCameraInfo() {
        // The 176x144 entry is always present; its framerate comes from
        // DeviceSpecs.getThreshold(), and hwCodec is the ordinal of Codec.NOCODEC.
        String qvgaInfo = XmlUtils.element(
                "cameraInfo",
                XmlUtils.elements(
                        "width", "176", "height",
                        "144",
                        "framerate", "" + DeviceSpecs.getThreshold(),
                        "hwCodec", "" + Codec.NOCODEC.ordinal()));
        String cifInfo = "";
        if (isCIFSupported()) {
            cifInfo = XmlUtils.element(
                    "cameraInfo",
                    XmlUtils.elements(
                            "width", "352", "height",
                            "288",
                            "framerate", "" + DeviceSpecs.getThreshold(),
                            "hwCodec", "" + Codec.NOCODEC.ordinal()));
        }
        // The order is fixed: the 176x144 entry comes first, then the 352x288 one when
        // isCIFSupported is true, both inside a single cameraInfos element.
        String infos = qvgaInfo + cifInfo;

        String cameraInfo = XmlUtils.element("cameraInfos", infos);

        return cameraInfo;
    }

    @Override
    protected void stopReceivingFrames(boolean stopped) {
        receivingStopped = stopped;
    }

    @Override
    protected void SetNativeBitmap(boolean enable) {
        ENABLED_RX_NATIVE_BITMAP = enable;
    }

    @Override
    protected void StartCamera(final String uniqueUserId, final int width, final int height, final int imageCount) {
        // Posted to the handler, so StartCamera returns before the stream starts; the arguments
        // are captured as finals.
        VideoStreamManager.handler.post(new Runnable() {

            @Override
            public void run() {
                mSendingFrame = 0;
                VideoStreamManager instance = VideoStreamManager.findInstance(uniqueUserId);
                if (instance != null) {
                    // Set only on this path; ResumeCamera leaves updated untouched.
                    instance.updated = true;
                    // Passing false here instead of true is the only other difference from
                    // ResumeCamera.
                    instance.startVideo(uniqueUserId, width, height, imageCount, false);
                }
            }
        });
    }

    @Override
    protected void UpdateView(String uniqueUserId, boolean isSecondLineSet, int imageCount) {
        // Any exception is swallowed, so a failing refresh never reaches the caller.
        try {
            updateViewCount++;
            // Checked before the null check and the lookup, so while stopped a call costs only the
            // counter increment.
            if (receivingStopped) {
                return;
            }
            if (uniqueUserId == null) {
                return;
            }
            VideoStreamManager instance = VideoStreamManager.findInstance(uniqueUserId);
            if (instance != null) {
                instance.refreshRemote(isSecondLineSet, imageCount);
            }
        } catch (Exception e) {
            
        }
    }

    @Override
    protected void RecreateDisplay(final String uniqueUserId, final int width, final int height, final int imageCount) {
        VideoStreamManager instance = VideoStreamManager.findInstance(uniqueUserId);
        if (instance != null) {
            // Clearing here lets a later miss for this id schedule a fresh retry.
            pendingDisplayId = "";
            instance.applyResolution(width, height, imageCount, true);
        } else {
            // Stream not available yet: retry once after a delay for the same id
            if (!TextUtils.isEmpty(pendingDisplayId) && pendingDisplayId.equals(uniqueUserId)) {
                // A second miss for the same id gives up. For example, a miss for "u1" stores the
                // pending id and retries after 2000 ms; if the retry also misses, the ids match
                // and nothing more is scheduled. A miss for another id in between replaces the
                // pending id, so the "u1" retry then schedules one more attempt.
                pendingDisplayId = "";
            } else {
                pendingDisplayId = uniqueUserId;
                // The retry runs on MocaImpl.handler, not on VideoStreamManager.handler.
                MocaImpl.handler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        RecreateDisplay(uniqueUserId, width, height, imageCount);
                    }
                }, 2000);
            }
        }
    }

    @Override
    protected void CreateDisplay(final String uniqueUserId, final int width, final int height, final int framerate) {
        VideoStreamManager instance = VideoStreamManager.findInstance(uniqueUserId);
        if (instance != null) {
            // Passes -1 as the image count and false, where RecreateDisplay passes its count and
            // true; when no manager is found, nothing is retried.
            instance.applyResolution(width, height, -1, false);
        }
    }

    @Override
    protected void StopCamera(String uniqueUserId) {
        VideoStreamManager instance = VideoStreamManager.findInstance(uniqueUserId);
        if (instance != null) {
            // Runs on the caller's thread, unlike start and resume.
            instance.stopPreview();
        }
    }
    
    @Override
    protected void ResumeCamera(final String uniqueUserId, final int width, final int height, final int imageCount) {
        // Same as StartCamera, except that updated is not set and startVideo gets true.
        VideoStreamManager.handler.post(new Runnable() {

            @Override
            public void run() {
                mSendingFrame = 0;
                VideoStreamManager instance = VideoStreamManager.findInstance(uniqueUserId);
                if (instance != null) {
                    instance.startVideo(uniqueUserId, width, height, imageCount, true);
                }
            }
        });
    }
}
