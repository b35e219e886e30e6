package com.pelvino.triton;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.pelvino.triton.AppModels.ActivityState;
import com.pelvino.triton.AppModels.ChatMessage;
import com.pelvino.triton.AppModels.Contact;
import com.pelvino.triton.AppModels.LocalUser;
import com.pelvino.triton.AppModels.Pair;
import com.pelvino.triton.AppModels.PresenceLevel;
import com.pelvino.triton.AppModels.Screen;
import com.pelvino.triton.AppModels.SettingsItem;
import com.pelvino.triton.AppModels.SettingsKey;
import com.pelvino.triton.AppModels.UserSettings;
import com.pelvino.triton.dialog.PopupMenu2;
import com.pelvino.triton.dialog.RecordInfo;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.SoundPlayer;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.BadgeCounter;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.LocaleStrings;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.fcm.MyFirebaseMessagingService;
import com.pelvino.triton.nativeapp.NativeContactsHelper;
import com.pelvino.tritonsdk.MOCA_STATE;
import com.pelvino.tritonsdk.Moca;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements
        BaseFragment.OnFragmentSelectedListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        View.OnClickListener,
        TritonBroadcastReceiver.Listener {

    // Static fields
    public static String lastScreenTitle;
    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    private static String lastAction = "";
    public static String currentUserName = "";
    public static LocalUser accountInfo = new LocalUser();
    public static boolean isForeground = false;
    private static int badgeCount = -1;
    /**
     * Starts at -1. onStart runs the full session and registration path while this is 0 or less,
     * or while the Registration screen is current. The value 1 also forces Registration.
     */
    private static int iconTint = -1;

    public static Screen currentScreen = Screen.None;
    private static Screen initialScreen = Screen.Contacts;
    public static ActivityState callState = ActivityState.NONE;

    // Instance fields - UI
    private ImageView avatarView;
    private View headerDivider;
    private RelativeLayout chatLayout;
    private RelativeLayout emptyLayout;
    private View divider;
    private TextView emptyText;
    private TextView subtitleView;
    private Dialog dialog;
    private RecordInfo alertInfo;
    private FloatingActionButton addFab2;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation2;
    private FrameLayout contentFrame;
    private MenuItem menuItem;
    private TextView headerText;
    private TextView nameLabel;
    private TextView counterText;
    private ImageView iconView;
    private ImageView avatarView3;
    private ImageView avatarIcon;

    // Instance fields - State
    private boolean exitRequested = false;
    private final Map<Integer, List<ChatMessage>> chatMessagesByTab = new HashMap<>();
    private boolean isCallActive = false;
    public Handler handler = new Handler();
    /**
     * Levels seen since the last reset, in arrival order. updateConnectionStatus derives the
     * progress bar from which levels are present.
     */
    private final LinkedHashMap<PresenceLevel, String> connectionEvents = new LinkedHashMap<>();
    private final Runnable delayedTask;
    private final int[] menuItemIds;
    private Menu optionsMenu;
    private boolean isMenuReady;
    private final List<Pair<Screen, Object>> screenStack;
    private Screen pendingScreen;
    private Fragment currentFragment;
    private final List<PopupMenu2.MenuItem2> optionItems;
    private final Runnable delayedStopRunnable;
    private Contact chatData;

        /**
         * Builds the menu on each invalidation. Every known item is hidden first, then the items
         * for the active screen are shown again. Returning false when no fragment is attached
         * keeps the menu from being displayed.
         */
        @Override
        public boolean onPrepareOptionsMenu(Menu menu) {
            optionsMenu = menu;

            for (int id : menuItemIds) {
                menu.findItem(id).setVisible(false);
            }

            if (currentFragment == null) {
                return false;
            }

            menuItem = optionsMenu.findItem(R.id.action_refresh_progress);
            Screen activeScreen = initialScreen;

            // The selected tab decides the menu while the current fragment belongs to it.
            // Otherwise the screen currently shown decides.
            if (!((BaseFragment) currentFragment).isSelected(activeScreen)) {
                activeScreen = currentScreen;
            }

            // The three main tabs share search, status, settings, map, gallery and meetings
            // entries. The second switch adds tab-specific items on top of these.
            switch (activeScreen) {
                case Chats:
                case Calls:
                case Contacts:
                    menu.findItem(R.id.action_search).setVisible(true);
                    MenuItem addItem = menu.findItem(R.id.action_add);

                    switch (activeScreen) {
                        case Chats:
                            addItem.setIcon(R.drawable.msg_icon);
                            break;

                        case Calls:
                            addItem.setIcon(R.drawable.call_pickup_icon);
                            break;

                    }

                    // The add item is hidden on every tab, whatever icon it was given above.
                    // Contacts keeps whichever icon the item already had.
                    addItem.setVisible(false);

                    MenuItem statusItem = menu.findItem(R.id.action_status).setVisible(true);
                    LocaleStrings.lookup("D4", "Status");
                    statusItem.setTitle("Status");

                    MenuItem privacyItem = menu.findItem(R.id.action_mystatus_privacy).setVisible(false);
                    LocaleStrings.lookup("V39", "Privacy");
                    privacyItem.setTitle("Privacy");

                    MenuItem settingsItem = menu.findItem(R.id.action_settings).setVisible(true);
                    LocaleStrings.lookup("D6", "Settings");
                    settingsItem.setTitle("Settings");

                    MenuItem mapItem = menu.findItem(R.id.action_map).setVisible(true);
                    LocaleStrings.lookup("V179", "Map");
                    mapItem.setTitle("Map");

                    menu.findItem(R.id.action_subscribe).setVisible(false);

                    MenuItem galleryItem = menu.findItem(R.id.action_gallery).setVisible(true);
                    LocaleStrings.lookup("D7", "Gallery");
                    galleryItem.setTitle("Gallery");

                    {
                        int meetingCount = ChatManager.getInstance().getMeetingCount();
                        int unseenMeetingCount = ChatManager.getInstance().countUnseenMeetings();

                        String title = "Meetings List";
                        LocaleStrings.lookup("D7", "Meetings List");
                        if (meetingCount != 0) {
                            title = "Meetings List (" + meetingCount + ")";
                        }

                        // Example: 3 meetings with 1 unseen gives the title "Meetings List (3)*".
                        // With no meetings and none unseen, the plain title is used.
                        title = unseenMeetingCount == 0 ? title : title + "*";

                        menu.findItem(R.id.action_meetings_list)
                                .setVisible(true)
                                .setTitle(title);
                    }

                    // The item under action_wb_sessions is reused as "Add personal contact" and is
                    // shown only on the Contacts tab.
                    boolean showWhiteboardOption = activeScreen == Screen.Contacts;

                    MenuItem personalContactItem = menu.findItem(R.id.action_wb_sessions)
                            .setVisible(showWhiteboardOption);
                    LocaleStrings.lookup("", "Add personal contact");
                    personalContactItem.setTitle("Add personal contact");
                    break;
            }

            switch (activeScreen) {

                case Chats: {
                    MenuItem starredItem = menu.findItem(R.id.action_starredMessages).setVisible(true);
                    LocaleStrings.lookup("D36", "Starred messages");
                    starredItem.setTitle("Starred messages");
                    MenuItem recordingsItem = menu.findItem(R.id.action_sync_contacts)
                            .setVisible(accountInfo.loggedIn || accountInfo.registering);
                    LocaleStrings.lookup("", "Recordings");
                    recordingsItem.setTitle("Recordings");
                    break;
                }

                case Contacts: {
                    MenuItem syncItem = menu.findItem(R.id.action_sync_contacts).setVisible(false);
                    String refreshTitle = activeScreen == Screen.Contacts ? "Refresh" : "Contacts Refresh";
                    LocaleStrings.lookup("D3", refreshTitle);
                    syncItem.setTitle(refreshTitle);
                    menu.findItem(R.id.action_edit).setVisible(false);
                    break;
                }

                case Calls: {
                    MenuItem clearItem = menu.findItem(R.id.action_clear_callLogs);
                    LocaleStrings.lookup("D41", "Clear call logs");
                    clearItem.setTitle("Clear call logs");

                    menu.findItem(R.id.action_clear_callLogs).setVisible(false);

                    Drawable refreshIcon = ImageUtils.getTintedDrawable(R.drawable.wb_refresh_black_24dp, -1, getTabColor(true));

                    MenuItem refreshItem = menu.findItem(R.id.action_schedule_meeting_refresh)
                            .setVisible(false)
                            .setIcon(refreshIcon);
                    LocaleStrings.lookup("", "Refresh call logs");
                    refreshItem.setTitle("Refresh call logs");

                    MenuItem recordingsItem = menu.findItem(R.id.action_sync_contacts)
                            .setVisible(accountInfo.loggedIn || accountInfo.registering);
                    LocaleStrings.lookup("", "Recordings");
                    recordingsItem.setTitle("Recordings");
                    break;
                }

                case Chat:
                    menu.findItem(R.id.action_delete_all).setVisible(true);
                    break;

                // Detail screens let their own fragment adjust the menu. Each fragment is reached
                // through its static instance and skipped when none exists.
                case ContactEdit:
                    if (ContactEditFragment.getInstance() != null) {
                        ContactEditFragment.getInstance().onPrepareOptionsMenu(menu);
                    }
                    break;

                case Messenger:
                    if (ConferencePartyListFragment.getInstance() != null) {
                        ConferencePartyListFragment.getInstance().onPrepareOptionsMenu(menu);
                    }
                    break;

                case ShareContacts:
                    if (ContactsPickerFragment.getInstance() != null) {
                        menu.findItem(R.id.action_search).setVisible(true);
                    }
                    break;

                case Messenger2:
                    if (InputFragment.getInstance() != null) {
                        InputFragment.getInstance().onPrepareOptionsMenu(menu);
                    }
                    break;

                case NativeLogin:
                    if (RegistrationFragment.getInstance() != null) {
                        RegistrationFragment.getInstance().onPrepareOptionsMenu(menu);
                    }
                    break;

                case WbSessionsList:
                    if (ActiveSessionsFragment.getInstance() != null) {
                        ActiveSessionsFragment.getInstance().onPrepareOptionsMenu(menu);
                    }
                    break;

                case WhiteBoardVideo:
                    if (ClubbedImagesFragment.getInstance() != null) {
                        ClubbedImagesFragment.getInstance().onPrepareOptionsMenu(menu);
                    }
                    break;

                case ImageViewer:
                    if (MediaViewerFragment.getInstance() != null) {
                        MediaViewerFragment.getInstance().onPrepareOptionsMenu(menu);
                    }
                    break;

                case BuddyInfo:
                    if (ContactInfoFragment.getInstance() != null) {
                        ContactInfoFragment.getInstance().onPrepareOptionsMenu(menu);
                    }
                    break;

                case ContactMap:
                    if (CallManager.getInstance() != null) {
                        CallManager.getInstance().onPrepareOptionsMenu(menu);
                    }
                    break;

                // The reset entry appears only for the two notification settings pages. The tick
                // "Update" entry appears only for the call-forward page.
                case CallForwardSetting:
                    if (SettingsFragment.isSettingsVisible()) {
                        SettingsItem topSetting = SettingsFragment.getInstance().getTopSetting();
                        if (topSetting != null) {
                            SettingsKey key = topSetting.key;
                            if (key == SettingsKey.Notifications || key == SettingsKey.Custom_Notifications) {
                                menu.findItem(R.id.action_reset_notification_settings).setVisible(true);
                            }
                        }

                        if (topSetting != null && topSetting.key == SettingsKey.CC_CallForward) {
                            Drawable icon = ImageUtils.getTintedDrawable(R.drawable.tick_single, -1, getTabColor(true));
                            MenuItem updateItem = menu.findItem(R.id.action_schedule_meeting_create)
                                    .setVisible(true);
                            LocaleStrings.lookup("", "Update");
                            updateItem.setTitle("Update").setIcon(icon);
                        }
                    }
                    break;

                case CreateMeetingInfo2:
                    if (CreateMeetingFragment.getInstance() != null) {
                        CreateMeetingFragment.getInstance().onPrepareOptionsMenu(menu);
                    }
                    break;

                case PredefineEdit:
                    menu.findItem(R.id.action_add_predefine_text).setVisible(true);
                    break;

                case MyName:
                    if (PhoneListFragment.isActive()) {
                        PhoneListFragment.getInstance().onPrepareOptionsMenu(menu);
                    }
                    break;

                case GeoMap:
                    if (GeoMapFragment.isActive()) {
                        // The value 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps Share in the
                        // action bar rather than the overflow.
                        menu.findItem(R.id.action_share).setVisible(true).setShowAsAction(2);
                    }
                    break;

                case ScreenShareView:
                    if (ScreenShareFragment.getInstance() != null) {
                        ScreenShareFragment.getInstance().onPrepareOptionsMenu(menu);
                    }
                    break;

                case Recordings:
                    if (RecordingsFragment.getInstance() != null) {
                        RecordingsFragment.getInstance().onPrepareOptionsMenu(menu);
                    }
                    break;

                case PicInPic:
                    if (ProfileFullImageFragment.getInstance() != null) {
                        ProfileFullImageFragment.getInstance().onPrepareOptionsMenu(menu);
                    }
                    break;

                case DocShare:
                    if (DocShareFragment.getActiveFragment() != null) {
                        DocShareFragment.getActiveFragment().onPrepareOptionsMenu(menu);
                    }
                    break;

                case WhiteBoard:
                    if (com.pelvino.triton.whiteboard.WhiteboardFragment.getInstance() != null) {
                        com.pelvino.triton.whiteboard.WhiteboardFragment.getInstance().onPrepareOptionsMenu(menu);
                    }
                    break;

                default:
                    break;
            }

            super.onPrepareOptionsMenu(menu);
            return true;
        }


        /**
         * permissions and grantResults are read by the same index, so they must have equal length.
         * Any exception stops the remaining steps, including the super call, and is discarded.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            try {
                if (permissions != null) {
                    for (int i = 0; i < permissions.length; i++) {
                        // A READ_CONTACTS grant starts a contact sync at once.
                        if (permissions[i].equals(Permission.READ_CONTACTS.getPermissionName())) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                NativeContactsHelper.syncContacts(true);
                            }
                        }
                    }

                    // isForeground acts as a one-shot flag here: it is cleared on the first
                    // permission result that sees it set. The toast appears only if notifications
                    // were also being suppressed, and that flag is cleared too.
                    if (isForeground) {
                        isForeground = false;

                        if (MyFirebaseMessagingService.suppressNotifications) {
                            MyFirebaseMessagingService.suppressNotifications = false;

                            handler.postDelayed(() -> {
                                LocaleStrings.lookup("", "Unable to process call. Storage permission not available");
                                ToastHelper.showToast("Unable to process call. Storage permission not available");
                            }, 500);
                        }
                    }
                }

                PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } catch (Exception e) {
                // Ignore
            }
        }

        @Override
        protected void onResume() {
            super.onResume();
            lastAction = "onResume";

            BadgeCounter.refresh(this);
            Moca.instance().updateContext(this);
            registerRegistrationReceiver();
            refreshIfIdle();
        }

        /**
         * Nothing is written to the bundle and super is not called, so the framework saves no view
         * or fragment state for recreation.
         */
        @SuppressLint("MissingSuperCall")
        @Override
        protected void onSaveInstanceState(Bundle savedInstanceState) {
            // Intentionally empty
        }

        @Override
        public void onStart() {
            super.onStart();

            if (exitRequested) {
                finish();
                return;
            }

            // A saved BuddyProfile or Profile screen is reopened only when the intent carries no
            // NTY_STYPE extra.
            if (TextUtils.isEmpty(getIntent().getStringExtra("NTY_STYPE"))) {
                if (currentScreen == Screen.BuddyProfile) {
                    // The profile argument is taken from the top of screenStack, so an empty stack
                    // skips the reopen.
                    if (screenStack.size() != 0) {
                        openBuddyProfile(screenStack.get(screenStack.size() - 1).second);
                    }
                } else if (currentScreen == Screen.Profile) {
                    startActivity(new Intent(this, ProfileActivity.class));
                }
            }

            lastAction = "onStart";
            ToastHelper.init(this);

            String contactId = getIntent().getStringExtra("CONTACT_ID");
            Contact selectedContact = null;
            ArrayList<Contact> contacts;

            // A non-zero WIDGET_ID takes precedence over CONTACT_ID. A CONTACT_ID of "0" is
            // treated the same as none.
            if (getIntent().getIntExtra("WIDGET_ID", 0) != 0) {
                contacts = AppPrefs.getContactShortcut(MainActivity.getInstance(),
                        getIntent().getIntExtra("WIDGET_ID", 0), null);
                if (contacts.size() != 0) {
                    selectedContact = contacts.get(0);
                }
            } else if (!TextUtils.isEmpty(contactId) && !contactId.equalsIgnoreCase("0")) {
                contacts = AppPrefs.getContactShortcut(MainActivity.getInstance(), 0, contactId);
                if (contacts.size() != 0) {
                    selectedContact = contacts.get(0);
                }
            }

            String widgetAction = getIntent().getStringExtra("WIDGET_ACTION");
            if (selectedContact != null && !TextUtils.isEmpty(widgetAction)) {
                isCallActive = ChatManager.setPendingAction(widgetAction, selectedContact);
                // The action is cleared on the intent after it is handed over. A later onStart
                // with the same intent then does not repeat it.
                getIntent().putExtra("WIDGET_ACTION", "");
            }

            // Any one of a data URI, a customAppUri extra or an SM_ID extra routes the intent
            // through deep-link handling.
            if (getIntent().getData() != null
                    || getIntent().getStringExtra("customAppUri") != null
                    || getIntent().getStringExtra("SM_ID") != null) {
                handleDeepLink(getIntent());
            }

            callState = ActivityState.ACTIVE;
            cancelAllNotifications();

            // Any other iconTint value skips session start and refreshes the call state after one
            // second.
            if (iconTint <= 0 || currentScreen == Screen.Registration) {
                long firstLoginTime = AppPrefs.getFirstLoginTime();
                startMocaSession();

                // A pending registration goes straight to the Registration screen. It returns
                // early, so login and credential checks never run in that state.
                if (Moca.instance() != null
                        && Moca.instance().getMocaState() == MOCA_STATE.MOCA_STATE_REGISTER_PENDING) {
                    avatarIcon.setVisibility(View.GONE);
                    showScreen(Screen.Registration, RegistrationFragment.pendingUser);
                    scheduleDelayedSync();
                    return;
                }

                // A stored first-login time of -1, or iconTint of 1, lands on the Registration
                // screen instead of initialising the client.
                if (firstLoginTime != -1 && iconTint != 1) {
                    initMocaClient(true, false);

                    if (!AppPrefs.isGuestLogin()) {
                        UserSettings prefs = SettingsManager.getInstance().getPrefs();
                        boolean hasSettings = false;

                        if (prefs != null && prefs.callSettings.enabled) {
                            hasSettings = true;
                        }

                        // The credential prompt replaces the init event. Both branches return, so
                        // scheduleDelayedSync is reached only on the Registration paths.
                        if (AppUtils.isEnabled(MainActivity.getInstance()) && hasSettings) {
                            AppUtils.showCredentialPrompt(getInstance());
                            return;
                        }
                        handleInitEvent(LOG_TAG + "->onStart");
                        return;
                    } else {
                        getInstance().showScreen(Screen.Registration);
                    }
                } else {
                    avatarIcon.setVisibility(View.GONE);
                    showScreen(Screen.Registration, RegistrationFragment.pendingUser);
                }

                scheduleDelayedSync();
            } else {
                handler.postDelayed(() -> refreshCallState(), 1000);
            }
        }

        @Override
        protected void onStop() {
            lastAction = "onStop";
            // The stop work runs half a second after onStop, not inline.
            handler.postDelayed(delayedStopRunnable, 500);
            // The launcher badge is set to the unread total at the moment the activity stops.
            BadgeCounter.setCount(this, ChatManager.getInstance().getTotalUnreadCount());
            dismissPicInPic();
            super.onStop();
        }

        public void handleDelayedIntent() {
            if (getIntent() != null && getIntent().getType() != null) {
                // Only intents with a MIME type are handled, two seconds after the call.
                handler.postDelayed(this::handleNativeIntent, 2000);
            }
        }

        public void showTitle(String title, String subtitle) {
            // Main screens show the bold app name unless the title is "Archived chats", and they
            // ignore the subtitle. title must not be null.
            if (isMainScreen(currentScreen)) {
                if (!TextUtils.isEmpty(subtitle) && subtitle.length() == 0) {
                }

                LocaleStrings.lookup("", "Archived chats");
                boolean isArchived = title.equals("Archived chats");

                if (isArchived) {
                    headerText.setText(title);
                    headerText.setTypeface(null, Typeface.NORMAL);
                    counterText.setVisibility(View.GONE);
                } else {
                    headerText.setText(getAppName());
                    headerText.setTypeface(null, Typeface.BOLD);
                    counterText.setVisibility(View.GONE);
                }
            } else {
                headerText.setText(title);
                headerText.setTypeface(null, Typeface.NORMAL);
                setSubtitle(subtitle);
            }
        }

        public void openPictureInPicture(String filePath) {
            HashMap<String, String> screenData = new HashMap<>();
            screenData.put("path", filePath);
            getInstance().showScreen(Screen.PicInPic, screenData);
        }

        public void applyTitleAndHide(boolean hideViews, String title, String subtitle) {
            showTitle(title, subtitle);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.t(false);
            }

            iconView.setVisibility(View.GONE);

            if (hideViews) {
                emptyLayout.setVisibility(View.GONE);
                avatarView3.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                headerDivider.setVisibility(View.GONE);
                avatarView.setVisibility(View.GONE);
            }
        }

        public void setActionBarVisible(boolean visible) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar == null) {
                return;
            }

            // CallView always hides the action bar, even when visible is true.
            if (currentScreen == Screen.CallView || !visible) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }

        public void setSizeFlag(boolean flag) {
            isMenuReady = flag;
        }

        public void updateConnectionStatus(String message, PresenceLevel level, boolean showProgress) {
            // While the account is UserActive, ReceivedTurn2 and ReceivedTurn2Fail reports are
            // dropped. They change neither the history, nor the presence, nor the bar.
            if (accountInfo.presence == PresenceLevel.UserActive) {
                switch (level) {
                    case ReceivedTurn2Fail:
                    case ReceivedTurn2:
                        return;
                    default:
                        break;
                }
            } else {
                // When not UserActive, Connected wipes the event history. NotConnected also wipes
                // it but carries over a non-empty UserInActive message, so the 15-point base
                // survives a disconnect.
                switch (level) {
                    case Connected:
                        connectionEvents.clear();
                        break;

                    case NotConnected:
                        String existingMessage = connectionEvents.get(PresenceLevel.UserInActive);
                        connectionEvents.clear();
                        if (!TextUtils.isEmpty(existingMessage)) {
                            connectionEvents.put(PresenceLevel.UserInActive, existingMessage);
                        }
                        break;
                }
            }

            // connectionEvents holds one message per level. Putting an existing level replaces its
            // message but keeps the level's original position in the LinkedHashMap.
            connectionEvents.put(level, message);

            switch (level) {
                case Connected:
                    break;
                case NotConnected:
                    break;
                default:
                    break;
            }

            // presence is updated only after the filtering above. The UserActive check at the top
            // therefore sees the previous level, not this one.
            accountInfo.presence = level;

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) divider.getLayoutParams();
            int progress = 1;

            // The bar width is rebuilt from scratch on every call from the set of levels in
            // connectionEvents. Only the newest level's value decides whether the bar is drawn at
            // all; a value of zero or less collapses it to width 0.
            if (level.value > 0) {
                if (connectionEvents.containsKey(PresenceLevel.Connected)) {
                    progress = 25;
                } else {
                    if (connectionEvents.containsKey(PresenceLevel.UserInActive)) {
                        progress = 15;
                    }
                    if (connectionEvents.containsKey(PresenceLevel.NotConnected)) {
                        progress = progress + 5;
                    }
                }

                if (connectionEvents.containsKey(PresenceLevel.UserActive)) {
                    progress = progress + 25;
                }
                if (connectionEvents.containsKey(PresenceLevel.ReceivedTurn1)) {
                    progress = progress + 10;
                }
                if (connectionEvents.containsKey(PresenceLevel.ReceivedTurn2)
                        || connectionEvents.containsKey(PresenceLevel.ReceivedTurn2Fail)) {
                    progress = progress + 10;
                }
                // A Rest level replaces the whole sum with that level's own value. RestNotActive
                // wins when both Rest levels are present.
                if (connectionEvents.containsKey(PresenceLevel.RestNotActive)) {
                    progress = PresenceLevel.RestNotActive.value;
                } else if (connectionEvents.containsKey(PresenceLevel.RestActive)) {
                    progress = PresenceLevel.RestActive.value;
                }

                // A full bar is held back to 90 while a failed ReceivedTurn2 is on record.
                if (progress == 100 && connectionEvents.containsKey(PresenceLevel.ReceivedTurn2Fail)) {
                    progress = progress - 10;
                }

                // Worked example: the events Connected, UserActive, ReceivedTurn1 and
                // ReceivedTurn2 give 25 + 25 + 10 + 10 = 70, so on a 1080 px wide screen the bar
                // is 1080 * 70 / 100 = 756 px wide. The multiplication happens before the
                // division, so integer division does not drop the fraction early.
                params.width = (ScreenUtils.getScreenInfo().width * progress) / 100;
            } else {
                params.width = 0;
            }

            params.height = ScreenUtils.dpToPx(3);
            divider.setLayoutParams(params);
            nameLabel.setVisibility(View.GONE);
        }

        public void setWidgetInfo(Contact contact) {
            chatData = contact;
        }

        public void selectTab(Screen screen) {
            initialScreen = screen;
            BaseFragment.setLastSelectedType(screen);

            // Switching to Calls skips the recent-count update.
            if (initialScreen != Screen.Calls) {
                updateRecentCount();
            }

            // Only Calls and Chats reach refreshIfIdle. ContactMap and every other screen return
            // first.
            switch (initialScreen) {
                case ContactMap:
                    if (CallManager.isActive()) {
                        CallManager.getInstance().setMapVisible(true);
                    }
                    return;

                case Calls:
                    if (CallsFragment2.isActive()) {
                        CallsFragment2.getInstance().refresh();
                    }
                    break;

                case Chats:
                    if (ChatsFragment.isActive()) {
                        ChatsFragment.getInstance().refreshChatList();
                    }
                    break;

                default:
                    return;
            }

            refreshIfIdle();
        }

        /**
         * Plays one sound or message through SoundPlayer. A new run stops the previous player
         * first, so at most one plays at a time.
         */
        private static class BackgroundTask implements Runnable {
            private int mode;
            private String address;
            private String address2;
            private String text;
            private SoundPlayer notification;
            public long startTime = -1;

            private boolean isActive() {
                if (notification != null) {
                    return notification.isPlaying();
                }
                return false;
            }

            private void setParams(String address, String address2, int mode, String text) {
                this.address = address;
                this.address2 = address2;
                this.mode = mode;
                this.text = text;
            }

            private void cancelNotification() {
                if (notification != null) {
                    notification.stop();
                }
            }

            @Override
            public void run() {
                // A mode of -1 with no text means there is nothing to play, and the current player
                // is left untouched.
                if (mode == -1 && TextUtils.isEmpty(text)) {
                    return;
                }

                cancelNotification();
                notification = new SoundPlayer(address, address2, mode, text);
                notification.setLooping(false);

                if (!TextUtils.isEmpty(text)) {
                    // Playback with text is limited to five seconds.
                    notification.setDurationSeconds(5);
                }

                notification.play();
                // startTime is stamped after play() is called and stays -1 until the first run.
                startTime = System.currentTimeMillis();
            }
        }

        public void applyBackground() {
            contentFrame.setBackgroundColor(getThemeColorAccent());
            getWindow().setBackgroundDrawable(null);
        }
    }
