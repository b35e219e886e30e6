/*
 * Static helpers for chat messages. They take file-size and page-size limits from the user's
 * profile, format typed text as HTML, build and parse small XML control messages, test whether
 * text is a special message kind, and send IMs through the Moca SDK. Each builder wraps its values
 * in one root tag and passes the result through AppUtils.encodeBase64, and each matching parser
 * decodes with AppUtils.decodeBase64 and reads tags with StringUtils.extractTagValue.
 * sendImsAndReset and sendImTo store each IM the SDK accepts through AppController.addMessage.
 * sendImsAndReset also clears the recording state held in CallViewFragment's static fields.
 */
package com.pelvino.triton.apputils;

import android.text.TextUtils;

import com.pelvino.triton.AppController;
import com.pelvino.triton.CallViewFragment;
import com.pelvino.triton.ChatConfig;
import com.pelvino.triton.ChatHelper.ChatMessage;
import com.pelvino.triton.ChatHelper.Contact;
import com.pelvino.triton.ChatHelper.ImMessage;
import com.pelvino.triton.ChatHelper.MessageStatus;
import com.pelvino.triton.ChatHelper.MessageType;
import com.pelvino.triton.ChatHelper.MessageKind;
import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.ChatViewController;
import com.pelvino.triton.ContactsPickerFragment;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.emoji.Emojicon;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageHelper {
    /**
     * Kept in step with maxFileSizeBytes: the static block and applyProfileSettings both set bytes
     * first, then derive megabytes by integer division.
     */
    public static int maxFileSizeMb;
    /**
     * The default is 15 MiB, which is 15728640 bytes, until a profile overrides it.
     */
    public static int maxFileSizeBytes = 15 * 1024 * 1024;

    static {
        // 15728640 / 1048576 = 15.
        maxFileSizeMb = maxFileSizeBytes / (1024 * 1024);
        // Prefixes of special message types (unused)
        String copyQuotePrefix = "[" + MainActivity.getAppNameVariant(1) + "_app_copy_quote]";
        String forwardPrefix = "[" + MainActivity.getAppNameVariant(1) + "_app_forward]";
        String myStatusReplyPrefix = "[" + MainActivity.getAppNameVariant(1) + "_app_mystatus_reply]";
        String replyPrefix = "[" + MainActivity.getAppNameVariant(1) + "_app_reply]";
    }

    public static void applyProfileSettings(MocaSettings.ProfileDetail profileDetail) {
        // A profile limit of 25 gives 26214400 bytes and a maxFileSizeMb of 25 again. A limit of
        // 2048 or more is beyond int range and wraps.
        maxFileSizeBytes = profileDetail.maxFtSizeInMb * 1024 * 1024;
        maxFileSizeMb = maxFileSizeBytes / (1024 * 1024);
        // The profile's per-selection count also sets the chat page size.
        ChatConfig.pageSize = profileDetail.maxFtPerSelect;
    }

    public static void handleTimestamp(long timestamp) {

    }

    /**
     * Null or empty input is returned unchanged. Each pair of spaces becomes two &nbsp; so HTML
     * keeps them. For example, three spaces become "&nbsp;&nbsp;" plus one plain space.
     */
    public static String filterSpace(String text) {
        if (TextUtils.isEmpty(text)) return text;
        String sp = "  ";
        // The replacement holds no spaces, so one pass removes every pair and the loop ends after
        // it.
        while (text.contains(sp)) {
            text = text.replace(sp, "&nbsp;&nbsp;");
        }
        return text;
    }

    /**
     * Opens bold, underline and italic in that order and closes them in reverse, so the tags
     * always nest. The text is not escaped here; formatEscapedText does that before calling.
     * Example: "a\nb" with bold and italic gives "<b><i>a<br/>b</i></b>".
     */
    public static String formatHtml(String text, boolean isBold, boolean isUnderline, boolean isItalic) {
        StringBuilder format = new StringBuilder();
        if (isBold) {
            format.append("<b>");
        }
        if (isUnderline) {
            format.append("<u>");
        }
        if (isItalic) {
            format.append("<i>");
        }
        format.append(text);
        if (isItalic) {
            format.append("</i>");
        }
        if (isUnderline) {
            format.append("</u>");
        }
        if (isBold) {
            format.append("</b>");
        }
        // CRLF is tried before LF, so a Windows line break becomes a single <br/>; a lone \r is
        // left as it is.
        return format.toString().replaceAll("(\r\n|\n)", "<br/>");
    }

    /**
     * A message's stored text made ready for Html.fromHtml. It is already markup (the sender
     * escaped the brackets typed and added the style tags), so escape only turns its line breaks
     * into <br/>, and preserveSpaces keeps runs of spaces. Text with links never comes here: the
     * message row linkifies it itself, so linkify adds nothing.
     */
    public static String formatText(String text, boolean escape, boolean linkify, boolean preserveSpaces) {
        // Unlike filterSpace, null or empty input gives "" rather than the input itself.
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        if (escape) {
            text = text.replaceAll("(\r\n|\n)", "<br/>");
        }
        return preserveSpaces ? filterSpace(text) : text;
    }

    /**
     * Only angle brackets are escaped, to numeric entities, while ampersands and quotes pass
     * through. Example: "a<b>" becomes "a&#60;b&#62;" before styling. Null text throws
     * NullPointerException.
     */
    public static String formatEscapedText(String text, boolean isBold, boolean isUnderline, boolean isItalic) {
        text = text.replace("<", "&#60;").replace(">", "&#62;");
        return formatHtml(text, isBold, isUnderline, isItalic);
    }

    /**
     * The quick replies offered before the user has saved any.
     */
    public static List<String> getDefaultTexts() {
        // A new list is built on each call, so a caller can change it without affecting later
        // calls.
        List<String> texts = new ArrayList<>();
        for (String text : new String[]{"How are you?", "What's up?", "Busy, call you later", "In a meeting",
                "Catch you later", "Thanks", "Be right back"}) {
            texts.add(LanguageManager.getLocalized("", text));
        }
        return texts;
    }

    public static List<String> getMessageTypeNames() {
        // values() returns the kinds in declaration order, so the tags come back in that order.
        MessageKind[] modes = MessageKind.values();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < modes.length; i++) {
            names.add(modes[i].getTag());
        }
        return names;
    }

    /**
     * Index 0 is the device id and index 1 the user, read from the tags that buildLogoutXml
     * writes.
     */
    public static String[] parseLogoutIds(String text) {
        String xml = AppUtils.decodeBase64(text);
        String deviceId = StringUtils.extractTagValue(xml, "deviceid");
        String user = StringUtils.extractTagValue(xml, "whom");
        return new String[]{deviceId, user};
    }

    /**
     * Values are inserted without escaping, so a value containing '<' changes the tag structure
     * that parseLogoutIds reads.
     */
    public static String buildLogoutXml(String deviceId, String user) {
        StringBuilder logoutIm = new StringBuilder();
        logoutIm.append("<logout>");
        logoutIm.append("<deviceid>").append(deviceId).append("</deviceid>");
        logoutIm.append("<whom>").append(user).append("</whom>");
        logoutIm.append("</logout>");
        return AppUtils.encodeBase64(logoutIm.toString(), true);
    }

    /**
     * extractUserFromXml reads back the user tag written here.
     */
    public static String buildLowBatteryXml(String userNum) {
        StringBuilder lowBattIm = new StringBuilder();
        lowBattIm.append("<lowbattery>");
        lowBattIm.append("<user>").append(userNum).append("</user>");
        lowBattIm.append("</lowbattery>");
        return AppUtils.encodeBase64(lowBattIm.toString(), true);
    }

    public static String extractIdFromMessage(String text) {
        // Expects exactly one separator of ten dashes with the encoded XML after it, as in
        // "<text>----------<encoded>". No separator, more than one, or text ending in the
        // separator gives null, because split drops trailing empty strings. Null text throws.
        String[] parts = text.split("----------");
        if (parts.length != 2) return null;
        String xml = AppUtils.decodeBase64(parts[1]);
        return StringUtils.extractTagValue(xml, "id");
    }

    public static String[] parseCallAndConfIds(String text) {
        // Returns {callId, confId} read from the tags that buildMergeCallsXml, buildP2pRecordXml
        // and buildP2pConvertXml write. The result is null only when decoding or extraction
        // throws.
        try {
            String decoded = AppUtils.decodeBase64(text);
            String callId = StringUtils.extractTagValue(decoded, "callid");
            String confId = StringUtils.extractTagValue(decoded, "confid");
            return new String[]{callId, confId};
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * isP2pOrMergeXml recognises decoded text that starts with this mergecalls root.
     */
    public static String buildMergeCallsXml(String calId, String confId) {
        StringBuilder mergeIm = new StringBuilder();
        mergeIm.append("<mergecalls>");
        mergeIm.append("<callid>");
        mergeIm.append(calId);
        mergeIm.append("</callid>");
        mergeIm.append("<confid>");
        mergeIm.append(confId);
        mergeIm.append("</confid>");
        mergeIm.append("</mergecalls>");
        return AppUtils.encodeBase64(mergeIm.toString(), true);
    }

    /**
     * Extract call id, conference id
     *
     * @param encodedText
     * @return callId, confId
     */
    public static String[] parseCallAndConfIdsFromRaw(String encodedText) {
        // Takes the same steps as parseCallAndConfIds and returns null only when something throws.
        try {
            String decoded = AppUtils.decodeBase64(encodedText);
            String callId = StringUtils.extractTagValue(decoded, "callid");
            String confId = StringUtils.extractTagValue(decoded, "confid");
            return new String[]{callId, confId};
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Carries only the conference id, unlike the start and stop messages.
     */
    public static String buildP2pRecordEndXml(final String confId) {
        StringBuilder im = new StringBuilder();
        im.append("<p2precordend>");
        im.append("<confid>");
        im.append(confId);
        im.append("</confid>");
        im.append("</p2precordend>");
        return AppUtils.encodeBase64(im.toString(), true);
    }


    /**
     * isStart picks the root tag, p2precordstart or p2precordstop; the callid and confid children
     * are the same in both.
     */
    public static String buildP2pRecordXml(String callId, String confId, boolean isStart) {
        StringBuilder im = new StringBuilder();
        if (isStart) {
            im.append("<p2precordstart>");
            im.append("<callid>");
            im.append(callId);
            im.append("</callid>");

            im.append("<confid>");
            im.append(confId);
            im.append("</confid>");

            im.append("</p2precordstart>");
        } else {
            im.append("<p2precordstop>");
            im.append("<callid>");
            im.append(callId);
            im.append("</callid>");

            im.append("<confid>");
            im.append(confId);
            im.append("</confid>");

            im.append("</p2precordstop>");
        }
        return AppUtils.encodeBase64(im.toString(), true);
    }

    /**
     * Extract call id, conference id
     *
     * @param encodedText
     * @return callId, confId
     */
    public static String[] parseCallAndConfIdsSafe(String encodedText) {
        // Takes the same steps as parseCallAndConfIds and returns null only when something throws.
        try {
            String decoded = AppUtils.decodeBase64(encodedText);
            String callId = StringUtils.extractTagValue(decoded, "callid");
            String confId = StringUtils.extractTagValue(decoded, "confid");
            return new String[]{callId, confId};
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Has the same callid and confid children as the merge message, under a p2pconvert root.
     */
    public static String buildP2pConvertXml(String callId, String confId) {
        StringBuilder im = new StringBuilder();
        im.append("<p2pconvert>");
        im.append("<callid>");
        im.append(callId);
        im.append("</callid>");
        im.append("<confid>");
        im.append(confId);
        im.append("</confid>");
        im.append("</p2pconvert>");
        return AppUtils.encodeBase64(im.toString(), true);
    }

    /**
     * Adds this device's name from MainActivity.accountInfo, which must be set before this is
     * called.
     */
    public static String buildPlayToneXml(String deviceId) {
        StringBuilder playTone = new StringBuilder();
        playTone.append("<playtone>");
        playTone.append("<deviceid>").append(deviceId).append("</deviceid>");
        playTone.append("<devicename>").append(MainActivity.accountInfo.deviceName).append("</devicename>");
        playTone.append("</playtone>");
        return AppUtils.encodeBase64(playTone.toString(), true);
    }

    public static String extractUserFromXml(String encodedXml) {
        String xml = AppUtils.decodeBase64(encodedXml);
        return StringUtils.extractTagValue(xml, "user");
    }

    /**
     * Example: "x" gives "Recording url:x" with no space, and null or empty gives "".
     */
    public static String formatRecordingUrl(String url) {
        String recordingUrl = "";
        if (!TextUtils.isEmpty(url)) {
            recordingUrl = "Recording url:" + url;
        }
        return recordingUrl;
    }

    /**
     * A case-sensitive prefix test, so leading whitespace gives false.
     */
    public static boolean isImXml(String text) {
        if (text == null) return false;
        return text.startsWith("<im>");
    }

    /**
     * All four markers must appear somewhere in the text, and the header uses app name variant 2.
     * Null text throws.
     */
    public static boolean isScheduledMeetingText(String text) {
        return (text.contains("----- " + MainActivity.getAppNameVariant(2) + " SCHEDULED MEETING -----") &&
                text.contains("Title:") && text.contains("Host:") && text.contains("Start Time:"));
    }

    /**
     * Matches by prefix only, so encoded text or leading whitespace does not match.
     */
    public static boolean isP2pOrMergeXml(String text) {
        if (text == null) return false;
        return text.startsWith("<p2pconvert") || text.startsWith("<mergecalls");
    }

    /**
     * Each case hands off to that kind's own test. A kind with no case returns false, and a null
     * mode throws NullPointerException from the switch.
     */
    public static boolean matchesMessageType(MessageKind mode, String message) {
        switch (mode) {
            case Emoticon:
                return Emojicon.hasEmojiPrefix(message);
            case Url:
                return LinkMessage.isLinkMessage(message);
            case CopyQuote:
                return QuoteMessage.isQuote(message);
            case Forward:
                return ForwardMessage.isForwardMessage(message);
            case Reply:
                return ReplyMessage.isReply(message);
            case SMeeting:
                return MeetingInfo.isMeetingLink(message);
            case LocationShare:
                return LocationInfo.isLocationText(message);
            case ContactShare:
                return ContactShare.isContactMessageText(message);
        }
        return false;
    }

    /**
     * The tests run in a fixed order and stop at the first match. This set differs from
     * matchesMessageType: it adds the my-status test, uses isScheduledMeetingText rather than
     * MeetingInfo.isMeetingLink, and has no link test.
     */
    public static boolean isSpecialMessage(String text) {
        if (TextUtils.isEmpty(text)) return false;
        if (ContactShare.isContactMessageText(text)) return true;
        if (LocationInfo.isLocationText(text)) return true;
        if (QuoteMessage.isQuote(text)) return true;
        if (ForwardMessage.isForwardMessage(text)) return true;
        if (ReplyMessage.isReply(text)) return true;
        if (ReplyMessage.isMyStatus(text)) return true;
        if (isScheduledMeetingText(text)) return true;
        if (Emojicon.hasEmojiPrefix(text)) return true;
        return false;
    }

    /**
     * Arguments alternate key then value, and Java evaluates args[i++] left to right, so the key
     * is read first. toMap("a","1","b","2") gives {a=1, b=2}. A repeated key keeps its last value,
     * and an odd count throws ArrayIndexOutOfBoundsException on the missing value.
     */
    public static HashMap<String, String> toMap(String... args) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < args.length; ) {
            map.put(args[i++], args[i++]);
        }
        return map;
    }

    public static void sendImsAndReset(String confId, List<String> users) {
        StringBuffer messageId;
        for (final String u : users) {
            // Drops the first character of each entry, and an empty entry throws
            // StringIndexOutOfBoundsException.
            final String user = u.substring(1);
            // A new buffer for each user, so the id written by sendIM is not appended to the
            // previous one.
            messageId = new StringBuffer();
            // confId goes in the first argument, the position that sendImTo fills with the message
            // body.
            MOCA_STATUS_CODE ret = Moca.instance().sendIM(confId, user, "", messageId);
            // Only accepted sends are stored locally; failed ones are skipped without notice.
            if (ret == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                ChatMessage chatMessage = ChatViewController.buildMessage(AppController.getInstance().findContact(user), messageId.toString(), confId, MessageType.Msg, null, null);
                AppController.getInstance().addMessage(chatMessage, false);
            }
        }
        // Must run before the two fields are cleared, because the preference key is built from
        // lastRecordedCallId.
        AppPrefs.removePref("KPLORCID" + CallViewFragment.lastRecordedCallId);
        CallViewFragment.lastRecordedCallId = "";
        CallViewFragment.lastRecordingUrl = "";
    }

    /**
     * 向每个用户发送即时消息
     *
     * @param meetingInfo
     */
    public static void sendImsToRecipients(final ChatHelper.MeetingInfo meetingInfo) {

        // The schedule HTML is built once, and the same text goes to every participant.
        final MeetingInfo h = new MeetingInfo(meetingInfo);
        final String im = h.toScheduleHtml();

        for (final String user : meetingInfo.participants) {
            sendImTo(user, im);
        }
    }

    /**
     * Builds a local copy of the sent message in Sending status and stores it only when the SDK
     * accepts the send.
     */
    private static void sendImTo(final String user, final String im) {
        final StringBuffer messageId = new StringBuffer();
        final MOCA_STATUS_CODE result = Moca.instance().sendIM(im, user, "", messageId);
        if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            final ChatMessage chatMessage = new ChatMessage();
            final Contact contact = AppController.getInstance().findContact(user);
            // With no saved contact, the raw user string serves as both the number and the name.
            if (contact != null) {
                chatMessage.applyContact(contact);
            } else {
                chatMessage.senderNumber = user;
                chatMessage.senderName = user;
            }
            chatMessage.id = messageId
                    .toString();
            chatMessage.text = im;
            chatMessage.time = System.currentTimeMillis();
            chatMessage.type = MessageType.Msg;
            chatMessage.status = MessageStatus.Sending;
            // For "<im>" XML there are three cases. A parsed type-0 message with a kind keeps its
            // text and has its status reset; one with kind None shows its body instead; XML that
            // cannot be parsed is marked unsupported and given a fixed notice. Any other text is
            // stored as it was sent.
            if (MessageHelper.isImXml(im)) {
                chatMessage.imMessage = ImMessage.parse(im);
                if (chatMessage.imMessage != null) {
                    if (chatMessage.imMessage.type == 0) {
                        if (chatMessage.imMessage.kind != MessageKind.None) {
                            chatMessage.resetStatus();
                        } else {
                            chatMessage.text = chatMessage.imMessage.body;
                        }
                    }
                } else {
                    chatMessage.isUnsupported = true;
                    chatMessage.text = "This message not supported in this version";
                }
            }
            AppController.getInstance().addMessage(
                    chatMessage, false);
        }
    }

    /**
     *发送含有录制的消息。
     *
     * @param users
     */
    public static void sendRecordedUrl(List<String> users) {
        // A null or empty url ends up as "", because formatRecordingUrl returns "" for it. The
        // recipients reach the picker as one comma-separated string.
        String url = CallViewFragment.lastRecordingUrl;
        if (TextUtils.isEmpty(url)) {
            url = "";
        }
        url = formatRecordingUrl(url);
        ContactsPickerFragment.openPicker(ContactsPickerFragment.PickerType.SendRecordedUrl, "", "", url, TextUtils.join(",", users));
    }
}
