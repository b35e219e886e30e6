/*
 * Stand-in for SQLCipher's SQLiteDatabaseHook (test and start runs only): called around keying,
 * as the real library does.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
