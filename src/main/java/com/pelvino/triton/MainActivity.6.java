package com.pelvino.triton;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.ParseUtils;
import com.pelvino.triton.apputils.SoundPlayer;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.VibrationPlayer;
import com.pelvino.triton.dialog.ContactPopup;
import com.pelvino.triton.mystatus.MyStatusComposeFragment;
import com.pelvino.triton.mystatus.MyStatusCropFragment;
import com.pelvino.triton.mystatus.MyStatusDetailsFragment;
import com.pelvino.triton.mystatus.MyStatusListFragment;
import com.pelvino.triton.mystatus.MyStatusUpdateListFragment;
import com.pelvino.triton.mystatus.MyStatusViewerFragment;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.triton.whiteboard.WhiteboardFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts every screen as a fragment in R.id.fragment_container and keeps screenStack as a back
 * history of (screen, input) pairs. The static fields are shared with other classes and survive a
 * new instance of this activity.
 */
public class MainActivity extends AppCompatActivity implements BaseFragment.OnFragmentSelectedListener,
        ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener, NetworkReceiver.Listener {

    public static String currentUserName = "";
    /**
     * -1 means nothing to report for this counter. showConnectionStatus shows a banner only when
     * one of the two counters is not -1.
     */
    public static int incomingCount = -1;
    public static int outgoingCount = -1;
    private static int darkThemeColor = -1;
    private static int badgeCount = -1;
    private static int iconTint = -1;

    public static ChatHelper.Screen currentScreen = ChatHelper.Screen.None;
    /**
     * Last main tab shown; starts on Contacts. Only the tab screens overwrite it, so detail
     * screens do not change it.
     */
    private static ChatHelper.Screen initialScreen = ChatHelper.Screen.Contacts;
    public static boolean connected = true;
    private final Map<Integer, List<ChatHelper.ChatMessage>> chatMessagesByTab = new HashMap<>();
    public Handler handler = new Handler();
    private Fragment currentFragment;
    private FloatingActionButton addFab;
    private FloatingActionButton callFab;
    private FloatingActionButton addFab2;
    private FloatingActionButton chatFab;
    private NotificationManager notificationManager;
    private Menu optionsMenu;
    private TextView titleText;
    private TextView emptyText;
    private LinearLayout bottomBar;
    private TextView contactsTab;
    private TextView tabTitle;
    private ImageView avatarIcon;
    private SearchView searchView;
    private ChatHelper.Screen pendingScreen;
    private ContactPopup afHelper;
    /**
     * Cleared whenever a main tab or CallManager is shown, so history never reaches back past
     * those screens.
     */
    private final List<ChatHelper.Pair2<ChatHelper.Screen, Object>> screenStack;
    private long lastActivityTime;
    private RelativeLayout chatLayout;

    /**
     * One task is shared by the call-end tone and DTMF tones, so posting either one drops a
     * pending post of the other.
     */
    private final BackgroundTask backgroundTask;

    // Plays a single tone; re-posting it replaces the tone that is still playing.
    private static class BackgroundTask implements Runnable {
        /**
         * Stays -1 until the first tone plays. playDtmfTone compares against it to space out rapid
         * key presses.
         */
        public long startTime = -1;
        private String address;
        private String address2;
        private int mode;
        private String text;
        private SoundPlayer notification;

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
            // With no resource and no text there is nothing to play. Returning here also leaves
            // any tone that is already playing untouched.
            if (mode == -1 && TextUtils.isEmpty(text)) {
                return;
            }
            // Stops the previous tone first so two tones never overlap.
            cancelNotification();
            notification = new SoundPlayer(address, address2, mode, text);
            notification.setLooping(false);
            if (!TextUtils.isEmpty(text)) {
                notification.setDurationSeconds(5);
            }
            notification.play();
            // Set after play() starts, so the spacing in playDtmfTone is measured from actual
            // playback, not from the post.
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Builds the fragment for the screen, hands input to it, records it in screenStack and swaps
     * it in. Every exception is swallowed, and state changed before a failure (initialScreen, the
     * stack, currentScreen) is not rolled back.
     */
    public void showScreen(ChatHelper.Screen screen, Object input) {
        try {
            ThemeManager themeManager = ThemeManager.getInstance();
            // Refreshes a dirty theme before the new fragment is created, so the fragment picks up
            // the current colours.
            if (themeManager.isDirty()) {
                refreshTheme();
            }

            // A repeated Registration request is ignored, so the form is not rebuilt over itself.
            if (screen == ChatHelper.Screen.Registration && screen == currentScreen) {
                return;
            }

            updateBottomBar(screen);

            switch (screen) {
                // NewChat only opens the menu overlay. It saves the previous tab in pendingScreen
                // and returns before any stack or fragment change.
                case NewChat:
                    showNewChatMenu(true);
                    pendingScreen = initialScreen;
                    initialScreen = screen;
                    updateTabSelection(screen);
                    return;
                case Calls:
                    // Opening Calls marks every call as seen. updateRecentCount compares
                    // missed-call times against this stored time.
                    AppPrefs.putGlobalString("LAST_RECENT_SEEN_TIME", System.currentTimeMillis() + "");
                    AppPrefs.putGlobalInt("RECENT_COUNT", 0);
                    initialScreen = screen;
                    currentFragment = new CallsFragment2();
                    break;
                case Contacts:
                    initialScreen = screen;
                    currentFragment = new ContactsFragment();
                    break;
                case Chats:
                    initialScreen = screen;
                    currentFragment = new ChatsFragment();
                    break;
                case Status:
                    currentFragment = new MyStatusListFragment();
                    initialScreen = screen;
                    break;
                case CallManager:
                    currentFragment = new CallManager();
                    CallManager.setCallData(input);
                    break;
                case Settings:
                    SettingsFragment settingsFragment = new SettingsFragment();
                    currentFragment = settingsFragment;
                    settingsFragment.setSettingsSource(input);
                    break;
                case Registration:
                    currentFragment = new RegistrationFragment();
                    ((RegistrationFragment)currentFragment).setUser(input);
                    break;
                case ChatsArchive:
                    currentFragment = new ArchivedChatsFragment();
                    break;
                case ChatInfo:
                    ChatInfoFragment chatInfoFragment = new ChatInfoFragment();
                    currentFragment = chatInfoFragment;
                    chatInfoFragment.setChatInfo(input);
                    break;
                case StarredMessage:
                    currentFragment = new StarredMessagesFragment();
                    break;
                case Profile:
                    // Profile and BuddyProfile do not assign currentFragment, so the steps below
                    // work with whichever fragment was set before.
                    startActivity(new Intent(this, ProfileActivity.class));
                    break;
                case GroupParticipants:
                    GroupParticipantsFragment groupFragment = new GroupParticipantsFragment();
                    currentFragment = groupFragment;
                    groupFragment.setGroup(input);
                    break;
                case BuddyProfile:
                    openBuddyProfile(input);
                    break;
                case Dialer:
                    DialerFragment dialerFragment = new DialerFragment();
                    currentFragment = dialerFragment;
                    dialerFragment.setInitialNumber(input);
                    break;
                case Tabs:
                    // The previous tab is saved in pendingScreen unless it was ProfileGallery.
                    if (this.initialScreen != ChatHelper.Screen.ProfileGallery) {
                        pendingScreen = this.initialScreen;
                    }
                    initialScreen = screen;
                    TabsFragment tabsFragment = new TabsFragment();
                    currentFragment = tabsFragment;
                    tabsFragment.setTab(initialScreen);
                    break;
                case Predefined:
                    currentFragment = new PredefinedFragment();
                    break;
                case MyStatusCompose:
                    currentFragment = new MyStatusComposeFragment();
                    ((MyStatusComposeFragment)currentFragment).applyStatusMessage(input);
                    break;
                case MyStatusViewer:
                    currentFragment = new MyStatusViewerFragment();
                    ((MyStatusViewerFragment)currentFragment).readArguments(input);
                    break;
                case AddPersonalContact:
                    currentFragment = new AddPersonalContactsFragment();
                    ((AddPersonalContactsFragment)currentFragment).setArguments(input);
                    break;
                case ContactsPicker:
                    ContactsPickerFragment contactsPickerFragment = new ContactsPickerFragment();
                    currentFragment = contactsPickerFragment;
                    contactsPickerFragment.setArguments(input);
                    break;
                case JoinMeeting:
                    JoinMeetingFragment joinFragment = new JoinMeetingFragment();
                    currentFragment = joinFragment;
                    joinFragment.setInvite(input);
                    break;
                case CallFeatures:
                    currentFragment = new CallForwardFragment();
                    break;
                case PicInPic:
                    // A map input opens the separate PicInPicActivity with its "path" and "pos"
                    // strings. The return at the PicInPic check below keeps this out of the stack
                    // and out of any fragment swap.
                    if (input instanceof HashMap) {
                        HashMap map = (HashMap) input;
                        String path = (String) map.get("path");
                        String pos = (String) map.get("pos");
                        Intent intent = new Intent(MainActivity.this, PicInPicActivity.class);
                        intent.putExtra("path", path);
                        intent.putExtra("pos", pos);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;
                    }
                    if (input instanceof ChatHelper.ChatMessage) {
                        final ChatHelper.ChatMessage message = (ChatHelper.ChatMessage) input;
                        // If the chat is not open yet, it is opened first and the PiP view is
                        // shown after 1000 ms, giving ChatFragment.getInstance() time to exist. If
                        // the chat is already open, the delay is 0.
                        boolean alreadyOpen = ChatFragment.isChatActive();
                        if (!alreadyOpen) {
                            openChat(message.buddyId);
                        }
                        handler.postDelayed(() -> ChatFragment.getInstance().showPipFragment(message.media.id),
                                alreadyOpen ? 0 : 1000);
                        return;
                    }
                    break;
                case Input:
                    InputFragment inputFragment = new InputFragment();
                    currentFragment = inputFragment;
                    inputFragment.applyArguments(input);
                    break;
                case ProfileFullImage:
                    ProfileFullImageFragment profileFullImageFragment = new ProfileFullImageFragment();
                    currentFragment = profileFullImageFragment;
                    profileFullImageFragment.setContact(input);
                    break;
                case ComposeMessage:
                    currentFragment = new MessageComposerFragment();
                    ((MessageComposerFragment)currentFragment).setMediaData(input);
                    break;
                case MyStatusUpdate:
                    currentFragment = new MyStatusUpdateListFragment();
                    break;
                case CropView:
                    MyStatusCropFragment cropFragment = new MyStatusCropFragment();
                    currentFragment = cropFragment;
                    cropFragment.readArguments(input);
                    break;
                case MyStatusDetails:
                    MyStatusDetailsFragment detailsFragment = new MyStatusDetailsFragment();
                    currentFragment = detailsFragment;
                    detailsFragment.setStatus(input);
                    break;
                case ImageView:
                    MediaViewerFragment mediaViewerFragment = new MediaViewerFragment();
                    currentFragment = mediaViewerFragment;
                    mediaViewerFragment.setMediaData(input);
                    break;
                case CallView:
                    VideoOverlay.setVisible(false);
                    CallViewFragment callViewFragment = new CallViewFragment();
                    currentFragment = callViewFragment;
                    callViewFragment.setCurrentCallId(input);
                    break;
                case ChatView:
                    ChatFragment chatFragment = new ChatFragment();
                    currentFragment = chatFragment;
                    chatFragment.setConversation(input);
                    break;
                case Geolocation:
                    GeoMapFragment geoMapFragment = new GeoMapFragment();
                    currentFragment = geoMapFragment;
                    geoMapFragment.setListener(input);
                    break;
                case ScreenShare:
                    currentFragment = new ScreenShareFragment();
                    ((ScreenShareFragment)currentFragment).loadSession(input);
                    break;
                case Imprint:
                    currentFragment = new AboutFragment();
                    break;
                case EditImage:
                    ImageScribbleFragment imageScribbleFragment = new ImageScribbleFragment();
                    currentFragment = imageScribbleFragment;
                    imageScribbleFragment.setItem(input);
                    break;
                case Attachment:
                    currentFragment = new AttachmentFragment();
                    break;
                case ImagePreview:
                    ImagePreviewFragment2 previewFragment = new ImagePreviewFragment2();
                    currentFragment = previewFragment;
                    previewFragment.parseArguments(input);
                    break;
                case DocShare:
                    DocShareFragment shareFragment = new DocShareFragment();
                    currentFragment = shareFragment;
                    shareFragment.setShareInfo(input);
                    break;
                case Conference:
                    ConferencePartyListFragment conferenceFragment = new ConferencePartyListFragment();
                    currentFragment = conferenceFragment;
                    conferenceFragment.setConferenceId(input);
                    break;
                case Whiteboard:
                    currentFragment = new WhiteboardFragment();
                    ((WhiteboardFragment)currentFragment).bindConversation(input);
                    break;
                case EmergencyDenial:
                    currentFragment = new EmergencyDenialFragment();
                    break;
                case CreateMeeting:
                    currentFragment = new CreateMeetingFragment();
                    ((CreateMeetingFragment)currentFragment).setMeetingData(input);
                    break;
                case ActiveSessions:
                    currentFragment = new ActiveSessionsFragment();
                    ((ActiveSessionsFragment)currentFragment).handleArguments(input);
                    break;
                case DoNotDisturb:
                    currentFragment = new DoNotDisturbFragment();
                    break;
                case AppNotSupported:
                    currentFragment = new AppOutOfDateFragment();
                    break;
                case Recordings:
                    currentFragment = new RecordingsFragment();
                    break;
                case Meetings:
                    currentFragment = new MeetingsFragment();
                    break;
                case AttendantConsole:
                    currentFragment = new AttendantConsoleFragment();
                    break;
                case VoiceMail:
                    currentFragment = new VisualVoiceMailFragment();
                    break;
                default:
                    break;
            }

            // Null only when no screen has ever set a fragment. In that case the request just
            // shows a toast.
            if (currentFragment != null) {
                switch (screen) {
                    case NewChat:
                    case Calls:
                    case Contacts:
                    case Chats:
                    case CallManager:
                        // Main tabs and CallManager start a fresh history and move the video
                        // overlay to its top-margin position. Every other screen clears that
                        // margin.
                        screenStack.clear();
                        VideoOverlay.setTopMargin(true);
                        break;
                    default:
                        VideoOverlay.setTopMargin(false);
                        break;
                }
                if (screen == ChatHelper.Screen.PicInPic) {
                    return;
                }
                // Drop an earlier entry for this screen; for buddy profiles only the one for the same buddy.
                boolean push = true;
                // The break right after remove ends the iteration before the modified list is
                // walked again. Buddy profiles match by reference on input, so a different buddy
                // object keeps its own entry.
                for (ChatHelper.Pair2<ChatHelper.Screen, Object> p : screenStack) {
                    if (p.first == screen) {
                        if (screen == ChatHelper.Screen.BuddyProfile) {
                            push = p.second == input;
                        }
                        if (push) {
                            screenStack.remove(p);
                            break;
                        }
                    }
                }
                // ContactsPicker and AddPersonalContact are shown but never recorded, so going
                // back never returns to them.
                push = true;
                if (screen == ChatHelper.Screen.ContactsPicker) {
                    push = false;
                }
                if (screen == ChatHelper.Screen.AddPersonalContact) {
                    push = false;
                }
                if (push) {
                    ChatHelper.Pair2 p = new ChatHelper.Pair2(screen, input);
                    screenStack.add(p);
                }

                androidx.fragment.app.x transaction = t().l();
                // Only the call view is locked to portrait. Every other screen hands orientation
                // back to the user.
                if (screen == ChatHelper.Screen.CallView) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }

            // Set before the swap so the bottom bar and banner checks below see the new screen.
            currentScreen = screen;
                Fragment outgoing;
                BaseFragment baseFragment;
                // The second test is always true when the first is, so only BuddyProfile takes
                // this branch. The two branches differ only in calling g() instead of h().
                if (screen == ChatHelper.Screen.BuddyProfile && screen != ChatHelper.Screen.Profile) {
                    outgoing = t().g0(R.id.fragment_container);
                    transaction.n(R.id.fragment_container, currentFragment);
                    transaction.g();
                    // The outgoing fragment is flagged as not resumed before it is passed to the
                    // same transaction.
                    if (outgoing != null && outgoing instanceof BaseFragment) {
                        baseFragment = (BaseFragment) outgoing;
                        baseFragment.setResumed(false);
                        transaction.m(outgoing);
                    }
                } else {
                    outgoing = t().g0(R.id.fragment_container);
                    transaction.n(R.id.fragment_container, currentFragment);
                    transaction.h();
                    if (outgoing != null && outgoing instanceof BaseFragment) {
                        baseFragment = (BaseFragment) outgoing;
                        baseFragment.setResumed(false);
                        transaction.m(outgoing);
                    }
                }

                // The bottom bar appears only on main screens, recoloured and with its tab titles
                // refreshed.
                if (isMainScreen(currentScreen)) {
                    bottomBar.setVisibility(View.VISIBLE);
                    bottomBar.setBackgroundColor(getSecondaryColor());
                    refreshIfIdle();
                    updateTabSelection(currentScreen);
                } else {
                    bottomBar.setVisibility(View.GONE);
                }

                // During a call the session banner is shown on every screen except the call view
                // itself.
                if (ChatManager.getInstance().hasOngoingCall()) {
                    ActiveSessionBanner.getInstance().refresh(currentScreen != ChatHelper.Screen.CallView);
                } else {
                    ActiveSessionBanner.getInstance().refresh(false);
                }

            } else {
                ToastHelper.showToastWithDuration("Yet to implement - " + screen, -1);
            }
        } catch (Exception ignored) {
        }
    }

    public void cancelAllNotifications() {
        notificationManager.cancelAll();
    }

    public void refreshOptionsMenu() {
        onPrepareOptionsMenu(optionsMenu);
    }

    public void cancelNotification(int id) {
        if (notificationManager != null) {
            notificationManager.cancel(id);
        }
    }

    public void expandSearchIfOpen() {
        if (searchView == null) {
            return;
        }
        if (searchView.L()) {
            searchView.setIconified(false);
        }
    }

    public void clearPendingNotifications(int id) {
        // Removes the key, then empties the list, so any other holder of the same list also sees
        // it empty.
        List<ChatHelper.ChatMessage> messages = chatMessagesByTab.remove(id);
        if (messages != null) {
            messages.clear();
        }
    }

    public void refreshIfIdle() {
        long currentTime = System.currentTimeMillis();
        // Tab titles refresh only after more than 3000 ms since lastActivityTime. For example,
        // last activity at 10 000 and now 12 500 means no refresh.
        if (currentTime - lastActivityTime > 3000) {
            updateTabTitles();
        }
    }

    public void dismissPicInPip() {
        if (PicInPicActivity.isStarted()) {
            PicInPicActivity.getInstance().closeIfInPip();
        }
    }

    public void showConnectionStatus(String message, boolean noRetry) {
        // The incoming counter takes precedence. 0 shows the plain message, and any other value
        // adds " - Retrying". The outgoing message appears only when incoming is -1. When both are
        // -1 the layout is left as it is.
        if (incomingCount != -1) {
            chatLayout.setVisibility(View.VISIBLE);
            titleText.setText("Service Temporarily Unavailable");
            if (incomingCount != 0) {
                titleText.append(" - Retrying");
            }
        } else if (outgoingCount != -1) {
            chatLayout.setVisibility(View.VISIBLE);
            titleText.setText("Registration is not successful");
        }

        // An active whiteboard is told the current value of the static connected flag.
        if (WhiteboardFragment.isInstanceActive()) {
            WhiteboardFragment.sendStateEvent(ChatHelper.WhiteboardEvent.GROUP_DISABLED,
                "", connected ? "connected" : "disconnected");
        }
    }

    public void collapseSearchView() {
        if (searchView == null) {
            return;
        }
        if (!searchView.L()) {
            searchView.setIconified(true);
        }
        searchView.f();
    }

    public void playCallEndTone(String address) {
        int mode = VibrationPlayer.getInstance().getRingerMode2();
        // The call-end tone plays only when the ringer is neither silent nor vibrate. Its
        // parameters are set after posting, which works because the task runs no sooner than 500
        // ms later.
        if (mode != AudioManager.RINGER_MODE_SILENT && mode != AudioManager.RINGER_MODE_VIBRATE) {
            handler.removeCallbacks(backgroundTask);
            handler.postDelayed(backgroundTask, 500);

            setScreenWakeFlags(false);
            backgroundTask.setParams(address, "callend", R.raw.hangup, null);
        }
    }

    public void updateRecentCount() {
        ChatManager chatManager = ChatManager.getInstance();
        List<ChatHelper.CallLogEntry> calls = chatManager.getCallLogs();
        // -1 is the fallback when no seen time is stored. On first launch without a positive seen
        // time, the first login time is used and persisted.
        long seenTime = ParseUtils.toLong(AppPrefs.getGlobalString("LAST_RECENT_SEEN_TIME", ""), -1);
        if (AppPrefs.isFirstLaunch() && seenTime <= 0) {
            seenTime = AppPrefs.getFirstLoginTime();
            AppPrefs.putGlobalString("LAST_RECENT_SEEN_TIME", seenTime + "");
        }
        int missedCount = 0;
        ChatHelper.CallLogEntry call;
        for (int outer = 0; outer < calls.size(); outer++) {
            call = calls.get(outer);
            // Only missed calls are counted. Other entries keep their isUnseen value. With
            // seenTime 1000 and missed calls at 900 and 1500, the count is 1 and only the 1500
            // call is flagged.
            if (call.type != ChatHelper.CallDirection.Missed) {
            } else if (seenTime == -1 || seenTime < call.time) {
                call.isUnseen = true;
                missedCount++;
            } else {
                call.isUnseen = false;
            }
        }
        // Opening Calls resets this count to 0 directly.
        AppPrefs.putGlobalInt("RECENT_COUNT", missedCount);
        refreshIfIdle();
    }

    public void playRingTone(final String title, boolean incoming, String address2) {
        VibrationPlayer vibrationPlayer = VibrationPlayer.getInstance();
        if (incoming) {
            // An incoming call plays the ringing resource with address2 and switches the audio
            // mode to "capture". An outgoing call plays ringback.
            vibrationPlayer.addSound(title, "audio", false, false, R.raw.ringing, address2);
            setAudioMode("capture");
        } else {
            vibrationPlayer.addSound(title, "audio", true, false, R.raw.ringback, null);
        }
    }

    public void removeChatMessage(ChatHelper.ChatMessage removeMessage) {
        // Only incoming messages have notifications. Group messages are keyed by threadId and
        // one-to-one messages by buddyId. Removing the last message cancels the notification;
        // otherwise it is re-shown for the messages left.
        if (removeMessage.isIncoming()) {
            String type = removeMessage.isGroup ? "gim" : "im";
            String buddy = type.equals("im") ? removeMessage.buddyId : removeMessage.threadId;
            int notificationId = buildNotificationId(buddy, type, removeMessage.threadId);
            List<ChatHelper.ChatMessage> messages = chatMessagesByTab.get(notificationId);
            if (messages != null && messages.size() > 0) {
                messages.remove(removeMessage);
                if (messages.size() == 0) {
                    cancelNotification(notificationId);
                } else {
                    showNotificationBar("", type, removeMessage.buddyId, removeMessage.threadId, false);
                }
            }
        }
    }

    public void hideOverlay() {
        showNewChatMenu(false);
    }

    public void updateUnreadBadge() {
        if (tabTitle != null) {
            int unread = ChatManager.getInstance().countUnreadServerNotifications();
            // Red with white text when any server notification is unread, grey with black text
            // otherwise. The colours are ARGB.
            tabTitle.setBackground(ImageUtils.createCircleDrawable(unread > 0 ? 0xffff0000 : 0xff888888,
                30));
            tabTitle.setTextColor(unread > 0 ? 0xffffffff : 0xff000000);
            invalidateOptionsMenu();
        }
    }

    public void releaseMediaHelper() {
        // Nulled after dismissing, so a second call does nothing.
        if (afHelper != null) {
            afHelper.dismiss();
            afHelper = null;
        }
    }

    public void playDtmfTone(String digit) {
        if (TextUtils.isEmpty(digit)) {
            return;
        }
        // Parses the key as a number. A non-numeric key gives -1 and is then checked for "*" and
        // "#". A multi-digit key such as "12" matches no case and plays nothing.
        int shortestTime = ParseUtils.toInt(digit, -1);
        int tone = -1;
        if (shortestTime == -1) {
            if (digit.equals("*")) {
                tone = R.raw.dtmf_s;
            } else if (digit.equals("#")) {
                tone = R.raw.dtmf_p;
            }
        } else {
            switch (shortestTime) {
                case 0: tone = R.raw.dtmf_0; break;
                case 1: tone = R.raw.dtmf_1; break;
                case 2: tone = R.raw.dtmf_2; break;
                case 3: tone = R.raw.dtmf_3; break;
                case 4: tone = R.raw.dtmf_4; break;
                case 5: tone = R.raw.dtmf_5; break;
                case 6: tone = R.raw.dtmf_6; break;
                case 7: tone = R.raw.dtmf_7; break;
                case 8: tone = R.raw.dtmf_8; break;
                case 9: tone = R.raw.dtmf_9; break;
            }
        }
        // From here on the variable holds the spacing delay in milliseconds.
        shortestTime = 50;
        if (tone == -1) {
            return;
        }
        // Drops a pending tone, including a pending call-end tone, before loading the new
        // parameters.
        handler.removeCallbacks(backgroundTask);
        backgroundTask.setParams(digit, "dtmf", tone, null);

        // Tones requested in quick succession are delayed slightly so the previous one can be heard.
        if (backgroundTask.startTime != -1
                && System.currentTimeMillis() - backgroundTask.startTime <= 100) {
            handler.postDelayed(backgroundTask, shortestTime);
        } else {
            handler.post(backgroundTask);
        }
    }

    public void updateArchiveCount() {
        // Stores the unread count of archived chats, then refreshes the tab titles if idle.
        AppPrefs.putGlobalInt("UNREAD_CHAT_HISTORY_COUNT",
            ChatManager.getInstance().getUnreadChatsCount(
                "archive", false));
        refreshIfIdle();
    }
}
