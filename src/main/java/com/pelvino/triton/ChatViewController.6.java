package com.pelvino.triton;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.apputils.AnimatedClickListener;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.QuoteInfo;
import com.pelvino.triton.apputils.ReplyInfo;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.ViewFeedback;
import com.pelvino.triton.dialog.RecordInfo;
import com.pelvino.triton.emoji.Helper.EmojiconEditText;
import com.pelvino.triton.filecache.FilePickerDialog;
import com.pelvino.triton.richemoji.model.RichEmoji;
import com.pelvino.triton.emoji.popup.EmojiPopupController;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.Moca;
import java.util.ArrayList;

public class ChatViewController extends BaseChatFragment implements View.OnClickListener, ViewFeedback.ClickCallback, AnimatedClickListener.AnimationCallback, FilePickerDialog.ResultCallback {
    private static final String TAG = ChatViewController.class.getSimpleName();

    private static boolean DEBUG = false;
    /**
     * This is static, so every instance of this screen shares the same current chat.
     */
    private static ChatHelper.ChatThread currentChat = null;
    public static ChatHelper.QuoteMode messageMode = ChatHelper.QuoteMode.None;

    private EmojiPopupController chatPresenter;

    private boolean isSending = false;

    /**
     * When replyMode is true, a chosen emoji is sent right away; when false, it is added to the
     * input and kept as a pending sticker.
     */
    private boolean autoScroll = true;
    private boolean replyMode = true;
    private boolean pendingSelection = false;
    private boolean fontStyleEnabled;
    private boolean isReady = false;

    private ArrayList<ChatHelper.ChatMessage> messages = new ArrayList<>();

    private Menu menu = null;
    private ChatListAdapter pendingCallback;

    private ActionMode actionMode;

    private String draftText = "";

    private int pendingSeekPosition = 0;
    private int currentPage = 0;
    private int autoDeleteOption = 0;
    /**
     * -1 means no message is being edited or selected.
     */
    private int editPosition = -1;
    private int firstSelectedIndex = -1;
    private int unseenCount;
    private boolean hasSelection = false;

    private ChatHelper.Chat chatRoom = null;

    private LinearLayoutManager layoutManager = null;
    private AlertDialog deleteDialog = null;

    private ArrayList<ChatHelper.ChatMessage> selectedMessages = new ArrayList<>();

    private String pendingStickerId;
    private String pendingCaption = null;

    private AlertDialog alertDialog = null;
    private String draftText2 = "";

    private RecordInfo alertInfo = null;

    private ImageView sendButton;
    private FrameLayout footerContainer;
    private Activity activity;
    private RelativeLayout bottomPanel;
    private ClipboardManager clipboardManager;
    private ReplyInfo replyInfo;
    private RelativeLayout bottomPanel2;
    private TextView noResultsText;
    private TextView lastMessageView;
    private TextView dateHeader;
    private RelativeLayout scribbleContainer;
    private RelativeLayout overlayContainer;
    private LinearLayout fontStyleLayout;
    private LinearLayout fontStyleLayouts;
    private LinearLayout attachmentLayout;
    private RelativeLayout emptyView;
    private LinearLayout floatingPreviewLayout;
    private LinearLayout floatingPreviewFooter;
    private ImageView floatingPreviewClose;
    private TextView floatingPreviewTitle;
    private TextView unreadBadge;
    private TextView clearedLabel;
    private QuoteInfo messageInfo;
    private String lastRefreshedTimestamp;
    private MessageAdapter messageAdapter;
    private RelativeLayout attachPreviewLayout;
    private TextView attachTitle;
    private RecyclerView messageList;
    private TextView attachSubtitle;
    private EmojiconEditText messageInput;
    private TextView attachSizeLabel;
    private TextView counterText;
    private ImageView attachIcon2;
    private TextView clearText;
    private ImageView avatarImage;
    private RadioButton firstOptionButton;
    private ImageView micButton;
    private View anchorView;
    private RadioButton secondOptionButton;
    private ImageView micButton2;
    private RadioButton thirdOptionButton;
    private ImageView attachButton;
    private ImageView optionsButton;
    private ImageView attachIcon;
    private ImageView fileButton2;
    private ImageView fontStyleButton;
    private RadioButton fourthOptionButton;


    /**
     * Adds a new message to the list or updates an existing one. When isEdit is set, message is
     * the id of the message being edited and displayMessage is its new text. fromExtend 0
     * re-parses the quote, 2 re-parses the reply, and any other value keeps both.
     */
    private void appendMessageToUi(String message, String displayMessage, ChatHelper.MessageType type, ChatHelper.Attachment attachment, boolean isEdit, int fromExtend) {
        // An empty message only shows a toast, so pendingCaption and the input field stay as they
        // were.
        if (TextUtils.isEmpty(message)) {
            LanguageManager.getString("W118", "Unable to send message now. Try again later");
            ToastHelper.show("Unable to send message now. Try again later", toastDuration.ordinal());
            return;
        }

        pendingCaption = null;

        if (isEdit) {
            // The input is cleared before the lookup, so it is emptied even when the edited
            // message is not found.
            messageInput.setText("");
            ChatHelper.ChatMessage msg = AppController.getInstance().findMessage(currentChat.contactId, currentChat.groupId, message);
            if (msg == null) return;

            msg.isEdited = true;
            msg.text = displayMessage;

            if (fromExtend == 0) {
                clearText.setText("");
                attachmentLayout.setVisibility(View.GONE);
                msg.quoteInfo = QuoteInfo.parse(displayMessage);
            } else if (fromExtend == 2) {
                msg.replyInfo = ReplyInfo.parse(displayMessage);
            }

            // Only the first entry with a matching id is replaced. If none matches, the stored
            // message is still changed but the visible list is not.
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

        // Only plain text messages clear the input; other types leave the typed text in place.
        if (type == ChatHelper.MessageType.Msg) {
            messageInput.setText("");
        }

        if (pendingCallback != null) {
            pendingCallback.dispatch();
            throw null;
        }

        // Only when DEBUG is set and no send is in progress does this leave the screen instead of
        // adding the message.
        if (DEBUG && !isSending) {
            MainActivity.getInstance().navigateBack(TAG + "=>appendToUi");
        } else {
            ChatHelper.ChatMessage msg = buildMessage(currentChat, message, displayMessage, type, attachment, buildDraftParams(attachment != null));
            // The local list, the app-wide store and the adapter each get the same message object,
            // in this order, before the jump-to-bottom control is hidden.
            messages.add(msg);
            AppController.getInstance().addMessage(msg, false);
            messageAdapter.addMessage(msg);
            hideJumpToBottom("appendToUi");
        }
    }


    /**
     * The message last scrolled to is deselected before its id is cleared, because once the id is
     * empty there is nothing left to deselect.
     */
    private void clearDraft() {
        messageAdapter.setSelected(currentChat.scrollToMessageId, false, true, false);
        currentChat.scrollToMessageId = "";
    }

    /**
     * The progress dialog is dismissed for every request, but the selection is cleared only for
     * request code 1009. alertInfo must be set before this runs.
     */
    private void onDialogConfirmed(DialogInterface dialog, int which) {
        dismissProgressDialog();
        if (alertInfo.requestCode == 1009) {
            selectedMessages.clear();
        }
    }

    @Override
    public void A0(Bundle savedInstanceState) {
        // The layout manager is built here, before the view exists, because onCreateView calls E2
        // on it and hands it to the list. F0 sets it back to null.
        layoutManager = new LinearLayoutManager(MainActivity.getInstance()) {
            @Override
            public void I1(RecyclerView recyclerView, RecyclerView.a0 state, final int position) {
                RecyclerView.z smoothScroller = new androidx.recyclerview.widget.h(MainActivity.getInstance()) {
                    @Override
                    protected float v(DisplayMetrics displayMetrics) {
                        // The value shrinks as screen density grows; at 480 dpi it is 25 / 480,
                        // about 0.052.
                        return 25f / (float) displayMetrics.densityDpi;
                    }
                };

                smoothScroller.p(position);
                J1(smoothScroller);
            }
        };

        super.A0(savedInstanceState);
    }

    public void openChatProfile() {
        if (!isChatActive()) {
            return;
        }

        String[] nameAndPhoneNumber = AppController.getInstance().getContactDisplayParts(currentChat);

        // A null result means there is nothing to show, so the title is left unchanged.
        if (nameAndPhoneNumber == null) {
            return;
        }

        // Index 0 holds the name and index 1 the number; a hidden number is passed as null so only
        // the name is shown.
        if (!currentChat.isNumberHidden) {
            MainActivity.getInstance().applyTitleAndHide(false, nameAndPhoneNumber[0], nameAndPhoneNumber[1]);
        } else {
            MainActivity.getInstance().applyTitleAndHide(false, nameAndPhoneNumber[0], null);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.chat_view_recycler_view_fragment, container, false);

        activity = w();

        /** Find all the views **/
        RelativeLayout cvfRlRoot = (RelativeLayout) rootView.findViewById(R.id.cvfRlRoot);
        footerContainer = (FrameLayout) rootView.findViewById(R.id.cvfPip_fragment_container);
        bottomPanel = (RelativeLayout) rootView.findViewById(R.id.cvfPipRoot);
        messageList = (RecyclerView) rootView.findViewById(R.id.cvfLvChat);
        noResultsText = (TextView) rootView.findViewById(R.id.cvfTvNoResultsFound);
        lastMessageView = (TextView) rootView.findViewById(R.id.cvfTvTypingStatus);
        dateHeader = (TextView) rootView.findViewById(R.id.cvfLlFloatingDate);
        floatingPreviewLayout = (LinearLayout) rootView.findViewById(R.id.cvfLlFtPreview);
        floatingPreviewTitle = (TextView) rootView.findViewById(R.id.cvfTvFtPreviewTitle);
        floatingPreviewFooter = (LinearLayout) rootView.findViewById(R.id.cvfLlFtPreviewFooter);
        ImageView ivFtPreviewFile = (ImageView) rootView.findViewById(R.id.cvfIvFtPreview);
        TextView tvFileDesc = (TextView) rootView.findViewById(R.id.cvfTvFtPreview);
        floatingPreviewClose = (ImageView) rootView.findViewById(R.id.cvfIvFtPreviewClose);
        attachmentLayout = (LinearLayout) rootView.findViewById(R.id.cvfLlQuote);
        clearText = (TextView) rootView.findViewById(R.id.cvfTvQuote);
        optionsButton = (ImageView) rootView.findViewById(R.id.cvfIvQuoteClose);
        messageInput = (EmojiconEditText) rootView.findViewById(R.id.cvfEtChatText);
        sendButton = (ImageView) rootView.findViewById(R.id.cvfIvSend);
        micButton = (ImageView) rootView.findViewById(R.id.cvfIvScribblePad);
        fontStyleLayout = (LinearLayout) rootView.findViewById(R.id.cvfLlFontStyle);
        counterText = (TextView) rootView.findViewById(R.id.cvfTvFontStyle);
        attachIcon = (ImageView) rootView.findViewById(R.id.cvfIvPredefined);
        fontStyleButton = (ImageView) rootView.findViewById(R.id.cvfIvRichEmoji);

        loadSettings();

        // The assignment inside the condition is intended: the flag is stored so the click
        // animation below is only added when the emoji popup exists.
        if (fontStyleEnabled = AppController.getInstance().isFeatureEnabled(EmojiPopupController.EMOJI_PREFIX)) {
            chatPresenter = new EmojiPopupController(MainActivity.getInstance(), cvfRlRoot, messageInput, fontStyleButton);
            chatPresenter.attach(messageInput);
            chatPresenter.setListener(new EmojiPopupController.EmojiInputListener() {
                @Override
                public void onPopupShown() {
                }

                @Override
                public void onPopupDismissed() {
                }

                @Override
                public void onEmojiSelected(RichEmoji emojicon) {
                    try {
                        String message = messageInput.getText().toString().trim();

                        // With replyMode on, a chosen emoji is sent at once instead of being
                        // inserted into the input.
                        if (replyMode) {
                            pendingStickerId = null;
                            String displayText = getEmoticonText(emojicon);
                            if (!sendMessage(displayText)) {
                                messageInput.setText("");
                            }
                        } else {
                            pendingStickerId = getEmoticonText(emojicon);

                            // An empty input is replaced by the emoji. Adding it to existing text
                            // also resets messageMode to None.
                            if (message.length() == 0) {
                                messageInput.setText(emojicon.getEmoji());
                            } else {
                                messageMode = ChatHelper.QuoteMode.None;
                                messageInput.append(emojicon.getEmoji());
                            }

                            // Moves the cursor to the end so further typing follows the inserted
                            // emoji.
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
        bottomPanel2 = (RelativeLayout) rootView.findViewById(R.id.cvfRlFooter);
        scribbleContainer = (RelativeLayout) rootView.findViewById(R.id.cvfRlScribblePadHolder);
        overlayContainer = (RelativeLayout) rootView.findViewById(R.id.cvfRlPredefinedHolder);
        fontStyleLayouts = (LinearLayout) rootView.findViewById(R.id.cvfLlFontStyles);
        ImageView scrollBottomIcon = (ImageView) rootView.findViewById(R.id.cvfIvScrollToBottom);
        clearedLabel = (TextView) rootView.findViewById(R.id.cvfTvMore);
        emptyView = (RelativeLayout) rootView.findViewById(R.id.cvfRlScrollToBottom);
        emptyView.setVisibility(View.GONE);
        unreadBadge = (TextView) rootView.findViewById(R.id.cvfTvUnseenCount);

        clearedLabel.setBackground(ImageUtils.createRoundRectDrawable(Color.parseColor("#CCCCCC"), 5));
        // The alpha byte 0x66 is 102 of 255, so the grey circle is about 40% opaque.
        scrollBottomIcon.setBackground(ImageUtils.createCircleDrawable(Color.parseColor("#66CCCCCC"), 7));

        // A color of 0 is fully transparent, so the theme background behind the list and the root
        // shows through.
        messageList.setBackgroundColor(0);
        cvfRlRoot.setBackgroundColor(0);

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
        // The badge background must be a GradientDrawable in the layout, or this cast throws
        // ClassCastException.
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
        AnimatedClickListener.setupClickAnimation(counterText, R.anim.zoom_in_out_btn_click, this);
        AnimatedClickListener.setupClickAnimation(sendButton, R.anim.zoom_in_out_btn_click, this);
        AnimatedClickListener.setupClickAnimation(attachButton, R.anim.zoom_in_out_btn_click, this);
        AnimatedClickListener.setupClickAnimation(micButton2, R.anim.zoom_in_out_btn_click, this);

        micButton2.setVisibility(View.VISIBLE);

        if (currentChat != null) {
            ChatHelper.ChatThread thread = currentChat;
            String chatId = AppController.getInstance().resolveChatKey(thread.contactId, thread.groupId);
            chatRoom = AppController.getInstance().findChat(chatId);
            if (chatRoom != null) {
                // The unread count is copied before it is reset to zero, so it can still be used
                // after the chat is marked as read.
                unseenCount = chatRoom.unreadCount;
                chatRoom.unreadCount = 0;
            }
        }

        // A pending quote is formatted before the toolbar is reset; with no quote the reply
        // preview stays hidden.
        if (messageInfo != null) {
            lastRefreshedTimestamp = QuoteInfo.formatQuote(messageInfo);
            resetToolbar();
        } else {
            attachPreviewLayout.setVisibility(View.GONE);
        }
        floatingPreviewLayout.setVisibility(View.GONE);

        LanguageManager.getString("", "Sticker");
        floatingPreviewTitle.setText("Sticker");
        fontStyleLayouts.setVisibility(View.GONE);
        fontStyleLayout.setVisibility(View.GONE);

        if (ThemeManager.isDark()) {
            bottomPanel2.setBackgroundColor(MainActivity.getSecondaryColor());
            lastMessageView.setBackgroundColor(MainActivity.getSecondaryColor());
        } else {
            bottomPanel2.setBackgroundColor(MainActivity.getThemeColorPrimary());
            lastMessageView.setBackgroundColor(MainActivity.getThemeColorPrimary());
        }

        messageInput.setHintTextColor(MainActivity.getLastMsgTextColor());
        messageInput.setTextColor(MainActivity.getDisplayNameColor());

        updateInputTheme();

        fontStyleLayouts.setBackgroundColor(MainActivity.getThemeColorPrimary());
        fontStyleLayout.setBackgroundColor(MainActivity.getThemeColorPrimary());
        lastMessageView.setText("");
        lastMessageView.setVisibility(View.VISIBLE);

        setupListeners();

        messageAdapter = new MessageAdapter(activity);
        layoutManager.E2(true);
        messageList.setLayoutManager(layoutManager);
        messageList.setAdapter(messageAdapter);

        messageAdapter.i();
        // Enter sends the message when this setting is on
        ChatHelper.CallState prefs = CallController.getInstance().getPrefs();
        // With enter-to-send on, the input is single line so Enter sends instead of adding a new
        // line. Both the editor action and the raw Enter key are handled, because keyboards report
        // Enter in either way.
        if (prefs != null && prefs.chatSettings.enterToSend) {
            messageInput.setSingleLine();
            messageInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
            LanguageManager.getString("", "Send");
            messageInput.setImeActionLabel("Send", KeyEvent.KEYCODE_ENTER);
            messageInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
            messageInput.setOnKeyListener((v, keyCode, event) -> onEnterKeyPressed(v, keyCode, event));
        } else {
            messageInput.setSingleLine(false);
        }

        // Smaller screens allow at most 15 input lines, larger ones 25.
        messageInput.setMaxLines(ScreenUtils.isNormalOrSmall ? 15 : 25);

        showScribblePad(false);
        setPanelVisible(true);

        if (chatRoom != null) {
            // The message count is requested only if it has not been requested yet, the chat is
            // not with oneself and the count is still unknown (-1). It is also skipped when the
            // chat id is empty.
            if (!chatRoom.countRequested && !currentChat.isSelfChat() && chatRoom.messageCount == -1) {
                // The current time in milliseconds is appended so each count request gets its own
                // sequence id.
                String countSeq = "countmsg" + System.currentTimeMillis();

                // Groups are queried by group id and single contacts by contact id.
                String query = currentChat.isGroup ? currentChat.groupId : currentChat.contactId;
                String recipientType = currentChat.isGroup ? "group" : "contact";

                if (!TextUtils.isEmpty(chatRoom.chatId)) {
                    Moca.instance().requestMessageCount(countSeq, recipientType, query);
                }
            }
        }
        return rootView;
    }

    @Override
    public void F0() {
        super.F0();
        if (layoutManager != null) {
            layoutManager = null;
        }
        pendingStickerId = null;
        clearSeek();
    }

    /**
     * This does nothing unless an action mode is active. It clears the adapter selection and
     * resets the selection state to none (-1).
     */
    public void closeActionMode() {
        if (this.actionMode != null) {
            if (this.messageAdapter != null) {
                this.messageAdapter.clearSelection();
            }
            this.actionMode.finish();
            this.actionMode = null;
            this.hasSelection = false;
            this.firstSelectedIndex = -1;
            // A deferred request to leave selection mode is carried out once here and then
            // cleared.
            if (this.pendingSelection) {
                setSelectionMode(false, null, false);
                this.pendingSelection = false;
            }
        }
    }

    /**
     * Fragment shown in the picture-in-picture container
     */
    private PipFragment bottomSheet;

    /**
     * Shows the video in the picture-in-picture container. Both containers are made visible before
     * the fragment is placed, and any fragment already in the container is replaced.
     */
    public void showPipFragment(String fileUrl) {
        footerContainer.setVisibility(View.VISIBLE);
        bottomPanel.setVisibility(View.VISIBLE);

        bottomSheet = new PipFragment();
        bottomSheet.setVideoUrl(fileUrl);
        preparePipMode();
        // The close and expand listeners and dragging are set up before the fragment is committed,
        // so they apply from its first display.
        bottomSheet.setPipListener(new PipFragment.Listener() {
            @Override
            public void onClose() {
                hideOverlay();
            }

            @Override
            public void onExpand() {
                togglePanel(true);
            }
        });
        bottomSheet.enableDrag(footerContainer, bottomPanel);

        androidx.fragment.app.x transaction = C().l();
        transaction.n(R.id.cvfPip_fragment_container, bottomSheet);
        transaction.g();
    }




}
