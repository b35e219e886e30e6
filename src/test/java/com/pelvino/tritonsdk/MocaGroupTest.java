/*
 * Tests group and contact management through Moca. Each operation returns OK synchronously, then
 * the test awaits the matching callback and checks local state through getContactsByGroupId,
 * GroupStore, getBlockedContacts or ContactDatabase. Member counts include the signed-in account:
 * a group created with BOB has two members. Tests that await a second round of a callback clear
 * heard and args first, so only fresh callbacks match.
 */
package com.pelvino.tritonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Groups and contacts as InputFragment, ContactsPickerFragment, BuddyProfileActivity and
 * GroupParticipantsFragment change them, the engine stand-in's server keeping the members.
 */
@RunWith(RobolectricTestRunner.class)
public class MocaGroupTest extends EngineTestBase {

    private static final MOCA_STATUS_CODE OK = MOCA_STATUS_CODE.MOCA_STATUS_OK;

    @Test
    public void groupIsCreatedAndMembersAddedPromotedAndRemoved() {
        Moca moca = signedIn();

        assertEquals(OK, moca.createGroup("Design", new ArrayList<>(Arrays.asList(BOB))));

        // The new group's id is taken from index 2 of the creation callback.
        String gid = (String) await("onCreatedGroup", true)[2];
        // The member list fills after the creation callback, so it is polled until it holds the
        // creator and BOB.
        waitFor(() -> moca.getContactsByGroupId(gid).size() == 2);
        assertEquals(OK, moca.addContactToGroup(gid, CAROL, "Carol", "", ""));
        assertEquals(CAROL, await("onContactAddedToGroup", true)[1]);
        // After the add callback, the count is already 3 without polling.
        assertEquals(3, moca.getContactsByGroupId(gid).size());
        assertEquals(OK, moca.changeGroupRole(gid, BOB, MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR));
        assertEquals(MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR, await("onChangeGroupRole", gid)[2]);
        assertEquals(OK, moca.deleteContactFromGroup(gid, CAROL));
        await("onContactDeletedFromGroup", true);
        assertEquals(2, moca.getContactsByGroupId(gid).size());
        assertEquals(OK, moca.renameGroup(gid, "Design review"));
        assertEquals("Design review", await("onRenamedGroup", true)[2]);
        assertEquals(OK, moca.deleteGroup(gid));
        await("onDeletedGroup", true);
        // Deleting the group removes it from GroupStore.
        assertNull(GroupStore.getInstance().findByGid(gid));
    }

    @Test
    public void memberLeavesAGroupItDoesNotOwn() {
        Moca moca = signedIn();
        EngineStandIn.fromPeer(BOB, 1016, "Climbing", ALICE + "," + CAROL); // MOCA_ADD_GROUP by Bob
        String gid = (String) await("onCreatedGroup", true)[2];
        // BOB created the group with ALICE and CAROL, so it has three members once the list has
        // filled.
        waitFor(() -> moca.getContactsByGroupId(gid).size() == 3);

        // A member who does not own the group is refused at once with OPERATION_FAILED, and no
        // callback is awaited.
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED, moca.renameGroup(gid, "Mine now"));
        assertEquals(OK, moca.exitFromGroup(gid));

        assertEquals(gid, await("onExitedFromGroup", true)[2]);
        assertNull(GroupStore.getInstance().findByGid(gid));
    }

    @Test
    public void adminTurnsHistoryOnDisablesAndMutesAGroup() {
        Moca moca = signedIn();

        // Group "101" is not created here, but GroupStore finds it below, so it must already exist
        // for the signed-in account.
        assertEquals(OK, moca.groupHistory("101", BOB, true));
        assertEquals(BOB, await("onReceivedGroupHistory", "101")[1]);
        assertEquals(OK, moca.setGroupEnable("101", false));
        await("onChangeGroupStatus", "disable");
        // Disabling is stored locally: the stored group's isEnabled is false after the status
        // callback.
        assertTrue(!GroupStore.getInstance().findByGid("101").isEnabled);
        assertEquals(OK, moca.muteGroup("101", true));
        assertEquals("101", await("onGroupMuted", true)[1]);
    }

    @Test
    public void contactIsMutedBlockedAndUnblocked() {
        Moca moca = signedIn();
        assertEquals(OK, moca.muteContact(BOB, true));
        assertEquals(BOB, await("onContactMuted", true)[1]);

        assertEquals(OK, moca.blockContact(BOB));

        await("onContactBlocked", true);
        // The blocked list's first entry is BOB after the block callback.
        assertTrue(moca.getBlockedContacts().get(0).mobileNo.equals(BOB));
        // The view's surface is destroyed at the end so the preview does not stay open past the
        // test.
        assertEquals(OK, moca.unblockContact(BOB));
        await("onContactUnblocked", true);
        assertEquals(0, moca.getBlockedContacts().size());
    }

    @Test
    public void contactsAreSyncedAgainWithTheirPresence() {
        Moca moca = signedIn();
        // CAROL's presence is changed on EngineStandIn's account so the resync has a new value to
        // deliver.
        EngineStandIn.accounts.get(CAROL).presence = "Away";
        // A sync is refused within 15 s of the login or the last sync.
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        // Clearing heard and args drops the callbacks recorded so far, so the await below cannot
        // match the contact list the sign-in produced.
        heard.clear();
        args.clear();

        assertEquals(OK, moca.synchronizeAll(true));

        java.util.List<?> contacts = (java.util.List<?>) await("onContactList")[0];
        for (Object contact : contacts) {
            if (CAROL.equals(((MOCA_CONTACT) contact).mobileNo)) {
                assertEquals("Away", ((MOCA_CONTACT) contact).presence);
            }
        }
        // DAVE's presence reaches the local ContactDatabase as "Busy" through the same sync.
        assertEquals("Busy", ContactDatabase.getInstance().getContact(DAVE).presence);
    }

    @Test
    public void personalContactIsAddedAndListed() {
        Moca moca = signedIn();
        MocaSettings.PersonalContact contact = new MocaSettings.PersonalContact();
        contact.displayName = "Plumber";
        // A PhoneInfo is built from a label and a number.
        contact.numbers.add(new MocaSettings.PhoneInfo("Work", "+15550123"));

        assertEquals(OK, moca.addPersonalContact(contact));

        java.util.List<?> contacts = (java.util.List<?>) await("onPersonalContacts", true)[1];
        MocaSettings.PersonalContact listed = (MocaSettings.PersonalContact) contacts.get(0);
        // The name travels in Base64; the app decodes it (AppController.setPersonalContacts).
        assertEquals("UGx1bWJlcg==", listed.displayName);
        assertEquals("+15550123", listed.numbers.get(0).number);
    }
}
