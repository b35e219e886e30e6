package com.pelvino.triton;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.RemoteMessage;
import com.pelvino.triton.fcm.MyFirebaseMessagingService;
import com.pelvino.tritonsdk.EngineStandIn;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A chat push while signed in: MyFirebaseMessagingService posts its notification, the message
 * then arrives through the SDK, and the reply action of its notification sends an IM back.
 */
public class PushReplyTest extends AppTestBase {

    @Test
    public void pushIsShownAndItsReplyActionSendsAnIm() throws Exception {
        signIn();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        String xml = "<root><from>bob@acme.example</from><fromdisp>Bob</fromdisp><to>alice@acme.example</to>"
                + "<type>im</type><callid>im-1</callid><msg>see you at 10</msg><timestamp>2026-01-01 10:00:00</timestamp></root>";
        Bundle data = new Bundle();
        data.putString("message", Base64.encodeToString(xml.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        assertTrue(shadowOf(manager).getAllNotifications().stream()
                .anyMatch(n -> "Bob".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));

        // The service hands the push to the SDK after three seconds; the engine then delivers it.
        idle(3500);
        EngineStandIn.fromPeer(BOB, 1035, "im-1", "", ALICE, "see you at 10", "", "");
        waitFor("the reply action", () -> replyAction(manager) != null);

        Notification.Action reply = replyAction(manager);
        Intent fill = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence("TRITONCHATMSGREPLY", "on my way");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("TRITONCHATMSGREPLY").build()}, fill, results);
        reply.actionIntent.send(RuntimeEnvironment.getApplication(), 0, fill);

        waitFor("the reply sent", () -> sentTo(BOB, "on my way") != null);
    }

    private static Notification.Action replyAction(NotificationManager manager) {
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (n.actions != null) {
                for (Notification.Action a : n.actions) {
                    if (a.getRemoteInputs() != null && a.getRemoteInputs().length > 0) {
                        return a;
                    }
                }
            }
        }
        return null;
    }

    /** The reply the app handed to the SDK: in the chat with the peer, with the id the SDK gave it. */
    private static ChatHelper.ChatMessage sentTo(String peer, String text) {
        ChatHelper.Conversation chat = AppController.getInstance().findChat(peer);
        if (chat != null) {
            for (ChatHelper.ChatMessage m : chat.messages) {
                if (text.equals(m.text) && m.isMine && !m.id.isEmpty()) {
                    return m;
                }
            }
        }
        return null;
    }
}
