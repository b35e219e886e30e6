/*
 * Round-trips forwarded messages. buildForwardXml wraps an original in a forward block, ImMessage
 * with MessageKind.Forward produces the wire text, and an incoming ChatMessage that parses it must
 * expose the forward and its inner type. setUp fixes the app name before any parsing, because the
 * forward prefix is built from getAppNameVariant(1).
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

/** A message forwarded as ContactsPickerFragment sends it, and as the receiving chat reads it. */
@RunWith(RobolectricTestRunner.class)
public class ForwardMessageTest {

    @Before
    public void setUp() {
        MainActivity.setAppName("Triton", false);
        AppPrefs.initPrefs(RuntimeEnvironment.getApplication());
    }

    private static ChatMessage received(String text) {
        // Models the receiving side: an incoming message (isMine false) whose body is parsed from
        // the raw text.
        ChatMessage m = new ChatMessage();
        m.isMine = false;
        m.text = text;
        m.parseBody();
        return m;
    }

    private static String forwarded(ChatMessage original) {
        // Wraps the forward block as a full sent chat message, so parsing goes through the whole
        // wire format.
        return new ChatHelper.ImMessage(ForwardMessage.buildForwardXml(original), 0, MessageKind.Forward).toXml();
    }

    @Test
    public void forwardedTextAndLocationArriveWithTheirContent() {
        ChatMessage text = new ChatMessage();
        text.text = "meet at the gate";
        ChatMessage m = received(forwarded(text));
        assertEquals(MessageType.ForwardMessage, m.type);
        // The outer message is typed ForwardMessage, while m.forward keeps the original's type,
        // and the summary shows the forwarded text itself.
        assertEquals(MessageType.Msg, m.forward.type);
        assertEquals("meet at the gate", m.getSummaryText());

        ChatMessage place = new ChatMessage();
        place.type = MessageType.ShareLocation;
        place.location = new LocationInfo(52.52, 13.405);
        m = received(forwarded(place));
        assertEquals(MessageType.ShareLocation, m.forward.type);
        // what the chat screen draws from it
        LocationInfo shown = LocationInfo.parseLocation(true, m.forward.msg);
        // With a 1e-9 tolerance, the coordinates 52.52 and 13.405 must come back as written, not
        // rounded.
        assertEquals(52.52, shown.latitude, 1e-9);
        assertEquals(13.405, shown.longitude, 1e-9);
    }

    /** An older client's forward: the prefix, then the block, then the forwarded text after it. */
    @Test
    public void textAfterTheForwardBlockIsTheForwardedText() {
        // The prefix comes from the app name set in setUp, as a client with the same app name
        // would send it.
        String prefix = "[" + MainActivity.getAppNameVariant(1) + "_app_forward]";
        ChatMessage m = received(prefix + "<forward><type>Msg</type></forward>hello");
        // In this layout the parsed type is the inner Msg rather than ForwardMessage, and the text
        // is only what follows the block.
        assertEquals(MessageType.Msg, m.type);
        assertEquals("hello", m.text);
    }
}
