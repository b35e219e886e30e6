package com.pelvino.tritonsdk;

import java.util.HashMap;
import java.util.List;

public class MOCA_CONTACT {

    // user primary identity
    public String mobileNo = "";

    public String ccode = "";

    // raw mobile(contact) number as present in the ab
    public String rawMobileNo = "";

    // display name
    public String displayName = "";

    public String type = "";

    // user presence
    public String presence = "";

    // status message
    public String statusMsg = "";

    public String downloadPath = "";

    // photo uri
    public String photoUri = "";

    // user primary email address
    public String email = "";

    // direct inward dial number
    public String did = "";

    // user extension
    public String extn = "";

    protected String tempKey = "";

    // user role in a group
    protected MOCA_GROUP_ROLE role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;

    // user registration state
    public MocaCommon.RegistrationState state = MocaCommon.RegistrationState.Registered;

    // user is disabled or not
    public boolean isDisabled = false;

    // user is blocked or not
    public boolean isBlocked = false;

    // user is deleted(remove from server)
    public boolean isDeleted = false;

    // user is in your contacts or not
    public boolean isAbContact = false;

    // last seen timestamp
    public long lastSeenAt = -1;

    // user has blocked you or not
    public boolean iAmBlocked = false;

    // user is muted or not
    public boolean isMuted = false;

    // user is in server contacts or not
    public boolean isServerContact = true;

    public List<String> groupIds = null;

    public MOCA_CONTACT() { }
    
    protected MOCA_CONTACT(DB_Common.ContactRecord rec) {
        this.mobileNo = rec.mobileNo;
        this.displayName = rec.displayName;
        this.type = rec.type;
        this.isBlocked = rec.isBlocked;
        this.iAmBlocked = rec.iAmBlocked;
        // Presence is forced to "Offline" when either side has blocked the other, so the stored
        // presence is never shown for a blocked contact.
        this.presence = (this.isBlocked || this.iAmBlocked) ? "Offline" : rec.presence;
        this.statusMsg = rec.statusMsg;
        this.lastSeenAt = rec.lastSeenAt;
        this.downloadPath = rec.downloadPath;
        this.photoUri = rec.photoUri;
        this.email = rec.email;
        this.did = rec.did;
        this.extn = rec.extn;
        // The record's state is carried over by ordinal, so its position must be a valid index
        // into MocaCommon.RegistrationState.
        this.setState(rec.state.ordinal());
        this.isDisabled = rec.isDisabled;
        this.isDeleted = rec.isDeleted;
        this.isMuted = rec.isMuted;
    }

    /**
     * Builds a contact from a server key/value map. Keys absent from the map leave the field null
     * rather than the "" default.
     */
    protected static MOCA_CONTACT fromMap(HashMap<String, String> map) {
        MOCA_CONTACT c = new MOCA_CONTACT();
        c.mobileNo = map.get("username");
        c.email = map.get("email");
        c.displayName = StringUtils.decodeText(map.get("displayname"));
        c.extn = map.get("extension");
        c.did = map.get("did");
        return c;
    }

    /**
     * Returns true if presence, status message or last-seen changed. A null incoming presence or
     * status leaves that field as is, and so does a null current value.
     */
    protected boolean updatePresence(String pres, String stat, String ls) {
        boolean change = false;
        if (null != this.presence && null != pres && !this.presence.equals(pres)) {
            this.presence = pres;
            change = true;
        }
        if (null != this.statusMsg && null != stat && !this.statusMsg.equals(stat)) {
            this.statusMsg = stat;
            change = true;
        }
        // Unlike presence and status, last-seen is always overwritten, so a missing or unparsable
        // value resets it to -1.
        long ts = StringUtils.parseLong(ls, -1L);
        if (this.lastSeenAt != ts) {
            this.lastSeenAt = ts;
            change = true;
        }
        return change;
    }

    public void normalize() {
        // The literal text "null" in any letter case is cleared to an empty email.
        if (this.email != null && this.email.equalsIgnoreCase("null")) {
            this.email = "";
        }
    }

    /**
     * idx is used directly as an enum index; a value outside the range throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setState(int idx) {
        this.state = MocaCommon.RegistrationState.values()[idx];
    }

    @Override
    public String toString() {
        return "";
    }
}
