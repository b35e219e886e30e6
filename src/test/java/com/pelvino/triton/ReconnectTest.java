package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;

/**
 * The connection drops while signed in: the app shows it, and when the engine reconnects the SDK
 * signs the stored login in again (the same path that resumes it at start) and the app shows it.
 */
public class ReconnectTest extends AppTestBase {

    @Test
    public void storedLoginIsResumedWhenTheEngineReconnects() {
        signIn();
        TritonMocaListener listener = TritonMocaListener.getInstance();

        EngineStandIn.network(false);
        waitFor("the connection lost", () -> !listener.isConnected());
        assertFalse(listener.isRegistered());
        assertEquals(ChatHelper.PresenceLevel.NotConnected, MainActivity.accountInfo.presenceLevel);

        EngineStandIn.network(true);
        waitFor("signed in again", listener::isRegistered);
        assertEquals(ALICE, MainActivity.accountInfo.mobileNo);
        assertEquals(ChatHelper.ScreenType.Chats, MainActivity.currentScreen);
    }
}
