/*
 * Backs a ListView of contacts for picking a widget shortcut. setContacts rebuilds two
 * index-aligned lists: the contacts, and one ImageLoader request per contact. getView binds row
 * position n to contact n and request n, and passes the request to MainActivity.helper to fill the
 * photo or the initials view. Rows are recycled through a ViewHolder, so per-contact state set in
 * getView is reapplied on every bind.
 */
package com.pelvino.triton.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ContactListAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    /**
     * Pixel size read from the dimension resource, used as both the width and the height of every
     * image request.
     */
    private final float iconSize;

    /**
     * contacts and rows must stay the same length and order, because getView indexes both with the
     * same position.
     */
    private List<ChatHelper.Contact> contacts = new ArrayList<>();
    private List<ImageLoader.ImageRequest> rows = new ArrayList<ImageLoader.ImageRequest>();

    public ContactListAdapter(Context context) {
        super();

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        iconSize = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
    }

    private ImageLoader.ImageRequest getRow(int position) {
        return rows.get(position);
    }

    private void addRow(int id, ChatHelper.Contact contact) {
        // The id passed in is contacts.size() taken before the contact is added, so it equals the
        // row's position. The key joins the mobile number with itself, so 555 gives 555_555.
        ImageLoader.ImageRequest row = new ImageLoader.ImageRequest(contact.mobileNo + "_" + contact.mobileNo, id, -1);
        row.setSizeFloat(iconSize, iconSize);

        // A contact with a fixed icon resource gets it as the placeholder and no source. Any other
        // contact loads from its picture path or photo Uri, with the initials of searchName as the
        // caption.
        if (contact.iconResId != -1) {
            row.setPlaceholderId(contact.iconResId);
        } else {
            row.setSource(contact.picturePath, contact.photoUri);
            row.setCaption(ChatHelper.initials(contact.searchName));
        }

        rows.add(row);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public ChatHelper.Contact getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so callers must use the position, not the id, to find a contact.
        return 0;
    }

    /**
     * Replaces the whole list and returns the number of rows now shown, which is 0 for null or
     * empty data. With filtering on, favorites are always skipped and only contacts matching
     * contactFilter are kept. With filtering off, every contact is kept, except favorites when
     * withFavorites is false.
     */
    public int setContacts(final List<ChatHelper.Contact> data, boolean filtering, String contactFilter,
                           boolean withFavorites) {
        contacts.clear();
        rows.clear();

        if (data == null || data.size() == 0) {
            notifyDataSetChanged();
            return contacts.size();
        }

        if (filtering) {
            for (int i = 0; i < data.size(); i++) {

                ChatHelper.Contact contact = data.get(i);

                if (!contact.favorite && contact.matches(contactFilter, true)) {
                    // normalize and the marker below change the contact object itself, which is
                    // shared with the caller's list.
                    contact.normalize();
                    // Only a contact that is both unreachable and blocked gets the [B] suffix in
                    // searchName. A blocked but reachable contact is shown only through the
                    // blocked icon in getView.
                    if (!contact.isReachable && contact.isBlocked) {
                        contact.searchName += "[B]";
                    }
                    // addRow runs first so that its id is the index the contact is about to take
                    // in contacts.
                    addRow(contacts.size(), contact);
                    contacts.add(contact);
                }
            }
        } else {
            for (int i = 0; i < data.size(); i++) {
                ChatHelper.Contact contact = data.get(i);
                if (contact.favorite && !withFavorites) {
                    continue;
                }
                contact.normalize();
                if (!contact.isReachable && contact.isBlocked) {
                    contact.searchName += "[B]";
                }
                addRow(contacts.size(), contact);
                contacts.add(contact);
            }
        }
        notifyDataSetChanged();

        return contacts.size();
    }

    private class ViewHolder {
        private ImageView photo;
        private ImageView blockedIcon;
        private TextView initialChar;
        private TextView displayName;
        private TextView presence;
        private View presenceIndicator;
        private TextView customMessage;
        private TextView typeLabel;
        private RelativeLayout callHolder;
        private RelativeLayout messageHolder;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        ContactListAdapter.ViewHolder holder;
        // One-time setup for a freshly inflated row. Views that never change per contact, such as
        // the hidden call and message areas and the single-line text, are configured here only.
        if (view == null) {
            view = inflater.inflate(R.layout.contact_item_row, viewGroup, false);
            holder = new ContactListAdapter.ViewHolder();

            holder.callHolder = (RelativeLayout) view.findViewById(R.id.ctrRlCallHolder);
            holder.messageHolder = (RelativeLayout) view.findViewById(R.id.ctrRlMsgHolder);

            holder.photo = (ImageView) view.findViewById(R.id.cntirIvPhoto);
            holder.initialChar = (TextView) view.findViewById(R.id.cntirTvChar);
            holder.displayName = (TextView) view.findViewById(R.id.cntirTvDisplayName);
            holder.presence = (TextView) view.findViewById(R.id.cntirTvPresence);
            holder.presenceIndicator = view.findViewById(R.id.cntirVBuddyPresence);
            holder.blockedIcon = (ImageView) view.findViewById(R.id.cntirIvBlocked);
            holder.customMessage = (TextView) view.findViewById(R.id.cntirTvCustomMsg);
            holder.typeLabel = (TextView) view.findViewById(R.id.cntirTvType);

            // Clipping to the outline makes the photo take the shape of its view's outline instead
            // of drawing square corners.
            holder.photo.setClipToOutline(true);
            view.setTag(holder);

            holder.callHolder.setVisibility(View.GONE);
            holder.messageHolder.setVisibility(View.GONE);
            holder.displayName.setSingleLine();
            holder.presence.setSingleLine();
            holder.customMessage.setSingleLine();
            holder.typeLabel.setSingleLine();
            holder.presence.setVisibility(View.GONE);
        } else {
            // View is re-used, no need to inflate.
            holder = (ContactListAdapter.ViewHolder) view.getTag();
        }

        final ChatHelper.Contact contact = getItem(position);

        // searchName is rendered as HTML, so any markup in it is interpreted rather than shown as
        // text.
        holder.displayName.setText(Html.fromHtml(contact.searchName));
        holder.customMessage.setText(contact.mobileNo);

        // The request at the same position carries the source, placeholder and caption chosen in
        // addRow for this contact.
        MainActivity.helper.display(holder.photo, holder.initialChar, getRow(position));

        holder.customMessage.setVisibility(View.VISIBLE);
        // The listener, colour and background are reset on each bind, so a recycled row does not
        // keep settings from an earlier contact.
        holder.typeLabel.setOnClickListener(null);
        holder.typeLabel.setText(contact.type);
        holder.typeLabel.setTextColor(Color.GRAY);
        holder.typeLabel.setBackground(null);
        holder.blockedIcon.setVisibility(contact.isBlocked ? View.VISIBLE : View.GONE);
        holder.presenceIndicator.setVisibility(View.VISIBLE);
        // The dot's visibility is forced on first, and then styled from the contact's online state
        // and presence value.
        AppUtils.setPresenceDot(true, contact.isOnline(), holder.presenceIndicator, contact.presence);

        return view;
    }
}
