package com.pelvino.triton;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvino.triton.dialog.RecordInfo;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.VibrationPlayer;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.CallStateListener;
import com.pelvino.triton.apputils.ImageResizer;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.BadgeCounter;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.WorkerThread;
import com.pelvino.triton.nativeapp.NativeContactsHelper;
import com.pelvino.triton.drawing.ScribbleStore;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.triton.whiteboard.WhiteboardFragment;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.g;

/**
 * Main screen: it hosts the fragment container, toolbar, tabs and action buttons. It handles view
 * clicks, fragment selection and app broadcasts.
 */
public class MainActivity extends AppCompatActivity
        implements BaseFragment.OnFragmentSelectedListener,ActivityCompat.OnRequestPermissionsResultCallback,View.OnClickListener,TritonBroadcastReceiver.Listener
{
    private int appPid = -1;
    /**
     * Name of the last lifecycle step seen. It is static, so the value is kept across activity
     * instances.
     */
    private static String lastAction = "";
    private NotificationManager notificationManager;
    private Toolbar toolbar;
    private SearchView searchView;
    private String currentQuery;
    private TextView headerText;
    private TextView counterText;
    private Menu optionsMenu;
    private LinearLayout tabLayout, bottomBar, bottomBar2;
    private TextView conferenceTab, nameText, contactsTab, chatsTab;
    private FrameLayout contentFrame;
    private Fragment currentFragment;
    private View divider, headerDivider;
    private BroadcastReceiver registrationReceiver;
    private TextView nameLabel;
    /**
     * Static, so it is shared by every instance and kept when the activity is recreated.
     */
    public static ChatHelper.AccountInfo accountInfo = new ChatHelper.AccountInfo();
    public static boolean isForeground = false;
    private static int darkThemeColor = -1;
    private static int badgeCount = -1;
    private boolean isLoading;
    private CallStateListener callManager = null;
    private TelephonyManager telephony;

    public static String lastScreenTitle;
    /**
     * Static screen tracking, read by option handling and search to decide which fragment acts.
     */
    public static ChatHelper.ScreenType currentScreen = ChatHelper.ScreenType.None;
    private static ChatHelper.ScreenType initialScreen = ChatHelper.ScreenType.Contacts;
    public static ChatHelper.ActivityState callState = ChatHelper.ActivityState.NONE;
    private boolean exitRequested = false;
    private boolean isCallActive = false;
    private boolean isMenuReady;
    private ChatHelper.ScreenType pendingScreen;
    public static int outgoingCount = -1;

    private RelativeLayout emptyLayout, emptyLayout2, appInfoBanner;
    private TextView titleText, appInfoText,  emptyText;
    private ImageView iconImage, iconView, avatarImage, avatarIcon, avatarView2,
            avatarView3, avatarView;
    private FloatingActionButton addFab, callFab, addFab2, chatFab, addFab3,fabAdd;
    private Animation fadeInAnimation, fadeOut, fadeOutAnimation, fadeOutAnimation2;
    private RecordInfo alertInfo;
    private Window window;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean root = isTaskRoot();
        String action = intent.getAction();
        lastAction = "onCreate";

        // FCM payloads are handed to Moca before any early return, so the finish and exit paths
        // below still deliver them. Moca may not exist yet on a cold start, hence the null check.
        if(Moca.instance() != null)
            Moca.instance().handleFcmMessages(intent,null,false);

        // Launched again from the launcher while a task already exists
        if (!root && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && action != null && action.equals(Intent.ACTION_MAIN))
        {
            // A second launcher start while the task already exists closes this copy at once,
            // leaving the existing task in front; no setup runs.
            finish();
            return;
        }

        // When the shared call state says EXIT, the activity returns before setCurrentInstance,
        // preferences, listeners and views are set up. Only exitRequested is set and reloadContent
        // runs, so code reached from here must not use any view field.
        if (callState == ChatHelper.ActivityState.EXIT)
        {
            exitRequested = true;
            reloadContent();
            return;
        }
        setCurrentInstance(this);

        setAppName(getResources().getString(R.string.app_name), true);
        PermissionHelper.setActivity(this);
        // isForeground holds whatever requestAllPermissions returns.
        isForeground = PermissionHelper.requestAllPermissions();

        AppPrefs.initPrefs(this);
        // initPrefs must run before the first read from AppPrefs.
        lastScreenTitle = AppPrefs.getStringScoped("LAST_LOGGED_IN_USER",
                accountInfo.mobileNo,false);
        ThemeManager.initTheme(this);
        g.m(this);
        BadgeCounter.init(this);
        ImageResizer.setContext(this);
        ToastHelper.init(this);
        SettingsManager.init();
        ScreenUtils.init(this);
        ImageUtils.setContext(this);
        ScribbleStore.init();
        LocationService.loadSettings();
        WorkerThread.prepare();
        appPid = Process.myPid();
        // The system may return no TelephonyManager. In that case callManager stays null and no
        // call-state listener is registered.
        telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null)
        {
            callManager = new CallStateListener();
            telephony.listen(callManager, PhoneStateListener.LISTEN_CALL_STATE);
            // Seeds the stored call state from the current value, so it is set before any listener
            // callback arrives.
            CallStateListener.setCallState(telephony.getCallState());
        }
        // Paired with the "revert" call in onPause.
        setAudioMode("initial");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.app_bar_main);
        window = getWindow();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        bottomBar2 = findViewById(R.id.cmLlReturnToCallHolder);
        RelativeLayout bannerHolder1 = (RelativeLayout) findViewById(R.id.cmRlActiveSessionHolder);

        bottomBar = findViewById(R.id.cmTabLlTabs);
        // The tab bar, dot, background icon and footer banner all start hidden.
        bottomBar.setVisibility(View.GONE);

        conferenceTab = findViewById(R.id.cmTabTvConference);
        nameText = findViewById(R.id.cmTabTvRecent);
        contactsTab = findViewById(R.id.cmTabTvContacts);
        avatarView2 = findViewById(R.id.cmTabIvDot);
        chatsTab = findViewById(R.id.cmTabTvChats);
        avatarView2.setVisibility(View.GONE);
        contentFrame = findViewById(R.id.fragment_container);

        RelativeLayout floatingHolder = (RelativeLayout) findViewById(R.id.cmRlSingleActiveSession);
        VideoOverlay.bindViews(floatingHolder, contentFrame);

        ActiveSessionBanner.attach(bottomBar2, bannerHolder1);

        RelativeLayout rootLayout = findViewById(R.id.cmRlRootView);
        emptyLayout2 = findViewById(R.id.abmRlImage);
        iconView = findViewById(R.id.abmIvBack);
        avatarView3 = findViewById(R.id.abmIvIcon);
        emptyText = findViewById(R.id.abmTvChar);
        headerDivider = findViewById(R.id.abmVBuddyPresence);
        avatarView = findViewById(R.id.abmIvBlocked);
        tabLayout = findViewById(R.id.abmLlTitle);
        headerText = findViewById(R.id.abmTvTitle);
        counterText = findViewById(R.id.abmTvSubTitle);
        avatarIcon = findViewById(R.id.app_bg_icon);
        avatarIcon.setVisibility(View.GONE);
        addFab = findViewById(R.id.abmFabChat);
        callFab = findViewById(R.id.abmFabAudio);
        addFab2 = findViewById(R.id.abmFabVideo);
        chatFab = findViewById(R.id.abmFabDialer);
        addFab3 = findViewById(R.id.abmFabVoiceMail);
        fabAdd = findViewById(R.id.abmFabAdd);

        fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_open);
        fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_close);
        fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_rotate_clockwise);
        fadeOutAnimation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_rotate_anticlockwise);

        emptyLayout = findViewById(R.id.cmRlNoNetworkMsg);
        titleText = findViewById(R.id.cmTvNoNetworkMsg);
        iconImage = findViewById(R.id.cmIvNoNetworkMsgHide);
        appInfoBanner = findViewById(R.id.cmRlFooter);
        avatarImage = findViewById(R.id.cmIvAppInfoClose);
        appInfoText = findViewById(R.id.cmTvAppInfo);
        appInfoBanner.setVisibility(View.GONE);

        counterText.setText("");
        counterText.setVisibility(View.GONE);
        headerText.setSingleLine();
        counterText.setSingleLine();

        tabLayout.setOnClickListener(this);
        iconView.setOnClickListener(this);
        avatarView3.setOnClickListener(this);
        emptyText.setOnClickListener(this);
        avatarImage.setOnClickListener(this);
        iconImage.setOnClickListener(this);

        conferenceTab.setOnClickListener(this);
        nameText.setOnClickListener(this);
        contactsTab.setOnClickListener(this);
        chatsTab.setOnClickListener(this);

        conferenceTab.setText( LanguageManager.getLocalized("D92", "Conference"));
        nameText.setText( LanguageManager.getLocalized("V178", "Recent"));
        contactsTab.setText( LanguageManager.getLocalized("D70", "Contacts"));
        chatsTab.setText( LanguageManager.getLocalized("D71", "Chats"));
        emptyLayout.setVisibility(View.GONE);
        titleText.setText("");
        applyColors();
        syncProfileCompany();
        // These two views are looked up after applyColors and syncProfileCompany, so both fields
        // are still null while those two calls run on first creation.
        divider = findViewById(R.id.cmVFooterIndicator);
        nameLabel = (TextView) findViewById(R.id.cmTvAppVersion);
        updateConnectionStatus("onCreate-Init", ChatHelper.ConnectionState.None, false);
        addFab.setOnClickListener(this);
        callFab.setOnClickListener(this);
        addFab2.setOnClickListener(this);
        chatFab.setOnClickListener(this);
        addFab3.setOnClickListener(this);
        fabAdd.setOnClickListener(this);
        // The add button starts hidden even though its click listener is set.
        setFabVisible(fabAdd, View.GONE);
        applyThemeColors();
        setSizeFlag(SettingsManager.getInstance().getPrefs().backgroundMode.enabled);
        ChatManager.hasShareIntent(intent);
        handleFcmIntent();
        // Any exception from starting the service is dropped, so onCreate always completes.
        try
        {
            startService(new Intent(MainActivity.this, NotificationHandleService.class));
        } catch (Exception e) {}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        // Any failure while customising search is dropped, and the method still returns true, so
        // the inflated menu is shown with whatever was set before the failure.
        try
        {
            SearchManager mngr = (SearchManager) getSystemService(SEARCH_SERVICE);
            MenuItem searchItem = menu.findItem(R.id.action_search);
            Drawable searchIcon = ImageUtils.getTintedDrawable(R.drawable.ic_search, Color.WHITE, getTabColor(true));
            menu.findItem(R.id.action_search).setIcon(searchIcon).setVisible(true).setTitle(LanguageManager.getLocalized("D306", "Search"));
            searchView = (SearchView) searchItem.getActionView();
            // The arrow buttons are two thirds of the toolbar height, with the multiplication
            // first so integer division loses less. For example, a height of 168 gives 168 * 2 / 3
            // = 112 px. A toolbar not yet laid out reports 0, giving zero-size buttons.
            RelativeLayout.LayoutParams buttonParams =
                    new RelativeLayout.LayoutParams(toolbar.getHeight() * 2/3, toolbar.getHeight() * 2/3);
            Button searchDownButton = new Button(this);
            searchDownButton.setBackgroundResource(R.drawable.ic_down_arrow_white);
            Button searchUpButton = new Button(this);
            searchUpButton.setBackgroundResource(R.drawable.ic_up_arrow_white);
            // Query text field nested inside the SearchView's own layout
            LinearLayout searchLayout = (LinearLayout) searchView.getChildAt(0);
            // These child indexes follow the SearchView's internal view tree. If that tree
            // differs, a cast or null failure is caught below and the extra buttons and text
            // colours are skipped.
            LinearLayout layout2 = (LinearLayout) searchLayout.getChildAt(2);
            LinearLayout layout3 = (LinearLayout) layout2.getChildAt(1);
            AutoCompleteTextView autoComplete = (SearchView.SearchAutoComplete) layout3.getChildAt(0);
            autoComplete.setHintTextColor(Color.GRAY);
            autoComplete.setTextColor(getMainTextColor());
            ((LinearLayout) searchView.getChildAt(0)).addView(searchUpButton, buttonParams);
            ((LinearLayout) searchView.getChildAt(0)).addView(searchDownButton, buttonParams);
            ((LinearLayout) searchView.getChildAt(0)).setGravity(Gravity.BOTTOM);

            searchView.setOnSearchClickListener(this::onRetryClicked);
            searchDownButton.setOnClickListener(this::onSearchIconClick);
            searchUpButton.setOnClickListener(this::onCloseSearchClick);
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
            {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem)
                {
                    // The up and down arrows are only shown when search opens on the ChatView
                    // screen.
                    searchUpButton.setVisibility(currentScreen == ChatHelper.ScreenType.ChatView
                            ? View.VISIBLE : View.GONE);
                    searchDownButton.setVisibility(currentScreen == ChatHelper.ScreenType.ChatView
                            ? View.VISIBLE : View.GONE);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem)
                {
                    return true;
                }
            });
            if (searchView != null)
            {
                searchView.setSearchableInfo(mngr.getSearchableInfo(getComponentName()));
                searchView.setOnQueryTextFocusChangeListener(this::onSearchFocusChange);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
                {
                    @Override
                    public boolean onQueryTextSubmit(String s)
                    {
                        // Submit and every text change send the same lowercased query, so matching
                        // sees no case difference.
                        currentQuery = s.toLowerCase();
                        sendText(true, currentQuery);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String s)
                    {
                        currentQuery = s.toLowerCase();
                        sendText(true, currentQuery);
                        return true;
                    }
                });
            }
        } catch (Exception ignored)
        {
        }
        // Always reports the menu as created, even when customisation failed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // currentFragment must already hold a non-null BaseFragment here. If it reports
        // initialScreen as selected, that screen routes the item; otherwise the static
        // currentScreen does.
        ChatHelper.ScreenType state = ((BaseFragment) currentFragment).isSelected(initialScreen) ?
                initialScreen : currentScreen;
        // Let the fragment of the current screen handle the item first
        switch (state)
        {
            case NewChat:
                if (NewChatFragment.isNewChatVisible())
                    return NewChatFragment.getInstance().onOptionsItemSelected(item);
                break;

            case ContactMap:
                return GeoMapFragment.isMapActive() ?
                        GeoMapFragment.getInstance().onOptionsItemSelected(item) :
                        super.onOptionsItemSelected(item);

            // The picker's own result is ignored; AddToChat always ends in the default handling.
            case AddToChat:
                if (ContactsPickerFragment.isPickerShowing())
                    ContactsPickerFragment.getInstance().onOptionsItemSelected(item);
                return super.onOptionsItemSelected(item);

            case NewStatus:
                if (NewStatusFragment.getInstance() != null)
                    return NewStatusFragment.getInstance().onOptionsItemSelected(item);
                break;

            // DevelopmentAlerts skips the item switch below entirely.
            case DevelopmentAlerts:
                return super.onOptionsItemSelected(item);

            case EditProfilePicture:
                if (ClubbedImagesFragment.getInstance() != null)
                    return ClubbedImagesFragment.getInstance().onOptionsItemSelected(item);
                break;

            case RemoveFromCall:
                if (ConferencePartyListFragment.isConferenceActive(null))
                    return ConferencePartyListFragment.getInstance().onOptionsItemSelected(item);
                break;

            case Recordings:
                if (RecordingsFragment.isBackHandled())
                    return RecordingsFragment.getInstance().onOptionsItemSelected(item);
                break;

            case WhiteboardSessions:
                if (WhiteboardFragment.getInstance() != null)
                    return WhiteboardFragment.getInstance().onOptionsItemSelected(item);
                break;

            case ActiveConference:
                if (CallManager.isActive())
                    return CallManager.getInstance().onOptionsItemSelected(item);
                break;

            case Meetings:
                if (MeetingsFragment.isActive())
                    return MeetingsFragment.getInstance().onOptionsItemSelected(item);
                break;

            case ContactDetails:
                if (ContactDetailsFragment.isActive())
                    return ContactDetailsFragment.getInstance().onOptionsItemSelected(item);
                break;

            case UserDoc:
                if (DocShareFragment.isActiveFor(null))
                    return DocShareFragment.getActiveFragment().onOptionsItemSelected(item);
                break;

            default:
                break;
        }
        // Screen cases that break above, and all other screens, fall through to this common
        // handling.
        switch (item.getItemId())
        {
            case R.id.action_settings:
                showScreen(ChatHelper.ScreenType.Settings);
                break;

            case R.id.action_gallery:
                showScreen(ChatHelper.ScreenType.ProfileGallery);
                break;

            // Home is consumed here and returns true without navigating.
            case android.R.id.home:
                break;

            case R.id.action_add_predefine_text:
                if (PredefinedFragment.isPredefinedVisible())
                    PredefinedFragment.getInstance().onOptionsItemSelected(item);
                break;

            // The same item is routed by screen: Contacts toggles drag mode, Input forwards to its
            // fragment, and other screens do nothing.
            case R.id.action_edit:
                if (state == ChatHelper.ScreenType.Contacts)
                    ContactsFragment.getInstance().toggleDragMode(item);
                else if (state == ChatHelper.ScreenType.Input)
                    InputFragment.getInstance().onOptionsItemSelected(item);
                break;

            case R.id.action_bg_mode:
                setSizeFlag(!isMenuReady);
                break;

            // Registration takes precedence over the Contacts login dialog when both are active.
            case R.id.action_registered_numbers:
                if (RegistrationFragment.isActive())
                    RegistrationFragment.getInstance().onOptionsItemSelected(item);
                else if (ContactsFragment.isContactsVisible())
                    ContactsFragment.getInstance().showLoginAsDialog();
                break;

            case R.id.action_wb_sessions:
                // This item opens AddPersonalContact only on the Contacts screen; elsewhere it is
                // consumed silently.
                if (state == ChatHelper.ScreenType.Contacts)
                {
                    showScreen(ChatHelper.ScreenType.AddPersonalContact);
                }
                break;

            case R.id.action_delete_all:
                switch (state)
                {
                    case AddStatus:
                        if (StatusFragment.isFragmentActive())
                            StatusFragment.getInstance().onOptionsItemSelected(item);
                        break;

                    case Settings:
                        alertInfo = new RecordInfo(-1,
                                LanguageManager.getLocalized("","Delete Account"),
                                LanguageManager.getLocalized("","Are you sure want to delete this account?"));
                        alertInfo.setDetails(LanguageManager.getLocalized("D19","Yes"),
                                LanguageManager.getLocalized("","No"));
                        showAlertDialog();
                        break;

                    default:
                        break;
                }
                break;

            case R.id.action_new_registration:
                // Moca is deactivated before the Registration screen is shown.
                deactivateMoca();
                showScreenWithData(ChatHelper.ScreenType.Registration, null);
                break;

            case R.id.action_status:
                showScreen(ChatHelper.ScreenType.Status);
                break;

            case R.id.action_sync_contacts:
                // One item id serves two roles: on Chats or Calls it opens Recordings, on any
                // other screen it starts a full sync. The sync branch expects Moca.instance() to
                // be non-null.
                if (currentScreen == ChatHelper.ScreenType.Chats || currentScreen == ChatHelper.ScreenType.Calls)
                    showScreen(ChatHelper.ScreenType.Recordings);
                else
                {
                    MOCA_STATUS_CODE status = Moca.instance().synchronizeAll(true);
                    if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    {
                        ToastHelper.showToast(LanguageManager.getLocalized( "W106" , "Try again later"), -1);
                    }
                }
                break;
            case R.id.action_invite_a_friend:
                AppUtils.inviteFriends();
                break;
            case R.id.action_schedule_meeting_refresh:
                if (CallsFragment2.isActive())
                {
                    MOCA_STATUS_CODE status =
                            Moca.instance().getCallLogs();
                    if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    {
                        ToastHelper.showToast(LanguageManager.getLocalized( "W107" , "Unable to process. Try again later"), -1);
                    }
                }
                break;

            case R.id.action_map:
                if (accountInfo.locationEnabled) {
                    showScreen(ChatHelper.ScreenType.ContactMap);
                } else {
                    ToastHelper.showToast("Location feature is not enabled. Please check with your administrator");
                }
                break;
            case R.id.action_meetings_list:
                showScreen(ChatHelper.ScreenType.Meetings);
                break;
            // Consumed with no action.
            case R.id.action_mystatus_privacy: {
                return true;
            }
            case R.id.action_starredMessages:
                // The timestamp suffix makes each starred-messages request reference distinct from
                // earlier ones.
                String ref =  "starmsg" + System.currentTimeMillis();
                MOCA_STATUS_CODE status = Moca.instance().searchPaginationData(ref,
                        -1,-1,"allstarmsg", "all",null);
                if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                {
                    ToastHelper.showToast(LanguageManager.getLocalized("W107", "Unable to process. Try again later"), -1);
                }
                break;

            default:
                // Only unknown ids reach the superclass; every handled id returns true below.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one instead of the launch
        // intent.
        setIntent(intent);
        isCallActive = ChatManager.hasShareIntent(intent);
        ChatManager.processPendingShare();
        // Only intents that carry a MIME type are passed to the contact handler.
        if(intent != null && intent.getType() != null)
            NativeContactsHelper.handleContactIntent(intent);
    }

    @Override
    public void onDestroy()
    {
        int appPid = Process.myPid();
        AppState.setState("killed");
        super.onDestroy();
        lastAction = "onDestroy";
        AppPrefs.putGlobalString("LAST_RECENT_SEEN_TIME", "" + System.currentTimeMillis());
        // Kills this app's own process once the activity is destroyed, so nothing after this line
        // runs. The preference write above must stay before it.
        Process.killProcess(appPid);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume down stops the sound that is playing and consumes the key, so the volume is not
        // changed. With nothing playing, the key is handled normally.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            final VibrationPlayer musicMng = VibrationPlayer.getInstance();
            String soundFile = musicMng.getPlayingName();
            if (!TextUtils.isEmpty(soundFile)) {
                VibrationPlayer.getInstance().removeSound(soundFile, "all");
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Volume up is checked on key release, with the same rule: stop the playing sound and
        // consume the key, otherwise pass it on.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            final VibrationPlayer musicMng = VibrationPlayer.getInstance();
            String soundFile = musicMng.getPlayingName();
            if (!TextUtils.isEmpty(soundFile)) {
                VibrationPlayer.getInstance().removeSound(soundFile, "all");
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        lastAction = "onPause";
        ChatManager.clearPendingIntent();
        // The receiver is only unregistered if one was created.
        if (registrationReceiver != null) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(registrationReceiver);
        }
        isLoading = false;
        if (optionsMenu != null) optionsMenu.close();
        releaseMediaHelper();
        FileUtils2.clearFileQueue();
        FileUtils2.clearMediaQueues();
        showNewChatMenu(false);
        showWhiteboardDialog(-1, false);
        ChatManager.getInstance().dismissDialog();
        dismissDialog();
        AppUtils.dismissDialog();
        // Restores the audio mode set with "initial" in onCreate. super.onPause comes last, after
        // all dialogs and queues are cleared.
        setAudioMode("revert");
        super.onPause();
    }
}
