package com.pelvino.triton.mystatus;

/**
 * Receives the id of the item the user selected.
 */
public interface StatusCallback {
	void onSelected(String id);
}
