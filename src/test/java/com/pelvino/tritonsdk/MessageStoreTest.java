/*
 * Runs under Robolectric against the message store the SDK opens for a user. Each test first opens
 * a database with DatabaseManager, upgrades it and switches to a user profile. It then inserts
 * ImRecords through MessageStore.insertMessage and checks what the store's queries return. The
 * record helper builds a text record with an empty group id and tag, and tests that need another
 * type or flag set it afterwards. The last test switches user before the database is open and
 * expects a reload to drop what was inserted.
 */
package com.pelvino.tritonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The message store as the SDK opens it for a user: what is inserted comes back by its queries. */
@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

    @Test
    public void insertedMessagesComeBackByPeerAndQueuedOnesAreFoundForResend() {
        openStore();

        // Two records go to one peer with different statuses and one goes to another peer, so the
        // per-peer query and the queued query each have a row they must leave out.
        MessageStore.getInstance().insertMessage(false, record("s1", "zed@store.example", "hi bob", 1000, MOCA_DIRECTION_STATUS.Sent), true);
        MessageStore.getInstance().insertMessage(false, record("s2", "zed@store.example", "later", 2000, MOCA_DIRECTION_STATUS.Queued), true);
        MessageStore.getInstance().insertMessage(false, record("s3", "yan@store.example", "hi eve", 1500, MOCA_DIRECTION_STATUS.Sent), true);

        // The limit of 10 is above the two rows for this peer, so the count of 2 shows that the
        // other peer's row is excluded and not cut off by the limit.
        List<DB_Common.ImRecord> bob = MessageStore.getInstance().getContactMessages("zed@store.example", 10);
        assertEquals(2, bob.size());
        DB_Common.ImRecord first = MessageStore.getInstance().getMessageByImId("s1");
        assertEquals("hi bob", first.message);
        assertEquals(MOCA_DIRECTION_STATUS.Sent, first.status);

        // Only s2 was inserted as Queued, so the resend query must list it and neither of the Sent
        // records.
        List<String> queued = new ArrayList<>();
        for (DB_Common.ImRecord record : MessageStore.getInstance().getQueuedMessages()) {
            queued.add(record.imId);
        }
        assertTrue(queued.contains("s2"));
        assertFalse(queued.contains("s1") || queued.contains("s3"));
    }

    @Test
    public void aMessageDeliveredTwiceIsStoredOnce() {
        openStore();

        // The same imId is inserted twice with identical fields, and the per-peer query must still
        // count one row.
        MessageStore.getInstance().insertMessage(false, record("im-p1", "pat@store.example", "hello", 1000, MOCA_DIRECTION_STATUS.Received), true);
        MessageStore.getInstance().insertMessage(false, record("im-p1", "pat@store.example", "hello", 1000, MOCA_DIRECTION_STATUS.Received), true);
        assertEquals(1, MessageStore.getInstance().getContactMessages("pat@store.example", 10).size());

        List<MOCA_IM> recent = new ArrayList<>();
        // The stored record is wrapped as a MOCA_IM and synced into MessageStore2, which must also
        // end up holding exactly one message for the peer.
        recent.add(new MOCA_IM(MessageStore.getInstance().getMessageByImId("im-p1"), true));
        MessageStore2.getInstance().syncRecentMessages("pat@store.example", recent);
        assertEquals(1, MessageStore2.getInstance().countMessages("t", "contact", "pat@store.example"));
    }

    @Test
    public void unreadIdsOfAChatAreFilteredByTextOrMedia() {
        openStore();
        DB_Common.ImRecord text = record("t1", "kim@store.example", "hello", 1000, MOCA_DIRECTION_STATUS.Received);
        DB_Common.ImRecord picture = record("p1", "kim@store.example", "photo.jpg", 2000, MOCA_DIRECTION_STATUS.Received);
        // The two records differ only in imType and text, so the split below depends on the type
        // and not on the "photo.jpg" text.
        picture.imType = MOCA_IM_TYPE.Picture;
        for (DB_Common.ImRecord received : new DB_Common.ImRecord[]{text, picture}) {
            // Both are flagged as received with a Received local status before insertion, matching
            // an incoming message.
            received.isReceived = true;
            received.localStatus = MOCA_DIRECTION_STATUS.Received;
            MessageStore.getInstance().insertMessage(false, received, true);
        }

        // Asking for "text" returns only t1 and asking for "media" returns only the Picture record
        // p1.
        assertEquals(List.of("t1"), MessageStore.getInstance().getImIds(false, "text", "kim@store.example"));
        assertEquals(List.of("p1"), MessageStore.getInstance().getImIds(false, "media", "kim@store.example"));
    }

    @Test
    public void aUserSwitchedToBeforeTheDatabaseOpensHasTheStoresOnceItIsOpen() {
        DatabaseManager database = new DatabaseManager();
        MocaCommon.UserProfile profile = new MocaCommon.UserProfile();
        profile.userId = "early@acme.example";
        // switchUser is called once before openDatabase and again after the upgrade, and the store
        // must be usable after the second call.
        database.switchUser(profile);
        assertTrue(database.openDatabase(RuntimeEnvironment.getApplication(), "key", null));
        database.upgradeDatabase();
        database.switchUser(profile);

        MessageStore.getInstance().insertMessage(false, record("e1", "lee@store.example", "hi lee", 1000, MOCA_DIRECTION_STATUS.Sent), true);
        assertEquals(1, MessageStore.getInstance().getContactMessages("lee@store.example", 10).size());
        // After reload the row inserted for lee is no longer returned.
        database.reload();
        assertEquals(0, MessageStore.getInstance().getContactMessages("lee@store.example", 10).size());
    }

    /**
     * Opens, upgrades and switches user in that order, and asserts that the open succeeded, so
     * later store calls run against an open database.
     */
    private static void openStore() {
        DatabaseManager database = new DatabaseManager();
        assertTrue(database.openDatabase(RuntimeEnvironment.getApplication(), "key", null));
        database.upgradeDatabase();
        MocaCommon.UserProfile profile = new MocaCommon.UserProfile();
        profile.userId = "me@acme.example";
        database.switchUser(profile);
    }

    /**
     * Fills only the fields the tests query by, using a Text type and empty gid and imTag, and
     * leaves every other field at its default.
     */
    private static DB_Common.ImRecord record(String id, String peer, String text, long time, MOCA_DIRECTION_STATUS status) {
        DB_Common.ImRecord record = new DB_Common.ImRecord();
        record.imId = id;
        record.mobileno = peer;
        record.gid = "";
        record.message = text;
        record.imType = MOCA_IM_TYPE.Text;
        record.time = time;
        record.status = status;
        record.imTag = "";
        return record;
    }
}
