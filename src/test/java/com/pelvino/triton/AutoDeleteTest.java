package com.pelvino.triton;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelvino.triton.dialog.PopupMenu2;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Alice sets a one-minute auto-delete timer on her chat with Bob from the chat's menu; the
 * chat keeps it when she opens it again, and what she sends then carries it (the chat list marks
 * its time with a star).
 */
public class AutoDeleteTest extends ChatTestBase {

    @Test
    public void timerSetOnAChatAppliesToWhatIsSent() {
        signIn();
        openChat(BOB);
        ChatViewController.getInstance().onMenuAction(0, true, new PopupMenu2.MenuItem2("auto delete message", -1, "Auto delete message"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(R.id.adRgMain)).check(R.id.adRbMins);
        ((RadioGroup) dialog.findViewById(R.id.adRgMins)).check(R.id.adRbOneMins);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        main.onBackPressed();
        waitFor("the chat list", ChatsFragment::isActive);
        openChat(BOB);
        typeAndSend("gone in a minute");
        waitFor("the bubble", () -> bubble("gone in a minute") != null);
        main.onBackPressed();
        waitFor("Bob's row", () -> chatRow("Bob") != null);
        String time = ((TextView) chatRow("Bob").findViewById(R.id.chliTvDateTime)).getText().toString();
        assertTrue(time, time.endsWith(" *"));
    }
}
