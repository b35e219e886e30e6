package com.pelvino.triton;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.apputils.DateUtils;
import com.pelvino.triton.apputils.Dimens;
import com.pelvino.triton.apputils.DownloadHelper;
import com.pelvino.triton.apputils.Drawables;
import com.pelvino.triton.apputils.EmojiText;
import com.pelvino.triton.apputils.LocaleStrings;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.RecyclerItemClickListener;
import com.pelvino.triton.apputils.StickerText;
import com.pelvino.triton.emoji.Helper.EmojiconEditText;
import com.pelvino.triton.parser.text.InputPattern;
import com.pelvino.triton.sheet.OptionsSheet;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.triton.widget.AlertInfo;
import com.pelvino.triton.widget.MenuPopup;
import com.pelvino.triton.widget.ProgressOverlay;
import java.util.ArrayList;
import java.util.List;
import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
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
import com.pelvino.triton.video.VideoRecorderDialog;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

/**
 * The fragment for one open chat. The static instance lets static entry points reach the live
 * fragment, and they do nothing when it is null.
 */
public class ChatFragment extends BaseFragment implements
        View.OnClickListener,
        PermissionHelper.Callback,
        DownloadHelper.Listener, OptionsSheet.Listener
{
    private static final String TAG = ChatFragment.class.getSimpleName();

    public static ChatTypes.PatternType patternType = ChatTypes.PatternType.None;

    private RecyclerView recyclerView;
    private ImageView emojiButton;
    private ChatAdapter adapter;

    private final int dateHeaderColor = Color.parseColor("#C0C0C0");

    private boolean firstScroll = true;

    private ImageView avatarView;
    private LinearLayout toolbarLayout;
    private ImageView backButton;

    private TextView titleView;
    private ImageView cameraButton;
    private ImageView sendButton;
    private TextView dateHeader;
    private RelativeLayout headerLayout;
    private LinearLayout footerLayout;
    private EmojiconEditText messageInput;

    private ArrayList<ChatHelper.ChatMessage> messages = new ArrayList<>();
    private ArrayList<Integer> selectedPositions = new ArrayList<>();

    private boolean panelVisible = false;

    private int pendingCount = 0;
    private boolean selectionMode = false;

    private static ChatTypes.Conversation currentConversation = null;
    private ClipboardManager clipboardManager;
    private ChatTypes.Session session = null;
    private static boolean restrictedMode = false;
    private static ChatFragment instance = null;
    private int firstSelectedPosition = -1;
    private LinearLayoutManager layoutManager = null;
    /**
     * Starts true, so text change callbacks skip pattern parsing until this flag is cleared.
     */
    private boolean ignoreTextChanges = true;
    private AlertDialog deleteDialog = null;
    private ArrayList<ChatTypes.Message> pendingDeleteMessages = new ArrayList<>();
    private View contentView;
    private final List<String> pendingIds = new ArrayList<>();
    private boolean loading = false;
    private MenuPopup menuPopup = null;
    private final List<MenuPopup.Item> menuItems = new ArrayList<>();
    private String patternText;
    private AlertDialog clearChatDialog = null;
    private AlertDialog callDialog = null;

    /**
     * -1 means no popup, sheet or dialog is recorded as active. Other values are the action codes
     * handled in closeAction.
     */
    private int activeAction = -1;
    private String searchQuery = "";

    private MenuPopup attachPopup = null;
    private OptionsSheet optionsSheet;
    private OptionsSheet.Options sheetOptions;
    private int sheetMode;
    private final Handler handler = new Handler();
    private Dialog confirmDialog = null;
    private AlertInfo pendingAlert = null;
    private RadioButton firstOption;
    private RadioButton secondOption;
    private RadioButton thirdOption;
    private RadioButton fourthOption;
    private ActionMode actionMode;

    private void setupListeners() {
        backButton.setOnClickListener(this);
        toolbarLayout.setOnClickListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Updated in onScrolled and read when the scroll state changes.
            private int firstVisible = 0;
            private int lastVisible = 0;

            @Override
            public void onScrollStateChanged(final RecyclerView view, final int newState) {
                try {
                    recyclerView.requestFocus();
                    if (panelVisible) {
                        setPanelVisible(false);
                    }
                    // The itemCount > firstVisible check keeps getItem inside the adapter's range
                    // when the list shrank after the last onScrolled.
                    if (adapter != null && adapter.getItemCount() != 0 && adapter.getItemCount() > firstVisible) {
                        final ChatTypes.Message message = adapter.getItem(firstVisible);
                        if (firstScroll) {
                            firstScroll = false;
                        }
                        dateHeader.setBackground(Drawables.roundedBackground(dateHeaderColor, 5));
                        // Date header follows the first visible message
                        if (message.kind != ChatTypes.MessageKind.Info) {
                            if (DateUtils.isToday(message.timestamp)) {
                                dateHeader.setVisibility(View.GONE);
                            } else if (DateUtils.isYesterday(message.timestamp)) {
                                dateHeader.setVisibility(View.VISIBLE);
                                LocaleStrings.lookup("V149", "Yesterday");
                                dateHeader.setText("Yesterday");
                            } else {
                                dateHeader.setVisibility(View.VISIBLE);
                                dateHeader.setText(DateUtils.formatDate(message.timestamp));
                            }
                        }
                        // This runs after the date branch, so at the very top the header is always
                        // hidden. INVISIBLE keeps its layout space so the list does not jump.
                        if (firstVisible == 0) {
                            dateHeader.setVisibility(View.INVISIBLE);
                        }
                        updateScrollButton(lastVisible);
                        // Near the top: fetch older messages
                        if (firstVisible < 5) {
                            loadOlderMessages();
                        }
                    }
                } catch (final Exception ignored) {
                }
                super.onScrollStateChanged(view, newState);
            }

            @Override
            public void onScrolled(final RecyclerView view, final int dx, final int dy) {
                // lastVisible is one past the last visible index. For example, first visible 10
                // with 8 attached children gives 18. Both values are read later by
                // onScrollStateChanged.
                lastVisible = (firstVisible = layoutManager.findFirstVisibleItemPosition()) + view.getChildCount();
                super.onScrolled(view, dx, dy);
            }
        });
        headerLayout.setOnClickListener(view -> onHeaderClick(view));
        clipboardManager = (ClipboardManager) w().getSystemService(Context.CLIPBOARD_SERVICE);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(MainActivity.getInstance(), recyclerView,
                new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(final View view, final int position) {
                // Negative positions (no item under the touch) are ignored.
                if (position < 0) {
                    return;
                }
                try {
                    if (selectionMode) {
                        final ChatTypes.Message message = adapter.getItem(position);
                        // While in selection mode, a tap toggles the item depending on whether its
                        // id is already selected.
                        setItemSelected(!adapter.getSelectedIds().contains(message.id), position);
                    }
                } catch (final Exception ignored) {
                }
            }

            @Override
            public void onItemLongClick(final View view, final int position) {
                try {
                    final ChatTypes.Message message = adapter.getItem(position);
                    // A long click starts selection mode only once, and never on system messages.
                    // The selection and pending-delete lists are replaced with fresh ones.
                    if (message != null && !message.isSystemMessage() && !selectionMode) {
                        selectedPositions = new ArrayList<>();
                        pendingDeleteMessages = new ArrayList<>();
                        MainActivity.getInstance().hideKeyboard();
                        selectionMode = true;
                        // Only the first long click after a reset records firstSelectedPosition,
                        // because later ones find it no longer -1.
                        if (firstSelectedPosition == -1) {
                            firstSelectedPosition = position;
                        }
                        // A single action mode is kept. It is started only when none exists.
                        if (actionMode == null) {
                            actionMode = MainActivity.getInstance().startActionMode(actionModeCallback);
                        }
                        setItemSelected(true, position);
                    }
                } catch (final Exception ignored) {
                }
            }
        }));
        messageInput.setOnFocusChangeListener((view, hasFocus) -> onInputFocusChange(view, hasFocus));
        messageInput.addTextChangedListener(new TextWatcher() {
            private void onScribbleDetected() {
                updateScribble();
                if (restrictedMode) {
                    MainActivity.getInstance().logTrace(TAG + "=>scribble");
                }
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                final int length = editable.length();
                onInputLengthChanged(length);
                // Empty input still reports its length, but it skips the emoji and sticker check.
                if (length == 0) {
                    return;
                }
                final String text = editable.toString();
                if (EmojiText.isEmoji(text) || StickerText.isSticker(text)) {
                    // Posting defers updateScribble until the text watcher callbacks have
                    // returned, instead of running it in the middle of an edit.
                    handler.post(() -> onScribbleDetected());
                }
            }

            @Override
            public void beforeTextChanged(final CharSequence sequence, final int start, final int count, final int after) {
                sequence.length();
            }

            @Override
            public void onTextChanged(final CharSequence sequence, final int start, final int before, final int count) {
                // While ignoreTextChanges is set, typed text is not parsed for a pattern and
                // patternText and patternType stay unchanged.
                if (!ignoreTextChanges) {
                    final String text = sequence.toString();
                    if (InputPattern.matches(text)) {
                        patternText = describePattern(new InputPattern(text));
                    } else {
                        // Text that stops matching resets the shared static patternType to None.
                        patternText = "";
                        patternType = ChatTypes.PatternType.None;
                    }
                }
            }
        });
        emojiButton.setOnClickListener(view -> onEmojiButtonClick(view));
        cameraButton.setOnClickListener(view -> onCameraButtonClick(view));
    }
    /**
     * Any existing popup is dismissed first, so at most one exists. Passing false only dismisses;
     * true rebuilds the item list from scratch.
     */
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
        MainActivity.getInstance().hideKeyboard();
        menuItems.clear();
        // Restricted mode offers only location sharing, plus Sessions when a session exists.
        if (restrictedMode) {
            LocaleStrings.lookup("D223", "Share location");
            menuItems.add(new MenuPopup.Item("share location", -1, "Share location"));
        } else {
            if (currentConversation.isChannel) {
                if (messages.size() > 0 && canSearch()) {
                    LocaleStrings.lookup("D306", "Search");
                    menuItems.add(new MenuPopup.Item("search", -1, "Search"));
                }
                LocaleStrings.lookup("", "Share location");
                menuItems.add(new MenuPopup.Item("share location", -1, "Share location"));
                LocaleStrings.lookup("D231", "Whiteboard");
                menuItems.add(new MenuPopup.Item("whiteboard", -1, "Whiteboard"));
            } else {
                // bIsBlocked covers a group that is inactive, or one where this user is not a
                // member or the group is disabled.
                boolean bIsBlocked = false;
                // bIsAPI22 gates calls, whiteboard and location. It is always true for groups,
                // false for guests, and otherwise follows isRegistered.
                boolean bIsAPI22 = false;
                if (currentConversation.isGroup) {
                    bIsBlocked = !GroupUtils.isActive(currentConversation.groupId);
                    if (!bIsBlocked) {
                        final ChatTypes.GroupInfo group = ChatRepository.getInstance().findGroup(currentConversation.groupId);
                        if (group != null && (!group.isMember || group.isDisabled)) {
                            bIsBlocked = true;
                        }
                    }
                    bIsAPI22 = true;
                } else if (!currentConversation.isGuest) {
                    bIsAPI22 = currentConversation.isRegistered;
                }
                if (messages.size() > 0 && canSearch()) {
                    LocaleStrings.lookup("D306", "Search");
                    menuItems.add(new MenuPopup.Item("search", -1, "Search"));
                }
                if (bIsAPI22 && !currentConversation.isLeft && !bIsBlocked) {
                    LocaleStrings.lookup("D82", "Video call");
                    menuItems.add(new MenuPopup.Item("video call", -1, "Video call"));
                    LocaleStrings.lookup("D231", "Whiteboard");
                    menuItems.add(new MenuPopup.Item("whiteboard", -1, "Whiteboard"));
                }
                if (currentConversation.isGroup) {
                    LocaleStrings.lookup("D290", "Manage Group");
                    menuItems.add(new MenuPopup.Item("manage group", -1, "Manage Group"));
                }
                final String s = currentConversation.isGroup ? "Group info" : "Contact info";
                LocaleStrings.lookup(currentConversation.isGroup ? "D60" : "D43", s);
                menuItems.add(new MenuPopup.Item("info", -1, s));
                if (bIsAPI22 && !currentConversation.isLeft && !bIsBlocked) {
                    if (!currentConversation.isGroup) {
                        LocaleStrings.lookup("D232", "Show on map");
                        menuItems.add(new MenuPopup.Item("show on map", -1, "Show on map"));
                    }
                    LocaleStrings.lookup("D233", "Share location");
                    menuItems.add(new MenuPopup.Item("share location", -1, "Share location"));
                }
                if (bIsAPI22 && !currentConversation.isGroup && !currentConversation.isLeft) {
                    final String s1 = currentConversation.isBlocked ? "Unblock" : "Block";
                    LocaleStrings.lookup(currentConversation.isBlocked ? "V146" : "V252", s1);
                    menuItems.add(new MenuPopup.Item("block", -1, s1));
                }
                if (!currentConversation.isLeft && !bIsBlocked) {
                    LocaleStrings.lookup("D47", "Clear chat");
                    menuItems.add(new MenuPopup.Item("clear chat", -1, "Clear chat"));
                }
            }
        }

        // Sessions is appended in every mode whenever a session is set.
        if (session != null) {
            LocaleStrings.lookup("", "Sessions");
            menuItems.add(new MenuPopup.Item("sessions", -1, "Sessions"));
        }

        // Records the popup under code 1011 so that closeAction(1011) or closeAction(-1) can
        // dismiss it.
        activeAction = 1011;
        final FragmentActivity context = w();
        menuPopup = new MenuPopup(context, -1, null, null);

        menuPopup.setItems(menuItems, (position, checked, item) -> onMenuItemSelected(position, checked, item));
        // The popup is 240dp wide on compact layouts and 275dp otherwise.
        menuPopup.setWidth(Dimens.dp(Dimens.isCompact ? 240 : 275));
        menuPopup.setVerticalOffset(Dimens.dp(10));
        menuPopup.setOutsideTouchable(true);
        menuPopup.setGravity(Gravity.TOP | Gravity.END);
        menuPopup.setShowIcons(false);
        menuPopup.show();
    }
    private void onEmojiButtonClick(final View view) {
        toggleEmojiPanel();
    }
    /**
     * Does nothing when no chat fragment or adapter exists.
     */
    public static void refreshMessage(final String id, final String path) {
        if (instance != null && instance.adapter != null) {
            instance.adapter.updateMessage(id, path);
        }
    }
    /**
     * bAllClear adds a neutral "clear all except starred" choice. The checkbox is handed to both
     * handlers so they can read its state when the button is pressed.
     */
    private void showClearChatDialog(final boolean bAllClear) {
        // Does nothing while a clear dialog is already on screen, so taps cannot stack dialogs.
        if (clearChatDialog != null && clearChatDialog.isShowing()) {
            return;
        }
        final AlertDialog.Builder newBuilder = new AlertDialog.Builder(MainActivity.getInstance(),
                        ThemeManager.isDark() ? android.R.style.Theme_DeviceDefault_Dialog_Alert :
                                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

        final View dialog = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.dialog_clear_chat_checkbox, null);

        final CheckBox dialogCbCheckBox = dialog.findViewById(R.id.dialogCbCheckBox);

        LocaleStrings.lookup("", "Delete media from my phone");
        dialogCbCheckBox.setText("Delete media from my phone");
        // The media checkbox is shown only when the chat has media. It starts checked.
        dialogCbCheckBox.setVisibility(hasChatMedia() ? View.VISIBLE : View.GONE);
        dialogCbCheckBox.setTextColor(MainActivity.getTextColor());
        dialogCbCheckBox.setChecked(true);

        LocaleStrings.lookup("", "Are you sure you want to clear messages in this chat?");
        newBuilder.setMessage("Are you sure you want to clear messages in this chat?");

        newBuilder.setView(dialog);

        LocaleStrings.lookup("D22", "CANCEL");
        newBuilder.setNegativeButton("CANCEL",
                (dialog1, which) ->
                        dialog1.dismiss());

        final String s = bAllClear ? "CLEAR ALL MESSAGES" : "CLEAR";
        LocaleStrings.lookup("", s);
        newBuilder.setPositiveButton(s,
                (dialog12, which) ->
                        onClearChatConfirmed(dialogCbCheckBox, dialog12, which));
        if (bAllClear) {
            LocaleStrings.lookup("", "CLEAR ALL EXCEPT STARRED");
            newBuilder.setNeutralButton("CLEAR ALL EXCEPT STARRED",
                    (dialog1, which) ->
                            onClearExceptStarredConfirmed(dialogCbCheckBox, dialog1, which));
        }

        clearChatDialog = newBuilder.create();
        clearChatDialog.setCancelable(true);
        clearChatDialog.setOnDismissListener(DialogInterface::dismiss);
        clearChatDialog.show();

        ThemeManager.getInstance().applyToWindow(clearChatDialog.getWindow());
    }
    /**
     * Nulling the field makes the next show build a fresh dialog.
     */
    private void dismissClearChatDialog() {
        if (clearChatDialog != null) {
            if (clearChatDialog.isShowing()) {
                clearChatDialog.dismiss();
            }
            clearChatDialog = null;
        }
    }
    private void showCallDialog(final boolean bIsVideo) {
        // This prevents a second call dialog while one is showing.
        if (callDialog != null && callDialog.isShowing()) {
            return;
        }
        final AlertDialog.Builder newBuilder = new AlertDialog.Builder(MainActivity.getInstance(),
                        ThemeManager.isDark() ? android.R.style.Theme_DeviceDefault_Dialog_Alert :
                                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

        // This builds the prompt text. For example, video in a group gives "Start video
        // conference?", and voice in a one-to-one chat gives "Start voice call?".
        final String s = "Start " +
                (bIsVideo ? "video " : "voice ") +
                (currentConversation.isGroup ? "conference?" : "call?");
        LocaleStrings.lookup("", s);
        newBuilder.setMessage(s);

        LocaleStrings.lookup("D22", "CANCEL");
        newBuilder.setNegativeButton("CANCEL",
                (dialog1, which) ->
                        dialog1.dismiss());

        LocaleStrings.lookup("", "CALL");
        newBuilder.setPositiveButton("CALL",
                (dialog12, which) ->
                        onCallConfirmed(bIsVideo, dialog12, which));

        callDialog = newBuilder.create();
        callDialog.setCancelable(true);
        callDialog.setOnDismissListener(dialog1 -> onCallDialogDismissed(dialog1));
        callDialog.show();

        ThemeManager.getInstance().applyToWindow(callDialog.getWindow());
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
    /**
     * Snapshots the current selection into pendingDeleteMessages before the alert is shown. The
     * alert uses code 1009, which closeAction maps to dismissConfirmDialog.
     */
    private void confirmDeleteStarred() {
        LocaleStrings.lookup("W72", "Are you sure want to delete star message also?");

        pendingAlert = new AlertInfo(1009, null, "Are you sure want to delete star message also?");
        LocaleStrings.lookup("D19", "Yes");
        LocaleStrings.lookup("V50", "Cancel");
        pendingAlert.setButtons("Yes", "Cancel");
        pendingDeleteMessages.clear();
        pendingDeleteMessages.addAll(getSelectedMessages());

        showPendingAlert();
    }
    private void dismissConfirmDialog() {
        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            confirmDialog = null;
        }
    }
    /**
     * The delete buttons depend on the messages and the chat type. "Delete for everyone" is
     * offered only when every message is outgoing, not deleted, not expired and not Queued. If any
     * message fails that test in a group, only "Delete for me" remains. A one-to-one chat always
     * gets "Delete for me", plus "Delete for everyone" when all messages pass.
     */
    private void showDeleteDialog(final ArrayList<ChatTypes.Message> arrayMessages) {
        if (deleteDialog != null && deleteDialog.isShowing()) {
            return;
        }
        boolean bDeleteForMe = false;
        boolean bDeleteForAll = true;
        // Delete for everyone only when every message is own, sent and still intact
        for (final ChatTypes.Message uiMessage: arrayMessages) {
            if (!uiMessage.isOutgoing ||
                    uiMessage.isDeleted ||
                    uiMessage.isExpired ||
                    uiMessage.status == ChatTypes.MessageStatus.Queued) {

                bDeleteForAll = false;
                bDeleteForMe = currentConversation.isGroup;
                break;
            }
        }

        final AlertDialog.Builder newBuilder = new AlertDialog.Builder(MainActivity.getInstance(),
                ThemeManager.isDark() ? android.R.style.Theme_DeviceDefault_Dialog_Alert :
                        android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

        final View dialog = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.dialog_clear_chat_checkbox, null);

        final CheckBox dialogCbCheckBox = dialog.findViewById(R.id.dialogCbCheckBox);

        final String s = arrayMessages.size() == 1 ?
                "Delete Message?" :
                "Delete Messages?";
        LocaleStrings.lookup("", s);
        LocaleStrings.lookup("", "Delete media from my phone");
        dialogCbCheckBox.setText("Delete media from my phone");
        dialogCbCheckBox.setTextColor(MainActivity.getTextColor());

        final boolean bSeparateCheckBox = hasAttachments(arrayMessages);
        dialogCbCheckBox.setVisibility(bSeparateCheckBox ? View.VISIBLE : View.GONE);
        dialogCbCheckBox.setChecked(true);

        newBuilder.setMessage(s);
        // The checkbox view is attached only when the messages have attachments, so otherwise it
        // is never shown.
        if (bSeparateCheckBox) {
            newBuilder.setView(dialog);
        }

        if (!currentConversation.isGroup || bDeleteForMe) {
            LocaleStrings.lookup("D319", "Delete for me");
            newBuilder.setNegativeButton("Delete for me",
                    (dialog1, which) ->
                            onDeleteForMe(dialogCbCheckBox, arrayMessages, dialog1, which));
        }

        if (bDeleteForAll) {
            LocaleStrings.lookup("D320", "Delete for everyone");
            newBuilder.setPositiveButton("Delete for everyone",
                    (dialog12, which) ->
                            onDeleteForEveryone(dialogCbCheckBox, arrayMessages, dialog12, which));
        }
        LocaleStrings.lookup("V50", "Cancel");
        newBuilder.setNeutralButton("Cancel",
                (dialog13, which)-> {
                    dialog13.dismiss();
                    // This clears the caller's list object itself, so a list passed in here is
                    // empty after Cancel.
                    arrayMessages.clear();
                });

        deleteDialog = newBuilder.create();
        deleteDialog.setCancelable(true);
        deleteDialog.setOnDismissListener(dialogInterface -> {
            dialogInterface.dismiss();
        });
        deleteDialog.show();

        ThemeManager.getInstance().applyToWindow(deleteDialog.getWindow());
    }

    /**
     * Closes the UI piece for the given action code and clears activeAction only when that code is
     * the active one, or for -1. Nothing happens when no action is active. The code -1 closes
     * everything at once.
     */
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
                ProgressOverlay.hide();

                dismissAttachPopup();
                showSearchBar(false);
                showOptionsSheet(false);
                dismissConfirmDialog();

                MainActivity.getInstance().closeOptionsMenu();
                // closePanel is called only when the window has the options panel feature.
                if (w().getWindow().hasFeature(Window.FEATURE_OPTIONS_PANEL)) {
                    w().getWindow().closePanel(Window.FEATURE_OPTIONS_PANEL);
                }
                break;

            case 1001:
                ProgressOverlay.hide();
                break;

            case 1002:
                showSearchBar(false);
                break;
        }

        // Closing a code other than the active one still dismisses that piece, but leaves
        // activeAction pointing at the other one.
        if (activeAction == iActionType || iActionType == -1) {
            activeAction = -1;
        }
    }

    /**
     * The keyboard's send action goes through the send button's click, so both take the same path.
     */
    private boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            sendButton.performClick();
            return true;
        }
        return false;
    }
    /**
     * Does nothing unless the fragment exists and the event belongs to the open chat. With a
     * non-empty name, the display name comes from the conversation found by sName, preferring
     * nickName, then name, then sName. With an empty name it uses the open conversation the same
     * way.
     */
    public static void showTypingStatus(final String name, final String sName, final boolean womble) {
        if (instance == null) {
            return;
        }
        if (isCurrentChat(sName, name)) {
            String mName;
            if (!TextUtils.isEmpty(name)) {
                final ChatTypes.Conversation thread =
                        ChatRepository.getInstance().findConversation(sName);

                if (thread == null) {
                    mName = sName;
                } else if (TextUtils.isEmpty(thread.nickName)) {
                    mName = TextUtils.isEmpty(thread.name) ? sName : thread.name;
                } else {
                    mName = thread.nickName;
                }
            } else {
                mName = TextUtils.isEmpty(currentConversation.nickName) ?
                        (TextUtils.isEmpty(currentConversation.name) ? sName : currentConversation.name) :
                        currentConversation.nickName;
            }
            instance.setTypingStatus(mName, womble);
        }
    }
    /**
     * Same rules as the overflow menu: any existing sheet is dismissed first, and false only
     * dismisses. sheetMode and sheetOptions must be set before calling with true.
     */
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

        optionsSheet = new OptionsSheet(w());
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
    private static List<ChatHelper.Contact> broadcastContacts;
    public static ChatHelper.MessageKind messageMode = ChatHelper.MessageKind.None;
    private static String currentUser = "";
    private static ChatHelper.Contact currentChat = null;
    private static boolean DEBUG = false;
    private static String pendingActionKey = null;
    private FrameLayout footerContainer;
    private Activity activity;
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
    private TextView statusText;
    private RadioGroup daysGroup;
    private TextView counterText;
    private TextView clearText;
    private RadioButton offRadio;
    private ImageView micButton;
    private RadioButton minutesRadio;
    private ImageView documentButton;
    private ChatHelper.ChatMessage message;
    private RadioButton hoursRadio;
    private ImageView attachButton;
    private int unseenCount;
    private com.pelvino.triton.composer.Composer.Callback composerCallback;
    private int anchorOffset;
    private ImageView fileButton;
    private boolean fontStyleEnabled;
    private ImageView fontStyleButton;
    private long lastRefreshTime;
    private RadioButton daysRadio;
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
    }}
