package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pelvino.tritonsdk.EngineStandIn;

import java.util.Base64;

import org.junit.Test;

/**
 * The connection drops while signed in: the app shows it, and when the engine reconnects the SDK
 * signs the stored login in again (the same path that resumes it at start) and the app shows it.
 * When the password has been changed elsewhere meanwhile, the stored login is refused and Alice
 * signs in again with the new one, her presence published with the status message she had; she
 * can then place a call.
 */
public class ReconnectTest extends CallTestBase {

    @Test
    public void storedLoginIsResumedWhenTheEngineReconnects() {
        signInForCalls();
        TritonMocaListener listener = TritonMocaListener.getInstance();

        EngineStandIn.network(false);
        waitFor("the connection lost", () -> !listener.isConnected());
        assertFalse(listener.isRegistered());
        assertEquals(ChatHelper.PresenceLevel.NotConnected, MainActivity.accountInfo.presenceLevel);

        EngineStandIn.network(true);
        waitFor("signed in again", listener::isRegistered);
        assertEquals(ALICE, MainActivity.accountInfo.mobileNo);
        assertEquals(ChatHelper.ScreenType.Chats, MainActivity.currentScreen);

        EngineStandIn.fromPeer(ALICE, 1032, Base64.getEncoder().encodeToString("On the road".getBytes()), Base64.getEncoder().encodeToString("Online".getBytes()));
        waitFor("her status message from her other device", () -> "On the road".equals(MainActivity.accountInfo.statusMsg));
        EngineStandIn.network(false);
        waitFor("the connection lost", () -> !listener.isConnected());
        EngineStandIn.fromPeer(ALICE, 2372, "changepassword", "<changepassword><oldpassword>alice-pass-1</oldpassword><newpassword>alice-pass-new</newpassword></changepassword>");
        EngineStandIn.network(true);
        waitFor("the stored login refused", listener::hasLoginFailed);
        typeSignIn(ALICE, "alice-pass-new");
        waitFor("the Chats tab", ChatsFragment::isActive);
        main.findViewById(R.id.abmFabAudio).performClick();
        pick(BOB);
        waitFor("the call connected", () -> CallViewFragment.isCallActive("") && status().equals("connected"));
        assertEquals("On the road", EngineStandIn.statusMessageOf(ALICE));
    }
}
