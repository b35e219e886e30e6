/*
 * Shows the media items waiting in the file-transfer list as swipeable pages, with a thumbnail
 * strip, a caption field and crop, scribble, delete and attach buttons, and sends them when the
 * user taps send. The items list is shared by the page adapter, the thumbnail adapter and the
 * button handlers, and currentIndex ties them to the page being shown. initViews reads
 * requestCode, whom, isPicker and isMyStatusSelected, so parseArguments must run before the view
 * is created. sendAll checks each file, then sends it by one of four routes (status upload,
 * multi-recipient picker, blast message or a single chat) and clears the list.
 */
package com.pelvino.triton;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelvino.triton.ChatHelper.UserSettings;
import com.pelvino.triton.ChatHelper.Contact;
import com.pelvino.triton.ChatHelper.FileItem;
import com.pelvino.triton.ChatHelper.MessageType;
import com.pelvino.triton.ChatHelper.MyStatusItem;
import com.pelvino.triton.ChatHelper.ScreenType;
import com.pelvino.triton.ChatHelper.StatusItem;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.CustomViewPager;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.MessageHelper;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.drawing.ScribbleStore;
import com.pelvino.triton.mystatus.MyStatusHelper;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static com.pelvino.triton.ChatHelper.MessageType.FtImage;
import static com.pelvino.triton.ChatHelper.MessageType.FtVideo;

/**
 * Acts as its own page-change and click listener, so every button and the pager report back to the
 * handlers below.
 */
public class ImagePreviewFragment2 extends BaseChatFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Set in onAttach through setInstance and read by getInstance and isPreviewAvailable, so it
     * holds the most recently attached fragment and stays null until one attaches.
     */
    private static ImagePreviewFragment2 instance = null;

    public CustomViewPager viewPager;
    private RecyclerView previewRecycler;
    private PreviewAdapter previewAdapter;
    private PreviewPagerAdapter pagerAdapter;
    /**
     * Index into items of the page shown. onPageSelected keeps it in step with the pager, the
     * thumbnail strip uses it to highlight a cover, and the delete handler pulls it back when the
     * last item is removed.
     */
    private int currentIndex = 0;
    /**
     * Replaced in onCreateView by the list from getFileTransfers, and both adapters read their
     * counts and items from this field.
     */
    private List<ChatHelper.StatusItem> items = new ArrayList<>();
    /**
     * Starts true but parseArguments recomputes it from requestCode, so it is true only for the
     * two status request codes once arguments are parsed.
     */
    private boolean isStatusRequest = true;
    /**
     * Stays -1 until parseArguments sets it. The value 0 together with isPicker selects the picker
     * route in sendAll and the special caption rule in isCaptionEnabled.
     */
    private int requestCode = -1;
    private boolean isPicker = false;
    private boolean isMyStatusSelected = false;

    private EditText captionEdit;
    private ImageView sendButton;
    private ImageView backButton;
    private ImageView attachButton;
    private ImageView profileImage;
    private TextView profileCharView;
    private ImageView undoButton;
    private ImageView deleteButton;
    private ImageView cropButton;
    private ImageView emojisButton;
    private ImageView scribbleTextButton;
    private ImageView scribbleButton;
    private TextView fileInfoView;
    /**
     * Holds either a single chat key, the literal "blastmsg", or in picker mode a comma-separated
     * list of entries whose first character is 'c' for a contact and anything else for a group.
     */
    private String whom;
    /**
     * Comma-separated keys. When this is not empty, sendAll opens a chat list for these keys
     * instead of a single chat.
     */
    private String blastContacts;
    /**
     * Passed to queueMedia. It starts true and the picker route sets it to false once it has
     * queued recipient copies.
     */
    private boolean sendOriginal = true;

    private ChatUiHelper mediaEditor = null;

    /**
     * Captures the adapter position when a thumbnail is bound, and on click removes that item and
     * rebuilds the strip.
     */
    private class DeleteClickListener implements View.OnClickListener {
        private final int position;

        private DeleteClickListener(int position, PreviewAdapter.PreviewHolder holder) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.ipvpfIvDelete) {
                // After earlier removals a position captured at bind time can point past the end
                // of the list, so the listener returns instead of throwing
                // IndexOutOfBoundsException.
                if (items.size() == 0 || position >= items.size())
                    return;
                StatusItem item = items.get(position);
                // Removes the item by equality, so this drops the first element equal to the item
                // read at that position.
                items.remove(item);
                // Rebuilds the strip, which hides itself once fewer than two items remain.
                updateThumbnails();
            }
        }
    }

    /**
     * Draws the horizontal thumbnail strip. Its count comes from its own copy of the list, and
     * thumbRequests runs parallel to that copy, but onBindViewHolder reads items from the outer
     * list by position. setItems must therefore run after every change to items so that the count,
     * the requests and the items line up.
     */
    private class PreviewAdapter extends RecyclerView.Adapter<PreviewAdapter.PreviewHolder> {
        private final float thumbSize;
        private final List<ChatHelper.StatusItem> statusItems = new ArrayList<>();
        private final List<ImageLoader.ImageRequest> thumbRequests = new ArrayList<>();

        public PreviewAdapter(Context context) {
            Resources resources = context.getResources();
            // Reads the dimension in pixels and uses it for both the width and the height of every
            // thumbnail request.
            thumbSize = resources.getDimension(R.dimen.buddy_profile_icon_size);
        }

        /**
         * Saves the typed caption into the item being left before switching pages, because
         * updateControls rewrites the caption field from the newly selected item.
         * notifyDataSetChanged redraws the red frame on the new cover.
         */
        private void onItemClicked(PreviewHolder holder, View v) {
            StatusItem currentItem = getCurrentItem();
            currentItem.caption = captionEdit.getText().toString();
            viewPager.setCurrentItem(holder.getAdapterPosition(), false);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(final PreviewHolder holder, final int position) {
            //Highlight the selected cover
            int padding = 0;
            // The selected cover gets 5 px of padding over a red background, which shows as a red
            // frame. The else branch resets the padding to 0 and the background to transparent
            // because recycled holders keep these values from their previous position.
            if (currentIndex == position) {
                padding = 5;
                holder.slideImage.setPaddingRelative(padding, padding, padding, padding);
                holder.holderLayout.setBackgroundColor(Color.RED);
            } else {
                holder.slideImage.setPaddingRelative(padding, padding, padding, padding);
                holder.holderLayout.setBackgroundColor(Color.TRANSPARENT);
            }

            StatusItem item = items.get(position);
            holder.typeIcon.setVisibility(item.fileType == MessageType.FtVideo ? View.VISIBLE : View.GONE);

            // Uses the request built by setItems at the same index, so it relies on setItems
            // having run for the current list.
            MainActivity.helper.display(holder.slideImage, null, thumbRequests.get(position));
            holder.slideImage.setOnClickListener(v -> onItemClicked(holder, v));
            holder.slideImage.setOnLongClickListener(v -> {
                return false;
            });

            // A new listener is created on every bind, so it always holds the position the holder
            // is bound to now.
            holder.deleteIcon.setOnClickListener(new DeleteClickListener(position, holder));

        }

        @Override
        public PreviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_preview_list_item, parent, false);
            return new PreviewHolder(itemView);
        }

        /**
         * Rebuilds the copy and one image request per item, keyed by the item's index as a string.
         * For example, three items give requests "0", "1" and "2", each a thumbSize square taken
         * from the full file with the picker icon as placeholder. A null list leaves both lists
         * empty. Redrawing happens later, when updateThumbnails sets the adapter again.
         */
        public void setItems(List<StatusItem> items) {
            statusItems.clear();
            thumbRequests.clear();
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    statusItems.add(items.get(i));
                    ImageLoader.ImageRequest request = new ImageLoader.ImageRequest("" + i, i, -1);
                    request.setSizeFloat(thumbSize, thumbSize);
                    request.setSource(items.get(i).filePath, null);
                    request.setPreferThumbnail(false);
                    request.setPlaceholderId(R.drawable.filepicker_image_icon);
                    thumbRequests.add(request);
                }
            }
        }

        @Override
        public int getItemCount() {
            return statusItems.size();
        }

        public class PreviewHolder extends RecyclerView.ViewHolder {
            private final ImageView slideImage;
            private final RelativeLayout holderLayout;
            private final ImageView typeIcon;
            private final ImageView deleteIcon;

            /**
             * The delete icon starts hidden and the video badge is tinted white.
             */
            public PreviewHolder(View itemView) {
                super(itemView);
                holderLayout = (RelativeLayout) itemView.findViewById(R.id.ipliRlImageHolder);
                slideImage = (ImageView) itemView.findViewById(R.id.ipliIvSlide);
                deleteIcon = (ImageView) itemView.findViewById(R.id.ipliIvDelete);
                deleteIcon.setVisibility(View.GONE);
                typeIcon = (ImageView) itemView.findViewById(R.id.ipliIvTypeIcon);
                typeIcon.setColorFilter(Color.WHITE);
            }
        }
    }

    /**
     * The attach button is shown only outside picker mode.
     */
    private boolean canAttachFile() {
        return !this.isPicker;
    }

    /**
     * With request code 0 and my-status selected, a caption is allowed only when there are no
     * other recipients. For example, whom "c12" gives false and the caption field is hidden. In
     * every other case a caption is allowed only for the status request codes.
     */
    private boolean isCaptionEnabled() {
        if (this.requestCode == 0 && this.isMyStatusSelected) {
            return TextUtils.isEmpty(this.whom);
        }

        return isStatusCode();
    }

    /**
     * Offers cropping only for images whose path does not end in ".gif". The suffix check is
     * case-sensitive, so a path ending in ".GIF" still counts as croppable.
     */
    private boolean isCroppable(ChatHelper.StatusItem item) {
        if (item == null)
            return false;
        return item.fileType == FtImage && !item.filePath.endsWith(".gif");
    }

    /**
     * Resets the toolbar for the current item. Delete appears only when more than one item exists.
     * Undo, emojis, scribble text and file info are always hidden here. The caption field is
     * overwritten with the item's saved caption, so callers must store the typed text before
     * changing currentIndex.
     */
    private void updateControls() {
        StatusItem item = getCurrentItem();
        undoButton.setVisibility(View.GONE);
        deleteButton.setVisibility(items.size() > 1 ? View.VISIBLE : View.GONE);
        cropButton.setVisibility(isCroppable(item) ? View.VISIBLE : View.GONE);
        emojisButton.setVisibility(View.GONE);
        scribbleTextButton.setVisibility(View.GONE);
        scribbleButton.setVisibility(isScribbleAllowed(item) ? View.VISIBLE : View.GONE);
        setScribbleState(item != null && item.isEditing);
        this.fileInfoView.setVisibility(View.GONE);
        if (item != null && !TextUtils.isEmpty(item.caption))
            this.captionEdit.setText(item.caption);
        else
            this.captionEdit.setText("");
    }

    /**
     * Scribbling is allowed for any image, GIFs included, unlike cropping.
     */
    private boolean isScribbleAllowed(ChatHelper.StatusItem item) {
        return item != null && item.fileType == FtImage;
    }

    /**
     * Acts only while the item is in editing mode and an editor is present. It copies the stored
     * scribble slides for the item's id onto the item, clears the editing flag and unlocks the
     * orientation for the current page.
     */
    private void applyPendingEdit(ChatHelper.StatusItem item) {
        if (item.isEditing && this.mediaEditor != null) {
            this.mediaEditor.checkNotEmpty(item.id);
            if (ScribbleStore.get(item.id) != null)
                item.slides = ScribbleStore.get(item.id);

            item.isEditing = false;

            //Unlock orientation
            this.mediaEditor.setOrientationLocked(false, this.currentIndex);
        }
    }

    /**
     * The send button's background must be a GradientDrawable, or the cast throws
     * ClassCastException. On the white theme the fill is black, otherwise it is the tab color.
     * SRC_ATOP paints white only over the icon's opaque pixels.
     */
    private void applyTint() {
        int whiteColor = AppUtils.getThemeColor(R.color.white);
        int themeColor = ThemeManager.isWhite() ? AppUtils.getThemeColor(R.color.black) : MainActivity.getTabColor(false);
        GradientDrawable bgShape = (GradientDrawable) this.sendButton.getBackground();
        bgShape.setColor(themeColor);
        this.emojisButton.setColorFilter(whiteColor);
        this.cropButton.setColorFilter(whiteColor);
        this.undoButton.setColorFilter(whiteColor);
        this.deleteButton.setColorFilter(whiteColor);
        this.scribbleTextButton.setColorFilter(whiteColor);
        this.scribbleButton.setColorFilter(whiteColor);
        this.attachButton.setColorFilter(whiteColor);
        this.sendButton.setColorFilter(whiteColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Returns null until some instance has attached.
     */
    public static ImagePreviewFragment2 getInstance() {
        return instance;
    }

    /**
     * The pager is created first, then the views are looked up. updateThumbnails and
     * updateControls run after all the buttons are found because both touch them, and applyTint
     * runs last so its white filters apply to the looked-up views.
     */
    private void initViews(View rootView) {
        viewPager = (CustomViewPager) rootView.findViewById(R.id.ipvpfVpPager);

        setupPager();

        viewPager.setStatusFragment(true);
        //Page selection listener
        viewPager.addOnPageChangeListener(this);

        previewRecycler = (RecyclerView) rootView.findViewById(R.id.ipvpfRvSlidesPreview);

        attachButton = (ImageView) rootView.findViewById(R.id.ipvpfIvFileAttachment);
        attachButton.setVisibility(canAttachFile() ? View.VISIBLE : View.GONE);

        RelativeLayout header = (RelativeLayout) rootView.findViewById(R.id.ipvpfRlHeader);
        RelativeLayout footer = (RelativeLayout) rootView.findViewById(R.id.ipvpfRlFooter);
        fileInfoView = (TextView) rootView.findViewById(R.id.ipvpfTvFileInfo);
        captionEdit = (EditText) rootView.findViewById(R.id.ipvpfEtCaptionMsg);
        // INVISIBLE rather than GONE keeps the footer layout the same whether or not a caption is
        // allowed.
        captionEdit.setVisibility(isCaptionEnabled() ? View.VISIBLE : View.INVISIBLE);
        captionEdit.setHint("Add Caption..");
        sendButton = (ImageView) rootView.findViewById(R.id.ipvpfIvSend);
        backButton = (ImageView) rootView.findViewById(R.id.ipvpfIvBack);
        profileImage = (ImageView) rootView.findViewById(R.id.ipvpfIvProfileImage);
        profileCharView = (TextView) rootView.findViewById(R.id.ipvpfTvProfileChar);
        undoButton = (ImageView) rootView.findViewById(R.id.ipvpfIvUndo);
        deleteButton = (ImageView) rootView.findViewById(R.id.ipvpfIvDelete);
        cropButton = (ImageView) rootView.findViewById(R.id.ipvpfIvCrop);
        emojisButton = (ImageView) rootView.findViewById(R.id.ipvpfIvEmojis);
        scribbleTextButton = (ImageView) rootView.findViewById(R.id.ipvpfIvScribbleText);
        scribbleButton = (ImageView) rootView.findViewById(R.id.ipvpfIvScribble);
        scribbleButton.setClipToOutline(true);
        //Initialize thumbnails and set click listeners
        updateThumbnails();
        attachButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        cropButton.setOnClickListener(this);
        emojisButton.setOnClickListener(this);
        scribbleTextButton.setOnClickListener(this);
        scribbleButton.setOnClickListener(this);
        this.updateControls();
        this.applyTint();

        profileImage.setClipToOutline(true);
        // An alpha of 88 out of 255 makes the footer background mostly see-through over the page.
        footer.getBackground().setAlpha(88);

        // The header avatar depends on the mode. Status mode shows the user's own placeholder. A
        // single chat loads that contact. In picker mode the avatar appears only for exactly one
        // entry, with its prefix stripped and non-'c' keys turned into group keys; for example
        // "g34" loads toGroupKey("34").
        if (isStatusCode()) {
            MyStatusHelper.setPlaceholder(this.profileImage, this.profileCharView);
        } else if (!TextUtils.isEmpty(this.whom)) {
            if (!this.isPicker) {
                loadProfileImage(this.whom);
            } else {
                List<String> items = new ArrayList<>(Arrays.asList(this.whom.split(",")));
                if (items.size() == 1) {
                    for (String entry : items) {
                        String whom = entry.substring(1);
                        boolean isGroup = (entry.charAt(0) != 'c');
                        if (isGroup)
                            whom = AppController.toGroupKey(whom);

                        loadProfileImage(whom);
                    }
                } else {
                    this.profileImage.setVisibility(View.GONE);
                }
            }
        } else {
            this.profileImage.setVisibility(View.GONE);
        }

        this.undoButton.setVisibility(View.GONE);

        //Find and select the item that needs user attention
        for (int i = 0; i < items.size(); i++) {
            StatusItem item = items.get(i);
            if (item.needsSelection) {
                viewPager.setCurrentItem(i, false);
                currentIndex = i;
                previewRecycler.scrollToPosition(currentIndex);
                item.needsSelection = false;
                break;
            }
        }

        if (previewAdapter != null)
            previewAdapter.notifyDataSetChanged();

        // With enter-is-send on, the caption is a single line, and both the keyboard's send action
        // and a hardware Enter press go through the send button's click handler.
        final UserSettings prefs = SettingsManager.getInstance().getPrefs();
        if (prefs != null && prefs.chat.enterIsSend) {
            captionEdit.setSingleLine();
            captionEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
            LanguageManager.getLocalized("", "Send");
            captionEdit.setImeActionLabel("Send", KeyEvent.KEYCODE_ENTER);
            captionEdit.setOnEditorActionListener(
                    (v, actionId, event) -> onEditorSend(v, actionId, event));
            captionEdit.setOnKeyListener(
                    (v, keyCode, event) -> onKeySend(v, keyCode, event));
        } else
            captionEdit.setSingleLine(false);
    }

    /**
     * Returns false when no instance has attached; otherwise it reports the instance's own
     * isCurrentlyActive result.
     */
    public static boolean isPreviewAvailable() {
        if (instance != null)
            return instance.isCurrentlyActive();
        return false;
    }

    /**
     * Request codes 1105 and 1109 are the status requests. This check drives isStatusRequest,
     * caption visibility and the header avatar.
     */
    private boolean isStatusCode() {
        return this.requestCode == 1105 || this.requestCode == 1109;
    }

    /**
     * Returning true consumes the send action so the field does not also handle it.
     */
    private boolean onEditorSend(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            sendButton.performClick();
            return true;
        }
        return false;
    }

    private boolean onKeySend(View v, int keyCode, KeyEvent event) {
        // Reacts only to ACTION_DOWN, so a single Enter press sends once rather than on both its
        // down and up events.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            sendButton.performClick();
            return true;
        }
        return false;
    }

    /**
     * Does nothing for an unknown contact. A picture path that fails isValidImage is replaced by
     * null, and the request also carries the contact's initials and the profile_icon drawable for
     * the loader to show in its place.
     */
    private void loadProfileImage(String sname) {
        ChatHelper.Contact chatThread = AppController.getInstance().findContact(sname);
        if (chatThread != null) {
            ImageLoader.ImageRequest request = new ImageLoader.ImageRequest("preview", 0, R.drawable.profile_icon);
            String imagePath = chatThread.picturePath;
            request.setSource(ImageUtils.isValidImage(imagePath) ? imagePath : null, null);
            request.setCaption(ChatHelper.initials(chatThread.displayName));
            this.profileCharView.setTextSize(20);
            MainActivity.helper.display(this.profileImage, this.profileCharView, request);
        }
    }

    /**
     * Keeps one adapter across view recreations and builds it on the activity's support fragment
     * manager.
     */
    private void setupPager() {
        if (pagerAdapter == null)
            pagerAdapter = new PreviewPagerAdapter(MainActivity.getInstance().getSupportFragmentManager());

        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Saves the caption, then checks and sends each item. Empty paths, zero or oversized files,
     * videos with a non-positive duration and status videos over 31000 are skipped with a toast.
     * Each remaining item goes by the picker, status, blast or chat route. At the end the local
     * and controller lists are cleared, and the screen is popped unless chat items were queued.
     */
    private void sendAll() {
        if (currentIndex != -1) {
            String caption = captionEdit.getText().toString();
            // An empty list gives null here, and the method then returns without sending anything.
            StatusItem capState = getCurrentItem();
            if (capState == null)
                return;

            capState.caption = caption;
        }

        List<FileItem> mediaQueue = new ArrayList<>();
        // Becomes false only when an item is queued by the chat route, and in that case the screen
        // is not popped at the end.
        boolean done = true;
        int failCount = 0;
        FileItem lastQueued = null;
        for (int i = 0; i < this.items.size(); i++) {
            StatusItem statusItem = this.items.get(i);

            if (ImagePreviewFragment.getInstance() != null && ImagePreviewFragment.getInstance().isPlaying()) {
                ImagePreviewFragment.getInstance().releasePlayer();
            }

            if (statusItem.isEditing) {
                statusItem.isEditing = false;
            }

            if (TextUtils.isEmpty(statusItem.filePath)) {
                continue;
            }

            // File.length returns 0 for a missing file as well, so missing files are caught by the
            // zero-size check.
            long fileSize = new File(statusItem.filePath).length();
            if (fileSize == 0) {
                String msg = "File size is lower than limits";
                msg = LanguageManager.getLocalized("", msg);
                ToastHelper.showToastWithDuration(msg, this.contentType.ordinal());
                continue;
            }
            if (fileSize > MessageHelper.maxFileSizeBytes) {
                String msg = "File size is higher than limits";
                msg = LanguageManager.getLocalized("", msg);
                ToastHelper.showToastWithDuration(msg, this.contentType.ordinal());
                continue;
            }
            if (statusItem.fileType == FtVideo) {
                long duration = FileUtils2.getVideoDuration(statusItem.filePath);
                if (duration <= 0) {
                    String msg = "Video duration is lower than limits";
                    msg = LanguageManager.getLocalized("", msg);
                    ToastHelper.showToastWithDuration(msg, this.contentType.ordinal());
                    continue;
                }
                // Only status requests have the 31000 duration cap; chat and picker videos only
                // need a positive duration.
                if (this.isStatusRequest && duration > 31000L) {
                    String msg = "Video duration is higher than limits";
                    msg = LanguageManager.getLocalized("", msg);
                    ToastHelper.showToastWithDuration(msg, this.contentType.ordinal());
                    continue;
                }
            }

            if (this.requestCode == 0 && this.isPicker) {
                if (this.isMyStatusSelected) {
                    MyStatusItem myStatusItem = new MyStatusItem(statusItem);
                    if (MyStatusHelper.sendStatus(true, myStatusItem) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        failCount++;
                    }
                }
                if (!TextUtils.isEmpty(this.whom)) {
                    // One FileItem is built per entry, with the first character deciding contact
                    // or group. For example, "c12,g34" gives contact "12" and group "34", and both
                    // items share this list of raw entries as recipients.
                    List<String> items = new ArrayList<>(Arrays.asList(this.whom.split(",")));
                    for (String item : items) {
                        boolean isGroup = item.charAt(0) != 'c';
                        String ekeyOfDest = item.substring(1);
                        FileItem fileItem = new FileItem();
                        fileItem.sourcePath = statusItem.filePath;
                        fileItem.targetPath = FileUtils2.buildMediaFileName(statusItem.fileType, fileItem.sourcePath);
                        fileItem.messageType = statusItem.fileType;
                        fileItem.isGroup = isGroup;
                        fileItem.recipient = ekeyOfDest;
                        fileItem.sendEnabled = true;
                        fileItem.isMultiRecipient = true;
                        fileItem.recipients = items;
                        fileItem.myStatusSelected = this.isMyStatusSelected;

                        mediaQueue.add(fileItem);
                    }

                    this.sendOriginal = false;
                }
            } else if (this.isStatusRequest) {
                // This route uses the three-argument sendStatus overload, unlike the picker
                // route's two-argument call. Each failed upload adds to the count reported after
                // the loop.
                if (MyStatusHelper.sendStatus(true, new MyStatusItem(statusItem), false) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    failCount++;
                }
            } else {
                // The blast route hands each file straight to the chat controller and marks it
                // last when it is at the final index.
                if (!TextUtils.isEmpty(this.whom) && this.whom.equals("blastmsg")) {
                    if (ChatViewController.getInstance() != null) {

                        ChatViewController.getInstance().sendFile(statusItem.fileType, statusItem.filePath, this.items.size() - 1 == i ? true : false);
                    }
                    // Earlier items continue the loop, and only the final index reaches the
                    // cleanup below. If the final item is skipped by a check above, this block is
                    // never reached and the common tail after the loop runs instead.
                    if (i < this.items.size() - 1)
                        continue;
                    if (failCount > 0) {
                        String failMsg;
                        if (failCount == 1) {
                            failMsg = failCount + " status";
                        } else {
                            failMsg = failCount + " statuses";
                        }
                        failMsg += " failed to upload, Try again later...";
                        ToastHelper.showToastWithDuration(failMsg, -1);
                    }
                    this.items.clear();
                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Chats);
                    return;
                }
                // Opens the destination first when no chat is showing: a chat list when blast
                // contacts are given, otherwise the single chat. Each blast key is looked up as a
                // group key first, then as a contact key.
                if (!ChatViewController.isChatActive()) {
                    // The preview is done with: back from the chat leads past it.
                    MainActivity.getInstance().removeScreenCallback(ScreenType.ImagePreview);

                    if (!TextUtils.isEmpty(blastContacts)) {
                        String[] contactKeys = this.blastContacts.split(",");
                        List<Contact> threads = new ArrayList<>();
                        if (contactKeys.length > 0) {
                            for (String contact : contactKeys) {
                                Contact chatThread = AppController.getInstance().findContact(AppController.toGroupKey(contact));
                                if (chatThread == null)
                                    chatThread = AppController.getInstance().findContact(contact);
                                threads.add(chatThread);
                            }
                        }
                        MainActivity.getInstance().openChatList(whom, threads);
                    } else {
                        MainActivity.getInstance().openChat(this.whom);
                    }
                }

                FileItem fileItem = new FileItem();
                fileItem.sourcePath = statusItem.filePath;
                // Images skip the copy and are sent from their own path; other types get the
                // literal "getpath" as their target.
                if (statusItem.fileType == FtImage) {
                    fileItem.skipCopy = true;
                    fileItem.targetPath = statusItem.filePath;
                } else {
                    fileItem.targetPath = "getpath";
                }
                fileItem.messageType = statusItem.fileType;
                // isLast is set here for the final index of items. Skipped items never reach this
                // point, so the last queued item is also marked after the loop.
                fileItem.isLast = i == this.items.size() - 1;

                mediaQueue.add(fileItem);
                lastQueued = fileItem;
                done = false;
            }
        }

        // For items A, B and C where C fails the size check, B was queued with isLast false
        // because its index is not the final one; this line sets it to true.
        if (lastQueued != null)
            lastQueued.isLast = true;
        if (mediaQueue.size() != 0) {
            FileUtils2.queueMedia(mediaQueue, sendOriginal);
        }
        if (failCount > 0) {
            String failMsg;
            if (failCount == 1) {
                failMsg = failCount + " status";
            } else {
                failMsg = failCount + " statuses";
            }
            failMsg += " failed to upload, Try again later...";
            ToastHelper.showToastWithDuration(failMsg, -1);
        }

        // Clears both the local and the controller lists whatever route ran, so a second send tap
        // finds nothing to send.
        this.items.clear();
        AppController.getInstance().clearFileTransfers();
        if (done) {
            MainActivity.getInstance().onBackPressed();
        }
    }

    /**
     * With fewer than two items, a visible strip is hidden and the method returns; a hidden strip
     * with no items leaves the screen. For example, deleting from two items to one hides the
     * strip, and a later delete to zero goes back. A hidden strip with one item falls through and
     * is refilled while staying hidden.
     */
    private void updateThumbnails() {
        if (this.items.size() < 2) {
            if (previewRecycler.getVisibility() == View.VISIBLE) {
                previewRecycler.setVisibility(View.GONE);
                return;
            } else if (items.size() == 0) {
                MainActivity.getInstance().onBackPressed();
                return;
            }
        }
        if (previewAdapter == null) {
            previewAdapter = new PreviewAdapter(getActivity());
            previewRecycler.setAdapter(previewAdapter);
        }
        previewAdapter.setItems(this.items);

        //Set adapter to show items
        LinearLayoutManager lManager = new LinearLayoutManager(MainActivity.getInstance(), LinearLayoutManager.HORIZONTAL, false);
        previewRecycler.setLayoutManager(lManager);
        previewRecycler.setItemAnimator(new DefaultItemAnimator());
        previewRecycler.setAdapter(previewAdapter);
    }

    /**
     * The background is white while the item is being edited and transparent otherwise. The icon
     * takes the tab color; at start-up applyTint runs after this and turns it white until the next
     * updateControls.
     */
    private void setScribbleState(boolean active) {
        GradientDrawable shape = (GradientDrawable) this.scribbleButton.getBackground();
        shape.setColor(active ? Color.WHITE : Color.TRANSPARENT);
        this.scribbleButton.setColorFilter(MainActivity.getTabColor(false));
    }

    public static void setInstance(ImagePreviewFragment2 selfRef) {
        instance = selfRef;
    }

    /**
     * Takes the items from the controller before initViews, because initViews builds the pager,
     * strip and controls from that list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.image_preview_view_pager_fragment, null, false);
        MainActivity.getInstance().setActionBarVisible(false);

        this.items = AppController.getInstance().getFileTransfers();
        initViews(rootView);

        return rootView;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Swiping changes the scroll state before onPageSelected rewrites the caption field, so the
     * text typed for the old page is saved on the old item.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        //Preserve previous caption
        StatusItem currentItem = getCurrentItem();
        currentItem.caption = captionEdit.getText().toString();
    }

    /**
     * Highlights and scrolls to the new cover, then reloads the buttons and caption for the
     * selected item.
     */
    @Override
    public void onPageSelected(int position) {
        currentIndex = position;

        previewRecycler.scrollToPosition(currentIndex);
        //Update the red border of the selected cover
        previewAdapter.notifyDataSetChanged();

        updateControls();
    }

    /**
     * Returns null when the list is empty or currentIndex has run past its end.
     */
    public StatusItem getCurrentItem() {
        if (this.items.size() == 0 || this.currentIndex >= this.items.size()) {
            return null;
        }

        return this.items.get(this.currentIndex);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ipvpfIvSend:
                this.sendAll();
                break;
            case R.id.ipvpfIvBack:
                MainActivity.getInstance().onBackPressed();
                break;
            case R.id.ipvpfIvScribble:
                // Flags the item so that initViews reselects it when the preview is rebuilt, then
                // opens the scribble screen on it.
                StatusItem currentStatusItem = items.get(currentIndex);
                currentStatusItem.needsSelection = true;
                MainActivity.getInstance().showScreen(ScreenType.ImageScribble, currentStatusItem);
                break;
            case R.id.ipvpfIvFileAttachment:
                // In status mode, attach saves the caption, applies any pending scribble and
                // activates the status helper. Otherwise it opens the system document picker for
                // several local images or videos, with 1101 as the result code.
                if (this.isStatusRequest) {
                    StatusItem currentStateItem = items.get(currentIndex);
                    currentStateItem.caption = captionEdit.getText().toString();
                    applyPendingEdit(currentStateItem);

                    MyStatusHelper.setActive(true);
                } else {
                    // Get all media files
                    Intent intent;
                    intent = new Intent();
                    intent.setType("image/*, video/*");
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    LanguageManager.getLocalized("", "Select file");
                    MainActivity.getInstance().startActivityForResult(Intent.createChooser(intent, "Select file"), 1101);
                }
                break;
            case R.id.ipvpfIvUndo:
            case R.id.ipvpfIvDelete:
                // Removes the current item and its temp file. After removal, currentIndex points
                // at the item that slid into place, or at the new last item if the last item was
                // removed. The pager and the other preview are
                // refreshed only when the controller also dropped the transfer.
                StatusItem item = items.remove(currentIndex);
                FileUtils2.deleteFile(item.tempPath);
                if (currentIndex >= items.size() && currentIndex > 0)
                    currentIndex = items.size() - 1;
                updateControls();
                // The pager and the other preview are refreshed only when the controller reports
                // that it removed the transfer.
                if (AppController.getInstance().removeFileTransfer(item)) {
                    if (isPreviewAvailable())
                        ImagePreviewFragment.getInstance().loadCurrentItem();
                    pagerAdapter.notifyDataSetChanged();
                }
                updateThumbnails();
                break;
            case R.id.ipvpfIvCrop:
                // Flags the item for reselection and opens the crop screen. The HashMap uses the
                // same keys and string encoding that parseArguments reads, plus the source and
                // target file URIs.
                StatusItem cropItem = items.get(currentIndex);
                cropItem.needsSelection = true;
                if (cropItem != null && !TextUtils.isEmpty(cropItem.filePath)) {
                    String destPath = FileUtils2.buildMediaFileName(FtImage, cropItem.filePath);
                    Uri srcUri = Uri.fromFile(new File(cropItem.filePath));
                    Uri destUri = Uri.fromFile(new File(destPath));
                    HashMap bundle = new HashMap();
                    bundle.put("requestcode", String.valueOf(this.requestCode));
                    bundle.put("whom", this.whom);
                    bundle.put("ispicker", String.valueOf(this.isPicker));
                    bundle.put("ismystatusselected", String.valueOf(this.isMyStatusSelected));
                    bundle.put("srcuri", String.valueOf(Uri.fromFile(new File(cropItem.filePath))));
                    bundle.put("desturi", String.valueOf(destUri));

                    MainActivity.getInstance().showScreen(ScreenType.MyStatusCrop, bundle);
                }
                break;
        }
    }

    /**
     * Deletes each item's temp file, empties both lists, refreshes the pager so its pages go away
     * and clears the saved editor views. It always returns false.
     */
    public boolean clearAll() {
        if (this.items.size() != 0) {
            for (StatusItem item : this.items) {
                FileUtils2.deleteFile(item.tempPath);
            }
        }

        this.items.clear();
        AppController.getInstance().clearFileTransfers();
        this.pagerAdapter.notifyDataSetChanged();
        ChatUiHelper.savedViews.clear();
        return false;
    }

    /**
     * Ignores anything that is not a HashMap, and all values are read as strings. Integer.parseInt
     * throws NumberFormatException on a missing or non-numeric code, while Boolean.parseBoolean
     * treats null as false. For example, "1105" sets isStatusRequest, and "0" with "ispicker"
     * "true" selects the picker route.
     */
    public void parseArguments(Object data) {
        if (data instanceof HashMap) {
            HashMap args = (HashMap) data;
            this.requestCode = Integer.parseInt((String)args.get("requestcode"));
            this.whom = (String) args.get("whom");
            this.blastContacts = (String) args.get("blastcontacts");
            this.isPicker = Boolean.parseBoolean((String)args.get("ispicker"));
            this.isMyStatusSelected = Boolean.parseBoolean((String)args.get("ismystatusselected"));
            this.isStatusRequest = isStatusCode();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setInstance(this);
    }

    /**
     * Builds one preview page per item, passing only the page index under ITEM_POSITION, and takes
     * its count from items.
     */
    public class PreviewPagerAdapter extends FragmentStatePagerAdapter {

        public PreviewPagerAdapter(FragmentManager fm) {
            // resume only the current fragment
            super(fm, 1);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public int getItemPosition(Object view) {
            // -2 is PagerAdapter.POSITION_NONE, so every page is rebuilt on notifyDataSetChanged
            // and pages after a deleted item get their new indexes.
            return -2;
        }

        @Override
        public Fragment getItem(int page) {
            Fragment frg = new ImagePreviewFragment();
            Bundle args = new Bundle();
            args.putInt("ITEM_POSITION", page);
            frg.setArguments(args);
            return frg;
        }
    }

}
