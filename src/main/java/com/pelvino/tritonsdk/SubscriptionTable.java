/*
 * Handles the subscription table in an SQLCipher database. init creates the single shared
 * instance, and resetForUser records table version 1, stores the current username and runs the
 * creation SQL. deleteByUsername removes one user's rows and reports whether the count fell. Of
 * the enum's columns, only Username is used in this class.
 */
package com.pelvino.tritonsdk;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

final class SubscriptionTable {
    protected static final String TAG = "n";
    private SQLiteDatabase database = null;
    private String username = "";
    private static final String tableName = MocaSchema.purchaseTableName;

    private static SubscriptionTable instance = null;
    protected static SubscriptionTable getInstance() {return instance;}

    private SubscriptionTable(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Only the first call creates the instance; getInstance returns null before any call.
     */
    protected synchronized static void init(SQLiteDatabase database) {
        if (instance == null) instance = new SubscriptionTable(database);
    }

    /**
     * Counts a user's rows by selecting whole rows and taking getCount. Returns -1 when rawQuery
     * gives no cursor, and closes the cursor only when one was returned.
     */
    private synchronized int countRows(String user) {
        String queryString = "SELECT * FROM " + tableName + " WHERE " +
                SubscriptionColumn.Username.getColumnName() + " = '" + escape(user) + "'";
        Cursor cursor = database.rawQuery(queryString, null);

        int value = -1;
        if (cursor != null) {
            value = cursor.getCount();

            DatabaseManager.closeCursor(cursor);
        }

        return value;
    }

    // Doubles single quotes so the value can be placed inside a quoted SQL literal
    private static String escape(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Maps each constant to its SQL column name.
     */
    protected enum SubscriptionColumn {
        Pid("pid"),
        Username("username"),
        FeatureType("featuretype"),
        TransactionDate("transactiondate"),
        ActivateDate("activatedate"),
        ExpiryDate("expirydate"),
        Validity("validity"),
        Status("status"),
        SyncStatus("syncstatus"),
        LocalIp("localip"),
        PublicIp("publicip"),
        Remark("remark");

        private final String columnName;

        private SubscriptionColumn(String columnName) {
            this.columnName = columnName;
        }

        private String getColumnName() {
            return columnName;
        }
    }

    /**
     * Sets the current user, then runs the table creation statement.
     */
    protected synchronized void resetForUser(String username) {
        SdkDatabaseUtil.updateDbVersion(database, tableName, 1);
        this.username = username;

        //Create table if needed
        String queryString = MocaSchema.purchaseTableSql;
        database.execSQL(queryString);
    }

    /**
     * The user may differ from the current one. When countRows gives 0 or -1, nothing is deleted
     * and true is returned. Otherwise the result is true only if fewer rows remain; for example, 2
     * before and 0 after gives true.
     */
    protected synchronized boolean deleteByUsername(String username) {
        String queryString = "DELETE FROM " + tableName + " WHERE " + SubscriptionColumn.Username.getColumnName() + "='" + escape(username) + "'";

        int oldRows = countRows(username);
        if (oldRows <= 0) return true;

        database.execSQL(queryString);
        int newRows = countRows(username);
        return (oldRows > newRows);
    }
}
