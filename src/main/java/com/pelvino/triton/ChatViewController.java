/*
 * Runs the screen for one chat, or for a broadcast to several contacts, on top of the SDK
 * singleton and the app's AppController store. Messages come from the chat's Conversation, runs of
 * media are folded into clubbed rows, a slice chosen by calculateRequestCount goes to a
 * MessageAdapter in a RecyclerView, and older pages are requested from the SDK as the user scrolls
 * up. Typed text goes through sendMessage(String), which wraps quotes, replies and links in XML,
 * splits long bodies and sends to each recipient, then adds the row through the six-argument
 * sendMessage; files take the same path through sendFile. The chat, the broadcast list and the
 * live fragment sit in static fields, so static entry points can update whichever screen is
 * attached. setConversation has to run before onStart, which leaves the screen when no chat is
 * set, and onAttach registers the instance that onDestroy releases.
 */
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
import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;
import androidx.core.content.FileProvider;
import com.pelvino.triton.apputils.MessageHelper;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.emoji.Emojicon;
import com.pelvino.tritonsdk.MocaSettings;
import java.io.File;
import android.provider.MediaStore;
import android.view.KeyEvent;
import com.pelvino.triton.ChatHelper.Conversation;
import com.pelvino.triton.ChatHelper.CallInfo;
import com.pelvino.triton.ChatHelper.ChatMessage;
import com.pelvino.triton.ChatHelper.Contact;
import com.pelvino.triton.ChatHelper.FileInfo;
import com.pelvino.triton.ChatHelper.ImMessage;
import com.pelvino.triton.ChatHelper.MessageStatus;
import com.pelvino.triton.ChatHelper.MessageType;
import com.pelvino.triton.ChatHelper.NavEntry;
import com.pelvino.triton.ChatHelper.MessageKind;
import com.pelvino.triton.ChatHelper.UserSettings;
import com.pelvino.triton.apputils.LinkMessage;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.theme.ThemeManager;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import android.content.DialogInterface;
import androidx.activity.ComponentActivity;
import androidx.fragment.app.FragmentManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.widget.CheckBox;
import com.pelvino.triton.dialog.GroupActions;
import com.pelvino.triton.dialog.MuteActions;
import com.pelvino.triton.whiteboard.WhiteboardFragment;
import com.pelvino.triton.widget.WidgetDialogActivity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import com.pelvino.triton.apputils.ScreenUtils;
import android.graphics.Typeface;
import android.os.Build;
import com.pelvino.triton.apputils.CallStateListener;
import com.pelvino.triton.apputils.LinkUtils;
import android.graphics.drawable.Drawable;
import com.pelvino.triton.apputils.VibrationManager;
import com.pelvino.triton.fcm.FcmMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Window;
import androidx.fragment.app.FragmentActivity;
import com.pelvino.triton.apputils.ItemTouchListener;
import com.pelvino.triton.emoji.Emojicon;
import com.pelvino.triton.parser.text.InputPattern;
import com.pelvino.triton.sheet.OptionsSheet;
import com.pelvino.triton.apputils.LogUtils;
import android.content.res.Configuration;

/**
 * Every composer button click ends in onActionDone, whether it arrives through onClick or through
 * the animation callback onEvent. The in-app file picker answers through onResult and the options
 * sheet through onMenuAction. The lifecycle methods fill most instance fields in order: onCreate
 * builds the layout manager, onCreateView finds the views and wires the list, onStart binds the
 * chat and loads history, and onPause saves the draft.
 */
public class ChatViewController extends BaseChatFragment implements View.OnClickListener , ViewFeedback.ClickCallback, AnimatedClickListener.AnimationCallback, FilePickerDialog.ResultCallback, OptionsSheet.Listener
{
    /**
     * Id of the history request still awaited from the SDK, or empty when there is none.
     * sendPaginationRequest treats a non-empty value as an outstanding request. onPause,
     * clearPendingPageRequest and sendPaginationRequest reset it. Because it is static, it
     * outlives a single fragment.
     */
    private static String pendingPageRequestId = "";

    /**
     * The chat on screen. setConversation assigns it; for broadcasts it uses a contact from
     * Contact.blastGroup() or Contact.fromNumber. The static helpers isCurrentChat, isChatActive
     * and getCurrentContact read it without going through an instance.
     */
    private static ChatHelper.Contact currentChat = null;
    /**
     * Recipients of a broadcast, set by setConversation from a List or from the value of a
     * HashMap's first entry. sendMessage(String) and sendFile send to each of them while
     * isBlastChat is set, and getChatNames joins their ids.
     */
    private static List<ChatHelper.Contact> broadcastContacts;
    /**
     * True while a broadcast is shown. setConversation clears it before looking at its argument,
     * so passing a single Contact always leaves broadcast mode.
     */
    private static boolean isBlastChat = false;
    /**
     * A file path that setPendingRoom leaves for the next chat to open. onStart copies it, clears
     * it, and sends the path as a video one second later through sendVideoFile.
     */
    private static String pendingActionKey = null;

    /**
     * Container for the picture-in-picture video fragment. layoutPreview sets its size and
     * hideOverlay hides it.
     */
    private FrameLayout footerContainer;

    private ImageView sendButton;

    /**
     * The attached fragment. onAttach stores it before calling super. onDestroy clears it only
     * while it still points at this object, so a newer screen attached in the meantime keeps its
     * registration.
     */
    private static ChatViewController instance = null;

    /**
     * The video player created by showPipFragment. togglePanel locks its dragging and restores its
     * position whenever inSearch changes.
     */
    private PipFragment bottomSheet;

    /**
     * showAutoDeleteDialog looks up the duration radios, like this one, again in each newly
     * inflated dialog. AutoDeleteChangeListener turns the checked radio into a number of seconds.
     */
    private RadioButton sixHoursButton;

    private RadioButton oneDayButton;

    /**
     * Host activity, captured at the start of onCreateView. The attachment popup, the recorder
     * dialogs, the scribble pad and the adapter are built with it.
     */
    private Activity activity;

    /**
     * Root of the picture-in-picture area. showPipFragment shows it together with footerContainer,
     * and hideOverlay hides both.
     */
    private RelativeLayout bottomPanel;

    /**
     * Fetched from the activity in setupListeners; the copy action puts its clip here.
     */
    private ClipboardManager clipboardManager;

    private String pendingSticker;

    /**
     * Adapter that owns what the list shows. setData receives the visible slice, and selection,
     * highlight, audio playback and download progress go through it.
     */
    private MessageAdapter messageAdapter;

    private RadioButton twoDaysButton;

    private RadioButton sevenDaysButton;

    /**
     * The attachment choice popup. showAttachmentPicker dismisses the old popup before it makes a
     * new one.
     */
    private AttachmentPopup attachmentPicker;

    /**
     * In-app picker opened by toggleCallSession; onConfigurationChanged forwards orientation
     * changes to it.
     */
    private FilePickerDialog filePicker;

    /**
     * Status being replied to. The edit action restores it from a reply message and
     * updateStatusView shows it. sendMessage(String) wraps the text with ReplyMessage.buildXml
     * when no attachment reply is set, and a successful send clears it.
     */
    private ReplyMessage replyMessage;

    /**
     * File type the in-app picker offers. handleSelectedFile maps it to a message type when the
     * choice comes back.
     */
    private FilePickerDialog.FileFilterType filePickerFilter;

    /**
     * The composer footer. setPanelVisible shows or hides it, and it is hidden while the scribble
     * pad is shown.
     */
    private RelativeLayout bottomPanel2;

    /**
     * Tells handleSelectedFile where a picked file goes: 1002 when the picker was opened from the
     * attachment button, 1003 when the scribble pad asked for a gallery image.
     */
    private int pendingRequestCode;

    private TextView noResultsText;

    /**
     * Subtitle under the header. It shows "name is typing" with dots, or idleStatusText with the
     * time of the last received message.
     */
    private TextView typingStatusText;

    /**
     * Floating day label over the list, updated from the first visible row when scrolling stops.
     */
    private TextView dateHeader;

    /**
     * Panel built on first use by setOverlayVisible inside overlayContainer. Its listener inserts
     * the chosen text at the caret through insertTextAtCursor.
     */
    private AudioPlayer attachmentMenu;

    /**
     * Holder the scribble pad draws into; showScribblePad gives it a black background on first
     * use.
     */
    private RelativeLayout scribbleContainer;

    private RelativeLayout overlayContainer;

    /**
     * Single indicator showing the active text style; updateFormatButtons recolours it.
     */
    private LinearLayout fontStyleLayout;

    /**
     * Panel with the three style choices. setFontStylePanelVisible shows it and tags each choice
     * with its index.
     */
    private LinearLayout fontStyleLayouts;

    /**
     * Set while the video player fills the screen. togglePanel(true) flips it; layoutPreview then
     * sizes the player to the whole screen and the action bar is hidden. While it is set,
     * onMessageClicked ignores taps and handleBackPress shrinks the player before doing anything
     * else.
     */
    private boolean inSearch;

    /**
     * Quote strip above the composer. clearReply and sendMessage(String) empty quoteText and hide
     * the strip.
     */
    private LinearLayout quoteLayout;

    /**
     * The jump-to-bottom button. updateScrollButton shows it when the view is far enough from the
     * end, and incrementUnread counts new messages only while it is visible.
     */
    private RelativeLayout scrollToBottomLayout;

    private LinearLayout floatingPreviewLayout;

    private LinearLayout floatingPreviewFooter;

    private ImageView emojiButton;

    private TextView floatingPreviewTitle;

    /**
     * Badge on the jump button showing unreadCount, capped at "99+".
     */
    private TextView unreadBadge;

    /**
     * The contextual action mode for selected messages, or null. The long-click handler and
     * updateActionMode both start a mode only while this is null.
     */
    private ActionMode actionMode;

    /**
     * Current audio recorder dialog. dismissAudioDialog always drops it, so startAudioRecording
     * builds a fresh one.
     */
    private AudioRecorderDialog audioDialog;

    /**
     * Label with id cvfTvMore, hidden once a clear-chat request succeeds.
     */
    private TextView clearedLabel;

    /**
     * Current camera dialog; stopVideoRecording dismisses and drops it.
     */
    private VideoRecorderDialog cameraDialog;

    /**
     * The search item of the options menu, taken in onCreateOptionsMenu. Collapsing it ends a
     * search.
     */
    private MenuItem menuItem;

    private SearchView searchView;

    /**
     * Row index that scrollToPendingMessage found for currentChat.pendingMessageId. Zero means the
     * row still has to be searched, so the scan runs only while it is zero. It is reset to zero
     * after the scroll and by setDraft.
     */
    private int lastPosition;

    /**
     * Quote waiting to be sent, built by loadMessageText or fillQuoteInfo. sendMessage(String)
     * puts the typed text into its rmsg, turns it into XML and sets this field back to null.
     */
    private QuoteMessage messageInfo;

    /**
     * QuoteMessage.formatQuote of the pending quote. A non-empty value means a quote preview is on
     * screen. resetToolbar hides the preview when it is empty, and a successful send empties it.
     */
    private String lastRefreshedTimestamp;

    /**
     * Id of a search request the SDK accepted. The first refreshMessages run during that search
     * sets it to null and jumps to the first match.
     */
    public String searchRequestId;

    /**
     * The auto-delete dialog. dismissAutoDeleteDialog closes it but keeps the reference.
     */
    private AlertDialog autoDeleteDialog;

    /**
     * Preview strip above the composer for a pending quote, an attachment reply or a status reply.
     * sendMessage(String) checks whether it is visible to decide whether to wrap the text as a
     * reply.
     */
    private RelativeLayout attachPreviewLayout;

    /**
     * Top row of the auto-delete dialog: off, minutes, hours and days. The minute, hour and day
     * groups below it hold the actual durations, and only one of them is shown at a time.
     */
    private RadioGroup autoDeleteGroup;

    private ChatListAdapter chatListAdapter;

    private TextView attachTitle;

    private RadioGroup minutesGroup;

    /**
     * The message list. Its layout manager stacks from the end, so position 0 is the oldest loaded
     * row and the newest row sits at the bottom.
     */
    private RecyclerView messageList;

    private TextView attachSubtitle;

    private RadioGroup hoursGroup;

    /**
     * Composer text field. onPause saves its text for each chat and onResume restores it.
     */
    private EmojiconEditText messageInput;

    private TextView attachSizeLabel;

    private RadioGroup daysGroup;

    /**
     * Letter in the style indicator: " B ", " I " or " U " for an active style, or " I " drawn
     * bold, italic and underlined when no style is on.
     */
    private TextView fontStyleText;

    /**
     * The view with id cvfIvPredefined. Its click toggles the predefined-text panel. resetToolbar,
     * updateMessageViews and updateStatusView also set its image and visibility when they fill a
     * preview.
     */
    private ImageView attachIcon;

    private RadioButton autoDeleteOffRadio;

    private TextView quoteText;

    /**
     * The view with id cvfIvReplyClose; updateMessageViews shows it and updateStatusView hides it.
     */
    private ImageView avatarImage;

    private RadioButton minutesTabRadio;

    /**
     * The view with id cvfIvScribblePad. A click on it opens or closes the scribble pad through
     * onActionDone, and updateInputState enables it along with the rest of the composer.
     */
    private ImageView micButton;

    /**
     * Coloured bar at the side of the preview. It takes the sender's contact colour or the chat's
     * avatar colour.
     */
    private View anchorView;

    private RadioButton hoursTabRadio;

    /**
     * Same view as micButton2 (id cvfIvMic). onCreateView assigns it so that updateInputState and
     * the broadcast limit in onStart can enable or disable it.
     */
    private ImageView documentButton;

    /**
     * Message being replied to through the attachment preview. updateMessageViews shows it,
     * sendMessage(String) wraps the text with ReplyMessage.buildReplyXml while it is set, and
     * clearAttachmentPreview drops it.
     */
    private ChatHelper.ChatMessage message;

    private RadioButton daysButton;

    /**
     * Number of new messages that arrived while the jump button was visible. refreshMessages
     * passes unreadCount == 0 to the adapter as its reversed flag, so resetting the count changes
     * the layout and needs a refresh.
     */
    private int unreadCount;

    private RadioButton oneMinButton;

    private ImageView attachButton;

    private ImageView quoteCloseButton;

    /**
     * Emoji popup, created only when the emoji feature check in onCreateView passes; otherwise it
     * stays null.
     */
    private EmojiPopupController emojiPopup;

    private RadioButton fiveMinButton;

    /**
     * Row that scrollToPendingMessage found for scrollTargetId, reset to 0 after the scroll.
     * calculateRequestCount returns the whole list while it is non-zero.
     */
    private int anchorOffset;

    /**
     * Same view as attachIcon, so updateInputState enables it along with the composer.
     */
    private ImageView avatarView;

    private RadioButton thirtyMinButton;

    /**
     * Same view as fileButton2 (id cvfIvVideo), which starts the camera.
     */
    private ImageView fileButton;

    /**
     * Result of the emoji feature check in onCreateView. When it is false, the view with id
     * cvfIvRichEmoji is hidden and is never tinted, animated or enabled.
     */
    private boolean fontStyleEnabled;

    private RadioButton oneHourButton;

    /**
     * The view with id cvfIvRichEmoji, which toggles the emoji popup.
     */
    private ImageView fontStyleButton;

    /**
     * Time of the last history page request. refreshTimeline asks for another page only after more
     * than 2000 ms have passed since then.
     */
    private long lastRefreshTime;

    private RadioButton fiveHoursButton;

    private final int dateBackgroundColor = Color.parseColor("#C0C0C0");

    private boolean isReady = false;

    private boolean autoScroll = true;

    private int scrollOffset = 0;

    /**
     * Messages as loaded for the chat, with a leading date header row when not searching.
     * refreshMessages replaces this list with the clubbed version before it takes the visible
     * slice.
     */
    private ArrayList<ChatHelper.ChatMessage> messages = new ArrayList<>();

    /**
     * Run of consecutive media that groupRecentMedia is collecting. clubFileTransfers empties it
     * every time a run ends, so it is empty between calls.
     */
    private final List<ChatHelper.ChatMessage> groupedMedia = new ArrayList<>();

    /**
     * Positions selected in the adapter, read back in onDestroyActionMode and
     * processSelectedMessages.
     */
    private ArrayList<Integer> selectedIndexes = new ArrayList<>();

    /**
     * True while the three-choice style panel is shown, kept in step by setFontStylePanelVisible.
     * The attachment popup, recorders, camera, scribble pad and predefined panel close the style
     * panel first when it is set.
     */
    private boolean boldStyle = false;

    /**
     * Options menu received in onCreateOptionsMenu; canSearch offers search only once it is set.
     */
    private Menu menu = null;

    /**
     * Set after a location is shared. The next refreshMessages then posts dismissPendingAction,
     * which refreshes once more a second later and clears the flag. onStop also clears it.
     */
    private boolean isSending = false;

    /**
     * Id of a row to bring into view on the next refresh. refreshTimeline, the saved view state
     * and a search match fill it. scrollToPendingMessage empties it after looking for the row.
     */
    private String scrollTargetId = "";

    private int currentPage = 0;

    /**
     * True while messages are selected. doSearch waits while it is set, and closeActionMode resets
     * it.
     */
    private boolean hasSelection = false;

    /**
     * Call log entry linked to this chat, found in onStart. Opening the chat zeroes its unread,
     * missed and mention counters. The Sessions menu item needs it, and sending text records the
     * "im" feature on it.
     */
    private ChatHelper.CallInfo chatSession = null;

    /**
     * Stored conversation of currentChat, resolved in onCreateView and again in loadMessages.
     * onStart may create one when a notification is pending and no conversation exists.
     */
    private ChatHelper.Conversation chatRoom = null;

    /**
     * Makes markChatRead report the chat as read at most once for each fragment object.
     */
    private boolean hasMarkedRead = false;

    private static final String TAG = ChatViewController.class.getSimpleName();

    /**
     * Position of the first long-pressed row since the last closeActionMode, or -1.
     */
    private int firstSelectedIndex = -1;

    /**
     * Built in onCreate and set to null in onDestroy. refreshMessages stops after handing data to
     * the adapter when it is null.
     */
    private LinearLayoutManager layoutManager = null;

    public static ChatHelper.MessageKind messageMode = ChatHelper.MessageKind.None;

    private boolean replyMode = true;

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback()
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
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
            copyText = LanguageManager.getLocalized("V398",copyText);
            menuItemCopy.setTitle(copyText);


            String deleteText = "Delete";
            deleteText = LanguageManager.getLocalized("D203",deleteText);
            menuItemDelete.setTitle(deleteText);
            String starText = "Star";
            starText = LanguageManager.getLocalized("D162",starText);
            menuItemStar.setTitle(starText);


            String unStarText = "Unstar";
            unStarText = LanguageManager.getLocalized("",unStarText);
            menuItemUnStar.setTitle(unStarText);

            String forwardText = "Forward";
            forwardText = LanguageManager.getLocalized("D161",forwardText);
            menuItemForward.setTitle(forwardText);

            String editText = "Edit";
            editText = LanguageManager.getLocalized("D165",editText);
            menuItemEdit.setTitle(editText);

            String reviewText = "Review";
            reviewText = LanguageManager.getLocalized("V399",reviewText);
            menuItemReview.setTitle(reviewText);

            String shareText = "Share";
            shareText = LanguageManager.getLocalized("D236",shareText);
            menuItemShare.setTitle(shareText);

            String replyText = "Reply";
            replyText = LanguageManager.getLocalized("",replyText);
            menuItemReply.setTitle(replyText);

            String infoText = "Info";
            infoText = LanguageManager.getLocalized("",infoText);
            menuItemInfo.setTitle(infoText);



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

            actionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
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
                    if(list.size() == 1){
                        ChatHelper.ChatMessage chatMessage = list.get(0);

                        if(chatMessage.isNotice()){
                            return true;
                        }
                        else
                        {
                            String addText = buildShareText(chatMessage).replaceAll("<br/>", "\r\n");
                            text.append(addText);
                        }

                    }
                    else {

                        for (int i = 0; i < list.size(); ++i){
                            ChatHelper.ChatMessage chatMessage = list.get(i);
                            if (!chatMessage.isNotice())
                            {
                                String addText = formatMessageLine(chatMessage).replaceAll("<br/>", "\r\n");
                                text.append(addText);
                                if (i != list.size() - 1)
                                {
                                    text.append("\n");
                                }
                            }
                        }
                    }

                    String label = MainActivity.getAppName();
                    ClipData clip = ClipData.newHtmlText(label + "-clipboard", text + "", Html.fromHtml(text.toString()) + "");
                    clipboardManager.setPrimaryClip(clip);
                    break;

                case R.id.action_forward:
                    closeActionMode();
                    for(int i=0;i<list.size();i++)
                    {
                        list.get(i).setSource("CEFORWARDEDMSG");
                    }
                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ContactsPicker,list);
                    return true;
                case R.id.action_info:
                    ChatHelper.ChatMessage msg = list.get(0);
                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ChatInfo,msg);
                    return true;

                case R.id.action_reply:
                    ChatHelper.ChatMessage replyTarget = list.get(0);
                    if (emojiPopup != null) {
                        emojiPopup.dismissPopup();
                    }

                    if (replyTarget.isNotice()) {
                        message = replyTarget;
                        updateMessageViews();
                        return true;
                    }
                    loadMessageText(replyTarget);

                    return true;

                case R.id.action_star:
                case R.id.action_unstar:
                    boolean setStar = item.getItemId() == R.id.action_unstar;
                    MOCA_STATUS_CODE res = null;
                    int failCount = 0;
                    for (int i = 0; i < list.size(); ++i)
                    {
                        ChatHelper.ChatMessage selectedItem = list.get(i);
                        boolean isInStarred = selectedItem.isStarred;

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
                        String failText = "Unable to process. Try again later";
                        LanguageManager.getLocalized("W107",failText);
                        ToastHelper.showToastWithDuration(failText, contentType.ordinal());
                    }
                    break;

                case R.id.action_delete:

                    // When hasStarredMessages(false) holds, deletion goes through
                    // confirmDeleteStarred instead of the plain delete dialog.
                    if (hasStarredMessages(false))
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
                    pendingCaption = null;
                    String text1 = "" + Html.fromHtml(editMessage.text);
                    if(editMessage.isMine) {
                        switch (editMessage.type) {
                            case ReplyMessage:

                                ReplyMessage replyMsg = editMessage.reply;
                                if (replyMsg != null) {
                                    replyMessage = replyMsg;
                                    updateStatusView();
                                    text1 = editMessage.reply.body;
                                }
                                break;

                            case CopyQuote:

                                QuoteMessage qMsg = editMessage.quote;
                                if (qMsg != null) {
                                    messageMode = ChatHelper.MessageKind.CopyQuote;
                                    Spanned spannedText = Html.fromHtml(qMsg.rmsg);
                                    String preparedText = spannedText.toString().replaceAll("<br/>", "\r\n");
                                    text1 = preparedText;
                                    fillQuoteInfo(editMessage, preparedText);
                                    lastRefreshedTimestamp = QuoteMessage.formatQuote(messageInfo);
                                    resetToolbar();
                                }
                                break;


                            case ForwardMessage:

                                ForwardMessage fMsg = editMessage.forward;
                                if (fMsg != null) {
                                    text1 = fMsg.msg;
                                }
                                break;


                        }
                        messageInput.setText(text1);
                        messageInput.setSelection(text1.length());
                        messageInput.requestFocus();
                        pendingCaption = editMessage.id;
                    }
                    if(isSearching == true)
                    {
                        MainActivity.getInstance().collapseSearchView();
                    }

                    break;

                case R.id.action_ft_share:

                    ChatHelper.ChatMessage msgShare = list.get(0);
                    shareFile(msgShare.attachment.path);
                    break;

                default:
                    return true;
            }

            closeActionMode();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Positions are captured before cancelPendingClear, which empties the selection.
            selectedIndexes = messageAdapter.getSelectedPositions();
            messageAdapter.clearSelection();
            messageAdapter.cancelPendingClear();
            closeActionMode();
        }

    };

    private AlertDialog confirmDialog = null;

    private ArrayList<ChatHelper.ChatMessage> selectedMessages = new ArrayList<>();


    private String pendingText = "";

    // Sends a typing notification to the open chat while the signed-in user is active
    private final Runnable typingRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (currentChat != null && !currentChat.isBlocked && !currentChat.isDeleted)
            {
                if (!MainActivity.accountInfo.IsActive)
                {
                    return;
                }
                typingSent = true;
                if (!TextUtils.isEmpty(currentChat.groupId))
                {
                    Moca.instance().sendGroupIMTypingStatus(currentChat.groupId, true);
                }
                else if (!currentChat.isBlastGroup() && !currentChat.isSpecial)
                {
                    Moca.instance().sendIMTypingStatus(currentChat.mobileNo, true);
                }
            }
        }
    };

    private long lastTypingTime = System.currentTimeMillis();

    private boolean typingSent = false;

    private final Runnable statusTextRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            typingStatusText.setText(statusText);
        }
    };

    private int typingState = 0;

    private String statusText = "";

    private final List<String> statusItems = new ArrayList<>();

    private final Runnable delayedUpdateRunnable = () -> applyPendingListUpdate();

    private final int[] fontStyleIds = {R.id.cvfTvFontStyleBold, R.id.cvfTvFontStyleItalic,
            R.id.cvfTvFontStyleUnderline};

    private boolean fontBold = false;

    private boolean fontItalic = false;

    private boolean fontUnderline = false;

    private String pendingCaption = null;

    // Restores the chat's saved search text in the search view
    private final Runnable searchRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (searchView != null && !TextUtils.isEmpty(currentChat.searchName))
            {
                searchView.setQuery(currentChat.searchName, false);
                menuItem.expandActionView();
                isSearching = true;
                doSearch(true, currentChat.searchName, true);
            }
        }
    };

    private PopupMenu2 popupMenu = null;

    private final List<PopupMenu2.MenuItem2> popupEntries = new ArrayList<>();

    private AlertDialog optionsDialog = null;

    private boolean optionsShown = false;

    private AlertDialog infoDialog = null;

    private int selectedOption = -1;

    private String optionKey = "";

    private String optionValue = "";

    private int optionIndex = 0;

    private PopupMenu2 attachPopup = null;

    private final Handler handler = new Handler();

    private Dialog dialog = null;

    private RecordInfo recordInfo = null;

    private boolean isSearching = false;

    private boolean pendingRefresh = false;

    private String lastQuery = "";

    public ChatViewController()
    {
        contentType = ChatHelper.ScreenType.ChatView;
    }

    private void fillQuoteInfo(ChatHelper.ChatMessage message, String msg) {

        long sec = message.time / 1000;

        messageInfo = new QuoteMessage();
        messageInfo.qid = message.id;
        messageInfo.qmsg = message.quote.qmsg;

        if(message.isGroup == false) {
            messageInfo.gid = "";
            messageInfo.gname = "";
        }
        else {
            messageInfo.gid = message.groupId;
            messageInfo.gname = currentChat.displayName;
        }

        if(message.isMine==true)
        {
            messageInfo.uname = MainActivity.accountInfo.displayName;
            messageInfo.uid = MainActivity.accountInfo.mobileNo;
        }
        else {
            messageInfo.uname = message.senderName;
            messageInfo.uid = message.senderNumber;
        }

        messageInfo.time = sec;

        if( TextUtils.isEmpty(messageInfo.uid) == false && MainActivity.isOwnUser(messageInfo.uid) )
        {
            messageInfo.mediaType = "You";
        }
        else {
            messageInfo.mediaType = messageInfo.uname;
        }
    }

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
            ChatHelper.ChatMessage quotedMessage = AppController.getInstance().
                    findMessage(currentChat.id, currentChat.groupId, messageInfo.qid);
            if (quotedMessage != null) {
                if (quotedMessage.type == ChatHelper.MessageType.ShareLocation) {

                    LocationInfo mapInfo = quotedMessage.location;
                    if (mapInfo != null) {
                        String mapUrl = mapInfo.buildStaticMapUrl(
                                mapInfo.latitude,
                                mapInfo.longitude,
                                mapInfo.zoom
                        );
                        if (TextUtils.isEmpty(mapUrl)) {
                          return;
                        }

                        String mapThumbnail = FileUtils2.queueThumbnail(quotedMessage.id, mapUrl);

                        if (!TextUtils.isEmpty(mapThumbnail))
                        {
                            attachIcon.setColorFilter(null);
                            MainActivity.helper.displayPath(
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
                } else if (quotedMessage.type != ChatHelper.MessageType.ShareContact) {
                    attachIcon.setVisibility(View.GONE);
                } else {

                    ContactShare contact = quotedMessage.contactShare;
                    if (contact != null && !TextUtils.isEmpty(contact.number)) {
                        ChatHelper.Contact sharedContact = AppController.getInstance().findContact(quotedMessage.contactShare.number);
                        String picturePath = (sharedContact != null) ? sharedContact.picturePath : null;
                        if (!TextUtils.isEmpty(picturePath)) {
                            attachIcon.setColorFilter(null);
                            MainActivity.helper.displayPath(
                                    attachIcon,
                                    picturePath,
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
                            currentChat.avatarColor, 5, 0));
            attachTitle.setTextColor(currentChat.avatarColor);
        }
    }

    private boolean isScreenInteractive(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isInteractive();
    }

    private void refreshScrollButton() {
        int pos = getLastVisiblePosition();
        updateScrollButton(pos);


    }

    /**
     * Resets the typing label back to idle status text.
     */
    private final Runnable restoreTypingLabel = new Runnable() {
        @Override
        public void run() {
            typingStatusText.setText(idleStatusText);
        }
    };
    private int typingDots = 0;
    private String idleStatusText = "";
    private final List<String> selectedIds = new ArrayList<>();
    private AlertDialog alertDialog = null;
    private int editPosition = -1;
    private TextView newMessagesLabel;

    /**
     * Starts the attachment flow chosen by the user, asking for the needed permission first.
     */
    private void handleAttachmentChoice(AttachmentPopup.AttachmentType action) {
        String mimeType;
        int requestCode;

        switch (action) {
            case CameraViaIntent: {
                if(PermissionHelper.checkPermission(Permission.CAMERA, false)) {
                    if (AppController.getInstance().hasConnectedCall()) {
                        LanguageManager.getLocalized("", "Video call is active");
                        ToastHelper.showToastWithDuration("Video call is active", -1);
                    } else {
                        openCamera();
                    }
                } else {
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
                    if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.DocShare)) {
                        pickDocument();
                    } else {
                        AppUtils.showSubscriptionRequired();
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
        if (!TextUtils.isEmpty(text) && Emojicon.isRegisteredText(text)) {
            messageInput.setText("");
        }
    }

    private void clearReply() {
        // An empty quoteText means no reply is pending, and nothing is reset.
        if (quoteText.getText().length() > 0) {
            lastRefreshedTimestamp = "";
            quoteText.setText("");
            messageInfo = null;
            quoteLayout.setVisibility(View.GONE);
        }
    }

    private void resendFailedMessage() {
        messageAdapter.setSelected(currentChat.resendId, false, true, false);
        currentChat.resendId = "";
    }

    private void insertTextAtCursor(boolean shouldInsert, String insertedText) {

        if (!shouldInsert) {
            return;
        }

        messageMode = ChatHelper.MessageKind.None;

        String currentText = messageInput.getText().toString();

        if (!TextUtils.isEmpty(currentText)) {
            int caretPosition = messageInput.getSelectionStart();
            String leftPart = currentText.substring(0, caretPosition);
            String rightPart = currentText.substring(caretPosition);

            if (leftPart.length() != 0 && !leftPart.endsWith(" ")) {
                leftPart += " ";
            }

            if (rightPart.length() != 0 && !rightPart.startsWith(" ")) {
                rightPart = " " + rightPart;
            }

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
                default:
                    indicatorSuffix = "....";
                    typingDots = 0;
            }

            typingStatusText.setText(LanguageManager.formatString("V316", "%s is typing " + indicatorSuffix, displayValue));
            handler.postDelayed(restoreTypingLabel, 3000L);

        } else {
            typingStatusText.setText(idleStatusText);
            typingDots = 0;
        }
    }

    private void clearAttachmentPreview() {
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
        } else if (quoteLayout.getVisibility() == View.VISIBLE) {
            lastRefreshedTimestamp = "";
            quoteText.setText("");
            messageInfo = null;
            quoteLayout.setVisibility(View.GONE);
        }
    }

    private void shareFile(String filePath) {
        try {
            String resolvedMime = FileUtils2.getMimeType(filePath, true);

            if (TextUtils.isEmpty(resolvedMime)) {
                LanguageManager.getLocalized("W107", "Unable to process. Try again later");
                ToastHelper.showToastWithDuration("Unable to process. Try again later", contentType.ordinal());
                return;
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(resolvedMime);

            File file = new File(filePath);
            String authority = MainActivity.getInstance().getPackageName() + ".provider";
            Uri fileUri = FileProvider.getUriForFile(
                    MainActivity.getInstance(),
                    authority,
                    file);

            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

            LanguageManager.getLocalized("", "Share file using");
            startActivity(Intent.createChooser(shareIntent, "Share file using"));

        } catch (Exception e) {
            // The file could not be shared, so the user is told.
            ToastHelper.showToastWithDuration(LanguageManager.getLocalized("W107", "Unable to process. Try again later"), -1);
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
        if (ChatViewController.isChatActive()) {
            refreshListView("Runnable", false);
            isSending = false;
        }
    }

    private void onPauseHook() {
    }

    private void openGeoMap() {
        // isBlastChat is set for a blast chat (setConversation sets it): the map opens for the broadcast
        // contacts, else for the current chat.
        if(isBlastChat) {
            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.GeoMapView, broadcastContacts);
        } else {
            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.GeoMapView, currentChat);
        }
    }

    private void dismissAudioDialog() {
        if (audioDialog != null) {
            if (audioDialog.isShowing()) {
                if (AppController.getInstance().hasOngoingCall() && audioDialog.isRecording()) {
                    LanguageManager.getLocalized("", "Your audio recording has been stopped");
                    ToastHelper.showToastWithDuration("Your audio recording has been stopped", contentType.ordinal());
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
                for (ChatHelper.ChatMessage msg : messages) {
                    if (msg.deleted || msg.isHidden || msg.isNotice() || msg.isFileTransfer()) {
                        return false;
                    }
                }
                return true;

            case "forward":
                for (ChatHelper.ChatMessage msg : messages) {
                    if (!msg.deleted && !msg.isHidden && !msg.isNotice()) {
                        if (msg.isFileTransfer() && !msg.isDownloading() && FileUtils2.isReadableFile(msg.attachment.path)) {
                            continue;
                        } else if (!msg.isFileTransfer()) {
                            continue;
                        }
                    }
                    return false;
                }
                return true;

            case "edit":
                if (currentChat.isGroup && !CallHelper.hasMobileContact(currentChat.groupId)) {
                    return false;
                }
                if (messages.size() != 1) {
                    return false;
                }
                ChatHelper.ChatMessage editMsg = messages.get(0);
                if (editMsg.deleted || editMsg.isHidden || editMsg.isNotice() || editMsg.isRecalled ||
                        editMsg.type != ChatHelper.MessageType.Msg || TextUtils.isEmpty(editMsg.text) ||
                        !editMsg.isMine ||
                        MessageHelper.isScheduledMeetingText(editMsg.text) || editMsg.isForwarded) {
                    return false;
                }
                if (currentChat.isGroup && CallHelper.hasMobileContact(currentChat.groupId)) {
                    ChatHelper.GroupInfo group = AppController.getInstance().findGroup(currentChat.groupId);
                    if (group != null && group.isEnabled && !group.isDeleted) {
                        return true;
                    }
                    return false;
                }
                return true;

            case "reply":
                if (currentChat.isGroup && !CallHelper.hasMobileContact(currentChat.groupId)) {
                    return false;
                }
                if (messages.size() != 1) {
                    return false;
                }
                ChatHelper.ChatMessage replyMsg = messages.get(0);
                if (replyMsg.isFileTransfer()) {
                    return !replyMsg.deleted && !replyMsg.isHidden && !replyMsg.isRecalled && !replyMsg.isPrivate && !replyMsg.isDownloading();
                } else {
                    return !replyMsg.deleted && !replyMsg.isNotice() && !replyMsg.isHidden &&
                            !(replyMsg.isRecalled && replyMsg.quote != null) &&
                            !TextUtils.isEmpty(replyMsg.text);
                }

            case "star":
                if (!currentChat.isGroup) {
                    for (ChatHelper.ChatMessage msg : messages) {
                        if (!msg.deleted && !msg.isHidden && !msg.isNotice() &&
                                !msg.isRecalled && !(msg.isFileTransfer() && (msg.isDownloading() || !FileUtils2.isReadableFile(msg.attachment.path)))) {
                            if (!msg.isStarred) return true;
                        } else {
                            return false;
                        }
                    }
                    return false;
                } else {
                    if (!CallHelper.hasMobileContact(currentChat.groupId)) {
                        return false;
                    }
                    ChatHelper.GroupInfo g = AppController.getInstance().findGroup(currentChat.groupId);
                    if (g != null && g.isEnabled && !g.isDeleted) {
                        for (ChatHelper.ChatMessage msg : messages) {
                            if (!msg.deleted && !msg.isHidden && !msg.isNotice() &&
                                    !msg.isRecalled && !(msg.isFileTransfer() && (msg.isDownloading() || !FileUtils2.isReadableFile(msg.attachment.path)))) {
                                if (!msg.isStarred) return true;
                            } else {
                                return false;
                            }
                        }
                        return false;
                    }
                }
                // Group not active: same rule as unstar

            case "unstar":
                for (ChatHelper.ChatMessage msg : messages) {
                    if (!msg.isStarred) return false;
                }
                return true;

            case "info":
                if (messages.size() != 1) {
                    return false;
                }
                ChatHelper.ChatMessage infoMsg = messages.get(0);
                if (!infoMsg.isMine && infoMsg.isNotice()) return true;

                if (infoMsg.isMine && !infoMsg.deleted && !infoMsg.isHidden && !infoMsg.isRecalled) {
                    if (infoMsg.attachment != null && (infoMsg.isDownloading() || !FileUtils2.isReadableFile(infoMsg.attachment.path))) {
                        return false;
                    }
                    return true;
                }
                return false;

            case "delete":
                if (currentChat.groupDisabled) return false;
                if (currentChat.isGroup) {
                    ChatHelper.GroupInfo g = AppController.getInstance().findGroup(currentChat.groupId);
                    if (g != null && CallHelper.hasMobileContact(currentChat.groupId)) {
                        if (g.isEnabled && !g.isDeleted && messages.size() == 1) {
                            return messages.get(0).isMine;
                        } else {
                            return true;
                        }
                    }
                }
                return true;

            case "share":
                if (messages.size() != 1) return false;
                for (ChatHelper.ChatMessage msg : messages) {
                    if (msg.deleted || msg.isHidden || msg.isNotice() || msg.isRecalled ||
                            !msg.isFileTransfer() || msg.isDownloading() || !FileUtils2.isReadableFile(msg.attachment.path)) {
                        return false;
                    }
                }
                return true;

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
        if (messageAdapter.getItemCount() != 0) {
            messageAdapter.clearNewIds();
            messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
        }

        if (scrollToBottomLayout.getVisibility() == View.VISIBLE) {
            scrollToBottomLayout.setVisibility(View.GONE);
        }
    }

    private void stopVideoRecording() {
        if (cameraDialog != null) {
            if (cameraDialog.isDialogShowing()) {
                if (AppController.getInstance().hasOngoingCall() && cameraDialog.isRecording()) {
                    LanguageManager.getLocalized("", "Your video recording has been stopped");
                    ToastHelper.showToastWithDuration("Your video recording has been stopped", contentType.ordinal());
                }
                cameraDialog.dismissDialog();
            }
            cameraDialog = null;
        }
    }

    private void focusComposer(View target, boolean shouldFocus) {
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

        CallHelper.showUnblockDialog(MainActivity.getInstance(), null, message, "UNBLOCK", "CANCEL", currentChat.mobileNo);
    }

    private String buildShareText(ChatHelper.ChatMessage msg) {
        String rawText;

        if (msg.contactShare != null) {
            rawText = msg.contactShare.toHtml();
        } else if (msg.location != null) {
            rawText = msg.location.toHtmlAddress();
        } else if (msg.meeting != null) {
            rawText = msg.meeting.toMessage(true);
        } else if (msg.linkMessage != null) {
            rawText = msg.linkMessage.getText();
        } else if (msg.forward != null) {
            ForwardMessage fwd = msg.forward;
            if (fwd.type == ChatHelper.MessageType.ShareLocation || fwd.type == ChatHelper.MessageType.ShareContact) {
                rawText = msg.text;
            } else {
                rawText = fwd.msg;
            }
        } else if (MessageHelper.isScheduledMeetingText(msg.text)) {
            rawText = msg.rawText;
        } else if (msg.emoticon != null) {
            rawText = Html.fromHtml(msg.emoticon.getEmoji())
                    .toString()
                    .replaceAll("<br/>", "\r\n");
            return (msg.quote != null || msg.attachment != null) ? msg.rawText : rawText;
        } else {
            rawText = msg.text;
        }

        String formatted = Html.fromHtml(rawText).toString();
        return (msg.quote != null || msg.attachment != null) ? msg.rawText : formatted;
    }

    private AlertDialog deleteDialog = null;

    private ChatUiHelper scribblePad = null;
    private String pickerSource = "";

    private final int[] fontStyleViewIds = {
            R.id.cvfTvFontStyleBold,
            R.id.cvfTvFontStyleItalic,
            R.id.cvfTvFontStyleUnderline
    };

    private boolean boldOn = false;
    private boolean isItalicOn = false;
    private boolean isTyping = false;
    private String autoDeleteTextValue = "";
    private RecordInfo alertInfo = null;
    private final Runnable deferredFinishTask = () -> clearSelection();

    private void refreshTimeline() {
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        currentPage = 0;
        // Scans from the index findLastVisibleItemPosition() returns to the first item with a non-empty msgId. That id goes
        // into scrollTargetId, and currentPage counts the skipped items plus the span findLastVisibleItemPosition() - findFirstVisibleItemPosition().
        if (lastVisible >= 0) {
            int i = lastVisible;
            while (i < messageAdapter.getItemCount()) {
                ChatMessage aMessage = messageAdapter.getMessage(i);
                if (!TextUtils.isEmpty(aMessage.id)) {
                    scrollTargetId = aMessage.id;
                    currentPage += layoutManager.findLastVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition();
                    break;
                }
                i++;
                currentPage++;
            }
        }

        chatRoom.unreadCount++;
        long now = System.currentTimeMillis();
        long diff = now - lastRefreshTime;

        if ((chatRoom.unreadCount + 1) % 5 == 0 && diff > 2000) {
            sendPaginationRequest();
        } else {
            refreshListView("onRefreshed1", true);
        }

        processSelectedMessages();
    }

    private void setFontStylePanelVisible(boolean aVisible){
        fontStyleLayouts.setVisibility(aVisible ? View.VISIBLE : View.GONE);
        boldStyle = aVisible;
        if (aVisible) {
            int color = ThemeManager.isDark() ? MainActivity.getLastMsgTextColor()  : MainActivity.getTabColor(false);
            for (int i = 0; i< fontStyleViewIds.length; i++){
                TextView v = fontStyleLayouts.findViewById(fontStyleViewIds[i]);
                v.setTag(R.id.cvfTvFontStyleBold,""+i);
                v.setTextColor(color);
                v.setOnClickListener((view)-> onFontStyleClicked(view));
            }
        }else {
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
            deleteDialog = null;
        }
    }

    private boolean onEnterKeyPressed(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_ENTER) {
            sendButton.performClick();
            return true;
        }
        return false;
    }

    private void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),ThemeManager.isDark() ?android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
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

    private ArrayList<ChatMessage> clubFileTransfers(ArrayList<ChatMessage> messages) {
        if (isSearching)
            return messages;

        if (messages.size() == 1)
            return  messages;

        ArrayList<ChatMessage> result = new ArrayList<>();
        for (int i = 0; i < messages.size(); i++) {
            ChatMessage copy = messages.get(i);
            if (i==0){
                result.add(copy);
                continue;
            }
            ChatMessage prev = messages.get(i - 1);
            if (groupRecentMedia(copy, prev,result)) {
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

                    copy.id = lastItem.id + "-" + groupedMedia.get(0).id;
                    copy.isMine = lastItem.isMine;
                    copy.time = lastItem.time;
                    copy.senderNumber = lastItem.senderNumber;
                    copy.senderName = lastItem.senderName;
                    copy.isGroup = lastItem.isGroup;
                    copy.senderNumber = lastItem.senderNumber;
                    copy.text = lastItem.text;
                    copy.status = lastItem.status;
                    copy.allRead = allMessagesRead(groupedMedia);
                    for (int k = groupedMedia.size() - 1; k >= 0; k--) {
                        copy.messages.add(groupedMedia.remove(k));
                    }
                    copy.type = MessageType.ClubbedFt;
                    copy.refreshDeletedState();

                }else {
                    continue;
                }
            } else {

                Collections.reverse(groupedMedia);
                if (groupedMedia.size() >= 4) {
                    ChatMessage clubbed = new ChatMessage();
                    ChatMessage lastItem = groupedMedia.get(groupedMedia.size() - 1);
                    clubbed.id = lastItem.id + "-" + groupedMedia.get(0).id;
                    clubbed.isMine = lastItem.isMine;
                    clubbed.time = lastItem.time;
                    clubbed.senderNumber = lastItem.senderNumber;
                    clubbed.senderName = lastItem.senderName;
                    clubbed.isGroup = lastItem.isGroup;
                    clubbed.senderNumber = lastItem.senderNumber;
                    clubbed.text = lastItem.text;
                    clubbed.status = lastItem.status;
                    clubbed.allRead = allMessagesRead(groupedMedia);
                    for (int k = groupedMedia.size() - 1; k >= 0; k--) {
                        clubbed.messages.add(groupedMedia.remove(k));
                    }
                    clubbed.type = MessageType.ClubbedFt;
                    clubbed.refreshDeletedState();
                    result.add(clubbed);
                } else {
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
        String fileName = FileUtils2.getImagesDir() + "IMG-" + AppUtils.formatCustom("yyyyMMdd-HHmmssSSS", System.currentTimeMillis()) + ".jpg";
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File destination = new File(fileName);

        Uri photoUri = FileProvider.getUriForFile(MainActivity.getActiveActivity(), "com.pelvino.triton.provider", destination);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        PermissionHelper.pendingTarget = fileName;
        MainActivity.getActiveActivity().startActivityForResult(intent, 1099);
    }

    private void showAttachmentPicker(boolean show) {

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
        for (int i = 0; i < messages.size(); i++) {
            ChatMessage message = messages.get(i);
            if (!TextUtils.isEmpty(message.id)) {
                MOCA_STATUS_CODE status = Moca.instance().deleteMessageByImId(message.id);
                if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    failures++;
                }
            }
        }

        if (failures != 0) {
            LanguageManager.getLocalized("W107", "Unable to process. Try again later");
            ToastHelper.showToastWithDuration("Unable to process. Try again later", contentType.ordinal());
        }
    }

    private void handleSelectedFile(ArrayList selectedPaths, String path) {
        switch (pendingRequestCode) {
            case 1002: {
                MessageType type;
                switch (filePickerFilter) {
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
                formatMessageText(type, path);
                break;
            }

            case 1003: {
                if (filePickerFilter == FilePickerDialog.FileFilterType.FtImage) {
                    scribblePad.loadImage(path, pickerSource.equalsIgnoreCase("bggallery"));
                }
                break;
            }
        }
    }

    private void setOverlayVisible(boolean visible) {

        if (attachmentMenu == null) {
            attachmentMenu = new AudioPlayer();
            attachmentMenu.attach(overlayContainer);
            attachmentMenu.setListener((ok, text) -> insertTextAtCursor(ok, text));
            overlayContainer.setBackgroundColor(Color.WHITE);
            overlayContainer.setOnClickListener(null);
        }

        attachmentMenu.setVisible(visible);
        if (visible) {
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
            if (currentChat.isGroup && !message.isMine) {
                continue;
            }

            MOCA_STATUS_CODE status;
            if (message.isMine) {
                status = Moca.instance().recallIM(message.groupId, message.senderNumber, message.id);
            } else {
                status = Moca.instance().deleteMessageByImId(message.id);
            }
            if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                failures++;
            }
        }

        if (failures != 0) {
            LanguageManager.getLocalized("W107", "Unable to process. Try again later");
            ToastHelper.showToastWithDuration("Unable to process. Try again later", contentType.ordinal());
        }
    }

    public static ChatMessage buildMessage(Contact destination, String msgId, String aMessage, MessageType type, FileInfo fileInfo, HashMap<String, String> extras) {

        ChatMessage message = new ChatMessage();
        message.id = msgId;
        message.text = aMessage;
        message.rawText = aMessage;
        message.isGroup = destination.isGroup;
        message.groupId = destination.groupId;
        message.blocked = destination.isBlocked;

        if (type == MessageType.Msg) {
            if (MessageHelper.isImXml(aMessage)) {
                message.type = type;
            } else if ((message.location = LocationInfo.parseLocationMessage(aMessage)) != null) {
                message.type = MessageType.ShareLocation;
            } else if ((message.contactShare = ContactShare.parse(aMessage)) != null) {
                message.type = MessageType.ShareContact;
            } else if ((message.emoticon = Emojicon.fromText(aMessage)) != null) {
                message.type = MessageType.Emoticon;
            } else if ((message.reply = ReplyMessage.parse(aMessage)) != null) {
                message.type = MessageType.ReplyMessage;
            } else if ((message.linkMessage = LinkMessage.parse(aMessage)) != null) {
                message.type = MessageType.Url;
            }else {
                message.type = type;
            }

            if (message.type == MessageType.Msg && MessageHelper.isImXml(aMessage)) {
                if (message.imMessage == null) {
                    message.imMessage = ImMessage.parse(aMessage);
                }

                if (message.imMessage != null) {
                    if (message.imMessage.type == 0) {

                        if (message.imMessage.kind != MessageKind.None) {
                            message.applyParsedExtras();
                        } else {
                            message.text = message.imMessage.body;
                        }
                    }
                } else {
                    message.text = "This message not supported in this version";
                    message.isUnsupported = true;
                }
            }
        } else {
            message.type = type;
        }

        message.applyContact(destination);
        message.time = System.currentTimeMillis();
        message.status = MessageStatus.Sending;
        message.attachment = fileInfo;

        if (extras != null) {
            message.boldOn = extras.containsKey("mIsBoldOn");
            message.italicOn = extras.containsKey("mIsItalicOn");
            message.underlineOn = extras.containsKey("mIsUnderlineOn");
            message.ttl = extras.get("ttl");
        }

        if (type == MessageType.DocShare) {
            message.docShare = new ChatHelper.DocShareInfo(msgId, destination.groupId, MainActivity.accountInfo.getLoginId());
        }
        message.refreshDeletedState();
        if (message.isGroup) {
            message.senderNumber = MainActivity.accountInfo.mobileNo;
            message.senderName = MainActivity.accountInfo.displayName;
            message.quoteMode = MainActivity.accountInfo.quoteMode;
        }
        return message;
    }

    private void showScribblePad(boolean show) {
        if (scribblePad == null) {
            scribblePad = new ChatUiHelper();
            scribblePad.init(getActivity(), scribbleContainer, false, null);
            scribblePad.setListener(new ChatUiHelper.ScribbleListener() {
                @Override
                public void onHideRequested() {
                    setPanelVisible(true);
                }

                @Override
                public void onSendRequested(boolean ok, String bmpPath) {
                    if (ok) {
                        hideJumpToBottom("scribbleSent");
                        String text = formatMessageText(MessageType.FtImage, bmpPath);
                        scribblePad.onPathSet(text);
                        if (isBlastChat) {
                            MainActivity.getInstance().navigateBack(TAG + "=>onScribblePadSend");
                        }
                    }
                }

                @Override
                public void onButtonTapped(String galleryName) {
                    pickerSource = galleryName;
                    if (pickerSource.equalsIgnoreCase("bggallery") || pickerSource.equalsIgnoreCase("gallery")) {
                        pendingRequestCode = 1003;
                        filePickerFilter = FilePickerDialog.FileFilterType.FtImage;
                        toggleCallSession(true);
                    }
                }
            });
            scribbleContainer.setBackgroundColor(Color.BLACK);
            scribbleContainer.setOnClickListener(null);
        }

        scribblePad.setFullscreen(show);
        if (show) {
            pendingCaption = null;
        }

        if (boldStyle) {
            setFontStylePanelVisible(false);
        }

        setPanelVisible(!show);
    }

    private void onLocationShared(LocationInfo info) {
        messageMode = MessageKind.LocationShare;
        String xml = info.toXml();
        sendMessage(xml);
        messageInput.setText("");
        isSending = true;
    }

    private String formatMessageLine(ChatMessage message) {
        return "[" + AppUtils.formatDateTime(message.time) + "]" + " " + (message.isMine ? MainActivity.accountInfo.displayName : message.senderName) + ": " + buildShareText(message);
    }

    private void updateScrollButton(int index) {
        if (index > 0 && index < messageAdapter.getItemCount() - 5) {
            scrollToBottomLayout.setVisibility(View.VISIBLE);
        } else {
            scrollToBottomLayout.setVisibility(View.GONE);
            resetUnreadCount();
        }
    }

    private String getEmoticonText(Emojicon emoticon) {
        UserSettings appSettings = SettingsManager.getInstance().getPrefs();
        if (appSettings == null)
            return null;
        String text;
        if (appSettings.chat.emoticonsType == true) {
            messageMode = MessageKind.Emoticon;
            text = emoticon.toEncodedText();
        } else {
            messageMode = MessageKind.None;
            text = emoticon.getEmoji();
        }
        return text;
    }

    private void loadMessages(boolean fromRefresh) {
        messages.clear();

        AppController cm = AppController.getInstance();

        String key = cm.resolveChatKey(currentChat.mobileNo, currentChat.groupId);
        this.chatRoom = AppController.getInstance().findChat(key);
        if (this.chatRoom == null || this.chatRoom.messageHistory.size() == 0) {
            dateHeader.setVisibility(View.GONE);
            return;
        }

        if (!currentChat.isBlocked && isSearching) {
            for (int i = 0; i < this.chatRoom.messages.size(); i++) {
                ChatMessage message = this.chatRoom.messages.get(i);
                if (matchesSearch(message)) {
                    messages.add(message);
                }
            }
        } else {

            ChatMessage message = ChatMessage.createDateHeader(this.chatRoom.messageHistory.get(0).time);
            messages.add(message);
            this.chatRoom.refreshMessages();
            ChatHelper.sortMessages(this.chatRoom.messageHistory);
            messages.addAll(this.chatRoom.messageHistory);
        }

        if (!TextUtils.isEmpty(currentChat.pendingReplyId)) {
            if (currentChat.pendingReplyId.startsWith("replyftid::") && currentChat.pendingReplyId.contains("::")) {
                String input[] = currentChat.pendingReplyId.split("::");
                if (!TextUtils.isEmpty(input[1])) {
                    for (ChatMessage msg : messages) {
                        if (msg.id.equals(input[1])) {
                            this.message = msg;
                            updateMessageViews();
                            break;
                        }
                    }
                }
            }
            currentChat.pendingReplyId = null;
        }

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

            CallHelper.resendFailedMessages(currentChat.groupId, currentChat.mobileNo);

            for (int i = 0; i < messages.size(); i++) {
                ChatMessage msg = messages.get(i);
                if (msg.isUnread() || msg.pendingRead) {
                    readList.add(msg.id);
                }

                if (msg.needsReceipt() && !msg.isMine && !msg.isReceiptSent()) {
                    selectedIds.add(msg.id);
                }
            }

            if (readList.size() > 0) {
                if (currentChat.isGroup) {
                    String groupId = AppController.toGroupKey(currentChat.groupId);
                    AppController.getInstance().updateChatMessageStatus(AppController.ChatUpdateType.Read, groupId, readList, false);
                } else {
                    AppController.getInstance().updateChatMessageStatus(AppController.ChatUpdateType.Read, currentChat.mobileNo, readList, false);
                }
                readList.clear();
            }

            handler.postDelayed(() -> markChatRead(), 250);
            if (selectedIds.size() != 0) {
                handler.removeCallbacks(deferredFinishTask);
                handler.postDelayed(deferredFinishTask, 1500);
            }
        }

        // Cached link previews keyed by message id, tagged with the chat they belong to
        HashMap<String, NavEntry<String, String>> map = AppPrefs.getUrlCache();
        if (map != null && map.size() != 0) {
            for (Map.Entry<String, NavEntry<String, String>> entry : map.entrySet()) {
                NavEntry<String, String> value = entry.getValue();
                if ((value.first).equals(key)) {
                    String msgId = entry.getKey();
                    String text = value.second;
                    for (int i = messages.size() - 1; i >= 0; i--) {
                        ChatMessage msg = messages.get(i);
                        if (msgId.equals(msg.id)) {
                            if (msg.type == MessageType.Url) {
                                if (msg.linkMessage == null) {
                                    msg.linkMessage = LinkMessage.parseOptional(true, msg.text);
                                }

                                if (msg.linkMessage != null) {
                                    msg.linkMessage.summary = text;
                                }
                            } else if (msg.linkMessage != null) {
                                msg.linkMessage.summary = text;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    private int autoDeleteOption = 0;


    private void setPanelVisible(boolean status)
    {
        if (attachmentMenu != null)
        {
            attachmentMenu.setVisible(false);
        }
        if (status)
        {
            bottomPanel2.setVisibility(View.VISIBLE);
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
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        ComponentActivity activity = MainActivity.getInstance();
        LanguageManager.getLocalized("", "Select file");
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
        String idocvsp = "IDOCVSP_" + chatRoom.key;
        AppPrefs.removePref(idocvsp);
    }

    private void startAudioRecording()
    {
        dismissAudioDialog();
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
                            if (!cancelled)
                            {
                                sendFile(ChatHelper.MessageType.FtAudio, path, isBlastChat);
                            }
                        }
                    });
            audioDialog.initialize();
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
        LanguageManager.getLocalized("", "Select file");
        activity.startActivityForResult(Intent.createChooser(intent, "Select file"), 1100);
    }

    private void updateMessageViews()
    {
        if (message != null && message.attachment != null)
        {
            attachPreviewLayout.setVisibility(View.VISIBLE);
            avatarImage.setVisibility(View.VISIBLE);

            attachIcon.setVisibility(View.VISIBLE);

            if (message.isMine && message.isMine)
                message.senderName = MainActivity.accountInfo.displayName;

            attachTitle.setVisibility(View.VISIBLE);

            String name = !TextUtils.isEmpty(message.senderNumber) && MainActivity.isOwnUser(message.senderNumber) ? "You" : message.senderName;
            attachTitle.setText(name);

            if (message.attachment != null)
                attachSubtitle.setText(message.attachment.formattedSize);
            else if (message.location != null)
                attachSubtitle.setText("Location");
            else if (message.contactShare != null)
                attachSubtitle.setText("Contact");

            attachSizeLabel.setText(AppUtils.formatDateTimeFromSeconds(message.time / 1000L));

            if (message.type == ChatHelper.MessageType.FtImage || message.type == ChatHelper.MessageType.FtVideo)
            {
                MainActivity.helper.displayPath(attachIcon, message.attachment.path, R.drawable.filepicker_image_icon, false);

            }
            else if (message.type == ChatHelper.MessageType.ShareLocation)
            {
                LocationInfo info = message.location;
                String url = info.buildStaticMapUrl(info.latitude, info.longitude, info.zoom);
                if (TextUtils.isEmpty(url))
                    return;
                url = FileUtils2.queueThumbnail(message.id, url);
                MainActivity.helper.displayPath(attachIcon, url, R.drawable.ic_location, false);
            }
            else if (message.type == ChatHelper.MessageType.FtAudio)
            {
                if (FileUtils2.isReadableFile(message.attachment.path))
                {
                    MainActivity.helper.displayPath(attachIcon, message.attachment.path, R.drawable.filepicker_audio_icon, false);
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
                anchorView.setBackground(ImageUtils.createCornerRadiiDrawable(currentChat.avatarColor, 5, 0));
                attachTitle.setTextColor(currentChat.avatarColor);
            }
            closeActionMode();
            showScribblePad(false);
        }
    }

    private void markChatRead()
    {
        if (!hasMarkedRead)
        {
            hasMarkedRead = true;
            if(currentChat.isGroup)
            {
                Moca.instance().markGroupIMsAsRead(currentChat.groupId);
            }
            else
            {
                Moca.instance().markIMsAsRead(currentChat.mobileNo);
            }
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

        ChatHelper.MessageType type = ChatHelper.MessageType.fromLabel(replyMessage.fileType);

        attachIcon.setVisibility(View.GONE);

        if (replyMessage.type == ReplyMessage.ReplyType.MyStatus)
        {
            messageMode = ChatHelper.MessageKind.Unknown;
            String name = replyMessage.ownerName + " - Status";
            attachTitle.setText(name);

            attachSizeLabel.setVisibility(View.GONE);
            attachSubtitle.setText(replyMessage.fileType);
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
            messageMode = ChatHelper.MessageKind.Reply;
            String name = replyMessage.ownerName;
            attachTitle.setText(name);


            attachSizeLabel.setVisibility(View.VISIBLE);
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
                MainActivity.helper.displayPath(attachIcon, replyMessage.filePath, R.drawable.filepicker_image_icon, true);

            }
            else if (type == ChatHelper.MessageType.FtVideo)
            {
                MainActivity.helper.displayPath(attachIcon, replyMessage.filePath, R.drawable.filepicker_video_icon, true);
            }
            else if (type == ChatHelper.MessageType.FtAudio)
            {
                if (FileUtils2.isReadableFile(replyMessage.filePath))
                {
                    MainActivity.helper.displayPath(attachIcon, replyMessage.filePath, R.drawable.filepicker_audio_icon, true);
                }
                else
                {
                    attachIcon.setImageResource(R.drawable.filepicker_audio_icon);
                }
            }
            else
            {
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
            anchorView.setBackground(ImageUtils.createCornerRadiiDrawable(currentChat.avatarColor, 5, 0));
            attachTitle.setTextColor(currentChat.avatarColor);
        }
        closeActionMode();
        showScribblePad(false);
    }


    private void startCameraCapture()
    {
        if (!(PermissionHelper.checkPermission(Permission.RECORD_AUDIO, false)
                && PermissionHelper.checkPermission(Permission.CAMERA, false)))
        {
            PermissionHelper.requestPermissions(2002, Permission.CAMERA, Permission.RECORD_AUDIO);
            return;
        }


        final FragmentManager fragmentManager = MainActivity.getInstance().getSupportFragmentManager();
        cameraDialog = new VideoRecorderDialog();


        cameraDialog.setRecordListener(activity, new VideoRecorderDialog.RecordListener() {
            @Override
            public void onRecordingFinished(boolean hasError, boolean mFlagVideo, String fileName) {
                boolean isVideo = mFlagVideo;
                if (hasError == false) {
                    String imageName = "";
                    if (isVideo) {
                        imageName = FileUtils2.getSentVideosDir() + "VID-" + AppUtils.formatCustom("yyyyMMdd-HHmmssSSS", System.currentTimeMillis());
                    } else {
                        imageName = FileUtils2.getSentImagesDir() + "IMG-" + AppUtils.formatCustom("yyyyMMdd-HHmmssSSS", System.currentTimeMillis());
                    }
                    String ext = FileUtils2.getFileExtension(FileUtils2.getFileName(fileName));
                    if (TextUtils.isEmpty(ext)) {
                        if (isVideo)
                            ext = "mp4";
                        else
                            ext = "jpg";
                    }
                    imageName += "." + ext;
                    FileUtils2.copyFile(fileName, imageName);
                    if (isVideo)
                        sendFile(ChatHelper.MessageType.FtVideo, imageName, isBlastChat);
                    else
                        sendFile(ChatHelper.MessageType.FtImage, imageName, isBlastChat);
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
        cameraDialog.show(fragmentManager, "mFlagVideo");

    }



    private void openMediaViewer(ChatHelper.ChatMessage message)
    {
        if (null == currentChat) return;

        ChatHelper.Conversation chat = chatRoom;

        if (null == chat
                || 0 == chat.messages.size())
            return;

        ChatHelper.ShareItem set = new ChatHelper.ShareItem();
        set.kind = ChatHelper.MediaType.Image;

        for (ChatHelper.ChatMessage msg : chatRoom.messages)
        {
            if (msg.type == ChatHelper.MessageType.FtImage && null != msg.attachment)
            {
                if (FileUtils2.isReadableFile(msg.attachment.path))
                {
                    if (null == set.entries)
                    {
                        set.entries = new ArrayList<>();
                    }

                    ChatHelper.MediaItem entry = new ChatHelper.MediaItem();

                    entry.id = msg.id;
                    entry.kind = ChatHelper.MediaType.Image;
                    entry.path = msg.attachment.path;
                    entry.path = msg.attachment.path;
                    entry.time = msg.time;
                    entry.sender = msg.senderName;
                    entry.extra = msg.extra;

                    if (entry.path.equals(message.attachment.path))
                    {
                        set.startIndex = set.entries.size();
                    }

                    set.entries.add(entry);
                }
            }
        }

        if (null == set.entries || 0 == set.entries.size()) return;

        MainActivity.getInstance().showScreen(ChatHelper.ScreenType.MediaViewer, set);
    }


    private void loadMessageText(ChatHelper.ChatMessage message)
    {
        String text;

        if (null != message.contactShare)
        {
            text = Html.fromHtml(message.contactShare.toHtml()).toString();
        }
        else if (null != message.location)
        {
            text = Html.fromHtml(message.location.toHtmlAddress()).toString();
        }
        else if (null != message.meeting)
        {
            text = Html.fromHtml(message.meeting.toMessage(false)).toString();
        }
        else if (null != message.linkMessage)
        {
            text = Html.fromHtml(message.linkMessage.getText()).toString();
        }
        else if (MessageHelper.isScheduledMeetingText(message.text))
        {
            text = Html.fromHtml(message.text).toString();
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
            else if (null != message.emoticon)
            {
                html = message.emoticon.getEmoji();
            }
            else
            {
                html = message.text;
            }

            text = Html.fromHtml(html).toString();
            text = text.replaceAll("<br/>", "\r\n");
        }


        long seconds = message.time / 1000;
        messageInfo = new QuoteMessage();
        messageInfo.qid = message.id;
        messageInfo.qmsg = text;

        if (TextUtils.isEmpty(messageInfo.qmsg) && message.type == ChatHelper.MessageType.ShareLocation)
            messageInfo.qmsg = "Location Share";

        // Group id and name are filled only for group messages. Other messages get empty
        // strings, not null.
        if (message.isGroup)
        {
            messageInfo.gid = message.groupId;
            messageInfo.gname = currentChat.displayName;
        }
        else
        {
            messageInfo.gid = "";
            messageInfo.gname = "";
        }

        if (message.isMine)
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
        lastRefreshedTimestamp = QuoteMessage.formatQuote(messageInfo);

        resetToolbar();
        showScribblePad(false);
        closeActionMode();
    }


    public static String getChatNames()
    {
        StringBuilder builder = new StringBuilder();
        if (broadcastContacts.size() > 0)
        {
            for (int i = 0 ; i < broadcastContacts.size() ; i++)
            {
                ChatHelper.Contact thread = broadcastContacts.get(i);

                if (thread.isGroup)
                    builder.append(thread.groupId);
                else
                    builder.append(thread.mobileNo);
                if (i != broadcastContacts.size()-1)
                    builder.append(",");
            }
        }
        return builder.toString();
    }


    private void onAutoDeleteSelected(boolean fileTransfer, final DialogInterface dialogInterface, int index)
    {
        if (autoDeleteOption != 0)
        {
            // -1 stands for "off" and is stored as 0
            if (autoDeleteOption == -1)
                autoDeleteOption = 0;
            setAutoDeleteValue(autoDeleteOption, fileTransfer);

            if (fileTransfer)
            {
                AppPrefs.putGlobalString("SAUTODELFT" + (currentChat.isGroup ? currentChat.groupId : currentChat.mobileNo), autoDeleteOption + "");
            }
            else
            {
                AppPrefs.putGlobalString("SAUTODELIM" + (currentChat.isGroup ? currentChat.groupId : currentChat.mobileNo), autoDeleteOption + "");
            }
        }
        dialogInterface.dismiss();
    }
    private String pdfMessageId;
    private String autoDeleteMediaValue = "";
    private View blockPanel;
    private boolean isUnderlineOn = false;

    private void resendMessage(ChatHelper.ChatMessage message) {
        StringBuffer buffer = new StringBuffer();
        if (message.type == ChatHelper.MessageType.Msg) {
            // text message
            if (Moca.instance().resendIm(message.id, buffer) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                sendChatMessage(buffer.toString(), message.text, ChatHelper.MessageType.Msg, null);
            } else {
                LanguageManager.getLocalized("W116", "Unable to send. Try again later..");
                ToastHelper.showToastWithDuration("Unable to send. Try again later..", contentType.ordinal());
            }
        } else {
            if (message.attachment != null) {
                if (FileUtils2.isReadableFile(message.attachment.path)) {
                    if (Moca.instance().resendFile(message.id, buffer) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        ChatHelper.FileInfo attachment = new ChatHelper.FileInfo(true, message.attachment.path);
                        sendChatMessage(buffer.toString(), message.attachment.path, message.type, attachment);
                    } else {
                        LanguageManager.getLocalized("W116", "Unable to send. Try again later..");
                        ToastHelper.showToastWithDuration("Unable to send. Try again later..", contentType.ordinal());
                    }
                } else if (message.type == ChatHelper.MessageType.DocShare) {
                    if (Moca.instance().downloadFile(message.id) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        LanguageManager.getLocalized("", "Unable to download. Try again later.");
                        ToastHelper.showToastWithDuration("Unable to download. Try again later.", contentType.ordinal());
                    }
                } else {
                    LanguageManager.getLocalized("W116", "Unable to send. Try again later..");
                    ToastHelper.showToastWithDuration("Unable to send. Try again later..", contentType.ordinal());
                }
            } else {
                LanguageManager.getLocalized("W116", "Unable to send. Try again later..");
                ToastHelper.showToastWithDuration("Unable to send. Try again later..", contentType.ordinal());
            }
        }
    }

    private boolean groupRecentMedia(ChatHelper.ChatMessage lastMessage, ChatHelper.ChatMessage item, ArrayList<ChatHelper.ChatMessage> items) {
        if (lastMessage.deleted || lastMessage.isStarred || lastMessage.isForwarded || item.deleted || item.isStarred || item.isForwarded) {
            return false;
        }

        if (lastMessage.isMine != item.isMine) {
            return false;
        }

        if (lastMessage.type == ChatHelper.MessageType.FtImage || lastMessage.type == ChatHelper.MessageType.FtVideo) {
            if (item.type == ChatHelper.MessageType.FtImage || item.type == ChatHelper.MessageType.FtVideo) {

                long recordedAt = 0;
                if (groupedMedia.size() == 0) {
                    recordedAt = item.time;
                } else {
                    recordedAt = groupedMedia.get(0).time;
                }

                // mark media received in the first minute as one group
                if (lastMessage.time < recordedAt + 60000) {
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
        } else if (!TextUtils.isEmpty(autoDeleteTextValue)) {
            draftParams.put("ttl", autoDeleteTextValue);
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
            this.bottomSheet.setDragLocked(this.inSearch);
            this.bottomSheet.restorePosition(this.inSearch, this.footerContainer);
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
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        if (firstVisiblePosition != RecyclerView.NO_POSITION) {
            ChatHelper.ChatMessage firstVisibleMessage = messageAdapter.getMessage(firstVisiblePosition);
            firstVisibleMessageId = firstVisibleMessage.id;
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
                    saveViewState(messageId);
                    break;

                case "manage group":
                    editPosition = 1001;
                    GroupActions.showManageDialog(getActivity(), true, false, currentChat.groupId);
                    break;

                case "block":
                    MuteActions.showMuteDialog(MainActivity.getInstance(), null, currentChat.isBlocked ? 2 : 3, currentChat.blockType, currentChat.mobileNo);
                    break;

                case "clear chat":
                    if (messages.isEmpty()) {
                        return;
                    }
                    if (chatRoom.clearedMessages.size() > 0) {
                        chatRoom.clearedMessages.clear();
                    }
                    showClearChatDialog(hasStarredMessages(true));
                    break;

                case "add shortcut":
                    ArrayList<ChatHelper.Contact> contacts = new ArrayList<>();
                    contacts.add(currentChat);
                    String shortCutId = currentChat.isGroup ? currentChat.groupId : currentChat.mobileNo;
                    AppPrefs.saveContactShortcut(MainActivity.getInstance(), 0, shortCutId, contacts);

                    Intent shortcutIntent = new Intent(getActivity(), WidgetDialogActivity.class);
                    shortcutIntent.setAction(Intent.ACTION_MAIN);
                    shortcutIntent.putExtra("CONTACT_ID", shortCutId);
                    shortcutIntent.putExtra("IS_GROUP", currentChat.isGroup);

                    Intent intent = new Intent();
                    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, currentChat.displayName);
                    Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(getActivity(), R.drawable.no_buddy_icon);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                    intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                    intent.putExtra("duplicate", false);
                    getActivity().sendBroadcast(intent);

                    break;

                case "call":
                    startMedia(false);
                    break;

                case "video call":
                    startMedia(true);
                    break;

                case "whiteboard":
                    if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.Whiteboard)) {
                        if (currentChat.isBlocked) {
                            showUnblockPrompt();
                            return;
                        }

                        if (TextUtils.isEmpty(currentChat.groupId)) {
                            currentChat.groupId = null;
                        }
                        if (TextUtils.isEmpty(currentChat.mobileNo)) {
                            currentChat.mobileNo = null;
                        }
                        String sid = WhiteboardFragment.startWbSession(currentChat.mobileNo, currentChat.groupId);
                        if (sid != null) {
                            if (currentChat.isFromAddressBook) {
                                ChatHelper.CallInfo logCall = AppController.getInstance().findCall(currentChat.groupId, currentChat.groupId);
                                if (!logCall.features.contains("wb")) {
                                    logCall.features.add("wb");
                                }
                            }

                            ChatHelper.WhiteboardItem wbSession = WhiteboardFragment.findWbSession(sid);
                            if (wbSession == null) {
                                ChatHelper.CallInfo call = AppController.getInstance().createCallSession(currentChat.mobileNo, currentChat.displayName, false);
                                call.callId = sid;
                                call.contentId = sid;
                                call.groupId = currentChat.groupId;
                                call.displayName = currentChat.displayName;
                                call.isConference = currentChat.isGroup;
                                call.callType = ChatHelper.CallType.WB;
                                if (currentChat.isFromAddressBook) {
                                    AppController.getInstance().addCall(call);
                                }

                                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Whiteboard, currentChat);
                            } else {
                                // mark as read
                                WhiteboardFragment.unreadWbIds.remove(wbSession.sessionId);
                                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Whiteboard, wbSession);

                                MainActivity.getInstance().showWhiteboardDialog(WhiteboardFragment.unreadWbIds.size(), true);
                            }
                        } else {
                            LanguageManager.getLocalized("W107", "Unable to process. Try again later");
                            ToastHelper.showToastWithDuration("Unable to process. Try again later", contentType.ordinal());
                            return;
                        }
                    } else {
                        AppUtils.showSubscriptionRequired();
                    }
                    break;

                case "auto delete file":
                    showAutoDeleteDialog(true, true);
                    break;

                case "auto delete message":
                    showAutoDeleteDialog(true, false);
                    break;

                case "show on map":
                    if (currentChat.isBlocked) {
                        showUnblockPrompt();
                        return;
                    }

                    if (CallManager.findPin(currentChat.mobileNo) != null) {
                        MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ContactMap, currentChat);
                    } else {
                        LanguageManager.getLocalized("W70", "Contact location is not available.");
                        ToastHelper.showToastWithDuration("Contact location is not available.", contentType.ordinal());
                    }

                    break;

                case "share location":
                    if (currentChat.isBlocked) {
                        showUnblockPrompt();
                        return;
                    }

                    openGeoMap();
                    break;

                case "share contact":
                    if (isBlastChat) {
                        List<String> contactNumbers = new ArrayList<>();
                        for (ChatHelper.Contact contact : broadcastContacts) {
                            contactNumbers.add(contact.mobileNo);
                        }
                        String value = TextUtils.join(",", contactNumbers);
                        ContactsPickerFragment.openPicker(ContactsPickerFragment.PickerType.ShareContact, null, "", ContactsPickerFragment.PickerType.BlastMessage + "", value);
                    } else {
                        if (currentChat.isBlocked) {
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

        showOverflowMenu(false);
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
            lastVisiblePosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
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
        fontStyleText.getLayoutParams();
        int textColor = 0;
        if (ThemeManager.isDark()) {
            textColor = MainActivity.getDisplayNameColor();
        } else {
            textColor = MainActivity.getThemeColorForMode(false);
        }

        if (boldOn || isItalicOn || isUnderlineOn) {

            if (boldOn) fontStyleText.setText(" B ");

            if (isItalicOn) fontStyleText.setText(" I ");

            if (isUnderlineOn) fontStyleText.setText(" U ");

            fontStyleLayout.setBackgroundColor(MainActivity.getThemeColorForMode(false));
            fontStyleText.setTextColor(MainActivity.getThemeColorForMode(true));
            fontStyleText.setBackgroundColor(textColor);

        } else {
            fontStyleText.setText(" I ");

            SpannableString text = new SpannableString(fontStyleText.getText().toString());
            text.setSpan(new UnderlineSpan(), 0, text.length(), 0);
            text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, text.length(), 0);
            text.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, text.length(), 0);
            fontStyleText.setText(text);

            fontStyleText.setBackgroundColor(MainActivity.getAccentColor());
            fontStyleText.setTextColor(textColor);
            fontStyleLayout.setBackgroundColor(MainActivity.getAccentColor());
        }

    }

    private String getSavedViewState() {
        if (this.chatRoom == null) {
            return null;
        }
        return AppPrefs.getGlobalString("IDOCVSP_" + chatRoom.key, "");
    }

    private void onDeleteConfirmed(CheckBox checkBox, DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        ChatHelper.isDebugMode = checkBox.isChecked();
        MOCA_STATUS_CODE result = currentChat.isGroup ? Moca.instance().deleteMessageByGroupId(currentChat.groupId, true) : Moca.instance().deleteMessageByContactNo(currentChat.mobileNo, true);

        if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            scrollToBottomLayout.setVisibility(View.GONE);
            clearedLabel.setVisibility(View.GONE);
        } else {
            LanguageManager.getLocalized("W107", "Unable to process. Try again later");
            ToastHelper.showToastWithDuration("Unable to process. Try again later", contentType.ordinal());
        }
    }

    private void markAllAsRead(ChatHelper.Conversation contact) {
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
        List<String> messageIds = messageAdapter.getSelectedIds();

        ArrayList<ChatHelper.ChatMessage> clubbedFiles = new ArrayList<>();
        for (String messageId : messageIds) {
            for (ChatHelper.ChatMessage item : messages) {
                if (item.id.equals(messageId)) {
                    if (item.type == ChatHelper.MessageType.ClubbedFt) {
                        clubbedFiles.addAll(item.messages);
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
        String subject = currentChat.isGroup ? currentChat.groupId : currentChat.mobileNo;

        String savedMessageId = getSavedViewState();
        if (!TextUtils.isEmpty(savedMessageId)) {
            String requestId = "ui4_" + System.currentTimeMillis();
            MOCA_STATUS_CODE result = Moca.instance().requestPaginationData(requestId, -1, -1, type, subject);
            if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                pendingPageRequestId = requestId;
                chatRoom.pendingPages++;
            }

        } else {
            loadLatestMessages();
        }
    }

    public static ChatViewController getInstance() {
        return instance;
    }

    private void onSelectAllConfirmed(CheckBox checkBox, DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        ChatHelper.isDebugMode = checkBox.isChecked();

        for (ChatHelper.ChatMessage item : messages) {
            if (!item.isMarked) {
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
            if (!message.isMine) {
                if (message.isChatMessage()) {
                    lastMessageTime = message.time;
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

        typingStatusText.setText(idleStatusText);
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

                        for (int j = 0; j < item.messages.size(); j++) {
                            ChatHelper.ChatMessage message = item.messages.get(j);
                            if (message.id.equals(currentChat.pendingMessageId)) {
                                searchMessage = item;
                                break;
                            }
                        }
                    } else if (item.id.equals(currentChat.pendingMessageId)) {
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
                        refreshScrollButton();
                    }, 50);

                    this.messageList.scrollToPosition(lastPosition);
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
            scrollTargetId = messageId;
            saveViewState("");
        }

        if (!TextUtils.isEmpty(scrollTargetId)) {
            for (int i = 0; i < messageAdapter.getItemCount(); i++) {
                ChatHelper.ChatMessage item = messageAdapter.getMessage(i);
                if (item.id.equals(scrollTargetId)) {
                    anchorOffset = i;
                    break;
                }
            }

            scrollTargetId = "";
            if (anchorOffset >= 0 && anchorOffset < messageAdapter.getItemCount()) {
                this.messageList.scrollToPosition(anchorOffset);
                scrolled = true;
                anchorOffset = 0;
            }
        }

        return scrolled;
    }
    private boolean pendingSelection = false;

    private int pendingSeekPosition = 0;
    private int unseenCount;

    private String pendingStickerId;
    private ReplyMessage replyInfo;
    private ImageView floatingPreviewClose;
    private ImageView attachIcon2;
    private RadioButton firstOptionButton;
    private RadioButton secondOptionButton;
    private ImageView micButton2;
    private RadioButton thirdOptionButton;
    private ImageView fileButton2;
    private RadioButton fourthOptionButton;


    private void sendMessage(String message, String displayMessage, ChatHelper.MessageType type, ChatHelper.FileInfo attachment, boolean isEdit, int fromExtend) {
        if (TextUtils.isEmpty(message)) {
            LanguageManager.getLocalized("W118", "Unable to send message now. Try again later");
            ToastHelper.showToastWithDuration("Unable to send message now. Try again later", contentType.ordinal());
            return;
        }

        pendingCaption = null;

        if (isEdit) {
            messageInput.setText("");
            ChatHelper.ChatMessage msg = AppController.getInstance().findMessage(currentChat.mobileNo, currentChat.groupId, message);
            if (msg == null) return;

            msg.isEdited = true;
            msg.text = displayMessage;
            msg.rawText = displayMessage;

            if (fromExtend == 0) {
                quoteText.setText("");
                quoteLayout.setVisibility(View.GONE);
                msg.quote = QuoteMessage.parse(displayMessage);
            } else if (fromExtend == 2) {
                msg.reply = ReplyMessage.parse(displayMessage);
            }

            for (int i = 0; i < messages.size(); i++) {
                if (message.equals(messages.get(i).id)) {
                    messages.set(i, msg);
                    messageAdapter.updateMessage(msg);
                    messageList.invalidate();
                    return;
                }
            }
            return;
        }

        if (type == ChatHelper.MessageType.Msg) {
            messageInput.setText("");
        }

        if (chatListAdapter != null) {
            chatListAdapter.dispatch();
            throw null;
        }

        // Only when isBlastChat is set and no send is in progress does this leave the screen instead of
        // adding the message.
        if (isBlastChat && !isSending) {
            MainActivity.getInstance().navigateBack(TAG + "=>appendToUi");
        } else {
            ChatHelper.ChatMessage msg = buildMessage(currentChat, message, displayMessage, type, attachment, buildDraftParams(attachment != null));
            messages.add(msg);
            AppController.getInstance().addMessage(msg, false);
            messageAdapter.addMessage(msg);
            hideJumpToBottom("appendToUi");
        }
    }


    private void clearDraft() {
        messageAdapter.setSelected(currentChat.highlightedId, false, true, false);
        currentChat.highlightedId = "";
    }

    private void onDialogConfirmed(DialogInterface dialog, int which) {
        dismissProgressDialog2();
        if (alertInfo.kind == 1009) {
            selectedMessages.clear();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout manager is built here, before the view exists, because onCreateView calls
        // setStackFromEnd on it and hands it to the list. onDestroy sets it back to null.
        layoutManager = new LinearLayoutManager(MainActivity.getInstance()) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
                RecyclerView.SmoothScroller smoothScroller = new androidx.recyclerview.widget.LinearSmoothScroller(MainActivity.getInstance()) {
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        return 25f / (float) displayMetrics.densityDpi;
                    }
                };

                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        };

        super.onCreate(savedInstanceState);
    }

    public void openChatProfile() {
        if (!isChatActive()) {
            return;
        }

        String[] nameAndPhoneNumber = AppController.getInstance().getContactDisplayParts(currentChat);

        if (nameAndPhoneNumber == null) {
            return;
        }

        if (!currentChat.isHidden) {
            MainActivity.getInstance().applyTitleAndHide(false, nameAndPhoneNumber[0], nameAndPhoneNumber[1]);
        } else {
            MainActivity.getInstance().applyTitleAndHide(false, nameAndPhoneNumber[0], null);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
        this.menuItem = menu.findItem(R.id.action_search);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.chat_view_recycler_view_fragment, container, false);

        activity = getActivity();

        /** Find all the views **/
        RelativeLayout cvfRlRoot = (RelativeLayout) rootView.findViewById(R.id.cvfRlRoot);
        footerContainer = (FrameLayout) rootView.findViewById(R.id.cvfPip_fragment_container);
        bottomPanel = (RelativeLayout) rootView.findViewById(R.id.cvfPipRoot);
        messageList = (RecyclerView) rootView.findViewById(R.id.cvfLvChat);
        noResultsText = (TextView) rootView.findViewById(R.id.cvfTvNoResultsFound);
        typingStatusText = (TextView) rootView.findViewById(R.id.cvfTvTypingStatus);
        dateHeader = (TextView) rootView.findViewById(R.id.cvfLlFloatingDate);
        floatingPreviewLayout = (LinearLayout) rootView.findViewById(R.id.cvfLlFtPreview);
        floatingPreviewTitle = (TextView) rootView.findViewById(R.id.cvfTvFtPreviewTitle);
        floatingPreviewFooter = (LinearLayout) rootView.findViewById(R.id.cvfLlFtPreviewFooter);
        ImageView ivFtPreviewFile = (ImageView) rootView.findViewById(R.id.cvfIvFtPreview);
        TextView tvFileDesc = (TextView) rootView.findViewById(R.id.cvfTvFtPreview);
        floatingPreviewClose = (ImageView) rootView.findViewById(R.id.cvfIvFtPreviewClose);
        quoteLayout = (LinearLayout) rootView.findViewById(R.id.cvfLlQuote);
        quoteText = (TextView) rootView.findViewById(R.id.cvfTvQuote);
        quoteCloseButton = (ImageView) rootView.findViewById(R.id.cvfIvQuoteClose);
        messageInput = (EmojiconEditText) rootView.findViewById(R.id.cvfEtChatText);
        sendButton = (ImageView) rootView.findViewById(R.id.cvfIvSend);
        micButton = (ImageView) rootView.findViewById(R.id.cvfIvScribblePad);
        fontStyleLayout = (LinearLayout) rootView.findViewById(R.id.cvfLlFontStyle);
        fontStyleText = (TextView) rootView.findViewById(R.id.cvfTvFontStyle);
        attachIcon = (ImageView) rootView.findViewById(R.id.cvfIvPredefined);
        fontStyleButton = (ImageView) rootView.findViewById(R.id.cvfIvRichEmoji);

        loadSettings();

        if (fontStyleEnabled = AppController.getInstance().isFeatureEnabled(EmojiPopupController.EMOJI_PREFIX)) {
            emojiPopup = new EmojiPopupController(MainActivity.getInstance(), cvfRlRoot, messageInput, fontStyleButton);
            emojiPopup.attach(messageInput);
            emojiPopup.setListener(new EmojiPopupController.EmojiInputListener() {
                @Override
                public void onKeyboardOpened() {
                }

                @Override
                public void onKeyboardClosed() {
                }

                @Override
                public void onEmojiconClicked(Emojicon emojicon) {
                    try {
                        String message = messageInput.getText().toString().trim();

                        if (replyMode) {
                            pendingStickerId = null;
                            String displayText = getEmoticonText(emojicon);
                            if (!sendMessage(displayText)) {
                                messageInput.setText("");
                            }
                        } else {
                            pendingStickerId = getEmoticonText(emojicon);

                            if (message.length() == 0) {
                                messageInput.setText(emojicon.getEmoji());
                            } else {
                                messageMode = ChatHelper.MessageKind.None;
                                messageInput.append(emojicon.getEmoji());
                            }

                            messageInput.setSelection(messageInput.getText().toString().length());
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        } else {
            fontStyleButton.setVisibility(View.GONE);
        }

        attachButton = (ImageView) rootView.findViewById(R.id.cvfIvAttachment);
        micButton2 = (ImageView) rootView.findViewById(R.id.cvfIvMic);
        fileButton2 = (ImageView) rootView.findViewById(R.id.cvfIvVideo);
        // The input bar's buttons as updateInputState and the blast limit name them.
        documentButton = micButton2;
        fileButton = fileButton2;
        avatarView = attachIcon;
        bottomPanel2 = (RelativeLayout) rootView.findViewById(R.id.cvfRlFooter);
        scribbleContainer = (RelativeLayout) rootView.findViewById(R.id.cvfRlScribblePadHolder);
        overlayContainer = (RelativeLayout) rootView.findViewById(R.id.cvfRlPredefinedHolder);
        fontStyleLayouts = (LinearLayout) rootView.findViewById(R.id.cvfLlFontStyles);
        ImageView scrollBottomIcon = (ImageView) rootView.findViewById(R.id.cvfIvScrollToBottom);
        clearedLabel = (TextView) rootView.findViewById(R.id.cvfTvMore);
        scrollToBottomLayout = (RelativeLayout) rootView.findViewById(R.id.cvfRlScrollToBottom);
        scrollToBottomLayout.setVisibility(View.GONE);
        unreadBadge = (TextView) rootView.findViewById(R.id.cvfTvUnseenCount);

        clearedLabel.setBackground(ImageUtils.createRoundRectDrawable(Color.parseColor("#CCCCCC"), 5));
        scrollBottomIcon.setBackground(ImageUtils.createCircleDrawable(Color.parseColor("#66CCCCCC"), 7));

        messageList.setBackgroundColor(Color.TRANSPARENT);
        cvfRlRoot.setBackgroundColor(Color.TRANSPARENT);

        /**Reply Preview Holder**/
        attachPreviewLayout = (RelativeLayout) rootView.findViewById(R.id.cvfRlReplyHolder);
        attachTitle = (TextView) rootView.findViewById(R.id.cvfTvReplyName);
        attachSubtitle = (TextView) rootView.findViewById(R.id.cvfTvReplyType);
        attachSizeLabel = (TextView) rootView.findViewById(R.id.cvfTvReplyTime);
        attachIcon2 = (ImageView) rootView.findViewById(R.id.cvfIvReply);
        avatarImage = (ImageView) rootView.findViewById(R.id.cvfIvReplyClose);
        anchorView = rootView.findViewById(R.id.cvfVSeparator);

        attachPreviewLayout.setBackgroundColor(ThemeManager.isDark() ? AppUtils.getThemeColor(R.color.colorLightGrey) : MainActivity.getThemeColorAccent());
        attachSubtitle.setTextColor(MainActivity.getLastMsgTextColor());
        attachSizeLabel.setTextColor(MainActivity.getLastMsgTextColor());
        avatarImage.setColorFilter(MainActivity.getTabColor(false));

        attachPreviewLayout.setVisibility(View.GONE);

        /**Unseen count**/
        unreadBadge.setTextColor(Color.WHITE);
        GradientDrawable drawable = (GradientDrawable) unreadBadge.getBackground();

        drawable.setColor(ThemeManager.isWhite() ? Color.BLACK : MainActivity.getSecondaryColor());
        unreadBadge.setVisibility(View.GONE);
        /** Animation **/
        AnimatedClickListener.setupClickAnimation(micButton, R.anim.zoom_in_out_btn_click, this);

        micButton.setImageResource(R.drawable.theme_icon);

        attachIcon.setColorFilter(MainActivity.getTabColor(false));


        if (fontStyleEnabled)
            AnimatedClickListener.setupClickAnimation(fontStyleButton, R.anim.zoom_in_out_btn_click, this);

        AnimatedClickListener.setupClickAnimation(attachIcon, R.anim.zoom_in_out_btn_click, this);
        AnimatedClickListener.setupClickAnimation(fileButton2, R.anim.zoom_in_out_btn_click, this);
        AnimatedClickListener.setupClickAnimation(fontStyleText, R.anim.zoom_in_out_btn_click, this);
        AnimatedClickListener.setupClickAnimation(sendButton, R.anim.zoom_in_out_btn_click, this);
        AnimatedClickListener.setupClickAnimation(attachButton, R.anim.zoom_in_out_btn_click, this);
        AnimatedClickListener.setupClickAnimation(micButton2, R.anim.zoom_in_out_btn_click, this);

        micButton2.setVisibility(View.VISIBLE);

        if (currentChat != null) {
            ChatHelper.Contact thread = currentChat;
            String chatId = AppController.getInstance().resolveChatKey(thread.mobileNo, thread.groupId);
            chatRoom = AppController.getInstance().findChat(chatId);
            if (chatRoom != null) {
                unseenCount = chatRoom.unreadCount;
                chatRoom.unreadCount = 0;
            }
        }

        if (messageInfo != null) {
            lastRefreshedTimestamp = QuoteMessage.formatQuote(messageInfo);
            resetToolbar();
        } else {
            attachPreviewLayout.setVisibility(View.GONE);
        }
        floatingPreviewLayout.setVisibility(View.GONE);

        LanguageManager.getLocalized("", "Sticker");
        floatingPreviewTitle.setText("Sticker");
        fontStyleLayouts.setVisibility(View.GONE);
        fontStyleLayout.setVisibility(View.GONE);

        if (ThemeManager.isDark()) {
            bottomPanel2.setBackgroundColor(MainActivity.getSecondaryColor());
            typingStatusText.setBackgroundColor(MainActivity.getSecondaryColor());
        } else {
            bottomPanel2.setBackgroundColor(MainActivity.getThemeColorPrimary());
            typingStatusText.setBackgroundColor(MainActivity.getThemeColorPrimary());
        }

        messageInput.setHintTextColor(MainActivity.getLastMsgTextColor());
        messageInput.setTextColor(MainActivity.getDisplayNameColor());

        applyIconTint();

        fontStyleLayouts.setBackgroundColor(MainActivity.getThemeColorPrimary());
        fontStyleLayout.setBackgroundColor(MainActivity.getThemeColorPrimary());
        typingStatusText.setText("");
        typingStatusText.setVisibility(View.VISIBLE);

        setupListeners();

        messageAdapter = new MessageAdapter(activity);
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);
        messageList.setAdapter(messageAdapter);

        messageAdapter.notifyDataSetChanged();
        // Enter sends the message when this setting is on
        ChatHelper.UserSettings prefs = SettingsManager.getInstance().getPrefs();
        if (prefs != null && prefs.chat.enterIsSend) {
            messageInput.setSingleLine();
            messageInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
            LanguageManager.getLocalized("", "Send");
            messageInput.setImeActionLabel("Send", KeyEvent.KEYCODE_ENTER);
            messageInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
            messageInput.setOnKeyListener((v, keyCode, event) -> onEnterKeyPressed(v, keyCode, event));
        } else {
            messageInput.setSingleLine(false);
        }

        messageInput.setMaxLines(ScreenUtils.isNormalOrSmall ? 15 : 25);

        showScribblePad(false);
        setPanelVisible(true);

        if (chatRoom != null) {
            if (!chatRoom.countRequested && !currentChat.isSpecial && chatRoom.messageCount == -1) {
                String countSeq = "countmsg" + System.currentTimeMillis();

                String query = currentChat.isGroup ? currentChat.groupId : currentChat.mobileNo;
                String recipientType = currentChat.isGroup ? "group" : "contact";

                if (!TextUtils.isEmpty(chatRoom.key)) {
                    Moca.instance().requestMessageCount(countSeq, recipientType, query);
                }
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (layoutManager != null) {
            layoutManager = null;
        }
        pendingStickerId = null;
        reloadMessages();
        if (instance == this) {
            setInstance(null);
        }
    }

    public void closeActionMode() {
        if (this.actionMode != null) {
            if (this.messageAdapter != null) {
                this.messageAdapter.clearSelection();
            }
            this.actionMode.finish();
            this.actionMode = null;
            this.hasSelection = false;
            this.firstSelectedIndex = -1;
            if (this.pendingSelection) {
                doSearch(false, null, false);
                this.pendingSelection = false;
            }
        }
    }

    public void showPipFragment(String fileUrl) {
        footerContainer.setVisibility(View.VISIBLE);
        bottomPanel.setVisibility(View.VISIBLE);

        bottomSheet = new PipFragment();
        bottomSheet.setVideoUrl(fileUrl);
        layoutPreview();
        bottomSheet.setListener(new PipFragment.Listener() {
            @Override
            public void onCloseClicked() {
                hideOverlay();
            }

            @Override
            public void onResizeClicked() {
                togglePanel(true);
            }
        });
        bottomSheet.enableDrag(footerContainer, bottomPanel);

        androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.cvfPip_fragment_container, bottomSheet);
        transaction.commit();
    }
    private com.pelvino.triton.drawing.AudioPlayer         attachmenMenu;
    private AlertDialog clearChatDialog = null;

    // ─── Auto-remove dialog ───────────────────────────────────────────────────

    public void showAutoDeleteDialog(boolean show, boolean isMedia) {

        dismissAutoDeleteDialog();
        if (!show) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(
                MainActivity.getInstance(),
                ThemeManager.isDark()
                        ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                        : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        View view = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.auto_delete_dialog, null);

        TextView dialogTitle        = (TextView)    view.findViewById(R.id.adTvTitle);
        TextView dialogSubTitle     = (TextView)    view.findViewById(R.id.adTvSubTitle);
        autoDeleteGroup       = (RadioGroup)  view.findViewById(R.id.adRgMain);
        autoDeleteOffRadio    = (RadioButton) view.findViewById(R.id.adRbNone);
        minutesTabRadio             = (RadioButton) view.findViewById(R.id.adRbMins);
        hoursTabRadio           = (RadioButton) view.findViewById(R.id.adRbHours);
        daysButton            = (RadioButton) view.findViewById(R.id.adRbDays);
        oneMinButton          = (RadioButton) view.findViewById(R.id.adRbOneMins);
        fiveMinButton  = (RadioButton) view.findViewById(R.id.adRbFiveMins);
        thirtyMinButton       = (RadioButton) view.findViewById(R.id.adRbThirtyMins);
        oneHourButton         = (RadioButton) view.findViewById(R.id.adRbOneHours);
        fiveHoursButton  = (RadioButton) view.findViewById(R.id.adRbFiveHours);
        sixHoursButton        = (RadioButton) view.findViewById(R.id.adRbSixHours);
        oneDayButton          = (RadioButton) view.findViewById(R.id.adRbOneDays);
        twoDaysButton         = (RadioButton) view.findViewById(R.id.adRbTwoDays);
        sevenDaysButton       = (RadioButton) view.findViewById(R.id.adRbSevenDays);

        autoDeleteOffRadio.setTextColor(MainActivity.getDisplayNameColor());
        minutesTabRadio.setTextColor(MainActivity.getDisplayNameColor());
        hoursTabRadio.setTextColor(MainActivity.getDisplayNameColor());
        daysButton.setTextColor(MainActivity.getDisplayNameColor());
        oneMinButton.setTextColor(MainActivity.getDisplayNameColor());
        fiveMinButton.setTextColor(MainActivity.getDisplayNameColor());
        thirtyMinButton.setTextColor(MainActivity.getDisplayNameColor());
        oneHourButton.setTextColor(MainActivity.getDisplayNameColor());
        fiveHoursButton.setTextColor(MainActivity.getDisplayNameColor());
        sixHoursButton.setTextColor(MainActivity.getDisplayNameColor());
        oneDayButton.setTextColor(MainActivity.getDisplayNameColor());
        twoDaysButton.setTextColor(MainActivity.getDisplayNameColor());
        sevenDaysButton.setTextColor(MainActivity.getDisplayNameColor());

        minutesGroup = (RadioGroup) view.findViewById(R.id.adRgMins);
        hoursGroup   = (RadioGroup) view.findViewById(R.id.adRgHours);
        daysGroup    = (RadioGroup) view.findViewById(R.id.adRgDays);

        autoDeleteGroup.setOnCheckedChangeListener(new AutoDeleteChangeListener(isMedia));
        minutesGroup.setOnCheckedChangeListener(new AutoDeleteChangeListener(isMedia));
        hoursGroup.setOnCheckedChangeListener(new AutoDeleteChangeListener(isMedia));
        daysGroup.setOnCheckedChangeListener(new AutoDeleteChangeListener(isMedia));

        String title = isMedia ? "Auto Delete Media" : "Auto Delete Message";
        LanguageManager.getLocalized("", title);
        dialogTitle.setText(title);
        LanguageManager.getLocalized("", "Turning on this setting will make new messages disappear from this chat. Recipients can still save these messages elsewhere.");
        dialogSubTitle.setText("Turning on this setting will make new messages disappear from this chat. Recipients can still save these messages elsewhere.");
        dialogSubTitle.setTextColor(MainActivity.getLastMsgTextColor());
        builder.setView(view);
        dialogTitle.setTextColor(AppUtils.getThemeColor(R.color.colorCustomPopupTitleText));
        dialogTitle.setTypeface(null, Typeface.BOLD);
        dialogTitle.setBackgroundColor(MainActivity.getThemeColorForMode(false));

        // Pre-check currently active duration
        String storedDuration = isMedia ? autoDeleteMediaValue : autoDeleteTextValue;
        if (TextUtils.isEmpty(storedDuration)) {
            showTabPanel(0);
            autoDeleteGroup.check(R.id.adRbNone);
        } else {
            int totalSeconds = Integer.parseInt(storedDuration);
            int days   = (totalSeconds / 60 / 60 / 24);
            int hours  = (days  == 0 ? (totalSeconds / 60 / 60)      : 0);
            int minutes = (hours == 0 ? (totalSeconds / 60)           : 0);

            if (days != 0) {
                showTabPanel(3);
                autoDeleteGroup.check(R.id.adRbDays);
                switch (days) {
                    case 1:  daysGroup.check(R.id.adRbOneDays);   break;
                    case 2:  daysGroup.check(R.id.adRbTwoDays);   break;
                    case 7:  daysGroup.check(R.id.adRbSevenDays); break;
                }
            } else if (hours != 0) {
                showTabPanel(2);
                autoDeleteGroup.check(R.id.adRbHours);
                switch (hours) {
                    case 1: hoursGroup.check(R.id.adRbOneHours);  break;
                    case 5: hoursGroup.check(R.id.adRbFiveHours); break;
                    case 6: hoursGroup.check(R.id.adRbSixHours);  break;
                }
            } else if (minutes != 0) {
                showTabPanel(1);
                autoDeleteGroup.check(R.id.adRbMins);
                switch (minutes) {
                    case 1:  minutesGroup.check(R.id.adRbOneMins);    break;
                    case 5:  minutesGroup.check(R.id.adRbFiveMins);   break;
                    case 30: minutesGroup.check(R.id.adRbThirtyMins); break;
                }
            } else {
                showTabPanel(0);
                autoDeleteGroup.check(R.id.adRbNone);
            }
        }

        LanguageManager.getLocalized("", "OK");
        builder.setPositiveButton("OK", (dlg, which) -> onAutoDeleteSelected(isMedia, dlg, which));
        LanguageManager.getLocalized("", "Cancel");
        builder.setNegativeButton("Cancel", (di, which) -> di.dismiss());

        autoDeleteDialog = builder.create();
        autoDeleteDialog.show();
        ThemeManager.getInstance().tintWindow(autoDeleteDialog.getWindow());
    }

    public void dismissAutoDeleteDialog() {
        if (autoDeleteDialog != null && autoDeleteDialog.isShowing()) {
            autoDeleteDialog.dismiss();
        }
    }

    // ─── Back press ───────────────────────────────────────────────────────────

    public boolean handleBackPress() {

        if (inSearch) {
            togglePanel(true);
            return true;
        }

        clearUnsafeInput();
        hideOverlay();

        if (currentChat != null) currentChat.draft = "";

        // Leaving search collapses the search view and ends the chat's search, as an emptied
        // search does; the chat's loaded messages stay. The press is consumed.
        if (isSearching) {
            if (menuItem != null) menuItem.collapseActionView();
            doSearch(false, null, false);
            return true;
        }

        handler.removeCallbacks(deferredFinishTask);
        closeActionMode();
        logChatOpened();

        if (fontStyleLayouts.getVisibility() == View.VISIBLE) {
            setFontStylePanelVisible(false);
            // With isBlastChat set, these branches close the panel but return false, so the back press
            // is not consumed.
            return !isBlastChat;
        }
        if (scribblePad != null && scribblePad.isVisible()) {
            setPanelVisible(true);
            return !isBlastChat;
        }
        if (attachmentMenu != null && attachmentMenu.isVisible()) {
            setPanelVisible(true);
            return !isBlastChat;
        }
        if (chatRoom != null && chatRoom.isArchived) {
            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ArchivedChats);
            return true;
        }

        MainActivity.getInstance().dismissPicInPip();
        return false;
    }

    // ─── Action mode ─────────────────────────────────────────────────────────

    protected void updateActionMode(boolean set, int position) {

        final ChatHelper.ChatMessage message = messageAdapter.getMessage(position);
        if (message == null) {
            closeActionMode();
            return;
        }

        switch (message.type) {
            case None:
            case Info:
            case Error:
                break;
            default:
                if (message.status != ChatHelper.MessageStatus.Sending) {
                    if (message.type == ChatHelper.MessageType.ClubbedFt) {}
                    messageAdapter.setSelected(message.id, set, true, false);
                    int firstVisible = layoutManager.findFirstVisibleItemPosition();
                    int lastVisible  = layoutManager.findLastVisibleItemPosition();
                    if (position < firstVisible) messageList.smoothScrollToPosition(position);
                    if (position >= lastVisible)
                        messageList.smoothScrollToPosition((position + 1) - (lastVisible - firstVisible));
                }
        }

        ArrayList<ChatHelper.ChatMessage> allSelected = getSelectedMessages();

        if (allSelected.size() == 0) {
            closeActionMode();
        } else {
            if (!TextUtils.isEmpty(lastRefreshedTimestamp)) clearAttachmentPreview();
            if (actionMode == null) {
                actionMode = MainActivity.getInstance().startActionMode(actionModeCallback);
            }
            if (actionMode != null) {
                actionMode.getMenu().findItem(R.id.action_delete).setVisible(isActionAllowed("delete",  allSelected));
                actionMode.getMenu().findItem(R.id.action_copy).setVisible(isActionAllowed("copy",    allSelected));
                actionMode.getMenu().findItem(R.id.action_edit).setVisible(isActionAllowed("edit",    allSelected));
                actionMode.getMenu().findItem(R.id.action_star).setVisible(isActionAllowed("star",     allSelected));
                actionMode.getMenu().findItem(R.id.action_unstar).setVisible(isActionAllowed("unstar", allSelected));
                actionMode.getMenu().findItem(R.id.action_forward).setVisible(isActionAllowed("forward", allSelected));
                actionMode.getMenu().findItem(R.id.action_review).setVisible(isActionAllowed("review", allSelected));
                actionMode.getMenu().findItem(R.id.action_ft_share).setVisible(isActionAllowed("share",  allSelected));
                actionMode.getMenu().findItem(R.id.action_reply).setVisible(isActionAllowed("reply",    allSelected));
                actionMode.getMenu().findItem(R.id.action_info).setVisible(isActionAllowed("info",      allSelected));

                actionMode.setTitle(LanguageManager.formatString("", "%s selected", allSelected.size() + ""));
            }
        }
    }

    // ─── Message click ────────────────────────────────────────────────────────

    public void onMessageClicked(int position) {

        if (inSearch) return;
        closeActionMode();

        final ChatHelper.ChatMessage message = messageAdapter.getMessage(position);
        if (message == null) return;

        try {
            if (message.deleted || message.isNotice() || message.isTemp) return;

            // Text message — tap to open links
            if (message.type == ChatHelper.MessageType.Msg) {
                if (message.isMine && message.status == ChatHelper.MessageStatus.SendFailed) {
                    resendMessage(message);
                    return;
                }
                String linkText = message.quote != null ? message.quote.rmsg
                              : (message.reply  != null ? message.reply.body
                              : message.text);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    List<String> videoUrls = LinkUtils.findVideoUrls(linkText);
                    if (videoUrls.size() == 1 && MainActivity.connected) {
                        AppUtils.hideKeyboard();
                        MainActivity.getInstance().openPictureInPicture(videoUrls.get(0));
                    } else if (message.textMode == 1) {
                        LinkUtils.showLinks(linkText);
                    }
                } else {
                    if (message.textMode == 1) LinkUtils.showLinks(linkText);
                }
                // Text messages stop here, so they never reach attachment handling or saveViewState.
                return;

            // Forwarded message — tap to open links
            } else if (message.type == ChatHelper.MessageType.ForwardMessage) {
                if (message.forward != null && message.textMode == 1) {
                    LinkUtils.showLinks(message.forward.msg);
                }
            }

            // Attachment handling
            if (message.attachment != null) {

                if (message.attachment.isCancelled) {
                    Moca.instance().cancelFile(message.id);
                    return;
                }

                if (message.isMine) {
                    if (message.status == ChatHelper.MessageStatus.SendFailed
                            || message.attachment.status.equalsIgnoreCase("failed")) {
                        resendMessage(message);
                        return;
                    }
                    if (!FileUtils2.isReadableFile(message.attachment.path)) {
                        Moca.instance().downloadFile(message.id);
                        return;
                    }
                } else {
                    if (!FileUtils2.isReadableFile(message.attachment.path)) {
                        Moca.instance().downloadFile(message.id);
                        return;
                    }
                }
            }

            // Only the cases that break reach saveViewState (image, clubbed, location and contact).
            // The cases that return skip it.
            switch (message.type) {

                case FtImage:
                    openMediaViewer(message);
                    break;

                case ClubbedFt:
                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ClubbedImages, message);
                    break;

                case DocShare:
                    ChatHelper.ShareItem mediaSet = AppUtils.buildDocShare(message);
                    if (mediaSet == null || message.attachment.thumbnail == null) {
                        if (message.attachment.thumbnail == null
                                || message.attachment.thumbnail.length == 0) {
                            Moca.instance().downloadFile(message.id);
                        }
                        return;
                    }
                    if (message.attachment.size <= 0) return;
                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.DocShare, mediaSet);
                    return;

                case FtVideo:
                    if (CallStateListener.checkCallActive(false)) {
                        LanguageManager.getLocalized("W137", "Gsm call is Active");
                        ToastHelper.showToastWithDuration("Gsm call is Active", -1);
                        return;
                    }
                    if (AppController.getInstance().hasActiveCall()) {
                        LanguageManager.getLocalized("", "Call is active");
                        ToastHelper.showToastWithDuration("Call is active", -1);
                        return;
                    }
                    AppUtils.hideKeyboard();
                    showPipFragment(message.attachment.path);
                    return;

                case ShareLocation:
                    if (message.location == null) return;
                    AppUtils.openLocation(message);
                    break;

                case ShareContact:
                    if (message.contactShare == null || message.contactShare.mocaInvite) return;
                    ChatHelper.Contact thread = AppController.getInstance().findContact(message.contactShare.number);
                    if (thread == null) {
                        thread = AppController.getInstance().getOrCreateContact(message.contactShare.number, null, null);
                    }
                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.BuddyProfile, thread);
                    break;

                case FtFile:
                    if (message.attachment != null) {
                        AppUtils.openFile(MainActivity.getInstance(), message.attachment.path);
                    }
                    return;

                default:
                    return;
            }

            saveViewState(message.id);

        } catch (Exception ignored) {}
    }

    // ─── Options menu ─────────────────────────────────────────────────────────

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_call:
                startMedia(false);
                return true;

            case R.id.action_chat_more_menu:
                showOverflowMenu(true);
                return true;

            case R.id.action_schedule_meeting_create:
                if (AppController.getInstance().hasBlastGroup(broadcastContacts)) {
                    LanguageManager.getLocalized("", "Same party list exist in another group");
                    ToastHelper.showToastWithDuration("Same party list exist in another group", -1);
                } else {
                    InputFragment.openWithContacts(
                            ChatHelper.ProfileAction.CreateBlastGroup,
                            "Create Blast Group", "", -1, broadcastContacts);
                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Input);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onPresenceChanged(String user, String presence) {
        requestHistoryPage();
    }

    // ─── Reset ────────────────────────────────────────────────────────────────

    @Override
    public void onPause() {
        super.onPause();
        pendingPageRequestId = "";

        AppUtils.hideKeyboard();
        showAttachmentPicker(false);
        showOverflowMenu(false);
        showAutoDeleteDialog(false, false);
        dismissAudioDialog();
        stopVideoRecording();
        dismissClearChatDialog();
        dismissCallDialog();
        AppUtils.dismissDialog();
        dismissProgressDialog2();

        GroupActions.reset();
        GroupActions.clearAll();
        MuteActions.reset();
        LinkUtils.dismissDialog();
        MainActivity.getInstance().releaseMediaHelper();
        messageAdapter.showMessageMenu(false, "");

        // Pending callbacks are removed here so they cannot run after this screen has been torn
        // down. restoreTypingLabel would otherwise write to typingStatusText later.
        handler.removeCallbacks(deferredFinishTask);
        messageAdapter.cancelPendingClear();

        handler.removeCallbacks(restoreTypingLabel);
        handler.removeCallbacks(statusTextRunnable);

        // Persist the unsent text of the current chat
        if (currentChat != null) {
            // The draft key is "TYPED_STRING_OF_" plus the participants' hash code for ad hoc
            // chats, the group id for groups, or the contact id otherwise. A chatId of "abc" gives
            // "TYPED_STRING_OF_abc". A hashCode can be
            // negative, so a key like "TYPED_STRING_OF_-1234" is possible. Code that reads the
            // draft must build the key the same way.
            String draftKey = "TYPED_STRING_OF_";
            if (currentChat.isAdHoc) {
                draftKey += currentChat.phoneNumbers.hashCode();
            } else {
                draftKey += (currentChat.isGroup ? currentChat.groupId : currentChat.mobileNo);
            }
            AppPrefs.putGlobalString(draftKey, messageInput.getText().toString());
            updateTypingStatus(0);
        }

        MainActivity.getInstance().refreshIfIdle();
    }

    // ─── Attachment picker menu ───────────────────────────────────────────────

    public void handleAttachOption(int code) {
        switch (code) {
            case 2001:
                startAudioRecording();
                break;

            case 2002:
                startCameraCapture();
                break;

            case 2003:
                AppUtils.openMediaPicker(MainActivity.getInstance(), 1002);
                break;

            case 2004:
                openFileChooser("image/*", 1101);
                break;

            case 2005:
                openFileChooser("audio/*", 1102);
                break;

            case 2006:
                openFileChooser("video/*", 1103);
                break;

            case 2007:
                openFileChooser("*/*", 1104);
                break;

            case 2008:
                if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.DocShare)) {
                    pickDocument();
                } else {
                    AppUtils.showSubscriptionRequired();
                }
                break;

            case 2028:
                openCamera();
                break;

            case 2029:
            case 2030:
                startMedia(code == 2030);
                break;

            case 20091:
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Camera2Capture);
                break;

            default:
                break;
        }
    }
    private RadioButton thirtyDaysButton;
    private String currentSearch = "";
    private boolean pendingListUpdate = false;

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        if (currentChat == null) {
            return;
        }
        if (currentChat.isMeeting) {
            if (!AppController.getInstance().isInActiveCalls(currentChat.groupId)) {
                return;
            }
            Drawable moreIcon = ImageUtils.getTintedDrawable(R.drawable.ic_more_vertical, -1, MainActivity.getTabColor(true));
            MenuItem moreItem = menu.findItem(R.id.action_chat_more_menu);
            LanguageManager.getLocalized("D45", "More");
            moreItem.setTitle("More");
            menu.findItem(R.id.action_chat_more_menu).setIcon(moreIcon).setVisible(true);
            return;
        }
        Drawable moreIcon = ImageUtils.getTintedDrawable(R.drawable.ic_more_vertical, -1, MainActivity.getTabColor(true));
        MenuItem moreItem = menu.findItem(R.id.action_chat_more_menu);
        LanguageManager.getLocalized("D45", "More");
        moreItem.setTitle("More");
        menu.findItem(R.id.action_chat_more_menu).setIcon(moreIcon).setVisible(true);
        boolean showCall = false;
        if (currentChat.isGroup) {
            boolean hasContact = CallHelper.hasMobileContact(currentChat.groupId);
            if (hasContact) {
                ChatHelper.GroupInfo member = AppController.getInstance().findGroup(currentChat.groupId);
                if (member == null || !member.isMember || member.isDeleted) {
                    hasContact = false;
                }
            }
            if (!hasContact || !currentChat.isTemp) {
                showCall = hasContact;
            }
        } else if (!currentChat.groupDisabled && !currentChat.isAdHoc) {
            showCall = true;
        }
        if (showCall) {
            MenuItem callItem = menu.findItem(R.id.action_call);
            LanguageManager.getLocalized("D83", "Call");
            callItem.setTitle("Call");
            Drawable callIcon = ImageUtils.getTintedDrawable(R.drawable.audio_call_icon, -1, MainActivity.getTabColor(true));
            menu.findItem(R.id.action_call).setIcon(callIcon).setVisible(true);
        }
        MenuItem createGroupItem = menu.findItem(R.id.action_schedule_meeting_create);
        LanguageManager.getLocalized("", "Create Group");
        createGroupItem.setTitle("Create Group").setVisible(currentChat.isTemp);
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
            StringBuilder draftKey = new StringBuilder();
            draftKey.append("TYPED_STRING_OF_");
            if (currentChat.isAdHoc) {
                draftKey.append(currentChat.phoneNumbers.hashCode());
            } else {
                String chatId;
                if (currentChat.isGroup) {
                    chatId = currentChat.groupId;
                } else {
                    chatId = currentChat.mobileNo;
                }
                draftKey.append(chatId);
            }
            String draftText = AppPrefs.getGlobalString(draftKey.toString(), "");
            messageInput.setText(draftText);
        }
        if (currentChat != null && currentChat.isGroup) {
            ChatHelper.GroupInfo group = AppController.getInstance().findGroup(currentChat.groupId);
            if (group != null && (group.isDeleted || !group.isMember)) {
                messageInput.clearFocus();
            }
        }
        int textLength = messageInput.getText().toString().length();
        if (textLength != 0) {
            messageInput.setSelection(textLength);
        }
    }

    /**
     * The SDK answered the search doSearch asked for: the results stay with the chat, so the
     * search now runs on the chat's messages and the list shows and marks the matches.
     */
    public static void onSearchResults(List<ChatHelper.ChatMessage> results) {
        ChatViewController fragment = instance;
        if (fragment == null || !fragment.isSearching || fragment.chatRoom == null) {
            return;
        }
        fragment.chatRoom.resultList.clear();
        fragment.chatRoom.resultList.addAll(results);
        if (results.isEmpty()) {
            fragment.refreshListView("searchResults", false);
        } else {
            fragment.doSearch(true, fragment.currentSearch, true);
        }
    }

    public void doSearch(boolean searching, String query, boolean forward)
    {
        if (hasSelection) {
            pendingSelection = true;
            return;
        }
        isSearching = searching;
        // When the search term changes while a previous non-empty term is active, cached results
        // are dropped and the method re-enters with the new term. On re-entry currentSearch equals
        // query, so this branch is skipped and the recursion is one level deep.
        if (searching && !TextUtils.isEmpty(currentSearch) && !currentSearch.equals(query)) {
            chatRoom.resultList.clear();

            currentSearch = query;
            doSearch(true, query, forward);
            return;
        }

        if (!searching && chatRoom != null && chatRoom.resultList.size() != 0) {
            chatRoom.resultList.clear();
        }

        currentSearch = query;
        if (searching && !currentChat.isMeeting) {
            ChatHelper.Conversation conversation = chatRoom;
            if (conversation == null || conversation.resultList.size() == 0) {
                String searchType;
                if (currentChat.isGroup) {
                    searchType = "group";
                } else {
                    searchType = "contact";
                }

                String searchId;
                if (currentChat.isGroup) {
                    searchId = currentChat.groupId;
                } else {
                    searchId = currentChat.mobileNo;
                }

                // The request id is "search" plus the current epoch millis, e.g.
                // "search1700000000000". It is kept in searchRequestId only when the SDK accepts the
                // request. The method then returns without refreshing the list.
                StringBuilder requestIdBuilder = new StringBuilder();
                requestIdBuilder.append("search");
                requestIdBuilder.append(System.currentTimeMillis());
                String requestId = requestIdBuilder.toString();
                if (Moca.instance().searchPaginationData(requestId, -1, -1, searchType, searchId, currentSearch) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    searchRequestId = requestId;
                }

                return;
            }
        }
        this.refreshListView("doSearch1", false);
        this.messageAdapter.setSearchResultsHighlight(searching, query, forward, messageList);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (currentChat != null) {
            if (!currentChat.isMeeting) {
                if (currentChat.isGroup && AppController.getInstance().findGroup(currentChat.groupId) == null) {
                    MainActivity.getInstance().navigateBack(TAG + "=>onStart2");
                    return;
                }
                if (chatSession == null) {
                    chatSession = AppController.getInstance().findCallByName(currentChat.mobileNo);
                }
            } else if (currentChat.isGroup && currentChat.isMeeting && chatSession == null) {
                chatSession = AppController.getInstance().findCall(currentChat.groupId, currentChat.groupId);
            }
            // The chat's auto-delete timers, as onAutoDeleteSelected stored them, apply to what is sent.
            String chatId = currentChat.isGroup ? currentChat.groupId : currentChat.mobileNo;
            setAutoDeleteValue(com.pelvino.triton.apputils.StringUtils.toInt(AppPrefs.getGlobalString("SAUTODELIM" + chatId, "0"), 0), false);
            setAutoDeleteValue(com.pelvino.triton.apputils.StringUtils.toInt(AppPrefs.getGlobalString("SAUTODELFT" + chatId, "0"), 0), true);

            if (chatSession != null) {
                chatSession.unreadChatCount = 0;
                chatSession.missedCallCount = 0;
                chatSession.mentionCount = 0;
            }
            if (!TextUtils.isEmpty(currentChat.pendingAction)) {
                if (currentChat.pendingAction.equals("docshare")) {
                    Permission storagePermission = Permission.READ_EXTERNAL_STORAGE;
                    if (PermissionHelper.checkPermission(storagePermission, false)) {
                        if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.DocShare)) {
                            this.pickDocument();
                            currentChat.pendingAction = "";
                        } else {
                            AppUtils.showSubscriptionRequired();
                        }
                    } else {
                        PermissionHelper.requestPermissions(2008, new Permission[]{storagePermission});
                    }
                } else if (currentChat.pendingAction.equals("filetransfer")) {
                    showAttachmentPicker(true);
                }
            }

            VibrationManager.getInstance().cancel();
            MainActivity instance = MainActivity.getInstance();
            boolean isGroup = currentChat.isGroup;
            String notificationType = "im";
            String chatUserId = currentChat.mobileNo;
            String groupId = currentChat.groupId;
            if (isGroup) {
                notificationType = "gim";
                chatUserId = currentChat.groupId;
            }
            instance.removeNotification(notificationType, chatUserId, groupId);
            if (currentChat.isGroup) {
                AppPrefs.clearGroupFlag(currentChat.groupId, false);
            }
            if (!currentChat.isTemp) {
                if (chatRoom != null) {
                    AppController.getInstance().setChatUnread(chatRoom, false);
                }

                int id = -1;
                if (currentChat.isGroup) {
                    id = MainActivity.buildNotificationId(currentChat.groupId, "gim", currentChat.groupId);
                } else {
                    id = MainActivity.buildNotificationId(currentChat.mobileNo, "im", "");
                }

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
            if (chatRoom != null) {
                final ChatHelper.Conversation room = chatRoom;
                room.openedCounter = 1 + room.openedCounter;
                String savedMessageId = getSavedViewState();
                if (!TextUtils.isEmpty(savedMessageId)) {
                    if (!chatRoom.containsMessage(savedMessageId)) {
                        requestHistoryPage();
                    }
                } else {
                    loadLatestMessages();
                }
            } else {
                FcmMessage pendingNotification = MainActivity.getInstance().getNotificationHandler();
                if (pendingNotification != null && !TextUtils.isEmpty(pendingNotification.getFrom())) {
                    AppController appController = AppController.getInstance();
                    String chatKey = appController.resolveChatKey(currentChat.mobileNo, currentChat.groupId);
                    ChatHelper.Conversation conversation = new ChatHelper.Conversation(chatKey, currentChat.mobileNo, currentChat.groupId);
                    this.chatRoom = conversation;
                    conversation.updateContact("", currentChat);
                    final ChatHelper.Conversation room = this.chatRoom;
                    room.openedCounter = 1 + room.openedCounter;
                    this.loadLatestMessages();
                }
            }

            MainActivity.getInstance().refreshStatusIfNeeded();
            refreshListView("onStart", true);
            if (hasPendingRoom()) {
                final String key = pendingActionKey;
                pendingActionKey = null;
                handler.postDelayed(() -> {
                    sendVideoFile(key);
                }, 1000L);
            } else {
                LocationInfo curLocationInfo = LocationInfo.getCurrent();
                if (curLocationInfo != null) {
                    curLocationInfo.resolveAddress();
                    LocationInfo.setCurrent(null);
                    handler.postDelayed(() -> {
                        onLocationShared(curLocationInfo);
                    }, 1000L);
                }
            }
            if (isBlastChat && broadcastContacts.size() >= ChatConfig.pageSize) {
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
        isSending = false;
        FileUtils2.clearThumbQueue();
        AppUtils.hideKeyboard(messageInput);
        setPanelVisible(true);
        closeAction(-1);
        MainActivity.getInstance().applyBackground();
        if (!MainActivity.isInForeground() || !MainActivity.isInForeground() && isScreenInteractive(MainActivity.getInstance())) {
            closeActionMode();
        }
        super.onStop();
    }

    public void startMedia(boolean videoCall)
    {
        if (CallStateListener.checkCallActive(true)) {
            return;
        }
        String consumption = "normal";
        if (videoCall) {
            Permission cameraPermission = Permission.CAMERA;
            if (PermissionHelper.checkPermission(cameraPermission, false)) {
                Permission audioPermission = Permission.RECORD_AUDIO;
                if (PermissionHelper.checkPermission(audioPermission, false)) {
                    if (!currentChat.isGroup && !CallHelper.placeCall(currentChat.mobileNo, videoCall, true, consumption)) {
                        return;
                    }
                    showCallDialog(videoCall);
                    if (!TextUtils.isEmpty(PermissionHelper.pendingTarget)) {
                        PermissionHelper.pendingTarget = "";
                    }
                    if (!TextUtils.isEmpty(PermissionHelper.pendingName)) {
                        PermissionHelper.pendingName = "";
                    }
                    return;
                } else {
                    PermissionHelper.pendingTarget = currentChat.mobileNo;
                    PermissionHelper.requestPermissions(2030, new Permission[]{cameraPermission, audioPermission});
                }
            } else {
                PermissionHelper.pendingTarget = currentChat.mobileNo;
                PermissionHelper.requestPermissions(2030, new Permission[]{cameraPermission, Permission.RECORD_AUDIO});
            }
        } else {
            Permission audioPermission = Permission.RECORD_AUDIO;
            if (PermissionHelper.checkPermission(audioPermission, false)) {
                if (!currentChat.isGroup && !CallHelper.placeCall(currentChat.mobileNo, videoCall, true, consumption)) {
                    return;
                }
                showCallDialog(videoCall);
                if (!TextUtils.isEmpty(PermissionHelper.pendingTarget)) {
                    PermissionHelper.pendingTarget = "";
                }
                if (!TextUtils.isEmpty(PermissionHelper.pendingName)) {
                    PermissionHelper.pendingName = "";
                }
                return;
            }
            PermissionHelper.pendingTarget = currentChat.mobileNo;
            PermissionHelper.requestPermissions(2029, new Permission[]{audioPermission});
        }

    }

    public void setDraft(String str)
    {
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

    public void saveViewState(String messageId)
    {
        // The view-state key is "IDOCVSP_" plus the chat id. An empty message id deletes the key,
        // and nothing is stored when the chat has no id.
        ChatHelper.Conversation conversation = chatRoom;
        if (conversation != null && !TextUtils.isEmpty(conversation.key)) {
            StringBuilder keyBuilder = new StringBuilder();
            keyBuilder.append("IDOCVSP_");
            keyBuilder.append(chatRoom.key);
            String key = keyBuilder.toString();
            if (TextUtils.isEmpty(messageId)) {
                AppPrefs.removePref(key);
                return;
            }
            AppPrefs.putGlobalString(key, messageId);
        }
    }

    public void handleAttachments(List<Uri> uris, int requestCode)
    {
        if (uris != null) {
            if (uris.size() == 0) {
                return;
            }

            List<ChatHelper.FileItem> fileItems = new ArrayList<>();
            ChatHelper.MessageType messageType = ChatHelper.MessageType.None;

            int i;
            for (i = 0; i < uris.size(); ++i) {
                Uri uri = uris.get(i);
                String filePath;
                if (uri.toString().startsWith("file://")) {
                    filePath = FileUtils2.getPath(MainActivity.getInstance(), uri);
                } else {
                    filePath = FileUtils2.copyStreamToFile(MainActivity.getInstance(), uri, null);
                }

                String sizeError = FileUtils2.validateFileSize(filePath);
                if (!TextUtils.isEmpty(sizeError)) {
                    ToastHelper.showToastWithDuration(sizeError, contentType.ordinal());
                } else {
                    StringBuilder fileName = new StringBuilder();

                    switch (requestCode) {
                        case 1099:
                            messageType = ChatHelper.MessageType.FtImage;
                            fileName.append(FileUtils2.getSentImagesDir()).append("IMG-").append(AppUtils.formatCustom("yyyyMMdd-HHmmssSSS", System.currentTimeMillis()));
                            break;
                        case 1100:
                            messageType = ChatHelper.MessageType.DocShare;
                            break;
                        case 1101:
                            messageType = ChatHelper.MessageType.FtImage;
                            fileName.append(FileUtils2.getSentImagesDir()).append("IMG-").append(AppUtils.formatCustom("yyyyMMdd-HHmmssSSS", System.currentTimeMillis()));
                            break;
                        case 1102:
                            messageType = ChatHelper.MessageType.FtAudio;
                            fileName.append(FileUtils2.getSentAudiosDir()).append("AUD-").append(AppUtils.formatCustom("yyyyMMdd-HHmmssSSS", System.currentTimeMillis()));
                            break;
                        case 1103:
                            messageType = ChatHelper.MessageType.FtVideo;
                            fileName.append(FileUtils2.getSentVideosDir()).append("VID-").append(AppUtils.formatCustom("yyyyMMdd-HHmmssSSS", System.currentTimeMillis()));
                            break;
                        case 1104:
                            String path = FileUtils2.getPath(MainActivity.getInstance(), uris.get(i));
                            if (!TextUtils.isEmpty(path)) {
                                messageType = ChatHelper.FileInfo.getMessageType(path);
                            }

                            fileName.append(FileUtils2.getSentDocsDir()).append("DOC-").append(AppUtils.formatCustom("yyyyMMdd-HHmmssSSS", System.currentTimeMillis()));
                    }

                    if (messageType != ChatHelper.MessageType.None) {
                        if (requestCode == 1100) {
                            this.sendFile(messageType, filePath, i == uris.size() - 1);
                        } else {
                            String suffix = FileUtils2.getFileExtension(FileUtils2.getFileName(filePath));
                            if (TextUtils.isEmpty(fileName.toString())) {
                                StringBuilder timestampBuilder = new StringBuilder();
                                timestampBuilder.append(System.currentTimeMillis());
                                fileName = new StringBuilder(timestampBuilder.toString());
                            }

                            StringBuilder targetNameBuilder = new StringBuilder();
                            targetNameBuilder.append(fileName.toString());
                            targetNameBuilder.append(".");
                            targetNameBuilder.append(suffix);
                            String realFileName = targetNameBuilder.toString();
                            ChatHelper.FileItem item = new ChatHelper.FileItem();
                            item.sourcePath = filePath;
                            item.targetPath = realFileName;
                            item.messageType = messageType;
                            item.copied = false;
                            item.isForwarded = false;
                            item.isLast = i == uris.size() - 1;
                            fileItems.add(item);
                        }
                    }
                }
            }

            if (fileItems.size() != 0) {
                FileUtils2.queueMedia(fileItems, false);
            }

        }
    }

    public void refreshContact(boolean refreshProfile, boolean refreshHeader)
    {
        if (refreshProfile) {
            openChatProfile();
            MainActivity.getInstance().setWidgetInfo(currentChat);
            updateInputState(false);
        }

        if (refreshHeader) {
            if (!currentChat.isGroup) {
                ChatHelper.Contact contact = AppController.getInstance().findContact(currentChat.mobileNo);
                if (contact != null) {
                    currentChat = contact;
                }
            }

            updateHeader();
        }

    }

    public String sendFile(ChatHelper.MessageType type, String path, boolean isLast)
    {
        hideJumpToBottom("sendFt");
        String sizeError = FileUtils2.validateFileSize(path);
        if (!TextUtils.isEmpty(sizeError)) {
            ToastHelper.showToastWithDuration(sizeError, contentType.ordinal());
            return null;
        }
        String defaultDuration = "7200";
        if (isBlastChat) {
            for (ChatHelper.Contact contact : broadcastContacts) {
                StringBuffer messageId = new StringBuffer();
                MOCA_STATUS_CODE status;
                if (type == ChatHelper.MessageType.DocShare) {
                    String duration;
                    if (!TextUtils.isEmpty(autoDeleteMediaValue)) {
                        duration = autoDeleteMediaValue;
                    } else {
                        duration = "7200";
                    }

                    if (contact.isGroup) {
                        status = Moca.instance().sendDocumentToGroup(contact.groupId, messageId, path, duration);
                    } else {
                        status = Moca.instance().sendDocumentToContact(contact.mobileNo, messageId, path, duration);
                    }
                } else if (contact.isGroup) {
                    status = Moca.instance().sendFileToGroup(contact.groupId, messageId, path, autoDeleteMediaValue);
                } else {
                    status = Moca.instance().sendFileToContact(contact.mobileNo, messageId, path, autoDeleteMediaValue);
                }

                if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    ChatHelper.FileInfo fileInfo = new ChatHelper.FileInfo(true, path);
                    ChatHelper.ChatMessage message = ChatViewController.buildMessage(contact, messageId.toString(), path, type, fileInfo, this.buildDraftParams(true));
                    AppController.getInstance().addMessage(message, false);
                    continue;
                }
                if (status == MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED && type == ChatHelper.MessageType.DocShare) {
                    AppUtils.showSubscriptionRequired();
                    return null;
                }
            }
            if (isLast) {
                MainActivity.getInstance().navigateBack(TAG + "=>sendFt");
            }

            return null;
        }
        StringBuffer messageId = new StringBuffer();
        MOCA_STATUS_CODE status;
        if (type == ChatHelper.MessageType.DocShare) {
            String duration = defaultDuration;
            if (!TextUtils.isEmpty(autoDeleteMediaValue)) {
                duration = autoDeleteMediaValue;
            }

            if (currentChat.isGroup) {
                status = Moca.instance().sendDocumentToGroup(currentChat.groupId, messageId, path, duration);
            } else {
                status = Moca.instance().sendDocumentToContact(currentChat.mobileNo, messageId, path, duration);
            }
        } else if (currentChat.isGroup) {
            status = Moca.instance().sendFileToGroup(currentChat.groupId, messageId, path, autoDeleteMediaValue);
        } else {
            status = Moca.instance().sendFileToContact(currentChat.mobileNo, messageId, path, autoDeleteMediaValue);
        }

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            ChatHelper.FileInfo fileInfo = new ChatHelper.FileInfo(true, path);
            sendChatMessage(messageId.toString(), path, type, fileInfo);
            return messageId.toString();
        }

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED && type == ChatHelper.MessageType.DocShare) {
            AppUtils.showSubscriptionRequired();
            return null;
        }
        LanguageManager.getLocalized("W116", "Unable to send. Try again later.");
        ToastHelper.showToastWithDuration("Unable to send. Try again later.", contentType.ordinal());
        return null;
    }

    @Override
    public void onResult(boolean success, String result, ArrayList<String> selectedPaths)
    {
        if (!success) {
            return;
        }
        handler.post(() -> {
            handleSelectedFile(selectedPaths, result);
        });
    }

    public void applyPendingListUpdate()
    {
        if (pendingListUpdate) {
            pendingListUpdate = false;
            refreshMessages("updateListView", false, false, false);
        }
    }

    @Override
    public void onEvent(String eventType, View view)
    {
        if (eventType.equals("end")) {
            this.onActionDone(view);
        }

    }

    public static ChatHelper.MessageKind patternType = ChatHelper.MessageKind.None;


    private final int dateHeaderColor = Color.parseColor("#C0C0C0");

    private boolean firstScroll = true;
    private LinearLayout toolbarLayout;
    private ImageView backButton;

    private TextView titleView;
    private ImageView cameraButton;
    private RelativeLayout headerLayout;
    private LinearLayout footerLayout;
    private ArrayList<Integer> selectedPositions = new ArrayList<>();

    private boolean panelVisible = false;

    private int pendingCount = 0;

    private static boolean restrictedMode = false;
    private boolean ignoreTextChanges = true;
    private ArrayList<ChatHelper.ChatMessage> pendingDeleteMessages = new ArrayList<>();
    private View contentView;
    private final List<String> pendingIds = new ArrayList<>();
    private boolean loading = false;
    private PopupMenu2 menuPopup = null;
    private final List<PopupMenu2.MenuItem2> menuItems = new ArrayList<>();
    private String patternText;
    private AlertDialog callDialog = null;

    private int activeAction = -1;
    private String searchQuery = "";
    private OptionsSheet optionsSheet;
    private OptionsSheet.Options sheetOptions;
    private int sheetMode;
    private RadioButton firstOption;
    private RadioButton secondOption;
    private RadioButton thirdOption;
    private RadioButton fourthOption;

    private void setupListeners() {
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int firstVisible = 0;
            private int lastVisible = 0;

            @Override
            public void onScrollStateChanged(final RecyclerView view, final int newState) {
                try {
                    messageList.requestFocus();
                    if (panelVisible) {
                        setPanelVisible(false);
                    }
                    // The itemCount > firstVisible check keeps getItem inside the messageAdapter's range
                    // when the list shrank after the last onScrolled.
                    if (messageAdapter != null && messageAdapter.getItemCount() != 0 && messageAdapter.getItemCount() > firstVisible) {
                        final ChatHelper.ChatMessage message = messageAdapter.getMessage(firstVisible);
                        if (firstScroll) {
                            firstScroll = false;
                        }
                        dateHeader.setBackground(ImageUtils.createRoundRectDrawable(dateHeaderColor, 5));
                        // Date header follows the first visible message
                        if (message.type != ChatHelper.MessageType.Info) {
                            if (AppUtils.isToday(message.time)) {
                                dateHeader.setVisibility(View.GONE);
                            } else if (AppUtils.isYesterday(message.time)) {
                                dateHeader.setVisibility(View.VISIBLE);
                                LanguageManager.getLocalized("V149", "Yesterday");
                                dateHeader.setText("Yesterday");
                            } else {
                                dateHeader.setVisibility(View.VISIBLE);
                                dateHeader.setText(AppUtils.formatDayHeader(message.time));
                            }
                        }
                        if (firstVisible == 0) {
                            dateHeader.setVisibility(View.INVISIBLE);
                        }
                        updateScrollButton(lastVisible);
                        // Near the top: fetch older messages
                        if (firstVisible < 5) {
                            sendPaginationRequest();
                        }
                    }
                } catch (final Exception ignored) {
                }
                super.onScrollStateChanged(view, newState);
            }

            @Override
            public void onScrolled(final RecyclerView view, final int dx, final int dy) {
                lastVisible = (firstVisible = layoutManager.findFirstVisibleItemPosition()) + view.getChildCount();
                super.onScrolled(view, dx, dy);
            }
        });
        clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        messageList.addOnItemTouchListener(new ItemTouchListener(MainActivity.getInstance(), messageList,
                new ItemTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(final View view, final int position) {
                if (position < 0) {
                    return;
                }
                try {
                    if (hasSelection) {
                        final ChatHelper.ChatMessage message = messageAdapter.getMessage(position);
                        updateActionMode(!messageAdapter.getSelectedIds().contains(message.id), position);
                    }
                } catch (final Exception ignored) {
                }
            }

            @Override
            public void onItemLongClick(final View view, final int position) {
                try {
                    final ChatHelper.ChatMessage message = messageAdapter.getMessage(position);
                    if (message != null && !message.isNotice() && !hasSelection) {
                        selectedPositions = new ArrayList<>();
                        pendingDeleteMessages = new ArrayList<>();
                        AppUtils.hideKeyboard();
                        hasSelection = true;
                        // Only the first long click after a reset records firstSelectedIndex,
                        // because later ones find it no longer -1.
                        if (firstSelectedIndex == -1) {
                            firstSelectedIndex = position;
                        }
                        if (actionMode == null) {
                            actionMode = MainActivity.getInstance().startActionMode(actionModeCallback);
                        }
                        updateActionMode(true, position);
                    }
                } catch (final Exception ignored) {
                }
            }
        }));
        messageInput.setOnFocusChangeListener((view, hasFocus) -> focusComposer(view, hasFocus));
        messageInput.addTextChangedListener(new TextWatcher() {
            private void onScribbleDetected() {
                updateFormatButtons();
                if (restrictedMode) {
                    LogUtils.log("", TAG + "=>scribble");
                }
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                final int length = editable.length();
                onTypingChanged(length);
                if (length == 0) {
                    return;
                }
                final String text = editable.toString();
                if (Emojicon.hasEmojiPrefix(text)) {
                    handler.post(() -> onScribbleDetected());
                }
            }

            @Override
            public void beforeTextChanged(final CharSequence sequence, final int start, final int count, final int after) {
                sequence.length();
            }

            @Override
            public void onTextChanged(final CharSequence sequence, final int start, final int before, final int count) {
                if (!ignoreTextChanges) {
                    final String text = sequence.toString();
                    if (InputPattern.matches(text)) {
                        patternText = describePattern(new InputPattern(text));
                    } else {
                        patternText = "";
                        patternType = ChatHelper.MessageKind.None;
                    }
                }
            }
        });
    }
    private void showOverflowMenu(final boolean bMakeAMDialog) {
        if (menuPopup != null) {
            if (menuPopup.isShowing()) {
                menuPopup.dismiss();
            }
            menuPopup = null;
        }
        if (!bMakeAMDialog) {
            return;
        }
        AppUtils.hideKeyboard();
        menuItems.clear();
        if (restrictedMode) {
            LanguageManager.getLocalized("D223", "Share location");
            menuItems.add(new PopupMenu2.MenuItem2("share location", -1, "Share location"));
        } else {
            if (currentChat.isBlastGroup()) {
                if (messages.size() > 0 && canSearch()) {
                    LanguageManager.getLocalized("D306", "Search");
                    menuItems.add(new PopupMenu2.MenuItem2("search", -1, "Search"));
                }
                LanguageManager.getLocalized("", "Share location");
                menuItems.add(new PopupMenu2.MenuItem2("share location", -1, "Share location"));
                LanguageManager.getLocalized("D231", "Whiteboard");
                menuItems.add(new PopupMenu2.MenuItem2("whiteboard", -1, "Whiteboard"));
            } else {
                boolean bIsBlocked = false;
                boolean bIsAPI22 = false;
                if (currentChat.isGroup) {
                    bIsBlocked = !CallHelper.hasMobileContact(currentChat.groupId);
                    if (!bIsBlocked) {
                        final ChatHelper.GroupInfo group = AppController.getInstance().findGroup(currentChat.groupId);
                        if (group != null && (!group.isMember || !group.isEnabled)) {
                            bIsBlocked = true;
                        }
                    }
                    bIsAPI22 = true;
                } else if (!currentChat.isTemp) {
                    bIsAPI22 = currentChat.isReachable;
                }
                if (messages.size() > 0 && canSearch()) {
                    LanguageManager.getLocalized("D306", "Search");
                    menuItems.add(new PopupMenu2.MenuItem2("search", -1, "Search"));
                }
                if (bIsAPI22 && !currentChat.groupDisabled && !bIsBlocked) {
                    LanguageManager.getLocalized("D82", "Video call");
                    menuItems.add(new PopupMenu2.MenuItem2("video call", -1, "Video call"));
                    LanguageManager.getLocalized("D231", "Whiteboard");
                    menuItems.add(new PopupMenu2.MenuItem2("whiteboard", -1, "Whiteboard"));
                }
                if (currentChat.isGroup) {
                    LanguageManager.getLocalized("D290", "Manage Group");
                    menuItems.add(new PopupMenu2.MenuItem2("manage group", -1, "Manage Group"));
                }
                final String infoTitle = currentChat.isGroup ? "Group info" : "Contact info";
                LanguageManager.getLocalized(currentChat.isGroup ? "D60" : "D43", infoTitle);
                menuItems.add(new PopupMenu2.MenuItem2("info", -1, infoTitle));
                menuItems.add(new PopupMenu2.MenuItem2("add shortcut", -1, LanguageManager.getLocalized("", "Add shortcut")));
                if (bIsAPI22 && !currentChat.groupDisabled && !bIsBlocked) {
                    if (!currentChat.isGroup) {
                        LanguageManager.getLocalized("D232", "Show on map");
                        menuItems.add(new PopupMenu2.MenuItem2("show on map", -1, "Show on map"));
                    }
                    LanguageManager.getLocalized("D233", "Share location");
                    menuItems.add(new PopupMenu2.MenuItem2("share location", -1, "Share location"));
                }
                if (bIsAPI22 && !currentChat.isGroup && !currentChat.groupDisabled) {
                    final String s1 = currentChat.isBlocked ? "Unblock" : "Block";
                    LanguageManager.getLocalized(currentChat.isBlocked ? "V146" : "V252", s1);
                    menuItems.add(new PopupMenu2.MenuItem2("block", -1, s1));
                }
                if (!currentChat.groupDisabled && !bIsBlocked) {
                    LanguageManager.getLocalized("D47", "Clear chat");
                    menuItems.add(new PopupMenu2.MenuItem2("clear chat", -1, "Clear chat"));
                }
            }
        }

        if (chatSession != null) {
            LanguageManager.getLocalized("", "Sessions");
            menuItems.add(new PopupMenu2.MenuItem2("sessions", -1, "Sessions"));
        }

        activeAction = 1011;
        final FragmentActivity context = getActivity();
        menuPopup = new PopupMenu2(context, -1, null, null);

        menuPopup.setItems(menuItems, (position, checked, item) -> handleMenuAction(position, checked, item));
        menuPopup.setWidth(ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 240 : 275));
        menuPopup.setItemPadding(ScreenUtils.dpToPx(10));
        menuPopup.setCancelableOnTouchOutside(true);
        menuPopup.setGravity(Gravity.TOP | Gravity.END);
        menuPopup.setTitleEnabled(false);
        menuPopup.show();
    }
    private void onEmojiButtonClick(final View view) {
        emojiPopup.toggleVisibility();
    }
    public static void refreshMessage(final String id, final String path) {
        if (instance != null && instance.messageAdapter != null) {
            instance.messageAdapter.updateMessage(id, path);
        }
    }
    private void showClearChatDialog(final boolean bAllClear) {
        if (clearChatDialog != null && clearChatDialog.isShowing()) {
            return;
        }
        final AlertDialog.Builder newBuilder = new AlertDialog.Builder(MainActivity.getInstance(),
                        ThemeManager.isDark() ? android.R.style.Theme_DeviceDefault_Dialog_Alert :
                                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

        final View dialog = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.dialog_clear_chat_checkbox, null);

        final CheckBox dialogCbCheckBox = dialog.findViewById(R.id.dialogCbCheckBox);

        LanguageManager.getLocalized("", "Delete media from my phone");
        dialogCbCheckBox.setText("Delete media from my phone");
        dialogCbCheckBox.setVisibility(hasAttachments(messages) ? View.VISIBLE : View.GONE);
        dialogCbCheckBox.setTextColor(MainActivity.getMainTextColor());
        dialogCbCheckBox.setChecked(true);

        LanguageManager.getLocalized("", "Are you sure you want to clear messages in this chat?");
        newBuilder.setMessage("Are you sure you want to clear messages in this chat?");

        newBuilder.setView(dialog);

        LanguageManager.getLocalized("D22", "CANCEL");
        newBuilder.setNegativeButton("CANCEL",
                (dialog1, which) ->
                        dialog1.dismiss());

        final String clearLabel = bAllClear ? "CLEAR ALL MESSAGES" : "CLEAR";
        LanguageManager.getLocalized("", clearLabel);
        newBuilder.setPositiveButton(clearLabel,
                (dialog12, which) ->
                        onDeleteConfirmed(dialogCbCheckBox, dialog12, which));
        if (bAllClear) {
            LanguageManager.getLocalized("", "CLEAR ALL EXCEPT STARRED");
            newBuilder.setNeutralButton("CLEAR ALL EXCEPT STARRED",
                    (dialog1, which) ->
                            onSelectAllConfirmed(dialogCbCheckBox, dialog1, which));
        }

        clearChatDialog = newBuilder.create();
        clearChatDialog.setCancelable(true);
        clearChatDialog.setOnDismissListener(DialogInterface::dismiss);
        clearChatDialog.show();

        ThemeManager.getInstance().tintWindow(clearChatDialog.getWindow());
    }
    private void dismissClearChatDialog() {
        if (clearChatDialog != null) {
            if (clearChatDialog.isShowing()) {
                clearChatDialog.dismiss();
            }
            clearChatDialog = null;
        }
    }
    private void showCallDialog(final boolean bIsVideo) {
        if (callDialog != null && callDialog.isShowing()) {
            return;
        }
        final AlertDialog.Builder newBuilder = new AlertDialog.Builder(MainActivity.getInstance(),
                        ThemeManager.isDark() ? android.R.style.Theme_DeviceDefault_Dialog_Alert :
                                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

        final String prompt = "Start " +
                (bIsVideo ? "video " : "voice ") +
                (currentChat.isGroup ? "conference?" : "call?");
        LanguageManager.getLocalized("", prompt);
        newBuilder.setMessage(prompt);

        LanguageManager.getLocalized("D22", "CANCEL");
        newBuilder.setNegativeButton("CANCEL",
                (dialog1, which) ->
                        dialog1.dismiss());

        LanguageManager.getLocalized("", "CALL");
        newBuilder.setPositiveButton("CALL",
                (dialog12, which) ->
                        startCall(bIsVideo, dialog12, which));

        callDialog = newBuilder.create();
        callDialog.setCancelable(true);
        callDialog.setOnDismissListener(dialog1 -> onCallDialogDismissed(dialog1));
        callDialog.show();

        ThemeManager.getInstance().tintWindow(callDialog.getWindow());
    }
    private void dismissCallDialog() {
        if (callDialog != null) {
            if (callDialog.isShowing()) {
                callDialog.dismiss();
            }
            callDialog = null;
        }
    }
    private void onCameraButtonClick(final View view) {
        openCamera();
    }
    private void confirmDeleteStarred() {
        LanguageManager.getLocalized("W72", "Are you sure want to delete star message also?");

        alertInfo = new RecordInfo(1009, null, "Are you sure want to delete star message also?");
        LanguageManager.getLocalized("D19", "Yes");
        LanguageManager.getLocalized("V50", "Cancel");
        alertInfo.setDetails("Yes", "Cancel");
        pendingDeleteMessages.clear();
        pendingDeleteMessages.addAll(getSelectedMessages());

        showAlertDialog();
    }
    private void dismissConfirmDialog() {
        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            confirmDialog = null;
        }
    }
    private void showDeleteDialog(final ArrayList<ChatHelper.ChatMessage> arrayMessages) {
        if (deleteDialog != null && deleteDialog.isShowing()) {
            return;
        }
        boolean bDeleteForMe = false;
        boolean bDeleteForAll = true;
        // Delete for everyone only when every message is own, sent and still intact
        for (final ChatHelper.ChatMessage uiMessage: arrayMessages) {
            if (!uiMessage.isMine ||
                    uiMessage.deleted ||
                    uiMessage.isExpired ||
                    uiMessage.status == ChatHelper.MessageStatus.Queued) {

                bDeleteForAll = false;
                bDeleteForMe = currentChat.isGroup;
                break;
            }
        }

        final AlertDialog.Builder newBuilder = new AlertDialog.Builder(MainActivity.getInstance(),
                ThemeManager.isDark() ? android.R.style.Theme_DeviceDefault_Dialog_Alert :
                        android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

        final View dialog = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.dialog_clear_chat_checkbox, null);

        final CheckBox dialogCbCheckBox = dialog.findViewById(R.id.dialogCbCheckBox);

        final String deletePrompt = arrayMessages.size() == 1 ?
                "Delete Message?" :
                "Delete Messages?";
        LanguageManager.getLocalized("", deletePrompt);
        LanguageManager.getLocalized("", "Delete media from my phone");
        dialogCbCheckBox.setText("Delete media from my phone");
        dialogCbCheckBox.setTextColor(MainActivity.getMainTextColor());

        final boolean bSeparateCheckBox = hasAttachments(arrayMessages);
        dialogCbCheckBox.setVisibility(bSeparateCheckBox ? View.VISIBLE : View.GONE);
        dialogCbCheckBox.setChecked(true);

        newBuilder.setMessage(deletePrompt);
        if (bSeparateCheckBox) {
            newBuilder.setView(dialog);
        }

        if (!currentChat.isGroup || bDeleteForMe) {
            LanguageManager.getLocalized("D319", "Delete for me");
            newBuilder.setNegativeButton("Delete for me",
                    (dialog1, which) ->
                            onDeleteConfirmed(dialogCbCheckBox, arrayMessages, dialog1, which));
        }

        if (bDeleteForAll) {
            LanguageManager.getLocalized("D320", "Delete for everyone");
            newBuilder.setPositiveButton("Delete for everyone",
                    (dialog12, which) ->
                            onDeleteAllConfirmed(dialogCbCheckBox, arrayMessages, dialog12, which));
        }
        LanguageManager.getLocalized("V50", "Cancel");
        newBuilder.setNeutralButton("Cancel",
                (dialog13, which)-> {
                    dialog13.dismiss();
                    arrayMessages.clear();
                });

        deleteDialog = newBuilder.create();
        deleteDialog.setCancelable(true);
        deleteDialog.setOnDismissListener(dialogInterface -> {
            dialogInterface.dismiss();
        });
        deleteDialog.show();

        ThemeManager.getInstance().tintWindow(deleteDialog.getWindow());
    }

    private void closeAction(final int iActionType) {
        if (activeAction == -1) {
            return;
        }
        switch (iActionType) {
            case 1009:
                dismissConfirmDialog();
                break;

            case 1011:
                showOverflowMenu(false);
                break;

            case 1004:
                showOptionsSheet(false);
                break;

            case 1006:
                dismissAttachPopup();
                break;

            case -1:
                dismissProgressDialog2();

                dismissAttachPopup();
                showSearchBar(false);
                showOptionsSheet(false);
                dismissConfirmDialog();

                MainActivity.getInstance().closeOptionsMenu();
                if (getActivity().getWindow().hasFeature(Window.FEATURE_OPTIONS_PANEL)) {
                    getActivity().getWindow().closePanel(Window.FEATURE_OPTIONS_PANEL);
                }
                break;

            case 1001:
                dismissProgressDialog2();
                break;

            case 1002:
                showSearchBar(false);
                break;
        }

        if (activeAction == iActionType || iActionType == -1) {
            activeAction = -1;
        }
    }

    private boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            sendButton.performClick();
            return true;
        }
        return false;
    }
    public static void showTypingStatus(final String name, final String sName, final boolean womble) {
        if (instance == null) {
            return;
        }
        if (isCurrentChat(sName, name)) {
            String mName;
            if (!TextUtils.isEmpty(name)) {
                final ChatHelper.Contact thread =
                        AppController.getInstance().findContact(sName);

                if (thread == null) {
                    mName = sName;
                } else if (TextUtils.isEmpty(thread.nickname)) {
                    mName = TextUtils.isEmpty(thread.displayName) ? sName : thread.displayName;
                } else {
                    mName = thread.nickname;
                }
            } else {
                mName = TextUtils.isEmpty(currentChat.nickname) ?
                        (TextUtils.isEmpty(currentChat.displayName) ? sName : currentChat.displayName) :
                        currentChat.nickname;
            }
            instance.showTypingIndicator(mName, womble);
        }
    }
    private void showOptionsSheet(final boolean bMakeAMDialog) {
        if (optionsSheet != null) {
            if (optionsSheet.isShowing()) {
                optionsSheet.dismiss();
            }
            optionsSheet = null;
        }
        if (!bMakeAMDialog) {
            return;
        }
        activeAction = 1004;

        optionsSheet = new OptionsSheet(getActivity());
        optionsSheet.setMode(sheetMode);
        optionsSheet.bind(sheetOptions, this);
        optionsSheet.show();
    }
    private void dismissAttachPopup() {
        if (attachPopup != null) {
            if (attachPopup.isShowing()) {
                attachPopup.dismiss();
            }
            attachPopup = null;
        }
    }
    private RadioButton offRadio;
    private RadioButton minutesRadio;
    private RadioButton hoursRadio;
    private RadioButton daysRadio;
    private boolean historyLoaded = false;
    private boolean callStarted = false;

    // Sends the given (or typed) text to the current chat or to every broadcast contact;
    // long text is split into chunks of at most 40960 characters, preferably at a space.
    private boolean sendMessage(String text) {
        if (currentChat.isBlocked) {
            showUnblockPrompt();
            return false;
        }
        sendButton.setEnabled(false);
        if (currentChat.isGroup) {
            ChatHelper.GroupInfo group = AppController.getInstance().findGroup(currentChat.groupId);
            if (group != null && !group.isEnabled) {
                return false;
            }
        }
        String candidate;
        if (!replyMode && !TextUtils.isEmpty(pendingStickerId)) {
            candidate = pendingStickerId;
            pendingStickerId = null;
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
        if (candidate == null && !MessageHelper.isSpecialMessage(body)) {
            body = MessageHelper.formatEscapedText(body, boldOn, isTyping, isItalicOn);
        }
        int mode = -1;
        QuoteMessage quote = this.messageInfo;
        if (quote != null) {
            quote.rmsg = body;
            body = QuoteMessage.toXml(quote);
            messageMode = ChatHelper.MessageKind.CopyQuote;
            this.messageInfo = null;
            mode = 0;
        }
        quoteText.setText("");
        quoteLayout.setVisibility(View.GONE);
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
        MOCA_STATUS_CODE code = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        StringBuffer buffer = null;
        String chunk = body;
        int lastSpace = 0;
        int failures = 0;
        for (int offset = 0; offset < body.length(); offset += lastSpace == 0 ? 40960 : lastSpace) {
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
            if (messageMode == ChatHelper.MessageKind.TestUpcomingFeature) {
                chunk = AppUtils.encodeBase64(chunk, true);
            }
            if (mode < 0) {
                prepareText(chunk, mode);
                if (LinkUtils.isLink(chunk)) {
                    chunk = new LinkMessage(chunk).toXml();
                    messageMode = ChatHelper.MessageKind.Url;
                }
            }
            ChatHelper.ImMessage imMessage = new ChatHelper.ImMessage(chunk, 0, messageMode);
            chunk = imMessage.toXml();
            if (isBlastChat) {
                for (ChatHelper.Contact contact : broadcastContacts) {
                    buffer = new StringBuffer();
                    if (contact != null) {
                        if (contact.isGroup) {
                            code = Moca.instance().sendGroupIM(chunk, contact.groupId, this.autoDeleteTextValue, buffer);
                        } else {
                            code = Moca.instance().sendIM(chunk, contact.mobileNo, this.autoDeleteTextValue, buffer);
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
                    if (!TextUtils.isEmpty(pendingCaption)) {
                        if (currentChat.isGroup) {
                            code = Moca.instance().editGroupIM(chunk, currentChat.groupId, pendingCaption);
                        } else {
                            code = Moca.instance().editIM(chunk, currentChat.mobileNo, pendingCaption);
                        }
                    } else if (currentChat.isGroup) {
                        code = Moca.instance().sendGroupIM(chunk, currentChat.groupId, this.autoDeleteTextValue, buffer);
                    } else {
                        code = Moca.instance().sendIM(chunk, currentChat.mobileNo, this.autoDeleteTextValue, buffer);
                    }
                }
            }
            ChatHelper.Contact current = currentChat;
            if (current != null && current.trackFeatures && chatSession != null && !chatSession.features.contains("im")) {
                chatSession.features.add("im");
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
                if (kind == none) {
                    chunk = imMessage.body;
                }
                sendMessage(buffer.toString(), chunk, ChatHelper.MessageType.Msg, null, editing, mode);
                clearAttachmentPreview();
                messageMode = none;
                if (mode == 0 || editing) {
                    failures = 0;
                    break;
                }
            } else {
                failures++;
            }
        }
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

    public static void updateChatView(String text) {
        ChatViewController fragment = instance;
        if (fragment != null) {
            MessageAdapter adapter = fragment.messageAdapter;
            if (adapter != null) {
                adapter.updateLikeCounts(text, fragment.messageList);
            }
        }
    }

    private boolean hasAttachments(ArrayList<ChatHelper.ChatMessage> list) {
        for (ChatHelper.ChatMessage item : list) {
            ChatHelper.FileInfo file = item.attachment;
            if (file != null && (!TextUtils.isEmpty(file.path) || !TextUtils.isEmpty(item.attachment.url))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pages are 50 messages; offset is requestedPages * 50. A non-empty pendingPageRequestId marks an
     * outstanding request: this call then only lowers uiMoreCount and clears the marker.
     * Multi-recipient and broadcast chats never page.
     */
    private void sendPaginationRequest() {
        String tag = TAG;
        StringBuilder builder = new StringBuilder().append("sendPaginationRequest mOldHistoryMoreCount:").append(unseenCount)
                .append(", mContactChatHistory.UiMoreCount:");
        ChatHelper.Conversation room = chatRoom;
        LogUtils.log(tag, builder.append(room != null ? Integer.valueOf(room.uiMoreCount) : null).toString());
        ChatHelper.Contact contact = currentChat;
        if (contact != null && !isBlastChat && !contact.isGroup) {
            if (room != null && unseenCount <= room.uiMoreCount) {
                ChatHelper.Contact currentContact = currentChat;
                boolean group = currentContact.isGroup;
                String type = group ? "group" : "contact";
                String id = group ? currentContact.groupId : currentContact.mobileNo;
                int offset = room.requestedPages * 50;
                if (!TextUtils.isEmpty(pendingPageRequestId)) {
                    this.chatRoom.uiMoreCount--;
                    pendingPageRequestId = "";
                    return;
                }
                int limit = room.totalCount;
                if (limit != -1 && offset > limit) {
                    refreshListView("sendPaginationRequest3", true);
                    this.chatRoom.uiMoreCount++;
                    return;
                }
                int nextEnd = offset + 50;
                if (nextEnd > messages.size()) {
                    int count;
                    if (!TextUtils.isEmpty(currentChat.highlightedId)) {
                        offset = -1;
                        count = -1;
                    } else {
                        count = 50;
                    }
                    lastRefreshTime = System.currentTimeMillis();
                    String requestId = "ui3_" + lastRefreshTime;
                    if (Moca.instance().requestPaginationData(requestId, offset, count, type, id) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        pendingPageRequestId = requestId;
                        this.chatRoom.requestedPages++;
                    }
                } else {
                    refreshListView("sendPaginationRequest5", true);
                    if (messages.size() - nextEnd < 10) {
                        this.chatRoom.uiMoreCount--;
                    }
                }
            } else {
                refreshListView("sendPaginationRequest6", true);
            }
        }
    }

    private void refreshListView(String text, boolean loadMore) {
        refreshMessages("updateListView->" + text, loadMore, false, false);
    }

    /**
     * Checks every message when allMessages is true, otherwise only the selection. True if any is starred;
     * false for an empty list.
     */
    private boolean hasStarredMessages(boolean allMessages) {
        ArrayList list;
        if (allMessages) {
            list = new ArrayList<>(messages);
        } else {
            list = getSelectedMessages();
        }
        if (list.size() != 0) {
            for (int i = 0; i < list.size(); i++) {
                if (((ChatHelper.ChatMessage) list.get(i)).isStarred) {
                    return true;
                }
            }
        }
        return false;
    }

    private void startCall(boolean video, DialogInterface dialog, int which) {
        dialog.dismiss();
        callStarted = true;
        ChatHelper.Contact contact = currentChat;
        if (contact.isGroup) {
            ContactsPickerFragment.openPicker(video ? ContactsPickerFragment.PickerType.GroupVideoCall : ContactsPickerFragment.PickerType.GroupAudioCall, currentChat.groupId, null, "groupcall", "");
        } else {
            CallHelper.makeCall(contact.mobileNo, video);
        }
    }

    private void updateTypingStatus(int state) {
        if (state != 0) {
            if (System.currentTimeMillis() - lastTypingTime > 3100L) {
                lastTypingTime = System.currentTimeMillis();
                handler.removeCallbacks(typingRunnable);
                handler.post(typingRunnable);
            }
        } else if (MainActivity.accountInfo.IsActive && typingSent) {
            typingSent = false;
            if (!TextUtils.isEmpty(currentChat.groupId)) {
                Moca.instance().sendGroupIMTypingStatus(currentChat.groupId, false);
            } else {
                Moca.instance().sendIMTypingStatus(currentChat.mobileNo, false);
            }
        }
    }

    private void dismissFooter() {
        AudioPlayer player = attachmentMenu;
        if (player != null) {
            player.setVisible(false);
        }
    }

    private void layoutPreview() {
        ScreenUtils.ScreenInfo screen = ScreenUtils.getScreenInfo();
        int width = screen.width;
        int height = screen.height;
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
            if (!contact.isGroup) {
                CallHelper.endPreCall(null, contact.mobileNo);
            }
        }
    }

    /**
     * isMedia selects which field is set. Counts of 0 or below store an empty string. autoDeleteTextValue is
     * passed to every IM send call.
     */
    private void setAutoDeleteValue(int count, boolean isMedia) {
        if (isMedia) {
            if (count > 0) {
                autoDeleteMediaValue = "" + count;
            } else {
                autoDeleteMediaValue = "";
            }
        } else if (count > 0) {
            autoDeleteTextValue = "" + count;
        } else {
            autoDeleteTextValue = "";
        }
    }

    public static void notifyMessageStatus(String text, long first, long second) {
        ChatViewController fragment = instance;
        if (fragment != null) {
            MessageAdapter adapter = fragment.messageAdapter;
            if (adapter != null) {
                adapter.updateDownloadProgress(text, first, second, fragment.messageList);
            }
        }
    }

    private boolean allMessagesRead(List<ChatHelper.ChatMessage> list) {
        for (ChatHelper.ChatMessage item : list) {
            if (item.status != ChatHelper.MessageStatus.Read) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the group for the chosen tab (1, 2 or 3) is shown; any other value hides all three.
     */
    private void showTabPanel(int tab) {
        minutesGroup.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
        hoursGroup.setVisibility(tab == 2 ? View.VISIBLE : View.GONE);
        daysGroup.setVisibility(tab != 3 ? View.GONE : View.VISIBLE);
    }

    private boolean matchesSearch(ChatHelper.ChatMessage item) {
        QuoteMessage quote = item.quote;
        String text;
        if (quote != null) {
            text = quote.rmsg;
        } else {
            ReplyMessage reply = item.reply;
            if (reply != null) {
                text = reply.text;
            } else {
                ForwardMessage forward = item.forward;
                if (forward != null) {
                    text = forward.msg;
                } else {
                    ContactShare share = item.contactShare;
                    if (share != null) {
                        String name = share.name;
                        String number = share.number;
                        return name.toLowerCase().contains(currentSearch) || number.contains(currentSearch);
                    }
                    LocationInfo location = item.location;
                    text = location != null ? location.toShortAddress() : item.text;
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
        attachIcon.setColorFilter(color);
        if (fontStyleEnabled) {
            fontStyleButton.setColorFilter(color);
        }
        fontStyleText.setTextColor(color);
        attachButton.setColorFilter(color);
        micButton.setColorFilter(color);
        fileButton2.setColorFilter(color);
        micButton2.setColorFilter(color);
    }

    public static void notifyMessageUpdated(ChatHelper.ChatMessage item) {
        ChatViewController fragment = instance;
        if (fragment != null) {
            MessageAdapter adapter = fragment.messageAdapter;
            if (adapter != null) {
                adapter.replaceMessage(item);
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
                return currentChat.mobileNo.equals(number);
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
            replyMode = settings.chat.replyMode;
        }
    }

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
        if (!isBlastChat) {
            if (currentChat.isGroup) {
                ChatHelper.GroupInfo group = AppController.getInstance().findGroup(currentChat.groupId);
                if (group == null) {
                    return;
                }
                group.fillName();
                MainActivity.getInstance().updateProfileHeader(com.pelvino.triton.R.drawable.group, group.picturePath, null, true, group.groupName, null);
            } else {
                MainActivity activity = MainActivity.getInstance();
                ChatHelper.Contact contact = currentChat;
                activity.updateProfileHeader(com.pelvino.triton.R.drawable.profile_icon, contact.picturePath, contact.presence, contact.isGroup, contact.displayName, contact.presence);
            }
        } else {
            MainActivity.getInstance().updateProfileHeader(com.pelvino.triton.R.drawable.group, null, null, true, currentChat.displayName, null);
        }
    }

    private boolean hasVisibleUnsent() {
        for (ChatHelper.ChatMessage item : messages) {
            if (item.isQueued()) {
                return true;
            }
        }
        return false;
    }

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
        fontStyleLayouts.setVisibility(View.GONE);
        updateFormatButtons();
    }

    public static boolean hasPendingRoom() {
        return !TextUtils.isEmpty(pendingActionKey);
    }

    private String prepareText(String text, int mode) {
        return text;
    }

    private void onDeleteClicked(DialogInterface dialog, int which) {
        dismissProgressDialog2();
        if (alertInfo.kind == 1009) {
            if (currentChat.isGroup) {
                deleteMessages(pendingDeleteMessages);
                pendingDeleteMessages.clear();
            } else {
                showDeleteDialog(pendingDeleteMessages);
            }
        }
    }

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
        boolean empty = TextUtils.isEmpty(currentChat.highlightedId);
        int result = -1;
        if (empty && lastPosition == 0 && TextUtils.isEmpty(scrollTargetId) && anchorOffset == 0) {
            int pages = this.chatRoom.uiMoreCount;
            int total = pageSize * pages * 3;
            return remaining != pages * 10 + 1 && total <= remaining ? remaining - total : result;
        }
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
	private RadioButton minutesUnitButton;
	private RadioButton hoursUnitButton;
	private RadioButton daysUnitButton;
	private AlertDialog activeDialog = null;

	
	public void refreshMessages(String action, boolean loadMore,
			boolean smoothScroll, boolean needScroll) {
		
		if (messageAdapter == null) {
			messageAdapter = new MessageAdapter(getActivity());
			messageList.setAdapter(messageAdapter);
		}

		if (!currentChat.isLoaded()) {
			loadMessages(loadMore);
		}

		System.currentTimeMillis();

		messages = clubFileTransfers(messages);
		int offset = calculateRequestCount(messages.size());

		final List<ChatHelper.ChatMessage> currentPageMessages = new ArrayList<>();

		for (int i = offset + 1; i < messages.size(); i++) {
			currentPageMessages.add(messages.get(i));
		}

		boolean isReversed = unreadCount == 0;

		int resultCount = messageAdapter.setData(
			currentPageMessages,
			selectedIds,
			isSearching,
			currentSearch,
			isReversed,
			"chatview"
		);

		int itemCount = messageAdapter.getItemCount();

		if (layoutManager == null)
			return;

		int lastVisibleItemPosition = (layoutManager.findFirstVisibleItemPosition()  + layoutManager.getChildCount());

		if (smoothScroll && chatRoom != null && chatRoom.pendingCount > 1) {
			smoothScroll = false;
		}

		if (needScroll && smoothScroll && (itemCount - lastVisibleItemPosition > 5)) {
			smoothScroll = false;
		}

		if (isSearching && resultCount == 0 && !currentSearch.isEmpty()) {
			noResultsText.setVisibility(View.VISIBLE);
			String formatted = LanguageManager.formatString(
				"",
				"No results found for '%s'",
				currentSearch
			);

			noResultsText.setText(formatted);

		} else {
			noResultsText.setVisibility(View.GONE);
		}

		if (chatRoom != null && !TextUtils.isEmpty(chatRoom.pendingDraft)) {
			currentChat.draft = chatRoom.pendingDraft;
			chatRoom.pendingDraft = "";
		}

		// Clearing searchRequestId and filling scrollTargetId makes this jump to the matched message run only
		// once per search.
		if (isSearching) {
			if (searchRequestId != null) {
				if (TextUtils.isEmpty(scrollTargetId)) {
					searchRequestId = null;
					scrollTargetId = messageAdapter.findMessageId(currentSearch);
					messageAdapter.scrollToMessage(scrollTargetId, messageList);
				}
			}
		}

		if (!scrollToPendingMessage()) {
			if (loadMore || smoothScroll) {
				hideJumpToBottom("updateListView");
			}
		}

		if (messageAdapter.getItemCount() < 5) {
			scrollToBottomLayout.setVisibility(View.GONE);
		}

		updateLastMessageLabel();

		if (isSending) {
			handler.postDelayed(() -> dismissPendingAction(), 1000);
		}
	}

	/**
	 * Counts only while scrollToBottomLayout is visible; from 100 upward the badge shows "99+".
	 */
	public void incrementUnread() {
		if (scrollToBottomLayout.getVisibility() == View.VISIBLE) {
			if (unreadBadge.getVisibility() == View.GONE) {
				unreadBadge.setVisibility(View.VISIBLE);
			}

			unreadCount += 1;

			if (unreadCount < 100) {
				unreadBadge.setText("" + unreadCount);
			} else {
				unreadBadge.setText("99+");
			}
		}
	}

	@Override
	public void onClick(View view) {
		onActionDone(view);
	}

	@Override
	public void onAttach(Context context) {
		setInstance(this);
		super.onAttach(context);
	}

	public boolean isReady() {
		return isReady;
	}

	public void clearPendingPageRequest(String requestId, String extra) {
		if (pendingPageRequestId.equals(requestId)) {
			pendingPageRequestId = "";
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (filePicker != null) {
			filePicker.onOrientationChanged(newConfig);
		}

		if (messageAdapter != null) {
			messageAdapter.initMaxBubbleWidth();
		}

		if (attachmentMenu != null) {
			attachmentMenu.refresh();
		}
	}

	public void applySearch(String query) {
		if (messageAdapter != null) {
			messageAdapter.markMeetingActive(query);
		}
	}

	@Override
	public void onActionDone(View view) {
		if (currentChat == null)
			return;

		boolean refresh = false;

		switch (view.getId()) {

			case com.pelvino.triton.R.id.cvfIvSend:
				refresh = checkPendingScroll();
				break;

			case com.pelvino.triton.R.id.cvfTvFontStyle:

				if (currentChat != null) {
					boolean bold = !boldStyle;

					if (currentChat.isGroup) {
						if (CallHelper.hasMobileContact(currentChat.groupId)) {
							bold = !boldStyle;

						} else {
							bold = boldStyle;
						}

					} else {
						if (currentChat.isBlocked) {
							showUnblockPrompt();
							return;
						}
					}

					setFontStylePanelVisible(bold);
				}

				break;

			case com.pelvino.triton.R.id.cvfIvRichEmoji:

				AppUtils.hideKeyboard(messageInput);

				if (currentChat.isBlocked) {
					showUnblockPrompt();
					return;
				}

				if (!isAllowedType("emoji")) {
					return;
				}

				if (emojiPopup != null) {
					emojiPopup.toggleVisibility();
				}

				break;

			case com.pelvino.triton.R.id.cvfIvAttachment:

				AppUtils.hideKeyboard(messageInput);

				if (currentChat.isBlocked) {
					showUnblockPrompt();
					return;
				}

				if (!isAllowedType("attachment")) {
					return;
				}

				pendingRequestCode = 1002;
				showAttachmentPicker(true);
				break;

			case com.pelvino.triton.R.id.cvfIvVideo:

				AppUtils.hideKeyboard(messageInput);

				if (currentChat.isBlocked) {
					showUnblockPrompt();
					return;
				}

				if (!isAllowedType("attachment")) {
					return;
				}

				if (messageAdapter != null) {
					com.pelvino.triton.apputils.AudioPlayer player = messageAdapter.audioPlayer;

					if (player != null && player.isPlaying()) {
						messageAdapter.audioPlayer.pause();
					}
				}

				if (AppController.getInstance().hasActiveCall()) {
					LanguageManager.getLocalized(
						"",
						"Resource already in use..."
					);

					ToastHelper.showToastWithDuration("Resource already in use...", -1);
					return;
				}

				startCameraCapture();
				break;

			case com.pelvino.triton.R.id.cvfIvPredefined:

				if (currentChat.isBlocked) {
					showUnblockPrompt();
					return;
				}

				AppUtils.hideKeyboard(messageInput);

				if (attachmentMenu != null && attachmentMenu.isVisible()) {
					setOverlayVisible(false);
				} else {
					messageList.requestFocus();
					setOverlayVisible(true);
				}

				break;

			case com.pelvino.triton.R.id.cvfIvMic:

				AppUtils.hideKeyboard(messageInput);

				if (currentChat.isBlocked) {
					showUnblockPrompt();
					return;
				}

				if (!isAllowedType("attachment")) {
					return;
				}

				if (messageAdapter != null) {
					com.pelvino.triton.apputils.AudioPlayer player = messageAdapter.audioPlayer;

					if (player != null && player.isPlaying()) {
						messageAdapter.audioPlayer.pause();
					}
				}

				if (AppController.getInstance().hasActiveCall()) {
					LanguageManager.getLocalized(
						"",
						"Resource already in use..."
					);

					ToastHelper.showToastWithDuration("Resource already in use...", -1);
					return;
				}

				startAudioRecording();
				break;

			case com.pelvino.triton.R.id.cvfIvScribblePad:

				AppUtils.hideKeyboard(messageInput);

				if (currentChat.isBlocked) {
					showUnblockPrompt();
					return;
				}

				if (!isAllowedType("scribble")) {
					return;
				}

				showScribblePad(!scribblePad.isVisible());
				break;
		}

		if (refresh) {
			clearAttachmentPreview();
		}
	}

	/**
	 * Updates the state of input fields depending on whether current chat is enabled
	 */
	public void updateInputState(boolean enable) {
		if (currentChat == null) return;

		String status = "";

		if (currentChat.isGroup) {
			ChatHelper.GroupInfo group = AppController.getInstance().
				findGroup(currentChat.groupId);

			if (group == null) {
				MainActivity.getInstance().navigateBack(
					TAG + "=>setEnabled"
				);
				return;

			} else {
				if (currentChat.isMeeting &&
					AppController.getInstance().isInActiveCalls(
						currentChat.mobileNo)) {
					LanguageManager.getLocalized(
						"V315",
						"Type message");
					messageInput.setHint("Type message");
					messageInput.setEnabled(enable);
					sendButton.setEnabled(enable);
					return;
				}

				if (group.isDeleted) {
					status = "Not active in this group";
					enable = false;
					messageInput.setText("");

				} else if (!group.isEnabled) {

					messageInput.setText("");
					status = "Group Disabled";
					enable = false;
				}
			}

			if (TextUtils.isEmpty(status)) {
				if (!CallHelper.hasMobileContact(currentChat.groupId)) {
					status = "Disabled";
					enable = false;
				}
			}

		} else {

			if (currentChat.isDeleted) {
				messageInput.setText("");
				status = "Contact Deleted";
				enable = false;
			}
		}

		if (TextUtils.isEmpty(status)) {
			if (!currentChat.isActive) {
				status = "Inactive";
				enable = false;
			}
		}

		if (!TextUtils.isEmpty(status)) {
			messageInput.setHint(status);

		} else {
			enable = true;
			LanguageManager.getLocalized(
				"V315",
				"Type message");
			messageInput.setHint("Type message");
		}

		MainActivity.getInstance().invalidateOptionsMenu();

		messageInput.setEnabled(enable);
		micButton.setEnabled(enable);
		avatarView.setEnabled(enable);
		if (fontStyleEnabled) {
			fontStyleButton.setEnabled(enable);
		}
		documentButton.setEnabled(enable);
		fileButton.setEnabled(enable);
		attachButton.setEnabled(enable);
		sendButton.setEnabled(enable);
		fontStyleText.setEnabled(enable);
	}

	/**
	 * Caller can set the current chat using either a ChatThread instance, a List
	 * of contacts OR a hashMap for broadcast
	 */
	public void setConversation(Object object) {
		isBlastChat = false;
		ChatHelper.Contact chat = null;

		if (object != null) {
			if (object instanceof ChatHelper.Contact) {
				currentChat = (ChatHelper.Contact) object;

				ChatHelper.Contact storedContact = AppController.
					getInstance().findContact(currentChat.mobileNo);

				if (storedContact != null) {
					if (!storedContact.displayName.equalsIgnoreCase(currentChat.displayName)) {
						currentChat = storedContact;
					}
				}

				currentChat.normalize();
				return;

			} else if (object instanceof List) {
				broadcastContacts = (List<ChatHelper.Contact>) object;
				isBlastChat = true;
				chat = ChatHelper.Contact.blastGroup();

			} else if (object instanceof HashMap) {
				@SuppressWarnings("unchecked")
				HashMap<String, List<ChatHelper.Contact>> messageInfo = (HashMap<String, List<ChatHelper.Contact>>) object;
				isBlastChat = true;

				Map.Entry<String, List<ChatHelper.Contact>> entry =
					messageInfo.entrySet().iterator().next();

				String broadcastId = entry.getKey();
				broadcastContacts = entry.getValue();

				chat = ChatHelper.Contact.fromNumber(broadcastId);
			} else {
				return;
			}
		}

		currentChat = chat;
	}

	private class AutoDeleteChangeListener implements RadioGroup.OnCheckedChangeListener {

		AutoDeleteChangeListener(boolean isChecking) {}

		@Override
		public void onCheckedChanged(RadioGroup group, int id) {
			autoDeleteOption = 0;

			switch (id) {
				case com.pelvino.triton.R.id.adRbNone:
					autoDeleteOption = -1;
					showTabPanel(0);
					break;

				case com.pelvino.triton.R.id.adRbFiveMins:
					autoDeleteOption = 300;
					break;

				case com.pelvino.triton.R.id.adRbFiveHours:
					autoDeleteOption = 18000;
					break;

				case com.pelvino.triton.R.id.adRbThirtyMins:
					autoDeleteOption = 1800;
					break;

				case com.pelvino.triton.R.id.adRbMins:
					showTabPanel(1);
					break;

				case com.pelvino.triton.R.id.adRbHours:
					showTabPanel(2);
					break;

				case com.pelvino.triton.R.id.adRbDays:
					showTabPanel(3);
					break;

				case com.pelvino.triton.R.id.adRbOneMins:
					autoDeleteOption = 60;
					break;

				case com.pelvino.triton.R.id.adRbOneHours:
					autoDeleteOption = 3600;
					break;

				case com.pelvino.triton.R.id.adRbSixHours:
					autoDeleteOption = 21600;
					break;

				case com.pelvino.triton.R.id.adRbOneDays:
					autoDeleteOption = 86400;
					break;

				case com.pelvino.triton.R.id.adRbTwoDays:
					autoDeleteOption = 172800;
					break;

				case com.pelvino.triton.R.id.adRbSevenDays:
					autoDeleteOption = 604800;
					break;
			}
		}
	}

    /**
     * Search is offered only once the options menu that holds the search item exists.
     */
    private boolean canSearch() {
        return menu != null;
    }

    /**
     * Opening a chat with no saved position starts from its newest page.
     */
    private void loadLatestMessages() {
        // A chat opened again (after its first page was read) reads its newest page again, where
        // the SDK marks a text still sending past its time as failed.
        if (chatRoom != null) {
            chatRoom.requestedPages = 0;
        }
        sendPaginationRequest();
    }

    /**
     * Called by the adapter once the message the chat was opened at is no longer highlighted.
     */
    public void onHighlightCleared() {
        if (currentChat != null) {
            currentChat.highlightedId = "";
        }
    }

    /**
     * The picker takes the chat to share a card into: a Contact as its argument makes it a
     * ShareContact picker.
     */
    private void shareContact() {
        MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ContactsPicker, currentChat);
    }

    private void showSearchBar(boolean show) {
        if (!show && menuItem != null) {
            menuItem.collapseActionView();
        }
    }

    private String describePattern(InputPattern pattern) {
        return pattern.kind.name();
    }

    /**
     * A choice in the options sheet is handled like one in the overflow menu.
     */
    @Override
    public void onMenuAction(int id, boolean ok, PopupMenu2.MenuItem2 item) {
        handleMenuAction(id, ok, item);
    }

    /**
     * A message that arrived in the open chat brings the list to its newest row.
     */
    public void scrollToBottom() {
        hideJumpToBottom("scrollToBottom");
    }

    /**
     * Leaves the chat, as when its group was deleted.
     */
    public void closeChat(boolean keepDraft) {
        if (!keepDraft && currentChat != null) {
            currentChat.draft = "";
        }
        MainActivity.getInstance().navigateBack(TAG + "=>closeChat");
    }

    /**
     * Opens the in-app file picker with the filter in filePickerFilter; the choice comes back to
     * onResult.
     */
    private void toggleCallSession(boolean show) {
        if (show) {
            filePicker = new FilePickerDialog(MainActivity.getInstance());
            filePicker.open(filePickerFilter, this);
        }
    }
}
