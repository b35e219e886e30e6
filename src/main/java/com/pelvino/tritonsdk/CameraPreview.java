/*
 * Shows a camera preview inside a given layout and forwards each captured frame to a video
 * interface under a stream name, rescaling it first when needed. Surface callbacks drive the
 * camera's life: surfaceCreated opens a front or back camera, surfaceChanged picks preview size,
 * frame rate and rotation and starts the preview, and surfaceDestroyed releases it. start attaches
 * the view to the container, which sets those callbacks going. stopCamera, setPreviewPaused and
 * changeCamera post their camera work to a Handler, so it runs on the thread that built the view.
 * Several flags are static, so all instances share surface stage, camera index and stop state.
 */
package com.pelvino.tritonsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.ErrorCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

final class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
    private static final String LOG_TAG = CameraPreview.class.getSimpleName();

    /**
     * Tracks the surface callback stage for every instance: -1 before any callback, 0 after
     * surfaceCreated, 1 after surfaceChanged, 2 after surfaceDestroyed; each callback checks it so
     * that its work runs at most once per stage.
     */
    private static int surfaceState = -1;
    /**
     * Set to true only when the front camera is opened on a device with a single camera, and never
     * set back to false; applyFlip then swaps 90 and 270.
     */
    private static boolean singleCameraDevice = false;
    /**
     * Index of the camera last opened through openCamera, or -1 if surfaceCreated ended with no
     * camera; setCameraOrientation also uses it to select the CameraInfo.
     */
    private static int cameraId = -1;

    /**
     * Every distinct preview size seen across calls to chooseOptimalPreviewSize, shared by all
     * instances.
     */
    private static List<Size> supportedPreviewSizes = new ArrayList<Size>();

    private Camera camera;
    private String streamName = null;
    private int width;
    private int height;
    private int frameRate;
    private Handler handler = null;
    private MocaVideoInterface videoInterface = null;

    /**
     * Counts every frame delivered to the buffered callback, including those dropped while paused
     * or stopping; start resets it to zero.
     */
    private int frameCount = 0;

    /**
     * Set by stopCamera and cleared only when a preview starts; while it is true, frames are not
     * sent and changeCamera only records the facing.
     */
    private boolean stopping = false;
    private boolean previewing = false;
    private boolean previewPaused = false;

    private long lastStartTime = -1;

    private boolean frontCamera = true;

    private LinearLayout container;

    public interface StatusListener 
    {
        void onStatusChanged(String status, String message);
    }

    private StatusListener statusListener;

    /**
     * Re-runs the open and configure steps with the stored size and NV21, then reapplies the
     * current pause state; because of the surfaceState guards, those steps act only when their
     * stage has not yet run.
     */
    private Runnable restartTask = new Runnable()
    {
        public void run()
        {
            surfaceCreated(getHolder());
            surfaceChanged(getHolder(), ImageFormat.NV21, width, height);
            setPreviewPaused(previewPaused);
        }
    };

    private int maxRetries = 5;

    /**
     * The single array handed to the camera for buffered callbacks, sized from the first frame;
     * bufferAllocated makes sure it is built only once per setCallbacks call.
     */
    private byte[] previewBuffer = null;
    private boolean bufferAllocated = false;

    /**
     * Preview size most recently applied by surfaceChanged, shared by all instances.
     */
    protected static int lastWidth = 0;
    protected static int lastHeight = 0;

    /**
     * Static stop state: set by stopCamera and cleared when a preview starts; surfaceDestroyed
     * skips stopCamera while it is set.
     */
    private static boolean cameraStopped = false;

    /**
     * Parameters read in surfaceChanged; chooseFpsRange and setZoom modify this same object, so
     * both need surfaceChanged to have run first.
     */
    private Camera.Parameters cameraParams = null;

    private int maxZoom = 0;

    /**
     * Degrees passed to setDisplayOrientation, which applyFlip uses as the base for flipRotation.
     */
    private int displayRotation = -1;
    private int flipRotation = -1;

    private int viewIndex = -1;
    /**
     * Starts true, so no frame is sent until setSkipFrames turns it off.
     */
    private boolean skipFrames = true;

    /**
     * Preview width actually chosen in surfaceChanged; sendFrame compares it with the requested
     * width.
     */
    private int frameWidth = 0;

    private int frameHeight = 0;

    private FileOutputStream outputStream = null;

    protected CameraPreview(String streamName, Context context, LinearLayout container, MocaVideoInterface videoInterface)
    {
        super(context);

        SurfaceHolder holder = getHolder();

        // Registering this view as its own holder callback is what lets the surface lifecycle
        // drive the camera.
        holder.addCallback(this);
        // Older platform versions require the push-buffers type for a surface that shows a camera
        // preview.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        this.videoInterface = videoInterface;

        this.container = container;

        // The no-argument Handler binds to the constructing thread's Looper, so this constructor
        // needs a thread that has one; all posted camera work runs there.
        this.handler = new Handler();

        this.streamName = streamName;
    }

    /**
     * Returns the given camera unchanged if it is already open. Otherwise it walks the camera list
     * and opens the first camera facing the requested way; if opening one throws, it moves on to
     * the next match. Returns null when no matching camera opens, and in that case cameraId keeps
     * its previous value.
     */
    private static Camera openCamera(Camera camera, boolean frontCamera)
    {
        if (camera == null)
        {
            CameraInfo info = new CameraInfo();

            int numCameras = Camera.getNumberOfCameras();

            for (int i = 0; i < numCameras; i++)
            {
                Camera.getCameraInfo(i, info);

                if (frontCamera)
                {
                    if (info.facing == CameraInfo.CAMERA_FACING_FRONT)
                    {
                        try
                        {
                            camera = Camera.open(i);

                            cameraId = i;

                            // Only the front-camera branch records a single-camera device.
                            if (numCameras == 1)
                            {
                                singleCameraDevice = true;
                            }

                            break;
                        }
                        catch (Exception e)
                        {
                            // do nothing
                        }
                    }
                }
                else
                {
                    if (info.facing == CameraInfo.CAMERA_FACING_BACK)
                    {
                        try
                        {
                            camera = Camera.open(i);

                            cameraId = i;

                            break;
                        }
                        catch (Exception e)
                        {

                        }
                    }
                }
            }
        }

        return camera;
    }

    /**
     * Runs from the first plain preview callback and switches the camera to buffered delivery: it
     * clears the plain callback, allocates one buffer of the first frame's length, queues it, then
     * installs the buffered callback. Later calls do nothing until setCallbacks clears
     * bufferAllocated.
     */
    private void setupPreviewBuffer(int length)
    {
        if (bufferAllocated)
        {
            return;
        }

        bufferAllocated = true;

        this.camera.setPreviewCallback(null);
        previewBuffer = new byte[length];

        this.camera.setPreviewCallbackWithBuffer(null);
        this.camera.addCallbackBuffer(previewBuffer);
        this.camera.setPreviewCallbackWithBuffer(new PreviewCallback()
        {
            public void onPreviewFrame(byte[] data, Camera camera)
            {
                if (data == null)
                {
                    return;
                }

                // The buffer is queued again before anything else; with only one buffer, the
                // camera has nowhere to put the next frame until that buffer is returned.
                CameraPreview.this.camera.addCallbackBuffer(previewBuffer);

                frameCount++;

                // Frames that arrive while paused or stopping are still counted but are not sent.
                if(previewPaused || stopping)
                {
                    return;
                }

                sendFrame(data);
            }
        });
    }

    /**
     * The orientation argument is used as a camera index, and -1 is treated as camera 1. The
     * display rotation in degrees is combined with the sensor's mounting angle. For a front camera
     * the sum is mirrored: sensor 270 and display 90 give (270+90)%360 = 0, then (360-0)%360 = 0.
     * For a back camera the display angle is subtracted: sensor 90 and display 0 give 90.
     */
    private void setCameraOrientation(Context context, int orientation, Camera camera)
    {
        if(orientation == -1)
        {
            orientation = 1;
        }

        CameraInfo info =
                new CameraInfo();

        Camera.getCameraInfo(orientation, info);

        // The context must be an Activity; any other kind makes this cast throw, which
        // surfaceChanged catches and reports as stopped.
        Activity activity = (Activity) context;

        int rotation =
                activity.getWindowManager()
                        .getDefaultDisplay()
                        .getRotation();

        int degrees = 0;

        switch (rotation)
        {
            case Surface.ROTATION_0:
                degrees = 0;

                break;
            case Surface.ROTATION_90:
                degrees = 90;

                break;
            case Surface.ROTATION_180:
                degrees = 180;

                break;
            case Surface.ROTATION_270:
                degrees = 270;

                break;
        }

        int result;

        if (info.facing == CameraInfo.CAMERA_FACING_FRONT)
        {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        }
        else
        {
            result = (info.orientation - degrees + 360) % 360;
        }

        displayRotation = result;

        camera.setDisplayOrientation(result);
    }

    /**
     * Writes the chosen size into result instead of returning it. An exact match with the
     * requested size wins over everything else, because QVGA is only checked after the loop.
     * Otherwise 320x240 is taken if offered. Failing that, it takes the first option whose width
     * equals the smallest width above the request and below 1920, and whose height is at least the
     * smallest height above the request and below 1080. Empty input, no match or any exception
     * leaves the requested size.
     */
    private static void chooseOptimalPreviewSize(List<Size> choices, Size aspectRatio, Size result)
    {
        try
        {
            if (choices == null || choices.size() <= 0)
            {
                result.width = aspectRatio.width;
                result.height = aspectRatio.height;

                return;
            }

            // Merges the offered sizes into the shared list, skipping any width and height pair
            // already in it.
            if(supportedPreviewSizes.size() < 1)
            {
                for(Size size : choices)
                {
                    supportedPreviewSizes.add(size);
                }
            }
            else
            {
                for(Size size : choices)
                {
                    boolean add = true;

                    for(Size supportedSize : supportedPreviewSizes)
                    {
                        if(supportedSize.width == size.width && supportedSize.height == size.height)
                        {
                            add = false;

                            break;
                        }
                    }

                    if(add)
                    {
                        supportedPreviewSizes.add(size);
                    }
                }
            }

            int w = aspectRatio.width;
            int h = aspectRatio.height;

            String available = "";

            // Example: requested 640x480 with choices 1280x720, 800x600 and 1920x1080, and no
            // 320x240. The loop narrows minimumWidth to 800 and minimumHeight to 600, so the
            // second loop returns 800x600. If no width falls between the request and 1920,
            // minimumWidth stays 1920, and a 1920-wide option can still match.
            int minimumWidth = 1920;
            int minimumHeight = 1080;
            boolean foundQvga = false;

            for (Size option : choices)
            {
                available += option.width + " x " + option.height + ", ";

                if (option.width == w && option.height == h)
                {
                    result.width = w;
                    result.height = h;

                    return;
                }

                if(option.width > w && option.width < minimumWidth)
                {
                    minimumWidth = option.width;
                }

                if(option.height > h && option.height < minimumHeight)
                {
                    minimumHeight = option.height;
                }

                if(option.width == 320 && option.height == 240)
                {
                    foundQvga = true;
                }
            }

            if(foundQvga)
            {
                result.width = 320;
                result.height = 240;

                return;
            }

            for(Size option : choices)
            {
                if(option.width == minimumWidth && option.height >= minimumHeight)
                {
                    result.width = option.width;
                    result.height = option.height;

                    return;
                }
            }
        }
        catch(Exception e)
        {

        }

        result.width = aspectRatio.width;
        result.height = aspectRatio.height;
    }

    /**
     * The shared counter rises for every frame that reaches here, even skipped ones. Nothing is
     * sent while frames are skipped or the account is unavailable. A frame goes out unchanged when
     * the camera size equals the requested size, or when it is both narrower than 640 and shorter
     * than 480. Only otherwise is it rescaled to the requested size, and the boolean passed
     * alongside marks which of the two happened.
     */
    private void sendFrame(byte[] data)
    {
        MocaVideoImplCB.mSendingFrame++;

        if (skipFrames)
        {
            return;
        }

        if(!MocaImpl.account.isAvailable())
        {
            return;
        }

        byte[] output = null;

        if(frameWidth == this.width && frameHeight == this.height)
        {
            videoInterface.sendCapturedFrame(streamName, data, data.length, false, frameWidth, frameHeight);

            return;
        }

        // Both dimensions must be under the limit; 640x360, for instance, is still rescaled.
        if(frameWidth < 640 && frameHeight < 480)
        {
            videoInterface.sendCapturedFrame(streamName, data, data.length, false, frameWidth, frameHeight);

            return;
        }

        output = convertFrame(data, frameWidth, frameHeight, this.width, this.height);

        videoInterface.sendCapturedFrame(streamName, output, output.length, true, this.width, this.height);
    }

    /**
     * Nearest-neighbour scaling of the brightness plane: each output pixel copies the source pixel
     * at its position divided by the scale factor, truncated. For 1280x720 to 640x360 the scale is
     * 0.5, so output (3, 10) reads source (6, 20), at index 20*1280+6 = 25606. The input must hold
     * at least originalWidth*originalHeight bytes, and the output at least
     * scaledWidth*scaledHeight.
     */
    private void scaleLuma(byte[] input, int originalWidth, int originalHeight, byte[] scaledOutput, int scaledWidth, int scaledHeight)
    {
        double widthScale = scaledWidth / (double)originalWidth;
        double heightScale = scaledHeight / (double)originalHeight;

        int originalIndex = 0;
        int scaledIndex = 0;

        int scaledX = 0;
        int scaledY = 0;

        for(int j = 0; j < scaledHeight; j++)
        {
            scaledY = (int)(j/heightScale);

            for(int i = 0; i < scaledWidth; i++)
            {
                scaledX = (int)(i/widthScale);

                originalIndex = scaledY * originalWidth + scaledX;
                scaledIndex = j * scaledWidth + i;

                scaledOutput[scaledIndex] = input[originalIndex];
            }
        }
    }

    /**
     * Builds a planar 4:2:0 frame of the requested size: a full brightness plane followed by two
     * quarter-size chroma planes, so 640x360 needs 640*360*3/2 = 345600 bytes. If scaling throws,
     * any bytes not yet written stay zero and the array is still returned.
     */
    private byte[] convertFrame(byte[] input, int originalWidth, int originalHeight, int scaledWidth, int scaledHeight)
    {
        int scaledBufferSize = scaledWidth * scaledHeight * 3/2;

        byte[] scaledOutput = new byte[scaledBufferSize];

        try
        {
            scaleLuma(input, originalWidth, originalHeight, scaledOutput, scaledWidth, scaledHeight);
            scaleChroma(input, originalWidth, originalHeight, scaledOutput, scaledWidth, scaledHeight);
        }
        catch(Exception e)
        {

        }

        return scaledOutput;
    }

    /**
     * Each output chroma plane is half the size in both directions, and each output sample is
     * picked from the half-resolution source position by the same truncated division as in
     * scaleLuma. The first output chroma plane starts at scaledWidth*scaledHeight, and the second
     * starts a quarter plane later, at five quarters of that.
     */
    private void scaleChroma(byte[] input, int originalWidth, int originalHeight, byte[] scaledOutput, int scaledWidth, int scaledHeight)
    {
        double widthScale = scaledWidth / (double)originalWidth;
        double heightScale = scaledHeight / (double)originalHeight;

        int originalIndex = 0;

        int scaledIndex = 0;

        int originalUStart = originalWidth * originalHeight;

        int scaledUStart = scaledWidth * scaledHeight;
        int scaledVStart = scaledUStart * 5 / 4;

        int scaledX = 0;
        int scaledY = 0;

        try
        {
            for (int j = 0; j < scaledHeight / 2; j++)
            {
                scaledY = (int) (j / heightScale);

                for (int i = 0; i < scaledWidth / 2; i++)
                {
                    scaledX = (int) (i / widthScale);

                     /* Interleaved chroma pairs follow the Y block; they are split into planar U and V */
                    originalIndex = (scaledY * originalWidth) / 2 + scaledX;

                    scaledIndex = (j * scaledWidth) / 2 + i;

                    // For an even width, each source pair starts at originalUStart +
                    // scaledY*originalWidth + 2*scaledX, since a row of half-width pairs spans
                    // originalWidth bytes; the pair's second byte fills the first output plane and
                    // its first byte fills the second.
                    scaledOutput[scaledUStart + scaledIndex] = input[originalUStart + originalIndex * 2 + 1];
                    scaledOutput[scaledVStart + scaledIndex] = input[originalUStart + originalIndex * 2];
                }
            }
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Restarts the buffer setup cycle: clearing bufferAllocated and installing a plain callback
     * means the next frame's length sizes a new buffer in setupPreviewBuffer. The error callback
     * only logs the error code.
     */
    private void setCallbacks()
    {
        if (this.camera == null)
        {
            return;
        }

        bufferAllocated = false;

        this.camera.setPreviewCallback(null);

        this.camera.setPreviewCallback(new PreviewCallback()
        {

            public void onPreviewFrame(byte[] data, Camera camera)
            {
                if (data == null)
                {
                    return;
                }

                setupPreviewBuffer(data.length);
            }
        });

        this.camera.setErrorCallback(null);
        this.camera.setErrorCallback(new ErrorCallback()
        {

            public void onError(int error, Camera camera)
            {
                Logger.logDebug(LOG_TAG, "setErrorCallback error : " + error);

                if (error == Camera.CAMERA_ERROR_SERVER_DIED)
                {
                    Logger.logDebug(LOG_TAG, "errorCallback : CAMERA_ERROR_SERVER_DIED");
                }
                else if (error == Camera.CAMERA_ERROR_UNKNOWN)
                {
                    Logger.logDebug(LOG_TAG, "errorCallback : CAMERA_ERROR_UNKNOWN");
                }
                else
                {
                    Logger.logDebug(LOG_TAG, "errorCallback : UNKNOWN");
                }
            }
        });
    }

    /**
     * Camera frame-rate ranges are scaled by 1000, so 30 fps becomes 30000. An exact fixed range
     * is preferred, then the first range with min <= rate < max. If neither exists, the first
     * listed range is used when the rate is at or below every minimum, and the last listed range
     * when it is at or above every maximum. A rate that falls in a gap between ranges leaves the
     * setting unchanged.
     */
    private void chooseFpsRange()
    {
        boolean matchFpsRange = false;
        boolean containsFpsRange = false;
        int minFps = 999000;
        int maxFps = -1;

        int rate = (frameRate * 1000);

        List<int[]> rates = cameraParams.getSupportedPreviewFpsRange();

        for (int[] i : rates)
        {
            if (i[0] == rate && i[1] == rate)
            {
                cameraParams.setPreviewFpsRange(i[0], i[0]);

                matchFpsRange = true;

                break;
            }
        }

        if (!matchFpsRange)
        {
            for (int[] i : rates)
            {
                // The upper bound is strict: with only [15000, 30000] and 30 fps this test fails,
                // maxFps ends at 30000, and the later branch picks that same last range.
                if (i[0] <= rate && i[1] > rate)
                {
                    cameraParams.setPreviewFpsRange(i[0], i[1]);

                    containsFpsRange = true;

                    break;
                }

                if (minFps > i[0])
                {
                    minFps = i[0];
                }

                if (maxFps < i[1])
                {
                    maxFps = i[1];
                }
            }

            if (!containsFpsRange)
            {
                if (rate <= minFps)
                {
                    int i[] = rates.get(0);

                    cameraParams.setPreviewFpsRange(i[0], i[1]);
                }
                else if (rate >= maxFps)
                {
                    int i[] = rates.get(rates.size() - 1);

                    cameraParams.setPreviewFpsRange(i[0], i[1]);
                }
            }
        }
    }

    /**
     * Starts from the display rotation and swaps 90 and 270 for a single-camera device or for
     * camera index 1, then passes the result to the video interface.
     */
    private void applyFlip()
    {
        flipRotation = displayRotation;

        if(singleCameraDevice || cameraId == 1)
        {
            if(displayRotation == 90)
            {
                flipRotation = 270;
            }
            else if(displayRotation == 270)
            {
                flipRotation = 90;
            }
        }

        if(videoInterface != null)
        {
            videoInterface.setFlipCamera(flipRotation);
        }
    }

    protected void setStatusListener(StatusListener listener)
    {
        this.statusListener = listener;
    }

    /**
     * The tag is ignored; the flag applies to every frame until it is changed.
     */
    public void setSkipFrames(String tag, boolean skip)
    {
        skipFrames = skip;
    }

    protected boolean isPreviewing()
    {
        return previewing;
    }

    /**
     * zoom is a percentage of the camera's maximum, truncated: with maxZoom 60, a value of 50
     * gives level 30. It returns false before surfaceChanged has read maxZoom, for negative input,
     * or when applying the parameters throws; values above 100 give a level beyond the maximum.
     * Autofocus is cancelled before the new zoom is applied.
     */
    public boolean setZoom(float zoom)
    {
        int level = 0;

        try
        {
            if (maxZoom <= 0)
            {
                return false;
            }

            if (zoom < 0)
            {
                return false;
            }

            cameraParams.getZoom();

            level = (int) ((zoom * maxZoom) / 100);

            this.camera.cancelAutoFocus();
            cameraParams.setZoom(level);
            this.camera.setParameters(cameraParams);

            return true;
        }
        catch(Exception e)
        {

        }

        return false;
    }

    /**
     * Only stores the index; the layout argument is not used.
     */
    protected boolean setViewIndex(LinearLayout layout, int index)
    {
        try
        {
            viewIndex = index;

            return true;
        }
        catch(Exception e)
        {

        }

        return false;
    }

    /**
     * Marks the camera as stopping at once, then posts two tasks to the handler in order: release
     * the camera, then empty the container. Because both tasks share one queue, the camera is
     * released before this view is removed, and removing the view lets its surface go, which
     * normally leads to surfaceDestroyed. It returns true in every case.
     */
    protected boolean stopCamera(String tag)
    {
        stopping = true;

        cameraStopped = true;

        try
        {
            if (this.camera != null)
            {
                this.handler.post(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            if (camera != null)
                            {
                                // Clearing the callback before stopping keeps frames from arriving
                                // during release; nulling the field afterwards lets
                                // surfaceDestroyed and other posted tasks see that the camera is
                                // gone.
                                camera.setPreviewCallback(null);
                                camera.stopPreview();
                                camera.release();
                                camera = null;

                                if (statusListener != null)
                                {
                                    statusListener.onStatusChanged("camera", "stopped");
                                }
                            }
                        }
                        catch (Exception e)
                        {

                        }
                    }
                });
            }

            this.handler.post(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        if (CameraPreview.this.container != null)
                        {
                            CameraPreview.this.container.removeAllViews();
                        }
                    }
                    catch (Exception e)
                    {

                    }

                }
            });
        }
        catch (Exception e)
        {

        }

        return true;
    }

    /**
     * A call within one second of the previous accepted call returns false and changes nothing.
     * lastStartTime is stored before the work, so even a failed start blocks retries for that
     * second. On success it records the stream settings and re-adds this view as the container's
     * only child, and the view's new surface then drives camera open and setup. A null container
     * makes addView throw, so start returns false.
     */
    protected boolean start(String tag, String streamName, int width, int height, int frameRate, boolean frontCamera)
    {
        boolean succeeded = false;

        try
        {
            long now = System.currentTimeMillis();

            if(now - lastStartTime < 1000)
            {
                return succeeded;
            }

            lastStartTime = now;

            this.width = (width);
            this.height = (height);
            this.streamName = streamName;
            this.frontCamera = frontCamera;

            this.frameRate = frameRate;

            this.frameCount = 0;

            if(this.container != null)
            {
                this.container.removeAllViews();
            }

            this.container.addView(this);

            succeeded = true;
        }
        catch(Exception e)
        {

        }

        return succeeded;
    }

    /**
     * The flag is stored and previewing is cleared straight away, so surfaceChanged honours a
     * pause requested before the camera exists, even though this call then returns false. The
     * actual stop or start is posted to the handler. Resuming re-runs setCallbacks, so a fresh
     * buffer is sized before the preview restarts.
     */
    protected boolean setPreviewPaused(final boolean paused)
    {
        this.previewPaused = paused;

        previewing = false;

        if(handler == null)
        {
            return false;
        }

        if(this.camera == null)
        {
            return false;
        }

        this.handler.post(new Runnable()
        {
            public void run()
            {
                try
                {
                    if(camera != null)
                    {
                        if(paused)
                        {
                            camera.stopPreview();

                            if(statusListener == null)
                            {
                                return;
                            }

                            statusListener.onStatusChanged("camera", "stopped");
                        }
                        else
                        {
                            setCallbacks();

                            camera.startPreview();

                            previewing = true;
                            stopping = false;
                            cameraStopped = false;

                            if(statusListener == null)
                            {
                                return;
                            }

                            statusListener.onStatusChanged("camera", "started");
                        }
                    }
                }
                catch(Exception e)
                {

                }
            }
        });

        return true;
    }

    /**
     * If a stop is already under way, it only records the facing, which the next surfaceCreated
     * uses. Otherwise it stops the camera and, 50 ms later, starts again with the stored settings,
     * resetting lastStartTime to bypass the one-second guard. With resume set, it unpauses another
     * 200 ms after that. The stop tasks were posted without delay, so they run before the restart.
     */
    protected boolean changeCamera(boolean frontCamera, final boolean resume)
    {
        this.frontCamera = frontCamera;

        if(stopping || cameraStopped)
        {
            return true;
        }

        stopCamera("changeCamera");

        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                lastStartTime = -1;

                if (start("changeCamera", streamName, width, height, frameRate, CameraPreview.this.frontCamera))
                {
                    if (resume)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                setPreviewPaused(false);
                            }
                        }, 200);
                    }
                }
            }
        }, 50);

        return true;
    }

    /**
     * Runs its setup at most once per surface cycle. It marks the stage before checking the
     * camera, so a missing camera is not retried until surfaceDestroyed. It ignores the surface's
     * format and size and sizes the preview from the width and height given to start. Parameter
     * changes are made on cameraParams and applied together by one setParameters call; after that
     * the surface is attached, and the preview starts unless paused.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        if (surfaceState == 1)
        {

            return;
        }

        surfaceState = 1;

        try
        {
            if(camera == null)
            {

                return;
            }

            cameraParams = camera.getParameters();
            cameraParams.set("zoom", 0);

            Size aspectRatio = camera.new Size(
                    this.width, this.height);

            Size aspectResult = camera.new Size(
                    this.width, this.height);

            chooseOptimalPreviewSize(cameraParams.getSupportedPreviewSizes(), aspectRatio, aspectResult);

            cameraParams.setPreviewSize(
                    aspectResult.width, aspectResult.height);

            chooseFpsRange();

            // This is the size actually requested from the camera, which may differ from the size
            // given to start; sendFrame uses it to decide whether to rescale.
            frameWidth = cameraParams.getPreviewSize().width;
            frameHeight = cameraParams.getPreviewSize().height;

            setCameraOrientation(MocaImpl.context, cameraId, camera);

            applyFlip();

            camera.setParameters(cameraParams);

            camera.setPreviewDisplay(holder);

            lastWidth = frameWidth;

            lastHeight = frameHeight;

            maxZoom = cameraParams.getMaxZoom();

            if (!previewPaused)
            {
                setCallbacks();

                camera.startPreview();

                previewing = true;
                stopping = false;
                cameraStopped = false;

                if(statusListener != null)
                {
                    statusListener.onStatusChanged("camera", "started");
                }
            }

            final int pictureFormat = cameraParams.getPictureFormat();
            final int previewFormat = cameraParams.getPreviewFormat();

        }
        catch (Exception e)
        {
            // Any setup failure, such as rejected parameters or a non-Activity context, is
            // reported as stopped.
            if(statusListener != null)
            {
                statusListener.onStatusChanged("camera", "stopped");
            }
        }
    }

    /**
     * Skipped if this stage or the configure stage has already run, so the camera opens once per
     * surface cycle. Any pending restartTask is dropped first. If no camera of the wanted facing
     * opens, it falls back to the platform's default camera without updating cameraId; cameraId
     * becomes -1 only when that also yields nothing.
     */
    public void surfaceCreated(SurfaceHolder holder)
    {
        if(surfaceState == 0)
        {
            return;
        }

        if(surfaceState == 1)
        {
            return;
        }

        surfaceState = 0;

        try
        {
            handler.removeCallbacks(restartTask);

            camera = openCamera(camera, this.frontCamera);

            if(camera == null)
            {
                camera = Camera.open();
            }

            if(camera == null)
            {
                cameraId = -1;
            }

            setCallbacks();
        }
        catch(RuntimeException exception)
        {
            int i = maxRetries;
            // A RuntimeException from opening the camera is logged and shown to the user as a
            // toast.
            Logger.logDebug(LOG_TAG, "Camera open failed: " + exception);
            MocaImpl.showToast("Camera open failed");
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Runs once per cycle. It calls stopCamera unless a stop is already recorded, then releases
     * the camera directly. Whichever runs first, this code or the posted release, does the work,
     * and the other finds the camera null.
     */
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if(surfaceState == 2)
        {
            return;
        }

        if(!cameraStopped)
        {
            stopCamera("surfaceDestroyed");
        }

        surfaceState = 2;

        try
        {
            previewing = false;

            if(camera == null)
            {
                return;
            }

            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;

            if(statusListener != null)
            {
                statusListener.onStatusChanged("camera", "stopped");
            }
        }
        catch (Exception e)
        {

        }
    }
}
