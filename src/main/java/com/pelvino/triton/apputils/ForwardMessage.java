/*
 * Builds and reads the "forward" envelope used to pass a chat message along: an XML fragment with
 * msg and type tags, Base64-encoded with AppUtils.encodeBase64. buildForwardXml picks the payload
 * text from a ChatMessage by its type, serialize wraps an existing ForwardMessage, and parse,
 * parseOptional and isForward recognise and decode incoming text. Incoming text counts as a
 * forward when it starts with the app-specific prefix or passes MessageHelper.isImXml.
 * parseInternal then looks for a forward tag in the text as given and, failing that, in its
 * Base64-decoded form. Strict mode only requires a non-empty body, while the non-strict mode used
 * by parsing also resolves the type.
 */
package com.pelvino.triton.apputils;

import android.text.TextUtils;

import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.cf.xml.XmlHelper;

import java.io.Serializable;

public class ForwardMessage implements Serializable
{
    /**
     * Computed once when the class loads. Text that begins with it is treated as a forward by
     * isForward without any further check.
     */
    private static final String forwardPrefix = "[" + MainActivity.getAppNameVariant(1) + "_app_forward]";

    public ChatHelper.MessageType type = ChatHelper.MessageType.None;
    public String msg = "";

    public static ForwardMessage parse(String text)
    {
        return parseOptional(false, text);
    }

    /**
     * Setting force forces parsing of text that has neither the prefix nor passes isImXml. Returns
     * null for empty text or when nothing is recognised.
     */
    public static ForwardMessage parseOptional(boolean force, String text)
    {
        if (TextUtils.isEmpty(text))
            return null;

        if (text.startsWith(forwardPrefix))
        {
            // String.replace removes every occurrence of the prefix, not only the leading one,
            // before non-strict parsing.
            return parseRaw(text.replace(forwardPrefix, ""), false);
        }
        else if (force || MessageHelper.isImXml(text))
        {
            return parseRaw(text, false);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns null for a null chatMsg, and otherwise returns the Base64 text of the forward
     * envelope. The payload starts as chatMsg.text and is replaced by the first branch whose type
     * and sub-object match. For example, a CopyQuote with a quote uses quote.rmsg and is labelled
     * Msg.
     */
    public static String buildForwardXml(final ChatHelper.ChatMessage chatMsg)
    {
        String messageText = null;

        if (chatMsg != null)
        {
            messageText = chatMsg.text;
            // The branches are tested in order, so a Msg that has both a quote and a reply takes
            // the quote text.
            if (chatMsg.type == ChatHelper.MessageType.Msg && chatMsg.quote != null)
            {
                messageText = chatMsg.quote.rmsg;
            }
            else if (chatMsg.type == ChatHelper.MessageType.Msg && chatMsg.reply != null)
            {
                messageText = chatMsg.reply.body;
            }
            else if (chatMsg.type == ChatHelper.MessageType.CopyQuote && chatMsg.quote != null)
            {
                messageText = chatMsg.quote.rmsg;
            }
            else if (chatMsg.type == ChatHelper.MessageType.ReplyMessage && chatMsg.reply != null)
            {
                messageText = chatMsg.reply.body;
            }
            else if (chatMsg.type == ChatHelper.MessageType.Emoticon && chatMsg.emoticon != null)
            {
                messageText = chatMsg.emoticon.getEmoji();
            }
            else if (chatMsg.type == ChatHelper.MessageType.ShareLocation && chatMsg.location != null)
            {
                messageText = chatMsg.location.toXml();
            }
            else if (chatMsg.type == ChatHelper.MessageType.ShareContact && chatMsg.contactShare != null)
            {
                messageText = chatMsg.contactShare.toXml();
            }
            else if (chatMsg.type == ChatHelper.MessageType.ScheduleMeeting && chatMsg.meeting != null)
            {
                messageText = chatMsg.meeting.toScheduleHtml();
            }
            else if (chatMsg.type == ChatHelper.MessageType.Url && chatMsg.linkMessage != null)
            {
                messageText = chatMsg.linkMessage.toXml();
            }

            StringBuilder sb = new StringBuilder();

            sb.append("<forward>");
            sb.append("<msg>");
            // CDATA sections are removed with XmlHelper.stripCdata before the text is placed
            // inside the msg tag.
            sb.append(XmlHelper.stripCdata(messageText));
            sb.append("</msg>");
            // CopyQuote and ReplyMessage carry flattened quote or reply text, so they are labelled
            // as a plain Msg.
            if (chatMsg.type == ChatHelper.MessageType.CopyQuote || chatMsg.type == ChatHelper.MessageType.ReplyMessage)
            {
                sb.append("<type>");
                sb.append(ChatHelper.MessageType.Msg.name());
            }
            else
            {
                sb.append("<type>");
                sb.append(chatMsg.type.name());
            }
            sb.append("</type>");
            sb.append("</forward>");

            String data = sb.toString();

            messageText = AppUtils.encodeBase64(data, true);
        }

        return messageText;
    }

    /**
     * Returns null for a null input. Unlike buildForwardXml, it writes the type tag before the msg
     * tag. Location, contact and URL payloads are Base64-encoded again inside the envelope before
     * the whole envelope is encoded.
     */
    public static String serialize(final ForwardMessage fw)
    {
        String data = null;

        if (fw != null)
        {
            String msg = fw.msg;

            if (fw.type == ChatHelper.MessageType.ShareLocation || fw.type == ChatHelper.MessageType.ShareContact || fw.type == ChatHelper.MessageType.Url)
            {
                msg = AppUtils.encodeBase64(fw.msg, true);
            }

            String source = "<forward><type>" + fw.type.name() + "</type><msg>" + msg + "</msg></forward>";

            data = AppUtils.encodeBase64(source, true);
        }

        return data;
    }

    /**
     * A leading prefix alone is enough. IM XML text counts only if a strict parse finds a forward
     * tag with a non-empty body. Any other text returns false.
     */
    public static boolean isForward(ChatHelper.ChatMessage msg, String text)
    {
        if (TextUtils.isEmpty(text))
            return false;

        if (text.startsWith(forwardPrefix))
            return true;

        if (MessageHelper.isImXml(text))
        {
            ForwardMessage fm = parseInternal(msg, text, true);
            return fm != null;
        }
        else
        {
            return false;
        }
    }

    public static boolean isForwardMessage(String text)
    {
        return isForward(null, text);
    }

    private static ForwardMessage parseInternal(ChatHelper.ChatMessage chatMsg, String text, boolean strict)
    {
        try
        {
            String forwardData = StringUtils.extractTagValue(text, "forward");

            if (TextUtils.isEmpty(forwardData))
            {
                // The decode receives chatMsg, which is null on every path through parseRaw and
                // isForwardMessage.
                text = AppUtils.decodeBase64Text(chatMsg, text);

                forwardData = StringUtils.extractTagValue(text, "forward");
            }

            if (TextUtils.isEmpty(forwardData))
                return null;

            ForwardMessage fm = new ForwardMessage();

            String msg = StringUtils.extractTagValue(forwardData, "msg");
            if (!TextUtils.isEmpty(msg))
            {
                fm.msg = msg;
            }
            else
            {
                // With no msg value, the body becomes everything after the closing forward tag; 10
                // is the length of "</forward>". If that tag is absent, indexOf gives -1 and the
                // substring starts at index 9.
                fm.msg = text.substring(text.indexOf("</forward>") + 10);
            }

            if (strict)
            {
                if (TextUtils.isEmpty(fm.msg))
                    return null;
            }
            else
            {
                // The body text is removed from the envelope first, so a type tag inside the
                // message body cannot be mistaken for the envelope's type.
                String rawData = forwardData.replace(fm.msg, "");

                String type = StringUtils.extractTagValue(rawData, "type");

                ChatHelper.MessageType mt = ChatHelper.MessageType.fromLabel(type);

                fm.type = mt;
            }

            return fm;
        }
        catch (Exception ex)
        {

        }

        // Also reached after any exception inside the try, so malformed input yields null rather
        // than an error.
        return null;
    }

    private static ForwardMessage parseRaw(final String text, final boolean strict)
    {
        return parseInternal(null, text, strict);
    }

    public String toString()
    {
        return "";
    }
}
