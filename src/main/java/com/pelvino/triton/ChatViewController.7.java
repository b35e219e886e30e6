package com.pelvino.triton;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.pelvino.triton.dialog.GroupActions;
import com.pelvino.triton.dialog.MuteActions;
import com.pelvino.triton.apputils.AnimatedClickListener;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.ViewFeedback;
import com.pelvino.triton.apputils.CallStateListener;
import com.pelvino.triton.apputils.LinkUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.filecache.FilePickerDialog;
import com.pelvino.triton.emoji.Helper.EmojiconEditText;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;
import java.util.ArrayList;
import java.util.List;

/**
 * Chat screen fragment. It handles back presses, selection action mode, message taps, the
 * attachment picker, the auto-delete dialog, and saving drafts on reset.
 */
public class ChatViewController extends BaseChatFragment implements
        View.OnClickListener,
        ViewFeedback.ClickCallback,
        AnimatedClickListener.AnimationCallback,
        FilePickerDialog.ResultCallback {

    // ─── Blast / broadcast ───────────────────────────────────────────────────
    private static List<ChatHelper.ChatThread> broadcastContacts;

    // ─── Current chat session ────────────────────────────────────────────────
    private static String          currentUser = "";
    /**
     * Static, so the chat is shared across instances. The reset path reads it to save the draft.
     */
    private static ChatHelper.ChatThread currentChat = null;

    /**
     * When true, back presses that close panels return false instead of being consumed.
     */
    private static boolean DEBUG = false;

    // ─── Core views ──────────────────────────────────────────────────────────
    private View                          anchorView;
    private RecyclerView                  messageList;
    private MessageAdapter                messageAdapter;
    private com.pelvino.triton.emoji.popup.EmojiPopupController    chatPresenter;
    private com.pelvino.triton.dialog.AudioRecorderDialog dialog;
    private com.pelvino.triton.drawing.AudioPlayer         attachmenMenu;
    private LinearLayout                  fontStyleLayouts;
    private EmojiconEditText              messageInput;
    private TextView                      attachTitle;
    private TextView                      attachSizeLabel;
    private RadioButton                   oneDayButton;
    private RadioButton                   twoDaysButton;
    private RadioButton                   sevenDaysButton;

    // ─── Pagination / layout state ────────────────────────────────────────────
    private int                   currentPage          = 0;
    private ChatHelper.Chat             chatRoom             = null;
    private LinearLayoutManager   layoutManager         = null;
    private ScribbleController    scribblePad          = null;
    private RelativeLayout        overlayContainer;

    /**
     * Puts the idle status back in the label. It is removed on reset.
     */
    private final Runnable restoreTypingLabel = new Runnable() {
        @Override public void run() {
            lastMessageView.setText(idleStatusText);
        }
    };

    private final Runnable deferredFinishTask = () -> clearSelection();

    private String pendingCaption = null;

    private ActionMode actionMode;
    private MenuItem menuItem;
    private boolean inSearch;

    private RelativeLayout attachPreviewLayout;

    private int  lastPosition;
    private String lastRefreshedTimestamp;
    private AlertDialog clearChatDialog = null;
    private AlertDialog alertDialog     = null;

    // Stored auto-delete duration for messages, in seconds
    private String draftText2 = "";

    // ─── Auto-remove (disappearing messages) dialog ───────────────────────────
    private RadioGroup autoDeleteGroup;
    private RadioGroup minutesGroup;
    private RadioGroup hoursGroup;
    private RadioGroup daysGroup;
    private RadioButton autoDeleteOffRadio;
    private RadioButton boldRadio;
    private RadioButton italicRadio;
    private RadioButton daysButton;
    private RadioButton oneMinButton;
    private RadioButton autoDeleteOtherRadio;
    private RadioButton thirtyMinButton;
    private RadioButton oneHourButton;
    private RadioButton autoDeleteLaterRadio;
    private RadioButton sixHoursButton;
    /**
     * Media counterpart of draftText2. It holds the same seconds string, and empty means off.
     */
    private String      autoDeleteMediaValue = "";
    private AlertDialog autoDeleteDialog;

    /**
     * A no-argument Handler posts to the looper of the thread that creates this object.
     */
    private final Handler  handler  = new Handler();
    private ImageView      avatarImage;
    private boolean        isSearching = false;

    // ─── Auto-remove dialog ───────────────────────────────────────────────────

    public void showAutoDeleteDialog(boolean show, boolean isMedia) {

        // Any open copy is closed first, so at most one auto-delete dialog exists. Passing
        // show=false only closes it, which is how the reset path uses it.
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
        boldRadio             = (RadioButton) view.findViewById(R.id.adRbMins);
        italicRadio           = (RadioButton) view.findViewById(R.id.adRbHours);
        daysButton            = (RadioButton) view.findViewById(R.id.adRbDays);
        oneMinButton          = (RadioButton) view.findViewById(R.id.adRbOneMins);
        autoDeleteOtherRadio  = (RadioButton) view.findViewById(R.id.adRbFiveMins);
        thirtyMinButton       = (RadioButton) view.findViewById(R.id.adRbThirtyMins);
        oneHourButton         = (RadioButton) view.findViewById(R.id.adRbOneHours);
        autoDeleteLaterRadio  = (RadioButton) view.findViewById(R.id.adRbFiveHours);
        sixHoursButton        = (RadioButton) view.findViewById(R.id.adRbSixHours);
        oneDayButton          = (RadioButton) view.findViewById(R.id.adRbOneDays);
        twoDaysButton         = (RadioButton) view.findViewById(R.id.adRbTwoDays);
        sevenDaysButton       = (RadioButton) view.findViewById(R.id.adRbSevenDays);

        autoDeleteOffRadio.setTextColor(MainActivity.getDisplayNameColor());
        boldRadio.setTextColor(MainActivity.getDisplayNameColor());
        italicRadio.setTextColor(MainActivity.getDisplayNameColor());
        daysButton.setTextColor(MainActivity.getDisplayNameColor());
        oneMinButton.setTextColor(MainActivity.getDisplayNameColor());
        autoDeleteOtherRadio.setTextColor(MainActivity.getDisplayNameColor());
        thirtyMinButton.setTextColor(MainActivity.getDisplayNameColor());
        oneHourButton.setTextColor(MainActivity.getDisplayNameColor());
        autoDeleteLaterRadio.setTextColor(MainActivity.getDisplayNameColor());
        sixHoursButton.setTextColor(MainActivity.getDisplayNameColor());
        oneDayButton.setTextColor(MainActivity.getDisplayNameColor());
        twoDaysButton.setTextColor(MainActivity.getDisplayNameColor());
        sevenDaysButton.setTextColor(MainActivity.getDisplayNameColor());

        minutesGroup = (RadioGroup) view.findViewById(R.id.adRgMins);
        hoursGroup   = (RadioGroup) view.findViewById(R.id.adRgHours);
        daysGroup    = (RadioGroup) view.findViewById(R.id.adRgDays);

        // Each group gets its own listener, and every listener carries the same isMedia flag as
        // the OK button.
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
        String storedDuration = isMedia ? autoDeleteMediaValue : draftText2;
        // An empty stored value means auto-delete is off, so the None tab is selected.
        if (TextUtils.isEmpty(storedDuration)) {
            showTabPanel(0);
            autoDeleteGroup.check(R.id.adRbNone);
        } else {
            // The stored value is whole seconds, and only the largest non-zero unit counts. 18000
            // gives 0 days and 5 hours, so the hours tab opens with five hours checked. 1800 gives
            // 30 minutes. 90000 truncates to 1 day. Anything under 60 gives all zeros and falls to
            // the None tab. A non-numeric value makes parseInt throw, and nothing here catches it.
            int totalSeconds = Integer.parseInt(storedDuration);
            int days   = (totalSeconds / 60 / 60 / 24);
            int hours  = (days  == 0 ? (totalSeconds / 60 / 60)      : 0);
            int minutes = (hours == 0 ? (totalSeconds / 60)           : 0);

            if (days != 0) {
                showTabPanel(3);
                autoDeleteGroup.check(R.id.adRbDays);
                // A duration with no matching button, such as 3 days, opens its tab with no
                // sub-option checked.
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

        // Search mode takes the back press before anything else, so the draft and the panels stay
        // untouched while searching.
        if (inSearch) {
            togglePanel(true);
            return true;
        }

        clearUnsafeInput();
        hideOverlay();

        // From here on, any back press that is not handled by search clears the draft of the
        // current chat.
        if (currentChat != null) currentChat.draft = "";

        // Leaving search collapses the search view and empties the loaded message list. The press
        // is consumed.
        if (isSearching) {
            if (menuItem != null) menuItem.collapseActionView();
            chatRoom.messages.clear();
            return true;
        }

        handler.removeCallbacks(pendingHideTask);
        closeActionMode();
        logChatOpened();

        if (fontStyleLayouts.getVisibility() == View.VISIBLE) {
            setFontStylePanelVisible(false);
            // With DEBUG set, these branches close the panel but return false, so the back press
            // is not consumed.
            return !DEBUG;
        }
        if (scribblePad != null && scribblePad.isVisible()) {
            setPanelVisible(true);
            return !DEBUG;
        }
        if (attachmenMenu != null && attachmenMenu.isPlaying()) {
            setPanelVisible(true);
            return !DEBUG;
        }
        // Archived chats go back to the archived list instead of the default back handling.
        if (chatRoom != null && chatRoom.isArchived) {
            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ArchivedChats);
            return true;
        }

        MainActivity.getInstance().dismissPicInPic();
        // Returning false hands the back press to the default handling.
        return false;
    }

    // ─── Action mode ─────────────────────────────────────────────────────────

    protected void updateActionMode(boolean set, int position) {

        final ChatHelper.ChatMessage message = messageAdapter.getMessage(position);
        if (message == null) {
            closeActionMode();
            return;
        }

        // None, Info and Error rows never change selection, but the selected count is still
        // recomputed below.
        switch (message.type) {
            case None:
            case Info:
            case Error:
                break;
            default:
                // Messages that are still sending cannot be selected.
                if (message.status != ChatHelper.MessageStatus.Sending) {
                    if (message.type == ChatHelper.MessageType.ClubbedFt) {}
                    messageAdapter.setSelected(message.messageId, set, true, false);
                    int firstVisible = layoutManager.Z1();
                    int lastVisible  = layoutManager.c2();
                    // When the row is past the last visible index, the value passed is position +
                    // 1 - (lastVisible - firstVisible). With position 20, firstVisible 10 and
                    // lastVisible 18, that is 21 - 8 = 13.
                    if (position < firstVisible) messageList.r1(position);
                    if (position >= lastVisible)
                        messageList.r1((position + 1) - (lastVisible - firstVisible));
                }
        }

        ArrayList<ChatHelper.ChatMessage> allSelected = getSelectedMessages();

        // Deselecting the last message ends the action mode.
        if (allSelected.size() == 0) {
            closeActionMode();
        } else {
            if (!TextUtils.isEmpty(lastRefreshedTimestamp)) clearAttachmentPreview();
            // The action mode is started once and then reused. Only its menu and title are
            // refreshed on later calls.
            if (actionMode == null) {
                actionMode = MainActivity.getInstance().startActionMode(actionCallback);
            }
            // startActionMode can return null, so the menu is only touched when a mode actually
            // exists.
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

        // Taps are ignored during search and always end any selection mode first.
        if (inSearch) return;
        closeActionMode();

        final ChatHelper.ChatMessage message = messageAdapter.getMessage(position);
        if (message == null) return;

        try {
            // Deleted, system and temporary messages do nothing when tapped.
            if (message.isDeleted || message.isSystem || message.isTemp) return;

            // Text message — tap to open links
            if (message.type == ChatHelper.MessageType.Msg) {
                // Tapping a failed outgoing text message resends it.
                if (message.isOutgoing && message.status == ChatHelper.MessageStatus.SendFailed) {
                    resendMessage(message);
                    return;
                }
                // Links are taken from the quote first, then the reply, then the message text.
                String linkText = message.quote != null ? message.quote.rmsg
                              : (message.reply  != null ? message.reply.body
                              : message.text);
                // Picture-in-picture is only tried on API 26 and up. It needs exactly one video
                // URL and a connection; otherwise mode 1 shows the link list.
                if (Build.VERSION.SDK_INT >= 26) {
                    List<String> videoUrls = LinkUtils.findVideoUrls(linkText);
                    if (videoUrls.size() == 1 && MainActivity.connected) {
                        AppUtils.hideKeyboard();
                        MainActivity.getInstance().openPictureInPicture(videoUrls.get(0));
                    } else if (message.mode == 1) {
                        LinkUtils.showLinks(linkText);
                    }
                } else {
                    if (message.mode == 1) LinkUtils.showLinks(linkText);
                }
                // Text messages stop here, so they never reach attachment handling or saveDraft.
                return;

            // Forwarded message — tap to open links
            } else if (message.type == ChatHelper.MessageType.ForwardMessage) {
                if (message.forward != null && message.mode == 1) {
                    LinkUtils.showLinks(message.forward.msg);
                }
            }

            // Attachment handling
            if (message.attachment != null) {

                // A tap on an attachment marked cancelled calls cancelFile and stops.
                if (message.attachment.cancelled) {
                    Moca.instance().cancelFile(message.messageId);
                    return;
                }

                // For outgoing files, a failed send is retried before the file is checked for
                // readability.
                if (message.isOutgoing) {
                    if (message.status == ChatHelper.MessageStatus.SendFailed
                            || message.attachment.status.equalsIgnoreCase("failed")) {
                        resendMessage(message);
                        return;
                    }
                    // In both directions, a local file that cannot be read triggers a download
                    // instead of opening.
                    if (!FileUtils2.isReadableFile(message.attachment.filePath)) {
                        Moca.instance().downloadFile(message.messageId);
                        return;
                    }
                } else {
                    if (!FileUtils2.isReadableFile(message.attachment.filePath)) {
                        Moca.instance().downloadFile(message.messageId);
                        return;
                    }
                }
            }

            // Only the cases that break reach saveDraft (image, clubbed, location and contact).
            // The cases that return skip it.
            switch (message.type) {

                case FtImage:
                    openMediaViewer(message);
                    break;

                case ClubbedFt:
                    MainActivity.getInstance().openScreen(ChatHelper.ScreenType.ClubbedImages, message);
                    break;

                case DocShare:
                    ChatHelper.MediaSet mediaSet = AppUtils.buildDocShare(message);
                    // With no media set or no thumbnail, a download starts only when the thumbnail
                    // is null or empty. Either way nothing opens.
                    if (mediaSet == null || message.mediaInfo.thumbnail == null) {
                        if (message.mediaInfo.thumbnail == null
                                || message.mediaInfo.thumbnail.length == 0) {
                            Moca.instance().downloadFile(message.messageId);
                        }
                        return;
                    }
                    // A document with size zero or less does not open.
                    if (message.attachment.size <= 0) return;
                    MainActivity.getInstance().openScreen(ChatHelper.ScreenType.DocShare, mediaSet);
                    return;

                case FtVideo:
                    // Video playback is refused during a phone call or an in-app call.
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
                    showPipFragment(message.attachment.filePath);
                    return;

                case ShareLocation:
                    if (message.location == null) return;
                    AppUtils.openLocation(message);
                    break;

                case ShareContact:
                    // Contact cards with no contact or with mocaInvite set do nothing. Otherwise
                    // an existing thread is used, or one is created for the number.
                    if (message.contact == null || message.contact.mocaInvite) return;
                    ChatHelper.ChatThread thread = AppController.getInstance().findContact(message.contact.number);
                    if (thread == null) {
                        thread = AppController.getInstance().getOrCreateContact(message.contact.number, null, null);
                    }
                    MainActivity.getInstance().openScreen(ChatHelper.ScreenType.BuddyProfile, thread);
                    break;

                case FtFile:
                    if (message.attachment != null) {
                        AppUtils.openFile(MainActivity.getInstance(), message.attachment.filePath);
                    }
                    return;

                default:
                    return;
            }

            saveDraft(message.messageId);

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
                showOptionsMenu(true);
                return true;

            case R.id.action_schedule_meeting_create:
                // A blast group is not created when another group already has the same party list.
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

        // Items not handled here go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    public void onPresenceChanged(String user, String presence) {
        requestHistoryPage();
    }

    // ─── Reset ────────────────────────────────────────────────────────────────

    @Override
    public void Q0() {
        super.Q0();
        // Clears the shared current user so that no other instance keeps referring to the closed
        // chat.
        currentUser = "";

        AppUtils.hideKeyboard();
        showAttachmentPicker(false);
        showOptionsMenu(false);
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
        // down. restoreTypingLabel would otherwise write to lastMessageView later.
        handler.removeCallbacks(deferredFinishTask);
        messageAdapter.cancelPendingClear();

        handler.removeCallbacks(restoreTypingLabel);
        handler.removeCallbacks(typingStopTask);

        // Persist the unsent text of the current chat
        if (currentChat != null) {
            // The draft key is "TYPED_STRING_OF_" plus the hash of the key, the display name, or
            // the chat id. A chatId of "abc" gives "TYPED_STRING_OF_abc". A String hashCode can be
            // negative, so a key like "TYPED_STRING_OF_-1234" is possible. Code that reads the
            // draft must build the key the same way.
            String draftKey = "TYPED_STRING_OF_";
            if (currentChat.hashKeyed) {
                draftKey += currentChat.key.hashCode();
            } else {
                draftKey += (currentChat.useDisplayName ? currentChat.displayName : currentChat.chatId);
            }
            // The draft is written even when the input is empty, which overwrites any earlier
            // draft for this chat.
            AppPrefs.putGlobalString(draftKey, messageInput.getText().toString());
            // The typing status is reset only when a chat was open.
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
                startVideoRecording();
                break;

            case 2003:
                AppUtils.openMediaPicker(MainActivity.getInstance(), 1002);
                break;

            case 2004:
                // Each picker uses a distinct request code (1101 to 1104). The result handler must
                // use the same codes.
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
                // Document sharing is offered only when the subscription includes the DocShare
                // feature.
                if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.DocShare)) {
                    pickDocument();
                } else {
                    AppUtils.showFeatureUnavailable();
                }
                break;

            case 2028:
                openCamera();
                break;

            // Only 2030 passes true to startMedia. 2029 behaves like the call menu item.
            case 2029:
            case 2030:
                startMedia(code == 2030);
                break;

            case 20091:
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Camera2Capture);
                break;

            // Unknown codes are ignored.
            default:
                break;
        }
    }

}
