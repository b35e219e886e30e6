/*
 * Sign-in service client built on GmsClient. The constructor merges the caller's options and every
 * scope requested in the client settings into one GoogleSignInOptions, and n0 hands it to j and k
 * for each service call. Binding uses the descriptor and start-action strings, and
 * createServiceInterface turns the bound binder into an s.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

public final class h extends com.google.android.gms.common.internal.GmsClient {

    private final GoogleSignInOptions z;

	public h(Context context, Looper looper, com.google.android.gms.common.internal.ClientSettings settings, GoogleSignInOptions signInOptions,
			com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks ca, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener cb) {
		super(context, looper, 91, settings, ca, cb);
        // A null signInOptions starts from a default builder instead of a copy.
        GoogleSignInOptions.Builder signInOptionsBuilder = signInOptions != null ? new GoogleSignInOptions.Builder(signInOptions) : new GoogleSignInOptions.Builder();
        signInOptionsBuilder.setLogSessionId(c.a.a.b.g.b.b_2.a());
        if(!settings.getAllRequestedScopes().isEmpty()) {
            for (Scope s : settings.getAllRequestedScopes()) {
            	signInOptionsBuilder.requestScopes(s);
            }
        }
        z = signInOptionsBuilder.build();
	}

	@Override
	protected final String getServiceDescriptor() {
		return "com.google.android.gms.auth.api.signin.internal.ISignInService";
	}

	@Override
	protected final IInterface createServiceInterface(IBinder binder) {
		if (binder == null) {
			return null;
		}
		// When the service lives in this process, the local object is returned directly; otherwise
		// a new v is built around the binder.
		IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.auth.api.signin.internal.ISignInService");
		if (iInterface instanceof s) {
			return (s) iInterface;
		}
		return new v(binder);
	}

	@Override
	public final int getMinApkVersion() {
		return 12451000;
	}

	public final GoogleSignInOptions n0() {
		return z;
	}

	@Override
	protected final String getStartServiceAction() {
	    return "com.google.android.gms.auth.api.signin.service.START";
	}

}
