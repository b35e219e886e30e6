/*
 * Callback contract through which the SDK hands results and incoming events to the app. It
 * declares only abstract methods, so every implementation must define all of them, even those it
 * leaves empty. Results mostly arrive as a success boolean plus identifying strings, with lists of
 * SDK types for bulk data. Two names are overloaded, onRecording and onReceivedLikeDislikeInfo, so
 * an implementation must match each form by its parameter types.
 */
package com.pelvino.tritonsdk;

import java.util.List;

/**
 * The TritonSDK listener.
 */
public interface OnMocaListener {

    /**
     * onUserLoggedIn, onInitializePreparing, onInitialized and onLoginFailure all carry a
     * MOCA_LOGIN_USER; only onInitialized adds a MOCA_STATUS_CODE, and only onLoginFailure adds a
     * reason string.
     */
    void onUserLoggedIn(MOCA_LOGIN_USER user);

    void onUserUnregistered(boolean isSuccess, String token);

    void onNetworkStatus(boolean isSuccess, String token);

    void onInitializePreparing(MOCA_LOGIN_USER user);

    void onInitialized(MOCA_STATUS_CODE status, MOCA_LOGIN_USER user);

    void onLoginFailure(MOCA_LOGIN_USER user, String reason);

    void onLicenseExpired(String token);

    void onCertVerifyStatus(boolean status, String servername);

    /**
     * The push and regular call-request callbacks have the same five-parameter shape, so one
     * handler can serve both.
     */
    void onReceivedPushCallRequest(String callId, String from, boolean videoCall, String displayName, String calltype);

    void onReceivedCallRequest(String callId, String from, boolean videoCall, String displayName, String calltype);

    /**
     * The call-progress callbacks that follow identify the call only by a String id. Failure, end
     * and retrying also pass a reason, and the two connected callbacks pass a video flag.
     */
    void onReceivedCallFailed(String callId, String reason);

    void onReceivedCallConnected(String callId, boolean videoCall);

    void onReceivedCallReject(String callId);

    void onReceivedCallEnd(String callId, String reason);

    void onReceivedPreCallConnected(String callId, boolean videoCall);

    void onReceivedCallRetrying(String callId, String reason);

    void onReceivedCallTransferring(String callId);

    /**
     * Carries two ids, callId first and transferCallId last, with token5 between the display name
     * and transferCallId.
     */
    void onReceivedCallTransfer(String callId, String from, boolean videoCall, String displayName, String token5, String transferCallId);

    void onReceivedCallForwardSetting(boolean success, String setting, String forwardTo, String exclusionList);

    /**
     * Unlike onReceivedConferenceRequest, this push form has a video flag but no display name.
     */
    void onReceivedPushConferenceRequest(String callId, String from, boolean videoCall);

    void onReceivedConferenceReject(String callId);

    void onReceivedConferenceRequest(String callId, String from, String displayName);

    void onReceivedConferenceEnded(String callId);

    /**
     * Hold, unhold, mute, pause and similar changes come as separate single-id methods rather than
     * one method with a flag, so each direction of a toggle needs its own handler.
     */
    void onReceivedUnHold(String callId);

    void onReceivedHold(String callId);

    void onReceivedCallTerminated(String callId);

    void onReceivedCallAccepted(String callId);

    void onReceivedNetworkDropVideo(String callId);

    void onReceivedNetworkVideoDropped(String callId);

    void onReceivedCallVideoAdded(String callId);

    void onReceivedCallVideoDropped(String callId);

    void onReceivedRemoteUnMute(String callId);

    void onReceivedRemoteMute(String callId);

    void onReceivedRemoteUnHold(String callId);

    void onReceivedRemotePause(String callId);

    void onReceivedRemoteHold(String callId);

    void onReceivedRemoteResume(String callId);

    void onReceivedAddVideo(String callId);

    void onReceivedDropVideo(String callId);

    /**
     * frontSide is the only state passed besides the call id.
     */
    void onReceivedFeccReset(String callId, boolean frontSide);

    /**
     * The zoom value is a float with no range declared in this signature.
     */
    void onReceivedFeccZoom(String callId, float f);

    void onReceivedMediaQuality(MOCA_MEDIA_QUALITY_INFO quality);

    void onUpdateVoicemailInfo(boolean status, String fileName, String result);

    void onUpdateDepositVoicemail(boolean status, boolean enableDisable);

    void onPlayVoicemail(String username);

    /**
     * Overloaded: the four-argument form carries strings and a recording id, while the two-argument
     * form carries a MOCA_RECORDING.
     */
    void onRecording(boolean success, String confId, String action, String recordingId);

    void onRecording(boolean success, MocaSettings.MOCA_RECORDING recording);

    void onRecordingDelete(boolean success, String recordingId);

    void onDeleteIMByContact(boolean success, String contact, boolean userEmail);

    void onDeleteIMByGid(boolean success, String gid, boolean userEmail);

    /**
     * Receives messages as a list of MOCA_IM; onPaginationData below delivers the same type
     * together with page details.
     */
    void onMessageList(List<MOCA_IM> ims);

    void onMessageUsers(String username, String chatType, List<String> users);

    /**
     * The page and page size are ints passed separately from the list, so nothing here ties
     * them to list.size().
     */
    void onPaginationData(String username, int page, int pageSize, String category, String data, List<MOCA_IM> list);

    void onMessageCount(String username, String chatType, String peerId, int count);

    void onReceivedReviewIM(MocaSettings.ReviewStatus reviewStatus, String shared, String given, String string, String xmlFromJni);

    void onReceivedDeleteIM(boolean myDelete, String from, String messageId);

    void onReceivedGroupDeleteIM(boolean myDelete, String from, String messageId);

    void onReceivedUserStatus(String statusMsg, String userStatus);

    /**
     * Pairs the connection flag with a list of MOCA_LOGIN_USER entries rather than a single user.
     */
    void onSDKConnected(boolean isConnected, List<MOCA_LOGIN_USER> loginUserDetail);

    void onContactInvited(boolean invitationSent, String contactNumber);

    void onReceivedContactPicture(String userEmail, String urlToLoadIt);

    void onCreatedGroup(boolean success, String groupName, String groupId);

    void onDeletedGroup(boolean success, String groupId, String groupName, boolean byServer);

    void onRenamedGroup(boolean isSuccess, String groupId, String groupName);

    void onChangeGroupRole(String groupId, String contactNo, MOCA_GROUP_ROLE groupRole);

    void onGroupPictureChanged(boolean isSuccess, String groupId, String path);

    void onChangeGroupStatus(String enable, String groupId, String result);

    void onGroupContactList(List<MOCA_GROUP_CONTACT> groupContacts);

    void onExitedFromGroup(boolean success, String status, String groupId);

    void onContactAddedToGroup(boolean isSuccess, String contactList, String result, String groupId);

    void onContactDeletedFromGroup(boolean success, String contactNo, String groupId);

    /**
     * Contacts and groups both arrive as MOCA_CONTACT lists, split into two separate parameters.
     */
    void onContactList(List<MOCA_CONTACT> contactInfo, List<MOCA_CONTACT> groupInfo);

    void onContactDeleted(boolean success, String contactNo);

    /**
     * enabled is a long, not a boolean, so callers compare it numerically.
     */
    void onContactInfo(String vm, String capMoviesSettings, String videomail, long enabled);

    void onContactClientInfo(boolean result, String user, List<MocaSettings.ClientInfo> info);

    void onContactMuted(boolean success, String itemBinding, MocaSettings.MOCA_NOTIFICATIONS notifications);

    void onGroupMuted(boolean success, String mutedRegistrationList, MocaSettings.MOCA_NOTIFICATIONS notifications);

    void onDeviceToken(boolean result, String description);

    void onContactBlocked(boolean success, String contactNo, boolean blockUser);

    void onContactUnblocked(boolean success, String contactNo, boolean blockUser);

    void onContactAdded(boolean success, String contactNo);

    void onContact(MOCA_CONTACT contactInfo, String token2);

    void onProfileInfoChanged(String fromMe, MOCA_USER_PRESENCE presence, String statusMsg);

    void onFileRequest(String token2, MOCA_IM im);

    void onFileRequestGroup(String token2, MOCA_IM im);

    /**
     * Sizes come in two forms: progress and totalSize are strings, while fileSize and done are
     * longs. Nothing in this signature relates the two forms.
     */
    void onFileTransferStatus(String progress, String totalSize, String fileExtension, String status, long fileSize, long done, String imId);

    /**
     * Six of the seven parameters are strings named token1 to token7 by position, with status as
     * the only int, so implementations rely on argument order.
     */
    void onFileStatus(String token1, String token2, String token3, String token4, String token5, int status, String token7);

    void onSpecialDialPlans(boolean enabled, List<MocaSettings.SpecialDialPlan> specialDialPlan);

    void onSpecialDialPlan(String dialPlanId, MocaSettings.SpecialDialPlan plan);

    void onReceivedGroupHistory(String groupId, String historyOn, String history);

    void onServerTime(long life, long sysTime, long keepAlive);

    void onReconnect(String user, boolean reconnected, String failReason);

    void onServerInfo(String algorithm, String relayIp, String ip);

    void onForgetPassword(boolean statusCode);

    void onChangePassword(boolean statusCode);

    void onCheckUsers(String value, List<String> userMap, List<String> verifiedUserMap);

    void onProfilePictureChanged(boolean success, String path);

    void onProfileDetails(MocaSettings.ProfileDetail result);

    void onMyStatusUpdate(boolean success, String statusId);

    void onMyStatusMutedContacts(List<String> user);

    void onMyStatusList(List<MOCA_MYSTATUS_INFO> rawData);

    void onReceivedMyStatusList(List<MOCA_MYSTATUS_INFO> rawData);

    void onReceivedMyStatusDelete(boolean success, String owner, String statusId);

    void onReceivedMyStatusViewDetails(boolean isDeleteSuccessful, MOCA_MYSTATUS_INFO status);

    /**
     * count is an int here, while onReceivedMyStatusLikeDislikeInfo passes its count as a String.
     */
    void onReceivedMyStatusViewCount(boolean useLegacyStreaming, String viewer, String statusId, int count);

    void onReceivedMyStatusLikeDislikeInfo(boolean dislike, String statusId, String viewer, String jsondata, String count);

    /**
     * The first form of this overload gives users and jsondata as strings plus a myDislike flag.
     * The second form gives an imId with separate dislikes and likes lists.
     */
    void onReceivedLikeDislikeInfo(boolean dislike, String me, String users, String jsondata, boolean myDislike);

    void onReceivedLikeDislikeInfo(boolean dislike, String imId, String fromUser, List<String> dislikes, List<String> likes);

    /**
     * Single-item and list forms are separate callbacks here and for call logs, so an
     * implementation may need to handle either.
     */
    void onLocation(MocaSettings.MOCA_LOCATION location);

    void onLocations(List<MocaSettings.MOCA_LOCATION> locationList);

    void onCallLog(MocaSettings.MOCA_CALL_LOG callLog);

    void onCallLogs(List<MocaSettings.MOCA_CALL_LOG> callLogs);

    void onMeetings(List<MOCA_SCHEDULE_MEETING> meetingList);

    void onReceivedScheduleMeeting(MOCA_SCHEDULE_MEETING scheduleMeetingInfo);

    void onRecordings(List<MocaSettings.MOCA_RECORDING> recordings);

    void onVisualVoicemails(boolean status, List<MocaSettings.VisualVoicemail> voicemailList);

    void onPersonalContacts(boolean status, List<MocaSettings.PersonalContact> personalContacts);

    void onRestStatus(boolean status, String information);

    void onMeetingInfo(String serverResponse, MOCA_SCHEDULE_MEETING meeting, String meetingId);

    void onMeetingUpdateInfo(boolean status, String type, String meetingId);

    void onProgressStatus(String received, String startTime, int endTime, int requiredName, boolean i);

    void onErrorOccurred(String operation, int status, String detail);

    void onServerNotify(String status, String message, String id);

    /**
     * fileSize, ignoredData and speed are all longs; success is the only flag.
     */
    void onHttpProgress(String recordingId, String userNameFromBackend, long fileSize, long ignoredData, long speed, boolean success);

    void onReceiveIMTypingStatus(boolean typing, String fromUser);

    void onReceiveIMGroupTypingStatus(boolean typing, String fromUser, String groupId);

    void onVideoLayoutInfo(String confId, MocaSettings.VideoLayoutInfo videoLayoutInfo);

    void onLatestClientInfo(String recordingId, String version, String platform, String url, String minVersion);

    void onConferenceParticipantStatus(String confId, String user, String status, String by);

    void onConferenceChangeRole(boolean success, String confExten, String partyId);

    void onConferenceLectureMode(boolean enabled, String confExten, String partyId);

    void onConferenceSpotlight(boolean enabled, String confExten, String partyId);

    void onConferenceSharingNotify(String confExten, String partyId, String status);

    void onConferenceSharingStatus(String confExten, String partyId, String status, String value);

    /**
     * slideCount and slide are separate ints, and nothing in this signature bounds slide by
     * slideCount; image is raw bytes.
     */
    void onReceivedPresentationShare(String callId, String shareId, String sharer, int slideCount, int slide, byte[] image);

    void onPresentationStatus(String shareId, String user, String value, String presenter, String platform);

    void onConferenceJoined(String confId);

    /**
     * Grant and revoke share the same five-string shape, so one method can handle both with only
     * the callback name telling them apart.
     */
    void onPresentationGrantControl(String shareId, String user, String action, String status, String platform);

    void onPresentationRevokeControl(String shareId, String user, String action, String status, String platform);

    void onPresentationMoveToSlide(String shareId, String fromUser, String presenter, int slide);

    void onPresenterNotify(String confExten, String partyId, String status, String value);

    void onConferenceJoining(String confId, String joinedUsers);

    /**
     * totalDevices is passed separately from deviceList, and nothing here ties it to
     * deviceList.size().
     */
    void onActiveDevices(String requestId, List<MOCA_DEVICE_INFO> deviceList, int totalDevices);

    void onPredefinedUiText(List<String> textList);

    /**
     * Sent callbacks give a ts string, while received ones give a MOCA_IM. The sent group form
     * takes toGroup where the one-to-one form takes toUser.
     */
    void onSentIM(String kid, String toUser, String ts);

    void onReceivedIM(String kid, String fromUser, MOCA_IM im);

    void onSentGroupIM(String kid, String toGroup, String ts);

    void onReceivedGroupIM(String kid, String fromUser, MOCA_IM im);

    void onReceivedWBIM(String wbid, String fromUser, String toUser, MOCA_IM im);

    void onReceivedGroupWBIM(String wbid, String fromUser, String toGroup, MOCA_IM im);

    void onReceivedEditIM(String newKid, String fromUser, MOCA_IM im);

    void onReceivedGroupEditIM(String newKid, String fromUser, MOCA_IM im);

    void onReceivedRecallIM(String kid, String fromUser, String toGroup, String ts);

    /**
     * Read receipts come either for one kid or for a list of kids with a leading kid, in
     * one-to-one and group variants.
     */
    void onReceivedIMRead(String kid, String fromUser, boolean isRead);

    void onReceivedGroupIMRead(String kid, String fromUser, String toGroup, boolean isRead);

    void onReceivedIMsRead(String kid, List<String> kids, boolean isRead);

    void onReceivedGroupIMsRead(String kid, List<String> kids, boolean isRead);

    void onReceivedMediaRead(String fromUser, String toUser, boolean isRead);

    void onReceivedGroupMediaRead(String fromUser, String toGroup, String ts, boolean isRead);

    /**
     * isStar tells marking apart from unmarking; the group variant takes toGroup in place of
     * toUser.
     */
    void onStarIM(boolean isStar, String kid, String fromUser, String toUser);

    void onStarGroupIM(boolean isStar, String kid, String fromUser, String toGroup);

    void onReceivedPrivacyStatus(boolean isSuccess, MocaSettings.MOCA_PRIVACY privacy);

    void onReceivedHostNotify(String confExten, String partyId);

    void onReceivedUiFeatureMsg(boolean success, String msg, String param1, String param2);

    void onDebugInfo(MocaSettings.DebugInfo debugInfo);
}
