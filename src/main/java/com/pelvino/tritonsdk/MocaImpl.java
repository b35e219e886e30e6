package com.pelvino.tritonsdk;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MocaImpl extends Moca
{
    private class DeferredCleanup implements Runnable
    {
        long lastRunTime = -1L;

        @Override
        public void run()
        {
            resendPendingMessages();
        }
    }

    private static final String TAG = "ar";

    protected static boolean initialized;
    protected static MocaSDKInterface sdkInterface;
    protected static MOCA_STATE state = MOCA_STATE.MOCA_STATE_IDLING;
    protected static MocaImplCB callback = null;

    protected static Context context = null;

    protected static MocaCommon.UserProfile account = new MocaCommon.UserProfile();
    protected static MocaSettings.ProfileDetail profileDetail = new MocaSettings.ProfileDetail();

    protected static String currentUser = "";
    protected static MocaEngineState featureFlags = new MocaEngineState();

    protected static String appDataDir = "";
    protected static String appName = "";

    protected static String defaultKey = "";
    protected static String domain = "";

    private static boolean isRestored = false;
    protected static boolean rest2Enabled = true;

    protected static boolean isBusy = false;

    protected static int clientVersionCode = -1;
    protected static String clientVersionName = "";

    protected static boolean forceReconnect = false;

    protected static Handler handler = new Handler();

    private static boolean isDestroyed = false;

    private static String networkType = "";

    protected static boolean paginationEnabled = false;
    private static String defaultVideoQuality = "240p";

    protected static String activeUser = "";

    /**
     * 50*1024 = 51200 bytes.
     */
    protected static int httpProgressBytes = 50*1024;
    protected static int httpProgressTimeout = 1000;

    private MocaAudioRecorderImpl audioRecorder;
    private MocaAudioPlayerImpl audioPlayer;
    private MocaVideoCB videoCallback;

    public AudioRouter sessionHelper;

    protected OnMocaListener listener = null;

    private boolean hasStoragePermission = false;

    private final String appId = "mocatsregu";

    private final String regIdKey = "mocatsreguid";
    private final String regOutKey = "mocatsreguout";

    private final String accVerKey = "accver";
    private final String apcVerKey = "apcver";

    private final List<MOCA_FCM_INFO> pendingFcmInfo = new ArrayList<>();

    private DatabaseManager database = null;

    private boolean isLoginPending = false;

    private final long retryDelayMs = 100L;

    private final Runnable giveUpTask = new Runnable() {

        @Override
        public void run()
        {
            // Ends active calls with the reason "giveup".
            endActiveCalls("giveup");
        }

    };

    private boolean active = false;

    protected MOCA_SCHEDULE_MEETING scheduledMeeting = new MOCA_SCHEDULE_MEETING();

    private final Runnable fcmTask = new Runnable() {
        @Override
        public void run()
        {
            // Reconnects once before delivering any queued push data, only when some is waiting
            // and the account is unavailable.
            if (pendingFcmInfo.size() != 0 && !account.isAvailable())
            {
                // force reconnect

                sdkInterface.Register(account.email, StringUtils.encodeUrl(account.avatarUrl),
                        account.getUserId(), "", account.status);
            }

            while (pendingFcmInfo.size() != 0)
            {
                String callType;

                // Takes from the front, so push data is delivered in arrival order.
                MOCA_FCM_INFO info = pendingFcmInfo.remove(0);

                String type = info.type;
                if (type != null && type.contains("pstn")) {
                    callType = "pstncall";
                } else {
                    callType = "";
                }

                String text = parsePushNotification(info.payload, callType);
                // Parsed text of three characters or fewer is dropped and not posted.
                if (!TextUtils.isEmpty(text) &&
                        text.length() > 3) {
                    callback.postFcm(text, info);
                }
            }
        }
    };

    protected final Runnable periodicTask = new Runnable() {
        @Override
        public void run()
        {
            // Once the account is unavailable the task does not reschedule itself, which ends the
            // periodic chain.
            if (!account.isAvailable()) {
                return;
            }

            // update expired time

            account.lastCheck = System.currentTimeMillis();

            String caller = TAG + "->timeout-fired";
            account.recordLogin(caller, account.lastCheck);

            // re-schedule task

            scheduleTask();
        }
    };

    private boolean isPolling = false;

    private final Runnable restStatusRunnable = new Runnable() {
        @Override
        public void run()
        {
            if (!account.soundEnabled) {
                return;
            }

            if (!account.onRest2 ||
                    !featureFlags.connected || !featureFlags.registered) {
                return;
            }

            System.currentTimeMillis();

            List<MessageHelper.ImRecord> pendings = MessageStore.getInstance().getQueuedMessages();
            if (pendings.size() == 0) {
                return;
            }

            for (MessageHelper.ImRecord msg : pendings)
            {
                // Connection state is checked again per message so a drop partway through stops
                // sending the rest.
                if (!account.onRest2 ||
                        !featureFlags.connected || !featureFlags.registered) {
                    return;
                }

                switch (msg.imType) {
                    case File:
                    case Audio:
                    case Video:
                    case Picture:
                    case DocShare:

                        // Media waits for REST2 readiness; continue leaves it queued for a later
                        // run instead of failing it.
                        if (rest2Enabled && !account.rest2Ready) {
                            continue;
                        }

                        // Only Queued media still needs its upload; any other queued media status
                        // is treated as a pending download.
                        if (msg.status == MOCA_DIRECTION_STATUS.Queued) {
                            uploadAttachment(msg);
                        } else {
                            downloadMedia(true, msg.imId, new StringBuffer());
                        }

                        break;

                    default:

                        // The buffer carries the existing id so the stored record is resent under
                        // the same id.
                        sendStoredMessage(true, msg.imId, new StringBuffer(msg.imId));

                        break;
                }
            }
        }
    };

    private final Runnable imTask = new Runnable() {
        @Override
        public void run()
        {
            if (!account.onRest2 ||
                    !featureFlags.connected || !featureFlags.registered) {
                return;
            }

            List<MessageHelper.ImRecord> pendings = MessageStore.getInstance().getPendingReadMessages();
            if (pendings.size() == 0) {
                return;
            }

            boolean isFt;
            MessageHelper.ImRecord msg;
            String key;
            List<String> lst;
            Map<String, List<String>> map =
                    new HashMap<>();

            // Loops exactly as many times as there were entries, taking from the front each time,
            // so every pending record is handled once, oldest first, even though the list shrinks
            // as it goes.
            for (int i = pendings.size() - 1; i >= 0; i--)
            {
                isFt = false;

                msg = pendings.remove(0);

                if (!account.onRest2 ||
                        !featureFlags.connected || !featureFlags.registered) {
                    break;
                }

                switch (msg.imType)
                {
                    case File:
                    case Audio:
                    case Video:
                    case Picture:
                    case DocShare:
                        // Falls through to default on purpose, so media records are grouped by the
                        // same key rule with the 'm' prefix set.
                        isFt = true;

                    default:

                        // key: 'm' for file types or '0', then 'c' (contact) or 'g' (group), then the id

                        if (TextUtils.isEmpty(msg.gid)) {
                            key = (isFt ? "m" : "0") + "c" + msg.mobileno;
                        } else {
                            key = (isFt ? "m" : "0") + "g" + msg.gid;
                        }

                        lst = map.get(key);
                        if (lst == null) {
                            lst = new ArrayList<>();
                        }

                        lst.add(msg.imId);
                        map.put(key, lst);

                        break;

                    case UiError:
                    case UiInfo:
                        break;
                }
            }

            boolean multi;
            boolean isGroup;
            String id;
            int n;

            for (String k: map.keySet())
            {
                lst = map.get(k);
                // The do-while below takes from the list before checking it, so an empty list must
                // be skipped here.
                if (lst == null || lst.size() == 0) {
                    continue;
                }

                // Decodes the key built above: first char is the 'm'/'0' flag, second is 'c'/'g',
                // the rest is the id, e.g. "0g42" is a plain group receipt for group 42.
                multi = (k.charAt(0) == 'm');
                isGroup = (k.charAt(1) == 'g');
                id = k.substring(2);

                n = 0;

                StringBuffer buffer = new StringBuffer();

                // send the ids in batches of at most 1500

                do {
                    String messageId = lst.remove(0);

                    n++;
                    buffer.append(messageId)
                            .append(",");

                    // Flushes at 1500 ids or when the list runs out; e.g. 3200 ids go out as
                    // batches of 1500, 1500 and 200.
                    if (n == 1500 || lst.size() == 0) {
                        // Drops the trailing comma so "a,b,c," is sent as "a,b,c".
                        buffer.deleteCharAt(buffer.length() - 1);

                        String readIdString = buffer.toString();

                        if (isGroup) {
                            MocaMessageBuilder.sendGroupReadReceipt(multi, readIdString, id);
                        } else {
                            MocaMessageBuilder.sendReadReceipt(multi, readIdString, id);
                        }

                        // Only resets when more ids remain; otherwise the loop is about to end.
                        if (lst.size() != 0) {
                            buffer = new StringBuffer();
                            n = 0;
                        }
                    }
                } while (lst.size() != 0);
            }
        }
    };

    protected List<Pair<String, String>> pendingPairs = new ArrayList<>();

    private long lastSyncTime = -1L;
    private String lastGroupId = "";

    private String pendingKey = "";

    private final List<MocaSettings.MocaWbSession> whiteboardSessions = new ArrayList<>();

    final MocaCommon.RequestState paginationState = new MocaCommon.RequestState();
    long lastActivityTime = -1L;
    protected boolean autoPaginationEnabled = true;

    private final List<String> pendingFileIds = new ArrayList<>();

    private final List<Pair<String, List<ImModel.ImEntry>>> groupedIms = new ArrayList<>();

    private final List<String> abContacts = new ArrayList<>();
    private final List<MOCA_CONTACT> contacts = new ArrayList<>();
    private final long lastRefreshTime = System.currentTimeMillis();

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run()
        {
            refreshContacts(false, true);
        }
    };

    boolean autoDeleteRun = false;
    private long backoffMs = 1L;

    private final DeferredCleanup pollTask2 = new DeferredCleanup();

    private boolean isAudioLocked = false;

    private final Runnable audioRouteTask = new Runnable() {
        @Override
        public void run()
        {
            // Voice routing while any channel is open, default routing otherwise.
            if (SessionRegistry.hasChannels())
            {
                sessionHelper.enableVoiceRoute(false);
            } else {
                sessionHelper.enableDefaultRoute(false);
            }
        }
    };

    private boolean hasRecordAudioPermission;
    private boolean contactsPermissionGranted;

    protected MocaImpl(Context context, String appName, String defaultVideoQuality)
    {
        MocaImpl.context = context;
        MocaImpl.appDataDir = context.getFilesDir().getAbsolutePath();

        // All spaces are removed, so "My App" gives appName "MyApp" and defaultKey "MyAppSDK".
        MocaImpl.appName = appName.replace(" ", "").trim();
        MocaImpl.defaultKey = MocaImpl.appName + "SDK";

        updateStoragePermission();

        // check requested permissions

        hasRecordAudioPermission = PermissionUtils.hasPermissions(
                PermissionUtils.Permission.RECORD_AUDIO);

        contactsPermissionGranted = PermissionUtils.hasPermissions(
                PermissionUtils.Permission.READ_CONTACTS);

        PrefsStore.init(context);

        loadWebSettings();
    }

    private synchronized MOCA_STATUS_CODE downloadFile2(String id, int slideNo, boolean isThumbNail)
    {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED ||
                !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        if (TextUtils.isEmpty(id)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (rest2Enabled && !account.rest2Ready) {
            Logger.logDebug(TAG, "downloadFile failed due to REST2 not ready fileId:" + id);
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // check if download is already pending

        if (isTrackedName(id, isThumbNail)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // get file details

        MessageHelper.ShareRecord file = FileCache.getInstance().getByFileId(id);
        if (file == null)
        {
            MessageHelper.ImRecord msg = MessageStore.getInstance().getMessageByImId(id);
            if (msg != null && !TextUtils.isEmpty(msg.message))
            {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            }

            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (isThumbNail && file.isDocShare()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        int delay = 0;

        // check if a group id exists

        if (!TextUtils.isEmpty(file.shareOwner))
        {
            // Owners passing the length check skip the group lookup and mark the transfer hidden
            // below.
            if (DeviceUtil.hasMinLength(file.shareOwner)) {
                delay = 1;
            }
            else
            {
                MessageHelper.GroupContactRecord group = GroupDao.getInstance().findByGid(file.shareOwner);
                // Downloads for a group that is missing or deleted are refused.
                if (group == null || group.isDeleted) {
                    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
                }
            }
        }

        // check if session registry is available

        if (!SessionRegistry.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // check a transfer does not exist

        FtTransfer ftFile = SessionRegistry.findSession(id, isThumbNail);
        if (ftFile != null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        String extension = null;
        // Document shares need a recognised document extension; it is passed on to the transfer
        // below.
        if (file.shareType == MocaCommon.ContentKind.DocShare) {

            extension = FtFileUtils.getFileExtension(file.shareThumbnail);
            if (!FtFileUtils.isDocumentExt(extension)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            }
        }

        // create a transfer

        FtTransfer ftItem = new FtTransfer("download", file.shareThumbnail);

        ftItem.setItemId(id);

        ftItem.setThumbnail(isThumbNail);

        ftItem.setFileName(file.shareThumbnail);
        ftItem.setSavedPath(file.shareNote);

        if (!TextUtils.isEmpty(file.shareOwner))
        {
            ftItem.setThumbnailUrls(
                    file.shareOwner,
                    StringUtils.encodeUrl(file.shareUrl));

            ftItem.setUrls(
                    file.shareName,
                    StringUtils.encodeUrl(file.shareName));
        }
        else
        {
            ftItem.setUrls(
                    file.shareName,
                    StringUtils.encodeUrl(file.shareUrl));
        }

        ftItem.setContentId("none");

        // check if this download is for a type status

        if (file.shareType == MocaCommon.ContentKind.MyStatus)
        {
            ftItem.myStatus = true;
            ftItem.setMediaId(account.downloadUrl + file.shareId);
        }
        else if (file.shareType == MocaCommon.ContentKind.DocShare)
        {
            // set start pos to 1 if
            // we have not been passed
            // the slide number

            if (slideNo == -1) {
                slideNo = 1;
            }

            ftItem.setStartPos(slideNo);

            if (ftItem.getEndPos() == -1 && file.shareRole != -1) {
                ftItem.setEndPos(file.shareRole);
            }

            // Upload endpoints are replaced by the account's download URL before the media id is
            // built.
            if (file.shareTag.toLowerCase().contains("uploadfile.php") ||
                    file.shareTag.toLowerCase().contains("uploadpresentation.php")) {
                file.shareTag = account.downloadUrl;
            }

            // e.g. tag "T", shareId "9", slide 3 gives "T9slide3.png".
            ftItem.setMediaId(file.shareTag + file.shareId +
                    "slide" + slideNo +
                    ".png");

            // set document extension

            ftItem.setDocShare(extension);
        }
        else
        {
            if (isThumbNail) {

                // Thumbnails use the same media id with "_thumbnail" appended.
                ftItem.setMediaId(file.shareTag +
                        file.shareId + "_thumbnail");
            }
            else
            {
                ftItem.setMediaId(file.shareTag +
                        file.shareId);
            }
        }

        // set transfer type

        ftItem.setState("uploadurlfound");

        if (!ftItem.isHidden() && delay != 0) {
            ftItem.setHidden(true);
        }

        // store transfer details and
        // launch file

        SessionRegistry.storeSession(ftItem);
        // The session is stored before enqueueing, so a repeat request for the same id is rejected
        // by the findSession check above.
        callback.startFtHandler();

        if (!FtManager.enqueue(ftItem)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    private synchronized MOCA_STATUS_CODE registerGuest(String meetingName, String meetingId, String name, String profileName)
    {
        if (!account.guest.isOn) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (TextUtils.isEmpty(meetingId) || meetingId.length() > 64) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED_CHAR_OR_LIMIT;
        }

        if (TextUtils.isEmpty(name) || name.length() > 64) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED_CHAR_OR_LIMIT;
        }

        if (TextUtils.isEmpty(profileName)) {
            // Default profile name; with meetingId up to 64 chars this can reach 67 and be cropped
            // below.
            profileName = "and" + meetingId;
        }

        // Names over 64 chars become the first 32 plus the original length, e.g. a 100-char name
        // becomes 32 chars + ".cropfrom:100", 45 chars in all.
        if (profileName.length() > 64) {

            // build a crop message

            profileName = profileName.substring(0, 32)
                    + ".cropfrom:"
                    + profileName.length();
        }

        // request registration id

        String sockId = getRegistrationId();
        if (TextUtils.isEmpty(sockId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_MEMORY_ERROR;
        }

        // When not connected, nothing is changed; a network-down report follows after 100 ms if
        // the transport or network has failed.
        if (state != MOCA_STATE.MOCA_STATE_CONNECTED) {

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!featureFlags.connected
                            && (featureFlags.networkFailed || featureFlags.transportFailed))
                    {
                        listener.onNetworkStatus(false, "No network");
                    }
                }
            }, 100L);

            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        currentUser = "guest::" + meetingId;
        PrefsStore.putString("mPrevLoginUser", currentUser);

        account.email = sockId;
        account.guest.unregisterOn = false;

        if (meetingName.equals("joinmeeting"))
        {
            account.avatarUrl = meetingId;
            // Keeps only letters, digits, '.', '_' and '-' for the user id.
            account.userId = meetingId.replaceAll("[^a-zA-Z0-9._-]", "");
            account.status = account.userId + "@guest.sdkvendor.example";
            account.displayName = "";
        }
        else
        {
            // meetingId must contain '@' here; without one indexOf returns -1 and substring
            // throws.
            account.avatarUrl = meetingId.substring(0, meetingId.indexOf("@"));
            account.userId = meetingId;
            account.displayName = name;
            account.status = meetingId;
        }

        account.nickname = profileName;
        account.registration = MocaCommon.RegistrationState.NotRegister;

        account.normalizeStatus();

        List<MessageHelper.AccountRecord> archives = UserTable.getInstance().queryAccounts(UserTable.UserColumn.Time);
        if (archives != null && archives.size() != 0)
        {
            // Every other stored account is notified before the switch to the guest account.
            for (MessageHelper.AccountRecord rec: archives) {

                if (!StringUtils.isEmpty(rec.accountId) &&
                        !account.getUserId().equals(rec.accountId)) {
                    database.notifyKeyChanged(rec.accountId);
                }
            }
        }

        // write changes

        database.switchUser(account);

        saveRegistration(
                account.email,
                account.getUserId());

        saveProfile();

        // force reconnect

        active = false;
        PrefsStore.putBoolean(regOutKey, false);

        sdkInterface.Register(
                account.email,
                StringUtils.encodeUrl(account.avatarUrl),
                account.getUserId(),
                "",
                account.status);

        return MocaMessageBuilder.sendMeetingLogin(name, meetingName);
    }

    private MOCA_STATUS_CODE sendIm(String groupId, String userId, String message, String tag, StringBuffer imId)
    {
        String messageId;

        // With sound enabled any non-idle state may send; otherwise the SDK must be activated with
        // the account available.
        if (account.soundEnabled)
        {
            if (state == MOCA_STATE.MOCA_STATE_IDLING) {
                return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
            }
        }
        else
        {
            if (state != MOCA_STATE.MOCA_STATE_ACTIVATED ||
                    !account.isAvailable()) {
                return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
            }
        }

        // Messages must be non-empty and at most 40*1024 = 40960 chars.
        if (TextUtils.isEmpty(message) ||
                message.length() > 40*1024) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        final String finalGroupId;
        final String finalPostTag = StringUtils.sanitize(tag);
        final String finalPostText = StringUtils.encodeText(true, message);

        String originalImId = null;

        // A non-empty imId means a resend: its id is reused and below only the stored time is
        // updated, with no new record inserted.
        if (imId.length() != 0) {
            originalImId = imId.toString();
        }

        if (originalImId == null) {
            originalImId = StringUtils.newId();
        }

        messageId = originalImId;

        final String finalPostImId = originalImId;
        final String finalPostUserId = userId;

        // check if we can send and assign time

        MOCA_STATUS_CODE status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

        long time = System.currentTimeMillis();
        if (account.isAvailable())
        {
            if (!TextUtils.isEmpty(groupId))
            {
                // Active multicast channels bypass storage: the result is returned directly and
                // nothing is queued on failure.
                if (SessionRegistry.isActiveChannel(groupId))
                {
                    // send im message on active multicast channel

                    status = MocaMessageBuilder.sendWbOrImMcuMessage(
                            (TextUtils.isEmpty(userId) ? "im" : "p2pim"),
                            groupId, userId,
                            messageId, finalPostText);

                    finalGroupId = groupId;
                    if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {

                        // append message id

                        imId.append(messageId);

                        // trigger 'IM sent' notification

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run()
                            {
                                listener.onSentGroupIM(
                                        "success",
                                        finalGroupId,
                                        finalPostImId);
                            }
                        }, 100L);
                    }

                    return status;
                }

                // send to group

                status = MocaMessageBuilder.sendImToGroup(
                        messageId, groupId,
                        finalPostText,
                        finalPostTag,
                        time);
            }
            else
            {
                // send to user

                status = MocaMessageBuilder.sendImToUser(
                        messageId, userId,
                        finalPostText,
                        finalPostTag,
                        time);
            }
        }
        else {

            // With the account unavailable, a message for an active channel fails outright instead
            // of being queued.
            if (!TextUtils.isEmpty(groupId) &&
                    SessionRegistry.isActiveChannel(groupId)) {

                // failed to send message on
                // already active channels

                return status;
            }
        }

        if (imId.length() == 0) {

            // publish to database manager

            MessageHelper.ImRecord immodel = new MessageHelper.ImRecord();
            immodel.imId = messageId;
            immodel.mobileno = userId;
            immodel.gid = groupId;

            immodel.message = finalPostText;
            immodel.isCompressed = true;

            MessageHelper.compressLongText(TAG + "=>sendIm", true, immodel);

            immodel.imType = MOCA_IM_TYPE.Text;

            // assign time and direction

            immodel.time = time;

            // Messages that could not be sent are stored as Queued for later resend.
            immodel.status = (status == MOCA_STATUS_CODE.MOCA_STATUS_OK ? MOCA_DIRECTION_STATUS.Sending : MOCA_DIRECTION_STATUS.Queued);
            immodel.imTag = finalPostTag;

            // insert record

            MessageStore.getInstance().insertMessage(false, immodel, true);

            // append message id

            imId.append(messageId);
        }
        else
        {
            // update time

            ContentValues values = new ContentValues();
            values.put(MessageStore.MessageColumn.Time.name(), Long.valueOf(time));
            MessageStore.getInstance().update(values, messageId);
        }

        // Failed sends are reported as "queued" after 100 ms, and the call still returns OK.
        if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
        {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // check if this is a group im or not

                    if (!TextUtils.isEmpty(groupId)) {
                        listener.onSentGroupIM("queued", groupId, finalPostImId);
                        return;
                    }

                    listener.onSentIM("queued", finalPostUserId, finalPostImId);
                }
            }, 100L);
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    private synchronized MOCA_STATUS_CODE updateGroupMembers(String groupId, List<String> members)
    {
        // check active state

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED ||
                !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        // check if user specified involvers

        if (members.size() == 0) {
            return  MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // create user ids

        StringBuilder builder = new StringBuilder();

        for (String userId: members)
        {
            // Blank ids are skipped, so ["a", " ", "b"] becomes "a,b"; if all are blank an empty
            // list is sent.
            if (TextUtils.isEmpty(userId) ||
                    userId.trim().length() == 0) {
                continue;
            }

            // check if we are not first
            // then append a comma

            if (builder.length() != 0)
            {
                builder.append(",");
            }

            builder.append(userId);
        }

        return MocaMessageBuilder.sendCheckUser(
                groupId,
                builder.toString());
    }

    private synchronized MocaSettings.MOCA_NOTIFICATIONS saveNotificationSettings(
            MocaSettings.MOCA_NOTIFICATIONS object,
            MessageHelper.NotificationTarget target,
            String notifyName)
    {
        // find related settings

        MessageHelper.NotificationSettingsRecord app =
                NotificationSettingsTable.getInstance().get(target, notifyName);
        if (app != null)
        {
            // update values

            ContentValues values = app.buildChangedValues(object);
            NotificationSettingsTable.getInstance().update(values, target, notifyName);
        }
        else
        {
            app = new MessageHelper.NotificationSettingsRecord();
            app.notifyTarget = target;

            // The name is stored only for per-contact and per-group settings; other targets keep
            // none.
            switch (target) {
                case Contact:
                case Group:
                    app.notifyName = notifyName;
                    break;
                default:
                    break;
            }

            app.copyFrom(object);

            // insert into database

            NotificationSettingsTable.getInstance().insert(app);
        }

        // re-query record

        app = NotificationSettingsTable.getInstance().get(target, notifyName);

        // convert and return result

        return (app != null) ?

                new MocaSettings.MOCA_NOTIFICATIONS(app) :

                new MocaSettings.MOCA_NOTIFICATIONS();
    }
}
