/*
 * Feeds an expandable list from a filtered copy of contacts. applyFilter rebuilds two parallel
 * lists, the shown contacts and one image request per contact at the same index, then notifies the
 * view. getGroupView and getChildView read both lists by group position and recycle row views
 * through a holder kept in each view's tag. They re-attach click handlers on every bind so the
 * handlers act on the current contact. Photo and initial taps go through openBuddy, which may open
 * a profile or start a chat, while the child row's four actions call the call helper and main
 * activity directly.
 */
package com.pelvino.triton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.LanguageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Expandable list of buddies. Each group row shows the buddy's photo, name and
 * presence; its single child row offers audio call, video call, chat and details.
 */
class BuddyListAdapter extends BaseExpandableListAdapter {

    /**
     * Contacts currently shown, in group order; index i here and index i in rows describe the same
     * buddy, which applyFilter keeps true by appending to both in the same step.
     */
    final private List<ChatHelper.Contact> buddies = new ArrayList<>();
    final private List<ImageLoader.ImageRequest> rows = new ArrayList<>();
    /**
     * Read once from resources and used as both width and height of every image request, so the
     * requested images are square.
     */
    final private float iconSize;
    final private LayoutInflater inflater;
    /**
     * Loaded once and reused as the start drawable of the type text for every external contact.
     */
    final private Drawable globeDrawable;

    BuddyListAdapter(final Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.iconSize = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
        this.globeDrawable = AppUtils.getDrawable(R.drawable.globe);
    }

    /**
     * Depends on rows having an entry for every group position, which holds because rows and
     * buddies are cleared and filled together.
     */
    private ImageLoader.ImageRequest getRowItem(final int position) {
        return this.rows.get(position);
    }

    private void onCharClick(final ChatHelper.Contact contact, final View view) {
        openBuddy(contact);
    }

    private void onPhotoClick(final ChatHelper.Contact contact, final View view) {
        openBuddy(contact);
    }

    /**
     * The request key joins mobile number and version with an underscore, so number 555 and
     * version 7 give "555_7"; rowId is the index the contact is about to take in buddies.
     */
    private void addRow(final int rowId, final ChatHelper.Contact contact) {

        ImageLoader.ImageRequest ir = new ImageLoader.ImageRequest(contact.mobileNo + "_" + contact.version, rowId, -1);
        // A contact with a fixed icon resource gets only that placeholder and no source; all
        // others load from their picture path.
        if (contact.iconResId != -1) {
            ir.setPlaceholderId(contact.iconResId);
        } else {
            String photoChecksum = null;
            // Device contacts pass a null checksum; every other contact passes its version as the
            // checksum.
            if (!contact.isDeviceContact()) {
                photoChecksum = contact.version;
            }
            ir.setSource(contact.picturePath, photoChecksum);
        }

        ir.setSizeFloat(iconSize, iconSize);
        ir.setCaption(ChatHelper.initials(contact.displayName));
        this.rows.add(ir);
    }

    /**
     * A contact with a profile opens the profile screen; otherwise only a non-device contact that
     * is reachable starts a chat session, and any other contact gets no action.
     */
    private void openBuddy(final ChatHelper.Contact contact) {
        if (contact.hasProfile()) {
            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.BuddyProfile, contact);
        } else if (!contact.isDeviceContact() && contact.isReachable) {
            MainActivity.getInstance().startChatSession(MainActivity.getInstance(), contact, null);
        }
    }

    @Override
    public ChatHelper.Contact getChild(int groupPosition, int childPosition) {
        // Ignores childPosition because each group has exactly one child, so the child's data is
        // the group's contact.
        return buddies.get(groupPosition);
    }

    @Override
    public ChatHelper.Contact getGroup(int groupPosition) {
        return buddies.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final BuddyViewHolder holder;

        // Labels and text colors do not depend on the contact, so they are set only when a view is
        // first inflated and carried over when it is recycled.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.contact_item_child_row, parent, false);
            holder = new BuddyViewHolder();

            holder.audioCallLayout = (LinearLayout) convertView.findViewById(R.id.cicrLlAudioCall);
            holder.videoCallLayout = (LinearLayout) convertView.findViewById(R.id.cicrLlVideoCall);
            holder.messageLayout = (LinearLayout) convertView.findViewById(R.id.cicrLlMessage);
            holder.detailsLayout = (LinearLayout) convertView.findViewById(R.id.cicrLlDetails);

            holder.audioCallText = (TextView) convertView.findViewById(R.id.cicrTvAudioCall);
            holder.videoCallText = (TextView) convertView.findViewById(R.id.cicrTvVideoCall);
            holder.messageText = (TextView) convertView.findViewById(R.id.cicrTvMessage);
            holder.detailsText = (TextView) convertView.findViewById(R.id.cicrTvDetails);

            holder.childDivider = convertView.findViewById(R.id.cicrVChildDivider);

            holder.audioCallText.setText(LanguageManager.getLocalized("V124", "Audio"));
            holder.videoCallText.setText(LanguageManager.getLocalized("V300", "Video"));
            holder.messageText.setText(LanguageManager.getLocalized("V299", "Chat"));
            holder.detailsText.setText(LanguageManager.getLocalized("V301", "Details"));

            holder.audioCallText.setTextColor(MainActivity.getLastMsgTextColor());
            holder.videoCallText.setTextColor(MainActivity.getLastMsgTextColor());
            holder.messageText.setTextColor(MainActivity.getLastMsgTextColor());
            holder.detailsText.setTextColor(MainActivity.getLastMsgTextColor());

            convertView.setTag(holder);
        }
        else {
            holder = (BuddyViewHolder) convertView.getTag();
        }

        // Listeners below are replaced on every bind, so a recycled child view acts on the contact
        // of the group it now shows, not the one it was built for.
        final ChatHelper.Contact contact = buddies.get(groupPosition);

        // set listeners
        holder.audioCallLayout.setOnClickListener(v -> {
            CallHelper.makeCall(contact.mobileNo, false);
        });

        holder.videoCallLayout.setOnClickListener(v -> {
            CallHelper.makeCall(contact.mobileNo, true);
        });

        holder.messageLayout.setOnClickListener(v -> {
            MainActivity.getInstance().openChat(contact.mobileNo);
        });

        holder.detailsLayout.setOnClickListener(v -> {
            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.BuddyProfile, contact);
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Fixed at one, which getChild and getChildView rely on.
        return 1;
    }

    @Override
    public int getGroupCount() {
        return this.buddies.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        BuddyViewHolder holder;

        // Call and message holders and the presence text are hidden only at inflation; the bind
        // step below never shows them again, so recycled views keep them hidden.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.contact_item_row, parent, false);

            holder = new BuddyViewHolder();

            holder.callHolder = (RelativeLayout) convertView.findViewById(R.id.ctrRlCallHolder);
            holder.msgHolder = (RelativeLayout) convertView.findViewById(R.id.ctrRlMsgHolder);
            holder.photo = (ImageView) convertView.findViewById(R.id.cntirIvPhoto);
            holder.charIcon = (TextView) convertView.findViewById(R.id.cntirTvChar);
            holder.displayName = (TextView) convertView.findViewById(R.id.cntirTvDisplayName);
            holder.presence = (TextView) convertView.findViewById(R.id.cntirTvPresence);
            holder.presenceView = convertView.findViewById(R.id.cntirVBuddyPresence);
            holder.blockedIcon = (ImageView) convertView.findViewById(R.id.cntirIvBlocked);
            holder.customMsg = (TextView) convertView.findViewById(R.id.cntirTvCustomMsg);
            holder.typeText = (TextView) convertView.findViewById(R.id.cntirTvType);

            // enable clipping the photo and the char icon to their background drawable
            // (oval, circle, rounded rectangle etc)
            holder.photo.setClipToOutline(true);
            holder.charIcon.setClipToOutline(true);

            convertView.setTag(holder);

            holder.callHolder.setVisibility(View.GONE);
            holder.msgHolder.setVisibility(View.GONE);

            holder.displayName.setSingleLine();
            holder.presence.setSingleLine();
            holder.customMsg.setSingleLine();

            // set fixed single lines
            holder.typeText.setSingleLine();

            holder.presence.setVisibility(View.GONE);
        }
        else {
            holder = (BuddyViewHolder) convertView.getTag();
        }

        final ChatHelper.Contact contact = this.getGroup(groupPosition);

        // The display name is parsed as HTML, so markup in it is rendered and an entity such as
        // &amp; shows as &.
        holder.displayName.setText(Html.fromHtml(contact.displayName));
        holder.displayName.setTextColor(MainActivity.getDisplayNameColor());
        holder.customMsg.setText(contact.mobileNo);

        holder.blockedIcon.setVisibility(contact.isBlocked ? View.VISIBLE : View.GONE);

        // Contacts whose icon is the platform share icon show that icon tinted with the tab color
        // and hide the initials and number; every other contact hands the photo and initials views
        // to the image helper with its row's request.
        if (contact.iconResId == android.R.drawable.ic_menu_share) {

            holder.photo.setImageResource(android.R.drawable.ic_menu_share);
            holder.photo.setColorFilter(MainActivity.getTabColor(false));
            holder.photo.setVisibility(View.VISIBLE);
            holder.charIcon.setVisibility(View.GONE);
            holder.customMsg.setVisibility(View.GONE);
            holder.photo.setBackground(null);
        } else {

            // Clears any tint left by the share branch when this view was last bound to such a
            // contact.
            holder.photo.clearColorFilter();
            MainActivity.helper.display(holder.photo, holder.charIcon, getRowItem(groupPosition));
            holder.customMsg.setVisibility(View.VISIBLE);
        }

        // Profile contacts show no type text and hide the number even though the branch above just
        // showed it; external contacts show the globe; others show the lower-case type in gray.
        // Each branch resets the compound drawable so a recycled view does not keep the previous
        // contact's icon.
        if (contact.hasProfile()) {

            holder.typeText.setText("");
            holder.typeText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            holder.customMsg.setVisibility(View.GONE);
        }
        else if (contact.isExternal) {

            holder.typeText.setText("");
            holder.typeText.setCompoundDrawablesRelativeWithIntrinsicBounds(globeDrawable, null, null, null);
        }
        else {
            holder.typeText.setText(contact.typeLower);
            holder.typeText.setTextColor(Color.GRAY);
            holder.typeText.setBackground(null);
            holder.typeText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }

        // The presence dot appears only for contacts that have no profile and are not device
        // contacts.
        if (contact.hasProfile() || contact.isDeviceContact()) {
            holder.presenceView.setVisibility(View.GONE);
        } else {
            holder.presenceView.setVisibility(View.VISIBLE);
            AppUtils.setPresenceDot(true, contact.isOnline(), holder.presenceView, contact.presence);
        }

        // Tapping the initials and tapping the photo both lead to openBuddy.
        holder.charIcon.setOnClickListener((view) -> {
            onCharClick(contact, view);
        });

        holder.photo.setOnClickListener((view) -> {
            onPhotoClick(contact, view);
        });

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are just positions, which shift after every applyFilter call.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Rebuilds the shown list from scratch: hidden contacts are skipped, every other contact is
     * normalized in place, and when onlyValidChar is set only contacts passing
     * matches(filterByChar, true) are kept. Returns the number shown, 0 for an empty list.
     */
    public int applyFilter(final List<ChatHelper.Contact> list, final boolean onlyValidChar, final String filterByChar) {

        this.buddies.clear();
        this.rows.clear();

        for (int i = 0; i < list.size(); i++) {

            ChatHelper.Contact contact = list.get(i);
            if (!contact.isHidden) {

                contact.normalize();

                if (onlyValidChar) {
                    if (!contact.matches(filterByChar, true)) {
                        continue;
                    }
                }

                // buddies.size() is read before the add, so the row id equals the contact's new
                // index; a third kept contact gets id 2 even if it sat at index 5 of the input.
                this.addRow(buddies.size(), contact);
                this.buddies.add(contact);
            }
        }

        this.notifyDataSetChanged();
        return this.buddies.size();
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    /**
     * Shared by group and child rows; each kind of row fills only its own fields and leaves the
     * rest null.
     */
    private static class BuddyViewHolder {

        private RelativeLayout callHolder, msgHolder;
        private ImageView photo, blockedIcon;
        private TextView charIcon, displayName, presence, customMsg, typeText;
        private View presenceView, childDivider;

        private LinearLayout audioCallLayout, videoCallLayout, messageLayout, detailsLayout;
        private TextView audioCallText, videoCallText, messageText, detailsText;
    }
}
