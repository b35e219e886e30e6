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
        // Only the first call builds a MocaImpl. Later calls return that same object and ignore
        // their context, realm and server, so these cannot be changed through create.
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
        // This is null until create has run once; nothing here builds an instance on demand.
        return instance;
    }


    public abstract MOCA_STATUS_CODE initialize(OnMocaListener listener);

    public abstract MOCA_STATUS_CODE unregister(int param);

    public abstract MOCA_STATUS_CODE setBackgroundMode(boolean param);

    public abstract void private_setRecentImTable(boolean isDisable, boolean needDropTable);

    public abstract void private_setUiFirstModel(boolean needDropTables);

    public abstract MOCA_STATUS_CODE setUiReady();

    public abstract void setRest2(boolean rest2);

    public abstract void setPagination(boolean pagination);

    public abstract MOCA_STATUS_CODE setChatAndMediaRetry(boolean chatAndMediaRetry);

    public abstract MOCA_STATUS_CODE updatePrivacy(MocaSettings.MOCA_PRIVACY param);

    public abstract MOCA_STATUS_CODE setDeviceToken(String deviceToken);

    public abstract MOCA_STATUS_CODE deleteDeviceToken();

    /**
     * StringBuffer is mutable, unlike String, so the implementation can write into the caller's
     * buffer here and in the other StringBuffer parameters.
     */
    public abstract MOCA_STATUS_CODE updateMyStatus(MocaSettings.MOCA_MYSTATUS_TYPE statusType, String messageId, String filePath, StringBuffer fileSignature);

    public abstract MOCA_STATUS_CODE updateMyStatusPrivacy(MocaSettings.MOCA_PRIVACY_TYPE privacy, List<String> contacts);

    public abstract MOCA_STATUS_CODE updateLikesForMyStatus(String messageId, boolean isLike);

    public abstract MOCA_STATUS_CODE updateViewCountForMyStatus(String messageId);

    public abstract MOCA_STATUS_CODE deleteMyStatus(String messageId);

    public abstract MOCA_STATUS_CODE setMyStatusMute(String feedAdminId, boolean mute);

    public abstract MOCA_STATUS_CODE requestMessageUsers(String messageId, String filter);

    public abstract MOCA_STATUS_CODE deleteMessageByImId(String messageId);

    public abstract MOCA_STATUS_CODE getLikeDislikeMessages(String since);

    public abstract MOCA_STATUS_CODE reviewIM(String username, String image_path);

    public abstract MOCA_STATUS_CODE private_setHttpProgressNotify(int n, int updateProgressInterval);

    public abstract MOCA_STATUS_CODE getProfileDetails();

    /**
     * This returns MocaSettings.MOCA_NOTIFICATIONS rather than a status code, so a result is
     * always a settings value, never a MOCA_STATUS_CODE.
     */
    public abstract MocaSettings.MOCA_NOTIFICATIONS updateNotifications(MocaSettings.MOCA_NOTIFICATIONS notifications);

    public abstract MocaSettings.MOCA_NOTIFICATIONS getNotifications();

    public abstract MocaSettings.MOCA_NOTIFICATIONS getNotificationsByContactNo(String userName);

    public abstract MocaSettings.MOCA_NOTIFICATIONS getNotificationsByGroupId(String groupId);

    public abstract void updateContext(Context context);

    public abstract void setClientVersion(int clientNumber, String clientVersion);

    public abstract MOCA_STATUS_CODE getContactsLocation();

    public abstract MOCA_STATUS_CODE publishLocation(String location_info, String location_time);

    public abstract MOCA_STATUS_CODE setLocation(String longitude, String latitude);

    public abstract MOCA_STATUS_CODE uccAcceptWBSession(String contactNo, String sessionId);

    public abstract MOCA_STATUS_CODE uccRejectWBSession(String contactNo, String sessionId);

    public abstract MOCA_STATUS_CODE uccSetupWBSession(String contactNo, StringBuffer ttlSecond, String startWB);

    public abstract MOCA_STATUS_CODE uccSetWBInterface(String wbSessionId, Panel whiteBoard);

    public abstract void setNativeWBCanvas(boolean gl);

    public abstract MOCA_STATUS_CODE uccEndWBSession(String contactNo);

    public abstract MOCA_STATUS_CODE uccMeetingJoinWB(String conferenceId);

    public abstract MOCA_STATUS_CODE uccMeetingLeaveWB(String conferenceId);

    public abstract MOCA_STATUS_CODE uccSetMeetingWBInterface(String conferenceId, Panel whiteBoard);

    public abstract MOCA_STATUS_CODE setConnectionType(String access);

    public abstract MOCA_STATUS_CODE setNetworkPreference(boolean preference);


    public abstract MOCA_STATUS_CODE getCallLogs();

    public abstract MOCA_STATUS_CODE getRecordings();

    public abstract MOCA_STATUS_CODE updateRecording(String recordingId, String title, String description, String action);

    public abstract MOCA_STATUS_CODE setProfileDisplayName(String displayName);

    public abstract String getProfileDisplayName();

    public abstract MOCA_STATUS_CODE updateContact(String username, String firstname, String lastname, String phoneNumber, String imageFilePath);

    public abstract MOCA_STATUS_CODE downloadThumbnail(String username);

    public abstract MOCA_STATUS_CODE addContactToGroup(String userId, String username, String phoneNumber, String firstname, String lastname);

    public abstract MOCA_STATUS_CODE changeGroupRole(String groupId, String userId, MOCA_GROUP_ROLE role);

    public abstract MOCA_STATUS_CODE exitFromGroup(String groupId);

    public abstract List<MOCA_GROUP_CONTACT> getContactsByGroupId(String groupId);

    public abstract MOCA_STATUS_CODE removeGroup(String groupId);

    public abstract MOCA_STATUS_CODE changePassword(String s, String p);

    public abstract List<MOCA_CONTACT> getBlockedContacts();

    public abstract MOCA_STATUS_CODE setProfileInfo(MOCA_USER_PRESENCE presence, String statusText);

    public abstract MOCA_STATUS_CODE setProfilePicture(String username);

    public abstract MOCA_STATUS_CODE removeProfilePicture();

    public abstract MOCA_STATUS_CODE getPersonalContacts();

    public abstract MOCA_STATUS_CODE addPersonalContact(MocaSettings.PersonalContact pc);

    public abstract MOCA_STATUS_CODE getContactClientInfo(String username);

    public abstract MOCA_STATUS_CODE getSpecialDialPlans();

    public abstract MOCA_STATUS_CODE setVideoListener(String param1, OnMocaVideoListener param2);

    public abstract MOCA_STATUS_CODE callEnd(String param);

    public abstract MOCA_STATUS_CODE startWb(String username, StringBuffer roomId);

    public abstract MOCA_STATUS_CODE endWb(String roomId);

    public abstract MOCA_STATUS_CODE muteGroup(String userName, boolean mute);

    public abstract MOCA_STATUS_CODE rejectGrantControl(String contactNo, String sessionId);

    public abstract MOCA_STATUS_CODE callReject(String param);

    public abstract MOCA_STATUS_CODE screenShareStart(String remoteConnectMembers, StringBuffer contents, String localConnectMembers);

    public abstract MOCA_STATUS_CODE screenShareEnd(String param);

    public abstract MOCA_STATUS_CODE startGroupWb(String roomId, StringBuffer contents);

    public abstract String getDatabaseVersion();

    public abstract long getDatabaseSize();

    public abstract boolean isSpeakerphoneOn();

    public abstract MOCA_STATUS_CODE setSpeakerphoneOn(boolean b);

    public abstract void setAudioVolume(int volume);

    public abstract MOCA_STATUS_CODE sendIM(String contactNo, String imId, String contents, StringBuffer size);

    public abstract MOCA_STATUS_CODE sendIMTypingStatus(String contactNo, boolean typing);

    public abstract MOCA_STATUS_CODE sendGroupIM(String groupId, String imId, String contents, StringBuffer size);

    public abstract MOCA_STATUS_CODE sendGroupIMTypingStatus(String groupId, boolean typing);

    public abstract MOCA_STATUS_CODE sendFileToContact(String contactNo, StringBuffer size, String cancelId, String initData);

    /**
     * This overload takes a fifth MOCA_IM_TYPE argument and is chosen by argument count. Keep the
     * two orders distinct when adding parameters.
     */
    public abstract MOCA_STATUS_CODE sendFileToContact(String contactNo, StringBuffer size, String cancelId, String direction, MOCA_IM_TYPE fromImAPI);

    public abstract MOCA_STATUS_CODE sendDocumentToContact(String contactNo, StringBuffer initData, String imId, String contents);

    public abstract MOCA_STATUS_CODE sendFileToGroup(String groupId, StringBuffer direction, String initData, String cancelId);

    public abstract MOCA_STATUS_CODE sendDocumentToGroup(String groupId, StringBuffer readReceipts, String initData, String imId);

    public abstract MOCA_STATUS_CODE cancelFile(String imId);

    public abstract MOCA_STATUS_CODE resendIm(String image_path, StringBuffer errorImage);

    public abstract MOCA_STATUS_CODE resendFile(String image_path, StringBuffer errorImage);

    public abstract MOCA_STATUS_CODE downloadFile(String username);

    /**
     * This overload adds an int downloaderType. The one-argument form above stays separate, so
     * both must be implemented.
     */
    public abstract MOCA_STATUS_CODE downloadFile(String username, int downloaderType);

    public abstract MOCA_STATUS_CODE moveToSlide(String imId, int attachment_size);

    public abstract MOCA_STATUS_CODE setReadReceipts(boolean b);

    public abstract MOCA_STATUS_CODE setStarMessage(String userName);

    public abstract MOCA_STATUS_CODE removeStarMessage(String userName);

    public abstract String getVersion(boolean isBuildTimeVersion);

    public abstract boolean hasUnreadCount(boolean isForGroup, String userName);

    public abstract int private_getUnreadCountImTable(boolean isForGroup, String userName);

    public abstract int getUnreadCount(boolean isForGroup, String id);

    public abstract boolean private_isUnreadCountImTable(boolean isForGroup, String userName);

    public abstract MOCA_STATUS_CODE getMeetings();

    public abstract MOCA_STATUS_CODE getMeetingInfo(String meetingId);

    public abstract MOCA_STATUS_CODE joinScheduledMeeting(String meetingId, String uuidString, boolean audioPermission, boolean videoPermission, List<String> invitees);

    public abstract MOCA_STATUS_CODE notifyScheduledMeetingJoined(String meetingId, String notifyId);

    public abstract MOCA_STATUS_CODE updateMeeting(String meetingId, MOCA_SCHEDULE_MEETING schedule_meeting);

    public abstract MOCA_STATUS_CODE private_setCallRoute(String callRoute);

    public abstract MOCA_STATUS_CODE setVoicemailDepositEnabled(boolean isEnabled);

    public abstract MOCA_STATUS_CODE setVoicemailGreeting(boolean fileName, String greetingType);

    public abstract MOCA_STATUS_CODE getVisualVoicemails();

    public abstract MOCA_STATUS_CODE setVoicemailRead(String messageId, boolean read);

    public abstract MOCA_STATUS_CODE playVoicemail(String messageId);

    public abstract MOCA_STATUS_CODE deleteVoicemail(String messageId);

    public abstract MOCA_STATUS_CODE joinMeetingNirvana(String conferenceId, String displayName, String audioOnly);

    public abstract MOCA_STATUS_CODE loginNirvana(String userName, String password, String serverUrl);

    public abstract MOCA_STATUS_CODE createGroup(String groupName);

    /**
     * This overload adds an initial member list; the single-argument form takes only the name.
     */
    public abstract MOCA_STATUS_CODE createGroup(String groupName, List<String> groupMembers);

    public abstract MOCA_STATUS_CODE deleteContactFromGroup(String userIi, String userNameString);

    public abstract MOCA_STATUS_CODE setGroupEnable(String value, boolean userLocalGroupId);

    public abstract MOCA_STATUS_CODE setGroupPicture(String userName, String localImagePath);

    public abstract MOCA_STATUS_CODE setLocalRemoteZoomScale(String userName, float localScaleFactor);

    public abstract MOCA_STATUS_CODE removeGroupPicture(String userName);

    public abstract MOCA_STATUS_CODE renameGroup(String userName, String newGroupName);

    public abstract MOCA_STATUS_CODE forgetPassword(String email, String contactId);

    public abstract MOCA_STATUS_CODE muteContact(String userName, boolean enable);

    public abstract MOCA_STATUS_CODE blockContact(String userName);

    public abstract MOCA_STATUS_CODE unblockContact(String userName);

    public abstract MOCA_STATUS_CODE editIM(String contactNo, String imId, String contents);

    public abstract MOCA_STATUS_CODE editGroupIM(String userName, String imId, String oldUserName);

    public abstract MOCA_STATUS_CODE recallIM(String contactNo, String imId, String groupId);

    public abstract MOCA_STATUS_CODE makeIMAsLike(String contactNo, String imId, boolean isLike);

    public abstract MOCA_STATUS_CODE deleteGroup(String userName);

    public abstract MOCA_STATUS_CODE deleteMessageByGroupId(String userName, boolean isExitingGroup);

    public abstract MOCA_STATUS_CODE requestMessageCount(String startdate, String s, String imId);

    public abstract MOCA_STATUS_CODE markIMsAsRead(String contactId);

    public abstract MOCA_STATUS_CODE markGroupIMsAsRead(String groupId);

    public abstract MOCA_STATUS_CODE markIMAsRead(boolean isForGroup, String contactId, String imId);

    /**
     * This overload takes a flag and a list of ids, unlike the single-argument markIMsAsRead
     * above. A call with one String argument picks that one.
     */
    public abstract MOCA_STATUS_CODE markIMsAsRead(boolean isForGroup, String contactId, List<String> imIds);

    public abstract MOCA_STATUS_CODE markGroupIMAsRead(boolean isForGroup, String groupId, String imId);

    public abstract MOCA_STATUS_CODE markGroupIMsAsRead(boolean isForGroup, String groupId, List<String> imIds);

    public abstract MOCA_STATUS_CODE groupHistory(String groupaddress, String imid, boolean forceFetch);

    public abstract MOCA_STATUS_CODE callMute(String param);

    public abstract MOCA_STATUS_CODE callPreRequest(String param1, StringBuffer param2, boolean param3, String param4);

    public abstract MOCA_STATUS_CODE requestGrantControl(String contactNo, String sessionId);

    public abstract MOCA_STATUS_CODE setVideoQuality(String resolution);

    public abstract MOCA_STATUS_CODE checkUsers(List<String> contactNos, StringBuffer contactInfo);

    public abstract MOCA_STATUS_CODE sendUiFeatureMsg(String destinationAddress, String featureName, String featureState);

    public abstract MOCA_STATUS_CODE sendP2pRecordingAction(String destinationAddress, String sessionId, String action);

    public abstract MOCA_STATUS_CODE callHold(String param);

    public abstract MOCA_STATUS_CODE callUnhold(String param);

    public abstract MOCA_STATUS_CODE callUnmute(String param);

    public abstract void setLogEnabled(boolean enabled);

    public abstract MOCA_STATUS_CODE requestPaginationData(String requestId, int offset, int limit, String sortField, String sortOrder);

    public abstract MOCA_STATUS_CODE cancelPaginationRequest(String requestReference);

    public abstract MOCA_STATUS_CODE searchPaginationData(String requestId, int offset, int limit, String sortField, String sortOrder, String searchString);

    public abstract String getProfilePicture(boolean isThumbnail);

    public abstract String getGroupPicture(String groupId, boolean isThumbnail);

    public abstract String getContactPicture(String param, boolean isThumbnail);

    public abstract String decompressText(String param1, String key, String param3);

    public abstract void handleFcmMessages(Intent intent, List<MOCA_FCM_INFO> list, boolean isGroupCall);

    public abstract void updateBroadcastReceiver(Intent intent);

    public abstract boolean isSubscribed(MocaSettings.MOCA_FEATURE feature);

    public abstract MOCA_STATUS_CODE deleteMessageByContactNo(String userName, boolean isGroup);

    public abstract MOCA_STATUS_CODE sendWbIM(String destinationAddress, String wbSessionId, StringBuffer toto);

    public abstract MOCA_STATUS_CODE sendDTMF(String destinationAddress, char character);

    public abstract MOCA_STATUS_CODE conferenceStart(List<String> imId, StringBuffer size, boolean contents);

    public abstract MOCA_STATUS_CODE conferenceJoin(String sessionId, boolean audioOnlySession);

    public abstract MOCA_STATUS_CODE conferenceRemoveParticipants(String sessionId, List<String> participantsUri);

    public abstract MOCA_STATUS_CODE conferenceEnd(String sessionId);

    public abstract MOCA_STATUS_CODE conferenceAddParticipants(String participantUri, List<String> inviteeUriList);

    public abstract MOCA_STATUS_CODE conferenceAddExternalParticipants(String sessionId, List<String> phoneNumbers);

    public abstract MOCA_STATUS_CODE conferenceLeave(String sessionId);

    public abstract MOCA_STATUS_CODE conferencePauseVideo(String sessionId);

    public abstract MOCA_STATUS_CODE conferenceResumeVideo(String sessionId);

    public abstract MOCA_STATUS_CODE conferenceMuteParticipant(String participantUri, String query);

    public abstract MOCA_STATUS_CODE conferenceUnmuteParticipant(String participantUri, String query);

    public abstract MOCA_STATUS_CODE conferenceReject(String sessionId);

    public abstract MOCA_STATUS_CODE conferenceMuteAll(String sessionId);

    public abstract MOCA_STATUS_CODE conferenceUnmuteAll(String sessionId);

    public abstract MOCA_STATUS_CODE conferenceLectureMode(String sessionId, boolean sessionInfo);

    public abstract MOCA_STATUS_CODE conferenceChangeRole(String sessionId, String id, boolean oldRole);

    public abstract MOCA_STATUS_CODE conferenceSpotlight(String sessionId, String participantId);

    public abstract MOCA_STATUS_CODE conferenceSharingJoin(String sessionId);

    public abstract MOCA_STATUS_CODE conferenceSharingLeave(String sessionId);

    public abstract MOCA_STATUS_CODE conferenceSelfMute(String id);

    public abstract MOCA_STATUS_CODE conferenceSelfUnmute(String id);

    public abstract MOCA_STATUS_CODE conferenceAddVideo(String sessionId, String inviteeUri);

    public abstract MOCA_STATUS_CODE conferenceDropVideo(String sessionId);

    public abstract MOCA_STATUS_CODE sendConferencePrivateIm(String participantUri, String userId, String imId, String contents, StringBuffer size);

    public abstract MOCA_STATUS_CODE conferenceHold(String sessionId);

    public abstract MOCA_STATUS_CODE conferenceUnHold(String sessionId);

    public abstract MOCA_STATUS_CODE conferenceVideoTransitionChange(String sessionid, String userSelectedID, String imID);

    public abstract MOCA_STATUS_CODE conferenceVideoLayoutChange(String sessionid, String userSelectedID);

    public abstract MOCA_STATUS_CODE flipCamera(String destinationAddress);

    /**
     * This method is concrete, so every subclass reports whatever DeviceSpecs.getRamSize gives,
     * unchanged.
     */
    public long getRamInKHz() {
        return DeviceSpecs.getMemoryTotal();
    }

    /**
     * This method is concrete, so every subclass reports whatever DeviceSpecs.getCpuFrequency
     * gives, unchanged.
     */
    public long getClockSpeedInKHz() {
        return DeviceSpecs.getCpuFrequency();
    }

    public abstract MOCA_STATE getMocaState();

    public abstract MOCA_STATUS_CODE callAddVideo(String param);

    public abstract MOCA_STATUS_CODE callRemoveVideo(String param);

    public abstract Map<String, String> getSecureParams(String param);

    public abstract MOCA_STATUS_CODE register(boolean isSecure, String userName, String password, String media_path);

    public abstract MOCA_STATUS_CODE deactivate();

    public abstract MOCA_STATUS_CODE synchronizeContacts(boolean includeVideoCalls);

    public abstract MOCA_STATUS_CODE synchronizeAll(boolean perforceSync);

    public abstract MOCA_STATUS_CODE updateCallForward(String param1, String param2, Map<String, String> param3);

    public abstract MOCA_STATUS_CODE callStart(String contactNo, StringBuffer ttlSecond, boolean s, String contents);

    public abstract MOCA_STATUS_CODE switchUser(String userName);

    public abstract MOCA_STATUS_CODE switchDevice(String productName, String deviceType);

    public abstract MOCA_STATUS_CODE conferenceInviteNirvanaParticipants(MOCA_SCHEDULE_MEETING schedule_meeting);

    public abstract MOCA_STATUS_CODE callTransfer(String address, String param2);

    public abstract MOCA_STATUS_CODE callAccept(String param);

    public abstract MOCA_STATUS_CODE pause(String param);

    public abstract MOCA_STATUS_CODE resume(String param);

    public abstract MOCA_STATUS_CODE acceptRevokeControl(String contactNo, String sessionId);

    public abstract MOCA_STATUS_CODE requestRevokeControl(String contactNo, String sessionId);

    public abstract MOCA_STATUS_CODE rejectRevokeControl(String contactNo, String sessionId);

    /**
     * This takes a parameter, so it overloads rather than overrides Object.finalize(). The garbage
     * collector never calls it; it runs only when called directly.
     */
    public abstract MOCA_STATUS_CODE finalize(String destinationAddress);

    public abstract MOCA_STATUS_CODE feccZoomInOut(String sessionId, float seqNo);

    public abstract MOCA_STATUS_CODE deleteContact(String selectedFileUri);

    public abstract MOCA_STATUS_CODE acceptGrantControl(String contactNo, String sessionId);

    public abstract MOCA_STATUS_CODE feccReset(String destinationAddress, boolean isPanSupported);

    public abstract MOCA_STATUS_CODE presentationEnd(String documentId);

    public abstract MOCA_STATUS_CODE presentationLeave(String destinationAddress);

    public abstract MOCA_STATUS_CODE presentationJoin(String uri);

    public abstract MOCA_STATUS_CODE notifyPresenterToAll(String sessionId, String presenterId);

    public abstract void updatePermissions();
}
