/*
 * Round-trips replies. buildReplyXml builds the reply block from a quoted ChatMessage and the
 * answer, ImMessage of kind Reply produces the wire text, and an incoming ChatMessage parses it
 * into m.reply. An edit is rebuilt with buildXml from the parsed reply and must keep the quoted
 * message's id, author and time.
 */
package com.pelvino.triton.apputils;

import static org.junit.Assert.assertEquals;

import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.ChatHelper.ChatMessage;
import com.pelvino.triton.ChatHelper.MessageKind;
import com.pelvino.triton.ChatHelper.MessageType;
import com.pelvino.triton.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A reply to a message as ChatViewController sends it (and edits it), and as the receiver reads it. */
@RunWith(RobolectricTestRunner.class)
public class ReplyMessageTest {

    @Before
    public void setUp() {
        MainActivity.setAppName("Triton", false);
        AppPrefs.initPrefs(RuntimeEnvironment.getApplication());
        // accountInfo is shared static state, and its number becomes the reply's toId, as the toId
        // assertion shows.
        MainActivity.accountInfo.mobileNo = "alice@acme.example";
        MainActivity.accountInfo.displayName = "Alice";
    }

    private static String wire(String replyXml) {
        return new ChatHelper.ImMessage(replyXml, 0, MessageKind.Reply).toXml();
    }

    private static ChatMessage received(String text) {
        ChatMessage m = new ChatMessage();
        m.isMine = false;
        m.text = text;
        m.parseBody();
        return m;
    }

    @Test
    public void replyArrivesWithTheMessageItAnswersAndAnEditKeepsIt() {
        ChatMessage quoted = new ChatMessage();
        quoted.id = "m1";
        quoted.isMine = false;
        quoted.senderNumber = "bob@acme.example";
        quoted.senderName = "Bob";
        // The quoted time is in milliseconds. The reply carries 1700000000500 as 1700000000, so
        // the trailing 500 ms are dropped.
        quoted.time = 1700000000500L;

        ChatMessage m = received(wire(ReplyMessage.buildReplyXml(null, quoted, "sure")));
        assertEquals(MessageType.ReplyMessage, m.type);
        assertEquals(ReplyMessage.ReplyType.Reply, m.reply.type);
        assertEquals("sure", m.reply.body);
        assertEquals("m1", m.reply.id);
        assertEquals("bob@acme.example", m.reply.fromId);
        assertEquals("Bob", m.reply.fromName);
        // toId is the local account set in setUp, not anyone taken from the quoted message.
        assertEquals("alice@acme.example", m.reply.toId);
        assertEquals(1700000000L, m.reply.time);
        // The chat list summary shows the answer body.
        assertEquals("sure", m.getSummaryText());

        // editing the sent reply rebuilds it from the parsed one with the new text
        ChatMessage edited = received(wire(ReplyMessage.buildXml(m.reply, "sure, at 1")));
        // Only the body changes, while the id, author and shortened time carry over from m.reply.
        assertEquals("sure, at 1", edited.reply.body);
        assertEquals("m1", edited.reply.id);
        assertEquals("Bob", edited.reply.fromName);
        assertEquals(1700000000L, edited.reply.time);
    }

    /** A reply block naming its author by uid and uname. */
    @Test
    public void uidAndUnameNameTheAuthor() {
        // This block uses uid and uname tags, which map to fromId and fromName, and rmsg maps to
        // body.
        ReplyMessage reply = ReplyMessage.parse(ReplyMessage.REPLY_PREFIX
                + "<reply><id>m1</id><uid>bob@acme.example</uid><uname>Bob</uname><rmsg>ok</rmsg></reply>");
        assertEquals("bob@acme.example", reply.fromId);
        assertEquals("Bob", reply.fromName);
        assertEquals("ok", reply.body);
    }
}
