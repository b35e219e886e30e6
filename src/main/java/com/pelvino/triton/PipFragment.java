/*
 * Plays a video in a small floating window: onResume starts the URL given to setVideoUrl, seeking
 * to a saved position if there is one, and onStop pauses and saves that position. The play button
 * toggles playback, while the close and resize buttons report to the Listener; all three are
 * hidden again by hideRunnable 3 seconds after each interaction, through a shared Handler.
 * enableDrag lets the caller's frame be dragged inside a parent and on release animates it to a
 * corner. That corner is stored in savedX and savedY so restorePosition can put the frame back
 * there.
 */
package com.pelvino.triton;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.StringUtils;
import com.pelvino.triton.apputils.ToastHelper;

public class PipFragment extends Fragment implements View.OnClickListener
{
	private Listener listener;
	private VideoView video;
	private String videoUrl;
	private MediaController controller;
	private ImageView playButton;
	private ImageView closeButton;
	private ImageView resizeButton;
	/**
	 * -1 means there is no saved position; any other value is a millisecond offset that the next
	 * startVideo seeks to.
	 */
	private int seekPosition = -1;
	/**
	 * While true, drag moves and the corner snap on release are skipped; a touch down still shows
	 * the overlay.
	 */
	private boolean dragLocked;

	private final Handler handler = new Handler();
	/**
	 * One runnable instance is reused so removeCallbacks can cancel a pending hide before a new
	 * one is posted, restarting the 3-second timer on each interaction.
	 */
	private final Runnable hideRunnable = this::autoHide;

	/**
	 * Corner chosen at the last drag release; (0, 0) before the first drag and again after close.
	 */
	private float savedX = 0f;
	private float savedY = 0f;

	private void autoHide()
	{
		setOverlayVisible(false);
	}

	private void onPlayClick(View view)
	{
		// The chat list is refreshed first, when a chat is active, and then playback toggles.
		if (ChatViewController.isChatActive())
		{
			ChatViewController.getInstance().refreshChatList();
		}
		togglePlayback();
	}

	/**
	 * Shows the play icon at the end, so a tap reaches togglePlayback, which clears any seek and
	 * starts again.
	 */
	private void onPlaybackComplete(MediaPlayer mediaPlayer)
	{
		playButton.setVisibility(View.VISIBLE);
		playButton.setImageResource(R.drawable.video_player_play);
	}

	private void startVideo(String url)
	{
		// With a null or empty URL nothing is prepared and the overlay is not shown.
		if (TextUtils.isEmpty(url))
		{
			return;
		}
		// A new controller is made on every start and anchored to the video view.
		controller = new MediaController(MainActivity.getInstance());
		controller.setAnchorView(video);
		video.setMediaController(controller);

		video.setVideoURI(Uri.parse(url));
		video.requestFocus();

		// With no saved position playback starts at once; with one, the video only seeks and stays
		// paused until play is tapped. clearSeek then makes sure the position is used only once.
		if (seekPosition == -1)
		{
			video.start();
		}
		else
		{
			video.seekTo(seekPosition);
		}
		clearSeek();

		if (ChatViewController.isChatActive())
		{
			ChatViewController.getInstance().refreshChatList();
		}

		// Returning true marks the error as handled, so VideoView shows no dialog of its own and
		// does not go on to the completion listener.
		video.setOnErrorListener((mp, what, extra) ->
		{
			ToastHelper.showToastWithDuration("Unable to play", -1);
			return true;
		});
		video.setOnCompletionListener(this::onPlaybackComplete);

		setOverlayVisible(true);
		handler.removeCallbacks(hideRunnable);
		handler.postDelayed(hideRunnable, 3000);
	}

	private void resetDrag()
	{
		savedX = 0f;
		savedY = 0f;
	}

	private void clearSeek()
	{
		seekPosition = -1;
	}

	private void setOverlayVisible(boolean visible)
	{
		if (visible)
		{
			closeButton.setVisibility(View.VISIBLE);
			resizeButton.setVisibility(View.VISIBLE);
		}
		else
		{
			closeButton.setVisibility(View.GONE);
			resizeButton.setVisibility(View.GONE);
		}
		if (video == null)
		{
			return;
		}
		// On both show and hide, a visible play button is hidden while the video is playing.
		if (video.isPlaying() && playButton.getVisibility() == View.VISIBLE)
		{
			playButton.setVisibility(View.GONE);
		}
	}

	private void savePosition()
	{
		if (video == null)
		{
			return;
		}
		seekPosition = video.getCurrentPosition();
	}

	/**
	 * Does nothing until startVideo has created a controller.
	 */
	private void toggleControls()
	{
		if (controller == null)
		{
			return;
		}
		if (controller.isShowing())
		{
			controller.hide();
		}
		else
		{
			controller.show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.pic_in_pic_activity, group, false);

		RelativeLayout root = view.findViewById(R.id.pipRlRoot);
		RelativeLayout header = view.findViewById(R.id.pipRlHeader);
		video = view.findViewById(R.id.pipVvVideo);
		playButton = view.findViewById(R.id.pipIvPlay);
		closeButton = view.findViewById(R.id.pipIvClose);
		resizeButton = view.findViewById(R.id.pipIvResize);

		closeButton.setOnClickListener(this);
		resizeButton.setOnClickListener(this);

		resizeButton.setColorFilter(Color.WHITE);
		closeButton.setColorFilter(Color.WHITE);

		root.setBackgroundColor(Color.BLACK);
		// The play button has its own handler; close and resize share onClick.
		playButton.setOnClickListener(this::onPlayClick);
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Every resume runs startVideo again; after onStop has saved a position, the video comes
		// back paused at that point.
		startVideo(videoUrl);
	}

	@Override
	public void onStop()
	{
		// Pausing before super.onStop saves the position for the next onResume.
		pausePlayback();
		super.onStop();
	}

	public void togglePlayback()
	{
		if (video == null)
		{
			return;
		}
		if (video.isPlaying())
		{
			video.pause();
			// Pausing stores the current position, and starting clears it so the position is not
			// reused later.
			savePosition();
			playButton.setVisibility(View.VISIBLE);
			playButton.setImageResource(R.drawable.video_player_play);
		}
		else
		{
			clearSeek();
			video.start();
			playButton.setImageResource(R.drawable.video_player_pause);
			playButton.setVisibility(View.GONE);
		}
		handler.removeCallbacks(hideRunnable);
		handler.postDelayed(hideRunnable, 3000);
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		if (id == R.id.pipIvClose)
		{
			// Close stops playback and drops the video and controller references, so
			// togglePlayback, pausePlayback and savePosition return early afterwards; the saved
			// corner is reset before the listener is told.
			if (controller != null && video != null)
			{
				if (video.isPlaying())
				{
					video.stopPlayback();
				}
				controller.hide();
				controller = null;
				video = null;
			}
			resetDrag();
			if (listener != null)
			{
				listener.onCloseClicked();
			}
		}
		else if (id == R.id.pipIvResize)
		{
			if (listener != null)
			{
				listener.onResizeClicked();
			}
		}
	}

	/**
	 * A null or non-String argument is ignored and the previous URL is kept.
	 */
	public void setVideoUrl(Object url)
	{
		if (url == null || !(url instanceof String))
		{
			return;
		}
		videoUrl = (String)url;
	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	public void enableDrag(FrameLayout frame, RelativeLayout parent)
	{
		View.OnTouchListener listener = new View.OnTouchListener()
		{
			long downTime;
			// Gap of 1 dp kept between the frame and the parent's edges when snapping.
			int margin = ScreenUtils.dpToPx(1);
			// Corner of the previous snap, starting at bottom-left.
			boolean lastLeft = true;
			boolean lastTop = false;
			float downRawX;
			float downRawY;
			float dragOffsetX;
			float dragOffsetY;
			int parentWidth;
			int parentHeight;

			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				float x, y;
				float w = frame.getWidth(), h = frame.getHeight();
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						frame.clearAnimation();
						frame.animate().cancel();

						downTime = System.currentTimeMillis();
						downRawX = event.getRawX();
						downRawY = event.getRawY();
						// The offset is the frame's position minus the touch point; adding it to
						// later raw coordinates keeps the same grab point under the finger.
						dragOffsetX = frame.getX() - event.getRawX();
						dragOffsetY = frame.getY() - event.getRawY();

						setOverlayVisible(true);
						handler.removeCallbacks(hideRunnable);
						handler.postDelayed(hideRunnable, 3000);
						return true;

					case MotionEvent.ACTION_UP:
						// downTime now holds the press length: a press shorter than 100 ms, or any
						// release while locked, returns false with no snap.
						downTime = System.currentTimeMillis() - downTime;
						if (downTime < 100 || dragLocked)
						{
							return false;
						}
						parentWidth = parent.getWidth();
						parentHeight = parent.getHeight();

						// Quadrant center check
						boolean isLeft = event.getRawX() + dragOffsetX < parentWidth / 2;
						// The frame's top-left position plus offset is compared with half the
						// parent size, using integer division; e.g. with parentWidth 1080 and the
						// frame's left edge at 500, 500 < 540 gives left.
						boolean isTop = event.getRawY() + dragOffsetY < parentHeight / 2;

						if (lastLeft == isLeft && lastTop == isTop)
						{
							StringUtils.getSwipeDirection(downRawX, downRawY, event.getRawX(), event.getRawY());
							downTime = System.currentTimeMillis() - downTime;
						}

						ViewPropertyAnimator animator = frame.animate();
						// Example with a 1080x1920 parent, a 300x200 frame and a 3 px margin:
						// top-left goes to (3, 3) and bottom-right to (777, 1717); top-right sits
						// a further 40 dp lower.
						if (isLeft)
						{
							animator.x(margin);
							if (isTop)
							{
								animator.y(margin);
							}
							else
							{
								animator.y(parentHeight - h - margin);
							}
						}
						else
						{
							if (isTop)
							{
								animator.x(parentWidth - w - margin);
								animator.y(margin + ScreenUtils.dpToPx(40));
							}
							else
							{
								animator.x(parentWidth - w - margin);
								animator.y(parentHeight - h - margin);
							}
						}

						lastLeft = isLeft;
						lastTop = isTop;
						animator.setDuration(250).start();

						// Save position in fragment
						savedX = isLeft ? margin : parentWidth - w - margin;
						savedY = isTop ? (isLeft ? margin : margin + ScreenUtils.dpToPx(40)) : parentHeight - h - margin;
						return true;

					case MotionEvent.ACTION_MOVE:
						if (dragLocked)
						{
							return false;
						}
						if (controller != null && controller.isShowing())
						{
							controller.hide();
						}
						x = event.getRawX() + dragOffsetX;
						y = event.getRawY() + dragOffsetY;

						// A move that would put the frame on or past any edge of the parent is
						// ignored, leaving the last position, but the event is still consumed.
						if (x <= 0 || y <= 0 || x >= parent.getWidth() - w || y >= parent.getHeight() - h)
						{
							return true;
						}
						// Zero duration moves the frame at once, and setListener(null) drops any
						// listener left from an earlier animation.
						frame.animate()
						     .x(event.getRawX() + dragOffsetX)
						     .y(event.getRawY() + dragOffsetY)
						     .setDuration(0)
						     .setListener(null)
						     .start();
						return true;
				}
				return false;
			}
		};
		// Replaces any touch listener already set on the frame.
		frame.setOnTouchListener(listener);
	}

	public void setDragLocked(boolean value)
	{
		dragLocked = value;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
	}

	public void restorePosition(boolean enterAnim, FrameLayout frame)
	{
		// With enterAnim the frame goes to (0, 0) whatever corner was saved; otherwise it goes to
		// the saved corner.
		if (enterAnim)
		{
			frame.setX(0);
			frame.setY(0);
		}
		else
		{
			frame.setX(savedX);
			frame.setY(savedY);
		}
	}

	public void pausePlayback()
	{
		if (video == null)
		{
			return;
		}
		if (video.isPlaying())
		{
			video.pause();
			playButton.setVisibility(View.VISIBLE);
			playButton.setImageResource(R.drawable.video_player_play);
		}
		// The position is saved even when the video is already paused, so an onStop after a manual
		// pause keeps where it stopped.
		savePosition();
	}

	public interface Listener
	{
		void onCloseClicked();

		void onResizeClicked();
	}
}
