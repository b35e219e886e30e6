package com.pelvino.triton;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** D5: Alice hands her call with Bob over to Carol from More Options. */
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
        main.findViewById(R.id.cpfIbOK).performClick();

        waitFor("the call transferring", () -> status().equals("transferring"));
        assertTrue(shownCall().isTransferring);
    }
}
