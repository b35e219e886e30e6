package com.google.android.gms.auth.api.signin.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

/**
 * Revoke operation. It calls J with n as callback, and n completes this operation with the status
 * from U.
 */
final class k extends m<Status> {
	
	k(com.google.android.gms.common.api.f_2 googleApiClient) {
		super(googleApiClient);
	}

	@Override
	protected final com.google.android.gms.common.api.k c(Status status) {
		return status;
	}

	@Override
	protected final void n(com.google.android.gms.common.api.a_2.b_2 apiClientB) throws RemoteException {
		h client = (h) apiClientB;
		((s) client.C()).J(new n(this), client.n0());
	}
	
}
