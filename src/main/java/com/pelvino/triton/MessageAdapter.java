/*
 * Binds chat messages to the rows of a RecyclerView and handles taps on them. setData and
 * addMessage fill the messages list in display order, adding date headers and an unread separator,
 * and call createThumbnail after each append so the thumbnails list holds an ImageRequest at the
 * same index as its row; getMediaItem and the bind helpers read both lists by adapter position.
 * onBindViewHolder switches on message type and state, showing or hiding the holder's sub-layouts
 * and handing reply, quote, link, meeting, contact and forwarded cards to the bind helpers. Each
 * bound view gets a MessageClickListener that reads its row again at tap time and routes to audio
 * playback, reactions, meeting joins, links or ChatViewController. Selection, search highlighting
 * and new-message markers are kept as id lists and cleared by tasks posted on the adapter's
 * Handler.
 */
package com.pelvino.triton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.dialog.PopupMenu2;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.AudioPlayer;
import com.pelvino.triton.apputils.CallStateListener;
import com.pelvino.triton.apputils.ContactShare;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.ForwardMessage;
import com.pelvino.triton.apputils.GifImageView;
import com.pelvino.triton.apputils.ImageLoader.ImageRequest;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.LinkMessage;
import com.pelvino.triton.apputils.LinkUtils;
import com.pelvino.triton.apputils.LocationInfo;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.MeetingInfo;
import com.pelvino.triton.apputils.MessageHelper;
import com.pelvino.triton.apputils.ReplyMessage;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.mystatus.MyStatusHelper;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Implements FileUtils2.DownloadCallback so that link-preview downloads queued with
 * FileUtils2.queueDownload(message, this) report back through onResult, which stores the result
 * and redraws the row.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> implements FileUtils2.DownloadCallback
{
	/**
	 * Used only as the prefix of the labels passed to logTrace in setData, so traced messages show
	 * which setData branch handled them.
	 */
	private static final String TAG = "vc";
	/**
	 * One player shared by every row. It is created on the first play tap, bound to whichever
	 * row's views are playing, set to null when switching tracks or in releaseMedia, and rebound
	 * in onBindViewHolder when its playing row is drawn again.
	 */
	public AudioPlayer audioPlayer;
	/**
	 * Text appearance used for emoticon rows, picked from the user's bubble size in the
	 * constructor; it stays 0 when no settings are loaded or the size matches none of the three
	 * known values.
	 */
	private int fontStyleRes = 0;
	/**
	 * Rows in display order, including the synthetic date headers and unread separator; an index
	 * into this list is the adapter position.
	 */
	private final List<ChatHelper.ChatMessage> messages = new ArrayList<>();
	/**
	 * Matches for searchQuery in row order; searchIndex points at the one currently shown.
	 */
	private final List<ChatHelper.ChatMessage> searchResults = new ArrayList<>();
	/**
	 * Ids that get the unread icon; setData fills it from unreadIds and clearNewIds empties it 1.5
	 * seconds later.
	 */
	private final List<String> newMessageIds = new ArrayList<>();
	/**
	 * Ids of selected rows in the order they were selected. scrollToMessage also adds the found
	 * row here for a short highlight, so this list mixes user selection and search highlight.
	 */
	private final List<String> selectedIds = new ArrayList<>();
	/**
	 * Holds the autoSelect flag of the most recent setSelected call; while true, selected rows get
	 * the tinted background but no tick icon.
	 */
	private boolean showSelectionIndicator = false;
	private final Handler handler = new Handler();
	/**
	 * Static because the static updateStatusIcon reads it; each constructor overwrites it from the
	 * current theme, so the last adapter created decides it for all.
	 */
	private static int tickIconRes;
	/**
	 * False until setData is called with dataReady true; refreshIfReady does nothing while it is
	 * false.
	 */
	private boolean dataReady = false;
	/**
	 * Index into searchResults of the shown match, -1 when no search is active.
	 */
	private int searchIndex = -1;
	/**
	 * The query searchResults was built for; a repeat call with the same text steps through
	 * results instead of searching again.
	 */
	private String searchQuery;
	/**
	 * True while a search match is highlighted; together with highlightedId it lets
	 * scrollToMessage unselect the previous highlight before selecting the next.
	 */
	private boolean searchActive = false;
	/**
	 * Set when setData inserts the unread separator so that no second separator is added for
	 * another unread message.
	 */
	private boolean unreadSeparatorAdded = false;
	/**
	 * True when setData was given the "starred" filter; rows then show a "sender > chat" subtitle
	 * line.
	 */
	private boolean starredOnly;
	private String highlightedId;
	/**
	 * True when setData was given the "chatinfo" filter; date headers are suppressed and
	 * unsupported messages show their raw text.
	 */
	private boolean chatInfoMode = false;
	/**
	 * Mirrors whether selectedIds is non-empty, recomputed by setSelected and cleared by
	 * cancelPendingClear; the reply-holder click checks it.
	 */
	private boolean selectionMode = false;
	/**
	 * One ImageRequest per row, appended in step with messages so a row's position indexes both
	 * lists; rows without media still get an entry to keep the indexes aligned.
	 */
	private final List<ImageRequest> thumbnails = new ArrayList<>();
	private Context context;
	/**
	 * Pixel size of media previews and of the clubbed grid items, read from resources once.
	 */
	private final float imageSize;
	/**
	 * Pixel size used for the small photo in reply cards.
	 */
	private final float iconSize;
	/**
	 * Static, so every adapter instance shares one running day comparison: addDaySeparator
	 * compares each message's day against the previous message's day held in lastDate.
	 */
	private static final Calendar lastDate = Calendar.getInstance();
	private static final Calendar currentDate = Calendar.getInstance();
	/**
	 * Kept in a field so setData and releaseAudio can remove the same Runnable instance before or
	 * instead of posting it again.
	 */
	private final Runnable clearNewIdsTask = this::clearNewIds;
	/**
	 * The contact menu currently shown by showMessageMenu, dismissed and dropped before a new one
	 * is built.
	 */
	private PopupMenu2 popupMenu = null;
	private final List<PopupMenu2.MenuItem2> popupItems = new ArrayList<>();
	/**
	 * Widest a bubble may be, in pixels; -1 means not yet computed. Used as a layout width before
	 * initMaxBubbleWidth runs, -1 has the value of MATCH_PARENT and makes the card fill its
	 * parent.
	 */
	private int maxBubbleWidth = -1;

	/**
	 * Keeps the context for resource lookups and reads sizes, theme tick icon and bubble-size font
	 * once; the bubble width is computed later by initMaxBubbleWidth.
	 */
	public MessageAdapter(Context context)
	{
		this.context = context;
		imageSize = context.getResources().getDimension(R.dimen.chat_view_image_size);
		iconSize = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
		tickIconRes = ThemeManager.isDark() ? R.drawable.ic_tick_single_dark_theme : R.drawable.tick_single;
		ChatHelper.UserSettings prefs = SettingsManager.getInstance().getPrefs();
		// With no saved settings, fontStyleRes keeps its default 0 and emoticon rows get no extra
		// text appearance.
		if(prefs != null)
		{
			if(prefs.chat.bubbleSize == ChatHelper.BubbleSize.Small)
			{
				fontStyleRes = R.style.FontEmoji;
			}
			else if(prefs.chat.bubbleSize == ChatHelper.BubbleSize.Normal)
			{
				fontStyleRes = R.style.FontEmoji25;
			}
			else if(prefs.chat.bubbleSize == ChatHelper.BubbleSize.Large)
			{
				fontStyleRes = R.style.FontEmoji50;
			}
			else
			{
				return;
			}
		}
	}

	/**
	 * Compares the message's day with the previous message's day and, when they differ and
	 * forStorage is true, appends a date header row with its thumbnail entry before the caller
	 * appends the message itself. It also fills message.timeText.
	 */
	private void addDaySeparator(boolean forStorage, ChatHelper.ChatMessage message)
	{
		currentDate.setTimeInMillis(message.time);
		if(!AppUtils.isSameDay(lastDate, currentDate))
		{
			final ChatHelper.ChatMessage dateSeparator = ChatHelper.ChatMessage.createDateHeader(message.time);
			// With forStorage false the header is created and thrown away, but lastDate and
			// timeText below are still updated so day tracking stays correct for the next message.
			if(forStorage)
			{
				messages.add(dateSeparator);
				createThumbnail(messages.size() - 1, dateSeparator);
			}
		}
		// Updated after the comparison so the next call compares against this message, not against
		// the one before it.
		lastDate.setTimeInMillis(message.time);
		message.timeText = AppUtils.formatTime(message.time);
	}

	/**
	 * Draws a link message as a card in the reply layout: title as sender line, summary as type
	 * line, URL or text in the body, and a preview image once its download finishes. Returns
	 * without touching the views when the message has no parsed link.
	 */
	private void bindUrlMessage(final int position, final MessageViewHolder holder, final ChatHelper.ChatMessage message)
	{
		if(message.linkMessage == null)
		{
			return;
		}
		AppUtils.setTextAppearanceCompat(MainActivity.getInstance(), holder.replyText, R.style.FontLarge);
		holder.replyText.setTextColor(Color.BLACK);
		holder.messageText.setVisibility(View.GONE);
		holder.replyLayout.setVisibility(View.VISIBLE);
		holder.senderName.setVisibility(View.VISIBLE);
		holder.buddyLayout.setBackground(ImageUtils.createRoundRectDrawable(AppUtils.getThemeColor(R.color.colorLightGrey), 5));
		// The link title, when present, is used both here and for replyTime below; without a title
		// the sender line shows "You" or the sender name and the time line shows timeText.
		if(!TextUtils.isEmpty(message.linkMessage.title))
		{
			holder.senderName.setText(message.linkMessage.title);
		}
		else
		{
			holder.senderName.setText(message.isMine ? "You" : message.senderName);
		}
		if(!TextUtils.isEmpty(message.linkMessage.summary))
		{
			holder.replyType.setText(Html.fromHtml(message.linkMessage.summary));
		}
		else
		{
			holder.replyType.setText(message.text);
		}
		holder.separatorView.setVisibility(View.VISIBLE);
		final int color = AppController.getContactColor(message.senderNumber);
		holder.separatorView.setBackground(ImageUtils.createCornerRadiiDrawable(color, 5, 0));
		holder.senderName.setTextColor(color);
		if(!TextUtils.isEmpty(message.linkMessage.title))
		{
			holder.replyTime.setText(message.linkMessage.title);
		}
		else
		{
			holder.replyTime.setText(message.timeText);
		}
		holder.replyPhoto.setVisibility(View.VISIBLE);
		// textMode 1 marks text in which a link was detected; only then is the URL made clickable,
		// otherwise the message text is shown as HTML.
		boolean isLink = message.textMode == 1 && message.linkMessage != null;
		if(isLink)
		{
			LinkUtils.setLinkedText(holder.replyText, message.linkMessage.url, Color.parseColor("#138eca"));
		}
		else
		{
			holder.replyText.setText(Html.fromHtml(message.text));
		}
		// The coloured bar on the card's left edge is 4 dp wide and takes the card's current
		// height; before the card is laid out getHeight returns 0.
		RelativeLayout.LayoutParams linkBarParams = new RelativeLayout.LayoutParams(0, 0);
		linkBarParams.width = ScreenUtils.dpToPx(4);
		linkBarParams.height = holder.buddyLayout.getHeight();
		holder.separatorView.setLayoutParams(linkBarParams);
		// maxBubbleWidth is -1 until initMaxBubbleWidth runs, which as a width equals
		// MATCH_PARENT.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(maxBubbleWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		holder.replyLayout.setLayoutParams(params);
		holder.replyText.setOnClickListener(new MessageClickListener(position, holder));
		holder.replyLayout.setOnClickListener(new MessageClickListener(position, holder));
		// Queues the preview download with this adapter as callback and returns a path; the image
		// is shown only when that path is already a readable file, otherwise the photo stays
		// hidden until onResult redraws the row.
		String thumbnailPath = FileUtils2.queueDownload(message, this);
		if(!TextUtils.isEmpty(thumbnailPath) && FileUtils2.isReadableFile(thumbnailPath))
		{
			holder.replyPhoto.setVisibility(View.VISIBLE);
			MainActivity.helper.displayPath(holder.replyPhoto, thumbnailPath, R.drawable.profile_icon, false);
		}
		else
		{
			holder.replyPhoto.setVisibility(View.GONE);
		}
	}

	/**
	 * Decides whether a media row has something to show at full preview size. Videos need a
	 * readable thumbnail, shared documents need a completed transfer with at least one slide, and
	 * other types accept a readable thumbnail or a readable full file; a missing attachment
	 * returns false.
	 */
	private boolean hasAttachmentPreview(final ChatHelper.ChatMessage message)
	{
		if(message.attachment == null)
		{
			return false;
		}
		switch(message.type)
		{
			case FtVideo:
				if(FileUtils2.isReadableFile(message.attachment.thumbPath))
				{
					return true;
				}
				break;
			case DocShare:
				if(message.attachment.isComplete && message.attachment.slideCount > 0)
				{
					return true;
				}
				break;
			default:
				if(FileUtils2.isReadableFile(message.attachment.thumbPath))
				{
					return true;
				}
				if(FileUtils2.isReadableFile(message.attachment.path))
				{
					return true;
				}
				break;
		}
		return false;
	}

	/**
	 * Shows an unsupported message as a title with an underlined "More info" link whose tap opens
	 * the ChatInfo screen through onClick.
	 */
	private void bindMoreInfoMessage(final int position, final MessageViewHolder holder, final ChatHelper.ChatMessage message)
	{
		holder.messageText.setVisibility(View.GONE);
		holder.vnsLayout.setVisibility(View.VISIBLE);
		holder.vnsTitle.setText(message.text);
		// In chat-info mode the link is hidden, since the row is already on the screen that the
		// link would open.
		if(chatInfoMode)
		{
			holder.vnsMessage.setVisibility(View.GONE);
		}
		else
		{
			String infoText = "More info";
			SpannableStringBuilder spanTxt = new SpannableStringBuilder(infoText);
			spanTxt.setSpan(new UnderlineSpan(), 0, spanTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.vnsMessage.setText(spanTxt, TextView.BufferType.SPANNABLE);
			holder.vnsMessage.setLinkTextColor(Color.BLUE);
			holder.vnsMessage.setOnClickListener(new MessageClickListener(position, holder));
		}
	}

	/**
	 * Draws a copied quote as a card: media type as sender line, summary as type line, quote time
	 * and the quoted text in the body. The photo depends on the quoted message, which is looked up
	 * by qid.
	 */
	private void bindQuotedMessage(final int position, final MessageViewHolder holder, final ChatHelper.ChatMessage message)
	{
		holder.messageText.setVisibility(View.GONE);
		holder.replyLayout.setVisibility(View.VISIBLE);
		holder.buddyLayout.setBackground(ImageUtils.createRoundRectDrawable(AppUtils.getThemeColor(R.color.colorLightGrey), 5));
		final int color = AppController.getContactColor(message.senderNumber);
		holder.separatorView.setBackground(ImageUtils.createCornerRadiiDrawable(color, 5, 0));
		holder.senderName.setTextColor(color);
		holder.separatorView.setVisibility(View.VISIBLE);
		holder.senderName.setVisibility(View.VISIBLE);
		holder.senderName.setText(message.quote.mediaType);
		holder.replyType.setText(Html.fromHtml(message.quote.summary));
		// When qid is null the photo's visibility is left as the holder had it.
		if(message.quote.qid != null)
		{
			ChatHelper.ChatMessage qMsg = AppController.getInstance().findMessage(message.senderNumber, message.groupId, message.quote.qid);
			if(qMsg != null)
			{
				if(qMsg.type == ChatHelper.MessageType.ShareLocation)
				{
					if(qMsg.location != null)
					{
						String mapUrl = qMsg.location.buildStaticMapUrl(qMsg.location.latitude, qMsg.location.longitude, qMsg.location.zoom);
						// An empty map URL returns here, before the time, body text, sizes and
						// click listeners below are set.
						if(TextUtils.isEmpty(mapUrl))
						{
							return;
						}
						// queueThumbnail returns a locally cached map image path when there is
						// one; with none, a tinted location pin is shown instead.
						String localCache = FileUtils2.queueThumbnail(qMsg.id, mapUrl);
						if(!TextUtils.isEmpty(localCache))
						{
							holder.replyPhoto.setColorFilter(null);
							MainActivity.helper.displayPath(holder.replyPhoto, localCache, R.drawable.ic_location, false);
						}
						else
						{
							holder.replyPhoto.setImageResource(R.drawable.ic_location);
							holder.replyPhoto.setColorFilter(MainActivity.getIconTint(false));
						}
					}
				}
				else if(qMsg.type != ChatHelper.MessageType.ShareContact)
				{
					// Quoted messages other than locations and contacts show no photo; a qid that
					// finds no message also hides it below.
					holder.replyPhoto.setVisibility(View.GONE);
				}
				else
				{
					// For a shared contact the photo comes from the local contact list, falling
					// back to the tinted profile icon.
					if(qMsg.contactShare != null && !TextUtils.isEmpty(qMsg.contactShare.number))
					{
						ChatHelper.Contact contact = AppController.getInstance().findContact(qMsg.contactShare.number);
						if(contact != null && !TextUtils.isEmpty(contact.photoUri))
						{
							MainActivity.helper.displayPath(holder.replyPhoto, contact.photoUri, R.drawable.profile_icon, false);
							holder.replyPhoto.setColorFilter(null);
						}
						else
						{
							holder.replyPhoto.setImageResource(R.drawable.profile_icon);
							holder.replyPhoto.setColorFilter(MainActivity.getIconTint(false));
						}
					}
				}
			}
			else
			{
				holder.replyPhoto.setVisibility(View.GONE);
			}
		}
		holder.replyTime.setVisibility(View.VISIBLE);
		// quote.time is in seconds, so the seconds-based formatter is used.
		holder.replyTime.setText(AppUtils.formatDateTimeFromSeconds(message.quote.time));
		AppUtils.setTextAppearanceCompat(MainActivity.getInstance(), holder.replyText, R.style.FontLarge);
		holder.replyText.setTextColor(Color.BLACK);
		if(message.textMode == 1)
		{
			LinkUtils.setLinkedText(holder.replyText, message.quote.rmsg, Color.parseColor("#138eca"));
		}
		else
		{
			// When the quote carries no text of its own, the message text is shown instead.
			holder.replyText.setText(Html.fromHtml(TextUtils.isEmpty(message.quote.rmsg) ? message.text : message.quote.rmsg));
		}
		RelativeLayout.LayoutParams linkBarParams = new RelativeLayout.LayoutParams(0, 0);
		linkBarParams.width = ScreenUtils.dpToPx(4);
		linkBarParams.height = holder.buddyLayout.getHeight();
		holder.separatorView.setLayoutParams(linkBarParams);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(maxBubbleWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		holder.replyLayout.setLayoutParams(params);
		holder.replyLayout.setOnClickListener(new MessageClickListener(position, holder));
		holder.replyText.setOnClickListener(new MessageClickListener(position, holder));
	}

	/**
	 * Draws a forwarded message according to the type it had before forwarding. Plain, quote and
	 * reply types fall through to the final line that makes the text visible; every other type
	 * returns from its own branch.
	 */
	private void bindRichMessage(final int position, final MessageViewHolder holder, final ChatHelper.ChatMessage message)
	{
		final ForwardMessage info = message.forward;
		if(info.type == ChatHelper.MessageType.Msg)
		{
			if(message.textMode == 1)
			{
				LinkUtils.setLinkedText(holder.messageText, message.text, Color.parseColor("#138eca"));
			}
			else
			{
				holder.messageText.setText(Html.fromHtml(message.text));
			}
		}
		else if(info.type == ChatHelper.MessageType.CopyQuote || info.type == ChatHelper.MessageType.ReplyMessage)
		{
			holder.messageText.setText(Html.fromHtml(message.text));
		}
		else if(info.type == ChatHelper.MessageType.Emoticon)
		{
			holder.messageText.setVisibility(View.VISIBLE);
			holder.messageText.setText(Html.fromHtml(message.text));
			AppUtils.setTextAppearanceCompat(MainActivity.getInstance(), holder.messageText, fontStyleRes);
			// Emoticons get fontStyleRes so their size follows the user's bubble size setting.
			return;
		}
		else if(info.type == ChatHelper.MessageType.ShareLocation)
		{
			// The location is parsed from the forwarded body only once and kept on the message.
			if(message.location == null)
			{
				message.location = LocationInfo.parseLocationMessage(info.msg);
			}
			// The new request carries this row's position so addThumbnail can put it at the row's
			// index in thumbnails.
			ImageRequest imageRequest = new ImageRequest(message.id, position, -1);
			imageRequest.setPlaceholderId(R.drawable.ic_location);
			imageRequest.setSizeFloat(imageSize, imageSize);
			if(message.location != null)
			{
				String mapUrl = message.location.buildStaticMapUrl(message.location.latitude, message.location.longitude, message.location.zoom);
				if(TextUtils.isEmpty(mapUrl))
				{
					return;
				}
				imageRequest.setSource(FileUtils2.queueThumbnail(message.id, mapUrl), null);
			}
			imageRequest.setFileType(message.forward.type);
			addThumbnail(position, imageRequest);
			// Overwriting message.type makes later binds of this row take the direct location,
			// contact, meeting or link branch in onBindViewHolder instead of the ForwardMessage
			// case.
			message.type = message.forward.type;
			if(message.location != null)
			{
				showLocationHolder(holder, position, message.type, message.location.toHtmlAddress());
			}
			return;
		}
		else if(info.type == ChatHelper.MessageType.ShareContact)
		{
			if(message.contactShare == null)
			{
				message.contactShare = ContactShare.parse(info.msg);
			}
			message.type = message.forward.type;
			if(message.contactShare != null)
			{
				bindContactMessage(holder, message, message.contactShare.toHtml());
			}
			return;
		}
		else if(info.type == ChatHelper.MessageType.ScheduleMeeting)
		{
			if(message.meeting == null)
			{
				message.meeting = MeetingInfo.parse(info.msg);
			}
			message.type = message.forward.type;
			if(message.meeting != null)
			{
				bindMeetingMessage(position, holder, message);
			}
			return;
		}
		else if(info.type == ChatHelper.MessageType.Url)
		{
			if(message.linkMessage == null)
			{
				message.linkMessage = LinkMessage.parse(info.msg);
			}
			message.type = message.forward.type;
			if(message.linkMessage != null)
			{
				bindUrlMessage(position, holder, message);
			}
			return;
		}
		else
		{
			// Forwarded media uses the row's prepared thumbnail request and is shown only when its
			// path is a valid image; otherwise nothing is drawn here.
			ImageRequest imageRequest = getMediaItem(position);
			if(imageRequest != null && !TextUtils.isEmpty(imageRequest.getPath()) && ImageUtils.isValidImage(imageRequest.getPath()))
			{
				MainActivity.helper.display(holder.messageImage, null, imageRequest);
				sizeMediaLayout(true, holder.mediaLayout, message.type);
				holder.messageText.setVisibility(View.GONE);
			}
			return;
		}
		// Reached only by the Msg, CopyQuote and ReplyMessage branches.
		holder.messageText.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds a stand-alone request for one item of a clubbed group. Its position is -1 because it
	 * is shown inside another row and has no thumbnails entry; the source prefers the thumbnail
	 * over the full file.
	 */
	private ImageRequest buildMediaItem(final ChatHelper.ChatMessage cm)
	{
		ImageRequest imgReq = new ImageRequest(cm.id, -1, R.drawable.filepicker_file_icon);
		imgReq.setPlaceholderId(cm.type == ChatHelper.MessageType.FtVideo ? R.drawable.filepicker_video_icon : R.drawable.filepicker_image_icon);
		imgReq.setSource(getMediaUrl(cm), null);
		imgReq.setSizeFloat(imageSize, imageSize);
		imgReq.setFileType(cm.type);
		return imgReq;
	}

	/**
	 * Returns the row's prepared request, or null when thumbnails has no entry at that position
	 * yet.
	 */
	private ImageRequest getMediaItem(final int position)
	{
		if(position < thumbnails.size())
		{
			return thumbnails.get(position);
		}
		return null;
	}

	private Drawable getTintedDrawable(final int resId, final int color)
	{
		return ImageUtils.getTintedDrawable(resId, -1, color);
	}

	/**
	 * Chooses the file-picker icon by document type; spreadsheet, presentation and PDF files get
	 * their own icons and everything else, including a missing attachment, gets the generic file
	 * icon.
	 */
	private int getFileIconRes(final ChatHelper.ChatMessage cm)
	{
		int fileIconRes = R.drawable.filepicker_file_icon;
		if(cm.attachment != null)
		{
			switch(cm.attachment.documentType)
			{
				case XLS:
					fileIconRes = R.drawable.filepicker_xls_icon;
					break;
				case PPT:
					fileIconRes = R.drawable.filepicker_ppt_icon;
					break;
				case PDF:
					fileIconRes = R.drawable.filepicker_pdf_icon;
					break;
				default:
					break;
			}
		}
		return fileIconRes;
	}

	/**
	 * Prefers the readable thumbnail over the full file path; returns null without an attachment.
	 */
	private String getMediaUrl(final ChatHelper.ChatMessage message)
	{
		if(message == null || message.attachment == null)
		{
			return null;
		}
		return FileUtils2.isReadableFile(message.attachment.thumbPath) ? message.attachment.thumbPath : message.attachment.path;
	}

	/**
	 * True as soon as one item with an attachment has no readable local file; items without
	 * attachments are skipped. Used to show the transfer arrow on a clubbed group.
	 */
	private boolean hasPendingDownloads(final ArrayList<ChatHelper.ChatMessage> messages)
	{
		for(ChatHelper.ChatMessage cm : messages)
		{
			if(cm.attachment == null)
			{
				continue;
			}
			if(!FileUtils2.isReadableFile(cm.attachment.path))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Joins the meeting behind a meeting-link message. The conference id comes from the parsed
	 * meeting when present, else it is extracted from the raw text; an id with no stored meeting
	 * record shows a toast instead of joining.
	 */
	private void joinMeeting(final int position)
	{
		ChatHelper.ChatMessage msg = getMessage(position);
		if(msg == null)
		{
			return;
		}
		if(MeetingInfo.isMeetingLink(msg.rawText))
		{
			String confId = null;
			if(msg.meeting != null)
			{
				confId = msg.meeting.id;
			}
			else
			{
				String meetingId = MessageHelper.extractIdFromMessage(msg.rawText);
				if(!TextUtils.isEmpty(meetingId))
				{
					confId = meetingId;
				}
			}
			if(!TextUtils.isEmpty(confId))
			{
				ChatHelper.MeetingInfo mRecord = AppController.getInstance().findMeetingById(confId);
				if(mRecord != null)
				{
					CallHelper.joinMeeting(mRecord);
				}
				else
				{
					LanguageManager.getLocalized("", "Meeting is not available");
					ToastHelper.showToastWithDuration("Meeting is not available", -1);
				}
			}
		}
	}

	/**
	 * Ends a search highlight: unselects the row, forgets the highlighted id and tells the chat
	 * view. Posted 500 ms after scrollToMessage selects a match.
	 */
	private void clearHighlight(String messageId)
	{
		searchActive = false;
		highlightedId = "";
		setSelected(messageId, false, true, false);
		ChatViewController.getInstance().onHighlightCleared();
	}

	/**
	 * Removes all unread markers and redraws; returns early when there are none so no needless
	 * redraw happens. Run through clearNewIdsTask 1.5 seconds after setData.
	 */
	void clearNewIds()
	{
		if(newMessageIds.size() == 0)
		{
			return;
		}

		newMessageIds.clear();
		notifyDataSetChanged();
	}

	/**
	 * Redraws only after setData has marked the data ready, so updates that arrive before the
	 * first load do not draw a half-built list.
	 */
	private void refreshIfReady()
	{
		if(dataReady)
		{
			notifyDataSetChanged();
		}
	}

	/**
	 * Draws a reply to a status update or to another message as a card. The header names the
	 * status owner or the replied-to sender, the type line and photo depend on reply.fileType, and
	 * the body shows the reply text with links when textMode is 1.
	 */
	private void bindStatusMessage(final int position, final MessageViewHolder holder, final ChatHelper.ChatMessage chatMessage)
	{
		AppUtils.setTextAppearanceCompat(MainActivity.getInstance(), holder.replyText, R.style.FontLarge);
		holder.replyText.setTextColor(Color.BLACK);
		holder.messageText.setVisibility(View.GONE);
		holder.replyLayout.setVisibility(View.VISIBLE);
		holder.senderName.setVisibility(View.VISIBLE);
		holder.buddyLayout.setBackground(ImageUtils.createRoundRectDrawable(AppUtils.getThemeColor(R.color.colorLightGrey), 5));
		// Status replies are titled "<owner> - Status", with "You" as owner when the status was
		// internal.
		if(chatMessage.reply.type == ReplyMessage.ReplyType.MyStatus)
		{
			String ownerName;
			if(chatMessage.reply.isInternal)
			{
				ownerName = "You";
				LanguageManager.getLocalized("V394", "You");
			}
			else
			{
				ownerName = chatMessage.reply.ownerName;
			}
			holder.senderName.setText(LanguageManager.formatString("", "%s - Status", ownerName));
		}
		else if(chatMessage.reply.type == ReplyMessage.ReplyType.Reply)
		{
			holder.senderName.setText(chatMessage.reply.ownerName);
		}
		holder.separatorView.setVisibility(View.VISIBLE);
		final int color = AppController.getContactColor(chatMessage.senderNumber);
		holder.separatorView.setBackground(ImageUtils.createCornerRadiiDrawable(color, 5, 0));
		holder.senderName.setTextColor(color);
		// A reply time of 0 hides the time line; the text is set either way.
		holder.replyTime.setVisibility(chatMessage.reply.time == 0 ? View.GONE : View.VISIBLE);
		holder.replyTime.setText(AppUtils.formatDateTimeFromSeconds(chatMessage.reply.time));
		ImageRequest imageRequest = getMediaItem(position);
		// onBindViewHolder calls this only when fileType is non-empty, so it can be compared here
		// without a null check. Text replies hide the photo; stickers and other file types show
		// it.
		if(chatMessage.reply.fileType.equalsIgnoreCase("text"))
		{
			holder.replyType.setText(chatMessage.reply.text);
			MainActivity.helper.display(holder.replyPhoto, null, imageRequest);
			holder.replyPhoto.setVisibility(View.GONE);
		}
		else if(chatMessage.reply.fileType.equalsIgnoreCase("sticker"))
		{
			holder.replyType.setText(chatMessage.reply.text);
			holder.replyPhoto.setVisibility(View.VISIBLE);
			MainActivity.helper.display(holder.replyPhoto, null, imageRequest);
		}
		else
		{
			if(chatMessage.reply.type == ReplyMessage.ReplyType.MyStatus)
			{
				holder.replyType.setText(chatMessage.reply.fileType);
			}
			else if(chatMessage.reply.type == ReplyMessage.ReplyType.Reply)
			{
				holder.replyType.setText(chatMessage.reply.text);
			}
			MainActivity.helper.display(holder.replyPhoto, null, imageRequest);
			holder.replyPhoto.setVisibility(View.VISIBLE);
		}
		boolean isLink = chatMessage.textMode == 1;
		if(isLink)
		{
			LinkUtils.setLinkedText(holder.replyText, chatMessage.reply.body, Color.parseColor("#138eca"));
		}
		else
		{
			holder.replyText.setText(Html.fromHtml(chatMessage.reply.body));
		}
		RelativeLayout.LayoutParams linkBarParams = new RelativeLayout.LayoutParams(0, 0);
		linkBarParams.width = ScreenUtils.dpToPx(4);
		linkBarParams.height = holder.buddyLayout.getHeight();
		holder.separatorView.setLayoutParams(linkBarParams);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(maxBubbleWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		holder.replyLayout.setLayoutParams(params);
		holder.replyText.setOnClickListener(new MessageClickListener(position, holder));
		holder.replyLayout.setOnClickListener(new MessageClickListener(position, holder));
	}

	/**
	 * Draws a meeting invitation with title, host and time lines and a footer that depends on
	 * status. A missing meeting or status None falls back to showing the message as plain HTML
	 * text.
	 */
	private void bindMeetingMessage(final int position, final MessageViewHolder holder, final ChatHelper.ChatMessage message)
	{
		if(message.meeting != null && message.meeting.status != MeetingInfo.MeetingStatus.None)
		{
			holder.messageText.setVisibility(View.GONE);
			holder.meetingLayout.setVisibility(View.VISIBLE);
			holder.meetingTitle.setText("Title : " + message.meeting.title);
			holder.meetingHost.setText("Host : " + message.meeting.host);
			holder.meetingTime.setText("Time : " + message.meeting.timeText);
			// Only an active meeting gets a tappable "Join meeting" footer; its taps reach
			// joinMeeting through the cviTvJoinMeeting case in onClick.
			if(message.meeting.status == MeetingInfo.MeetingStatus.Active)
			{
				LanguageManager.getLocalized("", "Join meeting");
				SpannableStringBuilder spanTxt = new SpannableStringBuilder("Join meeting");
				spanTxt.setSpan(new UnderlineSpan(), 0, spanTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.joinMeetingText.setText(spanTxt, TextView.BufferType.SPANNABLE);
				holder.joinMeetingText.setLinkTextColor(Color.BLUE);
				holder.joinMeetingText.setOnClickListener(new MessageClickListener(position, holder));
			}
			else
			{
				if(message.meeting.status == MeetingInfo.MeetingStatus.Expired)
				{
					LanguageManager.getLocalized("", "Meeting expired");
					holder.joinMeetingText.setText("Meeting expired");
				}
				else if(message.meeting.status == MeetingInfo.MeetingStatus.Loading)
				{
					LanguageManager.getLocalized("", "Meeting loading");
					holder.joinMeetingText.setText("Meeting loading");
				}
				// Expired and loading meetings clear the listener so an old tap handler cannot
				// join them.
				holder.joinMeetingText.setOnClickListener(null);
			}
			holder.joinMeetingText.setTextColor(Color.BLUE);
		}
		else
		{
			holder.messageText.setVisibility(View.VISIBLE);
			holder.meetingLayout.setVisibility(View.GONE);
			holder.messageText.setText(Html.fromHtml(message.text));
		}
	}

	/**
	 * Resets and fills one row. Notice rows show only the centred time text and return early;
	 * deleted, recalled or downloading messages show grey placeholder text; all others pass
	 * through three switches on message type: text width, content, then media layout and progress.
	 * Status icon, selection look and the audio tap listener are set for every non-notice row.
	 */
	@Override
	public void onBindViewHolder(final MessageViewHolder holder, final int position)
	{
		ChatHelper.ChatMessage message = messages.get(position);

		// Notice rows such as date headers and the unread separator hide the bubble and reuse the
		// centred time line for their text.
		if(message.isNotice())
		{
			holder.parentLayout.setVisibility(View.GONE);
			holder.buddyTimeLayout.setVisibility(View.VISIBLE);
			// The side lines around the centred text are drawn only for Info rows whose time is
			// -1.
			if(message.time == -1L && message.type == ChatHelper.MessageType.Info)
			{
				holder.leftView.setVisibility(View.VISIBLE);
				holder.rightView.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.leftView.setVisibility(View.GONE);
				holder.rightView.setVisibility(View.GONE);
			}
			AppUtils.setTextAppearanceCompat(MainActivity.getInstance(), holder.messageText, R.style.FontSmall);
			holder.timeText.setTextColor(Color.GRAY);
			holder.timeText.setText(Html.fromHtml(message.rawText));
			holder.selectionIcon.setVisibility(View.INVISIBLE);
			holder.unreadIcon.setVisibility(View.GONE);
			holder.messageBgLayout.setBackgroundResource(0);
			holder.forwardedLayout.setVisibility(View.GONE);
			return;
		}
		holder.meetingLayout.setVisibility(View.GONE);
		holder.parentLayout.setVisibility(View.VISIBLE);
		holder.buddyTimeLayout.setVisibility(View.GONE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.messageBgLayout.getLayoutParams();
		// Outgoing bubbles align to the end and incoming ones to the start; the opposite rule is
		// removed so a row never keeps both.
		if(message.isMine)
		{
			params.removeRule(RelativeLayout.ALIGN_PARENT_START);
			params.addRule(RelativeLayout.ALIGN_PARENT_END);
		}
		else
		{
			params.removeRule(RelativeLayout.ALIGN_PARENT_END);
			params.addRule(RelativeLayout.ALIGN_PARENT_START);
		}
		setBubbleBackground(message, holder);
		// The sender line is shown for every row in the starred view (its title), and for incoming
		// group messages (the sender's name).
		if(starredOnly || message.isGroup && !message.isMine)
		{
			holder.displayNameText.setVisibility(View.VISIBLE);
			holder.displayNameText.setText(Html.fromHtml(starredOnly ? message.subtitle : message.senderName));
		}
		else
		{
			holder.displayNameText.setVisibility(View.GONE);
		}
		AppUtils.setTextAppearanceCompat(MainActivity.getInstance(), holder.messageText, R.style.FontLarge);
		// These states show their text in grey and hide media, reply cards, star, unread and edit
		// icons and reactions.
		if(message.deleted || message.isRecalled || message.isDownloading())
		{
			holder.messageText.setVisibility(View.VISIBLE);
			holder.messageText.setText(message.text);
			holder.messageText.setTextColor(Color.GRAY);
			holder.timeTextView.setText(message.timeText);
			holder.mediaLayout.setVisibility(View.GONE);
			holder.locationIcon.setVisibility(View.GONE);
			holder.starIcon.setVisibility(View.GONE);
			holder.replyLayout.setVisibility(View.GONE);
			holder.buddyLayout.setVisibility(View.GONE);
			holder.unreadIcon.setVisibility(View.GONE);
			holder.editIcon.setVisibility(View.GONE);
			holder.likeLayout.setOnClickListener(null);
			holder.dislikeLayout.setOnClickListener(null);
			holder.likeDislikeLayout.setVisibility(View.GONE);
			holder.forwardedLayout.setVisibility(View.GONE);
		}
		else
		{
			holder.messageText.setTextColor(Color.BLACK);
			// Media types keep their own sizing from the later switch; text types are capped at
			// maxBubbleWidth, and emoticons lose the bubble background so they stand alone.
			switch(message.type)
			{
				case FtImage:
				case FtAudio:
				case FtFile:
				case FtVideo:
					break;
				case Msg:
				case Url:
					holder.messageText.setMaxWidth(maxBubbleWidth);
					setBubbleBackground(message, holder);
					break;
				case Emoticon:
					holder.messageBgLayout.setBackgroundResource(0);
					break;
				default:
					holder.messageText.setMaxWidth(maxBubbleWidth);
					break;
			}
			holder.forwardedLayout.setVisibility(message.isForwarded ? View.VISIBLE : View.GONE);
			holder.reviewIcon.setVisibility(message.isSubmittedForReview() ? View.VISIBLE : View.GONE);
			holder.editIcon.setVisibility(message.isEdited ? View.VISIBLE : View.GONE);
			// Group rows that did not fail to send get their like and dislike counts written,
			// though the reaction bar itself stays hidden here as in the other branch.
			if(message.isGroup && !message.isNotice() && message.status != ChatHelper.MessageStatus.SendFailed)
			{
				holder.likeDislikeLayout.setVisibility(View.GONE);
				holder.likeLayout.setOnClickListener(null);
				holder.dislikeLayout.setOnClickListener(null);
				holder.likeText.setText("(" + message.likes.size() + ")");
				holder.dislikeText.setText("(" + message.dislikes.size() + ")");
			}
			else
			{
				holder.likeLayout.setOnClickListener(null);
				holder.dislikeLayout.setOnClickListener(null);
				holder.likeDislikeLayout.setVisibility(View.GONE);
			}
			holder.messageLayout.setOnClickListener(new MessageClickListener(position, holder));
			holder.displayNameText.setOnClickListener(new MessageClickListener(position, holder));
			// The unread icon shows until clearNewIds empties newMessageIds.
			holder.unreadIcon.setVisibility(newMessageIds.contains(message.id) ? View.VISIBLE : View.GONE);
			holder.footerLayout.setVisibility(View.VISIBLE);
			holder.locationIcon.setVisibility(View.GONE);
			// The text view starts hidden when there is no quote; the type branches below show it
			// again where needed.
			if(message.quote == null)
			{
				holder.messageText.setVisibility(View.GONE);
				holder.replyLayout.setVisibility(View.GONE);
			}
			// A reply card is shown only for replies that carry a file type; text-only replies put
			// their body in the message text instead.
			if(message.reply != null && !TextUtils.isEmpty(message.reply.fileType))
			{
				holder.replyLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.replyLayout.setVisibility(View.GONE);
			}
			if(message.quote == null)
			{
				holder.lineText.setVisibility(View.GONE);
				holder.messageText.setVisibility(View.GONE);
			}
			else
			{
				holder.lineText.setVisibility(View.VISIBLE);
				holder.lineText.setText("----------");
			}
			switch(message.type)
			{
				case FtImage:
				{
					// An image row shows its prepared request when it has a path, else a tinted
					// image placeholder.
					ImageRequest imageRequest = getMediaItem(position);
					if(imageRequest != null && imageRequest.hasPath())
					{
						MainActivity.helper.display(holder.messageImage, null, imageRequest);
						holder.messageImage.setColorFilter(null);
					}
					else
					{
						holder.messageImage.setImageResource(R.drawable.filepicker_image_icon);
						holder.messageImage.setColorFilter(MainActivity.getIconTint(false));
					}
					break;
				}
				case ClubbedFt:
				{
					ImageRequest imageRequest = getMediaItem(position);
					// The grid has four image views, so a group is drawn only with at least four
					// items; overflow counts the rest, e.g. overflow 3 shows "+3".
					if(imageRequest != null && imageRequest.getItems().size() >= 4)
					{
						ArrayList<ChatHelper.ChatMessage> cmList = imageRequest.getItems();
						if(imageRequest.overflow > 0)
						{
							holder.clubbedMoreText.setVisibility(View.VISIBLE);
							holder.clubbedMoreText.setText("+" + imageRequest.overflow);
						}
						else
						{
							holder.clubbedMoreText.setVisibility(View.GONE);
						}
						// The arrow points up for the user's own groups and down for received
						// ones, and shows only while some item's file is not yet local.
						holder.videoThumbnail.setImageResource(cmList.get(0).isMine ? android.R.drawable.stat_sys_upload : android.R.drawable.stat_sys_download);
						holder.videoThumbnail.setVisibility(hasPendingDownloads(cmList) ? View.VISIBLE : View.GONE);
						MainActivity.helper.display(holder.clubbedImageOne, null, buildMediaItem(cmList.get(0)));
						MainActivity.helper.display(holder.clubbedImageTwo, null, buildMediaItem(cmList.get(1)));
						MainActivity.helper.display(holder.clubbedImageThree, null, buildMediaItem(cmList.get(2)));
						MainActivity.helper.display(holder.clubbedImageFour, null, buildMediaItem(cmList.get(3)));
						holder.messageImage.setColorFilter(null);
					}
					else
					{
						holder.clubbedMoreText.setVisibility(View.GONE);
						holder.messageImage.setImageResource(R.drawable.filepicker_image_icon);
						holder.messageImage.setColorFilter(MainActivity.getIconTint(false));
					}
					break;
				}
				case FtAudio:
					holder.audioLayout.setVisibility(View.VISIBLE);
					break;
				case FtFile:
					holder.documentLayout.setVisibility(View.GONE);
					// Files, videos and shared documents show their prepared preview when the
					// message has a renderable file, else a tinted type icon.
					if(message.hasRenderableFile(false))
					{
						MainActivity.helper.display(holder.messageImage, null, getMediaItem(position));
						holder.messageImage.setColorFilter(null);
					}
					else
					{
						holder.messageImage.setImageResource(getFileIconRes(message));
						holder.messageImage.setColorFilter(MainActivity.getIconTint(false));
					}
					break;
				case FtVideo:
					if(message.hasRenderableFile(true))
					{
						MainActivity.helper.display(holder.messageImage, null, getMediaItem(position));
						holder.messageImage.setColorFilter(null);
					}
					else
					{
						holder.messageImage.setImageResource(R.drawable.filepicker_video_icon);
						holder.messageImage.setColorFilter(MainActivity.getIconTint(false));
					}
					break;
				case DocShare:
					if(message.hasRenderableFile(false))
					{
						MainActivity.helper.display(holder.messageImage, null, getMediaItem(position));
						holder.messageImage.setColorFilter(null);
					}
					else
					{
						holder.messageImage.setImageResource(R.drawable.filepicker_file_icon);
						holder.messageImage.setColorFilter(MainActivity.getIconTint(false));
					}
					break;
				case Msg:
					if(message.isUnsupported)
					{
						bindMoreInfoMessage(position, holder, message);
					}
					else
					{
						holder.messageText.setVisibility(View.VISIBLE);
						holder.messageText.setVisibility(View.VISIBLE);
						// Shortened messages are meeting invitations whose text setData cut at the
						// "----------" line; they are drawn by bindMeetingMessage.
						if(message.shortened)
						{
							bindMeetingMessage(position, holder, message);
							break;
						}
						boolean isLink = message.textMode == 1;
						if(isLink)
						{
							LinkUtils.setLinkedText(holder.messageText, message, Color.parseColor("#138eca"));
						}
						else
						{
							holder.messageText.setText(Html.fromHtml(message.text));
							AppUtils.setTextAppearanceCompat(MainActivity.getInstance(), holder.messageText, R.style.FontLarge);
						}
					}
					break;
				case Url:
					bindUrlMessage(position, holder, message);
					break;
				case Emoticon:
					holder.messageText.setVisibility(View.VISIBLE);
					if(message.emoticon != null)
					{
						holder.messageText.setText(Html.fromHtml(message.text));
						AppUtils.setTextAppearanceCompat(MainActivity.getInstance(), holder.messageText, fontStyleRes);
					}
					break;
				case ScheduleMeeting:
					bindMeetingMessage(position, holder, message);
					break;
				case CopyQuote:
					holder.messageText.setVisibility(View.VISIBLE);
					if(message.quote != null)
					{
						bindQuotedMessage(position, holder, message);
					}
					break;
				case ReplyMessage:
					holder.messageText.setVisibility(View.VISIBLE);
					if(message.reply != null)
					{
						// Replies with a file type get the card from bindStatusMessage; plain
						// replies show their body as message text.
						if(!TextUtils.isEmpty(message.reply.fileType))
						{
							bindStatusMessage(position, holder, message);
						}
						else
						{
							String text = message.reply.body;
							holder.messageText.setText(text);
						}
					}
					break;
				case ForwardMessage:
					if(message.forward != null)
					{
						bindRichMessage(position, holder, message);
					}
					break;
				case ShareLocation:
					if(message.location != null)
					{
						showLocationHolder(holder, position, message.type, message.text);
					}
					break;
				case ShareContact:
					if(message.contactShare != null)
					{
						bindContactMessage(holder, message, message.text);
					}
					break;
				default:
					break;
			}
			holder.sizeText.setVisibility(View.GONE);
			holder.messageImage.setOnClickListener(new MessageClickListener(position, holder));
			// File sizes are shown only for file transfers whose formatted size is not "0 KB".
			if(message.isFileTransfer() && message.attachment != null && !message.attachment.formattedSize.equals("0 KB"))
			{
				holder.sizeText.setVisibility(View.VISIBLE);
				holder.sizeText.setText(message.attachment.formattedSize);
			}
			else
			{
				holder.sizeText.setVisibility(View.GONE);
			}
			switch(message.type)
			{
				case ShareLocation:
					resetMediaViews(holder, position);
					break;
				case FtImage:
				case FtVideo:
				case DocShare:
					// Full preview size applies only when hasAttachmentPreview finds something to
					// show; otherwise the smaller no-image size is used.
					sizeMediaLayout(hasAttachmentPreview(message), holder.mediaLayout, message.type);
					if(message.isDocShare())
					{
						if(message.attachment.isComplete && message.attachment.slideCount > 0)
						{
							holder.sizeText.setVisibility(View.VISIBLE);
							// For shared documents the size line becomes a slide counter, e.g.
							// slideCount 12 gives "  Slide : 1/12  ".
							holder.sizeText.setText(LanguageManager.formatString("", "  Slide : 1/%s  ", "" + message.attachment.slideCount));
						}
					}
					// Shared documents are stretched to fill the frame so whole slides are
					// visible; photos and videos are cropped to it.
					holder.messageImage.setScaleType(message.type == ChatHelper.MessageType.DocShare ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER_CROP);
					holder.gifImage.setVisibility(View.GONE);
					holder.messageText.setVisibility(View.GONE);
					holder.audioLayout.setVisibility(View.GONE);
					holder.clubbedLayout.setVisibility(View.GONE);
					holder.mediaLayout.setVisibility(View.VISIBLE);
					// Not downloading: either a download arrow, a play overlay, a GIF, or no
					// overlay. Downloading: the centred progress bar.
					if(message.attachment == null || !message.attachment.downloading)
					{
						// An incoming file whose full copy is missing but whose thumbnail exists,
						// or whose transfer is not complete, gets a download arrow on a dimmed
						// preview; the break skips the alpha reset below, so alpha stays 0.8.
						if((!message.isMine && message.attachment != null && !FileUtils2.isReadableFile(message.attachment.path) && FileUtils2.isReadableFile(message.attachment.thumbPath)) || (!message.isMine && message.attachment != null && !message.attachment.isComplete))
						{
							holder.progressLayout.setVisibility(View.GONE);
							holder.videoThumbnail.setVisibility(View.VISIBLE);
							holder.videoThumbnail.setImageResource(android.R.drawable.stat_sys_download);
							holder.messageImage.setAlpha(0.8f);
							break;
						}
						if(message.type == ChatHelper.MessageType.FtVideo)
						{
							holder.progressLayout.setVisibility(View.GONE);
							holder.videoThumbnail.setVisibility(View.VISIBLE);
							holder.videoThumbnail.setImageResource(android.R.drawable.ic_media_play);
						}
						else if(message.attachment != null && message.attachment.path.toLowerCase().endsWith(".gif"))
						{
							// A GIF file is shown through the image view with no overlay; this
							// break also skips the alpha reset below.
							holder.progressLayout.setVisibility(View.GONE);
							holder.videoThumbnail.setVisibility(View.GONE);
							MainActivity.helper.display(holder.messageImage, null, getMediaItem(position));
							holder.messageImage.setVisibility(View.VISIBLE);
							holder.gifImage.setVisibility(View.GONE);
							holder.messageImage.setOnClickListener(new MessageClickListener(position, holder));
							break;
						}
						else
						{
							holder.progressLayout.setVisibility(View.GONE);
							holder.videoThumbnail.setVisibility(View.GONE);
						}
					}
					else
					{
						// Progress shows transferredBytes against the file size, e.g. 512,000 of
						// 2,048,000 bytes puts the bar at one quarter; updateDownloadProgress
						// moves it between binds.
						holder.videoThumbnail.setVisibility(View.GONE);
						holder.progressLayout.setLayoutParams(new RelativeLayout.LayoutParams((int)context.getResources().getDimension(R.dimen.chat_view_progress_bar_size), (int)context.getResources().getDimension(R.dimen.chat_view_progress_bar_size)));
						((RelativeLayout.LayoutParams)holder.progressLayout.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
						holder.progressLayout.setVisibility(View.VISIBLE);
						holder.progressBar.setVisibility(View.VISIBLE);
						// Both values are cast to int, so the bar's range follows the byte counts
						// directly.
						holder.progressBar.setMax((int)message.attachment.size);
						holder.progressBar.setProgress((int)message.attachment.transferredBytes);
						holder.progressText.setText(message.attachment.progressText);
						holder.sizeText.setVisibility(View.VISIBLE);
						holder.sizeText.setText(message.attachment.formattedSize);
					}
					holder.messageImage.setAlpha(1.0f);
					break;
				case ClubbedFt:
				{
					holder.documentLayout.setVisibility(View.GONE);
					holder.gifImage.setVisibility(View.GONE);
					holder.messageText.setVisibility(View.GONE);
					holder.mediaLayout.setVisibility(View.VISIBLE);
					holder.messageImage.setVisibility(View.GONE);
					holder.clubbedLayout.setVisibility(View.VISIBLE);
					holder.audioLayout.setVisibility(View.GONE);
					// A clubbed group always gets a square frame of the standard image size,
					// whatever the item count.
					int width = (int)context.getResources().getDimension(R.dimen.chat_view_image_size);
					int height = (int)context.getResources().getDimension(R.dimen.chat_view_image_size);
					holder.mediaLayout.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
					holder.progressLayout.setVisibility(View.GONE);
					break;
				}
				case FtAudio:
					holder.gifImage.setVisibility(View.GONE);
					holder.messageText.setVisibility(View.GONE);
					holder.mediaLayout.setVisibility(View.VISIBLE);
					holder.clubbedLayout.setVisibility(View.GONE);
					holder.messageImage.setVisibility(View.GONE);
					holder.audioLayout.setVisibility(View.VISIBLE);
					holder.playDurationText.setVisibility(View.GONE);
					sizeMediaLayout(true, holder.mediaLayout, message.type);
					// While downloading, seeking is disabled and a spinner replaces the play icon.
					if(message.attachment.downloading)
					{
						holder.audioSeekBar.setEnabled(false);
						holder.progressLayout.setVisibility(View.GONE);
						holder.playAudioIcon.setVisibility(View.INVISIBLE);
						holder.audioProgress.setVisibility(View.VISIBLE);
					}
					else if((!message.isMine && !FileUtils2.isReadableFile(message.attachment.path) && FileUtils2.isReadableFile(message.attachment.thumbPath)) || (!message.isMine && !message.attachment.isComplete))
					{
						holder.progressLayout.setVisibility(View.GONE);
						holder.audioSeekBar.setEnabled(false);
						holder.playAudioIcon.setVisibility(View.VISIBLE);
						holder.videoThumbnail.setVisibility(View.GONE);
						holder.playAudioIcon.setImageResource(android.R.drawable.stat_sys_download);
						holder.audioProgress.setVisibility(View.GONE);
					}
					else
					{
						holder.progressLayout.setVisibility(View.GONE);
						holder.videoThumbnail.setVisibility(View.GONE);
						holder.audioSeekBar.setEnabled(true);
						holder.audioSeekBar.setProgress(0);
						holder.playAudioIcon.setVisibility(View.VISIBLE);
						holder.audioProgress.setVisibility(View.GONE);
						holder.playAudioIcon.setImageResource(android.R.drawable.ic_media_play);
						holder.playDurationText.setVisibility(View.VISIBLE);
						if(!TextUtils.isEmpty(message.attachment.durationText))
						{
							holder.playDurationText.setText(message.attachment.durationText);
						}
						// If this row's file is the one playing, the player is rebound to this
						// row's newly bound views so its icon, seek bar and time keep updating.
						if(audioPlayer != null && audioPlayer.isPlayingTag(message.attachment.path, message.id))
						{
							audioPlayer.bind(holder.playAudioIcon, holder.audioSeekBar, holder.playDurationText, message.attachment.path, message.id);
						}
					}
					break;
				case FtFile:
					holder.messageImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
					holder.gifImage.setVisibility(View.GONE);
					holder.messageText.setVisibility(View.GONE);
					holder.audioLayout.setVisibility(View.GONE);
					holder.clubbedLayout.setVisibility(View.GONE);
					holder.mediaLayout.setVisibility(View.VISIBLE);
					sizeMediaLayout(true, holder.mediaLayout, message.type);
					if(message.attachment.downloading)
					{
						holder.videoThumbnail.setVisibility(View.GONE);
						holder.progressLayout.setLayoutParams(new RelativeLayout.LayoutParams((int)context.getResources().getDimension(R.dimen.chat_view_progress_bar_size), (int)context.getResources().getDimension(R.dimen.chat_view_progress_bar_size)));
						((RelativeLayout.LayoutParams)holder.progressLayout.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
						holder.progressLayout.setVisibility(View.VISIBLE);
						holder.progressBar.setVisibility(View.VISIBLE);
						holder.progressBar.setMax((int)message.attachment.size);
						holder.progressBar.setProgress((int)message.attachment.transferredBytes);
						holder.progressText.setText(message.attachment.progressText);
						holder.sizeText.setVisibility(View.VISIBLE);
						holder.sizeText.setText(message.attachment.formattedSize);
					}
					else if((!message.isMine && !FileUtils2.isReadableFile(message.attachment.path) && FileUtils2.isReadableFile(message.attachment.thumbPath)) || (!message.isMine && !message.attachment.isComplete))
					{
						holder.progressLayout.setVisibility(View.GONE);
						holder.videoThumbnail.setVisibility(View.VISIBLE);
						holder.videoThumbnail.setImageResource(android.R.drawable.stat_sys_download);
					}
					else
					{
						holder.progressLayout.setVisibility(View.GONE);
						holder.videoThumbnail.setVisibility(View.GONE);
					}
					break;
				default:
					holder.mediaLayout.setVisibility(View.GONE);
					holder.clubbedLayout.setVisibility(View.GONE);
					holder.videoThumbnail.setVisibility(View.GONE);
					break;
			}
			holder.starIcon.setVisibility(message.isStarred ? View.VISIBLE : View.GONE);
			holder.timeTextView.setText(message.timeText);
			// Own messages override the time text while sending: "Downloading.." for a shared
			// document still downloading, else "Sending..", and "Retry" with an upload arrow after
			// a failed send.
			if(message.isMine)
			{
				final ChatHelper.MessageStatus deliveryState = message.status;
				switch(deliveryState)
				{
					case Sending:
						if(message.isDocShare() && message.attachment != null && message.attachment.downloading)
						{
							LanguageManager.getLocalized("V262", "Downloading..");
							holder.timeTextView.setText("Downloading..");
						}
						else
						{
							LanguageManager.getLocalized("V250", "Sending..");
							holder.timeTextView.setText("Sending..");
						}
						break;
					case SendFailed:
						LanguageManager.getLocalized("D299", "Retry");
						holder.timeTextView.setText("Retry");
						holder.videoThumbnail.setVisibility(View.VISIBLE);
						holder.videoThumbnail.setImageResource(android.R.drawable.stat_sys_upload);
						break;
					default:
						break;
				}
			}
			else if(message.status == ChatHelper.MessageStatus.ReceiveFailed)
			{
				// A failed receive shows no time at all.
				holder.timeTextView.setText("");
			}
			holder.editIcon.setVisibility(message.isEdited ? View.VISIBLE : View.GONE);
		}
		setReadStatusIcon(message, holder.statusIcon);
		// Selected rows get the theme's translucent background. The tick icon is hidden when the
		// selection came from a search highlight (autoSelect true) and shown for selections made
		// with autoSelect false.
		if(selectedIds.contains(message.id))
		{
			holder.parentLayout.setBackgroundColor(ThemeManager.getInstance().getTranslucentColor());
			if(showSelectionIndicator)
			{
				holder.selectionIcon.setVisibility(View.GONE);
			}
			else
			{
				holder.selectionIcon.setVisibility(View.VISIBLE);
				holder.selectionIcon.setImageResource(R.drawable.ic_colorpicker_swatch_selected);
			}
		}
		else
		{
			holder.parentLayout.setBackgroundColor(Color.TRANSPARENT);
			holder.selectionIcon.setVisibility(View.INVISIBLE);
		}
		holder.playAudioIcon.setOnClickListener(new MessageClickListener(position, holder));
		// Turns off recycling for this holder so the views bound here are not handed to another
		// position from the pool.
		holder.setIsRecyclable(false);
	}

	@Override
	public int getItemCount()
	{
		return messages.size();
	}

	/**
	 * A single row layout serves every message type; viewType is not used, and the bind pass hides
	 * the parts a row does not need.
	 */
	@Override
	public MessageViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
	{
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_view_recycler_view_list_item, parent, false);
		return new MessageViewHolder(itemView);
	}

	/**
	 * Puts a request at the given position after removing an existing request with the same key,
	 * so a row rebuilt during binding does not leave a second entry. Does nothing while thumbnails
	 * is empty, and any exception from the list operations is swallowed.
	 */
	private void addThumbnail(final int position, final ImageRequest imageRequest)
	{
		if(thumbnails.size() == 0)
		{
			return;
		}
		try
		{
			// Searching from the end finds the most recently added entry with that key first; only
			// that one is removed.
			for(int i = thumbnails.size() - 1; i >= 0; i--)
			{
				ImageRequest existing = thumbnails.get(i);
				if(imageRequest.key.equals(existing.key))
				{
					thumbnails.remove(existing);
					break;
				}
			}
			thumbnails.add(position, imageRequest);
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Builds the thumbnail request for a row and appends it to thumbnails. Callers invoke it right
	 * after appending the row, so the entry lands at the row's index; every message gets one, even
	 * when it has no media.
	 */
	private void createThumbnail(final int position, final ChatHelper.ChatMessage message)
	{
		ImageRequest imageRequest = new ImageRequest(message.id, position, getFileIconRes(message));
		if(message.attachment != null)
		{
			// Forwarded messages keep the thumbnail path they came with; others get it from
			// CallHelper, using the send-side path for own messages and the receive path for
			// others.
			if(!message.isForwarded)
			{
				message.attachment.thumbPath = message.isMine ? CallHelper.getThumbnailTargetPath(message) : CallHelper.getThumbnailPath(message);
			}
			// Until the full file is readable the request points at the thumbnail.
			if(!FileUtils2.isReadableFile(message.attachment.path))
			{
				imageRequest.setSource(message.attachment.thumbPath, null);
			}
		}
		// Messages without a file path, other than clubbed groups, are handled by content type:
		// locations, replies and links; any other such message gets a request with no source.
		if((message.attachment == null || TextUtils.isEmpty(message.attachment.path)) && message.type != ChatHelper.MessageType.ClubbedFt)
		{
			if(message.type == ChatHelper.MessageType.ShareLocation)
			{
				imageRequest.setPlaceholderId(R.drawable.ic_location);
				imageRequest.setSizeFloat(imageSize, imageSize);
				if(message.location != null)
				{
					String mapUrl = message.location.buildStaticMapUrl(message.location.latitude, message.location.longitude, message.location.zoom);
					// An empty map URL leaves the request without a source, but the message still
					// gets its entry, so later entries keep their indexes.
					if(!TextUtils.isEmpty(mapUrl))
					{
						String localCache = FileUtils2.queueThumbnail(message.id, mapUrl);
						imageRequest.setSource(localCache, null);
					}
				}
				imageRequest.setFileType(message.type);
			}
			else if(message.type == ChatHelper.MessageType.ReplyMessage)
			{
				if(message.reply != null)
				{
					// Replies to a message pick their placeholder from the replied-to file type:
					// file icons by document category, an audio icon, or a small image preview for
					// images, videos and locations when the reply's file is readable.
					if(message.reply.type == ReplyMessage.ReplyType.Reply)
					{
						final String fileType = message.reply.fileType;
						if(!TextUtils.isEmpty(fileType))
						{
							if(fileType.equalsIgnoreCase(ChatHelper.MessageType.FtFile.toString()))
							{
								switch(message.reply.fileCategory)
								{
									case XLS:
										imageRequest.setPlaceholderId(R.drawable.filepicker_xls_icon);
										break;
									case PPT:
										imageRequest.setPlaceholderId(R.drawable.filepicker_ppt_icon);
										break;
									case PDF:
										imageRequest.setPlaceholderId(R.drawable.filepicker_pdf_icon);
										break;
									default:
										imageRequest.setPlaceholderId(R.drawable.filepicker_file_icon);
										break;
								}
							}
							else if(fileType.equalsIgnoreCase(ChatHelper.MessageType.FtAudio.toString()))
							{
								imageRequest.setPlaceholderId(R.drawable.filepicker_audio_icon);
							}
							else if(fileType.equalsIgnoreCase(ChatHelper.MessageType.FtImage.toString()) || fileType.equalsIgnoreCase(ChatHelper.MessageType.FtVideo.toString()))
							{
								imageRequest.setPlaceholderId(R.drawable.filepicker_image_icon);
								imageRequest.setSizeFloat(iconSize, iconSize);
								if(FileUtils2.isReadableFile(message.reply.filePath))
								{
									imageRequest.setSource(message.reply.filePath, null);
								}
							}
							else if(fileType.equalsIgnoreCase(ChatHelper.MessageType.ShareLocation.toString()))
							{
								imageRequest.setPlaceholderId(R.drawable.ic_location);
								imageRequest.setSizeFloat(iconSize, iconSize);
								if(FileUtils2.isReadableFile(message.reply.filePath))
								{
									imageRequest.setSource(message.reply.filePath, null);
								}
							}
							else
							{
								imageRequest.setPlaceholderId(R.drawable.filepicker_image_icon);
							}
						}
					}
					else
					{
						// Non-reply replies, such as status replies, show a small image preview
						// from the reply's file when it is readable.
						imageRequest.setPlaceholderId(R.drawable.filepicker_image_icon);
						imageRequest.setSizeFloat(iconSize, iconSize);
						if(FileUtils2.isReadableFile(message.reply.filePath))
						{
							imageRequest.setSource(message.reply.filePath, null);
						}
					}
					imageRequest.setFileType(message.type);
				}
			}
			else if(LinkMessage.isLinkMessage(message.rawText) && message.type == ChatHelper.MessageType.Url)
			{
				// Link rows queue the preview download with this adapter as callback; the returned
				// path becomes the source, and onResult redraws the row when the download
				// completes.
				imageRequest.setPlaceholderId(R.drawable.profile_icon);
				imageRequest.setSizeFloat(imageSize, imageSize);
				if(message.linkMessage != null)
				{
					imageRequest.setSource(FileUtils2.queueDownload(message, this), null);
				}
				imageRequest.setFileType(message.type);
			}
		}
		else
		{
			// Messages with a file path are handled per file type.
			switch(message.type)
			{
				case FtImage:
					imageRequest.setPlaceholderId(R.drawable.filepicker_image_icon);
					// Images at or above MessageHelper.maxFileSizeBytes keep only the placeholder,
					// with no size, source or file type set.
					if(message.attachment.size < MessageHelper.maxFileSizeBytes)
					{
						imageRequest.setSizeFloat(imageSize, imageSize);
						if(FileUtils2.isReadableFile(message.attachment.path))
						{
							imageRequest.setSource(getMediaUrl(message), null);
						}
						imageRequest.setFileType(message.type);
					}
					break;
				case ClubbedFt:
					imageRequest.setPlaceholderId(R.drawable.filepicker_image_icon);
					imageRequest.setSizeFloat(imageSize, imageSize);
					imageRequest.setItems(message.messages);
					imageRequest.setFileType(message.type);
					break;
				case FtAudio:
					imageRequest.setPlaceholderId(R.drawable.filepicker_audio_icon);
					imageRequest.setSizeFloat(imageSize, imageSize);
					if(FileUtils2.isReadableFile(message.attachment.path))
					{
						imageRequest.setSource(message.attachment.path, null);
					}
					imageRequest.setFileType(message.type);
					break;
				case FtFile:
					switch(message.attachment.documentType)
					{
						case XLS:
							imageRequest.setPlaceholderId(R.drawable.filepicker_xls_icon);
							break;
						case PPT:
							imageRequest.setPlaceholderId(R.drawable.filepicker_ppt_icon);
							break;
						case PDF:
							imageRequest.setPlaceholderId(R.drawable.filepicker_pdf_icon);
							break;
						default:
							imageRequest.setPlaceholderId(R.drawable.filepicker_file_icon);
							break;
					}
					imageRequest.setSizeFloat(imageSize, imageSize);
					if(FileUtils2.isReadableFile(message.attachment.path))
					{
						imageRequest.setSource(message.attachment.path, null);
					}
					imageRequest.setFileType(message.type);
					break;
				case FtVideo:
					imageRequest.setPlaceholderId(R.drawable.filepicker_video_icon);
					if(FileUtils2.isReadableFile(message.attachment.path))
					{
						imageRequest.setSource(getMediaUrl(message), null);
					}
					imageRequest.setFileType(message.type);
					break;
				case DocShare:
					imageRequest.setSizeFloat(imageSize, imageSize);
					if(FileUtils2.isReadableFile(message.attachment.path))
					{
						imageRequest.setSource(message.attachment.path, null);
					}
					// Shared documents are marked as images so their first page is loaded like a
					// picture.
					imageRequest.setFileType(ChatHelper.MessageType.FtImage);
					break;
				default:
					break;
			}
		}
		thumbnails.add(imageRequest);
	}

	/**
	 * Outgoing and incoming bubbles use different background drawables; onBindViewHolder calls
	 * this again for text rows after the emoticon case may have cleared it.
	 */
	private void setBubbleBackground(final ChatHelper.ChatMessage cm, final MessageViewHolder holder)
	{
		holder.messageBgLayout.setBackgroundResource(cm.isMine ? R.drawable.bubble_outgoing : R.drawable.bubble_incoming);
	}

	/**
	 * Same as updateStatusIcon for chat rows, with the grey and no-tint colours.
	 */
	public static void setReadStatusIcon(final ChatHelper.ChatMessage message, final ImageView view)
	{
		updateStatusIcon(message, view, false);
	}

	/**
	 * Static so other lists can reuse it; forListView tints download and tick icons white. Checks
	 * run in order: downloading, deleted or recalled, unsupported, incoming (hidden), then the
	 * send status of own messages.
	 */
	public static void updateStatusIcon(final ChatHelper.ChatMessage message, final ImageView view, final boolean forListView)
	{
		if(message.isDownloading())
		{
			view.setVisibility(View.VISIBLE);
			view.setImageResource(android.R.drawable.stat_sys_download);
			if(forListView)
			{
				view.setColorFilter(Color.WHITE);
			}
			else
			{
				view.setColorFilter(Color.GRAY);
			}
		}
		else if(message.deleted || message.isRecalled)
		{
			view.setVisibility(View.VISIBLE);
			view.setImageResource(R.drawable.ic_delete);
			view.setColorFilter(Color.GRAY);
		}
		else if(message.isUnsupported)
		{
			view.setVisibility(View.VISIBLE);
			view.setImageResource(R.drawable.ic_version_not_supported);
			view.setColorFilter(Color.GRAY);
		}
		else if(!message.isMine)
		{
			view.setVisibility(View.GONE);
		}
		else
		{
			switch(message.status)
			{
				case Queued:
					view.setVisibility(View.VISIBLE);
					view.setImageResource(R.drawable.ic_clock);
					view.setColorFilter(null);
					break;
				case Sent:
				case Delivered:
					view.setVisibility(View.VISIBLE);
					view.setImageResource(tickIconRes);
					if(forListView)
					{
						view.setColorFilter(Color.WHITE);
					}
					else
					{
						view.setColorFilter(null);
					}
					break;
				case Read:
					view.setVisibility(View.VISIBLE);
					// In a group a read message keeps the single tick; only one-to-one chats get
					// the blue double tick.
					view.setImageResource(message.isGroup ? tickIconRes : R.drawable.ic_tick_double_blue);
					if(!message.isGroup)
					{
						view.setColorFilter(null);
					}
					break;
				default:
					view.setVisibility(View.GONE);
					break;
			}
		}
	}

	/**
	 * Shows the prepared map image when the row's request has a valid image path; otherwise shows
	 * a tinted pin beside the address text.
	 */
	private void showLocationHolder(final MessageViewHolder holder, final int position, ChatHelper.MessageType messageType, final String messageText)
	{
		final ImageRequest imageRequest = getMediaItem(position);
		if(imageRequest != null && !TextUtils.isEmpty(imageRequest.getPath()) && ImageUtils.isValidImage(imageRequest.getPath()))
		{
			MainActivity.helper.display(holder.messageImage, null, imageRequest);
			sizeMediaLayout(true, holder.mediaLayout, messageType);
		}
		else
		{
			holder.locationIcon.setVisibility(View.VISIBLE);
			holder.locationIcon.setImageResource(R.drawable.ic_location);
			holder.locationIcon.setColorFilter(MainActivity.getIconTint(false));
			holder.messageText.setText(Html.fromHtml(messageText));
			holder.messageText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * File rows and rows without a media preview use the smaller no-image size; media rows use the
	 * image size. Audio rows keep that width but take the audio height.
	 */
	private void sizeMediaLayout(final boolean isFtMedia, final RelativeLayout layout, final ChatHelper.MessageType messageType)
	{
		int size = (int)(messageType == ChatHelper.MessageType.FtFile || !isFtMedia ? context.getResources().getDimension(R.dimen.chat_view_no_image_size) : context.getResources().getDimension(R.dimen.chat_view_image_size));
		RelativeLayout.LayoutParams params = messageType == ChatHelper.MessageType.FtAudio ? new RelativeLayout.LayoutParams(size, (int)context.getResources().getDimension(R.dimen.chat_view_audio_size)) : new RelativeLayout.LayoutParams(size, size);
		layout.setLayoutParams(params);
	}

	/**
	 * Appends an Info row reading "<count> Unread messages" and its thumbnail entry, keeping both
	 * lists aligned.
	 */
	private void addUnreadSeparator(final int unreadCount)
	{
		ChatHelper.ChatMessage message = new ChatHelper.ChatMessage();
		// The current time in milliseconds serves as an id so the row can be found and selected
		// like any other.
		message.id = "" + System.currentTimeMillis();
		message.type = ChatHelper.MessageType.Info;
		message.rawText = String.format(Locale.getDefault(), "%d Unread messages", unreadCount);
		messages.add(message);
		createThumbnail(messages.size() - 1, message);
	}

	/**
	 * Used for location rows: with a valid map image the text is hidden and the image is cropped;
	 * without one only the text shows. Grid, audio, progress and overlay views are hidden in both
	 * cases.
	 */
	private void resetMediaViews(final MessageViewHolder holder, final int position)
	{
		ImageRequest imageRequest = getMediaItem(position);
		if(imageRequest != null && !TextUtils.isEmpty(imageRequest.getPath()) && ImageUtils.isValidImage(imageRequest.getPath()))
		{
			holder.messageText.setVisibility(View.GONE);
			holder.messageImage.setVisibility(View.VISIBLE);
			holder.messageImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.mediaLayout.setVisibility(View.VISIBLE);
			holder.clubbedLayout.setVisibility(View.GONE);
		}
		else
		{
			holder.messageText.setVisibility(View.VISIBLE);
			holder.clubbedLayout.setVisibility(View.GONE);
			holder.mediaLayout.setVisibility(View.GONE);
		}
		holder.gifImage.setVisibility(View.GONE);
		holder.clubbedLayout.setVisibility(View.GONE);
		holder.audioLayout.setVisibility(View.GONE);
		holder.progressLayout.setVisibility(View.GONE);
		holder.videoThumbnail.setVisibility(View.GONE);
	}

	/**
	 * Shows a shared contact's text with its photo in the location icon view, falling back to the
	 * tinted profile icon when the contact or its photo is missing. Other message types hide that
	 * icon.
	 */
	private void bindContactMessage(final MessageViewHolder holder, final ChatHelper.ChatMessage message, final String msgText)
	{
		holder.messageText.setVisibility(View.VISIBLE);
		holder.locationIcon.setVisibility(View.VISIBLE);
		if(message.type == ChatHelper.MessageType.ShareContact)
		{
			if(message.contactShare != null && !TextUtils.isEmpty(message.contactShare.number))
			{
				ChatHelper.Contact contact = AppController.getInstance().findContact(message.contactShare.number);
				if(contact != null)
				{
					final String contactPhotoUrl = contact.photoUri;
					if(!TextUtils.isEmpty(contactPhotoUrl))
					{
						MainActivity.helper.displayPath(holder.locationIcon, contactPhotoUrl, R.drawable.profile_icon, false);
						holder.locationIcon.setColorFilter(null);
					}
					else
					{
						holder.locationIcon.setImageResource(R.drawable.profile_icon);
						holder.locationIcon.setColorFilter(MainActivity.getIconTint(false));
					}
				}
				else
				{
					holder.locationIcon.setImageResource(R.drawable.profile_icon);
					holder.locationIcon.setColorFilter(MainActivity.getIconTint(false));
				}
			}
		}
		else
		{
			holder.locationIcon.setVisibility(View.GONE);
		}
		holder.messageText.setText(Html.fromHtml(msgText));
	}

	/**
	 * Created afresh for each bound view; it keeps the row's position and holder and looks the
	 * message up again at tap time, so a row replaced by replaceMessage uses the new message.
	 */
	private class MessageClickListener implements View.OnClickListener, GifImageView.OnPlayCompleteListener
	{
		private final int position;
		private final MessageViewHolder holder;

		private MessageClickListener(final int position, final MessageViewHolder holder)
		{
			this.position = position;
			this.holder = holder;
		}

		/**
		 * Used after a track switch: a new player is created if the old one was dropped, bound to
		 * this row's views and started.
		 */
		private void startPlayback(final ChatHelper.ChatMessage message)
		{
			if(audioPlayer == null)
			{
				audioPlayer = new AudioPlayer();
			}
			audioPlayer.bind(holder.playAudioIcon, holder.audioSeekBar, holder.playDurationText, message.attachment.path, message.id);
			audioPlayer.play();
		}

		/**
		 * Handles a tap by view id. Taps in a disabled or locked group go straight to the chat
		 * view. Any id whose case leaves action empty, including those without a case, also falls
		 * through to onMessageClicked at the end.
		 */
		@Override
		public void onClick(final View v)
		{
			// A stale position past the end of the list makes the tap a no-op.
			final ChatHelper.ChatMessage message = getMessage(position);
			if(message == null)
			{
				return;
			}
			ChatHelper.GroupInfo groupInfo = AppController.getInstance().findGroup(message.groupId);
			if(groupInfo != null && (!groupInfo.isEnabled || groupInfo.locked))
			{
				if(ChatViewController.isChatActive())
				{
					ChatViewController.getInstance().onMessageClicked(position);
				}
				return;
			}
			String action = "";
			switch(v.getId())
			{
				case R.id.cviIvPlayAudio:
					if(message.attachment == null)
					{
						return;
					}
					// A file not yet on disk is downloaded instead of played; the next bind shows
					// progress.
					if(!FileUtils2.isReadableFile(message.attachment.path))
					{
						Moca.instance().downloadFile(message.id);
						return;
					}
					// Playback is refused while a phone call or an in-app call is active.
					if(CallStateListener.checkCallActive(false))
					{
						LanguageManager.getLocalized("W137", "Gsm call is Active");
						ToastHelper.showToastWithDuration("Gsm call is Active", -1);
						return;
					}
					if(AppController.getInstance().hasActiveCall())
					{
						LanguageManager.getLocalized("", "Call is active");
						ToastHelper.showToastWithDuration("Call is active", -1);
						return;
					}
					if(ChatViewController.isChatActive())
					{
						ChatViewController.getInstance().stopMediaPanel();
					}
					if(audioPlayer == null)
					{
						audioPlayer = new AudioPlayer();
					}
					// Not playing: resume the paused track if it is this row's, else bind and
					// play. Playing this row: pause. Playing another row: stop it and start this
					// one.
					if(!audioPlayer.isPlaying())
					{
						if(audioPlayer.isPlayingTag(message.attachment.path, message.id))
						{
							audioPlayer.togglePlayback();
						}
						else
						{
							audioPlayer.bind(holder.playAudioIcon, holder.audioSeekBar, holder.playDurationText, message.attachment.path, message.id);
							audioPlayer.play();
						}
					}
					else if(audioPlayer.isPlayingTag(message.attachment.path, message.id))
					{
						audioPlayer.pause();
					}
					else
					{
						// The old player is dropped and the new one is started 50 ms later by
						// startPlayback, which creates a fresh player.
						audioPlayer.stop();
						audioPlayer = null;
						handler.postDelayed(() -> startPlayback(message), 50L);
					}
					action = "playaudio";
					break;
				case R.id.cviLlMsgDislike:
					if(ChatViewController.isChatActive() && CallHelper.canReact(message.groupId))
					{
						// The user's login id in the dislikes list means this reaction was already
						// given; otherwise it is sent and a status toast shows the result.
						if(message.dislikes.contains(MainActivity.accountInfo.getLoginId()))
						{
							LanguageManager.getLocalized("W114", "You already Dislike this Message");
							ToastHelper.showToastWithDuration("You already Dislike this Message", -1);
						}
						else if(Moca.instance().makeIMAsLike(message.id, message.groupId, false) != MOCA_STATUS_CODE.MOCA_STATUS_OK)
						{
							LanguageManager.getLocalized("W107", "Unable to process. Try again later");
							ToastHelper.showToastWithDuration("Unable to process. Try again later", -1);
						}
						else
						{
							LanguageManager.getLocalized("W115", "Dislike");
							ToastHelper.showToastWithDuration("Dislike", -1);
						}
					}
					action = "msgdislike";
					break;
				case R.id.cviLlMsgLike:
					if(ChatViewController.isChatActive() && CallHelper.canReact(message.groupId))
					{
						// The like path mirrors the dislike path with the likes list and true as
						// the like flag.
						if(message.likes.contains(MainActivity.accountInfo.getLoginId()))
						{
							LanguageManager.getLocalized("W112", "You already Like this Message");
							ToastHelper.showToastWithDuration("You already Like this Message", -1);
						}
						else if(Moca.instance().makeIMAsLike(message.id, message.groupId, true) != MOCA_STATUS_CODE.MOCA_STATUS_OK)
						{
							LanguageManager.getLocalized("W107", "Unable to process. Try again later");
							ToastHelper.showToastWithDuration("Unable to process. Try again later", -1);
						}
						else
						{
							LanguageManager.getLocalized("W113", "Like");
							ToastHelper.showToastWithDuration("Like", -1);
						}
					}
					action = "msglike";
					break;
				case R.id.cviRlMsgHolder:
					// Forwarded text with links offers its links before the tap is passed to the
					// chat view.
					if(message.forward != null && message.textMode == 1)
					{
						LinkUtils.showLinks(message.forward.msg);
					}
					if(ChatViewController.isChatActive())
					{
						ChatViewController.getInstance().onMessageClicked(position);
					}
					action = "msgholder";
					break;
				case R.id.cviRlReplyHolder:
					// In selection mode a reply-card tap does nothing here.
					if(MessageAdapter.this.selectionMode)
					{
						if(ChatViewController.isChatActive())
						{
							return;
						}
					}
					else
					{
						// A tap on a status reply opens the status player only if that status is
						// still stored; a tap on a message reply calls setDraft with the
						// replied-to id. Either way the method returns before the default click
						// handling.
						if(message.reply != null && !TextUtils.isEmpty(message.reply.id))
						{
							if(message.reply.type == ReplyMessage.ReplyType.MyStatus)
							{
								String mobileNo = message.reply.isInternal ? MainActivity.accountInfo.mobileNo : message.reply.fromName;
								if(MyStatusHelper.findItem(mobileNo, message.reply.id) != null && ChatViewController.isChatActive())
								{
									MainActivity.getInstance().showScreen(ChatHelper.ScreenType.MyStatusPlayer, MessageHelper.toMap(new String[]{"statusId", message.reply.id, "username", message.reply.fromName}));
								}
							}
							else if(message.reply.type == ReplyMessage.ReplyType.Reply && ChatViewController.isChatActive())
							{
								ChatViewController.getInstance().setDraft(message.reply.id);
							}
							return;
						}
						// A quote with an id likewise calls setDraft with the quoted message id.
						if(message.quote != null && !TextUtils.isEmpty(message.quote.qid) && ChatViewController.isChatActive())
						{
							ChatViewController.getInstance().setDraft(message.quote.qid);
						}
					}
					action = "replyHolder";
					break;
				case R.id.cviTvDisplayName:
					action = "groupDisplayName";
					break;
				case R.id.cviTvJoinMeeting:
					joinMeeting(position);
					action = "joinmeeting";
					break;
				case R.id.cviTvReply:
					if(ChatViewController.isChatActive())
					{
						if(message.reply != null && !TextUtils.isEmpty(message.reply.body))
						{
							String txt = message.reply.body;
							LinkUtils.showLinks(txt);
						}
						else if(message.linkMessage != null && !TextUtils.isEmpty(message.linkMessage.url))
						{
							String linkUrl = message.linkMessage.url;
							LinkUtils.showLinks(linkUrl);
						}
						else if(message.quote != null && !TextUtils.isEmpty(message.quote.rmsg))
						{
							String linkUrl = message.quote.rmsg;
							LinkUtils.showLinks(linkUrl);
						}
					}
					action = "cviTvReply";
					break;
				case R.id.cviTvVNSInfo:
					if(ChatViewController.isChatActive())
					{
						MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ChatInfo, message);
					}
					action = "vnsinfo";
					break;
				case R.id.cvliGifImageView:
					if(ChatViewController.isChatActive())
					{
						ChatViewController.getInstance().onMessageClicked(position);
					}
					action = "cvliGifImageView";
					break;
				default:
					break;
			}
			// Taps whose case set no action are handed to the chat view as a plain message click.
			if(TextUtils.isEmpty(action) && ChatViewController.isChatActive())
			{
				ChatViewController.getInstance().onMessageClicked(position);
			}
		}

		/**
		 * Event 0 swaps the GIF view back to the still image and gives the image a fresh tap
		 * listener.
		 */
		@Override
		public void onPlayEvent(final String filePath, final int playEvent)
		{
			if(playEvent == 0)
			{
				holder.messageImage.setVisibility(View.VISIBLE);
				holder.gifImage.setVisibility(View.GONE);
				holder.messageImage.setOnClickListener(new MessageClickListener(position, holder));
			}
		}
	}

	/**
	 * Rewrites the like and dislike counts of the first row with this id in place, without a full
	 * rebind. Rows not on screen have no holder and pick up the counts at their next bind.
	 */
	public void updateLikeCounts(final String messageId, final RecyclerView messagesList)
	{
		ChatHelper.ChatMessage tempMessage = null;
		boolean messageIdFound = false;
		int position = -1;
		for(int i = 0; i < messages.size(); i++)
		{
			ChatHelper.ChatMessage message = messages.get(i);
			// Any message with this id can match here, whether or not it has a file.
			if(message.id.equals(messageId))
			{
				tempMessage = message;
				messageIdFound = true;
				position = i;
				break;
			}
		}
		if(messageIdFound)
		{
			RecyclerView.ViewHolder holder = messagesList.findViewHolderForAdapterPosition(position);
			if(holder != null)
			{
				TextView likeText = holder.itemView.findViewById(R.id.cviLlMsgLikeTxt);
				TextView dislikeText = holder.itemView.findViewById(R.id.cviLlMsgDislikeTxt);
				likeText.setText("(" + tempMessage.likes.size() + ")");
				dislikeText.setText("(" + tempMessage.dislikes.size() + ")");
			}
		}
	}

	/**
	 * Stores progress on the first row with this id that has an attachment and, when its holder is
	 * on screen, moves its bar and percentage directly.
	 */
	public void updateDownloadProgress(String messageId, long bytesTranferred, long fileSize, final RecyclerView messagesList)
	{
		boolean messageIdFound = false;
		int position = -1;
		for(int i = 0; i < messages.size(); i++)
		{
			ChatHelper.ChatMessage message = messages.get(i);
			if(message.attachment == null || !message.id.equals(messageId))
			{
				continue;
			}
			message.attachment.transferredBytes = bytesTranferred;
			// Percent is integer math: 512,000 of 2,048,000 bytes gives 25%. A zero file size
			// stores an empty text here while the on-screen view shows "0%".
			message.attachment.progressText = fileSize == 0L ? "" : bytesTranferred * 100L / fileSize + "%";
			messageIdFound = true;
			position = i;
			break;
		}
		if(messageIdFound)
		{
			RecyclerView.ViewHolder holder = messagesList.findViewHolderForAdapterPosition(position);
			if(holder != null)
			{
				ProgressBar progressBar = holder.itemView.findViewById(R.id.cviProgressBar);
				TextView progressText = holder.itemView.findViewById(R.id.cviTvProgressbarText);
				progressBar.setProgress((int)bytesTranferred);
				progressText.setText(fileSize != 0L ? bytesTranferred * 100L / fileSize + "%" : "0%");
			}
		}
	}

	/**
	 * Swaps in a new message object for the first row with the same id and redraws once data is
	 * ready. The row's thumbnails entry is left as it was.
	 */
	public void replaceMessage(final ChatHelper.ChatMessage message)
	{
		for(int i = 0; i < messages.size(); i++)
		{
			if(messages.get(i).id.equals(message.id))
			{
				messages.set(i, message);
				refreshIfReady();
				return;
			}
		}
	}

	/**
	 * Marks the first meeting row with this conference id active so its footer becomes a join link
	 * on the next draw.
	 */
	public void markMeetingActive(final String confId)
	{
		for(int i = 0; i < messages.size(); i++)
		{
			ChatHelper.ChatMessage message = messages.get(i);
			if(message.type != ChatHelper.MessageType.ScheduleMeeting)
			{
				continue;
			}
			if(message.meeting != null && message.meeting.id.equals(confId))
			{
				message.meeting.status = MeetingInfo.MeetingStatus.Active;
				refreshIfReady();
				return;
			}
		}
	}

	/**
	 * Appends one live message: prepares its display text, adds a date header when the day
	 * changed, appends the row and its thumbnail, then redraws whether or not data is ready.
	 */
	public void addMessage(final ChatHelper.ChatMessage message)
	{
		message.prepareForDisplay();
		if(messages != null)
		{
			if(message.location != null)
			{
				message.text = message.location.toHtmlAddress();
			}
			else if(message.contactShare != null)
			{
				message.text = message.contactShare.toHtml();
			}
			else if(message.emoticon != null)
			{
				message.text = message.emoticon.getEmoji();
			}
			// The day separator has to be added before the message so it appears above it and its
			// thumbnail stays at its own index.
			addDaySeparator(true, message);
			messages.add(message);
			createThumbnail(messages.size() - 1, message);
		}
		notifyDataSetChanged();
	}

	/**
	 * Steps through or starts a search. Repeating the same non-empty query moves searchIndex one
	 * step with wrap-around and a toast at the ends; a new query collects all matches and jumps to
	 * one of them. canSearch false clears the search.
	 */
	public void setSearchResultsHighlight(final boolean canSearch, final String searchTxt, final boolean forward, final RecyclerView messagesList)
	{
		if(canSearch)
		{
			if(!TextUtils.isEmpty(searchTxt) && TextUtils.equals(searchTxt, searchQuery))
			{
				if(searchResults.size() > 0)
				{
					// E.g. with 3 results at index 2, forward gives 3, which is out of range, so
					// it wraps to 0 with "Moving to first"; backward from 0 wraps to 2 with
					// "Moving to last".
					searchIndex = forward ? searchIndex + 1 : searchIndex - 1;
					if(searchIndex < 0 || searchIndex > searchResults.size() - 1)
					{
						if(searchResults.size() == 1)
						{
							searchIndex = 0;
						}
						else if(!forward)
						{
							LanguageManager.getLocalized("", "Moving to last");
							ToastHelper.showToastWithDuration("Moving to last", -1);
							searchIndex = searchResults.size() - 1;
						}
						else
						{
							LanguageManager.getLocalized("", "Moving to first");
							ToastHelper.showToastWithDuration("Moving to first", -1);
							searchIndex = 0;
						}
					}
					ChatHelper.ChatMessage searchResult = searchResults.get(searchIndex);
					scrollToMessage(searchResult.id, messagesList);
				}
				else
				{
					LanguageManager.getLocalized("", "Nothing found...");
					ToastHelper.showToastWithDuration("Nothing found...", -1);
				}
				return;
			}
			// A new query rebuilds the results in row order and remembers the text, so the next
			// identical call takes the stepping path above.
			searchResults.clear();
			for(ChatHelper.ChatMessage message : messages)
			{
				if(message.matchesSearch(searchTxt, true))
				{
					searchResults.add(message);
				}
			}
			searchQuery = searchTxt;
			if(searchResults.size() == 0)
			{
				return;
			}
			// Starts from the last match and takes one step: with 3 matches, forward gives 3,
			// which wraps to 0 (the first), and backward gives 1. A single match stays at 0.
			searchIndex = searchResults.size() - 1;
			if(searchResults.size() != 1)
			{
				searchIndex = forward ? searchIndex + 1 : searchIndex - 1;
				if(searchIndex < 0)
				{
					searchIndex = searchResults.size() - 1;
				}
				else if(searchIndex >= searchResults.size())
				{
					searchIndex = 0;
				}
			}
			ChatHelper.ChatMessage searchResult = searchResults.get(searchIndex);
			scrollToMessage(searchResult.id, messagesList);
		}
		else
		{
			// Clearing resets index and query, so the next search with any text builds its results
			// afresh.
			searchIndex = -1;
			searchQuery = "";
			searchResults.clear();
		}
	}

	/**
	 * Finds the first row with this id, scrolls to it and highlights it briefly: the previous
	 * highlight is unselected, this row is selected with autoSelect so it shows no tick, and
	 * clearHighlight removes it 500 ms later. An empty or unknown id does nothing.
	 */
	public void scrollToMessage(String messageId, final RecyclerView messagesList)
	{
		if(TextUtils.isEmpty(messageId))
		{
			return;
		}
		int i = 0;
		int position = -1;
		for(; i < messages.size(); i++)
		{
			ChatHelper.ChatMessage message = messages.get(i);
			if(message.id.equals(messageId))
			{
				position = i;
				break;
			}
		}
		if(position != -1)
		{
			messagesList.smoothScrollToPosition(position);
			if(searchActive && !TextUtils.isEmpty(highlightedId))
			{
				setSelected(highlightedId, false, true, false);
			}
			setSelected(messageId, true, true, true);
			searchActive = true;
			highlightedId = messageId;
			handler.postDelayed(() -> clearHighlight(messageId), 500L);
		}
	}

	/**
	 * Scans from the newest row back and returns the id of the first match, or null when none
	 * matches.
	 */
	public String findMessageId(final String searchTxt)
	{
		for(int i = messages.size() - 1; i >= 0; i--)
		{
			ChatHelper.ChatMessage message = messages.get(i);
			if(message.matchesSearch(searchTxt, false))
			{
				return message.id;
			}
		}
		return null;
	}

	/**
	 * Null when the position is past the end, e.g. a click listener bound before the list shrank.
	 */
	public ChatHelper.ChatMessage getMessage(final int position)
	{
		if(messages.size() > position)
		{
			return messages.get(position);
		}
		return null;
	}

	/**
	 * Turns the selected ids into positions, in the order the ids were selected rather than row
	 * order; ids no longer in the list are skipped.
	 */
	public ArrayList<Integer> getSelectedPositions()
	{
		ArrayList<Integer> selectedPositions = new ArrayList<>();
		final List<String> selectedIds = getSelectedIds();
		for(String selectedId : selectedIds)
		{
			for(int i = 0; i < messages.size(); i++)
			{
				ChatHelper.ChatMessage message = messages.get(i);
				if(message.id.equals(selectedId))
				{
					selectedPositions.add(i);
					break;
				}
			}
		}
		return selectedPositions;
	}

	/**
	 * Returns the adapter's own list, so callers see later selection changes and their changes
	 * affect it.
	 */
	public List<String> getSelectedIds()
	{
		return selectedIds;
	}

	/**
	 * Completion of a link-preview download saves the thumbnail path with AppPrefs.updateUrl and
	 * redraws through replaceMessage; a failure only marks the link as errored, without a redraw.
	 */
	@Override
	public void onResult(final String status, final ChatHelper.ChatMessage message, final String thumbnailPath)
	{
		if(status.equals("completed"))
		{
			AppPrefs.updateUrl(true, message, thumbnailPath);
			replaceMessage(message);
		}
		else if(status.equals("failed"))
		{
			message.linkMessage.state = LinkMessage.LinkState.Error;
		}
	}

	/**
	 * Replaces the first row with the same id without redrawing; a later notify shows it.
	 * Exceptions raised here are caught and ignored.
	 */
	public void updateMessage(ChatHelper.ChatMessage message)
	{
		try
		{
			if(messages != null)
			{
				for(int i = 0; i < messages.size(); i++)
				{
					ChatHelper.ChatMessage msg = messages.get(i);
					if(message.id.equals(msg.id))
					{
						messages.set(i, message);
						return;
					}
				}
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Points the file of the message with this id at a new local path and redraws its row.
	 */
	public void updateMessage(String id, String path)
	{
		// Only rows that have an attachment can match, and only that one row is redrawn.
		for(int i = 0; i < messages.size(); i++)
		{
			ChatHelper.ChatMessage msg = messages.get(i);
			if(msg.id.equals(id) && msg.attachment != null)
			{
				msg.attachment.path = path;
				notifyItemChanged(i);
				return;
			}
		}
	}

	/**
	 * Adds or removes one id (adding twice has no effect), optionally redraws everything, and
	 * recomputes selectionMode. autoSelect is stored for every call, so the last caller decides
	 * whether selected rows show the tick.
	 */
	public void setSelected(final String messageId, final boolean select, final boolean notify, final boolean autoSelect)
	{
		showSelectionIndicator = autoSelect;
		if(select)
		{
			if(!selectedIds.contains(messageId))
			{
				selectedIds.add(messageId);
			}
		}
		else
		{
			selectedIds.remove(messageId);
		}
		if(notify)
		{
			notifyDataSetChanged();
		}
		// Computed after the change so it reflects the list as it now stands.
		selectionMode = selectedIds.size() != 0;
	}

	/**
	 * Rebuilds all rows from chatMessages and returns the row count, or -1 when dataReady is
	 * false, in which case the current rows are left as they were. forStorage keeps only messages
	 * matching searchTxt; the other path keeps messages with pageIndex -1 and adds date headers,
	 * unread separator and display text.
	 */
	public int setData(final List<ChatHelper.ChatMessage> chatMessages, final List<String> unreadIds, final boolean forStorage, final String searchTxt, final boolean dataReady, final String chatFilter)
	{
		this.dataReady = dataReady;
		// The filter is read before the readiness check, so starredOnly changes even on a call
		// that returns -1.
		this.starredOnly = chatFilter.equals("starred");
		if(!this.dataReady)
		{
			return -1;
		}
		messages.clear();
		thumbnails.clear();
		newMessageIds.clear();
		// Moving lastDate to 1970 means the first message is compared with a far-past date instead
		// of the previous load's last message.
		lastDate.set(Calendar.YEAR, 1970);
		if(chatMessages != null && chatMessages.size() != 0)
		{
			if(unreadIds != null)
			{
				newMessageIds.addAll(unreadIds);
			}
			// Here a message is kept only when searchTxt is non-empty and matches; with empty text
			// no rows are added and the method returns 0.
			if(forStorage)
			{
				for(int i = 0; i < chatMessages.size(); i++)
				{
					final ChatHelper.ChatMessage message = chatMessages.get(i);
					if(message.traceEnabled)
					{
						message.logTrace(TAG + "=>setDataS");
					}
					message.prepareForDisplay();
					if(message.isRecalled)
					{
						message.text = message.rawText;
					}
					else if(message.emoticon != null)
					{
						message.text = message.emoticon.getEmoji();
					}
					else if(message.contactShare != null)
					{
						// The text is set to the plain text, HTML removed, of the contact,
						// location, quote or reply content, so search matching and display use the
						// same string.
						message.plainText = Html.fromHtml(message.contactShare.toHtml()).toString();
						message.text = message.plainText;
					}
					else if(message.location != null)
					{
						message.plainText = Html.fromHtml(message.location.toHtmlAddress()).toString();
						message.text = message.plainText;
					}
					else if(message.quote != null)
					{
						message.plainText = Html.fromHtml(message.quote.rmsg).toString();
						message.text = message.plainText;
					}
					else if(message.reply != null)
					{
						message.plainText = Html.fromHtml(message.reply.body).toString();
						message.text = message.plainText;
					}
					else if(message.forward != null)
					{
						if(message.forward.type == ChatHelper.MessageType.ShareLocation)
						{
							message.location = LocationInfo.parseLocation(true, message.forward.msg);
							message.text = message.location != null ? message.location.toHtmlAddress() : message.type.getLabel();
						}
						else if(message.forward.type == ChatHelper.MessageType.ShareContact)
						{
							message.contactShare = ContactShare.parseWithFlag(true, message.forward.msg);
							message.text = message.contactShare != null ? message.contactShare.toHtml() : message.type.getLabel();
						}
						else if(message.forward.type == ChatHelper.MessageType.ScheduleMeeting)
						{
							message.meeting = MeetingInfo.parseWithOptions(true, message.forward.msg);
							message.text = message.meeting != null ? message.meeting.toMessage(false) : message.type.getLabel();
						}
						else if(message.forward.type == ChatHelper.MessageType.Url)
						{
							message.linkMessage = LinkMessage.parseOptional(true, message.forward.msg);
							if(message.linkMessage != null)
							{
								message.textMode = 1;
								message.text = message.linkMessage.getText();
							}
							else
							{
								message.text = message.type.getLabel();
							}
						}
						else
						{
							message.text = message.forward.msg;
						}
					}
					else if(message.imMessage != null && message.imMessage.kind != ChatHelper.MessageKind.None)
					{
						message.parseBody();
					}
					else
					{
						message.plainText = Html.fromHtml(message.rawText).toString();
					}
					// In the starred view each row is titled "sender > chat", with "You" for the
					// user, e.g. "You > Team" for an own group message.
					if(starredOnly)
					{
						if(message.isGroup)
						{
							message.subtitle = message.isMine ? LanguageManager.formatString("", "You > %s", message.groupName) : LanguageManager.formatString("", "%s > %s", message.senderName, message.groupName);
						}
						else
						{
							message.subtitle = message.isMine ? LanguageManager.formatString("", "You > %s", message.senderName) : LanguageManager.formatString("", "%s > You", message.senderName);
						}
					}
					if(!TextUtils.isEmpty(searchTxt) && message.matchesSearch(searchTxt, true))
					{
						addDaySeparator(true, message);
						messages.add(message);
						createThumbnail(messages.size() - 1, message);
					}
				}
			}
			else
			{
				searchResults.clear();
				// The assignment sets chatInfoMode for the whole adapter; in chat-info mode
				// addDate is false and no date headers are added.
				final boolean addDate = !(chatInfoMode = chatFilter.equals("chatinfo"));
				for(int i = 0; i < chatMessages.size(); i++)
				{
					ChatHelper.ChatMessage message = chatMessages.get(i);
					// Messages with a page index other than -1 are skipped on this path.
					if(message.pageIndex != -1L)
					{
						continue;
					}
					if(message.traceEnabled)
					{
						message.logTrace(TAG + "=>setData");
					}
					message.prepareForDisplay();
					if(message.isRecalled)
					{
						message.text = message.rawText;
					}
					else if(message.emoticon != null)
					{
						message.text = message.emoticon.getEmoji();
					}
					else if(message.contactShare != null)
					{
						message.text = message.contactShare.toHtml();
					}
					else if(message.location != null)
					{
						message.text = message.location.toHtmlAddress();
					}
					else if(message.isFileTransfer() && message.attachment != null && message.attachment.size > 0L)
					{
						message.attachment.formattedSize = FileUtils2.formatSize(message.attachment.size);
						if(message.type == ChatHelper.MessageType.FtAudio)
						{
							message.attachment.durationText = FileUtils2.getVideoDurationText(message.attachment.path);
						}
					}
					else if(message.quote != null)
					{
						// textMode -1 means links have not been checked yet; the check runs once
						// and stores 1 or 0 on the message.
						if(message.textMode == -1)
						{
							message.textMode = LinkUtils.containsLink(message.quote.rmsg) ? 1 : 0;
						}
						message.text = message.quote.rmsg;
					}
					else if(message.forward != null)
					{
						if(message.forward.type == ChatHelper.MessageType.ShareLocation)
						{
							message.location = LocationInfo.parseLocation(true, message.forward.msg);
							message.text = message.location != null ? message.location.toHtmlAddress() : message.type.getLabel();
						}
						else if(message.forward.type == ChatHelper.MessageType.ShareContact)
						{
							message.contactShare = ContactShare.parseWithFlag(true, message.forward.msg);
							message.text = message.contactShare != null ? message.contactShare.toHtml() : message.type.getLabel();
						}
						else if(message.forward.type == ChatHelper.MessageType.ScheduleMeeting)
						{
							message.meeting = MeetingInfo.parseWithOptions(true, message.forward.msg);
							message.text = message.meeting != null ? message.meeting.toMessage(false) : message.type.getLabel();
						}
						else if(message.forward.type == ChatHelper.MessageType.Url)
						{
							if(message.linkMessage == null)
							{
								message.linkMessage = LinkMessage.parseOptional(true, message.forward.msg);
							}
							if(message.linkMessage != null)
							{
								message.textMode = 1;
								message.text = message.linkMessage.getText();
							}
							else
							{
								message.text = message.type.getLabel();
							}
						}
						else
						{
							if(message.forward.type == ChatHelper.MessageType.Msg && message.textMode == -1)
							{
								message.textMode = LinkUtils.containsLink(message.forward.msg) ? 1 : 0;
							}
							message.text = message.forward.msg;
						}
					}
					else if(message.reply != null)
					{
						if(message.textMode == -1)
						{
							message.textMode = LinkUtils.containsLink(message.reply.body) ? 1 : 0;
						}
						message.text = message.reply.body;
					}
					else if(message.meeting != null || MessageHelper.isScheduledMeetingText(message.rawText))
					{
						message.shortened = true;
						// Meeting invitations keep only the part before the first "----------"
						// line and are marked shortened so onBindViewHolder draws them as
						// meetings.
						message.text = message.rawText.split("----------")[0];
					}
					else if(message.linkMessage != null)
					{
						message.text = message.linkMessage.url;
						message.textMode = 1;
					}
					else if(message.imMessage != null && message.imMessage.kind != ChatHelper.MessageKind.None)
					{
						message.parseBody();
					}
					else
					{
						if(message.textMode == -1)
						{
							message.textMode = LinkUtils.containsLink(message.rawText) ? 1 : 0;
						}
						if(message.textMode != 1)
						{
							// Text without links is formatted by MessageHelper using the message's
							// own escape, linkify and space options; text with links keeps its
							// current text for LinkUtils to render.
							message.text = message.quote == null ? MessageHelper.formatText(message.rawText, message.escapeText, message.linkifyText, message.preserveSpaces) : message.rawText;
						}
					}
					if(starredOnly)
					{
						if(message.isGroup)
						{
							message.subtitle = message.isMine ? LanguageManager.formatString("", "You > %s", message.groupName) : LanguageManager.formatString("", "%s > %s", message.senderName, message.groupName);
						}
						else
						{
							message.subtitle = message.isMine ? LanguageManager.formatString("", "You > %s", message.senderName) : LanguageManager.formatString("", "%s > You", message.senderName);
						}
					}
					// The day check runs before the unread check, so for a new day the date header
					// comes before the unread separator.
					addDaySeparator(addDate, message);
					// The separator goes before the first unread message and shows the total
					// number of unread ids, e.g. 4 ids give "4 Unread messages".
					if(unreadIds != null && unreadIds.size() > 0 && !unreadSeparatorAdded && message.isUnread())
					{
						addUnreadSeparator(unreadIds.size());
						unreadSeparatorAdded = true;
					}
					if(message.isUnsupported)
					{
						message.text = chatInfoMode ? "This message not supported in this version\nmsg:[" + message.rawText + "]" : "This message not supported in this version";
					}
					messages.add(message);
					createThumbnail(messages.size() - 1, message);
				}
			}
		}
		// Any playing audio is stopped because its bound views may belong to rows that were just
		// replaced.
		if(audioPlayer != null && audioPlayer.isPlaying())
		{
			audioPlayer.stop();
		}
		initMaxBubbleWidth();
		refreshIfReady();
		if(newMessageIds.size() != 0)
		{
			// Any earlier pending clear is removed so unread markers last a full 1.5 seconds after
			// the latest load.
			handler.removeCallbacks(clearNewIdsTask);
			handler.postDelayed(clearNewIdsTask, 1500L);
		}
		return messages.size();
	}

	/**
	 * Despite the name, leaves selectedIds untouched: it recomputes the bubble width from the
	 * current screen width and redraws.
	 */
	public void clearSelection()
	{
		maxBubbleWidth = -1;
		initMaxBubbleWidth();
		notifyDataSetChanged();
	}

	/**
	 * Empties the selection and leaves selection mode, then redraws.
	 */
	public void cancelPendingClear()
	{
		if(selectedIds.size() != 0)
		{
			selectedIds.clear();
		}
		selectionMode = false;
		notifyDataSetChanged();
	}

	/**
	 * Stops the player only when it is playing this exact file and message id.
	 */
	public void stopAudioIfPlaying(final String filePath, final String id)
	{
		boolean shouldStop = audioPlayer != null && audioPlayer.isPlayingTag(filePath, id);
		if(shouldStop && audioPlayer.isPlaying())
		{
			audioPlayer.stop();
		}
	}

	public void pauseAudio()
	{
		if(audioPlayer != null)
		{
			audioPlayer.pause();
		}
	}

	/**
	 * Only removes the pending unread-marker clear; the audio player is released by releaseMedia.
	 */
	public void releaseAudio()
	{
		handler.removeCallbacks(clearNewIdsTask);
	}

	/**
	 * Stops and drops the player; the next play tap creates a new one.
	 */
	public void releaseMedia()
	{
		if(audioPlayer != null)
		{
			audioPlayer.stop();
			audioPlayer = null;
		}
	}

	/**
	 * Computes the width once; clearSelection resets it to -1 to force a recompute.
	 */
	public void initMaxBubbleWidth()
	{
		if(maxBubbleWidth != -1)
		{
			return;
		}
		// Three quarters of the screen width, e.g. 1080 px gives 810 px.
		maxBubbleWidth = (int)(ScreenUtils.getScreenInfo().width * 0.75f);
	}

	/**
	 * Dismisses any open contact menu, then, when show is true and a number is given, opens a menu
	 * to message, call, video call or view that number. The label uses the contact's display name
	 * when known, else the number.
	 */
	public void showMessageMenu(final boolean show, final String msisdn)
	{
		if(popupMenu != null)
		{
			if(popupMenu.isShowing())
			{
				popupMenu.dismiss();
			}
			popupMenu = null;
		}
		if(show && !TextUtils.isEmpty(msisdn))
		{
			ChatHelper.Contact contact = AppController.getInstance().findContact(msisdn);
			String username = contact != null && !TextUtils.isEmpty(contact.displayName) ? contact.displayName : msisdn;
			popupItems.clear();
			popupItems.add(new PopupMenu2.MenuItem2("message", -1, "Message " + username));
			popupItems.add(new PopupMenu2.MenuItem2("audio", -1, "Audio call " + username));
			popupItems.add(new PopupMenu2.MenuItem2("video", -1, "Video call " + username));
			popupItems.add(new PopupMenu2.MenuItem2("view", -1, "View " + username));
			popupMenu = new PopupMenu2(MainActivity.getInstance(), -1, null, null);
			// The callback acts only on selection; audio and video share the call path with the
			// video flag taken from the item key. For "view" the contact found above is passed on
			// even when it is null.
			popupMenu.setItems(popupItems, (position, selected, item) -> {
				if(selected)
				{
					switch(item.key)
					{
						case "view":
							MainActivity.getInstance().showScreen(ChatHelper.ScreenType.BuddyProfile, contact);
							break;
						case "audio":
						case "video":
							CallHelper.makeCall(msisdn, item.key.equals("video"));
							break;
						case "message":
							MainActivity.getInstance().openChat(msisdn);
							break;
						default:
							break;
					}
				}
			});
			// The menu is 275 dp wide on small or normal screens and 320 dp otherwise.
			popupMenu.setWidth(ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 275 : 320));
			popupMenu.setItemPadding(ScreenUtils.dpToPx(10));
			popupMenu.setCancelableOnTouchOutside(true);
			popupMenu.show();
		}
	}

	/**
	 * Holds the views of one chat row, found once at creation, and applies the colours that never
	 * change per message; all per-message state is set in onBindViewHolder.
	 */
	class MessageViewHolder extends RecyclerView.ViewHolder
	{
		private RelativeLayout parentLayout;
		private RelativeLayout messageLayout;
		private LinearLayout messageBgLayout;
		private RelativeLayout buddyTimeLayout;
		private RelativeLayout mediaLayout;
		private LinearLayout footerLayout;
		private TextView lineText;
		private LinearLayout likeDislikeLayout;
		private LinearLayout likeLayout;
		private TextView likeText;
		private LinearLayout dislikeLayout;
		private TextView dislikeText;
		private LinearLayout clubbedLayout;
		private ImageView clubbedImageOne;
		private ImageView clubbedImageTwo;
		private ImageView clubbedImageThree;
		private ImageView clubbedImageFour;
		private TextView clubbedMoreText;
		private ImageView messageImage;
		private GifImageView gifImage;
		private ImageView locationIcon;
		private ImageView videoThumbnail;
		private TextView sizeText;
		private RelativeLayout progressLayout;
		private ProgressBar progressBar;
		private TextView progressText;
		private TextView displayNameText;
		private TextView timeText;
		private View leftView;
		private View rightView;
		private TextView messageText;
		private ImageView starIcon;
		private ImageView reviewIcon;
		private ImageView statusIcon;
		private ImageView unreadIcon;
		private ImageView editIcon;
		private TextView timeTextView;
		private ImageView selectionIcon;
		private RelativeLayout audioLayout;
		private ImageView inlineAudioIcon;
		private ImageView playAudioIcon;
		private ProgressBar audioProgress;
		private SeekBar audioSeekBar;
		private TextView playDurationText;
		private RelativeLayout documentLayout;
		private RelativeLayout replyLayout;
		private RelativeLayout buddyLayout;
		private TextView senderName;
		private TextView replyType;
		private TextView replyTime;
		private ImageView replyPhoto;
		private TextView replyText;
		private View separatorView;
		private LinearLayout forwardedLayout;
		private ImageView forwardedIcon;
		private TextView forwardedText;
		private RelativeLayout meetingLayout;
		private TextView meetingTitle;
		private TextView meetingHost;
		private TextView meetingTime;
		private TextView joinMeetingText;
		private RelativeLayout vnsLayout;
		private ImageView vnsIcon;
		private TextView vnsTitle;
		private TextView vnsMessage;

		MessageViewHolder(final View itemView)
		{
			super(itemView);
			parentLayout = itemView.findViewById(R.id.cviRlParentHolder);
			messageLayout = itemView.findViewById(R.id.cviRlMsgHolder);
			messageBgLayout = itemView.findViewById(R.id.cviLlMsgHolderBg);
			buddyTimeLayout = itemView.findViewById(R.id.cviRlTimeHolder);
			mediaLayout = itemView.findViewById(R.id.cviRlMediaHolder);
			footerLayout = itemView.findViewById(R.id.cviLlFooter);
			lineText = itemView.findViewById(R.id.cviTvLine);
			likeDislikeLayout = itemView.findViewById(R.id.cviLlFooterLikeDislike);
			likeLayout = itemView.findViewById(R.id.cviLlMsgLike);
			likeText = itemView.findViewById(R.id.cviLlMsgLikeTxt);
			dislikeLayout = itemView.findViewById(R.id.cviLlMsgDislike);
			dislikeText = itemView.findViewById(R.id.cviLlMsgDislikeTxt);
			clubbedLayout = itemView.findViewById(R.id.cviLlClubbedHolder);
			clubbedImageOne = itemView.findViewById(R.id.cviIvClubbedImageOne);
			clubbedImageTwo = itemView.findViewById(R.id.cviIvClubbedImageTwo);
			clubbedImageThree = itemView.findViewById(R.id.cviIvClubbedImageThree);
			clubbedImageFour = itemView.findViewById(R.id.cviIvClubbedImageFour);
			clubbedMoreText = itemView.findViewById(R.id.cviTvClubbedMore);
			messageImage = itemView.findViewById(R.id.cviIvImage);
			gifImage = itemView.findViewById(R.id.cvliGifImageView);
			locationIcon = itemView.findViewById(R.id.cviIvLocation);
			videoThumbnail = itemView.findViewById(R.id.cviIvVideoThumbnail);
			sizeText = itemView.findViewById(R.id.cviTvMsgSize);
			progressLayout = itemView.findViewById(R.id.cviProgressHolder);
			progressBar = itemView.findViewById(R.id.cviProgressBar);
			progressText = itemView.findViewById(R.id.cviTvProgressbarText);
			displayNameText = itemView.findViewById(R.id.cviTvDisplayName);
			timeText = itemView.findViewById(R.id.cviTvMsgTime);
			leftView = itemView.findViewById(R.id.cviLeftView);
			rightView = itemView.findViewById(R.id.cviRightView);
			messageText = itemView.findViewById(R.id.cviRlTvMsg);
			starIcon = itemView.findViewById(R.id.cviIvMsgStar);
			reviewIcon = itemView.findViewById(R.id.cviIvReview);
			statusIcon = itemView.findViewById(R.id.cviIvMsgStatus);
			unreadIcon = itemView.findViewById(R.id.cviIvUnreadIndicator);
			editIcon = itemView.findViewById(R.id.cviIvEditMessage);
			timeTextView = itemView.findViewById(R.id.cviRlTvTime);
			selectionIcon = itemView.findViewById(R.id.cviIvSelection);
			audioLayout = itemView.findViewById(R.id.cviRlAudio);
			inlineAudioIcon = itemView.findViewById(R.id.cviIvInlineAudio);
			// The inline audio icon is hidden here and is not shown again by this adapter.
			inlineAudioIcon.setVisibility(View.GONE);
			playAudioIcon = itemView.findViewById(R.id.cviIvPlayAudio);
			audioProgress = itemView.findViewById(R.id.cvipbPlayAudio);
			playAudioIcon.setColorFilter(AppUtils.getThemeColor(R.color.black));
			audioSeekBar = itemView.findViewById(R.id.cviSbAudio);
			playDurationText = itemView.findViewById(R.id.cviTvPlayDuration);
			documentLayout = itemView.findViewById(R.id.cviRlDocumentHolder);
			// These document and meeting detail views are looked up but kept only as locals, since
			// binding never changes them.
			ImageView documentIcon = itemView.findViewById(R.id.cviIvDocPreview);
			LinearLayout documentDetailsLayout = itemView.findViewById(R.id.civLlDocDetailsHolder);
			TextView documentExtensionText = itemView.findViewById(R.id.cviTvDocFormat);
			TextView documentFileNameText = itemView.findViewById(R.id.cviTvDocFileName);
			replyLayout = itemView.findViewById(R.id.cviRlReplyHolder);
			buddyLayout = itemView.findViewById(R.id.cviRlBuddyHolder);
			senderName = itemView.findViewById(R.id.cviTvBuddyName);
			replyType = itemView.findViewById(R.id.cviTvBuddyType);
			replyTime = itemView.findViewById(R.id.cviTvBuddyTime);
			replyPhoto = itemView.findViewById(R.id.cviIvPhoto);
			replyText = itemView.findViewById(R.id.cviTvReply);
			separatorView = itemView.findViewById(R.id.cviVSeparator);
			progressText.setTextColor(Color.WHITE);
			replyLayout.setBackgroundColor(AppUtils.getThemeColor(R.color.colorBgLightGrey));
			buddyLayout.setBackgroundColor(AppUtils.getThemeColor(R.color.colorLightGrey));
			replyType.setTextColor(MainActivity.getLastMsgTextColor());
			replyText.setTextColor(MainActivity.getLastMsgTextColor());
			replyTime.setTextColor(MainActivity.getLastMsgTextColor());
			forwardedLayout = itemView.findViewById(R.id.cviLlForwardedHolder);
			forwardedIcon = itemView.findViewById(R.id.cviIvForwardedIcon);
			// The forward marker is tinted grey through the adapter's tinting helper, matching the
			// grey "forwarded" text below.
			forwardedIcon.setImageDrawable(MessageAdapter.this.getTintedDrawable(R.drawable.icon_chat_forward, Color.GRAY));
			forwardedText = itemView.findViewById(R.id.cviTvForwarded);
			forwardedText.setTextColor(Color.GRAY);
			meetingLayout = itemView.findViewById(R.id.cviRlMeetingRootHolder);
			RelativeLayout meetingDetailsLayout = itemView.findViewById(R.id.cviRlMeetingHolder);
			meetingTitle = itemView.findViewById(R.id.cviTvMeetingTitle);
			meetingHost = itemView.findViewById(R.id.cviTvMeetingHost);
			meetingTime = itemView.findViewById(R.id.cviTvMeetingTime);
			joinMeetingText = itemView.findViewById(R.id.cviTvJoinMeeting);
			((TextView)itemView.findViewById(R.id.cviTvMeetingHeader)).setTextColor(MainActivity.getLastMsgTextColor());
			meetingTitle.setTextColor(MainActivity.getLastMsgTextColor());
			meetingHost.setTextColor(MainActivity.getLastMsgTextColor());
			meetingTime.setTextColor(MainActivity.getLastMsgTextColor());
			vnsLayout = itemView.findViewById(R.id.cviRlVNSRootHolder);
			vnsIcon = itemView.findViewById(R.id.cviIvVNSIndicator);
			vnsTitle = itemView.findViewById(R.id.cviTvVNSHeader);
			vnsMessage = itemView.findViewById(R.id.cviTvVNSInfo);
			vnsIcon.setColorFilter(MainActivity.getLastMsgTextColor());
			vnsTitle.setTextColor(MainActivity.getLastMsgTextColor());
			vnsMessage.setTextColor(Color.BLUE);
		}
	}
}
