/*
 * Drives the app from one activity: other classes call showScreen and navigateBack, which swap
 * fragments in a single container and keep a back history. Incoming SDK events reach
 * handleNotification, which decides on ringing, vibration and a status-bar notification.
 * showNotificationBar builds that notification with extras and action intents. Taps on those
 * actions come back through onBroadcast and become SDK calls such as mark-as-read, reply, accept
 * or reject. The SDK is created once per process by startMocaSession and initialised by
 * initMocaClient, both driven from onStart. Short tones all share one BackgroundTask posted on the
 * activity's handler, so a new request replaces one that has not run yet.
 */
package com.pelvino.triton;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import com.pelvino.triton.dialog.ContactPopup;
import com.pelvino.triton.dialog.PopupMenu2;
import com.pelvino.triton.dialog.RecordInfo;
import com.pelvino.triton.apputils.MessageHelper;
import com.pelvino.triton.apputils.LocationInfo;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.SoundPlayer;
import com.pelvino.triton.apputils.ForwardMessage;
import com.pelvino.triton.apputils.CallStateListener;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ContactShare;
import com.pelvino.triton.apputils.QuoteMessage;
import com.pelvino.triton.apputils.ReplyMessage;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.emoji.Emojicon;
import com.pelvino.triton.fcm.FcmMessage;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.triton.whiteboard.WhiteboardFragment;
import com.pelvino.triton.whiteboard.WhiteboardInviteDialog;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.util.Log;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.BadgeCounter;
import com.pelvino.triton.apputils.VibrationPlayer;
import com.pelvino.triton.nativeapp.NativeContactsHelper;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.WindowManager;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.ImageResizer;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.mystatus.MyStatusHelper;
import java.io.File;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import com.pelvino.triton.apputils.VibrationManager;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.pelvino.triton.fcm.MyFirebaseMessagingService;
import android.content.pm.ActivityInfo;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.mystatus.MyStatusComposeFragment;
import com.pelvino.triton.mystatus.MyStatusCropFragment;
import com.pelvino.triton.mystatus.MyStatusDetailsFragment;
import com.pelvino.triton.mystatus.MyStatusListFragment;
import com.pelvino.triton.mystatus.MyStatusPlayer;
import com.pelvino.triton.mystatus.MyStatusUpdateListFragment;
import com.pelvino.triton.mystatus.MyStatusViewerFragment;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.LogUtils;
import com.pelvino.triton.apputils.WorkerThread;
import com.pelvino.tritonsdk.MOCA_FCM_INFO;
import java.util.Locale;
import android.content.res.Configuration;
import android.media.ExifInterface;
import com.pelvino.triton.apputils.StringUtils;
import android.app.SearchManager;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import com.pelvino.triton.drawing.ScribbleStore;
import com.google.firebase.FirebaseApp;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import com.pelvino.triton.ChatHelper.ActivityState;
import com.pelvino.triton.ChatHelper.ChatMessage;
import com.pelvino.triton.ChatHelper.Contact;
import com.pelvino.triton.ChatHelper.AccountInfo;
import com.pelvino.triton.ChatHelper.NavEntry;
import com.pelvino.triton.ChatHelper.PresenceLevel;
import com.pelvino.triton.ChatHelper.ScreenType;
import com.pelvino.triton.ChatHelper.SettingsItem;
import com.pelvino.triton.ChatHelper.SettingsKey;
import com.pelvino.triton.ChatHelper.UserSettings;
import com.pelvino.tritonsdk.MOCA_STATE;

/**
 * Main screen host. It routes picked media, notification actions, search and theme colours to
 * whichever screen or fragment is active. Much of its state is static, so the static getters
 * return whatever the last instance set.
 * <p>
 * Hosts every app screen and switches between them through showScreen and navigateBack. The
 * navigation state (currentScreen, initialScreen, accountInfo) is static, so it is shared by every
 * instance of this activity.
 * <p>
 * Hosts every screen as a fragment in R.id.fragment_container and keeps screenStack as a back
 * history of (screen, input) pairs. The static fields are shared with other classes and survive a
 * new instance of this activity.
 * <p>
 * Hosts the app's broadcast handling, the Moca SDK lifecycle, the toolbar profile header and
 * screen navigation.
 * <p>
 * Main host screen: routes activity results by request code, handles toolbar, tab and
 * floating-button clicks, and forwards configuration changes.
 * <p>
 * Main screen: it hosts the fragment container, toolbar, tabs and action buttons. It handles view
 * clicks, fragment selection and app broadcasts.
 */
public class MainActivity extends AppCompatActivity implements
        BaseFragment.OnFragmentSelectedListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        View.OnClickListener,
        TritonBroadcastReceiver.Listener {

    /**
     * A reusable sound job. Callers set its parameters and post it on the handler, and each run
     * stops the previous player before starting a new one. Chat alerts, DTMF keys, call-end and
     * meeting tones all use the same instance, so removeCallbacks followed by a post drops any
     * earlier request that has not started yet.
     */
    private static class BackgroundTask implements Runnable {

        /**
         * Wall-clock time of the last play start. It stays -1 until the first sound, and
         * playDtmfTone compares against it to space out quick key presses.
         */
        public long startTime = -1;
        private String soundName;
        private String soundType;
        private int soundResId;
        private String soundPath;
        /**
         * The player of the most recent run. It is replaced on every run and kept after it stops,
         * so isActive can ask it whether it is still playing.
         */
        private SoundPlayer notification;


        /**
         * True only while the last player is still playing. showChatNotification returns early in
         * that case, so a new chat alert never cuts off one that is still sounding.
         */
        private boolean isActive() {
            return (notification != null && notification.isPlaying());
        }

        /**
         * Stores values only. run() reads them later, so call this before the task is posted.
         */
        private void setParams(String name, String type, int resId, String path) {
            soundName = name;
            soundType = type;
            soundResId = resId;
            soundPath = path;
        }

        /**
         * Stops the current player but keeps the reference; run replaces it right after.
         */
        private void cancelNotification() {
            if (notification != null) {
                notification.stop();
            }
        }

        @Override
        public void run() {
            // Nothing plays when soundResId is -1 and there is no soundPath. In that case the current
            // sound keeps playing and startTime is not updated.
            if (soundResId == -1 && TextUtils.isEmpty(soundPath)) {
                return;
            }
            // The old player is stopped before the new one is built, so two tones never overlap
            // even when requests arrive back to back.
            cancelNotification();
            notification = new SoundPlayer(soundName, soundType, soundResId, soundPath);
            notification.setLooping(false);
            // When there is a soundPath, playback is limited to five seconds. Without one, the
            // sound plays once to its own end.
            if (!TextUtils.isEmpty(soundPath)) {
                notification.setDurationSeconds(5);
            }
            notification.play();
            // Set only after play() is called, so a run that returns early above leaves the
            // previous start time in place.
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Loaded in onCreate from the scoped preference "LAST_LOGGED_IN_USER", keyed by the account's
     * mobile number.
     */
    public static String lastScreenTitle;
    /**
     * Filled by setAppName as original, lower-case and upper-case forms. getAppNameVariant reads
     * it, so setAppName must have run before any caller asks for a variant.
     */
    private static String[] appNameVariants;
    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    /**
     * Name of the last lifecycle step this activity went through. isInForeground and
     * isDestroyedState decide from this string alone, so every lifecycle override sets it.
     */
    private static String lastAction = "";
    private static String appName = "";
    public static String currentUserName = "";
    /**
     * Computed once when the class is initialised, so a later setAppName does not change the
     * channel id or the names below.
     */
    public static final String CHANNEL_ID = getAppName() + "_channel_id";
    public static final String CHANNEL_NAME = getAppName() + " Notification";
    public static final String NOTIFICATION_GROUP_KEY = getAppName() + " Notification_Group_Key";
    /**
     * Account state shared by every class in the app. Code here reads login id, mobile number,
     * profile flags and presence from it, and updateTabTitles and updateConnectionStatus write to
     * it.
     */
    public static ChatHelper.AccountInfo accountInfo = new ChatHelper.AccountInfo();
    public static ImageLoader helper = new ImageLoader();
    private static boolean fabMenuOpen = false;
    public static boolean isForeground = false;
    private static int capturedAudioMode = -1;
    private static int initialAudioMode = -1;
    /**
     * -2 means no custom colour. Any other value makes applyThemeColors overwrite all six palette
     * colours with it after the theme's own values are read.
     */
    public static int customThemeColor = -2;
    /**
     * Theme palette kept static so the static getters can hand it to other classes. Each value
     * stays -1 until applyThemeColors first runs in onCreate.
     */
    private static int primaryColor = -1;
    private static int primaryDarkColor = -1;
    private static int mediumColor = -1;
    private static int backgroundColor = -1;
    private static int lightColor = -1;
    private static int accentColor = -1;
    private static int darkThemeColor = -1;
    private static int selectedTabTitleColor = -1;
    private static int selectedTint = -1;
    private static int selectedTintDark = -1;
    private static int tabColor = -1;
    /**
     * SDK listener reused across re-initialisation; initMocaClient decides when to replace it and
     * deactivateMoca needs it to be set.
     */
    private static TritonMocaListener mocaListener = null;
    /**
     * Records the outcome of the last SDK initialise. It holds 1 after success, 0 after a failure
     * and -1 if initialise was never tried. initMocaClient skips work on 1, and onStart restarts
     * the session when it is 0 or less.
     */
    private static int iconTint = -1;
    /**
     * Guards startMocaSession, so Moca.create and the receiver registration happen once per
     * process.
     */
    private static boolean isConnected = false;
    /**
     * Read by showConnectionStatus. A value other than -1 shows the service-unavailable banner,
     * and any value other than 0 also appends " - Retrying".
     */
    public static int incomingCount = -1;
    public static int outgoingCount = -1;
    /**
     * Screen in the fragment container. showScreen sets it just before the fragment transaction.
     */
    public static ChatHelper.ScreenType currentScreen = ChatHelper.ScreenType.None;
    /**
     * The main tab that was last chosen. navigateBack returns to it from screens opened on top of
     * a tab, and sendText and onOptionsItemSelected route to it.
     */
    private static ChatHelper.ScreenType initialScreen = ChatHelper.ScreenType.Contacts;
    /**
     * Last activity that ran onCreate. Static helpers and other classes reach the live activity
     * through getInstance.
     */
    private static MainActivity instance = null;
    /**
     * EXIT makes the next onCreate finish at once through reloadContent. onStart sets it to
     * ACTIVE.
     */
    public static ChatHelper.ActivityState callState = ChatHelper.ActivityState.NONE;
    /**
     * Updated from connectivity broadcasts in onBroadcast. sendReplyMessage refuses to send while
     * it is false.
     */
    public static boolean connected = true;
    private ImageView appInfoCloseIcon;
    private SearchView searchView;
    private View footerIndicator;
    private RelativeLayout noNetworkView;
    private ImageView noNetworkHideIcon;
    private ImageView backgroundIcon;
    private TextView noNetworkMessage;
    private TextView subtitleText;
    private TelephonyManager telephony;
    private NotificationManager notificationManager;
    private View presenceDot;
    private TextView appInfoText;
    public WhiteboardInviteDialog whiteboardInviteDialog;
    private BroadcastReceiver registrationReceiver;
    private LinearLayout topLayout;
    private TextView actionBarTitle;
    private Dialog dialog;
    private TextView initialsText;
    private RecordInfo alertInfo;
    private TextView actionBarSubtitle;
    private TextView contactsTab;
    private ImageView backIcon;
    private FloatingActionButton dialerFab;
    private FloatingActionButton audioFab;
    private FloatingActionButton fabAdd;
    private FloatingActionButton chatFab;
    private FloatingActionButton videoFab;
    private FloatingActionButton voiceMailFab;
    private Animation fadeInAnimation;
    private Animation rotateClockwiseAnimation;
    private Animation fadeOut;
    private LinearLayout sideBar;
    private Animation rotateAnticlockwiseAnimation;
    private FrameLayout contentFrame;
    private String currentQuery;
    private Window window;
    private Toolbar toolbar;
    private MenuItem searchMenuItem;
    private LinearLayout titleLayout;
    private TextView chatsTab;
    private TextView tabTitle;
    private TextView nameText;
    private TextView appVersionText;
    private ImageView blockedIcon;
    private ImageView tabDot;
    private ImageView headerIcon;
    private int selectedTab = -1;
    private CallStateListener callStateListener = null;
    /**
     * Set by exitApp, or by onCreate in the EXIT state. onStart then finishes instead of starting
     * the SDK.
     */
    private boolean exitRequested = false;
    /**
     * Keyed by the notification id from buildNotificationId. Each list holds the chat messages
     * already shown in that notification's inbox lines, and an entry's presence tells
     * sendReplyMessage that the notification is still being updated.
     */
    private final Map<Integer, List<ChatHelper.ChatMessage>> chatMessagesByTab = new HashMap<>();
    /**
     * Set by share intents, widget actions and media or tone picks. While it is true,
     * refreshCallState does not jump back to the call screen.
     */
    private boolean isCallActive = false;
    /**
     * Created with the activity, so every posted runnable runs on the thread that built the
     * activity.
     */
    public Handler handler = new Handler();
    /**
     * Presence levels seen since the last reset, in insertion order. updateConnectionStatus adds
     * up the ones present to size the footer progress bar.
     */
    private final LinkedHashMap<ChatHelper.PresenceLevel, String> connectionEvents = new LinkedHashMap<>();
    private final Runnable revertRunnable;
    private final Runnable refreshRunnable;
    private FcmMessage fcmMessage;
    /**
     * Every id here is hidden at the start of onPrepareOptionsMenu, so each must exist in
     * R.menu.main or findItem returns null there.
     */
    private final int[] menuItemIds;
    private Menu optionsMenu;
    /**
     * Set from the background-mode preference through setSizeFlag and toggled by the
     * background-mode menu item. On back from Chats the app exits only when this is false and no
     * call is active.
     */
    private boolean isMenuReady;
    /**
     * Back history of (screen, input) pairs. showScreen pushes to it, popScreen reads it through
     * the navStack alias, and a main tab or the contact map clears it.
     */
    private final List<ChatHelper.NavEntry<ChatHelper.ScreenType, Object>> screenStack;
    private ChatHelper.ScreenType previousScreen;
    private Fragment currentFragment;
    private PopupMenu2 newChatPopup;
    /**
     * Time of the last tab-title refresh. refreshIfIdle skips refreshing until more than 3000 ms
     * have passed since it.
     */
    private long lastActivityTime;
    private final RemoteInput replyRemoteInput;
    /**
     * Posted 500 ms after onStop to refresh the ongoing-call notification, and removed in finish
     * so it does not run after teardown.
     */
    private final Runnable delayedStopRunnable;
    private final BackgroundTask backgroundTask;
    private ContactPopup contactPopup;
    private boolean initialized;
    private ChatHelper.PendingMessage pendingItem;
    private TritonBroadcastReceiver networkReceiver;
    private Intent stickyIntent;

    /**
     * Builds the runnables and notification reply input that the lifecycle methods post or attach.
     * Several final fields point at the same object under two names, so methods can use either
     * name.
     */
    public MainActivity() {
        new ArrayList<>();
        revertRunnable = () -> revertToPrevious();
        // Goes through getInstance() rather than this, so it hides the progress item on whichever
        // activity is current when it runs.
        refreshRunnable = () -> {
            TritonMocaListener.retryCount = 0;
            getInstance().setRefreshProgressVisible(false, -1L);
        };
        fcmMessage = new FcmMessage();
        System.currentTimeMillis();
        menuItemIds = new int[]{
                R.id.action_new_registration,
                R.id.action_registered_numbers,
                R.id.action_search,
                R.id.action_add,
                R.id.action_clear_callLogs,
                R.id.action_newGroup,
                R.id.action_newBroadcast,
                R.id.action_starredMessages,
                R.id.action_sync_contacts,
                R.id.action_invite_a_friend,
                R.id.action_edit,
                R.id.action_meetings_list,
                R.id.action_bg_mode,
                R.id.action_call,
                R.id.action_video_call,
                R.id.action_attachment,
                R.id.action_chat_view_contact,
                R.id.action_chat_manage_group,
                R.id.action_chat_media,
                R.id.action_chat_more,
                R.id.action_clear_history,
                R.id.action_delete_all,
                R.id.action_filter,
                R.id.action_reset_notification_settings,
                R.id.action_status,
                R.id.action_show_on_map,
                R.id.action_map,
                R.id.action_settings,
                R.id.action_gallery,
                R.id.action_whiteboard,
                R.id.action_share,
                R.id.action_share_contact,
                R.id.action_forward,
                R.id.action_wb_draw_mode,
                R.id.action_wb_end,
                R.id.action_wb_sessions,
                R.id.action_wb_snapshot,
                R.id.action_wb_import_export,
                R.id.action_wb_count,
                R.id.action_wb_expand,
                R.id.action_wb_reinvite,
                R.id.action_call_pause,
                R.id.action_call_hold,
                R.id.action_call_keypad,
                R.id.action_mystatus_privacy,
                R.id.action_conf_add_party,
                R.id.action_conf_mute_all,
                R.id.action_conf_unmute_all,
                R.id.action_conf_lecture_mode,
                R.id.action_schedule_meeting_create,
                R.id.action_schedule_meeting_refresh,
                R.id.action_unknown_access,
                R.id.action_chat_more_menu,
                R.id.action_add_predefine_text,
                R.id.action_server_notifications,
                R.id.action_subscribe,
                R.id.action_location,
                R.id.action_clubbed_delete,
                R.id.action_clubbed_star,
                R.id.action_clubbed_forward,
                R.id.action_clubbed_reply,
        };
        optionsMenu = null;
        isMenuReady = false;
        screenStack = new ArrayList<>();
        previousScreen = ChatHelper.ScreenType.None;
        currentFragment = null;
        newChatPopup = null;
        optionItems = new ArrayList<>();
        lastActivityTime = System.currentTimeMillis();
        // The key must match the one sendReplyMessage reads back from the reply broadcast, or the
        // typed text is not found.
        RemoteInput.Builder replyBuilder = new RemoteInput.Builder("TRITONCHATMSGREPLY");
        replyBuilder.setLabel("Reply");
        replyRemoteInput = replyBuilder.build();
        // The reply actions of chat notifications carry this input under their own field names.
        notificationReplyInput = replyRemoteInput;
        chatReplyInput = replyRemoteInput;
        // popScreen reads the history that showScreen records in screenStack.
        navStack = screenStack;
        hideProgressTask = refreshRunnable;
        restoreAudioModeRunnable = revertRunnable;
        // After onStop the ongoing-call notification is rebuilt with the app no longer in front,
        // which can switch which call it names.
        delayedStopRunnable = this::resetLayout;
        backgroundTask = new BackgroundTask();
        contactPopup = null;
        initialized = false;
        pendingItem = null;
        networkReceiver = null;
        stickyIntent = null;
        System.currentTimeMillis();
    }

    /**
     * Returns -1 with no instance. In the white theme it uses darkThemeColor; otherwise it uses a
     * resource colour chosen by dark mode.
     */
    public static int getLastMsgTextColor() {
        if (instance != null) {
            if (ThemeManager.isWhite()) {
                return MainActivity.darkThemeColor;
            } else {
                return AppUtils.getThemeColor(ThemeManager.isDark() ?
                        R.color.darkThemeDisplaySubTextColor : R.color.colorFontLastMsg);
            }
        } else {
            return -1;
        }
    }

    /**
     * Wired to the search button and the down-arrow button: it searches forward in the open chat
     * with the last typed query.
     */
    private void onSearchIconClick(View view) {
        updateChatView(true, currentQuery, true);
    }

    /**
     * Same rules as getLastMsgTextColor but with the display-name resources; applyColors and the
     * header avatar tint use it.
     */
    public static int getDisplayNameColor() {
        if (instance != null) {
            if (ThemeManager.isWhite()) {
                return MainActivity.darkThemeColor;
            } else {
                return AppUtils.getThemeColor(ThemeManager.isDark() ?
                        R.color.darkThemeDisplayTextColor : R.color.colorFontDisplayName);
            }
        } else {
            return -1;
        }
    }

    /**
     * Keeps a single whiteboard-invite notification in step with WhiteboardFragment.unreadWbIds.
     * Its id comes from buildNotificationId("wb", null, null), so posting and cancelling always
     * hit the same notification. The include path uses notificationManager without a check, so
     * callers test it first as showWhiteboardDialog does.
     */
    private void updateWhiteboardNotification(boolean include) {
        if (!include) {
            if (notificationManager != null) {
                int buildNotificationId = buildNotificationId("wb", null, null);
                notificationManager.cancel(buildNotificationId);
                return;
            }
            return;
        }
        // An empty or null unread list cancels the notification even when include is true.
        if (WhiteboardFragment.unreadWbIds != null && WhiteboardFragment.unreadWbIds.size() != 0) {
            Intent intent = new Intent(MainActivity.this, PendingIntentNotification.class);
            intent.putExtra("NTY_STYPE", "wbim");
            intent.putExtra("NTY_SID", "wbim");
            int buildNotificationId = buildNotificationId("wb", null, null);
            // FLAG_ONE_SHOT lets the tap be used once; the next rebuild creates a fresh
            // PendingIntent.
            PendingIntent activity =
                    PendingIntent.getActivity(
                            MainActivity.this,
                            buildNotificationId,
                            intent,
                            PendingIntent.FLAG_ONE_SHOT);
            ChatHelper.WhiteboardItem findWbSession;

            // The title shows the count only when there is more than one, for example three unread
            // sessions give "WhiteBoard (3)".
            int count = WhiteboardFragment.unreadWbIds.size();
            String title = "WhiteBoard";
            if (count > 1) {
                title += " (" + count + ")";
            }
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(MainActivity.this, MainActivity.CHANNEL_ID);
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(null);
            NotificationCompat.InboxStyle inboxStyle =
                    new NotificationCompat.InboxStyle(mBuilder);
            // At most five sessions are listed
            int len = Math.min(count, 5);
            for (int inx = 0; inx < len; ++inx) {
                findWbSession = WhiteboardFragment.findWbSession(WhiteboardFragment.unreadWbIds.get(inx));
                // A session id with no known session adds no line, so the list can be shorter than
                // the count in the title.
                if (findWbSession == null) {
                    continue;
                }
                inboxStyle.addLine(">>" + findWbSession.title);
            }
            mBuilder.setContentIntent(activity);
            // Ongoing and not auto-cancelled, so the user cannot swipe it away; only a later call
            // with no unread sessions removes it.
            mBuilder.setOngoing(true);
            mBuilder.setAutoCancel(false);
            mBuilder.setSmallIcon(R.drawable.app_icon);
            notificationManager.notify(buildNotificationId, mBuilder.build());
        } else {
            notificationManager.cancel(buildNotificationId("wb", null, null));
        }
    }

    /**
     * In the white theme the inactive colour is selectedTintDark; in other themes it is
     * primaryColor. setActive true always gives selectedTint.
     */
    public static int getTabColor(boolean setActive) {
        if (ThemeManager.isWhite()) {
            return setActive ? MainActivity.selectedTint : MainActivity.selectedTintDark;
        } else {
            return setActive ? MainActivity.selectedTint : MainActivity.primaryColor;
        }
    }

    /**
     * Wired to the up-arrow button: it searches backward in the open chat.
     */
    private void onCloseSearchClick(View view) {
        updateChatView(true, currentQuery, false);
    }


    /**
     * Wrapping and mutating gives the toolbar its own copy of the drawable state, so the tint does
     * not spread to other users of the same icon resource.
     */
    private void tintOverflowIcon(Toolbar toolbar, int color) {
        if (toolbar != null) {
            Drawable icon = toolbar.getOverflowIcon();
            if (icon != null) {
                icon = DrawableCompat.wrap(icon);
                DrawableCompat.setTint(icon.mutate(), color);
                toolbar.setOverflowIcon(icon);
            }
        }
    }

    public static int getSelectedTabTitleColor() {
        return MainActivity.selectedTabTitleColor;
    }

    /**
     * Returns -1 with no instance. Unlike the other text colours, the non-dark, non-white case
     * uses primaryColor rather than a resource.
     */
    public static int getSubtitleColor() {
        if (instance != null) {
            if (ThemeManager.isWhite()) {
                return MainActivity.darkThemeColor;
            } else if (ThemeManager.isDark()) {
                return AppUtils.getThemeColor(R.color.darkThemeDisplayTextColor);
            } else {
                return MainActivity.primaryColor;
            }
        } else {
            return -1;
        }
    }

    /**
     * When the search field loses focus with no text, the action bar is hidden, the stored query
     * is cleared, the current list is told to stop filtering and the menu is rebuilt.
     */
    private void onSearchFocusChange(View view, boolean hasFocus) {
        if (!hasFocus && searchView.getQuery().length() == 0) {
            ActionBar bar = getSupportActionBar();

            if (bar != null) {
                bar.hide();
            }

            currentQuery = "";
            sendText(false, null);
            invalidateOptionsMenu();
        }
    }

    /**
     * Returns darkThemeColor, which applyThemeColors sets to black in the dark theme and to white
     * otherwise.
     */
    public static int getMainTextColor() {
        return MainActivity.darkThemeColor;
    }

    /**
     * onCreate calls this before anything else reads getInstance, so static helpers see the newest
     * activity.
     */
    private static void setCurrentInstance(MainActivity main) {
        instance = main;
    }

    /**
     * Returns primaryColor; applyColors brightens it for the floating buttons and showScreen
     * paints the bottom bar with it.
     */
    public static int getSecondaryColor() {
        return MainActivity.primaryColor;
    }

    /**
     * show() and hide() animate the button. Any value other than VISIBLE, including INVISIBLE,
     * hides it.
     */
    private void setFabVisible(FloatingActionButton fab, int visibility) {
        if (visibility == View.VISIBLE) {
            fab.show();
        } else {
            fab.hide();
        }
    }

    /**
     * Returns mediumColor, the same value applyColors gives the status bar.
     */
    public static int getAccentColor() {
        return MainActivity.mediumColor;
    }

    /**
     * The light theme colour that marks sections and selected rows.
     */
    public static int getHighlightColor() {
        return MainActivity.lightColor;
    }

    /**
     * Icons take the tab colours.
     */
    public static int getIconTint(boolean setActive) {
        return getTabColor(setActive);
    }

    /**
     * Does nothing itself: calling it makes sure this class and its static fields are
     * initialised.
     */
    public static void ensureInitialized() {
    }

    /**
     * An empty but non-null call id passes the null check and goes to the active-call fallback. A
     * null id joins a pending meeting (a link opened while no call was ever shown) and returns,
     * which skips the other two pending-action calls at the end.
     */
    private void refreshCallState() {
        // Go back to the call screen while a call is still active
        if (!isCallActive && currentScreen != ChatHelper.ScreenType.CallView) {
            // getCurrentCallId is read only when this activity has no share or pick in progress
            // and the call screen is not already showing.
            String callId = CallViewFragment.getCurrentCallId();
            if (callId == null) {
                AppController.getInstance().joinPendingMeeting();
                return;
            }

            ChatHelper.CallInfo callInfo = AppController.getInstance()
                    .findCall(callId, null);
            // When the stored id is empty or no longer matches a call, the first id from
            // getActiveCallIds is tried instead. An empty first id leaves callInfo null.
            if (TextUtils.isEmpty(callId) || callInfo == null) {
                List<String> callIdList = AppController.getInstance().getActiveCallIds();
                if (callIdList.size() != 0) {
                    String key = callIdList.get(0);
                    if (!TextUtils.isEmpty(key)) {
                        callInfo = AppController.getInstance()
                                .findCall(key, null);
                    }

                }
            }

            // Only an active call switches back to the call screen; an ended one is left alone.
            if (callInfo != null && callInfo.isActive() && currentScreen != ChatHelper.ScreenType.CallView) {
                showScreen(ChatHelper.ScreenType.CallView, callInfo.sessionId);
            }
        }

        // These three run on every path that gets past the null-id return, whether or not the call
        // screen was shown.
        AppController.processPendingAction();
        AppController.processPendingShare();
        AppController.getInstance().joinPendingMeeting();
    }

    public static int getBackgroundColor() {
        return MainActivity.backgroundColor;
    }

    /**
     * The match is on the item key, so these strings must match the popup item keys exactly. The menu is closed after every click, whether or not an item was selected.
     */
    private void onNewChatOptionClick(int position, boolean selected, PopupMenu2.MenuItem2 item) {
        // An unselected click still reaches the final close below, so any click on the popup ends
        // it.
        if (selected) {
            switch (item.key) {
                case "Start audio conference":
                    // Each conference option needs the Conference subscription. Without it the
                    // menu closes and a subscription notice is shown instead of the picker.
                    if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.Conference)) {
                        ContactsPickerFragment.launchPicker(ContactsPickerFragment.PickerType.GroupAudioCall, null, null);
                        break;
                    }
                    showNewChatMenu(false);
                    AppUtils.showSubscriptionRequired();
                    break;
                case "Start a group chat": {
                    ChatHelper.ProfileAction inputMode = ChatHelper.ProfileAction.CreateGroup;
                    LanguageManager.getLocalized("V182", "Create New Group");
                    InputFragment.open(inputMode, "Create New Group", "", -1);
                    // InputFragment.open is called before the switch, and the Input screen is then
                    // shown with no input of its own.
                    showScreen(ChatHelper.ScreenType.Input);
                    break;
                }
                case "Start conference":
                    if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.Conference)) {
                        ContactsPickerFragment.launchPicker(ContactsPickerFragment.PickerType.GroupCall, null, null);
                        break;
                    }
                    showNewChatMenu(false);
                    AppUtils.showSubscriptionRequired();
                    break;
                case "Start video conference":
                    if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.Conference)) {
                        ContactsPickerFragment.launchPicker(ContactsPickerFragment.PickerType.GroupVideoCall, null, null);
                        break;
                    }
                    showNewChatMenu(false);
                    AppUtils.showSubscriptionRequired();
                    break;
                // The meeting option only opens the meeting form; it passes null as input, so
                // CreateMeetingFragment gets no meeting to edit.
                case "meeting":
                    if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.Conference)) {
                        showScreen(ChatHelper.ScreenType.CreateMeeting, null);
                        break;
                    }
                    AppUtils.showSubscriptionRequired();
                    break;
                case "Blast message":
                    ContactsPickerFragment.launchPicker(ContactsPickerFragment.PickerType.BlastMessage, null, null);
                    break;
                default:
                    break;
            }
        }
        // Closing through showNewChatMenu(false) also restores the tab that was selected before
        // the NewChat popup opened, from pendingScreen.
        showNewChatMenu(false);
    }

    /**
     * alertInfo must be set first; the delete-account menu item does that. Empty texts leave out
     * the title, message or the matching button. The positive button asks the SDK to unregister
     * and shows "Try again later" on failure, while the other two buttons only close the dialog.
     */
    private void showAlertDialog() {

        AlertDialog.Builder builder = null;
        int styleId = ThemeManager.isDark() ? android.R.style.Theme_DeviceDefault_Dialog_Alert :
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;

        builder = new AlertDialog.Builder(getInstance(), styleId);
        if (!TextUtils.isEmpty(alertInfo.title)) {
            builder.setTitle(alertInfo.title);
        }
        if (!TextUtils.isEmpty(alertInfo.summary)) {
            builder.setMessage(alertInfo.summary);
        }
        if (!TextUtils.isEmpty(alertInfo.primaryText)) {
            // The positive action is the only one with an effect; a failure keeps the account and
            // shows a toast.
            builder.setPositiveButton(alertInfo.primaryText, (dialog, which) -> {
                if (Moca.instance().unregister(2)
                        != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    LanguageManager.getLocalized("W106", "Try again later");
                    ToastHelper.showToastWithDuration("Try again later", -1);
                }
            });
        }
        if (!TextUtils.isEmpty(alertInfo.secondaryText)) {
            builder.setNegativeButton(alertInfo.secondaryText, (dialog, which) -> {});
        }
        if (!TextUtils.isEmpty(alertInfo.tertiaryText)) {
            builder.setNeutralButton(alertInfo.tertiaryText, (dialog, which) -> {});
        }
        // Kept in the dialog field so dismissDialog, called from onPause, can close it.
        dialog = builder.create();
        dialog.show();
        ThemeManager.getInstance().tintWindow(dialog.getWindow());
    }

    /**
     * Turns a stored message body into one short preview line. The first matching format wins, in
     * this order: quote, reply or status reply, location, shared contact, emoji text, forward, IM
     * XML, then an unsupported app message. A body that looks like a format but fails to parse
     * becomes "-". The result is cut to 50 characters and passed through Html.fromHtml to strip
     * markup.
     */
    private static String buildMessagePreview(String lastMessage) {

        // A quote shows as the CopyQuote label, " - " and the quoted text.
        if (QuoteMessage.isQuote(lastMessage)) {
            QuoteMessage quoteMessage = QuoteMessage.parse(lastMessage);
            if (quoteMessage == null) {
                lastMessage = "-";
            } else {
                String text = quoteMessage.rmsg;
                text = ChatHelper.MessageType.CopyQuote.getLabel() + " - " + text;
                lastMessage = text;
            }
        } else if (ReplyMessage.isReply(lastMessage) || ReplyMessage.isMyStatus(lastMessage)) {
            // Replies and status replies share one parser and show the ReplyMessage label before
            // the body.
            ReplyMessage replyMsg = ReplyMessage.parse(lastMessage);
            if (replyMsg == null) {
                lastMessage = "-";
            } else {
                String text = replyMsg.body;
                text = ChatHelper.MessageType.ReplyMessage.getLabel() + " - " + text;
                lastMessage = text;
            }
        } else if (LocationInfo.isLocationText(lastMessage)) {
            // A location shows its short address rather than coordinates.
            LocationInfo locInfo = LocationInfo.parseLocationMessage(lastMessage);
            if (locInfo != null) {
                lastMessage = locInfo.toShortAddress();
            } else {
                lastMessage = "-";
            }
        } else if (ContactShare.isContactMessageText(lastMessage)) {
            ContactShare info = ContactShare.parse(lastMessage);
            if (info != null) {
                lastMessage = info.toPlainText();
            } else {
                lastMessage = "-";
            }
        } else if (Emojicon.hasEmojiPrefix(lastMessage)) {
            // Emoji text is shown as it is
        } else if (ForwardMessage.isForwardMessage(lastMessage)) {
            ForwardMessage forwardMsg = ForwardMessage.parse(lastMessage);
            if (forwardMsg == null) {
                lastMessage = "-";
            } else {
                // A forwarded text message shows its text; any other forwarded type shows only the
                // type's label.
                String text = forwardMsg.type == ChatHelper.MessageType.Msg ?
                        forwardMsg.msg : forwardMsg.type.getLabel();
                text = ChatHelper.MessageType.ForwardMessage.getLabel() + " - " + text;
                lastMessage = text;
            }
        } else if (MessageHelper.isImXml(lastMessage)) {
            // The IM XML is wrapped in a throwaway ChatMessage so its own parser and preview code
            // do the work. A None kind keeps the raw body, and an empty preview falls back to the
            // kind's label.
            ChatHelper.ChatMessage chatMessageObj = new ChatHelper.ChatMessage();
            chatMessageObj.text = lastMessage;
            chatMessageObj.type = ChatHelper.MessageType.Msg;
            chatMessageObj.parseBody();
            ChatHelper.ImMessage imMessage = chatMessageObj.imMessage;
            if (imMessage != null) {
                if (imMessage.kind != ChatHelper.MessageKind.None) {
                    chatMessageObj.prepareForDisplay();
                    lastMessage = chatMessageObj.getPreviewText();
                    if (TextUtils.isEmpty(lastMessage)) {
                        lastMessage = chatMessageObj.imMessage.kind.getLabel();
                    }
                } else {
                    lastMessage = imMessage.body;
                }
            }
        } else if (lastMessage.startsWith("[" + getAppNameVariant(1) + "_app_") && !AppController.getInstance().isAppMessage(lastMessage)) {
            // App message this version cannot handle
            lastMessage = "This message not supported in this version";
        }

        // lastMessage is null here only when an IM body had no text; that case becomes "--". For
        // example, a 60-character text keeps its first 50 characters followed by "...".
        if (lastMessage != null) {
            if (lastMessage.length() > 50) {
                lastMessage = lastMessage.substring(0, 50) + "...";
            }
        } else {
            lastMessage = "--";
        }
        // Html.fromHtml decodes entities after the cut, so the returned string can be shorter than
        // the 53 characters checked above.
        return (Html.fromHtml(lastMessage)).toString();
    }

    /**
     * Joins the three parts as "nty_tag_number_screenName" and returns that string's hash code. A
     * null and an empty part give the same id, so ("wb", null, null) and ("wb", "", "") pick the
     * same notification. Posting and cancelling must pass the same values in the same positions to
     * hit one notification.
     */
    public static int buildNotificationId(String tag, String number, String screenName) {
        tag = TextUtils.isEmpty(tag) ? "" : tag;
        number = TextUtils.isEmpty(number) ? "" : number;
        screenName = TextUtils.isEmpty(screenName) ? "" : screenName;
        return ("nty_" + tag + "_" + number + "_" + screenName).hashCode();
    }
    private TextView statusText;
    private TextView conferenceTab;
    private TextView recentTab;
    private ImageView headerImage;
    private LinearLayout returnToCallHolder;
    private final Runnable restoreAudioModeRunnable;
    private FcmMessage notificationHandler = new FcmMessage();
    private int[] resourceIds;
    private final List<ChatHelper.NavEntry<ChatHelper.ScreenType, Object>> navStack;
    private ChatHelper.ScreenType pendingScreen = ChatHelper.ScreenType.None;
    private boolean isLoading;
    private ChatHelper.Contact chatData;
    private TritonBroadcastReceiver systemEventReceiver;

    /**
     * Refreshes the launcher badge every time, and the tab labels only while a main tab is
     * showing. lastActivityTime is reset first so refreshIfIdle waits another three seconds.
     */
    private void updateTabTitles() {
        this.lastActivityTime = System.currentTimeMillis();
        long currentTime = System.currentTimeMillis();
        BadgeCounter.setCount(this, AppController.getInstance().getTotalUnreadCount());
        if (!this.isMainScreen(currentScreen)) {
            return;
        }

        // Both counts are kept in preferences by other code; showScreen(Calls) and
        // markMessagesAsRead reset them.
        int recentCount = AppPrefs.getGlobalInt("RECENT_COUNT", 0);
        int unreadChats = AppPrefs.getGlobalInt("UNREAD_CHAT_HISTORY_COUNT", 0);
        if (recentCount > 0) {
            String recentLabel = LanguageManager.getLocalized("V11", "Recent ");
            // Counts above 99 are capped, for example 120 missed calls show as "Recent (99+)".
            recentTab.setText(recentLabel + ("(") + (recentCount > 99 ? "99+" : recentCount) + (")"));
        } else {
            recentTab.setText(LanguageManager.getLocalized("V11", "Recent"));
        }

        String tabText = "Chats";
        if (unreadChats > 0) {
            if (!accountInfo.hasUnread) {
                accountInfo.hasUnread = true;
            }
            tabText = LanguageManager.getLocalized("V12", "Chats") + (" (") + (unreadChats > 99 ? "99+" : unreadChats) + (")");
        } else {
            accountInfo.hasUnread = false;
            tabText = LanguageManager.getLocalized("V12", "Chats");
        }
        chatsTab.setText(tabText);

        contactsTab.setText(LanguageManager.getLocalized("V13", "Contacts"));
        conferenceTab.setText(LanguageManager.getLocalized("D92", "Conference"));
    }

    /**
     * Returns the body line for a notification of the given type. Chat types show the preview, cut
     * to 15 characters plus "...", unless content is hidden. Calls show "Calling" for a ringing
     * incoming call and "Missed" otherwise. showNotificationBar looks for "missed" in this text to
     * switch to missed-call handling, so these strings must keep that word.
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
                // When content is hidden only "im" gets the one-to-one wording; every other chat
                // type gets the group wording.
                if (!hideContent) {
                    text = buildMessagePreview(message);
                    if (text != null && text.length() > 15) {
                        text = text.substring(0, 15) + "...";
                    }
                    return text;
                }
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
                // "Calling" needs no active phone call on the device and an incoming direction.
                // For example an incoming "groupaudio" gives "Calling [Audio Conference]", and
                // "audio" gives "Calling [Audio]".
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
     * Returns the profile activity that is showing, with the buddy profile first. Otherwise it
     * returns this activity's static instance, which can be null.
     */
    public static Activity getActiveActivity() {
        if (BuddyProfileActivity.isActive()) {
            return BuddyProfileActivity.getInstance();
        } else {
            return ProfileActivity.isActive() ? ProfileActivity.getInstance() : getInstance();
        }
    }

    /**
     * Returns the entry to go back to without removing it. With isForwardFlow the top entry, the
     * screen being left, is dropped first. An empty history gives a fresh Chats entry with no
     * input. For example, with history [Chats, ChatView], popScreen(true) removes ChatView and
     * returns the Chats entry, which showScreen(Chats) then clears.
     */
    private ChatHelper.NavEntry<ChatHelper.ScreenType, Object> popScreen(boolean isForwardFlow) {
        ChatHelper.NavEntry<ChatHelper.ScreenType, Object> defaultScreen = new ChatHelper.NavEntry<>(ChatHelper.ScreenType.Chats, null);
        boolean hasScreens = !this.navStack.isEmpty();
        if (hasScreens && isForwardFlow) {
            this.navStack.remove(this.navStack.size() - 1);
        }
        // The returned entry stays on the stack. showScreen removes its old copy and pushes it
        // again, so the history does not grow.
        return this.navStack.isEmpty() ? defaultScreen : this.navStack.get(this.navStack.size() - 1);
    }

    /**
     * Marks a chat's messages read on the server in up to two calls. Messages not yet marked go
     * with false and already-marked ones go with true. Each failing call shows its own toast. If
     * either call succeeds, the chat's unread count and the stored unread-chats count are zeroed
     * and the tab titles are refreshed. Callers pass a copy of the message list.
     */
    private void markMessagesAsRead(List<ChatHelper.ChatMessage> messages, boolean isGroupChat, String groupId, String userId, ChatHelper.Conversation chat) {
        List<String> pendingIds = new ArrayList<>();
        List<String> processedIds = new ArrayList<>();

        for (ChatHelper.ChatMessage msg : messages) {
            if (msg.isMarked) {
                processedIds.add(msg.id);
            } else {
                pendingIds.add(msg.id);
            }
        }

        MOCA_STATUS_CODE result1;
        // An empty group leaves its status null, so only a call that was really made can count as
        // success below.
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

        // One success is enough to clear the local counts, even if the other call failed.
        if (result1 == MOCA_STATUS_CODE.MOCA_STATUS_OK || result2 == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            chat.updateUnreadCount("markAsRead");
            chat.unreadCount = 0;
            AppPrefs.putGlobalInt("UNREAD_CHAT_HISTORY_COUNT", 0);
            this.refreshIfIdle();
        }
    }

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Always creates the list for the id, even with a null item. showNotificationBar calls it with
     * null so the notification counts as tracked for sendReplyMessage.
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

    /**
     * Returns true when there is no instance or when lastAction is empty, "onPause", "onStop",
     * "finish" or "onDestroy". It returns false after onCreate, onStart, onResume or
     * onActivityResult.
     */
    public static boolean isInForeground() {
        MainActivity instance = MainActivity.getInstance();
        return instance == null || TextUtils.isEmpty(lastAction) || lastAction.equals("onPause") || lastAction.equals("onStop") || lastAction.equals("finish") || lastAction.equals("onDestroy");
    }

    /**
     * The dirty flag is cleared before recolouring. applyThemeColors runs before applyColors
     * because applyColors reads the static palette it fills.
     */
    private void refreshTheme() {
        ThemeManager.getInstance().setDirty(false);
        this.applyThemeColors();
        this.applyColors();
    }

    /**
     * True with no instance, with no lifecycle step recorded yet, or after onDestroy.
     */
    public static boolean isDestroyedState() {
        MainActivity m = getInstance();
        return m == null || TextUtils.isEmpty(lastAction) || lastAction.equals("onDestroy");
    }

    /**
     * Gives the session a second to settle before a meeting opened through a link is joined.
     */
    private void scheduleDelayedSync() {
        this.handler.postDelayed(() -> AppController.getInstance().joinPendingMeeting(), 1000L);
    }

    /**
     * Needs the views bound in onCreate and the palette filled by applyThemeColors. Floating
     * buttons get primaryColor brightened by 0.25 as background and the active tab colour as icon
     * tint.
     */
    private void applyColors() {
        this.window = this.getWindow();
        // Without FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS setStatusBarColor has no visible effect.
        this.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        this.window.setStatusBarColor(mediumColor);
        this.toolbar.setBackgroundColor(primaryColor);
        this.returnToCallHolder.setBackgroundColor(backgroundColor);
        this.actionBarTitle.setTextColor(darkThemeColor);
        this.actionBarSubtitle.setTextColor(darkThemeColor);
        this.noNetworkView.setBackgroundColor(backgroundColor);
        this.chatFab.setBackgroundTintList(ColorStateList.valueOf(ImageUtils.brightenColor(getSecondaryColor(), 0.25)));
        this.audioFab.setBackgroundTintList(ColorStateList.valueOf(ImageUtils.brightenColor(getSecondaryColor(), 0.25)));
        this.videoFab.setBackgroundTintList(ColorStateList.valueOf(ImageUtils.brightenColor(getSecondaryColor(), 0.25)));
        this.fabAdd.setBackgroundTintList(ColorStateList.valueOf(ImageUtils.brightenColor(getSecondaryColor(), 0.25)));
        this.chatFab.setImageTintList(ColorStateList.valueOf(getTabColor(true)));
        this.audioFab.setImageTintList(ColorStateList.valueOf(getTabColor(true)));
        this.videoFab.setImageTintList(ColorStateList.valueOf(getTabColor(true)));
        this.dialerFab.setBackgroundTintList(ColorStateList.valueOf(ImageUtils.brightenColor(getSecondaryColor(), 0.25)));
        this.voiceMailFab.setBackgroundTintList(ColorStateList.valueOf(ImageUtils.brightenColor(getSecondaryColor(), 0.25)));
        this.dialerFab.setImageTintList(ColorStateList.valueOf(getTabColor(true)));
        this.voiceMailFab.setImageTintList(ColorStateList.valueOf(getTabColor(true)));
        this.fabAdd.setImageTintList(ColorStateList.valueOf(getTabColor(true)));
        this.nameText.setTextColor(getDisplayNameColor());
        this.noNetworkHideIcon.setColorFilter(getDisplayNameColor());
        this.appInfoBanner.setBackgroundColor(getThemeColorAccent());
        this.appInfoCloseIcon.setColorFilter(getSecondaryColor());
        this.contentFrame.setBackgroundColor(getThemeColorPrimary());
        this.footerIndicator.setBackgroundColor(getThemeColorAccent());
    }

    /**
     * A missing or outdated Play Services returns false in every case, so registerGcmReceiver
     * starts no registration service. A non-resolvable error also finishes the activity.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // 9000 is the request code the error dialog's result comes back with.
        if (resultCode != ConnectionResult.SUCCESS) {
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
     * True only when both the current screen and the argument are among the four main tabs;
     * MyStatusList does not count here, unlike isMainTab.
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

    /**
     * Clears both fields afterwards, so a second call does nothing.
     */
    private void unregisterNetworkReceiver() {
        if (this.systemEventReceiver != null) {
            this.unregisterReceiver(this.systemEventReceiver);
        }

        this.stickyIntent = null;
        this.systemEventReceiver = null;
    }

    /**
     * Static form of isMainScreen for other classes; the same five screens count as main tabs.
     */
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
            if (telephonyManager != null && this.callStateListener != null) {
                // LISTEN_NONE stops all callbacks to the listener. Any exception is swallowed so
                // teardown goes on.
                telephonyManager.listen(this.callStateListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception e) {
        }

    }

    /**
     * The parameter hides the static field of the same name, so the argument is what is checked.
     */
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

    /**
     * Copies the extras of a notification-launched intent into a fresh notificationHandler, which
     * handleInitEvent later opens once. Most extras are removed so a later read of the same intent
     * does not repeat the work.
     */
    private void handleFcmIntent() {
        Intent intent = this.getIntent();
        if (intent != null && intent.getBooleanExtra("NTY_FCM", false)) {
            String sessionId = intent.getStringExtra("NTY_SID");
            String user = intent.getStringExtra("NTY_USER");
            String groupId = intent.getStringExtra("NTY_GROUP_ID");
            String sessionType = intent.getStringExtra("NTY_STYPE");
            boolean notify = intent.getBooleanExtra("NOTIFY", false);
            long time = intent.getLongExtra("NTY_TIME", -1L);
            int userCount = intent.getIntExtra("NTY_USER_COUNT", -1);
            String action = intent.getAction();
            // NTY_STYPE and NOTIFY are not removed; onStart still sees NTY_STYPE and so does not
            // reopen a profile screen.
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

    /**
     * Answers whether a tone may play now. With no music active, or no audio manager or settings,
     * it is true. While music plays it follows the user's play-tone-during-media setting.
     */
    private boolean isMusicPlaying() {
        ChatHelper.UserSettings prefs = SettingsManager.getInstance().getPrefs();
        AudioManager audioManager = (AudioManager) this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null && prefs != null && audioManager.isMusicActive() ? prefs.notifications.playToneWhenPlayingMedia : true;
    }

    /**
     * Copies the base intent so each action gets its own action string without changing the shared
     * one. The action is part of PendingIntent identity, so mark-read, reply and dismiss intents
     * with the same request code stay separate.
     */
    private static PendingIntent createBroadcastIntent(Context context, String action, Intent intent, int requestCode) {
        Intent actionIntent = new Intent(intent);
        actionIntent.setAction(action);
        // With FLAG_UPDATE_CURRENT an existing PendingIntent with the same request code and
        // action gets its extras replaced.
        return PendingIntent.getBroadcast(context, requestCode, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The mobile number is tried first. An address containing "@" is then compared with the full
     * login id, and any other address with the user part. Null or empty input is never own.
     */
    public static boolean isOwnUser(String address) {
        if (!TextUtils.isEmpty(address)) {
            if (accountInfo.mobileNo.equals(address)) {
                return true;
            } else {
                boolean hasDomain = address.contains("@");
                String ownAddress = hasDomain ? accountInfo.getLoginId() : accountInfo.getUserPart();
                return ownAddress.equals(address);
            }
        } else {
            return false;
        }
    }

    /**
     * Contacts, like every screen not listed, highlights tab 3. ContactMap maps to 5, which
     * matches no tab, so all four tabs show as unselected.
     */
    private void updateTabSelection(ChatHelper.ScreenType screenType) {
        int selectedTab;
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
        // Color.LTGRAY (0xFFCCCCCC, opaque light grey) is used for every tab that is not selected.
        this.conferenceTab.setTextColor(selectedTab == 1 ? getMainTextColor() : Color.LTGRAY);
        this.recentTab.setTextColor(selectedTab == 2 ? getMainTextColor() : Color.LTGRAY);
        this.contactsTab.setTextColor(selectedTab == 3 ? getMainTextColor() : Color.LTGRAY);
        this.chatsTab.setTextColor(selectedTab == 4 ? getMainTextColor() : Color.LTGRAY);
        this.conferenceTab.setTypeface(selectedTab == 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        this.recentTab.setTypeface(selectedTab == 2 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        this.contactsTab.setTypeface(selectedTab == 3 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        this.chatsTab.setTypeface(selectedTab == 4 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    /**
     * Contact intents are handled only once the SDK listener exists; handleDelayedIntent waits two
     * seconds before calling this.
     */
    private void handleNativeIntent() {
        if (TritonMocaListener.getInstance() != null) {
            NativeContactsHelper.handleContactIntent(this.getIntent());
        }
    }

    /**
     * Plays an in-app chat alert. It does nothing while a phone call or an app call is active, and
     * also while an earlier alert is still sounding. The first argument only names the sound.
     */
    private void showChatNotification(String from, String type, MocaSettings.MOCA_NOTIFICATIONS notifications) {
        if (!CallStateListener.checkCallActive(false) && !AppController.getInstance().hasActiveCall()) {
            // A speaker mode of 0 or less switches the speakerphone on before the alert plays.
            if (CallHelper.speakerMode <= 0) {
                CallHelper.setSpeakerphone(true);
            }

            String filePath = null;
            switch (type) {
                case "ft":
                case "im":
                case "gft":
                case "gim":
                case "wbim":
                    // Only chat, file and whiteboard types use the custom tone file from the
                    // notification settings.
                    if (!TextUtils.isEmpty(notifications.getImFilePath())) {
                        filePath = notifications.getImFilePath();
                    }
                    break;
                default:
                    break;
            }

            // A tone still playing is not restarted, so quick bursts of messages give one alert.
            if (this.backgroundTask.isActive()) {
                return;
            }

            // Any earlier pending alert is dropped. The delay is 2000 ms in the background and 500
            // ms in front.
            this.handler.removeCallbacks(this.backgroundTask);
            if (this.isInBackground(true)) {
                this.handler.postDelayed(this.backgroundTask, 2000L);
            } else {
                this.handler.postDelayed(this.backgroundTask, 500L);
            }

            // 0 and 1 are AudioManager's silent and vibrate ringer modes. The built-in tone is
            // used only in normal mode with isMusicPlaying allowing it. Otherwise the resource id
            // is -1 and only the custom file, if any, can play. The task reads these values when
            // it runs after the delay.
            int ringerMode = VibrationPlayer.getInstance().getRingerMode();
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

            this.dialog = null;
        }

    }

    /**
     * setAudioMode has no case for "revert", so this restores the mode saved by "initial".
     */
    private void revertToPrevious() {
        this.setAudioMode("revert");
    }

    /**
     * A blank or null query turns search off. The search reaches the chat only when the chat
     * screen is open and its controller is active.
     */
    private void updateChatView(boolean isSearching, String query, boolean forward) {
        if (isSearching && (query == null || query.trim().length() == 0)) {
            isSearching = false;
            query = "";
        }

        if (currentScreen == ChatHelper.ScreenType.ChatView && ChatViewController.isChatActive()) {
            ChatViewController.getInstance().doSearch(isSearching, query, forward);
        }

    }

    /**
     * Called 500 ms after onStop so the ongoing-call notification reflects the app having left the
     * screen.
     */
    private void resetLayout() {
        this.showCallNotification(true);
    }

    /**
     * The receiver forwards every matching system broadcast to onBroadcast. The filter from
     * createFilter(true) decides which actions arrive.
     */
    private void registerNetworkReceiver() {
        long startTime = System.currentTimeMillis();
        this.systemEventReceiver = new TritonBroadcastReceiver(this);
        IntentFilter filter = this.systemEventReceiver.createFilter(true);
        // Android 13 and later register with RECEIVER_NOT_EXPORTED; older versions use the plain
        // call. The return value is the current sticky broadcast for the filter, or null.
        this.stickyIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? this.registerReceiver(this.systemEventReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                : this.registerReceiver(this.systemEventReceiver, filter);
    }

    private void exitApp() {
        this.exitRequested = true;
        // EXIT outlives this activity, so an onCreate while the process is alive finishes at once.
        callState = ChatHelper.ActivityState.EXIT;
        this.finish();
    }

    /**
     * isLoading marks the receiver as registered, so this registers at most once until onPause
     * unregisters it and resets the flag. It needs registrationReceiver, which registerGcmReceiver
     * creates.
     */
    private void registerRegistrationReceiver() {
        if (!this.isLoading && this.registrationReceiver != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(this.registrationReceiver, new IntentFilter("registrationComplete"));
            this.isLoading = true;
        }

    }

    /**
     * Rebuilds the chat's notification after a reply so the reply shows in its lines. The message
     * id stands in as the session id, so it is not "groupadd" and the notification is built as a
     * normal chat one.
     */
    private void sendChatMessage(ChatHelper.ChatMessage chatMessage, boolean isGroup) {
        String name = isGroup ? "gim" : "im";
        this.showNotificationBar(chatMessage.id, name, chatMessage.senderName, chatMessage.recipientName, false);
    }
    private final List<PopupMenu2.MenuItem2> optionItems;
    private MenuItem refreshProgressItem;
    private final RemoteInput notificationReplyInput;
    private Intent pendingLaunchIntent;

    /**
     * Hands a picked file to the first receiver that exists, in this order: ProfileActivity,
     * BuddyProfileActivity, ProfileFragment, ChatViewController. Only that one gets it. A missing
     * file clears the path and stops.
     */
    private void handlePickedImage(int requestCode) {
        // The picked path must still be a readable file by the time this delayed handler runs.
        if (!FileUtils2.isReadableFile(PermissionHelper.pendingTarget)) {
            PermissionHelper.pendingTarget = "";
            return;
        }
        if (ProfileActivity.isRunning()) {
            ProfileActivity.getInstance().onImagePicked(requestCode, PermissionHelper.pendingTarget);
        } else if (BuddyProfileActivity.isRunning()) {
            BuddyProfileActivity.getInstance().onImagePicked(requestCode, PermissionHelper.pendingTarget);
        } else if (ProfileFullImageFragment.isCreated()) {
            ProfileFullImageFragment.getInstance().onImagePicked(requestCode, PermissionHelper.pendingTarget);
        } else if (ChatViewController.getInstance() != null) {
            // Chat attachments go through a URI list even for one file, matching what
            // handleAttachments expects from the pickers.
            Uri uri = Uri.fromFile(new File(PermissionHelper.pendingTarget));
            List<Uri> uris = new ArrayList<>();
            uris.add(uri);
            // Request 1099 returns inside this branch, before the final clear, so
            // PermissionHelper.pendingTarget keeps its value on this path.
            if (requestCode == 1099) {
                // Images picked for a status update are queued for the preview screen.
                for (int index = 0; index < uris.size(); index++) {
                    Uri itemUri = uris.get(index);
                    String path = FileUtils2.getPath(MainActivity.getInstance(), itemUri);
                    // A file that fails the size check gets a toast and is skipped; the others
                    // carry on.
                    String error = FileUtils2.validateFileSize(path);
                    if (!TextUtils.isEmpty(error)) {
                        ToastHelper.showToastWithDuration(error, -1);
                    } else {
                        ChatHelper.ResizeRequest transfer = new ChatHelper.ResizeRequest();
                        transfer.source = path;
                        // Each image is resized into a new media file name, and only a readable
                        // result is queued.
                        transfer.target = FileUtils2.buildMediaFileName(ChatHelper.MessageType.FtImage, path);
                        ImageResizer.resize(transfer);
                        String targetPath = transfer.target;
                        if (FileUtils2.isReadableFile(targetPath)) {
                            ChatHelper.StatusItem item = MyStatusHelper.createStatusItem(targetPath);
                            AppController.getInstance().addFileTransfer(item);
                        }
                    }
                }
                // The preview screen opens only when at least one file was queued. It gets the
                // request code and the chat to send to.
                if (AppController.getInstance().getFileTransferCount() != 0) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("requestcode", String.valueOf(requestCode));
                    ChatHelper.Contact contact = ChatViewController.getCurrentContact();
                    // Blast groups send to the contact id plus the list of chat names; groups use
                    // the group key and one-to-one chats the mobile number.
                    if (!contact.isBlastGroup()) {
                        params.put("whom", contact.isGroup ? AppController.toGroupKey(contact.groupId) : contact.mobileNo);
                    } else {
                        params.put("whom", contact.id);
                        params.put("blastcontacts", "" + ChatViewController.getChatNames());
                    }
                    showScreen(ChatHelper.ScreenType.ImagePreview, params);
                }
                return;
            }
            ChatViewController.getInstance().handleAttachments(uris, requestCode);
        }
        PermissionHelper.pendingTarget = "";
    }

    /**
     * Request 1110 goes to the own-profile screen and 1111 to the buddy profile.
     * ProfileFullImageFragment is the fallback for both. Both paths are cleared whatever happens, including when the file
     * is missing.
     */
    static void handleProfileImageResult(int requestCode, int resultCode) {
        // The file check runs first, so a missing file sends nothing anywhere and only the
        // clearing below happens. Request 1114 reaches no branch here.
        if (FileUtils2.isReadableFile(PermissionHelper.pendingTarget)) {
            if (requestCode == 1110) {
                if (ProfileActivity.isRunning()) {
                    ProfileActivity.getInstance().onImagePicked(requestCode, PermissionHelper.pendingTarget);
                } else if (ProfileFullImageFragment.isCreated()) {
                    ProfileFullImageFragment.getInstance().onImagePicked(requestCode, PermissionHelper.pendingTarget);
                }
            } else if (requestCode == 1111) {
                if (BuddyProfileActivity.isRunning()) {
                    BuddyProfileActivity.getInstance().onImagePicked(requestCode, PermissionHelper.pendingTarget);
                } else if (ProfileFullImageFragment.isCreated()) {
                    ProfileFullImageFragment.getInstance().onImagePicked(requestCode, PermissionHelper.pendingTarget);
                }
            }
        }
        PermissionHelper.pendingTarget = "";
        PermissionHelper.pendingId = "";
    }

    /**
     * Rejects a call from its notification's Reject button. An unknown session is still rejected
     * on the server and its ringtone is stopped. For a known call, the call screen gets first
     * chance to end it, and otherwise the call is rejected, its ringtone stopped and the call
     * removed locally.
     */
    private void rejectCall(int notificationId, String sessionId) {
        // The notification goes first, so it disappears even if the steps below fail.
        notificationManager.cancel(notificationId);
        ChatHelper.CallInfo call = AppController.getInstance().findCall(sessionId, null);
        boolean isRejected = false;

        if (call == null) {
            Moca.instance().callReject(sessionId);
            VibrationPlayer.getInstance().removeSound(sessionId, "audio");
            return;
        }

        CallViewFragment callView = CallViewFragment.getInstance();
        if (callView != null) {
            isRejected = callView.endCallIfMatches(sessionId, "reject");
        }

        // endCallIfMatches returning true means the call screen already ended this call, so the
        // direct reject is skipped.
        if (!isRejected) {
            Moca.instance().callReject(sessionId);
            VibrationPlayer.getInstance().removeSound(call.sessionId, "audio");
            call.endReason = "reject";
            AppController.getInstance().removeCall(call.sessionId);
        }
    }

    /**
     * Routes a search query to the list showing now. On the main tabs the tab from initialScreen
     * receives it, not currentScreen, and Conferences is not listed so it gets no search. A blank
     * query is sent as search off. Each target is used only if its fragment exists.
     */
    private void sendText(boolean isSearching, String query) {
        if (isSearching && (query == null || query.trim().length() == 0)) {
            query = "";
            isSearching = false;
        }
        switch (currentScreen) {
            case Calls:
            case Chats:
            case Contacts:
                // The main tabs forward the search to the tab that is selected.
                switch (initialScreen) {
                    case Calls:
                        if (CallsFragment2.isActive()) {
                            CallsFragment2.getInstance().setSearch(isSearching, query);
                        }
                        return;
                    case Chats:
                        if (ChatsFragment.isActive()) {
                            ChatsFragment.getInstance().setSearch(isSearching, query);
                        }
                        return;
                    case Contacts:
                        if (ContactsFragment.isCreated()) {
                            ContactsFragment.getInstance().search(isSearching, query);
                        }
                        return;
                    default:
                        return;
                }
            // Screens outside the main tabs search their own list directly.
            case Groups:
                if (GroupsFragment.isCreated()) {
                    GroupsFragment.getInstance().search(isSearching, query);
                }
                break;
            case Voicemail:
                if (VoicemailFragment.isCreated()) {
                    VoicemailFragment.getInstance().search(isSearching, query);
                }
                break;
            case NewChat:
                if (ContactsFragment.isCreated()) {
                    ContactsFragment.getInstance().search(isSearching, query);
                }
                break;
            case Meetings:
                if (MeetingsFragment.isCreated()) {
                    MeetingsFragment.getInstance().search(isSearching, query);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens or closes the mini buttons around the add button. isVisible true means they are
     * showing and should close: they fade out, the add button rotates anticlockwise and clicks are
     * turned off. false reverses all of that. onClick passes the current visibility, so each tap
     * flips the menu.
     */
    private void animateFabs(boolean isVisible) {

        chatFab.startAnimation(isVisible ? fadeOut : fadeInAnimation);
        audioFab.startAnimation(isVisible ? fadeOut : fadeInAnimation);
        videoFab.startAnimation(isVisible ? fadeOut : fadeInAnimation);

        fabAdd.startAnimation(isVisible ? rotateAnticlockwiseAnimation : rotateClockwiseAnimation);

        chatFab.setClickable(!isVisible);
        audioFab.setClickable(!isVisible);
        videoFab.setClickable(!isVisible);

        setFabVisible(chatFab, isVisible ? View.GONE : View.VISIBLE);
        setFabVisible(audioFab, isVisible ? View.GONE : View.VISIBLE);
        setFabVisible(videoFab, isVisible ? View.GONE : View.VISIBLE);

        // Without PSTN the dialer and voicemail buttons are left as they are.
        if (!accountInfo.profile.isPstnEnabled) {
            return;
        }

        // Voicemail also shows when voicemail is off but scheduled events exist.
        boolean showVoicemailFab = accountInfo.profile.isVoicemailEnabled;
        if (!showVoicemailFab && AppController.getInstance().getScheduledEvents().size() > 0) {
            showVoicemailFab = true;
        }

        // The dialer button joins the menu only with an extension id. Without one it gets fixed
        // margins of 90 dp right and 35 dp bottom, and it is only closed if it happens to be
        // showing.
        boolean hasExtnId = !TextUtils.isEmpty(accountInfo.profile.extnId);
        if (hasExtnId) {
            dialerFab.startAnimation(isVisible ? fadeOut : fadeInAnimation);
            dialerFab.setClickable(!isVisible);

            setFabVisible(dialerFab, isVisible ? View.GONE : View.VISIBLE);
        } else {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) dialerFab.getLayoutParams();
            layoutParams.setMargins(0, 0, ScreenUtils.dpToPx(90), ScreenUtils.dpToPx(35));

            if (isVisible && dialerFab.getVisibility() == View.VISIBLE) {
                dialerFab.startAnimation(fadeOut);
                dialerFab.setClickable(false);
                setFabVisible(dialerFab, View.GONE);
            }
        }
        // When opening, the voicemail button shows; when closing, it hides. Without an extension
        // id it takes the same 90 and 35 dp margins as the dialer.
        boolean showIcon3 = true;
        if (showVoicemailFab) {
            voiceMailFab.startAnimation(isVisible ? fadeOut : fadeInAnimation);
            voiceMailFab.setClickable(!isVisible);
            if (isVisible) {
                showIcon3 = false;
            }
            setFabVisible(voiceMailFab, showIcon3 ? View.VISIBLE : View.GONE);
            if (!hasExtnId) {
                CoordinatorLayout.LayoutParams layoutParams1 = (CoordinatorLayout.LayoutParams) voiceMailFab.getLayoutParams();
                layoutParams1.setMargins(0, 0, ScreenUtils.dpToPx(90), ScreenUtils.dpToPx(35));
            }
        } else if (isVisible && voiceMailFab.getVisibility() == View.VISIBLE) {
            voiceMailFab.startAnimation(fadeOut);
            voiceMailFab.setClickable(false);
            setFabVisible(voiceMailFab, View.GONE);
        }
    }

    /**
     * Sends the text typed in a notification's reply field. While offline it shows a toast and
     * removes the notification. Only an active account sends. After a successful send the message
     * is stored as Sending and the whole chat is marked read. The notification is then either
     * rebuilt with the reply or cancelled. On a failed send only a toast appears and the
     * notification stays.
     */
    private void sendReplyMessage(int notificationId, Intent data, String from, boolean isGroup, String groupId) {
        String message = "" + TritonBroadcastReceiver.getCharSequenceExtra(data, "TRITONCHATMSGREPLY");

        // connected is updated by connectivity broadcasts, so this reflects the last reported
        // network state.
        if (!connected) {
            LanguageManager.getLocalized("W116", "Unable to send. Try again later.");
            ToastHelper.showToastWithDuration("Unable to send. Try again later.", -1);
            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
            return;
        }

        if (accountInfo.IsActive) {
            StringBuffer msgId = new StringBuffer();
            Moca moca = Moca.instance();
            String contactFrom = from;

            // The SDK writes the new message id into msgId; the local copy below uses it, so later
            // delivery updates can match this message.
            MOCA_STATUS_CODE status = isGroup
                    ? moca.sendGroupIM(message, groupId, "", msgId)
                    : moca.sendIM(message, from, "", msgId);
            if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                ChatHelper.ChatMessage msg = new ChatHelper.ChatMessage();
                msg.isGroup = isGroup;

                if (isGroup) {
                    msg.groupId = groupId;
                    msg.senderNumber = from;
                } else {
                    ChatHelper.Contact c = AppController.getInstance().findContact(contactFrom);
                    msg.applyContact(c);
                }

                msg.id = msgId.toString();
                msg.text = message;
                msg.time = System.currentTimeMillis();
                msg.type = ChatHelper.MessageType.Msg;
                msg.status = ChatHelper.MessageStatus.Sending;

                // The message is added before the chat is looked up, so the chat's list already
                // holds the reply when it is marked read.
                AppController.getInstance().addMessage(msg, false);
                String key = isGroup ? AppController.toGroupKey(groupId) : contactFrom;
                ChatHelper.Conversation chat = AppController.getInstance().findChat(key);

                // A copy of the list is passed so marking read does not walk the live list.
                markMessagesAsRead(new ArrayList<>(chat.messages), isGroup, groupId, contactFrom, chat);

                // A tracked notification gets the reply appended and is rebuilt 500 ms later. An
                // untracked one is simply removed.
                if (chatMessagesByTab.get(notificationId) != null) {
                    addPendingItem(notificationId, msg);
                    handler.postDelayed(() -> sendChatMessage(msg, isGroup), 500);
                } else {
                    if (notificationManager != null) {
                        notificationManager.cancel(notificationId);
                    }
                }
            } else {
                LanguageManager.getLocalized("W116", "Unable to send. Try again later.");
                ToastHelper.showToastWithDuration("Unable to send. Try again later.", -1);
            }
        }
    }

    /**
     * Sets the app name and rebuilds its three case variants. With isInitialize it also creates
     * the app's folders under that name; onCreate passes true.
     */
    public static void setAppName(String value, boolean isInitialize) {
        String appNameTemp = "Triton".isEmpty() ? value : "Triton";
        appName = appNameTemp;

        if (isInitialize) {
            FileUtils2.initFolders(appNameTemp);
        }
        appNameVariants = new String[]{appName, appName.toLowerCase(), appName.toUpperCase()};
    }

    public static String getAppName() {
        return appName;
    }

    /**
     * Index 0 is the name as stored, 1 lower case and 2 upper case. Any other index, or a call
     * before setAppName, throws.
     */
    public static String getAppNameVariant(int index) {
        return appNameVariants[index];
    }

    /**
     * Handles a notification's Mark as Read button. The notification and its tracked lines are
     * cleared before the chat is marked read. A chat that cannot be found only loses its
     * notification.
     */
    private void openChatNotification(int notificationId, String from, boolean isGroup, String groupId) {
        notificationManager.cancel(notificationId);

        clearPendingNotifications(notificationId);
        String key = (isGroup) ? AppController.toGroupKey(groupId) : from;
        ChatHelper.Conversation chat = AppController.getInstance().findChat(key);

        if (chat != null) {
            markMessagesAsRead(new ArrayList<>(chat.messages), isGroup, groupId, from, chat);
        }
    }

    /**
     * Reads the current theme into the static palette, then sets text, tint and tab colours for
     * dark or light mode. customThemeColor replaces the six palette colours last. tabColor was
     * already copied from the theme's primary before that, so it does not pick up the custom
     * colour.
     */
    private void applyThemeColors() {
        ThemeManager.ThemeType activeTheme = ThemeManager.getInstance().getCurrentTheme();
        primaryColor = activeTheme.getPrimaryColor();
        primaryDarkColor = activeTheme.getPrimaryDarkColor();
        mediumColor = activeTheme.getMediumColor();
        backgroundColor = activeTheme.getBackgroundColor();
        lightColor = activeTheme.getLightColor();
        accentColor = activeTheme.getAccentColor();

        // In the dark theme every text and tint colour is black, and the overflow icon takes the
        // active tab colour.
        if (ThemeManager.isDark()) {
            darkThemeColor = Color.BLACK;
            selectedTabTitleColor = Color.BLACK;
            selectedTint = Color.BLACK;
            selectedTintDark = Color.BLACK;
            tabColor = Color.BLACK;
            tintOverflowIcon(toolbar, getTabColor(true));
        } else {
            darkThemeColor = Color.WHITE;
            selectedTabTitleColor = AppUtils.getThemeColor(R.color.colorFontTabsTitleSelected);
            selectedTint = Color.WHITE;
            selectedTintDark = Color.BLACK;
            // In the light themes tabs take the theme's primary colour and the overflow icon is
            // white.
            tabColor = primaryColor;
            tintOverflowIcon(toolbar, darkThemeColor);
        }
        if (customThemeColor != -2) {
            primaryColor = customThemeColor;
            primaryDarkColor = customThemeColor;
            mediumColor = customThemeColor;
            backgroundColor = customThemeColor;
            lightColor = customThemeColor;
            accentColor = customThemeColor;
        }
    }

    public static int getThemeColorSecondary() { return primaryDarkColor; }

    /**
     * Colored themes use the primary colour and the others the light colour; applyColors paints
     * the fragment container with it.
     */
    public static int getThemeColorPrimary() { return ThemeManager.isColoredTheme() ? primaryColor : lightColor; }

    /**
     * Handles a missed call's Call Back button. The call type comes from NTY_MSTYPE, which
     * showNotificationBar fills for missed calls. A type containing "video" in any case calls back
     * with video, and anything else calls back audio only. A missing type or unknown contact only
     * removes the notification.
     */
    private void handleMissedCallIntent(int notificationId, Intent data, String phone) {
        notificationManager.cancel(notificationId);

        String mediaType = data.getStringExtra("NTY_MSTYPE");
        ChatHelper.Contact contact = AppController.getInstance().findContact(phone);

        if (mediaType == null || contact == null) {
            return;
        }
        String type = mediaType.toLowerCase();
        CallHelper.makeCall(contact.mobileNo, type.contains("video"));
    }

    public static int getThemeColorAccent() { return accentColor; }

    /**
     * Returns lightColor for dark mode and tabColor otherwise.
     */
    public static int getThemeColorForMode(boolean isDarkMode) {
        return isDarkMode ? lightColor : tabColor;
    }

    private void onProfileClicked(View view) {
        showScreen(ChatHelper.ScreenType.Profile);
    }

    /**
     * Dark and colored themes use the darker primary; others use primaryColor.
     */
    public static int getToolbarColor() {
        if (ThemeManager.isDark() || ThemeManager.isColoredTheme())
            return primaryDarkColor;
        return primaryColor;
    }

    /**
     * Copies the company from settings into accountInfo; the settings and their general section
     * must already be loaded.
     */
    private void syncProfileCompany() {
        ChatHelper.UserSettings preferences = SettingsManager.getInstance().getPrefs();
        accountInfo.company = preferences.general.company;
    }

    /**
     * Keeps one ongoing-call notification under the fixed id R.string.app_name. With no calls, an
     * ended call or a single incoming call it is removed. Tapping it reopens the call through
     * PendingIntentNotification.
     */
    public void showCallNotification(boolean show) {
        if (!show) {
            if (notificationManager != null) {
                notificationManager.cancel(R.string.app_name);
            }
            return;
        }

        // A null or empty list removes the notification.
        List<String> activeCalls = AppController.getInstance().getActiveCallIds();
        if (activeCalls == null || activeCalls.size() == 0) {
            notificationManager.cancel(R.string.app_name);
            return;
        }

        String ongoingCallKid = CallViewFragment.getCurrentCallId();
        if (ongoingCallKid == null) {
            ongoingCallKid = "";
        }

        // Pick the call the notification is about; on the call screen it is the one not shown there.
        String currentCallKey;
        // In front on the call screen, one call needs no notification. With two calls it names the
        // call the screen is not showing.
        if (!isInBackground(false) && currentScreen == ChatHelper.ScreenType.CallView) {
            if (activeCalls.size() == 1) {
                notificationManager.cancel(R.string.app_name);
                return;
            }else if (activeCalls.size() == 2 && !activeCalls.get(1).equals(ongoingCallKid)) {
                currentCallKey = activeCalls.get(1);
            } else {
                currentCallKey = activeCalls.get(0);
            }
        } else if ( activeCalls.size() == 2 && activeCalls.get(1).equals(ongoingCallKid)) {
            currentCallKey = activeCalls.get(1);
        } else {
            currentCallKey = activeCalls.get(0);
        }

        // The key is passed as the second argument of findCall, unlike most lookups here.
        ChatHelper.CallInfo callInformation = AppController.getInstance().findCall(null, currentCallKey);
        if (callInformation == null || callInformation.isEnded()) {
            notificationManager.cancel(R.string.app_name);
            return;
        }

        // A lone incoming call gets no ongoing notification. In the background it gets the ringing
        // notification from showNotificationBar instead.
        if (activeCalls.size() == 1 && callInformation.direction == ChatHelper.CallDirection.Incoming) {
            notificationManager.cancel(R.string.app_name);
            if (isInBackground(false)) {
                showNotificationBar(callInformation.sessionId, callInformation.getCallType(), callInformation.number, callInformation.groupId, false);
            }
            return;
        }

        String sessionId = callInformation.sessionId;
        Intent callIntent = new Intent(this, PendingIntentNotification.class);
        callIntent.putExtra("NTY_SID", sessionId);
        callIntent.putExtra("NTY_USER", callInformation.number);
        callIntent.putExtra("NTY_IS_GROUP", callInformation.isConference);
        callIntent.putExtra("NTY_GROUP_ID", callInformation.groupId);
        callIntent.putExtra("NTY_STYPE", callInformation.getCallType());
        // A random action makes each intent differ, so PendingIntent.getActivity returns a new
        // intent with these extras rather than an older match.
        callIntent.setAction(getAppName() + Math.random());

        // Request code 0 with FLAG_UPDATE_CURRENT: any earlier matching PendingIntent gets these
        // extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String contentTitle = LanguageManager.formatString("M807","%s ongoing call", getResources().getString(R.string.app_name));
        LanguageManager.getLocalized("M604","Touch to return to the call.");

        long callConnectTime = callInformation.startedAt <= 0 ? callInformation.startedAt : callInformation.startedAt;
        String channelId = getAppName() + "call_channel_id";
        String channelDescription = getAppName() + " call Notification";

        // The call channel is created once, with low importance, no sound, no vibration and no
        // badge, and is public on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(channelId)==null){
            NotificationChannel channel = new NotificationChannel(channelId, channelDescription, NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(false);
            channel.setSound(null, null);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(contentTitle)
                .setContentText("Touch to return to the call.")
                .setSmallIcon(R.drawable.app_icon)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setSound(null)
                .setWhen(callConnectTime)
                .setChannelId(channelId);

                // The count badge shows only with more than one call.
                if(activeCalls.size() != 1){
                    notificationBuilder.setNumber(activeCalls.size());
                }

        // The ringing or missed notification for this call is removed first, using the number for
        // one-to-one calls and the group id for conferences.
        removeNotification(callInformation.getCallType(), TextUtils.isEmpty(callInformation.groupId) ? callInformation.number : callInformation.groupId, callInformation.groupId);
        notificationManager.notify(R.string.app_name, notificationBuilder.build());
    }

    public void setScreenWakeFlags(boolean enable) {
        // Android 8.1 and later set show-when-locked and turn-screen-on through the activity.
        // Older versions set window flags, which also keep the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(enable);
            setTurnScreenOn(enable);
        } else {
            if (enable) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        // On Android 8 and later the keyguard is asked to dismiss itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
        }
    }

    /**
     * onPause and revertToPrevious pass "revert", which has no case of its own and so restores
     * initialAudioMode.
     */
    public void setAudioMode(String mode) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Two saved modes, each starting at -1. "initial" saves into initialAudioMode and the default
        // case restores it. "capture" saves into capturedAudioMode and "reset" restores it.
        switch (mode) {
            case "initial":
                initialAudioMode = audioManager.getMode();
                // Removing first leaves only one pending restoreAudioModeRunnable, run 500 ms after the
                // latest "initial".
                handler.removeCallbacks(restoreAudioModeRunnable);
                handler.postDelayed(restoreAudioModeRunnable, 500);
                break;
            case "reset":
                audioManager.getMode();
                audioManager.setMode(capturedAudioMode);
                break;
            case "capture":
                capturedAudioMode = audioManager.getMode();
                break;
            default:
                audioManager.getMode();
                audioManager.setMode(initialAudioMode);
        }
    }

    /**
     * Shows or closes the new-chat popup. Any popup already open is dismissed first, so at most
     * one exists.
     */
    public void showNewChatMenu(boolean visible) {

        if (newChatPopup != null) {
            if (newChatPopup.isShowing()) {
                newChatPopup.dismiss();
            }
            newChatPopup = null;
        }
        // Closing restores the tab saved in pendingScreen when showScreen(NewChat) opened the
        // menu, and only if that tab is a main screen.
        if (!visible) {
            if (pendingScreen != ChatHelper.ScreenType.None && isMainScreen(pendingScreen)) {
                initialScreen = pendingScreen;
                updateTabSelection(initialScreen);
                pendingScreen = ChatHelper.ScreenType.None;
            }
            return;
        }

        // The list is rebuilt on every open. Each item is built from a key, -1 and a label, and
        // onNewChatOptionClick matches on the key.
        optionItems.clear();
        LanguageManager.getLocalized("D302","Start a group chat");
        optionItems.add(new PopupMenu2.MenuItem2("Start a group chat", -1, "Start a group chat"));
        LanguageManager.getLocalized("","Start conference");
        optionItems.add(new PopupMenu2.MenuItem2("Start conference", -1, "Start conference"));
        LanguageManager.getLocalized("D305","Schedule a meeting");
        // This item's key "meeting" differs from its label. onNewChatOptionClick matches on the
        // key.
        optionItems.add(new PopupMenu2.MenuItem2("meeting", -1, "Schedule a meeting"));
        LanguageManager.getLocalized("D149","Blast message");
        optionItems.add(new PopupMenu2.MenuItem2("Blast message", -1, "Blast message"));

        MainActivity activity = MainActivity.getInstance();
        // Built on the static instance, which is this activity whenever this runs on the live
        // screen.
        newChatPopup = new PopupMenu2(activity, -1, null, null);
        newChatPopup.setItems(optionItems, (index, selected, item) -> this.onNewChatOptionClick(index, selected, item));
        // 300 dp wide on normal or small screens, 350 dp otherwise.
        newChatPopup.setWidth(ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 300 : 350));
        newChatPopup.setItemPadding(ScreenUtils.dpToPx(10));
        newChatPopup.setCancelableOnTouchOutside(true);
        newChatPopup.show();

    }

    /**
     * Closes any open contact popup first, so only one is shown at a time.
     */
    public void startChatSession(Context context, ChatHelper.Contact contact, String info) {
        releaseMediaHelper();
        contactPopup = new ContactPopup(context, contact,info);
        contactPopup.show();
    }

    public FcmMessage getNotificationHandler() {
        return notificationHandler;
    }

    /**
     * Same as startChatSession but also passes a scheduled meeting to the popup.
     */
    public void startChatSessionWithOption(Context context, ChatHelper.Contact contact, String query, ChatHelper.MeetingInfo scheduledMeeting) {
        releaseMediaHelper();
        contactPopup = new ContactPopup(context, contact,query, scheduledMeeting);
        contactPopup.show();
    }

    public FragmentManager getFragmentManagerHost() {
        return getSupportFragmentManager();
    }

    /**
     * Saves an id from a link intent as the KIMID preference. The SM_ID extra is used first, then
     * the customAppUri extra. After those, the text between the first and second "=" of the data
     * URI is base64-decoded. Nothing is saved when all three are missing or empty.
     */
    public void handleDeepLink(Intent intent) {
        if (intent == null) return;
        String smid = intent.getStringExtra("SM_ID");
        if (smid == null) {
            smid = intent.getStringExtra("customAppUri");
        }
        if (smid == null) {
            Uri uri = intent.getData();
            if (uri != null) {
                // A URI with no "=" gives one segment and is ignored.
                String[] segments = uri.toString().split("=");
                if (segments.length >= 2) {
                    smid = segments[1];
                    if (!TextUtils.isEmpty(smid)) {
                        smid = AppUtils.decodeBase64(smid);
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(smid)) {
            AppPrefs.putGlobalString("KIMID",smid);
        }
    }

    public void refreshCurrentTab() {
        updateBottomBar(currentScreen);
    }

    /**
     * Sets the floating buttons for the screen about to show. It compares with currentScreen,
     * which showScreen has not yet changed, so moving between two main tabs closes an open
     * mini-button menu.
     */
    public void updateBottomBar(ChatHelper.ScreenType screen) {

        switch (screen) {
            case Contacts:
            case Chats:
            case Calls:
            case Conferences:

                fabAdd.show();
                fabAdd.setClickable(true);

                if (screen != currentScreen && chatFab.getVisibility() == View.VISIBLE) {
                    fabMenuOpen = false;
                    animateFabs( true);
                }
                break;
            default:
                // Screens outside the main tabs close the mini-button menu and hide the add
                // button.
                if (chatFab.getVisibility() == View.VISIBLE) {
                    fabMenuOpen = false;
                    animateFabs(true);

                }
                if (fabAdd.isShown()) {
                    fabAdd.setClickable(false);
                    fabAdd.hide();
                }
                if (fabAdd.getVisibility() == View.VISIBLE) {
                    fabAdd.setClickable(false);
                    fabAdd.hide();
                }
        }
        return;
    }

    /**
     * Puts "My Status" on the Contacts tab. The dot shows only when the reply chain is not empty,
     * expired or hidden.
     */
    public void updateMyStatus(ChatHelper.ReplyChain replyContainer) {
            LanguageManager.getLocalized("","My Status");
            contactsTab.setText("My Status");

        boolean hideIndicator = replyContainer.isEmpty() || replyContainer.isExpired || replyContainer.hidden;
        tabDot.setVisibility(hideIndicator ? View.GONE : View.VISIBLE);
    }

    public void onUnreadCountChanged(int unreadCount) {
        // Nothing to update here.
    }
    private final RemoteInput chatReplyInput;
    private ContactPopup afHelper;
    private LinearLayout bottomBar;

    /**
     * If user has not set any custom notifications we use default notification from {@link Moca}
     */
    public void handleNotification(String sessionId, String type, String contactNo, final String groupId,
                                   final boolean isOpposite) {
        ChatHelper.DoNotDisturbSettings dsd = SettingsManager.getInstance().getPrefs().notifications.dnd;
        boolean blockBackgroundAlerts;
        boolean blockVibration;
        boolean isQuietTimeActive;
        // Three do-not-disturb states: scheduled and inside its window, off or scheduled but
        // outside it, and always on. Only the first and last set quiet time and take the notify
        // and vibrate flags from the settings.
        if (dsd.isScheduledOn && dsd.isActiveNow(true)) {
            /*******quiet hours by schedule ************/
            blockBackgroundAlerts = !dsd.notify;
            blockVibration = !dsd.vibrate;
            dsd.parseAllowed();
            isQuietTimeActive = true;
        } else if (!dsd.isOn || dsd.isScheduledOn) {
            blockBackgroundAlerts = false;
            blockVibration = false;
            isQuietTimeActive = false;
        } else {
            /*******quiet hours always on ************/
            blockBackgroundAlerts = !dsd.notify;
            blockVibration = !dsd.vibrate;
            isQuietTimeActive = true;
        }

        MocaSettings.MOCA_NOTIFICATIONS notificationSettings;
        // Per-chat settings come from the group when there is a group id, else from the contact
        // number, else none.
        if (!TextUtils.isEmpty(groupId)) {
            notificationSettings = Moca.instance().getNotificationsByGroupId(groupId);
        } else if (!TextUtils.isEmpty(contactNo)) {
            notificationSettings = Moca.instance().getNotificationsByContactNo(contactNo);
        } else {
            notificationSettings = null;
        }

        // muteActive is taken before the fallback below, so a muted chat keeps its own settings
        // even without customisation turned on.
        boolean muteActive = notificationSettings != null && notificationSettings.isMuteActive();

        //if user did not set custom for this chat use for default
        if (notificationSettings == null || (!muteActive && !notificationSettings.isCustomizationOn())) {
            notificationSettings = Moca.instance().getNotifications();
            notificationSettings.setImPlaySoundOn(true);
            notificationSettings.setCustomizationOn(false);
        }

        // Despite the name this holds the user settings. It gives the keep-awake and lock-screen
        // alert choices used below.
        final ChatHelper.UserSettings callState = SettingsManager.getInstance().getPrefs();
        final boolean isDeviceLocked = AppUtils.isDeviceLocked(getInstance());
        final boolean keepScreenAwake = callState != null && callState.chat.keepAwake;
        final boolean turnScreenOn = callState != null && callState.chat.alertOnLockScreen;
        final boolean isBackground = isInBackground(false);
        boolean cpuLock;

        // Chat messages and files: the alert plays only when allowed by quiet time and mute, and
        // the chat is not open on this conversation. On a locked device it also needs lock-screen
        // alerts turned on.
        switch (type) {
            case "ft":
            case "im":
            case "gft":
            case "gim": {
                boolean isChatActiveForThis = false;
                if ((!isQuietTimeActive && !muteActive) || (isQuietTimeActive && dsd.allowMessages)) {
                    isChatActiveForThis = ChatViewController.isChatActive()
                            && ChatViewController.isCurrentChat(contactNo, groupId);
                    //no notification bar on lock/chat active
                    if (!isChatActiveForThis && (!isDeviceLocked || turnScreenOn)) {
                        showChatNotification(sessionId, type, notificationSettings);
                    }
                }

                // Vibration needs no quiet-time block, no mute, and the conversation not open on
                // screen.
                if (!blockVibration && !muteActive && !isChatActiveForThis
                        && !ChatViewController.isCurrentChat(contactNo, groupId)) {
                    VibrationManager.getInstance().vibrate(notificationSettings.getImVibrateLevel());
                }
                cpuLock = false;
                break;
            }
            // An incoming screen share opens its screen straight away when neither quiet time nor
            // mute applies.
            case "ss": {
                ChatHelper.CallInfo session = AppController.getInstance().findCall(sessionId, null);
                if (session != null && !isQuietTimeActive && !muteActive) {
                    session.direction = ChatHelper.CallDirection.Incoming;
                    getInstance().showScreen(ChatHelper.ScreenType.ScreenShare, sessionId);
                }
                cpuLock = false;
                break;
            }
            case "call":
            case "video":
            case "groupaudio":
            case "groupvideo": {
                ChatHelper.CallInfo call = AppController.getInstance().findCall(sessionId, null);
                if (call != null) {
                    // During a phone call only a notification is shown and the method returns,
                    // skipping ringing, vibration and the wake lock.
                    if (CallStateListener.checkCallActive(false)) {
                        showNotificationBar(sessionId, type, contactNo, groupId, false);
                        return;
                    }

                    // Other dialogs are closed so the ringing call is not hidden behind them.
                    AppController.getInstance().dismissDialog();
                    if ((!isQuietTimeActive && !muteActive) || (isQuietTimeActive && dsd.allowCalls)) {
                        String soundFilePathOnCall = null;
                        // isOpposite chooses the ring sound: the chat's custom call file, or the
                        // device's default ringtone when none is set.
                        if (isOpposite) {
                            if (!TextUtils.isEmpty(notificationSettings.getCallFilePath())) {
                                //set sound path
                                soundFilePathOnCall = notificationSettings.getCallFilePath();
                            } else {
                                if (TextUtils.isEmpty(soundFilePathOnCall)) {
                                    Uri ringuri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(),
                                            RingtoneManager.TYPE_RINGTONE);
                                    soundFilePathOnCall = FileUtils2.getPath(getInstance(), ringuri);
                                }
                            }
                        }

                        // While presenting a screen share with this call's ringtone already
                        // playing, only the audio mode is saved, so the tone is not started twice.
                        if (call.isScreenSharing && call.isPresenting) {
                            if (VibrationPlayer.getInstance().isPlaying(sessionId)) {
                                setAudioMode("capture");
                            } else {
                                if (!isDeviceLocked || turnScreenOn) {
                                    playRingTone(sessionId, isOpposite, soundFilePathOnCall);
                                }
                            }
                        } else {
                            if (!isDeviceLocked || turnScreenOn) {
                                playRingTone(sessionId, isOpposite, soundFilePathOnCall);
                            }
                        }
                    }

                    if (!blockVibration && !muteActive) {
                        VibrationManager.getInstance().vibrate(notificationSettings.getCallVibrateLevel());
                    }
                }

                // In front, any profile activity is closed so the call screen is seen. A ringing
                // incoming call then wakes the screen and opens the call view.
                if (!isBackground) {
                    if (BuddyProfileActivity.isActive()) {
                        Activity buddyProfileActivity = BuddyProfileActivity.getInstance();
                        buddyProfileActivity.finish();
                    } else if (ProfileActivity.isActive()) {
                        Activity profileActivity = ProfileActivity.getInstance();
                        profileActivity.finish();
                    }

                    if (call != null && call.direction == ChatHelper.CallDirection.Incoming) {
                        setScreenWakeFlags(true);
                        closeOptionsMenu();
                        showScreen(ChatHelper.ScreenType.CallView, call.callId);
                    }
                }
                // Only call types ask for a CPU wake lock as well as a screen one.
                cpuLock = true;
                break;
            }
            default:
                cpuLock = false;
                break;
        }

        // The wake lock is taken only on a locked device with keep-awake turned on.
        if (isDeviceLocked && keepScreenAwake) {
            AppUtils.manageWakeLock(this, true, cpuLock);
        }

        //show notification bar
        if (isOpposite) {
            // In the background with alerts allowed, a muted chat needs its notification switch
            // on. A ringing incoming call instead relaunches this activity and opens the call
            // screen, with no notification.
            if (isBackground && !blockBackgroundAlerts) {
                if (muteActive) {
                    if (!notificationSettings.isNotificationOn()) {
                        return;
                    }
                } else {
                    ChatHelper.CallInfo callInfo = AppController.getInstance().findCall(sessionId, null);
                    if (callInfo != null && callInfo.direction == ChatHelper.CallDirection.Incoming &&
                            callInfo.isRinging) {
                        // incoming call while in background: bring the call screen to front
                        Intent i = new Intent(MainActivity.this, MainActivity.class);
                        MainActivity.this.startActivity(i);
                        setScreenWakeFlags(true);
                        closeOptionsMenu();
                        showScreen(ChatHelper.ScreenType.CallView, callInfo.callId);
                        return;
                    }
                }
            } else if (isDeviceLocked) {
                if (muteActive && !notificationSettings.isNotificationOn()) {
                    return;
                }
            } else {
                // In front and unlocked, the open conversation gets no notification except for
                // whiteboard invites.
                if (ChatViewController.isCurrentChat(contactNo, groupId) && !type.equals("wbim")
                        && !type.equals("groupwbim")) {
                    return;
                }
                if (muteActive && !notificationSettings.isNotificationOn()) {
                    return;
                }
            }
            showNotificationBar(sessionId, type, contactNo, groupId, muteActive);
        }
    }

    public void showNotificationBar(final String sessionId, final String type, final String contactNo, final String groupId,
                                    final boolean silentMsg) {
        int id;
        String title;
        boolean isGroup;
        String user = groupId;
        String contactName = contactNo;

        //check if its group chat
        if (!TextUtils.isEmpty(groupId)) {
            title = AppController.getInstance().findGroup(groupId).groupName;
            isGroup = true;
        } else {  //we get name for private chat
            ChatHelper.Contact chatThread = AppController.getInstance().findContact(contactNo);
            if (chatThread != null) {
                title = chatThread.displayName;
                user = contactNo;
            } else {
                title = contactNo;
                user = contactNo;
            }
            isGroup = false;
        }

        // file transfers share the notification of their chat
        if (type.equals("ft")) {
            id = buildNotificationId(user, "im", groupId);
        } else if (type.equals("gft")) {
            id = buildNotificationId(user, "gim", groupId);
        } else {
            id = buildNotificationId(user, type, groupId);
        }

        int unread = 0;
        ChatHelper.Conversation chat = null;

        ChatHelper.CallInfo callInfo = null;
        int whiteboardUnreadCount = 0;

        //get missed count
        switch (type) {
            // A known whiteboard session moves to the shared "wb" notification and counts every
            // unread session.
            case "groupwbim":
            case "wbim":
                ChatHelper.WhiteboardItem whiteboardItem = WhiteboardFragment.findWbSession(sessionId);
                if (whiteboardItem != null) {
                    id = buildNotificationId("wb", null, null);
                    whiteboardUnreadCount = WhiteboardFragment.unreadWbIds.size();
                }
                break;
            case "ft":
            case "im":
            case "gft":
            case "gim":
                String key = user;
                if (isGroup) {
                    key = AppController.toGroupKey(groupId);
                }
                //find the chat using chat key
                chat = AppController.getInstance().findChat(key);
                if (chat != null) {
                    unread = chat.unreadCount;
                }
                break;
            case "call":
            case "audio":
            case "video":
            case "groupaudio":
            case "groupvideo":
                callInfo = AppController.getInstance().findCall(sessionId, null);
                break;
            // Types not listed here, including "groupim", "file" and "imedit", show no
            // notification at all.
            default:
                return;
        }

        final ChatHelper.UserSettings prefs = SettingsManager.getInstance().getPrefs();
        boolean fullLock = false;
        // With no settings loaded, content is shown.
        if (prefs != null) {
            fullLock = prefs.chat.hideContent;
        }

        boolean isChatType = false;
        if (type.equals("im") || type.equals("gim")
                || type.equals("groupim") || type.equals("ft")
                || type.equals("gft")) {
            isChatType = true;
        }

        Notification notification;
        String contentText = null;

        // Chat text is built only when the chat has messages; otherwise contentText stays null.
        if (isChatType) {
            if (prefs != null && chat != null && chat.messages.size() != 0) {
                //set text
                ChatHelper.ChatMessage lastMessage = chat.messages.get(chat.messages.size() - 1);
                String messageText;
                // The session id "groupadd" marks being added to a group: the text names who added
                // you, or is just " added you" without a number.
                if (type.equals("gim") && sessionId.equals("groupadd")) {
                    if (!TextUtils.isEmpty(contactNo)) {
                        ChatHelper.Contact mocaGroupEntry = AppController.getInstance().findContact(contactNo);
                        if (mocaGroupEntry != null) {
                            contactName = mocaGroupEntry.displayName;
                        }
                    } else {
                        contactName = "";
                    }
                    messageText = contactName + " added you";
                } else {
                    messageText = Html.fromHtml(lastMessage.getSummaryText()).toString();
                }

                contentText = getNotificationText(type, callInfo, fullLock, messageText);
            }
        } else {
            contentText = getNotificationText(type, callInfo, fullLock, null);
        }

        final NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID);
        b.setAutoCancel(true);
        b.setSmallIcon(R.drawable.app_icon);
        // With content hidden the title carries the unread count, for example "Alice (3
        // Messages)". Two or more whiteboard invites show "Whiteboard (2)".
        if (whiteboardUnreadCount > 1) {
            b.setContentTitle("Whiteboard" + " (" + whiteboardUnreadCount + ")");
        } else if (isChatType && fullLock) {
            b.setContentTitle(title + " (" + unread + " Messages)");
        } else {
            b.setContentTitle(title);
        }

        // set when the newest message of the chat is an outgoing one
        boolean lastMessageMine = false;
        // A group-add overrides the title, with a shorter form on normal or small screens.
        if (sessionId.equals("groupadd")) {
            b.setContentTitle(ScreenUtils.isNormalOrSmall ? "" + title + " : Added you" :
                    "Added you to this conversation '" + title + "'");
        } else if (!fullLock && chat != null && isChatType) {
            b.setContentText(contentText);
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(b);

            int i = 0;
            //for inbox style
            int countInbox = Math.min(unread, 5);
            // Makes sure this notification is tracked even when no new message is added below.
            addPendingItem(id, null);

            List<ChatHelper.ChatMessage> oldMessages = new ArrayList<>();

            // oldMessages is the tracked list itself, not a copy, so messages added in the loop
            // below land in it.
            if (chatMessagesByTab.size() != 0) {
                for (Map.Entry<Integer, List<ChatHelper.ChatMessage>> entry : chatMessagesByTab.entrySet()) {
                    if (id == entry.getKey()) {
                        oldMessages = entry.getValue();
                    }
                }
            }

            // Walks back from the newest message and adds each unread one that is not already
            // tracked. The counter grows on every message, read or not, and stops the walk after
            // countInbox of them.
            for (int index = chat.messages.size() - 1; index >= 0; index--) {
                ChatHelper.ChatMessage smsMessage = chat.messages.get(index);
                if (smsMessage.isUnread()) {
                    if (oldMessages.size() != 0) {
                        boolean found = false;
                        for (int index2 = 0; index2 < oldMessages.size(); index2++) {
                            ChatHelper.ChatMessage smsMessage2 = oldMessages.get(index2);
                            if (smsMessage.id.equals(smsMessage2.id)) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            addPendingItem(id, smsMessage);
                        }
                    } else {
                        addPendingItem(id, smsMessage);
                    }
                } else {
                    //out bound message, no notification on messages
                    if ((index == chat.messages.size() - 1) && smsMessage.isMine) {
                        lastMessageMine = true;
                    }
                }

                i = i + 1;
                if (i == countInbox) {
                    break;
                }
            }

            // The lines show the last five tracked messages in list order. Own messages are
            // labelled "You".
            if (oldMessages.size() > 0) {
                int maxInbox = Math.min(oldMessages.size(), 5);
                for (int index = (oldMessages.size() - maxInbox); index < oldMessages.size(); index++) {
                    ChatHelper.ChatMessage message = oldMessages.get(index);
                    String sender;
                    if (message.isMine) {
                        sender = "You";
                        LanguageManager.getLocalized("V394", "You");
                    } else {
                        sender = !TextUtils.isEmpty(message.senderName) ? message.senderName : "";
                    }
                    SpannableStringBuilder itemLine = new SpannableStringBuilder(sender);

                    itemLine.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, itemLine.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Visible non-text messages get a line only when they are media, using the
                    // preview or else the type label. Other kinds are left out.
                    if (message.type != ChatHelper.MessageType.Msg && !message.isHidden) {
                        if (!message.isMediaMessage()) {
                            continue;
                        }
                        String mediaBody = buildMessagePreview(message.text);
                        if (!TextUtils.isEmpty(mediaBody)) {
                            itemLine.append(" ").append(mediaBody);
                        } else {
                            itemLine.append(" ").append(message.type.getLabel());
                        }
                    } else {
                        if (message.traceEnabled) {
                            message.logTrace(LOG_TAG + "=>showNotificationBar");
                        }
                        Spanned messageText = Html.fromHtml(buildMessagePreview(message.text));
                        itemLine.append(" ").append(messageText.toString());
                    }

                    inboxStyle.addLine(itemLine);
                }
            }

            // For example 8 unread with five lines shown gives the summary "+3 more".
            int moreItemCount = unread - countInbox;
            if (moreItemCount > 0) {
                inboxStyle.setSummaryText("+" + moreItemCount + " more");
            }

            b.setStyle(inboxStyle);
        } else {
            // Whiteboard invites list up to five session titles, each prefixed with ">>".
            if (!fullLock && (type.equals("wbim") || type.equals("groupwbim"))) {
                //state for whiteboard inbox style
                b.setContentText(contentText);
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(b);
                int countInbox = Math.min(whiteboardUnreadCount, 5);
                for (int index = 0; index < countInbox; index++) {
                    ChatHelper.WhiteboardItem whiteboardItem =
                            WhiteboardFragment.findWbSession(WhiteboardFragment.unreadWbIds.get(index));
                    if (whiteboardItem != null) {
                        inboxStyle.addLine(">>" + whiteboardItem.title);
                    }

                    if (index == countInbox) {
                        break;
                    }
                }
            } else {
                b.setContentText(contentText);
            }
        }

        boolean isCallType = false;
        // Priority and sound apply only to a non-silent notification with a session id, whose
        // newest message is not ours, and which is not a call.
        if (!silentMsg && !lastMessageMine && !TextUtils.isEmpty(sessionId)) {
            if (type.equals("call") || type.equals("audio") ||
                    type.equals("video") || type.equals("groupaudio") ||
                    type.equals("groupvideo")) {
                isCallType = true;
            }

            if (!isCallType) {
                b.setPriority(1);

                MainActivity activity = MainActivity.getInstance();
                if (activity != null || !isMusicPlaying()) {
                    b.setSound(null);
                } else {
                    b.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                }
            }
        }

        // On Android 8 and later the channel is made if missing. For a channel that already exists
        // the system keeps its original sound and importance, so the setSound calls below matter
        // only the first time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel =
                    notificationManager.getNotificationChannel(CHANNEL_ID);
            if (mChannel == null) {
                mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_HIGH);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(false);
                mChannel.setShowBadge(false);
            }

            MainActivity activity = MainActivity.getInstance();
            if (activity != null) {
                //no sound in notification bar if were in app
                mChannel.setSound(null, null);
            } else {
                if (!isCallType && isMusicPlaying()) {
                    AudioAttributes.Builder builder = new AudioAttributes.Builder().
                            setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).
                            setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION);
                    mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                            builder.build());
                } else {
                    mChannel.setSound(null, null);
                }
            }

            // The channel is registered on every notification; that keeps lock-screen visibility
            // public.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Set the Channel ID for Android Oreo notification support.
        b.setChannelId(CHANNEL_ID);
        b.setTicker(title + " : " + contentText);

        // These extras travel with the tap and with every action button. onBroadcast and
        // PendingIntentNotification read them back.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("NTY_ID", id);
        intent.putExtra("NTY_SID", sessionId);
        intent.putExtra("NTY_USER", user);
        intent.putExtra("NTY_IS_GROUP", isGroup);
        intent.putExtra("NTY_GROUP_ID", groupId);

        String STYPE_IDEN = "NTY_STYPE";
        // For a missed call the type moves to NTY_MSTYPE and NTY_STYPE becomes "missed".
        // handleMissedCallIntent and handleNotificationIntent rely on that.
        if (!TextUtils.isEmpty(contentText) && contentText.toLowerCase().contains("missed")) {
            intent.putExtra("NTY_STYPE", "missed");
            STYPE_IDEN = "NTY_MSTYPE";
        }
        intent.putExtra(STYPE_IDEN, type);

        // Chat notifications get Mark as Read and, on Android 7 and later, an inline Reply, but
        // only when content is shown and it is not a group-add. They are not auto-cancelled, and
        // swiping one away clears its tracked lines.
        if (isChatType) {
            if (prefs != null && !prefs.chat.hideContent) {
                if (!lastMessageMine && !sessionId.equals("groupadd")) {
                    b.addAction(R.drawable.ic_done_black_24dp, "Mark as Read",
                            createBroadcastIntent(this, "TRITONMARKASREAD", intent, id));
                }

                //add reply action if supported
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !sessionId.equals("groupadd")) {
                    NotificationCompat.Action.Builder reply = new NotificationCompat.Action.Builder(
                            android.R.drawable.ic_media_play,
                            "Reply",
                            createBroadcastIntent(this, "TRITONCHATMSGREPLY", intent, id)
                    );

                    reply.addRemoteInput(chatReplyInput);
                    reply.setAllowGeneratedReplies(true);
                    b.addAction(reply.build());
                }
            }
            b.setAutoCancel(false);
            b.setDeleteIntent(createBroadcastIntent(this, "TRITONNOTIFICATIONDISMISS", intent, id));
        } else if (callInfo != null && !callInfo.handled) {
            if (CallStateListener.checkCallActive(false)) {
                AppController.getInstance().removeCall(sessionId);
            } else {
                b.setOngoing(true);
                b.addAction(android.R.drawable.sym_action_call, "Accept",
                        createBroadcastIntent(this, "TRITONAVCALLACCEPT", intent, id));
                b.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Reject",
                        createBroadcastIntent(this, "TRITONAVCALLREJECT", intent, id));
            }
        } else if (!type.equals("wbim") && !type.equals("groupwbim")) {
            // A missed notification replaces the earlier one with the same id. Call types add Call
            // Back, View now and, on Android 7 and later, a Message reply.
            if (!TextUtils.isEmpty(contentText) && contentText.toLowerCase().contains("missed")) {
                //remove if old missed call is already there
                notificationManager.cancel(id);
                if (type.contains("call") || type.contains("audio") || type.contains("video")) {
                    //show buttons only for call types
                    LanguageManager.getLocalized("", "Call Back");
                    b.addAction(android.R.drawable.sym_action_call, "Call Back",
                            createBroadcastIntent(this, "TRITONCALLBACK", intent, id));

                    LanguageManager.getLocalized("", "View now");
                    b.addAction(android.R.drawable.ic_menu_view, "View now",
                            createBroadcastIntent(this, "TRITONVIEWMISSED", intent, id));

                    //add notification action
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        NotificationCompat.Action.Builder reply = new NotificationCompat.Action.Builder(
                                R.drawable.ic_menu_send,
                                "Message",
                                createBroadcastIntent(this, "TRITONCHATMSGREPLY", intent, id));

                        reply.addRemoteInput(chatReplyInput);
                        reply.setAllowGeneratedReplies(true);
                        b.addAction(reply.build());
                    }
                }
            }
        } else {
            b.setOngoing(true);
        }

        // The action intents were copied before this line, so only the tap intent gets this class.
        intent.setClass(this, PendingIntentNotification.class);

        int flag;
        // Whiteboard taps are one-shot; other taps also replace the extras of an older matching
        // PendingIntent.
        if (type.equals("wbim") || type.equals("groupwbim")) {
            flag = PendingIntent.FLAG_ONE_SHOT;
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, id, intent, flag);
            b.setContentIntent(resultPendingIntent);
        } else {
            flag = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, id, intent, flag);
            b.setContentIntent(resultPendingIntent);
        }

        notification = b.build();

        // Display the notification
        notificationManager.notify(id, notification);
    }

    /**
     * Only a Contact opens the buddy profile; any other input is ignored. The contact travels as
     * an intent extra.
     */
    public void openBuddyProfile(Object object) {
        if (object instanceof ChatHelper.Contact) {
            ChatHelper.Contact chatThread = (ChatHelper.Contact) object;
            Intent intent = new Intent(MainActivity.this, BuddyProfileActivity.class);
            intent.putExtra("buddy_intent", chatThread);
            startActivity(intent);
        }
    }

    /**
     * process id of app
     */
    private int appPid = -1;
    private final Runnable hideProgressTask;

    /**
     * Toggles the refresh-progress item in the options menu. A positive
     * delay replaces any pending hideProgressTask, so only the latest delay takes effect. The task
     * is posted before the menu check, so it is scheduled even when no menu exists yet.
     */
    public void setRefreshProgressVisible(boolean visible, long delay) {

        // The hide task is posted before the menu check, so progress is hidden after the delay
        // even if the menu is not built yet.
        if (delay > 0) {
            handler.removeCallbacks(hideProgressTask);
            handler.postDelayed(hideProgressTask, delay);
        }

        // The menu item is looked up once and kept; with no menu yet only the delay above takes
        // effect.
        if (refreshProgressItem == null) {
            if (optionsMenu == null) {
                return;
            }
            refreshProgressItem = optionsMenu.findItem(R.id.action_refresh_progress);
        }

        if (visible) {
            refreshProgressItem.setActionView(R.layout.action_refresh_progressbar);
            refreshProgressItem.setVisible(true);
            refreshProgressItem.expandActionView();
            refreshProgressItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            refreshProgressItem.setActionView(null);
            refreshProgressItem.setVisible(false);
            refreshProgressItem.collapseActionView();
            refreshProgressItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    /**
     * Runs after the SDK reports progress, or after onStart or a result. With no login id the
     * registration screen is shown or refreshed. An active whiteboard only refreshes its list.
     */
    public void handleInitEvent(String action) {

        if (TextUtils.isEmpty(accountInfo.getLoginId())) {
            if (RegistrationFragment.isActive()) {
                RegistrationFragment.getInstance().refreshState();
            } else {
                showScreen(ChatHelper.ScreenType.Registration, accountInfo);
            }
            return;
        }

        if (WhiteboardFragment.isInstanceActive()) {
            WhiteboardFragment.getInstance().refreshListIfDirty();
            return;
        }

        // Any action except "onInitialized", or any action while registration shows, opens the
        // start tab. For example onActivityResult passes LOG_TAG + "->onStart", so the start tab
        // opens.
        if (!action.equals("onInitialized") || RegistrationFragment.isActive()) {

            if (accountInfo.startWithChatView) {
                if (!ChatsFragment.isActive()) {
                    showScreen(ChatHelper.ScreenType.Chats);
                }
            } else {
                if (!ContactsFragment.isContactsVisible()) {
                    showScreen(ChatHelper.ScreenType.Contacts);
                }
            }

            // A notification tapped while the app was closed (handleFcmIntent) opens what it
            // tells of, once.
            if (!notificationHandler.flagged && !TextUtils.isEmpty(notificationHandler.getType())) {
                notificationHandler.flagged = true;
                handleNotificationIntent();
            }
        }
    }

    /**
     * Opens what a tapped notification refers to, from the values handleFcmIntent saved. All
     * notifications from the push service are removed first. More than one unread message goes to
     * the chat list rather than a single chat.
     */
    public void handleNotificationIntent() {

        MyFirebaseMessagingService.cancelAllNotifications();

        if (notificationHandler.getUnreadCount() > 1) {

            showScreen(ChatHelper.ScreenType.Chats);
            return;
        }

        if (notificationHandler.isChatMessage()) {

            String targetJid;

            // A group chat opens only if the group is known. An unknown group's key is kept in
            // currentUserName and nothing opens.
            if (notificationHandler.isGroup()) {

                String groupId = notificationHandler.getGroupId();

                if (TextUtils.isEmpty(groupId)) {
                    return;
                }

                notificationHandler.flagged = true;
                targetJid = AppController.toGroupKey(groupId);

                if (AppController.getInstance().findGroup(targetJid) == null) {

                    currentUserName = targetJid;
                    return;
                }

            } else {

                targetJid = notificationHandler.getFrom();

                if (TextUtils.isEmpty(targetJid)) {
                    return;
                }

                notificationHandler.flagged = true;

                // A one-to-one chat opens only for a known contact.
                if (AppController.getInstance().findContact(targetJid) == null) {
                    return;
                }
            }

            openChat(targetJid);

        } else if (notificationHandler.isWbIm()) {

            ChatHelper.Contact chatThread;
            ChatHelper.CallInfo callInfo;
            String threadId;

            // Whiteboard invites whose type starts with "group" use the group key; others use the
            // sender. The whiteboard screen opens before the session is created.
            if (notificationHandler.getType().startsWith("group")) {

                String groupId = notificationHandler.getGroupId();
                groupId = AppController.toGroupKey(groupId);

                chatThread = AppController.getInstance().findContact(groupId);

                if (chatThread == null) {
                    return;
                }

                showScreen(ChatHelper.ScreenType.Whiteboard, chatThread);

                callInfo = AppController.getInstance().createCallSession(chatThread.groupId, chatThread.displayName, true);
                threadId = chatThread.groupId;

            } else {

                String sender = notificationHandler.getFrom();

                chatThread = AppController.getInstance().findContact(sender);

                if (chatThread == null) {
                    return;
                }

                showScreen(ChatHelper.ScreenType.Whiteboard, chatThread);

                callInfo = AppController.getInstance().createCallSession(chatThread.mobileNo, chatThread.displayName, true);
                threadId = chatThread.mobileNo;
            }

            // The session is keyed by the group id or number, so later whiteboard events for that
            // chat find it.
            callInfo.groupId = threadId;
            callInfo.sessionId = threadId;
            callInfo.displayName = chatThread.displayName;
            callInfo.isConference = chatThread.isGroup;
            callInfo.callType = ChatHelper.CallType.WB;

            AppController.getInstance().addCall(callInfo);

        } else if (notificationHandler.getType().equals("missed")) {

            showScreen(ChatHelper.ScreenType.Calls);
        }
    }

    public void registerGcmReceiver() {

        registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);

                String message = null;

                // A toast appears only when the stored "sentTokenToServer" flag is false.
                if (!sentToken) {
                    message = "GCM registration is failed";
                }

                if (!TextUtils.isEmpty(message)) {
                    ToastHelper.showToastWithDuration(message, -1);
                }
            }
        };

        registerRegistrationReceiver();

        // The registration service starts only with Play Services available. Any exception from
        // starting it is dropped.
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
     * Finds this process by the pid saved in onCreate. Foreground importance means not in
     * background, while cached or service importance means background. Any other importance, or no
     * match, falls back to the first running task: it is background when that task's top activity
     * is from another package.
     */
    public boolean isInBackground(boolean morePreciseCheck) {

        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        if (!(appProcesses == null || appProcesses.size() == 0)) {

            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.pid == this.appPid) {

                    // Before onCreate saves the pid it is -1, which matches no process.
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

        List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(3);
        ComponentName runningTaskInfo = taskInfos.get(0).topActivity;
        return !(runningTaskInfo == null || runningTaskInfo.getPackageName().equals(this.getPackageName()));
    }

    /**
     * Handles Back for every screen. Most screens first let their fragment consume Back and leave
     * only when it does not. Leaving pops the history and shows the entry below. Screens entered
     * from a main tab return to initialScreen, so Back goes to the last chosen tab.
     */
    public void navigateBack(String tag) {

        ChatHelper.NavEntry<ChatHelper.ScreenType, Object> navEntry;

        switch (currentScreen) {

            case AddPersonalContact:
            case PersonalStatus: {

                // The form is never recorded in screenStack, so the top is the screen it came from.
                if (AddPersonalContactFragment.isActive() && !AddPersonalContactFragment.getInstance().handleBackPress()) {
                    // popScreen(false) keeps the top entry because this form was never pushed.
                    navEntry = popScreen(false);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case GroupInfo: {

                if (MediaViewerFragment.isActive() && !MediaViewerFragment.getInstance().handleBackPress()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case Input:
            case StatusViewer:

                // Input and status viewer first let the input box take Back, then fall into the
                // predefined-text check.
                if (InputFragment.isShowing() && InputFragment.getInstance().handleBackPress()) {
                    break;
                }
                // falls through to the predefined text check

            case PredefinedText:

                if (PredefinedFragment.isPredefinedVisible() && PredefinedFragment.getInstance().hideTitleIfShown()) {
                    break;
                }
                // falls through to the plain back navigation

            case About:
            case AppOutOfDate:
            case Profile:
            case BuddyProfile:
            case EditProfile:
            case AddStatus:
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
            case Status:
            case MyStatusCompose:
            case MyStatusUpdate:
            case MyStatusPlayer:
            case MyStatusViewer:
            case MyStatusCrop:
            case MyStatusDetails:
            case Gallery:
            case ProfileGallery:
            case Meetings:
            case ImageScribble:
            case ConfPartyList:
            case GroupParticipants:
            case Dialer:
            case JoinMeeting:
            case ProfileFullImage:
            case StarMessages: {

                navEntry = popScreen(true);

                // When both the entry below and initialScreen are main tabs, the remembered tab
                // wins over the entry.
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

                // Recents uses popScreen(false), so the entry below is reshown without being
                // removed.
                navEntry = popScreen(false);

                if (isMainScreen(navEntry.first) && isMainScreen(initialScreen)) {

                    showScreen(initialScreen);
                } else {

                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case ChatInfo: {

                if (ChatInfoFragment.isActive() && !ChatInfoFragment.getInstance().handleBackPress()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case CallView: {

                // Leaving the call view shows the action bar again, since setActionBarVisible hid
                // it on the call screen.
                if (CallViewFragment.isCallActive(null) && !CallViewFragment.getInstance().onBackPressed()) {

                    setActionBarVisible(true);

                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case Whiteboard: {

                if (WhiteboardFragment.isInstanceActive() && !WhiteboardFragment.getInstance().isRestricted()) {

                    // A non-guest returns to the tab, first taking back any tab saved in
                    // pendingScreen. A guest can only return to the active call.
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
                            showScreen(ChatHelper.ScreenType.CallView, callInfo.sessionId);
                        }
                    }
                }

                break;
            }

            case GeoMapView:
            case Contact: {

                if (GeoMapFragment.isMapActive() && !GeoMapFragment.getInstance().isShareEnabled()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case ContactMap: {

                if (CallManager.isFragmentActive() && !CallManager.getInstance().handleBackPressed()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case ContactsPicker:
            case ForwardMessage: {

                // The picker asks for confirmation in onBackPressedWithConfirm. The picker was
                // never pushed, so popScreen(false) is used.
                if (ContactsPickerFragment.isPickerShowing() && !ContactsPickerFragment.getInstance().onBackPressedWithConfirm()) {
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

                // handleBack's answer decides: 1 pops and reopens Settings only when Settings is
                // below, 2 exits the app, and anything else does nothing.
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

            case DocShare:
            case ImageViewer: {

                if (DocShareFragment.isActiveFor(null) && !DocShareFragment.getActiveFragment().isImageZoomed()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case CreateMeeting: {

                if (CreateMeetingFragment.isFragmentVisible() && !CreateMeetingFragment.getInstance().handleBackPressed()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case ActiveSessions:
            case ConferenceMerge: {

                if (ActiveSessionsFragment.isActive() && !ActiveSessionsFragment.getInstance().isMergeAllowed()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case WhiteboardViewer: {

                if (WhiteboardFragment.isInstanceActive() && !WhiteboardFragment.getInstance().isRestricted()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case DoNotDisturb:
            case Selection: {

                if (DoNotDisturbFragment.isFragmentActive() && !DoNotDisturbFragment.getInstance().handleBack()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            // Back leaves one level of the settings lists before it leaves the screen.
            case Settings: {

                if (SettingsFragment.isSettingsVisible() && !SettingsFragment.getInstance().handleBack()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case ImagePreview: {

                if (ImagePreviewFragment2.isPreviewAvailable() && !ImagePreviewFragment2.getInstance().clearAll()) {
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

            case ClubbedImages:
            case Selectable: {

                if (ClubbedImagesFragment.isActive() && !ClubbedImagesFragment.getInstance().exitSelectionMode()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case ChatView: {

                // The chat takes back first (search, panels, an archived chat's list).
                if (!ChatViewController.isChatActive() || !ChatViewController.getInstance().handleBackPress()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case ArchivedChats: {

                if (ArchivedChatsFragment.isCurrentVisible() && !ArchivedChatsFragment.getCurrent().closeSelection()) {
                    // Leaving the archived chats always goes to the chats list, regardless of the back
                    // stack.
                    showScreen(ChatHelper.ScreenType.Chats);
                }

                break;
            }

            case UpdatedPolicy:
            case E911: {

                if (UpdatedPolicyFragment.isPolicyVisible() && !UpdatedPolicyFragment.getInstance().isPolicyAccepted()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case Recordings: {

                if (RecordingsFragment.isBackHandled() && !RecordingsFragment.getInstance().closeWebViewIfOpen()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            // An open notice goes back to the inbox's list first.
            case ServerNotification: {

                if (ServerNotificationFragment.isShowing() && !ServerNotificationFragment.getInstance().closeDetail()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case VisualVoiceMail: {

                if (VisualVoiceMailFragment.isActive() && !VisualVoiceMailFragment.getInstance().closePlayer()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case MediaViewer:
            case MediaGallery: {

                if (MediaViewerFragment.isActive() && !MediaViewerFragment.getInstance().handleBackPress()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            case QrCode: {

                if (MediaViewerFragment.isActive() && !MediaViewerFragment.getInstance().handleBackPress()) {
                    navEntry = popScreen(true);
                    showScreen(navEntry.first, navEntry.second);
                }

                break;
            }

            default: {

                // Contacts and Calls return to Chats. On Chats, an unconsumed Back either ends the
                // app or sends it home.
                if (isMainScreen(currentScreen)) {

                    switch (currentScreen) {

                        case Contacts:
                        case Calls:
                        case Settings:
                        case Keypad:

                            showScreen(ChatHelper.ScreenType.Chats);
                            break;

                        case Chats:

                            if (ChatsFragment.isActive() && !ChatsFragment.getInstance().handleBackPressed()) {

                                // The app exits only with background mode off and no app call;
                                // otherwise it goes to the home screen and keeps running.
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

        // Every Back with Chats as the tab recounts unread chats and refreshes the titles.
        if (initialScreen == ChatHelper.ScreenType.Chats) {

            AppController controller = AppController.getInstance();

            int unreadMsgCount = controller.getUnreadChatsCount("onBackPressed", false);
            AppPrefs.putGlobalInt("UNREAD_CHAT_HISTORY_COUNT", unreadMsgCount);

            refreshIfIdle();
        }
    }

    public void showScreen(ChatHelper.ScreenType screenId) {
        showScreen(screenId, null);
    }

    /**
     * Only "active" does anything. Each active call is then rejected if incoming, ended if still
     * connecting, or held if connected and not already on hold.
     */
    public void holdOrEndCalls(String action) {

        if (!action.equals("active")) {
            return;
        }

        MOCA_STATUS_CODE status = null;

        for (String callId : AppController.getInstance().getActiveCallIds()) {

            ChatHelper.CallInfo callInfo = AppController.getInstance().findCall(null, callId);
            // status is reset for each call, so the toast below reports this call's result only.
            status = null;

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

                        // onHold is set only when the hold succeeds.
                        if (!callInfo.onHold) {

                            if (callInfo.isConference) {
                                status = Moca.instance().conferenceHold(callId);
                            } else {
                                status = Moca.instance().callHold(callId);
                            }

                            if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                callInfo.onHold = true;
                            }
                        }

                        break;

                    default:
                        break;
                }

                // A null status means no SDK call was made for this call, so no toast.
                if (status != null && status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {

                    LanguageManager.getLocalized("W107", "Unable to process. Try again later");
                    ToastHelper.showToastWithDuration("Unable to process. Try again later", -1);
                }
            }
        }
    }

    /**
     * Builds the fragment for screen, records it in the history and swaps it into the container.
     * The input object is handed to the new fragment. NewChat and a PicInPic request only act and
     * return. Profile and BuddyProfile start their own activities and set no new fragment.
     * currentFragment keeps its previous value in every case that does not assign one.
     */
    public void showScreen(ChatHelper.ScreenType screen, Object input) {
        try {
            ThemeManager themeManager = ThemeManager.getInstance();
            // The theme is refreshed first so the new screen and bars use current colours.
            if (themeManager.isDirty()) {
                refreshTheme();
            }

            // Showing registration while it is already the screen does nothing.
            if (screen == ChatHelper.ScreenType.Registration && screen == currentScreen) {
                return;
            }

            // Runs before currentScreen changes, so updateBottomBar can compare the old and new
            // screens.
            updateBottomBar(screen);

            switch (screen) {
                // NewChat only opens the popup. The current tab is saved in pendingScreen so
                // closing the popup can restore it.
                case NewChat:
                    showNewChatMenu(true);
                    pendingScreen = initialScreen;
                    initialScreen = screen;
                    updateTabSelection(screen);
                    return;
                case Conferences:
                    initialScreen = screen;
                    currentFragment = new CallsFragment();
                    break;
                case Calls:
                    // Opening Calls stores the seen time and zeroes the missed count, so
                    // updateRecentCount counts only calls missed after this.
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
                case MyStatusList:
                    currentFragment = new MyStatusListFragment();
                    initialScreen = screen;
                    break;
                case AddStatus:
                    currentFragment = new StatusFragment();
                    break;
                case ContactMap:
                    currentFragment = new CallManager();
                    CallManager.setPendingTarget(input);
                    break;
                case Settings:
                    SettingsFragment settingsFragment = new SettingsFragment();
                    currentFragment = settingsFragment;
                    settingsFragment.setData(input);
                    break;
                case Registration:
                    currentFragment = new RegistrationFragment();
                    ((RegistrationFragment)currentFragment).setUser(input);
                    break;
                case ArchivedChats:
                    currentFragment = new ArchivedChatsFragment();
                    break;
                case ChatInfo:
                    ChatInfoFragment chatInfoFragment = new ChatInfoFragment();
                    currentFragment = chatInfoFragment;
                    chatInfoFragment.setChatInfo(input);
                    break;
                case StarMessages:
                    currentFragment = new StarredMessagesFragment();
                    break;
                case Profile:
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
                case ProfileGallery:
                case Tabs:
                    // Tabs and ProfileGallery save the current tab to pendingScreen, unless the
                    // gallery itself was the tab.
                    if (this.initialScreen != ChatHelper.ScreenType.ProfileGallery) {
                        pendingScreen = this.initialScreen;
                    }
                    initialScreen = screen;
                    TabsFragment tabsFragment = new TabsFragment();
                    currentFragment = tabsFragment;
                    tabsFragment.setTab(initialScreen);
                    break;
                case PredefinedText:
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
                case MyStatusPlayer:
                    currentFragment = new MyStatusPlayer();
                    ((MyStatusPlayer)currentFragment).readArguments(input);
                    break;
                case AddPersonalContact:
                    currentFragment = new AddPersonalContactFragment();
                    ((AddPersonalContactFragment)currentFragment).setArguments((Bundle) input);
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
                    // A map with "path" and "pos" opens the separate picture-in-picture activity
                    // in a new task. A chat message instead goes through the chat's own view.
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
                        // shown after 1000 ms, giving ChatViewController.getInstance() time to exist. If
                        // the chat is already open, the delay is 0.
                        boolean alreadyOpen = ChatViewController.isChatActive();
                        if (!alreadyOpen) {
                            openChat(message.senderNumber);
                        }
                        handler.postDelayed(() -> ChatViewController.getInstance().showPipFragment(message.docShare.id),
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
                    currentFragment = new MediaViewerFragment();
                    ((MediaViewerFragment)currentFragment).setMediaData(input);
                    break;
                case MyStatusUpdate:
                    currentFragment = new MyStatusUpdateListFragment();
                    break;
                case MyStatusCrop:
                    MyStatusCropFragment cropFragment = new MyStatusCropFragment();
                    currentFragment = cropFragment;
                    cropFragment.readArguments(input);
                    break;
                case MyStatusDetails:
                    MyStatusDetailsFragment detailsFragment = new MyStatusDetailsFragment();
                    currentFragment = detailsFragment;
                    detailsFragment.setStatus(input);
                    break;
                case MediaViewer:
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
                    ChatViewController chatFragment = new ChatViewController();
                    currentFragment = chatFragment;
                    chatFragment.setConversation(input);
                    break;
                case GeoMapView:
                    GeoMapFragment geoMapFragment = new GeoMapFragment();
                    currentFragment = geoMapFragment;
                    geoMapFragment.setContact(input);
                    break;
                case ScreenShare:
                    currentFragment = new ScreenShareFragment();
                    ((ScreenShareFragment)currentFragment).loadSession(input);
                    break;
                case About:
                    currentFragment = new AboutFragment();
                    break;
                case ImageScribble:
                    ImageScribbleFragment imageScribbleFragment = new ImageScribbleFragment();
                    currentFragment = imageScribbleFragment;
                    imageScribbleFragment.setItem(input);
                    break;
                case ClubbedImages:
                    ClubbedImagesFragment clubbedImagesFragment = new ClubbedImagesFragment();
                    currentFragment = clubbedImagesFragment;
                    clubbedImagesFragment.setMessage(input);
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
                case ConfPartyList:
                    ConferencePartyListFragment conferenceFragment = new ConferencePartyListFragment();
                    currentFragment = conferenceFragment;
                    conferenceFragment.setConferenceId(input);
                    break;
                case Whiteboard:
                    currentFragment = new WhiteboardFragment();
                    ((WhiteboardFragment)currentFragment).setSession(input);
                    break;
                case UpdatedPolicy:
                    currentFragment = new UpdatedPolicyFragment();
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
                case ServerNotification:
                    currentFragment = new ServerNotificationFragment();
                    break;
                case AppOutOfDate:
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
                case VisualVoiceMail:
                    currentFragment = new VisualVoiceMailFragment();
                    break;
                default:
                    break;
            }

            // The main tabs and the contact map are roots: they clear the history. NewChat never
            // gets here because it returned above.
            if (currentFragment != null) {
                switch (screen) {
                    case NewChat:
                    case Conferences:
                    case Calls:
                    case Contacts:
                    case Chats:
                    case ContactMap:
                        screenStack.clear();
                        VideoOverlay.setTopMargin(true);
                        break;
                    default:
                        VideoOverlay.setTopMargin(false);
                        break;
                }
                // A PicInPic request that fell through is not recorded in the history.
                if (screen == ChatHelper.ScreenType.PicInPic) {
                    return;
                }
                // Drop an earlier entry for this screen; for buddy profiles only the one for the same buddy.
                boolean push = true;
                // Only the first earlier entry for this screen is removed; for BuddyProfile only
                // one whose input is the same object. For example [Chats, ChatView(A), ChatInfo]
                // followed by ChatView(B) becomes [Chats, ChatInfo, ChatView(B)].
                for (ChatHelper.NavEntry<ChatHelper.ScreenType, Object> p : screenStack) {
                    if (p.first == screen) {
                        if (screen == ChatHelper.ScreenType.BuddyProfile) {
                            push = p.second == input;
                        }
                        if (push) {
                            screenStack.remove(p);
                            break;
                        }
                    }
                }
                // The picker and the personal-contact form are never pushed; navigateBack uses
                // popScreen(false) for them.
                push = true;
                if (screen == ChatHelper.ScreenType.ContactsPicker) {
                    push = false;
                }
                if (screen == ChatHelper.ScreenType.AddPersonalContact) {
                    push = false;
                }
                if (push) {
                    ChatHelper.NavEntry p = new ChatHelper.NavEntry(screen, input);
                    screenStack.add(p);
                }

                androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // The call view is locked to portrait; every other screen follows the user's
                // rotation setting.
                if (screen == ChatHelper.ScreenType.CallView) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }

            // Set before the transaction, so fragments created below already see the new screen.
            currentScreen = screen;
                Fragment outgoing;
                BaseFragment baseFragment;
                // The second test is always true when the first is, so only BuddyProfile takes
                // this branch. The two branches differ only in calling commit() instead of commitAllowingStateLoss().
                if (screen == ChatHelper.ScreenType.BuddyProfile && screen != ChatHelper.ScreenType.Profile) {
                    outgoing = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    transaction.replace(R.id.fragment_container, currentFragment);
                    transaction.commit();
                    if (outgoing != null && outgoing instanceof BaseFragment) {
                        baseFragment = (BaseFragment) outgoing;
                        baseFragment.setResumed(false);
                        transaction.remove(outgoing);
                    }
                } else {
                    outgoing = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    transaction.replace(R.id.fragment_container, currentFragment);
                    transaction.commitAllowingStateLoss();
                    if (outgoing != null && outgoing instanceof BaseFragment) {
                        baseFragment = (BaseFragment) outgoing;
                        baseFragment.setResumed(false);
                        transaction.remove(outgoing);
                    }
                }

                // The bottom bar shows only on main tabs, painted with primaryColor, and the tab
                // highlight follows the screen.
                if (isMainScreen(currentScreen)) {
                    bottomBar.setVisibility(View.VISIBLE);
                    bottomBar.setBackgroundColor(getSecondaryColor());
                    refreshIfIdle();
                    updateTabSelection(currentScreen);
                } else {
                    bottomBar.setVisibility(View.GONE);
                }

                // With a call running, the return-to-call banner shows on every screen except the
                // call view.
                if (AppController.getInstance().hasOngoingCall()) {
                    ActiveSessionBanner.getInstance().refresh(currentScreen != ChatHelper.ScreenType.CallView);
                } else {
                    ActiveSessionBanner.getInstance().refresh(false);
                }

            } else {
                // This toast appears only while no fragment has ever been set, because
                // currentFragment is not cleared between calls.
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
        if (searchView.isIconified()) {
            searchView.setIconified(false);
        }
    }

    /**
     * The removed list is also emptied, so anything still holding the same list sees it empty.
     */
    public void clearPendingNotifications(int id) {
        List<ChatHelper.ChatMessage> messages = chatMessagesByTab.remove(id);
        if (messages != null) {
            messages.clear();
        }
    }

    /**
     * Throttles tab-title updates to one per three seconds. A call inside the window is dropped,
     * not deferred: 2 s after the last update nothing happens, after 3.5 s the titles update.
     */
    public void refreshIfIdle() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastActivityTime > 3000) {
            updateTabTitles();
        }
    }

    public void dismissPicInPip() {
        if (PicInPicActivity.isStarted()) {
            PicInPicActivity.getInstance().closeIfInPip();
        }
    }

    /**
     * Shows the service-unavailable banner when incomingCount is set, else the registration-failed
     * banner when outgoingCount is set. The message argument is not shown. An open whiteboard is
     * always told whether the network is up.
     */
    public void showConnectionStatus(String message, boolean noRetry) {
        if (incomingCount != -1) {
            noNetworkView.setVisibility(View.VISIBLE);
            noNetworkMessage.setText("Service Temporarily Unavailable");
            if (incomingCount != 0) {
                noNetworkMessage.append(" - Retrying");
            }
        } else if (outgoingCount != -1) {
            noNetworkView.setVisibility(View.VISIBLE);
            noNetworkMessage.setText("Registration is not successful");
        }

        if (WhiteboardFragment.isInstanceActive()) {
            WhiteboardFragment.sendStateEvent(ChatHelper.WhiteboardEvent.GROUP_DISABLED,
                "", connected ? "connected" : "disconnected");
        }
    }

    public void collapseSearchView() {
        if (searchView == null) {
            return;
        }
        if (!searchView.isIconified()) {
            searchView.setIconified(true);
        }
        // Collapses the action view even when it was already iconified.
        searchView.onActionViewCollapsed();
    }

    /**
     * No tone in silent or vibrate mode. Otherwise the hang-up tone plays 500 ms later and the
     * lock-screen wake flags are cleared.
     */
    public void playCallEndTone(String address) {
        int mode = VibrationPlayer.getInstance().getRingerMode();
        if (mode != AudioManager.RINGER_MODE_SILENT && mode != AudioManager.RINGER_MODE_VIBRATE) {
            handler.removeCallbacks(backgroundTask);
            handler.postDelayed(backgroundTask, 500);

            setScreenWakeFlags(false);
            backgroundTask.setParams(address, "callend", R.raw.hangup, null);
        }
    }

    /**
     * Counts missed calls newer than the last time Calls was opened and stores the total as
     * RECENT_COUNT. On a first launch with no stored time, the first login time becomes the
     * baseline. For example, with a seen time of 1000, missed calls at 900 and 1500 give a count
     * of 1.
     */
    public void updateRecentCount() {
        AppController chatManager = AppController.getInstance();
        List<ChatHelper.CallLogEntry> calls = chatManager.getCallLogs();
        long seenTime = StringUtils.toLong(AppPrefs.getGlobalString("LAST_RECENT_SEEN_TIME", ""), -1);
        if (AppPrefs.isFirstLaunch() && seenTime <= 0) {
            seenTime = AppPrefs.getFirstLoginTime();
            AppPrefs.putGlobalString("LAST_RECENT_SEEN_TIME", seenTime + "");
        }
        int missedCount = 0;
        ChatHelper.CallLogEntry call;
        for (int outer = 0; outer < calls.size(); outer++) {
            call = calls.get(outer);
            if (call.direction != ChatHelper.CallDirection.Missed) {
            } else if (seenTime == -1 || seenTime < call.startMillis) {
                call.isNew = true;
                missedCount++;
            } else {
                call.isNew = false;
            }
        }
        AppPrefs.putGlobalInt("RECENT_COUNT", missedCount);
        refreshIfIdle();
    }

    public void playRingTone(final String title, boolean incoming, String customPath) {
        VibrationPlayer vibrationPlayer = VibrationPlayer.getInstance();
        if (incoming) {
            // An incoming call plays the ringing resource with customPath and switches the audio
            // mode to "capture". An outgoing call plays ringback.
            vibrationPlayer.addSound(title, "audio", false, false, R.raw.ringing, customPath);
            setAudioMode("capture");
        } else {
            vibrationPlayer.addSound(title, "audio", true, false, R.raw.ringback, null);
        }
    }

    /**
     * Removes a deleted incoming message from its chat notification. When none remain the
     * notification is cancelled; otherwise it is rebuilt. The rebuild passes an empty session id,
     * which the builder treats as silent.
     */
    public void removeChatMessage(ChatHelper.ChatMessage removeMessage) {
        if (!removeMessage.isMine) {
            String type = removeMessage.isGroup ? "gim" : "im";
            String buddy = type.equals("im") ? removeMessage.senderNumber : removeMessage.getThreadId();
            // The id must match the one showNotificationBar built for the same chat, or the list
            // is not found and nothing changes.
            int notificationId = buildNotificationId(buddy, type, removeMessage.getThreadId());
            List<ChatHelper.ChatMessage> messages = chatMessagesByTab.get(notificationId);
            if (messages != null && messages.size() > 0) {
                messages.remove(removeMessage);
                if (messages.size() == 0) {
                    cancelNotification(notificationId);
                } else {
                    showNotificationBar("", type, removeMessage.senderNumber, removeMessage.getThreadId(), false);
                }
            }
        }
    }

    public void hideOverlay() {
        showNewChatMenu(false);
    }

    /**
     * Red with white text when there are unread server notifications, gray with black text
     * otherwise. The menu is rebuilt to match.
     */
    public void updateUnreadBadge() {
        if (tabTitle != null) {
            int unread = AppController.getInstance().getUnreadNotificationCount();
            tabTitle.setBackground(ImageUtils.createCircleDrawable(unread > 0 ? Color.RED : Color.GRAY,
                30));
            tabTitle.setTextColor(unread > 0 ? Color.WHITE : Color.BLACK);
            invalidateOptionsMenu();
        }
    }

    public void releaseMediaHelper() {
        if (contactPopup != null) {
            contactPopup.dismiss();
            contactPopup = null;
        }
    }

    /**
     * Plays the key tone for one DTMF digit. Digits 0 to 9, "*" and "#" have tones, and anything
     * else is ignored. Any tone not yet started is dropped, so only the latest key sounds.
     */
    public void playDtmfTone(String digit) {
        if (TextUtils.isEmpty(digit)) {
            return;
        }
        int shortestTime = StringUtils.toInt(digit, -1);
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
        // The variable is reused here as the 50 ms spacing delay.
        shortestTime = 50;
        if (tone == -1) {
            return;
        }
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

    /**
     * Recounts unread chats the archive way and stores the result for the Chats tab title.
     */
    public void updateArchiveCount() {
        AppPrefs.putGlobalInt("UNREAD_CHAT_HISTORY_COUNT",
            AppController.getInstance().getUnreadChatsCount(
                "archive", false));
        refreshIfIdle();
    }
    public WhiteboardInviteDialog whiteboard;
    private int[] colorPalette;

    /**
     * Receives system broadcasts through the receiver from registerNetworkReceiver, and the
     * actions of notification buttons. The notification extras are read up front, and each
     * button's work is posted with a short delay on the handler.
     */
    @Override
    public void onBroadcast(Context context, Intent intent) {
        int id = intent.getIntExtra("NTY_ID", -1);
        String type = intent.getStringExtra("NTY_STYPE");
        String from = intent.getStringExtra("NTY_USER");
        String sessionId = intent.getStringExtra("NTY_SID");
        String groupId = intent.getStringExtra("NTY_GROUP_ID");
        boolean isGroup = intent.getBooleanExtra("NTY_IS_GROUP", false);

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        switch (action) {
            case Intent.ACTION_HEADSET_PLUG: {
                int state = intent.getIntExtra("state", -1);
                // The headset state is stored for call code and passed to the SDK whether the
                // headset was unplugged (0) or plugged in (1).
                CallHelper.headsetState = state;
                switch (state) {
                    case 0: {
                        // Headset is unplugged
                        Moca.instance().updateBroadcastReceiver(intent);
                    }
                    break;

                    case 1: {
                        // Headset is plugged in
                        Moca.instance().updateBroadcastReceiver(intent);
                    }
                    break;
                }
                // For each connected call with the speaker on, unplugging turns the speaker on and
                // plugging in turns it off. The flag is stored only when the SDK accepts the
                // change.
                if (AppController.getInstance().hasOngoingCall()) {
                    for (String callId : AppController.getInstance().getActiveCallIds()) {
                        ChatHelper.CallInfo call = AppController.getInstance().findCall(callId, callId);
                        if (call != null && call.isConnected()) {
                            if (call.speakerOn) {
                                MOCA_STATUS_CODE mocaStatusCode = CallHelper.setSpeakerphone(state == 0);
                                if (mocaStatusCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                    call.speakerOn = state == 0;
                                }
                            }
                            if (CallViewFragment.isCallActive(call.sessionId)) {
                                CallViewFragment.getInstance().refreshUi();
                            }
                        }
                    }
                }
            }
            break;

            case ConnectivityManager.CONNECTIVITY_ACTION: {
                Bundle extras = intent.getExtras();
                NetworkInfo info = extras != null ? (NetworkInfo) extras.get(ConnectivityManager.EXTRA_NETWORK_INFO) : null;
                connected = info != null && info.getState() == NetworkInfo.State.CONNECTED;
            }
            // falls through: the SDK is told about the connectivity change too
            case AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED:
            case BluetoothAdapter.ACTION_STATE_CHANGED:
            case AudioManager.ACTION_AUDIO_BECOMING_NOISY: {
                Moca.instance().updateBroadcastReceiver(intent);
            }
            break;
            case Intent.ACTION_SCREEN_OFF: {
                // Screen off stops all ringing.
                AppController.getInstance().stopRinging(null);
            }
            break;
            case Intent.ACTION_SCREEN_ON: {
                // Screen on during an active call brings this activity back to the front.
                if (AppController.getInstance().hasActiveCall()) {
                    Intent iAction = new Intent(getApplicationContext(), MainActivity.class);
                    iAction.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    iAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(iAction);
                }
            }
            break;

            case LocationManager.PROVIDERS_CHANGED_ACTION: {
                boolean created = CallManager.getInstance() != null;
                boolean granted = PermissionHelper.checkPermission(Permission.ACCESS_FINE_LOCATION, false);
                // The location is pushed only when CallManager exists and fine location is
                // granted. The own location is sent to the server, with up to three tries,
                // whenever permission is granted, even without a CallManager.
                if (created && granted) {
                    CallManager.locationListener.onLocationResult(true, LocationService.getLastKnownLocation(), true);
                }
                if (granted) {
                    CallHelper.updateLocation(3, true);
                }
            }
            break;

            case Intent.ACTION_LOCALE_CHANGED: {
                Locale.getDefault().getDisplayLanguage();
                LanguageManager.initialize();
            }
            break;

            case "TRITONMARKASREAD": {
                // Mark as Read and Reply run 250 ms later on the handler.
                handler.postDelayed(() -> openChatNotification(id, from, isGroup, groupId), 250);
            }
            break;

            case "TRITONCHATMSGREPLY": {
                handler.postDelayed(() -> sendReplyMessage(id, intent, from, isGroup, groupId), 250);
            }
            break;

            case "TRITONNOTIFICATIONDISMISS": {
                // A swiped-away chat notification forgets its tracked lines, so the next one
                // starts fresh.
                clearPendingNotifications(id);
            }
            break;

            case "TRITONAVCALLACCEPT":
            case "TRITONAVCALLREJECT": {
                AppUtils.logIntent(LOG_TAG + "=>onAppBroadcastReceive", intent);
                Handler taskExecutor = handler;
                // Reject is the default and runs after 10 ms. Accept replaces it with its own task
                // and delay.
                Runnable runnable = () -> rejectCall(id, sessionId);
                long timeout = 10;
                // Accept removes the notification, opens the app at once, then answers after 350
                // ms. A video call needs camera and microphone permission, and an audio call needs
                // the microphone. Missing permission sends nothing. For example "groupvideo" with
                // both permissions joins the conference with video.
                if (action.equals("TRITONAVCALLACCEPT")) {
                    notificationManager.cancel(id);
                    Intent iAction = new Intent(getApplicationContext(), PendingIntentNotification.class);
                    iAction.putExtra("NTY_USER", from);
                    iAction.putExtra("NTY_STYPE", type);
                    iAction.putExtra("NTY_SID", sessionId);
                    startActivity(iAction);
                    taskExecutor = handler;
                    runnable = () -> {
                        if (type.contains("video")) {
                            if (!PermissionHelper.checkPermission(Permission.CAMERA, false) ||
                                    !PermissionHelper.checkPermission(Permission.RECORD_AUDIO, false)) {
                                return;
                            }

                            if (type.contains("group")) {
                                Moca.instance().conferenceJoin(sessionId, type.contains("video"));
                                return;
                            }
                        } else {
                            if (!PermissionHelper.checkPermission(Permission.RECORD_AUDIO, false)) {
                                return;
                            }
                            if (type.contains("group")) {
                                Moca.instance().conferenceJoin(sessionId, type.contains("video"));
                                return;
                            }
                        }

                        Moca.instance().callAccept(sessionId);
                    };
                    timeout = 350;
                }
                taskExecutor.postDelayed(runnable, timeout);
            }
            break;

            case Intent.ACTION_BATTERY_LOW: {
                ChatHelper.CallInfo call = AppController.getInstance().getActiveCall();
                // Only an active call triggers the warning: a toast, a dialog and a message to the
                // other party.
                if (call == null) {
                    break;
                }
                LanguageManager.getLocalized("", "Battery level is low, Call may end soon");
                ToastHelper.showToastWithDuration("Battery level is low, Call may end soon", -1);
                MainActivity activity = getInstance();
                LanguageManager.getLocalized("", "Battery level is low, Call may end soon");
                AppUtils.showMessageDialog(activity, "Battery level is low, Call may end soon");

                String xml = MessageHelper.buildLowBatteryXml(accountInfo.mobileNo);
                String refId = "" + System.currentTimeMillis();
                Moca.instance().sendUiFeatureMsg(refId, call.number, xml);
            }
            break;

            case "TRITONCALLBACK": {
                Intent iAction = new Intent(getApplicationContext(), PendingIntentNotification.class);
                iAction.putExtra("NTY_USER", from);
                iAction.putExtra("NTY_STYPE", type);
                iAction.putExtra("NTY_SID", sessionId);
                startActivity(iAction);
                // Call Back opens the app, then places the call 250 ms later through
                // handleMissedCallIntent.
                handler.postDelayed(() -> handleMissedCallIntent(id, intent, from), 250);
            }
            break;

            case "TRITONVIEWMISSED": {
                Intent iAction = new Intent(getApplicationContext(), PendingIntentNotification.class);
                iAction.putExtra("NTY_USER", from);
                // View now opens the app with the type "viewmissed".
                iAction.putExtra("NTY_STYPE", "viewmissed");
                iAction.putExtra("NTY_SID", sessionId);
                startActivity(iAction);
            }
            break;
        }
    }

    /**
     * Plays the join or leave tone 500 ms later, except in silent or vibrate mode.
     */
    public void playMeetingTone(String callId, boolean isJoin) {
        int mode = VibrationPlayer.getInstance().getRingerMode();
        if (mode == AudioManager.RINGER_MODE_SILENT || mode == AudioManager.RINGER_MODE_VIBRATE) {
            return;
        }

        handler.removeCallbacks(backgroundTask);
        handler.postDelayed(backgroundTask, 500);

        if (isJoin) {
            backgroundTask.setParams(callId, "calljoin", R.raw.meeting_join, null);
            return;
        }

        backgroundTask.setParams(callId, "callleft", R.raw.meeting_left, null);
    }

    /**
     * visibility 0 removes the whiteboard notification and closes the dialog. Any other value
     * updates the notification, and the dialog shows only when foreground is true. onPause passes
     * -1 and false, so the notification stays while the dialog closes.
     */
    public void showWhiteboardDialog(int visibility, boolean foreground) {
        if (notificationManager != null) {

            updateWhiteboardNotification(visibility != 0);
        }
        if (!foreground || visibility == 0) {
            if (whiteboard != null) {
                if (whiteboard.isShowing()) {
                    whiteboard.dismiss();
                }
                whiteboard = null;
            }
            return;
        }

        // The dialog is reused while it exists; populateList reloads its list before it shows.
        if (whiteboard == null) {

            whiteboard = new WhiteboardInviteDialog(getInstance());
        }

        whiteboard.populateList();
        whiteboard.show();
    }

    /**
     * Always cancels, because last is false.
     */
    public void removeNotification(String callId, String from, String notificationType) {
        removeNotificationIfNotLast(callId, from, notificationType, false);
    }

    /**
     * An empty custom path makes the lobby resource the only sound source.
     */
    public void playLobbyMusic(String callId) {
        VibrationPlayer.getInstance().addSound(callId, "audio", false, false, R.raw.waiting_in_the_lobby, "");
    }

    /**
     * Tears down the SDK, the call notification, the phone and network listeners, the worker
     * thread and the wake lock before finishing. An exception at any step is logged, the rest of
     * that block is skipped, and super.finish still runs.
     */
    @Override
    public void finish() {
        lastAction = "finish";
        try {
            AppState.setState("killed");
            if (Moca.instance() != null) {
                Moca.instance().finalize("byuser");
            }

            // Removing the delayed onStop task keeps it from reposting the call notification after
            // it is cleared just below.
            handler.removeCallbacks(delayedStopRunnable);
            showCallNotification(false);
            stopPhoneStateListener();
            unregisterNetworkReceiver();
            WorkerThread.release();

            AppUtils.manageWakeLock(this, false, false);
        } catch(Exception ex) {
            LogUtils.logException(LOG_TAG, ex);
        }
        super.finish();
    }

    /**
     * With last set and exactly one device left, the notification is kept. Otherwise it is
     * cancelled, and with last its tracked lines are dropped too. The id is built as (from,
     * callId, notificationType).
     */
    public void removeNotificationIfNotLast(String callId, String from, String notificationType, boolean last) {
        // Keep the notification while only one device remains
        if (last && AppController.getInstance().getDevices().size() == 1) {
            return;
        }

        int pendingId = buildNotificationId(from, callId, notificationType);
        notificationManager.cancel(pendingId);
        if (last) {
            clearPendingNotifications(pendingId);
        }
    }

    /**
     * The toast shows after duration ms; the toast itself uses the helper's default length.
     */
    public void showToastDelayed(String toast, long duration) {
        handler.postDelayed(() -> ToastHelper.showToastWithDuration(toast, -1), duration);
    }

    /**
     * Opens the chat with the given buddy without a draft message.
     *
     * @param buddyId uri
     */
    public void openChat(String buddyId) {
        openChatWithMessage(buddyId, null);
    }

    /**
     * Leaves the screen when it is showing, and drops it from the back history otherwise.
     */
    public void closeScreen(ChatHelper.ScreenType screenType) {
        if (currentScreen == screenType) {
            navigateBack("closeScreen");
        } else {
            // Only the first history entry for that screen is removed.
            removeScreenCallback(screenType);
        }
    }

    /**
     * Shows the screen again when it is the current one, so it reloads what it lists.
     */
    public void refreshScreen(ChatHelper.ScreenType screenType) {
        if (currentScreen == screenType) {
            showScreen(screenType);
        }
    }

    /**
     * Stops after the first match, which also keeps the for-each loop from continuing over the
     * changed list.
     */
    public void removeScreenCallback(ChatHelper.ScreenType screenType) {
        for (ChatHelper.NavEntry<ChatHelper.ScreenType, Object> nav : screenStack) {
            if (nav.first == screenType) {
                screenStack.remove(nav);
                break;
            }
        }
    }

    /**
     * Sets the toolbar title when a fragment reports itself selected, and refreshes the
     * ongoing-call notification. One case hides the action bar. Unlisted screens show the app name
     * with the account's display name.
     */
    @Override
    public void onFragmentSelected(ChatHelper.ScreenType item) {
        setActionBarVisible(true);

        // Cases use ScreenType ordinals, so adding or reordering ScreenType constants changes
        // which title each screen gets.
        int position = item.ordinal();
        String title;
        String key;
        switch (position) {
            case 24: {
                title = "Settings";
                key = "D6";
            }
            break;

            case 23: {
                title = "Status";
                key = "D4";
            }
            break;

            case 26: {
                LanguageManager.getLocalized("V32", "Profile");
                applyTitleAndHide(true, "Profile", AppController.getInstance().getPresenceLabel("" + accountInfo.presence));
                showCallNotification(true);
            }
            return;

            case 9: {
                LanguageManager.getLocalized("V405", "Call View");
                applyTitleAndHide(true, "Call View", null);
                setActionBarVisible(false);
                showCallNotification(true);
            }
            return;

            case 25: {
                title = "Help and About";
                key = "V38";
            }
            break;

            case 1: {
                applyTitleAndHide(true, getAppName(), null);
                showCallNotification(true);
            }
            return;

            case 20: {
                title = "Schedule Meeting";
                key = "D89";
            }
            break;

            case 28: {
                title = "Buddy Profile";
                key = "V406";
            }
            break;

            case 33:
            case 34: {
                title = "Gallery";
                key = "D7";
            }
            break;

            case 11: {
                title = "Starred Messages";
                key = "D36";
            }
            break;

            default: {
                showProfile();
                showCallNotification(true);
            }
            return;
        }

        LanguageManager.getLocalized(key, title);
        applyTitleAndHide(true, title, null);
        showCallNotification(true);
    }

    /**
     * Opens a specific buddy chat
     *
     * @param contactUri pass an uri
     * @param message text message
     */
    public void openChatWithMessage(String contactUri, String message) {
        // An unknown id still gets a contact, created with the id as both key and number and the
        // name derived from the group key.
        ChatHelper.Contact contact = AppController.getInstance().findContact(contactUri);
        if (contact == null) {
            String name = AppController.fromGroupKey(contactUri);
            contact = AppController.getInstance().getOrCreateContact(contactUri, contactUri, name);
        }

        // The draft is stored on the contact even when it is null. An open chat with this contact
        // takes the draft in place instead of being reopened.
        contact.draft = message;
        if (ChatViewController.isCurrentChat(contact.id, contact.groupId)) {
            ChatViewController.getInstance().setDraft(message);
        } else {
            showScreen(ChatHelper.ScreenType.ChatView, contact);
        }
    }

    /**
     * A saved notification target is cleared; with no sender or group it is kept.
     */
    public void refreshStatusIfNeeded() {
        if (TextUtils.isEmpty(notificationHandler.getFrom()) && TextUtils.isEmpty(notificationHandler.getGroupId())) {
            return;
        }

        notificationHandler.reset();
    }

    /**
     * The chat view gets a map from the sender to the given contacts as its input.
     */
    public void openChatList(String from, List<ChatHelper.Contact> tracks) {
        HashMap<String, List<ChatHelper.Contact>> map = new HashMap<>();
        map.put(from, tracks);
        showScreen(ChatHelper.ScreenType.ChatView, map);
    }

    public void reloadContent() {
        exitApp();
    }

    /**
     * Initialises the SDK with the app's listener and records the outcome in iconTint. A repeat
     * call returns OK at once unless isLoggingOut.
     */
    public MOCA_STATUS_CODE initMocaClient(boolean isLoggingOut, boolean showBadge) {
        // Already initialised
        if (!isLoggingOut && iconTint == 1) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        // The listener is replaced on request while the SDK is idle (else initialize keeps the one it
        // holds) or when none exists; otherwise the existing one is reused across re-initialisation.
        if (showBadge && Moca.instance().getMocaState() == MOCA_STATE.MOCA_STATE_IDLING || mocaListener == null) {
            // && binds tighter than ||, so a new listener is made when showBadge is set and the
            // SDK is idle, or whenever no listener exists.
            mocaListener = new TritonMocaListener();
        }

        Moca.instance().setClientVersion(15, "1.3.15210615");
        Moca.instance().private_setUiFirstModel(false);

        MOCA_STATUS_CODE status = Moca.instance().initialize(mocaListener);
        // iconTint becomes 1 only on OK; onStart starts the session again while it is not 1.
        iconTint = MOCA_STATUS_CODE.MOCA_STATUS_OK == status ? 1 : 0;

        Moca.instance().private_setRecentImTable(ChatConfig.recentImTable, false);

        return status;
    }

    /**
     * Fills the toolbar avatar. With no icon, avatar path or URL, the avatar views hide and the
     * method returns. An image comes from the file, then the URL, then the icon resource. A
     * resource image gets a tint and circle, or initials for a one-to-one contact. A real photo is
     * shown without tint or initials.
     */
    public void updateProfileHeader(
            int icon,
            String avatarPath,
            String avatarUrl,
            boolean showAlt,
            String name,
            String subtitle) {

        ActionBar actionBar = getSupportActionBar();
        int tritonTheme = AppUtils.getThemeColor(R.color.darkTheme_contact_popup_bg);
        if (icon != -1 || !TextUtils.isEmpty(avatarPath) || avatarUrl != null) {
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
            }
        } else {
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(false);
            }
            avatarLayout.setVisibility(View.GONE);
            avatarIcon.setVisibility(View.GONE);
            return;
        }

        int size = (int) getResources().getDimension(R.dimen.buddy_profile_icon_size);
        Bitmap bitmap = null;
        boolean defaultImage = false;

        // The file is tried first; the URL only when the file is not a valid image.
        if (ImageUtils.isValidImage(avatarPath)) {
            bitmap = ImageUtils.decodeSampledFile(avatarPath, size, size);
        } else if (!TextUtils.isEmpty(avatarUrl)) {
            bitmap = ImageUtils.loadBitmapOrFallback(Uri.parse(avatarUrl), size, size, -1);
        }

        if (bitmap == null) {
            defaultImage = true;
            bitmap = ImageUtils.decodeSampledResource(icon, size, size);
        }

        avatarLayout.setVisibility(View.VISIBLE);
        avatarIcon.setVisibility(View.VISIBLE);
        // The blocked icon follows the header contact's showIcon flag.
        blockedIcon.setVisibility(chatData != null && chatData.showIcon ? View.VISIBLE : View.GONE);

        avatarIcon.setImageBitmap(bitmap);
        avatarIcon.setClipToOutline(true);
        initialsText.setClipToOutline(true);

        if(chatData != null) {
            AppUtils.setPresenceDot(!showAlt, chatData.isPresenceVisible(), presenceDot, subtitle);
        } else {
            AppUtils.setPresenceDot(!showAlt, true, presenceDot, subtitle);
        }

        // Without a header contact, the default icon is shown tinted, and "Blast message" also
        // hides the presence dot.
        if (defaultImage) {
            if (chatData == null) {
                avatarIcon.setVisibility(View.VISIBLE);
                initialsText.setVisibility(View.GONE);

                if (!ThemeManager.isWhite()) {
                    avatarIcon.setColorFilter(
                            ThemeManager.isDark() ? getDisplayNameColor() : getThemeColorAccent());
                }

                if (name != null && name.equals("Blast message")) {
                    presenceDot.setVisibility(View.GONE);
                }
            } else {
                // showAlt gives the group-style circle around the icon.
                if (showAlt) {
                    avatarIcon.setColorFilter(getTabColor(true));
                    avatarIcon.setBackgroundResource(R.drawable.group_circle_main);

                    if (!ThemeManager.isWhite()) {
                        if (ThemeManager.isDark()) {
                            avatarIcon.setBackground(ImageUtils.createCircleDrawableWithStroke(tritonTheme, ScreenUtils.dpToPx(2), getDisplayNameColor()));
                        } else {
                            avatarIcon.setBackground(ImageUtils.createCircleDrawableWithStroke(getSecondaryColor(), ScreenUtils.dpToPx(2), getAccentColor()));
                        }
                    }
                } else {
                    // Contacts with initials show them instead of the icon. With no initials the
                    // icon is padded by 8 dp inside the circle.
                    String initials = ChatHelper.initials(name);
                    if (!TextUtils.isEmpty(initials)) {
                        avatarIcon.setVisibility(View.GONE);
                        initialsText.setText(initials);
                        initialsText.setVisibility(View.VISIBLE);

                        if (ThemeManager.isDark() || ThemeManager.isWhite()) {
                            initialsText.setTextColor(getDisplayNameColor());
                        } else {
                            initialsText.setTextColor(getThemeColorAccent());
                        }
                        if (!ThemeManager.isWhite()) {
                            if (ThemeManager.isDark()) {
                                initialsText.setBackground(ImageUtils.createCircleDrawableWithStroke(tritonTheme, ScreenUtils.dpToPx(2), getDisplayNameColor()));
                            } else {
                                initialsText.setBackground(ImageUtils.createCircleDrawableWithStroke(getAccentColor(), ScreenUtils.dpToPx(2), getThemeColorAccent()));
                            }
                        }
                    } else {
                        avatarIcon.setVisibility(View.VISIBLE);
                        int pad = ScreenUtils.dpToPx(8);
                        avatarIcon.setPaddingRelative(pad, pad, pad, pad);
                        initialsText.setVisibility(View.GONE);
                        if (!ThemeManager.isWhite()) {
                            if (ThemeManager.isDark()) {
                                avatarIcon.setBackground(ImageUtils.createCircleDrawableWithStroke(tritonTheme, ScreenUtils.dpToPx(2), getDisplayNameColor()));
                                avatarIcon.setColorFilter(getDisplayNameColor());
                            } else {
                                avatarIcon.setBackground(ImageUtils.createCircleDrawableWithStroke(getSecondaryColor(), ScreenUtils.dpToPx(2), getAccentColor()));
                                avatarIcon.setColorFilter(getThemeColorAccent());
                            }
                        }
                    }
                }
            }
        } else {
            // lets clear the default background
            avatarIcon.setColorFilter(null);
            initialsText.setVisibility(View.GONE);
        }
    }

    /**
     * Runs once per process, guarded by isConnected. It creates the SDK in the files folder,
     * passes it any push messages cached before start and clears their notifications. It then
     * turns on pagination, starts system broadcasts and loads location settings.
     */
    public void startMocaSession() {
        if(isConnected) {
            return;
        }
        isConnected = true;

        String directory = "" + getFilesDir();
        Moca.create(this, MainActivity.getAppName(), directory);

        // Cached push messages are taken and handed over before anything else can queue more.
        List<MOCA_FCM_INFO> cache = MyFirebaseMessagingService.takeFcmMessages(true);
        Moca.instance().handleFcmMessages(getIntent(), cache, false);

        if (cache.size() > 0) {
            MyFirebaseMessagingService.cancelPendingRunnable();
            MyFirebaseMessagingService.cancelAllNotifications();
        }

        Moca.instance().setPagination(true);
        registerNetworkReceiver();

        CallManager.refreshLocationSettings();
    }

    /**
     * A null or empty subtitle hides the line.
     */
    public void setSubtitle(String subtitle) {
        if (subtitle != null) {
            actionBarSubtitle.setText(subtitle);
            actionBarSubtitle.setVisibility(
                    subtitle.length() == 0 ? View.GONE : View.VISIBLE);
        } else {
            actionBarSubtitle.setVisibility(View.GONE);
        }
    }

    /**
     * Needs mocaListener, which initMocaClient sets; the listener is reset as after a network
     * loss.
     */
    public void deactivateMoca() {
        Moca.instance().deactivate();
        mocaListener.resetAfterNetworkLoss(null);
    }

    /**
     * Shows the app name with the account's display name as the title
     */
    public void showProfile() {
        applyTitleAndHide(true, getAppName(), accountInfo.displayName);
    }
	private TextView noNetworkText;

    /**
     * Routes each result by request code. Several handlers post their work 200 ms later.
     * PermissionHelper.pendingTarget carries the chosen file path between the picker and those
     * handlers. Codes not listed go to the default handling.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		lastAction = "onActivityResult";
		if(requestCode == 1001)
		{
			if(resultCode == RESULT_OK)
			{
				Moca.instance().synchronizeContacts(true);
			}
		}
		else if(requestCode == 1002)
		{
			// nothing to do
		}
		else if(requestCode == 1114
				|| requestCode == 1110
				|| requestCode == 1111)
		{
			if(resultCode == RESULT_OK)
			{
				try
				{
					// A cropper may return its file in the data URI or as the action string. With
					// neither, a toast says cropping was skipped.
					Uri croppedUri = data.getData();
					if(croppedUri == null)
					{
					    String croppedUriString = data.getAction();
					    if(!TextUtils.isEmpty(croppedUriString))
                        {
                            croppedUri = Uri.parse(croppedUriString);
                        }
                        else
                        {
                            LanguageManager.getLocalized("", "Cropping process skipped");
                            ToastHelper.showToastWithDuration("Cropping process skipped", -1);
                        }
					}

					if(croppedUri != null
							&& !TextUtils.isEmpty(croppedUri.getPath()))
					{
						File croppedFile = new File(croppedUri.getPath());
						if(FileUtils2.isReadableFile(croppedFile.getAbsolutePath()))
						{
							PermissionHelper.pendingTarget = croppedFile.getAbsolutePath();
						}
					}
				}
				catch(Exception ex)
				{
					// fall back to the pending capture below
				}
				finally
				{
					// The finally block always runs, so an empty target falls back to pendingId,
					// the path saved before cropping. The profile handler is posted 200 ms later
					// whatever happened above.
					if(TextUtils.isEmpty(PermissionHelper.pendingTarget))
					{
						PermissionHelper.pendingTarget = PermissionHelper.pendingId;
					}
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							handleProfileImageResult(requestCode, resultCode);
						}
					}, 200);
				}
			}
		}
		else if(requestCode == 1300)
		{
			// A cancelled result here finishes the activity.
			if(resultCode == RESULT_OK)
			{
				handleInitEvent(LOG_TAG + "->onStart");
			}
			else
			{
				finish();
			}
		}
		else if(requestCode == 1301)
		{
			// nothing to do
		}
		else if(requestCode == 1099 || requestCode == 1107)
		{
			if(resultCode == RESULT_OK)
			{
				// A non-readable target ends here without clearing it; handlePickedImage checks
				// the file again when it runs.
				if(!FileUtils2.isReadableFile(PermissionHelper.pendingTarget)) return;
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						handlePickedImage(requestCode);
					}
				}, 200);
			}
			else
			{
				// Any result other than OK clears the pending path.
				PermissionHelper.pendingTarget = "";
			}
		}
		else if(requestCode == 1100 ||
						requestCode == 1101 ||
						requestCode == 1102 ||
						requestCode == 1103 ||
						requestCode == 1104)
		{
			if(resultCode == RESULT_OK)
			{
				if(data == null) return;

				// Marks a pick in progress so refreshCallState leaves the screen alone.
				isCallActive = true;
				List<Uri> mediaList = AppUtils.getSharedUris(data);
				if(mediaList.size() == 0) return;

				// 1100, 1102 and 1104 go straight to the open chat as attachments. 1101 and 1103
				// are queued for the preview screen.
				if(requestCode != 1101
						&& requestCode != 1103)
				{
					if(ChatViewController.getInstance() != null)
						ChatViewController.getInstance().handleAttachments(mediaList, requestCode);
					return;
				}

				// Each file must pass the size check. 1103 also needs a positive video duration,
				// and 1101 images are resized into a new file before being queued.
				for(int i = 0; i < mediaList.size(); i++)
				{
					Uri fileUri = mediaList.get(i);
					String path = FileUtils2.getPath(getInstance(), fileUri);
					String error = FileUtils2.validateFileSize(path);
					if(!TextUtils.isEmpty(error))
					{
						ToastHelper.showToastWithDuration(error, -1);
					}
					else if(requestCode == 1103 && FileUtils2.getVideoDuration(path) <= 0L)
					{
						LanguageManager.getLocalized("", "Video duration is lower than limits");
						ToastHelper.showToastWithDuration("Video duration is lower than limits", -1);
					}
					else
					{
						if(requestCode == 1101)
						{
							ChatHelper.MediaItem cropped = new ChatHelper.MediaItem();
							cropped.path = path;
							cropped.thumbPath = FileUtils2.buildMediaFileName(ChatHelper.MessageType.FtImage, path);
							ImageResizer.processImage(cropped);
							path = cropped.thumbPath;
						}

						if(FileUtils2.isReadableFile(path))
						{
							ChatHelper.StatusItem statusItem = MyStatusHelper.createStatusItem(path);
							AppController.getInstance().addFileTransfer(statusItem);
						}
					}
				}
				// Blast groups send to the thread key plus the chat names; groups to the group key
				// and one-to-one chats to the mobile number.
				if(AppController.getInstance().getFileTransferCount() != 0)
				{
					HashMap<String, String> screenData = new HashMap<>();
					screenData.put("requestcode", String.valueOf(requestCode));
					ChatHelper.Contact readyContact = ChatViewController.getCurrentContact();
					// Broadcast threads are addressed by thread key plus the chat
					// names. Groups use the key built from peerId, and one-to-one chats use
					// buddyKey.
					if(readyContact.isBlastGroup()) {
						screenData.put("whom", readyContact.mobileNo);
						screenData.put("blastcontacts", "" + ChatViewController.getChatNames());
					}
					else
						screenData.put("whom", readyContact.isGroup ? AppController.toGroupKey(readyContact.groupId) : readyContact.mobileNo);
					showScreen(ChatHelper.ScreenType.ImagePreview, screenData);
				}
			}
		}
        else if(requestCode == 1105)
        {
            if(resultCode == RESULT_OK)
            {
                List<Uri> mediaList = AppUtils.getSharedUris(data);
				if(mediaList.size() == 0) return;

				// Each video must last more than 0 and at most 31000 ms. Files that cannot be read
				// after optional compression count as invalid.
				int invalidCount = 0;
				for(Uri fileUri : mediaList)
				{
					String path = FileUtils2.getPath(getInstance(), fileUri);
					if(FileUtils2.getMimeType(path, false).contains("video"))
					{
						long duration = FileUtils2.getVideoDuration(path);
						if(duration <= 0L)
						{
							LanguageManager.getLocalized("", "Video duration is lower than limits");
							ToastHelper.showToastWithDuration("Video duration is lower than limits", -1);
							continue;
						}
						if(duration > 31000L)
						{
							LanguageManager.getLocalized("", "Video duration is higher than limits");
							ToastHelper.showToastWithDuration("Video duration is higher than limits", -1);
							continue;
						}
					}

					if(SettingsManager.getInstance().getPrefs().developer.chatImageCompress)
					{
						ChatHelper.MediaItem cropped = new ChatHelper.MediaItem();
						cropped.path = path;
						cropped.thumbPath = FileUtils2.buildMediaFileName(ChatHelper.MessageType.FtImage, path);
						ImageResizer.processImage(cropped);
						path = cropped.thumbPath;
					}

					if(FileUtils2.isReadableFile(path))
					{
						ChatHelper.StatusItem statusItem = MyStatusHelper.createStatusItem(path);
						AppController.getInstance().addFileTransfer(statusItem);
						continue;
					}
					invalidCount++;
				}

				if(invalidCount > 0)
				{
					String message;
					// One file gives "File is not supported". With more files the count is shown,
					// for example two bad files out of three give "2 invalid files ignored".
					if(mediaList.size() == 1)
					{
						message = "File is not supported";
						LanguageManager.getLocalized("", "File is not supported");
					}
					else
					{
						message = LanguageManager.formatString("", "%s invalid files ignored", String.valueOf(invalidCount));
					}
					ToastHelper.showToastWithDuration(message, -1);
				}

				if(AppController.getInstance().getFileTransferCount() != 0)
				{
					HashMap<String, String> screenData = new HashMap<>();
					screenData.put("requestcode", String.valueOf(requestCode));
					showScreen(ChatHelper.ScreenType.ImagePreview, screenData);
				}
            }
        }
		else if(requestCode == 1106)
		{
			if(resultCode == RESULT_OK)
			{
				List<Uri> mediaList = AppUtils.getSharedUris(data);
				if(mediaList.size() == 0) return;

				// Only the first picked file is used.
				String path = FileUtils2.getPath(getInstance(), mediaList.get(0));
			    if(!FileUtils2.isReadableFile(path)) return;

				PermissionHelper.pendingTarget = path;
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// Compression follows the profile-image developer setting. The result goes
						// to the first of the three profile screens that is active, and the path
						// is then cleared.
						if(SettingsManager.getInstance().getPrefs().developer.profileImageCompress)
						{
							ChatHelper.MediaItem cropped = new ChatHelper.MediaItem();
							cropped.path = PermissionHelper.pendingTarget;
							cropped.thumbPath = FileUtils2.buildMediaFileName(ChatHelper.MessageType.None, PermissionHelper.pendingTarget);
							ImageResizer.processImage(cropped);
							PermissionHelper.pendingTarget = cropped.thumbPath;
						}

						if(ProfileActivity.isActive())
						{
							ProfileActivity.getInstance().onImageResult(requestCode, PermissionHelper.pendingTarget);
						}
						else if(BuddyProfileActivity.isActive())
                        {
                            BuddyProfileActivity.getInstance().onImageResult(requestCode, PermissionHelper.pendingTarget);
                        }
						else if(ProfileFullImageFragment.isActive())
                        {
                            ProfileFullImageFragment.getInstance().onImageResult(requestCode, PermissionHelper.pendingTarget);
                        }

						PermissionHelper.pendingTarget = "";
					}
				}, 200);
			}
		}
		else if(requestCode == 1109)
		{
			if(resultCode == RESULT_OK && !TextUtils.isEmpty(PermissionHelper.pendingTarget))
			{
				try
				{
					ExifInterface exif = new ExifInterface(PermissionHelper.pendingTarget);
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
					// ORIENTATION_UNDEFINED is the default returned when no orientation tag exists. Any stored
					// orientation, including normal, rewrites the file in place.
					if (orientation != ExifInterface.ORIENTATION_UNDEFINED)
					{
						ImageUtils.resizeImageFile(PermissionHelper.pendingTarget, PermissionHelper.pendingTarget, -1,-1);
					}

					// After an orientation rewrite the image is optionally compressed, queued and
					// previewed. An exception leaves the pending path as it was.
					if(SettingsManager.getInstance().getPrefs().developer.chatImageCompress)
					{
						ChatHelper.MediaItem cropped = new ChatHelper.MediaItem();
						cropped.path = PermissionHelper.pendingTarget;
						cropped.thumbPath = FileUtils2.buildMediaFileName(ChatHelper.MessageType.FtImage, PermissionHelper.pendingTarget);
						ImageResizer.processImage(cropped);
						PermissionHelper.pendingTarget = cropped.thumbPath;
					}

					ChatHelper.StatusItem statusItem = MyStatusHelper.createStatusItem(PermissionHelper.pendingTarget);
					AppController.getInstance().addFileTransfer(statusItem);
					if(AppController.getInstance().getFileTransferCount() != 0)
					{
						HashMap<String, String> screenData = new HashMap<>();
						screenData.put("requestcode", String.valueOf(requestCode));
						showScreen(ChatHelper.ScreenType.ImagePreview, screenData);
					}
					PermissionHelper.pendingTarget = "";
				}
				catch(Exception ex)
				{//silently ignore
				}
			}
		}
		else if(requestCode == 1200 || requestCode == 1112)
		{
			if(resultCode == RESULT_OK)
			{
				if(data == null) return;
				// Only the tone and greeting settings take picked files.
				switch(ChatHelper.selectedSettingsItem.key)
				{
					case Notifications_MsgNotificationTone:
					case Notifications_GroupNotificationTone:
					case Notifications_CallRingtone:
					case Custom_Notifications_CallRingtone:
					case Custom_Notifications_MsgNotificationTone:
					case CC_VM_GREETING_CUSTOM:
					{
						isCallActive = true;
						List<Uri> mediaList = AppUtils.getSharedUris(data);
						// With no shared files the ringtone picker's chosen URI is used; a missing
						// or empty one ends here.
						if(mediaList.size() == 0)
						{
							Uri uri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
							if(uri == null
							   || TextUtils.isEmpty(uri.toString())) return;
							mediaList.add(uri);
						}

						if(SettingsFragment.getInstance() != null)
							SettingsFragment.getInstance().onFilesPicked(mediaList, requestCode);
					}
					break;

					default:
						break;
				}
			}
		}
		else super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Every Back goes through navigateBack, which decides per screen.
	 */
	@Override
	public void onBackPressed()
	{
		navigateBack(LOG_TAG);
	}

	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.cmTabTvRecent:
			case R.id.cmTabTvChats:
			case R.id.cmTabTvConference:
			case R.id.cmTabTvContacts:
				// ignore repeated taps on a tab within two seconds
				String time = (String) view.getTag(R.id.cmTabTvConference);
				long currentTime = System.currentTimeMillis();
				if((currentTime - StringUtils.toLong(time, -1L)) < 2000L) return;
				view.setTag(R.id.cmTabTvConference, "" + currentTime);
				break;
		}
		
		switch (view.getId())
		{
			case R.id.abmIvIcon:
			case R.id.abmTvChar:
				// The avatar opens the contact popup only for a one-to-one contact that is not
				// special or a blast group.
				if(chatData != null && !chatData.isGroup && !chatData.isSpecial && !chatData.isBlastGroup()) startChatSession(getInstance(), chatData, chatData.mobileNo);
            break;

			case R.id.abmLlTitle:
			    // switch on the screen's position in ScreenType
			    switch (currentScreen.ordinal())
                {
                    case 10:
                    {
                    	if(chatData == null || (!chatData.isGroup && !chatData.isSpecial))
						{
							showScreen(ChatHelper.ScreenType.BuddyProfile, chatData);
						}
                        else return;
                    }
                    break;

                    case 2:
                    case 3:
                    case 4:
                    case 6:
                    case 8:
                    case 12:
                    {
                        if(isMainScreen(currentScreen))
                        {
							showScreen(ChatHelper.ScreenType.Profile);
                        }
                    }
                    break;
                }

			break;

			case R.id.abmIvBack:
				onBackPressed();
				break;

			case R.id.cmTabTvRecent:
				if(!CallsFragment2.isActive()) showScreen(ChatHelper.ScreenType.Calls);
				break;

			case R.id.cmTabTvChats:
				// Tapping the current Chats or Contacts tab refreshes it instead of rebuilding it.
				if(ChatsFragment.isActive()) ChatsFragment.getInstance().scheduleRefresh(LOG_TAG + "TabOnClick", true, false);
				else showScreen(ChatHelper.ScreenType.Chats);
				break;

			case R.id.cmTabTvContacts:
				if(ContactsFragment.isActive()) ContactsFragment.onTabReselected();
				else showScreen(ChatHelper.ScreenType.Contacts);
				break;

			case R.id.cmTabTvConference:
				showScreen(ChatHelper.ScreenType.Conferences);
				break;

			case R.id.cmIvAppInfoClose:
				appInfoBanner.setVisibility(View.GONE);
				appInfoText.setText("");
				break;

			case R.id.cmIvNoNetworkMsgHide:
				noNetworkView.setVisibility(View.GONE);
				noNetworkMessage.setText("");
				break;

			case R.id.abmFabVoiceMail:
				showScreen(ChatHelper.ScreenType.VisualVoiceMail);
				break;

			case R.id.abmFabDialer:
				getInstance().showScreen(ChatHelper.ScreenType.Dialer);
				break;

			case R.id.abmFabAdd:
				// The menu state is read from the chat button's visibility, so animateFabs closes
				// a showing menu and opens a hidden one.
				fabMenuOpen = (chatFab.getVisibility() == View.VISIBLE);
				animateFabs(fabMenuOpen);
				break;

			case R.id.abmFabAudio:
				ContactsPickerFragment.openPicker(ContactsPickerFragment.PickerType.FabAction, null, null, "audio call", null);
				break;

			case R.id.abmFabVideo:
				ContactsPickerFragment.openPicker(ContactsPickerFragment.PickerType.FabAction, null, null, "video call", null);
				break;

			case R.id.abmFabChat:
				ContactsPickerFragment.openPicker(ContactsPickerFragment.PickerType.FabAction, null, null, "chat", null);
				break;

			default:
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
    {
		super.onConfigurationChanged(newConfig);
		// Only the first active screen in this order gets the change. The video overlay is always
		// remeasured.
		if(ChatViewController.isChatActive()) ChatViewController.getInstance().onConfigurationChanged(newConfig);
        else if(CreateMeetingFragment.isFragmentVisible()) CreateMeetingFragment.getInstance().onConfigurationChanged(newConfig);
        else if(DoNotDisturbFragment.isFragmentActive()) DoNotDisturbFragment.getInstance().onConfigurationChanged(newConfig);
        else if(WhiteboardFragment.isInstanceActive()) WhiteboardFragment.getInstance().onConfigurationChanged(newConfig);
        else if(MediaViewerFragment.isActive()) MediaViewerFragment.getInstance().onConfigurationChanged(newConfig);

		VideoOverlay.measureContainer();
	}

    private RelativeLayout noNetworkLayout, avatarLayout, appInfoBanner;


    /**
     * Sets the activity up for a fresh process or a new task. A second launch from the launcher,
     * or a launch after an exit request, ends at once. Otherwise the static instance is set,
     * helpers are initialised in order, views are bound and coloured, and listeners are attached.
     * Finally the launch intent is read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean root = isTaskRoot();
        String action = intent.getAction();
        lastAction = "onCreate";

        // Push messages in the launch intent go to the SDK first when it already exists.
        if(Moca.instance() != null)
            Moca.instance().handleFcmMessages(intent,null,false);

        // Launched again from the launcher while a task already exists
        if (!root && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && action != null && action.equals(Intent.ACTION_MAIN))
        {
            finish();
            return;
        }

        // After exitApp in the same process, the new activity exits again.
        if (callState == ChatHelper.ActivityState.EXIT)
        {
            exitRequested = true;
            reloadContent();
            return;
        }
        setCurrentInstance(this);

        setAppName(getResources().getString(R.string.app_name), true);
        PermissionHelper.setActivity(this);
        // The result is kept in isForeground; onRequestPermissionsResult treats true as a one-time
        // flag.
        isForeground = PermissionHelper.requestAllPermissions();

        // Preferences are set up before theme, settings and the rest, since those read them.
        AppPrefs.initPrefs(this);
        lastScreenTitle = AppPrefs.getStringScoped("LAST_LOGGED_IN_USER",
                accountInfo.mobileNo,false);
        ThemeManager.initTheme(this);
        FirebaseApp.initializeApp(this);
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
        // The system may return no TelephonyManager. In that case callStateListener stays null and no
        // call-state listener is registered.
        telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null)
        {
            callStateListener = new CallStateListener();
            telephony.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            CallStateListener.setCallState(telephony.getCallState());
        }
        // "initial" saves the current audio mode and restores it 500 ms later.
        setAudioMode("initial");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        setContentView(R.layout.app_bar_main);
        window = getWindow();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        returnToCallHolder = findViewById(R.id.cmLlReturnToCallHolder);
        RelativeLayout bannerHolder1 = (RelativeLayout) findViewById(R.id.cmRlActiveSessionHolder);

        bottomBar = findViewById(R.id.cmTabLlTabs);
        bottomBar.setVisibility(View.GONE);

        conferenceTab = findViewById(R.id.cmTabTvConference);
        // The recent tab's view is kept under two names; setting text on either changes the same
        // view.
        nameText = findViewById(R.id.cmTabTvRecent);
        recentTab = nameText;
        contactsTab = findViewById(R.id.cmTabTvContacts);
        tabDot = findViewById(R.id.cmTabIvDot);
        chatsTab = findViewById(R.id.cmTabTvChats);
        tabDot.setVisibility(View.GONE);
        contentFrame = findViewById(R.id.fragment_container);

        RelativeLayout floatingHolder = (RelativeLayout) findViewById(R.id.cmRlSingleActiveSession);
        // The video overlay gets the floating holder and the container to size against.
        VideoOverlay.bindViews(floatingHolder, contentFrame);

        ActiveSessionBanner.attach(returnToCallHolder, bannerHolder1);

        RelativeLayout rootLayout = findViewById(R.id.cmRlRootView);
        avatarLayout = findViewById(R.id.abmRlImage);
        backIcon = findViewById(R.id.abmIvBack);
        avatarIcon = findViewById(R.id.abmIvIcon);
        initialsText = findViewById(R.id.abmTvChar);
        presenceDot = findViewById(R.id.abmVBuddyPresence);
        blockedIcon = findViewById(R.id.abmIvBlocked);
        titleLayout = findViewById(R.id.abmLlTitle);
        actionBarTitle = findViewById(R.id.abmTvTitle);
        actionBarSubtitle = findViewById(R.id.abmTvSubTitle);
        backgroundIcon = findViewById(R.id.app_bg_icon);
        backgroundIcon.setVisibility(View.GONE);
        chatFab = findViewById(R.id.abmFabChat);
        audioFab = findViewById(R.id.abmFabAudio);
        videoFab = findViewById(R.id.abmFabVideo);
        dialerFab = findViewById(R.id.abmFabDialer);
        voiceMailFab = findViewById(R.id.abmFabVoiceMail);
        fabAdd = findViewById(R.id.abmFabAdd);

        fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_open);
        fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_close);
        rotateClockwiseAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_rotate_clockwise);
        rotateAnticlockwiseAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_rotate_anticlockwise);

        noNetworkLayout = findViewById(R.id.cmRlNoNetworkMsg);
        noNetworkView = noNetworkLayout;
        noNetworkMessage = findViewById(R.id.cmTvNoNetworkMsg);
        noNetworkHideIcon = findViewById(R.id.cmIvNoNetworkMsgHide);
        appInfoBanner = findViewById(R.id.cmRlFooter);
        appInfoCloseIcon = findViewById(R.id.cmIvAppInfoClose);
        appInfoText = findViewById(R.id.cmTvAppInfo);
        appInfoBanner.setVisibility(View.GONE);

        actionBarSubtitle.setText("");
        actionBarSubtitle.setVisibility(View.GONE);
        actionBarTitle.setSingleLine();
        actionBarSubtitle.setSingleLine();

        titleLayout.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        avatarIcon.setOnClickListener(this);
        initialsText.setOnClickListener(this);
        appInfoCloseIcon.setOnClickListener(this);
        noNetworkHideIcon.setOnClickListener(this);

        conferenceTab.setOnClickListener(this);
        nameText.setOnClickListener(this);
        contactsTab.setOnClickListener(this);
        chatsTab.setOnClickListener(this);

        conferenceTab.setText( LanguageManager.getLocalized("D92", "Conference"));
        nameText.setText( LanguageManager.getLocalized("V178", "Recent"));
        contactsTab.setText( LanguageManager.getLocalized("D70", "Contacts"));
        chatsTab.setText( LanguageManager.getLocalized("D71", "Chats"));
        noNetworkLayout.setVisibility(View.GONE);
        noNetworkMessage.setText("");
        footerIndicator = findViewById(R.id.cmVFooterIndicator);
        appVersionText = (TextView) findViewById(R.id.cmTvAppVersion);
        // The palette is filled before applyColors reads it.
        applyThemeColors();
        applyColors();
        syncProfileCompany();
        updateConnectionStatus("onCreate-Init", ChatHelper.PresenceLevel.None, false);
        chatFab.setOnClickListener(this);
        audioFab.setOnClickListener(this);
        videoFab.setOnClickListener(this);
        dialerFab.setOnClickListener(this);
        voiceMailFab.setOnClickListener(this);
        fabAdd.setOnClickListener(this);
        // The add button starts hidden; updateBottomBar shows it on the main tabs.
        setFabVisible(fabAdd, View.GONE);
        applyThemeColors();
        // Background mode starts from the user setting and is read on Back from Chats.
        setSizeFlag(SettingsManager.getInstance().getPrefs().general.backgroundMode);
        AppController.hasShareIntent(intent);
        // Notification extras are read after the views exist; handleInitEvent uses them once the
        // SDK is ready.
        handleFcmIntent();
        // A failure to start the notification service is ignored.
        try
        {
            startService(new Intent(MainActivity.this, NotificationHandleService.class));
        } catch (Exception e) {}
    }

    /**
     * Inflates the menu and fits the search view with two arrow buttons for in-chat search. The
     * query text field is reached by fixed child positions inside the SearchView. Any exception on
     * the way is caught, and the listeners after that point are then not set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        try
        {
            SearchManager mngr = (SearchManager) getSystemService(SEARCH_SERVICE);
            MenuItem searchItem = menu.findItem(R.id.action_search);
            // The search icon is tinted with the active tab colour.
            Drawable searchIcon = ImageUtils.getTintedDrawable(R.drawable.ic_search, Color.WHITE, getTabColor(true));
            menu.findItem(R.id.action_search).setIcon(searchIcon).setVisible(true).setTitle(LanguageManager.getLocalized("D306", "Search"));
            searchView = (SearchView) searchItem.getActionView();
            // The arrow buttons are two thirds of the toolbar height, measured when the menu is
            // built.
            RelativeLayout.LayoutParams buttonParams =
                    new RelativeLayout.LayoutParams(toolbar.getHeight() * 2/3, toolbar.getHeight() * 2/3);
            Button searchDownButton = new Button(this);
            searchDownButton.setBackgroundResource(R.drawable.ic_down_arrow_white);
            Button searchUpButton = new Button(this);
            searchUpButton.setBackgroundResource(R.drawable.ic_up_arrow_white);
            // Query text field nested inside the SearchView's own layout
            LinearLayout searchLayout = (LinearLayout) searchView.getChildAt(0);
            LinearLayout editFrame = (LinearLayout) searchLayout.getChildAt(2);
            LinearLayout searchPlate = (LinearLayout) editFrame.getChildAt(1);
            AutoCompleteTextView autoComplete = (SearchView.SearchAutoComplete) searchPlate.getChildAt(0);
            autoComplete.setHintTextColor(Color.GRAY);
            autoComplete.setTextColor(getMainTextColor());
            ((LinearLayout) searchView.getChildAt(0)).addView(searchUpButton, buttonParams);
            ((LinearLayout) searchView.getChildAt(0)).addView(searchDownButton, buttonParams);
            ((LinearLayout) searchView.getChildAt(0)).setGravity(Gravity.BOTTOM);

            // The down arrow repeats the forward search like the search button. The up arrow
            // searches backward.
            searchView.setOnSearchClickListener(this::onSearchIconClick);
            searchDownButton.setOnClickListener(this::onSearchIconClick);
            searchUpButton.setOnClickListener(this::onCloseSearchClick);
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
            {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem)
                {
                    // The arrows appear only when search opens on the chat screen.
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
                        // Queries are lower-cased and sent on every change, not only on submit.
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
        return true;
    }

    /**
     * Handles a menu tap. The screen used is initialScreen if the current fragment says it is
     * selected for it, else currentScreen. A few screens hand the item to their fragment first,
     * then the shared items are handled here. The current fragment must be a BaseFragment.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        ChatHelper.ScreenType state = ((BaseFragment) currentFragment).isSelected(initialScreen) ?
                initialScreen : currentScreen;
        // Let the fragment of the current screen handle the item first
        switch (state)
        {
            case NewChat:
                if (NewChatFragment.isNewChatVisible())
                    return NewChatFragment.getInstance().onOptionsItemSelected(item);
                break;

            case GeoMapView:
            case ContactMap:
                return GeoMapFragment.isMapActive() ?
                        GeoMapFragment.getInstance().onOptionsItemSelected(item) :
                        super.onOptionsItemSelected(item);

            case AddToChat:
                if (ContactsPickerFragment.isPickerShowing())
                    ContactsPickerFragment.getInstance().onOptionsItemSelected(item);
                return super.onOptionsItemSelected(item);

            case NewStatus:
                if (NewStatusFragment.getInstance() != null)
                    return NewStatusFragment.getInstance().onOptionsItemSelected(item);
                break;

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
                if (CallManager.isFragmentActive())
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
        // Items handled here return true; unknown items go to the default handling.
        switch (item.getItemId())
        {
            case R.id.action_settings:
                showScreen(ChatHelper.ScreenType.Settings);
                break;

            case R.id.action_gallery:
                showScreen(ChatHelper.ScreenType.ProfileGallery);
                break;

            case android.R.id.home:
                break;

            case R.id.action_add_predefine_text:
                if (PredefinedFragment.isPredefinedVisible())
                    PredefinedFragment.getInstance().onOptionsItemSelected(item);
                break;

            case R.id.action_edit:
                if (state == ChatHelper.ScreenType.Contacts)
                    ContactsFragment.getInstance().toggleDragMode(item);
                else if (state == ChatHelper.ScreenType.Input)
                    InputFragment.getInstance().onOptionsItemSelected(item);
                break;

            // Flips background mode, which decides whether Back from Chats exits.
            case R.id.action_bg_mode:
                setSizeFlag(!isMenuReady);
                break;

            case R.id.action_registered_numbers:
                if (RegistrationFragment.isActive())
                    RegistrationFragment.getInstance().onOptionsItemSelected(item);
                else if (ContactsFragment.isContactsVisible())
                    ContactsFragment.getInstance().showLoginAsDialog();
                break;

            // On Contacts this item, titled "Add personal contact" in onPrepareOptionsMenu, opens
            // the personal contact form.
            case R.id.action_wb_sessions:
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

                    // On Settings, delete-all asks before deleting the account; showAlertDialog
                    // does the rest.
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

            // A new registration deactivates the SDK before the registration screen.
            case R.id.action_new_registration:
                deactivateMoca();
                showScreen(ChatHelper.ScreenType.Registration, null);
                break;

            case R.id.action_status:
                showScreen(ChatHelper.ScreenType.Status);
                break;

            // On Chats and Calls this item is titled "Recordings" and opens recordings. Elsewhere
            // it syncs everything.
            case R.id.action_sync_contacts:
                if (currentScreen == ChatHelper.ScreenType.Chats || currentScreen == ChatHelper.ScreenType.Calls)
                    showScreen(ChatHelper.ScreenType.Recordings);
                else
                {
                    MOCA_STATUS_CODE status = Moca.instance().synchronizeAll(true);
                    if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    {
                        ToastHelper.showToastWithDuration(LanguageManager.getLocalized( "W106" , "Try again later"), -1);
                    }
                }
                break;
            case R.id.action_invite_a_friend:
                AppUtils.inviteFriends();
                break;
            // Refreshes call logs only while the calls list is active.
            case R.id.action_schedule_meeting_refresh:
                if (CallsFragment2.isActive())
                {
                    MOCA_STATUS_CODE status =
                            Moca.instance().getCallLogs();
                    if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    {
                        ToastHelper.showToastWithDuration(LanguageManager.getLocalized( "W107" , "Unable to process. Try again later"), -1);
                    }
                }
                break;

            case R.id.action_map:
                if (accountInfo.locationServicesOn) {
                    showScreen(ChatHelper.ScreenType.ContactMap);
                } else {
                    ToastHelper.showToastWithDuration("Location feature is not enabled. Please check with your administrator", -1);
                }
                break;
            case R.id.action_meetings_list:
                showScreen(ChatHelper.ScreenType.Meetings);
                break;
            case R.id.action_server_notifications:
                showScreen(ChatHelper.ScreenType.ServerNotification);
                break;
            // The status privacy item is consumed with no action.
            case R.id.action_mystatus_privacy: {
                return true;
            }
            case R.id.action_starredMessages:
                // A unique reference tags the starred-message search; only a failed request is
                // reported here.
                String ref =  "starmsg" + System.currentTimeMillis();
                MOCA_STATUS_CODE status = Moca.instance().searchPaginationData(ref,
                        -1,-1,"allstarmsg", "all",null);
                if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                {
                    ToastHelper.showToastWithDuration(LanguageManager.getLocalized("W107", "Unable to process. Try again later"), -1);
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replacing the intent makes later getIntent calls, such as in onStart, see this one.
        setIntent(intent);
        // A share intent marks a pick in progress, so refreshCallState leaves the screen alone.
        isCallActive = AppController.hasShareIntent(intent);
        AppController.processPendingShare();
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
        // The recents seen time is stored before the process ends, so missed calls up to now are
        // not counted again.
        AppPrefs.putGlobalString("LAST_RECENT_SEEN_TIME", "" + System.currentTimeMillis());
        // Killing its own process ends all static state, so the next launch starts clean.
        Process.killProcess(appPid);
    }

    /**
     * Volume down silences a playing tone instead of changing the volume; with nothing playing the
     * key works as usual.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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

    /**
     * Volume up does the same on key release.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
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

    /**
     * Closes everything shown over the screen and restores the audio mode. The registration
     * receiver is removed and isLoading reset, so onResume registers it again.
     */
    @Override
    protected void onPause() {
        lastAction = "onPause";
        AppController.clearPendingIntent();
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
        AppController.getInstance().dismissDialog();
        dismissDialog();
        AppUtils.dismissDialog();
        // Restores the audio mode saved in onCreate.
        setAudioMode("revert");
        super.onPause();
    }
    private TextView subtitleView;
    private ImageView avatarIcon;
    private Runnable delayedTask;

        /**
         * Hides every listed item, then shows the ones that fit the selected tab or current
         * screen. Several screens let their fragment adjust the menu. With no fragment it returns
         * false.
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

            refreshProgressItem = optionsMenu.findItem(R.id.action_refresh_progress);
            ScreenType activeScreen = initialScreen;

            // The tab is used when the fragment says it is selected for it, else the current
            // screen.
            if (!((BaseFragment) currentFragment).isSelected(activeScreen)) {
                activeScreen = currentScreen;
            }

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

                    // The add item takes a tab-specific icon but stays hidden.
                    addItem.setVisible(false);

                    MenuItem statusItem = menu.findItem(R.id.action_status).setVisible(true);
                    LanguageManager.getLocalized("D4", "Status");
                    statusItem.setTitle("Status");

                    MenuItem privacyItem = menu.findItem(R.id.action_mystatus_privacy).setVisible(false);
                    LanguageManager.getLocalized("V39", "Privacy");
                    privacyItem.setTitle("Privacy");

                    MenuItem settingsItem = menu.findItem(R.id.action_settings).setVisible(true);
                    LanguageManager.getLocalized("D6", "Settings");
                    settingsItem.setTitle("Settings");

                    MenuItem mapItem = menu.findItem(R.id.action_map).setVisible(true);
                    LanguageManager.getLocalized("V179", "Map");
                    mapItem.setTitle("Map");

                    menu.findItem(R.id.action_subscribe).setVisible(false);

                    MenuItem galleryItem = menu.findItem(R.id.action_gallery).setVisible(true);
                    LanguageManager.getLocalized("D7", "Gallery");
                    galleryItem.setTitle("Gallery");

                    menu.findItem(R.id.action_server_notifications).setVisible(true);

                    {
                        int meetingCount = AppController.getInstance().getMeetingCount();
                        int unseenMeetingCount = AppController.getInstance().countUnseenMeetings();

                        String title = "Meetings List";
                        LanguageManager.getLocalized("D7", "Meetings List");
                        if (meetingCount != 0) {
                            title = "Meetings List (" + meetingCount + ")";
                        }

                        // The meetings item shows the total in brackets and a trailing "*" when
                        // some are unseen, for example "Meetings List (3)*".
                        title = unseenMeetingCount == 0 ? title : title + "*";

                        menu.findItem(R.id.action_meetings_list)
                                .setVisible(true)
                                .setTitle(title);
                    }

                    // Only the Contacts tab shows the add-personal-contact item.
                    boolean showWhiteboardOption = activeScreen == ScreenType.Contacts;

                    MenuItem personalContactItem = menu.findItem(R.id.action_wb_sessions)
                            .setVisible(showWhiteboardOption);
                    LanguageManager.getLocalized("", "Add personal contact");
                    personalContactItem.setTitle("Add personal contact");
                    break;
            }

            switch (activeScreen) {

                case Chats: {
                    MenuItem starredItem = menu.findItem(R.id.action_starredMessages).setVisible(true);
                    LanguageManager.getLocalized("D36", "Starred messages");
                    starredItem.setTitle("Starred messages");
                    // The sync item, retitled "Recordings", shows while the account is registered
                    // or registering.
                    MenuItem recordingsItem = menu.findItem(R.id.action_sync_contacts)
                            .setVisible(accountInfo.isRegistered || accountInfo.registering);
                    LanguageManager.getLocalized("", "Recordings");
                    recordingsItem.setTitle("Recordings");
                    break;
                }

                case Contacts: {
                    // On Contacts the sync item is hidden and only retitled.
                    MenuItem syncItem = menu.findItem(R.id.action_sync_contacts).setVisible(false);
                    String refreshTitle = activeScreen == ScreenType.Contacts ? "Refresh" : "Contacts Refresh";
                    LanguageManager.getLocalized("D3", refreshTitle);
                    syncItem.setTitle(refreshTitle);
                    menu.findItem(R.id.action_edit).setVisible(false);
                    break;
                }

                case Calls: {
                    MenuItem clearItem = menu.findItem(R.id.action_clear_callLogs);
                    LanguageManager.getLocalized("D41", "Clear call logs");
                    clearItem.setTitle("Clear call logs");

                    menu.findItem(R.id.action_clear_callLogs).setVisible(false);

                    Drawable refreshIcon = ImageUtils.getTintedDrawable(R.drawable.wb_refresh_black_24dp, -1, getTabColor(true));

                    // The call-log refresh item gets its tinted icon but stays hidden.
                    MenuItem refreshItem = menu.findItem(R.id.action_schedule_meeting_refresh)
                            .setVisible(false)
                            .setIcon(refreshIcon);
                    LanguageManager.getLocalized("", "Refresh call logs");
                    refreshItem.setTitle("Refresh call logs");

                    MenuItem recordingsItem = menu.findItem(R.id.action_sync_contacts)
                            .setVisible(accountInfo.isRegistered || accountInfo.registering);
                    LanguageManager.getLocalized("", "Recordings");
                    recordingsItem.setTitle("Recordings");
                    break;
                }

                case ChatView:
                    menu.findItem(R.id.action_delete_all).setVisible(true);
                    break;

                case ContactEdit:
                    if (ContactEditFragment.getInstance() != null) {
                        ContactEditFragment.getInstance().onPrepareOptionsMenu(menu);
                    }
                    break;

                case ConfPartyList:
                    if (ConferencePartyListFragment.getInstance() != null) {
                        ConferencePartyListFragment.getInstance().onPrepareOptionsMenu(menu);
                    }
                    break;

                case ContactsPicker:
                    if (ContactsPickerFragment.getInstance() != null) {
                        menu.findItem(R.id.action_search).setVisible(true);
                    }
                    break;

                case Input:
                    if (InputFragment.getInstance() != null) {
                        InputFragment.getInstance().onPrepareOptionsMenu(menu);
                    }
                    break;

                case Registration:
                    if (RegistrationFragment.getInstance() != null) {
                        RegistrationFragment.getInstance().onPrepareOptionsMenu(menu);
                    }
                    break;

                case ActiveSessions:
                    if (ActiveSessionsFragment.getInstance() != null) {
                        ActiveSessionsFragment.getInstance().onPrepareOptionsMenu(menu);
                    }
                    break;

                case ClubbedImages:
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

                case Settings:
                    if (SettingsFragment.isSettingsVisible()) {
                        SettingsItem topSetting = SettingsFragment.getInstance().getTopSetting();
                        if (topSetting != null) {
                            SettingsKey key = topSetting.key;
                            if (key == SettingsKey.Notifications || key == SettingsKey.Custom_Notifications) {
                                menu.findItem(R.id.action_reset_notification_settings).setVisible(true);
                            }
                        }

                        // On the call forward page the meeting-create item becomes a tick "Update"
                        // button.
                        if (topSetting != null && topSetting.key == SettingsKey.CC_CallForward) {
                            Drawable icon = ImageUtils.getTintedDrawable(R.drawable.tick_single, -1, getTabColor(true));
                            MenuItem updateItem = menu.findItem(R.id.action_schedule_meeting_create)
                                    .setVisible(true);
                            LanguageManager.getLocalized("", "Update");
                            updateItem.setTitle("Update").setIcon(icon);
                        }
                    }
                    break;

                case CreateMeeting:
                    if (CreateMeetingFragment.getInstance() != null) {
                        CreateMeetingFragment.getInstance().onPrepareOptionsMenu(menu);
                    }
                    break;

                case PredefinedText:
                    menu.findItem(R.id.action_add_predefine_text).setVisible(true);
                    break;

                case MyName:
                    if (PhoneListFragment.isActive()) {
                        PhoneListFragment.getInstance().onPrepareOptionsMenu(menu);
                    }
                    break;

                case GeoMapView:
                    if (GeoMapFragment.isActive()) {
                        // MenuItem.SHOW_AS_ACTION_ALWAYS keeps Share in the action bar rather than
                        // the overflow.
                        menu.findItem(R.id.action_share).setVisible(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                    break;

                case ScreenShare:
                    if (ScreenShareFragment.getInstance() != null) {
                        ScreenShareFragment.getInstance().onPrepareOptionsMenu(menu);
                    }
                    break;

                case Recordings:
                    if (RecordingsFragment.getInstance() != null) {
                        RecordingsFragment.getInstance().onPrepareOptionsMenu(menu);
                    }
                    break;

                case ProfileFullImage:
                    if (ProfileFullImageFragment.getInstance() != null) {
                        ProfileFullImageFragment.getInstance().onPrepareOptionsMenu(menu);
                    }
                    break;

                case DocShare:
                    if (DocShareFragment.getActiveFragment() != null) {
                        DocShareFragment.getActiveFragment().onPrepareOptionsMenu(menu);
                    }
                    break;

                case Whiteboard:
                    if (com.pelvino.triton.whiteboard.WhiteboardFragment.getInstance() != null) {
                        com.pelvino.triton.whiteboard.WhiteboardFragment.getInstance().onPrepareOptionsMenu(menu);
                    }
                    break;

                default:
                    break;
            }

            // The base class runs last, after all visibility changes.
            super.onPrepareOptionsMenu(menu);
            return true;
        }


        /**
         * Syncs contacts when contacts permission is granted. A pending storage-permission failure
         * from a push call shows a toast once. The result is then passed on to PermissionHelper
         * and the base class. Any exception is dropped.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            try {
                if (permissions != null) {
                    for (int i = 0; i < permissions.length; i++) {
                        if (permissions[i].equals(Permission.READ_CONTACTS.getPermissionName())) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                NativeContactsHelper.syncContacts(true);
                            }
                        }
                    }

                    // isForeground holds the request result from onCreate and is cleared on the
                    // first answer.
                    if (isForeground) {
                        isForeground = false;

                        if (MyFirebaseMessagingService.suppressNotifications) {
                            MyFirebaseMessagingService.suppressNotifications = false;

                            handler.postDelayed(() -> {
                                LanguageManager.getLocalized("", "Unable to process call. Storage permission not available");
                                ToastHelper.showToastWithDuration("Unable to process call. Storage permission not available", -1);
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

        /**
         * Refreshes the launcher badge, hands the SDK this activity as its context and registers
         * the registration receiver again.
         */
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
         * Because super is not called, the framework saves no view or fragment state. A recreated
         * activity starts from the static fields instead.
         */
        @SuppressLint("MissingSuperCall")
        @Override
        protected void onSaveInstanceState(Bundle savedInstanceState) {
            // Intentionally empty
        }

        /**
         * Brings the app up each time it becomes visible. It handles widget, shortcut and link
         * launches, then either starts and signs in the SDK or, if it is already running, returns
         * to an active call a second later.
         */
        @Override
        public void onStart() {
            super.onStart();

            // An exit request from onCreate or exitApp ends here before any SDK work.
            if (exitRequested) {
                finish();
                return;
            }

            // Without a notification type in the intent, a profile that was showing is reopened.
            if (TextUtils.isEmpty(getIntent().getStringExtra("NTY_STYPE"))) {
                if (currentScreen == ScreenType.BuddyProfile) {
                    if (screenStack.size() != 0) {
                        openBuddyProfile(screenStack.get(screenStack.size() - 1).second);
                    }
                } else if (currentScreen == ScreenType.Profile) {
                    startActivity(new Intent(this, ProfileActivity.class));
                }
            }

            lastAction = "onStart";
            ToastHelper.init(this);

            String contactId = getIntent().getStringExtra("CONTACT_ID");
            Contact selectedContact = null;
            ArrayList<Contact> contacts;

            // A widget id or a contact id picks the shortcut contact, and a widget action on it
            // becomes a pending action. The action is then cleared so it runs once.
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
                isCallActive = AppController.setPendingAction(widgetAction, selectedContact);
                getIntent().putExtra("WIDGET_ACTION", "");
            }

            if (getIntent().getData() != null
                    || getIntent().getStringExtra("customAppUri") != null
                    || getIntent().getStringExtra("SM_ID") != null) {
                handleDeepLink(getIntent());
            }

            // Becoming visible clears every notification this app posted.
            callState = ActivityState.ACTIVE;
            cancelAllNotifications();

            // The SDK is started when it never initialised successfully or when registration is
            // showing.
            if (iconTint <= 0 || currentScreen == ScreenType.Registration) {
                long firstLoginTime = AppPrefs.getFirstLoginTime();
                startMocaSession();

                // A registration still pending goes back to registration with the user already
                // entered.
                if (Moca.instance() != null
                        && Moca.instance().getMocaState() == MOCA_STATE.MOCA_STATE_REGISTER_PENDING) {
                    backgroundIcon.setVisibility(View.GONE);
                    showScreen(ScreenType.Registration, RegistrationFragment.pendingUser);
                    scheduleDelayedSync();
                    return;
                }

                // firstLoginTime -1 means no earlier login, which leads to registration. An
                // earlier login initialises the SDK.
                if (firstLoginTime != -1 && iconTint != 1) {
                    initMocaClient(true, false);

                    if (!AppPrefs.isGuestLogin()) {
                        UserSettings prefs = SettingsManager.getInstance().getPrefs();
                        boolean hasSettings = false;

                        if (prefs != null && prefs.callForward.enabled) {
                            hasSettings = true;
                        }

                        // A non-guest with call forwarding on, and AppUtils.isEnabled true, is
                        // asked for credentials first.
                        if (AppUtils.isEnabled(MainActivity.getInstance()) && hasSettings) {
                            AppUtils.showCredentialPrompt(getInstance());
                            return;
                        }
                        handleInitEvent(LOG_TAG + "->onStart");
                        return;
                    } else {
                        getInstance().showScreen(ScreenType.Registration);
                    }
                } else {
                    backgroundIcon.setVisibility(View.GONE);
                    showScreen(ScreenType.Registration, RegistrationFragment.pendingUser);
                }

                scheduleDelayedSync();
            } else {
                // With the SDK already up, the call screen is checked a second later.
                handler.postDelayed(() -> refreshCallState(), 1000);
            }
        }

        @Override
        protected void onStop() {
            lastAction = "onStop";
            // The call notification is rebuilt 500 ms later, after the app has left the screen.
            handler.postDelayed(delayedStopRunnable, 500);
            BadgeCounter.setCount(this, AppController.getInstance().getTotalUnreadCount());
            dismissPicInPip();
            super.onStop();
        }

        /**
         * Contact intents with a MIME type are handled two seconds later.
         */
        public void handleDelayedIntent() {
            if (getIntent() != null && getIntent().getType() != null) {
                handler.postDelayed(this::handleNativeIntent, 2000);
            }
        }

        /**
         * Main tabs show the app name in bold with no subtitle, except the "Archived chats" title.
         * Other screens show the given title and subtitle.
         */
        public void showTitle(String title, String subtitle) {
            if (isMainScreen(currentScreen)) {
                if (!TextUtils.isEmpty(subtitle) && subtitle.length() == 0) {
                }

                LanguageManager.getLocalized("", "Archived chats");
                boolean isArchived = title.equals("Archived chats");

                if (isArchived) {
                    actionBarTitle.setText(title);
                    actionBarTitle.setTypeface(null, Typeface.NORMAL);
                    actionBarSubtitle.setVisibility(View.GONE);
                } else {
                    actionBarTitle.setText(getAppName());
                    actionBarTitle.setTypeface(null, Typeface.BOLD);
                    actionBarSubtitle.setVisibility(View.GONE);
                }
            } else {
                actionBarTitle.setText(title);
                actionBarTitle.setTypeface(null, Typeface.NORMAL);
                setSubtitle(subtitle);
            }
        }

        public void openPictureInPicture(String filePath) {
            HashMap<String, String> screenData = new HashMap<>();
            screenData.put("path", filePath);
            getInstance().showScreen(ScreenType.PicInPic, screenData);
        }

        /**
         * Shows the title, removes the home and back icons, and with hideViews also hides all
         * avatar views.
         */
        public void applyTitleAndHide(boolean hideViews, String title, String subtitle) {
            showTitle(title, subtitle);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(false);
            }

            backIcon.setVisibility(View.GONE);

            if (hideViews) {
                avatarLayout.setVisibility(View.GONE);
                avatarIcon.setVisibility(View.GONE);
                initialsText.setVisibility(View.GONE);
                presenceDot.setVisibility(View.GONE);
                blockedIcon.setVisibility(View.GONE);
            }
        }

        /**
         * The call view always hides the action bar.
         */
        public void setActionBarVisible(boolean visible) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar == null) {
                return;
            }

            if (currentScreen == ScreenType.CallView || !visible) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }

        /**
         * Sets background mode, read by navigateBack when leaving Chats.
         */
        public void setSizeFlag(boolean flag) {
            isMenuReady = flag;
        }

        /**
         * Records a connection step and sets the footer bar's width as a percentage of the screen.
         * The steps seen so far add up to the percentage. For example Connected, UserActive and
         * ReceivedTurn1 give 25 + 25 + 10 = 60, so 648 px on a 1080 px screen.
         */
        public void updateConnectionStatus(String message, PresenceLevel level, boolean showProgress) {
            // While the user is active, ReceivedTurn2 and its failure are ignored.
            if (accountInfo.presenceLevel == PresenceLevel.UserActive) {
                switch (level) {
                    case ReceivedTurn2Fail:
                    case ReceivedTurn2:
                        return;
                    default:
                        break;
                }
            } else {
                // Otherwise Connected starts a new set. NotConnected also starts a new set but
                // keeps any UserInActive message.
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

            connectionEvents.put(level, message);

            switch (level) {
                case Connected:
                    break;
                case NotConnected:
                    break;
                default:
                    break;
            }

            // The account keeps the last step as its presence level.
            accountInfo.presenceLevel = level;

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) footerIndicator.getLayoutParams();
            int progress = 1;

            // A level value of 0 or less hides the bar.
            if (level.value > 0) {
                // Connected alone gives 25. Without it, UserInActive gives 15 and NotConnected
                // adds 5, on a base of 1.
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
                // A Rest step replaces the sum with that step's own value, RestNotActive first.
                if (connectionEvents.containsKey(PresenceLevel.RestNotActive)) {
                    progress = PresenceLevel.RestNotActive.value;
                } else if (connectionEvents.containsKey(PresenceLevel.RestActive)) {
                    progress = PresenceLevel.RestActive.value;
                }

                // A full 100 with a ReceivedTurn2 failure recorded shows 90 instead.
                if (progress == 100 && connectionEvents.containsKey(PresenceLevel.ReceivedTurn2Fail)) {
                    progress = progress - 10;
                }

                params.width = (ScreenUtils.getScreenInfo().width * progress) / 100;
            } else {
                params.width = 0;
            }

            params.height = ScreenUtils.dpToPx(3);
            footerIndicator.setLayoutParams(params);
            appVersionText.setVisibility(View.GONE);
        }

        /**
         * Sets the contact used by the header avatar and by title taps.
         */
        public void setWidgetInfo(Contact contact) {
            chatData = contact;
        }

        /**
         * Records the chosen tab and refreshes it. Every tab but Calls recounts missed calls
         * first. ContactMap shows the map and returns. Calls and Chats refresh their lists, and
         * all other tabs return without updating the titles.
         */
        public void selectTab(ScreenType screen) {
            initialScreen = screen;
            BaseFragment.setLastSelectedType(screen);

            if (initialScreen != ScreenType.Calls) {
                updateRecentCount();
            }

            switch (initialScreen) {
                case ContactMap:
                    if (CallManager.isFragmentActive()) {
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
         * Paints the container with the accent colour and removes the window background, so only
         * the container colour shows.
         */
        public void applyBackground() {
            contentFrame.setBackgroundColor(getThemeColorAccent());
            getWindow().setBackgroundDrawable(null);
        }
}
