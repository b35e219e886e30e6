package com.pelvino.tritonsdk;
import android.database.Cursor;
import android.text.TextUtils;

/**
 * Public operations are synchronized on the instance. Session, account and engine state live in
 * static fields shared by all instances. Message queries run on their own threads and report back
 * through the listener.
 */
final class MocaImpl extends Moca {

	protected static boolean debugOn;

	protected static MocaSDKInterface sdkInterface;
	protected static MOCA_STATE state;
	protected static MocaImplCB callback;
	protected static MocaCommon.UserProfile 로그인된계정정보;
	protected static MocaSettings.ProfileDetail profileDetail;
	protected static MocaEngineState 엔진상태;
	protected static boolean rest2Enabled;

	private static String networkType;	//현재 세션의 네트워크 종류

	// variables for pagination/auto pagination
	protected static boolean paginationEnabled;

	public QueueThread futureTasks;

	protected OnMocaListener listener = null;

	private String 그룹멤버프로파일;

	/** State variables for pagination/auto pagination */
	final MocaCommon.RequestState paginationState;

	/**
	 * Set just before the worker thread starts.
	 */
	long lastActivityTime;  // Start time of the running pagination request, -1 when none is running

	protected boolean autoPaginationEnabled;

	/**
	 * Set to the wall-clock start time of each pagination request.
	 */
	private long backoffMs;

	@Override
	public synchronized MOCA_STATUS_CODE rejectRevokeControl(String request, String userId)
	{
		Object t = getActiveMessage(request);
		if (t instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE retValue = (MOCA_STATUS_CODE) t;
			// getActiveMessage returns either a status code or a record. A status of OK falls
			// through, and because it is not a ShareRecord the method ends with OPERATION_FAILED.
			if (retValue != MOCA_STATUS_CODE.MOCA_STATUS_OK) {  // Generic error from getActiveMessage()
				return retValue;
			}
		}
		// A user cannot be the target of their own control request.
		if (TextUtils.isEmpty(userId) || isCurrentUser(userId)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		MOCA_STATUS_CODE ret = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		if (t instanceof MessageHelper.ShareRecord) {
			MessageHelper.ShareRecord record = (MessageHelper.ShareRecord) t;
			// If the share owner has an active channel, a presentation message is sent. Otherwise
			// the event is relayed to participants. Each event passes a different payload to
			// sendPresentationMessage.
			if (SessionRegistry.isActiveChannel(record.shareOwner)) {
				ret = MocaMessageBuilder.sendPresentationMessage(MocaCommon.ShareEvent.RejectRevoke,  record, "0" + userId);
			}
			else {
				ret = MocaMessageBuilder.sendRelayToParticipants(record, MocaCommon.ConferenceEvent.RejectRevoke, userId);
			}

		}
		return ret;
	}

	@Override
	public synchronized MOCA_STATUS_CODE removeGroup(String id)
	{
		return removeGroup3(id, false);
	}

	@Override
	public synchronized MOCA_STATUS_CODE removeGroupPicture(String gid)
	{
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !로그인된계정정보.isAvailable()) {
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
		}
		if (TextUtils.isEmpty(gid)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		MessageHelper.GroupContactRecord gcr = GroupDao.getInstance().findByGid(gid);
		if (gcr == null || gcr.isDeleted)
		{
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		// Only a group admin may change the group's picture or name.
		if (!GroupMemberDao.getInstance().isAdminOf(gid, true)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		return MocaMessageBuilder.sendDeleteGroupPicture(gid);
	}

	@Override
	public synchronized MOCA_STATUS_CODE removeProfilePicture()
	{
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !로그인된계정정보.isAvailable()) {
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
		}
		return MocaMessageBuilder.sendDeleteCustomPicture();
	}

	//메세지 ID를 받아 별표 표시를 해제
	@Override
	public synchronized MOCA_STATUS_CODE removeStarMessage(String messageId)
	{
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !로그인된계정정보.isAvailable()) {
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
		}
		if (TextUtils.isEmpty(messageId)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		sdkInterface.StarredMessage(messageId, false);
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	@Override
	public synchronized MOCA_STATUS_CODE renameGroup(String roomNo, String name)
	{
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !로그인된계정정보.isAvailable()) {
			// This method reports INVALID_STATE where the sibling methods report NOT_ACTIVATED.
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
		}
		// Names are limited to 64 UTF-16 chars as counted by String.length().
		if (TextUtils.isEmpty(roomNo) || TextUtils.isEmpty(name) || name.length() > 64) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		MessageHelper.GroupContactRecord gcr = GroupDao.getInstance().findByGid(roomNo);
		if (gcr == null || (gcr != null && gcr.isDeleted))
		{
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		if (!GroupMemberDao.getInstance().isAdminOf(roomNo, true)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		return MocaMessageBuilder.sendRenameGroup(roomNo, name);
	}

	@Override
	public synchronized MOCA_STATUS_CODE requestGrantControl(String request, String userId)
	{
		Object t = getActiveMessage(request);
		if (t instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE retValue = (MOCA_STATUS_CODE) t;
			if (retValue != MOCA_STATUS_CODE.MOCA_STATUS_OK) {  // Generic error from getActiveMessage()
				return retValue;
			}
		}
		if (TextUtils.isEmpty(userId) || isCurrentUser(userId)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		MOCA_STATUS_CODE ret = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		if (t instanceof MessageHelper.ShareRecord) {
			MessageHelper.ShareRecord record = (MessageHelper.ShareRecord) t;
			if (SessionRegistry.isActiveChannel(record.shareOwner)) {
				ret = MocaMessageBuilder.sendPresentationMessage(MocaCommon.ShareEvent.Request, record, "");
			}
			else {
				ret = MocaMessageBuilder.sendRelayToParticipants(record, MocaCommon.ConferenceEvent.RequestGrant, userId);
			}
		}
		return ret;
	}

	//메세지 총갯수를 쓰레드를 생성하여 요청
	@Override
	public synchronized MOCA_STATUS_CODE requestMessageCount(String groupId, String type, String member)
	{
		// Matching is by substring, so any type containing "group" or "contact" passes. type must
		// not be null.
		if (!type.contains("group") && !type.contains("contact")) {
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_CONFIG;
		}
		if (TextUtils.isEmpty(member)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_CONFIG;
		}
		MessageCountThread mct = new MessageCountThread(this, groupId, type, member);
		mct.start();
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	//message의 정보들을 쓰레드를 생성하여 요청
	@Override
	public synchronized MOCA_STATUS_CODE requestMessageUsers(String id, String type)
	{
		// Unlike requestMessageCount, only the exact strings "group" or "contact" are accepted.
		if (!type.equals("group") && !type.equals("contact")) {
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_CONFIG;
		}
		MessageStore.getInstance().setCancelled(id, false);
		MessageStore2.getInstance().setInterrupted(id, false);
		MessageUsersThread gct = new MessageUsersThread(this, type, id);
		gct.start();
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	@Override
	public synchronized MOCA_STATUS_CODE requestPaginationData(String groupId, int start, int end, String chatId, String member)
	{
		if (!paginationEnabled) {
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_CONFIG;
		}
		if (MessageStore.getInstance() == null) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		// Only one pagination request may run at a time. A value other than -1 means one is still
		// in progress, so this call is refused.
		if (lastActivityTime != -1) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		if (autoPaginationEnabled && groupId.startsWith("auto_")) {

			// For "auto_" groups, an unchanged last-update stamp since the previous request means
			// nothing new. NO_CHANGE is returned and no thread is started.
			if (paginationState.getDeadline() == MessageStore2.getInstance().getLastUpdate()) {
				return MOCA_STATUS_CODE.MOCA_STATUS_NO_CHANGE;
			}

		}
		// State, deadline and timing are recorded before the thread starts, so the thread never
		// sees the previous request's values.
		paginationState.reset(groupId, start, end, chatId, member);
		paginationState.setDeadline(MessageStore2.getInstance().getLastUpdate());
		backoffMs = System.currentTimeMillis();
		Thread t = new LoadImsThread(this, groupId, chatId, start, end, member);
		lastActivityTime = System.currentTimeMillis();
		// Cancel and interrupt flags left for this group by an earlier request are cleared before
		// the new thread starts.
		MessageStore.getInstance().setCancelled(groupId, false);
		MessageStore2.getInstance().setInterrupted(groupId, false);
		t.start();
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	@Override
	public synchronized MOCA_STATUS_CODE requestRevokeControl(String request, String userId)
	{
		Object t = getActiveMessage(request);
		if (t instanceof MOCA_STATUS_CODE) {
			MOCA_STATUS_CODE retValue = (MOCA_STATUS_CODE) t;
			if (retValue != MOCA_STATUS_CODE.MOCA_STATUS_OK) {  // Generic error from getActiveMessage()
				return retValue;
			}
		}
		if (TextUtils.isEmpty(userId) || isCurrentUser(userId)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		MOCA_STATUS_CODE ret = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		if (t instanceof MessageHelper.ShareRecord) {
			MessageHelper.ShareRecord record = (MessageHelper.ShareRecord) t;
			if (SessionRegistry.isActiveChannel(record.shareOwner)) {
				ret = MocaMessageBuilder.sendPresentationMessage(MocaCommon.ShareEvent.RequestRevoke, record, userId);
			}
			else {
				ret = MocaMessageBuilder.sendRelayToParticipants(record, MocaCommon.ConferenceEvent.RequestRevoke, userId);
			}
		}
		return ret;
	}

	@Override
	public synchronized MOCA_STATUS_CODE resendFile(String messageId, StringBuffer alterMessageId) {
		// A download is attempted when rest2 is off or the account is busy. Otherwise the call
		// fails without any action.
		if(!rest2Enabled || 로그인된계정정보.busy) {
			return downloadMedia(false, messageId, alterMessageId);
		} else {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
	}

	@Override
	public MOCA_STATUS_CODE resendIm(String messageId, StringBuffer alterMessageId) {
		return sendStoredMessage(false, messageId, alterMessageId);
	}

	//활성 채널이면 해당 채널의 비디오 일시정지를 해제
	@Override
	public synchronized MOCA_STATUS_CODE resume(String messageId)
	{
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !로그인된계정정보.isAvailable()) {
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
		}
		if (TextUtils.isEmpty(messageId)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		CallSession session = SessionRegistry.findChannel(messageId);
		if (session == null || !session.isActive()) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		// The local stream manager is unpaused only after the engine call succeeds, so the two
		// cannot disagree.
		if (sdkInterface.PauseVideo(messageId, false)) {

			VideoStreamManager sm = VideoStreamManager.findInstance(messageId);
			if (sm != null) {
				sm.setPaused(false, false);
			}
			return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}
		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	@Override
	public synchronized MOCA_STATUS_CODE reviewIM(String id, String message)
	{
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !로그인된계정정보.isAvailable()) {
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
		}
		if (TextUtils.isEmpty(message)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		// Any validation result other than OK is reported as OPERATION_FAILED, not as the specific
		// code.
		MOCA_STATUS_CODE ret = validateSendIM(id, "review");
		if (ret != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		return MocaMessageBuilder.sendReviewMessage(id, message);
	}

	@Override
	public synchronized MOCA_STATUS_CODE screenShareEnd(String channelId) {
		return endCall(channelId, "");
	}

	@Override
	public synchronized MOCA_STATUS_CODE screenShareStart(String target, StringBuffer alternateId, String callMode)
	{
		// alternateId may already carry an existing session id, which is checked and reused below.
		// It must not be null.
		MOCA_STATUS_CODE ret = checkCanSend(target, alternateId.toString(), "ss");
		if (ret != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
			return ret;
		}

		CallSession session = SessionRegistry.findChannel(alternateId.toString());
		String id, mode, caller;
		// An existing session is reused only when it is a transfer to "MO2ACCEPT" or has a max
		// duration set. Any other existing session makes the call fail. callMode applies only to
		// new sessions.
		if (session != null) {
			if (session.isTransferredTo("MO2ACCEPT")) {
				id = alternateId.toString();
				mode = "transfer";
				caller = session.transfer.uri;
			}
			else if (session.maxDurationMs != -1L) {
				id = alternateId.toString();
				mode = "preinit";
				caller = "";
			}
			else {
				return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
			}
		}
		else {
			id = MocaStringUtils.newId();
			mode = callMode;
			caller = "";
		}
		boolean bRet = sdkInterface.CallStart(target, id, true, mode, caller);
		if (bRet) {
			if (session != null) {
				// The reused session is put back to "init" before openChannel is called with the
				// same id.
				session.setStateByName("init");
			}
			session = SessionRegistry.openChannel(id, target, "ss");
			// The caller's buffer is filled only when it was empty and this is not a transfer, so
			// an id passed in is kept.
			if (!session.isTransferredTo("MO2ACCEPT") && alternateId.length() == 0) {
				alternateId.append(id);
			}
			// networkType must be set before this call. On 2g/3g, video is configured with both
			// flags true.
			if (networkType.equals("2g") || networkType.equals("3g")) {
				configureVideo(true, session, true);
			}
			else {
				configureVideo(false, session, false);
				MOCA_CONTACT ci = findContact(false, target);
				if (ci != null && ci.presence.equalsIgnoreCase("Offline")) {
					// An offline callee gets a 60000 ms (60 s) call timeout.
					sdkInterface.CallTimeoutReset(id, 60000);
				}
			}

		}
		if (bRet) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}
		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	@Override
	public synchronized MOCA_STATUS_CODE searchPaginationData(String request, int startIndex, int count, String userData, String txNoSearch, String txNo)
	{
		// A txNo is required unless userData contains "starmsg". userData must not be null.
		if (!paginationEnabled || (!userData.contains("starmsg") && TextUtils.isEmpty(txNo))) {
			return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_CONFIG;
		}
		if (MessageStore.getInstance() == null) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		LoadMessagesThread t = new LoadMessagesThread(this, userData, request, count, txNoSearch, txNo, startIndex);
		t.start();
		return MOCA_STATUS_CODE.MOCA_STATUS_OK;
	}

	//컨퍼런스 안에서 개인 메세지를 전송
	@Override
	public synchronized MOCA_STATUS_CODE sendConferencePrivateIm(String target, String messageId, String userData, String info, StringBuffer alternateId)
	{
		if (TextUtils.isEmpty(userData)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		// Private IMs are checked as type "im" before delegating to sendIm.
		MOCA_STATUS_CODE ret = validateSendIM(target, "im");
		if (ret == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
			return sendIm(target, messageId, userData, info, alternateId);
		}
		else {
			return ret;
		}
	}

	@Override
	public synchronized MOCA_STATUS_CODE sendDTMF(String id, char digit)
	{
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !로그인된계정정보.isAvailable()) {
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
		}
		if (TextUtils.isEmpty(id)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		CallSession session = SessionRegistry.findChannel(id);
		if (session == null || !session.isActive()) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		if (sdkInterface.CallDTMF(id, digit)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}
		return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
	}

	//문서 파일을 upload로 하여 전송 대기열에 추가
	@Override
	public synchronized MOCA_STATUS_CODE sendDocumentToContact(String userId, StringBuffer alterMessageId, String file, String fname) {
		// The subscription check runs first, so SUBSCRIPTION_REQUIRED takes precedence over
		// NOT_ACTIVATED. Document sends also require a registered engine.
		if (!isSubscribed(MocaSettings.MOCA_FEATURE.DocShare)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;
		}
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !로그인된계정정보.isAvailable() || !엔진상태.registered) {
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
		}
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(file)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		MessageHelper.ContactRecord cr = ContactDatabase.getInstance().getContact(userId);
		if (cr == null || cr.iAmBlocked || cr.isDisabled) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		if (!SessionRegistry.isAvailable()) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		fname = MocaStringUtils.sanitize(fname);
		String extension = FtFileUtils.getFileExtension(file);
		// Only extensions that FtFileUtils treats as documents are accepted.
		if (!FtFileUtils.isDocumentExt(extension)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		FtTransfer upload = new FtTransfer("upload", file);
		upload.setUrls(userId, 로그인된계정정보.avatarUrl);
		upload.setSavedPath(fname);
		upload.setDocShare(extension);
		// An empty id means the transfer was not queued. The id is appended to the buffer only on
		// success and never replaces its contents.
		String file_id = queueOutgoingMessage(upload, false);
		if (!TextUtils.isEmpty(file_id)) {
			alterMessageId.append(file_id);
			return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}
		else {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
	}

	@Override
	public synchronized MOCA_STATUS_CODE sendDocumentToGroup(String id, StringBuffer alterMessageId, String file, String fname)
	{
		if (!isSubscribed(MocaSettings.MOCA_FEATURE.DocShare)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;
		}
		if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !로그인된계정정보.isAvailable() || !엔진상태.registered) {
			return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
		}
		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(file)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		boolean secBroadcast = false;
		CallSession session = SessionRegistry.findChannel(id);
		String gname;
		if (session != null) {
			// sent into a call session: the session id stands in for the group name
			secBroadcast = true;
			// Inside a session the caller's file name is replaced by this fixed value before
			// sanitizing.
			fname = "7200000";
			gname = id;
		}
		else {
			MessageHelper.GroupContactRecord gcr = GroupDao.getInstance().findByGid(id);
			if (gcr == null || gcr.isDeleted || !gcr.isEnabled) {
				return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
			}
			gname = gcr.groupName;
			// The sender must be in the group's member list.
			if (!GroupMemberDao.getInstance().listRUsernames(id).contains(로그인된계정정보.getUserId())) {
				return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
			}
		}
		if (!SessionRegistry.isAvailable()) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		if (!FtFileUtils.isReadableFile(file)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		fname = MocaStringUtils.sanitize(fname);
		String extension = FtFileUtils.getFileExtension(file);
		if (!FtFileUtils.isDocumentExt(extension)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		FtTransfer upload = new FtTransfer("upload", file);
		upload.setThumbnailUrls(id, gname);
		upload.setSavedPath(fname);
		upload.setDocShare(extension);
		// Uploads into a call session are marked hidden.
		upload.setHidden(secBroadcast);
		String file_id = queueOutgoingMessage(upload, false);
		if (!TextUtils.isEmpty(file_id)) {
			alterMessageId.append(file_id);
			return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}
		else {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
	}

	@Override
	public synchronized MOCA_STATUS_CODE sendFileToContact(String target, StringBuffer alternateId, String userData, String info) {
		// This overload sends with a null transfer type.
		return sendFileToContact(target, alternateId, userData, info, null);
	}

	@Override
	public synchronized MOCA_STATUS_CODE sendFileToContact(String userId, StringBuffer alterMessageId, String file, String fname, MOCA_IM_TYPE flag)
	{
		// With sound enabled, only IDLING is rejected. Other states and an unavailable account
		// still pass.
		if (로그인된계정정보.soundEnabled) {
			if (state == MOCA_STATE.MOCA_STATE_IDLING) {
				return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
			}
		}
		else
		{
			if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !로그인된계정정보.isAvailable()) {
				return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
			}
		}
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(file)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		// Sending a file to oneself is refused.
		if (isCurrentUser(userId)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		MessageHelper.ContactRecord cr = ContactDatabase.getInstance().getContact(userId);
		if (cr == null || cr.iAmBlocked || cr.isDisabled) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		if (!SessionRegistry.isAvailable()) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		fname = MocaStringUtils.sanitize(fname);
		FtTransfer upload = new FtTransfer("upload", file);
		upload.setUrls(userId, 로그인된계정정보.avatarUrl);
		upload.setSavedPath(fname);
		upload.setTransferType(flag);
		alterMessageId.length();
		String file_id = queueOutgoingMessage(upload, false);
		if (!TextUtils.isEmpty(file_id)) {
			alterMessageId.append(file_id);
			return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}
		else {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
	}

	@Override
	public synchronized MOCA_STATUS_CODE sendFileToGroup(String id, StringBuffer alterMessageId, String file, String fname)
	{
		if (로그인된계정정보.soundEnabled) {
			if (state == MOCA_STATE.MOCA_STATE_IDLING) {
				return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
			}
		}
		else
		{
			if (state != MOCA_STATE.MOCA_STATE_ACTIVATED || !로그인된계정정보.isAvailable()) {
				return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
			}
		}
		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(file)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		boolean secBroadcast = false;
		CallSession session = SessionRegistry.findChannel(id);
		String gname;
		if (session != null) {
			// sent into a call session: the session id stands in for the group name
			secBroadcast = true;
			gname = id;
		}
		else {
			MessageHelper.GroupContactRecord gcr = GroupDao.getInstance().findByGid(id);
			if (gcr == null || gcr.isDeleted || !gcr.isEnabled) {
				return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
			}
			gname = gcr.groupName;
			if(!GroupMemberDao.getInstance().listRUsernames(id).contains(로그인된계정정보.getUserId()))
			{
				return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
			}
		}
		if (!SessionRegistry.isAvailable()) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		if (!FtFileUtils.isReadableFile(file)) {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
		fname = MocaStringUtils.sanitize(fname);
		FtTransfer upload = new FtTransfer("upload", file);
		upload.setThumbnailUrls(id, gname);
		upload.setSavedPath(fname);
		upload.setHidden(secBroadcast);
		String file_id = queueOutgoingMessage(upload, false);
		if (!TextUtils.isEmpty(file_id)) {
			alterMessageId.append(file_id);
			return MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}
		else {
			return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
		}
	}

	//디비에서 message테이블읽어오는 로직
	static class LoadMessagesThread extends Thread {
		String query;
		String groupId;
		String conditions;
		int maxCount;
		int startIndex;
		MocaImpl moca;
		/**
		 * Called as (userData, request, count, txNoSearch, txNo, startIndex). query takes
		 * userData, groupId takes request, and conditions takes txNo. The groupName argument is
		 * not stored.
		 */
		LoadMessagesThread(MocaImpl moca, String userData, String id, int maxCount, String groupName, String conditions, int startIndex)
		{
			this.moca = moca;
			this.query = userData;
			this.groupId = id;
			this.maxCount = maxCount;
			this.conditions = conditions;
			this.startIndex = startIndex;
		}
		public void run()
		{
			try
			{
				StringBuilder sb = new StringBuilder();

				// Fields are positional and joined by "<MocaDelimiter>", with a trailing
				// delimiter. Empty slots are still appended so every later field keeps its
				// position.
				sb.append(query);
				sb.append("<MocaDelimiter>");
				sb.append(groupId);
				sb.append("<MocaDelimiter>");
				sb.append(conditions);
				sb.append("<MocaDelimiter>");

				// A count of zero or less is sent as an empty field rather than as a number.
				if (maxCount > 0) {
					sb.append(maxCount);
				}
				else {
					sb.append("");
				}
				sb.append("<MocaDelimiter>");

				sb.append(startIndex);
				sb.append("<MocaDelimiter>");

				sb.append(moca.그룹멤버프로파일);
				sb.append("<MocaDelimiter>");
				sb.append("<MocaDelimiter>");

				sb.append(StoredProcedures.noteCommands());
				sb.append("<MocaDelimiter>");

				sb.append(StoredProcedures.voteCommands());

				sb.append("<MocaDelimiter>");

				final String procedureData = sb.toString();

				Cursor c = MessageStore.getInstance().callProcedure(StoredProcedures.INVOKE_COMMAND, procedureData);
				// Success and exception both notify through the same event, so each request yields
				// exactly one notification. The listener must be set before this thread runs.
				moca.listener.OnMocaNotification(MOCA_SDK_EVENT.MOCA_SDK_RETRIEVED_PAGINATION_DATA, ST_ResultData.from(c, 0));
			}
			catch(Exception e)
			{
				moca.listener.OnMocaNotification(MOCA_SDK_EVENT.MOCA_SDK_RETRIEVED_PAGINATION_DATA, ST_ResultData.error(e.getMessage()));
			}
		}
	}

	//메세지 갯수를 가져오는 thread로직
	static class MessageCountThread extends Thread {
		String query;
		String groupId;
		String conditions;
		MocaImpl moca;
		/**
		 * Called as (groupId, type, member). The fields therefore hold: conditions = groupId,
		 * groupId = type, query = member. The procedure string's first slot is the member value.
		 */
		MessageCountThread(MocaImpl moca, String id, String userData, String groupName)
		{
			this.moca = moca;
			this.query = groupName;
			this.groupId = userData;
			this.conditions = id;
		}
		public void run() {
			try {
				StringBuilder sb = new StringBuilder();

				sb.append(query);
				sb.append("<MocaDelimiter>");
				sb.append(groupId);
				sb.append("<MocaDelimiter>");
				sb.append(conditions);
				sb.append("<MocaDelimiter>");
				sb.append("<MocaDelimiter>");

				sb.append("<MocaDelimiter>");

				sb.append("<MocaDelimiter>");

				sb.append(moca.그룹멤버프로파일);
				sb.append("<MocaDelimiter>");
				sb.append("<MocaDelimiter>");

				sb.append(StoredProcedures.noteCommands());
				sb.append("<MocaDelimiter>");

				sb.append(StoredProcedures.voteCommands());

				sb.append("<MocaDelimiter>");

				final String procedureData = sb.toString();

				Cursor c = MessageStore.getInstance().callProcedure(StoredProcedures.INVOKE_COMMAND, procedureData);
				moca.listener.OnMocaNotification(MOCA_SDK_EVENT.MOCA_SDK_RETRIEVED_MESSAGECOUNT_DATA, ST_ResultData.from(c, 0));

			}
			catch(Exception e)
			{
				moca.listener.OnMocaNotification(MOCA_SDK_EVENT.MOCA_SDK_RETRIEVED_MESSAGECOUNT_DATA, ST_ResultData.error(e.getMessage()));
			}
		}

	}

	//메세지의 정보들을 가져오는 thread로직(group과 contact)
	static class MessageUsersThread extends Thread {
		String query;
		String groupId;
		String conditions;
		MocaImpl moca;
		/**
		 * Called as (type, id). The procedure is chosen by whether type contains "group", and
		 * groupId is set to that same type string.
		 */
		MessageUsersThread(MocaImpl moca, String string, String groupName)
		{
			this.moca = moca;
			if ((string.toLowerCase().contains("group")))
			{query =  StoredProcedures.GET_GROUP_MESSAGES;} else {query =  StoredProcedures.GET_CONTACT_MESSAGES;}
			this.groupId = string;
			this.conditions = "";
		}
		public void run() {
			try {
				StringBuilder sb = new StringBuilder();

				sb.append(query);
				sb.append("<MocaDelimiter>");
				sb.append("getmessageusers");
				sb.append("<MocaDelimiter>");
				sb.append(conditions);
				sb.append("<MocaDelimiter>");
				sb.append("<MocaDelimiter>");

				sb.append("<MocaDelimiter>");

				sb.append("<MocaDelimiter>");

				sb.append(moca.그룹멤버프로파일);
				sb.append("<MocaDelimiter>");
				sb.append("<MocaDelimiter>");

				sb.append(StoredProcedures.noteCommands());
				sb.append("<MocaDelimiter>");

				sb.append(StoredProcedures.voteCommands());

				sb.append("<MocaDelimiter>");

				final String procedureData = sb.toString();

				Cursor c = MessageStore.getInstance().callProcedure(StoredProcedures.INVOKE_COMMAND, procedureData);
				moca.listener.OnMocaNotification(MOCA_SDK_EVENT.MOCA_SDK_RETRIEVED_MESSAGEUSER_DATA, ST_ResultData.from(c, 0));

			}
			catch(Exception e)
			{
				moca.listener.OnMocaNotification(MOCA_SDK_EVENT.MOCA_SDK_RETRIEVED_MESSAGEUSER_DATA, ST_ResultData.error(e.getMessage()));
			}
		}

	}

	//채팅 메세지들을 반환(group과 contact)
	static class LoadImsThread extends Thread {
		String groupId;
		String messageId;
		String defValue;
		String query;
		int imCount;
		int startIndex;
		MocaImpl moca;
		/**
		 * Argument order differs from the caller. requestPaginationData passes (groupId, chatId,
		 * start, end, member), so imCount holds the caller's start and startIndex holds the
		 * caller's end. The query is chosen by whether chatId contains "group", in any letter
		 * case.
		 */
		LoadImsThread(MocaImpl moca, String id, String userData, int skip, int messageCount, String groupName)
		{
			this.moca = moca;
			if (!(userData.toLowerCase().contains("group")))
			{
				query =  StoredProcedures.GET_ALL_MESSAGES_INTERVAL;
			} else {
				query =  StoredProcedures.GET_ALL_MESSAGES_INTERVAL_FOR_GROUP;
			}
			this.groupId = id;
			this.messageId = userData;
			this.imCount = skip;
			this.startIndex = messageCount;
			this.defValue = groupName;
		}
		public void run() {
			try {
				// If the store has gone by the time the thread runs, it returns without notifying
				// the listener.
				if (MessageStore.getInstance() == null) {
					return;
				}

				StringBuilder sb = new StringBuilder();

				// Unlike the other threads, this payload is prefixed with the store's data-store
				// rule and a ":".
				sb.append(MessageStore.getInstance().getDataStoreRule() + ":");
				sb.append(query);
				sb.append("<MocaDelimiter>");
				sb.append(messageId);
				sb.append("<MocaDelimiter>");
				sb.append("");
				sb.append("<MocaDelimiter>");

				if (imCount > 0) {
					sb.append(imCount);
				} else {
					sb.append("");
				}
				sb.append("<MocaDelimiter>");

				sb.append(startIndex);
				sb.append("<MocaDelimiter>");

				sb.append(moca.그룹멤버프로파일);
				sb.append("<MocaDelimiter>");
				sb.append("<MocaDelimiter>");

				sb.append(StoredProcedures.noteCommands());
				sb.append("<MocaDelimiter>");

				sb.append(StoredProcedures.voteCommands());

				sb.append("<MocaDelimiter>");

				// A member value without "group" fills the last three slots as "Y", member, "Y".
				// Otherwise the three slots stay empty, so the field count is the same either way.
				if (defValue != null && !defValue.isEmpty() && !defValue.toLowerCase().contains("group")) {
					sb.append("Y");
					sb.append("<MocaDelimiter>");
					sb.append(defValue);
					sb.append("<MocaDelimiter>");
					sb.append("Y");
					sb.append("<MocaDelimiter>");
				} else {
					sb.append("<MocaDelimiter>");
					sb.append("<MocaDelimiter>");
					sb.append("<MocaDelimiter>");
				}

				final String procedureData = sb.toString();

				Cursor c = MessageStore.getInstance().callProcedure(StoredProcedures.INVOKE_COMMAND, procedureData);

				if (c != null) {
					if (MessageStore.getInstance() != null) {
						// A result is dropped only when the group is flagged interrupted and
						// imCount is 1. The cursor is closed and no notification is sent for that
						// request.
						if (MessageStore.getInstance().isInterrupted(groupId) && imCount == 1) { // the page was left before the data arrived
							c.close();
							c = null;
						}
					}
				}
				if (c != null) {
					moca.listener.OnMocaNotification(MOCA_SDK_EVENT.MOCA_SDK_RETRIEVED_PRODUCT_DATA, ST_ResultData.from(c, 0));
					c = null;
				}
			} catch (Exception e) {
				moca.listener.OnMocaNotification(MOCA_SDK_EVENT.MOCA_SDK_RETRIEVED_PRODUCT_DATA, ST_ResultData.error(e.getMessage()));
			}
		}
	}


}
