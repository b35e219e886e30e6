/*
 * FcmMessage holds the fields of one push notification, filled either by parseXml from an XML
 * document or through the setters and copyFrom. parseXml matches the root element's direct
 * children by tag name, decodes the base64 fields, and lowercases the type. The classification
 * methods then read that type string. The call-state checks combine type with sessionStatus,
 * callStatus, dismissed and timestamp. resolveDisplayBody rewrites body in place into short
 * display text, so it belongs after parsing, once the raw body is set.
 */
package com.pelvino.triton.fcm;

import android.text.Html;
import android.text.TextUtils;

import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.apputils.MessageHelper;
import com.pelvino.triton.apputils.ForwardMessage;
import com.pelvino.triton.apputils.XmlUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.StringUtils;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.QuoteMessage;
import com.pelvino.triton.apputils.ReplyMessage;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FcmMessage implements Serializable {

    /**
     * Stays null until a msg tag or copyFrom supplies it; resolveDisplayBody and markRecalled
     * later overwrite it with display text.
     */
    private String body;

    public boolean flagged = false;

    private String callId = "";

    private String from = "";

    private String fromDisplay = "";

    private String fromGroupDisplay = "";

    private String to = "";

    private String type = "";

    private String subtype = "";

    private String sessionStatus = "";

    private boolean group = false;

    private boolean dismissed = false;

    private boolean silent = false;

    private boolean notify = false;

    private String callType = "";

    private String extra = "";

    /**
     * Null until a groupid tag or setGroupId sets it, but reset stores "" instead, so
     * getDisplayName can return either.
     */
    private String groupId = null;

    private String payload = null;

    private int notificationId = -1;

    /**
     * Epoch milliseconds in UTC; -1 means unknown or unparsable.
     */
    private long timestamp = -1;

    private String callStatus = "";

    private String rejectUrl = "";

    private int unreadCount = 0;

    /**
     * Parses text of the form yyyy-MM-dd HH:mm:ss as UTC and returns epoch milliseconds; for
     * example "1970-01-01 00:00:01" gives 1000. Empty text, a parse failure or any exception
     * yields -1.
     */
    private static long parseUtcTimestamp(String text) {

        try {

            if (!TextUtils.isEmpty(text)) {

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss",
                        Locale.US
                );

                // Without this the device's default zone would be applied and shift the result by
                // its offset.
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));

                Date date = simpleDateFormat.parse(text);

                if (date != null) {
                    return date.getTime();
                }
            }

        } catch (Exception ignored) {

        }

        // -1 matches the field's initial value, and isFreshIncomingCall needs timestamp > 0, so an
        // unparsed time never counts as fresh.
        return -1L;
    }

    boolean isDismissed() {
        return this.dismissed;
    }

    public boolean isFile() {
        return type.equalsIgnoreCase("file") ||
                type.equalsIgnoreCase("groupfile");
    }

    public boolean isGroup() {
        return group;
    }

    public boolean isIm() {
        return type.equalsIgnoreCase("im") ||
                type.equalsIgnoreCase("groupim") ||
                type.equalsIgnoreCase("imedit");
    }

    /**
     * Guarded against null because setCallStatus can store any value.
     */
    boolean isMissed() {
        return callStatus != null && callStatus.equals("missed");
    }

    /**
     * Covers exactly the types accepted by isIm plus those accepted by isFile.
     */
    public boolean isChatMessage() {
        return type.equalsIgnoreCase("im") ||
                type.equalsIgnoreCase("groupim") ||
                type.equalsIgnoreCase("file") ||
                type.equalsIgnoreCase("groupfile") ||
                type.equalsIgnoreCase("imedit");
    }

    /**
     * The emptiness checks keep a null body from reaching equalsIgnoreCase; both the type and the
     * body text must match.
     */
    public boolean isGroupAddContact() {
        return !TextUtils.isEmpty(type) &&
                !TextUtils.isEmpty(body) &&
                type.equalsIgnoreCase("other") &&
                body.equalsIgnoreCase("groupaddcontact");
    }

    /**
     * contains also accepts longer values passed through setCallType, not only the exact value set
     * by the pstncall tag.
     */
    public boolean isPstnCall() {
        return callType.contains("pstncall");
    }

    /**
     * Case-sensitive, unlike most checks here; it works on parsed messages because parseXml
     * lowercases type, but a value passed to setType must already be lowercase.
     */
    public boolean isServerNotify() {
        return type.equals("servernotify");
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isImStatusUpdate() {
        return type.equalsIgnoreCase("deleteim") ||
                type.equalsIgnoreCase("recallim") ||
                type.equalsIgnoreCase("imread");
    }

    public boolean isRecall() {
        return type.equalsIgnoreCase("recallim");
    }

    /**
     * Server notices are always shown; any other message needs both a recipient and a sender.
     */
    public boolean isDisplayable() {

        if (isServerNotify()) {
            return true;
        }

        if (TextUtils.isEmpty(to)) {
            return false;
        }

        return !TextUtils.isEmpty(from);
    }

    public boolean isVideo() {
        return type.equalsIgnoreCase("video") ||
                type.equalsIgnoreCase("groupvideo");
    }

    public boolean isWbIm() {
        return type.equalsIgnoreCase("wbim") ||
                type.equalsIgnoreCase("groupwbim");
    }

    /**
     * Returns true once a root element exists and its children are read, and false when XmlUtils
     * yields null, there is no root, or any exception is thrown. Fields assigned before an
     * exception keep their new values.
     */
    public boolean parseXml(String xml) {

        try {

            Document document = XmlUtils.parseXml(xml);

            if (document != null) {

                Element element = document.getDocumentElement();

                if (element != null) {

                    NodeList nodeList = element.getChildNodes();

                    boolean parseBase64 = false;

                    // Only direct children of the root are read and unknown tags are ignored. A
                    // repeated tag overwrites the earlier value, because every case assigns.
                    for (int i = 0; i < nodeList.getLength(); i++) {

                        Node node = nodeList.item(i);
                        String name = node.getNodeName();

                        switch (name) {

                            case "from":
                                this.from = XmlUtils.getNodeText(node);
                                break;

                            case "fromdisp":
                                this.fromDisplay = XmlUtils.getNodeText(node);
                                break;

                            case "fromgroupdisp":
                                this.fromGroupDisplay = XmlUtils.getNodeText(node);
                                // The group display name arrives base64 encoded.
                                this.fromGroupDisplay = AppUtils.decodeBase64(this.fromGroupDisplay);
                                break;

                            case "to":
                                this.to = XmlUtils.getNodeText(node);
                                break;

                            case "type":

                                this.type = XmlUtils.getNodeText(node);

                                // Lowercasing lets the case-sensitive checks in isServerNotify and
                                // isNotify match.
                                this.type = type.toLowerCase();

                                // Any type containing "group", such as "groupim", marks the
                                // message as a group message.
                                if (this.type.contains("group") && !this.group) {
                                    group = true;
                                }

                                break;

                            case "subtype":
                                this.subtype = XmlUtils.getNodeText(node);
                                break;

                            case "isgroup":

                                String groupText = XmlUtils.getNodeText(node);

                                // This assigns rather than ORs, so an isgroup tag of "false" that
                                // comes after a groupid or group type clears the flag. If it comes
                                // before them, they set the flag again.
                                group = StringUtils.toBoolean(
                                        groupText,
                                        false
                                );

                                break;

                            case "groupid":

                                this.groupId = XmlUtils.getNodeText(node);

                                if (!TextUtils.isEmpty(groupId)) {
                                    group = true;
                                }

                                break;

                            case "callid":
                                this.callId = XmlUtils.getNodeText(node);
                                break;

                            case "rejecturl":

                                this.rejectUrl = XmlUtils.getNodeText(node);
                                // The URL is stored base64 encoded, so it must be decoded before
                                // the path is rewritten.
                                this.rejectUrl = AppUtils.decodeBase64(this.rejectUrl);
                                // String.replace rewrites every "/rest/" segment to "/rest2/".
                                this.rejectUrl = this.rejectUrl.replace("/rest/", "/rest2/");

                                break;

                            case "sessionstatus":
                                this.sessionStatus = XmlUtils.getNodeText(node);
                                break;

                            case "silent":
                                // The tag's presence alone sets the flag; its text is ignored.
                                silent = true;
                                break;

                            case "base64msg":

                                String base64Text = XmlUtils.getNodeText(node);

                                // An empty tag or one that reads as true enables decoding.
                                // Decoding runs after the loop, so the order of this tag and msg
                                // does not matter.
                                if (TextUtils.isEmpty(base64Text) ||
                                        StringUtils.toBoolean(base64Text, false)) {

                                    parseBase64 = true;
                                }

                                break;

                            case "msg":
                                this.body = XmlUtils.getNodeText(node);
                                break;

                            // Presence alone marks a PSTN call, whatever the tag contains.
                            case "pstncall":
                                this.callType = "pstncall";
                                break;

                            case "timestamp":
                                this.timestamp = parseUtcTimestamp(
                                        XmlUtils.getNodeText(node)
                                );
                                break;

                            case "payload":
                                this.payload = XmlUtils.getNodeText(node);
                                break;
                        }
                    }

                    // Server notices always have their body decoded and are never trimmed.
                    if (isServerNotify()) {

                        this.body = AppUtils.decodeBase64(this.body);

                        // getSenderName takes the part of fromdisp before the first '@', or from
                        // when fromdisp is empty, and that result is decoded.
                        this.fromDisplay = AppUtils.decodeBase64(getSenderName());

                    } else {

                        if (parseBase64) {

                            String decoded = AppUtils.decodeBase64(this.body);

                            // An empty decode result leaves the raw text in place rather than
                            // blanking the body.
                            if (!TextUtils.isEmpty(decoded)) {
                                this.body = decoded;
                            }
                        }

                        if (!TextUtils.isEmpty(this.body)) {
                            this.body = this.body.trim();
                        }
                    }

                    // Falling back to the sender address means the display name is empty only when
                    // from is also empty.
                    if (TextUtils.isEmpty(this.fromDisplay)) {
                        this.fromDisplay = this.from;
                    }

                    return true;
                }
            }

        } catch (Exception ignored) {

        }

        return false;
    }

    /**
     * A body ending in "..." is treated as truncated and only gets a generic label from markers or
     * the subtype. A complete body is unwrapped into its quoted, replied, forwarded or IM text.
     * Empty bodies are left alone.
     */
    protected void resolveDisplayBody() {

        if (TextUtils.isEmpty(body)) {
            return;
        }

        if (body.endsWith("...")) {

            // For truncated non-XML text, forward markers win over reply and status markers;
            // anything else is left unchanged.
            if (!MessageHelper.isImXml(body)) {

                if (ForwardMessage.isForwardMessage(body)) {
                    body = "Forward message received";
                    return;
                }

                if (!ReplyMessage.isReply(body) &&
                        !ReplyMessage.isMyStatus(body)) {
                    return;
                }

                body = "Reply message received";
                return;
            }

            // With no subtype field, the label is looked for first in a subtype tag inside the
            // text, then in a subtype attribute on a msg element.
            if (TextUtils.isEmpty(subtype)) {

                String bodySubtype = StringUtils.extractTagValue(body, "subtype");

                if (!TextUtils.isEmpty(bodySubtype)) {

                    ChatHelper.ImMessage imMessage = new ChatHelper.ImMessage();

                    imMessage.kind = ChatHelper.MessageKind.fromTag(bodySubtype);

                    body = imMessage.kind.getLabel();

                } else {

                    String value = StringUtils.extractXmlAttribute(
                            body,
                            "msg",
                            "subtype",
                            null
                    );

                    if (TextUtils.isEmpty(value)) {
                        body = "Message received";
                        return;
                    }

                    body = StringUtils.capitalizeWords(value, false) + " received";
                }

            } else {
                // A known subtype wins directly; for example subtype "Image" gives "Image
                // received".
                body = subtype + " received";
            }

            return;
        }

        // For complete non-XML text, the checks run in a fixed order: quote first, then reply or
        // status, then forward.
        if (!MessageHelper.isImXml(body)) {

            if (QuoteMessage.isQuote(body)) {

                QuoteMessage quoteMessage = QuoteMessage.parse(body);

                // An unparsable quote leaves the raw body as it is.
                if (quoteMessage == null) {
                    return;
                }

                body = TextUtils.isEmpty(quoteMessage.rmsg) ?
                        "Quote message received" :
                        quoteMessage.rmsg;

                return;
            }

            if (ReplyMessage.isReply(body) ||
                    ReplyMessage.isMyStatus(body)) {

                ReplyMessage replyMessage = ReplyMessage.parse(body);

                if (replyMessage == null ||
                        TextUtils.isEmpty(replyMessage.body)) {
                    return;
                }

                body = replyMessage.body;
                return;
            }

            if (ForwardMessage.isForwardMessage(body)) {

                ForwardMessage forwardMessage = ForwardMessage.parse(body);

                if (forwardMessage == null ||
                        TextUtils.isEmpty(forwardMessage.msg)) {
                    return;
                }

                body = forwardMessage.msg;
                return;
            }

            // Plain text goes through Html.fromHtml so that markup is stripped and entities are
            // decoded before display.
            body = Html.fromHtml(body).toString();
            return;
        }

        ChatHelper.ImMessage imMessage = ChatHelper.ImMessage.parse(body);

        if (imMessage != null) {

            // Plain text and emoticon messages show their own text; other kinds show only their
            // label, such as "<label> received".
            if (imMessage.kind == ChatHelper.MessageKind.None ||
                    imMessage.kind == ChatHelper.MessageKind.Emoticon) {

                body = imMessage.body;

            } else {

                body = imMessage.kind.getLabel() + " received";
            }

        } else {

            body = "Message received";
        }

        // A non-empty subtype replaces whatever text was chosen above.
        if (TextUtils.isEmpty(subtype)) {
            return;
        }

        body = subtype + " received";
    }

    /**
     * Clears addressing, type and call fields, but body, callStatus, rejectUrl, extra,
     * unreadCount, dismissed and flagged keep their values. groupId becomes "" rather than null.
     */
    public void reset() {

        callId = "";
        type = "";
        to = "";
        fromDisplay = "";
        from = "";
        fromGroupDisplay = "";
        sessionStatus = "";
        groupId = "";
        subtype = "";

        group = false;
        silent = false;
        notify = false;

        callType = "";
        payload = null;

        notificationId = -1;
        timestamp = -1;
    }

    /**
     * Copies only the addressing, type, callStatus, group id, display names, timestamp and body.
     * The group flag, subtype, sessionStatus, callId and payload stay as they were on this object.
     */
    public void copyFrom(FcmMessage other) {

        from = other.from;
        to = other.to;
        callStatus = other.callStatus;
        type = other.type;
        groupId = other.groupId;
        fromDisplay = other.fromDisplay;
        fromGroupDisplay = other.fromGroupDisplay;

        timestamp = other.timestamp;

        body = other.body;
    }

    void dismiss() {
        dismissed = true;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public void setDisplayName(String displayName) {
        this.fromDisplay = displayName;
    }

    /**
     * Group calls carry a call type that starts with "group", such as "groupvideo".
     */
    public boolean isGroupCall() {
        return callType.startsWith("group");
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * An empty id is ignored: it neither clears the stored id nor resets the group flag.
     */
    public void setGroupId(String groupId) {

        if (!TextUtils.isEmpty(groupId)) {
            group = true;
            this.groupId = groupId;
        }
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    /**
     * Only recall messages are changed; the localized text falls back to the English string when
     * key V480 has no translation.
     */
    public void markRecalled() {

        if (isRecall()) {
            body = LanguageManager.getLocalized(
                    "V480",
                    "This message has been deleted"
            );
        }
    }

    /**
     * Whenever type is non-empty, notify is recomputed from it, overriding setNotify. For example
     * "groupnotify" gives true and "servernotify" gives false. The stored value is used only when
     * type is empty.
     */
    public boolean isNotify() {

        if (!TextUtils.isEmpty(type)) {

            notify = type.contains("notify") &&
                    !type.contains("servernotify");
        }

        return notify;
    }

    void setSessionStatus(String status) {
        this.sessionStatus = status;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public String getCallType() {
        return callType;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getFrom() {
        return from;
    }

    /**
     * Stores the value without lowercasing. Only the exact values "groupvideo" and "groupaudio"
     * set the group flag, and the flag is never cleared here.
     */
    public void setType(String type) {

        this.type = type;

        if (!TextUtils.isEmpty(type)) {

            if (type.equals("groupvideo") ||
                    type.equals("groupaudio")) {

                group = true;
            }
        }
    }

    /**
     * Strips a domain part: "user@host" gives "user". If nothing precedes the first '@', the whole
     * fromDisplay is returned instead.
     */
    public String getSenderName() {

        if (TextUtils.isEmpty(fromDisplay)) {
            return from;
        }

        String result = fromDisplay.split("@")[0];

        if (!TextUtils.isEmpty(result)) {
            return result;
        }

        return fromDisplay;
    }

    public void setCallStatus(String callStatus) {
        this.callStatus = callStatus;
    }

    /**
     * Falls back to groupId, which may be null or "" depending on whether reset or parsing ran
     * last.
     */
    public String getDisplayName() {

        if (TextUtils.isEmpty(fromGroupDisplay)) {
            return groupId;
        }

        return fromGroupDisplay;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getCallId() {
        return callId;
    }

    public String getBody() {
        return body;
    }

    public String getPayload() {
        return payload;
    }

    public String getRejectUrl() {
        return rejectUrl;
    }

    String getSessionStatus() {
        return sessionStatus;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTo() {
        return to;
    }

    public String getType() {
        return type;
    }

    public String getCallStatus() {
        return callStatus;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public String getExtra() {
        return extra;
    }

    public boolean isRealtimeCall() {
        return isAudioCall() || isVideo();
    }

    @Override
    public String toString() {
        // Always returns an empty string, so logging an instance shows no field values.
        return "";
    }

    /**
     * A call is fresh only if it is not missed, terminated or dismissed and has a known timestamp
     * within 45 seconds of now in either direction. With a timestamp 30 000 ms old the call is
     * fresh; at 50 000 ms it is not.
     */
    boolean isFreshIncomingCall() {

        if (callStatus != null &&
                callStatus.equals("missed")) {
            return false;
        }

        return !isTerminated() &&
                !isDismissed() &&
                timestamp > 0 &&
                Math.abs(System.currentTimeMillis() - timestamp) < 45000L;
    }

    /**
     * True only when to, from and payload are all empty.
     */
    boolean isBlank() {

        return TextUtils.isEmpty(to) &&
                TextUtils.isEmpty(from) &&
                TextUtils.isEmpty(payload);
    }

    public boolean isAudioCall() {

        return type.equalsIgnoreCase("call") ||
                type.equalsIgnoreCase("audio") ||
                type.equalsIgnoreCase("groupaudio");
    }

    /**
     * Only audio and video types can be accepted elsewhere; the session status is compared
     * ignoring case.
     */
    boolean isAcceptedElsewhere() {

        if (isAudioCall() || isVideo()) {

            return sessionStatus != null &&
                    (
                            sessionStatus.equalsIgnoreCase("CallAcceptedOnOtherDevice") ||
                                    sessionStatus.equalsIgnoreCase("ConferenceAcceptedOnOtherDevice")
                    );
        }

        return false;
    }

    /**
     * Non-call types are never considered terminated, whatever their session status.
     */
    boolean isTerminated() {

        if (isAudioCall() || isVideo()) {

            return sessionStatus != null &&
                    (
                            sessionStatus.equalsIgnoreCase("end") ||
                                    sessionStatus.equalsIgnoreCase("reject") ||
                                    sessionStatus.equalsIgnoreCase("conferencereject")
                    );
        }

        return false;
    }

    public boolean isImEdit() {
        return type.equalsIgnoreCase("imedit");
    }
}
