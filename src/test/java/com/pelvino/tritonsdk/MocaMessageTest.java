/*
 * Tests instant messages between the signed-in account and peers. Sends return OK and write the
 * new id into a StringBuffer. Delivery is then reported through onSentIM with a state string at
 * index 0 and the id at index 2. The local record in MessageStore moves through Sending, Delivered
 * and Read. EngineStandIn.fromPeer injects a peer's request by type number and fields, with
 * message texts passed through StringUtils.compress. EngineStandIn.ims and relayed show what
 * reached the server and the other members.
 */
package com.pelvino.tritonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * IMs as the chat screens send and handle them (ChatViewController, ChatFragment, MessageAdapter,
 * WhiteboardFragment), with a peer of the engine stand-in on the other side. The peer's own
 * client requests are template ids of MocaMessageBuilder.RequestType.
 */
@RunWith(RobolectricTestRunner.class)
public class MocaMessageTest extends EngineTestBase {

    private static final MOCA_STATUS_CODE OK = MOCA_STATUS_CODE.MOCA_STATUS_OK;

    /**
     * Sends to BOB and blocks until delivery is reported, returning the id, for tests that need an
     * already delivered IM.
     */
    private String sendToBob(Moca moca, String text) {
        StringBuffer imId = new StringBuffer();
        assertEquals(OK, moca.sendIM(text, BOB, "", imId));
        await("onSentIM", a -> "delivered".equals(a[0]) && imId.toString().equals(a[2]));
        return imId.toString();
    }

    @Test
    public void sentImIsDeliveredThenReadByThePeer() {
        Moca moca = signedIn();
        StringBuffer imId = new StringBuffer();

        assertEquals(OK, moca.sendIM("see you at 10", BOB, "", imId));

        // The record is read straight after sendIM, before any callback, so it is stored as
        // Sending from the start.
        DB_Common.ImRecord stored = MessageStore.getInstance().getMessageByImId(imId.toString());
        assertEquals(BOB, stored.mobileno);
        assertEquals(MOCA_DIRECTION_STATUS.Sending, stored.status);
        await("onSentIM", a -> "delivered".equals(a[0]) && imId.toString().equals(a[2]));
        assertEquals(MOCA_DIRECTION_STATUS.Delivered, MessageStore.getInstance().getMessageByImId(imId.toString()).status);
        EngineStandIn.fromPeer(BOB, 1090, imId.toString(), ALICE); // MOCA_IM_READ
        assertEquals(BOB, await("onReceivedIMRead", imId.toString())[1]);
        assertEquals(MOCA_DIRECTION_STATUS.Read, MessageStore.getInstance().getMessageByImId(imId.toString()).status);
    }

    @Test
    public void peersImIsStoredShownAndMarkedRead() {
        Moca moca = signedIn();

        // The text goes in compressed, and the callback's MOCA_IM at index 2 carries it back as
        // plain text.
        EngineStandIn.fromPeer(BOB, 1035, "im-b1", "", ALICE, StringUtils.compress(true, "lunch?"), "", ""); // MOCA_SEND_IM_TO_USER

        MOCA_IM im = (MOCA_IM) await("onReceivedIM", BOB)[2];
        assertEquals("lunch?", im.message);
        // The incoming IM is stored locally and flagged as received.
        assertTrue(MessageStore.getInstance().getMessageByImId("im-b1").isReceived);
        EngineStandIn.fromPeer(BOB, 1038, ALICE, "true"); // MOCA_SEND_IM_TYPING
        assertEquals(BOB, await("onReceiveIMTypingStatus", true)[1]);
        assertEquals(OK, moca.markIMsAsRead(BOB));
        await("onReceivedIMsRead", BOB);
        // The read mark is checked on EngineStandIn's record of the IM, so it must have reached
        // the server side.
        assertEquals("3", EngineStandIn.ims.get("im-b1").get("state"));
    }

    @Test
    public void imsSentWhileSignedOutArriveAtTheNextLogin() {
        Moca moca = signedIn();
        // Both IMs are sent while the account is deactivated, one to ALICE directly and one to
        // group "101". heard and args are cleared so only deliveries after the next login can
        // match.
        moca.deactivate();
        EngineStandIn.fromPeer(BOB, 1035, "im-away", "", ALICE, StringUtils.compress(true, "missed you"), "", "");
        EngineStandIn.fromPeer(CAROL, 1089, "im-away-g", "101", StringUtils.compress(true, "see the notes"), "", "");
        heard.clear();
        args.clear();

        assertEquals(OK, moca.switchUser(ALICE));

        assertEquals("missed you", ((MOCA_IM) await("onReceivedIM", BOB)[2]).message);
        assertEquals("see the notes", ((MOCA_IM) await("onReceivedGroupIM", "101")[2]).message);
    }

    @Test
    public void ownImIsEditedThenRecalled() {
        Moca moca = signedIn();
        String imId = sendToBob(moca, "meet at 10");

        assertEquals(OK, moca.editIM("meet at 11", BOB, imId));
        await("onSentIM", a -> "edited".equals(a[0]) && imId.equals(a[2]));
        // The server keeps the edited text compressed, so it is decompressed before comparing.
        assertEquals("meet at 11", StringUtils.decompress(EngineStandIn.ims.get(imId).get("text")));
        assertEquals(OK, moca.recallIM("", BOB, imId));

        assertEquals(ALICE, await("onReceivedRecallIM", imId)[1]);
        // Recalling a one-to-one IM keeps the local row, since it is still found, and flags it
        // with mark4Delete.
        assertTrue(MessageStore.getInstance().getMessageByImId(imId).mark4Delete);
        // A group IM is deleted for everyone: the server drops its text and every member hears of it
        StringBuffer groupImId = new StringBuffer();
        assertEquals(OK, moca.sendGroupIM("plan v2 attached", "101", "", groupImId));
        await("onSentGroupIM", a -> "delivered".equals(a[0]) && groupImId.toString().equals(a[2]));
        // A group IM is recalled by passing the group id and the sender ALICE.
        assertEquals(OK, moca.recallIM("101", ALICE, groupImId.toString()));
        await("onReceivedGroupDeleteIM", true);
        assertEquals("", EngineStandIn.ims.get(groupImId.toString()).get("text"));
        // BOB's relayed traffic must contain the exact deleteim XML with success status, IM id,
        // sender and group id.
        assertTrue(EngineStandIn.relayed.get(BOB).contains("<deleteim><status>success</status><imid>" + groupImId + "</imid><fromuser>" + ALICE
                + "</fromuser><groupid>101</groupid></deleteim>"));
    }

    @Test
    public void imIsDeletedAndTheConversationCleared() {
        Moca moca = signedIn();
        String first = sendToBob(moca, "one");
        sendToBob(moca, "two");

        // Deleting by id removes the local row, so the lookup then returns null.
        assertEquals(OK, moca.deleteMessageByImId(first));
        assertEquals(true, await("onReceivedDeleteIM", true)[0]);
        assertNull(MessageStore.getInstance().getMessageByImId(first));
        assertEquals(OK, moca.deleteMessageByContactNo(BOB, true));

        await("onDeleteIMByContact", true);
        // -1 is passed as the limit, and no rows remain for BOB after clearing the conversation.
        assertEquals(0, MessageStore.getInstance().getContactMessages(BOB, -1).size());
    }

    @Test
    public void imIsStarredAndAGroupImLiked() {
        Moca moca = signedIn();
        String imId = sendToBob(moca, "good news");
        StringBuffer groupImId = new StringBuffer();
        assertEquals(OK, moca.sendGroupIM("agenda attached", "101", "", groupImId));

        assertEquals(OK, moca.setStarMessage(imId));
        assertEquals(imId, await("onStarIM", true)[1]);
        // Starring is reflected on the local record's isStarred flag.
        assertTrue(MessageStore.getInstance().getMessageByImId(imId).isStarred);
        await("onSentGroupIM", a -> "delivered".equals(a[0]) && groupImId.toString().equals(a[2]));
        // The like is sent only after the group IM is reported delivered.
        assertEquals(OK, moca.makeIMAsLike(groupImId.toString(), "101", true));
        Object[] likes = await("onReceivedLikeDislikeInfo", false);
        assertEquals(groupImId.toString(), likes[1]);
        // The like callback carries the IM id at index 1 and a list of likers at index 4, with
        // ALICE first.
        assertEquals(ALICE, ((List<?>) likes[4]).get(0));
    }

    @Test
    public void membersTypingAndGroupImArrive() {
        signedIn();

        EngineStandIn.fromPeer(CAROL, 1039, "101", "true"); // MOCA_GROUP_IM_TYPING
        assertEquals("101", await("onReceiveIMGroupTypingStatus", true)[2]);
        EngineStandIn.fromPeer(CAROL, 1089, "im-c1", "101", StringUtils.compress(true, "thanks"), "", ""); // MOCA_SEND_IM_TO_GROUP
        assertEquals("thanks", ((MOCA_IM) await("onReceivedGroupIM", "101")[2]).message);
    }

    @Test
    public void whiteboardShapesGoToThePeerAndComeBack() {
        Moca moca = signedIn();
        StringBuffer wbId = new StringBuffer();
        // startWb writes the whiteboard id into the buffer; the peer's shape below is then
        // received under that id.
        assertEquals(OK, moca.startWb(BOB, wbId));
        StringBuffer shapeId = new StringBuffer();

        assertEquals(OK, moca.sendWbIM(wbId.toString(), "<shape>line</shape>", shapeId));

        EngineStandIn.fromPeer(BOB, 1116, "wb-b1", ALICE, "<shape>circle</shape>"); // MOCA_SEND_WBIM_TO_USER
        Object[] wb = await("onReceivedWBIM", wbId.toString());
        assertEquals(BOB, wb[1]);
        // The peer's shape comes through unchanged as the message of the MOCA_IM at index 3.
        assertEquals("<shape>circle</shape>", ((MOCA_IM) wb[3]).message);
    }
}
