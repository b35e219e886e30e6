/*
 * Works on group "101". It reads membership directly from Moca's group contacts, and reads the
 * app's view of the group through AppController and a newly built BuddyProfileActivity. Each
 * profile visit calls showScreen and then builds a new activity, so the member menu and the rename
 * always work on a profile built after the last change. Popup rows are found by their visible
 * text: find searches the view tree depth-first, and clickMenuRow climbs from the matching text to
 * an ancestor that can be clicked.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvino.triton.subtitlecollapingtoolbar.CollapsingToolbarLayout;
import com.pelvino.tritonsdk.MOCA_GROUP_CONTACT;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The owner of a group adds a member from the group's profile (headed by the group's name, the picker), turns his group
 * history on and removes him again from the member's menu; each reaches the server (the engine
 * stand-in). Renamed from the
 * profile's edit menu, the group goes by its new name in the app.
 */
public class GroupMembersTest extends AppTestBase {

    /**
     * Returns the mobile numbers of the group's contacts in the order Moca gives them. The test
     * waits on this list for Dave to be added and later removed.
     */
    static List<String> members(String groupId) {
        List<String> ids = new ArrayList<>();
        for (MOCA_GROUP_CONTACT member : Moca.instance().getContactsByGroupId(groupId)) {
            ids.add(member.mobileNo);
        }
        return ids;
    }

    /**
     * The activity is built with ContactsTest.started and then idled for 500 ms, so its member
     * list and title are filled in before the caller reads them.
     */
    private BuddyProfileActivity openGroupProfile() {
        // The group as its chat's "info" hands it on.
        main.showScreen(ChatHelper.ScreenType.BuddyProfile, AppController.getInstance().getOrCreateContact("", "Project team", "101"));
        BuddyProfileActivity profile = Robolectric.buildActivity(BuddyProfileActivity.class, ContactsTest.started(BuddyProfileActivity.class)).setup().get();
        idle(500);
        return profile;
    }

    /** Opens the menu of a member on the group's profile. */
    private void openMemberMenu(String member) {
        // Every row whose number matches is clicked, because the loop does not stop at the first
        // match.
        ListView party = openGroupProfile().findViewById(R.id.bpfLvParty);
        for (int i = 0; i < party.getAdapter().getCount(); i++) {
            if (member.equals(((ChatHelper.Contact) party.getAdapter().getItem(i)).mobileNo)) {
                party.performItemClick(null, i, i);
            }
        }
    }

    /** Clicks the row of the shown popup menu that carries this text. */
    static void clickMenuRow(String text) {
        Dialog menu = ShadowDialog.getLatestDialog();
        View row = find(menu.getWindow().getDecorView(), text);
        // The matched text view usually sits inside the clickable row. Climbing parents until one
        // has a click listener reaches that row.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void ownerAddsAndRemovesAMemberAndRenamesTheGroup() {
        signIn();
        waitFor("Alice's group", () -> AppController.getInstance().findGroup("101") != null);

        BuddyProfileActivity profile = openGroupProfile();
        assertEquals("Project team", String.valueOf(profile.<CollapsingToolbarLayout>findViewById(R.id.bpfCollapseToolbarLayout).getTitle()));
        ListView party = profile.findViewById(R.id.bpfLvParty);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < party.getAdapter().getCount(); i++) {
            names.add(((ChatHelper.Contact) party.getAdapter().getItem(i)).displayName);
        }
        // Names are collected in adapter order, so the assertion also fixes the order: Bob, Carol,
        // then her own entry as You.
        assertEquals("her own entry once, as You", Arrays.asList("Bob", "Carol", "You"), names);
        profile.findViewById(R.id.bpfTvPartyAdd).performClick();
        waitFor("the contacts picker", ContactsPickerFragment::isPickerShowing);
        ListView picker = main.findViewById(R.id.cpfListView);
        for (int i = 0; i < picker.getAdapter().getCount(); i++) {
            if (DAVE.equals(((ChatHelper.Contact) picker.getAdapter().getItem(i)).mobileNo)) {
                picker.performItemClick(null, i, i);
            }
        }
        // OK sends the picked contacts. Dave's arrival is then checked in Moca's group contacts
        // rather than on screen.
        main.findViewById(R.id.cpfIbOK).performClick();
        waitFor("Dave in the group", () -> members("101").contains(DAVE));

        openMemberMenu(DAVE);
        clickMenuRow("Group history on");
        // The wait succeeds only once Dave's own group contact in Moca has historyOn set.
        waitFor("Dave's group history on", () -> Moca.instance().getContactsByGroupId("101").stream().anyMatch(m -> DAVE.equals(m.mobileNo) && m.historyOn));

        openMemberMenu(DAVE);
        // After history is switched on, the member menu must no longer offer "Group history on".
        // find returning null confirms this.
        assertNull("Group history on is offered again", find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Group history on"));
        clickMenuRow("Remove Dave");
        waitFor("Dave out of the group", () -> !members("101").contains(DAVE));

        // The rename goes through the profile's options menu, which opens InputFragment. The new
        // name is read back from AppController's group.
        openGroupProfile().onOptionsItemSelected(new RoboMenuItem(R.id.action_buddy_edit_group_name));
        waitFor("the name input", () -> InputFragment.getInstance() != null && InputFragment.getInstance().isCurrentlyActive());
        ((EditText) main.findViewById(R.id.inputfEtInputText)).setText("Project crew");
        main.findViewById(R.id.inputfBtnOK).performClick();
        waitFor("the group's new name", () -> "Project crew".equals(AppController.getInstance().findGroup("101").groupName));

        // From the group's chat, its profile's search icon lists the members; Back returns to the profile, then to the chat.
        main.openChat(AppController.toGroupKey("101"));
        openGroupProfile().findViewById(R.id.bpfIvSearchParticipant).performClick();
        waitFor("the members", () -> MainActivity.currentScreen == ChatHelper.ScreenType.GroupParticipants);
        main.onBackPressed();
        // A new profile activity is built to receive the second Back, the one after returning from
        // the members list.
        Robolectric.buildActivity(BuddyProfileActivity.class, ContactsTest.started(BuddyProfileActivity.class)).setup().get().onBackPressed();
        waitFor("the group's chat", () -> ChatViewController.isChatActive() && ChatViewController.isCurrentChat("", "101"));
    }
}
