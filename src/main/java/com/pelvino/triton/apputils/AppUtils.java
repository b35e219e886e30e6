/*
 * Static helpers for an Android chat client: screen capture to a JPEG file, presence dots and
 * avatar tints, battery, network and lock checks, reading the device address book, Base64 "temp"
 * user IDs, date and time formatting, and intents for sharing, dialing, opening files, picking
 * media and recording video. State is shared process-wide through static fields: a re-entrancy
 * flag for screenshots, cached dot sizes, a lazily fetched Bluetooth adapter, the most recent
 * dialog (set by showMessageDialog and showSslErrorDialog, cleared by dismissDialog), the current
 * wake lock and a one-time credential-prompt flag. Many helpers call MainActivity.getInstance(),
 * so they need that activity to exist; only some of them check it for null. Temp IDs go round trip
 * through toTempId, which encodes "temp<hash>::<id>", and isTempId and extractTempId, which decode
 * it.
 */
package com.pelvino.triton.apputils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import com.pelvino.triton.AppController;
import com.pelvino.triton.ChatConfig;
import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.ChatViewController;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.theme.ThemeManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * All members are static, so every field below is one copy shared by all callers in the process.
 */
public class AppUtils {
    /**
     * Log tag used by parseVCardShare when it logs the parsed name and number.
     */
    private static final String TAG = "u";

    /**
     * Color resource IDs, not ARGB values; pass an entry through getThemeColor or getColorCompat
     * to get a usable color int.
     */
    public static int[] avatarColors = new int[]{R.color.colorPrimaryYellow, R.color.colorPrimaryCyan, R.color.colorAccentIndigo, R.color.colorAccentBrown, R.color.colorPrimaryAmber};

    /**
     * Holds whatever context was last passed to setAppContext, for as long as the class stays
     * loaded.
     */
    public static Context appContext;
    /**
     * Shared formatter used by formatChatTime for dates under 300 days old; its locale is fixed
     * when the class loads, unlike formatDayHeader, which builds a new formatter on each call.
     */
    private static final SimpleDateFormat dayDateFormat = new SimpleDateFormat("EEE, dd MMM", defaultLocale());
    /**
     * parseColor on a six-digit code gives an opaque ARGB int; highlightMatches writes this int
     * into its font tag as a decimal number.
     */
    private static final int highlightColor = Color.parseColor("#9f1919");
    /**
     * Replaced by each wake-up in manageWakeLock, so a release there only reaches the lock created
     * most recently.
     */
    private static PowerManager.WakeLock wakeLock = null;
    /**
     * Fetched once on first use by getBluetoothDeviceName and reused afterwards; it stays null on
     * devices with no adapter.
     */
    private static BluetoothAdapter bluetoothAdapter;

    /**
     * Nothing in this class resets it, so showCredentialPrompt launches the prompt at most once
     * per process.
     */
    private static boolean credentialPromptShown = false;


    /**
     * Re-entrancy guard for captureScreenshot; each exit path after it is set clears it again.
     */
    private static boolean screenshotInProgress = false;

    /**
     * The last dialog shown by showMessageDialog or showSslErrorDialog; each new dialog overwrites
     * it, so dismissDialog only affects the newest one.
     */
    private static AlertDialog currentDialog = null;


    /**
     * Guarded screenshot capture for a given view with specified filename.
     */
    public static String captureScreenshot(View rootView, String nameWithExt) {
        // A capture already running makes any second call return null at once, without waiting.
        if (screenshotInProgress) {
            return null;
        }

        String out = null;
        if (rootView == null) {
            return null;
        }

        Bitmap bitmap;
        String path;
        try {
            // The flag is raised before any drawing, so an exception from here on must clear it,
            // which the catch below does.
            screenshotInProgress = true;
            // createBitmap throws when the view has not been measured yet (width or height 0); the
            // catch then returns null.
            bitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            // The view is laid out again at the sizes in its layout params and then drawn into the
            // bitmap-backed canvas.
            rootView.layout(0, 0, rootView.getLayoutParams().width, rootView.getLayoutParams().height);
            rootView.draw(canvas);

            // A null or empty name falls back to "screenshot.jpg".
            String fileName = TextUtils.isEmpty(nameWithExt) ? "screenshot.jpg" : nameWithExt;
            path = FileUtils2.getSentImagesDir() + fileName;
        } catch (Exception ignored) {
            screenshotInProgress = false;
            return out;
        }

        try {
            // The returned path may differ from the requested one, and it is this final path that
            // the caller gets back.
            path = FileUtils2.uniqueFilePath(path);

            FileOutputStream stream = new FileOutputStream(path);
            // JPEG at quality 95; out is set only when compress reports success, so a failed write
            // still returns null.
            boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
            stream.close();
            if (saved) {
                out = path;
            }
        } catch (Exception ignored) {
            out = null;
        }
        // Cleared on both the success and the failure path of the write step, so the next capture
        // can run.
        screenshotInProgress = false;
        return out;
    }


    /**
     * Applies a presence color dot (size 16dp with a 2dp white stroke) to the given view.
     */
    private static int statusIconSize = -1;
    /**
     * Both sizes start at -1 and are filled together the first time a dot is drawn, from
     * dpToPx(16) and dpToPx(2), then reused.
     */
    private static int statusIconStroke = -1;

    /**
     * The dot is visible only when both show and showPinDots are true; otherwise it is set to GONE
     * and left unstyled.
     */
    public static void setPresenceDot(boolean show, boolean showPinDots,
                                      View dot, String presence) {
        boolean finalShow = show && showPinDots;
        dot.setVisibility(finalShow ? View.VISIBLE : View.GONE);

        if (!finalShow) {
            return;
        }

        GradientDrawable icon = new GradientDrawable();
        icon.setShape(GradientDrawable.OVAL);

        int fillColor;
        // Matching ignores case through Locale.ROOT, so "Online" gives green; null, empty or
        // unknown values such as "idle" fall through to light gray.
        switch (TextUtils.isEmpty(presence) ? "" : presence.toLowerCase(Locale.ROOT)) {
            case "online":
                fillColor = Color.GREEN;
                break;
            case "offline":
                fillColor = Color.GRAY;
                break;
            case "away":
                fillColor = Color.YELLOW;
                break;
            case "busy":
                fillColor = Color.RED;
                break;
            default:
                fillColor = Color.LTGRAY;
                break;
        }

        icon.setColor(fillColor);
        icon.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        // The cache is filled on the first visible dot, so dpToPx has to work by the time that
        // first dot is drawn.
        if (statusIconSize == -1) {
            statusIconSize = ScreenUtils.dpToPx(16);
            statusIconStroke = ScreenUtils.dpToPx(2);
        }

        icon.setSize(statusIconSize, statusIconSize);
        icon.setStroke(statusIconStroke, Color.WHITE);
        // Each call builds a new GradientDrawable, so dots never share drawable state.
        dot.setBackground(icon);
    }

    /**
     * Returns percentage value of device battery.
     */
    public static float getBatteryLevel(Context context) {
        // 50 is the answer whenever the level or scale can't be read.
        float percent = 50;
        // registerReceiver with a null receiver registers nothing and returns the last sticky
        // battery broadcast, or null.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int scale = -1, level = -1;

        if (batteryStatus != null) {
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }

        if (level == -1 || scale == -1) {
            return percent;
        }

        // Level is scaled to percent; for example, level 45 on scale 200 gives 22.5, and level 80
        // on scale 100 gives 80.0.
        percent = ((float) level / (float) scale) * 100.0f;
        return percent;
    }

    /**
     * Gets the number of days between two timestamps (in milliseconds).
     * Provide timestamps in absolute milliseconds.
     */
    public static float daysBetween(long timeStampA, long timeStampB) {
        // The result is fractional and signed: B 36 hours after A gives 1.5, and B before A gives
        // a negative value.
        float diffInDays = (timeStampB - timeStampA) / (1000f * 60 * 60 * 24);
        return diffInDays;
    }

    /**
     * Provides system's current locale.
     */
    private static Locale defaultLocale() {
        return Locale.getDefault();
    }

    /**
     * Attempts to resolve and return Bluetooth device name.
     */
    private static String getBluetoothDeviceName() {
        String name = null;

        // The adapter is looked up only while the cached field is null; getDefaultAdapter returns
        // null on hardware with no Bluetooth, and then the name stays null.
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (bluetoothAdapter != null) {
            // When the adapter reports no name, its address is used instead.
            name = bluetoothAdapter.getName();
            if (name == null) {
                name = bluetoothAdapter.getAddress();
            }
        }
        return name;
    }

    /**
     * Loads contacts from device's addressbook.
     */
    public static List<ChatHelper.Contact> loadDeviceContacts() {
        // One Contact is added per phone number, so a person with two numbers gives two entries
        // that share a name and a photo URI.
        List<ChatHelper.Contact> contacts = new ArrayList<>();
        Cursor cur = null;
        Cursor pCur = null;

        try {
            // Needs MainActivity; when it is missing, the exception is caught below and an empty
            // list is returned.
            ContentResolver cr = MainActivity.getInstance().getContentResolver();
            cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, null);

            if (cur != null && cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    int idIdx = cur.getColumnIndex(ContactsContract.Contacts._ID);
                    String id = cur.getString(idIdx);

                    // Contacts whose HAS_PHONE_NUMBER is 0 are skipped without a second query.
                    boolean hasNumber = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0;

                    if (hasNumber) {
                        // A separate phone query runs for each contact that has numbers, filtered
                        // by its _ID.
                        pCur = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id}, null);

                        // The photo URI is built from the contact ID, whether or not the contact
                        // has a photo.
                        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
                        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

                        if (pCur != null && pCur.getCount() > 0) {
                            while (pCur.moveToNext()) {
                                ChatHelper.Contact item = new ChatHelper.Contact();

                                // The display name comes from the outer contact cursor, so every
                                // number of that contact gets the same name.
                                int nameIdx = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                                item.displayName = cur.getString(nameIdx);

                                int phoneIdx = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                                item.mobileNo = pCur.getString(phoneIdx);

                                int phoneType = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                item.type = phoneTypeLabel(phoneType);
                                item.photoUri = photoUri.toString();
                                item.setKind("device");
                                contacts.add(item);
                            }
                        }
                        // The phone cursor is closed and set to null on each pass, so the finally
                        // block won't close it a second time.
                        if (pCur != null) {
                            pCur.close();
                            pCur = null;
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        } finally {
            if (pCur != null) {
                pCur.close();
            }
            if (cur != null) {
                cur.close();
            }
        }

        return contacts;
    }

    /**
     * Generates safe key for local identity.
     */
    public static String makeSafeKey(String userId) {
        // The device's Bluetooth name (or its address) is preferred; only when both are missing
        // does the key become "and" followed by the user ID.
        String key = getBluetoothDeviceName();

        if (TextUtils.isEmpty(key)) {
            key = "and" + userId;
        }

        // Keys over 64 characters are cut to 32 characters plus ".cropfrom:" and the original
        // length; for example, a 70-character name becomes 32 characters plus ".cropfrom:70", 44
        // in all.
        if (key.length() > 64) {
            key = key.substring(0, 32) + ".cropfrom:" + key.length();
        }

        return key;
    }

    /**
     * Extracts the temporary ID from encoded string.
     */
    public static String extractTempId(String userId) {
        // Null or empty input, or input that doesn't decode to text, gives "".
        if (TextUtils.isEmpty(userId)) {
            return "";
        }

        String decoded = decodeBase64(userId);
        if (TextUtils.isEmpty(decoded)) {
            return "";
        }

        // The decoded form that toTempId builds is "temp" + id.hashCode() + "::" + id.
        if (decoded.startsWith("temp") && decoded.contains("::")) {
            String[] split = decoded.split("::");
            String userIdPart = split[1];
            // The checksum is rebuilt from the ID part and compared with the prefix; for "abc" the
            // hash is 96354, so only text starting with "temp96354::" returns "abc". An ID that
            // itself holds "::" is cut at that point and fails this check.
            String checksum = "temp" + userIdPart.hashCode() + "::";

            if (decoded.startsWith(checksum)) {
                return userIdPart;
            }
        }

        return "";
    }

    /**
     * Returns video URI for camera intent.
     */
    private static Uri createVideoUri(int limit) {
        // Names the file after the current local time, such as VID_<date>_<time>.mp4, in the temp
        // folder.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", defaultLocale()).format(new Date());
        String fileName = "VID_" + timestamp + ".mp4";
        String path = FileUtils2.getTempDir() + fileName;

        File file = new File(path);
        // The path is handed to ChatViewController.setPendingRoom before the URI is built.
        ChatViewController.setPendingRoom(path);
        Context ctx = MainActivity.getInstance();
        // The file is not created here; the FileProvider authority is the package name plus
        // ".provider", and that provider must cover the temp folder or getUriForFile throws.
        return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", file);
    }

    /**
     * Resolves a file name into full path inside app's internal directory. A full path (the
     * whiteboard's shape files) stands as given.
     */
    public static String resolveFilePath(String input) {
        // A path that contains the package name as a folder, or any absolute path, is returned
        // unchanged.
        if (input != null && input.contains("/" + "com.pelvino.triton" + "/")) {
            return input;
        }
        if (input != null && input.startsWith("/")) {
            return input;
        }

        String finalPath;

        // The ".gcm.dat" name is placed under FileUtils2.getRootPath(); other names go under the
        // activity's files folder, or under a fixed data path when no activity exists.
        if (input.equals(".gcm.dat")) {
            finalPath = FileUtils2.getRootPath();
        } else if (MainActivity.getInstance() == null) {
            finalPath = "/data/data/" + "com.pelvino.triton" + "/files/";
        } else {
            finalPath = MainActivity.getInstance().getFilesDir().getAbsolutePath() + "/";
        }

        File dir = new File(finalPath);
        // Only the last folder level is created, and only when it is missing; for example
        // "notes.txt" becomes the files folder path, "/", then "notes.txt".
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdir();
        }

        return finalPath + input;
    }

    /**
     * Helper to convert phone number type to label.
     */
    private static String phoneTypeLabel(int phoneType) {
        // Only mobile, home and work are named; every other phone type becomes "Other".
        switch (phoneType) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                return "Mobile";
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                return "Home";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                return "Work";
            default:
                return "Other";
        }
    }

    /**
     * Parses VCard-type file and extracts contact name and number.
     */
    public static ContactShare parseVCardShare(Intent intent) {
        // Returns null when there are no extras, no EXTRA_STREAM URI, no stream, no "FN:" field,
        // or any exception.
        InputStream inp = null;
        try {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return null;
            }

            Uri vcardUri = (Uri) extras.get(Intent.EXTRA_STREAM);
            if (vcardUri == null) {
                return null;
            }

            inp = MainActivity.getInstance().getContentResolver().openInputStream(vcardUri);
            if (inp == null) {
                return null;
            }

            // Each byte read becomes one char, and the whole content is held in memory before
            // parsing.
            StringBuffer stBuffer = new StringBuffer();
            int i;
            while ((i = inp.read()) != -1) {
                stBuffer.append((char) i);
            }

            String vCardData = new String(stBuffer);
            int nameIdx, numIdx, endIdx;

            if (vCardData.contains("FN:")) {
                nameIdx = vCardData.indexOf("FN:");
                // "TEL;CELL:" is preferred; failing that, the number starts after the first ':'
                // that follows the first "TEL".
                numIdx = vCardData.indexOf("TEL;CELL:");
                int numStart = numIdx + "TEL;CELL:".length();
                if (numIdx < 0) {
                    numIdx = vCardData.indexOf("TEL");
                    numStart = vCardData.indexOf(':', numIdx) + 1;
                }
                endIdx = vCardData.indexOf("END:");

                // The name runs from after "FN:" up to the number tag, and the number runs up to
                // "END:", so line breaks stay in both; "FN:Test\nTEL;CELL:123\nEND:VCARD" gives
                // "Test\n" and "123\n".
                String name = vCardData.substring(nameIdx + "FN:".length(), numIdx);
                String mobile = vCardData.substring(numStart, endIdx);

                LogUtils.log(TAG, nameIdx + ":" + vCardData.substring(nameIdx + "FN:".length(), numIdx));
                LogUtils.log(TAG, numIdx + ":" + vCardData.substring(numStart, endIdx));

                // A data layout with the tags in another order makes an index negative, substring
                // throws, and the catch returns null.
                return new ContactShare(name, mobile, false);
            }
        } catch (Exception ignore) {
        } finally {
            if (inp != null) {
                try {
                    inp.close();
                } catch (Exception ignore) {
                }
            }
        }

        return null;
    }

    /**
     * Converts ID into standardized temp format.
     */
    public static String toTempId(String id) {
        // For "abc" this encodes "temp96354::abc"; isTempId and extractTempId both read this
        // format.
        String format = "temp" + id.hashCode() + "::" + id;
        return encodeBase64(format, true);
    }

    /**
     * Returns today's date as formatted string.
     */
    public static String todayDateString() {
        // Uses the default locale and zone, for example "05-Mar-2024"-style day, month name and
        // year.
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
        return df.format(Calendar.getInstance().getTime());
    }

    /**
     * Handles multiple file URIs from intents.
     */
    public static List<Uri> getSharedUris(Intent intent) {
        // Always returns a list, never null; a null intent gives an empty one.
        List<Uri> uris = new ArrayList<>();
        if (intent == null) {
            return uris;
        }

        ClipData clipData = intent.getClipData();
        if (clipData == null) {
            // Without clip data, the single data URI is used when present.
            if (intent.getData() != null) {
                uris.add(intent.getData());
            }
        } else {
            int count = clipData.getItemCount();
            // Only the first ChatConfig.pageSize items are kept; the notice is posted 750 ms later
            // on the main activity's handler.
            if (count > ChatConfig.pageSize) {
                MainActivity.getInstance().handler.postDelayed(() -> {
                    String msg = LanguageManager.formatString("", "Sending only first %s files..", String.valueOf(ChatConfig.pageSize));
                    ToastHelper.showToastWithDuration(msg, -1);
                }, 750);
            }

            for (int i = 0; i < Math.min(count, ChatConfig.pageSize); i++) {
                Uri item = clipData.getItemAt(i).getUri();
                uris.add(item);
            }
        }

        return uris;
    }

    /**
     * Opens intent to add a contact.
     */
    public static void addContact(Activity activity, int requestId, String name, String mobileNumber) {
        // INSERT_OR_EDIT lets the user pick an existing contact or make a new one; the name and
        // number extras are added only when non-empty.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

        if (!TextUtils.isEmpty(name)) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        }

        if (!TextUtils.isEmpty(mobileNumber)) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, mobileNumber);
        }

        activity.startActivityForResult(intent, requestId);
    }

    /**
     * Sends app to home screen.
     */
    public static void goHome(Context context) {
        // NEW_TASK is set so the home intent also starts from a non-activity context.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startMain);
    }

    /**
     * Decodes a Base64 encoded string.
     */
    public static String decodeBase64Text(ChatHelper.ChatMessage message, String encoded) {
        // Decodes with the platform's default charset; null or empty input gives "".
        try {
            if (!TextUtils.isEmpty(encoded)) {
                byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
                return new String(data);
            }
        } catch (Exception ignore) {
            // Text that isn't valid Base64 but starts with ReplyMessage.REPLY_PREFIX is returned
            // as it stands; any other undecodable text gives "".
            if (encoded != null && encoded.startsWith(ReplyMessage.REPLY_PREFIX)) {
                return encoded;
            }
        }
        return "";
    }

    /**
     * Opens app's Play Store details screen.
     */
    public static void openPlayStore(Context context) {
        String appPackageName = context.getPackageName();
        try {
            // The ".all" and ".stg" pieces are removed from the package name, so "x.y.all" opens
            // the listing for "x.y".
            appPackageName = appPackageName.replace(".all", "");
            appPackageName = appPackageName.replace(".stg", "");

            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        } catch (Exception e) {
            // When no app handles the market: scheme, startActivity throws, and the same listing
            // is opened as a web page.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Decodes the base64 encoded string.
     */
    public static String decodeBase64(String encoded) {
        // Passes no message, so only the text and the reply-prefix fallback matter.
        return AppUtils.decodeBase64Text(null, encoded);
    }

    /**
     * Hides currently active keyboard.
     */
    public static void hideKeyboard() {
        // When nothing has focus, the view is null and the overload does nothing.
        Window window = MainActivity.getInstance().getWindow();
        View view = window.getCurrentFocus();
        hideKeyboard(view);
    }

    /**
     * Encodes text into Base64 string.
     */
    public static String encodeBase64(String input, boolean trim) {
        // Null or empty input, or any failure, returns ""; text is turned into bytes with the
        // default charset.
        String output = "";
        try {
            if (!TextUtils.isEmpty(input)) {
                output = new String(Base64.encode(input.getBytes(), Base64.NO_WRAP));
                if (trim) {
                    output = output.replace("\n", "");
                }
            }
        } catch (Exception ignore) {
        }
        return output;
    }

    /**
     * Hides keyboard for a given view.
     */
    public static void hideKeyboard(View view) {
        // A null view, or any exception from the input method service, leaves the keyboard as it
        // is.
        if (view != null) {
            try {
                InputMethodManager imm = (InputMethodManager) MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Shows the device credential confirmation screen, only once.
     */
    public static void showCredentialPrompt(final Context context) {
        // The flag is set before the intent is built, so it also stays set when the keyguard
        // returns no intent (no secure lock) and the prompt never shows.
        if (credentialPromptShown) {
            return;
        }

        credentialPromptShown = true;

        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        Intent intent = km.createConfirmDeviceCredentialIntent(
                context.getResources().getString(R.string.unlock),
                context.getResources().getString(R.string.confirm_pattern));

        // The context must be an Activity for this cast; the result comes back with request code
        // 1300.
        if (intent != null) {
            ((Activity) context).startActivityForResult(intent, 1300);
        }
    }

    /**
     * Shares invite text with other apps.
     */
    public static void inviteFriends() {
        // The body is ChatConfig.shareMessage followed by the store link for this package, and the
        // chooser title starts with the app name.
        Intent inviteShare = new Intent(Intent.ACTION_SEND);
        inviteShare.setType("text/plain");

        String appName = MainActivity.getAppName();
        inviteShare.putExtra(Intent.EXTRA_SUBJECT, appName);

        String body = ChatConfig.shareMessage + "https://play.google.com/store/apps/details?id=" + MainActivity.getInstance().getPackageName();
        inviteShare.putExtra(Intent.EXTRA_TEXT, body);

        MainActivity.getInstance().startActivity(Intent.createChooser(inviteShare, MainActivity.getAppName() + "-Invite friends via"));
    }

    /**
     * Converts local epoch milli to UTC epoch milli.
     */
    public static long toUtcMillisFromLocal(long localMillis) {
        // The instant is written as local wall-clock text and that text is read back as UTC, which
        // adds the zone offset: in UTC+2, 08:00 UTC (10:00 local) becomes 10:00 UTC. Milliseconds
        // are lost, and on failure the input is returned.
        long utcMillis = localMillis;
        try {
            Date date = new Date(localMillis);

            SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            localFormat.setTimeZone(TimeZone.getTimeZone(TimeZone.getDefault().getID()));

            SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date converted = utcFormat.parse(localFormat.format(date));
            if (converted != null) {
                utcMillis = converted.getTime();
            }
        } catch (Exception ignore) {
        }
        return utcMillis;
    }

    /**
     * Checks whether the device is in locked state or not.
     */
    public static boolean isDeviceLocked(Context context) {
        // The keyguard check comes first; if it says unlocked, a screen that is not interactive
        // still counts as locked. Errors give false.
        boolean locked = false;
        try {
            KeyguardManager kgm = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            locked = kgm.inKeyguardRestrictedInputMode();

            if (!locked) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                locked = !pm.isInteractive();
            }
        } catch (Exception ignore) {
            locked = false;
        }
        return locked;
    }

    /**
     * Converts hours into seconds string.
     */
    public static String toSecondsFromHours(String value) {
        // Unparsable text is read as 0 and gives "0"; "2" gives "7200", while 30 alone maps to
        // "1800", the count for 30 minutes.
        long hours = StringUtils.toLong(value, 0L);
        return hours == 30 ? "1800" : hours * 3600 + "";
    }

    /**
     * Always reports false.
     */
    public static boolean isEnabled(Context context) {
        return false;
    }

    /**
     * Reads the UTC wall-clock time of the given instant as a time in the default time zone.
     */
    public static long normalizeToUtc(long localMillis) {
        // UTC wall-clock text is read back in the default zone, which subtracts the offset: in
        // UTC+2, 08:00 UTC becomes 06:00 UTC. Milliseconds are lost, and on failure the input is
        // returned.
        long outMillis = localMillis;

        try {
            Date date = new Date(localMillis);

            SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", defaultLocale());
            localFormat.format(date);

            SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", defaultLocale());
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            utcFormat.format(date);

            SimpleDateFormat reparse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", defaultLocale());
            Date finalDate = reparse.parse(utcFormat.format(date));

            if (finalDate != null) {
                outMillis = finalDate.getTime();
            }
        } catch (Exception ignore) {
        }
        return outMillis;
    }

    /**
     * Checks if network is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        // True only when there is an active network and it reports connected; the
        // ConnectivityManager is assumed to be present.
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Copies text into clipboard.
     */
    public static void copyToClipboard(Context context, String text, boolean showToast) {
        // text + "" turns null into the string "null" for both the clip and the toast.
        ClipboardManager clipboard =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = ClipData.newPlainText(
                MainActivity.getAppName() + "-clipboard", text + "");

        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);

            if (showToast) {
                String formatString = LanguageManager.formatString("", "Copied to clipboard - %s", text);
                ToastHelper.showToastWithDuration(formatString, -1);
            }
        }
    }

    /**
     * Checks if two dates are the same day.
     */
    public static boolean isSameDay(Calendar a, Calendar b) {
        // Day and year are read in each calendar's own time zone, so two calendars in different
        // zones compare their local dates.
        return a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR) &&
                a.get(Calendar.YEAR) == b.get(Calendar.YEAR);
    }

    /**
     * Copies message to clipboard.
     */
    public static void copyMessage(Context context, String text, boolean onlyMessage, boolean showToast) {
        // onlyMessage is passed on as copyToClipboard's showToast, so it decides the "Copied to
        // clipboard" toast; showToast here adds a separate "Message copied" toast, and both true
        // shows both.
        copyToClipboard(context, text, onlyMessage);

        if (showToast) {
            ToastHelper.showToastWithDuration("Message copied", -1);
        }
    }

    /**
     * Checks if provided ID decodes to the "temp" format.
     */
    public static boolean isTempId(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return false;
        }

        // Positive numeric IDs of 5 to 7 characters are not temp IDs.
        if (userId.length() >= 5 && userId.length() <= 7 && StringUtils.toInt(userId, -1) > 0) {
            return false;
        }

        // Only the prefix and the separator are checked, not the hash, so this can return true for
        // text that extractTempId rejects with "".
        String decoded = decodeBase64(userId);
        if (TextUtils.isEmpty(decoded)) {
            return false;
        }

        if (decoded.startsWith("temp") && decoded.contains("::")) {
            return true;
        }

        return false;
    }

    /**
     * Clears files inside /.sdkcache directory.
     */
    public static void clearSdkCache() {
        try {
            // Only the direct entries of .sdkcache are deleted; File.delete fails on a non-empty
            // subfolder, which then stays.
            File rootDir = new File(MainActivity.getInstance().getFilesDir().getPath() + "/.sdkcache");
            if (rootDir.exists() == false || rootDir.isDirectory() == false) {
                return;
            }

            String[] list = rootDir.list();
            if (list == null) {
                return;
            }

            for (int i = list.length - 1; i >= 0; i--) {
                String name = list[i];
                File child = new File(rootDir, name);
                if (child.exists()) {
                    child.delete();
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Tells whether given day is today.
     */
    public static boolean isToday(long epochMillis) {
        // Compares the date in the default zone, not a span of 24 hours.
        Calendar calToday = Calendar.getInstance();
        Calendar targetDay = Calendar.getInstance();
        targetDay.setTimeInMillis(epochMillis);

        return isSameDay(targetDay, calToday);
    }

    /**
     * The reference is cleared even when the dialog was already closed, so a second call does
     * nothing.
     */
    public static void dismissDialog() {
        if (currentDialog != null) {
            if (currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
            currentDialog = null;
        }
    }

    /**
     * Null or empty input is false without running the pattern.
     */
    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Formats datetime as per given pattern.
     */
    public static String formatCustom(String pattern, long epochMillis) {
        // An empty pattern falls back to "dd/MM/yy HH:mm.SSS", and a time of 0 or less means now.
        String fmt = TextUtils.isEmpty(pattern) ? "dd/MM/yy HH:mm.SSS" : pattern;
        SimpleDateFormat fmtTool = new SimpleDateFormat(fmt, defaultLocale());
        Date date = (epochMillis > 0) ? new Date(epochMillis) : new Date();
        return fmtTool.format(date);
    }

    /**
     * Tells whether the timestamp plus one day falls on today.
     */
    public static boolean isTomorrow(long epochMillis) {
        // Adding to DAY_OF_YEAR rolls into the next year, so 31 December plus one day is 1 January
        // and still matches when today is 1 January.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(epochMillis);
        calendar.add(Calendar.DAY_OF_YEAR, 1);

        Calendar targetDay = Calendar.getInstance();

        return isSameDay(calendar, targetDay);
    }

    /**
     * Converts ms to mm:ss duration.
     */
    public static String formatDuration(long durationMs) {
        // Anything under 1 ms gives ""; 125400 ms gives 125 s, which is "02:05". Minutes are not
        // capped at 59, so one hour gives "60:00".
        if (durationMs < 1) {
            return "";
        }

        int totalSecs = (int) (durationMs / 1000);
        int minutes = totalSecs / 60;
        int seconds = totalSecs % 60;

        String minStr = String.format(defaultLocale(), "%02d", minutes);
        String secStr = String.format(defaultLocale(), "%02d", seconds);

        return minStr + ":" + secStr;
    }

    /**
     * Parse a formatted date and return epoch millis (UTC assumed).
     */
    public static long parseDate(String pattern, String input) {
        // Empty input, or text that doesn't fit the pattern, gives -1; the default pattern is
        // "EEE, dd MMM yy HH:mm", read as UTC.
        if (TextUtils.isEmpty(input)) {
            return -1;
        }

        try {
            String fmt = TextUtils.isEmpty(pattern) ? "EEE, dd MMM yy HH:mm" : pattern;
            SimpleDateFormat fmtTool = new SimpleDateFormat(fmt, defaultLocale());
            fmtTool.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = fmtTool.parse(input);
            if (date != null) {
                return date.getTime();
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * Returns device formatted date for given epoch millis.
     */
    public static String formatDateOnly(long epochMillis) {
        // Uses the device's short date format, taken from MainActivity, which must exist.
        return DateFormat.getDateFormat(MainActivity.getInstance()).format(new Date(epochMillis));
    }

    private static String formatDateLocal(Context context, long epochMillis) {
        return DateFormat.getDateFormat(context).format(new Date(epochMillis));
    }

    /**
     * Returns device formatted date-time for given epoch millis.
     */
    public static String formatDateTime(long epochMillis) {
        // Date and time both use the device formats from MainActivity, joined by one space.
        return formatDateOnly(epochMillis) + " " + formatTime(epochMillis);
    }

    /**
     * Input a string, returns its MD5 hex 32 chars, lowercase.
     */
    public static String md5Hex(String value) {
        // The hash input uses the default charset, so the hex depends on it for non-ASCII text; ""
        // hashes to d41d8cd98f00b204e9800998ecf8427e, and null input is caught and gives "".
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(value.getBytes());
            byte[] digest = md.digest();

            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF keeps negative bytes from turning into eight hex digits, and
                // the padding makes 0x0A "0a", so the output is always 32 characters.
                String bHex = Integer.toHexString(0xFF & b);
                while (bHex.length() < 2) {
                    bHex = "0" + bHex;
                }
                hex.append(bHex);
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Same as formatDateTime(long), but the formats come from the given context instead of
     * MainActivity.
     */
    public static String formatDateTime(Context context, long epochMillis) {
        return formatDateLocal(context, epochMillis) + " " + formatTime(context, epochMillis);
    }

    public static void placeholder(String subject, Intent data) {
    }

    /**
     * Formats a timestamp into day header like "EEE, dd MMM".
     */
    public static String formatDayHeader(long epochMillis) {
        // A new formatter on each call picks up the current default locale, unlike the shared
        // dayDateFormat.
        SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM", defaultLocale());
        Date date = new Date(epochMillis);
        return fmt.format(date);
    }

    public static void setAvatarBackground(ImageView view, boolean state) {
        // true tints with MainActivity's theme color for mode false, and false tints grey.
        int grey = getThemeColor(R.color.grey);
        int color = state ? MainActivity.getThemeColorForMode(false) : grey;

        view.setBackgroundResource(R.drawable.circle_bg);
        // SRC_ATOP colors only the opaque circle pixels of circle_bg, leaving the area outside the
        // circle clear.
        view.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Returns the time in the device's time format.
     */
    public static String formatTime(long epochMillis) {
        // Follows the device's 12- or 24-hour setting through MainActivity.
        return DateFormat.getTimeFormat(MainActivity.getInstance()).format(new Date(epochMillis));
    }

    public static void setAppContext(Context context) {
        AppUtils.appContext = context;
    }

    public static String formatTime(Context context, long epochMillis) {
        return DateFormat.getTimeFormat(context).format(new Date(epochMillis));
    }

    @SuppressWarnings("deprecation")
    public static void setTextAppearanceCompat(Context context, TextView view, int appearance) {
        // API 23 and up uses the single-argument overload; older releases need the context form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            view.setTextAppearance(appearance);
        } else {
            view.setTextAppearance(context, appearance);
        }
    }

    /**
     * Reads text such as "05/Mar/24 14:30" in the default zone; null or bad text gives -1.
     */
    public static long parseShortDate(String formatted) {
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("dd/MMM/yy HH:mm", Locale.getDefault());
            Date date = fmt.parse(formatted);
            if (date != null) {
                return date.getTime();
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * Wakes the screen for a limited time while it is off, otherwise releases the held wakelock.
     */
    public static void manageWakeLock(Context ctx, boolean needWake, boolean serviceTime) {
        // A screen that is not interactive is treated as locked; a wake request only takes effect
        // then.
        PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);

        boolean isScreenAwakeNow = powerManager.isInteractive();

        boolean isDeviceLocked = !isScreenAwakeNow;

        if (needWake && isDeviceLocked) {
            int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
            // Each wake-up makes a new lock and overwrites the field, so an earlier lock keeps
            // running until its timeout.
            wakeLock = powerManager.newWakeLock(flags, "WakeLock_" + MainActivity.getAppName());
            // A freshly made lock is never held, so acquire always runs here: 45 s when
            // serviceTime is true, 5 s otherwise, with the screen turned on and left on briefly
            // after release.
            if (!wakeLock.isHeld()) {
                if (serviceTime) {
                    wakeLock.acquire(45000);
                } else {
                    wakeLock.acquire(5000);
                }
            }
        } else {
            // When no wake is needed, or the screen is already on, only the newest lock is
            // released, and only if it is still held.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Seconds are turned into milliseconds; 1 s becomes 1000 ms before formatting.
     */
    public static String formatDateTimeFromSeconds(long seconds) {
        return formatDateTime(seconds * 1000);
    }

    public static void shareText(String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        // MainActivity must exist; the chooser is titled "Share via".
        MainActivity.getInstance().startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    /**
     * Same conversion as above, with formats from the given context.
     */
    public static String formatDateTimeFromSeconds(Context context, long seconds) {
        return formatDateTime(context, seconds * 1000);
    }

    /**
     * Utility to launch dialer for given number.
     */
    public static void dialNumber(String num) {
        // ACTION_DIAL only fills in the dialer and places no call, so no call permission is
        // needed.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + num));
        MainActivity.getInstance().startActivity(intent);
    }

    /**
     * Highlights matches in input string with the highlight color.
     */
    public static synchronized String highlightMatches(String input, String targetStr) {
        // Always colors matches with highlightColor.
        return highlightMatches(input, targetStr, true);
    }

    /**
     * A missing location or a failed launch is caught and ignored; the map is opened only when
     * some app resolves the intent.
     */
    public static void openLocation(ChatHelper.ChatMessage data) {
        try {
            LocationInfo locInfo = data.location;

            String geo = "http://maps.google.com/maps?q=" + locInfo.latitude +
                    "," + locInfo.longitude + "(Shared Location)&iwloc=A&hl=es";

            Uri loc = Uri.parse(geo);

            Intent mapIntent = new Intent(Intent.ACTION_VIEW, loc);
            if (mapIntent.resolveActivity(MainActivity.getInstance().getPackageManager()) != null) {
                MainActivity.getInstance().startActivity(mapIntent);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Wraps case-insensitive matches in bold font tags, colored with the highlight color when requested.
     */
    public static synchronized String highlightMatches(String input, String targetStr, boolean bold) {
        // A null, empty or blank target returns the input unchanged.
        if (targetStr == null || targetStr.trim().length() == 0) {
            return input;
        }

        StringBuilder builder = new StringBuilder(input);
        StringBuilder target = new StringBuilder(targetStr);
        StringBuilder temp = new StringBuilder();

        int i = 0;
        while (i < builder.length()) {
            if (temp.length() != 0) {
                temp.delete(0, temp.length());
            }

            int j = 0;
            while (j < target.length()) {
                // Matching stops once the rest of the text is shorter than the target, so no index
                // goes past the end.
                if (target.length() + i > builder.length()) {
                    break;
                }

                char c1 = builder.charAt(i + j);
                char c2 = target.charAt(j);

                // Each char is compared with both cases of the target char, and the input's own
                // chars are kept, so "Cat" matched by "cat" stays "Cat".
                if (c1 == Character.toLowerCase(c2) || c1 == Character.toUpperCase(c2)) {
                    temp.append(c1);
                } else {
                    break;
                }
                j++;
            }

            // bold only picks the color: true writes highlightColor and false writes 0, while the
            // <b> tag is added either way.
            int fixedColor;
            if (bold) {
                fixedColor = highlightColor;
            } else {
                fixedColor = 0;
            }

            // After a full match, the scan jumps past the inserted markup so it is never scanned
            // again; "Cat cat" with target "cat" wraps both words.
            if (j == target.length()) {
                String stylized = "<b>" + "<font color=\"" + fixedColor + "\">" + temp.toString() + "</font>" + "</b>";
                builder.replace(i, i + target.length(), stylized);
                i += stylized.length();
            } else {
                // Without a full match, the scan moves on by one char and tries again.
                i++;
            }
        }

        return builder.toString();
    }

    public static void showMessageDialog(Context context, String headline) {
        AlertDialog.Builder dialogBuilder;

        int theme;
        // Dark mode picks the dark alert theme, and light mode picks the light one.
        if (ThemeManager.isDark()) {
            theme = android.R.style.Theme_DeviceDefault_Dialog_Alert;
        } else {
            theme = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
        }

        dialogBuilder = new AlertDialog.Builder(context, theme);
        dialogBuilder.setMessage(headline);
        LanguageManager.getLocalized("D27", "OK");
        // The empty listener is enough, because the dialog closes itself when the button is
        // tapped.
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // show() returns the dialog, which becomes currentDialog; its window is tinted only after
        // showing, once the window exists.
        currentDialog = dialogBuilder.show();
        ThemeManager.getInstance().tintWindow(currentDialog.getWindow());
    }

    public static ChatHelper.ShareItem buildDocShare(ChatHelper.ChatMessage data) {
        ChatHelper.ShareItem out = null;

        // Returns null unless the message has an attachment whose path is non-empty and points to
        // an existing file.
        if (data != null && data.attachment != null) {
            ChatHelper.FileInfo attachment = data.attachment;

            if (!TextUtils.isEmpty(attachment.path) && new File(data.attachment.path).exists()) {
                out = new ChatHelper.ShareItem();

                out.id = data.id;
                out.title = data.senderNumber;
                out.callId = data.groupId;
                out.subtitle = data.subtitle;
                out.count = data.attachment.slideCount;
                out.ownerId = data.senderNumber;
                out.kind = ChatHelper.MediaType.DocShare;
                // The viewer opens at the first slide, with one image entry per slide.
                out.startIndex = 0;
                out.entries = new ArrayList<>();

                List<String> slidePaths = new ArrayList<>();
                // The slides lie beside the one downloaded last (<id>slide<n>.png); with none here yet
                // the path is the presenter's picked file, so they are named in the temp folder.
                String slide1 = new File(data.attachment.path).getName().replaceFirst("slide\\d+\\.png$", "").equals(data.id)
                        ? data.attachment.path.replaceFirst("slide\\d+\\.png$", "slide1.png")
                        : FileUtils2.getTempDir() + data.id + "slide1.png";

                // Paths come from slide1 by replacing "slide1.png"; for id "m7" and three slides
                // that gives m7slide1.png, m7slide2.png and m7slide3.png. A slideCount of 0 gives
                // no entries.
                for (int i = 1; i <= data.attachment.slideCount; i++) {
                    slidePaths.add(slide1.replace("slide1.png", "slide" + i + ".png"));
                }

                for (String path : slidePaths) {
                    // Every entry carries the same sender, caption (the group name) and time as
                    // the message.
                    ChatHelper.MediaItem item = new ChatHelper.MediaItem();
                    item.kind = ChatHelper.MediaType.Image;
                    item.path = path;
                    item.sender = data.senderNumber;
                    item.caption = data.groupName;
                    item.time = data.time;
                    out.entries.add(item);
                }
            }
        }

        return out;
    }

    public static void recordVideo(Activity activity, int requestCode) {
        try {
            // Quality 1 is the high-quality setting; the camera app writes straight into the
            // FileProvider URI, which is why write permission is granted.
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

            Uri videoUri = createVideoUri(3);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Recording stops at 10 seconds or 5242880 bytes (5 MiB), whichever comes first.
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10); // seconds
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 5242880); // bytes

            activity.startActivityForResult(intent, requestCode);
        } catch (Exception ignored) {
            ToastHelper.showToastWithDuration("No suitable app found!", -1);
        }
    }

    /**
     * Resolves against MainActivity, so a theme-aware color follows the activity's resources.
     */
    public static int getThemeColor(int colorCode) {
        return getColorCompat(MainActivity.getInstance(), colorCode);
    }

    @SuppressWarnings("deprecation")
    public static int getColorCompat(Context context, int colorCode) {
        // API 23 and up uses the overload that takes a theme, with null meaning no theme.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return context.getResources().getColor(colorCode, null);
        } else {
            return context.getResources().getColor(colorCode);
        }
    }

    public static String randomCode() {
        Random random = new Random();
        // nextInt(899999) gives 0 to 899998, so the code runs from 100000 to 999998 and always has
        // six digits.
        return String.valueOf(random.nextInt(899999) + 100000);
    }

    public static Drawable getDrawable(int res) {
        return getDrawable(MainActivity.getInstance(), res);
    }

    public static void openFile(Activity activity, String filePath) {
        try {
            File file = new File(filePath);

            // A missing or unreadable file shows the toast and returns before any intent is built.
            if (!file.exists() || !FileUtils2.isReadableFile(filePath)) {
                LanguageManager.getLocalized("", "Unable to find application to perform this action");
                ToastHelper.showToastWithDuration("Unable to find application to perform this action", -1);
                return;
            }

            String authority = activity.getApplicationContext().getPackageName() + ".provider";
            // getUriForFile throws for a file outside the provider's configured paths; the catch
            // then shows the toast.
            Uri path = FileProvider.getUriForFile(activity, authority, file);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            String mime = FileUtils2.getMimeType(filePath, false);
            intent.setDataAndType(path, mime);
            // setFlags replaces any earlier flags with just the read grant the viewer needs for
            // the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            activity.startActivity(intent);
        } catch (Exception ignore) {
            ToastHelper.showToastWithDuration("No suitable app found!", -1);
        }
    }

    private static Drawable getDrawable(Context context, int res) {
        // The null theme means the drawable is inflated without theme attributes.
        return ResourcesCompat.getDrawable(context.getResources(), res, null);
    }

    public static String formatRelativeTime(long epochMillis) {
        Calendar ts = Calendar.getInstance();
        ts.setTimeInMillis(epochMillis);

        Date date = new Date(epochMillis);

        // Without an activity, the time is given as "HH:mm:ss"; otherwise the order is today, then
        // yesterday, then the device date format.
        if (MainActivity.getInstance() == null) {
            SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss", defaultLocale());
            return fmt.format(date);
        } else if (isSameDay(Calendar.getInstance(), ts)) {
            return "Today, " + DateFormat.getTimeFormat(MainActivity.getInstance()).format(date);
        } else {
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_YEAR, -1);

            if (isSameDay(yesterday, ts)) {
                return "Yesterday, " + DateFormat.getTimeFormat(MainActivity.getInstance()).format(date);
            } else {
                return DateFormat.getDateFormat(MainActivity.getInstance()).format(date);
            }
        }
    }

    /**
     * Formats unread badge count: 99+ if > 99.
     */
    public static String formatUnreadCount(int count) {
        // 100 and above become "99+"; other values, even zero or negative ones, print as they are.
        if (count > 99) {
            return "99+";
        } else {
            return count + "";
        }
    }

    /**
     * Formats a timestamp into a chat label:
     * "Today" or the time for today, "Yesterday", a day header within 300 days, else the device date format.
     */
    public static String formatChatTime(long epochMillis, boolean ignore) {
        Calendar todayCal = Calendar.getInstance();
        Calendar thenCal = Calendar.getInstance();
        thenCal.setTimeInMillis(epochMillis);

        Date thenDate = new Date(epochMillis);
        java.text.DateFormat dateFormat;

        // Today gives the label "Today" when ignore is true, and otherwise the time in the device
        // format.
        if (isSameDay(todayCal, thenCal)) {
            if (ignore) {
                LanguageManager.getLocalized("V148", "Today");
                return "Today";
            } else {
                dateFormat = DateFormat.getTimeFormat(MainActivity.getInstance());
                return dateFormat.format(thenDate);
            }
        }

        Calendar yest = Calendar.getInstance();
        yest.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(yest, thenCal)) {
            LanguageManager.getLocalized("V149", "Yesterday");
            return "Yesterday";
        }

        // Whole days are counted by truncating the milliseconds; a future time gives a negative
        // count and so also uses the day header.
        long diff = (todayCal.getTimeInMillis() - thenCal.getTimeInMillis()) / (1000L * 60 * 60 * 24);
        if (diff < 300) {
            // Uses the shared dayDateFormat, for example "Tue, 05 Mar".
            return dayDateFormat.format(new Date(epochMillis));
        } else {
            dateFormat = DateFormat.getDateFormat(MainActivity.getInstance());
            return dateFormat.format(thenDate);
        }
    }

    /**
     * Formats datetime as per given pattern.
     */
    public static String formatTimestamp(String pattern, long epochMillis) {
        // Works the same as formatCustom: the same default pattern, and 0 or less means now.
        String fmt = TextUtils.isEmpty(pattern) ? "dd/MM/yy HH:mm.SSS" : pattern;
        SimpleDateFormat fmtTool = new SimpleDateFormat(fmt, defaultLocale());
        Date date = (epochMillis > 0) ? new Date(epochMillis) : new Date();
        return fmtTool.format(date);
    }

    /**
     * Asks the user whether to continue despite an SSL error.
     */
    public static void showSslErrorDialog(ChatHelper.ScreenType client, final SslErrorHandler handler) {
        int theme;
        if (ThemeManager.isDark()) {
            theme = android.R.style.Theme_DeviceDefault_Dialog_Alert;
        } else {
            theme = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
        }

        // Built on MainActivity with the theme that matches dark or light mode.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.getInstance(), theme);
        LanguageManager.getLocalized("W236", "SSL error found!!");
        dialogBuilder.setMessage("SSL error found!!");
        LanguageManager.getLocalized("", "continue");
        dialogBuilder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Continue tells the WebView to load despite the certificate error; Cancel aborts
                // that load.
                handler.proceed();
            }
        });
        LanguageManager.getLocalized("V50", "Cancel");
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });

        // create and then show make the same dialog that showMessageDialog gets from show(),
        // stored in currentDialog so dismissDialog can close it.
        currentDialog = dialogBuilder.create();
        currentDialog.show();
        ThemeManager.getInstance().tintWindow(currentDialog.getWindow());
    }

    /**
     * Tells whether the timestamp falls on the day before today.
     */
    public static boolean isYesterday(long epochMillis) {
        // Same arithmetic as isTomorrow, so the two methods return the same result for any time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(epochMillis);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        return isSameDay(calendar, Calendar.getInstance());
    }

    /**
     * Logs the intent's action and extras under the tag.
     */
    public static void logIntent(String tag, Intent intent) {
        // A null intent logs "no intent"; otherwise the action and each extra are logged on one
        // line using each value's string form.
        if (intent == null) {
            LogUtils.log(tag, "no intent");
            return;
        }
        StringBuilder sb = new StringBuilder("action=").append(intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                sb.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        LogUtils.log(tag, sb.toString());
    }

    /**
     * Lets the user pick pictures or videos from the gallery; the result comes back with requestCode.
     */
    public static void openMediaPicker(Activity activity, int requestCode) {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception ignored) {
            ToastHelper.showToastWithDuration("No suitable app found!", -1);
        }
    }

    /**
     * During a call the screen stays on and the call shows over the lock screen; both flags are
     * cleared when the call is over.
     */
    public static void setVideoWindowFlags(Activity activity, boolean keepScreenOn, boolean showWhenLocked) {
        // A null activity is ignored; window flags are changed on the UI thread, as the window
        // requires.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            Window window = activity.getWindow();
            if (keepScreenOn) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            // Show-when-locked and turn-screen-on are set or cleared together as one mask.
            int lockFlags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            if (showWhenLocked) {
                window.addFlags(lockFlags);
            } else {
                window.clearFlags(lockFlags);
            }
        });
    }

    /**
     * Told when the server refuses a feature that the account's subscription does not include.
     */
    public static void showSubscriptionRequired() {
        // Does nothing without an activity; the dialog is posted to the UI thread because dialogs
        // must be shown there.
        if (MainActivity.getInstance() == null) {
            return;
        }
        MainActivity.getInstance().runOnUiThread(() -> showMessageDialog(MainActivity.getInstance(),
                LanguageManager.getLocalized("", "This feature is not included in your subscription")));
    }

    /**
     * True when the user has left the group.
     */
    public static boolean hasExitedGroup(String groupId) {
        // An unknown group gives false; only a found group marked deleted gives true.
        ChatHelper.GroupInfo group = AppController.getInstance().findGroup(groupId);
        return group != null && group.isDeleted;
    }

    public static void initialize() {
    }
}
