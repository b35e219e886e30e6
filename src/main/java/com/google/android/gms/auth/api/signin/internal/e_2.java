/*
 * Callback base whose three overrides each throw UnsupportedOperationException. l and n extend it
 * and override only the callback their operation expects, so any other callback fails loudly.
 */
package com.google.android.gms.auth.api.signin.internal;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public class e_2 extends t {
	
	public e_2() {
	}

	@Override
	public void F(Status status) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void U(Status status) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void o0(GoogleSignInAccount account, Status status) {
		throw new UnsupportedOperationException();
	}

}
