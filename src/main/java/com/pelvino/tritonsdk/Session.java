/*
 * Holds one session's identity and state: local and remote ids, plain and display names, flags and
 * call state. matchesId checks two candidate ids against both stored ids, and getDisplayName picks
 * which name to show.
 */
package com.pelvino.tritonsdk;

import java.util.ArrayList;
import java.util.List;

final class Session {

	protected String displayName;

	private List<Object> pendingEvents = new ArrayList<Object>();

	protected WhiteboardController listener = null;
	
	private String tag = Session.class.getSimpleName();
	
	private String localId;
	
	private String remoteId;
	
	protected String name;

	protected boolean ready = false;
	
	private boolean active = false;
	
	private boolean closed = false;
	
	private boolean paused = false;
	
	protected boolean useDisplayName;
	
	/**
	 * Starts at CallState.Init.
	 */
	protected CallState state = CallState.Init;
	
	protected Session(String localId, String name, String dispName, boolean useDispName) {		
		this.localId = localId;
		this.name = name;
		this.displayName = dispName;
		this.useDisplayName = useDispName;
	}

	protected String getRemoteId() {
		return remoteId;
	}

	protected void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}

	/**
	 * Null arguments are replaced so equals can take them. Returns true if either stored id equals
	 * either argument. Example: localId "a" with matchesId(null, "a") is true.
	 */
	public boolean matchesId(String esid, String otherId) {
		if (null == esid)
			esid = "";
		
		if (null == otherId)
			otherId = "";
		
		if (localId != null) {
			if (localId.equals(esid) || localId.equals(otherId)) {
				return true;
			}
		}
		
		if (remoteId != null) {
			if (remoteId.equals(esid) || remoteId.equals(otherId)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * displayName when useDisplayName is set, otherwise name.
	 */
	protected String getDisplayName() {		
		return (useDisplayName) ? displayName : name;
	}
	
	protected void close() {
		closed = true;
	}
	
	@Override
	public String toString() {
		return "";
	}
}
