/*
 * Holds a scheduled meeting's title, host, start time and id, and converts between those fields
 * and message text. parse and isMeetingLink recognise either plain scheduled-meeting text or IM
 * XML and hand it to fromLink. fromLink prefers a meeting the app controller already knows, and
 * otherwise extracts the fields from labels or tags. buildHtml writes the plain-text form that
 * fromLink's text branch reads back, ending in a base64 id tag, and toMessage renders a short
 * summary. status records whether the meeting is known, being fetched, expired or unknown.
 */
package com.pelvino.triton.apputils;

import android.text.Html;
import android.text.TextUtils;

import com.pelvino.triton.AppController;
import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.MainActivity;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

public class MeetingInfo {
    public String title;
    public String host;
    public MeetingStatus status = MeetingStatus.None;
    public long startTime;
    public String timeText;
    public String id;

    public MeetingInfo(String id, String meetingTitle, String host, long startTime) {
        this.title = meetingTitle;
        this.host = host;
        this.startTime = startTime;
        this.id = id;

        // A meeting the controller already knows is Active. Otherwise the SDK is asked for it: an
        // OK status code means Loading and any other code means Expired. Without an SDK instance
        // the status stays None.
        ChatHelper.MeetingInfo info = AppController.getInstance().findMeetingById(id);
        if (info == null) {
            if (Moca.instance() == null) {
                status = MeetingStatus.None;
                return;
            }

            MOCA_STATUS_CODE code = Moca.instance().getMeetingInfo(id);
            if (code == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                status = MeetingStatus.Loading;
            else
                status = MeetingStatus.Expired;
        } else {
            status = MeetingStatus.Active;
        }
    }

    public MeetingInfo(ChatHelper.MeetingInfo info) {
        title = info.title;

        String hostName;
        // The host is shown as the own account's display name, a known contact's display name, or
        // else the raw host value.
        if (MainActivity.isOwnUser(info.host)) {
            hostName = MainActivity.accountInfo.displayName;
        } else {
            ChatHelper.Contact c = AppController.getInstance().findContact(info.host);
            if (c != null) {
                hostName = c.displayName;
            } else {
                hostName = info.host;
            }
        }
        host = hostName;
        startTime = info.startTime;
        id = info.id;

        status = MeetingStatus.Active;
    }

    public static MeetingInfo parse(String message) {
        return parseWithOptions(false, message);
    }

    /**
     * Scheduled-meeting text is always accepted; other text must be IM XML unless
     * ignoreXmlCompliance is set. Both routes call fromLink without the soft limit.
     */
    public static MeetingInfo parseWithOptions(boolean ignoreXmlCompliance, String aMessage) {
        if (TextUtils.isEmpty(aMessage))
            return null;

        if (MessageHelper.isScheduledMeetingText(aMessage)) {
            return fromLink(aMessage, false);
        } else if (!ignoreXmlCompliance && !MessageHelper.isImXml(aMessage)) {
            return null;
        }

        return fromLink(aMessage, false);
    }

    /**
     * The labels written here (Title:, Host:, Start Time:, GMT) are the markers fromLink searches
     * for, so changing them breaks parsing of messages produced here.
     */
    private String buildHtml() {
        String imgAppName = MainActivity.getAppNameVariant(2);
        StringBuilder b = new StringBuilder();
        b.append("<b>----- ").append(imgAppName).append(" SCHEDULED MEETING").append(" -----</b>");
        b.append("<br/><b>Title:</b> ").append(title);
        b.append("<br/><b>Host:</b> ").append(host);
        b.append("<br/><b>Start Time:</b> ");
        b.append(AppUtils.formatCustom("dd/MMM/yy HH:mm", AppUtils.normalizeToUtc(startTime)));
        b.append(" GMT");
        b.append("<br/>----------");
        b.append(toIdTag(true));

        return b.toString();
    }

    /**
     * Returns the trimmed text between the first start and the first end; "Title: Sync Host: Ann"
     * with Title: and Host: gives "Sync". An end marker that is missing or comes before the start
     * makes substring throw, which fromLink catches.
     */
    private static String extractBetween(String message, String start, String end) {
        if (TextUtils.isEmpty(message))
            return null;

        String output = message.substring(message.indexOf(start) + start.length(), message.indexOf(end));
        if (!TextUtils.isEmpty(output))
            return output.trim();

        return output;
    }

    public static boolean isMeetingLink(String aMessage) {
        if (TextUtils.isEmpty(aMessage))
            return false;

        if (MessageHelper.isScheduledMeetingText(aMessage))
            return true;


        // XML counts only if fromLink, under the soft limit, finds an id tag and parses without
        // error.
        return MessageHelper.isImXml(aMessage) && fromLink(aMessage, true) != null;
    }

    private static MeetingInfo fromLink(String aMessage, boolean softLimit) {
        MeetingInfo result = null;
        String text = null;
        // the start time text is kept as written when the meeting is parsed from plain text
        boolean fromText = false;

        try {
            // For plain text, a known id reuses the stored meeting; otherwise the HTML is
            // flattened and each field is cut out between its labels. Text without an id yields
            // null.
            if (MessageHelper.isScheduledMeetingText(aMessage)) {
                String id = MessageHelper.extractIdFromMessage(aMessage);
                if (!TextUtils.isEmpty(id)) {
                    ChatHelper.MeetingInfo info = AppController.getInstance().findMeetingById(id);
                    if (info != null) {
                        result = new MeetingInfo(info);
                    } else {
                        String input = Html.fromHtml(aMessage).toString();
                        String title = extractBetween(input, "Title:", "Host:");
                        String host = extractBetween(input, "Host:", "Start Time:");
                        text = extractBetween(input, "Start Time:", " GMT");
                        long standardStartTime = (long) -1;

                        // The start time stays -1 when the text is empty; only a value other than
                        // -1 is converted from local time to UTC milliseconds.
                        if (!TextUtils.isEmpty(text))
                            standardStartTime = AppUtils.parseShortDate(text);

                        if (standardStartTime != -1)
                            standardStartTime = AppUtils.toUtcMillisFromLocal(standardStartTime);

                        result = new MeetingInfo(id, title, host, standardStartTime);
                        fromText = true;
                    }
                } else
                    return result;
            } else {
                String title = StringUtils.extractTagValue(aMessage, "title");
                String host = StringUtils.extractTagValue(aMessage, "host");
                String id = StringUtils.extractTagValue(aMessage, "id");
                // Under the soft limit, XML without an id is rejected; stime falls back to -1 when
                // it is absent or toLong can't read it.
                if (softLimit && TextUtils.isEmpty(id))
                    return result;

                String startTimeText = StringUtils.extractTagValue(aMessage, "stime");
                long startTime = (long) -1;

                if (!TextUtils.isEmpty(startTimeText))
                    startTime = StringUtils.toLong(startTimeText, -1L);

                result = new MeetingInfo(id, title, host, startTime);
            }
        } catch (Exception e) {
            // Every branch assigns result last, so an exception here returns null.
            return result;
        }

        try {
            // Text parsed from a plain message keeps the time as written; otherwise it is
            // formatted from startTime the same way buildHtml does. A formatting error leaves
            // timeText null.
            if (!fromText)
                result.timeText = AppUtils.formatCustom("dd/MMM/yy HH:mm", AppUtils.normalizeToUtc(result.startTime)) + " GMT";
            else
                result.timeText = text + " GMT";
        } catch (Exception e) {
            //do nothing
        }

        return result;
    }

    public String toMessage(boolean forNotification) {
        String output;
        // Both title and host are needed. A notification puts "Meeting", the title, the host and
        // the time on separate lines, while chat text joins title, host and time with line-break
        // tags.
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(host)) {
            String line = forNotification ? "\n" : "<br/>";
            if (forNotification)
                output = "Meeting" + "\n" + title + "\n";
            else
                output = title + "<br/>";

            output += host + line + timeText;
        } else {
            output = "Schedule meeting" + "<br/>This message not supported in this version";
        }

        return output;
    }

    public String toScheduleHtml() {
        return buildHtml();
    }

    /**
     * With base64 the tag is encoded through AppUtils, which is the form buildHtml appends.
     */
    public String toIdTag(boolean base64) {
        String output = "<id>" + id + "</id>";
        if (base64) {
            return AppUtils.encodeBase64(output, true);
        }

        return output;
    }

    @Override
    public String toString() {
        return "";
    }

    public enum MeetingStatus {
        None,
        Active,
        Loading,
        Expired
    }
}
