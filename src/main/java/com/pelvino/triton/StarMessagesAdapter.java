/*
 * Backs a ListView of messages, each row showing the sender avatar, a "who > whom" title, a
 * preview, the time and a send status. loadItems builds the list from a new ChatMessage per input
 * message, in search mode keeping only matches. It adds one ImageLoader.ImageRequest to rows for
 * each kept message, so rows and items stay index-aligned. getView binds a row through a
 * ViewHolder, passes the avatar request to MainActivity.helper.display and highlights rows whose
 * message id is in selectedKeys. Tapping the avatar opens a chat with the sender.
 */
package com.pelvino.triton;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.MessageHelper;
import com.pelvino.triton.emoji.Emojicon;
import com.pelvino.triton.emoji.popup.EmojiPopupController;
import com.pelvino.triton.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;

class StarMessagesAdapter extends BaseAdapter
{
   /**
    * The display messages built by loadItems; getCount and getItem read from it.
    */
   private List<ChatHelper.ChatMessage> items = new ArrayList();
   /**
    * Avatar requests parallel to items: addRow and items.add are always called together, so index
    * i of each refers to the same message.
    */
   private List<ImageLoader.ImageRequest> rows = new ArrayList();
   /**
    * Message ids of selected rows. It is a list, so adding the same id twice stores it twice and
    * one remove takes out a single occurrence.
    */
   private List<String> selectedKeys;
   private LayoutInflater inflater;
   /**
    * Avatar size in pixels, as returned by getDimension.
    */
   private final float iconSize;

   @Override
   public ChatHelper.ChatMessage getItem(int position)
   {
      return this.items.get(position);
   }

   @Override
   public long getItemId(int position)
   {
      // Every row reports id 0, so rows are only told apart by position.
      return 0L;
   }

   /**
    * Returns the live list itself, so changes made by the caller affect the highlighting.
    */
   public List<String> getSelectedKeys()
   {
      return this.selectedKeys;
   }

   /**
    * The position passed to the request is the index in loadItems' input list, which in search
    * mode can differ from the row index. Group messages use the group drawable as placeholder and
    * the thumbnail only. Other messages use the thumbnail or photo URI with the sender's initials
    * as caption.
    */
   private void addRow(int position, ChatHelper.ChatMessage msg)
   {
      ImageLoader.ImageRequest row = new ImageLoader.ImageRequest(msg.senderNumber + "_" + msg.senderNumber, position, -1);
      row.setSizeFloat(this.iconSize, this.iconSize);
      if(msg.isGroup)
      {
         row.setPlaceholderId(R.drawable.group);
         row.setSource(msg.thumbPath, null);
      }
      else
      {
         row.setSource(msg.thumbPath, msg.photoUri);
         row.setCaption(ChatHelper.initials(msg.senderName));
      }

      this.rows.add(row);
   }

   /**
    * Returns the on-screen child when the index is visible, else an unattached new view from the
    * list's adapter. Example: first visible 10 with 5 children gives last 14; index 12 returns
    * child 2, and index 20 builds a new view.
    */
   public View getViewAt(int itemIndex, ListView view)
   {
      int firstPos = view.getFirstVisiblePosition();
      int lastPos = view.getChildCount() + firstPos - 1;
      return itemIndex >= firstPos && itemIndex <= lastPos ? view.getChildAt(itemIndex - firstPos) : view.getAdapter().getView(itemIndex, null, view);
   }

   /**
    * Null when nothing is loaded; otherwise indexed by the same position as items.
    */
   private ImageLoader.ImageRequest getRowModel(int position)
   {
      return this.rows != null && this.rows.size() != 0?this.rows.get(position):null;
   }

   /**
    * Redraws only when something was selected, so clearing an empty selection costs nothing.
    */
   public void clearSelection()
   {
      if(this.selectedKeys.size() != 0)
      {
         this.selectedKeys.clear();
         this.notifyDataSetChanged();
      }

   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      StarMessagesAdapter.ViewHolder holder;
      // New rows inflate the layout and cache their views in the tag. The badge circle and outline
      // clipping do not depend on the message, so they are set only once.
      if(convertView == null)
      {
         convertView = this.inflater.inflate(R.layout.star_messages_list_item, parent, false);
         holder = this.new ViewHolder();
         holder.root = (RelativeLayout)convertView.findViewById(R.id.smliRlRoot);
         holder.photo = (ImageView)convertView.findViewById(R.id.smliIvPhoto);
         holder.star = (ImageView)convertView.findViewById(R.id.smliIvMsgStar);
         holder.status = (ImageView)convertView.findViewById(R.id.smliIvMsgStatus);
         holder.initial = (TextView)convertView.findViewById(R.id.smliTvChar);
         holder.displayName = (TextView)convertView.findViewById(R.id.smliTvDisplayName);
         holder.lastMessage = (TextView)convertView.findViewById(R.id.smliTvLastMsg);
         holder.dateTime = (TextView)convertView.findViewById(R.id.smliTvDateTime);
         holder.badge = (TextView)convertView.findViewById(R.id.smliTvBadgeCount);
         holder.badge.setBackground(ImageUtils.createCircleDrawable(ImageUtils.brightenColor(MainActivity.getSecondaryColor(), 0.25D), 20));
         holder.photo.setClipToOutline(true);
         holder.initial.setClipToOutline(true);
         convertView.setTag(holder);
      }
      else
      {
         holder = (StarMessagesAdapter.ViewHolder)convertView.getTag();
      }

      final ChatHelper.ChatMessage msg = this.getItem(position);
      holder.displayName.setText(Html.fromHtml(msg.title));
      // Recycled views may still be bold from an unread row, so the normal typeface is
      // restored before binding.
      holder.displayName.setTypeface(null, Typeface.NORMAL);
      // With no preview text, the star, preview, status and time are hidden, leaving the title and
      // avatar.
      if(TextUtils.isEmpty(msg.lastMessage))
      {
         holder.star.setVisibility(View.GONE);
         holder.lastMessage.setVisibility(View.GONE);
         holder.status.setVisibility(View.GONE);
         holder.dateTime.setVisibility(View.GONE);
      }
      else
      {
         holder.lastMessage.setVisibility(View.VISIBLE);
         holder.lastMessage.setText(Html.fromHtml(msg.lastMessage));
         holder.lastMessage.setTypeface(null, Typeface.NORMAL);
         holder.star.setVisibility(msg.isStarred?View.VISIBLE:View.GONE);
         holder.dateTime.setVisibility(View.VISIBLE);
         holder.dateTime.setText(msg.timeText);
         holder.dateTime.setTypeface(null, Typeface.NORMAL);
         // For the user's own messages, Error and Info types show no status icon. Other types get
         // the read-status icon, and while Sending the time is replaced by a localized "Sending.."
         // label.
         if(msg.isMine)
         {
            switch(msg.type)
            {
            case Error:
            case Info:
               holder.status.setVisibility(View.GONE);
               break;
            default:
               if(msg.status == ChatHelper.MessageStatus.Sending)
               {
                  holder.dateTime.setText(LanguageManager.getLocalized("V250", "Sending.."));
               }

               MessageAdapter.setReadStatusIcon(msg, holder.status);
            }
         }
         else
         {
            // Bold marks incoming messages that are unread and not yet in the Read state.
            if(msg.isUnread() && msg.status != ChatHelper.MessageStatus.Read)
            {
               holder.displayName.setTypeface(null, Typeface.BOLD);
               holder.lastMessage.setTypeface(null, Typeface.BOLD);
               holder.dateTime.setTypeface(null, Typeface.BOLD);
            }

            holder.status.setVisibility(View.GONE);
         }
      }

      MainActivity.helper.display(holder.photo, holder.initial, this.getRowModel(position));
      // Both the photo and the initials open a chat with the sender; when no contact is found, one
      // is created with the number as id and the sender's name.
      holder.photo.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {

            ChatHelper.Contact thread = AppController.getInstance().findContact(msg.senderNumber);
            if(thread == null)
            {
               thread = AppController.getInstance().getOrCreateContact(msg.senderNumber, msg.senderName, msg.senderNumber);
            }

            MainActivity.getInstance().startChatSession(MainActivity.getInstance(), thread, msg.senderNumber);
         }
      });
      holder.initial.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            ChatHelper.Contact thread = AppController.getInstance().findContact(msg.senderNumber);
            if(thread == null)
            {
               thread = AppController.getInstance().getOrCreateContact(msg.senderNumber, msg.senderName, msg.senderNumber);
            }

            MainActivity.getInstance().startChatSession(MainActivity.getInstance(), thread, msg.senderNumber);
         }
      });
      // This list never shows an unread badge.
      holder.badge.setVisibility(View.GONE);
      // Selected rows get the theme's translucent color; others are reset to 0 (transparent) so
      // recycled views lose an old highlight.
      if(this.selectedKeys.contains(msg.id))
      {
         holder.root.setBackgroundColor(ThemeManager.getInstance().getTranslucentColor());
      }
      else
      {
         holder.root.setBackgroundColor(0);
      }

      return convertView;
   }

   /**
    * Clears both lists and rebuilds them, then always notifies and returns the number of rows. A
    * null or empty input gives 0 rows. Each input message is wrapped in a new ChatMessage and
    * prepareForDisplay runs on that wrapper.
    */
   public int loadItems(List<ChatHelper.ChatMessage> messages, boolean searchMode, String query)
   {
      this.items.clear();
      this.rows.clear();
      if(messages != null && messages.size() != 0)
      {
         int i;
         // Search previews are plain text taken from the contact share, location, quote, reply or
         // stripped raw text. The same text is stored in plainText and lastMessage before
         // matchesSearch filters on the query.
         if(searchMode)
         {
            for(i = 0; i < messages.size(); ++i)
            {
               ChatHelper.ChatMessage msg = new ChatHelper.ChatMessage(messages.get(i));
               msg.prepareForDisplay();
               String htmlText;
               if (msg.contactShare != null)
               {
                  htmlText = msg.contactShare.toHtml();
                  htmlText = Html.fromHtml(htmlText).toString();
               } else if (msg.location != null)
               {
                  htmlText = msg.location.toHtmlAddress();
                  htmlText = Html.fromHtml(htmlText).toString();
               } else if (msg.quote != null)
               {
                  htmlText = msg.quote.rmsg;
               } else if (msg.reply != null)
               {
                  htmlText = msg.reply.body;
               } else
               {
                  htmlText = msg.rawText;
                  htmlText = Html.fromHtml(htmlText).toString();
               }


               msg.plainText = htmlText;
               msg.lastMessage = htmlText;
               // Groups read "You > T" or "S > T", direct chats "You > S" or "S > You". Example:
               // an incoming group message from sender S in group T gets the title "S > T".
               msg.title = msg.isGroup ? (msg.isMine ? LanguageManager.formatString("", "You > %s", msg.title) : LanguageManager.formatString("", "%s > %s", msg.senderName, msg.title)) : (msg.isMine ? LanguageManager.formatString("", "You > %s", msg.senderName) : LanguageManager.formatString("", "%s > You", msg.senderName));
               if(msg.matchesSearch(query, true))
               {
                  this.addRow(i, msg);
                  this.items.add(msg);
               }
            }
         }
         else
         {
            // Here contact and location previews keep their HTML, which getView renders with
            // Html.fromHtml. Meeting texts are flagged as meetings, attachments show their type
            // label and emoji-prefixed text loses the prefix. All other raw text is stripped of
            // HTML and also stored in plainText.
            for(i = 0; i < messages.size(); ++i)
            {
               ChatHelper.ChatMessage msg = new ChatHelper.ChatMessage(messages.get(i));
               msg.prepareForDisplay();
               String lastMsg;
               if (msg.contactShare != null) {
                  lastMsg = msg.contactShare.toHtml();
               } else if (msg.location != null) {
                  lastMsg = msg.location.toHtmlAddress();
               } else {
                  if (MessageHelper.isScheduledMeetingText(msg.rawText)) {
                     msg.isMeeting = true;
                     // Keeps the text before the first dashed separator; without a separator the
                     // whole text is kept.
                     lastMsg = msg.rawText.split("----------")[0];
                  } else {
                     if (msg.attachment != null) {
                        lastMsg = msg.type.getLabel();
                     } else if (msg.quote != null) {
                        lastMsg = msg.quote.rmsg;
                     } else if (msg.reply != null) {
                        lastMsg = msg.reply.body;
                     } else if (Emojicon.hasEmojiPrefix(msg.rawText)) {
                        lastMsg = msg.rawText.replace(EmojiPopupController.EMOJI_PREFIX, "");
                     } else {
                        lastMsg = Html.fromHtml(msg.rawText).toString();
                        msg.plainText = lastMsg;
                     }
                  }
               }


               msg.lastMessage = lastMsg;
               msg.title = msg.isGroup ? (msg.isMine ? LanguageManager.formatString("", "You > %s", msg.title) : LanguageManager.formatString("", "%s > %s", msg.senderName, msg.title)) : (msg.isMine ? LanguageManager.formatString("", "You > %s", msg.senderName) : LanguageManager.formatString("", "%s > You", msg.senderName));
               this.addRow(i, msg);
               this.items.add(msg);
            }
         }
      }

      this.notifyDataSetChanged();
      return this.items.size();
   }

   /**
    * Passing done as false lets a caller change several keys and redraw once on the last call.
    */
   public void setSelected(String key, boolean selected, boolean done)
   {
      if(selected)
      {
         this.selectedKeys.add(key);
      }
      else
      {
         this.selectedKeys.remove(key);
      }

      if(done)
      {
         this.notifyDataSetChanged();
      }

   }

   @Override
   public int getCount()
   {
      return this.items.size();
   }

   public StarMessagesAdapter(Context context)
   {
      // "layout_inflater" is the name behind Context.LAYOUT_INFLATER_SERVICE.
      this.inflater = (LayoutInflater)context.getSystemService("layout_inflater");
      this.selectedKeys = new ArrayList();
      this.iconSize = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
   }

   /**
    * Caches the row's child views so recycled rows skip findViewById.
    */
   private class ViewHolder
   {
      private ImageView photo;
      private ImageView status;
      private TextView initial;
      private TextView displayName;
      private TextView lastMessage;
      private TextView dateTime;
      private TextView badge;
      private RelativeLayout root;
      private ImageView star;

      private ViewHolder()
      {
      }
   }
}
