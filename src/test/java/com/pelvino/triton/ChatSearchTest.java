package com.pelvino.triton;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;

import com.pelvino.triton.dialog.PopupMenu2;
import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Alice searches her chat with Bob from the chat's menu (types the term, taps the arrow); the
 * list keeps the message that matches and drops the one that does not; Back leaves the search (the
 * chat keeps its messages, so Clear chat empties it), then the chat.
 */
public class ChatSearchTest extends ChatTestBase {

    private static SearchView searchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = searchView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void searchShowsTheMatchingMessage() {
        signIn();
        EngineStandIn.fromPeer(BOB, 1035, "im-b11a", "", ALICE, "apples are ready", "", "");
        EngineStandIn.fromPeer(BOB, 1035, "im-b11b", "", ALICE, "bananas too", "", "");
        openChat(BOB);
        waitFor("Bob's messages", () -> bubble("apples are ready") != null && bubble("bananas too") != null);

        ChatViewController.getInstance().onMenuAction(0, true, new PopupMenu2.MenuItem2("search", -1, "Search"));
        idle(300);
        SearchView search = searchView(main.getWindow().getDecorView());
        search.setQuery("banana", false);
        // the down arrow MainActivity adds at the end of the search bar runs the search
        ViewGroup bar = (ViewGroup) search.getChildAt(0);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        waitFor("the match", () -> bubble("bananas too") != null && bubble("apples are ready") == null);

        // Back leaves the search (the bar closes, the chat shows all its messages again), then the chat
        main.onBackPressed();
        waitFor("the whole chat", () -> search.isIconified() && bubble("apples are ready") != null && bubble("bananas too") != null);
        waitFor("the chat's messages kept", () -> AppController.getInstance().findChat(BOB).messages.size() == 2);
        // Clear chat acts on them
        ChatViewController.getInstance().onMenuAction(0, true, new PopupMenu2.MenuItem2("clear chat", -1, "Clear chat"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the chat cleared", () -> bubble("apples are ready") == null && AppController.getInstance().findChat(BOB) == null);
        main.onBackPressed();
        waitFor("the chat list", ChatsFragment::isActive);
    }
}
