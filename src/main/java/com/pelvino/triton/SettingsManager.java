/*
 * Builds the rows shown on each settings screen from a single in-memory UserSettings object and
 * applies user choices back to it. init() creates the one instance and loads the settings from
 * ".pref.dat", falling back to defaults, so it must run before getInstance() returns anything but
 * null. buildItems picks a screen by the tapped row's key, reading prefs, account state,
 * AppController data and notification settings. buildCustomNotificationItems does the same for
 * per-chat notification options. The setter helpers change the same prefs object in place, and
 * nothing reaches disk until savePrefs() runs; both builders end by removing every row whose key
 * is listed as hidden.
 */
package com.pelvino.triton;

import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvino.triton.ChatHelper.UserSettings;
import com.pelvino.triton.ChatHelper.Contact;
import com.pelvino.triton.ChatHelper.MediaType2;
import com.pelvino.triton.ChatHelper.SettingsItem;
import com.pelvino.triton.ChatHelper.SettingsKey;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.LogUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.tritonsdk.MOCA_DEVICE_INFO;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings.DebugInfo;
import com.pelvino.tritonsdk.MocaSettings.MOCA_NOTIFICATIONS;
import com.pelvino.tritonsdk.MocaSettings.MOCA_PRIVACY_TYPE;
import com.pelvino.tritonsdk.MocaSettings.SpecialDialPlan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SettingsManager {
    // Settings that are filtered out of every generated list.
    private static final List<SettingsKey> hiddenSettings = new ArrayList();
    /**
     * Stays null until init() runs; getInstance() returns this field as is, so callers before init
     * get null.
     */
    private static SettingsManager instance = null;
    /**
     * Set only by loadPrefs and init; once init finishes it is never null, because a failed or
     * empty read is replaced with a fresh UserSettings.
     */
    private UserSettings prefs = null;

    static {
        // Order here is irrelevant: the list is only checked with contains, a linear scan over
        // these fifteen keys.
        hiddenSettings.add(SettingsKey.MyStatusPrivacy);
        hiddenSettings.add(SettingsKey.Notifications_ConversationTones);
        hiddenSettings.add(SettingsKey.Notifications_MsgContactRingtone);
        hiddenSettings.add(SettingsKey.Notifications_MsgPopupNotification);
        hiddenSettings.add(SettingsKey.Notifications_MsgLight);
        hiddenSettings.add(SettingsKey.Notifications_GroupPopupNotification);
        hiddenSettings.add(SettingsKey.Notifications_GroupLight);
        hiddenSettings.add(SettingsKey.Notifications_CallContactRingtone);
        hiddenSettings.add(SettingsKey.Custom_Notifications_MsgLight);
        hiddenSettings.add(SettingsKey.Custom_Notifications_MsgPopupNotification);
        hiddenSettings.add(SettingsKey.CC_EnterIsSend);
        hiddenSettings.add(SettingsKey.DeveloperMode);
        hiddenSettings.add(SettingsKey.DeveloperMode_CallRouteType);
        hiddenSettings.add(SettingsKey.DebugInfo);
        hiddenSettings.add(SettingsKey.Contacts);
    }

    /**
     * Joins the media labels with ", " and then cuts the trailing separator. For two entries with
     * labels A and B the loop builds "A, B, " and the result is "A, B". A one-entry list returns
     * its label directly, and an empty list returns "".
     */
    private String joinMediaNames(List<MediaType2> list) {
        if (list.size() == 1) {
            return list.get(0).getLabel();
        }
        String joined = "";
        for (MediaType2 mt : list) {
            joined = joined + mt.getLabel() + ", ";
        }
        if (joined.endsWith(", ")) {
            return joined.substring(0, joined.length() - 2);
        }
        return joined;
    }

    /**
     * Reads the comma-separated value stored under prefId in global prefs and maps each piece to
     * the first contact whose mobileNo equals it exactly. Pieces with no match are dropped.
     * Repeated pieces add the same contact again. The result keeps the stored order. A missing or
     * empty value gives an empty list. Pieces are not trimmed, so " 123" does not match "123". The
     * cost is the number of names times the number of contacts.
     */
    public static List<Contact> getContactsByNames(String prefId) {
        List<Contact> list = new ArrayList();
        String cfListItem = AppPrefs.getGlobalString(prefId, "");
        if (!TextUtils.isEmpty(cfListItem)) {
            String[] names = cfListItem.split(",");
            // split drops trailing empty strings, so a stored value of only commas, such as ",",
            // gives a zero-length array and skips the contact lookup.
            if (names.length != 0) {
                ArrayList<Contact> chatThreads = AppController.getInstance().getContacts(false);
                for (String name : names) {
                    // Linear search over the contacts; the break ends it at the first match, so
                    // when two contacts share a mobileNo only the earlier one is returned.
                    int j = 0;
                    while (j < chatThreads.size()) {
                        Contact chatThread = chatThreads.get(j);
                        if (name.equals(chatThread.mobileNo)) {
                            list.add(chatThread);
                            break;
                        } else {
                            j++;
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns null until init() has run.
     */
    public static SettingsManager getInstance() {
        return instance;
    }

    /**
     * Only the first call does any work; later calls keep the existing instance and never reload
     * the file.
     */
    public static void init() {
        if (instance == null) {
            instance = new SettingsManager();
            instance.loadPrefs();
            // readObjectFile can leave prefs null, for example when no settings file exists yet,
            // so defaults are used instead.
            if (instance.prefs == null) {
                instance.prefs = new UserSettings();
            }
        }
    }

    /**
     * A one-element list can be a marker for the whole selection: [All_Media] answers true for any
     * type and [No_Media] answers false. Any other list, including an empty one, is a plain
     * membership test, so [] answers false. These markers are the ones setMediaTypes writes.
     */
    public static boolean isMediaSelected(List<MediaType2> list, MediaType2 mediaType) {
        if (list.size() != 1) {
            return list.contains(mediaType);
        }
        MediaType2 currentMediaType = list.get(0);
        if (currentMediaType == MediaType2.All_Media) {
            return true;
        }
        if (currentMediaType == MediaType2.No_Media) {
            return false;
        }
        return list.contains(mediaType);
    }

    /**
     * Private so that the only instance is the one init() creates.
     */
    private SettingsManager() {
    }

    /**
     * The cast throws ClassCastException if the file holds an object of another type.
     */
    private void loadPrefs() {
        this.prefs = (UserSettings) AppPrefs.readObjectFile(".pref.dat");
    }

    /**
     * With a null root this returns the top-level menu. Otherwise the switch on root.key builds
     * that sub-screen. A key with no case returns an empty list at once. notifications is read
     * only by the Notifications case and may be null there, in which case rows that depend on it
     * keep their default summaries.
     */
    public List<SettingsItem> buildItems(SettingsItem root, MOCA_NOTIFICATIONS notifications) {
        SettingsItem row;
        String summaryText;
        List<SettingsItem> items = new ArrayList();
        if (root == null) {
            items.add(SettingsKey.Profile.toItem());
            items.add(SettingsKey.Account.toItem());
            items.add(SettingsKey.General.toItem());
            items.add(SettingsKey.Chats.toItem());
            items.add(SettingsKey.FECC.toItem());
            items.add(SettingsKey.VideoQuality.toItem());
            items.add(SettingsKey.MeetingAndCalendar.toItem());
            // The Location entry is offered only when the account reports location services on.
            if (MainActivity.accountInfo.locationServicesOn) {
                items.add(SettingsKey.Location.toItem());
            }
            items.add(SettingsKey.Notifications.toItem());
            // Added here but removed again by the hidden-settings filter at the end, so it shows
            // only if its key is taken out of hiddenSettings.
            items.add(SettingsKey.MyStatusPrivacy.toItem());
            items.add(SettingsKey.Theme.toItem());
            items.add(SettingsKey.Help.toItem());
            row = SettingsKey.Logout.toItem();
            items.add(row);
        } else {
            boolean locationEnabled;
            switch (root.key) {
                case General:
                    row = SettingsKey.General_BgMode.toItem();
                    row.checkable = true;
                    row.setChecked(this.prefs.general.backgroundMode);
                    items.add(row);
                    row = SettingsKey.General_StartWithChatView.toItem();
                    row.checkable = true;
                    row.setChecked(this.prefs.general.startWithChatView);
                    items.add(row);
                    break;
                case Account:
                    items.add(SettingsKey.Account_Privacy.toItem());
                    row = SettingsKey.Account_ActiveDevices.toItem();
                    // The device count is appended only when there is more than one; with three
                    // devices the title gets " (3)", and with one it stays plain.
                    int size = AppController.getInstance().getDevices().size();
                    if (size > 1) {
                        row.title += " (" + size + ")";
                    }
                    // The summary shows this device's own name, whichever device list entry is
                    // current.
                    row.summary = MainActivity.accountInfo.deviceName;
                    items.add(row);
                    break;
                case Account_ActiveDevices:
                    // One row per device from AppController. The current device is found by name,
                    // not id, so any device whose name equals this device's name is tagged
                    // "[You]".
                    for (MOCA_DEVICE_INFO dev : AppController.getInstance().getDevices()) {
                        SettingsItem dItem = new SettingsItem(SettingsKey.Active_Devices, -1, dev.name);
                        if (dev.name.equals(MainActivity.accountInfo.deviceName)) {
                            dItem.title = String.format("%s [You]", dItem.title);
                        }
                        // The device id rides on the row, since the title alone holds only the
                        // display name.
                        dItem.deviceId = dev.id;
                        dItem.summary = AppUtils.formatChatTime(dev.when, false);
                        items.add(dItem);
                    }
                    break;
                case Account_Privacy:
                    row = SettingsKey.Account_Privacy_Messaging.toItem();
                    row.isHeader = true;
                    items.add(row);
                    row = SettingsKey.Account_Privacy_BlockedContact.toItem();
                    // With blocked contacts the title shows the count, for example 2 gives
                    // "Blocked contacts: 2". With none the row is disabled, so there is nothing to
                    // open.
                    List blockedContacts = CallHelper.getBlockedContacts();
                    if (blockedContacts.size() != 0) {
                        row.title = LanguageManager.formatString("", "Blocked contacts: %s", "" + blockedContacts.size());
                    } else {
                        LanguageManager.getLocalized("", "Blocked contacts: None");
                        row.title = "Blocked contacts: None";
                        row.enabled = false;
                    }
                    LanguageManager.getLocalized("V132", "List of contacts that you have blocked.");
                    row.summary = "List of contacts that you have blocked.";
                    items.add(row);
                    row = SettingsKey.Account_Privacy_ReadReceipts.toItem();
                    row.setChecked(this.prefs.chat.showReadReceipts);
                    items.add(row);
                    row = SettingsKey.Account_Privacy_InfoTurnOffReceipt.toItem();
                    row.markAsInfo();
                    items.add(row);
                    break;
                case CC_SpecialDialPlans:
                    // One row per special dial plan, titled with its dial number. The summary is
                    // ON or OFF from useMobile, followed by " | " and the description when one is
                    // set; useMobile true with description "Office" gives "ON | Office".
                    for (SpecialDialPlan plan : AppController.getInstance().getSpecialDialPlans()) {
                        SettingsItem item = new SettingsItem(SettingsKey.CC_SDP_Plans, -1, plan.dialNumber);
                        if (TextUtils.isEmpty(plan.description)) {
                            item.summary = plan.useMobile ? "ON" : "OFF";
                        } else {
                            StringBuilder stringBuilder = new StringBuilder();
                            if (plan.useMobile) {
                                summaryText = "ON | ";
                            } else {
                                summaryText = "OFF | ";
                            }
                            item.summary = stringBuilder.append(summaryText).append(plan.description).toString();
                        }
                        items.add(item);
                    }
                    break;
                case Chats:
                    row = SettingsKey.CC_ChatSettings.toItem();
                    row.isHeader = true;
                    items.add(row);
                    row = SettingsKey.CC_EnterIsSend.toItem();
                    // setChecked must run before row.checked is read below, because the summary
                    // text is chosen from the checked state.
                    row.setChecked(this.prefs.chat.enterIsSend);
                    if (row.checked) {
                        summaryText = "Enter key will send a message";
                    } else {
                        summaryText = "Enter key will add a new line";
                    }
                    LanguageManager.getLocalized("", summaryText);
                    row.summary = summaryText;
                    items.add(row);
                    row = SettingsKey.CC_EmojiSettings.toItem();
                    LanguageManager.getLocalized("", "Emoji's type, size, clear recents");
                    row.summary = "Emoji's type, size, clear recents";
                    items.add(row);
                    items.add(SettingsKey.CC_MediaAutoDownload.toItem());
                    row = SettingsKey.CC_PreviewOff.toItem();
                    row.setChecked(this.prefs.chat.previewOff);
                    items.add(row);
                    row = SettingsKey.CC_ChatRetry.toItem();
                    row.setChecked(this.prefs.chat.chatRetry);
                    items.add(row);
                    row = SettingsKey.CC_ShowOnGallery.toItem();
                    row.setChecked(this.prefs.chat.showInGallery);
                    items.add(row);
                    row = SettingsKey.CC_CallSettings.toItem();
                    row.isHeader = true;
                    items.add(row);
                    row = SettingsKey.CC_SetBusyOnCallConnect.toItem();
                    row.setChecked(this.prefs.chat.busyOnCallConnect);
                    items.add(row);
                    row = SettingsKey.CC_CallForward.toItem();
                    // The summary comes from UserSettings, which turns the stored forward settings
                    // into text.
                    String text = this.prefs.describeCallForward();
                    LanguageManager.getLocalized("", text);
                    row.summary = text;
                    items.add(row);
                    // Building this screen writes the forward type's label to the global
                    // "cfListItem" value each time, so opening Chats changes stored prefs.
                    text = this.prefs.chat.callForwardType.getLabel();
                    LanguageManager.getLocalized("", text);
                    AppPrefs.putGlobalString("cfListItem", text);
                    // Voicemail settings appear only when the account profile enables voicemail.
                    if (MainActivity.accountInfo.profile.isVoicemailEnabled) {
                        row = SettingsKey.CC_Voicemail.toItem();
                        items.add(row);
                    }
                    // Special dial plans are offered only to accounts with a non-empty extension
                    // id.
                    if (!TextUtils.isEmpty(MainActivity.accountInfo.profile.extnId)) {
                        row = SettingsKey.CC_SpecialDialPlans.toItem();
                        items.add(row);
                    }
                    break;
                case CC_MediaAutoDownload:
                    row = SettingsKey.CC_MD_WhenUsingMobileData.toItem();
                    // Each network type gets its own list, turned into text by joinMediaNames; a
                    // list holding only All_Media shows that single label.
                    row.summary = joinMediaNames(this.prefs.chat.mediaAutoDownload.mobileData);
                    items.add(row);
                    row = SettingsKey.CC_MD_WhenConnectedOnWifi.toItem();
                    row.summary = joinMediaNames(this.prefs.chat.mediaAutoDownload.wifi);
                    items.add(row);
                    row = SettingsKey.CC_MD_WhenRoaming.toItem();
                    row.summary = joinMediaNames(this.prefs.chat.mediaAutoDownload.roaming);
                    items.add(row);
                    row = SettingsKey.CC_MD_NOTE.toItem();
                    row.markAsInfo();
                    items.add(row);
                    break;
                case CC_CallForward:
                    row = SettingsKey.CC_CF_CallForwardOFF.toItem();
                    // forwardType 0, 1 and 2 select off, unconditional and if-not-answered.
                    // checkable gets the same value as checked, so only the selected option is
                    // both checkable and ticked. For forwardType 2 only the third row is set. A
                    // value outside 0 to 2 leaves all three unset.
                    row.checkable = row.checked = this.prefs.forwardType == 0;
                    items.add(row);
                    row = SettingsKey.CC_CF_CallForwardUnconditional.toItem();
                    row.checkable = row.checked = this.prefs.forwardType == 1;
                    items.add(row);
                    row = SettingsKey.CC_CF_CallForwardIfNotAnswered.toItem();
                    row.checkable = row.checked = this.prefs.forwardType == 2;
                    items.add(row);
                    // The target and exclusion rows appear for any positive forwardType, so an
                    // out-of-range value such as 3 still shows them.
                    if (this.prefs.forwardType > 0) {
                        row = SettingsKey.CC_CF_CallForwardTo.toItem();
                        row.summary = TextUtils.isEmpty(this.prefs.forwardNumber) ? "Pick a contact for call forward" : this.prefs.forwardNumber;
                        items.add(row);
                        row = SettingsKey.CC_CF_CallForwardExclusionList.toItem();
                        // Exclusions are shown comma-joined with no spaces, so ["101","102"] gives
                        // "101,102"; an empty list shows the prompt text instead.
                        row.summary = this.prefs.callForwardExclusions.size() == 0
                                ? "Pick participant(s) for exclusion of call forwarding"
                                : TextUtils.join(",", this.prefs.callForwardExclusions);
                        items.add(row);
                    }
                    break;
                case CC_Voicemail:
                    row = SettingsKey.CC_VM_DEPOSIT.toItem();
                    row.checkable = true;
                    row.checked = this.prefs.voicemailDeposit;
                    items.add(row);
                    row = SettingsKey.CC_VM_GREETING.toItem();
                    row.summary = this.prefs.voicemailGreeting;
                    items.add(row);
                    break;
                case CC_EmojiSettings:
                    row = SettingsKey.CC_ES_EmoticonsType.toItem();
                    // As on the Chats screen, the summary is picked after setChecked, from the
                    // resulting checked state.
                    row.setChecked(this.prefs.chat.emoticonsType);
                    if (row.checked) {
                        summaryText = "Sends large emoticons";
                    } else {
                        summaryText = "Sends tiny emoticons";
                    }
                    LanguageManager.getLocalized("", summaryText);
                    row.summary = summaryText;
                    items.add(row);
                    row = SettingsKey.CC_ES_EmoticonsSize.toItem();
                    row.summary = this.prefs.chat.emoticonsSize.getLabel();
                    items.add(row);
                    row = SettingsKey.CC_ES_ClearRecents.toItem();
                    LanguageManager.getLocalized("", "Clear recent emoticons from cache");
                    row.summary = "Clear recent emoticons from cache";
                    items.add(row);
                    break;
                case Location:
                    // When location is off, the other location rows are still listed with their
                    // stored values but are disabled.
                    locationEnabled = this.prefs.location.enabled;
                    row = SettingsKey.Location_Enable_Location_Services.toItem();
                    row.setChecked(locationEnabled);
                    items.add(row);
                    row = SettingsKey.Location_Broadcast_My_location.toItem();
                    row.setChecked(this.prefs.location.broadcast);
                    row.enabled = locationEnabled;
                    items.add(row);
                    row = SettingsKey.Location_Check_My_location.toItem();
                    // The summary is the stored poll value plus a unit, so a value of 30 gives "30
                    // Seconds"; the minimum distance below works the same way in meters.
                    text = this.prefs.location.pollInterval.getValue() + " Seconds";
                    LanguageManager.getLocalized("V414", text);
                    row.summary = text;
                    row.enabled = locationEnabled;
                    items.add(row);
                    row = SettingsKey.Location_Send_Updates_To_My_Contact.toItem();
                    text = this.prefs.location.minDistance.getValue() + " Meters";
                    LanguageManager.getLocalized("V415", text);
                    row.summary = text;
                    row.enabled = locationEnabled;
                    items.add(row);
                    break;
                case Notifications:
                    // This row and the other hidden notification rows are built in full but
                    // removed by the final filter.
                    row = SettingsKey.Notifications_ConversationTones.toItem();
                    row.summary = "Play sounds for incoming and outgoing message";
                    row.setChecked(this.prefs.notifications.conversationTones);
                    items.add(row);
                    row = SettingsKey.Notifications_DND.toItem();
                    row.summary = this.prefs.notifications.dnd.describe();
                    items.add(row);
                    row = SettingsKey.Notifications_PushNotification.toItem();
                    row.setChecked(this.prefs.notifications.pushNotification);
                    items.add(row);
                    row = SettingsKey.Notifications_PlayToneWhenPlayingMedia.toItem();
                    row.setChecked(this.prefs.notifications.playToneWhenPlayingMedia);
                    items.add(row);
                    row = SettingsKey.Notifications_MsgNotifications.toItem();
                    row.isHeader = true;
                    items.add(row);
                    row = SettingsKey.Notifications_MsgNotificationTone.toItem();
                    // With no notification settings or no message tone path, the default-tone text
                    // is shown. A custom path is shown in full, and the row is ticked and made not
                    // checkable.
                    if (notifications == null || TextUtils.isEmpty(notifications.getImFilePath())) {
                        row.summary = "Default ringtone(Opener)";
                    } else {
                        row.summary = "Ringtone : " + notifications.getImFilePath();
                        row.setChecked(true);
                        row.checkable = false;
                    }
                    items.add(row);
                    row = SettingsKey.Notifications_MsgContactRingtone.toItem();
                    row.summary = "No longer available. Set custom notifications by tapping the name at the top of a chat";
                    row.setChecked(false);
                    items.add(row);
                    row = SettingsKey.Notifications_MsgVibrate.toItem();
                    // When notifications is null, this and the popup and light rows keep whatever
                    // summary toItem gave them.
                    if (notifications != null) {
                        row.summary = "" + notifications.getImVibrateLevel().getDisplay();
                    }
                    items.add(row);
                    row = SettingsKey.Notifications_MsgPopupNotification.toItem();
                    if (notifications != null) {
                        row.summary = "" + notifications.getImPopup().getDisplay();
                    }
                    items.add(row);
                    row = SettingsKey.Notifications_MsgLight.toItem();
                    if (notifications != null) {
                        row.summary = "" + notifications.getImColor().getDisplay();
                    }
                    items.add(row);
                    row = SettingsKey.Notifications_CallNotifications.toItem();
                    row.isHeader = true;
                    items.add(row);
                    row = SettingsKey.Notifications_CallRingtone.toItem();
                    if (notifications == null || TextUtils.isEmpty(notifications.getCallFilePath())) {
                        // The summary shows the base name
                        // of the system default ringtone's path.
                        Uri selectedUri = RingtoneManager.getActualDefaultRingtoneUri(MainActivity.getInstance().getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
                        row.summary = "(Default) - " + FileUtils2.getFileName(FileUtils2.getPath(MainActivity.getInstance(), selectedUri));
                    } else {
                        row.summary = "Ringtone : " + notifications.getCallFilePath();
                        row.setChecked(true);
                        row.checkable = false;
                    }
                    items.add(row);
                    row = SettingsKey.Notifications_CallContactRingtone.toItem();
                    row.summary = "No longer available. Set cusom notifications by tapping the name at the top of a chat";
                    row.setChecked(false);
                    items.add(row);
                    row = SettingsKey.Notifications_CallVibrate.toItem();
                    if (notifications != null) {
                        row.summary = "" + notifications.getCallVibrateLevel().getDisplay();
                    }
                    items.add(row);
                    break;
                case Help:
                    // Help rows are built with createItem(false) rather than toItem(); only
                    // Contact Us gets a summary.
                    items.add(SettingsKey.Help_About.createItem(false));
                    items.add(SettingsKey.Help_FAQ.createItem(false));
                    items.add(SettingsKey.Help_SystemStatus.createItem(false));
                    items.add(SettingsKey.Help_Terms.createItem(false));
                    row = SettingsKey.Help_ContactUs.createItem(false);
                    row.summary = "Questions? Need help?";
                    items.add(row);
                    break;
                case FECC:
                    row = SettingsKey.FECC_Allow_Zoom.toItem();
                    // Same radio pattern as call forwarding: feccMode 1, 2 and 3 select one row
                    // each, and any other value selects none.
                    row.checkable = row.checked = this.prefs.feccMode == 1;
                    items.add(row);
                    row = SettingsKey.FECC_DoNot_Allow_Zoom.toItem();
                    row.checkable = row.checked = this.prefs.feccMode == 2;
                    items.add(row);
                    row = SettingsKey.FECC_Aways_Ask.toItem();
                    row.checkable = row.checked = this.prefs.feccMode == 3;
                    items.add(row);
                    break;
                case MeetingAndCalendar:
                    row = SettingsKey.MC_Insert_Events.toItem();
                    row.isHeader = true;
                    items.add(row);
                    row = SettingsKey.MC_Only_Outgoing_Meetings.toItem();
                    row.checkable = true;
                    row.checked = this.prefs.onlyOutgoingMeetings;
                    items.add(row);
                    row = SettingsKey.MC_Only_Incoming_Meetings.toItem();
                    row.checkable = true;
                    row.checked = this.prefs.onlyIncomingMeetings;
                    items.add(row);
                    row = SettingsKey.MC_AppReminders.toItem();
                    row.isHeader = true;
                    items.add(row);
                    row = SettingsKey.MC_Reminder_OnTime.toItem();
                    row.checkable = true;
                    row.checked = this.prefs.reminderOnTime;
                    items.add(row);
                    row = SettingsKey.MC_Reminder_Before_15Min.toItem();
                    row.checkable = true;
                    row.checked = this.prefs.reminderBefore15Min;
                    items.add(row);
                    break;
                case VideoQuality:
                    row = SettingsKey.VideoQuality_480p_StandardDef.toItem();
                    // Each quality row asks UserSettings whether its own key is the stored
                    // quality, so at most the stored one is ticked and checkable.
                    row.checkable = row.checked = this.prefs.isVideoQuality(row.key);
                    items.add(row);
                    row = SettingsKey.VideoQuality_240p_LowDef.toItem();
                    row.checkable = row.checked = this.prefs.isVideoQuality(row.key);
                    items.add(row);
                    row = SettingsKey.VideoQuality_120p_LowDef.toItem();
                    row.checkable = row.checked = this.prefs.isVideoQuality(row.key);
                    items.add(row);
                    break;
                case DeveloperMode:
                    // DeveloperMode_CallRouteType is in hiddenSettings, so only the dummy location
                    // and priority user rows survive the filter.
                    items.add(SettingsKey.DeveloperMode_CallRouteType.toItem());
                    items.add(SettingsKey.DeveloperMode_DummyGeoLocation.toItem());
                    row = SettingsKey.DeveloperMode_SetPriorityUser.toItem();
                    row.checkable = true;
                    row.checked = this.prefs.developer.priorityUser;
                    items.add(row);
                    break;
                case DebugInfo:
                    // A new map holding the listener's entries in its iteration order. Known keys
                    // are removed from this map below so they are not listed again by the generic
                    // loop, and the listener's own map is not changed.
                    Map<String, DebugInfo> debugInfos = new LinkedHashMap(TritonMocaListener.debugInfos);
                    if (debugInfos.size() != 0) {
                        DebugInfo debugInfo;
                        // Known entries are listed in this fixed order whatever order they arrived
                        // in. Each title is prefixed with the entry's time in the hh:mm:ss
                        // pattern.
                        debugInfo = debugInfos.remove("transport");
                        if (debugInfo != null) {
                            row = new SettingsItem(SettingsKey.DebugInfo_Transport, -1, "Transport");
                            row.title = AppUtils.formatCustom("hh:mm:ss", debugInfo.when) + " " + row.title;
                            row.summary = debugInfo.value;
                            items.add(row);
                        }
                        debugInfo = debugInfos.remove("gwinfo");
                        if (debugInfo != null) {
                            row = new SettingsItem(SettingsKey.DebugInfo_Gateway, -1, "Gateway Info");
                            row.title = AppUtils.formatCustom("hh:mm:ss", debugInfo.when) + " " + row.title;
                            // The gateway summary depends on the live connection state: the stored
                            // value is shown only while connected.
                            row.summary = TritonMocaListener.getInstance().isConnected() ? "Connected IP : " + debugInfo.value : "Not connected";
                            items.add(row);
                        }
                        debugInfo = debugInfos.remove("turndetails");
                        if (debugInfo != null) {
                            row = new SettingsItem(SettingsKey.DebugInfo_TurnInfo, -1, "Turn Info");
                            row.title = AppUtils.formatCustom("hh:mm:ss", debugInfo.when) + " " + row.title;
                            row.summary = debugInfo.value;
                            items.add(row);
                        }
                        debugInfo = debugInfos.remove("Http_LOGIN");
                        if (debugInfo != null) {
                            row = new SettingsItem(SettingsKey.DebugInfo_TurnInfo, -1, "REST/WebServer Info");
                            row.title = AppUtils.formatCustom("hh:mm:ss", debugInfo.when) + " " + row.title;
                            row.summary = debugInfo.value;
                            items.add(row);
                        }
                        debugInfo = debugInfos.remove("checkuser");
                        if (debugInfo != null) {
                            row = new SettingsItem(SettingsKey.DebugInfo_CheckUser, -1, "CheckUser");
                            row.title = AppUtils.formatCustom("hh:mm:ss", debugInfo.when) + " " + row.title;
                            row.summary = debugInfo.value;
                            items.add(row);
                        }
                        debugInfo = debugInfos.remove("callinfo");
                        if (debugInfo != null) {
                            row = new SettingsItem(SettingsKey.DebugInfo_CallInfo, -1, "Call Info");
                            row.title = AppUtils.formatCustom("hh:mm:ss", debugInfo.when) + " " + row.title;
                            row.summary = debugInfo.value;
                            items.add(row);
                        }
                        debugInfo = debugInfos.remove("confinfo");
                        if (debugInfo != null) {
                            row = new SettingsItem(SettingsKey.DebugInfo_ConfInfo, -1, "Conf Info");
                            row.title = AppUtils.formatCustom("hh:mm:ss", debugInfo.when) + " " + row.title;
                            row.summary = debugInfo.value;
                            items.add(row);
                        }
                        debugInfo = debugInfos.remove("videodropped");
                        if (debugInfo != null) {
                            row = new SettingsItem(SettingsKey.DebugInfo_VideoDropped, -1, "Video Dropped Info");
                            row.title = AppUtils.formatCustom("hh:mm:ss", debugInfo.when) + " " + row.title;
                            row.summary = debugInfo.value;
                            items.add(row);
                        }
                        debugInfo = debugInfos.remove("audiodropped");
                        if (debugInfo != null) {
                            row = new SettingsItem(SettingsKey.DebugInfo_AudioDropped, -1, "Audio Dropped Info");
                            row.title = AppUtils.formatCustom("hh:mm:ss", debugInfo.when) + " " + row.title;
                            row.summary = debugInfo.value;
                            items.add(row);
                        }
                        // Any remaining entries are listed as generic rows.
                        for (String key : debugInfos.keySet()) {
                            row = new SettingsItem(SettingsKey.DebugInfo_Row, -1, "Info");
                            DebugInfo di = debugInfos.get(key);
                            if (di != null) {
                                // Leftover entries whose type contains "callinfo" or "confinfo"
                                // get those titles. Any other entry is titled "Info", with its
                                // type on the first summary line and its value on the next.
                                if (di.type.contains("callinfo")) {
                                    row.title = AppUtils.formatCustom("hh:mm:ss", di.when) + " Call Info";
                                    row.summary = di.value;
                                } else if (di.type.contains("confinfo")) {
                                    row.title = AppUtils.formatCustom("hh:mm:ss", di.when) + " Conf Info";
                                    row.summary = di.value;
                                } else {
                                    row.title = AppUtils.formatCustom("hh:mm:ss", di.when).concat(" " + row.title);
                                    row.summary = di.type + "\n" + di.value;
                                }
                                // extra is appended straight after the value with no separator.
                                if (!TextUtils.isEmpty(di.extra)) {
                                    row.summary = row.summary + di.extra;
                                }
                                items.add(row);
                            }
                        }
                    }
                    break;
                default:
                    // Returning here skips the hidden-settings filter, which does not matter
                    // because the list is still empty.
                    return items;
            }
        }
        // Walking from the end means a removal only shifts entries that have already been checked,
        // so no row is skipped.
        for (int i = items.size() - 1; i >= 0; i--) {
            SettingsItem settingsItem = items.get(i);
            if (hiddenSettings.contains(settingsItem.key)) {
                items.remove(settingsItem);
            }
        }
        return items;
    }

    /**
     * notifications must not be null; it is read on every path. Its customization flag sets the
     * enabled state of every tone, vibrate, popup and light row, while the master switch and
     * headers stay enabled. Contact notifications leave out the call section.
     */
    public List<SettingsItem> buildCustomNotificationItems(MOCA_NOTIFICATIONS notifications, boolean isContactNotification) {
        List<SettingsItem> items = new ArrayList();
        SettingsItem item = SettingsKey.Custom_Notifications.toItem();
        item.setChecked(notifications.isCustomizationOn());
        items.add(item);
        item = SettingsKey.Custom_Notifications_MsgNotifications.toItem();
        item.isHeader = true;
        items.add(item);
        item = SettingsKey.Custom_Notifications_MsgNotificationTone.toItem();
        if (TextUtils.isEmpty(notifications.getImFilePath())) {
            item.summary = "Default ringtone(Opener)";
        } else {
            // The message tone shows the full stored path, while the call tone below shows only
            // the file name.
            item.summary = "Basic Tone: " + notifications.getImFilePath();
            item.setChecked(true);
            item.checkable = false;
        }
        item.enabled = notifications.isCustomizationOn();
        items.add(item);
        item = SettingsKey.Custom_Notifications_MsgVibrate.toItem();
        item.summary = "" + notifications.getImVibrateLevel().getDisplay();
        item.enabled = notifications.isCustomizationOn();
        items.add(item);
        item = SettingsKey.Custom_Notifications_MsgPopupNotification.toItem();
        item.summary = "" + notifications.getImPopup().getDisplay();
        item.enabled = notifications.isCustomizationOn();
        items.add(item);
        item = SettingsKey.Custom_Notifications_MsgLight.toItem();
        item.summary = "" + notifications.getImColor().getDisplay();
        item.enabled = notifications.isCustomizationOn();
        items.add(item);
        // The call section is built only when the settings are not for a single contact.
        if (!isContactNotification) {
            item = SettingsKey.Custom_Notifications_CallNotifications.toItem();
            item.isHeader = true;
            items.add(item);
            item = SettingsKey.Custom_Notifications_CallRingtone.toItem();
            if (TextUtils.isEmpty(notifications.getCallFilePath())) {
                Uri selectedUri = RingtoneManager.getActualDefaultRingtoneUri(MainActivity.getInstance().getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
                item.summary = "(Default) - " + FileUtils2.getFileName(FileUtils2.getPath(MainActivity.getInstance(), selectedUri));
            } else {
                item.summary = "Basic Tone: " + FileUtils2.getFileName(notifications.getCallFilePath());
                item.setChecked(true);
                item.checkable = false;
            }
            item.enabled = notifications.isCustomizationOn();
            items.add(item);
            item = SettingsKey.Custom_Notifications_CallVibrate.toItem();
            item.summary = "" + notifications.getCallVibrateLevel().getDisplay();
            item.enabled = notifications.isCustomizationOn();
            items.add(item);
        }
        // The same backward hidden-settings filter as in buildItems; here it removes the custom
        // light and popup rows.
        for (int i = items.size() - 1; i >= 0; i--) {
            SettingsItem settingsItem = items.get(i);
            if (hiddenSettings.contains(settingsItem.key)) {
                items.remove(settingsItem);
            }
        }
        return items;
    }

    /**
     * Returns the field itself, so changes made by callers are seen by later builds and written by
     * savePrefs.
     */
    public UserSettings getPrefs() {
        return this.prefs;
    }

    /**
     * Only a change to the Notifications key does anything: it has the notification settings
     * update themselves. Every other key is ignored here.
     */
    public void onItemChanged(SettingsItem item) {
        if (item.key == SettingsKey.Notifications) {
            this.prefs.notifications.update();
        }
    }

    /**
     * Writes the whole settings object to the file loadPrefs reads; changes made through the
     * setters are lost unless this runs.
     */
    public void savePrefs() {
        AppPrefs.writeObjectFile(".pref.dat", this.prefs);
    }

    /**
     * Rebuilds types in place from the checkbox states. Exactly zero or exactly four ticks store
     * the single marker No_Media or All_Media that isMediaSelected understands. Otherwise box i
     * maps to MediaType2.values()[i], so the boxes must follow the enum's declaration order.
     * Example: {true,false,true,false} gives two ticks and stores values()[0] and values()[2].
     */
    public void setMediaTypes(List<MediaType2> types, boolean[] checked) {
        int selected = 0;
        for (boolean isChecked : checked) {
            if (isChecked) {
                selected++;
            }
        }
        types.clear();
        // With more than four boxes and all ticked, the count is not 4, so the loop below stores
        // each type one by one instead of a marker.
        if (selected == 0 || selected == 4) {
            types.add(selected == 0 ? MediaType2.No_Media : MediaType2.All_Media);
            return;
        }
        MediaType2[] mTypes = MediaType2.values();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                types.add(mTypes[i]);
            }
        }
    }

    /**
     * For the forward target only the first entry is used; an empty list throws
     * IndexOutOfBoundsException. For exclusions the old list is replaced by the new one in order.
     * Only one leading 'c' is removed, so "c1234" becomes "1234" and "cc5" becomes "c5". An empty
     * string entry throws on charAt(0). The method always returns true.
     */
    public boolean setCallForwardTargets(SettingsKey reason, List<String> checkedList) {
        String userName;
        int j;
        if (reason == SettingsKey.CC_CF_CallForwardTo) {
            userName = checkedList.get(0);
            // Entries may carry a leading 'c' marker that is not part of the user name.
            if (userName.charAt(0) == 'c') {
                userName = userName.substring(1);
            }
            this.prefs.forwardNumber = userName;
        } else {
            this.prefs.callForwardExclusions.clear();
            for (j = 0; j < checkedList.size(); j++) {
                userName = checkedList.get(j);
                if (userName.charAt(0) == 'c') {
                    userName = userName.substring(1);
                }
                this.prefs.callForwardExclusions.add(userName);
            }
        }
        return true;
    }

    public void updatePrivacy(MOCA_PRIVACY_TYPE type, List<Contact> selected) {
        // With no selected contacts nothing happens, unless the type is MY_CONTACTS, which needs
        // no list.
        if (selected != null && selected.size() != 0 || type == MOCA_PRIVACY_TYPE.MY_CONTACTS) {
            int i;
            List<String> senders = new ArrayList();
            if (selected != null && selected.size() != 0) {
                StringBuilder joinedNames = new StringBuilder();
                for (i = 0; i < selected.size(); i++) {
                    String userName = selected.get(i).mobileNo;
                    senders.add(userName);
                    // Commas go only between names, so mobile numbers "101" and "102" give
                    // "101,102", the format getContactsByNames parses.
                    if (joinedNames.length() != 0) {
                        joinedNames.append(",");
                    }
                    joinedNames.append(userName);
                }
                // ONLY_SELECTED_CONTACTS fills its own list in ChatHelper; every other type
                // overwrites the shared otherPrivacyContacts list.
                if (type == MOCA_PRIVACY_TYPE.ONLY_SELECTED_CONTACTS) {
                    ChatHelper.onlySelectedContacts = senders;
                } else {
                    ChatHelper.otherPrivacyContacts = senders;
                }
                // The selection is stored under the type's enum name, so each privacy type keeps
                // its own saved contact list.
                AppPrefs.putGlobalString(type.name(), joinedNames.toString());
            }
            // MY_CONTACTS sends a null list; other types get here only with a non-empty selection.
            // The toast shows only when the SDK returns OK, so a failure gives no message.
            if (Moca.instance().updateMyStatusPrivacy(type, type == MOCA_PRIVACY_TYPE.MY_CONTACTS ? null : senders) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                LanguageManager.getLocalized("", "Updated privacy");
                ToastHelper.showToastWithDuration("Updated privacy", -1);
            }
        }
    }
}
