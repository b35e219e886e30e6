/*
 * Binder interface with two no-argument calls; r maps code 1 to i and code 2 to m.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.IInterface;

public interface o extends IInterface {

    void m();
	
	void i();

}
