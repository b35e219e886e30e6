package com.pelvino.triton;

import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.a_2;
import androidx.core.app.n;
import androidx.fragment.app.Fragment;

import com.pelvino.triton.dialog.ContactPopup;
import com.pelvino.triton.dialog.PopupMenu2;
import com.pelvino.triton.apputils.MessageHelper;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.VibrationPlayer;
import com.pelvino.triton.apputils.SoundPlayer;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.LogUtils;
import com.pelvino.triton.apputils.WorkerThread;
import com.pelvino.triton.fcm.MyFirebaseMessagingService;
import com.pelvino.triton.fcm.FcmMessage;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.triton.whiteboard.WhiteboardInviteDialog;
import com.pelvino.tritonsdk.MOCA_FCM_INFO;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Hosts the app's broadcast handling, the Moca SDK lifecycle, the toolbar profile header and
 * screen navigation.
 */
public class MainActivity extends androidx.appcompat.app.c_2 implements
        BaseChatFragment.OnFragmentSelectedListener ,
        a_2.c_2,
        View.OnClickListener,
        NetworkReceiver.Listener {

    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    /**
     * Shared across the app; the low-battery message and the profile title read from it.
     */
    public static ChatHelper.AccountInfo accountInfo = new ChatHelper.AccountInfo();

    //Toolbar
    private Toolbar toolbar;


    private MenuItem menuItem;
    private PopupMenu2 optionsAdapter;

    private Menu optionsMenu;
    private ImageView avatarIcon;
    private Dialog dialog;
    public WhiteboardInviteDialog whiteboard;


    private View headerDivider;
    //Contacts FAB
    private FloatingActionButton callFab, chatFab, addFab3;
    private ImageView avatarView, avatarView3;
    private TextView emptyText, counterText;
    private Animation fadeOutAnimation, fadeInAnimation;
    private RelativeLayout chatLayout, emptyLayout;
    private ContactPopup afHelper;
    private final Runnable delayedStopRunnable;
    // Handler to schedule the task for a later time
    public Handler handler = new Handler();

    private final Runnable hideBarRunnable;

    private NotificationManager notificationManager;

    private FcmMessage notificationHandler;
    /**
     * Set to "finish" when the activity finishes.
     */
    private static String lastAction = "";
    private final n fragmentManagerHost;

    private Fragment currentFragment;

    private final List<ChatHelper.NavEntry<ChatHelper.ScreenType, Object>> screenStack;
    private ChatHelper.ChatThread chatData;
    public static int callStateCode = -2;

    private static int defaultTextColor = -1;
    private static int linkColor = -1;
    private static int darkThemeColor = -1;
    /**
     * Guards startMocaSession against running more than once per process.
     */
    private static boolean isConnected = false;
    private static int badgeCount = -1;
    private final int[] colorPalette;

    /**
     * Listener passed to Moca.initialize; kept static so it outlives this activity instance.
     */
    private static TritonMocaListener backgroundState = null;
    private final BackgroundTask backgroundTask;
    private static int iconTint = -1;
    public static boolean connected=true;

    // Plays a single meeting tone through a SoundPlayer
    private static class BackgroundTask implements Runnable {

        /**
         * Stays -1 until the first tone plays; afterwards it holds that tone's start time in
         * milliseconds.
         */
        public long startTime = -1;
        private SoundPlayer notification;
        private String address;
        private String address2;
        private String text;
        private int mode;

        private boolean isActive() {
            return notification != null && notification.isPlaying();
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
            // Nothing to play: no sound resource and no text. Meeting tones pass a raw resource id
            // as mode and null text, so they always get past this check.
            if (mode == -1 && TextUtils.isEmpty(text)) {
                return;
            }

            // Any tone still playing is stopped before its player is replaced, so two tones never
            // overlap.
            cancelNotification();
            notification = new SoundPlayer(address, address2, mode, text);
            notification.setLooping(false);

            // Only text-based tones are capped, at 5 seconds; resource tones play once to their
            // end because looping is off.
            if (!TextUtils.isEmpty(text)) {
                notification.setDurationSeconds(5);
            }

            notification.play();
            startTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onBroadcast(Context context, Intent intent) {
        int id = intent.getIntExtra("NTY_ID", -1);
        String type = intent.getStringExtra("NTY_STYPE");
        String from = intent.getStringExtra("NTY_USER");
        String sessionId = intent.getStringExtra("NTY_SID");
        String groupId = intent.getStringExtra("NTY_GROUP_ID");
        boolean isGroup = intent.getBooleanExtra("NTY_IS_GROUP", false);

        String action = intent.getAction();
        // Extras are read before this check, but nothing acts on a broadcast without an action.
        if (action == null) {
            return;
        }

        switch (action) {
            case Intent.ACTION_HEADSET_PLUG: {
                int state = intent.getIntExtra("state", -1);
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
                if (AppController.getInstance().hasOngoingCall()) {
                    for (String callId : AppController.getInstance().getActiveCallIds()) {
                        ChatHelper.CallInfo call = AppController.getInstance().findCallByIds(callId, callId);
                        if (call != null && call.isEstablished()) {
                            // Only calls currently on speaker are touched. Unplugging (state 0)
                            // keeps the speaker on and plugging in turns it off; the flag follows
                            // only when the SDK reports MOCA_STATUS_OK.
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
                // A missing network-info extra counts as disconnected.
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
                AppController.getInstance().clearCallNotification(null);
            }
            break;
            case Intent.ACTION_SCREEN_ON: {
                if (AppController.getInstance().hasActiveCall()) {
                    // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK;
                    // CLEAR_TOP returns to an existing MainActivity instead of stacking a new one
                    // while a call is active.
                    Intent iAction = new Intent(getApplicationContext(), MainActivity.class);
                    iAction.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    iAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(iAction);
                }
            }
            break;

            case LocationManager.PROVIDERS_CHANGED_ACTION: {
                boolean created = CallManager.isCreated();
                boolean granted = PermissionHelper.checkPermission(Permission.ACCESS_FINE_LOCATION, false);
                // The location is pushed only when CallManager exists and fine location is
                // granted. The feature flag is enabled whenever permission is granted, even
                // without a CallManager.
                if (created && granted) {
                    CallManager.getInstance().updateLocation(LocationHelper.getLastKnownLocation());
                }
                if (granted) {
                    CallHelper.setFeatureEnabled(3, true);
                }
            }
            break;

            case Intent.ACTION_LOCALE_CHANGED: {
                Locale.getDefault().getDisplayLanguage();
                LanguageManager.initialize();
            }
            break;

            case "TRITONMARKASREAD": {
                handler.postDelayed(() -> openChatNotification(id, from, isGroup, groupId), 250);
            }
            break;

            case "TRITONCHATMSGREPLY": {
                handler.postDelayed(() -> sendReplyMessage(id, intent, from, isGroup, groupId), 250);
            }
            break;

            case "TRITONNOTIFICATIONDISMISS": {
                clearPendingNotifications(id);
            }
            break;

            case "TRITONAVCALLACCEPT":
            case "TRITONAVCALLREJECT": {
                AppUtils.logIntent(LOG_TAG + "=>onAppBroadcastReceive", intent);
                Handler taskExecutor = handler;
                Runnable runnable = () -> rejectCall(id, sessionId);
                long timeout = 10;
                // Reject is the default: it runs 10 ms later. Accept cancels the notification,
                // opens PendingIntentNotification and acts 350 ms later instead.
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
                            // If a required permission is missing the call is neither accepted nor
                            // rejected. Video needs camera and microphone, audio needs only the
                            // microphone, and group types join the conference instead of calling
                            // callAccept.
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
                // Low battery is ignored when no call is active. Otherwise the user sees a toast
                // and a dialog, and the remote party gets a UI feature message whose reference id
                // is the current time in milliseconds.
                ChatHelper.CallInfo call = AppController.getInstance().getActiveCall();
                if (call == null) {
                    break;
                }
                LanguageManager.getLocalized("", "Battery level is low, Call may end soon");
                ToastHelper.showToast("Battery level is low, Call may end soon");
                MainActivity activity = getInstance();
                LanguageManager.getLocalized("", "Battery level is low, Call may end soon");
                AppUtils.showMessageDialog(activity, "Battery level is low, Call may end soon");

                String xml = MessageHelper.buildLowBatteryXml(accountInfo.mobileNo);
                String refId = "" + System.currentTimeMillis();
                Moca.instance().sendUiFeatureMsg(refId, call.remoteId, xml);
            }
            break;

            case "TRITONCALLBACK": {
                Intent iAction = new Intent(getApplicationContext(), PendingIntentNotification.class);
                iAction.putExtra("NTY_USER", from);
                iAction.putExtra("NTY_STYPE", type);
                iAction.putExtra("NTY_SID", sessionId);
                startActivity(iAction);
                handler.postDelayed(() -> handleMissedCallIntent(id, intent, from), 250);
            }
            break;

            case "TRITONVIEWMISSED": {
                Intent iAction = new Intent(getApplicationContext(), PendingIntentNotification.class);
                iAction.putExtra("NTY_USER", from);
                // The type is fixed to "viewmissed" here, whatever NTY_STYPE carried.
                iAction.putExtra("NTY_STYPE", "viewmissed");
                iAction.putExtra("NTY_SID", sessionId);
                startActivity(iAction);
            }
            break;
        }
    }

    public void playMeetingTone(String callId, boolean isJoin) {
        int mode = VibrationPlayer.getInstance().getRingerMode2();
        if (mode == AudioManager.RINGER_MODE_SILENT || mode == AudioManager.RINGER_MODE_VIBRATE) {
            return;
        }

        // Removing any pending run before posting coalesces rapid join and leave events into one
        // tone. The 500 ms delay also means the setParams call below, made after posting, is in
        // place before run() reads it.
        handler.removeCallbacks(backgroundTask);
        handler.postDelayed(backgroundTask, 500);

        if (isJoin) {
            backgroundTask.setParams(callId, "calljoin", R.raw.meeting_join, null);
            return;
        }

        backgroundTask.setParams(callId, "callleft", R.raw.meeting_left, null);
    }

    public void showWhiteboardDialog(int visibility, boolean foreground) {
        if (notificationManager != null) {

            updateWhiteboardNotification(visibility != 0);
        }
        // A background call or visibility 0 dismisses the dialog and drops it, so the next show
        // builds a new one. The notification is updated either way.
        if (!foreground || visibility == 0) {
            if (whiteboard != null) {
                if (whiteboard.isShowing()) {
                    whiteboard.dismiss();
                }
                whiteboard = null;
            }
            return;
        }

        if (whiteboard == null) {

            whiteboard = new WhiteboardInviteDialog(getInstance());
        }

        // A reused dialog is repopulated before each show.
        whiteboard.populateList();
        whiteboard.show();
    }

    public void removeNotification(String callId, String from, String notificationType) {
        removeNotificationIfNotLast(callId, from, notificationType, false);
    }

    public void playLobbyMusic(String callId) {
        VibrationPlayer.getInstance().addSound(callId, "audio", false, false, R.raw.waiting_in_the_lobby, "");
    }

    @Override
    public void finish() {
        lastAction = "finish";
        // Teardown runs inside the try so that super.finish() is still reached if any step throws.
        // The state is marked "killed" before the SDK is finalized.
        try {
            AppState.setState("killed");
            if (Moca.instance() != null) {
                Moca.instance().finalize("byuser");
            }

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

    public void showToastDelayed(String toast, long duration) {
        // duration is the delay before the toast appears, not how long it stays on screen.
        handler.postDelayed(() -> ToastHelper.showToast(toast), duration);
    }

    /**
     * Opens the chat with the given buddy without a draft message.
     *
     * @param buddyId uri
     */
    public void openChat(String buddyId) {
        openChatWithMessage(buddyId, null);
    }

    public void removeScreenCallback(ChatHelper.ScreenType screenType) {
        for (ChatHelper.NavEntry<ChatHelper.ScreenType, Object> nav : screenStack) {
            if (nav.key == screenType) {
                // Stopping right after remove keeps the for-each from advancing over a modified
                // list, which standard List iterators reject. Only the first entry with this
                // screen type is removed.
                screenStack.remove(nav);
                break;
            }
        }
    }

    @Override
    public void onFragmentSelected(ChatHelper.ScreenType item) {
        // Every screen starts with a visible action bar; the call view hides it again below.
        setActionBarVisible(true);

        int position = item.ordinal();
        String title;
        String key;
        // Cases are ScreenType ordinals, not names, so reordering or inserting enum constants
        // changes which title each screen gets. Cases that return set their own title; the rest
        // share the localized title step at the end.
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
        ChatHelper.ChatThread contact = AppController.getInstance().findContact(contactUri);
        if (contact == null) {
            // An unknown uri gets a new contact named by the uri with its group prefix stripped.
            String name = AppController.stripGroupPrefix(contactUri);
            contact = AppController.getInstance().getOrCreateContact(contactUri, contactUri, name);
        }

        // The draft is stored on the contact even when it is null, so openChat clears any earlier
        // draft.
        contact.pendingText = message;
        // An open chat takes the draft directly; any other chat is opened on the ChatView screen
        // with the contact.
        if (ChatViewController.isCurrentChat(contact.id, contact.groupId)) {
            ChatViewController.getInstance().setDraft(message);
        } else {
            showScreen(ChatHelper.ScreenType.ChatView, contact);
        }
    }

    public void refreshStatusIfNeeded() {
        // Nothing to refresh when the handler has neither a sender nor a group.
        if (TextUtils.isEmpty(notificationHandler.getFrom()) && TextUtils.isEmpty(notificationHandler.getGroupId())) {
            return;
        }

        notificationHandler.refresh();
    }

    public void openChatList(String from, List<ChatHelper.ChatThread> tracks) {
        HashMap<String, List<ChatHelper.ChatThread>> map = new HashMap<>();
        // ChatView receives a map keyed by sender instead of a single contact.
        map.put(from, tracks);
        showScreen(ChatHelper.ScreenType.ChatView, map);
    }

    public void reloadContent() {
        exitApp();
    }

    public MOCA_STATUS_CODE initMocaClient(boolean isLoggingOut, boolean showBadge) {
        // Already initialised
        if (!isLoggingOut && iconTint == 1) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        // The listener is replaced on request or when none exists; otherwise the existing one is
        // reused across re-initialisation.
        if (showBadge || backgroundState == null) {
            backgroundState = new TritonMocaListener();
        }

        Moca.instance().setClientVersion(15, "1.3.15210615");
        Moca.instance().private_setUiFirstModel(false);

        MOCA_STATUS_CODE status = Moca.instance().initialize(backgroundState);
        iconTint = MOCA_STATUS_CODE.MOCA_STATUS_OK == status ? 1 : 0;

        // The recent IM table is set whatever initialize returned.
        Moca.instance().private_setRecentImTable(ChatConfig.recentImTable, false);

        return status;
    }

    public void updateProfileHeader(
            int icon,
            String avatarPath,
            String avatarUrl,
            boolean showAlt,
            String name,
            String subtitle) {

        androidx.appcompat.app.a_2 actionBar = D();
        int tritonTheme = AppUtils.getThemeColor(R.color.darkTheme_contact_popup_bg);
        // Without an icon, a local path or a URL, the header image area is hidden and the action
        // bar flag is turned off. An empty but non-null URL still passes this check.
        if (icon != -1 || !TextUtils.isEmpty(avatarPath) || avatarUrl != null) {
            if (actionBar != null) {
                actionBar.t(true);
            }
        } else {
            if (actionBar != null) {
                actionBar.t(false);
            }
            emptyLayout.setVisibility(View.GONE);
            avatarView3.setVisibility(View.GONE);
            return;
        }

        int size = (int) getResources().getDimension(R.dimen.buddy_profile_icon_size);
        Bitmap bitmap = null;
        boolean defaultImage = false;

        // Sources are tried in order: local file, then URL, then the icon resource. Only the
        // resource fallback counts as a default image and gets themed styling.
        if (ImageUtils.isValidImage(avatarPath)) {
            bitmap = ImageUtils.decodeSampledFile(avatarPath, size, size);
        } else if (!TextUtils.isEmpty(avatarUrl)) {
            bitmap = ImageUtils.loadBitmapOrFallback(Uri.parse(avatarUrl), size, size, -1);
        }

        if (bitmap == null) {
            defaultImage = true;
            bitmap = ImageUtils.decodeSampledResource(icon, size, size);
        }

        emptyLayout.setVisibility(View.VISIBLE);
        avatarView3.setVisibility(View.VISIBLE);
        avatarView.setVisibility(chatData != null && chatData.showIcon ? View.VISIBLE : View.GONE);

        avatarView3.setImageBitmap(bitmap);
        avatarView3.setClipToOutline(true);
        emptyText.setClipToOutline(true);

        if(chatData != null) {
            AppUtils.setPresenceDot(!showAlt, chatData.isPresenceVisible(), headerDivider, subtitle);
        } else {
            AppUtils.setPresenceDot(!showAlt, true, headerDivider, subtitle);
        }

        if (defaultImage) {
            if (chatData == null) {
                avatarView3.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);

                if (!ThemeManager.isWhite()) {
                    avatarView3.setColorFilter(
                            ThemeManager.isDark() ? getDisplayNameColor() : getThemeColorAccent());
                }

                if (name != null && name.equals("Blast message")) {
                    headerDivider.setVisibility(View.GONE);
                }
            } else {
                // showAlt draws the group circle. Otherwise initials replace the image when the
                // name yields any, and the icon gets 8 dp padding when it does not. The white
                // theme gets no circle backgrounds.
                if (showAlt) {
                    avatarView3.setColorFilter(getTabColor(true));
                    avatarView3.setBackgroundResource(R.drawable.group_circle_main);

                    if (!ThemeManager.isWhite()) {
                        if (ThemeManager.isDark()) {
                            avatarView3.setBackground(ImageUtils.createCircleDrawableWithStroke(tritonTheme, ScreenUtils.dpToPx(2), getDisplayNameColor()));
                        } else {
                            avatarView3.setBackground(ImageUtils.createCircleDrawableWithStroke(getSecondaryColor(), ScreenUtils.dpToPx(2), getAccentColor()));
                        }
                    }
                } else {
                    String initials = ChatHelper.initials(name);
                    if (!TextUtils.isEmpty(initials)) {
                        avatarView3.setVisibility(View.GONE);
                        emptyText.setText(initials);
                        emptyText.setVisibility(View.VISIBLE);

                        if (ThemeManager.isDark() || ThemeManager.isWhite()) {
                            emptyText.setTextColor(getDisplayNameColor());
                        } else {
                            emptyText.setTextColor(getThemeColorAccent());
                        }
                        if (!ThemeManager.isWhite()) {
                            if (ThemeManager.isDark()) {
                                emptyText.setBackground(ImageUtils.createCircleDrawableWithStroke(tritonTheme, ScreenUtils.dpToPx(2), getDisplayNameColor()));
                            } else {
                                emptyText.setBackground(ImageUtils.createCircleDrawableWithStroke(getAccentColor(), ScreenUtils.dpToPx(2), getThemeColorAccent()));
                            }
                        }
                    } else {
                        avatarView3.setVisibility(View.VISIBLE);
                        int pad = ScreenUtils.dpToPx(8);
                        avatarView3.setPaddingRelative(pad, pad, pad, pad);
                        emptyText.setVisibility(View.GONE);
                        if (!ThemeManager.isWhite()) {
                            if (ThemeManager.isDark()) {
                                avatarView3.setBackground(ImageUtils.createCircleDrawableWithStroke(tritonTheme, ScreenUtils.dpToPx(2), getDisplayNameColor()));
                                avatarView3.setColorFilter(getDisplayNameColor());
                            } else {
                                avatarView3.setBackground(ImageUtils.createCircleDrawableWithStroke(getSecondaryColor(), ScreenUtils.dpToPx(2), getAccentColor()));
                                avatarView3.setColorFilter(getThemeColorAccent());
                            }
                        }
                    }
                }
            }
        } else {
            // lets clear the default background
            avatarView3.setColorFilter(null);
            emptyText.setVisibility(View.GONE);
        }
    }

    public void startMocaSession() {
        // isConnected is set before any work, so a second call made while this one runs still
        // returns early.
        if(isConnected) {
            return;
        }
        isConnected = true;

        String directory = "" + getFilesDir();
        Moca.create(this, MainActivity.getAppName(), directory);

        // FCM messages queued before the SDK existed are passed to it together with the launching
        // intent. If there were any, the pending runnable and notifications for them are
        // cancelled.
        List<MOCA_FCM_INFO> cache = MyFirebaseMessagingService.takeFcmMessages(true);
        Moca.instance().handleFcmMessages(getIntent(), cache, false);

        if (cache.size() > 0) {
            MyFirebaseMessagingService.cancelPendingRunnable();
            MyFirebaseMessagingService.cancelAllNotifications();
        }

        Moca.instance().setPagination(true);
        // The network receiver is registered only after Moca.create, because its broadcasts are
        // forwarded to Moca.instance().
        registerNetworkReceiver();

        CallManager.refreshCallState();
    }

    public void setSubtitle(String subtitle) {
        // Null and empty text both hide the counter; empty text still replaces the old value.
        if (subtitle != null) {
            counterText.setText(subtitle);
            counterText.setVisibility(
                    subtitle.length() == 0 ? View.GONE : View.VISIBLE);
        } else {
            counterText.setVisibility(View.GONE);
        }
    }

    public void deactivateMoca() {
        Moca.instance().deactivate();
        // The listener's network state is reset once the SDK is deactivated.
        backgroundState.resetAfterNetworkLoss(null);
    }

    /**
     * Shows the app name with the account's display name as the title
     */
    public void showProfile() {
        // The account's display name is the subtitle under the app name.
        applyTitleAndHide(true, getAppName(), accountInfo.displayName);
    }
}
