package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.List;

final class MocaImpl extends Moca {
    private static final String TAG;

    /**
     * Most public operations require MOCA_STATE_ACTIVATED together with an available account.
     */
    protected static MOCA_STATE state;

    protected static Context context;

    protected static Handler handler;
    protected static MocaImplCB callback;
    protected static MocaCommon.UserProfile account;
    protected static MocaSettings.ProfileDetail profileDetail;
    protected static boolean paginationEnabled;
    final MocaCommon.RequestState paginationState;
    protected static MocaSDKInterface sdkInterface;
    protected static boolean initialized;
    private static boolean isDestroyed;
    private final List<String> pendingFileIds;
    private final long lastRefreshTime;
    protected OnMocaListener listener = null;
    protected static MocaEngineState featureFlags;
    private static String networkType;
    private static String defaultVideoQuality;
    protected static String clientVersionName;
    public AudioRouter sessionHelper;

    private boolean isPolling;
    private String lastGroupId;
    private long lastSyncTime;
    private String pendingKey;
    private final List<MOCA_FCM_INFO> pendingFcmInfo;
    private final Runnable giveUpTask;
    private final Runnable fcmTask;
    private final Runnable restStatusRunnable;
    private final List<MocaSettings.MocaWbSession> whiteboardSessions;
    private final List<String> abContacts;
    private final Runnable pollTask;
    boolean autoDeleteRun;
    private long backoffMs;

    private void resendPendingMessages() {
        List<MOCA_IM> ims = new ArrayList<MOCA_IM>();

        // With pagination on, local messages are not listed. The request is restarted only when a
        // reason is recorded, and the method returns either way.
        if (paginationEnabled) {
            if (!TextUtils.isEmpty(paginationState.reason)) {
                // restart the pagination under a new local id
                String otherLocalId = "auto_" + System.currentTimeMillis();
                MOCA_STATUS_CODE code = requestPaginationData(otherLocalId, paginationState.code, paginationState.attempts, paginationState.reason, paginationState.detail);
                if (code == MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED && !featureFlags.versionNotSupported) {
                    // The retry waits 500 ms longer than the request timeout. It is skipped when
                    // the version is flagged as not supported.
                    schedulePaginationRetry(true, (MocaCommon.RequestState.timeoutMs + 500));
                }
            }
            return;
        }

        MessageStore store = MessageStore.getInstance();
        List<MessageHelper.ImRecord> legacy = store.getAllMessages();
        if (legacy.size() != 0) {
            for (MessageHelper.ImRecord rec : legacy) {
                if (!rec.mark4Delete) {
                    MOCA_IM im = new MOCA_IM(rec, true);
                    boolean simulateRestart = false;
                    if (im.status == MOCA_DIRECTION_STATUS.Sending) {
                        // A Sending message counts as failed once it is more than 15000 ms old, or
                        // after an auto-delete run. For example, sent at t and listed at t+16000,
                        // it becomes UiFailed. At exactly t+15000 it stays Sending.
                        if (autoDeleteRun || ((System.currentTimeMillis() - im.time) > 15000)) {
                            im.status = MOCA_DIRECTION_STATUS.UiFailed;
                            simulateRestart = true;

                            ContentValues cv = new ContentValues();
                            // The status is persisted as the enum ordinal, so reordering
                            // MOCA_DIRECTION_STATUS changes what stored rows mean.
                            cv.put(MessageStore.MessageColumn.Status.name(), im.status.ordinal());
                            MessageStore.getInstance().update(cv, im.imId);
                        }
                    }

                    // simulateRestart is true only for messages just moved to UiFailed here.
                    im.fileInfo = MOCA_FILE_INFO.get(im.imId, im.type, simulateRestart);
                    ims.add(im);
                }
            }
        }

        // autoDeleteRun covers one pass only. The listener is called even when the list is empty.
        autoDeleteRun = false;
        backoffMs = System.currentTimeMillis();
        listener.onMessageList(ims);
    }

    private void notifyMutedContacts() {
        List<String> muted = new ArrayList<String>();
        List<MessageHelper.StatusRecord> legacy = StatusMuteTable.getInstance().getMuteRecords();
        // A null or empty mute table still calls the listener, with an empty list.
        if (legacy != null && legacy.size() != 0) {
            for (MessageHelper.StatusRecord rec : legacy) {
                muted.add(rec.statusMobileNo);
            }
        }

        listener.onMyStatusMutedContacts(muted);
    }

    protected long getRetryDelay() {
        return 100;
    }

    /**
     * Requires an activated state and an available account. The file must be readable before a
     * transfer is built.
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
        // The session is stored and the transfer handler started before the transfer is enqueued.
        SessionRegistry.storeSession(ft);
        callback.startFtHandler();

        ft.setMediaId(mediaId);
        FtManager.enqueue(ft);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    public synchronized MOCA_STATUS_CODE applyGroupAction(String confId, String action, String uid) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        if (TextUtils.isEmpty(confId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        CallSession call = SessionRegistry.findChannel(confId);
        if (call == null || !call.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // Media calls without any URI allow only spotlight, addas and dropas. Every other action
        // fails.
        if (call.mediaEnabled && !call.hasAnyUri()) {
            if (action.equals("spotlight") || action.equals("addas") || action.equals("dropas")) {
                ;
            } else {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            }
        }

        // This is a substring match: any action containing "role" changes the moderator. The flag
        // is true when the action also contains "true".
        if (action.contains("role")) {
            return MocaMessageBuilder.sendChangeModerator(confId, uid, action.contains("true"));
        }

        return MocaMessageBuilder.sendConferenceAction(confId, action, uid);
    }
    public synchronized MOCA_STATUS_CODE removeGroup3(String gid, boolean isDeletetedByRemote) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        if (TextUtils.isEmpty(gid)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        MessageHelper.GroupContactRecord rec = GroupDao.getInstance().findByGid(gid);
        if (rec == null) {
            return null;
        }

        // A group is removed only if it is already marked deleted locally, or the removal came
        // from the remote side.
        if (!rec.isDeleted && !isDeletetedByRemote) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // Members, the group row and its messages are deleted before the listener runs. The
        // listener is posted to the handler, so it runs after OK is returned.
        GroupMemberDao.getInstance().deleteByGroup(gid);
        GroupDao.getInstance().deleteByGid(gid);
        MessageStore.getInstance().deleteByGroupId(gid);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The relay goes out only for local removals, so a remote removal is not echoed
                // back.
                if (!isDeletetedByRemote) {
                    MocaMessageBuilder.sendRemoveGroupRelay(gid, "removegroup");
                }
                listener.onDeletedGroup(true, gid, null, false);
            }
        });

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }
    protected synchronized MOCA_STATUS_CODE rejectCall(String callId, boolean retainMig, String code) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        if (TextUtils.isEmpty(callId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        CallSession call = SessionRegistry.findChannel(callId);
        // Only a call still in Request state can be rejected.
        if (call == null || call.getState() != CallState.Request) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        boolean completed = sdkInterface.CallReject(call.getRemoteUri(), callId, code);

        // The transfer extra is sent whether or not the SDK reports the reject as completed.
        if (call.isTransferredTo("MO2RX") || call.isTransferredTo("MTRXTRANSFERRING")) {
            MocaMessageBuilder.sendCallTransferExtra(call);
        }

        // The call is marked rejected and cleaned up only when the SDK confirms. Otherwise the
        // session stays in Request state.
        if (completed) {
            call.setStateByName("reject");
            cleanupCall(callId);
        }

        return completed ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    public synchronized MOCA_STATUS_CODE downloadMedia(boolean isOneToOne, String mediaId, StringBuffer returnedMimiRefId) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable() || !featureFlags.registered) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        if (TextUtils.isEmpty(mediaId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        MessageHelper.ShareRecord file = FileCache.getInstance().getByFileId(mediaId);
        // Only an enabled share whose last send failed can be resent.
        if (file == null || !file.shareEnabled || file.sharePrivacy != MocaCommon.MessageStatus.Failed) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        SessionRegistry.recordResend("init", mediaId, null);

        MOCA_STATUS_CODE code;
        // Documents and other files go through separate senders. A non-empty shareOwner selects
        // the group path, otherwise the contact path.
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
        // If the buffer is null, string concatenation records the text "null".
        SessionRegistry.recordResend("get_media", mediaId, "" + returnedMimiRefId);

        if (code == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            // When the resend yields a new reference id, the old cache entry and message are
            // removed and the UI is told of the deletion. Redelivery happens only for one-to-one
            // resends.
            if (returnedMimiRefId == null || !returnedMimiRefId.toString().equals(file.shareId)) {
                SessionRegistry.recordResend("del_old", mediaId, "" + returnedMimiRefId);

                FileCache.getInstance().deleteByFileId(file.shareId);
                MessageHelper.ImRecord im = MessageStore.getInstance().getMessageByImId(file.shareId);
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
    protected MOCA_STATUS_CODE joinWhiteboard(boolean s, boolean isGroup, String ownerUri, String calledId) {
        // The preconditions are checked only when s is true. With s false, a session is looked up
        // or created without them.
        if (s) {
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
            // The method is not synchronized on the instance, so the session list is locked
            // separately.
            synchronized (whiteboardSessions) {
                whiteboardSessions.add(wb);
            }

            // A join message is sent only for a newly added group session on an active channel.
            // Existing sessions return OK without sending.
            if (wb.isGroup && SessionRegistry.isActiveChannel(wb.id)) {
                return MocaMessageBuilder.sendWbOrImMcuMessage("joinwb", wb.id, null, "", "");
            }
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }
    protected synchronized MocaSettings.MOCA_NOTIFICATIONS getNotificationSettings(MessageHelper.NotificationTarget target, String id) {
        MocaSettings.MOCA_NOTIFICATIONS notify = null;
        // A null target yields null. An empty id is accepted only for the Default target.
        if (target == null || (target != MessageHelper.NotificationTarget.Default && TextUtils.isEmpty(id))) {
            return notify;
        }

        MessageHelper.NotificationSettings ns = NotificationSettingsTable.getInstance().get(target, id);
        if (ns != null) {
            notify = new MocaSettings.MOCA_NOTIFICATIONS(ns);
        } else {
            // With no stored row, defaults are returned with the id placed in rMobile or gid
            // according to the target.
            notify = new MocaSettings.MOCA_NOTIFICATIONS();
            notify.type = target;
            if (target == MessageHelper.NotificationTarget.Contact) {
                notify.rMobile = id;
            } else if (target == MessageHelper.NotificationTarget.Group) {
                notify.gid = id;
            }
        }

        return notify;
    }
    protected VideoStreamManager createVideoStream(String callId, boolean s, boolean movieMode) {
        VideoStreamManager vsm = VideoStreamManager.getOrCreate(s, callId);
        vsm.setPreviewMode(movieMode);
        vsm.showVideoView();
        return vsm;
    }
    protected void rescheduleMessageTimer(long delay) {
        // With nothing pending, an already queued fcmTask is left as it is. Otherwise it is
        // cancelled and reposted so only one is queued.
        if (pendingFcmInfo.size() == 0) {
            return;
        }

        // A delay of zero or less leaves any queued fcmTask in place.
        if (delay > 0) {
            handler.removeCallbacks(fcmTask);
            handler.postDelayed(fcmTask, delay);
        }
    }
    protected void syncContacts(List<String> contacts1, List<String> contacts2) {
        int update = 0;
        int delete = 0;

        List<MessageHelper.ContactRecord> legacy = ContactDatabase.getInstance().getAllContacts();

        // The first list marks contacts as Registered and server contacts, undeleting them as
        // needed. Each entry is matched against a snapshot taken before any insert.
        for (int i = contacts1.size() - 1; i >= 0; i--) {
            String mobile = contacts1.get(i);
            boolean insert = true;
            for (MessageHelper.ContactRecord rec : legacy) {
                if (rec.mobileNo.equals(mobile)) {
                    ContentValues cv = new ContentValues();
                    if (rec.isDeleted) {
                        cv.put(ContactDatabase.ContactColumn.Deleted.name(), false);
                    }
                    if (!rec.isServerContact) {
                        cv.put(ContactDatabase.ContactColumn.IsServerContact.name(), true);
                    }
                    if (rec.state != MessageHelper.RegistrationState.Registered) {
                        update ++;
                        cv.put(ContactDatabase.ContactColumn.State.name(), MessageHelper.RegistrationState.Registered.ordinal());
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
                MessageHelper.ContactRecord rec = new MessageHelper.ContactRecord();
                rec.mobileNo = mobile;
                rec.displayName = rec.mobileNo;
                rec.type = "Mobile";
                rec.state = MessageHelper.RegistrationState.Registered;

                ContactDatabase.getInstance().insertContact(false, rec);
            }
        }

        // step 2
        {
            // Step 2 re-reads the table, so rows inserted in step 1 are seen here.
            List<MessageHelper.ContactRecord> current = ContactDatabase.getInstance().getAllContacts();
            if (current.size() != 0) {
                for (int i = contacts2.size() - 1; i >= 0; i--) {
                    String mobile = contacts2.get(i);
                    for (MessageHelper.ContactRecord rec : current) {
                        if (rec.mobileNo.equals(mobile)) {
                            ContentValues cv = new ContentValues();
                            // A server contact that is not in abContacts is deleted and counted.
                            // Address-book contacts only lose the server flag.
                            if (rec.isServerContact && !abContacts.contains(rec.mobileNo)) {
                                cv.put(ContactDatabase.ContactColumn.IsServerContact.name(), false);
                                delete ++;
                                deleteContact(rec.mobileNo);
                            }
                            if (rec.state != MessageHelper.RegistrationState.NotRegistered) {
                                cv.put(ContactDatabase.ContactColumn.State.name(), MessageHelper.RegistrationState.NotRegistered.ordinal());
                            }
                            ContactDatabase.getInstance().updateContact(cv, mobile);
                        }
                    }
                }
            }
        }


        // Contacts are refreshed only when something was counted as changed or deleted.
        if (update != 0 || delete != 0) {
            this.refreshContacts(false, true);
        }
    }
    protected void onLoggedIn(boolean autoLogin) {
        account.registration = MocaCommon.RegistrationState.LoggedIn;
        account.setOnline(autoLogin);

        ContentValues cv = new ContentValues();
        cv.put(UserTable.UserColumn.Time.name(), System.currentTimeMillis());
        cv.put(UserTable.UserColumn.State.name(), account.registration.ordinal());
        UserTable.getInstance().update(cv, account.getUserId());

        // Counts are taken only on manual or first login. Those read before updateMultiUser are
        // stored as previous, those after as recent.
        if (!autoLogin || account.isFirstLogin()) {
            long time = System.currentTimeMillis();

            ContactDatabase.getInstance().refreshUserFlag();
            MessageStore.getInstance().refreshMultiUserFlag();
            GroupMemberDao.getInstance().refreshUserScope();

            int previousContacts = ContactDatabase.getInstance().countContacts();
            int previousGroups = GroupDao.getInstance().countGroups();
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

        // User stats are sent only on automatic login.
        if (autoLogin) {
            MocaMessageBuilder.sendUserStats();
        }

        MOCA_LOGIN_USER user = new MOCA_LOGIN_USER(account);
        user.time = System.currentTimeMillis();
        listener.onUserLoggedIn(user);

        isPolling = false;
        // After destroy, login still notifies the listener but periodic tasks are not started.
        if (!isDestroyed) {
            runPeriodicTasks(autoLogin);
        }
    }
    protected void scheduleRefresh(boolean priority, long minAgeMillis) {
        // Only one pollTask stays queued. A minAgeMillis of zero or less just cancels it.
        handler.removeCallbacks(pollTask);
        if (minAgeMillis > 0) {
            // If the last refresh is more than 3000 ms old, the poll runs at once. Otherwise it
            // waits minAgeMillis. For example, 5000 ms since the last refresh posts now, while
            // 1000 ms with minAgeMillis 2000 posts after 2000 ms.
            if ((System.currentTimeMillis() - lastRefreshTime) > 3000) {
                handler.post(pollTask);
            } else {
                handler.postDelayed(pollTask, minAgeMillis);
            }
        }
    }
    protected synchronized void configureVideo(boolean isGroup, CallSession call, boolean callNegotiated) {
        if (isGroup) {
            // Group video is fixed at 120p and the call timeout is reset to 60000 ms. Low
            // bandwidth is signalled only once the call is negotiated.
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
    protected void onRestStatusChanged(boolean activate, String status) {
        // "off" and "success" repost restStatusRunnable 500 ms later, so repeated events within
        // that time run it once. The listener hears every status.
        if (status.equals("off") || status.equals("success")) {
            handler.removeCallbacks(restStatusRunnable);
            handler.postDelayed(restStatusRunnable, 500);
        }

        listener.onRestStatus(activate, status);
    }
    protected boolean activateService(boolean activate, boolean checkStackFlags) {
        boolean result;
        if (checkStackFlags) {
            // One or two service-unavailable results still allow activation, even if serverBusy is
            // set. Three or more report a 503 error instead. serverBusy is only checked when the
            // count is zero.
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

        // Any pending giveUpTask is cancelled on every call. It is re-armed for 60 s only when
        // deactivating while sessions remain.
        handler.removeCallbacks(giveUpTask);
        if (SessionRegistry.getSessions().size() != 0 && !checkStackFlags) {
            handler.postDelayed(giveUpTask, 60000);
        }

        // Both activation and deactivation clear registered. The early returns above leave it
        // unchanged.
        featureFlags.registered = false;

        return result;
    }

    @Override
    public synchronized MOCA_STATUS_CODE acceptGrantControl(String requestKey, String toNumber) {
        Object rec = getActiveMessage(requestKey);
        // The lookup returns either a status code or a record. A non-OK status is passed back
        // unchanged.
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
        // Only a share record can be acted on. The presentation path on an active channel prefixes
        // the target number with "1", while the relay path uses it as is.
        if (rec instanceof MessageHelper.ShareRecord) {
            MessageHelper.ShareRecord share = (MessageHelper.ShareRecord) rec;
            if (SessionRegistry.isActiveChannel(share.shareOwner)) {
                result = MocaMessageBuilder.sendPresentationMessage(MocaCommon.ShareEvent.RequestAccept, share, "1" + toNumber);
            } else {
                result = MocaMessageBuilder.sendRelayToParticipants(share, MocaCommon.ConferenceEvent.AcceptGrant, toNumber);
            }
        }

        return result;
    }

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
        if (rec instanceof MessageHelper.ShareRecord) {
            MessageHelper.ShareRecord share = (MessageHelper.ShareRecord) rec;
            if (SessionRegistry.isActiveChannel(share.shareOwner)) {
                // Mirrors the grant flow with the revoke events.
                result = MocaMessageBuilder.sendPresentationMessage(MocaCommon.ShareEvent.AcceptRevoke, share, "1" + toNumber);
            } else {
                result = MocaMessageBuilder.sendRelayToParticipants(share, MocaCommon.ConferenceEvent.AcceptRevoke, toNumber);
            }
        }

        return result;
    }

    @Override
    public synchronized MOCA_STATUS_CODE addContactToGroup(String gid, String mobile, String displayName, String message, String orgName) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        if (TextUtils.isEmpty(gid) || TextUtils.isEmpty(mobile)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // The 64-character limit applies to the name before sanitizing. A missing group record
        // falls back to "group-name".
        if (TextUtils.isEmpty(displayName) || displayName.length() > 64) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (orgName == null) {
            orgName = "";
        }

        if (isCurrentUser(mobile)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        MessageHelper.ContactRecord contact = ContactDatabase.getInstance().getContact(mobile);
        if (contact == null || contact.iAmBlocked || contact.isDisabled) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        MessageHelper.GroupContactRecord grec = GroupDao.getInstance().findByGid(gid);
        String name = "group-name";
        if (grec != null) {
            name = grec.groupName;
        }

        // Only an admin of the group may add members.
        if (!GroupMemberDao.getInstance().isAdminOf(gid, true)) {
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

    @Override
    public synchronized MOCA_STATUS_CODE addPersonalContact(MocaSettings.PersonalContact pc) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        // At least one number and a display name are required.
        if (pc == null || pc.numbers.size() == 0 || TextUtils.isEmpty(pc.displayName)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        return MocaMessageBuilder.sendPersonalContact(pc);
    }
}
