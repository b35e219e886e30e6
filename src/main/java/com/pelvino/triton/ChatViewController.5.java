package com.pelvino.triton;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.pelvino.triton.dialog.AudioRecorderDialog;
import com.pelvino.triton.dialog.GroupActions;
import com.pelvino.triton.dialog.MuteActions;
import com.pelvino.triton.dialog.PopupMenu2;
import com.pelvino.triton.apputils.AnimatedClickListener;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.ViewFeedback;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.filecache.FilePickerDialog;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.triton.whiteboard.WhiteboardFragment;
import com.pelvino.triton.widget.WidgetDialogActivity;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatViewController extends BaseChatFragment implements View.OnClickListener, ViewFeedback.ClickCallback, AnimatedClickListener.AnimationCallback, FilePickerDialog.ResultCallback {
    private static ChatViewController instance = null;
    private static boolean DEBUG = false;
    private static ChatHelper.Contact currentChat = null;
    private static String currentUser = "";
    private static List<ChatHelper.Contact> broadcastContacts;
    private int unreadCount = 0;
    private ArrayList<ChatHelper.ChatMessage> messages = new ArrayList<>();
    private final List<ChatHelper.ChatMessage> groupedMedia = new ArrayList<>();
    private MessageAdapter messageAdapter;
    private int lastPosition;
    private RecyclerView messageList;
    private TextView clearedLabel;
    private ImageView avatarImage;
    private RelativeLayout emptyView;
    private TextView counterText;
    private PipFragment bottomSheet;
    private LinearLayout fontStyleLayout;
    private String pdfMessageId;
    private ArrayList<Integer> selectedIndexes = new ArrayList<>();
    private AudioRecorderDialog audioDialog;
    private Menu menu = null;
    private boolean isSending = false;
    private String draftText = "";
    private String draftText2 = "";
    private String autoDeleteMediaValue = "";
    private int currentPage = 0;
    private View blockPanel;
    private boolean inSearch;
    private boolean hasSelection = false;
    private ChatHelper.CallInfo chatSession = null;
    private ChatHelper.Chat chatRoom = null;
    private LinearLayoutManager layoutManager = null;
    private ArrayList<ChatHelper.ChatMessage> selectedMessages = new ArrayList<>();
    private TextView unreadBadge;
    private TextView lastMessageView;
    private String idleStatusText = "";
    private boolean boldOn = false;
    private boolean isItalicOn = false;
    private boolean isUnderlineOn = false;
    private FrameLayout footerContainer;
    private RadioButton boldRadio;
    private RadioButton italicRadio;
    private AlertDialog alertDialog = null;
    private int editPosition = -1;
    private RelativeLayout attachPreviewLayout;
    private int anchorOffset;
    private RadioGroup autoDeleteGroup;

    private final Handler handler = new Handler();

    private void resendMessage(ChatHelper.ChatMessage message) {
        StringBuffer buffer = new StringBuffer();
        if (message.type == ChatHelper.MessageType.Msg) {
            // text message
            if (Moca.instance().resendIm(message.messageId, buffer) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                sendChatMessage(buffer.toString(), message.recipient, ChatHelper.MessageType.Msg, null);
            } else {
                LanguageManager.getLocalized("W116", "Unable to send. Try again later..");
                ToastHelper.showToastWithDuration("Unable to send. Try again later..", toastDuration.ordinal());
            }
        } else {
            if (message.attachment != null) {
                if (FileUtils2.isReadableFile(message.attachment.path)) {
                    if (Moca.instance().resendFile(message.messageId, buffer) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        ChatHelper.Attachment attachment = new ChatHelper.Attachment(true, message.attachment.path);
                        sendChatMessage(buffer.toString(), message.attachment.path, message.type, attachment);
                    } else {
                        LanguageManager.getLocalized("W116", "Unable to send. Try again later..");
                        ToastHelper.showToastWithDuration("Unable to send. Try again later..", toastDuration.ordinal());
                    }
                } else if (message.type == ChatHelper.MessageType.DocShare) {
                    if (Moca.instance().downloadFile(message.messageId) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        LanguageManager.getLocalized("", "Unable to download. Try again later.");
                        ToastHelper.showToastWithDuration("Unable to download. Try again later.", toastDuration.ordinal());
                    }
                } else {
                    LanguageManager.getLocalized("W116", "Unable to send. Try again later..");
                    ToastHelper.showToastWithDuration("Unable to send. Try again later..", toastDuration.ordinal());
                }
            } else {
                LanguageManager.getLocalized("W116", "Unable to send. Try again later..");
                ToastHelper.showToastWithDuration("Unable to send. Try again later..", toastDuration.ordinal());
            }
        }
    }

    private boolean groupRecentMedia(ChatHelper.ChatMessage lastMessage, ChatHelper.ChatMessage item, ArrayList<ChatHelper.ChatMessage> items) {
        if (lastMessage.deleted || lastMessage.starred || lastMessage.forwarded || item.deleted || item.starred || item.forwarded) {
            return false;
        }

        if (lastMessage.outgoing != item.outgoing) {
            return false;
        }

        if (lastMessage.type == ChatHelper.MessageType.FtImage || lastMessage.type == ChatHelper.MessageType.FtVideo) {
            if (item.type == ChatHelper.MessageType.FtImage || item.type == ChatHelper.MessageType.FtVideo) {

                long recordedAt = 0;
                if (groupedMedia.size() == 0) {
                    recordedAt = item.timestamp;
                } else {
                    recordedAt = groupedMedia.get(0).timestamp;
                }

                // mark media received in the first minute as one group
                if (lastMessage.timestamp < recordedAt + 60000) {
                    if (groupedMedia.size() == 0 && items.size() != 0) {
                        groupedMedia.add(item);
                        items.remove(items.size() - 1);
                    }
                    groupedMedia.add(lastMessage);
                    return true;
                }
            }
        }

        return false;
    }

    private void resetUnreadCount() {

        boolean refresh = unreadCount != 0;
        unreadCount = 0;
        unreadBadge.setText("0");
        if (unreadBadge.getVisibility() == View.VISIBLE) {
            unreadBadge.setVisibility(View.GONE);
        }

        if (refresh) {
            refreshListView("resetCount", true);
        }
    }

    public static void updateIfSameContact(boolean outgoing, final String recipient, final String sender, boolean pendingDownloads) {
        if (instance == null) {
            return;
        }

        boolean isCurrentContact = isCurrentChat(sender, recipient);

        if (outgoing || isCurrentContact) {
            instance.refreshLastMessage(isCurrentContact, pendingDownloads);
        }
    }

    private HashMap<String, String> buildDraftParams(boolean isPreview) {
        HashMap<String, String> draftParams = new HashMap<>();
        if (boldOn) {
            draftParams.put("mIsBoldOn", "true");
        }

        if (isItalicOn) {
            draftParams.put("mIsItalicOn", "true");
        }

        if (isUnderlineOn) {
            draftParams.put("mIsUnderlineOn", "true");
        }

        if (isPreview) {
            if (!TextUtils.isEmpty(autoDeleteMediaValue)) {
                draftParams.put("ttl", autoDeleteMediaValue);
            }
        } else if (!TextUtils.isEmpty(draftText2)) {
            draftParams.put("ttl", draftText2);
        }

        return draftParams;
    }

    private void togglePanel(boolean animate) {
        if (animate) {
            this.inSearch = !this.inSearch;
        }

        MainActivity.getInstance().setActionBarVisible(!this.inSearch);
        layoutPreview();
        if (this.bottomSheet != null) {
            this.bottomSheet.setSearchMode(this.inSearch);
            this.bottomSheet.updateContainer(this.inSearch, this.footerContainer);
        }
    }

    private void refreshLastMessage(boolean updateMessages, boolean pendingDownloads) {
        if (!updateMessages) {
            ChatHelper.ChatMessage lastMessage = null;
            if (this.chatRoom != null && this.chatRoom.messages != null && this.chatRoom.messages.size() != 0) {
                int lastIndex = chatRoom.messages.size() - 1;
                lastMessage = chatRoom.messages.get(lastIndex);
            }

            if (lastMessage == null) {
                return;
            }
        }

        refreshMessages("update", false, true, pendingDownloads);
    }

    private String getFirstVisibleMessageId() {
        String firstVisibleMessageId = "";
        int firstVisiblePosition = layoutManager.Z1();
        if (firstVisiblePosition != RecyclerView.NO_POSITION) {
            ChatHelper.ChatMessage firstVisibleMessage = messageAdapter.getMessage(firstVisiblePosition);
            firstVisibleMessageId = firstVisibleMessage.messageId;
        }

        return firstVisibleMessageId;
    }

    private void handleMenuAction(int id, boolean handled, PopupMenu2.MenuItem2 item) {
        if (handled) {
            switch (item.key) {
                case "search":
                    if (this.menu != null) {
                        menu.findItem(R.id.action_search).expandActionView();
                    } else {
                        LanguageManager.getLocalized("W119", "Unable to search");
                        ToastHelper.showToastWithDuration("Unable to search", -1);
                    }
                    break;

                case "info":
                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.BuddyProfile, currentChat);
                    String messageId = getFirstVisibleMessageId();
                    saveDraft(messageId);
                    break;

                case "manage group":
                    editPosition = 1001;
                    GroupActions.showManageDialog(w(), true, false, currentChat.groupId);
                    break;

                case "block":
                    MuteActions.showMuteDialog(MainActivity.getInstance(), null, currentChat.blocked ? 2 : 3, currentChat.blockType, currentChat.number);
                    break;

                case "clear chat":
                    if (messages.isEmpty()) {
                        return;
                    }
                    if (chatRoom.clearedMessages.size() > 0) {
                        chatRoom.clearedMessages.clear();
                    }
                    showClearChatDialog(hasSelectedMessages(true));
                    break;

                case "add shortcut":
                    ArrayList<ChatHelper.Contact> contacts = new ArrayList<>();
                    contacts.add(currentChat);
                    String shortCutId = currentChat.isGroup ? currentChat.groupId : currentChat.number;
                    AppPrefs.saveContactShortcut(MainActivity.getInstance(), 0, shortCutId, contacts);

                    Intent shortcutIntent = new Intent(w(), WidgetDialogActivity.class);
                    shortcutIntent.setAction(Intent.ACTION_MAIN);
                    shortcutIntent.putExtra("CONTACT_ID", shortCutId);
                    shortcutIntent.putExtra("IS_GROUP", currentChat.isGroup);

                    Intent intent = new Intent();
                    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, currentChat.name);
                    Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(w(), R.drawable.no_buddy_icon);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                    intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                    intent.putExtra("duplicate", false);
                    w().sendBroadcast(intent);

                    break;

                case "call":
                    startMedia(false);
                    break;

                case "video call":
                    startMedia(true);
                    break;

                case "whiteboard":
                    if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.Whiteboard)) {
                        if (currentChat.blocked) {
                            showUnblockPrompt();
                            return;
                        }

                        if (TextUtils.isEmpty(currentChat.groupId)) {
                            currentChat.groupId = null;
                        }
                        if (TextUtils.isEmpty(currentChat.number)) {
                            currentChat.number = null;
                        }
                        String sid = WhiteboardFragment.startWbSession(currentChat.number, currentChat.groupId);
                        if (sid != null) {
                            if (currentChat.isSaved) {
                                ChatHelper.CallInfo logCall = AppController.getInstance().findCallByIds(currentChat.groupId, currentChat.groupId);
                                if (!logCall.tags.contains("wb")) {
                                    logCall.tags.add("wb");
                                }
                            }

                            ChatHelper.WhiteboardItem item2 = WhiteboardFragment.findWbSession(sid);
                            if (item2 == null) {
                                ChatHelper.CallInfo call = AppController.getInstance().createCallSession(currentChat.number, currentChat.name, false);
                                call.id = sid;
                                call.contentId = sid;
                                call.groupId = currentChat.groupId;
                                call.name = currentChat.name;
                                call.isGroup = currentChat.isGroup;
                                call.type = ChatHelper.CallType.WB;
                                if (currentChat.isSaved) {
                                    AppController.getInstance().addCall(call);
                                }

                                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Whiteboard, currentChat);
                            } else {
                                // mark as read
                                WhiteboardFragment.unreadWbIds.remove(item2.id);
                                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Whiteboard, item2);

                                MainActivity.getInstance().updateWhiteboardCount(WhiteboardFragment.unreadWbIds.size(), true);
                            }
                        } else {
                            LanguageManager.getLocalized("W107", "Unable to process. Try again later");
                            ToastHelper.showToastWithDuration("Unable to process. Try again later", toastDuration.ordinal());
                            return;
                        }
                    } else {
                        AppUtils.showFeatureNotSubscribed();
                    }
                    break;

                case "auto delete file":
                    showAutoDeleteDialog(true, true);
                    break;

                case "auto delete message":
                    showAutoDeleteDialog(true, false);
                    break;

                case "show on map":
                    if (currentChat.blocked) {
                        showUnblockPrompt();
                        return;
                    }

                    if (CallManager.getContactLocation(currentChat.number) != null) {
                        MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ContactMap, currentChat);
                    } else {
                        LanguageManager.getLocalized("W70", "Contact location is not available.");
                        ToastHelper.showToastWithDuration("Contact location is not available.", toastDuration.ordinal());
                    }

                    break;

                case "share location":
                    if (currentChat.blocked) {
                        showUnblockPrompt();
                        return;
                    }

                    openGeoMap();
                    break;

                case "share contact":
                    if (DEBUG) {
                        List<String> contactNumbers = new ArrayList<>();
                        for (ChatHelper.Contact contact : broadcastContacts) {
                            contactNumbers.add(contact.number);
                        }
                        String value = TextUtils.join(",", contactNumbers);
                        ContactsPickerFragment.launch(ContactsPickerFragment.PickerType.ShareContact, null, "", ContactsPickerFragment.PickerType.BlastMessage + "", value);
                    } else {
                        if (currentChat.blocked) {
                            showUnblockPrompt();
                            return;
                        }

                        shareContact();
                    }
                    break;

                case "sessions":
                    if (chatSession != null) {
                        CallHelper.showConferenceMenu(true, "chatview", chatSession);
                    }
                    break;
            }
        }

        showOptionsMenu(false);
    }

    private void processSelectedMessages() {

        selectedIndexes = messageAdapter.getSelectedPositions();
        if (selectedIndexes.size() == 0) {
            return;
        }

        for (int i = 0; i < selectedIndexes.size(); i++) {
            if (!hasSelection) {
                hasSelection = true;
            }

            updateActionMode(true, selectedIndexes.get(i));
        }
    }

    private int getLastVisiblePosition() {
        int lastVisiblePosition = RecyclerView.NO_POSITION;

        RecyclerView.LayoutManager layoutManager = messageList.getLayoutManager();
        if (layoutManager != null) {
            lastVisiblePosition = ((LinearLayoutManager) layoutManager).c2();
        }
        return lastVisiblePosition;
    }

    public static ChatHelper.Contact getCurrentContact() {
        return currentChat;
    }

    private String formatMessageText(ChatHelper.MessageType type, String text) {
        return sendFile(type, text, false);
    }

    private void updateFormatButtons() {
        counterText.getLayoutParams();
        int textColor = 0;
        if (ThemeManager.isDark()) {
            textColor = MainActivity.getDarkThemeTextColor();
        } else {
            textColor = MainActivity.getThemeColor(false);
        }

        if (boldOn || isItalicOn || isUnderlineOn) {

            if (boldOn) counterText.setText(" B ");

            if (isItalicOn) counterText.setText(" I ");

            if (isUnderlineOn) counterText.setText(" U ");

            fontStyleLayout.setBackgroundColor(MainActivity.getThemeColor(false));
            counterText.setTextColor(MainActivity.getThemeColor(true));
            counterText.setBackgroundColor(textColor);

        } else {
            counterText.setText(" I ");

            SpannableString text = new SpannableString(counterText.getText().toString());
            text.setSpan(new UnderlineSpan(), 0, text.length(), 0);
            text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, text.length(), 0);
            text.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, text.length(), 0);
            counterText.setText(text);

            counterText.setBackgroundColor(MainActivity.getAccentColor());
            counterText.setTextColor(textColor);
            fontStyleLayout.setBackgroundColor(MainActivity.getAccentColor());
        }

    }

    private String getSavedViewState() {
        if (this.chatRoom == null) {
            return null;
        }
        return AppPrefs.getGlobalString("IDOCVSP_" + chatRoom.id, "");
    }

    private void onDeleteConfirmed(CheckBox checkBox, DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        ChatHelper.isDebugMode = checkBox.isChecked();
        MOCA_STATUS_CODE result = currentChat.isGroup ? Moca.instance().deleteMessageByGroupId(currentChat.groupId, true) : Moca.instance().deleteMessageByContactNo(currentChat.number, true);

        if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            emptyView.setVisibility(View.GONE);
            clearedLabel.setVisibility(View.GONE);
        } else {
            LanguageManager.getLocalized("W107", "Unable to process. Try again later");
            ToastHelper.showToastWithDuration("Unable to process. Try again later", toastDuration.ordinal());
        }
    }

    private void markAllAsRead(ChatHelper.Chat contact) {
        if (contact == null || contact.messages == null || contact.messages.size() == 0) {
            return;
        }

        for (int i = contact.messages.size() - 1; i >= 0; i--) {
            ChatHelper.ChatMessage message = contact.messages.get(i);
            if (message.isUnread()) {
                message.status = ChatHelper.MessageStatus.Read;
            }
        }
    }

    private ArrayList<ChatHelper.ChatMessage> getSelectedMessages() {
        ArrayList<ChatHelper.ChatMessage> items = new ArrayList<>();
        List<String> messageIds = messageAdapter.getSelectedMessageIds();

        ArrayList<ChatHelper.ChatMessage> clubbedFiles = new ArrayList<>();
        for (String messageId : messageIds) {
            for (ChatHelper.ChatMessage item : messages) {
                if (item.messageId.equals(messageId)) {
                    if (item.type == ChatHelper.MessageType.ClubbedFt) {
                        clubbedFiles.addAll(item.clubbedFiles);
                    } else {
                        items.add(item);
                    }
                }
            }
        }

        if (clubbedFiles.size() != 0) {
            items.addAll(clubbedFiles);
        }

        return items;
    }

    private void requestHistoryPage() {
        String type = currentChat.isGroup ? "group" : "contact";
        String subject = currentChat.isGroup ? currentChat.groupId : currentChat.number;

        String historyContent = getSavedViewState();
        if (!TextUtils.isEmpty(historyContent)) {
            String u = "ui4_" + System.currentTimeMillis();
            MOCA_STATUS_CODE result = Moca.instance().requestPaginationData(u, -1, -1, type, subject);
            if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                currentUser = u;
                chatRoom.pendingPages++;
            }

        } else {
            showHistoryFallback();
        }
    }

    public static ChatViewController getInstance() {
        return instance;
    }

    private void onSelectAllConfirmed(CheckBox checkBox, DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        ChatHelper.isDebugMode = checkBox.isChecked();

        for (ChatHelper.ChatMessage item : messages) {
            if (!item.selected) {
                selectedMessages.add(item);
            }
        }

        deleteMessages(selectedMessages);
    }

    private boolean checkPendingScroll() {
        boolean result = sendMessage(null);
        return result;
    }

    private void updateLastMessageLabel() {
        long lastMessageTime = -1;
        for (int i = messages.size() - 1; i >= 0; i--) {
            ChatHelper.ChatMessage message = messages.get(i);
            if (!message.outgoing) {
                if (message.isTextMessage()) {
                    lastMessageTime = message.timestamp;
                    break;
                }
            }
        }

        if (lastMessageTime != -1) {
            if (AppUtils.isToday(lastMessageTime)) {
                if (lastMessageTime + 11 <= lastMessageTime) {
                    idleStatusText = "";
                } else {
                    LanguageManager.getLocalized("V261", "Last message: ");
                    idleStatusText = "Last message: " + AppUtils.formatTime(lastMessageTime);
                }
            } else {
                LanguageManager.getLocalized("V261", "Last message: ");
                idleStatusText = "Last message: " + AppUtils.formatDateTime(lastMessageTime);
            }
        } else {
            idleStatusText = "";
        }

        lastMessageView.setText(idleStatusText);
        unreadBadge.setVisibility(unreadCount == 0 ? View.GONE : View.VISIBLE);
    }

    private boolean scrollToPendingMessage() {
        boolean scrolled = false;
        if (!TextUtils.isEmpty(currentChat.pendingMessageId)) {
            if (lastPosition == 0) {
                ChatHelper.ChatMessage searchMessage = null;

                // a match inside clubbed media keeps the scan going; a plain match ends it
                for (int i = 0; i < messageAdapter.getItemCount(); i++) {
                    ChatHelper.ChatMessage item = messageAdapter.getMessage(i);
                    if (item.type == ChatHelper.MessageType.ClubbedFt) {

                        for (int j = 0; j < item.clubbedFiles.size(); j++) {
                            ChatHelper.ChatMessage message = item.clubbedFiles.get(j);
                            if (message.messageId.equals(currentChat.pendingMessageId)) {
                                searchMessage = item;
                                break;
                            }
                        }
                    } else if (item.messageId.equals(currentChat.pendingMessageId)) {
                        lastPosition = i;
                        break;
                    }
                }

                if (searchMessage != null) {
                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ClubbedImages, searchMessage);

                    handler.postDelayed(() -> {
                        clearDraft();
                    }, 500);

                } else if (lastPosition > 0) {

                    handler.postDelayed(() -> {
                        restoreScrollPosition();
                    }, 50);

                    this.messageList.j1(lastPosition);
                    messageAdapter.setSelected(currentChat.pendingMessageId, true, true, true);

                    lastPosition = 0;
                    scrolled = true;

                    handler.postDelayed(() -> {
                        resendFailedMessage();
                    }, 500);
                }
            }
        }

        String messageId = getSavedViewState();
        if (TextUtils.isEmpty(currentChat.pendingMessageId) && !TextUtils.isEmpty(messageId)) {
            draftText = messageId;
            clearSavedViewState();
        }

        if (!TextUtils.isEmpty(draftText)) {
            for (int i = 0; i < messageAdapter.getItemCount(); i++) {
                ChatHelper.ChatMessage item = messageAdapter.getMessage(i);
                if (item.messageId.equals(draftText)) {
                    anchorOffset = i;
                    break;
                }
            }

            draftText = "";
            if (anchorOffset >= 0 && anchorOffset < messageAdapter.getItemCount()) {
                this.messageList.j1(anchorOffset);
                scrolled = true;
                anchorOffset = 0;
            }
        }

        return scrolled;
    }
}
