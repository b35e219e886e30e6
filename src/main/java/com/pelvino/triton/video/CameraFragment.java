package com.pelvino.triton.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Camera preview, photo and video capture shared by VideoRecorderDialog and CameraCaptureFragment.
 * The preview runs on the TextureView that getPreviewViewId names; recordings go to the file that
 * createOutputFile gives and photos beside it, with ".jpg" for its extension. The lens facing is
 * the camera index: 0 back, 1 front, 2 any further camera.
 */
public abstract class CameraFragment extends DialogFragment implements TextureView.SurfaceTextureListener
{
    /**
     * Shared by every camera screen: true lays the preview out at the exact size it is given.
     */
    public static boolean useExactSize = false;

    private Camera camera;
    private MediaRecorder recorder;
    private TextureView previewView;
    private int lensFacing = 0;
    private String recordedFilePath;

    public abstract int getPreviewViewId();

    public abstract File createOutputFile(Context context);

    public abstract void onPhotoSaved(String path);

    public abstract void setSaving(boolean saving);

    public abstract void stopRecording();

    public void dismissDialog()
    {
        if (getDialog() != null)
            dismissAllowingStateLoss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        previewView = view.findViewById(getPreviewViewId());
        previewView.setSurfaceTextureListener(this);
    }

    @Override
    public void onPause()
    {
        // A recording in progress is finished before the camera is given back.
        if (isRecording())
            stopRecording();

        releaseCamera();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (camera == null && previewView != null && previewView.isAvailable())
            openCamera(previewView.getSurfaceTexture());
    }

    public int getCameraCount()
    {
        return Camera.getNumberOfCameras();
    }

    public int getLensFacing()
    {
        return lensFacing;
    }

    public void setLensFacing(int lensFacing)
    {
        this.lensFacing = lensFacing;
    }

    public boolean isRecording()
    {
        return recorder != null;
    }

    public String getRecordedFilePath()
    {
        return recordedFilePath;
    }

    /**
     * Stops a running recording and gives its path, or null when nothing usable was written.
     */
    public String findValidRecording()
    {
        stopRecorder();

        if (recordedFilePath == null)
            return null;

        File file = new File(recordedFilePath);

        return file.exists() && file.length() > 0 ? recordedFilePath : null;
    }

    public void restartCamera()
    {
        releaseCamera();

        if (previewView != null && previewView.isAvailable())
            openCamera(previewView.getSurfaceTexture());
    }

    /**
     * Takes the camera back from the recorder and restarts the preview.
     */
    public void reopenCamera()
    {
        stopRecorder();
        restartCamera();
    }

    /**
     * Exact lays the preview out at width x height; otherwise it is fitted inside them with the
     * camera's aspect ratio.
     */
    public void setPreviewLayout(int width, int height, boolean exact)
    {
        if (previewView == null || width <= 0 || height <= 0)
            return;

        if (!exact && camera != null)
        {
            Camera.Size size = camera.getParameters().getPreviewSize();
            // Preview sizes are given for the landscape sensor, so a portrait screen swaps them.
            float ratio = width < height ? (float) size.height / size.width : (float) size.width / size.height;

            if (width / ratio > height)
                width = (int) (height * ratio);
            else
                height = (int) (width / ratio);
        }

        ViewGroup.LayoutParams params = previewView.getLayoutParams();
        params.width = width;
        params.height = height;
        previewView.setLayoutParams(params);
    }

    public void startRecording()
    {
        File file = createOutputFile(getContext());

        if (camera == null || file == null || isRecording())
            return;

        file.getParentFile().mkdirs();
        recordedFilePath = file.getPath();

        try
        {
            camera.unlock();

            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setProfile(CamcorderProfile.get(lensFacing, CamcorderProfile.QUALITY_LOW));
            recorder.setOutputFile(recordedFilePath);
            recorder.prepare();
            recorder.start();
        }
        catch (Exception e)
        {
            stopRecorder();
            restartCamera();
        }
    }

    public void stopRecorder()
    {
        if (recorder == null)
            return;

        try
        {
            recorder.stop();
        }
        catch (RuntimeException ignore)
        {
            // Stopping right after the start leaves no valid file; findValidRecording sees that.
        }

        recorder.release();
        recorder = null;

        if (camera != null)
            camera.lock();
    }

    /**
     * The JPEG is written on a worker thread between setSaving(true) and setSaving(false), then
     * reported through onPhotoSaved.
     */
    public void takePicture()
    {
        File file = createOutputFile(getContext());

        if (camera == null || file == null)
            return;

        String path = file.getPath().replaceAll("\\.[^./]*$", "") + ".jpg";

        setSaving(true);

        camera.takePicture(null, null, (data, cam) -> {
            new Thread(() -> savePhoto(data, path)).start();
            cam.startPreview();
        });
    }

    private void savePhoto(byte[] data, String path)
    {
        boolean saved = false;

        try (FileOutputStream out = new FileOutputStream(path))
        {
            out.write(data);
            saved = true;
        }
        catch (Exception ignore)
        {
        }

        setSaving(false);

        if (saved)
            onPhotoSaved(path);
    }

    private void openCamera(SurfaceTexture surface)
    {
        if (lensFacing >= getCameraCount())
            lensFacing = 0;

        try
        {
            camera = Camera.open(lensFacing);
            camera.setPreviewTexture(surface);
            camera.startPreview();
        }
        catch (Exception e)
        {
            releaseCamera();
        }
    }

    private void releaseCamera()
    {
        stopRecorder();

        if (camera != null)
        {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        openCamera(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        releaseCamera();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {
    }
}
