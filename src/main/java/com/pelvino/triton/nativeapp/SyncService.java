package com.pelvino.triton.nativeapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {
	// Storage for an instance of the sync adapter
	private static TritonSyncAdapter syncAdapter = null;
	// Object to use as a thread-safe lock
	private static final Object syncLock = new Object();

	@Override
	public void onCreate() {
		/*
		 * Create the sync adapter as a singleton.
		 */
		synchronized (syncLock) {
			// The lock keeps concurrent onCreate calls from each creating an adapter.
			if (syncAdapter == null) {
				syncAdapter = new TritonSyncAdapter(getApplicationContext(), true);
			}
		}
	}
	/**
	 * return the SyncAdapter's binder
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Relies on onCreate having set syncAdapter.
		return syncAdapter.getSyncAdapterBinder();
	}
}
