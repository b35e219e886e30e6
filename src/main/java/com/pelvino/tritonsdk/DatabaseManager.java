/*
 * Opens the app's SQLCipher database and connects every per-table store to the shared static
 * connection. openDatabase must succeed first, because switchUser, notifyKeyChanged and
 * upgradeDatabase return without effect while isOpen is false. switchUser initializes each store
 * singleton, gives it the new username, then asks the stores that track several owners to
 * recompute their flags. notifyKeyChanged and reload remove one user's rows from every store.
 */
package com.pelvino.tritonsdk;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

final class DatabaseManager {
    private static final String TAG = "e";

    protected static final String DB_NAME = MocaImpl.appName.toLowerCase() + "_db";

    private static SQLiteDatabase database;

    /**
     * Stays -1 until openDatabase records the database file's length.
     */
    private static long databaseSize = -1;
    protected static long getDatabaseSize() {
        return databaseSize;
    }

    /**
     * Kept per manager instance, while the database connection it guards is static and shared.
     */
    private boolean isOpen = false;

    private static String defaultUsername = "";
    private String currentUsername = "";

    public DatabaseManager() {
    }

    /**
     * Skips null or already-closed cursors, so the stores can call it after reading without
     * checking.
     */
    public static synchronized void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    protected static synchronized void prepareUser(String username) {
    }

    protected static synchronized void releaseUser(String username) {
    }

    /**
     * The username is recorded only once the database is open, so a call made while it is closed
     * does not keep a later call for the same user from switching the stores.
     */
    protected synchronized void switchUser(MocaCommon.UserProfile profile) {
        // Switching to the user already recorded does nothing; the stores are not re-initialized.
        if (currentUsername.equals(profile.userId))
            return;

        if (!isOpen) {
            return;
        }

        currentUsername = profile.userId;
        String username = profile.getUserId();

        // Each init builds its singleton only once, so later switches reuse the first database
        // handed in and only change the username.
        NotificationSettingsTable.init(database);
        NotificationSettingsTable.getInstance().resetForUser(username);

        GroupStore.init(database);
        GroupStore.getInstance().setUsername(username);

        ContactDatabase.init(database);
        ContactDatabase.getInstance().switchUser(username);

        ConversationStore.init(database);
        ConversationStore.getInstance().setUsername(username);


        MessageStore.init(database);
        MessageStore.getInstance().switchUser(username);

        MessageStore2.init(database);
        MessageStore2.getInstance().setUsername(username);

        RecentContactCache.init(database);
        RecentContactCache.getInstance().open(username);

        FileCache.init(database);
        FileCache.getInstance().open(username);

        SubscriptionTable.init(database);
        SubscriptionTable.getInstance().resetForUser(username);


        ChannelMessageCache.init(database);
        ChannelMessageCache.getInstance().open(username);


        MyStatusMoreInfoTable.init(database);
        MyStatusMoreInfoTable.getInstance().resetForUser(username);


        long endTime = System.currentTimeMillis();

        // The flags are refreshed only after setUsername has run on every store. For example,
        // ConversationStore.refreshUserScope counts the distinct owners in its table.
        ContactDatabase.getInstance().refreshUserFlag();
        MessageStore.getInstance().refreshMultiUserFlag();
        ConversationStore.getInstance().refreshUserScope();
        MessageStore2.getInstance().updateMultiUser();

        long endTimeFlag = System.currentTimeMillis();
    }

    /**
     * Removes every row of one user across all stores. It relies on UserTable having been
     * initialized by upgradeDatabase and the other stores by switchUser, since getInstance returns
     * null before init.
     */
    protected synchronized void notifyKeyChanged(String username) {
        if (TextUtils.isEmpty(username)) return;
        if (!isOpen)  return;


        UserTable.getInstance().delete(username);

        NotificationSettingsTable.getInstance().deleteByUsername(username);
        GroupStore.getInstance().deleteByUsername(username);
        ContactDatabase.getInstance().deleteByUsername(username);
        ConversationStore.getInstance().deleteByUsername(username);
        MessageStore.getInstance().deleteAllForUser(username);
        RecentContactCache.getInstance().deleteByUser(username);
        FileCache.getInstance().deleteByUser(username);
        SubscriptionTable.getInstance().deleteByUsername(username);

        ChannelMessageCache.getInstance().deleteByUser(username);

        MyStatusMoreInfoTable.getInstance().deleteByUsername(username);
    }

    public boolean openDatabase(Context context, String password, SQLiteDatabaseHook hook) {
        File dbFile = context.getDatabasePath(DB_NAME);
        // The size is read before opening, so it reflects the file as it was on disk; File.length
        // gives 0 when the file does not exist.
        databaseSize = dbFile.length();

        try {
            database = SQLiteDatabase.openOrCreateDatabase(
                dbFile.getAbsolutePath(),
                password,
                null,
                hook
            );
            isOpen = true;
        }
        catch (Exception e) {
        }

        // Without a caller-supplied hook, retry with the SDK's default hook
        if (!isOpen && hook == null) {
            // A failed open leaves isOpen false, so this second attempt runs only when the first
            // one failed.
            try {
                hook = SdkDatabaseUtil.getDefaultDatabaseHook();
                database = SQLiteDatabase.openOrCreateDatabase(
                        dbFile.getAbsolutePath(),
                        password,
                        null,
                        hook
                );
                isOpen = true;
            }
            catch (Exception e) {
            }
        }
        // isOpen is never cleared in this class, so one successful open keeps the other methods
        // active.
        return isOpen;
    }

    /**
     * This is where UserTable gets initialized and its table created.
     */
    protected synchronized void upgradeDatabase() {
        if (!isOpen)
            return;


        // The version is forced to 2 whatever it was before, and then the UserTable store is set
        // up.
        if (database.getVersion() != 2) {
            database.setVersion(2);
        }
        UserTable.init(database);
        UserTable.getInstance().createTable();
    }

    protected synchronized void reload() {
        // Deletes the current user's rows but leaves currentUsername unchanged, so a later
        // switchUser for the same user returns early. An empty currentUsername makes this a no-op.
        notifyKeyChanged(currentUsername);
    }
}
