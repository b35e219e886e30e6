package com.pelvino.tritonsdk;
import android.os.Handler;
import android.text.TextUtils;
import java.util.Date;
import java.util.List;

/**
 * All conference and account operations check activation and the session state here before calling
 * the SDK or the message builder. The result is always reported as a status code rather than an
 * exception.
 */
final class MocaImpl extends Moca
{
	/*** Static and instance fields ***/

	protected static Handler    handler;
	/**
	 * These are static, so every instance shares them. The synchronized methods lock only their
	 * own instance and do not serialize access across instances.
	 */
	protected static MocaImplCB callback;

	protected static boolean initialized = false;
	protected static MocaSDKInterface sdkInterface;
	protected static MOCA_STATE       state;
	protected static MocaCommon.UserProfile account;

	public AudioRouter sessionHelper;

	/*** Listener fields ***/
	protected OnMocaListener listener = null;

	/**
	 * Changes role of group member
	 * @param groupId group ID
	 * @param userName user name
	 * @param role new role
	 * @return SDK call result status
	 */
	@Override
	public synchronized MOCA_STATUS_CODE changeGroupRole(String groupId, String userName,
	                                                     MOCA_GROUP_ROLE role) {
		// This group check returns INVALID_STATE, while the conference methods return
		// NOT_ACTIVATED for the same condition. Callers comparing codes must handle both.
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;

		if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(userName))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		// An unknown group fails locally without any server request.
		if (!GroupManager.getInstance().hasGroup(groupId, false))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		return MocaMessageBuilder.sendChangeGroupRole(groupId, userName, role);
	}

	/**
	 * Changes password
	 * @param oldPassword current password
	 * @param newPassword new password
	 * @return SDK call result status
	 */
	@Override
	public synchronized MOCA_STATUS_CODE changePassword(String oldPassword, String newPassword) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;

		if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		MOCA_STATUS_CODE code = MocaMessageBuilder.sendChangePassword(oldPassword, newPassword);
		// The cached password changes only when the server call returns OK, so a failed change
		// keeps the old one.
		if (code == MOCA_STATUS_CODE.MOCA_STATUS_OK)
			account.password = newPassword;
		return code;
	}

	/**
	 * Checks users
	 * @param userList list of users to check
	 * @param externalUserList buffer that receives the request id;
	 *         cleared when the request succeeds
	 * @return SDK call result status
	 */
	@Override
	public synchronized MOCA_STATUS_CODE checkUsers (List<String> userList,
	                                                 StringBuffer externalUserList) {

		// Builds the request id in the caller's buffer, for example 3 users at time 12345 give
		// "ui-3:12345". Text already in the buffer stays in front of it, so callers pass an empty
		// buffer.
		externalUserList.append("ui-");
		externalUserList.append(userList.size());
		externalUserList.append(":");
		externalUserList.append(System.currentTimeMillis());
		MOCA_STATUS_CODE code = updateGroupMembers(externalUserList.toString(), userList);

		// The buffer is cleared only on success. On failure it keeps the id so the caller can see
		// which request failed.
		if (code == MOCA_STATUS_CODE.MOCA_STATUS_OK)
		    externalUserList.delete(0, externalUserList.length());
		return code;
	}

	/**
	 * Adds external participants
	 * @param conferenceId conference ID
	 * @param participants participants to add
	 * @return SDK call result status
	 */
	@Override
	public synchronized MOCA_STATUS_CODE conferenceAddExternalParticipants(
	                                                   final String conferenceId,
	                                                   List<String> participants) {

		// check for subscription to use stack conference service
		if (!isSubscribed(MocaSettings.MOCA_FEATURE.Conference))
			return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;

		// The enum constant is reached through the static field, which is the same as
		// MOCA_STATE.MOCA_STATE_ACTIVATED.
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if (participants.size() == 0 || TextUtils.isEmpty(conferenceId) ){
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}

		CallSession session = SessionRegistry.findChannel(conferenceId);
		if (session == null || !session.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		// A media-enabled session with no URI cannot take parties yet, so the request is refused.
		if (session.mediaEnabled && !session.hasAnyUri())
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		// External participants are sent as a message and not through sdkInterface. Unlike
		// conferenceAddParticipants, no unavailable contacts are filtered out.
		String externalParties = joinStrings(participants);
        return MocaMessageBuilder.sendAddParties(conferenceId, externalParties);
	}

	/**
	 * Adds participants
	 * @param conferenceId conference ID
	 * @param participants participants to add
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceAddParticipants(final String conferenceId,
	                                                               List<String> participants) {
		// check for subscription to use stack conference service
		if (!isSubscribed(MocaSettings.MOCA_FEATURE.Conference))
			return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;

		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if (participants.size() == 0 || TextUtils.isEmpty(conferenceId) ){
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}

		CallSession session = SessionRegistry.findChannel(conferenceId);
		if (session == null || !session.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		if (session.mediaEnabled && !session.hasAnyUri())
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		// Walks backwards so that removing an entry never shifts an entry not yet visited. This
		// mutates the caller's list. A duplicated unavailable name is still dropped, because
		// remove(Object) takes the first equal entry and the later copy shifts into the next
		// index.
		for (int i = participants.size() - 1; i >= 0; i--) {
			String removeFromList = participants.get(i);
			if (ContactDatabase.getInstance().isUnavailable(removeFromList))
				participants.remove( removeFromList);
		}
		if (participants.size() == 0)
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		String externalParties = joinStrings(participants);

		boolean videoEnabled =  session.hasVideo();
		// Video is requested for the new parties only when the session already has video.
		boolean result = MocaImpl.sdkInterface.AddPartyToConf( conferenceId, externalParties, videoEnabled);
		return result ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	/**
	 * Adds video call in conference
	 * @param conferenceId conference ID
	 * @param streamMode video stream direction, "sendrecv" when empty
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceAddVideo( final String conferenceId,
	                                                         String streamMode) {
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if (TextUtils.isEmpty(conferenceId))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		// Both microphone and camera permission are required. Missing either fails without
		// touching the session.
		if (!PermissionUtils.hasPermissions(
		                    PermissionUtils.Permission.RECORD_AUDIO, PermissionUtils.Permission.CAMERA))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		CallSession session = SessionRegistry.findChannel(conferenceId);
		if (session == null || !session.isActive())
        {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

		// Transferable sessions cannot add video.
		if (session.transferable)
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		// An empty or null mode falls back to "sendrecv". The chosen direction is stored on the
		// session before the SDK call.
		if (TextUtils.isEmpty(streamMode))
			streamMode = "sendrecv";
		session.sdpDirection = streamMode;
		// callerUri is set to the "addvideo" marker before the SDK call and reset to "" if the
		// call fails. sdpDirection is not rolled back on failure.
		session.callerUri = "addvideo";
		boolean result = MocaImpl.sdkInterface.ConferenceAddVideo(conferenceId, streamMode);
		if (!result)
			session.callerUri = "";
		return result ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}


	/**
	 * Change roles of participant
	 * @param chatId chat session ID
	 * @param userName user name
	 * @param isModerator whether participant should be moderator
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceChangeRole( final String chatId,
	                                                           String userName,
	                                                           boolean isModerator) {
		// The action carries the flag as text, "role:true" or "role:false".
		String action = "role:" + isModerator;
		return applyGroupAction( chatId, action, userName);
	}

	/**
	 * Drops video call in conference
	 * @param conferenceId conference ID
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceDropVideo(String conferenceId) {
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if (TextUtils.isEmpty(conferenceId))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		CallSession session = SessionRegistry.findChannel(conferenceId);
		if (session == null || !session.isActive()) {
		    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		session.sdpDirection = "";
		session.callerUri = "dropvideo";

		// The local video stream is stopped before the SDK drop. It is reset only when the drop
		// succeeds, so after a failure it stays stopped and only callerUri is cleared.
		VideoStreamManager man = VideoStreamManager.findInstance(conferenceId);
		if (man != null) {
			man.setPreviewMode(true);
			man.stop(true, true);
		}

		boolean result = MocaImpl.sdkInterface.ConferenceDropVideo(conferenceId);
		if (result) {
            if (man != null) {
                man.reset();
            }

            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }
		else
			session.callerUri = "";
		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	/**
	 * Ends conference
	 * @param conferenceId conference ID
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceEnd(String conferenceId) {
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		CallSession s = SessionRegistry.findChannel(conferenceId);
		if (s != null) {
		    // The leave/end message is sent before the SDK call and regardless of its result. The
		    // final false marks this as end; conferenceLeave passes true for the same two calls.
		    MocaMessageBuilder.sendLeaveOrEndConference(conferenceId, (s.hasVideo()?"video":"audio"), false);
		    if ( MocaImpl.sdkInterface.ConferenceEnd(conferenceId, s.hasVideo(), false) )
			return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}
		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	/**
	 * Holds conference
	 * @param conferenceId conference ID
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceHold(String conferenceId) {
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if (TextUtils.isEmpty(conferenceId))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		CallSession session = SessionRegistry.findChannel(conferenceId);
		if (session == null || !session.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}

		boolean result = MocaImpl.sdkInterface.ConferenceHold(conferenceId);
        if (!result) {
	        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        else {
        	// The preview is stopped and orientation locked only after the hold succeeds. A failed
        	// hold leaves video untouched.
        	VideoStreamManager man = VideoStreamManager.findInstance(conferenceId);
            if (man != null) {
	            man.setOrientationLock(true);
	            man.stopPreview();
            }
        }

		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	/**
	 * Sends meeting invitations to participants
	 * @param meetingParams meeting parameters
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceInviteNirvanaParticipants(MOCA_SCHEDULE_MEETING meetingParams)
	{

		// Invitations need the guest feature on and at least one participant. This is checked
		// before the activation state.
		if ( !account.guest.isOn
				||meetingParams.participants.size() == 0)
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;

        // Only the display name and meeting title go through encodeParam. The other fields are
        // concatenated into the form body as they are.
        String ownerDisplayName = StringUtils.encodeParam( account.avatarUrl);
        String ownerEmail = account.status;
        String meetingName = StringUtils.encodeParam( meetingParams.title);
        String str = StringUtils.dateFormat.format(new Date(StringUtils.parseTime(meetingParams.startTime)));
        String duration = meetingParams.durationType;
        // Participants become one comma-separated value, for example a and b give "a,b".
        String toemail = TextUtils.join(",", meetingParams.participants);
        String ownerpin = StringUtils.formatPin( meetingParams.hostPin);
        String participantpin = StringUtils.formatPin( meetingParams.participantPin);
        String meetingid = meetingParams.id;

        String postJson = "ownerdisplayname=" + ownerDisplayName +
                "&owneremail=" + ownerEmail +
                "&meetingname=" + meetingName +
                "&meetingstarttime=" + str +
                "&duration=" + duration +
                "&toemail=" + toemail +
                "&ownerpin=" + ownerpin +
                "&participantpin=" + participantpin +
                "&meetingid=" + meetingid ;


	    RequestTask inviteGuestRequestTask = RequestBuilder.buildRequest(
                RequestType.NIRVANA_INVITE_PARTIES, "https://meetings.example/rest/MeetingMail.php", postJson);

	    // queue the REST task
        boolean requestQueued = RequestQueue.getInstance().enqueue(inviteGuestRequestTask);

        // return the result
        return requestQueued ? MOCA_STATUS_CODE.MOCA_STATUS_OK :
                MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	/**
	 * Joins conference
	 * @param conferenceId conference ID
	 * @param withVideo whether conference should join with video
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceJoin( final String conferenceId,
	                                                     boolean withVideo) {
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if (TextUtils.isEmpty(conferenceId))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		final CallSession session = SessionRegistry.findChannel(conferenceId);
		if (session == null)
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		// check for subscription to use stack conference service
		if (!session.isRequested() && !isSubscribed(MocaSettings.MOCA_FEATURE.Conference))
			return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;


		// For recording sessions ConferenceStart runs first and its result is ignored. Only
		// ConferenceJoin decides the status.
		if (session.recording )
			MocaImpl.sdkInterface.ConferenceStart("", conferenceId, withVideo, false);

		boolean result = MocaImpl.sdkInterface.ConferenceJoin(conferenceId, withVideo);
		if (!result)
		    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		// The timeout is removed only after the SDK join succeeds, so a failed join leaves it
		// running.
		callback.removeIncomingCallTimeout(conferenceId);
		if (session.isRequested()) {
			session.setStateByName("accept");
            // Listener callbacks are posted rather than called, so they run on the handler thread
            // after this lock is released. Joined fires after 100 ms and call connected after 2000
            // ms. listener is read when each runnable runs, not when it is posted.
            handler.postDelayed(new Runnable() {
            @Override
				public void run() {
					listener.onConferenceJoined(conferenceId);
				}
			}, 100);
            handler.postDelayed(new Runnable() {
			@Override
				public void run() {
					listener.onReceivedCallConnected(conferenceId, session.hasVideo());
			}
            }, 2000);
		} else {
		    session.setStateByName("init");
		}
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	/**
	 * Leaves conference
	 * @param conferenceId conference ID
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceLeave( final String conferenceId) {
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		// conferenceId is not checked for emptiness here. An unknown id simply finds no session
		// and fails.
		CallSession s = SessionRegistry.findChannel(conferenceId);
		if (s != null) {
		    // Same sequence as conferenceEnd, but with the leave flag set to true.
		    MocaMessageBuilder.sendLeaveOrEndConference(conferenceId, (s.hasVideo()?"video":"audio"), true);
		    if ( MocaImpl.sdkInterface.ConferenceEnd(conferenceId, s.hasVideo(), true) )
			return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}
		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	/**
	 * Sets conference lecture mode
	 * @param conferenceId conference ID
	 * @param enamble whether conference lecture mode should be set
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceLectureMode(String conferenceId, boolean enamble) {
		// No state or argument checks happen here; the message builder gets the values as they
		// are.
		return MocaMessageBuilder.sendLectureMode(conferenceId, enamble);
	}

	/**
	 * Mutes all participants
	 * @param conferenceId conference ID
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceMuteAll(String conferenceId) {
	    // Mute-all targets no single user, so the user name is empty.
	    return applyGroupAction( conferenceId, "muteall", "");
	}

	/** Mutes participant
	 * @param chatId chat session ID
	 * @param userName user name
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceMuteParticipant( final String chatId,
	                                                                String userName) {
		// Unlike spotlight, mute needs a user name.
		if (TextUtils.isEmpty(userName))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		return applyGroupAction( chatId, "mute", userName);
	}

	/**
	 * Pauses video
	 * @param conferenceId conference ID
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferencePauseVideo(String conferenceId) {
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if ( TextUtils.isEmpty(conferenceId))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		CallSession session = SessionRegistry.findChannel(conferenceId);
		// Sessions without video, or inactive ones, fail without any SDK call.
		if (session != null && session.isActive() && session.hasVideo()) {
			VideoStreamManager man = VideoStreamManager.findInstance(conferenceId);
			if ( man != null) {
			    // Local video is paused before the SDK call and is not unpaused if PauseVideo
			    // fails. The remote pause message is sent only on success.
			    man.setPaused(true, false);
			    man.stopPreview();
			}
			boolean success = MocaImpl.sdkInterface.PauseVideo(conferenceId, true);
			if (!success)
			    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

			MocaMessageBuilder.sendVideoPauseResume( conferenceId, true);
			return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}
		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}


	/**
	 * Rejects conference
	 * @param conferenceId conference ID
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceReject( final String conferenceId) {
		return rejectConference( conferenceId, false, "busy");
	}

	/**
	 * Removes participants
	 * @param conferenceId conference ID
	 * @param participants participants in conference
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceRemoveParticipants( final String conferenceId,
	                                                                   List<String> participants) {
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if (participants.size() == 0 ||
			TextUtils.isEmpty(conferenceId))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		CallSession session = SessionRegistry.findChannel(conferenceId);
		// Only active sessions pass; a media-enabled session also needs a URI before parties can
		// be removed.
		if (session != null && session.isActive()) {
			if (session.mediaEnabled && !session.hasAnyUri())
				return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
		else
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		String reduceParties = joinStrings(participants);
		boolean result = MocaImpl.sdkInterface.RemoveParty(conferenceId, reduceParties, session.hasVideo());
		return result ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	/**
	 * Resumes video
	 * @param conferenceId conference ID
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceResumeVideo(String conferenceId) {
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if ( TextUtils.isEmpty(conferenceId))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		CallSession session = SessionRegistry.findChannel(conferenceId);
		// Resume fails unless the session is active and already has video.
		if (session != null && session.isActive() && session.hasVideo()) {
			// Resume is the reverse of pause. The SDK call comes first, and local video and the
			// remote message follow only after it succeeds.
			boolean success = MocaImpl.sdkInterface.PauseVideo(conferenceId, false);
			if (!success)
			    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

			VideoStreamManager man = VideoStreamManager.findInstance(conferenceId);
			if (man != null)
			    man.setPaused(false, false);
	        MocaMessageBuilder.sendVideoPauseResume( conferenceId, false);
	        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}

		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	/**
	 * Mutes conference for self user
	 * @param conferenceId conference ID
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceSelfMute(String conferenceId) {
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if ( TextUtils.isEmpty(conferenceId))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		CallSession session = SessionRegistry.findChannel(conferenceId);
		if (session == null || !session.isActive())
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

	    // The self-mute message goes out only after the SDK mute succeeds.
	    boolean muted = MocaImpl.sdkInterface.ConferenceMute(conferenceId, true);
        if (!muted)
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

        MocaMessageBuilder.sendSelfMute(conferenceId, true);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	/**
	 * Unmutes conference for self user
	 * @param conferenceId conference ID
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceSelfUnmute(String conferenceId) {
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if ( TextUtils.isEmpty(conferenceId))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		CallSession session = SessionRegistry.findChannel(conferenceId);
		if (session == null || !session.isActive())
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		// Same ordering as self-mute: SDK call first, then the message.
		boolean muted = MocaImpl.sdkInterface.ConferenceMute(conferenceId, false);
		if (!muted)
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		MocaMessageBuilder.sendSelfMute( conferenceId, false);
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	/**
	 * Allows join sharing video
	 * @param conferenceId conference ID
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceSharingJoin(String conferenceId) {
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if ( TextUtils.isEmpty(conferenceId))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		CallSession session = SessionRegistry.findChannel(conferenceId);
		if (session == null || !session.isActive()) {
		    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		// Sharing join and leave always act on the signed-in user's own id.
		return applyGroupAction( conferenceId, "addas", account.getUserId());
	}

	/**
	 * Drops sharing video
	 * @param conferenceId conference ID
	 * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceSharingLeave(String conferenceId) {
		if (state != MocaImpl.state.MOCA_STATE_ACTIVATED || !account.isAvailable())
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if ( TextUtils.isEmpty(conferenceId))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		CallSession session = SessionRegistry.findChannel(conferenceId);
		if (session == null || !session.isActive()) {
		    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		return applyGroupAction( conferenceId, "dropas", account.getUserId());
	}

	/**
     * Sets spotlight for participant
     * @param chatId chat session ID
     * @param userName user name. May be empty
     * @return SDK call result status
	 */
	@Override
	synchronized public MOCA_STATUS_CODE conferenceSpotlight( final String chatId,
	                                                          String userName) {
		// null is treated as empty; an empty name is passed on to applyGroupAction.
		if (userName == null)
		    userName="";
		return applyGroupAction( chatId, "spotlight", userName);
	}

}
