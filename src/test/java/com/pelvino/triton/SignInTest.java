package com.pelvino.triton;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Signing in from the start, behind the unlock: a listed account reaches the Chats tab.
 */
public class SignInTest extends AppTestBase {

    @Test
    public void listedAccountReachesTheChatsTab() {
        signIn();

        assertEquals(ChatHelper.ScreenType.Chats, MainActivity.currentScreen);
        assertEquals(ALICE, MainActivity.accountInfo.mobileNo);
    }
}
