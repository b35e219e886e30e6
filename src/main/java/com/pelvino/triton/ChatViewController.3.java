package com.pelvino.triton;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.pelvino.triton.ChatHelper.Chat;
import com.pelvino.triton.ChatHelper.CallInfo;
import com.pelvino.triton.ChatHelper.ChatMessage;
import com.pelvino.triton.ChatHelper.Contact;
import com.pelvino.triton.ChatHelper.FileInfo;
import com.pelvino.triton.ChatHelper.ImMessage;
import com.pelvino.triton.ChatHelper.MessageStatus;
import com.pelvino.triton.ChatHelper.MessageType;
import com.pelvino.triton.ChatHelper.Pair2;
import com.pelvino.triton.ChatHelper.QuoteMode;
import com.pelvino.triton.ChatHelper.UserSettings;
import com.pelvino.triton.dialog.AttachmentPopup;
import com.pelvino.triton.dialog.RecordInfo;
import com.pelvino.triton.apputils.AttachmentPicker;
import com.pelvino.triton.apputils.ContactShare;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.LinkMessage;
import com.pelvino.triton.apputils.LocationInfo;
import com.pelvino.triton.apputils.MessageHelper;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ReplyMessage;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.ViewFeedback;
import com.pelvino.triton.filecache.FilePickerDialog;
import com.pelvino.triton.emoji.Helper.EmojiconEditText;
import com.pelvino.triton.emoticon.MessageBody;
import com.pelvino.triton.drawing.AudioPlayer;
import com.pelvino.triton.video.VideoRecorderDialog;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// This excerpt of the chat screen class holds its shared fields and the code that
// manages message lists, attachment choices, font styling and the scribble pad.
// Members it uses that are declared in other parts of the class:
// private void handleAttachmentChoice(AttachmentPopup.AttachmentType attachment)
// private void insertTextAtCursor(boolean flag, String text)
// private void clearSelection()
// private void hideJumpToBottom(String tag)
// private String buildShareText(ChatMessage message)
// private void toggleCallSession(boolean show)
// private void setPanelVisible(boolean visible)
// private void updateMessageViews()
// private void markChatRead()
// private boolean groupRecentMedia(ChatMessage first, ChatMessage second, ArrayList<ChatMessage> list)
// private void resetUnreadCount()
// private void processSelectedMessages()
// private String formatMessageText(MessageType type, String path)
// private void updateFormatButtons()
// private void markAllAsRead(Chat chat)
// private boolean sendMessage(String xml)
// private void requestHistoryPage()
// private void refreshListView(String tag, boolean flag)
// private boolean allMessagesRead(List<ChatMessage> list)
// private boolean matchesSearch(ChatMessage message)
// private boolean isSameValue(int a, int b)
// private void onDialogConfirmed(DialogInterface di, int which)
// private void onDeleteClicked(DialogInterface di, int which)
// private void onFontStyleClicked(View view)
public class ChatViewController extends BaseFragment implements View.OnClickListener, ViewFeedback.ClickCallback, AttachmentPicker.AttachmentPickerListener, FilePickerDialog.ResultCallback {
    private static final String TAG = ChatViewController.class.getSimpleName();

    /**
     * This is static, so the mode is shared by every instance and stays set until something
     * assigns it again.
     */
    public static QuoteMode messageMode = QuoteMode.None;

    private static Contact currentChat = null;

    private RelativeLayout emptyView = null;

    private boolean isSending = false;

    private ArrayList<ChatMessage> messages = new ArrayList<>();
    /**
     * Scratch list for the run being clubbed. clubFileTransfers empties it on every flush.
     */
    private final List<ChatMessage> groupedMedia = new ArrayList<>();

    private boolean boldStyle = false;

    private int currentPage = 0;

    private Chat chatRoom = null;

    private LinearLayoutManager layoutManager = null;
    private MessageAdapter messageAdapter;

    private AlertDialog deleteDialog = null;

    private ScribbleController scribblePad = null;
    private String pickerSource = "";
    private int pendingRequestCode;
    private FilePickerDialog.FileFilterType callListener;

    private static boolean DEBUG = false;
    private AudioPlayer attachmentMenu;

    private RelativeLayout scribbleContainer;
    private RelativeLayout overlayContainer;

    private LinearLayout fontStyleLayouts;
    private ChatMessage message;

    private final int[] fontStyleViewIds = {
            R.id.cvfTvFontStyleBold,
            R.id.cvfTvFontStyleItalic,
            R.id.cvfTvFontStyleUnderline
    };

    private boolean boldOn = false;
    private boolean isItalicOn = false;

    private AttachmentPopup attachmentPicker;
    private TextView dateHeader;
    private boolean fontStyleEnabled;
    private RelativeLayout attachPreviewLayout;
    private EmojiconEditText messageInput;
    private ImageView avatarImage;
    private ImageView sendButton;
    private RadioButton boldRadio;
    private RadioButton italicRadio;
    private long lastRefreshTime;
    private RelativeLayout bottomPanel2;
    private LinearLayout attachmentLayout;
    private boolean isTyping = false;
    private TextView attachSizeLabel;
    private VideoRecorderDialog cameraDialog;
    private String pendingCaption = null;

    private Activity activity;
    private AlertDialog alertDialog = null;
    private int editPosition = -1;

    private String draftText = "";
    private String draftText2 = "";
    private final Handler handler = new Handler();
    private String lastRefreshedTimestamp;
    private Dialog dialog = null;
    private RecordInfo alertInfo = null;
    private boolean isSearching = false;
    /**
     * Ids of received messages that still need a receipt. They are collected during a refreshing
     * load.
     */
    private final List<String> selectedIds = new ArrayList<>();
    private final Runnable deferredFinishTask = () -> clearSelection();

    private void refreshTimeline() {
        int g = layoutManager.c2();
        currentPage = 0;
        // Scans from the index c2() returns to the first item with a non-empty msgId. That id goes
        // into draftText, and currentPage counts the skipped items plus the span c2() - Z1().
        if (g >= 0) {
            int i = g;
            while (i < messageAdapter.getItemCount()) {
                ChatMessage aMessage = messageAdapter.getItem(i);
                if (!TextUtils.isEmpty(aMessage.msgId)) {
                    draftText = aMessage.msgId;
                    currentPage += layoutManager.c2() - layoutManager.Z1();
                    break;
                }
                i++;
                currentPage++;
            }
        }

        chatRoom.unreadCount++;
        long now = System.currentTimeMillis();
        long diff = now - lastRefreshTime;

        // unreadCount is raised before this test, so a history page is requested when the new
        // count is 4, 9, 14 and so on, and only if more than 2000 ms have passed since
        // lastRefreshTime. Every other call only refreshes the list.
        if ((chatRoom.unreadCount + 1) % 5 == 0 && diff > 2000) {
            requestHistoryPage();
        } else {
            refreshListView("onRefreshed1", true);
        }

        processSelectedMessages();
    }

    private void setFontStylePanelVisible(boolean aVisible){
        fontStyleLayouts.setVisibility(aVisible ? View.VISIBLE : View.GONE);
        // boldStyle tracks whether this panel is visible. The picker, scribble pad and overlay
        // check it and close the panel before they open.
        boldStyle = aVisible;
        if (aVisible) {
            int color = ThemeManager.isDark() ? MainActivity.getLastMsgTextColor()  : MainActivity.getTabColor(false);
            for (int i = 0; i< fontStyleViewIds.length; i++){
                TextView v = fontStyleLayouts.findViewById(fontStyleViewIds[i]);
                // The tag key must be an app resource id. It holds the button's index as a string:
                // "0" bold, "1" italic, "2" underline, in the order of fontStyleViewIds.
                v.setTag(R.id.cvfTvFontStyleBold,""+i);
                v.setTextColor(color);
                v.setOnClickListener((view)-> onFontStyleClicked(view));
            }
        }else {
            // Hiding the panel resets the style flags, so later text is sent without styling.
            isTyping = false;
            isItalicOn=false;
            boldOn=false;
            updateFormatButtons();
        }
    }

    private void dismissProgressDialog2(){
        if (deleteDialog != null){
            if (deleteDialog.isShowing()){
                deleteDialog.dismiss();
            }
            // Setting the field to null makes repeated calls do nothing.
            deleteDialog = null;
        }
    }

    private boolean onEnterKeyPressed(View view, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN sends, so one Enter press does not send twice. Returning true consumes
        // the key, so no newline is inserted.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_ENTER) {
            sendButton.performClick();
            return true;
        }
        return false;
    }

    private void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(w(),ThemeManager.isDark() ?android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        // alertInfo must not be null. Each title, message or button is added only when its text is
        // non-empty.
        if (!TextUtils.isEmpty(alertInfo.title))
            builder.setTitle(alertInfo.title);

        if (!TextUtils.isEmpty(alertInfo.summary))
            builder.setMessage(alertInfo.summary);

        if (!TextUtils.isEmpty(alertInfo.primaryText)) {
            builder.setPositiveButton(alertInfo.primaryText, (di, which) -> onDeleteClicked(di, which));
        }
        if (!TextUtils.isEmpty(alertInfo.secondaryText)) {
            builder.setNegativeButton(alertInfo.secondaryText, (di, which) -> onDialogConfirmed(di, which));
        }
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        ThemeManager.getInstance().tintWindow(dialog.getWindow());
    }

    /**
     * Merges runs of file-transfer messages for display. A run of 4 or more collected in
     * groupedMedia becomes one ClubbedFt message; shorter runs are put back as separate messages.
     * Search results and single-message lists are returned as given.
     */
    private ArrayList<ChatMessage> clubFileTransfers(ArrayList<ChatMessage> messages) {
        if (isSearching)
            return messages;

        if (messages.size() == 1)
            return  messages;

        ArrayList<ChatMessage> result = new ArrayList<>();
        for (int i = 0; i < messages.size(); i++) {
            ChatMessage copy = messages.get(i);
            if (i==0){
                continue;
            }
            ChatMessage prev = messages.get(i - 1);
            if (groupRecentMedia(copy, prev,result)) {
                // At the last index there is no later message to end the run, so the pending run
                // has to be flushed or clubbed here.
                if (isSameValue(i, messages.size() - 1)) {
                    Collections.reverse(groupedMedia);
                    if (groupedMedia.size() < 4) {
                        if (groupedMedia.size() > 0){
                            for (int k = groupedMedia.size() - 1; k >= 0; k--) {
                                result.add(groupedMedia.remove(k));
                            }
                        }
                        continue;
                    }
                    copy = new ChatMessage();
                    ChatMessage lastItem = groupedMedia.get(groupedMedia.size() - 1);

                    copy.msgId = lastItem.msgId + "-" + groupedMedia.get(0).msgId;
                    copy.isOwn = lastItem.isOwn;
                    copy.timestamp = lastItem.timestamp;
                    copy.senderId = lastItem.senderId;
                    copy.senderName = lastItem.senderName;
                    copy.isGroup = lastItem.isGroup;
                    copy.toId = lastItem.toId;
                    copy.text = lastItem.text;
                    copy.status = lastItem.status;
                    copy.allRead = allMessagesRead(groupedMedia);
                    for (int k = groupedMedia.size() - 1; k >= 0; k--) {
                        copy.subMessages.add(groupedMedia.remove(k));
                    }
                    copy.kind = MessageType.ClubbedFt;
                    copy.refreshState();

                }else {
                    // A grouped message that is not last is not added yet; it is left to a later
                    // flush.
                    continue;
                }
            } else {

                // The list is reversed and then drained from its end, so entries leave in the
                // order they were collected. For example, m1, m2, m3 become m3, m2, m1, and
                // draining from the end adds m1, m2, m3.
                Collections.reverse(groupedMedia);
                if (groupedMedia.size() >= 4) {
                    ChatMessage clubbed = new ChatMessage();
                    // After the reversal, lastItem is the first message collected and get(0) is
                    // the last. A run m1..m4 gets the id "m1-m4" and takes its sender, time, text
                    // and status from m1.
                    ChatMessage lastItem = groupedMedia.get(groupedMedia.size() - 1);
                    clubbed.msgId = lastItem.msgId + "-" + groupedMedia.get(0).msgId;
                    clubbed.isOwn = lastItem.isOwn;
                    clubbed.timestamp = lastItem.timestamp;
                    clubbed.senderId = lastItem.senderId;
                    clubbed.senderName = lastItem.senderName;
                    clubbed.isGroup = lastItem.isGroup;
                    clubbed.toId = lastItem.toId;
                    clubbed.text = lastItem.text;
                    clubbed.status = lastItem.status;
                    clubbed.allRead = allMessagesRead(groupedMedia);
                    // Draining from the end empties groupedMedia, so the next run starts from
                    // nothing. It also keeps subMessages in the order the messages were collected.
                    for (int k = groupedMedia.size() - 1; k >= 0; k--) {
                        clubbed.subMessages.add(groupedMedia.remove(k));
                    }
                    clubbed.kind = MessageType.ClubbedFt;
                    clubbed.refreshState();
                    result.add(clubbed);
                } else {
                    // A run shorter than 4 is flushed before the current message is added below,
                    // so the run keeps its place ahead of the message that ended it.
                    if (groupedMedia.size() > 0){
                        for (int k = groupedMedia.size() - 1; k >= 0; k--) {
                            result.add(groupedMedia.remove(k));
                        }
                    }
                }
            }

            result.add(copy);
        }
        return result;
    }

    private static void openCamera() {
        // The millisecond timestamp keeps photos taken in quick succession from getting the same
        // file name.
        String fileName = FileUtils2.getImagesDir() + "IMG-" + AppUtils.formatWithPattern("yyyyMMdd-HHmmssSSS", System.currentTimeMillis()) + ".jpg";
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File destination = new File(fileName);

        // The authority must match the FileProvider declared in the manifest, or getUriForFile
        // throws IllegalArgumentException.
        Uri photoUri = FileProvider.getUriForFile(MainActivity.getActiveActivity(), "com.pelvino.triton.provider", destination);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // With EXTRA_OUTPUT the camera app writes to the URI and may return no data. The path is
        // therefore kept in pendingTarget for the code that handles request 1099.
        PermissionHelper.pendingTarget = fileName;
        MainActivity.getActiveActivity().startActivityForResult(intent, 1099);
    }

    private void showAttachmentPicker(boolean show) {

        // Any earlier popup is always dismissed first, so at most one is open. Passing false only
        // closes it.
        if (attachmentPicker != null) {
            if (attachmentPicker.isShowing()) {
                attachmentPicker.dismiss();
            }
            attachmentPicker = null;
        }

        if (!show) {
            return;
        }

        if (boldStyle) {
            setFontStylePanelVisible(false);
        }
        editPosition = 1002;
        attachmentPicker = new AttachmentPopup(activity, (attachment) -> handleAttachmentChoice(attachment));
        attachmentPicker.createDialog();
        attachmentPicker.showDialog();
    }

    private void deleteMessages(ArrayList<ChatMessage> messages) {
        if (messages == null || messages.size() == 0)
            return;

        int failures = 0;
        // Messages without an id are skipped. Every failure is counted, and a single toast covers
        // the whole batch.
        for (int i = 0; i < messages.size(); i++) {
            ChatMessage message = messages.get(i);
            if (!TextUtils.isEmpty(message.msgId)) {
                MOCA_STATUS_CODE status = Moca.instance().deleteMessageByImId(message.msgId);
                if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    failures++;
                }
            }
        }

        if (failures != 0) {
            LanguageManager.getLocalized("W107", "Unable to process. Try again later");
            ToastHelper.showToastWithDuration("Unable to process. Try again later", toastLength.ordinal());
        }
    }

    private void handleSelectedFile(ArrayList relays, String input) {
        // Request codes other than 1002 and 1003 are ignored.
        switch (pendingRequestCode) {
            case 1002: {
                MessageType type;
                // Filter types not listed here return without sending anything.
                switch (callListener) {
                    case FtImage: {
                        type = MessageType.FtImage;
                        break;
                    }
                    case FtAudio: {
                        type = MessageType.FtAudio;
                        break;
                    }
                    case FtVideo: {
                        type = MessageType.FtVideo;
                        break;
                    }
                    case DocShare: {
                        type = MessageType.DocShare;
                        break;
                    }
                    case Docs: {
                        type = MessageType.FtFile;
                        break;
                    }
                    default:
                        return;
                }
                formatMessageText(type, input);
                break;
            }

            case 1003: {
                if (callListener == FilePickerDialog.FileFilterType.FtImage) {
                    // The image loads as a background only when the pick came from "bggallery".
                    // Files that are not images are ignored.
                    scribblePad.loadImage(input, pickerSource.equalsIgnoreCase("bggallery"));
                }
                break;
            }
        }
    }

    private void setOverlayVisible(boolean aVosible) {

        // The overlay is created once and reused; later calls only switch its visibility.
        if (attachmentMenu == null) {
            attachmentMenu = new AudioPlayer();
            attachmentMenu.attachTo(overlayContainer);
            attachmentMenu.setListener((ok, text) -> insertTextAtCursor(ok, text));
            // setOnClickListener(null) still makes the container clickable, so taps on it are
            // consumed instead of reaching the views behind it. The same applies to the scribble
            // container.
            overlayContainer.setBackgroundColor(Color.WHITE);
            overlayContainer.setOnClickListener(null);
        }

        attachmentMenu.setVisible(aVosible);
        if (aVosible) {
            scribblePad.setFullscreen(false);
            bottomPanel2.setVisibility(View.VISIBLE);
            if (scribblePad != null) {
                scribblePad.setFullscreen(false);
            }
            if (boldStyle) {
                setFontStylePanelVisible(false);
            }
        }
    }

    private void recallOrDeleteMessages(ArrayList<ChatMessage> messages) {
        if (messages == null || messages.size() == 0)
            return;
        int failures = 0;
        for (int i = 0; i < messages.size(); i++) {
            ChatMessage message = messages.get(i);
            // In a group only your own messages are acted on; other people's are skipped. Own
            // messages are recalled, and in one-to-one chats the other side's messages are deleted
            // by id. currentChat must be set before this runs.
            if (currentChat.isGroup && !message.isOwn) {
                continue;
            }

            MOCA_STATUS_CODE status;
            if (message.isOwn) {
                status = Moca.instance().recallIM(message.toId, message.senderId, message.msgId);
            } else {
                status = Moca.instance().deleteMessageByImId(message.msgId);
            }
            if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                failures++;
            }
        }

        if (failures != 0) {
            LanguageManager.getLocalized("W107", "Unable to process. Try again later");
            ToastHelper.showToastWithDuration("Unable to process. Try again later", toastLength.ordinal());
        }
    }

    public static ChatMessage buildMessage(Contact destination, String msgId, String aMessage, MessageType type, FileInfo fileInfo, HashMap<String, String> extras) {

        ChatMessage message = new ChatMessage();
        message.msgId = msgId;
        message.text = aMessage;
        message.isGroup = destination.isGroup;
        message.toId = destination.chatId;
        message.blocked = destination.isBlocked;

        // Plain Msg text is tried against the parsers in this order, and the first non-null result
        // decides the kind. IM XML wins over location, contact, emoticon, reply and link. Each
        // failed attempt leaves its field null.
        if (type == MessageType.Msg) {
            if (MessageHelper.isImXml(aMessage)) {
                message.kind = type;
            } else if ((message.locationInfo = LocationInfo.parseLocationMessage(aMessage)) != null) {
                message.kind = MessageType.ShareLocation;
            } else if ((message.contactInfo = ContactShare.parse(aMessage)) != null) {
                message.kind = MessageType.ShareContact;
            } else if ((message.emoticon = MessageBody.Emojicon.fromText(aMessage)) != null) {
                message.kind = MessageType.Emoticon;
            } else if ((message.replyInfo = ReplyMessage.parse(aMessage)) != null) {
                message.kind = MessageType.ReplyMessage;
            } else if ((message.linkInfo = LinkMessage.parse(aMessage)) != null) {
                message.kind = MessageType.Url;
            }else {
                message.kind = type;
            }

            if (message.kind == MessageType.Msg && MessageHelper.isImXml(aMessage)) {
                if (message.imMessage == null) {
                    message.imMessage = ImMessage.parse(aMessage);
                }

                if (message.imMessage != null) {
                    // Only version 0 IM XML is unpacked into quote or text. Other versions keep
                    // the raw XML as text.
                    if (message.imMessage.version == 0) {

                        if (message.imMessage.quoteMode != QuoteMode.None) {
                            message.applyQuote();
                        } else {
                            message.text = message.imMessage.text;
                        }
                    }
                } else {
                    // When the IM XML cannot be parsed, a placeholder text is shown instead and
                    // the message is flagged unsupported.
                    message.text = "This message not supported in this version";
                    message.unsupported = true;
                }
            }
        } else {
            message.kind = type;
        }

        message.setContact(destination);
        message.timestamp = System.currentTimeMillis();
        message.status = MessageStatus.Sending;
        message.fileInfo = fileInfo;

        // The style flags depend only on whether a key is present, so any value, even an empty
        // one, turns the style on. ttl is copied as given and may be null.
        if (extras != null) {
            message.boldOn = extras.containsKey("mIsBoldOn");
            message.italicOn = extras.containsKey("mIsItalicOn");
            message.underlineOn = extras.containsKey("mIsUnderlineOn");
            message.ttl = extras.get("ttl");
        }

        if (type == MessageType.DocShare) {
            message.callInfo = new CallInfo(msgId, destination.chatId, MainActivity.accountInfo.getAccountId());
        }
        message.refreshState();
        // Group messages carry the local account as sender, because their display needs a sender
        // name. The fields are set after refreshState().
        if (message.isGroup) {
            message.senderId = MainActivity.accountInfo.mobileNo;
            message.senderName = MainActivity.accountInfo.displayName;
            message.quoteMode = MainActivity.accountInfo.quoteMode;
        }
        return message;
    }

    private void showScribblePad(boolean show) {
        if (scribblePad == null) {
            scribblePad = new ScribbleController();
            scribblePad.init(w(), scribbleContainer, false, null);
            scribblePad.setListener(new ScribbleController.ScribbleListener() {
                @Override
                public void onClose() {
                    setPanelVisible(true);
                }

                @Override
                public void onSend(boolean ok, String bmpPath) {
                    if (ok) {
                        hideJumpToBottom("scribbleSent");
                        String text = formatMessageText(MessageType.FtImage, bmpPath);
                        scribblePad.onImageSent(text);
                        if (DEBUG) {
                            MainActivity.getInstance().navigateBack(TAG + "=>onScribblePadSend");
                        }
                    }
                }

                @Override
                public void onPickImage(String galleryName) {
                    // Only "gallery" and "bggallery" start a pick. Request code 1003 routes the
                    // chosen file back to the scribble pad in handleSelectedFile.
                    pickerSource = galleryName;
                    if (pickerSource.equalsIgnoreCase("bggallery") || pickerSource.equalsIgnoreCase("gallery")) {
                        pendingRequestCode = 1003;
                        callListener = FilePickerDialog.FileFilterType.FtImage;
                        toggleCallSession(true);
                    }
                }
            });
            // The pad and its listener are created once, on first use, and reused.
            scribbleContainer.setBackgroundColor(Color.BLACK);
            scribbleContainer.setOnClickListener(null);
        }

        scribblePad.setFullscreen(show);
        // Opening the pad clears any pending caption, and the bottom panel is shown only while the
        // pad is closed.
        if (show) {
            pendingCaption = null;
        }

        if (boldStyle) {
            setFontStylePanelVisible(false);
        }

        setPanelVisible(!show);
    }

    private void onLocationShared(LocationInfo info) {
        // messageMode is static and is set before sending. It is not reset here.
        messageMode = QuoteMode.LocationShare;
        String xml = info.toXml();
        sendMessage(xml);
        messageInput.setText("");
        isSending = true;
    }

    private String formatMessageLine(ChatMessage message) {
        return "[" + AppUtils.formatDateTime(message.timestamp) + "]" + " " + (message.isOwn ? MainActivity.accountInfo.displayName : message.senderName) + ": " + buildShareText(message);
    }

    private void updateScrollButton(int index) {
        // The jump control shows only when the index is above 0 and more than 5 items remain below
        // it. For example, with 20 items, index 14 shows it and index 15 hides it and resets the
        // unread count.
        if (index > 0 && index < messageAdapter.getItemCount() - 5) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            resetUnreadCount();
        }
    }

    private String getEmoticonText(MessageBody.Emojicon emoticon) {
        UserSettings appSettings = SettingsManager.getInstance().getPrefs();
        // Returns null when there are no settings. Otherwise it also sets the static messageMode
        // as a side effect.
        if (appSettings == null)
            return null;
        String text;
        if (appSettings.display.emoticonsOn == true) {
            messageMode = QuoteMode.Emoticon;
            text = emoticon.toEncodedText();
        } else {
            messageMode = QuoteMode.None;
            text = emoticon.getEmoji();
        }
        return text;
    }

    private void loadMessages(boolean fromRefresh) {
        // The list is cleared first, so when the chat is missing or empty, the early return leaves
        // an empty list with the date header hidden.
        messages.clear();

        ChatManager cm = ChatManager.getInstance();

        String key = cm.resolveChatKey(currentChat.chatKey, currentChat.chatId);
        this.chatRoom = ChatManager.getInstance().findChat(key);
        if (this.chatRoom == null || this.chatRoom.chatItems.size() == 0) {
            dateHeader.setVisibility(View.GONE);
            return;
        }

        // Search mode filters allMessages and adds no date item. Normal mode puts a date item
        // first, then the prepared and sorted chatItems.
        if (!currentChat.isBlocked && isSearching) {
            for (int i = 0; i < this.chatRoom.allMessages.size(); i++) {
                ChatMessage message = this.chatRoom.allMessages.get(i);
                if (matchesSearch(message)) {
                    messages.add(message);
                }
            }
        } else {

            ChatMessage message = ChatMessage.createDateItem(this.chatRoom.chatItems.get(0).timestamp);
            messages.add(message);
            this.chatRoom.prepareItems();
            ChatHelper.sortByTime(this.chatRoom.chatItems);
            messages.addAll(this.chatRoom.chatItems);
        }

        if (!TextUtils.isEmpty(currentChat.pendingReplyId)) {
            // pendingReplyId has the form "replyftid::<msgId>". It is used once and then cleared,
            // whether or not the message was found.
            if (currentChat.pendingReplyId.startsWith("replyftid::") && currentChat.pendingReplyId.contains("::")) {
                String input[] = currentChat.pendingReplyId.split("::");
                if (!TextUtils.isEmpty(input[1])) {
                    for (ChatMessage msg : messages) {
                        if (msg.msgId.equals(input[1])) {
                            this.message = msg;
                            updateMessageViews();
                            break;
                        }
                    }
                }
            }
            currentChat.pendingReplyId = null;
        }

        // pendingChanges is read and cleared even when fromRefresh is false. A load that is not a
        // refresh therefore uses up the count without sending read updates.
        int unread = this.chatRoom.pendingChanges;
        this.chatRoom.pendingChanges = 0;

        if (!fromRefresh)
            return;

        selectedIds.clear();
        if (unread != 0) {
            if (currentChat.isGroup) {
                markAllAsRead(this.chatRoom);
            }

            ArrayList<String> readList = new ArrayList<>();
            ArrayList<String> deleteList = new ArrayList<>();
            ArrayList<String> removeList = new ArrayList<>();

            CallHelper.resendFailedMessages(currentChat.chatId, currentChat.chatKey);

            for (int i = 0; i < messages.size(); i++) {
                ChatMessage msg = messages.get(i);
                if (msg.unreadFlag || msg.pendingRead) {
                    readList.add(msg.msgId);
                }

                if (msg.needsReceipt() && !msg.isOwn && !msg.isReceiptSent()) {
                    selectedIds.add(msg.msgId);
                }
            }

            if (readList.size() > 0) {
                // Group read updates are keyed by the group form of the chat id. One-to-one
                // updates use the chat key.
                if (currentChat.isGroup) {
                    String groupId = ChatManager.toGroupKey(currentChat.chatId);
                    ChatManager.getInstance().updateChatMessageStatus(ChatManager.ChatUpdateType.Read, groupId, readList, false);
                } else {
                    ChatManager.getInstance().updateChatMessageStatus(ChatManager.ChatUpdateType.Read, currentChat.chatKey, readList, false);
                }
                readList.clear();
            }

            handler.postDelayed(() -> markChatRead(), 250);
            if (selectedIds.size() != 0) {
                // The pending task is removed before it is posted again, so repeated loads lead to
                // a single clearSelection() 1500 ms after the last one.
                handler.removeCallbacks(deferredFinishTask);
                handler.postDelayed(deferredFinishTask, 1500);
            }
        }

        // Cached link previews keyed by message id, tagged with the chat they belong to
        HashMap<String, Pair2<String, String>> map = AppPrefs.getUrlCache();
        if (map != null && map.size() != 0) {
            for (Map.Entry<String, Pair2<String, String>> entry : map.entrySet()) {
                Pair2<String, String> value = entry.getValue();
                // Only cache entries tagged with this chat's key apply. For each matching id the
                // search runs from the newest message and stops at the first match.
                if ((value.first).equals(key)) {
                    String msgId = entry.getKey();
                    String text = value.second;
                    for (int i = messages.size() - 1; i >= 0; i--) {
                        ChatMessage msg = messages.get(i);
                        if (msgId.equals(msg.msgId)) {
                            if (msg.content != null && msg.content.type == MessageType.Url) {
                                if (msg.linkInfo == null) {
                                    msg.linkInfo = LinkMessage.parseOptional(true, msg.content.text);
                                }

                                if (msg.linkInfo != null) {
                                    msg.linkInfo.preview = text;
                                }
                            } else if (msg.linkInfo != null) {
                                msg.linkInfo.preview = text;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

}
