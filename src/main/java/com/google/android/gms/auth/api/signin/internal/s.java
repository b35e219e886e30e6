/*
 * Sign-in service interface that h binds to; j calls Z and k calls J, each with a q callback and
 * the client's options.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public interface s extends IInterface {

	void Z(q callbacks, GoogleSignInOptions options) throws RemoteException;
	
	void J(q callbacks, GoogleSignInOptions options) throws RemoteException;
	
}
