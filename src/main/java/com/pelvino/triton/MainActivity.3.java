package com.pelvino.triton;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.n;
import androidx.fragment.app.FragmentManager;

import com.pelvino.triton.dialog.ContactPopup;
import com.pelvino.triton.dialog.PopupMenu2;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.FileUtils;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.ImageResizer;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.PickedMedia;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.VibrationPlayer;
import com.pelvino.triton.fcm.FcmMessage;
import com.pelvino.triton.mystatus.MyStatusHelper;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main screen host. It routes picked media, notification actions, search and theme colours to
 * whichever screen or fragment is active. Much of its state is static, so the static getters
 * return whatever the last instance set.
 */
public class MainActivity extends AppCompatActivity implements BaseFragment.OnFragmentSelectedListener,
        ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener, NotificationUtils.Listener {

    public static String lastScreenTitle;

    private static String appName = "";
    private static String [] appNameVariants;
    public static String currentUserName = "";
    public static ChatHelper.AccountInfo accountInfo = new ChatHelper.AccountInfo();

    private static boolean fabMenuOpen = false;

    private static int lastNotifId = -1;
    private static int lastChatColor = -1;
    /**
     * -2 means no override. Any other value replaces all six theme colours in applyThemeColors.
     */
    public static int callStateCode = -2;

    public static ChatHelper.ScreenType currentScreen = ChatHelper.ScreenType.None;
    private FloatingActionButton addFab, callFab, addFab2, chatFab, addFab3, fabAdd;
    private Animation fadeInAnimation, fadeOut, fadeOutAnimation, fadeOutAnimation2;
    private TextView nameText, contactsTab, nameLabel;
    private ImageView avatarView2;
    private Toolbar toolbar;
    public Handler handler = new Handler();
    private Dialog dialog;
    public static boolean connected = true;
    /**
     * The selected main tab. currentScreen only says that some main tab is showing; this says
     * which one.
     */
    private static ChatHelper.ScreenType  initialScreen   = ChatHelper.ScreenType.Contacts;
    private ChatHelper.ScreenType pendingScreen;
    private PopupMenu2 optionsAdapter;
    private final List<PopupMenu2.MenuItem2> optionItems;
    private Menu optionsMenu;
    private Window window;
    private NotificationManager notificationManager;
    private LinearLayout bottomBar2;
    private MenuItem menuItem;
    private long lastActivityTime;
    private final n notificationManagerCompat;
    private static TritonMocaListener backgroundState = null;
    /**
     * Keyed by notification id. An entry means that notification collects reply messages instead
     * of being cancelled after a reply.
     */
    private final Map<Integer, List<ChatHelper.ChatMessage>> chatMessagesByTab = new HashMap<>();
    private FcmMessage notificationHandler;
    private ContactPopup contactPopup;
    private final Runnable hideBarRunnable;
    private final Runnable delayedStopRunnable;
    private Intent pendingLaunchIntent;

    /**
     * All -1 until applyThemeColors runs, and the static getters return these raw values.
     */
    private static int defaultTextColor = -1, themeBgColor = -1, headerColor = -1, backgroundColor = -1, dividerColor = -1, linkColor = -1;
    private static int darkThemeColor = -1, badgeCount = -1, selectedTint = -1, selectedTintDark = -1, tabColor = -1;

    /**
     * Hands a picked file to the first receiver that exists, in this order: ProfileActivity,
     * BuddyProfileActivity, ProfileFragment, ChatViewFragment. Only that one gets it. A missing
     * file clears the path and stops.
     */
    private void handlePickedImage(int requestCode) {
        if (!FileUtils2.exists(PickedMedia.filePath)) {
            PickedMedia.filePath = "";
            return;
        }
        if (ProfileActivity.isRunning()) {
            ProfileActivity.getInstance().onImagePicked(requestCode, PickedMedia.filePath);
        } else if (BuddyProfileActivity.isRunning()) {
            BuddyProfileActivity.getInstance().onImagePicked(requestCode, PickedMedia.filePath);
        } else if (ProfileFragment.isCreated()) {
            ProfileFragment.getInstance().onImagePicked(requestCode, PickedMedia.filePath);
        } else if (ChatViewFragment.isCreated()) {
            Uri uri = Uri.fromFile(new File(PickedMedia.filePath));
            List<Uri> uris = new ArrayList<>();
            uris.add(uri);
            // Request 1099 returns inside this branch, before the final clear, so
            // PickedMedia.filePath keeps its value on this path.
            if (requestCode == 1099) {
                // Images picked for a status update are queued for the preview screen.
                for (int index = 0; index < uris.size(); index++) {
                    Uri itemUri = uris.get(index);
                    String path = FileUtils.getPath(MainActivity.getInstance(), itemUri);
                    String error = FileUtils2.validateFile(path);
                    if (!TextUtils.isEmpty(error)) {
                        ToastHelper.showToastWithDuration(error, -1);
                    } else {
                        ChatHelper.FileTransfer transfer = new ChatHelper.FileTransfer();
                        transfer.sourcePath = path;
                        // The image is copied into the app folder and resized in place. It is
                        // queued only if the resized target still exists, and invalid files only
                        // raise a toast.
                        transfer.targetPath = FileUtils2.copyToAppFolder(ChatHelper.MessageType.FtImage, path);
                        ImageResizer.resize(transfer);
                        String targetPath = transfer.targetPath;
                        if (FileUtils2.exists(targetPath)) {
                            ChatHelper.StatusItem item = MyStatusHelper.createStatusItem(targetPath);
                            ChatManager.getInstance().addPreviewItem(item);
                        }
                    }
                }
                // This counts every preview item held by ChatManager, not just the ones added
                // here, so earlier queued items also open the preview.
                if (ChatManager.getInstance().getPreviewItemCount() != 0) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("requestcode", String.valueOf(requestCode));
                    ChatHelper.ChatThread contact = ChatViewFragment.getCurrentContact();
                    // Plain chats are addressed by group key or user id. Blast and broadcast
                    // threads use the thread id plus the blast contact list.
                    if (!contact.isBlast() && !contact.isBroadcast) {
                        params.put("whom", contact.isGroup ? ChatManager.toGroupKey(contact.groupId) : contact.userId);
                    } else {
                        params.put("whom", contact.id);
                        params.put("blastcontacts", "" + ChatViewFragment.getBlastContacts());
                    }
                    showScreen(ChatHelper.ScreenType.ImagePreview, params);
                }
                return;
            }
            ChatViewFragment.getInstance().sendAttachments(uris, requestCode);
        }
        PickedMedia.filePath = "";
    }

    /**
     * Request 1110 goes to the own-profile screen and 1111 to the buddy profile. ProfileFragment
     * is the fallback for both. Both paths are cleared whatever happens, including when the file
     * is missing.
     */
    static void handleProfileImageResult(int requestCode, int resultCode) {
        if (FileUtils2.exists(PickedMedia.filePath)) {
            if (requestCode == 1110) {
                if (ProfileActivity.isRunning()) {
                    ProfileActivity.getInstance().onImagePicked(requestCode, PickedMedia.filePath);
                } else if (ProfileFragment.isCreated()) {
                    ProfileFragment.getInstance().onImagePicked(requestCode, PickedMedia.filePath);
                }
            } else if (requestCode == 1111) {
                if (BuddyProfileActivity.isRunning()) {
                    BuddyProfileActivity.getInstance().onImagePicked(requestCode, PickedMedia.filePath);
                } else if (ProfileFragment.isCreated()) {
                    ProfileFragment.getInstance().onImagePicked(requestCode, PickedMedia.filePath);
                }
            }
        }
        PickedMedia.filePath = "";
        PickedMedia.cropPath = "";
    }

    private void rejectCall(int notificationId, String sessionId) {
        // The notification is cancelled first, so it goes away even when no call record is found.
        notificationManager.cancel(notificationId);
        ChatHelper.CallInfo call = ChatManager.getInstance().findCallByIds(sessionId, null);
        boolean isRejected = false;

        // No local call record: only the SDK reject and the vibration stop are done, keyed by the
        // raw session id.
        if (call == null) {
            Moca.instance().callReject(sessionId);
            VibrationPlayer.getInstance().stop(sessionId, "audio");
            return;
        }

        CallViewFragment callView = CallViewFragment.getInstance();
        if (callView != null) {
            isRejected = callView.endCallIfMatches(sessionId, "reject");
        }

        // If the call view did not end this session, the SDK reject, vibration stop and record
        // removal happen here. endReason is set before the call is removed.
        if (!isRejected) {
            Moca.instance().callReject(sessionId);
            VibrationPlayer.getInstance().stop(call.sessionId, "audio");
            call.endReason = "reject";
            ChatManager.getInstance().removeCall(call.sessionId);
        }
    }

    private void applySearch(boolean isSearching, String query) {
        // A blank or whitespace-only query counts as ending the search, so fragments get false and
        // "".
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
                        if (CallsFragment.isCreated()) {
                            CallsFragment.getInstance().search(isSearching, query);
                        }
                        return;
                    case Chats:
                        if (ChatsFragment.isCreated()) {
                            ChatsFragment.getInstance().search(isSearching, query);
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
                filterContacts(isSearching, query, false);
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
     * isVisible is the menu's current state. true closes it (mini fabs fade out and go GONE,
     * clicks disabled), and false opens it. fabAdd uses its own animation pair.
     */
    private void animateFabs(boolean isVisible) {

        addFab.startAnimation(isVisible ? fadeOut : fadeInAnimation);
        callFab.startAnimation(isVisible ? fadeOut : fadeInAnimation);
        addFab2.startAnimation(isVisible ? fadeOut : fadeInAnimation);

        fabAdd.startAnimation(isVisible ? fadeOutAnimation2 : fadeOutAnimation);

        addFab.setClickable(!isVisible);
        callFab.setClickable(!isVisible);
        addFab2.setClickable(!isVisible);

        setFabVisible(addFab, isVisible ? View.GONE : View.VISIBLE);
        setFabVisible(callFab, isVisible ? View.GONE : View.VISIBLE);
        setFabVisible(addFab2, isVisible ? View.GONE : View.VISIBLE);

        // Without PSTN the chat and voicemail fabs are left untouched.
        if (!accountInfo.profileDetail.isPstnEnabled) {
            return;
        }

        // The voicemail fab also appears when voicemail is off but voicemails already exist.
        boolean showVoicemailFab = accountInfo.profileDetail.isVoicemailEnabled;
        if (!showVoicemailFab && ChatManager.getInstance().getVoicemails().size() > 0) {
            showVoicemailFab = true;
        }

        boolean hasExtnId = !TextUtils.isEmpty(accountInfo.profileDetail.extnId);
        if (hasExtnId) {
            chatFab.startAnimation(isVisible ? fadeOut : fadeInAnimation);
            chatFab.setClickable(!isVisible);

            setFabVisible(chatFab, isVisible ? View.GONE : View.VISIBLE);
        } else {
            // With no extension id the chat fab is moved to 90dp right / 35dp bottom and only ever
            // hidden here. The voicemail fab takes the same spot below.
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) chatFab.getLayoutParams();
            layoutParams.setMargins(0, 0, ScreenUtils.dpToPx(90), ScreenUtils.dpToPx(35));

            if (isVisible && chatFab.getVisibility() == View.VISIBLE) {
                chatFab.startAnimation(fadeOut);
                chatFab.setClickable(false);
                setFabVisible(chatFab, View.GONE);
            }
        }
        boolean showIcon3 = true;
        if (showVoicemailFab) {
            addFab3.startAnimation(isVisible ? fadeOut : fadeInAnimation);
            addFab3.setClickable(!isVisible);
            if (isVisible) {
                showIcon3 = false;
            }
            setFabVisible(addFab3, showIcon3 ? View.VISIBLE : View.GONE);
            if (!hasExtnId) {
                CoordinatorLayout.LayoutParams layoutParams1 = (CoordinatorLayout.LayoutParams) addFab3.getLayoutParams();
                layoutParams1.setMargins(0, 0, ScreenUtils.dpToPx(90), ScreenUtils.dpToPx(35));
            }
        } else if (isVisible && addFab3.getVisibility() == View.VISIBLE) {
            addFab3.startAnimation(fadeOut);
            addFab3.setClickable(false);
            setFabVisible(addFab3, View.GONE);
        }
    }

    /**
     * Inline reply from a chat notification. When the account is inactive nothing is sent and the
     * notification stays.
     */
    private void sendReplyMessage(int notificationId, Intent data, String from, boolean isGroup, String groupId) {
        String message = "" + NotificationUtils.getReplyText(data, "TRITONCHATMSGREPLY");

        // Offline: toast and drop the notification, since the reply cannot be kept.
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

            // msgId is an out-parameter. The SDK fills it, and it becomes the local message id.
            MOCA_STATUS_CODE status = isGroup
                    ? moca.sendGroupIM(message, groupId, "", msgId)
                    : moca.sendIM(message, from, "", msgId);
            if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                ChatHelper.ChatMessage msg = new ChatHelper.ChatMessage();
                msg.isGroup = isGroup;

                if (isGroup) {
                    msg.groupId = groupId;
                    msg.from = from;
                } else {
                    ChatHelper.ChatThread c = ChatManager.getInstance().findContact(contactFrom);
                    msg.setContact(c);
                }

                msg.messageId = msgId.toString();
                msg.text = message;
                msg.timestamp = System.currentTimeMillis();
                msg.type = ChatHelper.MessageType.Msg;
                msg.status = ChatHelper.MessageStatus.Sending;

                ChatManager.getInstance().addMessage(msg, false);
                String key = isGroup ? ChatManager.toGroupKey(groupId) : contactFrom;
                ChatHelper.Chat chat = ChatManager.getInstance().findChat(key);

                // A copy of the list is passed so marking as read does not iterate chat.messages
                // while it may change.
                markMessagesAsRead(new ArrayList<>(chat.messages), isGroup, groupId, contactFrom, chat);

                // A notification with a pending list gets the message appended and sent 500 ms
                // later. Any other notification is simply cancelled.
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

    public static void setAppName(String value, boolean isInitialize) {
        String appNameTemp = "Triton".isEmpty() ? value : "Triton";
        appName = appNameTemp;

        if (isInitialize) {
            FileUtils2.initFolders(appNameTemp);
        }
        // Index 0 is as-is, 1 lower case and 2 upper case, e.g. "Triton", "triton", "TRITON".
        appNameVariants = new String[]{appName, appName.toLowerCase(), appName.toUpperCase()};
    }

    public static String getAppName() {
        return appName;
    }

    /**
     * Valid only after setAppName has run, and only for index 0 to 2.
     */
    public static String getAppNameVariant(int index) {
        return appNameVariants[index];
    }

    /**
     * Opening a chat notification cancels it, drops its pending items and marks the chat read if
     * the chat is known.
     */
    private void openChatNotification(int notificationId, String from, boolean isGroup, String groupId) {
        notificationManager.cancel(notificationId);

        clearPendingNotifications(notificationId);
        String key = (isGroup) ? ChatManager.toGroupKey(groupId) : from;
        ChatHelper.Chat chat = ChatManager.getInstance().findChat(key);

        if (chat != null) {
            markMessagesAsRead(new ArrayList<>(chat.messages), isGroup, groupId, from, chat);
        }
    }

    private void applyThemeColors() {
        ThemeManager.ThemeType activeTheme = ThemeManager.getInstance().getCurrentTheme();
        defaultTextColor = activeTheme.getDefaultTextColor();
        themeBgColor = activeTheme.getThemeBgColor();
        headerColor = activeTheme.getHeaderColor();
        backgroundColor = activeTheme.getBackgroundColor();
        dividerColor = activeTheme.getDividerColor();
        linkColor = activeTheme.getLinkColor();

        // Dark themes use black for every tab and badge colour. Light themes mix white, black and
        // the selected-tab colour, and the overflow icon is tinted to match.
        if (ThemeManager.isDarkTheme()) {
            darkThemeColor = Color.BLACK;
            badgeCount = Color.BLACK;
            selectedTint = Color.BLACK;
            selectedTintDark = Color.BLACK;
            tabColor = Color.BLACK;
            tintOverflowIcon(toolbar, getTabColor(true));
        } else {
            darkThemeColor = Color.WHITE;
            badgeCount = AppUtils.getThemeColor(R.color.colorFontTabsTitleSelected);
            selectedTint = Color.WHITE;
            selectedTintDark = Color.BLACK;
            tabColor = defaultTextColor;
            tintOverflowIcon(toolbar, darkThemeColor);
        }
        // Applied last so it wins over the theme colours read above.
        if (callStateCode != -2) {
            defaultTextColor = callStateCode;
            themeBgColor = callStateCode;
            headerColor = callStateCode;
            backgroundColor = callStateCode;
            dividerColor = callStateCode;
            linkColor = callStateCode;
        }
    }

    public static int getThemeColorSecondary() { return themeBgColor; }

    public static int getThemeColorPrimary() { return ThemeManager.isColoredTheme() ? defaultTextColor : dividerColor; }

    /**
     * The notification is cancelled even when the call-back cannot be made. The call is video when
     * the media type contains "video" in any case, e.g. "Video" or "VIDEO".
     */
    private void handleMissedCallIntent(int notificationId, Intent data, String phone) {
        notificationManager.cancel(notificationId);

        String mediaType = data.getStringExtra("NTY_MSTYPE");
        ChatHelper.ChatThread contact = ChatManager.getInstance().findContact(phone);

        if (mediaType == null || contact == null) {
            return;
        }
        String type = mediaType.toLowerCase();
        CallHelper.makeCall(contact.userId, type.contains("video"));
    }

    public static int getThemeColorAccent() { return linkColor; }

    public static int getThemeColorForMode(boolean isDarkMode) {
        return isDarkMode ? dividerColor : tabColor;
    }

    private void onProfileClicked(View view) {
        openProfile();
    }

    public static int getToolbarColor() {
        if (ThemeManager.isDarkTheme() || ThemeManager.isColoredTheme())
            return themeBgColor;
        return defaultTextColor;
    }

    private void syncProfileCompany() {
        ChatHelper.CallState preferences = SettingsManager.getInstance().getPrefs();
        accountInfo.company = preferences.profile.company;
    }

    public void showCallNotification(boolean show) {
        // Hiding null-checks the manager. The paths below assume it is set.
        if (!show) {
            if (notificationManager != null) {
                notificationManager.cancel(R.string.app_name);
            }
            return;
        }

        List<String> activeCalls = ChatManager.getInstance().getActiveCallIds();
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

        ChatHelper.CallInfo callInformation = ChatManager.getInstance().findCallByIds(null, currentCallKey);
        if (callInformation == null || callInformation.isEnded()) {
            notificationManager.cancel(R.string.app_name);
            return;
        }

        // A lone incoming call gets no ongoing notification. In the background the incoming-call
        // bar is shown instead.
        if (activeCalls.size() == 1 && callInformation.direction == ChatHelper.CallDirection.Incoming) {
            notificationManager.cancel(R.string.app_name);
            if (isInBackground(false)) {
                showNotificationBar(callInformation.sessionId, callInformation.getSessionType(), callInformation.userId, callInformation.groupId, false);
            }
            return;
        }

        String sessionId = callInformation.sessionId;
        Intent callIntent = new Intent(this, PendingIntentNotification.class);
        callIntent.putExtra("NTY_SID", sessionId);
        callIntent.putExtra("NTY_USER", callInformation.userId);
        callIntent.putExtra("NTY_IS_GROUP", callInformation.isGroup);
        callIntent.putExtra("NTY_GROUP_ID", callInformation.groupId);
        callIntent.putExtra("NTY_STYPE", callInformation.getSessionType());
        // A random action makes each Intent distinct. Request code 0 and FLAG_UPDATE_CURRENT then
        // make a fresh PendingIntent instead of matching an older one.
        callIntent.setAction(getAppName() + Math.random());

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String contentTitle = LanguageManager.formatString("M807","%s ongoing call", getResources().getString(R.string.app_name));
        LanguageManager.getLocalized("M604","Touch to return to the call.");

        // connectTime <= 0 means not yet connected, so the timestamp falls back to the start time.
        long callConnectTime = callInformation.connectTime <= 0 ? callInformation.startTime : callInformation.connectTime;
        String channelId = getAppName() + "call_channel_id";
        String channelDescription = getAppName() + " call Notification";

        // The channel is created only once. Its low importance, no sound and no vibration are
        // fixed from then on.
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

                // The count badge is shown only with more than one call.
                if(activeCalls.size() != 1){
                    notificationBuilder.setNumber(activeCalls.size());
                }

        removeNotification(null, callInformation.userId, callInformation.groupId);
        // Every ongoing-call notification uses the R.string.app_name id, so each post replaces the
        // last and each cancel above removes it.
        notificationManager.notify(R.string.app_name, notificationBuilder.build());
    }

    public void setScreenWakeFlags(boolean enable) {
        // API 27+ uses the activity methods. Older versions use window flags, which also keep the
        // screen on.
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
        // Keyguard dismissal is requested for both values of enable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
        }
    }

    public void setAudioMode(String mode) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Two saved modes, each starting at -1. "initial" saves into lastChatColor and the default
        // case restores it. "capture" saves into lastNotifId and "reset" restores it.
        switch (mode) {
            case "initial":
                lastChatColor = audioManager.getMode();
                // Removing first leaves only one pending hideBarRunnable, run 500 ms after the
                // latest "initial".
                handler.removeCallbacks(hideBarRunnable);
                handler.postDelayed(hideBarRunnable, 500);
                break;
            case "reset":
                audioManager.getMode();
                audioManager.setMode(lastNotifId);
                break;
            case "capture":
                lastNotifId = audioManager.getMode();
                break;
            default:
                audioManager.getMode();
                audioManager.setMode(lastChatColor);
        }
    }

    public void showNewChatMenu(boolean visible) {

        // Any open popup is dismissed first, so at most one exists.
        if (optionsAdapter != null) {
            if (optionsAdapter.isShowing()) {
                optionsAdapter.dismiss();
            }
            optionsAdapter = null;
        }
        if (!visible) {
            // When the menu closes, a deferred tab switch is applied, but only to a main screen,
            // and then cleared.
            if (pendingScreen != ChatHelper.ScreenType.None && isMainScreen(pendingScreen)) {
                initialScreen = pendingScreen;
                updateTabSelection(initialScreen);
                pendingScreen = ChatHelper.ScreenType.None;
            }
            return;
        }

        optionItems.clear();
        LanguageManager.getLocalized("D302","Start a group chat");
        optionItems.add(new PopupMenu2.MenuItem2("Start a group chat", -1, "Start a group chat"));
        LanguageManager.getLocalized("","Start conference");
        optionItems.add(new PopupMenu2.MenuItem2("Start conference", -1, "Start conference"));
        LanguageManager.getLocalized("D305","Schedule a meeting");
        // This item's key "meeting" differs from its label. handleNewChatOption receives these
        // items.
        optionItems.add(new PopupMenu2.MenuItem2("meeting", -1, "Schedule a meeting"));
        LanguageManager.getLocalized("D149","Blast message");
        optionItems.add(new PopupMenu2.MenuItem2("Blast message", -1, "Blast message"));

        MainActivity activity = MainActivity.getInstance();
        optionsAdapter = new PopupMenu2(activity, -1, null, null);
        optionsAdapter.setItems(optionItems, (index, selected, item) -> this.handleNewChatOption(index, selected, item));
        optionsAdapter.setWidth(ScreenUtils.dpToPx(ScreenUtils.isSmallScreen ? 300 : 350));
        optionsAdapter.setVerticalOffset(ScreenUtils.dpToPx(10));
        optionsAdapter.setOutsideTouchable(true);
        optionsAdapter.show();

    }

    public void startChatSession(Context context, ChatHelper.ChatThread contact, String info) {
        releaseMediaHelper();
        contactPopup = new ContactPopup(context, contact,info);
        contactPopup.show();
    }

    public FcmMessage getNotificationHandler() {
        return notificationHandler;
    }

    public void startChatSessionWithOption(Context context, ChatHelper.ChatThread contact, String query, ChatHelper.MeetingInfo scheduledMeeting) {
        releaseMediaHelper();
        contactPopup = new ContactPopup(context, contact,query, scheduledMeeting);
        contactPopup.show();
    }

    public FragmentManager getFragmentManagerHost() {
        return getSupportFragmentManager();
    }

    public void handleDeepLink(Intent intent) {
        if (intent == null) return;
        // The id is looked up in order: SM_ID extra, then customAppUri extra, then the link text.
        // The first non-null wins.
        String smid = intent.getStringExtra("SM_ID");
        if (smid == null) {
            smid = intent.getStringExtra("customAppUri");
        }
        if (smid == null) {
            Uri uri = intent.getData();
            if (uri != null) {
                // Takes the text after the first '='. For "x?id=abc" that is "abc", which is then
                // decoded. With further '=' only the second segment is used.
                String[] segments = uri.toString().split("=");
                if (segments.length >= 2) {
                    smid = segments[1];
                    if (!TextUtils.isEmpty(smid)) {
                        smid = AppUtils.decodeTemp(smid);
                    }
                }
            }
        }
        // Stored only when non-empty, so an earlier KIMID is not overwritten by a missing one.
        if (!TextUtils.isEmpty(smid)) {
            AppPrefs.putGlobalString("KIMID",smid);
        }
    }

    public void refreshCurrentTab() {
        updateBottomBar(currentScreen);
    }

    public void updateBottomBar(ChatHelper.ScreenType screen) {

        switch (screen) {
            case Contacts:
            case Chats:
            case Calls:
            case Conferences:

                fabAdd.show();
                fabAdd.setClickable(true);

                // Switching to a different main tab closes an open fab menu. Staying on the same
                // tab keeps it open.
                if (screen != currentScreen && addFab.getVisibility() == View.VISIBLE) {
                    fabMenuOpen = false;
                    animateFabs( true);
                }
                break;
            default:
                if (addFab.getVisibility() == View.VISIBLE) {
                    fabMenuOpen = false;
                    animateFabs(true);

                }
                // Both checks are needed: isShown also depends on ancestors, getVisibility only on
                // the fab itself.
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

    public void updateMyStatus(ChatHelper.ReplyChain replyContainer) {
            LanguageManager.getLocalized("","My Status");
            contactsTab.setText("My Status");

        // The status indicator shows only for a non-empty status that is neither expired nor
        // hidden.
        boolean hideIndicator = replyContainer.isEmpty() || replyContainer.isExpired || replyContainer.isHidden;
        avatarView2.setVisibility(hideIndicator ? View.GONE : View.VISIBLE);
    }

    public void onUnreadCountChanged(int unreadCount) {
        // Nothing to update here.
    }

}
