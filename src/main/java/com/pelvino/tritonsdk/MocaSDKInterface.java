/*
 * Java side of a JNI bridge: every method apart from the empty constructor is native. Each call
 * therefore runs in a native library that must already be loaded, otherwise the JVM throws
 * UnsatisfiedLinkError. Native code binds to these methods by class, package and exact method
 * name, including the lowercase setClientVersion, so renaming or moving anything here breaks
 * linkage unless the native side changes too. Results come back as booleans or strings produced by
 * native code.
 */
package com.pelvino.tritonsdk;

/**
 * JNI interface class.
 */
final class MocaSDKInterface {

    protected MocaSDKInterface() {

    }

    /**
     * Static, so it can be called without an instance, unlike every other method here.
     */
    protected static native String PushNotificationData(String data, String callerId);
    protected native void Destructor();
    /**
     * All three parameters are typed as Object, so the compiler checks nothing about what is
     * passed; only the native side decides what it accepts.
     */
    protected native void SetInterfaceObjects(Object core, Object mgr, Object vlistener);
    protected native boolean Init(Object context);
    protected native void SetWorkingDir(String tempDir, String logDir);
    protected native boolean UnlockSDK(String key);
    protected native boolean Register(String title, String userName, String password, String xml, String extras);
    protected native boolean Activate();
    protected native boolean Deactivate();
    protected native boolean UnRegisterAccount(String xml, String oauthToken);
    protected native String GenerateKeyForDB(String s1, String s2);
    protected native boolean PostToJniMsg(int trolleyOrSweeper, String msg);
    /**
     * The call-control methods from here to CallTimeoutReset take a session id first, except
     * CallPreRequest and CallStart, which take the other party instead.
     */
    protected native boolean CallAddRemoveVideo(String sessionID, boolean addOrRemove);
    /**
     * Takes a single char, so a sequence of digits needs one call per character.
     */
    protected native boolean CallDTMF(String sessionID, char dtmf);
    protected native boolean CallAccept(String sessionID, String userData, boolean videoEnabled, String displayName, String sdp);
    protected native boolean CallHold(String sessionId, boolean isHold);
    protected native boolean CallMute(String sessionId, boolean isMute);
    protected native boolean CallPreRequest(String partyIdentity, String displayName, boolean videoPreferred);
    protected native boolean CallReject(String sessionID, String reason, String extraHeader);
    protected native boolean CallStart(String otherparty, String displayName, boolean wantVideo, String markup, String extras);
    protected native boolean CallEnd(String sessionID, String xmlPayload);
    protected native boolean PauseVideo(String sessionID, boolean pause);
    /**
     * nSeconds is a plain int with no range check on the Java side.
     */
    protected native boolean CallTimeoutReset(String sessionID, int nSeconds);
    protected native boolean ConferenceStart(String confName, String confDisplayName, boolean video, boolean isCallAccept);
    protected native boolean ConferenceEnd(String confName, boolean lockConf, boolean muteAll);
    protected native boolean ConferenceJoin(String confNameExten, boolean isModerator);
    protected native boolean ConferenceHold(String confname);
    protected native boolean ConferenceUnHold(String confname);
    protected native boolean ConferenceMute(String confNamename, boolean mute);
    protected native boolean ConferenceAddVideo(String otherParty, String confName);
    protected native boolean ConferenceDropVideo(String sessionId);
    protected native boolean ConferenceReject(String sessionId, String reason, String extraHeaderData);
    protected native boolean MonitorNetwork(boolean enable);
    protected native boolean setClientVersion(int c, String v);
    protected native boolean SetVideoQuality(String videoqualityxml);
    protected native boolean AddPartyToConf(String confNameExten, String otherParty, boolean includeMyChannel);
    protected native boolean RemoveParty(String confExten, String partyToRemove, boolean key);
    protected native boolean SendViaTemplate(int templateId, String xmlPayload, boolean isServerPayload);
    protected native boolean DirectlySendXmlMessagae(String xmlPayload, boolean isServerPayload);
    protected native boolean JoinScheduleConference(String confNameExten, String callType, boolean videoAllowed, boolean userPresent, String token);
    protected native boolean SetDnsServers(String listOfDnses);
    protected native boolean UpdateCertValidation(boolean enableCertValidation, String fqdnOnCert);
    protected native boolean StarredMessage(String uniqueId, boolean isStarred);
}
