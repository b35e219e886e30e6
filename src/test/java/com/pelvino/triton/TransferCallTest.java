/*
 * Connects an audio call with Bob and transfers it to Carol through More Options. It checks that
 * the contact picker offers only user-id keys and that the shown call ends up marked as
 * transferring.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;

/** Alice hands her call with Bob over to Carol from More Options, picked among her contacts only. */
public class TransferCallTest extends CallTestBase {

    @Test
    public void callIsTransferredToAnotherContact() {
        signInForCalls();
        main.findViewById(R.id.abmFabAudio).performClick();
        pick(BOB);
        waitFor("the call connected", () -> status().equals("connected"));

        pause();
        moreOption("Call Transfer");
        pick(CAROL);
        ListView picker = main.findViewById(R.id.cpfListView);
        // Every picker entry must have a key that is empty or contains "@". Any other key fails
        // the test and names itself in the message.
        for (int i = 0; i < picker.getAdapter().getCount(); i++) {
            String key = ((ChatHelper.Contact) picker.getAdapter().getItem(i)).mobileNo;
            assertTrue(key + " is no user id", key.isEmpty() || key.contains("@"));
        }
        main.findViewById(R.id.cpfIbOK).performClick();

        waitFor("the call transferring", () -> status().equals("transferring"));
        assertTrue(shownCall().isTransferring);
    }
}
