/*
 * Stores group records in an SQLCipher table keyed by owning username and group id, converting
 * rows to DB_Common.GroupContactRecord objects in readGroupList. DatabaseManager.switchUser
 * creates the single instance with init and calls setUsername. After that, reads and updates
 * filter on currentUsername, while deleteByGid matches a group id for every owner and
 * deleteByUsername uses the name it is given. Name, StatusMsg and PicUrl values pass through
 * SdkDatabaseUtil.prepareKey when written and prepareValue when read, and boolean flags are stored
 * as 1 or 0.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

final class GroupStore {
    protected static final String TAG = "g";

    private static final String tableName = MocaSchema.groupTableName;

    private static GroupStore instance;
    protected static GroupStore getInstance() {
        return instance;
    }

    private SQLiteDatabase database;
    private String currentUsername = "";

    private GroupStore(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Returns null, not an empty list, when there are no rows, and listAll passes that null on.
     * Every column is first read as a string and then converted per field.
     */
    private synchronized List<DB_Common.GroupContactRecord> readGroupList(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0)
            return null;
        if (!cursor.moveToFirst())
            return null;

        List<DB_Common.GroupContactRecord> list = new ArrayList<>();
        do {
            DB_Common.GroupContactRecord item = new DB_Common.GroupContactRecord();

            for (GroupColumn column : GroupColumn.values()) {
                int index = cursor.getColumnIndex(column.getColumnName());
                // Columns missing from the result set leave that field at its default.
                if (index == -1)  continue;

                String value = cursor.getString(index);
                if (GroupColumn.needsEncryption(column)) {
                    value = SdkDatabaseUtil.prepareValue(value);
                }

                switch (column) {
                    case Owner:
                        // The owner column fills the record's mobileNo field.
                        item.mobileNo = value;
                        break;

                    case GId:
                        item.groupId = value;
                        break;

                    case Name:
                        item.groupName = value;
                        break;

                    case StatusMsg:
                        item.groupNote = value;
                        break;

                    case PicUrl:
                        item.groupImage = value;
                        break;

                    case IsEnabled:
                        // The stored flag text is parsed by StringUtils.parseBoolean, which falls
                        // back to false.
                        item.isEnabled = StringUtils.parseBoolean(value, false);
                        break;

                    case IsDeleted:
                        item.isDeleted = StringUtils.parseBoolean(value, false);
                        break;

                    case CreatedAt:
                        // A timestamp that cannot be parsed becomes -1.
                        item.createdAt = SdkDatabaseUtil.parseTimestamp(value, -1);
                        break;

                    default:
                        break;
                }
            }

            list.add(item);
        } while (cursor.moveToNext());

        return list;
    }


    protected static synchronized void init(SQLiteDatabase database) {
        if (instance == null) {
            instance = new GroupStore(database);
        }
    }

    /**
     * Keys must be GroupColumn constant names, because valueOf throws for anything else. An empty
     * values set returns without building SQL.
     */
    protected synchronized void updateGroup(ContentValues values, String gid) {
		Set<String> keys = values.keySet();
		if (keys.size() == 0)
			return;

		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE ");
		sb.append(tableName);
		sb.append(" SET ");

		List<Object> args = new ArrayList<>();
		Iterator<String> iterator = keys.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			GroupColumn column = GroupColumn.valueOf(key);
			// Every value is read as a string before the switch, so flag columns are parsed from
			// text.
			String value = values.getAsString(key);
			switch (column) {
				default:
					if (GroupColumn.needsEncryption(column)) {
						value = SdkDatabaseUtil.prepareKey(value);
					}
					sb.append(column.getColumnName());
					sb.append("=?");
					args.add(value);
					break;

				case IsEnabled:
				case IsDeleted:
					sb.append(column.getColumnName());
					sb.append("=");
					// Flags are inlined as 1 or 0 rather than bound, so they add nothing to args.
					sb.append(StringUtils.parseBoolean(value,false) ? 1 : 0);
					break;

				case CreatedAt:
					sb.append(column.getColumnName());
					sb.append("='");
					// CreatedAt is read as a long, formatted by formatTime, and written inline
					// between single quotes.
					sb.append(SdkDatabaseUtil.formatTime(values.getAsLong(key)));
					sb.append("'");
					break;

			}

			sb.append(", ");
		}
		// Removes the trailing ", " after the last key.
		if (sb.length() >= 2) {
			sb.deleteCharAt(sb.length() - 1);
			sb.deleteCharAt(sb.length() - 1);
		}

        sb.append(" WHERE ");
        sb.append(GroupColumn.Username.getColumnName());
        sb.append("=? AND ");
        sb.append(GroupColumn.GId.getColumnName());
        sb.append("=?");
        // The owner and gid are added after the SET values to match the placeholder order. For
        // example, {Name:"n"} gives "SET name=? WHERE username=? AND gid=?" bound to
        // [prepareKey("n"), currentUsername, gid].
        args.add(currentUsername);
        args.add(gid);

        database.execSQL(sb.toString(), args.toArray());
    }

    /**
     * Runs on every user switch: it calls updateDbVersion, records the owner used by every
     * filtered query and by insertGroup, then executes the MocaSchema statement for this table.
     */
    protected synchronized void setUsername(String username) {
        SdkDatabaseUtil.updateDbVersion(database, tableName, 1);
        currentUsername = username;

        String sql = MocaSchema.groupTableSql;
        database.execSQL(sql);
    }

    /**
     * Changes only the current owner's row for gid.
     */
    protected synchronized void setEnabled(String gid, boolean isEnabled) {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ");
        sb.append(tableName);
        sb.append(" SET ");
        sb.append(GroupColumn.IsEnabled.getColumnName());
        sb.append("=");
        sb.append(isEnabled ? 1 : 0);

        sb.append(" WHERE ");
        sb.append(GroupColumn.Username.getColumnName());
        sb.append("=? AND ");
        sb.append(GroupColumn.GId.getColumnName());
        sb.append("=?");

        database.execSQL(sb.toString(), new Object[] {currentUsername, gid});
    }

    /**
     * Returns false without writing when findByGid already finds this group for the current owner.
     * Otherwise it inserts the row and stores the text fields through prepareKey.
     */
    protected synchronized boolean insertGroup(DB_Common.GroupContactRecord rec) {
        DB_Common.GroupContactRecord group = findByGid(rec.groupId);
        if (group != null)  return false;

        ContentValues values = new ContentValues();
        values.put(GroupColumn.Username.getColumnName(), currentUsername);
        values.put(GroupColumn.Owner.getColumnName(), rec.mobileNo);
        values.put(GroupColumn.GId.getColumnName(), rec.groupId);
        values.put(GroupColumn.Name.getColumnName(), SdkDatabaseUtil.prepareKey(rec.groupName));
        values.put(GroupColumn.StatusMsg.getColumnName(), SdkDatabaseUtil.prepareKey(rec.groupNote));
        values.put(GroupColumn.PicUrl.getColumnName(), SdkDatabaseUtil.prepareKey(rec.groupImage));
        values.put(GroupColumn.IsEnabled.getColumnName(), rec.isEnabled ? 1 : 0);
        values.put(GroupColumn.IsDeleted.getColumnName(), rec.isDeleted ? 1 : 0);
        values.put(GroupColumn.CreatedAt.getColumnName(), SdkDatabaseUtil.formatTime(rec.createdAt));

        long rowid = database.insertOrThrow(tableName, "", values);
        return rowid != -1;
    }

   /**
    * Passes the key as PicUrl.name(), "PicUrl", which valueOf in updateGroup accepts. It returns
    * false when the group is missing or StringUtils.isChanged reports no change against the stored
    * image.
    */
   public  synchronized  boolean updatePicUrl(String groupId, String picUrl) {
        DB_Common.GroupContactRecord groupRecord =  findByGid(groupId);
       if(groupRecord != null && StringUtils.isChanged(groupRecord.groupImage, picUrl ))  {
           ContentValues groupValues = new ContentValues();
           groupValues.put(GroupColumn.PicUrl.name(), picUrl);
           updateGroup(groupValues, groupId);
       }else{
           return false;
       }
       return  true;

    }

    /**
     * Returns 0 when the query yields no cursor or no row.
     */
    protected synchronized int countGroups() {
        int count = 0;
        String sql = "SELECT COUNT(*) FROM " +
                tableName +
                " WHERE " +
                GroupColumn.Username.getColumnName() +
                "=?";
        String[] args = new String[] {currentUsername};
        Cursor cursor = database.rawQuery(sql, args);
        if (cursor != null)  {
            if (cursor.getCount() != 0) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            }
        }

        DatabaseManager.closeCursor(cursor);
        return count;
    }

    /**
     * Matches on gid alone, so the group's rows are removed for every owner, not just
     * currentUsername.
     */
    protected synchronized void deleteByGid(String gid) {
        String sql = "DELETE FROM " + tableName + " WHERE " +
                GroupColumn.GId.getColumnName() + "=?";
        database.execSQL(sql, new Object[] {gid});
    }

    /**
     * Sets the flag on the current owner's row and leaves the row in place; deleteByGid is what
     * removes it.
     */
    protected synchronized void setDeleted(String gid, boolean isDeleted) {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ");
        sb.append(tableName);
        sb.append(" SET ");
        sb.append(GroupColumn.IsDeleted.getColumnName());
        sb.append("=");
        sb.append(isDeleted ? 1 : 0);

        sb.append(" WHERE ");
        sb.append(GroupColumn.Username.getColumnName());
        sb.append("=? AND ");
        sb.append(GroupColumn.GId.getColumnName());
        sb.append("=?");

        database.execSQL(sb.toString(), new Object[] {currentUsername, gid});
    }

    /**
     * Returns null rather than an empty list when the current owner has no groups.
     */
    protected synchronized List<DB_Common.GroupContactRecord> listAll() {
        String sql = "SELECT * FROM " +
                tableName +
                " WHERE " +
                GroupColumn.Username.getColumnName() +
                "=?";

        String[] args = new String[] {currentUsername};
        Cursor c = database.rawQuery(sql, args);
        List<DB_Common.GroupContactRecord> rlist = readGroupList(c);
        DatabaseManager.closeCursor(c);
        return rlist;
    }

    protected synchronized void deleteByUsername(String username) {
        String sql = "DELETE FROM " + tableName + " WHERE " +
                GroupColumn.Username.getColumnName() + "=?";
        database.execSQL(sql, new Object[] {username});
    }

    protected synchronized DB_Common.GroupContactRecord findByGid(String gid) {
        // Returns null for an empty gid, and also whenever DeviceUtil.hasMinLength reports true
        // for it, without querying.
        if (TextUtils.isEmpty(gid)) return null;

        if (DeviceUtil.hasMinLength(gid)) {
            return null;
        }


        String sql = "SELECT * FROM " + tableName + " WHERE " +
                GroupColumn.Username.getColumnName() + "=? AND " + GroupColumn.GId.getColumnName() +" =?";
        String[] args = new String[] {currentUsername, gid};
        Cursor c = database.rawQuery(sql, args);
        List<DB_Common.GroupContactRecord> rlist = readGroupList(c);
        DatabaseManager.closeCursor(c);

        // Takes the first of any rows matching the owner and gid.
        return rlist == null || rlist.size() == 0 ? null : rlist.get(0);
    }

    /**
     * Constant names are the ContentValues keys that updateGroup accepts, while columnName is the
     * SQL column each one maps to.
     */
    protected enum GroupColumn {
        Username("username"),
        Owner("owner"),
        GId("gid"),
        Name("name"),
        StatusMsg("statusmsg"),
        PicUrl("picture"),
        IsEnabled("isenabled"),
        IsDeleted("isdeleted"),
        CreatedAt("createdat");

        private final String columnName;

        private GroupColumn(String columnName) {
            this.columnName = columnName;
        }

        private String getColumnName() {
            return columnName;
        }

        /**
         * Name, StatusMsg and PicUrl are the three columns that readGroupList and updateGroup run
         * through prepareValue and prepareKey.
         */
        public static boolean needsEncryption(GroupColumn column) {
            switch (column) {
                case Name:
                case StatusMsg:
                case PicUrl:
                    return true;
                default:
                    return false;
            }
        }
    }
}
