/*
 * Revocation operation enqueued by i.c. It casts the client to h and calls the service's J with an
 * n callback and the client's options; a failure result is simply the Status.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

final class k extends m<Status> {
	
	k(com.google.android.gms.common.api.GoogleApiClient googleApiClient) {
		super(googleApiClient);
	}

	@Override
	protected final com.google.android.gms.common.api.Result createFailedResult(Status status) {
		return status;
	}

	@Override
	protected final void doExecute(com.google.android.gms.common.api.Api.AnyClient apiClientB) throws RemoteException {
		h client = (h) apiClientB;
		((s) client.getService()).J(new n(this), client.n0());
	}
	
}
