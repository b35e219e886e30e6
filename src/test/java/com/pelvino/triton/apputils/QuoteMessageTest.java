/*
 * Round-trips quoted replies. QuoteMessage.toXml, wrapped in an ImMessage of kind CopyQuote, is
 * parsed by an incoming ChatMessage that must restore every quote field. The file also reads older
 * layouts, meaning the app-name prefix with a plain-text block and camel-case tags, and it rejects
 * an IM message that has no quote. setUp sets the app name, preferences and context before
 * parsing, because the prefix is built from the app name.
 */
package com.pelvino.triton.apputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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

/** A quote as ChatViewController sends it, and as the receiving chat reads it back. */
@RunWith(RobolectricTestRunner.class)
public class QuoteMessageTest {

    @Before
    public void setUp() {
        MainActivity.setAppName("Triton", false);
        AppPrefs.initPrefs(RuntimeEnvironment.getApplication());
        AppUtils.setAppContext(RuntimeEnvironment.getApplication());
    }

    /** What the receiving side makes of a chat text. */
    private static ChatMessage received(String text) {
        ChatMessage m = new ChatMessage();
        m.isMine = false;
        m.text = text;
        m.parseBody();
        return m;
    }

    @Test
    public void sentQuoteArrivesWithTheQuotedMessageAndTheAnswer() {
        QuoteMessage quote = new QuoteMessage();
        quote.qid = "m1";
        quote.qmsg = "lunch?";
        quote.uname = "Bob";
        quote.uid = "bob@acme.example";
        // An empty gid is sent along with the quote but is not checked on arrival.
        quote.gid = "";
        quote.time = 1700000000L;
        quote.rmsg = "yes";
        // The wire text is the whole sent message, so the receiver has to find the quote inside
        // the IM envelope.
        String wire = new ChatHelper.ImMessage(QuoteMessage.toXml(quote), 0, MessageKind.CopyQuote).toXml();

        ChatMessage m = received(wire);
        assertEquals(MessageType.CopyQuote, m.type);
        assertEquals("m1", m.quote.qid);
        assertEquals("lunch?", m.quote.qmsg);
        assertEquals("Bob", m.quote.uname);
        assertEquals("bob@acme.example", m.quote.uid);
        assertEquals(1700000000L, m.quote.time);
        // The long time, 1700000000, comes back unchanged.
        assertEquals("yes", m.quote.rmsg);
        // the chat list shows the answer, not the quoted text
        assertEquals("yes", m.getSummaryText());
    }

    /** Older clients' quotes: the prefix with an untagged block, and camel-case tags. */
    @Test
    public void olderQuoteLayoutsAreRead() {
        String prefix = "[" + MainActivity.getAppNameVariant(1) + "_app_copy_quote]";
        // In the untagged layout the block holds the quoted text, a line break, then the name and
        // time run together. Here "Bob1700000000" splits into "Bob" and 1700000000, and the text
        // after the block is the answer.
        ChatMessage untagged = received(prefix + "<quote>lunch?\nBob1700000000</quote>yes");
        assertEquals(MessageType.CopyQuote, untagged.type);
        assertEquals("lunch?", untagged.quote.qmsg);
        assertEquals("Bob", untagged.quote.uname);
        assertEquals(1700000000L, untagged.quote.time);
        assertEquals("yes", untagged.quote.rmsg);

        QuoteMessage camel = QuoteMessage.parse(prefix
                + "<quote><qMsg></qMsg><user>Bob</user><time>5</time><rMsg>there</rMsg></quote>");
        // An empty qMsg is read as "Location Share", while the user and rMsg tags fill uname and
        // rmsg.
        assertEquals("Location Share", camel.qmsg);
        assertEquals("Bob", camel.uname);
        assertEquals("there", camel.rmsg);

        // A plain CDATA message has no quote block, so isQuote is false.
        assertFalse(QuoteMessage.isQuote("<im><msg><![CDATA[no quote]]></msg></im>"));
    }
}
