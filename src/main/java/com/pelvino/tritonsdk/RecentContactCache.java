package com.pelvino.tritonsdk;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Per-user view of one table, created once by init; getInstance returns null until init has run,
 * and currentUser stays empty until open.
 */
final class RecentContactCache {
	protected static final String TAG = "h";

	private static RecentContactCache instance = null;
	private SQLiteDatabase database = null;
	private String currentUser = "";

	private final static String tableName = MocaSchema.imMoreInfoTableName;

	/**
	 * Counts by fetching every row for username and reading the cursor size; gives -1 when
	 * rawQuery returns no cursor.
	 */
	private synchronized int countRows(final String username) {

		String countScript = "SELECT * FROM " + tableName + " WHERE " + RecentContactColumn.Username.getColumnName() + " = '" + escapeSql(username) + "'";
		Cursor resultsCursor = database.rawQuery(countScript, null);
		int rowCount = (null != resultsCursor) ? resultsCursor.getCount() : -1;

		DatabaseManager.closeCursor(resultsCursor);
		return rowCount;

	}

	protected static RecentContactCache getInstance() {
		return instance;
	}

	/**
	 * Only the first call creates the instance; later databases are ignored.
	 */
	protected static synchronized void init(final SQLiteDatabase database) {
		if (null == instance) {
			instance = new RecentContactCache(database);
		}
	}

	private RecentContactCache(final SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Sets currentUser, then creates the table if needed.
	 */
	protected synchronized void open(final String username) {
		SdkDatabaseUtil.updateDbVersion(database, tableName, 1);
		currentUser = username;
		database.execSQL(MocaSchema.imMoreInfoTableSql);
	}

	/**
	 * Both counts are taken for username. A count of 0 or -1 returns true
	 * without deleting; otherwise true only if rows dropped, e.g. 4 before, 0 after.
	 */
	protected synchronized boolean deleteByUser(final String username) {

		final String deleteByUsernameScript = "DELETE FROM " + tableName + " WHERE " + RecentContactColumn.Username.getColumnName() + "='" + escapeSql(username) + "'";
		boolean result = false;

		int rowCount = countRows(username);
		if (rowCount <= 0) {
			return true;
		}

		database.execSQL(deleteByUsernameScript);
		result = rowCount > countRows(username);

		return result;
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql(final String value) {
		return value == null ? null : value.replace("'", "''");
	}

	protected enum RecentContactColumn {
		Username("username"),
		ImId("imid"),
		Gid("gid"),
		rUsername("rusername"),
		Type("type"),
		Time("time"),
		Extra1("extra1"),
		Extra2("extra2");

		private final String columnName;

		private RecentContactColumn(String columnName) {
			this.columnName = columnName;
		}

		private String getColumnName() {
			return this.columnName;
		}

	}
}
