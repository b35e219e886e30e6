package com.pelvino.tritonsdk;

import android.widget.LinearLayout;

public abstract class Panel {

	private static final String TAG = "bp";
	
	private WhiteboardController content = null;

	private String text = "";
	
	/**
	 * Attach this panel to an existing View
	 * <p>
	 * @param view The view to which the panel will be attached
	 */
	public abstract void attachTo(LinearLayout view);

	/**
	 * It is final, so wrappers such as DelegatingPanel cannot redirect it. It sets this instance's
	 * own text and content.
	 */
	protected final void setContent(String text, WhiteboardController content) {
		this.text = text;
		this.content = content;
	}

	public abstract void setTitle(String text);

	public abstract void setStatus(String text);

	public abstract void setHint(String text);

	public abstract void show();

	/** Whiteboard events that a panel may follow; each names the shape by its id. */
	public void onShapeAdded(String shapeId) {
	}

	public void onShapeDeleted(String shapeId) {
	}

	public void onShapeSelected(String shapeId) {
	}

	public void onBoardCleared() {
	}

}
