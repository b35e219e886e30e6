package com.pelvino.tritonsdk;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public class SdkDatabaseUtil {

    private static final String TAG = "q";
    /**
     * Shared by the two format methods; resetDateFormat swaps it for one built with the default
     * locale at that moment.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    protected static SQLiteDatabaseHook getDefaultDatabaseHook() {
        return new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase database) {
            }

            @Override
            public void postKey(SQLiteDatabase database) {
                try {
                    database.rawExecSQL("PRAGMA cipher_compatibility=3;");
                    database.rawExecSQL("PRAGMA cipher_page_size = 1024;");
                    database.rawExecSQL("PRAGMA kdf_iter = 64000;");
                    database.rawExecSQL("PRAGMA cipher_hmac_algorithm = HMAC_SHA1;");
                    database.rawExecSQL("PRAGMA cipher_kdf_algorithm = PBKDF2_HMAC_SHA1;");
                } catch (Exception e) {
                    throw e;
                }
            }
        };
    }

    /**
     * Writes version under the key scdbver + "ver" only when the stored value is lower, so the value
     * only ever rises. For example, stored 2 and version 3 gives 3, while stored 3 and version 2 leaves 3.
     */
    public static void updateDbVersion(SQLiteDatabase database, String scdbver, int version) {
        String key = scdbver + "ver";
        int storedVersion = PrefsStore.readInt(key, version);
        if (storedVersion < version) {
            PrefsStore.putInt(key, version);
        }
    }

    /**
     * Returns the cached version once it is non-empty. Otherwise, given a context and a non-empty
     * key, an existing database file is opened only so the hook can run; a missing file gives a
     * fixed version, and a failed open keeps the previous value. The result is trimmed, and null
     * becomes an empty string.
     */
    protected static String getCipherVersion(Context context, String key) {
        if (!TextUtils.isEmpty(cipherVersion)) {
            return cipherVersion;
        }
        if (context != null && !TextUtils.isEmpty(key)) {
            if (!MocaImpl.forceReconnect) {
                PrefsStore.getString("scdbver", "");
            }
            SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
                @Override
                public void preKey(SQLiteDatabase database) {
                    Cursor cursor = database.rawQuery("PRAGMA cipher_version", (String[]) null);
                    String version = "";
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            version = cursor.getString(0);
                        }
                        cursor.close();
                    }
                    // Writes the static field directly, which is how the detected version leaves
                    // the anonymous hook.
                    SdkDatabaseUtil.cipherVersion = version;
                }

                @Override
                public void postKey(SQLiteDatabase database) {
                    Cursor cursor = database.rawQuery("PRAGMA cipher_version", (String[]) null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            cursor.getString(0);
                        }
                        cursor.close();
                    }
                }
            };
            try {
                File databasePath = context.getDatabasePath(DatabaseManager.DB_NAME);
                if (databasePath.exists()) {
                    SQLiteDatabase database = SQLiteDatabase.openDatabase(databasePath.getAbsolutePath(), key, null, 0, hook);
                    database.close();
                } else {
                    cipherVersion = "4.4.2 community"; // database not created yet
                }
            } catch (Exception e) {
            }
            String version = cipherVersion;
            if (version == null) {
                cipherVersion = "";
            } else {
                cipherVersion = version.trim();
            }
            return cipherVersion;
        }
        return cipherVersion;
    }

    /**
     * Returns null when no compatibility hook is needed. A dbts of -1 never gets a hook; it only
     * stores the detected version under "scdbver" when nothing is stored yet. A detected version
     * starting with "3." also returns null.
     */
    protected static SQLiteDatabaseHook getDatabaseHook(Context context, long dbts, String key) {
        SQLiteDatabaseHook hook = null;
        String cipherVersion = getCipherVersion(context, key);
        String cachedCipherVersion = PrefsStore.getString("scdbver", "");
        if (dbts == -1) {
            if (TextUtils.isEmpty(cachedCipherVersion) && !TextUtils.isEmpty(cipherVersion)) {
                PrefsStore.putString("scdbver", cipherVersion);
            }
        } else if (!cipherVersion.startsWith("3.")) {
            Calendar cutoff = Calendar.getInstance();
            // With nothing stored yet, a database older than the cutoff is recorded as "3.5.9", so
            // later calls treat it as 3.x.
            if (TextUtils.isEmpty(cachedCipherVersion) && !TextUtils.isEmpty(cipherVersion)) {
                // databases created before this date are marked as 3.x
                cutoff.set(2021, Calendar.MARCH, 11, 23, 59);
                if (dbts < cutoff.getTimeInMillis()) {
                    PrefsStore.putString("scdbver", "3.5.9");
                }
            }
            // only a known 4.x database created after this date needs no compatibility hook
            cutoff.set(2021, Calendar.MARCH, 11, 23, 59);
            // The cutoff is set again because the earlier set runs only inside the if. A stored ""
            // gives the hook whatever dbts is; a stored "4.4.2" with dbts after the cutoff gives
            // null, and with dbts before it gives the hook.
            if (TextUtils.isEmpty(cachedCipherVersion) || cachedCipherVersion.startsWith("3.")
                    || dbts < cutoff.getTimeInMillis()) {
                hook = getDefaultDatabaseHook();
            }
        }
        return hook;
    }

    /**
     * An empty value means the version is not known yet and makes the next getCipherVersion call
     * detect it again.
     */
    private static String cipherVersion = "";

    protected static String prepareKey(String key) {
        return StringUtils.escapeKey(key);
    }

    protected static String prepareValue(String value) {
        return StringUtils.escapeValue(value);
    }

    /**
     * Uses a fresh formatter on each call. Returns def for null, blank or "-1" text and for text
     * that fails to parse, such as "abc".
     */
    protected static long parseTimestamp(String timestamp, long def) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            if (!TextUtils.isEmpty(timestamp) && timestamp.trim().length() != 0 && !timestamp.equals("-1")) {
                Date date = sdf.parse(timestamp);
                if (date != null) {
                    return date.getTime();
                }
            }
            return def;
        } catch (Exception unused) {
            return def;
        }
    }

    /**
     * Any time of 0 or below formats the current time instead.
     */
    protected static String formatTime(long time) {
        if (time > 0) {
            return dateFormat.format(new Date(time));
        }
        return dateFormat.format(new Date());
    }

    /**
     * time of 1 or below returns def, so 1 is treated as unset here but not in formatTime.
     */
    protected static String formatTimeOrDefault(long time, String def) {
        if (time <= 1) {
            return def;
        }
        return dateFormat.format(new Date(time));
    }

    /**
     * Later format calls use the default locale as it stands when this runs.
     */
    public static void resetDateFormat() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    }
}
