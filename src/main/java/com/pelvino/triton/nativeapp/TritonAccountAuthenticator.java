/*
 * Account authenticator for the app's account type that refuses every account operation. Adding an
 * account returns an error bundle, and the remaining calls either return null or throw
 * UnsupportedOperationException. The account itself is created by NativeContactsHelper through
 * AccountManager.addAccountExplicitly, which does not call addAccount.
 */
package com.pelvino.triton.nativeapp;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

public class TritonAccountAuthenticator extends AbstractAccountAuthenticator {
	// Simple constructor
	public TritonAccountAuthenticator(Context context) {
		super(context);
	}
	/*
	 * Adding an account from the system is rejected with an error result.
	 */
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {

		// The bundle holds only an error code and message, so AccountManager reports the request
		// as failed and no account is created by this route.
		final Bundle bundle = new Bundle();

		bundle.putInt(AccountManager.KEY_ERROR_CODE, 5);
		bundle.putString(AccountManager.KEY_ERROR_MESSAGE, "AUTH_FAILED");
		return bundle;
	}
	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		// Confirming credentials not supported.
		return null;
	}
	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		// Editing properties is not supported
		throw new UnsupportedOperationException();
	}
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
							   Account account, String authTokenType, Bundle loginOptions) {
		// Authentication not supported.
		throw new UnsupportedOperationException();
	}
	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// Not supported
		return null;
	}
	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
							  Account account, String[] features) {
		// Not supported
		throw new UnsupportedOperationException();
	}
	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
									Account account, String authTokenType, Bundle loginOptions) {
		// Not supported
		return null;
	}
}
