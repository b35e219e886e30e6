package com.pelvino.triton;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.n;
import com.pelvino.triton.apputils.AnimatedClickListener;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.LocationInfo;
import com.pelvino.triton.apputils.Logger;
import com.pelvino.triton.apputils.MessageHelper;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.QuoteInfo;
import com.pelvino.triton.apputils.ReplyInfo;
import com.pelvino.triton.apputils.ViewFeedback;
import com.pelvino.triton.dialog.AudioRecorderDialog;
import com.pelvino.triton.drawing.AudioPlayer;
import com.pelvino.triton.emoji.popup.EmojiPopupController;
import com.pelvino.triton.filecache.FilePickerDialog;
import com.pelvino.triton.video.VideoRecorderDialog;
import com.pelvino.tritonsdk.Moca;
import java.util.ArrayList;
import java.util.List;

public class ChatViewController extends BaseFragment implements View.OnClickListener, ViewFeedback.ClickCallback, AnimatedClickListener.AnimationCallback, FilePickerDialog.ResultCallback
{
    /**
     * Static, so the mode is shared by every instance; updateStatusView sets it to Unknown or
     * Reply.
     */
    public static ChatHelper.QuoteMode messageMode = ChatHelper.QuoteMode.None;

    /**
     * Static and dereferenced without checks by several methods, so it must be set before those
     * run.
     */
    private static ChatHelper.ChatThread currentChat = null;

    private static List<ChatHelper.ChatThread> broadcastContacts;
    private static boolean DEBUG = false;

    private Activity activity;
    private EmojiPopupController chatPresenter;
    private RelativeLayout bottomPanel2;
    private AudioPlayer attachmentMenu;
    private AudioRecorderDialog audioDialog;
    private LinearLayout attachmentLayout;
    private ImageView avatarImage;
    private TextView attachTitle, attachSubtitle;
    private TextView attachSizeLabel;
    private ImageView attachIcon;
    private RelativeLayout attachPreviewLayout;
    private VideoRecorderDialog cameraDialog;
    private boolean boldStyle = false;
    private QuoteInfo messageInfo;
    private View anchorView;
    public String caption;
    private ReplyInfo replyMessage;

    private SearchView searchView;
    private MenuItem menuItem;
    private int currentPage = 0;
    private int lastPosition;
    private String lastRefreshedTimestamp;
    private int editPosition = -1;
    private ChatHelper.Chat chatRoom = null;
    private ChatHelper.ChatMessage message;
    private boolean hasMarkedRead = false;

    private ScribbleController scribblePad = null;
    private AlertDialog alertDialog = null;

    private ImageView avatarView;
    private int anchorOffset;

    /**
     * 0 means no choice yet and -1 means off, as read by onAutoDeleteSelected.
     */
    private int autoDeleteOption = 0;
    private RadioButton autoDeleteOffRadio;
    private RadioButton autoDeleteLaterRadio;
    private RadioButton autoDeleteOtherRadio;
    private RadioButton boldRadio;
    private RadioGroup autoDeleteGroup;


    private void setPanelVisible(boolean status)
    {
        // The attachment menu is deactivated whether the panel is shown or hidden.
        if (attachmentMenu != null)
        {
            attachmentMenu.setActive(false);
        }
        if (status)
        {
            bottomPanel2.setVisibility(View.VISIBLE);
            // Showing the panel takes the scribble pad out of fullscreen so both can be seen.
            if (scribblePad != null)
            {
                scribblePad.setFullscreen(false);
            }
        }
        else
        {
            bottomPanel2.setVisibility(View.GONE);
        }
    }

    private void openFileChooser(String mimeType, int requestCode)
    {
        Intent intent = new Intent();
        intent.setType(mimeType);
        // Local-only, multiple-selection open-document request. The result goes to the activity
        // that starts it, under requestCode.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        ComponentActivity activity = MainActivity.getInstance();
        Logger.log("", "Select file");
        activity.startActivityForResult(Intent.createChooser(intent, "Select file"), requestCode);
    }

    private void sendVideoFile(String path)
    {
        formatMessageText(ChatHelper.MessageType.FtVideo, path);
    }

    private void logChatOpened()
    {
        if (chatRoom == null)
            return;
        // For example, chat id 42 clears the pref "IDOCVSP_42". With no chat room this does
        // nothing.
        String idocvsp = "IDOCVSP_" + chatRoom.id;
        AppPrefs.removePref(idocvsp);
    }

    private void startAudioRecording()
    {
        // Any previous recorder dialog is closed first, so only one is ever open.
        dismissAudioDialog();
        // Without microphone permission, this requests it under code 2001 and returns without
        // recording.
        if (PermissionHelper.checkPermission(Permission.RECORD_AUDIO, false))
        {
            audioDialog = new AudioRecorderDialog(activity, false, new AudioRecorderDialog.RecorderCallback()
                    {
                        @Override
                        public void onVideoRequested()
                        {
                            startCameraCapture();
                        }

                        @Override
                        public void onRecordingResult(boolean cancelled, String path)
                        {
                            // A cancelled recording sends nothing.
                            if (!cancelled)
                            {
                                sendFile(ChatHelper.MessageType.FtAudio, path, DEBUG);
                            }
                        }
                    });
            audioDialog.initialize();
            // The font style panel is hidden before a recorder dialog opens.
            if (boldStyle)
                setFontStylePanelVisible(false);
            audioDialog.show();
        }
        else
        {
            PermissionHelper.requestPermissions(2001, Permission.RECORD_AUDIO);
        }
    }


    private void pickDocument()
    {
        String mimeTypes[] = {"application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/pdf"};
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);

        ComponentActivity activity = MainActivity.getInstance();
        Logger.log("", "Select file");
        activity.startActivityForResult(Intent.createChooser(intent, "Select file"), 1100);
    }

    private void updateMessageViews()
    {
        if (message != null && message.attachment != null)
        {
            attachPreviewLayout.setVisibility(View.VISIBLE);
            avatarImage.setVisibility(View.VISIBLE);

            attachIcon.setVisibility(View.VISIBLE);

            // This overwrites the message's own senderName with the account display name for
            // messages sent from this device.
            if (message.outgoing && message.fromMe)
                message.senderName = MainActivity.accountInfo.displayName;

            attachTitle.setVisibility(View.VISIBLE);

            // A sender number belonging to the own account is shown as "You". An empty number
            // falls back to senderName.
            String name = !TextUtils.isEmpty(message.senderNumber) && MainActivity.isOwnUser(message.senderNumber) ? "You" : message.senderName;
            attachTitle.setText(name);

            if (message.attachment != null)
                attachSubtitle.setText(message.attachment.subtitle);
            else if (message.location != null)
                attachSubtitle.setText("Location");
            else if (message.contact != null)
                attachSubtitle.setText("Contact");

            // timestamp is in milliseconds and the formatter takes seconds; for example, 5000 ms
            // becomes 5 s.
            attachSizeLabel.setText(AppUtils.formatDateTimeFromSeconds(message.timestamp / 1000L));

            if (message.messageType == ChatHelper.MessageType.FtImage || message.messageType == ChatHelper.MessageType.FtVideo)
            {
                MainActivity.imageLoader.displayPath(attachIcon, message.attachment.mediaPath, R.drawable.filepicker_image_icon, false);

            }
            else if (message.messageType == ChatHelper.MessageType.ShareLocation)
            {
                LocationInfo info = message.location;
                String url = info.buildStaticMapUrl(info.latitude, info.longitude, info.zoom);
                // An empty map URL returns here, which also skips the colouring, closeActionMode
                // and showScribblePad steps below.
                if (TextUtils.isEmpty(url))
                    return;
                url = FileUtils2.queueThumbnail(message.messageId, url);
                MainActivity.imageLoader.displayPath(attachIcon, url, R.drawable.ic_location, false);
            }
            else if (message.messageType == ChatHelper.MessageType.FtAudio)
            {
                if (FileUtils2.isReadableFile(message.attachment.mediaPath))
                {
                    MainActivity.imageLoader.displayPath(attachIcon, message.attachment.mediaPath, R.drawable.filepicker_audio_icon, false);
                }
                else
                {
                    attachIcon.setImageResource(R.drawable.filepicker_audio_icon);
                }
            }
            else
            {
                switch (message.attachment.documentType)
                {
                    case PDF:
                        attachIcon.setImageResource(R.drawable.filepicker_pdf_icon);
                        break;
                    case PPT:
                        attachIcon.setImageResource(R.drawable.filepicker_ppt_icon);
                        break;
                    case XLS:
                        attachIcon.setImageResource(R.drawable.filepicker_xls_icon);
                        break;
                    default:
                        attachIcon.setImageResource(R.drawable.filepicker_file_icon);
                        break;
                }
            }
            // In a group the bar takes the quoted sender's colour, and only when messageInfo
            // exists. Otherwise the previous background stays. One-to-one chats use the chat
            // colour.
            if (currentChat.isGroup)
            {
                if (messageInfo != null)
                {
                    int color = AppController.getContactColor(messageInfo.uid);
                    anchorView.setBackground(ImageUtils.createCornerRadiiDrawable(color, 5, 0));
                    attachTitle.setTextColor(color);
                }
            }
            else
            {
                anchorView.setBackground(ImageUtils.createCornerRadiiDrawable(currentChat.color, 5, 0));
                attachTitle.setTextColor(currentChat.color);
            }
            closeActionMode();
            showScribblePad(false);
        }
    }

    private void markChatRead()
    {
        if (!hasMarkedRead)
        {
            // The flag is set before the SDK calls, so a second call never marks the chat again or
            // decrements the unread counter twice.
            hasMarkedRead = true;
            if(currentChat.isGroup)
            {
                Moca.instance().markGroupIMsAsRead(currentChat.groupId);
            }
            else
            {
                Moca.instance().markIMsAsRead(currentChat.chatId);
            }
            // The -1 default means the counter was never stored. Only a positive count is
            // decremented, so the stored value never drops below 0.
            int count = AppPrefs.getGlobalInt("UNREAD_CHAT_HISTORY_COUNT", -1);
            if (count > 0)
                AppPrefs.putGlobalInt("UNREAD_CHAT_HISTORY_COUNT", count-1);
        }
    }

    private void updateStatusView()
    {
        attachPreviewLayout.setVisibility(View.VISIBLE);
        avatarImage.setVisibility(View.GONE);

        attachTitle.setVisibility(View.VISIBLE);

        // replyMessage and its fileType must be non-null here; fileType is also dereferenced by
        // equalsIgnoreCase below.
        ChatHelper.MessageType type = ChatHelper.MessageType.fromString(replyMessage.fileType);

        attachIcon.setVisibility(View.GONE);

        if (replyMessage.type == ReplyInfo.ReplyType.MyStatus)
        {
            messageMode = ChatHelper.QuoteMode.Unknown;
            String name = replyMessage.ownerName + " - Status";
            attachTitle.setText(name);

            attachSizeLabel.setVisibility(View.GONE);
            attachSubtitle.setText(replyMessage.fileType);
            // A text status has no file. For a media status without a path, the own-status
            // thumbnail is used if readable, otherwise the full image. For example, id 7 gives
            // docsDir + "mystatus7_thumbnail.jpg" or docsDir + "mystatus7.jpg".
            if (TextUtils.isEmpty(replyMessage.filePath) && !replyMessage.fileType.equalsIgnoreCase("text"))
            {
                // Prefer the thumbnail of the own status image when it exists
                if (FileUtils2.isReadableFile(FileUtils2.getDocsDir() + "mystatus" + replyMessage.id + "_thumbnail.jpg"))
                    replyMessage.filePath = FileUtils2.getDocsDir() + "mystatus" + replyMessage.id + "_thumbnail.jpg";
                else
                    replyMessage.filePath = FileUtils2.getDocsDir() + "mystatus" + replyMessage.id + ".jpg";
            }

        }
        else
        {
            messageMode = ChatHelper.QuoteMode.Reply;
            String name = replyMessage.ownerName;
            attachTitle.setText(name);


            attachSizeLabel.setVisibility(View.VISIBLE);
            // replyMessage.time is passed as seconds as it stands, unlike message.timestamp, which
            // is milliseconds and divided by 1000.
            attachSizeLabel.setText(AppUtils.formatDateTimeFromSeconds(replyMessage.time));

            if (TextUtils.isEmpty(replyMessage.fileName))
                attachSubtitle.setVisibility(View.GONE);
            else
            {
                attachSubtitle.setVisibility(View.VISIBLE);
                attachSubtitle.setText(replyMessage.fileName);
            }
        }
        if (!TextUtils.isEmpty(replyMessage.filePath))
        {
            attachIcon.setVisibility(View.VISIBLE);
            if (type == ChatHelper.MessageType.FtImage)
            {
                MainActivity.imageLoader.displayPath(attachIcon, replyMessage.filePath, R.drawable.filepicker_image_icon, true);

            }
            else if (type == ChatHelper.MessageType.FtVideo)
            {
                MainActivity.imageLoader.displayPath(attachIcon, replyMessage.filePath, R.drawable.filepicker_video_icon, true);
            }
            else if (type == ChatHelper.MessageType.FtAudio)
            {
                if (FileUtils2.isReadableFile(replyMessage.filePath))
                {
                    MainActivity.imageLoader.displayPath(attachIcon, replyMessage.filePath, R.drawable.filepicker_audio_icon, true);
                }
                else
                {
                    attachIcon.setImageResource(R.drawable.filepicker_audio_icon);
                }
            }
            else
            {
                // A reply with no document category returns here. The icon stays visible with no
                // image set, and the colouring and action-mode steps are skipped.
                if (replyMessage.fileCategory == ChatHelper.DocumentType.None)
                    return;
                switch (replyMessage.fileCategory)
                {
                    case PDF:
                        attachIcon.setImageResource(R.drawable.filepicker_pdf_icon);
                        break;
                    case PPT:
                        attachIcon.setImageResource(R.drawable.filepicker_ppt_icon);
                        break;
                    case XLS:
                        attachIcon.setImageResource(R.drawable.filepicker_xls_icon);
                        break;
                    default:
                        attachIcon.setImageResource(R.drawable.filepicker_file_icon);
                        break;
                }
            }
        }
        if (currentChat.isGroup)
        {
            if (messageInfo != null)
            {
                int color = AppController.getContactColor(messageInfo.uid);
                anchorView.setBackground(ImageUtils.createCornerRadiiDrawable(color, 5, 0));
                attachTitle.setTextColor(color);
            }
        }
        else
        {
            anchorView.setBackground(ImageUtils.createCornerRadiiDrawable(currentChat.color, 5, 0));
            attachTitle.setTextColor(currentChat.color);
        }
        closeActionMode();
        showScribblePad(false);
    }


    private void startCameraCapture()
    {
        // Both microphone and camera are required. If either is missing, both are requested under
        // code 2002 and no dialog is shown.
        if (!(PermissionHelper.checkPermission(Permission.RECORD_AUDIO, false)
                && PermissionHelper.checkPermission(Permission.CAMERA, false)))
        {
            PermissionHelper.requestPermissions(2002, Permission.CAMERA, Permission.RECORD_AUDIO);
            return;
        }


        final n fragmentManager = MainActivity.getInstance().t();
        cameraDialog = new VideoRecorderDialog();


        cameraDialog.setRecordListener(activity, new VideoRecorderDialog.RecordListener() {
            @Override
            public void onRecordingFinished(boolean hasError, boolean mFlagVideo, String fileName) {
                boolean isVideo = mFlagVideo;
                if (hasError == false) {
                    String imageName = "";
                    if (isVideo) {
                        // Millisecond precision in the name keeps two captures in the same second
                        // apart. The result looks like sentVideosDir + "VID-" +
                        // yyyyMMdd-HHmmssSSS, and the extension is added below.
                        imageName = FileUtils2.getSentVideosDir() + "VID-" + AppUtils.formatWithPattern("yyyyMMdd-HHmmssSSS", System.currentTimeMillis());
                    } else {
                        imageName = FileUtils2.getSentImagesDir() + "IMG-" + AppUtils.formatWithPattern("yyyyMMdd-HHmmssSSS", System.currentTimeMillis());
                    }
                    String ext = FileUtils2.getFileExtension(FileUtils2.getFileName(fileName));
                    // If the recorder's file name has no extension, mp4 is used for video and jpg
                    // for a photo.
                    if (TextUtils.isEmpty(ext)) {
                        if (isVideo)
                            ext = "mp4";
                        else
                            ext = "jpg";
                    }
                    imageName += "." + ext;
                    // The recorded file is copied into the sent folder under a timestamped name
                    // before sending, and the temporary file is deleted only after sendFile. On
                    // error nothing is sent and the temporary file is kept.
                    FileUtils2.copyFile(fileName, imageName);
                    if (isVideo)
                        sendFile(ChatHelper.MessageType.FtVideo, imageName, DEBUG);
                    else
                        sendFile(ChatHelper.MessageType.FtImage, imageName, DEBUG);
                    FileUtils2.deleteFile(fileName);
                }
            }

            @Override
            public void onAudioRecorderClicked() {
                startAudioRecording();
            }
        });
        if (boldStyle)
            setFontStylePanelVisible(false);
        // "mFlagVideo" is the fragment tag the dialog is added under.
        cameraDialog.show(fragmentManager, "mFlagVideo");

    }



    private void openMediaViewer(ChatHelper.ChatMessage message)
    {
        if (null == currentChat) return;

        ChatHelper.Chat chat = chatRoom;

        if (null == chat
                || 0 == chat.messages.size())
            return;

        ChatHelper.MediaSet set = new ChatHelper.MediaSet();
        set.kind = ChatHelper.MediaKind.Image;

        // Only images whose local file is readable enter the viewer, kept in chat order.
        for (ChatHelper.ChatMessage msg : chatRoom.messages)
        {
            if (msg.messageType == ChatHelper.MessageType.FtImage && null != msg.attachment)
            {
                if (FileUtils2.isReadableFile(msg.attachment.localPath))
                {
                    if (null == set.entries)
                    {
                        set.entries = new ArrayList<>();
                    }

                    ChatHelper.MediaEntry entry = new ChatHelper.MediaEntry();

                    entry.id = msg.messageId;
                    entry.kind = ChatHelper.MediaEntryKind.Image;
                    entry.localPath = msg.attachment.localPath;
                    entry.mediaPath = msg.attachment.mediaPath;
                    entry.timestamp = msg.timestamp;
                    entry.sender = msg.senderName;
                    entry.extra = msg.extraInfo;

                    // This dereferences the tapped message's attachment for every readable image,
                    // so the message passed in must carry an attachment.
                    if (entry.localPath.equals(message.attachment.localPath))
                    {
                        // The size is read before the add, so currentIndex is the index this entry
                        // gets. If the tapped message is not among the readable images,
                        // currentIndex keeps its default.
                        set.currentIndex = set.entries.size();
                    }

                    set.entries.add(entry);
                }
            }
        }

        // The viewer is not opened when no readable image was found.
        if (null == set.entries || 0 == set.entries.size()) return;

        MainActivity.getInstance().showScreen(ChatHelper.ScreenType.MediaViewer, set);
    }


    /**
     * Sources are tried in a fixed order: contact, location, meeting, link, scheduled-meeting
     * body, then quote, reply, forward, emoji and plain body. The first non-null one wins.
     */
    private void loadMessageText(ChatHelper.ChatMessage message)
    {
        String text;

        if (null != message.contact)
        {
            text = Html.fromHtml(message.contact.toHtml()).toString();
        }
        else if (null != message.location)
        {
            text = Html.fromHtml(message.location.toHtmlAddress()).toString();
        }
        else if (null != message.meeting)
        {
            text = Html.fromHtml(message.meeting.toMessage(false)).toString();
        }
        else if (null != message.link)
        {
            text = Html.fromHtml(message.link.getText()).toString();
        }
        else if (MessageHelper.isScheduledMeetingText(message.bodyText))
        {
            text = Html.fromHtml(message.bodyText).toString();
        }
        else
        {
            String html;

            if (null != message.quote)
            {
                html = message.quote.rmsg;
            }
            else if (null != message.reply)
            {
                html = message.reply.body;
            }
            else  if (null != message.forward)
            {
                html = message.forward.msg;
            }
            else if (null != message.emoji)
            {
                html = message.emoji.getEmoji();
            }
            else
            {
                html = message.bodyText;
            }

            text = Html.fromHtml(html).toString();
            text = text.replaceAll("<br/>", "\r\n");
        }


        // Milliseconds to seconds; for example, 90000 becomes 90.
        long seconds = message.timestamp / 1000;
        messageInfo = new QuoteInfo();
        messageInfo.qid = message.messageId;
        messageInfo.qmsg = text;

        // A location share that renders to empty text gets "Location Share", so the quote never
        // shows blank.
        if (TextUtils.isEmpty(messageInfo.qmsg) && message.messageType == ChatHelper.MessageType.ShareLocation)
            messageInfo.qmsg = "Location Share";

        // Group id and name are filled only for outgoing messages. Incoming ones get empty
        // strings, not null.
        if (message.outgoing)
        {
            messageInfo.gid = message.senderId;
            messageInfo.gname = currentChat.name;
        }
        else
        {
            messageInfo.gid = "";
            messageInfo.gname = "";
        }

        // For own messages, the account's number becomes uid, so the "You" check below matches
        // them.
        if (message.fromMe)
        {
            messageInfo.uname = MainActivity.accountInfo.displayName;
            messageInfo.uid = MainActivity.accountInfo.mobileNo;
        }
        else
        {
            messageInfo.uname = message.senderName;
            messageInfo.uid = message.senderNumber;
        }

        messageInfo.time = seconds;
        messageInfo.mediaType = !TextUtils.isEmpty(messageInfo.uid) && MainActivity.isOwnUser(messageInfo.uid) ? "You" : messageInfo.uname;
        // Keeps the formatted quote text for the message being quoted.
        lastRefreshedTimestamp = QuoteInfo.formatQuote(messageInfo);

        resetToolbar();
        showScribblePad(false);
        closeActionMode();
    }


    /**
     * Joins chat ids with commas and no trailing comma, using groupId for groups and chatId
     * otherwise. For example, a contact "a" and a group "g1" give "a,g1". An empty list gives "".
     * broadcastContacts must be non-null.
     */
    public static String getChatNames()
    {
        StringBuilder builder = new StringBuilder();
        if (broadcastContacts.size() > 0)
        {
            for (int i = 0 ; i < broadcastContacts.size() ; i++)
            {
                ChatHelper.ChatThread thread = broadcastContacts.get(i);

                if (thread.isGroup)
                    builder.append(thread.groupId);
                else
                    builder.append(thread.chatId);
                if (i != broadcastContacts.size()-1)
                    builder.append(",");
            }
        }
        return builder.toString();
    }


    private void onAutoDeleteSelected(boolean fileTransfer, final DialogInterface dialogInterface, int index)
    {
        // 0 means nothing was chosen, so nothing is stored, but the dialog is still dismissed.
        if (autoDeleteOption != 0)
        {
            // -1 stands for "off" and is stored as 0
            if (autoDeleteOption == -1)
                autoDeleteOption = 0;
            setBadgeCount(autoDeleteOption, fileTransfer);

            if (fileTransfer)
            {
                // Stored per chat as a string under "SAUTODELFT" plus the group or chat id. For
                // example, option 3 in group g1 stores "3" under "SAUTODELFTg1". Messages use
                // "SAUTODELIM" instead.
                AppPrefs.putGlobalString("SAUTODELFT" + (currentChat.isGroup ? currentChat.groupId : currentChat.chatId), autoDeleteOption + "");
            }
            else
            {
                AppPrefs.putGlobalString("SAUTODELIM" + (currentChat.isGroup ? currentChat.groupId : currentChat.chatId), autoDeleteOption + "");
            }
        }
        dialogInterface.dismiss();
    }


}
