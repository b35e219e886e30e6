package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Base64;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The object handed to the engine's Init. The engine calls Callback(String) with every event: an
 * XML document whose element names say what it is (MocaCommon.ServerCommand). Each event is
 * handled on MocaImpl.handler, where it moves the SDK's state, fills its stores and tells the
 * OnMocaListener. REST results reach the same handling through handleSyncResult.
 */
final class MocaImplCB extends MocaJavaCB implements FileTransferListener {
    private static final String TAG = "MocaImplCB";

    /** How long an incoming call rings, and how long an accepted call may take to connect. */
    private static final long INCOMING_CALL_TIMEOUT_MS = 60000L;
    private static final long CONNECTING_CALL_TIMEOUT_MS = 30000L;

    private final MocaImpl impl;
    private final OnMocaListener listener;
    private final HashMap<String, Runnable> incomingCallTimeouts = new HashMap<>();
    private final HashMap<String, Runnable> connectingCallTimeouts = new HashMap<>();

    MocaImplCB(MocaImpl impl, OnMocaListener listener) {
        this.impl = impl;
        this.listener = listener;
    }

    @Override
    protected void Callback(final String arg) {
        if (TextUtils.isEmpty(arg)) {
            return;
        }
        final MocaCommon.ServerCommand cmd = MocaCommon.ServerCommand.parseCommand(arg);
        MocaImpl.handler.post(new Runnable() {
            @Override
            public void run() {
                handleSyncResult(0, cmd, true, arg, null);
            }
        });
    }

    /** Push data parsed by the engine is an event like any other. */
    void postFcm(String parsedText, MOCA_FCM_INFO info) {
        Callback(parsedText);
    }

    void handleSyncResult(int code, MocaCommon.ServerCommand cmd, boolean success, String xml, HashMap<String, String> params) {
        try {
            dispatch(cmd, success, xml);
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    private void dispatch(MocaCommon.ServerCommand cmd, boolean success, String xml) {
        final HashMap<String, String> map = TritonXmlParser.parseKeyValues(cmd, false, xml);
        final boolean ok = success && !"failure".equals(map.get("status"));
        switch (cmd) {
            case NETWORK_CONNECTED:
                onConnected();
                break;
            case NETWORK_DISCONNECTED:
            case TRANSPORT:
                MocaImpl.featureFlags.connected = false;
                if (cmd == MocaCommon.ServerCommand.TRANSPORT) {
                    MocaImpl.featureFlags.transportFailed = true;
                } else {
                    MocaImpl.featureFlags.networkFailed = true;
                }
                MocaImpl.account.setOnline(false);
                if (MocaImpl.state == MOCA_STATE.MOCA_STATE_ACTIVATED || MocaImpl.state == MOCA_STATE.MOCA_STATE_CONNECTED) {
                    MocaImpl.state = MOCA_STATE.MOCA_STATE_CONNECTION_FAILED;
                }
                listener.onNetworkStatus(false, "No network");
                break;
            case SERVER_INFO:
                MocaImpl.featureFlags.meetingEnabled = StringUtils.parseBoolean(map.get("meeting"), false);
                if ("false".equals(map.get("versionsupported"))) {
                    MocaImpl.featureFlags.versionNotSupported = true;
                    listener.onLatestClientInfo("", map.get("version"), "android", map.get("url"), map.get("minversion"));
                }
                listener.onServerInfo(map.get("algorithm"), map.get("relayip"), map.get("ip"));
                break;
            case CERT_VERIFY_STATUS:
                MocaImpl.featureFlags.certFailed = !ok;
                if (!ok) {
                    MocaImpl.state = MOCA_STATE.MOCA_STATE_CERT_ERROR;
                }
                listener.onCertVerifyStatus(ok, map.get("servername"));
                break;
            case LICENSE:
                MocaImpl.featureFlags.licenseExpired = true;
                listener.onLicenseExpired(map.get("message"));
                break;
            case REGISTER:
                onRegister(ok, map);
                break;
            case UNREGISTER:
                MocaImpl.featureFlags.registered = false;
                MocaImpl.account.setOnline(false);
                MocaImpl.state = MOCA_STATE.MOCA_STATE_LOGGED_OUT;
                listener.onUserUnregistered(ok, map.get("message"));
                break;
            case GET_IMS:
            case IM:
            case GROUP_IM:
            case GROUP_IMS:
            case MULTIPLE_GROUP_IMS:
                onIms(cmd, xml);
                break;
            case IM_READ:
            case GROUP_IM_READ:
                onRead(cmd == MocaCommon.ServerCommand.GROUP_IM_READ, map);
                break;
            case DELETE_IM:
                deleteIm(true, map.get("fromuser"), map.get("imid"), map.get("groupid"), false);
                break;
            case IM_TYPING_STATUS:
                listener.onReceiveIMTypingStatus(StringUtils.parseBoolean(map.get("typing"), false), map.get("fromuser"));
                break;
            case GROUP_IM_TYPING_STATUS:
                listener.onReceiveIMGroupTypingStatus(StringUtils.parseBoolean(map.get("typing"), false), map.get("fromuser"), map.get("groupid"));
                break;
            case GET_CONTACTS:
            case GET_ALL_CONTACTS:
            case SYNC_CONTACTS:
                onContacts(cmd, xml);
                break;
            case ADD_CONTACT:
                if (ok) {
                    impl.completeContactAdd(true, map.get("contact"));
                }
                listener.onContactAdded(ok, map.get("contact"));
                break;
            case DELETE_CONTACT:
                if (ok) {
                    ContactDatabase.getInstance().deleteByUsername(map.get("contact"));
                }
                listener.onContactDeleted(ok, map.get("contact"));
                break;
            case BLOCK_CONTACT:
            case UNBLOCK_CONTACT:
                final boolean block = cmd == MocaCommon.ServerCommand.BLOCK_CONTACT;
                if (ok) {
                    ContentValues values = new ContentValues();
                    values.put(ContactDatabase.ContactColumn.Blocked.name(), block);
                    ContactDatabase.getInstance().updateContact(values, map.get("contact"));
                }
                if (block) {
                    listener.onContactBlocked(ok, map.get("contact"), true);
                } else {
                    listener.onContactUnblocked(ok, map.get("contact"), false);
                }
                break;
            case PRESENCE:
            case CONTACT_STATUS:
            case GET_PRESENCE_CONTACTS:
                for (MOCA_CONTACT contact : TritonXmlParser.parseContactsPresence(cmd, xml)) {
                    ContactDatabase.getInstance().updateContact(new DB_Common.ContactRecord().appendPresenceDiff(new ContentValues(), contact), contact.mobileNo);
                }
                impl.refreshContacts(false, true);
                break;
            case CREATE_GROUP:
            case GET_GROUPS:
            case GROUPS:
                final List<MOCA_GROUP_CONTACT> groups = TritonXmlParser.parseGroupList(cmd, xml);
                applyGroupContacts("addgroupaddparty", groups, -1L);
                if (cmd == MocaCommon.ServerCommand.CREATE_GROUP) {
                    listener.onCreatedGroup(ok, map.get("groupname"), map.get("groupid"));
                }
                break;
            case RENAME_GROUP:
                if (ok) {
                    ContentValues values = new ContentValues();
                    values.put(GroupStore.GroupColumn.Name.name(), StringUtils.decodeBase64(map.get("gname")));
                    GroupStore.getInstance().updateGroup(values, map.get("groupid"));
                }
                listener.onRenamedGroup(ok, map.get("groupid"), StringUtils.decodeBase64(map.get("gname")));
                break;
            case DELETE_GROUP:
            case EXIT_FROM_GROUP:
                if (ok) {
                    GroupStore.getInstance().deleteByGid(map.get("groupid"));
                    ConversationStore.getInstance().deleteByGroup(map.get("groupid"));
                }
                if (cmd == MocaCommon.ServerCommand.DELETE_GROUP) {
                    listener.onDeletedGroup(ok, map.get("groupid"), map.get("gname"), true);
                } else {
                    listener.onExitedFromGroup(ok, map.get("status"), map.get("groupid"));
                }
                impl.sendGroupContactList();
                break;
            case DELETE_CONTACT_FROM_GROUP:
                if (ok) {
                    ConversationStore.getInstance().deleteMember(map.get("groupid"), map.get("contact"));
                }
                listener.onContactDeletedFromGroup(ok, map.get("contact"), map.get("groupid"));
                break;
            case CHANGE_GROUP_ROLE:
                final MOCA_GROUP_ROLE role = MOCA_GROUP_ROLE.values()[StringUtils.parseInt(map.get("role"), 0)];
                ContentValues roleValues = new ContentValues();
                roleValues.put(ConversationStore.GroupMemberColumn.Role.name(), role.ordinal());
                ConversationStore.getInstance().updateMember(roleValues, map.get("groupid"), map.get("contact"));
                listener.onChangeGroupRole(map.get("groupid"), map.get("contact"), role);
                break;
            case CALL:
                onCall(map);
                break;
            case CALL_LOGS:
                listener.onCallLogs(TritonXmlParser.parseCallLogs(cmd, xml));
                break;
            case GET_ALL_RECORDINGS:
                listener.onRecordings(TritonXmlParser.parseRecordings(cmd, xml));
                break;
            case GET_CONTACTS_LOCATION:
                listener.onLocations(TritonXmlParser.parseLocations(cmd, xml));
                break;
            case SERVER_NOTIFY:
                listener.onServerNotify(map.get("status"), map.get("message"), map.get("id"));
                break;
            case UI_NOTIFY:
                impl.refreshContacts(false, true);
                impl.sendGroupContactList();
                break;
            default:
                break;
        }
    }

    /** The engine reached the server: CONNECTED, then the stored login, if any, is resumed. */
    private void onConnected() {
        MocaImpl.featureFlags.connected = true;
        MocaImpl.featureFlags.networkFailed = false;
        MocaImpl.featureFlags.transportFailed = false;
        if (MocaImpl.state != MOCA_STATE.MOCA_STATE_ACTIVATED) {
            MocaImpl.state = MOCA_STATE.MOCA_STATE_CONNECTED;
        }
        listener.onNetworkStatus(true, "Connected");
        listener.onSDKConnected(true, impl.getLoggedInUsers());
        if (MocaImpl.state == MOCA_STATE.MOCA_STATE_CONNECTED && !TextUtils.isEmpty(MocaImpl.account.getUserId())) {
            impl.restoreLastUser();
        }
    }

    private void onRegister(boolean ok, HashMap<String, String> map) {
        if (!ok) {
            MocaImpl.featureFlags.registered = false;
            final int error = StringUtils.parseInt(map.get("code"), -1);
            if (error == -4) {
                MocaImpl.featureFlags.licenseExpired = true;
            }
            if (StringUtils.parseInt(map.get("code"), 0) == 503) {
                MocaImpl.featureFlags.serviceUnavailableCount++;
            }
            listener.onLoginFailure(new MOCA_LOGIN_USER(MocaImpl.account), map.get("message"));
            return;
        }
        MocaImpl.featureFlags.registered = true;
        MocaImpl.featureFlags.serviceUnavailableCount = 0;
        if (map.containsKey("baseresturl") || map.containsKey("wburl")) {
            MocaImpl.account.applyUrls(map);
        }
        if (!TextUtils.isEmpty(map.get("authtoken"))) {
            RequestBuilder.setAuthToken(map.get("authtoken"));
        }
        MocaImpl.state = MOCA_STATE.MOCA_STATE_ACTIVATED;
        impl.onLoggedIn(true);
        // What waited while signed out (queued messages, pagination) goes out now.
        impl.scheduleTimeout(true, 1000L);
    }

    /**
     * Messages from the server: the account's own come back as delivery reports of what it sent,
     * the others are stored and handed to the listener.
     */
    private void onIms(MocaCommon.ServerCommand cmd, String xml) {
        final String gid = XmlUtils.getElementText(xml, "groupid");
        final HashMap<String, List<MOCA_IM>> sessions = TritonXmlParser.parseIms(cmd, xml, gid);
        for (List<MOCA_IM> ims : sessions.values()) {
            for (MOCA_IM im : ims) {
                if (!im.isReceived) {
                    ContentValues values = new ContentValues();
                    values.put(MessageStore.MessageColumn.Status.name(), im.status.ordinal());
                    MessageStore.getInstance().update(values, im.imId);
                    if (im.isGroup) {
                        listener.onSentGroupIM(im.status.name().toLowerCase(), im.gid, im.imId);
                    } else {
                        listener.onSentIM(im.status.name().toLowerCase(), im.mobileno, im.imId);
                    }
                    continue;
                }
                DB_Common.ImRecord record = new DB_Common.ImRecord(im);
                MessageStore.getInstance().insertMessage(false, record, true);
                if (im.isCompressed) {
                    im.message = StringUtils.decompress(im.message);
                    im.isCompressed = false;
                }
                if (im.isGroup) {
                    listener.onReceivedGroupIM(im.gid, im.imId, im);
                } else {
                    listener.onReceivedIM(im.mobileno, im.imId, im);
                }
            }
        }
    }

    private void onRead(boolean group, HashMap<String, String> map) {
        final String imId = map.get("imid");
        ContentValues values = new ContentValues();
        values.put(MessageStore.MessageColumn.Status.name(), MOCA_DIRECTION_STATUS.Read.ordinal());
        MessageStore.getInstance().update(values, imId);
        if (group) {
            listener.onReceivedGroupIMRead(imId, map.get("fromuser"), map.get("groupid"), true);
        } else {
            listener.onReceivedIMRead(imId, map.get("fromuser"), true);
        }
    }

    private void onContacts(MocaCommon.ServerCommand cmd, String xml) {
        for (MOCA_CONTACT contact : TritonXmlParser.parseContacts(cmd, xml)) {
            DB_Common.ContactRecord existing = ContactDatabase.getInstance().getContact(contact.mobileNo);
            if (existing == null) {
                ContactDatabase.getInstance().insertContact(true, new DB_Common.ContactRecord(contact));
            } else {
                ContactDatabase.getInstance().updateContact(existing.buildUpdateValues(contact), contact.mobileNo);
            }
        }
        impl.refreshContacts(false, true);
    }

    /** A call event: "request" rings here, the peer's "accept", "reject" and "end" move the call. */
    private void onCall(HashMap<String, String> map) {
        final String callId = map.get("callid");
        final String state = map.get("state");
        final boolean video = StringUtils.parseBoolean(map.get("video"), false);
        if (TextUtils.isEmpty(callId) || state == null) {
            return;
        }
        CallInfo call = SessionRegistry.openChannel(callId);
        switch (state) {
            case "request":
                call = SessionRegistry.openChannel(callId, video ? "video" : "audio", map.get("from"));
                call.setRemoteUri(map.get("from"));
                call.setStateByName("request");
                startIncomingCallTimeout(callId);
                listener.onReceivedCallRequest(callId, map.get("from"), video, map.get("displayname"), "normal");
                break;
            case "ringing":
                listener.onReceivedCallRetrying(callId, "ringing");
                break;
            case "accept":
                removeIncomingCallTimeout(callId);
                setConnectingCallTimeout(callId, false);
                if (call != null) {
                    call.setStateByName("active");
                }
                listener.onReceivedCallAccepted(callId);
                listener.onReceivedCallConnected(callId, video);
                break;
            case "reject":
            case "busy":
                removeIncomingCallTimeout(callId);
                SessionRegistry.removeChannel(callId);
                listener.onReceivedCallReject(callId);
                break;
            default:
                removeIncomingCallTimeout(callId);
                setConnectingCallTimeout(callId, false);
                SessionRegistry.removeChannel(callId);
                listener.onReceivedCallEnd(callId, state);
                break;
        }
    }

    private void startIncomingCallTimeout(final String callId) {
        removeIncomingCallTimeout(callId);
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                incomingCallTimeouts.remove(callId);
                SessionRegistry.removeChannel(callId);
                listener.onReceivedCallEnd(callId, "noanswer");
            }
        };
        incomingCallTimeouts.put(callId, timeout);
        MocaImpl.handler.postDelayed(timeout, INCOMING_CALL_TIMEOUT_MS);
    }

    void removeIncomingCallTimeout(String callId) {
        Runnable timeout = incomingCallTimeouts.remove(callId);
        if (timeout != null) {
            MocaImpl.handler.removeCallbacks(timeout);
        }
    }

    /** Starts (or stops) the wait for an accepted call to connect; when it runs out the call fails. */
    void setConnectingCallTimeout(final String callId, boolean start) {
        Runnable timeout = connectingCallTimeouts.remove(callId);
        if (timeout != null) {
            MocaImpl.handler.removeCallbacks(timeout);
        }
        if (start) {
            timeout = new Runnable() {
                @Override
                public void run() {
                    connectingCallTimeouts.remove(callId);
                    SessionRegistry.removeChannel(callId);
                    listener.onReceivedCallFailed(callId, "timeout");
                }
            };
            connectingCallTimeouts.put(callId, timeout);
            MocaImpl.handler.postDelayed(timeout, CONNECTING_CALL_TIMEOUT_MS);
        }
    }

    /** Stores groups and their members (one entry per member), then reports the group list. */
    void applyGroupContacts(String action, List<MOCA_GROUP_CONTACT> groups, long time) {
        for (MOCA_GROUP_CONTACT group : groups) {
            DB_Common.GroupContactRecord stored = GroupStore.getInstance().findByGid(group.groupId);
            if (stored == null) {
                GroupStore.getInstance().insertGroup(new DB_Common.GroupContactRecord(group));
            } else {
                ContentValues values = stored.buildUpdateValues(group);
                if (values.size() != 0) {
                    GroupStore.getInstance().updateGroup(values, group.groupId);
                }
            }
            if (!TextUtils.isEmpty(group.mobileNo)
                    && ConversationStore.getInstance().findMember(group.groupId, group.mobileNo) == null) {
                DB_Common.GroupRecord member = new DB_Common.GroupRecord();
                member.groupId = group.groupId;
                member.groupName = group.mobileNo;
                member.groupRole = group.role.ordinal();
                member.isAdmin = group.historyOn;
                ConversationStore.getInstance().insertMember(member);
            }
        }
        impl.sendGroupContactList();
    }

    /** True when the picture is on this device already; the listener then hears where it is. */
    boolean checkPicture(boolean isGroup, String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        final String path = isGroup ? FtFileUtils.getCustomPicGPath(id, true) : FtFileUtils.getCustomPicBPath(id, true);
        if (!FtFileUtils.isReadableFile(path)) {
            return false;
        }
        if (isGroup) {
            listener.onGroupPictureChanged(true, id, path);
        } else {
            listener.onReceivedContactPicture(id, path);
        }
        return true;
    }

    /** Writes pictures sent as base64 ("c"+user or "g"+group id) to their files. */
    void queueCustomPictures(HashMap<String, String> pictures) {
        for (Map.Entry<String, String> entry : pictures.entrySet()) {
            final String key = entry.getKey();
            if (key.length() < 2 || TextUtils.isEmpty(entry.getValue()) || "null".equals(entry.getValue())) {
                continue;
            }
            final boolean isGroup = key.charAt(0) == 'g';
            final String id = key.substring(1);
            final String path = isGroup ? FtFileUtils.getCustomPicGPath(id, true) : FtFileUtils.getCustomPicBPath(id, true);
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(Base64.decode(entry.getValue(), Base64.DEFAULT));
            } catch (Exception e) {
                continue;
            }
            checkPicture(isGroup, id);
        }
    }

    /** Removes a message (and its file) whose time is up. */
    void doAutoDelete(boolean scheduled, String id, String filePath) {
        DB_Common.ImRecord record = MessageStore.getInstance().getMessageByImId(id);
        MessageStore.getInstance().markMessageDeleted(id, true);
        if (!TextUtils.isEmpty(filePath)) {
            FtFileUtils.deleteFile(filePath);
        }
        if (record != null) {
            if (TextUtils.isEmpty(record.gid)) {
                listener.onReceivedDeleteIM(true, record.mobileno, id);
            } else {
                listener.onReceivedGroupDeleteIM(true, record.gid, id);
            }
        }
    }

    /** Deletes a message here; myDelete tells whether the account's own delete (or a queued one) did it. */
    void deleteIm(boolean fromServer, String from, String imId, String groupId, boolean myDelete) {
        DB_Common.ImRecord record = MessageStore.getInstance().getMessageByImId(imId);
        if (record == null) {
            return;
        }
        MessageStore.getInstance().deleteMessage(imId, record);
        if (TextUtils.isEmpty(record.gid)) {
            listener.onReceivedDeleteIM(myDelete, from != null ? from : record.mobileno, imId);
        } else {
            listener.onReceivedGroupDeleteIM(myDelete, from != null ? from : record.gid, imId);
        }
    }

    /** Starts the file-transfer worker, reporting to this object. */
    void startFtHandler() {
        FtManager.setListener(this);
        FtManager.startWorker();
    }

    @Override
    public void onMocaFtStatus(final FtTransfer transfer, final boolean success, final MocaCommon.MessageStatus messageStatus,
            final String statusDescription) {
        MocaImpl.handler.post(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put(MessageStore.MessageColumn.Status.name(),
                        (success ? MOCA_DIRECTION_STATUS.Sent : MOCA_DIRECTION_STATUS.UiFailed).ordinal());
                MessageStore.getInstance().update(values, transfer.getItemId());
                listener.onFileStatus(transfer.getItemId(), transfer.getDirection(), transfer.getFilePath(),
                        transfer.getUrl(false), statusDescription, success ? 1 : 0, transfer.getState());
            }
        });
    }

    @Override
    public void onMocaFtStatus(final FtTransfer transfer, final long progress, final long total) {
        MocaImpl.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFileTransferStatus("" + progress, "" + total, FtFileUtils.getFileExtension(transfer.getFilePath()),
                        transfer.getState(), total, progress, transfer.getItemId());
            }
        });
    }
}
