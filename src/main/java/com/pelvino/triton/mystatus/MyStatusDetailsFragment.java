package com.pelvino.triton.mystatus;

/**
 * The details of one of my statuses: who viewed, liked and disliked it. It is the viewer list
 * under the MyStatusDetails screen, taking the same "statusId" and "username" map.
 */
public class MyStatusDetailsFragment extends MyStatusViewerFragment {

	public void setStatus(Object args) {
		readArguments(args);
	}
}
