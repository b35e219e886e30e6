/*
 * Stores group membership rows in an SQLCipher table, one row per group id, member username and
 * owning username. DatabaseManager.switchUser creates the single instance with init, calls
 * setUsername, and then calls refreshUserScope. Every lookup, update and delete keyed by group or
 * member adds an owning-username condition only while isUserScoped is true, binding
 * currentUsername as the last argument. deleteByUsername always filters on the name it is given.
 * Read paths turn cursor rows into DB_Common.GroupRecord objects through readMemberList, and
 * RDisplayName values pass through SdkDatabaseUtil.prepareKey on write and prepareValue on read.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

final class ConversationStore {
    protected static final String TAG = "f";

    private static final String tableName = MocaSchema.groupContactTableName;

    /**
     * Null until init runs, so getInstance returns null before DatabaseManager.switchUser has set
     * up the stores.
     */
    private static ConversationStore instance;
    protected static ConversationStore getInstance() {
        return instance;
    }

    private final SQLiteDatabase database;
    /**
     * Empty until setUsername is called; scoped queries bind it as the owner argument, and
     * insertMember writes it into every new row.
     */
    private String currentUsername = "";
    // Queries filter on the owning username only while rows of more than one user exist
    private boolean isUserScoped = true;

    private ConversationStore(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Returns an empty list, never null, for a null or empty cursor, so callers can test size()
     * directly; each row becomes one GroupRecord.
     */
    private synchronized List<DB_Common.GroupRecord> readMemberList(Cursor cursor) {
        List<DB_Common.GroupRecord> result = new ArrayList<>();
        if (cursor == null || cursor.getCount() == 0)
            return result;

        if (!cursor.moveToFirst())
            return result;

        do {
            DB_Common.GroupRecord item = new DB_Common.GroupRecord();

            for (GroupMemberColumn column : GroupMemberColumn.values()) {
                int index = cursor.getColumnIndex(column.getColumnName());
                // Columns missing from the result set are skipped, leaving that record field at
                // its default.
                if (index == -1)  continue;

                String value;
                switch (column) {
                    case GId:
                        item.groupId = cursor.getString(index);
                        break;

                    case RUsername:
                        item.memberId = cursor.getString(index);
                        break;

                    case RDisplayName:
                        value = cursor.getString(index);
                        // Display names are the only field read back through prepareValue,
                        // matching the prepareKey applied in insertMember and updateMember.
                        item.displayName = SdkDatabaseUtil.prepareValue(value);
                        break;

                    case Role:
                        item.groupRole = cursor.getInt(index);
                        break;

                    case HistoryOn:
                        int v = cursor.getInt(index);
                        // Only a stored 1 reads as true; 0 or any other integer gives false.
                        item.historyOn = (v == 1);
                        break;

                    case State:
                        item.state = cursor.getInt(index);
                        break;

                    case TransactionId:
                        item.transactionId = cursor.getString(index);
                        break;

                    // The Username column has no field in GroupRecord, so it falls through here
                    // and is ignored.
                    default:
                        break;
                }
            }

            result.add(item);
        } while (cursor.moveToNext());

        return result;
    }


    /**
     * Only the first call builds the instance; later calls ignore their database argument and keep
     * the first one.
     */
    protected static synchronized void init(SQLiteDatabase database) {
        if (instance == null) {
            instance = new ConversationStore(database);
        }
    }

    /**
     * Keys of values must be GroupMemberColumn constant names, and the row is found by group id
     * and member username. Null or empty values, or an empty gid or rusername, return without
     * touching the database.
     */
    protected synchronized void updateMember(ContentValues values, String gid, String rusername) {
        if (values == null || values.size() == 0)
            return;
        if (TextUtils.isEmpty(gid) || TextUtils.isEmpty(rusername)) return;


        Set<String> keys = values.keySet();

        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ");
        sb.append(tableName);
        sb.append(" SET ");

        List<Object> args = new ArrayList<>();
        String value;
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // valueOf takes constant names such as "Role", not column names such as "role"; an
            // unknown key throws IllegalArgumentException.
            GroupMemberColumn column = GroupMemberColumn.valueOf(key);
            switch (column) {
                default:
					value = values.getAsString(key);
					// Only RDisplayName is flagged, so only display names go through prepareKey
					// before binding.
					if (GroupMemberColumn.needsEncryption(column)) {
						value = SdkDatabaseUtil.prepareKey(value);
					}
					sb.append(column.getColumnName());
					sb.append("=?");
					args.add(value);
					break;

				// Integer columns are written inline into the SQL rather than bound as
				// placeholders, so they add nothing to args.
				case Role:
				case State:
					sb.append(column.getColumnName());
					sb.append("=");
					sb.append(values.getAsInteger(key));
					break;

                case HistoryOn:
                    sb.append(column.getColumnName());
                    sb.append("=");
                    // The boolean is stored as 1 or 0, which readMemberList turns back into
                    // historyOn.
                    sb.append(values.getAsBoolean(key) ? 1 : 0);
                    break;
            }

            sb.append(", ");
        }
        // Removes the trailing ", " left after the last key. For example, "SET role=2,
        // historyon=1, " becomes "SET role=2, historyon=1".
        if (sb.length() >= 2) {
            sb.deleteCharAt(sb.length() -1);
            sb.deleteCharAt(sb.length() -1);
        }

        sb.append(" WHERE ");
        sb.append(GroupMemberColumn.GId.getColumnName());
        sb.append("=? AND ");
        sb.append(GroupMemberColumn.RUsername.getColumnName());
        sb.append("=?");
        if (isUserScoped) {
            sb.append(" AND ");
            sb.append(GroupMemberColumn.Username.getColumnName());
            sb.append("=?");
        }

        // Condition values are appended after the SET values because the SET placeholders come
        // first in the statement. For example, {RDisplayName:"x"} with scoping on gives "SET
        // rdisplayname=? WHERE gid=? AND rusername=? AND username=?" bound to [prepareKey("x"),
        // gid, rusername, currentUsername].
        String[] conditions = isUserScoped ? new String[] {gid, rusername, currentUsername} : new String[] {gid, rusername};
        args.addAll(Arrays.asList(conditions));
        database.execSQL(sb.toString(), args.toArray());
    }

    /**
     * Runs on every user switch: it calls updateDbVersion for the table, records the owner used by
     * scoped queries and inserts, then executes the MocaSchema statement for this table.
     */
    protected synchronized void setUsername(String username) {
        SdkDatabaseUtil.updateDbVersion(database, tableName, 1);
        currentUsername = username;

        String sql = MocaSchema.groupContactTableSql;
        database.execSQL(sql);
    }

    /**
     * Writes one row owned by currentUsername. It reports true when insertOrThrow returns a row
     * id, and failures surface as an exception from insertOrThrow.
     */
    protected synchronized boolean insertMember(DB_Common.GroupRecord rec) {
        // Mutates the caller's record: an empty displayName falls back to memberId.
        if (TextUtils.isEmpty(rec.displayName)) {
            rec.displayName = rec.memberId;
        }

        ContentValues values = new ContentValues();
        values.put(GroupMemberColumn.Username.getColumnName(), currentUsername);
        values.put(GroupMemberColumn.GId.getColumnName(), rec.groupId);
        values.put(GroupMemberColumn.RUsername.getColumnName(), rec.memberId);
        // The display name is stored through prepareKey, and readMemberList reverses this with
        // prepareValue.
        values.put(GroupMemberColumn.RDisplayName.getColumnName(), SdkDatabaseUtil.prepareKey(rec.displayName));
        values.put(GroupMemberColumn.Role.getColumnName(), rec.groupRole);
        values.put(GroupMemberColumn.HistoryOn.getColumnName(), rec.historyOn ? 1 : 0);
        values.put(GroupMemberColumn.State.getColumnName(), rec.state);
        values.put(GroupMemberColumn.TransactionId.getColumnName(), rec.transactionId);

        long rowid = database.insertOrThrow(tableName, "", values);

        return rowid != -1;
    }

    /**
     * Returns true only when at least one row was removed. An empty gid or rusername returns false
     * without touching the database.
     */
    protected synchronized boolean deleteMember(String gid, String rusername) {
        if (TextUtils.isEmpty(gid) || TextUtils.isEmpty(rusername)) return false;

        String whereClause = GroupMemberColumn.GId.getColumnName() + "=? AND " +
                GroupMemberColumn.RUsername.getColumnName() + "=?";
        if (isUserScoped) {
            whereClause += " AND " +
                    GroupMemberColumn.Username.getColumnName() + "=?";
        }

        String[] whereArgs = isUserScoped ? new String[] {gid, rusername, currentUsername} : new String[] {gid, rusername};
        int rows = database.delete(tableName, whereClause, whereArgs);

        return rows > 0;
    }

    /**
     * Looks at the group's members through findByGroup, so the scoping rule applies, and checks
     * only the row for which MocaImpl.isCurrentUser is true. Owners always qualify, and moderators
     * qualify only when includeModerator is set.
     */
    protected synchronized boolean isAdminOf(String gid, boolean includeModerator) {
        List<DB_Common.GroupRecord> members = findByGroup(gid);
        if (members.size() == 0)  return false;


        for (DB_Common.GroupRecord member : members) {
            if (MocaImpl.isCurrentUser(member.memberId)) {
                // Roles are compared with enum ordinals, so stored groupRole integers follow the
                // declaration order of MOCA_GROUP_ROLE.
                if (member.groupRole == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER.ordinal())
                    return true;

                if (includeModerator && member.groupRole == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR.ordinal())
                    return true;
            }
        }

        return false;
    }

    /**
     * Counts the distinct owning usernames across the whole table. For example, rows owned by u1
     * and u2 give 2, so isUserScoped becomes true; rows owned only by u1 give 1, so it becomes
     * false and later queries drop the owner filter.
     */
    protected synchronized void refreshUserScope() {
        String sql = "SELECT DISTINCT " + GroupMemberColumn.Username.getColumnName() +
                " FROM " +
                tableName;

        android.database.Cursor c = database.rawQuery(sql, null);
        List<String> usernames = new ArrayList<>();
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    usernames.add(c.getString(0));
                } while (c.moveToNext());
            }

            c.close();

            // The flag is recomputed only when a cursor came back; otherwise it keeps its previous
            // value.
            isUserScoped = usernames.size() > 1;
        }
    }

    /**
     * Removes every member row of the group, limited to the current owner only while scoping is
     * on.
     */
    protected synchronized void deleteByGroup(String gid) {
        String whereClause = GroupMemberColumn.GId.getColumnName() + "=?";
        String[] whereArgs;
        if (isUserScoped) {
            whereClause += " AND " + GroupMemberColumn.Username.getColumnName() + "=?";
            whereArgs = new String[] {gid, currentUsername};
        }
        else {
            whereArgs = new String[]{gid};
        }
        database.delete(tableName, whereClause, whereArgs);
    }

    /**
     * Sets the flag to 1 for one member; nothing in this class sets it back to 0 except
     * updateMember.
     */
    protected synchronized void setHistoryOn(String gid, String rusername) {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ");
        sb.append(tableName);
        sb.append(" SET ");
        sb.append(GroupMemberColumn.HistoryOn.getColumnName());
        sb.append("=1");

        sb.append(" WHERE ");
        sb.append(GroupMemberColumn.GId.getColumnName());
        sb.append("=? AND ");
        sb.append(GroupMemberColumn.RUsername.getColumnName());
        sb.append("=?");

        if (isUserScoped) {
            sb.append(" AND ");
            sb.append(GroupMemberColumn.Username.getColumnName());
            sb.append("=?");
        }

        String[] args = isUserScoped ? new String[] {gid, rusername, currentUsername} : new String[] {gid, rusername};
        database.execSQL(sb.toString(), args);
    }

    /**
     * Selects all columns, so readMemberList fills every field of each matching record.
     */
    protected synchronized List<DB_Common.GroupRecord> findByGroupAndTransaction(String gid, String transactionId) {
        String sql = "SELECT * FROM " + tableName + " WHERE " +
                GroupMemberColumn.GId.getColumnName() + "=? AND " +
                GroupMemberColumn.TransactionId.getColumnName() + "=?";
        if (isUserScoped) {
            sql += " AND " + GroupMemberColumn.Username.getColumnName() + "=?";
        }

        String[] args = isUserScoped ? new String[] {gid, transactionId, currentUsername} : new String[] {gid, transactionId};
        Cursor cursor = database.rawQuery(sql, args);
        List<DB_Common.GroupRecord> list = readMemberList(cursor);
        DatabaseManager.closeCursor(cursor);
        return list;
    }

    /**
     * Always filters on the given username whatever isUserScoped is, removing all of that owner's
     * rows across every group.
     */
    protected synchronized void deleteByUsername(String username) {
        String whereClause = GroupMemberColumn.Username.getColumnName() + "=?";
        String[] whereArgs = new String[] {username};
        database.delete(tableName, whereClause, whereArgs);
    }

    protected synchronized DB_Common.GroupRecord findMember(String gid, String rusername) {
        String sql = "SELECT * FROM " + tableName + " WHERE " +
                GroupMemberColumn.GId.getColumnName() + "=? AND " +
                GroupMemberColumn.RUsername.getColumnName() + "=?";
        if (isUserScoped) {
            sql += " AND " + GroupMemberColumn.Username.getColumnName() + "=?";
        }
        // LIMIT 1 keeps only the first match, and the method returns null when there is none.
        sql += " LIMIT 1";

        String[] args = isUserScoped ? new String[] {gid, rusername, currentUsername} : new String[] {gid, rusername};
        Cursor cursor = database.rawQuery(sql, args);
        List<DB_Common.GroupRecord> list = readMemberList(cursor);
        DatabaseManager.closeCursor(cursor);
        return list.size() == 0 ? null : list.get(0);
    }

    /**
     * Selects only rusername, so each row is read from column 0 instead of through readMemberList.
     */
    protected synchronized List<String> listRUsernames(String gid) {
        String where =  "SELECT " + GroupMemberColumn.RUsername.getColumnName() + " FROM " +
                tableName +
                " WHERE " +
                GroupMemberColumn.GId.getColumnName() +
                "=?";
        if (isUserScoped) {
            where += " AND " + GroupMemberColumn.Username.getColumnName() + "=?";
        }

        String[] whereArgs = isUserScoped ? new String[] {gid, currentUsername} : new String[] {gid};
        android.database.Cursor cursor = database.rawQuery(where, whereArgs);

        List<String> result = new ArrayList<>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    result.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return result;
    }

    /**
     * The history condition is the literal 1 in the SQL, so the arguments are just the group id
     * and, when scoped, the owner.
     */
    protected synchronized List<String> listHistoryOnRUsernames(String gid) {
        String sql = "SELECT " + GroupMemberColumn.RUsername.getColumnName() +
                " FROM " +
                tableName +
                " WHERE " +
                GroupMemberColumn.GId.getColumnName() + "=? AND " +
                GroupMemberColumn.HistoryOn.getColumnName() + "=1";
        if (isUserScoped) {
            sql += " AND " + GroupMemberColumn.Username.getColumnName() + "=?";
        }

        String[] args = isUserScoped ? new String[] {gid, currentUsername} : new String[]{gid};
        Cursor cursor = database.rawQuery(sql, args);

        List<String> results = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    results.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            DatabaseManager.closeCursor(cursor);
        }
        return results;
    }

    /**
     * isAdminOf builds on this method, so its result depends on the same scoping.
     */
    protected synchronized List<DB_Common.GroupRecord> findByGroup(String gid) {
        String sql = "SELECT * FROM " +
                tableName +
                " WHERE " +
                GroupMemberColumn.GId.getColumnName() +
                "=?";
        if (isUserScoped) {
            sql += " AND " + GroupMemberColumn.Username.getColumnName() + "=?";
        }

        String[] args = isUserScoped ? new String[] {gid, currentUsername} : new String[] {gid};
        Cursor cursor = database.rawQuery(sql, args);
        List<DB_Common.GroupRecord> list = readMemberList(cursor);

        DatabaseManager.closeCursor(cursor);
        return list;
    }

    /**
     * Returns the ids of every group that contains the given member, with one entry per matching
     * row.
     */
    protected synchronized List<String> listGroupIdsByRUsername(String rusername) {
        String sql = "SELECT " + GroupMemberColumn.GId.getColumnName() +
                " FROM " +
                tableName +
                " WHERE " +
                GroupMemberColumn.RUsername.getColumnName() + "=?";
        if (isUserScoped) {
            sql += " AND " + GroupMemberColumn.Username.getColumnName() + "=?";
        }

        String[] args = isUserScoped ? new String[] {rusername, currentUsername} : new String[]{rusername};
        Cursor cursor = database.rawQuery(sql, args);

        List<String> results = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    results.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }

            DatabaseManager.closeCursor(cursor);
        }

        return results;
    }

    /**
     * Constant names serve as the ContentValues keys that updateMember accepts, while columnName
     * is the SQL column each one maps to.
     */
    protected enum GroupMemberColumn {
        Username("username"),
        GId("gid"),
        RUsername("rusername"),
        RDisplayName("rdisplayname"),
        Role("role"),
        HistoryOn("historyon"),
        State("state"),
        TransactionId("tid");

        private final String columnName;

        private GroupMemberColumn(String columnName) {
            this.columnName = columnName;
        }

        private String getColumnName() {
            return columnName;
        }

        /**
         * Decides which values go through prepareKey and prepareValue; only RDisplayName returns
         * true.
         */
        public static boolean needsEncryption(GroupMemberColumn column) {
            switch (column) {
                case RDisplayName:
                    return true;
                default:
                    return false;
            }
        }
    }
}
