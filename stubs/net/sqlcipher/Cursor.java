/*
 * Stand-in for SQLCipher's Cursor (test and start runs only): the cursor of the sqlcipher
 * stand-in, an android.database.Cursor as the real one is.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
