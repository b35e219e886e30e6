package com.google.android.gms.auth.api.signin.internal;

import android.os.Parcel;

public abstract class r extends c.a.a.b.g.b.c_2 implements o {
	
	public r() {
		super("com.google.android.gms.auth.api.signin.internal.IRevocationService");
	}
	
	@Override
	protected final boolean l(int i, Parcel parcel, Parcel parcel2, int i2) {
		switch (i) {
		case 1:
			i();
			break;
		case 2:
			m();
			break;
		default:
			return false;
		}
		return true;
	}
	
}
