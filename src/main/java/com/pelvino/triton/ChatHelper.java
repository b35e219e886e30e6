/*
 * Holds the app's shared chat, call and settings model. It has static selection state, enums for
 * screens, settings rows and call or message states, and data classes that copy SDK records such
 * as MOCA_CONTACT, MOCA_IM and MOCA_FILE_INFO, with AppController supplying contact, group and
 * meeting lookups. A ChatMessage body goes from compressed text through decryptBody, then through
 * parseBody or applyParsedExtras into a typed payload, which getSummaryText, getPreviewText and
 * prepareForDisplay turn back into list and bubble text. decryptBody must run first, because
 * parseBody leaves compressed bodies untouched. Comparators at the end order messages by time,
 * contacts by name and notifications newest first.
 */
package com.pelvino.triton;

import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.text.Html;
import android.text.TextUtils;
import android.widget.ImageView;

import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ContactShare;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.ForwardMessage;
import com.pelvino.triton.apputils.ImageResizer;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.LinkMessage;
import com.pelvino.triton.apputils.LocationInfo;
import com.pelvino.triton.apputils.MessageHelper;
import com.pelvino.triton.apputils.QuoteMessage;
import com.pelvino.triton.apputils.ReplyMessage;
import com.pelvino.triton.apputils.StringUtils;
import com.pelvino.triton.apputils.XmlUtils;
import com.pelvino.triton.drawing.ScribblePoint;
import com.pelvino.triton.emoji.Emojicon;
import com.pelvino.triton.fcm.FcmMessage;
import com.pelvino.tritonsdk.MOCA_CONTACT;
import com.pelvino.tritonsdk.MOCA_DIRECTION_STATUS;
import com.pelvino.tritonsdk.MOCA_FILE_INFO;
import com.pelvino.tritonsdk.MOCA_GROUP_CONTACT;
import com.pelvino.tritonsdk.MOCA_GROUP_ROLE;
import com.pelvino.tritonsdk.MOCA_IM;
import com.pelvino.tritonsdk.MOCA_LOGIN_USER;
import com.pelvino.tritonsdk.MOCA_SCHEDULE_MEETING;
import com.pelvino.tritonsdk.MOCA_USER_PRESENCE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every member is static, so state such as isDebugMode and the selection lists is process-wide and
 * shared by every screen that reads or writes it.
 */
public class ChatHelper {

    public static SettingsItem selectedSettingsItem;
    /**
     * Evaluated once, when the class loads, from MainActivity.getAppName(). defaultStatus asks for
     * the name again at each call, so the two can differ if the name returned later is different.
     */
    public static final String appName = MainActivity.getAppName();
    public static List<String> selectedNumbers = new ArrayList<>();
    public static List<String> selectedNames = new ArrayList<>();
    public static boolean pendingRefresh = false;
    public static String pendingText = "";
    public static MOCA_USER_PRESENCE lastPresence = null;
    /**
     * Read by ChatMessage.deleteThumbnails. While it is true, attachment and thumbnail files are
     * deleted even when the caller passes canForce as false.
     */
    public static boolean isDebugMode = false;
    public static boolean cleanupOnDelete = false;
    public static List<String> onlySelectedContacts = new ArrayList<>();
    public static List<String> otherPrivacyContacts = new ArrayList<>();
    public static String lastStatus = "";
    public static boolean logoutRequested = false;

    static {
        new ArrayList<>();
    }

    private static String defaultStatus() {
        LanguageManager.getLocalized("", "Hey there! I am using ");
        return "Hey there! I am using " + MainActivity.getAppName() + ".";
    }

    /**
     * Derives up to two upper-case initials for an avatar. Null or blank names give "", a single
     * word gives its first letter, and two or more words give the first letters of the first two
     * words. Only A–Z letters count (see isLetter): "john smith" gives "JS", "john 2nd" gives "J",
     * and "2 john" or "émile" give "". Any exception is swallowed, and whatever was built so far
     * is returned.
     */
    public static String initials(String name) {
        String initials = "";
        if (name == null) {
            return "";
        }
        String trimmed = name.trim();
        if (trimmed.length() == 0) {
            return "";
        }
        try {
            int length;
            // collapse repeated spaces
            do {
                // Each pass replaces pairs of spaces, so a run roughly halves per pass (four
                // spaces become two, then one). The loop stops on the first pass that leaves the
                // length unchanged, so only single spaces remain before the split below.
                length = trimmed.length();
                trimmed = trimmed.replace("  ", " ");
            } while (length != trimmed.length());
            // Here trimmed has no leading, trailing or doubled spaces. Splitting on a space
            // therefore yields at least two non-empty words, and parts[1].charAt(0) cannot go out
            // of range.
            if (trimmed.contains(" ")) {
                String[] parts = trimmed.split(" ");
                // When the first word does not start with a letter, the result stays "", whatever
                // the second word holds.
                if (isLetter(parts[0].charAt(0))) {
                    if (isLetter(parts[1].charAt(0))) {
                        initials = "" + parts[0].charAt(0) + parts[1].charAt(0);
                    } else {
                        initials = String.valueOf(parts[0].charAt(0));
                    }
                }
            } else {
                // A single word whose first character is a digit, symbol or accented letter gives
                // no initials at all.
                if (!isLetter(trimmed.charAt(0))) {
                    return "";
                }
                initials = String.valueOf(trimmed.charAt(0));
            }
            initials = initials.toUpperCase();
        } catch (Exception ignored) {
        }
        return initials;
    }

    /**
     * Upper-cases the character and accepts only the ASCII range A–Z. Digits, punctuation and
     * letters outside basic Latin are all rejected, even though Character would call some of them
     * letters.
     */
    private static boolean isLetter(char ch) {
        char upper = Character.toUpperCase(ch);
        return upper >= 'A' && upper <= 'Z';
    }

    /**
     * Sorts ascending by time, in place. Collections.sort is stable, so messages with equal times
     * keep their existing relative order. sortMessagesAscending gives the same order through an
     * equivalent comparator.
     */
    public static void sortMessages(List<ChatMessage> list) {
        if (list.size() != 0) {
            Collections.sort(list, new TimeComparator());
        }
    }

    /**
     * Case-insensitive, in-place sort by displayName. Every contact in the list needs a non-null
     * displayName, because compareToIgnoreCase is called on it and also receives it.
     */
    public static void sortContactsByName(List<Contact> list) {
        Collections.sort(list, new NameComparator());
    }

    /**
     * Newest first by timestamp. Notifications with equal timestamps keep their current order
     * because the sort is stable.
     */
    public static void sortNotifications(List<NotificationItem> list) {
        if (list.size() != 0) {
            Collections.sort(list, new DateDescComparator());
        }
    }

    /**
     * Newest message first. The empty-list check only skips the sort call; an empty list is
     * returned unchanged either way.
     */
    public static void sortMessagesDescending(List<ChatMessage> list) {
        if (list.size() != 0) {
            Collections.sort(list, new DescendingTimeComparator());
        }
    }

    public static void sortMessagesAscending(List<ChatMessage> list) {
        if (list.size() != 0) {
            Collections.sort(list, new TimeOrderComparator());
        }
    }

    public enum ScreenType {None, Registration, Conferences, Calls, Chats, ArchivedChats, Contacts, InviteContact, ContactMap,
        CallView, ChatView, StarMessages, MyStatusList, MyStatusPlayer, MyStatusCompose, MyStatusUpdate, MyStatusViewer, MyStatusCrop,
        ContactsPicker, ConfPartyList, CreateMeeting, ProfileFullImage, Camera2Capture, Status, Settings, About, Profile, Input, BuddyProfile, GroupParticipants,
        ActiveSessions, ChatInfo, AppOutOfDate, Gallery, ProfileGallery, MediaViewer, DocShare, GeoMapView, Whiteboard, DoNotDisturb,
        ScreenShare, PredefinedText, ClubbedImages, PicInPic, ServerNotification, ImagePreview, UpdatedPolicy, ImageScribble, Meetings, Dialer, VisualVoiceMail,AddPersonalContact,
        Recordings, JoinMeeting,
        AccountSettings, ActiveConference, AddContact, AddStatus, AddToChat, BlockedContacts, Broadcast, CallDetails, CallSettings,
        ChangePassword, ChatSettings, ConferenceMerge, Contact, ContactDetails, ContactInfo, Conversation, DevelopmentAlerts, Documents,
        E911, EditProfile, EditProfilePicture, EmbeddedContacts, Favorites, Feedback, ForwardMessage, GroupInfo, Groups, Help,
        ImageViewer, Keypad, Licenses, Loading, MediaGallery, MessageInfo, NewChat, NewGroup, NewStatus, Notifications,
        PersonalStatus, Privacy, QrCode, Recents, Recorder, RemoveFromCall, Search, Selectable, Selection, StatusViewer, UserDoc,
        Voicemail, WebPage, WhiteboardSessions, WhiteboardViewer,
        Tabs, ComposeMessage, MyStatusDetails, Attachment, CallFeatures, AttendantConsole, ContactEdit, BuddyInfo, MyName}
    public enum ActivityState {NONE, IDLE, ACTIVE, EXIT}

    /**
     * Each constant's display text is also stored as channelId, so changing a label here also
     * changes the id handed out through channelId.
     */
    public enum ToneType {
        SilentTone("Silent Tone"),
        VibrateTone("Vibrate Tone"),
        ImTone("IM Tone"),
        CallTone("Call Tone");

        public String channelId;

        ToneType(String label) {
            this.channelId = label;
        }
    }

    public enum ProfileAction {
        None,
        CustomMsg,
        DisplayName,
        CreateGroup,
        RenameGroup,
        CreateBlastGroup,
        RenameBlastGroup,
        DeleteGroup,
        ViewContacts,
        ManageContacts,
        ChangeContactRole,
        InviteFriends,
        BlockedContacts,
        ChangePassword,
        ForgotPassword
    }

    /**
     * Each level carries its own numeric value, declared in ascending order from None (-1) to
     * RestActive (100). Comparing value therefore gives the same order as comparing declaration
     * order.
     */
    public enum PresenceLevel {
        None(-1),
        UserInActive(10),
        NotConnected(15),
        Connected(20),
        ClientInfo(30),
        UserActive(50),
        ReceivedTurn1(60),
        ReceivedTurn2Fail(65),
        ReceivedTurn2(80),
        RestNotActive(90),
        RestActive(100);

        public final int value;

        PresenceLevel(int value) {
            this.value = value;
        }
    }

    public enum WhiteboardEvent {
        RECEIVED_MSG,
        CHANGE_SESSION,
        START_SESSION,
        DRAW_MODE,
        SHAPES,
        LINE_WIDTH,
        FONT_NAME,
        FONT_STYLE,
        FONT_SIZE,
        LINE_COLOR,
        FILL_COLOR,
        FONT_COLOR,
        CHANGE_FILL_COLOR,
        ACTIVE_LIST,
        FONT_PICKER,
        ZOOM_IN_OUT,
        DELETE_SHAPES,
        END_SESSION,
        END_RECEIVED,
        GROUP_DISABLED,
        IMPORT_EXPORT,
        SHAPES_ALREADY_EXIST,
        SCROLLABLE,
        GROUP_DELETED
    }

    static public class WhiteboardEntry implements Serializable {
        public String imId;
        public String message;

        @Override
        public String toString() {
            // Returns an empty string, so logging or concatenating an instance shows none of its
            // fields. The other empty toString overrides in this class behave the same way.
            return "";
        }
    }

    /**
     * State of one whiteboard session: identity and ownership, the current drawing settings as
     * ints and indexes, the history entries, the active users, and UI flags such as scrolling and
     * import or export in progress.
     */
    static public class WhiteboardItem {
        public String sessionId;
        public String groupId;
        public String ownerId;
        public String title;
        public boolean isOwner;
        public boolean isActive;
        public boolean isReceived;
        public int drawMode = 0;
        public int shapeIndex = 0;
        /**
         * -1 as an int is 0xFFFFFFFF, the same value as Color.WHITE. Read as an Android color, the
         * default fill is therefore opaque white.
         */
        public int fillColor = -1;
        public int lineColor = Color.BLACK;
        public int fontStyleIndex = 0;
        public int fontSizeIndex = 0;
        public int zoomLevel = 0;
        public int fontColor = Color.BLACK;
        public int lineWidthIndex = 1;
        /**
         * Held as the text "true", not as a boolean, so anything that reads it compares strings.
         */
        public String fillState = "true";
        public List<WhiteboardEntry> history = new ArrayList<>();
        public boolean scrollable = false;
        public boolean isImporting = false;
        public boolean isExporting = false;
        public List<String> activeUsers = new ArrayList<>();
        public boolean disabled = false;
        public boolean groupDeleted = false;
        public int scrollX = 0;
        public int scrollY = 0;
        public boolean remoteEnded = false;
        public String mobileNo;
        public boolean isGroup = false;
        public boolean unread = false;
        public boolean liveConf = false;
        public boolean shapesDeleted = false;
        public boolean zoomEnabled = false;
        public boolean showsInDialog = false;
        public int fontNameIndex = 0;
        public List<String> loadedFiles = new ArrayList<>();

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * A person, group or special list row. The SDK constructors copy MOCA_CONTACT or
     * MOCA_GROUP_CONTACT data. The factories fromNumber, blastGroup and createHeader mark their
     * rows isSpecial, which isVisibleInList and hasMoreMenu read.
     */
    static public class Contact implements Serializable {
        public String id;
        public String lookupKey;
        public int sortOrder;
        public String displayName = "";
        public String mobileNo = "";
        public String regionCode = "";
        public String type = "";
        public String photoUri = "";
        public String picturePath = "";
        public int priority = -1;
        public String email = "";
        public String did = "";
        public String extension = "";
        public boolean isSpam = false;
        public boolean isHidden = false;
        public boolean historyOn = false;
        public boolean groupHistoryOff = false;
        public String tempId = "";
        public String presence = "";
        public String statusMsg = "";
        /**
         * -1 means no color has been picked yet. The MOCA_CONTACT constructor and normalize
         * replace it with an entry of AppUtils.avatarColors, chosen from the hash of mobileNo.
         */
        public int avatarColor = -1;
        public MOCA_GROUP_ROLE role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
        public String nickname = "";
        public String contactKey = "";
        public String searchName = "";
        public String statusText = "";
        public String typeLower = "";
        public String prevName = "";
        public boolean isReachable = true;
        public boolean groupDisabled = false;
        public boolean isDeleted = false;
        public boolean isSpecial = false;
        public boolean isTemp = false;
        public boolean isExternal = false;
        public boolean isLocal = false;
        public boolean isDisabled = false;
        public List<ContactNumber> phoneNumbers = new ArrayList<>();
        /**
         * Set only through setKind. isDeviceContact and isPersonal compare it with "device" and
         * "personal", and hasProfile is true when it is neither, including when it is empty.
         */
        private String kind = "";
        public boolean isFromAddressBook;
        public boolean isBlocked;
        public long lastSeen;
        public boolean iAmBlocked;
        public boolean isGroup = false;
        public String groupId = "";
        public boolean isActive = true;
        public boolean favorite = false;
        public String roleLabel = "";
        public int iconResId = -1;
        public String headerText;
        public String shownName;
        public String shownDetail;
        public String conferenceId = "";
        public String pendingAction;
        public String pendingFeature;
        public String pendingReplyId;
        public String pendingMessageId;
        public String highlightedId;
        public String draft;
        public boolean isMeeting = false;
        public String version = "";
        public String resendId = "";
        public String threadCaption = "";
        public String openedFrom;
        public String extra;
        public String avatarType;
        public String blockType = "";
        public int pstnContactId = -1;
        public boolean hashKeyed = false;
        public boolean useDisplayName = false;
        public boolean useContactColor = false;
        public boolean isAdHoc = false;
        public boolean trackFeatures = false;
        public boolean whiteboardOpened = false;
        public boolean isArchived = false;
        public boolean hasBadge = false;
        public boolean hasMobile = true;
        public boolean showIcon = true;

        /**
         * Immutable copy of one PhoneInfo's type and number, taken when the row is built.
         */
        static public class ContactNumber implements Serializable {
            public final String type;
            public final String number;

            public ContactNumber(MocaSettings.PhoneInfo item) {
                this.type = item.type;
                this.number = item.number;
            }
        }

        public void setKind(String kind) {
            this.kind = kind;
        }

        public Contact() {
        }

        /**
         * Copies an SDK contact and derives isExternal from its domain. mobileNo must contain "@":
         * the part after the first "@" and before any second one is compared with the account's
         * domain, and a number without "@" makes parts[1] throw. MainActivity.accountInfo must
         * already be set.
         */
        public Contact(MOCA_CONTACT contact) {
            super();
            this.displayName = contact.displayName;
            this.mobileNo = contact.mobileNo;
            this.did = contact.did;
            this.extension = contact.extn;
            this.email = contact.email;
            String[] parts = this.mobileNo.split("@");
            // For an account whose domain is "b", "1001@a" gives isExternal true and "1001@b"
            // gives false.
            this.isExternal = !MainActivity.accountInfo.domain.equals(parts[1]);
            this.type = contact.type;
            boolean blockedByContact = contact.iAmBlocked;

            // When the contact has blocked this user, picturePath keeps its "" default instead of
            // the downloaded picture path.
            if (!blockedByContact) {
                this.picturePath = contact.downloadPath;
            }

            this.photoUri = contact.photoUri;
            this.isDisabled = contact.isDisabled;
            this.isDeleted = contact.isDeleted;
            this.isFromAddressBook = contact.isAbContact;
            this.isBlocked = contact.isBlocked;
            this.presence = contact.presence;
            this.statusMsg = contact.statusMsg;
            this.lastSeen = contact.lastSeenAt;
            this.iAmBlocked = blockedByContact;

            // A freshly built object still holds the -1 default here, so the color is always
            // assigned. String.hashCode is fixed for a given string, so the same number gets the
            // same palette entry on every run.
            if (avatarColor == -1) {
                avatarColor = AppUtils.avatarColors[Math.abs(mobileNo.hashCode()) % AppUtils.avatarColors.length];
            }
        }

        /**
         * Group rows take the group's name as displayName and leave avatarColor at -1 until
         * normalize runs.
         */
        public Contact(MOCA_GROUP_CONTACT contact) {
            super();

            this.displayName = contact.groupName;
            this.mobileNo = contact.mobileNo;
            this.groupId = contact.groupId;
            this.picturePath = contact.picturePath;
            this.historyOn = contact.historyOn;
            this.groupDisabled = !contact.isEnabled;
            this.role = contact.role;
        }

        /**
         * Row for a number that is not among the contacts. mobileNo is the own account number, and
         * the typed number survives only in displayName, searchName and tempId. The row is
         * isSpecial and not from the address book, so isVisibleInList hides it.
         */
        public static Contact fromNumber(String mobileNo2) {
            Contact contact = new Contact();
            contact.mobileNo = MainActivity.accountInfo.mobileNo;
            contact.searchName = mobileNo2;
            contact.displayName = mobileNo2;
            contact.isSpecial = true;
            contact.isTemp = true;
            contact.tempId = AppUtils.toTempId(mobileNo2);
            return contact;
        }

        /**
         * isBlastGroup recognizes this row by three traits: isSpecial, displayName "Blast
         * message", and a mobileNo that MainActivity.isOwnUser accepts.
         * CallLogEntry.getShortcutKey also matches that display name, so the literal has to stay
         * the same in all three places.
         */
        public static Contact blastGroup() {
            Contact contact = new Contact();
            contact.mobileNo = MainActivity.accountInfo.getLoginId();
            contact.displayName = "Blast message";
            contact.searchName = "Blast message";
            contact.isSpecial = true;
            contact.isTemp = true;
            return contact;
        }

        /**
         * Placeholder for a key with no contact record. The key serves as contactKey, mobileNo and
         * displayName alike, and no flags are set.
         */
        public static Contact fromKey(String contactKey2) {
            Contact contact = new Contact();
            contact.contactKey = contactKey2;
            contact.mobileNo = contactKey2;
            contact.displayName = contactKey2;
            return contact;
        }

        /**
         * Row for the user. Passing true gives the account's display name and false gives "You".
         * Both id and mobileNo are the login id from getLoginId.
         */
        public static Contact self(boolean status) {
            Contact contact = new Contact();
            contact.mobileNo = MainActivity.accountInfo.getLoginId();
            contact.id = contact.mobileNo;
            String name;
            if (status) {
                name = MainActivity.accountInfo.displayName;
            } else {
                name = "You";
                LanguageManager.getLocalized("V394", "You");
            }
            contact.displayName = name;
            contact.presence = "" + MainActivity.accountInfo.presence;
            return contact;
        }

        /**
         * Search used by contact lists. searchText is not lower-cased here, so callers must pass
         * it lower-case for the name checks to work. The mobileNo fallback is a plain,
         * case-sensitive substring test, and null or blank text never matches. With highlightName
         * set, searchName takes the highlighted name as a side effect.
         */
        public boolean matches(String searchText, boolean highlightName) {
            if (searchText == null || searchText.trim().length() == 0)
                return false;

            if (displayName != null) {
                // "Ann Lee" searched with "lee" matches here, through the lower-cased full name.
                if (displayName.toLowerCase().contains(searchText)) {
                    if (highlightName) {
                        searchName = AppUtils.highlightMatches(displayName, searchText);
                    }

                    return true;
                }

                String[] tokens = displayName.toLowerCase().split(" ");
                for (String token : tokens) {
                    if (token.startsWith(searchText)) {
                        if (highlightName) {
                            searchName = AppUtils.highlightMatches(displayName, searchText);
                        }
                        return true;
                    }
                }
            }

            if (mobileNo != null) {
                return mobileNo.contains(searchText);
            }

            return false;
        }

        /**
         * Sort rank for presence: online 1, busy 2, away 3, any other value 4. An ascending sort
         * therefore lists online contacts first. presence must not be null; it defaults to "".
         */
        public int getPresenceRank() {

            // Locale.ROOT keeps the lower-casing independent of the device language. In a Turkish
            // locale, for example, "I" would not become "i".
            switch (presence.toLowerCase(Locale.ROOT)){
                case "online":
                    return 1;
                case "away":
                    return 3;
                case "busy":
                    return 2;
                default:
                    return 4;
            }
        }

        /**
         * A directory contact, as opposed to a device or personal one.
         */
        public boolean hasProfile() {
            return !isDeviceContact() && !isPersonal();
        }

        public boolean hasMoreMenu() {
            return !isSpecial;
        }

        public boolean isPresenceVisible() {
            return !isHidden;
        }

        /**
         * The chat view keeps no copy of a contact's messages between refreshes: each refresh
         * reads them again from the conversation that AppController holds.
         */
        public boolean isLoaded() {
            return false;
        }

        public boolean isOnline() {
            // Null-safe, because equalsIgnoreCase returns false when presence is null.
            return "online".equalsIgnoreCase(presence);
        }

        /**
         * A header row of a contact list, showing only its title.
         */
        public static Contact createHeader(String title) {
            Contact contact = new Contact();
            contact.headerText = title;
            contact.displayName = title;
            contact.isSpecial = true;
            return contact;
        }

        public boolean isBlastGroup() {
            // The own-user test runs first, and displayName is null-checked before equals, so a
            // null name returns false instead of throwing.
            return MainActivity.isOwnUser(mobileNo) && displayName != null && isSpecial && displayName.equals("Blast message");
        }

        public boolean isDeviceContact(){
            // TextUtils.isEmpty also covers a null kind, so setKind(null) simply makes this false.
            return !TextUtils.isEmpty(kind) && kind.equals("device");
        }

        /**
         * Address-book contacts are always listed, even when special or deleted; other contacts
         * are hidden when special or deleted. Conversation.updateContact copies this result into
         * Conversation.isVisible.
         */
        public boolean isVisibleInList() {
            if (isFromAddressBook) {
                return true;
            }

            if (isSpecial || isDeleted) {
                return false;
            }

            return true;
        }

        /**
         * Null-aware comparison. Null to null is no change, and null to a value or a value to null
         * is a change. Otherwise string equality decides.
         */
        public boolean presenceChanged(String newPresence) {
            if (this.presence == null) {
                return newPresence != null;
            }

            return !this.presence.equals(newPresence);
        }

        public boolean isPersonal(){
            return !TextUtils.isEmpty(kind) && kind.equals("personal");
        }

        /**
         * Prepares a contact for display. The order matters: displayName falls back to mobileNo
         * before searchName copies it, so searching also finds unnamed contacts by number.
         * mobileNo must be non-null, because its hash picks the avatar color.
         */
        public void normalize() {
            if (TextUtils.isEmpty(displayName)) {
                displayName = mobileNo;
            }

            searchName = displayName;
            statusText = !TextUtils.isEmpty(statusMsg) ? statusMsg : "";

            if (!TextUtils.isEmpty(type)) {
                typeLower = type.toLowerCase();
            }

            // A stored literal "null" text becomes a real null, so later null checks treat the
            // photo as missing.
            if (photoUri != null && photoUri.equals("null")) {
                photoUri = null;
            }

            AppUtils.formatRelativeTime(lastSeen);

            // Groups built from MOCA_GROUP_CONTACT still have -1 at this point and get their color
            // here.
            if (avatarColor == -1) {
                avatarColor = AppUtils.avatarColors[Math.abs(mobileNo.hashCode()) % AppUtils.avatarColors.length];
            }
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Serializable pair whose two references cannot be reassigned after construction. The objects
     * they point to can still change.
     */
    static public class NavEntry<F, S> implements Serializable {

        public final F first;
        public final S second;

        public NavEntry(F first, S second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * The logged-in account. It adds app-side flags to the fields inherited from MOCA_LOGIN_USER,
     * such as mobileNo, domain, statusMsg, guest, IsActive and the user stats.
     * MainActivity.accountInfo, read throughout this class, exposes these methods.
     */
    static public class AccountInfo extends MOCA_LOGIN_USER {

        public boolean isGuestLogin;
        public int retryCount;
        public boolean isEnabled = true;
        public boolean showNotifications = true;
        public boolean hasPin = false;
        public boolean isSuspended = false;
        public boolean isRemote = false;
        public boolean isOffline = false;
        public boolean isSecure = false;
        public boolean isTrial = false;
        public MocaSettings.MOCA_SUBSCRIBE subscription = new MocaSettings.MOCA_SUBSCRIBE();
        public MocaSettings.ProfileDetail profile = new MocaSettings.ProfileDetail();
        public String statusLabel = "";
        public MOCA_USER_PRESENCE userPresence = MOCA_USER_PRESENCE.Online;
        public PresenceLevel presenceLevel = PresenceLevel.None;
        public boolean isAutoAnswer = false;
        public int maxSessions = -1;
        public String picturePath = "";
        public String company = "";
        public MOCA_USER_PRESENCE previousPresence = MOCA_USER_PRESENCE.Online;
        public MessageKind quoteMode = MessageKind.None;
        public boolean hasUnread = false;
        public boolean isRegistered = false;
        public boolean registering = false;
        public boolean isFileTransferReady = false;
        public boolean locationUpdated = false;
        public boolean broadcastLocation = false;
        public boolean startWithChatView = false;
        public boolean readReceiptsChanged = false;
        public int flags = 0;

        public AccountInfo() {
        }

        /**
         * Copies six login fields from the SDK record and resets the new subscription. Every other
         * field keeps the default declared above.
         */
        public AccountInfo(MOCA_LOGIN_USER account) {
            this.mobileNo = account.mobileNo;
            this.displayName = account.displayName;
            this.domain = account.domain;
            this.email = account.email;
            this.time = account.time;
            this.mapUrl = account.mapUrl;
            subscription.reset();
        }

        /**
         * Three scoped integer preferences joined with "|", each 0 when unset, so a fresh install
         * gives "0|0|0". buildDeviceXml sends this value as lstats.
         */
        public String getAccountKey(){
            return AppPrefs.getScopedInt("KCLC",0,false)+"|"+ AppPrefs.getScopedInt("KCSLIC",0,false)+"|"+AppPrefs.getScopedInt("KCFCC",0,false);
        }

        /**
         * Contact, group and IM counts from the inherited stats object, joined as, for example,
         * "12|3|450". buildDeviceXml sends this value as sstats.
         */
        public String getStatsSummary() {
            return private_userStats.getContacts() + "|" + private_userStats.getGroups() + "|" + private_userStats.getIms();
        }

        /**
         * Server flags, one bit each; bit 15 says a newer app version is available.
         */
        public boolean isFlagSet(int flag) {
            // flag is a bit position, not a mask: isFlagSet(15) tests 1 << 15 = 32768. Java uses
            // only the low five bits of an int shift, so isFlagSet(32) tests bit 0 again.
            return (flags & (1 << flag)) != 0;
        }

        public String getStatusOrDefault() {
            if (TextUtils.isEmpty(statusMsg)) {
                return ChatHelper.defaultStatus();
            }

            return statusMsg;
        }

        /**
         * Whether the session count reported by the server differs from the limit. Inactive
         * accounts and a non-positive limit (the -1 default) never count as limited. With
         * maxSessions 3, a report of 3 gives false and a report of 2 gives true.
         */
        public boolean isSessionLimited(int maxSessions2) {
            if (!IsActive) {
                return false;
            }

            if (this.maxSessions <= 0) {
                return false;
            }

            return this.maxSessions != maxSessions2;
        }

        public String getLoginId() {
            if (guest.isOn) {
                return mobileNo;
            }

            if (!mobileNo.contains("@") && !TextUtils.isEmpty(domain)) {
                return mobileNo + "@" + domain;
            }

            return mobileNo;
        }

        /**
         * Part before the first "@": "1001@d" gives "1001". A number without "@" is returned
         * whole.
         */
        public String getUserPart() {
            if (!mobileNo.contains("@"))
                return mobileNo;

            return mobileNo.substring(0, mobileNo.indexOf("@"));
        }

        @Override
        public String toString() {
            return "";
        }

    }

    static public class FlagHolder implements Serializable {
        public boolean enabled = true;
    }

    static public class SettingsHolder implements Serializable {
        public FlagHolder flags = new FlagHolder();
    }

    /**
     * Defaults: forwarding off, busy forwarding off, forwarding when unanswered on.
     */
    static public class CallForwardSettings implements Serializable {
        public boolean enabled = false;
        public boolean forwardBusy;
        public boolean forwardUnanswered;

        public CallForwardSettings() {
            boolean configFlag = ChatConfig.debugEnabled;
            forwardBusy = false;
            forwardUnanswered = true;
        }
    }

    /**
     * Serializable per-user settings. videoQuality holds a SettingsKey ordinal, so reordering
     * SettingsKey or inserting constants before the VideoQuality entries changes what a stored
     * value means.
     */
    static public class UserSettings implements Serializable {
        public String forwardNumber;
        public SettingsHolder flags = new SettingsHolder();
        public ChatSettings chat = new ChatSettings();
        public int version = 1;
        public int videoQuality = SettingsKey.VideoQuality_240p_LowDef.ordinal();
        public NotificationSettings notifications = new NotificationSettings();
        public LocationSettings location = new LocationSettings();
        public AutoDownloadSettings autoDownload = new AutoDownloadSettings();
        public int forwardType = 0;
        public List<String> mutedIds = new ArrayList<>();
        public boolean useCustom = false;
        public String pin = "";
        public boolean isRecording = false;
        public boolean isAutoJoin = false;
        public boolean showCallTimer = true;
        public boolean showCallerId = true;
        public boolean isLocked = false;
        public CallForwardSettings callForward = new CallForwardSettings();
        public List<String> callForwardExclusions = new ArrayList<>();
        public GeneralSettings general = new GeneralSettings();
        public DeveloperSettings developer = new DeveloperSettings();
        public String voicemailGreeting = "Default";
        public boolean voicemailDeposit = false;
        public int feccMode = 0;
        public boolean calendarEnabled = false;
        public boolean onlyIncomingMeetings = false;
        public boolean onlyOutgoingMeetings = false;
        public boolean reminderOnTime = false;
        public boolean reminderBefore15Min = false;
        public boolean reminderBefore1Hour = false;

        /**
         * forwardType codes 1 to 3 are the same numbers CallForwardType passes for its constants;
         * any other value reads "Off". forwardType 2 with forwardNumber "555" gives "If not
         * answered - 555", and a null number prints as "null".
         */
        public String describeCallForward() {
            switch (forwardType) {
                case 1:
                    return "Unconditionally - " + forwardNumber;
                case 2:
                    return "If not answered - " + forwardNumber;
                case 3:
                    return "On Busy - " + forwardNumber;

                default:
                    return "Off";
            }
        }

        /**
         * Compares the stored ordinal with the key's ordinal, so it depends on SettingsKey's
         * declaration order.
         */
        public boolean isVideoQuality(SettingsKey videoQuality) {
            return this.videoQuality == videoQuality.ordinal();
        }

        /**
         * Stores and applies a video quality; a null argument re-applies the stored ordinal
         * instead. Only the 480p, 240p and 120p keys map to a size string. Any other key, or an
         * out-of-range stored ordinal (caught below), sends "" to the SDK. Moca.setVideoQuality is
         * called in every case.
         */
        public void setVideoQuality(SettingsKey videoQuality) {
            String videoQualityStr = "";
            try {
                if (videoQuality != null) {
                    this.videoQuality = videoQuality.ordinal();
                } else {
                    // values()[ordinal] throws for an out-of-range stored value. The catch then
                    // leaves the string empty, and the SDK call still follows.
                    videoQuality = SettingsKey.values()[this.videoQuality];
                }

                switch (videoQuality) {
                    case VideoQuality_480p_StandardDef: {
                        videoQualityStr = "480p";
                        break;
                    }

                    case VideoQuality_240p_LowDef: {
                        videoQualityStr = "240p";
                        break;
                    }

                    case VideoQuality_120p_LowDef: {
                        videoQualityStr = "120p";
                        break;
                    }

                    default:
                        break;
                }
            } catch (Exception ignored) {
            }

            Moca.instance().setVideoQuality(videoQualityStr);
        }

        @Override
        public String toString() {
            return "";
        }
    }

    static public class GeneralSettings implements Serializable {
        public boolean backgroundMode = false;
        public boolean startWithChatView = false;
        public boolean secure = false;
        public int language = 0;
        public String company = "";
    }

    static public class DeveloperSettings implements Serializable {
        public boolean priorityUser = false;
        public boolean profileImageCompress = true;
        public boolean myStatusImageCompress = true;
        public boolean chatImageCompress = true;
    }

    static public class ChatSettings implements Serializable {
        public boolean hideContent = false;
        public FontSizeOption fontSize = FontSizeOption.Medium;
        public MediaFilter mediaAutoDownload = new MediaFilter();
        public boolean hideOnLock = false;
        public boolean showInGallery = true;
        public boolean showUserStats = true;
        public CallForwardType callForwardType = CallForwardType.CF_TurnOff;
        public boolean showTimestamp = true;
        public boolean previewOff = false;
        public boolean chatRetry = true;
        public boolean enterIsSend = true;
        public BubbleSize bubbleSize = BubbleSize.Normal;
        public boolean showReadReceipts = true;
        public boolean busyOnCallConnect = false;
        public boolean emoticonsType = false;
        public BubbleSize emoticonsSize = BubbleSize.Normal;
        public boolean lockFlash = false;
        public boolean lockTone = false;
        public boolean keepAwake = false;
        public boolean alertOnLockScreen = true;
        public boolean replyMode = true;

        @Override
        public String toString() {
            return "";
        }

    }

    static public class NotificationSettings implements Serializable {
        public boolean enabled = true;
        public boolean showPreview = true;
        public boolean callSound = false;
        public boolean conversationTones = true;
        public boolean pushNotification = true;
        public boolean playToneWhenPlayingMedia = true;
        public DoNotDisturbSettings dnd = new DoNotDisturbSettings();

        public NotificationSettings() {
            VibrateMode vibrateMode = VibrateMode.Default;
            PopupMode popupMode = PopupMode.None;
            LedColor ledColor = LedColor.White;
        }

        /**
         * Writes the SDK's notification record, which the settings rows edit in place, back to
         * the SDK.
         */
        public void update() {
            Moca.instance().updateNotifications(Moca.instance().getNotifications());
        }

        /**
         * Resets only enabled and the DND state. showPreview, the tone flags and the push flag
         * keep their current values.
         */
        public void reset() {
            enabled = true;
            dnd.reset();
            VibrateMode vibrateMode = VibrateMode.Default;
            PopupMode popupMode = PopupMode.None;
            LedColor ledColor = LedColor.White;
        }
    }

    static public class LocationSettings implements Serializable {
        public boolean enabled = false;
        public boolean broadcast = false;
        public boolean sendUpdates = false;
        public DurationOption pollInterval = DurationOption.Second15;
        public DistanceOption minDistance = DistanceOption.Distance10;

        @Override
        public String toString() {
            return "";
        }

    }

    static public class AutoDownloadSettings implements Serializable {
        public boolean onMobileData = false;
        public boolean onWifi = true;
        public boolean onRoaming = false;
        public int languageIndex = LanguageManager.languageIndex;

        @Override
        public String toString() {
            return "";
        }

    }

    /**
     * Do-not-disturb settings. weekdays runs Sunday to Saturday, with index 0 as Sunday.
     * allowExcept holds the calls, messages and groups exceptions in that order. atMillis and
     * endMillis are epoch milliseconds, with -1 meaning unset.
     */
    static public class DoNotDisturbSettings implements Serializable {
        public boolean allowCalls;
        public boolean allowMessages;
        public boolean isOn = false;
        public boolean isScheduledOn = false;
        public boolean notify = false;
        public boolean vibrate = false;
        public boolean allowGroups = false;
        public boolean[] weekdays = new boolean[7];
        public boolean[] allowExcept = new boolean[3];
        public long atMillis = -1;
        public long endMillis = -1;
        public boolean hideNotifications = false;
        public boolean allowAlarmSound = false;
        public boolean silenceAll = false;

        /**
         * Strict at both ends. With the -1 defaults, now < endMillis fails, so an unset window is
         * never current.
         */
        private boolean isNowInWindow() {
            long now = System.currentTimeMillis();
            return now > atMillis && now < endMillis;
        }

        /**
         * Truncates toward zero: a window of 90 000 ms is 1 minute, and the unset -1/-1 pair gives
         * 0.
         */
        public long getDurationMinutes() {
            long millis = endMillis - atMillis;
            long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
            return minutes;
        }

        /**
         * Summary text: "Off", "Activated" for unscheduled DND, a day mask when any weekday is
         * chosen, and otherwise the start time. With Monday and Wednesday set, the result is
         * "Activate for -M-W---".
         */
        public String describe() {
            if (!isOn) {
                return "Off";
            }

            if (!isScheduledOn) {
                return "Activated";
            }

            if (hasAnyWeekday()) {
                String dayList = "Activate";

                dayList += " for ";

                for (int i = 0; i < weekdays.length; i++) {

                    if (weekdays[i]) {
                        dayList += "SMTWTFS".charAt(i);
                    } else {
                        dayList += "-";
                    }
                }

                return dayList;
            }

            // No weekday chosen: only the start time is shown, formatted as hours, minutes and
            // AM/PM.
            return "Activate at " + AppUtils.formatCustom("hh:mm a", atMillis);
        }

        /**
         * With checkDays, today must first be one of the chosen weekdays. Then the window must
         * have a positive length and contain the current moment. atMillis and endMillis are
         * absolute times, so the window itself does not move from day to day.
         */
        public boolean isActiveNow(boolean checkDays){
            if(checkDays){
                int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK); //e.g: Monday = 2
                boolean isDayAllowed = false;
                // Calendar numbers days from Sunday = 1, so weekdays[i] matches day i + 1.
                for(int i=0; i< weekdays.length;i++){
                    if(weekdays[i] && currentDay == i+1){
                        isDayAllowed = true;
                        break;
                    }
                }
                if(!isDayAllowed){
                    return false;
                }
            }
            long effectiveDurationMin = endMillis - atMillis;
            getDurationMinutes();
            boolean timeWindow = isNowInWindow();
            return effectiveDurationMin > 0 && timeWindow;
        }

        public boolean hasAnyWeekday() {
            for (boolean day : weekdays) {
                if (day) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Turns the allowExcept checkboxes into the three allow flags. The set indexes are written
         * as digits, so [true, false, true] gives "02": calls and groups become allowed, messages
         * do not, and the method returns true. With no box set it returns false and leaves the
         * three flags as they were.
         */
        public boolean parseAllowed() {
            String allowExStr = "";
            for (int i = 0; i < allowExcept.length; i++) {
                if (allowExcept[i]) {
                    allowExStr += i;
                }
            }
            if (!TextUtils.isEmpty(allowExStr)) {
                allowCalls = allowExStr.contains("0");
                allowMessages = allowExStr.contains("1");
                allowGroups = allowExStr.contains("2");
                return true;
            }
            return false;
        }

        /**
         * Clears every schedule field and both arrays. hideNotifications, allowAlarmSound and
         * silenceAll are not touched.
         */
        public void reset() {
            isOn = false;
            isScheduledOn = false;
            notify = false;
            vibrate = false;
            allowCalls = allowMessages = allowGroups = false;
            atMillis = endMillis = -1;
            Arrays.fill(weekdays, false);
            Arrays.fill(allowExcept, false);
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("DoNotDisturb{");
            builder.append("isOn:").append(isOn);
            builder.append("isScheduledOn:").append(isScheduledOn);
            builder.append(", at:").append(atMillis);
            builder.append(", at:").append(AppUtils.formatCustom(null, atMillis));
            builder.append(", durationMin:").append(getDurationMinutes());
            builder.append(", notify:").append(notify);
            builder.append(", vibrate:").append(vibrate);
            builder.append(", weeks:");

            if (weekdays == null) {
                builder.append("null");
            } else {
                builder.append('[');
                for (int i = 0; i < weekdays.length; ++i) {
                    builder.append(i == 0 ? "" : ", ");
                    builder.append(weekdays[i] ? 1 : "-");
                }
                builder.append(']');
            }

            builder.append(", allowExcept:");

            if (weekdays == null) {
                builder.append("null");
            } else {
                builder.append('[');
                for (int i = 0; i < allowExcept.length; ++i) {
                    builder.append(i == 0 ? "" : ", ");
                    builder.append(allowExcept[i] ? 1 : "-");
                }
                builder.append(']');
            }

            return builder.append('}').toString();
        }
    }

    public enum VibrateMode {Off, Default, Short, Long}

    public enum PopupMode {
        None("No popup", ""),
        OnlyWhenScreenOn("Only when screen \"on\"", "D242"),
        OnlyWhenScreenOff("Only when screen \"off\"", "D243"),
        AlwaysShowPopup("Always show popup", "D244");
        private final String label;
        private final String key;

        PopupMode(String label, String key) {
            this.label = label;
            this.key = key;
        }

        /**
         * These getLabel methods always return the built-in English label. The localized lookup
         * result does not replace it.
         */
        public String getLabel() {
            LanguageManager.getLocalized(this.key, this.label);
            return this.label;
        }

    }

    public enum LedColor {
        None("", "None", ""),
        White("#FFFFFF", "White", "D245"),
        Red("#FF0000", "Red", "D246"),
        Yellow("#FFFF00", "Yellow", "D247"),
        Green("#00FF00", "Green", "D248"),
        Cyan("#00FFFF", "Cyan", "D249"),
        Blue("#0000FF", "Blue", "D250"),
        Purple("#800080", "Purple", "D251");
        private final String label;
        private final String key;

        LedColor(String code, String name, String key) {
            this.label = name;
            this.key = key;
        }

        public String getLabel() {
            LanguageManager.getLocalized(this.key, this.label);
            return this.label;
        }
    }

    /**
     * Default auto-download: images on mobile data, all media on Wi-Fi, nothing while roaming.
     */
    static public class MediaFilter implements Serializable {
        public List<MediaType2> mobileData = new ArrayList<>();
        public List<MediaType2> wifi = new ArrayList<>();
        public List<MediaType2> roaming = new ArrayList<>();

        public MediaFilter() {
            mobileData.add(MediaType2.Images);
            wifi.add(MediaType2.All_Media);
            roaming.add(MediaType2.No_Media);
        }

        @Override
        public String toString() {
            return "";
        }

    }

    /**
     * Declaration order equals the numeric value passed in (0 to 3), so each ordinal matches the
     * UserSettings.forwardType code. Only the label and the language key are kept.
     */
    public enum CallForwardType {
        CF_TurnOff(0, "off", "Off", ""),
        CF_Unconditionally(1, "cfu", "Unconditionally", "V210"),
        CF_IfNotAnswer(2, "cfna", "If not answered", ""),
        CF_OnBusy(3, "cfb", "On Busy", "");

        private final String label;
        private final String key;

        CallForwardType(int value, String code, String default_label, String lkey) {
            this.label = default_label;
            this.key = (lkey);
        }

        public String getLabel() {
            LanguageManager.getLocalized(this.key, this.label);
            return this.label;
        }
    }

    public enum BubbleSize {
        Small("Small", ""),
        Normal("Normal", ""),
        Large("Large", "");
        private final String label;
        private final String key;

        BubbleSize(String label, String key) {
            this.label = label;
            this.key = key;
        }

        public String getLabel() {
            LanguageManager.getLocalized(this.key, this.label);
            return this.label;
        }
    }
    public enum FontSizeOption {
        Small("Small", "V118"),
        Medium("Medium", "V119"),
        Large("Large", "V120");
        private final String label;
        private final String key;

        FontSizeOption(String label, String key) {
            this.label = label;
            this.key = key;
        }

        public String getLabel() {
            LanguageManager.getLocalized(this.key, this.label);
            return this.label;
        }
    }
    public enum MediaType2 {
        Images("Images", "D23"),
        Audio("Audio", "D24"),
        Video("Video", "D25"),
        Documents("Documents", "D26"),
        All_Media("All media", ""),
        No_Media("No media", "");
        private final String label;
        private final String key;

        MediaType2(String label, String key) {
            this.label = label;
            this.key = key;
        }

        public String getLabel() {
            LanguageManager.getLocalized(this.key, this.label);
            return this.label;
        }
    }
    public enum DistanceOption {
        Distance10("10", ""),
        Distance50("50", ""),
        Distance100("100", ""),
        Distance250("250", ""),
        Distance500("500", ""),
        Distance750("750", ""),
        Distance1000("1000", ""),
        Distance1500("1500", "");
        private final String value;
        private final String key;

        DistanceOption(String value, String key) {
            this.value = value;
            this.key = key;
        }

        public String getValue() {
            LanguageManager.getLocalized(this.key, this.value);
            return this.value;
        }


    }
    public enum DurationOption {
        Second15("15", ""),
        Second30("30", ""),
        Second60("60", ""),
        Second120("120", ""),
        Second300("300", ""),
        Second900("900", "");
        private final String value;
        private final String key;

        DurationOption(String value, String key) {
            this.value = value;
            this.key = key;
        }

        public String getValue() {
            LanguageManager.getLocalized(this.key, this.value);
            return this.value;
        }
    }

    public enum MuteDuration {
        Hours8("", "8 hours"),
        Weeks1("", "1 week"),
        Year1("", "1 year");

        private final String key;
        private final String label;

        MuteDuration(String key, String label) {
            this.key = key;
            this.label = label;
        }

        public String getLabel() {
            LanguageManager.getLocalized(this.key, this.label);
            return this.label;
        }
    }

    /**
     * One constant per settings row. code is the row's icon drawable id, or -1 for rows without an
     * icon; label is the English title and key the language key. UserSettings.videoQuality stores
     * ordinals of this enum, so inserting constants before the VideoQuality group shifts stored
     * values.
     */
    public enum SettingsKey {
        None(-1, "None", ""),
        Profile(android.R.drawable.stat_sys_headset, "Profile", "V32"),
        Account(android.R.drawable.ic_secure, "Account", "V33"),
        General(android.R.drawable.ic_menu_preferences, "General", "V34"),
        Chats(android.R.drawable.ic_menu_call, "Chats and Calls", "V35"),
        FECC(android.R.drawable.ic_menu_zoom, "Far end Camera control", "V211"),
        VideoQuality(R.drawable.bar_nd, "Video Quality", "V212"),
        MeetingAndCalendar(android.R.drawable.ic_menu_my_calendar, "Meetings and Calendar", ""),
        Location(R.drawable.font_page_map, "Location", "V213"),
        Notifications(R.drawable.bell_icon, "Notifications", "V36"),
        Contacts(android.R.drawable.sym_contact_card, "Contacts", "D70"),
        InviteAFriend(R.drawable.invite_friends, "Invite friends", "V14"),
        MyStatusPrivacy(R.drawable.setting_icon, "My Status Privacy", " "),
        Theme(R.drawable.theme_icon, "Theme", "V37"),
        Help(android.R.drawable.ic_menu_help, "About and Help", "V38"),
        DeveloperMode(android.R.drawable.ic_menu_help, "Developer Mode", ""),
        DebugInfo(android.R.drawable.ic_menu_help, "Debug Info", ""),
        Logout(android.R.drawable.ic_menu_directions, "Logout", ""),


        Account_Privacy(-1, "Privacy", "V39"),
        Account_Refresh(-1, "Refresh", "D3"),
        Account_ActiveDevices(-1, "Active registered devices", ""),

        General_BgMode(-1, "Background Mode", "V52"),
        General_StartWithChatView(-1, "Start with Chat View", "V304"),
        General_Language(-1, "Language", ""),
        General_Secure(-1, "Secure", ""),

        CC_ChatSettings(-1, "Chat settings", "V53"),
        CC_EnterIsSend(-1, "Enter is send", "V54"),
        CC_EmojiSettings(-1, "Emoji settings", ""),
        CC_MediaAutoDownload(-1, "Media auto-download", "V55"),
        CC_FontSize(-1, "Font size", ""),
        CC_PreviewOff(-1, "Hide chat content in notification", "V57"),
        CC_ChatRetry(-1, "Retry Message/Media", "V305"),
        CC_ShowOnGallery(-1, "Show on Gallery", ""),
        CC_UserStats(-1, "User stats", ""),
        CC_CallSettings(-1, "Call settings", "V58"),
        CC_CallForward(-1, "Call Forward", "V221"),
        CC_SetBusyOnCallConnect(-1, "Change presence as \"busy\" on call connect", ""),
        CC_LockScreen(-1, "Lock screen settings", ""),
        CC_LockFlash(-1, "Flash", ""),
        CC_LockTone(-1, "Tone", ""),
        CC_Voicemail(-1, "Voicemail", ""),
        CC_SpecialDialPlans(-1, "Special Dial Plans", ""),

        Notifications_ConversationTones(-1, "Conversation tones", ""),
        Notifications_PushNotification(-1, "Push notification", "V63"),
        Notifications_PlayToneWhenPlayingMedia(-1, "Play tone when listening media", ""),
        Notifications_DND(-1, "Do not disturb", ""),
        Notifications_MsgNotifications(-1, "Message notifications", "V64"),
        Notifications_MsgNotificationTone(-1, "Notification tone", ""),
        Notifications_MsgContactRingtone(-1, "Contact ringtone", ""),
        Notifications_MsgVibrate(-1, "Vibrate", "D30"),
        Notifications_MsgPopupNotification(-1, "Popup notification", ""),
        Notifications_MsgLight(-1, "Light", ""),
        Notifications_GroupNotifications(-1, "Group notifications", "V67"),
        Notifications_GroupNotificationTone(-1, "Notification tone", ""),
        Notifications_GroupVibrate(-1, "Vibrate", ""),
        Notifications_GroupPopupNotification(-1, "Popup notification", "V255"),
        Notifications_GroupLight(-1, "Light", ""),
        Notifications_CallNotifications(-1, "Call notifications", "V68"),
        Notifications_CallRingtone(-1, "Ringtone", ""),
        Notifications_CallContactRingtone(-1, "Contact ringtone", ""),
        Notifications_CallVibrate(-1, "Vibrate", "D30"),


        CC_ES_EmoticonsType(-1, "Emoticons type", ""),
        CC_ES_EmoticonsSize(-1, "Large Emoticons size", ""),
        CC_ES_ClearRecents(-1, "Clear recent Emoticons", ""),
        CC_ES_EmoticonAutoSent(-1, "Emoticon Auto sent", ""),

        CC_MD_WhenUsingMobileData(-1, "When using mobile data", ""),
        CC_MD_WhenConnectedOnWifi(-1, "When connected on Wi-Fi", ""),
        CC_MD_WhenRoaming(-1, "When roaming", ""),
        CC_MD_NOTE(-1, "Note: Voice messages are always automatically downloaded for the best communication experience", "V128"),

        CC_CF_CallForwardOFF(-1, "Off", ""),
        CC_CF_CallForwardUnconditional(-1, "Unconditional", ""),
        CC_CF_CallForwardIfNotAnswered(-1, "If not answered", ""),
        CC_CF_CallForwardTo(-1, "Forward to", ""),
        CC_CF_CallForwardExclusionList(-1, "ExclusionList", ""),

        CC_VM_DEPOSIT(-1, "Deposit Voicemail", ""),
        CC_VM_GREETING(-1, "Greeting", ""),
        CC_VM_GREETING_CUSTOM(-1, "Voicemail Greeting - Custom", ""),
        CC_SDP_Plans(-1, "Special Dial Plans", ""),

        FECC_Allow_Zoom(-1, "Allow Zoom", "V224"),
        FECC_DoNot_Allow_Zoom(-1, "Do not allow Zoom", "V225"),
        FECC_Aways_Ask(-1, "Always ask permission before zooming", "V226"),

        VideoQuality_480p_StandardDef(-1, "480p (Standard-def)", "V227"),
        VideoQuality_240p_LowDef(-1, "240p (Low-def)", "V228"),
        VideoQuality_120p_LowDef(-1, "120p (Low-def)", ""),
        VideoQuality_720p_HighDef_Message(-1, "High-def setting will consume higher bandwidth.", ""),
        VideoQuality_480p_LowDef_Message(-1, "Standard-def setting will consume higher bandwidth.", ""),
        VideoQuality_240p_LowDef_Message(-1, "Low-def setting will consume lesser bandwidth.", ""),
        VideoQuality_120p_LowDef_Message(-1, "Consumes lowest bandwidth.", ""),

        MC_Insert_Events(-1, "Add events in calendar and remainder automatically", ""),
        MC_Only_Outgoing_Meetings(-1, "Only outgoing meetings", ""),
        MC_Only_Incoming_Meetings(-1, "Only incoming meetings", ""),
        MC_AppReminders(-1, "App Reminders", ""),
        MC_Reminder_OnTime(-1, "On time", ""),
        MC_Reminder_Before_15Min(-1, "15 Minutes", ""),
        MC_CalenderReminders(-1, "Calender Reminders", ""),
        MC_Reminder_Before_1Hour(-1, "1 hour", ""),

        Location_Broadcast_My_location(-1, "Broadcast my location", "V230"),
        Location_Enable_Location_Services(-1, "Location settings", "V229"),
        Location_Check_My_location(-1, "Minimum time", ""),
        Location_Send_Updates_To_My_Contact(-1, "Minimum distance", ""),

        Account_Privacy_Messaging(-1, "Messaging", "V47"),
        Account_Privacy_BlockedContact(-1, "Blocked contacts:", "V131"),
        Account_Privacy_ReadReceipts(-1, "Read receipts", "V48"),
        Account_Privacy_InfoTurnOffReceipt(-1, "When this is on, people are notified when you have read their message. This enables read receipts for all conversations.", "V135"),
        Active_Devices(-1, "Active registered devices", ""),

        Custom_Notifications(-1, "Use custom notifications", "V254"),
        Custom_Notifications_MsgNotifications(-1, "Message notifications", "V64"),
        Custom_Notifications_MsgNotificationTone(-1, "Notification tone", ""),
        Custom_Notifications_MsgVibrate(-1, "Vibrate", "D30"),
        Custom_Notifications_MsgPopupNotification(-1, "Popup notification", ""),
        Custom_Notifications_MsgLight(-1, "Light", ""),
        Custom_Notifications_CallNotifications(-1, "Call notifications", "V68"),
        Custom_Notifications_CallRingtone(-1, "Ringtone", ""),

        Custom_Notifications_CallVibrate(-1, "Vibrate", "D30"),

        Contacts_InviteAFriend(-1, "Invite friends", "V14"),

        Help_About(-1, "About", "V72"),
        Help_FAQ(-1, "FAQ", "V73"),
        Help_SystemStatus(-1, "System status", ""),
        Help_Terms(-1, "Terms and Privacy Policy", "V74"),
        Help_ContactUs(-1, "Contact us", ""),

        DeveloperMode_CallRouteType(-1, "Route", ""),
        DeveloperMode_DummyGeoLocation(-1, "Send dummy geo location - GetTurnInfo", ""),
        DeveloperMode_SetPriorityUser(-1, "Set priority user", ""),
        DeveloperMode_EnableNativeAddressBook(-1, "Enable native addressbook", ""),
        DeveloperMode_RecentImQueryEveryTime(-1, "Recent IM query every time", ""),
        DeveloperMode_RecentImTableOnOff(-1, "Recent IM table on|off", ""),
        DeveloperMode_RecentImTableReset(-1, "Recent IM table reset", ""),
        DeveloperMode_ProfileImageCompress(-1, "Profile image compress", ""),
        DeveloperMode_MyStatusImageCompress(-1, "MyStatus image compress", ""),

        DebugInfo_Transport(-1, "Transport", ""),
        DebugInfo_Gateway(-1, "Gateway", ""),
        DebugInfo_TurnInfo(-1, "TurnInfo", ""),
        DebugInfo_CheckUser(-1, "CheckUser", ""),
        DebugInfo_CallInfo(-1, "CallInfo", ""),
        DebugInfo_ConfInfo(-1, "ConfInfo", ""),
        DebugInfo_AudioDropped(-1, "AudioDropped", ""),
        DebugInfo_VideoDropped(-1, "VideoDropped", ""),
        DebugInfo_Row(-1, "Row", ""),
        End(-1, "End", "");

        /**
         * One SettingsItem per constant, created on first use and then shared by every caller.
         * createItem resets only title and isVisible, so checked, summary, enabled and the other
         * fields one screen sets are still there when the row is built again.
         */
        private SettingsItem cachedItem = null;
        private final int code;
        private final String label;
        private final String key;

        SettingsKey(int code, String name, String lkey) {
            this.code = code;
            this.label = name;
            this.key = lkey;
        }

        /**
         * Returns the same cached row as createItem(true).
         */
        public SettingsItem toItem() {
            return createItem(true);
        }

        public SettingsItem createItem(boolean isVisible) {
            if (cachedItem == null) {
                cachedItem = new SettingsItem(this, code, label);
            }
            // The title assigned below is always the built-in English text. The localized lookup
            // here does not change cachedItem.title.
            LanguageManager.getLocalized(key, label);
            cachedItem.title = label;
            cachedItem.isVisible = isVisible;
            return cachedItem;
        }

        /**
         * The English label, without the language lookup.
         */
        public String getTitle() {
            return this.label;
        }
    }

    static public class CallForwardInfo implements Serializable {

        public boolean isActive;
        public String label;
        public String number;
        public String code;
        public boolean isBusy;

        public CallForwardInfo(String label, String number, String code, boolean isBusy) {
            this.label = label;
            this.number = number;
            this.code = code;
            this.isBusy = isBusy;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    static public class LabeledNumber implements Serializable {
        public boolean isSelected = false;
        public String label;
        public String number;

        public LabeledNumber(String label, String description, String number, boolean isDefault) {
            this.label = label;
            this.number = number;
        }
    }

    /**
     * One settings list row. key links the row back to the SettingsKey that built it.
     */
    static public class SettingsItem implements Serializable {
        public String hint;
        public boolean isHeader = false;
        public boolean checkable = false;
        public boolean checked = false;
        public boolean isVisible = true;
        public boolean enabled = true;
        public boolean highlighted = false;
        public boolean checkboxOnly = false;
        public boolean editing = false;
        public boolean resetTone = false;
        public String deviceId;
        public String summary = "";
        public SettingsKey key;
        public int iconRes;
        public String title;


        public SettingsItem(SettingsKey key, int iconRes, String title) {
            this.key = key;
            this.iconRes = iconRes;
            this.title = title;
        }

        /**
         * Hides the row as well as disabling it.
         */
        public void disable() {
            enabled = false;
            isVisible = false;
        }

        /**
         * Setting a value also makes the row checkable.
         */
        public void setChecked(boolean value) {
            checkable = true;
            checked = value;
        }

        /**
         * An explanatory row: no checkbox, and shown greyed out.
         */
        public void markAsInfo() {
            checkable = false;
            enabled = false;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    static public class UserLocation implements Serializable {
        public String userId;
        public String user;

        UserLocation(MocaSettings.MOCA_LOCATION location) {
            this.userId = location.userId;
            this.user = location.user;
            String latitude = location.latitude;
            String longitude = location.longitude;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Holds an edited text and its label. setText removes quote characters before storing; the
     * label is stored as given.
     */
    static public class TextHolder {
        public String text;
        public String label;

        /**
         * Removes every single and double quote, so a text reading He said "it's" becomes He said
         * its. A null text throws.
         */
        public String stripQuotes(String text) {
            text = text.replaceAll("'", "");
            text = text.replaceAll("\"", "");
            return text;
        }

        public void setText(String text) {
                text = stripQuotes(text);
                this.text = text;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * A predefined text row. key is the language key the text came from ("add" marks the row
     * that adds a new text); fixed rows ship with the app and can be neither edited nor deleted.
     */
    static public class InfoRow implements Serializable {
        public String id;
        public String key;
        public String value;
        public String text;
        public boolean fixed;
        public boolean readOnly;
        public boolean selected = false;

        public InfoRow(String id, String key, String value, boolean fixed) {
            this.id = id;
            this.key = key;
            this.value = value;
            this.text = value;
            this.fixed = fixed;
            this.readOnly = fixed;
        }
    }

    /**
     * A status message row. Predefined rows are shown highlighted.
     */
    static public class FieldPair implements Serializable {
        public String itemId;
        public String key;
        public String message;
        public String text;
        public boolean highlighted;
        public boolean selected = false;

        public FieldPair(String itemId, String key, String message, boolean predefined) {
            this.itemId = itemId;
            this.key = key;
            this.message = message;
            this.text = message;
            this.highlighted = predefined;
        }
    }

    static public class Referer {
        public String uri;
    }

    /**
     * Doc-share session attached to a message. id is the message id that the SDK ChatMessage
     * constructor passes in, and mobileNo and sharerId both start as the sharer. isActive turns
     * true once the own user or the sharer has joined.
     */
    static public class DocShareInfo {

        public List<String> members = new ArrayList<>();
        public List<String> peers = new ArrayList<>();
        public int mode = 1;
        public byte[] data = null;
        private boolean hostJoined = false;
        private boolean peerJoined = false;
        public boolean presentationJoined = false;
        public String id;
        public String mobileNo;
        private String sharerId;
        public boolean isOwn;

        public DocShareInfo(String id, String hostNo2, String sharerId2) {
            this.id = id;
            this.mobileNo = sharerId2;
            this.sharerId = sharerId2;
            isOwn = MainActivity.isOwnUser(sharerId2);
        }

        public String getSharerId() {
            return this.sharerId;
        }

        public boolean isActive() {
            return hostJoined || peerJoined;
        }

        /**
         * The own user marks the host side as joined. Anyone else counts as the peer only when
         * isPeer is set and the number equals mobileNo, the sharer given to the constructor.
         * setSharer does not change mobileNo, so a later sharer change does not move this test.
         */
        public void markJoined(String mobileNo, boolean isPeer) {
            if (MainActivity.isOwnUser(mobileNo)) {
                hostJoined = true;
            } else if (!peerJoined && isPeer && this.mobileNo.equals(mobileNo)) {
                peerJoined = true;
            }
        }

        /**
         * The SDK join is sent at most once per DocShareInfo.
         */
        public void joinPresentation(){
            if (!presentationJoined) {
                presentationJoined = true;
                Moca.instance().presentationJoin(id);
            }
        }

        /**
         * Updates sharerId and isOwn. mobileNo keeps the constructor's value.
         */
        public void setSharer(String sharerNo) {
            this.sharerId = sharerNo;
            isOwn = MainActivity.isOwnUser(sharerNo);
        }

        @Override
        public String toString() {
            return "";
        }

    }

    /**
     * State of one call or conference as shown on screen. participants stays null until
     * startConference or setParticipantStatus creates it, and every per-party helper except
     * hasVideoParticipant checks for that. videoLayout and mediaDirection hold text values such as
     * "slide", "grid", "sendrecv" and "recvonly", which the methods below compare.
     */
    static public class CallInfo {
        public String callerNumber;
        public List<ParticipantEntry> participants;
        public String recordingState;
        public String pinnedParty;
        public String selectedContactId;
        public String roomName;
        public int participantLimit;
        public boolean isRinging;
        public boolean speakerOn;
        public String recordingId;
        public boolean isLobbyEnabled;
        public String sessionLabel = "";
        public String callerLabel = "";
        public CallDirection direction = CallDirection.None;
        public CallType callType = CallType.None;
        public CallState state = CallState.None;
        public String chatState = "disabled";
        public String screenState = "disabled";
        public boolean isMuted = false;
        public boolean onHold = false;
        public boolean isBlocked = false;
        public long startedAt = -1;
        public long endedAt = -1;
        public boolean isScreenSharing = false;
        public boolean isVideoMuted = false;
        public boolean isAudioMuted = false;
        public boolean isTransferring = false;
        public boolean isOnline = false;
        public boolean isZooming = false;
        public boolean isLocked = false;
        public boolean isOwnerMode = false;
        public String displayTitle = "";
        public boolean isDisconnected = false;
        public boolean isLocalMuted = false;
        public boolean isRemoteMuted = false;
        public List<String> invitedIds = new ArrayList<>();
        public List<String> ringingIds = new ArrayList<>();
        public boolean isConference = false;
        public boolean isPaused = false;
        public boolean isBusy = false;
        public String groupId = "";
        public Map<String,String> attributes = new HashMap<>();
        /**
         * zoomBy keeps this within 1..100, but resetZoom sets it to 0, below that range.
         */
        public float zoomLevel = 1.0F;
        public float zoomRequested = 1.0F;
        public String subject = "";
        public String hostName = "";
        public String hostNumber = "";
        public String joinUrl = "";
        public boolean isRemote = false;
        public boolean isMonitored = false;
        public StatusText statusText = null;
        public CallState initialState = CallState.None;
        public boolean isPresenting = false;
        public boolean isSecure = false;
        /**
         * The default is VideoLayout.VAD's key.
         */
        public String videoLayout = "vad";
        public MocaSettings.VideoLayoutInfo layoutInfo = new MocaSettings.VideoLayoutInfo();
        public boolean isHidden = false;
        public boolean isFull = false;
        public int layoutIndex = 0;
        public int maxParties = 0;
        public int pageIndex = 0;
        public int pageCount = 0;
        public String activeSpeakerName = "";
        public List<String> dialCodes = new ArrayList<>();
        public List<ShareItem> shareItems = new ArrayList<>();
        public boolean isShareHidden = false;
        /**
         * Defaults to "sendrecv". isButtonAllowed and canReceiveVideo read it, and for dropping
         * own video an empty value counts as send-and-receive.
         */
        public String mediaDirection = "sendrecv";
        /**
         * Holds "host", "party" or "" (nothing selected). Only setSelectedParty sets it.
         */
        private String selectedParty = "";
        public String number;
        public String displayName;
        public String callId = "";
        public String sessionId = "";
        public String progress = "";
        public String recordingTag;
        public String spotlightName;
        public String pendingSpotlightUri;
        public boolean featureOpened = false;
        public String endReason;
        public String contentId;
        public boolean recording = false;
        public boolean remoteRecording = false;
        public boolean isScheduled = false;
        public boolean isTransient = false;
        public boolean isPreCall = false;
        public boolean isInitializing = false;
        public boolean lectureMode = false;
        public boolean remoteHold = false;
        public boolean callUpgraded = false;
        public boolean phoneCall = false;
        public boolean twoPartyConference = false;
        public boolean tryingToReconnect = false;
        public boolean reconnecting = false;
        public boolean videoPausedByNetwork = false;
        public boolean previousSpeakerOn = false;
        public boolean merging = false;
        public boolean autoOpen = false;
        public boolean selected = false;
        public boolean handled = false;
        public boolean silenced = false;
        public boolean dtmfAvailable = true;
        public int whiteboardState = 0;
        public int unreadChatCount = 0;
        public int unreadFileCount = 0;
        public int unreadMediaCount = 0;
        public int unreadDocShareCount = 0;
        public int unreadWhiteboardCount = 0;
        public int missedCallCount = 0;
        public int pendingRequestCount = 0;
        public int mentionCount = 0;
        public String audioQuality = "";
        public String videoQuality = "";
        public String notificationFlag = "";
        public Referer referer;
        public CallState screenShareState = CallState.None;
        public List<String> requesters = new ArrayList<>();
        public List<String> features = new ArrayList<>();
        public List<String> openedFeatures = new ArrayList<>();
        public List<String> leftMembers = new ArrayList<>();

        public CallInfo(String number, String name) {
            this.number = number;
            this.displayName = name;
        }

        /**
         * Updates the first participant with that id. An unknown id or a missing list changes
         * nothing.
         */
        public void setScreenShared(String id, boolean isShared) {
            if (participants != null && participants.size() != 0) {
                for (ParticipantEntry item : participants) {
                    if (item.id.equals(id)) {
                        item.isScreenShared = isShared;
                        return;
                    }
                }
            }
        }

        /**
         * Returns true only when the flag actually changed. An unchanged flag, an unknown id or a
         * missing list all give false.
         */
        public boolean setVideoOn(String id, boolean isVideoOn) {
            if (participants != null && participants.size() != 0) {
                for (ParticipantEntry item : participants) {
                    if (item.id.equals(id)) {
                        if (item.isVideoOn == isVideoOn) {
                            return false;
                        }
                        item.isVideoOn = isVideoOn;
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Selecting the own user gives "host", anyone else gives "party", and deselecting gives
         * "". isButtonAllowed hides local buttons only for "party".
         */
        public void setSelectedParty(String id, boolean isSelected) {
            selectedParty = isSelected ? (MainActivity.isOwnUser(id) ? "host" : "party") : "";
        }

        /**
         * Takes the number and name from the contact. Without a contact, the number is shown as
         * the name.
         */
        public void applyContact(Contact contact) {
            if (contact != null) {
                this.number = contact.mobileNo;
                this.displayName = contact.displayName;
                String photoUri = contact.photoUri;
                String picturePath = contact.picturePath;
            } else {
                this.displayName = this.number;
            }
        }

        /**
         * Clamps the requested zoom to 1..100, so 150 becomes 100 and 0.5 becomes 1.
         */
        public void setZoomRequested(float level){
            zoomRequested = level;
            if (level > 100) {
                zoomRequested = 100;
            } else if (level < 1) {
                zoomRequested = 1;
            }
        }

        /**
         * Adds the scale delta, then clamps to 1..100. After resetZoom the level is 0, so
         * zoomBy(0.5) first gives 0.5, which the clamp raises to 1.
         */
        public void zoomBy(float screenScaleFactor){
            zoomLevel += screenScaleFactor;
            if (zoomLevel > 100) {
                zoomLevel = 100;
            } else if (zoomLevel < 1) {
                zoomLevel = 1;
            }
        }

        /**
         * Conference privileges only; outside a conference every action is refused. In owner mode,
         * "record" needs the call number to be the own user. Layout paging needs video, a further
         * page reported by layoutInfo, and the slide or grid layout. Any other action passes when
         * the call number or the active speaker is the own user. Without owner mode, anyone may
         * add or invite, and may record while the room is not full.
         */
        public boolean isActionAllowed(String action) {
            if (isConference) {
                if (isOwnerMode) {
                    switch (action) {
                        case "record":
                            return MainActivity.isOwnUser(number);
                        case "nextlayout":
                            return isVideo() && layoutInfo.hasNextScreen && (videoLayout.equalsIgnoreCase("slide") || videoLayout.equalsIgnoreCase("grid"));
                        case "prevlayout":
                            return isVideo() && layoutInfo.hasPreviousScreen && (videoLayout.equalsIgnoreCase("slide") || videoLayout.equalsIgnoreCase("grid"));
                        default:
                            // This runs before the video checks below. In owner mode the own user
                            // therefore also gets "spotlight" and "changevideolayout" on audio
                            // conferences.
                            if (MainActivity.isOwnUser(number)) {
                                return true;
                            }
                            if (MainActivity.isOwnUser(activeSpeakerName)) {
                                return true;
                            }
                            break;
                    }
                } else {
                    switch (action) {
                        case "addparty":
                        case "invite":
                            return true;
                        case "record":
                            return !isFull;
                        case "nextlayout":
                            return isVideo() && layoutInfo.hasNextScreen && (videoLayout.equalsIgnoreCase("slide") || videoLayout.equalsIgnoreCase("grid"));
                        case "prevlayout":
                            return isVideo() && layoutInfo.hasPreviousScreen && (videoLayout.equalsIgnoreCase("slide") || videoLayout.equalsIgnoreCase("grid"));
                        default:
                            break;
                    }
                }
                // Reached only by actions no case above decided. Spotlight and layout change need
                // video; everything else falls through to false, so a non-owner asking for "mute"
                // is refused.
                if (action.equals("spotlight")) {
                    return isVideo();
                }
                if (action.equals("changevideolayout")) {
                    return isVideo();
                }
            }
            return false;
        }

        /**
         * With a remote party selected, local callType buttons are hidden. In video calls, the
         * buttons follow mediaDirection. In audio calls, video buttons are hidden. Every other
         * action is allowed.
         */
        public boolean isButtonAllowed(String action) {
            if(getSelectedParty().equals("party")){
                switch (action) {
                    case "dropselfvideo":
                    case "addvideo":
                    case "flip":
                    case "mute":
                    case "addselfvideo":
                    case "videolayout":
                        return false;
                    default:
                        break;
                }
            }

            if(isVideo()){
                switch (action) {
                    case "dropselfvideo":
                        // Own video can be dropped only while sending and receiving; an empty
                        // direction counts as that.
                        return TextUtils.isEmpty(mediaDirection) || mediaDirection.equals("sendrecv");
                    case "flip":
                        if (mediaDirection.equals("recvonly")) {
                            return false;
                        }
                        break;
                    case "addselfvideo":
                        // Own video can be added back only when the call is receive-only.
                        return mediaDirection.equals("recvonly");
                    default:
                        break;
                }
            } else {
                switch (action) {
                    case "dropselfvideo":
                    case "flip":
                    case "addselfvideo":
                    case "videolayout":
                        return false;
                    default:
                        break;
                }
            }
            return true;
        }

        /**
         * Returns the first participant flagged active, and only while connected; "" otherwise.
         * setActiveSpeaker leaves a single entry flagged.
         */
        public String getSpeakerId() {
            if (isConnected() && participants != null && participants.size() != 0) {
                for (ParticipantEntry item : participants) {
                    if (item.isActive) {
                        return item.id;
                    }
                }
            }
            return "";
        }

        /**
         * Returns null when no participant is the own user or the list is missing.
         */
        public ParticipantEntry getLocalParticipant() {
            if (participants != null && participants.size() != 0) {
                for (ParticipantEntry item : participants) {
                    if (MainActivity.isOwnUser(item.id)) {
                        return item;
                    }
                }
            }
            return null;
        }

        public String getSelectedParty(){
            return selectedParty;
        }

        /**
         * Video callType gives "groupvideo" or "video"; everything else, including whiteboard and
         * screen share, gives "groupaudio" or "call".
         */
        public String getCallType(){
            if (callType == CallType.Video) {
                return isConference ? "groupvideo" : "video";
            }
            return isConference ? "groupaudio" : "call";
        }

        /**
         * True for eight or more participants; a missing list gives false.
         */
        public boolean isLarge() {
            return participants != null && participants.size() >= 8;
        }

        public boolean isConnected() {
            return state == CallState.Connected;
        }

        /**
         * Whether the call, in its current state, takes the action: "accept" only while it rings
         * here, "spotlight" only in a connected video conference, and the in-call controls (hold,
         * mute, pause, flip, add or drop video, add party, merge, transfer, switch device, join a
         * screen share) only while connected. Conference privileges are isActionAllowed's.
         */
        public boolean canPerform(String action) {
            switch (action) {
                case "accept":
                    return state == CallState.Incoming;
                case "spotlight":
                    return isConference && isVideo() && isConnected();
                default:
                    return isConnected();
            }
        }

        public boolean isAudioCall() {
            return callType == CallType.Audio;
        }

        /**
         * Audio or video only; whiteboard, screen-share and None calls are not media calls.
         */
        public boolean isMediaCall() {
            return callType == CallType.Audio || callType == CallType.Video;
        }

        /**
         * Recording is shown only for an active account and a call that is not blocked.
         */
        public boolean canShowRecording(String contactId) {
            if(!MainActivity.accountInfo.IsActive)
                return false;

            return !isBlocked;
        }

        public boolean isOutgoing() {
            return direction == CallDirection.Outgoing;
        }

        /**
         * Precondition: participants is non-null. Only remote participants with "video" among
         * their callType types count.
         */
        public boolean hasVideoParticipant() {
            for (int i = 0; i < this.participants.size(); ++i) {
                ParticipantEntry p = this.participants.get(i);

                if (!MainActivity.isOwnUser(p.id) && p.mediaTypes.size() > 0 && p.mediaTypes.contains("video")) {
                    return true;
                }
            }
            return false;
        }

        /** A party presents its screen, so the share can be joined (again, after a rejected offer). */
        public boolean canShareScreen() {
            return getSharerId() != null;
        }

        /** The party that presents its screen, or null. */
        public String getSharerId() {
            for (int i = 0; participants != null && i < participants.size(); i++) {
                if (participants.get(i).mediaTypes.contains("appshare:sharer")) {
                    return participants.get(i).id;
                }
            }
            return null;
        }

        /**
         * The call is ringing or being set up: Calling, Connecting or Incoming. WaitingInLobby and
         * PreConnected do not count.
         */
        public boolean isPendingState() {
            switch (state) {
                case Calling:
                case Connecting:
                case Incoming:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Set up or running: not yet ended, rejected or idle.
         */
        public boolean isActive() {
            return state != CallState.None && state != CallState.End && state != CallState.Rejected;
        }

        public boolean isEnded() {
            return state == CallState.End;
        }

        /**
         * Connected and not on hold, so its audio is the one being heard.
         */
        public boolean isAudioActive() {
            return isConnected() && !onHold;
        }

        /**
         * "sendrecv" and "recvonly" contain "recv"; "sendonly" and "inactive" do not.
         */
        public boolean canReceiveVideo() {
            return mediaDirection.contains("recv");
        }

        /**
         * "party" while lecture mode is on (only the presenter is heard), else "all".
         */
        public String getLectureMode() {
            return lectureMode ? "party" : "all";
        }

        /**
         * callId followed by notificationFlag, so "c7" and "m" give "c7m".
         */
        public String getNotificationTag() {
            return callId + notificationFlag;
        }

        /**
         * Case-insensitive "on". A null state or any other value means not recording.
         */
        public boolean isRecording() {
            if(recordingState != null){
                return recordingState.equalsIgnoreCase("on");
            }
            return false;
        }

        public boolean isVideo() {
            return callType == CallType.Video;
        }

        public boolean isWhiteboard() {
            return callType == CallType.WB;
        }

        /**
         * Scans from the end and removes the last share item with that id, so with duplicate ids
         * the earlier ones stay. Once no share items remain, one "ds" entry is dropped from
         * dialCodes, even if nothing was removed.
         */
        public void removeShareItem(String id) {
            int index = shareItems.size() - 1;
            while (true) {
                if (index < 0) {
                    index = -1;
                    break;
                }
                if (shareItems.get(index).id.equals(id)) {
                    break;
                }
                index--;
            }
            if (index >= 0) {
                shareItems.remove(index);
            }
            if (shareItems.size() == 0) {
                dialCodes.remove("ds");
            }
        }

        @Override
        public String toString() {
            return "";
        }

        /**
         * 0 lies below zoomBy's clamp range, so the next zoomBy ends at 1 or more.
         */
        public void resetZoom(){
            isZooming = false;
            zoomLevel = 0;
        }

        /**
         * Turns the call into a conference for groupId. Members already listed are marked
         * "waiting". Other members are added as "waiting", named from their contact record when
         * AppController finds one, and recorded in invitedIds once. Entries built from a contact
         * use its mobileNo as their id, not the memberId passed in.
         */
        public void startConference(String groupId, List<String> memberIds) {
            this.groupId = groupId;
            isConference = true;
            if (participants == null) {
                participants = new ArrayList<>();
            }
            for (String memberId : memberIds) {
                boolean found = false;
                if (participants != null && participants.size() != 0) {
                    for (ParticipantEntry item : participants) {
                        if (item.id.equals(memberId)) {
                            item.status = "waiting";
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    Contact contact = AppController.getInstance().findContact(memberId);
                    ParticipantEntry entry;
                    if (contact != null) {
                        entry = new ParticipantEntry(contact.mobileNo, contact.displayName);
                        entry.setAvatar(contact.picturePath, contact.photoUri);
                    } else {
                        entry = new ParticipantEntry(memberId, memberId);
                    }
                    entry.status = "waiting";
                    participants.add(entry);
                    if (!invitedIds.contains(entry.id)) {
                        invitedIds.add(entry.id);
                    }
                }
            }
        }

        /**
         * Same change-detection rule as setVideoOn: true only when the mute flag changed.
         */
        public boolean setMuted(String id, boolean isMuted) {
            if (participants != null && participants.size() != 0) {
                for (ParticipantEntry item : participants) {
                    if (item.id.equals(id)) {
                        if (item.isMuted == isMuted) {
                            return false;
                        }
                        item.isMuted = isMuted;
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Forwards to the first matching participant's setMediaType, which keeps audio and video
         * consistent.
         */
        public void setMediaType(String id, String mediaType, boolean isMedia) {
            if (participants != null && participants.size() != 0) {
                for (ParticipantEntry item : participants) {
                    if (item.id.equals(id)) {
                        item.setMediaType(isMedia, mediaType);
                        return;
                    }
                }
            }
        }

        /**
         * Flags the participant with that id as active and clears the flag on every other entry.
         * An unknown id is first added as "joined" through setParticipantStatus, and then the
         * marking pass runs again.
         */
        public void setActiveSpeaker(String id) {
            boolean found = false;
            if (participants != null && participants.size() != 0) {
                for (ParticipantEntry item : participants) {
                    if (item.id.equals(id)) {
                        item.isActive = true;
                        found = true;
                        continue;
                    }
                    item.isActive = false;
                }
            }
            if (!found) {
                setParticipantStatus(id, "joined");
                setActiveSpeaker(id);
            }
        }

        /**
         * Updates the first matching participant's status. Otherwise it adds a new entry with that
         * status and records it in invitedIds. The own user without a contact record is added
         * through Contact.self(false), so it is named "You".
         */
        public void setParticipantStatus(String id, String status) {
            boolean found = false;
            if (participants != null && participants.size() != 0) {
                for (ParticipantEntry item : participants) {
                    if (item.id.equals(id)) {
                        item.status = status;
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                if (participants == null) {
                    participants = new ArrayList<>();
                }
                Contact contact = AppController.getInstance().findContact(id);
                if (contact == null && MainActivity.isOwnUser(id)) {
                    contact = Contact.self(false);
                }
                ParticipantEntry entry;
                if (contact != null) {
                    entry = new ParticipantEntry(contact.mobileNo, contact.displayName);
                    entry.setAvatar(contact.picturePath, contact.photoUri);
                } else {
                    entry = new ParticipantEntry(id, id);
                }
                entry.status = status;
                participants.add(entry);
                if (!invitedIds.contains(entry.id)) {
                    invitedIds.add(entry.id);
                }
            }
        }
    }

    /**
     * keyFromLabel maps display text back to a key by substring, so "Grid view" gives "grid". The
     * first constant in declaration order wins, and no match or empty text gives "".
     */
    public enum VideoLayout {
        VAD("vad", "Single Video"),
        GRID("grid", "Grid"),
        SLIDE("slide", "Slide Panel");

        private final String label;
        private final String key;

        VideoLayout(String key, String label) {
            this.label = label;
            this.key = key;
        }

        public static String keyFromLabel(String text) {
            if (!TextUtils.isEmpty(text)) {
                for (VideoLayout layout : values()) {
                    if (text.contains(layout.label)) {
                        return layout.key;
                    }
                }
            }
            return "";
        }
    }

    static public class StatusText {
        public String displayName;
        public String statusText;

        public void setDisplayName(String contactId) {
            this.displayName = CallHelper.getDisplayName(contactId);
        }

        @Override
        public String toString() {
            return "";
        }

    }

    public enum CallType {
        None, Audio, Video, WB, ScreenShare
    }

    public enum CallState {
        None, Incoming, Calling, Connecting, WaitingInLobby, PreConnected, Connected, Rejected, End
    }

    public enum CallDirection {
        None, Incoming, Outgoing, Missed, Declined
    }

    /**
     * A call recording copied from the SDK. startMillis is parsed from startTime with the pattern
     * yyyy-MM-dd HH:mm:ss.
     */
    static public class RecordingInfo implements Serializable {
        public String id;
        public String primaryId;
        public String type;
        public final String callId;
        public String url;
        public String startTime;
        public long startMillis;
        public String tag;
        public String from;
        public String formattedDate;

        RecordingInfo(MocaSettings.MOCA_RECORDING rec) {
            this.id = rec.id;
            this.primaryId = rec.primaryId;
            this.type = rec.type;
            this.callId = rec.callId;
            this.from = rec.recordedBy;
            String recordedByName = rec.recordedByDisplayName;
            long duration = rec.duration;
            this.url = rec.url;
            this.startTime = rec.startTime;
            startMillis = AppUtils.parseDate("yyyy-MM-dd HH:mm:ss",this.startTime);
            String endTime = rec.endTime;
            String guid = rec.guid;
            String av = rec.av;
            this.tag = rec.tag;
            String lastModified = rec.lastModified;
            String tenantId = rec.tenantId;

        }

        /**
         * Compares the given id with primaryId. A null argument throws; a null primaryId gives
         * false.
         */
        public boolean matchesPrimary(String id) {
            return id.equals(this.primaryId);
        }

        @Override
        public String toString() {
            return "";
        }

    }

    static public class VoicemailInfo implements Serializable {

        public String phoneNumber;
        public String fileUrl;
        public String mediaPath;
        public Contact contact;
        public String messageId="";
        public String fromUser="";
        public String fromDisplayName="";
        public long time=-1;
        public boolean isRead=false;
        public String timeText = "";


        public VoicemailInfo() {
        }

        public VoicemailInfo(MocaSettings.VisualVoicemail voicemail) {
            String primaryId = voicemail.primaryId;
            this.messageId = voicemail.messageId;
            this.fromUser = voicemail.fromUser;
            this.fromDisplayName = voicemail.fromDisplayName;
            String toDisplayName = voicemail.toDisplayName;
            String toUser = voicemail.toUser;
            this.time = voicemail.time;
            int duration = voicemail.duration;
            this.isRead = voicemail.isRead;
        }

        /**
         * Returns the display name, or the raw user id when the name is empty.
         */
        public String getSenderName() {
            return TextUtils.isEmpty(this.fromDisplayName) ? this.fromUser : this.fromDisplayName;
        }

        /**
         * The contact key is the part of fromUser before the first ".", so "1001.x" gives "1001".
         * Without a dot, the lookup is made with null.
         */
        public Contact getContact() {
            String id = null;
            if(fromUser.contains(".")){
                id = fromUser.split("\\.")[0];
            }
            return AppController.getInstance().findContactByKey(id);
        }

        @Override
        public String toString() {
            return "";
        }

    }

    /**
     * A scheduled meeting as the meeting screens use it. It is a different type from
     * com.pelvino.triton.apputils.MeetingInfo, which ChatMessage.meeting holds.
     */
    static public class MeetingInfo implements Serializable {

        public String mobileNo;
        public String notes;
        public String location;
        public String calendarId;
        public String timezone;
        public List<String> participants = new ArrayList<>();
        public List<String> invitees = new ArrayList<>();
        public long startTime = -1;
        public long endTime = -1;
        public boolean isAllDay = false;
        public boolean isLocked = false;
        public boolean waitForLobby = false;
        public boolean isRecurring = false;
        public boolean isCancelled = false;
        public String id;
        public String title;
        public String host;
        public String durationType;
        public String recurrenceType;
        public long createdTime;
        public String pin;
        public String options;
        public String extras;
        public String videoMode;
        public String meetingType = "";
        public String hostName;
        public String startTimeText;
        public String durationText;
        public String participantsText;
        public boolean active = false;
        public boolean viewOnly = false;
        public boolean existing = false;
        public boolean unread = false;
        public boolean joinRequested = false;
        public boolean editMode = false;
        public boolean guest = false;

        public MeetingInfo(){
        }
        public MeetingInfo(MOCA_SCHEDULE_MEETING meeting) {
            this.id = meeting.id;
            this.title = meeting.title;
            this.host = meeting.host;
            this.participants.addAll(meeting.participants);
            this.startTime = meeting.startTime;
            // An end at or before the start becomes start plus 5 × 3600 × 1000 = 18 000 000 ms.
            if (meeting.endTime <= this.startTime) {
                this.endTime = this.startTime + (5 * 3600 * 1000); // 5 hours
            } else {
                this.endTime = meeting.endTime;
            }
            this.durationType = meeting.durationType;
            this.recurrenceType = meeting.recurrenceType;
            this.waitForLobby = meeting.waitForLobby;
            this.createdTime = meeting.createdTime;
            this.pin = meeting.meetingPIN;
        }

        /**
         * Participant ids joined with commas and no spaces, for example "a,b".
         */
        public String getJoinedParticipants() {
            return TextUtils.join(",", participants);
        }

        /**
         * Names joined with ", ". The own user shows as "You"; everyone else goes through
         * CallHelper.getDisplayName.
         */
        public String getParticipantNames() {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < participants.size(); ++i) {
                if (i != 0) {
                    builder.append(", ");
                }
                String mobileNo;
                if(MainActivity.isOwnUser(participants.get(i))){
                    mobileNo = "You";
                    LanguageManager.getLocalized("", "You");
                } else {
                    mobileNo = CallHelper.getDisplayName(participants.get(i));
                }
                builder.append(mobileNo);
            }

            return builder.toString();
        }

        /**
         * Active from 3 × 60 × 1000 = 180 000 ms before the start until the end, inclusive, so a
         * meeting at 10:00 already counts at 9:57.
         */
        public boolean isActiveNow(){
            long currentTime = System.currentTimeMillis();
            return this.startTime - (3*60*1000) <= currentTime && this.endTime >= currentTime;
        }

        @Override
        public String toString() {
            return "";
        }

        /**
         * value is the code stored with a meeting and label is the English text shown. toValue
         * maps a label to its code, and indexOf maps a code to its position.
         */
        public enum RecurrenceType {
            None("0", "Non recurring"),
            EveryDay("1", "Every day"),
            EveryWeek("2", "Every week"),
            EveryTwoWeek("3", "Every two weeks"),
            EveryMonth("4", "Every month"),
            EveryQuarter("5", "Every quarter");

            public final String value;
            public final String label;

            RecurrenceType(String value, String label) {
                this.value = value;
                this.label = label;
            }

            /**
             * "Every week" gives "2". Unknown or empty labels give "".
             */
            public static String toValue(String label) {
                if (!TextUtils.isEmpty(label)) {
                    for (RecurrenceType type : RecurrenceType.values()) {
                        if (type.label.equals(label)) {
                            return type.value;
                        }
                    }
                }

                return "";
            }

            /**
             * indexOf("2") gives 2, the position of EveryWeek. Unknown codes give 0, the None
             * entry.
             */
            public static int indexOf(String value) {
                if (!TextUtils.isEmpty(value)) {
                    for (int i = 0; i < RecurrenceType.values().length; ++i) {
                        if (value.equals(RecurrenceType.values()[i].value)) {
                            return i;
                        }
                    }
                }

                return 0;
            }
        }

        /**
         * The codes mix units: "30" means minutes for Min30, "1" to "12" count hours, and "0" is
         * Open.
         */
        public enum DurationType {
            Open("0", "Open"),
            Min30("30", "30 minutes"),
            Hr1("1", "1 hour"),
            Hr2("2", "2 hours"),
            Hr3("3", "3 hours"),
            Hr4("4", "4 hours"),
            Hr5("5", "5 hours"),
            Hr6("6", "6 hours"),
            Hr8("8", "8 hours"),
            Hr10("10", "10 hours"),
            Hr12("12", "12 hours");

            public final String value;
            public final String label;

            DurationType(String value, String label) {
                this.value = value;
                this.label = label;
            }

            public static String toValue(String label) {
                if (!TextUtils.isEmpty(label)) {
                    for (DurationType type : DurationType.values()) {
                        if (type.label.equals(label)) {
                            return type.value;
                        }
                    }
                }

                return "";
            }

            /**
             * Looks up by code when isKey is set, otherwise by label; indexOf("2", true) gives 3,
             * which is Hr2. Unknown input gives 0, the Open entry, and so does null input, whose
             * NullPointerException is caught.
             */
            public static int indexOf(String keyOrLabel, boolean isKey) {
                int index = 0;
                try {
                    for (int i = 0; i < DurationType.values().length; ++i) {
                        if (isKey) {
                            if (keyOrLabel.equals(DurationType.values()[i].value)) {
                                return i;
                            }
                        } else {
                            if (keyOrLabel.equals(DurationType.values()[i].label)) {
                                return i;
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                return index;
            }
        }

    }

    /**
     * Device details exchanged as XML. buildDeviceXml describes this device, and fromInfo reads
     * another user's description.
     */
    static public class DeviceInfo {

        public String id;
        public boolean isActive;


        /**
         * The returned object carries only id = user; isActive stays false.
         */
        public static DeviceInfo fromInfo(String user, String deviceInfoXml) {
            DeviceInfo d = new DeviceInfo();
            d.id = user;
            String osName = StringUtils.extractTagValue(deviceInfoXml, "os");
            String osVersion = StringUtils.extractTagValue(deviceInfoXml, "osver");
            long clockSpeed = StringUtils.toLong(StringUtils.extractTagValue(deviceInfoXml, "cspeed"), -1L);
            long ramSize = StringUtils.toLong(StringUtils.extractTagValue(deviceInfoXml, "ram"), -1L);
            String make = StringUtils.extractTagValue(deviceInfoXml, "make");
            String model = StringUtils.extractTagValue(deviceInfoXml, "model");
            String networkInfo = StringUtils.extractTagValue(deviceInfoXml, "nw");
            int registeredCount = StringUtils.toInt(StringUtils.extractTagValue(deviceInfoXml, "regc"), 0);
            String appVersion = StringUtils.extractTagValue(deviceInfoXml, "bver");
            String releaseVersion = StringUtils.extractTagValue(deviceInfoXml, "rver");
            String databaseVersion = StringUtils.extractTagValue(deviceInfoXml, "dbver");
            String localStats = StringUtils.extractTagValue(deviceInfoXml, "lstats");
            String serverStats = StringUtils.extractTagValue(deviceInfoXml, "sstats");

            long localServerTime = System.currentTimeMillis();

            return d;
        }

        /**
         * Builds a <device> XML description of this handset and returns it Base64-encoded. cspeed
         * and ram are left out when the SDK reports -1. lstats and sstats come from
         * MainActivity.accountInfo, which must be set. osver reads like "13(33)": the release name
         * followed by the API level.
         */
        public static String buildDeviceXml() {
            StringBuilder xml = new StringBuilder();
            xml.append("<device>");
            xml.append("<os>android</os>");
            xml.append("<osver>").append(Build.VERSION.RELEASE).append("(").append(Build.VERSION.SDK_INT).append(")").append("</osver>");
            long clockSpeedInKhz = Moca.instance().getClockSpeedInKHz();
            if (clockSpeedInKhz != -1L) {
                xml.append("<cspeed>").append(clockSpeedInKhz).append("</cspeed>");//KHz
            }

            long ramInKhz = Moca.instance().getRamInKHz();
            if (ramInKhz != -1L) {
                xml.append("<ram>").append(ramInKhz).append("</ram>");//KHz
            }

            xml.append("<make>").append(Build.MANUFACTURER).append("</make>");
            xml.append("<model>").append(Build.MODEL).append("</model>");
            xml.append("<bver>").append("1.3.15210615.2222").append("</bver>");
            xml.append("<rver>").append("1.3.15210615").append("</rver>");
            xml.append("<dbver>").append(Moca.instance().getDatabaseVersion()).append("</dbver>");
            xml.append("<nw>").append(CallHelper.getConnectionInfo()).append("</nw>");
            xml.append("<lstats>").append(MainActivity.accountInfo.getAccountKey()).append("</lstats>");
            xml.append("<sstats>").append(MainActivity.accountInfo.getStatsSummary()).append("</sstats>");
            xml.append("<regc>").append(AppController.getInstance().getDeviceCount()).append("</regc>");
            xml.append("</device>");

            return AppUtils.encodeBase64(xml.toString(), true);
        }


        @Override
        public String toString() {
            return "";
        }
    }

    static public class MediaItem {
        public String id;
        public String name;
        public long time;
        public String path;
        public String fullPath;
        public String caption;
        public String thumbPath;
        public boolean isLoading;
        public ImageView imageView;
        public boolean isSelected;
        public ChatMessage message;
        public MediaType kind = MediaType.None;
        public int position = -1;
        public int size = -1;
        public String header;
        public String sender;
        public String mimeType;
        public String extra;
        public boolean starred = false;
        public boolean hasScribble = false;

        /**
         * Returns fullPath when FileUtils2.isReadableFile accepts it, otherwise path.
         */
        public String getDisplayPath() {
            return FileUtils2.isReadableFile(fullPath) ? fullPath : path;
        }

        @Override
        public String toString() {
            return "";
        }

    }

    public enum MediaType {None, All, Image, Audio, Video, DocShare, Other}

    /**
     * One user's status items, grouped for the status list. time tracks the newest item passed to
     * addItem.
     */
    static public class ReplyChain implements Serializable {
        public String key;
        public long time;
        public List<MyStatusItem> items = new ArrayList<>();
        public String number;
        public String mobileNo;
        public String name;
        public boolean isMine;
        public boolean isOwn;
        public boolean muted = false;
        public boolean hidden = false;
        public boolean isExpired = false;
        public String sectionTitle;

        /**
         * number and mobileNo both take the item's number, and isOwn comes from
         * MainActivity.isOwnUser on it. time starts at 0 and items starts empty.
         */
        public ReplyChain(MyStatusItem item) {
            String itemMobileNo = item.mobileNo;
            this.number = itemMobileNo;
            this.mobileNo = itemMobileNo;
            this.name = item.displayName;
            this.isMine = item.isMine;
            this.isOwn = MainActivity.isOwnUser(itemMobileNo);
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }

        /**
         * Moves the chain's time to the item. True when the chain holds it already; a new item is
         * left for the caller to add.
         */
        public boolean addItem(MyStatusItem item) {
            // time only moves forward; an older item leaves it unchanged.
            time = Math.max(time, item.time);
            return containsItem(item);
        }

        public boolean hasUnread() {
            return !allViewed();
        }

        /**
         * Matches by id, so an item with the same id but newer content still counts as present.
         */
        public boolean containsItem(MyStatusItem statusItem) {
            for (MyStatusItem item : items) {
                if (item.id.equals(statusItem.id)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Null or empty ids return null without scanning.
         */
        public MyStatusItem findItem(String itemId) {
            if (!TextUtils.isEmpty(itemId)) {
                for (int i = 0; i < items.size(); ++i) {
                    MyStatusItem item = items.get(i);
                    if (item.id.equals(itemId)) {
                        return item;
                    }
                }
            }

            return null;
        }

        /**
         * Returns a copy of the item with the largest time, not the stored object. The baseline is
         * the new item's -1 time, so items at -1 or earlier are never picked, and a list of only
         * such items yields an empty item of type None. Ties keep the earliest item. An empty list
         * gives null.
         */
        public MyStatusItem getLatestItem() {
            if (items.size() != 0) {
                MyStatusItem latest = new MyStatusItem(MocaSettings.MOCA_MYSTATUS_TYPE.None);
                MyStatusItem newest = null;
                for (MyStatusItem item : items) {
                    if (item.time > (newest != null ? newest.time : latest.time)) {
                        newest = item;
                    }
                }
                if (newest != null) {
                    // copyFrom also merges the viewers and derives isViewed from them.
                    latest.copyFrom(newest);
                }
                return latest;
            }
            return null;
        }

        public List<String> getItemIds() {
            List<String> ids = new ArrayList<>();
            for (MyStatusItem item : items) {
                ids.add(item.id);
            }

            return ids;
        }

        /**
         * Returns 0 both for an empty list and when every item has been viewed.
         */
        public int getFirstUnviewedIndex() {
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).isViewed) {
                    return i;
                }
            }

            return 0;
        }

        /**
         * An empty list counts as all viewed, so hasUnread is false for it.
         */
        public boolean allViewed() {
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).isViewed) {
                    return false;
                }
            }
            return true;
        }
    }

    // Type of attachment type
    public enum MessageType {
        None("None"),
        Msg("msg"),
        FtFile("File"),
        FtImage("Image"),
        FtAudio("Audio"),
        FtVideo("Video"),
        DocShare("DocShare"),
        Emoticon("Emoticon"),
        ShareContact("Contact shared"),
        ShareLocation("Location shared"),
        CopyQuote("Quote message"),
        ReplyMessage("Reply message"),
        ForwardMessage("Forward message"),
        ScheduleMeeting("Schedule meeting"),
        Url("Url"),
        ClubbedFt("ClubbedFt"),
        Error("Error"),
        Info("Info");

        private final String label;
        MessageType(String label) {
            this.label = label;
        }
        /**
         * Compares with the constant name, not the label: "FtImage" gives FtImage, while "Image"
         * gives None. Empty text also gives None.
         */
        public static MessageType fromLabel(String labelText) {
            if (!TextUtils.isEmpty(labelText)) {
                for (MessageType item : MessageType.values()) {
                    if (item.toString().equals(labelText)) {
                        return item;
                    }
                }
            }
            return None;
        }
        /**
         * English display text such as "Image" or "Contact shared", used in summaries and
         * previews.
         */
        public String getLabel() {
            return label;
        }
    }

    /**
     * tag is the subtype text that ImMessage reads and writes; label is the English fallback text.
     */
    public enum MessageKind {
        Unknown("unknown", "This message not supported in this version"),
        None("none", "Message"),
        Emoticon("emoji", "Emoticon"),
        ContactShare("contact share", "Contact shared"),
        LocationShare("location share", "Location shared"),
        CopyQuote("copy quote", "Quote message"),
        Forward("forward", "Forwarded message"),
        Reply("reply", "Quote message"),
        SMeeting("smeeting", "Schedule meeting"),
        Url("Url", "Url"),
        TestUpcomingFeature("upcoming feature", "Upcoming feature");
        private final String tag;
        private final String label;

        MessageKind(String tag, String label) {
            this.tag = tag;
            this.label = label;
        }

        /**
         * Exact, case-sensitive tag match: "Url" works but "url" gives Unknown. Null also gives
         * Unknown.
         */
        public static MessageKind fromTag(String name) {
            for (MessageKind item : MessageKind.values()) {
                if (item.tag.equals(name)) {
                    return item;
                }
            }
            return Unknown;
        }

        public String getLabel() {
            return label;
        }

        public String getTag() {
            return tag;
        }
    }

    /**
     * One party of a call. id is the party's number, and mediaTypes holds text entries such as
     * "audio", "video" and "appshare:sharer", which CallInfo reads.
     */
    static public class ParticipantEntry {

        public String picturePath;
        public String status;
        public String photoUri;
        public boolean isActive;
        public List<String> mediaTypes = new ArrayList<>();
        public boolean isMuted = false;
        /** The party muted itself (isMuted: the host muted it). */
        public boolean audioMuted = false;
        public boolean isVideoOn = false;
        public boolean isScreenShared = false;
        public boolean mutedByHost = false;
        /** The contact's presence, for the party list's presence dot. */
        public String presenceNote;
        public boolean onHold = false;
        public String id;
        public String name;

        public ParticipantEntry(String number, String displayName) {
            this.id = number;
            this.name = displayName;
        }

        /**
         * Case-insensitive and in place. Every entry needs a non-null name.
         */
        public static void sortByName(List<ParticipantEntry> allParticipants) {
            Collections.sort(allParticipants, (p1, p2) -> p1.name.compareToIgnoreCase(p2.name));
        }

        public boolean hasVideo() {
            return this.mediaTypes.contains("video");
        }

        public void setAvatar(String picturePath2, String photoUri2) {
            this.picturePath = picturePath2;
        }

        /**
         * Keeps audio and video consistent. Adding "video" adds "audio" first, so [] becomes
         * ["audio", "video"], and dropping "audio" drops "video" too. Adding a type already
         * present, or removing one that is missing, changes nothing.
         */
        public void setMediaType(boolean isMedia,String type) {
            if (isMedia) {
                if (!this.mediaTypes.contains(type)) {
                    if (type.equals("video") && !this.mediaTypes.contains("audio")) {
                        this.mediaTypes.add("audio");
                    }
                    this.mediaTypes.add(type);
                }
            } else if (this.mediaTypes.contains(type)) {
                this.mediaTypes.remove(type);
                if (type.equals("audio")) {
                    this.mediaTypes.remove("video");// if audio dropped, drop video too
                }
            }
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * A status draft being prepared: file paths, caption and drawn slides, before MyStatusItem's
     * constructor turns it into a status item.
     */
    static public class StatusItem implements Serializable {
        public String id;
        public boolean isCompressed;
        public String thumbPath;
        public String filePath;
        public List<List<ScribblePoint>> slides = new ArrayList<>();
        public boolean isUploaded = false;
        public String caption;
        public String tempPath;
        public boolean isEditing = false;
        public boolean needsSelection = false;
        public MessageType fileType;

        public StatusItem(MessageType fileType) {
            this.fileType = fileType;
        }

        @Override
        public String toString() {
            return "";
        }

    }

    static public class ShareItem {
        public String id;
        public String thumbnail;
        public String title;
        public String subtitle;
        public boolean isSelected;
        public MediaType kind;
        public String path;
        public List<MediaItem> entries;
        public int count;
        public int startIndex = 0;
        public String chatKey;
        public String callId;
        public String ownerId;
        public boolean inCall = false;

        @Override
        public String toString() {
            return "";
        }
    }

    public enum RegistrationState {None, NewRegister, RequiredAuthCode, ChangeNumber, Registered, LoggedIn}

    /**
     * A posted status with its viewers, replies and reactions, each kept in a map keyed by user
     * id. The getters return the live maps, so changes made through them change this item.
     */
    static public class MyStatusItem implements Serializable {
        public String id = "";
        public String mobileNo = "";
        public String displayName = "";
        public String title = "";
        public String sourcePath = "";
        public String fullPath = "";
        public String thumbPath = "";
        /**
         * Stays -1 until set; ReplyChain.getLatestItem never picks an item still at -1.
         */
        public long time = -1;
        public boolean isMine = false;
        public boolean isFailed = false;
        public boolean isUploaded = false;
        public boolean isViewed = false;
        public MocaSettings.MOCA_MYSTATUS_TYPE statusType = MocaSettings.MOCA_MYSTATUS_TYPE.None;
        public MessageStatus status = MessageStatus.None;
        private int sequence = 0;
        private final HashMap<String, MediaInfo> viewers = new HashMap<>();
        private final HashMap<String, MediaInfo> replies = new HashMap<>();
        private final HashMap<String, MediaInfo> reactions = new HashMap<>();
        public boolean isLoaded = false;
        public List<List<ScribblePoint>> slides;

        /**
         * Only FtVideo drafts become Video status items; every other media type is treated as
         * Image. The caption typed in the preview becomes the status text.
         */
        public MyStatusItem(StatusItem item) {
            this.id = item.id;
            this.title = item.caption;
            this.sourcePath = item.filePath;
            this.thumbPath = item.thumbPath;
            boolean isComp = item.isCompressed;
            this.statusType = item.fileType == MessageType.FtVideo ? MocaSettings.MOCA_MYSTATUS_TYPE.Video : MocaSettings.MOCA_MYSTATUS_TYPE.Image;
            this.slides = item.slides;
        }

        public MyStatusItem(MocaSettings.MOCA_MYSTATUS_TYPE type) {
            this.statusType = type;
        }

        public HashMap<String, MediaInfo> getReactions() {
            return this.reactions;
        }

        public HashMap<String, MediaInfo> getReplies() {
            return this.replies;
        }

        /**
         * Returns the thumbnail only when asked for and FileUtils2.isReadableFile accepts it;
         * otherwise fullPath, even when that is empty.
         */
        public String getDisplayPath(boolean isThumb) {
            if (isThumb && FileUtils2.isReadableFile(thumbPath)) {
                return thumbPath;
            }

            return fullPath;
        }

        /**
         * Builds the docs directory plus "mystatus", the id and the extension of storagePath. Id
         * "42" with "a/b.jpg" ends in "mystatus42.jpg", and no extension adds no dot. The id
         * parameter is used, not this item's id.
         */
        public String buildPath(String id, String storagePath) {
            String fileExt = FileUtils2.getFileExtension(storagePath);
            if (!TextUtils.isEmpty(fileExt)) {
                fileExt = "." + fileExt;
            }
            return FileUtils2.getDocsDir() + "mystatus" + id + fileExt;
        }

        public int getSequence() {
            return this.sequence;
        }

        public int getViewCount() {
            return this.viewers.size();
        }

        public HashMap<String, MediaInfo> getViewers() {
            return this.viewers;
        }

        public boolean isMedia() {
            return this.statusType == MocaSettings.MOCA_MYSTATUS_TYPE.Video || this.statusType == MocaSettings.MOCA_MYSTATUS_TYPE.Image;
        }

        /**
         * Copies the item's fields and merges its maps. Replies and reactions come along only when
         * the item belongs to the own user, and isViewed follows from the merged viewers instead
         * of being copied.
         */
        public void copyFrom(MyStatusItem item) {
            this.mobileNo = item.mobileNo;
            this.id = item.id;
            this.title = item.title;
            this.fullPath = item.fullPath;
            this.thumbPath = item.thumbPath;
            this.sourcePath = item.sourcePath;
            this.time = item.time;
            this.statusType = item.statusType;
            this.status = item.status;
            this.isUploaded = item.isUploaded;
            this.isFailed = item.isFailed;

            this.putAll(0, item.viewers);
            if (MainActivity.isOwnUser(item.mobileNo)) {
                this.putAll(1, item.replies);
                this.putAll(2, item.reactions);
            }
        }

        // type: 0 = viewers, 1 = replies, 2 = reactions
        public void putAll(int type, HashMap<String, MediaInfo> items) {
            HashMap<String, MediaInfo> map;
            switch (type) {
                case 0:
                    // Once the item is viewed, viewers are merged in bulk. Before that, each entry
                    // is copied on its own, so an own-user entry among them sets isViewed.
                    if (this.isViewed) {
                        map = this.viewers;
                    } else {
                        for (String id : items.keySet()) {
                            this.viewers.put(id, items.get(id));
                            if (!this.isViewed && MainActivity.isOwnUser(id)) {
                                this.isViewed = true;
                            }
                        }
                        return;
                    }
                    break;
                case 1:
                    map = this.replies;
                    break;
                case 2:
                    map = this.reactions;
                    break;
                default:
                    // Any other type code is ignored.
                    return;
            }

            map.putAll(items);
        }

        @Override
        public String toString() {
            return "";
        }

    }

    static public class MediaInfo {
        public String caption="";
        public long size = -1;
        public String name = "";
        public String mimeType="";
        public String path;
        public long timestamp = -1;
        public String dateText = "";

        public MediaInfo(String path) {
            this.path = path;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    static public class ResizeRequest {

        public String source;
        public String target;

        @Override
        public String toString() {
            return "";
        }

    }

    /**
     * One file waiting in FileUtils2's media queue: copied from sourcePath to targetPath (the
     * literal "getpath" asks for a new name from the message type), then sent to the recipients.
     */
    static public class FileItem {
        public String sourcePath;
        public String targetPath;
        public MessageType messageType = MessageType.None;
        public boolean copied = false;
        public boolean skipCopy = false;
        public boolean sendEnabled = false;
        public boolean showPreview = false;
        public boolean isGroup = false;
        public boolean isBroadcast = false;
        public boolean isMultiRecipient = false;
        public boolean myStatusSelected = false;
        public boolean isForwarded = false;
        public boolean isLast = false;
        public String recipient;
        public List<String> recipients = new ArrayList<>();
    }

    public enum MessageStatus {None, Queued, Sending, Success, Received, CouldNotSend, Failed, Sent, Delivered, Read, SendFailed, ReceiveFailed}

    public enum DocumentType {
        None("None"),
        PPT("ppt"),
        PDF("pdf"),
        XLS("xls");

        DocumentType(String type) {
        }
    }

    /**
     * Group metadata copied from MOCA_GROUP_CONTACT.
     */
    static public class GroupInfo {
        public String groupId;
        public String groupName;
        public String mobileNo;
        public boolean isEnabled;
        public boolean isDeleted;
        public MOCA_GROUP_ROLE role;
        public String picturePath;
        public long createdAt;
        public String summary;
        public boolean isArchived = false;
        public boolean isMember = true;
        public boolean locked = false;

        public GroupInfo() {
        }

        public GroupInfo(MOCA_GROUP_CONTACT item) {
            this.groupId = item.groupId;
            this.groupName = item.groupName;
            this.mobileNo = item.mobileNo;
            this.isEnabled = item.isEnabled;
            this.isDeleted = item.isDeleted;
            this.role = item.role;
            this.picturePath = item.picturePath;
            this.createdAt = item.createdAt;
        }

        public boolean isOwner() {
            return this.role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER;
        }

        /**
         * Looks up a member's role in a group through the SDK, independent of this object's
         * fields. The first non-participant entry for mobileNo wins. No match, an unknown group or
         * an empty list all give MOCA_GROUP_ROLE_PARTICIPANT.
         */
        public MOCA_GROUP_ROLE getRole(String groupId, String mobileNo) {
            List<MOCA_GROUP_CONTACT> contacts =  Moca.instance().getContactsByGroupId(groupId);
            if(contacts != null && contacts.size() != 0){
                for (int i = 0; i < contacts.size() ; i++) {
                    MOCA_GROUP_CONTACT groupContact = contacts.get(i);
                    if(mobileNo.equals(groupContact.mobileNo)){
                        if(groupContact.role != MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT){
                            return groupContact.role;
                        }
                    }
                }
            }
            return MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
        }

        /**
         * Falls back to mobileNo when the group has no name.
         */
        public void fillName() {
            this.groupName = TextUtils.isEmpty(this.groupName) ? this.mobileNo : this.groupName;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * A push notification kept for the notifications list. sortNotifications orders these by
     * timestamp, newest first.
     */
    static public class NotificationItem implements Serializable {

        public String groupId;
        public boolean isRead;
        public String title;
        public String callId;
        public String senderName;
        public String body;
        public long timestamp;
        public String formattedTime;

        public NotificationItem(FcmMessage msg) {
            this.callId = msg.getCallId();
            msg.getFrom();
            this.senderName = msg.getSenderName();
            this.body = msg.getBody();
            this.timestamp = msg.getTimestamp();
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * One call-history row. The SDK constructor works out the other party and the call direction
     * from fromUser and toUser, then turns the text times into milliseconds.
     */
    static public class CallLogEntry implements Serializable {
        public String displayName;
        public String presence;
        public String photoUri;
        public String picturePath;
        public boolean isShortcut;
        public boolean isSelected;
        public String highlightedName;
        public String subtitle;
        public String timeText;
        public String label = "";
        public boolean isMeeting = false;
        public CallDirection direction = CallDirection.None;
        public CallType callType = CallType.None;
        public long startMillis = -1;
        public long endMillis = -1;
        public String callId;
        public String startTime;
        public String endTime;
        public String fromUser;
        public String toUser;
        public String number;
        public long duration;
        public String sessionType;
        public String groupId;
        public String durationText;
        public boolean isGroup = false;
        public boolean isNew = false;
        public boolean isEnabled = true;
        public boolean isSelectable = true;

        public CallLogEntry() {
        }

        public CallLogEntry(MocaSettings.MOCA_CALL_LOG log) {
            this.callId = log.callId;
            this.startTime = log.startTime;
            this.endTime = log.endTime;
            this.fromUser = log.fromUser;
            this.toUser = log.toUser;
            // A call to this user with a known caller: the caller is the other party. mtCallType
            // "missed" (in any case) makes it Missed; anything else makes it Incoming.
            if (MainActivity.isOwnUser(toUser) && !TextUtils.isEmpty(fromUser)) {
                this.number = fromUser;
                this.direction = log.mtCallType.equalsIgnoreCase("missed") ? CallDirection.Missed : CallDirection.Incoming;
            } else if (!MainActivity.isOwnUser(fromUser) || TextUtils.isEmpty(toUser)) {
                if (TextUtils.isEmpty(toUser)) {
                    boolean meeting = isMeeting;
                }
                this.number = fromUser;
            } else {
                this.number = toUser;
                this.direction = CallDirection.Outgoing;
            }
            // Meetings with one side empty take their direction from the own side's call type:
            // "outgoing" gives Outgoing, anything else Incoming.
            if (log.isMeeting) {
                if (MainActivity.isOwnUser(fromUser) && TextUtils.isEmpty(toUser)) {
                    this.direction = !log.moCallType.equalsIgnoreCase("outgoing") ? CallDirection.Incoming : CallDirection.Outgoing;
                } else if (MainActivity.isOwnUser(toUser) && TextUtils.isEmpty(fromUser)) {
                    this.direction = !log.mtCallType.equalsIgnoreCase("outgoing") ? CallDirection.Incoming : CallDirection.Outgoing;
                }
            }
            // Both fields are still -1 at this point, so both are always parsed here from
            // yyyy-MM-dd HH:mm:ss text.
            if (startMillis == -1L) {
                startMillis = AppUtils.parseDate("yyyy-MM-dd HH:mm:ss", startTime);
            }
            if (endMillis == -1L) {
                endMillis = AppUtils.parseDate("yyyy-MM-dd HH:mm:ss", endTime);
            }
            // duration is in milliseconds and is set only when the end time parsed to a value
            // other than -1.
            if (endMillis != -1L) {
                duration = endMillis - startMillis;
            }
            this.sessionType = log.sessionType;
            String moCallType = log.moCallType;
            String mtCallType = log.mtCallType;
            this.isMeeting = log.isMeeting;
        }

        /**
         * Search for call-history rows. The name must start with the query or contain a word that
         * does; the number may contain it anywhere, ignoring case. The query is not lower-cased
         * here, so callers pass it lower-case. Null or blank never matches.
         */
        public boolean matches(String query, boolean highlightName) {
            if (query != null && query.trim().length() != 0) {
                if (displayName != null) {
                    if (displayName.toLowerCase().startsWith(query)) {
                        if (highlightName) {
                            highlightedName = AppUtils.highlightMatches(displayName, query);
                        }
                        return true;
                    }
                    String[] tokens = displayName.toLowerCase().split(" ");
                    for (String token : tokens) {
                        if (token.startsWith(query)) {
                            if (highlightName) {
                                highlightedName = AppUtils.highlightMatches(displayName, query);
                            }
                            return true;
                        }
                    }
                }
                if (number != null) {
                    return number.toLowerCase().contains(query);
                }
            }
            return false;
        }

        /**
         * Shortcut rows (isShortcut, or rows without a number) are recognized by their English
         * display name. With asKey this returns a short key ("blast", "chat", "audio", "video" or
         * "schedule"), otherwise the name itself. Any other row gives "".
         */
        public String getShortcutKey(boolean asKey) {
            if (TextUtils.isEmpty(number) || isShortcut) {
                if (displayName.equalsIgnoreCase("Blast message")) {
                    return asKey ? "blast" : displayName;
                }
                if (displayName.equalsIgnoreCase("Start a group chat")) {
                    return asKey ? "chat" : displayName;
                }
                if (displayName.equalsIgnoreCase("Start audio conference")) {
                    return asKey ? "audio" : displayName;
                }
                if (displayName.equalsIgnoreCase("Start video conference")) {
                    return asKey ? "video" : displayName;
                }
                if (displayName.equalsIgnoreCase("Schedule a meeting")) {
                    return asKey ? "schedule" : displayName;
                }
            }
            return "";
        }

        /**
         * Fills the display fields. The number stands in for a missing name, and timeText gets the
         * session type in front: "filetransfer" becomes "File transfer at" plus the formatted
         * start time. Other session types are shown as stored.
         */
        public void prepareForDisplay() {
            if (TextUtils.isEmpty(displayName)) {
                displayName = number;
            }
            highlightedName = displayName;
            if (!TextUtils.isEmpty(sessionType)) {
                String session = sessionType.trim();
                String sessionLabel = session.equals("filetransfer") ? "File transfer"
                        : session.equals("groupfiletransfer") ? "Group file transfer" : session;
                timeText = sessionLabel + " at " + AppUtils.formatTime(startMillis);
            } else {
                timeText = AppUtils.formatTime(startMillis);
            }
        }

        /**
         * Copies number, name, presence and pictures from the contact. A null contact leaves the
         * row unchanged.
         */
        public void applyContact(Contact contact) {
            if (contact != null) {
                this.number = contact.mobileNo;
                this.displayName = contact.displayName;
                this.presence = contact.presence;
                this.photoUri = contact.photoUri;
                this.picturePath = contact.picturePath;
            }
        }

        @Override
        public String toString() {
            return "";
        }
    }

    static public class PendingMessage implements Serializable {
        public String groupId;
        public String id = "";
        public String text = "";
        public MessageType type = MessageType.None;
        public boolean isGroup = false;
        public boolean isForwarded = false;
        public boolean isReply = false;
        public boolean isQuote = false;
        public List<String> recipients = new ArrayList<>();
        public boolean isSent = false;
        public boolean isFailed = false;
        public boolean isRead = false;
        public boolean isDeleted = false;

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Transfer state of an attachment. The SDK constructor lower-cases the status, skips size for
     * "_thumbnail." files and may swap path for a resized copy. The path constructor reads the
     * local file instead.
     */
    static public class FileInfo {
        public long lastUpdated;
        public String thumbPath = null;
        public String status = "";
        public long transferredBytes = -1;
        public boolean isCancelled = false;
        public boolean isComplete = false;
        public long size = -1;
        public int slideCount = -1;
        public String formattedSize = "";
        public String url = "";
        public String tag = "";
        public String id;
        public boolean isUpload;
        public String path;
        public String name;
        public String extension;
        public DocumentType documentType;
        public boolean downloading = false;
        public byte[] thumbnail = null;
        public String progressText = "";
        public String durationText = "";

        public FileInfo(MOCA_FILE_INFO info) {
            this.id = info.id;
            this.isUpload = info.isUpload;
            this.path = info.path;
            this.status = info.status;
            if (this.status == null) {
                this.status = "";
            }
            this.status = this.status.toLowerCase();
            // "complete" marks a finished transfer; transferredBytes is then set to size below.
            this.isComplete = this.status.equalsIgnoreCase("complete");
            this.name = info.name;
            this.extension = FileUtils2.getFileExtension(this.name);
            this.documentType = FileUtils2.getDocType(this.extension);
            // Thumbnail files keep size at -1, which also keeps them out of the resize check
            // below.
            if (this.name.contains("_thumbnail.")) {
                long thumbnailSize = info.size;
            } else {
                this.size = info.size;
            }
            MessageType fileType = getMessageType(this.path);
            MessageType imageType = MessageType.FtImage;
            // images above 4 MB are resized
            if (fileType == imageType && this.size > 4194304L) {
                ResizeRequest resize = new ResizeRequest();
                resize.source = this.path;
                resize.target = FileUtils2.buildMediaFileName(imageType, this.path);
                ImageResizer.resize(resize);
                // From here on the attachment points at the resized copy, not at the SDK's file.
                this.path = resize.target;
            }
            this.slideCount = info.slideCount;
            this.formattedSize = FileUtils2.formatSize(this.size);
            if (this.isComplete) {
                this.transferredBytes = this.size;
            }
        }

        /**
         * Reads the name and size from disk. A missing file keeps size at -1 and uses the whole
         * path as its name.
         */
        public FileInfo(boolean isUpload, String path) {
            this.isUpload = isUpload;
            this.path = path;
            FileUtils2.getMimeType(path, false);
            this.extension = FileUtils2.getFileExtension(path);
            this.documentType = FileUtils2.getDocType(this.extension);
            File file = new File(path);
            if (file.exists()) {
                this.name = file.getName();
                if (this.name.contains("_thumbnail.")) {
                    file.length();
                } else {
                    this.size = file.length();
                }
            } else {
                this.name = path;
            }
        }

        /**
         * Classifies by MIME type text, checked in the order image, audio, video. "video/mp4"
         * gives FtVideo, "application/pdf" gives FtFile, and an empty type gives None.
         */
        public static MessageType getMessageType(String path) {
            String mimeType = FileUtils2.getMimeType(path, false);
            if (mimeType.contains("image")) {
                return MessageType.FtImage;
            }
            if (mimeType.contains("audio")) {
                return MessageType.FtAudio;
            }
            if (mimeType.contains("video")) {
                return MessageType.FtVideo;
            }
            if (!TextUtils.isEmpty(mimeType)) {
                return MessageType.FtFile;
            }
            return MessageType.None;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * A chat thread with one contact or group. messageHistory is what refreshMessages,
     * getPinnedMessage and containsMessage read. messages is where the copy constructor takes
     * lastMessage from and where findClearMarker searches. isBlocked is set when the contact's
     * domain differs from the account's.
     */
    static public class Conversation implements Serializable {
        public boolean isGroup = false;
        public boolean isArchived = false;
        public String groupId = "";
        public List<ChatMessage> messages = new ArrayList<>();
        public List<ChatMessage> messageHistory = new ArrayList<>();
        public List<FcmMessage> notifications = new ArrayList<>();
        public ChatMessage lastMessage = null;
        public long lastTime = -1;
        public boolean isMuted = false;
        public int unreadCount = 0;
        public int sentCount  = 0;
        public int failedCount  = 0;
        public String sortName = "";
        public String previewText = "";
        public String dateLabel = "";
        public boolean isVisible = true;
        public boolean isHidden = false;
        public String photoUri = "";
        public boolean isNew = false;
        public boolean isLocked = false;
        public boolean isEnabled = true;
        public boolean isBlocked = false;
        public List<ChatMessage> pending = new ArrayList<>();
        public int typeIndex = 0;
        public int memberCount = 0;
        public boolean isFavorite = false;
        public boolean isDisabled = false;
        public long lastActivity = -1;
        public int sortIndex = -1;
        public String key;
        public String contactKey;
        public String displayName;
        public String presence;
        public long groupCreatedAt;
        public String picturePath;
        public String extraInfo;
        public boolean isPinned = false;
        public boolean markedUnread = false;
        // Set on every chat of the archived chats list, whose archive action sends it (true unarchives).
        public boolean unread = false;
        public boolean isActive = false;
        public boolean isBlast = false;
        public boolean isLiveConf = false;
        public boolean isPresentation = false;
        public String firstUnreadId = "";
        public long archivedTime = -1;
        public String avatarType;
        public boolean hasBadge = false;
        public String chatType;
        public int outgoingUnread = 0;
        public int incomingUnread = 0;
        public int loadedCount = 0;
        public int loadedOffset = 0;
        public int pendingCount = 0;
        public String pendingDraft = "";

        public List<ChatMessage> resultList = new ArrayList<>();
        public List<ChatMessage> clearedMessages = new ArrayList<>();
        public boolean countRequested = false;
        public int messageCount = -1;
        public int totalCount = 0;
        public int uiMoreCount = 0;
        public int openedCounter = 0;
        public int pendingChanges = 0;
        public int requestedPages = 0;
        public int pendingPages = 0;

        public Conversation() {
        }

        /**
         * Copies the metadata and both lists. The lists are new, but they hold the same
         * ChatMessage objects; lastMessage is rebuilt with ChatMessage's copy constructor.
         */
        public Conversation(Conversation convo) {
            this.key = convo.key;
            this.contactKey = convo.contactKey;
            this.displayName = convo.displayName;
            this.presence = convo.presence;
            this.isGroup = convo.isGroup;
            if (this.isGroup) {
                this.groupCreatedAt = convo.groupCreatedAt;
            }
            this.isNew = convo.isNew;
            this.isEnabled = convo.isEnabled;
            this.isLocked = convo.isLocked;
            this.isFavorite = convo.isFavorite;
            this.groupId = convo.groupId;
            this.picturePath = convo.picturePath;
            this.photoUri = convo.photoUri;
            this.unreadCount = convo.unreadCount;
            this.isMuted = convo.isMuted;
            this.extraInfo = convo.extraInfo;
            this.isDisabled = convo.isDisabled;
            this.isBlocked = convo.isBlocked;
            this.isArchived = convo.isArchived;
            this.lastActivity = convo.lastActivity;
            this.typeIndex = convo.typeIndex;
            this.memberCount = convo.memberCount;
            this.sortIndex = convo.sortIndex;

            this.messageHistory.addAll(convo.messageHistory);
            this.messages.addAll(convo.messages);

            // lastMessage is the last element of messages, so lastTime is the newest time only if
            // messages is already in time order.
            if (convo.messages.size() != 0) {
                ChatMessage item = convo.messages.get(convo.messages.size() - 1);
                this.lastMessage = new ChatMessage(item);
                this.lastTime = this.lastMessage.time;
            } else if (this.isGroup && convo.groupCreatedAt != -1) {
                this.lastTime = convo.groupCreatedAt;
                if (convo.lastMessage != null) {
                    this.lastMessage = new ChatMessage(convo.lastMessage);
                }
            }
        }

        /**
         * contactKey must be non-null. isBlocked is true when contactKey has a domain after "@"
         * and the account has a different one, for example "1001@a" with account domain "b".
         * Without "@", or without an account domain, it is false. A non-empty groupId makes this a
         * group thread.
         */
        public Conversation(String id, String contactKey, String groupId) {
            super();
            this.key = id;
            this.contactKey = contactKey;
            if (contactKey.contains("@")) {
                String[] parts = contactKey.split("@");
                if (!TextUtils.isEmpty(MainActivity.accountInfo.domain)) {
                    this.isBlocked = !MainActivity.accountInfo.domain.equals(parts[1]);
                } else {
                    this.isBlocked = false;
                }
            } else {
                this.isBlocked = false;
            }

            if (!TextUtils.isEmpty(groupId)) {
                this.groupId = groupId;
                this.isGroup = true;
            }
        }

        /**
         * Same matching rule as CallLogEntry.matches, applied to displayName and contactKey. A
         * name match stores the highlight in sortName, which refreshSummary later resets.
         */
        public boolean matchesQuery(String searchText, boolean highlightName) {
            if (searchText == null || searchText.trim().length() == 0)
                return false;

            if (displayName != null) {
                if (displayName.toLowerCase().startsWith(searchText)) {
                    if (highlightName) {
                        sortName = AppUtils.highlightMatches(displayName, searchText);
                    }
                    return true;
                }

                String[] tokens = displayName.toLowerCase().split(" ");
                for (String token : tokens) {
                    if (token.startsWith(searchText)) {
                        if (highlightName) {
                            sortName = AppUtils.highlightMatches(displayName, searchText);
                        }

                        return true;
                    }
                }
            }

            if (contactKey != null) {
                return contactKey.toLowerCase().contains(searchText);
            }

            return false;
        }

        /**
         * Decrypts and then parses each history message in place; the list ends up with the same
         * objects in the same order. decryptBody has to come first, because parseBody skips
         * compressed text.
         */
        public void refreshMessages() {
            long openTime = System.currentTimeMillis();
            List<ChatMessage> messages2 = new ArrayList<ChatMessage>();
            for (int i = 0; i < messageHistory.size(); ++i) {
                ChatMessage item = messageHistory.get(i);
                item.decryptBody("Hd");
                item.parseBody();
                messages2.add(item);
            }
            messageHistory.clear();
            messageHistory.addAll(messages2);
            long finalTime = System.currentTimeMillis();
        }

        /**
         * Returns the first message in history order whose pinTime is set, or null when there is
         * none.
         */
        public ChatMessage getPinnedMessage() {
            if (this.messageHistory.size() != 0) {
                for (ChatMessage item : this.messageHistory) {
                    if (item.pinTime != -1) {
                        return item;
                    }
                }
            }

            return null;
        }

        /**
         * Returns only the doc-share messages from messageHistory, in history order.
         */
        public List<ChatMessage> getFileMessages() {
            List<ChatMessage> items = new ArrayList<>();
            for (ChatMessage item : messageHistory) {
                if (item.isDocShare()) {
                    items.add(item);
                }
            }
            return items;
        }

        /**
         * True for group threads with any non-Info message in history. One-to-one threads always
         * give false.
         */
        public boolean hasChatMessages() {
            if (isGroup) {
                for (ChatMessage msg : messageHistory) {
                    if (msg.type != MessageType.Info) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Groups are flagged once their first info message has been seen (see AppPrefs).
         */
        public boolean isGroupFlagged() {
            return AppPrefs.getGroupFlag(groupId);
        }

        /**
         * The marker that clearing the chat leaves in place of the removed messages.
         */
        public ChatMessage findClearMarker() {
            for (ChatMessage msg : messages) {
                if ("last_clear_chat".equals(msg.id)) {
                    return msg;
                }
            }
            return null;
        }

        public void logDebug(String caller) {
            Log.d("Conversation", caller + " key=" + key + " unread=" + unreadCount + " marked=" + markedUnread);
        }

        /**
         * Matches ids in messageHistory only, not in messages.
         */
        public boolean containsMessage(String msgKey) {
            for (ChatMessage msg : messageHistory) {
                if (msg.id.equals(msgKey)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Rebuilds the list row text from lastMessage. sortName goes back to the plain name,
         * dropping any search highlight, and previewText is cleared first, so a thread without a
         * last message shows no preview.
         */
        public void refreshSummary() {
            if (TextUtils.isEmpty(displayName)) {
                displayName = contactKey;
            }
            sortName = displayName;
            previewText = "";
            if (lastMessage != null) {
                // messages older than 90 days show the date only
                if (TextUtils.isEmpty(lastMessage.text) && !lastMessage.isFileTransfer()) {
                    // An empty text that is not a file transfer updates the date only for groups.
                    // One-to-one threads keep their previous dateLabel.
                    if (isGroup) {
                        dateLabel = lastMessage.time < System.currentTimeMillis() - 7776000000L ? AppUtils.formatDateOnly(lastMessage.time) : AppUtils.formatChatTime(lastMessage.time, false);
                    }
                } else {
                    // Same decrypt-then-parse order as refreshMessages. A meeting shows as
                    // "Scheduled Meeting - " plus its title, a link shows its text, and anything
                    // else shows the message text.
                    lastMessage.decryptBody("Hn");
                    lastMessage.parseBody();
                    previewText = lastMessage.meeting != null ?
                            ("Scheduled Meeting - " + lastMessage.meeting.title) : (lastMessage.linkMessage != null ? lastMessage.linkMessage.text : lastMessage.text);
                    // 7776000000 ms is 90 × 24 × 3600 × 1000.
                    dateLabel = lastMessage.time < System.currentTimeMillis() - 7776000000L ? AppUtils.formatDateOnly(lastMessage.time) : AppUtils.formatChatTime(lastMessage.time, false);
                }

                // A message with a time-to-live gets " *" after its date.
                if (!TextUtils.isEmpty(lastMessage.ttl)) {
                    dateLabel += " *";
                }
            }
        }

        /**
         * Groups refresh their name, enabled state and picture from AppController's group record.
         * For one-to-one threads a non-empty from name wins, and nothing else is updated.
         * Otherwise the given contact, or the one found by contactKey, supplies the name, photo,
         * presence, blocked state and visibility.
         */
        public void updateContact(String from, Contact item) {
            if (isGroup) {
                GroupInfo group = AppController.getInstance().findGroup(this.groupId);

                if (group != null) {
                    this.displayName = group.groupName;
                    this.isEnabled = group.isEnabled;
                    this.picturePath = group.picturePath;
                }
            } else {
                if (!TextUtils.isEmpty(from)) {
                    this.displayName = from;
                } else {
                    item = item != null ? item : AppController.getInstance().findContact(contactKey);

                    if (item != null) {
                        this.displayName = item.displayName;
                        this.photoUri = item.photoUri;
                        this.picturePath = item.picturePath;
                        this.presence = item.presence;
                        // isBlocked follows Contact.isExternal, the same domain test the
                        // constructor applies.
                        this.isBlocked = item.isExternal;
                        this.isVisible = item.isVisibleInList();
                    }
                }
            }
        }

        /**
         * Asks CallHelper for the count, by group id or contact key, and stores it both on the
         * thread and in AppPrefs under that key.
         */
        public void updateUnreadCount(String from) {
            this.unreadCount = 0;

            int unreadCount = CallHelper.fetchUnreadCount("updateUnreadCount", this.isGroup, this.isGroup ? this.groupId : this.contactKey);
            this.unreadCount = unreadCount;
            AppPrefs.setMessageCount(this.isGroup ? this.groupId :  this.contactKey, unreadCount);

        }

        @Override
        public String toString() {
            return "";
        }
    }

    static public class TimedList implements Serializable {

        public List<String> members = new ArrayList<>();
        public String id;
        public String name;
        public long createdTime;

        /**
         * createdTime is the construction time in epoch milliseconds, and members is a copy of the
         * given list.
         */
        public TimedList(String id, String name, List<String> members) {
            this.id = id;
            this.name = name;
            this.members.addAll(members);
            this.createdTime = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * An IM wrapped in <im><msg>…</msg></im> XML. type and subtype travel as attributes of msg,
     * and messages whose kind is not None are written with base64='1'.
     */
    static public class ImMessage implements Serializable {
        public int type = 0;
        public MessageKind kind = MessageKind.None;
        public String subtype = "";
        public Object payload = null;// used by parser only,other can ignore
        public String body;

        public ImMessage() {
        }

        /**
         * subtype is taken from the kind's tag, so toXml writes the matching attribute.
         */
        public ImMessage(String body, int type, MessageKind messageKind) {
            this.body = body;
            this.type = type;
            this.kind = messageKind;
            this.subtype = messageKind.getTag();
        }

        /**
         * Returns null when the text is not IM XML or has no root element. Once a root exists, a
         * message object is returned even if reading its children fails partway, and fields read
         * before the failure are kept. The child elements type, subtype and msg are read; msg's
         * attributes, when present, replace values from earlier type or subtype elements.
         */
        public static ImMessage parse(String userXml) {
            ImMessage message = null;
            if (!MessageHelper.isImXml(userXml)) {
                return message;
            }
            Element elem;
            try {
                Document doc = XmlUtils.parseXml(userXml);
                if (doc == null) {
                    return message;
                }
                elem = doc.getDocumentElement();
                if (elem == null) {
                    return message;
                }
                message = new ImMessage();
            } catch (Exception ignore) {
                return message;
            }
            try {
                NodeList children = elem.getChildNodes();
                for (int j = 0; j < children.getLength(); j++) {
                    Node field = children.item(j);
                    String name = field.getNodeName();
                    switch (name) {
                        case "type":
                            // A non-numeric type throws here and ends the loop, so later children
                            // are not read.
                            message.type = Integer.parseInt(XmlUtils.getNodeText(field));
                            break;
                        case "subtype":
                            message.subtype = XmlUtils.getNodeText(field);
                            message.kind = MessageKind.fromTag(message.subtype);
                            break;
                        case "msg":
                            message.body = XmlUtils.getNodeText(field);
                            // An attribute that is not a number becomes -1 through
                            // StringUtils.toInt.
                            String type = XmlUtils.getAttribute(field, "type");
                            if (!TextUtils.isEmpty(type)) {
                                message.type = StringUtils.toInt(type, -1);
                            }
                            String subType = XmlUtils.getAttribute(field, "subtype");
                            if (!TextUtils.isEmpty(subType)) {
                                message.subtype = subType;
                                message.kind = MessageKind.fromTag(subType);
                                // The upcoming-feature tag is shown as Unknown when it comes from
                                // the attribute. The subtype child element above keeps it as is.
                                if (message.kind == MessageKind.TestUpcomingFeature) {
                                    message.kind = MessageKind.Unknown;
                                }
                            }
                            // The body is decoded only when StringUtils.toBoolean accepts the
                            // base64 attribute; otherwise it is used as stored.
                            if (StringUtils.toBoolean(XmlUtils.getAttribute(field, "base64"), false)) {
                                message.body = AppUtils.decodeBase64(message.body);
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception ignored) {
            }
            return message;
        }

        /**
         * Display text for a message, stored in message.highlightedText before it is returned.
         * Recalled or hidden messages show their text. Otherwise the first present payload
         * decides, and a plain message returns a non-empty highlightedText unchanged.
         */
        public String getDisplayText(ChatMessage message) {
            String result;
            if (!message.isRecalled && !message.isHidden) {
                if (message.attachment != null) {
                    result = message.type.getLabel();
                } else if (message.location != null) {
                    result = "Location shared";
                } else if (message.contactShare != null) {
                    result = "Contact shared";
                } else if (message.emoticon != null) {
                    result = message.emoticon.getEmoji();
                } else if (message.quote != null) {
                    result = !TextUtils.isEmpty(message.quote.rmsg) ? message.quote.rmsg : body;
                } else if (message.forward != null) {
                    result = !TextUtils.isEmpty(message.forward.msg) ? message.forward.msg : body;
                } else if (message.reply != null) {
                    result = !TextUtils.isEmpty(message.reply.body) ? message.reply.body : body;
                } else if (body.startsWith("[" + MainActivity.getAppNameVariant(1) + "_app_") && message.isUnsupported) {
                    result = "This message not supported in this version";
                } else {
                    if (!TextUtils.isEmpty(message.highlightedText)) {
                        return message.highlightedText;
                    }
                    result = body;
                }
            } else {
                result = message.text;
            }

            message.highlightedText = result;

            return message.highlightedText;
        }

        /**
         * Builds the XML that parse reads. Type 0, kind None and body "hi" give
         * "<im><msg><![CDATA[hi]]></msg></im>". Any other kind adds subtype and base64='1', the
         * attribute parse checks before Base64-decoding the body.
         */
        public String toXml() {
            StringBuilder builder = new StringBuilder();
            builder.append("<im>");
            builder.append("<msg");
            if (type != 0) {
                builder.append(" type='").append(type).append("'");
            }
            if (kind != MessageKind.None) {
                builder.append(" subtype='").append(subtype).append("'");
                builder.append(" base64='1'");
            }

            builder.append(">");
            builder.append("<![CDATA[").append(body).append("]]>");
            builder.append("</msg>");
            builder.append("</im>");

            return builder.toString();
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * One chat message as shown in a thread. It is built from the SDK through the MOCA_IM
     * constructor, and parseBody, applyParsedExtras or setForward then fill a typed payload and
     * set type to match. highlightedText, timeText and searchText are caches filled by
     * getSummaryText and prepareForDisplay.
     */
    static public class ChatMessage implements Serializable {

        public String id = "";
        public String senderName = "";
        public String senderNumber = "";
        public String groupId = "";
        public boolean isGroup = false;
        public boolean isFocused = false;
        public boolean isEdited = false;
        public boolean isRecalled = false;
        public boolean isUnavailable = false;
        public boolean isHidden = false;
        public boolean isForwarded = false;
        public boolean isUnsupported = false;
        /**
         * The SDK body, kept even after text was replaced by a deletion or unavailable notice.
         */
        public String rawText = "";
        public String text = "";
        public QuoteMessage quote = null;
        public Emojicon emoticon = null;
        public ForwardMessage forward = null;
        /**
         * Set through setSource and compared by hasFlag.
         */
        private String label = "";
        public long time = -1;
        public ArrayList<ChatMessage> replies = new ArrayList<>();
        public ArrayList<String> recipients = new ArrayList<>();
        public ArrayList<String> recipientNames = new ArrayList<>();
        public ArrayList<String> mentionIds = new ArrayList<>();
        public boolean isMine = true;
        public boolean isCompressed = false;
        /**
         * New messages start as Msg, the only type parseBody works on.
         */
        public MessageType type = MessageType.Msg;
        public MocaSettings.ReviewStatus reviewStatus = MocaSettings.ReviewStatus.None;
        public MessageStatus status = MessageStatus.None;
        public String ttl = "";
        public boolean isStarred = false;
        public String photoUri = "";
        public String thumbPath = "";
        public FileInfo attachment = null;
        public DocShareInfo docShare = null;
        public LocationInfo location = null;
        public ContactShare contactShare = null;
        public ReplyMessage reply = null;
        public LinkMessage linkMessage = null;
        public ImMessage imMessage = null;
        /**
         * The chat-payload meeting type from apputils, not ChatHelper.MeetingInfo;
         * prepareForDisplay looks the latter up by this one's id.
         */
        public com.pelvino.triton.apputils.MeetingInfo meeting = null;
        public boolean isBookmarked = false;
        public boolean isPinned = false;
        public boolean isLocked = false;
        public String highlightedName = "";
        public String highlightedText = "";
        public String timeText = "";
        public String searchText = "";
        public boolean isVisible = false;
        public boolean isMarked = false;
        public int pageIndex = -1;
        /**
         * -1 means not pinned. Conversation.getPinnedMessage picks the first message with any
         * other value.
         */
        public long pinTime = -1;
        public String attr;

        public String title = "";
        public String subtitle = "";
        public String plainText = "";
        public String recipientName = "";
        public String lastMessage = "";
        public String extra;
        public String avatarType;
        public String groupName = "";
        public String chatType;
        public int textMode = 0;
        public boolean isMeeting = false;
        public boolean allRead = false;
        public boolean pendingRead = false;
        public boolean isPrivate = false;
        public boolean isTemp = false;
        public boolean blocked = false;
        public boolean boldOn = false;
        public boolean italicOn = false;
        public boolean underlineOn = false;
        public MessageKind quoteMode = MessageKind.None;
        public boolean escapeText = true;
        public boolean linkifyText = true;
        public boolean preserveSpaces = false;
        public boolean deleted = false;
        public boolean isExpired = false;
        public boolean shortened = false;
        public boolean traceEnabled = false;
        public long clearedTime = -1;
        public ArrayList<ChatMessage> messages = new ArrayList<>();
        public List<String> likes = new ArrayList<>();
        public List<String> dislikes = new ArrayList<>();
        public List<String> readBy = new ArrayList<>();

        public ChatMessage() {
        }

        /**
         * This is a field-by-field copy. Nested objects such as quote, forward, reply,
         * attachment and imMessage are shared with the source rather than duplicated, so mutating
         * them affects both messages.
         */
        public ChatMessage(ChatMessage message) {
            id = message.id;
            groupId = message.groupId;
            isGroup = message.isGroup;
            senderName = message.senderName;
            senderNumber = message.senderNumber;
            isCompressed = message.isCompressed;
            String originalText = message.text;
            text = originalText;
            rawText = message.rawText;
            quote = message.quote;
            forward = message.forward;
            reply = message.reply;
            time = message.time;
            isMine = message.isMine;
            isEdited = message.isEdited;
            type = message.type;
            status = message.status;
            reviewStatus = message.reviewStatus;
            isRecalled = message.isRecalled;
            isUnavailable = message.isUnavailable;
            ttl = message.ttl;
            attachment = message.attachment;
            docShare = message.docShare;
            emoticon = message.emoticon;
            location = message.location;
            contactShare = message.contactShare;
            isStarred = message.isStarred;
            label = message.label;
            pageIndex = message.pageIndex;
            attr = message.attr;
            isBookmarked = message.isBookmarked;
            isLocked = message.isLocked;
            isPinned = message.isPinned;
            thumbPath = message.thumbPath;
            photoUri = message.photoUri;
            isUnsupported = message.isUnsupported;
            imMessage = message.imMessage;
            // meeting, linkMessage, the display caches and the list fields are not copied. Plain
            // messages get their spacing normalized, and text that starts with the app's
            // "[<variant>_app_" prefix is marked unsupported when AppController.isAppMessage
            // rejects it.
            if (type == MessageType.Msg) {
                text = MessageHelper.filterSpace(originalText);
                if (!isUnsupported && text.startsWith("[" + MainActivity.getAppNameVariant(1) + "_app_")) {
                    isUnsupported = !AppController.getInstance().isAppMessage(text);
                }
            } else if (type == MessageType.CopyQuote) {
                // Quote and reply payloads are parsed from the text only when the source had none.
                if (quote == null && QuoteMessage.isQuote(originalText)) {
                    quote = QuoteMessage.parse(text);
                }
            } else if (type == MessageType.ReplyMessage) {
                if (reply == null && (ReplyMessage.isReply(originalText) || ReplyMessage.isMyStatus(text))) {
                    reply = ReplyMessage.parse(text);
                }
            } else if (type == MessageType.ForwardMessage && forward == null && ForwardMessage.isForwardMessage(originalText)) {
                setForward(text);
            }
        }

        /**
         * Converts an SDK message. Recalled messages get the English deletion notice, and the SDK
         * type and status map onto MessageType and MessageStatus. Failed transfers older than 3
         * days become unavailable, and file types get a FileInfo. Compressed text bodies stay
         * unparsed until decryptBody and parseBody run.
         */
        public ChatMessage(MOCA_IM im) {
            id = im.imId;
            groupId = im.gid;
            isGroup = !TextUtils.isEmpty(groupId);
            senderNumber = im.mobileno;
            time = im.time;
            ttl = im.ttl;
            isStarred = im.isStarred;
            isMine = !im.isReceived;
            isEdited = im.isEdited;
            // Any non-empty recall value marks the message as recalled.
            isRecalled = !TextUtils.isEmpty(im.recall);
            isUnavailable = false;
            reviewStatus = im.reviewStatus;
            if (isRecalled) {
                String deletedText;
                String deletedKey;
                if (isMine) {
                    deletedText = "You have deleted this message";
                    deletedKey = "V481";
                } else {
                    deletedText = "This message has been deleted";
                    deletedKey = "V480";
                }
                LanguageManager.getLocalized(deletedKey, deletedText);
                text = deletedText;
                isCompressed = false;
            } else {
                isCompressed = im.isCompressed;
                text = im.message;
            }
            // rawText keeps the SDK body even when text holds the deletion notice.
            rawText = im.message;
            switch (im.type) {
                case Text:
                    // The text type defaults to Msg, and parseBody may switch it to a payload
                    // type. Compressed bodies skip parsing here.
                    parseBody();
                    break;
                case Picture:
                    type = MessageType.FtImage;
                    break;
                case Audio:
                    type = MessageType.FtAudio;
                    break;
                case Video:
                    type = MessageType.FtVideo;
                    break;
                case DocShare:
                    type = MessageType.DocShare;
                    // The doc-share sharer is the own login id for own messages and the sender's
                    // number otherwise. DocShareInfo.isOwn is derived from that value.
                    docShare = new DocShareInfo(id, groupId, isMine ? MainActivity.accountInfo.getLoginId() : senderNumber);
                    break;
                case File:
                    type = MessageType.FtFile;
                    break;
                case UiError:
                    type = MessageType.Error;
                    break;
                case UiInfo:
                    type = MessageType.Info;
                    break;
                default:
                    type = MessageType.None;
                    break;
            }
            // Status is mapped after parseBody has run, so parseBody's own unavailable check still
            // saw MessageStatus.None.
            switch (im.status) {
                case Queued:
                    status = MessageStatus.Queued;
                    break;
                case Sending:
                    status = MessageStatus.Sending;
                    break;
                case Sent:
                    status = MessageStatus.Sent;
                    break;
                case Delivered:
                    status = MessageStatus.Delivered;
                    break;
                case Received:
                    status = MessageStatus.Received;
                    break;
                case Read:
                    status = MessageStatus.Read;
                    break;
                case UiFailed:
                    status = MessageStatus.SendFailed;
                    break;
                case UiCancelled:
                    // A cancelled transfer counts as a send failure for own messages and as a
                    // receive failure for incoming ones.
                    status = isMine ? MessageStatus.SendFailed : MessageStatus.ReceiveFailed;
                    break;
                default:
                    status = MessageStatus.None;
                    break;
            }
            // An incoming message that this device has marked read shows Read, whatever the SDK
            // status.
            if (!isMine && im.localStatus == MOCA_DIRECTION_STATUS.Read) {
                status = MessageStatus.Read;
            }
            // Failed transfers older than 3 days are shown as unavailable; parseBody applies the
            // same text after 7 days.
            if (isFileTransfer() && status == MessageStatus.SendFailed && AppUtils.daysBetween(time, System.currentTimeMillis()) > 3.0F) {
                LanguageManager.getLocalized("", "File is not available");
                text = "File is not available";
                isUnavailable = true;
                isCompressed = false;
            }
            // Only file-type messages get an attachment, even when the SDK supplies file info for
            // another type.
            if (im.fileInfo != null) {
                switch (type) {
                    case FtVideo:
                    case FtFile:
                    case FtAudio:
                    case FtImage:
                    case DocShare:
                        attachment = new FileInfo(im.fileInfo);
                        // Without a thumbnail path, own messages use
                        // CallHelper.getThumbnailTargetPath and incoming ones use
                        // CallHelper.getThumbnailPath.
                        if (TextUtils.isEmpty(attachment.thumbPath)) {
                            attachment.thumbPath = isMine ? CallHelper.getThumbnailTargetPath(this) : CallHelper.getThumbnailPath(this);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Drops only the first payload found, in the order reply, quote, forward, location,
         * contact, meeting, link. The emoticon and the attachment are left in place.
         */
        private void clearRelated() {
            if (this.reply != null) {
                this.reply = null;
            } else if (this.quote != null) {
                this.quote = null;
            } else if (this.forward != null) {
                this.forward = null;
            } else if (this.location != null) {
                this.location = null;
            } else if (this.contactShare != null) {
                this.contactShare = null;
            } else if (this.meeting != null) {
                this.meeting = null;
            } else if (this.linkMessage != null) {
                this.linkMessage = null;
            }
        }

        /**
         * An Info row whose text is the formatted date; time stays -1.
         */
        public static ChatMessage createDateHeader(long time) {
            ChatMessage message = new ChatMessage();
            message.text = AppUtils.formatChatTime(time, true);
            message.type = MessageType.Info;
            return message;
        }

        protected static ChatMessage createEncryptionNotice(long time) {
            ChatMessage message = new ChatMessage();
            message.time = time;
            message.type = MessageType.Info;
            LanguageManager.getLocalized("", "Messages to this chat and call are secured with end-to-end encryption");
            message.text = "Messages to this chat and call are secured with end-to-end encryption";
            return message;
        }

        /**
         * Re-applies the recall and unavailable rules to the current flags. A recall also clears
         * the payload through clearRelated. The unavailable rule uses the same 3-day limit as the
         * SDK constructor.
         */
        protected void refreshDeletedState() {
            if (this.isRecalled) {
                String deletedText;
                String deletedKey;
                if (isMine) {
                    deletedText = "You have deleted this message";
                    deletedKey = "V481";
                } else {
                    deletedText = "This message has been deleted";
                    deletedKey = "V480";
                }
                LanguageManager.getLocalized(deletedKey, deletedText);
                this.text = deletedText;
                this.isCompressed = false;
                clearRelated();
            } else if (this.isFileTransfer() && status == MessageStatus.SendFailed && (AppUtils.daysBetween(time, System.currentTimeMillis()) > 3.0F)) {
                LanguageManager.getLocalized("", "File is not available");
                this.text = "File is not available";
                this.isUnavailable = true;
                this.isCompressed = false;
            }
        }

        /**
         * Replaces both lists with copies of the given contents; both arguments must be non-null.
         * After the clears the sizes are 0, so each list is filled exactly when the given list is
         * non-empty.
         */
        public void setRecipients(List<String> ids, List<String> names) {
            if (this.recipients.size() != 0) {
                this.recipients.clear();
            }

            if (this.recipientNames.size() != 0) {
                this.recipientNames.clear();
            }

            if (this.recipients.size() != 0 || this.recipients.size() != ids.size()) {
                this.recipients.addAll(ids);
            }

            if (this.recipientNames.size() != 0 || this.recipientNames.size() != names.size()) {
                this.recipientNames.addAll(names);
            }
        }

        /**
         * Fills forward from json when it is missing, then derives type and payload from the
         * forwarded content. Without a parsable forward, nothing changes.
         */
        public void setForward(String json) {
            if (this.forward == null) {
                this.forward = ForwardMessage.parse(json);
            }
            if (this.forward == null) {
                return;
            }
            this.isForwarded = true;
            String value = this.forward.msg;
            this.text = MessageHelper.filterSpace(this.text);
            // type becomes the forwarded type here. If a nested payload below fails to parse, the
            // type stays and that payload field is null.
            this.type = this.forward.type;
            switch (this.type) {
                case Msg:
                    this.text = this.forward.msg;
                    break;

                // Forwarded quotes and replies stay typed as ForwardMessage.
                case CopyQuote:
                case ReplyMessage:
                    this.type = MessageType.ForwardMessage;
                    return;

                case ShareLocation:
                    this.location = LocationInfo.parseLocationMessage(value);
                    if (this.location != null) {
                        this.type = MessageType.ShareLocation;
                    }
                    return;

                case ShareContact:
                    this.contactShare = ContactShare.parse(value);
                    if (this.contactShare != null) {
                        this.type = MessageType.ShareContact;
                    }
                    return;

                case Emoticon:
                    this.emoticon = Emojicon.parseText(true, value);
                    if (this.emoticon != null) {
                        this.type = MessageType.Emoticon;
                    }
                    return;

                case ScheduleMeeting:
                    this.meeting = com.pelvino.triton.apputils.MeetingInfo.parse(value);
                    if (this.meeting != null) {
                        this.type = MessageType.ScheduleMeeting;
                    }
                    return;

                case Url:
                    this.linkMessage = LinkMessage.parse(value);
                    if (this.linkMessage != null) {
                        this.type = MessageType.Url;
                    }
                    return;

                // Forwarded files show their type label as text, for example "Image".
                case FtVideo:
                case FtFile:
                case FtAudio:
                case FtImage:
                    this.text = this.forward.type.getLabel();
                    break;

                default:
                    return;
            }
        }

        /**
         * Turns a plain Msg body into a typed payload. Compressed bodies and non-Msg types are
         * left alone, so a second call after the type has changed does nothing in this part.
         */
        public void parseBody() {
            if (!isCompressed) {
                // IM XML goes through ImMessage. Other text is tried against each payload format
                // in a fixed order: location, contact, quote, emoticon, reply, forward, meeting,
                // link. Each try assigns its result, so the formats tried before the match are
                // left null, and the first match decides the type.
                if (type == MessageType.Msg) {
                    if (imMessage == null && MessageHelper.isImXml(text)) {
                        imMessage = ImMessage.parse(text);
                        if (imMessage != null) {
                            // A non-zero IM type keeps the message as Msg with its text unchanged.
                            if (imMessage.type == 0) {
                                if(imMessage.kind != MessageKind.None) {
                                    applyParsedExtras();
                                } else {
                                    this.text = imMessage.body;
                                }
                            }
                        } else {
                            // Text that looks like IM XML but does not parse is replaced by the
                            // unsupported notice.
                            this.isUnsupported = true;
                            text = "This message not supported in this version";
                        }
                    } else if ((this.location = LocationInfo.parseLocationMessage(text)) != null) {
                        type = MessageType.ShareLocation;
                    } else if ((this.contactShare = ContactShare.parse(text)) != null) {
                        type = MessageType.ShareContact;
                    } else if ((this.quote = QuoteMessage.parse(text)) != null) {
                        type = MessageType.CopyQuote;
                    } else if ((this.emoticon = Emojicon.fromText(text)) != null) {
                        type = MessageType.Emoticon;
                    } else if ((this.reply = ReplyMessage.parse(text)) != null) {
                        type = MessageType.ReplyMessage;
                    } else if ((this.forward = ForwardMessage.parse(text)) != null) {
                        type = MessageType.ForwardMessage;
                        setForward(text);
                    } else if ((this.meeting = com.pelvino.triton.apputils.MeetingInfo.parse(text)) != null) {
                        type = MessageType.ScheduleMeeting;
                    } else if ((this.linkMessage = LinkMessage.parse(text)) != null) {
                        type = MessageType.Url;
                    } else {
                        // Plain text: the spacing is normalized and app-prefixed text is checked,
                        // as in the copy constructor.
                        type = MessageType.Msg;
                        this.text = MessageHelper.filterSpace(text);
                        if (!isUnsupported && this.text != null && this.text.startsWith("[" + MainActivity.getAppNameVariant(1) + "_app_")) {
                            isUnsupported = !AppController.getInstance().isAppMessage(this.text);
                        }
                    }
                }
            }

            // if message is older than 1 week we will update failed message
            if (this.isFileTransfer() && status == MessageStatus.SendFailed && (AppUtils.daysBetween(time, System.currentTimeMillis()) > 7.0F)) {
                LanguageManager.getLocalized("", "File is not available");
                text = "File is not available";
                isUnavailable = true;
            }
        }

        /**
         * Search over display text; the query must be lower-case. Notices, hidden, recalled and
         * file messages never match. searchText is filled by prepareForDisplay, so before that
         * only the sender checks can match. Highlights are stored only when fromServer is set.
         */
        public boolean matchesSearch(String query, boolean fromServer) {
            if (query != null && query.trim().length() != 0) {
                if (!isHidden && !isRecalled && !this.isNotice()) {
                    if (this.isFileTransfer()) {
                        return false;
                    }
                    if (text != null && searchText.toLowerCase().contains(query)) {
                        if (fromServer) {
                            this.highlightedText = AppUtils.highlightMatches(this.searchText, query);
                        }
                        return true;
                    }
                    // Sender numbers match by prefix, sender names by word prefix.
                    if ((this.senderNumber != null) && this.senderNumber.toLowerCase().startsWith(query)) {
                        return true;
                    }

                    if (this.senderName != null) {
                        String[] tokens = this.senderName.toLowerCase().split(" ");
                        for (String token : tokens) {
                            if (token.startsWith(query)) {
                                if (fromServer) {
                                    this.highlightedName = AppUtils.highlightMatches(this.senderName, query);
                                }
                                return true;
                            }
                        }
                    }
                }
            }

            return false;
        }

        /**
         * Decompresses text once: the flag is cleared first, so a second call returns at once.
         * File transfers only lose the flag and keep their text. The id argument goes to the SDK
         * together with the message id.
         */
        public void decryptBody(String id) {
            if (!isCompressed) {
                return;
            }
            boolean isFile = isFileTransfer();
            isCompressed = false;
            if (isFile) {
                return;
            }
            text = Moca.instance().decompressText(id, this.id, this.text);
        }

        /**
         * Deletes slide images named thumbPath + "slide" + i + ".png" for each i below slideCount.
         * Three slides remove slide0.png to slide2.png; the -1 default removes none.
         */
        public void deleteDocShareSlides() {
            if ((type == MessageType.DocShare) && (attachment != null)) {
                for (int i = 0; i < attachment.slideCount; i++) {
                    FileUtils2.deleteFile(attachment.thumbPath + "slide" + i + ".png");
                }
            }
        }

        /**
         * Deletes the attachment file itself as well as its thumbnail, but only when canForce is
         * set or isDebugMode is on.
         */
        public void deleteThumbnails(boolean canForce) {
            if (!canForce && !ChatHelper.isDebugMode) {
                return;
            }

            if (attachment != null) {
                if (!TextUtils.isEmpty(attachment.path)) {
                    FileUtils2.deleteFile(attachment.path);
                }

                if (!TextUtils.isEmpty(attachment.thumbPath)) {
                    FileUtils2.deleteFile(attachment.thumbPath);
                }
            }
        }

        /**
         * Requires imMessage. For each kind, a payload already parsed into the right class is
         * reused; otherwise the body is parsed. type is set even when that parse returns null.
         * Unknown kinds keep their type and are flagged as unsupported; None and the
         * upcoming-feature kind change nothing.
         */
        public void applyParsedExtras() {
            switch (this.imMessage.kind) {
                case Emoticon:
                    this.emoticon = this.imMessage.payload instanceof Emojicon ? (Emojicon) this.imMessage.payload : Emojicon.parseText(true, this.imMessage.body);
                    this.type = MessageType.Emoticon;
                    break;
                case ContactShare:
                    this.contactShare = this.imMessage.payload instanceof ContactShare ? (ContactShare) this.imMessage.payload : ContactShare.parseWithFlag(true, this.imMessage.body);
                    this.type = MessageType.ShareContact;
                    break;
                case LocationShare:
                    this.location = this.imMessage.payload instanceof LocationInfo ? (LocationInfo) this.imMessage.payload : LocationInfo.parseLocation(true, this.imMessage.body);
                    this.type = MessageType.ShareLocation;
                    break;
                case CopyQuote:
                    this.quote = this.imMessage.payload instanceof QuoteMessage ? (QuoteMessage) this.imMessage.payload : QuoteMessage.parseQuote(true, this.imMessage.body);
                    this.type = MessageType.CopyQuote;
                    break;
                case Forward: {
                    this.forward = this.imMessage.payload instanceof ForwardMessage ? (ForwardMessage) this.imMessage.payload : ForwardMessage.parseOptional(true, this.imMessage.body);
                    // Forwarded location, contact and link bodies arrive Base64-encoded inside the
                    // forward and are decoded here.
                    if (this.forward != null && (this.forward.type == MessageType.ShareLocation || this.forward.type == MessageType.ShareContact || this.forward.type == MessageType.Url)) {
                        this.forward.msg = AppUtils.decodeBase64(this.forward.msg);
                    }
                    if (this.forward != null) {
                        this.isForwarded = true;
                    }
                    this.type = MessageType.ForwardMessage;
                    break;
                }
                case Reply:
                    this.reply = this.imMessage.payload instanceof ReplyMessage ? (ReplyMessage) this.imMessage.payload : ReplyMessage.parse(true, this.imMessage.body);
                    this.type = MessageType.ReplyMessage;
                    break;
                case SMeeting:
                    this.meeting = this.imMessage.payload instanceof com.pelvino.triton.apputils.MeetingInfo ? (com.pelvino.triton.apputils.MeetingInfo) this.imMessage.payload : com.pelvino.triton.apputils.MeetingInfo.parseWithOptions(true, this.imMessage.body);
                    this.type = MessageType.ScheduleMeeting;
                    break;
                case Url: {
                    this.linkMessage = this.imMessage.payload instanceof LinkMessage ? (LinkMessage) this.imMessage.payload : LinkMessage.parseOptional(true, this.imMessage.body);
                    this.highlightedText = this.imMessage.body;
                    this.type = MessageType.Url;
                    break;
                }
                case Unknown:
                    this.highlightedText = "This message not supported in this version - " + this.imMessage.subtype;
                    this.isUnsupported = true;
                    break;
                default:
                    break;
            }
        }

        /**
         * Summary line, cached in highlightedText. Recalled or hidden messages show their text.
         * Otherwise the first present payload decides, in the order below: a forwarded image gives
         * "Image", and a forwarded Msg gives its message, or text when that message is empty.
         */
        public String getSummaryText() {
            String result;
            if (!isRecalled && !isHidden) {
                if (attachment != null) {
                    result = type.getLabel();
                } else if (location != null) {
                    result = "Location shared";
                } else if (contactShare != null) {
                    result = "Contact shared";
                } else if (emoticon != null) {
                    result = emoticon.getEmoji();
                } else if (quote != null) {
                    result = !TextUtils.isEmpty(quote.rmsg) ? quote.rmsg : text;
                } else if (meeting != null) {
                    result = "Scheduled Meeting - " + meeting.title;
                } else if (linkMessage != null) {
                    result = linkMessage.text;
                } else if (forward != null) {
                    MessageType forwardType = forward.type;
                    if (forwardType == MessageType.Msg) {
                        result = TextUtils.isEmpty(forward.msg) ? text : forward.msg;
                    } else if (forwardType != MessageType.Emoticon && forwardType != MessageType.Url) {
                        result = forwardType.getLabel();
                    } else {
                        result = forward.msg;
                    }
                } else if (reply != null) {
                    result = TextUtils.isEmpty(reply.body) ? text : reply.body;
                } else if (imMessage == null) {
                    // Plain text with the app prefix and the unsupported flag shows the notice.
                    // Otherwise an earlier highlight or summary is returned as it is, so later
                    // changes to text do not show until highlightedText is cleared.
                    if (text.startsWith("[" + MainActivity.getAppNameVariant(1) + "_app_") && isUnsupported) {
                        result = "This message not supported in this version";
                    } else {
                        if (!TextUtils.isEmpty(highlightedText)) {
                            return highlightedText;
                        }
                        result = text;
                    }
                } else {
                    // IM messages: None shows the body, known kinds parse their payload and use
                    // ImMessage.getDisplayText, and Unknown shows the notice with the subtype.
                    MessageKind kind = imMessage.kind;
                    if (kind == MessageKind.None) {
                        result = imMessage.body;
                    } else if (kind != MessageKind.Unknown) {
                        applyParsedExtras();
                        result = imMessage.getDisplayText(this);
                    } else {
                        result = "This message not supported in this version - " + imMessage.subtype;
                    }
                }
            } else {
                result = text;
            }
            highlightedText = result;
            return highlightedText;
        }

        /**
         * Returns the type label, or "label - text" with HTML stripped. Requires imMessage and,
         * for its kind, the matching payload field. CopyQuote with rmsg "<b>ok</b>" gives "Quote
         * message - ok", and an empty preview gives just the label.
         */
        public String getPreviewText() {
            String previewText;
            switch (this.imMessage.kind) {
                case Emoticon:
                    previewText = this.emoticon.getEmoji();
                    break;
                case ContactShare:
                    previewText =  this.contactShare.toPlainText();
                    break;
                case LocationShare:
                    previewText = this.location.toShortAddress();
                    break;
                case CopyQuote:
                    previewText = this.quote.rmsg;
                    break;
                case Forward:
                    previewText = this.forward.type == MessageType.Msg ? this.forward.msg : this.forward.type.getLabel();
                    break;
                case Reply:
                    previewText = this.reply.body;
                    break;
                case SMeeting:
                    previewText = this.meeting != null ? "Scheduled Meeting - " + this.meeting.title : "Scheduled Meeting";
                    break;
                case Url:
                    previewText = this.linkMessage.text;
                    break;
                case Unknown:
                    previewText = "This message not supported in this version - " + this.imMessage.subtype;
                    break;
                default:
                    previewText = "";
            }

            if (TextUtils.isEmpty(previewText)) {
                return this.type.getLabel();
            }
            return  this.type.getLabel() + " - " + Html.fromHtml(previewText).toString();
        }

        public boolean isDocShare() {
            return type == MessageType.DocShare;
        }

        /**
         * An incoming message that this user has not read yet.
         */
        public boolean isUnread() {
            return !isMine && status != MessageStatus.Read;
        }

        /**
         * Anything a person wrote, as opposed to info, error and date rows.
         */
        public boolean isChatMessage() {
            return type != MessageType.None && !isNotice();
        }

        /**
         * Delivered to the server at least (sent, delivered, received or read).
         */
        public boolean isSent() {
            return status == MessageStatus.Sent || status == MessageStatus.Delivered || status == MessageStatus.Received || status == MessageStatus.Read;
        }

        /**
         * Messages people write get a read receipt; info rows do not.
         */
        public boolean needsReceipt() {
            return isChatMessage();
        }

        /**
         * Read is the only status that counts.
         */
        public boolean isReceiptSent() {
            return status == MessageStatus.Read;
        }

        /**
         * Images, video and audio only; files and doc shares are excluded.
         */
        public boolean isMediaMessage() {
            return type == MessageType.FtImage || type == MessageType.FtVideo || type == MessageType.FtAudio;
        }

        public boolean isDownloading() {
            return attachment != null && attachment.downloading;
        }

        /**
         * The chat key the SDK files this message under: the group id, else the peer's number.
         */
        public String getThreadId() {
            return isGroup ? groupId : senderNumber;
        }

        /**
         * A sent message goes back to unsent, to be sent again.
         */
        public void resetStatus() {
            status = MessageStatus.None;
        }

        public void logTrace(String caller) {
            Log.d("ChatMessage", caller + " id=" + id + " type=" + type + " status=" + status);
        }

        /**
         * Exact match with the label set through setSource. Null never matches.
         */
        public boolean hasFlag(String group) {
            if (group != null) {
                return this.label.equals(group);
            }
            return false;
        }

        /**
         * The five types that carry an attachment. Search exclusion and the unavailable rules
         * depend on this test.
         */
        public boolean isFileTransfer() {
            switch (type) {
                case FtVideo:
                case FtFile:
                case FtAudio:
                case FtImage:
                case DocShare:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Whether a file can be shown; no attachment gives false. For the full file, uploads other
         * than doc shares count at once, while downloads and doc shares need a complete transfer.
         * For a thumbnail, doc shares always give false, and others need a thumbPath that
         * FileUtils2.isReadableFile accepts.
         */
        public boolean hasRenderableFile(boolean isThumb) {
            if (this.attachment != null) {
                if (!isThumb) {
                    if (this.type != MessageType.DocShare && this.attachment.isUpload) {
                        return true;
                    }

                    return this.attachment.isComplete;
                }

                if (this.type != MessageType.DocShare) {
                    return FileUtils2.isReadableFile(this.attachment.thumbPath);
                }
            }

            return false;
        }

        /**
         * Incoming Info rows count only for groups flagged in AppPrefs.
         */
        public boolean isInfoFromOthers() {
            if (!isMine && type == MessageType.Info) {
                return AppPrefs.getGroupFlag(groupId);
            }

            return false;
        }

        public boolean isNotice() {
            switch (type) {
                case Error:
                case Info:
                    return true;
                default:
                    return false;
            }
        }

        public boolean isQueued() {
            return status == MessageStatus.Queued;
        }

        public boolean isSubmittedForReview() {
            return reviewStatus == MocaSettings.ReviewStatus.Submitted;
        }

        /**
         * Every content type except None, Error and Info.
         */
        public boolean isSendable() {
            switch (type) {
                case Msg:
                case CopyQuote:
                case ReplyMessage:
                case ShareLocation:
                case ShareContact:
                case Emoticon:
                case ScheduleMeeting:
                case Url:
                case FtVideo:
                case FtFile:
                case FtAudio:
                case FtImage:
                case DocShare:
                case ClubbedFt:
                case ForwardMessage:
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public String toString() {
            return "";
        }

        /**
         * Incoming content messages still at Received. ClubbedFt, notices and own messages give
         * false.
         */
        public boolean isReceivedByOther() {
            if (!isMine) {
                switch (type) {
                    case Msg:
                    case CopyQuote:
                    case ReplyMessage:
                    case ShareLocation:
                    case ShareContact:
                    case Emoticon:
                    case ScheduleMeeting:
                    case Url:
                    case FtVideo:
                    case FtFile:
                    case FtAudio:
                    case FtImage:
                    case DocShare:
                    case ForwardMessage:
                        if (status == MessageStatus.Received) {
                            return true;
                        }
                        break;
                    default:
                        break;
                }
            }
            return false;
        }

        /**
         * Fills the caches used to draw and search the bubble. matchesSearch and matchesQuery read
         * searchText, so they can only match on text after this has run.
         */
        public void prepareForDisplay() {
            if (TextUtils.isEmpty(this.senderName)) {
                this.senderName = this.senderNumber;
            }
            this.highlightedName = this.senderName;
            if (!TextUtils.isEmpty(this.text)) {
                this.highlightedText = this.text;
                // searchText is text with HTML stripped. timeText is set only when text is
                // non-empty.
                this.searchText = Html.fromHtml(this.text).toString();
                this.timeText = AppUtils.formatChatTime(this.time, false);
            } else {
                this.timeText = "";
                this.highlightedText = "";
            }

            if (!TextUtils.isEmpty(this.ttl)) {
                this.timeText += " *";
            }

            // A size below 1 counts as unknown and is read from the file on disk.
            if (this.attachment != null && this.attachment.size < 1L) {
                this.attachment.size = FileUtils2.getFileSize(this.attachment.path);
            }

            if (quote != null) {
                // quote.mediaType receives the quoted author's label: "You" for the own user,
                // otherwise the quoted name.
                this.quote.summary = QuoteMessage.formatQuote(this.quote);
                if (!TextUtils.isEmpty(this.quote.uid) && MainActivity.isOwnUser(this.quote.uid)) {
                    this.quote.mediaType = "You";
                } else {
                    this.quote.mediaType = this.quote.uname;
                }
            }

            if (reply != null) {
                // reply.time is in seconds and 0 means unset. The formatted text is stored in
                // ownerId.
                if (reply.time != 0L) {
                    this.reply.ownerId = AppUtils.formatDateTimeFromSeconds(this.reply.time);
                }
                // Own replies show "You", and status replies take the contact's name. Otherwise
                // fromName is used when ownerName is still empty.
                if ((!TextUtils.isEmpty(reply.fromId) && MainActivity.isOwnUser(reply.fromId))
                        || (!TextUtils.isEmpty(reply.fromName) && MainActivity.isOwnUser(reply.fromName))) {
                    this.reply.ownerName = "You";
                } else {
                    if (reply.type == ReplyMessage.ReplyType.MyStatus) {
                        final Contact contact = AppController.getInstance().findContact(this.reply.fromName);
                        if (contact != null) {
                            reply.ownerName = contact.displayName;
                        }
                    }
                    if (TextUtils.isEmpty(reply.ownerName)) {
                        this.reply.ownerName = reply.fromName;
                    }
                }
            }

            if (meeting != null) {
                // The meeting time is shown in GMT, after AppUtils.normalizeToUtc, formatted as
                // dd/MMM/yy HH:mm.
                meeting.timeText = AppUtils.formatCustom("dd/MMM/yy HH:mm", AppUtils.normalizeToUtc(meeting.startTime)) + " GMT";
                // This local meeting is a ChatHelper.MeetingInfo from AppController, distinct from
                // the payload held in this.meeting.
                MeetingInfo meeting = AppController.getInstance().findMeetingById(this.meeting.id);
                if (meeting != null) {
                    // A known meeting becomes Active unless it is still Loading; a Loading one
                    // becomes Expired once its record is more than 60 000 ms old. A meeting
                    // AppController does not know becomes Expired.
                    if (this.meeting.status != com.pelvino.triton.apputils.MeetingInfo.MeetingStatus.Loading) {
                        this.meeting.status = com.pelvino.triton.apputils.MeetingInfo.MeetingStatus.Active;
                    } else if (System.currentTimeMillis() - meeting.createdTime > 60000L) {
                        this.meeting.status = com.pelvino.triton.apputils.MeetingInfo.MeetingStatus.Expired;
                    }
                } else {
                    this.meeting.status = com.pelvino.triton.apputils.MeetingInfo.MeetingStatus.Expired;
                }
            }

            // Link bubbles show plain text, with the time as summary and the sender or "You" as
            // title.
            if (linkMessage != null) {
                this.highlightedText = Html.fromHtml(this.linkMessage.text).toString();
                this.linkMessage.summary = this.timeText;
                this.linkMessage.title = !this.isMine ? this.highlightedName : "You";
            }

            // Text that still looks like a forward gets its forward payload here.
            if (this.forward == null && ForwardMessage.isForwardMessage(this.text)) {
                this.setForward(this.text);
            }
        }

        /**
         * Same checks as matchesSearch, but notices are not excluded, the highlight is always
         * stored, and false is passed as the third highlightMatches argument.
         */
        public boolean matchesQuery(String query) {
            if (query != null && query.trim().length() != 0 && !isHidden && !isRecalled) {
                if (this.isFileTransfer()) {
                    return false;
                }
                if (text != null && searchText.toLowerCase().contains(query)) {
                    this.highlightedText = AppUtils.highlightMatches(this.searchText, query, false);
                    return true;
                }
                if (this.senderNumber != null && this.senderNumber.toLowerCase().startsWith(query)) {
                    return true;
                }
                if (this.senderName != null) {
                    String[] tokens = this.senderName.toLowerCase().split(" ");
                    for (String token : tokens) {
                        if (token.startsWith(query)) {
                            this.highlightedName = AppUtils.highlightMatches(this.senderName, query, false);
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        public void setSource(String label) {
            this.label = label;
        }

        /**
         * The contact's picturePath goes into thumbPath.
         */
        public void applyContact(Contact contact) {
            if (contact != null) {
                this.senderNumber = contact.mobileNo;
                this.senderName = contact.displayName;
                this.photoUri = contact.photoUri;
                this.thumbPath = contact.picturePath;
            }
        }
    }

    private static class TimeOrderComparator implements Comparator<ChatMessage> {
        @Override
        public int compare(ChatMessage a, ChatMessage b) {
            // Compares explicitly instead of subtracting the times: a long difference cast to int
            // could overflow and flip the sign.
            if (a.time < b.time) return -1;
            if (a.time > b.time) return 1;
            return 0;
        }

    }
    /**
     * Same ascending order as TimeOrderComparator.
     */
    private static class TimeComparator implements Comparator<ChatMessage> {
        @Override
        public int compare(ChatMessage left, ChatMessage right) {
            if (left.time > right.time) return 1;
            if (left.time < right.time) return -1;
            return 0;
        }
    }
    /**
     * Newest message first.
     */
    private static class DescendingTimeComparator implements Comparator<ChatMessage> {
        @Override
        public int compare(ChatMessage left, ChatMessage right) {
            if (left.time < right.time) return 1;
            if (left.time > right.time) return -1;
            return 0;
        }
    }
    /**
     * Case-insensitive; both names must be non-null.
     */
    private static class NameComparator implements Comparator<Contact> {
        @Override
        public int compare(Contact left, Contact right) {
            return left.displayName.compareToIgnoreCase(right.displayName);
        }
    }
    /**
     * Newest timestamp first.
     */
    private static class DateDescComparator implements Comparator<NotificationItem> {
        @Override
        public int compare(NotificationItem left, NotificationItem right) {
            if (left.timestamp < right.timestamp) return 1;
            if (left.timestamp > right.timestamp) return -1;
            return 0;
        }
    }

}
