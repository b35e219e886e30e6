package com.google.android.gms.auth.api.signin.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class a_2 extends com.google.android.gms.common.internal.w.a_2 {
	
	public static final Parcelable.Creator<a_2> CREATOR = new d_2();
	
	private final int a;
	private int b;
	private Bundle c;

	a_2(int statusCode, int resultCode, Bundle extras) {
		this.a = statusCode;
		this.b = resultCode;
		this.c = extras;
	}

	public int u() {
		return b;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		int writepos = com.google.android.gms.common.internal.w.c_2.a(dest);
		com.google.android.gms.common.internal.w.c_2.l(dest, 1, a);
		com.google.android.gms.common.internal.w.c_2.l(dest, 2, u());
		// The extras bundle is written as field 3 and may be null.
		com.google.android.gms.common.internal.w.c_2.e(dest, 3, c, false);
		com.google.android.gms.common.internal.w.c_2.b(dest, writepos);
	}

}
