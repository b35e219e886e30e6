/*
 * Opens the voicemail screen from the call screen's button and acts on the rows through each row's
 * popup menu. It plays Bob's voicemail, toggles it back to unread, and deletes the other one.
 * Bob's voicemail is read as entry 0 of AppController's scheduled events. The test waits on that
 * entry's flags and on the adapter count because each action completes asynchronously.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The voicemail button lists the voicemails the server holds for Alice, newest first; from a
 * row's menu she plays Bob's (which marks it read), marks it unread again and deletes the other.
 */
public class VoicemailTest extends CallTestBase {

    @Test
    public void voicemailsOfTheServerAreListedPlayedMarkedAndDeleted() {
        signInForCalls();
        main.findViewById(R.id.abmFabVoiceMail).performClick();
        waitFor("the voicemail screen", VisualVoiceMailFragment::isActive);
        shadowOf(main).clickMenuItem(R.id.action_chat_more);

        RecyclerView list = main.findViewById(R.id.vvmfRvVoiceMails);
        waitFor("two voicemails", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Entry 0 of the scheduled events is taken to be the same voicemail as row 0 of the list,
        // because the list is ordered newest first.
        ChatHelper.VoicemailInfo bobs = AppController.getInstance().getScheduledEvents().get(0);
        assertEquals(BOB, bobs.fromUser);

        // The idle lets the rows be laid out, since rowMenu reaches them through getChildAt.
        idle(200);
        rowMenu(list, 0, R.id.action_voice_mail_play);
        // Playing must set isRead and a media path ending in the messageId plus ".wav".
        // String.valueOf turns a null path into "null", so the wait keeps polling instead of
        // throwing.
        waitFor("Bob's voicemail played and read", () -> bobs.isRead && String.valueOf(bobs.mediaPath).endsWith(bobs.messageId + ".wav"));
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        ShadowAlertDialog.getLatestDialog().dismiss();

        // On a voicemail already marked read, this menu item flips it back to unread.
        rowMenu(list, 0, R.id.action_voice_mail_mark_as_read);
        waitFor("Bob's voicemail unread again", () -> !bobs.isRead);

        rowMenu(list, 1, R.id.action_voice_mail_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the other voicemail deleted", () -> list.getAdapter().getItemCount() == 1);
    }

    /**
     * Clicks the row's more button, then calls the popup's click listener directly with the menu
     * item found by its id. The row index selects a laid-out child view, so the row must be on
     * screen.
     */
    private void rowMenu(RecyclerView list, int row, int item) {
        list.getChildAt(row).findViewById(R.id.vvmliIvMore).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }
}
