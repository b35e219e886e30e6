/*
 * Stores ShareRecord rows for each user in one SQLCipher table, through a singleton that init
 * creates and open points at a user. insert goes through ContentValues and insertOrThrow. update,
 * markDeleted and the deletes build SQL text quoted with escapeSql or prepareKey. getByFileId and
 * getExpiring pass the user as a bound query argument instead. Every read goes through readFiles,
 * which maps cursor columns onto ShareRecord fields using the pairing insert writes. The one
 * exception is isdeleted: insert always writes 0 there, and readFiles reads it into shareSelected.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import com.pelvino.tritonsdk.DB_Common.ShareRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

final class FileCache {
	protected static final String TAG = "j";

	/**
	 * Set once by init and never cleared; getInstance returns null before init.
	 */
	private static FileCache instance = null;
	private SQLiteDatabase database = null;
	/**
	 * Empty until open runs. insert, update, getExpiring and getByFileId scope to it, but
	 * markDeleted, deleteByFileId and deleteByUser do not.
	 */
	private String currentUser = "";

	private final static String tableName = MocaSchema.mediaTableName;




	/**
	 * Returns null for a null or empty cursor and leaves closing the cursor to the caller.
	 * Username, Extra1 and Extra2 fall to the default case, so they are never copied into the
	 * record.
	 */
	private synchronized List<DB_Common.ShareRecord> readFiles(final Cursor cursor) {

		if (null == cursor || cursor.getCount() == 0) {
			return null;
		}

		ArrayList<DB_Common.ShareRecord> result = null;

		if (cursor.moveToFirst()) {

			ShareRecord record = null;

			result = new ArrayList<DB_Common.ShareRecord>();
			String columnName = "";
			do {
				record = new ShareRecord();
				for (FileColumn column : FileColumn.values()) {
					columnName = column.getColumnName();
					int index = cursor.getColumnIndex(columnName);
					if (index != -1) {
						String value = cursor.getString(index);
						// Only DisplayName, FilePath, FileName and Url go through prepareValue,
						// matching the columns insert passes through prepareKey.
						value = FileColumn.needsEncoding(column) ? SdkDatabaseUtil.prepareValue(value) : value;
						switch(column) {
							case FileId:
								record.shareId = value;
								break;
							case rUsername:
								record.shareName = value;
								break;
							case GId:
								record.shareOwner = value;
								break;
							case DisplayName:
								record.shareUrl = value;
								break;
							case IsUpload:
								// Both flags pass true as the parse fallback.
								record.shareEnabled = StringUtils.parseBoolean(value, true);
								break;
							case IsDeleted:
								record.shareSelected = StringUtils.parseBoolean(value, true);
								break;
							case FilePath:
								record.shareDescription = value;
								break;
							case FileName:
								record.shareThumbnail = value;
								break;
							case FileSize:
								record.shareTime = StringUtils.parseLong(value, -1L);
								break;
							case FileType:
								record.setShareType(StringUtils.parseInt(value, -1));
								break;
							case Url:
								record.shareTag = value;
								break;
							case SlideCount:
								// slidecount is read directly with getShort, not from the string
								// value fetched above.
								record.shareRole = cursor.getShort(index);
								break;
							case Status:
								record.setSharePrivacy(StringUtils.parseInt(value, -1));
								break;
							case Time:
								record.shareUpdatedAt = SdkDatabaseUtil.parseTimestamp(value, -1L);
								break;
							case ExpireAt:
								record.shareCreatedAt = SdkDatabaseUtil.parseTimestamp(value, -1L);
								break;
							case Ttl:
								record.shareNote = value;
								break;
							default:
								break;
						}
					}
				}
						result.add(record);
			} while (cursor.moveToNext());
		}

		return result;

	}

	/**
	 * Returns null until init has run.
	 */
	protected static FileCache getInstance() {
		return instance;
	}
		
	/**
	 * Only the first call creates the instance; a later database argument is ignored.
	 */
	protected static synchronized void init(final SQLiteDatabase database) {
		if (null == instance) {
			instance = new FileCache(database);
		}
	}

	private FileCache(final SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Records table version 1 through updateDbVersion, sets the user, then runs
	 * MocaSchema.mediaTableSql.
	 */
	protected synchronized void open(final String username) {
		SdkDatabaseUtil.updateDbVersion(database, tableName, 1);
		currentUser = username;
		database.execSQL(MocaSchema.mediaTableSql);
	}

	/**
	 * No id check is made, unlike the status cache. insertOrThrow raises an exception on a
	 * database error, so false is returned only when it returns -1 instead of throwing.
	 */
	protected synchronized boolean insert(final ShareRecord record) {

		boolean result = false;

		ContentValues cv = new ContentValues();

		cv.put(FileColumn.Username.getColumnName(), currentUser);
		cv.put(FileColumn.FileId.getColumnName(), record.shareId);
		cv.put(FileColumn.rUsername.getColumnName(), record.shareName);
		cv.put(FileColumn.GId.getColumnName(), record.shareOwner);
		// ContentValues binds each value, so no quote escaping is needed here; only the
		// needsEncoding columns go through prepareKey.
		cv.put(FileColumn.DisplayName.getColumnName(), SdkDatabaseUtil.prepareKey(record.shareUrl));
		cv.put(FileColumn.IsUpload.getColumnName(), record.shareEnabled?1:0);
		cv.put(FileColumn.FilePath.getColumnName(), SdkDatabaseUtil.prepareKey(record.shareDescription));
		cv.put(FileColumn.FileName.getColumnName(), SdkDatabaseUtil.prepareKey(record.shareThumbnail));
		cv.put(FileColumn.FileSize.getColumnName(), record.shareTime);
		cv.put(FileColumn.FileType.getColumnName(), record.shareType.ordinal());
		cv.put(FileColumn.Url.getColumnName(), SdkDatabaseUtil.prepareKey(record.shareTag));
		cv.put(FileColumn.SlideCount.getColumnName(), record.shareRole);
		cv.put(FileColumn.Status.getColumnName(), record.sharePrivacy.ordinal());
		cv.put(FileColumn.Time.getColumnName(), SdkDatabaseUtil.formatTime(record.shareUpdatedAt));
		// New rows always start with isdeleted 0; shareSelected is not written at all.
		cv.put(FileColumn.IsDeleted.getColumnName(), 0);
		cv.put(FileColumn.Ttl.getColumnName(), record.shareNote);
		cv.put(FileColumn.ExpireAt.getColumnName(), SdkDatabaseUtil.formatTimeOrDefault(record.shareCreatedAt, ""));

		long _id = database.insertOrThrow(tableName, "", cv);
		result = _id == -1 ? false : true;

		return result;

	}


	/**
	 * Keys must be FileColumn constant names such as IsDeleted, not column names, because valueOf
	 * is used; an unknown key throws IllegalArgumentException. A null or empty ContentValues is
	 * ignored. Only the row for currentUser with this fileId changes.
	 */
	protected synchronized void update(final ContentValues contentValues, final String fileId) {

		if (null == contentValues || contentValues.size() == 0) {
			return;
		}

		final Set<String> keys = contentValues.keySet();
		if (keys.size() == 0) {
			return;
		}

		final StringBuilder updateStatement = new StringBuilder();
		updateStatement.append("UPDATE ").append(tableName).append(" SET ");

		for (String key : keys) {
			final FileColumn column = FileColumn.valueOf(key);
			String value = contentValues.getAsString(key);

			switch (column) {

				case IsUpload:
				case IsDeleted:{
					// Flags are written as a quoted '1' or '0', with true passed as the fallback.
					updateStatement.append(column.getColumnName()).append("='").append(StringUtils.parseBoolean(value, true)?1:0).append("'");
				} break;
				case Time:
				case ExpireAt: {
					// getAsLong is used, so these keys need a numeric value for formatTime.
					updateStatement.append(column.getColumnName()).append("='").append(SdkDatabaseUtil.formatTime(contentValues.getAsLong(key))).append("'");
				} break;
				default: {
					// Other columns are quoted strings: needsEncoding columns go through
					// prepareKey and the rest through escapeSql.
					value = FileColumn.needsEncoding(column) ? SdkDatabaseUtil.prepareKey(value) : escapeSql(value);
					updateStatement.append(column.getColumnName()).append("='").append(value).append("'");
				} break;
			}

			updateStatement.append(", ");
		}

		// The prefix is always longer than two characters, so this strips the trailing comma and
		// space after the last assignment.
		if (updateStatement.length() >= 2) {
			updateStatement.deleteCharAt(updateStatement.length() - 1);
			updateStatement.deleteCharAt(updateStatement.length() - 1);
		}

		updateStatement.append(" WHERE ").append(FileColumn.Username.getColumnName()).append("='").append(escapeSql(currentUser)).append("'")
				.append(" AND ").append(FileColumn.FileId.getColumnName()).append("='").append(escapeSql(fileId)).append("'");

		database.execSQL(updateStatement.toString());
	}

	/**
	 * Returns the current user's rows where both ttl and expireat are non-null and non-empty, or
	 * null if there are none. It does not compare expireat with the current time.
	 */
	protected synchronized List<ShareRecord> getExpiring() {
		StringBuilder query = new StringBuilder();
		query.append("SELECT * FROM ").append(tableName)
			.append(" WHERE ").append(FileColumn.Username.getColumnName()).append("=?")
			.append(" AND ").append(FileColumn.Ttl.getColumnName()).append(" IS NOT NULL")
			.append(" AND ").append(FileColumn.Ttl.getColumnName()).append(" != ''")
			.append(" AND ").append(FileColumn.ExpireAt.getColumnName()).append(" IS NOT NULL")
				.append(" AND ").append(FileColumn.ExpireAt.getColumnName()).append(" != ''");

		Cursor cursor = database.rawQuery(query.toString(), new String[]{currentUser});

		List<ShareRecord> files = readFiles(cursor);
		DatabaseManager.closeCursor(cursor);
		return files;
	}

	/**
	 * Not limited to currentUser. The row stays in place, and the isdeleted column set here is the
	 * one readFiles maps to shareSelected.
	 */
	protected synchronized void markDeleted(final String fileId) {
		final String markDeletedScript = "UPDATE " + tableName + " SET " +
				FileColumn.IsDeleted.getColumnName() + "=1" +
				" WHERE " + FileColumn.FileId.getColumnName() + "='" + escapeSql(fileId) + "'";
		database.execSQL(markDeletedScript);
	}

	/**
	 * Removes rows with this fileId for every user, not just currentUser.
	 */
	protected synchronized void deleteByFileId(final String fileId) {
		final String deleteByFileIdScript = "DELETE FROM " + tableName +
				" WHERE " + FileColumn.FileId.getColumnName() + "='" + escapeSql(fileId) + "'";
		database.execSQL(deleteByFileIdScript);
	}

	/**
	 * Deletes without counting first and returns nothing, unlike the status cache's deleteByUser.
	 */
	protected synchronized void deleteByUser(final String username) {

		final String deleteByUsernameScript = "DELETE FROM " + tableName +
				" WHERE " + FileColumn.Username.getColumnName() + "='" + escapeSql(username) + "'";

		database.execSQL(deleteByUsernameScript);
	}

	/**
	 * A null or empty fileId returns null without querying. Both values are bound as arguments
	 * rather than quoted into the SQL. If several rows match, only the first is returned.
	 */
	protected synchronized ShareRecord getByFileId(final String fileId) {

		if (TextUtils.isEmpty(fileId)) {
			return null;
		}

		String getRawScript = "SELECT * FROM " + tableName + " WHERE " +
				FileColumn.Username.getColumnName() + "=?" +
				" AND " + FileColumn.FileId.getColumnName() + "=?";
		Cursor resultsCursor = database.rawQuery(getRawScript, new String[]{currentUser, fileId});
		List<DB_Common.ShareRecord> records = readFiles(resultsCursor);

		DatabaseManager.closeCursor(resultsCursor);

		if (records == null || records.size() == 0) {
			return null;
		}

		return records.get(0);
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql(final String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * update resolves keys by these constant names; columnName is the SQL column each one maps to.
	 */
	protected enum FileColumn {
		Username("username"),
		FileId("fileid"),
		rUsername("rusername"),
		GId("gid"),
		DisplayName("displayname"),
		IsUpload("isupload"),
		FilePath("filepath"),
		FileName("filename"),
		FileSize("filesize"),
		FileType("filetype"),
		Url("url"),
		SlideCount("slidecount"),
		Status("status"),
		Time("time"),
		IsDeleted("isdeleted"),
		Ttl("ttl"),
		ExpireAt("expireat"),
		Extra1("extra1"),
		Extra2("extra2");

		private final String columnName;

		private FileColumn(String columnName) {
			this.columnName = columnName;
		}

		private String getColumnName() {
			return this.columnName;
		}

		/**
		 * Lists the columns that go through prepareKey on write and prepareValue on read. Adding
		 * one here changes how values already stored in that column are read back.
		 */
		public static boolean needsEncoding(final FileColumn column) {
			switch (column) {
				case DisplayName:
				case FilePath:
				case FileName:
				case Url:
					return true;
				default:
					return false;
			}
		}
	}
}
