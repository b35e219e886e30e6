/*
 * Holds one user's membership in a group. It is filled either from a membership record (member id,
 * history flag and role) or from a group-contact record (name, image, enabled and deleted flags,
 * creation time). Fields that the chosen record lacks keep their defaults.
 */
package com.pelvino.tritonsdk;

public class MOCA_GROUP_CONTACT {
    
    public String mobileNo = "";

    // group id
    public String groupId = "";

    // group name
    public String groupName = "";

    public String picturePath = "";

    // user role (admin|participant)
    public MOCA_GROUP_ROLE role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;

    // is group enabled or not
    public boolean isEnabled = true;

    public boolean isDeleted = false;
    
    // history on or not
    public boolean historyOn = false;
    
    // created at timestamp
    public long createdAt = -1;

    protected String groupKey = "";

    protected String groupTag = "";

    protected String groupSubject = "";

    public MOCA_GROUP_CONTACT() {}

    public MOCA_GROUP_CONTACT(DB_Common.GroupRecord rec) {
        this.mobileNo = rec.memberId;
        this.groupId = rec.groupId;
        this.historyOn = rec.historyOn;
        this.setRole(rec.groupRole);
    }

    public MOCA_GROUP_CONTACT(DB_Common.GroupContactRecord rec) {
        this.mobileNo = rec.mobileNo;
        this.groupId = rec.groupId;
        this.groupName = rec.groupName;
        this.isEnabled = rec.isEnabled;
        this.isDeleted = rec.isDeleted;
        this.picturePath = rec.groupImage;
        this.createdAt = rec.createdAt;
    }

    /**
     * A role of -1 maps to participant. Any other value is used as an ordinal into
     * MOCA_GROUP_ROLE, so a value outside that range throws ArrayIndexOutOfBoundsException.
     */
    public void setRole(int role) {
        this.role = (-1 == role) ? MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT : MOCA_GROUP_ROLE.values()[role];
    }

    @Override
    public String toString() {
        return "";
    }
}
