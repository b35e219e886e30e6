/*
 * Signs Alice in, then hands a push payload to the Firebase messaging service built by
 * Robolectric, as a real push would arrive. It then drives the notifications inbox through menu
 * items and row clicks. The notice held since sign-in sits at index 0 of the store and the pushed
 * one at index 1, which the reads and deletes below rely on.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.pelvino.triton.fcm.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The notice the server holds for Alice at sign-in and one pushed in are listed in the
 * notifications inbox; the pushed one is read and deleted there, then the rest.
 */
public class ServerNotificationsTest extends AppTestBase {

    @Test
    public void noticeIsListedReadAndDeleted() {
        MainActivity activity = signIn();
        waitFor("the held notice", () -> AppController.getInstance().getServerNotifications().size() == 1);
        // The sender's display name and the message are each Base64-encoded inside their tags. The
        // whole XML is then encoded again as the message data entry.
        String xml = "<fcm><type>servernotify</type><callid>notice-1</callid><from>admin@acme.example</from><fromdisp>"
                + b64("Admin") + "</fromdisp><msg>" + b64("Maintenance tonight") + "</msg></fcm>";
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("triton@fcm").addData("message", b64(xml)).build());
        idle(100);

        shadowOf(activity).clickMenuItem(R.id.action_server_notifications);
        idle(100);
        RecyclerView list = activity.findViewById(R.id.snfRvServerNotification);
        // A RecyclerView with no layout has no view holders, so it is measured and laid out at
        // 480×800 by hand. Without this, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getAdapter().getItemCount());

        // Position 1 is the pushed notice, as the message text shown afterwards confirms.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(100);
        assertEquals("Maintenance tonight", ((TextView) activity.findViewById(R.id.snfTvMessage)).getText().toString());
        assertTrue(AppController.getInstance().getServerNotifications().get(1).isRead);

        // This menu item deletes on this screen. After the first press, index 0 still holds the
        // notice from sign-in; the second press empties the store and shows the no-notifications
        // text.
        shadowOf(activity).clickMenuItem(R.id.action_conf_unmute_all);
        idle(100);
        assertEquals("Maintenance on Sunday 02:00-03:00", AppController.getInstance().getServerNotifications().get(0).body);
        shadowOf(activity).clickMenuItem(R.id.action_conf_unmute_all);
        idle(100);
        assertTrue(AppController.getInstance().getServerNotifications().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.snfTvNoNotifications).getVisibility());
    }

    /**
     * NO_WRAP keeps the output on one line, so no line breaks end up inside the XML tags.
     */
    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }
}
