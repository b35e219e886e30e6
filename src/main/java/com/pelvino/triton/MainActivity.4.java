package com.pelvino.triton;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.a_2;
import androidx.core.app.n;

import com.pelvino.triton.dialog.ContactPopup;
import com.pelvino.triton.apputils.AppUtilsHolder;
import com.pelvino.triton.AudioUtils;
import com.pelvino.triton.apputils.FileUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.SoundPlayer;
import com.pelvino.triton.apputils.TimeUtils;
import com.pelvino.triton.apputils.VibrationManager;
import com.pelvino.triton.apputils.VibrationPlayer;
import com.pelvino.triton.whiteboard.WhiteboardFragment;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements BaseChatFragment.OnFragmentSelectedListener,
        a_2.c_2, View.OnClickListener, NetworkReceiver.Listener {
    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    //-----------------------------------------------------------------------------------------------------------------
    //variables
    //-----------------------------------------------------------------------------------------------------------------

    public static final String CHANNEL_ID
            = getAppName() + "_channel_id";
    public static final String CHANNEL_NAME
            = getAppName() + " Notification";
    public static boolean isForeground = false;
    private final n fragmentManagerHost;
    /**
     * Keyed by notification id. The lists are read to skip messages already shown in that
     * notification.
     */
    private final Map<Integer, List<ChatHelper.ChatMessage>> chatMessagesByTab = new HashMap<>();
    private final Runnable hideBarRunnable;
    private final BackgroundTask backgroundTask;
    private ContactPopup afHelper;
    private Dialog dialog;
    private Intent pendingIntent;
    private NotificationManager notificationManager;
    private boolean isLoading;
    private FloatingActionButton callFab;
    private ImageView avatarView2;
    private TextView nameText;
    private TextView subtitleText, nameLabel, appInfoText;
    private LinearLayout bottomBar;

    /**
     * Holds at most one SoundPlayer. Each run stops the previous one before starting a new one.
     */
    private static class BackgroundTask implements Runnable {
        private SoundPlayer notification;
        private String address, address2;
        private int mode;
        private String text;
        public long startTime = -1;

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
            // With mode -1 and no text there is nothing to play. Any current sound keeps playing
            // and startTime is unchanged.
            if (mode == -1 && TextUtils.isEmpty(text)) return;

            // The old player is stopped before its reference is replaced, so two sounds never
            // overlap and the old one is never left unreachable while still playing.
            cancelNotification();
            notification = new SoundPlayer(this.address, address2, this.mode, text);
            notification.setLooping(false);
            if (!TextUtils.isEmpty(text)) {
                // text mins time limit
                notification.setDurationSeconds(5);
            }
            notification.play();
            // Stays -1 until the first run that reaches play().
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * If user has not set any custom notifications we use default notification from {@link Moca}
     */
    public void handleNotification(String sessionId, String type, String contactNo, final String groupId,
                                   final boolean isOpposite) {
        ChatHelper.DoNotDisturbSettings dsd = CallController.getInstance().getPrefs().alerts.doNotDisturb;
        boolean blockBackgroundAlerts;
        boolean blockVibration;
        boolean isQuietTimeActive;
        // There are three quiet-hour states. Inside an enabled schedule counts as quiet. An
        // enabled schedule outside its hours, or DND switched off, means no restrictions. DND
        // enabled without a schedule is always quiet. applySchedule runs only in the first case.
        if (dsd.scheduleEnabled && dsd.isInSchedule(dsd.now())) {
            /*******quiet hours by schedule ************/
            blockBackgroundAlerts = !dsd.allowBackgroundAlerts;
            blockVibration = !dsd.allowVibration;
            dsd.applySchedule();
            isQuietTimeActive = true;
        } else if (!dsd.enabled || dsd.scheduleEnabled) {
            blockBackgroundAlerts = false;
            blockVibration = false;
            isQuietTimeActive = false;
        } else {
            /*******quiet hours always on ************/
            blockBackgroundAlerts = !dsd.allowBackgroundAlerts;
            blockVibration = !dsd.allowVibration;
            isQuietTimeActive = true;
        }

        MocaSettings.MOCA_NOTIFICATIONS notificationSettings;
        // groupId takes precedence over contactNo. With both empty, the global settings are used
        // below.
        if (!TextUtils.isEmpty(groupId)) {
            notificationSettings = Moca.instance().getNotificationsByGroupId(groupId);
        } else if (!TextUtils.isEmpty(contactNo)) {
            notificationSettings = Moca.instance().getNotificationsByContactNo(contactNo);
        } else {
            notificationSettings = null;
        }

        boolean muteActive = notificationSettings != null && notificationSettings.isMuteActive();

        //if user did not set custom for this chat use for default
        if (notificationSettings == null || (!muteActive && !notificationSettings.isCustomizationOn())) {
            notificationSettings = Moca.instance().getNotifications();
            notificationSettings.setImPlaySoundOn(true);
            notificationSettings.setCustomizationOn(false);
        }

        final ChatHelper.CallState callState = CallController.getInstance().getPrefs();
        final boolean isDeviceLocked = TimeUtils.isDeviceLocked(getInstance());
        final boolean keepScreenAwake = callState != null && callState.lockScreen.keepAwake;
        final boolean turnScreenOn = callState != null && callState.lockScreen.alertOnLockScreen;
        // Read once up front, so every branch below uses the same background state.
        final boolean isBackground = isInBackground(false);
        boolean cpuLock;

        switch (type) {
            case "ft":
            case "im":
            case "gft":
            case "gim": {
                boolean isChatActiveForThis = false;
                // During quiet time, allowMessages decides alone, even for a muted chat. Outside
                // quiet time, mute blocks the chat notification.
                if ((!isQuietTimeActive && !muteActive) || (isQuietTimeActive && dsd.allowMessages)) {
                    isChatActiveForThis = ChatViewController.isChatActive()
                            && ChatViewController.isCurrentChat(contactNo, groupId);
                    //no notification bar on lock/chat active
                    if (!isChatActiveForThis && (!isDeviceLocked || turnScreenOn)) {
                        showChatNotification(sessionId, type, notificationSettings);
                    }
                }

                // Vibration is skipped whenever this contact or group is the current chat, even if
                // the chat view is not active.
                if (!blockVibration && !muteActive && !isChatActiveForThis
                        && !ChatViewController.isCurrentChat(contactNo, groupId)) {
                    VibrationManager.getInstance().vibrate2(notificationSettings.getImVibrateLevel());
                }
                cpuLock = false;
                break;
            }
            case "ss": {
                ChatHelper.CallInfo session = AppController.getInstance().findCallByIds(sessionId, null);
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
                ChatHelper.CallInfo call = AppController.getInstance().findCallByIds(sessionId, null);
                if (call != null) {
                    // With another call already active, only the notification bar is shown. The
                    // early return also skips the wake lock and the later notification-bar logic.
                    if (AudioUtils.checkCallActive(false)) {
                        showNotificationBar(sessionId, type, contactNo, groupId, false);
                        return;
                    }

                    AppController.getInstance().dismissDialog();
                    if ((!isQuietTimeActive && !muteActive) || (isQuietTimeActive && dsd.allowCalls)) {
                        String soundFilePathOnCall = null;
                        // A ringtone path is chosen only when isOpposite is set. The chat's custom
                        // call sound is preferred, and the system default ringtone is used
                        // otherwise.
                        if (isOpposite) {
                            if (!TextUtils.isEmpty(notificationSettings.getCallFilePath())) {
                                //set sound path
                                soundFilePathOnCall = notificationSettings.getCallFilePath();
                            } else {
                                if (TextUtils.isEmpty(soundFilePathOnCall)) {
                                    Uri ringuri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(),
                                            RingtoneManager.TYPE_RINGTONE);
                                    soundFilePathOnCall = FileUtils.getPath(getInstance(), ringuri);
                                }
                            }
                        }

                        // For a capture call whose session is already playing in VibrationPlayer,
                        // the audio mode is switched instead of starting a ringtone.
                        if (call.captureEnabled && call.isCaptureCall()) {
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
                        VibrationManager.getInstance().vibrate2(notificationSettings.getCallVibrateLevel());
                    }
                }

                // Only in the foreground: profile screens are closed so the call view can come to
                // the front. Only an incoming call opens the call view.
                if (!isBackground) {
                    if (BuddyProfileActivity.isActive()) {
                        Activity buddyProfileActivity = BuddyProfileActivity.getInstance();
                        buddyProfileActivity.finish();
                    } else if (ProfileActivity.isActive()) {
                        Activity profileActivity = ProfileActivity.getInstance();
                        profileActivity.finish();
                    }

                    if (call != null && call.callDirection == ChatHelper.CallDirection.Incoming) {
                        setScreenWakeFlags(true);
                        closeOptionsMenu();
                        showScreen(ChatHelper.ScreenType.CallView, call.id);
                    }
                }
                // Only call types ask for the CPU to be held with the wake lock.
                cpuLock = true;
                break;
            }
            default:
                cpuLock = false;
                break;
        }

        // The wake lock is taken only when the device is locked and the keep-awake preference is
        // on.
        if (isDeviceLocked && keepScreenAwake) {
            TimeUtils.manageWakeLock(this, true, cpuLock);
        }

        //show notification bar
        if (isOpposite) {
            // In the background, a muted chat with notifications off shows nothing. An unmuted
            // incoming call that is still ringing brings this activity and the call view forward
            // instead of posting a bar.
            if (isBackground && !blockBackgroundAlerts) {
                if (muteActive) {
                    if (!notificationSettings.isNotificationOn()) {
                        return;
                    }
                } else {
                    ChatHelper.CallInfo callInfo = AppController.getInstance().findCallByIds(sessionId, null);
                    if (callInfo != null && callInfo.callDirection == ChatHelper.CallDirection.Incoming &&
                            callInfo.isRinging()) {
                        // incoming call while in background: bring the call screen to front
                        Intent i = new Intent(MainActivity.this, MainActivity.class);
                        MainActivity.this.startActivity(i);
                        setScreenWakeFlags(true);
                        closeOptionsMenu();
                        showScreen(ChatHelper.ScreenType.CallView, callInfo.id);
                        return;
                    }
                }
            } else if (isDeviceLocked) {
                if (muteActive && !notificationSettings.isNotificationOn()) {
                    return;
                }
            } else {
                // In the foreground, the current chat gets no bar, except for whiteboard types.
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
            // findGroup is dereferenced directly, so the group must already be known for any
            // non-empty groupId.
            title = AppController.getInstance().findGroup(groupId).name;
            isGroup = true;
        } else {  //we get name for private chat
            ChatHelper.ChatThread chatThread = AppController.getInstance().findContact(contactNo);
            if (chatThread != null) {
                title = chatThread.name;
                user = contactNo;
            } else {
                title = contactNo;
                user = contactNo;
            }
            isGroup = false;
        }

        // file transfers share the notification of their chat
        if (type.equals("ft")) {
            // File transfers reuse the id of their chat type, so an "ft" from a contact updates
            // the same notification as that contact's "im" instead of adding a second one.
            id = buildNotificationId(user, "im", groupId);
        } else if (type.equals("gft")) {
            id = buildNotificationId(user, "gim", groupId);
        } else {
            id = buildNotificationId(user, type, groupId);
        }

        int unread = 0;
        ChatHelper.Chat chat = null;

        ChatHelper.CallInfo callInfo = null;
        int whiteboardUnreadCount = 0;

        //get missed count
        switch (type) {
            case "groupwbim":
            case "wbim":
                ChatHelper.WhiteboardItem whiteboardItem = WhiteboardFragment.findWbSession(sessionId);
                if (whiteboardItem != null) {
                    // All whiteboard sessions collapse into one notification id built from "wb"
                    // alone, whatever the session or sender.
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
                callInfo = AppController.getInstance().findCallByIds(sessionId, null);
                break;
            default:
                // Types not listed here, such as "ss", return without posting anything.
                return;
        }

        final ChatHelper.CallState prefs = CallController.getInstance().getPrefs();
        boolean fullLock = false;
        if (prefs != null) {
            fullLock = prefs.lockScreen.hideContent;
        }

        boolean isChatType = false;
        if (type.equals("im") || type.equals("gim")
                || type.equals("groupim") || type.equals("ft")
                || type.equals("gft")) {
            isChatType = true;
        }

        Notification notification;
        String text2 = null;

        if (isChatType) {
            if (prefs != null && chat != null && chat.messages.size() != 0) {
                //set text
                ChatHelper.ChatMessage lastMessage = chat.messages.get(chat.messages.size() - 1);
                String messageText;
                // A sessionId of "groupadd" marks a group-add event rather than a real session. It
                // gets its own text and no Mark as Read or Reply actions.
                if (type.equals("gim") && sessionId.equals("groupadd")) {
                    if (!TextUtils.isEmpty(contactNo)) {
                        ChatHelper.ChatThread mocaGroupEntry = AppController.getInstance().findContact(contactNo);
                        if (mocaGroupEntry != null) {
                            contactName = mocaGroupEntry.name;
                        }
                    } else {
                        contactName = "";
                    }
                    messageText = contactName + " added you";
                } else {
                    messageText = Html.fromHtml(lastMessage.toHtml()).toString();
                }

                text2 = getNotificationText(type, callInfo, fullLock, messageText);
            }
        } else {
            text2 = getNotificationText(type, callInfo, fullLock, null);
        }

        final androidx.core.app.i.e_2 b = new androidx.core.app.i.e_2(this, CHANNEL_ID);
        b.g(true);
        b.z(R.drawable.app_icon);
        // Titles follow a fixed priority. More than one unread whiteboard shows the count. Hidden
        // lock-screen content on a chat shows only the unread count, e.g. "Team (3 Messages)".
        // Otherwise the plain title is shown.
        if (whiteboardUnreadCount > 1) {
            b.l("Whiteboard" + " (" + whiteboardUnreadCount + ")");
        } else if (isChatType && fullLock) {
            b.l(title + " (" + unread + " Messages)");
        } else {
            b.l(title);
        }

        // set when the newest message of the chat is an outgoing one
        boolean lastMessageMine = false;
        if (sessionId.equals("groupadd")) {
            b.l(AppUtilsHolder.isNormalOrSmall ? "" + title + " : Added you" :
                    "Added you to this conversation '" + title + "'");
        } else if (!fullLock && chat != null && isChatType) {
            b.k(text2);
            androidx.core.app.i.f_2 inboxStyle = new androidx.core.app.i.f_2(b);

            int i = 0;
            //for inbox style
            int countInbox = Math.min(unread, 5);
            addPendingItem(id, null);

            List<ChatHelper.ChatMessage> oldMessages = new ArrayList<>();

            // Messages already stored under this notification id are not added again; matching is
            // by message id. The list stays empty when the id has no entry.
            if (chatMessagesByTab.size() != 0) {
                for (Map.Entry<Integer, List<ChatHelper.ChatMessage>> entry : chatMessagesByTab.entrySet()) {
                    if (id == entry.getKey()) {
                        oldMessages = entry.getValue();
                    }
                }
            }

            for (int index = chat.messages.size() - 1; index >= 0; index--) {
                ChatHelper.ChatMessage smsMessage = chat.messages.get(index);
                if (smsMessage.isNotifiable()) {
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

            if (oldMessages.size() > 0) {
                int maxInbox = Math.min(oldMessages.size(), 5);
                // Only the last up to 5 stored messages are listed, oldest first. With 8 stored,
                // indexes 3 through 7 are used.
                for (int index = (oldMessages.size() - maxInbox); index < oldMessages.size(); index++) {
                    ChatHelper.ChatMessage message = oldMessages.get(index);
                    String sender;
                    if (message.isMine) {
                        sender = "You";
                        LanguageManager.getLocalized("V394", "You");
                    } else {
                        sender = message.hasText ? message.text : "";
                    }
                    SpannableStringBuilder itemLine = new SpannableStringBuilder(sender);

                    itemLine.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, itemLine.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (message.type != ChatHelper.MessageType.Msg && !message.isHidden) {
                        if (!message.hasMedia()) {
                            // A non-Msg, visible message without media is left out of the inbox
                            // lines entirely.
                            continue;
                        }
                        String mediaBody = buildMessagePreview(message.body);
                        if (!TextUtils.isEmpty(mediaBody)) {
                            itemLine.append(" ").append(mediaBody);
                        } else {
                            itemLine.append(" ").append(message.type.getLabel());
                        }
                    } else {
                        if (message.traceEnabled) {
                            message.logEvent(LOG_TAG + "=>showNotificationBar");
                        }
                        Spanned messageText = Html.fromHtml(buildMessagePreview(message.body));
                        itemLine.append(" ").append(messageText.toString());
                    }

                    inboxStyle.h(itemLine);
                }
            }

            // With unread 9, countInbox is 5 and the summary reads "+4 more". With 5 or fewer
            // unread, no summary is added.
            int moreItemCount = unread - countInbox;
            if (moreItemCount > 0) {
                inboxStyle.i("+" + moreItemCount + " more");
            }

            b.B(inboxStyle);
        } else {
            if (!fullLock && (type.equals("wbim") || type.equals("groupwbim"))) {
                //state for whiteboard inbox style
                b.k(text2);
                androidx.core.app.i.f_2 inboxStyle = new androidx.core.app.i.f_2(b);
                int countInbox = Math.min(whiteboardUnreadCount, 5);
                for (int index = 0; index < countInbox; index++) {
                    ChatHelper.WhiteboardItem whiteboardItem =
                            WhiteboardFragment.findWbSession(WhiteboardFragment.unreadWbIds.get(index));
                    if (whiteboardItem != null) {
                        inboxStyle.h(">>" + whiteboardItem.title);
                    }

                    if (index == countInbox) {
                        break;
                    }
                }
            } else {
                b.k(text2);
            }
        }

        boolean isCallType = false;
        // Sound setup applies only when the alert is not silent, the newest message is not mine,
        // and a sessionId exists. Call types are excluded.
        if (!silentMsg && !lastMessageMine && !TextUtils.isEmpty(sessionId)) {
            if (type.equals("call") || type.equals("audio") ||
                    type.equals("video") || type.equals("groupaudio") ||
                    type.equals("groupvideo")) {
                isCallType = true;
            }

            if (!isCallType) {
                b.w(1);

                MainActivity activity = MainActivity.getInstance();
                // A sound is set only when no MainActivity instance exists and music is playing.
                if (activity != null || !isMusicPlaying()) {
                    b.A(null);
                } else {
                    b.A(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel =
                    notificationManager.getNotificationChannel(CHANNEL_ID);
            // The channel is built only when it doesn't exist yet. Once the platform has a
            // channel, it keeps that channel's sound and importance, so the setSound calls below
            // only take effect on first creation.
            if (mChannel == null) {
                mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_HIGH);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(false);
                mChannel.setShowBadge(false);
            }

            MainActivity activity = MainActivity.getInstance();
            // With a MainActivity instance present, the channel is given no sound.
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

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Set the Channel ID for Android Oreo notification support.
        b.h(CHANNEL_ID);
        b.C(title + " : " + text2);

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("NTY_ID", id);
        intent.putExtra("NTY_SID", sessionId);
        intent.putExtra("NTY_USER", user);
        intent.putExtra("NTY_IS_GROUP", isGroup);
        intent.putExtra("NTY_GROUP_ID", groupId);

        String STYPE_IDEN = "NTY_STYPE";
        // A text containing "missed" moves the real type to NTY_MSTYPE and puts "missed" in
        // NTY_STYPE. For example, a missed "video" gives NTY_STYPE="missed" and
        // NTY_MSTYPE="video".
        if (!TextUtils.isEmpty(text2) && text2.toLowerCase().contains("missed")) {
            intent.putExtra("NTY_STYPE", "missed");
            STYPE_IDEN = "NTY_MSTYPE";
        }
        intent.putExtra(STYPE_IDEN, type);

        if (isChatType) {
            if (prefs != null && !prefs.lockScreen.hideContent) {
                if (!lastMessageMine && !sessionId.equals("groupadd")) {
                    b.a(R.drawable.ic_done_black_24dp, "Mark as Read",
                            createBroadcastIntent(this, "TRITONMARKASREAD", intent, id));
                }

                //add reply action if supported
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !sessionId.equals("groupadd")) {
                    androidx.core.app.i.a_2.a_3 reply = new androidx.core.app.i.a_2.a_3(
                            android.R.drawable.ic_media_play,
                            "Reply",
                            createBroadcastIntent(this, "TRITONCHATMSGREPLY", intent, id)
                    );

                    reply.a(fragmentManagerHost);
                    reply.d(true);
                    b.b(reply.b());
                }
            }
            // Chat notifications carry a dismiss broadcast, so removing them from the bar is
            // reported back.
            b.g(false);
            b.n(createBroadcastIntent(this, "TRITONNOTIFICATIONDISMISS", intent, id));
        } else if (callInfo != null && !callInfo.handled) {
            // If another call is already active, this call is removed and posted without
            // Accept/Reject.
            if (AudioUtils.checkCallActive(false)) {
                AppController.getInstance().removeCall(sessionId);
            } else {
                b.v(true);
                b.a(android.R.drawable.sym_action_call, "Accept",
                        createBroadcastIntent(this, "TRITONAVCALLACCEPT", intent, id));
                b.a(android.R.drawable.ic_menu_close_clear_cancel, "Reject",
                        createBroadcastIntent(this, "TRITONAVCALLREJECT", intent, id));
            }
        } else if (!type.equals("wbim") && !type.equals("groupwbim")) {
            // Any earlier notification with this id is cancelled first, so a repeated missed call
            // is posted again rather than updated in place.
            if (!TextUtils.isEmpty(text2) && text2.toLowerCase().contains("missed")) {
                //remove if old missed call is already there
                notificationManager.cancel(id);
                // The substring checks also match "groupaudio" and "groupvideo".
                if (type.contains("call") || type.contains("audio") || type.contains("video")) {
                    //show buttons only for call types
                    LanguageManager.getLocalized("", "Call Back");
                    b.a(android.R.drawable.sym_action_call, "Call Back",
                            createBroadcastIntent(this, "TRITONCALLBACK", intent, id));

                    LanguageManager.getLocalized("", "View now");
                    b.a(android.R.drawable.ic_menu_view, "View now",
                            createBroadcastIntent(this, "TRITONVIEWMISSED", intent, id));

                    //add notification action
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        androidx.core.app.i.a_2.a_3 reply = new androidx.core.app.i.a_2.a_3(
                                R.drawable.ic_menu_send,
                                "Message",
                                createBroadcastIntent(this, "TRITONCHATMSGREPLY", intent, id));

                        reply.a(fragmentManagerHost);
                        reply.d(true);
                        b.b(reply.b());
                    }
                }
            }
        } else {
            b.v(true);
        }

        intent.setClass(this, PendingIntentNotification.class);

        int flag;
        if (type.equals("wbim") || type.equals("groupwbim")) {
            // Every notification shares this request code with its id, so a newer PendingIntent
            // for the same id is matched to the existing one. Without FLAG_UPDATE_CURRENT, the
            // whiteboard path keeps the extras from the first intent created under the shared "wb"
            // id.
            flag = PendingIntent.FLAG_ONE_SHOT;
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, id, intent, flag);
            b.j(resultPendingIntent);
        } else {
            flag = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, id, intent, flag);
            b.j(resultPendingIntent);
        }

        notification = b.c();

        // Display the notification
        notificationManager.notify(id, notification);
    }

    public void openBuddyProfile(Object object) {
        if (object instanceof ChatHelper.ChatThread) {
            ChatHelper.ChatThread chatThread = (ChatHelper.ChatThread) object;
            Intent intent = new Intent(MainActivity.this, BuddyProfileActivity.class);
            intent.putExtra("buddy_intent", chatThread);
            startActivity(intent);
        }
    }
}
