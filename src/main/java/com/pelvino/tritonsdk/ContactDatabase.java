/*
 * Keeps one shared SQLCipher database handle as a singleton and reads and writes address-book
 * rows, with most queries limited to rows whose username column matches the current user. init
 * must run before getInstance returns anything but null, and switchUser sets the username that
 * those queries filter on. Reads pass a cursor to readContacts, which maps each known column onto
 * a ContactRecord; writes either build an UPDATE from ContentValues keyed by ContactColumn
 * constant names, or insert a full row. Every method except the constructor and getInstance is
 * synchronized, so the username field and the handle are used by one thread at a time.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import com.pelvino.tritonsdk.DB_Common.ContactRecord;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Reads and updates the address book contacts table.
 */
final class ContactDatabase {

	final static String TAG = "c";
	private final SQLiteDatabase database;
	private final static String tableName = MocaSchema.addressBookTableName;

	/**
	 * Current owner account; empty until switchUser is called, so earlier queries only match rows
	 * stored with an empty username.
	 */
	private String username = "";
	/**
	 * Recomputed by refreshUserFlag: true when the table holds more than one distinct username.
	 */
	private boolean hasMultipleUsers = true;
	private final boolean readOnly = false;

	private ContactDatabase(SQLiteDatabase databaseInstance) {
		database = databaseInstance;
	}

	/**
	 * Created once by init; null before that.
	 */
	private static ContactDatabase instance = null;

	static ContactDatabase getInstance() {
		return instance;
	}

	/**
	 * Returns an empty list for a null or empty cursor and never closes the cursor, so callers
	 * must close it. Columns missing from the result set (index -1) are skipped, so a query
	 * selecting fewer columns yields partly filled records.
	 */
	private synchronized List<ContactRecord> readContacts(Cursor cursor) {

		List<ContactRecord> contacts = new ArrayList<ContactRecord>();

		if (cursor == null || cursor.getCount() == 0) {
			return contacts;
		}

		if (!cursor.moveToFirst()) {
			return contacts;
		}

		do {

			ContactRecord contact = new ContactRecord();

			for (ContactColumn column : ContactColumn.values()) {

				int columnIndex = cursor.getColumnIndex(column.getColumnName());

				if (columnIndex == -1) {
					continue;
				}

				String value = cursor.getString(columnIndex);

				// Only columns flagged by isEncrypted pass through prepareValue. State and the
				// flag columns are read again with getInt, so their string value goes unused.
				if (ContactColumn.isEncrypted(column)) {
					value = SdkDatabaseUtil.prepareValue(value);
				}

				switch (column) {
				// Username and Mobile are read but not stored on the record.
				case Username:
					break;
				case RUsername:
					contact.mobileNo = value;
					break;
				case RName:
					contact.displayName = value;
					break;

				case Type:
					contact.type = value;
					break;

				case State:
					contact.setState(cursor.getInt(columnIndex));
					break;

				case Presence:
					contact.presence = value;
					break;

				case StatusMsg:
					contact.statusMsg = value;
					break;

				case Lastseen:
					// A lastseen value that cannot be parsed becomes -1.
					contact.lastSeenAt = SdkDatabaseUtil.parseTimestamp(value, -1L);
					break;

				case Mobile:
					break;

				case DID:
					contact.did = value;
					break;

				case Email:
					contact.email = value;
					break;

				case Extn:
					contact.extn = value;
					break;

				case Picture:
					contact.photoUri = value;
					break;

				case Disabled:
					// Any non-zero integer reads as true, for this and the other flag columns.
					contact.isDisabled = (cursor.getInt(columnIndex) == 0) ? false : true;
					break;

				case Blocked:
					contact.isBlocked = (cursor.getInt(columnIndex) == 0) ? false : true;
					break;

				case Deleted:
					contact.isDeleted = (cursor.getInt(columnIndex) == 0) ? false : true;
					break;

				case IsServerContact:
					contact.isServerContact = (cursor.getInt(columnIndex) == 0) ? false : true;
					break;

				case IsMuted:
					contact.isMuted = (cursor.getInt(columnIndex) == 0) ? false : true;
					break;

				case DownloadPath:
					contact.downloadPath = value;
					break;
				
				case IAB:
					contact.iAmBlocked = (cursor.getInt(columnIndex) == 0) ? false : true;
					break;

				}
			}

			contacts.add(contact);

		} while (cursor.moveToNext());

		return contacts;

	}

	/**
	 * Only the first call has effect; a later call with another handle is ignored.
	 */
	static synchronized void init(SQLiteDatabase databaseInstance) {
		if (instance == null) {
			instance = new ContactDatabase(databaseInstance);
		}
	}

	protected synchronized List<ContactRecord> getContactsByBlocked(boolean isBlocked) {

		String sql = "SELECT * FROM " + tableName + " WHERE username=? AND " + ContactColumn.Blocked.getColumnName() + "=?";
		// The flag is bound as "1" or "0" to match the 1/0 integers written by insertContact and
		// updateContact.
		Cursor cursor = database.rawQuery(sql, new String[] { username, isBlocked ? "1" : "0" });

		List<ContactRecord> list = readContacts(cursor);
		DatabaseManager.closeCursor(cursor);
		return list;

	}

	/**
	 * Resets the table version, switches to the given user and executes the contacts table statement.
	 */
	protected synchronized void switchUser(String name) {

		// The version is reset before the username changes and the table statement runs.
		SdkDatabaseUtil.updateDbVersion(database, tableName, 1);

		username = name;

		String sql = MocaSchema.addressBookTableSql;
		database.execSQL(sql);

	}

	/**
	 * Keys must be ContactColumn constant names such as "DownloadPath", not column names; valueOf
	 * throws IllegalArgumentException for any other key. Flag and State values go into the SQL as
	 * literals, while the others become ? arguments in key order, followed by username and
	 * rusername for the WHERE clause.
	 */
	protected synchronized boolean updateContact(ContentValues contentValues, String rusername) {

		if (contentValues == null || contentValues.size() == 0) {
			return false;
		}

		if (TextUtils.isEmpty(rusername)) {
			return false;
		}

		Set<String> keySet = contentValues.keySet();
		List<Object> bindArgs = new ArrayList<Object>();

		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE ").append(tableName).append(" SET ");

		for (Iterator<String> it = keySet.iterator(); it.hasNext();) {

			String key = it.next();
			ContactColumn columnKey = ContactColumn.valueOf(key);

			String value = null;

			switch (columnKey) {

			case Disabled:
			case Blocked:
			case Deleted:
			case IAB:
			case IsServerContact:
			case IsMuted:
				sb.append(columnKey.getColumnName()).append("=").append(contentValues.getAsBoolean(key) ? 1 : 0);
				break;

			case State:
				sb.append(columnKey.getColumnName()).append("=").append(contentValues.getAsInteger(key));
				break;

			case Lastseen:
				sb.append(columnKey.getColumnName()).append("=?");
				// The time is stored as the string form of formatTime, the same conversion
				// insertContact uses.
				bindArgs.add(String.valueOf(SdkDatabaseUtil.formatTime(contentValues.getAsLong(key))));
				break;

			default: {

				value = contentValues.getAsString(key);

				if (ContactColumn.isEncrypted(columnKey)) {
					// Flagged columns pass through prepareKey, the write-side counterpart of
					// prepareValue in readContacts.
					value = SdkDatabaseUtil.prepareKey(value);
				}

				sb.append(columnKey.getColumnName()).append("=?");
				bindArgs.add(String.valueOf(value));
				break;
			}

			}

			sb.append(", ");
		}

		// Removes the trailing ", " left by the loop, for example "SET a=?, b=1, " becomes "SET
		// a=?, b=1". The size check above guarantees at least one pair was appended.
		if (sb.length() >= 2) {
			sb.deleteCharAt(sb.length() - 1);
			sb.deleteCharAt(sb.length() - 1);
		}

		sb.append(" WHERE ").append(ContactColumn.Username.getColumnName()).append("=?").append(" AND ").append(ContactColumn.RUsername.getColumnName()).append("=?");
		bindArgs.add(username);
		bindArgs.add(rusername);
		database.execSQL(sb.toString(), bindArgs.toArray());

		// True once the statement runs, even if no row matched.
		return true;

	}

	/**
	 * For an existing contact, the stored isBlocked and iAmBlocked values override the incoming
	 * ones, and only the values from buildUpdateValues are written. An unknown contact is inserted
	 * as a non-server contact.
	 */
	protected synchronized boolean saveContact(MOCA_CONTACT contact) {

		// update existing if found
		ContactRecord record = getInstance().getContact(contact.mobileNo);

		if (null != record) {
			contact.isBlocked = record.isBlocked;
			contact.iAmBlocked = record.iAmBlocked;
			ContentValues args = record.buildUpdateValues(contact);
			return getInstance().updateContact(args, contact.mobileNo);
		} else {
			ContactRecord newRecord = new ContactRecord(contact);
			return getInstance().insertContact(false, newRecord);
		}

	}

	/**
	 * True only when the contact exists and its path differs. The key is the constant name, as
	 * updateContact requires.
	 */
	public synchronized boolean updateDownloadPath(String mobileNo, String downloadPath) {
		boolean result = false;
		ContactRecord contact = getContact(mobileNo);
		if (null != contact) {
			if (StringUtils.isDifferent(contact.downloadPath, downloadPath)) {
				// update db if required
				ContentValues values = new ContentValues();
				values.put(ContactColumn.DownloadPath.name(), downloadPath);
				updateContact(values, mobileNo);
				result = true;
			}
		}
		return result;
	}

	/**
	 * An empty mobileNo is rejected. The duplicate check is skipped for server contacts, so their
	 * insert goes straight to insertOrThrow.
	 */
	protected synchronized boolean insertContact(boolean isServerContact, ContactRecord contact) {

		if (TextUtils.isEmpty(contact.mobileNo)) {
			return false;
		}

		if (!isServerContact && containsContact(contact.mobileNo)) {
			return false;
		}

		ContentValues values = new ContentValues();

		values.put(ContactColumn.Username.getColumnName(), username);
		values.put(ContactColumn.RUsername.getColumnName(), contact.mobileNo);
		// The same text columns that isEncrypted flags pass through prepareKey; DID and Extn are
		// stored as given, and Extra1 and Extra2 are not written.
		values.put(ContactColumn.RName.getColumnName(), SdkDatabaseUtil.prepareKey(contact.displayName));
		values.put(ContactColumn.Type.getColumnName(), SdkDatabaseUtil.prepareKey(contact.type));
		values.put(ContactColumn.Presence.getColumnName(), SdkDatabaseUtil.prepareKey(contact.presence));
		values.put(ContactColumn.StatusMsg.getColumnName(), SdkDatabaseUtil.prepareKey(contact.statusMsg));
		values.put(ContactColumn.DID.getColumnName(), contact.did);
		values.put(ContactColumn.Extn.getColumnName(), contact.extn);
		values.put(ContactColumn.Picture.getColumnName(), SdkDatabaseUtil.prepareKey(contact.photoUri));
		values.put(ContactColumn.DownloadPath.getColumnName(), SdkDatabaseUtil.prepareKey(contact.downloadPath));
		values.put(ContactColumn.Email.getColumnName(), SdkDatabaseUtil.prepareKey(contact.email));

		// Stored as the enum ordinal, which readContacts hands back to setState.
		values.put(ContactColumn.State.getColumnName(), contact.state.ordinal());

		values.put(ContactColumn.Disabled.getColumnName(), contact.isDisabled);
		values.put(ContactColumn.Blocked.getColumnName(), contact.isBlocked);
		values.put(ContactColumn.Deleted.getColumnName(), contact.isDeleted);

		values.put(ContactColumn.Lastseen.getColumnName(), SdkDatabaseUtil.formatTime(contact.lastSeenAt));
		values.put(ContactColumn.IsServerContact.getColumnName(), contact.isServerContact);
		values.put(ContactColumn.IsMuted.getColumnName(), contact.isMuted);
		values.put(ContactColumn.IAB.getColumnName(), contact.iAmBlocked);

		// insertOrThrow raises an SQLException on failure, so errors reach the caller as
		// exceptions.
		return database.insertOrThrow(tableName, "", values) != (-1);
	}

	public synchronized void resetPresence() {

		// Writes one fixed literal to the presence column of every row for the current user,
		// without going through prepareKey.
		String sql = "UPDATE " + tableName + " SET " + "presence='T2ZmbGluZQ==' " + "WHERE " + ContactColumn.Username.getColumnName() + "=?";
		database.execSQL(sql, new Object[] { this.username });

	}

	/**
	 * execSQL reports no row count, so success is judged by counting rows before and after. For
	 * example, 5 then 4 gives true, and an unknown rusername gives 5 then 5, so false.
	 */
	protected synchronized boolean deleteContact(String rusername) {

		StringBuilder sb = new StringBuilder();

		sb.append("DELETE FROM ").append(tableName).append(" WHERE ").append(ContactColumn.Username.getColumnName()).append("=?").append(" AND ").append("rusername").append("=?");

		int count = countContacts();
		database.execSQL(sb.toString(), new Object[] { username, rusername });

		return count > countContacts();
	}

	/**
	 * If the cursor is null, hasMultipleUsers keeps its previous value.
	 */
	protected synchronized void refreshUserFlag() {

		Cursor cursor = null;
		String sql = "SELECT DISTINCT username FROM " + tableName;

		cursor = database.rawQuery(sql, null);

		List<String> userList = new ArrayList<String>();

		if (cursor != null) {

			if (cursor.getCount() != 0 && cursor.moveToFirst()) {

				do {
					userList.add(cursor.getString(0));
				} while (cursor.moveToNext());

			}

			if (!cursor.isClosed()) {
				cursor.close();
			}

			hasMultipleUsers = userList.size() > 1 ? true : false;
		}

	}

	/**
	 * countContacts counts only the current username's rows, so the result is true only when
	 * targetUsername equals the current user and at least one row was removed.
	 */
	protected synchronized boolean deleteByUsername(String targetUsername) {

		StringBuilder sb = new StringBuilder();

		sb.append("DELETE FROM ").append(tableName).append(" WHERE ").append(ContactColumn.Username.getColumnName()).append("=?");

		int count = countContacts();
		database.execSQL(sb.toString(), new Object[] { targetUsername });

		return count > countContacts();
	}

	protected synchronized int countContacts() {

		Cursor cursor = null;
		String sql = "SELECT COUNT(*) FROM " + tableName + " WHERE " + ContactColumn.Username.getColumnName() + "=?";
		cursor = database.rawQuery(sql, new String[] { username });

		int count = 0;
		// Stays 0 when the query yields no cursor or no row.
		if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}

		DatabaseManager.closeCursor(cursor);

		return count;
	}

	/**
	 * An empty key is returned unchanged, and the signed-in user gets the account name without a
	 * query. An unknown contact falls back to rusername itself.
	 */
	public synchronized String getDisplayName(String rusername) {

		if (TextUtils.isEmpty(rusername)) {
			return rusername;
		}

		if (MocaImpl.isCurrentUser(rusername)) {
			return MocaImpl.account.displayName;
		}

		String sql = "SELECT " + ContactColumn.RName.getColumnName() + " FROM " + tableName + " WHERE " + ContactColumn.Username.getColumnName() + "=? AND " + ContactColumn.RUsername.getColumnName() + "=? LIMIT 1";
		Cursor cursor = database.rawQuery(sql, new String[] { username, rusername });

		String dname = rusername;

		if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst()) {
			dname = SdkDatabaseUtil.prepareValue(cursor.getString(0));
		}

		DatabaseManager.closeCursor(cursor);

		return dname;
	}

	/**
	 * Null for an empty key or when no row matches.
	 */
	protected synchronized ContactRecord getContact(String rusername) {

		if (TextUtils.isEmpty(rusername)) {
			return null;
		}

		Cursor cursor = null;
		String sql = "SELECT * FROM " + tableName + " WHERE " + ContactColumn.Username.getColumnName() + "=? AND " + ContactColumn.RUsername.getColumnName() + "=? LIMIT 1";
		cursor = database.rawQuery(sql, new String[] { username, rusername });

		List<ContactRecord> list = readContacts(cursor);

		DatabaseManager.closeCursor(cursor);

		if (list.size() != 0) {
			return list.get(0);
		}

		return null;

	}

	protected synchronized List<ContactRecord> getAllContacts() {

		Cursor cursor = null;
		String sql = "SELECT * FROM " + tableName + " WHERE username=?";
		cursor = database.rawQuery(sql, new String[] { username });

		List<ContactRecord> list = readContacts(cursor);
		DatabaseManager.closeCursor(cursor);
		return list;
	}

	protected synchronized void placeholder() {
	}

	protected synchronized boolean containsContact(String rusername) {

		if (TextUtils.isEmpty(rusername)) {
			return false;
		}

		Cursor cursor = null;
		String sql = "SELECT COUNT(1)" + " FROM " + tableName + " WHERE " + ContactColumn.Username.getColumnName() + "=? AND " + ContactColumn.RUsername.getColumnName() + "=? LIMIT 1";
		cursor = database.rawQuery(sql, new String[] { username, rusername });

		// The cursor is closed on both the true and the false path.
		if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst() && cursor.getInt(0) > 0) {
			DatabaseManager.closeCursor(cursor);
			return true;
		}

		DatabaseManager.closeCursor(cursor);
		return false;

	}

	protected synchronized void onClose() {
	}

	/**
	 * @param rusername
	 * @return true if the contact has blocked the user or is disabled
	 */
	protected synchronized boolean isUnavailable(String rusername) {

		// An unknown or empty rusername counts as available; isBlocked is not consulted, only
		// iAmBlocked and isDisabled.
		boolean exists = false;

		if (TextUtils.isEmpty(rusername)) {
			return exists;
		}

		Cursor cursor = null;
		String sql = "SELECT * FROM " + tableName + " WHERE " + ContactColumn.Username.getColumnName() + "=? AND " + ContactColumn.RUsername.getColumnName() + "=? LIMIT 1";
		cursor = database.rawQuery(sql, new String[] { username, rusername });

		List<ContactRecord> list = readContacts(cursor);

		DatabaseManager.closeCursor(cursor);

		if (list.size() != 0) {

			ContactRecord record = list.get(0);

			if (record.iAmBlocked || record.isDisabled) {
				return true;
			} else {
				return false;
			}

		}

		return false;

	}

	/**
	 * Constant names are the keys that updateContact accepts; the strings are the SQL column
	 * names.
	 */
	public enum ContactColumn {

		Username("username"), RUsername("rusername"), RName("rdisplayname"), Type("type"), Presence("presence"), StatusMsg("statusmsg"), Mobile("mobile"), DID("did"), Extn("extn"), Picture("picture"), DownloadPath("downloadpath"), Email("email"), State("state"), Disabled("disabled"), Blocked("blocked"), Deleted("deleted"), Lastseen("lastseen"), IsServerContact("isservercontact"), IsMuted("ismuted"), IAB("iab"), Extra1("extra1"), Extra2("extra2");

		private ContactColumn(String columnName) {
			this.columnName = columnName;
		}

		private final String columnName;

		private String getColumnName() {
			return columnName;
		}

		/**
		 * Lists the columns whose values pass through prepareKey on write and prepareValue on
		 * read.
		 */
		public static boolean isEncrypted(ContactColumn column) {
			switch (column) {
			case RName:
			case Type:
			case Presence:
			case StatusMsg:
			case Email:
			case Picture:
			case DownloadPath:
			case Extra1:
			case Extra2:
				return true;
			default:
				return false;
			}
		}

	}

}
