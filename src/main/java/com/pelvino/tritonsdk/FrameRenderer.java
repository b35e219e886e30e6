/*
 * Owns a BitmapDisplay for one ImageView and refreshes it through a Handler. pushPixels writes
 * into the display, then scheduleUpdate posts updateTask, which reattaches the drawable so the
 * view redraws. startVideo replaces the display and fills it with the background color. stop
 * either repaints that color or drops the handler for good.
 */
package com.pelvino.tritonsdk;

import android.graphics.Color;
import android.os.Handler;
import android.widget.ImageView;

import java.util.Arrays;

/**
 * Frame Renderer
 * <p>
 * Pushes pixel data into a BitmapDisplay and shows the result in an ImageView.
 */
final class FrameRenderer {

	private static final String TAG = "bi";

	private BitmapDisplay display;
	
	private int backgroundColor = Color.BLACK;

	private final ImageView view;

	/**
	 * Bound to the Looper of the thread that builds this renderer, which is where updateTask runs.
	 */
	private Handler handler = new Handler();

	private int width, height;

	private final Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			if (display != null && view != null && handler != null) {
				display.attachToView(view);
				// Removes further queued copies of this task, so a burst of updates ends in one
				// reattach.
				handler.removeCallbacks(updateTask);
			}
		}
	};

	protected FrameRenderer(ImageView view) {
		this.view = view;
		if (view != null) {
			view.setImageBitmap(null);
			view.setBackgroundColor(backgroundColor);
		}
	}

	private void pushPixels(int[] pixels, int x, int y, int width, int height) {
		try {
			if (display != null) {
				display.setPixels(pixels, x, y, width, height);

				scheduleUpdate();
			}
		} catch (Exception e) {

		}
	}

	protected void scheduleUpdate() {
		if (null != handler)
			handler.post(updateTask);
	}

	protected void setBackgroundColor(int color) {
		backgroundColor = color;
		if (null != display) {
			display.fillColor(color);
			scheduleUpdate();
		}
	}
	
	protected void startVideo(String callSessionId, int width, int height, String data, int rotation) {
		this.width = width;
		this.height = height;
		try {
			// Cleared first so the old display is not kept if building the new one fails.
			display = null;
			display = new BitmapDisplay(callSessionId, view, width, height, data, rotation);
			setBackgroundColor(backgroundColor);
		} catch (Exception e) {

		}
	}


	protected void stop(boolean removeHandlers) {
		if (handler != null) {
			handler.removeCallbacks(updateTask);

			if (removeHandlers) {
				// With the handler gone, scheduleUpdate and stop do nothing from then on.
				handler = null;
			} else {
				// Example: 640x480 gives 307200 ints of the background color. Before startVideo,
				// width and height are 0 and the buffer is empty.
				int[] pixels = new int[width * height];
				Arrays.fill(pixels, backgroundColor);
				fillBackground(pixels);
			}
		}
	}

	protected void fillBackground(int[] pixelBuffer) {
		pushPixels(pixelBuffer, 0, 0, width, height);
	}
}
