/*
 * Shows a single text box at a rectangle over a drawing canvas and reports typed text through a
 * Callback. show builds a new BackAwareEditText, sizes it from the rectangle and positions it
 * through the container's padding. Text changes go to onEditChanged or onInputChanged depending on
 * isDraft, and the back key calls onSubmit and then reset, which hides the keyboard and empties
 * and hides the container.
 */
package com.pelvino.tritonsdk;

import android.app.Activity;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TableRow;

final class InlineEditorController {

	private static final String TAG = "bw";

	public interface Callback {

		void onEditChanged(String text);

		void onInputChanged(String text);

		void onSubmit(String text);

	}

	private LinearLayout container = null;
	private BackAwareEditText editText = null;
	private Activity activity = null;
	private Callback callback = null;
	/**
	 * Set on each show call; decides which callback receives text changes.
	 */
	private boolean isDraft = true;
	/**
	 * Set by a long click and cleared on the next touch-up; nothing else here reads it.
	 */
	private boolean longPressed = false;

	public InlineEditorController(Activity activity, LinearLayout container, Callback callback) {

		this.activity = activity;
		this.callback = callback;
		this.container = container;

		// Hidden until show places an editor.
		container.setVisibility(View.INVISIBLE);

	}

	private void adjustWindow() {
		DeviceUtil.hideKeyboard(activity, activity.getWindow());
	}

	public void reset() {

		adjustWindow();

		container.removeAllViews();

		container.setVisibility(View.INVISIBLE);

		// The field is cleared before the text is wiped, so the watcher sees null and does not
		// report the reset as an edit.
		if (editText != null) {
			BackAwareEditText old = editText;
			editText = null;
			old.setText("");
		}

	}

	// shows an edit box at the given position; returns false if it lies outside the canvas
	public boolean show(final Rect pos, String text, boolean isDraft) {

		// Out-of-bounds rectangles are refused before any state changes, leaving any current
		// editor in place.
		if (pos.right > WhiteboardConstants.canvasWidth || pos.bottom > WhiteboardConstants.canvasHeight) {
			return false;
		}
		this.isDraft = isDraft;

		// Sizes are converted from dp to px. Empty text halves the height, and other text adds
		// 20dp; for a 60dp-tall rectangle that is px(30) or px(80). The padding below uses
		// pos.left and pos.top without conversion.
		int width = DeviceUtil.dpToPx(pos.right - pos.left); // convert
		int height = DeviceUtil.dpToPx(pos.bottom - pos.top);
		if (TextUtils.isEmpty(text)) {
			height = height / 2;
		} else {
			height += DeviceUtil.dpToPx(20);
		}

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
		editText = new BackAwareEditText(activity);

		container.setVisibility(View.VISIBLE);

		editText.setLayoutParams(params);
		// A null text shows the hint, while an empty string is set as text.
		if (text == null) {
			editText.setHint("Type here..");
		} else {
			editText.setText(text);
		}
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1024) });

		container.setPadding(pos.left, pos.top, 0, 0);

		container.removeAllViews();

		container.addView(editText);

		editText.setMaxHeight(WhiteboardConstants.canvasHeight);
		editText.setMaxWidth(WhiteboardConstants.canvasWidth);

		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

		editText.setGravity(Gravity.TOP + Gravity.LEFT);

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

				if (editText == null) {
					return;
				}

				// Multi-line text wraps its content; a single line gets a fixed height of 40dp.
				if (editText.getLineCount() > 1) {
					editText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
				} else {
					int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, activity.getResources().getDisplayMetrics());
					editText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, height));
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if (callback == null || editText == null) {
					return;
				}

				if (InlineEditorController.this.isDraft) {
					callback.onEditChanged(s.toString());
				} else {
					callback.onInputChanged(s.toString());
				}

			}

		});

		editText.setListener(new BackAwareEditText.BackKeyListener() {

			@Override
			public void onBackKey(BackAwareEditText editor, String text) {

				callback.onSubmit(text);
				reset();
			}

		});

		editText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent e) {

				if (e != null && MotionEvent.ACTION_UP == e.getAction()) {

					// On touch-up, a box placed below 150 is moved up to 150dp. Returning false
					// lets the EditText still handle the touch.
					if (pos.top > 150) {
						container.setPadding(pos.left, DeviceUtil.dpToPx(150), 0, 0);
					}

					if (longPressed) {
						longPressed = false;
					}
				}

				return false;
			}

		});

		editText.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				longPressed = true;
				return false;
			}

		});

		return true;
	}

}
