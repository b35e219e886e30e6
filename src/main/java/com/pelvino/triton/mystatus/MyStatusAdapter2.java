/*
 * Backs a ListView of the user's own status posts, with row selection and per-row actions.
 * setItems rebuilds two index-aligned lists, the items and one image request per item, and queues
 * thumbnails for media that lack a readable one. getView binds a recycled row through
 * MyStatusViewHolder, showing counts, a failed-upload state and the selection highlight. It gives
 * each tappable view a MyStatusClickListener tied to that position. The listener opens the viewer
 * screen, retries a failed upload, or forwards the status to the contacts picker; the selection
 * lives in a SparseBooleanArray keyed by position.
 */
package com.pelvino.triton.mystatus;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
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
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.MessageHelper;
import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.MocaSettings;

import java.util.ArrayList;
import java.util.List;

public class MyStatusAdapter2 extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * items and avatars keep the same length and order. getView reads avatars.get(position) for
     * media rows, so the two lists must change together.
     */
    private List<ChatHelper.MyStatusItem> items = new ArrayList<>();
    private List<ImageLoader.ImageRequest> avatars = new ArrayList<>();
    /**
     * Only selected positions are stored, as true; deselected ones are removed, and get returns
     * false for absent keys.
     */
    private SparseBooleanArray selectedPositions = new SparseBooleanArray();
    private final float iconSize;
    private Context context;

    MyStatusAdapter2(Context context) {

        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        iconSize = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
    }

    private void setItemSelected(int position, boolean selected) {

        if (selected) {
            selectedPositions.put(position, true);
        } else {
            selectedPositions.delete(position);
        }

        // Each change redraws the list so that rows pick up the new background and indicator.
        notifyDataSetChanged();
    }

    @Override
    public ChatHelper.MyStatusItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the live array. clearSelection swaps in a new one, so a reference taken earlier
     * keeps the old selection.
     */
    public SparseBooleanArray getSelection() {
        return selectedPositions;
    }

    public void clearSelection() {
        selectedPositions = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void setItems(List<ChatHelper.MyStatusItem> data) {

        items.clear();
        avatars.clear();

        // Empty input still notifies, so the list drops its old rows.
        if (data.size() == 0) {
            notifyDataSetChanged();

            return;
        }

        // The caller's list goes to MyStatusHelper.sortItems before the loop, so index i below
        // follows that order. This keeps each avatar request aligned with its item.
        MyStatusHelper.sortItems(data);

        for (int i=0;i<data.size();i++) {

            ChatHelper.MyStatusItem item = data.get(i);

            // The request is keyed on the poster's number plus "_" and on the index i, with
            // profile_icon as the placeholder.
            ImageLoader.ImageRequest request = new ImageLoader.ImageRequest(item.mobileNo + "_", i, R.drawable.profile_icon);
            request.setSizeFloat(iconSize, iconSize);

            switch (item.statusType) {

                case Text:
                    request.setSource(null, null);
                    break;

                case Image:
                case Video:

                    String source = TextUtils.isEmpty(item.fullPath) ? item.title : item.fullPath;

                    // For media without a readable thumbnail, a thumbnail job is queued from
                    // fullPath, or from title when fullPath is empty. The returned path is written
                    // back onto the item itself.
                    if (!FileUtils2.isReadableFile(item.thumbPath)) {
                        item.thumbPath = FileUtils2.queueStatusThumbnail(item.id, source);
                    }

                    request.setSource(item.getDisplayPath(true), null);

                    break;
            }

            avatars.add(request);
            items.add(item);
        }

        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        // Absent positions read as false, so the first toggle selects a row and the second removes
        // its entry.
        setItemSelected(position, !selectedPositions.get(position));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the item's hashCode, so it is only as stable as that hashCode.
        return items.get(position).hashCode();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        MyStatusViewHolder holder;

        if (view == null) {

            view = inflater.inflate(R.layout.mystatus_listview_row, parent, false);
            holder = new MyStatusViewHolder(view);
            view.setTag(holder);
        }
        else {
            holder = (MyStatusViewHolder) view.getTag();
        }

        final ChatHelper.MyStatusItem item = getItem(position);
        // Stored so that the delayed retry callback can tell whether this recycled row still shows
        // the same item.
        holder.boundItem = item;

        holder.circularView.setPortionsCount(0);
        holder.circularView.setPortionsColor(0);

        // New listeners are made on every bind, so each one carries the current position and
        // holder of a recycled row.
        holder.likeCountContainer.setOnClickListener(new MyStatusClickListener(position, holder));
        holder.dislikeCountContainer.setOnClickListener(new MyStatusClickListener(position, holder));
        holder.forwardIcon.setOnClickListener(new MyStatusClickListener(position, holder));
        holder.uploadFailedIcon.setOnClickListener(new MyStatusClickListener(position, holder));
        holder.viewerCountContainer.setOnClickListener(new MyStatusClickListener(position, holder));

        holder.viewerCountText.setText("" + item.getViewCount());
        holder.likeCountText.setText("" + item.getReactions().size());
        holder.dislikeCountText.setText("" + item.getReplies().size());

        // Both Failed and CouldNotSend count as failed. In that case the failed container replaces
        // the viewer count and forward icon, and the date turns red.
        boolean failed = item.status == ChatHelper.MessageStatus.Failed || item.status == ChatHelper.MessageStatus.CouldNotSend;

        holder.uploadFailedContainer.setVisibility(failed ? View.VISIBLE : View.GONE);
        holder.viewerCountContainer.setVisibility(failed ? View.GONE : View.VISIBLE);
        holder.forwardIcon.setVisibility(failed ? View.GONE : View.VISIBLE);

        holder.dateText.setTextColor(failed ? Color.RED : Color.GRAY);

        switch (item.statusType) {

            case Text:
                MyStatusHelper.setStatusText(item.title, null, holder.statusText, true);
                break;

            case Image:
            case Video:

                MainActivity.helper.display(holder.statusImage, holder.statusText, avatars.get(position));
                break;
        }

        if (!failed && item.status != ChatHelper.MessageStatus.CouldNotSend) {
            // With no timestamp, the raw status name is shown instead of a formatted time.
            holder.dateText.setText(item.time == 0L ? "" + item.status : MyStatusHelper.formatTimestamp(item.time));
        }
        else {
            holder.dateText.setText("Couldn't send");
        }

        /* change background color of the selected items in list view  */
        if (selectedPositions.get(position)) {

            holder.selectionIndicator.setVisibility(View.VISIBLE);
            // Both branches set the background, because a recycled row may still carry the
            // previous row's color and indicator.
            holder.rootContainer.setBackgroundColor(MainActivity.getThemeColorPrimary());
        }
        else {

            holder.selectionIndicator.setVisibility(View.INVISIBLE);
            holder.rootContainer.setBackgroundColor(MainActivity.getThemeColorAccent());
        }

        return view;
    }

    private class MyStatusClickListener implements View.OnClickListener {

        private final int position;
        private final MyStatusViewHolder holder;

        private MyStatusClickListener(int position, MyStatusViewHolder holder) {

            this.position = position;
            this.holder = holder;
        }

        /**
         * Puts the row back in its failed look after a retry: hides the spinner and shows the
         * status name in red.
         */
        private void showFailure(ChatHelper.MyStatusItem item) {

            holder.retryProgress.setVisibility(View.GONE);
            holder.uploadFailedIcon.setVisibility(View.VISIBLE);
            holder.dateText.setText("" + item.status);
            holder.dateText.setTextColor(Color.RED);
        }

        @Override
        public void onClick(View view) {

            // The item is read by the position captured at bind time, so this assumes the list has
            // not changed since that bind.
            final ChatHelper.MyStatusItem item = getItem(position);

            if (item == null) {
                return;
            }

            int id = view.getId();

            if (id == R.id.mlrLlViewerCountContainer) {

                    MainActivity.getInstance().showScreen(
                            ChatHelper.ScreenType.MyStatusPlayer,
                            MessageHelper.toMap(
                                    "statusId", item.id,
                                    "username", item.mobileNo,
                                    "isFromViewer", "true"));

            } else if (id == R.id.mlrIvUploadFailed) {

                    // The sending look is applied only while the spinner is hidden; sendStatus
                    // below still runs on every tap.
                    if (holder.retryProgress.getVisibility() == View.GONE) {

                        holder.retryProgress.setVisibility(View.VISIBLE);
                        holder.uploadFailedIcon.setVisibility(View.GONE);
                        holder.dateText.setText("Sending..");
                        holder.dateText.setTextColor(Color.GRAY);
                    }

                    // Created on the click's thread, so the delayed check runs on the UI thread's
                    // looper.
                    final Handler handler = new Handler();
                    // Posted before the send. After 2000 ms it restores the failed look only if
                    // the row still shows this item and is still in its failed state.
                    handler.postDelayed(() -> {
                        if (holder.boundItem == item && holder.uploadFailedContainer.getVisibility() == View.VISIBLE) {
                            showFailure(item);
                        }
                    }, 2000);

                    // On success the failed container is hidden, which makes the delayed check
                    // skip showFailure. On any other code the row keeps its sending look until
                    // that check restores the failed one.
                    if (MyStatusHelper.sendStatus(true, item) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {

                        holder.uploadFailedContainer.setVisibility(View.GONE);
                        holder.viewerCountContainer.setVisibility(View.VISIBLE);
                        holder.forwardIcon.setVisibility(View.VISIBLE);
                        holder.dateText.setText(item.time == 0L ? "" + item.status : MyStatusHelper.formatTimestamp(item.time));

                        // pendingCount drops by one for each retry that sendStatus reports as OK.
                        MyStatusHelper.pendingCount--;
                    }

            } else if (id == R.id.mlrIvForward) {

                    // Forwarding wraps the status in a single ChatMessage and hands that
                    // one-element list to the contacts picker screen.
                    List<ChatHelper.ChatMessage> children = new ArrayList<>();
                    ChatHelper.ChatMessage child = new ChatHelper.ChatMessage();

                    switch (item.statusType) {

                        case Text:

                            child.type = ChatHelper.MessageType.Msg;
                            // For a text status, the "msg" value is pulled out of item.text and
                            // then passed through decodeBase64.
                            child.text = AppUtils.decodeBase64(MyStatusHelper.extractTag(item.title, "msg"));
                            break;

                        case Image:
                        case Video:

                            // Image statuses forward as FtImage and videos as FtVideo, attaching
                            // fullPath rather than the thumbnail.
                            child.type = item.statusType == MocaSettings.MOCA_MYSTATUS_TYPE.Image ? ChatHelper.MessageType.FtImage : ChatHelper.MessageType.FtVideo;
                            child.attachment = new ChatHelper.FileInfo(true, item.fullPath);
                            break;
                    }

                    child.time = System.currentTimeMillis();
                    children.add(child);

                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ContactsPicker, children);
            }
        }
    }

    private class MyStatusViewHolder {

        LinearLayout rootContainer, viewerCountContainer, uploadFailedContainer, dislikeCountContainer, likeCountContainer;
        MyStatusCircularView circularView;
        TextView nameText, dateText, viewerCountText, viewTitleText, dislikeCountText, likeCountText;
        ImageView statusImage, viewerIcon, forwardIcon, uploadFailedIcon, selectionIndicator;
        ProgressBar retryProgress;
        TextView statusText;
        /**
         * The item last bound to this row, compared by reference in the retry callback.
         */
        ChatHelper.MyStatusItem boundItem;

        private MyStatusViewHolder(View view) {

            rootContainer = view.findViewById(R.id.mlrLlRootContainer);
            RelativeLayout imageContainer = view.findViewById(R.id.mlrRlImageContainer);
            viewerCountContainer = view.findViewById(R.id.mlrLlViewerCountContainer);
            uploadFailedContainer = view.findViewById(R.id.mlrLlUploadFailedContainer);
            LinearLayout myStatusInfoContainer = view.findViewById(R.id.mlrLlMyStatusInfo);
            circularView = view.findViewById(R.id.mlrMyStatusCircularView);
            statusImage = view.findViewById(R.id.mlrIvStatusImage);
            statusText = view.findViewById(R.id.mlrTvStatusText);
            nameText = view.findViewById(R.id.mlrTvName);
            dateText = view.findViewById(R.id.mlrTvDate);
            viewerIcon = view.findViewById(R.id.mlrIvViewerIcon);
            viewerCountText = view.findViewById(R.id.mlrTvViewerCount);
            viewTitleText = view.findViewById(R.id.mlrTvViewTitle);
            forwardIcon = view.findViewById(R.id.mlrIvForward);
            uploadFailedIcon = view.findViewById(R.id.mlrIvUploadFailed);
            selectionIndicator = view.findViewById(R.id.mlrIvSelectionIndicator);
            retryProgress = view.findViewById(R.id.mlrPbRetry);

            likeCountContainer = view.findViewById(R.id.mlrLlLikeCountContainer);
            dislikeCountContainer = view.findViewById(R.id.mlrLlDislikeCountContainer);
            dislikeCountText = view.findViewById(R.id.mlrTvDislikeCount);
            likeCountText = view.findViewById(R.id.mlrTvLikeCount);

            // These views start hidden; getView sets the selection indicator to VISIBLE or
            // INVISIBLE on every bind.
            viewTitleText.setVisibility(View.GONE);
            nameText.setVisibility(View.GONE);
            selectionIndicator.setVisibility(View.GONE);

            selectionIndicator.setClipToOutline(true);
            statusImage.setVisibility(View.GONE);

            statusImage.setClipToOutline(true);
            statusText.setVisibility(View.GONE);

            viewerCountContainer.setVisibility(View.VISIBLE);
            forwardIcon.setVisibility(View.VISIBLE);

            applyTheme();
        }

        private void applyTheme() {

            // Icons use black on the white theme, the last-message text color on the dark theme,
            // and the tab color otherwise.
            int color = ThemeManager.isWhite() ? Color.BLACK : (ThemeManager.isDark() ? MainActivity.getLastMsgTextColor() : MainActivity.getTabColor(false));

            // The indicator's background must be a GradientDrawable, or this cast throws.
            GradientDrawable indicator = (GradientDrawable) (selectionIndicator.getBackground());
            indicator.setColor(color);
            selectionIndicator.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_ATOP);

            forwardIcon.setColorFilter(color);

            viewerIcon.setColorFilter(color);
            viewerCountText.setTextColor(color);
            viewTitleText.setTextColor(color);
            uploadFailedIcon.setColorFilter(color);

            retryProgress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
            retryProgress.setProgressTintList(ColorStateList.valueOf(color));
        }
    }
}
