/*
 * Callback for k: a Status delivered to U completes that operation.
 */
package com.google.android.gms.auth.api.signin.internal;

import com.google.android.gms.common.api.Status;

final class n extends e_2 {
	
	private final k a;

	n(k operation) {
		this.a = operation;
	}

	@Override
	public final void U(Status status) {
		a.setResult(status);
	}

}
