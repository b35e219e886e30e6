/*
 * Shows the app's settings in one ListView whose rows come from SettingsManager. The rows are the
 * root list, the category on top of the static navigation stack, or one of several single-purpose
 * lists chosen by setData: per-contact or per-group notifications, location, status privacy,
 * registered devices or emoji. Taps go through onItemClick. Toggles and pickers in
 * handleItemAction change the shared UserSettings or the MOCA_NOTIFICATIONS object and set
 * settingsChanged. refreshSettingsList then rebuilds the rows, first pushing pending changes to
 * the Moca SDK through saveNotificationsIfChanged. Option dialogs, tone and audio pickers, the
 * recorder, the theme picker, the language dialog and device dialogs all report back through the
 * same setters. A static instance lets other code ask whether Settings is visible and request a
 * refresh.
 */
package com.pelvino.triton;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.pelvino.triton.dialog.AudioRecorderDialog;
import com.pelvino.triton.dialog.RecordInfo;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.LanguageRegistry;
import com.pelvino.triton.apputils.LocationState;
import com.pelvino.triton.apputils.MessageHelper;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.StringUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.filecache.FilePickerDialog;
import com.pelvino.triton.theme.ColorPickerDialogFragment;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.triton.emoji.Helper.SmileyUtils;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView settingsList;

    /**
     * Dialog for a tapped device row. showDeviceOptions will not open a second one while this one
     * is showing, and onPause dismisses it and clears the reference.
     */
    private AlertDialog deviceOptionsDialog = null;
    /**
     * File picker for notification tones. pickTone closes any open picker before doing anything
     * else, and onStop closes it, so at most one picker is held at a time.
     */
    private FilePickerDialog tonePicker;
    /**
     * Theme color picker. showThemePicker dismisses and drops any previous one, and onStop closes
     * it by calling showThemePicker(false).
     */
    private ColorPickerDialogFragment themeDialog;
    /**
     * Recorder for a custom voicemail greeting. startRecording calls stopRecording first, so an
     * older recorder is dismissed before a new one opens.
     */
    private AudioRecorderDialog recordDialog;
    /**
     * Shared by every instance and kept across fragment recreation, so the submenu depth survives
     * leaving and reopening the screen. The last element is the open category, and an empty stack
     * means the root list. Only onItemClick pushes, handleBack pops, and a successful language
     * change clears it.
     */
    private static final List<ChatHelper.SettingsItem> navigationStack = new ArrayList<ChatHelper.SettingsItem>();
    /**
     * Notification object that the notification rows edit in place. setData fills it with
     * per-group or per-contact settings for a Contact and with the global settings for other
     * non-map data. It is left untouched for HashMap data, so it stays null on a fresh fragment in
     * those modes. saveNotificationsIfChanged sends it to Moca.
     */
    private MocaSettings.MOCA_NOTIFICATIONS notificationSettings;
    /**
     * Set only by setData. refreshSettingsList and onItemClick test this flag ahead of the
     * location, privacy, devices and emoji flags.
     */
    private boolean isContactNotifications = false;
    /**
     * Set, together with the next three flags, from the "type" entry of a HashMap passed to
     * setData. Because each compares the same string, at most one of the four is true after that
     * call.
     */
    private boolean isLocationSettings = false;
    private boolean isPrivacySettings = false;
    private boolean isRegisteredDevices = false;
    private boolean isEmojiSettings = false;
    /**
     * Contact or group whose notifications are shown. refreshSettingsList reads its isGroup field
     * in contact mode, so setData must have been called with a Contact first.
     */
    private ChatHelper.Contact contactNotificationTarget = null;
    /**
     * Index of the last tapped row, or -1 before any tap. It is recorded even for disabled rows,
     * and handleBack uses it to find a row that is still in edit mode.
     */
    private int selectedPosition = -1;
    /**
     * Main-thread handler used only to post the delayed back press after a theme is applied.
     */
    private final Handler handler = new Handler();
    private Dialog languageDialog = null;
    /**
     * Dirty flag for notification and location changes. saveNotificationsIfChanged clears it
     * before saving, so one batch of changes is pushed once per refresh or back step.
     */
    private boolean settingsChanged = false;
    /**
     * Remembers whether the options menu was last refreshed for the Notifications or
     * CC_CallForward list. refreshOptionsMenu is then called only when entering or leaving those
     * lists, not on every rebuild.
     */
    private boolean notificationsHeaderShown = false;
    private SettingsAdapter settingsAdapter = null;
    /**
     * Key of the list now on screen. It is None for the root, contact, location and privacy lists.
     * It is static so isShowingCategory can read it without an instance, which is why that method
     * also checks visibility.
     */
    private static ChatHelper.SettingsKey currentCategory = ChatHelper.SettingsKey.None;
    /**
     * Rows most recently built by refreshSettingsList. onItemClick and handleBack index into it by
     * list position, so it must match what the adapter shows.
     */
    private List<ChatHelper.SettingsItem> currentItems = null;
    /**
     * Single slot shared by the option, media auto-download and confirm dialogs. Opening one
     * overwrites the reference, and dismissDialog in onStop closes whichever was stored last.
     */
    private Dialog dialog = null;
    /**
     * Most recently attached fragment, set in onAttach and used by the static query and refresh
     * helpers below.
     */
    private static SettingsFragment instance = null;

    /**
     * Describes the confirm dialog built by showConfirmDialog. Its kind tells onConfirmPositive
     * which action to run.
     */
    private RecordInfo confirmDialogInfo = null;

    /**
     * contentType is the key under which the list scroll state is saved and restored. Its ordinal
     * is also passed to the toasts shown here.
     */
    public SettingsFragment() {
        contentType = ChatHelper.ScreenType.Settings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.settings_fragment, container, false);
        settingsList = view.findViewById(R.id.settingsfLvContacts);
        // Tints the list background with the theme accent when the view is created. The color is
        // not reapplied on later theme changes made while the view exists.
        settingsList.setBackgroundColor(MainActivity.getThemeColorAccent());

        return view;
    }

    /**
     * Must run before the first refreshSettingsList to pick the mode. Example: a Contact with
     * isGroup true loads getNotificationsByGroupId(groupId). A map {"type":"location"} sets
     * isLocationSettings and clears the other three map flags. Null or any other object loads the
     * global notifications.
     */
    public void setData(Object data) {
        MocaSettings.MOCA_NOTIFICATIONS notifications;
        if (data instanceof ChatHelper.Contact) {
            isContactNotifications = true;
            contactNotificationTarget = (ChatHelper.Contact) data;
            notifications = contactNotificationTarget.isGroup
                    ? Moca.instance().getNotificationsByGroupId(contactNotificationTarget.groupId)
                    : Moca.instance().getNotificationsByContactNo(contactNotificationTarget.mobileNo);
        } else {
            if (data instanceof HashMap) {
                // The cast needs the "type" value to be a String; another type throws
                // ClassCastException. A missing key leaves every mode flag as it was.
                String type = (String) ((HashMap) data).get("type");
                if (type != null) {
                    isLocationSettings = type.equals("location");
                    isPrivacySettings = type.equals("privacy");
                    isRegisteredDevices = type.equals("regdevices");
                    isEmojiSettings = type.equals("emoji");
                }
                // Returning here skips the assignment below, so map-driven modes keep whatever
                // notificationSettings already held.
                return;
            }
            notifications = Moca.instance().getNotifications();
        }
        notificationSettings = notifications;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Resetting is not done here. The menu item only builds a kind-1001 confirm request with
        // Reset and Cancel buttons, and onConfirmPositive does the work when Reset is tapped.
        if(item.getItemId() == R.id.action_reset_notification_settings) {
            LanguageManager.getLocalized("W255", "Reset all notification settings, including custom notification settings for your chats?");
            confirmDialogInfo = new RecordInfo(1001, null,
                    "Reset all notification settings, including custom notification settings for your chats?");
            LanguageManager.getLocalized("", "Reset");
            LanguageManager.getLocalized("V50", "Cancel");
            confirmDialogInfo.setDetails("Reset", "Cancel");

            showConfirmDialog();

            return true;
        } else if(item.getItemId() == R.id.action_schedule_meeting_create) {
            String callForward;
            ChatHelper.UserSettings settings = SettingsManager.getInstance().getPrefs();

            // Maps the stored forward type to the SDK's mode string: 1 gives "cfu", 2 gives
            // "cfna", 3 gives "cfb", and any other value, 0 included, gives "off". Example: after
            // tapping the if-not-answered row, forwardType is 2 and "cfna" is sent.
            switch(settings.forwardType) {

                case 1 :
                    callForward = "cfu";
                    break;
                case 2 :
                    callForward = "cfna";
                    break;
                case 3 :
                    callForward = "cfb";
                    break;
                default :
                    callForward = "off";
            }

            // Each excluded number becomes a map key with an empty value, so duplicate exclusions
            // collapse into one entry.
            Map<String, String> userData =
                    new HashMap<String, String>();
            for(String user : settings.callForwardExclusions) {
                userData.put(user, "");
            }

            // Starts from the failure text and switches to the success text only when the SDK
            // returns MOCA_STATUS_OK. A toast is shown either way.
            String msg = "Unable to process. Try again later";
            if(Moca.instance().updateCallForward(callForward, settings.forwardNumber, userData) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                msg = "Setting saved";
                LanguageManager.getLocalized("", msg);
            } else {
                LanguageManager.getLocalized("W107", msg);
            }

            ToastHelper.showToastWithDuration(msg, contentType.ordinal());

        }
        // The reset branch returns true, but the call-forward branch falls through and also
        // reaches the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Prefs are saved first so toggles made since the last save persist even if the fragment
        // is not resumed again.
        SettingsManager.getInstance().savePrefs();

        dismissDeviceOptionsDialog();
        // Saves the list scroll position under contentType before super.onPause.
        // refreshSettingsList restores it on the next rebuild.
        AppController.getInstance().saveState(contentType, settingsList.onSaveInstanceState());

        super.onPause();
        AppUtils.dismissDialog();
        dismissLanguageDialog();

        AppController.getInstance().dismissSecurityDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume rebuilds the rows, so changes made on other screens, such as the block list
        // or the contact picker, show up on return.
        refreshSettingsList();
    }

    /**
     * Single rebuild path for the screen. It flushes pending changes, picks the rows for the
     * current mode or stack top, sets the title, updates the options menu when entering or leaving
     * a notification list, and restores the saved scroll position.
     */
    public void refreshSettingsList() {
        // The adapter and click listener are created lazily on the first refresh and then reused,
        // so later calls only swap the rows.
        if (settingsAdapter == null){
            settingsAdapter = new SettingsAdapter(getActivity());
            settingsList.setAdapter(settingsAdapter);
            settingsList.setOnItemClickListener(this);
        }

        // Flushing first means each toggle that set settingsChanged and then called this method is
        // saved and pushed at once, before the rows are rebuilt from the new values.
        saveNotificationsIfChanged();
        List<ChatHelper.SettingsItem> items = null;
        // Reset on every rebuild. Only the devices, emoji and stack branches below set a category,
        // so the other modes report None.
        currentCategory = ChatHelper.SettingsKey.None;
        String title = "";
        if(isContactNotifications) {
            title = "Notifications";
            LanguageManager.getLocalized("V36", title);
            // Custom notification rows are built from the loaded notification object and depend on
            // whether the target is a group.
            items = SettingsManager.getInstance().
                    buildCustomNotificationItems(notificationSettings, contactNotificationTarget.isGroup);
            currentItems = items;
        } else if(isLocationSettings) {
            title = "Location Settings";
            LanguageManager.getLocalized("V213", title);
            items = SettingsManager.getInstance().
                    buildItems(ChatHelper.SettingsKey.Location.toItem(), null);
            currentItems = items;
        } else if(isPrivacySettings) {
            title = "My status privacy";
            LanguageManager.getLocalized("V213", title);
            items = SettingsManager.getInstance().
                    buildItems(ChatHelper.SettingsKey.MyStatusPrivacy.toItem(), null);
            currentItems = items;
        } else if(isRegisteredDevices) {
            title = "Active registered devices";
            LanguageManager.getLocalized("", title);
            // Setting the category here lets isShowingCategory(Account_ActiveDevices) report true
            // while the standalone device list is open.
            currentCategory = ChatHelper.SettingsKey.Account_ActiveDevices;
            items = SettingsManager.getInstance().
                    buildItems(ChatHelper.SettingsKey.Account_ActiveDevices.toItem(), null);
            currentItems = items;
        }  else if(isEmojiSettings) {
            currentCategory = ChatHelper.SettingsKey.CC_EmojiSettings;
            title = currentCategory.getTitle();
            LanguageManager.getLocalized("", title);
            items = SettingsManager.getInstance().
                    buildItems(ChatHelper.SettingsKey.CC_EmojiSettings.toItem(), null);
            currentItems = items;
        } else {
            // An empty stack shows the root list. buildItems receives no parent and no
            // notification object.
            if(navigationStack.size() == 0) {
                title = "Settings";
                LanguageManager.getLocalized("D6", title);
                items = SettingsManager.getInstance().buildItems(null, null);
                currentItems = items;
            } else {
                // A nested list is built from the top stack item. This is the only branch that
                // passes notificationSettings to buildItems, so global notification rows read the
                // loaded object.
                items = SettingsManager.getInstance().
                        buildItems(navigationStack.get(navigationStack.size() - 1), notificationSettings);
                currentItems = items;
                // The rows are set here as well as below, so the adapter updates even when the
                // category title is empty and the shared block is skipped.
                settingsAdapter.setItems(items);
                ChatHelper.SettingsItem item = getTopSetting();
                currentCategory = item.key;
                title = item.title;
                // Drops a parenthesized suffix from the device list title. Example: "Active
                // devices (3)" becomes "Active devices". indexOf returns -1 when there is no " (",
                // and the test needs it above 0, so such titles and titles starting with " (" stay
                // unchanged.
                if(currentCategory == ChatHelper.SettingsKey.Account_ActiveDevices) {
                    int suffixStart = title.indexOf(" (");
                    if(suffixStart > 0) {
                        title = title.substring(0, suffixStart);
                    }
                }
            }
        }

        // With an empty title the shared block is skipped, so neither the title nor the options
        // menu is refreshed.
        if(!TextUtils.isEmpty(title)) {
            settingsAdapter.setItems(currentItems);
            MainActivity.getInstance().showTitle(title, null);
            // The options menu is refreshed only when entering or leaving the Notifications or
            // call-forward list, and notificationsHeaderShown tracks which side the last refresh
            // was on.
            if(currentCategory == ChatHelper.SettingsKey.Notifications ||
                    currentCategory == ChatHelper.SettingsKey.CC_CallForward) {
                notificationsHeaderShown = true;
                MainActivity.getInstance().refreshOptionsMenu();
            } else {
                if (notificationsHeaderShown) {
                    notificationsHeaderShown = false;
                    MainActivity.getInstance().refreshOptionsMenu();
                }
            }
        }
        // Restores the scroll position saved by onPause or handleItemAction, so toggling a row
        // lower down does not jump the list back to the top.
        final Parcelable parcelable = AppController.getInstance().getSavedState(contentType);
        if (parcelable != null) {
            settingsList.onRestoreInstanceState(parcelable);
        }
       }

    /**
     * Runs only when something marked settingsChanged. It saves prefs, reapplies location settings
     * through CallManager and pushes the notification object. The push is skipped in map-driven
     * modes, where that object may be null.
     */
    private void saveNotificationsIfChanged() {
        if(settingsChanged) {
            // Cleared before the saves, so a change marked while these calls run waits for the
            // next flush.
            settingsChanged = false;
            SettingsManager.getInstance().savePrefs();
            CallManager.refreshLocationSettings();
            if(notificationSettings != null) {
                Moca.instance().updateNotifications(notificationSettings);
            }
        }
    }

    @Override
    public void onStop() {
        // Closes every dialog this fragment may hold. Passing false to the theme and tone helpers
        // only closes, without opening a new one.
        dismissDialog();
        showThemePicker(false);
        pickTone(false, null);
        super.onStop();
    }

    /**
     * Pairs arguments as key, value, key, value. Example: toMap("type", "location") gives
     * {type=location}. No arguments give an empty map, a repeated key keeps its last value, and an
     * odd count throws ArrayIndexOutOfBoundsException on the last unpaired key.
     */
    public static HashMap<String, String> toMap(String... values) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        for (int i = 0; i < values.length; i += 2) {
            hashMap.put(values[i], values[i + 1]);
        }
        return hashMap;
    }

    /**
     * Returns null when the stack is empty, meaning the root list. Callers that compare its key
     * must check for null first.
     */
    public ChatHelper.SettingsItem getTopSetting() {
        return navigationStack.size() != 0 ? navigationStack.get(navigationStack.size() - 1) : null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedPosition = position;
        // The row is read from currentItems by position, so it is looked up before the enabled
        // check and before any rebuild.
        ChatHelper.SettingsItem item = currentItems.get(position);
        if(!item.enabled){
            return;
        }
        // In the single-purpose modes every enabled row is an action and nothing is pushed on the
        // stack.
        if(isContactNotifications || isLocationSettings || isPrivacySettings || isRegisteredDevices || isEmojiSettings) {
            handleItemAction(item);
            return;
        }
        // At the root, the keys listed here open another screen or dialog and return. Any other
        // key, MeetingAndCalendar included, falls through and is pushed as a category.
        if(navigationStack.size() == 0) {
            if(item.key == ChatHelper.SettingsKey.Profile) {
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Profile);
                return;
            } else if(item.key == ChatHelper.SettingsKey.MeetingAndCalendar) {
                // opens its own sub-list below
            } else if(item.key == ChatHelper.SettingsKey.Contacts) {
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Contacts);
                return;
            } else if(item.key == ChatHelper.SettingsKey.InviteAFriend) {
                AppUtils.inviteFriends();
                return;
            } else if(item.key == ChatHelper.SettingsKey.Theme) {
                showThemePicker(true);
                return;
            } else if(item.key == ChatHelper.SettingsKey.Help) {
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.About);
                return;
            } else if(item.key == ChatHelper.SettingsKey.Logout) {
                CallHelper.showLogoutDialog(MainActivity.getInstance());
                return;
            }
        } else {
            // Inside a category, handleItemAction runs first. When it returns false, only the keys
            // listed below open a nested list and every other key is ignored.
            if(handleItemAction(item)) {
                return;
            }
            // only these categories open a nested list
            switch (item.key) {
                case CC_MediaAutoDownload:
                case Account_Privacy:
                case CC_CallForward:
                case CC_Voicemail:
                case CC_SpecialDialPlans:
                case CC_EmojiSettings:
                    break;
                // The device list is opened only when there are at least two devices. With 0 or 1
                // the tap does nothing.
                case Account_ActiveDevices:
                    int deviceCount = AppController.getInstance().getDeviceCount();
                    if(deviceCount == 0 || deviceCount == 1) {
                        return;
                    }
                    break;
                // Language is a dialog and not a nested list, so it returns without pushing.
                case General_Language:
                    showLanguageDialog(MainActivity.getInstance());
                    return;
                default:
                    return;
            }
        }
        // Pushing and then refreshing is what displays the chosen category. handleBack undoes this
        // by popping and refreshing.
        navigationStack.add(item);
        refreshSettingsList();
    }


    /**
     * Applies the action for one row and returns false only for keys it does not know, so
     * onItemClick can treat them as categories. Cases that load prefs into settings trigger
     * settingsChanged and a rebuild at the end. Cases that only open a screen or dialog leave
     * settings null and skip the rebuild.
     */
    private boolean handleItemAction(ChatHelper.SettingsItem item) {
        ChatHelper.UserSettings settings = null;
        boolean preSave = false;
        boolean itemProcessed = true;

        // Scroll state is saved before any change so the rebuild below, or the dialog's later
        // refresh, keeps the row in view.
        AppController.getInstance().saveState(contentType, settingsList.onSaveInstanceState());

        switch (item.key) {
            case General_StartWithChatView:
                settings = SettingsManager.getInstance().getPrefs();
                settings.general.startWithChatView = !settings.general.startWithChatView;
                // Mirrors the new value into accountInfo so code reading that object sees it
                // without reloading prefs.
                MainActivity.accountInfo.startWithChatView = settings.general.startWithChatView;
                break;
            case General_BgMode:
                settings = SettingsManager.getInstance().getPrefs();
                settings.general.backgroundMode = !settings.general.backgroundMode;
                MainActivity.getInstance().setSizeFlag(settings.general.backgroundMode);
                break;
            // Turning secure mode on needs AppUtils.isEnabled to pass. Otherwise the security
            // dialog is shown and the flag is left off. Turning it off is never checked. Both
            // paths leave settings set, so the list still refreshes.
            case General_Secure:
                settings = SettingsManager.getInstance().getPrefs();
                if(!settings.general.secure) {
                   if(!AppUtils.isEnabled(MainActivity.getInstance())) {
                       AppController.getInstance().showSecuritySettingsDialog();
                       break;
                   }
                }
                settings.general.secure = !settings.general.secure;
                break;
            case Active_Devices:
                showDeviceOptions(item);
               break;
            case Account_Refresh:
                Moca.instance().synchronizeAll(true);
                break;
            case Account_Privacy_ReadReceipts:
                settings = SettingsManager.getInstance().getPrefs();
                settings.chat.showReadReceipts = !settings.chat.showReadReceipts;
                MainActivity.accountInfo.readReceiptsChanged = true;
                Moca.instance().setReadReceipts(settings.chat.showReadReceipts);
                break;
            case Account_Privacy_BlockedContact:
                InputFragment.open(
                        ChatHelper.ProfileAction.BlockedContacts,item.title, "", -1);
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Input, null);
                break;
            // The stored flag flips only when registerDeviceToken succeeds. On failure a toast is
            // shown and the value stays, though the list is still refreshed.
            case Notifications_PushNotification:
                settings = SettingsManager.getInstance().getPrefs();
                boolean enable = !settings.notifications.pushNotification;
                if(CallHelper.registerDeviceToken(enable)) {
                    settings.notifications.pushNotification = enable;
                } else {
                    LanguageManager.getLocalized("T90", "Unable to process.");
                    ToastHelper.showToastWithDuration("Unable to process.", contentType.ordinal());
                }
                break;
            case Notifications_ConversationTones:
                settings = SettingsManager.getInstance().getPrefs();
                settings.notifications.conversationTones = !settings.notifications.conversationTones;
                break;
            case Notifications_PlayToneWhenPlayingMedia:
                settings = SettingsManager.getInstance().getPrefs();
                settings.notifications.playToneWhenPlayingMedia = !settings.notifications.playToneWhenPlayingMedia;
                break;
            case Notifications_DND:
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.DoNotDisturb);
                break;
            case Notifications_MsgVibrate:
            case Notifications_MsgPopupNotification:
            case Notifications_MsgLight:
            case Notifications_GroupVibrate:
            case Notifications_GroupPopupNotification:
            case Notifications_GroupLight:
            case Notifications_CallVibrate:
                showOptionsDialog(item);
                break;
            // Customization lives on the notification object and not in prefs, so this case marks
            // the change and refreshes itself instead of relying on the settings check below.
            case Custom_Notifications:
               boolean customizationOn = notificationSettings.isCustomizationOn();
                notificationSettings.setCustomizationOn(!customizationOn);
                settingsChanged = true;
                refreshSettingsList();
                break;
            // Every tone row opens the tone picker, unless the row's resetTone is set, in which
            // case pickTone clears the tone at once.
            case Custom_Notifications_MsgNotificationTone:
            case Notifications_MsgNotificationTone:
            case Notifications_GroupNotificationTone:
            case Notifications_CallRingtone:
            case Custom_Notifications_CallRingtone:
                pickTone(true, item);
                break;

            case Custom_Notifications_MsgVibrate:
            case Custom_Notifications_MsgPopupNotification:
            case Custom_Notifications_MsgLight:
            case Custom_Notifications_CallVibrate:
                showOptionsDialog(item);
                break;

            case Location_Broadcast_My_location:
                settings = SettingsManager.getInstance().getPrefs();
                settings.location.broadcast = !settings.location.broadcast;
                MainActivity.accountInfo.broadcastLocation = settings.location.broadcast;
                break;
            case Location_Check_My_location:
            case Location_Send_Updates_To_My_Contact:
                // The new value is chosen in showOptionsDialog, and loading prefs here only makes
                // the list refresh now.
                settings = SettingsManager.getInstance().getPrefs();
                showOptionsDialog(item);
                break;
            // Enabling prompts the user when system location is off. Location is then reconfigured
            // with the parsed poll interval and distance, passing 15L and 10L as the second
            // arguments of StringUtils.toLong.
            case Location_Enable_Location_Services:
                settings = SettingsManager.getInstance().getPrefs();
                settings.location.enabled = !settings.location.enabled;
                if(settings.location.enabled) {
                    LocationService.promptIfDisabled(MainActivity.getInstance());
                }
                LocationService.configure(settings.location.enabled,
                        StringUtils.toLong(settings.location.pollInterval.getValue(), 15L),
                        StringUtils.toLong(settings.location.minDistance.getValue(), 10L));
                break;
            case CC_EnterIsSend:
                settings = SettingsManager.getInstance().getPrefs();
                settings.chat.enterIsSend = !settings.chat.enterIsSend;
                break;
            case CC_FontSize:
                showOptionsDialog(item);
                break;
            case CC_ES_EmoticonsType:
                settings = SettingsManager.getInstance().getPrefs();
                settings.chat.emoticonsType = !settings.chat.emoticonsType;
                break;
            case CC_ES_EmoticonsSize:
                showOptionsDialog(item);
                break;
            case CC_ES_ClearRecents:
                SmileyUtils.getInstance(MainActivity.getInstance()).clearRecents();
                LanguageManager.getLocalized("", "Cache cleared");
                ToastHelper.showToastWithDuration("Cache cleared", contentType.ordinal());
                break;

            case CC_MD_WhenUsingMobileData:
            case CC_MD_WhenConnectedOnWifi:
            case CC_MD_WhenRoaming:
                showMobileDataDialog(item);
                break;
                // preSave rows are written to storage right after the change, in addition to the
                // save in onPause.
                case CC_PreviewOff:
                    settings = SettingsManager.getInstance().getPrefs();
                    settings.chat.previewOff = !settings.chat.previewOff;
                    AppController.getInstance().setChatPreviewOff(settings.chat.previewOff);
                    preSave = true;
                    break;
                case CC_ChatRetry:
                    settings = SettingsManager.getInstance().getPrefs();
                    settings.chat.chatRetry = !settings.chat.chatRetry;
                    Moca.instance().setChatAndMediaRetry(settings.chat.chatRetry);
                    break;
                case CC_ShowOnGallery:
                    settings = SettingsManager.getInstance().getPrefs();
                    settings.chat.showInGallery = !settings.chat.showInGallery;
                    preSave = true;
                    break;

                case CC_SetBusyOnCallConnect:
                    settings = SettingsManager.getInstance().getPrefs();
                    settings.chat.busyOnCallConnect = !settings.chat.busyOnCallConnect;
                    preSave = true;
                    break;


                // Opens the contact picker in call-forward mode with the current forward number.
                // MessageHelper.toMap pairs the strings as key, value.
                case CC_CF_CallForwardTo:
                    settings = SettingsManager.getInstance().getPrefs();
                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ContactsPicker,
                            MessageHelper.toMap("type", "callforwardto","forwardto", settings.forwardNumber));
                    break;
                case CC_CF_CallForwardExclusionList:
                    settings = SettingsManager.getInstance().getPrefs();
                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ContactsPicker,
                            MessageHelper.toMap("type", "callforwardexclusion","extra", TextUtils.join(",", settings.callForwardExclusions)));
                    break;
                // These three rows store 0, 1 or 2. The call-forward menu action turns them into
                // "off", "cfu" or "cfna".
                case CC_CF_CallForwardOFF:
                    settings = SettingsManager.getInstance().getPrefs();
                    settings.forwardType = 0;
                    break;
                case CC_CF_CallForwardUnconditional:
                    settings = SettingsManager.getInstance().getPrefs();
                    settings.forwardType = 1;
                    break;
                case CC_CF_CallForwardIfNotAnswered:
                    settings = SettingsManager.getInstance().getPrefs();
                    settings.forwardType = 2;
                    break;

                //voice mail
                case CC_VM_GREETING:
                    showOptionsDialog(item);
                    break;

                // Sends the opposite of the stored deposit flag to the SDK. The stored field is
                // not changed in this case, but the list is refreshed because settings is set.
                case CC_VM_DEPOSIT:
                    settings = SettingsManager.getInstance().getPrefs();
                    Moca.instance().setVoicemailDepositEnabled(!settings.voicemailDeposit);
                    break;
            // Stores the far-end camera control choice as 1 (allow), 2 (do not allow) or 3 (always
            // ask).
            case FECC_Allow_Zoom:
                settings = SettingsManager.getInstance().getPrefs();
                settings.feccMode = 1;
                break;
            case FECC_DoNot_Allow_Zoom:
                settings = SettingsManager.getInstance().getPrefs();
                settings.feccMode = 2;
                break;
            case FECC_Aways_Ask:
                settings = SettingsManager.getInstance().getPrefs();
                settings.feccMode = 3;
                break;
            case VideoQuality_480p_StandardDef:
            case VideoQuality_240p_LowDef:
            case VideoQuality_120p_LowDef:
                settings = SettingsManager.getInstance().getPrefs();
                settings.setVideoQuality(item.key);
                break;
            case MC_Only_Incoming_Meetings:
                settings = SettingsManager.getInstance().getPrefs();
                settings.onlyIncomingMeetings = !settings.onlyIncomingMeetings;
                break;
            case MC_Only_Outgoing_Meetings:
                settings = SettingsManager.getInstance().getPrefs();
                settings.onlyOutgoingMeetings = !settings.onlyOutgoingMeetings;
                break;
            case MC_Reminder_OnTime:
                settings = SettingsManager.getInstance().getPrefs();
                settings.reminderOnTime = !settings.reminderOnTime;
                break;
            case MC_Reminder_Before_15Min:
                settings = SettingsManager.getInstance().getPrefs();
                settings.reminderBefore15Min = !settings.reminderBefore15Min;
                break;
            // Enabling the one-hour reminder requests calendar permissions only when both read and
            // write are missing, and then leaves the flag off. Granting either one is enough to
            // turn it on. Turning it off needs no check.
            case MC_Reminder_Before_1Hour:
                settings = SettingsManager.getInstance().getPrefs();
                if(!settings.reminderBefore1Hour) {
                    if(!PermissionHelper.checkPermission(Permission.READ_CALENDAR, false) &&
                        !PermissionHelper.checkPermission(Permission.WRITE_CALENDAR, false)) {
                       PermissionHelper.requestPermissions(
                               2015,
                               Permission.READ_CALENDAR,
                               Permission.WRITE_CALENDAR);
                        break;
                    }

                }

                settings.reminderBefore1Hour = !settings.reminderBefore1Hour;
                break;

            case Contacts_InviteAFriend:
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.InviteContact);
                break;

                // Developer flags are edited on prefs directly and never assigned to settings, so
                // this case refreshes the list itself and does not mark settingsChanged.
                case DeveloperMode_ProfileImageCompress:
                    SettingsManager.getInstance().getPrefs().developer.profileImageCompress = !SettingsManager.getInstance().getPrefs().developer.profileImageCompress;
                    refreshSettingsList();
                    break;
            case DeveloperMode_MyStatusImageCompress:
                SettingsManager.getInstance().getPrefs().developer.myStatusImageCompress = !SettingsManager.getInstance().getPrefs().developer.myStatusImageCompress;
                refreshSettingsList();
                break;
            case CC_LockFlash:
                settings = SettingsManager.getInstance().getPrefs();
                settings.chat.lockFlash = !settings.chat.lockFlash;
                // The lock flags are also stored as 1 or 0 under their own scoped keys, apart from
                // the UserSettings object.
                AppPrefs.putScopedInt("KLFLASH", settings.chat.lockFlash? 1 : 0, false);
                preSave = true;
                break;

            case CC_LockTone:
                settings = SettingsManager.getInstance().getPrefs();
                settings.chat.lockTone = !settings.chat.lockTone;
                AppPrefs.putScopedInt("KLTONE", settings.chat.lockTone? 1 : 0, false);
                preSave = true;
                break;


            // Unknown keys report false so onItemClick can decide whether to open them as a
            // category.
            default:
                itemProcessed = false;
                break;
        }

        // The early save runs before the refresh below, so the rebuilt rows and any reader of
        // stored prefs agree.
        if(preSave) {
            SettingsManager.getInstance().savePrefs();
        }

        if (settings != null) {
            settingsChanged = true;
            refreshSettingsList();
        }

        return itemProcessed;
     }

    /**
     * Multi-choice dialog for media auto-download on mobile data, Wi-Fi or roaming. It lists every
     * MediaType2 value except the last two and starts each box from the matching stored set. Only
     * OK writes the boxes back, and Cancel discards them.
     */
    private void showMobileDataDialog(ChatHelper.SettingsItem item) {
        List<String> items = new ArrayList<String>();
        ChatHelper.UserSettings settings = SettingsManager.getInstance().getPrefs();
        boolean checked = false;
        String title = null;
        switch (item.key) {
            case CC_MD_WhenUsingMobileData:
            case CC_MD_WhenConnectedOnWifi:
            case CC_MD_WhenRoaming:
                ChatHelper.MediaType2[] mediaTypes = ChatHelper.MediaType2.values();
                // The last two MediaType2 values get no row. Example: with six values, four rows
                // are built, and checkedItems index i maps to values()[i].
                boolean[] checkedItems = new boolean[mediaTypes.length - 2];
                title = item.title;
                for (int i = 0; i < mediaTypes.length - 2; ++i) {
                    ChatHelper.MediaType2 mediaType = mediaTypes[i];
                    items.add(mediaType.getLabel());
                    switch (item.key) {
                        case CC_MD_WhenUsingMobileData:
                            // The stored set is checked per media type. Only the branch matching
                            // the tapped row runs, and the same key picks the set that OK writes
                            // to below.
                            checked = SettingsManager.isMediaSelected(settings.chat.mediaAutoDownload.mobileData, mediaType);
                              break;
                        case CC_MD_WhenConnectedOnWifi:
                            checked = SettingsManager.isMediaSelected(settings.chat.mediaAutoDownload.wifi, mediaType);
                            break;
                        case CC_MD_WhenRoaming:
                            checked = SettingsManager.isMediaSelected(settings.chat.mediaAutoDownload.roaming, mediaType);
                            break;
                    }
                    checkedItems[i] = checked;
               }

                String[] labels = items.toArray(new String[items.size()]);
                AlertDialog.Builder mediaTypedialogBuilder =
                        new AlertDialog.Builder(getActivity(),
                                ThemeManager.isDark()?
                                        android.R.style.Theme_DeviceDefault_Dialog_Alert :
                                        android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                mediaTypedialogBuilder.setMultiChoiceItems(labels, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Clicks only update the local array, so nothing is stored until OK is
                        // pressed.
                        checkedItems[which] = isChecked;
                    }
                });

                LanguageManager.getLocalized("V50", "Cancel");
                mediaTypedialogBuilder.setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                LanguageManager.getLocalized("D27", "OK");
                mediaTypedialogBuilder.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                               switch (item.key) {
                                    case CC_MD_WhenUsingMobileData:
                                        // setMediaTypes receives the whole checked array. Its
                                        // order matches the first MediaType2 values used to build
                                        // the rows.
                                        SettingsManager.getInstance().setMediaTypes(settings.chat.mediaAutoDownload.mobileData, checkedItems);
                                        break;
                                    case CC_MD_WhenConnectedOnWifi:
                                        SettingsManager.getInstance().setMediaTypes(settings.chat.mediaAutoDownload.wifi, checkedItems);
                                        break;
                                    case CC_MD_WhenRoaming:
                                        SettingsManager.getInstance().setMediaTypes(settings.chat.mediaAutoDownload.roaming, checkedItems);
                                        break;
                                }
                                refreshSettingsList();

                           }
                        });

                mediaTypedialogBuilder.setTitle(title);
                // The dialog is kept in the shared slot so onStop can dismiss it.
                dialog = mediaTypedialogBuilder.show();
                ThemeManager.getInstance().tintWindow(dialog.getWindow());
                break;
        }
    }

    /**
     * Builds a single-choice dialog for one row. It pairs labels with the index n of the current
     * value, and onOptionSelected maps the chosen index back through the same enum's values().
     * Labels must therefore follow the enum's declaration order. Keys not listed here return
     * without a dialog.
     */
    private void showOptionsDialog(ChatHelper.SettingsItem item) {
        List<String> items = new ArrayList<String>();
        ChatHelper.UserSettings settings = SettingsManager.getInstance().getPrefs();
        int n = 0;
        String title = "";
        switch (item.key) {
            case CC_FontSize:
                title = "Font size";
                LanguageManager.getLocalized("", title);
                for (ChatHelper.FontSizeOption option : ChatHelper.FontSizeOption.values()) {
                    items.add(option.getLabel());
                }
                // Font sizes and emoticon sizes are listed from values(), so the ordinal of the
                // stored choice is directly the row to check.
                n = settings.chat.fontSize.ordinal();
                break;

            case CC_ES_EmoticonsSize:
                title = item.title;
                for (ChatHelper.BubbleSize bubbleSize : ChatHelper.BubbleSize.values()) {
                    items.add(bubbleSize.getLabel());
                }
                n = settings.chat.emoticonsSize.ordinal();
                break;

            case Notifications_MsgVibrate:
            case Notifications_GroupVibrate:
            case Notifications_CallVibrate:
            case Custom_Notifications_MsgVibrate:
            case Custom_Notifications_CallVibrate:
                // The four fixed labels are matched by position to MOCA_VIBRATE_MODE: Off is
                // ordinal 0 and Long is ordinal 3. onOptionSelected reads
                // MOCA_VIBRATE_MODE.values()[n] for the chosen row.
                LanguageManager.getLocalized("", "Vibrate");
                LanguageManager.getLocalized("", "Off");
                items.add("Off");
                LanguageManager.getLocalized("", "Default");
                items.add("Default");
                LanguageManager.getLocalized("", "Short");
                items.add("Short");
                LanguageManager.getLocalized("", "Long");
                items.add("Long");
                MocaSettings.MOCA_VIBRATE_MODE mode = null;

                switch (item.key) {
                    case Notifications_MsgVibrate:
                    case Custom_Notifications_MsgVibrate:
                        // Message and custom-message rows share the IM level, while group and call
                        // rows have their own. These reads need notificationSettings to be loaded.
                        mode = notificationSettings.getImVibrateLevel();
                        n = mode.ordinal();
                        break;
                    case Notifications_GroupVibrate:
                        mode = notificationSettings.getGroupVibrateLevel();
                        n = mode.ordinal();
                        break;

                    case Notifications_CallVibrate:
                    case Custom_Notifications_CallVibrate:
                        mode = notificationSettings.getCallVibrateLevel();
                        n = mode.ordinal();
                        break;
                }
                title = "Vibrate";
                break;
            case Notifications_MsgPopupNotification:
            case Notifications_GroupPopupNotification:
            case Custom_Notifications_MsgPopupNotification:
                // Popup rows are labeled from ChatHelper.PopupMode but stored as
                // MOCA_NOTIFICATION_POPUP by index, so the two enums must line up position by
                // position.
                for (ChatHelper.PopupMode option : ChatHelper.PopupMode.values()) {
                    items.add(option.getLabel());
                }
                MocaSettings.MOCA_NOTIFICATION_POPUP popup = null;
                switch (item.key) {
                    case Notifications_MsgPopupNotification:
                    case Custom_Notifications_MsgPopupNotification:
                        popup = notificationSettings.getImPopup();
                        n = popup.ordinal();
                        break;

                    case Notifications_GroupPopupNotification:
                        popup = notificationSettings.getGroupPopup();
                        n = popup.ordinal();
                        break;
                }
                title = "Popup notification";
                break;
            case Notifications_MsgLight:
            case Notifications_GroupLight:
            case Custom_Notifications_MsgLight:
                // Light rows are labeled from ChatHelper.LedColor but stored as
                // MOCA_NOTIFICATION_COLOR by index, with the same positional pairing.
                for (ChatHelper.LedColor option : ChatHelper.LedColor.values()) {
                    items.add(option.getLabel());
                }
                MocaSettings.MOCA_NOTIFICATION_COLOR color = null;

                switch (item.key) {
                    case Notifications_MsgLight:
                    case Custom_Notifications_MsgLight:
                        color = notificationSettings.getImColor();
                        n = color.ordinal();
                        break;
                    case Notifications_GroupLight:
                        color = notificationSettings.getGroupColor();
                        n = color.ordinal();
                        break;
                }
                title = "Light";
                break;

            case CC_VM_GREETING:
                title = "Voicemail Greeting";
                LanguageManager.getLocalized("", title);
                LanguageManager.getLocalized("", "Default");
                items.add("Default");
                LanguageManager.getLocalized("", "Customize");
                items.add("Customize");
                LanguageManager.getLocalized("", "Customize");
                // Row 1 is checked only when the stored greeting is exactly "Customize". Any other
                // value checks Default.
                n = settings.voicemailGreeting.equals("Customize")? 1 : 0;
                break;

            // Second step of the custom greeting. The file and recorder rows are added only when
            // the greeting is already "Customize", and n becomes -1 so no row starts checked.
            // Otherwise the dialog has a title and Cancel but no rows.
            case CC_VM_GREETING_CUSTOM:
                title = "Voicemail Greeting - Custom";
                LanguageManager.getLocalized("", title);
                LanguageManager.getLocalized("", "Customize");
                n = settings.voicemailGreeting.equals("Customize") ? 1: 0;
                if(n == 1) {
                    n = -1;
                    LanguageManager.getLocalized("", "Pick a file from storage");
                    items.add("Pick a file from storage");
                    LanguageManager.getLocalized("", "Audio recorder");
                    items.add("Audio recorder");
                }
                break;

            case Location_Check_My_location:
                // Six fixed poll intervals in DurationOption order. n is the stored ordinal, and
                // onOptionSelected maps back with DurationOption.values()[n].
                items.add(ChatHelper.DurationOption.Second15.getValue());
                items.add(ChatHelper.DurationOption.Second30.getValue());
                items.add(ChatHelper.DurationOption.Second60.getValue());
                items.add(ChatHelper.DurationOption.Second120.getValue());
                items.add(ChatHelper.DurationOption.Second300.getValue());
                items.add(ChatHelper.DurationOption.Second900.getValue());
                n = settings.location.pollInterval.ordinal();
                title = item.title;
                break;
            case Location_Send_Updates_To_My_Contact:
                // Eight fixed distances in DistanceOption order, mapped back with
                // DistanceOption.values()[n].
                items.add(ChatHelper.DistanceOption.Distance10.getValue());
                items.add(ChatHelper.DistanceOption.Distance50.getValue());
                items.add(ChatHelper.DistanceOption.Distance100.getValue());
                items.add(ChatHelper.DistanceOption.Distance250.getValue());
                items.add(ChatHelper.DistanceOption.Distance500.getValue());
                items.add(ChatHelper.DistanceOption.Distance750.getValue());
                items.add(ChatHelper.DistanceOption.Distance1000.getValue());
                items.add(ChatHelper.DistanceOption.Distance1500.getValue());
                n = settings.location.minDistance.ordinal();
                title = item.title;
                break;

            default:
                return;
        }

        String[] labels = items.toArray(new String[items.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Each tap closes the dialog at once through onOptionSelected. There is no OK button.
        builder.setSingleChoiceItems(labels, n, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onOptionSelected(items, item, dialog, which);
            }
        });

        LanguageManager.getLocalized("V50", "Cancel");
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        builder.setTitle(title);
        // Stored in the shared dialog slot, replacing any earlier reference, so dismissDialog can
        // close it.
        dialog = builder.show();
    }

    /**
     * Applies the checked row to prefs or to the notification object, then refreshes. Notification
     * changes set settingsChanged so the refresh pushes them to the SDK. Font, emoticon, greeting
     * and location choices only change the prefs object, which onPause saves.
     */
    private void onOptionSelected(List<String> items, ChatHelper.SettingsItem item,
                                  DialogInterface dialog, int which) {
        try {
            int n = 0;
            dialog.dismiss();
            // The index is read from the list's checked position after dismissing. It is the row
            // the user just tapped in the single-choice list.
            n = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

            ChatHelper.UserSettings settings = SettingsManager.getInstance().getPrefs();
            switch (item.key) {
                case CC_FontSize:
                    // values()[n] fails for an out-of-range n. The catch below then swallows the
                    // error, so neither the value nor the list changes.
                    settings.chat.fontSize = ChatHelper.FontSizeOption.values()[n];
                    break;

                case CC_ES_EmoticonsSize:
                    settings.chat.emoticonsSize = ChatHelper.BubbleSize.values()[n];
                    break;

                case Notifications_MsgVibrate:
                case Custom_Notifications_MsgVibrate:
                    notificationSettings.setImVibrateLevel(MocaSettings.MOCA_VIBRATE_MODE.values()[n]);
                    settingsChanged = true;
                    break;
                case Notifications_MsgPopupNotification:
                case Custom_Notifications_MsgPopupNotification:
                    notificationSettings.setImPopup(MocaSettings.MOCA_NOTIFICATION_POPUP.values()[n]);
                    settingsChanged = true;
                    break;
                case Notifications_MsgLight:
                case Custom_Notifications_MsgLight:
                    notificationSettings.setImColor(MocaSettings.MOCA_NOTIFICATION_COLOR.values()[n]);
                    settingsChanged = true;
                    break;
                case Notifications_GroupVibrate:
                    notificationSettings.setGroupVibrateLevel(MocaSettings.MOCA_VIBRATE_MODE.values()[n]);
                    settingsChanged = true;
                    break;
                case Notifications_GroupPopupNotification:
                    notificationSettings.setGroupPopup(MocaSettings.MOCA_NOTIFICATION_POPUP.values()[n]);
                    settingsChanged = true;
                    break;
                case Notifications_GroupLight:
                    notificationSettings.setGroupColor(MocaSettings.MOCA_NOTIFICATION_COLOR.values()[n]);
                    settingsChanged = true;
                    break;
                case Notifications_CallVibrate:
                case Custom_Notifications_CallVibrate:
                    notificationSettings.setCallVibrateLevel(MocaSettings.MOCA_VIBRATE_MODE.values()[n]);
                    settingsChanged = true;
                    break;


                case CC_VM_GREETING:
                    if(n == 0) {
                        settings.voicemailGreeting = "Default";
                    } else if(n == 1) {
                        settings.voicemailGreeting = "Customize";
                        // Picking Customize stores it and at once opens the source dialog, built
                        // from a fresh item for CC_VM_GREETING_CUSTOM.
                        showOptionsDialog(ChatHelper.SettingsKey.CC_VM_GREETING_CUSTOM.toItem());
                    }
                    break;

                case CC_VM_GREETING_CUSTOM:
                    if(n == 0) {
                       // The static selectedSettingsItem carries the item to the asynchronous file
                       // and recorder results.
                       ChatHelper.selectedSettingsItem = item;
                       pickAudioFile();
                    } else if(n == 1) {
                        ChatHelper.selectedSettingsItem = item;
                        startRecording();
                    }
                    break;

                case Location_Check_My_location:
                    settings.location.pollInterval = ChatHelper.DurationOption.values()[n];
                    break;
                case Location_Send_Updates_To_My_Contact:
                    settings.location.minDistance = ChatHelper.DistanceOption.values()[n];
                    break;
            }

            // Every handled choice rebuilds the rows. This also flushes notification changes
            // through saveNotificationsIfChanged.
            refreshSettingsList();
        } catch (Exception e) {
        }
    }

    public void onFilesPicked(List<Uri> uriList, int requestCode) {
        if(uriList == null || uriList.size() == 0) {
            return;
        }
        Uri uri = uriList.get(0);

        String filePath = uri.toString();
        if (filePath.startsWith("file://") || filePath.startsWith("content://")) {
            filePath = FileUtils2.getPath(MainActivity.getInstance(), uri);
        } else {
            filePath = FileUtils2.copyStreamToFile(MainActivity.getInstance(), uri, null);
        }
        onAudioFileReady(filePath, requestCode);
     }

    /**
     * Checks an audio file and applies it by request code. The file must be readable, exist and
     * have a display path containing "audio", or the method returns silently. Code 1112 sets a
     * notification tone from selectedSettingsItem. Code 1200 sets the voicemail greeting. Any
     * other code does nothing.
     */
    public void onAudioFileReady(String filePath, int requestCode) {
        if (!FileUtils2.isReadableFile(filePath)) {
            return;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }

        String path = file.getAbsolutePath();

        if (ImageUtils.getDisplayPath(path).contains("audio")) {
            long duration = ImageUtils.getVideoDuration(path);
            String errorMessage = "";
            switch (requestCode) {
                case 1112:
                    // Tones need a duration above 100 from ImageUtils.getVideoDuration. Example:
                    // 80 shows the error toast, 500 sets the tone.
                    if (duration <= 100) {
                         errorMessage = "Unable to set tone. Try again later";
                         LanguageManager.getLocalized("", errorMessage);
                    } else {
                        setTonePath(ChatHelper.selectedSettingsItem, path);
                    }
                    break;

                case 1200:
                    // The greeting needs a duration strictly between 2000 and 16000 before the SDK
                    // is called, because || short-circuits. Example: 1500 fails without calling
                    // Moca, while 5000 calls setVoicemailGreeting and fails only if that does not
                    // return OK.
                    if(duration <= 2000 || duration >= 16000 ||
                       Moca.instance().setVoicemailGreeting(true, path) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        errorMessage = "Unable to customize greeting. Try again later";
                        LanguageManager.getLocalized("", errorMessage);
                    }
                    break;

            }

            if(!TextUtils.isEmpty(errorMessage)) {
                ToastHelper.showToastWithDuration(errorMessage, contentType.ordinal());
            }

        }
    }

    /**
     * Returns true when the back press was handled here, and false to let the caller leave the
     * screen. A row still in edit mode only exits editing. Otherwise pending changes are flushed
     * and one stack level is popped. Example: stack [Notifications] becomes empty, the root list
     * shows, and true is returned.
     */
    public boolean handleBack() {
        // The bounds check keeps the currentItems.get below from failing when the rows shrank
        // after the last tap.
        boolean processed = (selectedPosition != -1 && currentItems != null && currentItems.size() != 0 && currentItems.size() > selectedPosition);
        ChatHelper.SettingsItem selectedItem;
        if(processed && (selectedItem = currentItems.get(selectedPosition)).editing) {
            AppUtils.hideKeyboard();
            selectedItem.editing = false;
        } else {
            // Forcing the flag makes every back step save prefs and push notifications, even when
            // nothing was marked.
            settingsChanged = true;
            saveNotificationsIfChanged();
            // These three modes never push onto the stack, so back always leaves the screen after
            // the save.
            if(isContactNotifications || isLocationSettings || isPrivacySettings) {
                return false;
            }
            int depth = navigationStack.size();
            if(depth == 0) {
                return false;
            }
            navigationStack.remove(depth - 1);
        }
        refreshSettingsList();
        return true;
   }


    @Override
    public void onAttach(Context context) {
        // Registers this fragment as the static instance before attachment completes, so the
        // static helpers find it from here on.
        setInstance(this);
        super.onAttach(context);
    }

    /**
     * Lets callers without a reference refresh the list. It acts only when the fragment is active
     * and the top stack item is the privacy or blocked-contacts category, and does nothing
     * otherwise.
     */
    public static void refreshIfPrivacyChanged() {
        if(instance != null && instance.isCurrentlyActive()) {
            ChatHelper.SettingsItem item = instance.getTopSetting();
            if(item != null) {
                if (item.key == ChatHelper.SettingsKey.Account_Privacy ||
                        item.key == ChatHelper.SettingsKey.Account_Privacy_BlockedContact) {
                    instance.refreshSettingsList();
                }
            }
        }
    }

    private static void setInstance(SettingsFragment instance) {
        SettingsFragment.instance = instance;
    }

    public static boolean isSettingsVisible() {
        return (instance == null ? false : instance.isCurrentlyActive());
    }

    /**
     * Checks visibility as well, because currentCategory is static and keeps its last value after
     * the screen is left.
     */
    public static boolean isShowingCategory(ChatHelper.SettingsKey category) {
        return (isSettingsVisible() && currentCategory == category);
    }

    public static SettingsFragment getInstance() {
        return instance;
    }

    /**
     * Dismisses whichever dialog is in the shared slot and always clears the reference.
     */
    private void dismissDialog() {
        if(dialog != null) {
            if(dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    /**
     * With open false it only closes the current picker. With a row whose resetTone is set, it
     * clears that flag and the tone, and opens no picker. Otherwise it shows an audio picker whose
     * result is checked the same way as code 1112 in onAudioFileReady.
     */
    private void pickTone(boolean open, ChatHelper.SettingsItem item) {
        if (tonePicker != null) {
            tonePicker.close();
            tonePicker = null;
        }

        if (open) {
            if (item != null && item.resetTone) {
                 item.resetTone = false;
                 setTonePath(item, null);
                 return;
            }

            tonePicker = new FilePickerDialog(getActivity());
            tonePicker.open(FilePickerDialog.FileFilterType.FtAudio, new FilePickerDialog.ResultCallback() {
                @Override
                public void onResult(boolean success, String dir, ArrayList<String> files) {
                    if (success) {
                        // The callback treats dir as the picked file path. The row needs a
                        // non-null item, a display path containing "audio" and a duration above
                        // 100, or the error toast is shown.
                        File file = new File(dir);
                        if (file.exists()) {
                            String path = file.getAbsolutePath();
                            String mimeType = ImageUtils.getDisplayPath(path);
                            boolean error = true;
                            if(item != null && mimeType.contains("audio")) {
                                long duration = ImageUtils.getVideoDuration(path);
                               if (duration > 100) {
                                    error = false;
                                    setTonePath(item, path);
                               }
                            }

                            if(error) {
                                LanguageManager.getLocalized("", "Unable to set tone. Try again later");
                                ToastHelper.showToastWithDuration(
                                        "Unable to set tone. Try again later",
                                        contentType.ordinal());
                            }
                        }
                    }
                    // Closes and drops the picker after every result, success or not.
                    pickTone(false, null);
                }
            });
            tonePicker.show();
        }
    }


    /**
     * Routes a path, or null to clear, to the IM, group or call tone on the notification object.
     * It marks the change so the refresh pushes it. Keys outside these groups change nothing but
     * still mark and refresh.
     */
    private void setTonePath(ChatHelper.SettingsItem item, String path) {
        settingsChanged = true;
        switch (item.key) {
            case Custom_Notifications_MsgNotificationTone:
            case Notifications_MsgNotificationTone:
                notificationSettings.setImFilePath(path);
                break;
            case Notifications_GroupNotificationTone:
                notificationSettings.setGroupFilePath(path);
                break;
            case Custom_Notifications_CallRingtone:
            case Notifications_CallRingtone:
                notificationSettings.setCallFilePath(path);
                break;
        }
        refreshSettingsList();
    }

    /**
     * Always dismisses and drops any current picker first, so show false only closes.
     */
    private void showThemePicker(boolean show) {
        if(themeDialog != null) {
            if (themeDialog.isDialogShowing()) {
                themeDialog.dismiss();
            }
            themeDialog = null;
        }

        if (!show) {
            return;
        }
        boolean isDarkTheme = false;
        boolean isDayTheme = false;
        themeDialog =  new ColorPickerDialogFragment(false);

        String strDay = AppPrefs.getGlobalString("setting-theme-day-night", null);
        isDarkTheme = AppPrefs.getBooleanPref("setting-theme-dark-mode", false);
        // Day mode is stored as a string. A missing value, or any text that Boolean.parseBoolean
        // does not read as true, counts as false.
        isDayTheme = strDay == null ? false : Boolean.parseBoolean(strDay);

        int color = ThemeManager.getInstance().getCurrentTheme().getPrimaryColor();
        LanguageManager.getLocalized("D226", "Select Theme Color");
        themeDialog.configure(color,  isDayTheme, isDarkTheme,
                3, 2,
                "Select Theme Color");
        // The picker's result goes to onThemeColorPicked, which applies it only when ok is true.
        themeDialog.setColorListener((ok, themeType, isDark, isDay) -> onThemeColorPicked(ok, themeType, isDark, isDay));

        themeDialog.show(MainActivity.getInstance().getFragmentManagerHost(), "colorpicker");
  }

    private void onThemeColorPicked(boolean ok, ThemeManager.ThemeType color, boolean isDark, boolean isDay) {
        if(ok) {
            // After a confirmed theme the settings are applied and a back press is posted 50 ms
            // later through the handler. A cancelled picker changes nothing.
            ThemeManager.getInstance().applySettings(color, isDark, isDay);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.getInstance().onBackPressed();
                }
            }, 50);
         }
    }

    /**
     * The current device's row, whose title is deviceName plus " [You]" compared
     * case-insensitively, offers only logout from other devices. Every other device offers Play
     * Tone and Logout. Any exception while building the dialog is swallowed and no dialog appears.
     */
    private void showDeviceOptions(ChatHelper.SettingsItem item) {
        if (deviceOptionsDialog != null && deviceOptionsDialog.isShowing()) {
            return;
        }

        try {
            String name = item.title;
            final String[] options;

            if(item.title.equalsIgnoreCase(MainActivity.accountInfo.deviceName + " [You]")) {
                LanguageManager.getLocalized("", "Logout from other devices");
                options =   new String[] {
                        "Logout from other devices"
                };
            } else {
                LanguageManager.getLocalized("", "Play Tone");
                LanguageManager.getLocalized("", "Logout");
                options =   new String[] {
                        "Play Tone",
                        "Logout"
                };
            }


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                    ThemeManager.isDark()?
                            android.R.style.Theme_DeviceDefault_Dialog_Alert :
                            android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            builder.setTitle(name);
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handleDeviceOption(options, item, dialog, which);
                }
            });

            deviceOptionsDialog = builder.create();
            deviceOptionsDialog.show();
            ThemeManager.getInstance().tintWindow(deviceOptionsDialog.getWindow());
        } catch (Exception e) { }
    }


    private void handleDeviceOption(String[] options, ChatHelper.SettingsItem item, DialogInterface dialog, int which) {
        // The option is picked by its English label, so the comparisons below must match the
        // strings used to build options.
        final String option = options[which];
        final int DELAY_TIME = -1;

        ToastHelper.showToastWithDuration(option, DELAY_TIME);
        LanguageManager.getLocalized("", "Track on Map");
        if (option.equalsIgnoreCase("Track on Map")) {
            LocationState state = CallManager.findPin("Self");
            if(state != null) {
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ContactMap, state);
            } else {
                LanguageManager.getLocalized("", "Location is not available.");
                ToastHelper.showToastWithDuration(
                        "Location is not available.", contentType.ordinal());
            }
            return;
        }
        LanguageManager.getLocalized("", "Logout");
        if (option.equalsIgnoreCase("Logout")) {
            // Each request is sent with a message id made from a short prefix plus the current
            // time in milliseconds. "single" targets the tapped device, and "otherthanme" is used
            // for logging out the other devices.
            String xml = MessageHelper.buildLogoutXml(item.deviceId, "single");
            if(Moca.instance().sendUiFeatureMsg("lo" + System.currentTimeMillis(),
                    MainActivity.accountInfo.getLoginId(), xml) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                // An OK status returns silently. Any other status falls through to the shared
                // failure toast at the end.
                return;
            }
        } else {
            LanguageManager.getLocalized("", "Logout from other devices");
            if (option.equalsIgnoreCase("Logout from other devices")) {
                String xml = MessageHelper.buildLogoutXml(item.deviceId, "otherthanme");
                if(Moca.instance().sendUiFeatureMsg("loo" + System.currentTimeMillis(),
                        MainActivity.accountInfo.getLoginId(), xml) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                   return;
                }
            }  else {  //play tone
                // Any option other than the two logout labels is treated as Play Tone for the
                // tapped device.
                String xml = MessageHelper.buildPlayToneXml(item.deviceId);
                if(Moca.instance().sendUiFeatureMsg("pt" + System.currentTimeMillis(),
                        MainActivity.accountInfo.getLoginId(), xml) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    return;
                }
            }
        }

        LanguageManager.getLocalized("W107", "Unable to process. Try again later");
        ToastHelper.showToastWithDuration(
                "Unable to process. Try again later", contentType.ordinal());
    }


    /**
     * Dismisses the device dialog if it is showing and always clears the reference, so
     * showDeviceOptions can open a new one.
     */
    private void dismissDeviceOptionsDialog() {
        if (deviceOptionsDialog != null) {
            if (deviceOptionsDialog.isShowing()) {
                deviceOptionsDialog.dismiss();
             }
            deviceOptionsDialog = null;
        }
    }



    /**
     * Lists the languages from LanguageManager.getLanguages(true) and checks the current one.
     * Choosing an enabled language saves it, notifies MainActivity and clears the navigation
     * stack. Choosing one that is not enabled only shows a toast.
     */
    private void showLanguageDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                ThemeManager.isDark()?
                       android.R.style.Theme_DeviceDefault_Dialog_Alert :
                       android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        LanguageManager.getLocalized("D331", "Languages");
        builder.setTitle("Languages");
        final List<LanguageRegistry.Language> languages = LanguageManager.getLanguages(true);
        final List<String> items = new ArrayList<String>();
        String name;
        ChatHelper.UserSettings settings = SettingsManager.getInstance().getPrefs();
        int checkedIndex = -1;
        for(int n = 0; n < languages.size(); ++n) {
            LanguageRegistry.Language language = languages.get(n);
            name = language.name;
           // A label is appended only when it is non-empty and differs from the name, ignoring
           // case. Example: name "Deutsch" with label "German" shows as "Deutsch (German)".
           if(!TextUtils.isEmpty(language.label) && !name.equalsIgnoreCase(language.label)) {
                name += " (" + language.label + ")";
            }
            // checkedIndex stays -1 when no language matches the stored type, so no row is
            // checked.
            if(language.type == settings.general.language) {
                checkedIndex = n;
            }
            items.add(name);
        }
        final int selectedIndex = checkedIndex;

        builder.setAdapter(
                new ArrayAdapter<String>(MainActivity.getInstance(), android.R.layout.simple_list_item_single_choice, items) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);

                        CheckedTextView textView=(CheckedTextView) view.findViewById(android.R.id.text1);

                        // The adapter marks the checked row by hand from selectedIndex, because
                        // setAdapter does not track a single choice.
                        textView.setChecked(position == selectedIndex);
                        textView.setTextColor(MainActivity.getDisplayNameColor());
                        return view;
                    }
                },
                new DialogInterface.OnClickListener()  {
            public void onClick(DialogInterface dialog, int which) {
                LanguageRegistry.Language language = languages.get(which);
                // A tap on the language whose type equals LanguageManager's default language does
                // nothing, and the dialog closes without saving.
                if(language.type == LanguageManager.getDefaultLanguage().type) {
                    return;
                }
                if(LanguageManager.isEnabled(context, language.type)) {
                    SettingsManager.getInstance().getPrefs().general.language = language.type;
                    SettingsManager.getInstance().savePrefs();
                    MainActivity.getInstance().handleInitEvent("showLangDialog");
                    // Clearing the stack sends the next refresh to the root list.
                    if(navigationStack.size() != 0) {
                        navigationStack.clear();
                    }
                } else {
                    // Languages that are not enabled only get a toast made from the row's display
                    // name.
                    String name = "Sooner " + items.get(which) + "...";
                    ToastHelper.showToastWithDuration(name, -1);
                }
            }
        });

        languageDialog = builder.create();
        languageDialog.show();
        ThemeManager.getInstance().tintWindow(languageDialog.getWindow());
    }

    /**
     * Dismisses the language dialog if it is showing and always clears the reference.
     */
    private void dismissLanguageDialog() {
        if(languageDialog != null) {
            if(languageDialog.isShowing()) {
                languageDialog.dismiss();
            }
            languageDialog = null;
        }
    }

    /**
     * Replaces any open recorder. Without RECORD_AUDIO permission, permission is requested under
     * code 2001 and no recorder opens.
     */
    private void startRecording() {
        stopRecording();
        if(PermissionHelper.checkPermission(Permission.RECORD_AUDIO, false)) {
            recordDialog = new AudioRecorderDialog(MainActivity.getInstance(), true, new AudioRecorderDialog.RecorderCallback() {
                @Override
                public void onVideoRequested() {
                }

                @Override
                public void onRecordingResult(boolean success, String filePath) {
                    if (!success) {
                         onAudioFileReady(filePath, 1200);
                     }
                    }
                });
            // The recorder is initialized before show. Its results go to onAudioFileReady under
            // code 1200, the greeting branch.
            recordDialog.initialize();
            recordDialog.show();
        } else {
            PermissionHelper.requestPermissions(2001,  Permission.RECORD_AUDIO);
        }
    }

    /**
     * Shows a toast only when a call is ongoing and the recorder is still recording. The recorder
     * is dismissed in either case and the reference cleared.
     */
    private void stopRecording() {
        if (recordDialog != null) {
            if (recordDialog.isShowing()) {
                if(AppController.getInstance().hasOngoingCall()  && recordDialog.isRecording()) {
                    LanguageManager.getLocalized("", "Your audio recording has been stopped");
                    ToastHelper.showToastWithDuration(
                            "Your audio recording has been stopped", contentType.ordinal());
               }
                recordDialog.dismiss();
            }
            recordDialog = null;
        }
    }

    /**
     * Opens the system document picker for audio under request code 1200, which onAudioFileReady
     * treats as a greeting. Several files may be selected, but onFilesPicked uses only the first.
     */
    private void pickAudioFile() {
        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        LanguageManager.getLocalized("", "Select file");
        MainActivity.getInstance().startActivityForResult(
                Intent.createChooser(intent, "Select file"),
                1200);
     }

    /**
     * Only kind 1001, reset notifications, does anything. It restores the notification defaults
     * and pushes them to the SDK at once instead of waiting for a flush.
     */
    private void onConfirmPositive(DialogInterface dialogInterface, int i) {
        dismissDialog();
        if (confirmDialogInfo.kind == 1001) {
            notificationSettings.setDefault();
            Moca.instance().updateNotifications(notificationSettings);
            RegistrationFragment.setChangeNumberPending(true);
            // In the global lists the top category is reported to SettingsManager and prefs are
            // saved. A per-contact reset only touches that contact's notification object.
            if(!isContactNotifications) {
                SettingsManager.getInstance().onItemChanged(getTopSetting());
                SettingsManager.getInstance().savePrefs();
            }
            refreshSettingsList();
        }
    }

    private void onConfirmNegative(DialogInterface dialogInterface, int i) {
        dismissDialog();
    }

    /**
     * Each part of the dialog is added only when its text is non-empty, so a request without
     * secondaryText shows no Cancel button. The dialog goes into the shared slot and can be closed
     * by touching outside it.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(getActivity(),
                        ThemeManager.isDark()?
                                android.R.style.Theme_DeviceDefault_Dialog_Alert :
                                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

         if(!TextUtils.isEmpty(confirmDialogInfo.title)) {
             dialogBuilder.setTitle(confirmDialogInfo.title);
         }

         if(!TextUtils.isEmpty(confirmDialogInfo.summary)) {
             dialogBuilder.setMessage(confirmDialogInfo.summary);
         }

         if(!TextUtils.isEmpty(confirmDialogInfo.primaryText)) {
             dialogBuilder.setPositiveButton(
                     confirmDialogInfo.primaryText, new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialogInterface, int i) {
                             onConfirmPositive(dialogInterface, i);
                         }
                     });
         }

        if(!TextUtils.isEmpty(confirmDialogInfo.secondaryText)) {
            dialogBuilder.setNegativeButton(confirmDialogInfo.secondaryText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            onConfirmNegative(dialogInterface, i);
                        }
                    });
        }

        dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        ThemeManager.getInstance().tintWindow(dialog.getWindow());
    }

}
