package com.pelvino.tritonsdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Most operations here are synchronized on this instance, check that state is MOCA_STATE_ACTIVATED
 * and that the account is available before sending anything, and report failure as a status code
 * rather than by throwing.
 */
final class MocaImpl extends Moca {

    /**
     * These fields are static, so every instance shares them, while synchronized methods lock only
     * their own instance and so do not serialize access to them across instances.
     */
    protected static boolean initialized;
    protected static Handler handler;
    protected static MOCA_STATE state;
    protected static MocaCommon.UserProfile account;
    protected static FeatureConfig featureFlags;
    protected static MocaSDKInterface sdkInterface;
    protected static Context context;

    protected static boolean paginationEnabled;
    protected OnMocaListener listener = null;

    private boolean hasStoragePermission = false;
    private boolean hasRecordAudioPermission;
    private boolean contactsPermissionGranted;
    protected static String clientVersionName;
    private MocaAudioRecorderImpl audioRecorder;

    public AudioRouter sessionHelper;
    private boolean active;
    private String pendingKey;
    private final String appId;

    /**
     * Checks run in a fixed order, so an unsubscribed caller gets SUBSCRIPTION_REQUIRED even when
     * the account is not activated.
     */
    @Override
    public synchronized MOCA_STATUS_CODE switchDevice(final String callId, final String deviceId) {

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

        CallSession session = SessionRegistry.findChannel(callId);

        // A call that exists but is inactive or idle cannot be switched.
        if (session == null || !session.isActive() || session.isIdle()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        MOCA_STATUS_CODE result = MocaMessageBuilder.sendCallTransfer(true, session, device.name, device.deviceKey);

        // The transfer record is replaced only after the send reports OK, so a failed send leaves
        // any earlier session.transfer as it was.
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
     * OK means only that the user exists and re-initialization is scheduled. An empty or unknown
     * userId fails without changing anything.
     */
    @Override
    public synchronized MOCA_STATUS_CODE switchUser(String userId) {

        if (!TextUtils.isEmpty(userId)) {

            DB_Common.AccountRecord record = UserTable.getInstance().getByUsername(userId);

            if (record != null) {

                // Both flags are cleared before the deferred initialize is posted, so they are
                // already cleared when it runs.
                this.active = false;
                PrefsStore.putBoolean("mocatsreguout", false);

                saveRegistration(account.email, account.getUserId());

                // Posting to the handler instead of calling initialize directly lets this
                // synchronized method return and release its lock first. The initialize then runs
                // about 10 ms later on the handler's thread.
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
        return reportStatus(false, b);
    }

    /**
     * This always fails.
     */
    @Override
    public synchronized MOCA_STATUS_CODE synchronizeContacts(boolean b) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    /**
     * Accept, reject and end share sendWbSetup and differ only in the action word. End passes no
     * call log.
     */
    @Override
    public synchronized MOCA_STATUS_CODE uccAcceptWBSession(String cLog, String wid) {
        return sendWbSetup(wid, cLog, "accept");
    }

    @Override
    public synchronized MOCA_STATUS_CODE uccEndWBSession(String wid) {
        return sendWbSetup(wid, null, "end");
    }

    @Override
    public synchronized MOCA_STATUS_CODE uccMeetingJoinWB(String meetingId) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        CallSession channel = SessionRegistry.findChannel(meetingId);

        if (channel == null || !channel.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        RequestTask request = RequestBuilder.buildRequest(RequestType.MeetingWbJoin, meetingId,
                channel.getCallId(), "EMPTY");
        request.label = meetingId;

        boolean b = RequestQueue.getInstance().enqueue(request);

        if (b) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    @Override
    public MOCA_STATUS_CODE uccMeetingLeaveWB(String meetingId) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        CallSession channel = SessionRegistry.findChannel(meetingId);

        if (channel == null || !channel.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        RequestTask request = RequestBuilder.buildRequest(RequestType.MeetingWbLeave, meetingId,
                channel.getCallId(), "EMPTY");
        request.label = meetingId;

        boolean b = RequestQueue.getInstance().enqueue(request);

        if (b) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    @Override
    public synchronized MOCA_STATUS_CODE uccRejectWBSession(String cLog, String wid) {
        return sendWbSetup(wid, cLog, "reject");
    }

    @Override
    public synchronized MOCA_STATUS_CODE uccSetMeetingWBInterface(String meetingId, WhiteboardListener listener) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        CallSession channel = SessionRegistry.findChannel(meetingId);

        if (channel == null || !channel.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // A view is created once per channel. Later calls reuse it and only re-run initialize with
        // the new listener and show it again.
        if (channel.mediaSession == null) {
            // The cast requires context to be an Activity and throws ClassCastException for any
            // other Context.
            channel.mediaSession = new WhiteboardView((Activity) context, channel.getCallId(), "conf");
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
    public synchronized MOCA_STATUS_CODE uccSetWBInterface(String wbId, WhiteboardListener listener) {

        if (TextUtils.isEmpty(wbId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // The lookup comes before the activation check, but its result is used only after state
        // has been verified.
        WhiteboardSession binding = SessionRegistry.findBinding(wbId, null);

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        if (binding == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (binding.listener == null) {
            binding.listener = new WhiteboardView((Activity) context, binding.getRemoteId(), binding.getDisplayName());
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

    @Override
    public synchronized MOCA_STATUS_CODE uccSetupWBSession(String clog, StringBuffer sessionId, String compact) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        if (TextUtils.isEmpty(clog)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // A null or empty compact is sent as "".
        if (TextUtils.isEmpty(compact)) {
            compact = "";
        }

        String wid = StringUtils.generateId();

        // The new id is appended to the caller's buffer before the binding and request exist, so
        // the buffer holds the id even when this method fails.
        sessionId.append(wid);

        WhiteboardSession binding = SessionRegistry.getOrCreateBinding(wid, null, compact, clog);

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
     * When not activated this returns INVALID_STATE, not NOT_ACTIVATED, and the current user
     * cannot unblock themselves.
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
     * Task dispatch is stopped and active calls are ended before any check, so both happen even
     * when this method then returns OPERATION_FAILED.
     */
    @Override
    public synchronized MOCA_STATUS_CODE unregister(int registrationId) {

        // Halt the tasks
        StatusDispatcher.stopAll();

        endActiveCalls("unreg");

        if (!account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // Only REGISTER_PENDING and ACTIVATED reach UnRegisterAccount; REGISTER_PENDING falls
        // through to the same code, and every other state fails.
        switch (state) {

        case MOCA_STATE_REGISTER_PENDING:

        case MOCA_STATE_ACTIVATED:

            // The registration id is sent as its decimal text, for example 7 becomes "7".
            boolean unregistered = sdkInterface.UnRegisterAccount(account.getUserId(), registrationId + "");

            if (unregistered) {

                account.loggedIn = true;

                // A guest account is reset. Any other account keeps its row, which is marked
                // UnRegister with the current time and an emptied password.
                if (account.guest.isOn) {
                    account.guest.unregisterOn = true;
                    reset();
                }
                else {
                    ContentValues values = new ContentValues();
                    values.put(UserTable.UserColumn.Time.name(), System.currentTimeMillis());
                    // The state is stored as the enum ordinal, so reordering RegistrationState
                    // changes the meaning of rows already saved.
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

        String action = intent.getAction();

        if (TextUtils.isEmpty(action))
            return;

        switch (action) {

            case Intent.ACTION_HEADSET_PLUG:

                // This local shadows the static state field inside this case. A missing extra
                // gives -1, which matches neither case and is ignored.
                int state = intent.getIntExtra("state",-1);

                switch (state) {
                    // Removal and insertion reroute the same way: the voice route while any
                    // channel exists, otherwise the default route.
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

            // Becoming noisy always selects the voice route, whether or not channels exist.
            case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                if (sessionHelper != null) {
                    sessionHelper.enableVoiceRoute(false);
                }
                break;

            // Bluetooth and SCO changes reroute exactly as a headset plug does.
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
    public synchronized MOCA_STATUS_CODE updateCallForward(String callId, String contact,
                                                           Map<String, String> map) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED|| !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        return MocaMessageBuilder.sendCallForwardSettings(callId, contact, map);
    }

    @Override
    public synchronized MOCA_STATUS_CODE updateContact(String targetId, String sourceId, String displayName,
                                                       String email, String phoneNumber) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED|| !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        if (TextUtils.isEmpty(sourceId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // Names longer than 64 characters are rejected: 65 characters fails and 64 passes.
        if (displayName.length() > 64) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (isCurrentUser(sourceId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // At least one of name or phone is required. Null phone, email and target are sent as "".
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
        context = appContext;
    }

    /**
     * A stored Like blocks another like, and a stored Dislike blocks another dislike. With no
     * stored records the request is always sent.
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

        // Only the four known type strings map to 0 through 3. Any other string leaves -1 and
        // fails in the next switch.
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

        // Create and update need valid info with a start time, delete needs nothing more, and
        // cancel needs isCancellable. The type string itself, not this code, is what gets sent.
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

    @Override
    public synchronized MOCA_STATUS_CODE updateMyStatus(MocaSettings.MOCA_MYSTATUS_TYPE mediaType, String body,
                                                        String format, StringBuffer buffer) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED|| !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        if (mediaType == null || mediaType == MocaSettings.MOCA_MYSTATUS_TYPE.None) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // For image and video the body is a file path and must be readable. For text it is the
        // status text itself.
        if ((mediaType == MocaSettings.MOCA_MYSTATUS_TYPE.Image || mediaType == MocaSettings.MOCA_MYSTATUS_TYPE.Video)
                    && !FtFileUtils.isReadableFile(body)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        final String id = StringUtils.generateId();

        // The id is appended to the caller's buffer before anything is sent, and the record keyed
        // by it is cached whatever the outcome, marked Sending or UiFailed.
        buffer.append(id);

        DB_Common.StatusRecord record = new DB_Common.StatusRecord();

        record.statusId = buffer.toString();
        record.statusMobileNo = account.getUserId();
        record.statusDisplayName = format;
        record.statusEmail = body;
        record.myStatusType = mediaType;
        record.statusReadTime = System.currentTimeMillis();
        record.statusUrl = DB_Common.StatusRecord.getOneDayMillis() + "";
        // Expiry is the read time plus getOneDayMillis().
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

            // A non-empty request id is the only sign that the upload was queued.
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

    /**
     * After the state check this always fails.
     */
    @Override
    public synchronized MOCA_STATUS_CODE updateMyStatusPrivacy(MocaSettings.MOCA_PRIVACY_TYPE privacy,
                                                               List<String> enableContactList) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED|| !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    /**
     * An unrecognised type saves nothing and returns null. Default settings are saved with a null
     * key.
     */
    @Override
    public synchronized MocaSettings.MOCA_NOTIFICATIONS updateNotifications(MocaSettings.MOCA_NOTIFICATIONS settings) {

        MocaSettings.MOCA_NOTIFICATIONS updated = null;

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

    /**
     * Each flag only goes from false to true, so a permission revoked later is not reflected here.
     * The recorder is reopened once, when audio permission is first seen.
     */
    @Override
    public synchronized void updatePermissions() {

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

        // The local privacy copy is updated before the send, so it changes even when the send
        // fails.
        account.privacy.set(settings);

        return MocaMessageBuilder.sendPrivacySettings(settings);
    }

    @Override
    public synchronized MOCA_STATUS_CODE updateRecording(String sourceId, String contact, String action,
                                                         String masterId) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED|| !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // Any action containing "delete" anywhere in it deletes by contact alone, and sourceId and
        // masterId are not sent.
        if (action.contains("delete")) {
            return MocaMessageBuilder.sendDeleteRecording(contact);
        }
        else {
            return MocaMessageBuilder.sendRecordingAction(sourceId, contact, action, masterId);
        }
    }

    @Override
    public synchronized MOCA_STATUS_CODE updateViewCountForMyStatus(String cId) {

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED|| !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        if (TextUtils.isEmpty(cId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        return MocaMessageBuilder.sendMyStatusGetUpdate(cId);
    }

    /**
     * Each run resends pending messages.
     */
    private class DeferredCleanup implements Runnable {

        long lastRunTime = -1;

        @Override
        public void run() {
            resendPendingMessages();
        }
    }
}
