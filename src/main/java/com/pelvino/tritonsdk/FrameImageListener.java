package com.pelvino.tritonsdk;

import android.media.Image;
import android.media.ImageReader;

class FrameImageListener implements ImageReader.OnImageAvailableListener {

    /**
     * Listener to CameraController
     */
    CameraController controller;
    
    @Override
    public void onImageAvailable(ImageReader reader) {
		Image image = null;
		
		try {
			image = reader.acquireNextImage();
			
			// Frames are stored only while a listener is set.
			if (controller.listener != null && image != null) {
				// notify must be called while holding the monitor of frames, hence the
				// synchronized block.
				synchronized (controller.frames) {
					// trim the list if it is getting too big
					if (controller.frames.size() > 15) {
						// drop every other frame, starting from the newest
						for (int i = controller.frames.size() - 1; i >= 0; i -= 2) {
							// With 16 frames this removes indices 15, 13 and so on down to 1,
							// keeping the 8 at even indices. Removing from the end keeps the lower
							// indices valid.
							controller.frames.remove(i);
						}
					}
					
					byte[] newImage = ImageUtils.i420ToNv21(ImageUtils.imageToYuv420(image),
							controller.maxWidth,
							controller.maxHeight);
					controller.frames.add(new CameraController.Frame(newImage, image.getWidth(), image.getHeight()));
					controller.frames.notify();  // wake the thread waiting for frames
				}
			}
		} finally {
			if (image != null)
				image.close();
		}
	}
};
