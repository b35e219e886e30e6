/*
 * Drives the real activities under Robolectric. A message from Bob is injected through
 * EngineStandIn so that his chat exists. The contacts tab then leads to his profile, where the
 * mute switch and the block entry are exercised. Each step is checked twice: once in the data
 * layer (Moca's notification settings, or AppController's contact) and once in the profile's own
 * text views. The steps must run in this order, because the switch, the label and the block entry
 * all live on the profile built after the contact click.
 */
package com.pelvino.triton;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.pelvino.tritonsdk.EngineStandIn;
import com.pelvino.tritonsdk.Moca;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * From Bob's profile Alice mutes his chat for a week and unmutes it, then blocks him after the
 * confirmation; the server (the engine stand-in) takes it and the app's contact is blocked.
 */
public class BlockContactTest extends AppTestBase {

    @Test
    public void contactIsMutedAndBlockedFromItsProfile() {
        signIn();
        EngineStandIn.fromPeer(BOB, 1035, "im-g3", "", ALICE, "hello", "", "");
        // Opening the contacts tab waits until the injected message has been handled and Bob's
        // chat can be found under his resolved key.
        waitFor("Bob's chat", () -> AppController.getInstance().findChat(AppController.getInstance().resolveChatKey(BOB, null)) != null);
        ExpandableListView list = ContactsTest.openContactsTab(main);
        // indexOf gives Bob's position among the shown names, and that one value serves as both
        // position and id for the click.
        int bob = ContactsTest.names(list).indexOf("Bob");
        list.performItemClick(null, bob, bob);
        // Under Robolectric the click only records the started intent, so the profile activity is
        // built from that intent and brought up with setup(). The short idle then lets its loading
        // settle.
        BuddyProfileActivity profile = Robolectric.buildActivity(BuddyProfileActivity.class, ContactsTest.started(BuddyProfileActivity.class)).setup().get();
        idle(500);

        // The mute switch asks for how long, then tells the period; switched off it unmutes.
        SwitchCompat mute = profile.findViewById(R.id.bpfSwMute);
        TextView period = profile.findViewById(R.id.bpfTvMutePeriod);
        mute.performClick();
        // The mute dialog is an appcompat AlertDialog, so it is fetched through ShadowDialog and
        // cast to that type.
        androidx.appcompat.app.AlertDialog muteDialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) muteDialog.findViewById(R.id.modRgMuteOptions)).check(R.id.modRb1Week);
        muteDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The period label only starts with "Until" once a mute end is set, so checking the prefix
        // proves the week option went through.
        waitFor("Bob muted, until a date", () -> Moca.instance().getNotificationsByContactNo(BOB).isMuteActive() && period.getText().toString().startsWith("Until"));
        mute.performClick();
        // The second click turns mute off without any dialog, and the label then reads "Disabled".
        waitFor("Bob unmuted", () -> !Moca.instance().getNotificationsByContactNo(BOB).isMuteActive() && "Disabled".contentEquals(period.getText()));

        // The block confirmation is a framework AlertDialog, unlike the mute dialog, so it comes
        // from ShadowAlertDialog.
        profile.findViewById(R.id.bpfLlBlockContact).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("Bob blocked", () -> AppController.getInstance().findContact(BOB).isBlocked);
        // After blocking, the same entry's text flips to UNBLOCK on the profile that is already
        // open.
        waitFor("the profile offering to unblock", () -> "UNBLOCK".contentEquals(((TextView) profile.findViewById(R.id.bpfTvBlockContact)).getText()));
    }
}
