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
import androidx.core.app.a_2;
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
import com.pelvino.triton.apputils.QuoteMessage;
import com.pelvino.triton.apputils.ReplyMessage;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.ContactShareInfo;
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

public class MainActivity extends AppCompatActivity
        implements BaseFragment.OnFragmentSelectedListener, a_2.c_2,
        View.OnClickListener, NetworkReceiver.Listener {

    /**
     * Keeps at most one SoundPlayer. Each run stops the previous player before starting a new one.
     * startTime stays -1 until the first run actually plays.
     */
    private static class BackgroundTask implements Runnable {

        public long startTime = -1;
        private String address;
        private String address2;
        private int mode;
        private String text;
        private SoundPlayer notification;


        /**
         * True only while a player exists and reports that it is playing. A stopped or finished
         * player counts as inactive.
         */
        private boolean isActive() {
            return (notification != null && notification.isPlaying());
        }

        /**
         * Stores values only. run() reads them later, so call this before the task is posted. The
         * parameters go to fields with different names: path to address, textFormat to address2,
         * textSize to mode.
         */
        private void setParams(String path, String textFormat, int textSize, String textBody) {
            address = path;
            address2 = textFormat;
            mode = textSize;
            text = textBody;
        }

        private void cancelNotification() {
            if (notification != null) {
                notification.stop();
            }
        }

        @Override
        public void run() {
            // Nothing plays when mode is -1 and there is no text. In that case the current sound
            // keeps playing and startTime is not updated.
            if (mode == -1 && TextUtils.isEmpty(text)) {
                return;
            }
            cancelNotification();
            notification = new SoundPlayer(address, address2, mode, text);
            notification.setLooping(false);
            // When there is text, playback is limited to five seconds. Without text, the sound
            // plays once to its own end.
            if (!TextUtils.isEmpty(text)) {
                notification.setDurationSeconds(5);
            }
            notification.play();
            startTime = System.currentTimeMillis();
        }
    }

    public static String lastScreenTitle;
    private static String[] appNameVariants;
    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    private static String lastAction = "";
    private static String appName = "";
    public static String currentUserName = "";
    /**
     * Static initialisers run in source order. These three are computed once at class load, after
     * the fields declared above them, so later changes to the app name do not reach the channel or
     * group keys.
     */
    public static final String CHANNEL_ID = getAppName() + "_channel_id";
    public static final String CHANNEL_NAME = getAppName() + " Notification";
    public static final String NOTIFICATION_GROUP_KEY = getAppName() + " Notification_Group_Key";
    public static ChatHelper.AccountInfo accountInfo = new ChatHelper.AccountInfo();
    public static ImageLoader helper = new ImageLoader();
    private static boolean fabMenuOpen = false;
    public static boolean isForeground = false;
    /**
     * Most of these ints use -1 as "not set yet". As an ARGB colour, -1 is also opaque white, so a
     * colour getter cannot tell an unset value from white.
     */
    private static int lastNotifId = -1;
    private static int lastChatColor = -1;
    public static int callStateCode = -2;
    private static int defaultTextColor = -1;
    private static int themeBgColor = -1;
    private static int headerColor = -1;
    private static int backgroundColor = -1;
    private static int dividerColor = -1;
    private static int linkColor = -1;
    private static int darkThemeColor = -1;
    private static int badgeCount = -1;
    private static int selectedTint = -1;
    private static int selectedTintDark = -1;
    private static int tabColor = -1;
    private static TritonMocaListener backgroundState = null;
    private static int iconTint = -1;
    private static boolean isConnected = false;
    public static int incomingCount = -1;
    public static int outgoingCount = -1;
    public static ChatHelper.ScreenType currentScreen = ChatHelper.ScreenType.None;
    private static ChatHelper.ScreenType initialScreen = ChatHelper.ScreenType.Contacts;
    private static MainActivity instance = null;
    public static ChatHelper.ActivityState callState = ChatHelper.ActivityState.NONE;
    public static boolean connected = true;
    private ImageView avatarImage;
    private SearchView searchView;
    private View divider;
    private RelativeLayout chatLayout;
    private RelativeLayout emptyLayout;
    private ImageView iconImage;
    private ImageView avatarIcon;
    private TextView titleText;
    private TextView subtitleText;
    private TelephonyManager telephony;
    private NotificationManager notificationManager;
    private RelativeLayout appInfoBanner;
    private View headerDivider;
    private TextView appInfoText;
    public WhiteboardInviteDialog whiteboardInviteDialog;
    private BroadcastReceiver registrationReceiver;
    private LinearLayout topLayout;
    private TextView headerText;
    private Dialog dialog;
    private TextView emptyText;
    private RecordInfo alertInfo;
    private TextView counterText;
    private TextView contactsTab;
    private ImageView iconView;
    private FloatingActionButton chatFab;
    private FloatingActionButton callFab;
    private FloatingActionButton fabAdd;
    private FloatingActionButton addFab;
    private FloatingActionButton addFab2;
    private FloatingActionButton addFab3;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private Animation fadeOut;
    private LinearLayout sideBar;
    private Animation fadeOutAnimation2;
    private FrameLayout contentFrame;
    private String currentQuery;
    private Window window;
    private Toolbar toolbar;
    private MenuItem searchMenuItem;
    private LinearLayout tabLayout;
    private TextView chatsTab;
    private TextView tabTitle;
    private TextView nameText;
    private TextView nameLabel;
    private ImageView avatarView;
    private ImageView avatarView2;
    private ImageView headerIcon;
    private int selectedTab = -1;
    private CallStateListener callManager = null;
    private boolean exitRequested = false;
    private final Map<Integer, List<ChatHelper.ChatMessage>> chatMessagesByTab = new HashMap<>();
    private boolean isCallActive = false;
    public Handler handler = new Handler();
    private final LinkedHashMap<ChatHelper.ConnectionState, String> connectionEvents = new LinkedHashMap<>();
    private final Runnable revertRunnable;
    private final Runnable refreshRunnable;
    private FcmMessage fcmMessage;
    private final int[] menuItemIds;
    private Menu optionsMenu;
    private boolean isMenuReady;
    private final List<ChatHelper.Pair<ChatHelper.ScreenType, Object>> screenStack;
    private ChatHelper.ScreenType previousScreen;
    private Fragment currentFragment;
    private PopupMenu2 optionsAdapter;
    private final List<PopupMenu2.Item> optionItems;
    private long lastActivityTime;
    private final RemoteInput replyRemoteInput;
    private final Runnable delayedStopRunnable;
    private final BackgroundTask backgroundTask;
    private ContactPopup contactPopup;
    private boolean initialized;
    private ChatHelper.PendingItem pendingItem;
    private NetworkReceiver networkReceiver;
    private Intent pendingIntent;

    public MainActivity() {
        new ArrayList<>();
        // Both runnables are created once, so the same instance can be passed to
        // Handler.removeCallbacks. refreshRunnable works on getInstance(), not on this object.
        revertRunnable = () -> revertToPrevious();
        refreshRunnable = () -> {
            TritonMocaListener.retryCount = 0;
            getInstance().setRefreshing(false, -1L);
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
        optionsAdapter = null;
        optionItems = new ArrayList<>();
        lastActivityTime = System.currentTimeMillis();
        // "TRITONCHATMSGREPLY" is the result key. Code that reads the reply text from the
        // RemoteInput results must use exactly the same string.
        RemoteInput.Builder replyBuilder = new RemoteInput.Builder("TRITONCHATMSGREPLY");
        replyBuilder.setLabel("Reply");
        replyRemoteInput = replyBuilder.build();
        delayedStopRunnable = this::resetLayout;
        backgroundTask = new BackgroundTask();
        contactPopup = null;
        initialized = false;
        pendingItem = null;
        networkReceiver = null;
        pendingIntent = null;
        System.currentTimeMillis();
    }

    /**
     * Returns -1 while no activity instance is set. The white theme uses darkThemeColor. Other
     * themes pick the dark or normal colour resource.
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

    private void onSearchIconClick(View view) {
        updateChatView(true, currentQuery, true);
    }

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
     * With include false, only the "wb" notification is cancelled. With include true, the
     * notification is posted when there are unread whiteboard ids and cancelled when the list is
     * empty, so both cases use the same id.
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
        if (WhiteboardFragment.unreadWbIds != null && WhiteboardFragment.unreadWbIds.size() != 0) {
            Intent intent = new Intent(MainActivity.this, PendingIntentNotification.class);
            intent.putExtra("NTY_STYPE", "wbim");
            intent.putExtra("NTY_SID", "wbim");
            int buildNotificationId = buildNotificationId("wb", null, null);
            // The notification id is also the request code, so each notification id gets its own
            // PendingIntent. FLAG_ONE_SHOT lets that intent be sent only once.
            PendingIntent activity =
                    PendingIntent.getActivity(
                            MainActivity.this,
                            buildNotificationId,
                            intent,
                            PendingIntent.FLAG_ONE_SHOT);
            ChatHelper.WhiteboardItem findWbSession;

            int count = WhiteboardFragment.unreadWbIds.size();
            String title = "WhiteBoard";
            // The count is added only for more than one session, for example "WhiteBoard (3)". A
            // single session shows the plain title.
            if (count > 1) {
                title += " (" + count + ")";
            }
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(MainActivity.this, MainActivity.CHANNEL_ID);
            mBuilder.l(title);
            mBuilder.k(null);
            NotificationCompat.InboxStyle inboxStyle =
                    new NotificationCompat.InboxStyle(mBuilder);
            // At most five sessions are listed
            int len = Math.min(count, 5);
            // Ids whose session lookup returns null are skipped, so fewer than len lines can
            // appear. The count in the title still includes them.
            for (int inx = 0; inx < len; ++inx) {
                findWbSession = WhiteboardFragment.findWbSession(WhiteboardFragment.unreadWbIds.get(inx));
                if (findWbSession == null) {
                    continue;
                }
                inboxStyle.h(">>" + findWbSession.title);
            }
            mBuilder.j(activity);
            mBuilder.v(true);
            mBuilder.g(false);
            mBuilder.z(R.drawable.app_icon);
            notificationManager.notify(buildNotificationId, mBuilder.c());
        } else {
            notificationManager.cancel(buildNotificationId("wb", null, null));
        }
    }

    /**
     * The active tab always uses selectedTint. The inactive colour depends on whether the white
     * theme is on.
     */
    public static int getTabColor(boolean setActive) {
        if (ThemeManager.isWhite()) {
            return setActive ? MainActivity.selectedTint : MainActivity.selectedTintDark;
        } else {
            return setActive ? MainActivity.selectedTint : MainActivity.defaultTextColor;
        }
    }

    private void onCloseSearchClick(View view) {
        updateChatView(true, currentQuery, false);
    }


    /**
     * mutate() gives this icon its own state, so the tint does not carry over to other views that
     * share the same drawable.
     */
    private void tintOverflowIcon(Toolbar toolbar, int color) {
        if (toolbar != null) {
            Drawable icon = toolbar.getOverflowIcon();
            if (icon != null) {
                icon = DrawableCompat.r(icon);
                DrawableCompat.n(icon.mutate(), color);
                toolbar.setOverflowIcon(icon);
            }
        }
    }

    public static int getBadgeCount() {
        return MainActivity.badgeCount;
    }

    /**
     * Returns -1 with no instance. Unlike the other text colours, the non-dark, non-white case
     * uses defaultTextColor rather than a resource.
     */
    public static int getSubtitleColor() {
        if (instance != null) {
            if (ThemeManager.isWhite()) {
                return MainActivity.darkThemeColor;
            } else if (ThemeManager.isDark()) {
                return AppUtils.getThemeColor(R.color.darkThemeDisplayTextColor);
            } else {
                return MainActivity.defaultTextColor;
            }
        } else {
            return -1;
        }
    }

    /**
     * The search is reset only when focus is lost and the query is empty. A non-empty query stays
     * open when focus moves away.
     */
    private void onSearchFocusChange(View view, boolean hasFocus) {
        if (!hasFocus && searchView.getQuery().length() == 0) {
            ActionBar bar = getSupportActionBar();

            if (bar != null) {
                bar.h();
            }

            currentQuery = "";
            sendText(false, null);
            invalidateOptionsMenu();
        }
    }

    public static int getMainTextColor() {
        return MainActivity.darkThemeColor;
    }

    private static void setCurrentInstance(MainActivity main) {
        instance = main;
    }

    public static int getSecondaryColor() {
        return MainActivity.defaultTextColor;
    }

    /**
     * Any value other than VISIBLE hides the button, so INVISIBLE and GONE behave the same here.
     */
    private void setFabVisible(FloatingActionButton fab, int visibility) {
        if (visibility == View.VISIBLE) {
            fab.t();
        } else {
            fab.l();
        }
    }

    public static int getAccentColor() {
        return MainActivity.headerColor;
    }

    /**
     * An empty but non-null call id passes the null check and goes to the active-call fallback. A
     * null id returns at once, which also skips the three pending-action calls at the end.
     */
    private void refreshCallState() {
        // Go back to the call screen while a call is still active
        if (!isCallActive && currentScreen != ChatHelper.ScreenType.CallView) {
            String callId = CallViewFragment.getCurrentCallId();
            if (callId == null) {
                return;
            }

            ChatHelper.CallInfo callInfo = AppController.getInstance()
                    .findCallByIds(callId, null);
            // When the current call id is not known to the controller, only the first id from
            // getActiveCallIds is tried. Any other active calls are ignored.
            if (TextUtils.isEmpty(callId) || callInfo == null) {
                List<String> callIdList = AppController.getInstance().getActiveCallIds();
                if (callIdList.size() != 0) {
                    String key = callIdList.get(0);
                    if (!TextUtils.isEmpty(key)) {
                        callInfo = AppController.getInstance()
                                .findCallByIds(key, null);
                    }

                }
            }

            // currentScreen is checked again because showScreen must not push a second CallView.
            if (callInfo != null && callInfo.isActive() && currentScreen != ChatHelper.ScreenType.CallView) {
                showScreen(ChatHelper.ScreenType.CallView, callInfo.payload);
            }
        }

        // These run on every pass that gets past the null call id check, whether or not the call
        // screen was shown.
        AppController.processPendingAction();
        AppController.processPendingShare();
        AppController.getInstance().joinPendingMeeting();
    }

    public static int getBackgroundColor() {
        return MainActivity.backgroundColor;
    }

    /**
     * The match is on the literal label text, so these strings must match the popup item labels
     * exactly. The menu is closed after every click, whether or not an item was selected.
     */
    private void onNewChatOptionClick(int position, boolean selected, PopupMenu2.Item item) {
        if (selected) {
            switch (item.label) {
                case "Start audio conference":
                    // Each conference option checks the Conference subscription first. When it is
                    // missing, a not-subscribed notice is shown instead of a session starting.
                    if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.Conference)) {
                        GroupCallFragment.start(GroupCallFragment.SessionType.GroupAudioCall, null, null);
                        break;
                    }
                    showNewChatMenu(false);
                    AppUtils.showNotSubscribed();
                    break;
                case "Start a group chat": {
                    ChatHelper.InputMode inputMode = ChatHelper.InputMode.CreateGroup;
                    LanguageManager.getLocalized("V182", "Create New Group");
                    InputFragment.prepare(inputMode, "Create New Group", "", -1);
                    showScreen(ChatHelper.ScreenType.Input);
                    break;
                }
                case "Start conference":
                    if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.Conference)) {
                        GroupCallFragment.start(GroupCallFragment.SessionType.GroupCall, null, null);
                        break;
                    }
                    showNewChatMenu(false);
                    AppUtils.showNotSubscribed();
                    break;
                case "Start video conference":
                    if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.Conference)) {
                        GroupCallFragment.start(GroupCallFragment.SessionType.GroupVideoCall, null, null);
                        break;
                    }
                    showNewChatMenu(false);
                    AppUtils.showNotSubscribed();
                    break;
                case "meeting":
                    if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.Conference)) {
                        showScreen(ChatHelper.ScreenType.CreateMeeting, null);
                        break;
                    }
                    AppUtils.showNotSubscribed();
                    break;
                case "Blast message":
                    GroupCallFragment.start(GroupCallFragment.SessionType.BlastMessage, null, null);
                    break;
                default:
                    break;
            }
        }
        showNewChatMenu(false);
    }

    /**
     * A button is added only when its text is non-empty, so an alert with no texts has no buttons
     * at all. The dialog is kept in the dialog field.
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
            builder.setPositiveButton(alertInfo.primaryText, (dialog, which) -> {
                // Only a non-OK result from unregister shows the retry toast. Success gives no
                // feedback here.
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
        dialog = builder.create();
        dialog.show();
        ThemeManager.getInstance().tintWindow(dialog.getWindow());
    }

    /**
     * Only the first format that matches is used, so the order of these checks decides how mixed
     * text is shown. A recognised format that fails to parse becomes "-". Emoji text and unmatched
     * text pass through unchanged.
     */
    private static String buildMessagePreview(String lastMessage) {

        if (QuoteMessage.isQuote(lastMessage)) {
            QuoteMessage quoteMessage = QuoteMessage.parse(lastMessage);
            if (quoteMessage == null) {
                lastMessage = "-";
            } else {
                String text = quoteMessage.rmsg;
                text = ChatHelper.MessageType.CopyQuote.getDisplayName() + " - " + text;
                lastMessage = text;
            }
        } else if (ReplyMessage.isReply(lastMessage) || ReplyMessage.isMyStatus(lastMessage)) {
            ReplyMessage replyMsg = ReplyMessage.parse(lastMessage);
            if (replyMsg == null) {
                lastMessage = "-";
            } else {
                String text = replyMsg.body;
                text = ChatHelper.MessageType.ReplyMessage.getDisplayName() + " - " + text;
                lastMessage = text;
            }
        } else if (LocationInfo.isLocationText(lastMessage)) {
            LocationInfo locInfo = LocationInfo.parseLocationMessage(lastMessage);
            if (locInfo != null) {
                lastMessage = locInfo.toShortAddress();
            } else {
                lastMessage = "-";
            }
        } else if (ContactShareInfo.isContactMessageText(lastMessage)) {
            ContactShareInfo info = ContactShareInfo.parse(lastMessage);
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
                String text = forwardMsg.type == ChatHelper.MessageType.Msg ?
                        forwardMsg.msg : forwardMsg.type.getDisplayName();
                text = ChatHelper.MessageType.ForwardMessage.getDisplayName() + " - " + text;
                lastMessage = text;
            }
        } else if (MessageHelper.isImXml(lastMessage)) {
            ChatHelper.ChatMessage chatMessageObj = new ChatHelper.ChatMessage();
            chatMessageObj.text = lastMessage;
            chatMessageObj.type = ChatHelper.MessageType.Msg;
            chatMessageObj.parse();
            ChatHelper.ImMessage imMessage = chatMessageObj.imMessage;
            if (imMessage != null) {
                // A quoted IM message shows its prepared body. If that body is empty, the name of
                // the quote mode is shown instead. If parse() leaves imMessage null, the raw XML
                // text is kept.
                if (imMessage.mode != ChatHelper.QuoteMode.None) {
                    chatMessageObj.prepare();
                    lastMessage = chatMessageObj.getBody();
                    if (TextUtils.isEmpty(lastMessage)) {
                        lastMessage = chatMessageObj.imMessage.mode.getDisplayName();
                    }
                } else {
                    lastMessage = imMessage.text;
                }
            }
        } else if (lastMessage.startsWith("[" + getAppNameVariant(1) + "_app_") && !AppController.getInstance().isAppMessage(lastMessage)) {
            // App message this version cannot handle
            lastMessage = "This message not supported in this version";
        }

        // Length is measured before Html.fromHtml removes markup. An 80-character input becomes 50
        // characters plus "...", 53 in all, and the visible text can end up shorter than that.
        // Null becomes "--".
        if (lastMessage != null) {
            if (lastMessage.length() > 50) {
                lastMessage = lastMessage.substring(0, 50) + "...";
            }
        } else {
            lastMessage = "--";
        }
        return (Html.fromHtml(lastMessage)).toString();
    }

    /**
     * Builds the key "nty_" + tag + "_" + number + "_" + screenName and returns its hashCode. Null
     * and empty parts both become "", so ("wb", null, null) and ("wb", "", "") both hash
     * "nty_wb__". Equal inputs always give the same id, which is what lets a later cancel match an
     * earlier notify. Different keys can still share a hash.
     */
    public static int buildNotificationId(String tag, String number, String screenName) {
        tag = TextUtils.isEmpty(tag) ? "" : tag;
        number = TextUtils.isEmpty(number) ? "" : number;
        screenName = TextUtils.isEmpty(screenName) ? "" : screenName;
        return ("nty_" + tag + "_" + number + "_" + screenName).hashCode();
    }

}
