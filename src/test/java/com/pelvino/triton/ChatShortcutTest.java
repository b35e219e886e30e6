package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelvino.triton.widget.WidgetDialogActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A chat's overflow menu puts a shortcut to the contact on the home screen; the shortcut's
 * card opens that chat.
 */
public class ChatShortcutTest extends ChatTestBase {

    @Test
    public void shortcutFromAChatOpensIt() {
        signIn();
        openChat(BOB);
        ChatViewController.getInstance().onOptionsItemSelected(new RoboMenuItem(R.id.action_chat_more_menu));
        menuEntry("Add shortcut");
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent install = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Bob", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        // The launcher starts the shortcut's intent when it is tapped.
        main.showScreen(ChatHelper.ScreenType.Chats);
        toBackground();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Robolectric.buildActivity(WidgetDialogActivity.class, (Intent) install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).setup();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cpdIvChat).performClick();
        mainController.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).restart().resume();
        waitFor("the chat with Bob", () -> ChatViewController.isChatActive() && ChatViewController.isCurrentChat(BOB, null));
    }
}
