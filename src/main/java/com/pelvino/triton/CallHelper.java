/*
 * Static helpers that sit between the app's screens and the Moca SDK singleton for calls,
 * conferences, chat attachments, presence, push tokens and logout. Most methods check local state
 * (permissions, registration, the active call count, contact flags), call one or more
 * Moca.instance() methods, then update CallInfo objects held by AppController and open a screen or
 * show a toast. Four static maps pair call ids for multi-step flows: escalating a one-to-one call
 * to a conference, merging calls, and starting or stopping a recording. In each flow a register or
 * start method fills a map, a second method acts on the pairing, and a handle*Result method reacts
 * to the outcome. Pending download lists, deferred messages, notifications, cached connection
 * details and the dialogs currently shown are also static, so every caller in the process shares
 * them.
 */
package com.pelvino.triton;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvino.triton.dialog.PopupMenu2;
import com.pelvino.triton.apputils.MessageHelper;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.SoundPlayer;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.CallStateListener;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.NetworkStatus;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.StringUtils;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.CalendarHelper;
import com.pelvino.triton.fcm.FcmMessage;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.triton.whiteboard.WhiteboardFragment;
import com.pelvino.tritonsdk.MOCA_CONTACT;
import com.pelvino.tritonsdk.MOCA_DEVICE_INFO;
import com.pelvino.tritonsdk.MOCA_GROUP_CONTACT;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.MOCA_USER_PRESENCE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CallHelper {
    /**
     * Call notifications kept in arrival order: addNotification appends, findNotification searches
     * and can remove, and getLastNotification reads the tail, so the last element is the most
     * recently added one.
     */
    public static List<FcmMessage> notifications = new ArrayList<FcmMessage>();
    /**
     * Maps a group call id to the one-to-one call id being escalated into it. registerEscalation
     * and escalateToConference fill it; escalateToGroupCall and handleEscalateResult remove
     * entries from it.
     */
    private static final HashMap<String, String> escalatingCalls = new HashMap<String, String>();
    /**
     * Maps a conference id either to one call id (registerMerge) or to a "::"-joined list of call
     * ids (mergeCalls); addParticipantsToMergedCall splits the value on "::", while mergeCall uses
     * it as one id.
     */
    private static final HashMap<String, String> mergingCalls = new HashMap<String, String>();
    /**
     * Last token passed to updateDeviceToken; registerDeviceToken(true) sends whatever is stored
     * here, so the token has to be set before registering.
     */
    private static String deviceToken = "";
    /**
     * connectionType and networkCategory are rewritten by updateConnectionInfo. In this class
     * networkCategory only ever takes "wifi", "mobile" or "roaming", and it selects the
     * auto-download list in isMediaAllowed.
     */
    private static String connectionType = "wifi";
    private static String networkCategory = "wifi";
    /**
     * Summary string built by updateConnectionInfo and handed out by getConnectionInfo while the
     * account is active.
     */
    private static String connectionInfo = "";
    /**
     * Player for the remote play-tone request, kept so that a new request can stop the one still
     * playing.
     */
    private static SoundPlayer ringtonePlayer;
    /**
     * Messages held back by queueMessage while file transfer is not ready; flushDeferredMessages
     * drains the list.
     */
    private static final List<ChatHelper.ChatMessage> deferredMessages = new ArrayList<ChatHelper.ChatMessage>();
    /**
     * Message ids whose file download could not be started; queueFileDownload and
     * prepareAttachment add to it, and retryPendingDownloads removes each id once the SDK accepts
     * it.
     */
    private static final List<String> pendingFileDownloads = new ArrayList<String>();
    /**
     * Message ids whose thumbnail download could not be started; prepareAttachment adds them and
     * retryPendingDownloads retries them.
     */
    private static final List<String> pendingThumbnails = new ArrayList<String>();
    /**
     * Maps the recording conference id to the one-to-one call id it records; registerRecordStart
     * and startCallRecording fill it, and startRecording removes from it.
     */
    private static final HashMap<String, String> recordStartCalls = new HashMap<String, String>();
    /**
     * Maps a record-stop call id to the call id it is paired with; registerRecordStop and
     * stopCallRecording fill it, stopRecordingCall removes the entry and handleRecordingStopResult
     * only reads it.
     */
    private static final HashMap<String, String> recordStopCalls = new HashMap<String, String>();
    /**
     * Each dialog reference is assigned when its dialog is created, and its dismiss helper closes
     * the dialog if it is showing and sets the reference back to null.
     */
    private static AlertDialog logoutDialog = null;
    private static ProgressDialog progressDialog;
    private static AlertDialog deleteTokenDialog;
    private static AlertDialog sessionsDialog = null;
    private static AlertDialog unblockDialog;

    /**
     * showConferenceMenu dismisses and clears this before building a new menu, so at most one
     * conference menu is kept here at a time.
     */
    public static PopupMenu2 conferenceMenu = null;
    /**
     * Item list reused by every showConferenceMenu call; it is cleared at the start of each build.
     */
    private static final List<PopupMenu2.MenuItem2> conferenceMenuItems = new ArrayList<PopupMenu2.MenuItem2>();

    /**
     * ensureSpeakerphone returns early while this equals 1; the field starts at -1.
     */
    public static int speakerMode = -1;

    /**
     * Last ACTION_HEADSET_PLUG state: 1 plugged, 0 unplugged, -1 before any broadcast.
     */
    public static int headsetState = -1;

    /**
     * Cache of id to display name, keyed by group id for groups and by mobile number otherwise.
     * saveContactNames writes it to the object file that getDisplayNameOverride reads back;
     * entries accumulate across calls because the map is static.
     */
    private static final HashMap<String, String> contactNameCache = new HashMap<String, String>();


    /**
     * Wraps each SDK blocked contact in a ChatHelper.Contact; when the SDK returns null or an
     * empty list the result is an empty list, not null.
     */
    public static List<ChatHelper.Contact> getBlockedContacts() {

        List<ChatHelper.Contact> chatThreads = new ArrayList<ChatHelper.Contact>();

        List<MOCA_CONTACT> blockedContacts = Moca.instance().getBlockedContacts();
        if(blockedContacts == null || blockedContacts.size() == 0)
            return chatThreads;

        for(int i = 0; i < blockedContacts.size(); i++)
            chatThreads.add(new ChatHelper.Contact(blockedContacts.get(i)));

        return chatThreads;
    }

    /**
     * Group messages are marked through the group IM call keyed by groupId, direct ones through
     * the direct call keyed by the sender's number; a null message is ignored.
     */
    private static void markMessageAsRead(ChatHelper.ChatMessage message) {

        if(message == null) return;

        if(message.isGroup)
            Moca.instance().markGroupIMAsRead(message.isGroup, message.groupId, message.id);
        else
            Moca.instance().markIMAsRead(message.isGroup, message.senderNumber, message.id);
    }

    /**
     * Reads the persisted id-to-name map on every call. An entry for contactId wins even over a
     * non-empty displayName; without one, an empty or null displayName falls back to the id, so
     * ("5551", "") gives "5551" and ("5551", "Ann") gives "Ann".
     */
    public static String getDisplayNameOverride(String contactId, String displayName) {
        Object temp = AppPrefs.readObjectFile(".sdnfn.dat");
        // The instanceof test also covers a missing or unreadable file: anything that is not a
        // HashMap skips the override lookup.
        if(temp instanceof HashMap) {
            HashMap<String, String> displayNameOverrides = (HashMap<String, String>) temp;
            if(displayNameOverrides.containsKey(contactId))
                return displayNameOverrides.get(contactId);
        }

        if(TextUtils.isEmpty(displayName))
            return contactId;
        return displayName;
    }

    /**
     * Without a message the whole thread is marked read, and a non-empty groupId wins over
     * contactId; if both are empty nothing is sent.
     */
    public static void markAsRead(String groupId, String contactId, ChatHelper.ChatMessage chatMessage) {

        if(chatMessage == null) {
            if (!TextUtils.isEmpty(groupId))
                Moca.instance().markGroupIMsAsRead(groupId);
            else if (!TextUtils.isEmpty(contactId))
                Moca.instance().markIMsAsRead(contactId);
            return;
        }

        // Own messages and messages already read need no receipt.
        if(chatMessage.isMine || chatMessage.status == ChatHelper.MessageStatus.Read)
            return;

        // A one-to-one thread whose id is the user's own is not marked.
        if(TextUtils.isEmpty(groupId) && MainActivity.isOwnUser(contactId))
            return;

        markMessageAsRead(chatMessage);
    }

    /**
     * Resolution order: the account's own display name, then a known contact's display name, then
     * the raw id.
     */
    public static String getDisplayName(String contactId) {

        if(MainActivity.isOwnUser(contactId))
            return MainActivity.accountInfo.displayName;

        ChatHelper.Contact chatThread = AppController.getInstance().findContact(contactId);
        if(chatThread != null)
            return chatThread.displayName;
        return contactId;
    }

    /**
     * Switches presence to Busy when a call connects and restores it afterwards, but only when the
     * busyOnCallConnect setting is on and the account is active.
     */
    public static void toggleBusyPresence(boolean settingBusy) {

        if (!SettingsManager.getInstance().getPrefs().chat.busyOnCallConnect)
            return;

        if (MainActivity.accountInfo == null || !MainActivity.accountInfo.IsActive)
            return;

        MOCA_USER_PRESENCE presence = null;

        if (!settingBusy) { // Restore previous presence
            presence = MainActivity.accountInfo.previousPresence;
        }
        else { // Save the current presence, and set it to busy
            // When presence is already Busy nothing is saved, so previousPresence keeps its older
            // value and presence stays null.
            if (MainActivity.accountInfo.presence != MOCA_USER_PRESENCE.Busy) {
                MainActivity.accountInfo.previousPresence = MainActivity.accountInfo.presence;
                presence = MOCA_USER_PRESENCE.Busy;
            }
        }

        // A null presence sends nothing, as does a saved presence of Busy. Trace: presence
        // Available, settingBusy true, so previous becomes Available and Busy is sent; later
        // settingBusy false sets presence to Available and, since previous is not Busy, Available
        // is sent with the current status message.
        if (MainActivity.accountInfo.previousPresence != MOCA_USER_PRESENCE.Busy && presence != null) {
            Moca.instance().setProfileInfo(presence, MainActivity.accountInfo.statusMsg);
        }
    }

    /**
     * An empty id or a group the user has exited returns an empty list without asking the SDK.
     */
    public static List<ChatHelper.Contact> getGroupContacts(String groupId) {

        List<ChatHelper.Contact> chatThreads = new ArrayList<ChatHelper.Contact>();

        if(TextUtils.isEmpty(groupId) || AppUtils.hasExitedGroup(groupId))
            return chatThreads;

        List<MOCA_GROUP_CONTACT> groupContacts = Moca.instance().getContactsByGroupId(groupId);
        if(groupContacts == null || groupContacts.size() == 0)
            return chatThreads;

        for(int i = 0; i < groupContacts.size(); i++)
            chatThreads.add(new ChatHelper.Contact(groupContacts.get(i)));

        return chatThreads;
    }


    /**
     * Sets the group picture when groupId is non-empty, otherwise the user's own profile picture;
     * any non-OK status shows a toast and returns false.
     */
    public static boolean setPicture(ChatHelper.ScreenType requestScreen, String groupId, String picturePath) {
        MOCA_STATUS_CODE rs;
        if(!TextUtils.isEmpty(groupId))
            rs = Moca.instance().setGroupPicture(groupId, picturePath);
        else
            rs = Moca.instance().setProfilePicture(picturePath);

        if(rs != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            LanguageManager.getLocalized("W106", "Try again later");
            // The requesting screen's ordinal, or -1 when no screen is given, is passed as the
            // toast's second argument.
            ToastHelper.showToastWithDuration("Try again later", requestScreen != null ? requestScreen.ordinal() : -1);
            return false;
        }

        return true;
    }

    /**
     * Ranks call-log numbers by how often they occur, most frequent first, and returns their
     * contacts minus the own user, hidden contacts and those already returned by
     * getRecentContactList.
     */
    public static List<ChatHelper.Contact> getRecentContacts() {
        List<ChatHelper.CallLogEntry> callLogs = AppController.getInstance().getCallLogs();
        HashMap<String, Integer> chatThreadIdAndCountMap = new HashMap<>();
        List<ChatHelper.Contact> chatThreads = new ArrayList<>();

        if (callLogs.size() > 0) {
            // Counts entries per number, e.g. logs for A, B, A, C give A=2, B=1, C=1.
            for (ChatHelper.CallLogEntry callLog : callLogs) {
                Integer chatThreadIdCount = chatThreadIdAndCountMap.get(callLog.number);
                int chatThreadIdCountToInt = (chatThreadIdCount != null) ? chatThreadIdCount : 0;
                chatThreadIdAndCountMap.put(callLog.number, chatThreadIdCountToInt + 1);
            }
        }

        if (chatThreadIdAndCountMap.size() > 0) {
            List<Map.Entry<String, Integer>> chatThreadIdAndCountMapList = new ArrayList<>(chatThreadIdAndCountMap.entrySet());

            // Sorts descending by count; numbers with equal counts have no defined order because
            // the entries come out of a HashMap.
            Collections.sort(chatThreadIdAndCountMapList,
                    (entry1, entry2) -> entry2.getValue().compareTo(entry1.getValue()));

            for (int i = 0; i < chatThreadIdAndCountMapList.size(); i++) {
                String chatThreadId = chatThreadIdAndCountMapList.get(i).getKey();
                if (MainActivity.isOwnUser(chatThreadId))
                    continue;

                ChatHelper.Contact chatThread = AppController.getInstance().findContact(chatThreadId);
                if (chatThread == null) {
                    // Numbers without a known contact get one created, so every ranked number can
                    // be checked for the hidden flag.
                    chatThread = AppController.getInstance().getOrCreateContact(chatThreadId, null, "");
                }

                if (chatThread.isHidden)
                    continue;

                // Drops a contact whose mobileNo matches, ignoring case, one of the up to three
                // contacts from getRecentContactList, so the two lists do not overlap.
                boolean isRecentContact = true;
                List<ChatHelper.Contact> recentContactList =
                        new ArrayList<>(getRecentContactList());
                for (int j = 0; j < recentContactList.size(); j++) {
                    if (recentContactList.get(j).mobileNo.equalsIgnoreCase(chatThread.mobileNo)) {
                        isRecentContact = false;
                        break;
                    }
                }
                if (isRecentContact)
                    chatThreads.add(chatThread);
            }
        }
        return chatThreads;
    }

    public static void updateDeviceToken(String fcmToken) {
        // The token is stored before the settings checks, so registerDeviceToken can send it later
        // even when settings are not loaded yet.
        deviceToken = fcmToken;

        if (SettingsManager.getInstance() == null) return;

        ChatHelper.UserSettings chatSettings = SettingsManager.getInstance().getPrefs();
        if (chatSettings == null) return;

        // Push the new token only when push registration on connect is enabled.
        if (chatSettings.notifications.pushNotification)
            Moca.instance().setDeviceToken(deviceToken);
    }

    /**
     * Reads accountInfo without a null check, so the account info must exist before this is
     * called.
     */
    public static String getConnectionInfo()
    {
        if (!MainActivity.accountInfo.IsActive)
            return "Not connected";

        return connectionInfo;
    }

    /**
     * true registers the stored deviceToken and false deletes the token at the SDK; the result is
     * whether the SDK answered OK.
     */
    public static boolean registerDeviceToken(boolean registerOrUnregister)
    {
        MOCA_STATUS_CODE rs;

        if(registerOrUnregister) // Register for device token push
                rs = Moca.instance().setDeviceToken(deviceToken);
        else // Unregister device token push
                rs = Moca.instance().deleteDeviceToken();

        if (rs != MOCA_STATUS_CODE.MOCA_STATUS_OK)
            return false;

        return true;
    }

    /**
     * Returns the first notification whose call id equals callId and whose group flag matches
     * isGroupCall, or null for an empty id, an empty list or no match.
     */
    public static FcmMessage findNotification(String callId, boolean isGroupCall, boolean removeAfterFind)
    {
        if(TextUtils.isEmpty(callId))
            return null;

        if(notifications.size() == 0)
            return null;

        for(FcmMessage notMsg : notifications)
        {
            if(notMsg.getCallId().equals(callId) && notMsg.isGroupCall() == isGroupCall)
            {
                // The removal during the for-each is followed at once by return, so the loop never
                // advances after the list changes.
                if(removeAfterFind)
                    notifications.remove(notMsg);
                return notMsg;
            }
        }
        return null;
    }

    /**
     * Consumes the recordStopCalls entry for recStopCallId: tags the paired call, leaves it with
     * conferenceLeave, then accepts the record-stop call. Returns false when there is no pairing
     * or the paired call is unknown, and true otherwise, even when accepting fails.
     */
    public static boolean stopRecordingCall(String recStopCallId, boolean isVideoCall)
    {
        String p2pCallId = recordStopCalls.remove(recStopCallId);
        if(TextUtils.isEmpty(p2pCallId))
        {
            return false;
        }

        ChatHelper.CallInfo recStopCallInfo =
                AppController.getInstance().findCall(recStopCallId, recStopCallId);
        ChatHelper.CallInfo p2pCallInfo =
                AppController.getInstance().findCall(p2pCallId, p2pCallId);

        if(p2pCallInfo == null)
            return false;

        // The "p2precordstop" tag is set before leaving; handleRecordingStopResult removes it
        // again.
        p2pCallInfo.isInitializing = true;
        p2pCallInfo.attributes.put("p2precordstop", "true");

        MOCA_STATUS_CODE rs = Moca.instance().conferenceLeave(p2pCallId);
        if(rs == MOCA_STATUS_CODE.MOCA_STATUS_OK)
        {
            TritonMocaListener.getInstance().endCall(p2pCallId, "end");
        }

        rs = Moca.instance().callAccept(recStopCallId);
        if (rs != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            LanguageManager.getLocalized("", "Recording failed");
            ToastHelper.showToastWithDuration("Recording failed", -1);

            // A failed accept only shows a toast and flags the record-stop call as transient.
            recStopCallInfo.isTransient = true;
        }

        return true;
    }

    /**
     * Collects up to three distinct contacts from the call log in stored order. Own entries and
     * entries with no matching contact are skipped, and group entries are resolved through the
     * presenter group id.
     */
    public static ArrayList<ChatHelper.Contact> getRecentContactList() {
        ArrayList<ChatHelper.Contact> alChatThreads = new ArrayList<>();

        List<ChatHelper.CallLogEntry> callLogs =
                new ArrayList<>(AppController.getInstance().getCallLogs());
        if(callLogs.size() == 0)
            return alChatThreads;

        for (int i = 0; i < callLogs.size(); i++) {
            ChatHelper.CallLogEntry callLogEntry = callLogs.get(i);
            if(MainActivity.isOwnUser(callLogEntry.number))
                continue;

            ChatHelper.Contact chatThread =
                    (!callLogEntry.isGroup) ? AppController.getInstance().findContact(callLogEntry.number) :
                            AppController.getInstance().findContact(AppController.getPresenterGroupId(callLogEntry.groupId));
            if (chatThread != null) {
                // The contains test keeps a contact reached by several log entries from being
                // listed twice.
                if(alChatThreads.size() < 3){
                    if(!alChatThreads.contains(chatThread))
                        alChatThreads.add(chatThread);
                }
            }
            // The walk stops once three contacts are found, so the rest of the log is not read.
            if(alChatThreads.size() >= 3)
                break;
        }
        return alChatThreads;
    }

    /**
     * Consumes the escalatingCalls entry for groupCallId: ends the paired one-to-one call, then
     * joins the group call. Returns false when there is no entry or the call is unknown; a failed
     * join only shows a toast and still returns true.
     */
    public static boolean escalateToGroupCall(String groupCallId, boolean isVideoCall)
    {
        String p2pCallId = escalatingCalls.remove(groupCallId);
        if(TextUtils.isEmpty(p2pCallId))
            return false;

        ChatHelper.CallInfo p2pCallInfo =
                AppController.getInstance().findCall(p2pCallId, p2pCallId);
        if(p2pCallInfo == null)
            return false;

        // The "p2pconvert" tag is set before the call is ended; handleEscalateResult removes it or
        // replaces it with "p2pterminated".
        p2pCallInfo.attributes.put("p2pconvert", "true");
        MOCA_STATUS_CODE rs = Moca.instance().callEnd(p2pCallId);
        if (rs == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            TritonMocaListener.getInstance().endCall(p2pCallId, "end");
        }

        rs = Moca.instance().conferenceJoin(groupCallId, isVideoCall);
        if (rs != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            LanguageManager.getLocalized("", "Unable to escalate to group call.");
            ToastHelper.showToastWithDuration("Unable to escalate to group call.", -1);
        }

        return true;
    }

    /**
     * Resolution order: the stored thumbPath if readable, then <type dir><id>_thumbnail. with png,
     * jpg and jpeg in that order, then the stored thumbPath even if it is unreadable. Example: an
     * FtVideo message "m1" with no stored file checks m1_thumbnail.png, then .jpg, then .jpeg in
     * the video thumbnail directory.
     */
    public static String getThumbnailPath(ChatHelper.ChatMessage message)
    {
        String filePath;
        if(FileUtils2.isReadableFile(message.attachment.thumbPath))
            return message.attachment.thumbPath;
        else if(message.type== ChatHelper.MessageType.FtImage)
            filePath = FileUtils2.getImageThumbnailDir() + message.id + "_thumbnail.";
        else if(message.type== ChatHelper.MessageType.FtVideo)
            filePath = FileUtils2.getVideoThumbnailDir() + message.id + "_thumbnail.";
        else if(message.type== ChatHelper.MessageType.FtAudio)
            filePath = FileUtils2.getAudioThumbnailDir() + message.id + "_thumbnail.";
        else
            filePath = FileUtils2.getFileThumbnailDir() + message.id + "_thumbnail.";

        if(FileUtils2.isReadableFile(filePath + "png")) return filePath + "png";
        else if(FileUtils2.isReadableFile(filePath + "jpg")) return filePath + "jpg";
        else if(FileUtils2.isReadableFile(filePath + "jpeg")) return filePath + "jpeg";
        return message.attachment.thumbPath;
    }

    /**
     * Merge counterpart of escalateToGroupCall: removes the mergingCalls entry, tags the call
     * "mergecalls", ends it and joins the conference. The value is used as a single call id, the
     * form registerMerge stores; a failed join still returns true.
     */
    public static boolean mergeCall(String groupCallId, boolean isVideoCall)
    {
        String callId = mergingCalls.remove(groupCallId);
        if(TextUtils.isEmpty(callId))
            return false;

        ChatHelper.CallInfo callInfo = AppController.getInstance().findCall(callId, callId);
        if(callInfo == null)
            return false;

        callInfo.attributes.put("mergecalls", "true");
        MOCA_STATUS_CODE rs = Moca.instance().callEnd(callId);
        if (rs == MOCA_STATUS_CODE.MOCA_STATUS_OK)
            TritonMocaListener.getInstance().endCall(callId, "end");

        rs = Moca.instance().conferenceJoin(groupCallId, isVideoCall);
        if (rs != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            LanguageManager.getLocalized("T71", "Unable to merge call.");
            ToastHelper.showToastWithDuration("Unable to merge call.", -1);
        }
        return true;
    }

    /**
     * Where a new thumbnail is written: a .jpg named <id>_thumbnail under the directory for the
     * message type, or null for types other than image, video, audio and file.
     */
    public static String getThumbnailTargetPath(ChatHelper.ChatMessage message)
    {
        String filePath;
        if(message.type == ChatHelper.MessageType.FtImage)
            filePath = FileUtils2.getImageThumbnailDir() + message.id + "_thumbnail.jpg";
        else if(message.type == ChatHelper.MessageType.FtVideo)
            filePath = FileUtils2.getVideoThumbnailDir() + message.id + "_thumbnail.jpg";
        else if(message.type == ChatHelper.MessageType.FtAudio)
            filePath = FileUtils2.getAudioThumbnailDir() + message.id + "_thumbnail.jpg";
        else if(message.type == ChatHelper.MessageType.FtFile)
            filePath = FileUtils2.getFileThumbnailDir() + message.id + "_thumbnail.jpg";
        else
            filePath = null;
        return filePath;
    }

    /**
     * Consumes the recordStartCalls entry for groupCallId, flags the group call as initializing
     * and recording, then ends the paired one-to-one call and joins the group call. The group call
     * is flagged even when the paired call is unknown, in which case the method returns false.
     */
    public static boolean startRecording(String groupCallId, boolean isVideoCall)
    {
        String p2pCallId = recordStartCalls.remove(groupCallId);
        if(TextUtils.isEmpty(p2pCallId))
            return false;

        ChatHelper.CallInfo p2pCallInfo =
                AppController.getInstance().findCall(p2pCallId, p2pCallId);
        ChatHelper.CallInfo groupCallInfo =
                AppController.getInstance().findCall(groupCallId, groupCallId);

        if (groupCallInfo == null)
            return false;
        groupCallInfo.isInitializing = true;
        groupCallInfo.recording = true;

        if (p2pCallInfo == null)
        {
            return false;
        }

        // The "p2precordstart" tag is set before ending the call; handleRecordStartResult removes
        // it.
        p2pCallInfo.attributes.put("p2precordstart", "true");
        MOCA_STATUS_CODE rs = Moca.instance().callEnd(p2pCallId);
        if(rs == MOCA_STATUS_CODE.MOCA_STATUS_OK)
        {
            TritonMocaListener.getInstance().endCall(p2pCallId, "end");
        }

        rs = Moca.instance().conferenceJoin(groupCallId, isVideoCall);
        if (rs != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            LanguageManager.getLocalized("", "Unable to start recording");
            ToastHelper.showToastWithDuration("Unable to start recording", -1);
        }
        return true;
    }

    /**
     * The id is looked up as a key of escalatingCalls, whose keys are group call ids; the result
     * is the paired one-to-one call id, or null.
     */
    public static String getEscalatedCall(String p2pCallId)
    {
        if(!escalatingCalls.containsKey(p2pCallId))
            return null;
        return escalatingCalls.get(p2pCallId);
    }

    public static MOCA_STATUS_CODE setSpeakerphone(boolean turnOn)
    {
        // Returns the SDK status so callers can see whether the change took effect.
        return Moca.instance().setSpeakerphoneOn(turnOn);
    }

    /**
     * The id is looked up as a key of mergingCalls, whose keys are conference ids; the value may
     * be one call id or a "::"-joined list.
     */
    public static String getMergedCall(String p2pCallId)
    {
        if(!mergingCalls.containsKey(p2pCallId))
            return null;
        return mergingCalls.get(p2pCallId);
    }


    /**
     * Turns the speaker on only when the SDK reports it off and speakerMode is not 1.
     */
    public static void ensureSpeakerphone() {
        if (speakerMode == 1) return;
        if (!Moca.instance().isSpeakerphoneOn())
            CallHelper.setSpeakerphone(true);
    }


    /**
     * The id is looked up as a key of recordStartCalls, whose keys are recording conference ids;
     * the value is the recorded one-to-one call id.
     */
    public static String getRecordStartCall(String p2pCallId)
    {
        if(!recordStartCalls.containsKey(p2pCallId))
            return null;
        return recordStartCalls.get(p2pCallId);
    }

    /**
     * Reacts to the outcome of a record stop and, unlike stopRecordingCall, leaves the entry in
     * the map. On "failed" it clears the tag on the paired call and, if that call is on hold,
     * takes it off conference hold and shows a toast. On "success" it marks both calls
     * "p2pterminated" and ends the paired conference; any other result changes nothing.
     */
    public static void handleRecordingStopResult(String currentCallId, String result)
    {
        String callId = recordStopCalls.get(currentCallId);

        ChatHelper.CallInfo recStopCallInfo = AppController.getInstance().findCall(currentCallId, currentCallId);

        if(TextUtils.isEmpty(callId))
                return;

        ChatHelper.CallInfo p2pCallInfo = AppController.getInstance().findCall(callId, callId);

        if(result.equals("failed"))
        {
            if(p2pCallInfo != null)
            {
                p2pCallInfo.attributes.remove("p2precordstop");
                if(p2pCallInfo.onHold)
                {
                    MOCA_STATUS_CODE rs = Moca.instance().conferenceUnHold(p2pCallInfo.callId);
                    if (rs == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        p2pCallInfo.onHold = false;
                    }
                    LanguageManager.getLocalized("", "Recording failed");
                    ToastHelper.showToastWithDuration("Recording failed", -1);
                }
            }
        }

        if(result.equals("success"))
        {
            if(recStopCallInfo != null)
            {
                recStopCallInfo.attributes.remove("p2precordstop");
                recStopCallInfo.attributes.put("p2pterminated", "true");
            }

            if(p2pCallInfo != null)
            {
                p2pCallInfo.attributes.remove("p2precordstop");
                p2pCallInfo.attributes.put("p2pterminated", "true");

                Moca.instance().conferenceEnd(callId);
            }


        }
    }

    /**
     * Returns 0 after a failed login without asking the SDK; otherwise returns the SDK's unread
     * count for the group flag and groupId.
     */
    public static int fetchUnreadCount(String contactId, boolean isGroupChat, String groupId) {

        System.currentTimeMillis();
        if (TritonMocaListener.getInstance().hasLoginFailed()) {
            return 0;
        }
        return Moca.instance().getUnreadCount(isGroupChat, groupId);
    }



    /**
     * Escalation outcome: the entry is removed first. On "failed" the paired call loses its
     * "p2pconvert" tag and, if on hold, is unheld with a toast; on "success" the tag is replaced
     * by "p2pterminated".
     */
    public static void handleEscalateResult(String currentCallId, String result)
    {
        String callId = escalatingCalls.remove(currentCallId);
        if(TextUtils.isEmpty(callId))
            return;

        // The call is found by its second argument alone; the first is passed as null.
        ChatHelper.CallInfo p2pCallInfo = AppController.getInstance().findCall(null, callId);

        if(result.equals("failed"))
        {
            if(p2pCallInfo != null)
            {
                p2pCallInfo.attributes.remove("p2pconvert");
                if(p2pCallInfo.onHold)
                {
                    MOCA_STATUS_CODE rs = Moca.instance().callUnhold(p2pCallInfo.callId);
                    if (rs == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        p2pCallInfo.onHold = false;
                    }
                    LanguageManager.getLocalized("", "Unable to escalate to group call.");
                    ToastHelper.showToastWithDuration("Unable to escalate to group call.", -1);
                }
            }
        }

        // The call is looked up again before the success branch.
        p2pCallInfo = AppController.getInstance().findCall(null, callId);

        if(result.equals("success") && p2pCallInfo != null)
        {
            p2pCallInfo.attributes.remove("p2pconvert");
            p2pCallInfo.attributes.put("p2pterminated", "true");
        }
    }

    /**
     * Checks permissions, group membership and the two-call limit, then starts an SDK conference
     * with groupContacts and registers a new outgoing CallInfo for it.
     */
    public static void startGroupConference(String groupId, List<String> groupContacts, boolean videoCall) {

        Permission neededPermission;
        // Video needs both camera and microphone. When either is missing, the target "conf" and
        // the contacts go into PermissionHelper's pending fields, request code 2011 is issued and
        // the method returns without calling.
        if (videoCall &&
                (!PermissionHelper.checkPermission(neededPermission = Permission.CAMERA, false) ||
                !PermissionHelper.checkPermission(Permission.RECORD_AUDIO, false))) {
            ToastHelper.showToastWithDuration(neededPermission.getDeniedMessage(), -1);
            PermissionHelper.pendingTarget = "conf";
            PermissionHelper.pendingContacts = groupContacts;
            PermissionHelper.requestPermissions(2011, Permission.CAMERA, Permission.RECORD_AUDIO);
            return;
        }

        // Audio calls need only the microphone, requested with code 2010.
        if (!videoCall && !PermissionHelper.checkPermission((neededPermission = Permission.RECORD_AUDIO), false)) {
            ToastHelper.showToastWithDuration(neededPermission.getDeniedMessage(), -1);
            PermissionHelper.pendingTarget = "conf";
            PermissionHelper.pendingContacts = groupContacts;
            PermissionHelper.requestPermissions(2010, Permission.RECORD_AUDIO);
            return;
        }

        // A group marked deleted ends the method without a message; an unknown group id is let
        // through.
        if(!TextUtils.isEmpty(groupId))
        {
            ChatHelper.GroupInfo chatMemberInfo = AppController.getInstance().findGroup(groupId);
            if (chatMemberInfo != null)
            {
                if (chatMemberInfo.isDeleted) // If the member has exited group, restrict him from initiating an group interaction
                    return;
            }
        }

        // At most two calls may be active; a third is refused with a toast.
        if (AppController.getInstance().getActiveCallIds().size() >= 2) {
            LanguageManager.getLocalized("", "Maximum call is reached");
            ToastHelper.showToastWithDuration("Maximum call is reached", -1);
            return;
        }

        StringBuffer convId_out = new StringBuffer();

        // rs stays null when not registered or not active, which leads into the failure branch
        // below.
        MOCA_STATUS_CODE rs = null;

        if(TritonMocaListener.getInstance().isRegistered() && MainActivity.accountInfo.IsActive) {
            rs = Moca.instance().conferenceStart(groupContacts, convId_out, videoCall);
        }

        if(rs == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            // The session is created under the user's own login id and display name, and the
            // conference id that the SDK writes into convId_out becomes both sessionId and callId.
            ChatHelper.CallInfo callInfo = AppController.getInstance().createCallSession(MainActivity.accountInfo.getLoginId(), MainActivity.accountInfo.displayName, false);

            callInfo.sessionId = convId_out.toString();
            callInfo.callId = convId_out.toString();
            callInfo.callType = videoCall ? ChatHelper.CallType.Video : ChatHelper.CallType.Audio;

            callInfo.startConference(groupId, groupContacts);

            AppController.getInstance().addCall(callInfo);

            MainActivity.getInstance().playRingTone(callInfo.callId, false, null);
            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.CallView, callInfo.callId);
        }
        else {
            // A subscription error gets its own prompt; any other failure shows a connectivity or
            // generic message and clears a pending permission target.
            if (rs == MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED) {
                AppUtils.showSubscriptionRequired();
            } else {
                String msg;
                if (!MainActivity.connected) {
                    msg = "There is no internet connection. Please try again later";
                    LanguageManager.getLocalized("", "There is no internet connection. Please try again later");
                } else {
                    msg = "Unable to place a group call now.";
                    LanguageManager.getLocalized("W150", "Unable to place a group call now.");
                }
                ToastHelper.showToastWithDuration(msg, -1);

                // The pending fields are cleared only when both a target and contacts are set.
                if (!TextUtils.isEmpty(PermissionHelper.pendingTarget) && PermissionHelper.pendingContacts.size() > 0) {
                    PermissionHelper.pendingTarget = "";
                    PermissionHelper.pendingContacts.clear();
                }
            }
        }
    }

    /**
     * Merge outcome handler with the same shape as handleEscalateResult, but it reads mergingCalls
     * without removing the entry.
     */
    public static void handleMergeResult(String currentCallId, String result)
    {
        String callId = mergingCalls.get(currentCallId);
        if(TextUtils.isEmpty(callId))
            return;

        ChatHelper.CallInfo p2pCallInfo = AppController.getInstance().findCall(null, callId);

        if(result.equals("failed"))
        {
            if(p2pCallInfo != null)
            {
                p2pCallInfo.attributes.remove("mergecalls");
                if(p2pCallInfo.onHold)
                {
                    MOCA_STATUS_CODE rs = Moca.instance().callUnhold(p2pCallInfo.callId);
                    if (rs == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        p2pCallInfo.onHold = false;
                    }
                    LanguageManager.getLocalized("T71", "Unable to merge call.");
                    ToastHelper.showToastWithDuration("Unable to merge call.", -1);
                }
            }
        }

        if(result.equals("success") && p2pCallInfo != null)
        {
            p2pCallInfo.attributes.remove("mergecalls");
            p2pCallInfo.attributes.put("p2pterminated", "true");
        }
    }

    /**
     * Returns true as soon as one filter matches: All_Media matches any type and the others by
     * substring. Example: "video/mp4" with [Images, Video] fails Images, matches Video and returns
     * true; an empty list returns false.
     */
    private static boolean matchesMediaFilter(List<ChatHelper.MediaType2> mediaType2s, String contentType) {
        boolean result = false;

        for (ChatHelper.MediaType2 mediaType2 : mediaType2s) {
            switch (mediaType2) {
                case Images:
                    if (contentType.contains("image")) result = true;
                    break;
                case Audio:
                    if (contentType.contains("audio")) result = true;
                    break;
                case Video:
                    if (contentType.contains("video")) result = true;
                    break;
                case All_Media:
                    result = true;
                    break;
            }
            if (result)
                break;
        }
        return result;
    }


    /**
     * Record-start outcome handler: reads recordStartCalls without removing, clears
     * "p2precordstart" and unholds the call on "failed", and marks it "p2pterminated" on
     * "success".
     */
    public static void handleRecordStartResult(String currentCallId, String result)
    {
        String callId = recordStartCalls.get(currentCallId);

        if(TextUtils.isEmpty(callId))
            return;

        ChatHelper.CallInfo p2pCallInfo = AppController.getInstance().findCall(null, callId);

        if(result.equals("failed"))
        {
            if(p2pCallInfo != null)
            {
                p2pCallInfo.attributes.remove("p2precordstart");
                if(p2pCallInfo.onHold)
                {
                    MOCA_STATUS_CODE rs = Moca.instance().callUnhold(p2pCallInfo.callId);
                    if (rs == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        p2pCallInfo.onHold = false;
                    }
                    LanguageManager.getLocalized("", "Unable to start recording.");
                    ToastHelper.showToastWithDuration("Unable to start recording.", -1);
                }
            }
        }

        if(result.equals("success") && p2pCallInfo != null)
        {
            p2pCallInfo.attributes.remove("p2precordstart");
            p2pCallInfo.attributes.put("p2pterminated", "true");
        }
    }

    /**
     * Case-insensitive test of the current connectionType against the arguments; false for an
     * empty type or no arguments. Example: type "wifi" with ("mobile", "WIFI") returns true.
     */
    protected static boolean isConnectionTypeIn(String... connectionTypes) {
        boolean result = false;
        if (TextUtils.isEmpty(connectionType) || connectionTypes == null || connectionTypes.length == 0)
            return result;
        for (String connType : connectionTypes) {
            if (connectionType.equalsIgnoreCase(connType)) {
                result = true;
                break;
            }
        }
        return result;
    }


    /**
     * Builds a dialog themed for dark or light mode. The positive button unblocks userName and
     * toasts only on a non-null, non-OK status; the negative button dismisses through
     * dismissUnblockDialog.
     */
    public static void showUnblockDialog(Context context, String title, String message, String positiveBtnText, String negativeBtnText, String userName) {
        AlertDialog.Builder dialogBuilder;

        if (ThemeManager.isDark())
            dialogBuilder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        else
            dialogBuilder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

        if (!TextUtils.isEmpty(title)) dialogBuilder.setTitle(title);

        dialogBuilder.setMessage(message);

        dialogBuilder.setPositiveButton(positiveBtnText, (dialog, which) -> {
            MOCA_STATUS_CODE rs = Moca.instance().unblockContact(userName);
            if (rs != null && rs != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                LanguageManager.getLocalized("W107", "Unable to process. Try again later");
                ToastHelper.showToastWithDuration("Unable to process. Try again later", -1);
            }
        });

        dialogBuilder.setNegativeButton(negativeBtnText, (dialog, which) -> dismissUnblockDialog());
        unblockDialog = dialogBuilder.create();
        unblockDialog.show();
    }

    /**
     * True when groupId equals the id of one of the user's groups; an empty group list returns
     * false.
     */
    public static boolean canReact(String groupId) {
        ArrayList<ChatHelper.GroupInfo> alGroupChats = AppController.getInstance().getGroupsCopy();
        if(alGroupChats.size() == 0)
            return false;
        for(int i = 0; i < alGroupChats.size(); i++)
        {
            ChatHelper.GroupInfo chatMember = alGroupChats.get(i);
            if(chatMember.groupId.equals(groupId))
                return true;
        }
        return false;
    }

    public static boolean groupNameExists(String groupName) {
        // Names are compared without regard to case, as blast group names are.
        for (ChatHelper.GroupInfo group : AppController.getInstance().getGroupsCopy())
            if (group.groupName.equalsIgnoreCase(groupName))
                return true;
        return false;
    }

    /**
     * Second logout step, reached from "Yes" in showLogoutDialog. Confirming sets logoutRequested,
     * shows a progress dialog and deletes the push token when connected; when not connected or the
     * SDK fails, it shows a toast and closes the progress dialog, and on success the progress
     * dialog stays open here.
     */
    private static void showDeleteTokenDialog(Context context) {
        AlertDialog.Builder dialogBuilder;
        if(ThemeManager.isDark())
            dialogBuilder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        else
            dialogBuilder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        LanguageManager.getLocalized("", "Are you sure?");
        dialogBuilder.setMessage("Are you sure?");
        LanguageManager.getLocalized("D19", "Yes");
        dialogBuilder.setPositiveButton("Yes", (dialog, which) -> {
            dismissDeleteTokenDialog();
            ChatHelper.logoutRequested = true;
            LanguageManager.getLocalized("", "Please wait");
            LanguageManager.getLocalized("", "Deleting token...");
            showProgressDialog(false, "Please wait", "Deleting token...");
            boolean tokenDeleted = false;
            if(MainActivity.connected) {
                tokenDeleted = registerDeviceToken(false);
            }
            if (!tokenDeleted) {
                LanguageManager.getLocalized("W107", "Unable to process. Try again later");
                ToastHelper.showToastWithDuration("Unable to process. Try again later", -1);
                dismissProgressDialog();
            }
        });
        LanguageManager.getLocalized("V50", "Cancel");
        dialogBuilder.setNegativeButton("Cancel", (dialog, which) -> dismissDeleteTokenDialog());
        deleteTokenDialog = dialogBuilder.create();
        deleteTokenDialog.show();
        ThemeManager.getInstance().tintWindow(deleteTokenDialog.getWindow());
    }


    /**
     * Skipped when accountInfo.guest.isByUser is set; otherwise unregisters with argument 2.
     */
    public static void unregisterDevice()
    {
        if (!MainActivity.accountInfo.guest.isByUser)
            Moca.instance().unregister(2);
    }

    /**
     * Logout entry point. With a call active or pending, the sessions dialog is shown instead.
     * "Yes" leads to the token deletion confirmation; "No" skips the token step, shows a progress
     * dialog for 750 ms, then closes ProfileActivity if it is running and finishes MainActivity.
     */
    public static void showLogoutDialog(Context context) {

        if (AppController.getInstance().hasActiveCallOrPending()) {
            showSessionsDialog(context);
            return;
        }

        AlertDialog.Builder dialogBuilder;
        if(ThemeManager.isDark())
            dialogBuilder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        else
            dialogBuilder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        LanguageManager.getLocalized("", "If you logout, you will not be receiving any push notifications from your contacts");
        dialogBuilder.setMessage("If you logout, you will not be receiving any push notifications from your contacts");
        LanguageManager.getLocalized("D19", "Yes");
        dialogBuilder.setPositiveButton("Yes", (dialog, which) -> {
            showDeleteTokenDialog(context);
        });
        LanguageManager.getLocalized("D18", "No");
        dialogBuilder.setNegativeButton("No", (dialog, which) -> {
            dismissLogoutDialog();
            LanguageManager.getLocalized("", "Please wait");
            LanguageManager.getLocalized("", "Logout processing...");
            showProgressDialog(false, "Please wait", "Logout processing...");
            MainActivity.getInstance().handler.postDelayed(()->{
                dismissProgressDialog();
                if(ProfileActivity.isRunning())
                    ProfileActivity.getInstance().finish();
                MainActivity.getInstance().finish();
            }, 750);
        });
        logoutDialog = dialogBuilder.create();
        logoutDialog.show();
        ThemeManager.getInstance().tintWindow(logoutDialog.getWindow());
    }

    public static void joinMeeting(ChatHelper.MeetingInfo meetInfo) {
        // A meeting with a videoMode, joined by someone other than the host, opens through
        // openMeeting; otherwise the audio-only join path is used.
        boolean asYouAre = !TextUtils.isEmpty(meetInfo.videoMode) && !MainActivity.isOwnUser(meetInfo.host);
        joinScheduledMeeting(asYouAre, meetInfo);
    }

    /**
     * Each call replaces the stored reference, so dismissProgressDialog closes only the latest
     * dialog.
     */
    private static void showProgressDialog(boolean cancelable, String title, String message) {
        progressDialog = new ProgressDialog(MainActivity.getActiveActivity());
        progressDialog.setCancelable(cancelable);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.show();
        ThemeManager.getInstance().tintWindow(progressDialog.getWindow());
    }

    /**
     * Checks in order: microphone permission (the meeting is kept as pending for request 2021),
     * reuse of a call already open for this meeting id, an active cellular call, the two-call
     * limit, then the join.
     */
    public static void joinScheduledMeeting(boolean isVideoCallAllowedInMeeting, ChatHelper.MeetingInfo meetInfo) {

        Permission neededPermission = Permission.RECORD_AUDIO;
        if (!PermissionHelper.checkPermission(neededPermission,false)) {
            PermissionHelper.pendingMeeting = meetInfo;
            PermissionHelper.requestPermissions(2021, neededPermission);
            return;
        }

        ChatHelper.CallInfo existingCallInfo = AppController.getInstance().findCall(meetInfo.id, meetInfo.id);
        if (existingCallInfo != null) {
            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.CallView, existingCallInfo.callId);
            return;
        }
        if(CallStateListener.checkCallActive(true))
            return;
        if (AppController.getInstance().getActiveCallIds().size() >= 2) {
            LanguageManager.getLocalized("", "Maximum call is reached");
            ToastHelper.showToastWithDuration("Maximum call is reached", -1);
            return;
        }

        // The flag from joinMeeting diverts to openMeeting before any SDK join call.
        if(isVideoCallAllowedInMeeting) {
            AppController.getInstance().openMeeting(meetInfo);
            return;
        }

        List<String> contactNumbers = new ArrayList<String>(meetInfo.participants);
        // Calendar alarms for the meeting are cancelled only when calendar write permission is
        // granted.
        if(PermissionHelper.checkPermission(Permission.WRITE_CALENDAR, true)){
            CalendarHelper helper = new CalendarHelper(MainActivity.getInstance());
            helper.cancelAlarms(meetInfo.id);
        }

        // Joins audio-only with an empty display name, telling the SDK whether the user is the
        // meeting's host.
        MOCA_STATUS_CODE rs = Moca.instance().joinScheduledMeeting(
                meetInfo.id,
                "", // displayName
                MainActivity.isOwnUser(meetInfo.host), true /* audio only */, contactNumbers);
        if(rs == MOCA_STATUS_CODE.MOCA_STATUS_OK) {

            String confId = meetInfo.id;
            // The host's contact is created when missing, so its number and name can seed the call
            // session.
            ChatHelper.Contact chatThread = AppController.getInstance().findContact(meetInfo.host);
            if (chatThread == null) {
                chatThread = AppController.getInstance().getOrCreateContact(meetInfo.host, null, null);
            }

            // The meeting id serves as both session and call id; an existing CallInfo is reused,
            // and in either case its state is set to Connecting.
            ChatHelper.CallInfo callInfo = AppController.getInstance().findCall(confId, confId);
            if (callInfo == null) {
                // The third argument is true when someone else hosts the meeting.
                callInfo = AppController.getInstance().createCallSession(chatThread.mobileNo, chatThread.displayName, !MainActivity.isOwnUser(meetInfo.host));
                callInfo.sessionId = confId;
                callInfo.callId = confId;
                callInfo.callType = ChatHelper.CallType.Audio;
                callInfo.isConference = true;
                callInfo.isScheduled = true;
                callInfo.invitedIds = contactNumbers;
                AppController.getInstance().addCall(callInfo);
            }
            callInfo.state = ChatHelper.CallState.Connecting;
            MainActivity.getInstance().showNotificationBar(callInfo.callId, "call", meetInfo.host, null, false);
            ActiveSessionBanner.getInstance().refresh(false);
            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.CallView, callInfo.callId);

        }
        else {
            String msg;
            if (!MainActivity.connected) {
                msg = "There is no internet connection. Please try again later";
                LanguageManager.getLocalized("", "There is no internet connection. Please try again later");
            } else {
                msg = "Meeting join failed";
                LanguageManager.getLocalized("W60", "Meeting join failed");
            }
            ToastHelper.showToastWithDuration(msg, -1);
        }
    }

    /**
     * "End sessions & Proceed" ends all calls and file transfers and then reopens the logout
     * dialog so logout can continue; "Later" only closes this dialog.
     */
    private static void showSessionsDialog(Context context) {
        AlertDialog.Builder dialogBuilder;
        if(ThemeManager.isDark())
            dialogBuilder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        else
            dialogBuilder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        LanguageManager.getLocalized("", "Your session(s) is in progress, Are you sure want to proceed logout");
        dialogBuilder.setMessage("Your session(s) is in progress, Are you sure want to proceed logout");
        LanguageManager.getLocalized("", "End sessions & Proceed");
        dialogBuilder.setPositiveButton("End sessions & Proceed", (dialog, which) -> {
            boolean allCallEnded = endAllCalls();
            if (allCallEnded)
            {
                showLogoutDialog(context);
            }
        });
        LanguageManager.getLocalized("", "Later");
        dialogBuilder.setNegativeButton("Later", (dialog, which) -> {
            dismissSessionsDialog();
        });
        sessionsDialog = dialogBuilder.create();
        sessionsDialog.show();
    }

    /**
     * Any earlier menu is dismissed first, and showMenu false or a null call only closes it.
     * activeScreenName hides the entry for the screen already open: "callview", "chatview",
     * "whiteboard", "screenshare" or "docshare::<id>".
     */
    public static void showConferenceMenu(boolean showMenu, String activeScreenName, ChatHelper.CallInfo myCall)
    {
        if(conferenceMenu != null) {
            conferenceMenu.dismiss();
            conferenceMenu = null;
        }

        if(!showMenu || myCall == null)
            return;

        conferenceMenuItems.clear();
        List<PopupMenu2.MenuItem2> mItems = conferenceMenuItems;

        String menuOptionTitle;


        // The call view entry appears only while the call is connected.
        if(!activeScreenName.equals("callview") && myCall.isConnected())
        {
            LanguageManager.getLocalized("", "Call view");
            mItems.add(new PopupMenu2.MenuItem2("conf call", -1, "Call view"));
        }

        if(!activeScreenName.equals("chatview"))
        {
            // Unread counts go into the label, e.g. three unread chat messages give "Chat(3)".
            if(myCall.unreadChatCount > 0) {
                menuOptionTitle = LanguageManager.formatString("", "Chat(%s)", "" + myCall.unreadChatCount);
            }
            else {
                menuOptionTitle = "Chat";
                LanguageManager.getLocalized("", "Chat");
            }

            mItems.add(new PopupMenu2.MenuItem2("conf im", -1, menuOptionTitle));
        }

        if(!activeScreenName.equals("whiteboard"))
        {
            if(myCall.unreadWhiteboardCount > 0) {
                menuOptionTitle = LanguageManager.formatString("", "Whiteboard(%s)", "" + myCall.unreadWhiteboardCount);
            }
            else {
                menuOptionTitle = "Whiteboard";
                LanguageManager.getLocalized("", "Whiteboard");
            }

            mItems.add(new PopupMenu2.MenuItem2("conf wb", -1, menuOptionTitle));
        }

        // File transfer and doc share entries are added on every screen.
        if(myCall.unreadFileCount > 0) {
            menuOptionTitle = LanguageManager.formatString("", "File transfer(%s)", "" + myCall.unreadFileCount);
        }
        else {
            menuOptionTitle = "File transfer";
            LanguageManager.getLocalized("", "File transfer");
        }

        mItems.add(new PopupMenu2.MenuItem2("conf ft", -1, menuOptionTitle));

        if(myCall.unreadDocShareCount > 0) {
            menuOptionTitle = LanguageManager.formatString("", "Doc share(%s)", "" + myCall.unreadDocShareCount);
        }
        else {
            menuOptionTitle = "Doc share";
            LanguageManager.getLocalized("", "Doc share");
        }

        mItems.add(new PopupMenu2.MenuItem2("conf ds", -1, menuOptionTitle));

        // Screen share is offered only when the call allows it and that screen is not already
        // open.
        if(!activeScreenName.equals("screenshare") && myCall.canShareScreen())
        {
            LanguageManager.getLocalized("", "Screen share");
            mItems.add(new PopupMenu2.MenuItem2("conf ss", -1, "Screen share"));
        }

        // Shared items are listed under a non-clickable header, which is added only when at least
        // one item remains after the one on screen is taken out.
        if(myCall.shareItems.size() > 0)
        {
            List<PopupMenu2.MenuItem2> docShareOptions = new ArrayList<PopupMenu2.MenuItem2>();
            for(int i = 0; i < myCall.shareItems.size(); i++)
            {
                ChatHelper.ShareItem mediaSet = myCall.shareItems.get(i);
                PopupMenu2.MenuItem2 item = new PopupMenu2.MenuItem2(mediaSet.id, -1, mediaSet.title);
                if(activeScreenName.startsWith("docshare::"))
                {
                    // The presentation currently on screen is marked instead of listed
                    if(item.key.equals(activeScreenName.split("::")[1]))
                    {
                        item.clickable = false;
                        item.label = mediaSet.title + "[Present]";
                    }
                    else
                        docShareOptions.add(item);
                }
                else
                    docShareOptions.add(item);
            }

            if(docShareOptions.size() > 0)
            {
                LanguageManager.getLocalized("", "Joined DocShare's");
                PopupMenu2.MenuItem2 subMenuItem = new PopupMenu2.MenuItem2("joined ds", -1, "Joined DocShare's");
                subMenuItem.clickable = false;

                mItems.add(subMenuItem);
                mItems.addAll(docShareOptions);
            }

        }


        // Title: a scheduled meeting's title (empty if the meeting is not found), "<owner>'s
        // Conference" for other conferences, where the owner is the remote name for incoming and
        // the own name for outgoing calls, or the remote display name for one-to-one calls.
        if(myCall.isConference) {
            String callName;
            if (myCall.isScheduled) {
                ChatHelper.MeetingInfo meetInfo = AppController.getInstance().findMeetingById(myCall.callId);
                if (meetInfo != null)
                    callName = meetInfo.title;
                else
                    callName = "";
            } else {
                String ownerName = (myCall.direction == ChatHelper.CallDirection.Incoming) ? myCall.displayName : MainActivity.accountInfo.displayName;
                callName = LanguageManager.formatString("", "%s's Conference", ownerName);
            }
            menuOptionTitle = callName;
        }
        else menuOptionTitle = myCall.displayName;

        MainActivity activity = MainActivity.getInstance();
        LanguageManager.getLocalized("", menuOptionTitle);
        conferenceMenu = new PopupMenu2(activity, 1001, null, menuOptionTitle);

        // Local copy captured by the listener below.
        ChatHelper.CallInfo call = myCall;

        conferenceMenu.setItems(mItems, new PopupMenu2.MenuListener() {
            @Override
            public void onMenuAction(int whichChoice, boolean isMainItem, PopupMenu2.MenuItem2 item) {
                // Only main items act; other selections are ignored.
                if (isMainItem) {
                    switch (item.key) {
                        case "conf call":
                            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.CallView, call.callId);
                            break;

                        case "conf im":
                            openChat();
                            break;

                        case "conf wb":
                            // Whiteboard ids are built from the call id for conferences and from
                            // the remote number otherwise; if that id has unread content, the
                            // whiteboard dialog is shown instead of opening the board.
                            String whiteBoardId = null;
                            if (call.isConference)
                                whiteBoardId = WhiteboardFragment.buildSessionId(call.callId, true);
                            else
                                whiteBoardId = WhiteboardFragment.buildSessionId(call.number, false);

                            MainActivity main = MainActivity.getInstance();

                            if (WhiteboardFragment.unreadWbIds.contains(whiteBoardId)) {
                                main.showWhiteboardDialog(WhiteboardFragment.unreadWbIds.size(), true);
                                break;
                            }

                            ChatHelper.WhiteboardItem whiteboardItem = WhiteboardFragment.findWbSession(whiteBoardId);
                            // A session not yet known is created with the conference chat's or
                            // contact's name as title and added to the shared session list before
                            // it is shown.
                            if (whiteboardItem == null) {
                                ChatHelper.Contact chatThread;
                                if (call.isConference) {
                                    chatThread = AppController.getInstance().createConferenceChat(call, call.displayName);
                                } else {
                                    chatThread = AppController.getInstance().findContact(call.number);
                                }
                                whiteboardItem = new ChatHelper.WhiteboardItem();
                                whiteboardItem.isGroup = call.isConference;
                                whiteboardItem.ownerId = call.hostNumber;
                                whiteboardItem.mobileNo = call.number;
                                whiteboardItem.title = chatThread.displayName;
                                whiteboardItem.sessionId = whiteBoardId;
                                WhiteboardFragment.wbSessions.add(whiteboardItem);
                            }
                            main.showScreen(ChatHelper.ScreenType.Whiteboard, whiteboardItem);
                            break;

                        case "conf ft":
                            // With unread files the chat is opened; otherwise the chat view opens
                            // for the conference chat or contact, carrying pendingAction
                            // "filetransfer".
                            if (call.unreadFileCount > 0)
                                openChat();
                            else {
                                ChatHelper.Contact userContact =
                                        (call.isConference) ? AppController.getInstance().createConferenceChat(call, call.displayName) : AppController.getInstance().findContact(call.number);
                                userContact.pendingAction = "filetransfer";
                                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ChatView, userContact);
                            }
                            break;

                        case "conf ds":
                            // Same pattern as file transfer, using the doc share count and
                            // pendingAction "docshare".
                            if (call.unreadDocShareCount > 0)
                                openChat();
                            else {
                                ChatHelper.Contact userContact =
                                        (call.isConference) ? AppController.getInstance().createConferenceChat(call, call.displayName) : AppController.getInstance().findContact(call.number);
                                userContact.pendingAction = "docshare";
                                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ChatView, userContact);
                            }
                            break;

                        case "conf ss":
                            // An active or connecting share is shown; otherwise the user joins
                            // sharing if the call allows "ssjoin", and the state moves to
                            // Connecting on SDK success.
                            if (call.screenShareState == ChatHelper.CallState.Connected || call.screenShareState == ChatHelper.CallState.Connecting)
                                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ScreenShare, call.callId);
                            else {
                                if (!call.canPerform("ssjoin")) return;
                                if (Moca.instance().conferenceSharingJoin(call.callId) == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                                    call.screenShareState = ChatHelper.CallState.Connecting;
                            }
                            break;

                        default:
                            // Any other key is matched against the share item ids to open that
                            // item's DocShare screen.
                            for (int i = 0; i < call.shareItems.size(); i++) {
                                if (item.key.equals(call.shareItems.get(i).id)) {
                                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.DocShare,
                                            call.shareItems.get(i));
                                    break;
                                }
                            }
                            break;
                    }
                }
            }

            // Conference calls open the chat created or found by createConferenceChat; one-to-one
            // calls open the chat for the remote number.
            void openChat() {
                String chatThreadId;
                chatThreadId = (call.isConference) ? AppController.getInstance().createConferenceChat(call, call.displayName).mobileNo : call.number;
                MainActivity.getInstance().openChat(chatThreadId);
            }
        });

        // Width and item padding are given in dp and converted to pixels for the current screen.
        conferenceMenu.setWidth(ScreenUtils.dpToPx(250));
        conferenceMenu.setItemPadding(ScreenUtils.dpToPx(10));
        conferenceMenu.setCancelableOnTouchOutside(true);
        conferenceMenu.show();
    }

    /**
     * Retries pending thumbnails, then pending file downloads, while the account is active. While
     * items remain and retryCount is above 1, another pass is scheduled after 5 s with retryCount
     * - 1; e.g. 3 allows this pass plus up to two more.
     */
    public static void retryPendingDownloads(int retryCount) {

        if (MainActivity.accountInfo.IsActive && pendingThumbnails.size() != 0) {

            // The list is walked backward, so removing an id by value does not shift entries that
            // have not been visited yet.
            for (int i = pendingThumbnails.size() - 1; i >= 0; i--) {
                String thumbnailId = pendingThumbnails.get(i);
                if (Moca.instance().downloadThumbnail(thumbnailId) == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    pendingThumbnails.remove(thumbnailId);
            }

            if (MainActivity.accountInfo.IsActive && pendingThumbnails.size() != 0 && retryCount > 1 && MainActivity.getInstance() != null) {
                MainActivity.getInstance().handler.postDelayed(() -> {
                    retryPendingDownloads(retryCount - 1);
                }, 5 * 1000);
            }
        }

        if(MainActivity.accountInfo.IsActive && pendingFileDownloads.size() != 0) {

            for(int i = pendingFileDownloads.size() - 1; i >= 0; i--) {
                String messageId = pendingFileDownloads.get(i);
                if(Moca.instance().downloadFile(messageId) == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    pendingFileDownloads.remove(messageId);
            }

            if(MainActivity.accountInfo.IsActive && pendingFileDownloads.size() != 0 && retryCount > 1 && MainActivity.getInstance() != null)
            {
                MainActivity.getInstance().handler.postDelayed(() -> {
                    retryPendingDownloads(retryCount - 1);
                }, 5 * 1000);
            }
        }
    }

    public static void noop(int duration) {
    }

    /**
     * Keeps the user's own video in step with the remote participants' video after a media change;
     * it does nothing for an empty id or an unknown call.
     */
    public static void updateVideoState(String callId, boolean videoAdded)
    {
        if(TextUtils.isEmpty(callId)) {
            return;
        }

        ChatHelper.CallInfo call = AppController.getInstance().findCall(callId, callId);
        if(call == null)
            return;

        // partiVideoEnabled becomes true if any participant other than the user lists "video"
        // among its media types.
        boolean partiVideoEnabled = false;

        for(int j = 0; j < call.participants.size(); j++)
        {
            ChatHelper.ParticipantEntry entry = call.participants.get(j);
            if(MainActivity.isOwnUser(entry.id))
                continue;
            if(entry.mediaTypes.size() > 0 && entry.mediaTypes.contains("video"))
            {
                partiVideoEnabled = true;
                break;
            }
        }

        // Own video muted, a remote video present and video added: after 500 ms, switch to
        // receive-only, through the call screen if it is showing this call, otherwise through
        // updateOwnVideo adding video.
        if(call.isVideoMuted && partiVideoEnabled && videoAdded)
        {
            MainActivity.getInstance().handler.postDelayed(()->{
                if(CallViewFragment.isCallActive(callId)) {
                    CallViewFragment.getInstance().toggleVideo("recvonly");
                }
                else
                    updateOwnVideo(callId, "recvonly", true);
            }, 500);
        }
        else if(!call.isVideoMuted && !partiVideoEnabled && !videoAdded)
        {
            // Own video on, no remote video and video removed: after 500 ms, clear the direction
            // on the call screen, or drop video through updateOwnVideo.
            MainActivity.getInstance().handler.postDelayed(()->{
                if(CallViewFragment.isCallActive(callId)) {
                    CallViewFragment.getInstance().toggleVideo("");
                }
                else
                    updateOwnVideo(callId, "", false);
            }, 500);
        }
    }

    /**
     * Rebuilds connectionType, networkCategory and connectionInfo from the current network state
     * and passes the type to the SDK.
     */
    protected static void updateConnectionInfo() {
        String networkName = "";
        String operator;
        // Defaults to wifi when the network state cannot be read
        connectionType = "wifi";
        networkCategory = "wifi";

        NetworkStatus netStatus = new NetworkStatus(MainActivity.getInstance());
        if (netStatus.isConnected() && netStatus.hasDetails()) {
            connectionType = netStatus.info.type.toLowerCase();
            networkName = netStatus.info.name;

            operator = netStatus.info.operator;

            // Types not containing "wifi" count as roaming or mobile according to the roaming
            // flag.
            if (!connectionType.contains("wifi")) {
                if (netStatus.info.isRoaming) {
                    networkCategory = "roaming";
                } else {
                    networkCategory = "mobile";
                }
            } else {
                networkCategory = "wifi";
            }
        } else {
            operator = "";
        }

        // Example: name "Net", type "lte", roaming, operator "Op" give "Net - lte - roaming - Op".
        // For a wifi network the category equals the type and is left out, and without details the
        // result is " - wifi".
        connectionInfo = networkName + " - " + connectionType;

        if (!connectionType.equals(networkCategory))
            connectionInfo += " - " + networkCategory;

        if (!TextUtils.isEmpty(operator))
            connectionInfo += " - " + operator;

        Moca.instance().setConnectionType(connectionType);
    }

    /**
     * callType is "group" plus "video" or "audio", e.g. a group video call gives "groupvideo";
     * groupId is set only for a non-empty convId.
     */
    public static void addNotification(String callId, String displayName, boolean videoCall, boolean groupCall, String convId)
    {
        FcmMessage fcmMessage = new FcmMessage();
        fcmMessage.setCallId(callId);
        fcmMessage.setDisplayName(displayName);
        String callType = videoCall ? "video" : "audio";
        fcmMessage.setCallType((groupCall ? "group" : "") + callType);

        if(!TextUtils.isEmpty(convId))
            fcmMessage.setGroupId(convId);
        fcmMessage.setExtra("TRITONAVCONTENT");

        notifications.add(fcmMessage);
    }

    /**
     * Prepares the attachment at once when file transfer is ready; otherwise the message waits in
     * deferredMessages for flushDeferredMessages.
     */
    public static void queueMessage(ChatHelper.ChatMessage chatMessage)
    {
        if(MainActivity.accountInfo.isFileTransferReady)
            prepareAttachment(chatMessage);
        else
        {
            deferredMessages.add(chatMessage);
        }
    }

    /**
     * Returns true when the user's own number is among the group's SDK contacts, false when the
     * group has none.
     */
    public static boolean hasMobileContact(String groupId)
    {
        List<MOCA_GROUP_CONTACT> groupContacts = Moca.instance().getContactsByGroupId(groupId);
        if(groupContacts == null || groupContacts.size() == 0)
            return false;

        for(MOCA_GROUP_CONTACT groupContact : groupContacts)
        {
            if(MainActivity.isOwnUser(groupContact.mobileNo))
                return true;
        }
        return false;
    }

    /**
     * Returns the most recently added notification, or null when there are none.
     */
    public static FcmMessage getLastNotification() {
        if(notifications.size() == 0)
            return null;
        return notifications.get(notifications.size() - 1);
    }

    /**
     * Once the location is marked updated, further calls return unless force is set. Without fine
     * location permission or a tracker, empty latitude and longitude are sent.
     */
    public static void updateLocation(int retryCount, boolean force)
    {
        if(!force)
        {
            if(MainActivity.accountInfo.locationUpdated)
                return;
        }

        String latitude = "";
        String longitude = "";

        if(PermissionHelper.checkPermission(Permission.ACCESS_FINE_LOCATION, false))
        {
            CallManager.refreshLocationSettings();
            LocationService locationTracker = CallManager.locationHelper;
            if(locationTracker != null)
            {
                Location phoneLoc = locationTracker.getLocation();
                latitude = phoneLoc.getLatitude() + "";
                longitude = phoneLoc.getLongitude() + "";
            }
        }

        MOCA_STATUS_CODE rs = Moca.instance().setLocation(latitude, longitude);
        // locationUpdated records whether the SDK accepted the values, and it is what stops later
        // calls.
        MainActivity.accountInfo.locationUpdated = (rs == MOCA_STATUS_CODE.MOCA_STATUS_OK);

        // On failure another attempt runs after 5 s with retryCount - 1 while the account stays
        // active; each retry is unforced and rechecks the flags first.
        if(MainActivity.accountInfo.IsActive && !MainActivity.accountInfo.locationUpdated && retryCount > 1 && MainActivity.getInstance() != null)
        {
            MainActivity.getInstance().handler.postDelayed(() -> {
                if(MainActivity.accountInfo.IsActive && !MainActivity.accountInfo.locationUpdated && MainActivity.getInstance() != null)
                    updateLocation(retryCount - 1, false);
            }, 5 * 1000);
        }
    }

    /**
     * Acts only on active conferences: for a one-to-one call rs stays null and the method ends in
     * the failure toast. Removing drops video from a video call; adding needs the camera, uses
     * direction "both" when none is given, and without the camera requests permission 2016, which
     * also ends in the toast.
     */
    private static void updateOwnVideo(String currentCallId, String videoDirection, boolean addORremoveVideo)
    {
        ChatHelper.CallInfo call = AppController.getInstance().findCall(currentCallId, currentCallId);
        if(call == null || !call.isActive())
            return;

        MOCA_STATUS_CODE rs = null;

        if(call.isConference)
        {
            if (call.isVideo() && !addORremoveVideo)
                rs = Moca.instance().conferenceDropVideo(call.callId);
            else if(addORremoveVideo)
            {
                if (PermissionHelper.checkPermission(Permission.CAMERA,false)) {

                    rs = TextUtils.isEmpty(videoDirection) ? Moca.instance().conferenceAddVideo(call.callId, "both") :
                            Moca.instance().conferenceAddVideo(call.callId, videoDirection);
                    // The direction is stored as given, an empty string included.
                    call.mediaDirection = videoDirection;
                }
                else
                {
                    PermissionHelper.requestPermissions(2016, Permission.CAMERA);
                }
            }

        }
        if(rs == MOCA_STATUS_CODE.MOCA_STATUS_OK)
        {
            if(call.isConference)
            {
                // After success a video call clears any pinned spotlight and is marked muted;
                // otherwise a "recvonly" change marks it unmuted. The layout is set to "vad" in
                // both cases.
                if (call.isVideo())
                {
                    if(!TextUtils.isEmpty(call.pinnedParty)) {
                        MOCA_STATUS_CODE rs2 = Moca.instance().conferenceSpotlight(call.callId, "");
                        if (rs2 == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                            call.spotlightName = "";
                    }
                    call.isVideoMuted = true;
                }
                else if(videoDirection.equalsIgnoreCase("recvonly"))
                    call.isVideoMuted = false;

                if(!call.videoLayout.equalsIgnoreCase("vad"))
                    call.videoLayout = "vad";
            }
        }
        else
        {
            LanguageManager.getLocalized("T90", "Unable to process.");
            ToastHelper.showToastWithDuration("Unable to process.", -1);
        }
    }

    /**
     * Picks the auto-download list for the current networkCategory and tests the MIME type derived
     * from contentType against it with matchesMediaFilter.
     */
    private static boolean isMediaAllowed(String contentType) {

        ChatHelper.UserSettings settings = SettingsManager.getInstance().getPrefs();

        boolean result = false;
        String mediaType = FileUtils2.getMimeType(contentType, false);

        List<ChatHelper.MediaType2> mediaTypes;

        switch (networkCategory) {
            case "wifi":
                mediaTypes = settings.chat.mediaAutoDownload.wifi;
                break;
            case "mobile":
                mediaTypes = settings.chat.mediaAutoDownload.mobileData;
                break;
            case "roaming":
                mediaTypes = settings.chat.mediaAutoDownload.roaming;
                break;

            // Any other category allows nothing; in this class networkCategory is only assigned
            // the three values above.
            default:
                return result;
        }
        result = matchesMediaFilter(mediaTypes, mediaType);
        return result;
    }

    public static boolean makeCall(String remoteNumber, boolean videoCall)
    {
        // A plain outgoing call: no pre-request and "normal" consumption.
        return placeCall(remoteNumber, videoCall, false, "normal");
    }

    /**
     * Places or pre-requests a one-to-one call. Checks in order: blocked contact, active cellular
     * call, permissions, disabled contact, two-call limit, an existing connected call to the same
     * number; then calls the SDK and registers or reuses a CallInfo. Returns true only when the
     * SDK call succeeds.
     */
    public static boolean placeCall(String remoteNumber, boolean videoCall, boolean preRequest, String consumption)
    {
        // A contact is created for an unknown number, so the flags below can be read.
        ChatHelper.Contact chatThread = AppController.getInstance().findContact(remoteNumber);
        if (chatThread == null) {
            chatThread = AppController.getInstance().getOrCreateContact(remoteNumber, remoteNumber, null);
        }

        // Blocked contacts get the unblock dialog and no call.
        if(chatThread.isBlocked)
        {
            String alertMessage = LanguageManager.formatString("", "Unblock %s to place a %s call", chatThread.displayName, MainActivity.getAppName());
            LanguageManager.getLocalized("V146", "UNBLOCK");
            LanguageManager.getLocalized("D22", "CANCEL");

            showUnblockDialog(MainActivity.getInstance(), null, alertMessage, "UNBLOCK", "CANCEL", chatThread.mobileNo);
            return false;
        }

        if(CallStateListener.checkCallActive(true))
            return false;

        // Permission failures leave remoteNumber and consumption pending in PermissionHelper, with
        // request code 2011 for video and 2010 for audio.
        if (videoCall &&
                (!PermissionHelper.checkPermission(Permission.CAMERA, false) ||
                !PermissionHelper.checkPermission(Permission.RECORD_AUDIO, false))) {
            PermissionHelper.pendingTarget = remoteNumber;
            PermissionHelper.pendingConsumption = consumption;
            PermissionHelper.requestPermissions(2011, Permission.CAMERA, Permission.RECORD_AUDIO);
            return false;
        }

        if (!videoCall && !PermissionHelper.checkPermission(Permission.RECORD_AUDIO, false)) {
            PermissionHelper.pendingTarget = remoteNumber;
            PermissionHelper.pendingConsumption = consumption;
            PermissionHelper.requestPermissions(2010, Permission.RECORD_AUDIO);
            return false;
        }

        if(chatThread.isDisabled)
        {
            LanguageManager.getLocalized("W149", "Unable to place a call now.");
            ToastHelper.showToastWithDuration("Unable to place a call now.", -1);
            return false;
        }

        if (AppController.getInstance().getActiveCallIds().size() >= 2) {
            LanguageManager.getLocalized("", "Maximum call is reached");
            ToastHelper.showToastWithDuration("Maximum call is reached", -1);
            return false;
        }

        ChatHelper.CallInfo preCallInfo = AppController.getInstance().findPreCall(remoteNumber);

        // An existing call to the same number that is not flagged as a pre-call and is connected
        // is brought to the front instead of dialing; if it is not connected, the code goes on and
        // reuses its id.
        if (preCallInfo != null && (!preCallInfo.isPreCall && preCallInfo.number.equalsIgnoreCase(chatThread.mobileNo)))
        {
            if(preCallInfo.isConnected()) {
                if(BuddyProfileActivity.isRunning())
                    BuddyProfileActivity.getInstance().finish();
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.CallView,
                        preCallInfo.callId);
                return false;
            }
        }

        StringBuffer convId_out = new StringBuffer();

        MOCA_STATUS_CODE rs = null;

        if(TritonMocaListener.getInstance().isRegistered() && MainActivity.accountInfo.IsActive) {
            // A pre-request only asks for a pre-call. A normal call passes an existing pre-call's
            // id in convId_out and clears its pre-call flag before callStart.
            if (preRequest)
                rs = Moca.instance().callPreRequest(chatThread.mobileNo, convId_out, videoCall, consumption);
            else {
                if(preCallInfo != null) {
                    convId_out.append(preCallInfo.callId);
                    preCallInfo.isPreCall = false;
                }
                rs = Moca.instance().callStart(chatThread.mobileNo, convId_out, videoCall, consumption);
            }
        }

        if(rs == MOCA_STATUS_CODE.MOCA_STATUS_OK)
        {
            // A reused call keeps its CallInfo; a new one gets the SDK id as session and call id,
            // the pre-call flag from preRequest, and phoneCall set when consumption is "pstncall".
            ChatHelper.CallInfo callInfo = preCallInfo;
            if(callInfo == null) {
                callInfo = AppController.getInstance().createCallSession(chatThread.mobileNo, chatThread.displayName, false);
                callInfo.sessionId = convId_out.toString();
                callInfo.isPreCall = preRequest;
                callInfo.callId = convId_out.toString();
                callInfo.phoneCall = consumption.equals("pstncall");
                callInfo.callType = videoCall ? ChatHelper.CallType.Video : ChatHelper.CallType.Audio;

                AppController.getInstance().addCall(callInfo);
            }

            // Pre-requests neither ring nor open the call screen.
            if(!preRequest) {
                MainActivity.getInstance().playRingTone(callInfo.callId, false, null);
                if(BuddyProfileActivity.isRunning())
                    BuddyProfileActivity.getInstance().finish();
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.CallView, callInfo.callId);
            }

            if(!TextUtils.isEmpty(PermissionHelper.pendingTarget))
                PermissionHelper.pendingTarget = "";
            if(!TextUtils.isEmpty(PermissionHelper.pendingConsumption))
                PermissionHelper.pendingConsumption = "";
            return true;
        }
        else
        {
            // When an id was filled before the failure, endPreCall is asked to end it; it acts
            // only on a call still flagged as a pre-call.
            if(convId_out.length() != 0)
            {
                endPreCall(preCallInfo, remoteNumber);
            }
            if (!MainActivity.connected) {
                LanguageManager.getLocalized("", "There is no internet connection. Please try again later");
                ToastHelper.showToastWithDuration("There is no internet connection. Please try again later", -1);
            }
            else {
                LanguageManager.getLocalized("W149", "Unable to place a call now.");
                ToastHelper.showToastWithDuration("Unable to place a call now.", -1);
            }

            if(!TextUtils.isEmpty(PermissionHelper.pendingTarget))
                PermissionHelper.pendingTarget = "";
        }

        return false;
    }

    /**
     * Returns whether the SDK accepted the new group.
     */
    public static boolean createGroup(String groupName, List<String> groupContacts) {
        MOCA_STATUS_CODE rs = Moca.instance().createGroup(groupName, groupContacts);
        if (rs != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            return false;
        }
        return true;
    }

    /**
     * Returns null on success and the message text on failure, so the caller decides how to show
     * it.
     */
    public static String deleteGroup2(String groupId) {
        MOCA_STATUS_CODE rs = Moca.instance().deleteGroup(groupId);
        if (rs != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            LanguageManager.getLocalized("W106", "Try again later");
            return "Try again later";
        }
        else
            return null;
    }

    /**
     * Tears down document sharing for a conference whose chat is in presentation mode; the flag is
     * cleared and the DocShare screen closed before the messages are processed.
     */
    public static void endDocShare(boolean isPresenter, String imId)
    {
        // imId is the conference's id; its chat is the conference's group chat.
        String presenterGroupId = AppController.toGroupKey(imId);
        ChatHelper.Conversation chat = AppController.getInstance().findChat(presenterGroupId);
        if(chat != null && chat.isPresentation)
        {
            chat.isPresentation = false;
            MainActivity.getInstance().closeScreen(ChatHelper.ScreenType.DocShare);

            List<ChatHelper.ChatMessage> messages = chat.messageHistory;
            for(int i = 0; i< messages.size(); i++)
            {
                ChatHelper.ChatMessage chatMessage = messages.get(i);
                // Each message that yields a share item is ended when the user presents, or left
                // otherwise, then its files and the message itself are removed.
                ChatHelper.ShareItem mediaSet = AppUtils.buildDocShare(chatMessage);
                if(mediaSet != null)
                {
                    if(isPresenter) Moca.instance().presentationEnd(mediaSet.id);
                    else Moca.instance().presentationLeave(mediaSet.id);



                    // Slide files are deleted one by one, then the directory derived from the
                    // first slide path with "/slide1.png" removed, e.g. ".../p1/slide1.png" gives
                    // ".../p1".
                    if(mediaSet.entries != null && mediaSet.entries.size() != 0) {
                        String imagePath = "";
                        for (ChatHelper.MediaItem slide : mediaSet.entries) {
                            FileUtils2.deleteFile(slide.path);
                            if(TextUtils.isEmpty(imagePath))
                                imagePath = slide.path;
                        }
                        imagePath = imagePath.replace("/slide1.png", "");
                        FileUtils2.deleteDirectoryContents(imagePath);
                    }

                    Moca.instance().deleteMessageByImId(chatMessage.id);

                    // If the removed item is on screen, the app navigates back.
                    if(DocShareFragment.isActiveFor(mediaSet.id))
                        MainActivity.getInstance().onBackPressed();
                }
            }

            // A whiteboard session stored under the same id also has its call removed from the
            // controller.
            ChatHelper.WhiteboardItem whiteboardItem = WhiteboardFragment.findWbSession(imId);
            if(whiteboardItem != null) {

                ChatHelper.CallInfo callInfo = AppController.getInstance().findCall(whiteboardItem.sessionId, whiteboardItem.sessionId);
                if (callInfo != null)
                    AppController.getInstance().removeCall(callInfo.callId);
            }
        }
    }

    /**
     * Closes the dialog only if it is showing and always clears the reference, so a later
     * showUnblockDialog starts fresh.
     */
    private static void dismissUnblockDialog() {
        if(unblockDialog != null) {
            if (unblockDialog.isShowing())
                unblockDialog.dismiss();
            unblockDialog = null;
        }
    }

    private static void dismissDeleteTokenDialog() {
        if (deleteTokenDialog != null) {
            if (deleteTokenDialog.isShowing())
                deleteTokenDialog.dismiss();
            deleteTokenDialog = null;
        }
    }

    /**
     * Unregisters from the SDK first and shows a cancelable progress dialog. On success it resets
     * registration state, clears chats and preferences and refreshes the tab, then closes the
     * activities after 750 ms plus 50 ms per active call (two calls give 850 ms); on failure it
     * shows a toast.
     */
    public static void logout(boolean remoteLogout) {

        List<String> activeCalls = AppController.getInstance().getActiveCallIds();
        // The previous username is read before clearPrefs and written back after it, so it
        // survives logout.
        String previousUsername = AppPrefs.getPreviousUsername();
        ChatHelper.logoutRequested = true;
        MOCA_STATUS_CODE rs = Moca.instance().unregister(2);
        String msgKey = "";
        String msg = "Logout processing...";
        if(remoteLogout) {
            msgKey = "";
            msg = "Logout processing by remote login...";
        }
        LanguageManager.getLocalized("", "Please wait");
        LanguageManager.getLocalized(msgKey, msg);
        showProgressDialog(true,"Please wait", msg);
        if (rs == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            RegistrationFragment.setShowRegistration(true);
            TritonMocaListener.registrationState = ChatHelper.RegistrationState.None;
            MainActivity.accountInfo.IsActive = false;
            AppController.getInstance().clearAllChats();
            AppPrefs.clearPrefs();
            AppPrefs.savePreviousUsername(previousUsername);
            RegistrationFragment.reset();
            // Refresh UI
            MainActivity.getInstance().refreshCurrentTab();

            int delay = 750 + (activeCalls.size() * 50);
            MainActivity.getInstance().handler.postDelayed(()-> {
                dismissProgressDialog();
                if(ProfileActivity.isRunning())
                    ProfileActivity.getInstance().finish();
                MainActivity.getInstance().finish();
            }, delay);
        } else {
                ToastHelper.showToastWithDuration("Try again later.", -1);
        }
    }


    private static void dismissLogoutDialog() {
        if (logoutDialog != null) {
            if (logoutDialog.isShowing())
                logoutDialog.dismiss();
            logoutDialog = null;
        }
    }

    /**
     * Parses a device id and a request type. For "single", logout happens when one of the devices
     * flagged isSelf has that id; for any other type, when a device flagged isSelf has a different
     * id.
     */
    public static void checkRemoteLogin(String subBody)
    {
        String reqDeviceIds[] = MessageHelper.parseLogoutIds(subBody);
        String reqDeviceId = reqDeviceIds[0];
        String requestType = reqDeviceIds[1];
        boolean anotherLoginActive = false;

        List<MOCA_DEVICE_INFO> alDevices = AppController.getInstance().getDevices();
        if(requestType.equals("single"))
        {
            for(int i = alDevices.size() - 1; i >= 0; i--)
            {
                MOCA_DEVICE_INFO devInfo = alDevices.get(i);
                if(devInfo.isSelf)
                {
                    if(reqDeviceId.equals(devInfo.id))
                    {
                        anotherLoginActive = true;
                        break;
                    }
                }
            }
        }
        else
        {
            for(int i = alDevices.size() - 1; i >= 0; i--)
            {
                MOCA_DEVICE_INFO devInfo = alDevices.get(i);
                if(devInfo.isSelf)
                {
                    if(!reqDeviceId.equals(devInfo.id))
                    {
                        anotherLoginActive = true;
                        break;
                    }
                }
            }
        }

        if(anotherLoginActive)
            logout(true);
    }

    /**
     * Does nothing when no progress dialog is stored; otherwise dismisses it and clears the
     * reference.
     */
    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The second parsed element is the call id; the conference is left only when that id is among
     * the active calls, and a null parse result is ignored.
     */
    public static void leaveConference(String subBody)
    {
        String callDetails[] = MessageHelper.parseCallAndConfIds(subBody);
        if(callDetails == null)
            return;
        String callId = callDetails[1];
        boolean isActiveCall = false;
        List<String> calls = AppController.getInstance().getActiveCallIds();
        for (int i = 0; i < calls.size(); i++) {
            if (calls.get(i).equals(callId)) {
                isActiveCall = true;
                break;
            }
        }
        if (isActiveCall) {
            if (Moca.instance().conferenceLeave(callId) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                LanguageManager.getLocalized("W107", "Unable to process. Try again later");
                ToastHelper.showToastWithDuration("Unable to process. Try again later", -1);
            }
        }
    }

    private static void dismissSessionsDialog() {
        if (sessionsDialog != null) {
            if (sessionsDialog.isShowing())
                sessionsDialog.dismiss();
            sessionsDialog = null;
        }
    }

    /**
     * Decodes the body, reads its "deviceid" tag and acts only when that id belongs to a device
     * flagged isSelf. It shows a toast naming the requesting device when a "devicename" tag is
     * present, and plays nothing during an ongoing call.
     */
    public static void playRemoteTone(String subBody)
    {
        String jBody = AppUtils.decodeBase64(subBody);
        String deviceId = StringUtils.extractTagValue(jBody, "deviceid");
        boolean isOwnDevice = false;
        List<MOCA_DEVICE_INFO> devices = AppController.getInstance().getDevices();
        for (MOCA_DEVICE_INFO device : devices) {
            if (device.isSelf) {
                if (deviceId.equals(device.id)) {
                    isOwnDevice = true;
                    break;
                }
            }
        }
        if (isOwnDevice) {
            String deviceName = StringUtils.extractTagValue(jBody, "devicename");
            ToastHelper.showToastWithDuration("Play tone requested" + (TextUtils.isEmpty(deviceName) ? "" : " from '" + deviceName + "'"), -1);

            if(AppController.getInstance().hasOngoingCall())
                return;

            // A tone still playing is stopped and its listener detached before the new player
            // replaces it.
            if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                ringtonePlayer.setListener(null);
                ringtonePlayer.stop();
            }
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // Falls back to the default notification sound when no default ringtone is set.
            if (alarmSound == null)
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            setSpeakerphone(true);
            // The speaker is turned on first; the tone loops 5 times without vibration.
            ringtonePlayer = new SoundPlayer("playringtone", "remotecaller", alarmSound);
            ringtonePlayer.setLoopCount(5);
            ringtonePlayer.setVibrate(false);
            ringtonePlayer.play();
        }
    }

    /**
     * Removes every deferred message; only FtImage messages with attachment.size below 5242880 are
     * prepared, and the rest are dropped from the queue.
     */
    public static void flushDeferredMessages()
    {
        while(deferredMessages.size() > 0)
        {
            ChatHelper.ChatMessage chatMessage = deferredMessages.remove(0);
            if(chatMessage.type == ChatHelper.MessageType.FtImage && chatMessage.attachment.size < 5242880L)
                prepareAttachment(chatMessage);
        }
    }

    /**
     * The body must parse into exactly two ids: the first, the record owner's call id, becomes the
     * key and the second the value.
     */
    public static void registerRecordStop(String subBody)
    {
        String callDetails[] = MessageHelper.parseCallAndConfIds(subBody);
        if(callDetails == null || callDetails.length != 2)
            return;

        String recordOwnerCallId = callDetails[0];
        String p2pCallId = callDetails[1];

        recordStopCalls.put(recordOwnerCallId, p2pCallId);
    }

    /**
     * Skipped when auto-download rules disallow the type. Downloads only while active and when the
     * file is not on the device; a download the SDK does not accept is queued for
     * retryPendingDownloads.
     */
    public static void queueFileDownload(String contentType, String messageId, String filePath)
    {
        if(!isMediaAllowed(contentType))
            return;

        if(MainActivity.accountInfo.IsActive && !FileUtils2.isReadableFile(filePath)) {

            if(Moca.instance().downloadFile(messageId) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                pendingFileDownloads.add(messageId);
            }
        }
    }

    /**
     * Of the two parsed ids, the second (group call) is the key and the first (one-to-one call)
     * the value, matching how escalateToGroupCall looks it up.
     */
    public static void registerEscalation(String subBody)
    {
        String callDetails[] = MessageHelper.parseCallAndConfIds(subBody);
        if(callDetails == null || callDetails.length != 2)
            return;

        String p2pCallId = callDetails[0];
        String groupCallId = callDetails[1];

        escalatingCalls.put(groupCallId, p2pCallId);
    }

    /**
     * Decides whether a received attachment needs a thumbnail, a full download or neither, and
     * marks it expired when too old.
     */
    public static void prepareAttachment(ChatHelper.ChatMessage imMessage)
    {
        if(!FileUtils2.isReadableFile(imMessage.attachment.path) &&
                !FileUtils2.isReadableFile(imMessage.attachment.thumbPath))
        {
            // Filepath has not been set, consider this an old message.
            float expiryDays = AppUtils.daysBetween(imMessage.time, System.currentTimeMillis());
            // A message older than 7 days with neither file nor thumbnail on the device is marked
            // expired with replacement text, and nothing is downloaded.
            if(expiryDays > 7)
            {
                LanguageManager.getLocalized("", "File is not available");
                imMessage.text = "File is not available";
                imMessage.isExpired = true;
                return;
            }
        }

        // Audio messages skip the thumbnail step.
        boolean downloadThumbnail = imMessage.type != ChatHelper.MessageType.FtAudio;

        // The thumbnail path is resolved before the readability checks, so a thumbnail already
        // saved under the per-type directory is found.
        imMessage.attachment.thumbPath = getThumbnailPath(imMessage);
        // The thumbnail step runs only when neither file nor thumbnail is present; generic files
        // skip it and fall through to the file download.
        if(downloadThumbnail && !FileUtils2.isReadableFile(imMessage.attachment.path) && !FileUtils2.isReadableFile(imMessage.attachment.thumbPath)) {
            if(imMessage.type != ChatHelper.MessageType.FtFile) {
                // DocShare messages download the whole file instead of a thumbnail while active; a
                // failed start is queued for retry.
                if (imMessage.type == ChatHelper.MessageType.DocShare) {
                    if (!MainActivity.accountInfo.IsActive)
                        return;
                    if (FileUtils2.isReadableFile(imMessage.attachment.path))
                        return;

                    if(Moca.instance().downloadFile(imMessage.id) == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                        return;

                    pendingFileDownloads.add(imMessage.id);
                    return;
                }

                // Other types request a thumbnail; a failed start is queued only when
                // auto-download allows it, the account is active and the thumbnail is still
                // missing.
                if(Moca.instance().downloadThumbnail(imMessage.id) == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    return;

                if(!isMediaAllowed(imMessage.attachment.path))
                    return;

                if(!MainActivity.accountInfo.IsActive)
                    return;

                if(FileUtils2.isReadableFile(imMessage.attachment.thumbPath))
                    return;

                pendingThumbnails.add(imMessage.id);

                return;
            }
        }

        // The file is already on the device
        if(FileUtils2.isReadableFile(imMessage.attachment.path))
            return;

        // Reached for audio, generic files, or when a file or thumbnail is already present; a
        // missing file then goes through queueFileDownload.
        queueFileDownload(imMessage.attachment.path, imMessage.id, imMessage.attachment.path);
    }

    /**
     * Of the two parsed ids, the second (conference) is the key and the first (call) the value,
     * which mergeCall reads as a single id.
     */
    public static void registerMerge(String subBody)
    {
        String callDetails[] = MessageHelper.parseCallAndConfIds(subBody);
        if(callDetails == null || callDetails.length != 2)
            return;

        String callId = callDetails[0];
        String confId = callDetails[1];

        mergingCalls.put(confId, callId);
    }

    public static boolean isEnabled(ChatHelper.MyStatusItem myStatusItem)
    {
        return false;
    }

    /**
     * Of the two parsed ids, the second (recording call) is the key and the first (one-to-one
     * call) the value.
     */
    public static void registerRecordStart(String subBody)
    {
        String callDetails[] = MessageHelper.parseCallAndConfIds(subBody);
        if(callDetails == null || callDetails.length != 2)
            return;

        String p2pCallId = callDetails[0];
        String recordStartedCallId = callDetails[1];

        recordStartCalls.put(recordStartedCallId, p2pCallId);
    }

    /**
     * Ends every active call and cancels every active file transfer, then checks the lists again
     * and repeats until both come back empty; it returns true when that happens.
     */
    private static boolean endAllCalls() {
        List<String> calls = AppController.getInstance().getActiveCallIds();
        // Walked backward so removing ids does not skip the ones not yet visited.
        for(int i = calls.size() - 1; i >= 0; i--){
            String currentCallId = calls.get(i);
            ChatHelper.CallInfo currentCall = AppController.getInstance().findCall(currentCallId, currentCallId);
            if (currentCall.isConnected()) {
                MOCA_STATUS_CODE rs;
                if(currentCall.isConference) {
                    // Scheduled conferences where "addparty" is allowed are ended for everyone,
                    // other conferences are left, and one-to-one calls are ended; the listener is
                    // told only on SDK success.
                    if (currentCall.isScheduled && currentCall.isActionAllowed("addparty"))
                        rs = Moca.instance().conferenceEnd(currentCallId);
                    else
                        rs = Moca.instance().conferenceLeave(currentCallId);
                }
                else
                    rs = Moca.instance().callEnd(currentCallId);
                if (rs == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    TritonMocaListener.getInstance().endCall(currentCallId, "end");
            }
            calls.remove(currentCallId);
        }
        List<String> fileTransfers = AppController.getInstance().getActiveFileTransfers();
        for(int i = fileTransfers.size() - 1; i >= 0; i--) {
            String messageId = fileTransfers.get(i);
            Moca.instance().cancelFile(messageId);
            fileTransfers.remove(messageId);
        }
        if(calls.size() == 0 && fileTransfers.size() == 0)
            return true;
        else
            return endAllCalls();
    }

    /**
     * Sends each distinct caller of a merge a UI feature message, then adds them all to the
     * conference. It returns without action for an empty id, an id not in mergingCalls or an empty
     * value.
     */
    public static void addParticipantsToMergedCall(String callId)
    {
        if(TextUtils.isEmpty(callId))
            return;

        // The id does not match a merged call
        if(!mergingCalls.containsKey(callId))
            return;

        String mergedIds = mergingCalls.get(callId);
        if(TextUtils.isEmpty(mergedIds))
            return;

        String participants[] = TextUtils.split(mergedIds, "::");

        List<String> callerIds = new ArrayList<String>();
        List<String> otherCallers = new ArrayList<String>();
        for(String callerId : participants)
        {
            ChatHelper.CallInfo callInfo = AppController.getInstance().findCall(callerId, callerId);
            if(callInfo == null)
                continue;
            // Callers are deduplicated by remote number, e.g. "c1::c2" where both calls go to the
            // same number produce one entry.
            if(callerIds.contains(callInfo.number))
                continue;
            callerIds.add(callInfo.number);
            otherCallers.add(callerId);
        }

        for (int i = 0; i < callerIds.size(); i++) {
            String remoteParticipant = MessageHelper.buildMergeCallsXml(otherCallers.get(i), callId);
            // The cookie is the index, "mc" and the current time, e.g. "0mc" followed by the
            // milliseconds.
            String cookie = i + "mc" + System.currentTimeMillis();
            Moca.instance().sendUiFeatureMsg(cookie, callerIds.get(i), remoteParticipant);
        }
        // All numbers are added in one SDK call after the messages are sent.
        Moca.instance().conferenceAddParticipants(callId, callerIds);
    }

    public static void endPreCall(ChatHelper.CallInfo preCall, String preCallDomain)
    {
        // Without a CallInfo the pre-call is looked up by preCallDomain; nothing happens unless
        // the call is still flagged as a pre-call.
        if(preCall == null)
            preCall = AppController.getInstance().findPreCall(preCallDomain);

        if(preCall == null || !preCall.isPreCall)
            return;

        MOCA_STATUS_CODE rs = Moca.instance().callEnd(preCall.callId);
        // The listener is told with reason "preend" only when the SDK ends the call.
        if(rs == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            if (TritonMocaListener.getInstance() != null)
                TritonMocaListener.getInstance().endCall(preCall.callId, "preend");
        }
    }

    /**
     * Merges calls into a conference: every call is put on hold, then either a new empty
     * conference is started or, when one of the calls already is a conference, that one is reused.
     * Nothing happens for an empty list.
     */
    public static void mergeCalls(List<String> callIds, List<String> callUuIds, boolean videoCall)
    {
        if(callIds.size() == 0)
            return;

        ChatHelper.CallInfo groupCall = null;
        StringBuffer confId_out = new StringBuffer();

        MOCA_STATUS_CODE rs = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

        if(TritonMocaListener.getInstance().isRegistered() && MainActivity.accountInfo.IsActive) {

            for(int i = 0; i < callIds.size(); i++)
            {
                String currentCallId = callIds.get(i);
                ChatHelper.CallInfo currentCall = AppController.getInstance().findCall(currentCallId, currentCallId);
                if (currentCall == null) {
                    continue;
                }
                // If several calls are conferences, the last one found is used.
                if (currentCall.isConference) {
                    groupCall = currentCall;
                }

                // Call has not been put on hold, do it right away!!
                if(!currentCall.onHold) {
                    MOCA_STATUS_CODE holdRs = Moca.instance().callHold(currentCall.callId);
                    if (holdRs == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        currentCall.onHold = !currentCall.onHold;
                    }
                }
            }

            // A new conference starts only when none of the calls is one; otherwise rs keeps
            // OPERATION_FAILED and control reaches the branch that merges into the existing
            // conference.
            if(groupCall == null)
            {
                ArrayList<String> contactList = new ArrayList<>();
                rs = Moca.instance().conferenceStart(contactList, confId_out, videoCall);
            }
        }

        // On success every merged call is tagged and a transient conference CallInfo is created
        // under the user's own id.
        if(rs == MOCA_STATUS_CODE.MOCA_STATUS_OK && !TextUtils.isEmpty(confId_out))
        {
            // Tag all the participants being merged
            for(String currentCallId : callIds)
            {
                ChatHelper.CallInfo currentCall = AppController.getInstance().findCall(currentCallId, currentCallId);
                currentCall.attributes.put("mergecalls", "true");
            }

            // The ids are stored joined, e.g. ["c1", "c2"] give "c1::c2", for
            // addParticipantsToMergedCall to split later.
            String mergeIds = TextUtils.join("::", callIds);


            ChatHelper.CallInfo callInfo = AppController.getInstance().createCallSession(MainActivity.accountInfo.getLoginId(), MainActivity.accountInfo.displayName, false);
            callInfo.sessionId = confId_out.toString();
            callInfo.callId = confId_out.toString();
            callInfo.isTransient = true;

            callInfo.callType = videoCall ? ChatHelper.CallType.Video : ChatHelper.CallType.Audio;
            callInfo.attributes.put("mergecalls", "true");

            mergingCalls.put(confId_out.toString(), mergeIds);
            callInfo.startConference("", callUuIds);

            AppController.getInstance().addCall(callInfo);
            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.CallView, callInfo.callId);
        }
        else {

            // The existing conference's own id is taken out of callIds, which is the caller's
            // list, so it is not merged into itself.
            if(groupCall != null)
            {
                for(String callerId : callIds)
                {
                    if(!groupCall.callId.equals(callerId))
                        continue;
                    callIds.remove(callerId);
                    break;
                }

                // Failed to start a new call, let's merge to the existing call

                for(String currentCallId : callIds)
                {
                    ChatHelper.CallInfo currentCall = AppController.getInstance().findCall(currentCallId, currentCallId);
                    currentCall.attributes.put("mergecalls", "true");
                }

                String mergeIds = TextUtils.join("::", callIds);

                // Duplicate names are removed through a HashSet, which does not keep their order.
                ArrayList<String> names = new ArrayList<String>(callUuIds);

                //Remove duplicate members
                HashSet<String> hashSet = new HashSet<String>(names);
                names.clear();
                names.addAll(hashSet);

                groupCall.callType = videoCall ? ChatHelper.CallType.Video : ChatHelper.CallType.Audio;
                groupCall.attributes.put("mergecalls", "true");
                mergingCalls.put(groupCall.callId, mergeIds);
                groupCall.startConference("", names);
                // Unlike the new-conference path, participants are added at once through
                // addParticipantsToMergedCall.
                addParticipantsToMergedCall(groupCall.callId);
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.CallView, groupCall.callId);
            }
            else {

                LanguageManager.getLocalized("W156", "Unable to merge call now.");
                ToastHelper.showToastWithDuration("Unable to merge call now.", -1);
            }
        }
    }

    /**
     * Records a one-to-one call by holding it, starting a conference with the remote number,
     * sending the remote a recording message and opening a transient recording conference; nothing
     * happens when not registered or inactive.
     */
    public static void startCallRecording(String currCallId, String targetNumber, boolean videoCall)
    {
        StringBuffer convId_out = new StringBuffer();

        if(TritonMocaListener.getInstance().isRegistered() && MainActivity.accountInfo.IsActive) {

            ChatHelper.CallInfo currCall = AppController.getInstance().findCall(currCallId, currCallId);
            // The call is held before the conference starts; onHold flips only on SDK success.
            if (!currCall.onHold && Moca.instance().callHold(currCall.callId) == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                currCall.onHold = !currCall.onHold;

            List<String> contacts = new ArrayList<String>();
            contacts.add(currCall.number);

            if(Moca.instance().conferenceStart(contacts, convId_out, videoCall) == MOCA_STATUS_CODE.MOCA_STATUS_OK
                    && convId_out.length() != 0) {
                String callDetails = MessageHelper.buildP2pRecordXml(currCallId, convId_out.toString(), true);

                // The message cookie is "er" plus the current time in milliseconds.
                String uiMessageCallRecord = "er" + System.currentTimeMillis();
                Moca.instance().sendUiFeatureMsg(uiMessageCallRecord, currCall.number, callDetails);

                currCall.attributes.put("p2precordstart", "true");

                ChatHelper.CallInfo callInfo = AppController.getInstance().createCallSession(MainActivity.accountInfo.getLoginId(), MainActivity.accountInfo.displayName, false);
                callInfo.sessionId = convId_out.toString();
                callInfo.callId = convId_out.toString();
                callInfo.isConference = true;
                callInfo.isInitializing = true;
                callInfo.recording = true;
                callInfo.isTransient = true;
                callInfo.callType = videoCall ? ChatHelper.CallType.Video : ChatHelper.CallType.Audio;
                callInfo.attributes.put("p2precordstart", "true");

                callInfo.startConference("", contacts);

                // The pairing is stored so startRecording and handleRecordStartResult can find the
                // recorded call.
                recordStartCalls.put(convId_out.toString(), currCallId);
                // A one-to-one call starts recording at once, without a tag.
                callInfo.recordingId = "" + System.currentTimeMillis();
                // The recording id is the current time in milliseconds.
                Moca.instance().updateRecording(callInfo.callId, callInfo.recordingId, "recordstart", callInfo.recordingTag);

                AppController.getInstance().addCall(callInfo);
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.CallView, callInfo.callId);
            }
        }
    }

    public static void callPstn(String phoneNumber)
    {
        ChatHelper.Contact contact = AppController.getInstance().findContact(phoneNumber);
        if(contact == null) {
            contact = AppController.getInstance().getOrCreateContact(phoneNumber, phoneNumber, null);
            contact.type = "PSTN";
            contact.isExternal = true;
        }

        placeCall(phoneNumber, false, false, "pstncall");
    }
    /**
     * Stops a recorded conference by holding it, calling recordStopUuid one-to-one, sending that
     * party a record-stop message and opening a transient call; it returns when the original call
     * is unknown.
     */
    public static void stopCallRecording(String originalCallId, String recordStopUuid, boolean videoCall)
    {
        StringBuffer convId_out = new StringBuffer();

        if(TritonMocaListener.getInstance().isRegistered() && MainActivity.accountInfo.IsActive) {

            ChatHelper.CallInfo originalCall = AppController.getInstance().findCall(originalCallId, originalCallId);
            if (originalCall == null)
                return;
            // Conference hold is tried first; the new call is placed only if the conference ends
            // up on hold, otherwise a toast is shown.
            if (!originalCall.onHold && Moca.instance().conferenceHold(originalCall.callId) == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                originalCall.onHold = !originalCall.onHold;

            if(originalCall.onHold) {

                if(Moca.instance().callStart(recordStopUuid, convId_out, videoCall, "normal") == MOCA_STATUS_CODE.MOCA_STATUS_OK
                        && convId_out.length() != 0) {

                    String callDetails = MessageHelper.buildP2pRecordXml(convId_out.toString(), originalCallId, false);

                    String uuid = UUID.randomUUID().toString();
                    Moca.instance().sendUiFeatureMsg(uuid, recordStopUuid, callDetails);

                    originalCall.attributes.put("p2precordstop", "true");

                    // The new session takes its display name from getDisplayName, which falls back
                    // to the raw id.
                    ChatHelper.CallInfo callInfo = AppController.getInstance().createCallSession(recordStopUuid, getDisplayName(recordStopUuid), false);

                    callInfo.sessionId = convId_out.toString();
                    callInfo.callId = convId_out.toString();
                    callInfo.isConference = false;
                    callInfo.isTransient = true;

                    callInfo.callType = videoCall ? ChatHelper.CallType.Video : ChatHelper.CallType.Audio;
                    callInfo.attributes.put("p2precordstop", "true");

                    // The new one-to-one call id is the key and the original conference id the
                    // value, as stopRecordingCall expects.
                    recordStopCalls.put(convId_out.toString(), originalCallId);

                    AppController.getInstance().addCall(callInfo);
                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.CallView, callInfo.callId);
                }
            }
            else {
                LanguageManager.getLocalized("W107", "Unable to process. Try again later");
                ToastHelper.showToastWithDuration("Unable to process. Try again later", -1);
            }
        }
    }

    public static String removeGroup2(String removeGroupId) {
        MOCA_STATUS_CODE rs = Moca.instance().removeGroup(removeGroupId);
        if (rs != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            LanguageManager.getLocalized("W106", "Try again later");
            return "Try again later";
        }
        else
            return null;
    }

    /**
     * Escalates a one-to-one call to a conference. Missing permissions only toast, without a
     * request; an empty id returns at once.
     */
    public static void escalateToConference(String currentCallId, List<String> callUuIds, boolean videoCall)
    {
        if (!PermissionHelper.checkPermission(Permission.RECORD_AUDIO, false)) {
            ToastHelper.showToastWithDuration(Permission.RECORD_AUDIO.getDeniedMessage(), -1);
            return;
        }
        if (videoCall && !PermissionHelper.checkPermission(Permission.CAMERA, false)) {
            ToastHelper.showToastWithDuration(Permission.CAMERA.getDeniedMessage(), -1);
            return;
        }

        if(TextUtils.isEmpty(currentCallId))
            return;

        StringBuffer confId_out = new StringBuffer();

        MOCA_STATUS_CODE rs = null;

        if(TritonMocaListener.getInstance().isRegistered() && MainActivity.accountInfo.IsActive) {
            // Hold the call first, then make the conference call.

            ChatHelper.CallInfo currCall = AppController.getInstance().findCall(currentCallId, currentCallId);

            // The call is held first; a hold failure shows its own toast and skips the conference.
            rs = Moca.instance().callHold(currentCallId);
            if (rs == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                if(currCall != null)
                    currCall.onHold = true;

                currCall = AppController.getInstance().findCall(currentCallId, currentCallId);

                // The current call's number is added to callUuIds, the caller's list, if it is not
                // already there.
                if(!callUuIds.contains(currCall.number))
                    callUuIds.add(currCall.number);
                rs = Moca.instance().conferenceStart(callUuIds, confId_out, videoCall);
                if(rs == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    String uiMessage = MessageHelper.buildP2pConvertXml(currentCallId, confId_out.toString());
                    String uiMessageCookie = "ec" + System.currentTimeMillis();
                    // rs becomes the send result, so a message that fails to send also ends in the
                    // generic failure toast below.
                    rs = Moca.instance().sendUiFeatureMsg(uiMessageCookie, currCall.number, uiMessage);
                }
                else
                {
                    LanguageManager.getLocalized("", "Unable to escalate to group call now..");
                    ToastHelper.showToastWithDuration("Unable to escalate to group call now..", -1);
                }

            } else {
                LanguageManager.getLocalized("", "Unable to escalate to group call now.");
                ToastHelper.showToastWithDuration("Unable to escalate to group call now.", -1);
            }
        }

        // On success the original call is tagged, a transient conference CallInfo is created under
        // the user's own id, and the pairing is stored for handleEscalateResult.
        if(rs == MOCA_STATUS_CODE.MOCA_STATUS_OK && confId_out.length() != 0) {

            ChatHelper.CallInfo originalCall = AppController.getInstance().findCall(currentCallId, currentCallId);

            originalCall.attributes.put("p2pconvert", "true");

            ChatHelper.CallInfo callInfo = AppController.getInstance().createCallSession(MainActivity.accountInfo.getLoginId(), MainActivity.accountInfo.displayName, false);

            callInfo.sessionId = confId_out.toString();
            callInfo.callId = confId_out.toString();
            callInfo.isTransient = true;

            callInfo.callType = videoCall ? ChatHelper.CallType.Video : ChatHelper.CallType.Audio;
            callInfo.attributes.put("p2pconvert", "true");

            callInfo.startConference("", callUuIds);

            escalatingCalls.put(confId_out.toString(), currentCallId);

            AppController.getInstance().addCall(callInfo);
            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.CallView, callInfo.callId);
        }
        else {

            LanguageManager.getLocalized("W150", "Unable to place a group call now.");
            ToastHelper.showToastWithDuration("Unable to place a group call now.", -1);
        }
    }

    /**
     * Resends the failed messages found for remoteNumber and errorCookie, only while the account
     * is active.
     */
    public static void resendFailedMessages(String errorCookie, String remoteNumber)
    {
        if(!MainActivity.accountInfo.IsActive)
            return;

        List<ChatHelper.ChatMessage> imMessages = AppController.getInstance().getFailedMessages(remoteNumber, errorCookie);
        if(imMessages.size() == 0)
            return;

        ChatHelper.Contact chatThread = AppController.getInstance().findContact(remoteNumber);

        boolean showWaring = false;

        for(ChatHelper.ChatMessage  chatMessage : imMessages) {
            StringBuffer imId_out = new StringBuffer();
            MOCA_STATUS_CODE rs;

            if(chatMessage.type == ChatHelper.MessageType.Msg)
            {
                rs = Moca.instance().resendIm(chatMessage.id, imId_out);
                // When the SDK assigns a new id, a new message with the same text is built and
                // added under that id.
                if (rs != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    showWaring = true;
                else if (!imId_out.toString().equals(chatMessage.id)) {
                    ChatHelper.FileInfo attachmentInfo = null;

                    ChatHelper.ChatMessage message = ChatViewController.buildMessage(chatThread, imId_out.toString(), chatMessage.text, chatMessage.type, attachmentInfo, null);
                    AppController.getInstance().addMessage(message, false);
                }
            } 
            else if(MainActivity.accountInfo.isFileTransferReady)
            {
                if(chatMessage.attachment != null)
                {
                    // A file is resent only if it is still readable on the device; a DocShare
                    // without a local file is downloaded instead.
                    if(FileUtils2.isReadableFile(chatMessage.attachment.path))
                    {
                        rs = Moca.instance().resendFile(chatMessage.id, imId_out);
                        if (rs != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                            showWaring = true;
                        else {

                            if (!imId_out.toString().equals(chatMessage.id)) {
                                ChatHelper.FileInfo attachmentInfo = new ChatHelper.FileInfo(true, chatMessage.attachment.path);

                                ChatHelper.ChatMessage message = ChatViewController.buildMessage(chatThread, imId_out.toString(), chatMessage.text, chatMessage.type, attachmentInfo, null);
                                AppController.getInstance().addMessage(message, false);
                            }
                        }
                    } else if(chatMessage.type == ChatHelper.MessageType.DocShare)
                    {
                        rs = Moca.instance().downloadFile(chatMessage.id);
                        if(rs != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                            showWaring = true;
                    }
                }
            }

            // Once any resend fails, the warning toast is shown.
            if(showWaring) {
                LanguageManager.getLocalized("W116", "Unable to send. Try again later.");
                ToastHelper.showToastWithDuration("Unable to send. Try again later.", -1);
            }
        }
    }

    /**
     * Returns null on success and the message text on failure.
     */
    public static String exitGroup(String confId) {
        MOCA_STATUS_CODE rs = Moca.instance().exitFromGroup(confId);
        if (rs != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            LanguageManager.getLocalized("W106", "Try again later");
            return "Try again later";
        } else
            return null;
    }

    /**
     * Stores each display name under its group id for groups and its mobile number otherwise, then
     * writes the whole cache, including earlier entries, to the object file read by
     * getDisplayNameOverride.
     */
    public static void saveContactNames(List<ChatHelper.Contact> chatThreads) {
        for (ChatHelper.Contact chatThread : chatThreads) {
            if(chatThread.isGroup)
                contactNameCache.put(chatThread.groupId, chatThread.displayName);
            else
                contactNameCache.put(chatThread.mobileNo, chatThread.displayName);
        }
        AppPrefs.writeObjectFile(".sdnfn.dat", contactNameCache);
    }


}
