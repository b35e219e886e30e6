package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvino.triton.ChatHelper.ChatMessage;
import com.pelvino.triton.ChatHelper.Conversation;
import com.pelvino.triton.ChatHelper.ImMessage;
import com.pelvino.triton.ChatHelper.MessageKind;
import com.pelvino.triton.ChatHelper.MessageStatus;
import com.pelvino.triton.ChatHelper.MessageType;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.tritonsdk.MOCA_DIRECTION_STATUS;
import com.pelvino.tritonsdk.MOCA_IM;
import com.pelvino.tritonsdk.MocaSettings;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the chat models the chat list and the chat screen show. */
@RunWith(RobolectricTestRunner.class)
public class ChatHelperTest {

    private static final long DAY = 86400000L;

    @Before
    public void setUp() {
        MainActivity.setAppName("Triton", false);
        AppPrefs.initPrefs(RuntimeEnvironment.getApplication());
    }

    private static ChatMessage message(String id, long time) {
        ChatMessage m = new ChatMessage();
        m.id = id;
        m.time = time;
        return m;
    }

    private static List<String> ids(List<ChatMessage> list) {
        List<String> ids = new ArrayList<>();
        for (ChatMessage m : list)
            ids.add(m.id);
        return ids;
    }

    /** The chat screen sorts oldest first, starred messages newest first; equal times keep their order. */
    @Test
    public void messagesSortByTimeAndKeepTheOrderOfEqualTimes() {
        List<ChatMessage> list = new ArrayList<>(Arrays.asList(
                message("c", 30), message("a1", 10), message("b", 20), message("a2", 10)));
        ChatHelper.sortMessages(list);
        assertEquals(Arrays.asList("a1", "a2", "b", "c"), ids(list));
        ChatHelper.sortMessagesDescending(list);
        assertEquals(Arrays.asList("c", "b", "a1", "a2"), ids(list));
    }

    /** A message as the SDK hands it to the app (its constructors are the SDK's own). */
    private static MOCA_IM im(String id, boolean received, String body) throws Exception {
        Constructor<MOCA_IM> constructor = MOCA_IM.class.getDeclaredConstructor(String.class, String.class, String.class, String.class);
        constructor.setAccessible(true);
        MOCA_IM im = constructor.newInstance(id, "", "bob@acme.example", body);
        im.isReceived = received;
        im.time = System.currentTimeMillis();
        return im;
    }

    /** A received message stays unread until the SDK marks it read locally; a recalled one shows who deleted it. */
    @Test
    public void receivedMessageIsUnreadUntilReadAndRecallReplacesTheText() throws Exception {
        MOCA_IM unread = im("1", true, "hello");
        unread.status = MOCA_DIRECTION_STATUS.Received;
        unread.localStatus = MOCA_DIRECTION_STATUS.Received;
        ChatMessage m = new ChatMessage(unread);
        assertTrue(m.isUnread());
        assertEquals("hello", m.text);

        unread.localStatus = MOCA_DIRECTION_STATUS.Read;
        assertFalse(new ChatMessage(unread).isUnread());

        MOCA_IM recalled = im("2", false, "secret");
        recalled.recall = "1";
        assertEquals("You have deleted this message", new ChatMessage(recalled).text);
        recalled.isReceived = true;
        assertEquals("This message has been deleted", new ChatMessage(recalled).text);
    }

    /** The app's own wire format: <im><msg subtype base64> round-trips; a plain <im> gives its body. */
    @Test
    public void imXmlCarriesKindAndBase64Body() throws Exception {
        String body = AppUtils.encodeBase64("<quote><qmsg>hi</qmsg></quote>", true);
        ImMessage parsed = ImMessage.parse(new ImMessage(body, 0, MessageKind.CopyQuote).toXml());
        assertEquals(MessageKind.CopyQuote, parsed.kind);
        assertEquals("<quote><qmsg>hi</qmsg></quote>", parsed.body);

        ChatMessage plain = new ChatMessage(im("3", true, new ImMessage("just text", 0, MessageKind.None).toXml()));
        assertEquals(MessageType.Msg, plain.type);
        assertEquals("just text", plain.text);

        ChatMessage broken = new ChatMessage(im("4", true, "<im><msg>"));
        assertTrue(broken.isUnsupported);
        assertNull(ImMessage.parse("plain"));
    }

    /** The chat list row: preview of the last message, name falls back to the key, a timed message is starred. */
    @Test
    public void chatSummaryShowsTheLastMessage() {
        Conversation chat = new Conversation();
        chat.contactKey = "bob@acme.example";
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 12);
        chat.lastMessage = message("1", yesterday.getTimeInMillis());
        chat.lastMessage.text = "see you";
        chat.lastMessage.ttl = "60";
        chat.refreshSummary();
        assertEquals("bob@acme.example", chat.displayName);
        assertEquals("see you", chat.previewText);
        assertEquals("Yesterday *", chat.dateLabel);
    }

    /** Search in a chat finds a shown message by its text without markup, or by its sender; never a file. */
    @Test
    public void searchFindsAMessageByItsTextOrSender() {
        ChatMessage m = message("1", System.currentTimeMillis() - DAY);
        m.isMine = false;
        m.senderName = "Bob Stone";
        m.text = "Lunch at <b>noon</b>?";
        m.prepareForDisplay();
        assertTrue(m.matchesSearch("at noon", false));
        assertTrue(m.matchesSearch("sto", false));
        assertFalse(m.matchesSearch("dinner", false));
        m.type = MessageType.FtImage;
        assertFalse(m.matchesSearch("noon", false));
    }

    /** A contact's status ring shows the newest status: it counts that status's viewers only, not those of older ones. */
    @Test
    public void latestStatusCountsOnlyItsOwnViewers() {
        ChatHelper.MyStatusItem older = new ChatHelper.MyStatusItem(MocaSettings.MOCA_MYSTATUS_TYPE.Image);
        older.id = "s1";
        older.mobileNo = "bob@acme.example";
        older.time = 1000L;
        older.getViewers().put("carol@acme.example", new ChatHelper.MediaInfo(""));
        ChatHelper.MyStatusItem newer = new ChatHelper.MyStatusItem(MocaSettings.MOCA_MYSTATUS_TYPE.Image);
        newer.id = "s2";
        newer.mobileNo = "bob@acme.example";
        newer.time = 2000L;
        ChatHelper.ReplyChain chain = new ChatHelper.ReplyChain(older);
        chain.items.add(older);
        chain.items.add(newer);

        ChatHelper.MyStatusItem latest = chain.getLatestItem();
        assertEquals("s2", latest.id);
        assertEquals(0, latest.getViewCount());
    }

    @Test
    public void initialsTakeTheFirstLettersOfTwoWords() {
        assertEquals("JS", ChatHelper.initials("  john   smith "));
        assertEquals("A", ChatHelper.initials("anna 2nd"));
        assertEquals("", ChatHelper.initials("9lives"));
    }
}
