/*
 * Models a reply attached to a chat message, either to an ordinary message (Reply) or to a status
 * item (MyStatus), and converts it to and from a Base64-encoded <reply> block. parse routes
 * incoming text by REPLY_PREFIX or MYSTATUS_PREFIX to parseReply or parseMyStatus. Marked or IM
 * XML input goes to parseAny, which routes on the <type> tag instead. parseReply also looks up the
 * replied-to message through AppController to fill filePath. buildXml serialises an existing
 * ReplyMessage, while buildReplyXml builds a block from a status item or from a chat message being
 * replied to.
 */
package com.pelvino.triton.apputils;

import android.text.TextUtils;

import com.pelvino.triton.AppController;
import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.MainActivity;

public class ReplyMessage {

    /**
     * Both prefixes embed MainActivity.getAppNameVariant(1), so they are fixed when the class
     * loads. isReply and isMyStatus only check whether text starts with them.
     */
    public static final String REPLY_PREFIX = "[" + MainActivity.getAppNameVariant(1) + "_app_reply]";
    public static final String MYSTATUS_PREFIX = "[" + MainActivity.getAppNameVariant(1) + "_app_mystatus_reply]";

    public ReplyType type;
    public String ownerName;
    public String ownerId;
    public ChatHelper.DocumentType fileCategory;
    public String fileType;
    public String filePath;
    public String fileName;
    public String text;
    public String id;
    public String fromId;
    public String fromName;
    public String toId;
    public String toName;
    public String groupId;
    public String groupName;
    public String body;
    public long time;
    public boolean isInternal;

    public enum ReplyType {
        None,
        MyStatus,
        Reply,
        Quote;

        /**
         * Matches the enum name exactly and case-sensitively. "Reply" gives Reply, while "reply",
         * an empty string or null gives None.
         */
        public static ReplyType parseReplyType(String value) {
            if (!TextUtils.isEmpty(value)) {
                for (ReplyType type : ReplyType.values()) {
                    if (type.toString().equals(value)) {
                        return type;
                    }
                }
            }

            return ReplyType.None;
        }
    }

    /**
     * Every string field starts empty, so an unset field reads as empty rather than null.
     */
    public ReplyMessage() {
        type = ReplyType.None;
        fileType = "";
        filePath = "";
        fileName = "";
        text = "";
        fileCategory = ChatHelper.DocumentType.None;
        id = "";
        fromId = "";
        fromName = "";
        toId = "";
        toName = "";
        groupId = "";
        groupName = "";
        body = "";
        time = 0;
        isInternal = false;
    }

    /**
     * Used by parseMyStatus. The mob value becomes both fromId and fromName, the group fields are
     * cleared, and the file category is derived from the extension of fileName.
     */
    public ReplyMessage(String message, String ftype, String fileName, String filePath, String text, String mob, String avatarUrl, String id, ReplyType type, long time) {
        this();
        this.body = message;
        this.fileType = ftype;
        this.fileName = fileName;
        this.filePath = filePath;
        this.text = text;
        this.id = id;
        this.type = type;
        this.time = time;

        // For a MyStatus reply with no path, the path is rebuilt under the docs directory from the
        // id. The thumbnail is used when it is readable, and the full image otherwise; for id 42
        // that is mystatus42_thumbnail.jpg or mystatus42.jpg.
        if (TextUtils.isEmpty(filePath) && (type == ReplyType.MyStatus)) {
            if (FileUtils2.isReadableFile(FileUtils2.getDocsDir() + "mystatus" + id + "_thumbnail.jpg")) {
                this.filePath = FileUtils2.getDocsDir() + "mystatus" + id + "_thumbnail.jpg";
            } else {
                this.filePath = FileUtils2.getDocsDir() + "mystatus" + id + ".jpg";
            }
        }

        this.fromName = mob;
        this.groupId = "";
        this.groupName = "";
        this.fromId = mob;

        this.fileCategory = FileUtils2.getDocType(FileUtils2.getFileExtension(fileName));
        // isInternal marks replies whose sender is the signed-in user.
        this.isInternal = MainActivity.isOwnUser(mob);

        if (!TextUtils.isEmpty(mob)) {
            int avatarColor = AppUtils.avatarColors[Math.abs(mob.hashCode()) % AppUtils.avatarColors.length];
        }
    }

    /**
     * Only the MyStatus and Reply types produce a block; any other type returns null. Values are
     * appended without escaping, and the whole string is Base64-encoded.
     */
    public static String buildXml(ReplyMessage replyInfo, String body) {
        StringBuilder sb = new StringBuilder();

        if (replyInfo.type == ReplyType.MyStatus) {
            sb.append("<reply>");
            sb.append("<id>").append(replyInfo.id).append("</id>");
            sb.append("<ftype>").append(replyInfo.fileType).append("</ftype>");
            sb.append("<type>").append(replyInfo.type).append("</type>");
            sb.append("<fp>").append(replyInfo.filePath).append("</fp>");
            sb.append("<txt>").append(replyInfo.text).append("</txt>");
            sb.append("<mob>").append(replyInfo.fromName).append("</mob>");
            sb.append("</reply>");
            // For MyStatus the body follows the closing </reply> tag, which is where parseMyStatus
            // reads it back.
            sb.append(body);
        } else if (replyInfo.type == ReplyType.Reply) {
            sb.append("<reply>");
            // For Reply the body travels inside <rmsg>. The optional tags below are written only
            // when their value is non-empty.
            sb.append("<rmsg>").append(body).append("</rmsg>");
            sb.append("<fromname>").append(replyInfo.fromName).append("</fromname>");

            if (!TextUtils.isEmpty(replyInfo.toId)) {
                sb.append("<toid>").append(replyInfo.toId).append("</toid>");
            }

            sb.append("<ftype>").append(replyInfo.fileType).append("</ftype>");
            sb.append("<id>").append(replyInfo.id).append("</id>");
            if (!TextUtils.isEmpty(replyInfo.fileName)) {
                sb.append("<fname>").append(replyInfo.fileName).append("</fname>");
            }
            sb.append("<time>").append(replyInfo.time).append("</time>");
            // The type tag is written from the enum name so that parseReplyType can read it back.
            sb.append("<type>").append(ReplyType.Reply.name()).append("</type>");

            if (!TextUtils.isEmpty(replyInfo.groupId)) {
                sb.append("<gid>").append(replyInfo.groupId).append("</gid>");
            }

            if (!TextUtils.isEmpty(replyInfo.groupName)) {
                sb.append("<gname>").append(replyInfo.groupName).append("</gname>");
            }

            if (!TextUtils.isEmpty(replyInfo.fromId)) {
                sb.append("<fromid>").append(replyInfo.fromId).append("</fromid>");
            }

            if (!TextUtils.isEmpty(replyInfo.toName)) {
                sb.append("<toname>").append(replyInfo.toName).append("</toname>");
            }

            sb.append("</reply>");
        } else {
            return null;
        }

        return AppUtils.encodeBase64(sb.toString(), true);
    }

    public static ReplyMessage parse(String input) {
        return parse(false, input);
    }

    /**
     * Prefixes are tested before the XML check, so a prefixed string is routed by its marker.
     * Unprefixed input is parsed only when marked is true or isImXml accepts it; otherwise the
     * result is null.
     */
    public static ReplyMessage parse(boolean marked, String input) {
        if (TextUtils.isEmpty(input)) {
            return null;
        }

        ReplyMessage replyInfo = null;

        if (input.startsWith(REPLY_PREFIX)) {
            // replace strips every occurrence of the prefix before parsing.
            replyInfo = parseReply(input.replace(REPLY_PREFIX, ""));
        } else if (input.startsWith(MYSTATUS_PREFIX)) {
            replyInfo = parseMyStatus(input.replace(MYSTATUS_PREFIX, ""));
        } else if (marked || MessageHelper.isImXml(input)) {
            replyInfo = parseAny(input);
        }

        return replyInfo;
    }

    /**
     * The block is read from the text as given first, then from decodeBase64 output.
     */
    private static ReplyMessage parseReply(String input) {
        String reply = StringUtils.extractTagValue(input, "reply");

        if (TextUtils.isEmpty(reply)) {
            input = AppUtils.decodeBase64(input);
            reply = StringUtils.extractTagValue(input, "reply");
        }

        if (TextUtils.isEmpty(reply)) {
            return null;
        }

        ReplyMessage replyInfo = new ReplyMessage();
        replyInfo.id = StringUtils.extractTagValue(reply, "id");
        replyInfo.fileType = StringUtils.extractTagValue(reply, "ftype");
        replyInfo.type = ReplyType.parseReplyType(StringUtils.extractTagValue(reply, "type"));
        // A missing or non-numeric time becomes -1.
        replyInfo.time = StringUtils.toLong(StringUtils.extractTagValue(reply, "time"), -1);
        replyInfo.fileName = StringUtils.extractTagValue(reply, "fname");

        String uid = StringUtils.extractTagValue(reply, "uid");
        String uname = StringUtils.extractTagValue(reply, "uname");

        // When both <uid> and <uname> are present, they name the sender and the to-fields are not
        // read. Otherwise the fromid, fromname, toid and toname tags are used.
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(uname)) {
            replyInfo.fromId = uid;
            replyInfo.fromName = uname;
        } else {
            replyInfo.fromId     = StringUtils.extractTagValue(reply, "fromid");
            replyInfo.fromName   = StringUtils.extractTagValue(reply, "fromname");
            replyInfo.toId       = StringUtils.extractTagValue(reply, "toid");
            replyInfo.toName     = StringUtils.extractTagValue(reply, "toname");
        }

        replyInfo.groupId    = StringUtils.extractTagValue(reply, "gid");
        replyInfo.groupName  = StringUtils.extractTagValue(reply, "gname");

        String message = StringUtils.extractTagValue(reply, "rmsg");

        if (!TextUtils.isEmpty(message)) {
            replyInfo.body = message;
        } else {
            // Without an <rmsg> tag the body is the text after the reply block
            message = input.substring(input.indexOf("</reply>") + 8);
            replyInfo.body = message;
        }

        // filterSpace is applied to the body whichever source it came from.
        replyInfo.body = MessageHelper.filterSpace(replyInfo.body);

        replyInfo.isInternal = MainActivity.isOwnUser(replyInfo.fromId);
        String origId = replyInfo.fromId;

        // If the signed-in user sent the replied-to message, the lookup is keyed by the other
        // party, so toId is used when present. For example, an own fromId with toId B searches B's
        // chat for the message id.
        if (replyInfo.isInternal) {
            if (!TextUtils.isEmpty(replyInfo.toId)) {
                origId = replyInfo.toId;
            }
        }

        ChatHelper.ChatMessage chatMessage = AppController.getInstance().findMessage(origId, replyInfo.groupId, replyInfo.id);

        // filePath stays empty when the message is not found or its transfer failed in either
        // direction.
        if (chatMessage != null && chatMessage.status != ChatHelper.MessageStatus.ReceiveFailed &&
                chatMessage.status != ChatHelper.MessageStatus.SendFailed) {
            replyInfo.filePath = AppController.getInstance().getMessageFilePath(chatMessage);
        }

        if (!TextUtils.isEmpty(replyInfo.fromName)) {
            int avatarColor = AppUtils.avatarColors[Math.abs(replyInfo.fromName.hashCode()) % AppUtils.avatarColors.length];
        }

        // The file category follows the extension of fname.
        replyInfo.fileCategory = FileUtils2.getDocType(FileUtils2.getFileExtension(replyInfo.fileName));
        return replyInfo;
    }

    /**
     * Reads a status reply: the tags give id, file type, path, text and sender, and the message is
     * the text after </reply>. Any exception during extraction returns null.
     */
    private static ReplyMessage parseMyStatus(String input) {
        try {

            String reply = StringUtils.extractTagValue(input, "reply");

            if (TextUtils.isEmpty(reply)) {
                input = AppUtils.decodeBase64(input);
                reply = StringUtils.extractTagValue(input, "reply");
            }

            if (TextUtils.isEmpty(reply)) {
                return null;
            }

            String id = StringUtils.extractTagValue(reply, "id");
            String ftype = StringUtils.extractTagValue(reply, "ftype");
            String type = StringUtils.extractTagValue(reply, "type");
            String filePath = StringUtils.extractTagValue(reply, "fp");
            String txt = StringUtils.extractTagValue(reply, "txt");
            String mob = StringUtils.extractTagValue(reply, "mob");
            String message = input.substring(input.indexOf("</reply>") + 8);

            // Time is passed as 0 and the file name as null. The type comes from the block's own
            // <type> tag rather than being forced to MyStatus, and that type decides whether the
            // constructor rebuilds filePath.
            return new ReplyMessage(message, ftype, null, filePath, txt, mob, null, id, ReplyType.parseReplyType(type), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads only the <type> tag to choose a parser. The possibly decoded input is passed on, so
     * the chosen parser finds the block without decoding again. Any type other than MyStatus,
     * including None, goes to parseReply.
     */
    private static ReplyMessage parseAny(String input) {

        String reply = StringUtils.extractTagValue(input, "reply");

        if (TextUtils.isEmpty(reply)) {
            input = AppUtils.decodeBase64(input);
            reply = StringUtils.extractTagValue(input, "reply");
        }

        if (TextUtils.isEmpty(reply)) {
            return null;
        }

        ReplyMessage replyInfo = new ReplyMessage();
        replyInfo.type = ReplyType.parseReplyType(StringUtils.extractTagValue(reply, "type"));

        return (replyInfo.type == ReplyType.MyStatus) ? parseMyStatus(input) : parseReply(input);
    }

    public static boolean isMyStatus(String input) {
        return ((input != null) && input.startsWith(MYSTATUS_PREFIX));
    }

    public static boolean isReply(String input) {
        return ((input != null) && input.startsWith(REPLY_PREFIX));
    }

    /**
     * A status item takes precedence over forwardMessage, and when both are null the result is
     * null. Values are appended without escaping before Base64 encoding.
     */
    public static String buildReplyXml(ChatHelper.MyStatusItem mystatus, ChatHelper.ChatMessage forwardMessage, String message) {
        String content = null;
        StringBuilder sb = new StringBuilder();

        String fromName;
        String toName;
        String fromId;
        String toId;
        String groupName = "";

        if (mystatus != null) {
            String filePath = null;
            String textStatus = null;

            // Media statuses send their full path and no text, and text statuses send the decoded
            // <msg> from the title and no path. The unset one of <fp> and <txt> is appended as the
            // text null.
            if (mystatus.isMedia()) {
                filePath = mystatus.fullPath;
            } else {
                textStatus = StringUtils.extractTagValue(mystatus.title, "msg");
                textStatus = AppUtils.decodeBase64(textStatus);
            }

            sb.append("<reply>");
            sb.append("<id>").append(mystatus.id).append("</id>");
            sb.append("<ftype>").append(mystatus.statusType.name()).append("</ftype>");
            sb.append("<type>").append(ReplyType.MyStatus.name()).append("</type>");
            sb.append("<fp>").append(filePath).append("</fp>");
            sb.append("<txt>").append(textStatus).append("</txt>");
            sb.append("<mob>").append(mystatus.mobileNo).append("</mob>");
            sb.append("</reply>");

            sb.append(message);

            content = AppUtils.encodeBase64(sb.toString(), true);
        } else if (forwardMessage != null) {
            // Message time is in milliseconds and the block carries seconds, so 5000 becomes 5.
            long time = (forwardMessage.time / 1000);
            String groupId = "";

            if (forwardMessage.isGroup) {
                groupId = forwardMessage.groupId;

                // The group name falls back to the sender name when the group is not found.
                ChatHelper.GroupInfo groupInfo = AppController.getInstance().findGroup(forwardMessage.groupId);
                if (groupInfo != null) {
                    groupName = groupInfo.groupName;
                } else {
                    groupName = forwardMessage.senderName;
                }
            }

            // The signed-in account is always one side: the sender when the replied-to message is
            // mine, and the recipient otherwise.
            if (forwardMessage.isMine) {
                fromName = MainActivity.accountInfo.displayName;
                fromId = MainActivity.accountInfo.mobileNo;
                toName = forwardMessage.senderName;
                toId = forwardMessage.senderNumber;
            } else {
                fromName = forwardMessage.senderName;
                fromId = forwardMessage.senderNumber;
                toName = MainActivity.accountInfo.displayName;
                toId = MainActivity.accountInfo.mobileNo;
            }

            sb.append("<reply>");
            sb.append("<rmsg>").append(message).append("</rmsg>");
            sb.append("<fromname>").append(fromName).append("</fromname>");

            if (!TextUtils.isEmpty(toId)) {
                sb.append("<toid>").append(toId).append("</toid>");
            }

            sb.append("<ftype>").append(forwardMessage.type.name()).append("</ftype>");
            sb.append("<id>").append(forwardMessage.id).append("</id>");
            ChatHelper.FileInfo fileObj = forwardMessage.attachment;
            // <fname> is always written, as File when there is no attachment.
            sb.append("<fname>").append((fileObj != null) ? forwardMessage.attachment.name : "File").append("</fname>");
            sb.append("<type>").append(ReplyType.Reply.name()).append("</type>");
            sb.append("<time>").append(time).append("</time>");

            if (!TextUtils.isEmpty(groupId)) {
                sb.append("<gid>").append(groupId).append("</gid>");
            }

            if (!TextUtils.isEmpty(groupName)) {
                sb.append("<gname>").append(groupName).append("</gname>");
            }

            if (!TextUtils.isEmpty(fromId)) {
                sb.append("<fromid>").append(fromId).append("</fromid>");
            }

            if (!TextUtils.isEmpty(toName)) {
                sb.append("<toname>").append(toName).append("</toname>");
            }

            sb.append("</reply>");
            content = AppUtils.encodeBase64(sb.toString(), true);
        }

        return content;
    }

    @Override
    public String toString() {
        return""
                ;
    }
}
