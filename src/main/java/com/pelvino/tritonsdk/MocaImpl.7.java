package com.pelvino.tritonsdk;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State, account and configuration are static, so every instance shares them. Per-instance data
 * covers the listener, the database, pending FCM data and the login flags.
 */
final class MocaImpl extends Moca {

    protected static boolean initialized;
    protected static MocaSDKInterface sdkInterface;
    protected static MOCA_STATE state;
    protected static MocaImplCB callback;
    protected static Context context;
    protected static MocaCommon.UserProfile account;
    protected static MocaSettings.ProfileDetail profileDetail;
    protected static MocaEngineState featureFlags;
    protected static String appName;
    protected static String domain;
    protected static boolean rest2Enabled;
    protected static int clientVersionCode;
    protected static String clientVersionName;
    protected static Handler handler;
    protected static boolean paginationEnabled;
    public AudioRouter sessionHelper;
    protected OnMocaListener listener = null;
    private final List<MOCA_FCM_INFO> pendingFcmInfo;
    private DatabaseManager database;
    private boolean isLoginPending;
    private boolean active;
    protected boolean autoPaginationEnabled;
    private final Runnable pollTask;

    @Override
    public synchronized MOCA_STATUS_CODE feccZoomInOut(String imi, float zoomLevel) {
        if (MocaImpl.state != MOCA_STATE.MOCA_STATE_ACTIVATED || !MocaImpl.account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        CallSession session = SessionRegistry.findChannel(imi);

        if (session == null || !session.isActive() || !session.hasVideo()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // An unchanged zoom level is reported as a failure and nothing is sent. A new level is
        // stored in session.volume before sending, so it is kept even if the send fails.
        if (session.volume == zoomLevel) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        session.volume = zoomLevel;
        return MocaMessageBuilder.sendFeccToUser(imi, session.getRemoteUri(), zoomLevel);
    }

    @Override
    public synchronized MOCA_STATUS_CODE finalize(String sdkFinalizeMessages) {
        cancelPaginationRequest("killed");
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public synchronized MOCA_STATUS_CODE flipCamera(String uriOrImi) {
        if (MocaImpl.state != MOCA_STATE.MOCA_STATE_ACTIVATED || !MocaImpl.account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        CallSession session = SessionRegistry.findChannel(uriOrImi);

        if (session == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // The flag is toggled before the stream manager is looked up. It stays toggled when
        // OPERATION_FAILED is returned.
        session.audioEnabled = !session.audioEnabled;

        VideoStreamManager manager = VideoStreamManager.findInstance(uriOrImi);

        if (manager != null) {
            if (manager.setFrontFacing(session.audioEnabled)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            }
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    @Override
    public synchronized MOCA_STATUS_CODE forgetPassword(String emailOrUsername, String emailAddress) {
        // At least one argument must be non-empty. Nulls become empty strings, and both values are
        // trimmed only after this check.
        if (TextUtils.isEmpty(emailOrUsername) && TextUtils.isEmpty(emailAddress)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        String id = emailOrUsername != null ? emailOrUsername : "";
        String email = emailAddress != null ? emailAddress : "";
        
        id = id.trim();
        email = email.trim();

        String url;

        // The first tenant matches any domain containing its name. The second matches only an
        // exact domain, and every other domain uses the default endpoint.
        if (domain.contains("tenant-a.example")) {
            url = "https://web.tenant-a.example/rest/ForgotPassword.php";
        } else if (domain.equals("tenant-b.example")) {
            url = "https://portal.tenant-b.example/rest/ForgotPassword.php";
        } else {
            url = "https://api.vendor.example/rest/ForgotPassword.php";
        }

        RequestTask task = RequestBuilder.buildRequest(RequestType.FORGET_PASSWORD, url, id, email);

        // Unlike the REST paths below, this reports failure when the queue refuses the task.
        if (RequestQueue.getInstance().enqueue(task)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    /**
     * Rows are listed by display name. The result is never null, only possibly empty.
     */
    protected synchronized ArrayList<MOCA_LOGIN_USER> getLoggedInUsers() {
        ArrayList<MOCA_LOGIN_USER> users = new ArrayList<>();
        List<MessageHelper.AccountRecord> cursor = UserTable.getInstance().listByColumn(UserTable.UserColumn.DisplayName);

        if (cursor != null && cursor.size() != 0) {
            for (MessageHelper.AccountRecord record : cursor) {
                users.add(new MOCA_LOGIN_USER(record));
            }
        }

        return users;
    }

    /**
     * Returns an empty list when nothing is blocked.
     */
    @Override
    public List<MOCA_CONTACT> getBlockedContacts() {
        List<MOCA_CONTACT> contacts = new ArrayList<>();

        List<MessageHelper.ContactRecord> blocked = ContactDatabase.getInstance().getContactsByBlocked(true);

        if (blocked.size() == 0) {
            return contacts;
        }

        for (MessageHelper.ContactRecord c : blocked) {
            contacts.add(new MOCA_CONTACT(c));
        }

        return contacts;
    }

    @Override
    public synchronized MOCA_STATUS_CODE getCallLogs() {
        if (MocaImpl.state != MOCA_STATE.MOCA_STATE_ACTIVATED || !MocaImpl.account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // On the REST path the task is enqueued and OK is returned whatever enqueue reports.
        if (rest2Enabled) {
            RequestTask task = RequestBuilder.buildRequest(RequestType.CALL_LOGS);
            RequestQueue.getInstance().enqueue(task);
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        return MocaMessageBuilder.sendGetAllCallLogs();
    }

    @Override
    public synchronized MOCA_STATUS_CODE getContactClientInfo(String username) {
        // not supported
        return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED;
    }

    @Override
    public synchronized String getContactPicture(String username, boolean fromServer) {
        MessageHelper.ContactRecord contact = ContactDatabase.getInstance().getContact(username);

        // Blocking in either direction hides the picture.
        if (contact == null || contact.isBlocked || contact.iAmBlocked) {
            return null;
        }

        if (fromServer) {
            if (account.isAvailable()) {
                MocaMessageBuilder.sendCustomPicture(username, false);
            }
        }

        // Prefers the downloaded file if it is readable. Otherwise it falls back to the custom
        // picture path.
        if (FtFileUtils.isReadableFile(contact.downloadPath)) {
            return contact.downloadPath;
        }

        return FtFileUtils.getCustomPicBPath(username, true);
    }

    /**
     * Returns an empty list when the group has no members.
     */
    @Override
    public List<MOCA_GROUP_CONTACT> getContactsByGroupId(String groupId) {
        List<MessageHelper.GroupRecord> entries = GroupMemberDao.getInstance().findByGroup(groupId);
        List<MOCA_GROUP_CONTACT> contacts = new ArrayList<>();

        if (entries.size() == 0) {
            return contacts;
        }

        for (MessageHelper.GroupRecord entry : entries) {
            contacts.add(new MOCA_GROUP_CONTACT(entry));
        }

        return contacts;
    }

    @Override
    public synchronized MOCA_STATUS_CODE getContactsLocation() {
        if (MocaImpl.state != MOCA_STATE.MOCA_STATE_ACTIVATED || !MocaImpl.account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (rest2Enabled) {
            RequestTask task = RequestBuilder.buildRequest(RequestType.GET_CONTACTS_LOCATION_REST);
            RequestQueue.getInstance().enqueue(task);
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        return MocaMessageBuilder.sendGetContactLocation();
    }

    @Override
    public long getDatabaseSize() {
        return DatabaseManager.getDatabaseSize();
    }

    @Override
    public String getDatabaseVersion() {
        return SdkDatabaseUtil.getCipherVersion(null, null);
    }

    @Override
    public synchronized String getGroupPicture(String groupId, boolean fromServer) {
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }

        int length = groupId.length();

        // Group ids longer than 10 characters are rejected before any lookup.
        if (length > 10) {
            return null;
        }

        MessageHelper.GroupContactRecord record = GroupDao.getInstance().findByGid(groupId);

        if (record == null || record.isDeleted) {
            return null;
        }

        // The server request is fire-and-forget. The local path is returned whether or not the
        // file exists yet.
        if (fromServer) {
            if (account.isAvailable()) {
                MocaMessageBuilder.sendGroupPicture(groupId, false);
            }
        }

        return FtFileUtils.getCustomPicGPath(groupId, true);
    }

    @Override
    public synchronized MOCA_STATUS_CODE getLikeDislikeMessages(String imId) {
        if (MocaImpl.state != MOCA_STATE.MOCA_STATE_ACTIVATED || !MocaImpl.account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        if (TextUtils.isEmpty(imId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        return MocaMessageBuilder.sendGetImiLike(imId);
    }

    @Override
    public synchronized MOCA_STATUS_CODE getMeetingInfo(String meetingId) {
        if (MocaImpl.state != MOCA_STATE.MOCA_STATE_ACTIVATED || !MocaImpl.account.isAvailable() || !MocaImpl.featureFlags.registered) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        return MocaMessageBuilder.sendMeetingInfo(meetingId);
    }

    @Override
    public synchronized MOCA_STATUS_CODE getMeetings() {
        if (MocaImpl.state != MOCA_STATE.MOCA_STATE_ACTIVATED || !MocaImpl.account.isAvailable() || !MocaImpl.featureFlags.registered) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        return MocaMessageBuilder.sendMeetingRequest("list", null);
    }

    @Override
    public MOCA_STATE getMocaState() {
        return MocaImpl.state;
    }

    @Override
    public synchronized MocaSettings.MOCA_NOTIFICATIONS getNotifications() {
        return getNotificationSettings(MessageHelper.NotificationTarget.Default, null);
    }

    @Override
    public synchronized MocaSettings.MOCA_NOTIFICATIONS getNotificationsByContactNo(String id) {
        return getNotificationSettings(MessageHelper.NotificationTarget.Contact, id);
    }

    @Override
    public synchronized MocaSettings.MOCA_NOTIFICATIONS getNotificationsByGroupId(String id) {
        return getNotificationSettings(MessageHelper.NotificationTarget.Group, id);
    }

    @Override
    public synchronized MOCA_STATUS_CODE getPersonalContacts() {
        if (MocaImpl.state != MOCA_STATE.MOCA_STATE_ACTIVATED || !MocaImpl.account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        return MocaMessageBuilder.sendGetPersonalContacts();
    }

    @Override
    public synchronized MOCA_STATUS_CODE getProfileDetails() {
        if (MocaImpl.state != MOCA_STATE.MOCA_STATE_ACTIVATED || !MocaImpl.account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        return MocaMessageBuilder.sendProfileDetails();
    }

    @Override
    public String getProfileDisplayName() {
        return MocaImpl.account.avatarUrl;
    }

    @Override
    public synchronized String getProfilePicture(boolean fromServer) {
        if (fromServer) {
            // The server refresh is requested only when activated. The local path is returned in
            // either case.
            if (MocaImpl.state == MOCA_STATE.MOCA_STATE_ACTIVATED && MocaImpl.account.isAvailable()) {
                MocaMessageBuilder.sendCustomPicture(MocaImpl.account.getUserId(), false);
            }
        }

        return FtFileUtils.getCustomPicPath(true);
    }

    @Override
    public synchronized MOCA_STATUS_CODE getRecordings() {
        if (MocaImpl.state != MOCA_STATE.MOCA_STATE_ACTIVATED || !MocaImpl.account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (rest2Enabled) {
            RequestTask task = RequestBuilder.buildRequest(RequestType.GET_ALL_RECORDINGS);
            RequestQueue.getInstance().enqueue(task);
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        return MocaMessageBuilder.sendGetAllRecordings();
    }

    @Override
    public synchronized Map<String, String> getSecureParams(String path) {
        Map<String, String> params = new HashMap<>();

        // Returns an empty map unless the account is busy. The reqinfo entry is added only for
        // paths containing "map".
        if (MocaImpl.account.busy) {
            params.put("username", MocaImpl.account.userId);
            params.put("udid", MocaImpl.account.email);
            params.put("authtoken", RequestBuilder.getAuthToken());

            if (path != null && path.contains("map")) {
                params.put("reqinfo", "true");
            }
        }

        return params;
    }

    @Override
    public synchronized MOCA_STATUS_CODE getSpecialDialPlans() {
        if (MocaImpl.state != MOCA_STATE.MOCA_STATE_ACTIVATED || !MocaImpl.account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        if (rest2Enabled) {
            RequestTask task = RequestBuilder.buildRequest(RequestType.LIST_OF_SPECIAL_DIAL_PLANS);
            RequestQueue.getInstance().enqueue(task);
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        return MocaMessageBuilder.sendListSpecialDialplan();
    }

    @Override
    public synchronized int getUnreadCount(boolean isGroup, String jid) {
        // With auto pagination, counts under 12 come from MessageStore2. A count of 12 or more
        // falls back to MessageStore. For example, 5 returns 5, while 12 returns MessageStore's
        // count.
        if (autoPaginationEnabled) {
            int count = MessageStore2.getInstance().countUnreadMessages(isGroup, jid, -1);

            if (count < 12) {
                return count;
            }
        }

        return MessageStore.getInstance().countUnread(isGroup, jid, -1);
    }

    @Override
    public String getVersion(boolean full) {
        return full ? "2.3.2106152323" : "2.3.210615";
    }

    @Override
    public synchronized MOCA_STATUS_CODE getVisualVoicemails() {
        if (MocaImpl.state != MOCA_STATE.MOCA_STATE_ACTIVATED || !MocaImpl.account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        return MocaMessageBuilder.sendListVoicemail();
    }

    @Override
    public synchronized MOCA_STATUS_CODE groupHistory(String gid, String uri, boolean on) {
        if (MocaImpl.state != MOCA_STATE.MOCA_STATE_ACTIVATED || !MocaImpl.account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        if (TextUtils.isEmpty(gid) || TextUtils.isEmpty(uri)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // A member may not change their own history setting. The caller must be an admin, and the
        // group's mobileNo entry is also refused.
        if (isCurrentUser(uri)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (!GroupMemberDao.getInstance().isAdminOf(gid, true)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        MessageHelper.GroupContactRecord record = GroupDao.getInstance().findByGid(gid);

        if (record != null && record.mobileNo.equals(uri)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        return MocaMessageBuilder.sendGroupHistory(gid, uri, on);
    }

    protected void sendGroupContactList() {
        // Guests get no callback at all, not even an empty list.
        if (account.guest.isOn) {
            return;
        }

        List<MOCA_GROUP_CONTACT> contacts = new ArrayList<>();
        List<MessageHelper.GroupContactRecord> groups = GroupDao.getInstance().listAll();

        if (groups == null || groups.size() == 0) {
            listener.onGroupContactList(contacts);
            return;
        }

        for (MessageHelper.GroupContactRecord group : groups) {
            MOCA_GROUP_CONTACT contact = new MOCA_GROUP_CONTACT(group);
            List<MessageHelper.GroupRecord> entries = GroupMemberDao.getInstance().findByGroup(contact.groupId);
            int matches = 0;

            // Stop once both the own role and the owner have been found
            for (int j = 0; j < entries.size(); ++j) {
                MessageHelper.GroupRecord entry = entries.get(j);

                // A single entry can satisfy both checks. If the current user is also the owner,
                // matches goes 0 to 1 here and 1 to 2 below, and the loop ends on that entry.
                if (isCurrentUser(entry.groupName)) {
                    contact.setRole(entry.groupRole);
                    matches += 1;

                    if (matches == 2) {
                        break;
                    }
                }

                if (entry.groupRole == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER.ordinal()) {
                    contact.mobileNo = entry.groupName;
                    matches += 1;

                    if (matches == 2) {
                        break;
                    }
                }
            }

            // The picture path is reported only if the file is readable, otherwise it is null.
            String path = FtFileUtils.getCustomPicGPath(contact.groupId, true);

            if (!FtFileUtils.isReadableFile(path)) {
                path = null;
            }

            contact.picturePath = path;
            contacts.add(contact);
        }

        listener.onGroupContactList(contacts);
    }

    @Override
    public void handleFcmMessages(Intent intent, List<MOCA_FCM_INFO> messages, boolean startTimer) {
        // While login is pending, incoming messages are discarded, not queued.
        if (isLoginPending) {
            return;
        }

        if (messages == null || messages.size() == 0) {
            return;
        }

        // Entries with an empty payload are skipped.
        for (MOCA_FCM_INFO info : messages) {
            if (!TextUtils.isEmpty(info.payload)) {
                pendingFcmInfo.add(info);
            }
        }

        // The 3000 ms timer is rescheduled only on request. It also covers entries queued by
        // earlier calls.
        if (startTimer && pendingFcmInfo.size() != 0) {
            rescheduleMessageTimer(3000L);
        }
    }

    @Override
    public synchronized boolean hasUnreadCount(boolean isGroup, String jid) {
        // Passes 1 instead of -1, because only a result above zero matters here.
        if (autoPaginationEnabled) {
            return MessageStore2.getInstance().countUnreadMessages(isGroup, jid, 1) > 0;
        }

        return MessageStore.getInstance().countUnread(isGroup, jid, 1) > 0;
    }

    protected void onReset() {}

    @Override
    public synchronized MOCA_STATUS_CODE initialize(OnMocaListener listener) {
        // Both resets run before the state check, so a call rejected as INVALID_STATE or
        // INVALID_CONFIG still clears the feature flags and the account.
        MocaImpl.featureFlags.reset();
        MocaImpl.account.reset();

        if (MocaImpl.state != MOCA_STATE.MOCA_STATE_IDLING) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        if (listener == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_CONFIG;
        }

        sdkInterface = null;
        callback = null;
        boolean activate = true;

        if (sessionHelper == null) {
            sessionHelper = new AudioRouter(MocaImpl.context);
        }

        sdkInterface = new MocaSDKInterface();

        // The working directory sits under external storage, named after the app.
        String rootPath = Environment.getExternalStorageDirectory().getPath() + "/" + MocaImpl.appName;

        sdkInterface.SetWorkingDir(MocaImpl.appName, rootPath);

        this.listener = listener;

        callback = new MocaImplCB(this, listener);

        if (!sdkInterface.UnlockSDK("eVVQcUU5ZFlGOXNSOGhoUko0ajNFQmJmUC9ZcTByZzBVVURweHFJdXJyTT0=")) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_UNLOCKED;
        }

        // Media is enabled before network monitoring and Init. A failure in either aborts with
        // FAILED.
        setMediaEnabled(true);

        boolean bnet = sdkInterface.MonitorNetwork(true);
        boolean binit = sdkInterface.Init(callback);

        if (!bnet || !binit) {
            return MOCA_STATUS_CODE.MOCA_STATUS_FAILED;
        }

        sdkInterface.setClientVersion(clientVersionCode, clientVersionName);

        // The database is opened only once per instance. Later initialize calls reuse it and skip
        // key generation and upgrade.
        if (database == null) {
            // Resources are released before the database key is generated and the database is
            // opened.
            releaseResources();

            String clientKey = sdkInterface.GenerateKeyForDB("MOCA", getRegistrationId());

            SdkDatabaseUtil.resetDateFormat();

            // Stays -1 when there is no saved registration. Otherwise the account's first-login
            // time is passed into the database hook.
            long timeInSeconds = -1;

            if (!TextUtils.isEmpty(getSavedRegistration())) {
                timeInSeconds = MocaImpl.account.getFirstLoginAt();
            }

            database = new DatabaseManager();

            // A failed open stops the timer and returns OPERATION_FAILED before any user is
            // restored.
            boolean opened = database.openDatabase(MocaImpl.context, clientKey, SdkDatabaseUtil.getDatabaseHook(MocaImpl.context, timeInSeconds, clientKey));

            if (!opened) {
                LapTimer.stopTimer("initialize", "DB init failed");
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            }

            database.upgradeDatabase();
        }

        DeviceSpecs.refreshLevel();

        String userId = null;
        // When this flag is set, no user is restored and userId stays null.
        active = PrefsStore.readBoolean("mocatsreguout", false);

        // Unless registered out, restore the saved account or the first stored one with an id
        if (!active) {
            userId = getSavedRegistration();

            // Falls back to the first stored account, ordered by time, that has a non-empty id.
            if (TextUtils.isEmpty(userId)) {
                List<MessageHelper.AccountRecord> cursor = UserTable.getInstance().listByColumn(UserTable.UserColumn.Time);

                if (cursor != null && cursor.size() != 0) {
                    for (MessageHelper.AccountRecord record : cursor) {
                        userId = record.accountId;

                        if (!TextUtils.isEmpty(userId)) {
                            break;
                        }
                    }
                }
            }
        }

        MessageHelper.AccountRecord record = UserTable.getInstance().getByUsername(userId);

        // Starts as the registration id. It is replaced by the stored udid when a record exists.
        MocaImpl.account.email = getRegistrationId();

        if (record != null) {
            MocaImpl.account.avatarUrl = record.displayName;
            MocaImpl.account.status = record.email;
            MocaImpl.account.userId = record.accountId;
            MocaImpl.account.email = record.udid;
            MocaImpl.account.lastRefresh = record.lastLoginTime;
            MocaImpl.account.markSynced(record.lastContactsSyncTime);
            MocaImpl.account.notifyEnabled = record.readReceipts;
            MocaImpl.account.callerId = record.pictureUri;

            // The database switches to the restored user only when a record was found.
            database.switchUser(MocaImpl.account);
        }

        isLoginPending = false;

        // A record that is still registered skips activation, so false is passed to
        // ActivateThread. Any other case marks login as pending, and FCM messages are dropped
        // until that changes.
        if (record != null && record.state != MessageHelper.RegistrationState.NotRegistered) {
            if (StringUtils.hasText(record.accountId) && !TextUtils.isEmpty(record.password)) {
                // Presence is reset 100 ms later on the handler rather than inside this
                // synchronized call. The captured record supplies the region and presence around
                // setOnline(false).
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ContactDatabase.getInstance().resetPresence();

                        account.region = record.statusText;

                        setOnline(false);

                        account.presence = record.presence;
                    }
                }, 100L);

                // onInitializePreparing fires only when the stored record has both an account id
                // and a password.
                if (MocaImpl.account != null) {
                    MOCA_LOGIN_USER user = new MOCA_LOGIN_USER(MocaImpl.account);
                    listener.onInitializePreparing(user);
                }
            }

            activate = false;
        } else {
            isLoginPending = true;
        }

        String fileData = DeviceUtil.getDnsServersXml();
        sdkInterface.SetDnsServers(fileData);

        // The request queue and its response handler are set up after the activate thread starts.
        // They are always set up whatever the activate flag is.
        new ActivateThread(MocaImpl.this, activate).start();

        RequestQueue.ensureStarted();
        RequestQueue.getInstance().setListener(new ResponseHandler(this, MocaImpl.callback));

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public synchronized boolean isSpeakerphoneOn() {
        return sessionHelper != null && sessionHelper.isSpeakerphoneOn();
    }

    @Override
    public synchronized boolean isSubscribed(MocaSettings.MOCA_FEATURE name) {
        return true;
    }

    @Override
    public synchronized MOCA_STATUS_CODE joinMeetingNirvana(String session, String userName, String type) {
        // Unlike loginNirvana, nothing is validated before guest mode is switched on.
        MocaImpl.account.guest.reset();
        MocaImpl.account.guest.isOn = true;
        MocaImpl.account.guest.isByMeeting = true;

        return registerGuest("joinmeeting", session, userName, type);
    }

    @Override
    public synchronized MOCA_STATUS_CODE joinScheduledMeeting(String imi, String uri, boolean amModerator, boolean sendAudioOnly, List<String> members) {
        if (MocaImpl.state != MOCA_STATE.MOCA_STATE_ACTIVATED || !MocaImpl.account.isAvailable() || !MocaImpl.featureFlags.registered) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        if (TextUtils.isEmpty(imi)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // The members list is passed to the native layer as one comma-separated string.
        String join = TextUtils.join(",", members);
        boolean result = sdkInterface.JoinScheduleConference(imi, uri, amModerator, sendAudioOnly, join);

        // The session is opened only after the native join succeeds.
        if (!result) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // An empty uri opens an audio channel. Any other uri opens a video channel.
        CallSession session = SessionRegistry.openChannelWithMembers(imi, members, TextUtils.isEmpty(uri) ? "audio" : "video");

        session.mediaEnabled = true;

        // As moderator, the remote alias is set to the own user id.
        if (amModerator) {
            session.setRemoteUriAlias(MocaImpl.account.getUserId());
        }

        session.setStateByName("init");

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public synchronized MOCA_STATUS_CODE loginNirvana(String emailAddress, String displayName, String userId) {
        // The guest state is cleared before validation, so a rejected address still leaves guest
        // mode off.
        MocaImpl.account.guest.reset();

        // The address must be non-empty and contain "@".
        if (TextUtils.isEmpty(emailAddress) || !emailAddress.contains("@")) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        MocaImpl.account.guest.isOn = true;
        MocaImpl.account.guest.isByUser = true;

        return registerGuest("login", emailAddress, displayName, userId);
    }

    @Override
    public synchronized MOCA_STATUS_CODE makeIMAsLike(String pIMI, String pLikeeSipURI, boolean pLikeTrueDislikeFalse) {
        if (MocaImpl.state != MOCA_STATE.MOCA_STATE_ACTIVATED || !MocaImpl.account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        if (TextUtils.isEmpty(pIMI)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (validateSendIM(pLikeeSipURI, "like") != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        return MocaMessageBuilder.sendLikeIm(pIMI, pLikeeSipURI, pLikeTrueDislikeFalse);
    }

    /**
     * Resends pending messages. lastRunTime starts at -1.
     */
    private class DeferredCleanup implements Runnable {
        long lastRunTime = -1;

        @Override
        public void run() {
            resendPendingMessages();
        }
    }
}
