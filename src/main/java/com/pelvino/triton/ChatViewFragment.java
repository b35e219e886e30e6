package com.pelvino.triton;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.pelvino.triton.apputils.AnimatedClickListener;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.AudioPlayer;
import com.pelvino.triton.apputils.ContactPicker;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.filecache.FilePickerDialog;
import com.pelvino.triton.emoji.Helper.EmojiconEditText;
import com.pelvino.triton.predefined.PredefinedMessagesPopup;
import com.pelvino.triton.emoji.popup.EmojiPopupController;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatViewFragment extends BaseChatFragment implements
	View.OnClickListener, ContactPicker.ActionListener,
	AnimatedClickListener.AnimationCallback,
	FilePickerDialog.ResultCallback {

	private static final String TAG = ChatViewFragment.class.getSimpleName();

	private static ChatHelper.ChatThread currentChat = null;
	private static List<ChatHelper.ChatThread> broadcastContacts;
	private static String currentUser = "";
	private static boolean isBroadcast = false;

	private RecyclerView messageList;
	private MessageAdapter messageAdapter;
	private EmojiconEditText messageInput;
	private RelativeLayout emptyView;
	private ImageView attachButton;
	private ImageView sendButton;
	private ImageView micButton;
	private TextView noResultsText;
	private ImageView avatarView;
	private ImageView fontStyleButton;
	private ImageView documentButton;
	private ImageView fileButton;
	private TextView unreadBadge;
	private TextView counterText;
	private ImageView avatarImage;
	private RadioButton minutesUnitButton;
	private RadioButton hoursUnitButton;
	private RadioButton daysUnitButton;
	
	private boolean isReady = false;
	private int unreadCount = 0;

	private PredefinedMessagesPopup attachmentMenu;
	private boolean fontStyleEnabled;
	private View anchorView;

	private FilePickerDialog callSession;
	private int pendingRequestCode;
	public String caption;
	private EmojiPopupController chatPresenter;
	private ArrayList<ChatHelper.ChatMessage> messages = new ArrayList<>();

	private boolean boldStyle = false;
	private boolean isSending = false;
	private String draftText = "";
	private ChatHelper.Chat chatRoom = null;
	private int currentPage = 0;

	private LinearLayoutManager layoutManager = null;
	private ChatUiHelper scribblePad = null;
	private final List<String> selectedIds = new ArrayList<>();
	private AlertDialog activeDialog = null;
	private int editPosition = -1;
	private int autoDeleteOption = 0;
	private final Handler handler = new Handler();
	private boolean isSearching = false;
	private String currentSearch = "";

	
	/**
	 * Rebuilds the adapter contents from the loaded messages and decides whether the list may
	 * scroll smoothly, which hints to show and whether a pending search jump or draft applies.
	 */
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

		// Only messages after index offset are shown; with offset 3 and 10 messages, indices 4
		// through 9 are passed on, six in all.
		for (int i = offset + 1; i < messages.size(); i++) {
			currentPageMessages.add(messages.get(i));
		}

		// The adapter gets reversed order only while no unread messages are counted.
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

		// More than one pending item in the room forces a plain jump instead of an animated
		// scroll.
		if (smoothScroll && chatRoom != null && chatRoom.pendingCount > 1) {
			smoothScroll = false;
		}

		// A large gap also forces a jump; with 40 items and a computed position of 30, the gap of
		// 10 exceeds 5.
		if (needScroll && smoothScroll && (itemCount - lastVisibleItemPosition > 5)) {
			smoothScroll = false;
		}

		// The hint needs all three: search mode, a non-empty query and zero matches from the
		// adapter.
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

		// The pending draft is moved to the chat and then cleared, so it is applied once.
		if (chatRoom != null && !TextUtils.isEmpty(chatRoom.pendingDraft)) {
			currentChat.draft = chatRoom.pendingDraft;
			chatRoom.pendingDraft = "";
		}

		// Clearing caption and filling draftText makes this jump to the matched message run only
		// once per search.
		if (isSearching) {
			if (caption != null) {
				if (TextUtils.isEmpty(draftText)) {
					caption = null;
					draftText = messageAdapter.findMessageId(currentSearch);
					messageAdapter.scrollToMessage(draftText, messageList);
				}
			}
		}

		// The jump-to-bottom control is hidden only when no pending message was scrolled to and
		// the list is loading more or scrolling smoothly.
		if (!scrollToPendingMessage()) {
			if (loadMore || smoothScroll) {
				hideJumpToBottom("updateListView");
			}
		}

		if (messageAdapter.getItemCount() < 5) {
			emptyView.setVisibility(View.GONE);
		}

		updateLastMessageLabel();

		if (isSending) {
			// The pending action is dismissed one second later on the fragment's handler.
			handler.postDelayed(() -> dismissPendingAction(), 1000);
		}
	}

	/**
	 * Counts only while emptyView is visible; from 100 upward the badge shows "99+".
	 */
	public void incrementUnread() {
		if (emptyView.getVisibility() == View.VISIBLE) {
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

	public void clearCurrentUser(String userId, String extra) {
		if (currentUser.equals(userId)) {
			currentUser = "";
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (callSession != null) {
			callSession.onOrientationChanged(newConfig);
		}

		if (messageAdapter != null) {
			messageAdapter.refreshBubbleWidth();
		}

		if (attachmentMenu != null) {
			attachmentMenu.refreshLayout();
		}
	}

	public void applySearch(String query) {
		if (messageAdapter != null) {
			messageAdapter.markMeetingActive(query);
		}
	}

	@Override
	public void onActionDone(View view) {
		// Every click is ignored until a conversation is set.
		if (currentChat == null)
			return;

		boolean refresh = false;

		switch (view.getId()) {

			case com.pelvino.triton.R.id.cvfIvSend:
				refresh = checkPendingScroll();
				break;

			case com.pelvino.triton.R.id.cvfTvFontStyle:

				if (currentChat != null) {
					// In a group the style panel toggles only when CallHelper reports a mobile
					// contact for the peer; otherwise it keeps its state. A blocked one-to-one
					// chat prompts to unblock instead.
					boolean bold = !boldStyle;

					if (currentChat.isGroup) {
						if (CallHelper.hasMobileContact(currentChat.peerId)) {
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

				if (chatPresenter != null) {
					chatPresenter.toggle();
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

				// Audio playing in the list is paused before capture starts.
				if (messageAdapter != null) {
					AudioPlayer player = messageAdapter.audioPlayer;

					if (player != null && player.isPlaying()) {
						messageAdapter.audioPlayer.pause();
					}
				}

				// Capture and recording are refused while a call is active.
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

				if (attachmentMenu != null && attachmentMenu.isShowing()) {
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
					AudioPlayer player = messageAdapter.audioPlayer;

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

				showScribblePad(!scribblePad.isOpen());
				break;
		}

		// Only the send case can set refresh, so the attachment preview is cleared only after that
		// path.
		if (refresh) {
			clearAttachmentPreview();
		}
	}

	/**
	 * Updates the state of input fields depending on whether current chat is enabled
	 */
	public void updateInputState(boolean enable) {
		// Checks run in order and the first reason found becomes the hint: removed from group,
		// group disabled, no mobile contact, then inactive. A one-to-one chat checks deletion
		// before inactivity.
		if (currentChat == null) return;

		String status = "";

		if (currentChat.isGroup) {
			ChatHelper.ChatMemberInfo group = AppController.getInstance().
				findGroup(currentChat.peerId);

			// A group that is no longer known closes this screen instead of updating the input.
			if (group == null) {
				MainActivity.getInstance().navigateBack(
					TAG + "=>setEnabled"
				);
				return;

			} else {
				// A call group with an active call keeps the caller's enable value, skips every
				// other check and touches only the input and send button.
				if (currentChat.isCallGroup &&
					AppController.getInstance().isInActiveCalls(
						currentChat.peerId)) {
					LanguageManager.getLocalized(
						"V315",
						"Type message");
					messageInput.setHint("Type message");
					messageInput.setEnabled(enable);
					sendButton.setEnabled(enable);
					return;
				}

				if (group.isRemoved) {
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
				if (!CallHelper.hasMobileContact(currentChat.peerId)) {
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
			// With no blocking reason the input is always enabled, whatever the argument was.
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
		// The font style button's state is changed only when font style is enabled.
		if (fontStyleEnabled) {
			fontStyleButton.setEnabled(enable);
		}
		documentButton.setEnabled(enable);
		fileButton.setEnabled(enable);
		attachButton.setEnabled(enable);
		sendButton.setEnabled(enable);
		counterText.setEnabled(enable);
	}

	/**
	 * Caller can set the current chat using either a ChatThread instance, a List
	 * of contacts OR a hashMap for broadcast
	 */
	public void setConversation(Object object) {
		// Every call resets broadcast mode first, so an unrecognised object leaves the previous
		// chat but not its broadcast flag.
		isBroadcast = false;
		ChatHelper.ChatThread chat = null;

		if (object != null) {
			if (object instanceof ChatHelper.ChatThread) {
				// A one-to-one chat is swapped for the stored contact when the names differ, then
				// refreshed; broadcast fields are left as they were.
				currentChat = (ChatHelper.ChatThread) object;

				ChatHelper.ChatThread chat2 = AppController.
					getInstance().findContact(currentChat.contactId);

				if (chat2 != null) {
					if (!chat2.name.equalsIgnoreCase(currentChat.name)) {
						currentChat = chat2;
					}
				}

				currentChat.refresh();
				return;

			} else if (object instanceof List) {
				broadcastContacts = (List<ChatHelper.ChatThread>) object;
				isBroadcast = true;
				chat = ChatHelper.ChatThread.createBroadcast();

			} else if (object instanceof HashMap) {
				@SuppressWarnings("unchecked")
				HashMap<String, List<ChatHelper.ChatThread>> messageInfo = (HashMap<String, List<ChatHelper.ChatThread>>) object;
				isBroadcast = true;

				// Only the first map entry is used; an empty map makes next() throw
				// NoSuchElementException.
				Map.Entry<String, List<ChatHelper.ChatThread>> entry =
					messageInfo.entrySet().iterator().next();

				String broadcastId = entry.getKey();
				broadcastContacts = entry.getValue();

				chat = ChatHelper.ChatThread.createNamedBroadcast(broadcastId);
			} else {
				return;
			}
		}

		// A null object ends here and sets the current chat to null.
		currentChat = chat;
	}

	private class AutoDeleteChangeListener implements RadioGroup.OnCheckedChangeListener {

		AutoDeleteChangeListener(boolean isChecking) {}

		@Override
		public void onCheckedChanged(RadioGroup group, int id) {
			// Values are seconds: 300 is 5 minutes and 18000 is 5 × 3600, five hours. None stores
			// -1; the unit buttons for minutes, hours and days leave 0 and only switch the panel.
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
}
