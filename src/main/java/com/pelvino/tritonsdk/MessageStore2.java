/*
 * Keeps a capped history of recent chat messages in one table of an SQLCipher database, split into
 * one-to-one chats (empty gid, keyed by rusername) and group chats (keyed by gid), and scoped to
 * the current username while multiUser is set. One shared instance is created by init and fetched
 * with getInstance, which returns null before init. Until setUsername runs, the username filter
 * compares against an empty string, and updateMultiUser decides whether that filter is applied at
 * all. Queries build SQL text whose argument lists must follow the placeholder order, and
 * readMessages turns the resulting cursor rows into ImRecord objects. Several writes record their
 * time in lastUpdate, insertAndPrune keeps only the newest rows per chat, and the volatile
 * interrupted flag lets another thread cut queryLatestMessages short.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import com.pelvino.tritonsdk.DB_Common.ImRecord;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

final class MessageStore2
{
    /**
     * TAG prefixes the label passed to DB_Common.compressLongText.
     */
    protected static final String TAG = "p";

    /**
     * The shared instance, null until init runs; init never replaces it once it is set.
     */
    private static MessageStore2 instance;
    /**
     * Every statement in this class targets this table, including methods that take a table name
     * parameter of their own.
     */
    private static final String tableName = MocaSchema.recentImTableName;

    private final SQLiteDatabase database;
    /**
     * Value bound to the username column whenever multiUser is true; it stays empty until
     * setUsername is called.
     */
    private String username = "";

    /**
     * Millisecond time of the last write that records itself here, or -1 if none has. deleteByImId
     * and deleteByUsername do not update it.
     */
    private long lastUpdate = -1;
    /**
     * Static and filled lazily by the first isExcluded call that reaches its prefix check, so it
     * holds the app name as it was at that moment.
     */
    private static final List<String> excludedTables = new ArrayList<String>();

    /**
     * insertMessage stores an empty string for a missing gid, so one-to-one rows can hold either
     * NULL or an empty gid, and this clause accepts both.
     */
    private final String p2pClause = "(gid IS NULL OR gid = '')";
    /**
     * Exact complement of p2pClause, used by countByChatType for group rows.
     */
    private final String groupClause = "(gid IS NOT NULL AND gid != '')";
    /**
     * Starts true, so queries filter by username until updateMultiUser finds at most one distinct
     * username in the table.
     */
    private boolean multiUser = true;
    /**
     * Volatile because setInterrupted is not synchronized and can run while another thread holds
     * this object's lock inside queryLatestMessages; the loop sees the change at its next check.
     */
    private volatile boolean interrupted = false;

    private final List<String> pendingIds = new ArrayList<String>();

    private MessageStore2(SQLiteDatabase db)
    {
        this.database = db;
    }

    /**
     * Turns every cursor row into an ImRecord, starting from the first row, and returns an empty
     * list for a null or empty cursor. With a non-empty query it also filters the rows: file-type
     * records are dropped, while compressed records and those matched by isExcluded are kept
     * whatever their text. All other records are kept only when their message contains the query,
     * ignoring case. The cursor is not closed here, so the caller must close it.
     */
    private synchronized List<ImRecord> readMessages(String id, Cursor cursor, String query, int mode)
    {
        List<ImRecord> records = new ArrayList<ImRecord>();

        if(cursor != null && cursor.moveToFirst())
        {
            // Lowercased once here and compared against the lowercased message below, so matching
            // ignores case. For example, "Hi" finds "say HI there".
            if(!TextUtils.isEmpty(query)) query = query.toLowerCase();

            do
            {
                ImRecord ir = new ImRecord();
                String colName;

                // Each enum constant is looked up by name in the result set, so the method works
                // for SELECT * as well as narrower projections. Username, Extra1 and Extra2 have
                // no case in the switch and are skipped.
                for(MessageColumn col : MessageColumn.values())
                {
                    colName = col.getColumnName();
                    int i = cursor.getColumnIndex(colName);
                    // Columns missing from the projection leave the record field at its default.
                    if(i == -1) continue;

                    String v = cursor.getString(i);
                    switch(col)
                    {
                        case ImId:
                            ir.imId = v;
                            break;
                        case GId:
                            ir.gid = v;
                            break;
                        case IsReceived:
                            // Flag columns are stored as integers, and any non-zero value reads as
                            // true.
                            ir.isReceived = cursor.getInt(i) != 0;
                            break;
                        case IsStarred:
                            ir.isStarred = cursor.getInt(i) != 0;
                            break;
                        case IsEdited:
                            ir.isEdited = cursor.getInt(i) != 0;
                            break;
                        case IsDeleted:
                            // The IsDeleted column fills mark4Delete, and the Mark4Delete column
                            // further down fills isDeletedLocal.
                            ir.mark4Delete = cursor.getInt(i) != 0;
                            break;
                        case RUsername:
                            ir.mobileno = v;
                            break;
                        case IsCompressed:
                            ir.isCompressed = cursor.getInt(i) != 0;
                            break;
                        case Message:
                            ir.message = SdkDatabaseUtil.prepareValue(v);
                            break;
                        case Type:
                            ir.setImType(cursor.getInt(i));
                            break;
                        case Time:
                            // Timestamps that cannot be parsed come back as -1, the default passed
                            // here.
                            ir.time = SdkDatabaseUtil.parseTimestamp(v, -1);
                            break;
                        case ReadTime:
                            ir.readTime = SdkDatabaseUtil.parseTimestamp(v, -1);
                            break;
                        case LastEditTime:
                            ir.lastEditTime = SdkDatabaseUtil.parseTimestamp(v, -1);
                            break;
                        case LocalStatus:
                            ir.setStatusFrom(true, cursor.getInt(i));
                            break;
                        case Status:
                            ir.setStatusFrom(false, cursor.getInt(i));
                            break;
                        case Ttl:
                            ir.imTag = v;
                            break;
                        case ExpireAt:
                            ir.expireTime = SdkDatabaseUtil.parseTimestamp(v, -1);
                            break;
                        case Mark4Delete:
                            ir.isDeletedLocal = cursor.getInt(i) != 0;
                            break;
                        case ReviewStatus:
                            ir.setReviewStatus(cursor.getInt(i));
                            break;
                        case ReviewBy:
                            ir.reviewBy = v;
                            break;
                        case TrackId:
                            ir.trackId = v;
                            break;
                    }
                }


                if(!TextUtils.isEmpty(query))
                {
                    // Inside a do-while, continue jumps to the moveToNext() condition, so only
                    // this row is skipped and the loop carries on.
                    if(ir.isFileType()) continue;
                    // compressLongText is given the record itself, and the condition below keeps
                    // every compressed record without testing its text.
                    if(ir.isCompressed) DB_Common.compressLongText(TAG+"=>getRows", true, ir);

                    if(ir.isCompressed || isExcluded(ir.message) || ir.message.toLowerCase().contains(query))
                    {
                        records.add(ir);
                    }
                }
                else
                {
                    records.add(ir);
                }
            }while(cursor.moveToNext());


        }

        return records;
    }

    /**
     * Adds a Type equal to Text condition whenever typeFilter is non-empty; the content of
     * typeFilter is not looked at. With an argument list the value goes in as a placeholder
     * argument, in order after any already added. With a null list it is written inline as a
     * quoted literal.
     */
    private void appendTypeFilter(String typeFilter, StringBuilder buf, List<String> args)
    {
        if(!TextUtils.isEmpty(typeFilter))
        {
            buf.append(" AND ")
                    .append(MessageColumn.Type.getColumnName());

            if(args != null)
            {
                buf.append("=?");
                args.add(MOCA_IM_TYPE.Text.ordinal()+"");
            }
            else
            {
                buf.append("='").append(MOCA_IM_TYPE.Text.ordinal()).append("'");
            }
        }
    }

    /**
     * Deletes a batch of rows by imid with a single IN statement built from quoted literals rather
     * than placeholders, and without a username condition. For example, ids ["a", "b'c"] produce
     * IN ('a', 'b''c'). An empty list returns early, because "IN ()" is not valid SQL. A null
     * element becomes the literal 'null'.
     */
    private synchronized void deleteByImIds(List<String> ids)
    {
        if(ids.size() == 0) return;
        StringBuilder cond = new StringBuilder();

        for(int i=0;i<ids.size();i++)
        {
            // The separator goes before every element except the first.
            if(cond.length() != 0) cond.append(", ");

            // quotes inside ids are doubled so they stay within the SQL literal
            cond.append("'")
                    .append(String.valueOf(ids.get(i)).replace("'", "''"))
                    .append("'");
        }

        String sql = String.format("DELETE FROM "+tableName+" WHERE "+MessageColumn.ImId.getColumnName()+" IN (%s);", cond.toString());
        database.execSQL(sql);
        lastUpdate = System.currentTimeMillis();
    }


    /**
     * Returns null until init has been called.
     */
    protected static MessageStore2 getInstance()
    {
        return instance;
    }

    /**
     * Synchronized, so concurrent first calls create only one instance; database handles passed in
     * later calls are ignored.
     */
    protected static synchronized void init(SQLiteDatabase db)
    {
        if(MessageStore2.instance == null)
        {
            MessageStore2.instance = new MessageStore2(db);
        }
    }

    /**
     * Only stores the flag. Not being synchronized lets it run while a synchronized query is in
     * progress, and the running query sees the new value at its next check.
     */
    public void setInterrupted(String id, boolean interrupted)
    {
        this.interrupted = interrupted;
    }

    protected long getLastUpdate()
    {
        return lastUpdate;
    }



    /**
     * When multiUser is false the whole table is emptied, whatever username is passed. Otherwise
     * only rows of the given username are removed; this is the argument, not the field.
     */
    protected synchronized void deleteByUsername(String username)
    {


        if(!multiUser)
        {
            database.delete(tableName, null, null);
        }
        else
        {
            database.delete(tableName, MessageColumn.Username.getColumnName()+"=?", new String[]{username});
        }

    }


    /**
     * Counts received rows whose localstatus equals the Received ordinal, for either one group
     * (gid equals id) or one peer (rusername equals id and the row is one-to-one). Arguments are
     * added in placeholder order: username when multiUser is true, then the status, then id. COUNT
     * returns a single row, so the LIMIT applies to that result row and does not cap the number
     * counted.
     */
    public synchronized int countUnreadMessages(boolean isGroup, String id, int limit)
    {
        StringBuilder buf = new StringBuilder("SELECT COUNT(1) FROM "+tableName+" WHERE ");
        List<String> args = new ArrayList<String>();

        if(multiUser)
        {
            buf.append(MessageColumn.Username.getColumnName())
                    .append("=?")
                    .append(" AND ");

            args.add(username);
        }

        buf.append(MessageColumn.IsReceived.getColumnName())
                .append("='1'")
                .append(" AND ")
                .append(MessageColumn.LocalStatus.getColumnName())
                .append("=?")
                .append(" AND ");

        args.add(MOCA_DIRECTION_STATUS.Received.ordinal()+"");

        if(isGroup)
        {
            buf.append(MessageColumn.GId.getColumnName()).append("=?");
        }
        else
        {
            buf.append(MessageColumn.RUsername.getColumnName()).append("=?")
                .append(" AND ").append(p2pClause);
        }

        args.add(id);
        if(limit > 0) buf.append(" LIMIT ").append(limit);

        // The cursor is closed before returning, and a null cursor gives 0.
        Cursor cursor = database.rawQuery(buf.toString(), args.toArray());
        int totalUnread = 0;

        if(cursor != null)
        {
            if(cursor.moveToFirst()) totalUnread = cursor.getInt(0);
            cursor.close();
        }

        return totalUnread;
    }

    /**
     * Gathers the newest messages of every chat: first each distinct peer, then each distinct
     * group, running one query per chat ordered by time descending. With limit > 0 it keeps up to
     * limit rows per chat. Otherwise it reads all rows and keeps only the newest. For example,
     * with limit 2 and a chat of 5 rows, the SQL LIMIT returns 2 and both are added. The combined
     * list is sorted by ListSorter.sortFileRecords unless interrupted was set; an interrupted run
     * returns whatever it has gathered so far, unsorted.
     */
    protected synchronized List<ImRecord> queryLatestMessages(String id, int limit, String filterType)
    {
        List<ImRecord> imRecords = new ArrayList<ImRecord>();


        // The distinct rusername values also come from group rows, but the p2pClause below limits
        // each query to one-to-one rows. Empty values are skipped.
        List<String> mobileNumbers = listDistinctIds(false);
        List<String> groupIds;

        if(mobileNumbers.size() != 0)
        {
            // One argument list is reused and cleared for each peer. Its order (peer, then type,
            // then username) matches the placeholders appended below.
            List<String> args = new ArrayList<String>();
            for(String mobile : mobileNumbers)
            {
                if(TextUtils.isEmpty(mobile)) continue;
                if(interrupted) break;

                StringBuilder buf = new StringBuilder("SELECT * FROM "+tableName+" WHERE ");
                buf.append(MessageColumn.RUsername.getColumnName())
                        .append("=?").append(" AND ")
                        .append(p2pClause);

                args.clear();
                args.add(mobile);

                // A non-empty filterType both adds the Text type condition here and is passed to
                // readMessages below as a search string, so rows are also filtered by message text
                // and file types.
                appendTypeFilter(filterType, buf, args);
                if(multiUser)
                {
                    buf.append(" AND ")
                            .append(MessageColumn.Username.getColumnName())
                            .append("=?");

                    args.add(username);
                }

                buf.append(" ORDER BY time DESC");
                if(limit > 0) buf.append(" LIMIT ").append(limit);

                long ms = System.currentTimeMillis();
                Cursor cursor = database.rawQuery(buf.toString(), args.toArray());
                // Checked right after the query, so a long query can be abandoned without reading
                // its rows; the cursor is still closed.
                if(interrupted)
                {
                    DatabaseManager.closeCursor(cursor);
                    break;
                }

                ms = System.currentTimeMillis() - ms;

                ms = System.currentTimeMillis();
                List<ImRecord> recs = readMessages("", cursor, filterType, 1);
                ms = System.currentTimeMillis() - ms;

                DatabaseManager.closeCursor(cursor);

                if(interrupted) break;

                int total = recs.size();
                if(total != 0)
                {

                    ms = System.currentTimeMillis();
                    // The SQL LIMIT already caps the rows at limit, and readMessages can only drop
                    // rows. Since the rows are newest first, taking from index 0 keeps the most
                    // recent ones.
                    if(limit > 0)
                    {
                        if(recs.size() <= limit)
                        {
                            imRecords.addAll(recs);
                        }
                        else
                        {
                            for(int j=0;j<limit;j++)
                            {
                                imRecords.add(recs.remove(0));
                            }

                            total = recs.size();
                        }
                    }
                    else
                    {
                        // With no positive limit every row was read, but only the newest of each
                        // chat is returned.
                        imRecords.add(recs.remove(0));
                        total = recs.size();
                    }
                    ms = System.currentTimeMillis() - ms;
                }
            }
        }

        // The group id list is fetched even when interrupted, but the loop below is skipped in
        // that case.
        groupIds = listDistinctIds(true);
        if(!interrupted && groupIds.size() != 0)
        {
            for (String groupId : groupIds)
            {
                if(TextUtils.isEmpty(groupId)) continue;
                List<String> args;

                StringBuilder builder = new StringBuilder("SELECT * FROM " + tableName + " WHERE ");
                args = new ArrayList<String>();

                // The list was just created, so this clear has no effect; the argument order is
                // group id, then type, then username.
                args.clear();
                builder.append(MessageColumn.GId.getColumnName()).append("=?");
                args.add(groupId);

                appendTypeFilter(filterType, builder, args);

                if(multiUser)
                {
                    builder.append(" AND ")
                            .append(MessageColumn.Username.getColumnName())
                            .append("=?");

                    args.add(username);
                }
                builder.append(" ORDER BY time DESC");
                if(limit > 0) builder.append(" LIMIT ").append(limit);

                long ms = System.currentTimeMillis();
                // An extra check before querying stops the group loop as soon as an interrupt is
                // seen.
                if(interrupted) break;
                Cursor cursor = database.rawQuery(builder.toString(), args.toArray());
                if(interrupted)
                {
                    DatabaseManager.closeCursor(cursor);
                    break;
                }

                ms = System.currentTimeMillis() - ms;


                ms = System.currentTimeMillis();
                List<ImRecord> recs = readMessages("", cursor, filterType, 2);
                ms = System.currentTimeMillis() - ms;

                DatabaseManager.closeCursor(cursor);

                if(interrupted) break;

                int total = recs.size();
                if(total != 0)
                {

                    ms = System.currentTimeMillis();
                    if(limit > 0)
                    {
                        if(recs.size() <= limit)
                        {
                            imRecords.addAll(recs);
                        }
                        else
                        {
                            for(int j=0;j<limit;j++)
                            {
                                imRecords.add(recs.remove(0));
                            }
                            total = recs.size();
                        }
                    }
                    else
                    {
                        imRecords.add(recs.remove(0));
                        total = recs.size();
                    }
                    ms = System.currentTimeMillis() - ms;
                }
            }
        }

        // Sorting runs only when the loop finished uninterrupted.
        if(!interrupted) ListSorter.sortFileRecords(imRecords, true);
        return imRecords;
    }

    /**
     * Returns the distinct gid values (isGroup) or rusername values in the table, limited to the
     * current username when multiUser is true. The result can contain null or empty values, which
     * callers skip. If interrupted is set, an empty list is returned, though the query has already
     * run and its cursor is still closed.
     */
    public synchronized List<String> listDistinctIds(boolean isGroup)
    {
        List<String> ids = new ArrayList<String>();
        StringBuilder buf = new StringBuilder("SELECT DISTINCT "+(isGroup ? "gid" : "rusername")+" FROM "+tableName);
        Cursor cursor;

        long ms = System.currentTimeMillis();
        if(multiUser)
        {
            buf.append(" WHERE ")
                    .append(MessageColumn.Username.getColumnName())
                    .append("=?");

            cursor = database.rawQuery(buf.toString(), new String[]{username});
        }
        else
        {
            cursor = database.rawQuery(buf.toString(), null);
        }


        if(cursor != null)
        {
            if(!interrupted && cursor.getCount() != 0 && cursor.moveToFirst())
            {
                do
                {
                    ids.add(cursor.getString(0));

                } while(cursor.moveToNext());

            }

            if(!cursor.isClosed()) cursor.close();
        }

        return ids;
    }

    /**
     * The version update on the table runs before the username is stored and before the schema SQL
     * in MocaSchema.recentImTableSql is executed on the same database.
     */
    protected synchronized void setUsername(String username)
    {
        SdkDatabaseUtil.updateDbVersion(this.database, tableName, 1);
        this.username = username;

        String sql = MocaSchema.recentImTableSql;
        database.execSQL(sql);
    }

    /**
     * Inserts the given values into this store's table (the tableName parameter is shadowed, and
     * the class field is named explicitly), then prunes the chat that record belongs to. Pruning
     * runs even when values is null. Every exception, including one from a null record, is
     * swallowed, so a failure leaves no trace for the caller.
     */
    public synchronized void insertAndPrune(String id, String tableName, ContentValues values, ImRecord record)
    {
        try
        {
            if (values != null)
            {
                database.insert(MessageStore2.tableName, "", values);
                lastUpdate = System.currentTimeMillis();
            }

            List<String> args = new ArrayList<String>();
            StringBuilder qry = new StringBuilder("SELECT imid ");

            qry.append("FROM ").append(MessageStore2.tableName).append(" WHERE ");

            if (multiUser)
            {
                qry.append(MessageColumn.Username.getColumnName()).append("=? AND ");
                args.add(this.username);
            }

            String groupId = "";

            // A record with an empty gid belongs to a one-to-one chat keyed by mobileno. Despite
            // its name, groupId then holds that mobile number.
            if (TextUtils.isEmpty(record.gid))
            {
                qry.append(p2pClause)
                        .append(" AND ")
                        .append(MessageColumn.RUsername.getColumnName())
                        .append("=?");

                groupId = record.mobileno;
            }
            else
            {
                qry.append(MessageColumn.GId.getColumnName())
                        .append("=?");

                groupId = record.gid;
            }

            args.add(groupId);

            // Newest first, so the ids at the front of the list are the ones to keep.
            qry.append(" ORDER BY ").append(MessageColumn.Time.getColumnName()).append(" DESC");

            Cursor cursor = database.rawQuery(qry.toString(), args.toArray());

            if (cursor != null)
            {
                List<String> imIds = new ArrayList<String>();
                List<Integer> imType = new ArrayList<Integer>();
                if (cursor.moveToFirst())
                {
                    do
                    {
                        imIds.add(cursor.getString(0));

                    }
                    while (cursor.moveToNext());
                }
                cursor.close();


                // only the newest records of the chat are kept, the rest is deleted
                int maxRecords = 15;
                // For example, 18 ids: the first 15 are removed from the list, and the remaining 3
                // oldest go to deleteByImIds. With exactly 16, one id is left and goes to
                // deleteByImId, which also matches on username when multiUser is true; the batch
                // delete does not.
                if (imIds.size() > maxRecords)
                {
                    for (int i = 0; i < maxRecords; i++)
                    {
                        imIds.remove(0);
                    }

                    if (imIds.size() == 1)
                    {
                        deleteByImId(imIds.get(0));
                    }
                    else
                    {
                        deleteByImIds(imIds);
                    }
                }
            }


        } catch (Exception e)
        {
        }
    }

    /**
     * Returns the row with this imid (limited to the current username when multiUser is true) or
     * null when imid is empty or no row matches. The null query makes readMessages keep every row.
     */
    protected synchronized DB_Common.ImRecord getByImId(String imid)
    {
        if(TextUtils.isEmpty(imid)) return null;
        String sql = "SELECT * FROM "+tableName+" WHERE ";
        String[] args;

        if(multiUser)
        {
            sql += MessageColumn.Username.getColumnName()+"=? AND ";
            sql += MessageColumn.ImId.getColumnName()+"=? LIMIT 1";
            args = new String[]{ username, imid };
        }
        else
        {
            sql += MessageColumn.ImId.getColumnName()+"=? LIMIT 1";
            args = new String[]{ imid };
        }

        Cursor cursor = database.rawQuery(sql, args);
        List<ImRecord> recs = readMessages("", cursor, null, -1);
        DatabaseManager.closeCursor(cursor);
        if(recs.size() == 0) return null;

        return recs.get(0);
    }

    /**
     * Every occurrence of the given table name text in sql is replaced, including any inside
     * values or other identifiers, before the statement runs. For example, tableName "ims" turns
     * "UPDATE ims SET x=1" into an update of this store's table.
     */
    public synchronized void updateWithSql(String id, String tableName, String sql)
    {
        sql = sql.replace(tableName, MessageStore2.tableName);
        database.execSQL(sql);
        lastUpdate = System.currentTimeMillis();

    }

    /**
     * The statement always runs against this store's table, with the caller's where clause and
     * arguments passed through unchanged.
     */
    public synchronized void deleteWhere(String id, String tableName, String where, String[] args)
    {
        database.delete(MessageStore2.tableName, where, args);
        lastUpdate = System.currentTimeMillis();

    }

    /**
     * Unlike deleteByImIds, this binds imid as a placeholder and also matches on username when
     * multiUser is true.
     */
    private synchronized void deleteByImId(String imid)
    {
        String sql = "DELETE FROM "+tableName+" WHERE ";
        List<String> args = new ArrayList<String>();

        if(multiUser)
        {
            sql += MessageColumn.Username.getColumnName()+"=? AND ";
            args.add(username);
        }

        sql += MessageColumn.ImId.getColumnName()+"=?";
        args.add(imid);
        database.execSQL(sql, args.toArray());

    }

    /**
     * Runs queryLatestMessages with limit 2 and no filter, and the list it returns is not kept.
     * Then each incoming message is converted to a record and inserted unless its imid is already
     * stored. lastUpdate changes only if at least one row was inserted.
     */
    public synchronized void syncRecentMessages(String mobileno, List<MOCA_IM> messages)
    {
        String debugId = "syncrecentims1_"+System.currentTimeMillis();
        queryLatestMessages(debugId, 2, null);

        int totalInserted = 0;

        MOCA_IM im;
        ImRecord record;
        for(int i=0;i<messages.size();i++)
        {
            im = messages.get(i);

            record = new DB_Common.ImRecord(im);
            // The message ttl is kept in imTag, which insertMessage writes to the ttl column and
            // readMessages reads back from it.
            record.imTag = im.ttl;

            // File-type and non-displayable messages have their text passed through
            // StringUtils.formatMessage before storage.
            if (record.isFileType() || !record.isDisplayable())
            {
                record.message = StringUtils.formatMessage(record.message);
            }

            if(insertMessage(record))
            {
                totalInserted++;
            }
        }

        if(totalInserted != 0) lastUpdate = System.currentTimeMillis();
    }

    /**
     * Returns true only when a new row was written. It returns false when the imid is already
     * stored or when the insert throws; insertOrThrow raises on failure, and the catch turns that
     * into false. An empty imid passes the existence check (existsImId returns false for it) and
     * is inserted. The row is stamped with the current username field, and no pruning is done
     * here.
     */
    private synchronized boolean insertMessage(ImRecord record)
    {
        try
        {
            if(!existsImId(record.imId))
            {
                // Null peer, gid and tag become empty strings, so a one-to-one row has an empty
                // gid, which p2pClause matches.
                if(record.mobileno == null) record.mobileno = "";
                if(record.gid == null) record.gid = "";
                if(record.imTag == null) record.imTag = "";

                ContentValues values = new ContentValues();
                values.put(MessageColumn.ImId.getColumnName(), record.imId);
                values.put(MessageColumn.Username.getColumnName(), username);
                values.put(MessageColumn.GId.getColumnName(), record.gid);
                values.put(MessageColumn.IsReceived.getColumnName(), record.isReceived ? 1 : 0);
                values.put(MessageColumn.RUsername.getColumnName(), record.mobileno);
                values.put(MessageColumn.IsCompressed.getColumnName(), record.isCompressed);

                // readMessages passes this column through SdkDatabaseUtil.prepareValue when
                // reading it back.
                values.put(MessageColumn.Message.getColumnName(), SdkDatabaseUtil.prepareKey(record.message));
                values.put(MessageColumn.Type.getColumnName(), record.imType.ordinal());

                values.put(MessageColumn.Time.getColumnName(), SdkDatabaseUtil.formatTime(record.time));

                values.put(MessageColumn.IsEdited.getColumnName(), (record.isEdited ? 1 : 0));
                // A lastEditTime of zero or less is stored as an empty string rather than a
                // formatted time.
                values.put(MessageColumn.LastEditTime.getColumnName(), record.lastEditTime > 0 ? SdkDatabaseUtil.formatTime(record.lastEditTime) : "");

                values.put(MessageColumn.LocalStatus.getColumnName(), record.localStatus.ordinal());
                values.put(MessageColumn.Status.getColumnName(), record.status.ordinal());

                values.put(MessageColumn.ReadTime.getColumnName(), SdkDatabaseUtil.formatTime(record.readTime));
                values.put(MessageColumn.IsStarred.getColumnName(), record.isStarred ? 1 : 0);

                // IsDeleted is always 0 on insert, whatever the record holds.
                values.put(MessageColumn.IsDeleted.getColumnName(), 0);
                values.put(MessageColumn.Mark4Delete.getColumnName(), record.isDeletedLocal ? 1 : 0);

                values.put(MessageColumn.ReviewStatus.getColumnName(), record.reviewStatus.ordinal());
                values.put(MessageColumn.ReviewBy.getColumnName(), record.reviewBy);

                values.put(MessageColumn.TrackId.getColumnName(), record.trackId);
                values.put(MessageColumn.Ttl.getColumnName(), record.imTag);
                values.put(MessageColumn.ExpireAt.getColumnName(), SdkDatabaseUtil.formatTimeOrDefault(record.expireTime, ""));


                return database.insertOrThrow(tableName, "", values) != -1;
            }
        }
        catch(Exception e)
        {
        }

        return false;
    }

    /**
     * Counts rows for the current user, optionally narrowed by a star, media or text marker and by
     * one contact or group, both taken from category. The flag appended records whether a
     * condition has been written yet, so " AND " goes only between conditions. For example,
     * "contact_starmsg" with multiUser gives username=? AND isstarred=1 AND rusername=? AND the
     * p2p clause, with the arguments username and peerId.
     */
    protected synchronized int countMessages(String id, String category, String peerId)
    {
        StringBuilder query = new StringBuilder();
        query.append("SELECT COUNT(*) FROM ").append(tableName).append(" WHERE ");
        boolean appended = false;
        List<String> args = new ArrayList<String>();

        if(multiUser)
        {
            query.append(MessageColumn.Username.getColumnName())
                    .append("=?");
            args.add(username);

            appended = true;
        }


        // The markers are matched anywhere in category, not as a prefix. Among starmsg, mediamsg
        // and textmsg the first match wins, and contact takes precedence over group.
        if(category.contains("starmsg"))
        {
            if(appended) query.append(" AND ");
            query.append(MessageColumn.IsStarred.getColumnName())
                    .append("=1");

            appended = true;
        }
        else if(category.contains("mediamsg"))
        {
            // Media means any type other than Text, compared against the quoted Text ordinal.
            query.append(appended ? " AND " : "");
            query.append(MessageColumn.Type.getColumnName())
                .append("<>'").append(Integer.valueOf(MOCA_IM_TYPE.Text.ordinal())).append("'");

            appended = true;
        }
        else if(category.contains("textmsg"))
        {
            query.append(appended ? " AND " : "");
            query.append(MessageColumn.Type.getColumnName())
                .append("='").append(Integer.valueOf(MOCA_IM_TYPE.Text.ordinal())).append("'");

            appended = true;
        }

        if(category.contains("contact"))
        {
            query.append(appended ? " AND " : "");
            query.append(MessageColumn.RUsername.getColumnName())
                    .append("=?")
                    .append(" AND ").append(p2pClause);
            args.add(peerId);
        }
        else if(category.contains("group"))
        {
            query.append(appended ? " AND " : "");
            query.append(MessageColumn.GId.getColumnName())
                    .append("=?");
            args.add(peerId);
        }

        Cursor cursor = database.rawQuery(query.toString(), args.toArray());
        int total = 0;
        if(cursor != null)
        {
            // The cursor is closed below in every case, including when the count is not read.
            if(cursor.getCount() != 0 && cursor.moveToFirst()) total = cursor.getInt(0);
        }

        DatabaseManager.closeCursor(cursor);
        return total;
    }

    /**
     * Counts the current user's rows, narrowed to one-to-one or group rows when type is exactly
     * "p2p" or "group"; any other value, including null, counts every row. The connector is AND
     * when the username condition already opened the WHERE, and WHERE otherwise.
     */
    protected synchronized int countByChatType(String type)
    {
        StringBuilder qry = new StringBuilder();
        qry.append("SELECT COUNT(1) AS total FROM ").append(tableName);
        String[] args = null;

        if(multiUser)
        {
            qry.append(" WHERE ")
                    .append(MessageColumn.Username.getColumnName())
                    .append("=?");

            args = new String[]{ username };
        }

        if(type != null && (type.equals("p2p") || type.equals("group")))
        {
            qry.append(multiUser ? " AND " : " WHERE ")
                    .append(type.equals("p2p") ? p2pClause : groupClause);
        }

        long ms = System.currentTimeMillis();
        Cursor cursor = database.rawQuery(qry.toString(), args);

        ms = System.currentTimeMillis() - ms;
        int total = 0;


        if(cursor != null)
        {
            if(cursor.moveToFirst()) total = cursor.getInt(0);
            cursor.close();
        }
        return total;
    }

    /**
     * Maps each column of the recent messages table to its name. readMessages walks values() in
     * this order. getColumnName is private, but the enclosing class can still call it because the
     * enum is nested in it.
     */
    protected enum MessageColumn
    {
        ImId("imid"),
        Username("username"),
        GId("gid"),
        IsReceived("isreceived"),
        RUsername("rusername"),
        IsCompressed("iscompressed"),
        Message("message"),
        Type("type"),
        Time("time"),
        IsEdited("isedited"),
        LastEditTime("lastedittime"),
        LocalStatus("localstatus"),
        Status("status"),
        ReadTime("readtime"),
        IsStarred("isstarred"),
        IsDeleted("isdeleted"),
        Mark4Delete("mark4delete"),
        ReviewStatus("reviewstatus"),
        ReviewBy("reviewby"),
        TrackId("trackid"),
        Ttl("ttl"),
        ExpireAt("expireat"),
        Extra1("extra1"),
        Extra2("extra2");

        private final String columnName;

        private MessageColumn(String columnName)
        {
            this.columnName = columnName;
        }

        private String getColumnName()
        {
            return columnName;
        }
    }

    /**
     * Reads the distinct usernames over the whole table and turns username filtering on only when
     * more than one exists, so an empty table or a single user turns it off. A null cursor leaves
     * the flag unchanged.
     */
    protected synchronized void updateMultiUser()
    {

        String sql = "SELECT DISTINCT "+MessageColumn.Username.getColumnName()+" FROM "+tableName;
        Cursor cursor = database.rawQuery(sql, null);
        List<String> usernames = new ArrayList<String>();

        if(cursor != null)
        {
            if(cursor.getCount() != 0 && cursor.moveToFirst())
            {
                do
                {
                    usernames.add(cursor.getString(0));
                } while(cursor.moveToNext());
            }

            if(!cursor.isClosed()) cursor.close();

            multiUser = usernames.size() > 1;
        }
    }

    /**
     * Checks whether a row with this imid exists, limited to the current username when multiUser
     * is true. It returns false for a null or empty imid without querying.
     */
    protected synchronized boolean existsImId(String imid)
    {
        if(TextUtils.isEmpty(imid)) return false;

        String sql = "SELECT imid FROM "+tableName+" WHERE ";
        String[] args;

        if(multiUser)
        {
            sql += MessageColumn.Username.getColumnName()+"=? AND ";
            sql += MessageColumn.ImId.getColumnName()+"=? LIMIT 1";
            args = new String[] { username, imid };
        }
        else
        {
            sql += MessageColumn.ImId.getColumnName()+"=? LIMIT 1";
            args = new String[] { imid };
        }

        Cursor cursor = database.rawQuery(sql, args);
        boolean exists = false;

        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                exists = true;
            }

            cursor.close();
        }

        return exists;
    }


    /**
     * Says whether a message should be kept in a text search regardless of its words. That is true
     * when the parsed content is one of the seven listed kinds, or when the raw text starts with
     * one of the bracketed app prefixes. For example, an app name "Chat" gives prefixes such as
     * "[chat_app_stickers]". The prefix list is built only once, on first use.
     */
    private boolean isExcluded(String message)
    {
        MocaCommon.MessageContent mc = TritonXmlParser.parseMessage(message);
        boolean excluded;

        if(mc != null)
        {
            // Content types not listed fall through to the prefix check below.
            switch (mc.type)
            {
                case Emoticon:
                case Reply:
                case ContactShare:
                case CopyQuote:
                case Sticker:
                case LocationShare:
                case Forward:
                    return true;
            }
        }

        if(excludedTables.size() == 0)
        {
            String appName = MocaImpl.appName.toLowerCase();

            excludedTables.add("["+appName+"_app_stickers]");
            excludedTables.add("["+appName+"_app_contact]");
            excludedTables.add("["+appName+"_app_location]");
            excludedTables.add("["+appName+"_app_copy_quote]");
            excludedTables.add("["+appName+"_app_forward]");
            excludedTables.add("["+appName+"_app_mystatus_reply]");
            excludedTables.add("["+appName+"_app_reply]");
        }

        for(String table : excludedTables)
        {
            excluded = message.startsWith(table);
            if(excluded) return true;
        }

        return false;
    }
}
