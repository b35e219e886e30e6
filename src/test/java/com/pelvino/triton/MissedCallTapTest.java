package com.pelvino.triton;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;

import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Bob calls while the app is in the background and hangs up: coming back to the app finds the call view gone (its call
 * is); after the next missed call, a tap on its notification opens the Recent tab.
 */
public class MissedCallTapTest extends AppTestBase {

    @Test
    public void tapOnTheMissedCallNotificationOpensRecent() throws Exception {
        signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        missBobsCall();
        mainController.restart().resume();
        waitFor("the Chats tab again", () -> MainActivity.currentScreen == ChatHelper.ScreenType.Chats);

        missBobsCall();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).getAllNotifications().stream().filter(n -> n.actions != null && n.actions.length > 1).findFirst().get().contentIntent.send();
        Robolectric.buildActivity(PendingIntentNotification.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        mainController.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        waitFor("the Recent tab", () -> MainActivity.currentScreen == ChatHelper.ScreenType.Calls);
    }

    private void missBobsCall() {
        toBackground();
        String missed = EngineStandIn.peerCall(BOB, false);
        waitFor("ringing", () -> AppController.getInstance().findCall(missed, missed) != null);
        EngineStandIn.peerCallAction(missed, "end");
        notificationAction("View now");
    }
}
