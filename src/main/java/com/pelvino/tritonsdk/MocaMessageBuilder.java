/*
 * Builds the XML request bodies the SDK sends to its server and passes them to one dispatcher.
 * Each sender fills a StringBuffer, mostly an <r> root that opens with buildHeader (the account
 * email and user id as plain <c> fields). Unnamed <c> fields and <e></e> placeholders follow,
 * sometimes with a nested XML document escaped into a single <c>. Because the fields carry no
 * names, their order is part of each message's layout. Most paths end in sendMessage, which sends
 * through MocaImpl.sdkInterface, either with a RequestType template code or as raw XML. All
 * methods read shared state from MocaImpl (account, interface, callback, REST flag), and a few
 * queue REST requests instead when REST is enabled.
 */
package com.pelvino.tritonsdk;

import android.os.Build;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

final class MocaMessageBuilder {
    private static final String TAG = "as";

    /**
     * Shared formatter behind formatTimestamp: four-digit year, month and day, then 24-hour time
     * to the second, with no zone in the output, using the default time zone SimpleDateFormat
     * takes when none is set.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Accepts either an FtTransfer or a DB_Common.ShareRecord and maps its fields onto the five
     * values the private overload needs. Null or any other type returns
     * MOCA_STATUS_OPERATION_FAILED without sending anything.
     */
    static MOCA_STATUS_CODE sendPresentationMessage(MocaCommon.ShareEvent shareEvent,
                                             Object object, String action) {
        if (object == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

        } else if (object instanceof FtTransfer) {
            FtTransfer ft = (FtTransfer)object;

            // Mapping for transfers: the thumbnail URL is used as the conference id, the item id
            // as the file id, the message id as the share URL and the end position as the slide
            // count.
            String confId = ft.getThumbnailUrl();
            String fileId = ft.getItemId();
            String fileName = ft.getFileName();
            String shareUrl = ft.getMessageId();
            int slideCount = ft.getEndPos();
            return sendPresentationMessage(confId, fileId, fileName, shareUrl, slideCount, shareEvent, action);

        } else if (object instanceof DB_Common.ShareRecord) {
            DB_Common.ShareRecord sr = (DB_Common.ShareRecord)object;

            // Mapping for share records: the owner becomes the conference id, the share id the
            // file id, the thumbnail the file name, and the share role the slide count.
            String confId = sr.shareOwner;
            String fileId = sr.shareId;
            String fileName = sr.shareThumbnail;
            String shareUrl = sr.shareUrl;
            int slideCount = sr.shareRole;
            return sendPresentationMessage(confId, fileId, fileName, shareUrl, slideCount, shareEvent, action);
        }

        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    /**
     * Wraps one presentation event in an <r> message: header, <c>confId</c>, an empty <e>, then a
     * <c> holding an escaped <mcugeneric> document chosen by shareEvent. Unhandled events return
     * failure before anything is sent.
     */
    private static MOCA_STATUS_CODE sendPresentationMessage(String confId, String fileId,
                                                            String fileName, String shareUrl, int slideCount,
                                                            MocaCommon.ShareEvent shareEvent, String action) {

        StringBuffer xml = new StringBuffer();
        xml.append("<r>");
        xml.append(buildHeader());
        xml.append("<c>");
        xml.append(confId);
        xml.append("</c>");

        xml.append("<e></e>");

        xml.append("<c>");

        StringBuilder builder = new StringBuilder();
        builder.append("<mcugeneric>");

        // Each case sets endTag, and it is appended after the switch. A new case that skips it
        // leaves its opening element without a matching close.
        String endTag = "";

        switch (shareEvent) {
            case DocShareSend:
                endTag = "</fileshare>";
                // Turns the share URL into a download link by replacing "<fileId>.php" with
                // "downloadfile.php?filename=". For fileId "abc" and shareUrl "host/abc.php" the
                // result is "host/downloadfile.php?filename=". If the pattern is absent, the URL
                // goes out unchanged.
                String docUrl = shareUrl.replace(fileId + ".php", "downloadfile.php?filename=");
                builder.append("<fileshare>");
                builder.append("<confid>");
                builder.append(confId);
                builder.append("</confid>");
                builder.append("<userid>");
                builder.append(MocaImpl.account.getUserId());
                builder.append("</userid>");
                builder.append("<sharer/>");
                builder.append("<filename>");
                builder.append(XmlUtils.cdata(fileName));
                builder.append("</filename>");
                builder.append("<fileid>");
                builder.append(fileId);
                builder.append("</fileid>");
                // Marks the share as a presentation that starts at slide 1. The FileShareSend case
                // instead sends presentation false and has no slide fields.
                builder.append("<presentation>true</presentation>");
                builder.append("<url>");
                builder.append(XmlUtils.cdata(docUrl));
                builder.append("</url>");
                builder.append("<slidecount>");
                builder.append(slideCount);
                builder.append("</slidecount>");
                builder.append("<curslide>1</curslide>");
                break;

            case FileShareSend:
                endTag = "</fileshare>";
                // Same URL rewrite as DocShareSend, but this URL goes in without CDATA wrapping.
                String downloadUrl = shareUrl.replace(fileId + ".php", "downloadfile.php?filename=");
                builder.append("<fileshare>");
                builder.append("<confid>");
                builder.append(confId);
                builder.append("</confid>");
                builder.append("<userid>");
                builder.append(MocaImpl.account.getUserId());
                builder.append("</userid>");
                builder.append("<sharer/>");
                builder.append("<filename>");
                builder.append(XmlUtils.cdata(fileName));
                builder.append("</filename>");
                builder.append("<fileid>");
                builder.append(fileId);
                builder.append("</fileid>");
                builder.append("<presentation>false</presentation>");
                builder.append("<url>");
                builder.append(downloadUrl);
                builder.append("</url>");
                break;

            // Requests presenter control for the local account, identified by its own user id.
            case Request:
                endTag = "</presentationcontrol>";
                builder.append("<presentationcontrol>");
                builder.append("<filename>");
                builder.append(XmlUtils.cdata(fileName));
                builder.append("</filename>");
                builder.append("<fileid>");
                builder.append(XmlUtils.cdata(fileId));
                builder.append("</fileid>");
                builder.append("<userid>");
                builder.append(MocaImpl.account.getUserId());
                builder.append("</userid>");
                builder.append("<grantcontrol/>");
                break;

            case RequestAccept:
            case RequestReject:
                endTag = "</presentationcontrol>";
                // action packs the decision and the target user. Its first character is '1' for
                // accept, and anything else gives false. The rest is the user id, so "1u42" yields
                // userid u42 and acceptcontrol true. An empty action throws from substring.
                String userId = action.substring(1);
                builder.append("<presentationcontrol>");
                builder.append("<filename>");
                builder.append(XmlUtils.cdata(fileName));
                builder.append("</filename>");
                builder.append("<fileid>");
                builder.append(XmlUtils.cdata(fileId));
                builder.append("</fileid>");
                builder.append("<userid>");
                builder.append(userId);
                builder.append("</userid>");
                builder.append("<acceptcontrol>");
                builder.append(action.charAt(0) == '1' ? true: false);
                builder.append("</acceptcontrol>");
                break;

            case RequestRevoke:
                endTag = "</presentationcontrol>";
                builder.append("<presentationcontrol>");
                builder.append("<filename>");
                builder.append(XmlUtils.cdata(fileName));
                builder.append("</filename>");
                builder.append("<fileid>");
                builder.append(XmlUtils.cdata(fileId));
                builder.append("</fileid>");
                builder.append("<userid>");
                // Here the whole action string is the user id, with no leading flag character.
                builder.append(action);
                builder.append("</userid>");
                builder.append("<revokecontrol/>");
                break;

            case AcceptRevoke:
            case RejectRevoke:
                endTag = "</presentationcontrol>";
                // Same packing as RequestAccept: a leading '1' means the revoke is accepted, and
                // the remainder is the user id.
                String userId1 = action.substring(1);
                builder.append("<presentationcontrol>");
                builder.append("<filename>");
                builder.append(XmlUtils.cdata(fileName));
                builder.append("</filename>");
                builder.append("<fileid>");
                builder.append(XmlUtils.cdata(fileId));
                builder.append("</fileid>");
                builder.append("<userid>");
                builder.append(userId1);
                builder.append("</userid>");
                builder.append("<acceptrevokecontrol>");
                builder.append(action.charAt(0) == '1' ? true: false);
                builder.append("</acceptrevokecontrol>");
                break;

            case MoveSlide:
                endTag = "</presentationcontrol>";

                builder.append("<presentationcontrol>");
                builder.append("<filename>");
                builder.append(XmlUtils.cdata(fileName));
                builder.append("</filename>");
                builder.append("<fileid>");
                builder.append(XmlUtils.cdata(fileId));
                builder.append("</fileid>");
                builder.append("<userid>");
                builder.append(MocaImpl.account.getUserId());
                builder.append("</userid>");
                builder.append("<movetoslide>");
                // action carries the target slide number as text.
                builder.append(action);
                builder.append("</movetoslide>");
                break;

            // Stop message. Unlike the control cases, it also carries confId and the raw action
            // string.
            case End:
                endTag = "</filesharestop>";
                builder.append("<filesharestop>");
                builder.append("<filename>");
                builder.append(XmlUtils.cdata(fileName));
                builder.append("</filename>");
                builder.append("<fileid>");
                builder.append(XmlUtils.cdata(fileId));
                builder.append("</fileid>");
                builder.append("<userid>");
                builder.append(MocaImpl.account.getUserId());
                builder.append("</userid>");
                builder.append("<confid>");
                builder.append(confId);
                builder.append("</confid>");
                builder.append("<action>");
                builder.append(action);
                builder.append("</action>");
                break;

            default:
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;

        }

        builder.append(endTag);
        builder.append("</mcugeneric>");
        // The CRLF pair ends the inner document before the whole document is escaped as one string
        // into the outer <c>, so the break travels inside that escaped text.
        builder.append("\r\n\r\n");

        xml.append(StringUtils.escapeXml(builder.toString()));
        xml.append("</c>");
        xml.append("</r>");

         return  sendMessage(RequestType.MOCA_MCU_GENERIC_MSG, xml);
    }

    /**
     * Sends four privacy choices as unnamed fields in a fixed order: last seen, profile picture,
     * status message, then messaging and calls. Each is written as its value's title.
     */
    protected static MOCA_STATUS_CODE sendPrivacySettings(MocaSettings.MOCA_PRIVACY privacy) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());
        xml.append("<c>");
        xml.append(privacy.lastseen.getTitle());
        xml.append("</c>");
        xml.append("<c>");
        xml.append(privacy.profilePicture.getTitle());
        xml.append("</c>");
        xml.append("<c>");
        xml.append(privacy.statusMessage.getTitle());
        xml.append("</c>");
        xml.append("<c>");
        xml.append(privacy.messagingAndCalls.getTitle());
        xml.append("</c>");

        xml.append("</r>");

        return  sendMessage(RequestType.MOCA_SET_PRIVACY, xml);
    }

    /**
     * Adds a personal contact through the generic message. A fixed "addpersonalcontact" command
     * field is followed by an encoded document with the user id, the escaped display name and four
     * comma-separated phone lists.
     */
    static MOCA_STATUS_CODE sendPersonalContact(MocaSettings.PersonalContact pc) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");
        xml.append(buildHeader());
        xml.append("<c>");
        xml.append("addpersonalcontact");
        xml.append("</c>");

        xml.append("<c>");
        StringBuilder builder = new StringBuilder();
        builder.append("<addpersonalcontact>");
        builder.append("<username>");
        builder.append(MocaImpl.account.getUserId());
        builder.append("</username>");
        builder.append("<displayname>");
        builder.append(StringUtils.escapeXml(pc.displayName));
        builder.append("</displayname>");

        String homeStr = "";
        String workStr = "";
        String mobStr = "";
        String othStr = "";

        // Sorts numbers by type, ignoring case, testing home, then work, then mobile; any other
        // type goes to other. Numbers [Home 1, Mobile 2, home 3, Fax 4] give homephone "1,3",
        // mobilephone "2", otherphone "4" and an empty workphone. A type containing both "home"
        // and "work" lands in home because that test comes first.
        for (MocaSettings.PhoneInfo pi : pc.numbers) {
            String type = pi.type.toLowerCase();

            if (type.contains("home")) {
                // A comma goes only between numbers, so a single number has no separator.
                if (homeStr.length() != 0) {
                    homeStr += ",";
                }

                homeStr += pi.number;

            } else if (type.contains("work")) {
                if (workStr.length() != 0) {
                    workStr += ",";
                }

                workStr += pi.number;

            } else if (type.contains("mobile")) {
                if (mobStr.length() != 0) {
                    mobStr += ",";
                }

                mobStr += pi.number;

            } else {
                if (othStr.length() != 0) {
                    othStr += ",";
                }

                othStr += pi.number;
            }
        }

        // All four phone elements are written every time, left empty when no number matched.
        builder.append("<homephone>");
        builder.append(homeStr);
        builder.append("</homephone>");

        builder.append("<workphone>");
        builder.append(workStr);
        builder.append("</workphone>");

        builder.append("<mobilephone>");
        builder.append(mobStr);
        builder.append("</mobilephone>");

        builder.append("<otherphone>");
        builder.append(othStr);
        builder.append("</otherphone>");

        builder.append("</addpersonalcontact>");

        // This body goes through encodeXml with true rather than escapeXml, as the other
        // personal-contact, voicemail-setting and password bodies here do.
        xml.append(StringUtils.encodeXml(builder.toString(), true));

        xml.append("</c>");

        xml.append("</r>");

        return  sendMessage(RequestType.MOCA_GENERIC_MSG, xml);
    }

    // Custom relay and incucc messages are sent as raw XML, everything else via a template
    private static MOCA_STATUS_CODE sendMessage(RequestType requestType, StringBuffer xml) {
        // Only MOCA_CUSTOM_RELAY and MOCA_CUSTOM_INCUCC skip the template. Every other type goes
        // through SendViaTemplate with its numeric code, including MOCA_MSG_TO_WRAPPER with its
        // negative code.
        boolean sendViaTemplate = true;

        switch (requestType) {

            case MOCA_CUSTOM_RELAY:
            case MOCA_CUSTOM_INCUCC:
                sendViaTemplate = false;
                break;
        }

        if (sendViaTemplate) {
            if (MocaImpl.sdkInterface.SendViaTemplate(requestType.code, xml.toString(), false)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            }
        } else {
            // Raw messages end with a blank line. It is appended to the caller's own buffer, so a
            // buffer reused after this call already ends with the CRLF pair.
            xml.append("\r\n\r\n");
            if (MocaImpl.sdkInterface.DirectlySendXmlMessagae(xml.toString(), false)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            }
        }

        // Reached when either send call returns false. The boolean is the only failure signal; no
        // detail is passed back.
        return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    /**
     * Sends presentation-control relays as raw <relay> XML. A map collects tag/value pairs for the
     * event, the udid/username tags are prepended, and each map entry becomes one element. In a
     * group thread, join, move, notify and end go to every member separately; all other events go
     * to one recipient.
     */
    static MOCA_STATUS_CODE sendRelayToParticipants(DB_Common.ShareRecord shareRecord,
                                                    MocaCommon.ConferenceEvent event, String action) {
        String threadId = shareRecord.shareOwner;
        // The default recipient is the action string itself; NotifyAll replaces it with its first
        // value.
        String recipientId = action;

        // Starts as failure, so an unhandled event, or a group broadcast whose member list is
        // empty, returns failure.
        MOCA_STATUS_CODE status= MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        HashMap<String, String> hm = new HashMap();
        hm.put("callid", shareRecord.shareId);

        switch (event) {
            case Notify:
                hm.put("presenter", action);
                break;

            case End:
                // Only the exact string "true" ends the session for everyone. Any other value,
                // including "TRUE", reports that this user left.
                hm.put("end", action.equals("true") ? "endall" : "left");
                break;

            case RequestGrant:
                hm.put("grantcontrol", "Request");
                // Request events send an empty status; accept sends success and reject sends
                // failure.
                hm.put("status", "");
                break;

            case AcceptGrant:
                hm.put("grantcontrol", "Accept");
                hm.put("status", "success");
                break;

            case RejectGrant:
                hm.put("grantcontrol", "Reject");
                hm.put("status", "failure");
                break;

            case RequestRevoke:
                hm.put("revokecontrol", "Request");
                hm.put("status", "");
                break;

            case AcceptRevoke:
                hm.put("revokecontrol", "Accept");
                hm.put("status", "success");
                break;

            case RejectRevoke:
                hm.put("revokecontrol", "Reject");
                hm.put("status", "failure");
                break;

            case Move:
                hm.put("movetoslide", action);
                break;

            case Join:
                // Join ignores action and announces the local user id.
                hm.put("join", MocaImpl.account.getUserId());
                break;

            case NotifyAll:
                // action holds "recipient,presenter,slide"
                StringTokenizer tokens = new StringTokenizer(action, ",");
                // Values are read in the order recipient, presenter, slide, so "u1,u2,4" gives
                // recipient u1, presenter u2 and slide 4. With fewer than three non-empty
                // comma-separated values, nextToken throws, and the method fails by exception
                // rather than by status.
                String[] tokenArr = action.split(",");
                tokenArr[0] = tokens.nextToken();
                tokenArr[1]= tokens.nextToken();
                tokenArr[2]= tokens.nextToken();

                recipientId = tokenArr[0];

                hm.put("presenter", tokenArr[1]);
                hm.put("movetoslide", tokenArr[2]);
                break;

            default:
                return status;
        }

        // Every relay from here carries sessionstate presentationcontrol. It is added after the
        // switch, so an unhandled event has already returned without it.
        hm.put("sessionstate", "presentationcontrol");

        // Produces the same tags as buildDeviceHeader(true), built locally so the text can be
        // copied into each per-member relay.
        StringBuilder builder = new StringBuilder();
        builder.append("<udid>");
        builder.append(MocaImpl.account.email);
        builder.append("</udid>");
        builder.append("<username>");
        builder.append(MocaImpl.account.getUserId());
        builder.append("</username>");

        // A non-empty share owner marks a group thread. An empty or null owner means a one-to-one
        // share, which is addressed to the record's shareName.
        if (!TextUtils.isEmpty(threadId)) {
            // Group

            switch (event) {
                case Join:
                case Move:
                case Notify:
                case End:

                    // One relay per group member, with touser rewritten on the shared map before
                    // each copy. The returned status is only the last send's result, so a failure
                    // for an earlier member does not show in it.
                    List<DB_Common.GroupRecord> records = ConversationStore.getInstance().findByGroup(threadId);

                    for (DB_Common.GroupRecord record : records) {
                        StringBuffer rsb = new StringBuffer();
                        rsb.append("<relay>");
                        rsb.append(builder.toString());
                        hm.put("touser", record.memberId);

                        // HashMap gives no defined key order, so the relay's child elements follow
                        // the map's iteration order, not the order of the put calls.
                        Set<String> keys = hm.keySet();

                        for (String key : keys) {
                            String value = hm.get(key);

                            rsb.append("<");
                            rsb.append(key);
                            rsb.append(">");
                            rsb.append(StringUtils.escapeXml(value));
                            rsb.append("</");
                            rsb.append(key);
                            rsb.append(">");
                        }

                        rsb.append("</relay>");

                        status = sendMessage(RequestType.MOCA_CUSTOM_RELAY, rsb);
                    }

                    return status;
            }

            // Group events outside the broadcast set, such as grant or revoke, go to a single
            // recipient: the action string or NotifyAll's first value.
            hm.put("touser", recipientId);

        } else {
            hm.put("touser", shareRecord.shareName);
        }

        StringBuffer sb = new StringBuffer();
        sb.append("<relay>");
        sb.append(builder.toString());

        Set<String> keys = hm.keySet();

        for (String key : keys) {
            String value = hm.get(key);

            sb.append("<");
            sb.append(key);
            sb.append(">");
            sb.append(StringUtils.escapeXml(value));
            sb.append("</");
            sb.append(key);
            sb.append(">");
        }

        sb.append("</relay>");

        // Replaces the initial failure with the result of the single send.
        status = sendMessage(RequestType.MOCA_CUSTOM_RELAY, sb);

        return status;
    }

    // An empty token deletes the device token, otherwise it is set
    static MOCA_STATUS_CODE sendDeviceToken(String token) {
        // Both variants end with the fixed platform field. Only the add variant puts the token
        // field before it.
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");
        RequestType requestType = null;
        xml.append(buildHeader());

        if (!TextUtils.isEmpty(token)) {
            // Add
            requestType = RequestType.MOCA_SETDEVICE_TOKEN;
            xml.append("<c>");
            xml.append(token);
            xml.append("</c>");

        } else {
            // Delete
            requestType = RequestType.MOCA_DELETE_DEVICE_TOKEN;
        }

        xml.append("<c>Android</c>");
        xml.append("</r>");

        return sendMessage(requestType, xml);
    }

    // "list" requests all meetings, any other request refers to the given meeting
    static MOCA_STATUS_CODE sendMeetingRequest(String strRequest, MOCA_SCHEDULE_MEETING ssm) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");
        xml.append(buildHeader());

        // The command field is "g" + strRequest + a suffix. "list" gives "glistmeeting:all"; a
        // request "delete" on a meeting with id 7 gives "gdeletemeeting:7". A null strRequest
        // throws here.
        boolean requestForAll = strRequest.equals("list") ? true : false;

        xml.append("<c>");
        xml.append("g");
        xml.append(strRequest);

        String reqDetails = "";

        if (requestForAll) {
            xml.append("meeting:all");
            xml.append("</c>");
            xml.append("<c>");

            StringBuilder builder = new StringBuilder();
            builder.append("<listofmeetings>");
            builder.append("<username>");
            builder.append(MocaImpl.account.getUserId());
            builder.append("</username>");

            // Guest sessions marked isByUser also send the tenant name.
            if (MocaImpl.account.guest.isByUser) {
                builder.append("<tenantname>");
                builder.append(MocaImpl.account.guest.tenantName);
                builder.append("</tenantname>");
            }

            builder.append("</listofmeetings>");

            reqDetails = StringUtils.encodeXml(builder.toString(), true);

        } else {
            xml.append("meeting:");
            xml.append(ssm.id);
            xml.append("</c>");

            // Non-list requests take their body from the meeting object, so ssm must be non-null
            // here. An empty body returns failure before anything is sent.
            reqDetails = ssm.buildRequestXml(strRequest);

            if (TextUtils.isEmpty(reqDetails)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            }

            // The opening <c> is added only after the emptiness check. The list branch opened its
            // own, so both branches reach the shared append with exactly one open field.
            xml.append("<c>");
        }

        xml.append(reqDetails);
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_GENERIC_MSG, xml);
    }

    static MOCA_STATUS_CODE sendMyStatus(String statusId, MocaSettings.MOCA_MYSTATUS_TYPE statusType,
                                         String body, String caption) {

        StringBuffer xml = new StringBuffer();
        xml.append("<r>");
        xml.append(buildHeader());

        // Media type code: 1 for Image, 2 for Video, and 0 for any other type.
        int type = 0;

        switch (statusType) {
            case Image:
                type = 1;
                break;
            case Video:
                type = 2;
                break;
            default:
                break;
        }

        // Field order: type code, escaped body, status id, escaped caption.
        xml.append("<c>");
        xml.append(type);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(StringUtils.escapeXml(body));
        xml.append("</c>");

        xml.append("<c>");
        xml.append(statusId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(StringUtils.escapeXml(caption));
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_MYSTATUS, xml);
    }

    /**
     * Registers for a meeting session with the identity fields, an escaped <meetinglogin> document
     * and the device fields, sent as MOCA_NIRVANA_REGISTER. A requestType of "joinmeeting" changes
     * both the plain fields and the document; any other value takes the account-credentials form.
     */
    static MOCA_STATUS_CODE sendMeetingLogin(String meetingId, String requestType) {

        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append("<c>");
        xml.append(MocaImpl.account.email);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(MocaImpl.account.getUserId());
        xml.append("</c>");

        // For joinmeeting the display-name field is left empty; other request types fill it in.
        if (requestType.equals("joinmeeting")) {
            xml.append("<e></e>");

        } else {
            xml.append("<c>");
            xml.append(MocaImpl.account.displayName);
            xml.append("</c>");
        }

        xml.append("<c>Android</c>");
        xml.append("<c>");
        xml.append(StringUtils.escapeXml(MocaImpl.account.nickname));
        xml.append("</c>");
        xml.append("<c>meeting</c>");
        xml.append("<e></e>");

        StringBuilder builder = new StringBuilder();
        builder.append("<meetinglogin>");

        boolean joinMeeting = requestType.equals("joinmeeting") ? true : false;

        builder.append("<username>");

        // joinmeeting: username carries the account's avatarUrl, the password is empty, fixed
        // tenantname and apikey elements follow, and the meeting id is included. Otherwise the
        // user id and display name fill username and password, and meetingid stays empty.
        if (joinMeeting) {
            builder.append(MocaImpl.account.avatarUrl);
            builder.append("</username>");
            builder.append("<password>");
            builder.append("</password>");
            builder.append("<tenantname>");
            builder.append("exampletenant");
            builder.append("</tenantname>");
            builder.append("<apikey>YOUR_API_KEY</apikey>");

            builder.append("<meetingid>");
            builder.append(meetingId);
            builder.append("</meetingid>");

        } else {
            builder.append(MocaImpl.account.getUserId());
            builder.append("</username>");
            builder.append("<password>");
            builder.append(MocaImpl.account.displayName);
            builder.append("</password>");
            builder.append("<meetingid></meetingid>");
        }

        builder.append("<type>");
        builder.append(requestType);
        builder.append("</type>");
        builder.append("</meetinglogin>");

        xml.append("<c>");
        String msgStr = builder.toString();
        xml.append(StringUtils.escapeXml(msgStr));
        xml.append("</c>");

        // Device info comes after the login document, so its eleven fields end the <r> body.
        appendDeviceInfo(xml);

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_NIRVANA_REGISTER, xml);
    }

    static MOCA_STATUS_CODE sendFeccToUser(String msgId, String mobile, float panRatio) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(msgId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(mobile);
        xml.append("</c>");

        // The third field is the literal "false" in every call.
        xml.append("<c>");
        xml.append("false");
        xml.append("</c>");

        xml.append("<c>");
        // String.valueOf uses Java's default float formatting, so 0.5f gives "0.5" and 1f gives
        // "1.0".
        xml.append(String.valueOf(panRatio));
        xml.append("</c>");

        xml.append("</r>");

        return  sendMessage(RequestType.MOCA_SEND_FECC_TO_USER, xml);
    }

    static MOCA_STATUS_CODE sendGroupRoleChange(String groupId, String userId, MOCA_GROUP_ROLE newRole) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(groupId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(userId);
        xml.append("</c>");

        xml.append("<c>");
        // The role is sent as its ordinal, so reordering the MOCA_GROUP_ROLE constants changes the
        // number sent.
        xml.append(newRole.ordinal());
        xml.append("</c>");

        xml.append("</r>");

        return  sendMessage(RequestType.MOCA_CHANGE_ROLE_OF_GROUP, xml);
    }

    static MOCA_STATUS_CODE sendUpdate(String command, String field, String value) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        // Uses the tagged <udid>/<username> header, not the <c> form that buildHeader gives.
        xml.append(buildDeviceHeader(true));

        xml.append("<c>");
        xml.append(command);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(field);
        xml.append("</c>");

        xml.append("<c>");
        // Only the value is escaped; command and field go in verbatim. sendUserStats depends on
        // this to send its stats XML as a value.
        xml.append(StringUtils.escapeXml(value));
        xml.append("</c>");

        xml.append("</r>");

        return  sendMessage(RequestType.MOCA_UPDATE, xml);
    }

    /**
     * Notifies the server of a recording action.
     *
     * @param confId Conference id
     * @param recordId Record id of the conference
     * @param action Recording action
     * @param tag User specified info for the recording
     */
    static MOCA_STATUS_CODE sendRecordingAction(String confId, String recordId,
                                                String action, String tag) {

        // The root is <mcurecording>, not <r>. MOCA_CUSTOM_INCUCC sends it raw, and sendMessage
        // adds the trailing blank line.
        StringBuffer xml = new StringBuffer();
        xml.append("<mcurecording>");

        xml.append(buildDeviceHeader(true));

        xml.append("<confid>");
        xml.append(confId);
        xml.append("</confid>");

        xml.append("<recordid>");
        xml.append(recordId);
        xml.append("</recordid>");

        xml.append("<action>");
        xml.append(action);
        xml.append("</action>");

        xml.append("<tag>");
        xml.append(StringUtils.escapeXml(tag));
        xml.append("</tag>");

        xml.append("</mcurecording>");

        return  sendMessage(RequestType.MOCA_CUSTOM_INCUCC, xml);
    }

    static MOCA_STATUS_CODE sendImToUser(String fromId, String toId, String content,
                                         String subType, long serverTime) {

        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(fromId);
        xml.append("</c>");

        // The second field is sent empty in every call.
        xml.append("<c>");
        xml.append("</c>");

        xml.append("<c>");
        xml.append(toId);
        xml.append("</c>");

        // content and subType are inserted as given, without escaping.
        xml.append("<c>");
        xml.append(content);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(subType);
        xml.append("</c>");

        xml.append("<c>");
        // The timestamp is converted to server time, then formatted by DATE_FORMAT.
        xml.append(formatTimestamp(serverTime));
        xml.append("</c>");

        xml.append("</r>");

        return  sendMessage(RequestType.MOCA_SEND_IM_TO_USER, xml);
    }

    static MOCA_STATUS_CODE sendUpdateContact(String myId, String msgId, String fullName,
                                              String email, String phone) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(myId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(msgId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(fullName);
        xml.append("</c>");

        // Field order is own id, message id, name, phone, then email, which differs from the
        // parameter order.
        xml.append("<c>");
        xml.append(phone);
        xml.append("</c>");

        xml.append("<c>"); // Email
        xml.append(email);
        xml.append("</c>");

        xml.append("</r>");

        return  sendMessage(RequestType.MOCA_UPDATE_CONTACT, xml);
    }

    static MOCA_STATUS_CODE sendFileUpload(String msgId, String to, String url, String fileName,
                                           String fileId, long serverTime) {
        // Only the URL is escaped; the file name and file id are written as given.
        url = StringUtils.escapeXml(url);

        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(msgId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(to);
        xml.append("</c>");

        xml.append("<c>upload</c>");

        xml.append("<e></e>");

        xml.append("<c>");
        xml.append(url);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(fileName);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(fileId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(formatTimestamp(serverTime));
        xml.append("</c>");

        xml.append("</r>");

        return  sendMessage(RequestType.MOCA_UPLOAD_FILE, xml);
    }

    // Pictures go as MOCA_UPLOAD_PIC_INGROUP without a timestamp, other files as MOCA_UPLOAD_FILE_INGROUP
    static MOCA_STATUS_CODE sendFileUploadInGroup(String msgId, String groupName, String url,
                                           String fileName, String fileId, long serverTime,
                                           boolean isPicture) {
        url = StringUtils.escapeXml(url);

        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(msgId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(groupName);
        xml.append("</c>");

        xml.append("<c>upload</c>");

        xml.append("<e></e>");

        xml.append("<c>");
        xml.append(url);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(fileName);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(fileId);
        xml.append("</c>");

        // Picture uploads end after the file id. Other files add a formatted timestamp, or an
        // empty <e> when serverTime is -1.
        if (!isPicture) {
            if (serverTime == -1) {
                xml.append("<e></e>");
            } else {
                xml.append("<c>");
                xml.append(formatTimestamp(serverTime));
                xml.append("</c>");
            }
        }

        xml.append("</r>");

        RequestType type = null;

        if (isPicture) {
            type = RequestType.MOCA_UPLOAD_PIC_INGROUP;
        } else {
            type = RequestType.MOCA_UPLOAD_FILE_INGROUP;
        }

        return  sendMessage(type, xml);
    }

    // With a group id a contact is added to that group, otherwise a single contact is added
    static MOCA_STATUS_CODE sendAddContact(String msgId, String userId, String groupName,
                                           String moderators, String groupId,
                                           String groupP64, boolean mediaEnabled,
                                           String adhocParticipants) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");
        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(msgId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(userId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(groupName);
        xml.append("</c>");

        RequestType requestType = null;

        // Group add: groupId, groupP64, moderators, then mediaEnabled as "true" or "false". Single
        // contact: two empty <e> fields, then moderators. The last <c> opened in either branch is
        // closed by the shared append after the if/else.
        if (!TextUtils.isEmpty(groupId)) {
            requestType = RequestType.MOCA_ADD_CONTACT_GROUP;
            xml.append("<c>");
            xml.append(groupId);
            xml.append("</c>");

            xml.append("<c>");
            xml.append(groupP64);
            xml.append("</c>");

            xml.append("<c>");
            xml.append(moderators);
            xml.append("</c>");

            xml.append("<c>");
            xml.append(mediaEnabled);

        } else {
            requestType = RequestType.MOCA_ADD_MOCA_CONTACT;
            xml.append("<e></e>");

            xml.append("<e></e>");

            xml.append("<c>");
            xml.append(moderators);
        }

        xml.append("</c>");

        // Adhoc participants apply only to group adds, as a field or an empty <e>; single-contact
        // messages end after moderators.
        if (!TextUtils.isEmpty(groupId)) {
            if (!TextUtils.isEmpty(adhocParticipants)) {
                xml.append("<c>");
                xml.append(adhocParticipants);
                xml.append("</c>");

            } else {
                xml.append("<e></e>");
            }
        }

        xml.append("</r>");

        return sendMessage(requestType, xml);
    }

    static MOCA_STATUS_CODE sendDeleteIm(String imId, String contactNo, String groupId, boolean sent) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");
        xml.append(buildHeader());

        // Only one of contact and group is sent. A non-empty group id blanks the contact number;
        // otherwise the group field is blank. Both fields are still written, so the field
        // positions stay fixed.
        if (!TextUtils.isEmpty(groupId)) {
            contactNo = "";

        } else {
            groupId = "";
        }

        xml.append("<c>"); // Local (sender)
        xml.append(imId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(contactNo);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(groupId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(sent ? "sent" : "received");
        xml.append("</c>");

        xml.append("</r>");

        return  sendMessage(RequestType.MOCA_DELETE_IM, xml);
    }

    /**
     * Sends the call forward settings as a custom incucc message.
     *
     * @param strSetting off/cfu/cfb/cfna
     * @param forwardTo Target of the forwarding; for settings other than 'off' either this or
     *                  excludedIds must be given
     * @param excludedIds Users put into the exclusion list
     */
    static MOCA_STATUS_CODE sendCallForwardSettings(String strSetting, String forwardTo,
                                                    Map<String, String> excludedIds) {
        // A null setting becomes empty, which the switch then rejects.
        if (strSetting == null) {
            strSetting = "";
        }

        // Lowercasing first lets "CFU" and "cfu" both match.
        strSetting = strSetting.toLowerCase();

        switch (strSetting) {
            case "off":
                break;

            case "cfu":
            case "cfb":
            case "cfna":
                // Forwarding modes need a target or a non-empty exclusion list; "off" passes with
                // neither.
                if (TextUtils.isEmpty(forwardTo) &&
                        (excludedIds == null || excludedIds.size() == 0)) {
                    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
                }
                break;

            default:
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        boolean appendExcList = excludedIds != null && excludedIds.size() != 0;

        StringBuffer xml = new StringBuffer();
        xml.append("<cfsettings>");

        // The root is <cfsettings> with the tagged header, sent raw as MOCA_CUSTOM_INCUCC.
        xml.append(buildDeviceHeader(true));

        xml.append("<setting>");
        xml.append(strSetting);
        xml.append("</setting>");

        // The exclusion list, when present, sits between setting and forwardto.
        if (appendExcList) {
            appendExclusionList(xml, excludedIds);
        }

        xml.append("<forwardto>");
        xml.append(forwardTo);
        xml.append("</forwardto>");

        xml.append("</cfsettings>");

        return  sendMessage(RequestType.MOCA_CUSTOM_INCUCC, xml);
    }

    static MOCA_STATUS_CODE sendVisualVoicemailStatus(
            String action, String msgId, boolean read) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");
        xml.append(buildHeader());

        // Only the exact string "delete" deletes; any other action sets the read status. action
        // must be non-null, since equals is called on it.
        if (action.equals("delete")) {
            xml.append("<c>deletevisualvoicemail</c>");

        } else {
            xml.append("<c>setvisualvoicemailstatus</c>");
        }

        xml.append("<c>");

        StringBuilder builder = new StringBuilder();

        if (action.equals("delete")) {
            builder.append("<deletevisualvoicemail>");
        } else {
            builder.append("<setvisualvoicemailstatus>");
        }

        builder.append("<username>");
        builder.append(MocaImpl.account.getUserId());
        builder.append("</username>");
        builder.append("<messageid>");
        builder.append(msgId);
        builder.append("</messageid>");

        // isread appears only in status updates, not in deletes.
        if (!action.equals("delete")) {
            builder.append("<isread>");
            builder.append(read);
            builder.append("</isread>");
        }

        if (action.equals("delete")) {
            builder.append("</deletevisualvoicemail>");
        } else {
            builder.append("</setvisualvoicemailstatus>");
        }

        builder.append("\r\n\r\n");

        xml.append(StringUtils.escapeXml(builder.toString()));
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_GENERIC_MSG, xml);
    }

    static MOCA_STATUS_CODE sendAddGroup(String gname, List<String> members) {
        gname = StringUtils.escapeXml(gname);

        // The 128 limit is checked on the escaped name, not the raw one. Names of 128 or more
        // characters after escaping fail before anything is built.
        if (gname.length() >= 128 ) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        StringBuffer xml = new StringBuffer();
        xml.append("<r>");
        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(gname);
        xml.append("</c>");

        // Members are joined with commas, so [a, b] gives "a,b". With no members the field is left
        // out rather than sent empty.
        if (members != null && members.size() != 0) {
            String mem = TextUtils.join(",", members);
            xml.append("<c>");
            xml.append(mem);
            xml.append("</c>");
        }

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_ADD_GROUP, xml);
    }

    static MOCA_STATUS_CODE sendMyStatusLikes(String statusId, boolean like) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");
        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(like);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(statusId);
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_MYSTATUS_MARK_LIKES, xml);
    }

    static MOCA_STATUS_CODE sendDocsUpload(String msgId, boolean group, String to, String url,
                                           String fileName, String fileId,
                                           String resolution, String format, long serverTime) {
        url = StringUtils.escapeXml(url);

        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(msgId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(to);
        xml.append("</c>");

        xml.append("<c>upload</c>");

        xml.append("<e></e>");

        xml.append("<c>");
        xml.append(url);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(fileName);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(fileId);
        xml.append("</c>");

        // resolution and format sit between the file id and the timestamp. The group flag selects
        // MOCA_UPLOAD_DOCS_INGROUP, otherwise MOCA_UPLOAD_DOCS.
        xml.append("<c>");
        xml.append(resolution);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(format);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(formatTimestamp(serverTime));
        xml.append("</c>");

        xml.append("</r>");

        RequestType requestType = group ?
                RequestType.MOCA_UPLOAD_DOCS_INGROUP : RequestType.MOCA_UPLOAD_DOCS;

        return  sendMessage(requestType, xml);
    }

    static MOCA_STATUS_CODE sendRegister(boolean html5) {
        // Registration sends email, user id, display name, platform and escaped nickname as plain
        // fields. A client kind, an empty field and the eleven device fields follow.
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append("<c>");
        xml.append(MocaImpl.account.email);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(MocaImpl.account.getUserId());
        xml.append("</c>");

        xml.append("<c>");
        xml.append(MocaImpl.account.displayName);
        xml.append("</c>");

        xml.append("<c>");
        xml.append("Android");
        xml.append("</c>");

        xml.append("<c>");
        xml.append(StringUtils.escapeXml(MocaImpl.account.nickname));
        xml.append("</c>");

        xml.append("<c>");
        // The client kind is "regular", or "regularmobile" when html5 is set.
        xml.append("regular");

        if (html5) {
            xml.append("mobile");
        }

        xml.append("</c>");

        xml.append("<e></e>");

        appendDeviceInfo(xml);

        xml.append("</r>");

        return  sendMessage(RequestType.MOCA_REGISTER, xml);
    }

    static MOCA_STATUS_CODE sendCallTransfer(boolean attended, CallInfo session,
                                             String referTo, String transferTo) {
        // attended selects MOCA_SEND_SWITCHDEVICE, with session type first, the encoded nickname
        // as referrer, the escaped referTo and the transferTo id. Otherwise it selects
        // MOCA_SEND_CALLTX_TO_USER, with the user id as referrer, referTo unescaped and the
        // session type last.
        StringBuffer xml = new StringBuffer();
        xml.append("<call>");

        xml.append(buildHeader());

        xml.append("<callid>");
        xml.append(session.getCallId());
        xml.append("</callid>");

        xml.append("<touser>");
        xml.append(session.getRemoteUri());
        xml.append("</touser>");

        if (attended) {
            xml.append("<sessiontype>");

            // The session type is Video when the call has video, else Audio.
            String sessionType = "Audio";

            if (session.hasVideo()) {
                sessionType = "Video";
            }

            xml.append(sessionType);
            xml.append("</sessiontype>");
            xml.append("<sessionstatus>Refer</sessionstatus>");

            xml.append("<calltype>transfer</calltype>");
            xml.append("<referrer>");
            String ownerName = StringUtils.encodeXml(MocaImpl.account.nickname, true);
            xml.append(ownerName);
            xml.append("</referrer>");
            xml.append("<referto>");
            referTo = StringUtils.escapeXml(referTo);
            xml.append(referTo);
            xml.append("</referto>");
            xml.append("<refertoudid>");
            xml.append(transferTo);
            xml.append("</refertoudid>");

        } else {
            xml.append("<calltype>transfer</calltype>");
            xml.append("<referrer>");
            xml.append(MocaImpl.account.getUserId());
            xml.append("</referrer>");
            xml.append("<referto>");
            xml.append(referTo);
            xml.append("</referto>");

            xml.append("<sessiontype>");

            String sessionType = "Audio";

            if (session.hasVideo()) {
                sessionType = "Video";
            }

            xml.append(sessionType);
            xml.append("</sessiontype>");
            xml.append("<sessionstatus>Refer</sessionstatus>");
        }

        xml.append("</call>");

        RequestType requestType = attended ?
                RequestType.MOCA_SEND_SWITCHDEVICE : RequestType.MOCA_SEND_CALLTX_TO_USER;

        return  sendMessage(requestType, xml);
    }

    // With sync the given data is sent, otherwise all contacts are requested
    static MOCA_STATUS_CODE sendContactsSync(boolean sync, String data) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        // A sync puts data in the <e> element. A get-all request leaves it empty and ignores data.
        xml.append("<e>");
        xml.append(!sync ? "" : data);
        xml.append("</e>");

        xml.append("</r>");

        RequestType requestType =
                sync ?RequestType.MOCA_SYNC_CONTACTS : RequestType.MOCA_GETALL_CONTACTS;

        return sendMessage(requestType, xml);
    }

    /**
     * Fixed fields are the message id, "upload", an empty field and "true". Group requests add the
     * group name and use the docs key type.
     */
    static MOCA_STATUS_CODE sendMediaKeyRequest(boolean group, String msgId, String groupName) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");
        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(msgId);
        xml.append("</c>");

        xml.append("<c>upload</c>");

        xml.append("<e></e>");

        xml.append("<c>true</c>");

        if (group) {
            xml.append("<c>");
            xml.append(groupName);
            xml.append("</c>");
        }

        xml.append("</r>");

        RequestType requestType = group ?
                RequestType.MOCA_GET_KEY_FORMEDIA_DOCS : RequestType.MOCA_GET_KEY_FORMEDIA;

        return  sendMessage(requestType, xml);
    }

    /**
     * Converts a local timestamp with StringUtils.toServerTime, then renders it with the shared
     * DATE_FORMAT pattern.
     */
    private static String formatTimestamp(long timestamp) {
        timestamp = StringUtils.toServerTime(timestamp);
        String formattedServerTime = DATE_FORMAT.format(new Date(timestamp));
        return formattedServerTime;
    }

    static void sendGetDisplayName() {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("</r>");

        // The result of sendMessage is dropped, so callers get no status.
        sendMessage(RequestType.MOCA_GET_MY_DISPLAY_NAME, xml);
    }

    static void sendCallTransferExtra(CallInfo session) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        // A call transferred with MTRXTRANSFERRING sends its own call id and remote URI. Otherwise
        // the transfer's name and url fill the same two fields.
        boolean attendedXfer = session.isTransferredTo("MTRXTRANSFERRING");

        // The field opened here, and the one reopened inside each branch, are both closed by the
        // shared appends after the branches.
        xml.append("<c>");

        if (attendedXfer) {
            xml.append(session.getCallId());
            xml.append("</c>");
            xml.append("<c>");
            xml.append(session.getRemoteUri());

        } else {
            xml.append(session.transfer.name);
            xml.append("</c>");
            xml.append("<c>");
            xml.append(session.transfer.url);
        }

        xml.append("</c>");

        xml.append("<c>");

        String sessionType = "Audio";

        if (session.hasVideo()) {
            sessionType = "Video";
        }

        xml.append(sessionType);
        xml.append("</c>");
        // A fixed "End" state field, then an empty trailing field.
        xml.append("<c>");
        xml.append("End");
        xml.append("</c>");

        xml.append("<e></e>");

        xml.append("</r>");

        sendMessage(RequestType.MOCA_CALL_TRANSFER_EXTRA, xml);
    }

    /**
     * Appends eleven unnamed device fields: OS release, SDK level, client version name and code,
     * manufacturer, encoded model, total memory, CPU frequency, IP address, network type and
     * carrier. The last three stay empty when no connection is found.
     */
    private static void appendDeviceInfo(StringBuffer xml) {
        long start = System.currentTimeMillis();

        NetworkMonitor monitor = new NetworkMonitor(MocaImpl.context);
        String ipAddress = "";
        String network = "";
        String carrier = "";

        // Network details are read only when the device is connected and refreshNetworkInfo also
        // succeeds; a failed refresh leaves the three network fields empty.
        boolean connected = monitor.isConnected();

        if (connected) {
            connected = monitor.refreshNetworkInfo();
        }

        if (connected) {
            NetworkMonitor.NetworkDetails details = monitor.networkDetails;
            ipAddress = details.ipAddress;
            network = details.connectionType.toLowerCase();

            // The carrier comes from getNetworkExtraInfo, falling back to the monitor's operator
            // name when that is empty.
            carrier = NetworkMonitor.getNetworkExtraInfo(MocaImpl.context);

            if (TextUtils.isEmpty(carrier)) {
                carrier = monitor.networkDetails.operatorName;
            }
        }

        long end = System.currentTimeMillis();

        xml.append("<c>");
        xml.append(Build.VERSION.RELEASE);
        xml.append("</c>");
        xml.append("<c>");
        xml.append(Build.VERSION.SDK_INT);
        xml.append("</c>");
        xml.append("<c>");
        xml.append(MocaImpl.clientVersionName);
        xml.append("</c>");
        xml.append("<c>");
        xml.append(MocaImpl.clientVersionCode);
        xml.append("</c>");
        xml.append("<c>"); // Manufacturer
        xml.append(Build.MANUFACTURER);
        xml.append("</c>");
        xml.append("<c>");
        xml.append(StringUtils.encodeXml(Build.MODEL, true));
        xml.append("</c>");
        xml.append("<c>"); // mem
        xml.append(DeviceSpecs.getMemoryTotal());
        xml.append("</c>");
        xml.append("<c>"); // cpu
        xml.append(DeviceSpecs.getCpuFrequency());
        xml.append("</c>");
        xml.append("<c>");
        xml.append(ipAddress);
        xml.append("</c>");
        xml.append("<c>");
        xml.append(network);
        xml.append("</c>");
        xml.append("<c>");
        xml.append(carrier);
        xml.append("</c>");
    }

    /**
     * Writes only the map's keys, comma-separated inside <exclusionlist>; values are ignored and
     * order follows the map's iteration. Keys a and b give "a,b". A null or empty map adds
     * nothing.
     */
    private static void appendExclusionList(StringBuffer xml, Map<String, String> excludedIds) {
        if (excludedIds == null || excludedIds.size() == 0) {
            return;
        }

        xml.append("<exclusionlist>");

        Set<String> keys = excludedIds.keySet();

        int count = 0;

        for (String dial : keys) {
            // count keeps a comma from appearing before the first key.
            if (count != 0) {
                xml.append(",");
            }

            xml.append(dial);
            count++;
        }

        xml.append("</exclusionlist>");
    }

    /**
     * Playback request: a command field, then the escaped inner document, which ends in a blank
     * line.
     */
    static MOCA_STATUS_CODE sendPlayVoicemail(String voicemailId) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>playvisualvoicemail</c>");

        xml.append("<c>");

        String playVm =
                "<playvisualvoicemail><username>" + MocaImpl.account.getUserId() + "</username>"
                        + "<messageid>" + voicemailId + "</messageid>"
                        + "</playvisualvoicemail>\r\n\r\n";

        xml.append(StringUtils.escapeXml(playVm));
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_GENERIC_MSG, xml);
    }

    /**
     * Checks whether a user id exists.
     * <r>
     * <tid>Transaction ID specified by the user</tid>
     * <c>userId</c>
     * </r>
     */
    static MOCA_STATUS_CODE sendCheckUser(String transId, String userId) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        // The transaction id comes before the header, unlike every other <r> message here, and it
        // is escaped.
        xml.append("<tid>");
        xml.append(StringUtils.escapeXml(transId));
        xml.append("</tid>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(userId);
        xml.append("</c>");

        xml.append("</r>");

        RequestType requestType = RequestType.MOCA_CHECK_USER;

        return sendMessage(requestType, xml);
    }

    /**
     * Raw relay with the tagged header. The session type is fixed to Video, and the hold and pause
     * elements are empty.
     */
    static MOCA_STATUS_CODE sendRelaySessionState(String sessionId, String activeUri, String action) {
        StringBuffer xml = new StringBuffer();
        xml.append("<relay>");

        xml.append(buildDeviceHeader(true));

        xml.append("<callid>");
        xml.append(sessionId);
        xml.append("</callid>");

        xml.append("<touser>");
        xml.append(activeUri);
        xml.append("</touser>");

        xml.append("<sessiontype>Video</sessiontype>");
        xml.append("<sessionstate>");
        xml.append(action);
        xml.append("</sessionstate>");

        xml.append("<hold></hold>");
        xml.append("<pause></pause>");

        xml.append("</relay>");

        return sendMessage(RequestType.MOCA_CUSTOM_RELAY, xml);
    }

    static MOCA_STATUS_CODE sendGroupWbim(String messageId, String groupId, String to, String payload) {
        // A null group id is treated like an empty one, which selects the one-to-one type and
        // sends to "to".
        if (groupId == null) {
            groupId = "";
        }

        StringBuffer xml = new StringBuffer();
        RequestType requestType = TextUtils.isEmpty(groupId) ?
                RequestType.MOCA_SEND_WBIM_TO_USER : RequestType.MOCA_SEND_GROUPWBIM;

        xml.append("<r>");
        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(messageId);
        xml.append("</c>");

        String recipient = "";

        boolean p2p = TextUtils.isEmpty(groupId);

        if (!p2p) {
            recipient = groupId;

        } else {
            recipient = to;
        }

        xml.append("<c>");
        xml.append(recipient);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(payload);
        xml.append("</c>");

        xml.append("<e></e>");

        // The server-adjusted time is sent as a raw number, not through formatTimestamp as the
        // other IM senders do.
        long serverTime = StringUtils.toServerTime(System.currentTimeMillis());

        xml.append("<c>");
        xml.append(serverTime);
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(requestType, xml);
    }

    static MOCA_STATUS_CODE sendImToGroup(String fromId, String toGroup, String content,
                                          String subType, long serverTime) {

        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(fromId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(toGroup);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(content);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(subType);
        xml.append("</c>");

        xml.append("<c>");
        // The timestamp uses the same server-time conversion and DATE_FORMAT rendering as
        // sendImToUser.
        xml.append(formatTimestamp(serverTime));
        xml.append("</c>");

        xml.append("</r>");

        return  sendMessage(RequestType.MOCA_SEND_IM_TO_GROUP, xml);
    }

    // requestType is one of joinwb, wb, im or p2pim
    static MOCA_STATUS_CODE sendWbOrImMcuMessage(String requestType, String callId, String user,
                                                 String id, String msg) {

        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(callId);
        xml.append("</c>");

        // The second field is StringUtils.toKey applied to the request type; the switch below
        // matches the raw string.
        String type = StringUtils.toKey(requestType);

        xml.append("<c>");
        xml.append(type);
        xml.append("</c>");

        xml.append("<c>");

        StringBuilder builder = new StringBuilder();
        builder.append("<mcugeneric>");

        // joinwb sends callId as its id; wb and im send id and msg; p2pim adds user. Any other
        // requestType produces an empty <mcugeneric>, which is still sent.
        switch (requestType) {
            case "joinwb":
                builder.append("<joinwb>");
                builder.append("<id>");
                builder.append(callId);
                builder.append("</id>");
                builder.append("</joinwb>");
                break;

            case "wb":
                builder.append("<wbim>");
                builder.append("<id>");
                builder.append(id);
                builder.append("</id>");
                builder.append("<msg>");
                builder.append(msg);
                builder.append("</msg>");
                builder.append("</wbim>");
                break;

            case "im":
                builder.append("<im>");
                builder.append("<id>");
                builder.append(id);
                builder.append("</id>");
                builder.append("<msg>");
                builder.append(msg);
                builder.append("</msg>");
                builder.append("</im>");
                break;

            case "p2pim":
                builder.append("<p2pim>");
                builder.append("<id>");
                builder.append(id);
                builder.append("</id>");
                builder.append("<user>");
                builder.append(user);
                builder.append("</user>");
                builder.append("<msg>");
                builder.append(msg);
                builder.append("</msg>");
                builder.append("</p2pim>");
                break;

            default:
                break;
        }

        builder.append("</mcugeneric>");
        builder.append("\r\n\r\n");

        xml.append(StringUtils.escapeXml(builder.toString()));
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_MCU_GENERIC_MSG, xml);
    }

    static MOCA_STATUS_CODE sendFeccRevoke(String sessionId, String activeUri, boolean fromPeer) {
        StringBuffer xml = new StringBuffer();

        RequestType requestType;

        // fromPeer sends a raw <fecc> relay with the tagged header and a <revoke/> marker.
        // Otherwise an <r> reset request carries the session id and URI.
        if (fromPeer) {
            requestType = RequestType.MOCA_CUSTOM_RELAY;

            xml.append("<fecc>");

            xml.append(buildDeviceHeader(true));

            xml.append("<callid>");
            xml.append(sessionId);
            xml.append("</callid>");

            xml.append("<tomobile>");
            xml.append(activeUri);
            xml.append("</tomobile>");

            xml.append("<revoke/>");

            xml.append("</fecc>");

        } else {
            requestType = RequestType.MOCA_SEND_FECC_RESET_TO_USER;

            xml.append("<r>");
            xml.append(buildHeader());

            xml.append("<c>");
            xml.append(sessionId);
            xml.append("</c>");

            xml.append("<c>");
            xml.append(activeUri);
            xml.append("</c>");
            xml.append("</r>");
        }

        return sendMessage(requestType, xml);
    }

    // Without getData only the callback is asked; otherwise the picture is requested
    // over REST when enabled, else via template
    static MOCA_STATUS_CODE sendCustomPicture(String userId, boolean getData) {
        // Without getData nothing goes to the server; the callback's boolean becomes the returned
        // status.
        if (!getData) {
            if (MocaImpl.callback.checkPicture(false, userId)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            }

            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // With REST enabled the request is queued and OK is returned at once, before any result is
        // known.
        if (MocaImpl.rest2Enabled) {
            RequestTask request =
                    RequestBuilder.buildRequest(com.pelvino.tritonsdk.RequestType.GET_CUSTOM_PICTURE, userId);
            RequestQueue.getInstance().enqueue(request);

            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        StringBuffer xml = new StringBuffer();

        xml.append("<r>");
        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(userId);
        xml.append("</c>");

        xml.append("</r>");

        RequestType requestType = RequestType.MOCA_GET_CUSTOM_PICTURE;
        return sendMessage(requestType, xml);
    }

    static MOCA_STATUS_CODE sendDepositVoicemail(boolean enable) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");
        xml.append(buildHeader());

        xml.append("<c>");
        xml.append("updatedepositvoicemail");
        xml.append("</c>");

        xml.append("<c>");

        StringBuilder builder = new StringBuilder();

        builder.append("<updatedepositvoicemail>");

        builder.append("<username>");
        builder.append(MocaImpl.account.getUserId());
        builder.append("</username>");

        builder.append("<status>");
        // true is sent as status 1 and false as 0.
        int status = (enable ? 1 : 0);
        builder.append(status);
        builder.append("</status>");

        builder.append("</updatedepositvoicemail>");

        xml.append(StringUtils.encodeXml(builder.toString(), true));

        xml.append("</c>");
        xml.append("</r>");

        return sendMessage(RequestType.MOCA_GENERIC_MSG, xml);
    }

    static MOCA_STATUS_CODE sendReadReceipt(boolean media, String imIds, String conversationId) {
        // Disabled notifications return OK without sending. This is checked before the online
        // state, so an offline account with notifications off still gets OK.
        if (!MocaImpl.account.notifyEnabled) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        if (!MocaImpl.account.online) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());
        xml.append("<c>");
        xml.append(imIds);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(conversationId);
        xml.append("</c>");

        xml.append("</r>");

        RequestType type;

        // media selects the media read type, otherwise the IM read type is used.
        if (media) {
            type = RequestType.MOCA_MEDIA_READ;

        } else {
            type = RequestType.MOCA_IM_READ;
        }

        return sendMessage(type, xml);
    }

    static void sendUserStats() {
        // A value of -1 from getFirstLoginAt is replaced by the current time.
        long accountActiveTime = MocaImpl.account.getFirstLoginAt();

        if (accountActiveTime == -1) {
            accountActiveTime = System.currentTimeMillis();
        }

        // Values over 1000 are taken as milliseconds and cut to seconds by integer division, so
        // 5,999 becomes 5. Values of 1000 or less are kept.
        if (accountActiveTime > 1000) {
            accountActiveTime = accountActiveTime/1000;
        }

        // Three counters are read from preferences, each defaulting to 0.
        int pid = PrefsStore.readInt("KCLC", 0);
        int ocallc = PrefsStore.readInt("KCSLIC", 0);
        int ocollc = PrefsStore.readInt("KCFCC", 0);

        // Builds the tail of the <l> element: flg holds the active time, opn, s and f hold the
        // counters, and ol is a fixed 0. With time 5 and counters 1, 2, 3 the next statement
        // yields "<us><l><flg>5</flg><opn>1</opn><s>2</s><f>3</f><ol>0</ol></l>", followed by the
        // session XML and "</us>".
        String sub = accountActiveTime + "</flg><opn>" + pid
                + "</opn><s>" + ocallc + "</s><f>" + ocollc + "</f><ol>" + 0 + "</ol></l>";

        String xml = MocaImpl.account.stats.getSessionForPostXml();
        xml = "<us><l><flg>" + sub + xml + "</us>";
        String contact = StringUtils.toKey("ust");

        // Sent through sendUpdate, which escapes the stats XML as the value. Its status is
        // dropped.
        sendUpdate(contact, "userstats", xml);
    }

    static MOCA_STATUS_CODE sendProfileDetails() {
        StringBuffer xml =  new StringBuffer();

        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append("profiledetails");
        xml.append("</c>");

        xml.append("<c>");


        // The profile request names only the user id; the inner document ends in a blank line
        // before escaping.
        StringBuilder builder = new StringBuilder();
        builder.append("<profiledetails>");
        builder.append("<username>");
        builder.append(MocaImpl.account.getUserId());
        builder.append("</username>");
        builder.append("</profiledetails>");
        builder.append("\r\n\r\n");

        xml.append(StringUtils.escapeXml(builder.toString()));

        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_GENERIC_MSG, xml);
    }

    static MOCA_STATUS_CODE sendDeleteRecording(String recordingId) {
        StringBuffer xml =  new StringBuffer();

        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append("deleterecording");
        xml.append("</c>");

        xml.append("<c>");

        StringBuilder builder = new StringBuilder();
        builder.append("<deleterecording>");

        // The recording id comes before the login id inside the escaped document.
        builder.append("<recordingid>");
        builder.append(recordingId);
        builder.append("</recordingid>");

        builder.append("<loginid>");
        builder.append(MocaImpl.account.getUserId());
        builder.append("</loginid>");

        builder.append("</deleterecording>");
        builder.append("\r\n\r\n");

        xml.append(StringUtils.escapeXml(builder.toString()));

        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_GENERIC_MSG, xml);
    }

    static MOCA_STATUS_CODE sendPublishLocation(String lat, String lon) {
        StringBuffer xml =  new StringBuffer();

        xml.append("<r>");

        xml.append(buildHeader());

        // Latitude
        if (lat != null && lat.length() > 10) {
            // Coordinates longer than 10 characters are cut to 10, so "12.34567891234" becomes
            // "12.3456789". Shorter values pass unchanged.
            lat = lat.substring(0,10);
        }

        xml.append("<c>");
        xml.append(lat);
        xml.append("</c>");

        // Longitude
        if (lon != null && lon.length() > 10) {
            lon = lon.substring(0,10);
        }

        xml.append("<c>");
        xml.append(lon);
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_PUBLISH_LOCATION, xml);
    }

    static MOCA_STATUS_CODE sendEditIm(String imId, String groupId, String contactNo, String txt) {
        StringBuffer xml =  new StringBuffer();

        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(imId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(groupId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(contactNo);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(txt);
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_EDIT_IM_TO_USER, xml);
    }

    static MOCA_STATUS_CODE sendGroupHistory(String groupId, String before, boolean next) {
        StringBuffer xml =  new StringBuffer();

        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(groupId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(before);
        xml.append("</c>");

        xml.append("<c>");
        // next is written as "true" or "false".
        xml.append(next);
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_GROUP_HISTORY, xml);
    }

    static MOCA_STATUS_CODE sendGroupPicture(String groupName, boolean get) {

        // Unlike sendCustomPicture, the callback's result is ignored here and OK is returned
        // regardless.
        if (!get) {
            MocaImpl.callback.checkPicture(true, groupName);
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        // With REST enabled the request is queued and OK is returned before any reply.
        if (MocaImpl.rest2Enabled) {
            RequestTask request =
                    RequestBuilder.buildRequest(com.pelvino.tritonsdk.RequestType.GET_GROUP_PICTURE, groupName);
            RequestQueue.getInstance().enqueue(request);

            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        StringBuffer xml =  new StringBuffer();

        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(groupName);
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_GET_GROUP_PICTURE, xml);
    }

    static MOCA_STATUS_CODE sendVoicemailGreeting(boolean custom) {
        StringBuffer xml =  new StringBuffer();

        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append("updatevoicemailgreeting");
        xml.append("</c>");

        xml.append("<c>");

        StringBuilder builder = new StringBuilder();
        builder.append("<updatevoicemailgreeting>");
        builder.append("<username>");
        builder.append(MocaImpl.account.getUserId());
        builder.append("</username>");
        builder.append("<type>");
        // custom selects "customize"; otherwise the "default" greeting is requested.
        builder.append(custom ? "customize" : "default");
        builder.append("</type>");
        builder.append("</updatevoicemailgreeting>");

        xml.append(StringUtils.encodeXml(builder.toString(), true));

        xml.append("</c>");
        xml.append("</r>");

        return sendMessage(RequestType.MOCA_GENERIC_MSG, xml);
    }

    static MOCA_STATUS_CODE sendGroupReadReceipt(boolean media, String imIds, String conversationId) {
        // Same rules as sendReadReceipt: notifications off returns OK without sending, and offline
        // returns failure.
        if (!MocaImpl.account.notifyEnabled) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        if (!MocaImpl.account.online) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());
        xml.append("<c>");
        xml.append(imIds);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(conversationId);
        xml.append("</c>");

        xml.append("</r>");

        RequestType type;

        if (media) {
            type = RequestType.MOCA_GROUP_MEDIA_READ;

        } else {
            type = RequestType.MOCA_GROUP_IM_READ;
        }

        return sendMessage(type, xml);
    }


    static void sendLowBandwidth(String callId, String toUser, String network) {
        StringBuffer xml = new StringBuffer();
        xml.append("<relay>");

        // The <relay> root here takes the plain <c> header from buildHeader, not the tagged
        // elements. It is sent raw and its status is dropped.
        xml.append(buildHeader());

        xml.append("<sessionstate>");
        xml.append("lowbandwidth");
        xml.append("</sessionstate>");

        xml.append("<callid>");
        xml.append(callId);
        xml.append("</callid>");

        xml.append("<touser>");
        xml.append(toUser);
        xml.append("</touser>");

        xml.append("<network>");
        xml.append(network);
        xml.append("</network>");

        xml.append("</relay>");

        sendMessage(RequestType.MOCA_CUSTOM_RELAY, xml);
    }

    static MOCA_STATUS_CODE sendListVoicemail() {
        StringBuffer xml =  new StringBuffer();

        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>listofvisualvoicemail</c>");

        xml.append("<c>");

        // Same layout as sendPlayVoicemail: a command field, then the escaped inner document
        // ending in a blank line.
        String voicemail = "<listofvisualvoicemail><username>"
                + MocaImpl.account.getUserId() + "</username></listofvisualvoicemail>\r\n\r\n";

        xml.append(StringUtils.escapeXml(voicemail));
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_GENERIC_MSG, xml);
    }

    static MOCA_STATUS_CODE sendPublishPresence(String statusText, String presence) {
        StringBuffer xml =  new StringBuffer();

        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(statusText);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(presence);
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_PUBLISH_PRESENCE, xml);
    }

    static MOCA_STATUS_CODE sendUiFeature(String user, String name, String value) {
        StringBuffer xml =  new StringBuffer();

        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        // Fields: the fixed "uifeature", then name, user and value, in that order.
        xml.append("uifeature");
        xml.append("</c>");

        xml.append("<c>");
        xml.append(name);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(user);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(value);
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_RELAY_GENERIC_MSG, xml);
    }

    // button is VAD, GRID or SLIDE (case-insensitive)
    static MOCA_STATUS_CODE sendChangeLayout(String confId, String action, String button,
                                             String videoSettings) {
        // The button is uppercased before matching, and a null button throws. VAD maps to "Single
        // Video", GRID to "Grid" and SLIDE to "Slide Panel"; any other value fails before the
        // message is built.
        button = button.toUpperCase();
        String layoutStr;

        switch (button) {
            case "VAD":
                layoutStr = "Single Video"; // Active speaker
                break;

            case "GRID":
                layoutStr = "Grid";
                break;

            case "SLIDE":
                layoutStr = "Slide Panel";
                break;

            default:
                // Error
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(confId);
        xml.append("</c>");

        xml.append("<c>");

        // The command field is "g" + action + "meeting:all", so action "x" gives "gxmeeting:all".
        xml.append("g");
        xml.append(action);

        xml.append("meeting:all");
        xml.append("</c>");

        xml.append("<c>");

        StringBuilder builder = new StringBuilder();
        builder.append("<mcugeneric>");

        builder.append("<changelayout>");
        builder.append("<layout>");
        builder.append(layoutStr);

        builder.append("</layout>");

        boolean vsEmpty = TextUtils.isEmpty(videoSettings);

        // With no video settings, non-grid layouts add mainvideo ACTIVE SPEAKER; the
        // case-insensitive compare matches "Grid". With settings, a transition element is sent
        // instead and mainvideo is left out.
        if (vsEmpty) {
            if (!layoutStr.equalsIgnoreCase("GRID")) {
                builder.append("<mainvideo>ACTIVE SPEAKER</mainvideo>");
            }
        } else {
            builder.append("<transition>");
            builder.append(videoSettings);
            builder.append("</transition>");
        }

        builder.append("</changelayout>");
        builder.append("</mcugeneric>");
        builder.append("\r\n\r\n");

        xml.append(StringUtils.escapeXml(builder.toString()));
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_MCU_GENERIC_MSG, xml);
    }

    // Mutes/unmutes the group when a thread id is given, otherwise the contact
    static MOCA_STATUS_CODE sendMuteState(String threadId, String userId, boolean on) {
        RequestType requestType = null;

        StringBuffer xml = new StringBuffer();

        // A non-empty thread id mutes or unmutes the group and ignores userId. Otherwise the
        // contact's user id is sent.
        if (!TextUtils.isEmpty(threadId)) {
            requestType = on ? RequestType.MOCA_MUTE_GROUP : RequestType.MOCA_UNMUTE_GROUP;

            xml.append("<r>");

            xml.append(buildHeader());

            xml.append("<c>");
            xml.append(threadId);
            xml.append("</c>");

            xml.append("</r>");
        } else {
            requestType = on ? RequestType.MOCA_MUTE_CONTACT : RequestType.MOCA_UNMUTE_CONTACT;

            xml.append("<r>");

            xml.append(buildHeader());

            xml.append("<c>");
            xml.append(userId);
            xml.append("</c>");

            xml.append("</r>");
        }

        return sendMessage(requestType, xml);
    }

    static MOCA_STATUS_CODE sendBlockContact(String selected, boolean block) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(selected);
        xml.append("</c>");

        xml.append("</r>");

        // block selects MOCA_BLOCK_CONTACT; otherwise MOCA_UNBLOCK_CONTACT is used with the same
        // body.
        return sendMessage(block ?
                RequestType.MOCA_BLOCK_CONTACT : RequestType.MOCA_UNBLOCK_CONTACT, xml);
    }

    // Device id and user id, either as udid/username tags or as plain <c> fields
    private static String buildDeviceHeader(boolean tagged) {
        // Both forms carry the email in the first slot and the user id in the second. tagged true
        // gives udid/username elements for the relay-style roots; false gives two plain <c>
        // fields.
        StringBuilder builder = new StringBuilder();

        if (tagged) {
            builder.append("<udid>");
            builder.append(MocaImpl.account.email);
            builder.append("</udid>");
            builder.append("<username>");
            builder.append(MocaImpl.account.getUserId());
            builder.append("</username>");
        } else {
            builder.append("<c>");
            builder.append(MocaImpl.account.email);
            builder.append("</c>");
            builder.append("<c>");
            builder.append(MocaImpl.account.getUserId());
            builder.append("</c>");
        }

        return builder.toString();
    }

    static void sendGetContactPresence(String remoteId) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(remoteId);
        xml.append("</c>");

        xml.append("</r>");

        sendMessage(RequestType.MOCA_GET_CONTACT_PRESENCE, xml);
    }

    static MOCA_STATUS_CODE sendListSpecialDialplan() {
        StringBuffer xml =  new StringBuffer();

        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>listofspecialdialplan</c>");

        xml.append("<c>");

        // The list request names only the user id, escaped into the field with a trailing blank
        // line.
        String voicemail = "<listofspecialdialplan><username>"
                + MocaImpl.account.getUserId() + "</username></listofspecialdialplan>\r\n\r\n";

        xml.append(StringUtils.escapeXml(voicemail));
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_GENERIC_MSG, xml);
    }

    static MOCA_STATUS_CODE sendMyStatusGetUpdate(String statusId) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(statusId);
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_MYSTATUS_GET_UPDATE, xml);
    }

    static MOCA_STATUS_CODE sendInviteFriend(String myId, String number, String message) {
        StringBuffer xml = new StringBuffer();

        xml.append("<r>");
        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(myId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(number);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(message);
        xml.append("</c>");

        xml.append("</r>");

        return  sendMessage(RequestType.MOCA_INVITE_FRIEND, xml);
    }

    static MOCA_STATUS_CODE sendLikeIm(String imId, String level, boolean addRemove) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(imId);
        xml.append("</c>");

        xml.append("<c>");
        // addRemove is written as "true" or "false"; level follows in the third field.
        xml.append(addRemove ? "true" : "false");
        xml.append("</c>");

        xml.append("<c>");
        xml.append(level);
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_LIKE_IM, xml);
    }

    static MOCA_STATUS_CODE sendImTyping(String senderId, boolean typing) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(senderId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(typing ? "true" : "false");
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_SEND_IM_TYPING, xml);
    }

    static void sendGroupPictureUpdate(String groupId, String image) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(groupId);
        xml.append("</c>");

        xml.append("<c>");
        // The image value is encoded with encodeXml(..., true) before insertion; the result is
        // dropped.
        xml.append(StringUtils.encodeXml(image, true));
        xml.append("</c>");

        xml.append("</r>");

        sendMessage(RequestType.MOCA_SET_GROUP_PICTURE, xml);
    }

    static MOCA_STATUS_CODE sendGetContactLocation() {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_GETCONTACT_LOCATION, xml);
    }

    static MOCA_STATUS_CODE sendMyStatusDelete(String myStatusId) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(myStatusId);
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_MYSTATUS_DELETE, xml);
    }

    static MOCA_STATUS_CODE sendRenameGroup(String groupId, String name) {
        name = StringUtils.escapeXml(name);

        // As in sendAddGroup, the 128 limit applies to the escaped name.
        if (name.length() >= 128) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(groupId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(name);
        xml.append("</c>");

        xml.append("</r>");

        return  sendMessage(RequestType.MOCA_RENAME_GROUP, xml);
    }

    // "addas" and "dropas" go as MOCA_CONFENERENCE_ADDAS, other actions as MOCA_CONFENERENCE_ACTION
    static MOCA_STATUS_CODE sendConferenceAction(String confId, String action, String actionValue) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(confId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(action);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(actionValue);
        xml.append("</c>");

        // Three empty trailing fields complete the fixed layout.
        xml.append("<e></e>");
        xml.append("<e></e>");
        xml.append("<e></e>");

        xml.append("</r>");

        RequestType requestType;

        // Only "addas" and "dropas" select the add-as type. action must be non-null, since equals
        // is called on it.
        if (action.equals("addas") || action.equals("dropas")) {
            requestType = RequestType.MOCA_CONFENERENCE_ADDAS;

        } else {
            requestType = RequestType.MOCA_CONFENERENCE_ACTION;
        }

        return sendMessage(requestType, xml);
    }

    static MOCA_STATUS_CODE sendChangeModerator(String confId, String mobile, boolean active) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(confId);
        xml.append("</c>");

        xml.append("<c>");
        // A fixed command field. The inner document sets moderator to true or false for the given
        // user id.
        xml.append("grolemeeting:all");
        xml.append("</c>");

        xml.append("<c>");
        StringBuilder builder = new StringBuilder();
        builder.append("<mcugeneric><changerole><moderator>");
        builder.append(active);
        builder.append("</moderator><userid>");
        builder.append(mobile);
        builder.append("</userid></changerole></mcugeneric>");
        builder.append("\r\n\r\n");
        xml.append(StringUtils.escapeXml(builder.toString()));
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_MCU_GENERIC_MSG, xml);
    }

    static MOCA_STATUS_CODE sendDeleteImContact(String msgId, boolean clear) {
        // The second field is "clear_" or "delete_" followed by the server-adjusted current time,
        // for example "delete_12345".
        long localTime = StringUtils.toServerTime(System.currentTimeMillis());

        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(msgId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(clear ? "clear" : "delete");
        xml.append("_");
        xml.append(localTime);
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_DELETE_IM_CONTACT, xml);
    }

    static MOCA_STATUS_CODE sendGetAllRecordings() {
        // Sent with an empty body; only the request type distinguishes it.
        StringBuffer xml = new StringBuffer();
        return sendMessage(RequestType.MOCA_GET_ALL_RECORDINGS, xml);
    }

    static MOCA_STATUS_CODE sendLeaveOrEndConference(String conferenceId, String mediaType, boolean leave) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(conferenceId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(mediaType);
        xml.append("</c>");

        xml.append("</r>");

        // leave selects MOCA_LEAVE_CONFERENCE; otherwise MOCA_END_CONFERENCE is used with the same
        // fields.
        RequestType requestType = leave ?
                RequestType.MOCA_LEAVE_CONFERENCE : RequestType.MOCA_END_CONFERENCE;

        return sendMessage(requestType, xml);
    }

    static MOCA_STATUS_CODE sendDeleteImByGroup(String groupId, boolean clear) {
        long now = StringUtils.toServerTime(System.currentTimeMillis());

        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(groupId);
        xml.append("</c>");

        xml.append("<c>");
        // Same "clear_"/"delete_" plus server time format as sendDeleteImContact, keyed by group
        // id.
        xml.append(clear ? "clear" : "delete");
        xml.append("_");
        xml.append(now);
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_DELETE_IM_BYGROUP, xml);
    }

    static void sendCustomPictureSet(String filePath) {
        StringBuffer xml = new StringBuffer();

        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        // The file path is encoded with encodeXml(..., true); the status is dropped.
        xml.append(StringUtils.encodeXml(filePath, true));
        xml.append("</c>");

        xml.append("</r>");

        sendMessage(RequestType.MOCA_SET_CUSTOM_PICTURE, xml);
    }

    static void sendRemoveGroupRelay(String grpId, String command) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        // The command comes before the group id, followed by the local user id.
        xml.append("<c>");
        xml.append(command);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(grpId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(MocaImpl.account.getUserId());
        xml.append("</c>");

        xml.append("</r>");

        sendMessage(RequestType.MOCA_RELAY_REMOVE_GROUP, xml);
    }

    static MOCA_STATUS_CODE sendGetAllCallLogs() {
        StringBuffer xml = new StringBuffer();

        // Like sendGetAllRecordings, the body is empty.
        return sendMessage(RequestType.MOCA_GET_ALL_CALL_LOGS, xml);
    }

    static MOCA_STATUS_CODE sendDeleteGroupPicture(String groupId) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(groupId);
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_DELETE_GROUP_PICTURE, xml);
    }

    static MOCA_STATUS_CODE sendDeleteContactFromGroup(String groupId, String userId) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(groupId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(userId);
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_DELETE_CONTACT_FROM_GROUP, xml);
    }

    static MOCA_STATUS_CODE sendEnableGroup(String threadId, boolean enable) {
        StringBuffer xml = new StringBuffer();

        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(threadId);
        xml.append("</c>");

        xml.append("</r>");

        // enable selects MOCA_ENABLE_GROUP, otherwise MOCA_DISABLE_GROUP.
        return sendMessage(enable ? RequestType.MOCA_ENABLE_GROUP : RequestType.MOCA_DISABLE_GROUP, xml);
    }

    static MOCA_STATUS_CODE sendExitGroup(String threadId) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(threadId);
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_EXIT_FROM_GROUP, xml);
    }

    static MOCA_STATUS_CODE sendRelayGroupImDelete(String imId, String groupId) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");
        xml.append(buildHeader());

        // A fixed command field, then the group id, the message id and the local user id.
        xml.append("<c>groupimdelete</c>");

        xml.append("<c>");
        xml.append(groupId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(imId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(MocaImpl.account.getUserId());
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_RELAY_GROUP_IM_DELETE, xml);
    }

    static MOCA_STATUS_CODE sendGroupImTyping(String threadId, boolean typing) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(threadId);
        xml.append("</c>");

        xml.append("<c>");
        // typing is written as "true" or "false".
        xml.append(typing ? "true" : "false");
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_GROUP_IM_TYPING, xml);
    }

    static void sendGetContactsPresence() {
        // With REST enabled the presence request is queued and the method returns. No status
        // reaches the caller on either path.
        if (MocaImpl.rest2Enabled) {
            RequestTask request =
                    RequestBuilder.buildRequest(com.pelvino.tritonsdk.RequestType.GET_CONTACTS_PRESENCE_REST);
            RequestQueue.getInstance().enqueue(request);
            return;
        }

        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("</r>");

        sendMessage(RequestType.MOCA_GET_CONTACTS_PRESENCE, xml);
    }

    static MOCA_STATUS_CODE sendDeleteCustomPicture() {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_DELETE_CUSTOM_PICTURE, xml);
    }

    static MOCA_STATUS_CODE sendDeleteGroup(String groupId) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(groupId);
        xml.append("</c>");

        xml.append("</r>");

        return  sendMessage(RequestType.MOCA_DELETE_GROUP, xml);
    }

    static MOCA_STATUS_CODE sendReviewMessage(String conversationId, String message) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        // The message comes before the conversation id, reversing the parameter order.
        xml.append("<c>");
        xml.append(message);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(conversationId);
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_REVIEW_MESSAGE, xml);
    }

    static void sendSelfMute(String sessionId, boolean selfMute) {

        // The second field tags the action with the current time in milliseconds: selfMute true at
        // 1000 gives "selfmute_1000", and false gives "selfunmute_1000".
        long stamp = System.currentTimeMillis();
        String muteStr = selfMute ? "mute" : "unmute";

        muteStr = "self" + muteStr + "_" + stamp;
        StringBuilder builder = new StringBuilder();

        builder.append("<mcugeneric>");
        builder.append("<selfmute>");
        builder.append("<mode>");
        // The inner mode is "on" or "off", matching selfMute.
        builder.append(selfMute ? "on" : "off");
        builder.append("</mode>");
        builder.append("</selfmute>");
        builder.append("</mcugeneric>");
        builder.append("\r\n\r\n");

        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(sessionId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(muteStr);
        xml.append("</c>");

        xml.append("<c>");
        String body = StringUtils.escapeXml(builder.toString());
        xml.append(body);
        xml.append("</c>");

        xml.append("</r>");

        sendMessage(RequestType.MOCA_MCU_GENERIC_MSG, xml);
    }

    static MOCA_STATUS_CODE sendGetPersonalContacts() {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>getpersonalcontacts</c>");

        xml.append("<c>");
        StringBuilder builder = new StringBuilder();
        builder.append("<getpersonalcontacts><username>");
        builder.append(MocaImpl.account.getUserId());
        builder.append("</username></getpersonalcontacts>");
        // The inner request is encoded with encodeXml(..., true), with no trailing blank line.
        String body = StringUtils.encodeXml(builder.toString(), true);
        xml.append(body);
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_GENERIC_MSG, xml);
    }

    static MOCA_STATUS_CODE sendDeleteContact(String msgId) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(msgId);
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_DELETE_CONTACT, xml);
    }

    static MOCA_STATUS_CODE sendRecallMessage(String usernameOrGroupId, String msgId) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(usernameOrGroupId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(msgId);
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_RECALL_MESSAGE, xml);
    }

    static void sendVideoPauseResume(String sessionId, boolean pauseVideo) {
        StringBuilder builder = new StringBuilder();
        // pauseVideo sends <pausevideo/>, otherwise <resumevideo/>, inside an escaped mcugeneric
        // document placed after an empty field.
        String command = "resumevideo";

        if (pauseVideo) {
            command = "pausevideo";
        }

        builder.append("<mcugeneric>");
        builder.append("<");
        builder.append(command);
        builder.append("/>");
        builder.append("</mcugeneric>");
        builder.append("\r\n\r\n");

        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(sessionId);
        xml.append("</c>");

        xml.append("<e></e>");

        xml.append("<c>");
        xml.append(StringUtils.escapeXml(builder.toString()));
        xml.append("</c>");

        xml.append("</r>");

        sendMessage(RequestType.MOCA_MCU_GENERIC_MSG, xml);
    }

    static MOCA_STATUS_CODE sendGetImiLike(String msgId) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(msgId);
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_GET_IMILIKE_TO_USER, xml);
    }

    static MOCA_STATUS_CODE sendLectureMode(String sessionId, boolean enable) {
        StringBuilder builder = new StringBuilder();
        // The lecture mode is "on" when enabled and "off" otherwise; the session id is used as
        // both confid and the first field.
        String lectureMode = "off";
        if (enable) {
            lectureMode = "on";
        }

        builder.append("<mcugeneric>");
        builder.append("<conflecture>");
        builder.append("<confid>");
        builder.append(sessionId);
        builder.append("</confid>");
        builder.append("<lecturemode>");
        builder.append(lectureMode);
        builder.append("</lecturemode>");
        builder.append("</conflecture>");
        builder.append("</mcugeneric>");
        builder.append("\r\n\r\n");

        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(sessionId);
        xml.append("</c>");

        xml.append("<c>");
        // A fixed command field for lecture mode, in the same "g...meeting:all" form
        // sendChangeLayout builds.
        xml.append("glecturemodemeeting:all");
        xml.append("</c>");

        xml.append("<c>");
        String body = StringUtils.escapeXml(builder.toString());
        xml.append(body);
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_MCU_GENERIC_MSG, xml);
    }

    /**
     * The plain <c> form of the device header, used by most <r> messages here.
     */
    private static String buildHeader() {
        return buildDeviceHeader(false);
    }

    static void sendGetGroupIm(String groupId, String localMsgId) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        // The group id goes in an <e> element here, followed by an empty field, the local message
        // id and a fixed "true".
        xml.append("<e>");
        xml.append(groupId);
        xml.append("</e>");

        xml.append("<e></e>");

        xml.append("<c>");
        xml.append(localMsgId);
        xml.append("</c>");
        xml.append("<c>");
        xml.append("true");
        xml.append("</c>");

        xml.append("</r>");

        sendMessage(RequestType.MOCA_GETGROUPIM, xml);
    }

    static MOCA_STATUS_CODE sendMeetingInfo(String meetingId) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>meetinginfo</c>");

        xml.append("<c>");

        StringBuilder builder = new StringBuilder();
        builder.append("<meetinginfo><meetingid>");
        builder.append(meetingId);
        builder.append("</meetingid></meetinginfo>");

        // The meeting-info body is encoded with encodeXml(..., true), with no trailing blank line.
        xml.append(StringUtils.encodeXml(builder.toString(), true));
        xml.append("</c>");
        xml.append("</r>");

        return sendMessage(RequestType.MOCA_GENERIC_MSG, xml);
    }

    static MOCA_STATUS_CODE sendAddParties(String meetingId, String confId) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>");
        xml.append(meetingId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append("gaddpartiesmeeting");
        xml.append("</c>");

        xml.append("<c>");

        StringBuilder builder = new StringBuilder();
        // meetingId goes in confid and confId in uri. Protocol sip and media av are fixed, and
        // domain and tenant are empty.
        builder.append("<mcugeneric><callparty><confid>");
        builder.append(meetingId);
        builder.append("</confid><protocol>sip</protocol><domain></domain><uri>");
        builder.append(confId);
        builder.append("</uri><media>av</media><tenant></tenant></callparty></mcugeneric>\r\n\r\n");

        xml.append(StringUtils.escapeXml(builder.toString()));

        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_MCU_GENERIC_MSG, xml);
    }

    static MOCA_STATUS_CODE sendCallRouteType(String type) {
        StringBuffer xml = new StringBuffer();
        // type is inserted unescaped under a <callroutetype> root. MOCA_MSG_TO_WRAPPER still goes
        // through the template path.
        xml.append("<callroutetype>");

        xml.append(type);

        xml.append("</callroutetype>");

        RequestType requestType = RequestType.MOCA_MSG_TO_WRAPPER;

        return sendMessage(requestType, xml);
    }

    static MOCA_STATUS_CODE sendChangePassword(String oldPwd, String newPwd) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>changepassword</c>");

        xml.append("<c>");

        StringBuilder builder = new StringBuilder();
        builder.append("<changepassword>");
        builder.append("<username>");
        builder.append(MocaImpl.account.getUserId());
        builder.append("</username>");
        builder.append("<oldpassword>");
        // The passwords go into the inner document unescaped and are encoded together with the
        // rest by encodeXml.
        builder.append(oldPwd);
        builder.append("</oldpassword>");
        builder.append("<newpassword>");
        builder.append(newPwd);
        builder.append("</newpassword>");
        builder.append("</changepassword>");

        xml.append(StringUtils.encodeXml(builder.toString(), true));
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_GENERIC_MSG, xml);
    }

    static MOCA_STATUS_CODE sendJoinScheduledMeeting(String meetingId, String pin) {
        StringBuffer xml = new StringBuffer();
        xml.append("<r>");

        xml.append(buildHeader());

        xml.append("<c>scheduledmeeting</c>");

        xml.append("<c>");
        // A fixed "scheduledmeeting" field, then the meeting id and pin.
        xml.append(meetingId);
        xml.append("</c>");

        xml.append("<c>");
        xml.append(pin);
        xml.append("</c>");

        xml.append("</r>");

        return sendMessage(RequestType.MOCA_RELAY_SMEETING_JOIN, xml);
    }

    // With both latitude and longitude the TURN details are requested by geo location
    static MOCA_STATUS_CODE getTurnDetails(String latitude, String longitude) {
        StringBuffer xml = new StringBuffer();
        // The geo lookup is used only when both coordinates are non-empty. Otherwise a fixed
        // <getturndetails/> body is sent with no <r> wrapper.
        RequestType requestType =
                TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude) ?
                        RequestType.MOCA_GET_TURN_DETAILS : RequestType.MOCA_GET_TURN_DETAILS_BY_GEO;

        if (requestType == RequestType.MOCA_GET_TURN_DETAILS_BY_GEO) {
            xml.append("<r>");
            xml.append("<c>");
            xml.append(latitude);
            xml.append("</c>");

            xml.append("<c>");
            xml.append(longitude);
            xml.append("</c>");

            xml.append("</r>");

        } else {
            xml.append("<getturndetails/>");
        }

        return sendMessage(requestType, xml);
    }


    // Request types with their template codes
    enum RequestType {
        /**
         * Each constant carries the numeric code passed to SendViaTemplate. The codes are not
         * contiguous, so the value sent comes from code, not from the constant's position.
         */
        MOCA_FIND_GATEWAY(1001),
        MOCA_REGISTER(1002),
        MOCA_CHANGE_NUMBER(1003),
        MOCA_AUTHORIZE(1004),
        MOCA_AUTHORIZE_NEW_NUMBER(1005),
        MOCA_RESEND_VERIFICATION_CODE(1006),
        MOCA_UNREGISTER(1008),
        MOCA_ADD_MOCA_CONTACT(1010),
        MOCA_GETGROUPIM(1011),
        MOCA_ADD_CONTACT_GROUP(1012),
        MOCA_INVITE_FRIEND(1013),
        MOCA_DELETE_CONTACT(1014),
        MOCA_DELETE_CONTACT_FROM_GROUP(1015),
        MOCA_ADD_GROUP(1016),
        MOCA_GROUP_HISTORY(1017),
        MOCA_DELETE_GROUP(1018),
        MOCA_CHANGE_ROLE_OF_GROUP(1019),
        MOCA_EXIT_FROM_GROUP(1020),
        MOCA_BLOCK_CONTACT(1021),
        MOCA_UNBLOCK_CONTACT(1022),
        MOCA_SYNC_CONTACTS(1023),
        MOCA_GETALL_CONTACTS(1024),
        MOCA_RENAME_GROUP(1025),
        MOCA_SET_CUSTOM_PICTURE(1026),
        MOCA_SET_GROUP_PICTURE(1027),
        MOCA_DELETE_CUSTOM_PICTURE(1028),
        MOCA_DELETE_GROUP_PICTURE(1029),
        MOCA_GET_CUSTOM_PICTURE(1030),
        MOCA_GET_GROUP_PICTURE(1031),
        MOCA_PUBLISH_PRESENCE(1032),
        MOCA_PUBLISH_LOCATION(1033),
        MOCA_GETCONTACT_LOCATION(1034),
        MOCA_SEND_IM_TO_USER(1035),
        MOCA_EDIT_IM_TO_USER(1036),
        MOCA_SEND_IM_TYPING(1038),
        MOCA_GROUP_IM_TYPING(1039),
        MOCA_STARRED_MESSAGE(1040),
        MOCA_REVIEW_MESSAGE(1041),
        MOCA_RECALL_MESSAGE(1042),
        MOCA_REMOVE_STARRED_MESSAGE(1043),
        MOCA_SEND_CALL_TO_USER(1044),
        MOCA_SEND_CALL_FCM_ACCEPT(1045),
        MOCA_SEND_CALL_FOR_TX(1046),
        MOCA_SEND_CALLTX_TO_USER(1047),
        MOCA_SEND_SWITCHDEVICE(1048),
        MOCA_SEND_RELAY_MESSAGE(1049),
        MOCA_END_DOCSHARE(1050),
        MOCA_JOIN_DOCSHARE(1051),
        MOCA_MOVE_TO_SLIDE(1052),
        MOCA_GRANT_CONTROL(1053),
        MOCA_REVOKE_CONTROL(1054),
        MOCA_NOTIFY_PRESENTER(1055),
        MOCA_SEND_SHEDULED_MEETING(1056),
        MOCA_SEND_NOTIFY_TOHOST(1057),
        MOCA_DELTEGROUPIM_RELAY(1058),
        MOCA_MEETING_INFO(1059),
        MOCA_SEND_FECC_TO_USER(1060),
        MOCA_SEND_MUTE_TO_USER(1061),
        MOCA_SEND_UNMUTE_TO_USER(1062),
        MOCA_SEND_HOLD_TO_USER(1063),
        MOCA_SEND_UNHOLD_TO_USER(1064),
        MOCA_SEND_PAUSE_TO_USER(1065),
        MOCA_SEND_RESUME_TO_USER(1066),
        MOCA_SEND_CONFERENCE_TO_USER(1067),
        MOCA_SEND_CONFERENCE_INVITE(1068),
        MOCA_JOIN_TO_CONFERENCE(1069),
        MOCA_JOIN_SCHEDULED_CONFERENCE(1070),
        MOCA_JOIN_HOST_SCHEDULED_CONF(1071),
        MOCA_END_CONFERENCE(1072),
        MOCA_LEAVE_CONFERENCE(1073),
        MOCA_ROLE_GRANT_CONFERENCE(1074),
        MOCA_ROLE_REVOKE_CONFERENCE(1075),
        MOCA_REMOVE_PARTY_CONFERENCE(1076),
        MOCA_CONFENERENCE_ACTION(1077),
        MOCA_CONFENERENCE_ADDAS(1078),
        MOCA_GET_CONTACT_PRESENCE(1079),
        MOCA_GET_CONTACTS_PRESENCE(1080),
        MOCA_CHECK_USER(1081),
        MOCA_CHECK_NEWUSER(1082),
        MOCA_DELETE_IM(1083),
        MOCA_DELETE_IM_CONTACT(1084),
        MOCA_DELETE_IM_BYGROUP(1085),
        MOCA_LIKE_IM(1086),
        MOCA_GET_IMILIKE_TO_USER(1087),
        MOCA_UPDATE_CONTACT(1088),
        MOCA_SEND_IM_TO_GROUP(1089),
        MOCA_IM_READ(1090),
        MOCA_GROUP_IM_READ(1091),
        MOCA_MEDIA_READ(1092),
        MOCA_GROUP_MEDIA_READ(1093),
        MOCA_IM_STATUS_REPORT(1094),
        MOCA_GET_KEY_FORMEDIA(1095),
        MOCA_GET_KEY_FORMEDIA_DOCS(1096),
        MOCA_UPLOAD_FILE(1097),
        MOCA_UPLOAD_DOCS(1098),
        MOCA_UPLOAD_FILE_INGROUP(1099),
        MOCA_UPLOAD_PIC_INGROUP(1100),
        MOCA_UPLOAD_DOCS_INGROUP(1101),
        MOCA_SEND_SDP_TO_USER(1102),
        MOCA_SEND_ICE_TO_USER(1103),
        MOCA_SETDEVICE_TOKEN(1104),
        MOCA_DELETE_DEVICE_TOKEN(1105),
        MOCA_SEND_KEEPALIVE(1106),
        MOCA_MUTE_GROUP(1107),
        MOCA_UNMUTE_GROUP(1108),
        MOCA_MUTE_CONTACT(1109),
        MOCA_UNMUTE_CONTACT(1110),
        MOCA_SEND_FINAL_CANDIDATES_TO_USER(1111),
        MOCA_SET_QRCODE(1112),
        MOCA_SET_WEBACCESS(1113),
        MOCA_SET_SUBSCRIBE(1114),
        MOCA_SELECTIVE_CALLFORWARD(1115),
        MOCA_SEND_WBIM_TO_USER(1116),
        MOCA_SEND_GROUPWBIM(1117),
        MOCA_ENABLE_GROUP(1118),
        MOCA_DISABLE_GROUP(1119),
        MOCA_RELAY_GROUP(1120),
        MOCA_MYSTATUS(1121),
        MOCA_MYSTATUS_MARK_LIKES(1122),
        MOCA_MYSTATUS_GET_LIKES(1123),
        MOCA_MYSTATUS_GET_UPDATE(1124),
        MOCA_SET_PRIVACY(1125),
        MOCA_CALLFORWARD_SETTING(1126),
        MOCA_GET_TURN_DETAILS(1127),
        MOCA_GET_TURN_DETAILS_BY_GEO(1128),
        MOCA_MYSTATUS_DELETE(1151),
        MOCA_MYSTATUS_VIEWED_DETAILS(1152),
        MOCA_MYSTATUS_PRIVACY(1153),
        MOCA_SEND_FECC_RESET_TO_USER(2101),
        MOCA_CALL_TRANSFER_EXTRA(2201),
        MOCA_RELAY_GROUP_IM_DELETE(2301),
        MOCA_RELAY_REMOVE_GROUP(2302),
        MOCA_RELAY_SMEETING_JOIN(2351),
        MOCA_GET_ALL_RECORDINGS(2353),
        MOCA_GET_ALL_CALL_LOGS(2354),
        MOCA_RELAY_GENERIC_MSG(2371),
        MOCA_GENERIC_MSG(2372),
        MOCA_MCU_GENERIC_MSG(2373),
        MOCA_GET_MY_DISPLAY_NAME(11011),
        MOCA_UPDATE(11012),
        MOCA_NIRVANA_REGISTER(20010),
        MOCA_GET_CONTACT_CLIENT_INFO(12013),
        /**
         * Of the negative codes, the two custom types are sent raw by sendMessage without their
         * code, while MOCA_MSG_TO_WRAPPER still uses its code.
         */
        MOCA_MSG_TO_WRAPPER(-1100),
        MOCA_CUSTOM_RELAY(-2001),
        MOCA_CUSTOM_INCUCC(-2002);


        /**
         * Read only by sendMessage when choosing the template.
         */
        private final int code;

        RequestType(int code) {
            this.code = code;
        }
    }
}
