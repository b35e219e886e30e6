/*
 * Groups the SDK's settings and data holders as static nested types and enums under a class that
 * cannot be instantiated. Several holders have a reset method that restores their defaults and a
 * set method that copies another instance's fields. This lets callers keep one long-lived object
 * and refresh it in place. Parse helpers build or update holders from string maps of key/value
 * pairs and fall back to defaults when a key is missing. Some enums carry lowercase wire strings
 * used for lookup by text. The notification enums carry display labels, and stored records rebuild
 * them by ordinal, so the order of their constants is part of the saved data.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class MocaSettings
{

    private static final String TAG = "MocaSettings";

    /**
     * Private so the outer class serves only as a namespace for its nested types.
     */
    private MocaSettings()
    {
    }

    /**
     * Plain record of the client device, OS, app version, user and network. Every field is a
     * string except the long when.
     */
    public static class ClientInfo
    {

        public String id;
        public String maker;
        public String model;
        public String display;
        public String clockSpeed;
        public String ram;
        public String os;
        public String osVersionCode;
        public String osVersionName;
        public String versionCode;
        public String versionName;
        public long when;
        public String user;
        public String nwIp;
        public String nwOperator;
        public String nwType;

        @Override
        public String toString()
        {
            return "";
        }

    }

    /**
     * Tracks the contact, group and IM counts as a previous baseline plus a running current delta.
     * It also holds five IM counts that stay -1 until set(int, int, int, int, int) supplies them.
     */
    public static class UserStats
    {

        /**
         * Each count is split in two. The prev value is the baseline stored by setPreviousCount,
         * and the crnt value is the delta changed by the increment and decrement methods. The
         * getters return their sum.
         */
        private int prevContacts = 0;
        private int crntContacts = 0;
        private int prevGroups = 0;
        private int crntGroups = 0;
        private int prevIms = 0;
        private int crntIms = 0;

        /**
         * -1 marks an IM count not yet supplied, and getSessionForPostXml writes it out as -1.
         */
        private int p2pIms = -1;
        private int groupIms = -1;
        private int recentIms = -1;
        private int recentP2pIms = -1;
        private int recentGroupIms = -1;

        /**
         * An argument of -1 leaves that counter untouched, and any other value, including 0,
         * subtracts exactly one. The arguments are therefore flags, not amounts. For example,
         * decrementCurrentCount(5, -1, 0) lowers the contact and IM deltas by one each and leaves
         * groups alone. Nothing stops a delta going below zero.
         */
        public void decrementCurrentCount(int contacts, int groups, int ims)
        {
            if (contacts != -1)
                crntContacts--;

            if (groups != -1)
                crntGroups--;

            if (ims != -1)
                crntIms--;
        }

        /**
         * Formats each pair as prev+crnt without adding them. For example, baseline 10 and delta 2
         * for contacts, with zero groups and IMs, give "10+2, 0+0, 0+0".
         */
        public String get()
        {
            return (prevContacts + "+" + crntContacts) + ", " + (prevGroups + "+" + crntGroups) + ", " + (prevIms + "+" + crntIms);
        }

        /**
         * The total is baseline plus delta, so baseline 10 with delta -1 returns 9.
         */
        public int getContacts()
        {
            return prevContacts + crntContacts;
        }

        public int getGroups()
        {
            return prevGroups + crntGroups;
        }

        public int getIms()
        {
            return prevIms + crntIms;
        }

        /**
         * Builds the s element in a fixed order: the database size from DatabaseManager, the three
         * summed totals, then the five IM counts. Those five appear as -1 if set(int, int, int,
         * int, int) was never called.
         */
        protected String getSessionForPostXml()
        {

            return "<s><dbs>" + DatabaseManager.getDatabaseSize() + "</dbs>" + "<cnt>" + getContacts() + "</cnt>" + "<grp>" + getGroups() + "</grp>" + "<im>" + getIms() + "</im>" + "<pim>" + p2pIms + "</pim>" + "<gim>" + groupIms + "</gim>" +
                    "<rim>" + recentIms + "</rim>" + "<rpim>" + recentP2pIms + "</rpim>" + "<rgim>" + recentGroupIms + "</rgim>" + "</s>";
        }

        /**
         * Mirrors decrementCurrentCount: -1 skips a counter, and any other value adds exactly one
         * to its delta.
         */
        public void incrementCurrentCount(int contacts, int groups, int ims)
        {
            if (contacts != -1)
                crntContacts++;

            if (groups != -1)
                crntGroups++;

            if (ims != -1)
                crntIms++;
        }

        /**
         * Zeroes baselines and deltas but keeps the five IM counts stored by set(int, int, int,
         * int, int).
         */
        protected void reset()
        {
            prevContacts = crntContacts = 0;
            prevGroups = crntGroups = 0;
            prevIms = crntIms = 0;
        }

        /**
         * Stores the five IM counts in argument order: p2p, group, recent, recent p2p, recent
         * group. Within this class only getSessionForPostXml reads them.
         */
        protected void set(int pIms, int gims, int rim, int rpim, int rgim)
        {
            p2pIms = pIms;
            groupIms = gims;
            recentIms = rim;
            recentP2pIms = rpim;
            recentGroupIms = rgim;
        }

        /**
         * Copies the three baselines and three deltas from info, which must be non-null. The five
         * IM counts are not copied and keep this instance's values.
         */
        public void set(UserStats info)
        {
            prevContacts = info.prevContacts;
            prevGroups = info.prevGroups;
            prevIms = info.prevIms;
            crntContacts = info.crntContacts;
            crntGroups = info.crntGroups;
            crntIms = info.crntIms;
        }

        /**
         * Replaces only the baselines and leaves the deltas. For example, a delta of 3 with a new
         * baseline of 40 makes getContacts return 43.
         */
        public void setPreviousCount(int contacts, int groups, int ims)
        {
            prevContacts = contacts;
            prevGroups = groups;
            prevIms = ims;
        }

        public String toString()
        {
            return "";
        }

    }

    public enum MOCA_FEATURE {
        None, IM, FT, Audio, Video, DocShare, Whiteboard, LocationServer, CallTransfer, MultiLogin, SwitchDevice, Conference, All,
    }

    /**
     * Current video layout: its name, the screen size as text, whether screens exist before or
     * after this one, and the VideoRect tiles.
     */
    public static class VideoLayoutInfo
    {

        public String layout = "";
        public String screenWidth = "";
        public String screenHeight = "";
        public boolean hasNextScreen = false;
        public boolean hasPreviousScreen = false;
        public List<VideoRect> rectangles = new ArrayList<VideoRect>();

        /**
         * The XML body is parsed first, and the fallback runs only when that yields an empty or
         * null layout name. In the fallback, the layout comes from the head map and width and
         * height from XML elements. The rectangles stay as the XML parser returned them. If head
         * has no layout key, layout becomes null.
         */
        public static VideoLayoutInfo parser(HashMap<String, String> head, String xml)
        {
            VideoLayoutInfo info = TritonXmlParser.parseVideoLayout(xml);
            if (TextUtils.isEmpty(info.layout))
            {
                // no layout parsed: fall back to the header values
                info.layout = head.get("layout");
                info.screenWidth = XmlUtils.getElementText(xml, "width");
                info.screenHeight = XmlUtils.getElementText(xml, "height");
                // containsKey sets each flag for any value, even an empty one, so only the
                // presence of the key matters.
                info.hasNextScreen = head.containsKey("nextscreenpresent");
                info.hasPreviousScreen = head.containsKey("previousscreenpresent");
            }
            return info;
        }

        public void reset()
        {
            layout = "";
            screenWidth = "";
            screenHeight = "";
            hasPreviousScreen = false;
            hasNextScreen = false;
            rectangles.clear();
        }

        /**
         * Copies every field from layoutInfo into this instance. The list object is kept and
         * refilled, so later changes to either list do not reach the other, but the VideoRect
         * objects themselves are shared. A null argument resets instead.
         */
        public void set(VideoLayoutInfo layoutInfo)
        {
            if (layoutInfo != null)
            {
                layout = layoutInfo.layout;
                screenWidth = layoutInfo.screenWidth;
                screenHeight = layoutInfo.screenHeight;
                hasNextScreen = layoutInfo.hasNextScreen;
                hasPreviousScreen = layoutInfo.hasPreviousScreen;
                // Clearing before addAll stops tiles from the previous layout from staying in the
                // list.
                rectangles.clear();
                rectangles.addAll(layoutInfo.rectangles);
            } else
                reset();
        }

        public String toString()
        {
            return "";
        }
    }

    /**
     * One video tile with its user and ssrc. Position and size stay -1 until filled.
     */
    public static class VideoRect
    {

        public String user = "";
        public int ssrc;
        public int x = -1;
        public int y = -1;
        public int width = -1;
        public int height = -1;

        public String toString()
        {
            return "";
        }
    }

    /**
     * Maps lowercase wire names to init URL types, and get performs the reverse lookup.
     */
    public static enum MocaInitUrlType {
        None("none"),
        AllContacts("allcontacts"),
        P2pIms("p2pims"),
        AllGroupsAndGroupContact("allgroupsandgroupcontact"),
        GroupIms("groupims"),
        RecentIms("recentims");

        private final String title;

        MocaInitUrlType(String Title)
        {
            title = Title;
        }

        /**
         * Linear, case-sensitive scan over the display names. An empty, null or unknown string
         * gives None. For example, "groupims" gives GroupIms, but "GroupIms" gives None.
         */
        public static MocaInitUrlType get(String type)
        {
            if (!TextUtils.isEmpty(type))
            {
                for (MocaInitUrlType key : MocaInitUrlType.values())
                {
                    if (type.equals(key.getDisplay()))
                    {
                        return key;
                    }
                }
            }
            return MocaInitUrlType.None;
        }

        public String getDisplay()
        {
            return title;
        }
    }

    // User contacts
    public static class PersonalContact
    {

        public String displayName = "";
        public List<PhoneInfo> numbers = new ArrayList<PhoneInfo>();

        /**
         * Appends info unless a stored entry with equal type and number already exists. This keeps
         * the list free of duplicates when entries are added only through this method. The check
         * calls isMatch on each stored entry in turn, so stored entries need a non-null type and
         * number.
         */
        public void add(PhoneInfo info)
        {
            for (int i = 0; i < numbers.size(); i++)
            {
                if (numbers.get(i).isMatch(info))
                    return;
            }
            numbers.add(info);
        }

        public String toString()
        {
            return "";
        }
    }

    /**
     * Typed phone number. PersonalContact.add relies on isMatch to skip duplicates.
     */
    public static class PhoneInfo
    {

        public String type;
        public String number;

        public PhoneInfo(String type, String number)
        {
            this.type = type;
            this.number = number;
        }

        /**
         * Exact, case-sensitive match on both type and number, so "555 1234" and "5551234" count
         * as different numbers. info must be non-null.
         */
        public boolean isMatch(PhoneInfo info)
        {
            return this.type.equals(info.type) && this.number.equals(info.number);
        }

        public String toString()
        {
            return "";
        }
    }

    //guest clients
    public static class GuestClient
    {

        public boolean isOn;
        public boolean isByUser;
        public boolean isByMeeting;

        public String tenantName = "";
        public String companyName = "";
        public String personalMeetingId = "";

        public int accountState = -1;
        public int aid = -1;

        /**
         * Protected flags copied by set and restored by reset. requestSelfPic starts as true,
         * unlike the other flags.
         */
        protected boolean unregisterOn;
        protected boolean requestSelfPic = true;

        /**
         * Returns all ten fields to the same values as their initializers.
         */
        public void reset()
        {
            isByMeeting = false;
            isByUser = false;
            isOn = false;
            personalMeetingId = "";
            companyName = "";
            tenantName = "";
            accountState = -1;
            aid = -1;
            unregisterOn = false;
            requestSelfPic = true;
        }

        /**
         * Copies all ten fields from info, which must be non-null.
         */
        public void set(GuestClient info)
        {
            isOn = info.isOn;
            isByUser = info.isByUser;
            isByMeeting = info.isByMeeting;
            tenantName = info.tenantName;
            companyName = info.companyName;
            personalMeetingId = info.personalMeetingId;
            accountState = info.accountState;
            aid = info.aid;
            unregisterOn = info.unregisterOn;
            requestSelfPic = info.requestSelfPic;
        }

        public String toString()
        {
            return "";
        }
    }

    public static class SpecialDialPlan
    {

        public String primaryId;
        public String dialNumber;
        public String description;
        public boolean useMobile;

        /**
         * Both primaryId and dialNumber are read from the number key. useMobile is true only when
         * the value equals "true" exactly, so "TRUE" or "yes" give false.
         */
        protected static SpecialDialPlan parse(HashMap<String, String> dial)
        {
            SpecialDialPlan info = new SpecialDialPlan();
            info.primaryId = dial.get("number");
            info.dialNumber = dial.get("number");
            info.description = dial.get("description");
            info.useMobile = StringUtils.nonNull(dial.get("usemobile")).equals("true");
            return info;
        }

        public String toString()
        {
            return "";
        }

    }

    /**
     * One voicemail with sender and recipient details. time stays -1 and duration 0 until filled.
     */
    public static class VisualVoicemail
    {

        public String primaryId = "";
        public String messageId = "";
        public String fromUser = "";
        public String fromDisplayName = "";
        public String toDisplayName = "";
        public String toUser = "";
        public long time = -1;
        public int duration = 0;
        public boolean isRead = false;

        public String toString()
        {
            return "";
        }
    }

    //profile
    public static class ProfileDetail
    {

        public boolean isPstnEnabled = false;
        public boolean isVoicemailEnabled = false;
        public boolean isDepositVoicemailEnabled = false;
        public boolean isCallerIdBlocked = false;

        public String extnId = "";
        public String displayName = "";
        public String mobile = "";
        public String email = "";
        public String did = "";
        public int maxFtSizeInMb = 15; // MB
        /**
         * These limits double as fallbacks, because parse and set(HashMap) pass each current value
         * as the default when reading its key.
         */
        public int maxFtPerSelect = 25;
        public int maxFtValidDays = 7;
        public int maxGroupChatParties = 1024;

        public ProfileDetail()
        {
        }

        /**
         * Copy constructor that delegates to set(ProfileDetail), so all thirteen fields come from
         * info.
         */
        public ProfileDetail(ProfileDetail info)
        {
            set(info);
        }

        /**
         * Updates only the three file-transfer limits and leaves every other field as it is. Every
         * lowercase "mb" is removed from ftsize before parsing, so "20mb" becomes "20". A value
         * such as "20MB" is passed on unchanged.
         */
        public void parse(HashMap<String, String> map)
        {
            String ftSizeStr = StringUtils.nonNull(map.get("ftsize")).replace("mb", "");

            maxFtSizeInMb = StringUtils.toIntOrDefault(ftSizeStr, maxFtSizeInMb);
            maxFtPerSelect = StringUtils.toIntOrDefault(map.get("ftcount"), maxFtPerSelect);
            maxFtValidDays = StringUtils.toIntOrDefault(map.get("ftdays"), maxFtValidDays);
        }

        /**
         * Clears the flags and strings and restores the 15 MB and 25-file limits.
         * isDepositVoicemailEnabled, maxFtValidDays and maxGroupChatParties are not assigned here
         * and keep their values.
         */
        public void reset()
        {
            isPstnEnabled = false;
            isVoicemailEnabled = false;
            isCallerIdBlocked = false;

            extnId = "";
            displayName = "";
            mobile = "";
            email = "";
            did = "";
            maxFtSizeInMb = 15; // MB
            maxFtPerSelect = 25;
        }

        /**
         * Copies all thirteen fields from info, which must be non-null.
         */
        public void set(ProfileDetail info)
        {
            isPstnEnabled = info.isPstnEnabled;
            isVoicemailEnabled = info.isVoicemailEnabled;
            isDepositVoicemailEnabled = info.isDepositVoicemailEnabled;
            isCallerIdBlocked = info.isCallerIdBlocked;

            extnId = info.extnId;
            displayName = info.displayName;
            mobile = info.mobile;
            email = info.email;
            did = info.did;
            maxFtSizeInMb = info.maxFtSizeInMb;
            maxFtPerSelect = info.maxFtPerSelect;
            maxFtValidDays = info.maxFtValidDays;
            maxGroupChatParties = info.maxGroupChatParties;
        }

        /**
         * Full update from a map. The four flags are read with false as their default and the five
         * strings go through orEmpty. The four numeric limits use their current values as
         * defaults, so a missing key there keeps the limit. ftsize is handled the same way as in
         * parse.
         */
        public void set(HashMap<String, String> map)
        {
            isPstnEnabled = StringUtils.toBooleanOrDefault(map.get("ispstn"), false);
            isVoicemailEnabled = StringUtils.toBooleanOrDefault(map.get("voicemail"), false);
            isDepositVoicemailEnabled = StringUtils.toBooleanOrDefault(map.get("depositvoicemail"), false);
            isCallerIdBlocked = StringUtils.toBooleanOrDefault(map.get("callerid_block"), false);

            extnId = StringUtils.orEmpty(map.get("extn"));
            displayName = StringUtils.orEmpty(map.get("dispname"));
            mobile = StringUtils.orEmpty(map.get("mobile"));
            email = StringUtils.orEmpty(map.get("email"));
            did = StringUtils.orEmpty(map.get("did"));
            String ftSizeStr = StringUtils.nonNull(map.get("ftsize")).replace("mb", "");

            maxFtSizeInMb = StringUtils.toIntOrDefault(ftSizeStr, maxFtSizeInMb);
            maxFtPerSelect = StringUtils.toIntOrDefault(map.get("ftcount"), maxFtPerSelect);
            maxFtValidDays = StringUtils.toIntOrDefault(map.get("ftdays"), maxFtValidDays);
            maxGroupChatParties = StringUtils.toIntOrDefault(map.get("chatparties"), maxGroupChatParties);

        }

        public String toString()
        {
            return "";
        }
    }

    /**
     * Call log row whose times and call types are held as strings.
     */
    public static class MOCA_CALL_LOG
    {

        public String callId;
        public boolean isMeeting;
        public String sessionType;
        public String fromUser;
        public String toUser;
        public String startTime;
        public String endTime;
        public boolean isLive;

        public String moCallType;
        public String mtCallType;

        public String toString()
        {
            return "";
        }
    }

    // Debug
    public static class DebugInfo
    {

        public String id = "";
        public String type = "";
        public String value = "";
        public String extra = "";
        /**
         * Field initializers run before the constructor body, so the four-argument constructor can
         * already read when.
         */
        public long when = System.currentTimeMillis();

        public DebugInfo()
        {
        }

        public DebugInfo(String id, String type, String value, String extra)
        {
            // An empty or null id is replaced by the creation time in milliseconds, written as
            // decimal text.
            this.id = TextUtils.isEmpty(id) ? when + "" : id;
            this.type = type;
            this.value = value;
            this.extra = extra;
        }

        public String toString()
        {
            return "";
        }
    }

    public static class MOCA_LOCATION
    {

        public String userId;
        public String user;
        public String latitude;
        public String longitude;

        /**
         * Rejects a missing coordinate and the exact text pairs "0.0"/"0.0" and
         * "0.000000"/"0.000000". The comparison is on strings, not numbers, so "0"/"0" or the
         * mixed pair "0.0"/"0.000000" passes. A zero latitude with a nonzero longitude also
         * passes.
         */
        public static boolean isValid(String latitude, String longitude)
        {
            if (TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude))
                return false;

            if (latitude.equals("0.0") && longitude.equals("0.0"))
                return false;

            return !(latitude.equals("0.000000") && longitude.equals("0.000000"));
        }

        /**
         * Also requires a non-empty user before the coordinate check.
         */
        public boolean isValid()
        {
            if (TextUtils.isEmpty(user))
                return false;

            return isValid(latitude, longitude);
        }

        /**
         * Fills userId only when it is empty, as user, an underscore and a hash of apiKey. An
         * existing userId is never overwritten, so repeated calls change nothing. A null user
         * yields the text "null" in the id.
         */
        public void normalize(String apiKey)
        {
            if (TextUtils.isEmpty(userId))
            {
                String api = StringUtils.hashOf(apiKey);
                userId = user + "_" + api;
            }
        }

        public String toString()
        {
            return "";
        }
    }

    /**
     * Recording metadata. Times and status are strings, and duration is a long.
     */
    public static class MOCA_RECORDING
    {

        public String id;
        public String url;
        public String av;
        public String startTime;
        public String endTime;
        public long duration;
        public String recordedBy;
        public String recordedByDisplayName;
        public String primaryId;
        public String guid;
        public String status;
        public String type;
        public String callId;
        public String tag;
        public String lastModified;
        public boolean isDeleted;
        public String tenantId;

        public String toString()
        {
            return "";
        }

    }

    /**
     * The fields have package access, so only code in this package reads them directly.
     */
    protected static class MocaWbSession
    {

        boolean isGroup;
        String user;
        String id;

        protected MocaWbSession(String id, boolean isGroup, String user)
        {
            this.id = id;
            this.isGroup = isGroup;
            this.user = user;
        }

        /**
         * A non-empty groupId takes precedence and yields "sid_g" + groupId, e.g. "sid_g42". Otherwise
         * the userId is used after "sid_c". The two prefixes keep the kinds of key apart even when
         * groupId and userId share text.
         */
        protected static String GUID(String groupId, String userId)
        {
            if (!TextUtils.isEmpty(groupId))
                return "sid_g" + groupId;
            return "sid_c" + userId;
        }

        public String toString()
        {
            return "";
        }
    }

    /**
     * Sync progress of a subscription record. MOCA_SUBSCRIBE starts at None and resets to None.
     */
    public static enum MOCA_SYNC_STATE {
        None, Pending, Synced
    }

    public static enum MOCA_PURCHASE_RESULT {
        OK, USER_CANCELED, SERVICE_UNAVAILABLE, BILLING_UNAVAILABLE, ITEM_UNAVAILABLE, DEVELOPER_ERROR, ERROR, ITEM_ALREADY_OWNED, ITEM_NOT_OWNED,
    }

    /**
     * One subscription purchase. -1 marks an unknown activation, expiry or validity.
     */
    public static class MOCA_SUBSCRIBE
    {

        public String transactionId = "";
        public String featureType = "";
        public long activationDate = -1; // in millis
        public long expiryDate = -1; // in millis, calculated from validity when not given
        public int validity = -1; // number of days
        public String remarks = "";

        public MOCA_PURCHASE_RESULT status = MOCA_PURCHASE_RESULT.ITEM_NOT_OWNED;
        protected MOCA_SYNC_STATE syncStatus = MOCA_SYNC_STATE.None;

        /**
         * Reads four text fields and three numbers from the map, with -1 as the fallback for each
         * number. status and syncStatus keep their defaults.
         */
        protected static MOCA_SUBSCRIBE parse(HashMap<String, String> map)
        {
            MOCA_SUBSCRIBE info = new MOCA_SUBSCRIBE();
            info.transactionId = StringUtils.toSafeString(map.get("transactionid"));
            info.featureType = StringUtils.toSafeString(map.get("featuretype"));
            info.activationDate = StringUtils.toLongOrDefault(map.get("activationdate"), -1L);
            info.expiryDate = StringUtils.toLongOrDefault(map.get("expirydate"), -1L);
            info.validity = StringUtils.toIntOrDefault(map.get("validity"), -1);
            info.remarks = StringUtils.toSafeString(map.get("remarks"));

            // The derivation needs a known activation and a positive validity, so a validity of 0
            // or -1 leaves expiry at -1. Calendar.DATE adds calendar days in the default time
            // zone: activation at midnight plus validity 30 gives midnight thirty days later. That
            // can differ from 30 × 86,400,000 ms across a clock change.
            if (info.expiryDate == -1 && info.activationDate != -1 && info.validity > 0)
            { // no expiry given: calculate it from the validity days
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(info.activationDate);
                c.add(Calendar.DATE, info.validity);
                info.expiryDate = c.getTimeInMillis();
            }
            return info;
        }

        /**
         * Requires an activation, a validity other than -1, a feature type and a transaction id.
         * expiryDate and status are not checked, so a validity of 0 passes.
         */
        public boolean isValid()
        {
            if (activationDate == -1)
                return false;
            if (validity == -1)
                return false;
            if (TextUtils.isEmpty(featureType))
                return false;
            return !TextUtils.isEmpty(transactionId);
        }

        /**
         * Restores all eight fields to their initializer values.
         */
        public void reset()
        {
            transactionId = "";
            featureType = "";
            activationDate = -1;
            expiryDate = -1;
            validity = -1;
            status = MOCA_PURCHASE_RESULT.ITEM_NOT_OWNED;
            syncStatus = MOCA_SYNC_STATE.None;
            remarks = "";
        }

        /**
         * Copies all eight fields, including the protected syncStatus. info must be non-null.
         */
        public void set(MOCA_SUBSCRIBE info)
        {
            transactionId = info.transactionId;
            featureType = info.featureType;
            activationDate = info.activationDate;
            expiryDate = info.expiryDate;
            validity = info.validity;
            status = info.status;
            syncStatus = info.syncStatus;
            remarks = info.remarks;
        }

        public String toString()
        {
            return "";
        }
    }

    /**
     * Privacy choices per area. They default to contacts only, except messaging and calls, which
     * default to everyone.
     */
    public static class MOCA_PRIVACY
    {

        public MOCA_PRIVACY_TYPE lastseen = MOCA_PRIVACY_TYPE.MY_CONTACTS;
        public MOCA_PRIVACY_TYPE profilePicture = MOCA_PRIVACY_TYPE.MY_CONTACTS;
        public MOCA_PRIVACY_TYPE statusMessage = MOCA_PRIVACY_TYPE.MY_CONTACTS;
        public MOCA_PRIVACY_TYPE myStatus = MOCA_PRIVACY_TYPE.MY_CONTACTS;
        public MOCA_PRIVACY_TYPE messagingAndCalls = MOCA_PRIVACY_TYPE.EVERYONE;
        /**
         * parse and set do not touch the two contact lists.
         */
        public List<String> myStatusOnlyContacts = new ArrayList<String>();
        public List<String> myStatusExcludeContacts = new ArrayList<String>();

        /**
         * Compares key case-insensitively with each type's title, so "NoBody" gives NOBODY. An
         * empty, null or unknown key returns def, and a missing map entry therefore keeps the
         * current setting.
         */
        protected MOCA_PRIVACY_TYPE get(String key, MOCA_PRIVACY_TYPE def)
        {
            try
            {
                if (!TextUtils.isEmpty(key))
                {
                    MOCA_PRIVACY_TYPE[] types = MOCA_PRIVACY_TYPE.values();
                    for (MOCA_PRIVACY_TYPE t : types)
                    {
                        if (t.getTitle().equalsIgnoreCase(key))
                        {
                            return t;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                return def;
            }
            return def;
        }

        /**
         * Checks each field against its own allowed set. The first three allow MY_CONTACTS or
         * NOBODY. myStatus allows MY_CONTACTS or either selected-contacts option, and
         * messagingAndCalls allows MY_CONTACTS, NOTIFY or EVERYONE. For example, parse accepts
         * "everyone" for lastseen, but isValid then returns false.
         */
        public boolean isValid()
        {
            switch (lastseen)
            {
                case MY_CONTACTS:
                case NOBODY:
                    break;
                default:
                    return false;
            }
            switch (profilePicture)
            {
                case MY_CONTACTS:
                case NOBODY:
                    break;
                default:
                    return false;
            }
            switch (statusMessage)
            {
                case MY_CONTACTS:
                case NOBODY:
                    break;
                default:
                    return false;
            }
            switch (myStatus)
            {
                case MY_CONTACTS:
                case ONLY_SELECTED_CONTACTS:
                case EXCLUDE_SELECTED_CONTACTS:
                    break;
                default:
                    return false;
            }

            switch (messagingAndCalls)
            {
                case MY_CONTACTS:
                case NOTIFY:
                case EVERYONE:
                    break;
                default:
                    return false;
            }

            return true;
        }

        /**
         * Each key falls back to the field's current value through get, so a partial map changes
         * only the keys it holds. The results are not checked against isValid here.
         */
        protected void parse(HashMap<String, String> map)
        {
            lastseen = get(map.get("lastseen"), lastseen);
            profilePicture = get(map.get("profilepicture"), profilePicture);
            statusMessage = get(map.get("statusmessage"), statusMessage);
            myStatus = get(map.get("mystatus"), myStatus);
            messagingAndCalls = get(map.get("messagingandcalls"), messagingAndCalls);
        }

        /**
         * Copies the five choices but not the two contact lists, which keep this instance's
         * entries. info must be non-null.
         */
        protected void set(MOCA_PRIVACY info)
        {
            lastseen = info.lastseen;
            profilePicture = info.profilePicture;
            statusMessage = info.statusMessage;
            myStatus = info.myStatus;
            messagingAndCalls = info.messagingAndCalls;
        }

        public String toString()
        {
            return "";
        }

    }

    /**
     * The titles are the lowercase strings that MOCA_PRIVACY.get matches without regard to case.
     */
    public static enum MOCA_PRIVACY_TYPE {

        MY_CONTACTS("mycontacts"), 
        NOBODY("nobody"),
        NOTIFY("notify"),
        EVERYONE("everyone"),
        ONLY_SELECTED_CONTACTS("onlyselectedcontacts"),
        EXCLUDE_SELECTED_CONTACTS("excludeselectedcontacts");

        private final String title;

        MOCA_PRIVACY_TYPE(String value)
        {
            title = value;
        }

        public String getTitle()
        {
            return title;
        }

    }

    public static enum MOCA_MYSTATUS_TYPE {
        None, Text, Image, Video;
        /**
         * value + "" turns any object, including null, into text before the integer parse. -1 or
         * an ordinal at or beyond the number of constants gives None. For example, 2 or "2" gives
         * Image, while 4 gives None.
         */
        public static MOCA_MYSTATUS_TYPE parse(Object value)
        {
            int v = StringUtils.toIntOrDefault(value + "", -1);
            if (v != -1)
            {
                MOCA_MYSTATUS_TYPE[] values = MOCA_MYSTATUS_TYPE.values();
                if (v < values.length)
                    return values[v];
            }
            return MOCA_MYSTATUS_TYPE.None;
        }
    }

    public static enum MOCA_MYSTATUS_MORE_INFO_TYPE {
        None, All, View, Like, Dislike, LikeOrDislike;
        /**
         * Uses the same ordinal decoding as MOCA_MYSTATUS_TYPE.parse, so 3 gives Like and 6 gives
         * None.
         */
        public static MOCA_MYSTATUS_MORE_INFO_TYPE parse(Object value)
        {
            int v = StringUtils.toIntOrDefault(value + "", -1);
            if (v != -1)
            {
                MOCA_MYSTATUS_MORE_INFO_TYPE[] values = MOCA_MYSTATUS_MORE_INFO_TYPE.values();
                if (v < values.length)
                    return values[v];
            }
            return MOCA_MYSTATUS_MORE_INFO_TYPE.None;
        }
    }

    public static enum ReviewStatus {
        None, Submitted, Ignored, Approved, UiFailed
    }

    /**
     * Notification preferences for one target: the default, a contact or a group. They cover IM,
     * group and call sounds, vibration, popups, colors and mute. setMute and setMuteType keep the
     * mute expiry in step with the flag and the type.
     */
    public static class MOCA_NOTIFICATIONS
    {
        /**
         * type decides whether rMobile or gid holds the target name when built from a record. The
         * other name stays empty.
         */
        protected DB_Common.NotificationTarget type = DB_Common.NotificationTarget.Default;
        protected String rMobile = "";
        protected String gid = "";
        protected String imFilePath = "";
        protected String callFilePath = "";
        protected String groupFilePath = "";
        protected MocaSettings.MOCA_VIBRATE_MODE imVibrateLevel = MocaSettings.MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF;
        protected MocaSettings.MOCA_NOTIFICATION_POPUP imPopup = MocaSettings.MOCA_NOTIFICATION_POPUP.NO_POPUP;
        protected MocaSettings.MOCA_NOTIFICATION_COLOR imNotificationColor = MocaSettings.MOCA_NOTIFICATION_COLOR.COLOR_NONE;
        protected MocaSettings.MOCA_VIBRATE_MODE groupVibrateLevel = MocaSettings.MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF;
        protected MocaSettings.MOCA_NOTIFICATION_POPUP groupPopup = MocaSettings.MOCA_NOTIFICATION_POPUP.NO_POPUP;
        protected MocaSettings.MOCA_NOTIFICATION_COLOR groupNotificationColor = MocaSettings.MOCA_NOTIFICATION_COLOR.COLOR_NONE;
        protected MocaSettings.MOCA_VIBRATE_MODE callVibrateLevel = MocaSettings.MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF;
        protected boolean playSoundsIm = false;
        protected boolean customizationOn = false;
        protected boolean muteOn = false;
        protected boolean notifyOn = false;
        protected MocaSettings.MOCA_NOTIFICATION_MUTE_TYPE muteType = MocaSettings.MOCA_NOTIFICATION_MUTE_TYPE.FOR_8_HR;
        /**
         * -1 means no expiry. Any other value is a wall-clock time in milliseconds that
         * isMuteActive compares with System.currentTimeMillis.
         */
        protected long muteExpireAt = -1;

        /**
         * Recomputes the expiry from the current moment whenever mute is on: one week, one year,
         * or eight hours through the default branch for FOR_8_HR. Turning mute off sets it back to
         * -1. The method reads both muteOn and muteType, which is why each setter stores its field
         * before calling it.
         */
        private void setMuteExpireAt()
        {
            if (this.muteOn)
            {
                Calendar cal = Calendar.getInstance();
                switch (this.muteType)
                {
                    case FOR_1_WEEK:
                        cal.add(Calendar.DATE, 7);
                        break;
                    case FOR_1_YEAR:
                        cal.add(Calendar.YEAR, 1);
                        break;
                    default:
                        // Adding hours rolls into the next day when needed, so muting at 20:00 for
                        // eight hours expires at 04:00 the following day.
                        cal.add(Calendar.HOUR_OF_DAY, 8);
                        break;
                }
                this.muteExpireAt = cal.getTimeInMillis();
            } else
            {
                this.muteExpireAt = -1;
            }
        }

        /**
         * Keeps the field defaults, which match setDefault. type, rMobile and gid are not touched
         * by setDefault.
         */
        protected MOCA_NOTIFICATIONS()
        {
        }

        /**
         * Restores settings from a stored record, rebuilding each enum by indexing its values()
         * array with the stored ordinal. Stored numbers must stay within each enum's size, and the
         * constant order must not change. For example, a stored imPopup of 2 is
         * ONLY_WHEN_SCREEN_OFF. muteExpireAt is copied as stored, not recomputed.
         */
        protected MOCA_NOTIFICATIONS(DB_Common.NotificationSettings record)
        {
            this.type = record.notifyTarget;
            // Only Contact and Group targets carry a name, and any other target leaves both names
            // empty.
            switch (this.type)
            {
                case Contact:
                    this.rMobile = record.notifyName;
                    break;
                case Group:
                    this.gid = record.notifyName;
                    break;
                default:
                    break;
            }
            this.imFilePath = record.imFilePath;
            this.callFilePath = record.callFilePath;
            this.groupFilePath = record.groupFilePath;
            this.imVibrateLevel = MocaSettings.MOCA_VIBRATE_MODE.values()[record.imVibrateLevel];
            this.imPopup = MocaSettings.MOCA_NOTIFICATION_POPUP.values()[record.imPopup];
            this.imNotificationColor = MocaSettings.MOCA_NOTIFICATION_COLOR.values()[record.imNotificationColor];
            this.groupVibrateLevel = MocaSettings.MOCA_VIBRATE_MODE.values()[record.groupVibrateLevel];
            this.groupPopup = MocaSettings.MOCA_NOTIFICATION_POPUP.values()[record.groupPopup];
            this.groupNotificationColor = MocaSettings.MOCA_NOTIFICATION_COLOR.values()[record.groupNotificationColor];
            this.callVibrateLevel = MocaSettings.MOCA_VIBRATE_MODE.values()[record.callVibrateLevel];
            this.playSoundsIm = record.playSoundsIm;
            this.customizationOn = record.customizationOn;
            this.muteOn = record.muteOn;
            this.notifyOn = record.notifyOn;
            this.muteType = MocaSettings.MOCA_NOTIFICATION_MUTE_TYPE.values()[record.muteType];
            this.muteExpireAt = record.muteExpireAt;
        }

        public String getCallFilePath()
        {
            return callFilePath;
        }

        public MocaSettings.MOCA_VIBRATE_MODE getCallVibrateLevel()
        {
            return callVibrateLevel;
        }

        public MocaSettings.MOCA_NOTIFICATION_COLOR getGroupColor()
        {
            return groupNotificationColor;
        }

        public String getGroupFilePath()
        {
            return groupFilePath;
        }

        public MocaSettings.MOCA_NOTIFICATION_POPUP getGroupPopup()
        {
            return groupPopup;
        }

        public MocaSettings.MOCA_VIBRATE_MODE getGroupVibrateLevel()
        {
            return groupVibrateLevel;
        }

        public MocaSettings.MOCA_NOTIFICATION_COLOR getImColor()
        {
            return imNotificationColor;
        }

        public String getImFilePath()
        {
            return imFilePath;
        }

        public MocaSettings.MOCA_NOTIFICATION_POPUP getImPopup()
        {
            return imPopup;
        }

        public MocaSettings.MOCA_VIBRATE_MODE getImVibrateLevel()
        {
            return imVibrateLevel;
        }

        public long getMuteExpireAt()
        {
            return muteExpireAt;
        }

        public MocaSettings.MOCA_NOTIFICATION_MUTE_TYPE getMuteType()
        {
            return muteType;
        }

        public boolean isCustomizationOn()
        {
            return customizationOn;
        }

        public boolean isImPlaySoundOn()
        {
            return playSoundsIm;
        }

        /**
         * Mute is effective only while the flag is set and the stored expiry is still ahead. With
         * an expiry of -1 this returns false even when muteOn is true.
         */
        public boolean isMuteActive()
        {
            return muteOn && muteExpireAt > System.currentTimeMillis();
        }

        /**
         * Returns the raw flag without looking at the expiry. isMuteActive gives the effective
         * state.
         */
        public boolean isMuteOn()
        {
            return muteOn;
        }

        public boolean isNotificationOn()
        {
            return notifyOn;
        }

        public void setCallFilePath(String callFilePath)
        {
            this.callFilePath = callFilePath;
        }

        public void setCallVibrateLevel(MocaSettings.MOCA_VIBRATE_MODE callVibrateLevel)
        {
            this.callVibrateLevel = callVibrateLevel;
        }

        public void setCustomizationOn(boolean customizationOn)
        {
            this.customizationOn = customizationOn;
        }

        /**
         * Restores every preference to its initial value but keeps type, rMobile and gid, so the
         * object still refers to the same target.
         */
        public void setDefault()
        {
            this.imFilePath = "";
            this.callFilePath = "";
            this.groupFilePath = "";
            this.imVibrateLevel = MocaSettings.MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF;
            this.imPopup = MocaSettings.MOCA_NOTIFICATION_POPUP.NO_POPUP;
            this.imNotificationColor = MocaSettings.MOCA_NOTIFICATION_COLOR.COLOR_NONE;
            this.groupVibrateLevel = MocaSettings.MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF;
            this.groupPopup = MocaSettings.MOCA_NOTIFICATION_POPUP.NO_POPUP;
            this.groupNotificationColor = MocaSettings.MOCA_NOTIFICATION_COLOR.COLOR_NONE;
            this.callVibrateLevel = MocaSettings.MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF;
            this.playSoundsIm = false;
            this.customizationOn = false;
            this.muteOn = false;
            this.notifyOn = false;
            this.muteType = MocaSettings.MOCA_NOTIFICATION_MUTE_TYPE.FOR_8_HR;
            this.muteExpireAt = -1;
        }

        public void setGroupColor(MocaSettings.MOCA_NOTIFICATION_COLOR groupNotificationColor)
        {
            this.groupNotificationColor = groupNotificationColor;
        }

        public void setGroupFilePath(String groupFilePath)
        {
            this.groupFilePath = groupFilePath;
        }

        public void setGroupPopup(MocaSettings.MOCA_NOTIFICATION_POPUP groupPopup)
        {
            this.groupPopup = groupPopup;
        }

        public void setGroupVibrateLevel(MocaSettings.MOCA_VIBRATE_MODE groupVibrateLevel)
        {
            this.groupVibrateLevel = groupVibrateLevel;
        }

        public void setImColor(MocaSettings.MOCA_NOTIFICATION_COLOR imNotificationColor)
        {
            this.imNotificationColor = imNotificationColor;
        }

        public void setImFilePath(String imFilePath)
        {
            this.imFilePath = imFilePath;
        }

        public void setImPlaySoundOn(boolean playSoundsIm)
        {
            this.playSoundsIm = playSoundsIm;
        }

        public void setImPopup(MocaSettings.MOCA_NOTIFICATION_POPUP imPopup)
        {
            this.imPopup = imPopup;
        }

        public void setImVibrateLevel(MocaSettings.MOCA_VIBRATE_MODE imVibrateLevel)
        {
            this.imVibrateLevel = imVibrateLevel;
        }

        /**
         * The flag is stored first because setMuteExpireAt reads it. Turning mute on starts a new
         * period from now, and turning it off clears the expiry to -1.
         */
        public void setMute(boolean muteOn)
        {
            this.muteOn = muteOn;
            setMuteExpireAt();
        }

        /**
         * Sets the expiry directly without touching muteOn or muteType. A later setMute or
         * setMuteType call overwrites the value.
         */
        public void setMuteExpireAt(long muteExpireAt)
        {
            this.muteExpireAt = muteExpireAt;
        }

        /**
         * Changing the type restarts the period from now while mute is on. Switching from FOR_8_HR
         * to FOR_1_WEEK three hours in gives a full week from the switch, not from the original
         * mute.
         */
        public void setMuteType(MocaSettings.MOCA_NOTIFICATION_MUTE_TYPE muteType)
        {
            this.muteType = muteType;
            setMuteExpireAt();
        }

        public void setNotificationOn(boolean notifyOn)
        {
            this.notifyOn = notifyOn;
        }

        public String toString()
        {
            return "";
        }
    }

    // Enums
    public static enum MOCA_VIBRATE_MODE {
        /**
         * The record constructor of MOCA_NOTIFICATIONS rebuilds these from stored ordinals, so
         * inserting or reordering constants changes what saved records mean. Ordinal 1 is
         * VIBRATE_MODE_DEFAULT.
         */
        VIBRATE_MODE_OFF("Off"),
        VIBRATE_MODE_DEFAULT("Default"),
        VIBRATE_MODE_SHORT("Short"),
        VIBRATE_MODE_LONG("Long");

        private final String title;

        MOCA_VIBRATE_MODE(String Title)
        {
            title = Title;
        }

        /**
         * Returns the label, not the constant name, so VIBRATE_MODE_OFF gives "Off".
         */
        public String getDisplay()
        {
            return title;
        }
    }

    public static enum MOCA_NOTIFICATION_POPUP {
        /**
         * Stored ordinals index this order, so ordinal 3 is ALWAYS_SHOW_POPUP and the constants
         * must not be reordered.
         */
        NO_POPUP("No popup"),
        ONLY_WHEN_SCREEN_ON("Only when screen on"),
        ONLY_WHEN_SCREEN_OFF("Only when screen off"),
        ALWAYS_SHOW_POPUP("Always show popup");

        private final String title;

        MOCA_NOTIFICATION_POPUP(String Title)
        {
            title = Title;
        }

        public String getDisplay()
        {
            return title;
        }
    }

    public static enum MOCA_NOTIFICATION_COLOR {
        /**
         * Stored ordinals index this order as well, so ordinal 2 is COLOR_RED.
         */
        COLOR_NONE("None"),
        COLOR_WHITE("White"),
        COLOR_RED("Red"),
        COLOR_YELLOW("Yellow"),
        COLOR_GREEN("Green"),
        COLOR_CYAN("Cyan"),
        COLOR_BLUE("Blue"),
        COLOR_PURPLE("Purple");

        private final String title;

        MOCA_NOTIFICATION_COLOR(String Title)
        {
            title = Title;
        }

        public String getDisplay()
        {
            return title;
        }
    }

    public static enum MOCA_NOTIFICATION_MUTE_TYPE {
        /**
         * The order matters for stored ordinals. setMuteExpireAt names FOR_1_WEEK and FOR_1_YEAR
         * in its switch, while FOR_8_HR reaches the default branch.
         */
        FOR_8_HR("for 8 hours"),
        FOR_1_WEEK("for 1 week"),
        FOR_1_YEAR("for 1 year");

        private final String title;

        MOCA_NOTIFICATION_MUTE_TYPE(String Title)
        {
            title = Title;
        }

        public String getDisplay()
        {
            return title;
        }
    }

}
