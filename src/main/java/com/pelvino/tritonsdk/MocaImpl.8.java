package com.pelvino.tritonsdk;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.List;

final class MocaImpl extends Moca
{
	protected OnMocaListener listener = null;
	public AudioRouter sessionHelper;
	private final String appId;
	protected static boolean initialized;
	protected static MocaImplCB callback;
	protected static Handler handler;

	protected static MOCA_STATE state;
	protected static MocaCommon.UserProfile account;
	protected static MocaSettings.ProfileDetail profileDetail;
	protected static MocaEngineState featureFlags;
	protected static String currentUser;
	protected static Context context;
	private static boolean isDestroyed;
	protected static int httpProgressBytes;
	protected static int httpProgressTimeout;
	protected boolean autoPaginationEnabled;
	private DatabaseManager database;

	private boolean isLoginPending;

	protected static MocaSDKInterface sdkInterface;

	private boolean active;

	/**
	 * Returns OK only when a local read status changed. An empty im_id acknowledges every
	 * displayable received message in the group.
	 */
	@Override
	public synchronized MOCA_STATUS_CODE markGroupIMAsRead(boolean read, String conversationId, String im_id) {
		if (TextUtils.isEmpty(conversationId)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}

		if (!TextUtils.isEmpty(im_id)) {
			DB_Common.ImRecord im = MessageStore.getInstance().getMessageByImId(im_id);
			// Records whose imId starts with "tid_" cannot be acknowledged.
			if (im == null || im.imId.startsWith("tid_"))
				return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

			// A receipt goes out for any received message that is not yet Read. The local status
			// is updated, and OK returned, only when it is not already Read.
			if (im.isReceived && im.status != MOCA_DIRECTION_STATUS.Read) {
				MocaMessageBuilder.sendGroupReadReceipt(read, im_id, conversationId);
				if (im.localStatus != MOCA_DIRECTION_STATUS.Read) {
					ContentValues values = new ContentValues();
					values.put(MessageStore.Column.LocalStatus.name(), Integer.valueOf(MOCA_DIRECTION_STATUS.Read.ordinal()));
					MessageStore.getInstance().updateMessage(values, im_id);
					notifyIMRead(im.imId, read, conversationId, null);
					return MOCA_STATUS_CODE.MOCA_STATUS_OK;
				}
			}
		} else {
			List<DB_Common.ImRecord> list = MessageStore.getInstance().getGroupMessages(conversationId, -1);
			int ack = 0;

			for (DB_Common.ImRecord im: list) {
				if (im != null && im.isReceived && im.status != MOCA_DIRECTION_STATUS.Read && im.isDisplayable()) {
					MocaMessageBuilder.sendGroupReadReceipt(read, im_id, conversationId);
					if (im.localStatus != MOCA_DIRECTION_STATUS.Read) {
						ack++;
						ContentValues values = new ContentValues();
						values.put(MessageStore.Column.LocalStatus.name(), Integer.valueOf(MOCA_DIRECTION_STATUS.Read.ordinal()));
						MessageStore.getInstance().updateMessage(values, im.imId);
						notifyIMRead(im.imId, read, conversationId, null);
					}
				}
			}

			// OK is returned only when at least one message's local status changed to Read.
			if (ack > 0)
				return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}

		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	@Override
	public synchronized MOCA_STATUS_CODE markGroupIMsAsRead(String conversationId) {
		if (TextUtils.isEmpty(conversationId)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}

		final List<String> all = MessageStore.getInstance().getImIds(true, "all", conversationId);

		// The batch result is ignored, so this returns OK for any non-empty conversationId, even
		// when there are no ids to acknowledge.
		markGroupIMsAsRead(false, conversationId, all);
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	@Override
	public synchronized MOCA_STATUS_CODE markGroupIMsAsRead(boolean read, String conversationId, List<String> ims) {
		// A null or empty list is rejected here; past this point the do/while always appends at
		// least one id, so deleteCharAt only strips a trailing comma.
		if (ims == null || ims.size() == 0) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}

		MOCA_STATUS_CODE code;

		List<String> acked = new ArrayList<>();
		do {
			// acknowledge in batches of at most 1500 ids
			StringBuilder builder = new StringBuilder();
			// Walks the caller's list from its end and removes each id it takes, so remove(i)
			// never shifts the remaining indices and the caller's list is empty on return. With
			// 3200 ids the batches hold 1500, 1500 and 200.
			for (int i = ims.size() - 1, n = 0; i >= 0; i--) {
				String im = ims.remove(i);
				builder.append(im);
				builder.append(",");
				acked.add(im);
				if (++n == 1500)
					break;
			}
			builder.deleteCharAt(builder.length() - 1);
			code = MocaMessageBuilder.sendGroupReadReceipt(read, builder.toString(), conversationId);
			MessageStore.getInstance().markAsRead(true, acked.toArray(new String[] {}));
			listener.onReceivedGroupIMsRead(conversationId, acked, false);
			acked.clear();
		} while (ims.size() != 0);

		// Only the receipt status of the last batch is returned; failures in earlier batches are
		// not reported.
		return code;
	}

	@Override
	public synchronized MOCA_STATUS_CODE markIMAsRead(boolean read, String conversationId, String im_id) {
		if (TextUtils.isEmpty(conversationId)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}

		if (!TextUtils.isEmpty(im_id)) {
			DB_Common.ImRecord im = MessageStore.getInstance().getMessageByImId(im_id);
			if (im != null && im.isReceived && im.status != MOCA_DIRECTION_STATUS.Read) {
				MocaMessageBuilder.sendReadReceipt(read, im_id, conversationId);
				if (im.localStatus != MOCA_DIRECTION_STATUS.Read) {
					ContentValues values = new ContentValues();
					values.put(MessageStore.Column.LocalStatus.name(), Integer.valueOf(MOCA_DIRECTION_STATUS.Read.ordinal()));
					MessageStore.getInstance().updateMessage(values, im_id);
					notifyIMRead(im.imId, read, null, conversationId);
					return MOCA_STATUS_CODE.MOCA_STATUS_OK;
				}
			}
		} else {
			List<DB_Common.ImRecord> list = MessageStore.getInstance().getContactMessages(conversationId, -1);
			int ack = 0;

			if (list != null) {
				List<String> acked = new ArrayList<>();
				StringBuilder builder = new StringBuilder();
				for (DB_Common.ImRecord im: list) {
					// File-type messages are left out of the bulk receipt.
					if (im != null && im.isReceived && im.status != MOCA_DIRECTION_STATUS.Read && im.isDisplayable() && !im.isFileType()) {
						builder.append(im.imId);
						builder.append(",");
						acked.add(im.imId);
					}
				}
				int length = builder.length();
				// All matching ids go out in one comma-separated receipt, with no 1500-id batching
				// on this path.
				if (length != 0) {
					ack++;
					builder.deleteCharAt(builder.length() - 1);
					MocaMessageBuilder.sendReadReceipt(read, builder.toString(), conversationId);
					MessageStore.getInstance().markAsRead(true, acked.toArray(new String[] {}));
					listener.onReceivedIMsRead(conversationId, acked, false);
				}
				if (ack > 0)
					return MOCA_STATUS_CODE.MOCA_STATUS_OK;
			}
		}

		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	@Override
	public synchronized MOCA_STATUS_CODE markIMsAsRead(String conversationId) {
		if (TextUtils.isEmpty(conversationId)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}

		final List<String> all = MessageStore.getInstance().getImIds(false, "all", conversationId);

		// Unlike the group variant, this returns the batch result, so a conversation with no ids
		// yields OPERATION_FAILED.
		return markIMsAsRead(false, conversationId, all);
	}

	@Override
	public synchronized MOCA_STATUS_CODE markIMsAsRead(boolean read, String conversationId, List<String> ims) {
		if (ims == null || ims.size() == 0) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}

		MOCA_STATUS_CODE code;

		List<String> acked = new ArrayList<>();
		do {
			// acknowledge in batches of at most 1500 ids
			StringBuilder builder = new StringBuilder();
			// Same batching as the group variant: the caller's list is drained from the end, at
			// most 1500 ids per receipt.
			for (int i = ims.size() - 1, n = 0; i >= 0; i--) {
				String im = ims.remove(i);
				builder.append(im);
				builder.append(",");
				acked.add(im);
				if (++n == 1500)
					break;
			}
			builder.deleteCharAt(builder.length() - 1);
			code = MocaMessageBuilder.sendReadReceipt(read, builder.toString(), conversationId);
			MessageStore.getInstance().markAsRead(true, acked.toArray(new String[] {}));
			listener.onReceivedIMsRead(conversationId, acked, false);
			acked.clear();
		} while (ims.size() != 0);

		return code;
	}

	@Override
	public synchronized MOCA_STATUS_CODE moveToSlide(String conversationId, int slideNumber) {
		Object obj = getActiveMessage(conversationId);
		// getActiveMessage yields either a status code or a ShareRecord. A non-OK code is passed
		// through; any other result ends in OPERATION_FAILED.
		if (obj instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE status_code = (MOCA_STATUS_CODE) obj;
			if (status_code != MOCA_STATUS_CODE.MOCA_STATUS_OK)
				return status_code;
		}
		MOCA_STATUS_CODE code = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		if (obj instanceof DB_Common.ShareRecord) {
			DB_Common.ShareRecord share = (DB_Common.ShareRecord) obj;
			// When the share owner has an active channel, a presentation message is sent directly;
			// otherwise the event is relayed to participants.
			code = SessionRegistry.isActiveChannel(share.shareOwner)
					? MocaMessageBuilder.sendPresentationMessage(MocaCommon.ShareEvent.MoveSlide, share,
					"" + slideNumber)
					: MocaMessageBuilder.sendRelayToParticipants(share, MocaCommon.ConferenceEvent.Move,
					"" + slideNumber);

			// The slide is downloaded only after the move was sent successfully.
			if (code == MOCA_STATUS_CODE.MOCA_STATUS_OK)
				code = downloadFile(conversationId, slideNumber);
		}
		return code;
	}

	@Override
	public synchronized MOCA_STATUS_CODE muteContact(String mobileno, boolean mute) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || account.isAvailable() == false)
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;

		if (TextUtils.isEmpty(mobileno))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		// A user cannot mute their own number.
		if (isCurrentUser(mobileno))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		return MocaMessageBuilder.sendMuteState(null, mobileno, mute);
	}

	@Override
	public synchronized MOCA_STATUS_CODE muteGroup(String gid, boolean mute) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || account.isAvailable() == false)
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;

		if (TextUtils.isEmpty(gid))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		return MocaMessageBuilder.sendMuteState(gid, null, mute);
	}

	@Override
	public synchronized MOCA_STATUS_CODE notifyPresenterToAll(String conversationId, String token) {
		Object obj = getActiveMessage(conversationId);
		if (obj instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE status_code = (MOCA_STATUS_CODE) obj;
			if (status_code != MOCA_STATUS_CODE.MOCA_STATUS_OK)
				return status_code;
		}
		if (obj instanceof DB_Common.ShareRecord) {
			DB_Common.ShareRecord share = (DB_Common.ShareRecord) obj;
			return MocaMessageBuilder.sendRelayToParticipants(share, MocaCommon.ConferenceEvent.NotifyAll, token);
		}

		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	@Override
	public synchronized MOCA_STATUS_CODE notifyScheduledMeetingJoined(String userId, String reference_id) {
		// Besides activation, this also requires featureFlags.registered, and it reports
		// NOT_ACTIVATED otherwise.
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || account.isAvailable() == false || !featureFlags.registered)
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(reference_id))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		// A join can only be reported for a user who already has a channel in the registry.
		MocaCallSession cached = SessionRegistry.findChannel(userId);
		if (cached == null) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}

		return MocaMessageBuilder.sendJoinScheduledMeeting(userId, reference_id);
	}

	@Override
	public synchronized MOCA_STATUS_CODE pause(String calleeUsername) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || account.isAvailable() == false)
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if (TextUtils.isEmpty(calleeUsername))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		MocaCallSession session = SessionRegistry.findChannel(calleeUsername);
		if (session == null || !session.isActive())
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		VideoStreamManager stream = VideoStreamManager.findInstance(calleeUsername);
		// The local stream may not exist. When it does, it is paused and its preview stopped
		// before the engine is asked to pause the video.
		if (stream != null) {
			stream.setPaused(true, false);
			stream.stopPreview();
		}
		return sdkInterface.PauseVideo(calleeUsername, true)
				? MOCA_STATUS_CODE.MOCA_STATUS_OK
				: MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	@Override
	public synchronized MOCA_STATUS_CODE playVoicemail(String sender) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || account.isAvailable() == false)
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;

		return MocaMessageBuilder.sendPlayVoicemail(sender);
	}

	@Override
	public synchronized MOCA_STATUS_CODE presentationEnd(String conversationId) {
		Object obj = getActiveMessage(conversationId);
		if (obj instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE status_code = (MOCA_STATUS_CODE) obj;
			if (status_code != MOCA_STATUS_CODE.MOCA_STATUS_OK)
				return status_code;
		}

		MOCA_STATUS_CODE code = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		if (obj instanceof DB_Common.ShareRecord) {
			DB_Common.ShareRecord share = (DB_Common.ShareRecord) obj;
			// End and leave both use the End event and differ only in payload: "end" or "leave"
			// when sent directly, "true" or "false" when relayed.
			code = SessionRegistry.isActiveChannel(share.shareOwner)
					? MocaMessageBuilder.sendPresentationMessage(MocaCommon.ShareEvent.End,
					share,
					"end")
					: MocaMessageBuilder.sendRelayToParticipants(share, MocaCommon.ConferenceEvent.End,
					"true");
		}
		return code;
	}

	@Override
	public synchronized MOCA_STATUS_CODE presentationJoin(String conversationId) {
		Object obj = getActiveMessage(conversationId);
		if (obj instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE status_code = (MOCA_STATUS_CODE) obj;
			if (status_code != MOCA_STATUS_CODE.MOCA_STATUS_OK)
				return status_code;
		}
		MOCA_STATUS_CODE code = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		if (obj instanceof DB_Common.ShareRecord) {
			DB_Common.ShareRecord share = (DB_Common.ShareRecord) obj;
			code = SessionRegistry.isActiveChannel(share.shareOwner)
					? MocaMessageBuilder.sendPresentationMessage(MocaCommon.ShareEvent.Join, share, "")
					: MocaMessageBuilder.sendRelayToParticipants(share, MocaCommon.ConferenceEvent.Join, "");
		}
		return code;
	}

	@Override
	public synchronized MOCA_STATUS_CODE presentationLeave(String conversationId) {
		Object obj = getActiveMessage(conversationId);
		if (obj instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE status_code = (MOCA_STATUS_CODE) obj;
			if (status_code != MOCA_STATUS_CODE.MOCA_STATUS_OK)
				return status_code;
		}

		MOCA_STATUS_CODE code = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		if (obj instanceof DB_Common.ShareRecord) {
			DB_Common.ShareRecord share = (DB_Common.ShareRecord) obj;
			code = SessionRegistry.isActiveChannel(share.shareOwner)
					? MocaMessageBuilder.sendPresentationMessage(MocaCommon.ShareEvent.End,
					share,
					"leave")
					: MocaMessageBuilder.sendRelayToParticipants(share, MocaCommon.ConferenceEvent.End,
					"false");
		}
		return code;
	}

	@Override
	public synchronized int private_getUnreadCountImTable(boolean isGroup, String conversationId) {
		return MessageStore.getInstance().countUnread(isGroup, conversationId, -1);
	}

	@Override
	public synchronized boolean private_isUnreadCountImTable(boolean isGroup, String conversationId) {
		// Only whether the count is positive matters here, so 1 is passed where the full count
		// passes -1.
		int unred = MessageStore.getInstance().countUnread(isGroup, conversationId, 1);
		return unred > 0;
	}

	@Override
	public synchronized MOCA_STATUS_CODE private_setCallRoute(String callroute) {
		return MocaMessageBuilder.sendCallRouteType(callroute);
	}

	@Override
	public synchronized MOCA_STATUS_CODE private_setHttpProgressNotify(int piece, int interval) {
		// piece is in KB: 20 gives 20480 bytes, 0 gives 51200 and a negative value gives -1.
		// Values 1 to 9 leave the previous setting unchanged.
		if (piece >= 10) {
			httpProgressBytes = piece * 1024;
		} else if (piece == 0) {
			httpProgressBytes = 50 * 1024;
		} else if (piece < 0) {
			httpProgressBytes = -1;
		}

		// interval is in seconds: 5 gives 5000 ms and a negative value gives -1. Zero leaves the
		// previous setting unchanged.
		if (interval > 1) {
			httpProgressTimeout = interval * 1000;
		} else if (interval == 1) {
			httpProgressTimeout = 1000;
		} else if (interval < 0) {
			httpProgressTimeout = -1;
		}

		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	@Override
	public synchronized void private_setRecentImTable(boolean is, boolean reset) {
		autoPaginationEnabled = is;
		// A reset clears the recent-IM sync marker and the current user's recent entries.
		if (reset) {
			PrefsStore.remove2("syncrecentims");
			RecentStore.getInstance().deleteByUsername(account.getUserId());
		}
	}

	@Override
	public void private_setUiFirstModel(boolean pause) {
		// This method is not synchronized and writes a static flag shared by all instances.
		isDestroyed = pause;
	}

	@Override
	public synchronized MOCA_STATUS_CODE publishLocation(String latitude, String longitude) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || account.isAvailable() == false)
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		if (TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		if (!isSubscribed(MocaSettings.MOCA_FEATURE.LocationServer))
			return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;

		return MocaMessageBuilder.sendPublishLocation(latitude, longitude);
	}

	@Override
	public synchronized MOCA_STATUS_CODE recallIM(String conversationId, String usernameOrGroupId, String imId) {
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || account.isAvailable() == false)
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;

		if (TextUtils.isEmpty(imId)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}

		DB_Common.ImRecord record = MessageStore.getInstance().getMessageByImId(imId);
		// Only messages this user sent can be recalled.
		if (record == null || record.isReceived) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}

		// With a conversationId, the message is deleted in the group, which must exist, be enabled
		// and not deleted, and must still list this user among its rusers. Without one, a recall
		// is sent to usernameOrGroupId.
		if (!TextUtils.isEmpty(conversationId)) {
			DB_Common.GroupContactRecord group = GroupStore.getInstance().findByGid(conversationId);
			if (group == null || group.isDeleted || !group.isEnabled)
				return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

			List<String> rusers = ConversationStore.getInstance().listRUsernames(conversationId);

			if (!rusers.contains(account.getUserId()))
				return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

			// !record.isReceived is always true here, because received records were rejected
			// above.
			return MocaMessageBuilder.sendDeleteIm(imId, record.mobileno, record.gid, !record.isReceived);
		} else {
			return MocaMessageBuilder.sendRecallMessage(usernameOrGroupId, imId);
		}
	}

	@Override
	public synchronized MOCA_STATUS_CODE register(boolean isPhone, String username, String email, String displayName) {
		// In guest mode, registration is allowed only when the current user is a "guest::"
		// session, and the guest state is reset first.
		if (account.guest.isOn) {
			if (!currentUser.startsWith("guest::")) {
				return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
			}

			account.guest.reset();
		}

		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(email))
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED_CHAR_OR_LIMIT;

		if (isPhone) {
			// Phone usernames may be up to 18 characters and other usernames up to 64. Emails and
			// display names also have a 64-character limit.
			if (username.length() > 18)
				return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED_CHAR_OR_LIMIT;
		} else {
			if (username.length() > 64)
				return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED_CHAR_OR_LIMIT;
		}

		if (email.length() > 64)
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED_CHAR_OR_LIMIT;

		if (TextUtils.isEmpty(displayName))
			displayName = "and" + username;

		// Example: a 100-character name becomes its first 32 characters plus ".cropfrom:100", 45
		// characters in all.
		if (displayName.length() > 64) {
			/*
			 * Longer than 64 characters:
			 * crop to first 32 characters,
			 * add .cropfrom:length-of-original-string
			 */
			displayName = displayName.substring(0, 32) + ".cropfrom:" + displayName.length();
		}

		String key = getRegistrationId();
		if (TextUtils.isEmpty(key))
			return MOCA_STATUS_CODE.MOCA_STATUS_MEMORY_ERROR;

		// Registration needs MOCA_STATE_CONNECTED. When it is missing, the call returns
		// INVALID_STATE at once, and 100 ms later the network failure is reported again if the
		// flags still show no connection.
		if (state != MOCA_STATE.MOCA_STATE_CONNECTED) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// no network, notify once more
					if (!featureFlags.connected && (featureFlags.networkFailed || featureFlags.transportFailed))
						listener.onNetworkStatus(false, "No network");
				}
			}, 100L);
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
		}

		currentUser = "regular::" + username;
		PrefsStore.putString("mPrevLoginUser", currentUser);
		account.email = key;
		account.userId = username;
		account.displayName = email;
		if (TextUtils.isEmpty(account.avatarUrl) || account.guest.isByMeeting) {
			account.avatarUrl = username.substring(0, username.indexOf("@"));
		}
		account.status = username;
		account.nickname = displayName;
		account.registration = MocaCommon.RegistrationState.NotRegister;
		account.normalizeStatus();
		database.switchUser(account);
		updateSession(account.email, account.getUserId());
		saveProfile();
		active = false;
		PrefsStore.putBoolean("mocatsreguout", false);
		sdkInterface.Register(account.email, StringUtils.normalize(account.avatarUrl), account.getUserId(), "", account.status);
		MOCA_STATUS_CODE status_code = MocaMessageBuilder.sendRegister(isPhone);
		if (status_code != MOCA_STATUS_CODE.MOCA_STATUS_OK)
			return status_code;

		isLoginPending = false;
		rescheduleMessageTimer(1L);
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	@Override
	public synchronized MOCA_STATUS_CODE rejectGrantControl(String conversationId, String mobileno) {
		Object obj = getActiveMessage(conversationId);
		if (obj instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE status_code = (MOCA_STATUS_CODE) obj;
			if (status_code != MOCA_STATUS_CODE.MOCA_STATUS_OK)
				return status_code;
		}

		// A user cannot reject a grant for their own number.
		if (TextUtils.isEmpty(mobileno) || isCurrentUser(mobileno))
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

		MOCA_STATUS_CODE code = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		if (obj instanceof DB_Common.ShareRecord) {
			DB_Common.ShareRecord share = (DB_Common.ShareRecord) obj;
			// The direct path prefixes the number with "0"; the relay path sends it as given.
			code = SessionRegistry.isActiveChannel(share.shareOwner)
					? MocaMessageBuilder.sendPresentationMessage(MocaCommon.ShareEvent.RequestReject,
					share,
					"0" + mobileno)
					: MocaMessageBuilder.sendRelayToParticipants(share, MocaCommon.ConferenceEvent.RejectGrant,
					mobileno);
		}
		return code;
	}
}
