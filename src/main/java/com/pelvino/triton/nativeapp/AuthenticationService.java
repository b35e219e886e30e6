package com.pelvino.triton.nativeapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound service that hands the account authenticator to the system. onCreate builds it before any
 * bind.
 */
public class AuthenticationService extends Service {
	// Instance field that stores the authenticator object
	private TritonAccountAuthenticator authenticator;

	@Override
	public void onCreate() {
		// Creates a new Authenticator object
		authenticator = new TritonAccountAuthenticator(this);
	}
	/**
	 * When the system binds to this Service to make the RPC call
	 * return the authenticator's IBinder.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}
}
