/*
 * Copies phone-number contacts into the device address book under the app's own account type, each
 * raw contact carrying a Base64 lookup key. syncContacts starts a background task that resets that
 * account's raw contacts and inserts one per device contact. onContactRegistered adds or removes
 * single entries. handleContactIntent reads the key back from an intent's entry and places a call.
 * The static contentResolver is shared by these paths and filled lazily from MainActivity when
 * missing.
 */
package com.pelvino.triton.nativeapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pelvino.triton.AppController;
import com.pelvino.triton.CallHelper;
import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LogUtils;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class NativeContactsHelper {

	private final static String TAG = "b";

	/**
	 * Kept so that a new sync is refused while the previous task still reports running.
	 */
	private static ContactsSyncTask syncTask;
	private static ContentResolver contentResolver;
	/**
	 * Snapshot of device contacts taken by syncContacts and read later by the background task.
	 */
	private static List<ChatHelper.Contact> contacts;

	//inserts a pstn contact into the native address book, returns its raw contact id or -1
	private static int insertPstnContact(String displayName, String opphoneNumber){
		boolean yieldAllowed = true;
		//the lookup key is stored in DATA1 so the contact can be found again
		String lookupKey = makeLookupKey(opphoneNumber);

		try {

			ArrayList<ContentProviderOperation> ops = new ArrayList<>();
			// Operation 0 creates the raw contact under the app account. Later operations refer
			// back to its id through withValueBackReference(..., 0), so it must stay first.
			ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
					.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, ChatHelper.appName)
					.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.pelvino.triton.")
					.build());

			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName).build());


			// Only the pass with i == 0 produces a row. It writes the pstn mime type with the
			// lookup key in DATA1, the number in DATA2 and a label in DATA3.
			for (int i=0; i<3; i++) {
				String data = null;
				String mimeType = null;
				if (i==0) {
					data = "Pstn " + opphoneNumber;
					mimeType = "vnd.android.cursor.item/pstn";
				}

				if (data != null) {
					ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
							.withValue(ContactsContract.Data.MIMETYPE, mimeType)
							.withValue(ContactsContract.Data.DATA1, lookupKey)
							.withValue(ContactsContract.Data.DATA2, opphoneNumber)
							.withValue(ContactsContract.Data.DATA3, data);
					builder.withYieldAllowed(yieldAllowed);
					ops.add(builder.build());
				}
			}

			long beginTime = System.currentTimeMillis();
			if (contentResolver == null && MainActivity.getInstance() != null) {
				contentResolver = MainActivity.getInstance().getContentResolver();
			}
			if (contentResolver != null) {
				ContentProviderResult[] results = contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);

				// The first result's URI ends in the new raw contact id, and a non-numeric segment
				// falls back to -1 through StringUtils.toInt. Any exception, or no available
				// resolver, also yields -1.
				if (results[0].uri != null) {
					int contactId = StringUtils.toInt(results[0].uri.getLastPathSegment(), -1);

					return contactId;
				}

			}

		} catch (Exception e){
		}
		return -1;
	}

	/**
	 * Every raw contact under the app's account type is removed, but only when both contacts
	 * permissions are granted. The account is then registered, and any exception from
	 * addAccountExplicitly is ignored.
	 */
	private static void ensureAccount(Activity from) {
		if (PermissionHelper.checkPermission(Permission.READ_CONTACTS, true) && PermissionHelper.checkPermission(Permission.WRITE_CONTACTS, true)) {
			contentResolver = from.getContentResolver();
			//-------------delete previous account contacts---------------
			contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI,
					ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?", new String[] { "com.pelvino.triton." });
		}

		Account account = new Account(ChatHelper.appName, "com.pelvino.triton.");

		AccountManager am = (AccountManager) from.getSystemService(Context.ACCOUNT_SERVICE);
		if (am != null) {
			try {
				am.addAccountExplicitly(account, null, null);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * The number is prefixed with "_" and Base64-encoded; a null or empty number gives null, which
	 * callers treat as no key.
	 */
	private static String makeLookupKey(String phoneNumber) {
		String lookupKey = null;
		if (!TextUtils.isEmpty(phoneNumber)) {
			lookupKey = AppUtils.encodeBase64("_"+phoneNumber, false);
		}
		return lookupKey;
	}

	/**
	 * Reads DATA1 of the first row at contactUri, which for rows written here is the lookup key. A
	 * query failure or an empty cursor gives null.
	 */
	private static String lookupPhoneNumber(Uri contactUri) {
		String phoneNumber = null;

		if (contentResolver == null && MainActivity.getInstance() != null) {
			contentResolver = MainActivity.getInstance().getContentResolver();
		}

		try {
			Cursor cursor = null;
			if (contactUri != null && contentResolver != null)
				cursor = contentResolver.query(contactUri, null, null, null,
						null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						int dataIndex = cursor.getColumnIndex(ContactsContract.Data.DATA1);
						phoneNumber = cursor.getString(dataIndex);
						LogUtils.log(TAG, "getPhoneNumber cursor:" + phoneNumber);
					}
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
		}

		return phoneNumber;
	}

	public static void handleContactIntent(Intent intent) {
		if (intent != null) {
			String ctype = intent.getType();
			if (ctype == null) return;

			Uri contactUri = intent.getData();
			String phoneNumber = lookupPhoneNumber(contactUri);
			// Decoding reverses makeLookupKey, and the filter keeps only digits and "+", which
			// drops the "_" prefix. For example, a key made from "_+15551234" comes back as
			// "+15551234".
			phoneNumber = AppUtils.decodeBase64(phoneNumber);
			phoneNumber = phoneNumber.replaceAll("[^0-9\\+]", "");

			// Intents of any other MIME type are read but place no call.
			if (ctype.equals("vnd.android.cursor.item/pstn")) {
				CallHelper.placeCall(phoneNumber, false, false, "pstncall");
			}
		}
	}

	/**
	 * The argument is a lookup key, not a row id; every Data row whose DATA1 equals it is removed.
	 */
	private static void deleteContact(String phoneContactId) {
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<>();
			ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
					.withSelection(ContactsContract.Data.DATA1 +"=?", new String[]{ String.valueOf(phoneContactId)})
					.build());
			if (contentResolver == null && MainActivity.getInstance() != null) {
				contentResolver = MainActivity.getInstance().getContentResolver();
			}
			if (contentResolver != null) {
				contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
			}
		} catch (Exception e) {

		}
	}

	public static void syncContacts(boolean force) {
		// Nothing runs unless the profile has PSTN enabled and there is at least one device
		// contact.
		if (MainActivity.accountInfo.profile.isPstnEnabled) {
			contacts = AppController.getInstance().getDeviceContacts();

			if (contacts.size() == 0) return;


			if ((syncTask != null && syncTask.isRunning())) return;

			syncTask = new ContactsSyncTask();
			// A forced sync always runs. Otherwise it runs only while NATIVE_APP is empty, that is
			// before a sync has stored its timestamp, and only when READ_CONTACTS is granted.
			if (force) {
				syncTask.execute();
			} else {
				if (TextUtils.isEmpty(AppPrefs.getGlobalString("NATIVE_APP", ""))
						&& PermissionHelper.checkPermission(Permission.READ_CONTACTS, false)) {

					syncTask.execute();
				}
			}
		}
	}

	public static int onContactRegistered(String status, String contactDisplayName, String formattedPhone) {
		// Status "registered", in any letter case, inserts the contact and returns its raw id; any
		// other status deletes the matching rows and returns -1.
		if (status.equalsIgnoreCase("registered")) {
			//add the pstn contact
			return insertPstnContact(contactDisplayName, formattedPhone);
		} else {
			String phoneContactId = makeLookupKey(formattedPhone);
			if (phoneContactId != null) {
				deleteContact(phoneContactId);
			}
		}

		return -1;
	}

	private static class ContactsSyncTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Set when the background work begins and cleared in onPostExecute; syncContacts checks it
		 * to refuse overlapping runs.
		 */
		private boolean running = false;
		private boolean isRunning() {return running;}

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				running = true;
				long beginTime = System.currentTimeMillis();
				Activity activity = MainActivity.getInstance();
				ensureAccount(activity);

				if (contacts.size() > 0) {
					// The timestamp is stored before inserting, so later non-forced syncs skip
					// even if insertion fails partway.
					AppPrefs.putGlobalString("NATIVE_APP", ""+System.currentTimeMillis());
					for (int i=0; i<contacts.size(); i++) {
						ChatHelper.Contact thread = contacts.get(i);
						long endTime = System.currentTimeMillis();
						// Each contact's pstnContactId receives the new raw contact id, or -1 when
						// its insert failed.
						thread.pstnContactId = insertPstnContact(thread.displayName, thread.mobileNo);
					}
				}
			} catch (Exception e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			running = false;
		}
	}
}
