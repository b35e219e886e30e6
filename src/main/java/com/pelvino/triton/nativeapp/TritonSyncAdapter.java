/*
 * Sync adapter whose onPerformSync does nothing; SyncService only exposes its binder, while
 * NativeContactsHelper writes contact data directly.
 */
package com.pelvino.triton.nativeapp;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

public class TritonSyncAdapter extends AbstractThreadedSyncAdapter {
	public TritonSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		// Nothing to sync
	}
}
