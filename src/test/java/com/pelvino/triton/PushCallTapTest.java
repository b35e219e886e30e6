package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;
import com.pelvino.triton.fcm.MyFirebaseMessagingService;
import com.pelvino.tritonsdk.EngineStandIn;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app in the background (the phone locked) loses its connection; Bob's call reaches it as a
 * push. The push posts a notification, the SDK reconnects and takes the call over from the push,
 * and tapping the notification opens the call view.
 */
public class PushCallTapTest extends AppTestBase {

    @Test
    public void callPushInTheBackgroundOpensTheCallOnTap() throws Exception {
        signIn();
        toBackground();
        EngineStandIn.network(false);
        waitFor("the connection lost", () -> !TritonMocaListener.getInstance().isConnected());

        String callId = EngineStandIn.peerCall(BOB, false);
        String payload = EngineStandIn.pushesFor(ALICE).get(0);
        // The timestamp is formatted in UTC with a fixed US locale, so its text does not depend on
        // the test machine's time zone or locale.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The payload is escaped so it sits as text inside the payload element; & is replaced
        // first so the &lt; and &gt; added afterwards are not escaped again, e.g. "a<b&c" becomes
        // "a&lt;b&amp;c".
        String xml = "<root><from>" + BOB + "</from><fromdisp>Bob</fromdisp><to>" + ALICE + "</to><type>call</type><callid>" + callId
                + "</callid><timestamp>" + utc.format(new Date()) + "</timestamp><payload>" + payload.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</payload></root>";
        Bundle data = new Bundle();
        // NO_WRAP keeps the encoded XML on one line, with no line breaks inserted.
        data.putString("message", Base64.encodeToString(xml.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Bob - Calling [Audio]", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // The SDK takes the call over from the push and signs in again.
        waitFor("the call from the push", () -> AppController.getInstance().findCall(callId, callId) != null
                && TritonMocaListener.getInstance().isRegistered());
        // Sending the content intent records an activity start; that intent is built into
        // PendingIntentNotification, and the next intent that activity starts is delivered to the
        // existing MainActivity as a new intent.
        shown.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(PendingIntentNotification.class, tap).setup();
        mainController.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).start().resume();
        waitFor("the call view", () -> MainActivity.currentScreen == ChatHelper.ScreenType.CallView);
        assertTrue(CallViewFragment.isCallActive(callId));
    }
}
