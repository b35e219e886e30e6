/*
 * Parcelable.Creator for a_2 that checks the SafeParcel object header, reads fields until the
 * recorded end position, and builds an a_2 from whichever of fields 1 to 3 it found.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class d_2 implements Parcelable.Creator {
	
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int i = SafeParcelReader.validateObjectHeader(parcel);
		int statuscode = 0;
		int resultcode = 0;
		Bundle bundle = null;
		// Fields may arrive in any order, and any that are missing keep 0 or null.
		while (parcel.dataPosition() < i) {
			int type = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(type)) {
				case 1:
					statuscode = SafeParcelReader.readInt(parcel, type);
					break;
				case 2:
					resultcode = SafeParcelReader.readInt(parcel, type);
					break;
				case 3:
					bundle = SafeParcelReader.createBundle(parcel, type);
					break;
				default:
					// Unknown ids are skipped so that parcels carrying extra fields still parse.
					SafeParcelReader.skipUnknownField(parcel, type);
					break;
			}
		}
		SafeParcelReader.ensureAtEnd(parcel, i);
		return new a_2(statuscode, resultcode, bundle);
	}
	
    @Override
    public final Object[] newArray(int size) {
    	return new a_2[size];
    }

}
