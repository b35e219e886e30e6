/*
 * Holds the signed-in account's profile and settings. It is built either from a server user
 * profile or from a stored account record. The two constructors fill different subsets of fields,
 * and any field a source does not set keeps its default.
 */
package com.pelvino.tritonsdk;

public class MOCA_LOGIN_USER {

    // user primary identity
    public String mobileNo = "";

    // password
    public String password = "";
    
    // registration domain
    public String domain = "";

    // display name
    public String displayName = "";

    // user primary email address
    public String email = "";

    // device name
    public String deviceName = "";

    // last update timestamp
    public long time = -1;

    // user is valid or soft deleted one
    public boolean IsActive = false;

    // user custom status
    public String statusMsg = "";

    // location service url
    public String mapUrl = "";

    public String wbUrl = "";

    public String staticMapUrl = "";

    // user presence
    public MOCA_USER_PRESENCE presence = MOCA_USER_PRESENCE.Offline;

    public MocaSettings.UserStats private_userStats = new MocaSettings.UserStats();

    public MocaSettings.GuestClient guest = new MocaSettings.GuestClient();

    public boolean meetingRecordingOn;
    
    public boolean p2pRecordingOn;
    
    public boolean locationServicesOn;

    /**
     * Has no initializer, so it is null unless the account-record constructor sets it.
     */
    public DB_Common.RegistrationState state;

    public MOCA_LOGIN_USER() {}

    /**
     * Guest settings are copied only when the profile's guest mode is on; otherwise guest keeps
     * its freshly created default. Stats are copied unconditionally. time and state are not set on
     * this path, so they stay -1 and null.
     */
    protected MOCA_LOGIN_USER(MocaCommon.UserProfile up) {
        this.mobileNo = up.userId;
        this.password = up.displayName;
        this.displayName = up.avatarUrl;
        this.email = up.status;
        this.deviceName = up.nickname;
        this.presence = up.presence;
        this.statusMsg = up.region;
        this.IsActive = up.online;
        this.mapUrl = up.locationServiceUrl;
        this.wbUrl = up.wbUrl;
        this.staticMapUrl = up.staticMapUrl;
        this.meetingRecordingOn = up.hidden;
        this.p2pRecordingOn = up.muted;
        this.locationServicesOn = up.verified;
        if (up.guest.isOn) {
            this.guest.set(up.guest);
        }
        this.private_userStats.set(up.stats);
    }

    /**
     * The recording, location and URL fields other than mapUrl are not set here, so the three
     * flags stay false and wbUrl and staticMapUrl stay empty. Guest and stats keep their default
     * objects.
     */
    protected MOCA_LOGIN_USER(DB_Common.AccountRecord rec) {
        this.mobileNo = rec.accountId;
        this.password = rec.password;
        this.displayName = rec.displayName;
        this.email = rec.email;
        this.deviceName = rec.deviceName;
        this.time = rec.lastLoginTime;
        this.state = rec.state;
        this.statusMsg = rec.statusText;
        this.presence = rec.presence;
        this.mapUrl = rec.lastIp;
    }

    /**
     * Offline is passed to getPresence as the fallback value for text it does not match.
     */
    public void setPresence(String p) {
        this.presence = MOCA_USER_PRESENCE.getPresence(p, MOCA_USER_PRESENCE.Offline);
    }

    @Override
    public String toString() {
        return "";
    }
}
