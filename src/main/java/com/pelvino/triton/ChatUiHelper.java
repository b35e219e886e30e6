/*
 * Runs the controls of a drawing panel around a ScribblePad that init creates and places in the
 * third column. The controls are five pen-colour buttons, two pen-size bars and eight action
 * icons. init must run before any other method, because it finds the views, builds the pad and
 * applies the first layout. Colour clicks and animated icon clicks meet in onActionDone. There,
 * colour picks update selectedColor and penSize and are pushed to the pad through updatePen, while
 * other actions are forwarded as named events to a ScribbleListener. applyOrientation switches
 * between a narrow layout of side-by-side columns and a wide layout of stacked rows, resizing the
 * root and the canvas. loadImage decodes a file either as a full-size background or as a smaller
 * image added onto the pad.
 */
package com.pelvino.triton;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.pelvino.triton.apputils.AnimatedClickListener;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.ViewFeedback;
import com.pelvino.triton.drawing.ScribblePad;
import com.pelvino.triton.theme.ThemeManager;

import java.util.HashMap;

public class ChatUiHelper implements View.OnClickListener, View.OnLongClickListener, ViewFeedback.ClickCallback, AnimatedClickListener.AnimationCallback {

	/**
	 * Static map from an orientation value to a pad, filled by setOrientationLocked on unlock. A
	 * later unlock with the same key replaces the earlier pad, and because the map is static its
	 * entries outlive this helper.
	 */
	public static HashMap<Integer, ScribblePad> savedViews = new HashMap<Integer, ScribblePad>();
	
	private View rootView;
	private Context context;
	private RelativeLayout rootLayout;
	private LinearLayout headerLayout;
	private LinearLayout column1Layout;
	private LinearLayout column2Layout;
	private RelativeLayout column3Layout;
	private RelativeLayout column4Layout;
	
	private ImageView sendButton;
	private ImageView hideButton;
	private ImageView eraserButton;
	private ImageView drawModeButton;
	private ImageView galleryButton;
	private ImageView bgGalleryButton;
	private ImageView playButton;
	private ImageView resizeButton;
	
	private SeekBar penSizeBar;
	private SeekBar topPenSizeBar;
	
	private ScribblePad scribbleView;
	
	private ScribbleListener listener;
	private ChatHelper.StatusItem host;
	
	/**
	 * penColors, penColorIds and colorButtons are parallel by index: button i has id
	 * penColorIds[i] and draws with penColors[i]. All three hold five entries.
	 */
	private final int[] penColors = new int[] { Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
	private final int[] penColorIds = new int[] { R.id.spIvPenColor1, R.id.spIvPenColor2, R.id.spIvPenColor3, R.id.spIvPenColor4, R.id.spIvPenColor5 };
	
	private final ImageView[] colorButtons = new ImageView[5];
	
	private boolean wideLayout = false;
	/**
	 * Starts as white, the first palette entry, so the first colour button is highlighted after
	 * init.
	 */
	private int selectedColor = Color.WHITE;
	/**
	 * Shared by both size bars, which run from 0 to 100. The starting value 5 is set on each bar
	 * before its listener is attached, so no change callback fires for it.
	 */
	private int penSize = 5;
	
	public ChatUiHelper() {

	}
	
	public void init(Context context, View rootView, boolean imageViewerMode, ChatHelper.StatusItem host) {
		this.rootView = rootView;
		this.context = context;
		this.host = host;
		
		rootLayout = (RelativeLayout) rootView.findViewById(R.id.spRlRoot);
		headerLayout = (LinearLayout) rootView.findViewById(R.id.spLlHeader);
		
		drawModeButton = (ImageView) rootView.findViewById(R.id.spIvDrawMode);
		galleryButton = (ImageView) rootView.findViewById(R.id.spIvGallery);
		bgGalleryButton = (ImageView) rootView.findViewById(R.id.spIvBgGallery);
		resizeButton = (ImageView) rootView.findViewById(R.id.spIvResize);
		playButton = (ImageView) rootView.findViewById(R.id.spIvPlay);
		column1Layout = (LinearLayout) rootView.findViewById(R.id.spLlColumn1);
		
		for (int i = 0; i < penColorIds.length; i++) {
			colorButtons[i] = (ImageView) rootView.findViewById(penColorIds[i]);
			colorButtons[i].setOnClickListener(this);
			colorButtons[i].setOnLongClickListener(this);
			colorButtons[i].setImageDrawable(new ColorDrawable(penColors[i]));
			
			int dpBetweenImages = 8; //this controls spacing between buttons. lower means more buttons can fit. 8 is default for standard
			if (!ScreenUtils.isNormalOrSmall) {
				dpBetweenImages = 15; //15 is for large/xlarge
			}
			((LinearLayout.LayoutParams) (colorButtons[i].getLayoutParams())).topMargin = ScreenUtils.dpToPx(dpBetweenImages);
		}
		
		column2Layout = (LinearLayout) rootView.findViewById(R.id.spLlColumn2);
		column3Layout = (RelativeLayout) rootView.findViewById(R.id.spRlColumn3);
		column4Layout = (RelativeLayout) rootView.findViewById(R.id.spRlColumn4);
		
		sendButton = (ImageView) rootView.findViewById(R.id.spIvSend);
		hideButton = (ImageView) rootView.findViewById(R.id.spIvHide);
		eraserButton = (ImageView) rootView.findViewById(R.id.spIvEraser);
		penSizeBar = (SeekBar) rootView.findViewById(R.id.spSbPenSize);
		topPenSizeBar = (SeekBar) rootView.findViewById(R.id.spSbTopPenSize);
		
		// loadImage sizes its bitmaps from this pad's width and height, which stay 0 until the pad
		// has been laid out inside column3Layout.
		scribbleView = new ScribblePad(this.context);
		column3Layout.addView(scribbleView);
		
		// Each icon gets a click animation with this helper as callback. Events of type "end"
		// delivered to onEvent are routed to onActionDone.
		AnimatedClickListener.setupClickAnimation(drawModeButton, R.anim.zoom_in_out_btn_click, this);
		AnimatedClickListener.setupClickAnimation(hideButton, R.anim.zoom_in_out_btn_click, this);
		AnimatedClickListener.setupClickAnimation(eraserButton, R.anim.zoom_in_out_btn_click, this);
		AnimatedClickListener.setupClickAnimation(sendButton, R.anim.zoom_in_out_btn_click, this);
		AnimatedClickListener.setupClickAnimation(galleryButton, R.anim.zoom_in_out_btn_click, this);
		AnimatedClickListener.setupClickAnimation(bgGalleryButton, R.anim.zoom_in_out_btn_click, this);
		AnimatedClickListener.setupClickAnimation(resizeButton, R.anim.zoom_in_out_btn_click, this);
		AnimatedClickListener.setupClickAnimation(playButton, R.anim.zoom_in_out_btn_click, this);
		
		playButton.setOnClickListener(null);
		playButton.setVisibility(View.GONE);
		
		penSizeBar.setMax(100);
		penSizeBar.setProgress(penSize);
		penSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar sb) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar sb) {
				
			}
			
			// Either bar writes the shared penSize and calls updatePen. The other bar is brought
			// up to date only when applyOrientation calls setProgress on it.
			@Override
			public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
				penSize = progress;
				updatePen();
			}
		});
		
		topPenSizeBar.setMax(100);
		topPenSizeBar.setProgress(penSize);
		topPenSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar sb) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar sb) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
				penSize = progress;
				updatePen();
			}
		});
		
		// The bars were set before their listeners existed, so this call pushes the starting
		// colour and width to the pad. A ScribbleListener is only notified here if setListener ran
		// before init.
		updatePen();

		int colorFilter;
		// Dark themes tint all eight action icons with the last-message text colour; other themes
		// use the secondary colour.
		if (ThemeManager.isDark()) 
		{
			colorFilter = MainActivity.getLastMsgTextColor();
		} 
		else 
		{
			colorFilter = MainActivity.getSecondaryColor();
		}
		
		drawModeButton.setColorFilter(colorFilter);
		hideButton.setColorFilter(colorFilter);
		eraserButton.setColorFilter(colorFilter);
		sendButton.setColorFilter(colorFilter);
		galleryButton.setColorFilter(colorFilter);
		bgGalleryButton.setColorFilter(colorFilter);
		resizeButton.setColorFilter(colorFilter);
		playButton.setColorFilter(colorFilter);
		
		// Image-viewer mode forces the wide layout and hides the fourth column and the header. Its
		// background is reloaded from host.filePath 500 ms later on the activity's handler instead
		// of straight away.
		if (imageViewerMode) {
			applyOrientation(true);
			column4Layout.setVisibility(View.GONE);
			headerLayout.setVisibility(View.GONE);
			
			MainActivity.getInstance().handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					reloadBackground();
				}
			}, 500);
		} else {
			applyOrientation(false);
		}
	}
	
	public boolean isVisible()
	{
		return rootView.getVisibility() == View.VISIBLE;
	}
	

	public void checkNotEmpty(String path) {
		TextUtils.isEmpty(path);
	}
	
	/**
	 * Returns null if the pad is empty (getSize() == 0). Otherwise the recipients image becomes a
	 * full background just long enough to be captured into "scribble_mystatus.jpg", and the path
	 * is returned.
	 */
	public String saveStatusImage(String recipientsFile) {
		String filePath = null;
		if (scribbleView.getSize() != 0) {
			loadImage(recipientsFile, true);
			
			filePath = AppUtils.captureScreenshot(scribbleView, "scribble_mystatus.jpg");
			scribbleView.setBackground(0); //remove the background image again after capturing
		}
		
		return filePath;
	}
	
	private void reloadBackground() {
		loadImage(host.filePath, true);
	}
	
	/**
	 * With fillBackground, the file is decoded and scaled to exactly the pad's size. Otherwise a
	 * square is used whose side is 75% of the smallest of the pad's width, its height and 256 dp.
	 * For example, on a 1080x1400 px pad at density 3, 256 dp is 768 px, so the side is 576 px.
	 * The compound *= truncates the result back to an int. Any exception leaves the pad unchanged
	 * and shows a localized toast.
	 */
	public void loadImage(String path, boolean fillBackground) {
		if (scribbleView == null) {
			return;
		}
		
		try {
			int reqWidth = scribbleView.getWidth();
			int reqHeight = scribbleView.getHeight();
			if (fillBackground) {
				Bitmap bitmap = ImageUtils.decodeSampledFile(path, reqWidth, reqHeight);
				Bitmap fullScaleBitmap = ImageUtils.scaleBitmap(bitmap, reqWidth, reqHeight);
				scribbleView.setBackground(fullScaleBitmap);
			} else {
				int maxSize = ScreenUtils.dpToPx(256);
				int minBoundsDimen = Math.min(scribbleView.getWidth(), scribbleView.getHeight());
				minBoundsDimen = Math.min(maxSize, minBoundsDimen);
				minBoundsDimen *= 0.75f;
				
				Bitmap bitmap = ImageUtils.decodeSampledFile(path, minBoundsDimen, minBoundsDimen);
				Bitmap scaledBitmap = ImageUtils.scaleBitmap(bitmap, minBoundsDimen, minBoundsDimen);
				scribbleView.addImage(scaledBitmap);
			}
		} catch (Exception e) {
			String message = LanguageManager.getLocalized("W200", "Unable to load image. Try different image");
			ToastHelper.showToastWithDuration(message, -1);
		}
	}
	
	/**
	 * Only a non-empty path clears the pad; null or "" leaves the drawing as it is.
	 */
	public void onPathSet(String path) {
		if (!TextUtils.isEmpty(path)) {
			scribbleView.clear(true);
		}
	}	
	
	/**
	 * Selection mode on gives the draw-mode icon a faint translucent backing, and off gives a
	 * denser one. Every switch to off also sends "stickerclose" to the listener, including the
	 * ones made by updatePen on each colour or size change.
	 */
	private void setDrawMode(boolean enable) {
		scribbleView.setSelectionMode(enable);
		int surroundColor = enable ? Color.parseColor("#11444444") : Color.parseColor("#aa444444");
		drawModeButton.setBackgroundColor(surroundColor);
		if (!enable) {
			if (listener != null) {
				listener.onButtonTapped("stickerclose");
			}
		}
	}
	
	public void setListener(ScribbleListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Highlights the button whose colour equals selectedColor and clears the backgrounds of the
	 * rest. A colour outside the palette leaves no button highlighted. When context is null, init
	 * has not run and the buttons do not exist yet.
	 */
	private void updateColorHighlight() {
		if (context == null) {
			return;
		}
		
		for (int i = 0; i < penColors.length; i++) {
			if (penColors[i] == selectedColor) {
				Drawable highlightDrawable = AppUtils.getDrawable(R.drawable.xml_color_palette_highlight);
				colorButtons[i].setBackground(highlightDrawable);
			} else {
				colorButtons[i].setBackground(null);
			}
		}
	}
	
	/**
	 * All three callbacks have empty default bodies, so an implementer may override any subset of
	 * them.
	 */
	public interface ScribbleListener {
		public default void onSendRequested(boolean fromKeyboard, String path) {}
		public default void onHideRequested() {}
		public default void onButtonTapped(String key) {}
	}
	
	/**
	 * Erase mode is on only when selectedColor is Color.TRANSPARENT, which none of the five
	 * palette entries is.
	 */
	private void updatePen() {
		updateColorHighlight();
		
		scribbleView.setStrokeColor(selectedColor);
		scribbleView.setStrokeWidth(penSize);
		scribbleView.setEraseMode(selectedColor == Color.TRANSPARENT);
		
		setDrawMode(false);
	}

	/**
	 * The wide layout's root height is the screen height minus 115, 110, 105 or 100 dp, depending
	 * on the size class. The narrow height is 50 dp plus 200 dp (normal or small), 300 dp (xlarge)
	 * or 350 dp (otherwise); a normal screen gets 250 dp. The two branches test the size classes
	 * in different orders.
	 */
	private void applyOrientation(boolean enableWide) {
		ScreenUtils.ScreenInfo screenInfo = ScreenUtils.getScreenInfo();

		wideLayout = enableWide;
		int rootHeight;
		if (enableWide) {
			int opposite;
			if (ScreenUtils.isXLarge) {
				opposite = 115;
			} else if (ScreenUtils.isLarge) {
				opposite = 110;
			} else if (ScreenUtils.isNormalOrSmall) {
				opposite = 105;
			} else {
				opposite = 100;
			}

			rootHeight = screenInfo.height - ScreenUtils.dpToPx(opposite);
		} else {
			int resizedHeight = 50;
			if (ScreenUtils.isNormalOrSmall) {
				resizedHeight += 200;
			} else if (ScreenUtils.isXLarge) {
				resizedHeight += 300;
			} else {
				resizedHeight += 350;
			}

			rootHeight = ScreenUtils.dpToPx(resizedHeight);
		}


		// Columns 1, 2 and 4 are 50 dp strips. In the wide layout they are full-width rows, and in
		// the narrow layout they are full-height columns.
		RelativeLayout.LayoutParams column1LayoutParams = (RelativeLayout.LayoutParams) (column1Layout.getLayoutParams());
		if (wideLayout) {
			column1LayoutParams.height = ScreenUtils.dpToPx(50);
			column1LayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		} else {
			column1LayoutParams.width = ScreenUtils.dpToPx(50);
			column1LayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		column1Layout.setOrientation(wideLayout ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		column1Layout.setLayoutParams(column1LayoutParams);


		RelativeLayout.LayoutParams column2LayoutParams = (RelativeLayout.LayoutParams) (column2Layout.getLayoutParams());
		if (wideLayout) {
			column2LayoutParams.height = ScreenUtils.dpToPx(50);
			column2LayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			// Each branch removes the rule set by the other branch, so toggling back and forth
			// never leaves BELOW and END_OF set together. Column 3 does the same with its four
			// rules.
			column2LayoutParams.addRule(RelativeLayout.BELOW, R.id.spLlColumn1);
			column2LayoutParams.removeRule(RelativeLayout.END_OF);

		} else {
			column2LayoutParams.width = ScreenUtils.dpToPx(50);
			column2LayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			column2LayoutParams.addRule(RelativeLayout.END_OF, R.id.spLlColumn1);
			column2LayoutParams.removeRule(RelativeLayout.BELOW);
		}
		column2Layout.setOrientation(wideLayout ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		column2Layout.setLayoutParams(column2LayoutParams);

		
		// Only one size bar is visible per layout, and it is synced to penSize so the size carries
		// across a layout switch.
		SeekBar enableBar;
		if (wideLayout) {
			topPenSizeBar.setVisibility(View.VISIBLE);
			penSizeBar.setVisibility(View.GONE);

			enableBar = topPenSizeBar;
		} else {
			topPenSizeBar.setVisibility(View.GONE);
			penSizeBar.setVisibility(View.VISIBLE);

			enableBar = penSizeBar;
		}
		enableBar.setProgress(penSize);
		
		
		RelativeLayout.LayoutParams column3LayoutParams = (RelativeLayout.LayoutParams) (column3Layout.getLayoutParams());
		if (wideLayout) {
			column3LayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			column3LayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			column3LayoutParams.removeRule(RelativeLayout.START_OF);
			column3LayoutParams.removeRule(RelativeLayout.END_OF);
			column3LayoutParams.addRule(RelativeLayout.ABOVE, R.id.spRlColumn4);
			column3LayoutParams.addRule(RelativeLayout.BELOW, R.id.spLlColumn2);

		} else {
			column3LayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			column3LayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			column3LayoutParams.addRule(RelativeLayout.START_OF, R.id.spRlColumn4);
			column3LayoutParams.addRule(RelativeLayout.END_OF, R.id.spLlColumn2);
			column3LayoutParams.removeRule(RelativeLayout.BELOW);
			column3LayoutParams.removeRule(RelativeLayout.ABOVE);
		}
		column3Layout.setLayoutParams(column3LayoutParams);


		RelativeLayout.LayoutParams column4LayoutParams = (RelativeLayout.LayoutParams) (column4Layout.getLayoutParams());
		if (wideLayout) {
			column4LayoutParams.height = ScreenUtils.dpToPx(50);
			column4LayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		} else {
			column4LayoutParams.width = ScreenUtils.dpToPx(50);
			column4LayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		// Column 4 is anchored to the parent's end and bottom in both layouts, so it sits at the
		// right edge when narrow and at the bottom when wide.
		column4LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
		column4LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		column4Layout.setLayoutParams(column4LayoutParams);


		RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
		rlParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		rlParams.height = rootHeight;
		
		// The narrow canvas leaves room for three 50 dp columns. For example, a 1080 px screen at
		// density 3 gives 1080 - 450 = 630 px of width; the wide canvas takes the full screen
		// width.
		if (wideLayout) {
			scribbleView.setCanvasSize(screenInfo.width, rootHeight);
		} else {
			scribbleView.setCanvasSize(screenInfo.width - (ScreenUtils.dpToPx(50) * 3), rootHeight);
		}
	}
	
	private void updateSelectionMode(boolean lockingOrientation) {
		// Selection mode is switched off while orientation is locked and back on when it is
		// released.
		scribbleView.setSelectionMode(!lockingOrientation);
	}

	@Override
	public void onEvent(String type, View view) {
		if (type.equals("end")) {
			onActionDone(view);
		}
	}
	
	/**
	 * Leaving fullscreen clears the drawing, returns a wide layout to narrow, and hands
	 * orientation back to the user. Entering fullscreen locks portrait. The root is shown only in
	 * fullscreen, which is what isVisible reports.
	 */
	public void setFullscreen(boolean fullscreen) {
		if (!fullscreen) {
			scribbleView.clear(true);
			if (wideLayout) {
				applyOrientation(false);
			}
			MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else {
			MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		rootView.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View view) {
		onActionDone(view);
	}
	
	/**
	 * A long press on a colour button fills the pad's background with that colour and leaves the
	 * pen colour unchanged. Returning true consumes the long press, so no click follows it.
	 */
	@Override
	public boolean onLongClick(View view) {
		int id = view.getId();
		for (int i = 0; i < penColorIds.length; i++) {
			if (id == penColorIds[i]) {
				scribbleView.setBackground(penColors[i]);
				return true;
			}
		}
		return false;
	}
	
	public void setOrientationLocked(boolean locked, int orientationBeforeLock) {
		if (!locked) {
			// The current pad is stored under the orientation the caller had before locking, and
			// then free rotation is restored.
			savedViews.put(orientationBeforeLock, scribbleView);
			MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else {
			MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		updateSelectionMode(locked);
	}
	
	/**
	 * Colour ids are checked first, and a match only updates the pen. Send does nothing on an
	 * empty pad; otherwise it captures the pad to "scribble.jpg" and reports it with fromKeyboard
	 * true. Resize toggles between the narrow and wide layouts. Ids that match no case are
	 * ignored.
	 */
	@Override
	public void onActionDone(View v) {
		int id = v.getId();
		
		boolean handled = false;

		for (int i = 0; i < penColorIds.length; i++) {
			if (id == penColorIds[i]) {
				selectedColor = penColors[i];
				handled = true;
			}
		}

		if (handled) {
			updatePen();
			return;
		}
		
		switch(id) {
			case R.id.spIvGallery:
				if (listener != null) {
					listener.onButtonTapped("gallery");
				}
				setDrawMode(true);
				return;
				
			case R.id.spIvBgGallery:
				if (listener != null) {
					listener.onButtonTapped("bggallery");
				}
				return;
				
			case R.id.spIvDrawMode:
				setDrawMode(!scribbleView.isSelectionMode());
				return;
				
			case R.id.spIvEraser:
				scribbleView.clear(true);
				return;
				
			case R.id.spIvSend:
				if (scribbleView.getSize() == 0) {
					return;
				}
				String imagePath = AppUtils.captureScreenshot(scribbleView, "scribble.jpg");
				if (listener != null) {
					listener.onSendRequested(true, imagePath);
				}
				return;
				
			case R.id.spIvPlay:
				if (scribbleView.canPlay()) {
					scribbleView.play();
				}
				return;
				
			case R.id.spIvHide:
				if (listener != null) {
					listener.onHideRequested();
				}
				return;

			case R.id.spIvResize:
				applyOrientation(!wideLayout);
				return;
		}
	}
}
