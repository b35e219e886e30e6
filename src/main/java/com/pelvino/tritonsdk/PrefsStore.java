/*
 * Wraps two private SharedPreferences files: a legacy one named after the package and a second
 * with "sdk" appended to that name. Every write goes to the second file, under the key with "sdk"
 * in front. Reads check that prefixed key first; on a miss they take the legacy value or the
 * default and, when migrating, delete the legacy key and copy the value into the second file. Any
 * exception while reading returns the caller's default.
 */
package com.pelvino.tritonsdk;

import android.content.Context;
import android.content.SharedPreferences;

final class PrefsStore {
  public static final String TAG = "av";
  private static Context appContext;
  private static SharedPreferences prefs;
  private static SharedPreferences sdkPrefs;

  private PrefsStore() {
  }

  /**
   * Must run before any other method, since both preference files stay null until then.
   */
  protected static void init(Context context) {
    appContext = context;
    prefs = appContext.getSharedPreferences(appContext.getPackageName(), Context.MODE_PRIVATE);
    sdkPrefs = appContext.getSharedPreferences(appContext.getPackageName() + "sdk", Context.MODE_PRIVATE);
  }

  /**
   * Clears both the plain and the prefixed key from both files, so a removed value cannot come
   * back through a later migration.
   */
  public static void remove(String name) {
    android.content.SharedPreferences.Editor editor = prefs.edit();
    editor.remove("sdk" + name);
    editor.remove(name);
    editor.apply();
    android.content.SharedPreferences.Editor editorSdk = sdkPrefs.edit();
    editorSdk.remove("sdk" + name);
    editorSdk.remove(name);
    editorSdk.apply();
  }

  protected static int readInt(String name, int defValue) {
    int value;
    try {
      if (sdkPrefs.contains("sdk" + name)) {
        value = sdkPrefs.getInt("sdk" + name, defValue);
        return value;
      }
      value = prefs.getInt(name, defValue);
      // Migration always runs here: even when the legacy key is missing, the default is written to
      // the second file, so later reads return it without looking at the legacy file.
      prefs.edit().remove(name).apply();
      putInt(name, value);
    } catch (Exception e) {
      return defValue;
    }
    return value;
  }

  protected static void putInt(String name, int value) {
    android.content.SharedPreferences.Editor editor = sdkPrefs.edit();
    editor.putInt("sdk" + name, value);
    editor.apply();
  }

  protected static long readLong(boolean doMigration, String name, long defValue) {
    long value;
    try {
      if (sdkPrefs.contains("sdk" + name)) {
        value = sdkPrefs.getLong("sdk" + name, defValue);

        return value;
      } else {
        value = prefs.getLong(name, defValue);
        // With doMigration false, the legacy value is returned but left in place, so the next read
        // looks it up there again.
        if (doMigration) {
          prefs.edit().remove(name).apply();
          putLong(name, value);
        }
      }
    } catch (Exception e) {
      return defValue;
    }
    return value;
  }

  protected static long getLong(String key, long defaultValue) {
    return readLong(true, key, defaultValue);
  }

  protected static void putLong(String name, long value) {
    android.content.SharedPreferences.Editor editor = sdkPrefs.edit();
    editor.putLong("sdk" + name, value);
    editor.apply();
  }

  protected static String readString(boolean doMigration, String key, String defaultValue) {
    String value;
    try {
      if (sdkPrefs.contains("sdk" + key)) {
        value = sdkPrefs.getString("sdk" + key, defaultValue);

        return value;
      } else {
        value = prefs.getString(key, defaultValue);

        if (doMigration) {
          prefs.edit().remove(key).apply();
          putString(key, value);
        }
      }
    } catch (Exception e) {
      return defaultValue;
    }
    return value;
  }

  protected static String getString(String key, String defaultValue) {
    return readString(true, key, defaultValue);
  }

  protected static void putString(String key, String value) {
    android.content.SharedPreferences.Editor editor = sdkPrefs.edit();
    // Concatenation turns null into the text "null", so a null value is stored and later read back
    // as "null", not as the default.
    editor.putString("sdk" + key, "" + value);
    editor.apply();
  }

  protected static boolean readBoolean(String key, boolean defaultValue) {
    boolean value;
    try {
      if (sdkPrefs.contains("sdk" + key)) {
        value = sdkPrefs.getBoolean("sdk" + key, defaultValue);

        return value;
      } else {
        // A legacy entry of another type makes getBoolean throw, and the catch returns the default
        // without migrating.
        value = prefs.getBoolean(key, defaultValue);
        prefs.edit().remove(key).apply();
        putBoolean(key, value);
      }
    } catch (Exception e) {
      return defaultValue;
    }
    return value;
  }

  protected static void putBoolean(String key, boolean value) {
    android.content.SharedPreferences.Editor editor = sdkPrefs.edit();
    editor.putBoolean("sdk" + key, value);
    editor.apply();
  }
}
