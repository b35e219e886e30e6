/*
 * Backs the status list: setStatuses drops null, item-less and hidden chains and regroups the rest
 * into unviewed, viewed and muted sections, in that order. It gives each group its section title
 * through MyStatusHelper. It also builds one image request per row into statusItems at the same
 * index as the chain in statuses, so the two lists must stay aligned. getView binds a row from
 * both lists: the optional section header, one coloured portion per item, the name, the date and a
 * preview of the latest item. openStatusPlayer hands the selected chain, plus the unviewed chains
 * after it, to the status player screen.
 */
package com.pelvino.triton.mystatus;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class MyStatusAdapter extends BaseAdapter {

    /**
     * Display order built by setStatuses; row positions from the list view index straight into
     * this list.
     */
    private final List<ChatHelper.ReplyChain> statuses          = new ArrayList<>();
    /**
     * Parallel to statuses: entry i is the thumbnail request for row i, or null when that chain
     * has no latest item.
     */
    private final List<ImageLoader.ImageRequest> statusItems    = new ArrayList<>();
    /**
     * Icon edge in pixels, since getDimension converts the dimension resource to pixels.
     */
    private final float iconSize;

    /**
     * Static, so every adapter shares it and each new instance overwrites it with the current
     * theme colour.
     */
    private static int lastMsgColor;
    /**
     * Colour for unviewed portions of the ring; black on the white theme, otherwise the app's
     * secondary colour.
     */
    private final int backgroundColor = ThemeManager.isWhite() ? Color.BLACK : MainActivity.getSecondaryColor();

    private final LayoutInflater inflater;

    MyStatusAdapter(Context context) {

        inflater            = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        iconSize            = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);

        lastMsgColor = AppUtils.getThemeColor(R.color.colorFontLastMsg);
    }
    /**
     * Returns the play queue for a tapped chain. It rebuilds the unviewed, visible, unmuted chains
     * in display order, finds the first one whose mobileNo matches the selection ignoring case,
     * and keeps that chain and every one after it. For example, with unviewed A, B, C, tapping B
     * gives [B, C]; tapping a viewed chain D gives just [D]. selectedChain.mobileNo must be
     * non-null.
     */
    private ArrayList<ChatHelper.ReplyChain> findSenderStatuses(ChatHelper.ReplyChain selectedChain){
        boolean alreadyFound = false;
        ArrayList<ChatHelper.ReplyChain> myStatusSavedList = new ArrayList<>();
        ArrayList<ChatHelper.ReplyChain> viewedStatuses = new ArrayList<>();
        for (int i = 0; i < statuses.size(); i++) {
            ChatHelper.ReplyChain replyChain = statuses.get(i);
            // Same filter setStatuses uses for its recent group, so on the already-filtered
            // statuses this picks out the Recent Updates section.
            if (replyChain != null && replyChain.items != null &&!replyChain.hidden && !replyChain.muted && !replyChain.allViewed()) {
                myStatusSavedList.add(replyChain);
            }
        }
        if (myStatusSavedList.size() > 0) {
            for (int i = 0; i < myStatusSavedList.size(); i++) {
                ChatHelper.ReplyChain savedReplyChain = myStatusSavedList.get(i);
                // Matching is by number, not identity, so the first unviewed chain with the same
                // number starts the queue.
                if (!alreadyFound && selectedChain.mobileNo.equalsIgnoreCase(savedReplyChain.mobileNo)) {
                    alreadyFound = true;
                }
                if (alreadyFound) {
                    // take the selected chain and every unviewed chain after it
                    viewedStatuses.add(savedReplyChain);
                }
            }
        }
        if (!alreadyFound) {
            // the selected chain isn't among the unviewed ones, play it alone
            viewedStatuses.add(selectedChain);
        }
        return viewedStatuses;
    }

    @Override
    public ChatHelper.ReplyChain getItem(int i) {
        return statuses.get(i);
    }
    /**
     * position must be a valid index into statuses; the queue comes from findSenderStatuses.
     */
    public void openStatusPlayer(int position){
        ChatHelper.ReplyChain selectedChain = statuses.get(position);
        ArrayList<ChatHelper.ReplyChain> viewedStatuses = findSenderStatuses(selectedChain);
        MainActivity.getInstance().showScreen(ChatHelper.ScreenType.MyStatusPlayer, viewedStatuses);
    }
    public void toggleMute(int position){
        ChatHelper.ReplyChain replyChain = statuses.get(position);
        // The label names the action the menu should offer, so a muted chain gets "Unmute"; no
        // anchor view is passed.
        String muteStr = "Mute";
        if(replyChain.muted){
            muteStr = "Unmute";
        }
        MyStatusHelper.showStatusMenu(null, statuses.get(position), muteStr);
    }

    /**
     * Rebuilds both lists from scratch, so an earlier call's rows never linger; statuses must not
     * be null.
     */
    public void setStatuses(List<ChatHelper.ReplyChain> statuses) {

        this.statuses.clear();
        this.statusItems.clear();

        // An empty input still notifies, so the list visibly empties instead of keeping stale
        // rows.
        if(statuses.size() == 0){
            notifyDataSetChanged();
            return;
        }

        List<ChatHelper.ReplyChain> recentUpdates = new ArrayList<>();
        List<ChatHelper.ReplyChain> viewedUpdates = new ArrayList<>();
        List<ChatHelper.ReplyChain> mutedUpdates = new ArrayList<>();

        // first separate these items based on viewed recent & muted
        for(int i=0; i<statuses.size(); i++){
            ChatHelper.ReplyChain status = statuses.get(i);
            // Chains without an items list are dropped here, which lets getView read item.items
            // without a null check.
            if(status == null || status.items == null)
                continue;

            if(status.hidden) {
                continue;
            }
            // Muted is tested before viewed, so a muted chain always lands in the muted group
            // whatever its viewed state.
            if(status.muted){
                mutedUpdates.add(status);
                continue;
            }
            if(status.allViewed()){
                viewedUpdates.add(status);
            } else {
                recentUpdates.add(status);
            }
        }
        // show recent update label if recent updates are present
        if(recentUpdates.size() != 0){
            MyStatusHelper.setSectionTitle(recentUpdates, "Recent Updates");
            this.statuses.addAll(recentUpdates);
        }

        // show viewed update label if viewed updates are present
        if(viewedUpdates.size() != 0){
            MyStatusHelper.setSectionTitle(viewedUpdates, "Viewed Updates");
            this.statuses.addAll(viewedUpdates);
        }

        // show muted contacts label if muted updates are present
        if(mutedUpdates.size() != 0){
            MyStatusHelper.setSectionTitle(mutedUpdates, "Muted Updates");
            this.statuses.addAll(mutedUpdates);
        }

        // Runs over the combined list, so index i is the final row position and is stored in the
        // request.
        for(int i=0; i<this.statuses.size(); i++){

            ChatHelper.ReplyChain status = this.statuses.get(i);

            ChatHelper.MyStatusItem item = status.getLatestItem();
            // A chain without a latest item gets a null request, so later requests keep their row index.
            if(item == null) {
                statusItems.add(null);
                continue;
            }

            // Every request starts with the profile icon as its placeholder and the fixed icon
            // size.
            ImageLoader.ImageRequest iconRequest = new ImageLoader.ImageRequest(item.id+"_", i, R.drawable.profile_icon);
            iconRequest.setSizeFloat(iconSize, iconSize);

            switch (item.statusType){
                case Image:
                case Video: {

                    // When the stored thumbnail isn't readable, the item's thumbPath is replaced
                    // with one derived from its full path and display name before the display path
                    // is read.
                    if(!FileUtils2.isReadableFile(item.thumbPath)){
                        item.thumbPath = FileUtils2.getThumbnailPath(item.fullPath, item.displayName);
                    }
                    iconRequest.setSource(item.getDisplayPath(true), null);
                    break;
                }
                case Text:{

                    // Text statuses get no image source; getView renders their title instead and
                    // never uses this request.
                    iconRequest.setSource(null, null);
                    break;
                }
            }

            statusItems.add(iconRequest);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return statuses.size();
    }

    @Override
    public long getItemId(int i) {
        // Ids come from the chain's hashCode, not its position.
        return statuses.get(i).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        ViewHolder vh;
        // Only fresh rows get the default hidden parts and theme tints; recycled rows keep what an
        // earlier bind left, which is why getView resets the header and preview below.
        if(convertView == null) {

            convertView = inflater.inflate(R.layout.mystatus_listview_row, viewGroup, false);
            vh = new ViewHolder();

            vh.container                = convertView.findViewById(R.id.mlrRlViewContainer);
            LinearLayout rootContainer  = convertView.findViewById(R.id.mlrLlRootContainer);
            RelativeLayout ivContainer  = convertView.findViewById(R.id.mlrRlImageContainer);
            vh.viewerCountContainer     = convertView.findViewById(R.id.mlrLlViewerCountContainer);
            vh.uploadFailedContainer    = convertView.findViewById(R.id.mlrLlUploadFailedContainer);
            LinearLayout infoContainer  = convertView.findViewById(R.id.mlrLlMyStatusInfo);
            vh.portionsView             = convertView.findViewById(R.id.mlrMyStatusCircularView);
            vh.statusImage              = convertView.findViewById(R.id.mlrIvStatusImage);
            vh.statusText               = convertView.findViewById(R.id.mlrTvStatusText);
            vh.nameText                 = convertView.findViewById(R.id.mlrTvName);
            vh.dateText                 = convertView.findViewById(R.id.mlrTvDate);
            vh.viewerIcon               = convertView.findViewById(R.id.mlrIvViewerIcon);
            vh.viewerCountText          = convertView.findViewById(R.id.mlrTvViewerCount);
            vh.viewTitleText            = convertView.findViewById(R.id.mlrTvViewTitle);
            vh.forwardIcon              = convertView.findViewById(R.id.mlrIvForward);
            ImageView uploadFailedIcon  = convertView.findViewById(R.id.mlrIvUploadFailed);
            ProgressBar pbRetry           = convertView.findViewById(R.id.mlrPbRetry);

            // The viewer count, forward and upload-failed parts are hidden here and never shown
            // again by getView.
            vh.viewTitleText.setVisibility(View.GONE);
            vh.nameText.setVisibility(View.VISIBLE);

            vh.statusImage.setVisibility(View.GONE);
            vh.statusImage.setClipToOutline(true);
            vh.statusText.setVisibility(View.GONE);
            vh.viewerCountContainer.setVisibility(View.GONE);
            vh.forwardIcon.setVisibility(View.GONE);
            vh.uploadFailedContainer.setVisibility(View.GONE);
            int primaryTextColor = AppUtils.getThemeColor(R.color.colorPrimaryDark);
            vh.viewTitleText.setTextColor(primaryTextColor);
            vh.forwardIcon.setColorFilter(primaryTextColor);
            vh.viewerIcon.setColorFilter(primaryTextColor);
            vh.viewerCountText.setTextColor(primaryTextColor);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        final ChatHelper.ReplyChain item = getItem(position);
        // Only chains given a sectionTitle show the header; the else branch is needed because a
        // recycled row may still show a previous header.
        if (!TextUtils.isEmpty(item.sectionTitle)) {
            vh.viewTitleText.setVisibility(View.VISIBLE);
            vh.viewTitleText.setText(item.sectionTitle);
            if (ThemeManager.isDark()) {
                vh.viewTitleText.setBackgroundColor(MainActivity.getThemeColorAccent());
            } else {
                vh.viewTitleText.setBackgroundColor(MainActivity.getThemeColorPrimary());
            }
            vh.viewTitleText.setTextColor(MainActivity.getDisplayNameColor());
        } else {
            vh.viewTitleText.setVisibility(View.GONE);
        }
        // One portion per item: viewed items are light grey, the rest use backgroundColor. For
        // example, three items with only the first viewed give grey, then two backgroundColor
        // segments.
        vh.portionsView.setPortionsCount(item.items.size());
        for (int i = 0; i<item.items.size(); i++) {
            ChatHelper.MyStatusItem status = item.items.get(i);
            int portionsColor = status.isViewed ? Color.LTGRAY : backgroundColor;
            vh.portionsView.setPortionColor(i, portionsColor);
        }
        vh.container.setVisibility (View.VISIBLE);
        vh.nameText.setText (item.name);
        // Both previews are hidden before binding so a recycled row doesn't show the last chain's
        // text or image.
        vh.statusText.setVisibility (View.GONE);
        vh.statusImage.setVisibility (View.GONE);
        vh.container.setBackgroundColor (MainActivity.getThemeColorAccent());
        // Muted chains are dimmed to 30% opacity and their name uses the last-message colour.
        vh.container.setAlpha (item.muted ? 0.3f : 1f);
        vh.nameText.setTextColor ((item.muted) ? lastMsgColor : MainActivity.getDisplayNameColor());
        vh.dateText.setTextColor (lastMsgColor);
        if (item.items.size() != 0) {
            // The latest item drives the date and the preview.
            final ChatHelper.MyStatusItem status = item.getLatestItem();
            vh.dateText.setText (MyStatusHelper.formatTimestamp(status.time));
            switch (status.statusType) {
                case Text: {
                    MyStatusHelper.setStatusText(status.title, null, vh.statusText, true);
                    break;
                }
                case Image:
                case Video:
                    // statusItems.get(position) relies on the index alignment set up in
                    // setStatuses.
                    MainActivity.helper.display(vh.statusImage, vh.statusText, statusItems.get(position));
                    break;
            }

        } else {
            // A chain with an empty items list shows "-" as its date and no preview.
            vh.dateText.setText ("-");
        }

        return convertView;
    }

    /**
     * Cached view lookups stored in each row's tag, so findViewById runs only when a row is
     * inflated.
     */
    private static class ViewHolder {

        RelativeLayout container;
        MyStatusCircularView portionsView;
        ImageView statusImage;
        TextView statusText;
        TextView nameText;
        TextView dateText;
        TextView viewerCountText;
        TextView viewTitleText;
        ImageView viewerIcon;
        ImageView forwardIcon;
        LinearLayout uploadFailedContainer;
        LinearLayout viewerCountContainer;
    }
}
