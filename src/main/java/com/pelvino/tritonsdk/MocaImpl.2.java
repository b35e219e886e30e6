package com.pelvino.tritonsdk;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Moca SDK Internal Implementation
 */
final class MocaImpl extends Moca
{
    private static final String TAG;
    /**
     * Preference keys; renaming either one orphans the registration values saved by earlier runs.
     */
    private static final String SAVEDLOGIN_TAG = "mocatsregu";
    private static final String SAVEDREGID_TAG = "mocatsreguid";
    protected static MocaSDKInterface sdkInterface;

    protected OnMocaListener listener = null;
    private boolean hasStoragePermission = false;
    private final String instanceTag;
    private String cachedText;

    private MocaAudioRecorderImpl audioRecorder;
    private MocaAudioPlayerImpl audioPlayer;
    private MocaVideoCB videoCallback;
    public AudioRouter sessionHelper;


    /**
     * These are static, so static helpers such as showToast, isCurrentUser and parsePushData can
     * read them without an instance, and every instance shares them.
     */
    protected static MocaImplCB callback;
    protected static MOCA_STATE state;
    protected static MocaCommon.UserProfile account;
    protected static MocaSettings.ProfileDetail profileDetail;
    protected static String currentUser;
    private static boolean isRestored;
    protected static boolean initialized;
    protected static Context context;
    protected static Handler handler;
    protected static String activeUser;
    protected static String clientVersionName;

    protected static MocaEngineState featureFlags;
    protected MOCA_SCHEDULE_MEETING scheduledMeeting;

    protected static String defaultKey;
    protected static boolean paginationEnabled;
    protected static boolean rest2Enabled;
    protected static String appDataDir;
    protected static String appName;


    private void releaseResources()
    {
    }


    // Check and save storage permissions from GUI
    private void updateStoragePermission()
    {
        hasStoragePermission =
                PermissionUtils.hasPermissions(PermissionUtils.Permission.WRITE_EXTERNAL_STORAGE);
        FileUtils.init(appName, appDataDir);
    }


    // Load and initialize external library files (SQLCipher)
    private void loadNativeLibrary()
    {
        long start = System.currentTimeMillis();
        long size = -2;
        int version = -1;
        // The static isRestored flag makes the load run once per process. Later calls only log,
        // with version -1 and size -2.
        if (!isRestored) {
            isRestored = true;
            String filebase = context.getFilesDir().getAbsolutePath();
            boolean restore = DllLoader.loadDll(context, filebase, "Xobo");
            // Version 1 means DllLoader loaded the library. Otherwise the system loader is tried,
            // and it throws if the library can't be found.
            version = (restore) ? 1 : 0;
            if (version != 1) System.loadLibrary("Xobo");
            // From here on, start holds the elapsed load time rather than a timestamp.
            start = System.currentTimeMillis() - start;
            size = FileUtils.fileLength(filebase + "/" + "lib" + "Xobo" + ".so");
            // SQLCipher's libraries must be loaded before any encrypted database is opened.
            SQLiteDatabase.loadLibs(context);
        }
        Log.v(TAG,"loadLib "+version+", loadDuration:"+start+", fileSize:"+size);
    }


    // Clear stored registration info
    private void clearRegistration()
    {
        PrefsStore.remove(SAVEDLOGIN_TAG);
        PrefsStore.remove("dablastm");
        ImModel.setLastTime(-2L);
        // These keys are derived from the user id, so account must still be set when this runs.
        PrefsStore.remove(account.getUserId());
        PrefsStore.remove("fstlgnat"+account.getUserId());
        PrefsStore.remove("lstlgnat"+account.getUserId());
    }


    // Load SDK registration info
    private String getSavedRegistration()
    {
        // Returns null when nothing was saved.
        return PrefsStore.getString(SAVEDLOGIN_TAG, null);
    }


    // Save SDK registration info
    private void saveRegistration(String id, String value)
    {
        PrefsStore.putString(SAVEDLOGIN_TAG, value);
        PrefsStore.putString(SAVEDREGID_TAG, id);
    }


    // Release active calls and channels
    private void endActiveCalls(String reason)
    {
        List<String> channelList = CallRegistry.listChannelIds();
        // The call is looked up before cleanupCall so its suppressed flag can still be read
        // afterwards. Suppressed calls end as conferences; others end as plain calls with an empty
        // reason.
        for (String iid : channelList) {
            CallInfo call = CallRegistry.findChannel(iid);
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
        String id = PrefsStore.getString(SAVEDREGID_TAG, null);
        // If no id was saved, the device identifier is used. It is stored only when non-empty, so
        // an empty result is tried again on the next call.
        if (TextUtils.isEmpty(id)) {
            id = MocaValueParser.deviceIdentifier(context);
            if (!TextUtils.isEmpty(id))PrefsStore.putString(SAVEDREGID_TAG, id);
        }
        return id;
    }


    // Decode the payload of a push notification
    public static String parsePushData(String payload, String type)
    {
        String result = null;
        try {
            // type must be non-null. Any exception, including a null type, makes the method return
            // null, so null covers both "nothing to parse" and failure.
            if (type.equals("pstncall")) {
                result = MocaValueParser.parsePstnCall(payload);
            } else {
                if (payload.startsWith("MessageTooBig")) return null;
                if (payload.startsWith("compressed")) {
                    // replace removes every occurrence, not only the prefix. For example,
                    // "compressedXYZ" becomes "XYZ".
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
        if (!transfer.isValid()) return null;
        String fileId;
        boolean queued;
        // Pending files and status posts keep their existing item id; every other transfer gets a
        // new key.
        if (pendingFile || transfer.myStatus) {
            fileId = transfer.getItemId();
        } else {
            fileId = MocaValueParser.newKey();
        }
        if (account.isAvailable()) {
            // With rest2 no media-key request is sent. Otherwise the transfer is queued only if
            // that request returns OK.
            if (rest2Enabled) {
                queued = true;
            } else {
                MOCA_STATUS_CODE code;
                if (transfer.isDocShare()) {
                    code = RequestSender.sendMediaKeyRequest(true, fileId, transfer.getDocShareId());
                } else {
                    code = RequestSender.sendMediaKeyRequest(false, fileId, "");
                }
                queued = (code == MOCA_STATUS_CODE.MOCA_STATUS_OK);
            }
            // A pending file already has its rows, so it only re-registers the session if missing
            // and returns before any row is inserted.
            if (pendingFile) {
                if (CallRegistry.findSession(fileId, false) == null) {
                    transfer.setTimestamp(System.currentTimeMillis());
                    CallRegistry.storeSession(transfer);
                }
                if (rest2Enabled) startFileTransfer(fileId, transfer);
                return fileId;
            }
        } else {
            // When the account is unavailable, the transfer is always queued and its rows are
            // stored with Queued status.
            queued = true;
        }
        if (queued) {
            transfer.setItemId(fileId);
            transfer.detectImType();
            transfer.setTimestamp(System.currentTimeMillis());
            CallRegistry.storeSession(transfer);
            // Custom pictures get a session but no message or share row.
            if (transfer.customPicture) {
                if (rest2Enabled && account.isAvailable()) startFileTransfer(fileId, transfer);
                return fileId; // return, don't insert share row
            }
            // Status posts get a share row but no message row.
            if (!transfer.myStatus) {
                DB_Common.ImRecord message = new DB_Common.ImRecord();
                message.imId = fileId;
                message.mobileno = transfer.getPreviewUrl(true);
                message.gid = transfer.getThumbnailUrl(true);
                message.message = MocaValueParser.encodeForMessage(transfer.getFilePath());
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
            // shareCreatedAt is compared with the current time in runPeriodicTasks to decide
            // expiry. Example: timestamp 10000 plus a suffix of 5000 gives 15000.
            if (transfer.myStatus && (!TextUtils.isEmpty(share.shareNote))) {
                share.shareCreatedAt = transfer.getTimestamp() +
                        MocaValueParser.durationSuffix(share.shareNote, -1L);
            }
            FileMessageStore.getInstance().insert(share);
            // The "queued" callback is only posted for an offline, non-status transfer. shareOwner
            // being non-empty selects the group callback.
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
        // This runs 50 ms later on the handler, so authToken and restBaseUrl are read at run time,
        // not at call time.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.startFtHandler();
                transfer.setItemId(fileId);
                transfer.setContentId(account.authToken);
                // The script name is appended directly, so restBaseUrl must already end with a
                // separator.
                String uploadUrl = account.restBaseUrl +
                        (transfer.isDocShare() ? "UploadPresentation.php" : "UploadFile.php");
                transfer.setMediaId(uploadUrl);
                TransferQueue.enqueue(transfer);
                CallRegistry.recordResend(null, "ft_start", fileId);
                // The Url column is updated only when a share row exists. Custom pictures have
                // none.
                if (FileMessageStore.getInstance().getByFileId(fileId) != null) {
                    ContentValues row = new ContentValues();
                    row.put(FileMessageStore.FileColumn.Url.name(), transfer.getMediaId());
                    FileMessageStore.getInstance().update(row, fileId);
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
        MOCA_IM im = new MOCA_IM(message, true);
        DB_Common.ShareRecord share = FileMessageStore.getInstance().getByFileId(im.imId);
        // Returns quietly when the share row is gone.
        if (share == null) return;
        im.fileInfo = new MOCA_FILE_INFO(share);
        FtTransfer ftInfo = new FtTransfer("upload", im.fileInfo.path);
        ftInfo.setItemId(share.shareId);
        // The group id or the receiver goes into both URL fields. queueOutgoingMessage later reads
        // these back as shareOwner and shareName.
        if (!TextUtils.isEmpty(message.gid)) {
            ftInfo.setThumbnailUrls(message.gid, message.gid);
        } else {
            ftInfo.setUrls(message.mobileno, message.mobileno);
        }
        if (im.type == MOCA_IM_TYPE.DocShare) {
            ftInfo.setDocShare(FileUtils.getFileExtension(im.fileInfo.name));
        }
        ftInfo.detectImType();
        ftInfo.setFileSize(im.fileInfo.size);
        // Passing pendingFile true reuses share.shareId and skips inserting new rows.
        queueOutgoingMessage(ftInfo, true);
    }


    // Join the items into a comma-separated string
    private String joinStrings(List<String> items)
    {
        StringBuilder builder = new StringBuilder();
        // Example: ["a","b"] gives "a,b", and an empty list gives "". Commas inside items are not
        // escaped, and null items become "null".
        for (String curval : items) builder.append(curval).append(",");
        if (builder.length()!=0) builder.deleteCharAt(builder.length()-1);
        return builder.toString();
    }


    // Notify the listener that a message or media item was read
    private void notifyMessageRead(final String status, final boolean pager,
        final String group, final String receiver)
    {
        // Posted to the handler so the listener is always called on the handler's thread.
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
        // Activation is checked first, so NOT_ACTIVATED takes precedence over every other failure.
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || (!account.isAvailable())) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        if (TextUtils.isEmpty(receiver)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        // mime must be non-null. Video needs both microphone and camera permission, audio needs
        // only the microphone, and any other type needs neither.
        if (mime.contains("video")) {
            if (!PermissionUtils.hasPermissions(PermissionUtils.Permission.RECORD_AUDIO,
                PermissionUtils.Permission.CAMERA)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            }
        } else if (mime.contains("audio") &&
                (!PermissionUtils.hasPermissions(PermissionUtils.Permission.RECORD_AUDIO))) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        if (!CallRegistry.isReadyFor(action)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        if (ContactStore.getInstance().isUnavailable(receiver)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }


    // Resend an IM from the database table
    private MOCA_STATUS_CODE sendStoredMessage(final boolean forcePending, final String imId,
                                               StringBuffer tag)
    {
        final DB_Common.ImRecord record = MessageStore.getInstance().getByImId(imId);
        if (record == null) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        String text;
        // Compressed bodies are decoded before resending, because the send methods take plain
        // text.
        if (record.isCompressed) {
            text = MocaValueParser.decodeImBody(false, record.message);
        } else {
            text = record.message;
        }
        MOCA_STATUS_CODE status;
        if (!TextUtils.isEmpty(record.gid)) {
            status = sendGroupIM(text, record.gid, record.imTag, tag);
        } else {
            status = sendIM(text, record.mobileno, record.imTag, tag);
        }
        // The stored row is only touched after the send succeeds.
        if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) return status;

        if (forcePending) {
            long now = System.currentTimeMillis();
            DB_Common.ImRecord cached = RecentStore.getInstance().getByImId(imId);
            if (cached != null) {
                // The time is bumped only when the cached row is more than 1 s old. Example:
                // cached 5000 and now 5800 means no update.
                if (now - cached.time > 1000) {
                    ContentValues row = new ContentValues();
                    row.put(MessageStore.MessageColumn.Time.name(), now);
                    MessageStore.getInstance().update(row, imId);
                }
            }
            // After 100 ms, "sending" is reported unless the recent row already shows Sent by
            // then.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    long now = System.currentTimeMillis();
                    DB_Common.ImRecord cached = RecentStore.getInstance().getByImId(imId);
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
            // Without forcePending, the original row is deleted and the listener is told of a
            // delete.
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
        if (TextUtils.isEmpty(msg)) return;
        try {
            // context is expected to be an Activity. Any other type makes the cast throw, and the
            // catch drops the toast.
            if (context == null || ((Activity) context).isFinishing()
                    || ((Activity) context).isDestroyed() ) return;
            // Toasts must be shown on the main looper, so calls from other threads are posted to
            // the handler.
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
        if (enableMedia) {
            // The player is created first because the recorder is built with it.
            audioPlayer = new MocaAudioPlayerImpl();
            audioRecorder = new MocaAudioRecorderImpl(context, audioPlayer);
            videoCallback = VideoStreamManager.getCallback();
            sdkInterface.SetInterfaceObjects(audioRecorder,audioPlayer,videoCallback);
            VideoStreamManager.setContext(context);
            VideoStreamManager.setHandler(handler);
        } else {
            // Destructor runs before the references are cleared.
            sdkInterface.Destructor();
            audioRecorder = null;
            audioPlayer = null;
            videoCallback = null;
        }
    }


    // Accept or decline a whiteboard invitation
    private synchronized MOCA_STATUS_CODE sendWbSetup(String uuid, String message, String action)
    {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED) return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        CallSession session = CallRegistry.findWbSession(uuid, null);
        if (session == null) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        RequestTask task;
        // Any action other than "accept" (case-insensitive) sends a delete, which carries the
        // display name instead of message.
        if (action.equalsIgnoreCase("accept")) {
            task = RequestBuilder.buildRequest(RequestType.WbSetupAccept, session.getRemoteId(), message);
        } else {
            task = RequestBuilder.buildRequest(RequestType.WbSetupDelete, session.getRemoteId(), session.displayName);
        }
        // The label lets the queued task be matched back to its whiteboard uuid.
        task.label = uuid;
        return RequestQueue.getInstance().enqueue(task) ?
                MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }


    // Start running periodic tasks, such as disappearing messages
    private boolean isPolling;
    private final Runnable imTask;
    boolean autoDeleteRun;
    private void runPeriodicTasks(boolean onReset)
    {
        if (isPolling) return;
        // isPolling is set before the guest check, so for guests later calls also return at once
        // until isPolling is cleared.
        isPolling = true;

        if (account.guest.isOn) return;
        // Disappearing message support
        if (onReset) {
            long now = System.currentTimeMillis();
            List<DB_Common.ShareRecord> expiredShares = FileMessageStore.getInstance().getExpiring();
            if (expiredShares != null && expiredShares.size() != 0) for (DB_Common.ShareRecord record : expiredShares) {
                // Delete requests stop as soon as the engine is no longer both connected and
                // registered.
                if (!(featureFlags.connected && featureFlags.registered)) break;
                // Enabled doc shares are deleted regardless of time. Status posts and selected
                // shares are skipped.
                if ( (record.shareEnabled && record.isDocShare()) || (now >= record.shareCreatedAt &&
                        record.shareType != MocaCommon.ContentKind.MyStatus && (!record.shareSelected))) {
                    RequestSender.sendDeleteIm(record.shareId, record.shareName, record.shareOwner,
                            record.shareEnabled);
                }
            }
            List<DB_Common.ImRecord> expiredImRecords = MessageStore.getInstance().getExpirableMessages();
            for (DB_Common.ImRecord record : expiredImRecords) {
                if (!(featureFlags.connected && featureFlags.registered))break;
                if ((now >= record.expireTime) && (!record.mark4Delete) && (!record.isDeletedLocal)) {
                    RequestSender.sendDeleteIm(record.imId, record.mobileno, record.gid, !record.isReceived);
                }
            }
            // The earlier post is removed first so imTask is never scheduled twice.
            handler.removeCallbacks(imTask);
            // imTask runs 4.5 s later.
            handler.postDelayed(imTask, 4500);
        } else {
            List<DB_Common.ShareRecord> attachments = FileMessageStore.getInstance().getExpiring();
            if (attachments != null && attachments.size() != 0) for (final DB_Common.ShareRecord share : attachments) {
                if (share.shareSelected) continue;
                // Future expiries are scheduled for their remaining time. Example: expiry 30000 ms
                // away is posted with a 30000 ms delay. Overdue items are handled at once.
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
                    // The local file is removed when the share is not enabled or its path contains
                    // the share id. shareDescription must be non-null here.
                    if ((!share.shareEnabled) || share.shareDescription.contains(share.shareId)) {
                        FileUtils.deleteFile(share.shareDescription);
                    }
                }
            }
            // getExpirableMessages must not return null; unlike the share list, it is not checked.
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
        // Online, refresh runs only if at least 3000 ms have passed since lastPing, which is not
        // updated here. Offline, it always runs and lastPing is set to now.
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


    // Runs the deferred pending-message task
    private class DeferredCleanup implements Runnable
    {
        long lastRunTime = -1;
        @Override
        public void run() {
            resendPendingMessages();
        }
    }


    // Is the username equivalent to the current user?
    protected static boolean isCurrentUser(String username)
    {
        if ((account == null) || (username == null)) return false;
        // A name containing "@" is compared with the full user id, any other with the short user
        // name.
        String fullUsername = username.contains("@") ?
            account.getUserId() : account.userName;
        return (username.equals(fullUsername));
    }


    // Whether the id (or its thumbnail id) is in the tracked list
    private final List<String> pendingFileIds;
    private boolean isTrackedName(String fileId, boolean thumbnail)
    {
        // Thumbnail ids are the file id with "tn" appended. Example: "abc" becomes "abctn".
        String filety = thumbnail ? (fileId + "tn") : fileId;
        return (pendingFileIds.contains(filety));
    }


    // Log in with a saved login record
    private synchronized MOCA_STATUS_CODE loginById(String loginId)
    {
        // Login from a saved record is allowed only in the CONNECTED state.
        if (state != MOCA_STATE.MOCA_STATE_CONNECTED) return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        if (TextUtils.isEmpty(loginId)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        final DB_Common.LoginRecord login = LoginStore.getInstance().getById(loginId);
        if (login == null) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        if (TextUtils.isEmpty(login.password)) {
            // The failure callback is posted 50 ms later, so the caller receives the status code
            // before the listener fires.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onLoginFailure(new MOCA_LOGIN_USER(login), "Password required");
                }
            }, 50);
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // Unregistered records fail without any listener callback.
        if (login.state == DB_Common.LoginState.UnRegistered) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        return register(false, login.userName, login.password, login.domain);
    }


    // See if the outgoing message can be sent to the receiver or group
    private MOCA_STATUS_CODE validateSendIM(String receiver, String kind)
    {
        // kind must be non-null. An "im" with offline IM enabled only needs a non-idle state,
        // while everything else needs activation and availability.
        if (account.offlineImEnabled && kind.equals("im")) {
            if (state == MOCA_STATE.MOCA_STATE_IDLING) return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        } else if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || (!account.isAvailable())) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        if (TextUtils.isEmpty(receiver)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        // An open channel is accepted without any group checks.
        if (CallRegistry.hasChannel(receiver)) return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        DB_Common.GroupRecord group = GroupStore.getInstance().getGroup(receiver);
        // A group must exist, be neither removed nor inactive, and list the current user as a
        // member. Any other receiver fails.
        if (group != null && (!group.removed) && group.active) {
            if (!GroupMemberStore.getInstance().getMembers(receiver).contains(account.getUserId())) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            }
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }


    // Report the result of initialization to the listener
    private void notifyInitialized(boolean success, boolean pending)
    {
        // The state becomes INITED whatever the outcome.
        state = MOCA_STATE.MOCA_STATE_INITED;
        MOCA_LOGIN_USER user = new MOCA_LOGIN_USER(account);
        // Failure is reported only when pending is set. Otherwise OK is reported even if success
        // is false.
        if (pending && !success) {
            listener.onInitialized(MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED, user);
        } else {
            listener.onInitialized(MOCA_STATUS_CODE.MOCA_STATUS_OK, user);
        }
    }

    
    // Re-deliver a stored IM to the listener
    private void redeliverIM(String itemId)
    {
        DB_Common.ImRecord record = MessageStore.getInstance().getByImId(itemId);
        if (record == null) return;
        if (record.isCompressed) {
            DB_Common.expandRecord(TAG + "->reInsertOnReSent", true, record);
        }
        MOCA_IM im = new MOCA_IM(record, true);
        // If the message is still flagged compressed after the record was expanded, it is
        // decompressed again here.
        if (im.isCompressed) {
            im.isCompressed = false;
            im.message = MocaValueParser.decompress(im.message);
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
        // The caller must check the result's type: it is a ShareRecord on success and a status
        // code otherwise.
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || (!account.isAvailable()) || (!featureFlags.registered)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        if (TextUtils.isEmpty(imId)) return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        DB_Common.ShareRecord share = FileMessageStore.getInstance().getByFileId(imId);
        // Failed shares and shares that are not doc shares are rejected.
        if (share != null && share.sharePrivacy != MocaCommon.MessageStatus.Failed && share.isDocShare()) {
            return share;
        }
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

}
