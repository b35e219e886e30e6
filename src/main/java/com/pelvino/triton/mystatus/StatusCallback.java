package com.pelvino.triton.mystatus;

/**
 * Receives the player commands MyStatusHelper sends ("CDT Pause", "CDT Resume").
 */
public interface StatusCallback {
	void onCommand(String command);
}
