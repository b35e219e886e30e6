/*
 * Callback interface handed to the s service; l completes sign-out through F and n completes
 * revocation through U.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.IInterface;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public interface q extends IInterface {
	
	void F(Status status);

	void U(Status status);
	
	void o0(GoogleSignInAccount account, Status status);
	
}
