/*
 * Keeps settings and small per-account state in one SharedPreferences file named after the
 * package, plus Java-serialized files for the in-memory reminder, group-flag, unread-count and URL
 * maps. Most keys get a prefix: the "global" accessors use MainActivity.lastScreenTitle, and the
 * "scoped" ones use the current account's mobileNo when isAccScoped is true. A value is therefore
 * found only by a getter that builds the same prefix. initPrefs must run before anything touches
 * prefs; the getters that take a default catch any exception and return that default instead. The
 * maps are filled by the load methods and written back to disk after each change.
 */
package com.pelvino.triton.apputils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.pelvino.triton.AppController;
import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.RegistrationFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppPrefs {
	/**
	 * Guards startSession so the login times are written once per process until endSession resets
	 * it.
	 */
	private static boolean sessionStarted;
	/**
	 * Set to true by startSession when no first-login time was stored; no method here sets it back
	 * to false.
	 */
	private static boolean firstLaunch;

	private static HashMap<String, Integer> unreadCounts = new HashMap<String, Integer>();
	/**
	 * Flag per unit id, persisted to ".group.dat"; loadGroupFlags replaces the whole map.
	 */
	private static HashMap<String, Boolean> groupFlags = new HashMap<String, Boolean>();
	/**
	 * Maps an account mobileNo to the meeting ids that have reminders, persisted to
	 * ".remainder.dat".
	 */
	private static HashMap<String, List<String>> reminders = new HashMap<String, List<String>>();
	/**
	 * Message id to (chat key, url) pairs in insertion order; once a put makes size exceed 250,
	 * the oldest entry is dropped. For example, adding a 251st new id evicts the first id
	 * inserted, while re-putting an existing id keeps its place.
	 */
	private static LinkedHashMap<String, ChatHelper.NavEntry<String, String>> urlCache = new LinkedHashMap<String, ChatHelper.NavEntry<String, String>>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, ChatHelper.NavEntry<String, String>> eldest) {
			return size() > 250;
		}
	};

	private static SharedPreferences prefs;

	/**
	 * The caller picks the prefix, e.g. prefix "p" and key "x" read "px".
	 */
	public static int getIntWithPrefix(String key, int defaultValue, String prefix) {
		String prefixedKey = prefix + key;

		int ret = defaultValue;
		try {
			ret = prefs.getInt(prefixedKey, defaultValue);
		} catch (Exception ex) {
		}
		return ret;
	}

	/**
	 * Besides a null prefs, the catch also covers a stored value of another type, for which
	 * SharedPreferences throws ClassCastException; either way the default comes back.
	 */
	public static boolean getBooleanPref(String key, boolean defaultValue) {
		String k = MainActivity.lastScreenTitle + key;
		boolean ret = defaultValue;
		try {
			ret = prefs.getBoolean(k, defaultValue);
		} catch (Exception ex) {
		}
		return ret;
	}

	/**
	 * MainActivity.accountInfo is dereferenced outside the try, so it must be set whenever
	 * isAccScoped is true.
	 */
	public static int getScopedInt(String key, int defaultValue, boolean isAccScoped) {
		String k = isAccScoped ? MainActivity.accountInfo.mobileNo + key : key;
		int ret = defaultValue;
		try {
			ret = prefs.getInt(k, defaultValue);
		} catch (Exception ex) {
		}
		return ret;
	}

	/**
	 * Returns a boxed value, but never null.
	 */
	public static Integer getGlobalInt(String key, int defaultValue) {
		String k = MainActivity.lastScreenTitle + key;
		int ret = defaultValue;
		try {
			ret = prefs.getInt(k, defaultValue);
		} catch (Exception ex) {
		}
		return ret;
	}

	public static long getLongPref(String key, long defaultValue) {
		String k = MainActivity.lastScreenTitle + key;
		long ret = defaultValue;
		try {
			ret = prefs.getLong(k, defaultValue);
		} catch (Exception ex) {
		}
		return ret;
	}

	/**
	 * Same key rule as getScopedInt, with String values.
	 */
	public static String getStringScoped(String key, String defaultValue, boolean isAccScoped) {
		String k = isAccScoped ? MainActivity.accountInfo.mobileNo + key : key;

		String ret = defaultValue;
		try {
			ret = prefs.getString(k, defaultValue);
		} catch (Exception ex) {
		}
		return ret;
	}

	/**
	 * Only the first call opens the private, package-named file; later calls keep that instance.
	 */
	public static void initPrefs(Context ctx) {
		if (prefs == null) {
			prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		}
	}
	/**
	 * A missing or unreadable file, or content that is not a HashMap, yields an empty map; the
	 * cast does not check the key or value types.
	 */
	public static void loadReminders() {
		Object content = readObjectFile(".remainder.dat");
		reminders = (content instanceof HashMap) ? (HashMap) content : new HashMap<String, List<String>>();
	}
	public static void loadGroupFlags() {
		Object content = readObjectFile(".group.dat");
		groupFlags = (content instanceof HashMap) ? (HashMap) content : new HashMap<String, Boolean>();
	}

	public static boolean isFirstLaunch() {
		return firstLaunch;
	}

	public static String getGlobalString(String key, String defaultVal) {
		String k = MainActivity.lastScreenTitle + key;
		String ret = defaultVal;
		try {
			ret = prefs.getString(k, defaultVal);
		} catch (Exception ex) {
		}
		return ret;
	}

	/**
	 * Reads object from file according to indicated file name. Returns null if file doesn't exist.
	 */
	public static Object readObjectFile(String filePath) {
		Object obj = null;
		try {
			// From here on, filePath is the resolved path, and that is the path the catch deletes.
			filePath = AppUtils.resolveFilePath(filePath);

			File file = new File(filePath);

			// A missing file returns null and deletes nothing.
			if (file.exists()) {
				byte[] bytes = readFileBytes(file).toByteArray();

				ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
				ObjectInputStream ois = new ObjectInputStream(bis);

				obj = ois.readObject();

				ois.close();
			}

		} catch (Exception e) {
			// Any failure while reading or deserializing removes the file, so the next call sees
			// no file and returns null.
			FileUtils2.deleteFile(filePath);
		}

		return obj;
	}

	/**
	 * Copies in 1024-byte chunks; on an error it returns what was read so far. An empty result
	 * makes the ObjectInputStream constructor throw, which leads readObjectFile to delete the
	 * file.
	 */
	private static ByteArrayOutputStream readFileBytes(File file) {
		ByteArrayOutputStream result = new ByteArrayOutputStream();

		try {
			byte[] buf = new byte[1024];
			FileInputStream fis = new FileInputStream(file);

			int n;
			while ((n = fis.read(buf)) != -1) {
				result.write(buf, 0, n);
			}

			fis.close();

		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * A null or empty key is ignored; otherwise the lastScreenTitle-prefixed key is removed.
	 */
	public static void removePref(String keyWithoutPrefix) {
		if (!TextUtils.isEmpty(keyWithoutPrefix)) {
			String key = MainActivity.lastScreenTitle + keyWithoutPrefix;
			Editor ed = prefs.edit().remove(key);
			ed.apply();
			ed.commit();
		}
	}

	/**
	 * Removes every key in the file, across all prefixes and accounts.
	 */
	public static void clearPrefs() {
		prefs.edit().clear().apply();
	}

	/**
	 * For the current account, every reminder id absent from fbEvents goes to
	 * cancelAndRemoveMeeting. Example: reminders [a, b, c] with fbEvents [b] cancel a and c. An
	 * empty fbEvents returns first, so it cancels nothing.
	 */
	public static void removeStaleReminders(ArrayList<String> fbEvents) {
		if (fbEvents.size() == 0)
			return;

		List<String> favList = reminders.get(MainActivity.accountInfo.mobileNo);
		if (favList == null)
			return;

		for (int i = 0; i < favList.size(); i++) {
			String id = favList.get(i);
			if (!fbEvents.contains(id)) {
				AppController.getInstance().cancelAndRemoveMeeting(id);
			}
		}
	}

	/**
	 * Returns early only when no account has reminders; otherwise it saves even when meetingId was
	 * not in the list.
	 */
	public static void removeReminder(String meetingId) {
		if (reminders.size() == 0)
			return;

		List<String> favList = reminders.get(MainActivity.accountInfo.mobileNo);
		if (favList != null && favList.contains(meetingId)) {
			favList.remove(meetingId);
			reminders.put(MainActivity.accountInfo.mobileNo, favList);
		}

		saveReminders();
	}

	/**
	 * Reads the account's JSON object of chat key to Long; the default "{}" gives an empty map, as
	 * does a null prefs. Any exception ends the loop and returns the entries gathered before it.
	 */
	public static HashMap<String, Long> getClearedChats() {
		HashMap<String, Long> ret = new HashMap<>();
		try {
			if (prefs != null) {
				String json = prefs.getString("CLEARED_CHATS_LIST_OF_" + MainActivity.accountInfo.mobileNo, new JSONObject().toString());
				if (json == null)
					return ret;

				JSONObject jObj = new JSONObject(json);
				Iterator<String> iterator = jObj.keys();
				String key;
				while (iterator.hasNext()) {
					key = iterator.next();
					Long value = (Long) jObj.get(key);
					ret.put(key, value);
				}
			}

		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Written under the same per-account key that getClearedChats reads.
	 */
	public static void saveClearedChats(Map<String, Long> clearedChats) {
		Editor edit = prefs.edit();
		JSONObject jObj = new JSONObject(clearedChats);
		String json = jObj.toString();
		edit.putString("CLEARED_CHATS_LIST_OF_" + MainActivity.accountInfo.mobileNo, json);
		edit.apply();
	}

	public static void saveMeetingDeleteTime(long meetingDeleteTime) {
		Editor edit = prefs.edit();
		edit.putLong("S_MEETING_DELETE_TIME", meetingDeleteTime);
		edit.apply();
	}

	/**
	 * -1 means no delete time was ever saved.
	 */
	public static long getMeetingDeleteTime() {
		return prefs.getLong("S_MEETING_DELETE_TIME", -1);
	}

	/**
	 * -1 is the sentinel startSession uses to detect a first launch.
	 */
	public static long getFirstLoginTime() {
		return prefs.getLong("flgnat", -1);
	}

	private static void saveGroupFlags() {
		// An empty map is passed as null, so writeObjectFile only deletes the file; loadGroupFlags
		// then gets an empty map back.
		Object val = AppPrefs.groupFlags.size() == 0 ? null : groupFlags;
		writeObjectFile(".group.dat", val);
	}

	public static void saveGuestLogin(boolean isGuest) {
		Editor edit = prefs.edit();
		edit.putBoolean("LAST_LOGIN_GUSET", isGuest);
		edit.apply();
	}

	public static boolean isGuestLogin() {
		return prefs.getBoolean("LAST_LOGIN_GUSET", false);
	}

	public static void saveLocation(String lat, String lon) {
		Editor edit = prefs.edit();
		edit.putString("lat", lat);
		edit.putString("lng", lon);
		edit.apply();
	}

	/**
	 * Each coordinate defaults to "0.0" when no location was saved.
	 */
	public static String[] getLocation() {
		String latlon[] = new String[] { "", "" };
		latlon[0] = prefs.getString("lat", "0.0");
		latlon[1] = prefs.getString("lng", "0.0");
		return latlon;
	}

	public static void savePreviousUsername(String uName) {
		Editor edit = prefs.edit();
		edit.putString("PREVIOUS_USERNAME", uName);
		edit.apply();
	}

	public static String getPreviousUsername() {
		return prefs.getString("PREVIOUS_USERNAME", "");
	}

	private static void saveReminders() {
		// As with group flags, an empty map is stored as no file.
		Object val = AppPrefs.reminders.size() == 0 ? null : reminders;
		writeObjectFile(".remainder.dat", val);
	}

	public static void saveSviewMeetings(String details) {
		Editor edit = prefs.edit();
		edit.putString("SVIEW_MEETINGS", details);
		edit.apply();
	}

	public static String getSviewMeetings() {
		return prefs.getString("SVIEW_MEETINGS", "");
	}

	/**
	 * Deletes any existing file first, then serializes obj only when it is non-null. It returns
	 * true for a null obj (delete only) and false on any exception, such as an obj that is not
	 * Serializable, by which point the old file is already gone.
	 */
	public static boolean writeObjectFile(String filePath, Object obj) {
		try {
			filePath = AppUtils.resolveFilePath(filePath);

			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}
			if (obj != null) {
				FileOutputStream fos = new FileOutputStream(file);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(obj);
				oos.close();

			}
			return true;

		} catch (Exception ex) {
			return false;
		}
	}

	public static void saveWidgetContacts(Activity act, ArrayList<ChatHelper.Contact> contacts) {
		// Opens the same package-named file through the activity rather than the static prefs, so
		// it does not depend on initPrefs.
		Editor ed = act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE).edit();

		String wcAccInfo = MainActivity.accountInfo.mobileNo;
		String fullJson = contactsToJson(contacts);
		ed.putString("WIDGET_CONTACTS_LIST_OF_" + wcAccInfo, fullJson);

		ed.apply();
	}

	public static ArrayList<ChatHelper.Contact> getWidgetContacts(Activity act) {
		SharedPreferences prefs = act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE);

		String wcAccInfo = MainActivity.accountInfo.mobileNo;
		String json = prefs.getString("WIDGET_CONTACTS_LIST_OF_" + wcAccInfo, null);

		return parseContacts(json);
	}

	/**
	 * A null or empty json gives an empty list. Each entry must have displayName, isGroup, gid,
	 * username, isActive, isBlocked and isDeleted; a missing one stops parsing, and the contacts
	 * built before it are returned. downloadedPath and photoUri are optional.
	 */
	private static ArrayList<ChatHelper.Contact> parseContacts(String json) {
		ArrayList<ChatHelper.Contact> ret = new ArrayList<>();
		if (TextUtils.isEmpty(json))
			return ret;

		try {
			JSONArray jArray = new JSONArray(json);
			for (int i = 0; i < jArray.length(); i++) {
				ChatHelper.Contact contact = new ChatHelper.Contact();
				JSONObject jObj = jArray.getJSONObject(i);
				contact.displayName = jObj.getString("WC_displayName");
				if (jObj.has("WC_downloadedPath")) {
					contact.picturePath = jObj.getString("WC_downloadedPath");
				}
				contact.isGroup = jObj.getBoolean("WC_isGroup");
				contact.groupId = jObj.getString("WC_gid");
				contact.mobileNo = jObj.getString("WC_username");
				contact.isActive = jObj.getBoolean("WC_isActive");
				contact.isBlocked = jObj.getBoolean("WC_isBlocked");
				contact.isDeleted = jObj.getBoolean("WC_isDeleted");
				if (jObj.has("WC_photoUri")) {
					contact.photoUri = jObj.getString("WC_photoUri");
				}
				ret.add(contact);
			}
			return ret;

		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Optional fields are left out when empty, matching the has() checks in parseContacts; an
	 * exception returns the array built so far.
	 */
	public static String contactsToJson(ArrayList<ChatHelper.Contact> contacts) {
		JSONArray jArray = new JSONArray();
		try {
			for (ChatHelper.Contact contact : contacts) {
				JSONObject jObj = new JSONObject();
				jObj.put("WC_displayName", contact.displayName);
				if (!TextUtils.isEmpty(contact.picturePath)) {
					jObj.put("WC_downloadedPath", contact.picturePath);
				}
				jObj.put("WC_isGroup", contact.isGroup);
				jObj.put("WC_gid", contact.groupId);
				jObj.put("WC_username", contact.mobileNo);
				jObj.put("WC_isActive", contact.isActive);
				jObj.put("WC_isBlocked", contact.isBlocked);
				jObj.put("WC_isDeleted", contact.isDeleted);
				if (!TextUtils.isEmpty(contact.photoUri)) {
					jObj.put("WC_photoUri", contact.photoUri);
				}
				jArray.put(jObj);
			}

		} catch (Exception e) {
		}

		return String.valueOf(jArray);
	}

	/**
	 * A non-zero widget id takes precedence over the shortcut key, e.g. id 7 reads
	 * "WIDGET_CONTACT_OF_" + mobileNo + "7". With neither, json stays null and the result is
	 * empty.
	 */
	public static ArrayList<ChatHelper.Contact> getContactShortcut(Context ctx, int appWidgetId, String shortcutIdKey) {
		String json = null;
		SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		if (appWidgetId != 0) {
			String wcAccInfo = MainActivity.accountInfo.mobileNo;
			String key = "WIDGET_CONTACT_OF_" + wcAccInfo + appWidgetId;
			json = prefs.getString(key, "");

		} else if (!TextUtils.isEmpty(shortcutIdKey)) {
			String shortcutAccInfo = MainActivity.accountInfo.mobileNo;
			String key = "SHORTCUT_CONTACT_OF_" + shortcutAccInfo + shortcutIdKey;
			json = prefs.getString(key, "");
		}

		return parseContacts(json);
	}

	/**
	 * Chooses the key by the same rule as getContactShortcut; with neither id nor key, nothing is
	 * put, but apply still runs.
	 */
	public static void saveContactShortcut(Context ctx, int appWidgetId, String shortcutIdKey, ArrayList<ChatHelper.Contact> contacts) {
		Editor ed = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).edit();
		String fullJson = contactsToJson(contacts);

		if (appWidgetId != 0) {
			String wcAccInfo = MainActivity.accountInfo.mobileNo;
			String key = "WIDGET_CONTACT_OF_" + wcAccInfo + appWidgetId;
			ed.putString(key, fullJson);

		} else if (!TextUtils.isEmpty(shortcutIdKey)) {
			String shortcutAccInfo = MainActivity.accountInfo.mobileNo;
			String key = "SHORTCUT_CONTACT_OF_" + shortcutAccInfo + shortcutIdKey;
			ed.putString(key, fullJson);
		}

		ed.apply();
	}

	public static void removeWidgetContact(Context ctx, int appWidgetId) {
		Editor ed = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).edit();
		String wcAccInfo = MainActivity.accountInfo.mobileNo;
		String key = "WIDGET_CONTACT_OF_" + wcAccInfo + appWidgetId;
		ed.remove(key);
		ed.apply();
	}

	/**
	 * Goes through putGlobalString, so the key carries the lastScreenTitle prefix.
	 */
	public static void saveCvStatusCode(String result) {
		AppPrefs.putGlobalString("cvstatuscode", result);
	}

	/**
	 * Saves to disk on every call, even when the map did not change.
	 */
	public static void setGroupFlag(String unitId, boolean hasDraft) {
		// A flag that is set to true is never overwritten here; clearGroupFlag must reset or
		// remove it first.
		if (!groupFlags.containsKey(unitId) || !groupFlags.get(unitId))
			groupFlags.put(unitId, hasDraft);
		saveGroupFlags();
	}

	/**
	 * A missing key or a null value reads as false.
	 */
	public static boolean getGroupFlag(String unitId) {
		Boolean ret = false;
		if (groupFlags.size() != 0) {
			ret = groupFlags.get(unitId);
			if (ret != null)
				return ret;
		}
		return false;
	}

	/**
	 * Stores the count only when it differs for a known recipient, or when it is positive for a
	 * new one. Example: an unknown "x" with 0 adds nothing; a known 3 updated to 5 stores 5. The
	 * file is rewritten on every call.
	 */
	public static void setMessageCount(String to, int newMessageCount) {
		boolean isDirty = false;
		if (unreadCounts.size() > 0 && unreadCounts.containsKey(to)) {
			Integer count = unreadCounts.get(to);
			if (count != newMessageCount) {
				isDirty = true;
			}

		} else if (newMessageCount > 0) {
			isDirty = true;
		}

		if (isDirty) {
			unreadCounts.put(to, newMessageCount);
		}

		writeObjectFile(".msg.dat", unreadCounts);
	}

	/**
	 * With clearAll the entry is removed; otherwise it becomes false. Either way, setGroupFlag can
	 * set it again. An empty map returns without saving.
	 */
	public static void clearGroupFlag(String unitId, boolean clearAll) {
		if (groupFlags.size() == 0)
			return;

		if (groupFlags.containsKey(unitId)) {
			if (clearAll) {
				groupFlags.remove(unitId);
			} else {
				groupFlags.put(unitId, false);
			}
		}
		saveGroupFlags();
	}

	/**
	 * With hasUrl, a message without linkMessage is left untouched; otherwise its url is set and
	 * (chat key, url) is cached under the message id. The file is rewritten only when an entry was
	 * stored or removed.
	 */
	public static void updateUrl(boolean hasUrl, ChatHelper.ChatMessage chatMessage, String url) {
		ChatHelper.NavEntry<?, ?> entry;
		if (hasUrl) {
			if (chatMessage.linkMessage == null)
				return;

			chatMessage.linkMessage.url = url;
			String chatKey = AppController.getInstance().resolveChatKey(chatMessage.senderNumber, chatMessage.groupId);
			ChatHelper.NavEntry<String, String> newEntry = new ChatHelper.NavEntry<>(chatKey, url);
			entry = newEntry;
			urlCache.put(chatMessage.id, newEntry);

		} else {
			entry = urlCache.remove(chatMessage.id);
		}
		if (entry != null)
			writeObjectFile(".url.dat", urlCache);
	}

	/**
	 * First reads the file as id to ChatMessage and derives each entry. When that cast or
	 * derivation throws, as it does for NavEntry values written by updateUrl, putAll copies the
	 * entries as they are. The returned map is the shared static cache, still capped at 250.
	 */
	public static LinkedHashMap<String, ChatHelper.NavEntry<String, String>> getUrlCache() {
		Object file = readObjectFile(".url.dat");

		if (file instanceof HashMap) {
			try {
				for (Map.Entry<String, ChatHelper.ChatMessage> entry : ((HashMap<String, ChatHelper.ChatMessage>) file).entrySet()) {
					ChatHelper.ChatMessage chatMessage = entry.getValue();
					String id = entry.getKey();
					String chatKey = AppController.getInstance().resolveChatKey(chatMessage.senderNumber, chatMessage.groupId);
					urlCache.put(id, new ChatHelper.NavEntry<>(chatKey, chatMessage.linkMessage.url));
				}

			} catch (Exception ex) {
				urlCache.putAll((HashMap<String, ChatHelper.NavEntry<String, String>>) file);
			}
		}
		return urlCache;
	}

	/**
	 * Pairs with getGlobalInt via the lastScreenTitle prefix.
	 */
	public static void putGlobalInt(String key, int val) {
		String prefixedKey = MainActivity.lastScreenTitle + key;
		prefs.edit().putInt(prefixedKey, val).apply();
	}

	public static void putScopedInt(String key, int val, boolean isAccScoped) {
		SharedPreferences.Editor ed = prefs.edit();
		String k = isAccScoped ? MainActivity.accountInfo.mobileNo + key : key;
		ed.putInt(k, val);
		ed.apply();
	}

	public static void putGlobalLong(String key, long value) {
		String prefixedKey = MainActivity.lastScreenTitle + key;
		prefs.edit().putLong(prefixedKey, value).apply();
	}

	/**
	 * Creates the account's list on first use, skips duplicates and saves on every call.
	 */
	public static void addReminder(String meetingId) {
		List<String> favList = reminders.get(MainActivity.accountInfo.mobileNo);
		if (favList == null) {
			favList = new ArrayList<>();
		}
		if (!favList.contains(meetingId))
			favList.add(meetingId);
		reminders.put(MainActivity.accountInfo.mobileNo, favList);

		saveReminders();
	}

	/**
	 * Swallows every exception, including a prefs that initPrefs never set.
	 */
	public static void putGlobalString(String key, String val) {
		try {
			String prefixedKey = MainActivity.lastScreenTitle + key;
			Editor ed = prefs.edit();
			ed.putString(prefixedKey, val);
			ed.apply();
		} catch (Exception ex) {
		}
	}

	/**
	 * Stores the login time ("lgnat") and, only on the first login, the first-login time ("flgnat").
	 */
	public static void startSession() {
		// Later calls do nothing until endSession clears the guard.
		if (sessionStarted)
			return;
		sessionStarted = true;

		long time = System.currentTimeMillis();
		long firstLoginTime = getFirstLoginTime();

		SharedPreferences.Editor ed = prefs.edit();
		if (firstLoginTime == -1) {
			firstLaunch = true;
			ed.putLong("flgnat", time);
		}
		ed.putLong("lgnat", time);
		ed.apply();
	}

	/**
	 * Its puts are queued on ed; clearPrefs then wipes every key, and ed.apply after it writes
	 * lgnat, and flgnat when it was set, as -1. Afterwards getFirstLoginTime returns -1, so the
	 * next startSession counts as a first launch.
	 */
	public static void endSession() {
		sessionStarted = false;

		SharedPreferences.Editor ed = prefs.edit();

		if (getFirstLoginTime() != -1) {
			ed.putLong("flgnat", -1);
		}
		ed.putLong("lgnat", -1);
		clearPrefs();

		RegistrationFragment.pendingUser = null;

		ed.apply();
	}

	public static void putScopedString(String key, String value, boolean isAccScoped) {
		Editor ed = prefs.edit();
		String k = isAccScoped ? MainActivity.accountInfo.mobileNo + key : key;
		ed.putString(k, value);
		ed.apply();
	}

	public static void putGlobalBoolean(String key, boolean value) {
		Editor ed = prefs.edit();
		String prefixedKey = MainActivity.lastScreenTitle + key;
		ed.putBoolean(prefixedKey, value);
		ed.apply();
	}
}
