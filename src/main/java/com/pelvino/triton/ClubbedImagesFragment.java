/*
 * Shows the images and videos clubbed under one chat message as a vertical list, with tap and
 * long-press selection, per-item download progress, and star, forward, reply and delete actions in
 * the options menu. setMessage must run before the view is created and started, because it stores
 * the parent message and looks up the contact that onCreateView, onStart and updateTitle read.
 * Selection is kept in two lists, selectedIds and selectedMessages; the adapter reads them when
 * binding rows and the menu reads them to decide which icons to show. Deleting can pass through a
 * starred-message confirmation, then a delete dialog, then calls into Moca, and onDeleteEvent
 * rebuilds the list from the messages that remain. A static instance is set on attach so other
 * code can push progress updates and ask which message ids this screen shows.
 */
package com.pelvino.triton;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.ChatHelper.FileInfo;
import com.pelvino.triton.ChatHelper.ChatMessage;
import com.pelvino.triton.ChatHelper.MediaItem;
import com.pelvino.triton.ChatHelper.MediaType;
import com.pelvino.triton.ChatHelper.MediaType;
import com.pelvino.triton.ChatHelper.ShareItem;
import com.pelvino.triton.ChatHelper.MessageStatus;
import com.pelvino.triton.ChatHelper.MessageType;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.CallStateListener;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.GifImageView;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.ItemTouchListener;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.dialog.RecordInfo;
import com.pelvino.triton.mystatus.MyStatusHelper;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClubbedImagesFragment extends BaseChatFragment {
	
	/**
	 * Set in onAttach and read by the static helpers; this class never resets it, so isActive and
	 * containsMessageIds also check isCurrentlyActive.
	 */
	private static ClubbedImagesFragment instance = null;
	private Context context;
	private RecyclerView recyclerView;
	private ClubbedImagesAdapter adapter;
	private LinearLayoutManager layoutManager;
	private ChatHelper.Contact chat;
	/**
	 * Parent message whose messages list holds the clubbed items; updateTitle reads its first
	 * entry, so that list must not be empty when the title is refreshed.
	 */
	private ChatHelper.ChatMessage message;
	private boolean selectionMode = false;
	/**
	 * Changed in step with selectedMessages by the tap toggles, while setItemSelected changes only
	 * this list.
	 */
	private final List<String> selectedIds = new ArrayList<>();
	private final List<ChatMessage> selectedMessages = new ArrayList<>();
	/**
	 * Index in message.messages of the highlighted message found in onStart, or -1 when there is
	 * none; it is reset to -1 right after scrolling.
	 */
	private int scrollPosition = -1;
	/**
	 * Snapshot of the selection taken while the starred-delete confirmation is open, so both
	 * confirm handlers still have the messages.
	 */
	private final ArrayList<ChatMessage> messagesToDelete = new ArrayList<>();
	private Dialog dialog = null;
	private RecordInfo dialogInfo = null;
	private AlertDialog alertDialog = null;

	public ClubbedImagesFragment() {
		// Used as the key for the saved scroll state and to test whether this screen is the
		// current one.
		contentType = ChatHelper.ScreenType.ClubbedImages;
	}

	private static void setInstance(final ClubbedImagesFragment instance) {
		ClubbedImagesFragment.instance = instance;
	}

	@Override
	public void onAttach(final Context context) {
		setInstance(this);
		super.onAttach(context);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.clubbed_images_fragment, container, false);
		final RelativeLayout rlRoot = view.findViewById(R.id.cifRlRoot);
		recyclerView = view.findViewById(R.id.cifRvClubbedImages);
		rlRoot.setBackgroundColor(MainActivity.getBackgroundColor());

		// The adapter and layout manager are attached only when there is at least one message;
		// otherwise layoutManager stays null, which saveScrollState and restoreScrollState check
		// for.
		if (message != null && message.messages.size() > 0) {

			if (adapter == null) {
				adapter = new ClubbedImagesAdapter();
			}

			// setItems also clears the selection and keeps only shown, undeleted items with
			// readable media, so adapter positions can differ from indices into message.messages.
			adapter.setItems(message.messages);
			layoutManager = new LinearLayoutManager(MainActivity.getInstance(), LinearLayoutManager.VERTICAL, false);
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setAdapter(adapter);
		}

		recyclerView.addOnItemTouchListener(new ItemTouchListener(MainActivity.getInstance(), recyclerView, new ItemTouchListener.OnItemClickListener() {
			@Override
			public void onItemClick(final View view, final int position) {

				// Position indexes the adapter's filtered items, not message.messages.
				final ChatMessage message = adapter.items.get(position);

				if (ClubbedImagesFragment.this.selectionMode) {
					// A message that is still sending cannot be selected or unselected.
					if (message.status == MessageStatus.Sending) {
						return;
					}

					if (selectedIds.contains(message.id)) {
						selectedIds.remove(message.id);
						selectedMessages.remove(message);
					}
					else {
						selectedIds.add(message.id);
						selectedMessages.add(message);
					}

					adapter.notifyDataSetChanged();
					// Menu icon visibility depends on the selection count, so the menu is rebuilt
					// after every toggle.
					MainActivity.getInstance().invalidateOptionsMenu();
					updateTitle();
				}
				else {
					final FileInfo attachment = message.attachment;
					// Outside selection mode a tap cancels a running transfer, opens a readable
					// file, or otherwise starts the download.
					if (attachment.downloading) {
						Moca.instance().cancelFile(message.id);
					}
					else if (FileUtils2.isReadableFile(attachment.path)) {
						// Images open the image viewer over the whole chat; every other type is
						// handed to the media viewer as a video.
						if (message.type == MessageType.FtImage) {
							ClubbedImagesFragment.this.openImageViewer(message);
						}
						else {
							// Playback is refused while a phone call or an in-app call is active.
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

							final ShareItem mediaSet = new ShareItem();
							mediaSet.kind = MediaType.Video;
							mediaSet.path = message.attachment.path;
							// Group chats are keyed by the group key and one-to-one chats by the
							// sender's number, the same rule setMessage uses.
							mediaSet.chatKey = message.isGroup ? AppController.toGroupKey(message.groupId) : message.senderNumber;
							MainActivity.getInstance().showScreen(ChatHelper.ScreenType.MediaViewer, mediaSet);
						}
					}
					else {
						Moca.instance().downloadFile(message.id);
					}
				}
			}

			@Override
			public void onItemLongClick(final View view, final int position) {

				// Selection mode is switched on before the sending check, so a long press on a
				// sending item still enters selection mode with nothing selected.
				selectionMode = true;
				final ChatMessage message = adapter.items.get(position);

				if (message.status == MessageStatus.Sending) {
					return;
				}

				if (selectedIds.contains(message.id)) {
					selectedIds.remove(message.id);
					selectedMessages.remove(message);
				}
				else {
					selectedIds.add(message.id);
					selectedMessages.add(message);
				}

				adapter.notifyDataSetChanged();
				MainActivity.getInstance().invalidateOptionsMenu();
				updateTitle();
			}
		}));

		return view;
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {

		Boolean iconsVisible = false;

		// Delete, star and forward are shown only in selection mode with at least one selected id.
		if (selectionMode && selectedIds.size() > 0) {
			iconsVisible = true;
		}

		//Delete
		final Drawable deleteIcon = ImageUtils.getTintedDrawable(R.drawable.ic_delete, Color.WHITE, MainActivity.getTabColor(true));
		LanguageManager.getLocalized("D203", "Delete");
		menu.findItem(R.id.action_clubbed_delete).setTitle("Delete");
		menu.findItem(R.id.action_clubbed_delete).setIcon(deleteIcon).setVisible(iconsVisible);

		//star
		final Drawable starIcon = ImageUtils.getTintedDrawable(R.drawable.favourite, Color.WHITE, MainActivity.getTabColor(true));
		LanguageManager.getLocalized("D162", "Star");
		menu.findItem(R.id.action_clubbed_star).setTitle("Star");
		menu.findItem(R.id.action_clubbed_star).setIcon(starIcon).setVisible(iconsVisible);

		//forward Icon
		final Drawable forwardIcon = ImageUtils.getTintedDrawable(R.drawable.icon_chat_forward, Color.WHITE, MainActivity.getTabColor(true));
		LanguageManager.getLocalized("D161", "Forward");
		menu.findItem(R.id.action_clubbed_forward).setTitle("Forward");
		menu.findItem(R.id.action_clubbed_forward).setIcon(forwardIcon).setVisible(iconsVisible);

		if (chat.hasMobile) {
			CallHelper.hasMobileContact(chat.mobileNo);
		}

		//reply
		final Drawable replyIcon = ImageUtils.getTintedDrawable(R.drawable.ic_reply, Color.WHITE, MainActivity.getTabColor(true));
		final MenuItem replyItem = menu.findItem(R.id.action_clubbed_reply).setIcon(replyIcon);
		LanguageManager.getLocalized("", "Reply");
		// The reply item is tinted and titled but always hidden.
		replyItem.setTitle("Reply").setVisible(false);
	}

	private void onDialogPositive(final DialogInterface dialogInterface, final int i) {
		// dismissDialog clears only the dialog, so dialogInfo still tells which prompt was
		// answered.
		dismissDialog();
		// 1009: star message delete confirmation
		if (dialogInfo.kind == 1009) {
			// When the contact has hasMobile set, the kept messages are deleted locally at once;
			// otherwise the full delete dialog is shown for the kept list.
			if (chat.hasMobile) {
				deleteMessagesLocally(messagesToDelete);
				messagesToDelete.clear();
			}
			else {
				// The list is passed by reference; because it is not selectedMessages, the delete
				// dialog's Cancel empties it and leaves the selection as it is.
				showDeleteDialog(messagesToDelete);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final MainActivity activity = MainActivity.getInstance();

		switch (item.getItemId()) {
			case R.id.action_clubbed_delete:
				// Any starred message in the selection adds a confirmation step before the delete
				// dialog.
				if (hasStarredSelected()) {
					showStarDeleteConfirm();
				}
				else {
					showDeleteDialog(selectedMessages);
				}
				return true;

			case R.id.action_clubbed_forward:
				// The selected list itself is handed to the contacts picker.
				activity.showScreen(ChatHelper.ScreenType.ContactsPicker, selectedMessages);
				return true;

			case R.id.action_clubbed_reply:
				// Only the first selected id is used, tagged with a prefix and stored on the chat
				// before the chat view opens.
				chat.pendingReplyId = "replyftid::" + selectedIds.get(0);
				activity.showScreen(ChatHelper.ScreenType.ChatView, chat);
				return true;

			case R.id.action_clubbed_star:
				// Each selected message has its star flipped, unstarring starred ones and starring
				// the rest; count tallies the calls that did not return OK.
				int count = 0;
				for (int i = 0; i < selectedMessages.size(); ++i) {
					final ChatMessage message = selectedMessages.get(i);
					final MOCA_STATUS_CODE status = message.isStarred ? Moca.instance().removeStarMessage(message.id) : Moca.instance().setStarMessage(message.id);
					if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
						++count;
					}
				}

				// The selection is cleared only when at least one call failed; after full success
				// it stays.
				if (count != 0) {
					LanguageManager.getLocalized("W107", "Unable to process. Try again later");
					ToastHelper.showToastWithDuration("Unable to process. Try again later", -1);
					clearSelection();
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void deleteForMe(final CheckBox checkBox, final List<ChatMessage> messages, final DialogInterface dialogInterface, final int i) {
		// Deletes on this device only; the checkbox state is copied into ChatHelper.isDebugMode
		// before deleting.
		dialogInterface.dismiss();
		ChatHelper.isDebugMode = checkBox.isChecked();
		deleteMessagesLocally(messages);
	}

	private void deleteForEveryone(final CheckBox checkBox, final List<ChatMessage> messages, final DialogInterface dialogInterface, final int i) {
		// Recalls own messages through deleteMessages, after copying the checkbox state the same
		// way.
		dialogInterface.dismiss();
		ChatHelper.isDebugMode = checkBox.isChecked();
		deleteMessages(messages);
	}

	private void onDialogNegative(final DialogInterface dialogInterface, final int i) {
		dismissDialog();
		// Cancelling the starred confirmation drops the snapshot.
		if (dialogInfo.kind == 1009) {
			messagesToDelete.clear();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// A null chat means no message was set or its contact was not found; the screen backs out
		// if it is showing and nothing else runs.
		if (chat == null) {
			if (MainActivity.isCurrentScreen(contentType)) {
				MainActivity.getInstance().onBackPressed();
			}
			return;
		}

		updateTitle();

		// When a message is to be highlighted, its index in message.messages is used to scroll, it
		// is marked selected with the tick hidden, and the mark is removed one second later.
		if (!TextUtils.isEmpty(chat.highlightedId)) {
			for (int i = 0; i < message.messages.size(); ++i) {
				if (message.messages.get(i).id.equals(chat.highlightedId)) {
					scrollPosition = i;
					break;
				}
			}

			if (scrollPosition != -1) {
				recyclerView.scrollToPosition(scrollPosition);
				adapter.setItemSelected(chat.highlightedId, true, true);
				scrollPosition = -1;

				MainActivity.getInstance().handler.postDelayed(new Runnable() {
					public void run() {
						clearHighlight();
					}
				}, 1000);
			}
			// Returns even when the id is not found, so the saved scroll state is never restored
			// while a highlight id is set.
			return;
		}

		restoreScrollState();
	}

	@Override
	public void onPause() {
		// Open dialogs are closed and the scroll position is saved before the fragment pauses.
		dismissDialog();
		dismissAlertDialog();
		saveScrollState();
		super.onPause();
	}

	/**
	 * Returns true when selection mode was on and has now been cleared, and false when there was
	 * nothing to undo.
	 */
	public boolean exitSelectionMode() {

		if (selectionMode) {
			clearSelection();
			selectionMode = false;
			return true;
		}

		return false;
	}

	public static ClubbedImagesFragment getInstance() {
		return instance;
	}

	public static boolean isActive() {
		return instance != null && instance.isCurrentlyActive();
	}

	/**
	 * Null and any object that is not a ChatMessage are ignored, leaving the previous message,
	 * chat and context as they were.
	 */
	public void setMessage(final Object object) {

		if (object != null && (object instanceof ChatHelper.ChatMessage)) {
			message = (ChatHelper.ChatMessage) object;
			final String chatKey = message.isGroup ? AppController.toGroupKey(message.groupId) : message.senderNumber;
			chat = AppController.getInstance().findContact(chatKey);
			context = MainActivity.getInstance();
		}
	}

	/**
	 * Does nothing when there is no instance or no adapter yet.
	 */
	public static void updateFileProgress(final String mediaId, final long progressBytes, final long totalBytes) {

		if (ClubbedImagesFragment.instance != null && ClubbedImagesFragment.instance.adapter != null) {
			instance.adapter.updateProgress(mediaId, progressBytes, totalBytes);
		}
	}

	public static boolean containsMessageIds(final List<String> messageIds) {

		boolean containsIds = false;

		// False whenever the instance is missing or not currently active.
		if (ClubbedImagesFragment.instance == null || !ClubbedImagesFragment.instance.isCurrentlyActive()) {
			return containsIds;
		}
		// A null or empty id list is reported as a match.
		if (messageIds == null || messageIds.size() == 0) {
			containsIds = true;
		}
		else {
			// true as soon as any of the ids is shown here
			for (String messageId : messageIds) {
				// For ids a and b where only b is shown, a is checked against every message and b
				// returns true at its match.
				final List<ChatMessage> messages = getInstance().message.messages;

				for (ChatMessage message : messages) {
					if (message.id.equals(messageId)) {
						return true;
					}
				}
			}
		}

		return containsIds;
	}

	public void onDeleteEvent(final String event, final List<String> deletedIds) {
		// The position is saved first so it can be restored after the adapter is reset below.
		saveScrollState();

		if (event.equals("delete") && deletedIds.size() > 0) {
			// Both lists are walked from the end so removals do not shift the indices still to
			// visit; each match also removes that id from deletedIds, which is changed in place.
			for (int i = deletedIds.size() - 1; i >= 0; --i) {
				for (int j = message.messages.size() - 1; j >= 0; --j) {
					final ChatMessage msg = message.messages.get(j);
					if (msg.id.equals(deletedIds.get(i))) {
						message.messages.remove(msg);
						deletedIds.remove(deletedIds.get(i));
						break;
					}
				}
			}

			// With nothing left, the screen backs out and skips the rebuild.
			if (message.messages.size() == 0) {
				MainActivity.getInstance().onBackPressed();
				return;
			}
		}
		// For other events, and after deletions, the selection is cleared and the items reloaded;
		// setting the adapter again forces every row to rebind.
		clearSelection();
		adapter.setItems(message.messages);
		recyclerView.setAdapter(adapter);
		restoreScrollState();
		selectionMode = false;
	}

	private void clearHighlight() {
		// Emptying highlightedId stops a later onStart from highlighting the same message again.
		adapter.setItemSelected(chat.highlightedId, false, false);
		chat.highlightedId = "";
		selectionMode = false;
	}

	private void clearSelection() {
		selectedIds.clear();
		selectedMessages.clear();
		// selectionMode is left unchanged; exitSelectionMode and onDeleteEvent turn it off
		// themselves.
		adapter.notifyDataSetChanged();
		MainActivity.getInstance().invalidateOptionsMenu();
		updateTitle();
	}

	private void dismissDialog() {
		// Only the dialog reference is cleared; dialogInfo keeps the last prompt for the button
		// handlers.
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			dialog = null;
		}
	}

	private void dismissAlertDialog() {
		if (alertDialog != null) {
			if (alertDialog.isShowing()) {
				alertDialog.dismiss();
			}

			alertDialog = null;
		}
	}

	private class ClubbedImagesAdapter extends RecyclerView.Adapter<ClubbedImagesAdapter.ImageViewHolder> {
		/**
		 * Filtered view of the parent message's list, rebuilt by setItems.
		 */
		private final List<ChatMessage> items = new ArrayList<ChatMessage>();
		/**
		 * When true, selected rows get the tinted background but no tick; set by the latest
		 * setItemSelected call and kept for later binds.
		 */
		private boolean hideSelection = false;

		@Override
		public ImageViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

			final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.clubbed_images_list_item, parent, false);
			return new ImageViewHolder(v);
		}

		/**
		 * Finds the row by message id, updates its attachment's byte count and percent text, and
		 * redraws only that row.
		 */
		private void updateProgress(final String mediaId, final long progressBytes, final long totalBytes) {

			boolean found = false;
			int position = -1;

			for (int i = 0; i < items.size(); ++i) {
				final ChatMessage message = items.get(i);
				if (message.attachment == null || !message.id.equals(mediaId)) {
					continue;
				}

				found = true;
				position = i;
				final ChatHelper.FileInfo attachment = message.attachment;
				attachment.transferredBytes = progressBytes;
				// Integer maths after multiplying by 100: 250 of 1000 bytes gives 25%, 999 of 1000
				// gives 99%; a zero total gives empty text and avoids dividing by zero.
				attachment.progressText = totalBytes == 0 ? "" : (progressBytes * 100) / totalBytes + "%";
				break;
			}

			if (found) {
				notifyItemChanged(position);
			}
		}

		@Override
		public void onBindViewHolder(final ImageViewHolder holder, final int position) {

			final ChatHelper.ChatMessage message = items.get(position);
			// Shows the thumbnail when it is readable, otherwise the full file.
			MyStatusHelper.loadMedia(message.id, getMediaPath(message), holder.image, holder.gifImage);

			// Selected rows get the theme's translucent background, and the tick too unless
			// hideSelection is set.
			if (selectedIds.contains(message.id)) {
				if (hideSelection) {
					holder.selectionIcon.setVisibility(View.GONE);
				}
				else {
					holder.selectionIcon.setVisibility(View.VISIBLE);
					holder.selectionIcon.setImageResource(R.drawable.ic_colorpicker_swatch_selected);
				}

				holder.rootLayout.setBackgroundColor(ThemeManager.getInstance().getTranslucentColor());
			}
			else {
				holder.selectionIcon.setVisibility(View.INVISIBLE);
				holder.rootLayout.setBackgroundColor(0);
			}

			final FileInfo attachment = message.attachment;
			// Four states: downloading shows progress; an incoming file not on disk with a
			// readable thumbnail shows a dimmed download icon; own or complete files show a play
			// icon for videos only; anything else shows the dimmed download icon.
			if (attachment.downloading) {
				holder.playIcon.setVisibility(View.GONE);
				// The progress holder is given a fixed square size and centred on every bind.
				final RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams((int) context.getResources().getDimension(R.dimen.chat_view_progress_bar_size), (int) context.getResources().getDimension(R.dimen.chat_view_progress_bar_size));
				holder.progressHolder.setLayoutParams(progressParams);
				((RelativeLayout.LayoutParams) holder.progressHolder.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
				holder.progressHolder.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.VISIBLE);
				// The bar runs from zero to the file size in bytes, with transferredBytes as
				// progress.
				holder.progressBar.setMax((int) message.attachment.size);
				holder.progressBar.setProgress((int) message.attachment.transferredBytes);
				holder.progressText.setText(message.attachment.formattedSize);
				holder.progressText.setVisibility(View.VISIBLE);
				holder.progressText.setText(message.attachment.progressText);
				holder.image.setAlpha(1.0f);
			}
			else if (!message.isMine && !FileUtils2.isReadableFile(attachment.path) && FileUtils2.isReadableFile(message.attachment.thumbPath)) {
				holder.progressHolder.setVisibility(View.GONE);
				holder.playIcon.setVisibility(View.VISIBLE);
				holder.playIcon.setImageResource(android.R.drawable.stat_sys_download);
				holder.image.setAlpha(0.8f);
			}
			else if (message.isMine || message.attachment.isComplete) {
				if (message.type == MessageType.FtVideo) {
					holder.progressHolder.setVisibility(View.GONE);
					holder.playIcon.setVisibility(View.VISIBLE);
					holder.playIcon.setImageResource(android.R.drawable.ic_media_play);
				}
				else {
					holder.progressHolder.setVisibility(View.GONE);
					holder.playIcon.setVisibility(View.GONE);
				}

				holder.image.setAlpha(1.0f);
			}
			else {
				holder.progressHolder.setVisibility(View.GONE);
				holder.playIcon.setVisibility(View.VISIBLE);
				holder.playIcon.setImageResource(android.R.drawable.stat_sys_download);
				holder.image.setAlpha(0.8f);
			}

			holder.starIcon.setVisibility(message.isStarred ? View.VISIBLE : View.GONE);
			holder.chatTime.setText(message.timeText);

			// For own messages, the sending and failed states replace the time text, and a failed
			// send also shows an upload icon.
			if (message.isMine) {
				switch (message.status) {
					case Sending:
						if (message.isDownloading() && message.attachment != null && message.attachment.downloading) {
							LanguageManager.getLocalized("V262", "Downloading..");
							holder.chatTime.setText("Downloading..");
						}
						else {
							LanguageManager.getLocalized("V250", "Sending..");
							holder.chatTime.setText("Sending..");
						}
						break;

					case SendFailed:
						LanguageManager.getLocalized("D299", "Retry");
						holder.chatTime.setText("Retry");
						holder.playIcon.setVisibility(View.VISIBLE);
						holder.playIcon.setImageResource(android.R.drawable.stat_sys_upload);
						break;

					default:
						break;
				}
			}
			else {
				if (message.status == MessageStatus.ReceiveFailed) {
					LanguageManager.getLocalized("", "");
					holder.chatTime.setText("");
				}
			}

			// The icon is tinted by delivery state before updateStatusIcon sets its image.
			if (message.status == MessageStatus.Delivered) {
				holder.statusIcon.setColorFilter(Color.WHITE);
			}
			else if (message.status == MessageStatus.Read) {
				holder.statusIcon.setColorFilter(Color.BLUE);
			}
			MessageAdapter.updateStatusIcon(message, holder.statusIcon, true);

		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		/**
		 * Clears the selection lists as well, so every reload drops the current selection. A
		 * message is kept only when it is not hidden, not deleted and has an attachment whose
		 * thumbnail or file is readable; each kept message is prepared for display.
		 */
		void setItems(final List<ChatMessage> messages) {
			selectedIds.clear();
			selectedMessages.clear();
			items.clear();
			String filePath;

			for (ChatMessage message : messages) {
				if (message.isHidden || message.deleted) {
					continue;
				}
				if (message.attachment != null) {
					filePath = getMediaPath(message);
					if (!FileUtils2.isReadableFile(filePath)) {
						continue;
					}
				}
				else {
					continue;
				}

				items.add(message);
				message.prepareForDisplay();
			}
		}

		/**
		 * Changes only selectedIds, not selectedMessages, which updateTitle counts and the menu
		 * actions act on, so a highlight looks selected without joining the selection.
		 */
		public void setItemSelected(final String selectedId, final boolean selected, final boolean hideSelection) {

			this.hideSelection = hideSelection;

			if (selected) {
				if (!selectedIds.contains(selectedId))
					selectedIds.add(selectedId);
			}
			else {
				selectedIds.remove(selectedId);
			}

			notifyDataSetChanged();
		}

		class ImageViewHolder extends RecyclerView.ViewHolder {

			private final ImageView image;
			private final ImageView selectionIcon;
			private final GifImageView gifImage;
			private final RelativeLayout rootLayout;
			private final RelativeLayout progressHolder;
			private final TextView chatTime;
			private final ImageView starIcon;
			private final ImageView statusIcon;
			private final ImageView playIcon;
			private final ProgressBar progressBar;
			private final TextView progressText;

			ImageViewHolder(View v) {
				super(v);
				image = v.findViewById(R.id.ciliIvImage);
				selectionIcon = v.findViewById(R.id.ciliIvSelection);
				gifImage = v.findViewById(R.id.ciliGifImageView);
				rootLayout = v.findViewById(R.id.ciliRlRoot);
				progressHolder = v.findViewById(R.id.ciliRlProgressHolder);
				chatTime = v.findViewById(R.id.ciliTvChatTime);
				final TextView fileInfo = v.findViewById(R.id.ciliTvFileInfo);
				starIcon = v.findViewById(R.id.ciliIvMsgStar);
				// The star icon is tinted white once per holder rather than on each bind.
				starIcon.setColorFilter(Color.WHITE);
				statusIcon = v.findViewById(R.id.ciliIvMsgStatus);
				playIcon = v.findViewById(R.id.ciliIvPlayVideo);
				progressBar = v.findViewById(R.id.ciliPbDownloadProgress);
				progressText = v.findViewById(R.id.ciliTvProgressbarText);
			}
		}
	}

	/**
	 * True when any selected message is starred; an empty selection gives false.
	 */
	private boolean hasStarredSelected() {

		if (selectedIds.size() != 0) {
			for (int i = 0; i < selectedMessages.size(); ++i) {
				if (selectedMessages.get(i).isStarred) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Builds a kind-1009 prompt with Yes and Cancel and snapshots the selection into
	 * messagesToDelete, so the handlers act on the messages chosen when the prompt opened.
	 */
	private void showStarDeleteConfirm() {
		LanguageManager.getLocalized("W72", "Are you sure want to delete star message also?");
		//Create the Prompt
		dialogInfo = new RecordInfo(1009, null, "Are you sure want to delete star message also?");
		LanguageManager.getLocalized("D19", "Yes");
		dialogInfo.setDetails("Yes", "Cancel");
		messagesToDelete.clear();
		messagesToDelete.addAll(selectedMessages);
		showDialog();
	}

	/**
	 * Each of title, summary and the two buttons is added only when its text is non-empty.
	 */
	private void showDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeManager.isDark() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

		if (!TextUtils.isEmpty(dialogInfo.title)) {
			builder.setTitle(dialogInfo.title);
		}

		if (!TextUtils.isEmpty(dialogInfo.summary)) {
			builder.setMessage(dialogInfo.summary);
		}

		if (!TextUtils.isEmpty(dialogInfo.primaryText)) {
			builder.setPositiveButton(dialogInfo.primaryText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialogInterface, final int i) {
					onDialogPositive(dialogInterface, i);
				}
			});
		}

		if (!TextUtils.isEmpty(dialogInfo.secondaryText)) {
			builder.setNegativeButton(dialogInfo.secondaryText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialogInterface, final int i) {
					onDialogNegative(dialogInterface, i);
				}
			});
		}

		dialog = builder.create();
		// Touching outside cancels without calling the negative handler, so messagesToDelete keeps
		// its copy until the next confirmation clears it.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

		ThemeManager.getInstance().tintWindow(dialog.getWindow());
	}

	private void showDeleteDialog(final List<ChatMessage> messages) {

		// Only one delete dialog is shown at a time.
		if (alertDialog != null && alertDialog.isShowing()) {
			return;
		}

		boolean allowDeleteForEveryone = true;

		// Delete for everyone is offered only when every message is own, not deleted and not
		// queued; one message that fails the test hides it for all, and an empty list leaves it
		// allowed.
		for (ChatMessage message : messages) {
			if (!message.isMine || message.deleted || message.status == MessageStatus.Queued) {
				allowDeleteForEveryone = false;
				break;
			}
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance(), ThemeManager.isDark() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		final String title = messages.size() == 1 ? "Delete Message?" : "Delete Messages?";
		LanguageManager.getLocalized("", title);
		final View checkBoxLayout = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.dialog_clear_chat_checkbox, null);
		final CheckBox cbDeleteMedia = checkBoxLayout.findViewById(R.id.dialogCbCheckBox);
		LanguageManager.getLocalized("", "Delete media from my phone");
		cbDeleteMedia.setText("Delete media from my phone");
		cbDeleteMedia.setTextColor(MainActivity.getLastMsgTextColor());
		cbDeleteMedia.setVisibility(View.VISIBLE);
		// The checkbox starts checked and its state at click time is passed to whichever delete is
		// chosen.
		cbDeleteMedia.setChecked(true);
		builder.setMessage(title);
		builder.setView(checkBoxLayout);
		//Add the buttons
		LanguageManager.getLocalized("D319", "Delete for me");
		// The negative button deletes for me, the positive deletes for everyone, and the neutral
		// button cancels.
		builder.setNegativeButton("Delete for me", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				deleteForMe(cbDeleteMedia, messages, dialog, id);
			}
		});

		if (allowDeleteForEveryone) {
			LanguageManager.getLocalized("D320", "Delete for everyone");
			builder.setPositiveButton("Delete for everyone", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					deleteForEveryone(cbDeleteMedia, messages, dialog, id);
				}
			});
		}

		LanguageManager.getLocalized("V50", "Cancel");
		builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {

				dialog.dismiss();
				// Compares references: cancelling a direct delete clears the whole selection,
				// while cancelling after the starred confirmation only empties messagesToDelete.
				if (messages == selectedMessages) {
					clearSelection();
				}
				else {
					messages.clear();
				}
			}
		});

		alertDialog = builder.create();
		alertDialog.setCancelable(true);
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialogInterface) {
				dialogInterface.dismiss();
			}
		});
		alertDialog.show();
		ThemeManager.getInstance().tintWindow(alertDialog.getWindow());
	}

	/**
	 * Deletes each message by id and counts the calls not returning OK; one toast is shown if any
	 * failed, and the list on screen is not changed here.
	 */
	private void deleteMessagesLocally(final List<ChatMessage> messages) {

		if (messages == null || messages.size() == 0) {
			return;
		}

		int count = 0;

		for (int i = 0; i < messages.size(); i++) {
			final MOCA_STATUS_CODE status = Moca.instance().deleteMessageByImId(messages.get(i).id);

			if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
				++count;
			}
		}

		if (count != 0) {
			LanguageManager.getLocalized("W107", "Unable to process. Try again later");
			ToastHelper.showToastWithDuration("Unable to process. Try again later", -1);
		}
	}

	private void deleteMessages(final List<ChatMessage> messages) {

		if (messages == null || messages.size() == 0) {
			return;
		}

		ChatMessage message;
		MOCA_STATUS_CODE status;
		int count = 0;

		for (int i = 0; i < messages.size(); ++i) {
			message = messages.get(i);
			// Own messages are recalled using group id, sender number and id; others are only
			// deleted locally.
			status = message.isMine ? Moca.instance().recallIM(message.groupId, message.senderNumber, message.id) : Moca.instance().deleteMessageByImId(message.id);

			if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
				++count;
			}
		}

		if (count != 0) {
			LanguageManager.getLocalized("W107", "Unable to process. Try again later");
			ToastHelper.showToastWithDuration("Unable to process. Try again later", -1);
		}
	}

	/**
	 * With a selection the title is the count, such as 3 selected, with no subtitle. Otherwise it
	 * is You or the first message's sender name, with a subtitle counting images and videos in
	 * message.messages, not the filtered items, plus the first message's date.
	 */
	private void updateTitle() {
		String title;
		StringBuilder imageOrVideo;

		if (selectedMessages.size() != 0) {
			title = selectedMessages.size() + " selected";
			MainActivity.getInstance().applyTitleAndHide(false, title, null);
		}
		else {
			// Needs message.messages to hold at least one entry.
			if (MainActivity.isOwnUser(message.messages.get(0).senderNumber)) {
				title = "You";
				LanguageManager.getLocalized("V394", "You");
			}
			else {
				title = CallHelper.getDisplayName(message.messages.get(0).senderNumber);
			}

			int images = 0;
			int videos = 0;
			imageOrVideo = new StringBuilder();

			for (final ChatMessage message : message.messages) {
				if (message.type == MessageType.FtImage) {
					++images;
				}
				if (message.type == MessageType.FtVideo) {
					++videos;
				}
			}

			// Two images and one video give 2 Images, 1 Video followed by a dash and the date; a
			// single video gives 1 Video and then the date.
			if (images > 0) {
				imageOrVideo.append(images);
				imageOrVideo.append(images > 1 ? " Images" : " Image");
				imageOrVideo.append(videos > 0 ? ", " : "");
			}
			if (videos > 0) {
				imageOrVideo.append(videos);
				imageOrVideo.append(videos > 1 ? " Videos" : " Video");
			}
			imageOrVideo.append(" - ").append(AppUtils.formatCustom("dd MMMM yyyy", message.messages.get(0).time));
			MainActivity.getInstance().applyTitleAndHide(false, title, imageOrVideo.toString());
		}
	}

	private void restoreScrollState() {

		// The state is stored under contentType, so it is shared by every instance of this screen
		// type.
		final Parcelable listState = AppController.getInstance().getSavedState(contentType);

		if (listState != null & layoutManager != null) {
			layoutManager.onRestoreInstanceState(listState);
		}
	}

	private void saveScrollState() {

		if (layoutManager != null) {
			final Parcelable listState = layoutManager.onSaveInstanceState();
			AppController.getInstance().saveState(contentType, listState);
		}
	}

	private String getMediaPath(final ChatMessage message) {
		String filePath;

		// Prefers the thumbnail when it is readable; the message must have an attachment.
		filePath = FileUtils2.isReadableFile(message.attachment.thumbPath) ? message.attachment.thumbPath : message.attachment.path;
		return filePath;
	}

	private void openImageViewer(final ChatHelper.ChatMessage message) {

		if (chat == null) {
			return;
		}

		// Passes the sender number for one-to-one chats and the group id for groups.
		final String chatKey = AppController.getInstance().resolveChatKey(message.isGroup ? null : message.senderNumber, message.isGroup ? message.groupId : null);
		final ChatHelper.Conversation chatThread = AppController.getInstance().findChat(chatKey);

		if (chatThread == null || chatThread.messages.size() == 0) {
			return;
		}

		final ShareItem mediaSet = new ShareItem();
		mediaSet.kind = MediaType.Image;

		// Collects every readable image in the whole chat thread, not only this clubbed group, so
		// the viewer can page through all of them.
		for (final ChatHelper.ChatMessage msg : chatThread.messages) {
			if (msg.type == MessageType.FtImage) {
				if (FileUtils2.isReadableFile(msg.attachment.path)) {
					if (mediaSet.entries == null) {
						mediaSet.entries = new ArrayList<MediaItem>();
					}
					final MediaItem entry = new MediaItem();
					entry.id = msg.id;
					entry.kind = MediaType.Image;
					entry.path = msg.attachment.path;
					entry.thumbPath = msg.attachment.thumbPath;
					entry.caption = msg.text;
					entry.time = msg.time;
					entry.starred = msg.isStarred;
					// startIndex is the index this entry is about to take, matched by file path;
					// if several entries share a path, the last one wins.
					if (entry.path.equals(message.attachment.path)) {
						mediaSet.startIndex = mediaSet.entries.size();
					}

					mediaSet.entries.add(entry);
				}
			}
		}

		// Nothing opens when the thread has no readable image.
		if (mediaSet.entries == null || mediaSet.entries.size() == 0) {
			return;
		}

		MainActivity.getInstance().showScreen(ChatHelper.ScreenType.MediaViewer, mediaSet);
	}
}
