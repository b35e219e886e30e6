/*
 * Keeps view, like and dislike entries for statuses in an SQLCipher table, each with another
 * username, a type, a time and two extra text fields. init creates the single shared instance, and
 * resetForUser must run next: it sets the username that reads, inserts and updates filter on, then
 * runs the table's creation SQL. Writes build SQL text with quote-doubled literals. They store the
 * type as its enum ordinal, the time as formatTime text, and extra1/extra2 through prepareKey.
 * Reads go through readRecords, which reverses these steps and groups rows by status id. The
 * methods that touch the database are synchronized on the one instance.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * This table stores the view / like / dislike information of the user's statuses.
 *
 * Columns: username, sid, rusername, type, time, extra1, extra2.
 *
 * Query results are a HashMap mapping StatusId -> List of StatusMoreInfoRecord.
 */
final class MyStatusMoreInfoTable
{
    protected static final String TAG = "l";
    /**
     * Shared connection passed to init; every statement in this class runs on it.
     */
    private SQLiteDatabase database = null;
    /**
     * Current user set by resetForUser; until then it is the empty string.
     */
    private String username = "";
    private static final String tableName = MocaSchema.myStatusMoreInfoTableName;

    private static MyStatusMoreInfoTable instance = null;
    protected static MyStatusMoreInfoTable getInstance() {return instance;}

    private MyStatusMoreInfoTable(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Only the first call creates the instance, and later calls keep it even if they pass another
     * database. getInstance returns null before any call.
     */
    protected synchronized static void init(SQLiteDatabase database) {
        if (instance == null) instance = new MyStatusMoreInfoTable(database);
    }

    /**
     * Turns every row into a record and groups the records by their sid value, keeping cursor
     * order inside each list; for example, rows with sid a, a, b give {a=[row1,row2], b=[row3]}. A
     * null or empty cursor gives null rather than an empty map. The username column has no case in
     * the switch, so it is skipped. The cursor is not closed here; callers close it.
     */
    private synchronized HashMap<String, List<DB_Common.StatusMoreInfoRecord>> readRecords(Cursor cursor) {

        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }

        if (cursor.moveToFirst() == false) {
            return null;
        }

        HashMap<String, List<DB_Common.StatusMoreInfoRecord>> map = new HashMap<String, List<DB_Common.StatusMoreInfoRecord>>();
        do {
            DB_Common.StatusMoreInfoRecord record = new DB_Common.StatusMoreInfoRecord();
            String value = null;
            int column_index = -1;
            for (MoreInfoColumn column : MoreInfoColumn.values()) {

                // Columns are looked up by name, so one absent from the result set leaves that
                // record field at its default.
                column_index = cursor.getColumnIndex(column.getColumnName());
                if (column_index != -1) {
                    value = cursor.getString(column_index);

                    //Decrypt if needed
                    if (MoreInfoColumn.isEncrypted(column)) {
                        // extra1 and extra2 are written through prepareKey, so they pass through
                        // prepareValue on the way back.
                        value = SdkDatabaseUtil.prepareValue(value);
                    }

                    switch (column) {
                        case Sid: {
                            record.moreInfoId = value;
                            break;
                        }
                        case rUsername: {
                            record.moreInfoMobileNo = value;
                            break;
                        }

                        case Type: {
                            // -1 is passed as the fallback value for the type.
                            record.setMoreInfoType(StringUtils.parseInt(value, -1));
                            break;
                        }

                        case Time: {
                            record.moreInfoTime = SdkDatabaseUtil.parseTimestamp(value, -1);
                            break;
                        }

                        case Extra1: {
                            record.moreInfoText = value;
                            break;
                        }

                        case Extra2: {
                            record.moreInfoNote = value;
                            break;
                        }
                    }

                }

            }

            // Removing and then putting has the same effect as get then put: this sid's list is
            // fetched or created, extended, and stored back under the same key.
            List<DB_Common.StatusMoreInfoRecord> list = map.remove(record.moreInfoId);
            if (list == null) list = new ArrayList<DB_Common.StatusMoreInfoRecord>();
            list.add(record);
            map.put(record.moreInfoId, list);

        } while (cursor.moveToNext());

        return map;
    }

    /**
     * Counts only rows of the given username. Returns -1 only when rawQuery gives no cursor.
     */
    private synchronized int countRows(String user) {
        // Whole rows are selected only to read getCount. closeCursor runs on both paths, including
        // when cursor is null.
        String queryString = "SELECT * FROM " + tableName + " WHERE " +
                MoreInfoColumn.Username.getColumnName() + " = '" + escape(user) + "'";
        Cursor cursor = database.rawQuery(queryString, null);

        int value = -1;
        if (cursor != null) {
            value = cursor.getCount();
        }

        DatabaseManager.closeCursor(cursor);
        return value;
    }

    // Doubles single quotes so the value can be placed inside a quoted SQL literal
    private static String escape(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Returns the current user's entries for one status, optionally narrowed by type. Because sid
     * is matched exactly, the map holds at most one key, the given statusId. An empty or null
     * statusId returns null without querying, and so does a query that matches no rows.
     */
    protected synchronized HashMap<String, List<DB_Common.StatusMoreInfoRecord>> getBySidAndType(String statusId, MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE type) {
        if (TextUtils.isEmpty(statusId)) return null;

        String queryString = "SELECT * FROM " + tableName + " WHERE " +
                MoreInfoColumn.Username.getColumnName() + "='" + escape(username) + "'" +
                " AND " + MoreInfoColumn.Sid.getColumnName() + " ='" + escape(statusId) + "'";


        // A null type adds no type condition, which gives the same result as getBySid.
        if (type != null) {
            switch (type) {
                case View:
                case Like:
                case Dislike: {
                    // Types are stored as enum ordinals, so the clause compares against ordinal
                    // text; if Like were ordinal 1 this appends type='1'.
                    queryString += " AND " + MoreInfoColumn.Type.getColumnName() + "='" + type.ordinal() + "'";
                    break;
                }

                case LikeOrDislike:
                {
                    // LikeOrDislike expands to an OR over the Like and Dislike ordinals, so View
                    // entries are left out.
                    queryString += " AND (" + MoreInfoColumn.Type.getColumnName() + "='" + MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.Like.ordinal() + "'" +
                            " OR " + MoreInfoColumn.Type.getColumnName() + "='" + MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.Dislike.ordinal() + "'" +
                            ")";
                    break;
                }
            }
        }

        //Get rows
        Cursor cursor = database.rawQuery(queryString, null);

        //Parse values
        HashMap<String, List<DB_Common.StatusMoreInfoRecord>> records = readRecords(cursor);

        DatabaseManager.closeCursor(cursor);
        return records;
    }

    /**
     * Sets the given columns on every row of the current user with this sid. Keys must be
     * MoreInfoColumn constant names such as "Time" or "Extra1", not the lower-case column names,
     * because valueOf throws IllegalArgumentException on any other key. Empty values return before
     * any SQL is built.
     */
    protected synchronized void update(ContentValues values, String sid) {

        Set<String> keys = values.keySet();
        if (keys.size() == 0) return;

        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE " + tableName + " SET ");

        for (String key : keys) {

            MoreInfoColumn column = MoreInfoColumn.valueOf(key);
            String value = values.getAsString(key);

            switch (column) {
                case Time: {
                    // Time must be held as a Long in values. It is written as the same formatTime
                    // text that insert uses, so parseTimestamp can read it back.
                    sb.append(column.getColumnName() + "='" + SdkDatabaseUtil.formatTime(values.getAsLong(key)) + "'");

                    break;
                }

                default: {
                    //Encrypt if needed
                    if (MoreInfoColumn.isEncrypted(column)) {
                        // Same encoding insert applies to extra1/extra2, so updated values stay
                        // readable by readRecords.
                        value = SdkDatabaseUtil.prepareKey(value);
                    }
                    sb.append(column.getColumnName() + "='" + escape(value) + "'");
                    break;
                }
            }
            sb.append(", ");
        }
        // Every column added ", " after itself, so the last two characters are always that
        // separator; dropping them closes the SET list.
        if (sb.length() >= 2) {
            sb.deleteCharAt(sb.length() - 1);
            sb.deleteCharAt(sb.length() - 1);
        }

        //Append select criteria
        sb.append(" WHERE " + MoreInfoColumn.Username.getColumnName() + "='" + escape(username) + "' AND " + MoreInfoColumn.Sid.getColumnName() + "='" + escape(sid) + "'");

        database.execSQL(sb.toString());
    }

    /**
     * Maps each constant to its SQL column name. update resolves ContentValues keys by constant
     * name, so renaming a constant changes which keys it accepts.
     */
    protected enum MoreInfoColumn {
        Username("username"),
        Sid     ("sid"),
        rUsername("rusername"),
        Type    ("type"),
        Time    ("time"),
        Extra1  ("extra1"),
        Extra2  ("extra2");

        private final String columnName;

        private MoreInfoColumn(String columnName) {
            this.columnName = columnName;
        }

        private String getColumnName() {
            return columnName;
        }

        /**
         * Only extra1 and extra2 are encoded on write and decoded on read; all other columns are
         * kept as plain text.
         */
        public static boolean isEncrypted(MoreInfoColumn coulmn) {
            switch (coulmn) {
                case Extra1:
                case Extra2:
                {
                    return true;
                }
                default: {
                    return false;
                }
            }
        }

    }

    /**
     * Must run after init and before the other calls. It records table version 1 through
     * updateDbVersion, then stores the username that later filters use.
     */
    protected synchronized void resetForUser(String username) {
        SdkDatabaseUtil.updateDbVersion(database, tableName, 1);
        this.username = username;

        //Create table if needed
        String queryString = MocaSchema.myStatusMoreInfoTableSql;
        database.execSQL(queryString);
    }

    /**
     * Writes one row for the current user, ignoring any username on the record. Values follow the
     * fixed column list of the INSERT, so a new column must be added to both lists in the same
     * position. Returns true whenever execSQL returns; a failing statement surfaces as an
     * exception from execSQL, not as false.
     */
    protected synchronized boolean insert(DB_Common.StatusMoreInfoRecord record) {
        String queryString = "INSERT INTO " + tableName;
        String usernameValue = "'" + escape(username) + "', ";
        String statusIdValue = "'" + escape(record.moreInfoId) + "', ";
        String mobileNoValue = "'" + escape(record.moreInfoMobileNo) + "', ";
        // The type is stored as its ordinal, so reordering the enum constants would change the
        // meaning of rows already stored.
        String typeValue = "'" + record.moreInfoType.ordinal() + "', ";
        String timeValue = "'" + SdkDatabaseUtil.formatTime(record.moreInfoTime) + "', ";
        String extra1Value = "'" + escape(SdkDatabaseUtil.prepareKey(record.moreInfoText)) + "', ";
        String extra2Value = "'" + escape(SdkDatabaseUtil.prepareKey(record.moreInfoNote)) + "' ";

        database.execSQL(queryString + "(username, sid, rusername, type, time, extra1, extra2) values("
                + usernameValue + statusIdValue + mobileNoValue + typeValue + timeValue + extra1Value + extra2Value + ")");

        return true;
    }

    /**
     * Same result as getBySidAndType with a null type: all of the current user's entries for one
     * status, in a map with at most one key. Returns null for an empty statusId or when no rows
     * match.
     */
    protected synchronized HashMap<String, List<DB_Common.StatusMoreInfoRecord>> getBySid(String statusId) {
        if (TextUtils.isEmpty(statusId)) return null;

        String queryString = "SELECT * FROM " + tableName + " WHERE " +
                MoreInfoColumn.Username.getColumnName() + "='" + escape(username) + "'" +
                " AND " + MoreInfoColumn.Sid.getColumnName() + " ='" + escape(statusId) + "'";

        Cursor cursor = database.rawQuery(queryString, null);
        HashMap<String, List<DB_Common.StatusMoreInfoRecord>> records = readRecords(cursor);

        DatabaseManager.closeCursor(cursor);

        return records;
    }

    protected synchronized void deleteBySid(String statusId) {
        // No username condition is added, so this removes the status's rows for every user.
        String queryString = "DELETE FROM " + tableName + " WHERE " + MoreInfoColumn.Sid.getColumnName() + "='" + escape(statusId) + "'";
        database.execSQL(queryString);
    }


    /**
     * Deletes every row of the given user, who may differ from the current one. When countRows
     * gives 0 or -1, the DELETE is skipped and true is returned. Otherwise the result is true only
     * if the count fell; for example, 3 rows before and 0 after gives true.
     */
    protected synchronized boolean deleteByUsername(String username) {
        String queryString = "DELETE FROM " + tableName + " WHERE " + MoreInfoColumn.Username.getColumnName() + "='" + escape(username) + "'";


        int oldRows = countRows(username);
        if (oldRows <= 0) return true;

        database.execSQL(queryString);
        int newRows = countRows(username);
        return (oldRows > newRows);

    }

}
