/*
 * Models a scheduled meeting and converts it to and from the server's wire format. loadFromMap
 * fills fields from a parsed response map. buildRequestXml produces the create, update, delete or
 * cancel request body. isValid, hasStartTime and isCancellable check the current field values. The
 * shared account's guest mode changes which tags are written and where the tenant name comes from.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MOCA_SCHEDULE_MEETING {

	private static String TAG = "MOCA_SCHEDULE_MEETING";

	public String id = "";

	public String title = "";

	public String host = "";

	public List<String> participants = new ArrayList<>();

	public List<String> guestParticipants = new ArrayList<>();

	public boolean waitForLobby;

	public boolean isBroadcast;

	public String description = "";

	public String tenantId = "";

	public String hostPin = "";

	public String participantPin = "";

	public boolean isRecordEnabled;

	public boolean isDialIn;

    public boolean isPersonal;

	public long createdTime;

	public long startTime = -1;

	public long endTime = -1;

	public String durationType = "";

	public String recurrenceType = "";

	public String meetingPIN = "";

	public String masterDialIn = "";

    public boolean isLive;

    public boolean isDeleted;

	public MOCA_SCHEDULE_MEETING () {
		
	}

	/**
	 * Participant lists are added into this object's own lists, so later changes to rhs's lists do
	 * not show here. isLive and isDeleted are not copied and stay false.
	 */
	public MOCA_SCHEDULE_MEETING(MOCA_SCHEDULE_MEETING rhs) {

        this.id = rhs.id;

		this.title = rhs.title;

		this.host = rhs.host;

		this.participants.addAll(rhs.participants);

		this.guestParticipants.addAll(rhs.guestParticipants);

		this.createdTime = rhs.createdTime;

		this.startTime = rhs.startTime;

		this.endTime = rhs.endTime;

		this.durationType = rhs.durationType;

		this.recurrenceType = rhs.recurrenceType;

		this.waitForLobby = rhs.waitForLobby;

		this.isBroadcast = rhs.isBroadcast;

		this.description = rhs.description;

		this.tenantId = rhs.tenantId;

		this.hostPin = rhs.hostPin;

		this.participantPin = rhs.participantPin;

		this.isRecordEnabled = rhs.isRecordEnabled;

		this.isDialIn = rhs.isDialIn;

        this.isPersonal = rhs.isPersonal;

		this.meetingPIN = rhs.meetingPIN;

		this.masterDialIn = rhs.masterDialIn;
	}

	/**
	 * Returns null for any op other than create, update, delete or cancel. A null op throws
	 * NullPointerException at the string switch. The finished body passes through encodeText as a
	 * whole, after the title has already been encoded separately.
	 */
	protected String buildRequestXml(String op) {

		StringBuffer sb = new StringBuffer();

		switch (op) {
			case "create":
				sb.append("<createmeeting>");
				break;
			case "update":
				sb.append("<updatemeeting>");
				break;
			case "delete":
				sb.append("<deletemeeting>");
				break;
			case "cancel":
				sb.append("<cancelmeeting>");
				break;
			default:
				return null;
		}

		sb.append("<meetingid>");
		sb.append(this.id);
		sb.append("</meetingid>");
		sb.append("<username>");
		sb.append(this.host);
		sb.append("</username>");

		// Delete and cancel close their root element and return here, so the body carries only id,
		// username and, in guest mode, the tenant. The closing switch at the end is reached only
		// for create and update.
		if(op.equals("delete") || op.equals("cancel")) {
			if (MocaImpl.account.guest.isOn) {
				sb.append("<tenantname>");
				// An empty tenantId falls back to the guest account's tenant name.
				sb.append(TextUtils.isEmpty(tenantId) ? MocaImpl.account.guest.tenantName : tenantId);
				sb.append("</tenantname>");
			}

			switch (op) {
				case "delete":
					sb.append("</deletemeeting>");
					break;
				case "cancel":
					sb.append("</cancelmeeting>");
					break;
			}

			return StringUtils.encodeText(sb.toString(), true);
		}

		sb.append("<title>");
		sb.append(StringUtils.encodeText(this.title, true));
		sb.append("</title>");
		// startTime goes through toServerTime before being formatted with the shared
		// StringUtils.dateFormat.
		long st = StringUtils.toServerTime(this.startTime);
		String stime = StringUtils.dateFormat.format(new Date(st));
		sb.append("<starttime>");
		sb.append(stime);
		sb.append("</starttime>");
		sb.append("<duration>");
		sb.append(this.durationType);
		sb.append("</duration>");
		sb.append("<recurrence>");
		sb.append(this.recurrenceType);
		sb.append("</recurrence>");

		sb.append("<participants>");
		// Lists are sent comma-joined, e.g. [a, b] becomes a,b; an empty list gives an empty
		// element.
		sb.append(TextUtils.join(",", this.participants));
		sb.append("</participants>");

		sb.append("<guest>");
		sb.append(TextUtils.join(",", this.guestParticipants));
		sb.append("</guest>");

		sb.append("<meetingpassword>");
		sb.append(this.meetingPIN);
		sb.append("</meetingpassword>");
		sb.append("<waitforlobby>");
		// Lobby waiting is sent as 1 or 0, while the other flags use yes or no.
		sb.append(this.waitForLobby ? 1 : 0);
		sb.append("</waitforlobby>");
        // In guest mode the broadcast flag is sent under lecturemode, otherwise under isbroadcast;
        // loadFromMap reads either name back.
        if (MocaImpl.account.guest.isOn) {
            sb.append("<lecturemode>");
            sb.append(this.isBroadcast ? "yes" : "no");
            sb.append("</lecturemode>");
        } else {
            sb.append("<isbroadcast>");
            sb.append(this.isBroadcast ? "yes" : "no");
            sb.append("</isbroadcast>");
        }
		sb.append("<recordmeeting>");
		sb.append(this.isRecordEnabled ? "yes" : "no");
		sb.append("</recordmeeting>");
		sb.append("<description>");
		// The description goes through escapeText, not encodeText as the title does.
		sb.append(StringUtils.escapeText(this.description));
		sb.append("</description>");
		if (op.equals("create") || op.equals("update")) {
			sb.append("<dialin>");
			sb.append(this.isDialIn ? "yes" : "no");
			sb.append("</dialin>");
			// Pins and tenant are sent only in guest mode; each pin passes through formatPin
			// first.
			if (MocaImpl.account.guest.isOn) {
				sb.append("<ownerpin>");
				sb.append(StringUtils.formatPin(this.hostPin));
				sb.append("</ownerpin>");
				sb.append("<participantpin>");
				sb.append(StringUtils.formatPin(this.participantPin));
				sb.append("</participantpin>");
				sb.append("<tenantname>");
				sb.append(TextUtils.isEmpty(tenantId) ? MocaImpl.account.guest.tenantName : tenantId);
				sb.append("</tenantname>");
			}
		}

		switch (op) {
			case "create":
				sb.append("</createmeeting>");
				break;
			case "update":
				sb.append("</updatemeeting>");
				break;
			case "delete":
				sb.append("</deletemeeting>");
				break;
			case "cancel":
				sb.append("</cancelmeeting>");
				break;
		}

		String meetingXml = sb.toString();
		meetingXml = StringUtils.encodeText(meetingXml, true);
		return meetingXml;
	}

	/**
	 * A missing String key leaves that field null rather than empty, because HashMap.get returns
	 * null. The parse helpers are given -1 or false as their fallback values. participants and
	 * guestParticipants are replaced by the lists that splitList returns.
	 */
	protected void loadFromMap(HashMap<String, String> map) {
		this.id = map.get("id");

		this.title = StringUtils.decodeText(map.get("meetingname"));

		this.host = map.get("owner");

		this.recurrenceType = map.get("RecurrenceTime");

		this.description = StringUtils.decodeText(map.get("notes"));

		this.startTime = StringUtils.parseLong(map.get("starttime"), -1L);

		this.endTime = StringUtils.parseLong(map.get("endtime"), -1L);

		this.createdTime = StringUtils.parseLong(map.get("createdtime"), -1L);

		this.participants = StringUtils.splitList(map.get("participants"));

		this.guestParticipants = StringUtils.splitList(map.get("guestlist"));

		this.waitForLobby = StringUtils.parseBoolean(map.get("waittillownerjoin"), false);

		// Reads the first key present, in the order isbroadcast, islecturemode, lecturemode. If
		// none is present the flag is false. For example, a map holding only lecturemode takes its
		// value.
		this.isBroadcast = map.containsKey("isbroadcast") ? StringUtils.parseBoolean(map.get("isbroadcast"), false) : 
            (map.containsKey("islecturemode") ? StringUtils.parseBoolean(map.get("islecturemode"), false) : 
                (map.containsKey("lecturemode") ? StringUtils.parseBoolean(map.get("lecturemode"), false) : false));

		this.isRecordEnabled = StringUtils.parseBoolean(map.get("recordmeeting"), false);

		this.tenantId = map.get("tenantid");

		this.hostPin = map.get("HostPin");

		this.participantPin = map.get("ParticipantPin");

		this.meetingPIN = map.get("meetingpassword");

		this.isDialIn = StringUtils.parseBoolean(map.get("dialin"), false);

		this.masterDialIn = map.get("masterdialin");
	}

    /**
     * Requires a non-empty id, title and host and at least one participant; times, pins and guests
     * are not checked.
     */
    protected boolean isValid() {
        if (TextUtils.isEmpty(this.id)) {
            return false;
        } else if (TextUtils.isEmpty(this.title)) {
            return false;
        } else if (TextUtils.isEmpty(this.host)) {
            return false;
        } else if (0 == this.participants.size()) {
            return false;
        }
        return true;
    }

	/**
	 * An unset start of -1 and a start of 0 both count as having no start time.
	 */
	protected boolean hasStartTime() {
		return this.startTime > 0;
	}

	/**
	 * With 600000 ms as the limit, a start 11 minutes ahead gives diff 660000 and true, and
	 * exactly 10 minutes gives false. An unset startTime of -1 gives a negative diff and false.
	 */
	public boolean isCancellable() {
		long diff = this.startTime - System.currentTimeMillis();
		return (diff > (10 * 60 * 1000)); // cancellable only until 10 minutes before start
	}

	public String toString() {
		return "";
	}
}
