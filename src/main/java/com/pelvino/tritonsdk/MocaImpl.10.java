package com.pelvino.tritonsdk;
import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;

// Implementation of the Moca API.
final class MocaImpl extends Moca {

    // ===== Static fields (session-scoped globals) =====

    // Set by setNativeWBCanvas(); while true, sendWbIM() is refused.
    protected static boolean initialized;

    // SDK lifecycle state, checked by the public methods before they act.
    protected static MOCA_STATE state;

    // Bridge to the native SDK.
    protected static MocaSDKInterface sdkInterface;

    // Implementation callback.
    protected static MocaImplCB callback;

    // The signed-in user's account.
    protected static MocaCommon.UserProfile account;

    // Profile details.
    protected static MocaSettings.ProfileDetail profileDetail;

    // Engine settings; holds the network preference.
    protected static MocaEngineState featureFlags;

    protected static String defaultKey;

    // Set by setRest2().
    protected static boolean rest2Enabled = false;

    // Client version code as passed to setClientVersion().
    protected static int clientVersionCode;

    // Client version name as passed to setClientVersion().
    protected static String clientVersionName;

    // Set when the client version differs from the stored one.
    protected static boolean forceReconnect = false;

    // Set by setPagination().
    protected static boolean paginationEnabled;

    // ===== Instance fields =====

    protected OnMocaListener listener = null;

    // Handler used to post delayed tasks.
    protected static Handler handler;

    // Last video quality set through setVideoQuality().
    private static String defaultVideoQuality;

    // Audio routing controller: speaker and default routes.
    public AudioRouter sessionHelper;

    private String pendingKey;

    // While true, setUiReady() is refused.
    private boolean isPolling;

    // ===== Networking and connection tracking =====

    // Connection type, upper-cased, as passed to setConnectionType().
    private static String networkType;

    // Runnable that resends pending messages.
    private class DeferredCleanup implements Runnable {
        long lastRunTime = -1;

        @Override
        public void run() {
            resendPendingMessages();
        }
    }

    // ===== Public messaging APIs =====

    // Sends a group IM. Rejects empty messages and checks the group before
    // delegating to sendIm().
    @Override
    public synchronized MOCA_STATUS_CODE sendGroupIM(String message, String groupId,
                                                     String payload, StringBuffer messageId) {
        // An empty or null message is rejected before the group is validated.
        if (TextUtils.isEmpty(message)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        final MOCA_STATUS_CODE checkResult = this.validateSendIM(groupId, "im");
        if (checkResult == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            return sendIm(groupId, null, message, payload, messageId);
        }

        // Unlike sendGroupIMTypingStatus, the validation status is passed back unchanged.
        return checkResult;
    }

    // Notifies the group that the current user is (or is not) typing an IM.
    // Delegates to validateSendIM then RequestSender.sendGroupImTyping.
    @Override
    public MOCA_STATUS_CODE sendGroupIMTypingStatus(String groupId, boolean isTyping) {
        final MOCA_STATUS_CODE checkResult = this.validateSendIM(groupId, "typing");
        if (checkResult == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            return RequestSender.sendGroupImTyping(groupId, isTyping);
        }

        // Every non-OK validation result is collapsed into OPERATION_FAILED, so callers cannot
        // tell an invalid state from a bad group here.
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    // Sends a 1:1 IM to the given userId. Validates state, then checks
    // that the contact is not blocked or disabled before sending the message.
    @Override
    public synchronized MOCA_STATUS_CODE sendIM(String message, String userId,
                                                String payload, StringBuffer messageId) {
        // Only IDLING is rejected here. Other non-activated states get past this check, unlike the
        // typing call, which requires ACTIVATED and an available account.
        if (state == MOCA_STATE.MOCA_STATE_IDLING) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        // Sending an IM to the signed-in user is refused.
        if (TextUtils.isEmpty(userId) || this.isCurrentUser(userId) || TextUtils.isEmpty(message)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        final DB_Common.ContactRecord contact = ContactStore.getInstance().getContact(userId);
        // The contact must be known to ContactStore. Unknown ids fail, as do contacts flagged
        // iAmBlocked or isDisabled.
        if (contact == null || contact.iAmBlocked || contact.isDisabled) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        return sendIm(null, userId, message, payload, messageId);
    }

    // Sends a "user is typing" indicator for 1:1 IMs. Validates login state
    // and contact validity, then delegates to RequestSender.sendImTyping.
    @Override
    public MOCA_STATUS_CODE sendIMTypingStatus(String userId, boolean isTyping) {
        // The && short-circuits, so account is not read unless state is ACTIVATED.
        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
            if (!TextUtils.isEmpty(userId) && !this.isCurrentUser(userId)) {
                final DB_Common.ContactRecord contact = ContactStore.getInstance().getContact(userId);
                if (contact == null || contact.iAmBlocked || contact.isDisabled) {
                    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
                }
                return RequestSender.sendImTyping(userId, isTyping);
            }
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
    }

    // Dispatches a P2P recording action (start / stop / conference ended).
    // Unknown actions are rejected with OPERATION_FAILED.
    @Override
    public synchronized MOCA_STATUS_CODE sendP2pRecordingAction(String message, String messageId,
                                                                 String action) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // This also guards the switch below, which throws NullPointerException on a null String.
        if (TextUtils.isEmpty(action)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // String switch matching is exact and case-sensitive, so "P2PRECSTART" is rejected.
        switch (action) {
            case "p2precstart":
            case "p2precstop":
            case "p2pconferenceended":
                return RequestSender.sendRelaySessionState(message, messageId, action);
            default:
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
    }

    // Sends a UI feature message. Requires a non-empty key and value, then
    // forwards to RequestSender.sendUiFeature.
    @Override
    public synchronized MOCA_STATUS_CODE sendUiFeatureMsg(String channelId,
                                                          String featureKey, String featureValue) {
        // This method returns NOT_ACTIVATED, while sendP2pRecordingAction returns OPERATION_FAILED
        // for the same condition. Callers must handle each code.
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        if (TextUtils.isEmpty(featureKey) || TextUtils.isEmpty(featureValue)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // channelId is not checked and is passed on as given, including null or empty.
        return RequestSender.sendUiFeature(channelId, featureKey, featureValue);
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

        // An unknown widgetId fails here, before messageId is touched. On every earlier failure
        // the buffer is left unchanged.
        final MocaSettings.MocaWbSession session = findWbSession(widgetId, null);
        if (session == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // The id is appended, not assigned. Content already in the buffer becomes part of the id
        // sent below. The buffer keeps the id even if the send then fails.
        messageId.append(MocaValueParser.generateId());

        // For a group session, session.user fills the group slot. For a 1:1 session it fills the
        // user slot. The other slot gets "".
        if (session.isGroup) {
            // A group board that has an active call channel goes through the MCU relay keyed by
            // widgetId instead of a group WB IM.
            if (CallRegistry.isActiveChannel(widgetId)) {
                return RequestSender.sendWbOrImMcuMessage("wb",
                        widgetId, null, messageId.toString(), payload);
            }
            return RequestSender.sendGroupWbim(messageId.toString(), session.user, "", payload);
        }
        return RequestSender.sendGroupWbim(messageId.toString(), "", session.user, payload);
    }

    // ===== Audio routing APIs =====

    // A level of -1 applies the speaker state; any other level restores the
    // audio state.
    @Override
    public synchronized void setAudioVolume(int level) {
        if (sessionHelper != null) {
            // -1 is a sentinel for speaker mode. Every other level, including 0, restores the
            // saved audio state.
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
        // The value is kept only on the in-memory account. Nothing is written to ImStore here,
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

        // Example: versionName "2.1" and versionCode 35 give "2.1(35)".
        final String formatted = versionName + '(' + versionCode + ')';
        String storedVersion = PrefsStore.getString("accver", "");

        // On a first run nothing is stored, so the current version is saved here. The comparison
        // below then matches and forceReconnect stays false.
        if (TextUtils.isEmpty(storedVersion)) {
            storedVersion = formatted;
            PrefsStore.putString("accver", storedVersion);
        }

        // Example: stored "2.0(30)" and new "2.1(35)". Then apcver becomes "2.0(30)", accver
        // becomes "2.1(35)", and the four counter keys are removed.
        if (!storedVersion.equals(formatted)) {
            forceReconnect = true;

            PrefsStore.getString("apcver", "-2");
            // The previous version must be copied into apcver before accver is overwritten on the
            // next line. Swapping the two writes would lose the old value.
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

        // Upper-casing makes "wifi" and "WIFI" store and post the same value.
        networkType = connectionType.toUpperCase();
        if (sdkInterface != null) {
            // networkType is updated even when the bridge is absent. Only the post to native is
            // skipped.
            sdkInterface.PostToJniMsg(111, networkType);
        }
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    // ===== Device and location =====

    // Registers a device token for push notifications. Sends it via
    // RequestSender.sendDeviceToken; stores in the ImStore on success.
    @Override
    public synchronized MOCA_STATUS_CODE setDeviceToken(String token) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }

        if (TextUtils.isEmpty(token)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        final MOCA_STATUS_CODE result = RequestSender.sendDeviceToken(token);
        if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            // The token is stored only after the server call returns OK, with the "DTADD||"
            // prefix. A failed send leaves the store unchanged.
            ImStore.getInstance().setDeviceToken(account, "DTADD||" + token);
        }
        return result;
    }

    // Enables or disables a group. Requires admin rights on the group.
    @Override
    public synchronized MOCA_STATUS_CODE setGroupEnable(String groupId, boolean enabled) {
        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
            if (TextUtils.isEmpty(groupId)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            }

            final DB_Common.GroupContactRecord group =
                    GroupStore.getInstance().findByGid(groupId);

            // The group must exist locally and not be deleted, and the caller must be its admin.
            if (group != null && !group.isDeleted) {
                if (!ConversationStore.getInstance().isAdminOf(groupId, true)) {
                    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
                }
                return RequestSender.sendEnableGroup(groupId, enabled);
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

        // customPicture must be set before queuing, the same way as in setProfilePicture.
        final CallManager action = new CallManager("upload", localPath);
        action.customPicture = true;
        action.setFileName(FileUtils.getCustomPicGPath(groupId, false));
        action.setThumbnailUrls(groupId, group.groupName);

        final String nonce = queueOutgoingMessage(action, false);
        // OK means the upload was queued and a nonce returned, not that it finished.
        if (!TextUtils.isEmpty(nonce)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    // Sets the zoom scale for a video channel. Looks up the CallSession by
    // channelId; returns failure if session not found or zoom fails.
    @Override
    public synchronized MOCA_STATUS_CODE setLocalRemoteZoomScale(String channelId, float zoomScale) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        final CallSession call = CallSession.findInstance(channelId);
        // zoomScale is not range-checked here. A false return from setZoom is reported as failure.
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
        // Latitude and longitude are passed through as strings without validation.
        return RequestSender.getTurnDetails(latitude, longitude);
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

        // Example: statusId "abc" gives the record key "mute_abc". The plain statusId is kept in
        // statusMobileNo.
        final String entityId = "mute_" + statusId;
        final DB_Common.StatusRecord existing = ChatInputHelper.getInstance().getBySid(entityId);

        // A mute record is inserted only when it is absent and muted is true. It is deleted only
        // when it is present and muted is false. Repeated calls are no-ops, so no duplicate mute
        // rows appear.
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
                ChatInputHelper.getInstance().insert(newMute);
            }
        } else if (!muted) {
            ChatInputHelper.getInstance().deleteBySid(entityId);
        }

        // The notification is posted 10 ms later on handler even when nothing changed. It runs
        // outside this synchronized method.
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
        // This is unsynchronized and has no state check, only a plain field write.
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
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // length() counts UTF-16 units. A 65-unit name is rejected, a 64-unit name passes.
        if (TextUtils.isEmpty(displayName) || displayName.length() > 64) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (account.avatarUrl.equals(displayName)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        return RequestSender.sendUpdate(
                MocaValueParser.encodeParam("udn"),
                "selfdisplayname", displayName);
    }

    // Updates the user's presence status info and presence state.
    // Encodes the info text and presence enum (default Online if null) and
    // sends via RequestSender.sendPublishPresence.
    @Override
    public synchronized MOCA_STATUS_CODE setProfileInfo(MOCA_USER_PRESENCE presenceType, String statusInfo) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // null is rejected but an empty string passes, unlike the display name check.
        if (statusInfo == null || statusInfo.length() > 64) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        if (presenceType == null) {
            presenceType = MOCA_USER_PRESENCE.Online;
        }

        // "" + presenceType uses the enum's toString, for example "Online" by default.
        final String encodedPresence = MocaValueParser.encode("" + presenceType);
        return RequestSender.sendPublishPresence(MocaValueParser.encode(statusInfo), encodedPresence);
    }

    // Uploads a new profile picture. Same flow as setGroupPicture but for
    // the current user: creates an upload message with the custom-picture
    // flag and queues it for upload.
    @Override
    public synchronized MOCA_STATUS_CODE setProfilePicture(String localPath) {
        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }

        if (TextUtils.isEmpty(localPath)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // The file must be readable before anything is queued.
        if (!FileUtils.isReadableFile(localPath)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        final CallManager action = new CallManager("upload", localPath);
        action.customPicture = true;
        action.setFileName(FileUtils.getCustomPicPath(false));
        action.setUrls(account.getUserId(), account.avatarUrl);

        final String nonce = queueOutgoingMessage(action, false);
        if (!TextUtils.isEmpty(nonce)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    // Enables or disables read receipts for the current user. When the value
    // changes, it is stored on the account and in the ImStore.
    @Override
    public synchronized MOCA_STATUS_CODE setReadReceipts(boolean enabled) {
        // An unchanged value returns early without a database write.
        if (account.notifyEnabled == enabled) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        account.notifyEnabled = enabled;
        final ContentValues cv = new ContentValues();
        // The column key is the enum constant's name().
        cv.put(ImStore.UserColumn.ReadReceipts.name(), enabled);
        ImStore.getInstance().update(cv, account.getUserId());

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
        if (sessionHelper != null) {
            // Any open call channel selects the voice route over the default route.
            if (CallRegistry.channelCount() > 0) {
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
        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
            if (TextUtils.isEmpty(messageId)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            }
            // The id is not checked locally. OK is returned once it is handed to native.
            sdkInterface.StarredMessage(messageId, true);
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }
        return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
    }

    // Signals that the UI is ready; schedules a delayed task after 100 ms.
    @Override
    public MOCA_STATUS_CODE setUiReady() {
        // The call is refused while isPolling is set.
        if (isPolling) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isCurrentUser(MocaImpl.account.defaultKey);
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

        // A null listener skips the availability check, so a listener can be detached while the
        // account is unavailable.
        if (videoListener != null && !account.isAvailable()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        final CallInfo channel = CallRegistry.findChannel(channelId);
        if (channel == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        CallSession session = CallSession.findInstance(channelId);

        // No existing session and listener provided — start new video call
        if (session == null && videoListener != null) {
            session = CallSession.getOrCreate(channel.hasVideo(), channelId);
            session.setDirection(channel.sdpDirection);
            session.setListener(videoListener);
            // The third argument is true when the channel is not yet active.
            newCallSession(channelId, channel.hasVideo(), !channel.isActive());
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        // Update existing session with listener or reset
        if (session != null) {
            session.setDirection(channel.sdpDirection);
            session.setListener(videoListener);

            // A null listener clears the session's listener, and the call still returns
            // OPERATION_FAILED.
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
        if (TextUtils.isEmpty(quality)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // Lower-casing lets "720P" pass. The stored and native value is always lowercase.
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

        // The quality is kept locally before it is passed to the native SDK.
        defaultVideoQuality = q;
        sdkInterface.SetVideoQuality(q);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    // Enables or disables voicemail deposit via RequestSender.
    @Override
    public synchronized MOCA_STATUS_CODE setVoicemailDepositEnabled(boolean enabled) {
        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
            return RequestSender.sendDepositVoicemail(enabled);
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
    }

    // Sets or clears a custom voicemail greeting. Validates login, sets the
    // mood field, then delegates to RequestSender.sendVoicemailGreeting.
    @Override
    public synchronized MOCA_STATUS_CODE setVoicemailGreeting(boolean custom, String customGreeting) {
        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
            if (custom) {
                // The custom greeting text is kept in account.mood. Choosing the default greeting
                // clears it to "".
                account.mood = customGreeting;
            } else {
                account.mood = "";
            }
            return RequestSender.sendVoicemailGreeting(custom);
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
    }

    // Marks a voicemail as read. Validates login, then delegates to
    // RequestSender.sendVisualVoicemailStatus("read", ...).
    @Override
    public synchronized MOCA_STATUS_CODE setVoicemailRead(String voicemailId, boolean isRead) {
        if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
            return RequestSender.sendVisualVoicemailStatus("read", voicemailId, isRead);
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
    }

    // ===== Whiteboard =====

    // Starts a group white-board session. Uses the group id itself when a
    // call channel exists for it, otherwise MocaWbSession.GUID(groupId, "").
    // The session id is appended to outPayload only if it is still empty.
    @Override
    public synchronized MOCA_STATUS_CODE startGroupWb(String groupId, StringBuffer outPayload) {
        // An existing call channel for the group decides between reusing groupId and a generated
        // GUID.
        final boolean inConversation = CallRegistry.findChannel(groupId) != null;

        String channelId;
        if (inConversation) {
            channelId = groupId;
        } else {
            channelId = MocaSettings.MocaWbSession.GUID(groupId, "");
        }

        final MOCA_STATUS_CODE result = joinWhiteboard(true, true, groupId, channelId);
        // A buffer that is not empty is left untouched even on success.
        if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK && outPayload.length() == 0) {
            outPayload.append(channelId);
        }

        return result;
    }

    // Starts a 1:1 white-board session. Generates a GUID from the userId
    // using MocaWbSession.GUID("", userId) and delegates to joinWhiteboard.
    @Override
    public synchronized MOCA_STATUS_CODE startWb(String userId, StringBuffer outPayload) {
        final String channelId = MocaSettings.MocaWbSession.GUID("", userId);

        final MOCA_STATUS_CODE result = joinWhiteboard(true, false, userId, channelId);
        if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            // Unlike startGroupWb, the id is appended whatever the buffer already holds.
            outPayload.append(channelId);
        }

        return result;
    }

}
