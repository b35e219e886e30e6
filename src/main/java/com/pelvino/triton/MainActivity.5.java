package com.pelvino.triton;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.fcm.FcmMessage;
import com.pelvino.triton.fcm.MyFirebaseMessagingService;
import com.pelvino.triton.whiteboard.WhiteboardViewerFragment;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.List;

/**
 * Hosts every app screen and switches between them through showScreen and navigateBack. The
 * navigation state (currentScreen, initialScreen, accountInfo) is static, so it is shared by every
 * instance of this activity.
 */
public class MainActivity extends AppCompatActivity implements BaseFragment.OnFragmentSelectedListener, ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener, MyCallFragment.OnCallOptionSelectedListener {

    public static String currentUserName = "";
    /**
     * user info for maintaining the user state
     */
    public static ChatHelper.AccountInfo accountInfo = new ChatHelper.AccountInfo();

    private static int defaultTextColor = -1, headerColor = -1, darkThemeColor = -1, badgeCount = -1;
    /**
     * current screen information
     */
    public static ChatHelper.ScreenType currentScreen = ChatHelper.ScreenType.None;
    /**
     * main screen to fall back to when navigating back
     */
    private static ChatHelper.ScreenType initialScreen = ChatHelper.ScreenType.Contacts;

    /**
     * GCM registration status broadcast receiver
     */
    private BroadcastReceiver registrationReceiver;

    private ImageView avatarView2;
    private FloatingActionButton chatFab;

    /**
     * menu item for progress circle
     */
    private MenuItem menuItem;

    /**
     * process id of app
     */
    private int appPid = -1;

    public Handler handler = new Handler();
    private final Runnable hideProgressTask;
    private FcmMessage notificationHandler;
    private Menu optionsMenu;
    private boolean isMenuReady;

    /**
     * holder for backed up screen
     */
    private ChatHelper.ScreenType pendingScreen;

    private ChatHelper.ChatThread chatData;

    private Intent pendingIntent;

    /**
     * Despite its name, this toggles the refresh-progress item in the options menu. A positive
     * delay replaces any pending hideProgressTask, so only the latest delay takes effect. The task
     * is posted before the menu check, so it is scheduled even when no menu exists yet.
     */
    public void setActionBarVisible(boolean visible, long delay) {

        if (delay > 0) {
            handler.removeCallbacks(hideProgressTask);
            handler.postDelayed(hideProgressTask, delay);
        }

        // The menu item is looked up once and cached. Before onCreateOptionsMenu has supplied
        // optionsMenu, the show/hide step is skipped.
        if (menuItem == null) {
            if (optionsMenu == null) {
                return;
            }
            menuItem = optionsMenu.findItem(R.id.action_refresh_progress);
        }

        // Showing attaches a progress-bar action view and pins it to the bar. Hiding removes the
        // view and keeps the item off the bar.
        if (visible) {
            menuItem.setActionView(R.layout.action_refresh_progressbar);
            menuItem.setVisible(true);
            menuItem.expandActionView();
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menuItem.setActionView(null);
            menuItem.setVisible(false);
            menuItem.collapseActionView();
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    /**
     * The order of checks matters. With no user id, registration always wins. Next, an open
     * whiteboard chat only refreshes its list. A main screen is chosen only after both of those.
     */
    public void handleInitEvent(String action) {

        if (TextUtils.isEmpty(accountInfo.getUserId())) {
            if (RegistrationFragment.isActive()) {
                RegistrationFragment.getInstance().refreshState();
            } else {
                showScreen(ChatHelper.ScreenType.Registration, accountInfo);
            }
            return;
        }

        if (WhiteboardFragment.isChatActive()) {
            WhiteboardFragment.getInstance().refreshListIfDirty();
            return;
        }

        // On "onInitialized" the current screen is kept unless registration is showing. Other
        // actions switch to the user's preferred main screen, but only if it is not already
        // visible.
        if (!action.equals("onInitialized") || RegistrationFragment.isActive()) {

            if (accountInfo.showChatsFirst) {
                if (!ChatsFragment.isActive()) {
                    showScreen(ChatHelper.ScreenType.Chats);
                }
            } else {
                if (!ContactsFragment.isContactsVisible()) {
                    showScreen(ChatHelper.ScreenType.Contacts);
                }
            }
        }
    }

    /**
     * Requires notificationHandler to be set; it is not null-checked. All notifications are
     * cleared first. With more than one unread item, no single thread is chosen and the chats list
     * opens instead.
     */
    public void handleNotificationIntent() {

        MyFirebaseMessagingService.cancelAllNotifications();

        if (notificationHandler.getUnreadCount() > 1) {

            showScreen(ChatHelper.ScreenType.Chats);
            return;
        }

        if (notificationHandler.isChatMessage()) {

            String targetJid;

            if (notificationHandler.isGroup()) {

                String groupId = notificationHandler.getGroupId();

                if (TextUtils.isEmpty(groupId)) {
                    return;
                }

                // The notification is marked handled before the group lookup, so an unknown group
                // still counts as handled.
                notificationHandler.markAsHandled();
                targetJid = AppController.toGroupKey(groupId);

                if (AppController.getInstance().findGroup(targetJid) == null) {

                    // A group not yet known locally opens no chat; its key is only kept in
                    // currentUserName.
                    currentUserName = targetJid;
                    return;
                }

            } else {

                targetJid = notificationHandler.getFrom();

                if (TextUtils.isEmpty(targetJid)) {
                    return;
                }

                // As with groups, an unknown contact is marked handled but no chat opens.
                notificationHandler.markAsHandled();

                if (AppController.getInstance().findContact(targetJid) == null) {
                    return;
                }
            }

            openChat(targetJid);

        } else if (notificationHandler.isWbIm()) {

            ChatHelper.ChatThread chatThread;
            ChatHelper.CallInfo callInfo;
            String threadId;

            // A type starting with "group" selects the group path. The group id is turned into a
            // key with toGroupKey and then looked up with findContact.
            if (notificationHandler.getType().startsWith("group")) {

                String groupId = notificationHandler.getGroupId();
                groupId = AppController.toGroupKey(groupId);

                chatThread = AppController.getInstance().findContact(groupId);

                if (chatThread == null) {
                    return;
                }

                // The whiteboard screen is shown before the call session is created and registered
                // with addCall.
                showScreen(ChatHelper.ScreenType.Whiteboard, chatThread);

                callInfo = AppController.getInstance().createCallSession(chatThread.groupJid, chatThread.displayName, true);
                threadId = chatThread.groupJid;

            } else {

                String sender = notificationHandler.getFrom();

                chatThread = AppController.getInstance().findContact(sender);

                if (chatThread == null) {
                    return;
                }

                showScreen(ChatHelper.ScreenType.Whiteboard, chatThread);

                callInfo = AppController.getInstance().createCallSession(chatThread.jid, chatThread.displayName, true);
                threadId = chatThread.jid;
            }

            // threadId and threadKey get the same jid. For a group this is groupJid, otherwise
            // jid.
            callInfo.threadId = threadId;
            callInfo.threadKey = threadId;
            callInfo.title = chatThread.displayName;
            callInfo.isConference = chatThread.isGroup;
            callInfo.callType = ChatHelper.CallType.WB;

            AppController.getInstance().addCall(callInfo);

        } else if (notificationHandler.getType().equals("missed")) {

            showScreen(ChatHelper.ScreenType.Calls);
        }
    }

    public void registerGcmReceiver() {

        // A toast appears only when "sentTokenToServer" is false or missing. Otherwise the
        // broadcast is silently ignored.
        registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);

                String message = null;

                if (!sentToken) {
                    message = "GCM registration is failed";
                }

                if (!TextUtils.isEmpty(message)) {
                    ToastHelper.showToastWithDuration(message, -1);
                }
            }
        };

        // The receiver is registered before the service starts, so a broadcast the service sends
        // cannot arrive before anything is listening.
        registerRegistrationReceiver();

        if (checkPlayServices()) {

            // Start IntentService to register this application with GCM.
            try {
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * First checks this app's own process, matched by appPid. Foreground means false; cached or
     * service importance means true. Any other importance, or no match (for example while appPid
     * is still -1), falls through to the task check below.
     */
    public boolean isInBackground(boolean morePreciseCheck) {

        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        if (!(appProcesses == null || appProcesses.size() == 0)) {

            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.pid == this.appPid) {

                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return false;
                    }

                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED) {
                        return true;
                    }

                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                        return true;
                    }
                }
            }
        }

        // Returns true only when the most recent task's top activity belongs to another package. A
        // null top activity counts as not in the background.
        List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(3);
        ComponentName runningTaskInfo = taskInfos.get(0).topActivity;
        return !(runningTaskInfo == null || runningTaskInfo.getPackageName().equals(this.getPackageName()));
    }

    /**
     * Each screen first lets its fragment consume back; a true from the fragment's handler means
     * it was consumed. Only when the fragment is active and did not consume back is the previous
     * screen popped and shown.
     */
    public void navigateBack(String tag) {

        ChatHelper.NavEntry<ChatHelper.ScreenType, Object> navEntry;

        switch (currentScreen) {

            case PersonalStatus: {

                if (PersonalStatusFragment.isActive() && !PersonalStatusFragment.getInstance().handleBackPress()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case GroupInfo: {

                if (GroupInfoFragment.isActive() && !GroupInfoFragment.getInstance().handleBackPress()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            // If neither the status viewer nor the predefined-text fragment consumes back, this
            // screen is popped like the plain screens listed below.
            case StatusViewer:

                if (StatusViewerFragment.isShowing() && StatusViewerFragment.getInstance().handleBackPress()) {
                    break;
                }
                // falls through to the predefined text check

            case PredefinedText:

                if (PredefinedTextFragment.isPredefinedVisible() && PredefinedTextFragment.getInstance().hideTitleIfShown()) {
                    break;
                }
                // falls through to the plain back navigation

            case About:
            case Profile:
            case EditProfile:
            case ChangePassword:
            case Notifications:
            case Privacy:
            case BlockedContacts:
            case Help:
            case Feedback:
            case Licenses:
            case AddContact:
            case NewGroup:
            case Search:
            case ContactInfo:
            case AccountSettings:
            case CallSettings:
            case ChatSettings:
            case Favorites: {

                navEntry = popScreen(true);

                // When both the popped screen and initialScreen are main screens, back lands on
                // initialScreen, the main screen last chosen, rather than on the popped entry.
                if (isMainScreen(navEntry.first) && isMainScreen(initialScreen)) {

                    showScreen(initialScreen);
                } else {

                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case CallDetails: {

                if (!CallDetailsFragment.getInstance().handleBackPress()) {

                    navEntry = popScreen(true);

                    if (isMainScreen(navEntry.first) && isMainScreen(initialScreen)) {

                        showScreen(initialScreen);
                    } else {

                        showScreen(navEntry.first, navEntry.second);
                    }
                }

                break;
            }

            case WebPage: {

                navEntry = popScreen(true);
                showScreen(navEntry.first, navEntry.second);
                break;
            }

            case Recents: {

                // Unlike the other cases, Recents pops with false.
                navEntry = popScreen(false);

                if (isMainScreen(navEntry.first) && isMainScreen(initialScreen)) {

                    showScreen(initialScreen);
                } else {

                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case MessageInfo: {

                if (MessageInfoFragment.isActive() && !MessageInfoFragment.getInstance().handleBackPress()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case CallView: {

                if (CallFragment.isCallActive(null) && !CallFragment.getInstance().handleBackPress()) {

                    setActionBarVisible(true);

                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case Whiteboard: {

                if (WhiteboardFragment.isChatActive() && !WhiteboardFragment.getInstance().handleBackPress()) {

                    // A non-guest returns to initialScreen. Any saved pendingScreen is adopted
                    // first and then cleared, so it applies only once. A guest goes back to the
                    // active call view, or stays put when there is no call.
                    if (!accountInfo.guest.isOn) {

                        if (pendingScreen != ChatHelper.ScreenType.None) {

                            initialScreen = pendingScreen;
                            pendingScreen = ChatHelper.ScreenType.None;
                        }

                        setActionBarVisible(true);
                        showScreen(initialScreen);

                    } else {

                        ChatHelper.CallInfo callInfo = AppController.getInstance().getActiveCall();

                        if (callInfo != null) {
                            showScreen(ChatHelper.ScreenType.CallView, callInfo.threadKey);
                        }
                    }
                }

                break;
            }

            case Contact: {

                if (ContactMapFragment.isMapActive() && !ContactMapFragment.getInstance().isShareEnabled()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case ForwardMessage: {

                if (ForwardPickerFragment.isPickerShowing() && !ForwardPickerFragment.getInstance().onBackPressedWithConfirm()) {
                    navEntry = popScreen(false);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case Broadcast: {

                if (BroadcastFragment.isOpen() && !BroadcastFragment.getInstance().handleBack()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case Registration: {

                // A result of 1 pops the stack, but a screen is shown only if the previous one was
                // Settings. A result of 2 exits the app. Any other value does nothing.
                switch (RegistrationFragment.getInstance().handleBack()) {

                    case 1: {
                        navEntry = popScreen(true);
                        if (navEntry.first == ChatHelper.ScreenType.Settings) {
                            showScreen(navEntry.first, navEntry.second);
                        }
                        break;
                    }

                    case 2: {
                        exitApp();
                        break;
                    }
                }

                break;
            }

            case Loading:
                // back is ignored on this screen
                return;

            case ImageViewer: {

                if (ImageViewerFragment.isActiveFor(null) && !ImageViewerFragment.getActiveFragment().isImageZoomed()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case Documents: {

                if (DocumentsFragment.isFragmentVisible() && !DocumentsFragment.getInstance().handleBackPressed()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case ConferenceMerge: {

                if (ConferenceMergeFragment.isActive() && !ConferenceMergeFragment.getInstance().isMergeAllowed()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case WhiteboardViewer: {

                if (WhiteboardViewerFragment.isInstanceActive() && !WhiteboardViewerFragment.getInstance().isRestricted()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case Selection: {

                if (SelectionFragment.isFragmentActive() && !SelectionFragment.getInstance().handleBack()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case ScreenShare: {

                if (ScreenShareFragment.isSessionActive(null) && !ScreenShareFragment.getInstance().isPersistent()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case Selectable: {

                if (SelectableListFragment.isActive(null) && !SelectableListFragment.getInstance().exitSelectionMode()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case Conversation: {

                if (ConversationFragment.isCurrentVisible() && !ConversationFragment.getCurrent().closeSelection()) {
                    // Leaving a conversation always goes to the chats list, regardless of the back
                    // stack.
                    showScreen(ChatHelper.ScreenType.Chats);
                }

                break;
            }

            case E911: {

                if (E911PolicyFragment.isPolicyVisible() && !E911PolicyFragment.getInstance().isPolicyAccepted()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case EmbeddedContacts: {

                if (EmbeddedContactsFragment.isBackHandled() && !EmbeddedContactsFragment.getInstance().closeWebViewIfOpen()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case Recorder: {

                if (RecorderFragment.isActive() && !RecorderFragment.getInstance().closePlayer()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case MediaGallery: {

                if (MediaGalleryFragment.isActive() && !MediaGalleryFragment.getInstance().handleBackPress()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case QrCode: {

                if (QrCodeFragment.isActive() && !QrCodeFragment.getInstance().handleBackPress()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            // Among main screens, Contacts, Calls, Settings and Keypad go back to Chats. Back on
            // Chats exits the app only when the menu is not ready and no call is active. Otherwise
            // it sends the app home and keeps it running.
            default: {

                if (isMainScreen(currentScreen)) {

                    switch (currentScreen) {

                        case Contacts:
                        case Calls:
                        case Settings:
                        case Keypad:

                            showScreen(ChatHelper.ScreenType.Chats);
                            break;

                        case Chats:

                            if (ChatsFragment.isActive() && !ChatsFragment.getInstance().handleBackPress()) {

                                if (!isMenuReady && !AppController.getInstance().hasActiveCall()) {

                                    exitApp();
                                } else {

                                    AppUtils.goHome(this);
                                }
                            }
                            break;

                        default:
                            break;
                    }
                }

                break;
            }
        }

        // This runs after every case above; only Loading returns early and skips it. With Chats as
        // the main screen, the current unread-chat count is saved under
        // "UNREAD_CHAT_HISTORY_COUNT" before the idle refresh.
        if (initialScreen == ChatHelper.ScreenType.Chats) {

            AppController controller = AppController.getInstance();

            int unreadMsgCount = controller.getUnreadChatsCount("onBackPressed", false);
            AppPrefs.putGlobalInt("UNREAD_CHAT_HISTORY_COUNT", unreadMsgCount);

            refreshIfIdle();
        }
    }

    /**
     * Same as showScreen with no argument for the screen.
     */
    public void showScreen(ChatHelper.ScreenType screenId) {
        showScreen(screenId, null);
    }

    /**
     * Acts only for "active". Each live call is handled by state: incoming calls are rejected,
     * calling or connecting calls are ended, and connected calls are put on hold if not already
     * held. Conferences use the conference variants.
     */
    public void holdOrEndCalls(String action) {

        if (!action.equals("active")) {
            return;
        }

        MOCA_STATUS_CODE status = null;

        for (String callId : AppController.getInstance().getActiveCallIds()) {

            ChatHelper.CallInfo callInfo = AppController.getInstance().findCallByIds(null, callId);

            if (callInfo != null && callInfo.isActive()) {

                switch (callInfo.state) {

                    case Incoming:

                        if (callInfo.isConference) {
                            status = Moca.instance().conferenceReject(callId);
                        } else {
                            status = Moca.instance().callReject(callId);
                        }

                        TritonMocaListener.getInstance().endCall(callId, "reject");
                        break;

                    case Calling:
                    case Connecting:

                        if (callInfo.isConference) {
                            status = Moca.instance().conferenceEnd(callId);
                        } else {
                            status = Moca.instance().callEnd(callId);
                        }

                        TritonMocaListener.getInstance().endCall(callId, "end");
                        break;

                    case Connected:

                        if (!callInfo.isOnHold) {

                            if (callInfo.isConference) {
                                status = Moca.instance().conferenceHold(callId);
                            } else {
                                status = Moca.instance().callHold(callId);
                            }

                            // isOnHold is set only when the hold succeeded, so a failed hold
                            // leaves the call marked as not held.
                            if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                callInfo.isOnHold = true;
                            }
                        }

                        break;

                    default:
                        break;
                }

                // A toast appears only when a call-control request was made and returned something
                // other than OK.
                if (status != null && status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {

                    LanguageManager.getLocalized("W107", "Unable to process. Try again later");
                    ToastHelper.showToastWithDuration("Unable to process. Try again later", -1);
                }
            }
        }
    }

}
