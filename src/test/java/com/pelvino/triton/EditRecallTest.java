package com.pelvino.triton;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * B3: Alice edits a text she sent to Bob from its long-press menu (the server holds the new text
 * and the bubble shows it edited), then deletes it for everyone: the server recalls it and the
 * bubble shows it gone.
 */
public class EditRecallTest extends ChatTestBase {

    @Test
    public void sentTextIsEditedThenRecalled() {
        signIn();
        openChat(BOB);
        typeAndSend("meet at 5");
        waitFor("the bubble sent", () -> bubble("meet at 5") != null && isTick(stateIcon(bubble("meet at 5"))));

        longPress(messageList(), bubble("meet at 5"));
        chooseAction(ChatViewController.getInstance(), R.id.action_edit);
        typeAndSend("meet at 6");
        waitFor("the bubble edited", () -> bubble("meet at 6") != null
                && bubble("meet at 6").findViewById(R.id.cviIvEditMessage).getVisibility() == View.VISIBLE);
        assertEquals("true", EngineStandIn.imsOf(ALICE, BOB).get(0).get("edited"));

        longPress(messageList(), bubble("meet at 6"));
        chooseAction(ChatViewController.getInstance(), R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the recall on the server", () -> "true".equals(EngineStandIn.imsOf(ALICE, BOB).get(0).get("recall")));
        waitFor("the bubble recalled", () -> bubble("meet at 6") == null && bubble("You have deleted this message") != null);
    }
}
