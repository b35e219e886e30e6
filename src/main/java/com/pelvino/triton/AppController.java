/*
 * Holds the in-memory state for one signed-in account (chats, contacts, groups, call sessions,
 * meetings, blast groups, server notifications and call logs) behind a lazily built singleton that
 * fills itself from saved files on first use. Chats, contacts, groups, call sessions and special
 * dial plans sit in lists guarded by their own ReentrantLocks. Chats are keyed by the contact
 * number, or by "group" plus the group id. Most methods resolve a key, find or create the matching
 * entry, change it, and then refresh whichever screen is showing. Stored files mostly map an
 * account number to a list, and are read, merged and rewritten so that other accounts' entries
 * survive. Static fields hold a share intent or a pending contact action between activity launches
 * until processPendingShare or processPendingAction uses it up.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvino.triton.ChatHelper.FileInfo;
import com.pelvino.triton.ChatHelper.CallDirection;
import com.pelvino.triton.ChatHelper.CallInfo;
import com.pelvino.triton.ChatHelper.CallLogEntry;
import com.pelvino.triton.ChatHelper.CallState;
import com.pelvino.triton.ChatHelper.CallType;
import com.pelvino.triton.ChatHelper.Conversation;
import com.pelvino.triton.ChatHelper.GroupInfo;
import com.pelvino.triton.ChatHelper.ChatMessage;
import com.pelvino.triton.ChatHelper.Contact;
import com.pelvino.triton.ChatHelper.DeviceInfo;
import com.pelvino.triton.ChatHelper.DoNotDisturbSettings;
import com.pelvino.triton.ChatHelper.UserLocation;
import com.pelvino.triton.ChatHelper.MediaItem;
import com.pelvino.triton.ChatHelper.MediaType;
import com.pelvino.triton.ChatHelper.MediaItem;
import com.pelvino.triton.ChatHelper.MeetingInfo;
import com.pelvino.triton.ChatHelper.MessageStatus;
import com.pelvino.triton.ChatHelper.MessageType;
import com.pelvino.triton.ChatHelper.MyStatusItem;
import com.pelvino.triton.ChatHelper.NotificationItem;
import com.pelvino.triton.ChatHelper.ParticipantEntry;
import com.pelvino.triton.ChatHelper.RecordingInfo;
import com.pelvino.triton.ChatHelper.ScreenType;
import com.pelvino.triton.ChatHelper.StatusItem;
import com.pelvino.triton.ChatHelper.TimedList;
import com.pelvino.triton.ChatHelper.UserSettings;
import com.pelvino.triton.ChatHelper.VoicemailInfo;
import com.pelvino.triton.dialog.MeetingListDialog;
import com.pelvino.triton.dialog.MuteOptionDialog;
import com.pelvino.triton.apputils.MessageHelper;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.VibrationPlayer;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.ImageResizer;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.LocationState;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.StringUtils;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.CalendarHelper;
import com.pelvino.triton.apputils.ContactShare;
import com.pelvino.triton.emoji.Emojicon;
import com.pelvino.triton.fcm.FcmMessage;
import com.pelvino.triton.nativeapp.NativeContactsHelper;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.triton.whiteboard.WhiteboardFragment;
import com.pelvino.tritonsdk.MOCA_DEVICE_INFO;
import com.pelvino.tritonsdk.MOCA_IM;
import com.pelvino.tritonsdk.MOCA_LOGIN_USER;
import com.pelvino.tritonsdk.MOCA_SCHEDULE_MEETING;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReentrantLock;

public class AppController {

    /**
     * Prefixed to the caller tag handed to ChatsFragment.scheduleRefresh from
     * updateChatMessageStatus and handleMessageUpdate.
     */
    private static final String logTag = "jc";

    /**
     * Per-screen Parcelable view state written by saveState and read by getSavedState; a later
     * save for the same screen replaces the earlier one.
     */
    private static final HashMap<ScreenType, Parcelable> savedStates = new HashMap<>();
    /**
     * Per-screen integer written by saveIntState; getStoredInt answers -1 for a screen that has no
     * entry.
     */
    private static final HashMap<ScreenType, Integer> savedIntStates = new HashMap<>();

    /**
     * Together with pendingThread, this is set by setPendingAction and read and then reset by
     * processPendingAction once the action has run.
     */
    private static String pendingActionKey;
    private static Contact pendingThread;
    /**
     * Action of the captured share. hasShareIntent sets it to ACTION_SEND for an intent that has
     * no action but carries a subject or text.
     */
    private static String pendingIntentAction;
    /**
     * Copy of the incoming share intent, kept until processPendingShare finishes with it;
     * hasShareIntent(null) and clearPendingIntent set it back to null.
     */
    private static Intent pendingIntent;
    /**
     * Created on first use. It holds the subject and text taken from an intent that had no action,
     * under the standard extra names.
     */
    private static HashMap<String, String> pendingIntentExtras;

    private static AppController instance = null;

    /**
     * Static list of device tasks. addPendingTask keeps at most one entry per id, and
     * clearTaskFlag only marks an entry inactive without removing it.
     */
    private static final List<DeviceInfo> pendingTasks = new ArrayList<>();

    /**
     * Server notices, one per callId; getServerNotifications hands out this list itself, so
     * callers see and change the live data.
     */
    private final List<NotificationItem> serverNotifications = new ArrayList<>();
    /**
     * All chat rows, looked up by Conversation.key through findChat, where the first match wins;
     * additions and removals here take chatsLock.
     */
    private final List<Conversation> chatItems = new ArrayList<>();
    /**
     * Registered contacts plus group contacts, whose mobileNo is "group" followed by the group id;
     * guarded by contactsLock.
     */
    private final ArrayList<Contact> contacts = new ArrayList<>();
    private final ArrayList<GroupInfo> groups = new ArrayList<>();
    /**
     * Live call sessions, guarded by callsLock; removeCall uses the remaining sessions to decide
     * the audio volume and the notification.
     */
    private final List<CallInfo> callSessions = new ArrayList<>();
    /**
     * Unique ids added by addPendingId; hasActiveCallOrPending treats a non-empty list as ongoing
     * activity.
     */
    private final List<String> pendingIds = new ArrayList<>();
    private final List<MOCA_DEVICE_INFO> devices = new ArrayList<>();
    /**
     * Chat key mapped to the time the chat was cleared. setChatTimestamp and removeChatTimestamp
     * write it back through AppPrefs only when the map really changes.
     */
    private HashMap<String, Long> chatTimestamps = new HashMap<>();
    private final List<VoicemailInfo> scheduledEvents = new ArrayList<>();
    /**
     * Guarded by specialPlansLock; isSpecialDialNumber matches only plans with useMobile set.
     */
    private final List<MocaSettings.SpecialDialPlan> specialDialPlans = new ArrayList<>();
    /**
     * Saved to .devicecontacts.dat as one list that is not split by account.
     */
    private final List<Contact> deviceContacts = new ArrayList<>();
    private final List<ChatMessage> recentMessages = new ArrayList<>();
    private final List<Contact> personalContacts = new ArrayList<>();
    /**
     * Notices received through addServerNotification, one per callId. They are kept apart from
     * serverNotifications, so they do not count toward the unread badge.
     */
    private final List<NotificationItem> pendingServerNotices = new ArrayList<>();
    /**
     * Call history for the current account; saveCallLogs writes only the first 50 entries.
     */
    private final List<CallLogEntry> callLogs = new ArrayList<>();
    private final List<UserLocation> locations = new ArrayList<>();
    /**
     * Stored strings that serve both as exact matches for isPredefinedText and as prefixes checked
     * by isAppMessage and isFeatureEnabled.
     */
    private final List<String> predefinedTexts = new ArrayList<>();
    private final List<RecordingInfo> recordings = new ArrayList<>();
    private final List<MeetingInfo> meetings = new ArrayList<>();
    private final List<StatusItem> fileTransfers = new ArrayList<>();
    /**
     * Blast groups of the current account. It is not final because loadBlastGroups swaps in the
     * stored list object itself.
     */
    private List<TimedList> blastGroups = new ArrayList<>();

    /**
     * Size of the last non-empty list given to setContacts, and 0 after a null or empty one; group
     * contacts kept in the list are not counted.
     */
    private int contactCount = 0;
    private MuteOptionDialog muteDialog;
    /**
     * Set by setAudioVolume for any value other than -1. It stops addCall from raising the volume
     * again while calls continue.
     */
    private boolean volumeRaised = false;
    /**
     * Throttle stamp for refreshPresence. It starts at construction time, so refreshPresence does
     * nothing during the first 3 seconds.
     */
    private long lastActionTime = System.currentTimeMillis();
    private MeetingListDialog meetingListDialog = null;
    private final ReentrantLock contactsLock = new ReentrantLock();
    private final ReentrantLock groupsLock = new ReentrantLock();
    private final ReentrantLock callsLock = new ReentrantLock();
    private final ReentrantLock chatsLock = new ReentrantLock();
    /**
     * Ids of groups whose creator number is the signed-in user. setGroups rebuilds it and
     * removeGroup prunes it.
     */
    private final List<String> ownedGroupIds = new ArrayList<>();
    /**
     * Makes getCallLogs read the disk at most once, even when the stored history is empty.
     */
    private boolean callLogsLoaded = false;
    /**
     * Running totals changed by updateUnreadCounters for own and for received chat messages; they
     * have no lower bound, and resetUnreadCounters sets both back to zero.
     */
    private int sentUnreadCount = 0;
    private int receivedUnreadCount = 0;
    private final ReentrantLock specialPlansLock = new ReentrantLock();
    /**
     * Makes getMeetings(false) load from disk at most once, even if nothing was stored.
     */
    private boolean meetingsLoaded = false;
    private final List<String> notificationKeys = new ArrayList<>();
    private final List<MyStatusItem> pendingStatuses = new ArrayList<>();
    /**
     * The PIN dialog last built by showPinDialog; onPinConfirmed, onPinCancelled and
     * dismissMeetingDialog close it.
     */
    private AlertDialog currentDialog;
    private AlertDialog securityDialog = null;
    /**
     * Cached entries of the stored comma-separated list. It is refilled from AppPrefs only while
     * it is empty.
     */
    private List<String> ignoredNumbers = new ArrayList<>();

    private AppController() {}

    /**
     * Creates the controller on the first call and loads all stored data at that moment. Loading
     * reads MainActivity.accountInfo, so that object must already be set.
     */
    public static AppController getInstance() {
        if (instance == null) {
            // The instance is assigned before loadAllStorage runs, so loaders that call
            // getInstance again (clearChatHistory, shouldNotifyChat) get this same object instead
            // of building another.
            instance = new AppController();
            instance.loadAllStorage();
        }
        return instance;
    }

    /**
     * Runs once, at creation. The loaders for blast groups and server notifications pick the entry
     * of the current account number, and restoring cleared chats can already create chat rows.
     */
    private void loadAllStorage() {
        loadDeviceContacts();
        loadPersonalContacts();
        loadServerNotifications();
        loadChatTimestamps();
        loadPredefinedTexts();
        loadBlastGroups();
        ensureIgnoredNumbers();
        Emojicon.loadRegistry();
    }

    /**
     * The SDK receives the value as given. Only -1 clears volumeRaised; any other value, 0
     * included, counts as raised and stops addCall from setting 75 again.
     */
    private void setAudioVolume(int newVolume) {
        Moca.instance().setAudioVolume(newVolume);
        volumeRaised = newVolume != -1;
    }

    @SuppressWarnings("unchecked")
    private void loadBlastGroups() {
        // The file maps an account number to that account's blast list. With no current number, no
        // entry or an unreadable file, the current list is left unchanged.
        final Object obj = AppPrefs.readObjectFile(".blast.dat");
        if (obj instanceof HashMap) {
            final HashMap<String, List<TimedList>> map = (HashMap<String, List<TimedList>>) obj;
            final String currentMobileNo = getCurrentMobileNo();
            if (!TextUtils.isEmpty(currentMobileNo)) {
                if (map.containsKey(currentMobileNo)) {
                    List<TimedList> savedBlasts = map.get(currentMobileNo);
                    // The stored list object itself becomes blastGroups, so later adds and removes
                    // change it in place before saveBlastGroups writes it back.
                    blastGroups = savedBlasts;
                }
            }
        }
    }

    /**
     * Each blast group becomes a chat whose last message is an info entry at the group's creation
     * time. The message id ends in the current time, so it differs on each call. Every chat goes
     * into the given list, and into chatItems unless a chat with its key is already there.
     */
    private void createBlastChats(ArrayList<Conversation> chats) {
        for (final TimedList timedList : blastGroups) {
            // The blast id is passed as the group id, so the key becomes "group" plus the id; for
            // an id "b1" the key is "groupb1", unless the id already starts with "group".
            final String contactKey = resolveChatKey(MainActivity.accountInfo.mobileNo, timedList.id);
            final Conversation chat = new Conversation(contactKey, MainActivity.accountInfo.mobileNo, timedList.id);
            chat.lastMessage = new ChatMessage();
            chat.lastMessage.id = "g" + timedList.id + "-" + System.currentTimeMillis();
            chat.lastMessage.groupId = timedList.id;
            chat.lastMessage.isGroup = true;
            chat.lastMessage.senderNumber = MainActivity.accountInfo.mobileNo;
            chat.lastMessage.isMine = true;
            chat.lastMessage.senderName = timedList.name;
            chat.lastMessage.text = "Blast Group created";
            chat.lastMessage.time = timedList.createdTime;
            chat.lastTime = timedList.createdTime;
            chat.lastMessage.type = MessageType.Info;
            chat.lastMessage.status = MessageStatus.None;
            chat.isActive = true;
            chat.displayName = timedList.name;
            chat.isBlast = true;
            chat.isGroup = false;
            chat.refreshSummary();
            chats.add(chat);
            // An existing row with the same key is left alone in chatItems, while the list handed
            // in still gets the freshly built chat.
            if (findChat(contactKey) == null) {
                chatItems.add(chat);
            }
        }
    }

    /**
     * Any failure while reading or restoring is swallowed; chatTimestamps then keeps whatever it
     * held before the failing step.
     */
    private void loadChatTimestamps() {
        try {
            chatTimestamps = AppPrefs.getClearedChats();
            // Chat rows are rebuilt only when at least one cleared chat was stored.
            if (chatTimestamps.size() > 0) {
                restoreChatsFromTimestamps();
            }
        } catch (Exception ex) {}
    }

    @SuppressWarnings("unchecked")
    private void loadDeviceContacts() {
        // The cast is not checked. A stored object of another type would fail here when the list
        // is copied.
        final Object deviceContactsRef = AppPrefs.readObjectFile(".devicecontacts.dat");
        if (deviceContactsRef != null) {
            final ArrayList<Contact> deviceContactList = (ArrayList<Contact>) deviceContactsRef;
            deviceContacts.clear();
            deviceContacts.addAll(deviceContactList);
        }
    }

    @SuppressWarnings("unchecked")
    private void loadPersonalContacts() {
        // Same pattern as device contacts: the whole stored list replaces the in-memory one, and a
        // missing file leaves the list untouched.
        final Object personalContactsRef = AppPrefs.readObjectFile(".personalcontacts.dat");
        if (personalContactsRef != null) {
            final ArrayList<Contact> personalContactList = (ArrayList<Contact>) personalContactsRef;
            personalContacts.clear();
            personalContacts.addAll(personalContactList);
        }
    }

    @SuppressWarnings("unchecked")
    private void loadPredefinedTexts() {
        // Cleared first, so a missing or non-list file leaves no texts at all until
        // setPredefinedTexts stores some.
        predefinedTexts.clear();
        final Object obj = AppPrefs.readObjectFile(".predefineduitext.dat");
        if (obj instanceof List) {
            final List<String> list = (List<String>) obj;
            predefinedTexts.addAll(list);
        }
    }

    /**
     * The account number of the signed-in user, or MainActivity.lastScreenTitle when that number
     * is empty, or null when both are empty. Callers treat an empty result as no account.
     */
    private String getCurrentMobileNo() {
        if (!TextUtils.isEmpty(MainActivity.accountInfo.mobileNo)) {
            return MainActivity.accountInfo.mobileNo;
        }
        if (!TextUtils.isEmpty(MainActivity.lastScreenTitle)) {
            return MainActivity.lastScreenTitle;
        }
        return null;
    }

    /**
     * Sets up to two alarms, one at the meeting start and one 15 minutes before it, each only if
     * the setting is on and the time is still ahead. A null settings object is replaced by the
     * current preferences.
     */
    private void scheduleMeetingReminders(MeetingInfo meetingInfo, UserSettings settings) {
        if (settings == null) {
            settings = SettingsManager.getInstance().getPrefs();
        }
        if (settings.reminderOnTime) {
            // Example: a start time 10 minutes ahead passes this test, but fails the 15-minute
            // test below (600,000 ms < 900,000 ms), so only the on-time alarm is set.
            if (meetingInfo.startTime >= System.currentTimeMillis()) {
                scheduleAlarm(meetingInfo, meetingInfo.startTime);
            }
        }
        if (settings.reminderBefore15Min) {
            // 15 * 60 * 1000 = 900,000 ms; a meeting 20 minutes away gets its early alarm 5
            // minutes from now.
            if (meetingInfo.startTime - System.currentTimeMillis() >= 15 * 60 * 1000L) {
                scheduleAlarm(meetingInfo, meetingInfo.startTime - 15 * 60 * 1000L);
            }
        }
    }

    /**
     * Group chats are looked up by group id and others by contact number; the result may be null,
     * which applyMuteSettings checks for.
     */
    private MocaSettings.MOCA_NOTIFICATIONS getNotificationSettings(Contact contact) {
        return contact.isGroup ? Moca.instance().getNotificationsByGroupId(contact.groupId)
                : Moca.instance().getNotificationsByContactNo(contact.mobileNo);
    }

    /**
     * Sends only the id, host and title with a "delete" action to the SDK; the local meetings list
     * is not changed here.
     */
    private void deleteMeeting(MeetingInfo meetingInfo) {
        final MOCA_SCHEDULE_MEETING meeting = new MOCA_SCHEDULE_MEETING();
        meeting.id = meetingInfo.id;
        meeting.host = meetingInfo.host;
        meeting.title = meetingInfo.title;
        Moca.instance().updateMeeting("delete", meeting);
    }

    /**
     * Captures a share intent in the static fields and reports whether it holds something to
     * share: a stream or text for ACTION_SEND, or at least one stream for ACTION_SEND_MULTIPLE. A
     * null intent only clears pendingIntent.
     */
    public static boolean hasShareIntent(Intent intent) {
        if (intent == null) {
            pendingIntent = null;
            return false;
        }

        pendingIntentAction = intent.getAction();

        // An intent without an action but with a subject or text is treated as a text ACTION_SEND,
        // and the two values are also saved in pendingIntentExtras.
        if (TextUtils.isEmpty(pendingIntentAction)) {
            final String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            final String text = intent.getStringExtra(Intent.EXTRA_TEXT);

            if (!TextUtils.isEmpty(subject) || !TextUtils.isEmpty(text)) {
                if (pendingIntentExtras == null) {
                    pendingIntentExtras = new HashMap<>();
                }

                pendingIntentAction = Intent.ACTION_SEND;
                pendingIntentExtras.put(Intent.EXTRA_SUBJECT, subject);
                pendingIntentExtras.put(Intent.EXTRA_TEXT, text);
            } else {
                // Nothing to share: returns false and leaves pendingIntent as it was.
                return false;
            }
        }

        // Any other non-empty action falls through to false, and pendingIntent keeps its earlier
        // value.
        switch (pendingIntentAction) {
            case Intent.ACTION_SEND_MULTIPLE:

                // Stored as a copy, so blanking the action later in processPendingShare does not
                // change the intent the activity was launched with.
                pendingIntent = new Intent(intent);
                ArrayList<Uri> uris = pendingIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uris != null && uris.size() != 0) {
                    return true;
                }
                return false;
            case Intent.ACTION_SEND:

                pendingIntent = new Intent(intent);
                Uri uri = pendingIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) {
                    return true;
                }

                final String subject = pendingIntent.getStringExtra(Intent.EXTRA_SUBJECT);
                final String text = pendingIntent.getStringExtra(Intent.EXTRA_TEXT);

                if (!TextUtils.isEmpty(subject) || !TextUtils.isEmpty(text)) {
                    return true;
                }

                return false;
        }

        return false;
    }

    /**
     * Stores the pair even when it is unusable. It returns false for an empty key or a null
     * contact, and then processPendingAction does nothing.
     */
    public static boolean setPendingAction(String actionKey, Contact contact) {
        pendingActionKey = actionKey;
        pendingThread = contact;

        if (TextUtils.isEmpty(actionKey) || contact == null) {
            return false;
        }

        return true;
    }

    /**
     * Adds the "group" prefix only when it is missing: "42" becomes "group42", while "group42"
     * stays as it is.
     */
    public static String toGroupKey(String groupKey) {
        if (!isGroupKey(groupKey)) {
            groupKey = "group" + groupKey;
        }
        return groupKey;
    }

    /**
     * Strips every occurrence of "group": "group42" gives "42"; a null key or one without the
     * prefix gives "".
     */
    public static String fromGroupKey(String groupKey) {
        if (groupKey != null && isGroupKey(groupKey)) {
            return groupKey.replace("group", "");
        }
        return "";
    }

    /**
     * Resets the action and the intent; pendingIntentExtras is left as it was.
     */
    public static void clearPendingIntent() {
        pendingIntentAction = "";
        pendingIntent = null;
    }

    /**
     * With exactly one chat, the dialog opens showing that chat's current notification settings;
     * with several chats it gets null. Any earlier mute dialog is closed first, so only one is
     * open.
     */
    private void showMuteDialog(final ArrayList<Contact> threads) {
        MocaSettings.MOCA_NOTIFICATIONS notifications = null;

        if (threads.size() == 1) {
            final Contact contact = threads.get(0);
            notifications = getNotificationSettings(contact);
        }

        dismissMuteDialog();
        muteDialog = new MuteOptionDialog(MainActivity.getActiveActivity(), notifications,
                (applyAll, selectedMuteType, notificationOn) -> applyMuteSettings(threads, applyAll, selectedMuteType, notificationOn));
        muteDialog.show();
    }

    /**
     * Turns the captured share into a ContactsPicker screen: contact cards as ContactShare items,
     * files as a path list, or text as HTML. It returns false when nothing is pending or no
     * account is registered, and otherwise clears the capture and returns true.
     */
    public static boolean processPendingShare() {
        if (TextUtils.isEmpty(pendingIntentAction) || pendingIntent == null) {
            return false;
        }

        // Sharing needs a registered account. The capture is kept, so a later call can still
        // process it.
        if (TextUtils.isEmpty(MainActivity.accountInfo.mobileNo)) {
            final MainActivity activity = MainActivity.getInstance();
            LanguageManager.getLocalized("", "Please do registration first");
            activity.showToastDelayed("Please do registration first", 2000L);
            return false;
        }

        if (Intent.ACTION_SEND.equals(pendingIntentAction)) {
            final Uri uri = pendingIntent.getParcelableExtra(Intent.EXTRA_STREAM);

            if (uri != null) {
                final ContactShare contactShare;
                String filePath;

                // Contact URIs, matched by prefix, are read as vCard shares instead of files.
                if (uri.toString().startsWith(String.valueOf(ContactsContract.Contacts.CONTENT_URI)) ||
                        uri.toString().startsWith("content://com.google.android.contacts")) {
                    contactShare = AppUtils.parseVCardShare(pendingIntent);
                    filePath = "";
                } else {
                    // A file URI is resolved to its path; other content URIs are copied through
                    // their stream into a local file, and that file's path is used.
                    if (uri.toString().startsWith("file://")) {
                        filePath = FileUtils2.getPath(MainActivity.getInstance(), uri);
                    } else {
                        filePath = FileUtils2.copyStreamToFile(MainActivity.getInstance(), uri, pendingIntent);
                    }
                    contactShare = null;
                }

                if (contactShare != null) {
                    final List<ContactShare> list = new ArrayList<>();
                    list.add(contactShare);
                    MainActivity.getInstance().showScreen(ScreenType.ContactsPicker, list.toArray(new ContactShare[0]));
                } else if (!FileUtils2.isReadableFile(filePath)) {
                    LanguageManager.getLocalized("W107", "Unable to process. Try again later");
                    ToastHelper.showToastWithDuration("Unable to process. Try again later", -1);
                } else {
                    // An image is resized first, and the resized thumbnail path replaces the
                    // original as the file that is shared.
                    if (FileUtils2.getMimeType(filePath, true).contains("image")) {
                        MediaItem mediaItem = new MediaItem();
                        mediaItem.path = filePath;
                        mediaItem.thumbPath = FileUtils2.buildMediaFileName(MessageType.FtImage, filePath);
                        ImageResizer.processImage(mediaItem);
                        filePath = mediaItem.thumbPath;
                    }

                    final MediaItem mediaEntry = new MediaItem();
                    mediaEntry.kind = MediaType.Other;
                    final ChatMessage message = new ChatMessage();
                    mediaEntry.message = message;
                    message.text = filePath;
                    message.setSource("CESHAREMFILE");
                    MainActivity.getInstance().showScreen(ScreenType.ContactsPicker, mediaEntry);
                }
            } else {
                final String subject = pendingIntent.getStringExtra(Intent.EXTRA_SUBJECT);
                final String text = pendingIntent.getStringExtra(Intent.EXTRA_TEXT);

                if (!TextUtils.isEmpty(subject) || !TextUtils.isEmpty(text)) {
                    // Subject "Hi" with text "a\nb" builds "<b>Hi</b>\na\nb". StringTokenizer
                    // skips empty lines, so blank lines in the text are dropped.
                    final StringBuilder sb = new StringBuilder();

                    if (!TextUtils.isEmpty(subject)) {
                        sb.append("<b>").append(subject).append("</b>");
                    }

                    if (!TextUtils.isEmpty(text)) {
                        final StringTokenizer st = new StringTokenizer(text, "\n");
                        while (st.hasMoreTokens()) {
                            if (sb.length() != 0) {
                                sb.append("\n");
                            }

                            String token = st.nextToken();
                            // The URL test runs on a lowercase copy, while the link keeps the
                            // token's own case; the token is then replaced by the closing tag,
                            // which is what gets appended.
                            if (Patterns.WEB_URL.matcher(token.toLowerCase()).matches()) {
                                sb.append("<a href='").append(token).append("'>").append(token);
                                token = "</a>";
                            }
                            sb.append(token);
                        }
                    }

                    final MediaItem mediaEntry = new MediaItem();
                    mediaEntry.kind = MediaType.Other;
                    mediaEntry.message = new ChatMessage();
                    mediaEntry.message.text = sb.toString();
                    // The unformatted text is kept beside the HTML form.
                    mediaEntry.message.extra = text;
                    mediaEntry.message.setSource("CESHARETXT");

                    MainActivity.getInstance().showScreen(ScreenType.ContactsPicker, mediaEntry);
                }
            }

            // The action of the stored copy is blanked and set as the activity's intent, so that
            // intent no longer reads as a share.
            pendingIntent.setAction("");
            MainActivity.getInstance().setIntent(pendingIntent);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(pendingIntentAction)) {
            final ArrayList<Uri> uris = pendingIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            // An empty list clears the capture and reports that nothing was handled.
            if (uris == null || uris.size() == 0) {
                hasShareIntent(null);
                return false;
            }

            final StringBuilder builder = new StringBuilder();
            final List<ContactShare> list = new ArrayList<>();
            // At most ChatConfig.pageSize files are taken. The rest are dropped after the toast.
            final int maxFiles = ChatConfig.pageSize;

            if (uris.size() > maxFiles) {
                ToastHelper.showToastWithDuration(LanguageManager.formatString("", "Files ignored, Maximum size is %s", String.valueOf(maxFiles)), -1);
            }

            ContactShare contactShare = null;
            // Only the first pageSize URIs are read; each produces either a contact share or, when
            // readable, a file path on its own line.
            for (int i = 0; i < Math.min(uris.size(), ChatConfig.pageSize); i++) {
                String sourcePath;
                contactShare = null;
                if (uris.get(i).toString().startsWith(
                        String.valueOf(ContactsContract.Contacts.CONTENT_URI)) ||
                        uris.get(i).toString().startsWith(
                                "content://com.google.android.contacts")) {
                    contactShare = AppUtils.parseVCardShare(pendingIntent);
                    sourcePath = "";
                } else if (uris.get(i).toString().startsWith(
                        "content://com.google.android.apps.photos.contentprovider")) {
                    sourcePath = FileUtils2.copyStreamToFile(MainActivity.getInstance(), uris.get(i), null);
                } else {
                    sourcePath = FileUtils2.getPath(MainActivity.getInstance(), uris.get(i));
                }

                if (contactShare != null) {
                    list.add(contactShare);
                } else if (FileUtils2.isReadableFile(sourcePath)) {
                    if (builder.length() != 0) {
                        builder.append("\n");
                    }
                    builder.append(sourcePath);
                }
            }

            // If any contact card was found, only the cards are shown and the collected file paths
            // are not used.
            if (list.size() != 0) {
                MainActivity.getInstance().showScreen(ScreenType.ContactsPicker, list.toArray(new ContactShare[0]));
            } else {
                final MediaItem mediaEntry = new MediaItem();
                mediaEntry.kind = MediaType.Other;
                mediaEntry.message = new ChatMessage();
                mediaEntry.message.text = builder.toString();
                mediaEntry.message.setSource("CESHAREMFILE");
                MainActivity.getInstance().showScreen(ScreenType.ContactsPicker, mediaEntry);
            }
        }

        // Clears the capture and reports success, even for an ACTION_SEND that carried neither a
        // stream nor text and so opened no screen.
        hasShareIntent(null);
        return true;
    }

    /**
     * Runs the stored contact action once: CHAT opens the chat, INFO the profile, PHOTO the full
     * image, and AUDIO or VIDEO either place a call or, for groups, open the participant picker.
     * An unknown key returns false and keeps the stored action.
     */
    public static boolean processPendingAction() {
        if (!TextUtils.isEmpty(pendingActionKey) && pendingThread != null) {
            switch (pendingActionKey) {
                case "CHAT":
                    MainActivity.getInstance().openChat(pendingThread.mobileNo);
                    break;
                case "INFO":
                    MainActivity.getInstance().showScreen(ScreenType.BuddyProfile, pendingThread);
                    break;
                case "AUDIO":
                    if (pendingThread.isGroup) {
                        ContactsPickerFragment.launchPicker(ContactsPickerFragment.PickerType.GroupAudioCall, pendingThread.groupId, null);
                    } else {
                        CallHelper.makeCall(pendingThread.mobileNo, false);
                    }
                    break;
                case "VIDEO":
                    if (pendingThread.isGroup) {
                        ContactsPickerFragment.launchPicker(ContactsPickerFragment.PickerType.GroupVideoCall, pendingThread.groupId, null);
                    } else {
                        CallHelper.makeCall(pendingThread.mobileNo, true);
                    }
                    break;
                case "PHOTO":
                    MainActivity.getInstance().showScreen(ScreenType.ProfileFullImage, pendingThread);
                    break;
                default:
                    return false;
            }

            // Cleared only after a known action has run, so each action runs once.
            setPendingAction(null, null);
            return true;
        }

        return false;
    }

    /**
     * Refreshes at most one view: the chat list if it is showing, otherwise the open chat.
     */
    public void refreshCallUi() {
        if (ChatsFragment.isActive()) {
            ChatsFragment.getInstance().refreshChatList();
        } else if (ChatViewController.isChatActive()) {
            ChatViewController.updateIfSameContact(true, null, null, false);
        }
    }

    /**
     * Asks CallHelper on a worker thread for the unread count of each chat key, then applies the
     * counts to chatItems on the main thread and refreshes the UI. Keys are "g" plus a group id or
     * "c" plus a contact number.
     */
    private void fetchUnreadCounts(final List<String> chatKeys) {
        final long startTime = System.currentTimeMillis();
        final Thread thread = new Thread() {
            @Override
            public void run() {
                final ArrayList<Pair<String, Integer>> results = new ArrayList<>();

                for (final String key : chatKeys) {
                    // The first character picks group or contact and the rest is the id: "g17"
                    // asks for group "17", "c555" for contact "555".
                    final int count = CallHelper.fetchUnreadCount("syncUnreadCount", key.charAt(0) == 'g', key.substring(1));
                    results.add(new Pair<>(key, count));

                    // When the app is being killed, the loop stops and the counts gathered so far
                    // are discarded, so no UI work is posted.
                    if (AppState.isKilled()) {
                        return;
                    }
                }

                // The counts are applied on the main handler, so the chat list and refreshCallUi
                // run on the UI thread.
                MainActivity.getInstance().handler.post(() -> applyUnreadCounts(results, chatKeys, startTime));
            }

            private void applyUnreadCounts(final ArrayList<Pair<String, Integer>> results, final List<String> chatKeys, final long startTime) {
                for (final Pair<String, Integer> p : results) {
                    // The sync key is turned back into a chat key: "g17" becomes "group17" and
                    // "c555" becomes "555".
                    final String key = p.first.charAt(0) == 'g' ? resolveChatKey(null, p.first.substring(1))
                            : resolveChatKey(p.first.substring(1), null);

                    chatsLock.lock();

                    for (final Conversation chat : chatItems) {
                        if (chat.key.equals(key)) {
                            chat.unreadCount = p.second;
                            break;
                        }
                    }

                    chatsLock.unlock();
                }

                refreshCallUi();
            }
        };

        thread.start();
    }

    /**
     * Scans messageHistory from the newest end and removes the first message whose id matches,
     * ignoring case.
     */
    private void removeServerNotificationFromList(Conversation chat, String id) {
        if (chat.messageHistory.size() == 0) {
            return;
        }

        for (int i = chat.messageHistory.size() - 1; i >= 0; i--) {
            final ChatMessage message = chat.messageHistory.get(i);
            if (message.id.equalsIgnoreCase(id)) {
                chat.messageHistory.remove(i);
                return;
            }
        }
    }

    /**
     * Stores the mute flag in the notification settings, then mutes or unmutes the group or
     * contact through the SDK. Null and deleted contacts are skipped.
     */
    private void applyMute(Contact contact, MocaSettings.MOCA_NOTIFICATIONS notifications, boolean mute) {
        if (contact == null || contact.isDeleted) {
            return;
        }

        notifications.setMute(mute);
        Moca.instance().updateNotifications(notifications);

        if (contact.isGroup) {
            Moca.instance().muteGroup(contact.groupId, mute);
        } else {
            Moca.instance().muteContact(contact.mobileNo, mute);
        }
    }

    /**
     * The key must not be null; fromGroupKey checks for null before calling this.
     */
    private static boolean isGroupKey(final String key) {
        return key.startsWith("group");
    }

    /**
     * Reads the stored map and replaces only this account's entry, so blast groups of other
     * accounts on the device are kept.
     */
    @SuppressWarnings("unchecked")
    private void saveBlastGroups() {
        final HashMap<String, List<TimedList>> map = new HashMap<>();
        final Object obj = AppPrefs.readObjectFile(".blast.dat");

        if (obj instanceof HashMap) {
            final HashMap<String, List<TimedList>> savedMap = (HashMap<String, List<TimedList>>) obj;
            map.putAll(savedMap);
        }

        map.put(MainActivity.accountInfo.mobileNo, blastGroups);
        AppPrefs.writeObjectFile(".blast.dat", map);
    }

    /**
     * Adds or removes one on both the chat's counter and the controller total, split into own and
     * received messages; nothing stops a count from going below zero.
     */
    private void updateUnreadCounters(boolean added, final ChatMessage message, final Conversation chat) {
        if (message.isMine) {
            chat.outgoingUnread += added ? 1 : -1;
            sentUnreadCount += added ? 1 : -1;
        } else {
            chat.incomingUnread += added ? 1 : -1;
            receivedUnreadCount += added ? 1 : -1;
        }
    }

    /**
     * Merges into the stored map by account number and keeps only the first 50 entries: a history
     * of 80 saves 50.
     */
    @SuppressWarnings("unchecked")
    private void saveCallLogs() {
        HashMap<String, List<CallLogEntry>> hashMap = new HashMap<>();

        Object obj = AppPrefs.readObjectFile(".calllogs.dat");
        if (obj instanceof HashMap) {
            hashMap = (HashMap<String, List<CallLogEntry>>) obj;
        }

        final List<CallLogEntry> list = new ArrayList<>();
        if (callLogs.size() != 0) {
            final int size = Math.min(callLogs.size(), 50);
            list.addAll(callLogs.subList(0, size));
        }

        hashMap.put(MainActivity.accountInfo.mobileNo, list);
        AppPrefs.writeObjectFile(".calllogs.dat", hashMap);
    }

    /**
     * Saved as one list for the whole device, with no account key.
     */
    private void saveDeviceContacts() {
        AppPrefs.writeObjectFile(".devicecontacts.dat", deviceContacts);
    }

    /**
     * A chat counts for unread syncing when it is neither archived nor inactive, and its contact
     * is either unknown or not deleted.
     */
    private boolean shouldNotifyChat(final Conversation chat) {
        boolean shouldNotify = false;
        if (!chat.isArchived && chat.isActive) {
            final Contact contact = getInstance().findContact(chat.key);
            if (contact == null || !contact.isDeleted) {
                shouldNotify = true;
            }
        }
        return shouldNotify;
    }

    /**
     * Opens a meeting known only by its id, as a join request and not in edit mode.
     */
    private void openMeetingById(final String meetingId) {
        final MeetingInfo meetingInfo = new MeetingInfo();
        meetingInfo.editMode = false;
        meetingInfo.joinRequested = true;
        meetingInfo.id = meetingId;
        openMeeting(meetingInfo);
    }

    private void savePersonalContacts() {
        AppPrefs.writeObjectFile(".personalcontacts.dat", personalContacts);
    }

    /**
     * The PIN must have exactly pinLength characters and equal the meeting's PIN. Only then is the
     * meeting joined and the dialog closed; otherwise a toast shows and the dialog stays open for
     * another try.
     */
    private void onPinConfirmed(EditText pinInput, int pinLength, MeetingInfo meetingInfo, View view) {
        final String pin = pinInput.getText().toString();

        if (!TextUtils.isEmpty(pin) && pin.length() == pinLength) {
            if (meetingInfo.pin.equals(pin)) {
                CallHelper.joinScheduledMeeting(false, meetingInfo);
                currentDialog.dismiss();
            } else {
                LanguageManager.getLocalized("", "Invalid meeting PIN");
                ToastHelper.showToastWithDuration("Invalid meeting PIN", -1);
            }
        } else {
            ToastHelper.showToastWithDuration("Meeting password should be " + pinLength + " digits.", -1);
        }
    }

    /**
     * Decides whether an alert may sound. The group id is checked before the contact number, an
     * active mute or an active do-not-disturb window blocks it, and the last line decides the
     * remaining cases.
     */
    private boolean canShowNotification(final String groupId, final String destinationId) {
        MocaSettings.MOCA_NOTIFICATIONS notifications = null;

        if (!TextUtils.isEmpty(groupId)) {
            notifications = Moca.instance().getNotificationsByGroupId(groupId);
        } else if (!TextUtils.isEmpty(destinationId)) {
            notifications = Moca.instance().getNotificationsByContactNo(destinationId);
        }
        if (notifications != null && notifications.isMuteActive()) {
            return false;
        }

        final DoNotDisturbSettings doNotDisturb = SettingsManager.getInstance()
                .getPrefs().notifications.dnd;

        // A do-not-disturb window blocks only when it is switched on and active at this moment.
        if (doNotDisturb.isOn && doNotDisturb.isActiveNow(true)) {
            return false;
        }

        // Example: with silenceAll set and isOn false this gives false; with isOn true, outside
        // the window, it gives true.
        return !doNotDisturb.silenceAll || doNotDisturb.isOn;
    }

    /**
     * Cancel also dismisses any call progress dialog that CallHelper shows.
     */
    private void onPinCancelled(final View view) {
        CallHelper.dismissProgressDialog();
        currentDialog.dismiss();
    }

    /**
     * Uses the contact's own avatar color unless it is -1, and otherwise picks from
     * AppUtils.avatarColors by the name's hash, so the same name gets the same color each time. An
     * empty name gives dark gray.
     */
    public static int getContactColor(String username) {
        if (TextUtils.isEmpty(username)) {
            return Color.DKGRAY;
        }

        Contact contact = getInstance().findContact(username);
        if (contact != null && contact.avatarColor != -1) {
            return contact.avatarColor;
        }

        final int hash = Math.abs(username.hashCode());
        final int[] colors = AppUtils.avatarColors;
        return colors[hash % colors.length];
    }

    /**
     * For each stored cleared chat, an existing row gets a clear marker through clearChatHistory,
     * and a missing row is created with lastTime set to the stored clear time. Errors end the pass
     * silently.
     */
    private void restoreChatsFromTimestamps() {
        try {
            if (!chatTimestamps.isEmpty()) {
                for (String key : chatTimestamps.keySet()) {
                    String chatKey;
                    String groupId;

                    // Group keys keep their "group" form as the chat key, and the group id is the
                    // key with "group" stripped.
                    if (isGroupKey(key)) {
                        chatKey = resolveChatKey(null, key);
                        groupId = key.replace("group", "");
                    } else {
                        chatKey = resolveChatKey(key, null);
                        groupId = null;
                    }

                    if (TextUtils.isEmpty(chatKey)) {
                        continue;
                    }

                    // The chat is already loaded, so only its clear marker is added or updated.
                    if (findChat(chatKey) != null) {
                        clearChatHistory(key);
                        continue;
                    }

                    final Conversation chat = new Conversation(chatKey, key, groupId);
                    // The name comes from CallHelper, and no Contact object is attached yet.
                    chat.updateContact(CallHelper.getDisplayName(key), null);
                    // The stored clear time becomes the sort time, or -1 when it cannot be read as
                    // a number.
                    chat.lastTime = StringUtils.toLong(chatTimestamps.get(key), -1L);

                    chatsLock.lock();
                    chatItems.add(chat);
                    chatsLock.unlock();
                }
            }
        } catch (Exception ex) {
        }

        try {
            if (!chatTimestamps.isEmpty()) {
                for (String key : chatTimestamps.keySet()) {
                    String chatKey;
                    String groupId;

                    if (isGroupKey(key)) {
                        chatKey = resolveChatKey(null, key);
                        groupId = key.replace("group", "");
                    } else {
                        chatKey = resolveChatKey(key, null);
                        groupId = null;
                    }

                    if (TextUtils.isEmpty(chatKey)) {
                        continue;
                    }

                    if (findChat(chatKey) != null) {
                        clearChatHistory(key);
                        continue;
                    }

                    final Conversation chat = new Conversation(chatKey, key, groupId);
                    chat.updateContact(CallHelper.getDisplayName(key), null);
                    chat.lastTime = StringUtils.toLong(chatTimestamps.get(key), -1L);

                    chatsLock.lock();
                    chatItems.add(chat);
                    chatsLock.unlock();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Mutes each given contact when the user chose to mute, using the picked duration (an index
     * into MOCA_NOTIFICATION_MUTE_TYPE) and the chosen notification flag, and closes the dialog in
     * every case.
     */
    private void applyMuteSettings(final ArrayList<Contact> threads, final boolean applyAll, final int selectedMuteType, final boolean notificationOn) {
        MocaSettings.MOCA_NOTIFICATION_MUTE_TYPE muteType = MocaSettings.MOCA_NOTIFICATION_MUTE_TYPE.FOR_8_HR;

        // An open profile screen gets its mute switch set to the user's choice.
        if (BuddyProfileActivity.isShowing()) {
            BuddyProfileActivity.getInstance().setMuteChecked(applyAll);
        }

        if (applyAll) {
            // -1 means no option was picked, and FOR_8_HR is used.
            if (selectedMuteType != -1) {
                muteType = MocaSettings.MOCA_NOTIFICATION_MUTE_TYPE.values()[selectedMuteType];
            }

            for (final Contact contact : threads) {
                MocaSettings.MOCA_NOTIFICATIONS notifications = getNotificationSettings(contact);

                // Contacts without stored notification settings are skipped.
                if (notifications != null) {
                    notifications.setMuteType(muteType);
                    notifications.setNotificationOn(notificationOn);
                    applyMute(contact, notifications, true);
                }
            }
        }

        dismissMuteDialog();
    }

    /**
     * Listeners are set on the buttons after the dialog is shown, not through the builder.
     * AlertDialog closes itself after a builder button click, and doing it this way keeps the
     * dialog open after a wrong PIN.
     */
    private void bindPinDialogButtons(EditText pinInput, final int pinLength, MeetingInfo meetingInfo, DialogInterface dialogInterface) {
        final Button yesButton = currentDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        final Button noButton = currentDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        yesButton.setOnClickListener(view -> onPinConfirmed(pinInput, pinLength, meetingInfo, view));
        noButton.setOnClickListener(view -> onPinCancelled(view));
    }

    /**
     * Schedules one wake-up broadcast to AlarmNotifyReceiver carrying the meeting details, and
     * records the meeting in AppPrefs as having a reminder.
     */
    private void scheduleAlarm(final MeetingInfo info, final long alarmTime) {
        // The suffix tells the two alarms of a meeting apart: "2" for the start-time alarm and "1"
        // for the 15-minute alarm. cancelMeetingAlarms builds the same request codes to cancel
        // them.
        final String requestKey = info.id + (alarmTime == info.startTime ? "2" : "1");
        final int pendingIntentId = requestKey.hashCode();
        final Activity activity = MainActivity.getActiveActivity();
        final AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        final Intent alarmIntent;
        final PendingIntent pendingIntent;

        alarmIntent = new Intent(activity, AlarmNotifyReceiver.class);
        alarmIntent.putExtra("SM_TITLE", info.title);
        alarmIntent.putExtra("SM_ID", String.valueOf(info.id));
        alarmIntent.putExtra("SM_EVENT_ID", info.id);
        alarmIntent.putExtra("SM_STARTTIME", String.valueOf(info.startTime));

        // A meeting with no end time is given one 5 hours after its start (18,000,000 ms), and
        // this also changes the MeetingInfo passed in.
        if (info.endTime <= 0L) {
            info.endTime = info.startTime + 5 * 60 * 60 * 1000L;
        }

        alarmIntent.putExtra("SM_ENDTIME", String.valueOf(info.endTime));
        alarmIntent.putExtra("SM_HOST", info.host);
        alarmIntent.putExtra("SM_ALARMTIME", String.valueOf(alarmTime));
        alarmIntent.putExtra("SM_PARTICIPANTS", TextUtils.join(",", info.participants));
        // With FLAG_UPDATE_CURRENT, scheduling again for the same meeting and alarm kind reuses
        // the PendingIntent and replaces its extras.
        pendingIntent = PendingIntent.getBroadcast(activity,
                pendingIntentId,
                alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        }

        AppPrefs.addReminder(info.id);
    }

    public void clearServerNotifications() {
        serverNotifications.clear();
    }

    /**
     * The status "networklost" marks every session as disconnected, and any other status marks
     * them all connected again; an open call screen then updates its reconnect display.
     */
    public void updateNetworkStatus(final String status) {
        callsLock.lock();

        if (callSessions.size() != 0) {
            for (final CallInfo potential : callSessions) {
                potential.isDisconnected = status.equals("networklost");
            }
        }

        callsLock.unlock();

        final CallViewFragment callView = CallViewFragment.getInstance();
        if (callView != null && callView.isCurrentlyActive()) {
            callView.updateReconnectStatus();
        }
    }

    /**
     * Ends every call, then clears the chat, contact, group, meeting, device, recent-message,
     * event and dial-plan lists. Data already saved on disk is not touched.
     */
    public void clearAllChats() {
        final List<String> callKeys = getActiveCallIds();
        final boolean hasActiveCall = callKeys.size() != 0;

        for (int j = 0; j < callKeys.size(); j++) {
            TritonMocaListener.getInstance().endCall(callKeys.get(j), "end");
        }

        // The ids are read again after the end requests, and whiteboard sessions end for any calls
        // still listed.
        final List<String> finalCallKeys = getActiveCallIds();
        for (int i = 0; i < finalCallKeys.size(); i++) {
            WhiteboardFragment.endSession(finalCallKeys.get(i), false);
        }

        // Call audio is disabled and reset only if a call was active when this method started.
        if (hasActiveCall) {
            CallAudioManager.getInstance().setEnabled(false);
            CallAudioManager.getInstance().reset();
        }

        chatsLock.lock();
        chatItems.clear();
        chatsLock.unlock();

        contactsLock.lock();
        contacts.clear();
        contactsLock.unlock();

        groupsLock.lock();
        groups.clear();
        groupsLock.unlock();

        meetings.clear();
        devices.clear();
        recentMessages.clear();
        scheduledEvents.clear();
        specialDialPlans.clear();
    }

    /**
     * Exact, case-sensitive id match; null for an empty id or an unknown meeting.
     */
    public MeetingInfo findMeetingById(final String meetingId) {
        if (!TextUtils.isEmpty(meetingId)) {
            for (int i = 0; i < meetings.size(); i++) {
                final MeetingInfo item = meetings.get(i);

                if (item.id.equals(meetingId)) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * At most once every 3 seconds, marks every non-group contact as Offline and then refreshes
     * the first screen in the chain below that is showing.
     */
    public void refreshPresence() {
        final long timestamp = System.currentTimeMillis();
        if (timestamp - lastActionTime < 3000L) {
            return;
        }

        lastActionTime = timestamp;

        contactsLock.lock();
        for (int i = 0; i < contacts.size(); i++) {
            final Contact contact = contacts.get(i);
            if (contact.isGroup) {
                continue;
            }

            LanguageManager.getLocalized("D11", "Offline");
            contact.presence = "Offline";
        }
        contactsLock.unlock();

        // Only one screen is refreshed, the first match in this order.
        if (ContactsFragment.isContactsVisible()) {
            ContactsFragment.getInstance().refreshContacts(true);
        } else if (ContactsFragment.isContactsVisible()) {
            ContactsFragment.getInstance().refreshContacts(true);
        } else if (ChatsFragment.isActive()) {
            ChatsFragment.getInstance().refreshChatList();
        } else if (CallsFragment2.isActive()) {
            CallsFragment2.getInstance().refresh();
        } else if (BuddyProfileActivity.isShowing()) {
            BuddyProfileActivity.refreshPresence();
        } else if (ChatViewController.isChatActive()) {
            ChatViewController.refreshHeaderStatus();
        } else if (ContactsPickerFragment.isPickerShowing()) {
            ContactsPickerFragment.getInstance().refresh("presence");
        } else if (ConferencePartyListFragment.isConferenceActive(null)) {
            ConferencePartyListFragment.getInstance().refreshList("presence", "-1");
        } else if (CallsFragment.isShowing()) {
            CallsFragment.getInstance().refresh("presence");
        }
    }

    public String getMeetingTitle(final String meetingId) {
        if (!TextUtils.isEmpty(meetingId)) {
            for (int i = 0; i < meetings.size(); i++) {
                final MeetingInfo item = meetings.get(i);

                if (item.id.equals(meetingId)) {
                    return item.title;
                }
            }
        }

        return null;
    }

    /**
     * Builds, but does not register, a session for the other party: the own number maps to the
     * self contact, a known number copies that contact, and otherwise the raw number and the given
     * name are used. It starts as an audio call in Incoming or Calling state.
     */
    public CallInfo createCallSession(final String destinationId, final String displayName, final boolean isIncoming) {
        final CallInfo callInfo = new CallInfo(destinationId, displayName);
        Contact contact;

        if (MainActivity.isOwnUser(destinationId)) {
            contact = Contact.self(false);
        } else {
            contact = findContact(destinationId);
        }

        if (contact != null) {
            callInfo.applyContact(contact);
        } else {
            callInfo.number = destinationId;
            callInfo.displayName = displayName;
        }

        // The call's host: the other party of a call, who started a conference or hosts a meeting.
        callInfo.hostNumber = callInfo.number;
        callInfo.direction = isIncoming ? CallDirection.Incoming : CallDirection.Outgoing;
        callInfo.startedAt = System.currentTimeMillis();
        callInfo.callType = CallType.Audio;
        callInfo.state = isIncoming ? CallState.Incoming : CallState.Calling;
        return callInfo;
    }

    /**
     * Meeting id mapped to title; if two meetings share an id, the later one in the list wins.
     */
    public HashMap<String, String> getMeetingTitleMap() {
        final HashMap<String, String> result = new HashMap<>();

        for (int i = 0; i < meetings.size(); i++) {
            final MeetingInfo item = meetings.get(i);
            result.put(item.id, item.title);
        }

        return result;
    }

    /**
     * Clears the new flag on every entry in memory; the change reaches disk only on the next
     * saveCallLogs.
     */
    public void markCallLogsRead() {
        if (callLogs.size() == 0) {
            return;
        }
        for (final CallLogEntry entry : callLogs) {
            if (entry.isNew) {
                entry.isNew = false;
            }
        }
    }

    /**
     * Builds and adds a new row for a known one-to-one contact without looking for an existing
     * row. It returns null for an empty number, a group key or an unknown number.
     */
    public Conversation getOrCreateChat(final String destinationId) {
        if (TextUtils.isEmpty(destinationId) || isGroupKey(destinationId)) {
            return null;
        }

        final Contact contact = findContact(destinationId);

        if (contact == null) {
            return null;
        }

        final Conversation chat = new Conversation(destinationId, destinationId, null);
        chat.updateContact("", contact);
        chatsLock.lock();
        chatItems.add(chat);
        chatsLock.unlock();
        return chat;
    }

    /**
     * With filterHost, the list is built from meetings in memory on each call and the lazy disk
     * load below is skipped. Without it, the caller gets a copy of all meetings.
     */
    public List<MeetingInfo> getMeetings(final boolean filterHost) {
        if (filterHost) {
            final List<String> hiddenMeetings = getInstance().getIgnoredNumbers();
            final ArrayList<MeetingInfo> visibleMeetings = new ArrayList<>();

            for (final MeetingInfo meeting : meetings) {
                if (!MainActivity.isOwnUser(meeting.host) && hiddenMeetings.size() != 0 && !hiddenMeetings.contains(meeting.id)) {
                    visibleMeetings.add(meeting);
                }
            }

            return visibleMeetings;
        }

        // Only the first call that finds the list empty reads the disk; later calls return the
        // list as it is.
        if (meetings.size() == 0 && !meetingsLoaded) {
            meetingsLoaded = true;
            loadMeetings();
        }

        return new ArrayList<>(meetings);
    }

    /**
     * Swaps in the updated chat at the first row with the same key; nothing is added when no row
     * matches.
     */
    public void replaceChat(final Conversation updatedChat) {
        chatsLock.lock();

        for (int i = 0; i < chatItems.size(); i++) {
            final Conversation existingChat = chatItems.get(i);
            if (existingChat.key.equals(updatedChat.key)) {
                chatItems.set(i, updatedChat);
                break;
            }
        }
        chatsLock.unlock();
    }

    /**
     * Resets reminders and the calendar event for a meeting, depending on whether the user hosts
     * it and on the settings for own and for others' meetings. Without calendar permission, the
     * meeting is parked in PermissionHelper.pendingRequest and permission is requested.
     */
    public void syncMeetingToCalendar(final MeetingInfo meetingInfo) {
        final UserSettings settings = SettingsManager.getInstance().getPrefs();
        final boolean syncOwn = MainActivity.isOwnUser(meetingInfo.host) && settings.onlyOutgoingMeetings;
        final boolean syncOther = !MainActivity.isOwnUser(meetingInfo.host) && settings.onlyIncomingMeetings;

        // Existing alarms are cancelled before new ones are set, so updating a meeting does not
        // leave alarms for its old time.
        if (syncOwn || syncOther) {
            getInstance().cancelMeetingAlarms(meetingInfo.id);
            scheduleMeetingReminders(meetingInfo, settings);
        }

        if (settings.calendarEnabled) {
            final Permission permission = Permission.WRITE_CALENDAR;

            if (PermissionHelper.checkPermission(permission, false)) {
                CalendarHelper calendarHelper = new CalendarHelper(MainActivity.getInstance());

                // The old calendar event is removed before the new one is added, so updating a
                // meeting does not leave a duplicate event.
                if (syncOwn || syncOther) {
                    CalendarHelper.deleteEvent(meetingInfo.id);
                    calendarHelper.addEventToCalendar(meetingInfo);

                    if (PermissionHelper.pendingRequest != null) {
                        PermissionHelper.pendingRequest = null;
                    }
                }
            } else {
                PermissionHelper.pendingRequest = meetingInfo;
                PermissionHelper.requestPermissions(2015, permission);
            }
        }
    }

    public int getMeetingCount() {
        return meetings.size();
    }

    /**
     * Loads the current account's stored logs and prepares each entry for display. With no number,
     * no entry or an unreadable file, the in-memory list is left as it was.
     */
    @SuppressWarnings("unchecked")
    public void loadCallLogs() {
        final Object obj = AppPrefs.readObjectFile(".calllogs.dat");

        if (obj instanceof HashMap) {
            final HashMap<String, List<CallLogEntry>> callHistory = (HashMap<String, List<CallLogEntry>>) obj;
            final String currentMobileNumber = getCurrentMobileNo();

            if (TextUtils.isEmpty(currentMobileNumber)) {
                return;
            }

            final List<CallLogEntry> userCallLogs = callHistory.get(currentMobileNumber);
            if (userCallLogs != null) {
                callLogs.clear();
                for (final CallLogEntry callLog : userCallLogs) {
                    callLog.prepareForDisplay();
                    callLogs.add(callLog);
                }
            }
        }
    }

    /**
     * A global preference, not tied to any account.
     */
    public void setChatPreviewOff(final boolean off) {
        AppPrefs.putGlobalBoolean("CC_CHAT_PREVIEW_OFF", off);
    }

    /**
     * Places or moves a clear marker with id "last_clear_chat" at the front of the chat. Its time
     * is the last message's time, else the stored clear time when above zero, else -1.
     */
    public void clearChatHistory(final String contactNo) {
        final Conversation chat = getInstance().findChat(contactNo);

        if (chat == null) {
            return;
        }

        long clearTime = -1L;

        // The last message in memory becomes lastMessage before its time is used as the clear
        // time.
        if (chat.messages.size() > 0) {
            chat.lastMessage = chat.messages.get(chat.messages.size() - 1);
        }

        if (chat.lastMessage != null) {
            clearTime = chat.lastMessage.time;
        } else {
            final long savedTimestamp = getChatTimestamp(contactNo);

            if (savedTimestamp > 0L) {
                clearTime = savedTimestamp;
            }
        }

        final ChatMessage marker = chat.findClearMarker();

        if (marker == null) {
            final ChatMessage clearMarker = new ChatMessage();

            clearMarker.id = "last_clear_chat";
            clearMarker.text = "";
            clearMarker.time = clearTime;
            clearMarker.clearedTime = clearTime;

            // The marker goes to index 0 of both lists, so it comes before every loaded message.
            chat.messages.add(0, clearMarker);
            chat.messageHistory.add(0, clearMarker);
        } else {
            marker.time = clearTime;
            marker.clearedTime = clearTime;
        }
    }

    /**
     * Exact match on mobileNo. Group contacts are found by passing toGroupKey(groupId). The lock
     * is released before each return.
     */
    public Contact findContact(final String contactNo) {
        if (contacts.size() != 0 && !TextUtils.isEmpty(contactNo)) {
            contactsLock.lock();
            for (final Contact contact : contacts) {
                if (contact.mobileNo.equals(contactNo)) {
                    contactsLock.unlock();
                    return contact;
                }
            }
            contactsLock.unlock();
        }
        return null;
    }

    /**
     * Matches on mobileNo and replaces only the first match; returns whether one was replaced.
     */
    public boolean replaceContact(final Contact updatedContact) {
        contactsLock.lock();
        for (int i = 0; i < contacts.size(); i++) {
            final Contact contact = contacts.get(i);
            if (contact.mobileNo.equals(updatedContact.mobileNo)) {
                contacts.set(i, updatedContact);
                contactsLock.unlock();
                return true;
            }
        }
        contactsLock.unlock();
        return false;
    }

    /**
     * The remove inside the for-each is followed by an immediate break, which avoids a
     * ConcurrentModificationException. The file is rewritten only when something was removed.
     */
    public void removeBlastGroup(final String blastId) {
        boolean removed = false;

        for (final TimedList timedList : blastGroups) {
            if (timedList.id.equals(blastId)) {
                blastGroups.remove(timedList);
                removed = true;
                break;
            }
        }
        if (removed) {
            saveBlastGroups();
        }
    }

    /**
     * Matches on the contact's non-empty lookupKey; null when none matches.
     */
    public Contact findContactByKey(final String key) {
        for (final Contact contact : contacts) {
            if (!TextUtils.isEmpty(contact.lookupKey) && contact.lookupKey.equals(key)) {
                return contact;
            }
        }

        return null;
    }

    /**
     * Drops every non-group contact and appends the new list. A null or empty list leaves only the
     * group contacts and sets contactCount to 0.
     */
    public void setContacts(final List<Contact> newContacts) {
        contactCount = 0;

        // group entries are kept, all other contacts are replaced
        contactsLock.lock();
        // Walking from the end keeps the indices of entries not yet visited valid while others are
        // removed.
        for (int i = contacts.size() - 1; i >= 0; i--) {
            final Contact contact = contacts.get(i);
            if (!contact.isGroup) {
                contacts.remove(i);
            }
        }
        contactsLock.unlock();

        if (newContacts == null || newContacts.size() == 0) {
            return;
        }
        contactCount = newContacts.size();
        contactsLock.lock();
        contacts.addAll(newContacts);
        contactsLock.unlock();
    }

    /**
     * Deletes every message of the contact's chat through removeChatRow before removing the
     * contact. contactsLock is reentrant, so the nested calls can take it again.
     */
    public void removeContact(final String contactNo) {
        contactsLock.lock();
        for (int i = 0; i < contacts.size(); i++) {
            final Contact contact = contacts.get(i);
            if (contact.mobileNo.equals(contactNo)) {
                removeChatRow(contactNo, null);
                contacts.remove(contact);
                break;
            }
        }
        contactsLock.unlock();
    }

    public int countUnseenMeetings() {
        final List<MeetingInfo> meetingList = getMeetings(false);
        int unseenCount = 0;

        if (meetingList.size() != 0) {
            final List<String> ignoredMeetingIds = getInstance().getIgnoredNumbers();

            if (ignoredMeetingIds.size() == 0) {
                return -1;
            }

            // Meetings whose id is in the stored ignore list are skipped; every other meeting adds
            // one to the count.
            for (final MeetingInfo meetingInfo : meetingList) {
                if (ignoredMeetingIds.contains(meetingInfo.id)) {
                    continue;
                }
                unseenCount++;
            }
        }

        return unseenCount;
    }

    /**
     * Replaces the list and saves it to disk right away.
     */
    public void setDeviceContacts(final List<Contact> newDeviceContacts) {
        deviceContacts.clear();
        deviceContacts.addAll(newDeviceContacts);
        saveDeviceContacts();
    }

    /**
     * Also drops the id from ownedGroupIds; the break right after the remove avoids a
     * ConcurrentModificationException.
     */
    public void removeGroup(final String groupId) {
        groupsLock.lock();
        for (final GroupInfo group : groups) {
            if (group.groupId.equals(groupId)) {
                groups.remove(group);
                ownedGroupIds.remove(groupId);
                break;
            }
        }
        groupsLock.unlock();
    }

    /**
     * Replaces the meetings only when this account has a non-empty saved list; otherwise the
     * in-memory list is left as it was.
     */
    @SuppressWarnings("unchecked")
    public void loadMeetings() {
        final Object obj = AppPrefs.readObjectFile(".meetings.dat");
        if (obj instanceof HashMap) {
            final List<MeetingInfo> savedMeetings = ((HashMap<String, List<MeetingInfo>>) obj).get(getCurrentMobileNo());
            if (savedMeetings != null && savedMeetings.size() != 0) {
                meetings.clear();
                meetings.addAll(savedMeetings);
            }
        }
    }

    /**
     * Matches on groupId and replaces only the first match; nothing is added if no group matches.
     */
    public void replaceGroup(final GroupInfo updatedGroup) {
        groupsLock.lock();
        for (int i = 0; i < groups.size(); i++) {
            final GroupInfo group = groups.get(i);
            if (group.groupId.equals(updatedGroup.groupId)) {
                groups.set(i, updatedGroup);
                break;
            }
        }
        groupsLock.unlock();
    }

    public List<ChatMessage> getRecentMessages() {
        return new ArrayList<>(recentMessages);
    }

    /**
     * Matches on conferenceId. The old contact's conferenceId is cleared before the updated
     * contact takes its place.
     */
    public void replaceContactByKey(final Contact updatedContact) {
        contactsLock.lock();
        for (int i = 0; i < contacts.size(); i++) {
            final Contact contact = contacts.get(i);
            if (contact.conferenceId.equals(updatedContact.conferenceId)) {
                contact.conferenceId = "";
                contacts.set(i, updatedContact);
                break;
            }
        }
        contactsLock.unlock();
    }

    /**
     * Removes the first meeting with that id and deletes its calendar event; its alarms are not
     * cancelled here.
     */
    public boolean removeMeeting(final String id) {
        if (!TextUtils.isEmpty(id)) {
            for (int i = 0; i < meetings.size(); i++) {
                final MeetingInfo meetingInfo = meetings.get(i);

                if (meetingInfo.id.equals(id)) {
                    meetings.remove(meetingInfo);
                    CalendarHelper.deleteEvent(meetingInfo.id);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getNotificationKeys() {
        return notificationKeys;
    }

    /**
     * Replaces all groups and rebuilds ownedGroupIds from the groups whose creator number is the
     * user's own, then refreshes the chat views after the lock is released.
     */
    public void setGroups(final List<GroupInfo> newGroups) {
        groupsLock.lock();
        groups.clear();
        ownedGroupIds.clear();

        if (newGroups != null && newGroups.size() != 0) {
            groups.addAll(newGroups);

            for (final GroupInfo group : newGroups) {
                if (MainActivity.isOwnUser(group.mobileNo)) {
                    ownedGroupIds.add(group.groupId);
                }
            }
        }

        groupsLock.unlock();
        refreshCallUi();
    }

    /**
     * Asks the server to delete meetings the user hosted once their end time is far enough in the
     * past: 90 days when meetingType is "0", 7 days otherwise. Negative end times are skipped.
     */
    public void deleteExpiredMeetings() {
        final long currentTimestamp = System.currentTimeMillis();

        for (final MeetingInfo meetingInfo : meetings) {
            if (MainActivity.isOwnUser(meetingInfo.host)) {
                final long endTime = meetingInfo.endTime;
                if (endTime < 0L) {
                    continue;
                }

                // Whole days by integer division: a meeting that ended 7.9 days ago counts as 7
                // days and stays; one that ended 8 days ago with type "1" is deleted.
                final long days = (currentTimestamp - endTime) / 86400000L;
                final boolean isPremium = meetingInfo.meetingType.equalsIgnoreCase("0");
                final boolean isExpired = isPremium ? days > 90L : days > 7L;

                if (isExpired) {
                    deleteMeeting(meetingInfo);
                }
            }
        }
    }

    /**
     * A new list, but the Contact objects in it are shared with this controller.
     */
    public List<Contact> getPersonalContacts() {
        return new ArrayList<>(personalContacts);
    }

    /**
     * Rebuilds serverNotifications from the account's stored list, skipping duplicate callIds,
     * then updates the badge, saves once and reloads the notification screen if it is showing.
     */
    @SuppressWarnings("unchecked")
    public void loadServerNotifications() {
        Object obj = AppPrefs.readObjectFile(".servernotify.dat");
        if (obj instanceof HashMap) {
            HashMap<String, List<NotificationItem>> map = (HashMap<String, List<NotificationItem>>) obj;
            final String currentMobileNumber = getCurrentMobileNo();

            if (!TextUtils.isEmpty(currentMobileNumber)) {
                if (map.containsKey(currentMobileNumber)) {
                    List<NotificationItem> userNotifications = map.get(currentMobileNumber);

                    if (userNotifications != null) {
                        for (int i = 0; i < userNotifications.size(); i++) {
                            NotificationItem notificationItem = userNotifications.get(i);
                            // refresh is false, so notices are not saved and the UI is not
                            // refreshed once per item; that happens once after the loop.
                            addServerNotificationItem("load", notificationItem, false);
                        }
                    }
                }
            }
        }

        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().updateUnreadBadge();
        }

        saveServerNotifications();
        if (ServerNotificationFragment.isShowing()) {
            ServerNotificationFragment.getInstance().reloadList();
        }
    }

    /**
     * Removes the first recording that matchesPrimary the id.
     */
    public void removeRecording(final String id) {
        for (int i = 0; i < recordings.size(); i++) {
            final RecordingInfo recording = recordings.get(i);
            if (recording.matchesPrimary(id)) {
                recordings.remove(recording);
                return;
            }
        }
    }

    /**
     * Case-insensitive: "ONLINE", "Away" and "busy" map to their English labels, and any other
     * value, including "", gives "Offline".
     */
    public String getPresenceLabel(final String value) {
        String status;
        String message;

        switch (value.toLowerCase()) {
            case "online":
                status = "D8";
                message = "Online";
                break;
            case "away":
                status = "D10";
                message = "Away";
                break;
            case "busy":
                status = "D9";
                message = "Busy";
                break;
            default:
                status = "D11";
                message = "Offline";
                break;
        }

        LanguageManager.getLocalized(status, message);
        return message;
    }

    /**
     * Fills the cache from preferences only while it is empty.
     */
    public void ensureIgnoredNumbers() {
        if (ignoredNumbers.size() == 0) {
            ignoredNumbers = getIgnoredNumbers();
        }
    }

    /**
     * Merges a batch of loaded messages into the chats. It creates missing rows, fills messages
     * (or the pending list), updates unread data and archive state, restores cleared chats, sets
     * group flags and stores the number of unread chats.
     */
    public void addChatMessages(final boolean pending, final boolean clearFirst, final String source, final List<ChatMessage> messages) {
        // clearFirst resets every chat's loaded messages and paging counters before the batch is
        // added.
        if (clearFirst) {
            chatsLock.lock();
            for (int i = 0; i < chatItems.size(); i++) {
                final Conversation chat = chatItems.get(i);
                chat.messages.clear();
                chat.messageHistory.clear();
                chat.loadedCount = 0;
                chat.loadedOffset = 0;
            }
            chatsLock.unlock();
        }

        // Archive times are read from disk only while the shared map is empty.
        if (ChatsFragment.archivedChatTimes.size() == 0) {
            ChatsFragment.archivedChatTimes = loadArchivedChats();
        }

        if (ChatsFragment.archivedChatTimes.size() != 0) {
            for (final Conversation chat : chatItems) {
                if (ChatsFragment.archivedChatTimes.containsKey(chat.key)) {
                    chat.isArchived = true;
                    final Long archivedTime = ChatsFragment.archivedChatTimes.get(chat.key);
                    if (archivedTime != null) {
                        chat.archivedTime = archivedTime;
                    }
                }
            }
        }

        // Sync keys of newly created chats ("g" plus group id or "c" plus number); their unread
        // counts are fetched in the background at the end.
        final List<String> unsyncedKeys = new ArrayList<>();
        for (final ChatMessage message : messages) {
            final String chatKey = resolveChatKey(message.senderNumber, message.groupId);
            if (TextUtils.isEmpty(chatKey)) {
                continue;
            }

            Conversation chat = findChat(chatKey);
            if (chat == null) {
                chat = new Conversation(chatKey, message.senderNumber, message.groupId);
                chat.updateContact(message.senderName, null);
                chatsLock.lock();
                chatItems.add(chat);
                chatsLock.unlock();

                if (shouldNotifyChat(chat)) {
                    unsyncedKeys.add(message.isGroup ? "g" + message.groupId : "c" + message.senderNumber);
                }
            }

            // Pending messages go to chat.pending and do not touch messages, messageHistory or
            // firstUnreadId.
            if (pending) {
                chat.pending.add(message);
            } else {
                if (TextUtils.isEmpty(chat.firstUnreadId) && message.isUnread()) {
                    chat.firstUnreadId = message.id;
                }

                // A fresh load appends in batch order; an added page is put in front of the
                // messages already loaded.
                if (clearFirst) {
                    chat.messages.add(message);
                } else {
                    chat.messages.add(0, message);
                }

                if (!TextUtils.isEmpty(source) && source.equals("recent")) {
                    chat.messageHistory.add(0, message);
                }
            }

            if (message.isChatMessage()) {
                updateUnreadCounters(true, message, chat);
            }

            // A message newer than the archive time calls setChatArchived with unarchive true, so
            // new activity brings the chat out of the archive.
            if (chat.isArchived) {
                final long archivedTime = chat.archivedTime;
                if (archivedTime != -1L && message.time > archivedTime) {
                    setChatArchived(true, chat.key);
                }
            }
        }

        // Cleared chats are restored after the batch, so existing rows get their clear marker and
        // missing ones are created.
        restoreChatsFromTimestamps();

        final boolean firstLaunch = AppPrefs.isFirstLaunch();
        chatsLock.lock();
        for (final Conversation chat : chatItems) {
            // Group chats without a flag get one, whose value depends on whether this is the app's
            // first launch.
            if (chat.isGroup && !chat.isGroupFlagged()) {
                AppPrefs.setGroupFlag(chat.groupId, !firstLaunch);
            }
        }

        int unreadChats = 0;
        // The markedUnread flag is refreshed from the "mau" preference here. Example: three chats
        // with counts 0, 2 and 0, the third marked unread, store 2.
        for (final Conversation chat : chatItems) {
            final boolean markedUnread = chat.markedUnread = AppPrefs.getBooleanPref("mau" + chat.key, false);
            if (chat.unreadCount <= 0 && !markedUnread) {
                continue;
            }
            unreadChats++;
        }
        chatsLock.unlock();

        AppPrefs.putGlobalInt("UNREAD_CHAT_HISTORY_COUNT", unreadChats);
        MainActivity.getInstance().refreshIfIdle();

        if (unsyncedKeys.size() != 0) {
            fetchUnreadCounts(unsyncedKeys);
        }
    }

    public void dismissMeetingDialog() {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
    }

    public List<String> getPendingIds() {
        return new ArrayList<>(pendingIds);
    }

    /**
     * Saves the manual unread mark under "mau" plus the chat key, and updates both the given
     * object and the matching row, since getChatList hands out copies.
     */
    public void setChatUnread(Conversation chat, boolean unread) {
        if (chat == null) {
            return;
        }

        AppPrefs.putGlobalBoolean("mau" + chat.key, unread);

        chat.markedUnread = unread;
        chatsLock.lock();
        for (final Conversation chatItem : chatItems) {
            if (chatItem.key.equals(chat.key)) {
                chatItem.markedUnread = unread;
                break;
            }
        }
        chatsLock.unlock();
    }

    /**
     * Rebuilds recentMessages from the server list, keeping only starred messages that are neither
     * deleted nor recalled, and fills in the sender name, group name and avatar from the matching
     * chat.
     */
    public void setRecentMessages(final List<MOCA_IM> messages) {
        recentMessages.clear();

        String ownAvatar = null;
        for (final MOCA_IM im : messages) {
            final ChatMessage item = new ChatMessage(im);

            if (!item.isStarred || item.deleted || item.isRecalled) {
                continue;
            }

            // A text stored compressed is shown decompressed, as the chat shows it (the list
            // builds the shown text from rawText).
            if (im.isCompressed) {
                item.decryptBody("setPaStar");
                item.rawText = item.text;
            }

            final Conversation chat = getInstance().findChat(resolveChatKey(item.senderNumber, item.groupId));

            // Without a matching chat, the message is kept as built from the server data.
            if (chat == null) {
                recentMessages.add(item);
                continue;
            }

            if (item.isGroup) {
                item.groupName = chat.displayName;
                Contact contact = getInstance().findContact(item.senderNumber);

                // Group senders who are not known yet are added as contacts so a name can be
                // shown.
                if (contact == null) {
                    contact = getInstance().getOrCreateContact(item.senderNumber, null, null);
                }

                item.applyContact(contact);
            } else {
                item.senderName = chat.displayName;
            }

            // The user's own messages give the chat the account picture when it has none; the path
            // is read only once per call.
            if (MainActivity.isOwnUser(item.senderNumber) && TextUtils.isEmpty(chat.picturePath)) {
                if (TextUtils.isEmpty(ownAvatar)) {
                    ownAvatar = MainActivity.accountInfo.picturePath;
                }

                chat.picturePath = ownAvatar;
            }

            // extra carries the chat picture path for the list row.
            item.extra = chat.picturePath;
            item.avatarType = chat.avatarType;
            recentMessages.add(item);
        }
    }

    public void dismissMuteDialog() {
        final MuteOptionDialog dialog = muteDialog;
        if (dialog != null) {
            dialog.dismissDialog();
        }
    }

    /**
     * -1 when the screen has no saved value.
     */
    public int getStoredInt(final ScreenType screenType) {
        if (savedIntStates.size() != 0 && savedIntStates.containsKey(screenType)) {
            final Integer storedValue = savedIntStates.get(screenType);

            if (storedValue != null) {
                return storedValue;
            }
        }

        return -1;
    }

    /**
     * Marks the first task with that id inactive; the entry stays in the list.
     */
    public void clearTaskFlag(final String flag, final String taskId) {
        for (final DeviceInfo item : pendingTasks) {
            if (item.id.equals(taskId)) {
                item.isActive = false;
                break;
            }
        }
    }

    /**
     * Replaces personal contacts with the server list and saves it. The Base64-decoded name serves
     * as both the number and the display name, and each phone entry is copied into phoneNumbers.
     */
    public void setPersonalContacts(final List<MocaSettings.PersonalContact> value) {
        personalContacts.clear();

        for (final MocaSettings.PersonalContact item : value) {
            final Contact contact = new Contact();
            contact.mobileNo = contact.displayName = AppUtils.decodeBase64(item.displayName);

            for (final MocaSettings.PhoneInfo phoneInfo : item.numbers) {
                final Contact.ContactNumber phoneNumber = new Contact.ContactNumber(phoneInfo);
                contact.phoneNumbers.add(phoneNumber);
            }

            contact.setKind("personal");
            personalContacts.add(contact);
        }

        savePersonalContacts();
    }

    public void dismissDialog() {
        if (meetingListDialog != null) {
            if (meetingListDialog.isShowing()) {
                meetingListDialog.dismiss();
            }
            meetingListDialog = null;
        }
    }

    /**
     * The attachment path for image, video, file and audio messages when it is readable, a
     * snapshot path for shared locations, and null otherwise or when there is no attachment.
     */
    public String getMessageFilePath(final ChatMessage message) {
        final FileInfo attachment = message.attachment;
        if (attachment == null) {
            return null;
        }

        switch (message.type) {
            case FtImage:
            case FtVideo:
                if (FileUtils2.isReadableFile(attachment.path)) {
                    return attachment.path;
                }
                return null;
            case FtFile:
                if (FileUtils2.isReadableFile(attachment.path)) {
                    return attachment.path;
                }
                return null;
            case FtAudio:
                if (FileUtils2.isReadableFile(attachment.path)) {
                    return attachment.path;
                }
                if (FileUtils2.isReadableFile(attachment.path)) {
                    return attachment.path;
                }
                return null;
            case ShareLocation:
                return FileUtils2.getLocationSnapshotPath(message.id, "");
            default:
                return null;
        }
    }

    /**
     * Reads archived chat keys mapped to their archive time. An older list format gets a time one
     * day ahead of now, so only messages after that time unarchive those chats.
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, Long> loadArchivedChats() {
        final Object obj = AppPrefs.readObjectFile(".sacfn.dat");
        HashMap<String, Long> archived = new HashMap<>();

        if (obj instanceof ArrayList) {
            final List<String> keys = (ArrayList<String>) obj;
            if (keys.size() > 0) {
                // 86,400,000 ms is one day.
                final long archiveTime = System.currentTimeMillis() + 86400000L;
                for (final String key : keys) {
                    archived.put(key, archiveTime);
                }
            }
        } else if (obj instanceof HashMap) {
            archived = (HashMap<String, Long>) obj;
        }

        return archived;
    }

    /**
     * Replaces the whole list under the lock.
     */
    public void setSpecialDialPlans(final List<MocaSettings.SpecialDialPlan> plans) {
        specialPlansLock.lock();
        specialDialPlans.clear();
        specialDialPlans.addAll(plans);
        specialPlansLock.unlock();
    }

    public void dismissSecurityDialog() {
        if (securityDialog != null && securityDialog.isShowing()) {
            securityDialog.dismiss();
        }
    }

    public List<NotificationItem> getServerNotifications() {
        return serverNotifications;
    }

    /**
     * The stored key list with duplicates removed, in first-seen order; empty when nothing is
     * stored.
     */
    @SuppressWarnings("unchecked")
    public List<String> loadPinnedChats() {
        final Object obj = AppPrefs.readObjectFile(".spcfn.dat");
        final ArrayList<String> pinned = new ArrayList<>();

        if (obj instanceof ArrayList) {
            for (final String key : (ArrayList<String>) obj) {
                if (!pinned.contains(key)) {
                    pinned.add(key);
                }
            }
        }

        return pinned;
    }

    /**
     * The caller's list is copied, but getScheduledEvents later returns this list itself.
     */
    public void setScheduledEvents(final List<VoicemailInfo> events) {
        scheduledEvents.clear();
        scheduledEvents.addAll(events);
    }

    /**
     * An active account opens the create-meeting screen and any other account the join screen. The
     * stored current meeting id is then cleared, so joinPendingMeeting does not open it again.
     */
    public void openMeeting(final MeetingInfo meetingInfo) {
        final MOCA_LOGIN_USER user = MainActivity.accountInfo;
        final ScreenType screenType;

        if (user != null && user.IsActive) {
            screenType = ScreenType.CreateMeeting;
        } else {
            screenType = ScreenType.JoinMeeting;
        }

        MainActivity.getInstance().showScreen(screenType, meetingInfo);
        AppPrefs.putGlobalString("KIMID", "");
    }

    /**
     * A group id takes priority: ("555", "17") gives "group17", while ("555", null) gives "555".
     */
    public String resolveChatKey(final String contactNo, final String groupId) {
        return !TextUtils.isEmpty(groupId) ? toGroupKey(groupId) : contactNo;
    }

    /**
     * With ids null, deletes every message of the chat (and the chat row once it is empty). With a
     * list, deletes only the listed non-marker messages, removing each matched id from that list.
     * The stored unread count and the visible screen are updated afterwards.
     */
    public void removeChatRow(final String chatId, final List<String> ids) {
        // Copied before the ids list gets used up, so the image screen can still be told which
        // messages were deleted.
        final List<String> fileMessageIds = new ArrayList<>();

        if (ids != null && ids.size() > 0) {
            fileMessageIds.addAll(ids);
        }

        final Conversation chat = findChat(chatId);

        if (chat == null || chat.messages == null
                || chat.messages.size() == 0) {
            return;
        }

        boolean unreadRemoved = false;
        boolean changed = false;

        if (ids == null) {
            // Walking from the end keeps the indices valid while messages are removed.
            for (int i = chat.messages.size() - 1; i >= 0; i--) {
                final ChatMessage message = chat.messages.get(i);

                if (message.attachment != null) {
                    TritonMocaListener.getInstance().handleFileDownload(message);
                }

                if (!unreadRemoved && message.isUnread()) {
                    unreadRemoved = true;
                }

                clearMessageUrl(message);
                chat.messages.remove(message);

                // Thumbnails are deleted only when ChatHelper.cleanupOnDelete is set; doc share
                // slides are deleted in all cases.
                if (ChatHelper.cleanupOnDelete) {
                    message.deleteThumbnails(false);
                }

                message.deleteDocShareSlides();
            }

            if (chat.messages.size() == 0) {
                chatsLock.lock();
                chatItems.remove(chat);
                chatsLock.unlock();
            }

            changed = true;
        } else if (ids.size() != 0) {
            for (int i = chat.messages.size() - 1; i >= 0; i--) {
                final ChatMessage message = chat.messages.get(i);

                // Clear markers carry a cleared time and are never deleted here. A match is
                // removed from the caller's list, so the loop can stop once the list is empty.
                if (message.clearedTime == -1L && ids.remove(message.id)) {
                    updateUnreadCounters(false, message, chat);

                    if (message.attachment != null) {
                        TritonMocaListener.getInstance().handleFileDownload(message);
                    }

                    if (!unreadRemoved && message.isUnread()) {
                        unreadRemoved = true;
                    }

                    clearMessageUrl(message);
                    chat.messages.remove(message);
                    removeServerNotificationFromList(chat, message.id);
                    message.deleteThumbnails(message.attachment != null);
                    message.deleteDocShareSlides();

                    final MainActivity mainActivity = MainActivity.getInstance();
                    if (mainActivity != null) {
                        mainActivity.removeChatMessage(message);
                    }

                    changed = true;

                    if (ids.size() == 0) {
                        break;
                    }
                }
            }
        }

        if (unreadRemoved) {
            final int savedUnreadCount = AppPrefs.getGlobalInt("UNREAD_CHAT_HISTORY_COUNT", -1);

            // The stored count of unread chats drops by one, for example from 4 to 3, but only if
            // the SDK reports no unread messages left in this chat.
            if (savedUnreadCount > 0) {
                if (!Moca.instance().hasUnreadCount(chat.isGroup, chat.isGroup ? chat.groupId : chat.contactKey)) {
                    AppPrefs.putGlobalInt("UNREAD_CHAT_HISTORY_COUNT", savedUnreadCount - 1);
                }
            }
        }

        if (changed) {
            final MainActivity activity = MainActivity.getInstance();
            if (activity != null) {
                activity.refreshIfIdle();
            }

            if (ChatsFragment.isActive()) {
                ChatsFragment.getInstance().refreshChatList();
            } else if (ChatViewController.isChatActive()) {
                if (!TextUtils.isEmpty(chat.groupId)) {
                    ChatViewController.updateIfSameContact(true, chat.groupId, null, false);
                } else {
                    ChatViewController.updateIfSameContact(true, null, chatId, false);
                }

                ChatViewController.getInstance().closeActionMode();
            } else if (StarredMessagesFragment.isShowing()) {
                // The starred list is asked for again under a fresh request id built from the
                // current time.
                final String dataId = "starmsg" + System.currentTimeMillis();
                Moca.instance().searchPaginationData(dataId, -1, -1, "allstarmsg", "all", null);
            } else if (ClubbedImagesFragment.containsMessageIds(fileMessageIds)) {
                ClubbedImagesFragment.getInstance().onDeleteEvent("delete", fileMessageIds);
            }
        }
    }

    /**
     * Opens the meeting whose id is stored as the current one. A meeting not in memory is
     * requested from the SDK, and if that request does not return OK, the meeting is opened by id
     * alone after 500 ms.
     */
    public void joinPendingMeeting() {
        final String meetingId = getCurrentMeetingId();

        if (!TextUtils.isEmpty(meetingId)) {
            final MeetingInfo meetingInfo = getInstance().findMeetingById(meetingId);

            if (meetingInfo != null) {
                meetingInfo.editMode = false;
                meetingInfo.joinRequested = true;
                openMeeting(meetingInfo);
            } else if (Moca.instance().getMeetingInfo(meetingId) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                MainActivity.getInstance().handler.postDelayed(() -> openMeetingById(meetingId), 500L);
            }
        }
    }

    /**
     * With no current meeting every meeting is dropped; otherwise only the current one stays. The
     * loop walks backward so removals keep the indices valid.
     */
    public void clearMeetingsExceptCurrent() {
        final String meetingId = getCurrentMeetingId();

        if (TextUtils.isEmpty(meetingId)) {
            meetings.clear();
        } else {
            for (int i = meetings.size() - 1; i >= 0; i--) {
                if (!meetings.get(i).id.equals(meetingId)) {
                    meetings.remove(i);
                }
            }
        }
    }

    public List<MocaSettings.SpecialDialPlan> getSpecialDialPlans() {
        return new ArrayList<>(specialDialPlans);
    }

    public void clearPendingIds() {
        pendingIds.clear();
    }

    /**
     * If any chat is unmuted, the mute dialog opens for all of them; if every chat is already
     * muted, each one is unmuted at once. Chats whose key matches no contact are left out.
     */
    public void toggleMute(final List<Conversation> chats) {
        final ArrayList<Contact> threads = new ArrayList<>();
        boolean anyUnmuted = false;

        for (final Conversation chat : chats) {
            final Contact contact = getInstance().findContact(chat.key);
            if (contact != null) {
                threads.add(contact);
            }
            if (!chat.isMuted) {
                anyUnmuted = true;
            }
        }

        if (anyUnmuted) {
            showMuteDialog(threads);
        } else {
            for (final Contact contact : threads) {
                applyMute(contact, getNotificationSettings(contact), false);
            }
        }
    }

    public int getUnreadNotificationCount() {
        int count = 0;
        for (final NotificationItem item : serverNotifications) {
            if (!item.isRead) {
                count++;
            }
        }
        return count;
    }

    /**
     * Removes the session with that callId and plays the end tone unless it was silenced,
     * notifications are blocked, or it was a p2p conversion. Then it resets the volume when no
     * call still has audio, and updates the call notification.
     */
    public void removeCall(final String callId) {
        if (!TextUtils.isEmpty(callId) && callSessions.size() != 0) {
            callsLock.lock();
            for (final CallInfo callInfo : callSessions) {
                if (!callInfo.callId.equals(callId)) {
                    continue;
                }

                // The break right after the remove avoids a ConcurrentModificationException.
                callSessions.remove(callInfo);

                if (!callInfo.silenced && canShowNotification(callInfo.groupId, callInfo.number)
                        && !callInfo.attributes.containsKey("p2pconvert")) {
                    MainActivity.getInstance().playCallEndTone(callId);
                }
                break;
            }
            callsLock.unlock();
        }

        if (callSessions.size() != 0) {
            callsLock.lock();
            boolean audioActive = false;
            final Iterator<CallInfo> iterator = callSessions.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().isAudioActive()) {
                    audioActive = true;
                    break;
                }
            }
            callsLock.unlock();

            if (!audioActive) {
                setAudioVolume(-1);
            }
        } else {
            // With no calls left, the video window flags are cleared as well.
            setAudioVolume(-1);
            AppUtils.setVideoWindowFlags(MainActivity.getInstance(), false, false);
        }

        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().showCallNotification(callSessions.size() != 0);
        }
    }

    /**
     * Asks for a four-digit numeric PIN. For a guest account joining by its own choice, the
     * builder's buttons close the dialog after any tap; otherwise the buttons are rebound after
     * showing, so a wrong PIN keeps the dialog open.
     */
    public void showPinDialog(final MeetingInfo meetingInfo) {
        if (meetingInfo == null) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
        final LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.alert_dialog_edit, null);

        final TextView textView = dialogView.findViewById(R.id.adeTvTitle);
        final EditText editText = dialogView.findViewById(R.id.adeEtEditText);
        final int pinLength = 4;

        LanguageManager.getLocalized("", "Meeting PIN");
        LanguageManager.getLocalized("", "Meeting PIN");
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(pinLength)});
        textView.setText("Meeting PIN");
        editText.setHint("Meeting PIN");
        builder.setView(dialogView);

        if (MainActivity.accountInfo.guest.isByUser) {
            LanguageManager.getLocalized("", "OK");
            builder.setPositiveButton("OK", (dialog, which) -> {
                final String pin = editText.getText().toString();

                if (!TextUtils.isEmpty(pin) && pin.length() == pinLength) {
                    if (meetingInfo.pin.equals(pin)) {
                        CallHelper.joinScheduledMeeting(false, meetingInfo);
                    } else {
                        LanguageManager.getLocalized("", "Invalid meeting PIN");
                        ToastHelper.showToastWithDuration("Invalid meeting PIN", -1);
                    }
                } else {
                    ToastHelper.showToastWithDuration("Meeting PIN should be " + pinLength + " digits.", -1);
                }
            });

            LanguageManager.getLocalized("", "CANCEL");
            builder.setNegativeButton("CANCEL", (dialog, which) -> dialog.cancel());
            currentDialog = builder.create();
        } else {
            LanguageManager.getLocalized("", "Ok");
            builder.setPositiveButton("Ok", null);

            LanguageManager.getLocalized("", "Cancel");
            builder.setNegativeButton("Cancel", null);
            currentDialog = builder.create();

            currentDialog.setOnShowListener(dialog -> bindPinDialogButtons(editText, pinLength, meetingInfo, dialog));
        }

        currentDialog.show();
    }

    /**
     * Checks whether a blast group already has exactly these members. Keys use the blast format
     * ("g" plus group id, "c" plus number) and are compared after sorting: contact 555 and group
     * 17 give ["c555", "g17"].
     */
    public boolean hasBlastGroup(final List<Contact> threads) {
        final List<String> newGroupIds = new ArrayList<>();

        for (int i = 0; i < threads.size(); i++) {
            final Contact thread = threads.get(i);
            newGroupIds.add(thread.isGroup ? "g" + thread.groupId : "c" + thread.mobileNo);
        }

        Collections.sort(newGroupIds);

        for (final TimedList timedList : blastGroups) {
            if (timedList.members.size() == threads.size()) {
                // Sorting changes the stored member list in place, so its saved order also becomes
                // sorted.
                Collections.sort(timedList.members);

                if (newGroupIds.equals(timedList.members)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Counts chats that have unread messages or a manual unread mark and are not archived; the
     * archive list is read from disk on each call.
     */
    public int getUnreadChatsCount(final String caller, final boolean debug) {
        final HashMap<String, Long> archived = loadArchivedChats();
        int unreadCount = 0;

        chatsLock.lock();
        System.currentTimeMillis();
        for (int i = 0; i < chatItems.size(); i++) {
            final Conversation chat = chatItems.get(i);
            if (debug) {
                chat.logDebug("getUnreadHistoryCount->" + caller);
            }

            if (hasUnread(chat) && (archived.size() <= 0 || !archived.containsKey(chat.key))) {
                unreadCount++;
            }
        }

        chatsLock.unlock();
        return unreadCount;
    }

    /**
     * A null callId stops the sound of the first session that is ringing (Incoming or Connecting,
     * with a sound playing) and no other; a given callId stops its sound if it is playing.
     */
    public void stopRinging(final String callId) {
        if (callId == null) {
            for (final String sessionId : getInstance().getActiveCallIds()) {
                final CallInfo callInfo = getInstance().findCall(null, sessionId);
                final CallState state = callInfo.state;

                if (state != CallState.Incoming && state != CallState.Connecting
                        || !VibrationPlayer.getInstance().isPlaying(callInfo.callId)) {
                    continue;
                }

                VibrationPlayer.getInstance().removeSound(callInfo.callId, "all");
                return;
            }
            return;
        }

        if (VibrationPlayer.getInstance().isPlaying(callId)) {
            VibrationPlayer.getInstance().removeSound(callId, "all");
        }
    }

    /**
     * Builds the dialog once and fills it with meetings from getMeetings(true). An open dialog is
     * closed, and it is shown again only when there is something to list.
     */
    public void showMeetingListDialog() {
        if (meetingListDialog == null) {
            meetingListDialog = new MeetingListDialog(MainActivity.getActiveActivity());
            meetingListDialog.init();
        }

        final List<MeetingInfo> visibleMeetings = getInstance().getMeetings(true);
        meetingListDialog.setMeetings(visibleMeetings);

        if (meetingListDialog.isShowing()) {
            meetingListDialog.dismiss();
        }

        if (visibleMeetings.size() != 0) {
            meetingListDialog.show();
        }
    }

    /**
     * Case-insensitive, so "Team" and "team" count as the same name.
     */
    public boolean isBlastNameTaken(final String name) {
        for (final TimedList timedList : blastGroups) {
            if (timedList.name.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sum of every chat's unread count.
     */
    public int getTotalUnreadCount() {
        chatsLock.lock();
        int total = 0;
        for (int i = 0; i < chatItems.size(); i++) {
            final int unread = chatItems.get(i).unreadCount;
            if (unread != 0) {
                total += unread;
            }
        }
        chatsLock.unlock();
        return total;
    }

    /**
     * Saves only when a stored entry was really removed.
     */
    public void removeChatTimestamp(final String key) {
        if (chatTimestamps.remove(key) != null) {
            AppPrefs.saveClearedChats(chatTimestamps);
        }
    }

    /**
     * Offers to open the system security settings; the screen is started with request code 1301.
     * The dialog window is tinted by the current theme.
     */
    public void showSecuritySettingsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                MainActivity.getInstance(), ThemeManager.isDark()
                ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        LanguageManager.getLocalized("W243", "Required Secure");
        builder.setTitle("Required Secure");
        LanguageManager.getLocalized("W244", "Your device security is not enabled. Do you want to go to settings menu?");
        builder.setMessage("Your device security is not enabled. Do you want to go to settings menu?");

        LanguageManager.getLocalized("D6", "Settings");
        builder.setPositiveButton("Settings", (dialog, which) -> {
            final Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            MainActivity.getInstance().startActivityForResult(intent, 1301);
        });

        LanguageManager.getLocalized("D22", "Cancel");
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        securityDialog = builder.show();
        ThemeManager.getInstance().tintWindow(securityDialog.getWindow());
    }

    /**
     * The first session that is active and not on hold, or null.
     */
    public CallInfo getActiveCall() {
        callsLock.lock();

        if (callSessions.size() != 0) {
            for (final CallInfo callInfo : callSessions) {
                if (callInfo.isActive() && !callInfo.onHold) {
                    callsLock.unlock();
                    return callInfo;
                }
            }
        }

        callsLock.unlock();
        return null;
    }

    /**
     * Name stored for a location's user id; "" when the id is unknown.
     */
    public String getLocationName(final String value) {
        for (final UserLocation locationInfo : locations) {
            if (locationInfo.userId.equals(value)) {
                return locationInfo.user;
            }
        }
        return "";
    }

    public void removePendingId(final String id) {
        pendingIds.remove(id);
    }

    public List<MOCA_DEVICE_INFO> getDevices() {
        return new ArrayList<>(devices);
    }

    /**
     * Parses the comma-separated list saved in AppPrefs on every call; an empty value gives an
     * empty list. getMeetings and countUnseenMeetings compare its entries with meeting ids.
     */
    public List<String> getIgnoredNumbers() {
        final String storedIgnores = AppPrefs.getSviewMeetings();
        final List<String> numbers = new ArrayList<>();

        if (!TextUtils.isEmpty(storedIgnores)) {
            final String[] parts = storedIgnores.split(",");
            if (parts.length > 0) {
                numbers.addAll(Arrays.asList(parts));
            }
        }

        return numbers;
    }

    public boolean removeFileTransfer(final StatusItem statusItem) {
        return fileTransfers.remove(statusItem);
    }

    public int getDeviceCount() {
        return devices.size();
    }

    public List<VoicemailInfo> getScheduledEvents() {
        return scheduledEvents;
    }

    /**
     * Reports every saved device contact to NativeContactsHelper as unregistered.
     */
    public void notifyUnregistered() {
        for (final Contact contact : getDeviceContacts()) {
            NativeContactsHelper.onContactRegistered("unregistered", contact.displayName, contact.mobileNo);
        }
    }

    /**
     * The updated group replaces the one with the same id, and it receives a new id derived from
     * its name, so callers holding the old id will no longer find it.
     */
    public void updateBlastGroup(final TimedList updated) {
        boolean changed = false;
        for (int i = 0; i < blastGroups.size(); i++) {
            if (blastGroups.get(i).id.equals(updated.id)) {
                updated.id = AppUtils.toTempId(updated.name);
                blastGroups.set(i, updated);
                changed = true;
                break;
            }
        }

        if (changed) {
            saveBlastGroups();
        }
    }

    /**
     * The call to this number that is still being set up (no session yet), if any.
     */
    public CallInfo findPreCall(final String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }

        callsLock.lock();
        for (final CallInfo callInfo : callSessions) {
            // The number is compared ignoring case.
            if (callInfo.isPreCall && number.equalsIgnoreCase(callInfo.number)) {
                callsLock.unlock();
                return callInfo;
            }
        }
        callsLock.unlock();

        return null;
    }

    /**
     * The key of the chat that holds the doc share message with this id.
     */
    public static String getPresenterGroupId(final String messageId) {
        for (final Conversation chat : getInstance().chatItems) {
            if (chat.containsMessage(messageId)) {
                return chat.key;
            }
        }

        return null;
    }

    /**
     * Ids of the files being sent or received now, for cancelling them.
     */
    public List<String> getActiveFileTransfers() {
        final List<String> ids = new ArrayList<>();
        for (final StatusItem statusItem : fileTransfers) {
            ids.add(statusItem.id);
        }
        return ids;
    }

    /**
     * The profile's mute switch hands its chat here with isMuted copied from the stored settings:
     * the chats are muted (through the mute dialog) or unmuted as toggleMute does.
     */
    public void updateChats(final List<Conversation> chats) {
        toggleMute(chats);
    }

    /**
     * Writes the stores that live in memory to disk.
     */
    public void persistState() {
        saveCallLogs();
        saveBlastGroups();
        saveMeetings();
        saveServerNotifications();
    }

    /**
     * predefinedTexts holds the prefixes of the app features this account has.
     */
    public boolean isFeatureEnabled(final String prefix) {
        return predefinedTexts.contains(prefix);
    }

    /**
     * The first visible, audio-active session whose number equals the name, ignoring case; null
     * for an empty name.
     */
    public CallInfo findCallByName(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        if (callSessions.size() != 0) {
            callsLock.lock();
            for (final CallInfo callInfo : callSessions) {
                if (!callInfo.isHidden && callInfo.number.equalsIgnoreCase(name) && callInfo.isAudioActive()) {
                    callsLock.unlock();
                    return callInfo;
                }
            }

            callsLock.unlock();
        }

        return null;
    }

    /**
     * True when some call other than the given session is active, has audio and is not on hold;
     * with a null id, every call is checked.
     */
    public boolean hasActiveCallWith(final String sessionId) {
        callsLock.lock();

        if (callSessions.size() != 0) {
            for (final CallInfo callInfo : callSessions) {
                if (sessionId != null && sessionId.equalsIgnoreCase(callInfo.sessionId)
                        || !callInfo.isActive() || !callInfo.isAudioActive() || callInfo.onHold) {
                    continue;
                }

                callsLock.unlock();
                return true;
            }
        }
        callsLock.unlock();
        return false;
    }

    /**
     * Removes the first status with that id and saves the list right away.
     */
    public void removePendingStatus(final String id) {
        for (int i = 0; i < pendingStatuses.size(); i++) {
            if (pendingStatuses.get(i).id.equals(id)) {
                pendingStatuses.remove(i);
                savePendingStatus();
                return;
            }
        }
    }

    /**
     * Changes the unread counters of the call that the message belongs to, unless the message's
     * chat is open. Counters are kept per kind (media, file, chat); read messages lower them but
     * never below zero.
     */
    public void updateUnreadForMessage(final ChatMessage message) {
        String callKey;

        // A group message uses the group id to find the call. A one-to-one message uses the callId
        // of an audio call with the sender; findCall returns null for a null key, which ends this
        // method.
        if (message.isGroup) {
            callKey = message.groupId;
        } else {
            final CallInfo callInfo = getInstance().findCallByName(message.senderNumber);
            if (callInfo != null) {
                callKey = callInfo.callId;
            } else {
                callKey = null;
            }
        }

        final CallInfo callInfo = getInstance().findCall(callKey, callKey);

        if (callInfo == null) {
            return;
        }

        if (!ChatViewController.isCurrentChat(message.senderNumber, message.groupId)) {
            final boolean bIncrement = message.isUnread();
            if (message.isMediaMessage()) {
                if (bIncrement) {
                    callInfo.unreadMediaCount++;
                } else if (callInfo.unreadMediaCount <= 0) {
                    callInfo.unreadMediaCount = 0;
                } else {
                    callInfo.unreadMediaCount--;
                }
            } else if (message.isFileTransfer()) {
                if (bIncrement) {
                    callInfo.unreadFileCount++;
                } else if (callInfo.unreadFileCount <= 0) {
                    callInfo.unreadFileCount = 0;
                } else {
                    callInfo.unreadFileCount--;
                }
            } else {
                if (bIncrement) {
                    callInfo.unreadChatCount++;
                } else if (callInfo.unreadChatCount <= 0) {
                    callInfo.unreadChatCount = 0;
                } else {
                    callInfo.unreadChatCount--;
                }
            }
        }

        if (!TextUtils.isEmpty(callKey) && CallViewFragment.isCallActive(callKey)) {
            CallViewFragment.getInstance().refreshCallUi();
        }
    }

    /**
     * Matches the blast id ignoring case; null for an empty id.
     */
    public TimedList findBlastGroup(final String blastId) {
        if (TextUtils.isEmpty(blastId)) {
            return null;
        }

        for (final TimedList timedList : blastGroups) {
            if (timedList.id.equalsIgnoreCase(blastId)) {
                return timedList;
            }
        }

        return null;
    }

    public boolean hasActiveCallOrPending() {
        return hasActiveCall() || hasPendingIds();
    }

    /**
     * A chat listed in the archive is passed to setChatArchived with unarchive true, and a pinned
     * chat to setChatPinned with unpin true, so this call brings the chat out of both.
     */
    public void updateArchivedAndPinned(final String chatId) {
        if (TextUtils.isEmpty(chatId)) {
            return;
        }

        if (ChatsFragment.archivedChatTimes.containsKey(chatId)) {
            setChatArchived(true, chatId);
        }

        if (ChatsFragment.pinnedChatIds.contains(chatId)) {
            setChatPinned(true, chatId);
        }
    }

    /**
     * Only Read updates change anything: matching messages become Read, scanning from the newest.
     * Each matched id is removed from the caller's list, and the scan stops when the list is
     * empty. The chat's unread count is fetched again, then the right screen is refreshed.
     */
    public void updateChatMessageStatus(final ChatUpdateType updateType, final String chatId, final List<String> messageIds, final boolean bCheckContainer) {
        final Conversation chat = findChat(chatId);
        if (chat == null || chat.messages == null || chat.messages.size() == 0) {
            return;
        }

        for (int i = chat.messages.size() - 1; i >= 0; i--) {
            final ChatMessage message = chat.messages.get(i);

            for (final String messageId : messageIds) {
                if (!message.id.equals(messageId) || updateType != ChatUpdateType.Read) {
                    continue;
                }

                message.status = MessageStatus.Read;
                // Only received messages adjust the unread counters of a call.
                if (!message.isMine) {
                    updateUnreadForMessage(message);
                }
                messageIds.remove(messageId);
                break;
            }

            if (messageIds.size() == 0) {
                break;
            }
        }

        refreshUnreadCount("updateChatMsg1", chat);

        if (ChatViewController.isCurrentChat(chatId, chat.groupId)) {
            if (updateType != ChatUpdateType.Read) {
                ChatViewController.updateIfSameContact(false, chat.groupId, chatId, false);
            }
            return;
        }

        if (ChatsFragment.isActive()) {
            ChatsFragment.getInstance().scheduleRefresh(logTag + "=>updateChatMsg1", true, bCheckContainer);
            return;
        }

        if (StarredMessagesFragment.isShowing()) {
            StarredMessagesFragment.getInstance().refreshMessages(true);
        }
    }

    /**
     * Adds and saves the group only if no blast group has the same name, ignoring case; returns
     * whether it was added.
     */
    public boolean addBlastGroup(final TimedList timedList) {
        if (!isBlastNameTaken(timedList.name)) {
            blastGroups.add(timedList);
            saveBlastGroups();
            return true;
        }

        return false;
    }

    /**
     * Contacts for a blast's members. A "g" entry is looked up as a group contact and a "c" entry
     * as a number; unknown members are skipped. Returns null for an empty or unknown blast id, and
     * possibly an empty list for a known one.
     */
    public List<Contact> getBlastGroupContacts(final String blastId) {
        if (TextUtils.isEmpty(blastId)) {
            return null;
        }

        final List<Contact> blastContacts = new ArrayList<>();

        for (final TimedList broadcast : blastGroups) {
            if (broadcast.id.equals(blastId)) {
                for (final String entry : broadcast.members) {
                    final boolean isGroup = entry.startsWith("g");
                    String contactKey = entry.substring(1);
                    if (isGroup) {
                        contactKey = toGroupKey(contactKey);
                    }
                    final Contact contact = getInstance().findContact(contactKey);
                    if (contact != null) {
                        blastContacts.add(contact);
                    }
                }

                return blastContacts;
            }
        }

        return null;
    }

    /**
     * True when an active video session exists.
     */
    public boolean hasConnectedCall() {
        callsLock.lock();

        if (callSessions.size() != 0) {
            for (final CallInfo callInfo : callSessions) {
                if (callInfo.isActive() && callInfo.isVideo()) {
                    callsLock.unlock();
                    return true;
                }
            }
        }

        callsLock.unlock();
        return false;
    }

    /**
     * Removes the first notice with the same callId and reports whether one was removed.
     */
    public boolean removeServerNotification(final NotificationItem notification) {
        boolean removed = false;

        for (int i = 0; i < serverNotifications.size(); i++) {
            final NotificationItem item = serverNotifications.get(i);
            if (item.callId.equals(notification.callId)) {
                serverNotifications.remove(item);
                removed = true;
                break;
            }
        }

        return removed;
    }

    /**
     * Applies a single status change to one message (Read, Sent or Star), or removes a group chat
     * when the message id is empty, then refreshes the screen affected. Returns true when
     * something changed.
     */
    public boolean handleMessageUpdate(final ChatUpdateType updateType, final String chatId, final String messageId, final Bundle bundle, final boolean bCheckContainer) {
        boolean needsRefresh = false;
        final Conversation chat = findChat(chatId);
        if (chat == null || chat.messages.size() == 0) {
            return false;
        }

        final List<String> ids = new ArrayList<>();

        if (!TextUtils.isEmpty(messageId)) {
            ids.add(messageId);

            for (final ChatMessage message : chat.messages) {
                if (!message.id.equals(messageId)) {
                    continue;
                }

                needsRefresh = true;

                switch (updateType) {
                    case Read:
                        // In a group, a read receipt from another member adds that member to
                        // readBy once; a receipt carrying the user's own number just marks the
                        // message Read.
                        if (chat.isGroup) {
                            final String contact = bundle.getString("from");
                            if (MainActivity.isOwnUser(contact)) {
                                message.status = MessageStatus.Read;
                            } else if (!message.readBy.contains(contact)) {
                                message.readBy.add(contact);
                                message.status = MessageStatus.Read;
                            }
                        } else {
                            message.status = MessageStatus.Read;
                        }
                        refreshUnreadCount("updateChatMsg2", chat);
                        break;
                    case Sent:
                        // Without a bundle the status becomes Sent. Any value other than success,
                        // sending or queued marks a failure, a send failure for own messages and a
                        // receive failure for others.
                        String sent = "";

                        if (bundle != null) {
                            sent = bundle.getString("sent", "success");
                        }

                        if (TextUtils.isEmpty(sent) || sent.equals("success")) {
                            message.status = MessageStatus.Sent;
                        } else if (sent.equals("sending")) {
                            message.status = MessageStatus.Sending;
                        } else if (sent.equals("queued")) {
                            message.status = MessageStatus.Queued;
                        } else {
                            message.status = message.isMine ? MessageStatus.SendFailed : MessageStatus.ReceiveFailed;
                        }
                        break;
                    case Star:
                        message.isStarred = bundle.getBoolean("star");
                        break;
                    default:
                        needsRefresh = false;
                        break;
                }

                break;
            }
        } else if (isGroupKey(chatId) && bundle != null && !bundle.getBoolean("markasdeleted", false)) {
            chatsLock.lock();
            chatItems.remove(chat);
            chatsLock.unlock();
            needsRefresh = true;
        }

        if (needsRefresh) {
            if (ChatViewController.isCurrentChat(chatId, chat.groupId)) {
                ChatViewController.updateIfSameContact(false, chat.groupId, chatId, false);

                switch (updateType) {
                    case Read:
                        final ChatMessage message = getInstance().findMessage(chatId, chat.groupId, messageId);
                        CallHelper.markAsRead(chat.groupId, chatId, message);
                        break;
                    case DeleteGroup:
                        ChatViewController.getInstance().closeChat(false);
                        break;
                    default:
                        break;
                }
            } else if (ChatsFragment.isActive()) {
                ChatsFragment.getInstance().scheduleRefresh(logTag + "updateChatMsg2", true, bCheckContainer);
            } else if (StarMessagesFragment.isStarMessagesVisible()) {
                if (updateType != ChatUpdateType.Star) {
                    return needsRefresh;
                }

                final String dataId = "starmsg" + System.currentTimeMillis();
                Moca.instance().searchPaginationData(dataId, -1, -1, "allstarmsg", "all", null);
            } else if (StarredMessagesFragment.isShowing()) {
                if (updateType != ChatUpdateType.Star) {
                    return needsRefresh;
                }

                final String dataId = "starmsg" + System.currentTimeMillis();
                Moca.instance().searchPaginationData(dataId, -1, -1, "allstarmsg", "all", null);
            } else if (ClubbedImagesFragment.containsMessageIds(ids)) {
                ClubbedImagesFragment.getInstance().onDeleteEvent("" + updateType, ids);
            }
        }

        return needsRefresh;
    }

    /**
     * A task with the same id is replaced, and the new one goes to the end of the list.
     */
    public void addPendingTask(final DeviceInfo deviceInfo) {
        for (final DeviceInfo item : pendingTasks) {
            if (item.id.equals(deviceInfo.id)) {
                pendingTasks.remove(item);
                break;
            }
        }

        pendingTasks.add(deviceInfo);
    }

    /**
     * Session ids, not call ids, in list order.
     */
    public List<String> getActiveCallIds() {
        final List<String> ids = new ArrayList<>();

        callsLock.lock();
        if (callSessions.size() != 0) {
            for (final CallInfo session : callSessions) {
                ids.add(session.sessionId);
            }
        }
        callsLock.unlock();

        return ids;
    }

    /**
     * The payload must start with "[", the app name variant and "_app_", and also with one of the
     * stored texts.
     */
    public boolean isAppMessage(final String payload) {
        if (payload.startsWith("[" + MainActivity.getAppNameVariant(1) + "_app_")) {
            for (int i = 0; i < predefinedTexts.size(); i++) {
                if (payload.startsWith(predefinedTexts.get(i))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only URL messages have saved URL data to clear.
     */
    public void clearMessageUrl(final ChatMessage message) {
        if (message.type == MessageType.Url) {
            AppPrefs.updateUrl(false, message, "");
        }
    }

    /**
     * Tells the chat list or the open chat to check this chat again; only one of them is updated.
     */
    public void checkCallStatus(final String groupId, final String contactNo) {
        if (ChatsFragment.isActive()) {
            ChatsFragment.getInstance().onChatUpdate(groupId, contactNo, "check");
        } else if (ChatViewController.isChatActive()) {
            ChatViewController.updateIfSameContact(false, groupId, contactNo, false);
        }
    }

    /**
     * The first audio-active session raises the volume to 75; later sessions leave it as it is
     * until removeCall resets it.
     */
    public void addCall(final CallInfo callInfo) {
        callsLock.lock();

        if (callInfo.isAudioActive() && !volumeRaised) {
            setAudioVolume(75);
        }

        callSessions.add(callInfo);
        callsLock.unlock();
        MainActivity.getInstance().showCallNotification(true);
    }

    /**
     * Loads the stored logs once if the list is empty, then fills in contact details. The list
     * returned is new, but its entries are shared and are changed in place.
     */
    public List<CallLogEntry> getCallLogs() {
        if (!callLogsLoaded && callLogs.size() == 0) {
            callLogsLoaded = true;
            loadCallLogs();
        }

        final List<CallLogEntry> result = new ArrayList<>();

        for (final CallLogEntry entry : callLogs) {
            Contact contact;
            if (MainActivity.isOwnUser(entry.number)) {
                contact = Contact.self(true);
            } else {
                contact = getInstance().findContact(entry.number);
            }

            if (contact != null) {
                entry.applyContact(contact);
            }

            result.add(entry);
        }

        return result;
    }

    public boolean hasPendingIds() {
        return pendingIds.size() != 0;
    }

    /**
     * Adds one live message: it finds or creates the chat, updates unread data, brings an archived
     * chat out of the archive, appends the message, sets the group flag and refreshes the screens.
     * Returns true only when the message's chat is open and was scrolled to the bottom.
     */
    public boolean addMessage(final ChatMessage message, final boolean bCheckContainer) {
        boolean isScrollDown = false;
        final boolean isFirst;
        final String chatKey = resolveChatKey(message.senderNumber, message.groupId);
        Conversation chat = findChat(chatKey);

        if (chat == null) {
            chat = new Conversation(chatKey, message.senderNumber, message.groupId);
            chat.updateContact(message.senderName, null);
            chat.chatType = message.chatType;
            chat.messages.clear();

            // A new group row shows its creation time: as a chat time if it is less than 90 days
            // old (7,776,000,000 ms), as a date otherwise.
            if (chat.isGroup && chat.messages.size() == 0) {
                final long createdTime = chat.lastTime = chat.groupCreatedAt;
                final long ninetyDaysAgo = System.currentTimeMillis() - 7776000000L;
                chat.dateLabel = createdTime >= ninetyDaysAgo ? AppUtils.formatChatTime(chat.lastTime, false)
                        : AppUtils.formatDateOnly(chat.lastTime);
            }

            chatsLock.lock();
            chatItems.add(chat);
            chatsLock.unlock();
            isFirst = true;
        } else {
            isFirst = false;
        }

        if (message.isUnread()) {
            // The first-unread marker is set only while the chat is not open, so an open chat does
            // not jump to it.
            if (!ChatViewController.isCurrentChat(message.senderNumber, message.groupId) && TextUtils.isEmpty(chat.firstUnreadId)) {
                chat.firstUnreadId = message.id;
            }
            chat.unreadCount++;
            // The chat view marks these read when it next loads the chat.
            chat.pendingChanges++;
        }

        // setChatArchived is called with unarchive true, so a new message brings the chat out of
        // the archive.
        if (chat.isArchived) {
            setChatArchived(true, chat.key);
        }

        if (message.isChatMessage()) {
            updateUnreadCounters(true, message, chat);
        }

        chat.messages.add(message);
        chat.messageHistory.add(message);
        // The chat presents its documents (sent or received) until endDocShare ends them all.
        if (message.docShare != null) {
            chat.isPresentation = true;
        }

        if (chat.isGroup) {
            // An Info message in an unflagged group sets the flag; any other group message clears
            // it.
            if (message.type == MessageType.Info && !chat.isGroupFlagged()) {
                AppPrefs.setGroupFlag(chat.groupId, !AppPrefs.isFirstLaunch());
            } else {
                AppPrefs.clearGroupFlag(chat.groupId, true);
            }
        }

        replaceChat(chat);

        if (!message.isMine) {
            updateUnreadForMessage(message);
        }

        if (bCheckContainer) {
            if (ChatsFragment.isActive()) {
                ChatsFragment.getInstance().onChatUpdate(message.groupId, message.senderNumber, isFirst ? "newhistory" : "newmsg");
            } else if (ChatViewController.isChatActive()) {
                if (ChatViewController.isCurrentChat(message.senderNumber, message.groupId)) {
                    ChatViewController.getInstance().scrollToBottom();
                    isScrollDown = true;
                } else {
                    isScrollDown = false;
                }

                ChatViewController.updateIfSameContact(false, message.groupId, message.senderNumber, true);
            }
        }

        return isScrollDown;
    }

    /**
     * Matches either the callId or the sessionId; null when both are empty or nothing matches.
     */
    public CallInfo findCall(final String callId, final String sessionId) {
        if (TextUtils.isEmpty(callId) && TextUtils.isEmpty(sessionId)) {
            return null;
        }

        callsLock.lock();
        if (callSessions.size() != 0) {
            for (final CallInfo callInfo : callSessions) {
                if (callInfo.callId.equals(callId) || callInfo.sessionId.equals(sessionId)) {
                    callsLock.unlock();
                    return callInfo;
                }
            }
        }
        callsLock.unlock();
        return null;
    }

    public boolean isPredefinedText(final String text) {
        for (final String predefined : predefinedTexts) {
            if (predefined.equals(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies archive changes in bulk, where a true second value means unarchive. Archiving also
     * unpins, saves the archive map and refreshes the visible list. Every key must match a chat
     * row.
     */
    public void setArchivedChats(final List<Pair<String, Boolean>> changes) {
        final HashMap<String, Long> archived = loadArchivedChats();
        final List<Pair<String, Boolean>> toUnpin = new ArrayList<>();

        for (final Pair<String, Boolean> pair : changes) {
            final Conversation chat = findChat(pair.first);

            if (pair.second) {
                archived.remove(chat.key);
                ChatsFragment.archivedChatTimes.remove(chat.key);
                chat.isArchived = false;
                continue;
            }

            archived.put(chat.key, System.currentTimeMillis());
            if (!ChatsFragment.archivedChatTimes.containsKey(chat.key)) {
                ChatsFragment.archivedChatTimes.put(chat.key, System.currentTimeMillis());
            }
            chat.isArchived = true;

            if (!chat.isPinned && !ChatsFragment.pinnedChatIds.contains(chat.key)) {
                continue;
            }

            // Archived chats are collected and unpinned together afterwards, without an extra
            // refresh.
            toUnpin.add(new Pair<>(chat.key, Boolean.TRUE));
        }

        AppPrefs.writeObjectFile(".sacfn.dat", archived);
        setPinnedChats(toUnpin, false);

        if (ChatsFragment.isActive()) {
            ChatsFragment.getInstance().scheduleRefresh("saveArchivedChats=" + archived.size(), true, false);
        } else if (ArchivedChatsFragment.isCurrentVisible()) {
            ArchivedChatsFragment.getCurrent().scheduleRefresh("saveArchivedChats=" + archived.size(), true, false);
        }
    }

    /**
     * Renames only the first log entry with that number, then refreshes the calls screen.
     */
    public void updateCallLogName(final String name, final String number) {
        boolean found = false;

        for (final CallLogEntry entry : callLogs) {
            if (entry.number.equals(number)) {
                entry.displayName = name;
                found = true;
                break;
            }
        }

        if (found) {
            CallsFragment2.getInstance().refresh();
        }
    }

    /**
     * Saves only when the stored time is new or different.
     */
    public void setChatTimestamp(final String targetKey, final long timestamp) {
        final Long savedTime = chatTimestamps.put(targetKey, timestamp);

        if (savedTime == null || savedTime != timestamp) {
            AppPrefs.saveClearedChats(chatTimestamps);
        }
    }

    public List<RecordingInfo> getRecordings() {
        return new ArrayList<>(recordings);
    }

    /**
     * A true first argument unarchives. Archiving records the current time and also unpins a
     * pinned chat. The map is saved and the visible list is refreshed.
     */
    public void setChatArchived(final boolean unarchive, final String chatKey) {
        final HashMap<String, Long> archived = loadArchivedChats();
        final Conversation chat = findChat(chatKey);

        if (unarchive) {
            archived.remove(chatKey);
            ChatsFragment.archivedChatTimes.remove(chatKey);

            if (chat != null) {
                chat.isArchived = false;
            }
        } else {
            archived.put(chatKey, System.currentTimeMillis());

            if (!ChatsFragment.archivedChatTimes.containsKey(chat.key)) {
                ChatsFragment.archivedChatTimes.put(chat.key, System.currentTimeMillis());
            }

            chat.isArchived = true;

            if (chat.isPinned || ChatsFragment.pinnedChatIds.contains(chat.key)) {
                setChatPinned(true, chatKey);
            }
        }

        AppPrefs.writeObjectFile(".sacfn.dat", archived);

        if (ChatsFragment.isActive()) {
            ChatsFragment.getInstance().scheduleRefresh("saveArchivedChats=" + archived.size(), true, false);
        } else if (ArchivedChatsFragment.isCurrentVisible()) {
            ArchivedChatsFragment.getCurrent().scheduleRefresh("saveArchivedChats=" + archived.size(), true, false);
        }
    }

    /**
     * Prepares the first message with that id in messageHistory for display again; returns whether
     * it was found.
     */
    public boolean refreshMessage(final String contactNo, final String groupId, final String messageId, final ChatMessage message) {
        final String chatKey = getInstance().resolveChatKey(contactNo, groupId);
        final Conversation chat = getInstance().findChat(chatKey);

        if (chat != null && chat.messageHistory.size() != 0) {
            for (final ChatMessage item : chat.messageHistory) {
                if (item.id.equals(messageId)) {
                    item.prepareForDisplay();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Finds a contact, or creates and adds one. Without a number, a group id gives the key "group"
     * plus the id; with neither, it returns null. A new contact is named after givenName, or the
     * key when no name is given.
     */
    public Contact getOrCreateContact(String contactNo, final String givenName, final String groupId) {
        if (TextUtils.isEmpty(contactNo)) {
            if (TextUtils.isEmpty(groupId)) {
                return null;
            }
            contactNo = toGroupKey(groupId);
        }

        Contact contact = findContact(contactNo);

        if (contact == null) {
            contact = new Contact();
            contact.displayName = TextUtils.isEmpty(givenName) ? contactNo : givenName;

            if (!TextUtils.isEmpty(groupId)) {
                contact.isGroup = true;
                contact.groupId = groupId;
                contact.mobileNo = toGroupKey(groupId);
                // Group keys starting with this fixed prefix also get the group id as their
                // conferenceId.
                if (contactNo.startsWith("groupdGVt")) {
                    contact.conferenceId = groupId;
                }
            } else {
                contact.mobileNo = contactNo;
            }

            contact.isActive = true;
            contact.normalize();

            contactsLock.lock();
            contacts.add(contact);
            contactsLock.unlock();
        }

        return contact;
    }

    /**
     * Exact key match; the lock is released before each return.
     */
    public Conversation findChat(final String chatId) {
        chatsLock.lock();
        for (final Conversation chat : chatItems) {
            if (chat.key.equals(chatId)) {
                chatsLock.unlock();
                return chat;
            }
        }
        chatsLock.unlock();
        return null;
    }

    /**
     * Exact match on dialNumber, and only plans with useMobile set count.
     */
    public boolean isSpecialDialNumber(final String dialNumber) {
        specialPlansLock.lock();
        if (specialDialPlans.size() != 0) {
            for (final MocaSettings.SpecialDialPlan dialPlan : specialDialPlans) {
                if (dialPlan.useMobile && dialPlan.dialNumber.equals(dialNumber)) {
                    specialPlansLock.unlock();
                    return true;
                }
            }
        }
        specialPlansLock.unlock();
        return false;
    }

    /**
     * Returns the chat contact for a call session. It reuses the group contact if one exists;
     * otherwise it adds a group for the session, titled after the other party, "<title>'s
     * Conference" or the scheduled meeting's title, and a contact marked as a meeting.
     */
    public Contact createConferenceChat(final CallInfo callInfo, String title) {
        if (findGroup(callInfo.sessionId) != null) {
            final Contact existing = getInstance().findContact(toGroupKey(callInfo.sessionId));
            if (existing != null) {
                return existing;
            }
        }

        if (callInfo.isOutgoing()) {
            title = MainActivity.accountInfo.displayName;
        }

        if (callInfo.isConference && callInfo.participants != null && callInfo.participants.size() > 0) {
            for (final ParticipantEntry participantEntry : callInfo.participants) {
                if (!MainActivity.isOwnUser(participantEntry.id)) {
                    title = participantEntry.name;
                    break;
                }
            }
        } else {
            // Example: title "Host" becomes "Host's Conference", and a scheduled call then takes
            // its meeting's title when the meeting is known.
            title = String.format("%s's Conference", title);

            if (callInfo.isScheduled) {
                final MeetingInfo meetingInfo = getInstance().findMeetingById(callInfo.sessionId);
                if (meetingInfo != null) {
                    title = meetingInfo.title;
                }
            }
        }

        callInfo.unreadChatCount = 0;

        final GroupInfo memberInfo = new GroupInfo();
        memberInfo.groupId = callInfo.sessionId;
        memberInfo.groupName = title;
        memberInfo.role = com.pelvino.tritonsdk.MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
        memberInfo.isEnabled = true;
        groupsLock.lock();
        groups.add(memberInfo);
        groupsLock.unlock();

        Contact contact = getInstance().findContact(toGroupKey(callInfo.sessionId));

        if (contact == null) {
            contact = getInstance().getOrCreateContact(null, title, memberInfo.groupId);
            contact.isMeeting = true;
        }

        return contact;
    }

    /**
     * First message with that id in the chat's loaded messages, or null.
     */
    public ChatMessage findMessage(final String contactNo, final String groupId, final String messageId) {
        final String chatId = getInstance().resolveChatKey(contactNo, groupId);
        final Conversation chat = getInstance().findChat(chatId);

        if (chat != null) {
            for (final ChatMessage msg : chat.messages) {
                if (msg.id.equals(messageId)) {
                    return msg;
                }
            }
        }

        return null;
    }

    /**
     * True when a session is active and has audio.
     */
    public boolean hasActiveCall() {
        callsLock.lock();
        if (callSessions.size() != 0) {
            for (final CallInfo callInfo : callSessions) {
                if (callInfo.isActive() && callInfo.isAudioActive()) {
                    callsLock.unlock();
                    return true;
                }
            }
        }
        callsLock.unlock();
        return false;
    }

    /**
     * Plans are matched on dialNumber, and at most the first match is removed.
     */
    public void updateSpecialDialPlan(final MocaSettings.SpecialDialPlan updatedPlan, final String actionType) {
        specialPlansLock.lock();
        boolean modified = false;

        for (int i = 0; i < specialDialPlans.size(); i++) {
            if (specialDialPlans.get(i).dialNumber.equals(updatedPlan.dialNumber)) {
                specialDialPlans.remove(i);
                modified = true;
                break;
            }
        }

        if (modified && actionType.equals("added")) {
            specialDialPlans.add(updatedPlan);
        }

        specialPlansLock.unlock();
    }

    public void addFileTransfer(StatusItem statusItem) {
        fileTransfers.add(statusItem);
    }

    /**
     * 0 when the chat has no stored clear time.
     */
    public long getChatTimestamp(final String chatId) {
        if (chatTimestamps.size() > 0) {
            final Long savedTime = chatTimestamps.get(chatId);
            return savedTime != null ? savedTime : 0L;
        }
        return 0L;
    }

    /**
     * True when any session is ringing or active.
     */
    public boolean hasOngoingCall() {
        callsLock.lock();
        if (callSessions.size() != 0) {
            for (final CallInfo callInfo : callSessions) {
                if (callInfo.isRinging || callInfo.isActive()) {
                    callsLock.unlock();
                    return true;
                }
            }
        }
        callsLock.unlock();
        return false;
    }

    /**
     * History batches are put in front of the current logs; any other batch replaces them. Both
     * are then saved, keeping only the first 50.
     */
    public void addCallLogs(final boolean isHistory, final List<CallLogEntry> callLogEntries) {
        if (isHistory) {
            callLogs.addAll(0, callLogEntries);
        } else {
            callLogs.clear();
            callLogs.addAll(callLogEntries);
        }

        saveCallLogs();
    }

    /**
     * Fetches the chat's unread count, stores it on the chat, and saves it under the group id or
     * the contact key.
     */
    public void refreshUnreadCount(final String caller, final Conversation chat) {
        final boolean isGroup = chat.isGroup;
        final int unreadCount = chat.unreadCount = CallHelper.fetchUnreadCount("updateUnreadCountOfChatHistory", isGroup, isGroup ? chat.groupId : chat.contactKey);

        AppPrefs.setMessageCount(chat.isGroup ? chat.groupId : chat.contactKey, unreadCount);
    }

    /**
     * Replaces a meeting with the same id (ignoring case) and returns false, or appends it and
     * returns true.
     */
    public boolean addOrUpdateMeeting(final MeetingInfo meetingInfo) {
        for (int i = 0; i < meetings.size(); i++) {
            if (meetings.get(i).id.equalsIgnoreCase(meetingInfo.id)) {
                meetings.set(i, meetingInfo);
                return false;
            }
        }
        meetings.add(meetingInfo);
        return true;
    }

    /**
     * Returns [name, subtitle]. Groups show the group name and their members, own user last as
     * "You"; contacts show nickname, name or number with presence or last seen. Null for a null
     * contact, an unknown group or any error.
     */
    public String[] getContactDisplayParts(final Contact contact) {
        if (contact == null) {
            return null;
        }

        try {
            final String displayName;
            String subtitle = "";

            if (contact.isGroup) {
                final GroupInfo memberInfo = getInstance().findGroup(contact.groupId);

                if (memberInfo == null) {
                    return null;
                }

                displayName = memberInfo.groupName;

                final List<Contact> groupContacts = CallHelper.getGroupContacts(contact.groupId);

                if (groupContacts.size() != 0) {
                    final StringBuilder sb = new StringBuilder();
                    boolean hasOwnUser = false;

                    for (final Contact groupContact : groupContacts) {
                        if (MainActivity.isOwnUser(groupContact.mobileNo)) {
                            hasOwnUser = true;
                            continue;
                        }

                        final Contact partyContact = getInstance().findContact(groupContact.mobileNo);
                        if (partyContact != null) {
                            partyContact.normalize();
                            sb.append(partyContact.displayName).append(", ");
                        } else {
                            sb.append(groupContact.mobileNo).append(", ");
                        }
                    }

                    if (hasOwnUser) {
                        sb.append("You, ");
                    }

                    subtitle = sb.toString();

                    // The trailing ", " is cut: members "A", unknown 777 and the user give "A,
                    // 777, You".
                    if (subtitle.endsWith(", ")) {
                        subtitle = subtitle.substring(0, subtitle.length() - 2);
                    }
                }
            } else {
                displayName = !TextUtils.isEmpty(contact.nickname) ? contact.nickname
                        : !TextUtils.isEmpty(contact.displayName) ? contact.displayName
                        : contact.mobileNo;

                if (!contact.isHidden) {
                    if (contact.presence != null
                            && !contact.presence.equalsIgnoreCase("offline")) {
                        subtitle = contact.presence;
                    } else if (contact.lastSeen > 0L) {
                        if (AppUtils.isToday(contact.lastSeen)) {
                            subtitle = LanguageManager.formatString("V283", "last seen today at %s", AppUtils.formatTime(contact.lastSeen));
                        } else if (AppUtils.isYesterday(contact.lastSeen)) {
                            subtitle = LanguageManager.formatString("V282", "last seen yesterday at %s", AppUtils.formatTime(contact.lastSeen));
                        } else {
                            subtitle = LanguageManager.formatString("V281", "last seen on %s", AppUtils.formatDateTime(contact.lastSeen));
                        }
                    }
                }
            }

            return new String[]{displayName, subtitle};
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Compares against session ids, not call ids.
     */
    public boolean isInActiveCalls(final String sessionId) {
        for (final String key : getActiveCallIds()) {
            if (key.equals(sessionId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds locations for new user ids only (ignoring case) and only when the coordinates are
     * valid; an existing entry for a user is not updated.
     */
    public void addLocations(final List<MocaSettings.MOCA_LOCATION> locationList) {
        for (final MocaSettings.MOCA_LOCATION location : locationList) {
            final UserLocation locationInfo = new UserLocation(location);
            boolean found = false;

            for (int i = 0; i < locations.size(); i++) {
                if (locations.get(i).userId.equalsIgnoreCase(locationInfo.userId)) {
                    found = true;
                    break;
                }
            }

            if (!found && MocaSettings.MOCA_LOCATION.isValid(location.latitude, location.longitude)) {
                locations.add(locationInfo);
            }
        }
    }

    /**
     * Returns false and changes nothing if a status with the same id exists; otherwise it adds the
     * status and saves it when asked to.
     */
    public boolean addPendingStatus(final String taskText, final MyStatusItem status, final boolean save) {
        for (int i = 0; i < pendingStatuses.size(); i++) {
            if (pendingStatuses.get(i).id.equals(status.id)) {
                return false;
            }
        }

        pendingStatuses.add(status);

        if (save) {
            savePendingStatus();
        }

        return true;
    }

    /**
     * Contacts other than the user, one per key ("g" plus group id, "c" plus number), in list
     * order. With includeGroups, groups that are not deleted are included.
     */
    public ArrayList<Contact> getContacts(final boolean includeGroups) {
        final ArrayList<Contact> registeredContacts = new ArrayList<>();
        final List<String> addedKeys = new ArrayList<>();
        String uniqueKey;

        contactsLock.lock();
        if (contacts.size() != 0) {
            if (includeGroups) {
                for (final Contact contact : contacts) {
                    if (MainActivity.isOwnUser(contact.mobileNo)) {
                        continue;
                    }

                    if (contact.isGroup) {
                        if (contact.isDeleted) {
                            continue;
                        }
                        uniqueKey = "g" + contact.groupId;
                    } else {
                        uniqueKey = "c" + contact.mobileNo;
                    }

                    if (!addedKeys.contains(uniqueKey)) {
                        addedKeys.add(uniqueKey);
                        registeredContacts.add(contact);
                    }
                }
            } else {
                for (final Contact contact : contacts) {
                    if (MainActivity.isOwnUser(contact.mobileNo) || contact.isGroup) {
                        continue;
                    }

                    uniqueKey = "c" + contact.mobileNo;
                    if (!addedKeys.contains(uniqueKey)) {
                        addedKeys.add(uniqueKey);
                        registeredContacts.add(contact);
                    }
                }
            }
        }

        contactsLock.unlock();
        return registeredContacts;
    }

    /**
     * Also refreshes the chat's markedUnread flag from preferences; any non-zero unread count
     * counts as unread.
     */
    public boolean hasUnread(final Conversation chat) {
        final boolean markedUnread = chat.markedUnread = AppPrefs.getBooleanPref("mau" + chat.key, false);
        return chat.unreadCount != 0 || markedUnread;
    }

    /**
     * Ignores an id that is already present.
     */
    public void addPendingId(final String id) {
        if (!pendingIds.contains(id)) {
            pendingIds.add(id);
        }
    }

    public int getContactCount() {
        return contactCount;
    }

    public void saveState(final ScreenType screenType, final Parcelable state) {
        savedStates.put(screenType, state);
    }

    /**
     * Queues a notice, one per callId, in the pending list; it is not shown or saved here.
     */
    public void addServerNotification(final String source, final FcmMessage fcmMessage) {
        final NotificationItem newNotificationItem = new NotificationItem(fcmMessage);

        for (int i = 0; i < pendingServerNotices.size(); i++) {
            if (pendingServerNotices.get(i).callId.equals(newNotificationItem.callId)) {
                return;
            }
        }

        pendingServerNotices.add(newNotificationItem);
    }

    public List<Contact> getDeviceContacts() {
        return new ArrayList<>(deviceContacts);
    }

    /**
     * Merges into the stored map by account number and keeps only the first 50 meetings.
     */
    @SuppressWarnings("unchecked")
    public void saveMeetings() {
        HashMap<String, List<MeetingInfo>> hashMap = new HashMap<>();

        Object obj = AppPrefs.readObjectFile(".meetings.dat");
        if (obj instanceof HashMap) {
            hashMap = (HashMap<String, List<MeetingInfo>>) obj;
        }

        final List<MeetingInfo> list = new ArrayList<>();
        if (meetings.size() != 0) {
            final int size = Math.min(meetings.size(), 50);
            list.addAll(meetings.subList(0, size));
        }
        hashMap.put(MainActivity.accountInfo.mobileNo, list);
        AppPrefs.writeObjectFile(".meetings.dat", hashMap);
    }

    public void addRecording(final MocaSettings.MOCA_RECORDING recording) {
        recordings.add(new RecordingInfo(recording));
    }

    /**
     * Own chat messages that failed to send and are neither deleted nor recalled, in chat order.
     */
    public List<ChatMessage> getFailedMessages(final String contactNo, final String groupId) {
        final List<ChatMessage> failedMessages = new ArrayList<>();
        final String key = getInstance().resolveChatKey(contactNo, groupId);
        final Conversation chat = getInstance().findChat(key);

        if (chat != null) {
            for (final ChatMessage message : chat.messages) {
                if (!message.deleted && !message.isRecalled && message.isChatMessage()
                        && message.status == MessageStatus.SendFailed) {
                    failedMessages.add(message);
                }
            }
        }

        return failedMessages;
    }

    /**
     * Skipped without an account number. Otherwise this account's entry in the stored map is
     * replaced and other accounts are kept.
     */
    @SuppressWarnings("unchecked")
    public void savePendingStatus() {
        if (!TextUtils.isEmpty(MainActivity.accountInfo.mobileNo)) {
            final HashMap<String, List<MyStatusItem>> map = new HashMap<>();
            final Object obj = AppPrefs.readObjectFile(".pendingmystatus.dat");
            if (obj instanceof HashMap) {
                final HashMap<String, List<MyStatusItem>> savedMap = (HashMap<String, List<MyStatusItem>>) obj;
                map.putAll(savedMap);
            }
            map.put(MainActivity.accountInfo.mobileNo, pendingStatuses);
            AppPrefs.writeObjectFile(".pendingmystatus.dat", map);
        }
    }

    /**
     * Ignores a notice whose callId is already present. With refresh, updates the badge, saves and
     * reloads the notification screen.
     */
    public void addServerNotificationItem(final String source, final NotificationItem item, final boolean refresh) {
        for (int i = 0; i < serverNotifications.size(); i++) {
            if (serverNotifications.get(i).callId.equals(item.callId)) {
                return;
            }
        }

        serverNotifications.add(item);

        if (refresh) {
            MainActivity.getInstance().updateUnreadBadge();
            saveServerNotifications();
            if (ServerNotificationFragment.isShowing()) {
                ServerNotificationFragment.getInstance().reloadList();
            }
        }
    }

    public void addServerNotificationAndRefresh(final String source, final FcmMessage fcmMessage) {
        addServerNotificationItem(source, new NotificationItem(fcmMessage), true);
    }

    /**
     * Exact match on groupId; null for an empty id.
     */
    public GroupInfo findGroup(final String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }

        groupsLock.lock();
        for (final GroupInfo group : groups) {
            if (group.groupId.equals(groupId)) {
                groupsLock.unlock();
                return group;
            }
        }
        groupsLock.unlock();
        return null;
    }

    /**
     * Applies unpins first, then pins until three chats are pinned, with a toast when the limit is
     * hit. A true second value means unpin. The caller's list is changed: unpin pairs are removed
     * from it.
     */
    public void setPinnedChats(final List<Pair<String, Boolean>> changes, final boolean refresh) {
        final List<String> pinnedKeys = loadPinnedChats();

        for (int i = changes.size() - 1; i >= 0; i--) {
            final Pair<String, Boolean> pair = changes.get(i);
            final Conversation chat = findChat(pair.first);

            if (pair.second) {
                changes.remove(i);
                pinnedKeys.remove(pair.first);
                chat.isPinned = false;
                ChatsFragment.pinnedChatIds.remove(chat.key);
            }
        }

        for (int i = 0; i < changes.size(); i++) {
            final Pair<String, Boolean> pair = changes.get(i);

            // Example: with two chats pinned and two more asked for, the first is pinned (three in
            // all) and the second gets the toast.
            if (pinnedKeys.size() >= 3) {
                ToastHelper.showToastWithDuration(LanguageManager.formatString("", "You can only pin upto %s chats", "3"), -1);
                break;
            }

            pinnedKeys.add(pair.first);
            final Conversation chat = findChat(pair.first);
            chat.isPinned = true;

            if (!ChatsFragment.pinnedChatIds.contains(chat.key)) {
                ChatsFragment.pinnedChatIds.add(chat.key);
            }
        }

        AppPrefs.writeObjectFile(".spcfn.dat", pinnedKeys);
        if (refresh && ChatsFragment.isActive()) {
            ChatsFragment.getInstance().scheduleRefresh("savePinnedChats=" + pinnedKeys.size(), true, false);
        }
    }

    /**
     * A new list holding the same GroupInfo objects.
     */
    public ArrayList<GroupInfo> getGroupsCopy() {
        final ArrayList<GroupInfo> duplicates = new ArrayList<>();

        groupsLock.lock();
        if (groups.size() != 0) {
            duplicates.addAll(groups);
        }
        groupsLock.unlock();

        return duplicates;
    }

    /**
     * A true first argument unpins. Pinning stops with a toast once three chats are pinned. The
     * key list is saved and the row updated.
     */
    public void setChatPinned(final boolean unpin, final String chatId) {
        final List<String> pinnedKeys = loadPinnedChats();
        final Conversation chat = findChat(chatId);

        if (unpin) {
            pinnedKeys.remove(chatId);
            ChatsFragment.pinnedChatIds.remove(chatId);

            if (chat != null) {
                chat.isPinned = false;
            }
        } else {
            if (pinnedKeys.size() >= 3) {
                ToastHelper.showToastWithDuration(LanguageManager.formatString("", "You can only pin upto %s chats", "3"), -1);
                return;
            }

            pinnedKeys.add(chatId);
            chat.isPinned = true;

            if (!ChatsFragment.pinnedChatIds.contains(chat.key)) {
                ChatsFragment.pinnedChatIds.add(chat.key);
            }
        }

        AppPrefs.writeObjectFile(".spcfn.dat", pinnedKeys);
        getInstance().replaceChat(chat);
        if (ChatsFragment.isActive()) {
            ChatsFragment.getInstance().scheduleRefresh("savePinnedChats=" + pinnedKeys.size(), true, false);
        }
    }

    /**
     * Cancels both reminder alarms of a meeting and drops its reminder record. Intent matching
     * ignores extras, so a bare intent with the same receiver and request code finds each alarm.
     */
    public void cancelMeetingAlarms(final String meetingId) {
        final Activity activity = MainActivity.getActiveActivity();
        final AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        final Intent alarmIntent = new Intent(activity, AlarmNotifyReceiver.class);
        final PendingIntent earlierAlarm = PendingIntent.getBroadcast(activity, (meetingId + "1").hashCode(),
                alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmManager != null) {
            alarmManager.cancel(earlierAlarm);
        }

        final PendingIntent startAlarm = PendingIntent.getBroadcast(activity, (meetingId + "2").hashCode(),
                alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmManager != null) {
            alarmManager.cancel(startAlarm);
        }
        AppPrefs.removeReminder(meetingId);
    }

    /**
     * A null or empty list is replaced by the default texts. The result replaces the stored texts
     * and is saved.
     */
    public void setPredefinedTexts(List<String> values) {
        if (values == null || values.size() == 0) {
            if (values == null) {
                values = new ArrayList<>();
            }

            for (final String text : MessageHelper.getDefaultTexts()) {
                if (!values.contains(text)) {
                    values.add(text);
                }
            }
        }

        predefinedTexts.clear();
        predefinedTexts.addAll(values);
        AppPrefs.writeObjectFile(".predefineduitext.dat", predefinedTexts);
    }

    /**
     * Builds display copies of every chat. Rows get names, pictures and mute state from their
     * group or contact, groups without a chat get a row showing their creation, and blast chats
     * are added last. Errors are swallowed and the list built so far is returned.
     */
    public ArrayList<Conversation> getChatList(final boolean refreshMuteState) {
        final ArrayList<Conversation> chats = new ArrayList<>();

        try {
            final List<String> addedGroups = new ArrayList<>();

            chatsLock.lock();
            for (int i = 0; i < chatItems.size(); i++) {
                final Conversation chatModel = chatItems.get(i);

                if (chatModel.isGroup) {
                    final GroupInfo memberInfo = findGroup(chatModel.groupId);
                    // Group rows whose group is no longer known are left out of the list.
                    if (memberInfo == null) {
                        continue;
                    }
                    addedGroups.add(chatModel.groupId);
                    getOrCreateContact(null, memberInfo.groupName, chatModel.groupId);

                    chatModel.displayName = memberInfo.groupName;
                    chatModel.picturePath = memberInfo.picturePath;
                    chatModel.isActive = memberInfo.isEnabled;

                    if (refreshMuteState) {
                        final MocaSettings.MOCA_NOTIFICATIONS notifications = Moca.instance().getNotificationsByGroupId(chatModel.groupId);

                        if (notifications != null) {
                            chatModel.isMuted = notifications.isMuteActive();
                        }
                    }
                } else {
                    if (MainActivity.isOwnUser(chatModel.contactKey) || TextUtils.isEmpty(chatModel.contactKey)) {
                        continue;
                    }

                    Contact contact = findContact(chatModel.contactKey);
                    if (contact == null) {
                        // A chat with an unknown number gets a new contact with its picture from
                        // the SDK.
                        contact = getOrCreateContact(chatModel.contactKey, null, null);
                        contact.isActive = true;
                        contact.picturePath = Moca.instance().getContactPicture(contact.mobileNo, false);
                    }

                    chatModel.displayName = contact.displayName;
                    chatModel.picturePath = contact.picturePath;
                    chatModel.avatarType = contact.avatarType;
                    chatModel.hasBadge = contact.hasBadge;
                    chatModel.previewText = contact.presence;

                    if (refreshMuteState) {
                        final MocaSettings.MOCA_NOTIFICATIONS notifications = Moca.instance().getNotificationsByContactNo(chatModel.contactKey);
                        if (notifications != null) {
                            chatModel.isMuted = notifications.isMuteActive();
                        }
                    }
                }

                // The list holds copies, so callers must write changes back through methods such
                // as setChatUnread or replaceChat.
                final Conversation chat = new Conversation(chatModel);
                chat.refreshSummary();
                chats.add(chat);
            }
            chatsLock.unlock();

            groupsLock.lock();
            for (final GroupInfo memberInfo : groups) {
                if (addedGroups.contains(memberInfo.groupId)) {
                    continue;
                }
                final String chatKey = resolveChatKey(memberInfo.mobileNo, memberInfo.groupId);
                final Conversation chat = new Conversation(chatKey, memberInfo.mobileNo, memberInfo.groupId);
                final long createdTime = chat.groupCreatedAt = memberInfo.createdAt;
                chat.picturePath = memberInfo.picturePath;
                chat.lastTime = createdTime;
                chat.lastMessage = new ChatMessage();
                chat.lastMessage.time = createdTime;
                // The row's last message is made from the group's creation data, so its id stays
                // the same across calls.
                chat.lastMessage.id = "g" + memberInfo.groupId + "-" + memberInfo.createdAt;
                chat.lastMessage.groupId = memberInfo.groupId;
                chat.lastMessage.isGroup = true;
                chat.lastMessage.isMine = MainActivity.isOwnUser(chat.lastMessage.senderNumber = memberInfo.mobileNo);

                Contact contact;
                if (chat.lastMessage.isMine) {
                    chat.lastMessage.senderName = MainActivity.accountInfo.displayName;
                    contact = null;
                } else {
                    contact = findContact(memberInfo.mobileNo);
                    chat.lastMessage.senderName = contact != null ? contact.displayName : memberInfo.groupName;
                }
                chat.isActive = memberInfo.isEnabled;
                chat.updateContact("", contact);
                chat.refreshSummary();
                chats.add(chat);
                chatsLock.lock();
                chatItems.add(chat);
                chatsLock.unlock();
            }
            groupsLock.unlock();
            createBlastChats(chats);
        } catch (Exception ex) {
        }

        return chats;
    }

    public void setRecordings(final List<MocaSettings.MOCA_RECORDING> recordings) {
        this.recordings.clear();

        for (final MocaSettings.MOCA_RECORDING recording : recordings) {
            this.recordings.add(new RecordingInfo(recording));
        }
    }

    /**
     * Keeps the screen on only while an active video call exists.
     */
    public void updateKeepScreenOn() {
        final boolean hasVideoCall = getInstance().hasConnectedCall();

        MainActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (hasVideoCall) {
            MainActivity.getInstance().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public List<StatusItem> getFileTransfers() {
        return new ArrayList<>(fileTransfers);
    }

    public void saveIntState(final ScreenType screenType, final int value) {
        savedIntStates.put(screenType, value);
    }

    /**
     * Cancels the alarms and deletes the calendar event; the meetings list is not changed.
     */
    public void cancelAndRemoveMeeting(final String meetingId) {
        cancelMeetingAlarms(meetingId);
        CalendarHelper.deleteEvent(meetingId);
    }

    public int getFileTransferCount() {
        return fileTransfers.size();
    }

    /**
     * Skipped without an account number; other accounts' notices in the stored map are kept.
     */
    @SuppressWarnings("unchecked")
    public void saveServerNotifications() {
        if (!TextUtils.isEmpty(MainActivity.accountInfo.mobileNo)) {
            final HashMap<String, List<NotificationItem>> map = new HashMap<>();
            final Object obj = AppPrefs.readObjectFile(".servernotify.dat");
            if (obj instanceof HashMap) {
                final HashMap<String, List<NotificationItem>> savedMap = (HashMap<String, List<NotificationItem>>) obj;
                map.putAll(savedMap);
            }
            map.put(MainActivity.accountInfo.mobileNo, serverNotifications);
            AppPrefs.writeObjectFile(".servernotify.dat", map);
        }
    }

    public void clearFileTransfers() {
        fileTransfers.clear();
    }

    /**
     * Adds the entry if it is new and saves the whole list as one comma-separated string:
     * ["a","b"] plus "c" gives "a,b,c".
     */
    public void addIgnoredNumber(final String numberToIgnore) {
        if (ignoredNumbers.size() == 0) {
            ignoredNumbers = getIgnoredNumbers();
        }

        if (!ignoredNumbers.contains(numberToIgnore)) {
            ignoredNumbers.add(numberToIgnore);
        }

        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < ignoredNumbers.size(); i++) {
            builder.append(ignoredNumbers.get(i));

            if (i != ignoredNumbers.size() - 1) {
                builder.append(",");
            }
        }

        AppPrefs.saveSviewMeetings(builder.toString());
    }

    /**
     * Null when no current meeting is stored; openMeeting stores "" after opening one.
     */
    public String getCurrentMeetingId() {
        return AppPrefs.getGlobalString("KIMID", null);
    }

    /**
     * Names are Base64-decoded in place, so the caller's objects are changed too.
     */
    public void setDevices(final String requestId, final List<MOCA_DEVICE_INFO> devices) {
        this.devices.clear();

        for (final MOCA_DEVICE_INFO item : devices) {
            item.name = AppUtils.decodeBase64(item.name);
            this.devices.add(item);
        }
    }

    public void resetUnreadCounters() {
        sentUnreadCount = 0;
        receivedUnreadCount = 0;
    }

    public Parcelable getSavedState(final ScreenType screenType) {
        return savedStates.get(screenType);
    }

    /**
     * Kinds of update handled by updateChatMessageStatus and handleMessageUpdate. Read, Sent, Star
     * and DeleteGroup change behavior there; the other kinds only trigger refreshes.
     */
    public enum ChatUpdateType {
        None,
        Sent,
        Read,
        Star,
        RoleChange,
        Delete,
        DeleteAll,
        DeleteGroup
    }
}
