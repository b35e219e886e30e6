/*
 * Turns raw device angles into a coarse display rotation and, when the rotation changes, stores it
 * in the shared static field and asks the video manager to apply it.
 */
package com.pelvino.tritonsdk;

import android.content.Context;
import android.view.OrientationEventListener;

class OrientationListener extends OrientationEventListener
{
	final VideoStreamManager videoManager;

	OrientationListener(VideoStreamManager videoManager, Context context, int rate)
	{
		super(context, rate);

		this.videoManager = videoManager;
	}

	@Override
	public void onOrientationChanged(int angle)
	{
		if (angle == -1)
			return;

		// Each table entry covers 15 degrees, so 0 to 359 gives index 0 to 23; for example, 100
		// gives index 6, which maps to 90.
		int ratation = VideoStreamManager.ORIENTATION_TO_ROTATION[(angle / 15)];

		if (VideoStreamManager.rotation != ratation)
		{
			VideoStreamManager.rotation = ratation;

			videoManager.postRotationUpdate(1000);
		}
	}
}
