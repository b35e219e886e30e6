/*
 * Manages one local camera preview and one remote frame renderer per stream name, kept in a static
 * map that getOrCreate fills and release empties. Work runs as tasks posted to a shared static
 * Handler. createDisplayArea schedules restartRunnable, which rebuilds the remote FrameRenderer
 * and then, if the stream may send, opens a CameraPreview through startPreview. startVideo stores
 * capture settings and posts startCameraRunnable, while applyResolution and changeResolution
 * rebuild the renderer when the remote size changes. setHandler should run before methods that
 * post to handler.
 */
package com.pelvino.tritonsdk;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

final class VideoStreamManager implements CameraPreview.StatusListener
{
	private static final String TAG = "bc";
	private static MocaVideoCB videoCallback;
	protected static MocaVideoInterface videoInterface = new MocaVideoInterface();

	protected static Handler handler = null;
	/**
	 * Keyed by stream name; getOrCreate adds entries and release removes them.
	 */
	private static final Map<String, VideoStreamManager> instances = new HashMap<String, VideoStreamManager>();
	

	protected ImageView remoteView;
	private FrameRenderer remoteRenderer;

	private LinearLayout localLayout, overlayLayout;
	private CameraController localRenderer;
	private CameraPreview cameraController;

	/**
	 * Remote video size; -1 until applyResolution first receives one, and that value decides
	 * between a first start and changeResolution.
	 */
	private int videoWidth = -1;
	private int videoHeight = -1;

	private boolean onHold = false;
	/**
	 * Capture settings from startVideo, or the 352x288 at 15 fps defaults set by startPreview; a
	 * captureWidth of -1 stops startCameraRunnable and startPreview from opening the camera.
	 */
	private int captureWidth = -1, captureHeight = -1;
	private int captureFps = -1;
	private boolean frontFacing = true;
	private boolean startRequested = false;

	private boolean rotated = false;
	private boolean visible = false;
	private boolean remoteMode = false;
	private String direction = "";

	private boolean stopping = false;
	
	protected boolean updated = false;

	/**
	 * While true, the camera is asked to skip frames; startVideo sets it to false.
	 */
	private boolean previewMode = true;

	private OnMocaVideoListener listener;

	/**
	 * Set by createDisplayArea when a restart is scheduled and back to -1 by restartRunnable;
	 * hasStarted reads it.
	 */
	private long lastStartTime = -1;

	
	
	private final String streamName;
	private boolean localOnly;

	private VideoStreamManager(boolean localOnly, String streamName)
	{
		this.streamName = streamName;
		this.localOnly = localOnly;
	}

	/**
	 * Frame delivery on videoCallback is suspended while the remote renderer is replaced. A camera
	 * that is still previewing is stopped, and the new preview then waits 100 ms instead of 1 ms.
	 */
	private final Runnable restartRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				videoCallback.stopReceivingFrames(true);
				remoteRenderer = null;

				if (remoteView == null)
					remoteView = new ImageView(MocaImpl.context);
				
				remoteRenderer = new FrameRenderer(remoteView);

				// The renderer is started only once a size is known from applyResolution or
				// changeResolution.
				if (videoWidth != -1)
					remoteRenderer.startVideo(streamName, videoWidth, videoHeight, P2P, 0);

				videoCallback.stopReceivingFrames(false);

				if (listener != null)
					listener.onUpdateRemoteView(remoteView);

				long delay = 1;

				if (cameraController != null && cameraController.isPreviewing())
				{
					cameraController.stopCamera("mRunnableDelayVideoStart");
					delay = 100;
					cameraController = null;
				}

				cameraController = null;

				localRenderer = null;
				lastStartTime = -1;

				// Teardown above always happens, but the camera restarts only when there is a
				// context, the view is visible and canSend allows it.
				if (MocaImpl.context == null || !visible)
					return;

				if (canSend())
				{
					handler.postDelayed(new Runnable()
					{
						public void run()
						{
							startPreview();
						}
					} , delay);
				}
				
			} catch (Exception e)
			{
			}
		}
	};

	protected static VideoStreamManager findInstance(String streamName)
	{
		return instances.get(streamName);
	}

	/**
	 * The views are built from MocaImpl.context, so setContext should run first; getCallback makes
	 * sure the shared callback exists before the instance is stored.
	 */
	protected static VideoStreamManager getOrCreate(boolean remoteOnly, String streamName)
	{
		VideoStreamManager retVal = instances.get(streamName);

		if (retVal == null)
		{
			retVal = new VideoStreamManager(false, streamName);
			retVal.remoteMode = remoteOnly;
			retVal.remoteView = new ImageView(MocaImpl.context);
			retVal.localLayout = new LinearLayout(MocaImpl.context);
			retVal.overlayLayout = new LinearLayout(MocaImpl.context);

			VideoStreamManager.getCallback();
			instances.put(streamName, retVal);
		}

		return retVal;
	}

	/**
	 * Does nothing while hidden, creates the preview if needed and starts capture with the
	 * settings stored by startVideo. previewMode is passed as the skip flag.
	 */
	private final Runnable startCameraRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (!visible)
				return;

			if (cameraController == null)
			{
				if(!localOnly)
				{
					localLayout.setVisibility(View.VISIBLE);
					overlayLayout.setVisibility(View.VISIBLE);
				}
				cameraController = new CameraPreview(streamName, MocaImpl.context, localLayout, videoInterface);
				cameraController.setStatusListener(VideoStreamManager.this);
			}

			cameraController.setSkipFrames(TAG + "=>startCamera", previewMode);

			if (captureWidth != -1)
			{
				if (streamName != null && cameraController.start("startCamera", streamName, captureWidth, captureHeight, captureFps, frontFacing))
					refreshPreview();
			}
		}
	};

	/**
	 * Each call cancels any pending update, and a new one is scheduled only while the camera is
	 * previewing. With OrientationListener's 1000 ms, rapid turns apply once, a second after the
	 * last change.
	 */
	void postRotationUpdate(long delayMillis)
	{
		if (handler == null)
			return;

		handler.removeCallbacks(this.rotationRunnable);

		if (this.cameraController != null && this.cameraController.isPreviewing())
			handler.postDelayed(this.rotationRunnable, delayMillis);
	}

	private Runnable rotationRunnable = new Runnable()
	{
		public void run()
		{
			applyRotation(localLayout, rotation);
		}
	};

	protected static void setContext(Context context)
	{
		MocaImpl.context = context;
	}

	protected static void setHandler(Handler handler)
	{
		VideoStreamManager.handler = handler;
	}

	/**
	 * Shared by all instances; -1 until OrientationListener reports a first angle.
	 */
	static int rotation = -1;
	// Maps device orientation in 15-degree steps to a display rotation
	final static int[] ORIENTATION_TO_ROTATION = { 0, 0, 0, 90, 90, 90, 90, 90, 90, 180, 180, 180, 180, 180, 180, 270, 270, 270, 270, 270, 270, 0, 0, 0 };

	private static final String P2P = "p2p";

	private OrientationEventListener orientationListener;

	/**
	 * Frame delivery stops at once. A second task resumes it 500 ms later, after the rebuild task,
	 * since the handler runs posts in order. The applyResolution call inside then finds videoWidth
	 * equal to width and returns.
	 */
	private void changeResolution(final int width, final int height, final int imageCount, final boolean recreate)
	{
		videoCallback.stopReceivingFrames(true);
		if (handler == null)
			return;

		handler.post(new Runnable()
		{
			public void run()
			{
				try
				{
					if (remoteRenderer != null)
						remoteRenderer.stop(true);

					remoteRenderer = null;
					
					// A local-only stream gets no renderer and keeps its stored size.
					if (localOnly)
						return;

					videoWidth = width;
					videoHeight = height;

					remoteRenderer = new FrameRenderer(remoteView);
					remoteRenderer.startVideo(streamName, videoWidth, videoHeight, P2P, 0);

					applyResolution(width, height, imageCount, recreate);
				} catch (Exception e)
				{
				}
			}
		});

		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				videoCallback.stopReceivingFrames(false);
			}
		}, 500L);
	}

	protected static MocaVideoCB getCallback()
	{
		if (videoCallback == null)
			videoCallback = new MocaVideoImplCB();

		return videoCallback;
	}

	protected static MocaVideoInterface getVideoInterface()
	{
		return videoInterface;
	}

	/**
	 * Detaches the capture view for this stream and drops the remote ImageView; restartRunnable
	 * creates a new one on the next display.
	 */
	private void clearRemoteView()
	{
		try
		{


			videoInterface.setCapturingView(streamName, false, P2P);

			this.remoteView = null;

			if (videoCallback != null)
				videoCallback.stopReceivingFrames(true);

		} catch (Exception e)
		{
		}
	}



	/**
	 * The entry is removed before reset, so a later getOrCreate with this name builds a new
	 * manager.
	 */
	protected static void release(String streamName)
	{
		VideoStreamManager instance = findInstance(streamName);
		if (instance == null)
			instance = findInstance(streamName);

		if (instance == null)
			return;

		videoInterface.setCapturingView(streamName, false, "");
		instances.remove(streamName);
		instance.reset();
	}

	/**
	 * Stops the camera and remote rendering now, and resets state 250 ms later, after the 150 ms
	 * camera cleanup posted by stop. The reset looks the name up again, so a stream released in
	 * between is skipped.
	 */
	public static void stopInstance(final String streamName)
	{

		final VideoStreamManager instance = findInstance(streamName);

		if (instance != null)
		{
			instance.stop(true, true);

			handler.postDelayed(new Runnable()
			{
				public void run()
				{
					VideoStreamManager instance = findInstance(streamName);

					if (instance != null)
						instance.reset();
				}
			} , 250);
		}
	}

	private void stopOrientationListener(boolean forceRotation)
	{
		if (this.orientationListener != null)
			this.orientationListener.disable();

		this.orientationListener = null;
	}

	/**
	 * Restores settings and flags to their start values; views, renderer, camera objects and
	 * listener are kept.
	 */
	protected void reset()
	{
		this.videoWidth = -1;
		this.videoHeight = -1;

		this.onHold = false;

		this.stopping = false;

		this.captureWidth = -1;
		this.captureHeight = -1;
		this.captureFps = -1;

		this.frontFacing = true;

		this.startRequested = false;
		this.rotated = false;
		this.visible = false;

		this.previewMode = true;
	}

	private boolean isStopping(String caller)
	{
		return this.stopping;
	}

	/**
	 * Runs on the handler. If the size is unchanged it does nothing. A first size while videoWidth
	 * is -1 is stored and any existing renderer is started. Otherwise the work goes to
	 * changeResolution; for example, 640x480 arriving after 320x240 rebuilds the renderer there.
	 */
	protected void applyResolution(final int width, final int height, final int imageCount, final boolean recreate)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				try
				{
					if ((videoWidth == width) && (videoHeight == height))
						return;

					if ((videoWidth != -1) && (videoHeight != -1))
					{
						changeResolution(width, height, imageCount, recreate);
						return;
					}

					videoWidth = width;
					videoHeight = height;

					if (remoteRenderer != null)
					{
						remoteRenderer.startVideo(streamName, videoWidth, videoHeight, P2P, 0);
						updated = true;
					}

				} catch (Exception e)
				{
				}
			}
		});
	}

	/**
	 * Skipped while stop is in progress; the camera gets the orientation only while previewing.
	 */
	protected void applyRotation(final LinearLayout layout, final int orientation)
	{
		if (stopping)
			return;
		if(localRenderer != null)
		localRenderer.setOrientation(orientation);

		if ((this.cameraController != null) && (this.cameraController.isPreviewing()))
		{
			this.cameraController.setViewIndex(layout, orientation);
		}
	}

	/**
	 * Clearing the listener also stops the camera and remote rendering.
	 */
	protected void setListener(OnMocaVideoListener listener)
	{
		this.listener = listener;

		if (listener == null)
			stop(true, true);
	}

	/**
	 * In preview mode the camera opens at 352x288 and 15 fps, overwriting the stored settings.
	 * Otherwise it opens only after startVideo has requested capture with a size. refreshPreview
	 * runs only after a successful start.
	 */
	private void startPreview()
	{

		if(!localOnly)
		{
			localLayout.setVisibility(View.VISIBLE);
			overlayLayout.setVisibility(View.VISIBLE);
		}
		cameraController = new CameraPreview(streamName, MocaImpl.context, localLayout, videoInterface);
		cameraController.setStatusListener(this);

		if (previewMode)
		{
			if (startRequested)
				cameraController.setSkipFrames(TAG + "=>prepareAndStartCam", true);

			this.captureWidth = 352;
			captureHeight = 288;
			captureFps = 15;

			if (!cameraController.start("prepareAndStartCam", streamName, captureWidth, captureHeight, captureFps, frontFacing))
				return;
		} else
		{
			if (!startRequested)
				return;

			if (captureWidth == -1)
				return;

			if (streamName != null)
			{
				if (!cameraController.start("prepareAndStartCam", streamName, captureWidth, captureHeight, captureFps, frontFacing))
					return;
			} else
			{
				return;
			}
		}

		refreshPreview();
	}

	/**
	 * A camera already running at the requested width and height is kept and only leaves preview
	 * mode; fps is not compared. A size change or a stopped camera stores the new settings and
	 * schedules startCameraRunnable, 250 ms later instead of 1 ms when a running camera had to be
	 * stopped first. While hidden, settings are stored and restartRunnable picks them up on the
	 * next showVideoView.
	 */
	protected void startVideo(String streamName, int width, int height, int fps, boolean frontCam)
	{
		try
		{
			long delay = 1;
			startRequested = true;

			handler.removeCallbacks(startCameraRunnable);

			if ((this.captureWidth != width) || (this.captureHeight != height) || !isCameraRunning())
			{
				if (isCameraRunning())
				{
					cameraController.stopCamera("startCamera");
					delay = 250;
				}

				this.captureWidth = width;
				this.captureHeight = height;
				this.captureFps = fps;
				previewMode = false;

				if (!visible)
					return;

				handler.postDelayed(startCameraRunnable, delay);
			}
			else
			{
				if (previewMode)
				{
					previewMode = false;

					if (isCameraRunning())
						cameraController.setSkipFrames(TAG + "=>startCamera", previewMode);
				}
				return;
			}

		} catch (Exception e)
		{
		}
	}

	/**
	 * Reposted to the handler so state is changed on its thread; a "started" status after
	 * startVideo turns frame skipping off.
	 */
	@Override
	public void onStatusChanged(final String streamName, final String status)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				try
				{
					if ((status.equalsIgnoreCase("started")) && (startRequested) && (cameraController != null))
						cameraController.setSkipFrames(TAG + "=>onMocaVideoCamera", false);

					stopOrientationListener(status.equalsIgnoreCase("started"));

					if (listener != null)
						listener.onUpdateVideoInfo(streamName, status);

				} catch (Exception e)
				{
				}
			}
		});
	}

	protected void setVisible(String caller, boolean visible)
	{
		this.visible = visible;
	}

	protected void setPreviewMode(boolean previewMode)
	{
		this.previewMode = previewMode;

		if (this.startRequested && isCameraRunning())
			this.cameraController.setSkipFrames(TAG + "=>setPreviewMode", this.previewMode);
	}

	/**
	 * Ignored while the orientation lock is set.
	 */
	protected void refreshRemote(boolean isSecondLineSet, int imageCount)
	{
		if (rotated)
		{
			return;
		}

		if (remoteRenderer != null)
			remoteRenderer.scheduleUpdate();
	}

	/**
	 * prepareCamera stops the camera. shouldStopVideoCapture clears the remote view and stops the
	 * renderer, and both together also hide the view. cameraController is nulled 150 ms later by a
	 * posted task. stopping is true only during this call, which applyRotation and
	 * createDisplayArea check.
	 */
	protected void stop(boolean prepareCamera, boolean shouldStopVideoCapture)
	{
		try
		{
			stopping = true;

			if (prepareCamera && shouldStopVideoCapture)
			{
				visible = false;
				stopOrientationListener(false);
			}

			if (shouldStopVideoCapture)
				clearRemoteView();

			if (prepareCamera && this.cameraController != null)
			{
				cameraController.stopCamera("prepareToStop");
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						cameraController = null;
					}
				}, 150);
			}
			if (shouldStopVideoCapture && remoteRenderer != null)
				remoteRenderer.stop(false);

			stopping = false;

		} catch (Exception e)
		{
		}
	}

	public boolean setZoom(float percentage)
	{
		if ((this.cameraController != null) && (this.cameraController.isPreviewing()))
			return cameraController.setZoom(percentage);

		return false;
	}

	/**
	 * onHold is always recorded; the renderer thread and camera preview follow it only when
	 * setPaused is true.
	 */
	protected void setPaused(boolean onHold, boolean setPaused)
	{
		this.onHold = onHold;

		if (setPaused)
		{
			if (this.localRenderer != null)
			{
				if (onHold)
					this.localRenderer.stopBackgroundThread();
				else
					this.localRenderer.startBackgroundThread();
			}

			if (this.cameraController != null)
				this.cameraController.setPreviewPaused(onHold);
		}
	}

	public boolean isPreviewMode()
	{
		return this.previewMode;
	}

	/**
	 * Uses localRenderer when present; otherwise only a running camera can switch, and a stopped
	 * one returns false.
	 */
	protected boolean setFrontFacing(boolean frontFacing)
	{
		this.frontFacing = frontFacing;

		if (this.localRenderer != null)
		{
			this.localRenderer.setUseFrontCamera(this.frontFacing);
			return true;
		}

		return (isCameraRunning()) && (this.cameraController.changeCamera(this.frontFacing, !this.onHold));
	}

	/**
	 * Tears down an existing camera or renderer while keeping the visible flag that stop clears,
	 * then schedules restartRunnable: 1 ms if nothing existed, 350 ms after a teardown. Any
	 * earlier pending restart or camera start is cancelled first.
	 */
	protected void createDisplayArea()
	{
		try
		{
			if ((handler == null))
				return;

			handler.removeCallbacks(startCameraRunnable);

			long delay = 1;

			if ((cameraController != null) || (remoteRenderer != null))
			{
				if (!isStopping(TAG + "->createDisplayArea"))
				{
					boolean wasVisible = this.visible;
					stop(true, true);
					this.visible = wasVisible;
				}

				delay = 350;
			}

			lastStartTime = System.currentTimeMillis();

			handler.removeCallbacks(this.restartRunnable);
			handler.postDelayed(this.restartRunnable, delay);

		} catch (OutOfMemoryError e)
		{
		} catch (Exception e)
		{
		}
	}


	/**
	 * Only acts in remote mode and when not on hold; the lock pauses the camera preview and stays
	 * in rotated for refreshPreview and refreshRemote.
	 */
	protected void setOrientationLock(boolean locked)
	{
		this.rotated = locked;

		if ((!this.remoteMode) || (this.onHold))
			return;
		if (this.localRenderer != null)
			this.localRenderer.stopBackgroundThread();

		if ((this.cameraController != null) && (this.cameraController.isPreviewing()))
			this.cameraController.setPreviewPaused(this.rotated);
	}

	void setDirection(String direction)
	{
		this.direction = direction;
	}

	/**
	 * Unpauses the camera, then 250 ms later reapplies an orientation lock, or else a hold, so a
	 * new preview ends in the stored state. The lock wins when both are set. Returns the result of
	 * the unpause call.
	 */
	protected boolean refreshPreview()
	{
		boolean resumed = false;

		if (this.cameraController != null)
		{
			resumed = cameraController.setPreviewPaused(false);

			if (this.rotated)
			{
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						if (cameraController != null)
							cameraController.setPreviewPaused(rotated);
					}
				}, 250L);
			}
			else if(this.onHold)
			{
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						setPaused(onHold, true);
					}
				}, 250L);
			}
		}

		return resumed;
	}

	protected boolean isCameraRunning()
	{
		if (this.cameraController != null)
			return this.cameraController.isPreviewing();

		return false;
	}

	protected boolean hasStarted()
	{
		return lastStartTime != -1;
	}

	/**
	 * Each branch also disables the orientation listener.
	 */
	protected void stopPreview()
	{
		if (this.localRenderer != null)
		{
			this.localRenderer.release();
			this.stopOrientationListener(false);
		}

		if (this.cameraController != null)
		{
			this.cameraController.stopCamera("stopCamera");
			this.stopOrientationListener(false);
		}
	}

	/**
	 * Marks the view visible before createDisplayArea so restartRunnable does not return early.
	 * The listener gets the current views now, and restartRunnable sends the rebuilt remote view
	 * again.
	 */
	protected boolean showVideoView()
	{
		setVisible("showVideoView", true);
		createDisplayArea();

		if(listener != null)
		{
			listener.onUpdateRemoteView(remoteView);
			listener.onUpdateLocalView(localLayout);

		}

		return true;
	}

	/**
	 * An empty or unset direction counts as sending; otherwise only "sendrecv" and "sendonly" do,
	 * so "recvonly" keeps the local camera off in restartRunnable.
	 */
	boolean canSend()
	{
		if (TextUtils.isEmpty(direction))
			return true;

		return direction.equals("sendrecv") || direction.equals("sendonly");
	}

}
