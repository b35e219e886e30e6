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

    private ArrayList<ChatTypes.Message> messages = new ArrayList<>();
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
}
