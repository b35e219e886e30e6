package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

/** J1: the voicemail button lists the voicemails the server holds for Alice, newest first. */
public class VoicemailTest extends CallTestBase {

    @Test
    public void voicemailsOfTheServerAreListed() {
        signInForCalls();
        main.findViewById(R.id.abmFabVoiceMail).performClick();
        waitFor("the voicemail screen", VisualVoiceMailFragment::isActive);
        shadowOf(main).clickMenuItem(R.id.action_chat_more);

        RecyclerView list = main.findViewById(R.id.vvmfRvVoiceMails);
        waitFor("two voicemails", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals(BOB, AppController.getInstance().getScheduledEvents().get(0).fromUser);
    }
}
