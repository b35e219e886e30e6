/*
 * Callback for j: a Status delivered to F completes that operation.
 */
package com.google.android.gms.auth.api.signin.internal;

import com.google.android.gms.common.api.Status;

final class l extends e_2 {
	
	private final j a;

	l(j operation) {
		this.a = operation;
	}

	@Override
	public final void F(Status status) {
		a.setResult(status);
	}

}
