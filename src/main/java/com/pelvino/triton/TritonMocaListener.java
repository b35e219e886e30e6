package com.pelvino.triton;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelvino.triton.ChatHelper.AccountInfo;
import com.pelvino.triton.ChatHelper.CallInfo;
import com.pelvino.triton.ChatHelper.ChatMessage;
import com.pelvino.triton.ChatHelper.Contact;
import com.pelvino.triton.ChatHelper.GroupInfo;
import com.pelvino.triton.ChatHelper.PresenceLevel;
import com.pelvino.triton.ChatHelper.RegistrationState;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.MessageHelper;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.fcm.FcmMessage;
import com.pelvino.triton.mystatus.MyStatusHelper;
import com.pelvino.triton.mystatus.MyStatusListFragment;
import com.pelvino.triton.mystatus.MyStatusUpdateListFragment;
import com.pelvino.triton.whiteboard.WhiteboardFragment;
import com.pelvino.tritonsdk.MOCA_CONTACT;
import com.pelvino.tritonsdk.MOCA_DEVICE_INFO;
import com.pelvino.tritonsdk.MOCA_DIRECTION_STATUS;
import com.pelvino.tritonsdk.MOCA_GROUP_CONTACT;
import com.pelvino.tritonsdk.MOCA_GROUP_ROLE;
import com.pelvino.tritonsdk.MOCA_IM;
import com.pelvino.tritonsdk.MOCA_LOGIN_USER;
import com.pelvino.tritonsdk.MOCA_MEDIA_QUALITY_INFO;
import com.pelvino.tritonsdk.MOCA_MYSTATUS_INFO;
import com.pelvino.tritonsdk.MOCA_SCHEDULE_MEETING;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.MOCA_USER_PRESENCE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;
import com.pelvino.tritonsdk.MocaSettings.DebugInfo;
import com.pelvino.tritonsdk.OnMocaListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The app's OnMocaListener, given to Moca.initialize by MainActivity.initMocaClient. It turns the
 * SDK's events into the state that RegistrationFragment, MainActivity and AppController show. The
 * SDK may call from its own threads, so screen work is posted to the main thread.
 */
public class TritonMocaListener implements OnMocaListener {

    public static int retryCount = 0;
    public static RegistrationState loginState = RegistrationState.None;
    public static RegistrationState registrationState = RegistrationState.None;
    /**
     * The engine's last debug report of each type ("transport", "gwinfo", "turndetails", ...).
     */
    public static final Map<String, DebugInfo> debugInfos = new LinkedHashMap<>();

    private static TritonMocaListener instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AccountInfo> accounts = new ArrayList<>();
    private volatile boolean connected = false;
    private volatile boolean registered = false;
    private volatile boolean loginFailed = false;

    public TritonMocaListener() {
        instance = this;
    }

    public static TritonMocaListener getInstance() {
        return instance;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isRegistered() {
        return registered;
    }

    public boolean hasLoginFailed() {
        return loginFailed;
    }

    /**
     * The accounts the SDK reported as stored on this device.
     */
    public synchronized List<AccountInfo> getAccounts() {
        return new ArrayList<>(accounts);
    }

    /**
     * Forgets the network and registration state, as after the SDK is deactivated.
     */
    public void resetAfterNetworkLoss(String reason) {
        connected = false;
        registered = false;
        MainActivity.accountInfo.isRegistered = false;
        retryCount = 0;
    }

    /**
     * A rejected call is refused; any other reason ends the call. The call leaves the app's list
     * either way.
     */
    public void endCall(String callId, String reason) {
        if (TextUtils.isEmpty(callId)) {
            return;
        }
        if ("reject".equals(reason)) {
            Moca.instance().callReject(callId);
        } else {
            Moca.instance().callEnd(callId);
        }
        AppController.getInstance().removeCall(callId);
    }

    /**
     * A message with an attachment is going away: a transfer still running for it is cancelled.
     */
    public void handleFileDownload(ChatMessage message) {
        Moca.instance().cancelFile(message.id);
    }

    public void onCallAccepted() {
        AppController.getInstance().stopRinging(null);
    }

    public void onCallViewStopped() {
        AppController.getInstance().stopRinging(null);
    }

    private static void runOnMain(Runnable task) {
        if (instance != null) {
            instance.mainHandler.post(task);
        }
    }

    private static void showInitEvent(final String action) {
        runOnMain(() -> {
            MainActivity main = MainActivity.getInstance();
            if (main != null) {
                main.handleInitEvent(action);
            }
        });
    }

    private static void showConnection(final String message, final PresenceLevel level) {
        runOnMain(() -> {
            MainActivity main = MainActivity.getInstance();
            if (main != null && !main.isDestroyed()) {
                main.updateConnectionStatus(message, level, false);
            }
        });
    }

    private void copyAccount(MOCA_LOGIN_USER user) {
        AccountInfo account = MainActivity.accountInfo;
        // The status message is the one the server gave this account (onProfileInfoChanged), not the login's: that is
        // the stored record's status column, which the SDK fills with the user id.
        if (!TextUtils.equals(account.mobileNo, user.mobileNo)) {
            account.statusMsg = "";
        }
        account.mobileNo = user.mobileNo;
        account.displayName = TextUtils.isEmpty(user.displayName) ? user.mobileNo : user.displayName;
        account.domain = user.domain;
        account.email = user.email;
        account.time = user.time;
        account.IsActive = user.IsActive;
        account.presence = user.presence;
        // The location feature and its map (the main menu's map, the profile's "show me on map").
        account.locationServicesOn = user.locationServicesOn;
        account.mapUrl = user.mapUrl;
        account.staticMapUrl = user.staticMapUrl;
        // The whiteboard page is loaded from the address the server gave at login.
        account.wbUrl = user.wbUrl;
        // The recording rights: the call view offers Record by them.
        account.meetingRecordingOn = user.meetingRecordingOn;
        account.p2pRecordingOn = user.p2pRecordingOn;
        // The "start with chats" setting is stored with the settings and read from the account.
        if (SettingsManager.getInstance() != null && SettingsManager.getInstance().getPrefs() != null) {
            account.startWithChatView = SettingsManager.getInstance().getPrefs().general.startWithChatView;
        }
    }

    /** The SDK stores each account that signs in on this device; the "Login as" list shows it from then on. */
    private synchronized void rememberAccount(MOCA_LOGIN_USER user) {
        for (AccountInfo account : accounts) {
            if (account.mobileNo.equals(user.mobileNo)) {
                return;
            }
        }
        accounts.add(new AccountInfo(user));
    }

    // ---------------------------------------------------------------- account and registration

    @Override
    public void onInitializePreparing(MOCA_LOGIN_USER user) {
        // A stored login is being restored: the app shows that account while the SDK signs in.
        copyAccount(user);
        loginState = RegistrationState.LoggedIn;
    }

    @Override
    public void onInitialized(MOCA_STATUS_CODE status, MOCA_LOGIN_USER user) {
        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK && user != null && !TextUtils.isEmpty(user.mobileNo)) {
            copyAccount(user);
            showInitEvent("onInitialized");
            return;
        }
        runOnMain(() -> {
            if (RegistrationFragment.isActive()) {
                RegistrationFragment.getInstance().updateRegistrationState(status, true, user);
            }
        });
    }

    @Override
    public void onUserLoggedIn(MOCA_LOGIN_USER user) {
        loginFailed = false;
        registered = true;
        retryCount = 0;
        loginState = RegistrationState.LoggedIn;
        registrationState = RegistrationState.Registered;
        copyAccount(user);
        rememberAccount(user);
        MainActivity.accountInfo.IsActive = true;
        // The map publishes the account's location only while it is registered.
        MainActivity.accountInfo.isRegistered = true;
        AppPrefs.startSession();
        AppPrefs.savePreviousUsername(user.mobileNo);
        showConnection("onUserLoggedIn", PresenceLevel.UserActive);
        showInitEvent("onUserLoggedIn");
        // The account's profile (voicemail, PSTN, extension) comes back in onProfileDetails.
        Moca.instance().getProfileDetails();
    }

    @Override
    public void onLoginFailure(MOCA_LOGIN_USER user, String reason) {
        loginFailed = true;
        registered = false;
        runOnMain(() -> RegistrationFragment.notifyLoginMessage(reason));
    }

    @Override
    public void onUserUnregistered(boolean isSuccess, String token) {
        if (!isSuccess) {
            return;
        }
        registered = false;
        loginState = RegistrationState.None;
        registrationState = RegistrationState.None;
        MainActivity.accountInfo.IsActive = false;
        MainActivity.accountInfo.isRegistered = false;
        AppController.getInstance().notifyUnregistered();
        if (!ChatHelper.logoutRequested) {
            // Not a logout (that closes the app): the account was deleted (Settings, "Delete
            // Account"), and the sign-in form comes back saying so.
            AccountInfo deleted = new AccountInfo(MainActivity.accountInfo);
            runOnMain(() -> RegistrationFragment.showStatusMessage(deleted.displayName + "(" + deleted.mobileNo + ") account has been deleted"));
        }
    }

    @Override
    public void onLicenseExpired(String token) {
        runOnMain(RegistrationFragment::notifyLicenseExpired);
    }

    @Override
    public void onCertVerifyStatus(boolean status, String servername) {
        if (!status) {
            runOnMain(RegistrationFragment::notifyCertificateError);
        }
    }

    @Override
    public void onNetworkStatus(boolean isSuccess, String token) {
        connected = isSuccess;
        MainActivity.connected = isSuccess;
        if (!isSuccess) {
            registered = false;
            MainActivity.accountInfo.isRegistered = false;
        }
        showConnection(token, isSuccess ? PresenceLevel.Connected : PresenceLevel.NotConnected);
        runOnMain(() -> {
            if (RegistrationFragment.isActive()) {
                RegistrationFragment.getInstance().updateUi(isSuccess, 0);
            }
            AppController.getInstance().updateNetworkStatus(isSuccess ? "networkrestored" : "networklost");
        });
    }

    @Override
    public synchronized void onSDKConnected(boolean isConnected, List<MOCA_LOGIN_USER> loginUserDetail) {
        connected = isConnected;
        accounts.clear();
        if (loginUserDetail != null) {
            for (MOCA_LOGIN_USER user : loginUserDetail) {
                accounts.add(new AccountInfo(user));
            }
        }
    }

    @Override
    public void onReconnect(String user, boolean reconnected, String failReason) {
        if (reconnected) {
            retryCount = 0;
            return;
        }
        retryCount++;
        showConnection(failReason, PresenceLevel.UserInActive);
    }

    @Override
    public void onRestStatus(boolean status, String information) {
        showConnection(information, status ? PresenceLevel.RestActive : PresenceLevel.RestNotActive);
    }

    @Override
    public void onDebugInfo(DebugInfo debugInfo) {
        if (debugInfo != null) {
            debugInfos.put(debugInfo.type, debugInfo);
        }
    }

    @Override
    public void onForgetPassword(boolean statusCode) {
        // The server's answer to InputFragment's forgot-password request.
        ToastHelper.showToastWithDuration(statusCode ? LanguageManager.getLocalized("", "Check your e-mail to reset your password")
                : LanguageManager.getLocalized("T90", "Unable to process"), Toast.LENGTH_LONG);
    }

    @Override
    public void onChangePassword(boolean statusCode) {
        // The server's answer to InputFragment's change-password request (the form has closed).
        ToastHelper.showToastWithDuration(statusCode ? LanguageManager.getLocalized("", "Password changed")
                : LanguageManager.getLocalized("", "Unable to change password"), Toast.LENGTH_LONG);
    }

    @Override
    public void onDeviceToken(boolean result, String description) {
        // A logout deletes the push token first (CallHelper's "Are you sure?"); the logout goes on
        // once the server has done so, and its progress dialog waits for that.
        if ("delete".equals(description) && ChatHelper.logoutRequested) {
            runOnMain(() -> {
                if (result) {
                    CallHelper.logout(false);
                } else {
                    ToastHelper.showToastWithDuration(LanguageManager.getLocalized("W107", "Unable to process. Try again later"), -1);
                    CallHelper.dismissProgressDialog();
                }
            });
        }
    }

    @Override
    public void onServerTime(long life, long sysTime, long keepAlive) {
    }

    @Override
    public void onServerInfo(String algorithm, String relayIp, String ip) {
    }

    /**
     * The server no longer supports this version (the SDK tells only then) and does not connect
     * it: the out-of-date screen offers the download.
     */
    @Override
    public void onLatestClientInfo(String recordingId, String version, String platform, String url, String minVersion) {
        runOnMain(() -> {
            if (MainActivity.getInstance() != null && MainActivity.currentScreen != ChatHelper.ScreenType.AppOutOfDate) {
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.AppOutOfDate);
            }
        });
    }

    /**
     * The account's registered devices as the server lists them, for the profile and the
     * settings' device list.
     */
    @Override
    public void onActiveDevices(final String requestId, final List<MOCA_DEVICE_INFO> deviceList, int totalDevices) {
        runOnMain(() -> {
            AppController.getInstance().setDevices(requestId, deviceList);
            if (SettingsFragment.isShowingCategory(ChatHelper.SettingsKey.Account_ActiveDevices)) {
                SettingsFragment.getInstance().refreshSettingsList();
            }
        });
    }

    @Override
    public void onProfileDetails(MocaSettings.ProfileDetail result) {
        runOnMain(() -> {
            boolean pstnChanged = MainActivity.accountInfo.profile.isPstnEnabled != result.isPstnEnabled;
            MainActivity.accountInfo.profile.set(result);
            // The deposit row shows the server's value from the start, not only after a change.
            SettingsManager.getInstance().getPrefs().voicemailDeposit = result.isDepositVoicemailEnabled;
            // The Contacts tab shows its Domain / Personal / Device bar by the PSTN right: drawn before the right came, it is drawn again.
            if (pstnChanged && ContactsFragment.isActive()) {
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Contacts);
            }
        });
    }

    /**
     * The account's own presence and status message, as the server has them, reach the profile
     * and status screens.
     */
    @Override
    public void onProfileInfoChanged(String fromMe, final MOCA_USER_PRESENCE presence, final String statusMsg) {
        runOnMain(() -> {
            MainActivity.accountInfo.presence = presence;
            if (statusMsg != null) {
                MainActivity.accountInfo.statusMsg = statusMsg;
            }
            // The presence picked on the sign-in form goes to the server once, with the status message the server told
            // the account at sign-in; its answer comes back here.
            if (ChatHelper.lastPresence != null) {
                Moca.instance().setProfileInfo(ChatHelper.lastPresence, MainActivity.accountInfo.statusMsg);
                ChatHelper.lastPresence = null;
            }
            if (ProfileActivity.isActive()) {
                ProfileActivity.getInstance().refreshProfile(false);
            }
            if (StatusFragment.isFragmentActive()) {
                StatusFragment.getInstance().restoreStatusMessage();
            }
        });
    }

    @Override
    public void onProfilePictureChanged(boolean success, String path) {
        runOnMain(() -> {
            if (ProfileActivity.isActive()) {
                ProfileActivity.getInstance().refreshProfile(true);
            }
        });
    }

    @Override
    public void onReceivedUserStatus(String statusMsg, String userStatus) {
    }

    @Override
    public void onReceivedPrivacyStatus(boolean isSuccess, MocaSettings.MOCA_PRIVACY privacy) {
    }

    @Override
    public void onReceivedUiFeatureMsg(boolean success, String msg, String fromUser, String param2) {
        // Another device of this account logs this one out (or all but itself).
        if (success && msg != null && AppUtils.decodeBase64(msg).contains("<logout>")) {
            runOnMain(() -> CallHelper.checkRemoteLogin(msg));
        } else if (success && msg != null && AppUtils.decodeBase64(msg).contains("<playtone>")) {
            runOnMain(() -> CallHelper.playRemoteTone(msg));
        }
    }

    @Override
    public void onErrorOccurred(String operation, int status, String detail) {
    }

    @Override
    public void onServerNotify(String status, String message, String id) {
        // A notice the server holds for the account reaches the inbox as a pushed one does.
        FcmMessage notice = new FcmMessage();
        if (notice.parseXml("<fcm><type>servernotify</type><callid>" + id + "</callid><msg>" + AppUtils.encodeBase64(message, true) + "</msg></fcm>")) {
            notice.setTimestamp(System.currentTimeMillis());
            runOnMain(() -> AppController.getInstance().addServerNotificationAndRefresh("live", notice));
        }
    }

    @Override
    public void onCheckUsers(String value, List<String> userMap, List<String> verifiedUserMap) {
    }

    @Override
    public void onPredefinedUiText(List<String> textList) {
    }

    // ---------------------------------------------------------------- contacts and groups

    @Override
    public void onContactList(List<MOCA_CONTACT> contactInfo, List<MOCA_CONTACT> groupInfo) {
        List<Contact> contacts = new ArrayList<>();
        if (contactInfo != null) {
            for (MOCA_CONTACT contact : contactInfo) {
                contacts.add(new Contact(contact));
            }
        }
        AppController.getInstance().setContacts(contacts);
        runOnMain(() -> {
            if (ContactsFragment.getInstance() != null) {
                ContactsFragment.getInstance().refreshContacts(true);
            }
        });
    }

    @Override
    public void onGroupContactList(List<MOCA_GROUP_CONTACT> groupContacts) {
        List<GroupInfo> groups = new ArrayList<>();
        if (groupContacts != null) {
            for (MOCA_GROUP_CONTACT group : groupContacts) {
                groups.add(new GroupInfo(group));
            }
        }
        AppController.getInstance().setGroups(groups);
        runOnMain(() -> {
            if (ContactsFragment.getInstance() != null) {
                ContactsFragment.getInstance().refreshContacts(true);
            }
        });
    }

    @Override
    public void onContact(MOCA_CONTACT contactInfo, String token2) {
    }

    @Override
    public void onContactInvited(boolean invitationSent, String contactNumber) {
    }

    /** A contact's picture arrived or was removed: his contact keeps its path, and his contacts row, chat row and open profile show it. */
    @Override
    public void onReceivedContactPicture(String userEmail, String urlToLoadIt) {
        runOnMain(() -> {
            Contact contact = AppController.getInstance().findContact(userEmail);
            if (contact != null) {
                contact.picturePath = urlToLoadIt;
            }
            if (ContactsFragment.getInstance() != null) {
                ContactsFragment.getInstance().refreshContacts(true);
            }
            if (ChatsFragment.getInstance() != null) {
                ChatsFragment.getInstance().onChatUpdate(null, userEmail, "picreceive");
            }
            BuddyProfileActivity.onBuddyChanged(null, userEmail, "picreceive");
        });
    }

    /**
     * A group this account is in was created. One this account owns (it asked for it) opens its
     * chat: the contacts picker opened it under the name asked for, before the server gave the
     * group its id.
     */
    @Override
    public void onCreatedGroup(boolean success, String groupName, String groupId) {
        runOnMain(() -> {
            GroupInfo group = AppController.getInstance().findGroup(groupId);
            if (success && group != null && group.isOwner() && MainActivity.getInstance() != null) {
                // The group name form is done with: back from the chat leads past it.
                MainActivity.getInstance().removeScreenCallback(ChatHelper.ScreenType.Input);
                MainActivity.getInstance().openChat(AppController.toGroupKey(groupId));
            }
        });
    }

    @Override
    public void onDeletedGroup(boolean success, String groupId, String groupName, boolean byServer) {
        groupLeft(success, groupId);
    }

    @Override
    public void onRenamedGroup(boolean isSuccess, String groupId, String groupName) {
        groupChanged(isSuccess, groupId);
    }

    @Override
    public void onChangeGroupRole(String groupId, String contactNo, MOCA_GROUP_ROLE groupRole) {
        groupChanged(true, groupId);
    }

    @Override
    public void onGroupPictureChanged(boolean isSuccess, String groupId, String path) {
        groupChanged(isSuccess, groupId);
    }

    @Override
    public void onChangeGroupStatus(String enable, String groupId, String result) {
        groupChanged("success".equals(result), groupId);
    }

    @Override
    public void onExitedFromGroup(boolean success, String status, String groupId) {
        groupLeft(success, groupId);
    }

    @Override
    public void onContactAddedToGroup(boolean isSuccess, String contactList, String result, String groupId) {
        groupChanged(isSuccess, groupId);
    }

    @Override
    public void onContactDeletedFromGroup(boolean success, String contactNo, String groupId) {
        groupChanged(success, groupId);
    }

    /**
     * A change the server made to a group reaches the group's profile; a refusal is told.
     */
    private static void groupChanged(final boolean success, final String groupId) {
        runOnMain(() -> {
            if (!success) {
                ToastHelper.showToastWithDuration(LanguageManager.getLocalized("W107", "Unable to process. Try again later"), -1);
                return;
            }
            BuddyProfileActivity.onBuddyChanged(groupId, null, "group");
        });
    }

    /**
     * A group deleted or left is dropped from the app's groups.
     */
    private static void groupLeft(final boolean success, final String groupId) {
        if (success) {
            AppController.getInstance().removeGroup(groupId);
        }
        groupChanged(success, groupId);
    }

    @Override
    public void onContactDeleted(boolean success, String contactNo) {
    }

    @Override
    public void onContactInfo(String vm, String capMoviesSettings, String videomail, long enabled) {
    }

    @Override
    public void onContactClientInfo(boolean result, String user, List<MocaSettings.ClientInfo> info) {
    }

    /**
     * A chat was muted or unmuted: the chat list shows its mute icon as the SDK now holds it.
     */
    private void refreshChatList() {
        runOnMain(() -> {
            if (ChatsFragment.isActive()) {
                ChatsFragment.getInstance().refreshChatList();
            }
        });
    }

    @Override
    public void onContactMuted(boolean success, String itemBinding, MocaSettings.MOCA_NOTIFICATIONS notifications) {
        refreshChatList();
        runOnMain(() -> BuddyProfileActivity.onBuddyChanged(null, itemBinding, "mute"));
    }

    @Override
    public void onGroupMuted(boolean success, String mutedRegistrationList, MocaSettings.MOCA_NOTIFICATIONS notifications) {
        refreshChatList();
        runOnMain(() -> BuddyProfileActivity.onBuddyChanged(mutedRegistrationList, null, "mute"));
    }

    @Override
    public void onContactBlocked(boolean success, String contactNo, boolean blockUser) {
        blockChanged(success, contactNo, true);
    }

    @Override
    public void onContactUnblocked(boolean success, String contactNo, boolean blockUser) {
        blockChanged(success, contactNo, false);
    }

    /**
     * A contact the server blocked or unblocked is marked so in the app and on the screens that
     * show it; a refusal is told.
     */
    private static void blockChanged(final boolean success, final String contactNo, final boolean blocked) {
        runOnMain(() -> {
            if (!success) {
                ToastHelper.showToastWithDuration(LanguageManager.getLocalized("W107", "Unable to process. Try again later"), -1);
                return;
            }
            Contact contact = AppController.getInstance().findContact(contactNo);
            if (contact != null) {
                contact.isBlocked = blocked;
            }
            BuddyProfileActivity.onBuddyChanged(null, contactNo, blocked ? "block" : "unblock");
            if (ContactsFragment.getInstance() != null) {
                ContactsFragment.getInstance().refreshContacts(false);
            }
        });
    }

    @Override
    public void onContactAdded(boolean success, String contactNo) {
    }

    @Override
    public void onPersonalContacts(boolean status, List<MocaSettings.PersonalContact> personalContacts) {
        if (status) {
            AppController.getInstance().setPersonalContacts(personalContacts);
            runOnMain(() -> {
                if (ContactsFragment.getInstance() != null) {
                    ContactsFragment.getInstance().refreshContacts(false);
                }
            });
        }
    }

    /**
     * The server's answer to a member's group history change (group, member, "failure" for a
     * refusal) reaches the group as any other change of it does.
     */
    @Override
    public void onReceivedGroupHistory(String groupId, String historyOn, String history) {
        groupChanged(!"failure".equals(history), groupId);
    }

    // ---------------------------------------------------------------- messages

    /**
     * Stores the message, refreshes the chat list and an open chat with its sender, and lets
     * MainActivity decide on the notification.
     */
    private void receiveMessage(MOCA_IM im, final String type) {
        if (im == null) {
            return;
        }
        final ChatMessage message = new ChatMessage(im);
        AppController.getInstance().addMessage(message, true);
        final String contactNo = im.mobileno;
        final String groupId = im.gid;
        runOnMain(() -> {
            if (ChatsFragment.getInstance() != null) {
                ChatsFragment.getInstance().onChatUpdate(groupId, contactNo, "newmsg");
            }
            ChatViewController.updateIfSameContact(false, groupId, contactNo, false);
            // A message in a conference comes to the conference's chat, made the first time.
            CallInfo call = AppController.getInstance().findCall(groupId, groupId);
            if (call != null && call.isConference && AppController.getInstance().findGroup(groupId) == null) {
                AppController.getInstance().createConferenceChat(call, call.displayName);
            }
            MainActivity main = MainActivity.getInstance();
            if (main != null && !main.isDestroyed()) {
                main.handleNotification(im.imId, type, contactNo, groupId, true);
            }
        });
    }

    private void updateMessages(final String contactNo, final String groupId) {
        runOnMain(() -> {
            if (ChatsFragment.getInstance() != null) {
                ChatsFragment.getInstance().onChatUpdate(groupId, contactNo, "update");
            }
            ChatViewController.updateIfSameContact(true, groupId, contactNo, false);
        });
    }

    @Override
    public void onReceivedIM(String kid, String fromUser, MOCA_IM im) {
        receiveMessage(im, "im");
    }

    @Override
    public void onReceivedGroupIM(String kid, String fromUser, MOCA_IM im) {
        receiveMessage(im, "gim");
    }

    /**
     * The SDK's report on a message this account sent moves its state: "sending" and "queued"
     * stay as they are, a failure marks it failed, "read" marks it read and any other report
     * (sent, delivered, edited) marks it sent.
     */
    private void updateSentMessage(String status, String contactNo, String groupId, String imId) {
        final Bundle bundle = new Bundle();
        bundle.putString("sent", status.endsWith("failed") || status.endsWith("cancelled") ? "failed"
                : status.equals("sending") || status.equals("queued") ? status : "success");
        bundle.putString("from", MainActivity.accountInfo.mobileNo);
        final AppController.ChatUpdateType type = status.equals("read") ? AppController.ChatUpdateType.Read : AppController.ChatUpdateType.Sent;
        runOnMain(() -> AppController.getInstance().handleMessageUpdate(type,
                AppController.getInstance().resolveChatKey(contactNo, groupId), imId, bundle, true));
        updateMessages(contactNo, groupId);
    }

    @Override
    public void onSentIM(String kid, String toUser, String ts) {
        updateSentMessage(kid, toUser, "", ts);
    }

    @Override
    public void onSentGroupIM(String kid, String toGroup, String ts) {
        updateSentMessage(kid, "", toGroup, ts);
    }

    @Override
    public void onReceivedWBIM(String wbid, String fromUser, String toUser, MOCA_IM im) {
        runOnMain(() -> WhiteboardFragment.onWbImReceived(wbid, im));
    }

    @Override
    public void onReceivedGroupWBIM(String wbid, String fromUser, String toGroup, MOCA_IM im) {
        runOnMain(() -> WhiteboardFragment.onWbImReceived(wbid, im));
    }

    /**
     * The message with that id in the chats the app holds, or null. The SDK's edit, recall and
     * delete events name it by id, not always with its chat.
     */
    private static ChatMessage findMessage(String imId) {
        for (ChatHelper.Conversation chat : AppController.getInstance().getChatList(false)) {
            ChatMessage message = AppController.getInstance().findMessage(chat.contactKey, chat.groupId, imId);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    /**
     * An edited message shows its new text, marked edited.
     */
    private void editMessage(MOCA_IM im) {
        runOnMain(() -> {
            ChatMessage message = findMessage(im.imId);
            if (message != null) {
                ChatMessage edited = new ChatMessage(im);
                message.text = edited.text;
                message.rawText = edited.rawText;
                message.isEdited = true;
                updateMessages(message.senderNumber, message.groupId);
            }
        });
    }

    @Override
    public void onReceivedEditIM(String newKid, String fromUser, MOCA_IM im) {
        editMessage(im);
    }

    @Override
    public void onReceivedGroupEditIM(String newKid, String fromUser, MOCA_IM im) {
        editMessage(im);
    }

    /**
     * A recalled message keeps its place in the chat, with the text that tells it was deleted.
     */
    @Override
    public void onReceivedRecallIM(String kid, String fromUser, String toGroup, String ts) {
        runOnMain(() -> {
            ChatMessage message = findMessage(kid);
            if (message != null) {
                message.isRecalled = true;
                message.refreshDeletedState();
                message.rawText = message.text;
                updateMessages(message.senderNumber, message.groupId);
            }
        });
    }

    /**
     * A deleted message leaves its chat; AppController redraws the screens that show it.
     */
    private void deleteMessage(String imId) {
        runOnMain(() -> {
            ChatMessage message = findMessage(imId);
            if (message != null) {
                List<String> ids = new ArrayList<>();
                ids.add(imId);
                AppController.getInstance().removeChatRow(AppController.getInstance().resolveChatKey(message.senderNumber, message.groupId), ids);
            }
        });
    }

    @Override
    public void onReceivedDeleteIM(boolean myDelete, String from, String messageId) {
        deleteMessage(messageId);
    }

    @Override
    public void onReceivedGroupDeleteIM(boolean myDelete, String from, String messageId) {
        deleteMessage(messageId);
    }

    /**
     * A peer read a message of this account: it turns read (in a group, once per reader).
     */
    private void readByPeer(String chatKey, String imId, String reader) {
        final Bundle bundle = new Bundle();
        bundle.putString("from", reader);
        runOnMain(() -> AppController.getInstance().handleMessageUpdate(AppController.ChatUpdateType.Read, chatKey, imId, bundle, true));
    }

    /**
     * This account's read receipts went out: the messages turn read and the chat's unread count
     * is taken again from the SDK.
     */
    private void readHere(String chatKey, List<String> imIds) {
        final List<String> ids = new ArrayList<>(imIds);
        runOnMain(() -> AppController.getInstance().updateChatMessageStatus(AppController.ChatUpdateType.Read, chatKey, ids, true));
    }

    @Override
    public void onReceivedIMRead(String kid, String fromUser, boolean isRead) {
        readByPeer(fromUser, kid, fromUser);
    }

    @Override
    public void onReceivedGroupIMRead(String kid, String fromUser, String toGroup, boolean isRead) {
        readByPeer(AppController.toGroupKey(toGroup), kid, fromUser);
    }

    @Override
    public void onReceivedIMsRead(String kid, List<String> kids, boolean isRead) {
        readHere(kid, kids);
    }

    @Override
    public void onReceivedGroupIMsRead(String kid, List<String> kids, boolean isRead) {
        readHere(AppController.toGroupKey(kid), kids);
    }

    @Override
    public void onReceivedMediaRead(String fromUser, String toUser, boolean isRead) {
    }

    @Override
    public void onReceivedGroupMediaRead(String fromUser, String toGroup, String ts, boolean isRead) {
    }

    /**
     * The server confirmed a star or its removal: the message shows it, and an open starred list
     * is asked for again.
     */
    private void starMessage(String chatKey, String imId, boolean star) {
        final Bundle bundle = new Bundle();
        bundle.putBoolean("star", star);
        runOnMain(() -> AppController.getInstance().handleMessageUpdate(AppController.ChatUpdateType.Star, chatKey, imId, bundle, true));
    }

    @Override
    public void onStarIM(boolean isStar, String kid, String fromUser, String toUser) {
        starMessage(MainActivity.isOwnUser(fromUser) ? toUser : fromUser, kid, isStar);
    }

    @Override
    public void onStarGroupIM(boolean isStar, String kid, String fromUser, String toGroup) {
        starMessage(AppController.toGroupKey(toGroup), kid, isStar);
    }

    /**
     * A contact started or stopped typing, in the chat with this account (groupId empty) or in a
     * group: an open chat with them tells it.
     */
    private void showTyping(boolean typing, String fromUser, String groupId) {
        runOnMain(() -> ChatViewController.showTypingStatus(groupId, fromUser, typing));
    }

    @Override
    public void onReceiveIMTypingStatus(boolean typing, String fromUser) {
        showTyping(typing, fromUser, "");
    }

    @Override
    public void onReceiveIMGroupTypingStatus(boolean typing, String fromUser, String groupId) {
        showTyping(typing, fromUser, groupId);
    }

    @Override
    public void onReceivedReviewIM(MocaSettings.ReviewStatus reviewStatus, String shared, String given, String string, String xmlFromJni) {
    }

    @Override
    public void onReceivedLikeDislikeInfo(boolean dislike, String me, String users, String jsondata, boolean myDislike) {
    }

    /**
     * Who likes and dislikes a message, as the server counts them (the first argument tells a
     * failed request): the message and an open chat's counts follow.
     */
    @Override
    public void onReceivedLikeDislikeInfo(boolean dislike, String imId, String fromUser, List<String> dislikes, List<String> likes) {
        if (dislike) {
            return;
        }
        runOnMain(() -> {
            ChatMessage message = findMessage(imId);
            if (message != null) {
                message.likes = new ArrayList<>(likes);
                message.dislikes = new ArrayList<>(dislikes);
                ChatViewController.updateChatView(imId);
            }
        });
    }

    /**
     * A chat was cleared on the server: its messages leave the app, and with them its row.
     */
    private void clearChat(boolean success, String chatKey) {
        if (success) {
            runOnMain(() -> AppController.getInstance().removeChatRow(chatKey, null));
        }
    }

    @Override
    public void onDeleteIMByContact(boolean success, String contact, boolean userEmail) {
        clearChat(success, contact);
    }

    @Override
    public void onDeleteIMByGid(boolean success, String gid, boolean userEmail) {
        clearChat(success, AppController.toGroupKey(gid));
    }

    @Override
    public void onMessageList(List<MOCA_IM> ims) {
        if (ims != null) {
            AppController.getInstance().setRecentMessages(ims);
            updateMessages("", "");
        }
    }

    @Override
    public void onMessageUsers(String username, String chatType, List<String> users) {
    }

    /**
     * A page the SDK loaded. A search of the open chat (asked for as "search" and a time) shows
     * its matches there. Starred messages ("allstarmsg", asked for by the Chats menu and after
     * a star changes) are listed on the starred messages screen, which opens if it is not showing.
     */
    @Override
    public void onPaginationData(String originalRequestedId, int page, int pageSize, String category, String data, List<MOCA_IM> list) {
        if (originalRequestedId != null && originalRequestedId.startsWith("search")) {
            final List<ChatMessage> results = new ArrayList<>();
            for (MOCA_IM im : list) {
                results.add(new ChatMessage(im));
            }
            runOnMain(() -> ChatViewController.onSearchResults(results));
            return;
        }
        // A message of this account that the SDK found still sending past its time comes back failed.
        for (MOCA_IM im : list) {
            if (im.status == MOCA_DIRECTION_STATUS.UiFailed) {
                updateSentMessage("uifailed", im.mobileno, im.gid, im.imId);
            }
        }
        if (category == null || !category.contains("starmsg")) {
            return;
        }
        runOnMain(() -> {
            AppController.getInstance().setRecentMessages(list);
            if (StarredMessagesFragment.isShowing()) {
                StarredMessagesFragment.getInstance().refreshMessages(true);
            } else if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.StarMessages);
            }
        });
    }

    /**
     * A count the SDK took (request id, what was counted, contact or group, count). The starred
     * messages of a contact or group, asked for by its profile, show there and are kept as its
     * last known count.
     */
    @Override
    public void onMessageCount(String total, String chatType, String peerId, int count) {
        if (chatType.contains("starmsg")) {
            AppPrefs.putGlobalString("starmsgcount" + peerId, String.valueOf(count));
            runOnMain(() -> {
                if (BuddyProfileActivity.getInstance() != null) {
                    BuddyProfileActivity.getInstance().updateStarredCount(String.valueOf(count));
                }
            });
        }
    }

    @Override
    public void onFileRequest(String token2, MOCA_IM im) {
    }

    @Override
    public void onFileRequestGroup(String token2, MOCA_IM im) {
    }

    /** A transfer moves on: its bubble's bar shows the bytes done of the total. */
    @Override
    public void onFileTransferStatus(String progress, String totalSize, String fileExtension, String status, long fileSize, long done, String imId) {
        runOnMain(() -> ChatViewController.notifyMessageStatus(imId, done, fileSize));
    }

    /**
     * The transfer of a message's file (group, contact, message id, the file's path) starts, runs,
     * completes or fails (any other state): the bubble shows it, and a completed download opens
     * from the path it was saved at. A presentation's completed upload gives its slide count.
     */
    @Override
    public void onFileStatus(String groupId, String contactNo, String imId, String path, String state, int slide, String kind) {
        runOnMain(() -> {
            ChatMessage message = AppController.getInstance().findMessage(contactNo, groupId, imId);
            if (message == null || message.attachment == null) {
                return;
            }
            boolean completed = "completed".equals(state);
            boolean running = "init".equals(state) || "active".equals(state);
            if (kind.endsWith("thumbnail")) {
                message.attachment.thumbPath = completed ? path : message.attachment.thumbPath;
            } else {
                message.attachment.downloading = running && !message.isMine;
                message.attachment.isComplete = completed;
                message.attachment.status = completed ? "complete" : running ? state : "failed";
                message.attachment.path = completed ? path : message.attachment.path;
                if (completed && message.docShare != null && path.matches(".*slide\\d+\\.png")) {
                    showDocShare(message, path);
                } else if (completed && message.docShare != null) {
                    // The presenter's own upload: the server counted its slides and the presentation went out.
                    message.attachment.slideCount = slide;
                    message.status = ChatHelper.MessageStatus.Sent;
                }
            }
            ChatViewController.updateIfSameContact(false, groupId, contactNo, false);
        });
    }

    @Override
    public void onHttpProgress(String recordingId, String userNameFromBackend, long fileSize, long ignoredData, long speed, boolean success) {
    }

    @Override
    public void onProgressStatus(String received, String startTime, int endTime, int requiredName, boolean i) {
    }

    // ---------------------------------------------------------------- calls

    /**
     * Records the incoming call and lets MainActivity ring and open the call view.
     */
    private void receiveCall(String callId, String from, String displayName, boolean videoCall, boolean group) {
        CallInfo call = AppController.getInstance().createCallSession(from, displayName, true);
        call.sessionId = callId;
        call.callId = callId;
        call.callType = videoCall ? ChatHelper.CallType.Video : ChatHelper.CallType.Audio;
        call.isConference = group;
        AppController.getInstance().addCall(call);
        final String type = group ? (videoCall ? "groupvideo" : "groupaudio") : (videoCall ? "video" : "call");
        runOnMain(() -> {
            MainActivity main = MainActivity.getInstance();
            if (main != null && !main.isDestroyed()) {
                main.handleNotification(callId, type, from, "", true);
            }
        });
    }

    /**
     * Moves the call to the given state (null keeps it) and lets an open call view redraw for
     * the event.
     */
    private void updateCall(final String callId, final ChatHelper.CallState state, final String event) {
        runOnMain(() -> {
            CallInfo call = AppController.getInstance().findCall(callId, callId);
            if (call == null) {
                return;
            }
            if (state != null) {
                call.state = state;
            }
            if (CallViewFragment.isCallActive(callId)) {
                CallViewFragment.getInstance().updateState(event);
            }
        });
    }

    /**
     * The call ended on the other side or in the engine: an open call view shows why (rejected or
     * end) for a moment, then the call leaves the list and the call view, finding it gone, leaves
     * the screen. A call the user hung up is already ending in its call view, which removes it
     * itself.
     */
    private void finishCall(final String callId, final String reason) {
        runOnMain(() -> {
            AppController.getInstance().stopRinging(callId);
            CallInfo call = AppController.getInstance().findCall(callId, callId);
            if (call == null || !call.isActive()) {
                return;
            }
            // A conference that ends before it ran takes no call in: the call it was to take in goes on.
            CallHelper.handleEscalateResult(callId, "failed");
            // An incoming call that ended before it was answered is missed: its bar (with Call
            // Back) replaces the ringing one.
            boolean missed = call.direction == ChatHelper.CallDirection.Incoming && call.state != ChatHelper.CallState.Connected
                    && !"reject".equals(reason);
            call.state = "reject".equals(reason) ? ChatHelper.CallState.Rejected : ChatHelper.CallState.End;
            Runnable remove = () -> {
                AppController.getInstance().removeCall(callId);
                if (CallViewFragment.isCallActive(callId)) {
                    CallViewFragment.getInstance().updateState(reason);
                }
                if (missed && MainActivity.getInstance() != null) {
                    MainActivity.getInstance().showNotificationBar(callId, call.getCallType(), call.number, call.groupId, false);
                }
            };
            if (CallViewFragment.isCallActive(callId)) {
                CallViewFragment.getInstance().updateState(reason);
                mainHandler.postDelayed(remove, 2000);
            } else {
                remove.run();
            }
        });
    }

    @Override
    public void onReceivedCallRequest(String callId, String from, boolean videoCall, String displayName, String calltype) {
        receiveCall(callId, from, displayName, videoCall, false);
    }

    @Override
    public void onReceivedPushCallRequest(String callId, String from, boolean videoCall, String displayName, String calltype) {
        receiveCall(callId, from, displayName, videoCall, false);
    }

    @Override
    public void onReceivedPushConferenceRequest(String callId, String from, boolean videoCall) {
        receiveCall(callId, from, from, videoCall, true);
    }

    @Override
    public void onReceivedConferenceRequest(String callId, String from, String displayName) {
        receiveCall(callId, from, displayName, false, true);
    }

    @Override
    public void onReceivedCallEnd(String callId, String reason) {
        finishCall(callId, reason);
    }

    @Override
    public void onReceivedCallReject(String callId) {
        onReceivedCallEnd(callId, "reject");
    }

    @Override
    public void onReceivedCallTerminated(String callId) {
        onReceivedCallEnd(callId, "terminated");
    }

    @Override
    public void onReceivedConferenceEnded(String callId) {
        onReceivedCallEnd(callId, "ended");
    }

    @Override
    public void onReceivedConferenceReject(String callId) {
        onReceivedCallEnd(callId, "reject");
    }

    @Override
    public void onReceivedCallFailed(String callId, String reason) {
        onReceivedCallEnd(callId, reason);
    }

    @Override
    public void onReceivedCallAccepted(String callId) {
        AppController.getInstance().stopRinging(callId);
    }

    @Override
    public void onReceivedCallConnected(String callId, boolean videoCall) {
        AppController.getInstance().stopRinging(callId);
        updateCall(callId, ChatHelper.CallState.Connected, "connected");
    }

    @Override
    public void onReceivedPreCallConnected(String callId, boolean videoCall) {
    }

    @Override
    public void onReceivedCallRetrying(String callId, String reason) {
        updateCall(callId, null, reason);
    }

    @Override
    public void onReceivedCallTransferring(String callId) {
        runOnMain(() -> {
            CallInfo call = AppController.getInstance().findCall(callId, callId);
            if (call != null) {
                call.isTransferring = true;
            }
        });
        updateCall(callId, null, "transferring");
    }

    @Override
    public void onReceivedCallTransfer(String callId, String from, boolean videoCall, String displayName, String token5, String transferCallId) {
    }

    @Override
    public void onReceivedCallForwardSetting(boolean success, String setting, String forwardTo, String exclusionList) {
    }

    /** The engine held the call (the app's Hold, or a phone call taken) or resumed it: the call view says "hold" meanwhile. */
    @Override
    public void onReceivedUnHold(String callId) {
        changeCall(callId, call -> call.onHold = false);
    }

    @Override
    public void onReceivedHold(String callId) {
        changeCall(callId, call -> call.onHold = true);
    }

    @Override
    public void onReceivedNetworkDropVideo(String callId) {
    }

    @Override
    public void onReceivedNetworkVideoDropped(String callId) {
    }

    /** Video was added to or dropped from a call: the call takes the media and its view redraws. */
    @Override
    public void onReceivedCallVideoAdded(String callId) {
        setCallMedia(callId, ChatHelper.CallType.Video, "Video added");
    }

    @Override
    public void onReceivedCallVideoDropped(String callId) {
        setCallMedia(callId, ChatHelper.CallType.Audio, "Video removed");
    }

    private void setCallMedia(final String callId, final ChatHelper.CallType type, final String event) {
        changeCall(callId, event, call -> call.callType = type);
    }

    private void changeCall(final String callId, final Consumer<CallInfo> change) {
        changeCall(callId, "general", change);
    }

    /**
     * Changes the call as the other side made it, then lets an open call view redraw for the event.
     */
    private void changeCall(final String callId, final String event, final Consumer<CallInfo> change) {
        runOnMain(() -> {
            CallInfo call = AppController.getInstance().findCall(callId, callId);
            if (call != null) {
                change.accept(call);
            }
        });
        updateCall(callId, null, event);
    }

    /** The host muted or unmuted this account in a conference: it stays muted until the host lets it speak. */
    private void mutedByHost(String callId, boolean muted) {
        changeCall(callId, call -> {
            if (call.isConference && call.getLocalParticipant() == null) {
                // The conference lists the others; this account joins its parties to carry the mute.
                call.setParticipantStatus(MainActivity.accountInfo.getLoginId(), "joined");
            }
            ChatHelper.ParticipantEntry self = call.getLocalParticipant();
            if (self != null) {
                self.mutedByHost = muted;
                onConferenceParticipantStatus(callId, self.id, muted ? "muted" : "unmuted", call.hostNumber);
            }
        });
    }

    @Override
    public void onReceivedRemoteUnMute(String callId) {
        mutedByHost(callId, false);
    }

    @Override
    public void onReceivedRemoteMute(String callId) {
        mutedByHost(callId, true);
    }

    /** The other party held the call or took it off hold: the call view says "remote hold" meanwhile. */
    @Override
    public void onReceivedRemoteUnHold(String callId) {
        changeCall(callId, call -> call.remoteHold = false);
    }

    /** The other party paused or resumed its video: the video bar shows it. */
    @Override
    public void onReceivedRemotePause(String callId) {
        changeCall(callId, call -> call.videoQuality = "videopause");
    }

    @Override
    public void onReceivedRemoteHold(String callId) {
        changeCall(callId, call -> call.remoteHold = true);
    }

    @Override
    public void onReceivedRemoteResume(String callId) {
        changeCall(callId, call -> call.videoQuality = "videoresume");
    }

    @Override
    public void onReceivedAddVideo(String callId) {
    }

    @Override
    public void onReceivedDropVideo(String callId) {
    }

    @Override
    public void onReceivedFeccReset(String callId, boolean frontSide) {
    }

    @Override
    public void onReceivedFeccZoom(String callId, float f) {
    }

    @Override
    public void onReceivedMediaQuality(MOCA_MEDIA_QUALITY_INFO quality) {
    }

    /** The conference's video layout changed: the call view takes it and pages by it. */
    @Override
    public void onVideoLayoutInfo(String confId, MocaSettings.VideoLayoutInfo videoLayoutInfo) {
        runOnMain(() -> {
            CallInfo call = AppController.getInstance().findCall(confId, confId);
            if (call != null) {
                call.layoutInfo = videoLayoutInfo;
                if (CallViewFragment.isCallActive(confId)) {
                    CallViewFragment.getInstance().updateReferenceLayout();
                }
            }
        });
    }

    @Override
    public void onCallLog(MocaSettings.MOCA_CALL_LOG callLog) {
        final ChatHelper.CallLogEntry entry = new ChatHelper.CallLogEntry(callLog);
        runOnMain(() -> {
            AppController.getInstance().addCallLogs(true, Collections.singletonList(entry));
            if (CallsFragment2.isActive()) {
                CallsFragment2.getInstance().refresh();
            }
        });
    }

    @Override
    public void onCallLogs(List<MocaSettings.MOCA_CALL_LOG> callLogs) {
        final List<ChatHelper.CallLogEntry> entries = new ArrayList<>();
        for (MocaSettings.MOCA_CALL_LOG log : callLogs) {
            entries.add(new ChatHelper.CallLogEntry(log));
        }
        runOnMain(() -> {
            AppController.getInstance().addCallLogs(false, entries);
            if (CallsFragment2.isActive()) {
                CallsFragment2.getInstance().refresh();
            }
        });
    }

    @Override
    public void onSpecialDialPlans(boolean enabled, List<MocaSettings.SpecialDialPlan> specialDialPlan) {
        AppController.getInstance().setSpecialDialPlans(specialDialPlan);
    }

    @Override
    public void onSpecialDialPlan(String dialPlanId, MocaSettings.SpecialDialPlan plan) {
    }

    // ---------------------------------------------------------------- conferences and meetings

    /**
     * A party of a conference joined (with the call's media), left, was removed, or was muted or
     * unmuted (no party: all of them) by the host ("by"), or muted or unmuted itself (no "by");
     * the conference's parties and the screens that show them follow.
     */
    @Override
    public void onConferenceParticipantStatus(String confId, String user, String status, String by) {
        runOnMain(() -> {
            CallInfo call = AppController.getInstance().findCall(confId, confId);
            if (call == null) {
                return;
            }
            if (status.equals("muted") || status.equals("unmuted")) {
                for (ChatHelper.ParticipantEntry party : call.participants == null ? new ArrayList<ChatHelper.ParticipantEntry>() : call.participants) {
                    if (TextUtils.isEmpty(user) || party.id.equals(user)) {
                        if (TextUtils.isEmpty(by)) {
                            party.audioMuted = status.equals("muted");
                        } else {
                            call.setMuted(party.id, status.equals("muted"));
                        }
                    }
                }
            } else {
                call.setParticipantStatus(user, status);
                if (status.equals("joined")) {
                    call.setMediaType(user, call.isVideo() ? "video" : "audio", true);
                }
            }
            if (ConferencePartyListFragment.isConferenceActive(confId)) {
                ConferencePartyListFragment.getInstance().refreshList("participant", user);
            }
            if (CallViewFragment.isCallActive(confId)) {
                CallViewFragment.getInstance().updateState("general");
            }
        });
    }

    /** This account made moderator (or no longer): it moderates the conference as its owner does. */
    @Override
    public void onConferenceChangeRole(boolean success, String confExten, String partyId) {
        changeCall(confExten, call -> call.isOwnerMode = MainActivity.isOwnUser(partyId) ? success : call.isOwnerMode);
    }

    /** Lecture mode went on or off: the call view marks it and the host's menu offers the other. */
    @Override
    public void onConferenceLectureMode(boolean enabled, String confExten, String partyId) {
        changeCall(confExten, call -> call.lectureMode = enabled);
    }

    /** A party was put in the spotlight (none: it was cleared): the call view names it, the party list offers to clear it. */
    @Override
    public void onConferenceSpotlight(boolean enabled, String confExten, String partyId) {
        changeCall(confExten, call -> {
            call.pinnedParty = enabled ? partyId : "";
            call.spotlightName = enabled ? CallHelper.getDisplayName(partyId) : "";
        });
    }

    /**
     * A party starts or stops presenting its screen: the others are asked to follow it on the
     * screen-share view (as its notification does), and the view closes when it stops.
     */
    @Override
    public void onConferenceSharingNotify(String confExten, String partyId, String status) {
        runOnMain(() -> {
            CallInfo call = AppController.getInstance().findCall(confExten, confExten);
            MainActivity main = MainActivity.getInstance();
            if (call == null || MainActivity.isOwnUser(partyId) || main == null) {
                return;
            }
            boolean on = "on".equals(status);
            call.setMediaType(partyId, "appshare:sharer", on);
            call.screenShareState = on ? ChatHelper.CallState.Incoming : ChatHelper.CallState.End;
            if (on) {
                main.handleNotification(confExten, "ss", partyId, "", true);
            } else if (ScreenShareFragment.isSessionActive(confExten)) {
                ScreenShareFragment.getInstance().refreshView();
            }
        });
    }

    /** This account joined the shared screen: the view shows the page the server gives for it. */
    @Override
    public void onConferenceSharingStatus(String confExten, String partyId, String status, String value) {
        runOnMain(() -> {
            CallInfo call = AppController.getInstance().findCall(confExten, confExten);
            if (call != null && MainActivity.isOwnUser(partyId) && "sharing".equals(status) && !TextUtils.isEmpty(value)) {
                call.joinUrl = value;
                if (ScreenShareFragment.isSessionActive(confExten)) {
                    ScreenShareFragment.getInstance().refreshView();
                }
            }
        });
    }

    /** A party presents a document in a call: its current slide is fetched, and its viewer opens once the slide is here (onFileStatus). */
    @Override
    public void onReceivedPresentationShare(String callId, String shareId, String sharer, int slideCount, int slide, byte[] image) {
        runOnMain(() -> {
            ChatMessage message = findDocShare(shareId);
            if (message != null) {
                message.docShare.mode = slide;
                Moca.instance().downloadFile(shareId, slide);
            }
        });
    }

    /** The doc share message of that id, in whichever chat holds it; null if none. */
    private static ChatMessage findDocShare(String shareId) {
        ChatHelper.Conversation chat = AppController.getInstance().findChat(AppController.getPresenterGroupId(shareId));
        for (ChatMessage message : chat == null ? new ArrayList<ChatMessage>() : chat.messages) {
            if (message.id.equals(shareId) && message.docShare != null) {
                return message;
            }
        }
        return null;
    }

    /**
     * What a document's presenter or a party asks of it: the message's state follows (slide,
     * presenter, the call's control requests), and an open viewer redraws for the event.
     */
    private static void changeDocShare(String shareId, String event, Consumer<ChatMessage> change) {
        runOnMain(() -> {
            ChatMessage message = findDocShare(shareId);
            if (message != null) {
                change.accept(message);
                if (DocShareFragment.isActiveFor(null) && DocShareFragment.isActiveFor(shareId)) {
                    DocShareFragment.getActiveFragment().onShareEvent(event);
                }
            }
        });
    }

    /**
     * A slide of a shared document is here: the message takes it as its picture; an open viewer
     * shows it, and a document presented in a call opens its viewer.
     */
    private static void showDocShare(ChatMessage message, String path) {
        message.attachment.size = new File(path).length();
        try {
            message.attachment.thumbnail = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return;
        }
        CallInfo call = AppController.getInstance().findCall(message.groupId, message.groupId);
        if (DocShareFragment.isActiveFor(null) && DocShareFragment.isActiveFor(message.id)) {
            DocShareFragment.getActiveFragment().onShareEvent("slide");
        } else if (call != null && !message.docShare.presentationJoined) {
            ChatHelper.ShareItem item = AppUtils.buildDocShare(message);
            item.inCall = true;
            call.shareItems.add(item);
            if (!call.features.contains("ds")) {
                call.features.add("ds");
            }
            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.DocShare, item);
        }
    }

    /** A party joined or left a presented document, or its presenter ended it for all (endall): then its open viewer closes. */
    @Override
    public void onPresentationStatus(String shareId, String user, String value, String presenter, String platform) {
        runOnMain(() -> {
            if ("endall".equals(value) && DocShareFragment.isActiveFor(null) && DocShareFragment.isActiveFor(shareId)) {
                MainActivity.getInstance().closeScreen(ChatHelper.ScreenType.DocShare);
            }
        });
    }

    /**
     * The conference runs. Its owner is who started it (an ad hoc conference) or hosts it (a
     * meeting), the call's host; the owner moderates it. A conference started to merge calls
     * takes in their parties; one started to add a party to a call takes the call's place.
     */
    @Override
    public void onConferenceJoined(String confId) {
        runOnMain(() -> {
            CallInfo call = AppController.getInstance().findCall(confId, confId);
            if (call != null) {
                call.isOwnerMode = MainActivity.isOwnUser(call.hostNumber);
                CallHelper.addParticipantsToMergedCall(confId);
                CallHelper.escalateToGroupCall(confId, call.isVideo());
            }
        });
    }

    /** The conference this account joins lists the parties in it, its host among them: the call lists them as joined. */
    @Override
    public void onConferenceJoining(String confId, String joinedUsers) {
        for (String party : TextUtils.split(joinedUsers, ",")) {
            onConferenceParticipantStatus(confId, party, "joined", "");
        }
    }

    /** A party asks for control of a document (its call lists the request), or control passes to it. */
    @Override
    public void onPresentationGrantControl(String shareId, String user, String action, String status, String platform) {
        changeDocShare(shareId, "Reject".equals(action) ? "rejectcontrol" : "grantcontrol", message -> {
            CallInfo call = AppController.getInstance().findCall(message.groupId, message.groupId);
            if ("Request".equals(action) && call != null && !call.requesters.contains(user)) {
                call.requesters.add(user);
            } else if ("Accept".equals(action)) {
                message.docShare.setSharer(user);
            }
        });
    }

    /** The document's owner asks for control back, or takes it. */
    @Override
    public void onPresentationRevokeControl(String shareId, String user, String action, String status, String platform) {
        changeDocShare(shareId, "revokecontrol", message -> {
            if ("Accept".equals(action)) {
                message.docShare.setSharer(user);
            }
        });
    }

    /** The presenter of a document moved to a slide: a viewer follows. */
    @Override
    public void onPresentationMoveToSlide(String shareId, String fromUser, String presenter, int slide) {
        changeDocShare(shareId, "movetoslide", message -> {
            message.docShare.mode = slide;
            message.docShare.setSharer(presenter);
        });
    }

    /** The party a conference presents (its active speaker): the call view's spotlight strip names it, and a tap spotlights it. */
    @Override
    public void onPresenterNotify(String confExten, String partyId, String status, String value) {
        changeCall(confExten, call -> call.setActiveSpeaker(partyId));
    }

    @Override
    public void onReceivedHostNotify(String confExten, String partyId) {
    }

    /**
     * The server's meetings are merged into the app's list, which is saved and shown again.
     */
    @Override
    public void onMeetings(final List<MOCA_SCHEDULE_MEETING> meetingList) {
        runOnMain(() -> {
            for (MOCA_SCHEDULE_MEETING meeting : meetingList) {
                AppController.getInstance().addOrUpdateMeeting(new ChatHelper.MeetingInfo(meeting));
            }
            meetingsChanged();
        });
    }

    /**
     * A meeting someone scheduled with this user joins the list and the calendar.
     */
    @Override
    public void onReceivedScheduleMeeting(final MOCA_SCHEDULE_MEETING scheduleMeetingInfo) {
        runOnMain(() -> {
            ChatHelper.MeetingInfo meeting = new ChatHelper.MeetingInfo(scheduleMeetingInfo);
            AppController.getInstance().addOrUpdateMeeting(meeting);
            AppController.getInstance().syncMeetingToCalendar(meeting);
            meetingsChanged();
        });
    }

    private static void meetingsChanged() {
        AppController.getInstance().saveMeetings();
        if (MeetingsFragment.isActive()) {
            MeetingsFragment.getInstance().loadMeetings(false);
        }
    }

    /**
     * A meeting looked up by its id joins the list. A guest signed in for it joins its call; a
     * meeting link waiting for it opens it.
     */
    @Override
    public void onMeetingInfo(String serverResponse, final MOCA_SCHEDULE_MEETING meeting, String meetingId) {
        if (meeting == null || !"success".equals(serverResponse)) {
            // A meeting link waiting for it tells that it does not exist, as the guest join does.
            if (meetingId != null && meetingId.equals(AppController.getInstance().getCurrentMeetingId())) {
                runOnMain(() -> ToastHelper.showToastWithDuration(LanguageManager.getLocalized("", "Meeting not found"), -1));
            }
            return;
        }
        runOnMain(() -> {
            ChatHelper.MeetingInfo info = new ChatHelper.MeetingInfo(meeting);
            AppController.getInstance().addOrUpdateMeeting(info);
            meetingsChanged();
            if (AppPrefs.isGuestLogin()) {
                CallHelper.joinMeeting(info);
            } else if (meeting.id.equals(AppController.getInstance().getCurrentMeetingId())) {
                AppController.getInstance().joinPendingMeeting();
            }
        });
    }

    /**
     * A deleted or cancelled meeting leaves the list, its reminders and the calendar.
     */
    @Override
    public void onMeetingUpdateInfo(final boolean status, final String type, final String meetingId) {
        if (status && ("deletemeeting".equals(type) || "cancelmeeting".equals(type))) {
            runOnMain(() -> {
                AppController.getInstance().cancelAndRemoveMeeting(meetingId);
                AppController.getInstance().removeMeeting(meetingId);
                meetingsChanged();
            });
        }
    }

    // ---------------------------------------------------------------- voicemail, recordings, status, location

    /** The server took a voicemail's read flag (the one the app sent, the opposite of the old) or its delete: the list follows. */
    @Override
    public void onUpdateVoicemailInfo(boolean status, String fileName, String result) {
        runOnMain(() -> {
            List<ChatHelper.VoicemailInfo> voicemails = AppController.getInstance().getScheduledEvents();
            for (ChatHelper.VoicemailInfo voicemail : voicemails) {
                if (!status || !voicemail.messageId.equals(result)) {
                    continue;
                }
                if (fileName.equals("setvisualvoicemailstatus")) {
                    voicemail.isRead = !voicemail.isRead;
                }
                String state = fileName.equals("deletevisualvoicemail") ? "deleted" : voicemail.isRead ? "read" : "unread";
                VisualVoiceMailFragment fragment = VisualVoiceMailFragment.getInstance();
                if (fragment != null && fragment.getView() != null) {
                    fragment.updateVoiceMailState(result, state);
                } else if (state.equals("deleted")) {
                    voicemails.remove(voicemail);
                }
                return;
            }
        });
    }

    @Override
    public void onUpdateDepositVoicemail(boolean status, boolean enableDisable) {
        if (!status) {
            return;
        }
        runOnMain(() -> {
            SettingsManager.getInstance().getPrefs().voicemailDeposit = enableDisable;
            SettingsManager.getInstance().savePrefs();
            if (SettingsFragment.isSettingsVisible()) {
                SettingsFragment.getInstance().refreshSettingsList();
            }
        });
    }

    /** The server's file of the voicemail asked for: the voicemail screen plays it. */
    @Override
    public void onPlayVoicemail(String username) {
        runOnMain(() -> {
            if (VisualVoiceMailFragment.isActive()) {
                VisualVoiceMailFragment.getInstance().playVoiceMail(username);
            }
        });
    }

    @Override
    public void onVisualVoicemails(boolean status, List<MocaSettings.VisualVoicemail> voicemailList) {
        final List<ChatHelper.VoicemailInfo> voicemails = new ArrayList<>();
        if (voicemailList != null) {
            for (MocaSettings.VisualVoicemail voicemail : voicemailList) {
                voicemails.add(new ChatHelper.VoicemailInfo(voicemail));
            }
        }
        runOnMain(() -> {
            if (status) {
                AppController.getInstance().setScheduledEvents(voicemails);
            }
            VisualVoiceMailFragment fragment = VisualVoiceMailFragment.getInstance();
            if (fragment != null && fragment.getView() != null) {
                fragment.hideProgress();
                fragment.refreshList();
            }
        });
    }

    @Override
    public void onRecording(boolean success, String callId, String action, String sessionId) {
        // The server's answer to a recording action: the call view's recording indicator follows it.
        String event = "recordstart".equals(action) ? "recordstarted" : "recordstop".equals(action) ? "recordstopped"
                : "recordcancel".equals(action) ? "canceled" : null;
        if (success && event != null) {
            updateCall(callId, null, event);
        }
        // A call's recording runs in a conference of its own: once it started, the call moves there.
        if ("recordstart".equals(action)) {
            runOnMain(() -> {
                CallHelper.handleRecordStartResult(callId, success ? "success" : "failed");
                CallInfo call = AppController.getInstance().findCall(callId, callId);
                if (success && call != null) {
                    CallHelper.startRecording(callId, call.isVideo());
                }
            });
        }
    }

    /**
     * A finished recording joins the recordings list. The one this account stopped offers its link
     * to the other parties of its call.
     */
    @Override
    public void onRecording(boolean success, MocaSettings.MOCA_RECORDING recording) {
        runOnMain(() -> {
            AppController.getInstance().addRecording(recording);
            RecordingsFragment fragment = RecordingsFragment.getInstance();
            if (fragment != null && fragment.getView() != null) {
                fragment.loadRecordings();
            }
            CallInfo call = AppController.getInstance().findCall(recording.callId, recording.callId);
            if (call != null && call.callId.equals(CallViewFragment.lastRecordedCallId)) {
                CallViewFragment.lastRecordingUrl = recording.url;
                List<String> parties = new ArrayList<>();
                for (ChatHelper.ParticipantEntry party : call.participants) {
                    if (!MainActivity.isOwnUser(party.id)) {
                        parties.add(party.id);
                    }
                }
                MessageHelper.sendRecordedUrl(parties);
            }
        });
    }

    /** The server deleted a recording: it leaves the recordings list. */
    @Override
    public void onRecordingDelete(boolean success, String recordingId) {
        runOnMain(() -> {
            if (success) {
                AppController.getInstance().removeRecording(recordingId);
            }
            RecordingsFragment fragment = RecordingsFragment.getInstance();
            if (fragment != null && fragment.getView() != null) {
                fragment.loadRecordings();
            }
        });
    }

    @Override
    public void onRecordings(List<MocaSettings.MOCA_RECORDING> recordings) {
        runOnMain(() -> {
            AppController.getInstance().setRecordings(recordings);
            RecordingsFragment fragment = RecordingsFragment.getInstance();
            if (fragment != null && fragment.getView() != null) {
                fragment.loadRecordings();
            }
        });
    }

    /** The server refused a status I posted: it shows as not sent (my status ring, my updates). */
    @Override
    public void onMyStatusUpdate(boolean success, String statusId) {
        runOnMain(() -> {
            ChatHelper.MyStatusItem item = MyStatusHelper.findItem(MainActivity.accountInfo.getLoginId(), statusId);
            if (success || item == null) {
                return;
            }
            item.status = ChatHelper.MessageStatus.Failed;
            if (MyStatusListFragment.isActive()) {
                MyStatusListFragment.getInstance().refreshList(true);
            } else if (MyStatusUpdateListFragment.isActive()) {
                MyStatusUpdateListFragment.getInstance().loadStatuses(null);
            }
        });
    }

    @Override
    public void onMyStatusMutedContacts(List<String> user) {
    }

    @Override
    public void onMyStatusList(List<MOCA_MYSTATUS_INFO> rawData) {
        runOnMain(() -> MyStatusHelper.processStatuses(true, rawData));
    }

    @Override
    public void onReceivedMyStatusList(List<MOCA_MYSTATUS_INFO> rawData) {
        runOnMain(() -> MyStatusHelper.processStatuses(false, rawData));
    }

    @Override
    public void onReceivedMyStatusDelete(boolean success, String owner, String statusId) {
        if (success) {
            runOnMain(() -> MyStatusHelper.removeStatus(owner, statusId));
        }
    }

    @Override
    public void onReceivedMyStatusViewDetails(boolean isDeleteSuccessful, MOCA_MYSTATUS_INFO status) {
    }

    /** A contact viewed one of my statuses: he joins its viewers, which my updates count. */
    @Override
    public void onReceivedMyStatusViewCount(boolean useLegacyStreaming, String viewer, String statusId, int count) {
        addToMyStatus(statusId, viewer, 0);
    }

    /** A contact liked (disliked) one of my statuses: he joins its likes (dislikes), which my updates count. */
    @Override
    public void onReceivedMyStatusLikeDislikeInfo(boolean dislike, String statusId, String viewer, String jsondata, String count) {
        addToMyStatus(statusId, viewer, dislike ? 2 : 1);
    }

    /** Adds the contact to the viewers (0), likes (1) or dislikes (2) of my status statusId. */
    private static void addToMyStatus(String statusId, String fromUserId, int list) {
        runOnMain(() -> {
            ChatHelper.MyStatusItem item = MyStatusHelper.findItem(MainActivity.accountInfo.getLoginId(), statusId);
            if (item == null) {
                return;
            }
            ChatHelper.MediaInfo viewer = new ChatHelper.MediaInfo(fromUserId);
            viewer.name = CallHelper.getDisplayName(fromUserId);
            viewer.timestamp = System.currentTimeMillis();
            viewer.dateText = MyStatusHelper.formatTimestamp(viewer.timestamp);
            (list == 0 ? item.getViewers() : list == 1 ? item.getReactions() : item.getReplies()).put(fromUserId, viewer);
            if (MyStatusUpdateListFragment.isActive()) {
                MyStatusUpdateListFragment.getInstance().loadStatuses(null);
            }
        });
    }

    @Override
    public void onLocation(MocaSettings.MOCA_LOCATION location) {
    }

    @Override
    public void onLocations(List<MocaSettings.MOCA_LOCATION> locationList) {
        AppController.getInstance().addLocations(locationList);
    }
}
