/*
 * Forwards each abstract Panel method and each of the four whiteboard event hooks, unchanged, to
 * the wrapped panel. setContent is final in Panel, so it acts on this wrapper's own fields, not
 * the delegate's.
 */
package com.pelvino.tritonsdk;

import android.widget.LinearLayout;

final class DelegatingPanel extends Panel {
	
	/**
	 * Not null-checked: a null panel makes every forwarded call throw NullPointerException.
	 */
	private final Panel delegate;

	protected DelegatingPanel(Panel panel) {
		delegate = panel;
	}
	
	@Override
	public void show() {
		delegate.show();
	}

	@Override
	public void attachTo(LinearLayout parent) {
		delegate.attachTo(parent);
	}

	@Override
	public void setTitle(String text) {
		delegate.setTitle(text);
	}

	@Override
	public void setStatus(String text) {
		delegate.setStatus(text);
	}

	@Override
	public void setHint(String text) {
		delegate.setHint(text);
	}

	@Override
	public void onShapeAdded(String shapeId) {
		delegate.onShapeAdded(shapeId);
	}

	@Override
	public void onShapeDeleted(String shapeId) {
		delegate.onShapeDeleted(shapeId);
	}

	@Override
	public void onShapeSelected(String shapeId) {
		delegate.onShapeSelected(shapeId);
	}

	@Override
	public void onBoardCleared() {
		delegate.onBoardCleared();
	}

}
