package com.pelvino.triton;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;

import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Bob calls while the app is in the background: Reject on the call's notification turns the call
 * down on the server; on his next call Accept answers it.
 */
public class CallNotificationTest extends AppTestBase {

    @Test
    public void rejectThenAcceptFromTheNotification() throws Exception {
        signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        toBackground();

        String first = EngineStandIn.peerCall(BOB, false);
        Notification.Action reject = notificationAction("Reject");
        // The call's screen drops a hang-up within 750 ms (real time) of its opening as a double tap.
        Thread.sleep(800);
        reject.actionIntent.send();
        waitFor("the call turned down", () -> !EngineStandIn.callKnown(first) && AppController.getInstance().findCall(first, first) == null);

        String second = EngineStandIn.peerCall(BOB, false);
        notificationAction("Accept").actionIntent.send();
        waitFor("the call answered", () -> AppController.getInstance().findCall(second, second) != null
                && AppController.getInstance().findCall(second, second).isConnected());
        assertTrue(EngineStandIn.callKnown(second));
    }
}
