package com.pelvino.triton;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.dialog.AttachmentPopup;
import com.pelvino.triton.dialog.AudioRecorderDialog;
import com.pelvino.triton.apputils.MessageHelper;
import com.pelvino.triton.apputils.AnimatedClickListener;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.ViewFeedback;
import com.pelvino.triton.apputils.ForwardMessage;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.QuoteMessage;
import com.pelvino.triton.filecache.FilePickerDialog;
import com.pelvino.triton.emoji.Helper.EmojiconEditText;
import com.pelvino.triton.emojicon.MessageBody;
import com.pelvino.triton.video.VideoRecorderDialog;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatViewController extends BaseChatFragment implements
        View.OnClickListener,
        ViewFeedback.ClickCallback,
        AnimatedClickListener.AnimationCallback,
        FilePickerDialog.ResultCallback {

    /**
     * This is static, so the quote mode is shared by all instances and outlives a single screen.
     */
    public static ChatHelper.QuoteMode messageMode = ChatHelper.QuoteMode.None;
    private static ChatHelper.ChatThread currentChat = null;
    private static List<ChatHelper.ChatThread> broadcastContacts;
    private static boolean DEBUG = false;

    private static ChatViewController instance = null;
    private  View anchorView;
    private boolean isSending = false;
    private int currentPage = 0;

    /**
     * Resets the typing label back to idle status text.
     */
    private final Runnable restoreTypingLabel = new Runnable() {
        @Override
        public void run() {
            lastMessageView.setText(idleStatusText);
        }
    };
    private int typingDots = 0;
    private String idleStatusText = "";
    private final List<String> selectedIds = new ArrayList<>();
    private AlertDialog alertDialog = null;
    private int editPosition = -1;
    private String draftText = "";
    private int anchorOffset;
    private final Handler handler = new Handler();

    private EmojiconEditText messageInput;
    private TextView lastMessageView;
    private VideoRecorderDialog cameraDialog;
    private AudioRecorderDialog audioDialog;
    private MessageAdapter messageAdapter;
    private String lastRefreshedTimestamp;
    private QuoteMessage messageInfo;
    private LinearLayout attachmentLayout;
    private ImageView attachIcon;
    private TextView attachTitle;
    private TextView attachSubtitle;
    private TextView attachSizeLabel;
    private TextView clearText;
    private RelativeLayout attachPreviewLayout;
    private TextView newMessagesLabel;
    private RecyclerView messageList;
    private FrameLayout footerContainer;
    private RelativeLayout bottomPanel;
    private RelativeLayout emptyView;
    private ImageView avatarView;
    private boolean inSearch;
    private RadioButton boldRadio;
    private RadioButton daysButton;
    private RadioButton italicRadio;
    private ChatHelper.ChatMessage message;

    /**
     * Starts the attachment flow chosen by the user, asking for the needed permission first.
     */
    private void handleAttachmentChoice(AttachmentPopup.AttachmentType action) {
        String mimeType;
        int requestCode;

        switch (action) {
            // The camera stays closed while a call is connected, even when permission is granted.
            case CameraViaIntent: {
                if(PermissionHelper.checkPermission(Permission.CAMERA, false)) {
                    if (AppController.getInstance().hasConnectedCall()) {
                        LanguageManager.getLocalized("", "Video call is active");
                        ToastHelper.showToast("Video call is active", -1);
                    } else {
                        openCamera();
                    }
                } else {
                    // Every branch returns; without permission nothing opens here. Each action
                    // sends its own permission request code.
                    PermissionHelper.requestPermissions(2028,Permission.CAMERA);
                }
                return;
            }

            case Gallery: {
                if(PermissionHelper.checkPermission(Permission.READ_EXTERNAL_STORAGE, false)) {
                    mimeType = "image/*";
                    requestCode = 1101;
                    openFileChooser(mimeType, requestCode);
                } else {
                    PermissionHelper.requestPermissions(2004,Permission.READ_EXTERNAL_STORAGE);
                }
                return;
            }

            case Audio: {
                if(PermissionHelper.checkPermission(Permission.READ_EXTERNAL_STORAGE, false)) {
                    mimeType = "audio/*";
                    requestCode = 1102;
                    openFileChooser(mimeType, requestCode);
                } else {
                    PermissionHelper.requestPermissions(2005,Permission.READ_EXTERNAL_STORAGE);
                }
                return;
            }

            case Video: {
                if(PermissionHelper.checkPermission(Permission.READ_EXTERNAL_STORAGE, false)) {
                    mimeType = "video/*";
                    requestCode = 1103;
                    openFileChooser(mimeType, requestCode);
                } else {
                    PermissionHelper.requestPermissions(2006,Permission.READ_EXTERNAL_STORAGE);
                }
                return;
            }

            case Docs: {
                if(PermissionHelper.checkPermission(Permission.READ_EXTERNAL_STORAGE, false)) {
                    mimeType = "*/*";
                    requestCode = 1104;
                    openFileChooser(mimeType, requestCode);
                } else {
                    PermissionHelper.requestPermissions(2007,Permission.READ_EXTERNAL_STORAGE);
                }
                return;
            }

            case DocShare: {
                if(PermissionHelper.checkPermission(Permission.READ_EXTERNAL_STORAGE, false)) {
                    // Document sharing needs both storage permission and a subscription to the
                    // DocShare feature.
                    if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.DocShare)) {
                        pickDocument();
                    } else {
                        AppUtils.showFeatureUnavailable();
                    }
                } else {
                    PermissionHelper.requestPermissions(2008,Permission.READ_EXTERNAL_STORAGE);
                }
                return;
            }
        }
    }

    private static void setInstance(ChatViewController instance) {
        ChatViewController.instance = instance;
    }


    private void clearUnsafeInput() {
        String text = messageInput.getText().toString();
        // Input is cleared only when its whole text is registered emoji text. Other text stays.
        if (!TextUtils.isEmpty(text) && MessageBody.Emojicon.isRegisteredText(text)) {
            messageInput.setText("");
        }
    }

    private void clearReply() {
        // An empty clearText means no reply is pending, and nothing is reset.
        if (clearText.getText().length() > 0) {
            lastRefreshedTimestamp = "";
            clearText.setText("");
            messageInfo = null;
            attachmentLayout.setVisibility(View.GONE);
        }
    }

    private void resendFailedMessage() {
        // resendId is cleared after the selection update, so a later call does not act on the same
        // message again.
        messageAdapter.setSelected(currentChat.resendId, false, true, false);
        currentChat.resendId = "";
    }

    private void insertTextAtCursor(boolean shouldInsert, String insertedText) {

        if (!shouldInsert) {
            return;
        }

        // The quote mode resets only when text is actually inserted. With shouldInsert false, both
        // the input and the mode stay untouched.
        messageMode = ChatHelper.QuoteMode.None;

        String currentText = messageInput.getText().toString();

        if (!TextUtils.isEmpty(currentText)) {
            int caretPosition = messageInput.getSelectionStart();
            String leftPart = currentText.substring(0, caretPosition);
            String rightPart = currentText.substring(caretPosition);

            // Pad with single spaces so the inserted text never runs into the surrounding words.
            // Spaces already present are not doubled.
            if (leftPart.length() != 0 && !leftPart.endsWith(" ")) {
                leftPart += " ";
            }

            if (rightPart.length() != 0 && !rightPart.startsWith(" ")) {
                rightPart = " " + rightPart;
            }

            // insertedText is reassigned to include the left part, so the caret set below lands
            // after the inserted text and not at its length alone. Example: "hi|there" with "@bob"
            // gives "hi @bob there" and caret 7.
            insertedText = leftPart + insertedText;
            String newText = insertedText + rightPart;
            messageInput.setText(newText);
        } else {
            messageInput.setText(insertedText);
        }

        // Caret goes right after the inserted text
        int newCaretPos = insertedText.length();
        messageInput.setSelection(newCaretPos);
    }

    private void showTypingIndicator(String displayValue, boolean active) {
        // Remove the pending restore first, so only one restore is ever queued. The label then
        // reverts 3000 ms after the last active call.
        handler.removeCallbacks(restoreTypingLabel);

        if (active) {
            typingDots++;
            String indicatorSuffix;
            switch (typingDots) {
                case 1:
                    indicatorSuffix = ".";
                    break;
                case 2:
                    indicatorSuffix = "..";
                    break;
                case 3:
                    indicatorSuffix = "...";
                    break;
                // The dots cycle through one to four. The counter goes back to 0 on four, so the
                // next call shows a single dot again.
                default:
                    indicatorSuffix = "....";
                    typingDots = 0;
            }

            lastMessageView.setText(LanguageManager.formatString("V316", "%s is typing " + indicatorSuffix, displayValue));
            handler.postDelayed(restoreTypingLabel, 3000L);

        } else {
            // A stop clears the label at once and restarts the dot cycle.
            lastMessageView.setText(idleStatusText);
            typingDots = 0;
        }
    }

    private void clearAttachmentPreview() {
        // The attachment preview takes precedence over the reply bar, so one call clears at most
        // one of them. A non-empty lastRefreshedTimestamp means the preview holds a quote
        // (messageInfo); otherwise it holds a message.
        if (attachPreviewLayout.getVisibility() == View.VISIBLE) {
            if (!TextUtils.isEmpty(lastRefreshedTimestamp)) {
                lastRefreshedTimestamp = "";
                messageInfo = null;
            } else {
                message = null;
            }
            attachTitle.setText("");
            attachSubtitle.setText("");
            attachIcon.setImageResource(R.drawable.filepicker_image_icon);
            attachPreviewLayout.setVisibility(View.GONE);
        } else if (attachmentLayout.getVisibility() == View.VISIBLE) {
            lastRefreshedTimestamp = "";
            clearText.setText("");
            messageInfo = null;
            attachmentLayout.setVisibility(View.GONE);
        }
    }

    private void shareFile(String filePath) {
        try {
            String resolvedMime = FileUtils2.getMimeType(filePath, true);

            // Without a MIME type no share intent is built. The user only sees a toast.
            if (TextUtils.isEmpty(resolvedMime)) {
                LanguageManager.getLocalized("W107", "Unable to process. Try again later");
                ToastHelper.showToast("Unable to process. Try again later", toastStyle.ordinal());
                return;
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(resolvedMime);

            File file = new File(filePath);
            // The authority must match the FileProvider declared for this package. getUriForFile
            // throws IllegalArgumentException for a file outside its configured paths.
            String authority = MainActivity.getInstance().getPackageName() + ".provider";
            Uri fileUri = FileProvider.getUriForFile(
                    MainActivity.getInstance(),
                    authority,
                    file);

            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

            LanguageManager.getLocalized("", "Share file using");
            startChooser(Intent.createChooser(shareIntent, "Share file using"));

        } catch (Exception e) {
            // No-op
        }
    }

    private void clearThreadCaption() {
        try {
            if (currentChat != null) {
                currentChat.threadCaption = "";
            }
        } catch (Exception ignored) {
            // No-op
        }
    }

    private void clearSelection() {
        if (selectedIds.size() != 0) {
            selectedIds.clear();
        }
    }

    private void dismissPendingAction() {
        // isSending is reset only while a chat is active. Otherwise the flag keeps its value.
        if (ChatViewController.isChatActive()) {
            refreshListView("Runnable", false);
            isSending = false;
        }
    }

    private void onPauseHook() {
    }

    private void openGeoMap() {
        // DEBUG is false, so the map normally opens for the current chat rather than the broadcast
        // contacts.
        if(DEBUG) {
            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.GeoMapView, broadcastContacts);
        } else {
            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.GeoMapView, currentChat);
        }
    }

    private void dismissAudioDialog() {
        if (audioDialog != null) {
            if (audioDialog.isShowing()) {
                // The toast appears only when a running recording is cut by an ongoing call. The
                // reference is dropped whether or not the dialog was showing.
                if (AppController.getInstance().hasOngoingCall() && audioDialog.isRecording()) {
                    LanguageManager.getLocalized("", "Your audio recording has been stopped");
                    ToastHelper.showToast("Your audio recording has been stopped", toastStyle.ordinal());
                }
                audioDialog.dismiss();
            }
            audioDialog = null;
        }
    }

    private void onScrollToBottomClick(View view) {
        newMessagesLabel.setVisibility(View.GONE);
        hideJumpToBottom("gotobottom");
        resetUnreadCount();
    }

    /**
     * Tells whether the given message action may be offered for the selected messages.
     */
    private boolean isActionAllowed(String action, ArrayList<ChatHelper.ChatMessage> messages) {
        switch (action) {
            case "copy":
                // Copy rejects any selection that contains a file. An empty list gives true.
                for (ChatHelper.ChatMessage msg : messages) {
                    if (msg.deleted || msg.hidden || msg.systemMessage || msg.hasFile()) {
                        return false;
                    }
                }
                return true;

            case "forward":
                // Forward needs every message to be live, neither hidden nor a system message.
                // Each must also be plain text or a fully downloaded, readable file. One failing
                // message rejects all, and an empty list gives true.
                for (ChatHelper.ChatMessage msg : messages) {
                    if (!msg.deleted && !msg.hidden && !msg.systemMessage) {
                        if (msg.hasFile() && !msg.isDownloading() && FileUtils2.isReadableFile(msg.fileInfo.path)) {
                            continue;
                        } else if (!msg.hasFile()) {
                            continue;
                        }
                    }
                    return false;
                }
                return true;

            case "edit":
                // Editing and replying in a group are refused when the chat id has no mobile
                // contact. Once that holds, the group must also be active and not removed (checked
                // below).
                if (currentChat.isGroup && !CallHelper.hasMobileContact(currentChat.chatId)) {
                    return false;
                }
                if (messages.size() != 1) {
                    return false;
                }
                ChatHelper.ChatMessage editMsg = messages.get(0);
                // Only the user's own plain text message can be edited, and only if it is not
                // forwarded and not a scheduled meeting text.
                if (editMsg.deleted || editMsg.hidden || editMsg.systemMessage || editMsg.isRetracted() ||
                        editMsg.type != ChatHelper.MessageType.Msg || TextUtils.isEmpty(editMsg.text) ||
                        !editMsg.outgoing ||
                        MessageHelper.isScheduledMeetingText(editMsg.text) || editMsg.forwarded) {
                    return false;
                }
                if (currentChat.isGroup && CallHelper.hasMobileContact(currentChat.chatId)) {
                    ChatHelper.ChatMemberInfo group = AppController.getInstance().findGroup(currentChat.chatId);
                    if (group != null && group.active && !group.removed) {
                        return true;
                    }
                    return false;
                }
                return true;

            case "reply":
                if (currentChat.isGroup && !CallHelper.hasMobileContact(currentChat.chatId)) {
                    return false;
                }
                if (messages.size() != 1) {
                    return false;
                }
                ChatHelper.ChatMessage replyMsg = messages.get(0);
                // A file message may be quoted unless it is private or still downloading; its text
                // is not checked. A text message needs non-empty text. A retracted one is refused
                // only when it also carries a quote.
                if (replyMsg.hasFile()) {
                    return !replyMsg.deleted && !replyMsg.hidden && !replyMsg.isRetracted() && !replyMsg.isPrivate && !replyMsg.isDownloading();
                } else {
                    return !replyMsg.deleted && !replyMsg.systemMessage && !replyMsg.hidden &&
                            !(replyMsg.isRetracted() && replyMsg.quote != null) &&
                            !TextUtils.isEmpty(replyMsg.text);
                }

            // For a one-to-one chat, star is offered as soon as one eligible message is not yet
            // starred. The first ineligible message (deleted, hidden, system, retracted, or a file
            // still downloading or unreadable) rejects the whole selection. An empty list or an
            // all-starred selection gives false. For a group with no entry from findGroup, or an
            // inactive or removed group, control falls through into the unstar case below.
            case "star":
                if (!currentChat.isGroup) {
                    for (ChatHelper.ChatMessage msg : messages) {
                        if (!msg.deleted && !msg.hidden && !msg.systemMessage &&
                                !msg.isRetracted() && !(msg.hasFile() && (msg.isDownloading() || !FileUtils2.isReadableFile(msg.fileInfo.path)))) {
                            if (!msg.starred) return true;
                        } else {
                            return false;
                        }
                    }
                    return false;
                } else {
                    if (!CallHelper.hasMobileContact(currentChat.chatId)) {
                        return false;
                    }
                    ChatHelper.ChatMemberInfo g = AppController.getInstance().findGroup(currentChat.chatId);
                    if (g != null && g.active && !g.removed) {
                        for (ChatHelper.ChatMessage msg : messages) {
                            if (!msg.deleted && !msg.hidden && !msg.systemMessage &&
                                    !msg.isRetracted() && !(msg.hasFile() && (msg.isDownloading() || !FileUtils2.isReadableFile(msg.fileInfo.path)))) {
                                if (!msg.starred) return true;
                            } else {
                                return false;
                            }
                        }
                        return false;
                    }
                }
                // Group not active: same rule as unstar

            case "unstar":
                // Unstar needs every selected message to be starred already. An empty list
                // therefore gives true.
                for (ChatHelper.ChatMessage msg : messages) {
                    if (!msg.starred) return false;
                }
                return true;

            case "info":
                if (messages.size() != 1) {
                    return false;
                }
                ChatHelper.ChatMessage infoMsg = messages.get(0);
                // An incoming system message always has info. Otherwise only a live outgoing
                // message qualifies. If it has a file, that file must be downloaded and readable.
                if (!infoMsg.outgoing && infoMsg.systemMessage) return true;

                if (infoMsg.outgoing && !infoMsg.deleted && !infoMsg.hidden && !infoMsg.isRetracted()) {
                    if (infoMsg.fileInfo != null && (infoMsg.isDownloading() || !FileUtils2.isReadableFile(infoMsg.fileInfo.path))) {
                        return false;
                    }
                    return true;
                }
                return false;

            case "delete":
                // In a read-only chat delete is never offered. In an active group with a mobile
                // contact, a single selected message must be outgoing. Every other case, including
                // larger selections, allows delete.
                if (currentChat.isReadOnly) return false;
                if (currentChat.isGroup) {
                    ChatHelper.ChatMemberInfo g = AppController.getInstance().findGroup(currentChat.chatId);
                    if (g != null && CallHelper.hasMobileContact(currentChat.chatId)) {
                        if (g.active && !g.removed && messages.size() == 1) {
                            return messages.get(0).outgoing;
                        } else {
                            return true;
                        }
                    }
                }
                return true;

            case "share":
                // Share takes exactly one message, and it must be a readable, fully downloaded
                // file.
                if (messages.size() != 1) return false;
                for (ChatHelper.ChatMessage msg : messages) {
                    if (msg.deleted || msg.hidden || msg.systemMessage || msg.isRetracted() ||
                            !msg.hasFile() || msg.isDownloading() || !FileUtils2.isReadableFile(msg.fileInfo.path)) {
                        return false;
                    }
                }
                return true;

            // Unknown action names are never offered.
            default:
                return false;
        }
    }

    private void hideOverlay() {
        MainActivity.getInstance().setActionBarVisible(true);
        footerContainer.setVisibility(View.GONE);
        bottomPanel.setVisibility(View.GONE);
        inSearch = false;
        togglePanel(false);
    }

    private void hideJumpToBottom(String reason) {
        // The count check keeps the scroll target at 0 or above on an empty list.
        if (messageAdapter.getItemCount() != 0) {
            messageAdapter.clearNewIds();
            messageList.j1(messageAdapter.getItemCount() - 1);
        }

        if (emptyView.getVisibility() == View.VISIBLE) {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void stopVideoRecording() {
        if (cameraDialog != null) {
            // The same rule applies to video: notify only for a recording cut by an ongoing call,
            // then always drop the dialog reference.
            if (cameraDialog.isDialogShowing()) {
                if (AppController.getInstance().hasOngoingCall() && cameraDialog.isRecording()) {
                    LanguageManager.getLocalized("", "Your video recording has been stopped");
                    ToastHelper.showToast("Your video recording has been stopped", toastStyle.ordinal());
                }
                cameraDialog.dismissDialog();
            }
            cameraDialog = null;
        }
    }

    private void focusComposer(View target, boolean shouldFocus) {
        // The footer is dismissed even when focus is not requested.
        dismissFooter();
        if (shouldFocus) {
            hideJumpToBottom("sendTxt");
            messageInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(target, 0);
        }
    }

    private void showUnblockPrompt() {
        String message =LanguageManager.formatString("",
                "Unblock %s to send a message", currentChat.displayName);
        LanguageManager.getLocalized("V146", "UNBLOCK");
        LanguageManager.getLocalized("D22", "CANCEL");

        CallHelper.showUnblockDialog(MainActivity.getInstance(), null, message, "UNBLOCK", "CANCEL", currentChat.contactNumber);
    }

    private String buildShareText(ChatHelper.ChatMessage msg) {
        String rawText;

        // The first non-null payload decides the text, so this order sets precedence when a
        // message carries several.
        if (msg.contactShare != null) {
            rawText = msg.contactShare.toHtml();
        } else if (msg.locationInfo != null) {
            rawText = msg.locationInfo.toHtmlAddress();
        } else if (msg.meetingInfo != null) {
            rawText = msg.meetingInfo.toMessage(true);
        } else if (msg.linkMessage != null) {
            rawText = msg.linkMessage.getText();
        } else if (msg.forwardMessage != null) {
            ForwardMessage fwd = msg.forwardMessage;
            // Forwarded locations and contacts share the message text itself rather than the
            // forwarded body.
            if (fwd.type == ChatHelper.MessageType.ShareLocation || fwd.type == ChatHelper.MessageType.ShareContact) {
                rawText = msg.text;
            } else {
                rawText = fwd.msg;
            }
        } else if (MessageHelper.isScheduledMeetingText(msg.text)) {
            rawText = msg.rawText;
        } else if (msg.emojicon != null) {
            rawText = Html.fromHtml(msg.emojicon.getEmoji())
                    .toString()
                    .replaceAll("<br/>", "\r\n");
            // Messages with a quote or media info always share rawText, whichever branch produced
            // the text. The emoji branch returns here and skips the HTML pass below.
            return (msg.quote != null || msg.mediaInfo != null) ? msg.rawText : rawText;
        } else {
            rawText = msg.text;
        }

        String formatted = Html.fromHtml(rawText).toString();
        return (msg.quote != null || msg.mediaInfo != null) ? msg.rawText : formatted;
    }

}
