/*
 * Builds the rows of a call history list and turns taps on a row's photo or initials into an
 * action. setItems clears and refills two lists in step: the entries, which it edits in place for
 * display, and one image request per kept entry. getView binds the entry at a position and passes
 * the request at the same index to the shared image helper. performAction opens a picker or screen
 * for shortcut entries and starts a chat session for every other entry.
 */
package com.pelvino.triton;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * CallListAdapter - Adapter for call history list items
 * 
 * Manages display of call log entries including:
 * - Call direction (incoming, outgoing, missed, declined)
 * - Call type (audio, video)
 * - Call duration and timestamp
 * - Contact information and presence status
 */
public class CallListAdapter extends BaseAdapter
{
	// Inflater for creating call item views
	private final LayoutInflater inflater;

	// List of call log entries to display
	private final List <ChatHelper.CallLogEntry> items = new ArrayList<>();
	// Icon requests for profile pictures
	private final List <ImageLoader.ImageRequest> icons = new ArrayList<>();

	// Size of icons
	private final float iconSize;
	// Track selected items
	private final SparseBooleanArray selectedPositions = new SparseBooleanArray();

	/**
	 * Constructor for CallListAdapter
	 * Initializes adapter with context and sets up dimensions
	 * 
	 * @param context Application context
	 */
	CallListAdapter(Context context)
	{

		// The inflater is fetched once here and reused by getView whenever it has no recycled row
		// to fill.
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Resources r = context.getResources();
		// iconSize is in pixels and is used as both the width and the height of every request
		// built in addIcon.
		this.iconSize = r.getDimension(R.dimen.buddy_profile_icon_size);
	}

	/**
	 * Gets icon request at specified position
	 * 
	 * @param position Position of the icon
	 * @return Icon request or null if there are no icons
	 */
	private ImageLoader.ImageRequest getIconAt(int position)
	{
		// An empty list gives null, so the helper gets no request. Otherwise setItems filled icons
		// and items together, so the same index picks this row's request.
		if (this.icons.size() == 0)
			return null;
		return this.icons.get(position);
	}

	/**
	 * Handles click on photo view
	 * 
	 * @param item The call log entry
	 * @param view The view that was clicked
	 */
	private void onPhotoClick(ChatHelper.CallLogEntry item, View view)
	{
		// The photo and the initials call the same performAction, so tapping either part of the
		// avatar does the same thing.
		performAction(item);
	}

	/**
	 * Handles click on initials view
	 * 
	 * @param item The call log entry
	 * @param view The view that was clicked
	 */
	private void onNameClick(ChatHelper.CallLogEntry item, View view)
	{
		performAction(item);
	}

	/**
	 * Adds icon request for call log entry
	 * 
	 * @param position Position of the entry
	 * @param item Call log entry
	 */
	private void addIcon(int position, ChatHelper.CallLogEntry item)
	{
		// The key joins the number and group id with an underscore. Number "100" with group 7
		// gives "100_7", so the same number in different groups gets different keys.
		String key = item.number + "_" + item.groupId;
		ImageLoader.ImageRequest req = new ImageLoader.ImageRequest(key, position, -1);
		req.setSizeFloat(iconSize, iconSize);
		// Group entries use the group placeholder. If the entry is the own user, the account
		// picture is used with an empty second source.
		if (item.isGroup)
		{

			String uid = item.number;
			req.setPlaceholderId(R.drawable.group);
			boolean ownUser = MainActivity.isOwnUser(uid);
			req.setSource((ownUser ? MainActivity.accountInfo.picturePath : item.picturePath),
					(ownUser ? "" : item.photoUri));
			// Shortcut entries, and entries with an empty number, get an icon chosen by a
			// case-insensitive match on their display name. A name that matches none of them keeps
			// the group placeholder.
			if (TextUtils.isEmpty(uid) || item.isShortcut)
			{
				// Action entries get the icon of their action
				if (item.displayName.equalsIgnoreCase("Start a group chat"))
					req.setPlaceholderId(R.drawable.msg_icon);
				else if (item.displayName.equalsIgnoreCase("Start audio conference"))
					req.setPlaceholderId(R.drawable.audio_call_icon);
				else if (item.displayName.equalsIgnoreCase("Start video conference"))
					req.setPlaceholderId(R.drawable.video_call_icon);
				else if (item.displayName.equalsIgnoreCase("Schedule a meeting"))
					req.setPlaceholderId(R.drawable.font_page_conf);
			}
		}
		else
		{
			// Non-group entries also get the initials of their display name as a caption.
			req.setSource(item.picturePath, item.photoUri);
			req.setCaption(ChatHelper.initials(item.displayName));
		}
		// Requests are appended in the same order setItems appends entries, which keeps icon
		// indices equal to row positions.
		icons.add(req);
	}

	/**
	 * Performs action based on call log entry type
	 * Handles different actions like blast, group chat, calls, etc.
	 * 
	 * @param item Call log entry to perform action on
	 */
	public void performAction(ChatHelper.CallLogEntry item)
	{
		try
		{

			// The five known shortcut keys open a picker or a screen. Any other key is treated as
			// a contact or group entry.
			switch (item.getShortcutKey(true))
			{
				case "blast":
					ContactsPickerFragment.launchPicker(ContactsPickerFragment.PickerType.BlastMessage, null, null);
					break;
				case "chat":
					// The input screen is configured for group creation before it is shown.
					InputFragment.open(ChatHelper.ProfileAction.CreateGroup, "Create New Group", "", -1);
					MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Input);
					break;
				case "audio":
					ContactsPickerFragment.launchPicker(ContactsPickerFragment.PickerType.GroupAudioCall, null, null);
					break;
				case "video":
					ContactsPickerFragment.launchPicker(ContactsPickerFragment.PickerType.GroupVideoCall, null, null);
					break;
				case "schedule":
					MainActivity.getInstance().showScreen(ChatHelper.ScreenType.CreateMeeting, null);
					break;
				default:
					// If no contact is found for the number, one is obtained from the entry's
					// number, name and group id, so the chat session below always has a contact.
					ChatHelper.Contact contact = AppController.getInstance().findContact(item.number);
					if (contact == null)
					{

						contact = AppController.getInstance().getOrCreateContact(item.number, item.displayName, item.groupId);
					}
					if (item.isGroup)
					{

						// A call id longer than one character is looked up as a meeting. A match
						// starts the session with the meeting's options and returns. No match
						// falls through to a plain session.
						if (item.callId.length() > 1)
						{

							ChatHelper.MeetingInfo mi = AppController.getInstance().findMeetingById(item.callId);
							if (mi != null)
							{

								MainActivity.getInstance().startChatSessionWithOption(MainActivity.getInstance(),
										contact, contact.groupId, mi);
								return;
							}
							MainActivity.getInstance().startChatSession(MainActivity.getInstance(), contact,
									contact.groupId);
						}
						else
						{

							MainActivity.getInstance().startChatSession(MainActivity.getInstance(), contact,
									contact.groupId);
						}
					}
					else
						MainActivity.getInstance().startChatSession(MainActivity.getInstance(), contact, contact.groupId);
			}
		}
		catch (Exception ex)
		{
			// Any exception is logged and swallowed, so a failed tap leaves the list as it was.
			Log.e("CallListAdapter", "performAction failed", ex);
		}
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public ChatHelper.CallLogEntry getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup)
	{
		View v = convertView;
		CallViewHolder viewHolder;

		// A new row is inflated and its child views are cached in a holder stored as the row's
		// tag. Recycled rows reuse that holder, so every view below is set again on each bind.
		if (convertView == null)
		{
			v = inflater.inflate(R.layout.call_item_row, viewGroup, false);
			viewHolder = new CallViewHolder();		
			viewHolder.photoView = (ImageView)v.findViewById(R.id.callirIvPhoto); viewHolder.photoView.setClipToOutline(true);
			viewHolder.initialView = (TextView)v.findViewById(R.id.callirTvChar); viewHolder.initialView.setClipToOutline(true);
			viewHolder.presenceView = v.findViewById(R.id.callirVBuddyPresence);
			viewHolder.blockedView = (ImageView)v.findViewById(R.id.callirIvBlocked);
			viewHolder.typeView = (ImageView)v.findViewById(R.id.callirIvType);
			viewHolder.directionView = (ImageView)v.findViewById(R.id.callirIvDirection);
			viewHolder.nameView = (TextView)v.findViewById(R.id.callirTvDisplayName);
			viewHolder.whenView = (TextView)v.findViewById(R.id.callirTvWhen);
			viewHolder.durationView = (TextView)v.findViewById(R.id.callirTvCallDuration);
			v.setTag(viewHolder);
		}
		else
		{
			viewHolder = (CallViewHolder)convertView.getTag();
		}
		ChatHelper.CallLogEntry item = getItem(position);

		// The display name is parsed as HTML, and long names are shortened in the middle.
		viewHolder.nameView.setText(Html.fromHtml(item.displayName)); viewHolder.nameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);

		// Any nonzero duration shows durationText, which setItems formats unless the duration is
		// -1.
		if (item.duration != 0)
		{

			viewHolder.durationView.setVisibility(View.VISIBLE);
			viewHolder.durationView.setText(item.durationText);
		}
		else
		{

			viewHolder.durationView.setVisibility(View.GONE);
		}
		// A known contact shows its online state. A shortcut passes offline. Other entries pass
		// false for both flags.
		ChatHelper.Contact contact = AppController.getInstance().findContact(item.number);
		if (contact != null)
		{

			AppUtils.setPresenceDot(!item.isGroup, contact.isOnline(), viewHolder.presenceView, item.presence);
		}
		else if (item.isShortcut)
		{
			AppUtils.setPresenceDot(!item.isGroup, false, viewHolder.presenceView, item.presence);
		}
		else
		{

			AppUtils.setPresenceDot(false, false, viewHolder.presenceView, item.presence);
		}
		// A start time of zero or less hides the time text.
		if (item.startMillis > 0L)
		{

			viewHolder.whenView.setVisibility(View.VISIBLE);
			viewHolder.whenView.setText(item.timeText);
		}
		else
		{

			viewHolder.whenView.setVisibility(View.GONE);
		}
		// The flag is reset on every bind, so a direction that is none of the four shown hides the
		// icon even on a recycled row.
		viewHolder.hasDirection = true;
		switch (item.direction)
		{
			case Incoming:
				viewHolder.directionView.setImageResource(R.drawable.call_received_icon);
				break;
			case Outgoing:
				viewHolder.directionView.setImageResource(R.drawable.call_outgoing_icon);
				break;
			case Missed:
				viewHolder.directionView.setImageResource(R.drawable.call_missed_icon);
				break;
			case Declined:
				viewHolder.directionView.setImageResource(R.drawable.ic_grey_call_rejected);
				break;
			default:
				viewHolder.hasDirection = false;
				break;
		}
		if (viewHolder.hasDirection)
		{

			viewHolder.directionView.setVisibility(View.VISIBLE);
			// The white and dark themes tint the icon with the display-name colour, and other
			// themes with the accent colour. The type icon below follows the same rule.
			if (ThemeManager.isWhite() || ThemeManager.isDark())
				viewHolder.directionView.setColorFilter(MainActivity.getDisplayNameColor());
			else viewHolder.directionView.setColorFilter(MainActivity.getAccentColor());
		}
		else
		{

			viewHolder.directionView.setVisibility(View.GONE);
		}
		switch (item.callType)
		{
			case Audio:
				viewHolder.typeView.setVisibility(View.VISIBLE);
				viewHolder.typeView.setImageResource(R.drawable.audio_call_icon);
				// Only audio sets a scale type. Video keeps whatever scale type the view already
				// has.
				viewHolder.typeView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				break;
			case Video:
				viewHolder.typeView.setVisibility(View.VISIBLE);
				viewHolder.typeView.setImageResource(R.drawable.video_call_icon);
				break;
			default:
				viewHolder.typeView.setVisibility(View.GONE);
				// A hidden type icon also has its image cleared.
				viewHolder.typeView.setImageBitmap(null);
				break;
		}
		if (viewHolder.typeView.getVisibility() == View.VISIBLE)
		{

			if (ThemeManager.isWhite() || ThemeManager.isDark())
				viewHolder.typeView.setColorFilter(MainActivity.getDisplayNameColor());
			else viewHolder.typeView.setColorFilter(MainActivity.getAccentColor());
		}
		// The blocked marker shows only for known, non-group contacts that are flagged as blocked.
		if (contact != null && !contact.isGroup)
		{

			viewHolder.blockedView.setVisibility(contact.isBlocked ? View.VISIBLE : View.GONE);
		}
		else
		{

			viewHolder.blockedView.setVisibility(View.GONE);
		}
		// The helper shows the photo or the initials, using this position's request or null.
		MainActivity.helper.display(viewHolder.photoView, viewHolder.initialView, getIconAt(position));

		// The listeners are set again on each bind, so they capture the current entry and not the
		// entry a recycled row showed before.
		viewHolder.photoView.setOnClickListener(view -> onPhotoClick(item, view));

		viewHolder.initialView.setOnClickListener(view -> onNameClick(item, view));
		// Selected positions get the highlight colour. Others are reset to transparent so a
		// recycled row loses an old highlight.
		if (selectedPositions.get(position)) v.setBackgroundColor(MainActivity.getHighlightColor());
		else v.setBackgroundColor(Color.TRANSPARENT);
		viewHolder.nameView.setTextColor(MainActivity.getDisplayNameColor());
		// New entries show their name, time and duration in bold.
		if (item.isNew)
		{

			viewHolder.nameView.setTypeface(null, Typeface.BOLD);
			viewHolder.whenView.setTypeface(null, Typeface.BOLD);
			viewHolder.durationView.setTypeface(null, Typeface.BOLD);
		}
		else
		{

			viewHolder.nameView.setTypeface(null, Typeface.NORMAL);
			viewHolder.whenView.setTypeface(null, Typeface.NORMAL);
			viewHolder.durationView.setTypeface(null, Typeface.NORMAL);
		}
		return v;
	}

	/**
	 * Sets items in the adapter
	 * 
	 * @param items List of call log entries
	 * @param isSearch Whether this is a search operation
	 * @param filter Filter string for search
	 * @return Number of items set
	 */
	public int setItems(List <ChatHelper.CallLogEntry> items, boolean isSearch, String filter)
	{

		// Both lists are cleared together so their indices stay aligned. Entries are changed in
		// place, so the caller's objects see the new text and paths.
		this.items.clear();
		this.icons.clear();
		for (int i = 0; i < items.size(); i++)
		{

			// prepareForDisplay runs before the search filter, so entries that are skipped are
			// prepared too.
			ChatHelper.CallLogEntry item = items.get(i); item.prepareForDisplay();
			// In search mode, entries that don't match the filter are skipped. Otherwise every
			// entry is kept.
			if (isSearch) if (!item.matches(filter, true)) continue;
			// A duration of -1 leaves durationText as it was.
			if (item.duration != -1)
				item.durationText = AppUtils.formatDuration(item.duration);
			// The own user's entries are renamed to the localized "You" and fall back to the
			// account picture when they have no picture path.
			if (MainActivity.isOwnUser(item.number))
			{
				item.displayName = LanguageManager.getLocalized("V394", "You");
				if (TextUtils.isEmpty(item.picturePath))
				{
					item.picturePath = MainActivity.accountInfo.picturePath;
				}
			}
			// For non-shortcut group entries whose call id is under 8 characters, a non-empty
			// meeting title replaces the name. A title of "Weekly" becomes "Weekly[Scheduled]".
			if (!item.isShortcut && item.isGroup && item.callId.length() < 8)
			{
				String meetingTitle = AppController.getInstance().getMeetingTitle(item.callId);
				if (!TextUtils.isEmpty(meetingTitle))
				{
					item.displayName = LanguageManager.formatString("", "%s[Scheduled]", meetingTitle);
				}
			}
			// i is the index in the given list and becomes the request's position. When search
			// skips entries, i exceeds the row index, while the request is still appended in step
			// with the entries.
			addIcon(i, item);
			this.items.add(item);
		}
		notifyDataSetChanged();
		// The count is taken after filtering: 10 entries with 3 matches return 3.
		return this.items.size();
	}
	
	/**
	 * The holder caches a row's child views. hasDirection is set again on every bind.
	 */
	private static class CallViewHolder
	{
		ImageView photoView;
		TextView initialView;
		View presenceView;
		ImageView blockedView, typeView, directionView;
		TextView nameView, whenView, durationView;	
		boolean hasDirection;
	}
}
