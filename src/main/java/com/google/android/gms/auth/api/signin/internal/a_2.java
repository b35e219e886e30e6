/*
 * Holds two integers and an optional Bundle in a Parcelable, written by SafeParcelWriter under
 * field ids 1, 2 and 3. d_2, the CREATOR, reads the same ids back, so the ids must stay matched on
 * both sides.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class a_2 extends com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable {
	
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
		int writepos = SafeParcelWriter.beginObjectHeader(dest);
		SafeParcelWriter.writeInt(dest, 1, a);
		SafeParcelWriter.writeInt(dest, 2, u());
		// With false as the last argument, a null c is left out of the parcel, and d_2 then keeps
		// its default of null.
		SafeParcelWriter.writeBundle(dest, 3, c, false);
		SafeParcelWriter.finishObjectHeader(dest, writepos);
	}

}
