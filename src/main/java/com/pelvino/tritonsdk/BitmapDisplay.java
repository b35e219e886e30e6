/*
 * Keeps one bitmap the size of the incoming video and shows it in an ImageView through an inner
 * drawable that paints it unscaled at the top-left. When MocaVideoImplCB.ENABLED_RX_NATIVE_BITMAP
 * is set, the bitmap is handed to the video interface for this session. Otherwise, callers write
 * into it with setPixels. fillColor, attachToView and setPixels share this object's lock, so a
 * write and a reattach never run at the same time.
 */
package com.pelvino.tritonsdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.DrawableContainer;
import android.util.Log;
import android.widget.ImageView;

/**
 * Bitmap Display
 * <p>
 * Holds the bitmap that incoming video frames are written to and shows it in an ImageView
 * through a drawable.
 */
class BitmapDisplay {

	private static final String TAG = "bg";
	
	private MocaVideoInterface videoInterface;
	
	private Bitmap bitmap;
	
	private BitmapContainerDrawable drawable;
	
	private ImageView imageView;

	private int width, height;
	
	/**
	 * Exceptions are logged, so the bitmap or drawable may stay null when creation fails.
	 */
	protected BitmapDisplay(String callSessionId, ImageView imageView, int width, int height, String data, int rotation) {
		try {
			this.width = width;
			this.height = height;
			
			// RGB_565 when the bitmap goes to the video interface, ARGB_8888 otherwise; the same
			// flag decides whether the two interface calls below run.
			this.bitmap = Bitmap.createBitmap(width, height, MocaVideoImplCB.ENABLED_RX_NATIVE_BITMAP ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
			
			this.imageView = imageView;
			
			drawable = new BitmapContainerDrawable();
			this.imageView.setImageDrawable(drawable);
			
			if(MocaVideoImplCB.ENABLED_RX_NATIVE_BITMAP) {
				videoInterface = VideoStreamManager.getVideoInterface();
				videoInterface.setIncomingVideoBitmap(callSessionId, bitmap, data, rotation);
				videoInterface.setCapturingView(callSessionId, true, data); // set capture view to true for native solution
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to set up bitmap display", e);
		}
	}
	
	protected synchronized void fillColor(int color) {
		if(bitmap != null) {
			bitmap.eraseColor(color);		
		}
	}
	
	protected synchronized void attachToView(ImageView view) {
		view.setImageDrawable(drawable);
		view.invalidateDrawable(drawable);
	}
	
	protected synchronized void setPixels(int[] pixels, int x, int y, int w, int h) {
		if(bitmap != null) {
			// The row stride is the full bitmap width with offset 0, so pixels must be laid out as
			// whole bitmap rows and hold at least (h-1)*width + w ints.
			bitmap.setPixels(pixels, 0, width, x, y, w, h);
		}
	}
	
	private class BitmapContainerDrawable extends DrawableContainer {

		@Override
		public void draw(Canvas canvas) {
			try {
				// Any exception from drawing is caught and dropped, so a failed draw does not
				// reach the view's draw pass.
				canvas.drawBitmap(bitmap, 0, 0, new Paint());
			} catch (Exception e) {
				
			}
		}
		
		/**
		 * Reporting the bitmap's own size lets the ImageView scale the drawable correctly.
		 */
		@Override
		public int getIntrinsicHeight() {
			return height;
		}
		
		@Override
		public int getIntrinsicWidth() {
			return width;
		}
		
		@Override
		public int getOpacity() {
			// Declared opaque, matching a bitmap that is fully overwritten by video or fill
			// colors.
			return PixelFormat.OPAQUE;
		}
		
		@Override
		public boolean isStateful() {
			return false;
		}

	}
}
