/*
 * Static registries for call channels (CallInfo), file-transfer entries (FtTransfer), per-number
 * Session bindings and resend chains. Channels and transfers each have their own ReentrantLock;
 * bindings and resend entries are used without a lock. Channels are keyed by call id, transfers by
 * item id plus thumbnail flag, bindings by number or remote id, and resend chains by a key string.
 * Each lookup scans its list in insertion order and returns the first match.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

class SessionRegistry {
  private static final String TAG = "au";
  private static final ReentrantLock channelLock = new ReentrantLock();
  private static final List<CallInfo> channels = new ArrayList<>();
  private static final ReentrantLock sessionLock = new ReentrantLock();
  private static final List<FtTransfer> sessions = new ArrayList<>();
  private static final HashMap<String, MocaCommon.StringPair> resendInfos = new HashMap<>();
  private static final List<Session> bindings = new ArrayList<>();

  protected static boolean isAvailable() {
    return true;
  }

  protected static boolean hasChannels() {
    return channels.size() != 0;
  }

  protected static boolean isReady() {
    return isReadyFor(null);
  }

  // Ready when all channels are idle; otherwise only the first busy channel decides:
  // it must be awaiting "MO2ACCEPT" or be the given channel still in PreInit.
  protected static boolean isReadyFor(String channelIdException) {
    channelLock.lock();
    boolean ready = true;

    // Unlocks before this early return, because the method releases the lock by hand on both of
    // its exits.
    if (!hasChannels()) {
      channelLock.unlock();
      return ready;
    }

    for (int i = 0; i < channels.size(); i++) {
      CallInfo session = channels.get(i);
      ready = session.isIdle();
      if (!ready) {
        boolean pendingCall = session.transfer != null && session.transfer.subtitle.equals("MO2ACCEPT");
        boolean exceptionChannelOngoing = channelIdException != null &&
            session.getState() == CallState.PreInit &&
            channelIdException.equals(session.getCallId());
        // E.g. if the first channel is idle and the second is awaiting MO2ACCEPT, the result is
        // true whatever state the third is in, since the loop stops at the second.
        ready = pendingCall || exceptionChannelOngoing;
        break;
      }
    }

    channelLock.unlock();
    return ready;
  }

  protected static int channelCount() {
    return channels.size();
  }

  /**
   * Builds a new list under the lock, so callers can iterate it while channels are added or
   * removed.
   */
  protected static List<String> listChannelIds() {
    List<String> channelIds = new ArrayList<>();
    channelLock.lock();
    for (int i = 0; i < channels.size(); i++) {
      CallInfo session = channels.get(i);
      channelIds.add(session.getCallId());
    }
    channelLock.unlock();
    return channelIds;
  }

  /**
   * Lookup only: a null or empty id returns null before locking, and no channel is created.
   */
  protected static CallInfo openChannel(String channelId) {
    if (TextUtils.isEmpty(channelId)) {
      return null;
    }
    channelLock.lock();
    CallInfo existingSession = null;
    for (int i = 0; i < channels.size(); i++) {
      CallInfo session = channels.get(i);
      if (session.getCallId().equals(channelId)) {
        existingSession = session;
        break;
      }
    }
    channelLock.unlock();
    return existingSession;
  }

  protected static CallInfo openChannel(String channelId, String type, String text) {
    return openOrCreateChannel(channelId, false, type, text);
  }

  /**
   * Creates the channel suppressed and with no call type; members are added as tags whenever the
   * list is non-empty, even when the channel already existed.
   */
  protected static CallInfo openChannelWithMembers(String channelId, List<String> members,
      String channelMembers) {
    CallInfo newSession = openOrCreateChannel(channelId, true, null, channelMembers);
    if (members == null || members.size() == 0) {
      return newSession;
    }
    newSession.addTags(members);
    return newSession;
  }

  /**
   * channelLock is reentrant, so the nested openChannel lookup can lock it again; holding it
   * across both the lookup and the add keeps two threads from adding the same id twice.
   */
  private static CallInfo openOrCreateChannel(String channelId, boolean isSuppressed,
      String callType, String channelMembers) {
    channelLock.lock();
    try {
      CallInfo existingSession = openChannel(channelId);
      if (existingSession == null) {
        existingSession = new CallInfo(channelId, callType, channelMembers);
        existingSession.setSuppressed(isSuppressed);
        channels.add(existingSession);
      }
      return existingSession;
    } finally {
      channelLock.unlock();
    }
  }

  /**
   * Removes at most the first channel with the id; an unknown id leaves the list unchanged.
   */
  protected static void removeChannel(String channelId) {
    channelLock.lock();
    for (int i = 0; i < channels.size(); i++) {
      CallInfo session = channels.get(i);
      if (session.getCallId().equals(channelId)) {
        channels.remove(session);
        break;
      }
    }
    channelLock.unlock();
  }

  /**
   * Only suppressed channels, such as those made by openChannelWithMembers, count as active.
   */
  protected static boolean isActiveChannel(String channelId) {
    if (TextUtils.isEmpty(channelId)) {
      return false;
    }
    channelLock.lock();
    boolean isActiveChannel = false;
    for (int i = 0; i < channels.size(); i++) {
      CallInfo session = channels.get(i);
      if (session.isSuppressed() && session.getCallId().equals(channelId)) {
        isActiveChannel = true;
        break;
      }
    }
    channelLock.unlock();
    return isActiveChannel;
  }

  /**
   * Returns the id of the earliest-added channel in PreInit, or null when there is none.
   */
  protected static String getPreInitChannelId() {
    channelLock.lock();
    String channelId = null;
    for (int i = 0; i < channels.size(); i++) {
      CallInfo session = channels.get(i);
      if (session.getState() == CallState.PreInit) {
        channelId = session.getCallId();
        break;
      }
    }
    channelLock.unlock();
    return channelId;
  }

  /**
   * Needs at least one of the two ids; Session.matchesId decides what counts as a match.
   */
  protected static Session findBinding(String phoneNumber, String remoteId) {
    if (TextUtils.isEmpty(phoneNumber) && TextUtils.isEmpty(remoteId)) {
      return null;
    }
    Session session = null;
    for (int i = 0; i < bindings.size(); i++) {
      Session binding = bindings.get(i);
      if (binding.matchesId(phoneNumber, remoteId)) {
        session = binding;
        break;
      }
    }
    return session;
  }

  /**
   * Unlike findBinding, a phone number is required here; a missing binding is created with the
   * given type and text, given the remote id, and appended.
   */
  protected static Session getOrCreateBinding(String phoneNumer, String remoteId, String type,
      String text) {
    if (TextUtils.isEmpty(phoneNumer)) {
      return null;
    }
    Session session = findBinding(phoneNumer, remoteId);
    if (session == null) {
      session = new Session(phoneNumer, type, text, true);
      session.setRemoteId(remoteId);
      bindings.add(session);
    }
    return session;
  }

  protected static FtTransfer findSession(String ftId, boolean isThumbnail) {
    sessionLock.lock();
    FtTransfer session = null;
    for (int i = 0; i < sessions.size(); i++) {
      FtTransfer ftTransfer = sessions.get(i);
      // Both the item id and the thumbnail flag must match, so a file and its thumbnail are
      // tracked as separate entries.
      if (ftTransfer.getItemId().equals(ftId) && ftTransfer.isThumbnail() == isThumbnail) {
        session = ftTransfer;
        break;
      }
    }
    sessionLock.unlock();
    return session;
  }

  /**
   * An entry with the same item id and thumbnail flag is replaced in its existing position;
   * otherwise the transfer is appended.
   */
  protected static void storeSession(FtTransfer ftTransfer) {
    sessionLock.lock();

    boolean new_session = true;
    for (int i = 0; i < sessions.size(); i++) {
      FtTransfer session = sessions.get(i);
      if (session.getItemId()
          .equals(ftTransfer.getItemId()) && session.isThumbnail() == ftTransfer.isThumbnail()) {
        sessions.set(i, ftTransfer);
        new_session = false;
        break;
      }
    }

    if (new_session) {
      sessions.add(ftTransfer);
      sessions.size();
    }

    sessionLock.unlock();
  }

  protected static boolean removeSession(String ftid, boolean isThumbnail) {
    sessionLock.lock();
    boolean removed = false;
    for (int i = 0; i < sessions.size(); i++) {
      FtTransfer session = sessions.get(i);
      if (session.getItemId().equals(ftid) && session.isThumbnail() == isThumbnail) {
        sessions.remove(i);
        removed = true;
        break;
      }
    }
    sessionLock.unlock();
    return removed;
  }

  /**
   * Accepts either a chain key or the first id stored in a pair. The fallback scan returns right
   * after removing, so iteration never continues over the changed map.
   */
  protected static void removeResend(String itemId) {
    MocaCommon.StringPair info = resendInfos.remove(itemId);
    if (info == null) {
      // Not a key: look for an entry whose first id matches.
      for (String key : resendInfos.keySet()) {
        info = resendInfos.get(key);
        if (info != null && info.first != null && info.first.equals(itemId)) {
          Logger.logInfo(TAG, "removeResendFile fileId:" + itemId + ", info2:" + info);
          resendInfos.remove(key);
          return;
        }
      }
    }
    Logger.logInfo(TAG, "removeResendFile not found. size:" + resendInfos.size() + ", fileId:"
        + itemId);
  }

  /**
   * Extends an existing chain by appending "->" and the new id to its second value, ignoring
   * previousItemId; otherwise starts a chain from the previous and new ids. E.g. calls with ids
   * "b" (previous "a") and then "c" under key k give first "a" and second "b->c".
   */
  protected static void recordResend(String stapledItemIds, String itemId, String previousItemId) {
    MocaCommon.StringPair info = resendInfos.get(stapledItemIds);
    if (info != null) {
      info.second = info.second + "->" + itemId;
    } else {
      info = new MocaCommon.StringPair(previousItemId, itemId);
    }
    resendInfos.put(stapledItemIds, info);
  }
}
