package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Access to the account table of the SDK database.
 */
final class UserTable {

	/**
	 * static String to be used as a tag when logging
	 */
	final static String TAG = "b";

	/**
	 * This enum describes the columns
	 * in the account table.
	 */
	public enum UserColumn {
		Username("username"), Password("password"), UDID("udid"), DisplayName("displayname"), 
		Presence("presence"), StatusMsg("statusmsg"), Picture("picture"),
		Email("email"), Mobile("mobile"), DID("did"), 
		Extn("extn"), DeviceName("devicename"), State("state"),
        LastContactsSyncTime("lastcontactssynctime"), LastImsSyncTime("lastimssynctime"),
        LastPictsSyncTime("lastpicsynctime"), Time("time"),
		ReadReceipts("readreceipts"), HideContacts("hidecontacts"),
		FirstLoginAt("firstloginat"), LastLoginAt("lastloginat"),
		Latitude("latitude"), Longitude("longitude"), Extra1("extra1"), Extra2("extra2"),
		DeviceToken("devicetoken");

		private final String label;

		/**
		 * Constructor to associate a
		 * label with the column in the DB.
		 * 
		 * @param label
		 */
		private UserColumn(final String label) {
			this.label = label;
		}

		/**
		 * Helper method to return the label
		 * associated with the enum.
		 * This is needed so we don't have to hardcode
		 * the label strings elsewhere
		 * in order to generate SQL 
		 * queries from the user table.
		 * 
		 * @return The label associated with the enum.
		 */
		private String getLabel() {
			return label;
		}

		/**
		 * Decides which columns pass through SdkDatabaseUtil.prepareKey on write and prepareValue
		 * on read. Username must stay out of this list, because lookups compare it as plain text
		 * with "=?".
		 */
		private static boolean isEncrypted(UserColumn column) {
			try {
				switch (column) {
					case Password:
					case DisplayName:
					case Presence:
					case StatusMsg:
					case Picture:
					case Email:
					case Mobile:
					case DeviceName:
					case DeviceToken:
                    case Extra1:
                    case Extra2:
						// above fields should be encrypted
						return true;
					default:
						return false;
				}
			} catch (Exception ignore) {

			}
			return false;
		}
	}

	/**
	 * The user table name
	 */
	private static final String tableName = MocaSchema.accountTableName;
	
	/**
	 * Static reference to the class
	 * so it can be accessed without
	 * having to create an instance of the class.
	 */
	private static UserTable instance;

	/**
	 * variable to hold an instance
	 * of the database.
	 */
	private final SQLiteDatabase database;

	/**
	 * Private constructor to prevent
	 * other classes from instantiating 
	 * this class. Instantiation
	 * should be done in the 
	 * {@link #init(SQLiteDatabase)}
	 * method using the instance of 
	 * the database passed into that method.
	 * 
	 * @param database
	 */
	private UserTable(final SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Getter for the class instance
	 * @return The instance, or null before {@link #init(SQLiteDatabase)} was called.
	 */
	static UserTable getInstance() {
		return instance;
	}

	/**
	 * Helper method to read rows given a cursor which includes the 
	 * data from a table query(either a SELECT * FROM or a SELECT a,b,c FROM
	 * query).
	 * 
	 * @param c The cursor from the query.
	 * @return A list of {@link com.pelvino.tritonsdk.DB_Common.AccountRecord}
	 * objects matching the rows returned from the query.
	 */
	private synchronized List<DB_Common.AccountRecord> readRows(Cursor c) {
		// Returns null rather than an empty list when there are no rows, so callers must check for
		// null.
		if (c == null || c.getCount() == 0) {
			return null;
		}

		// reset the cursor to the beginning.
		if (!c.moveToFirst()) {
			return null;
		}
		List<DB_Common.AccountRecord> users = new ArrayList<>();

		try {
			do {
				DB_Common.AccountRecord user = new DB_Common.AccountRecord();
				for(UserColumn col : UserColumn.values()) {
					int columnIndex = c.getColumnIndex(col.getLabel());
					// Columns missing from the cursor are skipped, so a query that selects only
					// some columns still works and leaves the other fields at their defaults.
					if (columnIndex == -1) continue;
					String str = null;

					switch (col) {
						case HideContacts:
						case ReadReceipts:
						case State:
							// integer columns are read below
							break;
						default:
							str = c.getString(columnIndex);
							if (UserColumn.isEncrypted(col)) {
								// only decrypt fields that should be decrypted
								str = SdkDatabaseUtil.prepareValue(str);
							}
							break;
					}

					switch (col) {
						case LastContactsSyncTime:
							// An unparsable or null timestamp becomes -1.
							user.lastContactsSyncTime = SdkDatabaseUtil.parseTimestamp(str, -1L);
							break;
						case Time:
							user.lastLoginTime = SdkDatabaseUtil.parseTimestamp(str, -1L);
							break;
						case DisplayName:
							user.displayName = str;
							break;
						case DeviceToken:
							user.sessionToken = str;
							break;
						case Email:
							user.email = str;
							break;
						case Mobile:
							break;
						case DeviceName:
							user.deviceName = str;
							break;
						case Presence:
							// An unknown or null presence text falls back to Offline.
							user.presence = MOCA_USER_PRESENCE.getPresence(str, MOCA_USER_PRESENCE.Offline);
							break;
						case StatusMsg:
							user.statusText = str;
							break;
						case Picture:
							user.pictureUri = str;
							break;
						case Username:
							user.accountId = str;
							break;
						case UDID:
							user.udid = str;
							break;
						case Password:
							user.password = str;
							break;
						case State:
							user.setState(c.getInt(columnIndex));
							break;
						case HideContacts:
							// Stored as 0 or 1. Any nonzero value reads as true.
							user.isLoggedIn = c.getInt(columnIndex) != 0;
							break;
						case ReadReceipts:
							user.readReceipts = c.getInt(columnIndex) != 0;
							break;
						default:
							break;
					}
				}
				users.add(user);
			} while (c.moveToNext());
		}
		catch (Exception ignore) {

		}
				// If an exception stops the loop, the rows built so far are still returned.
				return users;
	}

	/**
	 * Creates a new UserTable when the
	 * instance is null otherwise 
	 * does nothing.
	 * 
	 * @param database
	 */
	static synchronized void init(final SQLiteDatabase database) {
		// Only the first database passed in is kept. Later calls are ignored.
		if (instance == null) {
			instance = new UserTable(database);
		}
	}

	protected synchronized String getDeviceToken(MocaCommon.UserProfile user) {
		String deviceToken = null;

		String sql = "SELECT " + UserColumn.DeviceToken.label + " FROM "
				+ tableName + " WHERE "
				+ UserColumn.Username.label + "=?";

		Cursor c = database.rawQuery(sql, new String[]{String.valueOf(user.getUserId())});

		String deviceTokenEncrypted = null;
		// Returns null when no row matches the user id.
		if (c != null && c.getCount() != 0 && c.moveToFirst()) {
			// read one row
			// we only want the device token
			deviceTokenEncrypted = c.getString(0);

			// close cursor as soon as possible
			DatabaseManager.closeCursor(c);

			// decrypt
			deviceToken = SdkDatabaseUtil.prepareValue(deviceTokenEncrypted);
		}
		else {
			// close cursor
			DatabaseManager.closeCursor(c);
		}

		return deviceToken;
	}

	/**
	 * Useful method to get all users ordered
	 * by the column passed into the method.
	 * 
	 * @param column
	 * @return The users, or null when there are none.
	 */
	protected synchronized List<DB_Common.AccountRecord> queryAllOrdered(final UserColumn column) {
		String direction = "ASC";
		// Time is sorted newest first. Every other column is sorted ascending.
		if (column == UserColumn.Time) {
			direction = "DESC";
		}

		final String sql = "SELECT * FROM "
				+ tableName
				+ " ORDER BY "
				+ column.getLabel() 
				+ " " + direction;
		final Cursor c = database.rawQuery(sql, null);
		final List<DB_Common.AccountRecord> users = readRows(c);
		DatabaseManager.closeCursor(c);
		return users;
	}

	protected synchronized void update(final ContentValues values, final String username) {
		// A null or empty ContentValues executes no statement.
		if (values == null || values.size() == 0) {
			return;
		}
		final Set<String> keys = values.keySet();

		final StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(tableName).append(" SET ");
		final List<Object> args = new ArrayList<>();

		try {
			for (String key : keys) {
				// Keys must be UserColumn constant names such as "DisplayName", not the column
				// labels used by insert. An unknown key throws, and the catch below drops the
				// whole update.
				final UserColumn column = UserColumn.valueOf(key);
				String strValue = null;
				switch (column) {
					case LastContactsSyncTime:
					case LastPictsSyncTime:
					case LastImsSyncTime:
					case Time:
						// convert timestamp(long) into formatted string
						// to store in db
						final long timestamp = values.getAsLong(key);
						final String formattedTime = SdkDatabaseUtil.formatTime(timestamp);
						sql.append(column.getLabel())
								.append("=?");
						args.add(String.valueOf(formattedTime));
						break;
					case State:
						// State and the two boolean columns are written inline as integers rather
						// than bound as arguments.
						sql.append(column.getLabel()).append("=").append(values.getAsInteger(key));
						break;
					case ReadReceipts:
					case HideContacts:
						sql.append(column.getLabel()).append("=");
						final boolean isTrue = values.getAsBoolean(key);
						sql.append(isTrue ? 1 : 0);
						break;
					default:
						strValue = values.getAsString(key);
						if (UserColumn.isEncrypted(column)) {
							// fields that should be encrypted
							strValue = SdkDatabaseUtil.prepareKey(strValue);
						}
						sql.append(column.getLabel())
								.append("=?");
						args.add(String.valueOf(strValue));
						break;
				}

				sql.append(", ");
			}
			// Trims the final ", ". For example, "SET a=?, b=?, " becomes "SET a=?, b=?".
			if(sql.length() >= 2) {
				sql.deleteCharAt(sql.length()-1);
				sql.deleteCharAt(sql.length()-1);
			}

			// add username
			if (!TextUtils.isEmpty(username)) {
				sql.append(" WHERE ")
						.append(UserColumn.Username.getLabel())
						.append("=?");
				args.add(username);
			}
			// The statement runs only after every key has been processed, so a failure on any key
			// writes nothing.
			database.execSQL(sql.toString(), args.toArray());
		} catch (Exception ignore) {
		}
	}

	protected synchronized void setDeviceToken(MocaCommon.UserProfile user, String deviceToken) {

		String deviceTokenEncrypted = SdkDatabaseUtil.prepareKey(deviceToken);

		String sql = "UPDATE " + tableName + " SET " + UserColumn.DeviceToken.label
				+ "=?"
				+ " WHERE " + UserColumn.Username.label + "=?";

		database.execSQL(sql, new Object[]{String.valueOf(deviceTokenEncrypted), String.valueOf(user.getUserId())});
	}

	protected synchronized void delete(final String username) {
		final String sql = "DELETE FROM "
				+ tableName
				+ " WHERE "
				+ UserColumn.Username.getLabel()
				+ "=?";
		database.execSQL(sql, new Object[]{String.valueOf(username)});
	}

    public void setLastContactsSyncTime(String accountId, long timeMillis) {
        final String formattedTimeMillis = SdkDatabaseUtil.formatTimeOrDefault(timeMillis, "");
        final String sql = "UPDATE "
                + tableName
                + " SET "
                + UserColumn.LastContactsSyncTime.getLabel()
                + "=? WHERE "
                + UserColumn.Username.getLabel()
                + "=?";

        database.execSQL(sql, new Object[]{String.valueOf(formattedTimeMillis), String.valueOf(accountId)});
    }
	/**
	 * Method to insert a record to the user table
	 * unless a record with the same username exists.
	 * @param user The user object to insert.
	 * @return true if the record was inserted.
	 */
	protected synchronized boolean insert(final DB_Common.AccountRecord user) {
		// An existing row with the same username makes this return false without writing anything.
		final DB_Common.AccountRecord exists = getByUsername(user.accountId);
		if (exists != null) {
			return false;
		}
		boolean success = false;
		final ContentValues values = new ContentValues();

		// initialize content values using the user object
		values.put(UserColumn.Username.getLabel(), user.accountId);
		values.put(UserColumn.Password.getLabel(), SdkDatabaseUtil.prepareKey(user.password));
		values.put(UserColumn.UDID.getLabel(), user.udid);
		values.put(UserColumn.DisplayName.getLabel(), SdkDatabaseUtil.prepareKey(user.displayName));
		// Presence is stored as the text of the enum. readRows turns it back into a value through
		// MOCA_USER_PRESENCE.getPresence.
		values.put(UserColumn.Presence.getLabel(), SdkDatabaseUtil.prepareKey("" + user.presence));
		values.put(UserColumn.StatusMsg.getLabel(), SdkDatabaseUtil.prepareKey(user.statusText));
		values.put(UserColumn.Picture.getLabel(), SdkDatabaseUtil.prepareKey(user.pictureUri));
		values.put(UserColumn.Email.getLabel(), SdkDatabaseUtil.prepareKey(user.email));
		values.put(UserColumn.DeviceName.getLabel(), SdkDatabaseUtil.prepareKey(user.deviceName));
		values.put(UserColumn.State.getLabel(), user.state.ordinal());
		values.put(UserColumn.LastContactsSyncTime.getLabel(), SdkDatabaseUtil.formatTime(user.lastContactsSyncTime));
		// Time, FirstLoginAt and LastLoginAt each read the clock separately, so they can differ by
		// a few milliseconds.
		values.put(UserColumn.Time.getLabel(), SdkDatabaseUtil.formatTime(System.currentTimeMillis()));
		values.put(UserColumn.ReadReceipts.getLabel(), user.readReceipts ? 1 : 0);
		values.put(UserColumn.HideContacts.getLabel(), user.isLoggedIn ? 1 : 0);
		values.put(UserColumn.FirstLoginAt.getLabel(), SdkDatabaseUtil.formatTime(System.currentTimeMillis()));
		values.put(UserColumn.LastLoginAt.getLabel(), SdkDatabaseUtil.formatTime(System.currentTimeMillis()));
		values.put(UserColumn.DeviceToken.getLabel(), SdkDatabaseUtil.prepareKey(user.sessionToken));

		// Failure is reported by insertOrThrow throwing, so the -1 check is an extra guard.
		final long status = database.insertOrThrow(tableName, "", values);
		if (status != -1) {
			success = true;
		}

		return success;
	}

	protected synchronized DB_Common.AccountRecord getByUsername(final String username) {
		if (TextUtils.isEmpty(username)) {
			return null;
		}
		final String sql = "SELECT * FROM "
				+ tableName
				+ " WHERE "
				+ UserColumn.Username.getLabel()
				+ "=?";
		final String[] selectionArgs = {username};
		final Cursor c = database.rawQuery(sql, selectionArgs);
		final List<DB_Common.AccountRecord> list;
		list = readRows(c);
		DatabaseManager.closeCursor(c);
		if (list != null && list.size() != 0) {
			return list.get(0);
		}
		return null;
	}

	/**
	 * Create the user table when DB is created
	 * and when upgrading / downgrading the DB.
	 */
	protected synchronized void createTable() {
		// The table version is recorded before the create statement runs.
		SdkDatabaseUtil.updateDbVersion(database, tableName, 1);

		final String createSql = MocaSchema.accountTableSql;
		database.execSQL(createSql);
	}
}
