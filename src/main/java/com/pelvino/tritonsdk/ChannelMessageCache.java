/*
 * Keeps StatusRecord rows for each user in one SQLCipher table, behind a process-wide singleton.
 * init must run once with an open database before getInstance returns anything but null. open must
 * run before the row methods, because it runs the table SQL and sets the user that insert, update,
 * getBySid and getMuteRecords scope their SQL to. Reads funnel through readMessages, which copies
 * each cursor row onto a StatusRecord field by field. Writes build SQL text by hand: plain strings
 * are quoted with escapeSql, and the needsEncoding columns go through SdkDatabaseUtil.prepareKey
 * on write and prepareValue on read.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

final class ChannelMessageCache {
	protected static final String TAG = "k";

	/**
	 * Set once by init and never cleared, so it stays null until init runs.
	 */
	private static ChannelMessageCache instance = null;
	private SQLiteDatabase database = null;
	/**
	 * Stays empty until open runs. insert writes it as the username column, and update, getBySid
	 * and getMuteRecords filter on it. deleteBySid ignores it, and countRows and deleteByUser take
	 * the user as an argument instead.
	 */
	private String currentUser = "";

	private final static String tableName = MocaSchema.myStatusTableName;

	/**
	 * Returns null rather than an empty list for a null or empty cursor, so callers must
	 * null-check. For each row it walks every ChannelMessageColumn and skips any column the cursor
	 * lacks (getColumnIndex gives -1). The cursor is left open for the caller to close.
	 */
	private synchronized List<DB_Common.StatusRecord> readMessages(final Cursor cursor) {

		if (null == cursor || cursor.getCount() == 0) {
			return null;
		}

		ArrayList<DB_Common.StatusRecord> result = null;

		if (cursor.moveToFirst()) {

			DB_Common.StatusRecord channelNewsContent = null;

			result = new ArrayList<DB_Common.StatusRecord>();
			String columnName = "";
			do {
				channelNewsContent = new DB_Common.StatusRecord();
				for (ChannelMessageColumn column : ChannelMessageColumn.values()) {
					columnName = column.getColumnName();
					int index = cursor.getColumnIndex(columnName);


					if (index != -1) {
						String value = cursor.getString(index);
						// Only the needsEncoding columns go through prepareValue; all other
						// strings are used exactly as stored.
						value = ChannelMessageColumn.needsEncoding(column) ? SdkDatabaseUtil.prepareValue(value) : value;
						// Column names and record fields do not match by name: rusername fills
						// statusMobileNo, filesize holds statusTime and ttl holds statusUrl.
						// insert writes the same pairs, so any change must be made in both places.
						switch (column) {
							case Sid: {
								channelNewsContent.statusId = value;
							} break;
							case rUsername: {
								channelNewsContent.statusMobileNo = value;
							} break;
							case Caption: {
								channelNewsContent.statusDisplayName = value;
							} break;
							case Text: {
								channelNewsContent.statusEmail = value;
							} break;
							case Filepath: {
								channelNewsContent.statusDeviceName = value;
							} break;
							case Filename: {
								channelNewsContent.statusPicture = value;
							} break;
							case Filesize: {
								// Numeric parses pass -1 as the fallback, or 0 for the three
								// counters below.
								channelNewsContent.statusTime = StringUtils.parseLong(value, -1L);
							} break;
							case Type: {
								// insert stores this enum as its ordinal, so reordering the enum's
								// constants changes how existing rows read back.
								channelNewsContent.setMyStatusType(StringUtils.parseInt(value, -1));
							} break;
							case Url: {
								channelNewsContent.statusText = value;
							} break;
							case Status: {
								channelNewsContent.setDirection(StringUtils.parseInt(value, -1));
							} break;
							case Time: {
								channelNewsContent.statusReadTime = SdkDatabaseUtil.parseTimestamp(value, -1L);
							} break;
							case Ttl: {
								channelNewsContent.statusUrl = value;
							} break;
							case ExpireAt: {
								channelNewsContent.statusExpireTime = SdkDatabaseUtil.parseTimestamp(value, -1L);
							} break;
							case IsViewed: {
								// insert always writes '1' or '0' here, so only the text 1 reads
								// as true.
								channelNewsContent.isViewed = value.equalsIgnoreCase("1");
							} break;
							case MuteStartAt: {
								channelNewsContent.statusLastEditTime = SdkDatabaseUtil.parseTimestamp(value, -1L);
							} break;
							case MuteEndAt: {
								channelNewsContent.statusDeletedTime = SdkDatabaseUtil.parseTimestamp(value, -1L);
							} break;
							case ViewCount: {
								channelNewsContent.viewCount = StringUtils.parseInt(value, 0);
							} break;
							case LikeCount: {
								channelNewsContent.likeCount = StringUtils.parseInt(value, 0);
							} break;
							case DisLikeCount: {
								channelNewsContent.dislikeCount = StringUtils.parseInt(value, 0);
							} break;
							case IsDeleted: {
								channelNewsContent.isDeleted = value.equalsIgnoreCase("1");
							} break;
							case Extra1: {
								channelNewsContent.statusTag = value;
							} break;
							case Extra2: {
								channelNewsContent.statusNote = value;
							} break;
							// Username lands here: the owning user is only filtered on in SQL and
							// is never copied into the record.
							default: {
							} break;

						}
					}

				}

				result.add(channelNewsContent);
			} while (cursor.moveToNext());
		}

		return result;

	}

	/**
	 * Fetches all of username's rows just to count them; -1 when rawQuery returns no cursor.
	 */
	private synchronized int countRows(final String username) {

		String sql = "SELECT * FROM " + tableName + " WHERE " + ChannelMessageColumn.Username.getColumnName() + " = '" + escapeSql(username) + "'";
		Cursor cursor = database.rawQuery(sql, null);
		int count = (null != cursor) ? cursor.getCount() : -1;
		DatabaseManager.closeCursor(cursor);
		return count;

	}

	/**
	 * Returns null until init has run.
	 */
	protected static ChannelMessageCache getInstance() {
		return instance;
	}

	/**
	 * Only the first call creates the instance; a later database argument is ignored.
	 */
	protected static synchronized void init(final SQLiteDatabase database) {
		if (null == instance) {
			instance = new ChannelMessageCache(database);
		}
	}

	private ChannelMessageCache(final SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Records table version 1 through updateDbVersion before running the table SQL. The username
	 * then scopes the later queries until open is called again.
	 */
	protected synchronized void open(final String username) {
		SdkDatabaseUtil.updateDbVersion(database, tableName, 1);
		currentUser = username;
		database.execSQL(MocaSchema.myStatusTableSql);
	}

	/**
	 * Returns false without touching the database when statusId or statusMobileNo is empty.
	 * Otherwise it returns true once execSQL returns. execSQL gives no row count, so a database
	 * error surfaces as an exception rather than as false.
	 */
	protected synchronized boolean insert(final DB_Common.StatusRecord channelNewsContent) {

		boolean result = false;

		if (TextUtils.isEmpty(channelNewsContent.statusId) || TextUtils.isEmpty(channelNewsContent.statusMobileNo)) {
			return result;
		}

		int isViewed = channelNewsContent.isViewed?1:0;
		int isDeleted = channelNewsContent.isDeleted?1:0;

		StringBuffer script = new StringBuffer();
		script.append("INSERT INTO " + tableName);
		script.append("(username, sid, rusername, caption, text,");
		script.append(" filepath, filename, filesize, type, url,");
		script.append(" status, time, ttl, expireat, ");

		script.append("isviewed, mutestartat, muteendat, viewcount,");
		script.append(" likecount, dislikecount, isdeleted, extra1, extra2)");

		script.append(" values(");
		// Plain identifiers go through escapeSql, free text through prepareKey, numbers are
		// inlined and timestamps are formatted. The order of the values must match the column list
		// above.
		script.append("'" + escapeSql(currentUser) + "', ");
		script.append("'" + escapeSql(channelNewsContent.statusId) + "', ");
		script.append("'" + escapeSql(channelNewsContent.statusMobileNo) + "', ");
		script.append("'" + SdkDatabaseUtil.prepareKey(channelNewsContent.statusDisplayName) + "', ");
		script.append("'" + SdkDatabaseUtil.prepareKey(channelNewsContent.statusEmail) + "', ");
		script.append("'" + SdkDatabaseUtil.prepareKey(channelNewsContent.statusDeviceName) + "', ");
		script.append("'" + SdkDatabaseUtil.prepareKey(channelNewsContent.statusPicture) + "', ");
		script.append("'" + channelNewsContent.statusTime + "', ");
		// Enums are stored by ordinal; statusTime is written here and read back from filesize.
		script.append("'" + channelNewsContent.myStatusType.ordinal() + "', ");
		script.append("'" + SdkDatabaseUtil.prepareKey(channelNewsContent.statusText) + "', ");
		script.append("'" + channelNewsContent.direction.ordinal() + "', ");
		script.append("'" + SdkDatabaseUtil.formatTime(channelNewsContent.statusReadTime) + "', ");
		script.append("'" + escapeSql(channelNewsContent.statusUrl) + "', ");
		// Optional times use formatTimeOrDefault with an empty-string default, while
		// statusReadTime goes through formatTime.
		script.append("'" + SdkDatabaseUtil.formatTimeOrDefault(channelNewsContent.statusExpireTime, "") + "', ");

		// isViewed is stored in the isviewed column, and isDeleted in isdeleted.
		script.append("'" + isViewed + "', ");
		script.append("'" + SdkDatabaseUtil.formatTimeOrDefault(channelNewsContent.statusLastEditTime, "") + "', ");
		script.append("'" + SdkDatabaseUtil.formatTimeOrDefault(channelNewsContent.statusDeletedTime, "") + "', ");
		script.append("'" + channelNewsContent.viewCount + "', ");
		script.append("'" + channelNewsContent.likeCount + "', ");
		script.append("'" + channelNewsContent.dislikeCount + "', ");
		script.append("'" + isDeleted + "', ");
		script.append("'" + SdkDatabaseUtil.prepareKey(channelNewsContent.statusTag) + "', ");
		script.append("'" + SdkDatabaseUtil.prepareKey(channelNewsContent.statusNote) + "' ");
		script.append(")");
		database.execSQL(script.toString());
		result = true;

		return result;
	}

	/**
	 * Each key must be a ChannelMessageColumn constant name such as LikeCount, not the lower-case
	 * column name, because valueOf is used; an unknown key throws IllegalArgumentException. An
	 * empty ContentValues does nothing. Only the row with this sid for currentUser changes.
	 */
	protected synchronized void update(final ContentValues contentValues, final String statusId) {

		Set<String> keys = contentValues.keySet();
		if (keys.size() == 0) {
			return;
		}

		StringBuffer updateStatement = new StringBuffer();
		updateStatement.append("UPDATE " + tableName + " SET ");

		for (String key : keys) {
			ChannelMessageColumn column = ChannelMessageColumn.valueOf(key);
			String value = contentValues.getAsString(key);

			switch (column) {
			case Status:
			case ViewCount:
			case LikeCount:
			case DisLikeCount: {
				updateStatement.append(column.getColumnName());
				// Numeric columns are written unquoted, and text that fails to parse becomes -1.
				updateStatement.append("=" + StringUtils.parseInt(value, -1));
			}
				break;
			case Filesize: {
				updateStatement.append(column.getColumnName());
				updateStatement.append("=" + StringUtils.parseLong(value, -1L));
			}break;
			case Time:
			case ExpireAt:
			case MuteStartAt:
			case MuteEndAt: {
				updateStatement.append(column.getColumnName());
				// Timestamps are read with getAsLong, so these keys need a numeric value, which
				// formatTime turns into text.
				updateStatement.append("='" + SdkDatabaseUtil.formatTime(contentValues.getAsLong(key)) + "'");
			} break;
			case IsViewed:
			case IsDeleted: {
				updateStatement.append(column.getColumnName());
				// String concatenation puts the parsed boolean into the statement as the word true
				// or false.
				updateStatement.append("=" + StringUtils.parseBoolean(value, false));
			}break;
			default:
				// Remaining columns are written as quoted strings: needsEncoding columns go
				// through prepareKey and the rest are escaped.
				value = ChannelMessageColumn.needsEncoding(column) ? SdkDatabaseUtil.prepareKey(value) : escapeSql(value);
				updateStatement.append(column.getColumnName());
				updateStatement.append("='" + value + "'");
				break;
			}

			// Every assignment is followed by a comma and a space; the block below strips the pair
			// after the last one.
			updateStatement.append(", ");
		}

		// This always holds, since the UPDATE prefix alone is longer than two characters. The two
		// deletions remove the trailing space and then the comma.
		if (updateStatement.length() >= 2) {
			updateStatement.deleteCharAt(updateStatement.length() - 1);
			updateStatement.deleteCharAt(updateStatement.length() - 1);
		}

		updateStatement.append(" WHERE " + ChannelMessageColumn.Username.getColumnName() + "='" + escapeSql(currentUser) + "' AND " + ChannelMessageColumn.Sid.getColumnName() + "='" + escapeSql(statusId) + "'");

		database.execSQL(updateStatement.toString());

	}

	/**
	 * A null or empty sid returns null without querying. If several rows match, only the first is
	 * returned.
	 */
	protected synchronized DB_Common.StatusRecord getBySid(final String sid) {

		if (TextUtils.isEmpty(sid)) {
			return null;
		}

		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("SELECT * FROM " + tableName + " WHERE " + ChannelMessageColumn.Username.getColumnName() + "='" + escapeSql(currentUser) + "'");
		sqlBuffer.append(" AND " + ChannelMessageColumn.Sid.getColumnName() +" ='"+ escapeSql(sid) + "'");

		Cursor cursor = database.rawQuery(sqlBuffer.toString(), null);
		List<DB_Common.StatusRecord> records = readMessages(cursor);
		DatabaseManager.closeCursor(cursor);

		if (records == null || records.size() == 0) {
			return null;
		}

		return records.get(0);
	}


	/**
	 * In LIKE, _ matches any single character, so this selects the current user's sids that start
	 * with mute plus at least one more character. For example, 'mute_1' and 'muteX1' both match,
	 * but 'mute' does not. Returns null when nothing matches.
	 */
	protected synchronized List<DB_Common.StatusRecord> getMuteRecords() {

		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("SELECT * FROM " + tableName + " WHERE " + ChannelMessageColumn.Username.getColumnName() + "='" + escapeSql(currentUser) + "'");
		sqlBuffer.append(" AND " + ChannelMessageColumn.Sid.getColumnName() +" LIKE 'mute_%'");

		Cursor cursor = database.rawQuery(sqlBuffer.toString(), null);
		List<DB_Common.StatusRecord> records = readMessages(cursor);
		DatabaseManager.closeCursor(cursor);

		return records;
	}

	/**
	 * Not limited to currentUser: rows with this sid are removed for every user.
	 */
	protected synchronized void deleteBySid(final String sid) {

		String sql = "DELETE FROM " + tableName + " WHERE " +
				ChannelMessageColumn.Sid.getColumnName() + "='" + escapeSql(sid) + "'";

		database.execSQL(sql);
	}

	/**
	 * The counts are taken for username. The method returns true when there
	 * was nothing to delete (count 0 or -1). Otherwise it is true only if the count dropped, e.g.
	 * 3 rows before and 0 after.
	 */
	protected synchronized boolean deleteByUser(final String username) {

		String sql = "DELETE FROM " + tableName + " WHERE " + ChannelMessageColumn.Username.getColumnName() + "='" + escapeSql(username) + "'";

		boolean result = false;

		int rowCount = countRows(username);
		if (rowCount <= 0) {
			return true;
		}

		database.execSQL(sql);
		result = rowCount > countRows(username);

		return result;
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql(final String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * update looks keys up by these constant names; columnName is the SQL column each one maps to.
	 */
	protected enum ChannelMessageColumn {
		Username("username"),
		Sid("sid"),
		rUsername("rusername"),
		Caption("caption"),
		Text("text"),
		Filepath("filepath"),
		Filename("filename"),
		Filesize("filesize"),
		Type("type"),
		Url("url"),
		Status("status"),
		Time("time"),
		Ttl("ttl"),
		ExpireAt("expireat"),
		IsViewed("isviewed"),
		MuteStartAt("mutestartat"),
		MuteEndAt("muteendat"),
		ViewCount("viewcount"),
		LikeCount("likecount"),
		DisLikeCount("dislikecount"),
		IsDeleted("isdeleted"),
		Extra1("extra1"),
		Extra2("extra2");

		private final String columnName;

		private ChannelMessageColumn(String columnName) {
			this.columnName = columnName;
		}

		/**
		 * Lists the free-text columns that go through prepareKey on write and prepareValue on
		 * read. Adding a column here also changes how its stored values are read back.
		 */
		public static boolean needsEncoding(final ChannelMessageColumn column) {
			switch (column) {
				case Caption:
				case Text:
				case Filepath:
				case Filename:
				case Url:
				case Extra1:
				case Extra2:
					return true;
				default:
					return false;
			}
		}

		public String getColumnName() {
			return this.columnName;
		}

	}
}
