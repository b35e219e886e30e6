package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;

import com.google.android.gms.common.api.Status;

import java.util.Iterator;

public final class i {
	
	private static c.a.a.b.e.m.a_2 a = new c.a.a.b.e.m.a_2("GoogleSignInCommon");
	
	/**
	 * When signOutOfOtherClients is set, a result is returned right away with Status.e and the
	 * sign-in service is not called.
	 */
	public static com.google.android.gms.common.api.g<Status> a(com.google.android.gms.common.api.f_2 googleApiClient,
			Context context, boolean signOutOfOtherClients) {
		a.a("Signing out");
		b(context);
		
		if (signOutOfOtherClients) {
			return com.google.android.gms.common.api.h.b(Status.e, googleApiClient);
		}
		
		return googleApiClient.a(new j(googleApiClient));
	}
	
	public static com.google.android.gms.common.api.g<Status> c(com.google.android.gms.common.api.f_2 googleApiClient,
			Context context, boolean revokeAll) {
		a.a("Revoking access");
		// The account name is read before b(context) runs.
		String accountName = c_2.b(context).e();
		b(context);

		if (revokeAll) {
		    // When revokeAll is set, the revoke goes through g with that account name instead of
		    // the service call in k.
		    return g.a(accountName);
		}
		
		return googleApiClient.a(new k(googleApiClient));
	}
	
	private static void b(Context context) {
		p.c(context).a();
		Iterator<com.google.android.gms.common.api.f_2> iterator = com.google.android.gms.common.api.f_2.b().iterator();
		while (iterator.hasNext()) {
			iterator.next().e();
			throw null;
		}
		com.google.android.gms.common.api.internal.f_2.a();
	}
	
}
