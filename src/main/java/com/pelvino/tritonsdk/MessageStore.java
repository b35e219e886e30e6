/*
 * Keeps chat messages in one encrypted SQLCipher table and exposes the reads and writes the SDK
 * needs: inserts, per-peer and starred pages, unread counts, read marking, starring, review status
 * and deletion. Every query builds SQL text, and every read turns its cursor into
 * DB_Common.ImRecord objects through readRows. While multiUser is true, each query is also scoped
 * to the current username set by switchUser. Many writes send the same SQL, ContentValues or where
 * clause on to MessageStore2. Deletes then call topUpMessages, which refills a peer's recent
 * messages there when its count falls below five. Call init before getInstance, and call
 * switchUser before the first scoped query.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Most query and write methods synchronize on the instance, so they run one at a time.
 * setCancelled does not synchronize, so another thread can raise the cancel flag while a long
 * synchronized read such as getRecentMessages is running.
 */
final class MessageStore {
    /**
     * Used as the start of the tag string passed to DB_Common.compressLongText from readRows.
     */
    protected static final String TAG = "i";
    /**
     * Set once by init and returned as is by getInstance, so getInstance yields null until init
     * has run.
     */
    private static MessageStore instance = null;

    private SQLiteDatabase database;
    /**
     * Starts empty and is replaced by switchUser. While multiUser is true it is added to every
     * WHERE clause, and insertMessage always writes it into the username column.
     */
    private String username = "";
    /**
     * Starts true, so queries are scoped by username until refreshMultiUserFlag finds at most one
     * distinct username in the table and turns the username clause off.
     */
    private boolean multiUser = true;
    /**
     * A row counts as a one-to-one message only when its gid is NULL or empty. groupFilter is the
     * exact opposite, and countByKind chooses between the two.
     */
    private final String contactFilter = "(gid IS NULL OR gid = '')";
    private final String groupFilter = "(gid IS NOT NULL AND gid != '')";
    private static final List<String> excludedPrefixes = new ArrayList<>();
    private final List<Pair<MessageColumn, Integer>> resultBuffer = new ArrayList<>();
    private static final String tableName = MocaSchema.imTableName;
    /**
     * Checked between rows in readRows and between peers in getRecentMessages and
     * getDistinctPeers. It stays set until setCancelled clears it, so later reads keep stopping
     * early until then.
     */
    private boolean cancelled = false;
    private final boolean enableAll = false;


    private MessageStore(SQLiteDatabase database) {
        this.database = database;

    }

    protected static MessageStore getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the instance. A later call with a different database is ignored,
     * and the original connection stays in use.
     */
    protected static synchronized void init(SQLiteDatabase database) {
        if (instance == null) {
            instance = new MessageStore(database);
        }

    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal.
    private static String escape(String value) {
        // Example: "it's" becomes "it''s". Because of String.valueOf, a null value becomes the
        // four letters null rather than an empty literal.
        return String.valueOf(value).replace("'", "''");
    }


    private static int queryCounter = 0;
    /**
     * Reads every row of the cursor with no text filter. The query type -1 only feeds the unused
     * label inside readRows.
     */
    private synchronized List<DB_Common.ImRecord> queryRows(String tag, Cursor cursor) {
        resultBuffer.clear();
        return readRows(tag, cursor, null, -1);
    }

    /**
     * Walks the cursor once and fills one record per row from the columns it finds. When filter is
     * non-empty, it also drops file messages and messages whose plain text lacks filter. It
     * returns an empty list for a null or empty cursor. The caller still owns the cursor and must
     * close it.
     */
    private synchronized List<DB_Common.ImRecord> readRows(String tag, Cursor cursor, String filter, int type) {
        int qid = ++queryCounter;
        String qidTxt = "QryT" + type + "Id" + qid;

        List<DB_Common.ImRecord> items = new ArrayList<>();
        if (cursor == null || cursor.getCount() == 0) {
            return items;
        }

        if (!cursor.moveToFirst()) {
            return items;
        }

        // The filter is lowercased once here and each message is lowercased below, so the
        // substring match ignores case: a filter of "Hi" matches "oh hi there".
        boolean filterEnabled = !TextUtils.isEmpty(filter);
        if (filterEnabled) {
            filter = filter.toLowerCase();
        }

        Map<MessageColumn, Integer> columnIndexes = new HashMap<>();
        do {
            DB_Common.ImRecord im = new DB_Common.ImRecord();

            // Columns missing from the cursor are skipped, which leaves the record's defaults in
            // place. Username, Extra1 and Extra2 are found but never copied into the record.
            for (MessageColumn column : MessageColumn.values()) {
                int index = cursor.getColumnIndex(column.getColumnName());
                if (index == -1) {
                    continue;
                }


                // Every column is first read as a string. Boolean and integer columns are read
                // again with getInt, so for them raw goes unused.
                String raw = cursor.getString(index);

                switch (column) {
                    case ImId:
                        im.imId = raw;
                        break;
                    case Username:
                        break;
                    case GId:
                        im.gid = raw;
                        break;
                    case IsReceived:
                        im.isReceived = cursor.getInt(index) != 0;
                        break;
                    case RUsername:
                        im.mobileno = raw;
                        break;
                    case IsCompressed:
                        im.isCompressed = cursor.getInt(index) != 0;
                        break;
                    case Message:
                        // prepareValue is the read-side counterpart of the prepareKey call that
                        // insertMessage and updateValues apply when writing the message column.
                        im.message = SdkDatabaseUtil.prepareValue(raw);
                        break;
                    case Type:
                        im.setImType(cursor.getInt(index));
                        break;
                    case Time:
                        // A time that cannot be parsed becomes -1 rather than failing the row. The
                        // same fallback applies to lastedittime, readtime and expireat.
                        im.time = SdkDatabaseUtil.parseTimestamp(raw, -1);
                        break;
                    case IsEdited:
                        im.isEdited = cursor.getInt(index) != 0;
                        break;
                    case LastEditTime:
                        im.lastEditTime = SdkDatabaseUtil.parseTimestamp(raw, -1);
                        break;
                    case LocalStatus:
                        // The first argument tells setStatusFrom which status field to fill: true
                        // for the localstatus column, false for the status column below.
                        im.setStatusFrom(true, cursor.getInt(index));
                        break;
                    case Status:
                        im.setStatusFrom(false, cursor.getInt(index));
                        break;
                    case ReadTime:
                        im.readTime = SdkDatabaseUtil.parseTimestamp(raw, -1);
                        break;
                    case IsStarred:
                        im.isStarred = cursor.getInt(index) != 0;
                        break;
                    case IsDeleted:
                        im.mark4Delete = cursor.getInt(index) != 0;
                        break;
                    case Mark4Delete:
                        im.isDeletedLocal = cursor.getInt(index) != 0;
                        break;
                    case ReviewStatus:
                        im.setReviewStatus(cursor.getInt(index));
                        break;
                    case TrackId:
                        im.trackId = raw;
                        break;
                    case ReviewBy:
                        im.reviewBy = raw;
                        break;
                    case Ttl:
                        // The ttl column is loaded into imTag, and insertMessage writes imTag back
                        // into ttl, so the field and the column stay paired.
                        im.imTag = raw;
                        break;
                    case ExpireAt:
                        im.expireTime = SdkDatabaseUtil.parseTimestamp(raw, -1);
                        break;

                }

            }

            // When filtering is on, a row is only kept if it is not a file message and if its text
            // contains the filter, checked after decompressing where possible.
            if (filterEnabled) {
                if (im.isFileType()) {
                    // Inside a do-while, continue jumps to the loop condition, so a skipped row
                    // still advances the cursor and the cancel check still runs.
                    continue;
                }
                if (im.isCompressed) {
                    // Compressed records go through compressLongText first. When isCompressed is
                    // still true afterwards, the substring test below is skipped.
                    DB_Common.compressLongText(TAG + "=>getRows", true, im);
                }
                // Messages that stay compressed and messages isSpecialMessage recognises are kept
                // without the substring test, because their stored text is not plain chat text.
                if (!im.isCompressed && !isSpecialMessage(im.message)) {
                    if (!im.message.toLowerCase().contains(filter)) {
                        continue;
                    }
                }
            }
            items.add(im);

        } while (!cancelled && cursor.moveToNext());
        return items;
    }

    /**
     * Only one of contact, gid or targets is used, in that order of priority. For a single peer,
     * when MessageStore2 already counts five or more messages, nothing happens. Otherwise the 15
     * newest local messages for that peer are wrapped and sent to
     * MessageStore2.syncRecentMessages.
     */
    private void topUpMessages(String contact, String gid, List<String> targets) {
        List<DB_Common.ImRecord> items = null;
        if (!TextUtils.isEmpty(contact)) {
            // The label passed to countMessages is "ctck" plus the current millis, so each call
            // carries a different tag. Group checks use "gtck" in the same way.
            if (MessageStore2.getInstance().countMessages("ctck" + System.currentTimeMillis(), "contact", contact) >= 5) {
                return;
            }
            items = getContactMessages(contact, 15);
        } else if (!TextUtils.isEmpty(gid)) {
            if (MessageStore2.getInstance().countMessages("gtck" + System.currentTimeMillis(), "group", gid) >= 5) {
                return;
            }
            items = getGroupMessages(gid, 15);
        } else if (targets != null && targets.size() != 0) {
            // each target is prefixed with 'g' for a group id, anything else for a contact
            for (String target : targets) {
                // Example: "gA17" tops up group "A17", while "c42" or "x42" both top up contact
                // "42". Each entry recurses into the single-peer path.
                char kind = target.charAt(0);
                String id = target.substring(1);
                if (kind == 'g') {
                    topUpMessages(null, id, null);
                    continue;
                }
                topUpMessages(id, null, null);
            }
            return;
        }
        // Records flagged mark4Delete are left out. Each remaining record is wrapped with new
        // MOCA_IM(im, true) before the batch is handed over.
        if (items != null && items.size() != 0) {
            List<MOCA_IM> ims = new ArrayList<>();
            for (DB_Common.ImRecord im : items) {
                if (im.mark4Delete) {
                    continue;
                }
                ims.add(new MOCA_IM(im, true));
            }
            MessageStore2.getInstance().syncRecentMessages("topup", ims);
        }
    }

    /**
     * Returns true for a Reply, ContactShare, CopyQuote, Emoticon, Forward, LocationShare or
     * Sticker message as parsed by TritonXmlParser. It also returns true for text that starts with
     * one of the bracketed app tags. readRows uses this to exempt such messages from the text
     * filter.
     */
    private boolean isSpecialMessage(String message) {
        MocaCommon.MessageContent messageContent = TritonXmlParser.parseMessage(message);
        if (messageContent != null) {
            switch (messageContent.type) {
                case Reply:
                case ContactShare:
                case CopyQuote:
                case Emoticon:
                case Forward:
                case LocationShare:
                case Sticker:
                    return true;
            }
        }
        // The static prefix list is filled on first use from the lowercased MocaImpl.appName. An
        // app name of "Chat" gives prefixes such as "[chat_app_stickers]" and "[chat_app_reply]".
        List<String> localExcludedPrefixes = excludedPrefixes;
        if (localExcludedPrefixes.size() == 0) {
            String name = MocaImpl.appName.toLowerCase();
            localExcludedPrefixes.add("[" + name + "_app_stickers]");
            localExcludedPrefixes.add("[" + name + "_app_contact]");
            localExcludedPrefixes.add("[" + name + "_app_location]");
            localExcludedPrefixes.add("[" + name + "_app_copy_quote]");
            localExcludedPrefixes.add("[" + name + "_app_forward]");
            localExcludedPrefixes.add("[" + name + "_app_mystatus_reply]");
            localExcludedPrefixes.add("[" + name + "_app_reply]");
        }
        for (String prefix : localExcludedPrefixes) {
            // The message itself is not lowercased, so a tag written with capitals does not match
            // the lowercased prefixes.
            if (message.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Here peerId is the peer (a contact id or a gid), not the account. The account comes from
     * this.username. category is matched by substring, so "starmsg_contact" applies both the
     * starred filter and the contact filter. All values are inlined with escape rather than bound.
     */
    protected synchronized int countMessages(String tag, String category, String peerId) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT(*) FROM ");
        sql.append(tableName);
        sql.append(" WHERE ");
        // Tracks whether any condition has been written yet, so that each later condition knows
        // whether to put " AND " in front of itself.
        boolean hasPredicate = false;

        if (multiUser) {
            sql.append(MessageColumn.Username.getColumnName());
            sql.append("='");
            sql.append(escape(this.username));
            sql.append("'");
            hasPredicate = true;
        }

        // Only the first of starmsg, mediamsg and textmsg found in category applies. The category
        // check is a substring test, so "mediamsg_group" adds the media condition and the gid
        // condition.
        if (category.contains("starmsg")) {
            sql.append(hasPredicate ? " AND " : "");
            sql.append(MessageColumn.IsStarred.getColumnName());
            sql.append("=1");
            hasPredicate = true;
        } else if (category.contains("mediamsg")) {
            sql.append(hasPredicate ? " AND " : "");
            sql.append(MessageColumn.Type.getColumnName());
            // Media means any type other than the ordinal of MOCA_IM_TYPE.Text, compared as a
            // quoted literal. Text, below, means exactly that ordinal.
            sql.append("<>'");
            sql.append(MOCA_IM_TYPE.Text.ordinal());
            sql.append("'");
            hasPredicate = true;
        } else if (category.contains("textmsg")) {
            sql.append(hasPredicate ? " AND " : "");
            sql.append(MessageColumn.Type.getColumnName());
            sql.append("='");
            sql.append(MOCA_IM_TYPE.Text.ordinal());
            sql.append("'");
            hasPredicate = true;
        }

        // The contact branch also requires an empty gid, so group rows sent by the same user are
        // not counted. The group branch only compares gid.
        if (category.contains("contact")) {
            sql.append(hasPredicate ? " AND " : "");
            sql.append(MessageColumn.RUsername.getColumnName());
            sql.append("='");
            sql.append(escape(peerId));
            sql.append("'");
            sql.append(" AND ");
            sql.append(contactFilter);
        } else if (category.contains("group")) {
            sql.append(hasPredicate ? " AND " : "");
            sql.append(MessageColumn.GId.getColumnName());
            sql.append("='");
            sql.append(escape(peerId));
            sql.append("'");
        }

        // No bound arguments are passed, because every value was inlined through escape above.
        Cursor cursor = database.rawQuery(sql.toString(), null);
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Counts unread incoming messages for one peer: rows with isreceived 1 and localstatus equal
     * to the Received ordinal. Contacts are matched on rusername plus an empty gid, and groups on
     * gid.
     */
    public synchronized int countUnread(boolean isGroup, String peer, int limit) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT COUNT(1) FROM " + tableName + " WHERE ");
        if (multiUser) {
            builder.append(MessageColumn.Username.getColumnName()).append("=? AND ");
        }
        builder.append(MessageColumn.IsReceived.getColumnName()).append("=? AND ").append(MessageColumn.LocalStatus.getColumnName()).append("=? AND ");
        if (isGroup) {
            builder.append(MessageColumn.GId.getColumnName()).append("=?");
        } else {
            builder.append(MessageColumn.RUsername.getColumnName()).append("=? AND ").append(contactFilter);
        }
        if (limit > 0) {
            builder.append(" LIMIT ").append(limit);
        }
        String[] params;
        if (multiUser) {
            // The order must follow the placeholders: username (only in multi-user mode), the
            // isreceived flag, the localstatus ordinal, then the peer.
            params = new String[]{this.username, "1", MOCA_DIRECTION_STATUS.Received.ordinal() + "", peer};
        } else {
            params = new String[]{"1", MOCA_DIRECTION_STATUS.Received.ordinal() + "", peer};
        }

        Cursor cursor = database.rawQuery(builder.toString(), params);
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Returns null, not an empty list, when the contact id is empty. Otherwise it returns the
     * contact's one-to-one rows, scoped to the current user in multi-user mode.
     */
    protected synchronized List<DB_Common.ImRecord> getContactMessages(String to, int count) {
        if (TextUtils.isEmpty(to)) return null;
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM " + tableName + " WHERE ");
        String[] params;
        if (multiUser) {
            builder.append(MessageColumn.Username.getColumnName()).append("=? AND ").append(MessageColumn.RUsername.getColumnName()).append("=?");
            params = new String[]{this.username, to};
        } else {
            builder.append(MessageColumn.RUsername.getColumnName()).append("=?");
            params = new String[]{to};
        }
        builder.append(" AND ").append(contactFilter);
        // With count of zero or less there is no ORDER BY and no LIMIT, so every matching row
        // comes back in the database's own order.
        if (count > 0) {
            builder.append(" ORDER BY time DESC").append(" LIMIT ").append(count);
        }

        Cursor cursor = database.rawQuery(builder.toString(), params);
        List<DB_Common.ImRecord> list = queryRows("", cursor);
        DatabaseManager.closeCursor(cursor);
        return list;
    }

    /**
     * Same as getContactMessages but matched on gid. It has no empty-id check, and the contact
     * filter is not added.
     */
    protected synchronized List<DB_Common.ImRecord> getGroupMessages(String to, int count) {

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM " + tableName + " WHERE ");
        String[] filterData = multiUser ? new String[]{this.username, to} : new String[]{to};
        if (multiUser) {
            sql.append(MessageColumn.Username.getColumnName()).append("=? AND ").append(MessageColumn.GId.getColumnName()).append("=?");
        } else {
            sql.append(MessageColumn.GId.getColumnName()).append("=?");
        }
        if (count > 0) {
            sql.append(" ORDER BY time DESC").append(" LIMIT ").append(count);
        }

        Cursor cursor = database.rawQuery(sql.toString(), filterData);
        List<DB_Common.ImRecord> messages = queryRows("", cursor);
        DatabaseManager.closeCursor(cursor);
        return messages;
    }

    /**
     * Returns one slice of a peer's messages, newest first. kind must contain "contact" or
     * "group", or the method returns null. A non-empty type limits the rows to text messages and
     * is also used as the text filter in readRows.
     */
    protected synchronized List<DB_Common.ImRecord> getMessagesPage(String tag, int page, int maxRequests, String kind, String peer, String type) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM " + tableName + " WHERE ");
        List<String> paramList = new ArrayList<>();
        if (multiUser) {
            builder.append(MessageColumn.Username.getColumnName()).append("=? AND ");
            paramList.add(username);
        }
        // The peer is added after the optional username, which matches the order of the
        // placeholders appended above and below.
        paramList.add(peer);
        int queryType;
        if (kind.contains("contact")) {
            queryType = 1;
            builder.append(MessageColumn.RUsername.getColumnName()).append("=?").append(" AND ").append(contactFilter);
        } else if (kind.contains("group")) {
            queryType = 2;
            builder.append(MessageColumn.GId.getColumnName()).append("=?");
        } else {
            return null;
        }
        appendTypeFilter(type, builder, paramList);

        builder.append(" ORDER BY time DESC");
        // OFFSET is only added together with LIMIT, as SQLite requires. The value of page is
        // written directly as the row offset.
        if (maxRequests > 0) {
            builder.append(" LIMIT ").append(maxRequests);
            if (page > 0) {
                builder.append(" OFFSET ").append(page);
            }
        }
        Cursor cursor = database.rawQuery(builder.toString(), paramList.toArray());
        resultBuffer.clear();
        // type is passed as readRows' filter, so with type "hello" only text rows containing
        // "hello" survive. An empty type means no filtering.
        List<DB_Common.ImRecord> list = readRows("", cursor, type, queryType);
        DatabaseManager.closeCursor(cursor);
        return list;
    }

    /**
     * Builds a recent list across all peers. Each contact, then each group, is queried separately
     * for its newest rows, up to perLimit each. The combined list is then sorted with
     * ListSorter.sortFileRecords unless the read was cancelled.
     */
    protected synchronized List<DB_Common.ImRecord> getRecentMessages(String tag, int perLimit, String type) {
        List<DB_Common.ImRecord> result = new ArrayList<>();
        // Contact ids come from every distinct rusername. Ids that are null or empty are skipped,
        // and group rows are kept out of each contact's result by contactFilter.
        List<String> peers = getDistinctPeers(false);
        List<String> paramValues = new ArrayList<>();
        StringBuilder sql;
        List<DB_Common.ImRecord> list;
        if (peers.size() != 0) {
            for (String contact : peers) {
                if (TextUtils.isEmpty(contact)) {
                    continue;
                }
                if (cancelled) break;
                sql = new StringBuilder();
                sql.append("SELECT * FROM " + tableName + " WHERE ");
                sql.append(MessageColumn.RUsername.getColumnName()).append("=?").append(" AND ").append(contactFilter);
                paramValues.clear();
                paramValues.add(contact);
                // The type parameter is added before the username because the username condition
                // is appended after the type condition in this query.
                appendTypeFilter(type, sql, paramValues);
                if (multiUser) {
                    sql.append(" AND ").append(MessageColumn.Username.getColumnName()).append("=?");
                    paramValues.add(this.username);
                }
                sql.append(" ORDER BY time DESC");
                if (perLimit > 0) {
                    sql.append(" LIMIT ").append(perLimit);
                }
                long start = System.currentTimeMillis();
                Cursor cursor = database.rawQuery(sql.toString(), paramValues.toArray());
                if (cancelled) {
                    DatabaseManager.closeCursor(cursor);
                    break;
                }
                long afterCursor = System.currentTimeMillis();
                long afterQuery = afterCursor;
                list = readRows("", cursor, type, 1);
                afterCursor = afterQuery;
                afterQuery = System.currentTimeMillis();
                DatabaseManager.closeCursor(cursor);
                if (cancelled) break;
                // Example with perLimit 3: the query returns at most three rows, so all of them
                // are added. If a list held five rows, only the first three, which are the newest,
                // would be moved into result.
                if (list.size() != 0) {
                    int originalSize = list.size();
                    afterCursor = System.currentTimeMillis();
                    if (perLimit > 0) {
                        if (list.size() <= perLimit) {
                            result.addAll(list);
                        } else {
                            for (int i = 0; i < perLimit; i++) {
                                result.add(list.remove(0));
                            }
                            afterQuery = list.size();
                        }
                    } else {
                        // With perLimit of zero or less the query has no LIMIT, yet only the first
                        // row, which is the peer's newest message, is kept.
                        result.add(list.remove(0));
                        int listSize = list.size();
                    }
                    afterQuery = System.currentTimeMillis();
                }
            }
            resultBuffer.clear();
        }

        // Group ids are read even after a cancel, but the list is emptied right away so no group
        // queries run.
        peers = getDistinctPeers(true);
        if (cancelled) {
            peers = new ArrayList<>();
        }
        if (peers.size() != 0) {
            for (String contact : peers) {
                if (TextUtils.isEmpty(contact)) {
                    continue;
                }
                sql = new StringBuilder();
                sql.append("SELECT * FROM " + tableName + " WHERE ");
                paramValues.clear();
                sql.append(MessageColumn.GId.getColumnName()).append("=?");
                paramValues.add(contact);
                appendTypeFilter(type, sql, paramValues);
                if (multiUser) {
                    sql.append(" AND ").append(MessageColumn.Username.getColumnName()).append("=?");
                    paramValues.add(this.username);
                }
                sql.append(" ORDER BY time DESC");
                if (perLimit > 0) {
                    sql.append(" LIMIT ").append(perLimit);
                }
                long start = System.currentTimeMillis();
                if (cancelled) break;
                Cursor cursor = database.rawQuery(sql.toString(), paramValues.toArray());
                if (cancelled) {
                    DatabaseManager.closeCursor(cursor);
                    break;
                }
                long afterCursor = System.currentTimeMillis();
                long afterQuery = afterCursor;
                list = readRows("", cursor, type, 2);
                afterCursor = afterQuery;
                afterQuery = System.currentTimeMillis();
                DatabaseManager.closeCursor(cursor);
                if (cancelled) break;
                if (list.size() != 0) {
                    int originalSize = list.size();
                    afterCursor = System.currentTimeMillis();
                    if (perLimit > 0) {
                        if (list.size() <= perLimit) {
                            result.addAll(list);
                        } else {
                            for (int i = 0; i < perLimit; i++) {
                                result.add(list.remove(0));
                            }
                            afterQuery = list.size();
                        }
                    } else {
                        result.add(list.remove(0));
                        int listSize = list.size();
                    }
                    afterQuery = System.currentTimeMillis();
                }
            }
            resultBuffer.clear();
        }

        // A cancelled run returns whatever was gathered, unsorted.
        if (!cancelled) {
            ListSorter.sortFileRecords(result, true);
        }
        return result;
    }

    /**
     * Returns starred messages, newest first. When kind contains "contact" or "group", filter is
     * the peer id to match. Any other kind returns starred rows from all peers. As in
     * getMessagesPage, type both limits the query to text rows and filters the text in readRows.
     */
    protected synchronized List<DB_Common.ImRecord> getStarredMessages(String tag, int maxRequests, String kind, String filter, String type) {
        List<DB_Common.ImRecord> items = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM " + tableName + " WHERE ");
        List<String> params = new ArrayList<>();
        if (multiUser) {
            builder.append(MessageColumn.Username.getColumnName()).append("=? AND ");
            params.add(username);
        }
        builder.append(MessageColumn.IsStarred.getColumnName()).append("=1");
        // Stays -1 when kind names neither contacts nor groups. In that case no peer parameter is
        // added and filter is not bound.
        int queryType = -1;
        if (kind.contains("contact")) {
            queryType = 1;
            builder.append(" AND ").append(MessageColumn.RUsername.getColumnName()).append("=? AND").append(contactFilter);
            params.add(filter);
        } else if (kind.contains("group")) {
            queryType = 2;
            builder.append(" AND ").append(MessageColumn.GId.getColumnName()).append("=?");
            params.add(filter);
        }
        appendTypeFilter(type, builder, params);
        builder.append(" ORDER BY time DESC");
        if (maxRequests > 0) {
            builder.append(" LIMIT ").append(maxRequests);
        }
        Cursor cursor = database.rawQuery(builder.toString(), params.toArray());
        resultBuffer.clear();
        List<DB_Common.ImRecord> list = readRows("", cursor, type, queryType);
        resultBuffer.clear();
        DatabaseManager.closeCursor(cursor);
        if (list.size() != 0) {
            // Keeps at most maxRequests rows from the front of the newest-first list. The list is
            // then re-sorted by ListSorter.sortFileRecords before it is returned.
            if (maxRequests > 0 && list.size() > maxRequests) {
                for (int i = 0; i < maxRequests; i++) {
                    items.add(list.remove(0));
                }
            } else {
                items.addAll(list);
            }
        }
        ListSorter.sortFileRecords(items, true);
        return items;
    }

    /**
     * A non-empty type of any value restricts the query to the Text ordinal; the text of type is
     * not inspected. With a parameter list, the ordinal is bound as a placeholder. With null, it
     * is inlined as a quoted literal. Every caller in this class passes a list.
     */
    private void appendTypeFilter(String type, StringBuilder builder, List<String> params) {
        if (!TextUtils.isEmpty(type)) {
            builder.append(" AND ");
            builder.append(MessageColumn.Type.getColumnName());
            if (params != null) {
                builder.append("=?");
                params.add(MOCA_IM_TYPE.Text.ordinal() + "");
            } else {
                builder.append("='").append(MOCA_IM_TYPE.Text.ordinal()).append("'");
            }
        }

    }

    /**
     * Returns each distinct rusername or gid, which can include null and empty values from rows of
     * the other kind. It is not synchronized, and a set cancel flag before the first row yields an
     * empty list.
     */
    public List<String> getDistinctPeers(boolean isGroup) {
        List<String> peers = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT DISTINCT ").append(isGroup ? MessageColumn.GId.getColumnName() : MessageColumn.RUsername.getColumnName()).append(" FROM ").append(tableName);
        Cursor cursor = null;
        long start = System.currentTimeMillis();
        if (multiUser) {
            builder.append(" WHERE ").append(MessageColumn.Username.getColumnName()).append("=?");
            cursor = database.rawQuery(builder.toString(), new String[]{username});
        } else {
            String sql = builder.toString();
            cursor = database.rawQuery(sql, null);
        }
        resultBuffer.clear();
        if (cursor != null) {
            if (!cancelled && cursor.moveToFirst()) {
                do {
                    String peer = cursor.getString(0);
                    peers.add(peer);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        resultBuffer.clear();
        return peers;
    }

    public synchronized List<String> getImIds(boolean isGroup, String type, String filter) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT imid FROM " + tableName + " WHERE ");
        String[] params;
        if (multiUser) {
            builder.append(MessageColumn.Username.getColumnName()).append("=? AND ");
            // The peer is bound as the last parameter, after the username, to match the gid or
            // rusername placeholder appended at the end.
            params = new String[]{username, filter};
        } else {
            params = new String[]{filter};
        }
        // Only incoming rows still in the Received local status are returned, so the result is the
        // ids of unread messages.
        builder.append(MessageColumn.IsReceived.getColumnName()).append("='").append(1).append("' AND ").append(MessageColumn.LocalStatus.getColumnName()).append("='").append(MOCA_DIRECTION_STATUS.Received.ordinal()).append("' AND ");
        // "text" keeps the Text ordinal and "media" keeps every other type. Any other value,
        // including null, adds no type condition.
        if ("text".equals(type)) {
            builder.append(MessageColumn.Type.getColumnName()).append("='").append(MOCA_IM_TYPE.Text.ordinal()).append("' AND ");
        } else if ("media".equals(type)) {
            builder.append(MessageColumn.Type.getColumnName()).append("<>'").append(MOCA_IM_TYPE.Text.ordinal()).append("' AND ");
        }
        if (isGroup) {
            builder.append(MessageColumn.GId.getColumnName()).append("=?");
        } else {
            builder.append(MessageColumn.RUsername.getColumnName()).append("=? AND ").append(contactFilter);
        }
        Cursor cursor = database.rawQuery(builder.toString(), params);
        List<String> list = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String imId = cursor.getString(0);
                    list.add(imId);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Loads the records whose imid is in the array, in one IN query, scoped to the user in
     * multi-user mode. A null or empty array returns an empty list without touching the database.
     */
    protected synchronized List<DB_Common.ImRecord> getMessagesByImIds(String[] array) {
        if (array == null || array.length == 0) {
            return new ArrayList<>();
        }
        StringBuilder builder = new StringBuilder();
        for (String imId : array) {
            if (builder.length() != 0) {
                builder.append(", ");
            }
            // Example: ids a and b'c become 'a', 'b''c' inside the IN list.
            builder.append("'").append(escape(imId)).append("'");
        }
        long start = System.currentTimeMillis();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM " + tableName + " WHERE ");
        if (multiUser) {
            // The trailing "' AND" relies on the space appended before imid on the next step.
            sql.append(MessageColumn.Username.getColumnName()).append("='").append(escape(username)).append("' AND");
        }
        sql.append(" ").append(MessageColumn.ImId.getColumnName()).append(" IN (").append(builder.toString()).append(")");
        Cursor cursor = database.rawQuery(sql.toString(), null);
        List<DB_Common.ImRecord> list = queryRows("", cursor);
        DatabaseManager.closeCursor(cursor);
        return list;
    }

    /**
     * Shorthand for updateValues with forwarding to MessageStore2 turned on.
     */
    protected synchronized void update(ContentValues values, String imId) {
        updateValues(values, imId, true);
    }

    /**
     * Builds one UPDATE for the row with this imid, one SET term per key. When isInsert is true,
     * the same SQL text is also passed to MessageStore2.updateWithSql. Null or empty values do
     * nothing.
     */
    protected synchronized void updateValues(ContentValues values, String imId, boolean isInsert) {
        if (values == null || values.size() == 0) {
            return;
        }
        Set<String> keys = values.keySet();
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE ").append(tableName).append(" SET ");
        for (String name : keys) {
            // Keys must be MessageColumn constant names such as "IsStarred", not column names like
            // "isstarred". Any other key makes valueOf throw IllegalArgumentException.
            MessageColumn column = MessageColumn.valueOf(name);
            switch (column) {
                case IsReceived:
                case IsEdited:
                case IsStarred:
                case IsCompressed:
                case IsDeleted:
                case Mark4Delete:
                    // Flag columns are written as 1 or 0 from getAsBoolean.
                    builder.append(column.getColumnName()).append("=").append(values.getAsBoolean(name) ? 1 : 0);
                    break;
                case LocalStatus:
                case Status:
                case ReviewStatus:
                    builder.append(column.getColumnName()).append("=").append(values.getAsInteger(name));
                    break;
                case Time:
                case LastEditTime:
                case ReadTime:
                case ExpireAt:
                    // Time columns take a millisecond long and store the text returned by
                    // SdkDatabaseUtil.formatTime, in quotes, matching how insertMessage stores
                    // times.
                    builder.append(column.getColumnName()).append("='").append(SdkDatabaseUtil.formatTime(values.getAsLong(name))).append("'");
                    break;
                default:
                    String value = values.getAsString(name);
                    // The message column goes through prepareKey, just as in insertMessage, so
                    // readRows can restore it with prepareValue.
                    if (MessageColumn.isBodyColumn(column)) {
                        value = SdkDatabaseUtil.prepareKey(value);
                    }
                    builder.append(column.getColumnName()).append("='").append(escape(value)).append("'");
            }
            builder.append(", ");
        }
        // Every key appends ", ", so the last two characters are always that separator and are
        // removed before WHERE.
        if (builder.length() >= 2) {
            builder.deleteCharAt(builder.length() - 1);
            builder.deleteCharAt(builder.length() - 1);
        }
        builder.append(" WHERE ");
        if (multiUser) {
            builder.append(MessageColumn.Username.getColumnName()).append("='").append(escape(username)).append("' AND ");
        }
        builder.append(MessageColumn.ImId.getColumnName()).append("='").append(escape(imId)).append("'");
        String sql = builder.toString();
        database.execSQL(sql);
        if (isInsert) {
            MessageStore2.getInstance().updateWithSql("update", tableName, sql);
        }

    }

    /**
     * Bumps the table version through SdkDatabaseUtil.updateDbVersion, then makes username the
     * scope for later queries, then runs MocaSchema.imTableSql against the database.
     */
    protected synchronized void switchUser(String username) {
        SdkDatabaseUtil.updateDbVersion(database, tableName, 1);
        this.username = username;
        database.execSQL(MocaSchema.imTableSql);
    }

    /**
     * Writes the review status ordinal and the reviewer for one message, then hands the same
     * UPDATE to MessageStore2.
     */
    protected synchronized void updateReviewStatus(String imId, MocaSettings.ReviewStatus status, String reviewerId) {
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE ").append(tableName).append(" SET ");
        builder.append(MessageColumn.ReviewStatus.getColumnName()).append("=").append(status.ordinal()).append(", ");
        builder.append(MessageColumn.ReviewBy.getColumnName()).append("='").append(escape(reviewerId)).append("'");
        builder.append(" WHERE ");
        if (multiUser) {
            builder.append(MessageColumn.Username.getColumnName()).append("='").append(escape(username)).append("' AND ");
        }
        builder.append(MessageColumn.ImId.getColumnName()).append("='").append(escape(imId)).append("'");
        String sql = builder.toString();
        database.execSQL(sql);
        MessageStore2.getInstance().updateWithSql("reviewstatus", tableName, sql);
    }

    /**
     * Deletes the row by imid, scoped to the user in multi-user mode, and applies the same where
     * clause and arguments in MessageStore2. When a record is known, its peer is then topped up.
     */
    protected synchronized void deleteMessage(String imId, DB_Common.ImRecord im) {
        String whereClause = MessageColumn.ImId.getColumnName() + "=?";
        List<String> params = new ArrayList<>();
        params.add(imId);
        if (multiUser) {
            whereClause = whereClause + " AND " + MessageColumn.Username.getColumnName() + "=?";
            params.add(username);
        }
        database.delete(tableName, whereClause, params.toArray(new String[0]));
        MessageStore2.getInstance().deleteWhere("delete", tableName, whereClause, params.toArray(new String[0]));
        if (im == null) {
            im = getMessageByImId(imId);
        }
        if (im == null) {
            return;
        }
        // An empty gid means a contact message, so the contact id in mobileno drives the top-up.
        // Otherwise the group is topped up.
        if (TextUtils.isEmpty(im.gid)) {
            topUpMessages(im.mobileno, null, null);
        } else {
            topUpMessages(null, im.gid, null);
        }
    }

    /**
     * Flags the listed messages as deleted and clears their text, keeping the rows. An empty list
     * returns at once.
     */
    public synchronized void markDeleted(String tag, List<String> imIds) {
        if (imIds.size() == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < imIds.size(); i++) {
            if (sb.length() != 0) {
                sb.append(", ");
            }
            sb.append("'").append(escape(imIds.get(i))).append("'");
        }
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE ").append(tableName).append(" SET ");
        builder.append(MessageColumn.IsDeleted.getColumnName()).append("=1").append(", ").append(MessageColumn.Message.getColumnName()).append("=''");
        builder.append(" WHERE ");
        if (multiUser) {
            builder.append(MessageColumn.Username.getColumnName()).append("='").append(escape(username)).append("' AND ");
        }
        builder.append(MessageColumn.ImId.getColumnName()).append(" IN (").append(sb.toString()).append(")");
        String sql = builder.toString();
        database.execSQL(sql);
    }

    /**
     * Sets or clears the starred flag on one message and forwards the same UPDATE to
     * MessageStore2.
     */
    protected synchronized void updateStarred(String imId, boolean isStarred) {
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE ").append(tableName).append(" SET ");
        builder.append(MessageColumn.IsStarred.getColumnName()).append("=").append(isStarred ? 1 : 0);
        builder.append(" WHERE ");
        if (multiUser) {
            builder.append(MessageColumn.Username.getColumnName()).append("='").append(escape(username)).append("' AND ");
        }
        builder.append(MessageColumn.ImId.getColumnName()).append("='").append(escape(imId)).append("'");

        String sql = builder.toString();
        database.execSQL(sql);
        MessageStore2.getInstance().updateWithSql("star", tableName, sql);
    }

    /**
     * Removes the listed rows by imid only, then sends the DELETE to MessageStore2. It then tops
     * up the given contact or group, or, when both are empty, each entry of mediaURLs read as a
     * 'g'-or-other prefixed target.
     */
    public synchronized void deleteByIds(List<String> imIds, String contact, String gid, List<String> mediaURLs) {
        if (imIds.size() == 0) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < imIds.size(); i++) {
            if (builder.length() != 0) {
                builder.append(", ");
            }
            builder.append("'").append(escape(imIds.get(i))).append("'");
        }
        String sql = String.format("DELETE FROM " + tableName + " WHERE " + MessageColumn.ImId.getColumnName() + " IN (%s);", builder.toString());

        database.execSQL(sql);
        MessageStore2.getInstance().updateWithSql("deletebyids", tableName, sql);
        topUpMessages(contact, gid, mediaURLs);
    }

    /**
     * Marks the given messages as read. A null or empty array does nothing. The UPDATE is also
     * forwarded to MessageStore2.
     */
    public synchronized void markAsRead(boolean isGroup, String[] imIds) {
        if (imIds == null || imIds.length == 0) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (String imId : imIds) {
            if (builder.length() != 0) {
                builder.append(", ");
            }
            builder.append("'").append(escape(imId)).append("'");
        }
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("UPDATE ").append(tableName).append(" SET ");
        // For groups, only the local status changes when the account's groupReadLocalOnly setting
        // is on. Otherwise status is set to Read as well. Group rows never get a read time.
        if (isGroup) {
            sqlBuilder.append(MessageColumn.LocalStatus.getColumnName()).append("=").append(MOCA_DIRECTION_STATUS.Read.ordinal());
            if (!MocaImpl.account.groupReadLocalOnly) {
                sqlBuilder.append(", ");
                sqlBuilder.append(MessageColumn.Status.getColumnName()).append("=").append(MOCA_DIRECTION_STATUS.Read.ordinal());
            }
        } else {
            // Contact messages get both statuses set to Read and a read time of now.
            sqlBuilder.append(MessageColumn.LocalStatus.getColumnName()).append("=").append(MOCA_DIRECTION_STATUS.Read.ordinal()).append(", ");
            sqlBuilder.append(MessageColumn.Status.getColumnName()).append("=").append(MOCA_DIRECTION_STATUS.Read.ordinal()).append(", ");
            sqlBuilder.append(MessageColumn.ReadTime.getColumnName()).append("='").append(SdkDatabaseUtil.formatTime(System.currentTimeMillis())).append("'");
        }

        sqlBuilder.append(" WHERE ");
        if (multiUser) {
            sqlBuilder.append(MessageColumn.Username.getColumnName()).append("='").append(escape(username)).append("' AND ");
        }
        sqlBuilder.append(MessageColumn.ImId.getColumnName()).append(" IN (").append(builder.toString()).append(")");

        String sql = sqlBuilder.toString();
        database.execSQL(sql);
        MessageStore2.getInstance().updateWithSql("markasread", tableName, sql);
    }

    /**
     * Writes one record as a new row and returns true when the insert reported a row id. When
     * ignoreExisting is false, an imid already present for the user makes it return false without
     * writing. Any exception also returns false.
     */
    protected synchronized boolean insertMessage(boolean ignoreExisting, DB_Common.ImRecord im, boolean isInsert) {
        try {
            if (!ignoreExisting && existsImId(im.imId)) {
                return false;
            }
            // Null peer, group and tag fields are stored as empty strings. This puts contact rows
            // under the empty-gid side of contactFilter.
            if (im.mobileno == null) {
                im.mobileno = "";
            }
            if (im.gid == null) {
                im.gid = "";
            }
            if (im.imTag == null) {
                im.imTag = "";
            }

            ContentValues values = new ContentValues();
            values.put(MessageColumn.ImId.getColumnName(), im.imId);
            values.put(MessageColumn.Username.getColumnName(), username);
            values.put(MessageColumn.GId.getColumnName(), im.gid);
            values.put(MessageColumn.IsReceived.getColumnName(), im.isReceived ? 1 : 0);
            values.put(MessageColumn.RUsername.getColumnName(), im.mobileno);
            values.put(MessageColumn.IsCompressed.getColumnName(), im.isCompressed);
            values.put(MessageColumn.Message.getColumnName(), SdkDatabaseUtil.prepareKey(im.message));
            values.put(MessageColumn.Type.getColumnName(), im.imType.ordinal());
            values.put(MessageColumn.Time.getColumnName(), SdkDatabaseUtil.formatTime(im.time));
            values.put(MessageColumn.IsEdited.getColumnName(), im.isEdited ? 1 : 0);
            // A lastEditTime of zero or less is stored as an empty string rather than a formatted
            // time.
            values.put(MessageColumn.LastEditTime.getColumnName(), im.lastEditTime > 0 ? SdkDatabaseUtil.formatTime(im.lastEditTime) : "");
            values.put(MessageColumn.LocalStatus.getColumnName(), im.localStatus.ordinal());
            values.put(MessageColumn.Status.getColumnName(), im.status.ordinal());
            values.put(MessageColumn.ReadTime.getColumnName(), SdkDatabaseUtil.formatTime(im.readTime));
            values.put(MessageColumn.IsStarred.getColumnName(), im.isStarred ? 1 : 0);
            // New rows always start with isdeleted 0, whatever the record says.
            values.put(MessageColumn.IsDeleted.getColumnName(), 0);
            values.put(MessageColumn.Mark4Delete.getColumnName(), im.isDeletedLocal ? 1 : 0);
            values.put(MessageColumn.ReviewStatus.getColumnName(), im.reviewStatus.ordinal());
            values.put(MessageColumn.ReviewBy.getColumnName(), im.reviewBy);
            values.put(MessageColumn.TrackId.getColumnName(), im.trackId);
            values.put(MessageColumn.Ttl.getColumnName(), im.imTag);
            values.put(MessageColumn.ExpireAt.getColumnName(), SdkDatabaseUtil.formatTimeOrDefault(im.expireTime, ""));

            long insertResult = database.insert(tableName, "", values);
            // Forwarding to MessageStore2 happens even if the local insert returned -1. The return
            // value reflects only the local insert.
            if (isInsert) {
                MessageStore2.getInstance().insertAndPrune("insert", tableName, values, im);
            }
            return insertResult != -1;
        } catch (Exception ex) {
        }
        return false;

    }

    /**
     * Selects incoming rows whose local status is Read while status is still Received, scoped to
     * the user in multi-user mode.
     */
    public synchronized List<DB_Common.ImRecord> getPendingReadMessages() {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM " + tableName + " WHERE ");
        if (multiUser) {
            builder.append(MessageColumn.Username.getColumnName()).append("='").append(escape(username)).append("' AND ");
        }
        builder.append(MessageColumn.IsReceived.getColumnName()).append("=1 AND ").append(MessageColumn.LocalStatus.getColumnName()).append("='").append(MOCA_DIRECTION_STATUS.Read.ordinal())
                .append("' AND ").append(MessageColumn.Status.getColumnName()).append("='").append(MOCA_DIRECTION_STATUS.Received.ordinal()).append("'");
        Cursor cursor = database.rawQuery(builder.toString(), null);
        List<DB_Common.ImRecord> list = queryRows("", cursor);
        DatabaseManager.closeCursor(cursor);
        return list;
    }

    /**
     * Deletes every row of one group and applies the same where clause in MessageStore2. No top-up
     * follows.
     */
    protected synchronized void deleteByGroupId(String gid) {
        String whereClause = MessageColumn.GId.getColumnName() + "=?";
        List<String> params = new ArrayList<>();
        params.add(gid);
        if (multiUser) {
            whereClause = whereClause + " AND " + MessageColumn.Username.getColumnName() + "=?";
            params.add(username);
        }
        database.delete(tableName, whereClause, params.toArray(new String[0]));
        MessageStore2.getInstance().deleteWhere("deletebygroupid", tableName, whereClause, params.toArray(new String[0]));
    }

    /**
     * Sets either the mark4delete or the isdeleted column to 1, depending on mark4Delete. In both
     * cases it clears the text and sets the local status to Read, so the message no longer counts
     * as unread.
     */
    protected synchronized void markMessageDeleted(String imId, boolean mark4Delete) {
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE ").append(tableName).append(" SET ");
        builder.append(mark4Delete ? MessageColumn.Mark4Delete.getColumnName() : MessageColumn.IsDeleted.getColumnName()).append(
                "=1, message='', ").append(MessageColumn.LocalStatus.getColumnName()).append("=").append(MOCA_DIRECTION_STATUS.Read.ordinal());
        builder.append(" WHERE ");
        if (multiUser) {
            builder.append(MessageColumn.Username.getColumnName()).append("='").append(escape(username)).append("' AND ");
        }
        builder.append(MessageColumn.ImId.getColumnName()).append("='").append(escape(imId)).append("'");
        String sql = builder.toString();
        database.execSQL(sql);
        MessageStore2.getInstance().updateWithSql("deleted", tableName, sql);

    }


    /**
     * Uses the username argument, not the current user, and deletes its rows even when multiUser
     * is false.
     */
    protected synchronized void deleteAllForUser(String username) {
        String whereClause = MessageColumn.Username.getColumnName() + "=?";
        String[] params = new String[]{username};
        database.delete(tableName, whereClause, params);
        MessageStore2.getInstance().deleteWhere("deleteall", tableName, whereClause, params);
    }

    /**
     * The tag argument is not used. Clearing the flag is required before later reads return
     * complete results.
     */
    public void setCancelled(String tag, boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Counts the user's rows. A tag of "p2p" adds the contact filter and "group" adds the group
     * filter. Any other tag, including null, counts every row.
     */
    protected synchronized int countByKind(String tag) {

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT(1) AS total FROM ");
        sql.append(tableName);
        String[] params = null;
        if (multiUser) {
            sql.append(" WHERE ");
            sql.append(MessageColumn.Username.getColumnName());
            sql.append("=?");
            params = new String[]{username};
        }
        if (tag != null && (tag.equals("p2p") || tag.equals("group"))) {
            // The first condition needs WHERE, which has already been written only in multi-user
            // mode.
            sql.append(multiUser ? " AND " : " WHERE ");
            sql.append(tag.equals("p2p") ? contactFilter : groupFilter);
        }

        long start = System.currentTimeMillis();
        Cursor cursor = database.rawQuery(sql.toString(), params);
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Loads every row for the user, oldest first, because ORDER BY time has no DESC.
     */
    protected synchronized List<DB_Common.ImRecord> getAllMessages() {
        long startTime = System.currentTimeMillis();
        String sql;
        Cursor cursor;
        if (multiUser) {
            sql = "SELECT * FROM " + tableName + " WHERE " + MessageColumn.Username.getColumnName() + "=? ORDER BY " + MessageColumn.Time.getColumnName();
            cursor = database.rawQuery(sql, new String[]{username});
        } else {
            sql = "SELECT * FROM " + tableName + " ORDER BY " + MessageColumn.Time.getColumnName();
            cursor = database.rawQuery(sql, null);
        }

        List<DB_Common.ImRecord> rows = queryRows("", cursor);
        DatabaseManager.closeCursor(cursor);
        return rows;
    }

    /**
     * Selects rows that have both a ttl and an expireat value, meaning neither is NULL or empty.
     */
    protected synchronized List<DB_Common.ImRecord> getExpirableMessages() {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM " + tableName + " WHERE ");
        if (multiUser) {
            builder.append(MessageColumn.Username.getColumnName()).append("='").append(escape(this.username)).append("' AND ");
        }
        builder.append(MessageColumn.Ttl.getColumnName()).append(" IS NOT NULL AND ").append(MessageColumn.Ttl.getColumnName()).append(" != ''");
        builder.append(" AND ").append(MessageColumn.ExpireAt.getColumnName()).append(" IS NOT NULL AND ").append(MessageColumn.ExpireAt.getColumnName()).append(" != ''");
        Cursor cursor = database.rawQuery(builder.toString(), null);
        List<DB_Common.ImRecord> list = queryRows("", cursor);
        DatabaseManager.closeCursor(cursor);
        return list;
    }

    /**
     * Empty ids return false without a query. LIMIT 1 stops at the first match.
     */
    protected synchronized boolean existsImId(String imId) {
        if (TextUtils.isEmpty(imId)) {
            return false;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT imid FROM " + tableName + " WHERE ");
        if (multiUser) {
            builder.append(MessageColumn.Username.getColumnName()).append("=? AND ");
        }
        builder.append(MessageColumn.ImId.getColumnName()).append("=?").append(" LIMIT 1");

        Cursor cursor = database.rawQuery(builder.toString(), multiUser ? new String[]{username, imId} : new String[]{imId});
        boolean duplicate = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                duplicate = true;
            }
            cursor.close();
        }
        return duplicate;
    }

    /**
     * Returns the first matching record, or null when the id is empty or not stored for the user.
     */
    protected synchronized DB_Common.ImRecord getMessageByImId(String imId) {
        if (TextUtils.isEmpty(imId)) {
            return null;
        }
        String plainQuery = "SELECT * FROM " + tableName + " WHERE ";
        if (multiUser) {
            plainQuery += MessageColumn.Username.getColumnName() + "=? AND ";
        }
        plainQuery += MessageColumn.ImId.getColumnName() + "=?";

        String[] params = multiUser ? new String[]{username, imId} : new String[]{imId};
        Cursor cursor = database.rawQuery(plainQuery, params);
        List<DB_Common.ImRecord> list = queryRows("", cursor);
        DatabaseManager.closeCursor(cursor);
        return list.size() != 0 ? list.get(0) : null;
    }

    /**
     * Selects outgoing work that has not completed: rows whose status is Queued, Sending or
     * UiFailed.
     */
    protected synchronized List<DB_Common.ImRecord> getQueuedMessages() {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM " + tableName + " WHERE ");
        if (multiUser) {
            sql.append(MessageColumn.Username.getColumnName()).append("=? AND ");
        }
        sql.append("(");
        sql.append(MessageColumn.Status.getColumnName()).append(" = '").append(MOCA_DIRECTION_STATUS.Queued.ordinal()).append("'");
        sql.append(" OR ");
        sql.append(MessageColumn.Status.getColumnName()).append(" = '").append(MOCA_DIRECTION_STATUS.Sending.ordinal()).append("'");
        sql.append(" OR ");
        sql.append(MessageColumn.Status.getColumnName()).append(" = '").append(MOCA_DIRECTION_STATUS.UiFailed.ordinal()).append("'");
        sql.append(")");

        Cursor cursor = database.rawQuery(sql.toString(), multiUser ? new String[]{username} : null);
        List<DB_Common.ImRecord> list = queryRows("", cursor);
        DatabaseManager.closeCursor(cursor);
        return list;
    }

    /**
     * Reads the distinct usernames in the table. multiUser stays true only when there is more than
     * one. Example: rows only under "u1" turn it off, so later queries drop the username clause. A
     * null cursor leaves the flag as it was.
     */
    protected synchronized void refreshMultiUserFlag() {
        String sql = "SELECT DISTINCT " + MessageColumn.Username.getColumnName() + " FROM " + tableName;
        Cursor cursor = database.rawQuery(sql, null);
        List<String> usernames = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(0);
                    usernames.add(name);
                } while (cursor.moveToNext());
            }
            cursor.close();
            this.multiUser = usernames.size() > 1;
        }
    }

    /**
     * Maps each stored column to its SQL name. readRows switches over these constants, and
     * updateValues looks them up by constant name.
     */
    protected enum MessageColumn {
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

        private MessageColumn(String name) {
            this.columnName = name;
        }

        /**
         * Private to the enum, but the enclosing class can still call it because Java lets nested
         * types share private members.
         */
        private String getColumnName() {
            return columnName;
        }

        /**
         * Only the message column counts as a body column, which is why updateValues runs it
         * through prepareKey.
         */
        private static boolean isBodyColumn(MessageColumn column) {
            return column == MessageColumn.Message;
        }

    }
}
