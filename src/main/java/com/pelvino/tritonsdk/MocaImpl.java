/*
 * Implements the SDK's public calls on top of a native bridge (sdkInterface), a message builder, a
 * REST request queue and local stores. Most calls check the shared static state and whether the
 * account is available, validate their arguments and return a status code, and the listener later
 * hears about results through the shared main-thread handler. initialize() must run first: it
 * builds the bridge and callback, unlocks and starts the engine, opens the encrypted database,
 * restores the last account and starts the activation thread. register() or registerGuest() fill
 * the static account, switch the database user, save the registration and register with the
 * bridge. onLoggedIn() then runs one pass of periodic tasks. Several Runnables (read receipts,
 * queued resend, push drain, keep-alive, audio route) are removed before being reposted, so at
 * most one copy of each is pending.
 */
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
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;
import java.io.File;
import java.util.Date;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Moca SDK Internal Implementation
 *
 * MOCA SDK main class implementation
 *
 * All conference and account operations check activation and the session state here before calling
 * the SDK or the message builder. The result is always reported as a status code rather than an
 * exception.
 *
 * Concrete Moca. Every public operation is synchronized on the instance, and most first require
 * MOCA_STATE_ACTIVATED plus an available account. Conference, message and call methods report
 * NOT_ACTIVATED when that fails, while contact and group methods report INVALID_STATE.
 *
 * State, account and configuration are static, so every instance shares them. Per-instance data
 * covers the listener, the database, pending FCM data and the login flags.
 *
 * Public operations are synchronized on the instance. Session, account and engine state live in
 * static fields shared by all instances. Message queries run on their own threads and report back
 * through the listener.
 *
 * Most operations here are synchronized on this instance, check that state is MOCA_STATE_ACTIVATED
 * and that the account is available before sending anything, and report failure as a status code
 * rather than by throwing.
 */
final class MocaImpl extends Moca
{
    /**
     * Runnable that scheduleTimeout() posts; each run calls resendPendingMessages(). lastRunTime
     * records when the pending run is due: 0 for an immediate post or a cancelled timer, or the
     * current time plus the delay for a delayed post. run() itself never reads it.
     */
    private class DeferredCleanup implements Runnable
    {
        long lastRunTime = -1L;

        @Override
        public void run()
        {
            resendPendingMessages();
        }
    }

    /**
     * Log tag, also used as the prefix of caller labels such as the one periodicTask records and
     * the labels passed to the compression helpers in sendIm and redeliverIM.
     */
    private static final String TAG = "ar";

    // ===== Static fields (session-scoped globals) =====
    
    // Set by setNativeWBCanvas(); while true, sendWbIM() is refused.
    protected static boolean initialized;
    // Bridge to the native SDK.
    protected static MocaSDKInterface sdkInterface;
    /**
     * Most public operations require MOCA_STATE_ACTIVATED together with an available account.
     */
    // SDK lifecycle state, checked by the public methods before they act.
    protected static MOCA_STATE state = MOCA_STATE.MOCA_STATE_IDLING;
    /**
     * These are static, so every instance shares them. The synchronized methods lock only their
     * own instance and do not serialize access across instances.
     */
    // Implementation callback.
    protected static MocaImplCB callback = null;

    /**
     * Context shared by all instances. showToast and the whiteboard setters cast it to Activity,
     * and updateContext() replaces it.
     */
    protected static Context context = null;

    // The signed-in user's account.
    protected static MocaCommon.UserProfile account = new MocaCommon.UserProfile();
    // Profile details.
    protected static MocaSettings.ProfileDetail profileDetail = new MocaSettings.ProfileDetail();

    /**
     * Login key saved under "mPrevLoginUser": "regular::" plus the username from register(), or
     * "guest::" plus the meeting id from registerGuest(). While guest mode is on, register()
     * refuses unless this starts with "guest::".
     */
    protected static String currentUser = "";
    // Engine settings; holds the network preference.
    protected static MocaEngineState featureFlags = new MocaEngineState();

    /**
     * Absolute path of the app's private files directory. The constructor sets it, and
     * updateStoragePermission() passes it to FtFileUtils.init together with appName.
     */
    protected static String appDataDir = "";
    /**
     * Application name with every space removed. For example "My App" becomes "MyApp".
     * initialize() uses it to name the working directory under external storage.
     */
    protected static String appName = "";

    /**
     * appName followed by "SDK", e.g. "MyAppSDK". setUiReady() passes it to isCurrentUser on a
     * delayed post.
     */
    protected static String defaultKey = "";
    /**
     * Tenant domain that forgetPassword() matches to pick the reset endpoint. In this class it is
     * only read, never assigned.
     */
    protected static String domain = "";

    /**
     * Makes loadNativeLibrary() do its work only once per process, even when several instances are
     * constructed, because the flag is static.
     */
    private static boolean isRestored = false;
    // Set by setRest2().
    protected static boolean rest2Enabled = true;

    protected static boolean isBusy = false;

    // Client version code as passed to setClientVersion().
    protected static int clientVersionCode = -1;
    // Client version name as passed to setClientVersion().
    protected static String clientVersionName = "";

    // Set when the client version differs from the stored one.
    protected static boolean forceReconnect = false;

    /*** Static and instance fields ***/
    // Handler used to post delayed tasks.
    protected static Handler handler = new Handler();

    /**
     * Set by private_setUiFirstModel(). While true, onLoggedIn() skips runPeriodicTasks().
     */
    private static boolean isDestroyed = false;

    //현재 세션의 네트워크 종류
    // ===== Networking and connection tracking =====
    
    // Connection type, upper-cased, as passed to setConnectionType().
    private static String networkType = "";

    // variables for pagination/auto pagination
    // Set by setPagination().
    protected static boolean paginationEnabled = false;
    // Last video quality set through setVideoQuality().
    private static String defaultVideoQuality = "240p";

    protected static String activeUser = "";

    /**
     * Chunk size in bytes for progress notices, 50 KiB by default. private_setHttpProgressNotify
     * sets piece*1024 for pieces of 10 or more, 50 KiB for 0 and -1 for a negative piece. Pieces 1
     * to 9 leave it unchanged.
     */
    protected static int httpProgressBytes = 50*1024;
    /**
     * Progress notice interval in ms. An interval of 5 gives 5000, 1 gives 1000, a negative value
     * gives -1, and 0 leaves it unchanged.
     */
    protected static int httpProgressTimeout = 1000;

    /**
     * Audio recorder, player and video callback that setMediaEnabled(true) creates and hands to
     * the bridge. setMediaEnabled(false) destroys the bridge and drops them. updatePermissions()
     * reopens the recorder once audio permission is granted.
     */
    private MocaAudioRecorderImpl audioRecorder;
    private MocaAudioPlayerImpl audioPlayer;
    private MocaVideoCB videoCallback;

    // Audio routing controller: speaker and default routes.
    public AudioRouter sessionHelper;

    /*** Listener fields ***/
    // ===== Instance fields =====
    protected OnMocaListener listener = null;

    /**
     * Cached grant for writing to external storage. updatePermissions() re-checks it only while it
     * is false, and on a new grant updateStoragePermission() re-runs FtFileUtils.init.
     */
    private boolean hasStoragePermission = false;

    private final String appId = "mocatsregu";

    private final String regIdKey = "mocatsreguid";
    private final String regOutKey = "mocatsreguout";

    private final String accVerKey = "accver";
    private final String apcVerKey = "apcver";

    /**
     * Push messages buffered by handleFcmMessages() until fcmTask drains them in arrival order.
     * Entries with an empty payload are never added.
     */
    private final List<MOCA_FCM_INFO> pendingFcmInfo = new ArrayList<>();

    /**
     * Encrypted database manager. The first initialize() call creates and opens it, and later
     * calls reuse it. register(), registerGuest() and initialize() switch its current user.
     */
    private DatabaseManager database = null;

    /**
     * True when initialize() found no registered account to restore. While it is set,
     * handleFcmMessages() drops push messages. register() clears it once the register message is
     * sent.
     */
    private boolean isLoginPending = false;

    private final long retryDelayMs = 100L;

    /**
     * Ends every channel. activateService() removes any pending copy, and when deactivating with
     * channels open it posts this task to run after 60 s.
     */
    private final Runnable giveUpTask = new Runnable() {

        @Override
        public void run()
        {
            endActiveCalls("giveup");
        }

    };

    // true once deactivate() has run
    private boolean active = false;

    protected MOCA_SCHEDULE_MEETING scheduledMeeting = new MOCA_SCHEDULE_MEETING();

    /**
     * Drains pendingFcmInfo. If messages wait while the account is unavailable, it first calls
     * Register on the bridge with the stored account to reconnect. Each payload is then decoded
     * with parsePushData() and passed to callback.postFcm. rescheduleMessageTimer() posts it.
     */
    private final Runnable fcmTask = new Runnable() {
        @Override
        public void run()
        {
            if (pendingFcmInfo.size() != 0 && !account.isAvailable())
            {
                // force reconnect

                sdkInterface.Register(account.email, StringUtils.encodeUrl(account.avatarUrl),
                        account.getUserId(), "", account.status);
            }

            while (pendingFcmInfo.size() != 0)
            {
                String callType;

                MOCA_FCM_INFO info = pendingFcmInfo.remove(0);

                String type = info.type;
                // Any push type containing "pstn" is decoded as a PSTN call. A null or any other
                // type uses the normal push decoder.
                if (type != null && type.contains("pstn")) {
                    callType = "pstncall";
                } else {
                    callType = "";
                }

                String text = parsePushData(info.payload, callType);
                // parsePushData returns null on any exception, and TextUtils.isEmpty accepts null,
                // so undecodable payloads are dropped. The length test also drops results of three
                // characters or fewer.
                if (!TextUtils.isEmpty(text) &&
                        text.length() > 3) {
                    callback.postFcm(text, info);
                }
            }
        }
    };

    /**
     * Keep-alive that scheduleTask() runs every 60 s while the account is available. It stamps
     * account.lastCheck, records it as a login under a caller label and reposts itself. Once the
     * account becomes unavailable a run returns without reposting, which ends the chain until
     * scheduleTask() is called again.
     */
    protected final Runnable periodicTask = new Runnable() {
        @Override
        public void run()
        {
            if (!account.isAvailable()) {
                return;
            }

            // update expired time

            account.lastCheck = System.currentTimeMillis();

            // Caller label such as "ar->timeout-fired", recorded with the check time.
            String caller = TAG + "->timeout-fired";
            account.recordLogin(caller, account.lastCheck);

            // re-schedule task

            scheduleTask();
        }
    };

    // Start running periodic tasks, such as disappearing messages
    // While true, setUiReady() is refused.
    private boolean isPolling = false;

    /**
     * Resends queued messages after onRestStatusChanged() sees "off" or "success" and posts this
     * task 500 ms later. It acts only while chat-and-media retry (account.soundEnabled) is on,
     * account.busy is set and the engine is connected and registered. The last three are checked
     * again before each message, so a dropped connection stops the loop.
     */
    private final Runnable restStatusRunnable = new Runnable() {
        @Override
        public void run()
        {
            if (!account.soundEnabled) {
                return;
            }

            if (!account.busy ||
                    !featureFlags.connected || !featureFlags.registered) {
                return;
            }

            System.currentTimeMillis();

            List<DB_Common.ImRecord> pendings = MessageStore.getInstance().getQueuedMessages();
            if (pendings.size() == 0) {
                return;
            }

            for (DB_Common.ImRecord msg : pendings)
            {
                if (!account.busy ||
                        !featureFlags.connected || !featureFlags.registered) {
                    return;
                }

                // Attachments go back through file transfer: a Queued row is uploaded again
                // through uploadAttachment(), and any other status is resent through
                // downloadMedia(). Other types are resent as text, with the message id in the tag
                // buffer so sendIm reuses that id and only updates the row's time.
                switch (msg.imType) {
                    case File:
                    case Audio:
                    case Video:
                    case Picture:
                    case DocShare:

                        if (rest2Enabled && !account.busy) {
                            continue;
                        }

                        if (msg.status == MOCA_DIRECTION_STATUS.Queued) {
                            uploadAttachment(msg);
                        } else {
                            downloadMedia(true, msg.imId, new StringBuffer());
                        }

                        break;

                    default:

                        sendStoredMessage(true, msg.imId, new StringBuffer(msg.imId));

                        break;
                }
            }
        }
    };

    /**
     * Sends read receipts for messages the store reports as pending read. Message ids are grouped
     * under a key built from the file flag, the conversation kind and the id, and each key then
     * gets one receipt per batch of at most 1500 ids. runPeriodicTasks(true) posts it after 4.5 s,
     * and it stops early if busy, connection or registration is lost.
     */
    private final Runnable imTask = new Runnable() {
        @Override
        public void run()
        {
            if (!account.busy ||
                    !featureFlags.connected || !featureFlags.registered) {
                return;
            }

            List<DB_Common.ImRecord> pendings = MessageStore.getInstance().getPendingReadMessages();
            if (pendings.size() == 0) {
                return;
            }

            boolean isFt;
            DB_Common.ImRecord msg;
            String key;
            List<String> lst;
            Map<String, List<String>> map =
                    new HashMap<>();

            // The loop counts down over the original size while always removing the head, so every
            // element is taken exactly once, in list order.
            for (int i = pendings.size() - 1; i >= 0; i--)
            {
                isFt = false;

                msg = pendings.remove(0);

                if (!account.busy ||
                        !featureFlags.connected || !featureFlags.registered) {
                    break;
                }

                // Attachment types set isFt and fall through into the default branch, so they
                // share the grouping code. UiError and UiInfo rows are not grouped.
                switch (msg.imType)
                {
                    case File:
                    case Audio:
                    case Video:
                    case Picture:
                    case DocShare:
                        isFt = true;

                    default:

                        // key: 'm' for file types or '0', then 'c' (contact) or 'g' (group), then the id

                        if (TextUtils.isEmpty(msg.gid)) {
                            // Example: a text to contact 5551234 gives key "0c5551234", and a
                            // picture in group g77 gives "mgg77".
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
                if (lst == null || lst.size() == 0) {
                    continue;
                }

                // Decodes the key built above: a first character 'm' means file messages, a second
                // character 'g' means group, and the rest is the id.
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

                    // A batch is sent when 1500 ids have been collected or the list is empty,
                    // after the trailing comma is removed. Example: 3200 ids go out as 1500, 1500
                    // and 200.
                    if (n == 1500 || lst.size() == 0) {
                        buffer.deleteCharAt(buffer.length() - 1);

                        String readIdString = buffer.toString();

                        if (isGroup) {
                            MocaMessageBuilder.sendGroupReadReceipt(multi, readIdString, id);
                        } else {
                            MocaMessageBuilder.sendReadReceipt(multi, readIdString, id);
                        }

                        // A new buffer and counter are needed only while ids remain. The do-while
                        // then takes the next id.
                        if (lst.size() != 0) {
                            buffer = new StringBuffer();
                            n = 0;
                        }
                    }
                } while (lst.size() != 0);
            }
        }
    };

    /**
     * Pending contact additions that completeContactAdd() resolves. first is the contact id, and
     * second is either stored as the contact's email or sent with a friend invite.
     */
    protected List<Pair<String, String>> pendingPairs = new ArrayList<>();

    /**
     * addContactToGroup() reuses pendingKey as the transaction id while calls keep targeting the
     * same group within 2 s of the last key. lastSyncTime is when that key was made, and
     * lastGroupId is the group it was made for.
     */
    private long lastSyncTime = -1L;
    private String lastGroupId = "";

    private String pendingKey = "";

    /**
     * Whiteboard sessions that joinWhiteboard() opens. Every access locks this list itself, which
     * is separate from the instance lock the synchronized methods hold.
     */
    private final List<MocaSettings.MocaWbSession> whiteboardSessions = new ArrayList<>();

    /** State variables for pagination/auto pagination */
    final MocaCommon.RequestState paginationState = new MocaCommon.RequestState();
    /**
     * Set just before the worker thread starts.
     */
    // Start time of the running pagination request, -1 when none is running
    long lastActivityTime = -1L;
    /**
     * When true, unread counts are read from MessageStore2 first, and requestPaginationData() may
     * answer "auto_" requests with NO_CHANGE. private_setRecentImTable() sets it.
     */
    protected boolean autoPaginationEnabled = true;

    // Whether the id (or its thumbnail id) is in the tracked list
    private final List<String> pendingFileIds = new ArrayList<>();

    private final List<Pair<String, List<DB_Common.ImRecord>>> groupedIms = new ArrayList<>();

    /**
     * Address-book numbers. refreshContacts() marks contacts found here with isAbContact, and
     * syncContacts() does not delete server contacts that are listed here.
     */
    private final List<String> abContacts = new ArrayList<>();
    /**
     * Contact cache. refreshContacts() fills it with every contact except the current user, while
     * findContact() refills it with registered contacts only, so its contents depend on which ran
     * last.
     */
    private final List<MOCA_CONTACT> contacts = new ArrayList<>();
    /**
     * Time of the last pollTask run. scheduleRefresh() uses it to choose between an immediate and
     * a delayed refresh.
     */
    private long lastRefreshTime = System.currentTimeMillis();

    /**
     * Stamps lastRefreshTime and pushes the contact list to the listener, keeping current
     * presence.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run()
        {
            lastRefreshTime = System.currentTimeMillis();
            refreshContacts(false, true);
        }
    };

    /**
     * runPeriodicTasks() sets this before resending. While it is set, resendPendingMessages()
     * marks every Sending message UiFailed whatever its age, then clears the flag.
     */
    boolean autoDeleteRun = false;
    /**
     * Despite the name, this is a timestamp: when pagination was last started or the message list
     * last sent. scheduleTimeout() runs its task at once when this value is more than 3 s old.
     */
    private long backoffMs = 1L;

    private final DeferredCleanup pollTask2 = new DeferredCleanup();

    private boolean isAudioLocked = false;

    /**
     * cleanupCall() posts this task 250 ms after a call ends. It re-applies the audio route with
     * the speaker off: the voice route while any channel remains, the default route once none do.
     */
    private final Runnable audioRouteTask = new Runnable() {
        @Override
        public void run()
        {
            if (SessionRegistry.hasChannels())
            {
                sessionHelper.enableVoiceRoute(false);
            } else {
                sessionHelper.enableDefaultRoute(false);
            }
        }
    };

    /**
     * Cached grants for recording audio and reading contacts. updatePermissions() re-checks each
     * only while it is false.
     */
    private boolean hasRecordAudioPermission;
    private boolean contactsPermissionGranted;

    /**
     * Stores the context, data directory and cleaned name in the shared statics, so a second
     * instance overwrites them for all. It then caches permission grants, initialises preferences
     * and loads the native libraries. defaultVideoQuality is not used here.
     */
    protected MocaImpl(Context context, String appName, String defaultVideoQuality)
    {
        MocaImpl.context = context;
        MocaImpl.appDataDir = context.getFilesDir().getAbsolutePath();

        MocaImpl.appName = appName.replace(" ", "").trim();
        MocaImpl.defaultKey = MocaImpl.appName + "SDK";

        updateStoragePermission();

        // check requested permissions

        hasRecordAudioPermission = PermissionUtils.hasPermissions(
                PermissionUtils.Permission.RECORD_AUDIO);

        contactsPermissionGranted = PermissionUtils.hasPermissions(
                PermissionUtils.Permission.READ_CONTACTS);

        // Preferences must be ready before initialize() reads or writes the stored registration
        // and flags.
        PrefsStore.init(context);

        loadNativeLibrary();
    }

    /**
     * Builds and queues a download transfer for a shared file or its thumbnail. It refuses when
     * REST2 is on but not ready, when the id is tracked or already transferring, when no share row
     * exists, or when a group share names a deleted group. The media URL is the share tag plus the
     * share id, followed by "_thumbnail" for thumbnails or "slide<n>.png" for documents. Status
     * shares use account.downloadUrl instead.
     */
    private synchronized MOCA_STATUS_CODE downloadFile2(String id, int slideNo, boolean isThumbNail)
    {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED ||
                !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        if (TextUtils.isEmpty(id)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // With REST2 enabled, downloads wait until the account's busy flag is set.
        if (rest2Enabled && !account.busy) {
            Logger.logDebug(TAG, "downloadFile failed due to REST2 not ready fileId:" + id);
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // check if download is already pending

        if (isTrackedName(id, isThumbNail)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // get file details

        DB_Common.ShareRecord file = FileCache.getInstance().getByFileId(id);
        if (file == null)
        {
            DB_Common.ImRecord msg = MessageStore.getInstance().getMessageByImId(id);
            if (msg != null && !TextUtils.isEmpty(msg.message))
            {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            }

            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // Thumbnail requests for document shares are refused.
        if (isThumbNail && file.isDocShare()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        int delay = 0;

        // check if a group id exists

        if (!TextUtils.isEmpty(file.shareOwner))
        {
            // An owner that passes DeviceUtil.hasMinLength is not looked up as a group; it only
            // makes the transfer hidden further down. Any other owner must be an existing group
            // that is not deleted.
            if (DeviceUtil.hasMinLength(file.shareOwner)) {
                delay = 1;
            }
            else
            {
                DB_Common.GroupContactRecord group = GroupStore.getInstance().findByGid(file.shareOwner);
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
        // Document shares must name a file with a document extension. The extension is kept for
        // checkDocShare() below.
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

        // Group shares, which have an owner, use the owner for the thumbnail URL pair and the
        // share name for both URL fields. Contact shares use the share name and the encoded share
        // URL.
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

            // The end position falls back to shareRole when the transfer has none yet.
            if (ftItem.getEndPos() == -1 && file.shareRole != -1) {
                ftItem.setEndPos(file.shareRole);
            }

            // A tag that points at an upload script is replaced with account.downloadUrl. Example:
            // share id 42 and slide 3 give "<downloadUrl>42slide3.png".
            if (file.shareTag.toLowerCase().contains("uploadfile.php") ||
                    file.shareTag.toLowerCase().contains("uploadpresentation.php")) {
                file.shareTag = account.downloadUrl;
            }

            ftItem.setMediaId(file.shareTag + file.shareId +
                    "slide" + slideNo +
                    ".png");

            // set document extension

            ftItem.checkDocShare(extension);
        }
        else
        {
            if (isThumbNail) {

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

        // Transfers for owners flagged above are marked hidden.
        if (!ftItem.isHidden() && delay != 0) {
            ftItem.setHidden(true);
        }

        // store transfer details and
        // launch file

        SessionRegistry.storeSession(ftItem);
        callback.startFtHandler();

        if (!FtManager.enqueue(ftItem)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * Logs in as a guest; the caller must already have turned guest mode on. meetingName
     * "joinmeeting" means meetingId is a meeting id; any other value means it is an email. Ids and
     * names are limited to 64 characters, and the engine must be CONNECTED. It then switches the
     * database user, saves the registration and profile, registers with the bridge and sends the
     * meeting login.
     */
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
            // An empty profile name defaults to "and" plus the meeting id, e.g. "and12345".
            profileName = "and" + meetingId;
        }

        // A 100-character name becomes its first 32 characters, then ".cropfrom:", then 100, which
        // is 45 characters in all.
        if (profileName.length() > 64) {

            // build a crop message

            profileName = profileName.substring(0, 32)
                    + ".cropfrom:"
                    + profileName.length();
        }

        // request registration id

        String sockId = getRegistrationId();
        // An empty id means neither the preferences nor the device could supply one, which is
        // reported as MEMORY_ERROR.
        if (TextUtils.isEmpty(sockId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_MEMORY_ERROR;
        }

        // Login needs the CONNECTED state, not ACTIVATED. When not connected, the listener hears
        // "No network" 100 ms later, but only if the engine is still disconnected after a network
        // or transport failure.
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
            // Characters other than letters, digits, dot, underscore and hyphen are removed, e.g.
            // "room 12!" becomes "room12". The status gets a fixed guest suffix.
            account.userId = meetingId.replaceAll("[^a-zA-Z0-9._-]", "");
            account.status = account.userId + "@guest.sdkvendor.example";
            account.displayName = "";
        }
        else
        {
            account.avatarUrl = meetingId.substring(0, meetingId.indexOf("@"));
            account.userId = meetingId;
            account.displayName = name;
            account.status = meetingId;
        }

        account.nickname = profileName;
        account.registration = MocaCommon.RegistrationState.NotRegister;

        account.normalizeStatus();

        // Every other stored account is reported to the database as a key change before switching
        // to this one.
        List<DB_Common.AccountRecord> archives = UserTable.getInstance().queryAllOrdered(UserTable.UserColumn.Time);
        if (archives != null && archives.size() != 0)
        {
            for (DB_Common.AccountRecord rec: archives) {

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

        // Register has already been issued above, whatever this meeting-login send returns.
        return MocaMessageBuilder.sendMeetingLogin(name, meetingName);
    }

    /**
     * Shared text sender behind sendIM, sendGroupIM and sendConferencePrivateIm. imId is both
     * input and output. Empty means a new message: an id is generated, a row is stored and the id
     * is appended. Non-empty means a resend of that id, and its row only gets a new time. While
     * the account is unavailable the message is stored as Queued and OK is still returned, with a
     * "queued" callback 100 ms later.
     */
    private MOCA_STATUS_CODE sendIm(String groupId, String userId, String message, String tag, StringBuffer imId)
    {
        String messageId;

        // With chat-and-media retry on (soundEnabled), a message can be queued in any state except
        // IDLING. Otherwise ACTIVATED and an available account are required.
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

        // Bodies are limited to 40*1024 = 40960 characters before encoding.
        if (TextUtils.isEmpty(message) ||
                message.length() > 40*1024) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        final String finalGroupId;
        final String finalPostTag = StringUtils.sanitize(tag);
        final String finalPostText = StringUtils.encodeText(true, message);

        String originalImId = null;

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
                // A group id that is an active call channel is sent straight over the multicast
                // channel, as "im", or as "p2pim" when a user id is also given. No row is stored,
                // and on success a "success" callback follows 100 ms later.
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

            // An offline send into an active channel fails here instead of being stored.
            if (!TextUtils.isEmpty(groupId) &&
                    SessionRegistry.isActiveChannel(groupId)) {

                // failed to send message on
                // already active channels

                return status;
            }
        }

        // A new message (empty id buffer) is written as a compressed Text row, marked Sending if
        // the builder accepted it and Queued otherwise.
        if (imId.length() == 0) {

            // publish to database manager

            DB_Common.ImRecord immodel = new DB_Common.ImRecord();
            immodel.imId = messageId;
            immodel.mobileno = userId;
            immodel.gid = groupId;

            immodel.message = finalPostText;
            immodel.isCompressed = true;

            DB_Common.compressLongText(TAG + "=>sendIm", true, immodel);

            immodel.imType = MOCA_IM_TYPE.Text;

            // assign time and direction

            immodel.time = time;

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

        // When the builder did not accept the message, the caller still gets OK, and the listener
        // hears 100 ms later that it is queued.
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

    /**
     * Sends a user-check request. The member ids are joined with commas after skipping null, empty
     * and blank ones, e.g. ["a", " ", "b"] gives "a,b". groupId here is the request id that
     * checkUsers() builds, and an empty member list fails.
     */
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

    /**
     * Inserts or updates the notification row for a target and name. If the row exists only
     * changed columns are updated; otherwise a new row copies every value, keeping the name only
     * for Contact and Group targets. The row is read back afterwards, so the result shows what was
     * stored, or defaults if the read finds nothing.
     */
    private synchronized MocaSettings.MOCA_NOTIFICATIONS saveNotificationSettings(
            MocaSettings.MOCA_NOTIFICATIONS object,
            DB_Common.NotificationTarget target,
            String notifyName)
    {
        // find related settings

        DB_Common.NotificationSettings app =
                NotificationSettingsTable.getInstance().get(target, notifyName);
        if (app != null)
        {
            // update values

            ContentValues values = app.buildChangedValues(object);
            NotificationSettingsTable.getInstance().update(values, target, notifyName);
        }
        else
        {
            app = new DB_Common.NotificationSettings();
            app.notifyTarget = target;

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

    /**
     * Preference keys: the first holds the saved login id and the second the device registration
     * id.
     */
    private static final String SAVEDLOGIN_TAG = "mocatsregu";
    private static final String SAVEDREGID_TAG = "mocatsreguid";
    private String instanceTag;
    private String cachedText;


    /**
     * Does nothing. initialize() calls it just before opening the database.
     */
    private void releaseResources()
    {
    }


    // Check and save storage permissions from GUI
    private void updateStoragePermission()
    {
        hasStoragePermission =
                PermissionUtils.hasPermissions(PermissionUtils.Permission.WRITE_EXTERNAL_STORAGE);
        // FtFileUtils is initialised again with the same name and directory after every check.
        FtFileUtils.init(appName, appDataDir);
    }


    // Load and initialize external library files (SQLCipher)
    private void loadNativeLibrary()
    {
        // Loads the native library once per process. DllLoader first tries a copy in the files
        // directory, and System.loadLibrary is used when that fails; SQLCipher's libraries are
        // loaded next. The log line shows 1 for the DllLoader path or 0 for the fallback, plus the
        // elapsed time and the .so size. On later calls the version is -1 and the size -2.
        long start = System.currentTimeMillis();
        long size = -2;
        int version = -1;
        if (!isRestored) {
            isRestored = true;
            String filebase = context.getFilesDir().getAbsolutePath();
            boolean restore = DllLoader.loadDll(context, filebase, "Xobo");
            version = (restore) ? 1 : 0;
            if (version != 1) System.loadLibrary("Xobo");
            start = System.currentTimeMillis() - start;
            size = FtFileUtils.fileLength(filebase + "/" + "lib" + "Xobo" + ".so");
            SQLiteDatabase.loadLibs(context);
        }
        Log.v(TAG,"loadLib "+version+", loadDuration:"+start+", fileSize:"+size);
    }


    // Clear stored registration info
    private void clearRegistration()
    {
        // Removes the saved login id, the "dablastm" entry and the entries keyed by the user id,
        // including those prefixed "fstlgnat" and "lstlgnat". The saved registration id is kept,
        // so the device id survives.
        PrefsStore.remove(SAVEDLOGIN_TAG);
        PrefsStore.remove("dablastm");
        PrefsStore.remove(account.getUserId());
        PrefsStore.remove("fstlgnat"+account.getUserId());
        PrefsStore.remove("lstlgnat"+account.getUserId());
    }


    // Load SDK registration info
    private String getSavedRegistration()
    {
        return PrefsStore.getString(SAVEDLOGIN_TAG, null);
    }


    // Save SDK registration info
    private void saveRegistration(String id, String value)
    {
        // The login key gets the user id, and the regid key gets the device registration id.
        PrefsStore.putString(SAVEDLOGIN_TAG, value);
        PrefsStore.putString(SAVEDREGID_TAG, id);
    }


    // Release active calls and channels
    private void endActiveCalls(String reason)
    {
        // For every channel, local video and registry state are cleaned up first. Then the call is
        // ended on the bridge and the listener told: suppressed channels end as conferences, the
        // others as calls. The reason argument is not passed on.
        List<String> channelList = SessionRegistry.listChannelIds();
        for (String iid : channelList) {
            CallInfo call = SessionRegistry.openChannel(iid);
            if (call == null) continue;
            cleanupCall(iid);
            if (call.isSuppressed()) {
                sdkInterface.ConferenceEnd(iid, false, true);
                listener.onReceivedConferenceEnded(iid);
            } else {
                sdkInterface.CallEnd(iid, "");
                listener.onReceivedCallEnd(iid, "");
            }
        }
    }


    // Get or generate registration ID
    private String getRegistrationId()
    {
        // Reuses the stored id. Otherwise one is derived from the device and stored only if
        // non-empty, so an empty result is tried again on the next call.
        String id = PrefsStore.getString(SAVEDREGID_TAG, null);
        if (TextUtils.isEmpty(id)) {
            id = StringUtils.deviceIdentifier(context);
            if (!TextUtils.isEmpty(id))PrefsStore.putString(SAVEDREGID_TAG, id);
        }
        return id;
    }


    // Decode the payload of a push notification
    public static String parsePushData(String payload, String type)
    {
        // PSTN types go to the PSTN parser. For other types, payloads starting with
        // "MessageTooBig" give null, and "compressed" payloads have every occurrence of that word
        // removed and are decompressed before native parsing. Any exception gives null.
        String result = null;
        try {
            if (type.equals("pstncall")) {
                result = StringUtils.parsePstnCall(payload);
            } else {
                if (payload.startsWith("MessageTooBig")) return null;
                if (payload.startsWith("compressed")) {
                    String stripped = payload.replace("compressed", "");
                    payload = Moca.instance().decompressText("parsePushNotification", "pushim", stripped);
                }
                result = MocaSDKInterface.PushNotificationData(payload, type);
            }
        } catch (Exception e) {
            // Do nothing
        }
        return result;
    }

    
    // Create and queue a file upload outgoing message
    private String queueOutgoingMessage(FtTransfer transfer, boolean pendingFile)
    {
        // Registers an outgoing transfer and its rows, returning the file id, or null when the
        // transfer is invalid. pendingFile re-queues an existing item (from uploadAttachment)
        // under its own id and returns after storing the session. With REST2 off and the account
        // available, the rows are written only if the media key request is accepted.
        if (!transfer.isValid()) return null;
        String fileId;
        boolean queued;
        // Re-queued items and status uploads keep their item id; every other upload gets a fresh
        // key.
        if (pendingFile || transfer.myStatus) {
            fileId = transfer.getItemId();
        } else {
            fileId = StringUtils.newKey();
        }
        // Offline uploads are always queued. Online ones are queued at once with REST2, or
        // otherwise only when the media key request is accepted.
        if (account.isAvailable()) {
            if (rest2Enabled) {
                queued = true;
            } else {
                MOCA_STATUS_CODE code;
                if (transfer.isDocShare()) {
                    code = MocaMessageBuilder.sendMediaKeyRequest(true, fileId, transfer.getDocShareId());
                } else {
                    code = MocaMessageBuilder.sendMediaKeyRequest(false, fileId, "");
                }
                queued = (code == MOCA_STATUS_CODE.MOCA_STATUS_OK);
            }
            if (pendingFile) {
                if (SessionRegistry.findSession(fileId, false) == null) {
                    transfer.setTimestamp(System.currentTimeMillis());
                    SessionRegistry.storeSession(transfer);
                }
                if (rest2Enabled) startFileTransfer(fileId, transfer);
                return fileId;
            }
        } else {
            queued = true;
        }
        if (queued) {
            transfer.setItemId(fileId);
            transfer.detectImType();
            transfer.setTimestamp(System.currentTimeMillis());
            SessionRegistry.storeSession(transfer);
            // Custom pictures stop here once the session is stored, with no message or share row.
            if (transfer.customPicture) {
                if (rest2Enabled && account.isAvailable()) startFileTransfer(fileId, transfer);
                return fileId; // return, don't insert share row
            }
            // Status uploads get no IM row. Other uploads store a message marked Sending when
            // online and Queued when offline.
            if (!transfer.myStatus) {
                DB_Common.ImRecord message = new DB_Common.ImRecord();
                message.imId = fileId;
                message.mobileno = transfer.getPreviewUrl(true);
                message.gid = transfer.getThumbnailUrl(true);
                message.message = StringUtils.encodeForMessage(transfer.getFilePath());
                message.imType = transfer.getImType();
                message.status = account.isAvailable() ?
                        MOCA_DIRECTION_STATUS.Sending : MOCA_DIRECTION_STATUS.Queued;
                message.time = transfer.getTimestamp();
                message.imTag = transfer.getSavedPath();
                MessageStore.getInstance().insertMessage(false, message, true);
            }
            final DB_Common.ShareRecord share = new DB_Common.ShareRecord();
            share.shareId = fileId;
            share.shareName = transfer.getPreviewUrl(true);
            share.shareOwner = transfer.getThumbnailUrl(true);
            share.shareUrl = transfer.getUrl(true);
            share.shareDescription = transfer.getFilePath(true);
            share.shareThumbnail = transfer.getFileName();
            share.shareTime = transfer.getFileSize();
            share.shareType = transfer.getCategory();
            share.sharePrivacy = MocaCommon.MessageStatus.None;
            share.shareUpdatedAt = transfer.getTimestamp();
            share.shareNote = transfer.getSavedPath();
            // Status shares also get an expiry: the transfer time plus the duration
            // StringUtils.durationSuffix derives from the saved path.
            if (transfer.myStatus && (!TextUtils.isEmpty(share.shareNote))) {
                share.shareCreatedAt = transfer.getTimestamp() +
                        StringUtils.durationSuffix(share.shareNote, -1L);
            }
            FileCache.getInstance().insert(share);
            // Status uploads and online sends return here, and REST2 uploads start when the
            // account is online. Offline sends go on to a "queued" callback 50 ms later, addressed
            // to the group when the share has an owner.
            if (transfer.myStatus || account.isAvailable()) {
                if (rest2Enabled && account.isAvailable()) {
                    startFileTransfer(fileId, transfer);
                }
                return fileId;
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(share.shareOwner)) {
                        listener.onSentGroupIM("queued",share.shareOwner,share.shareId);
                    } else {
                        listener.onSentIM("queued",share.shareName,share.shareId);
                    }
                }
            }, 50);
        }
        return fileId;
    }


    // Upload this file now (or later)
    private void startFileTransfer(final String fileId, final FtTransfer transfer)
    {
        // Posts the upload 50 ms later. It sets the auth token as the content id and the upload
        // URL: the REST base URL plus UploadPresentation.php for document shares or UploadFile.php
        // otherwise. It then enqueues the transfer, records an "ft_start" resend, stores the URL
        // on any share row and reports "init" to the listener.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.startFtHandler();
                transfer.setItemId(fileId);
                transfer.setContentId(account.authToken);
                String uploadUrl = account.restBaseUrl +
                        (transfer.isDocShare() ? "UploadPresentation.php" : "UploadFile.php");
                transfer.setMediaId(uploadUrl);
                FtManager.enqueue(transfer);
                SessionRegistry.recordResend(null, "ft_start", fileId);
                if (FileCache.getInstance().getByFileId(fileId) != null) {
                    ContentValues row = new ContentValues();
                    row.put(FileCache.FileColumn.Url.name(), transfer.getMediaId());
                    FileCache.getInstance().update(row, fileId);
                }
                listener.onFileStatus(transfer.getThumbnailUrl(), transfer.getPreviewUrl(),
                        fileId, transfer.getFilePath(), "init", transfer.getEndPos(),
                        transfer.getTypePrefix());
            }
        }, 50);
    }


    // Send or store file upload info for incoming file
    private void uploadAttachment(DB_Common.ImRecord message)
    {
        // Rebuilds an upload from a stored message and its share row, addressed to the group or
        // contact, and re-queues it under the share id. Messages without a share row are skipped.
        MOCA_IM im = new MOCA_IM(message, true);
        DB_Common.ShareRecord share = FileCache.getInstance().getByFileId(im.imId);
        if (share == null) return;
        im.fileInfo = new MOCA_FILE_INFO(share);
        FtTransfer ftInfo = new FtTransfer("upload", im.fileInfo.path);
        ftInfo.setItemId(share.shareId);
        if (!TextUtils.isEmpty(message.gid)) {
            ftInfo.setThumbnailUrls(message.gid, message.gid);
        } else {
            ftInfo.setUrls(message.mobileno, message.mobileno);
        }
        if (im.type == MOCA_IM_TYPE.DocShare) {
            ftInfo.checkDocShare(FtFileUtils.getFileExtension(im.fileInfo.name));
        }
        ftInfo.detectImType();
        ftInfo.setFileSize(im.fileInfo.size);
        queueOutgoingMessage(ftInfo, true);
    }


    // Join the items into a comma-separated string
    private String joinStrings(List<String> items)
    {
        // Example: [a, b, c] gives "a,b,c", and an empty list gives "".
        StringBuilder builder = new StringBuilder();
        for (String curval : items) builder.append(curval).append(",");
        if (builder.length()!=0) builder.deleteCharAt(builder.length()-1);
        return builder.toString();
    }


    // Notify the listener that a message or media item was read
    private void notifyMessageRead(final String status, final boolean pager,
        final String group, final String receiver)
    {
        // Posts the read notice to the handler. In every caller here, status carries the message
        // id and pager the read flag. A non-empty group selects the group variants.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (pager) {
                    if (!TextUtils.isEmpty(group)) {
                        listener.onReceivedGroupMediaRead(group, receiver, status, false);
                    } else {
                        listener.onReceivedMediaRead(receiver, status, false);
                    }
                } else {
                    if (!TextUtils.isEmpty(group)) {
                        listener.onReceivedGroupIMRead(group, receiver, status, false);
                    } else {
                        listener.onReceivedIMRead(receiver, status, false);
                    }
                }
            }
        });
    }


    // Ensure the proposed message meets basic sanity checks
    private MOCA_STATUS_CODE checkCanSend(String receiver, String action, String mime)
    {
        // Checks shared by callStart, callPreRequest and screenShareStart. They are: ACTIVATED
        // with an available account; a receiver; camera and microphone grants for video, or the
        // microphone for audio; registry readiness for the action; and a receiver not marked
        // unavailable. The action is the caller's session id buffer as text.
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || (!account.isAvailable())) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        if (TextUtils.isEmpty(receiver)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        if (mime.contains("video")) {
            if (!PermissionUtils.hasPermissions(PermissionUtils.Permission.RECORD_AUDIO,
                PermissionUtils.Permission.CAMERA)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            }
        } else if (mime.contains("audio") &&
                (!PermissionUtils.hasPermissions(PermissionUtils.Permission.RECORD_AUDIO))) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        if (!SessionRegistry.isReadyFor(action)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        if (ContactDatabase.getInstance().isUnavailable(receiver)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }


    // Resend an IM from the database table
    private MOCA_STATUS_CODE sendStoredMessage(final boolean forcePending, final String imId,
                                               StringBuffer tag)
    {
        // Resends a stored text through sendGroupIM or sendIM. forcePending (the queued-resend
        // path) keeps the id, refreshes the row time when the cached copy is over 1 s old, and 100
        // ms later reports "sending" unless the cache shows Sent. Without it (resendIm) an empty
        // tag buffer makes sendIm store a new copy under a fresh id. The old row is then deleted
        // and the deletion reported.
        final DB_Common.ImRecord record = MessageStore.getInstance().getMessageByImId(imId);
        if (record == null) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        String text;
        // Compressed bodies are decoded first, because sendIm encodes the text again.
        if (record.isCompressed) {
            text = StringUtils.decodeImBody(false, record.message);
        } else {
            text = record.message;
        }
        MOCA_STATUS_CODE status;
        if (!TextUtils.isEmpty(record.gid)) {
            status = sendGroupIM(text, record.gid, record.imTag, tag);
        } else {
            status = sendIM(text, record.mobileno, record.imTag, tag);
        }
        // A failed resend leaves the stored row as it was.
        if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) return status;

        if (forcePending) {
            long now = System.currentTimeMillis();
            DB_Common.ImRecord cached = MessageStore2.getInstance().getByImId(imId);
            if (cached != null) {
                if (now - cached.time > 1000) {
                    ContentValues row = new ContentValues();
                    row.put(MessageStore.MessageColumn.Time.name(), now);
                    MessageStore.getInstance().update(row, imId);
                }
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    long now = System.currentTimeMillis();
                    DB_Common.ImRecord cached = MessageStore2.getInstance().getByImId(imId);
                    if ((cached != null) && (cached.status != MOCA_DIRECTION_STATUS.Sent)) {
                        if (!TextUtils.isEmpty(record.gid)) {
                            listener.onSentGroupIM("sending", record.gid, record.imId);
                        } else {
                            listener.onSentIM("sending", record.mobileno, record.imId);
                        }
                    }
                }
            }, 100);
        } else {
            MessageStore.getInstance().deleteMessage(record.imId, null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(record.gid)) {
                        listener.onReceivedGroupDeleteIM(true, record.gid, record.imId);
                    } else {
                        listener.onReceivedDeleteIM(true, record.mobileno, record.imId);
                    }
                }
            });
        }
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }


    // Show a UI message to the user
    protected static void showToast(final String msg)
    {
        // Shows a short toast when the shared context is a live Activity, posting to the handler
        // when called off the main thread. Any exception, including a failed cast of a
        // non-Activity context, is swallowed.
        if (TextUtils.isEmpty(msg)) return;
        try {
            if (context == null || ((Activity) context).isFinishing()
                    || ((Activity) context).isDestroyed() ) return;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            // Do nothing
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Do nothing
        }
    }


    // Enable or disable audio/video communications
    private void setMediaEnabled(boolean enableMedia)
    {
        // The player is created before the recorder because the recorder takes it. All three
        // objects then go to the bridge. Disabling calls the bridge destructor and drops them.
        if (enableMedia) {
            audioPlayer = new MocaAudioPlayerImpl();
            audioRecorder = new MocaAudioRecorderImpl(context, audioPlayer);
            videoCallback = VideoStreamManager.getCallback();
            sdkInterface.SetInterfaceObjects(audioRecorder,audioPlayer,videoCallback);
            VideoStreamManager.setContext(context);
            VideoStreamManager.setHandler(handler);
        } else {
            sdkInterface.Destructor();
            audioRecorder = null;
            audioPlayer = null;
            videoCallback = null;
        }
    }


    // Accept or decline a whiteboard invitation
    private synchronized MOCA_STATUS_CODE sendWbSetup(String uuid, String message, String action)
    {
        // Queues a reply to a whiteboard setup for a bound session. "accept" (in any case) sends
        // the message text; any other action sends a delete carrying the session's display name.
        // The request is labelled with the whiteboard id.
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED) return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        Session session = SessionRegistry.findBinding(uuid, null);
        if (session == null) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        RequestTask task;
        if (action.equalsIgnoreCase("accept")) {
            task = RequestBuilder.buildRequest(RequestType.WbSetupAccept, session.getRemoteId(), message);
        } else {
            task = RequestBuilder.buildRequest(RequestType.WbSetupDelete, session.getRemoteId(), session.displayName);
        }
        task.label = uuid;
        return RequestQueue.getInstance().enqueue(task) ?
                MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }
    /**
     * One pass run after login. isPolling guards it until onLoggedIn() clears the flag, and guests
     * skip it. With onReset true (auto login) it asks the server to delete expired shares and
     * messages while connected and registered, then posts imTask for 4.5 s later. With false it
     * schedules a local auto-delete for each expiring item at its due time, or deletes at once
     * when overdue. Last, if offline or the last ping is at least 3 s old, it refreshes groups and
     * contacts and resends pending messages.
     */
    private void runPeriodicTasks(boolean onReset)
    {
        if (isPolling) return;
        isPolling = true;

        if (account.guest.isOn) return;
        // Disappearing message support
        if (onReset) {
            long now = System.currentTimeMillis();
            List<DB_Common.ShareRecord> expiredShares = FileCache.getInstance().getExpiring();
            if (expiredShares != null && expiredShares.size() != 0) for (DB_Common.ShareRecord record : expiredShares) {
                if (!(featureFlags.connected && featureFlags.registered)) break;
                // Document shares that are still enabled are always deleted. Other shares are
                // deleted once their expiry time has passed, unless they are status shares or
                // selected.
                if ( (record.shareEnabled && record.isDocShare()) || (now >= record.shareCreatedAt &&
                        record.shareType != MocaCommon.ContentKind.MyStatus && (!record.shareSelected))) {
                    MocaMessageBuilder.sendDeleteIm(record.shareId, record.shareName, record.shareOwner,
                            record.shareEnabled);
                }
            }
            List<DB_Common.ImRecord> expiredImRecords = MessageStore.getInstance().getExpirableMessages();
            for (DB_Common.ImRecord record : expiredImRecords) {
                if (!(featureFlags.connected && featureFlags.registered))break;
                // Overdue messages not already marked or deleted locally get a server delete. The
                // last flag is true for messages this user sent.
                if ((now >= record.expireTime) && (!record.mark4Delete) && (!record.isDeletedLocal)) {
                    MocaMessageBuilder.sendDeleteIm(record.imId, record.mobileno, record.gid, !record.isReceived);
                }
            }
            handler.removeCallbacks(imTask);
            handler.postDelayed(imTask, 4500);
        } else {
            List<DB_Common.ShareRecord> attachments = FileCache.getInstance().getExpiring();
            if (attachments != null && attachments.size() != 0) for (final DB_Common.ShareRecord share : attachments) {
                if (share.shareSelected) continue;
                // Example: an expiry 10 s away posts a deferred delete after 10000 ms, while a
                // past expiry deletes now.
                long timestamp = share.shareCreatedAt - System.currentTimeMillis();
                if (timestamp > 0) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.doAutoDelete(true, share.shareId, share.shareDescription);
                        }
                    }, timestamp);
                } else {
                    callback.doAutoDelete(false, share.shareId, share.shareDescription);
                    // Local files are removed for disabled shares or when the path contains the
                    // share id.
                    if ((!share.shareEnabled) || share.shareDescription.contains(share.shareId)) {
                        FtFileUtils.deleteFile(share.shareDescription);
                    }
                }
            }
            List<DB_Common.ImRecord> messages = MessageStore.getInstance().getExpirableMessages();
            for (final DB_Common.ImRecord record : messages) {
                if (record.mark4Delete) continue;
                long timestamp = record.expireTime - System.currentTimeMillis();
                if (timestamp > 0) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.doAutoDelete(true, record.imId, null);
                        }
                    }, timestamp);
                } else {
                    callback.doAutoDelete(false, record.imId, null);

                }
            }
        }
        boolean enabled = false;
        if (account.online) {
            long now = System.currentTimeMillis();
            enabled = (now - account.lastPing >= 3000);
        } else {
            account.lastPing = System.currentTimeMillis();
            enabled = true;
        }
        if (enabled) {
            autoDeleteRun = true;
            sendGroupContactList();
            refreshContacts(true, true);
            if (!paginationEnabled) resendPendingMessages();
            onReset();
        }
    }


    // Is the username equivalent to the current user?
    protected static boolean isCurrentUser(String username)
    {
        if ((account == null) || (username == null)) return false;
        String fullUsername = username.contains("@") ?
            account.getUserId() : account.avatarUrl;
        return (username.equals(fullUsername));
    }
    private boolean isTrackedName(String fileId, boolean thumbnail)
    {
        // Thumbnails are tracked with a "tn" suffix, e.g. "f1" becomes "f1tn", the same way
        // addTrackedNumber() stores them.
        String filety = thumbnail ? (fileId + "tn") : fileId;
        return (pendingFileIds.contains(filety));
    }


    // Log in with a saved login record
    private synchronized MOCA_STATUS_CODE loginById(String loginId)
    {
        // Logs in with a stored account. It needs CONNECTED and a stored row with a password and a
        // state other than UnRegistered, and then calls register() with the stored password and
        // device name. A row without a password reports "Password required" 50 ms later.
        if (state != MOCA_STATE.MOCA_STATE_CONNECTED) return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        if (TextUtils.isEmpty(loginId)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        final DB_Common.AccountRecord login = UserTable.getInstance().getByUsername(loginId);
        if (login == null) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        if (TextUtils.isEmpty(login.password)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onLoginFailure(new MOCA_LOGIN_USER(login), "Password required");
                }
            }, 50);
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        if (login.state == DB_Common.RegistrationState.UnRegistered) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        return register(false, login.accountId, login.password, login.deviceName);
    }


    // See if the outgoing message can be sent to the receiver or group
    private MOCA_STATUS_CODE validateSendIM(String receiver, String kind)
    {
        // With offline IM on, "im" sends only need a state other than IDLING; everything else
        // needs ACTIVATED and an available account. A receiver that is an open channel passes at
        // once. Otherwise it must be an existing, enabled, undeleted group whose member list
        // includes this user, so a plain contact id fails.
        if (account.offlineImEnabled && kind.equals("im")) {
            if (state == MOCA_STATE.MOCA_STATE_IDLING) return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        } else if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || (!account.isAvailable())) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        if (TextUtils.isEmpty(receiver)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        if ((SessionRegistry.openChannel(receiver) != null)) return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        DB_Common.GroupContactRecord group = GroupStore.getInstance().findByGid(receiver);
        if (group != null && (!group.isDeleted) && group.isEnabled) {
            if (!ConversationStore.getInstance().listRUsernames(receiver).contains(account.getUserId())) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            }
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }


    // Report the result of initialization to the listener
    void notifyInitialized(boolean success, boolean pending)
    {
        // Moves the state to INITED and reports OK, unless pending is set and success is not.
        state = MOCA_STATE.MOCA_STATE_INITED;
        MOCA_LOGIN_USER user = new MOCA_LOGIN_USER(account);
        if (pending && !success) {
            listener.onInitialized(MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED, user);
        } else {
            listener.onInitialized(MOCA_STATUS_CODE.MOCA_STATUS_OK, user);
        }
    }

    
    // Re-deliver a stored IM to the listener
    private void redeliverIM(String itemId)
    {
        // Reads a stored IM back and gives it to the listener as a received message, with the body
        // decompressed and file info attached. downloadMedia() uses it after a one-to-one resend
        // replaces a message.
        DB_Common.ImRecord record = MessageStore.getInstance().getMessageByImId(itemId);
        if (record == null) return;
        if (record.isCompressed) {
            DB_Common.compressLongText(TAG + "->reInsertOnReSent", true, record);
        }
        MOCA_IM im = new MOCA_IM(record, true);
        if (im.isCompressed) {
            im.isCompressed = false;
            im.message = StringUtils.decompress(im.message);
        }
        im.fileInfo = MOCA_FILE_INFO.get(im.imId, im.type, false);
        if (!TextUtils.isEmpty(record.gid)) {
            listener.onReceivedGroupIM(record.gid, itemId, im);
        } else {
            listener.onReceivedIM(record.mobileno, itemId, im);
        }
    }


    // Get an active doc-share record, or a status code on failure
    private Object getActiveMessage(String imId)
    {
        // Returns the share row for an active document share, or a status code. NOT_ACTIVATED
        // means the session is not activated, available and registered. OPERATION_FAILED covers an
        // empty id, a missing row, a failed share or a non-document share. It never returns OK, so
        // callers branch on the type of the result.
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || (!account.isAvailable()) || (!featureFlags.registered)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        if (TextUtils.isEmpty(imId)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        DB_Common.ShareRecord share = FileCache.getInstance().getByFileId(imId);
        if (share != null && share.sharePrivacy != MocaCommon.MessageStatus.Failed && share.isDocShare()) {
            return share;
        }
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }


    /**
     * With pagination on, it restarts an unfinished pagination request under a new "auto_<time>"
     * id. If that fails while the version is supported, scheduleTimeout runs it again after
     * timeoutMs + 500. Without pagination it sends every message not marked for deletion to the
     * listener. Sending messages are first marked UiFailed if they are over 15 s old or
     * autoDeleteRun is set.
     */
    private void resendPendingMessages() {
        List<MOCA_IM> ims = new ArrayList<MOCA_IM>();

        if (paginationEnabled) {
            if (!TextUtils.isEmpty(paginationState.reason)) {
                // restart the pagination under a new local id
                String otherLocalId = "auto_" + System.currentTimeMillis();
                MOCA_STATUS_CODE code = requestPaginationData(otherLocalId, paginationState.code, paginationState.attempts, paginationState.reason, paginationState.detail);
                if (code == MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED && !featureFlags.versionNotSupported) {
                    scheduleTimeout(true, (MocaCommon.RequestState.timeoutMs + 500));
                }
            }
            return;
        }

        MessageStore store = MessageStore.getInstance();
        List<DB_Common.ImRecord> legacy = store.getAllMessages();
        if (legacy.size() != 0) {
            for (DB_Common.ImRecord rec : legacy) {
                if (!rec.mark4Delete) {
                    MOCA_IM im = new MOCA_IM(rec, true);
                    boolean simulateRestart = false;
                    if (im.status == MOCA_DIRECTION_STATUS.Sending) {
                        if (autoDeleteRun || ((System.currentTimeMillis() - im.time) > 15000)) {
                            im.status = MOCA_DIRECTION_STATUS.UiFailed;
                            simulateRestart = true;

                            ContentValues cv = new ContentValues();
                            cv.put(MessageStore.MessageColumn.Status.name(), im.status.ordinal());
                            MessageStore.getInstance().update(cv, im.imId);
                        }
                    }

                    im.fileInfo = MOCA_FILE_INFO.get(im.imId, im.type, simulateRestart);
                    ims.add(im);
                }
            }
        }

        autoDeleteRun = false;
        // Stamps the send time so scheduleTimeout() can tell that a run was recent.
        backoffMs = System.currentTimeMillis();
        listener.onMessageList(ims);
    }

    private void notifyMutedContacts() {
        List<String> muted = new ArrayList<String>();
        // Collects the mobile number of each mute record; the listener gets an empty list when
        // there are none.
        List<DB_Common.StatusRecord> legacy = ChannelMessageCache.getInstance().getMuteRecords();
        if (legacy != null && legacy.size() != 0) {
            for (DB_Common.StatusRecord rec : legacy) {
                muted.add(rec.statusMobileNo);
            }
        }

        listener.onMyStatusMutedContacts(muted);
    }

    protected long getRetryDelay() {
        return 100;
    }

    /**
     * Uploads the voicemail greeting file held in account.mood (set by setVoicemailGreeting) to
     * the given media URL, as a vmGreeting transfer with a fresh id.
     */
    protected synchronized MOCA_STATUS_CODE startUpload(String mediaId) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        String path = account.mood;
        if (TextUtils.isEmpty(path)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (!FtFileUtils.isReadableFile(path)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        FtTransfer ft = new FtTransfer("upload", path);
        ft.vmGreeting = true;
        ft.setUrls(account.getUserId(), account.avatarUrl);
        if (!ft.isValid()) {
            return null;
        }

        ft.setItemId(StringUtils.generateId());
        ft.detectImType();
        ft.setTimestamp(System.currentTimeMillis());
        SessionRegistry.storeSession(ft);
        callback.startFtHandler();

        ft.setMediaId(mediaId);
        FtManager.enqueue(ft);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * Sends a conference control action for an active channel. Media-enabled channels without any
     * URI accept only "spotlight", "addas" and "dropas". An action containing "role" becomes a
     * moderator change, which grants when the action also contains "true", e.g. "role:true". Every
     * other action goes out as a conference action.
     */
    public synchronized MOCA_STATUS_CODE applyGroupAction(String confId, String action, String uid) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        if (TextUtils.isEmpty(confId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        CallInfo call = SessionRegistry.openChannel(confId);
        if (call == null || !call.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (call.mediaEnabled && !call.hasAnyUri()) {
            if (action.equals("spotlight") || action.equals("addas") || action.equals("dropas")) {
                ;
            } else {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            }
        }

        if (action.contains("role")) {
            return MocaMessageBuilder.sendChangeModerator(confId, uid, action.contains("true"));
        }

        return MocaMessageBuilder.sendConferenceAction(confId, action, uid);
    }
    /**
     * Removes a group's members, row and messages locally. Only groups already marked deleted, or
     * deletions the remote side reported, are removed. The handler then sends a remove relay for
     * local deletions and reports the removal.
     */
    public synchronized MOCA_STATUS_CODE removeGroup3(String gid, boolean isDeletetedByRemote) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        if (TextUtils.isEmpty(gid)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        DB_Common.GroupContactRecord rec = GroupStore.getInstance().findByGid(gid);
        if (rec == null) {
            return null;
        }

        if (!rec.isDeleted && !isDeletetedByRemote) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        ConversationStore.getInstance().deleteByGroup(gid);
        GroupStore.getInstance().deleteByGid(gid);
        MessageStore.getInstance().deleteByGroupId(gid);

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isDeletetedByRemote) {
                    MocaMessageBuilder.sendRemoveGroupRelay(gid, "removegroup");
                }
                listener.onDeletedGroup(true, gid, null, false);
            }
        });

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }
    /**
     * Rejects an incoming call that is still in the Request state. Calls in an MO2RX or
     * MTRXTRANSFERRING transfer also send the transfer extra, whatever the bridge returns. Only a
     * successful reject marks the call rejected and cleans it up. retainMig is not used.
     */
    protected synchronized MOCA_STATUS_CODE rejectCall(String callId, boolean retainMig, String code) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        if (TextUtils.isEmpty(callId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        CallInfo call = SessionRegistry.openChannel(callId);
        if (call == null || call.getState() != CallState.Request) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        boolean completed = sdkInterface.CallReject(call.getRemoteUri(), callId, code);

        if (call.isTransferredTo("MO2RX") || call.isTransferredTo("MTRXTRANSFERRING")) {
            MocaMessageBuilder.sendCallTransferExtra(call);
        }

        if (completed) {
            call.setStateByName("reject");
            cleanupCall(callId);
        }

        return completed ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    /**
     * Resends a failed outgoing share. The share must be enabled and marked Failed, and it is sent
     * again as a new document or file to its group or contact. When the returned id differs from
     * the old one, the old share and message rows are deleted and reported, and a one-to-one
     * resend is redelivered under the new id. Each step is logged with recordResend.
     */
    public synchronized MOCA_STATUS_CODE downloadMedia(boolean isOneToOne, String mediaId, StringBuffer returnedMimiRefId) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable() || !featureFlags.registered) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        if (TextUtils.isEmpty(mediaId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        DB_Common.ShareRecord file = FileCache.getInstance().getByFileId(mediaId);
        if (file == null || !file.shareEnabled || file.sharePrivacy != MocaCommon.MessageStatus.Failed) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        SessionRegistry.recordResend("init", mediaId, null);

        MOCA_STATUS_CODE code;
        if (file.shareType == MocaCommon.ContentKind.DocShare) {
            if (!TextUtils.isEmpty(file.shareOwner)) {
                code = sendDocumentToGroup(file.shareOwner, returnedMimiRefId, file.shareDescription, file.shareNote);
            } else {
                code = sendDocumentToContact(file.shareName, returnedMimiRefId, file.shareDescription, file.shareNote);
            }
        } else {
            if (!TextUtils.isEmpty(file.shareOwner)) {
                code = sendFileToGroup(file.shareOwner, returnedMimiRefId, file.shareDescription, file.shareNote);
            } else {
                code = sendFileToContact(file.shareName, returnedMimiRefId, file.shareDescription, file.shareNote);
            }
        }
        SessionRegistry.recordResend("get_media", mediaId, "" + returnedMimiRefId);

        if (code == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            if (returnedMimiRefId == null || !returnedMimiRefId.toString().equals(file.shareId)) {
                SessionRegistry.recordResend("del_old", mediaId, "" + returnedMimiRefId);

                FileCache.getInstance().deleteByFileId(file.shareId);
                DB_Common.ImRecord im = MessageStore.getInstance().getMessageByImId(file.shareId);
                if (im != null) {
                    MessageStore.getInstance().deleteMessage(file.shareId, im);
                    if (!TextUtils.isEmpty(im.gid)) {
                        listener.onReceivedGroupDeleteIM(true, im.gid, im.imId);
                    } else {
                        listener.onReceivedDeleteIM(true, im.mobileno, im.imId);
                    }

                    if (isOneToOne && returnedMimiRefId != null) {
                        redeliverIM(returnedMimiRefId.toString());
                    }
                }
            }
        }

        return code;
    }
    /**
     * Finds the whiteboard by id or user, or creates and records a new one. A newly created group
     * board on an active channel also sends "joinwb" over the multicast channel. An existing board
     * returns OK without sending anything.
     */
    protected MOCA_STATUS_CODE joinWhiteboard(boolean checkPreconditions, boolean isGroup, String ownerUri, String calledId) {
        // The preconditions are checked only when checkPreconditions is true. With it false, a session is looked up
        // or created without them.
        if (checkPreconditions) {
            if (!isSubscribed(MocaSettings.MOCA_FEATURE.Whiteboard)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;
            }

            if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
                return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
            }

            if (TextUtils.isEmpty(ownerUri) || TextUtils.isEmpty(calledId)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            }
        }

        MocaSettings.MocaWbSession wb = findWbSession(calledId, ownerUri);
        if (wb == null) {
            wb = new MocaSettings.MocaWbSession(calledId, isGroup, ownerUri);
            synchronized (whiteboardSessions) {
                whiteboardSessions.add(wb);
            }

            if (wb.isGroup && SessionRegistry.isActiveChannel(wb.id)) {
                return MocaMessageBuilder.sendWbOrImMcuMessage("joinwb", wb.id, null, "", "");
            }
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }
    /**
     * Returns the stored settings, or defaults filled with the target and id. It returns null for
     * a null target or a missing id on a target other than Default.
     */
    protected synchronized MocaSettings.MOCA_NOTIFICATIONS getNotificationSettings(DB_Common.NotificationTarget target, String id) {
        MocaSettings.MOCA_NOTIFICATIONS notify = null;
        if (target == null || (target != DB_Common.NotificationTarget.Default && TextUtils.isEmpty(id))) {
            return notify;
        }

        DB_Common.NotificationSettings ns = NotificationSettingsTable.getInstance().get(target, id);
        if (ns != null) {
            notify = new MocaSettings.MOCA_NOTIFICATIONS(ns);
        } else {
            notify = new MocaSettings.MOCA_NOTIFICATIONS();
            notify.type = target;
            if (target == DB_Common.NotificationTarget.Contact) {
                notify.rMobile = id;
            } else if (target == DB_Common.NotificationTarget.Group) {
                notify.gid = id;
            }
        }

        return notify;
    }
    /**
     * Gets or creates the stream for the call, sets its preview mode and shows its view.
     */
    protected VideoStreamManager createVideoStream(String callId, boolean hasVideo, boolean movieMode) {
        VideoStreamManager vsm = VideoStreamManager.getOrCreate(hasVideo, callId);
        vsm.setPreviewMode(movieMode);
        vsm.showVideoView();
        return vsm;
    }
    /**
     * Reposts fcmTask after the given delay while push messages wait; a delay of 0 or less does
     * nothing. register() passes 1 ms so the messages drain right after login.
     */
    protected void rescheduleMessageTimer(long delay) {
        if (pendingFcmInfo.size() == 0) {
            return;
        }

        if (delay > 0) {
            handler.removeCallbacks(fcmTask);
            handler.postDelayed(fcmTask, delay);
        }
    }
    /**
     * Reconciles the contact table with two server lists. Numbers in contacts1 become registered
     * server contacts: unknown ones are inserted and deleted ones restored. Numbers in contacts2
     * become not registered, and server contacts missing from the address book are also deleted
     * through deleteContact(). Any insert, state change or deletion triggers a contact refresh.
     */
    protected void syncContacts(List<String> contacts1, List<String> contacts2) {
        int update = 0;
        int delete = 0;

        List<DB_Common.ContactRecord> legacy = ContactDatabase.getInstance().getAllContacts();

        for (int i = contacts1.size() - 1; i >= 0; i--) {
            String mobile = contacts1.get(i);
            boolean insert = true;
            // The inner scan stops at the first row with the same number.
            for (DB_Common.ContactRecord rec : legacy) {
                if (rec.mobileNo.equals(mobile)) {
                    ContentValues cv = new ContentValues();
                    if (rec.isDeleted) {
                        cv.put(ContactDatabase.ContactColumn.Deleted.name(), false);
                    }
                    if (!rec.isServerContact) {
                        cv.put(ContactDatabase.ContactColumn.IsServerContact.name(), true);
                    }
                    if (rec.state != DB_Common.RegistrationState.Registered) {
                        update ++;
                        insert = false;
                        cv.put(ContactDatabase.ContactColumn.State.name(), DB_Common.RegistrationState.Registered.ordinal());
                    } else {
                        insert = false;
                    }
                    if (cv.size() != 0) {
                        ContactDatabase.getInstance().updateContact(cv, mobile);
                    }

                    break;
                }
            }


            if (insert) {
                update ++;
                DB_Common.ContactRecord rec = new DB_Common.ContactRecord();
                rec.mobileNo = mobile;
                rec.displayName = rec.mobileNo;
                rec.type = "Mobile";
                rec.state = DB_Common.RegistrationState.Registered;

                ContactDatabase.getInstance().insertContact(false, rec);
            }
        }

        // step 2
        {
            List<DB_Common.ContactRecord> current = ContactDatabase.getInstance().getAllContacts();
            if (current.size() != 0) {
                for (int i = contacts2.size() - 1; i >= 0; i--) {
                    String mobile = contacts2.get(i);
                    for (DB_Common.ContactRecord rec : current) {
                        if (rec.mobileNo.equals(mobile)) {
                            ContentValues cv = new ContentValues();
                            if (rec.isServerContact && !abContacts.contains(rec.mobileNo)) {
                                cv.put(ContactDatabase.ContactColumn.IsServerContact.name(), false);
                                delete ++;
                                deleteContact(rec.mobileNo);
                            }
                            if (rec.state != DB_Common.RegistrationState.NotRegistered) {
                                cv.put(ContactDatabase.ContactColumn.State.name(), DB_Common.RegistrationState.NotRegistered.ordinal());
                            }
                            ContactDatabase.getInstance().updateContact(cv, mobile);
                        }
                    }
                }
            }
        }


        if (update != 0 || delete != 0) {
            this.refreshContacts(false, true);
        }
    }
    /**
     * Marks the account LoggedIn and stamps its row. On a manual or first login it refreshes the
     * per-user flags and stores message and contact counts from before and after
     * MessageStore2.updateMultiUser into account.stats. Auto logins send user stats. It then
     * reports the login, clears isPolling and, unless private_setUiFirstModel(true) was called,
     * runs runPeriodicTasks(autoLogin).
     */
    protected void onLoggedIn(boolean autoLogin) {
        account.registration = MocaCommon.RegistrationState.LoggedIn;
        account.setOnline(autoLogin);

        ContentValues cv = new ContentValues();
        cv.put(UserTable.UserColumn.Time.name(), System.currentTimeMillis());
        cv.put(UserTable.UserColumn.State.name(), account.registration.ordinal());
        UserTable.getInstance().update(cv, account.getUserId());

        if (!autoLogin || account.isFirstLogin()) {
            long time = System.currentTimeMillis();

            ContactDatabase.getInstance().refreshUserFlag();
            MessageStore.getInstance().refreshMultiUserFlag();
            ConversationStore.getInstance().refreshUserScope();

            int previousContacts = ContactDatabase.getInstance().countContacts();
            int previousGroups = GroupStore.getInstance().countGroups();
            int previousCallLogs = MessageStore.getInstance().countByKind("all");
            int previousP2PImCount = MessageStore.getInstance().countByKind("p2p");
            int previousGroupImCount = MessageStore.getInstance().countByKind("group");

            MessageStore2.getInstance().updateMultiUser();

            int recentP2PImCount = MessageStore2.getInstance().countByChatType("all");
            int recentP2PImCount2 = MessageStore2.getInstance().countByChatType("p2p");
            int recentGroupImCount = MessageStore2.getInstance().countByChatType("group");
            Logger.logInfo(TAG, "onLoggedIn recent.ims total:" + recentP2PImCount + ", p2p:" + recentP2PImCount2 + ", group:" + recentGroupImCount);

            List fullP2PRefresh = MessageStore2.getInstance().listDistinctIds(false/*p2p*/);
            List fullGroupRefresh = MessageStore2.getInstance().listDistinctIds(true/*group*/);
            Logger.logInfo(TAG, "onLoggedIn recent.ims DISTINCT rows total:" + (fullP2PRefresh.size() + fullGroupRefresh.size()) + ", p2p:" + fullP2PRefresh.size() + ", group:" + fullGroupRefresh.size() + ", atime:" + (System.currentTimeMillis() - time));

            account.stats.setPreviousCount(previousContacts, previousGroups, previousCallLogs);
            account.stats.set(previousP2PImCount, previousGroupImCount, recentP2PImCount, recentP2PImCount2, recentGroupImCount);
        }

        if (autoLogin) {
            MocaMessageBuilder.sendUserStats();
        }

        MOCA_LOGIN_USER user = new MOCA_LOGIN_USER(account);
        user.time = System.currentTimeMillis();
        listener.onUserLoggedIn(user);

        isPolling = false;
        if (!isDestroyed) {
            runPeriodicTasks(autoLogin);
        }
    }
    /**
     * Cancels any pending pollTask. With a positive minAgeMillis it runs the task now when the
     * last refresh is over 3 s old, otherwise after minAgeMillis. Zero or less only cancels.
     * priority is not used.
     */
    protected void scheduleRefresh(boolean priority, long minAgeMillis) {
        handler.removeCallbacks(pollTask);
        if (minAgeMillis > 0) {
            if ((System.currentTimeMillis() - lastRefreshTime) > 3000) {
                handler.post(pollTask);
            } else {
                handler.postDelayed(pollTask, minAgeMillis);
            }
        }
    }
    /**
     * Group mode, which callStart uses when networkType is "2g" or "3g", forces 120p, extends the
     * call timeout to 60 s and, once negotiated, tells the peer about low bandwidth. Otherwise the
     * stored default quality is applied.
     */
    protected synchronized void configureVideo(boolean isGroup, CallInfo call, boolean callNegotiated) {
        if (isGroup) {
            sdkInterface.SetVideoQuality("120p");

            // extend the call timeout to one minute
            sdkInterface.CallTimeoutReset(call.getCallId(), 60 * 1000);

            if (callNegotiated) {
                MocaMessageBuilder.sendLowBandwidth(call.getCallId(), call.getRemoteUri(), networkType);
            }
        } else {
            sdkInterface.SetVideoQuality(defaultVideoQuality);
        }
    }
    /**
     * When the REST status becomes "off" or "success", restStatusRunnable is posted for 500 ms
     * later, replacing any pending copy. Every status is forwarded to the listener.
     */
    protected void onRestStatusChanged(boolean activate, String status) {
        if (status.equals("off") || status.equals("success")) {
            handler.removeCallbacks(restStatusRunnable);
            handler.postDelayed(restStatusRunnable, 500);
        }

        listener.onRestStatus(activate, status);
    }
    /**
     * checkStackFlags true activates. After three or more service-unavailable errors it reports
     * 503 and refuses; with none it refuses while the server is busy; one or two errors let it
     * proceed. false deactivates and forgets tracked downloads, and if channels exist giveUpTask
     * ends them after 60 s. Both paths clear the registered flag.
     */
    protected boolean activateService(boolean activate, boolean checkStackFlags) {
        boolean result;
        if (checkStackFlags) {
            if (featureFlags.serviceUnavailableCount > 0) {
                if (featureFlags.serviceUnavailableCount >= 3) {
                    listener.onErrorOccurred("login", 503, "Service Temporarily Unavailable");
                    return false;
                }
            } else {
                if (featureFlags.serverBusy) {
                    return false;
                }
            }

            result = sdkInterface.Activate();
        } else {
            result = sdkInterface.Deactivate();

            pendingFileIds.clear();
        }

        handler.removeCallbacks(giveUpTask);
        if (SessionRegistry.hasChannels() && !checkStackFlags) {
            handler.postDelayed(giveUpTask, 60000);
        }

        featureFlags.registered = false;

        return result;
    }

    /**
     * Accepts a control-grant request on an active document share. The target must be set and must
     * not be this user. On an active channel the presentation message carries "1" plus the number;
     * otherwise the event is relayed to participants.
     */
    @Override
    public synchronized MOCA_STATUS_CODE acceptGrantControl(String requestKey, String toNumber) {
        Object rec = getActiveMessage(requestKey);
        if (rec instanceof MOCA_STATUS_CODE) {
            MOCA_STATUS_CODE failed = (MOCA_STATUS_CODE) rec;
            if (failed != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                return failed;
            }
        }

        if (TextUtils.isEmpty(toNumber) || isCurrentUser(toNumber)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        MOCA_STATUS_CODE result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        if (rec instanceof DB_Common.ShareRecord) {
            DB_Common.ShareRecord share = (DB_Common.ShareRecord) rec;
            if (SessionRegistry.isActiveChannel(share.shareOwner)) {
                result = MocaMessageBuilder.sendPresentationMessage(MocaCommon.ShareEvent.RequestAccept, share, "1" + toNumber);
            } else {
                result = MocaMessageBuilder.sendRelayToParticipants(share, MocaCommon.ConferenceEvent.AcceptGrant, toNumber);
            }
        }

        return result;
    }

    /**
     * Same checks as acceptGrantControl, but it sends the revoke-accept event, again with "1" plus
     * the number on an active channel.
     */
    @Override
    public synchronized MOCA_STATUS_CODE acceptRevokeControl(String requestKey, String toNumber) {
        Object rec = getActiveMessage(requestKey);
        if (rec instanceof MOCA_STATUS_CODE) {
            MOCA_STATUS_CODE failed = (MOCA_STATUS_CODE) rec;
            if (failed != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                return failed;
            }
        }

        if (TextUtils.isEmpty(toNumber) || isCurrentUser(toNumber)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        MOCA_STATUS_CODE result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        if (rec instanceof DB_Common.ShareRecord) {
            DB_Common.ShareRecord share = (DB_Common.ShareRecord) rec;
            if (SessionRegistry.isActiveChannel(share.shareOwner)) {
                result = MocaMessageBuilder.sendPresentationMessage(MocaCommon.ShareEvent.AcceptRevoke, share, "1" + toNumber);
            } else {
                result = MocaMessageBuilder.sendRelayToParticipants(share, MocaCommon.ConferenceEvent.AcceptRevoke, toNumber);
            }
        }

        return result;
    }

    /**
     * Adds a contact to a group the caller administers. The display name is limited to 64
     * characters, this user cannot be added, and the contact must be known, not blocking this user
     * and not disabled. A null org name becomes empty.
     */
    @Override
    public synchronized MOCA_STATUS_CODE addContactToGroup(String gid, String mobile, String displayName, String message, String orgName) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        if (TextUtils.isEmpty(gid) || TextUtils.isEmpty(mobile)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (TextUtils.isEmpty(displayName) || displayName.length() > 64) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (orgName == null) {
            orgName = "";
        }

        if (isCurrentUser(mobile)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        DB_Common.ContactRecord contact = ContactDatabase.getInstance().getContact(mobile);
        if (contact == null || contact.iAmBlocked || contact.isDisabled) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        DB_Common.GroupContactRecord grec = GroupStore.getInstance().findByGid(gid);
        // The placeholder "group-name" is sent when the group is not stored locally.
        String name = "group-name";
        if (grec != null) {
            name = grec.groupName;
        }

        if (!ConversationStore.getInstance().isAdminOf(gid, true)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        displayName = StringUtils.sanitize(displayName);
        name = StringUtils.sanitize(name);

        // additions to the same group within two seconds share one transaction id
        if (!lastGroupId.equals(gid) || (System.currentTimeMillis() - lastSyncTime) > 2000) {
            lastGroupId = gid;
            lastSyncTime = System.currentTimeMillis();
            pendingKey = StringUtils.uniqueId("tid_1_");
        }


        MOCA_STATUS_CODE code = MocaMessageBuilder.sendAddContact(mobile, displayName, "", orgName, gid, name, false, pendingKey);
        return code;
    }

    /**
     * Needs at least one number and a display name before the builder sends the contact.
     */
    @Override
    public synchronized MOCA_STATUS_CODE addPersonalContact(MocaSettings.PersonalContact pc) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        if (pc == null || pc.numbers.size() == 0 || TextUtils.isEmpty(pc.displayName)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        return MocaMessageBuilder.sendPersonalContact(pc);
    }


  /**
   * Rejects a conference through the bridge. Media-enabled or URI-less channels are rejected with
   * an empty user name. On success the channel is marked rejected and cleaned up. isClient is not
   * used.
   */
  protected synchronized MOCA_STATUS_CODE rejectConference(String conferenceRoomId, boolean isClient, String reason) {
    if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {

      CallInfo callSession = SessionRegistry.openChannel(conferenceRoomId);

      if (callSession != null) {
        String username = callSession.mediaEnabled || TextUtils.isEmpty(callSession.getRemoteUri()) ? "" : callSession.getRemoteUri();

        if (sdkInterface.ConferenceReject(conferenceRoomId, username, reason)) {
          callSession.setStateByName("reject");

          cleanupCall(conferenceRoomId);
          return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }
      }

      return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }
    else {
      return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
    }
  }

  /**
   * With isHidden true it requests a contact sync, at most once per 15 s measured from both the
   * last login and the last check. The sync is incremental from the last login time when isEmpty
   * is set and a login time exists; otherwise it is full, seeded with the last login time when
   * known. A sent request stamps lastCheck. With isHidden false it pushes the group and contact
   * lists locally and returns OPERATION_FAILED.
   */
  protected synchronized MOCA_STATUS_CODE reportStatus(boolean isEmpty, boolean isHidden) {

    if (isHidden) {
      if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
        final long now = System.currentTimeMillis() - MocaImpl.account.getLastLogin();
        final long check = System.currentTimeMillis() - MocaImpl.account.lastCheck;

        // Example: a login 10 s ago fails this test, and the call returns OPERATION_FAILED without
        // sending.
        if (now >= 15000L && check >= 15000L) {
          final MOCA_STATUS_CODE[] result = {MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED};
          final String seed;
          final boolean incremental;

          if (MocaImpl.account.getLastLogin() != -1 && isEmpty) {
            final long last = StringUtils.toLocalTime(MocaImpl.account.getLastLogin());

            incremental = true;
            seed = StringUtils.dateFormat.format(new Date(last));
          }
          else {
            if (MocaImpl.account.getLastLogin() != -1) {
              final long last = StringUtils.toLocalTime(MocaImpl.account.getLastLogin());

              seed = StringUtils.dateFormat.format(new Date(last));
            }
            else
              seed = "";
            incremental = false;
          }

          result[0] = MocaMessageBuilder.sendContactsSync(incremental, seed);

          if (result[0] == MOCA_STATUS_CODE.MOCA_STATUS_OK)
            MocaImpl.account.lastCheck = System.currentTimeMillis();

          return result[0];
        }
        else {
          return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
      }
      else {
        return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
      }

    }
    else {
      sendGroupContactList();
      refreshContacts(false, true);
    }

    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
  }

  /**
   * Returns the first session, in insertion order, whose id equals sessionId or whose user equals
   * user. Null arguments never match.
   */
  protected MocaSettings.MocaWbSession findWbSession(String sessionId, String user) {
    synchronized (whiteboardSessions) {
      for (int i = 0; i < whiteboardSessions.size(); i++) {
        MocaSettings.MocaWbSession session = whiteboardSessions.get(i);

        if (session.id.equals(sessionId))
          return session;
        else if (session.user.equals(user))
          return session;
      }
    }

    return null;
  }

  /**
   * Logs in the saved user, or the first account in time order when none is saved, but only if the
   * id passes isValidNumber.
   */
  protected void restoreLastUser() {
    String identifier = getSavedRegistration();

    if (TextUtils.isEmpty(identifier)) {
      final List<DB_Common.AccountRecord> accounts = UserTable.getInstance().queryAllOrdered(UserTable.UserColumn.Time);

      if (accounts != null && accounts.size() != 0)
        identifier = accounts.get(0).accountId;
    }

    if (!TextUtils.isEmpty(identifier) && StringUtils.isValidNumber(identifier))
      loginById(identifier);
  }

  /**
   * isLast marks a thumbnail, so "tn" is appended, as isTrackedName() expects. An id already in
   * the list is not added again.
   */
  protected void addTrackedNumber(String trackableNumber, boolean isLast) {
    if (isLast)
      trackableNumber += "tn";

    if (!pendingFileIds.contains(trackableNumber))
      pendingFileIds.add(trackableNumber);
  }

  /**
   * A positive delay cancels any pending pollTask2 and posts it again: at once when the last run
   * is over 3 s old, otherwise after delayMs with lastRunTime set to the due time. A delay of zero
   * or less only cancels. s is not used.
   */
  protected void scheduleTimeout(boolean s, long delayMs) {
    if (delayMs > 0) {
      handler.removeCallbacks(pollTask2);

      // run at once when the last run is more than 3 seconds old, else after the delay
      if (System.currentTimeMillis() - backoffMs > 3000) {
        pollTask2.lastRunTime = 0;
        handler.post(pollTask2);
      }
      else {
        pollTask2.lastRunTime = System.currentTimeMillis() + delayMs;
        handler.postDelayed(pollTask2, delayMs);
      }
    }
    else {
      handler.removeCallbacks(pollTask2);
      pollTask2.lastRunTime = 0;
    }
  }

  /**
   * Removes the first pending pair keyed by item; without one nothing happens. For a mobile number
   * it inserts a registered contact (display name = number, email = the pair's value) if none
   * exists. Otherwise it sends a friend invite from this user's normalised display value.
   */
  protected void completeContactAdd(boolean isMobileNo, String item) {
    Pair<String, String> pairItem = null;
    int i = 0;
    while (i < pendingPairs.size()) {
      if (pendingPairs.get(i).first.equals(item)) {
        pairItem = pendingPairs.remove(i);
        break;
      }
      i++;
    }

    if (pairItem == null) {
      return;
    }

    if (isMobileNo) {
      DB_Common.ContactRecord contact = ContactDatabase.getInstance().getContact(item);

      if (contact == null) {
        contact = new DB_Common.ContactRecord();
        contact.mobileNo = item;
        contact.displayName = item;
        contact.type = "Mobile";
        contact.state = DB_Common.RegistrationState.Registered;
        contact.email = pairItem.second;

        ContactDatabase.getInstance().insertContact(false, contact);
      }
    }
    else {
      MocaMessageBuilder.sendInviteFriend(StringUtils.normalizeNumber(MocaImpl.account.avatarUrl), item, pairItem.second);
    }
  }

  @Override
  public synchronized MOCA_STATUS_CODE blockContact(String contactMobileNo) {
    if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
      if (TextUtils.isEmpty(contactMobileNo))
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      if (isCurrentUser(contactMobileNo))
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

      return MocaMessageBuilder.sendBlockContact(contactMobileNo, true);
    }
    else {
      return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
    }
  }

  /**
   * isTextMessage forces the cache to be reloaded. A reload keeps only Registered rows, but after
   * refreshContacts() the cache holds every contact except the current user, so the match set
   * depends on which ran last.
   */
  protected MOCA_CONTACT findContact(boolean isTextMessage, String item) {
    if (isTextMessage)
      contacts.clear();

    if (contacts.size() == 0) {
      final List<DB_Common.ContactRecord> dbContacts = ContactDatabase.getInstance().getAllContacts();

      if (dbContacts.size() != 0) {
        for (DB_Common.ContactRecord c : dbContacts) {
          if (c.state == DB_Common.RegistrationState.Registered)
            contacts.add(new MOCA_CONTACT(c));
        }
      }
    }

    if (!TextUtils.isEmpty(item)) {
      for (MOCA_CONTACT contact : contacts) {
        if (contact.mobileNo.equals(item))
          return contact;
      }
    }

    return null;
  }

  /**
   * Removes the first session whose id equals id or whose user equals trim; endWb passes null for
   * trim.
   */
  protected void removeWbSession(String id, String trim) {
    synchronized (whiteboardSessions) {
      for (int i = 0; i < whiteboardSessions.size(); i++) {
        MocaSettings.MocaWbSession session = whiteboardSessions.get(i);

        if (session.id.equals(id)) {
          whiteboardSessions.remove(session);
          return;
        }

        if (session.user.equals(trim)) {
          whiteboardSessions.remove(session);
          return;
        }
      }
    }
  }

  /**
   * Rebuilds the contact cache and, with sendUpdated, sends the sorted list and an empty
   * new-contacts list to the listener. Each contact gets its group ids, a readable custom picture
   * path unless blocked in either direction, and the address-book flag. Presence becomes "Offline"
   * when resetPresence is set or the account is unavailable. Guests get nothing.
   */
  protected void refreshContacts(boolean resetPresence, boolean sendUpdated) {
    if (MocaImpl.account.guest.isOn)
      return;

    List<MOCA_CONTACT> contactList = new ArrayList<>();
    ArrayList<MOCA_CONTACT> newContacts = new ArrayList<>();

    final List<DB_Common.ContactRecord> dbContacts = ContactDatabase.getInstance().getAllContacts();

    contacts.clear();

    if (dbContacts.size() != 0) {

      for (DB_Common.ContactRecord contact : dbContacts) {
        if (isCurrentUser(contact.mobileNo))
          continue;

        MOCA_CONTACT mTAContact = new MOCA_CONTACT(contact);

        mTAContact.groupIds = ConversationStore.getInstance().listGroupIdsByRUsername(contact.mobileNo);

        String path;
        if (!(mTAContact.isBlocked || mTAContact.iAmBlocked) && FtFileUtils.isReadableFile(path = FtFileUtils.getCustomPicBPath(contact.mobileNo, true)))
          mTAContact.downloadPath = path;
        else
          mTAContact.downloadPath = null;

        mTAContact.isAbContact = abContacts.contains(contact.mobileNo);

        if (resetPresence || !MocaImpl.account.isAvailable())
          mTAContact.presence = "Offline";

        contactList.add(mTAContact);
        contacts.add(mTAContact);
      }

      ListSorter.sortContacts(contactList);
    }

    if (sendUpdated)
      listener.onContactList(contactList, newContacts);
  }

  protected boolean isActive() {
    return active;
  }

  /**
   * Accepts an incoming call in the Request state. An MO2RX transfer instead clears both incoming
   * timeouts and starts an outgoing call to the remote under the same id. Other transfers pass
   * their type and title; recorded push calls pass "pushcall::" plus the tag; calls flagged
   * outgoing get a "pstncall" prefix and a "privateip::" peer. On success it clears the timeouts,
   * marks the call accepted, creates a preview stream if needed and posts the accepted callback.
   */
  @Override
  public synchronized MOCA_STATUS_CODE callAccept(String callId) {
    if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
      if (TextUtils.isEmpty(callId)) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

      final CallInfo callSession = SessionRegistry.openChannel(callId);

      if (callSession != null && callSession.getState() == CallState.Request) {
        String typeConfig = "";
        String ipConfig = "";

        if (callSession.transfer != null) {
          if (callSession.isTransferredTo("MO2RX")) {
            callback.removeIncomingCallTimeout(callId);
            callback.removeIncomingCallTimeout(callSession.transfer.name);
            callSession.transfer.subtitle = "MO2ACCEPT";

            // The buffer holds the existing call id, and the subtitle was just set to MO2ACCEPT,
            // so callStart reuses this channel and its id.
            StringBuffer sessionId = new StringBuffer(callId);
            MOCA_STATUS_CODE callCode = callStart(callSession.getRemoteUri(), sessionId, callSession.hasVideo(), "normal");

            if (callCode == MOCA_STATUS_CODE.MOCA_STATUS_OK)
              callSession.transfer.subtitle = "MO2STARTED";

            return callCode;
          }

          typeConfig = callSession.getTransferType();
          ipConfig = TextUtils.isEmpty(callSession.transfer.title) ? "" : callSession.transfer.title;
        }
        else if (callSession.recording)
          typeConfig = "pushcall::" + callSession.sessionTag;

        if (callSession.outgoing) {
          typeConfig = "pstncall" + typeConfig;
          if (!TextUtils.isEmpty(callSession.peerName))
            ipConfig = "privateip::" + callSession.peerName;
        }

        if (sdkInterface.CallAccept(callSession.getRemoteUri(), callId, callSession.hasVideo(), typeConfig, ipConfig)) {
          callback.removeIncomingCallTimeout(callId);
          callback.setConnectingCallTimeout(callId, false);
          callSession.setStateByName("accept");

          final VideoStreamManager session = VideoStreamManager.findInstance(callId);

          if (session == null || !session.isPreviewMode()) {
            createVideoStream(callId, callSession.hasVideo(), true);
          }

          handler.post(new Runnable() {
            @Override
            public void run() {
              listener.onReceivedCallAccepted(callId);
            }
          });

          return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }
      else {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }
    }
    else {
      return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
    }
  }

  @Override
  public synchronized MOCA_STATUS_CODE callAddVideo(String callId) {
    if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
      if (!PermissionUtils.hasPermissions(PermissionUtils.Permission.RECORD_AUDIO, PermissionUtils.Permission.CAMERA)) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

      if (TextUtils.isEmpty(callId)) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

      CallInfo callSession = SessionRegistry.openChannel(callId);

      if (callSession != null && callSession.isActive()) {
        if (!callSession.hasVideo()) {
          if (sdkInterface.CallAddRemoveVideo(callId, true))
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
          else
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        else {
          return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
      }
      else {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

    }
    else {
      return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
    }
  }

  @Override
  public synchronized MOCA_STATUS_CODE callEnd(String callId) {
    return endCall(callId, "");
  }

  @Override
  public synchronized MOCA_STATUS_CODE callHold(String callId) {
    if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
      if (TextUtils.isEmpty(callId)) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

      CallInfo callSession = SessionRegistry.openChannel(callId);

      if (callSession != null && callSession.isActive()) {
        if (sdkInterface.CallHold(callId, true)) {
          VideoStreamManager session = VideoStreamManager.findInstance(callId);

          if (session != null) {
            session.setOrientationLock(true);
            session.stopPreview();
          }

          return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

      }
      else {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }
    }
    else {
      return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
    }
  }

  @Override
  public synchronized MOCA_STATUS_CODE callMute(String callId) {
    if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
      if (TextUtils.isEmpty(callId)) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

      CallInfo callSession = SessionRegistry.openChannel(callId);

      if (callSession != null && callSession.isActive()) {
        if (sdkInterface.CallMute(callId, true))
          return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        else
          return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }
      else {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

    }
    else {
      return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
    }
  }

  @Override
  public synchronized MOCA_STATUS_CODE callPreRequest(String contactNo, StringBuffer sessionId, boolean isVideo, String addressId) {
    MOCA_STATUS_CODE callCode = checkCanSend(contactNo, sessionId.toString(), isVideo ? "video" : "audio");

    if (callCode != MOCA_STATUS_CODE.MOCA_STATUS_OK)
      return callCode;

    final String callId = StringUtils.generateId();

    if (sdkInterface.CallPreRequest(contactNo, callId, isVideo)) {
      final int numChannels = SessionRegistry.channelCount();
      sessionHelper.enableToneRoute(numChannels == 0, false, false);

      final CallInfo userChannel = SessionRegistry.openChannel(callId, contactNo, isVideo ? "video" : "audio");
      userChannel.setStateByName("preinit");

      userChannel.maxDurationMs = System.currentTimeMillis();

      if (addressId != null && addressId.contains("pstncall"))
        userChannel.outgoing = true;

      sessionId.append(callId);

      return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }
    else {
      return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }
  }

  @Override
  public synchronized MOCA_STATUS_CODE callReject(String callId) {
    return rejectCall(callId, false, "Busy");
  }

  @Override
  public synchronized MOCA_STATUS_CODE callRemoveVideo(String callId) {
    if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
      if (TextUtils.isEmpty(callId)) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

      CallInfo callSession = SessionRegistry.openChannel(callId);

      if (callSession != null && callSession.isActive()) {
        if (callSession.hasVideo()) {
          VideoStreamManager session = VideoStreamManager.findInstance(callId);
          if (session != null) {
            session.setPreviewMode(true);
            session.stop(true, false);
          }

          if (sdkInterface.CallAddRemoveVideo(callId, false)) {
            if (session != null)
              session.reset();

            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
          }
          else {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
          }
        }
        else {
          return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
      }
      else {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

    }
    else {
      return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
    }
  }

  @Override
  public synchronized MOCA_STATUS_CODE callStart(String contactNo, StringBuffer sessionId, boolean isVideo, String addressId) {
    MOCA_STATUS_CODE callCode = checkCanSend(contactNo, sessionId.toString(), isVideo ? "video" : "audio");

    if (callCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
      return callCode;
    }

    String preCallId = "";
    final String callId;

    CallInfo callChannel = SessionRegistry.openChannel(sessionId.toString());

    if (callChannel != null) {
      if (callChannel.isTransferredTo("MO2ACCEPT")) {
        callId = sessionId.toString();
        preCallId = callChannel.transfer.name;
        addressId = "transfer";
      }
      else if (callChannel.maxDurationMs != -1) {
        callId = sessionId.toString();
        addressId = "preinit";
      }
      else {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

    }
    else
    {
      callId = StringUtils.generateId();
    }

    if (sdkInterface.CallStart(contactNo, callId, isVideo, addressId, preCallId)) {
      final int numChannels = SessionRegistry.channelCount();
      sessionHelper.enableToneRoute(numChannels == 0, false, false);

      final CallInfo userChannel = SessionRegistry.openChannel(callId, contactNo, isVideo ? "video" : "audio");
      userChannel.setStateByName("init");

      if (!userChannel.isTransferredTo("MO2ACCEPT")) {
        if (sessionId.length() == 0)
          sessionId.append(callId);
      }

      // When networkType equals "2g" or "3g", the call uses group video settings. Otherwise
      // default quality applies, and calls to contacts shown Offline get a 60 s timeout.
      if (networkType.equals("2g") || networkType.equals("3g")) {
        configureVideo(true, userChannel, true);
      }
      else {
        configureVideo(false, userChannel, false);

        MOCA_CONTACT contact = findContact(false, contactNo);

        if (contact != null && contact.presence.equalsIgnoreCase("Offline")) {
          sdkInterface.CallTimeoutReset(callId, 60000);
        }

      }

      return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }
    else {
      return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }
  }

  @Override
  public synchronized MOCA_STATUS_CODE callTransfer(String callId, String number) {
    if (!isSubscribed(MocaSettings.MOCA_FEATURE.CallTransfer))
      return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;

    if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
      if (TextUtils.isEmpty(callId) || TextUtils.isEmpty(number)) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

      final CallInfo callSession = SessionRegistry.openChannel(callId);

      if (callSession != null && callSession.isActive() && !callSession.isSuppressed()) {
        final MOCA_STATUS_CODE callCode = MocaMessageBuilder.sendCallTransfer(false, callSession, number, null);

        if (callCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
          callSession.transfer = new MocaCommon.ContactRecord();
          callSession.transfer.url = "self";
          callSession.transfer.title = number;
          callSession.transfer.name = callId;
          callSession.transfer.subtitle = "MO1TX";

          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              endCall(callId, "Transferring");
              listener.onReceivedCallEnd(callId, "Transferring");
            }
          }, 250);
        }

        return callCode;
      }
      else {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

    }
    else {
      return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
    }
  }

  @Override
  public synchronized MOCA_STATUS_CODE callUnhold(String callId) {
    if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
      if (TextUtils.isEmpty(callId)) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

      CallInfo callSession = SessionRegistry.openChannel(callId);

      if (callSession != null && callSession.isActive()) {
        if (sdkInterface.CallHold(callId, false)) {
          VideoStreamManager session = VideoStreamManager.findInstance(callId);

          if (session != null)
            session.setOrientationLock(false);

          return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }
      else {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

    }
    else {
      return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
    }
  }

  @Override
  public synchronized MOCA_STATUS_CODE callUnmute(String callId) {
    if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
      if (TextUtils.isEmpty(callId)) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

      CallInfo callSession = SessionRegistry.openChannel(callId);

      if (callSession != null && callSession.isActive()) {
        if (sdkInterface.CallMute(callId, false))
          return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        else
          return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }
      else {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

    }
    else {
      return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
    }
  }

  @Override
  public synchronized MOCA_STATUS_CODE cancelFile(String fileId) {
    if (state != MOCA_STATE.MOCA_STATE_ACTIVATED) {
      return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
    }

    if (TextUtils.isEmpty(fileId)) {
      return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    if (FileCache.getInstance().getByFileId(fileId) == null)
      return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

    FtTransfer startSession = SessionRegistry.findSession(fileId, false);
    FtTransfer endSession = SessionRegistry.findSession(fileId, true);

    if (startSession != null || endSession != null) {
      if (startSession != null)
        FtManager.cancel(startSession);

      if (endSession != null)
        FtManager.cancel(endSession);

      return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
  }

  @Override
  public synchronized MOCA_STATUS_CODE cancelPaginationRequest(String requestReference) {
    if ("killed".equals(requestReference) || paginationState.peer.equals(requestReference)) {
      paginationState.markDone();

      MessageStore.getInstance().setCancelled(requestReference, true);
      MessageStore2.getInstance().setInterrupted(requestReference, true);

      return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
  }


	/**
	 * Changes role of group member
	 * @param groupId group ID
	 * @param userName user name
	 * @param role new role
	 * @return SDK call result status
	 */
	@Override
	public synchronized MOCA_STATUS_CODE changeGroupRole(String groupId, String userName,
	                                                     MOCA_GROUP_ROLE role) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;

		if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(userName))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		if (!(GroupStore.getInstance().findByGid(groupId) != null))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		return MocaMessageBuilder.sendGroupRoleChange(groupId, userName, role);
	}

	/**
	 * Changes password
	 * @param oldPassword current password
	 * @param newPassword new password
	 * @return SDK call result status
	 */
	@Override
	public synchronized MOCA_STATUS_CODE changePassword(String oldPassword, String newPassword) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;

		if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		MOCA_STATUS_CODE code = MocaMessageBuilder.sendChangePassword(oldPassword, newPassword);
		// The new password is kept in account.displayName, the field that register() and
		// saveProfile() use for the password.
		if (code == MOCA_STATUS_CODE.MOCA_STATUS_OK)
			account.displayName = newPassword;
		return code;
	}

	/**
	 * Checks users
	 * @param userList list of users to check
	 * @param externalUserList buffer that receives the request id;
	 *         cleared when the request succeeds
	 * @return SDK call result status
	 */
	@Override
	public synchronized MOCA_STATUS_CODE checkUsers (List<String> userList,
	                                                 StringBuffer externalUserList) {

		// The request id has the form "ui-<count>:<millis>", e.g. "ui-3:" then the time for three
		// users, and updateGroupMembers receives it as the group id. On failure the id stays in
		// the buffer.
		externalUserList.append("ui-");
		externalUserList.append(userList.size());
		externalUserList.append(":");
		externalUserList.append(System.currentTimeMillis());
		MOCA_STATUS_CODE code = updateGroupMembers(externalUserList.toString(), userList);

		if (code == MOCA_STATUS_CODE.MOCA_STATUS_OK)
		    externalUserList.delete(0, externalUserList.length());
		return code;
	}

	/**
	 * Adds external participants
	 * @param conferenceId conference ID
	 * @param participants participants to add
	 * @return SDK call result status
	 */
	@Override
	public synchronized MOCA_STATUS_CODE conferenceAddExternalParticipants(
	                                                   final String conferenceId,
	                                                   List<String> participants) {

		// check for subscription to use stack conference service
		if (!isSubscribed(MocaSettings.MOCA_FEATURE.Conference))
			return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;

		// MocaImpl.state.MOCA_STATE_ACTIVATED reaches the enum constant through the static field,
		// so it is the same value as MOCA_STATE.MOCA_STATE_ACTIVATED.
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if (participants.size() == 0 || TextUtils.isEmpty(conferenceId) ){
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}

		CallInfo session = SessionRegistry.openChannel(conferenceId);
		if (session == null || !session.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		// A media-enabled channel must have at least one URI before parties are added.
		if (session.mediaEnabled && !session.hasAnyUri())
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		String externalParties = joinStrings(participants);
        return MocaMessageBuilder.sendAddParties(conferenceId, externalParties);
	}

	/**
	 * Adds participants
	 * @param conferenceId conference ID
	 * @param participants participants to add
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceAddParticipants(final String conferenceId,
	                                                               List<String> participants) {
		// check for subscription to use stack conference service
		if (!isSubscribed(MocaSettings.MOCA_FEATURE.Conference))
			return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;

		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if (participants.size() == 0 || TextUtils.isEmpty(conferenceId) ){
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}

		CallInfo session = SessionRegistry.openChannel(conferenceId);
		if (session == null || !session.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		if (session.mediaEnabled && !session.hasAnyUri())
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		// Walks backwards so removals do not shift unvisited items. Unavailable contacts are
		// removed from the caller's own list.
		for (int i = participants.size() - 1; i >= 0; i--) {
			String removeFromList = participants.get(i);
			if (ContactDatabase.getInstance().isUnavailable(removeFromList))
				participants.remove( removeFromList);
		}
		if (participants.size() == 0)
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		String externalParties = joinStrings(participants);

		boolean videoEnabled =  session.hasVideo();
		boolean result = MocaImpl.sdkInterface.AddPartyToConf( conferenceId, externalParties, videoEnabled);
		return result ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	/**
	 * Adds video call in conference
	 * @param conferenceId conference ID
	 * @param streamMode video stream direction, "sendrecv" when empty
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceAddVideo( final String conferenceId,
	                                                         String streamMode) {
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if (TextUtils.isEmpty(conferenceId))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		if (!PermissionUtils.hasPermissions(
		                    PermissionUtils.Permission.RECORD_AUDIO, PermissionUtils.Permission.CAMERA))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		CallInfo session = SessionRegistry.openChannel(conferenceId);
		if (session == null || !session.isActive())
        {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

		// Transferable channels cannot add video.
		if (session.transferable)
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		if (TextUtils.isEmpty(streamMode))
			streamMode = "sendrecv";
		session.sdpDirection = streamMode;
		// callerUri holds "addvideo" for this request and is cleared when the bridge refuses;
		// conferenceDropVideo uses "dropvideo" the same way.
		session.callerUri = "addvideo";
		boolean result = MocaImpl.sdkInterface.ConferenceAddVideo(conferenceId, streamMode);
		if (!result)
			session.callerUri = "";
		return result ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}


	/**
	 * Change roles of participant
	 * @param chatId chat session ID
	 * @param userName user name
	 * @param isModerator whether participant should be moderator
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceChangeRole( final String chatId,
	                                                           String userName,
	                                                           boolean isModerator) {
		String action = "role:" + isModerator;
		return applyGroupAction( chatId, action, userName);
	}

	/**
	 * Drops video call in conference
	 * @param conferenceId conference ID
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceDropVideo(String conferenceId) {
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if (TextUtils.isEmpty(conferenceId))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		CallInfo session = SessionRegistry.openChannel(conferenceId);
		if (session == null || !session.isActive()) {
		    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		session.sdpDirection = "";
		session.callerUri = "dropvideo";

		// The local stream is stopped before the bridge call, and reset only after the bridge
		// succeeds.
		VideoStreamManager man = VideoStreamManager.findInstance(conferenceId);
		if (man != null) {
			man.setPreviewMode(true);
			man.stop(true, true);
		}

		boolean result = MocaImpl.sdkInterface.ConferenceDropVideo(conferenceId);
		if (result) {
            if (man != null) {
                man.reset();
            }

            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }
		else
			session.callerUri = "";
		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	/**
	 * Ends conference
	 * @param conferenceId conference ID
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceEnd(String conferenceId) {
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		CallInfo session = SessionRegistry.openChannel(conferenceId);
		if (session != null) {
		    // The end message goes out before the bridge call, whatever the bridge returns.
		    // conferenceLeave sends the same message with the leave flag set.
		    MocaMessageBuilder.sendLeaveOrEndConference(conferenceId, (session.hasVideo()?"video":"audio"), false);
		    if ( MocaImpl.sdkInterface.ConferenceEnd(conferenceId, session.hasVideo(), false) )
			return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}
		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	/**
	 * Holds conference
	 * @param conferenceId conference ID
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceHold(String conferenceId) {
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if (TextUtils.isEmpty(conferenceId))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		CallInfo session = SessionRegistry.openChannel(conferenceId);
		if (session == null || !session.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}

		boolean result = MocaImpl.sdkInterface.ConferenceHold(conferenceId);
        if (!result) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        else {
        	VideoStreamManager man = VideoStreamManager.findInstance(conferenceId);
            if (man != null) {
	            man.setOrientationLock(true);
	            man.stopPreview();
            }
        }

		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	/**
	 * Sends meeting invitations to participants
	 * @param meetingParams meeting parameters
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceInviteNirvanaParticipants(MOCA_SCHEDULE_MEETING meetingParams)
	{

		// Invitations need guest mode and at least one participant, both checked before the state.
		if ( !account.guest.isOn
				||meetingParams.participants.size() == 0)
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;

        String ownerDisplayName = StringUtils.encodeParam( account.avatarUrl);
        String ownerEmail = account.status;
        String meetingName = StringUtils.encodeParam( meetingParams.title);
        String str = StringUtils.dateFormat.format(new Date(StringUtils.parseTime(meetingParams.startTime)));
        String duration = meetingParams.durationType;
        String toemail = TextUtils.join(",", meetingParams.participants);
        String ownerpin = StringUtils.formatPin( meetingParams.hostPin);
        String participantpin = StringUtils.formatPin( meetingParams.participantPin);
        String meetingid = meetingParams.id;

        // Form-style body: the display name and meeting name are encoded and the pins formatted,
        // while the owner email, duration, recipient list and meeting id are sent as given.
        String postJson = "ownerdisplayname=" + ownerDisplayName +
                "&owneremail=" + ownerEmail +
                "&meetingname=" + meetingName +
                "&meetingstarttime=" + str +
                "&duration=" + duration +
                "&toemail=" + toemail +
                "&ownerpin=" + ownerpin +
                "&participantpin=" + participantpin +
                "&meetingid=" + meetingid ;


	    RequestTask inviteGuestRequestTask = RequestBuilder.buildRequest(
                RequestType.NIRVANA_INVITE_PARTIES, "https://meetings.example/rest/MeetingMail.php", postJson);

	    // queue the REST task
        boolean requestQueued = RequestQueue.getInstance().enqueue(inviteGuestRequestTask);

        // return the result
        return requestQueued ? MOCA_STATUS_CODE.MOCA_STATUS_OK :
                MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	/**
	 * Joins conference
	 * @param conferenceId conference ID
	 * @param withVideo whether conference should join with video
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceJoin( final String conferenceId,
	                                                     boolean withVideo) {
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if (TextUtils.isEmpty(conferenceId))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		final CallInfo session = SessionRegistry.openChannel(conferenceId);
		if (session == null)
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		// check for subscription to use stack conference service
		if (!session.isRequested() && !isSubscribed(MocaSettings.MOCA_FEATURE.Conference))
			return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;


		// Recorded channels start the conference on the bridge before joining, and that result is
		// not checked.
		if (session.recording )
			MocaImpl.sdkInterface.ConferenceStart("", conferenceId, withVideo, false);

		boolean result = MocaImpl.sdkInterface.ConferenceJoin(conferenceId, withVideo);
		if (!result)
		    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		callback.removeIncomingCallTimeout(conferenceId);
		// Joining a requested conference marks it accepted and posts "joined" after 100 ms and
		// "connected" after 2 s. A conference this user started is marked "init" instead.
		if (session.isRequested()) {
			session.setStateByName("accept");
            handler.postDelayed(new Runnable() {
            @Override
				public void run() {
					listener.onConferenceJoined(conferenceId);
				}
			}, 100);
            handler.postDelayed(new Runnable() {
			@Override
				public void run() {
					listener.onReceivedCallConnected(conferenceId, session.hasVideo());
			}
            }, 2000);
		} else {
		    session.setStateByName("init");
		}
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	/**
	 * Leaves conference
	 * @param conferenceId conference ID
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceLeave( final String conferenceId) {
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		CallInfo session = SessionRegistry.openChannel(conferenceId);
		if (session != null) {
		    MocaMessageBuilder.sendLeaveOrEndConference(conferenceId, (session.hasVideo()?"video":"audio"), true);
		    if ( MocaImpl.sdkInterface.ConferenceEnd(conferenceId, session.hasVideo(), true) )
			return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}
		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	/**
	 * Sets conference lecture mode
	 * @param conferenceId conference ID
	 * @param enabled whether conference lecture mode should be set
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceLectureMode(String conferenceId, boolean enabled) {
		return MocaMessageBuilder.sendLectureMode(conferenceId, enabled);
	}

	/**
	 * Mutes all participants
	 * @param conferenceId conference ID
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceMuteAll(String conferenceId) {
	    // Mutes everyone through applyGroupAction with an empty user.
	    return applyGroupAction( conferenceId, "muteall", "");
	}

	/** Mutes participant
	 * @param chatId chat session ID
	 * @param userName user name
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceMuteParticipant( final String chatId,
	                                                                String userName) {
		if (TextUtils.isEmpty(userName))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		// A user name is required before the mute goes through applyGroupAction.
		return applyGroupAction( chatId, "mute", userName);
	}

	/**
	 * Pauses video
	 * @param conferenceId conference ID
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferencePauseVideo(String conferenceId) {
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if ( TextUtils.isEmpty(conferenceId))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		CallInfo session = SessionRegistry.openChannel(conferenceId);
		// Only active video channels can pause. The local stream is paused and its preview stopped
		// before the bridge call, and peers get the pause notice only after the bridge succeeds.
		if (session != null && session.isActive() && session.hasVideo()) {
			VideoStreamManager man = VideoStreamManager.findInstance(conferenceId);
			if ( man != null) {
			    man.setPaused(true, false);
			    man.stopPreview();
			}
			boolean success = MocaImpl.sdkInterface.PauseVideo(conferenceId, true);
			if (!success)
			    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

			MocaMessageBuilder.sendVideoPauseResume( conferenceId, true);
			return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}
		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}


	/**
	 * Rejects conference
	 * @param conferenceId conference ID
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceReject( final String conferenceId) {
		// Rejects through rejectConference with the reason "busy".
		return rejectConference( conferenceId, false, "busy");
	}

	/**
	 * Removes participants
	 * @param conferenceId conference ID
	 * @param participants participants in conference
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceRemoveParticipants( final String conferenceId,
	                                                                   List<String> participants) {
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if (participants.size() == 0 ||
			TextUtils.isEmpty(conferenceId))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		CallInfo session = SessionRegistry.openChannel(conferenceId);
		if (session != null && session.isActive()) {
			if (session.mediaEnabled && !session.hasAnyUri())
				return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
		else
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		// Parties are joined with commas, and the channel's video flag goes to the bridge with
		// them.
		String reduceParties = joinStrings(participants);
		boolean result = MocaImpl.sdkInterface.RemoveParty(conferenceId, reduceParties, session.hasVideo());
		return result ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	/**
	 * Resumes video
	 * @param conferenceId conference ID
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceResumeVideo(String conferenceId) {
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if ( TextUtils.isEmpty(conferenceId))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		CallInfo session = SessionRegistry.openChannel(conferenceId);
		if (session != null && session.isActive() && session.hasVideo()) {
			// The bridge resumes first; the local stream and the peer notice follow only on
			// success.
			boolean success = MocaImpl.sdkInterface.PauseVideo(conferenceId, false);
			if (!success)
			    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

			VideoStreamManager man = VideoStreamManager.findInstance(conferenceId);
			if (man != null)
			    man.setPaused(false, false);
	        MocaMessageBuilder.sendVideoPauseResume( conferenceId, false);
	        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}

		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	/**
	 * Mutes conference for self user
	 * @param conferenceId conference ID
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceSelfMute(String conferenceId) {
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if ( TextUtils.isEmpty(conferenceId))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		CallInfo session = SessionRegistry.openChannel(conferenceId);
		if (session == null || !session.isActive())
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

	    boolean muted = MocaImpl.sdkInterface.ConferenceMute(conferenceId, true);
        if (!muted)
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

        // Peers hear about the self-mute only after the bridge has muted.
        MocaMessageBuilder.sendSelfMute(conferenceId, true);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	/**
	 * Unmutes conference for self user
	 * @param conferenceId conference ID
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceSelfUnmute(String conferenceId) {
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if ( TextUtils.isEmpty(conferenceId))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		CallInfo session = SessionRegistry.openChannel(conferenceId);
		if (session == null || !session.isActive())
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		boolean muted = MocaImpl.sdkInterface.ConferenceMute(conferenceId, false);
		if (!muted)
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		MocaMessageBuilder.sendSelfMute( conferenceId, false);
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	/**
	 * Allows join sharing video
	 * @param conferenceId conference ID
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceSharingJoin(String conferenceId) {
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if ( TextUtils.isEmpty(conferenceId))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		CallInfo session = SessionRegistry.openChannel(conferenceId);
		if (session == null || !session.isActive()) {
		    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		// Sharing join and leave go through applyGroupAction with this user's id, which accepts
		// "addas" and "dropas" even on URI-less media channels.
		return applyGroupAction( conferenceId, "addas", account.getUserId());
	}

	/**
	 * Drops sharing video
	 * @param conferenceId conference ID
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceSharingLeave(String conferenceId) {
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if ( TextUtils.isEmpty(conferenceId))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		CallInfo session = SessionRegistry.openChannel(conferenceId);
		if (session == null || !session.isActive()) {
		    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		return applyGroupAction( conferenceId, "dropas", account.getUserId());
	}

	/**
     * Sets spotlight for participant
     * @param chatId chat session ID
     * @param userName user name. May be empty
     * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceSpotlight( final String chatId,
	                                                          String userName) {
		if (userName == null)
		    userName="";
		// A null user name becomes empty before the spotlight action is sent.
		return applyGroupAction( chatId, "spotlight", userName);
	}


    /**
     * Starts a conference after checking subscription, state, grants (camera and microphone for
     * video, microphone for audio), a non-null convId and registry readiness; convId is cleared
     * when the registry is not ready. Unavailable participants are removed from the caller's list
     * and the rest joined with commas. A user guest with a non-empty convId reuses it as the id;
     * otherwise a fresh id is made. On success the channel opens with its members, aliased to this
     * user, in "init", is joined through conferenceJoin(), and the id is appended to convId.
     */
    @Override
    public synchronized MOCA_STATUS_CODE conferenceStart(List<String> participants,
                                                         StringBuffer convId, boolean videoCall) {
        MOCA_STATUS_CODE status = MOCA_STATUS_CODE.MOCA_STATUS_OK;

        if (!isSubscribed(MocaSettings.MOCA_FEATURE.Conference)) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;
        } else if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        } else if (videoCall
                ? !PermissionUtils.hasPermissions(PermissionUtils.Permission.RECORD_AUDIO,
                        PermissionUtils.Permission.CAMERA)
                : !PermissionUtils.hasPermissions(PermissionUtils.Permission.RECORD_AUDIO)) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else if (convId == null) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else if (!SessionRegistry.isReady()) {
            if (convId.length() != 0) {
                convId.delete(0, convId.length());
            }

            status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else {
            String channel = "";

            if (participants != null && participants.size() != 0) {
                for (int p = participants.size() - 1; p >= 0; p--) {
                    String sourceName = participants.get(p);

                    if (ContactDatabase.getInstance().isUnavailable(sourceName)) {
                        participants.remove(sourceName);
                    }
                }

                if (participants.size() != 0) {
                    channel = joinStrings(participants);
                }
            }

            String id;

            if (account.guest.isByUser && convId.length() != 0) {
                id = convId.toString();
                convId.delete(0, convId.length());
            } else {
                id = StringUtils.generateId();
            }

            if (!sdkInterface.ConferenceStart(channel, id, videoCall, true)) {
                id = null;
            } else {
                boolean firstChannel = SessionRegistry.channelCount() == 0;
                sessionHelper.enableToneRoute(firstChannel, false, false);
                CallInfo channelData = SessionRegistry.openChannelWithMembers(id, participants, videoCall
                        ? "video" : "audio");
                channelData.setRemoteUriAlias(account.getUserId());
                channelData.setStateByName("init");
                conferenceJoin(id, videoCall);
            }

            if (!TextUtils.isEmpty(id)) {
                convId.append(id);
            } else {
                status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            }
        }

        return status;
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceUnHold(String convId) {
        MOCA_STATUS_CODE result = MOCA_STATUS_CODE.MOCA_STATUS_OK;

        // Unhold releases the stream's orientation lock after the bridge succeeds, matching
        // conferenceHold.
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            result = MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        } else if (TextUtils.isEmpty(convId)) {
            result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else {
            CallInfo channelData = SessionRegistry.openChannel(convId);

            if (channelData == null || !channelData.isActive()) {
                result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            } else if (!sdkInterface.ConferenceUnHold(convId)) {
                result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            } else {
                VideoStreamManager streamManager = VideoStreamManager.findInstance(convId);

                if (streamManager != null) {
                    streamManager.setOrientationLock(false);
                }
            }
        }

        return result;
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceUnmuteAll(String convId) {
        // Unmutes everyone through applyGroupAction with an empty user.
        return applyGroupAction(convId, "unmuteall", "");
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceUnmuteParticipant(String convId, String participant) {
        return TextUtils.isEmpty(participant)
                ? MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED
                : applyGroupAction(convId, "unmute", participant);
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceVideoLayoutChange(String convId, String mode) {
        MOCA_STATUS_CODE result = MOCA_STATUS_CODE.MOCA_STATUS_OK;

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            result = MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        } else if (TextUtils.isEmpty(convId) || TextUtils.isEmpty(mode)) {
            result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else {
            CallInfo channelData = SessionRegistry.openChannel(convId);

            if (channelData == null || !channelData.isActive()) {
                result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            } else {
                // The layout mode goes out as a "videolayoutchange" with an empty fourth field.
                result = MocaMessageBuilder.sendChangeLayout(convId, "videolayoutchange",
                        mode, "");
            }
        }

        return result;
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceVideoTransitionChange(String convId,
                                                                         String person, String nav) {
        MOCA_STATUS_CODE result = MOCA_STATUS_CODE.MOCA_STATUS_OK;

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            result = MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        } else if (TextUtils.isEmpty(convId) || TextUtils.isEmpty(person) || TextUtils.isEmpty(nav)) {
            result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else {
            CallInfo channelData = SessionRegistry.openChannel(convId);

            if (channelData == null || !channelData.isActive()) {
                result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            } else {
                // nav must be exactly "prev" or "next".
                if (!nav.equals("prev") && !nav.equals("next")) {
                    result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
                } else {
                    result = MocaMessageBuilder.sendChangeLayout(convId, "videotransitionchange",
                            person, nav);
                }
            }
        }

        return result;
    }

    @Override
    public synchronized MOCA_STATUS_CODE createGroup(String groupName) {
        return (createGroup(groupName, null));
    }

    @Override
    public synchronized MOCA_STATUS_CODE createGroup(String groupName, List<String> participants) {
        MOCA_STATUS_CODE result = MOCA_STATUS_CODE.MOCA_STATUS_OK;

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            result = MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        } else if (TextUtils.isEmpty(groupName) || groupName.length() > 64) {
            result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else {
            // Known contacts that have blocked this user or are disabled are removed from the
            // caller's list; unknown numbers stay.
            if (null != participants && participants.size() != 0) {
                for (int p = participants.size() - 1; p >= 0; p--) {
                    String item = participants.get(p);
                    MOCA_CONTACT contact = findContact(false, item);

                    if (null != contact) {
                        if (contact.iAmBlocked || contact.isDisabled) {
                            participants.remove(p);
                        }
                    }
                }
            }

            result = MocaMessageBuilder.sendAddGroup(groupName, participants);
        }

        return result;
    }

    /**
     * Ends a call in any state except None and End. Unless it is a screen share, the local stream
     * first loses its listener and stops. A call in an MTRXTRANSFERRING transfer counts as ended
     * without a bridge call; otherwise the bridge decides. Success marks the call "end" and runs
     * cleanupCall().
     */
    protected synchronized MOCA_STATUS_CODE endCall(String convId, String reason) {
        MOCA_STATUS_CODE status;
        boolean complete;

        if (TextUtils.isEmpty(convId)) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else {
            CallInfo channelData = SessionRegistry.openChannel(convId);

            if (channelData == null) {
                status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            } else {
                switch (channelData.getState()) {
                    case None:
                    case End:
                        status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
                        break;
                    default:
                        complete = false;
                        if (!channelData.hasScreenShare()) {
                            VideoStreamManager streamManager = VideoStreamManager.findInstance(convId);

                            if (streamManager != null) {
                                streamManager.setListener((OnMocaVideoListener) null);
                                streamManager.stop(true, true);
                            }
                        }

                        if (!channelData.isTransferredTo("MTRXTRANSFERRING")) {
                            complete = sdkInterface.CallEnd(convId, reason);
                        } else {
                            complete = true;
                        }

                        if (complete) {
                            channelData.setStateByName("end");
                            cleanupCall(convId);
                        }

                        status = complete
                                ? MOCA_STATUS_CODE.MOCA_STATUS_OK
                                : MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
                }
            }
        }

        return status;
    }

    /**
     * Writes the in-memory account to UserTable, using the field pairing found throughout this
     * class: email holds the registration id, avatarUrl the display value, displayName the
     * password and nickname the device name. An existing row gets only the changed columns and
     * supplies its region when the account has none. A new row is inserted and its registration
     * saved.
     */
    protected void saveProfile() {
        DB_Common.AccountRecord record = new DB_Common.AccountRecord();
        record.reset();
        record.udid = account.email;
        record.email = account.status;
        record.accountId = account.userId;
        record.displayName = account.avatarUrl;
        record.password = account.displayName;
        record.pictureUri = account.callerId;
        record.region = account.region;
        record.statusText = account.status;
        record.deviceName = account.nickname;
        record.lastLoginTime = account.getLastLogin();
        record.readReceipts = account.notifyEnabled;
        record.setState(account.registration.ordinal());
        DB_Common.AccountRecord existingRecord = UserTable.getInstance().getByUsername(record.accountId);

        if (null != existingRecord) {
            ContentValues contentValues = record.buildChangedValues(existingRecord);
            UserTable.getInstance().update(contentValues, record.accountId);

            if (TextUtils.isEmpty(account.region)) {
                account.region = existingRecord.region;
            }
        } else {
            UserTable.getInstance().insert(record);
            saveRegistration(record.udid, record.accountId);
        }
    }

    /**
     * Stops and releases the call's stream, removes the channel and re-applies the audio route 250
     * ms later, replacing any pending route change.
     */
    protected void cleanupCall(String convId) {
        VideoStreamManager streamManager = VideoStreamManager.findInstance(convId);

        if (streamManager != null) {
            streamManager.setListener((OnMocaVideoListener) null);
            streamManager.stop(true, true);
        }

        VideoStreamManager.release(convId);
        SessionRegistry.removeChannel(convId);
        handler.removeCallbacks(audioRouteTask);
        handler.postDelayed(audioRouteTask, 250L);
    }

    /**
     * The first call deactivates the bridge, returns to IDLING and stores the registered-out flag.
     * Later calls return OK with no effect until register(), registerGuest() or switchUser()
     * clears active.
     */
    @Override
    public synchronized MOCA_STATUS_CODE deactivate() {
        MOCA_STATUS_CODE result;

        if (active) {
            result = MOCA_STATUS_CODE.MOCA_STATUS_OK;
        } else {
            sdkInterface.Deactivate();
            active = true;
            state = MOCA_STATE.MOCA_STATE_IDLING;
            PrefsStore.putBoolean("mocatsreguout", true);
            result = MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        return result;
    }

    @Override
    public synchronized String decompressText(String firstname, String lastname, String message) {
        // Only the message argument is used; null or empty is returned as it is.
        return null != message && message.length() != 0
                ? StringUtils.decompress(message)
                : message;
    }

    @Override
    public synchronized MOCA_STATUS_CODE deleteContact(String mobileno) {
        MOCA_STATUS_CODE result = MOCA_STATUS_CODE.MOCA_STATUS_OK;

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            result = MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        } else if (TextUtils.isEmpty(mobileno)) {
            result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else if (isCurrentUser(mobileno)) {
            result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else {
            result = MocaMessageBuilder.sendDeleteContact(mobileno);
        }

        return result;
    }

    /**
     * Needs admin rights. This user, and the number stored on the group row, cannot be removed.
     */
    @Override
    public synchronized MOCA_STATUS_CODE deleteContactFromGroup(String gid, String memberNo) {
        MOCA_STATUS_CODE status;

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        } else if (TextUtils.isEmpty(gid) || TextUtils.isEmpty(memberNo)) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else if (isCurrentUser(memberNo)) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else if (!ConversationStore.getInstance().isAdminOf(gid, true)) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else {
            DB_Common.GroupContactRecord group = GroupStore.getInstance().findByGid(gid);

            if (group != null && group.mobileNo.equals(memberNo)) {
                status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            } else {
                status = MocaMessageBuilder.sendDeleteContactFromGroup(gid, memberNo);
            }
        }

        return status;
    }

    /**
     * Sends an empty token. On success the stored value becomes just the "DTADD||" prefix, while
     * setDeviceToken stores the token after that prefix.
     */
    @Override
    public synchronized MOCA_STATUS_CODE deleteDeviceToken() {
        MOCA_STATUS_CODE status;

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        } else {
            status = MocaMessageBuilder.sendDeviceToken("");
            if (MOCA_STATUS_CODE.MOCA_STATUS_OK == status) {
                UserTable.getInstance().setDeviceToken(account, "DTADD||");
            }
        }

        return status;
    }

    /**
     * The group row's number must be this user's. A group that is not stored locally gives null.
     */
    @Override
    public synchronized MOCA_STATUS_CODE deleteGroup(String gid) {
        MOCA_STATUS_CODE status;

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        } else if (TextUtils.isEmpty(gid)) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else {
            DB_Common.GroupContactRecord group = GroupStore.getInstance().findByGid(gid);

            if (group == null) {
                status = null;
            } else if (!isCurrentUser(group.mobileNo)) {
                status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            } else {
                status = MocaMessageBuilder.sendDeleteGroup(gid);
            }
        }

        return status;
    }

    @Override
    public synchronized MOCA_STATUS_CODE deleteMessageByContactNo(String mobileno, boolean includeEncryptedMessages) {
        MOCA_STATUS_CODE status;

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        } else if (TextUtils.isEmpty(mobileno)) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else {
            // includeEncryptedMessages goes to the builder unchanged.
            status = MocaMessageBuilder.sendDeleteImContact(mobileno, includeEncryptedMessages);
        }

        return status;
    }

    @Override
    public synchronized MOCA_STATUS_CODE deleteMessageByGroupId(String gid, boolean includeEncryptedMessages) {
        MOCA_STATUS_CODE status;

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        } else if (TextUtils.isEmpty(gid)) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else {
            status = MocaMessageBuilder.sendDeleteImByGroup(gid, includeEncryptedMessages);
        }

        return status;
    }

    /**
     * Queued rows are deleted locally through the callback, with no state check. Other rows need
     * activation and are deleted on the server: group messages by relay, direct ones with a flag
     * that is true for messages this user sent.
     */
    @Override
    public synchronized MOCA_STATUS_CODE deleteMessageByImId(final String imId) {
        MOCA_STATUS_CODE status;

        if (TextUtils.isEmpty(imId)) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else {
            DB_Common.ImRecord imRecord = MessageStore.getInstance().getMessageByImId(imId);

            if (imRecord == null) {
                status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            } else if (imRecord.status == MOCA_DIRECTION_STATUS.Queued) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MocaImpl.callback.deleteIm(false, null, imId, null, true);
                    }
                });
                status = MOCA_STATUS_CODE.MOCA_STATUS_OK;
            } else if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
                status = MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
            } else {
                status = !TextUtils.isEmpty(imRecord.gid)
                        ? MocaMessageBuilder.sendRelayGroupImDelete(imId, imRecord.gid)
                        : MocaMessageBuilder.sendDeleteIm(imId, imRecord.mobileno, imRecord.gid, !imRecord.isReceived);
            }
        }

        return status;
    }

    @Override
    public synchronized MOCA_STATUS_CODE deleteMyStatus(String statusId) {
        // Deletes a status by id once activated; the id itself is not checked here.
        return state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()
                ? MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE
                : MocaMessageBuilder.sendMyStatusDelete(statusId);
    }

    @Override
    public synchronized MOCA_STATUS_CODE deleteVoicemail(String id) {
        // Voicemail deletion is sent as a "delete" status with the read flag false.
        return state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()
                ? MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE
                : MocaMessageBuilder.sendVisualVoicemailStatus("delete",
                        id, false);
    }

    @Override
    public synchronized MOCA_STATUS_CODE downloadFile(String fileId) {
        // Full download starting at slide 1 (-1), as the shared helper maps it.
        return downloadFile2(fileId, -1, false);
    }

    @Override
    public synchronized MOCA_STATUS_CODE downloadFile(String fileId, int offset) {
        // The offset is used as the slide number for document shares.
        return downloadFile2(fileId, offset, false);
    }

    @Override
    public synchronized MOCA_STATUS_CODE downloadThumbnail(String fileId) {
        // Thumbnail download; document shares are refused in the helper.
        return downloadFile2(fileId, -1, true);
    }

    /**
     * Reposts periodicTask for 60 s, replacing any pending run, but only while the account is
     * available.
     */
    protected void scheduleTask() {
        if (account.isAvailable()) {
            handler.removeCallbacks(periodicTask);
            handler.postDelayed(periodicTask, 60 * 1000);
        }
    }

    /**
     * Compresses the new text, sends the edit, then updates the row with the new text, the edit
     * time and Sending status. Compressed results of 64 characters or more stay compressed.
     */
    @Override
    public synchronized MOCA_STATUS_CODE editGroupIM(String content, String groupId, String refId) {
        MOCA_STATUS_CODE status;

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        } else if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(refId)) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else {
            content = StringUtils.compress(true, content);
            status = MocaMessageBuilder.sendEditIm(refId, groupId, "", content);
            if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                ContentValues values = new ContentValues();

                // Short messages are stored uncompressed
                if (content.length() < 64) {
                    values.put(MessageStore.MessageColumn.IsCompressed.name(), false);
                    content = StringUtils.decompress(content);
                } else {
                    values.put(MessageStore.MessageColumn.IsCompressed.name(), true);
                }

                values.put(MessageStore.MessageColumn.Message.name(), content);
                values.put(MessageStore.MessageColumn.LastEditTime.name(), System.currentTimeMillis());
                values.put(MessageStore.MessageColumn.Status.name(), MOCA_DIRECTION_STATUS.Sending.ordinal());
                MessageStore.getInstance().update(values, refId);
            }
        }

        return status;
    }

    @Override
    public synchronized MOCA_STATUS_CODE editIM(String content, String mobileno, String refId) {
        MOCA_STATUS_CODE status;

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        } else if (TextUtils.isEmpty(mobileno) || TextUtils.isEmpty(refId)) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else {
            content = StringUtils.compress(true, content);
            status = MocaMessageBuilder.sendEditIm(refId, "", mobileno, content);
            if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                ContentValues values = new ContentValues();

                // Short messages are stored uncompressed
                if (content.length() < 64) {
                    values.put(MessageStore.MessageColumn.IsCompressed.name(), false);
                    content = StringUtils.decompress(content);
                } else {
                    values.put(MessageStore.MessageColumn.IsCompressed.name(), true);
                }

                values.put(MessageStore.MessageColumn.Message.name(), content);
                values.put(MessageStore.MessageColumn.LastEditTime.name(), System.currentTimeMillis());
                values.put(MessageStore.MessageColumn.Status.name(), MOCA_DIRECTION_STATUS.Sending.ordinal());
                MessageStore.getInstance().update(values, refId);
            }
        }

        return status;
    }

    /**
     * Removes the session by id only and always reports OK.
     */
    @Override
    public synchronized MOCA_STATUS_CODE endWb(String channelId) {
        removeWbSession(channelId, null);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * Owners cannot exit. For a group already deleted, this user's membership is dropped locally
     * and the exit reported 10 ms later; otherwise an exit request is sent. A group that is not
     * stored locally gives null.
     */
    @Override
    public synchronized MOCA_STATUS_CODE exitFromGroup(String gid) {
        MOCA_STATUS_CODE status;

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        } else if (TextUtils.isEmpty(gid)) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else {
            DB_Common.GroupContactRecord group = GroupStore.getInstance().findByGid(gid);

            if (group == null) {
                status = null;
            } else {
                List<DB_Common.GroupRecord> members = ConversationStore.getInstance().findByGroup(gid);
                boolean isCurrentUserOwner = false;

                for (int m = 0; m < members.size(); m++) {
                    DB_Common.GroupRecord member = members.get(m);

                    if (isCurrentUser(member.memberId)) {
                        isCurrentUserOwner = member.groupRole == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER.ordinal();
                        break;
                    }
                }

                if (isCurrentUserOwner) {
                    status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
                } else {
                    if (group.isDeleted) {
                        ConversationStore.getInstance().deleteMember(gid, account.getUserId());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listener.onExitedFromGroup(true, gid, null);
                            }
                        }, 10L);
                        status = MOCA_STATUS_CODE.MOCA_STATUS_OK;
                    } else {
                        status = MocaMessageBuilder.sendExitGroup(gid);
                    }
                }
            }
        }

        return status;
    }

    /**
     * fecc needs an active video call; the remote URI and stop flag go to the builder.
     */
    @Override
    public synchronized MOCA_STATUS_CODE feccReset(String callId, boolean stop) {
        MOCA_STATUS_CODE status = MOCA_STATUS_CODE.MOCA_STATUS_OK;

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        } else {
            CallInfo channelData = SessionRegistry.openChannel(callId);

            if (channelData == null || !channelData.isActive() || !channelData.hasVideo()) {
                status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            } else {
                status = MocaMessageBuilder.sendFeccRevoke(callId, channelData.getRemoteUri(), stop);
            }
        }

        return status;
    }

    /**
     * Reloads the database, runs onReset(), pushes the message and contact lists again, returns
     * non-guests to IDLING and clears stored login data. unregister() calls it for guests.
     */
    protected void reset() {
        database.reload();
        onReset();
        resendPendingMessages();
        sendGroupContactList();
        refreshContacts(false, true);

        if (!account.guest.isOn) {
            state = MOCA_STATE.MOCA_STATE_IDLING;
        }

        clearRegistration();
    }


    /**
     * The zoom level is cached in session.volume, and repeating the same level fails without
     * sending.
     */
    @Override
    public synchronized MOCA_STATUS_CODE feccZoomInOut(String imi, float zoomLevel) {
        if (MocaImpl.state != MOCA_STATE.MOCA_STATE_ACTIVATED || !MocaImpl.account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        CallInfo session = SessionRegistry.openChannel(imi);

        if (session == null || !session.isActive() || !session.hasVideo()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (session.volume == zoomLevel) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        session.volume = zoomLevel;
        return MocaMessageBuilder.sendFeccToUser(imi, session.getRemoteUri(), zoomLevel);
    }

    /**
     * This overload takes a String, so it is not Object.finalize(). It cancels any pagination
     * request.
     */
    @Override
    public synchronized MOCA_STATUS_CODE finalize(String sdkFinalizeMessages) {
        cancelPaginationRequest("killed");
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * The session's audioEnabled flag is toggled and used as the front-facing flag. The toggle is
     * kept even when the switch fails.
     */
    @Override
    public synchronized MOCA_STATUS_CODE flipCamera(String uriOrImi) {
        if (MocaImpl.state != MOCA_STATE.MOCA_STATE_ACTIVATED || !MocaImpl.account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        CallInfo session = SessionRegistry.openChannel(uriOrImi);

        if (session == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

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
        if (TextUtils.isEmpty(emailOrUsername) && TextUtils.isEmpty(emailAddress)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // Nulls become empty strings and both values are trimmed before the request is built.
        String id = emailOrUsername != null ? emailOrUsername : "";
        String email = emailAddress != null ? emailAddress : "";
        
        id = id.trim();
        email = email.trim();

        String url;

        // The first tenant matches any domain containing its name. The second matches only an
        // exact domain, and every other domain uses the default endpoint.
        // The setting triton.rest.url points the request at this machine instead.
        if (System.getProperty("triton.rest.url") != null) {
            url = System.getProperty("triton.rest.url") + "rest/ForgotPassword.php";
        } else
        if (domain.contains("tenant-a.example")) {
            url = "https://web.tenant-a.example/rest/ForgotPassword.php";
        } else if (domain.equals("tenant-b.example")) {
            url = "https://portal.tenant-b.example/rest/ForgotPassword.php";
        } else {
            url = "https://api.vendor.example/rest/ForgotPassword.php";
        }

        RequestTask task = RequestBuilder.buildRequest(RequestType.FORGET_PASSWORD, url, id, email);

        if (RequestQueue.getInstance().enqueue(task)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    /**
     * Returns every stored account, ordered by display name, as login-user objects.
     */
    protected synchronized ArrayList<MOCA_LOGIN_USER> getLoggedInUsers() {
        ArrayList<MOCA_LOGIN_USER> users = new ArrayList<>();
        List<DB_Common.AccountRecord> cursor = UserTable.getInstance().queryAllOrdered(UserTable.UserColumn.DisplayName);

        if (cursor != null && cursor.size() != 0) {
            for (DB_Common.AccountRecord record : cursor) {
                users.add(new MOCA_LOGIN_USER(record));
            }
        }

        return users;
    }

    @Override
    public List<MOCA_CONTACT> getBlockedContacts() {
        // Blocked contacts are read straight from the table, with no state check.
        List<MOCA_CONTACT> contacts = new ArrayList<>();

        List<DB_Common.ContactRecord> blocked = ContactDatabase.getInstance().getContactsByBlocked(true);

        if (blocked.size() == 0) {
            return contacts;
        }

        for (DB_Common.ContactRecord c : blocked) {
            contacts.add(new MOCA_CONTACT(c));
        }

        return contacts;
    }

    @Override
    public synchronized MOCA_STATUS_CODE getCallLogs() {
        if (MocaImpl.state != MOCA_STATE.MOCA_STATE_ACTIVATED || !MocaImpl.account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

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

    /**
     * Returns null for unknown or blocked contacts. With fromServer and an available account it
     * also requests a fresh picture. The result is the stored path if readable, else the expected
     * custom-picture path, which may not exist yet.
     */
    @Override
    public synchronized String getContactPicture(String username, boolean fromServer) {
        DB_Common.ContactRecord contact = ContactDatabase.getInstance().getContact(username);

        if (contact == null || contact.isBlocked || contact.iAmBlocked) {
            return null;
        }

        if (fromServer) {
            if (account.isAvailable()) {
                MocaMessageBuilder.sendCustomPicture(username, false);
            }
        }

        if (FtFileUtils.isReadableFile(contact.downloadPath)) {
            return contact.downloadPath;
        }

        return FtFileUtils.getCustomPicBPath(username, true);
    }

    @Override
    public List<MOCA_GROUP_CONTACT> getContactsByGroupId(String groupId) {
        List<DB_Common.GroupRecord> entries = ConversationStore.getInstance().findByGroup(groupId);
        List<MOCA_GROUP_CONTACT> contacts = new ArrayList<>();

        if (entries.size() == 0) {
            return contacts;
        }

        for (DB_Common.GroupRecord entry : entries) {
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

    /**
     * Group ids longer than 10 characters are rejected, as are missing or deleted groups.
     */
    @Override
    public synchronized String getGroupPicture(String groupId, boolean fromServer) {
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }

        int length = groupId.length();

        if (length > 10) {
            return null;
        }

        DB_Common.GroupContactRecord record = GroupStore.getInstance().findByGid(groupId);

        if (record == null || record.isDeleted) {
            return null;
        }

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
        // Meeting info also needs the registered flag, like getMeetings.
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
        return getNotificationSettings(DB_Common.NotificationTarget.Default, null);
    }

    @Override
    public synchronized MocaSettings.MOCA_NOTIFICATIONS getNotificationsByContactNo(String id) {
        return getNotificationSettings(DB_Common.NotificationTarget.Contact, id);
    }

    @Override
    public synchronized MocaSettings.MOCA_NOTIFICATIONS getNotificationsByGroupId(String id) {
        return getNotificationSettings(DB_Common.NotificationTarget.Group, id);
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

        // Secure parameters are filled only while account.busy is set; otherwise the map is empty.
        // Paths containing "map" also get "reqinfo".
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

    /**
     * With the recent-IM table on, its count is used when it is below 12. A count of 12 or more,
     * or the table being off, falls back to the main message store.
     */
    @Override
    public synchronized int getUnreadCount(boolean isGroup, String jid) {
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

        if (isCurrentUser(uri)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (!ConversationStore.getInstance().isAdminOf(gid, true)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        DB_Common.GroupContactRecord record = GroupStore.getInstance().findByGid(gid);

        if (record != null && record.mobileNo.equals(uri)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        return MocaMessageBuilder.sendGroupHistory(gid, uri, on);
    }

    /**
     * For each stored group it finds this user's role and the owner's number in the member rows,
     * stopping once both are found, and adds the picture path when readable. The list, even an
     * empty one, goes to the listener. Guests get nothing.
     */
    protected void sendGroupContactList() {
        if (account.guest.isOn) {
            return;
        }

        List<MOCA_GROUP_CONTACT> contacts = new ArrayList<>();
        List<DB_Common.GroupContactRecord> groups = GroupStore.getInstance().listAll();

        if (groups == null || groups.size() == 0) {
            listener.onGroupContactList(contacts);
            return;
        }

        for (DB_Common.GroupContactRecord group : groups) {
            MOCA_GROUP_CONTACT contact = new MOCA_GROUP_CONTACT(group);
            List<DB_Common.GroupRecord> entries = ConversationStore.getInstance().findByGroup(contact.groupId);
            int matches = 0;

            // Stop once both the own role and the owner have been found
            for (int j = 0; j < entries.size(); ++j) {
                DB_Common.GroupRecord entry = entries.get(j);

                if (isCurrentUser(entry.memberId)) {
                    contact.setRole(entry.groupRole);
                    matches += 1;

                    if (matches == 2) {
                        break;
                    }
                }

                if (entry.groupRole == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER.ordinal()) {
                    contact.mobileNo = entry.memberId;
                    matches += 1;

                    if (matches == 2) {
                        break;
                    }
                }
            }

            String path = FtFileUtils.getCustomPicGPath(contact.groupId, true);

            if (!FtFileUtils.isReadableFile(path)) {
                path = null;
            }

            contact.picturePath = path;
            contacts.add(contact);
        }

        listener.onGroupContactList(contacts);
    }

    /**
     * Buffers push messages with non-empty payloads, and drops them all while a login is pending.
     * With startTimer, the drain is scheduled 3 s later.
     */
    @Override
    public void handleFcmMessages(Intent intent, List<MOCA_FCM_INFO> messages, boolean startTimer) {
        if (isLoginPending) {
            return;
        }

        if (messages == null || messages.size() == 0) {
            return;
        }

        for (MOCA_FCM_INFO info : messages) {
            if (!TextUtils.isEmpty(info.payload)) {
                pendingFcmInfo.add(info);
            }
        }

        if (startTimer && pendingFcmInfo.size() != 0) {
            rescheduleMessageTimer(3000L);
        }
    }

    @Override
    public synchronized boolean hasUnreadCount(boolean isGroup, String jid) {
        if (autoPaginationEnabled) {
            return MessageStore2.getInstance().countUnreadMessages(isGroup, jid, 1) > 0;
        }

        return MessageStore.getInstance().countUnread(isGroup, jid, 1) > 0;
    }

    protected void onReset() {}

    /**
     * Resets the engine flags and account, then needs IDLING and a listener. It creates the audio
     * router once, a fresh bridge and callback, unlocks the SDK with a built-in key, enables media
     * and starts network monitoring and init. The database is opened once, with a key derived from
     * the registration id. Unless registered out, it restores the saved account or the first
     * stored one, then sets DNS servers, starts the activation thread and connects the REST queue
     * to a response handler.
     */
    @Override
    public synchronized MOCA_STATUS_CODE initialize(OnMocaListener listener) {
        MocaImpl.featureFlags.reset();
        // The reset happens before the state check, so even a call that is refused clears the
        // flags and account.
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

        // The working directory is the external storage root plus "/" and the app name.
        String rootPath = Environment.getExternalStorageDirectory().getPath() + "/" + MocaImpl.appName;

        sdkInterface.SetWorkingDir(MocaImpl.appName, rootPath);

        this.listener = listener;

        callback = new MocaImplCB(this, listener);

        if (!sdkInterface.UnlockSDK("eVVQcUU5ZFlGOXNSOGhoUko0ajNFQmJmUC9ZcTByZzBVVURweHFJdXJyTT0=")) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_UNLOCKED;
        }

        setMediaEnabled(true);

        boolean bnet = sdkInterface.MonitorNetwork(true);
        boolean binit = sdkInterface.Init(callback);

        if (!bnet || !binit) {
            return MOCA_STATUS_CODE.MOCA_STATUS_FAILED;
        }

        sdkInterface.setClientVersion(clientVersionCode, clientVersionName);

        if (database == null) {
            releaseResources();

            // The database key depends on the registration id, so a different device id derives a
            // different key.
            String clientKey = sdkInterface.GenerateKeyForDB("MOCA", getRegistrationId());

            SdkDatabaseUtil.resetDateFormat();

            long timeInSeconds = -1;

            // The first-login time is read only when a registration is saved; it is -1 otherwise.
            if (!TextUtils.isEmpty(getSavedRegistration())) {
                timeInSeconds = MocaImpl.account.getFirstLoginAt();
            }

            database = new DatabaseManager();

            boolean opened = database.openDatabase(MocaImpl.context, clientKey, SdkDatabaseUtil.getDatabaseHook(MocaImpl.context, timeInSeconds, clientKey));

            if (!opened) {
                LapTimer.stopTimer("initialize", "DB init failed");
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            }

            database.upgradeDatabase();
        }

        DeviceSpecs.refreshLevel();

        String userId = null;
        active = PrefsStore.readBoolean("mocatsreguout", false);

        // Unless registered out, restore the saved account or the first stored one with an id
        if (!active) {
            userId = getSavedRegistration();

            if (TextUtils.isEmpty(userId)) {
                List<DB_Common.AccountRecord> cursor = UserTable.getInstance().queryAllOrdered(UserTable.UserColumn.Time);

                if (cursor != null && cursor.size() != 0) {
                    for (DB_Common.AccountRecord record : cursor) {
                        userId = record.accountId;

                        if (!TextUtils.isEmpty(userId)) {
                            break;
                        }
                    }
                }
            }
        }

        DB_Common.AccountRecord record = UserTable.getInstance().getByUsername(userId);

        // Default registration id, replaced by the stored udid when a record exists.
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

            database.switchUser(MocaImpl.account);
        }

        isLoginPending = false;

        // A record in any state except NotRegistered means ActivateThread gets false. A missing or
        // unregistered record leaves a login pending, which also holds back push messages.
        if (record != null && record.state != DB_Common.RegistrationState.NotRegistered) {
            if (StringUtils.hasText(record.accountId) && !TextUtils.isEmpty(record.password)) {
                // Presence is reset 100 ms later on the handler rather than inside this
                // synchronized call. The captured record supplies the region and presence around
                // setOnline(false); a login that has completed by then stays online.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ContactDatabase.getInstance().resetPresence();

                        account.region = record.statusText;

                        if (account.registration != MocaCommon.RegistrationState.LoggedIn) {
                            account.setOnline(false);
                        }

                        account.presence = record.presence;
                    }
                }, 100L);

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

        new ActivateThread(MocaImpl.this, activate).start();

        RequestQueue.ensureStarted();
        RequestQueue.getInstance().setListener(new ResponseHandler(this, MocaImpl.callback));

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public synchronized boolean isSpeakerphoneOn() {
        return sessionHelper != null && sessionHelper.isSpeakerphoneOn();
    }

    /**
     * Every feature counts as subscribed, so the SUBSCRIPTION_REQUIRED branches in this class are
     * never taken.
     */
    @Override
    public synchronized boolean isSubscribed(MocaSettings.MOCA_FEATURE name) {
        return true;
    }

    /**
     * Enters meeting-guest mode and registers with "joinmeeting", so session is treated as a
     * meeting id.
     */
    @Override
    public synchronized MOCA_STATUS_CODE joinMeetingNirvana(String session, String userName, String type) {
        MocaImpl.account.guest.reset();
        MocaImpl.account.guest.isOn = true;
        MocaImpl.account.guest.isByMeeting = true;

        return registerGuest("joinmeeting", session, userName, type);
    }

    /**
     * Joins through the bridge with the members joined by commas. It then opens a media-enabled
     * channel, video when uri is non-empty, aliased to this user for moderators and set to "init".
     */
    @Override
    public synchronized MOCA_STATUS_CODE joinScheduledMeeting(String imi, String uri, boolean amModerator, boolean sendAudioOnly, List<String> members) {
        if (MocaImpl.state != MOCA_STATE.MOCA_STATE_ACTIVATED || !MocaImpl.account.isAvailable() || !MocaImpl.featureFlags.registered) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        if (TextUtils.isEmpty(imi)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        String join = TextUtils.join(",", members);
        boolean result = sdkInterface.JoinScheduleConference(imi, uri, amModerator, sendAudioOnly, join);

        if (!result) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        CallInfo session = SessionRegistry.openChannelWithMembers(imi, members, TextUtils.isEmpty(uri) ? "audio" : "video");

        session.mediaEnabled = true;

        if (amModerator) {
            session.setRemoteUriAlias(MocaImpl.account.getUserId());
        }

        session.setStateByName("init");

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * Needs an email containing "@". It enters user-guest mode and registers with "login", so the
     * email becomes the guest id.
     */
    @Override
    public synchronized MOCA_STATUS_CODE loginNirvana(String emailAddress, String displayName, String userId) {
        MocaImpl.account.guest.reset();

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

        // validateSendIM with "like" needs full activation and a channel or group receiver.
        if (validateSendIM(pLikeeSipURI, "like") != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        return MocaMessageBuilder.sendLikeIm(pIMI, pLikeeSipURI, pLikeTrueDislikeFalse);
    }


	/**
	 * With an id, it sends a receipt for one received, unread group message; ids starting "tid_"
	 * are refused. If the message is not read locally yet, LocalStatus becomes Read and the read
	 * is reported; otherwise the result is OPERATION_FAILED. Without an id, each displayable,
	 * received, unread message gets its own receipt, and OK needs at least one newly marked
	 * locally.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE markGroupIMAsRead(boolean read, String conversationId, String im_id) {
		if (TextUtils.isEmpty(conversationId)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}

		if (!TextUtils.isEmpty(im_id)) {
			DB_Common.ImRecord im = MessageStore.getInstance().getMessageByImId(im_id);
			if (im == null || im.imId.startsWith("tid_"))
				return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

			if (im.isReceived && im.status != MOCA_DIRECTION_STATUS.Read) {
				MocaMessageBuilder.sendGroupReadReceipt(read, im_id, conversationId);
				if (im.localStatus != MOCA_DIRECTION_STATUS.Read) {
					ContentValues values = new ContentValues();
					values.put(MessageStore.MessageColumn.LocalStatus.name(), Integer.valueOf(MOCA_DIRECTION_STATUS.Read.ordinal()));
					MessageStore.getInstance().update(values, im_id);
					notifyMessageRead(im.imId, read, conversationId, null);
					return MOCA_STATUS_CODE.MOCA_STATUS_OK;
				}
			}
		} else {
			List<DB_Common.ImRecord> list = MessageStore.getInstance().getGroupMessages(conversationId, -1);
			int ack = 0;

			for (DB_Common.ImRecord im: list) {
				if (im != null && im.isReceived && im.status != MOCA_DIRECTION_STATUS.Read && im.isDisplayable()) {
					MocaMessageBuilder.sendGroupReadReceipt(read, im.imId, conversationId);
					if (im.localStatus != MOCA_DIRECTION_STATUS.Read) {
						ack++;
						ContentValues values = new ContentValues();
						values.put(MessageStore.MessageColumn.LocalStatus.name(), Integer.valueOf(MOCA_DIRECTION_STATUS.Read.ordinal()));
						MessageStore.getInstance().update(values, im.imId);
						notifyMessageRead(im.imId, read, conversationId, null);
					}
				}
			}

			if (ack > 0)
				return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}

		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	/**
	 * Sends receipts with read false for every id in the group, and returns OK even when there are
	 * no ids.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE markGroupIMsAsRead(String conversationId) {
		if (TextUtils.isEmpty(conversationId)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}

		final List<String> all = MessageStore.getInstance().getImIds(true, "all", conversationId);

		markGroupIMsAsRead(false, conversationId, all);
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	/**
	 * Takes ids from the end of the caller's list in batches of 1500, sending one receipt per
	 * batch and marking and reporting that batch. The code returned is the last batch's. Example:
	 * 3100 ids give 1500, 1500 and 100.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE markGroupIMsAsRead(boolean read, String conversationId, List<String> ims) {
		if (ims == null || ims.size() == 0) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}

		MOCA_STATUS_CODE code;

		List<String> acked = new ArrayList<>();
		do {
			// acknowledge in batches of at most 1500 ids
			StringBuilder builder = new StringBuilder();
			for (int i = ims.size() - 1, n = 0; i >= 0; i--) {
				String im = ims.remove(i);
				builder.append(im);
				builder.append(",");
				acked.add(im);
				if (++n == 1500)
					break;
			}
			builder.deleteCharAt(builder.length() - 1);
			code = MocaMessageBuilder.sendGroupReadReceipt(read, builder.toString(), conversationId);
			MessageStore.getInstance().markAsRead(true, acked.toArray(new String[] {}));
			listener.onReceivedGroupIMsRead(conversationId, acked, false);
			acked.clear();
		} while (ims.size() != 0);

		return code;
	}

	/**
	 * With an id it behaves like the group variant. Without one, every received, unread,
	 * displayable, non-file message goes into a single comma-joined receipt, is marked read and
	 * reported; OK needs at least one.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE markIMAsRead(boolean read, String conversationId, String im_id) {
		if (TextUtils.isEmpty(conversationId)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}

		if (!TextUtils.isEmpty(im_id)) {
			DB_Common.ImRecord im = MessageStore.getInstance().getMessageByImId(im_id);
			if (im != null && im.isReceived && im.status != MOCA_DIRECTION_STATUS.Read) {
				MocaMessageBuilder.sendReadReceipt(read, im_id, conversationId);
				if (im.localStatus != MOCA_DIRECTION_STATUS.Read) {
					ContentValues values = new ContentValues();
					values.put(MessageStore.MessageColumn.LocalStatus.name(), Integer.valueOf(MOCA_DIRECTION_STATUS.Read.ordinal()));
					MessageStore.getInstance().update(values, im_id);
					notifyMessageRead(im.imId, read, null, conversationId);
					return MOCA_STATUS_CODE.MOCA_STATUS_OK;
				}
			}
		} else {
			List<DB_Common.ImRecord> list = MessageStore.getInstance().getContactMessages(conversationId, -1);
			int ack = 0;

			if (list != null) {
				List<String> acked = new ArrayList<>();
				StringBuilder builder = new StringBuilder();
				for (DB_Common.ImRecord im: list) {
					if (im != null && im.isReceived && im.status != MOCA_DIRECTION_STATUS.Read && im.isDisplayable() && !im.isFileType()) {
						builder.append(im.imId);
						builder.append(",");
						acked.add(im.imId);
					}
				}
				int length = builder.length();
				if (length != 0) {
					ack++;
					builder.deleteCharAt(builder.length() - 1);
					MocaMessageBuilder.sendReadReceipt(read, builder.toString(), conversationId);
					MessageStore.getInstance().markAsRead(true, acked.toArray(new String[] {}));
					listener.onReceivedIMsRead(conversationId, acked, false);
				}
				if (ack > 0)
					return MOCA_STATUS_CODE.MOCA_STATUS_OK;
			}
		}

		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	@Override
	public synchronized MOCA_STATUS_CODE markIMsAsRead(String conversationId) {
		if (TextUtils.isEmpty(conversationId)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}

		final List<String> all = MessageStore.getInstance().getImIds(false, "all", conversationId);

		// Unlike the group variant, this returns the batch result.
		return markIMsAsRead(false, conversationId, all);
	}

	@Override
	public synchronized MOCA_STATUS_CODE markIMsAsRead(boolean read, String conversationId, List<String> ims) {
		if (ims == null || ims.size() == 0) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}

		MOCA_STATUS_CODE code;

		List<String> acked = new ArrayList<>();
		do {
			// acknowledge in batches of at most 1500 ids
			StringBuilder builder = new StringBuilder();
			for (int i = ims.size() - 1, n = 0; i >= 0; i--) {
				String im = ims.remove(i);
				builder.append(im);
				builder.append(",");
				acked.add(im);
				if (++n == 1500)
					break;
			}
			builder.deleteCharAt(builder.length() - 1);
			code = MocaMessageBuilder.sendReadReceipt(read, builder.toString(), conversationId);
			MessageStore.getInstance().markAsRead(true, acked.toArray(new String[] {}));
			listener.onReceivedIMsRead(conversationId, acked, false);
			acked.clear();
		} while (ims.size() != 0);

		return code;
	}

	/**
	 * Sends the move to the share's channel or participants, then downloads that slide locally and
	 * returns the download result.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE moveToSlide(String conversationId, int slideNumber) {
		Object activeMessage = getActiveMessage(conversationId);
		if (activeMessage instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE status_code = (MOCA_STATUS_CODE) activeMessage;
			if (status_code != MOCA_STATUS_CODE.MOCA_STATUS_OK)
				return status_code;
		}
		MOCA_STATUS_CODE code = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		if (activeMessage instanceof DB_Common.ShareRecord) {
			DB_Common.ShareRecord share = (DB_Common.ShareRecord) activeMessage;
			code = SessionRegistry.isActiveChannel(share.shareOwner)
					? MocaMessageBuilder.sendPresentationMessage(MocaCommon.ShareEvent.MoveSlide, share,
					"" + slideNumber)
					: MocaMessageBuilder.sendRelayToParticipants(share, MocaCommon.ConferenceEvent.Move,
					"" + slideNumber);

			if (code == MOCA_STATUS_CODE.MOCA_STATUS_OK)
				code = downloadFile(conversationId, slideNumber);
		}
		return code;
	}

	@Override
	public synchronized MOCA_STATUS_CODE muteContact(String mobileno, boolean mute) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || account.isAvailable() == false)
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;

		if (TextUtils.isEmpty(mobileno))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		if (isCurrentUser(mobileno))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		return MocaMessageBuilder.sendMuteState(null, mobileno, mute);
	}

	@Override
	public synchronized MOCA_STATUS_CODE muteGroup(String gid, boolean mute) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || account.isAvailable() == false)
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;

		if (TextUtils.isEmpty(gid))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		return MocaMessageBuilder.sendMuteState(gid, null, mute);
	}

	@Override
	public synchronized MOCA_STATUS_CODE notifyPresenterToAll(String conversationId, String token) {
		Object activeMessage = getActiveMessage(conversationId);
		if (activeMessage instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE status_code = (MOCA_STATUS_CODE) activeMessage;
			if (status_code != MOCA_STATUS_CODE.MOCA_STATUS_OK)
				return status_code;
		}
		if (activeMessage instanceof DB_Common.ShareRecord) {
			DB_Common.ShareRecord share = (DB_Common.ShareRecord) activeMessage;
			// NotifyAll is always relayed to participants, even on an active channel.
			return MocaMessageBuilder.sendRelayToParticipants(share, MocaCommon.ConferenceEvent.NotifyAll, token);
		}

		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	@Override
	public synchronized MOCA_STATUS_CODE notifyScheduledMeetingJoined(String userId, String reference_id) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || account.isAvailable() == false || !featureFlags.registered)
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(reference_id))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		// The id must name an open channel before the join notice is sent.
		CallInfo cached = SessionRegistry.openChannel(userId);
		if (cached == null) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}

		return MocaMessageBuilder.sendJoinScheduledMeeting(userId, reference_id);
	}

	/**
	 * Pauses the local stream before the bridge call. Unlike conferencePauseVideo, it needs no
	 * video check and sends no peer notice.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE pause(String callId) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || account.isAvailable() == false)
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if (TextUtils.isEmpty(callId))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		CallInfo session = SessionRegistry.openChannel(callId);
		if (session == null || !session.isActive())
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		VideoStreamManager stream = VideoStreamManager.findInstance(callId);
		if (stream != null) {
			stream.setPaused(true, false);
			stream.stopPreview();
		}
		return sdkInterface.PauseVideo(callId, true)
				? MOCA_STATUS_CODE.MOCA_STATUS_OK
				: MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	@Override
	public synchronized MOCA_STATUS_CODE playVoicemail(String voicemailId) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || account.isAvailable() == false)
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;

		return MocaMessageBuilder.sendPlayVoicemail(voicemailId);
	}

	@Override
	public synchronized MOCA_STATUS_CODE presentationEnd(String conversationId) {
		Object activeMessage = getActiveMessage(conversationId);
		if (activeMessage instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE status_code = (MOCA_STATUS_CODE) activeMessage;
			if (status_code != MOCA_STATUS_CODE.MOCA_STATUS_OK)
				return status_code;
		}

		MOCA_STATUS_CODE code = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		if (activeMessage instanceof DB_Common.ShareRecord) {
			DB_Common.ShareRecord share = (DB_Common.ShareRecord) activeMessage;
			code = SessionRegistry.isActiveChannel(share.shareOwner)
					? MocaMessageBuilder.sendPresentationMessage(MocaCommon.ShareEvent.End,
					share,
					"end")
					: MocaMessageBuilder.sendRelayToParticipants(share, MocaCommon.ConferenceEvent.End,
					"true");
		}
		return code;
	}

	@Override
	public synchronized MOCA_STATUS_CODE presentationJoin(String conversationId) {
		Object activeMessage = getActiveMessage(conversationId);
		if (activeMessage instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE status_code = (MOCA_STATUS_CODE) activeMessage;
			if (status_code != MOCA_STATUS_CODE.MOCA_STATUS_OK)
				return status_code;
		}
		MOCA_STATUS_CODE code = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		if (activeMessage instanceof DB_Common.ShareRecord) {
			DB_Common.ShareRecord share = (DB_Common.ShareRecord) activeMessage;
			code = SessionRegistry.isActiveChannel(share.shareOwner)
					? MocaMessageBuilder.sendPresentationMessage(MocaCommon.ShareEvent.Join, share, "")
					: MocaMessageBuilder.sendRelayToParticipants(share, MocaCommon.ConferenceEvent.Join, "");
		}
		return code;
	}

	@Override
	public synchronized MOCA_STATUS_CODE presentationLeave(String conversationId) {
		Object activeMessage = getActiveMessage(conversationId);
		if (activeMessage instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE status_code = (MOCA_STATUS_CODE) activeMessage;
			if (status_code != MOCA_STATUS_CODE.MOCA_STATUS_OK)
				return status_code;
		}

		MOCA_STATUS_CODE code = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		if (activeMessage instanceof DB_Common.ShareRecord) {
			DB_Common.ShareRecord share = (DB_Common.ShareRecord) activeMessage;
			code = SessionRegistry.isActiveChannel(share.shareOwner)
					? MocaMessageBuilder.sendPresentationMessage(MocaCommon.ShareEvent.End,
					share,
					"leave")
					: MocaMessageBuilder.sendRelayToParticipants(share, MocaCommon.ConferenceEvent.End,
					"false");
		}
		return code;
	}

	@Override
	public synchronized int private_getUnreadCountImTable(boolean isGroup, String conversationId) {
		return MessageStore.getInstance().countUnread(isGroup, conversationId, -1);
	}

	@Override
	public synchronized boolean private_isUnreadCountImTable(boolean isGroup, String conversationId) {
		int unred = MessageStore.getInstance().countUnread(isGroup, conversationId, 1);
		return unred > 0;
	}

	@Override
	public synchronized MOCA_STATUS_CODE private_setCallRoute(String callroute) {
		return MocaMessageBuilder.sendCallRouteType(callroute);
	}

	/**
	 * Values outside the handled ranges, such as a piece of 1 to 9 or an interval of 0, keep the
	 * current setting.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE private_setHttpProgressNotify(int piece, int interval) {
		if (piece >= 10) {
			httpProgressBytes = piece * 1024;
		} else if (piece == 0) {
			httpProgressBytes = 50 * 1024;
		} else if (piece < 0) {
			httpProgressBytes = -1;
		}

		if (interval > 1) {
			httpProgressTimeout = interval * 1000;
		} else if (interval == 1) {
			httpProgressTimeout = 1000;
		} else if (interval < 0) {
			httpProgressTimeout = -1;
		}

		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	@Override
	public synchronized void private_setRecentImTable(boolean enabled, boolean reset) {
		autoPaginationEnabled = enabled;
		// reset also removes the sync marker and this user's recent-IM rows.
		if (reset) {
			PrefsStore.remove("syncrecentims");
			MessageStore2.getInstance().deleteByUsername(account.getUserId());
		}
	}

	@Override
	public void private_setUiFirstModel(boolean pause) {
		// pause true stops onLoggedIn() from running the periodic tasks.
		isDestroyed = pause;
	}

	@Override
	public synchronized MOCA_STATUS_CODE publishLocation(String latitude, String longitude) {
		// A state failure here returns OPERATION_FAILED rather than NOT_ACTIVATED.
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || account.isAvailable() == false)
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		if (TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		if (!isSubscribed(MocaSettings.MOCA_FEATURE.LocationServer))
			return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;

		return MocaMessageBuilder.sendPublishLocation(latitude, longitude);
	}

	/**
	 * Only messages this user sent can be recalled. With a conversation id, it must be an enabled
	 * group this user belongs to, and the recall is sent as a delete. Without one, a recall goes
	 * to usernameOrGroupId.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE recallIM(String conversationId, String usernameOrGroupId, String imId) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || account.isAvailable() == false)
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if (TextUtils.isEmpty(imId)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}

		DB_Common.ImRecord record = MessageStore.getInstance().getMessageByImId(imId);
		if (record == null || record.isReceived) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}

		if (!TextUtils.isEmpty(conversationId)) {
			DB_Common.GroupContactRecord group = GroupStore.getInstance().findByGid(conversationId);
			if (group == null || group.isDeleted || !group.isEnabled)
				return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

			List<String> rusers = ConversationStore.getInstance().listRUsernames(conversationId);

			if (!rusers.contains(account.getUserId()))
				return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

			return MocaMessageBuilder.sendDeleteIm(imId, record.mobileno, record.gid, !record.isReceived);
		} else {
			return MocaMessageBuilder.sendRecallMessage(usernameOrGroupId, imId);
		}
	}

	/**
	 * Logs in with a username and password. A guest session must come from a guest login and
	 * leaves guest mode first. It needs CONNECTED, then fills the account (registration id, user
	 * id, password in displayName, display value), switches the database user, saves registration
	 * and profile, and clears the registered-out flag. It registers with the bridge and sends the
	 * register message; on success the login stops pending and waiting push messages drain 1 ms
	 * later.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE register(boolean isPhone, String username, String password, String deviceName) {
		if (account.guest.isOn) {
			if (!currentUser.startsWith("guest::")) {
				return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
			}

			account.guest.reset();
		}

		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password))
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED_CHAR_OR_LIMIT;

		if (isPhone) {
			// Phone usernames may be up to 18 characters and other usernames up to 64. Passwords and
			// device names also have a 64-character limit.
			if (username.length() > 18)
				return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED_CHAR_OR_LIMIT;
		} else {
			if (username.length() > 64)
				return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED_CHAR_OR_LIMIT;
		}

		if (password.length() > 64)
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED_CHAR_OR_LIMIT;

		if (TextUtils.isEmpty(deviceName))
			deviceName = "and" + username;

		if (deviceName.length() > 64) {
			/*
			 * Longer than 64 characters:
			 * crop to first 32 characters,
			 * add .cropfrom:length-of-original-string
			 */
			deviceName = deviceName.substring(0, 32) + ".cropfrom:" + deviceName.length();
		}

		String key = getRegistrationId();
		if (TextUtils.isEmpty(key))
			return MOCA_STATUS_CODE.MOCA_STATUS_MEMORY_ERROR;

		if (state != MOCA_STATE.MOCA_STATE_CONNECTED) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// no network, notify once more
					if (!featureFlags.connected && (featureFlags.networkFailed || featureFlags.transportFailed))
						listener.onNetworkStatus(false, "No network");
				}
			}, 100L);
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
		}

		currentUser = "regular::" + username;
		PrefsStore.putString("mPrevLoginUser", currentUser);
		account.email = key;
		account.userId = username;
		account.displayName = password;
		DB_Common.AccountRecord stored = UserTable.getInstance().getByUsername(username);
		account.avatarUrl = stored == null ? null : stored.displayName;
		if (TextUtils.isEmpty(account.avatarUrl) || account.guest.isByMeeting) {
			account.avatarUrl = username.contains("@") ? username.substring(0, username.indexOf("@")) : username;
		}
		account.status = username;
		account.nickname = deviceName;
		account.registration = MocaCommon.RegistrationState.NotRegister;
		account.normalizeStatus();
		database.switchUser(account);
		saveRegistration(account.email, account.getUserId());
		saveProfile();
		active = false;
		PrefsStore.putBoolean("mocatsreguout", false);
		sdkInterface.Register(account.email, StringUtils.normalize(account.avatarUrl), account.getUserId(), "", account.status);
		MOCA_STATUS_CODE status_code = MocaMessageBuilder.sendRegister(isPhone);
		if (status_code != MOCA_STATUS_CODE.MOCA_STATUS_OK)
			return status_code;

		isLoginPending = false;
		rescheduleMessageTimer(1L);
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	/**
	 * Rejects a grant: an active channel gets "0" plus the number, and otherwise the event is
	 * relayed with the bare number.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE rejectGrantControl(String conversationId, String mobileno) {
		Object activeMessage = getActiveMessage(conversationId);
		if (activeMessage instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE status_code = (MOCA_STATUS_CODE) activeMessage;
			if (status_code != MOCA_STATUS_CODE.MOCA_STATUS_OK)
				return status_code;
		}

		if (TextUtils.isEmpty(mobileno) || isCurrentUser(mobileno))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		MOCA_STATUS_CODE code = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		if (activeMessage instanceof DB_Common.ShareRecord) {
			DB_Common.ShareRecord share = (DB_Common.ShareRecord) activeMessage;
			code = SessionRegistry.isActiveChannel(share.shareOwner)
					? MocaMessageBuilder.sendPresentationMessage(MocaCommon.ShareEvent.RequestReject,
					share,
					"0" + mobileno)
					: MocaMessageBuilder.sendRelayToParticipants(share, MocaCommon.ConferenceEvent.RejectGrant,
					mobileno);
		}
		return code;
	}


	/**
	 * Rejects a revoke with the same "0" prefix on an active channel.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE rejectRevokeControl(String request, String userId)
	{
		Object activeMessage = getActiveMessage(request);
		if (activeMessage instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE retValue = (MOCA_STATUS_CODE) activeMessage;
			if (retValue != MOCA_STATUS_CODE.MOCA_STATUS_OK) {  // Generic error from getActiveMessage()
				return retValue;
			}
		}
		if (TextUtils.isEmpty(userId) || isCurrentUser(userId)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		MOCA_STATUS_CODE ret = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		if (activeMessage instanceof DB_Common.ShareRecord) {
			DB_Common.ShareRecord record = (DB_Common.ShareRecord) activeMessage;
			if (SessionRegistry.isActiveChannel(record.shareOwner)) {
				ret = MocaMessageBuilder.sendPresentationMessage(MocaCommon.ShareEvent.RejectRevoke,  record, "0" + userId);
			}
			else {
				ret = MocaMessageBuilder.sendRelayToParticipants(record, MocaCommon.ConferenceEvent.RejectRevoke, userId);
			}

		}
		return ret;
	}

	@Override
	public synchronized MOCA_STATUS_CODE removeGroup(String id)
	{
		// Local removal, which succeeds only for groups already marked deleted.
		return removeGroup3(id, false);
	}

	@Override
	public synchronized MOCA_STATUS_CODE removeGroupPicture(String gid)
	{
		// Removing a group picture needs an existing group that is not deleted, and admin rights.
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
		}
		if (TextUtils.isEmpty(gid)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		DB_Common.GroupContactRecord gcr = GroupStore.getInstance().findByGid(gid);
		if (gcr == null || gcr.isDeleted)
		{
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		if (!ConversationStore.getInstance().isAdminOf(gid, true)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		return MocaMessageBuilder.sendDeleteGroupPicture(gid);
	}

	@Override
	public synchronized MOCA_STATUS_CODE removeProfilePicture()
	{
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
		}
		return MocaMessageBuilder.sendDeleteCustomPicture();
	}

	//메세지 ID를 받아 별표 표시를 해제
	@Override
	public synchronized MOCA_STATUS_CODE removeStarMessage(String messageId)
	{
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
		}
		if (TextUtils.isEmpty(messageId)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		// The bridge call returns no result, so OK only means the request was made.
		sdkInterface.StarredMessage(messageId, false);
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	@Override
	public synchronized MOCA_STATUS_CODE renameGroup(String roomNo, String name)
	{
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
		}
		// Renaming needs a name of at most 64 characters, an existing group that is not deleted,
		// and admin rights.
		if (TextUtils.isEmpty(roomNo) || TextUtils.isEmpty(name) || name.length() > 64) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		DB_Common.GroupContactRecord gcr = GroupStore.getInstance().findByGid(roomNo);
		if (gcr == null || (gcr != null && gcr.isDeleted))
		{
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		if (!ConversationStore.getInstance().isAdminOf(roomNo, true)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		return MocaMessageBuilder.sendRenameGroup(roomNo, name);
	}

	/**
	 * Requests a grant: an active channel gets an empty payload, and otherwise the request is
	 * relayed with the user id.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE requestGrantControl(String request, String userId)
	{
		Object activeMessage = getActiveMessage(request);
		if (activeMessage instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE retValue = (MOCA_STATUS_CODE) activeMessage;
			if (retValue != MOCA_STATUS_CODE.MOCA_STATUS_OK) {  // Generic error from getActiveMessage()
				return retValue;
			}
		}
		if (TextUtils.isEmpty(userId) || isCurrentUser(userId)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		MOCA_STATUS_CODE ret = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		if (activeMessage instanceof DB_Common.ShareRecord) {
			DB_Common.ShareRecord record = (DB_Common.ShareRecord) activeMessage;
			if (SessionRegistry.isActiveChannel(record.shareOwner)) {
				ret = MocaMessageBuilder.sendPresentationMessage(MocaCommon.ShareEvent.Request, record, "");
			}
			else {
				ret = MocaMessageBuilder.sendRelayToParticipants(record, MocaCommon.ConferenceEvent.RequestGrant, userId);
			}
		}
		return ret;
	}

	//메세지 총갯수를 쓰레드를 생성하여 요청
	@Override
	public synchronized MOCA_STATUS_CODE requestMessageCount(String groupId, String type, String member)
	{
		// type must contain "group" or "contact" (a substring test, unlike requestMessageUsers,
		// which needs an exact value), and member must be set. The thread does the work after OK
		// is returned.
		if (!type.contains("group") && !type.contains("contact")) {
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_CONFIG;
		}
		if (TextUtils.isEmpty(member)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_CONFIG;
		}
		MessageCountThread mct = new MessageCountThread(this, groupId, type, member);
		mct.start();
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	//message의 정보들을 쓰레드를 생성하여 요청
	@Override
	public synchronized MOCA_STATUS_CODE requestMessageUsers(String id, String type)
	{
		if (!type.equals("group") && !type.equals("contact")) {
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_CONFIG;
		}
		// The cancel flags for this id are cleared before the thread starts, so an earlier cancel
		// does not stop it.
		MessageStore.getInstance().setCancelled(id, false);
		MessageStore2.getInstance().setInterrupted(id, false);
		MessageUsersThread gct = new MessageUsersThread(this, type, id);
		gct.start();
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	/**
	 * Runs one request at a time: lastActivityTime must be -1. Auto requests ("auto_" ids) with
	 * the recent-IM table on return NO_CHANGE when the stored deadline equals the table's last
	 * update. Otherwise the state records the request and that update time, backoffMs is stamped,
	 * the cancel flags are cleared and LoadImsThread starts.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE requestPaginationData(String groupId, int start, int end, String chatId, String member)
	{
		if (!paginationEnabled) {
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_CONFIG;
		}
		if (MessageStore.getInstance() == null) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		if (lastActivityTime != -1) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		if (autoPaginationEnabled && groupId.startsWith("auto_")) {

			if (paginationState.getDeadline() == MessageStore2.getInstance().getLastUpdate()) {
				return MOCA_STATUS_CODE.MOCA_STATUS_NO_CHANGE;
			}

		}
		paginationState.reset(groupId, start, end, chatId, member);
		paginationState.setDeadline(MessageStore2.getInstance().getLastUpdate());
		backoffMs = System.currentTimeMillis();
		Thread t = new LoadImsThread(this, groupId, chatId, start, end, member);
		lastActivityTime = System.currentTimeMillis();
		MessageStore.getInstance().setCancelled(groupId, false);
		MessageStore2.getInstance().setInterrupted(groupId, false);
		t.start();
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	/**
	 * Requests a revoke: an active channel carries the bare user id, and otherwise the request is
	 * relayed.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE requestRevokeControl(String request, String userId)
	{
		Object activeMessage = getActiveMessage(request);
		if (activeMessage instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE retValue = (MOCA_STATUS_CODE) activeMessage;
			if (retValue != MOCA_STATUS_CODE.MOCA_STATUS_OK) {  // Generic error from getActiveMessage()
				return retValue;
			}
		}
		if (TextUtils.isEmpty(userId) || isCurrentUser(userId)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		MOCA_STATUS_CODE ret = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		if (activeMessage instanceof DB_Common.ShareRecord) {
			DB_Common.ShareRecord record = (DB_Common.ShareRecord) activeMessage;
			if (SessionRegistry.isActiveChannel(record.shareOwner)) {
				ret = MocaMessageBuilder.sendPresentationMessage(MocaCommon.ShareEvent.RequestRevoke, record, userId);
			}
			else {
				ret = MocaMessageBuilder.sendRelayToParticipants(record, MocaCommon.ConferenceEvent.RequestRevoke, userId);
			}
		}
		return ret;
	}

	/**
	 * Allowed when REST2 is off or ready. The resend goes through downloadMedia with no
	 * redelivery.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE resendFile(String messageId, StringBuffer alterMessageId) {
		if(!rest2Enabled || account.busy) {
			return downloadMedia(false, messageId, alterMessageId);
		} else {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
	}

	@Override
	public MOCA_STATUS_CODE resendIm(String messageId, StringBuffer alterMessageId) {
		// sendStoredMessage reaches the synchronized sendIM or sendGroupIM, so the lock is taken
		// there.
		return sendStoredMessage(false, messageId, alterMessageId);
	}

	//활성 채널이면 해당 채널의 비디오 일시정지를 해제
	@Override
	public synchronized MOCA_STATUS_CODE resume(String callId)
	{
		// The bridge resumes first; the local stream is unpaused only on success, with no peer
		// notice.
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
		}
		if (TextUtils.isEmpty(callId)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		CallInfo session = SessionRegistry.openChannel(callId);
		if (session == null || !session.isActive()) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		if (sdkInterface.PauseVideo(callId, false)) {

			VideoStreamManager sm = VideoStreamManager.findInstance(callId);
			if (sm != null) {
				sm.setPaused(false, false);
			}
			return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}
		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	@Override
	public synchronized MOCA_STATUS_CODE reviewIM(String conversationId, String message)
	{
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
		}
		if (TextUtils.isEmpty(message)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		// The conversation must pass validateSendIM as a channel or group.
		MOCA_STATUS_CODE ret = validateSendIM(conversationId, "review");
		if (ret != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		return MocaMessageBuilder.sendReviewMessage(conversationId, message);
	}

	@Override
	public synchronized MOCA_STATUS_CODE screenShareEnd(String channelId) {
		return endCall(channelId, "");
	}

	/**
	 * Starts a screen share with the same reuse rules as callStart. A transfer channel uses the
	 * transfer's url as the caller, and a pre-initialised one uses "preinit". A new share gets a
	 * fresh id and the given mode. The channel is opened as "ss", and the id is returned through
	 * alternateId when it is still empty.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE screenShareStart(String target, StringBuffer alternateId, String callMode)
	{
		MOCA_STATUS_CODE ret = checkCanSend(target, alternateId.toString(), "ss");
		if (ret != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
			return ret;
		}

		CallInfo session = SessionRegistry.openChannel(alternateId.toString());
		String id, mode, caller;
		if (session != null) {
			if (session.isTransferredTo("MO2ACCEPT")) {
				id = alternateId.toString();
				mode = "transfer";
				caller = session.transfer.url;
			}
			else if (session.maxDurationMs != -1L) {
				id = alternateId.toString();
				mode = "preinit";
				caller = "";
			}
			else {
				return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
			}
		}
		else {
			id = StringUtils.newId();
			mode = callMode;
			caller = "";
		}
		boolean bRet = sdkInterface.CallStart(target, id, true, mode, caller);
		if (bRet) {
			// A reused channel is set to "init" before openChannel(id, target, "ss") supplies the
			// channel used below.
			if (session != null) {
				session.setStateByName("init");
			}
			session = SessionRegistry.openChannel(id, target, "ss");
			if (!session.isTransferredTo("MO2ACCEPT") && alternateId.length() == 0) {
				alternateId.append(id);
			}
			if (networkType.equals("2g") || networkType.equals("3g")) {
				configureVideo(true, session, true);
			}
			else {
				configureVideo(false, session, false);
				MOCA_CONTACT ci = findContact(false, target);
				if (ci != null && ci.presence.equalsIgnoreCase("Offline")) {
					sdkInterface.CallTimeoutReset(id, 60000);
				}
			}

		}
		if (bRet) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}
		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	@Override
	public synchronized MOCA_STATUS_CODE searchPaginationData(String request, int startIndex, int count, String userData, String txNoSearch, String txNo)
	{
		// Needs pagination on and either "starmsg" in userData or a transaction number.
		// LoadMessagesThread does the search.
		if (!paginationEnabled || (!userData.contains("starmsg") && TextUtils.isEmpty(txNo))) {
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_CONFIG;
		}
		if (MessageStore.getInstance() == null) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		LoadMessagesThread t = new LoadMessagesThread(this, userData, request, count, txNoSearch, txNo, startIndex);
		t.start();
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	//컨퍼런스 안에서 개인 메세지를 전송
	@Override
	public synchronized MOCA_STATUS_CODE sendConferencePrivateIm(String target, String messageId, String userData, String info, StringBuffer alternateId)
	{
		if (TextUtils.isEmpty(userData)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		// Arguments map onto sendIm as group = target, user = messageId, text = userData and tag =
		// info. The target must pass validateSendIM as a channel or group.
		MOCA_STATUS_CODE ret = validateSendIM(target, "im");
		if (ret == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
			return sendIm(target, messageId, userData, info, alternateId);
		}
		else {
			return ret;
		}
	}

	@Override
	public synchronized MOCA_STATUS_CODE sendDTMF(String id, char digit)
	{
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
		}
		if (TextUtils.isEmpty(id)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		CallInfo session = SessionRegistry.openChannel(id);
		if (session == null || !session.isActive()) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		// DTMF needs an active call, and the bridge result decides the status.
		if (sdkInterface.CallDTMF(id, digit)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}
		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	//문서 파일을 upload로 하여 전송 대기열에 추가
	@Override
	public synchronized MOCA_STATUS_CODE sendDocumentToContact(String userId, StringBuffer alterMessageId, String file, String fname) {
		// Shares a document with a known contact that has not blocked this user and is not
		// disabled. It needs activation and registration, a ready registry and a document
		// extension. The sanitised name becomes the saved path, and the file id is appended on
		// success.
		if (!isSubscribed(MocaSettings.MOCA_FEATURE.DocShare)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;
		}
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable() || !featureFlags.registered) {
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
		}
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(file)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		DB_Common.ContactRecord cr = ContactDatabase.getInstance().getContact(userId);
		if (cr == null || cr.iAmBlocked || cr.isDisabled) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		if (!SessionRegistry.isAvailable()) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		fname = StringUtils.sanitize(fname);
		String extension = FtFileUtils.getFileExtension(file);
		if (!FtFileUtils.isDocumentExt(extension)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		FtTransfer upload = new FtTransfer("upload", file);
		upload.setUrls(userId, account.avatarUrl);
		upload.setSavedPath(fname);
		upload.checkDocShare(extension);
		String file_id = queueOutgoingMessage(upload, false);
		if (!TextUtils.isEmpty(file_id)) {
			alterMessageId.append(file_id);
			return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}
		else {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
	}

	/**
	 * A target that is a call channel gets a hidden broadcast with the channel id as group name
	 * and the saved name replaced by "7200000". Otherwise the target must be an enabled group this
	 * user belongs to. The file must be readable and have a document extension.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE sendDocumentToGroup(String id, StringBuffer alterMessageId, String file, String fname)
	{
		if (!isSubscribed(MocaSettings.MOCA_FEATURE.DocShare)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;
		}
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable() || !featureFlags.registered) {
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
		}
		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(file)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		boolean secBroadcast = false;
		CallInfo session = SessionRegistry.openChannel(id);
		String gname;
		if (session != null) {
			// sent into a call session: the session id stands in for the group name
			secBroadcast = true;
			fname = "7200000";
			gname = id;
		}
		else {
			DB_Common.GroupContactRecord gcr = GroupStore.getInstance().findByGid(id);
			if (gcr == null || gcr.isDeleted || !gcr.isEnabled) {
				return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
			}
			gname = gcr.groupName;
			if (!ConversationStore.getInstance().listRUsernames(id).contains(account.getUserId())) {
				return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
			}
		}
		if (!SessionRegistry.isAvailable()) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		if (!FtFileUtils.isReadableFile(file)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		fname = StringUtils.sanitize(fname);
		String extension = FtFileUtils.getFileExtension(file);
		if (!FtFileUtils.isDocumentExt(extension)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		FtTransfer upload = new FtTransfer("upload", file);
		upload.setThumbnailUrls(id, gname);
		upload.setSavedPath(fname);
		upload.checkDocShare(extension);
		upload.setHidden(secBroadcast);
		String file_id = queueOutgoingMessage(upload, false);
		if (!TextUtils.isEmpty(file_id)) {
			alterMessageId.append(file_id);
			return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}
		else {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
	}

	@Override
	public synchronized MOCA_STATUS_CODE sendFileToContact(String target, StringBuffer alternateId, String userData, String info) {
		// Sends with no message type.
		return sendFileToContact(target, alternateId, userData, info, null);
	}

	@Override
	public synchronized MOCA_STATUS_CODE sendFileToContact(String userId, StringBuffer alterMessageId, String file, String fname, MOCA_IM_TYPE flag)
	{
		// With chat-and-media retry on, files can be queued in any state except IDLING, as in
		// sendIm.
		if (account.soundEnabled) {
			if (state == MOCA_STATE.MOCA_STATE_IDLING) {
				return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
			}
		}
		else
		{
			if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
				return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
			}
		}
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(file)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		if (isCurrentUser(userId)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		DB_Common.ContactRecord cr = ContactDatabase.getInstance().getContact(userId);
		if (cr == null || cr.iAmBlocked || cr.isDisabled) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		if (!SessionRegistry.isAvailable()) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		fname = StringUtils.sanitize(fname);
		FtTransfer upload = new FtTransfer("upload", file);
		upload.setUrls(userId, account.avatarUrl);
		upload.setSavedPath(fname);
		upload.setTransferType(flag);
		// The buffer's length is read without effect; the new file id is appended below on
		// success.
		alterMessageId.length();
		String file_id = queueOutgoingMessage(upload, false);
		if (!TextUtils.isEmpty(file_id)) {
			alterMessageId.append(file_id);
			return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}
		else {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
	}

	@Override
	public synchronized MOCA_STATUS_CODE sendFileToGroup(String id, StringBuffer alterMessageId, String file, String fname)
	{
		if (account.soundEnabled) {
			if (state == MOCA_STATE.MOCA_STATE_IDLING) {
				return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
			}
		}
		else
		{
			if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
				return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
			}
		}
		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(file)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		// A call-channel target gets a hidden broadcast with the channel id as group name.
		// Otherwise the target must be an enabled group this user belongs to.
		boolean secBroadcast = false;
		CallInfo session = SessionRegistry.openChannel(id);
		String gname;
		if (session != null) {
			// sent into a call session: the session id stands in for the group name
			secBroadcast = true;
			gname = id;
		}
		else {
			DB_Common.GroupContactRecord gcr = GroupStore.getInstance().findByGid(id);
			if (gcr == null || gcr.isDeleted || !gcr.isEnabled) {
				return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
			}
			gname = gcr.groupName;
			if(!ConversationStore.getInstance().listRUsernames(id).contains(account.getUserId()))
			{
				return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
			}
		}
		if (!SessionRegistry.isAvailable()) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		if (!FtFileUtils.isReadableFile(file)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		fname = StringUtils.sanitize(fname);
		FtTransfer upload = new FtTransfer("upload", file);
		upload.setThumbnailUrls(id, gname);
		upload.setSavedPath(fname);
		upload.setHidden(secBroadcast);
		String file_id = queueOutgoingMessage(upload, false);
		if (!TextUtils.isEmpty(file_id)) {
			alterMessageId.append(file_id);
			return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}
		else {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
	}


    // ===== Public messaging APIs =====

    // Sends a group IM. Rejects empty messages and checks the group before
    // delegating to sendIm().
    @Override
    public synchronized MOCA_STATUS_CODE sendGroupIM(String message, String groupId,
                                                     String payload, StringBuffer messageId) {
        if (TextUtils.isEmpty(message)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // validateSendIM fails for plain contact ids, so only channels and groups reach sendIm.
        final MOCA_STATUS_CODE checkResult = this.validateSendIM(groupId, "im");
        if (checkResult == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            return sendIm(groupId, null, message, payload, messageId);
        }

        return checkResult;
    }

    // Notifies the group that the current user is (or is not) typing an IM.
    // Delegates to validateSendIM then MocaMessageBuilder.sendGroupImTyping.
    @Override
    public MOCA_STATUS_CODE sendGroupIMTypingStatus(String groupId, boolean isTyping) {
        final MOCA_STATUS_CODE checkResult = this.validateSendIM(groupId, "typing");
        if (checkResult == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            return MocaMessageBuilder.sendGroupImTyping(groupId, isTyping);
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    // Sends a 1:1 IM to the given userId. Validates state, then checks
    // that the contact is not blocked or disabled before sending the message.
    @Override
    public synchronized MOCA_STATUS_CODE sendIM(String message, String userId,
                                                String payload, StringBuffer messageId) {
        // Only IDLING is refused here; sendIm applies the stricter activation rules.
        if (state == MOCA_STATE.MOCA_STATE_IDLING) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        if (TextUtils.isEmpty(userId) || this.isCurrentUser(userId) || TextUtils.isEmpty(message)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        final DB_Common.ContactRecord contact = ContactDatabase.getInstance().getContact(userId);
        // The contact must be known to ContactDatabase. Unknown ids fail, as do contacts flagged
        // iAmBlocked or isDisabled.
        if (contact == null || contact.iAmBlocked || contact.isDisabled) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        return sendIm(null, userId, message, payload, messageId);
    }

    // Sends a "user is typing" indicator for 1:1 IMs. Validates login state
    // and contact validity, then delegates to MocaMessageBuilder.sendImTyping.
    @Override
    public MOCA_STATUS_CODE sendIMTypingStatus(String userId, boolean isTyping) {
        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
            if (!TextUtils.isEmpty(userId) && !this.isCurrentUser(userId)) {
                final DB_Common.ContactRecord contact = ContactDatabase.getInstance().getContact(userId);
                if (contact == null || contact.iAmBlocked || contact.isDisabled) {
                    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
                }
                return MocaMessageBuilder.sendImTyping(userId, isTyping);
            }
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
    }

    // Dispatches a P2P recording action (start / stop / conference ended).
    // Unknown actions are rejected with OPERATION_FAILED.
    @Override
    public synchronized MOCA_STATUS_CODE sendP2pRecordingAction(String sessionId, String activeUri,
                                                                 String action) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (TextUtils.isEmpty(action)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        switch (action) {
            case "p2precstart":
            case "p2precstop":
            case "p2pconferenceended":
                return MocaMessageBuilder.sendRelaySessionState(sessionId, activeUri, action);
            default:
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
    }

    // Sends a UI feature message. Requires a non-empty key and value, then
    // forwards to MocaMessageBuilder.sendUiFeature.
    @Override
    public synchronized MOCA_STATUS_CODE sendUiFeatureMsg(String channelId,
                                                          String featureKey, String featureValue) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        if (TextUtils.isEmpty(featureKey) || TextUtils.isEmpty(featureValue)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        return MocaMessageBuilder.sendUiFeature(channelId, featureKey, featureValue);
    }

    // Sends a white-board IM to the given widgetId. Validates the WB session,
    // then either relays through the active call channel or sends a WB IM
    // to the session's group or user.
    @Override
    public synchronized MOCA_STATUS_CODE sendWbIM(String widgetId, String payload,
                                                   StringBuffer messageId) {
        if (initialized) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        if (TextUtils.isEmpty(widgetId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        final MocaSettings.MocaWbSession session = findWbSession(widgetId, null);
        if (session == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // The id is appended before sending, so the buffer holds it even when the send fails.
        messageId.append(StringUtils.generateId());

        // Group boards on an active channel go out as "wb" over multicast, other group boards as a
        // group WB IM to the session user, and one-to-one boards to the session user.
        if (session.isGroup) {
            if (SessionRegistry.isActiveChannel(widgetId)) {
                return MocaMessageBuilder.sendWbOrImMcuMessage("wb",
                        widgetId, null, messageId.toString(), payload);
            }
            return MocaMessageBuilder.sendGroupWbim(messageId.toString(), session.user, "", payload);
        }
        return MocaMessageBuilder.sendGroupWbim(messageId.toString(), "", session.user, payload);
    }

    // ===== Audio routing APIs =====

    // A level of -1 applies the speaker state; any other level restores the
    // audio state.
    @Override
    public synchronized void setAudioVolume(int level) {
        if (sessionHelper != null) {
            if (level != -1) {
                sessionHelper.restoreAudioState();
            } else {
                sessionHelper.applySpeakerState(true);
            }
        }
    }

    // No-op.
    @Override
    public synchronized MOCA_STATUS_CODE setBackgroundMode(boolean enabled) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    // Sets whether the client retries chat and media.
    @Override
    public synchronized MOCA_STATUS_CODE setChatAndMediaRetry(boolean enabled) {
        // The value is kept only on the in-memory account. Nothing is written to UserTable here,
        // unlike setReadReceipts.
        if (account.soundEnabled == enabled) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        account.soundEnabled = enabled;
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    // ===== Client version and connection type =====

    // Stores the client version and compares it to the previously stored value.
    // If they differ, sets forceReconnect, keeps the previous version and
    // clears the stored version counters.
    @Override
    public synchronized void setClientVersion(int versionCode, String versionName) {
        clientVersionCode = versionCode;
        clientVersionName = versionName;

        // Example: name "x" and code 7 give "x(7)".
        final String formatted = versionName + '(' + versionCode + ')';
        String storedVersion = PrefsStore.getString("accver", "");

        // On first run the current value is stored, so no reconnect is forced.
        if (TextUtils.isEmpty(storedVersion)) {
            storedVersion = formatted;
            PrefsStore.putString("accver", storedVersion);
        }

        if (!storedVersion.equals(formatted)) {
            forceReconnect = true;

            PrefsStore.getString("apcver", "-2");
            PrefsStore.putString("apcver", storedVersion);
            PrefsStore.putString("accver", formatted);
            PrefsStore.remove("accverc");
            PrefsStore.remove("accvern");
            PrefsStore.remove("apcverc");
            PrefsStore.remove("apcvern");
        }
    }

    // Updates the network transport type and forwards it to the native SDK
    // (MocaSDKInterface.PostToJniMsg(111, type)).
    @Override
    public synchronized MOCA_STATUS_CODE setConnectionType(String connectionType) {
        if (TextUtils.isEmpty(connectionType)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // Stored upper-cased, e.g. "wifi" becomes "WIFI", and sent to the engine as message 111.
        networkType = connectionType.toUpperCase();
        if (sdkInterface != null) {
            sdkInterface.PostToJniMsg(111, networkType);
        }
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    // ===== Device and location =====

    // Registers a device token for push notifications. Sends it via
    // MocaMessageBuilder.sendDeviceToken; stores in the UserTable on success.
    @Override
    public synchronized MOCA_STATUS_CODE setDeviceToken(String token) {
        // On success the token is stored after the "DTADD||" prefix.
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        if (TextUtils.isEmpty(token)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        final MOCA_STATUS_CODE result = MocaMessageBuilder.sendDeviceToken(token);
        if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            UserTable.getInstance().setDeviceToken(account, "DTADD||" + token);
        }
        return result;
    }

    // Enables or disables a group. Requires admin rights on the group.
    @Override
    public synchronized MOCA_STATUS_CODE setGroupEnable(String groupId, boolean enabled) {
        // Needs an existing group that is not deleted, and admin rights. A missing or deleted
        // group gives null.
        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
            if (TextUtils.isEmpty(groupId)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            }

            final DB_Common.GroupContactRecord group =
                    GroupStore.getInstance().findByGid(groupId);

            if (group != null && !group.isDeleted) {
                if (!ConversationStore.getInstance().isAdminOf(groupId, true)) {
                    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
                }
                return MocaMessageBuilder.sendEnableGroup(groupId, enabled);
            }

            return null;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
    }

    // Uploads a custom group picture. Requires admin rights, creates an
    // upload message with the custom-picture flag and queues it via
    // queueOutgoingMessage.
    @Override
    public synchronized MOCA_STATUS_CODE setGroupPicture(String groupId, String localPath) {
        // The picture goes through queueOutgoingMessage as a custom picture, which stores only the
        // session and starts a REST2 upload when online.
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(localPath)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        final DB_Common.GroupContactRecord group =
                GroupStore.getInstance().findByGid(groupId);
        if (group == null || group.isDeleted) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (!ConversationStore.getInstance().isAdminOf(groupId, true)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        final FtTransfer action = new FtTransfer("upload", localPath);
        action.customPicture = true;
        action.setFileName(FtFileUtils.getCustomPicGPath(groupId, false));
        action.setThumbnailUrls(groupId, group.groupName);

        final String nonce = queueOutgoingMessage(action, false);
        if (!TextUtils.isEmpty(nonce)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    // Sets the zoom scale for a video channel. Looks up the CallInfo by
    // channelId; returns failure if session not found or zoom fails.
    @Override
    public synchronized MOCA_STATUS_CODE setLocalRemoteZoomScale(String channelId, float zoomScale) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        // Zoom needs an existing stream for the channel, and its own result decides the status.
        final VideoStreamManager call = VideoStreamManager.findInstance(channelId);
        if (call == null || !call.setZoom(zoomScale)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    // Sends the given latitude and longitude to the server.
    @Override
    public synchronized MOCA_STATUS_CODE setLocation(String latitude, String longitude) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // The coordinates are passed to the builder's TURN details request.
        return MocaMessageBuilder.getTurnDetails(latitude, longitude);
    }

    // No-op.
    @Override
    public synchronized void setLogEnabled(boolean enabled) {
    }

    // Mutes or unmutes a status by adding or removing a local "mute_" status
    // record, then notifies about the muted contacts.
    @Override
    public synchronized MOCA_STATUS_CODE setMyStatusMute(final String statusId, boolean muted) {
        if (TextUtils.isEmpty(statusId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        final String entityId = "mute_" + statusId;
        final DB_Common.StatusRecord existing = ChannelMessageCache.getInstance().getBySid(entityId);

        // Muting inserts a placeholder record only if none exists, and unmuting deletes it if
        // present, so repeats change nothing. The muted list is reported 10 ms later in every
        // case.
        if (existing == null) {
            if (muted) {
                final DB_Common.StatusRecord newMute = new DB_Common.StatusRecord();
                newMute.statusId = entityId;
                newMute.statusEmail = "muteOn";
                newMute.statusDisplayName = "muteOn";
                newMute.statusMobileNo = statusId;
                newMute.direction = MOCA_DIRECTION_STATUS.None;
                newMute.myStatusType = MocaSettings.MOCA_MYSTATUS_TYPE.Text;
                newMute.statusLastEditTime = System.currentTimeMillis();
                ChannelMessageCache.getInstance().insert(newMute);
            }
        } else if (!muted) {
            ChannelMessageCache.getInstance().deleteBySid(entityId);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyMutedContacts();
            }
        }, 10L);

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    // ===== Network preference and flags =====

    // Sets the network preference flag.
    @Override
    public MOCA_STATUS_CODE setNetworkPreference(boolean wifi) {
        featureFlags.wifiPreferred = wifi;
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    // Sets whether the native WB canvas is used for drawing.
    @Override
    public synchronized void setNativeWBCanvas(boolean isNative) {
        initialized = isNative;
    }

    // Enables or disables pagination mode.
    @Override
    public void setPagination(boolean enabled) {
        paginationEnabled = enabled;
    }

    // ===== Profile management =====

    // Updates the user's display name. Validates length <= 64 chars, then
    // sends a UDN (Update Display Name) request.
    @Override
    public MOCA_STATUS_CODE setProfileDisplayName(final String displayName) {
        // Needs only ACTIVATED. An unchanged name returns OK without sending.
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (TextUtils.isEmpty(displayName) || displayName.length() > 64) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (account.avatarUrl.equals(displayName)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        return MocaMessageBuilder.sendUpdate(
                StringUtils.encodeParam("udn"),
                "selfdisplayname", displayName);
    }

    // Updates the user's presence status info and presence state.
    // Encodes the info text and presence enum (default Online if null) and
    // sends via MocaMessageBuilder.sendPublishPresence.
    @Override
    public synchronized MOCA_STATUS_CODE setProfileInfo(MOCA_USER_PRESENCE presenceType, String statusInfo) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // An empty info string is allowed; null or over 64 characters is not.
        if (statusInfo == null || statusInfo.length() > 64) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (presenceType == null) {
            presenceType = MOCA_USER_PRESENCE.Online;
        }

        final String encodedPresence = StringUtils.encode("" + presenceType);
        return MocaMessageBuilder.sendPublishPresence(StringUtils.encode(statusInfo), encodedPresence);
    }

    // Uploads a new profile picture. Same flow as setGroupPicture but for
    // the current user: creates an upload message with the custom-picture
    // flag and queues it for upload.
    @Override
    public synchronized MOCA_STATUS_CODE setProfilePicture(String localPath) {
        // The picture must be readable. It is queued as a custom picture addressed to this user.
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        if (TextUtils.isEmpty(localPath)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (!FtFileUtils.isReadableFile(localPath)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        final FtTransfer action = new FtTransfer("upload", localPath);
        action.customPicture = true;
        action.setFileName(FtFileUtils.getCustomPicPath(false));
        action.setUrls(account.getUserId(), account.avatarUrl);

        final String nonce = queueOutgoingMessage(action, false);
        if (!TextUtils.isEmpty(nonce)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    // Enables or disables read receipts for the current user. When the value
    // changes, it is stored on the account and in the UserTable.
    @Override
    public synchronized MOCA_STATUS_CODE setReadReceipts(boolean enabled) {
        // An unchanged value returns OK without touching the table.
        if (account.notifyEnabled == enabled) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        account.notifyEnabled = enabled;
        final ContentValues cv = new ContentValues();
        cv.put(UserTable.UserColumn.ReadReceipts.name(), enabled);
        UserTable.getInstance().update(cv, account.getUserId());

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    // Enables or disables the REST2 code path.
    @Override
    public synchronized void setRest2(boolean enabled) {
        rest2Enabled = enabled;
    }

    // Enables or disables the speakerphone. Uses the voice route while a
    // call channel exists, the default route otherwise.
    @Override
    public synchronized MOCA_STATUS_CODE setSpeakerphoneOn(boolean on) {
        // Uses the voice route while any channel exists and the default route otherwise. Without
        // an audio router it fails.
        if (sessionHelper != null) {
            if (SessionRegistry.channelCount() > 0) {
                sessionHelper.enableVoiceRoute(on);
            } else {
                sessionHelper.enableDefaultRoute(on);
            }
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    // Marks a message as starred (favourite) in the native SDK.
    @Override
    public synchronized MOCA_STATUS_CODE setStarMessage(String messageId) {
        // The bridge call returns no result, so OK only means the request was made.
        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
            if (TextUtils.isEmpty(messageId)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            }
            sdkInterface.StarredMessage(messageId, true);
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }
        return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
    }

    // Signals that the UI is ready; schedules a delayed task after 100 ms.
    @Override
    public MOCA_STATUS_CODE setUiReady() {
        // Refused while the periodic pass is marked as running.
        if (isPolling) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isCurrentUser(MocaImpl.defaultKey);
            }
        }, 100L);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    // ===== Video call management =====

    // Attaches a video listener to the call on the given channel:
    // - no video session and a listener: create one and start the video call.
    // - existing session: update it; with a listener and a session that is
    //   neither running nor started, show the video view.
    @Override
    public synchronized MOCA_STATUS_CODE setVideoListener(String channelId, OnMocaVideoListener videoListener) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        // Detaching (a null listener) does not need an available account.
        if (videoListener != null && !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        final CallInfo channel = SessionRegistry.openChannel(channelId);
        if (channel == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        VideoStreamManager session = VideoStreamManager.findInstance(channelId);

        // No existing session and listener provided — start new video call
        if (session == null && videoListener != null) {
            session = VideoStreamManager.getOrCreate(channel.hasVideo(), channelId);
            session.setDirection(channel.sdpDirection);
            session.setListener(videoListener);
            // Preview mode is on while the channel is not yet active.
            createVideoStream(channelId, channel.hasVideo(), !channel.isActive());
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        // Update existing session with listener or reset
        if (session != null) {
            session.setDirection(channel.sdpDirection);
            session.setListener(videoListener);

            if (videoListener != null && !session.isCameraRunning() && !session.hasStarted()) {
                session.showVideoView();
                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            }
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    // Sets the video quality. Accepts "720p", "480p", "240p" or "120p" and
    // passes it to the native SDK immediately.
    @Override
    public synchronized MOCA_STATUS_CODE setVideoQuality(String quality) {
        // Case-insensitive: "720P" is stored as "720p". The value becomes the default that
        // configureVideo applies to non-group calls.
        if (TextUtils.isEmpty(quality)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        final String q = quality.toLowerCase();
        switch (q) {
            case "720p":
            case "480p":
            case "240p":
            case "120p":
                break;
            default:
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        defaultVideoQuality = q;
        sdkInterface.SetVideoQuality(q);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    // Enables or disables voicemail deposit via MocaMessageBuilder.
    @Override
    public synchronized MOCA_STATUS_CODE setVoicemailDepositEnabled(boolean enabled) {
        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
            return MocaMessageBuilder.sendDepositVoicemail(enabled);
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
    }

    // Sets or clears a custom voicemail greeting. Validates login, sets the
    // mood field, then delegates to MocaMessageBuilder.sendVoicemailGreeting.
    @Override
    public synchronized MOCA_STATUS_CODE setVoicemailGreeting(boolean custom, String customGreeting) {
        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
            if (custom) {
                // The greeting path is kept in account.mood, which startUpload() reads later.
                account.mood = customGreeting;
            } else {
                account.mood = "";
            }
            return MocaMessageBuilder.sendVoicemailGreeting(custom);
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
    }

    // Marks a voicemail as read. Validates login, then delegates to
    // MocaMessageBuilder.sendVisualVoicemailStatus("read", ...).
    @Override
    public synchronized MOCA_STATUS_CODE setVoicemailRead(String voicemailId, boolean isRead) {
        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
            return MocaMessageBuilder.sendVisualVoicemailStatus("read", voicemailId, isRead);
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
    }

    // ===== Whiteboard =====

    // Starts a group white-board session. Uses the group id itself when a
    // call channel exists for it, otherwise MocaWbSession.GUID(groupId, "").
    // The session id is appended to outPayload only if it is still empty.
    @Override
    public synchronized MOCA_STATUS_CODE startGroupWb(String groupId, StringBuffer outPayload) {
        final boolean inConversation = SessionRegistry.openChannel(groupId) != null;

        String channelId;
        if (inConversation) {
            channelId = groupId;
        } else {
            channelId = MocaSettings.MocaWbSession.GUID(groupId, "");
        }

        // With preconditions on, joinWhiteboard requires subscription, activation and non-empty
        // ids.
        final MOCA_STATUS_CODE result = joinWhiteboard(true, true, groupId, channelId);
        if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK && outPayload.length() == 0) {
            outPayload.append(channelId);
        }

        return result;
    }

    // Starts a 1:1 white-board session. Generates a GUID from the userId
    // using MocaWbSession.GUID("", userId) and delegates to joinWhiteboard.
    @Override
    public synchronized MOCA_STATUS_CODE startWb(String userId, StringBuffer outPayload) {
        // The channel id comes from the user id alone, and is appended only when the join
        // succeeds.
        final String channelId = MocaSettings.MocaWbSession.GUID("", userId);

        final MOCA_STATUS_CODE result = joinWhiteboard(true, false, userId, channelId);
        if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            outPayload.append(channelId);
        }

        return result;
    }


    @Override
    public synchronized MOCA_STATUS_CODE switchDevice(final String callId, final String deviceId) {

        // Transfers an active, non-idle call to another of this user's devices, found by id, which
        // must have a key. On success the transfer is recorded as selected, MO1TX, titled with the
        // device name.
        if (!isSubscribed(MocaSettings.MOCA_FEATURE.SwitchDevice)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;
        }

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        if (TextUtils.isEmpty(callId) || TextUtils.isEmpty(deviceId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        final MOCA_DEVICE_INFO device = account.findDevice(deviceId);

        if (device == null || TextUtils.isEmpty(device.deviceKey)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        CallInfo session = SessionRegistry.openChannel(callId);

        if (session == null || !session.isActive() || session.isIdle()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        MOCA_STATUS_CODE result = MocaMessageBuilder.sendCallTransfer(true, session, device.name, device.deviceKey);

        if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK) {

            session.transfer = new MocaCommon.ContactRecord();
            session.transfer.selected = true;
            session.transfer.url = "self";
            session.transfer.title = device.name;
            session.transfer.name = callId;
            session.transfer.subtitle = "MO1TX";
        }

        return result;
    }

    /**
     * Switches to a stored account. It clears the registered-out flag, saves the account's
     * registration and runs initialize() again 10 ms later; initialize() refuses unless the state
     * is IDLING.
     */
    @Override
    public synchronized MOCA_STATUS_CODE switchUser(String userId) {

        if (!TextUtils.isEmpty(userId)) {

            DB_Common.AccountRecord record = UserTable.getInstance().getByUsername(userId);

            if (record != null) {

                this.active = false;
                PrefsStore.putBoolean("mocatsreguout", false);

                saveRegistration(record.udid, record.accountId);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initialize(listener);
                    }
                }, 10);

                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            }
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    @Override
    public synchronized MOCA_STATUS_CODE synchronizeAll(boolean b) {
        // b true requests a full contact sync, since isEmpty is false; b false pushes the local
        // lists.
        return reportStatus(false, b);
    }

    @Override
    public synchronized MOCA_STATUS_CODE synchronizeContacts(boolean b) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    @Override
    public synchronized MOCA_STATUS_CODE uccAcceptWBSession(String cLog, String wid) {
        // cLog is the message text for accept. Reject passes it too, but the delete path sends the
        // display name instead.
        return sendWbSetup(wid, cLog, "accept");
    }

    @Override
    public synchronized MOCA_STATUS_CODE uccEndWBSession(String wid) {
        return sendWbSetup(wid, null, "end");
    }

    /**
     * Queues a meeting whiteboard join for an active channel, labelled with the meeting id.
     */
    @Override
    public synchronized MOCA_STATUS_CODE uccMeetingJoinWB(String meetingId) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        CallInfo channel = SessionRegistry.openChannel(meetingId);

        if (channel == null || !channel.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        RequestTask request = RequestBuilder.buildRequest(RequestType.MeetingWbJoin, meetingId,
                channel.getCallId(), "EMPTY");
        request.label = meetingId;

        boolean queued = RequestQueue.getInstance().enqueue(request);

        if (queued) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    /**
     * Same as the join, with a leave request.
     */
    @Override
    public MOCA_STATUS_CODE uccMeetingLeaveWB(String meetingId) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        CallInfo channel = SessionRegistry.openChannel(meetingId);

        if (channel == null || !channel.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        RequestTask request = RequestBuilder.buildRequest(RequestType.MeetingWbLeave, meetingId,
                channel.getCallId(), "EMPTY");
        request.label = meetingId;

        boolean queued = RequestQueue.getInstance().enqueue(request);

        if (queued) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    @Override
    public synchronized MOCA_STATUS_CODE uccRejectWBSession(String cLog, String wid) {
        return sendWbSetup(wid, cLog, "reject");
    }

    /**
     * Creates the channel's whiteboard controller on first use, with the shared context cast to
     * Activity, then attaches the panel and shows it.
     */
    @Override
    public synchronized MOCA_STATUS_CODE uccSetMeetingWBInterface(String meetingId, Panel listener) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        CallInfo channel = SessionRegistry.openChannel(meetingId);

        if (channel == null || !channel.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (channel.mediaSession == null) {
            channel.mediaSession = new WhiteboardController((Activity) context, channel.getCallId(), "conf");
        }

        if (channel.mediaSession != null) {
            channel.mediaSession.initialize(listener);
            channel.mediaSession.setWhiteboardVisible(true);
        }
        else {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public synchronized MOCA_STATUS_CODE uccSetWBInterface(String wbId, Panel listener) {

        if (TextUtils.isEmpty(wbId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // The binding lookup runs before the state check; a missing binding fails once the state
        // is ACTIVATED.
        Session binding = SessionRegistry.findBinding(wbId, null);

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        if (binding == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (binding.listener == null) {
            binding.listener = new WhiteboardController((Activity) context, binding.getRemoteId(), binding.getDisplayName());
        }

        if (binding.listener != null) {
            binding.listener.initialize(listener);
            binding.listener.setWhiteboardVisible(true);
        }
        else {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * Generates the whiteboard id and appends it before anything can fail. The binding is created
     * and closed, and a setup-init request is queued under that label.
     */
    @Override
    public synchronized MOCA_STATUS_CODE uccSetupWBSession(String clog, StringBuffer sessionId, String compact) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        if (TextUtils.isEmpty(clog)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (TextUtils.isEmpty(compact)) {
            compact = "";
        }

        String wid = StringUtils.generateId();

        sessionId.append(wid);

        Session binding = SessionRegistry.getOrCreateBinding(wid, null, compact, clog);

        if (binding == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        binding.close();

        RequestTask request = RequestBuilder.buildRequest(RequestType.WbSetupInit, compact, clog);

        request.label = wid;

        final boolean queued = RequestQueue.getInstance().enqueue(request);

        if (queued) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    /**
     * Unblocking needs activation, and this user cannot unblock itself.
     */
    @Override
    public synchronized MOCA_STATUS_CODE unblockContact(String recipientId) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        if (TextUtils.isEmpty(recipientId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (isCurrentUser(recipientId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        return MocaMessageBuilder.sendBlockContact(recipientId, false);
    }

    /**
     * Stops status tasks and ends every call before checking anything else. With an available
     * account in REGISTER_PENDING or ACTIVATED, it unregisters on the bridge. On success guests
     * are reset, which clears the stored login, and regular users have their row marked UnRegister
     * with the password cleared.
     */
    @Override
    public synchronized MOCA_STATUS_CODE unregister(int registrationId) {

        // Halt the tasks
        StatusDispatcher.stopAll();

        endActiveCalls("unreg");

        if (!account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        switch (state) {

        case MOCA_STATE_REGISTER_PENDING:

        case MOCA_STATE_ACTIVATED:

            boolean unregistered = sdkInterface.UnRegisterAccount(account.getUserId(), registrationId + "");

            if (unregistered) {

                account.loggedIn = true;

                if (account.guest.isOn) {
                    account.guest.unregisterOn = true;
                    reset();
                }
                else {
                    ContentValues values = new ContentValues();
                    values.put(UserTable.UserColumn.Time.name(), System.currentTimeMillis());
                    values.put(UserTable.UserColumn.State.name(), MocaCommon.RegistrationState.UnRegister.ordinal());
                    values.put(UserTable.UserColumn.Password.name(), "");

                    UserTable.getInstance().update(values, account.getUserId());
                }

                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            }

            break;

        default:
            break;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    @Override
    public void updateBroadcastReceiver(Intent intent) {

        // Re-applies the audio route on headset, noisy-audio, Bluetooth and SCO events, with the
        // speaker off: the voice route during calls and the default route otherwise. Becoming
        // noisy always picks the voice route.
        String action = intent.getAction();

        if (TextUtils.isEmpty(action))
            return;

        switch (action) {

            case Intent.ACTION_HEADSET_PLUG:

                // -1 when the extra is missing, which changes nothing.
                int state = intent.getIntExtra("state",-1);

                switch (state) {
                    case 0: // Removed
                    case 1: // Inserted
                        if (sessionHelper == null) {
                            break;
                        }
                        if (SessionRegistry.hasChannels()) {
                            sessionHelper.enableVoiceRoute(false);
                        }
                        else {
                            sessionHelper.enableDefaultRoute(false);
                        }
                        break;
                }

                break;

            case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                if (sessionHelper != null) {
                    sessionHelper.enableVoiceRoute(false);
                }
                break;

            case BluetoothAdapter.ACTION_STATE_CHANGED:
            case AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED:

                if (sessionHelper == null) {
                    break;
                }
                if (SessionRegistry.hasChannels()) {
                    sessionHelper.enableVoiceRoute(false);
                }
                else {
                    sessionHelper.enableDefaultRoute(false);
                }
                break;

        }
    }

    @Override
    public synchronized MOCA_STATUS_CODE updateCallForward(String setting, String forwardTo,
                                                           Map<String, String> excludedIds) {

        // Call-forward settings and excluded ids go to the builder unchanged once activated.
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED|| !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        return MocaMessageBuilder.sendCallForwardSettings(setting, forwardTo, excludedIds);
    }

    /**
     * Needs a source id that is not this user, and a display name or a phone number. The name is
     * limited to 64 characters. Null email, phone and target become empty, and the name is
     * formatted before sending.
     */
    @Override
    public synchronized MOCA_STATUS_CODE updateContact(String targetId, String sourceId, String displayName,
                                                       String email, String phoneNumber) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED|| !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        if (TextUtils.isEmpty(sourceId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (displayName != null && displayName.length() > 64) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (isCurrentUser(sourceId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (TextUtils.isEmpty(displayName) && TextUtils.isEmpty(phoneNumber)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (phoneNumber == null) {
            phoneNumber = "";
        }

        if (email == null) {
            email = "";
        }

        targetId = (targetId == null) ? "" : targetId;

        return MocaMessageBuilder.sendUpdateContact(targetId, sourceId, StringUtils.formatName(displayName),
                email, phoneNumber);
    }

    @Override
    public void updateContext(Context appContext) {
        // Replaces the shared context for every instance.
        context = appContext;
    }

    /**
     * Refuses to repeat the current reaction: a stored Like blocks another like, and a stored
     * Dislike another dislike.
     */
    @Override
    public synchronized MOCA_STATUS_CODE updateLikesForMyStatus(String cId, boolean like) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED|| !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        HashMap<String, List<DB_Common.StatusMoreInfoRecord>> rData = MyStatusMoreInfoTable.getInstance().getBySid(cId);

        if (rData != null && rData.size() != 0) {

            List<DB_Common.StatusMoreInfoRecord> detailData = rData.get(cId);

            if (detailData != null && detailData.size() != 0) {

                for (DB_Common.StatusMoreInfoRecord rRecord : detailData) {

                    switch (rRecord.moreInfoType) {

                        case Like:
                            if (like) {
                                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
                            }
                            break;

                        case Dislike:
                            if (!like) {
                                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
                            }
                            break;
                    }
                }
            }
        }

        return MocaMessageBuilder.sendMyStatusLikes(cId, like);
    }

    /**
     * Maps create, update, delete and cancel to 0 to 3. Create and update need valid info with a
     * start time, cancel needs a cancellable meeting, and unknown types fail. The original type
     * string is what is sent.
     */
    @Override
    public synchronized MOCA_STATUS_CODE updateMeeting(String type, MOCA_SCHEDULE_MEETING info) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED|| !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        if (!featureFlags.meetingEnabled) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        if (info == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        int value = -1;

        switch (type) {

            case "create":
                value = 0;
                break;

            case "update":
                value = 1;
                break;

            case "delete":
                value = 2;
                break;

            case "cancel":
                value = 3;
                break;

            default:
                break;
        }

        switch (value) {

            case 0:
            case 1:
                if (!info.isValid() || !info.hasStartTime()) {
                    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
                }
                break;

            case 2:
                break;

            case 3:
                if (!info.isCancellable()) {
                    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
                }
                break;

            default:
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        return MocaMessageBuilder.sendMeetingRequest(type, info);
    }

    /**
     * Creates a status under a new id, which is appended to buffer and expires one day after now.
     * Text is sent directly, while image and video files are uploaded as status transfers. The
     * record is stored locally as Sending or UiFailed either way.
     */
    @Override
    public synchronized MOCA_STATUS_CODE updateMyStatus(MocaSettings.MOCA_MYSTATUS_TYPE mediaType, String body,
                                                        String format, StringBuffer buffer) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED|| !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        if (mediaType == null || mediaType == MocaSettings.MOCA_MYSTATUS_TYPE.None) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if ((mediaType == MocaSettings.MOCA_MYSTATUS_TYPE.Image || mediaType == MocaSettings.MOCA_MYSTATUS_TYPE.Video)
                    && !FtFileUtils.isReadableFile(body)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        final String id = StringUtils.generateId();

        buffer.append(id);

        DB_Common.StatusRecord record = new DB_Common.StatusRecord();

        record.statusId = buffer.toString();
        record.statusMobileNo = account.getUserId();
        record.statusDisplayName = format;
        record.statusEmail = body;
        record.myStatusType = mediaType;
        record.statusReadTime = System.currentTimeMillis();
        // statusUrl holds the lifetime in ms as text. It becomes the upload's saved path, from
        // which queueOutgoingMessage derives the share expiry.
        record.statusUrl = DB_Common.StatusRecord.getOneDayMillis() + "";
        record.statusExpireTime = record.statusReadTime + DB_Common.StatusRecord.getOneDayMillis();

        MOCA_STATUS_CODE result = MOCA_STATUS_CODE.MOCA_STATUS_OK;

        if (mediaType == MocaSettings.MOCA_MYSTATUS_TYPE.Text) {

            result = MocaMessageBuilder.sendMyStatus(buffer.toString(), mediaType, body, format);

            if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                record.direction = MOCA_DIRECTION_STATUS.Sending;
            }
            else {
                record.direction = MOCA_DIRECTION_STATUS.UiFailed;
            }
        }
        else {

            File file = new File(body);

            record.statusPicture = FtFileUtils.getFileName(file.toString());
            record.statusDeviceName = file.getAbsolutePath();
            record.statusTime = file.length();

            FtTransfer ftTransfer = new FtTransfer("upload", record.statusDeviceName);

            ftTransfer.setUrls(account.getUserId(), account.avatarUrl);
            ftTransfer.setSavedPath(record.statusUrl);
            ftTransfer.setItemId(record.statusId);
            ftTransfer.myStatus = true; // this upload is a status update

            final String requestId = queueOutgoingMessage(ftTransfer, false);

            if (!TextUtils.isEmpty(requestId)) {
                record.direction = MOCA_DIRECTION_STATUS.Sending;
                result = MOCA_STATUS_CODE.MOCA_STATUS_OK;
            }
            else {
                result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
                record.direction = MOCA_DIRECTION_STATUS.UiFailed;
            }
        }

        ChannelMessageCache.getInstance().insert(record);

        return result;
    }

    @Override
    public synchronized MOCA_STATUS_CODE updateMyStatusPrivacy(MocaSettings.MOCA_PRIVACY_TYPE privacy,
                                                               List<String> enableContactList) {

        // After the state check this always returns OPERATION_FAILED.
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED|| !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    @Override
    public synchronized MocaSettings.MOCA_NOTIFICATIONS updateNotifications(MocaSettings.MOCA_NOTIFICATIONS settings) {

        MocaSettings.MOCA_NOTIFICATIONS updated = null;

        // Any target other than Contact, Group or Default gives null.
        switch (settings.type) {

            case Contact:
                updated = saveNotificationSettings(settings, settings.type, settings.rMobile);
                break;

            case Group:
                updated = saveNotificationSettings(settings, settings.type, settings.gid);
                break;

            case Default:
                updated = saveNotificationSettings(settings, settings.type, null);
                break;

            default:
                break;
        }

        return updated;
    }

    @Override
    public synchronized void updatePermissions() {

        // Re-checks only permissions not yet granted. A new audio grant reopens the recorder.
        if (!hasStoragePermission) {
            if (PermissionUtils.hasPermissions(PermissionUtils.Permission.WRITE_EXTERNAL_STORAGE)) {
                updateStoragePermission();
            }
        }

        if (!hasRecordAudioPermission) {
            if (PermissionUtils.hasPermissions(PermissionUtils.Permission.RECORD_AUDIO)) {
                hasRecordAudioPermission = true;
                if (audioRecorder != null) {
                    audioRecorder.reopen();
                }
            }
        }

        if (!contactsPermissionGranted) {
            if (PermissionUtils.hasPermissions(PermissionUtils.Permission.READ_CONTACTS)) {
                contactsPermissionGranted = true;
            }
        }
    }

    @Override
    public synchronized MOCA_STATUS_CODE updatePrivacy(MocaSettings.MOCA_PRIVACY settings) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED|| !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        if (settings == null || !settings.isValid()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // The settings are stored on the account before the send, whatever the send returns.
        account.privacy.set(settings);

        return MocaMessageBuilder.sendPrivacySettings(settings);
    }

    @Override
    public synchronized MOCA_STATUS_CODE updateRecording(String callId, String recordingId, String action,
                                                         String tag) {

        // A state failure here returns OPERATION_FAILED rather than INVALID_STATE.
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED|| !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // Any action containing "delete" anywhere in it deletes by recordingId alone, and callId and
        // tag are not sent.
        if (action.contains("delete")) {
            return MocaMessageBuilder.sendDeleteRecording(recordingId);
        }
        else {
            return MocaMessageBuilder.sendRecordingAction(callId, recordingId, action, tag);
        }
    }

    @Override
    public synchronized MOCA_STATUS_CODE updateViewCountForMyStatus(String cId) {

        // Needs a status id before the view-count update is requested.
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED|| !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        if (TextUtils.isEmpty(cId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        return MocaMessageBuilder.sendMyStatusGetUpdate(cId);
    }
}
