package com.pelvino.tritonsdk;

import java.util.List;

/**
 * The TritonSDK listener.
 */
public interface OnMocaListener {

    /**
     * No method has a default body, so an implementation must supply every method, and adding one
     * here breaks every implementer.
     */
    void onUserLoggedIn(MOCA_LOGIN_USER eCPP_LOGINUSER);

    void onUserUnregistered(boolean isSuccess, String token);

    void onNetworkStatus(boolean isSuccess, String token);

    void onInitializePreparing(MOCA_LOGIN_USER eCPP_LOGINUSER);

    void onInitialized(MOCA_STATUS_CODE eCPP_MESSAGETYPE, MOCA_LOGIN_USER eCPP_LOGINUSER);

    void onLoginFailure(MOCA_LOGIN_USER eCPP_LOGINUSER, String token);

    void onLicenseExpired(String token);

    void onCertVerifyStatus(boolean status, String servername);

    /**
     * Has the same parameter list as onReceivedCallRequest; only the method name tells the two
     * apart.
     */
    void onReceivedPushCallRequest(String token1, String token2, boolean videoCall, String token4, String calltype);

    void onReceivedCallRequest(String token1, String token2, boolean videoCall, String token4, String calltype);

    void onReceivedCallFailed(String token1, String token2);

    /**
     * Connected and pre-connected events both carry the video flag alongside the first string.
     */
    void onReceivedCallConnected(String token1, boolean videoCall);

    void onReceivedCallReject(String token1);

    void onReceivedCallEnd(String token1, String token2);

    void onReceivedPreCallConnected(String token1, boolean videoCall);

    void onReceivedCallRetrying(String token1, String token2);

    void onReceivedCallTransferring(String token1);

    /**
     * Carries a separate transferCallId besides the usual call tokens.
     */
    void onReceivedCallTransfer(String token1, String token2, boolean videoCall, String token4, String token5, String transferCallId);

    void onReceivedCallForwardSetting(boolean success, String token2, String token3, String token4);

    /**
     * The push form of a conference request carries a video flag; onReceivedConferenceRequest
     * takes three strings instead.
     */
    void onReceivedPushConferenceRequest(String token1, String token2, boolean videoCall);

    void onReceivedConferenceReject(String token1);

    void onReceivedConferenceRequest(String token1, String token2, String token3);

    void onReceivedConferenceEnded(String token1);

    void onReceivedUnHold(String token1);

    void onReceivedHold(String token1);

    void onReceivedCallTerminated(String token1);

    void onReceivedCallAccepted(String token1);

    void onReceivedNetworkDropVideo(String token1);

    void onReceivedNetworkVideoDropped(String token1);

    void onReceivedCallVideoAdded(String token1);

    void onReceivedCallVideoDropped(String token1);

    void onReceivedRemoteUnMute(String token1);

    void onReceivedRemoteMute(String token1);

    void onReceivedRemoteUnHold(String token1);

    void onReceivedRemotePause(String token1);

    void onReceivedRemoteHold(String token1);

    void onReceivedRemoteResume(String token1);

    void onReceivedAddVideo(String token1);

    void onReceivedDropVideo(String token1);

    /**
     * Far-end camera reset carries a boolean side flag, and zoom carries a float.
     */
    void onReceivedFeccReset(String token1, boolean frontSide);

    void onReceivedFeccZoom(String token1, float f);

    /**
     * Media quality arrives as a single MOCA_MEDIA_QUALITY_INFO object, not as separate values.
     */
    void onReceivedMediaQuality(MOCA_MEDIA_QUALITY_INFO rxVideoBitrate);

    void onUpdateVoicemailInfo(boolean status, String fileName, String result);

    void onUpdateDepositVoicemail(boolean status, boolean enableDisable);

    void onPlayVoicemail(String username);

    /**
     * Overloaded: the four-argument form carries strings and a session id, while the two-argument
     * form carries a MOCA_RECORDING.
     */
    void onRecording(boolean success, String token2, String token3, String sessionId);

    void onRecording(boolean success, MocaSettings.MOCA_RECORDING eCPP_RECORDING_INFO);

    void onRecordingDelete(boolean success, String recordingId);

    void onDeleteIMByContact(boolean email, String userName, boolean userEmail);

    void onDeleteIMByGid(boolean email, String userName, boolean userEmail);

    void onMessageList(List<MOCA_IM> eCPP_IMs_INFO);

    void onMessageUsers(String destination, String conversation, List<String> user);

    /**
     * The found and returned counts are ints passed separately from the list, so nothing here ties
     * them to list.size().
     */
    void onPaginationData(String originalRequestedId, int foundSize, int currentlyReturned, String key, String data, List<MOCA_IM> list);

    void onMessageCount(String total, String key, String data, int old);

    void onReceivedReviewIM(MocaSettings.ReviewStatus reviewStatus, String shared, String given, String string, String xmlFromJni);

    void onReceivedDeleteIM(boolean myDelete, String from, String messageId);

    void onReceivedGroupDeleteIM(boolean myDelete, String from, String messageId);

    void onReceivedUserStatus(String statusMsg, String userStatus);

    /**
     * Reports connection state together with a list of MOCA_LOGIN_USER entries.
     */
    void onSDKConnected(boolean isConnected, List<MOCA_LOGIN_USER> loginUserDetail);

    void onContactInvited(boolean invitationSent, String contactNumber);

    void onReceivedContactPicture(String userEmail, String urlToLoadIt);

    void onCreatedGroup(boolean success, String token2, String token3);

    void onDeletedGroup(boolean success, String token2, String groupName, boolean dateTime);

    void onRenamedGroup(boolean isSuccess, String statusMessage, String addedCount);

    void onChangeGroupRole(String fromColumble, String modelName, MOCA_GROUP_ROLE eCPP_GroupRole);

    void onGroupPictureChanged(boolean isSuccess, String statusMsg, String result);

    void onChangeGroupStatus(String enable, String statusMsg, String url);

    void onGroupContactList(List<MOCA_GROUP_CONTACT> eCPP_GroupInfo);

    void onExitedFromGroup(boolean success, String token2, String groupID);

    void onContactAddedToGroup(boolean isSuccess, String contactList, String result, String groupId);

    void onContactDeletedFromGroup(boolean running, String status, String groupId);

    /**
     * Contacts and groups arrive as two lists of the same MOCA_CONTACT type.
     */
    void onContactList(List<MOCA_CONTACT> eCPP_CONTACT_INFO, List<MOCA_CONTACT> eCPP_GROUP_INFO);

    void onContactDeleted(boolean success, String token2);

    /**
     * The last parameter is a long.
     */
    void onContactInfo(String vm, String capMoviesSettings, String videomail, long enabled);

    void onContactClientInfo(boolean result, String description, List<MocaSettings.ClientInfo> info);

    /**
     * Contact and group mute results share the MOCA_NOTIFICATIONS type.
     */
    void onContactMuted(boolean success, String Item_Binding, MocaSettings.MOCA_NOTIFICATIONS eCPP_NOTIFICATIONS_INFO);

    void onGroupMuted(boolean success, String mutedRegistartionList, MocaSettings.MOCA_NOTIFICATIONS eCPP_NOTIFICATIONS_INFO);

    void onDeviceToken(boolean result, String description);

    void onContactBlocked(boolean success, String token, boolean blockUser);

    void onContactUnblocked(boolean success, String token2, boolean blockUser);

    void onContactAdded(boolean success, String token2);

    void onContact(MOCA_CONTACT eCPP_CONTACT_INFO, String token2);

    void onProfileInfoChanged(String fromMe, MOCA_USER_PRESENCE presence, String string);

    void onFileRequest(String token2, MOCA_IM im);

    void onFileRequestGroup(String token2, MOCA_IM im);

    /**
     * Progress and sizes come partly as strings and partly as longs.
     */
    void onFileTransferStatus(String progress, String totalSize, String fileExtension, String status, long fileSize, long token6, String i);

    void onFileStatus(String token1, String token2, String token3, String token4, String token5, int status, String token7);

    void onSpecialDialPlans(boolean enabled, List<MocaSettings.SpecialDialPlan> specialDialPlan);

    void onSpecialDialPlan(String dialPlanId, MocaSettings.SpecialDialPlan enabled);

    void onReceivedGroupHistory(String emailAddress, String emailAddress1, String emailAddress2);

    void onServerTime(long life, long sysTime, long keepAlive);

    void onReconnect(String returnedUserPasswordForGettingPicture, boolean urlToGetPictureResult, String failReason);

    void onServerInfo(String exitingAlgorithm, String relayIp, String ip);

    void onForgetPassword(boolean statusCode);

    void onChangePassword(boolean statusCode);

    void onCheckUsers(String value, List<String> userMap, List<String> verifiedUserMap);

    void onProfilePictureChanged(boolean flag, String urlByFullResolution);

    void onProfileDetails(MocaSettings.ProfileDetail result);

    void onMyStatusUpdate(boolean mySelfStatus, String str);

    void onMyStatusMutedContacts(List<String> user);

    void onMyStatusList(List<MOCA_MYSTATUS_INFO> rawData);

    void onReceivedMyStatusList(List<MOCA_MYSTATUS_INFO> rawData);

    void onReceivedMyStatusDelete(boolean mySelfStatus, String headerDetails, String transferToCallId);

    void onReceivedMyStatusViewDetails(boolean isDeleteSuccessful, MOCA_MYSTATUS_INFO clientSideId);

    /**
     * The last parameter is an int.
     */
    void onReceivedMyStatusViewCount(boolean useLegacyStreaming, String fromUserId, String userIdToCowatches, int eCPP_LOGINUSER);

    /**
     * Unlike onReceivedLikeDislikeInfo, the last parameter here is a String, not a boolean.
     */
    void onReceivedMyStatusLikeDislikeInfo(boolean dislike, String me, String users, String jsondata, String myDislike);

    /**
     * The two overloads share the first three parameters. From the fourth on, one takes a String
     * and a boolean, and the other takes two string lists.
     */
    void onReceivedLikeDislikeInfo(boolean dislike, String me, String users, String jsondata, boolean myDislike);

    void onReceivedLikeDislikeInfo(boolean dislike, String me, String users, List<String> myDislike, List<String> imLike);

    void onLocation(MocaSettings.MOCA_LOCATION eCPP_LOCATION_INFO);

    void onLocations(List<MocaSettings.MOCA_LOCATION> aLocationList);

    void onCallLog(MocaSettings.MOCA_CALL_LOG eCPP_CALLS_INFO);

    void onCallLogs(List<MocaSettings.MOCA_CALL_LOG> eCPP_CALLS_INFOS);

    void onMeetings(List<MOCA_SCHEDULE_MEETING> meetingList);

    void onReceivedScheduleMeeting(MOCA_SCHEDULE_MEETING scheduleMeetingInfo);

    void onRecordings(List<MocaSettings.MOCA_RECORDING> recordings);

    void onVisualVoicemails(boolean status, List<MocaSettings.VisualVoicemail> voicemailList);

    void onPersonalContacts(boolean status, List<MocaSettings.PersonalContact> eCPP_PER_CONTACTS_INFO);

    void onRestStatus(boolean status, String information);

    void onMeetingInfo(String serverResponse, MOCA_SCHEDULE_MEETING ipFromDatabase, String templateId);

    void onMeetingUpdateInfo(boolean status, String emailAddress, String URLToDownload);

    void onProgressStatus(String received, String startTime, int endTime, int requiredName, boolean i);

    void onErrorOccurred(String recordingId, int status, String messageId);

    void onServerNotify(String statusCode, String messageId, String recordingId);

    void onHttpProgress(String recordingId, String userNameFromBackend, long fileSize, long ignoredData, long speed, boolean success);

    void onReceiveIMTypingStatus(boolean serverResponse, String messageId);

    void onReceiveIMGroupTypingStatus(boolean serverResponse, String messageId, String recordingId);

    void onVideoLayoutInfo(String recordingId, MocaSettings.VideoLayoutInfo videoLayoutInfo);

    void onLatestClientInfo(String recordingId, String value, String platform, String url, String minVersion);

    void onConferenceParticipantStatus(String recordingId, String status, String value, String platform);

    void onConferenceChangeRole(boolean success, String confExten, String partyId);

    void onConferenceLectureMode(boolean enabled, String confExten, String partyId);

    void onConferenceSpotlight(boolean enabled, String confExten, String partyId);

    void onConferenceSharingNotify(String confExten, String partyId, String status);

    void onConferenceSharingStatus(String confExten, String partyId, String status, String value);

    /**
     * The last parameter is raw bytes.
     */
    void onReceivedPresentationShare(String attendeeId, String roomNumber, String roomNum, int password, int chatType, byte[] statusCodeStr);

    void onPresentationStatus(String attendeeId, String originalRequestedId, String value, String recordingId, String platform);

    void onConferenceJoined(String recordingId);

    void onPresentationGrantControl(String displayName, String getInstance, String attendeeId, String value, String platform);

    void onPresentationRevokeControl(String displayName, String getInstance, String attendeeId, String value, String platform);

    void onPresentationMoveToSlide(String displayName, String getInstance, String startTimeStr, int dateTimeString);

    void onPresenterNotify(String confExten, String partyId, String status, String value);

    void onConferenceJoining(String recordingId, String emailListStr);

    /**
     * The total is an int passed separately from deviceList, so it is not guaranteed to equal the
     * list size.
     */
    void onActiveDevices(String requestId, List<MOCA_DEVICE_INFO> deviceList, int totalDevices);

    void onPredefinedUiText(List<String> textList);

    /**
     * Each one-to-one IM callback below has a group counterpart that carries the group instead of
     * the peer user.
     */
    void onSentIM(String kid, String toUser, String ts);

    void onReceivedIM(String kid, String fromUser, MOCA_IM im);

    void onSentGroupIM(String kid, String toGroup, String ts);

    void onReceivedGroupIM(String kid, String fromUser, MOCA_IM im);

    void onReceivedWBIM(String wbid, String fromUser, String toUser, MOCA_IM im);

    void onReceivedGroupWBIM(String wbid, String fromUser, String toGroup, MOCA_IM im);

    void onReceivedEditIM(String newKid, String fromUser, MOCA_IM im);

    void onReceivedGroupEditIM(String newKid, String fromUser, MOCA_IM im);

    /**
     * Recall has no separate group variant; its third parameter names the group.
     */
    void onReceivedRecallIM(String kid, String fromUser, String toGroup, String ts);

    void onReceivedIMRead(String kid, String fromUser, boolean isRead);

    void onReceivedGroupIMRead(String kid, String fromUser, String toGroup, boolean isRead);

    /**
     * Batch read updates carry a list of kids besides the single kid.
     */
    void onReceivedIMsRead(String kid, List<String> kids, boolean isRead);

    void onReceivedGroupIMsRead(String kid, List<String> kids, boolean isRead);

    void onReceivedMediaRead(String fromUser, String toUser, boolean isRead);

    void onReceivedGroupMediaRead(String fromUser, String toGroup, String ts, boolean isRead);

    void onStarIM(boolean isStar, String kid, String fromUser, String toUser);

    void onStarGroupIM(boolean isStar, String kid, String fromUser, String toGroup);

    /**
     * The privacy result arrives with its MOCA_PRIVACY object.
     */
    void onReceivedPrivacyStatus(boolean isSuccess, MocaSettings.MOCA_PRIVACY privacy);

    void onReceivedHostNotify(String confExten, String partyId);

    void onReceivedUiFeatureMsg(boolean success, String msg, String param1, String param2);

    void onDebugInfo(MocaSettings.DebugInfo debugInfo);
}
