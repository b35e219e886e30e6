/*
 * Robolectric shadow of the native methods of MocaSDKInterface (test and start runs only): part of
 * the engine stand-in, which com.pelvino.tritonsdk.EngineStandIn implements.
 */
package com.pelvino.standin;

import com.pelvino.tritonsdk.EngineStandIn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.pelvino.tritonsdk.MocaSDKInterface")
public class ShadowMocaSDKInterface {

    /** Push data the engine is handed is the event it carries. */
    @Implementation
    protected static String PushNotificationData(String data, String callerId) {
        return data;
    }

    @Implementation
    protected boolean UnlockSDK(String key) {
        return EngineStandIn.unlockSDK(key);
    }

    @Implementation
    protected void SetWorkingDir(String tempDir, String logDir) {
    }

    @Implementation
    protected void SetInterfaceObjects(Object core, Object mgr, Object vlistener) {
    }

    @Implementation
    protected boolean Init(Object callback) {
        return EngineStandIn.init(callback);
    }

    @Implementation
    protected boolean MonitorNetwork(boolean enable) {
        return true;
    }

    @Implementation
    protected boolean setClientVersion(int versionCode, String versionName) {
        EngineStandIn.setClientVersion(versionCode);
        return true;
    }

    @Implementation
    protected boolean SetDnsServers(String listOfDnses) {
        return true;
    }

    @Implementation
    protected String GenerateKeyForDB(String label, String registrationId) {
        return EngineStandIn.generateKeyForDB(label, registrationId);
    }

    @Implementation
    protected boolean Activate() {
        return EngineStandIn.activate();
    }

    @Implementation
    protected boolean Deactivate() {
        return EngineStandIn.deactivate();
    }

    @Implementation
    protected boolean Register(String title, String userName, String password, String xml, String extras) {
        // The SDK's reconnect (a push while signed out): device id, picture, user id, "", status.
        return EngineStandIn.reconnect(title, password);
    }

    @Implementation
    protected boolean UnRegisterAccount(String xml, String oauthToken) {
        return EngineStandIn.unregister();
    }

    @Implementation
    protected boolean SendViaTemplate(int templateId, String xmlPayload, boolean isServerPayload) {
        return EngineStandIn.sendViaTemplate(templateId, xmlPayload);
    }

    @Implementation
    protected boolean DirectlySendXmlMessagae(String xmlPayload, boolean isServerPayload) {
        return EngineStandIn.directlySend(xmlPayload);
    }

    @Implementation
    protected boolean CallPreRequest(String partyIdentity, String callId, boolean videoPreferred) {
        return EngineStandIn.callPreRequest(partyIdentity, callId, videoPreferred);
    }

    /** The second argument carries the call id (MocaImpl.callStart, screenShareStart). */
    @Implementation
    protected boolean CallStart(String otherparty, String callId, boolean wantVideo, String markup, String extras) {
        return EngineStandIn.callStart(otherparty, callId, wantVideo);
    }

    @Implementation
    protected boolean CallEnd(String sessionID, String xmlPayload) {
        return EngineStandIn.callEnd(sessionID);
    }

    /** MocaImpl.callAccept passes the remote party first and the call id second. */
    @Implementation
    protected boolean CallAccept(String remoteUri, String callId, boolean videoEnabled, String displayName, String sdp) {
        return EngineStandIn.callAccept(callId, videoEnabled);
    }

    /** MocaImpl.rejectCall passes the remote party first and the call id second. */
    @Implementation
    protected boolean CallReject(String remoteUri, String callId, String extraHeader) {
        return EngineStandIn.callReject(callId);
    }

    @Implementation
    protected boolean CallHold(String sessionId, boolean isHold) {
        return EngineStandIn.callHold(sessionId, isHold);
    }

    @Implementation
    protected boolean CallMute(String sessionId, boolean isMute) {
        return EngineStandIn.callKnown(sessionId);
    }

    @Implementation
    protected boolean CallDTMF(String sessionID, char dtmf) {
        return EngineStandIn.callKnown(sessionID);
    }

    @Implementation
    protected boolean CallAddRemoveVideo(String sessionID, boolean addOrRemove) {
        return EngineStandIn.callVideo(sessionID, addOrRemove);
    }

    @Implementation
    protected boolean PauseVideo(String sessionID, boolean pause) {
        return EngineStandIn.callKnown(sessionID);
    }

    @Implementation
    protected boolean CallTimeoutReset(String sessionID, int nSeconds) {
        return EngineStandIn.callKnown(sessionID);
    }

    /** MocaImpl.conferenceStart passes the parties first and the conference id second. */
    @Implementation
    protected boolean ConferenceStart(String parties, String confId, boolean video, boolean isCallAccept) {
        return EngineStandIn.conferenceStart(parties, confId, video);
    }

    @Implementation
    protected boolean ConferenceJoin(String confNameExten, boolean isModerator) {
        return EngineStandIn.conferenceJoin(confNameExten);
    }

    /** The third argument tells leaving (true) from ending (false). */
    @Implementation
    protected boolean ConferenceEnd(String confName, boolean video, boolean leave) {
        return EngineStandIn.conferenceEnd(confName, leave);
    }

    @Implementation
    protected boolean ConferenceHold(String confname) {
        return EngineStandIn.conferenceState(confname, "hold");
    }

    @Implementation
    protected boolean ConferenceUnHold(String confname) {
        return EngineStandIn.conferenceState(confname, "unhold");
    }

    @Implementation
    protected boolean ConferenceMute(String confName, boolean mute) {
        return EngineStandIn.callKnown(confName);
    }

    @Implementation
    protected boolean ConferenceAddVideo(String confId, String streamMode) {
        return EngineStandIn.conferenceState(confId, "videoadded");
    }

    @Implementation
    protected boolean ConferenceDropVideo(String sessionId) {
        return EngineStandIn.conferenceState(sessionId, "videodropped");
    }

    @Implementation
    protected boolean ConferenceReject(String sessionId, String reason, String extraHeaderData) {
        return EngineStandIn.callReject(sessionId);
    }

    @Implementation
    protected boolean AddPartyToConf(String confNameExten, String otherParty, boolean includeMyChannel) {
        return EngineStandIn.addParties(confNameExten, otherParty);
    }

    @Implementation
    protected boolean RemoveParty(String confExten, String partyToRemove, boolean key) {
        return EngineStandIn.removeParties(confExten, partyToRemove);
    }

    @Implementation
    protected boolean JoinScheduleConference(String confNameExten, String callType, boolean videoAllowed, boolean userPresent, String token) {
        return EngineStandIn.joinMeeting(confNameExten, !callType.isEmpty());
    }

    @Implementation
    protected boolean StarredMessage(String uniqueId, boolean isStarred) {
        return EngineStandIn.starred(uniqueId, isStarred);
    }

    @Implementation
    protected boolean PostToJniMsg(int trolleyOrSweeper, String msg) {
        return true;
    }

    @Implementation
    protected boolean SetVideoQuality(String videoqualityxml) {
        return true;
    }
}
