/*
 * Routes engine events and REST results through dispatch, which parses the XML into one flat
 * key-value map, derives a single success flag and switches on the command. Each case updates
 * MocaImpl's static state (state, featureFlags, account, profileDetail), the SQL stores and
 * SessionRegistry before it calls the listener. Engine and push events are parsed on the caller's
 * thread and handled later on MocaImpl.handler, while handleSyncResult dispatches on whatever
 * thread calls it. Call and conference invites start per-id timeouts posted on the handler and
 * kept in two maps that later events cancel. File-transfer callbacks are re-posted to the same
 * handler, and a finished upload is announced to the server through MocaMessageBuilder.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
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
    /**
     * Pending "noanswer" timeouts, keyed by call or conference id. A new start for the same id
     * cancels and replaces the old entry, and removeIncomingCallTimeout cancels it and drops the
     * entry.
     */
    private final HashMap<String, Runnable> incomingCallTimeouts = new HashMap<>();
    /**
     * Pending connect timeouts, keyed by call id. They are set and cleared only through
     * setConnectingCallTimeout and its own runnable.
     */
    private final HashMap<String, Runnable> connectingCallTimeouts = new HashMap<>();

    MocaImplCB(MocaImpl impl, OnMocaListener listener) {
        this.impl = impl;
        this.listener = listener;
    }

    @Override
    protected void Callback(final String xml) {
        // Engine events are never flagged as push, so a call request arriving here goes to
        // onReceivedCallRequest and not to the push variant.
        post(xml, false);
    }

    /** Push data parsed by the engine is an event like any other; a call or conference it carries rings as a push. */
    void postFcm(String parsedText, MOCA_FCM_INFO info) {
        // The parsed text takes the same path as an engine event, but with push set, so onCall and
        // onConferenceInvite pick the push listener methods.
        post(parsedText, true);
    }

    private void post(final String xml, final boolean push) {
        // Null or empty text is dropped before parsing, so no work is posted for it.
        if (TextUtils.isEmpty(xml)) {
            return;
        }
        final MocaCommon.ServerCommand cmd = MocaCommon.ServerCommand.parseCommand(xml);
        MocaImpl.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Engine events always pass success as true. Failure can then come only from a
                    // status value in the XML (see ok in dispatch).
                    dispatch(cmd, true, xml, push);
                } catch (Exception e) {
                    // An exception thrown by any handler is logged and swallowed here, so it does
                    // not propagate out of the posted Runnable.
                    Logger.logException(TAG, e);
                }
            }
        });
    }

    /**
     * Unlike post, this dispatches directly on the calling thread. It also passes the caller's
     * success through, so a failed REST request reaches the handlers with ok false.
     */
    void handleSyncResult(int code, MocaCommon.ServerCommand cmd, boolean success, String xml, HashMap<String, String> params) {
        try {
            dispatch(cmd, success, xml, false);
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    private void dispatch(MocaCommon.ServerCommand cmd, boolean success, String xml, boolean push) {
        // Every command gets the same flat map. Handlers read only the keys they need and get null
        // for absent ones.
        final HashMap<String, String> map = TritonXmlParser.parseKeyValues(cmd, false, xml);
        // ok is false when the transport reported failure or when the XML's status is literally
        // "failure" or "false". Any other status, including none, counts as success. Example:
        // success true with status "failure" gives false, and success true with no status gives
        // true.
        final boolean ok = success && !"failure".equals(map.get("status")) && !"false".equals(map.get("status"));
        // Commands without a case fall to default and are ignored.
        switch (cmd) {
            case NETWORK_CONNECTED:
                onConnected();
                break;
            case NETWORK_DISCONNECTED:
            case TRANSPORT:
                // Both kinds of disconnect clear connected but set different failure flags, so the
                // two causes can be told apart later. Both are reported with the same "No network"
                // text.
                MocaImpl.featureFlags.connected = false;
                if (cmd == MocaCommon.ServerCommand.TRANSPORT) {
                    MocaImpl.featureFlags.transportFailed = true;
                } else {
                    MocaImpl.featureFlags.networkFailed = true;
                }
                MocaImpl.account.setOnline(false);
                // Only an ACTIVATED or CONNECTED state drops to CONNECTION_FAILED. Any other
                // state, such as LOGGED_OUT or CERT_ERROR, is kept.
                if (MocaImpl.state == MOCA_STATE.MOCA_STATE_ACTIVATED || MocaImpl.state == MOCA_STATE.MOCA_STATE_CONNECTED) {
                    MocaImpl.state = MOCA_STATE.MOCA_STATE_CONNECTION_FAILED;
                }
                listener.onNetworkStatus(false, "No network");
                break;
            case SERVER_INFO:
                // meeting falls back to false when the key is absent.
                MocaImpl.featureFlags.meetingEnabled = StringUtils.parseBoolean(map.get("meeting"), false);
                // Only the literal "false" marks the version unsupported. An absent key leaves
                // versionNotSupported as it was and sends no client info.
                if ("false".equals(map.get("versionsupported"))) {
                    MocaImpl.featureFlags.versionNotSupported = true;
                    listener.onLatestClientInfo("", map.get("version"), "android", map.get("url"), map.get("minversion"));
                }
                listener.onServerInfo(map.get("algorithm"), map.get("relayip"), map.get("ip"));
                break;
            case CERT_VERIFY_STATUS:
                // certFailed is rewritten on every report, so a later success clears it. The state
                // moves to CERT_ERROR only on failure and is not restored on success.
                MocaImpl.featureFlags.certFailed = !ok;
                if (!ok) {
                    MocaImpl.state = MOCA_STATE.MOCA_STATE_CERT_ERROR;
                }
                listener.onCertVerifyStatus(ok, map.get("servername"));
                break;
            case LICENSE:
                // The event has no success check: receiving it sets licenseExpired and passes the
                // server's message on.
                MocaImpl.featureFlags.licenseExpired = true;
                listener.onLicenseExpired(map.get("message"));
                break;
            case REGISTER:
                onRegister(ok, map);
                break;
            case UNREGISTER:
                // Unregister clears registration, marks the account offline and goes to LOGGED_OUT
                // whatever ok is. ok is only passed on to the listener.
                MocaImpl.featureFlags.registered = false;
                MocaImpl.account.setOnline(false);
                MocaImpl.state = MOCA_STATE.MOCA_STATE_LOGGED_OUT;
                listener.onUserUnregistered(ok, map.get("message"));
                break;
            case SET_DEVICE_TOKEN:
            case DELETE_DEVICE_TOKEN:
                // Both token commands share one callback, and the string tells which one
                // completed.
                listener.onDeviceToken(ok, cmd == MocaCommon.ServerCommand.SET_DEVICE_TOKEN ? "set" : "delete");
                break;
            case CONTACT_CLIENT_INFO:
                onClientInfo(xml);
                break;
            case GET_MY_DISPLAY_NAME:
                if (ok) {
                    // On success, the Base64-decoded displayname value is stored in the account's
                    // avatarUrl and the profile is saved. On failure nothing is stored or
                    // reported.
                    MocaImpl.account.avatarUrl = StringUtils.decodeBase64(map.get("displayname"));
                    impl.saveProfile();
                }
                break;
            case GET_IMS:
            case IM:
            case GROUP_IM:
            case GROUP_IMS:
                // Single and group IM batches share onIms. The group id is read straight from the
                // XML's groupid element rather than from the map.
                onIms(cmd, xml, XmlUtils.getElementText(xml, "groupid"));
                break;
            case MULTIPLE_GROUP_IMS: {
                // The group id and the IMs of each group, one after the other.
                final List<String> groupIms = TritonXmlParser.extractGroupIms(cmd, xml);
                // The list alternates group id and IMs, so i steps by two, and i + 1 < size skips
                // a trailing id that has no IMs. Example: with size 5, pairs (0,1) and (2,3) are
                // handled and index 4 is ignored.
                for (int i = 0; i + 1 < groupIms.size(); i += 2) {
                    onIms(MocaCommon.ServerCommand.GROUP_IMS, groupIms.get(i + 1), groupIms.get(i));
                }
                break;
            }
            case IM_READ:
            case GROUP_IM_READ:
                // Read receipts are stored and reported without a check on ok.
                onRead(cmd == MocaCommon.ServerCommand.GROUP_IM_READ, map);
                break;
            case IM_EDIT:
                onEdit(ok, map);
                break;
            case RECALL_IM:
                onRecall(ok, map);
                break;
            case DELETE_IM:
                if (ok) {
                    // A failed delete is ignored without telling the listener. The delete counts
                    // as the account's own when the sender is the current user.
                    deleteIm(true, map.get("fromuser"), map.get("imid"), map.get("groupid"), MocaImpl.isCurrentUser(map.get("fromuser")));
                }
                break;
            case DELETE_IM_BY_CONTACT:
                onConversationCleared(ok, map);
                break;
            case LIKE_MESSAGE:
            case GET_LIKE_DISLIKE_DETAILS: {
                // The listener gets the inverse of ok as its first argument and the dislike list
                // before the like list.
                final List<String> likes = StringUtils.splitList(map.get("likes"));
                final List<String> dislikes = StringUtils.splitList(map.get("dislikes"));
                listener.onReceivedLikeDislikeInfo(!ok, map.get("imid"), map.get("fromuser"), dislikes, likes);
                break;
            }
            case SET_IM_AS_FAVOURITE:
            case REMOVE_IM_AS_FAVOURITE: {
                final boolean star = cmd == MocaCommon.ServerCommand.SET_IM_AS_FAVOURITE;
                // The starred flag is written whatever ok is. A non-empty groupid decides which
                // callback fires.
                MessageStore.getInstance().updateStarred(map.get("imid"), star);
                if (TextUtils.isEmpty(map.get("groupid"))) {
                    listener.onStarIM(star, map.get("imid"), map.get("fromuser"), map.get("touser"));
                } else {
                    listener.onStarGroupIM(star, map.get("imid"), map.get("fromuser"), map.get("groupid"));
                }
                break;
            }
            case IM_TYPING_STATUS:
                // typing falls back to false when it is absent.
                listener.onReceiveIMTypingStatus(StringUtils.parseBoolean(map.get("typing"), false), map.get("fromuser"));
                break;
            case GROUP_IM_TYPING_STATUS:
                listener.onReceiveIMGroupTypingStatus(StringUtils.parseBoolean(map.get("typing"), false), map.get("fromuser"), map.get("groupid"));
                break;
            case WBIM:
            case GROUP_WBIM:
                onWhiteboard(cmd == MocaCommon.ServerCommand.GROUP_WBIM, map);
                break;
            case GET_CONTACTS:
            case GET_ALL_CONTACTS:
            case SYNC_CONTACTS:
                onContacts(cmd, xml);
                break;
            case ADD_CONTACT:
                // impl.completeContactAdd runs only on success and before the listener is told.
                // The listener is told in either case.
                if (ok) {
                    impl.completeContactAdd(true, map.get("contact"));
                }
                listener.onContactAdded(ok, map.get("contact"));
                break;
            case DELETE_CONTACT:
                if (ok) {
                    // Only a successful delete removes the contact row.
                    ContactDatabase.getInstance().deleteByUsername(map.get("contact"));
                }
                listener.onContactDeleted(ok, map.get("contact"));
                break;
            case BLOCK_CONTACT:
            case UNBLOCK_CONTACT:
                // One branch serves both commands. The Blocked column is written only on success,
                // while the listener is told either way, with a third argument that mirrors block.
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
            case MUTE:
            case UNMUTE:
                // Mute results are not stored here. The listener gets whatever notification
                // settings impl reads back for the contact.
                listener.onContactMuted(ok, map.get("contact"),
                        impl.getNotificationSettings(DB_Common.NotificationTarget.Contact, map.get("contact")));
                break;
            case MUTE_GROUP:
            case UNMUTE_GROUP:
                listener.onGroupMuted(ok, map.get("groupid"),
                        impl.getNotificationSettings(DB_Common.NotificationTarget.Group, map.get("groupid")));
                break;
            case PRESENCE:
            case CONTACT_STATUS:
            case GET_PRESENCE_CONTACTS:
                onPresence(cmd, xml);
                break;
            case PROFILE_PICTURE:
                // Profile-picture events are not checked against ok. The action alone decides
                // between fetching a new picture ("set") and deleting the stored one.
                onPicture(false, map.get("username"), "set".equals(map.get("action")));
                break;
            case GET_GROUP_PICTURE:
            case DELETE_GROUP_PICTURE:
                if (ok) {
                    onPicture(true, map.get("groupid"), "set".equals(map.get("action")));
                } else {
                    // A failed group-picture request reports the group with a null path.
                    listener.onGroupPictureChanged(false, map.get("groupid"), null);
                }
                break;
            case CREATE_GROUP:
            case GET_GROUPS:
            case GROUPS:
                onGroups(cmd, ok, map, xml);
                break;
            case RENAME_GROUP:
                if (ok) {
                    ContentValues values = new ContentValues();
                    // gname arrives Base64-encoded. The decoded name is stored on success and,
                    // decoded again, is sent to the listener whatever ok is.
                    values.put(GroupStore.GroupColumn.Name.name(), StringUtils.decodeBase64(map.get("gname")));
                    GroupStore.getInstance().updateGroup(values, map.get("groupid"));
                    impl.sendGroupContactList();
                }
                listener.onRenamedGroup(ok, map.get("groupid"), StringUtils.decodeBase64(map.get("gname")));
                break;
            case DELETE_GROUP:
            case EXIT_FROM_GROUP:
                if (ok) {
                    // On success, leaving or deleting a group removes its GroupStore row and its
                    // ConversationStore rows.
                    GroupStore.getInstance().deleteByGid(map.get("groupid"));
                    ConversationStore.getInstance().deleteByGroup(map.get("groupid"));
                }
                if (cmd == MocaCommon.ServerCommand.DELETE_GROUP) {
                    listener.onDeletedGroup(ok, map.get("groupid"), map.get("gname"), true);
                } else {
                    // onExitedFromGroup gets the raw status string rather than ok.
                    listener.onExitedFromGroup(ok, map.get("status"), map.get("groupid"));
                }
                // The group list is sent again whatever the outcome.
                impl.sendGroupContactList();
                break;
            case DELETE_CONTACT_FROM_GROUP:
                // When the removed contact is this account, the whole group is dropped as for an
                // exit. Otherwise only that member's row goes.
                if (ok && MocaImpl.isCurrentUser(map.get("contact"))) {
                    GroupStore.getInstance().deleteByGid(map.get("groupid"));
                    ConversationStore.getInstance().deleteByGroup(map.get("groupid"));
                } else if (ok) {
                    ConversationStore.getInstance().deleteMember(map.get("groupid"), map.get("contact"));
                }
                listener.onContactDeletedFromGroup(ok, map.get("contact"), map.get("groupid"));
                impl.sendGroupContactList();
                break;
            case CHANGE_GROUP_ROLE: {
                // role is the ordinal sent by the server, 0 when absent. A value below 0 or above
                // 2 throws ArrayIndexOutOfBoundsException, which the catch in post or
                // handleSyncResult logs. Example: "1" gives MODERATOR.
                final MOCA_GROUP_ROLE role = MOCA_GROUP_ROLE.values()[StringUtils.parseInt(map.get("role"), 0)];
                if (ok) {
                    ContentValues roleValues = new ContentValues();
                    roleValues.put(ConversationStore.GroupMemberColumn.Role.name(), role.ordinal());
                    ConversationStore.getInstance().updateMember(roleValues, map.get("groupid"), map.get("contact"));
                }
                // The listener is told the new role without ok, even when nothing was stored.
                listener.onChangeGroupRole(map.get("groupid"), map.get("contact"), role);
                break;
            }
            case ENABLE_GROUP:
            case DISABLE_GROUP:
                if (ok) {
                    // The enabled flag is written only on success. The listener gets "enable" or
                    // "disable" and "success" or "failure" in either case.
                    GroupStore.getInstance().setEnabled(map.get("groupid"), cmd == MocaCommon.ServerCommand.ENABLE_GROUP);
                }
                listener.onChangeGroupStatus(cmd == MocaCommon.ServerCommand.ENABLE_GROUP ? "enable" : "disable", map.get("groupid"),
                        ok ? "success" : "failure");
                impl.sendGroupContactList();
                break;
            case CALL:
                onCall(map, push);
                break;
            case CONF_INVITE:
                onConferenceInvite(map, push);
                break;
            case CONFERENCE:
                onConference(ok, map, xml);
                break;
            case PARTICIPANT:
                listener.onConferenceParticipantStatus(map.get("confid"), map.get("user"), map.get("status"), map.get("displayname"));
                break;
            case END_CONF:
                // Ending a conference cancels its ring timeout and cleans up its call state before
                // the listener is told. Reason "left" is reported as a call end and anything else
                // as the conference ending.
                removeIncomingCallTimeout(map.get("confid"));
                impl.cleanupCall(map.get("confid"));
                if ("left".equals(map.get("reason"))) {
                    listener.onReceivedCallEnd(map.get("confid"), "left");
                } else {
                    listener.onReceivedConferenceEnded(map.get("confid"));
                }
                break;
            case RECORDING:
                onRecording(ok, map, xml);
                break;
            case CF_SETTINGS:
                listener.onReceivedCallForwardSetting(ok, map.get("setting"), map.get("forwardto"), map.get("exclusionlist"));
                break;
            case GENERIC:
                onGeneric(ok, map, xml);
                break;
            case RELAY:
                onRelay(map);
                break;
            case MCU_GENERIC:
                onPresentation(map, xml);
                break;
            case MYSTATUS:
                onMyStatus(ok, map);
                break;
            case DELETE_MYSTATUS_MESSAGE:
                if (ok) {
                    ChannelMessageCache.getInstance().deleteBySid(map.get("id"));
                }
                listener.onReceivedMyStatusDelete(ok, map.get("fromuser"), map.get("id"));
                break;
            case UPDATE_VIEW_FOR_MYSTATUS:
            case LIKE_MYSTATUS_MESSAGE: {
                final boolean views = cmd == MocaCommon.ServerCommand.UPDATE_VIEW_FOR_MYSTATUS;
                ContentValues values = new ContentValues();
                values.put((views ? ChannelMessageCache.ChannelMessageColumn.ViewCount : ChannelMessageCache.ChannelMessageColumn.LikeCount).name(),
                        map.get("count"));
                ChannelMessageCache.getInstance().update(values, map.get("id"));
                if (views) {
                    listener.onReceivedMyStatusViewCount(true, map.get("viewer"), map.get("id"), StringUtils.parseInt(map.get("count"), 0));
                } else {
                    listener.onReceivedMyStatusLikeDislikeInfo(!StringUtils.parseBoolean(map.get("like"), true), map.get("id"),
                            map.get("viewer"), "", map.get("count"));
                }
                break;
            }
            case LOCATION: {
                final MocaSettings.MOCA_LOCATION location = new MocaSettings.MOCA_LOCATION();
                location.user = map.get("ctusername");
                // userId joins the username and the normalized device id with an underscore.
                // Example: user "u1" and a udid that normalizes to "d1" give "u1_d1".
                location.userId = location.user + "_" + StringUtils.normalizeId(map.get("udid"));
                location.latitude = map.get("latitude");
                location.longitude = map.get("longitude");
                listener.onLocation(location);
                break;
            }
            case CALL_LOG:
                // CALL_LOG reports each parsed entry on its own, while CALL_LOGS hands over the
                // whole list at once.
                for (MocaSettings.MOCA_CALL_LOG log : TritonXmlParser.parseCallLogs(cmd, xml)) {
                    listener.onCallLog(log);
                }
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
                // UI_NOTIFY reads nothing from the event. It only refreshes contacts and sends the
                // group list again.
                impl.refreshContacts(false, true);
                impl.sendGroupContactList();
                break;
            default:
                break;
        }
    }

    /** The engine reached the server: CONNECTED, then the stored login, if any, is resumed. */
    private void onConnected() {
        // All three link flags are reset on every connect, whatever caused the earlier failure.
        MocaImpl.featureFlags.connected = true;
        MocaImpl.featureFlags.networkFailed = false;
        MocaImpl.featureFlags.transportFailed = false;
        // An ACTIVATED state is kept, so a connect event during a live session does not fall back
        // to CONNECTED.
        if (MocaImpl.state != MOCA_STATE.MOCA_STATE_ACTIVATED) {
            MocaImpl.state = MOCA_STATE.MOCA_STATE_CONNECTED;
        }
        listener.onNetworkStatus(true, "Connected");
        listener.onSDKConnected(true, impl.getLoggedInUsers());
        // The stored login resumes only when the state is now CONNECTED and a user id is stored.
        // Example: after a network drop turned ACTIVATED into CONNECTION_FAILED, the state becomes
        // CONNECTED here and restoreLastUser runs.
        if (MocaImpl.state == MOCA_STATE.MOCA_STATE_CONNECTED && !TextUtils.isEmpty(MocaImpl.account.getUserId())) {
            impl.restoreLastUser();
        }
    }

    private void onRegister(boolean ok, HashMap<String, String> map) {
        if (!ok) {
            MocaImpl.featureFlags.registered = false;
            // The code is parsed twice with different defaults, -1 for the license check and 0 for
            // the 503 check, so a missing code matches neither.
            final int error = StringUtils.parseInt(map.get("code"), -1);
            if (error == -4) {
                MocaImpl.featureFlags.licenseExpired = true;
            }
            if (StringUtils.parseInt(map.get("code"), 0) == 503) {
                // Each 503 failure adds one to the count, and a successful login resets it to 0.
                MocaImpl.featureFlags.serviceUnavailableCount++;
            }
            listener.onLoginFailure(new MOCA_LOGIN_USER(MocaImpl.account), map.get("message"));
            return;
        }
        MocaImpl.featureFlags.registered = true;
        MocaImpl.featureFlags.serviceUnavailableCount = 0;
        if (map.containsKey("baseresturl") || map.containsKey("wburl")) {
            // URLs are applied only when at least one of the two keys is present.
            MocaImpl.account.applyUrls(map);
        }
        if (!TextUtils.isEmpty(map.get("authtoken"))) {
            MocaImpl.account.authToken = map.get("authtoken");
            // The token is stored on the account and given to RequestBuilder. An empty or absent
            // token keeps the previous one.
            RequestBuilder.setAuthToken(map.get("authtoken"));
        }
        // The recording and location rights the server grants the account (the profile keeps them as hidden, muted
        // and verified).
        MocaImpl.account.hidden = StringUtils.parseBoolean(map.get("meetingrecording"), false);
        MocaImpl.account.muted = StringUtils.parseBoolean(map.get("p2precording"), false);
        MocaImpl.account.verified = StringUtils.parseBoolean(map.get("locationservice"), false);
        // ACTIVATED is set before impl.onLoggedIn, the one-second timeout and the sync start run.
        MocaImpl.state = MOCA_STATE.MOCA_STATE_ACTIVATED;
        impl.onLoggedIn(true);
        // What waited while signed out (queued messages, pagination) goes out now.
        impl.scheduleTimeout(true, 1000L);
        startSync(map);
    }

    /**
     * The server names a REST address for each kind of data the login syncs; they are fetched one
     * after the other (ResponseHandler takes the next off account.attributes), starting here.
     */
    private void startSync(HashMap<String, String> map) {
        // The list is rebuilt on every login, in the enum's declaration order, keeping only the
        // types whose URL the map holds.
        MocaImpl.account.attributes.clear();
        for (MocaSettings.MocaInitUrlType type : MocaSettings.MocaInitUrlType.values()) {
            if (!TextUtils.isEmpty(map.get(type.getDisplay()))) {
                MocaImpl.account.attributes.add(new Pair<>(type.getDisplay(), map.get(type.getDisplay())));
            }
        }
        // Without REST2 the list is still filled, but no request goes out.
        if (!MocaImpl.rest2Enabled || MocaImpl.account.attributes.size() == 0) {
            return;
        }
        // Only the first entry is requested here. It is removed so that the rest stay queued. A
        // last-sync time above 0 picks SYNC_ALL_CONTACTS over GET_ALL_CONTACTS.
        final Pair<String, String> first = MocaImpl.account.attributes.remove(0);
        final RequestTask request = RequestBuilder.buildRequest(MocaImpl.account.getLastSync() > 0
                ? RequestType.SYNC_ALL_CONTACTS : RequestType.GET_ALL_CONTACTS, first.second, first.first);
        // subtype names the URL type that the response to this request belongs to.
        request.extras.put("subtype", first.first);
        RequestQueue.getInstance().enqueue(request);
    }

    /** Client info of the account's own user lists its registered devices. */
    private void onClientInfo(String xml) {
        final List<MocaSettings.ClientInfo> infos = TritonXmlParser.parseClientInfo(xml);
        final String user = XmlUtils.getElementText(xml, "username");
        // For any other user the parsed list goes straight to the listener and nothing is stored.
        if (!MocaImpl.isCurrentUser(user)) {
            listener.onContactClientInfo(true, user, infos);
            return;
        }
        // The account's device list is replaced, not merged.
        MocaImpl.account.devices.clear();
        for (MocaSettings.ClientInfo info : infos) {
            // The name goes to the app in Base64, as the server sends it: AppController.setDevices
            // decodes the names it is given.
            MOCA_DEVICE_INFO device = new MOCA_DEVICE_INFO(info.id, info.id, StringUtils.encode(info.model));
            // A time of 0 or less leaves the device's own default in place.
            if (info.when > 0) {
                device.when = info.when;
            }
            MocaImpl.account.devices.add(device);
        }
        // The listener gets a copy of the list, so a later clear of the account's list does not
        // empty it.
        listener.onActiveDevices("", new ArrayList<>(MocaImpl.account.devices), MocaImpl.account.devices.size());
    }

    /**
     * Messages from the server: the account's own come back as delivery reports of what it sent,
     * the others are stored and handed to the listener.
     */
    private void onIms(MocaCommon.ServerCommand cmd, String xml, String gid) {
        final HashMap<String, List<MOCA_IM>> sessions = TritonXmlParser.parseIms(cmd, xml, gid);
        for (List<MOCA_IM> ims : sessions.values()) {
            for (MOCA_IM im : ims) {
                // isReceived false marks the account's own message. Only its stored status is
                // updated and its lowercased status name, such as "delivered", is reported.
                // Nothing is inserted.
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
                // The store insert happens before the text is decompressed below.
                MessageStore.getInstance().insertMessage(false, record, true);
                if (im.fileInfo != null) {
                    storeShare(im);
                }
                // Compressed text is expanded in place and the flag is cleared, so the listener
                // gets plain text.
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

    /** A received file is kept as a share, so downloadFile finds where to fetch it. */
    private void storeShare(MOCA_IM im) {
        final DB_Common.ShareRecord share = new DB_Common.ShareRecord();
        // The share reuses the message id. The sender goes in name, the group id (empty for
        // one-to-one) in owner, the message text in URL, the file name in thumbnail and the
        // account's download base in tag.
        share.shareId = im.imId;
        share.shareName = im.mobileno;
        share.shareOwner = im.isGroup ? im.gid : "";
        share.shareUrl = im.message;
        share.shareThumbnail = im.fileInfo.name;
        share.shareTag = MocaImpl.account.downloadUrl;
        // Only a DocShare message becomes a DocShare share. Every other type is stored as File.
        share.shareType = im.type == MOCA_IM_TYPE.DocShare ? MocaCommon.ContentKind.DocShare : MocaCommon.ContentKind.File;
        // The slide count is kept in the role field.
        share.shareRole = im.fileInfo.slideCount;
        share.shareUpdatedAt = im.time;
        FileCache.getInstance().insert(share);
    }

    private void onRead(boolean group, HashMap<String, String> map) {
        // imid may list several ids. Each one is marked Read and reported on its own, all with the
        // same sender and group, whatever ok is.
        for (String imId : StringUtils.splitList(map.get("imid"))) {
            ContentValues values = new ContentValues();
            values.put(MessageStore.MessageColumn.Status.name(), MOCA_DIRECTION_STATUS.Read.ordinal());
            MessageStore.getInstance().update(values, imId);
            if (group) {
                listener.onReceivedGroupIMRead(imId, map.get("fromuser"), map.get("groupid"), true);
            } else {
                listener.onReceivedIMRead(imId, map.get("fromuser"), true);
            }
        }
    }

    /** An edit: the sender's own is confirmed (it turns Sent), another's replaces the stored text. */
    private void onEdit(boolean ok, HashMap<String, String> map) {
        final String imId = map.get("imid");
        // The edit counts as a group edit whenever groupid is non-empty.
        final boolean group = !TextUtils.isEmpty(map.get("groupid"));
        ContentValues values = new ContentValues();
        // Any failure, and any edit by this account, only updates the status: Sent with "edited"
        // or UiFailed with "failed". Example: a failed edit of a contact's message also lands here
        // and is marked UiFailed.
        if (MocaImpl.isCurrentUser(map.get("fromuser")) || !ok) {
            values.put(MessageStore.MessageColumn.Status.name(), (ok ? MOCA_DIRECTION_STATUS.Sent : MOCA_DIRECTION_STATUS.UiFailed).ordinal());
            MessageStore.getInstance().update(values, imId);
            if (group) {
                listener.onSentGroupIM(ok ? "edited" : "failed", map.get("groupid"), imId);
            } else {
                listener.onSentIM(ok ? "edited" : "failed", map.get("touser"), imId);
            }
            return;
        }
        // The stored text is kept as sent, with IsCompressed true, while the listener's copy is
        // decompressed.
        values.put(MessageStore.MessageColumn.Message.name(), map.get("text"));
        values.put(MessageStore.MessageColumn.IsCompressed.name(), true);
        values.put(MessageStore.MessageColumn.IsEdited.name(), true);
        // The edit time comes from the local clock, not from the event.
        values.put(MessageStore.MessageColumn.LastEditTime.name(), System.currentTimeMillis());
        MessageStore.getInstance().update(values, imId);
        final MOCA_IM im = new MOCA_IM(imId, map.get("groupid"), map.get("fromuser"), StringUtils.decompress(map.get("text")));
        im.isReceived = true;
        im.isGroup = group;
        im.isEdited = true;
        if (group) {
            listener.onReceivedGroupEditIM(imId, map.get("fromuser"), im);
        } else {
            listener.onReceivedEditIM(imId, map.get("fromuser"), im);
        }
    }

    /** A recalled IM leaves no text behind, on both sides. */
    private void onRecall(boolean ok, HashMap<String, String> map) {
        if (!ok) {
            // A failed recall reports an error under "recall" with code -1 and changes nothing in
            // the store.
            listener.onErrorOccurred("recall", -1, map.get("imid"));
            return;
        }
        // The stored message is marked deleted with the reason "recall". The peer reported is
        // touser for one-to-one and the group id otherwise.
        MessageStore.getInstance().markDeleted("recall", Arrays.asList(map.get("imid")));
        listener.onReceivedRecallIM(map.get("imid"), map.get("fromuser"),
                TextUtils.isEmpty(map.get("groupid")) ? map.get("touser") : map.get("groupid"), map.get("timestamp"));
    }

    private void onConversationCleared(boolean ok, HashMap<String, String> map) {
        final String gid = map.get("groupid");
        final String contact = map.get("contact");
        if (ok) {
            // On success, every message the store returns for the contact or group (read with -1
            // as the count) has its id collected and deleted. A null result deletes an empty list.
            final List<DB_Common.ImRecord> records = TextUtils.isEmpty(gid)
                    ? MessageStore.getInstance().getContactMessages(contact, -1) : MessageStore.getInstance().getGroupMessages(gid, -1);
            final List<String> ids = new ArrayList<>();
            if (records != null) {
                for (DB_Common.ImRecord record : records) {
                    ids.add(record.imId);
                }
            }
            MessageStore.getInstance().deleteByIds(ids, contact, gid, new ArrayList<String>());
        }
        if (TextUtils.isEmpty(gid)) {
            // The listener is told in either case, through the contact or the group callback
            // depending on groupid.
            listener.onDeleteIMByContact(ok, contact, true);
        } else {
            listener.onDeleteIMByGid(ok, gid, true);
        }
    }

    /** Shapes for a whiteboard: the session with the peer or group is opened here if it is new. */
    private void onWhiteboard(boolean group, HashMap<String, String> map) {
        final String from = map.get("fromuser");
        final String owner = group ? map.get("groupid") : from;
        // The owner goes in the first GUID argument for a group and in the second for a peer.
        final String wbId = group ? MocaSettings.MocaWbSession.GUID(owner, "") : MocaSettings.MocaWbSession.GUID("", owner);
        impl.joinWhiteboard(false, group, owner, wbId);
        final MOCA_IM im = new MOCA_IM(map.get("id"), group ? owner : "", from, map.get("msg"));
        im.isReceived = true;
        im.isGroup = group;
        // The shape's time is the local clock at receipt.
        im.time = System.currentTimeMillis();
        if (group) {
            listener.onReceivedGroupWBIM(wbId, from, owner, im);
        } else {
            listener.onReceivedWBIM(wbId, from, map.get("touser"), im);
        }
    }

    private void onContacts(MocaCommon.ServerCommand cmd, String xml) {
        for (MOCA_CONTACT contact : TritonXmlParser.parseContacts(cmd, xml)) {
            // Contacts are matched by mobile number. An unknown one is inserted, and a known one
            // is updated with the values buildUpdateValues derives from the stored and new
            // records.
            DB_Common.ContactRecord existing = ContactDatabase.getInstance().getContact(contact.mobileNo);
            if (existing == null) {
                ContactDatabase.getInstance().insertContact(true, new DB_Common.ContactRecord(contact));
            } else {
                ContactDatabase.getInstance().updateContact(existing.buildUpdateValues(contact), contact.mobileNo);
            }
        }
        // refreshContacts runs once after the whole batch, not once per contact.
        impl.refreshContacts(false, true);
    }

    /** Presence of contacts; the account's own is its profile's presence and status message. */
    private void onPresence(MocaCommon.ServerCommand cmd, String xml) {
        for (MOCA_CONTACT contact : TritonXmlParser.parseContactsPresence(cmd, xml)) {
            if (MocaImpl.isCurrentUser(contact.mobileNo)) {
                // A presence value that getPresence cannot map falls back to Online for the
                // account. The account's own entry is never written to ContactDatabase.
                MocaImpl.account.presence = MOCA_USER_PRESENCE.getPresence(contact.presence, MOCA_USER_PRESENCE.Online);
                listener.onProfileInfoChanged(contact.mobileNo, MocaImpl.account.presence, contact.statusMsg);
                continue;
            }
            // Other contacts get only the presence columns that appendPresenceDiff fills, starting
            // from an empty record.
            ContactDatabase.getInstance().updateContact(new DB_Common.ContactRecord().appendPresenceDiff(new ContentValues(), contact), contact.mobileNo);
        }
        impl.refreshContacts(false, true);
    }

    /** A new picture is fetched (REST, then queueCustomPictures); a removed one is deleted here. */
    private void onPicture(boolean group, String id, boolean set) {
        // A set action only requests the new picture. Nothing is deleted or reported until it
        // arrives.
        if (set) {
            if (group) {
                MocaMessageBuilder.sendGroupPicture(id, true);
            } else {
                MocaMessageBuilder.sendCustomPicture(id, true);
            }
            return;
        }
        // self is never true for a group. The file removed is the group's, the account's own or
        // the contact's picture.
        final boolean self = !group && MocaImpl.isCurrentUser(id);
        FtFileUtils.deleteFile(group ? FtFileUtils.getCustomPicGPath(id, true)
                : self ? FtFileUtils.getCustomPicPath(true) : FtFileUtils.getCustomPicBPath(id, true));
        if (group) {
            listener.onGroupPictureChanged(true, id, null);
        } else if (self) {
            listener.onProfilePictureChanged(true, null);
        } else {
            listener.onReceivedContactPicture(id, null);
        }
    }

    private void onGroups(MocaCommon.ServerCommand cmd, boolean ok, HashMap<String, String> map, String xml) {
        final List<MOCA_GROUP_CONTACT> groups = TritonXmlParser.parseGroupList(cmd, xml);
        // Every parsed group is stored before the listener is told, whatever ok is.
        applyGroupContacts("addgroupaddparty", groups, -1L);
        final String gid = map.get("groupid");
        // The operation is told apart by the command, then by which key is present, added before
        // history. A GROUPS event with neither key only stores the list.
        if (cmd == MocaCommon.ServerCommand.CREATE_GROUP) {
            listener.onCreatedGroup(ok, map.get("groupname"), gid);
        } else if (map.containsKey("added")) {
            listener.onContactAddedToGroup(ok, map.get("added"), ok ? "success" : "failure", gid);
        } else if (map.containsKey("history")) {
            // History is turned on only on success with history true. The listener gets historyon
            // and either history or "failure".
            if (ok && StringUtils.parseBoolean(map.get("history"), false)) {
                ConversationStore.getInstance().setHistoryOn(gid, map.get("historyon"));
            }
            listener.onReceivedGroupHistory(gid, map.get("historyon"), ok ? map.get("history") : "failure");
        }
    }

    /**
     * A call event: "request" rings here; the peer's "ringing", "accept", "busy" and "terminated"
     * move an outgoing call; "connected" completes an accepted one; "hold", "videoadded" and the
     * "remote..." states tell what either side did.
     */
    private void onCall(HashMap<String, String> map, boolean push) {
        final String callId = map.get("callid");
        final String state = map.get("state");
        final boolean video = StringUtils.parseBoolean(map.get("video"), false);
        // An event without a call id or a state is dropped.
        if (TextUtils.isEmpty(callId) || state == null) {
            return;
        }
        // The one-argument lookup may give null, which every later use checks. A request replaces
        // the lookup with a channel opened with the caller and the media.
        CallInfo call = SessionRegistry.openChannel(callId);
        switch (state) {
            case "request":
                call = SessionRegistry.openChannel(callId, map.get("from"), video ? "video" : "audio");
                call.setStateByName("request");
                // Every request, push or not, starts the 60-second ring timeout that ends it as
                // "noanswer".
                startIncomingCallTimeout(callId);
                if (push) {
                    listener.onReceivedPushCallRequest(callId, map.get("from"), video, map.get("displayname"), "normal");
                } else {
                    listener.onReceivedCallRequest(callId, map.get("from"), video, map.get("displayname"), "normal");
                }
                break;
            case "preconnected":
                listener.onReceivedPreCallConnected(callId, video);
                break;
            case "ringing":
                if (call != null) {
                    call.ringing = true;
                }
                listener.onReceivedCallRetrying(callId, "ringing");
                break;
            case "accept":
            case "connected":
                // Accept and connect cancel both timers. Accept also fires onReceivedCallAccepted
                // before the connected callback.
                removeIncomingCallTimeout(callId);
                setConnectingCallTimeout(callId, false);
                if (call != null) {
                    call.setStateByName("active");
                }
                if (state.equals("accept")) {
                    listener.onReceivedCallAccepted(callId);
                }
                // Video comes from the channel when there is one, and from the event's flag
                // otherwise.
                listener.onReceivedCallConnected(callId, call != null ? call.hasVideo() : video);
                break;
            case "reject":
            case "busy":
                removeIncomingCallTimeout(callId);
                // Reject and busy cancel the ring timeout and clean up the call before reporting a
                // reject.
                impl.cleanupCall(callId);
                listener.onReceivedCallReject(callId);
                break;
            case "terminated":
                removeIncomingCallTimeout(callId);
                setConnectingCallTimeout(callId, false);
                impl.cleanupCall(callId);
                listener.onReceivedCallTerminated(callId);
                break;
            case "failed":
                removeIncomingCallTimeout(callId);
                impl.cleanupCall(callId);
                listener.onReceivedCallFailed(callId, map.get("reason"));
                break;
            case "hold":
            case "unhold":
                if (call != null) {
                    call.setHoldStatus(state);
                }
                if (state.equals("hold")) {
                    listener.onReceivedHold(callId);
                } else {
                    listener.onReceivedUnHold(callId);
                }
                break;
            case "videoadded":
            case "videodropped":
                if (call != null) {
                    call.setMedia(state.equals("videoadded") ? "video" : "audio");
                }
                if (state.equals("videoadded")) {
                    listener.onReceivedCallVideoAdded(callId);
                } else {
                    listener.onReceivedCallVideoDropped(callId);
                }
                break;
            case "remotehold":
                listener.onReceivedRemoteHold(callId);
                break;
            case "remoteunhold":
                listener.onReceivedRemoteUnHold(callId);
                break;
            case "remotemute":
                if (call != null) {
                    call.remotelyMuted = true;
                }
                listener.onReceivedRemoteMute(callId);
                break;
            case "remoteunmute":
                if (call != null) {
                    call.remotelyMuted = false;
                }
                listener.onReceivedRemoteUnMute(callId);
                break;
            case "remotepause":
                listener.onReceivedRemotePause(callId);
                break;
            case "remoteresume":
                listener.onReceivedRemoteResume(callId);
                break;
            case "transferring":
                listener.onReceivedCallTransferring(callId);
                break;
            case "transferfailed":
                listener.onErrorOccurred("transfer", -1, callId);
                break;
            default:
                // Any state string not listed above ends the call, and that string is passed on as
                // the end reason.
                removeIncomingCallTimeout(callId);
                setConnectingCallTimeout(callId, false);
                impl.cleanupCall(callId);
                listener.onReceivedCallEnd(callId, state);
                break;
        }
    }

    /** A conference this account is asked to join: its channel waits in "request" like a call. */
    private void onConferenceInvite(HashMap<String, String> map, boolean push) {
        final String confId = map.get("confid");
        final boolean video = StringUtils.parseBoolean(map.get("video"), false);
        // The members value is split into the channel's members, and the media follows the video
        // flag.
        final CallInfo conf = SessionRegistry.openChannelWithMembers(confId, StringUtils.splitList(map.get("members")),
                video ? "video" : "audio");
        conf.setRemoteUriAlias(map.get("from"));
        conf.setStateByName("request");
        // The ring timeout is shared with calls and keyed by the conference id.
        startIncomingCallTimeout(confId);
        if (push) {
            listener.onReceivedPushConferenceRequest(confId, map.get("from"), video);
        } else {
            listener.onReceivedConferenceRequest(confId, map.get("from"), map.get("displayname"));
        }
    }

    /** The conference's own state (it runs, is held, gains or drops video) or a moderator's action. */
    private void onConference(boolean ok, HashMap<String, String> map, String xml) {
        final String confId = map.get("confid");
        final CallInfo conf = SessionRegistry.openChannel(confId);
        final String action = map.get("action");
        // Without an action the event concerns the conference's own state. With one, it is a
        // moderator's or party's action.
        if (action == null) {
            // A missing state becomes "" and falls to default, which does nothing.
            switch (map.get("state") == null ? "" : map.get("state")) {
                case "active":
                    if (conf == null) {
                        return;
                    }
                    // isRequested is read before the state is set to active.
                    final boolean requested = conf.isRequested();
                    conf.setStateByName("active");
                    // A conference joined on request hears this from conferenceJoin itself.
                    if (!requested) {
                        listener.onConferenceJoined(confId);
                        listener.onReceivedCallConnected(confId, conf.hasVideo());
                    } else {
                        // The server lists the conference's parties; those in it (its host too) are who this account joins.
                        List<String> joined = new ArrayList<>();
                        // The inner content of the parties element is wrapped again in a parties
                        // root, so parseItems can read each party's user and status.
                        for (Map<String, String> party : TritonXmlParser.parseItems("<parties>" + TritonXmlParser.extractTagContent(xml, "parties")
                                + "</parties>", "user", "status")) {
                            if ("joined".equals(party.get("status"))) {
                                joined.add(party.get("user"));
                            }
                        }
                        // Joined users are sent comma-separated. Example: u1 joined and u2 invited
                        // give "u1".
                        listener.onConferenceJoining(confId, TextUtils.join(",", joined));
                    }
                    break;
                case "hold":
                case "unhold":
                    if (conf != null) {
                        conf.setHoldStatus(map.get("state"));
                    }
                    // state is non-null here, because it matched hold or unhold.
                    if (map.get("state").equals("hold")) {
                        listener.onReceivedHold(confId);
                    } else {
                        listener.onReceivedUnHold(confId);
                    }
                    break;
                case "videoadded":
                    listener.onReceivedCallVideoAdded(confId);
                    break;
                case "videodropped":
                    listener.onReceivedCallVideoDropped(confId);
                    break;
                default:
                    break;
            }
            return;
        }
        final String user = map.get("user");
        switch (action) {
            case "mute":
            case "unmute":
                // A mute aimed at this account sets remotelyMuted and fires the remote mute
                // callbacks. A mute of anyone else is reported as that participant's status.
                if (MocaImpl.isCurrentUser(user)) {
                    if (conf != null) {
                        conf.remotelyMuted = action.equals("mute");
                    }
                    if (action.equals("mute")) {
                        listener.onReceivedRemoteMute(confId);
                    } else {
                        listener.onReceivedRemoteUnMute(confId);
                    }
                } else {
                    listener.onConferenceParticipantStatus(confId, user, action.equals("mute") ? "muted" : "unmuted", map.get("by"));
                }
                break;
            case "muteall":
            case "unmuteall":
                // muteall changes this account's flag unless this account issued it. The status is
                // always reported with an empty user.
                if (conf != null && !MocaImpl.isCurrentUser(map.get("by"))) {
                    conf.remotelyMuted = action.equals("muteall");
                }
                listener.onConferenceParticipantStatus(confId, "", action.equals("muteall") ? "muted" : "unmuted", map.get("by"));
                break;
            case "spotlight":
                listener.onConferenceSpotlight(ok && !TextUtils.isEmpty(user), confId, user);
                break;
            case "addas":
            case "dropas":
                // A party joined or left the shared screen; a join comes with the page that shows it.
                listener.onConferenceSharingStatus(confId, user, action.equals("addas") ? "sharing" : "stopped", map.get("url"));
                break;
            case "share":
                // A party starts ("on") or stops presenting its screen.
                listener.onConferenceSharingNotify(confId, user, map.get("mode"));
                break;
            case "role":
                // The moderator role is granted only when ok and moderator are both true.
                listener.onConferenceChangeRole(ok && StringUtils.parseBoolean(map.get("moderator"), false), confId, user);
                break;
            case "lecture":
                listener.onConferenceLectureMode("on".equals(map.get("mode")), confId, user);
                break;
            case "presenter":
                // The party the conference presents: its active speaker.
                listener.onPresenterNotify(confId, user, map.get("status"), "");
                break;
            case "layout":
                if (conf != null) {
                    // A layout needs a known channel. Without one nothing is reported.
                    conf.videoLayout.layout = map.get("layout");
                    listener.onVideoLayoutInfo(confId, conf.videoLayout);
                }
                break;
            default:
                // Any other action passes its own string as the status.
                listener.onConferenceParticipantStatus(confId, user, action, map.get("by"));
                break;
        }
    }

    private void onRecording(boolean ok, HashMap<String, String> map, String xml) {
        // The summary callback fires for every event. Details, when present on success, are
        // wrapped in r and recording elements so that parseRecordings reads them as a list.
        listener.onRecording(ok, map.get("confid"), map.get("action"), map.get("recordid"));
        final String details = XmlUtils.getElementText(xml, "details");
        if (ok && !TextUtils.isEmpty(details)) {
            for (MocaSettings.MOCA_RECORDING recording : TritonXmlParser.parseRecordings(MocaCommon.ServerCommand.RECORDING,
                    "<r><recording>" + details + "</recording></r>")) {
                listener.onRecording(true, recording);
            }
        }
    }

    /** Answers to generic requests, told apart by their type: meetings, voicemail, personal contacts, profile. */
    private void onGeneric(boolean ok, HashMap<String, String> map, String xml) {
        // A missing type becomes "" and is ignored.
        final String type = map.get("type") == null ? "" : map.get("type");
        switch (type) {
            case "listofmeetings":
                listener.onMeetings(TritonXmlParser.parseMeetings(MocaCommon.ServerCommand.GENERIC, xml));
                break;
            case "schedulemeeting":
                for (MOCA_SCHEDULE_MEETING meeting : TritonXmlParser.parseMeetings(MocaCommon.ServerCommand.GENERIC, xml)) {
                    listener.onReceivedScheduleMeeting(meeting);
                }
                break;
            case "createmeeting":
            case "updatemeeting":
            case "deletemeeting":
            case "cancelmeeting":
                listener.onMeetingUpdateInfo(ok, type, map.get("meetingid"));
                break;
            case "meetinginfo": {
                final List<MOCA_SCHEDULE_MEETING> meetings = TritonXmlParser.parseMeetings(MocaCommon.ServerCommand.GENERIC, xml);
                // The first meeting is kept on impl.scheduledMeeting. An empty list keeps the
                // previous one and reports null.
                if (meetings.size() != 0) {
                    impl.scheduledMeeting = meetings.get(0);
                }
                listener.onMeetingInfo(ok ? "success" : "failure", meetings.size() != 0 ? meetings.get(0) : null, map.get("meetingid"));
                break;
            }
            case "listofvisualvoicemail":
                listener.onVisualVoicemails(ok, TritonXmlParser.parseVoicemails(MocaCommon.ServerCommand.GENERIC, xml));
                break;
            case "setvisualvoicemailstatus":
            case "deletevisualvoicemail":
                listener.onUpdateVoicemailInfo(ok, type, map.get("messageid"));
                break;
            case "playvisualvoicemail":
                if (ok) {
                    listener.onPlayVoicemail(map.get("url"));
                } else {
                    listener.onUpdateVoicemailInfo(false, type, map.get("messageid"));
                }
                break;
            case "updatedepositvoicemail":
                // enabled falls back to false when absent, and the stored flag is overwritten
                // whatever ok is.
                MocaImpl.profileDetail.isDepositVoicemailEnabled = StringUtils.parseBoolean(map.get("enabled"), false);
                listener.onUpdateDepositVoicemail(ok, MocaImpl.profileDetail.isDepositVoicemailEnabled);
                break;
            case "updatevoicemailgreeting":
                // A recorded greeting is uploaded to the address the server gives for it.
                if (ok && "customize".equals(map.get("greeting")) && !TextUtils.isEmpty(map.get("url"))) {
                    impl.startUpload(map.get("url"));
                }
                listener.onUpdateVoicemailInfo(ok, type, map.get("greeting"));
                break;
            case "addpersonalcontact":
                if (ok) {
                    // A successful add only fetches the list again. A failure reports an empty
                    // list.
                    impl.getPersonalContacts();
                } else {
                    listener.onPersonalContacts(false, new ArrayList<MocaSettings.PersonalContact>());
                }
                break;
            case "getpersonalcontacts":
                listener.onPersonalContacts(ok, TritonXmlParser.parsePersonalContacts(MocaCommon.ServerCommand.GENERIC, xml));
                break;
            case "profiledetails":
                MocaImpl.profileDetail.set(map);
                listener.onProfileDetails(MocaImpl.profileDetail);
                break;
            case "changepassword":
                listener.onChangePassword(ok);
                break;
            case "deleterecording":
                listener.onRecordingDelete(ok, map.get("recordingid"));
                break;
            default:
                break;
        }
    }

    /** Messages relayed from one user to another: UI feature messages, a host's join notice, presentation control. */
    private void onRelay(HashMap<String, String> map) {
        // A missing sessionstate becomes "" and goes to default.
        final String state = map.get("sessionstate") == null ? "" : map.get("sessionstate");
        switch (state) {
            case "uifeature":
                listener.onReceivedUiFeatureMsg(true, map.get("msg"), map.get("fromuser"), map.get("cookie"));
                break;
            case "hostnotify":
                listener.onReceivedHostNotify(map.get("confid"), map.get("fromuser"));
                break;
            case "presentationcontrol":
                // Presentation control is told apart by key, checked in this order. With none of
                // the keys it is a status, "join" unless end is given.
                if (map.containsKey("movetoslide")) {
                    listener.onPresentationMoveToSlide(map.get("callid"), map.get("fromuser"), map.get("presenter"),
                            StringUtils.parseInt(map.get("movetoslide"), 1));
                } else if (map.containsKey("grantcontrol")) {
                    listener.onPresentationGrantControl(map.get("callid"), map.get("fromuser"), map.get("grantcontrol"), map.get("status"), "");
                } else if (map.containsKey("revokecontrol")) {
                    listener.onPresentationRevokeControl(map.get("callid"), map.get("fromuser"), map.get("revokecontrol"), map.get("status"), "");
                } else {
                    listener.onPresentationStatus(map.get("callid"), map.get("fromuser"), map.containsKey("end") ? map.get("end") : "join",
                            map.get("presenter"), "");
                }
                break;
            default:
                // An unknown sessionstate is passed on as the message itself, with the call id in
                // the cookie slot.
                listener.onReceivedUiFeatureMsg(true, state, map.get("fromuser"), map.get("callid"));
                break;
        }
    }

    /**
     * A document a party of a conference presents, and its control, as the MCU relays them
     * (MocaMessageBuilder.sendPresentationMessage): the document arrives as a message of the
     * conference, which the listener is told to show; the control names the party it concerns.
     */
    private void onPresentation(HashMap<String, String> request, String xml) {
        // The XML is parsed again with the second flag true, and the fields are read from that
        // map. The first map only tells which kind of message this is.
        final HashMap<String, String> map = TritonXmlParser.parseKeyValues(MocaCommon.ServerCommand.MCU_GENERIC, true, xml);
        final String fileId = map.get("fileid");
        final String user = map.get("userid");
        if (request.containsKey("fileshare")) {
            // The sharer becomes the sender, the conference id the group and the URL the message
            // text.
            final MOCA_IM im = new MOCA_IM(fileId, map.get("confid"), map.get("sharer"), map.get("url"));
            im.isReceived = true;
            im.type = MOCA_IM_TYPE.DocShare;
            im.time = System.currentTimeMillis();
            // slideCount is -1 when absent.
            im.fileInfo = new MOCA_FILE_INFO(false, fileId);
            im.fileInfo.name = map.get("filename");
            im.fileInfo.slideCount = StringUtils.parseInt(map.get("slidecount"), -1);
            // The share is stored as a received message and as a share, then reported twice: as a
            // group IM and as a presentation share starting at curslide (1 when absent).
            MessageStore.getInstance().insertMessage(false, new DB_Common.ImRecord(im), true);
            storeShare(im);
            listener.onReceivedGroupIM(im.gid, fileId, im);
            listener.onReceivedPresentationShare(im.gid, fileId, im.mobileno, im.fileInfo.slideCount,
                    StringUtils.parseInt(map.get("curslide"), 1), null);
        } else if (map.containsKey("movetoslide")) {
            listener.onPresentationMoveToSlide(fileId, user, user, StringUtils.parseInt(map.get("movetoslide"), 1));
        } else if (map.containsKey("grantcontrol") || map.containsKey("acceptcontrol")) {
            final boolean accepted = StringUtils.parseBoolean(map.get("acceptcontrol"), false);
            // grantcontrol means a request. Otherwise acceptcontrol decides between Accept and
            // Reject. Example: acceptcontrol "true" gives "Accept" with "success", and "false"
            // gives "Reject" with "".
            listener.onPresentationGrantControl(fileId, user, map.containsKey("grantcontrol") ? "Request" : accepted ? "Accept" : "Reject",
                    accepted ? "success" : "", "");
        } else if (map.containsKey("revokecontrol") || map.containsKey("acceptrevokecontrol")) {
            final boolean accepted = StringUtils.parseBoolean(map.get("acceptrevokecontrol"), false);
            listener.onPresentationRevokeControl(fileId, user, map.containsKey("revokecontrol") ? "Request" : accepted ? "Accept" : "Reject",
                    accepted ? "success" : "", "");
        } else if (request.containsKey("filesharestop")) {
            // An "end" action ends the presentation for all. Anything else means this party left.
            listener.onPresentationStatus(fileId, user, "end".equals(map.get("action")) ? "endall" : "left", "", "");
        }
    }

    /** A status the account posted is confirmed (it turns Sent); a contact's new one is stored. */
    private void onMyStatus(boolean ok, HashMap<String, String> map) {
        final String id = map.get("id");
        // "posted" confirms the account's own status by id, and nothing is inserted.
        if ("posted".equals(map.get("action"))) {
            ContentValues values = new ContentValues();
            values.put(ChannelMessageCache.ChannelMessageColumn.Status.name(),
                    (ok ? MOCA_DIRECTION_STATUS.Sent : MOCA_DIRECTION_STATUS.UiFailed).ordinal());
            ChannelMessageCache.getInstance().update(values, id);
            listener.onMyStatusUpdate(ok, id);
            return;
        }
        final DB_Common.StatusRecord record = new DB_Common.StatusRecord();
        record.statusId = id;
        record.statusMobileNo = map.get("fromuser");
        // The status record's fields carry other data: format goes in the display name and text in
        // the email.
        record.statusDisplayName = map.get("format");
        record.statusEmail = map.get("text");
        // The wire type is 0 text, 1 image, 2 video (MocaMessageBuilder.sendMyStatus), one less
        // than the MOCA_MYSTATUS_TYPE ordinal.
        record.setMyStatusType(StringUtils.parseInt(map.get("type"), 0) + 1);
        record.direction = MOCA_DIRECTION_STATUS.Received;
        // time defaults to now, and the expiry is one day after it.
        record.statusReadTime = StringUtils.parseLong(map.get("time"), System.currentTimeMillis());
        record.statusExpireTime = record.statusReadTime + DB_Common.StatusRecord.getOneDayMillis();
        ChannelMessageCache.getInstance().insert(record);
        final List<MOCA_MYSTATUS_INFO> list = new ArrayList<>();
        list.add(new MOCA_MYSTATUS_INFO(record));
        listener.onReceivedMyStatusList(list);
    }

    private void startIncomingCallTimeout(final String callId) {
        // Any earlier timer for the id is cancelled first, so a repeated request restarts the 60
        // seconds instead of leaving two running.
        removeIncomingCallTimeout(callId);
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                // The runnable removes its own entry and the channel, then reports "noanswer".
                incomingCallTimeouts.remove(callId);
                SessionRegistry.removeChannel(callId);
                listener.onReceivedCallEnd(callId, "noanswer");
            }
        };
        incomingCallTimeouts.put(callId, timeout);
        MocaImpl.handler.postDelayed(timeout, INCOMING_CALL_TIMEOUT_MS);
    }

    void removeIncomingCallTimeout(String callId) {
        // An id with no timer does nothing.
        Runnable timeout = incomingCallTimeouts.remove(callId);
        if (timeout != null) {
            MocaImpl.handler.removeCallbacks(timeout);
        }
    }

    /** Starts (or stops) the wait for an accepted call to connect; when it runs out the call fails. */
    void setConnectingCallTimeout(final String callId, boolean start) {
        // Any pending timer is cancelled first, so start false only cancels and start true
        // restarts the 30 seconds.
        Runnable timeout = connectingCallTimeouts.remove(callId);
        if (timeout != null) {
            MocaImpl.handler.removeCallbacks(timeout);
        }
        if (start) {
            timeout = new Runnable() {
                @Override
                public void run() {
                    // On expiry the channel is dropped and the call is reported failed with the
                    // reason "timeout".
                    connectingCallTimeouts.remove(callId);
                    SessionRegistry.removeChannel(callId);
                    listener.onReceivedCallFailed(callId, "timeout");
                }
            };
            connectingCallTimeouts.put(callId, timeout);
            MocaImpl.handler.postDelayed(timeout, CONNECTING_CALL_TIMEOUT_MS);
        }
    }

    /**
     * Stores groups and their members, then reports the group list. A group comes either as one
     * entry a member (its username and role) or, from the REST sync, with all its members listed
     * (groupKey) beside its owner and moderators.
     */
    void applyGroupContacts(String action, List<MOCA_GROUP_CONTACT> groups, long time) {
        for (MOCA_GROUP_CONTACT group : groups) {
            // listed means the entry carries a member list in groupKey. Otherwise the entry
            // describes its single member.
            final boolean listed = !TextUtils.isEmpty(group.groupKey);
            DB_Common.GroupContactRecord stored = GroupStore.getInstance().findByGid(group.groupId);
            if (stored == null) {
                DB_Common.GroupContactRecord record = new DB_Common.GroupContactRecord(group);
                // For a new group from a single-member entry, mobileNo is kept only when that
                // member is the owner, and is blanked otherwise.
                if (!listed && group.role != MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER) {
                    record.mobileNo = "";
                }
                GroupStore.getInstance().insertGroup(record);
            } else {
                ContentValues values = stored.buildUpdateValues(group);
                // An owner entry whose number differs from the stored one adds the Owner column to
                // the values from buildUpdateValues. Nothing is written when there are no values.
                if (group.role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER && !group.mobileNo.equals(stored.mobileNo)) {
                    values.put(GroupStore.GroupColumn.Owner.name(), group.mobileNo);
                }
                if (values.size() != 0) {
                    GroupStore.getInstance().updateGroup(values, group.groupId);
                }
            }
            // groupKey is split into the members. The single form has only the entry's mobileNo.
            final List<String> members = listed ? StringUtils.splitList(group.groupKey) : Arrays.asList(group.mobileNo);
            for (String member : members) {
                if (TextUtils.isEmpty(member)) {
                    continue;
                }
                // In the listed form the owner is the entry's mobileNo, moderators are those in
                // groupTag and everyone else is a participant. Example: members a, b and c, with
                // mobileNo a and groupTag c, give a owner, b participant and c moderator.
                final int role = !listed ? group.role.ordinal()
                        : member.equals(group.mobileNo) ? MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER.ordinal()
                        : StringUtils.splitList(group.groupTag).contains(member) ? MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR.ordinal()
                        : MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT.ordinal();
                // A member is inserted once, and afterwards only its role is updated, and only
                // when it changes. historyOn is set only on insert.
                final DB_Common.GroupRecord existing = ConversationStore.getInstance().findMember(group.groupId, member);
                if (existing == null) {
                    DB_Common.GroupRecord record = new DB_Common.GroupRecord();
                    record.groupId = group.groupId;
                    record.memberId = member;
                    record.groupRole = role;
                    record.historyOn = group.historyOn;
                    ConversationStore.getInstance().insertMember(record);
                } else if (existing.groupRole != role) {
                    ContentValues values = new ContentValues();
                    values.put(ConversationStore.GroupMemberColumn.Role.name(), role);
                    ConversationStore.getInstance().updateMember(values, group.groupId, member);
                }
            }
        }
        // The group list is sent once, after every group is stored.
        impl.sendGroupContactList();
    }

    /** True when the picture is on this device already; the listener then hears where it is. */
    boolean checkPicture(boolean isGroup, String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        final boolean self = !isGroup && MocaImpl.isCurrentUser(id);
        final String path = isGroup ? FtFileUtils.getCustomPicGPath(id, true)
                : self ? FtFileUtils.getCustomPicPath(true) : FtFileUtils.getCustomPicBPath(id, true);
        // A missing or unreadable file returns false and reports nothing.
        if (!FtFileUtils.isReadableFile(path)) {
            return false;
        }
        if (isGroup) {
            listener.onGroupPictureChanged(true, id, path);
        } else if (self) {
            listener.onProfilePictureChanged(true, path);
        } else {
            listener.onReceivedContactPicture(id, path);
        }
        return true;
    }

    /** Writes pictures sent as base64 ("c"+user or "g"+group id) to their files. */
    void queueCustomPictures(HashMap<String, String> pictures) {
        for (Map.Entry<String, String> entry : pictures.entrySet()) {
            final String key = entry.getKey();
            // Keys shorter than two characters are skipped, and so are empty or "null" values.
            if (key.length() < 2 || TextUtils.isEmpty(entry.getValue()) || "null".equals(entry.getValue())) {
                continue;
            }
            // Any first character other than 'g' is treated as a contact. Example: key "g42"
            // writes group 42's file, and "cu1" writes u1's file, or the account's own when u1 is
            // the current user.
            final boolean isGroup = key.charAt(0) == 'g';
            final String id = key.substring(1);
            final String path = isGroup ? FtFileUtils.getCustomPicGPath(id, true)
                    : MocaImpl.isCurrentUser(id) ? FtFileUtils.getCustomPicPath(true) : FtFileUtils.getCustomPicBPath(id, true);
            // A failed decode or write skips the entry without reporting it.
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(Base64.decode(entry.getValue(), Base64.DEFAULT));
            } catch (Exception e) {
                continue;
            }
            // checkPicture then reports the newly written path.
            checkPicture(isGroup, id);
        }
    }

    /** Removes a message (and its file) whose time is up. */
    void doAutoDelete(boolean scheduled, String id, String filePath) {
        // The record is read before the message is marked deleted, so the peer or group can be
        // reported. A message missing from the store is still marked and its file removed, but
        // nothing is reported.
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
        // An id that is not stored does nothing and reports nothing.
        if (record == null) {
            return;
        }
        MessageStore.getInstance().deleteMessage(imId, record);
        if (TextUtils.isEmpty(record.gid)) {
            // Values from the event win over stored ones: from for one-to-one messages and groupId
            // for group messages.
            listener.onReceivedDeleteIM(myDelete, from != null ? from : record.mobileno, imId);
        } else {
            listener.onReceivedGroupDeleteIM(myDelete, !TextUtils.isEmpty(groupId) ? groupId : record.gid, imId);
        }
    }

    /** Starts the file-transfer worker, reporting to this object. */
    void startFtHandler() {
        // The listener is set before the worker starts.
        FtManager.setListener(this);
        FtManager.startWorker();
    }

    @Override
    public void onMocaFtStatus(final FtTransfer transfer, final boolean success, final MocaCommon.MessageStatus messageStatus,
            final String statusDescription) {
        MocaImpl.handler.post(new Runnable() {
            @Override
            public void run() {
                // Any status other than Complete or Failed is a progress report: only "active"
                // goes to the listener and nothing is stored.
                if (messageStatus != MocaCommon.MessageStatus.Complete && messageStatus != MocaCommon.MessageStatus.Failed) {
                    listener.onFileStatus(transfer.getThumbnailUrl(), transfer.getPreviewUrl(), transfer.getItemId(),
                            transfer.getFilePath(), "active", transfer.getEndPos(), transfer.getTypePrefix());
                    return;
                }
                // A finished transfer's session is removed before it is announced or stored.
                SessionRegistry.removeSession(transfer.getItemId(), transfer.isThumbnail());
                // A successful upload is announced. Anything else (a download, or a failed upload)
                // sets the message's status to Received or UiFailed, except for custom pictures,
                // statuses and voicemail greetings.
                if (success && transfer.isUpload()) {
                    announceUpload(transfer);
                } else if (!transfer.customPicture && !transfer.myStatus && !transfer.vmGreeting) {
                    ContentValues values = new ContentValues();
                    values.put(MessageStore.MessageColumn.Status.name(),
                            (success ? MOCA_DIRECTION_STATUS.Received : MOCA_DIRECTION_STATUS.UiFailed).ordinal());
                    MessageStore.getInstance().update(values, transfer.getItemId());
                }
                // Success reports "completed". Otherwise the transfer's own status description is
                // passed on.
                listener.onFileStatus(transfer.getThumbnailUrl(), transfer.getPreviewUrl(), transfer.getItemId(), transfer.getFilePath(),
                        success ? "completed" : statusDescription, transfer.getEndPos(), transfer.getTypePrefix());
            }
        });
    }

    /**
     * An uploaded file is made known through the server: a picture becomes the account's or the
     * group's, a status is posted, anything else is sent to its contact or group as an IM whose
     * text is where it downloads from.
     */
    private void announceUpload(FtTransfer transfer) {
        final String id = transfer.getItemId();
        // For uploads the thumbnail URL slot carries the group id, which is empty for a contact or
        // for the account's own picture.
        final String group = transfer.getThumbnailUrl();
        if (transfer.customPicture) {
            if (TextUtils.isEmpty(group)) {
                MocaMessageBuilder.sendCustomPictureSet(id);
            } else {
                MocaMessageBuilder.sendGroupPictureUpdate(group, id);
            }
            // checkPicture then reports the local file of the account or the group.
            checkPicture(!TextUtils.isEmpty(group), TextUtils.isEmpty(group) ? MocaImpl.account.getUserId() : group);
            return;
        }
        if (transfer.vmGreeting) {
            return;
        }
        if (transfer.myStatus) {
            final DB_Common.StatusRecord record = ChannelMessageCache.getInstance().getBySid(id);
            // Without a stored status the type falls back to Image and the texts to empty. Both
            // text arguments take the record's display name.
            MocaMessageBuilder.sendMyStatus(id, record != null ? record.myStatusType : MocaSettings.MOCA_MYSTATUS_TYPE.Image,
                    record != null ? record.statusDisplayName : "", record != null ? record.statusDisplayName : "");
            return;
        }
        // The IM text is the download base followed by the item id.
        final String url = MocaImpl.account.downloadUrl + id;
        // The saved path is used as the name when set. Otherwise the name is the file name of the
        // transfer's file path.
        final String name = TextUtils.isEmpty(transfer.getSavedPath()) ? FtFileUtils.getFileName(transfer.getFilePath()) : transfer.getSavedPath();
        final long now = System.currentTimeMillis();
        MOCA_STATUS_CODE code;
        // A document whose group id names an active channel goes to the call as a presentation,
        // with the download URL set as its message id.
        if (transfer.isDocShare() && SessionRegistry.isActiveChannel(group)) {
            // A document presented in a call goes to its parties as the presenter's message.
            transfer.setMessageId(url);
            code = MocaMessageBuilder.sendPresentationMessage(MocaCommon.ShareEvent.DocShareSend, transfer, "");
        } else if (transfer.isDocShare()) {
            // A document shared one-to-one goes to the contact held in the preview URL slot.
            code = MocaMessageBuilder.sendDocsUpload(id, !TextUtils.isEmpty(group), TextUtils.isEmpty(group) ? transfer.getPreviewUrl() : group,
                    url, name, id, "", transfer.getDocShareId(), now);
        } else if (!TextUtils.isEmpty(group)) {
            code = MocaMessageBuilder.sendFileUploadInGroup(id, group, url, name, id, now, false);
        } else {
            code = MocaMessageBuilder.sendFileUpload(id, transfer.getPreviewUrl(), url, name, id, now);
        }
        // The item's message row becomes Sent when the send call returned OK, and UiFailed
        // otherwise.
        ContentValues values = new ContentValues();
        values.put(MessageStore.MessageColumn.Status.name(),
                (code == MOCA_STATUS_CODE.MOCA_STATUS_OK ? MOCA_DIRECTION_STATUS.Sent : MOCA_DIRECTION_STATUS.UiFailed).ordinal());
        MessageStore.getInstance().update(values, id);
    }

    @Override
    public void onMocaFtStatus(final FtTransfer transfer, final long progress, final long total) {
        // Progress is posted to the handler and reported with both values as strings and as
        // numbers, along with the file's extension.
        MocaImpl.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFileTransferStatus("" + progress, "" + total, FtFileUtils.getFileExtension(transfer.getFilePath()),
                        transfer.getState(), total, progress, transfer.getItemId());
            }
        });
    }
}
