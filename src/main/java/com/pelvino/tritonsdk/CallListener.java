package com.pelvino.tritonsdk;

/**
 * Call Session Listener
 */
interface CallListener {
	
	/**
	 * Event: An Update was received about a call's status
	 * <p>
	 * @param call
	 * @param status
	 * @param sipCode
	 * @param sipData
	 * @param callCorrelationId 
	 */
	void onCallStatus(RequestTask call, final boolean status, final int sipCode,
			final String sipData, final String callCorrelationId);
}
