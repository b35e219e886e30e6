/*
 * Sign-out operation enqueued by i.a. It casts the client to h and calls the service's Z with an l
 * callback and the client's options; a failure result is simply the Status.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

final class j extends m<Status> {

	j(com.google.android.gms.common.api.GoogleApiClient googleApiClient) {
		super(googleApiClient);
	}

	@Override
	protected final com.google.android.gms.common.api.Result createFailedResult(Status status) {
		return status;
	}

	@Override
	protected final void doExecute(com.google.android.gms.common.api.Api.AnyClient apiClientB) throws RemoteException {
		h client = (h) apiClientB;
		((s) client.getService()).Z(new l(this), client.n0());
	}
	
}
