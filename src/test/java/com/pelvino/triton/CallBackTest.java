/*
 * Grants the microphone and sends the app to the background. EngineStandIn then rings Alice from
 * Bob and ends that call from his side. The Call Back action on the resulting notification is
 * fired, and the test expects a connected active call to Bob shown on the call view.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Bob calls while the app is in the background and hangs up: the missed call's notification
 * offers Call Back, which calls him.
 */
public class CallBackTest extends AppTestBase {

    @Test
    public void callBackFromTheMissedCallNotification() throws Exception {
        signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        toBackground();

        // peerCall returns the call's id, which is passed to findCall as both of its arguments.
        String missed = EngineStandIn.peerCall(BOB, false);
        waitFor("ringing", () -> AppController.getInstance().findCall(missed, missed) != null);
        // Ending the call from Bob's side before Alice acts is what leaves it missed.
        EngineStandIn.peerCallAction(missed, "end");
        notificationAction("Call Back").actionIntent.send();

        // Any active call is not enough: it must be to Bob and already connected.
        waitFor("the call to Bob", () -> {
            ChatHelper.CallInfo call = AppController.getInstance().getActiveCall();
            return call != null && BOB.equals(call.number) && call.isConnected();
        });
        assertEquals(ChatHelper.ScreenType.CallView, MainActivity.currentScreen);
    }
}
