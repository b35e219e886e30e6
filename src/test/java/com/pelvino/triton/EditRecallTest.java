package com.pelvino.triton;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Alice edits a text she sent to Bob from its long-press menu (the server holds the new text
 * and the bubble shows it edited), then deletes it for everyone: the server recalls it and the
 * bubble shows it gone. Bob's texts she deletes for herself: a plain one at once, a starred one
 * once she confirms that the star goes too. After Info, Reply or Delete the next long-press selects
 * only the message pressed.
 */
public class EditRecallTest extends ChatTestBase {

    @Test
    public void sentTextIsEditedThenRecalled() {
        signIn();
        EngineStandIn.fromPeer(BOB, 1035, "im-b3a", "", ALICE, "ok", "", "");
        EngineStandIn.fromPeer(BOB, 1035, "im-b3b", "", ALICE, "keep this", "", "");
        openChat(BOB);
        waitFor("Bob's texts, read", () -> bubble("ok") != null && bubble("keep this") != null);
        typeAndSend("meet at 5");
        waitFor("the bubble sent", () -> bubble("meet at 5") != null && isTick(stateIcon(bubble("meet at 5"))));

        longPress(messageList(), bubble("meet at 5"));
        chooseAction(ChatViewController.getInstance(), R.id.action_edit);
        typeAndSend("meet at 6");
        waitFor("the bubble edited", () -> bubble("meet at 6") != null
                && bubble("meet at 6").findViewById(R.id.cviIvEditMessage).getVisibility() == View.VISIBLE);
        assertEquals("true", EngineStandIn.imsOf(ALICE, BOB).get(2).get("edited"));

        // Info, Reply and Delete each leave nothing selected: the next long-press selects one message
        longPress(messageList(), bubble("meet at 6"));
        chooseAction(ChatViewController.getInstance(), R.id.action_info);
        openChat(BOB);
        longPress(messageList(), bubble("ok"));
        chooseAction(ChatViewController.getInstance(), R.id.action_reply);
        longPress(messageList(), bubble("meet at 6"));
        chooseAction(ChatViewController.getInstance(), R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the recall on the server", () -> "true".equals(EngineStandIn.imsOf(ALICE, BOB).get(2).get("recall")));
        waitFor("the bubble recalled", () -> bubble("meet at 6") == null && bubble("You have deleted this message") != null);
        longPress(messageList(), bubble("ok"));
        chooseAction(ChatViewController.getInstance(), R.id.action_reply);

        longPress(messageList(), bubble("ok"));
        chooseAction(ChatViewController.getInstance(), R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("his text deleted for Alice", () -> bubble("ok") == null);

        longPress(messageList(), bubble("keep this"));
        chooseAction(ChatViewController.getInstance(), R.id.action_star);
        longPress(messageList(), bubble("keep this"));
        chooseAction(ChatViewController.getInstance(), R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the starred text deleted for Alice", () -> bubble("keep this") == null);
    }
}
