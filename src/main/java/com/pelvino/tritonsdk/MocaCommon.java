/*
 * Shared types for the SDK: state enums, small value holders, and enums that map constants to text
 * tags. ServerCommand ties each command to a tag, and parseCommand picks the first command whose
 * bracketed tag appears in an XML string. MediaEventType turns a numeric ordinal into an event and
 * an event into a short statistics key. UserProfile holds one account's state. Its constructor
 * builds the helper objects and then calls reset, which returns most fields to their defaults.
 * applyUrls derives the service URLs from a server map, and the login-time methods keep first and
 * last login times in PrefsStore, keyed by user id.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MocaCommon {
	public enum RegistrationState {
		NotRegister,
		Registered,
		LoggedIn,
		UnRegister
	}
	
	protected enum ConferenceEvent {
		Join,
		Move,
		Notify,
		NotifyAll,
		RequestGrant,
		RequestRevoke,
		AcceptGrant,
		AcceptRevoke,
		RejectGrant,
		RejectRevoke,
		End,
	};
	
	/**
	 * Holds two mutable public strings with no checks, so either one may be null if the caller
	 * passes null.
	 */
	protected static class StringPair {
		public String first, second;
		
		public StringPair(String first, String second) {
			this.first  = first;
			this.second = second;
		}
		
		
		@Override
		public String toString() {
			return "";
		}
	}
	
	protected enum LoginPhase {
		
		Idle,
		
		Registering,
		LoggingIn,
		LoggedIn,
		  
		GetAllOrSyncContactsGetUrl,
		GetAllOrSyncContactsGetResponse,
		GetAllOrSyncContactsGetParsing,
		GetAllOrSyncContactsCompleted,
		GetOnlyContactsGetUrl,
		GetOnlyContactsGetResponse,  
		GetOnlyContactsGetParsing,
		GetOnlyContactsReqCheckUser,
		GetOnlyContactsReqCheckUserCompleted,
		GetOnlyContactsDirectReqCheckUser,
		GetOnlyContactsDirectReqCheckUserCompleted,
		
		AllCompleted
	};
	
	
	/**
	 * Tracks one outstanding request. reset stamps startedAt with the current time and clears
	 * done, and markDone sets done. The deadline is kept apart and changes only through
	 * setDeadline.
	 */
	protected static class RequestState {
		String  peer     = "";
		int     code     = 0;
		int     attempts = 0; 
		/**
		 * Stays -1 until the first reset stamps it with System.currentTimeMillis().
		 */
		long    startedAt = -1L;
    	/**
    	 * Static, so one value is shared by every RequestState, and changing it affects all of
    	 * them at once.
    	 */
    	public static int timeoutMs = 5000;
		
		String  reason      = "";
		String  detail      = "";
		
		boolean done        = false;
		
		public void markDone(){
			done = true;
		}
		
		public void setDeadline(long val){
			deadline = val;
		}
		
		/**
		 * Starts at -2, and reset does not touch it, so a deadline set before a reset survives the
		 * reset.
		 */
		private long deadline = -2L;
		
		/**
		 * Overwrites all five given fields as passed, null included, and then restamps startedAt.
		 * attempts is stored as given and is not counted up here.
		 */
		public void reset(String peer, int code, int attempts, String reason, String detail){
			
			this.peer     = peer;
			this.code     = code;
			this.attempts = attempts; 
			this.reason   = reason;
			this.detail   = detail;
			
			startedAt = System.currentTimeMillis();
			done = false;
		}
		
		public long getDeadline() {
			return deadline;
		}
		
		
		@Override
		public String toString() {
			return "";
		}
	}
	
	/**
	 * Captures one request to send. createdAt is stamped once, in the constructor. The headers map
	 * is stored by reference, so later changes the caller makes to that map show through here.
	 */
	protected static class PendingRequest {
		protected int     retries   = 0;
		protected boolean secure    = false;
		protected ServerCommand type = ServerCommand.NONE;
		protected long createdAt    = 0L;
		protected String target     = "";
		protected HashMap<String, String> headers = null;
		
		protected PendingRequest(int retries, ServerCommand type, boolean secure, String target, HashMap<String, String> headers){
			this.retries   = retries;
			this.type       = type;
			this.secure     = secure;
			this.target     = target;
			this.headers    = headers;
			createdAt  = System.currentTimeMillis();
		}
	}

	/**
	 * Immutable once built: all six ints are final and are set only by the constructor.
	 */
	protected static class Geometry {
		final int samplingRate;
		final int sampleSize;
		final int numberOfChannels;
		final int audioSource;
		final int audioFormat;
		final int flag;
		
		public Geometry(int samplingRate, int sampleSize, int numberOfChannels, int audioSource, int audioFormat, int flag){
			this.samplingRate = samplingRate;
			this.sampleSize = sampleSize;
			this.numberOfChannels = numberOfChannels;
			this.audioSource = audioSource;
			this.audioFormat = audioFormat;
			this.flag = flag;
		}
	}
	
	/**
	 * Plain holder whose fields stay at Java defaults, false and null, until something assigns
	 * them.
	 */
	protected static class ContactRecord {
		boolean selected;
		String  name;
		String  title;
		String  url;
		String  subtitle;
		
		@Override
		public String toString() {
			return "";
		}
	}
	
	/**
	 * Maps each command to the tag that identifies it in XML. Declaration order matters, because
	 * parseCommand scans in that order and returns the first hit.
	 */
	protected enum ServerCommand {
		/**
		 * parseCommand starts its scan at index 1, so NONE's tag is never searched and NONE comes
		 * back only as the no-match result. If NONE moved, the loop would skip whichever command
		 * took index 0.
		 */
		NONE                       ("none"), // must have index 0
		SERVER_INFO				   ("serverinfo"),
		CERTS                      ("certs"),
		CERT_VERIFY_STATUS         ("certverifystatus"),
		REGISTER                   ("register"),
		UNREGISTER                 ("unregister"),
		SET_DEVICE_TOKEN		   ("setdevicetoken"),
		DELETE_DEVICE_TOKEN        ("deletedevicetoken"),
		PROVISIONAL_DETAILS        ("provisionaldetails"),
		SUBSCRIBE                  ("subscribe"),
		WEB_ACCESS                 ("webaccess"),
		QR_CODE                    ("qrcode"),
		PRIVACY                    ("privacy"),
		CF_SETTINGS				   ("cfsettings"),
		
		CHECK_USER				   ("checkuser"),
		GET_MY_DISPLAY_NAME        ("getmydisplayname"),
		UPDATE                     ("update"), 
		SELF_CUSTOM_MESSAGE        ("selfcustommessage"), 
		INVITE_FRIEND              ("invitefriend"),
		
		ADD_CONTACT                ("addcontact"),
		UPDATE_CONTACT             ("updatecontact"),
		DELETE_CONTACT             ("deletecontact"),
		GET_CONTACTS               ("getcontacts"),
		BLOCK_CONTACT              ("blockcontact"), 
		UNBLOCK_CONTACT            ("unblockcontact"),
		SYNC_CONTACTS              ("synccontacts"),
		GET_ALL_CONTACTS           ("getallcontacts"),
		GET_PRESENCE_CONTACT       ("getpresencecontact"),
		GET_PRESENCE_CONTACTS      ("getcontactspresence"), 
		CONTACT_CLIENT_INFO		   ("contactclientinfo"),
		
		LOCATION                   ("location"), 
		GET_CONTACTS_LOCATION      ("getcontactslocation"), 
		
		GET_ALL_RECORDINGS	       ("getallrecordings"),
		CALL_LOG				   ("calllog"),
		CALL_LOGS				   ("calllogs"),
		
		CREATE_GROUP               ("creategroup"),
		DELETE_GROUP               ("deletegroup"),
		DELETE_CONTACT_FROM_GROUP  ("deletecontactfromgroup"),
		CHANGE_GROUP_ROLE          ("changegrouprole"),
		EXIT_FROM_GROUP            ("exitfromgroup"),
		RENAME_GROUP               ("renamegroup"),
		GET_GROUPS                 ("getgroups"),
		GROUPS                     ("groups"),
		DISABLE_GROUP              ("disablegroup"),
		ENABLE_GROUP               ("enablegroup"),
		
		PROFILE_PICTURE            ("profilepicture"),
		GET_CUSTOM_PICTURE 	       ("getcustompicture"),
		GET_GROUP_PICTURE          ("getgrouppicture"),
		
		/**
		 * The closing bracket keeps these apart from the tags above: "<getcustompicture_OLD>" does
		 * not contain "<getcustompicture>", so neither pair matches the other.
		 */
		GET_CUSTOM_PICTURE_OLD     ("getcustompicture_OLD"),
		GET_GROUP_PICTURE_OLD      ("getgrouppicture_OLD"),
		
		DELETE_CUSTOM_PICTURE      ("deletecustompicture"),
		DELETE_GROUP_PICTURE       ("deletegrouppicture"),
		
		PRESENCE                   ("presence"),
		MYSTATUS                   ("mystatus"),
		CONTACT_STATUS             ("contactstatus"),
		LIKE_MYSTATUS_MESSAGE      ("likemystatusmessage"),
		GET_MYSTATUS_LIKEDISLIKE_DETAILS("getmystatuslikedislikedetails"),
		UPDATE_VIEW_FOR_MYSTATUS   ("updateviewformystatus"),
		GET_MYSTATUS_VIEWED_TS	   ("getmystatusviewedts"),
		DELETE_MYSTATUS_MESSAGE    ("deletemystatusmessage"),
		MYSTATUS_PRIVACY           ("mystatusprivacy"),
		
		GET_IMS                    ("ims"),
		IM                         ("im"),
		DELETE_IM                  ("deleteim"),
		DELETE_IM_BY_CONTACT       ("deleteimbycontact"),
		GROUP_IM                   ("groupim"),
		GROUP_IMS                  ("groupims"),
		MULTIPLE_GROUP_IMS				  ("multiplegroupims"),
		
		IM_READ                    ("imread"),
		GROUP_IM_READ              ("groupimread"),
		
		MEDIA_READ  		        ("mediaread"),
		GROUP_MEDIA_READ           ("groupmediaread"),
		
		FILE_READ			       ("fileread"),
		GROUP_FILE_READ			   ("groupfileread"),
		
		IM_TYPING_STATUS           ("imtypingstatus"),
		GROUP_IM_TYPING_STATUS     ("groupimtypingstatus"),
		
		SET_IM_AS_FAVOURITE        ("setimasfavourite"),
		REMOVE_IM_AS_FAVOURITE     ("removeimasfavourite"),
		LIKE_MESSAGE   			   ("likemessage"),
		GET_LIKE_DISLIKE_DETAILS   ("getlikedislikedetails"),
		IM_EDIT				       ("imedit"),
		REVIEW                     ("review"),
		RECALL_IM				   ("recallim"),
		
		
		WBIM                       ("wbim"),
		GROUP_WBIM				   ("groupwbim"),
		NOTIFY                     ("notify"),
		GET_KEY_FOR_MEDIA          ("getkeyformedia"),
		MEDIA                      ("media"),
		GROUP_MEDIA                ("groupmedia"),
		
		CALL                       ("call"),
		FECC                       ("fecc"),
		
		CREATE_CONFERENCE          ("createconference"),
		JOIN_CONF                  ("joinconf"),
		JOIN_SCHEDULED_CONF        ("joinscheduledconf"),
		CONF_INVITE                ("confinvite"),
		CONFERENCE                 ("conference"),
		PARTICIPANT                ("participant"),
		REMOVE_PARTY               ("removeparty"),
		END_CONF                   ("endconf"),
		LEAVE_CONF                 ("leaveconf"),
		HANDLE_EVENT               ("handleevent"),
		
		MCU_RESPONSE               ("mcuresponse"),
		MCU_GENERIC				   ("mcugeneric"),
		
		RELAY                      ("relay"),
		
		MUTE                       ("mute"),
		UNMUTE                     ("unmute"),
		MUTE_GROUP                 ("mutegroup"),
		UNMUTE_GROUP               ("unmutegroup"),
		
		GENERIC                    ("generic"),
		
		RECORDING				   ("recording"),
		LICENSE                    ("license"),
 
		GET_GATEWAY                ("getgateway"),
 
		TRANSPORT                  ("transport"),
		NETWORK_CONNECTED          ("networkconnected"),
		NETWORK_DISCONNECTED	   ("networkdisconnected"),
		
		TURN_DETAILS		   	   ("turndetails"),
		
		SERVER_NOTIFY              ("servernotify"),
		SERVER_LIVE_NOTIFY_DISABLED_USER ("disableduser"),
		SERVER_LIVE_NOTIFY_ENABLED_USER ("enableduser"),
		SERVER_LIVE_NOTIFY_DELETE_USER ("deleteduser"),
		SERVER_LIVE_NOTIFY_ADDED_USER  ("addeduser"),
		SERVER_LIVE_NOTIFY_VOICEMAIL_ENABLED ("voicemailenabled"),
		SERVER_LIVE_NOTIFY_VOICEMAIL_DISABLED ("voicemaildisabled"),
		SERVER_LIVE_NOTIFY_ATTACH_EXTENSION ("attachextension"),
		SERVER_LIVE_NOTIFY_DETACH_EXTENSION ("detachextension"),
		SERVER_LIVE_NOTIFY_ATTACH_DID       ("attachdid"),
		SERVER_LIVE_NOTIFY_DETACH_DID       ("detachdid"),
		SERVER_LIVE_NOTIFY_SPECIAL_DIALIN_ADDED("specialdialinadded"),
		SERVER_LIVE_NOTIFY_SPECIAL_DIALIN_DELETED("specialdialindeleted"),
		SERVER_LIVE_NOTIFY_RECORDING_ENABLED("recordingenabled"),
		SERVER_LIVE_NOTIFY_RECORDING_DISABLED("recordingdisabled"),
		SERVER_LIVE_NOTIFY_LOCATION_ENABLED("locationenabled"),
		SERVER_LIVE_NOTIFY_LOCATION_DISABLED("locationdisabled"),
		
		HTTP_RESPONSE_PARSER	              ("addeduser"),
		UI_NOTIFY                         ("uinotify");
		
		
		private final String tag;
		
		private ServerCommand(String tag) {
			this.tag = tag;
		}
		
		/**
		 * Returns the first command, in declaration order, whose tag appears in xml wrapped in
		 * angle brackets. If none matches, including for an empty xml, it returns NONE. A null xml
		 * throws. The brackets keep "<im>" from matching inside "<groupim>". When two constants
		 * share a tag, such as "addeduser", the earlier one always wins, so the later one is never
		 * returned.
		 */
		static public ServerCommand parseCommand(String xml) {
			ServerCommand result = ServerCommand.NONE;
			ServerCommand[] values = ServerCommand.values();
			
			for (int index = 1; index < values.length; index += 1) {
				String token = "<" + values[index].getTag() + ">";
				
				if (true == xml.contains(token)) {
					result = values[index];
					break; // for
				}
			}
			
			return result;
		}
		
		//-------------------------------------------------------------------------------
		// accessor(s)
		//-------------------------------------------------------------------------------
		public String getTag() {
			return this.tag;
		}
	}
	
	/**
	 * State of one account: identity, presence, server URLs, flags and timestamps, plus helper
	 * objects that live as long as the profile does.
	 */
	protected static class UserProfile {
		public String userId;	
		public String displayName;
		public String email;
		public String avatarUrl;
		public String status;
		public String nickname;
		protected String callerId;
		public MOCA_USER_PRESENCE presence;	
		protected String baseUrl;
		protected String restBaseUrl;
		public String region;
		public RegistrationState registration;
		private LoginPhase phase = LoginPhase.Idle;
		protected String locationServiceUrl;
		protected String wbUrl;
		protected String staticMapUrl;
		protected String downloadUrl;
		public boolean loggedIn;
		public boolean online;
		protected boolean notifyEnabled;
		protected boolean soundEnabled;
		
		
		protected String mood;
		protected List<Pair<String, String>> attributes;
		protected List<MOCA_DEVICE_INFO> devices;
		
		protected int unreadCount;
		
		/**
		 * -1 marks a time not yet recorded, and reset puts each of these five fields back to -1.
		 */
		protected long lastPing = -1L;
		protected long lastRefresh = -1L;
		private long lastLogin = -1L;
		
		protected long lastCheck = -1L;
		protected long lastSync = -1L;
		
		protected String authToken;
		protected String sessionId;
		
		protected MocaSettings.MOCA_PRIVACY privacy;
		
		protected MocaSettings.GuestClient guest;
		
		public boolean busy;
		protected boolean ready;
		protected boolean ready2;
		
		/**
		 * Created once in the constructor; reset clears it in place rather than replacing it.
		 */
		protected CertificateValidator store;
		
		public boolean muted;
		public boolean hidden;
		public boolean verified;
		protected boolean offlineImEnabled;
		protected boolean groupReadLocalOnly;
		
		public MocaSettings.UserStats stats;
		
		/**
		 * The lists and helper objects are created before reset runs, because reset calls clear or
		 * reset on devices, store, guest and stats and would throw if any of them were null.
		 */
		public UserProfile() {
			this.attributes = new ArrayList<Pair<String, String>>();
			
			this.devices = new ArrayList<MOCA_DEVICE_INFO>();
			this.privacy = new MocaSettings.MOCA_PRIVACY();
			this.guest = new MocaSettings.GuestClient();
			
			this.store = new CertificateValidator();
			
			this.stats = new MocaSettings.UserStats();
			
			this.reset();
		}
		
		/**
		 * Linear scan that returns the first device whose id equals target. It returns null when
		 * the list is empty or nothing matches, and a null target matches nothing because
		 * equals(null) is false.
		 */
		protected MOCA_DEVICE_INFO findDevice(String target) {
			MOCA_DEVICE_INFO result = null;
			
			if (this.devices.size() != 0) {
				for (MOCA_DEVICE_INFO item : this.devices) {
					if (true == item.id.equals(target)) {
						result = item;
						break; // for
					}
				} //for-each
			} // NOT-0
			
			return result;
		}
		
		/**
		 * Returns the identity, URL, presence, flag and timestamp fields to their defaults and
		 * empties devices. It leaves attributes, downloadUrl, authToken, sessionId, unreadCount,
		 * offlineImEnabled, groupReadLocalOnly, spinInSec and loginCheck as they were, so a cached
		 * first-login result survives a reset.
		 */
		public void reset() {
			this.userId        = "";	
			this.displayName   = "";
			this.email         = "";
			this.avatarUrl     = "";
			this.status        = "";
			this.nickname      = "";
			this.callerId      = "";
		    this.staticMapUrl  = "";
			this.wbUrl         = "";
			this.locationServiceUrl = "";
			this.restBaseUrl        = "";
			this.baseUrl            = "";
			this.presence      = MOCA_USER_PRESENCE.Offline;	
			this.region        = "";
			this.registration  = RegistrationState.NotRegister;
			this.phase         = LoginPhase.Idle;
			this.loggedIn      = false;
			this.busy          = false;
			this.online        = false;
			// Notifications and sound default to on, while the other boolean flags default to
			// false.
			this.notifyEnabled = true;
			this.soundEnabled  = true;
			this.ready         = false;
			this.lastPing      = -1L;
			this.lastRefresh   = -1L;
			this.lastLogin     = -1L;
			this.lastSync      = -1L;
			this.lastCheck     = -1L;
			this.devices.clear();
			// Unlike guest, store and stats, privacy is replaced rather than reset, so a reference
			// taken before the reset still points to the old object.
			this.privacy       = new MocaSettings.MOCA_PRIVACY();
			this.ready2        = false;
			
			this.muted         = false;
			this.hidden        = false;
			this.verified      = false;
			
			this.store.reset();
			this.guest.reset();
			
			this.mood = "";
			
			this.stats.reset();
		}
		
		private long spinInSec = 0L;
		
		public void setSpinInSec(long spinIn) {
			this.spinInSec = spinIn;
		}
		
		
		/**
		 * Cache for isFirstLogin: -1 means not yet known and 1 means first login; no other value
		 * is stored here.
		 */
		private int loginCheck = -1;
		
		/**
		 * Acts only while the attributes list of MocaImpl.account, not this object's own list, is
		 * empty. In that case it records loginTm as lastLogin and hands it to UserTable as the
		 * contact-sync time for that account's user id.
		 */
		public void recordLogin(String userId, long loginTm) {
			if(MocaImpl.account.attributes.size()== 0){
			
				this.lastLogin = loginTm;
				
				UserTable.getInstance().setLastContactsSyncTime(MocaImpl.account.getUserId(),loginTm);
			}
		}
		
		/**
		 * Chooses between two layouts of the server map. When MocaImpl.rest2Enabled is set and
		 * baseresturl is non-empty, it takes baseurl and baseresturl directly and builds the
		 * service URLs by appending script names to restBaseUrl. Otherwise it takes mapurl, wburl
		 * and staticmapurl as given and derives the base URLs from wburl.
		 */
		protected void applyUrls(HashMap<String, String> map) {
			if (true == MocaImpl.rest2Enabled && false == TextUtils.isEmpty(map.get("baseresturl"))) {
				this.baseUrl = map.get("baseurl");
				this.restBaseUrl = map.get("baseresturl");
				this.locationServiceUrl = this.restBaseUrl + "LocationService.php";
				this.wbUrl = this.restBaseUrl + "MocaWB.php";
				// Ends in a query parameter, so callers append the file name directly.
				this.downloadUrl = this.restBaseUrl + "downloadfile.php?filename=";
				this.staticMapUrl = this.restBaseUrl + "ShareLocation.php";
			} 
			else {
				this.locationServiceUrl = map.get("mapurl");
				this.wbUrl = map.get("wburl");
				this.staticMapUrl = map.get("staticmapurl");
				
				// This branch needs wburl in the map, since indexOf is called on it. Example:
				// wburl "H/rest/W" gives index 1, so baseUrl is "H" and restBaseUrl is "H/rest/",
				// because 6 is the length of "/rest/".
				int index = this.wbUrl.indexOf("/rest/");
				
				// Without "/rest/", baseUrl, restBaseUrl and downloadUrl keep their earlier
				// values.
				if (-1 != index) {
					this.baseUrl = this.wbUrl.substring(0, index);
					this.restBaseUrl = this.wbUrl.substring(0, index + 6);
					this.downloadUrl = this.restBaseUrl + "downloadfile.php?filename=";
				}
			}
		}//applyUrls
		
		/**
		 * Going offline also forces presence to Offline; going online leaves presence as it was.
		 */
		public void setOnline(boolean flag) {
			this.online = flag;
			
			if (false == flag) {
				this.presence = MOCA_USER_PRESENCE.Offline;
			} // NOT-ONLINE
		}
		
		public void normalizeStatus() {
			// Treats the literal text null, in any letter case, the same as a missing value.
			if (this.status == null || this.status.equalsIgnoreCase("null")) {
				this.status = "";	
			}
		}
		
		/**
		 * Sets both times to one value, so lastLogin and lastSync agree afterwards.
		 */
		public void markSynced(long timeMs) {
			this.lastLogin = timeMs;
			this.lastSync  = timeMs;
		}
		
		public String getUserId() {
			return this.userId;
		}
		
		/**
		 * Returns the text after the first '@', so "name@domain" gives "domain"; without an '@' it
		 * returns "". A null userId throws.
		 */
		public String getDomain() {
			String result = "";
			
			int position = this.userId.indexOf("@");
			
			if (position != -1) {
				result = this.userId.substring(position + 1);
			}
			
			return result;
		}
		
		/**
		 * Compares the stored first and last login times for this user. With first 500 and last
		 * 500, or with no first time stored, it returns true and caches 1. With first 500 and last
		 * 900 it returns false but leaves loginCheck at -1, so a later call reads the store again.
		 */
		public boolean isFirstLogin() {
			if (-1 == this.loginCheck) {
				// Each key joins a fixed prefix with the user id, matching the keys
				// recordLoginTime writes for a non-guest user.
				long loginAt = PrefsStore.getLong("lstlgnat" + this.getUserId(), -1L);
				long loginAtFirst = PrefsStore.getLong("fstlgnat" + this.getUserId(), -1L);
				
				if ((loginAtFirst <= 0) || (loginAtFirst == loginAt)) {
					this.loginCheck = 1;
				}
			} // NOT-CHECKED
			
			return (1 == this.loginCheck);
		}
		
		/**
		 * Returns the larger of the per-user first-login time and the value stored under flgnat,
		 * so the result is -1 when neither is present.
		 */
		public long getFirstLoginAt() {
			String target = this.getUserId();
			long result = PrefsStore.getLong("fstlgnat" + target, -1L);
			
			long loginAt = PrefsStore.readLong(false, "flgnat", -1L);
			
			PrefsStore.readString(false, "scdbver", "-2");
			
			return Math.max(loginAt, result);
		}
		
		/**
		 * True only when the profile is online and neither transportFailed nor networkFailed is
		 * set in MocaImpl.featureFlags.
		 */
		public boolean isAvailable() {
			return MocaImpl.featureFlags.transportFailed == false && MocaImpl.featureFlags.networkFailed == false && this.online;
		}
		
		public long getLastLogin() {
			return this.lastLogin;
		}
		
		public long getLastSync() {
			return this.lastSync;
		}
		
		/**
		 * In guest mode the keys get an empty suffix instead of the user id. The first-login time
		 * is written only while none is stored, and the last-login time on every call. For a user,
		 * a first call at 500 stores both as 500, which isFirstLogin reads as a first login, and a
		 * later call at 900 raises only the last time.
		 */
		public void recordLoginTime() {
			String target = this.getUserId();
			
			if (true == this.guest.isOn) {
				target = "";
			} // ON-GUEST
			
			long now = System.currentTimeMillis();
			PrefsStore.getLong("lstlgnat" + target, -1L);
			long first = PrefsStore.getLong("fstlgnat" + target, -1L);
			
			if (-1 == first) {
				PrefsStore.putLong("fstlgnat" + target, now);
			}
			PrefsStore.putLong("lstlgnat" + target, now);
		}
		
		//---------------------------------------------------------------------------------------------------------------------------------------------------------
		// overrides
		//---------------------------------------------------------------------------------------------------------------------------------------------------------
		@Override
		public String toString() {
			return "";
		}
	}//UserProfile
	
	/**
	 * Events are looked up by ordinal in fromIndex because the codes repeat, with many sharing
	 * "dm", "audio" or "video". Reordering or inserting constants therefore changes which number
	 * maps to which event.
	 */
	protected enum MediaEventType {
		
		NO_EVENT_NTFY("no"),
		DM_PLAY_STARTED("dm"),
		DM_PLAY_FINISHED("dm"),
		DM_PLAY_STOPPED("dm"),
		DM_PAUSED("dm"),
		DM_PLAY_RESUMED("dm"),
		DM_PLAY_FAILED("dm"),
		DM_BUFFERING_STARTED("dm"),
		DM_BUFFERING_FINISHED("dm"),
		DM_INTERNETRADIO_TITLE("dm"),
		DM_INTERNETRADIO_STREAMDETAILS("dm"),
		DM_INVALID_URL("dm"),
		DM_MAX_STATION_REACHED("dm"),
		DM_STREAMSIZE_OBTAINED("dm"),
		
		DM_CUSTOMTONE_ENDED("dm"),
		DM_CUSTOMTONE_FAILED("dm"),
		
		AUDIO_MEDIA_NOKA("audio"),
		AUDIO_MEDIA_PKTLOSS_LOW("audio"),
		AUDIO_MEDIA_PKTLOSS_MED("audio"),
		AUDIO_MEDIA_PKTLOSS_HIGH("audio"),
		AUDIO_MEDIA_RECOVERED_LOW("audio"),
		AUDIO_MEDIA_RECOVERED_MED("audio"),
		AUDIO_MEDIA_RECOVERED_HIGH("audio"),
		AUDIO_MEDIA_PKTAVG_HIGH("audio"),
		AUDIO_MEDIA_PKTAVG_MED("audio"),
		AUDIO_MEDIA_PKTAVG_LOW("audio"),
		AUDIO_NOMICFRAMES("audio"),
		VIDEO_RECREATE_CHANNEL("video"),
		VIDEO_MEDIA_NOKA("video"),
		VIDEO_MEDIA_PKTLOSS_LOW("video"),
		VIDEO_MEDIA_PKTLOSS_MED("video"),
		VIDEO_MEDIA_PKTLOSS_HIGH("video"),
		VIDEO_MEDIA_RECOVERED_LOW("video"),
		VIDEO_MEDIA_RECOVERED_MED("video"),
		VIDEO_MEDIA_RECOVERED_HIGH("video"),
		VIDEO_MEDIA_PKTAVG_HIGH("video"),
		VIDEO_MEDIA_PKTAVG_MED("video"),
		VIDEO_MEDIA_PKTAVG_LOW("video"),
		VIDEO_MEDIA_IFRAME_REQUEST("video"),
		VIDEO_MEDIA_PKTLOSS_VIDEO_PAUSE("video"),
		VIDEO_MEDIA_RECOVERED_VIDEO_RESUME("video"),
		VIDEO_MEDIA_RECOVERED_HIGH_LOW_RESOLUTION("video"),
		VIDEO_MEDIA_RECOVERED_MED_LOW_RESOLUTION("video"),
		VIDEO_MEDIA_RECOVERED_LOW_LOW_RESOLUTION("video"),
		
		VIDEO_REQUEST_IFRAME("videoiframe"),
		APPSHARE_REQUEST_IFRAME("appsahreiframe"),
		
		UNKNOWN_EVENT_NTFY("unknown");
		
		private final String code;
		
		private MediaEventType(String code) {
			this.code = code;
		}
		
		//---------------------------------------------------------------------------------------------------------------------------------------------------------
		// accessor(s)
		//---------------------------------------------------------------------------------------------------------------------------------------------------------
		public String getCode() {
			return this.code;
		}
		
		/**
		 * "0" gives NO_EVENT_NTFY and "1" gives DM_PLAY_STARTED. A parsed -1 leaves
		 * UNKNOWN_EVENT_NTFY. Any other index outside the array throws inside the try and is
		 * swallowed, so it also yields UNKNOWN_EVENT_NTFY.
		 */
		public static MediaEventType fromIndex(String value) {
			MediaEventType result = UNKNOWN_EVENT_NTFY;
			
			try {
				int token = StringUtils.parseInt(value, -1); // fail-safe
				
				if (token != -1) {
					result = MediaEventType.values()[token];
				} // VALID
			}
			catch (Exception cause) {
				// ignore
			}
			
			return result;
		}
		
		/**
		 * Audio and video events of the same kind share one key, so the key alone does not tell
		 * audio from video. Events without a case give "Unknown", and a null argument throws, as
		 * any switch on a null enum does.
		 */
		public static String toStatKey(MediaEventType eventType) {
			String result = "Unknown";
			
			switch (eventType) {
				case AUDIO_MEDIA_PKTLOSS_LOW:
				case VIDEO_MEDIA_PKTLOSS_LOW: {
					result = "rl";
				}
				break;
				
				case AUDIO_MEDIA_PKTLOSS_MED:
				case VIDEO_MEDIA_PKTLOSS_MED: {
					result = "rm";
				}
				break;
				
				case AUDIO_MEDIA_PKTLOSS_HIGH:
				case VIDEO_MEDIA_PKTLOSS_HIGH: {
					result = "rh";
				}
				break;
				
				case AUDIO_MEDIA_RECOVERED_LOW:
				case VIDEO_MEDIA_RECOVERED_LOW: {
					result = "gl";
				}
				break;
				
				case AUDIO_MEDIA_RECOVERED_MED:
				case VIDEO_MEDIA_RECOVERED_MED: {
					result = "gm";
				}
				break;
			
				case AUDIO_MEDIA_RECOVERED_HIGH:
				case VIDEO_MEDIA_RECOVERED_HIGH: {
					result = "gh";
				}
				break;
			
				case AUDIO_MEDIA_PKTAVG_LOW:
				case VIDEO_MEDIA_PKTAVG_LOW: {
					result = "yl";
				}
				break;
			
				case AUDIO_MEDIA_PKTAVG_MED:
				case VIDEO_MEDIA_PKTAVG_MED: {
					result = "ym";
				}
				break;
			
				case AUDIO_MEDIA_PKTAVG_HIGH:
				case VIDEO_MEDIA_PKTAVG_HIGH: {
					result = "yh";
				}
				break;
			
				case AUDIO_MEDIA_NOKA:
				case VIDEO_MEDIA_NOKA: {
					result = "nd";
				}
				break;
				
				case VIDEO_MEDIA_PKTLOSS_VIDEO_PAUSE: {
					result = "videopause";
				}
				break;
				
				case VIDEO_MEDIA_RECOVERED_VIDEO_RESUME: {
					result = "videoresume";
				}
				break;
				
				case VIDEO_MEDIA_RECOVERED_HIGH_LOW_RESOLUTION: {
					result = "lowresh";
				}
				break;
				
				case VIDEO_MEDIA_RECOVERED_MED_LOW_RESOLUTION: {
					result = "lowresm";
				}
				break;
				
				case VIDEO_MEDIA_RECOVERED_LOW_LOW_RESOLUTION: {
					result = "lowresl";
				}
				break;
				
				default: {
					result = "Unknown";
				}
				break;
			}//switch
			
			return result;
		}
	}//enum - MediaEventType
	
	protected enum ContentKind {
		None,
		
		Picture,
		Audio,
		Video,
		File,
		DocShare,
		CustomPicture,
		MyStatus,
		VmGreeting
	}// ContentKind
	
	protected enum MessageStatus {
		None,
		
		Init,
		
		Alert,
		Active,
		Complete,
		
		Sent,
		Received,
		
		Failed
	}//MessageStatus 
	
	
	//-----------------------------------------------------------------------------------------------------------------------------------------
	// MessageType
	//-----------------------------------------------------------------------------------------------------------------------------------------	
	public enum MessageType {
        
        /**
         * fromLabel returns this constant only for the exact label "unknown"; any other unmatched
         * label gives None.
         */
        Unknown("unknown", "Version not supported"), // for versions we do not support
		
		None("none", "Message"),
		LocationShare("location share", "Location shared"),
		CopyQuote("copy quote", "Quote message"),
        Forward("forward", "Forwarded Message"),
		Reply("reply", "Quote message"),
		Emoticon("emoji", "Emoticon"),
		Sticker("sticker", "Sticker"),
		ContactShare("contact share", "Contact shared");
		
		private final String label;
		private final String description;
		
		//---------------------------------------------------------------------------------------------------------------------------------------------------------
		//Constructor
		//---------------------------------------------------------------------------------------------------------------------------------------------------------
		private MessageType(String label, String description) {
			this.label = label;
			this.description = description;
		}
		
		//---------------------------------------------------------------------------------------------------------------------------------------------------------
		// fromLabel
		//---------------------------------------------------------------------------------------------------------------------------------------------------------
		public static MocaCommon.MessageType fromLabel(String target) {
			MocaCommon.MessageType result = MocaCommon.MessageType.None;
			
			for (MocaCommon.MessageType item : MocaCommon.MessageType.values()) {
				if (true == item.label.equals(target)) {
					result = item;
					break;
				}
			}
			
			return result;
		}
	}// MessageType
	
	//-----------------------------------------------------------------------------------------------------------------------------------------
	// MessageContent
	//-----------------------------------------------------------------------------------------------------------------------------------------
	protected static class MessageContent {
		public String text;
		public int level = 0;
		public MessageType type = MessageType.None;
		public String extra = "";
	}
	
	protected enum ShareEvent {
		FileShareSend,
		DocShareSend,
		
		Join,
		Request,
		RequestAccept,
		RequestReject,
		RequestRevoke,
		
		AcceptRevoke,
		RejectRevoke,
		
		MoveSlide,
		End
	};//ShareEvent
}
