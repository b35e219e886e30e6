/*
 * Checks that Settings changes reach the engine and the SDK. Push is turned off and on by tapping
 * one Settings entry, observed as the device token EngineStandIn holds for Alice, and the message
 * vibrate level is picked from a dialog, read back from Moca, then reset from the menu.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pelvino.tritonsdk.EngineStandIn;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Push turned off and on in Settings reaches the server; notification settings picked in
 * Settings are stored by the SDK, and the menu resets them.
 */
public class NotificationSettingsTest extends AppTestBase {

    /**
     * The push token must reach the server before the toggle, so turning push off shows as the
     * token becoming empty.
     */
    @Test
    public void pushOffAndOnReachesTheServerAndMessageVibrateIsStoredAndReset() {
        MainActivity activity = signIn();
        CallHelper.updateDeviceToken("fcm-alice"); // Play services hands the app its push token
        waitFor("the push token on the server", () -> "fcm-alice".equals(EngineStandIn.deviceTokenOf(ALICE)));
        // Opening Settings down to the push entry taps it once, turning push off.
        SettingsNavigation.openSettings(activity, ChatHelper.SettingsKey.Notifications, ChatHelper.SettingsKey.Notifications_PushNotification);
        waitFor("push off on the server", () -> EngineStandIn.deviceTokenOf(ALICE).isEmpty());
        // A second tap sends the same token again.
        SettingsNavigation.tap(activity, ChatHelper.SettingsKey.Notifications_PushNotification);
        waitFor("push on again", () -> "fcm-alice".equals(EngineStandIn.deviceTokenOf(ALICE)));

        SettingsNavigation.tap(activity, ChatHelper.SettingsKey.Notifications_MsgVibrate);

        // Picks the fourth list entry; the check below expects the fourth enum value, so the list
        // must follow the enum's order.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(3);
        // Gives the pick time to be stored before it is read.
        idle(100);
        assertEquals(MocaSettings.MOCA_VIBRATE_MODE.values()[3], Moca.instance().getNotifications().getImVibrateLevel());

        shadowOf(activity).clickMenuItem(R.id.action_reset_notification_settings);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirmed reset, message vibrate is back to off.
        idle(100);
        assertEquals(MocaSettings.MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF, Moca.instance().getNotifications().getImVibrateLevel());
    }
}
