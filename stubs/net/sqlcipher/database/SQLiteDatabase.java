/*
 * Stand-in for SQLCipher's SQLiteDatabase (test and start runs only). SQLCipher's native
 * libraries do not load on these machines, so this class hands every call on to
 * android.database.sqlite.SQLiteDatabase, without encryption: the password is not used and the
 * cipher PRAGMAs that the hooks run are ones SQLite ignores.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

/**
 * Wraps a platform database opened from the path and flags, forwarding each method to it and
 * wrapping query results so they also satisfy the SQLCipher cursor interface.
 */
public class SQLiteDatabase {

    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Does nothing here; SQLCipher's own loadLibs loads its native libraries.
     */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory,
            SQLiteDatabaseHook hook) {
        return open(path, android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY, hook);
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags,
            SQLiteDatabaseHook hook) {
        return open(path, flags, hook);
    }

    private static SQLiteDatabase open(String path, int flags, SQLiteDatabaseHook hook) {
        SQLiteDatabase database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
        if (hook != null) {
            // preKey and postKey run back to back, with nothing keyed between them.
            hook.preKey(database);
            hook.postKey(database);
        }
        return database;
    }

    public void close() {
        db.close();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] args) {
        db.execSQL(sql, args);
    }

    /** Statements that return rows (the cipher PRAGMAs) go through a query. */
    public void rawExecSQL(String sql) {
        db.rawQuery(sql, null).close();
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] args) {
        return new StandInCursor(db.rawQuery(sql, args));
    }

    public net.sqlcipher.Cursor rawQuery(String sql, Object[] args) {
        String[] strings = null;
        if (args != null) {
            strings = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                strings[i] = args[i] == null ? null : String.valueOf(args[i]);
            }
        }
        return rawQuery(sql, strings);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return db.insertOrThrow(table, nullColumnHack, values);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    private static final class StandInCursor extends CursorWrapper implements net.sqlcipher.Cursor {
        StandInCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
