package com.pelvino.tritonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        DatabaseManager database = new DatabaseManager();
        assertTrue(database.openDatabase(RuntimeEnvironment.getApplication(), "key", null));
        database.upgradeDatabase();
        MocaCommon.UserProfile profile = new MocaCommon.UserProfile();
        profile.userId = "me@acme.example";
        database.switchUser(profile);

        MessageStore.getInstance().insertMessage(false, record("m1", "bob@acme.example", "hi bob", 1000, MOCA_DIRECTION_STATUS.Sent), true);
        MessageStore.getInstance().insertMessage(false, record("m2", "bob@acme.example", "later", 2000, MOCA_DIRECTION_STATUS.Queued), true);
        MessageStore.getInstance().insertMessage(false, record("m3", "eve@acme.example", "hi eve", 1500, MOCA_DIRECTION_STATUS.Sent), true);

        List<DB_Common.ImRecord> bob = MessageStore.getInstance().getContactMessages("bob@acme.example", 10);
        assertEquals(2, bob.size());
        DB_Common.ImRecord first = MessageStore.getInstance().getMessageByImId("m1");
        assertEquals("hi bob", first.message);
        assertEquals(MOCA_DIRECTION_STATUS.Sent, first.status);

        List<DB_Common.ImRecord> queued = MessageStore.getInstance().getQueuedMessages();
        assertEquals(1, queued.size());
        assertEquals("m2", queued.get(0).imId);
    }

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
