package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * In a call with Bob, Alice opens his chat and taps its call button, then cancels the prompt: only
 * the call set up for the prompt ends, not the call she is in (a call placed directly is no
 * pre-call).
 */
public class ChatCallPromptTest extends CallTestBase {

    @Test
    public void cancellingTheChatsCallPromptKeepsTheCallGoing() {
        signInForCalls();
        main.findViewById(R.id.abmFabAudio).performClick();
        pick(BOB);
        waitFor("the call connected", () -> status().equals("connected"));
        String callId = shownCall().callId;

        main.openChat(BOB);
        waitFor("Bob's chat", () -> ChatViewController.isCurrentChat(BOB, "") && main.findViewById(R.id.cvfEtChatText) != null);
        shadowOf(main).clickMenuItem(R.id.action_call);
        waitFor("the call prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the prompt's call dropped", () -> AppController.getInstance().getActiveCallIds().size() == 1);

        assertEquals(callId, AppController.getInstance().getActiveCallIds().get(0));
        assertTrue(EngineStandIn.callKnown(callId));
    }
}
