/*
 * Picks a front- or back-facing camera through Camera2, chooses a YUV_420_888 output size suited
 * to the view and display, sets the AspectTextureView's ratio and transform, then opens the device
 * on a background handler. setUseFrontCamera runs setupCamera, configureTransform and openCamera
 * in that order at once if the preview surface exists; otherwise the surface listener runs them
 * when it appears. openCamera passes backgroundHandler, which only startBackgroundThread assigns.
 * release closes the device and stops that thread. frames, listener, maxWidth and maxHeight are
 * shared with FrameImageListener, which appends converted frames under the frames lock.
 */
package com.pelvino.tritonsdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraController {
	private static String TAG = "be";

	/**
	 * FrameImageListener stores frames only while this is non-null.
	 */
	CameraListener listener;
	
	private Activity activity;
	private AspectTextureView preview;
	private String cameraId;
	private CameraDevice cameraDevice;

	private Size previewSize;

	private int orientation;
	
	private Handler backgroundHandler;
	private HandlerThread backgroundThread;
	
	private boolean useFrontCamera;

	/**
	 * Guarded by its own monitor; writers call notify after each add to wake a waiting reader.
	 */
	List<Frame> frames;

	/**
	 * Caps for the preview size in setupCamera, also passed to the NV21 conversion of each frame.
	 */
	int maxWidth;
	int maxHeight;
	
	private static class SizeAreaComparator implements Comparator<Size> {
		public int compareArea(Size o1, Size o2) {
			// Areas are computed as long so large sizes cannot overflow int; signum maps the
			// difference to -1, 0 or 1.
			return Long.signum((long) o1.getWidth() * o1.getHeight() - (long) o2.getWidth() * o2.getHeight());
		}
		@Override
		public int compare(Size o1, Size o2) {
			return compareArea(o1, o2);
		}
	}
	
	/**
	 * Maps the display rotation constant to 90, 0, 270 or 180 degrees and adds the sensor
	 * orientation modulo 360. Example: sensor 270 at ROTATION_0 gives (270+90+360)%360 = 0. An
	 * unknown rotation value is used as the degree count unchanged.
	 */
	private static int computeCameraRotation(CameraCharacteristics characteristics, int displayRotation) {
        int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

        int degrees = displayRotation;
        switch (displayRotation) {
            case Surface.ROTATION_0: 
            	degrees = 90; 
            	break;
            case Surface.ROTATION_90: 
            	degrees = 0; 
            	break;
            case Surface.ROTATION_180: 
            	degrees = 270; 
            	break;
            case Surface.ROTATION_270: 
            	degrees = 180; 
            	break;
        }

        return (sensorOrientation + degrees + 360) % 360;
    }
	
	/**
	 * Keeps choices within the max bounds whose height equals width*arHeight/arWidth in integer
	 * math, then returns the smallest-area one meeting the minimums, else the largest smaller one,
	 * else choices[0]. Example: ratio 4:3, min 1440x1080, max 1920x1080: 1920x1080 is dropped
	 * (1920*3/4 = 1440), 1440x1080 is chosen over 640x480.
	 */
	private static Size chooseOptimalSize(Size[] choices, int minWidth, int minHeight, int maxWidth, int maxHeight, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<Size>();
        List<Size> notBigEnough = new ArrayList<Size>();
        int arWidth = aspectRatio.getWidth();
        int arHeight = aspectRatio.getHeight();
        for (Size option : choices) {
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight && option.getHeight() == option.getWidth() * arHeight / arWidth) {
                if (option.getWidth() >= minWidth && option.getHeight() >= minHeight) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }
        if(bigEnough.size() > 0) {
            return Collections.min(bigEnough, new SizeAreaComparator());
        } else if(notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new SizeAreaComparator());
        } else {
        	return choices[0];
        }
    }
	
	/**
	 * Records the first camera facing the wanted way, derives previewSize and sets the view's
	 * aspect ratio. If no camera matches, it returns with cameraId unchanged, and every exception
	 * is swallowed.
	 */
	private void setupCamera(int viewWidth, int viewHeight) {
		CameraManager cManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
		try {
			StreamConfigurationMap map = null;
			CameraCharacteristics characteristics = null;
			
			for (String camId : cManager.getCameraIdList()) {
				characteristics = cManager.getCameraCharacteristics(camId);
				
				if(useFrontCamera) {
					if(characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
						map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
						cameraId = camId;
						break;
					}
				} else {
					if(characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
						map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
						cameraId = camId;
						break;
					}
				}
			}
			
			if(map == null) {
				Logger.logDebug(TAG, "isOutputSupportedFor stream config map is null");
				return;
			}
			
			map.isOutputSupportedFor(ImageFormat.YUV_420_888);
			
			if(characteristics == null || map == null) {
				return;
			}
			
			// The largest YUV size by area supplies the aspect ratio that candidates must match.
			Size largest = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.YUV_420_888)), new SizeAreaComparator());
			
	    	int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
	    	int cameraRotation = computeCameraRotation(characteristics, rotation);

	        // Set when the camera's axes run across the display's. View and display sizes are then
	        // exchanged so they compare with camera sizes. Example: ROTATION_0 with sensor 0 gives
	        // cameraRotation 90, so swap is set.
	        boolean swap = false;
	        
	        switch (rotation) {
	        	case Surface.ROTATION_0:
	        	case Surface.ROTATION_180:
	        		if (cameraRotation == 90 || cameraRotation == 270) {
	        			swap = true;
	        		}
	        		break;
	        		
	        	case Surface.ROTATION_90:
	        	case Surface.ROTATION_270:
	        		if (cameraRotation == 0 || cameraRotation == 180) {
	        			swap = true;
	        		}
	        		break;
	        		
	        	default:
	        		Logger.logInfo(TAG, "Display rotation is invalid: " + rotation);
	        }

	    	Point displaySize = new Point();
	        
	        activity.getWindowManager().getDefaultDisplay().getSize(displaySize);
	        
	        int rotatedPreviewWidth = viewWidth;
	        int rotatedPreviewHeight = viewHeight;
	        int maxPreviewWidth = displaySize.x;
	        int maxPreviewHeight = displaySize.y;

	        if(swap) {
	        	rotatedPreviewWidth = viewHeight;
	        	rotatedPreviewHeight = viewWidth;
	        	maxPreviewWidth = displaySize.y;
	        	maxPreviewHeight = displaySize.x;
	        }

	        final int MAX_PREVIEW_WIDTH = maxWidth;
	        final int MAX_PREVIEW_HEIGHT = maxHeight;
	        
	        // The display bound is clamped to maxWidth/maxHeight. If these were never set, they
	        // are 0, no option fits, and chooseOptimalSize falls back to the first listed size.
	        if(maxPreviewWidth > MAX_PREVIEW_WIDTH) {
	        	maxPreviewWidth = MAX_PREVIEW_WIDTH;
	        }

	        if(maxPreviewHeight > MAX_PREVIEW_HEIGHT) {
	        	maxPreviewHeight = MAX_PREVIEW_HEIGHT;
	        }

	        previewSize = chooseOptimalSize(
	        		map.getOutputSizes(ImageFormat.YUV_420_888), 
			        rotatedPreviewWidth,
			        rotatedPreviewHeight,
			        maxPreviewWidth,
			        maxPreviewHeight,
			        largest);


			// Reads the current configuration. In landscape the ratio is the preview's
			// width:height; otherwise the two sides are passed swapped.
			int orientation = activity.getResources().getConfiguration().orientation;
	        
	        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        	preview.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
	        } else {
	        	preview.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
	        }
	        
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Maps the view rectangle onto a preview-sized rectangle (height x width) centered on the
	 * view, scaled by the larger of the view/preview ratios. Example: view 1080x1920 and preview
	 * 1280x720 give max(0.84, 2.67) = 2.67. The front camera mirrors x; the back camera leaves
	 * ROTATION_0 as identity.
	 */
	private void configureTransform(int viewWidth, int viewHeight) {
		// Does nothing until setupCamera has chosen a previewSize.
		if(previewSize == null || preview == null) {
			return;
		}
		
		Matrix matrix = new Matrix();

		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		RectF bufferRect = new RectF(0, 0, viewWidth, viewHeight);
		RectF previewRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
		float centerX = bufferRect.centerX();
		float centerY = bufferRect.centerY();

		if(useFrontCamera) {
			previewRect.offset(centerX - previewRect.centerX(), centerY - previewRect.centerY());
			matrix.setRectToRect(bufferRect, previewRect, Matrix.ScaleToFit.FILL);
			float scale = Math.max((float) viewWidth / previewSize.getWidth(), (float) viewHeight / previewSize.getHeight());

			if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
				matrix.postScale(-scale, scale, centerX, centerY);
				// ROTATION_90 is 1 and ROTATION_270 is 3, so this rotates 90 or 270 degrees.
				matrix.postRotate(90 * (rotation), centerX, centerY);
			} else if(rotation == Surface.ROTATION_0) {
				matrix.postScale(-scale, scale, centerX, centerY);
			}
		} else {
			previewRect.offset(centerX - previewRect.centerX(), centerY - previewRect.centerY());
			if(rotation != Surface.ROTATION_0) {
				matrix.setRectToRect(bufferRect, previewRect, Matrix.ScaleToFit.FILL);
			}
			
			float scale = Math.max((float) viewWidth / previewSize.getWidth(), (float) viewHeight / previewSize.getHeight());
			
			if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
				matrix.postScale(scale, scale, centerX, centerY);
				// Gives -90 degrees for ROTATION_90 and 90 for ROTATION_270.
				matrix.postRotate(90 * (rotation - 2), centerX, centerY);
			}
		}

		preview.setTransform(matrix);
	}
	
	private void closeCamera() {
		if(null != cameraDevice) {
			cameraDevice.close();
			// Clearing the field makes repeated calls no-ops.
			cameraDevice = null;
		}
	}
	
	/**
	 * Tracks the open device. On disconnect or error, the field is cleared only if it still refers
	 * to that camera, so a different current device is kept.
	 */
	private CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
		@Override
		public void onOpened(CameraDevice camera) {
			cameraDevice = camera;
		}
		
		@Override
		public void onDisconnected(CameraDevice camera) {
			camera.close();
			if(cameraDevice == camera) {
				cameraDevice = null;
			}
		}
		
		@Override
		public void onError(CameraDevice camera, int error) {
			Logger.logDebug(TAG, "Camera device error: " + error);
			camera.close();
			if(cameraDevice == camera) {
				cameraDevice = null;
			}
		}

	};

	/**
	 * Shows a toast and returns false when no camera was chosen or any exception occurs. True only
	 * means the open request was issued; the device arrives later in onOpened on
	 * backgroundHandler's thread.
	 */
	private boolean openCamera() {
		boolean success = false;
		try {
			if (TextUtils.isEmpty(cameraId)) {
				MocaImpl.showToast("Camera open failed");
				return false;
			}
			
			CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
			
			if (null != manager) {
				manager.openCamera(cameraId, stateCallback, backgroundHandler);
				success = true;
			}
		} catch (Exception e) {
			Logger.logDebug(TAG, "Camera open failed: " + e);
			MocaImpl.showToast("Camera open failed");
		}
		return success;
	}

	public interface CameraListener {
	}

	public static class Frame {
		public byte[] data;
		
		public final int width, height;
		
		public Frame(byte[] data, int width, int height) {
			this.data = data;
			this.width = width;
			this.height = height;
		}
		
		@Override
		public String toString() {
			// Prints "null" for the length when data is missing.
			return "data:" + (data != null ? data.length : null) + ", res:" + width + "x" + height;
		}
	}

	/**
	 * Closes the device before stopping the thread its callbacks run on.
	 */
	public void release() {
		closeCamera();
		stopBackgroundThread();
	}
	
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
    
    /**
     * Closes the current device before choosing again, so a switch takes effect. Preview must be
     * set, since it is dereferenced here.
     */
    public void setUseFrontCamera(boolean useFront) {
    	useFrontCamera = useFront;
    	
		if(preview.isAvailable()) {
			closeCamera();
			
			setupCamera(preview.getWidth(), preview.getHeight());
			configureTransform(preview.getWidth(), preview.getHeight());
			openCamera();
		} else {
			preview.setSurfaceTextureListener(surfaceListener);
		}
    }
    
    TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
		
		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			
		}
		
		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			// Only the transform is recomputed on resize; previewSize stays as chosen.
			configureTransform(width, height);
		}
		
		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			// Returning true lets the TextureView release the SurfaceTexture itself.
			return true;
		}
		
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			setupCamera(width, height);
			configureTransform(width, height);
			openCamera();
		}
	};
	
    /**
     * Each call makes a new thread, with the handler bound to its looper.
     */
    protected void startBackgroundThread() {
        backgroundThread = new HandlerThread("Camera Background");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    protected void stopBackgroundThread() {
        // quitSafely lets messages already due finish, and join waits for the thread to end. If
        // join is interrupted, the exception is dropped and both fields stay set.
        backgroundThread.quitSafely();
        try {
        	backgroundThread.join();
        	backgroundThread = null;
        	backgroundHandler = null;
        } catch (Exception e) {
        	
        }
    }
 }
