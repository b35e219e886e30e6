/*
 * Receives push data messages, decodes their Base64 XML payload into an FcmMessage, and turns each
 * one into Android notifications for chats, calls and server notices. onMessageReceived parses and
 * filters the payload, then checks call messages against the list stored in the ".gcm.dat" object
 * file: it marks calls missed, drops calls accepted elsewhere, or ignores duplicates. Surviving
 * messages go to showNotifications and, for non-chat types or below Android N, also to
 * showMessageNotification. On N and later, chat messages are grouped per conversation in the
 * static pendingChats list, with one inbox notification per chat and a summary notification with
 * id 5000. Static fields hold the notification manager, the single pending removal or expiry
 * runnable, and tone timestamps, so sounds are throttled across messages and instances.
 * takeFcmMessages drains the stored messages into MOCA_FCM_INFO records; a debounced refresh also
 * does this three seconds after the latest message.
 */
package com.pelvino.triton.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvino.triton.CallHelper;
import com.pelvino.triton.ChatViewController;
import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.AppController;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.PendingIntentNotification;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.BadgeCounter;
import com.pelvino.triton.apputils.ContactShare;
import com.pelvino.triton.apputils.ForwardMessage;
import com.pelvino.triton.apputils.LinkPreviewFetcher;
import com.pelvino.triton.apputils.LocationInfo;
import com.pelvino.triton.apputils.MeetingInfo;
import com.pelvino.triton.apputils.QuoteMessage;
import com.pelvino.triton.apputils.ReplyMessage;
import com.pelvino.triton.emoji.Emojicon;
import com.pelvino.tritonsdk.MOCA_FCM_INFO;
import com.pelvino.tritonsdk.Moca;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService
        implements LinkPreviewFetcher.PreviewCallback {

    /**
     * Used as the caller tag when the open chat view is asked to refresh.
     */
    private final static String LOG_TAG = MyFirebaseMessagingService.class.getSimpleName();

    /**
     * Holds the runnable for the latest delayed removal, missed-marking or call expiry. Each path
     * that stores a new one removes the previous one from the handler first, so a new call message
     * also unschedules an earlier 45-second expiry.
     */
    private static Runnable pendingRemoveRunnable = null;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * first initialises this class; every posted task runs there.
     */
    private static final Handler handler = new Handler();
    /**
     * Fetched lazily by the instance methods and kept static so the static cancel methods can
     * reach it; until the first fetch those cancel methods do nothing.
     */
    private static NotificationManager notificationManager = null;
    public static boolean suppressNotifications = false;

    /**
     * Time of the last message tone or vibration, compared against a 5000 ms window; the initial
     * -1 makes the first comparison always pass the window.
     */
    private static long lastRingTime = -1;
    /**
     * Time of the last call ring or call vibration, with the same 5000 ms window as lastRingTime.
     */
    private static long lastCallToneTime = -1;
    /**
     * Set once a live call tone has started so later message tones are not replayed over it; every
     * path that ends, misses or removes a call resets it.
     */
    private static boolean soundPlayed = false;
    /**
     * Conversations currently shown as grouped chat notifications, matched by Conversation.key; it
     * is locked while showNotifications regroups and while clearPendingChats empties it.
     */
    private final static List<ChatHelper.Conversation> pendingChats = new ArrayList<>();

    /**
     * Records each incoming message and returns the messages related to it, which
     * showNotifications counts and groups.
     */
    private final PushMessageManager notificationHelper = new PushMessageManager();
    /**
     * Debounced refresh: only when both the activity and the SDK instance exist, it drains and
     * clears the stored messages, hands them over with the activity's current intent, then removes
     * every notification of this app.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (MainActivity.getInstance() != null && Moca.instance() != null) {

                List<MOCA_FCM_INFO> messages;
                messages = takeFcmMessages(true);

                Moca.instance().handleFcmMessages(MainActivity.getInstance().getIntent(), messages, true);
                cancelAllNotifications();
            }
        }
    };

    /**
     * Counters rebuilt by showNotifications and addToGroupNotification; showMessageNotification
     * and showSummaryNotification read them to build titles such as "5 messages from 2 chats.".
     */
    private int chatCount = 0;
    private int messageCount = 0;
    private int missedCallCount = 0;
    /**
     * Cached id of the logged-in user, read lazily from scoped prefs by the helpers that must tell
     * own messages from received ones.
     */
    private String loggedInUser = null;

    /**
     * Implemented because rejectCall enqueues its request with this service as the callback; the
     * outcome of the reject request is not used.
     */
    @Override
    public void onPreviewResult(boolean success, LinkPreviewFetcher.PreviewRequest request, LinkPreviewFetcher.PreviewResult result) {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Setup runs first so prefs and the helper can be used; any exception is swallowed and
        // processing continues with whatever was initialised.
        try {
            AppPrefs.initPrefs(this);
            AppUtils.setAppContext(this);
            notificationHelper.init(this);
        } catch(Exception ex) {
        }

        Map<String, String> data = remoteMessage.getData();

        // Only data messages are handled; a push with an empty data map leaves this method without
        // any effect.
        if(data.size() > 0) {
            if(data.size() == 0)
                return;

            // The whole payload travels as Base64-encoded XML under the "message" key; a missing
            // or empty value ends processing.
            String xmlBase64Encoded = data.get("message");

            if(TextUtils.isEmpty(xmlBase64Encoded))
                return;

            // Base64.DEFAULT accepts the standard alphabet and tolerates line breaks in the
            // encoded text.
            byte[] xmlBytes = Base64.decode(xmlBase64Encoded, Base64.DEFAULT);

            if(xmlBytes == null)
                return;

            // Decoded with the platform default charset, which is UTF-8 on Android.
            String messageString = new String(xmlBytes);

            if(TextUtils.isEmpty(messageString))
                return;

            FcmMessage incomingFcm = new FcmMessage();

            String appName = getResources().getString(R.string.app_name);
            MainActivity.setAppName(appName, false);

            // The message is dropped before any stored state is touched when it fails to parse, is
            // blank, or is of a kind that is not displayed.
            if(!incomingFcm.parseXml(messageString))
                return;

            if(incomingFcm.isBlank())
                return;

            if(!incomingFcm.isDisplayable())
                return;

            incomingFcm.resolveDisplayBody();

            // Server notices are added to the controller on the handler thread, and only while the
            // activity and the SDK instance exist. Setting flagged afterwards stops
            // takeFcmMessages from adding the same notice again as a "push" entry.
            if(incomingFcm.isServerNotify() && MainActivity.getInstance() != null && Moca.instance() != null) {
                handler.post(() -> {
                    if(AppController.getInstance() != null) {
                        AppController.getInstance().addServerNotificationAndRefresh("live", incomingFcm);
                    }
                    incomingFcm.flagged = true;
                });
            }

            // Calls without an id get one built from sender and timestamp, then Base64 encoded, so
            // lookups by call id have a key; for sender "100" and timestamp 42 the raw id is
            // "log_100_42".
            if(incomingFcm.isRealtimeCall()) {
                if(TextUtils.isEmpty(incomingFcm.getCallId())) {
                    incomingFcm.setCallId("log_" + incomingFcm.getFrom() + "_" + incomingFcm.getTimestamp());
                    incomingFcm.setCallId(AppUtils.encodeBase64(incomingFcm.getCallId(), true));
                }
                // A group call that arrives with no session status is treated as a request.
                if(TextUtils.isEmpty(incomingFcm.getSessionStatus()) && incomingFcm.isGroup())
                    incomingFcm.setSessionStatus("request");
            }

            // ".gcm.dat" holds the list of earlier messages; the unchecked cast relies on that
            // file only ever holding a List of FcmMessage.
            Object storedObject = AppPrefs.readObjectFile(".gcm.dat");

            if(storedObject != null) {

                List<FcmMessage> oldGcmMessages = (List<FcmMessage>)storedObject;
                // A stored message with the same call id means this push updates a call or message
                // that is already known.
                FcmMessage oldFcmMessage = findMatchingMessage(oldGcmMessages, incomingFcm);

                if(oldFcmMessage != null) {
                    // A terminate for a known call is ignored when the stored copy is already
                    // dismissed and missed; otherwise the stored copy is marked missed on the
                    // handler, which also unschedules any pending expiry or removal.
                    if(incomingFcm.isTerminated()) {
                        if (oldFcmMessage.isDismissed() && "missed".equalsIgnoreCase(oldFcmMessage.getCallStatus())) {
                            return;
                        }

                        handler.removeCallbacks(pendingRemoveRunnable);
                        handler.post(pendingRemoveRunnable = () -> markMissedAndSave(oldFcmMessage, oldGcmMessages));
                        return;

                    } else if(incomingFcm.isAcceptedElsewhere()) {
                        scheduleRemoval(oldGcmMessages, oldFcmMessage);
                        return;
                    }
                    incomingFcm.isMissed();
                } else if(incomingFcm.isRealtimeCall()) {
                    FcmMessage activeCall = findActiveCall(oldGcmMessages);
                    if (activeCall != null) {
                        // A repeat of the ringing call, or a terminate while another call rings,
                        // is dropped; a terminate also records its id under "KFENDCID".
                        if (activeCall.getCallId().equals(incomingFcm.getCallId()) || incomingFcm.isTerminated()) {
                            if(incomingFcm.isTerminated())
                                AppPrefs.putGlobalString("KFENDCID", incomingFcm.getCallId());
                            return;
                        }

                        if (incomingFcm.isAcceptedElsewhere()) {
                            incomingFcm.dismiss();
                            scheduleRemoval(oldGcmMessages, incomingFcm);
                            return;
                        }

                        // A second call while one is ringing is shown as missed at once, counted,
                        // rejected through its reject URL, and the ringing state and wake lock are
                        // reset before the list is written back.
                        incomingFcm.setCallStatus("missed");
                        incomingFcm.dismiss();

                        countMissed(oldGcmMessages);
                        showMessageNotification(this, incomingFcm, true);
                        rejectCall(incomingFcm);
                        soundPlayed = false;
                        AppUtils.manageWakeLock(getApplicationContext(), false, false);

                        AppPrefs.writeObjectFile(".gcm.dat", oldGcmMessages);
                        return;
                    } else if(incomingFcm.isAcceptedElsewhere()) {
                        incomingFcm.dismiss();
                        scheduleRemoval(oldGcmMessages, incomingFcm);
                        return;
                    } else if(incomingFcm.isTerminated()) {
                        AppPrefs.putGlobalString("KFENDCID", incomingFcm.getCallId());
                        return;
                    }
                }
            } else if(incomingFcm.isAcceptedElsewhere()) {
                incomingFcm.dismiss();
                return;
            } else if(incomingFcm.isTerminated()) {
                AppPrefs.putGlobalString("KFENDCID", incomingFcm.getCallId());
                return;
            }

            // Every message that reaches this point is recorded and regrouped, before the
            // first-login check below.
            showNotifications(incomingFcm);
            // Before the first login, messages are grouped but trigger no refresh, individual
            // notification or badge change.
            if(AppPrefs.getFirstLoginTime() == -1)
                return;

            // Each new message pushes the refresh back by 3000 ms, so a burst of pushes leads to
            // one drain 3 s after the last of them.
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 3000);

            // Silent messages stop here: they are grouped above but get no individual notification
            // and no badge change.
            if(incomingFcm.isSilent())
                return;

            // On N and later chat messages are shown through the grouped chat notifications, so
            // only calls and other types get an individual ringing notification there; below N
            // every type does.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !incomingFcm.isChatMessage()) {
                showMessageNotification(this, incomingFcm, true);
            }

            // The badge is refreshed and then raised by one for this message.
            BadgeCounter.refresh(this);

            bumpBadgeCount();
        }
    }

    /**
     * Passes the new token to in-process receivers as a local "registrationComplete" broadcast
     * with a "token" extra; receivers must register with LocalBroadcastManager to get it.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Intent intent = new Intent("registrationComplete");
        intent.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Channels exist only from Android O, so below O this does nothing. After confirming the
     * channel exists, it deletes the first listed channel whose id matches case-insensitively.
     */
    private void removeChannel(String channelId) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        if(notificationManager == null) {
            notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        }

        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

        if(channel == null)
            return;

        List<NotificationChannel> channels = notificationManager.getNotificationChannels();
        for(int i = 0; channels != null && i < channels.size(); i++) {
            NotificationChannel channelItem = channels.get(i);
            String currentChannelId = channelItem.getId();
            if(currentChannelId.equalsIgnoreCase(channel.getId())) {
                notificationManager.deleteNotificationChannel(currentChannelId);
                return;
            }
        }
    }

    /**
     * Runs the tone-channel reset once: if "KAPPVER" already holds the fixed version string it
     * returns. Otherwise every tone channel is deleted so later ensureChannel calls create them
     * again with the current settings, and the string is stored.
     */
    private void migrateChannels() {
        String prevAppVersion = AppPrefs.getStringScoped("KAPPVER", "", false);
        if(!TextUtils.isEmpty(prevAppVersion) && prevAppVersion.equals("1.3.15210615(15)"))
            return;

        ChatHelper.ToneType[] toneTypes = ChatHelper.ToneType.values();
        for(ChatHelper.ToneType toneItem : toneTypes) {
            removeChannel(toneItem.channelId);
        }

        AppPrefs.putScopedString("KAPPVER", "1.3.15210615(15)", false);
    }

    /**
     * Returns the first stored call message that is still a fresh incoming call, or null when
     * there is none or the list is null.
     */
    private FcmMessage findActiveCall(List<FcmMessage> messages) {
        if(messages == null)
            return null;

        for(int i = 0; i < messages.size(); ++i) {
            FcmMessage message = messages.get(i);
            if (!message.isRealtimeCall())
                continue;
            if(message.isFreshIncomingCall())
                return message;
        }

        return null;
    }

    /**
     * Linear search by conversation key; returns null when no pending chat has that key.
     */
    private ChatHelper.Conversation findPendingChat(String chatId) {
        for(ChatHelper.Conversation chatItem : pendingChats) {
            if(chatItem.key.equals(chatId))
                return chatItem;
        }

        return null;
    }

    /**
     * Reads "CC_CHAT_PREVIEW_OFF" from the package-named prefs; a missing value means previews
     * stay on.
     */
    private boolean isChatPreviewOff(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPref != null && sharedPref.getBoolean("CC_CHAT_PREVIEW_OFF", false);
    }

    /**
     * Applies display-name overrides for the group and for the other party, who is the recipient
     * when the logged-in user sent the message, then composes the title.
     */
    private String buildMessageText(FcmMessage message, boolean personalizedNotification) {
        String groupName = CallHelper.getDisplayNameOverride(message.getGroupId(), message.getDisplayName());
        String personName = CallHelper.getDisplayNameOverride(resolveSenderId(message.getFrom(), message.getTo()), message.getSenderName());
        return composeTitle(message.isGroup(), message.isGroupAddContact(), personalizedNotification, groupName, personName);
    }

    /**
     * Builds records from the legacy list first, then from ".gcm.dat". Unflagged server notices go
     * to the controller instead of the result, calls or dismissed messages older than 3600000 ms
     * are skipped, and missed ones are skipped; a call stored at time t and read at t + 3600001 ms
     * is left out.
     */
    public static List<MOCA_FCM_INFO> takeFcmMessages(boolean takeAndClear) {

        // Loading the legacy list empties its file whenever it held entries, even when
        // takeAndClear is false.
        List<MOCA_FCM_INFO> messages = new ArrayList<MOCA_FCM_INFO>(loadLegacyMessages());

        FcmMessage incomingFcmMessage;
        List<FcmMessage> gcmMessages = null;

        Object storedObject = AppPrefs.readObjectFile(".gcm.dat");
        if (storedObject != null)
            gcmMessages = (List<FcmMessage>)storedObject;

        if(gcmMessages == null || gcmMessages.size() == 0)
            return messages;

        for (int i=0; i < gcmMessages.size(); ++i) {
            incomingFcmMessage = gcmMessages.get(i);

            // Flagged notices were already added as "live" in onMessageReceived; either way a
            // server notice is never returned as a record.
            if(incomingFcmMessage.isServerNotify() && !incomingFcmMessage.flagged) {
                if(AppController.getInstance() != null)
                    AppController.getInstance().addServerNotification("push", incomingFcmMessage);
                continue;
            }

            if ((incomingFcmMessage.isRealtimeCall() || incomingFcmMessage.isDismissed()) && (System.currentTimeMillis() - incomingFcmMessage.getTimestamp() > 3600000L))
                continue;

            MOCA_FCM_INFO fcmInfo = new MOCA_FCM_INFO();
            fcmInfo.fromContactNo = incomingFcmMessage.getFrom();
            fcmInfo.toContactNo = incomingFcmMessage.getTo();
            fcmInfo.when = incomingFcmMessage.getTimestamp();
            // The record type is the message type followed directly by its call type, with no
            // separator.
            fcmInfo.type = incomingFcmMessage.getType() + incomingFcmMessage.getCallType();
            fcmInfo.payload = incomingFcmMessage.getPayload();

            String callStatus = incomingFcmMessage.getCallStatus();
            if(!TextUtils.isEmpty(callStatus) && callStatus.equalsIgnoreCase("missed"))
                continue;
            messages.add(fcmInfo);
        }

        // Free fcm messages
        if(takeAndClear) {
            AppPrefs.writeObjectFile(".gcm.dat", null);
            // Also empties the grouped chats and the helper's records, so the next push starts new
            // groups.
            clearPendingChats();
        }

        return messages;
    }

    /**
     * Matches only by call id; a candidate without a call id never matches anything.
     */
    private FcmMessage findMatchingMessage(List<FcmMessage> messages, FcmMessage candidate) {
        if(messages == null || candidate == null)
            return null;

        if(TextUtils.isEmpty(candidate.getCallId()))
            return null;

        for(int i = 0; i < messages.size(); ++i) {
            FcmMessage message = messages.get(i);
            if(message.getCallId().equals(candidate.getCallId())) {
                return message;
            }
        }

        return null;
    }

    /**
     * The HTML body is turned into plain text and tested against the special formats in order, the
     * first match deciding the text. A null message gives "Message received." and an empty body
     * gives "Message received.." through the appended "..".
     */
    private String buildNotificationBody(FcmMessage message) {
        if (message == null)
            return "Message received.";

        String rtnmsg = "Message received";
        String msg = message.getBody();
        if(!TextUtils.isEmpty(msg)) {
            String msgRaw = "";
            msgRaw += Html.fromHtml(msg);
            if(LocationInfo.isLocationText(msgRaw)) {
                rtnmsg = "Location shared";
            } else if(ContactShare.isContactMessageText(msgRaw)) {
                rtnmsg = "Contact shared";
            } else if(QuoteMessage.isQuote(msgRaw)) {
                QuoteMessage quote = QuoteMessage.parse(msgRaw);
                if (quote != null)
                    rtnmsg = TextUtils.isEmpty(quote.rmsg) ? "Quote message" : quote.rmsg;
            } else if(ReplyMessage.isReply(msgRaw) || ReplyMessage.isMyStatus(msgRaw)) {
                ReplyMessage reply = ReplyMessage.parse(msgRaw);
                if (reply != null && !TextUtils.isEmpty(reply.body))
                    rtnmsg = reply.body;
            }
            else if (ForwardMessage.isForwardMessage(msgRaw))
            {
                ForwardMessage forwardMessage = ForwardMessage.parse(msgRaw);
                if (forwardMessage != null && !TextUtils.isEmpty(forwardMessage.msg))
                    rtnmsg = forwardMessage.msg;
            }
            else if (Emojicon.hasEmojiPrefix(msgRaw))
            {
                Emojicon emoji = Emojicon.fromText(msgRaw);
                rtnmsg = emoji.getEmoji();
            }
            else if(MeetingInfo.isMeetingLink(msgRaw)) {
                MeetingInfo info = MeetingInfo.parse(msgRaw);
                if(info != null)
                    rtnmsg = "Scheduled Meeting - " + info.title;
            }
            else if (msgRaw.startsWith("[" + MainActivity.getAppNameVariant(1) + "_app_") && !AppController.getInstance().isAppMessage(msgRaw))
            {
                rtnmsg = "This message not supported in this version";
            }
            else if (!TextUtils.isEmpty(msgRaw))
            {
                rtnmsg = msgRaw;
            }
        }
        else
        {
            rtnmsg += "..";
        }
        return rtnmsg;
    }

    /**
     * Picks a tone only when sound is wanted and more than 5000 ms have passed since lastRingTime:
     * vibrate mode gives VibrateTone and normal mode gives ImTone, each updating lastRingTime.
     * Silent mode, a missing AudioManager, or a message 3000 ms after the last tone all give
     * SilentTone.
     */
    private ChatHelper.ToneType chooseTone(boolean grouped) {
        boolean cooldown = System.currentTimeMillis() - lastRingTime < 5000;
        ChatHelper.ToneType type = ChatHelper.ToneType.SilentTone;
        int ringerMode = AudioManager.RINGER_MODE_SILENT;

        if(grouped && !cooldown) {
            AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            if(am != null)
                ringerMode = am.getRingerMode();

            if(ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                lastRingTime = System.currentTimeMillis();
                type = ChatHelper.ToneType.VibrateTone;
            } else {
                if(ringerMode != AudioManager.RINGER_MODE_SILENT) {
                    lastRingTime = System.currentTimeMillis();
                    type = ChatHelper.ToneType.ImTone;
                }
            }
        }

        return type;
    }

    /**
     * Sets the accent colour from the logged-in user's theme setting, black by default, and
     * returns the small icon id so callers can pass the result straight to setSmallIcon.
     */
    private int applyNotificationStyle(NotificationCompat.Builder builder) {
        if(TextUtils.isEmpty(loggedInUser))
            loggedInUser = AppPrefs.getStringScoped("LAST_LOGGED_IN_USER", "", false);
        builder.setColor(AppPrefs.getIntWithPrefix("setting-theme-color", Color.BLACK, loggedInUser));
        return R.drawable.app_icon_transparent;
    }

    /**
     * Converts the legacy ".gcmr.dat" list the same way as takeFcmMessages but without the type or
     * age checks, skips missed calls, and empties the file once it has been read.
     */
    private static List<MOCA_FCM_INFO> loadLegacyMessages() {
        List<FcmMessage> gcmMessages;
        String FILE_NAME = ".gcmr.dat";
        Object storedObject = AppPrefs.readObjectFile(FILE_NAME);
        if (storedObject != null)
            gcmMessages = (List<FcmMessage>) storedObject;
        else
            gcmMessages = null;

        List<MOCA_FCM_INFO> messages = new ArrayList<>();
        if (gcmMessages != null && gcmMessages.size() != 0) {
            for (int i=0; i < gcmMessages.size(); ++i) {
                FcmMessage incomingFcmMessage = gcmMessages.get(i);
                MOCA_FCM_INFO fcmInfo = new MOCA_FCM_INFO();
                fcmInfo.fromContactNo = incomingFcmMessage.getFrom();
                fcmInfo.toContactNo = incomingFcmMessage.getTo();
                fcmInfo.when = incomingFcmMessage.getTimestamp();
                fcmInfo.payload = incomingFcmMessage.getPayload();
                String callStatus = incomingFcmMessage.getCallStatus();
                if(!TextUtils.isEmpty(callStatus) && callStatus.equalsIgnoreCase("missed"))
                    continue;
                messages.add(fcmInfo);
            }

            AppPrefs.writeObjectFile(FILE_NAME, null);
        }
        return messages;
    }

    /**
     * For a group with groupName "Team" and personName "Ann", showPerson true gives "Team - Ann"
     * and showPerson false gives "Team". A group message with an empty groupName returns that
     * empty name, and one with an empty personName falls through to the empty personName.
     * Non-group messages always get personName.
     */
    private String composeTitle(boolean isGroup, boolean isGroupAdd, boolean showPerson, String groupName, String personName) {
        if(isGroup) {
            if(TextUtils.isEmpty(groupName) || isGroupAdd || !showPerson)
                return groupName;
            if(!TextUtils.isEmpty(personName))
                return groupName + " - " + personName;
        }
        return personName;
    }

    /**
     * When the sender is the logged-in user, compared case-insensitively, the receiver is the
     * other party and is returned instead.
     */
    private String resolveSenderId(String sender, String receiver) {
        if(TextUtils.isEmpty(loggedInUser))
            loggedInUser = AppPrefs.getStringScoped("LAST_LOGGED_IN_USER", "", false);
        if(!TextUtils.isEmpty(loggedInUser) && sender.equalsIgnoreCase(loggedInUser)) {
            return receiver;
        }
        return sender;
    }

    /**
     * The removal runs on the handler, not inline; any earlier pending runnable, such as a call
     * expiry, is unscheduled first.
     */
    private void scheduleRemoval(final List<FcmMessage> messages, final FcmMessage oldFcmMessage) {
        handler.removeCallbacks(pendingRemoveRunnable);
        handler.post(pendingRemoveRunnable = () -> removeFromPending(messages, oldFcmMessage));
    }

    /**
     * Non-silent messages always count as part of a shown group. A silent one counts only when one
     * of the ids from PushMessageManager.getIds matches a notification already held in the pending
     * chat for the same conversation; otherwise addToGroupNotification does not redraw.
     */
    private boolean isInOngoingGroup(FcmMessage message) {
        if(!message.isSilent())
            return true;

        ArrayList<String> callIds = PushMessageManager.getIds(message);

        String callerContactId = AppController.getInstance().resolveChatKey(resolveSenderId(message.getFrom(), message.getTo()), message.getGroupId());
        if(TextUtils.isEmpty(callerContactId))
            return false;

        if(!(pendingChats.size() != 0))
            return false;

        ChatHelper.Conversation chatItem = findPendingChat(callerContactId);
        if(!(chatItem != null && chatItem.notifications.size() != 0))
            return false;

        for(FcmMessage m : chatItem.notifications) {
            if (callIds.contains(m.getCallId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Case-insensitive comparison with the cached logged-in user; an empty cached user means no
     * contact counts as own.
     */
    private boolean isOwnUser(String contact) {
        if(TextUtils.isEmpty(loggedInUser))
            loggedInUser = AppPrefs.getStringScoped("LAST_LOGGED_IN_USER", "", false);
        return !TextUtils.isEmpty(loggedInUser) && contact.equalsIgnoreCase(loggedInUser);
    }

    /**
     * Takes a call off the list and ends its ringing state, cancels its notification by the id
     * built from sender, type and group, rewrites the stored list, and finally unschedules the
     * pending runnable.
     */
    private void removeFromPending(List<FcmMessage> messages, FcmMessage oldFcmMessage) {
        messages.remove(oldFcmMessage);
        soundPlayed = false;
        AppUtils.manageWakeLock(getApplicationContext(), false, false);
        if(notificationManager != null)
            notificationManager.cancel(MainActivity.buildNotificationId(oldFcmMessage.getFrom(), oldFcmMessage.getType(), oldFcmMessage.getGroupId()));
        AppPrefs.writeObjectFile(".gcm.dat", messages);
        cancelPendingRunnable();
    }

    /**
     * Marks the stored copy missed and dismissed, recounts missed calls so the title can say "N
     * missed calls", shows the missed-call notification and saves the list.
     */
    private void markMissedAndSave(FcmMessage oldFcmMessage, List<FcmMessage> messages) {
        oldFcmMessage.setCallStatus("missed");
        oldFcmMessage.dismiss();
        countMissed(messages);
        soundPlayed = false;
        this.showMessageNotification(this, oldFcmMessage, true);
        AppPrefs.writeObjectFile(".gcm.dat", messages);
    }

    /**
     * Runs 45 s after a fresh incoming call was shown without later news. It shows this call as
     * missed and rejects it, then marks the stored copy as well. If the file does not hold a list
     * it stops after the reject, without cancelling the ringing notification.
     */
    private void expireCall(final FcmMessage incomingFcm) {
        soundPlayed = false;
        AppUtils.manageWakeLock(getApplicationContext(), false, false);
        incomingFcm.setCallStatus("missed");
        incomingFcm.dismiss();
        showMessageNotification(this, incomingFcm, true);
        rejectCall(incomingFcm);

        // Mark the stored copy of this call as missed as well.
        Object storedObject = AppPrefs.readObjectFile(".gcm.dat");
        if (!(storedObject instanceof List))
            return;

        List<FcmMessage> gcmMessages = (List<FcmMessage>) storedObject;
        FcmMessage oldMessage = findMatchingMessage(gcmMessages, incomingFcm);

        if (oldMessage != null) {
            oldMessage.setCallStatus("missed");
            oldMessage.dismiss();
        }

        // The count is taken from the stored list so the missed-call title reflects every stored
        // call.
        countMissed(gcmMessages);

        // Removes the ringing notification, whose id is built from sender, type and group; the
        // missed-call notification uses a different id and stays.
        if(notificationManager != null)
            notificationManager.cancel(MainActivity.buildNotificationId(incomingFcm.getFrom(), incomingFcm.getType(), incomingFcm.getGroupId()));

        AppPrefs.writeObjectFile(".gcm.dat", gcmMessages);
    }

    /**
     * Counts calls that are marked missed or are no longer ringing; a list with one ringing call
     * and two missed calls gives 2. A null list leaves the count at 0.
     */
    private void countMissed(List<FcmMessage> gcmMessages) {
        missedCallCount = 0;
        if (gcmMessages != null) {
            for (FcmMessage m : gcmMessages) {
                if (!m.isRealtimeCall())
                    continue;
                if (m.getCallStatus().equalsIgnoreCase("missed") || !m.isFreshIncomingCall()) {
                    missedCallCount++;
                }
            }
        }
    }

    /**
     * Copies the source intent and changes only its action. With request code 0 and
     * FLAG_UPDATE_CURRENT, the Accept, Reject and Dismiss intents stay distinct because the action
     * takes part in PendingIntent matching, but a later call with the same action replaces the
     * earlier extras.
     */
    private static PendingIntent createActionIntent(Context context, String action, Intent source) {
        Intent actionIntent = new Intent(source);
        actionIntent.setAction(action);
        return PendingIntent.getActivity(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Removes only the first stored message with the given call id; the file is rewritten only
     * when one was found.
     */
    public static void removeMessageById(String callId) {
        FcmMessage message = null;
        List<FcmMessage> messages = null;
        boolean found = false;

        Object storedObject = AppPrefs.readObjectFile(".gcm.dat");
        if (storedObject != null)
            messages = (List<FcmMessage>)storedObject;

        if(messages == null || messages.size() == 0)
            return;

        for (int i=0; i < messages.size(); ++i)
        {
            message = messages.get(i);
            if (message.getCallId().equals(callId))
            {
                messages.remove(i);
                found = true;
                break;
            }
        }

        if(found)
            AppPrefs.writeObjectFile(".gcm.dat", messages);
    }

    /**
     * Used by the removal path, and callable from outside, to drop a pending removal or the
     * 45-second expiry.
     */
    public static void cancelPendingRunnable() {
        if(pendingRemoveRunnable != null)
            handler.removeCallbacks(pendingRemoveRunnable);
    }

    /**
     * Records the message and recounts from its related messages: chat messages not sent by the
     * user add to messageCount, and distinct chat ids give chatCount. A group with id 7 gives chat
     * id "g7", and a direct chat from contact 55 gives "c55". On N and later it resets the tone
     * channels once and rebuilds the grouped notifications under the pendingChats lock.
     */
    private void showNotifications(FcmMessage incomingFcm) {
        missedCallCount = 0;

        ArrayList<FcmMessage> groupableMessages = new ArrayList<>();

        notificationHelper.record(incomingFcm);

        List<FcmMessage> allGroupMessages = new ArrayList<>(notificationHelper.getRelated(incomingFcm));
        FcmMessage selectedMessage = null;

        List<String> chats = new ArrayList<>();
        messageCount = 0;

        for(FcmMessage m : allGroupMessages) {
            if(!m.isChatMessage())
                continue;

            String chatId = (m.isGroup() ? "g" : "c") + (m.isGroup() ? m.getGroupId() : m.getFrom());

            if(!isOwnUser(m.getFrom()) && m.isChatMessage()) {
                messageCount++;
            }

            if(messageCount == 1) {
                if(m.isImEdit() && groupableMessages.size() > 0) {
                    selectedMessage = groupableMessages.get(groupableMessages.size() - 1);
                } else {
                    selectedMessage = m;
                }
            }

            if (!chats.contains(chatId))
                chats.add(chatId);
        }

        // Refreshes missedCallCount from the related messages before any call notification title
        // reads it.
        countMissed(allGroupMessages);

        chatCount = chats.size();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            migrateChannels();
            if(notificationManager == null)
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            synchronized (pendingChats) {
                addToGroupNotification(allGroupMessages, incomingFcm);
            }
        } else if(groupableMessages.size() > 0) {
            if(messageCount > 1)
                showMessageNotification(this, groupableMessages.get(groupableMessages.size() - 1), false);
            else if(messageCount == 1 && selectedMessage != null)
                showMessageNotification(this, selectedMessage, false);
            else
                cancelNotification(MainActivity.buildNotificationId(null, "msg", null));
        }
    }

    /**
     * Posts one inbox notification per conversation, with an id built from the group id or contact
     * key plus "im". Lines are added newest first, skipping the user's own chat messages and
     * status updates that are not recalls. Each added line raises the running messageCount, and
     * chatCount rises only when the notification is posted. Returns 0 when nothing was posted.
     */
    private int showChatNotification(Context context, ChatHelper.Conversation chatSummary, String channelId) {
        if(chatSummary == null)
            return 0;

        int size = chatSummary.notifications.size();
        int newMessageCount = 0;
        int notificationId = -1;
        if(chatSummary.isGroup)
            notificationId = MainActivity.buildNotificationId(null, "im", chatSummary.groupId);
        else
            notificationId = MainActivity.buildNotificationId(chatSummary.contactKey, "im", null);

        Intent notificationIntent = new Intent(context, PendingIntentNotification.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("NTY_FCM", true);
        notificationIntent.putExtra("NOTIFY", false);
        notificationIntent.putExtra("NTY_USER", chatSummary.contactKey);
        notificationIntent.putExtra("NTY_IS_GROUP", chatSummary.isGroup);
        notificationIntent.putExtra("NTY_GROUP_ID", chatSummary.groupId);
        notificationIntent.putExtra("NTY_ID", notificationId);
        notificationIntent.putExtra("NTY_STYPE", "im");
        notificationIntent.putExtra("NTY_USER_COUNT", 0);

        notificationIntent.putExtra("NTY_SID", chatSummary.key);

        // Using the notification id as the request code keeps a separate PendingIntent, with its
        // own extras, for each chat.
        PendingIntent intent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if(notificationManager == null) {
            notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
        mBuilder.setContentIntent(intent);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(mBuilder);
        for(int i = size - 1; i >= 0; i--) {
            FcmMessage m = chatSummary.notifications.get(i);
            if((isOwnUser(m.getFrom()) && m.isChatMessage()) || (m.isImStatusUpdate() && !m.isRecall())) continue;
            newMessageCount++;
            messageCount++;
            String shortMsg = "Message";
            if(m.isIm())
                shortMsg = buildNotificationBody(m);
            else if(m.isFile())
                shortMsg = "File";
            else if(m.isRecall())
                shortMsg = m.getBody();

            // In groups each line is prefixed with the sender, for example "Ann : hello".
            if(chatSummary.isGroup) {
                String senderName = CallHelper.getDisplayNameOverride(resolveSenderId(m.getFrom(), m.getTo()), m.getSenderName());

                if(!TextUtils.isEmpty(senderName))
                    shortMsg = senderName + " : " + shortMsg;
            }

            inboxStyle.addLine(shortMsg);
        }
        mBuilder.setContentTitle(chatSummary.displayName);
        mBuilder.setStyle(inboxStyle);
        mBuilder.setGroup(MainActivity.NOTIFICATION_GROUP_KEY);
        mBuilder.setWhen(chatSummary.lastTime);
        mBuilder.setShowWhen(true);
        mBuilder.setAutoCancel(true);
        mBuilder.setSmallIcon(applyNotificationStyle(mBuilder));

        // Cancel existing notification of the chat
        cancelNotification(notificationId);

        if(newMessageCount > 0) {
            notificationManager.notify(notificationId, mBuilder.build());
            chatCount++;
        }

        return newMessageCount;
    }

    /**
     * Appends the no-answer status to the call's reject URL, which must already carry a query
     * string, so "x?id=1" becomes "x?id=1&sessionstatus=Noanswer". The request is queued through
     * the preview fetcher under the "rejecturl" tag.
     */
    private void rejectCall(FcmMessage message) {
        String url = message.getRejectUrl();
        if(TextUtils.isEmpty(url))
            return;
        url += "&sessionstatus=Noanswer";
        LinkPreviewFetcher.PreviewRequest request = new LinkPreviewFetcher.PreviewRequest("rejecturl", url, false);
        LinkPreviewFetcher.enqueue(request, this);
    }

    /**
     * Builds and posts a single notification for one message. The id, text and title are chosen
     * from its type, ringing and vibration follow the ringer mode and 5000 ms windows, and a
     * ringing call gets action buttons and a 45-second expiry.
     */
    private void showMessageNotification(Context context, FcmMessage incomingFcm, boolean isRing) {

        int buildVersion = Build.VERSION.SDK_INT;
        if(incomingFcm == null)
            return;

        if(!incomingFcm.isDisplayable())
            return;

        // Id choice, first match wins: every chat, file, edit, delete, recall and read type shares
        // the single "msg" id; missed calls share one id per group; server notices, tags and group
        // additions get one id per sender; anything else gets one id per sender, type and group.
        int notificationId = 1;
        String notificationText = "";

        int icon = incomingFcm.getNotificationId();

        String appName = getResources().getString(R.string.app_name);

        String notificationType = incomingFcm.getType();
        boolean isTag = incomingFcm.isNotify();
        boolean serverNotify = incomingFcm.isServerNotify();
        boolean isIm = (notificationType.equals("im") || notificationType.equals("gim") || notificationType.equals("groupim") || notificationType.equals("groupfile") || notificationType.equals("file")|| notificationType.equals("imedit"));
        boolean isMsg = (notificationType.equals("deleteim") || notificationType.equals("recallim") || notificationType.equals("imread"));
        // Any call that is no longer a fresh incoming call is treated as missed here.
        boolean isMissed = incomingFcm.isRealtimeCall() && !incomingFcm.isFreshIncomingCall();
        boolean isGroupAdd = incomingFcm.isGroupAddContact();

        if(isIm || isMsg) {
            notificationId = MainActivity.buildNotificationId(null, "msg", null);
        } else if(isMissed) {
            notificationId = MainActivity.buildNotificationId(null, "missed_call", incomingFcm.getGroupId());
        } else if(serverNotify) {
            notificationId = MainActivity.buildNotificationId(incomingFcm.getFrom(), "servernotify", null);
        } else if(isTag) {
            notificationId = MainActivity.buildNotificationId(incomingFcm.getFrom(), "notify", null);
        } else if(isGroupAdd) {
            notificationId = MainActivity.buildNotificationId(incomingFcm.getFrom(), "newgroup", null);
        } else {
            notificationId = MainActivity.buildNotificationId(incomingFcm.getFrom(), notificationType, incomingFcm.getGroupId());
        }

        boolean chatPreviewOff = isChatPreviewOff(context);

        // Live calls get their text from a CallInfo built from the message. If a chat view is open
        // it is refreshed on the handler, checking again that it is still active when the task
        // runs.
        if(incomingFcm.isRealtimeCall() && !incomingFcm.isTerminated()) {
            ChatHelper.CallInfo call = new ChatHelper.CallInfo(incomingFcm.getFrom(), incomingFcm.getSenderName());
            call.startedAt = incomingFcm.getTimestamp();
            call.callId = incomingFcm.getCallId();
            call.callType = incomingFcm.isAudioCall() ? ChatHelper.CallType.Audio : ChatHelper.CallType.Video;
            call.isConference = incomingFcm.isGroup();

            if(incomingFcm.isFreshIncomingCall()) {
                call.direction = ChatHelper.CallDirection.Incoming;
                call.state = ChatHelper.CallState.Incoming;
            } else {
                call.direction = ChatHelper.CallDirection.Missed;
            }

            notificationText = MainActivity.getNotificationText(notificationType, call, chatPreviewOff, null);
            if(ChatViewController.isChatActive()){
                handler.post(() -> {
                    if (ChatViewController.isChatActive()) {
                        ChatViewController.getInstance().refreshMessages(LOG_TAG + "->sendNotification", true, false, false);
                    }
                });
            }
        } else if(isTag) {
            notificationText = "Try to reach you...";
        } else if(isGroupAdd) {
            notificationText = "Added you";
        } else {
            notificationText = MainActivity.getNotificationText(notificationType, null, chatPreviewOff, buildNotificationBody(incomingFcm));
        }

        String notificationTitle = buildMessageText(incomingFcm, true);

        // Many messages give "5 messages from 2 chats." and several missed calls give "3 missed
        // calls"; otherwise the title is the sender or group name followed by " - " and the text.
        if((isIm || isMsg) && messageCount > 1)
            notificationTitle = messageCount + " messages from " + chatCount + " chats.";
        else if(isMissed && missedCallCount > 1)
            notificationTitle = missedCallCount + " missed calls";
        else {
            if(!TextUtils.isEmpty(notificationText)) {
                String messageText = buildMessageText(incomingFcm, true);

                if(TextUtils.isEmpty(messageText) && !TextUtils.isEmpty(incomingFcm.getSenderName()))
                    messageText = incomingFcm.getSenderName();

                notificationTitle = messageText + " - " + notificationText;
            }
        }

        // The unread count passed with the intent is the number of chats, not of messages.
        incomingFcm.setUnreadCount(chatCount);

        if(icon == -1)
            incomingFcm.setNotificationId(R.drawable.app_icon);

        if(TextUtils.isEmpty(notificationTitle))
            notificationTitle = "Notification";

        Intent notificationIntent = new Intent(context, PendingIntentNotification.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("NTY_FCM", true);
        notificationIntent.putExtra("NOTIFY", isTag);
        notificationIntent.putExtra("NTY_USER", incomingFcm.getFrom());
        notificationIntent.putExtra("NTY_IS_GROUP", incomingFcm.isGroup());
        notificationIntent.putExtra("NTY_GROUP_ID", incomingFcm.getGroupId());
        notificationIntent.putExtra("NTY_ID", notificationId);
        notificationIntent.putExtra("NTY_USER_COUNT", incomingFcm.getUnreadCount());

        // Any text containing "missed" is marked as a missed type for the screen that opens,
        // whatever the real message type is.
        if(notificationText != null && notificationText.toLowerCase().contains("missed"))
            notificationIntent.putExtra("NTY_STYPE", "missed");
        else
            notificationIntent.putExtra("NTY_STYPE", notificationType);

        notificationIntent.putExtra("NTY_TIME", incomingFcm.getTimestamp());
        if(!TextUtils.isEmpty(incomingFcm.getRejectUrl()))
            notificationIntent.putExtra("NTY_RJTURL", incomingFcm.getRejectUrl());

        notificationIntent.putExtra("NTY_SID", incomingFcm.getCallId());

        notificationIntent.putExtra("TEST-KEY-STYPE", "TEST-VALUE-" + notificationType);

        if(incomingFcm.isRealtimeCall()) {
            notificationIntent.setAction("TRITONAVCONTENT");
        }

        // The notification id doubles as the request code, and FLAG_UPDATE_CURRENT replaces the
        // extras of an earlier intent for the same id.
        PendingIntent intent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if(notificationManager == null) {
            notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        String channelId = MainActivity.CHANNEL_ID;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);

        boolean isLocked = AppUtils.isDeviceLocked(context);
        // Flash and tone on the lock screen both default to on (1). Sounds repeat only after 5000
        // ms: call tones compared with lastCallToneTime, message tones with lastRingTime.
        boolean useFlash = AppPrefs.getScopedInt("KLFLASH", 1, false) == 1;
        boolean useTone = AppPrefs.getScopedInt("KLTONE", 1, false) == 1;
        boolean shouldPlayCallSound = incomingFcm.isRealtimeCall() && !incomingFcm.isTerminated() && System.currentTimeMillis() - lastCallToneTime > 5000;
        boolean shouldPlayImSound = incomingFcm.isChatMessage() && System.currentTimeMillis() - lastRingTime > 5000;

        ChatHelper.ToneType toneType = ChatHelper.ToneType.SilentTone;

        // Sound is considered only when ringing is asked for, the type is not a delete, recall or
        // read, and either the device is unlocked or tones are allowed when locked.
        if(isRing && !isMsg && (!isLocked || useTone)) {
            if(shouldPlayCallSound || shouldPlayImSound) {
                // A message tone is not repeated while a call tone is playing
                if(shouldPlayCallSound || !soundPlayed) {
                    int ringerMode = AudioManager.RINGER_MODE_SILENT;
                    AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                    if(am != null) {
                        ringerMode = am.getRingerMode();
                    }

                    // In vibrate mode a ringing call gets {1000, 1000, 1000, 1000, 1000}: wait 1
                    // s, vibrate 1 s, wait 1 s, vibrate 1 s, wait 1 s. Any other case gets one 1 s
                    // vibration after a 1 s wait.
                    if(ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                        toneType = ChatHelper.ToneType.VibrateTone;
                        if(shouldPlayCallSound && incomingFcm.isFreshIncomingCall()) {
                            long[] pattern = {1000, 1000, 1000, 1000, 1000};
                            mBuilder.setVibrate(pattern);
                            lastCallToneTime = System.currentTimeMillis();
                        } else {
                            long[] pattern1 = {1000, 1000};
                            mBuilder.setVibrate(pattern1);
                            lastRingTime = System.currentTimeMillis();
                        }
                    } else if(ringerMode == AudioManager.RINGER_MODE_SILENT) {
                        mBuilder.setSound(null);
                    } else if(shouldPlayCallSound) {
                        if(incomingFcm.isFreshIncomingCall()) {
                            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                            mBuilder.setSound(uri);
                            lastCallToneTime = System.currentTimeMillis();
                            toneType = ChatHelper.ToneType.CallTone;
                        } else {
                            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            mBuilder.setSound(uri);
                            toneType = ChatHelper.ToneType.ImTone;
                        }
                    } else {
                        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        mBuilder.setSound(uri);
                        lastRingTime = System.currentTimeMillis();
                        toneType = ChatHelper.ToneType.ImTone;
                    }

                    // Only a live call sets soundPlayed, so message tones stay quiet while it
                    // rings.
                    if(shouldPlayCallSound && !isMissed)
                        soundPlayed = true;
                }

                // From O the sound comes from the channel. A channel with the id built from the
                // base channel id and the tone name is deleted if present, and ensureChannel makes
                // sure the tone's own channel exists before the builder is pointed at it.
                if(buildVersion >= Build.VERSION_CODES.O) {
                    String toneChannelId = channelId + "_" + toneType + "_id";
                    NotificationChannel channel = notificationManager.getNotificationChannel(toneChannelId);
                    if(channel != null && notificationManager != null) {
                        List<NotificationChannel> channels = notificationManager.getNotificationChannels();
                        for(int i = 0; channels != null && i < channels.size(); i++) {
                            String currentChannelId = channels.get(i).getId();
                            if(currentChannelId.equalsIgnoreCase(channel.getId()))
                                notificationManager.deleteNotificationChannel(currentChannelId);
                        }
                    }
                    ensureChannel(toneType);
                }

                mBuilder.setChannelId(toneType.channelId);

                // The wake lock is managed unless this is a terminated call on an unlocked device
                // with flash on and no message tone due.
                if(shouldPlayImSound || !incomingFcm.isTerminated() || isLocked || !useFlash)
                    AppUtils.manageWakeLock(this, !incomingFcm.isTerminated(), shouldPlayCallSound);
            }
        } else {
            // Messages that must not ring get no sound at all.
            mBuilder.setSound(null);
        }

        mBuilder.setContentIntent(intent);
        mBuilder.setSmallIcon(applyNotificationStyle(mBuilder));

        if(buildVersion >= Build.VERSION_CODES.N) {
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        mBuilder.setContentTitle(appName);
        mBuilder.setContentText(notificationTitle);
        mBuilder.setTicker(appName + " : " + notificationTitle);
        mBuilder.setWhen(incomingFcm.getTimestamp());
        mBuilder.setShowWhen(true);
        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);

        // A new notification unschedules any pending removal or expiry, including the expiry of an
        // earlier ringing call.
        handler.removeCallbacks(pendingRemoveRunnable);

        // Tags, server notices and group additions skip the call handling below and are posted at
        // the end as built.
        if(!isTag && !serverNotify && !isGroupAdd) {
            // Make call notifications autocancelable if app runs in the foreground
            if(MainActivity.getInstance() == null && shouldPlayCallSound) {
                // Apply action notification
                if(!incomingFcm.isTerminated() && incomingFcm.isFreshIncomingCall()) {
                    // Stays ongoing, with Accept, Reject and Dismiss, until the call ends or
                    // expireCall marks it missed after 45000 ms.
                    mBuilder.setOngoing(true);
                    mBuilder.setAutoCancel(false);

                    PendingIntent actionAcceptIntent = createActionIntent(MyFirebaseMessagingService.this, "TRITONAVCALLACCEPT", notificationIntent);
                    PendingIntent actionRejectIntent = createActionIntent(MyFirebaseMessagingService.this, "TRITONAVCALLREJECT", notificationIntent);
                    PendingIntent actionDismissIntent = createActionIntent(MyFirebaseMessagingService.this, "TRITONAVCALLDISMISS", notificationIntent);
                    mBuilder.addAction(android.R.drawable.sym_action_call, "Accept", actionAcceptIntent);
                    mBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Reject", actionRejectIntent);
                    mBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Dismiss", actionDismissIntent);

                    // Expire the call as missed if no terminate message arrives in time
                    handler.postDelayed(pendingRemoveRunnable = () -> {
                        expireCall(incomingFcm);
                    }, 45000);
                } else {
                    // Missed or ended calls get a Call Back action, and a missed one does not
                    // auto-cancel, so it stays until the user acts on it.
                    mBuilder.setOngoing(false);

                    if(incomingFcm.isRealtimeCall()) {
                        mBuilder.addAction(android.R.drawable.sym_action_call, "Call Back", createActionIntent(MyFirebaseMessagingService.this, "TRITONCALLBACK", notificationIntent));
                    }

                    if(!TextUtils.isEmpty(incomingFcm.getCallStatus()) && incomingFcm.getCallStatus().equalsIgnoreCase("missed"))
                        mBuilder.setAutoCancel(false);
                }
            } else {
                // While the activity exists, or no call tone is due, the notification is
                // auto-cancelled when tapped.
                mBuilder.setAutoCancel(true);
            }

            Notification notification = mBuilder.build();

            // FLAG_INSISTENT repeats the sound until the notification is cancelled or its window
            // opened, which makes a ringing call sound like a ringtone.
            if(shouldPlayCallSound) {
                if(incomingFcm.isFreshIncomingCall())
                    notification.flags |= Notification.FLAG_INSISTENT; // Will make sound repeat
            }

            notificationManager.notify(notificationId, notification);

            // The missed-call notification replaces the per-call ringing one by cancelling its
            // sender, type and group id.
            if(isMissed) {
                notificationManager.cancel(MainActivity.buildNotificationId(incomingFcm.getFrom(), notificationType, incomingFcm.getGroupId()));
            }
            return;
        }

        notificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Raises the stored badge count by one after the badge has been refreshed.
     */
    private void bumpBadgeCount() {
        int count = BadgeCounter.getCount();
        count++;
        BadgeCounter.setCount(this, count);
    }

    // Clear notification
    public static void cancelAllNotifications() {
        // Does nothing until the manager has been fetched by an instance method.
        if (notificationManager != null)
            notificationManager.cancelAll();
    }

    // Clear notification
    public static void cancelNotification(int notifyId) {
        if(notificationManager != null)
            notificationManager.cancel(notifyId);
    }

    /**
     * Empties the conversations under their lock, then clears the helper's recorded messages.
     */
    private static void clearPendingChats() {
        synchronized (pendingChats) {
            if(pendingChats.size() != 0)
                pendingChats.clear();
        }
        PushMessageManager.clear();
    }

    /**
     * Finds or creates the conversation for the message's chat key. A chat or status message whose
     * call id already sits in the conversation takes that slot after markRecalled, so an edit of
     * message "m1" replaces the "m1" line instead of adding one; other messages are appended. It
     * then redraws every pending chat and the summary, unless the message is outside a shown
     * group, is the user's own chat message, or no chats are pending.
     */
    private void addToGroupNotification(List<FcmMessage> allGroupMessages, FcmMessage incomingFcm) {
        int notificationCount = 0;

        boolean dndGroup = isInOngoingGroup(incomingFcm);
        String senderId = resolveSenderId(incomingFcm.getFrom(), incomingFcm.getTo());
        String callerContactId = AppController.getInstance().resolveChatKey(senderId, incomingFcm.getGroupId());

        // Messages the controller cannot map to a chat key are not grouped at all.
        if(TextUtils.isEmpty(callerContactId))
            return;

        ChatHelper.Conversation chatItem = findPendingChat(callerContactId);
        if(chatItem == null) {
            chatItem = new ChatHelper.Conversation(callerContactId, senderId, incomingFcm.getGroupId());
            chatItem.displayName = buildMessageText(incomingFcm, false);
            chatItem.isGroup = incomingFcm.isGroup();
            chatItem.groupId = incomingFcm.getGroupId();
            chatItem.contactKey = senderId;
            chatItem.notifications.clear();
            pendingChats.add(chatItem);
        }

        if(!TextUtils.isEmpty(incomingFcm.getCallId()) && (incomingFcm.isChatMessage() || incomingFcm.isImStatusUpdate())) {
            boolean addAndUpdate = true;
            for(int i = 0; i < chatItem.notifications.size(); i++) {
                FcmMessage m = chatItem.notifications.get(i);
                if(incomingFcm.getCallId().equals(m.getCallId())) {
                    incomingFcm.markRecalled();
                    chatItem.notifications.set(i, incomingFcm);
                    addAndUpdate = false;
                    break;
                }
            }
            if(addAndUpdate)
                chatItem.notifications.add(incomingFcm);
        }
        chatItem.lastTime = incomingFcm.getTimestamp();

        boolean fromMe = isOwnUser(incomingFcm.getFrom());

        if(!dndGroup || (fromMe && incomingFcm.isChatMessage()) || !(pendingChats.size() != 0)) {
            return;
        }

        // Counters are rebuilt from scratch by showChatNotification for the summary text.
        chatCount = 0;
        messageCount = 0;

        // The summary uses the fixed id 5000, so it is dropped here and posted again only if some
        // chat still has lines.
        cancelNotification(5000);

        FcmMessage activeCallMessage = findActiveCall(allGroupMessages);
        // Status updates, calls, and any message arriving while a call rings are grouped without a
        // tone.
        boolean silence = incomingFcm.isImStatusUpdate() || incomingFcm.isRealtimeCall() || activeCallMessage != null;
        ChatHelper.ToneType toneType = chooseTone(!silence);

        for(ChatHelper.Conversation m : pendingChats) {
            notificationCount += showChatNotification(this, m, toneType.channelId);
        }

        if(notificationCount > 0)
            showSummaryNotification(toneType);
        else
            cancelNotification(5000);
    }

    /**
     * Posts the group summary with id 5000 on the tone's channel, with the text "N messages from M
     * chats.". Below O, where channels do not exist, the sound or vibration is set on the builder
     * instead, and the wake lock is requested only for non-silent tones.
     */
    private void showSummaryNotification(ChatHelper.ToneType toneType) {
        if(messageCount == 0 && chatCount == 0)
            return;

        ensureChannel(toneType);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, toneType.channelId);
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

        String text = messageCount + " messages from " + chatCount + " chats.";
        style.setSummaryText(text);

        mBuilder.setStyle(style);
        mBuilder.setGroup(MainActivity.NOTIFICATION_GROUP_KEY);
        mBuilder.setGroupSummary(true);

        mBuilder.setSmallIcon(applyNotificationStyle(mBuilder));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if(toneType == ChatHelper.ToneType.SilentTone) {
                mBuilder.setSound(null);
            } else if(toneType == ChatHelper.ToneType.VibrateTone) {
                long[] pattern1 = {1000, 1000};
                mBuilder.setVibrate(pattern1);
            } else if(toneType == ChatHelper.ToneType.ImTone) {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mBuilder.setSound(uri);
            } else if(toneType == ChatHelper.ToneType.CallTone) {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                mBuilder.setSound(uri);
            }
        }

        AppUtils.manageWakeLock(this, toneType == ChatHelper.ToneType.SilentTone ? false : true, false);

        mBuilder.setChannelId(toneType.channelId);

        Notification summaryNotification = mBuilder.build();

        if(notificationManager != null)
            notificationManager.notify(5000, summaryNotification);
    }

    /**
     * From O, creates the channel for the given tone type if it does not exist yet; all four use
     * high importance, red lights, no badge and public lock-screen visibility. The vibrate channel
     * vibrates without sound, the message channel plays the default notification sound, the silent
     * channel has neither, and the call channel plays the default ringtone. Any other type returns
     * without creating anything.
     */
    private void ensureChannel(ChatHelper.ToneType toneType) {
        NotificationChannel mChannel;

        ChatHelper.ToneType ringTone = ChatHelper.ToneType.VibrateTone;
        String ringChannelId = ringTone.channelId;

        ChatHelper.ToneType messageTone = ChatHelper.ToneType.ImTone;
        String messageChannelId = messageTone.channelId;

        ChatHelper.ToneType silentTone = ChatHelper.ToneType.SilentTone;
        String silentChannelId = silentTone.channelId;

        ChatHelper.ToneType callTone = ChatHelper.ToneType.CallTone;
        String callChannelId = callTone.channelId;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(toneType == ringTone) { // vibration
                mChannel = notificationManager.getNotificationChannel(ringChannelId);
                if(mChannel == null) {
                    // The user-visible name of the channel.
                    CharSequence name = ringChannelId + " Notification";
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    mChannel = new NotificationChannel(ringChannelId, name, importance);
                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.RED);
                    mChannel.enableVibration(true);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mChannel.setShowBadge(false);
                    mChannel.setSound(null, null);
                    mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                }
            } else if(toneType == messageTone) {
                mChannel = notificationManager.getNotificationChannel(messageChannelId);
                if(mChannel == null) {
                    // The user-visible name of the channel.
                    CharSequence name = messageChannelId + " Notification";
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    mChannel = new NotificationChannel(messageChannelId, name, importance);
                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.RED);
                    mChannel.enableVibration(false);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mChannel.setShowBadge(false);
                    AudioAttributes attrs = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    mChannel.setSound(uri, attrs);
                }
            } else if(toneType == silentTone) {
                mChannel = notificationManager.getNotificationChannel(silentChannelId);
                if(mChannel == null) {
                    // The user-visible name of the channel.
                    CharSequence name = silentChannelId + " Notification";
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    mChannel = new NotificationChannel(silentChannelId, name, importance);
                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.RED);
                    mChannel.enableVibration(false);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mChannel.setShowBadge(false);
                    mChannel.setSound(null, null);
                }
            } else if(toneType == callTone) {
                mChannel = notificationManager.getNotificationChannel(callChannelId);
                if(mChannel == null) {
                    // The user-visible name of the channel.
                    CharSequence name = callChannelId + " Notification";
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    mChannel = new NotificationChannel(callChannelId, name, importance);
                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.RED);
                    mChannel.enableVibration(false);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mChannel.setShowBadge(false);
                    AudioAttributes attrs = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build();
                    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    mChannel.setSound(uri, attrs);
                }
            } else {
                return;
            }

            // Also runs for channels that already exist; creating an existing id again does not
            // change its sound or vibration, which is why migrateChannels deletes the tone
            // channels first.
            notificationManager.createNotificationChannel(mChannel);
        }
    }
}
