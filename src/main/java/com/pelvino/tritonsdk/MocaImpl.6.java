package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import java.util.List;

/**
 * Concrete Moca. Every public operation is synchronized on the instance, and most first require
 * MOCA_STATE_ACTIVATED plus an available account. Conference, message and call methods report
 * NOT_ACTIVATED when that fails, while contact and group methods report INVALID_STATE.
 */
final class MocaImpl extends Moca {
    protected static boolean initialized;
    protected static MocaSDKInterface sdkInterface;
    protected static MOCA_STATE state;
    protected static MocaImplCB callback;
    // true once deactivate() has run
    private boolean active;
    private final Runnable audioRouteTask;
    protected final Runnable periodicTask;
    protected static Context context;
    protected static MocaSettings.ProfileDetail profileDetail;
    protected static MocaCommon.UserProfile account;
    protected static Handler handler;
    protected OnMocaListener listener = null;
    private DatabaseManager database;
    public AudioRouter sessionHelper;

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
            // Empty the buffer so the caller never reads an id from an earlier request when the
            // registry is not ready.
            if (convId.length() != 0) {
                convId.delete(0, convId.length());
            }

            status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else {
            String channel = "";

            if (participants != null && participants.size() != 0) {
                // Walks backwards so that removing an entry does not shift the items still to be
                // checked.
                for (int p = participants.size() - 1; p >= 0; p--) {
                    String sourceName = participants.get(p);

                    if (ContactDatabase.getInstance().isUnavailable(sourceName)) {
                        participants.remove(sourceName);
                    }
                }

                // If every participant was removed, channel stays "" and the conference starts
                // with no invitees.
                if (participants.size() != 0) {
                    channel = joinStrings(participants);
                }
            }

            String id;

            // A guest-by-user caller may supply the id in convId. It is taken out of the buffer
            // here and written back below only if the start succeeds.
            if (account.guest.isByUser && convId.length() != 0) {
                id = convId.toString();
                convId.delete(0, convId.length());
            } else {
                id = StringUtils.generateId();
            }

            // A failed start leaves id null, so nothing is appended and the result becomes
            // OPERATION_FAILED.
            if (!sdkInterface.ConferenceStart(channel, id, videoCall, true)) {
                id = null;
            } else {
                // Read before openChannelWithMembers registers this call; a count of 0 means no
                // other call is open.
                boolean firstChannel = SessionRegistry.channelCount() == 0;
                sessionHelper.enableToneRoute(firstChannel, false, false);
                CallSession channelData = SessionRegistry.openChannelWithMembers(id, participants, videoCall
                        ? "video" : "audio");
                channelData.setRemoteUriAlias(account.getUserId());
                channelData.setStateByName("init");
                // The channel must be registered and in "init" before joining.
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

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            result = MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        } else if (TextUtils.isEmpty(convId)) {
            result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else {
            CallSession channelData = SessionRegistry.findChannel(convId);

            if (channelData == null || !channelData.isActive()) {
                result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            } else if (!sdkInterface.ConferenceUnHold(convId)) {
                result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            } else {
                // The orientation lock is released only after the SDK accepted the unhold.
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
        return applyGroupAction(convId, "unmuteall", "");
    }

    @Override
    public synchronized MOCA_STATUS_CODE conferenceUnmuteParticipant(String convId, String participant) {
        // An empty participant fails here before any state check, so it returns OPERATION_FAILED
        // even when not activated.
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
            CallSession channelData = SessionRegistry.findChannel(convId);

            if (channelData == null || !channelData.isActive()) {
                result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            } else {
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
            CallSession channelData = SessionRegistry.findChannel(convId);

            if (channelData == null || !channelData.isActive()) {
                result = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            } else {
                // Only "prev" and "next" are accepted, matched case-sensitively.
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
        // No participants: the group is created with just its name.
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
            if (null != participants && participants.size() != 0) {
                // Walks backwards because blocked or disabled contacts are removed by index from
                // the caller's list. Entries with no known contact are kept, and the list may end
                // up empty and still be sent.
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

    protected synchronized MOCA_STATUS_CODE endCall(String convId, String reason) {
        MOCA_STATUS_CODE status;
        boolean complete;

        if (TextUtils.isEmpty(convId)) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else {
            CallSession channelData = SessionRegistry.findChannel(convId);

            if (channelData == null) {
                status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            } else {
                // A call that is None or already End cannot be ended again, so a second endCall
                // fails.
                switch (channelData.getState()) {
                    case None:
                    case End:
                        status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
                        break;
                    default:
                        complete = false;
                        // While a screen share is running, the video stream is left alone at this
                        // point.
                        if (!channelData.hasScreenShare()) {
                            VideoStreamManager streamManager = VideoStreamManager.findInstance(convId);

                            if (streamManager != null) {
                                streamManager.setListener((OnMocaVideoListener) null);
                                streamManager.stop(true, true);
                            }
                        }

                        // While the call is being transferred, the SDK end is skipped and the call
                        // counts as complete.
                        if (!channelData.isTransferredTo("MTRXTRANSFERRING")) {
                            complete = sdkInterface.CallEnd(convId, reason);
                        } else {
                            complete = true;
                        }

                        // State "end" and cleanup happen only when the end completed; on failure
                        // the channel stays registered.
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

    protected void saveProfile() {
        // reset() clears the record before the account fields are copied in.
        MessageHelper.AccountRecord record = new MessageHelper.AccountRecord();
        record.reset();
        record.email = account.email;
        record.userId = account.userId;
        record.displayName = account.displayName;
        record.avatarUrl = account.avatarUrl;
        record.region = account.region;
        record.status = account.status;
        record.nickname = account.nickname;
        record.lastLogin = account.getLastLogin();
        record.notifyEnabled = account.notifyEnabled;
        record.setState(account.registration.ordinal());
        MessageHelper.AccountRecord existingRecord = UserTable.getInstance().getByUsername(record.userId);

        if (null != existingRecord) {
            // Only the changed columns are written to an existing row.
            ContentValues contentValues = record.getChanges(existingRecord);
            UserTable.getInstance().update(contentValues, record.userId);

            // An empty region in memory is filled from the stored row.
            if (TextUtils.isEmpty(account.region)) {
                account.region = existingRecord.region;
            }
        } else {
            UserTable.getInstance().insert(record);
            // Registration is saved only when the user row is first created.
            saveRegistration(record.email, record.userId);
        }
    }

    protected void cleanupCall(String convId) {
        VideoStreamManager streamManager = VideoStreamManager.findInstance(convId);

        if (streamManager != null) {
            streamManager.setListener((OnMocaVideoListener) null);
            streamManager.stop(true, true);
        }

        // Order: stop the stream, release it, drop the channel, then schedule the audio route
        // task.
        VideoStreamManager.release(convId);
        SessionRegistry.removeChannel(convId);
        // Removing the callback before posting means several cleanups within 250 ms lead to a
        // single audio route run.
        handler.removeCallbacks(audioRouteTask);
        handler.postDelayed(audioRouteTask, 250L);
    }

    @Override
    public synchronized MOCA_STATUS_CODE deactivate() {
        MOCA_STATUS_CODE result;

        // Once set, repeated calls return OK without calling the SDK again.
        if (active) {
            result = MOCA_STATUS_CODE.MOCA_STATUS_OK;
        } else {
            sdkInterface.Deactivate();
            active = true;
            state = MOCA_STATE.MOCA_STATE_IDLING;
            // The flag is persisted, so it is still set after a restart.
            PrefsStore.putBoolean("mocatsreguout", true);
            result = MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        return result;
    }

    @Override
    public synchronized String decompressText(String firstname, String lastname, String message) {
        // A null or empty message is returned unchanged. The name arguments are not used.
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

    @Override
    public synchronized MOCA_STATUS_CODE deleteContactFromGroup(String gid, String memberNo) {
        MOCA_STATUS_CODE status;

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        } else if (TextUtils.isEmpty(gid) || TextUtils.isEmpty(memberNo)) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else if (isCurrentUser(memberNo)) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else if (!GroupMemberDao.getInstance().isAdminOf(gid, true)) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else {
            MessageHelper.GroupContactRecord group = GroupDao.getInstance().findByGid(gid);

            // The member whose number equals the group record's mobileNo cannot be removed.
            if (group != null && group.mobileNo.equals(memberNo)) {
                status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            } else {
                status = MocaMessageBuilder.sendDeleteContactFromGroup(gid, memberNo);
            }
        }

        return status;
    }

    @Override
    public synchronized MOCA_STATUS_CODE deleteDeviceToken() {
        MOCA_STATUS_CODE status;

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        } else {
            // An empty token is sent. The local stored token is replaced only after the send
            // returns OK.
            status = MocaMessageBuilder.sendDeviceToken("");
            if (MOCA_STATUS_CODE.MOCA_STATUS_OK == status) {
                UserTable.getInstance().setDeviceToken(account, "DTADD||");
            }
        }

        return status;
    }

    @Override
    public synchronized MOCA_STATUS_CODE deleteGroup(String gid) {
        MOCA_STATUS_CODE status;

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        } else if (TextUtils.isEmpty(gid)) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else {
            MessageHelper.GroupContactRecord group = GroupDao.getInstance().findByGid(gid);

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

    @Override
    public synchronized MOCA_STATUS_CODE deleteMessageByImId(final String imId) {
        MOCA_STATUS_CODE status;

        if (TextUtils.isEmpty(imId)) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else {
            MessageHelper.ImRecord imRecord = MessageStore.getInstance().getMessageByImId(imId);

            if (imRecord == null) {
                status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            } else if (imRecord.status == MOCA_DIRECTION_STATUS.Queued) {
                // Posted to the handler, so the callback runs after this synchronized method has
                // returned.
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
                // Group messages go through the group relay; direct messages use the contact
                // number.
                status = !TextUtils.isEmpty(imRecord.gid)
                        ? MocaMessageBuilder.sendRelayGroupImDelete(imId, imRecord.gid)
                        : MocaMessageBuilder.sendDeleteIm(imId, imRecord.mobileno, imRecord.gid, !imRecord.isReceived);
            }
        }

        return status;
    }

    @Override
    public synchronized MOCA_STATUS_CODE deleteMyStatus(String statusId) {
        return state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()
                ? MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE
                : MocaMessageBuilder.sendMyStatusDelete(statusId);
    }

    @Override
    public synchronized MOCA_STATUS_CODE deleteVoicemail(String id) {
        return state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()
                ? MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE
                : MocaMessageBuilder.sendVisualVoicemailStatus("delete",
                        id, false);
    }

    @Override
    public synchronized MOCA_STATUS_CODE downloadFile(String fileId) {
        // -1 is passed when no offset is given.
        return downloadFile2(fileId, -1, false);
    }

    @Override
    public synchronized MOCA_STATUS_CODE downloadFile(String fileId, int offset) {
        return downloadFile2(fileId, offset, false);
    }

    @Override
    public synchronized MOCA_STATUS_CODE downloadThumbnail(String fileId) {
        // The same download path as downloadFile, with the thumbnail flag set.
        return downloadFile2(fileId, -1, true);
    }

    protected void scheduleTask() {
        if (account.isAvailable()) {
            // Removing first keeps at most one pending run. The task repeats only while the
            // account is available.
            handler.removeCallbacks(periodicTask);
            handler.postDelayed(periodicTask, 60 * 1000);
        }
    }

    @Override
    public synchronized MOCA_STATUS_CODE editGroupIM(String content, String groupId, String refId) {
        MOCA_STATUS_CODE status;

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        } else if (TextUtils.isEmpty(groupId) && TextUtils.isEmpty(refId)) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else {
            // Content is compressed before sending. The length test below uses the compressed
            // form, so compressed text of 63 characters is stored decompressed.
            content = StringUtils.compress(true, content);
            status = MocaMessageBuilder.sendEditIm(refId, groupId, "", content);
            // The local row is changed only after the send succeeds. It is marked Sending with the
            // edit time set to now.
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
            // Same storage rule as editGroupIM: compress first, then store short results
            // decompressed.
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

    @Override
    public synchronized MOCA_STATUS_CODE endWb(String channelId) {
        // Always reports OK, whatever removeWbSession finds.
        removeWbSession(channelId, null);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public synchronized MOCA_STATUS_CODE exitFromGroup(String gid) {
        MOCA_STATUS_CODE status;

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        } else if (TextUtils.isEmpty(gid)) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        } else {
            MessageHelper.GroupContactRecord group = GroupDao.getInstance().findByGid(gid);

            if (group == null) {
                status = null;
            } else {
                List<MessageHelper.GroupRecord> members = GroupMemberDao.getInstance().findByGroup(gid);
                boolean isCurrentUserOwner = false;

                for (int m = 0; m < members.size(); m++) {
                    MessageHelper.GroupRecord member = members.get(m);

                    if (isCurrentUser(member.groupId)) {
                        isCurrentUserOwner = member.groupRole == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER.ordinal();
                        break;
                    }
                }

                // The group owner is not allowed to exit.
                if (isCurrentUserOwner) {
                    status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
                } else {
                    // For a group already deleted, the membership is removed locally only. The
                    // listener is notified 10 ms later on the handler, after this method returns.
                    if (group.isDeleted) {
                        GroupMemberDao.getInstance().deleteMember(gid, account.getUserId());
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

    @Override
    public synchronized MOCA_STATUS_CODE feccReset(String callId, boolean stop) {
        MOCA_STATUS_CODE status = MOCA_STATUS_CODE.MOCA_STATUS_OK;

        if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable()) {
            status = MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        } else {
            CallSession channelData = SessionRegistry.findChannel(callId);

            // Only an active call that has video can take the FECC revoke, which is sent to the
            // call's remote URI.
            if (channelData == null || !channelData.isActive() || !channelData.hasVideo()) {
                status = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            } else {
                status = MocaMessageBuilder.sendFeccRevoke(callId, channelData.getRemoteUri(), stop);
            }
        }

        return status;
    }

    protected void reset() {
        // The database is reloaded first, so the resend and refresh steps read fresh data.
        database.reload();
        onReset();
        resendPendingMessages();
        sendGroupContactList();
        refreshContacts(false, true);

        // A guest that is on keeps its current state.
        if (!account.guest.isOn) {
            state = MOCA_STATE.MOCA_STATE_IDLING;
        }

        // Registration is cleared last, after the pending work has been queued.
        clearRegistration();
    }

    /**
     * When run, resends pending messages.
     */
    private class DeferredCleanup implements Runnable {
        long lastRunTime = -1L;

        @Override
        public void run() {
            resendPendingMessages();
        }
    }
}
