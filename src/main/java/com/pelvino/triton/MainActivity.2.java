package com.pelvino.triton;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.GoogleApiAvailability;

import com.pelvino.triton.dialog.RecordInfo;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.BadgeCounter;
import com.pelvino.triton.apputils.CallStateListener;
import com.pelvino.triton.apputils.DrawableUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.SoundPlayer;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.VibrationPlayer;
import com.pelvino.triton.fcm.FcmMessage;
import com.pelvino.triton.nativeapp.NativeContactsHelper;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements BaseChatFragment.OnFragmentSelectedListener,
        ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener, NetworkReceiver.Listener {

    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    private static String lastAction = "";
    private static String appName = "";
    public static String currentUserName = "";
    /**
     * Static initializers run in declaration order, so appName already holds "" when this runs.
     * The id is built once at class load and does not follow later changes to the name.
     */
    public static final String CHANNEL_ID =
            getAppName() + "_channel_id";
    public static ChatHelper.AccountInfo accountInfo = new ChatHelper.AccountInfo();
    private static int lastNotifId = -1;
    public static int callStateCode = -2;
    private static int defaultTextColor = -1;
    private static int headerColor = -1;
    private static int backgroundColor = -1;
    private static int darkThemeColor = -1;
    private static int badgeCount = -1;
    public static ChatHelper.ScreenType currentScreen = ChatHelper.ScreenType.None;
    private static MainActivity instance = null;
    public static ChatHelper.ActivityState callState = ChatHelper.ActivityState.NONE;

    private RelativeLayout appInfoBanner;
    private RelativeLayout chatLayout;
    private ImageView avatarImage;
    private ImageView iconImage;
    private TextView nameText;
    private View divider;
    private TextView statusText;
    private BroadcastReceiver registrationReceiver;
    private TextView conferenceTab;
    private Dialog dialog;
    private TextView recentTab;
    private RecordInfo alertInfo;
    private TextView contactsTab;
    private TextView chatsTab;
    private ImageView headerImage;
    private FloatingActionButton addFab;
    private FloatingActionButton callFab;
    private FloatingActionButton addFab2;
    private FloatingActionButton chatFab;
    private FloatingActionButton addFab3;
    private FloatingActionButton fabAdd;
    private LinearLayout bottomBar2;
    private FrameLayout contentFrame;
    private Window window;
    private Toolbar toolbar;
    private TextView headerText;
    private TextView counterText;
    private CallStateListener callManager = null;
    private boolean exitRequested = false;
    private final Map<Integer, List<ChatHelper.ChatMessage>> chatMessagesByTab = new HashMap<>();
    public Handler handler = new Handler();
    private final Runnable hideBarRunnable;
    private FcmMessage notificationHandler;
    private final int[] resourceIds;
    private Menu optionsMenu;
    private final List<ChatHelper.NavEntry<ChatHelper.ScreenType, Object>> navStack;
    private ChatHelper.ScreenType pendingScreen;
    private Fragment currentFragment;
    private long lastActivityTime;
    private final BackgroundTask backgroundTask;
    private boolean isLoading;
    private ChatHelper.ChatThread chatData;
    private NetworkReceiver contactPicker;
    private Intent pendingIntent;

    /**
     * One reusable runnable for the chat alert sound. Callers set its parameters and post it;
     * run() replaces any sound still playing.
     */
    private static class BackgroundTask implements Runnable {
        private SoundPlayer notification;
        private String address;
        private String address2;
        private String text;
        private int mode;
        public long startTime = -1L;

        private boolean isActive() {
            SoundPlayer player = this.notification;
            return player != null ? player.isPlaying() : false;
        }

        private void setParams(String address, String address2, int mode, String text) {
            this.address = address;
            this.address2 = address2;
            this.mode = mode;
            this.text = text;
        }

        private void cancelNotification() {
            SoundPlayer player = this.notification;
            if (player != null) {
                player.stop();
            }

        }

        @Override
        public void run() {
            // Mode -1 with no file path means nothing to play, and the previous sound is left
            // alone.
            if (this.mode != -1 || !TextUtils.isEmpty(this.text)) {
                this.cancelNotification();
                this.notification = new SoundPlayer(this.address, this.address2, this.mode, this.text);
                this.notification.setLooping(false);
                // A custom file is capped at 5 seconds; the built-in sound plays once to its end.
                if (!TextUtils.isEmpty(this.text)) {
                    this.notification.setDurationSeconds(5);
                }

                this.notification.play();
                // Records when the current sound started, in epoch milliseconds.
                this.startTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * The launcher badge updates on every screen; tab titles update only on the main tabs.
     */
    private void updateTabTitles() {
        this.lastActivityTime = System.currentTimeMillis();
        long currentTime = System.currentTimeMillis();
        BadgeCounter.setCount(this, AppController.getInstance().getTotalUnreadCount());
        if (!this.isMainScreen(currentScreen)) {
            return;
        }

        int recentCount = AppPrefs.getGlobalInt("RECENT_COUNT", 0);
        int unreadChats = AppPrefs.getGlobalInt("UNREAD_CHAT_HISTORY_COUNT", 0);
        if (recentCount > 0) {
            LanguageManager.getLocalized("V11", "Recent ");
            // Counts above 99 show as "99+", so 150 unread gives "Recent (99+)".
            recentTab.setText("Recent " + ("(") + (recentCount > 99 ? "99+" : recentCount) + (")"));
        } else {
            LanguageManager.getLocalized("V11", "Recent");
            recentTab.setText("Recent");
        }

        String tabText = "Chats";
        if (unreadChats > 0) {
            // Keeps accountInfo.hasUnread in step with the stored unread chat count.
            if (!accountInfo.hasUnread) {
                accountInfo.hasUnread = true;
            }
            LanguageManager.getLocalized("V12", "Chats");
            tabText = "Chats" + (" (") + (unreadChats > 99 ? "99+" : unreadChats) + (")");
        } else {
            accountInfo.hasUnread = false;
            LanguageManager.getLocalized("V12", "Chats");
        }
        chatsTab.setText(tabText);

        LanguageManager.getLocalized("V13", "Contacts");
        contactsTab.setText("Contacts");
        LanguageManager.getLocalized("D92", "Conference");
        conferenceTab.setText("Conference");
    }

    /**
     * Returns null for a null or empty type. Message types show a preview unless hideContent is
     * set. Call types return "Calling" or "Missed" without localizing.
     */
    public static String getNotificationText(String type, ChatHelper.CallInfo callInfo, boolean hideContent, String message) {
        if (TextUtils.isEmpty(type)) {
            return null;
        }

        String conference = " Conference";
        String text;
        switch (type) {
            case "im":
            case "gim":
            case "groupim":
            case "imedit":
                if (!hideContent) {
                    text = buildMessagePreview(message);
                    // Previews over 15 characters are cut. A 20-character message becomes its
                    // first 15 characters followed by "...", 18 in all.
                    if (text != null && text.length() > 15) {
                        text = text.substring(0, 15) + "...";
                    }
                    return text;
                }
                // Only "im" counts as one-to-one; "gim", "groupim" and "imedit" all read as group
                // messages.
                text = type.equals("im") ? "Chat message received" : "Group chat message received";
                break;
            case "ft":
            case "file":
                text = "File received";
                break;
            case "gft":
            case "groupfile":
                text = "File received in group";
                break;
            case "call":
            case "audio":
                conference = "";
                // fall through: one-to-one calls have no " Conference" suffix
            case "groupaudio":
                // "Calling" needs an incoming call and no call already active; every other case,
                // including a null callInfo, reads as missed.
                if (!CallStateListener.checkCallActive(false) && callInfo != null
                        && callInfo.direction == ChatHelper.CallDirection.Incoming) {
                    return "Calling [Audio" + conference + "]";
                }
                return "Missed [Audio" + conference + "]";
            case "video":
                conference = "";
                // fall through: one-to-one calls have no " Conference" suffix
            case "groupvideo":
                if (!CallStateListener.checkCallActive(false) && callInfo != null
                        && callInfo.direction == ChatHelper.CallDirection.Incoming) {
                    return "Calling [Video" + conference + "]";
                }
                return "Missed [Video" + conference + "]";
            case "wbim":
                text = "is inviting you for WB";
                break;
            case "groupwbim":
                text = "is inviting you for WB Conference";
                break;
            default:
                text = "Notification received";
                break;
        }

        LanguageManager.getLocalized("", text);
        return text;
    }

    /**
     * Profile screens take precedence: a buddy profile first, then the own profile, then this
     * activity, which may be null.
     */
    public static Activity getActiveActivity() {
        if (BuddyProfileActivity.isActive()) {
            return BuddyProfileActivity.getInstance();
        } else {
            return ProfileActivity.isActive() ? ProfileActivity.getInstance() : getInstance();
        }
    }

    /**
     * With isForwardFlow the top entry is popped and the new top returned. An empty stack yields a
     * fresh Chats entry that is not pushed, so the result is never null.
     */
    private ChatHelper.NavEntry<ChatHelper.ScreenType, Object> popScreen(boolean isForwardFlow) {
        ChatHelper.NavEntry<ChatHelper.ScreenType, Object> defaultScreen = new ChatHelper.NavEntry<>(ChatHelper.ScreenType.Chats, null);
        boolean hasScreens = !this.navStack.isEmpty();
        if (hasScreens && isForwardFlow) {
            this.navStack.remove(this.navStack.size() - 1);
        }
        return this.navStack.isEmpty() ? defaultScreen : this.navStack.get(this.navStack.size() - 1);
    }

    /**
     * Flagged and unflagged ids go to the SDK in separate calls with the first argument true or
     * false. Each failed call shows its own toast, so a user may see two.
     */
    private void markMessagesAsRead(List<ChatHelper.ChatMessage> messages, boolean isGroupChat, String groupId, String userId, ChatHelper.Chat chat) {
        List<String> pendingIds = new ArrayList<>();
        List<String> processedIds = new ArrayList<>();

        for (ChatHelper.ChatMessage msg : messages) {
            if (msg.isFlagged()) {
                processedIds.add(msg.messageId);
            } else {
                pendingIds.add(msg.messageId);
            }
        }

        MOCA_STATUS_CODE result1;
        if (pendingIds.size() != 0) {
            if (isGroupChat) {
                result1 = Moca.instance().markGroupIMsAsRead(false, groupId, pendingIds);
            } else {
                result1 = Moca.instance().markIMsAsRead(false, userId, pendingIds);
            }

            if (result1 != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                LanguageManager.getLocalized("W145", "Unable to do mark as read. Try again later.");
                ToastHelper.showToastWithDuration("Unable to do mark as read. Try again later.", -1);
            }
        } else {
            result1 = null;
        }

        MOCA_STATUS_CODE result2 = null;
        if (processedIds.size() != 0) {
            if (isGroupChat) {
                result2 = Moca.instance().markGroupIMsAsRead(true, groupId, processedIds);
            } else {
                result2 = Moca.instance().markIMsAsRead(true, userId, processedIds);
            }

            if (result2 != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                LanguageManager.getLocalized("W145", "Unable to do mark as read. Try again later.");
                ToastHelper.showToastWithDuration("Unable to do mark as read. Try again later.", -1);
            }
        }

        // A null result means that list was empty. One successful call is enough to clear the
        // chat's unread count and the global unread counter.
        if (result1 == MOCA_STATUS_CODE.MOCA_STATUS_OK || result2 == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            chat.notifyChanged("markAsRead");
            chat.unreadCount = 0;
            AppPrefs.putGlobalInt("UNREAD_CHAT_HISTORY_COUNT", 0);
            this.refreshIfIdle();
        }
    }

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * The tab's list is created even for a null item, so a null call just guarantees the list
     * exists.
     */
    private void addPendingItem(int tabIndex, ChatHelper.ChatMessage item) {
        List<ChatHelper.ChatMessage> items = this.chatMessagesByTab.get(tabIndex);
        if (items == null) {
            items = new ArrayList<>();
            this.chatMessagesByTab.put(tabIndex, items);
        }

        if (item != null) {
            items.add(item);
        }
    }

    public static boolean isInForeground() {
        MainActivity instance = MainActivity.getInstance();
        return instance == null || TextUtils.isEmpty(lastAction) || lastAction.equals("onPause") || lastAction.equals("onStop") || lastAction.equals("finish") || lastAction.equals("onDestroy");
    }

    private void refreshTheme() {
        ThemeManager.getInstance().setDirty(false);
        this.applyThemeColors();
        this.applyColors();
    }

    /**
     * True when there is no instance, no lifecycle action has been recorded yet, or the last one
     * was onDestroy.
     */
    public static boolean isDestroyedState() {
        MainActivity m = getInstance();
        return m == null || TextUtils.isEmpty(lastAction) || lastAction.equals("onDestroy");
    }

    private void scheduleDelayedSync() {
        // Joins any pending meeting one second after scheduling, on the main handler.
        this.handler.postDelayed(() -> AppController.getInstance().joinPendingMeeting(), 1000L);
    }

    private void applyColors() {
        this.window = this.getWindow();
        // Integer.MIN_VALUE is 0x80000000, FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS. Without it
        // setStatusBarColor has no visible effect.
        this.window.addFlags(Integer.MIN_VALUE);
        this.window.setStatusBarColor(headerColor);
        this.toolbar.setBackgroundColor(defaultTextColor);
        this.bottomBar2.setBackgroundColor(backgroundColor);
        this.headerText.setTextColor(darkThemeColor);
        this.counterText.setTextColor(darkThemeColor);
        this.chatLayout.setBackgroundColor(backgroundColor);
        this.addFab.setBackgroundTintList(ColorStateList.valueOf(DrawableUtils.brightenColor(getSecondaryColor(), 0.25)));
        this.callFab.setBackgroundTintList(ColorStateList.valueOf(DrawableUtils.brightenColor(getSecondaryColor(), 0.25)));
        this.addFab2.setBackgroundTintList(ColorStateList.valueOf(DrawableUtils.brightenColor(getSecondaryColor(), 0.25)));
        this.fabAdd.setBackgroundTintList(ColorStateList.valueOf(DrawableUtils.brightenColor(getSecondaryColor(), 0.25)));
        this.addFab.setImageTintList(ColorStateList.valueOf(getTabColor(true)));
        this.callFab.setImageTintList(ColorStateList.valueOf(getTabColor(true)));
        this.addFab2.setImageTintList(ColorStateList.valueOf(getTabColor(true)));
        this.chatFab.setBackgroundTintList(ColorStateList.valueOf(DrawableUtils.brightenColor(getSecondaryColor(), 0.25)));
        this.addFab3.setBackgroundTintList(ColorStateList.valueOf(DrawableUtils.brightenColor(getSecondaryColor(), 0.25)));
        this.chatFab.setImageTintList(ColorStateList.valueOf(getTabColor(true)));
        this.addFab3.setImageTintList(ColorStateList.valueOf(getTabColor(true)));
        this.fabAdd.setImageTintList(ColorStateList.valueOf(getTabColor(true)));
        this.nameText.setTextColor(getDisplayNameColor());
        this.iconImage.setColorFilter(getDisplayNameColor());
        this.appInfoBanner.setBackgroundColor(getThemeColorAccent());
        this.avatarImage.setColorFilter(getSecondaryColor());
        this.contentFrame.setBackgroundColor(getThemeColorPrimary());
        this.divider.setBackgroundColor(getThemeColorAccent());
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // 0 is ConnectionResult.SUCCESS. 9000 is the request code the error dialog's result comes
        // back with.
        if (resultCode != 0) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                Dialog errorDialog = apiAvailability.getErrorDialog(this, resultCode, 9000);
                if (errorDialog != null) {
                    errorDialog.show();
                } else {
                    Log.i(LOG_TAG, "checkPlayServices GoogleApiAvailability dialog not available");
                }
            } else {
                Log.i(LOG_TAG, "This device is not supported.");
                this.finish();
            }

            return false;
        } else {
            return true;
        }
    }

    public static boolean isCurrentScreen(ChatHelper.ScreenType screenType) {
        return currentScreen == screenType;
    }

    /**
     * True only when both the current and the requested screen are among the four call-capable
     * tabs. MyStatusList, a main tab elsewhere, is excluded here.
     */
    public static boolean isCallCompatible(ChatHelper.ScreenType screenType) {
        switch (currentScreen) {
            case Conferences:
            case Calls:
            case Chats:
            case Contacts:
                switch (screenType) {
                    case Conferences:
                    case Calls:
                    case Chats:
                    case Contacts:
                        return true;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    private void unregisterNetworkReceiver() {
        if (this.pendingIntent != null) {
            this.unregisterReceiver(this.contactPicker);
        }

        this.pendingIntent = null;
        this.contactPicker = null;
    }

    public static boolean isMainTab() {
        switch (currentScreen) {
            case Conferences:
            case Calls:
            case Chats:
            case Contacts:
            case MyStatusList:
                return true;
            default:
                return false;
        }
    }

    private void stopPhoneStateListener() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
            if (telephonyManager != null && this.callManager != null) {
                // Flag 0 is LISTEN_NONE, which stops all callbacks to the listener. Any exception
                // is swallowed so teardown goes on.
                telephonyManager.listen(this.callManager, 0);
            }
        } catch (Exception e) {
        }

    }

    private boolean isMainScreen(ChatHelper.ScreenType currentScreen) {
        switch (currentScreen) {
            case Conferences:
            case Calls:
            case Chats:
            case Contacts:
            case MyStatusList:
                return true;
            default:
                return false;
        }
    }

    private void handleFcmIntent() {
        Intent intent = this.getIntent();
        if (intent != null && intent.getBooleanExtra("NTY_FCM", false)) {
            String sessionId = intent.getStringExtra("NTY_SID");
            String user = intent.getStringExtra("NTY_USER");
            String groupId = intent.getStringExtra("NTY_GROUP_ID");
            String sessionType = intent.getStringExtra("NTY_STYPE");
            boolean notify = intent.getBooleanExtra("NOTIFY", false);
            // Missing time and count come through as -1.
            long time = intent.getLongExtra("NTY_TIME", -1L);
            int userCount = intent.getIntExtra("NTY_USER_COUNT", -1);
            String action = intent.getAction();
            // The consumed extras are removed so a later read of the same intent does not handle
            // this notification twice. NOTIFY and NTY_STYPE stay on the intent.
            intent.removeExtra("NTY_SID");
            intent.removeExtra("NTY_USER");
            intent.removeExtra("NTY_GROUP_ID");
            intent.removeExtra("NTY_FCM");
            intent.removeExtra("NTY_TIME");
            intent.removeExtra("NTY_USER_COUNT");
            this.notificationHandler = new FcmMessage();
            this.notificationHandler.setCallId(sessionId);
            this.notificationHandler.setFrom(user);
            this.notificationHandler.setGroupId(groupId);
            this.notificationHandler.setType(sessionType);
            this.notificationHandler.setTimestamp(time);
            this.notificationHandler.setNotify(notify);
            this.notificationHandler.setUnreadCount(userCount);
            if (action != null) {
                this.notificationHandler.setExtra(action);
            }

        }
    }

    private boolean isMusicPlaying() {
        ChatHelper.CallState prefs = CallController.getInstance().getPrefs();
        AudioManager audioManager = (AudioManager) this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // The ternary binds looser than the &&s. The result is true unless the audio manager and
        // prefs both exist and music is active; only then does playDuringMusic decide.
        return audioManager != null && prefs != null && audioManager.isMusicActive() ? prefs.soundSettings.playDuringMusic : true;
    }

    private static PendingIntent createBroadcastIntent(Context context, String action, Intent intent, int requestCode) {
        // Copied so that setting the action does not change the caller's intent.
        Intent intent2 = new Intent(intent);
        intent2.setAction(action);
        // 134217728 is 0x08000000, PendingIntent.FLAG_UPDATE_CURRENT. An existing PendingIntent
        // with the same request code and action gets its extras replaced.
        return PendingIntent.getBroadcast(context, requestCode, intent2, 134217728);
    }

    /**
     * Null or empty never matches. A mobile number match wins; otherwise an address with "@" is
     * compared to the full own address, one without it to the short form.
     */
    public static boolean isOwnUser(String address) {
        if (!TextUtils.isEmpty(address)) {
            if (accountInfo.mobileNo.equals(address)) {
                return true;
            } else {
                boolean hasDomain = address.contains("@");
                String ownAddress = hasDomain ? accountInfo.getFullAddress() : accountInfo.getShortAddress();
                return ownAddress.equals(address);
            }
        } else {
            return false;
        }
    }

    private void updateTabSelection(ChatHelper.ScreenType screenType) {
        int selectedTab;
        // Screens not listed fall to 3, so MyStatusList highlights Contacts. ContactMap maps to 5,
        // which matches no tab, so all four are drawn unselected.
        switch (screenType) {
            case Conferences:
                selectedTab = 1;
                break;
            case Calls:
                selectedTab = 2;
                break;
            case Chats:
                selectedTab = 4;
                break;
            case ContactMap:
                selectedTab = 5;
                break;
            default:
                selectedTab = 3;
                break;
        }

        this.conferenceTab.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        this.recentTab.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        this.contactsTab.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        this.chatsTab.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        // -3355444 is 0xFFCCCCCC, opaque light grey, used for every tab that is not selected.
        this.conferenceTab.setTextColor(selectedTab == 1 ? getMainTextColor() : -3355444);
        this.recentTab.setTextColor(selectedTab == 2 ? getMainTextColor() : -3355444);
        this.contactsTab.setTextColor(selectedTab == 3 ? getMainTextColor() : -3355444);
        this.chatsTab.setTextColor(selectedTab == 4 ? getMainTextColor() : -3355444);
        this.conferenceTab.setTypeface(selectedTab == 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        this.recentTab.setTypeface(selectedTab == 2 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        this.contactsTab.setTypeface(selectedTab == 3 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        this.chatsTab.setTypeface(selectedTab == 4 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    private void handleNativeIntent() {
        if (TritonMocaListener.getInstance() != null) {
            NativeContactsHelper.handleContactIntent(this.getIntent());
        }
    }

    private void showChatNotification(String from, String type, MocaSettings.MOCA_NOTIFICATIONS notifications) {
        if (!CallStateListener.checkCallActive(false) && !AppController.getInstance().hasActiveCall()) {
            if (CallManager.speakerMode <= 0) {
                CallManager.setSpeakerphone(true);
            }

            String filePath = null;
            switch (type) {
                case "ft":
                case "im":
                case "gft":
                case "gim":
                case "wbim":
                    if (!TextUtils.isEmpty(notifications.getImFilePath())) {
                        filePath = notifications.getImFilePath();
                    }
                    break;
                default:
                    break;
            }

            // While a sound is still playing, new messages add nothing rather than restarting it.
            if (this.backgroundTask.isActive()) {
                return;
            }

            // Dropping the pending post merges a burst of messages into one sound for the last
            // one. The delay is 2000 ms in the background and 500 ms in the foreground.
            this.handler.removeCallbacks(this.backgroundTask);
            if (this.isInBackground(true)) {
                this.handler.postDelayed(this.backgroundTask, 2000L);
            } else {
                this.handler.postDelayed(this.backgroundTask, 500L);
            }

            int ringerMode = VibrationPlayer.getInstance().getRingerMode2();
            // setParams runs after the post, which works only because the task reads its fields
            // when it fires on this handler's thread. Ringer modes 0 and 1 pass mode -1, so run()
            // then plays only if a custom file path was set.
            if (ringerMode != 0 && ringerMode != 1 && this.isMusicPlaying()) {
                this.backgroundTask.setParams(from, "chat", R.raw.imarrived, filePath);
            } else {
                this.backgroundTask.setParams(from, "chat", -1, filePath);
            }
        }
    }

    private void dismissDialog() {
        if (this.dialog != null) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }

            // The reference is cleared even when the dialog was already hidden, so the next show
            // starts fresh.
            this.dialog = null;
        }

    }

    private void revertToPrevious() {
        this.setAudioMode("revert");
    }

    private void updateChatView(boolean isSearching, String query, boolean forward) {
        // A blank or whitespace query turns searching off and clears the query.
        if (isSearching && (query == null || query.trim().length() == 0)) {
            isSearching = false;
            query = "";
        }

        // The search is passed on only while the chat view is both the current screen and active.
        if (currentScreen == ChatHelper.ScreenType.ChatView && ChatViewController.isChatActive()) {
            ChatViewController.getInstance().doSearch(isSearching, query, forward);
        }

    }

    private void resetLayout() {
        this.showCallNotification(true);
    }

    private void registerNetworkReceiver() {
        long startTime = System.currentTimeMillis();
        this.contactPicker = new NetworkReceiver(this);
        IntentFilter filter = this.contactPicker.createFilter(true);
        // registerReceiver returns the current sticky broadcast that matches the filter, or null
        // when there is none.
        this.pendingIntent = this.registerReceiver(this.contactPicker, filter);
    }

    private void exitApp() {
        // The exit flag and EXIT state are set before finish() so they are already in place when
        // the lifecycle callbacks it triggers run.
        this.exitRequested = true;
        callState = ChatHelper.ActivityState.EXIT;
        this.finish();
    }

    private void registerRegistrationReceiver() {
        // isLoading keeps the receiver from being registered twice; nothing happens while no
        // receiver exists.
        if (!this.isLoading && this.registrationReceiver != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(this.registrationReceiver, new IntentFilter("registrationComplete"));
            this.isLoading = true;
        }

    }

    private void sendChatMessage(ChatHelper.ChatMessage chatMessage, boolean isGroup) {
        // Group messages use the "gim" type and one-to-one messages "im", matching the types
        // getNotificationText handles.
        String name = isGroup ? "gim" : "im";
        this.showNotificationBar(chatMessage.messageId, name, chatMessage.fromName, chatMessage.toName, false);
    }
}
