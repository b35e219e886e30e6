/*
 * Picks the main menu's invite item and checks what the app starts: a chooser whose wrapped
 * ACTION_SEND intent carries text containing the app's package name.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * "Invite a friend" from the main menu hands a text with the app's store link to the share
 * sheet.
 */
public class InviteFriendTest extends AppTestBase {

    @Test
    public void inviteGoesToTheShareSheet() {
        signIn();
        shadowOf(main).clickMenuItem(R.id.action_invite_a_friend);

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Started activities are taken from the queue in order until the first chooser. If none is
        // found, chooser ends as null and the next read fails the test.
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(RuntimeEnvironment.getApplication().getPackageName()));
    }
}
