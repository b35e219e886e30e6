package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

public final class h extends com.google.android.gms.common.internal.h {

    private final GoogleSignInOptions z;

	public h(Context context, Looper looper, com.google.android.gms.common.internal.d_2 settings, GoogleSignInOptions signInOptions,
			com.google.android.gms.common.api.f_2.a_2 ca, com.google.android.gms.common.api.f_2.b_2 cb) {
		// The bundle is built from the given options, or from a default builder when signInOptions
		// is null. Every scope from the client settings is added to it.
		super(context, looper, 91, settings, ca, cb);
        GoogleSignInOptions.a_2 signInOptionsBuilder = signInOptions != null ? new GoogleSignInOptions.a_2(signInOptions) : new GoogleSignInOptions.a_2();
        signInOptionsBuilder.e(c.a.a.b.g.b.b_2.a());
        // With an empty scope set, no extra scopes are added.
        if(!settings.d().isEmpty()) {
            for (Scope s : settings.d()) {
            	signInOptionsBuilder.d(s);
            }
        }
        z = signInOptionsBuilder.a();
	}

	@Override
	protected final String d() {
		return "com.google.android.gms.auth.api.signin.internal.ISignInService";
	}

	@Override
	protected final IInterface f(IBinder binder) {
		// A null binder gives null. A same-process instance of s is returned directly. Otherwise
		// the binder is wrapped in v.
		if (binder == null) {
			return null;
		}
		IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.auth.api.signin.internal.ISignInService");
		if (iInterface instanceof s) {
			return (s) iInterface;
		}
		return new v(binder);
	}

	@Override
	public final int i() {
		return 12451000;
	}

	/**
	 * These options are sent with every sign-out and revoke call from j and k.
	 */
	public final GoogleSignInOptions n0() {
		return z;
	}

	@Override
	protected final String q() {
	    return "com.google.android.gms.auth.api.signin.service.START";
	}

}
