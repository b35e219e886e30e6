/*
 * Static entry points for sign-out and access revocation. Both first call b, which runs
 * p.c(context).a(), calls maybeSignOut on every client from getAllClients and reports the sign-out
 * to GoogleApiManager. They then either return a result with no service call or enqueue a j or k
 * operation on the given client.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;

import com.google.android.gms.common.api.Status;

import java.util.Iterator;

public final class i {
	
	private static com.google.android.gms.common.logging.Logger a = new com.google.android.gms.common.logging.Logger("GoogleSignInCommon");
	
	/**
	 * When signOutOfOtherClients is set, a result is returned right away with Status.RESULT_SUCCESS and the
	 * sign-in service is not called.
	 */
	public static com.google.android.gms.common.api.PendingResult<Status> a(com.google.android.gms.common.api.GoogleApiClient googleApiClient,
			Context context, boolean signOutOfOtherClients) {
		a.d("Signing out");
		b(context);
		
		if (signOutOfOtherClients) {
			return com.google.android.gms.common.api.PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, googleApiClient);
		}
		
		return googleApiClient.execute(new j(googleApiClient));
	}
	
	public static com.google.android.gms.common.api.PendingResult<Status> c(com.google.android.gms.common.api.GoogleApiClient googleApiClient,
			Context context, boolean revokeAll) {
		a.d("Revoking access");
		// The saved value is read before b(context) runs, and it reaches g.a only when revokeAll
		// is set.
		String accountName = Storage.getInstance(context).getSavedRefreshToken();
		b(context);

		if (revokeAll) {
		    return g.a(accountName);
		}
		
		// Otherwise k sends the revocation through the connected client's service.
		return googleApiClient.execute(new k(googleApiClient));
	}
	
	private static void b(Context context) {
		p.c(context).a();
		Iterator<com.google.android.gms.common.api.GoogleApiClient> iterator = com.google.android.gms.common.api.GoogleApiClient.getAllClients().iterator();
		while (iterator.hasNext()) {
			iterator.next().maybeSignOut();
		}
		com.google.android.gms.common.api.internal.GoogleApiManager.reportSignOut();
	}
	
}
