package com.pelvino.triton;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.pelvino.triton.apputils.AnimatedClickListener;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.CallStateListener;
import com.pelvino.triton.apputils.FileUtils;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.LocationInfo;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.VibrationManager;
import com.pelvino.triton.apputils.ViewFeedback;
import com.pelvino.triton.dialog.AudioRecorderDialog;
import com.pelvino.triton.emoji.Helper.EmojiconEditText;
import com.pelvino.triton.fcm.FcmMessage;
import com.pelvino.triton.filecache.FilePickerDialog;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;
import java.util.ArrayList;
import java.util.List;

// Chat screen: options menu, starting and stopping the chat, attachments and file sending, search,
// and the hooks that restore typed text and refresh the list.
public class ChatViewController extends BaseChatFragment implements View.OnClickListener, ViewFeedback.ClickCallback, AnimatedClickListener.AnimationCallback, FilePickerDialog.ResultCallback
{
    private static final String TAG = ChatViewController.class.getSimpleName();
    private RecyclerView messageList;
    private ImageView fileButton;
    private AudioRecorderDialog audioDialog;
    private MessageAdapter messageAdapter;
    public String caption;
    private ImageView avatarImage;
    private TextView counterText;
    private boolean isSending = false;
    private ImageView emojiButton;
    private View anchorView;
    private ImageView attachButton;
    private ImageView avatarView;
    private boolean isReady = false;
    private ImageView micButton;
    private int currentPage = 0;
    private String lastRefreshedTimestamp;
    private int lastPosition;
    /**
     * Static, so every instance of this controller shares the open chat.
     */
    private static ChatHelper.ChatThread currentChat = null;
    private ChatHelper.CallInfo chatSession = null;
    private ChatHelper.Chat chatRoom = null;
    private TextView unreadBadge;
    private AlertDialog alertDialog = null;
    private static List<ChatHelper.ChatThread> broadcastContacts;
    private static boolean DEBUG = false;
    private String draftText2 = "";
    private PipFragment bottomSheet;
    private ImageView documentButton;
    private RelativeLayout attachPreviewLayout;
    private RadioGroup autoDeleteGroup;
    private RadioButton oneDayButton;
    private RadioButton daysButton;
    private RadioButton thirtyDaysButton;
    private RadioButton autoDeleteLaterRadio;
    private String autoDeleteMediaValue = "";
    private RelativeLayout emptyView;
    private TextView attachSizeLabel;
    private final Handler handler = new Handler();
    private boolean isSearching = false;
    private boolean hasSelection = false;
    private boolean pendingSelection = false;
    private ClipboardManager clipboardManager;
    private String currentSearch = "";
    /**
     * Static, so a pending key set elsewhere survives until the next onStart consumes it.
     */
    private static String pendingActionKey = null;
    private boolean pendingListUpdate = false;
    private EmojiconEditText messageInput;

    @Override
    public void onPrepareOptionsMenu(Menu var1)
    {
        if (currentChat == null) {
            return;
        }
        if (currentChat.isMeeting) {
            // For meetings, only the More item is shown, and only while the meeting is among the
            // active calls.
            if (!ChatManager.getInstance().isInActiveCalls(currentChat.groupId)) {
                return;
            }
            Drawable var34 = ImageUtils.getTintedDrawable(R.drawable.ic_more_vertical, -1, MainActivity.getTabColor(true));
            MenuItem var41 = var1.findItem(R.id.action_chat_more_menu);
            LanguageManager.getLocalized("D45", "More");
            var41.setTitle("More");
            var1.findItem(R.id.action_chat_more_menu).setIcon(var34).setVisible(true);
            return;
        }
        Drawable var2 = ImageUtils.getTintedDrawable(R.drawable.ic_more_vertical, -1, MainActivity.getTabColor(true));
        MenuItem var3 = var1.findItem(R.id.action_chat_more_menu);
        LanguageManager.getLocalized("D45", "More");
        var3.setTitle("More");
        var1.findItem(R.id.action_chat_more_menu).setIcon(var2).setVisible(true);
        boolean var33 = false;
        if (currentChat.isGroup) {
            boolean hasContact = CallHelper.hasMobileContact(currentChat.groupId);
            if (hasContact) {
                ChatHelper.ChatMemberInfo member = ChatManager.getInstance().findGroup(currentChat.groupId);
                if (member == null || !member.isMember || member.hasLeft) {
                    hasContact = false;
                }
            }
            // A group Call item needs a mobile contact, active membership and a chat that is not a
            // preview: when the contact exists and the chat is a preview, the flag stays false.
            if (!hasContact || !currentChat.isPreview()) {
                var33 = hasContact;
            }
        } else if (!currentChat.isRestricted && !currentChat.isAdHoc) {
            var33 = true;
        }
        if (var33) {
            MenuItem var4 = var1.findItem(R.id.action_call);
            LanguageManager.getLocalized("D83", "Call");
            var4.setTitle("Call");
            Drawable var5 = ImageUtils.getTintedDrawable(R.drawable.audio_call_icon, -1, MainActivity.getTabColor(true));
            var1.findItem(R.id.action_call).setIcon(var5).setVisible(true);
        }
        MenuItem var40 = var1.findItem(R.id.action_schedule_meeting_create);
        LanguageManager.getLocalized("", "Create Group");
        // Create Group is visible only for preview chats.
        var40.setTitle("Create Group").setVisible(currentChat.isPreview());
        // The thread caption is cleared two seconds after each menu preparation.
        this.handler.postDelayed(() -> {
            this.clearThreadCaption();
        }, 2000L);
    }

    public void refreshChatList()
    {
        if (messageAdapter != null) {
            messageAdapter.pauseAudio();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (currentChat != null) {
            String var1 = new StringBuilder().append("").append("TYPED_STRING_OF_").toString();
            StringBuilder var3 = new StringBuilder();
            var3.append(var1);
            // The draft key is "TYPED_STRING_OF_" plus the participants' hash code for ad hoc
            // chats, the group id for groups, or the contact id otherwise.
            if (currentChat.isAdHoc) {
                var3.append(currentChat.participants.hashCode());
            } else {
                String var2;
                if (currentChat.isGroup) {
                    var2 = currentChat.groupId;
                } else {
                    var2 = currentChat.contactId;
                }
                var3.append(var2);
            }
            String draftText = AppPrefs.getGlobalString(var3.toString(), "");
            messageInput.setText(draftText);
        }
        if (currentChat != null && currentChat.isGroup) {
            ChatHelper.ChatMemberInfo var4 = ChatManager.getInstance().findGroup(currentChat.groupId);
            // Focus is taken from the input when the user has left the group or is not a member of
            // it.
            if (var4 != null && (var4.hasLeft || !var4.isMember)) {
                messageInput.clearFocus();
            }
        }
        int var5 = messageInput.getText().toString().length();
        // The cursor goes to the end of any restored text. An empty input is left untouched.
        if (var5 != 0) {
            messageInput.setSelection(var5);
        }
    }

    public void doSearch(boolean var1, String str, boolean var2)
    {
        // While messages are selected the search request is not run. Only pendingSelection is set,
        // so the caller's term and flags are dropped.
        if (hasSelection) {
            pendingSelection = true;
            return;
        }
        isSearching = var1;
        // When the search term changes while a previous non-empty term is active, cached results
        // are dropped and the method re-enters with the new term. On re-entry currentSearch equals
        // str, so this branch is skipped and the recursion is one level deep.
        if (var1 && !TextUtils.isEmpty(currentSearch) && !currentSearch.equals(str)) {
            chatRoom.resultList.clear();

            currentSearch = str;
            doSearch(true, str, var2);
            return;
        }

        if (!var1 && chatRoom != null && chatRoom.resultList.size() != 0) {
            chatRoom.resultList.clear();
        }

        currentSearch = str;
        // Non-meeting chats with no cached results go to the server. Meeting chats, and chats that
        // already hold results, are filtered locally by the adapter below.
        if (var1 && !currentChat.isMeeting) {
            ChatHelper.Chat var4 = chatRoom;
            if (var4 == null || var4.resultList.size() == 0) {
                String var5;
                if (currentChat.isGroup) {
                    var5 = "group";
                } else {
                    var5 = "contact";
                }

                String var6;
                if (currentChat.isGroup) {
                    var6 = currentChat.groupId;
                } else {
                    var6 = currentChat.contactId;
                }

                // The request id is "search" plus the current epoch millis, e.g.
                // "search1700000000000". It is kept in caption only when the SDK accepts the
                // request. The method then returns without refreshing the list.
                StringBuilder var7 = new StringBuilder();
                var7.append("search");
                var7.append(System.currentTimeMillis());
                String var8 = var7.toString();
                if (Moca.instance().searchPaginationData(var8, -1, -1, var5, var6, currentSearch) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    caption = var8;
                }

                return;
            }
        }
        this.refreshListView("doSearch1", false);
        this.messageAdapter.searchMessages(var1, str, var2, messageList);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (currentChat != null) {
            if (!currentChat.isMeeting) {
                // A group that ChatManager no longer knows about closes the screen before any
                // state is touched.
                if (currentChat.isGroup && ChatManager.getInstance().findGroup(currentChat.groupId) == null) {
                    MainActivity.getInstance().navigateBack(TAG + "=>onStart2");
                    return;
                }
                if (chatSession == null) {
                    chatSession = ChatManager.getInstance().findCallByName(currentChat.contactId);
                }
            } else if (currentChat.isGroup && currentChat.isCallActive && chatSession == null) {
                chatSession = ChatManager.getInstance().findCallByIds(currentChat.groupId, currentChat.groupId);
            }

            // Unread, missed-call and mention counters are reset each time the chat becomes
            // visible.
            if (chatSession != null) {
                chatSession.unreadCount = 0;
                chatSession.missedCallCount = 0;
                chatSession.mentionCount = 0;
            }
            // The "docshare" action is cleared only after the picker opens. After a permission
            // request or a subscription prompt it stays set and is tried again on the next
            // onStart. "filetransfer" is not cleared here.
            if (!TextUtils.isEmpty(currentChat.pendingAction)) {
                if (currentChat.pendingAction.equals("docshare")) {
                    Permission var1 = Permission.READ_EXTERNAL_STORAGE;
                    if (PermissionHelper.checkPermission(var1, false)) {
                        if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.DocShare)) {
                            this.pickDocument();
                            currentChat.pendingAction = "";
                        } else {
                            AppUtils.showSubscriptionRequired();
                        }
                    } else {
                        PermissionHelper.requestPermissions(2008, new Permission[]{var1});
                    }
                } else if (currentChat.pendingAction.equals("filetransfer")) {
                    showAttachmentPicker(true);
                }
            }

            VibrationManager.getInstance().cancel();
            MainActivity instance = MainActivity.getInstance();
            boolean var4 = currentChat.isGroup;
            String notificationType = "im";
            String chatUserId = currentChat.contactId;
            String var7 = currentChat.groupId;
            if (var4) {
                notificationType = "gim";
                chatUserId = currentChat.groupId;
            }
            instance.removeNotification(notificationType, chatUserId, var7);
            if (currentChat.isGroup) {
                AppPrefs.clearGroupFlag(currentChat.groupId, false);
            }
            // Preview chats are not marked read, and their notifications are not cleared.
            if (!currentChat.isPreview()) {
                if (chatRoom != null) {
                    ChatManager.getInstance().setChatUnread(chatRoom, false);
                }

                int id = -1;
                if (currentChat.isGroup) {
                    id = MainActivity.buildNotificationId(currentChat.groupId, "gim", currentChat.groupId);
                } else {
                    id = MainActivity.buildNotificationId(currentChat.contactId, "im", "");
                }

                // An id of -1 means no notification id was built, so nothing is cleared.
                if (id != -1) {
                    MainActivity.getInstance().clearPendingNotifications(id);
                }
            }

            openChatProfile();
            MainActivity.getInstance().setWidgetInfo(currentChat);
            updateHeader();
            updateInputState(true);
            onTypingChanged(messageInput.length());
            setFontStylePanelVisible(false);
            // With a saved scroll position, history is requested only when that message is not
            // loaded yet. Without one, the latest messages are loaded.
            if (chatRoom != null) {
                final ChatHelper.Chat var17 = chatRoom;
                var17.openedCounter = 1 + var17.openedCounter;
                String getSavedViewState = getSavedViewState();
                if (!TextUtils.isEmpty(getSavedViewState)) {
                    if (!chatRoom.containsMessage(getSavedViewState)) {
                        requestHistoryPage();
                    }
                } else {
                    loadLatestMessages();
                }
            } else {
                // With no chat object yet, one is created only when a notification with a sender
                // is pending. Otherwise no messages are loaded here.
                FcmMessage getNotificationHandler = MainActivity.getInstance().getNotificationHandler();
                if (getNotificationHandler != null && !TextUtils.isEmpty(getNotificationHandler.getFrom())) {
                    ChatManager getInstance = ChatManager.getInstance();
                    String chatKey = getInstance.resolveChatKey(currentChat.contactId, currentChat.groupId);
                    ChatHelper.Chat var13 = new ChatHelper.Chat(chatKey, currentChat.contactId, currentChat.groupId);
                    this.chatRoom = var13;
                    var13.bind("", currentChat);
                    final ChatHelper.Chat var9 = this.chatRoom;
                    var9.openedCounter = 1 + var9.openedCounter;
                    this.loadLatestMessages();
                }
            }

            MainActivity.getInstance().refreshStatusIfNeeded();
            refreshListView("onStart", true);
            if (hasPendingRoom()) {
                // The key is cleared before the delayed send, so a later onStart does not send the
                // same video again.
                final String key = pendingActionKey;
                pendingActionKey = null;
                handler.postDelayed(() -> {
                    sendVideoFile(key);
                }, 1000L);
            } else {
                // The shared location is cleared before the delayed post, so it is sent at most
                // once.
                LocationInfo curLocationInfo = LocationInfo.getCurrent();
                if (curLocationInfo != null) {
                    curLocationInfo.resolveAddress();
                    LocationInfo.setCurrent(null);
                    handler.postDelayed(() -> {
                        onLocationShared(curLocationInfo);
                    }, 1000L);
                }
            }
            // In broadcast mode, all attachment buttons are disabled once the recipient count
            // reaches AppInfo.pageSize.
            if (DEBUG && broadcastContacts.size() >= AppInfo.pageSize) {
                attachButton.setEnabled(false);
                micButton.setEnabled(false);
                fileButton.setEnabled(false);
                documentButton.setEnabled(false);
            }
        } else {
            MainActivity.getInstance().navigateBack(TAG + "=>onStart1");
        }
    }

    @Override
    public void onStop()
    {
        // Sending state, queued thumbnails, the keyboard and any open menu action are reset before
        // the fragment stops.
        isSending = false;
        FileUtils2.clearThumbQueue();
        AppUtils.hideKeyboard(messageInput);
        setPanelVisible(true);
        handleMenuAction(-1);
        MainActivity.getInstance().applyBackground();
        // The action mode is closed only when the app is not in the foreground.
        if (!MainActivity.isInForeground() || !MainActivity.isInForeground() && isInteractive(MainActivity.getInstance())) {
            closeActionMode();
        }
        super.onStop();
    }

    public void startMedia(boolean var1)
    {
        // Nothing starts while another call is active.
        if (CallStateListener.checkCallActive(true)) {
            return;
        }
        String str = "normal";
        // Video needs both camera and microphone permission, audio only the microphone. Both go
        // through request codes 2030 and 2029.
        if (var1) {
            Permission var2 = Permission.CAMERA;
            if (PermissionHelper.checkPermission(var2, false)) {
                Permission var3 = Permission.RECORD_AUDIO;
                if (PermissionHelper.checkPermission(var3, false)) {
                    // A one-to-one call must be placed first, and a failure stops here. Group
                    // calls skip placeCall and go straight to the dialog.
                    if (!currentChat.isGroup && !CallHelper.placeCall(currentChat.contactId, var1, true, str)) {
                        return;
                    }
                    showCallDialog(var1);
                    // After a call starts, the stored permission target and name are cleared so
                    // they are not reused.
                    if (!TextUtils.isEmpty(PermissionHelper.pendingTarget)) {
                        PermissionHelper.pendingTarget = "";
                    }
                    if (!TextUtils.isEmpty(PermissionHelper.pendingName)) {
                        PermissionHelper.pendingName = "";
                    }
                    return;
                } else {
                    // The contact id is stored before the permission request so the call can be
                    // resumed for this contact.
                    PermissionHelper.pendingTarget = currentChat.contactId;
                    PermissionHelper.requestPermissions(2030, new Permission[]{var2, var3});
                }
            } else {
                PermissionHelper.pendingTarget = currentChat.contactId;
                PermissionHelper.requestPermissions(2030, new Permission[]{var2, Permission.RECORD_AUDIO});
            }
        } else {
            Permission var6 = Permission.RECORD_AUDIO;
            if (PermissionHelper.checkPermission(var6, false)) {
                if (!currentChat.isGroup && !CallHelper.placeCall(currentChat.contactId, var1, true, str)) {
                    return;
                }
                showCallDialog(var1);
                if (!TextUtils.isEmpty(PermissionHelper.pendingTarget)) {
                    PermissionHelper.pendingTarget = "";
                }
                if (!TextUtils.isEmpty(PermissionHelper.pendingName)) {
                    PermissionHelper.pendingName = "";
                }
                return;
            }
            PermissionHelper.pendingTarget = currentChat.contactId;
            PermissionHelper.requestPermissions(2029, new Permission[]{var6});
        }

    }

    public void setDraft(String str)
    {
        // The scroll position is reset before scrolling to the pending message.
        lastPosition = 0;
        currentChat.draft = str;
        scrollToPendingMessage();
    }

    public void reloadMessages()
    {
        if (messageAdapter != null) {
            messageAdapter.releaseAudio();
        }
    }

    public void stopMediaPanel()
    {
        if (bottomSheet != null) {
            bottomSheet.pausePlayback();
        }
    }

    public void saveDraft(String str)
    {
        // The draft key is "IDOCVSP_" plus the chat id. An empty draft deletes the key, and
        // nothing is stored when the chat has no id.
        ChatHelper.Chat var2 = chatRoom;
        if (var2 != null && !TextUtils.isEmpty(var2.chatId)) {
            StringBuilder var3 = new StringBuilder();
            var3.append("IDOCVSP_");
            var3.append(chatRoom.chatId);
            String var4 = var3.toString();
            if (TextUtils.isEmpty(str)) {
                AppPrefs.removePref(var4);
                return;
            }
            AppPrefs.putGlobalString(var4, str);
        }
    }

    public void handleAttachments(List<Uri> var1, int var2)
    {
        if (var1 != null) {
            if (var1.size() == 0) {
                return;
            }

            List<ChatHelper.FileItem> fileItems = new ArrayList<>();
            ChatHelper.MessageType var5 = ChatHelper.MessageType.None;

            int var7;
            for (var7 = 0; var7 < var1.size(); ++var7) {
                Uri var8 = (Uri) var1.get(var7);
                String var10;
                if (var8.toString().startsWith("file://")) {
                    var10 = FileUtils.getPath(MainActivity.getInstance(), var8);
                } else {
                    var10 = FileUtils.copyStreamToFile(MainActivity.getInstance(), var8, null);
                }

                String var12 = FileUtils2.validateFileSize(var10);
                // A file that fails the size check shows a toast and is skipped. The rest of the
                // list is still processed.
                if (!TextUtils.isEmpty(var12)) {
                    ToastHelper.showToastWithDuration(var12, contentType.ordinal());
                } else {
                    StringBuilder fileName = new StringBuilder();

                    // Request codes select the message type and target folder: 1099 and 1101 are
                    // images, 1100 documents, 1102 audio, 1103 video. 1104 takes its type from the
                    // file path.
                    switch (var2) {
                        case 1099:
                            var5 = ChatHelper.MessageType.FtImage;
                            fileName.append(FileUtils2.getSentImagesDir()).append("IMG-").append(AppUtils.formatWithPattern("yyyyMMdd-HHmmssSSS", System.currentTimeMillis()));
                            break;
                        case 1100:
                            var5 = ChatHelper.MessageType.DocShare;
                            break;
                        case 1101:
                            var5 = ChatHelper.MessageType.FtImage;
                            fileName.append(FileUtils2.getSentImagesDir()).append("IMG-").append(AppUtils.formatWithPattern("yyyyMMdd-HHmmssSSS", System.currentTimeMillis()));
                            break;
                        case 1102:
                            var5 = ChatHelper.MessageType.FtAudio;
                            fileName.append(FileUtils2.getSentAudiosDir()).append("AUD-").append(AppUtils.formatWithPattern("yyyyMMdd-HHmmssSSS", System.currentTimeMillis()));
                            break;
                        case 1103:
                            var5 = ChatHelper.MessageType.FtVideo;
                            fileName.append(FileUtils2.getSentVideosDir()).append("VID-").append(AppUtils.formatWithPattern("yyyyMMdd-HHmmssSSS", System.currentTimeMillis()));
                            break;
                        case 1104:
                            String path = FileUtils.getPath(MainActivity.getInstance(), (Uri)var1.get(var7));
                            if (!TextUtils.isEmpty(path)) {
                                var5 = ChatHelper.Attachment.typeFromPath(path);
                            }

                            fileName.append(FileUtils2.getSentDocsDir()).append("DOC-").append(AppUtils.formatWithPattern("yyyyMMdd-HHmmssSSS", System.currentTimeMillis()));
                    }

                    if (var5 != ChatHelper.MessageType.None) {
                        // Documents are sent at once through sendFile and never queued. Every
                        // other type becomes a FileItem for the media queue.
                        if (var2 == 1100) {
                            ChatHelper.MessageType type = var5;
                            this.sendFile(type, var10, var7 == var1.size() - 1);
                        } else {
                            String suffix = FileUtils2.getFileExtension(FileUtils2.getFileName(var10));
                            if (TextUtils.isEmpty(fileName.toString())) {
                                StringBuilder var24 = new StringBuilder();
                                var24.append("");
                                var24.append(System.currentTimeMillis());
                                fileName = new StringBuilder(var24.toString());
                            }

                            // The target name is the folder, a prefix and a "yyyyMMdd-HHmmssSSS"
                            // timestamp, plus the source extension. A .jpg picked under code 1099
                            // becomes "<images dir>IMG-<timestamp>.jpg".
                            StringBuilder var25 = new StringBuilder();
                            var25.append(fileName.toString());
                            var25.append(".");
                            var25.append(suffix);
                            String realFileName = var25.toString();
                            ChatHelper.FileItem var16 = new ChatHelper.FileItem();
                            var16.sourcePath = var10;
                            var16.targetName = realFileName;
                            var16.type = var5;
                            var16.isUploaded = false;
                            var16.isForwarded = false;
                            // Only the item at the final index of the input list is flagged as
                            // last.
                            var16.isLast = var7 == var1.size() - 1;
                            fileItems.add(var16);
                        }
                    }
                }
            }

            // The queue is only called when at least one file passed validation.
            if (fileItems.size() != 0) {
                FileUtils2.queueMedia(fileItems, false);
            }

        }
    }

    public void refreshContact(boolean var1, boolean var2)
    {
        if (var1) {
            openChatProfile();
            MainActivity.getInstance().setWidgetInfo(currentChat);
            updateInputState(false);
        }

        if (var2) {
            if (!currentChat.isGroup) {
                ChatHelper.ChatThread var3 = ChatManager.getInstance().findContact(currentChat.contactId);
                if (var3 != null) {
                    // A one-to-one chat is replaced by the fresher contact record when one is
                    // found. Groups keep their current object.
                    currentChat = var3;
                }
            }

            updateHeader();
        }

    }

    public String sendFile(ChatHelper.MessageType var1, String var2, boolean var3)
    {
        hideJumpToBottom("sendFt");
        String var4 = FileUtils2.validateFileSize(var2);
        if (!TextUtils.isEmpty(var4)) {
            ToastHelper.showToastWithDuration(var4, contentType.ordinal());
            return null;
        }
        String defaultDuration = "7200";
        // In broadcast mode the file goes to every contact in broadcastContacts. A message is
        // added for each accepted send, and other failures move on to the next contact.
        if (DEBUG) {
            for (ChatHelper.ChatThread var24 : broadcastContacts) {
                StringBuffer var19 = new StringBuffer();
                MOCA_STATUS_CODE var21;
                if (var1 == ChatHelper.MessageType.DocShare) {
                    String duration;
                    // Documents default to an auto-delete value of "7200" when none is chosen.
                    // Other files pass autoDeleteMediaValue as is, even when it is empty.
                    if (!TextUtils.isEmpty(autoDeleteMediaValue)) {
                        duration = autoDeleteMediaValue;
                    } else {
                        duration = "7200";
                    }

                    if (var24.isGroup) {
                        var21 = Moca.instance().sendDocumentToGroup(var24.groupId, var19, var2, duration);
                    } else {
                        var21 = Moca.instance().sendDocumentToContact(var24.contactId, var19, var2, duration);
                    }
                } else if (var24.isGroup) {
                    var21 = Moca.instance().sendFileToGroup(var24.groupId, var19, var2, autoDeleteMediaValue);
                } else {
                    var21 = Moca.instance().sendFileToContact(var24.contactId, var19, var2, autoDeleteMediaValue);
                }

                if (var21 == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    ChatHelper.Attachment var23 = new ChatHelper.Attachment(true, var2);
                    ChatHelper.ChatMessage var25 = ChatViewController.buildMessage(var24, var19.toString(), var2, var1, var23, this.buildDraftParams(true));
                    ChatManager.getInstance().addMessage(var25, false);
                    continue;
                }
                // A subscription error on a document stops the whole broadcast at that contact.
                if (var21 == MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED && var1 == ChatHelper.MessageType.DocShare) {
                    AppUtils.showSubscriptionRequired();
                    return null;
                }
            }
            // The screen is left only after the last file of a batch, and broadcast sends always
            // return null.
            if (var3) {
                MainActivity.getInstance().navigateBack(TAG + "=>sendFt");
            }

            return null;
        }
        // After the call, the buffer's text is used as the message id. It is returned only when
        // the SDK reports OK.
        StringBuffer var5 = new StringBuffer();
        MOCA_STATUS_CODE var9;
        if (var1 == ChatHelper.MessageType.DocShare) {
            String duration = defaultDuration;
            if (!TextUtils.isEmpty(autoDeleteMediaValue)) {
                duration = autoDeleteMediaValue;
            }

            if (currentChat.isGroup) {
                var9 = Moca.instance().sendDocumentToGroup(currentChat.groupId, var5, var2, duration);
            } else {
                var9 = Moca.instance().sendDocumentToContact(currentChat.contactId, var5, var2, duration);
            }
        } else if (currentChat.isGroup) {
            var9 = Moca.instance().sendFileToGroup(currentChat.groupId, var5, var2, autoDeleteMediaValue);
        } else {
            var9 = Moca.instance().sendFileToContact(currentChat.contactId, var5, var2, autoDeleteMediaValue);
        }

        if (var9 == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            ChatHelper.Attachment var14 = new ChatHelper.Attachment(true, var2);
            sendChatMessage(var5.toString(), var2, var1, var14);
            return var5.toString();
        }

        if (var9 == MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED && var1 == ChatHelper.MessageType.DocShare) {
            AppUtils.showSubscriptionRequired();
            return null;
        }
        LanguageManager.getLocalized("W116", "Unable to send. Try again later.");
        ToastHelper.showToastWithDuration("Unable to send. Try again later.", contentType.ordinal());
        return null;
    }

    @Override
    public void onResult(boolean var1, String var2, ArrayList<String> var3)
    {
        if (!var1) {
            return;
        }
        // The selected files are handled on a later pass of the main handler, not inside the
        // picker callback. A cancelled pick does nothing.
        handler.post(() -> {
            handleSelectedFile(var3, var2);
        });
    }

    public void applyPendingListUpdate()
    {
        // The flag is cleared before refreshing, so one pending update causes one refresh.
        if (pendingListUpdate) {
            pendingListUpdate = false;
            refreshMessages("updateListView", false, false, false);
        }
    }

    @Override
    public void onEvent(String var1, View var2)
    {
        // Only the "end" event is handled, and other events are ignored.
        if (var1.equals("end")) {
            this.onActionDone(var2);
        }

    }
}
