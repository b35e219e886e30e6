package com.pelvino.triton;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.pelvino.triton.apputils.AnimatedClickListener;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.LinkMessage;
import com.pelvino.triton.apputils.LinkUtils;
import com.pelvino.triton.apputils.LocationInfo;
import com.pelvino.triton.apputils.LogUtils;
import com.pelvino.triton.apputils.MessageHelper;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.ViewFeedback;
import com.pelvino.triton.apputils.ForwardMessage;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.QuoteMessage;
import com.pelvino.triton.apputils.ReplyMessage;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ContactShare;
import com.pelvino.triton.filecache.FilePickerDialog;
import com.pelvino.triton.dialog.AudioRecorderDialog;
import com.pelvino.triton.dialog.RecordInfo;
import com.pelvino.triton.drawing.AudioPlayer;
import com.pelvino.triton.emoji.Helper.EmojiconEditText;
import com.pelvino.triton.video.VideoRecorderDialog;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import java.util.ArrayList;
import java.util.List;

public class ChatFragment extends BaseFragment implements View.OnClickListener, ViewFeedback.ClickCallback, AnimatedClickListener.AnimationCallback, FilePickerDialog.ResultCallback {
    private static List<ChatHelper.Contact> broadcastContacts;
    private static final String TAG = ChatFragment.class.getSimpleName();
    public static ChatHelper.MessageKind messageMode = ChatHelper.MessageKind.None;
    private static String currentUser = "";
    private static ChatHelper.Contact currentChat = null;
    private static boolean DEBUG = false;
    private static String pendingActionKey = null;
    private static ChatFragment instance = null;
    private ImageView sendButton;
    private FrameLayout footerContainer;
    private Activity activity;
    private ClipboardManager clipboardManager;
    private String pendingSticker;
    private ReplyMessage replyMessage;
    private AudioPlayer attachmentMenu;
    private LinearLayout fontStyleLayouts;
    private boolean inSearch;
    private LinearLayout attachmentLayout;
    private AudioRecorderDialog audioDialog;
    private VideoRecorderDialog cameraDialog;
    private int lastPosition;
    private QuoteMessage messageInfo;
    private String lastRefreshedTimestamp;
    private MessageAdapter messageAdapter;
    private RelativeLayout attachPreviewLayout;
    private RadioGroup minutesGroup;
    private RecyclerView messageList;
    private RadioGroup hoursGroup;
    private EmojiconEditText messageInput;
    private TextView statusText;
    private RadioGroup daysGroup;
    private TextView counterText;
    private TextView clearText;
    private RadioButton offRadio;
    private ImageView micButton;
    private View contentView;
    private RadioButton minutesRadio;
    private ImageView documentButton;
    private ChatHelper.ChatMessage message;
    private RadioButton hoursRadio;
    private ImageView attachButton;
    private int unseenCount;
    private com.pelvino.triton.composer.Composer.Callback composerCallback;
    private ImageView avatarView;
    private int anchorOffset;
    private ImageView fileButton;
    private boolean fontStyleEnabled;
    private ImageView fontStyleButton;
    private long lastRefreshTime;
    private RadioButton daysRadio;
    private ArrayList<ChatHelper.ChatMessage> messages = new ArrayList<>();
    private boolean historyLoaded = false;
    private String draftText = "";
    private int currentPage = 0;
    private ChatHelper.SessionInfo chatSession = null;
    private ChatHelper.Conversation chatRoom = null;
    private boolean replyMode = true;
    private ArrayList<ChatHelper.ChatMessage> selectedMessages = new ArrayList<>();
    /**
     * Starts at construction time, so typing within the first 3100 ms does not post a typing
     * update.
     */
    private long lastTypingTime = System.currentTimeMillis();
    private boolean typingSent = false;
    private boolean boldOn = false;
    private boolean isItalicOn = false;
    private boolean isTyping = false;
    private String pendingCaption = null;
    private boolean callStarted = false;
    private AlertDialog alertDialog = null;
    private String draftText2 = "";
    private String autoDeleteMediaValue = "";
    private final Handler handler = new Handler();
    private RecordInfo alertInfo = null;
    private String currentSearch = "";

    // Sends the given (or typed) text to the current chat or to every broadcast contact;
    // long text is split into chunks of at most 40960 characters, preferably at a space.
    private boolean sendIm(String text) {
        if (currentChat.isBlocked) {
            showUnblockPrompt();
            return false;
        }
        sendButton.setEnabled(false);
        if (currentChat.isGroup) {
            ChatHelper.GroupInfo group = AppController.getInstance().findGroup(currentChat.groupId);
            if (group != null && !group.canSend) {
                return false;
            }
        }
        String candidate;
        // A pending sticker wins over the given text only when replyMode is off. It is cleared
        // here so it is sent once.
        if (!replyMode && !TextUtils.isEmpty(pendingSticker)) {
            candidate = pendingSticker;
            pendingSticker = null;
        } else {
            candidate = text;
        }
        String body;
        if (candidate != null) {
            body = candidate;
        } else {
            body = messageInput.getText().toString();
        }
        if (body.trim().isEmpty()) {
            sendButton.setEnabled(true);
            return false;
        }
        // Bold/italic formatting is applied only to text read from the input box, never to
        // passed-in text or stickers, and never to special messages.
        if (candidate == null && !MessageHelper.isSpecialMessage(body)) {
            body = MessageHelper.formatEscapedText(body, boldOn, isTyping, isItalicOn);
        }
        int mode = -1;
        QuoteMessage quote = this.messageInfo;
        // A quote is wrapped first. If the preview below is visible, the reply wrapping wraps this
        // XML again and its mode replaces 0.
        if (quote != null) {
            quote.text = body;
            body = QuoteMessage.toXml(quote);
            messageMode = ChatHelper.MessageKind.CopyQuote;
            this.messageInfo = null;
            mode = 0;
        }
        clearText.setText("");
        attachmentLayout.setVisibility(8);
        hideJumpToBottom("sendIm");
        if (attachPreviewLayout.getVisibility() == 0) {
            ChatHelper.ChatMessage quotedMessage = this.message;
            if (quotedMessage != null) {
                messageMode = ChatHelper.MessageKind.Reply;
                body = ReplyMessage.buildReplyXml(null, quotedMessage, body);
                mode = 1;
            } else {
                ReplyMessage reply = replyMessage;
                if (reply != null) {
                    messageMode = ChatHelper.MessageKind.Reply;
                    body = ReplyMessage.buildXml(reply, body);
                    mode = 2;
                }
            }
        }
        if (body == null) {
            return false;
        }
        // Starts as failed, so a chunk that no branch sends, such as with currentChat null, counts
        // as a failure.
        MOCA_STATUS_CODE code = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        StringBuffer buffer = null;
        String chunk = body;
        int lastSpace = 0;
        int failures = 0;
        // Offset advances by lastSpace when the chunk was cut at a space, else by a full 40960.
        // For example, with a 100000-character body whose last space in the first slice is at
        // index 40930, the first chunk is 40930 characters and the next starts at that space. A
        // slice with no space (lastIndexOf gives -1) or a space more than 49 characters from the
        // slice end is sent at full length.
        for (int offset = 0; offset < body.length(); offset += lastSpace == 0 ? 40960 : lastSpace) {
            // Quotes (mode 0) and edits (pendingCaption set) are never split; chunk stays the
            // whole body and they leave the loop after the first success.
            if (mode != 0 && TextUtils.isEmpty(pendingCaption)) {
                int chunkEnd = offset + 40960;
                int end = Math.min(chunkEnd, body.length());
                chunk = body.substring(offset, end);
                if (body.length() > 40960) {
                    lastSpace = chunk.lastIndexOf(" ");
                    if (40960 - lastSpace < 50) {
                        end = Math.min(chunkEnd, offset + lastSpace);
                    } else {
                        lastSpace = 0;
                    }
                    chunk = body.substring(offset, end);
                }
            }
            // Encoding is done per chunk, before the chunk is wrapped into wire text.
            if (messageMode == ChatHelper.MessageKind.TestUpcomingFeature) {
                chunk = AppUtils.encodeBase64(chunk, true);
            }
            if (mode < 0) {
                prepareText(chunk, mode);
                // Link detection runs only for unwrapped text (mode -1). The Url kind stays in the
                // static messageMode for later chunks until a successful send resets it.
                if (LinkUtils.isLink(chunk)) {
                    chunk = new LinkMessage(chunk).toXml();
                    messageMode = ChatHelper.MessageKind.Url;
                }
            }
            ChatHelper.ImMessage imMessage = new ChatHelper.ImMessage(chunk, 0, messageMode);
            chunk = imMessage.toWireText();
            // In this branch every broadcast contact is sent the same chunk, and each success is
            // stored locally at once. Only the last contact's code and buffer reach the success
            // check below.
            if (DEBUG) {
                for (ChatHelper.Contact contact : broadcastContacts) {
                    buffer = new StringBuffer();
                    if (contact != null) {
                        if (contact.isGroup) {
                            code = Moca.instance().sendGroupIM(chunk, contact.groupId, this.draftText2, buffer);
                        } else {
                            code = Moca.instance().sendIM(chunk, contact.number, this.draftText2, buffer);
                        }
                        if (code == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                            ChatHelper.ChatMessage sent = buildMessage(contact, buffer.toString(), chunk, ChatHelper.MessageType.Msg, null, buildDraftParams(false));
                            AppController.getInstance().addMessage(sent, false);
                        }
                    }
                }
            } else {
                buffer = new StringBuffer();
                if (currentChat != null) {
                    // A non-empty pendingCaption turns the send into an edit. The buffer is not
                    // given to the edit call; instead pendingCaption is appended to it on success
                    // and it becomes the value passed to sendMessage.
                    if (!TextUtils.isEmpty(pendingCaption)) {
                        if (currentChat.isGroup) {
                            code = Moca.instance().editGroupIM(chunk, currentChat.groupId, pendingCaption);
                        } else {
                            code = Moca.instance().editIM(chunk, currentChat.number, pendingCaption);
                        }
                    } else if (currentChat.isGroup) {
                        code = Moca.instance().sendGroupIM(chunk, currentChat.groupId, this.draftText2, buffer);
                    } else {
                        code = Moca.instance().sendIM(chunk, currentChat.number, this.draftText2, buffer);
                    }
                }
            }
            ChatHelper.Contact current = currentChat;
            // "im" is recorded at most once per session, and only for contacts with trackFeatures.
            if (current != null && current.trackFeatures && !chatSession.usedFeatures.contains("im")) {
                chatSession.usedFeatures.add("im");
            }
            sendButton.setEnabled(true);
            if (code == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                boolean editing;
                if (!TextUtils.isEmpty(pendingCaption)) {
                    buffer.append(pendingCaption);
                    pendingCaption = null;
                    editing = true;
                } else {
                    editing = false;
                }
                if (!TextUtils.isEmpty(lastRefreshedTimestamp)) {
                    lastRefreshedTimestamp = "";
                }
                if (replyMessage != null) {
                    replyMessage = null;
                }
                ChatHelper.MessageKind kind = imMessage.kind;
                ChatHelper.MessageKind none = ChatHelper.MessageKind.None;
                // For a plain message the unwrapped text, not the wire text, is what gets recorded
                // locally.
                if (kind == none) {
                    chunk = imMessage.text;
                }
                sendMessage(buffer.toString(), chunk, ChatHelper.MessageType.Msg, null, editing, mode);
                clearAttachmentPreview();
                messageMode = none;
                if (mode == 0 || editing) {
                    failures = 0;
                    break;
                }
            } else {
                // Failures are counted per chunk, so one failed chunk makes the method return
                // false and show the toast even when other chunks were delivered.
                failures++;
            }
        }
        // chunk here is the last chunk built, so this check sees only the final piece of a split
        // message.
        if (MessageHelper.isSpecialMessage(chunk)) {
            messageInput.setText("");
        }
        if (failures == 0) {
            return true;
        }
        LanguageManager.getLocalized("W116", "Unable to send. Try again later.");
        ToastHelper.showToastWithDuration("Unable to send. Try again later.", contentType.ordinal());
        return false;
    }

    /**
     * This and the other static notify methods reach the live fragment through instance and do
     * nothing without a fragment or adapter.
     */
    public static void updateChatView(String text) {
        ChatFragment fragment = instance;
        if (fragment != null) {
            MessageAdapter adapter = fragment.messageAdapter;
            if (adapter != null) {
                adapter.refreshItem(text, fragment.messageList);
            }
        }
    }

    /**
     * A file counts as an attachment when either its path or its url is non-empty.
     */
    private boolean hasAttachments(ArrayList<ChatHelper.ChatMessage> list) {
        for (ChatHelper.ChatMessage item : list) {
            ChatHelper.FileInfo file = item.file;
            if (file != null && (!TextUtils.isEmpty(file.path) || !TextUtils.isEmpty(item.file.url))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pages are 50 messages; offset is requestedPages * 50. A non-empty currentUser marks an
     * outstanding request: this call then only lowers uiMoreCount and clears the marker.
     * Multi-recipient and broadcast chats never page.
     */
    private void requestHistoryPage() {
        String tag = TAG;
        StringBuilder builder = new StringBuilder().append("sendPaginationRequest mOldHistoryMoreCount:").append(unseenCount)
                .append(", mContactChatHistory.UiMoreCount:");
        ChatHelper.Conversation room = chatRoom;
        LogUtils.log(tag, builder.append(room != null ? Integer.valueOf(room.uiMoreCount) : null).toString());
        ChatHelper.Contact contact = currentChat;
        if (contact != null && !DEBUG && !contact.isMultiRecipient()) {
            if (room != null && unseenCount <= room.uiMoreCount) {
                ChatHelper.Contact currentContact = currentChat;
                boolean group = currentContact.isGroup;
                String type = group ? "group" : "contact";
                String id = group ? currentContact.groupId : currentContact.number;
                int offset = room.requestedPages * 50;
                if (!TextUtils.isEmpty(currentUser)) {
                    this.chatRoom.uiMoreCount--;
                    currentUser = "";
                    return;
                }
                int limit = room.totalCount;
                // A totalCount of -1 skips this bound. Otherwise asking past the end only
                // refreshes the list and raises uiMoreCount.
                if (limit != -1 && offset > limit) {
                    refreshListView("sendPaginationRequest3", true);
                    this.chatRoom.uiMoreCount++;
                    return;
                }
                int nextEnd = offset + 50;
                // Server data is needed only when the next page would end past what is loaded. For
                // example, with requestedPages 2 and 120 messages loaded, offset 100 and nextEnd
                // 150 ask for 50 more. With an anchorId, offset and count are both sent as -1.
                if (nextEnd > messages.size()) {
                    int count;
                    if (!TextUtils.isEmpty(currentChat.anchorId)) {
                        offset = -1;
                        count = -1;
                    } else {
                        count = 50;
                    }
                    lastRefreshTime = System.currentTimeMillis();
                    String requestId = "ui3_" + lastRefreshTime;
                    // requestedPages and the pending marker advance only when the request was
                    // accepted.
                    if (Moca.instance().requestPaginationData(requestId, offset, count, type, id) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        currentUser = requestId;
                        this.chatRoom.requestedPages++;
                    }
                } else {
                    refreshListView("sendPaginationRequest5", true);
                    // Fewer than 10 loaded messages beyond this page lowers uiMoreCount.
                    if (messages.size() - nextEnd < 10) {
                        this.chatRoom.uiMoreCount--;
                    }
                }
            } else {
                refreshListView("sendPaginationRequest6", true);
            }
        }
    }

    private void refreshListView(String text, boolean flag) {
        refreshMessages("updateListView->" + text, flag, false, false);
    }

    /**
     * Checks every message when flag is true, otherwise only the selection. True if any is read;
     * false for an empty list.
     */
    private boolean hasSelectedMessages(boolean flag) {
        ArrayList list;
        if (flag) {
            list = new ArrayList<>(messages);
        } else {
            list = getSelectedMessages();
        }
        if (list.size() != 0) {
            for (int i = 0; i < list.size(); i++) {
                if (((ChatHelper.ChatMessage) list.get(i)).read) {
                    return true;
                }
            }
        }
        return false;
    }

    private void startCall(boolean video, DialogInterface dialog, int which) {
        dialog.dismiss();
        // onCallDialogDismissed ends the pre-call only while callStarted is false; setting it
        // keeps a placed call from being ended.
        callStarted = true;
        ChatHelper.Contact contact = currentChat;
        if (contact.isGroup) {
            // Group calls go through the contacts picker instead of calling directly.
            ContactsPickerFragment.open(video ? ContactsPickerFragment.PickerType.GroupVideoCall : ContactsPickerFragment.PickerType.GroupAudioCall, currentChat.groupId, null, "groupcall", "");
        } else {
            CallHelper.makeCall(contact.number, video);
        }
    }

    private void updateTypingStatus(int state) {
        if (state != 0) {
            // Posts the typing task at most once per 3100 ms; removing it first keeps a single
            // task queued.
            if (System.currentTimeMillis() - lastTypingTime > 3100L) {
                lastTypingTime = System.currentTimeMillis();
                handler.removeCallbacks(typingStatusTask);
                handler.post(typingStatusTask);
            }
        } else if (MainActivity.accountInfo.IsActive && typingSent) {
            typingSent = false;
            if (!TextUtils.isEmpty(currentChat.groupId)) {
                Moca.instance().sendGroupIMTypingStatus(currentChat.groupId, false);
            } else {
                Moca.instance().sendIMTypingStatus(currentChat.number, false);
            }
        }
    }

    private void dismissFooter() {
        AudioPlayer player = attachmentMenu;
        if (player != null) {
            player.setActive(false);
        }
    }

    private void layoutPreview() {
        ScreenUtils.ScreenInfo screen = ScreenUtils.getScreenInfo();
        int width = screen.width;
        int height = screen.height;
        // In search mode the preview takes the full screen size. Otherwise it uses fixed dp sizes:
        // a width of 640 or less gives 176x144 dp, anything wider gives 320x240 dp.
        if (!inSearch) {
            int heightDp;
            if (width <= 640) {
                width = ScreenUtils.dpToPx(176);
                heightDp = 144;
            } else {
                width = ScreenUtils.dpToPx(320);
                heightDp = 240;
            }
            height = ScreenUtils.dpToPx(heightDp);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) footerContainer.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        footerContainer.setLayoutParams(layoutParams);
    }

    public static boolean isChatActive() {
        BaseFragment fragment = instance;
        return fragment != null && fragment.isCurrentlyActive() && currentChat != null;
    }

    private void onCallDialogDismissed(DialogInterface dialog) {
        if (!callStarted) {
            ChatHelper.Contact contact = currentChat;
            // Only one-to-one chats have a pre-call to end.
            if (!contact.isGroup) {
                CallHelper.endPreCall(null, contact.number);
            }
        }
    }

    /**
     * flag selects which field is set. Counts of 0 or below store an empty string. draftText2 is
     * passed to every IM send call.
     */
    private void setBadgeCount(int count, boolean flag) {
        if (flag) {
            if (count > 0) {
                autoDeleteMediaValue = "" + count;
            } else {
                autoDeleteMediaValue = "";
            }
        } else if (count > 0) {
            draftText2 = "" + count;
        } else {
            draftText2 = "";
        }
    }

    public static void notifyMessageStatus(String text, long first, long second) {
        ChatFragment fragment = instance;
        if (fragment != null) {
            MessageAdapter adapter = fragment.messageAdapter;
            if (adapter != null) {
                adapter.refreshProgress(text, first, second, fragment.messageList);
            }
        }
    }

    private boolean allMessagesRead(List<ChatHelper.ChatMessage> list) {
        for (ChatHelper.ChatMessage item : list) {
            if (!item.read) {
                return false;
            }
        }
        return true;
    }

    /**
     * 0 and 8 are View.VISIBLE and View.GONE. Only the group for the chosen tab (1, 2 or 3) is
     * shown; any other value hides all three.
     */
    private void showTabPanel(int tab) {
        minutesGroup.setVisibility(tab == 1 ? 0 : 8);
        hoursGroup.setVisibility(tab == 2 ? 0 : 8);
        daysGroup.setVisibility(tab != 3 ? 8 : 0);
    }

    /**
     * Searched text is picked in this order: quote, reply, forward, contact share, location, plain
     * text. Only the message side is lowercased, so currentSearch must already be lowercase to
     * match letters. A contact's number is compared as is.
     */
    private boolean matchesSearch(ChatHelper.ChatMessage item) {
        QuoteMessage quote = item.quote;
        String text;
        if (quote != null) {
            text = quote.text;
        } else {
            ReplyMessage reply = item.reply;
            if (reply != null) {
                text = reply.text;
            } else {
                ForwardMessage forward = item.forward;
                if (forward != null) {
                    text = forward.text;
                } else {
                    ContactShare share = item.contactShare;
                    if (share != null) {
                        String name = share.name;
                        String number = share.number;
                        return name.toLowerCase().contains(currentSearch) || number.contains(currentSearch);
                    }
                    LocationInfo location = item.location;
                    text = location != null ? location.describe() : item.text;
                }
            }
        }
        return text.toLowerCase().contains(currentSearch);
    }

    private void onDeleteConfirmed(CheckBox box, ArrayList list, DialogInterface dialog, int which) {
        dialog.dismiss();
        reloadMessages();
        ChatHelper.isDebugMode = box.isChecked();
        deleteMessages(list);
    }

    private void applyIconTint() {
        int color;
        if (ThemeManager.isDark()) {
            color = MainActivity.getLastMsgTextColor();
        } else {
            color = MainActivity.getTabColor(false);
        }
        sendButton.setColorFilter(color);
        avatarView.setColorFilter(color);
        // The font style button is tinted only when font styling is enabled.
        if (fontStyleEnabled) {
            fontStyleButton.setColorFilter(color);
        }
        counterText.setTextColor(color);
        attachButton.setColorFilter(color);
        micButton.setColorFilter(color);
        fileButton.setColorFilter(color);
        documentButton.setColorFilter(color);
    }

    public static void notifyMessageUpdated(ChatHelper.ChatMessage item) {
        ChatFragment fragment = instance;
        if (fragment != null) {
            MessageAdapter adapter = fragment.messageAdapter;
            if (adapter != null) {
                adapter.replaceItem(item);
            }
        }
    }

    private boolean isSameValue(int first, int second) {
        return first == second;
    }

    public static void refreshHeaderStatus() {
        BaseFragment fragment = instance;
        if (fragment != null && fragment.isCurrentlyActive()) {
            ChatHelper.Contact contact = currentChat;
            if (contact != null && !contact.isGroup) {
                instance.updateHeader();
            }
        }
    }

    private void onTypingChanged(int state) {
        updateTypingStatus(state);
    }

    /**
     * Needs an active fragment and a current chat. A non-empty groupId takes precedence and never
     * matches a non-group chat; the number is compared only when groupId is empty.
     */
    public static boolean isCurrentChat(String number, String groupId) {
        if (instance != null && currentChat != null) {
            if (TextUtils.isEmpty(number) && TextUtils.isEmpty(groupId)) {
                return false;
            }
            if (!instance.isCurrentlyActive()) {
                return false;
            }
            if (!TextUtils.isEmpty(groupId)) {
                ChatHelper.Contact contact = currentChat;
                if (contact.isGroup) {
                    return contact.groupId.equals(groupId);
                }
            } else if (!TextUtils.isEmpty(number)) {
                return currentChat.number.equals(number);
            }
        }
        return false;
    }

    private void onDeleteAllConfirmed(CheckBox box, ArrayList list, DialogInterface dialog, int which) {
        dialog.dismiss();
        ChatHelper.isDebugMode = box.isChecked();
        recallOrDeleteMessages(list);
    }

    private void loadSettings() {
        ChatHelper.UserSettings settings = SettingsManager.getInstance().getPrefs();
        if (settings != null) {
            // Without stored settings, replyMode keeps its default of true.
            replyMode = settings.chat.replyMode;
        }
    }

    /**
     * type must not be null, since a switch on a null String throws. Attachments, scribbles and
     * emoji are refused while a quote or quoted message is pending; every other type is allowed.
     */
    private boolean isAllowedType(String type) {
        switch (type) {
            case "attachment":
            case "scribble":
            case "emoji":
                if (messageInfo == null && message == null) {
                    break;
                }
                return false;
            default:
                break;
        }
        return true;
    }

    private boolean hasUnsentMessages() {
        for (int i = 0; i < messages.size(); i++) {
            if (!messages.get(i).isSent()) {
                return true;
            }
        }
        return false;
    }

    private void updateHeader() {
        // Multi-recipient and broadcast chats get the group icon with the display name. An unknown
        // group leaves the header unchanged.
        if (!currentChat.isMultiRecipient() && !DEBUG) {
            if (currentChat.isGroup) {
                ChatHelper.GroupInfo group = AppController.getInstance().findGroup(currentChat.groupId);
                if (group == null) {
                    return;
                }
                group.refresh();
                MainActivity.getInstance().updateProfileHeader(com.pelvino.triton.R.drawable.group, group.avatarPath, null, true, group.name, null);
            } else {
                MainActivity activity = MainActivity.getInstance();
                ChatHelper.Contact contact = currentChat;
                activity.updateProfileHeader(com.pelvino.triton.R.drawable.profile_icon, contact.avatarPath, contact.status, contact.isGroup, contact.displayName, contact.presence);
            }
        } else {
            MainActivity.getInstance().updateProfileHeader(com.pelvino.triton.R.drawable.group, null, null, true, currentChat.displayName, null);
        }
    }

    private boolean hasVisibleUnsent() {
        for (ChatHelper.ChatMessage item : messages) {
            if (item.isPending()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tag 0 toggles bold, 1 toggles italic, 2 toggles isTyping; choosing one clears the other two.
     * An unreadable tag becomes -1, changes no flag, but still hides the panel.
     */
    private void onFontStyleClicked(View view) {
        int style = com.pelvino.triton.apputils.StringUtils.toInt((String) view.getTag(com.pelvino.triton.R.id.cvfTvFontStyleBold), -1);
        if (style != 0) {
            if (style != 1) {
                if (style == 2) {
                    isTyping ^= true;
                    isItalicOn = false;
                    boldOn = false;
                }
            } else {
                isItalicOn ^= true;
                isTyping = false;
                boldOn = false;
            }
        } else {
            boldOn ^= true;
            isTyping = false;
            isItalicOn = false;
        }
        fontStyleLayouts.setVisibility(8);
        updateFormatButtons();
    }

    public static boolean hasPendingRoom() {
        return !TextUtils.isEmpty(pendingActionKey);
    }

    private String prepareText(String text, int mode) {
        return text;
    }

    /**
     * For groups the selection is deleted and cleared at once; one-to-one chats get the delete
     * dialog with the selection kept.
     */
    private void onDeleteClicked(DialogInterface dialog, int which) {
        dismissProgressDialog();
        if (alertInfo.code == 1009) {
            if (currentChat.isGroup) {
                deleteMessages(selectedMessages);
                selectedMessages.clear();
            } else {
                showDeleteDialog(selectedMessages);
            }
        }
    }

    /**
     * Returns the page size for the screen class when remaining is 0 (0 if no class matches). Side
     * effect: raises uiMoreCount to at least 1.
     */
    private int calculateRequestCount(int remaining) {
        int pageSize;
        if (ScreenUtils.isNormalOrSmall) {
            pageSize = 5;
        } else if (ScreenUtils.isLarge) {
            pageSize = 15;
        } else if (ScreenUtils.isXLarge) {
            pageSize = 20;
        } else {
            pageSize = 0;
        }
        if (remaining == 0) {
            return pageSize;
        }
        ChatHelper.Conversation room = chatRoom;
        if (room.uiMoreCount == 0) {
            room.uiMoreCount = 1;
        }
        boolean empty = TextUtils.isEmpty(currentChat.anchorId);
        int result = -1;
        if (empty && lastPosition == 0 && TextUtils.isEmpty(draftText) && anchorOffset == 0) {
            int pages = this.chatRoom.uiMoreCount;
            // For example, a large screen (15) with uiMoreCount 2 gives total 90. remaining 200
            // returns 110, while remaining 21 (2*10+1) or anything below 90 returns -1.
            int total = pageSize * pages * 3;
            return remaining != pages * 10 + 1 && total <= remaining ? remaining - total : result;
        }
        // Negative positions return 0; any other non-initial state returns -1.
        if (lastPosition < 0) {
            return 0;
        }
        if (anchorOffset < 0) {
            return 0;
        }
        return -1;
    }

    private void sendChatMessage(String text, String name, ChatHelper.MessageType type, ChatHelper.FileInfo file) {
        sendMessage(text, name, type, file, false, -1);
    }

    public static void setPendingRoom(String text) {
        pendingActionKey = text;
    }
}
