/*
 * Stores notification settings in an SQLCipher table, in rows keyed by username and target type,
 * plus another username or group id for non-default targets. init creates the single shared
 * instance, and resetForUser must run before other calls: it sets the username that get, update
 * and insert use, then runs the creation SQL. insert writes a record through ContentValues, and
 * update builds an UPDATE from ContentValues keyed by NotificationColumn constant names. get reads
 * the first matching row back through readRecords. File paths are encoded with prepareKey on write
 * and decoded with StringUtils.decrypt on read, flags are stored as integers, the target as its
 * enum ordinal, and the mute expiry as formatTime text.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

final class NotificationSettingsTable {
    protected static final String TAG = "m";
    private SQLiteDatabase database = null;
    /**
     * Current user set by resetForUser; get, update and insert match or write it.
     */
    private String username = "";

    private static NotificationSettingsTable instance = null;
    protected static NotificationSettingsTable getInstance() {return instance;}

    private NotificationSettingsTable(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Only the first call creates the instance, and later calls keep it. getInstance returns null
     * before any call.
     */
    protected synchronized static void init(SQLiteDatabase database) {
        if (instance == null) instance = new NotificationSettingsTable(database);
    }

    /**
     * Builds one settings object per row, in cursor order, and returns the list; a null or empty
     * cursor gives null. Integer columns, which include the four on/off flags, are read with
     * getInt, and all other columns are read as strings. The cursor is left open for the caller to
     * close.
     */
    private synchronized List<DB_Common.NotificationSettings> readRecords(Cursor cursor) {

        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }

        if (cursor.moveToFirst() == false) {
            return null;
        }

        List<DB_Common.NotificationSettings> list = new ArrayList<DB_Common.NotificationSettings>();
        do {
            DB_Common.NotificationSettings record = new DB_Common.NotificationSettings();
            // Both holders are reused across columns. Each is assigned just before the switch that
            // reads it, so every case sees its own column's value.
            String stringValue = null;
            int intValue = -1;

            int column_index = -1;
            for (NotificationColumn column : NotificationColumn.values()) {
                column_index = cursor.getColumnIndex(column.getColumnName());

                if (column_index != -1) {
                    if (NotificationColumn.isInteger(column)) {
                        intValue = cursor.getInt(column_index);
                    } else {
                        stringValue = cursor.getString(column_index);

                        if (NotificationColumn.isFilePath(column)) {
                            // File paths are written through prepareKey, so they are decoded here
                            // before use.
                            stringValue = StringUtils.decrypt(stringValue);
                        }
                    }

                    switch (column) {

                        case Username: {
                            // The username column fills notifyId.
                            record.notifyId = stringValue;
                            break;
                        }
                        case Type: {
                            record.setTarget(intValue);
                            break;
                        }

                        case RUsernameGid: {
                            record.notifyName = stringValue;
                            break;
                        }

                        case ImFilePath: {
                            record.imFilePath = stringValue;
                            break;
                        }

                        case CallFilePath: {
                            record.callFilePath = stringValue;
                            break;
                        }

                        case GroupFilePath: {
                            record.groupFilePath = stringValue;
                            break;
                        }


                        case ImVibrateLevel: {
                            record.imVibrateLevel = intValue;
                            break;
                        }

                        case ImPopup: {
                            record.imPopup = intValue;
                            break;
                        }

                        case ImNotificationColor: {
                            record.imNotificationColor = intValue;
                            break;
                        }

                        case GroupVibrateLevel: {
                            record.groupVibrateLevel = intValue;
                            break;
                        }

                        case GroupPopup: {
                            record.groupPopup = intValue;
                            break;
                        }

                        case GroupNotificationColor: {
                            record.groupNotificationColor = intValue;
                            break;
                        }


                        case CallVibrateLevel: {
                            record.callVibrateLevel = intValue;
                            break;
                        }

                        case PlaySoundsIm: {
                            // Flags are stored as integers; any non-zero value reads as true.
                            record.playSoundsIm = intValue != 0;
                            break;
                        }

                        case CustomizationOn: {
                            record.customizationOn = intValue != 0;
                            break;
                        }

                        case MuteOn: {
                            record.muteOn = intValue != 0;
                            break;
                        }

                        case NotifyOn: {
                            record.notifyOn = intValue != 0;
                            break;
                        }

                        case MuteType: {
                            record.muteType = intValue;
                            break;
                        }

                        case MuteExpireAt: {
                            // The expiry is formatTime text, not an integer column; -1 is passed
                            // as the fallback for parseTimestamp.
                            record.muteExpireAt = SdkDatabaseUtil.parseTimestamp(stringValue, -1);
                            break;
                        }

                    }

                }
            }

            // Runs after every column is set, so it sees the complete record.
            record.clampNegatives();
            list.add(record);

        } while (cursor.moveToNext());

        return list;
    }

    // Doubles single quotes so the value can be placed inside a quoted SQL literal
    private static String escape(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Returns the current user's first settings row for a target type, or null when nothing
     * matches. When rUsername is non-empty, the row must also match that username or group id. A
     * null type is treated as Default. Values are bound as ? arguments here rather than escaped,
     * and the args array must list them in placeholder order, which is why it is built in two
     * forms.
     */
    protected synchronized DB_Common.NotificationSettings get(DB_Common.NotificationTarget type, String rUsername) {
        String[] args = null;
        StringBuilder sb = new StringBuilder();

        sb.append("SELECT * FROM " + tableName + " WHERE " +
                NotificationColumn.Username.getColumnName() + "=?");

        if (type == null) type = DB_Common.NotificationTarget.Default;

        sb.append(" AND " + NotificationColumn.Type.getColumnName() + "=?");

        if (!TextUtils.isEmpty(rUsername)) {
            sb.append(" AND " + NotificationColumn.RUsernameGid.getColumnName() + "=?");
            // Argument order follows the placeholders: username, type ordinal as text, then
            // rUsername.
            args = new String[] {username, type.ordinal() + "", rUsername};
        }
        else {
            args = new String[] {username, type.ordinal() + ""};
        }

        // At most one row is read even if several match.
        sb.append(" LIMIT 1");
        //Get rows
        Cursor cursor = database.rawQuery(sb.toString(), args);

        //Parse values
        List<DB_Common.NotificationSettings> records = readRecords(cursor);

        DB_Common.NotificationSettings record = null;
        if (records != null && records.size() != 0) record = records.get(0);

        DatabaseManager.closeCursor(cursor);
        return record;
    }

    /**
     * Sets the given columns on the current user's row for a target. Keys must be
     * NotificationColumn constant names such as "MuteOn", because valueOf throws on any other key.
     * Each value must have the type its branch reads: Long for MuteExpireAt, Boolean for the four
     * flags, Integer for the other integer columns, and String otherwise. type must not be null,
     * since its ordinal goes into the WHERE clause.
     */
    protected synchronized void update(ContentValues values, DB_Common.NotificationTarget type, String rUsername) {

        if (values.size() == 0) return;

        //Generate query string
        Set<String> keys = values.keySet();
        StringBuilder sb = new StringBuilder();

        sb.append("UPDATE " + tableName + " SET ");

        NotificationColumn column = null;
        for (String key : keys) {
            column = NotificationColumn.valueOf(key);

            switch (column) {
                case MuteExpireAt: {
                    sb.append(column.getColumnName()).append("='").append(SdkDatabaseUtil.formatTime(values.getAsLong(key))).append("'");
                    break;
                }
                case CustomizationOn:
                case MuteOn:
                case PlaySoundsIm:
                case NotifyOn:
                {
                    // Flags arrive as Booleans and are written unquoted as 1 or 0, which
                    // readRecords reads back with getInt.
                    sb.append(column.getColumnName()).append("=").append((values.getAsBoolean(key)) ? 1 : 0);
                    break;
                }

                default : {

                    // The flags are integer columns too but are caught by the cases above, so only
                    // type, the levels, popups, colors and mute type reach this branch.
                    if (NotificationColumn.isInteger(column)) {
                        sb.append(column.getColumnName()).append("=").append(values.getAsInteger(key));
                    } else {
                        String value = values.getAsString(key);
                        // File paths get the same prepareKey encoding as insert, so readRecords
                        // can decode them.
                        if (NotificationColumn.isFilePath(column))  value = SdkDatabaseUtil.prepareKey(value);
                        sb.append(column.getColumnName()).append("='").append(escape(value)).append("'");
                    }
                    break;
                }
            }
            sb.append(", ");
        }

        // The loop always leaves a trailing ", "; removing those two characters closes the SET
        // list.
        if (sb.length() >= 2) {
            sb.deleteCharAt(sb.length() - 1);
            sb.deleteCharAt(sb.length() - 1);
        }

        //Append select criteria
        sb.append( " WHERE " + NotificationColumn.Username.getColumnName() + "='" + escape(username) + "'");
        sb.append(" AND ").append(NotificationColumn.Type.getColumnName()).append("='").append(type.ordinal()).append("'");
        // Default-target rows are matched by username and type alone, whatever their rusernamegid
        // holds. Every other target also needs rUsername, which is escaped and quoted.
        if (type != DB_Common.NotificationTarget.Default) {
            sb.append(" AND ").append(NotificationColumn.RUsernameGid.getColumnName()).append("='").append(escape(rUsername)).append("'");
        }

        //Execute query
        database.execSQL(sb.toString());
    }

    private static final String tableName = MocaSchema.notificationTableName;
    /**
     * Maps constants to column names. update resolves its keys by constant name, while insert keys
     * its values by the lower-case column names.
     */
    protected enum NotificationColumn {
        Username("username"),
        Type("type"),
        RUsernameGid("rusernamegid"),
        ImFilePath("imfilepath"),
        CallFilePath("callfilepath"),
        GroupFilePath("groupfilepath"),
        ImVibrateLevel("imvibratelevel"),
        ImPopup("impopup"),
        ImNotificationColor("imnotificationcolor"),
        GroupVibrateLevel("groupvibratelevel"),
        GroupPopup("grouppopup"),
        GroupNotificationColor("groupnotificationcolor"),
        CallVibrateLevel("callvibratelevel"),
        PlaySoundsIm("playsoundsim"),
        CustomizationOn("customizationon"),
        MuteOn("muteon"),
        NotifyOn("notifyon"),
        MuteType("mutetype"),
        MuteExpireAt("muteexpireat"),
        ;

        private final String columnName;
        private NotificationColumn(String columnName) {
            this.columnName = columnName;
        }

        public String getColumnName() {
            return columnName;
        }

        /**
         * Columns read with getInt and written unquoted. The list includes the four flag columns,
         * which update handles before consulting it.
         */
        public static boolean isInteger(NotificationColumn column) {
            switch (column) {
                case Type:
                case ImVibrateLevel:
                case ImPopup:
                case ImNotificationColor:
                case GroupVibrateLevel:
                case GroupPopup:
                case GroupNotificationColor:
                case CallVibrateLevel:
                case PlaySoundsIm:
                case CustomizationOn:
                case MuteOn:
                case NotifyOn:
                case MuteType:
                {
                    return true;
                }
                default:{
                    return false;
                }
            }
        }

        /**
         * Columns encoded with prepareKey on write and decoded with StringUtils.decrypt on read.
         */
        public static boolean isFilePath(NotificationColumn col) {
            switch (col) {
                case ImFilePath:
                case CallFilePath:
                case GroupFilePath:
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
     * updateDbVersion, then stores the username that get, update and insert use.
     */
    protected synchronized void resetForUser(String username) {
        SdkDatabaseUtil.updateDbVersion(database, tableName, 1);
        this.username = username;

        //Create table if needed
        String queryString = MocaSchema.notificationTableSql;
        database.execSQL(queryString);
    }

    /**
     * Adds one row for the current user, with the record's target ordinal and name. Flags are put
     * as Booleans, and readRecords later reads them with getInt, treating non-zero as true.
     * insertOrThrow throws on a failed insert, so false comes back only if it returns -1 without
     * throwing.
     */
    protected synchronized boolean insert(DB_Common.NotificationSettings record) {
        ContentValues values = new ContentValues();
        values.put(NotificationColumn.Username.getColumnName(), username);
        values.put(NotificationColumn.Type.getColumnName(), record.notifyTarget.ordinal());
        values.put(NotificationColumn.RUsernameGid.getColumnName(), record.notifyName);
        values.put(NotificationColumn.ImFilePath.getColumnName(), SdkDatabaseUtil.prepareKey(record.imFilePath));
        values.put(NotificationColumn.CallFilePath.getColumnName(), SdkDatabaseUtil.prepareKey(record.callFilePath));
        values.put(NotificationColumn.GroupFilePath.getColumnName(), SdkDatabaseUtil.prepareKey(record.groupFilePath));

        values.put(NotificationColumn.ImVibrateLevel.getColumnName(), record.imVibrateLevel);
        values.put(NotificationColumn.ImPopup.getColumnName(), record.imPopup);
        values.put(NotificationColumn.ImNotificationColor.getColumnName(), record.imNotificationColor);

        values.put(NotificationColumn.GroupVibrateLevel.getColumnName(), record.groupVibrateLevel);
        values.put(NotificationColumn.GroupPopup.getColumnName(), record.groupPopup);
        values.put(NotificationColumn.GroupNotificationColor.getColumnName(), record.groupNotificationColor);

        values.put(NotificationColumn.CallVibrateLevel.getColumnName(), record.callVibrateLevel);
        values.put(NotificationColumn.PlaySoundsIm.getColumnName(), record.playSoundsIm);

        values.put(NotificationColumn.CustomizationOn.getColumnName(), record.customizationOn);
        values.put(NotificationColumn.MuteOn.getColumnName(), record.muteOn);
        values.put(NotificationColumn.NotifyOn.getColumnName(), record.notifyOn);
        values.put(NotificationColumn.MuteType.getColumnName(), record.muteType);
        values.put(NotificationColumn.MuteExpireAt.getColumnName(), SdkDatabaseUtil.formatTime(record.muteExpireAt));

        long id = database.insertOrThrow(tableName, "", values);
        return (id != -1);
    }

    /**
     * Removes every row of the given user, who need not be the current one; no count or result is
     * reported.
     */
    protected synchronized void deleteByUsername(String username) {
        String queryString = "DELETE FROM " + tableName + " WHERE " + NotificationColumn.Username.getColumnName() + "='" + escape(username) + "'";
        database.execSQL(queryString);
    }
}
