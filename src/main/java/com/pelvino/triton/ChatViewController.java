package com.pelvino.triton;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.dialog.AttachmentPopup;
import com.pelvino.triton.dialog.AudioRecorderDialog;
import com.pelvino.triton.dialog.PopupMenu2;
import com.pelvino.triton.dialog.RecordInfo;
import com.pelvino.triton.apputils.LocationInfo;
import com.pelvino.triton.apputils.AnimatedClickListener;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.ViewFeedback;
import com.pelvino.triton.apputils.ForwardMessage;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.QuoteMessage;
import com.pelvino.triton.apputils.ReplyMessage;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.ContactShare;
import com.pelvino.triton.drawing.AudioPlayer;
import com.pelvino.triton.filecache.FilePickerDialog;
import com.pelvino.triton.emoji.Helper.EmojiconEditText;
import com.pelvino.triton.emoji.popup.EmojiPopupController;
import com.pelvino.triton.video.VideoRecorderDialog;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for one open chat screen. It holds the message list, the composer, reply, quote and
 * edit state, and the contextual action mode for selected messages. It is also the click,
 * animation and file-picker callback target.
 */
public class ChatViewController extends BaseChatFragment implements View.OnClickListener , ViewFeedback.ClickCallback, AnimatedClickListener.AnimationCallback, FilePickerDialog.ResultCallback
{
    /**
     * Static fields are shared by every instance, so the runnables below see the chat that is
     * currently open rather than one captured per instance.
     */
    private static String currentUser = "";

    private static ChatHelper.ChatThread currentChat = null;
    private static List<ChatHelper.ChatThread> broadcastContacts;
    private static boolean DEBUG = false;
    private static String pendingActionKey = null;

    private FrameLayout footerContainer;

    private ImageView sendButton;

    private static ChatViewController instance = null;

    private PipFragment bottomSheet;

    private RadioButton sixHoursButton;

    private RadioButton oneDayButton;

    private Activity activity;

    private RelativeLayout bottomPanel;

    private ClipboardManager clipboardManager;

    private String pendingSticker;

    private MessageAdapter messageAdapter;

    private RadioButton twoDaysButton;

    private RadioButton sevenDaysButton;

    private AttachmentPopup attachmentPicker;

    private FilePickerDialog callSession;

    private ReplyMessage replyMessage;

    private FilePickerDialog.FileFilterType callListener;

    private RelativeLayout bottomPanel2;

    private int pendingRequestCode;

    private TextView noResultsText;

    private TextView lastMessageView;

    private TextView dateHeader;

    private AudioPlayer attachmentMenu;

    private RelativeLayout scribbleContainer;

    private RelativeLayout overlayContainer;

    private LinearLayout fontStyleLayout;

    private LinearLayout fontStyleLayouts;

    private boolean inSearch;

    private LinearLayout attachmentLayout;

    private RelativeLayout emptyView;

    private LinearLayout floatingPreviewLayout;

    private LinearLayout floatingPreviewFooter;

    private ImageView emojiButton;

    private TextView floatingPreviewTitle;

    private TextView unreadBadge;

    private ActionMode actionMode;

    private AudioRecorderDialog audioDialog;

    private TextView clearedLabel;

    private VideoRecorderDialog cameraDialog;

    private MenuItem menuItem;

    private SearchView searchView;

    private int lastPosition;

    private QuoteMessage messageInfo;

    private String lastRefreshedTimestamp;

    public String caption;

    private AlertDialog autoDeleteDialog;

    private RelativeLayout attachPreviewLayout;

    private RadioGroup autoDeleteGroup;

    private ChatListAdapter pendingCallback;

    private TextView attachTitle;

    private RadioGroup minutesGroup;

    private RecyclerView messageList;

    private TextView attachSubtitle;

    private RadioGroup hoursGroup;

    private EmojiconEditText messageInput;

    private TextView attachSizeLabel;

    private RadioGroup daysGroup;

    private TextView counterText;

    private ImageView attachIcon;

    private RadioButton autoDeleteOffRadio;

    private TextView clearText;

    private ImageView avatarImage;

    private RadioButton boldRadio;

    private ImageView micButton;

    private View anchorView;

    private RadioButton italicRadio;

    private ImageView documentButton;

    private ChatHelper.ChatMessage message;

    private RadioButton daysButton;

    private int unreadCount;

    private RadioButton oneMinButton;

    private ImageView attachButton;

    private ImageView optionsButton;

    private EmojiPopupController chatPresenter;

    private RadioButton autoDeleteOtherRadio;

    private int anchorOffset;

    private ImageView avatarView;

    private RadioButton thirtyMinButton;

    private ImageView fileButton;

    private boolean fontStyleEnabled;

    private RadioButton oneHourButton;

    private ImageView fontStyleButton;

    private long lastRefreshTime;

    private RadioButton autoDeleteLaterRadio;

    /**
     * Parsed once per instance because the value never changes.
     */
    private final int dateBackgroundColor = Color.parseColor("#C0C0C0");

    private boolean isReady = false;

    private boolean autoScroll = true;

    private int scrollOffset = 0;

    private ArrayList<ChatHelper.ChatMessage> messages = new ArrayList<>();

    private final List<ChatHelper.ChatMessage> groupedMedia = new ArrayList<>();

    /**
     * Filled in onDestroyActionMode with the adapter's selected positions before the selection is
     * cleared.
     */
    private ArrayList<Integer> selectedIndexes = new ArrayList<>();

    private boolean boldStyle = false;

    private Menu menu = null;

    private boolean isSending = false;

    private String draftText = "";

    private int currentPage = 0;

    private boolean hasSelection = false;

    private ChatHelper.CallInfo chatSession = null;

    private ChatHelper.Chat chatRoom = null;

    private boolean hasMarkedRead = false;

    private static final String TAG = ChatViewController.class.getSimpleName();

    /**
     * -1 means no message is selected.
     */
    private int firstSelectedIndex = -1;

    private LinearLayoutManager layoutManager = null;

    /**
     * Static, so the quote mode is shared by all instances. Editing a quoted outgoing message sets
     * it to CopyQuote.
     */
    public static ChatHelper.QuoteMode messageMode = ChatHelper.QuoteMode.None;

    private boolean replyMode = true;

    /**
     * Contextual bar shown while messages are selected. Every item gets the same grey icon tint,
     * and the running mode is stored in actionMode.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback()
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // The menu must be inflated before findItem, or every lookup below returns null and
            // the title and tint calls fail.
            mode.getMenuInflater().inflate(R.menu.contextual_menu, menu);


            MenuItem menuItemCopy = menu.findItem(R.id.action_copy);
            MenuItem menuItemDelete = menu.findItem(R.id.action_delete);
            MenuItem menuItemStar = menu.findItem(R.id.action_star);
            MenuItem menuItemUnStar = menu.findItem(R.id.action_unstar);
            MenuItem menuItemForward = menu.findItem(R.id.action_forward);
            MenuItem menuItemEdit = menu.findItem(R.id.action_edit);
            MenuItem menuItemReview = menu.findItem(R.id.action_review);
            MenuItem menuItemShare = menu.findItem(R.id.action_ft_share);
            MenuItem menuItemReply = menu.findItem(R.id.action_reply);
            MenuItem menuItemInfo = menu.findItem(R.id.action_info);


            String copyText = "Copy";
            LanguageManager.getLocalized("V398",copyText);
            menuItemCopy.setTitle(copyText);


            String deleteText = "Delete";
            LanguageManager.getLocalized("D203",deleteText);
            menuItemDelete.setTitle(deleteText);
            String starText = "Star";
            LanguageManager.getLocalized("D162",starText);
            menuItemStar.setTitle(starText);


            String unStarText = "Unstar";
            LanguageManager.getLocalized("",unStarText);
            menuItemUnStar.setTitle(unStarText);

            String forwardText = "Forward";
            LanguageManager.getLocalized("D161",forwardText);
            menuItemForward.setTitle(forwardText);

            String editText = "Edit";
            LanguageManager.getLocalized("D165",editText);
            menuItemEdit.setTitle(editText);

            String reviewText = "Review";
            LanguageManager.getLocalized("V399",reviewText);
            menuItemReview.setTitle(reviewText);

            String shareText = "Share";
            LanguageManager.getLocalized("D236",shareText);
            menuItemShare.setTitle(shareText);

            String replyText = "Reply";
            LanguageManager.getLocalized("",replyText);
            menuItemReply.setTitle(replyText);

            String infoText = "Info";
            LanguageManager.getLocalized("",infoText);
            menuItemInfo.setTitle(infoText);



            // SRC_ATOP keeps each icon's alpha shape and replaces its colour, so all items share
            // one grey.
            int iconanColor = Color.parseColor("#A6A6A6");
            menuItemDelete.getIcon().setColorFilter(iconanColor, PorterDuff.Mode.SRC_ATOP);
            menuItemCopy.getIcon().setColorFilter(iconanColor, PorterDuff.Mode.SRC_ATOP);
            menuItemStar.getIcon().setColorFilter(iconanColor, PorterDuff.Mode.SRC_ATOP);
            menuItemUnStar.getIcon().setColorFilter(iconanColor, PorterDuff.Mode.SRC_ATOP);
            menuItemForward.getIcon().setColorFilter(iconanColor, PorterDuff.Mode.SRC_ATOP);

            menuItemEdit.getIcon().setColorFilter(iconanColor, PorterDuff.Mode.SRC_ATOP);
            menuItemReview.getIcon().setColorFilter(iconanColor, PorterDuff.Mode.SRC_ATOP);
            menuItemShare.getIcon().setColorFilter(iconanColor, PorterDuff.Mode.SRC_ATOP);
            menuItemReply.getIcon().setColorFilter(iconanColor, PorterDuff.Mode.SRC_ATOP);
            menuItemInfo.getIcon().setColorFilter(iconanColor, PorterDuff.Mode.SRC_ATOP);

            // Kept so the rest of the class can reach and finish the running mode.
            actionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Returning false tells the framework the menu was not changed, so it is not redrawn.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            // The selection is read before selectedMessages is cleared. An empty selection ends
            // the mode without acting, so every case below can use list.get(0).
            ArrayList<ChatHelper.ChatMessage> list  = getSelectedMessages();
            selectedMessages.clear();
            if(list.size()==0){
                closeActionMode();
                return true;
            }

            switch (item.getItemId())
            {

                case R.id.action_copy:
                    StringBuilder text = new StringBuilder();
                    // A single message is copied with buildShareText. Several messages use
                    // formatMessageText and skip special ones. A lone special message returns
                    // without touching the clipboard and without closing the mode.
                    if(list.size() == 1){
                        ChatHelper.ChatMessage chatMessage = list.get(0);

                        if(chatMessage.isSpecial()){
                            return true;
                        }
                        else
                        {
                            // Turns "<br/>" markers into CRLF so pasted plain text keeps its line
                            // breaks.
                            String addText = buildShareText(chatMessage).replaceAll("<br/>", "\r\n");
                            text.append(addText);
                        }

                    }
                    else {

                        for (int i = 0; i < list.size(); ++i){
                            ChatHelper.ChatMessage chatMessage = list.get(i);
                            if (!chatMessage.isSpecial())
                            {
                                String addText = formatMessageText(chatMessage).replaceAll("<br/>", "\r\n");
                                text.append(addText);
                                // A newline is added after each non-special message except the
                                // last one in the list.
                                if (i != list.size() - 1)
                                {
                                    text.append("\n");
                                }
                            }
                        }
                    }

                    String label = MainActivity.getAppName();
                    // The clip label is the app name followed by "-clipboard".
                    ClipData clip = ClipData.newHtmlText(label + "-clipboard", text + "", Html.fromHtml(text.toString()) + "");
                    clipboardManager.setPrimaryClip(clip);
                    break;

                case R.id.action_forward:
                    // Forward ends the mode first and returns early, so closeActionMode at the
                    // bottom is not reached a second time. Each message gets the forward marker
                    // before the picker receives the list.
                    closeActionMode();
                    for(int i=0;i<list.size();i++)
                    {
                        list.get(i).setForwardMark("CEFORWARDEDMSG");
                    }
                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ContactsPicker,list);
                    return true;
                case R.id.action_info:
                    // Info, reply, edit and share act only on the first selected message.
                    ChatHelper.ChatMessage msg = list.get(0);
                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ChatInfo,msg);
                    return true;

                case R.id.action_reply:
                    ChatHelper.ChatMessage replyTarget = list.get(0);
                    if (chatPresenter != null) {
                        chatPresenter.dismissPopup();
                    }

                    // A special message is kept in the message field and the views are refreshed,
                    // instead of loading its text into the composer.
                    if (replyTarget.isSpecial()) {
                        message = replyTarget;
                        updateMessageViews();
                        return true;
                    }
                    loadMessageText(replyTarget);

                    return true;

                case R.id.action_star:
                case R.id.action_unstar:
                    // setStar picks one direction for the whole batch. When it is true, starred
                    // messages are unstarred; otherwise unstarred messages are starred. Messages
                    // already in the target state are left alone, and any failure is reported with
                    // one toast.
                    boolean setStar = allMessagesRead(list);
                    MOCA_STATUS_CODE res = null;
                    int failCount = 0;
                    for (int i = 0; i < list.size(); ++i)
                    {
                        ChatHelper.ChatMessage selectedItem = list.get(i);
                        boolean isInStarred = selectedItem.starred;

                        if (setStar)
                        {
                            if (isInStarred)
                            {
                                res = Moca.instance().removeStarMessage(selectedItem.id);
                            }
                        }
                        else
                        {
                            if (!isInStarred)
                            {
                                res = Moca.instance().setStarMessage(selectedItem.id);
                            }
                        }
                        if (res != null && res != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                        {
                            ++failCount;
                        }
                    }
                    if (failCount != 0)
                    {
                        String str = "Unable to process. Try again later";
                        LanguageManager.getLocalized("W107",str);
                        ToastHelper.showToastWithDuration(str, contentType.ordinal());
                    }
                    break;

                case R.id.action_delete:

                    // When hasSelectedMessages(false) holds, deletion goes through
                    // confirmDeleteStarred instead of the plain delete dialog.
                    if (hasSelectedMessages(false))
                    {
                        confirmDeleteStarred();
                    }
                    else
                    {
                        showDeleteDialog(list);
                    }
                    break;
                case R.id.action_edit:
                    ChatHelper.ChatMessage editMessage = list.get(0);
                    // pendingCaption is cleared first and set to the message id only for outgoing
                    // messages, so an incoming message never enters the edit state.
                    pendingCaption = null;
                    // The default edit text is the message with HTML removed. The reply, quote and
                    // forward cases replace it with their inner body when that part is present.
                    String text1 = "" + Html.fromHtml(editMessage.text);
                    if(editMessage.isOutgoing) {
                        switch (editMessage.messageType) {
                            case ReplyMessage:

                                ReplyMessage replyMsg = editMessage.replyInfo;
                                if (replyMsg != null) {
                                    replyMessage = replyMsg;
                                    updateStatusView();
                                    text1 = editMessage.replyInfo.body;
                                }
                                break;

                            case CopyQuote:

                                QuoteMessage qMsg = editMessage.quoteMessage;
                                if (qMsg != null) {
                                    messageMode = ChatHelper.QuoteMode.CopyQuote;
                                    Spanned spannedText = Html.fromHtml(qMsg.rmsg);
                                    String preparedText = spannedText.toString().replaceAll("<br/>", "\r\n");
                                    text1 = preparedText;
                                    fillQuoteInfo(editMessage, preparedText);
                                    // resetToolbar shows the quote preview only when this
                                    // timestamp is non-empty.
                                    lastRefreshedTimestamp = QuoteMessage.formatQuote(messageInfo);
                                    resetToolbar();
                                }
                                break;


                            case ForwardMessage:

                                ForwardMessage fMsg = editMessage.forwardMessage;
                                if (fMsg != null) {
                                    text1 = fMsg.msg;
                                }
                                break;


                        }
                        messageInput.setText(text1);
                        // Puts the cursor at the end of the loaded text.
                        messageInput.setSelection(text1.length());
                        messageInput.requestFocus();
                        pendingCaption = editMessage.id;
                    }
                    // Collapses an open search so the composer can be reached while editing.
                    if(isSearching == true)
                    {
                        MainActivity.getInstance().collapseSearchView();
                    }

                    break;

                case R.id.action_ft_share:

                    ChatHelper.ChatMessage msgShare = list.get(0);
                    shareFile(msgShare.fileInfo.filePath);
                    break;

                // Unknown items return without closing the mode.
                default:
                    return true;
            }

            // Copy, star, delete, edit and share all end the mode here.
            closeActionMode();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Positions are captured before clearSelection, which would otherwise discard them.
            selectedIndexes = messageAdapter.getSelectedPositions();
            messageAdapter.clearSelection();
            closeActionMode();
        }

    };

    private AlertDialog confirmDialog = null;

    private ArrayList<ChatHelper.ChatMessage> selectedMessages = new ArrayList<>();

    private ChatPanel chatPanel = null;

    private String pendingText = "";

    // Sends a typing notification to the open chat while the signed-in user is active
    private final Runnable typingRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // No typing status is sent for blocked or removed chats, or while the signed-in user
            // is not active.
            if (currentChat != null && !currentChat.blocked && !currentChat.removed)
            {
                if (!MainActivity.loginUser.IsActive)
                {
                    return;
                }
                // typingSent is set before either send. A broadcast or official one-to-one chat
                // sends nothing but still sets the flag.
                typingSent = true;
                if (!TextUtils.isEmpty(currentChat.groupId))
                {
                    Moca.instance().sendGroupIMTypingStatus(currentChat.groupId, true);
                }
                else if (!currentChat.broadcast && !currentChat.official)
                {
                    Moca.instance().sendIMTypingStatus(currentChat.id, true);
                }
            }
        }
    };

    /**
     * Starts at construction time, not at the first keystroke.
     */
    private long lastTypingTime = System.currentTimeMillis();

    private boolean typingSent = false;

    private final Runnable statusTextRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Reads statusText when the runnable runs, so a later change made before it runs is
            // the one shown.
            lastMessageView.setText(statusText);
        }
    };

    private int typingState = 0;

    private String statusText = "";

    private final List<String> statusItems = new ArrayList<>();

    private final Runnable delayedUpdateRunnable = () -> onDelayedUpdate();

    /**
     * Order is bold, italic, underline.
     */
    private final int[] fontStyleIds = {R.id.cvfTvFontStyleBold, R.id.cvfTvFontStyleItalic,
            R.id.cvfTvFontStyleUnderline};

    private boolean fontBold = false;

    private boolean fontItalic = false;

    private boolean fontUnderline = false;

    /**
     * Id of the message being edited, or null when the composer holds a new message.
     */
    private String pendingCaption = null;

    // Restores the chat's saved search text in the search view
    private final Runnable searchRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Restores the search only when the search view exists and the saved text is
            // non-empty. Passing false to setQuery sets the text without submitting it.
            // isSearching is set before searchMessages runs.
            if (searchView != null && !TextUtils.isEmpty(currentChat.searchText))
            {
                searchView.setQuery(currentChat.searchText, false);
                menuItem.expandActionView();
                isSearching = true;
                searchMessages(true, currentChat.searchText, true);
            }
        }
    };

    private PopupMenu2 popupMenu = null;

    private final List<PopupMenu2.MenuEntry> popupEntries = new ArrayList<>();

    private AlertDialog optionsDialog = null;

    private boolean optionsShown = false;

    private AlertDialog infoDialog = null;

    private int selectedOption = -1;

    private String optionKey = "";

    private String optionValue = "";

    private int optionIndex = 0;

    private PopupMenu2 attachPopup = null;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds this
     * fragment.
     */
    private final Handler handler = new Handler();

    private Dialog dialog = null;

    private RecordInfo recordInfo = null;

    private boolean isSearching = false;

    private boolean pendingRefresh = false;

    private String lastQuery = "";

    public ChatViewController()
    {
        // Tells the base class which screen this is.
        contentType = ChatHelper.ScreenType.ChatView;
    }

    /**
     * Builds messageInfo for a quote of the given message. Precondition: message.quoteMessage is
     * non-null. The time is stored in seconds; for example, 1,700,000,000,500 ms becomes
     * 1,700,000,000 through truncating division.
     */
    private void fillQuoteInfo(ChatHelper.ChatMessage message, String msg) {

        long sec = message.timestamp / 1000;

        messageInfo = new QuoteMessage();
        messageInfo.qid = message.id;
        messageInfo.qmsg = message.quoteMessage.qmsg;

        // A message outside a group gets an empty group id and name.
        if(message.isGroup == false) {
            messageInfo.gid = "";
            messageInfo.gname = "";
        }
        else {
            messageInfo.gid = message.groupId;
            messageInfo.gname = currentChat.groupName;
        }

        // For an outgoing message, the quoted sender is the signed-in user.
        if(message.isOutgoing==true)
        {
            messageInfo.uname = MainActivity.loginUser.displayName;
            messageInfo.uid = MainActivity.loginUser.mobileNo;
        }
        else {
            messageInfo.uname = message.senderName;
            messageInfo.uid = message.senderNumber;
        }

        messageInfo.time = sec;

        // mediaType holds the preview header: "You" for the user's own id, otherwise the sender
        // name.
        if( TextUtils.isEmpty(messageInfo.uid) == false && MainActivity.isOwnUser(messageInfo.uid) )
        {
            messageInfo.mediaType = "You";
        }
        else {
            messageInfo.mediaType = messageInfo.uname;
        }
    }

    /**
     * Quote preview above the composer. It is hidden when lastRefreshedTimestamp is empty.
     * Otherwise it fills the title, body and time, then an icon chosen by the quoted message's
     * type, then the accent colour.
     */
    private void resetToolbar() {
        if (TextUtils.isEmpty(lastRefreshedTimestamp)) {
            attachPreviewLayout.setVisibility(View.GONE);
            return;
        }

        attachPreviewLayout.setVisibility(View.VISIBLE);

        attachTitle.setText(messageInfo.mediaType);
        attachSubtitle.setText(Html.fromHtml(messageInfo.qmsg));
        attachSizeLabel.setText(AppUtils.formatDateTimeFromSeconds(messageInfo.time));

        if (messageInfo.qid != null) {
            ChatHelper.ChatMessage msg3 = AppController.getInstance().
                    findMessage(currentChat.id, currentChat.groupId, messageInfo.qid);
            if (msg3 != null) {
                // A location uses its map thumbnail when one is queued, and otherwise a tinted
                // pin. An empty map URL returns early and skips the accent colour step below.
                if (msg3.messageType == ChatHelper.MessageType.ShareLocation) {

                    LocationInfo mapInfo = msg3.location;
                    if (mapInfo != null) {
                        String mapUrl = mapInfo.buildStaticMapUrl(
                                mapInfo.latitude,
                                mapInfo.longitude,
                                mapInfo.zoom
                        );
                        if (TextUtils.isEmpty(mapUrl)) {
                          return;
                        }

                        String mapThumbnail = FileUtils2.queueThumbnail(msg3.id, mapUrl);

                        if (!TextUtils.isEmpty(mapThumbnail))
                        {
                            // The tint is cleared before loading a real image because the fallback
                            // path sets one and the view is reused.
                            attachIcon.setColorFilter(null);
                            MainActivity.helper.loadImage(
                                    attachIcon,
                                    mapThumbnail,
                                    R.drawable.ic_location,
                                    false
                            );
                        }
                        else
                        {
                            attachIcon.setImageResource(R.drawable.ic_location);
                            attachIcon.setColorFilter(MainActivity.getTabColor(false));
                        }
                    }
                } else if (msg3.messageType != ChatHelper.MessageType.ShareContact) {
                    attachIcon.setVisibility(View.GONE);
                } else {

                    ContactShare contact = msg3.contactShare;
                    if (contact != null && !TextUtils.isEmpty(contact.number)) {
                        ChatHelper.ChatThread c = AppController.getInstance().findContact(msg3.contactShare.number);
                        String p = (c != null) ? c.photoPath : null;
                        if (!TextUtils.isEmpty(p)) {
                            attachIcon.setColorFilter(null);
                            MainActivity.helper.loadImage(
                                    attachIcon,
                                    p,
                                    R.drawable.profile_icon,
                                    false
                            );
                        } else {
                            attachIcon.setImageResource(R.drawable.profile_icon);
                            attachIcon.setColorFilter(MainActivity.getTabColor(false));
                        }
                    }
                }
            }
            else
            {
                attachIcon.setVisibility(View.GONE);
            }
        }

        // The accent is a colour derived from the quoted sender's id, or else the chat theme
        // colour, drawn with a corner radius of 5.
        if (currentChat.useContactColor) {
            if (messageInfo != null) {
                int color = AppController.getContactColor(messageInfo.uid);
                anchorView.setBackground(
                        ImageUtils.createCornerRadiiDrawable(color, 5, 0)
                );
                attachTitle.setTextColor(color);
            }
        } else {
            anchorView.setBackground(
                    ImageUtils.createCornerRadiiDrawable(
                            currentChat.themeColor, 5, 0));
            attachTitle.setTextColor(currentChat.themeColor);
        }
    }

    /**
     * Returns false when the power service is unavailable.
     */
    private boolean isScreenInteractive(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isInteractive();
    }

    /**
     * Updates the scroll button from the last visible list position.
     */
    private void refreshScrollButton() {
        int pos = getLastVisiblePosition();
        updateScrollButton(pos);


    }





}
