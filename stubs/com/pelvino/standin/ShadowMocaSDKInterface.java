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
    protected boolean Init(Object context) {
        return EngineStandIn.init(context);
    }

    @Implementation
    protected boolean MonitorNetwork(boolean enable) {
        return true;
    }

    @Implementation
    protected boolean setClientVersion(int c, String v) {
        return true;
    }

    @Implementation
    protected boolean SetDnsServers(String listOfDnses) {
        return true;
    }

    @Implementation
    protected String GenerateKeyForDB(String s1, String s2) {
        return EngineStandIn.generateKeyForDB(s1, s2);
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
        return true;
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
    protected boolean CallStart(String otherparty, String displayName, boolean wantVideo, String markup, String extras) {
        return EngineStandIn.callStart(otherparty, displayName, wantVideo);
    }

    @Implementation
    protected boolean CallEnd(String sessionID, String xmlPayload) {
        return EngineStandIn.callEnd(sessionID);
    }

    @Implementation
    protected boolean CallAccept(String sessionID, String userData, boolean videoEnabled, String displayName, String sdp) {
        return true;
    }

    @Implementation
    protected boolean CallReject(String sessionID, String reason, String extraHeader) {
        return EngineStandIn.callEnd(sessionID);
    }

    @Implementation
    protected boolean CallHold(String sessionId, boolean isHold) {
        return true;
    }

    @Implementation
    protected boolean CallMute(String sessionId, boolean isMute) {
        return true;
    }
}
