/*
 * Lists the request kinds that RequestBuilder and RequestQueue switch on, each tied to a fixed
 * numeric code.
 */
package com.pelvino.tritonsdk;

enum RequestType {
	None(0), 
	
	FORGET_PASSWORD(105),

	LOGIN(110),

	GET_ALL_CONTACTS(200), 
	
	SYNC_ALL_CONTACTS(210),
	
	GET_CUSTOM_PICTURE(400),
	
	GET_GROUP_PICTURE(410), 
	
	GET_CONTACTS_PRESENCE_REST(420),
	
	GET_CONTACTS_LOCATION_REST(430),
	
	GET_ALL_RECORDINGS(450),
	
	CALL_LOGS(470),
	
	LIST_OF_SPECIAL_DIAL_PLANS(480),
	
	WbSetupInit(501), WbSetupAccept(502), WbSetupDelete(503), WbMsgSend(
			504), MeetingWbJoin(505), MeetingWbSend(506), MeetingWbLeave(
			507), 
			
					NIRVANA_INVITE_PARTIES(1001),
					Last(10000);

	/**
	 * The code given in each constant's declaration, e.g. 0 for None and 110 for LOGIN.
	 */
	public final int value;

	RequestType(int value) {
		this.value = value;
	}
}
