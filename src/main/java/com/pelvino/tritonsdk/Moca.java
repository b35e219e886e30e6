/*
 * Declares the SDK's client API as one abstract type and keeps a single process-wide client in a
 * static field. create builds a MocaImpl on its first call and stores it there. Later create calls
 * and instance() return that same object, and instance() returns null until create has run. Every
 * other operation except two is abstract, so callers reach the implementation only through the
 * stored object. Most operations return a MOCA_STATUS_CODE, and several take a StringBuffer the
 * implementation can write into. The two concrete methods pass device figures through from
 * DeviceSpecs.
 */
package com.pelvino.tritonsdk;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.Map;

/**
 * Moca is an abstract class that defines the interface and initialization method for Moca client
 * objects.
 *
 */

public abstract class Moca {

    /**
     * The singleton client instance.
     */
    private static Moca instance;


    /**
     * Constructs a Moca object.
     */

    protected Moca() {
    }

    /**
     * Creates a <code>Moca</code> client on the first call and returns the existing one afterwards.
     *
     * @param applicationContext The Android application context.
     * @param realm              The realm of the Moca application.
     * @param server             The Moca server.
     * @return The singleton <code>Moca</code> instance.
     */

    public static Moca create(Context applicationContext, String realm, String server) {
        // Only the first call's arguments take effect: after create(ctxA, "r1", "s1"), a later
        // create(ctxB, "r2", "s2") skips construction and returns the object built with "r1" and
        // "s1". Because a MocaImpl is assigned to a Moca field, MocaImpl must be a subtype of Moca
        // and, to be instantiable, must implement every abstract member below.
        if (instance == null) instance = new MocaImpl(applicationContext, realm, server);
        return instance;
    }

    /**
     * Returns the singleton Moca instance previously instantiated via <code>create</code>.
     *
     * @return A <code>Moca</code> instance if previously instantiated, and <code>null</code>
     * otherwise.
     */

    public static Moca instance() {
        // This method never constructs anything, so code that may run before the first create call
        // must handle a null result.
        return instance;
    }


    /**
     * initialize receives the OnMocaListener. Nothing in this class links it to create or checks
     * call order, so any required sequence is kept by callers and the implementation, not here.
     */
    public abstract MOCA_STATUS_CODE initialize(OnMocaListener listener);

    public abstract MOCA_STATUS_CODE unregister(int registrationId);

    public abstract MOCA_STATUS_CODE setBackgroundMode(boolean enabled);

    /**
     * Despite the private_ prefix, this and the other private_ members are public abstract, so
     * they are part of the callable surface and every concrete subclass must implement them. This
     * one and the next return void, so a failure cannot be reported through the return value.
     */
    public abstract void private_setRecentImTable(boolean enabled, boolean reset);

    public abstract void private_setUiFirstModel(boolean needDropTables);

    public abstract MOCA_STATUS_CODE setUiReady();

    /**
     * setRest2 and setPagination return void, unlike most setters here, which return a
     * MOCA_STATUS_CODE, so the caller gets no status from either.
     */
    public abstract void setRest2(boolean rest2);

    public abstract void setPagination(boolean pagination);

    public abstract MOCA_STATUS_CODE setChatAndMediaRetry(boolean chatAndMediaRetry);

    public abstract MOCA_STATUS_CODE updatePrivacy(MocaSettings.MOCA_PRIVACY settings);

    public abstract MOCA_STATUS_CODE setDeviceToken(String deviceToken);

    public abstract MOCA_STATUS_CODE deleteDeviceToken();

    /**
     * statusId is a StringBuffer, which the implementation can append to or overwrite. An
     * immutable String argument could not carry text back, so the caller keeps a reference to the
     * buffer and reads it after the call alongside the returned status code.
     */
    public abstract MOCA_STATUS_CODE updateMyStatus(MocaSettings.MOCA_MYSTATUS_TYPE statusType, String body, String caption, StringBuffer statusId);

    public abstract MOCA_STATUS_CODE updateMyStatusPrivacy(MocaSettings.MOCA_PRIVACY_TYPE privacy, List<String> contacts);

    public abstract MOCA_STATUS_CODE updateLikesForMyStatus(String messageId, boolean isLike);

    public abstract MOCA_STATUS_CODE updateViewCountForMyStatus(String messageId);

    public abstract MOCA_STATUS_CODE deleteMyStatus(String messageId);

    public abstract MOCA_STATUS_CODE setMyStatusMute(String feedAdminId, boolean mute);

    public abstract MOCA_STATUS_CODE requestMessageUsers(String messageId, String filter);

    public abstract MOCA_STATUS_CODE deleteMessageByImId(String messageId);

    public abstract MOCA_STATUS_CODE getLikeDislikeMessages(String imId);

    public abstract MOCA_STATUS_CODE reviewIM(String username, String message);

    /**
     * Both arguments are plain ints, and this class sets no range for either, so any bounds or
     * handling of zero and negative values belong to the implementation.
     */
    public abstract MOCA_STATUS_CODE private_setHttpProgressNotify(int piece, int updateProgressInterval);

    public abstract MOCA_STATUS_CODE getProfileDetails();

    /**
     * The four notification members return a MocaSettings.MOCA_NOTIFICATIONS value instead of a
     * status code. updateNotifications both takes and returns one, so its outcome arrives as an
     * object rather than as a MOCA_STATUS_CODE.
     */
    public abstract MocaSettings.MOCA_NOTIFICATIONS updateNotifications(MocaSettings.MOCA_NOTIFICATIONS notifications);

    public abstract MocaSettings.MOCA_NOTIFICATIONS getNotifications();

    public abstract MocaSettings.MOCA_NOTIFICATIONS getNotificationsByContactNo(String userName);

    public abstract MocaSettings.MOCA_NOTIFICATIONS getNotificationsByGroupId(String groupId);

    public abstract void updateContext(Context context);

    public abstract void setClientVersion(int versionCode, String versionName);

    public abstract MOCA_STATUS_CODE getContactsLocation();

    public abstract MOCA_STATUS_CODE publishLocation(String latitude, String longitude);

    public abstract MOCA_STATUS_CODE setLocation(String latitude, String longitude);

    public abstract MOCA_STATUS_CODE uccAcceptWBSession(String contactNo, String sessionId);

    public abstract MOCA_STATUS_CODE uccRejectWBSession(String contactNo, String sessionId);

    /**
     * Setup takes the session id as a writable StringBuffer, while accept, reject and end take it
     * as an immutable String. Only this call can hand an id back through its argument.
     */
    public abstract MOCA_STATUS_CODE uccSetupWBSession(String contactNo, StringBuffer sessionId, String startWB);

    /**
     * A Panel is handed over here and again in uccSetMeetingWBInterface. This one is keyed by a
     * whiteboard session id and the other by a conference id, so the two calls are not
     * interchangeable.
     */
    public abstract MOCA_STATUS_CODE uccSetWBInterface(String wbSessionId, Panel whiteBoard);

    /**
     * Returns void, so no status code confirms the setting.
     */
    public abstract void setNativeWBCanvas(boolean isNative);

    public abstract MOCA_STATUS_CODE uccEndWBSession(String sessionId);

    public abstract MOCA_STATUS_CODE uccMeetingJoinWB(String conferenceId);

    public abstract MOCA_STATUS_CODE uccMeetingLeaveWB(String conferenceId);

    public abstract MOCA_STATUS_CODE uccSetMeetingWBInterface(String conferenceId, Panel whiteBoard);

    public abstract MOCA_STATUS_CODE setConnectionType(String connectionType);

    public abstract MOCA_STATUS_CODE setNetworkPreference(boolean preference);


    public abstract MOCA_STATUS_CODE getCallLogs();

    public abstract MOCA_STATUS_CODE getRecordings();

    public abstract MOCA_STATUS_CODE updateRecording(String callId, String recordingId, String action, String tag);

    public abstract MOCA_STATUS_CODE setProfileDisplayName(String displayName);

    public abstract String getProfileDisplayName();

    public abstract MOCA_STATUS_CODE updateContact(String targetId, String sourceId, String displayName, String email, String phoneNumber);

    public abstract MOCA_STATUS_CODE downloadThumbnail(String fileId);

    public abstract MOCA_STATUS_CODE addContactToGroup(String groupId, String mobile, String displayName, String message, String orgName);

    public abstract MOCA_STATUS_CODE changeGroupRole(String groupId, String userId, MOCA_GROUP_ROLE role);

    public abstract MOCA_STATUS_CODE exitFromGroup(String groupId);

    /**
     * This method and getBlockedContacts return their Lists as the direct result, with no status
     * code beside them, unlike the many members that report only a MOCA_STATUS_CODE.
     */
    public abstract List<MOCA_GROUP_CONTACT> getContactsByGroupId(String groupId);

    public abstract MOCA_STATUS_CODE removeGroup(String groupId);

    public abstract MOCA_STATUS_CODE changePassword(String oldPassword, String newPassword);

    public abstract List<MOCA_CONTACT> getBlockedContacts();

    /**
     * presence is a MOCA_USER_PRESENCE value. Text can be turned into one with
     * MOCA_USER_PRESENCE.getPresence, which ignores case and returns the supplied default for
     * empty or unknown text.
     */
    public abstract MOCA_STATUS_CODE setProfileInfo(MOCA_USER_PRESENCE presence, String statusText);

    public abstract MOCA_STATUS_CODE setProfilePicture(String localPath);

    public abstract MOCA_STATUS_CODE removeProfilePicture();

    public abstract MOCA_STATUS_CODE getPersonalContacts();

    public abstract MOCA_STATUS_CODE addPersonalContact(MocaSettings.PersonalContact pc);

    public abstract MOCA_STATUS_CODE getContactClientInfo(String username);

    public abstract MOCA_STATUS_CODE getSpecialDialPlans();

    public abstract MOCA_STATUS_CODE setVideoListener(String channelId, OnMocaVideoListener videoListener);

    public abstract MOCA_STATUS_CODE callEnd(String callId);

    /**
     * outPayload is a caller-owned StringBuffer the implementation can fill. startGroupWb uses the
     * same pattern, while endWb takes a plain String id.
     */
    public abstract MOCA_STATUS_CODE startWb(String userId, StringBuffer outPayload);

    public abstract MOCA_STATUS_CODE endWb(String roomId);

    public abstract MOCA_STATUS_CODE muteGroup(String groupId, boolean mute);

    public abstract MOCA_STATUS_CODE rejectGrantControl(String conversationId, String contactNo);

    public abstract MOCA_STATUS_CODE callReject(String callId);

    public abstract MOCA_STATUS_CODE screenShareStart(String target, StringBuffer alternateId, String callMode);

    public abstract MOCA_STATUS_CODE screenShareEnd(String channelId);

    public abstract MOCA_STATUS_CODE startGroupWb(String groupId, StringBuffer outPayload);

    /**
     * This query and getDatabaseSize return values directly, a String and a long, rather than a
     * status code.
     */
    public abstract String getDatabaseVersion();

    public abstract long getDatabaseSize();

    /**
     * The query returns a plain boolean, while the matching setter returns a status code.
     * setAudioVolume returns void and this class sets no range for its int argument.
     */
    public abstract boolean isSpeakerphoneOn();

    public abstract MOCA_STATUS_CODE setSpeakerphoneOn(boolean on);

    public abstract void setAudioVolume(int volume);

    /**
     * messageId is a writable buffer into which the implementation can put an id. sendGroupIM and
     * sendWbIM use the same pattern, as do the file, document and resend members through
     * alterMessageId.
     */
    public abstract MOCA_STATUS_CODE sendIM(String message, String contactNo, String payload, StringBuffer messageId);

    public abstract MOCA_STATUS_CODE sendIMTypingStatus(String contactNo, boolean typing);

    public abstract MOCA_STATUS_CODE sendGroupIM(String message, String groupId, String payload, StringBuffer messageId);

    public abstract MOCA_STATUS_CODE sendGroupIMTypingStatus(String groupId, boolean typing);

    /**
     * Both sendFileToContact overloads are abstract, and the five-argument form adds a
     * MOCA_IM_TYPE flag. Neither is defined in terms of the other, so a subclass must implement
     * each one.
     */
    public abstract MOCA_STATUS_CODE sendFileToContact(String contactNo, StringBuffer alterMessageId, String file, String fname);

    public abstract MOCA_STATUS_CODE sendFileToContact(String contactNo, StringBuffer alterMessageId, String file, String fname, MOCA_IM_TYPE flag);

    public abstract MOCA_STATUS_CODE sendDocumentToContact(String contactNo, StringBuffer alterMessageId, String file, String fname);

    public abstract MOCA_STATUS_CODE sendFileToGroup(String groupId, StringBuffer alterMessageId, String file, String fname);

    public abstract MOCA_STATUS_CODE sendDocumentToGroup(String groupId, StringBuffer alterMessageId, String file, String fname);

    public abstract MOCA_STATUS_CODE cancelFile(String fileId);

    public abstract MOCA_STATUS_CODE resendIm(String messageId, StringBuffer alterMessageId);

    public abstract MOCA_STATUS_CODE resendFile(String messageId, StringBuffer alterMessageId);

    public abstract MOCA_STATUS_CODE downloadFile(String fileId);

    /**
     * This overload adds an int offset. The one-argument form above stays separate, so
     * both must be implemented.
     */
    public abstract MOCA_STATUS_CODE downloadFile(String fileId, int offset);

    public abstract MOCA_STATUS_CODE moveToSlide(String conversationId, int slideNumber);

    public abstract MOCA_STATUS_CODE setReadReceipts(boolean enabled);

    public abstract MOCA_STATUS_CODE setStarMessage(String messageId);

    public abstract MOCA_STATUS_CODE removeStarMessage(String messageId);

    public abstract String getVersion(boolean isBuildTimeVersion);

    /**
     * All four unread members take an isForGroup flag plus an id string. The boolean and int forms
     * exist in both public and private_-prefixed versions, and each must be implemented
     * separately.
     */
    public abstract boolean hasUnreadCount(boolean isForGroup, String userName);

    public abstract int private_getUnreadCountImTable(boolean isForGroup, String userName);

    public abstract int getUnreadCount(boolean isForGroup, String id);

    public abstract boolean private_isUnreadCountImTable(boolean isForGroup, String userName);

    public abstract MOCA_STATUS_CODE getMeetings();

    public abstract MOCA_STATUS_CODE getMeetingInfo(String meetingId);

    /**
     * members is a List of strings passed alongside two independent boolean switches. Nothing here
     * constrains the list's size or contents.
     */
    public abstract MOCA_STATUS_CODE joinScheduledMeeting(String meetingId, String uri, boolean amModerator, boolean sendAudioOnly, List<String> members);

    public abstract MOCA_STATUS_CODE notifyScheduledMeetingJoined(String meetingId, String notifyId);

    public abstract MOCA_STATUS_CODE updateMeeting(String type, MOCA_SCHEDULE_MEETING schedule_meeting);

    public abstract MOCA_STATUS_CODE private_setCallRoute(String callRoute);

    public abstract MOCA_STATUS_CODE setVoicemailDepositEnabled(boolean isEnabled);

    public abstract MOCA_STATUS_CODE setVoicemailGreeting(boolean custom, String customGreeting);

    public abstract MOCA_STATUS_CODE getVisualVoicemails();

    public abstract MOCA_STATUS_CODE setVoicemailRead(String messageId, boolean read);

    public abstract MOCA_STATUS_CODE playVoicemail(String messageId);

    public abstract MOCA_STATUS_CODE deleteVoicemail(String messageId);

    public abstract MOCA_STATUS_CODE joinMeetingNirvana(String conferenceId, String displayName, String audioOnly);

    public abstract MOCA_STATUS_CODE loginNirvana(String emailAddress, String displayName, String userId);

    /**
     * createGroup is overloaded: one form takes only a name, the other a name plus a List of
     * members. Both are abstract and must each be implemented.
     */
    public abstract MOCA_STATUS_CODE createGroup(String groupName);

    public abstract MOCA_STATUS_CODE createGroup(String groupName, List<String> groupMembers);

    public abstract MOCA_STATUS_CODE deleteContactFromGroup(String groupId, String memberNo);

    public abstract MOCA_STATUS_CODE setGroupEnable(String groupId, boolean enabled);

    public abstract MOCA_STATUS_CODE setGroupPicture(String groupId, String localImagePath);

    public abstract MOCA_STATUS_CODE setLocalRemoteZoomScale(String channelId, float localScaleFactor);

    public abstract MOCA_STATUS_CODE removeGroupPicture(String groupId);

    public abstract MOCA_STATUS_CODE renameGroup(String groupId, String newGroupName);

    public abstract MOCA_STATUS_CODE forgetPassword(String emailOrUsername, String emailAddress);

    public abstract MOCA_STATUS_CODE muteContact(String contactNo, boolean mute);

    public abstract MOCA_STATUS_CODE blockContact(String userName);

    public abstract MOCA_STATUS_CODE unblockContact(String userName);

    public abstract MOCA_STATUS_CODE editIM(String content, String contactNo, String imId);

    public abstract MOCA_STATUS_CODE editGroupIM(String content, String groupId, String imId);

    public abstract MOCA_STATUS_CODE recallIM(String conversationId, String usernameOrGroupId, String imId);

    public abstract MOCA_STATUS_CODE makeIMAsLike(String imId, String likeeSipUri, boolean isLike);

    public abstract MOCA_STATUS_CODE deleteGroup(String groupId);

    public abstract MOCA_STATUS_CODE deleteMessageByGroupId(String groupId, boolean includeEncryptedMessages);

    public abstract MOCA_STATUS_CODE requestMessageCount(String requestId, String type, String member);

    /**
     * markIMsAsRead has two forms. One takes a contact id alone; the other takes an isForGroup
     * flag, a contact id and a List of message ids. markIMAsRead and the group variants below
     * repeat this shape with a single imId or a list.
     */
    public abstract MOCA_STATUS_CODE markIMsAsRead(String contactId);

    public abstract MOCA_STATUS_CODE markGroupIMsAsRead(String groupId);

    public abstract MOCA_STATUS_CODE markIMAsRead(boolean isForGroup, String contactId, String imId);

    public abstract MOCA_STATUS_CODE markIMsAsRead(boolean isForGroup, String contactId, List<String> imIds);

    public abstract MOCA_STATUS_CODE markGroupIMAsRead(boolean isForGroup, String groupId, String imId);

    public abstract MOCA_STATUS_CODE markGroupIMsAsRead(boolean isForGroup, String groupId, List<String> imIds);

    public abstract MOCA_STATUS_CODE groupHistory(String groupId, String memberNo, boolean historyOn);

    public abstract MOCA_STATUS_CODE callMute(String callId);

    public abstract MOCA_STATUS_CODE callPreRequest(String contactNo, StringBuffer sessionId, boolean isVideo, String addressId);

    public abstract MOCA_STATUS_CODE requestGrantControl(String conversationId, String contactNo);

    public abstract MOCA_STATUS_CODE setVideoQuality(String resolution);

    /**
     * Takes a List of contact numbers in and hands a requestId back through the StringBuffer.
     * Later calls can be matched to this one only by the value the implementation writes there.
     */
    public abstract MOCA_STATUS_CODE checkUsers(List<String> contactNos, StringBuffer requestId);

    public abstract MOCA_STATUS_CODE sendUiFeatureMsg(String destinationAddress, String featureName, String featureState);

    public abstract MOCA_STATUS_CODE sendP2pRecordingAction(String sessionId, String destinationAddress, String action);

    public abstract MOCA_STATUS_CODE callHold(String callId);

    public abstract MOCA_STATUS_CODE callUnhold(String callId);

    public abstract MOCA_STATUS_CODE callUnmute(String callId);

    public abstract void setLogEnabled(boolean enabled);

    /**
     * offset and limit are ints with no bounds set in this class. searchPaginationData takes the
     * same arguments plus a search string, and cancelPaginationRequest takes one reference string.
     */
    public abstract MOCA_STATUS_CODE requestPaginationData(String requestId, int offset, int limit, String sortField, String sortOrder);

    public abstract MOCA_STATUS_CODE cancelPaginationRequest(String requestReference);

    public abstract MOCA_STATUS_CODE searchPaginationData(String requestId, int offset, int limit, String sortField, String sortOrder, String searchString);

    public abstract String getProfilePicture(boolean isThumbnail);

    public abstract String getGroupPicture(String groupId, boolean isThumbnail);

    public abstract String getContactPicture(String username, boolean isThumbnail);

    public abstract String decompressText(String firstname, String lastname, String message);

    /**
     * Takes the Intent, a List of MOCA_FCM_INFO and a startTimer flag together. The return type is
     * void, so processing results are not reported to the caller here.
     */
    public abstract void handleFcmMessages(Intent intent, List<MOCA_FCM_INFO> messages, boolean startTimer);

    public abstract void updateBroadcastReceiver(Intent intent);

    public abstract boolean isSubscribed(MocaSettings.MOCA_FEATURE feature);

    public abstract MOCA_STATUS_CODE deleteMessageByContactNo(String contactNo, boolean includeEncryptedMessages);

    public abstract MOCA_STATUS_CODE sendWbIM(String widgetId, String payload, StringBuffer messageId);

    /**
     * The digit parameter is a single char, so each call carries exactly one character; a sequence
     * needs one call per character.
     */
    public abstract MOCA_STATUS_CODE sendDTMF(String destinationAddress, char digit);

    /**
     * participants is a List, and convId is a writable buffer the implementation can fill for the
     * caller. The boolean picks the video variant.
     */
    public abstract MOCA_STATUS_CODE conferenceStart(List<String> participants, StringBuffer convId, boolean videoCall);

    public abstract MOCA_STATUS_CODE conferenceJoin(String sessionId, boolean withVideo);

    public abstract MOCA_STATUS_CODE conferenceRemoveParticipants(String sessionId, List<String> participantsUri);

    public abstract MOCA_STATUS_CODE conferenceEnd(String sessionId);

    public abstract MOCA_STATUS_CODE conferenceAddParticipants(String sessionId, List<String> participants);

    public abstract MOCA_STATUS_CODE conferenceAddExternalParticipants(String sessionId, List<String> phoneNumbers);

    public abstract MOCA_STATUS_CODE conferenceLeave(String sessionId);

    public abstract MOCA_STATUS_CODE conferencePauseVideo(String sessionId);

    public abstract MOCA_STATUS_CODE conferenceResumeVideo(String sessionId);

    public abstract MOCA_STATUS_CODE conferenceMuteParticipant(String sessionId, String participant);

    public abstract MOCA_STATUS_CODE conferenceUnmuteParticipant(String sessionId, String participant);

    public abstract MOCA_STATUS_CODE conferenceReject(String sessionId);

    public abstract MOCA_STATUS_CODE conferenceMuteAll(String sessionId);

    public abstract MOCA_STATUS_CODE conferenceUnmuteAll(String sessionId);

    public abstract MOCA_STATUS_CODE conferenceLectureMode(String sessionId, boolean enabled);

    public abstract MOCA_STATUS_CODE conferenceChangeRole(String sessionId, String participant, boolean isModerator);

    public abstract MOCA_STATUS_CODE conferenceSpotlight(String sessionId, String participantId);

    public abstract MOCA_STATUS_CODE conferenceSharingJoin(String sessionId);

    public abstract MOCA_STATUS_CODE conferenceSharingLeave(String sessionId);

    public abstract MOCA_STATUS_CODE conferenceSelfMute(String sessionId);

    public abstract MOCA_STATUS_CODE conferenceSelfUnmute(String sessionId);

    public abstract MOCA_STATUS_CODE conferenceAddVideo(String sessionId, String streamMode);

    public abstract MOCA_STATUS_CODE conferenceDropVideo(String sessionId);

    /**
     * alternateId is the writable buffer here, while messageId is an immutable String input.
     */
    public abstract MOCA_STATUS_CODE sendConferencePrivateIm(String target, String messageId, String userData, String info, StringBuffer alternateId);

    public abstract MOCA_STATUS_CODE conferenceHold(String sessionId);

    public abstract MOCA_STATUS_CODE conferenceUnHold(String sessionId);

    public abstract MOCA_STATUS_CODE conferenceVideoTransitionChange(String sessionid, String mode, String nav);

    public abstract MOCA_STATUS_CODE conferenceVideoLayoutChange(String sessionid, String mode);

    public abstract MOCA_STATUS_CODE flipCamera(String destinationAddress);

    /**
     * Concrete, so subclasses inherit it without overriding. It returns
     * DeviceSpecs.getMemoryTotal() unchanged, with no unit conversion in this method.
     */
    public long getRamInKHz() {
        return DeviceSpecs.getMemoryTotal();
    }

    /**
     * Also concrete. It returns DeviceSpecs.getCpuFrequency() as is.
     */
    public long getClockSpeedInKHz() {
        return DeviceSpecs.getCpuFrequency();
    }

    /**
     * Returns a MOCA_STATE value directly rather than a status code.
     */
    public abstract MOCA_STATE getMocaState();

    public abstract MOCA_STATUS_CODE callAddVideo(String callId);

    public abstract MOCA_STATUS_CODE callRemoveVideo(String callId);

    /**
     * Returns a String-to-String Map for the given path. This class leaves its keys, and its
     * behaviour on a null path, to the implementation.
     */
    public abstract Map<String, String> getSecureParams(String path);

    public abstract MOCA_STATUS_CODE register(boolean isPhone, String userName, String password, String deviceName);

    public abstract MOCA_STATUS_CODE deactivate();

    public abstract MOCA_STATUS_CODE synchronizeContacts(boolean includeVideoCalls);

    public abstract MOCA_STATUS_CODE synchronizeAll(boolean perforceSync);

    /**
     * excludedIds is a Map rather than a List, and this class fixes no meaning for its keys or
     * values.
     */
    public abstract MOCA_STATUS_CODE updateCallForward(String setting, String forwardTo, Map<String, String> excludedIds);

    public abstract MOCA_STATUS_CODE callStart(String contactNo, StringBuffer sessionId, boolean isVideo, String addressId);

    public abstract MOCA_STATUS_CODE switchUser(String userName);

    public abstract MOCA_STATUS_CODE switchDevice(String callId, String deviceId);

    public abstract MOCA_STATUS_CODE conferenceInviteNirvanaParticipants(MOCA_SCHEDULE_MEETING schedule_meeting);

    public abstract MOCA_STATUS_CODE callTransfer(String callId, String number);

    public abstract MOCA_STATUS_CODE callAccept(String callId);

    public abstract MOCA_STATUS_CODE pause(String callId);

    public abstract MOCA_STATUS_CODE resume(String callId);

    public abstract MOCA_STATUS_CODE acceptRevokeControl(String conversationId, String contactNo);

    public abstract MOCA_STATUS_CODE requestRevokeControl(String conversationId, String contactNo);

    public abstract MOCA_STATUS_CODE rejectRevokeControl(String conversationId, String contactNo);

    /**
     * Because this method takes a String, it overloads rather than overrides Object.finalize(),
     * which takes no arguments, so it is not what the runtime calls during collection.
     */
    public abstract MOCA_STATUS_CODE finalize(String destinationAddress);

    public abstract MOCA_STATUS_CODE feccZoomInOut(String sessionId, float zoomLevel);

    public abstract MOCA_STATUS_CODE deleteContact(String contactNo);

    public abstract MOCA_STATUS_CODE acceptGrantControl(String conversationId, String contactNo);

    public abstract MOCA_STATUS_CODE feccReset(String callId, boolean stop);

    public abstract MOCA_STATUS_CODE presentationEnd(String conversationId);

    public abstract MOCA_STATUS_CODE presentationLeave(String conversationId);

    public abstract MOCA_STATUS_CODE presentationJoin(String conversationId);

    public abstract MOCA_STATUS_CODE notifyPresenterToAll(String sessionId, String presenterId);

    /**
     * The last abstract member takes no arguments and returns void, so callers learn nothing about
     * its outcome from the call itself.
     */
    public abstract void updatePermissions();
}
