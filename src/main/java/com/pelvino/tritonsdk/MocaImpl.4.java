package com.pelvino.tritonsdk;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * MOCA SDK main class implementation
 */
final class MocaImpl extends Moca
{
  /**
   * Runnable posted by scheduleTimeout that resends pending messages.
   */
  private class DeferredCleanup implements Runnable {
    /**
     * -1 until first scheduled. After that it is 0 for an immediate or cancelled run, or the due
     * time in ms for a delayed run.
     */
    long lastRunTime = -1;
    @Override
    public void run() {
      resendPendingMessages();
    }
  }

  protected static MOCA_STATE state;

  protected synchronized MOCA_STATUS_CODE rejectConference(String conferenceRoomId, boolean isClient, String reason) {
    if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {

      CallInfo callSession = CallRegistry.findChannel(conferenceRoomId);

      if (callSession != null) {
        // The username is left empty when media is enabled or the remote URI is empty.
        String username = callSession.mediaEnabled || TextUtils.isEmpty(callSession.getRemoteUri()) ? "" : callSession.getRemoteUri();

        if (sdkInterface.ConferenceReject(conferenceRoomId, username, reason)) {
          // State is set to reject before cleanup. A missing channel or a refused native reject
          // gives OPERATION_FAILED without cleanup.
          callSession.setStateByName("reject");

          cleanupCall(conferenceRoomId);
          return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }
      }

      return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }
    else {
      return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
    }
  }

  private final List<MocaSettings.MocaWbSession> whiteboardSessions;

  protected synchronized MOCA_STATUS_CODE reportStatus(boolean isEmpty, boolean isHidden) {

    if (isHidden) {
      if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
        // With no login recorded getLastLogin is -1, so the elapsed time is about the whole epoch
        // time and the 15 s check passes.
        final long now = System.currentTimeMillis() - MocaImpl.account.getLastLogin();
        final long check = System.currentTimeMillis() - MocaImpl.account.lastCheck;

        // Both the last login and the last successful sync must be at least 15 s old. A login 10 s
        // ago gives OPERATION_FAILED without sending anything.
        if (now >= 15000L && check >= 15000L) {
          final MOCA_STATUS_CODE[] result = {MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED};
          final String seed;
          final boolean incremental;

          // Incremental sync happens only when a last login exists and isEmpty is set. Otherwise
          // it is a full sync, seeded with the last login time if known, else with no seed.
          if (MocaImpl.account.getLastLogin() != -1 && isEmpty) {
            final long last = MocaValueParser.toLocalTime(MocaImpl.account.getLastLogin());

            incremental = true;
            seed = MocaValueParser.DATE_FORMAT.format(new Date(last));
          }
          else {
            if (MocaImpl.account.getLastLogin() != -1) {
              final long last = MocaValueParser.toLocalTime(MocaImpl.account.getLastLogin());

              seed = MocaValueParser.DATE_FORMAT.format(new Date(last));
            }
            else
              seed = "";
            incremental = false;
          }

          result[0] = RequestSender.sendContactsSync(incremental, seed);

          // lastCheck moves only on success, so a failed sync can be retried at once.
          if (result[0] == MOCA_STATUS_CODE.MOCA_STATUS_OK)
            MocaImpl.account.lastCheck = System.currentTimeMillis();

          return result[0];
        }
        else {
          return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
      }
      else {
        return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
      }

    }
    else {
      // When isHidden is false the group list is sent and contacts are refreshed, and the method
      // then returns OPERATION_FAILED.
      sendGroupContactList();
      refreshContacts(false, true);
    }

    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
  }

  protected MocaSettings.MocaWbSession findWbSession(String sessionId, String user) {
    // Locks the list itself, not this object, so it is not serialised with the synchronized
    // methods.
    synchronized (whiteboardSessions) {
      for (int i = 0; i < whiteboardSessions.size(); i++) {
        MocaSettings.MocaWbSession session = whiteboardSessions.get(i);

        // Each session is tested on id, then on user, so the first session in list order matching
        // either wins. An earlier user match beats a later id match.
        if (session.id.equals(sessionId))
          return session;
        else if (session.user.equals(user))
          return session;
      }
    }

    return null;
  }

  protected static MocaCommon.UserProfile account;
  protected static MocaSettings.ProfileDetail profileDetail;

  private static String networkType;

  public AudioRouter sessionHelper;

  protected OnMocaListener listener = null;

  protected static MocaSDKInterface sdkInterface;
  protected static MocaImplCB callback;
  protected static Handler handler;

  protected List<Pair<String, String>> pendingPairs;
  protected static boolean initialized;

  private long backoffMs;

  private final DeferredCleanup pollTask2;

  protected void restoreLastUser() {
    String identifier = getSavedRegistration();

    if (TextUtils.isEmpty(identifier)) {
      // With no saved registration, the first account from the store ordered by time is used.
      // Login happens only for a valid number.
      final List<DB_Common.AccountRecord> accounts = ImStore.getInstance().getAccounts(ImStore.UserColumn.Time);

      if (accounts != null && accounts.size() != 0)
        identifier = accounts.get(0).accountId;
    }

    if (!TextUtils.isEmpty(identifier) && MocaValueParser.isValidNumber(identifier))
      loginById(identifier);
  }

  protected void addTrackedNumber(String trackableNumber, boolean isLast) {
    // The "tn" suffix keeps the last number apart from the same number without it. Duplicates are
    // skipped.
    if (isLast)
      trackableNumber += "tn";

    if (!pendingFileIds.contains(trackableNumber))
      pendingFileIds.add(trackableNumber);
  }

  protected void scheduleTimeout(boolean s, long delayMs) {
    if (delayMs > 0) {
      // Dropping any pending run first keeps at most one queued run of pollTask2.
      handler.removeCallbacks(pollTask2);

      // run at once when the last run is more than 3 seconds old, else after the delay
      if (System.currentTimeMillis() - backoffMs > 3000) {
        pollTask2.lastRunTime = 0;
        handler.post(pollTask2);
      }
      else {
        // lastRunTime holds the time the delayed run is due. 0 means an immediate run or none
        // pending.
        pollTask2.lastRunTime = System.currentTimeMillis() + delayMs;
        handler.postDelayed(pollTask2, delayMs);
      }
    }
    else {
      // A zero or negative delay only cancels the pending run.
      handler.removeCallbacks(pollTask2);
      pollTask2.lastRunTime = 0;
    }
  }

  protected void completeContactAdd(boolean isMobileNo, String item) {
    Pair<String, String> pairItem = null;
    int i = 0;
    // Only the first pending pair for item is removed. With none, nothing happens.
    while (i < pendingPairs.size()) {
      if (pendingPairs.get(i).first.equals(item)) {
        pairItem = pendingPairs.remove(i);
        break;
      }
      i++;
    }

    if (pairItem == null) {
      return;
    }

    if (isMobileNo) {
      DB_Common.ContactRecord contact = ContactStore.getInstance().getContact(item);

      // An existing contact is left unchanged. A new one is stored as a Registered mobile contact
      // named by its number, with the pair's second value as email.
      if (contact == null) {
        contact = new DB_Common.ContactRecord();
        contact.mobileNo = item;
        contact.displayName = item;
        contact.type = "Mobile";
        contact.state = DB_Common.RegistrationState.Registered;
        contact.email = pairItem.second;

        ContactStore.getInstance().insertContact(false, contact);
      }
    }
    else {
      // For a non-mobile item, the invite carries the account's normalized avatarUrl, the item and
      // the pair's second value.
      RequestSender.sendInviteFriend(MocaValueParser.normalizeNumber(MocaImpl.account.avatarUrl), item, pairItem.second);
    }
  }

  @Override
  public synchronized MOCA_STATUS_CODE blockContact(String contactMobileNo) {
    if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
      // An empty or own number is refused. An inactive state gives INVALID_STATE here, where the
      // call methods give NOT_ACTIVATED.
      if (TextUtils.isEmpty(contactMobileNo))
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      if (isCurrentUser(contactMobileNo))
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

      return RequestSender.sendBlockContact(contactMobileNo, true);
    }
    else {
      return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
    }
  }

  private final List<MOCA_CONTACT> contacts;

  private final List<String> abContacts;

  private boolean active;

  protected MOCA_CONTACT findContact(boolean isTextMessage, String item) {
    // A text message forces a reload from the store.
    if (isTextMessage)
      contacts.clear();

    // The cache is filled from the store only when empty, and only with Registered records.
    // refreshContacts fills the same list with every record except the current user, so what this
    // finds depends on which method filled it last.
    if (contacts.size() == 0) {
      final List<DB_Common.ContactRecord> dbContacts = ContactStore.getInstance().getAllContacts();

      if (dbContacts.size() != 0) {
        for (DB_Common.ContactRecord c : dbContacts) {
          if (c.state == DB_Common.RegistrationState.Registered)
            contacts.add(new MOCA_CONTACT(c));
        }
      }
    }

    // An empty or null item returns null after the cache is loaded.
    if (!TextUtils.isEmpty(item)) {
      for (MOCA_CONTACT contact : contacts) {
        if (contact.mobileNo.equals(item))
          return contact;
      }
    }

    return null;
  }

  protected void removeWbSession(String id, String trim) {
    synchronized (whiteboardSessions) {
      for (int i = 0; i < whiteboardSessions.size(); i++) {
        MocaSettings.MocaWbSession session = whiteboardSessions.get(i);

        // Same matching as findWbSession. Only the first match is removed.
        if (session.id.equals(id)) {
          whiteboardSessions.remove(session);
          return;
        }

        if (session.user.equals(trim)) {
          whiteboardSessions.remove(session);
          return;
        }
      }
    }
  }

  protected void refreshContacts(boolean resetPresence, boolean sendUpdated) {
    if (MocaImpl.account.guest.isOn)
      return;

    List<MOCA_CONTACT> contactList = new ArrayList<>();
    ArrayList<MOCA_CONTACT> newContacts = new ArrayList<>();

    final List<DB_Common.ContactRecord> dbContacts = ContactStore.getInstance().getAllContacts();

    // The cache is cleared even when the store is empty, leaving it empty. Guest accounts return
    // before this point and keep the old cache.
    contacts.clear();

    if (dbContacts.size() != 0) {

      for (DB_Common.ContactRecord contact : dbContacts) {
        if (isCurrentUser(contact.mobileNo))
          continue;

        MOCA_CONTACT mTAContact = new MOCA_CONTACT(contact);

        mTAContact.groupIds = ConversationStore.getInstance().listGroupIdsByRUsername(contact.mobileNo);

        String path;
        // The picture path is kept only when neither side has blocked the other and the file is
        // readable.
        if (!(mTAContact.isBlocked || mTAContact.iAmBlocked) && FileUtils.isReadableFile(path = FileUtils.getCustomPicBPath(contact.mobileNo, true)))
          mTAContact.downloadPath = path;
        else
          mTAContact.downloadPath = null;

        mTAContact.isAbContact = abContacts.contains(contact.mobileNo);

        // Presence is forced to Offline when asked, or whenever the account is unavailable.
        if (resetPresence || !MocaImpl.account.isAvailable())
          mTAContact.presence = "Offline";

        // Only the returned list is sorted. The cache keeps store order.
        contactList.add(mTAContact);
        contacts.add(mTAContact);
      }

      ListSorter.sortContacts(contactList);
    }

    // newContacts is always empty here. listener must be set when sendUpdated is true.
    if (sendUpdated)
      listener.onContactList(contactList, newContacts);
  }

  private final List<String> pendingFileIds;

  protected boolean isActive() {
    return active;
  }

  final MocaCommon.RequestState paginationState;

  private String pendingKey;

  @Override
  public synchronized MOCA_STATUS_CODE callAccept(String callId) {
    if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
      if (TextUtils.isEmpty(callId)) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

      final CallInfo callSession = CallRegistry.findChannel(callId);

      if (callSession != null && callSession.getState() == CallDirection.Request) {
        String typeConfig = "";
        String ipConfig = "";

        if (callSession.transfer != null) {
          // A call received by transfer is accepted through callStart with the same id, not the
          // native accept. Both this call and the original call lose their incoming timeout.
          if (callSession.isTransferredTo("MO2RX")) {
            callback.removeIncomingCallTimeout(callId);
            callback.removeIncomingCallTimeout(callSession.transfer.name);
            // Marked MO2ACCEPT before callStart, because callStart reuses this call id and takes
            // transfer.name as the previous call id only when the channel is in that state.
            callSession.transfer.subtitle = "MO2ACCEPT";

            // The buffer already holds callId, so callStart finds the existing channel and does
            // not append a second id.
            StringBuffer sessionId = new StringBuffer(callId);
            MOCA_STATUS_CODE callCode = callStart(callSession.getRemoteUri(), sessionId, callSession.hasVideo(), "normal");

            if (callCode == MOCA_STATUS_CODE.MOCA_STATUS_OK)
              callSession.transfer.subtitle = "MO2STARTED";

            return callCode;
          }

          typeConfig = callSession.getTransferType();
          ipConfig = TextUtils.isEmpty(callSession.transfer.title) ? "" : callSession.transfer.title;
        }
        else if (callSession.recording)
          typeConfig = "pushcall::" + callSession.sessionTag;

        // Outgoing calls get "pstncall" prepended, e.g. a recorded call with tag "x" sends
        // "pstncallpushcall::x". A non-empty peerName replaces any transfer title in ipConfig.
        if (callSession.outgoing) {
          typeConfig = "pstncall" + typeConfig;
          if (!TextUtils.isEmpty(callSession.peerName))
            ipConfig = "privateip::" + callSession.peerName;
        }

        if (sdkInterface.CallAccept(callSession.getRemoteUri(), callId, callSession.hasVideo(), typeConfig, ipConfig)) {
          callback.removeIncomingCallTimeout(callId);
          callback.setConnectingCallTimeout(callId, false);
          callSession.setStateByName("accept");

          final CallSession session = CallSession.findInstance(callId);

          // A media session is created unless one already exists in preview mode.
          if (session == null || !session.isPreviewMode()) {
            newCallSession(callId, callSession.hasVideo(), true);
          }

          // Posted so the listener runs on the handler thread, after this method returns and
          // releases the lock.
          handler.post(new Runnable() {
            @Override
            public void run() {
              listener.onReceivedCallAccepted(callId);
            }
          });

          return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }
      else {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }
    }
    else {
      return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
    }
  }

  @Override
  public synchronized MOCA_STATUS_CODE callAddVideo(String callId) {
    if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
      // Both audio and camera permissions are needed. A call that already has video fails.
      if (!PermissionUtils.hasPermissions(PermissionUtils.Permission.RECORD_AUDIO, PermissionUtils.Permission.CAMERA)) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

      if (TextUtils.isEmpty(callId)) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

      CallInfo callSession = CallRegistry.findChannel(callId);

      if (callSession != null && callSession.isActive()) {
        if (!callSession.hasVideo()) {
          if (sdkInterface.CallAddRemoveVideo(callId, true))
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
          else
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        else {
          return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
      }
      else {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

    }
    else {
      return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
    }
  }

  @Override
  public synchronized MOCA_STATUS_CODE callEnd(String callId) {
    return endCall(callId, "");
  }

  @Override
  public synchronized MOCA_STATUS_CODE callHold(String callId) {
    if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
      if (TextUtils.isEmpty(callId)) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

      CallInfo callSession = CallRegistry.findChannel(callId);

      if (callSession != null && callSession.isActive()) {
        if (sdkInterface.CallHold(callId, true)) {
          CallSession session = CallSession.findInstance(callId);

          // After a hold the orientation locks and the preview stops. callUnhold unlocks
          // orientation but does not restart the preview.
          if (session != null) {
            session.setOrientationLock(true);
            session.stopPreview();
          }

          return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

      }
      else {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }
    }
    else {
      return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
    }
  }

  @Override
  public synchronized MOCA_STATUS_CODE callMute(String callId) {
    if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
      if (TextUtils.isEmpty(callId)) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

      CallInfo callSession = CallRegistry.findChannel(callId);

      if (callSession != null && callSession.isActive()) {
        if (sdkInterface.CallMute(callId, true))
          return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        else
          return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }
      else {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

    }
    else {
      return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
    }
  }

  @Override
  public synchronized MOCA_STATUS_CODE callPreRequest(String mediaType, StringBuffer sessionId, boolean initMode, String addressId) {
    MOCA_STATUS_CODE callCode = checkCanSend(mediaType, sessionId.toString(), initMode ? "video" : "audio");

    if (callCode != MOCA_STATUS_CODE.MOCA_STATUS_OK)
      return callCode;

    final String callId = MocaValueParser.generateId();

    if (sdkInterface.CallPreRequest(mediaType, callId, initMode)) {
      // Counted before the new channel opens, so the tone route is enabled only for the first
      // call.
      final int numChannels = CallRegistry.channelCount();
      sessionHelper.enableToneRoute(numChannels == 0, false, false);

      final CallInfo userChannel = CallRegistry.openChannel(callId, mediaType, initMode ? "video" : "audio");
      userChannel.setStateByName("preinit");

      // Any value other than -1 marks the channel as pre-requested, and callStart then reuses its
      // id with the "preinit" address instead of failing.
      userChannel.maxDurationMs = System.currentTimeMillis();

      // Only an address containing "pstncall" marks the channel as outgoing.
      if (addressId != null && addressId.contains("pstncall"))
        userChannel.outgoing = true;

      // The id is appended, so the caller must pass an empty buffer to get just the id.
      sessionId.append(callId);

      return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }
    else {
      return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }
  }

  @Override
  public synchronized MOCA_STATUS_CODE callReject(String callId) {
    return rejectCall(callId, false, "Busy");
  }

  @Override
  public synchronized MOCA_STATUS_CODE callRemoveVideo(String callId) {
    if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
      if (TextUtils.isEmpty(callId)) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

      CallInfo callSession = CallRegistry.findChannel(callId);

      if (callSession != null && callSession.isActive()) {
        if (callSession.hasVideo()) {
          // The session is put in preview and stopped before the native call. On failure it stays
          // that way, and it is reset only on success.
          CallSession session = CallSession.findInstance(callId);
          if (session != null) {
            session.setPreviewMode(true);
            session.stop(true, false);
          }

          if (sdkInterface.CallAddRemoveVideo(callId, false)) {
            if (session != null)
              session.reset();

            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
          }
          else {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
          }
        }
        else {
          return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
      }
      else {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

    }
    else {
      return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
    }
  }

  @Override
  public synchronized MOCA_STATUS_CODE callStart(String mediaType, StringBuffer sessionId, boolean initMode, String addressId) {
    MOCA_STATUS_CODE callCode = checkCanSend(mediaType, sessionId.toString(), initMode ? "video" : "audio");

    if (callCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
      return callCode;
    }

    String preCallId = "";
    final String callId;

    CallInfo callChannel = CallRegistry.findChannel(sessionId.toString());

    if (callChannel != null) {
      if (callChannel.isTransferredTo("MO2ACCEPT")) {
        callId = sessionId.toString();
        preCallId = callChannel.transfer.name;
        addressId = "transfer";
      }
      else if (callChannel.maxDurationMs != -1) {
        callId = sessionId.toString();
        addressId = "preinit";
      }
      else {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

    }
    else
    {
      callId = MocaValueParser.generateId();
    }

    if (sdkInterface.CallStart(mediaType, callId, initMode, addressId, preCallId)) {
      final int numChannels = CallRegistry.channelCount();
      sessionHelper.enableToneRoute(numChannels == 0, false, false);

      final CallInfo userChannel = CallRegistry.openChannel(callId, mediaType, initMode ? "video" : "audio");
      userChannel.setStateByName("init");

      // For a reused id the buffer already holds it. An empty buffer gets the generated id so the
      // caller learns it.
      if (!userChannel.isTransferredTo("MO2ACCEPT")) {
        if (sessionId.length() == 0)
          sessionId.append(callId);
      }

      // networkType must be set before any call starts. On 2g or 3g the offline check below is
      // skipped.
      if (networkType.equals("2g") || networkType.equals("3g")) {
        configureVideo(true, userChannel, true);
      }
      else {
        configureVideo(false, userChannel, false);

        MOCA_CONTACT contact = findContact(false, mediaType);

        // An offline contact gets the call timeout reset to 60000 ms (60 s).
        if (contact != null && contact.presence.equalsIgnoreCase("Offline")) {
          sdkInterface.CallTimeoutReset(callId, 60000);
        }

      }

      return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }
    else {
      return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }
  }

  @Override
  public synchronized MOCA_STATUS_CODE callTransfer(String callId, String number) {
    // The subscription is checked first, so an unsubscribed account gets SUBSCRIPTION_REQUIRED
    // even when not activated.
    if (!isSubscribed(MocaSettings.MOCA_FEATURE.CallTransfer))
      return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;

    if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
      if (TextUtils.isEmpty(callId) || TextUtils.isEmpty(number)) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

      final CallInfo callSession = CallRegistry.findChannel(callId);

      if (callSession != null && callSession.isActive() && !callSession.isSuppressed()) {
        final MOCA_STATUS_CODE callCode = RequestSender.sendCallTransfer(false, callSession, number, null);

        if (callCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
          callSession.transfer = new MocaCommon.ContactRecord();
          callSession.transfer.url = "self";
          callSession.transfer.title = number;
          callSession.transfer.name = callId;
          callSession.transfer.subtitle = "MO1TX";

          // After 250 ms the call ends with reason "Transferring" and the listener is told. This
          // runs outside the lock held by this method.
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              endCall(callId, "Transferring");
              listener.onReceivedCallEnd(callId, "Transferring");
            }
          }, 250);
        }

        return callCode;
      }
      else {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

    }
    else {
      return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
    }
  }

  @Override
  public synchronized MOCA_STATUS_CODE callUnhold(String callId) {
    if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
      if (TextUtils.isEmpty(callId)) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

      CallInfo callSession = CallRegistry.findChannel(callId);

      if (callSession != null && callSession.isActive()) {
        if (sdkInterface.CallHold(callId, false)) {
          CallSession session = CallSession.findInstance(callId);

          if (session != null)
            session.setOrientationLock(false);

          return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }
      else {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

    }
    else {
      return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
    }
  }

  @Override
  public synchronized MOCA_STATUS_CODE callUnmute(String callId) {
    if (state == MOCA_STATE.MOCA_STATE_ACTIVATED && account.isAvailable()) {
      if (TextUtils.isEmpty(callId)) {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

      CallInfo callSession = CallRegistry.findChannel(callId);

      if (callSession != null && callSession.isActive()) {
        if (sdkInterface.CallMute(callId, false))
          return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        else
          return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }
      else {
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
      }

    }
    else {
      return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
    }
  }

  @Override
  public synchronized MOCA_STATUS_CODE cancelFile(String fileId) {
    // Only the activation state is checked here, not account availability.
    if (state != MOCA_STATE.MOCA_STATE_ACTIVATED) {
      return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
    }

    if (TextUtils.isEmpty(fileId)) {
      return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    if (FileMessageStore.getInstance().getByFileId(fileId) == null)
      return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

    CallManager startSession = CallRegistry.findSession(fileId, false);
    CallManager endSession = CallRegistry.findSession(fileId, true);

    // Returns OK when either direction had a session, cancelling each one that exists.
    if (startSession != null || endSession != null) {
      if (startSession != null)
        TransferQueue.cancel(startSession);

      if (endSession != null)
        TransferQueue.cancel(endSession);

      return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
  }

  @Override
  public synchronized MOCA_STATUS_CODE cancelPaginationRequest(String fileId) {
    // "killed" matches whatever the current peer is. No activation check is made, and the stores
    // are flagged with the argument as given.
    if ("killed".equals(fileId) || paginationState.peer.equals(fileId)) {
      paginationState.markDone();

      MessageStore.getInstance().setCancelled(fileId, true);
      RecentStore.getInstance().setInterrupted(fileId, true);

      return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
  }

}
