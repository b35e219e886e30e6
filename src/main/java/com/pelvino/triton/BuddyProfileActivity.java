/*
 * Shows a profile screen for one contact, group or blast group, starting from a Contact passed in
 * the launching intent under "buddy_intent". onCreate binds views, wires listeners and applies
 * theme colors, then onStart calls refreshBuddyView, which rebuilds the content on every start:
 * status, phone details, the member or common-group list, mute and notification rows, and a media
 * gallery whose thumbnails are decoded on a background ThumbnailTask. The static sInstance,
 * together with isResumed and buddy, lets other screens push changes through onBuddyChanged and
 * ask what is shown through the isShowing* queries, but only between onStart and onStop. Most
 * actions finish this activity and ask MainActivity to show another screen. Deleted contacts take
 * a shorter path that shows phone numbers grouped by type instead of the chat sections.
 */
package com.pelvino.triton;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.exifinterface.media.ExifInterface;

import com.pelvino.triton.dialog.AttachmentMenu;
import com.pelvino.triton.dialog.GroupActions;
import com.pelvino.triton.dialog.MuteActions;
import com.pelvino.triton.dialog.PopupMenu2;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.LinkUtils;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.ProfileImageTask;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.subtitlecollapingtoolbar.AppBarOffsetListener;
import com.pelvino.triton.subtitlecollapingtoolbar.CollapsingToolbarLayout;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_GROUP_CONTACT;
import com.pelvino.tritonsdk.MOCA_GROUP_ROLE;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;
import com.google.android.material.appbar.AppBarLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BuddyProfileActivity extends AppCompatActivity implements View.OnClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Used as the prefix of the reason string passed to handleInitEvent when the shown group has
     * gone.
     */
    private static final String TAG = BuddyProfileActivity.class.getSimpleName();

    public static boolean isVisible = false;

    /**
     * Set in onCreate and again in onResume. onDestroy clears buddy but not this reference, so
     * every static query also checks buddy != null, and most check isResumed too, to tell a live
     * screen from a stale one.
     */
    private static BuddyProfileActivity sInstance = null;

    private Toolbar toolbar;
    /**
     * The entity being shown. It is read from the intent in bindViews and may be replaced by the
     * stored copy there. onNewIntent, refreshBuddy(true), reloadBuddy and onBuddyChanged can swap
     * it for a fresher object, and onDestroy sets it to null.
     */
    private ChatHelper.Contact buddy = null;

    /**
     * Set true in refreshBuddyView (run from onStart) and in onResume, and false in onStop. In
     * practice it covers the whole started period, not only the resumed state, and it gates every
     * static entry point.
     */
    private boolean isResumed = false;
    /**
     * The signed-in user's role in the shown group, worked out in updateGroupInfo. It starts as
     * participant, so for plain contacts the group-name edit item and the tap-photo-to-edit path
     * stay off.
     */
    private MOCA_GROUP_ROLE groupRole = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;

    /**
     * Written by the app bar offset listener. onPrepareOptionsMenu reads it to choose the tint of
     * the edit and more icons: the tab color when true, black when false.
     */
    private boolean isAppBarExpanded = true;

    private TextView muteTitle, starredMsgTitle, statusTitle, mediaTitle, notificationTitle, showOnMapTitle, totCountTitle, emailTitle,
            phoneTitle, extnTitle, didTitle, partyTitle;
    private LinearLayout blockContactLayout, starredMsgLayout, notificationLayout, showOnMapLayout;
    private RelativeLayout muteLayout;

    private LinearLayout partyHolder, messageLayout, audioCallLayout, videoCallLayout, personalContentHolder, extnHolder, didHolder,
            statusHolder, emailHolder, phoneHolder, contactActionHolder, contentHolder, notificationHolder, muteRowLayout, mediaHolder,
            totCountHolder;

    private TextView blockContactText, notificationOptionText, starredMsgCountText, mutePeriodText, emailText, extnText, viewMoreText,
            didText, statusMsgText, usernameText, audioText, chatText, videoText, totCountText, partyCountText, mediaCountText, groupDisabledText;
    private ImageView editPhotoIcon, didCallIcon, extensionCallIcon, copyPhoneNumberIcon, mapIcon, participantSearchIcon, partyAddIcon;

    private SwitchCompat muteSwitch;

    private RelativeLayout profileImageHolder;
    private ProgressBar progressBar;
    private TextView profileInitialText, displayNameText;
    private ImageView photoView;

    /**
     * Reported by ProfileImageTask through applyPhotoScale. When either is true, a real picture is
     * on screen: tapping it opens the full image, and the attachment menu offers removal.
     */
    private boolean isPhotoFullscreen = false, isPhotoCropped = false;

    private CollapsingToolbarLayout collapsingToolbar;
    private ScrollView rootScrollView;
    private NestedScrollView contentScrollView;
    private View statusSplitter, extensionSplitter, didSplitter;

    private AppBarLayout appBarLayout;
    private CoordinatorLayout coordinatorLayout;

    private Context context;

    private MocaSettings.MOCA_NOTIFICATIONS notificationSettings;

    private LinearLayout galleryHolder;

    private LinearLayout detailContainer, homeContainer, workContainer, mobileContainer, otherContainer;
    private TextView homeHeader, workHeader, mobileHeader, otherHeader;

    /**
     * Created on the thread that builds the activity, which is the main thread, so posted
     * runnables touch views safely.
     */
    private final Handler handler = new Handler();

    /**
     * Posted with a 500 ms delay after the gallery views are built, so thumbnail decoding starts
     * once the screen is laid out.
     */
    private final Runnable refreshRunnable = () -> startGalleryThumbnails();
    /**
     * At most one photo load runs at a time. cancelPhotoLoad stops it before a new load starts and
     * again in onPause.
     */
    private ProfileImageTask photoLoadTask = null;
    private ThumbnailTask thumbnailTask = null;
    /**
     * Gallery entries in reverse of the chat's stored message order. The ThumbnailTask holds this
     * same list object, so it must not be refilled while a task is iterating it;
     * startGalleryThumbnails cancels the old task before starting a new one.
     */
    private final ArrayList<ChatHelper.MediaItem> mediaItems = new ArrayList<>();
    /**
     * Written by collectImageItems and read straight after it in onGalleryItemClicked as the
     * viewer's start position.
     */
    private int currentImageIndex;

    private PopupMenu2 messageMenu = null;
    private final List<PopupMenu2.MenuItem2> messageMenuItems = new ArrayList<>();
    private PopupMenu2 contactMenu = null;
    private final List<PopupMenu2.MenuItem2> groupMenuItems = new ArrayList<>();

    /**
     * Login id of the group owner. It starts empty so equals and contains checks on it never meet
     * null. updateGroupInfo sets it from the group, and loadGroupMembers may overwrite it from the
     * member roles.
     */
    private String ownerId = "";

    private ListView partyList;
    private GroupContactAdapter groupAdapter;

    /**
     * For groups this holds member mobileNo values; for blast groups it holds display names.
     * isShowingBuddy and onBuddyChanged search it by buddy id.
     */
    private final List<String> groupMemberNames = new ArrayList<>();
    /**
     * Rows for the party list. For a group these are its members; for a plain contact
     * loadCommonGroups fills it with the groups shared with that contact.
     */
    private final List<ChatHelper.Contact> groupMembers = new ArrayList<>();
    /**
     * mobileNo of every member whose role is not participant, so the owner and moderators both
     * count. It drives the add-member icon, menu options and the role labels.
     */
    private final List<String> adminIds = new ArrayList<>();

    /**
     * Can return a finished instance; callers that need a live screen use isActivityReady instead.
     */
    public static BuddyProfileActivity getActiveInstance()
    {
        return sInstance;
    }

    private static void setActiveInstance(BuddyProfileActivity instance)
    {
        sInstance = instance;
    }

    public static BuddyProfileActivity getInstance()
    {
        return getActiveInstance();
    }

    /**
     * Same test as isActivityReady: instance present, started and holding a buddy.
     */
    public static boolean isActive()
    {
        return isActivityReady();
    }

    public static boolean isShowing()
    {
        return isActivityReady();
    }

    /**
     * True while a contact is on screen, also while paused behind a picker that will hand back a
     * photo.
     */
    public static boolean isRunning()
    {
        return sInstance != null && sInstance.buddy != null;
    }

    public static void refreshPresence()
    {
        refreshActiveBuddy();
    }

    /**
     * Does nothing unless the screen is started with a buddy. It reuses the "info" path of
     * onBuddyChanged, which for a contact reloads common groups, refetches the contact and redraws
     * the status, and for a group re-runs updateGroupInfo. It then redraws the status once more.
     */
    public static void refreshActiveBuddy()
    {
        if (null == sInstance || !sInstance.isResumed || null == sInstance.buddy)
        {
            return;
        }

        onBuddyChanged(sInstance.buddy.groupId, sInstance.buddy.mobileNo, "info");
        sInstance.updateStatusMessage();
    }

    /**
     * Returns early before views are bound or after onDestroy. The status row and its splitter
     * share one visibility: gone when the message is empty or the contact is hidden, visible
     * otherwise. It ends by refreshing the toolbar title and subtitle from the current buddy.
     */
    public void updateStatusMessage()
    {
        if (null == buddy || null == statusMsgText)
        {
            return;
        }

        int visibility;

        if(TextUtils.isEmpty(buddy.statusMsg) || buddy.isHidden)
        {
            visibility = View.GONE;
            statusMsgText.setVisibility(View.GONE);
        }
        else
        {
            visibility = View.VISIBLE;
            statusMsgText.setVisibility(View.VISIBLE);

            // Text with links is rendered through LinkUtils in a fixed color so they stand out; a
            // tap on the row then opens onStatusLinkClicked's dialog.
            if(LinkUtils.containsLink(buddy.statusMsg))
            {
                LinkUtils.setLinkedText(statusMsgText, buddy.statusMsg, Color.parseColor("#138eca"));
            }
            else
            {
                statusMsgText.setText(buddy.statusMsg);
            }
        }

        statusHolder.setVisibility(visibility);
        statusSplitter.setVisibility(visibility);

        refreshTitleFromBuddy();
    }

    /**
     * Rebuilds groupMembers, groupMemberNames and adminIds from CallHelper's member list for
     * buddy.groupId. For members [A owner, B moderator, self participant], adminIds becomes [A,
     * B], ownerId becomes A, and the rows are A and B. The signed-in user's row is added at the
     * end only when hasMobileContact reports it.
     */
    private void loadGroupMembers()
    {
        groupMembers.clear();
        groupMemberNames.clear();
        List<ChatHelper.Contact> groupContacts = CallHelper.getGroupContacts(buddy.groupId);

        adminIds.clear();

        for(int i = 0; i < groupContacts.size(); i++)
        {
            ChatHelper.Contact contact = groupContacts.get(i);

            // Any role other than participant is treated as admin; only the owner role also sets
            // ownerId.
            if(contact.role != MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT)
            {
                adminIds.add(contact.mobileNo);

                if(contact.role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER)
                {
                    ownerId = contact.mobileNo;
                }
            }

            // The signed-in user is left out here unless the entry is a group; a separate self row
            // may be added below.
            if(contact.isGroup || MainActivity.isOwnUser(contact.mobileNo) == false)
            {
                ChatHelper.Contact c = AppController.getInstance().findContact(contact.mobileNo);
                // Members missing from the contact store are created so every row has a Contact
                // object to bind.
                if (c == null) c = AppController.getInstance().getOrCreateContact(contact.mobileNo, null, null);
                String memName = c.mobileNo;
                groupMemberNames.add(memName);
                // The member's history flag is copied onto the shared contact object, which the
                // member menu reads and toggles later.
                c.historyOn = contact.historyOn;
                groupMembers.add(c);
            }
        }

        // The self row is built fresh from the account login id instead of taken from the member
        // list.
        if(CallHelper.hasMobileContact(buddy.groupId))
        {
            ChatHelper.Contact own = ChatHelper.Contact.self(false);
            own.mobileNo = MainActivity.accountInfo.getLoginId();
            groupMembers.add(own);
        }
    }

    /**
     * Decodes one thumbnail per media item off the main thread and hands each, with its item, to
     * onProgressUpdate. There imageView and itemType take the item the bitmap belongs to.
     */
    private class ThumbnailTask extends AsyncTask<Void, Object, Void>
    {

        private final ArrayList<ChatHelper.MediaItem> items;
        /**
         * Overwritten on every progress update with the target of the bitmap just delivered, so
         * each update is self-contained.
         */
        private ImageView imageView;
        private ChatHelper.MediaType itemType = ChatHelper.MediaType.Other;

        public ThumbnailTask(ArrayList<ChatHelper.MediaItem> items)
        {
            this.items = items;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                for (ChatHelper.MediaItem item : items)
                {
                    // Checked before each item, so cancel stops the loop at the next item
                    // boundary.
                    if (isCancelled())
                    {
                        return null;
                    }

                    Bitmap thumb;

                    switch (item.kind)
                    {
                        case Image:
                            // The 220 x 220 target matches the ImageView size used in
                            // createGalleryItemView.
                            thumb = ImageUtils.decodeSampledFile(item.path, 220, 220);
                            break;
                        case Audio:
                            thumb = ImageUtils.decodeSampledResource(R.drawable.filepicker_audio_icon, 220, 220);
                            break;
                        case Video:
                            // createVideoThumbnail can return null, which onProgressUpdate
                            // replaces with the video placeholder.
                            thumb = ThumbnailUtils.createVideoThumbnail(item.path, MediaStore.Video.Thumbnails.MICRO_KIND);
                            break;
                        case Other:
                            thumb = ImageUtils.decodeSampledResource(R.drawable.filepicker_file_icon, 220, 220);
                            break;
                        default:
                            thumb = null;
                            break;
                    }
                    // The bitmap goes first and its item second; onProgressUpdate reads values[0]
                    // and values[1] in that order.
                    publishProgress(thumb, item);
                    // The 50 ms pause spaces out UI updates. cancel(true) interrupts this sleep,
                    // and the InterruptedException lands in the catch below, ending the loop.
                    Thread.sleep(50);
                }
            }
            catch (Exception e)
            {
                // Loading stops silently when interrupted or on failure
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values)
        {
            if (values == null) return;
            imageView = ((ChatHelper.MediaItem) values[1]).imageView;
            itemType = ((ChatHelper.MediaItem) values[1]).kind;

            // A null bitmap leaves a static icon. Images and videos get their type placeholder;
            // audio and other files keep the icon set when the view was created.
            if (values[0] == null)
            {
                switch (itemType)
                {
                    case Image:
                        imageView.setImageResource(R.drawable.filepicker_image_icon);
                        break;
                    case Video:
                        imageView.setImageResource(R.drawable.filepicker_video_icon);
                        break;
                    default:
                        break;
                }
            }
            else
            {
                imageView.setImageBitmap((Bitmap) values[0]);

                // Audio and file icons are tinted to the tab color. Real pictures and video frames
                // have the tint added in createGalleryItemView removed so they show true colors.
                if (itemType == ChatHelper.MediaType.Audio || itemType == ChatHelper.MediaType.Other)
                {
                    imageView.setColorFilter(MainActivity.getTabColor(false), PorterDuff.Mode.SRC_ATOP);
                }
                else
                {
                    imageView.setColorFilter(null);
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
        }
    }

    /**
     * Cancelling first keeps at most one decoder writing into the shared gallery views.
     */
    private void startGalleryThumbnails()
    {
        if (thumbnailTask != null)
        {
            thumbnailTask.cancel(true);
            thumbnailTask = null;
        }
        thumbnailTask = new ThumbnailTask(mediaItems);
        thumbnailTask.execute();
    }

    /**
     * names[0] becomes the title and names[1] the subtitle; a null result leaves the toolbar
     * unchanged.
     */
    private void refreshTitleFromBuddy()
    {
        String[] names = AppController.getInstance().getContactDisplayParts(buddy);

        if (names == null)
        {
            return;
        }

        setTitleAndSubtitle(names[0], names[1]);
    }

    /**
     * An empty title keeps the current one, while the subtitle is always written, with null shown
     * as empty.
     */
    private void setTitleAndSubtitle(String title, String subtitle)
    {
        if (collapsingToolbar == null) return;

        if (!TextUtils.isEmpty(title))
        {
            collapsingToolbar.setTitle(title);
        }

        setSubtitle(subtitle);
    }

    public static boolean isActivityReady()
    {
        return sInstance != null && sInstance.isResumed && sInstance.buddy != null;
    }

    /**
     * For a group screen, a non-null groupId must equal the shown group's id; with groupId null,
     * the buddy id is looked up among the member ids instead. For a contact screen only buddyId is
     * compared: isShowingBuddy(null, "abc") is true when the shown contact's mobileNo is "abc".
     * Both ids empty gives false.
     */
    public static boolean isShowingBuddy(String groupId, String buddyId)
    {
        if (!isActivityReady()) return false;

        if (TextUtils.isEmpty(groupId) && TextUtils.isEmpty(buddyId)) return false;

        if (sInstance.buddy.isGroup)
        {
            if (groupId != null)
            {
                return sInstance.buddy.groupId.equals(groupId);
            }

            return sInstance.groupMemberNames.contains(buddyId);
        }
        return sInstance.buddy.mobileNo.equals(buddyId);
    }

    /**
     * True only for a started contact screen, not a group one, whose mobileNo equals loginName
     * exactly.
     */
    public static boolean isShowingResumedContact(String loginName)
    {
        if (!isActivityReady() ||
                TextUtils.isEmpty(loginName) ||
                sInstance.buddy.isGroup ||
                !loginName.equals(sInstance.buddy.mobileNo))
        {
            return false;
        }

        return sInstance.isResumed;
    }

    /**
     * The callback path for an image that needs no cropping step.
     */
    private void handleDownloadedFile(String path)
    {
        try
        {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt("Orientation", 0);
            if (orientation != 0)
            {
                // A nonzero orientation tag makes the file be rewritten in place through
                // resizeImageFile before it is handed to setPicture.
                ImageUtils.resizeImageFile(path, path, -1, -1);
            }
        }
        catch (Exception e)
        {
            // The picture is set without rotating it
        }
        finally
        {
            // Runs whether or not the EXIF step failed. The progress bar shows only when
            // setPicture accepts the file, and applyPhotoScale hides it once the new picture
            // finishes loading.
            if (CallHelper.setPicture(null, buddy.groupId, path))
            {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    private void cancelPhotoLoad()
    {
        if (photoLoadTask != null)
        {
            photoLoadTask.cancel(true);
            photoLoadTask = null;
        }
    }

    /**
     * Used by refreshBuddy so inactive, temporary or disabled contacts cannot start actions.
     * Disabled rows stay on screen at 30 percent alpha and ignore taps.
     */
    private void setContactActionsEnabled(boolean enabled)
    {
        mediaHolder.setClickable(enabled);
        notificationHolder.setClickable(enabled);
        contactActionHolder.setClickable(enabled);
        extnHolder.setClickable(enabled);
        didHolder.setClickable(enabled);
        totCountHolder.setClickable(enabled);

        mediaHolder.setEnabled(enabled);
        notificationHolder.setEnabled(enabled);
        contactActionHolder.setEnabled(enabled);
        extnHolder.setEnabled(enabled);
        didHolder.setEnabled(enabled);
        totCountHolder.setEnabled(enabled);

        // When disabled, the block row shows a fixed label and loses its click listener, and the
        // message/call buttons are hidden. Enabling rebuilds the label and listener through
        // updateBlockButton.
        if (!enabled)
        {
            LanguageManager.getLocalized("", "DISABLED");
            blockContactText.setText("DISABLED");
            blockContactLayout.setOnClickListener(null);
            contactActionHolder.setVisibility(View.GONE);
        }
        else
        {
            updateBlockButton();
            contactActionHolder.setVisibility(View.VISIBLE);
        }

        mediaHolder.setAlpha(enabled ? 1 : .3f);
        notificationHolder.setAlpha(enabled ? 1 : .3f);
        contactActionHolder.setAlpha(enabled ? 1 : .3f);
        extnHolder.setAlpha(enabled ? 1 : .3f);
        didHolder.setAlpha(enabled ? 1 : .3f);
        totCountHolder.setAlpha(!enabled ? .3f : 1);
    }

    /**
     * Must run after bindViews, since it colors the bound views and reads buddy.
     */
    private void applyTheme()
    {
        // The theme is set up here if nothing has done so yet, so the color getters below have
        // values.
        if (ThemeManager.getCurrentTheme() == null) ThemeManager.initTheme(this);

        Window window = getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.setStatusBarColor(MainActivity.getAccentColor());

        coordinatorLayout.setBackgroundColor(MainActivity.getThemeColorAccent());

        // Dark themes put the accent color behind the root scroll view; light themes use the theme
        // accent.
        if (ThemeManager.isDark())
        {
            rootScrollView.setBackgroundColor(MainActivity.getAccentColor());
        }
        else
        {
            rootScrollView.setBackgroundColor(MainActivity.getThemeColorAccent());
        }

        if (ThemeManager.isGrayTheme())
        {
            profileImageHolder.setBackgroundColor(Color.LTGRAY);
            contentHolder.setBackgroundColor(Color.LTGRAY);
        }
        else
        {
            profileImageHolder.setBackgroundColor(MainActivity.getThemeColorPrimary());
            contentHolder.setBackgroundColor(MainActivity.getThemeColorAccent());
        }

        // For deleted contacts bindViews returns before binding the views below, so they are still
        // null and must not be touched.
        if (buddy.isDeleted)
        {
            return;
        }

        mediaTitle.setTextColor(MainActivity.getDisplayNameColor());
        muteTitle.setTextColor(MainActivity.getDisplayNameColor());
        notificationTitle.setTextColor(MainActivity.getDisplayNameColor());
        showOnMapTitle.setTextColor(MainActivity.getDisplayNameColor());
        starredMsgTitle.setTextColor(MainActivity.getDisplayNameColor());
        statusTitle.setTextColor(MainActivity.getDisplayNameColor());

        emailTitle.setTextColor(MainActivity.getDisplayNameColor());
        phoneTitle.setTextColor(MainActivity.getDisplayNameColor());
        extnTitle.setTextColor(MainActivity.getDisplayNameColor());
        didTitle.setTextColor(MainActivity.getDisplayNameColor());
        totCountTitle.setTextColor(MainActivity.getDisplayNameColor());
        partyTitle.setTextColor(MainActivity.getDisplayNameColor());
        partyCountText.setTextColor(MainActivity.getDisplayNameColor());

        mutePeriodText.setTextColor(MainActivity.getLastMsgTextColor());
        notificationOptionText.setTextColor(MainActivity.getLastMsgTextColor());
        starredMsgCountText.setTextColor(MainActivity.getLastMsgTextColor());
        usernameText.setTextColor(MainActivity.getLastMsgTextColor());
        statusMsgText.setTextColor(MainActivity.getLastMsgTextColor());
        extnText.setTextColor(MainActivity.getLastMsgTextColor());
        didText.setTextColor(MainActivity.getLastMsgTextColor());
        emailText.setTextColor(MainActivity.getLastMsgTextColor());
        chatText.setTextColor(MainActivity.getLastMsgTextColor());
        audioText.setTextColor(MainActivity.getLastMsgTextColor());
        videoText.setTextColor(MainActivity.getLastMsgTextColor());

        participantSearchIcon.setColorFilter(MainActivity.getLastMsgTextColor());

        viewMoreText.setTextColor(MainActivity.getLastMsgTextColor());
        Drawable drawable = ImageUtils.getTintedDrawable(R.drawable.drop_down, -1, MainActivity.getLastMsgTextColor());
        viewMoreText.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
        totCountText.setTextColor(MainActivity.getLastMsgTextColor());

        // Section backgrounds use the highlight color on dark themes and the primary color
        // otherwise. The party list and the "more" button use the accent on light themes.
        if (ThemeManager.isDark())
        {
            mediaHolder.setBackgroundColor(MainActivity.getHighlightColor());
            notificationHolder.setBackgroundColor(MainActivity.getHighlightColor());
            blockContactLayout.setBackgroundColor(MainActivity.getHighlightColor());
            totCountHolder.setBackgroundColor(MainActivity.getHighlightColor());
            partyHolder.setBackgroundColor(MainActivity.getHighlightColor());

            phoneHolder.setBackgroundColor(MainActivity.getHighlightColor());
            extnHolder.setBackgroundColor(MainActivity.getHighlightColor());
            didHolder.setBackgroundColor(MainActivity.getHighlightColor());

            partyList.setBackgroundColor(MainActivity.getHighlightColor());
            viewMoreText.setBackgroundColor(MainActivity.getHighlightColor());
        }
        else
        {
            mediaHolder.setBackgroundColor(MainActivity.getThemeColorPrimary());
            notificationHolder.setBackgroundColor(MainActivity.getThemeColorPrimary());
            blockContactLayout.setBackgroundColor(MainActivity.getThemeColorPrimary());
            totCountHolder.setBackgroundColor(MainActivity.getThemeColorPrimary());
            partyHolder.setBackgroundColor(MainActivity.getThemeColorPrimary());
            phoneHolder.setBackgroundColor(MainActivity.getThemeColorPrimary());
            extnHolder.setBackgroundColor(MainActivity.getThemeColorPrimary());
            didHolder.setBackgroundColor(MainActivity.getThemeColorPrimary());

            partyList.setBackgroundColor(MainActivity.getThemeColorAccent());
            viewMoreText.setBackgroundColor(MainActivity.getThemeColorAccent());
        }

        if (ThemeManager.isGrayTheme())
        {
            profileImageHolder.setBackgroundColor(Color.LTGRAY);
            contentHolder.setBackgroundColor(Color.LTGRAY);
        }
        else
        {
            profileImageHolder.setBackgroundColor(MainActivity.getThemeColorPrimary());
            contentHolder.setBackgroundColor(MainActivity.getThemeColorAccent());
        }

        editPhotoIcon.setColorFilter(MainActivity.getTabColor(false));
    }

    /**
     * Deleted contacts have none of these views bound, so nothing is wired for them.
     */
    private void setupClickListeners()
    {
        if (buddy.isDeleted)
        {
            return;
        }

        progressBar.setVisibility(View.GONE);
        copyPhoneNumberIcon.setOnClickListener(this);
        extensionCallIcon.setOnClickListener(this);
        didCallIcon.setOnClickListener(this);
        editPhotoIcon.setOnClickListener(this);
        notificationLayout.setOnClickListener(this);
        mapIcon.setOnClickListener(this);
        showOnMapLayout.setOnClickListener(this);
        photoView.setOnClickListener(this);
        profileInitialText.setOnClickListener(this);
        blockContactLayout.setOnClickListener(this);
        partyAddIcon.setOnClickListener(this);
        participantSearchIcon.setOnClickListener(this);

        messageLayout.setOnClickListener(this);
        audioCallLayout.setOnClickListener(this);
        videoCallLayout.setOnClickListener(this);

        viewMoreText.setOnClickListener(this);

        // Long presses copy the shown text to the clipboard; returning false leaves the event
        // unconsumed.
        emailText.setOnLongClickListener(v -> onEmailLongClicked(v));

        extnText.setOnLongClickListener(v -> onExtnLongClicked(v));

        didText.setOnLongClickListener(v -> onDidLongClicked(v));

        // Each state change updates isAppBarExpanded and calls invalidateOptionsMenu so
        // onPrepareOptionsMenu re-tints the toolbar icons. Expanded and idle both set the flag
        // false; collapsed sets it true.
        appBarLayout.addOnOffsetChangedListener(new AppBarOffsetListener()
        {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, AppBarOffsetListener.AppBarState state)
            {
                if (state == AppBarOffsetListener.AppBarState.EXPANDED || state == AppBarOffsetListener.AppBarState.IDLE)
                {
                    isAppBarExpanded = false;
                    invalidateOptionsMenu();
                }
                else if (state == AppBarOffsetListener.AppBarState.COLLAPSED)
                {
                    isAppBarExpanded = true;
                    invalidateOptionsMenu();
                }
            }
        });
    }

    /**
     * Builds one phone row: the number on the start side and a call icon on the end side. A long
     * press copies the number, and tapping the icon opens the dialer. The context comes from
     * sInstance, which onCreate sets before bindViews can reach this method.
     */
    private RelativeLayout createAddressRow(final String addressText)
    {
        final Context ctx = getActiveInstance();
        // Padding and icon size are converted from dp so rows scale with screen density.
        int padding = ScreenUtils.dpToPx(10);
        int iconSize = ScreenUtils.dpToPx(30);

        RelativeLayout rlContainer = new RelativeLayout(ctx);

        TextView address = new TextView(ctx);
        ImageView callImage = new ImageView(ctx);

        RelativeLayout.LayoutParams rlParamsMain = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlParamsMain.setMargins(0, padding, 0, 0);

        rlContainer.setLayoutParams(rlParamsMain);

        // Both children are added before their layout params are read, so RelativeLayout gives
        // them its own default params and the casts to RelativeLayout.LayoutParams below succeed.
        rlContainer.addView(address);
        rlContainer.addView(callImage);

        rlContainer.setPaddingRelative(padding, padding, padding, padding);

        rlContainer.setOnLongClickListener(v ->
        {
            AppUtils.copyToClipboard(ctx, addressText, true);
            return false;
        });

        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) address.getLayoutParams();
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_START);

        address.setLayoutParams(rlParams);
        address.setEllipsize(TextUtils.TruncateAt.END);
        address.setText(addressText);
        address.setTextSize(20);

        rlParams = (RelativeLayout.LayoutParams) callImage.getLayoutParams();
        rlParams.height = iconSize;
        rlParams.width = iconSize;
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        rlParams.addRule(RelativeLayout.CENTER_VERTICAL);
        callImage.setLayoutParams(rlParams);
        callImage.setImageResource(R.drawable.audio_call_icon);

        callImage.setOnClickListener(v -> onDialerClicked(addressText, v));

        return rlContainer;
    }

    /**
     * Used only on the deleted-contact path. Each non-empty number gets a row and a 2 px gray
     * divider, sorted into the container for its type compared case-insensitively; any type other
     * than mobile, work or home goes to other. A number of type "Work" lands under the work
     * header, and a header is shown only once a row is added to it.
     */
    private void populateDetailRows()
    {
        if (buddy.phoneNumbers.size() > 0)
        {
            detailContainer.setVisibility(View.VISIBLE);
            detailContainer.setBackgroundColor(MainActivity.getThemeColorPrimary());

            // Clearing first keeps a second call from duplicating rows.
            homeContainer.removeAllViews();
            workContainer.removeAllViews();
            mobileContainer.removeAllViews();
            otherContainer.removeAllViews();

            for (int counter = 0; counter < buddy.phoneNumbers.size(); counter++)
            {
                ChatHelper.Contact.ContactNumber number = buddy.phoneNumbers.get(counter);

                if (TextUtils.isEmpty(number.number)) continue;

                RelativeLayout entry = createAddressRow(number.number);

                View view = new View(getActiveInstance());
                ViewGroup.LayoutParams lpView = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
                view.setBackgroundColor(Color.LTGRAY);
                view.setLayoutParams(lpView);
                TextView header;
                LinearLayout container;

                switch (number.type.toLowerCase())
                {
                    case "mobile":
                        container = mobileContainer;
                        mobileContainer.setVisibility(View.VISIBLE);
                        header = mobileHeader;
                        break;

                    case "work":
                        container = workContainer;
                        workContainer.setVisibility(View.VISIBLE);
                        header = workHeader;
                        break;
                    case "home":
                        container = homeContainer;
                        homeContainer.setVisibility(View.VISIBLE);
                        header = homeHeader;
                        break;
                    default:
                    {
                        container = otherContainer;
                        otherContainer.setVisibility(View.VISIBLE);
                        header = otherHeader;
                        break;
                    }
                }
                container.addView(entry);
                container.addView(view);

                header.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            detailContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the whole screen from buddy; onStart and onNewIntent both call it. isResumed is set
     * first so static updates are accepted from here on. With no buddy it sends back navigation to
     * MainActivity instead.
     */
    private void refreshBuddyView()
    {
        isResumed = true;

        if (buddy == null)
        {
            MainActivity.getInstance().onBackPressed();
            return;
        }

        ToastHelper.init(this);

        String[] names = AppController.getInstance().getContactDisplayParts(buddy);

        if (names == null)
        {
            return;
        }

        setTitleAndSubtitle(names[0], names[1]);

        // The photo loads before the deleted check, so deleted contacts still show their picture.
        loadProfilePhoto(true);

        editPhotoIcon.setVisibility(View.GONE);
        mapIcon.setVisibility(View.GONE);

        if (buddy.isDeleted)
        {
            return;
        }

        displayNameText.setVisibility(View.GONE);

        updatePhoneDisplay(false);
        updateStatusMessage();

        statusMsgText.setOnClickListener(v -> onStatusLinkClicked(v));

        // Blast groups return early, so the notification, mute and gallery steps below never run
        // for them and the rows tied to those features are hidden.
        if(buddy.isBlastGroup())
        {
            updateBlastInfo();

            mapIcon.setVisibility(View.GONE);
            showOnMapLayout.setOnClickListener(null);
            showOnMapLayout.setVisibility(View.GONE);

            mediaHolder.setVisibility(View.GONE);
            notificationHolder.setVisibility(View.GONE);
            phoneHolder.setVisibility(View.GONE);
            groupDisabledText.setVisibility(View.GONE);
            totCountHolder.setVisibility(View.GONE);

            return;
        }

        // Group and contact branches each load notificationSettings, in updateGroupInfo or just
        // below, and the options label below requires it to be loaded.
        if (buddy.isGroup)
        {
            phoneHolder.setVisibility(View.GONE);
            extnHolder.setVisibility(View.GONE);
            didHolder.setVisibility(View.GONE);
            updateGroupInfo();

            mapIcon.setVisibility(View.GONE);
            showOnMapLayout.setOnClickListener(null);
            showOnMapLayout.setVisibility(View.GONE);
        }
        else
        {
            // Empty extension and did fields hide their rows and splitters instead of showing
            // blank text.
            if (!TextUtils.isEmpty(buddy.extension))
            {
                extnText.setText(buddy.extension);
            }
            else
            {
                extnHolder.setVisibility(View.GONE);
                extensionSplitter.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(buddy.did))
            {
                didText.setText(buddy.did);
            }
            else
            {
                didHolder.setVisibility(View.GONE);
                didSplitter.setVisibility(View.GONE);
            }

            phoneHolder.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(buddy.email))
            {
                emailText.setText(buddy.email);
            }
            else
            {
                emailText.setVisibility(View.GONE);
                extensionSplitter.setVisibility(View.GONE);
                emailHolder.setVisibility(View.GONE);
            }
            // For a contact the party section lists the groups shared with this contact.
            loadCommonGroups();

            notificationSettings = Moca.instance().getNotificationsByContactNo(buddy.mobileNo);

            // The block row is shown only for address-book contacts, though updateBlockButton
            // below still sets its label and listener.
            if (!buddy.isFromAddressBook)
            {
                blockContactLayout.setVisibility(View.GONE);
            }

            updateBlockButton();

            mapIcon.setVisibility(View.VISIBLE);

            hideMapIcon();
        }

        String optionText;
        String optionKey;

        // The row label shows whether per-chat notification customization is on.
        if (notificationSettings.isCustomizationOn())
        {
            optionText = "Enabled";
            optionKey = "V380";
        }
        else
        {
            optionText = "Disabled";
            optionKey = "V381";
        }

        LanguageManager.getLocalized(optionKey, optionText);
        notificationOptionText.setText(optionText);

        // A null argument asks for a fresh starred count and shows the cached one meanwhile.
        updateStarredCount(null);
        // Passing true attaches the mute switch listener; this is the one place that does so.
        updateMuteState(true);

        // Chats of plain contacts are keyed by mobileNo. No chat or no messages hides the media
        // and total-count rows.
        ChatHelper.Conversation chat = AppController.getInstance().findChat(buddy.mobileNo);

        if (chat == null || chat.messages == null || chat.messages.size() == 0)
        {
            mediaHolder.setVisibility(View.GONE);
            totCountHolder.setVisibility(View.GONE);
        }
        else
        {
            // The cast assumes the conversation stores its messages in an ArrayList.
            ArrayList<ChatHelper.ChatMessage> messages = (ArrayList<ChatHelper.ChatMessage>) chat.messages;
            if (galleryHolder.getChildCount() > 0)
            {
                galleryHolder.removeAllViews();
            }
            mediaItems.clear();

            // Walks the list backwards, so the gallery shows messages in reverse of their stored
            // order.
            for (int i = messages.size() - 1; i >= 0; i--)
            {
                ChatHelper.ChatMessage item = messages.get(i);

                // Messages without a file, and hidden, deleted or notice messages, do not get
                // gallery entries.
                if (item.attachment == null || TextUtils.isEmpty(item.attachment.path) || item.isHidden
                        || item.deleted || item.isNotice())
                {
                    continue;
                }

                ChatHelper.MediaItem mediaItem = new ChatHelper.MediaItem();

                mediaItem.id = item.id;

                switch (item.type)
                {
                    case FtAudio:
                        mediaItem.kind = ChatHelper.MediaType.Audio;
                        break;
                    case FtVideo:
                        mediaItem.kind = ChatHelper.MediaType.Video;
                        break;
                    case FtImage:
                        mediaItem.kind = ChatHelper.MediaType.Image;
                        break;
                    case FtFile:
                        mediaItem.kind = ChatHelper.MediaType.Other;
                        break;
                    default:
                        // Other file types are not shown in the gallery
                        continue;
                }

                mediaItem.path = item.attachment.path;
                mediaItem.thumbPath = item.attachment.thumbPath;
                mediaItem.time = item.time;

                // Creating the view also stores its ImageView in mediaItem, where ThumbnailTask
                // later writes the decoded bitmap.
                View tv = createGalleryItemView(mediaItem);
                galleryHolder.addView(tv);
                mediaItems.add(mediaItem);
            }

            if (!mediaItems.isEmpty())
            {
                mediaCountText.setText("" + mediaItems.size());
                // The count label is the number of gallery entries; thumbnail decoding starts 500
                // ms later through refreshRunnable.
                handler.postDelayed(refreshRunnable, 500);
            }
            else
            {
                mediaHolder.setVisibility(View.GONE);
            }

            onRefreshDone();
            // Reapplies the enabled or disabled state of the action rows to the current buddy
            // without refetching it.
            refreshBuddy(false);

            // Posted so the scroll to the top runs after the new views are laid out.
            contentScrollView.post(() -> scrollContentToTop());
        }
    }

    /**
     * Builds one gallery cell: a 250 px square holding a 220 px center-cropped icon, sized in raw
     * pixels. The icon is tinted until ThumbnailTask delivers a bitmap, and the file path is kept
     * as the view tag.
     */
    private View createGalleryItemView(ChatHelper.MediaItem item)
    {
        final LinearLayout entry = new LinearLayout(context);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(250, 250);

        entry.setLayoutParams(layoutParams);
        entry.setGravity(Gravity.CENTER);

        final ImageView imageView = new ImageView(context);
        LinearLayout.LayoutParams imageLayout =
                new LinearLayout.LayoutParams(220, 220);

        imageView.setLayoutParams(imageLayout);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setColorFilter(MainActivity.getTabColor(false));
        imageView.setTag(item.path);

        item.imageView = imageView;

        imageView.setOnClickListener(v -> onGalleryItemClicked(item, v));

        int res;

        switch (item.kind)
        {
            case Image:
                res = R.drawable.filepicker_image_icon;
                break;
            case Audio:
                res = R.drawable.filepicker_audio_icon;
                break;
            case Video:
                res = R.drawable.filepicker_video_icon;
                break;
            default:
                res = R.drawable.filepicker_file_icon;
                break;
        }

        imageView.setImageResource(res);

        entry.addView(imageView);

        return entry;
    }

    /**
     * Returns only the image entries, in gallery order, for a swipeable viewer, and sets
     * currentImageIndex to the position whose path matches start. With entries [video, img1, img2]
     * and start img2, the list is [img1, img2] and the index is 1. If several share the path the
     * last match wins; if none match, the index keeps its old value.
     */
    private ArrayList<ChatHelper.MediaItem> collectImageItems(ChatHelper.MediaItem start)
    {
        ArrayList<ChatHelper.MediaItem> items = new ArrayList<>();

        int i;
        for (i = 0; i < mediaItems.size(); i++)
        {
            ChatHelper.MediaItem item = mediaItems.get(i);
            if(item.kind == ChatHelper.MediaType.Image)
            {
                items.add(item);
            }
        }

        for (i = 0; i < items.size(); i++)
        {
            if (start.path.equals(items.get(i).path))
            {
                currentImageIndex = i;
            }
        }

        return items;
    }

    /**
     * A missing or unreadable file shows a toast and stays on this screen. Otherwise the screen
     * closes and MainActivity's media viewer opens for audio, video or images; other files are
     * opened externally through AppUtils.openFile.
     */
    private void onGalleryItemClicked(ChatHelper.MediaItem item, View v)
    {
        if (!FileUtils2.isReadableFile(item.path))
        {
            LanguageManager.getLocalized("", "File is not available in your internal storage");
            ToastHelper.showToastWithDuration("File is not available in your internal storage", -1);
            return;
        }

        BuddyProfileActivity.getActiveInstance().finish();
        ChatHelper.ShareItem info = new ChatHelper.ShareItem();
        // Group chats are keyed by the group key and contact chats by mobileNo, matching how chats
        // are looked up elsewhere.
        info.chatKey = buddy.isGroup ? AppController.toGroupKey(buddy.groupId) : buddy.mobileNo;

        switch (item.kind)
        {
            case Audio:
                info.kind = ChatHelper.MediaType.Audio;
                info.path = item.path;
                break;
            case Video:
                info.kind = ChatHelper.MediaType.Video;
                info.path = item.path;
                break;
            case Image:
                // Images open with every image entry so the viewer can page between them, starting
                // at the tapped one.
                ArrayList<ChatHelper.MediaItem> images = collectImageItems(item);
                info.kind = ChatHelper.MediaType.Image;
                info.entries = images;
                info.startIndex = currentImageIndex;
                break;
            default:
                AppUtils.openFile(BuddyProfileActivity.getActiveInstance(), item.path);
                return;
        }

        MainActivity.getInstance().showScreen(ChatHelper.ScreenType.MediaViewer, info);
    }

    /**
     * Fills the screen for a blast group. If the blast group no longer exists, it closes and shows
     * the chat list. Member display names form the subtitle through List.toString, so members Ann
     * and Bob show as "[Ann, Bob]". Block, mute and add-member controls are hidden.
     */
    private void updateBlastInfo()
    {
        if (AppController.getInstance().findBlastGroup(buddy.groupId) == null)
        {
            finish();
            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Chats);
            return;
        }

        buddy.displayName = buddy.displayName;

        blockContactLayout.setVisibility(View.GONE);
        blockContactLayout.setOnClickListener(null);
        muteRowLayout.setVisibility(View.GONE);
        partyAddIcon.setVisibility(View.GONE);

        groupMembers.clear();
        groupMemberNames.clear();

        List<ChatHelper.Contact> members = AppController.getInstance().getBlastGroupContacts(buddy.groupId);

        if (members != null)
        {
            for (ChatHelper.Contact member : members)
            {
                groupMembers.add(member);
                groupMemberNames.add(member.displayName);
            }
        }

        setTitleAndSubtitle(buddy.displayName, groupMemberNames.toString());

        if (groupMembers.size() > 0)
        {
            partyHolder.setVisibility(View.VISIBLE);
            partyList.setVisibility(View.VISIBLE);
            refreshPartyList();
        }
        else
        {
            partyHolder.setVisibility(View.GONE);
            partyList.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the screen for a group. If the group no longer exists, it closes and reports to
     * MainActivity. The role is worked out before updateBlockButton uses it, and ownerId is set
     * before loadGroupMembers, which may replace it. Notification settings are loaded here because
     * refreshBuddyView reads them right after.
     */
    private void updateGroupInfo()
    {
        ChatHelper.GroupInfo group = AppController.getInstance().findGroup(buddy.groupId);

        if (group == null)
        {
            finish();
            MainActivity.getInstance().handleInitEvent(TAG + "->updateGroupInfo");
            return;
        }

        buddy.displayName = buddy.displayName = group.groupName;

        // Archived groups keep the notification row on screen but it no longer reacts to taps.
        if (group.isArchived)
        {
            notificationLayout.setOnClickListener(null);
        }

        MOCA_GROUP_ROLE role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;

        // A group created by the signed-in user makes them owner without scanning members;
        // otherwise their role comes from their own entry in the member list, and participant is
        // the default when none is found.
        if(MainActivity.isOwnUser(group.mobileNo))
        {
            role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER;
        }
        else
        {
            List<MOCA_GROUP_CONTACT> contacts = Moca.instance().getContactsByGroupId(buddy.groupId);

            if(contacts != null)
            {
                for(MOCA_GROUP_CONTACT contact : contacts)
                {
                    if(MainActivity.isOwnUser(contact.mobileNo))
                    {
                        role = contact.role;
                        break;
                    }
                }
            }
        }

        groupRole = role;

        updateBlockButton();

        ownerId = group.mobileNo;

        loadGroupMembers();

        // The disabled banner shows only for a group that is disabled but not archived.
        int disabledVisibility = !group.isArchived && !group.isEnabled ? View.VISIBLE : View.GONE;
        groupDisabledText.setVisibility(disabledVisibility);

        // Archived or disabled groups allow no photo edits or new members. Otherwise only the
        // group owner or an id in adminIds gets the add icon.
        if (group.isArchived || !group.isEnabled)
        {
            editPhotoIcon.setVisibility(View.GONE);
            partyAddIcon.setVisibility(View.INVISIBLE);

            partyAddIcon.setOnClickListener(null);
        }
        else
        {
            if (!(group.isOwner() || adminIds.contains(MainActivity.accountInfo.getLoginId())))
            {
                partyAddIcon.setVisibility(View.INVISIBLE);
                partyAddIcon.setOnClickListener(null);
            }
            else
            {
                partyAddIcon.setVisibility(View.VISIBLE);
                partyAddIcon.setOnClickListener(this);
            }
        }

        // The edit menu item depends on groupRole and the group state, so the menu is rebuilt.
        invalidateOptionsMenu();

        refreshTitleFromBuddy();

        notificationSettings = Moca.instance().getNotificationsByGroupId(buddy.groupId);
        loadProfilePhoto(false);

        refreshPartyList();
    }

    /**
     * Shows at most the first 10 rows in the list and sizes it to exactly that many rows, 69 or 72
     * dp each. With 14 members the count reads "(14)", the link reads "4 more" and the list is 10
     * rows tall. The link text is built even with fewer than 11 members but is then hidden.
     * Compact rows are used for anything other than a group.
     */
    private void refreshPartyList()
    {
        // The adapter and its click listener are created once and reused on later refreshes.
        if(groupAdapter == null)
        {
            groupAdapter = new GroupContactAdapter(this);
            partyList.setAdapter(groupAdapter);
            partyList.setOnItemClickListener((parent, view, position, id) -> onGroupMemberClicked(parent, view, position, id));
        }

        partyCountText.setText("(" + groupMembers.size() + ")");
        viewMoreText.setText(LanguageManager.formatString("", "%s more", String.valueOf(groupMembers.size() - 10)));

        if(groupMembers.size() > 10)
        {
            viewMoreText.setVisibility(View.VISIBLE);
        }
        else
        {
            viewMoreText.setVisibility(View.GONE);
        }

        int c = Math.min(10, groupMembers.size());
        // Any open member menu is closed, since the rows it refers to may have changed.
        showMessageMenu(false, null);
        ViewGroup.LayoutParams lay = partyList.getLayoutParams();
        lay.height = ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 69 : 72) * c;
        groupAdapter.setItems(groupMembers.subList(0, c), !buddy.isGroup);
    }

    private void onGroupMemberClicked(AdapterView<?> parent, View view, int position, long id)
    {
        groupAdapter.showMessageMenuFor(position);
    }

    /**
     * Rows for the party list. items and icons are parallel lists indexed by row position and are
     * rebuilt together in setItems.
     */
    private class GroupContactAdapter extends BaseAdapter
    {
        private final List<ChatHelper.Contact> items = new ArrayList<>();
        private final List<ImageLoader.ImageRequest> icons = new ArrayList<>();
        private final LayoutInflater inflater;
        private final float iconSize;
        private boolean isCompact = false;

        private GroupContactAdapter(Context context)
        {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            iconSize = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public ChatHelper.Contact getItem(int i)
        {
            return items.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        /**
         * The signed-in user's own row opens no menu unless the entry is a blast group.
         */
        void showMessageMenuFor(int index)
        {
            ChatHelper.Contact contact = getItem(index);

            if (!MainActivity.isOwnUser(contact.mobileNo) || contact.isBlastGroup())
            {
                showMessageMenu(true, contact);
            }
        }

        /**
         * Replaces the rows and prepares per-row text and image requests. Groups show their
         * subtitle as the status. Plain contacts get an "[Admin]" label when they are ownerId and
         * "[Moderator]" when listed in adminIds. Blast groups list their member names joined with
         * ", ". Null or empty input just clears the list.
         */
        void setItems(List<ChatHelper.Contact> input, boolean compact)
        {
            isCompact = compact;

            items.clear();
            icons.clear();

            if (input == null || input.size() == 0)
            {
                notifyDataSetChanged();
                return;
            }

            for (int index = 0; index < input.size(); index++)
            {
                ChatHelper.Contact memberContact = input.get(index);
                memberContact.normalize();
                memberContact.displayName = memberContact.displayName;

                if(memberContact.isGroup)
                {
                    String[] displayParts = AppController.getInstance().getContactDisplayParts(memberContact);
                    if (displayParts != null)
                    {
                        memberContact.statusMsg = displayParts[1];
                    }
                }
                else if(!memberContact.isBlastGroup())
                {
                    if(MainActivity.isOwnUser(memberContact.mobileNo))
                    {
                        // The signed-in user's row shows the account's own status text.
                        memberContact.statusMsg = MainActivity.accountInfo.statusMsg;
                    }

                    if(memberContact.mobileNo.equals(ownerId))
                    {
                        memberContact.roleLabel = "[Admin]";
                    }
                    else if(adminIds.contains(memberContact.mobileNo))
                    {
                        memberContact.roleLabel = "[Moderator]";
                    }
                    else
                    {
                        memberContact.roleLabel = "";
                    }
                }
                else
                {
                    ChatHelper.TimedList blastGroup = AppController.getInstance().findBlastGroup(memberContact.groupId);

                    if(blastGroup != null)
                    {
                        StringBuilder nameList = new StringBuilder();

                        for(String mem : blastGroup.members)
                        {
                            // The first character of each stored blast member entry is dropped
                            // before the contact lookup; entries with no matching contact are left
                            // out of the list.
                            ChatHelper.Contact c = AppController.getInstance().findContact(mem.substring(1));

                            if(c != null)
                            {
                                nameList.append(c.displayName);
                                nameList.append(", ");
                            }
                        }

                        memberContact.statusMsg = nameList.toString();
                    }
                }

                items.add(memberContact);

                // The cache key joins mobileNo and groupId so a contact and a group never share a
                // cached image.
                ImageLoader.ImageRequest request =
                        new ImageLoader.ImageRequest(memberContact.mobileNo + "_" + memberContact.groupId, index, -1);

                request.setSizeFloat(iconSize, iconSize);

                if (memberContact.isGroup)
                {
                    request.setPlaceholderId(R.drawable.group);
                    request.setSource(memberContact.picturePath, null);
                }
                else if (memberContact.isBlastGroup())
                {
                    request.setPlaceholderId(R.drawable.group);
                    request.setSource(null, null);
                }
                else
                {
                    if (MainActivity.isOwnUser(memberContact.mobileNo))
                    {
                        request.setSource(MainActivity.accountInfo.picturePath, "");
                    }
                    else
                    {
                        request.setSource(memberContact.picturePath, memberContact.photoUri);
                    }

                    // Contact rows get initials as a caption, shown when no picture is available.
                    request.setCaption(ChatHelper.initials(memberContact.displayName));
                }

                icons.add(request);
            }
            notifyDataSetChanged();
        }

        /**
         * Standard holder pattern: views are looked up once per inflated row and reused through
         * the tag. Compact rows hide the role and give the name the full width. Otherwise a
         * non-empty role label takes 25 percent of the row and the name 75 percent.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.buddy_profile_group_contact_item, parent, false);

                holder = new ViewHolder();

                holder.presenceView = convertView.findViewById(R.id.bpgciVBuddyPresence);
                holder.blockedIcon = convertView.findViewById(R.id.bpgciIvBlocked);
                holder.photo = convertView.findViewById(R.id.bpgciIvPhoto);
                holder.initialText = convertView.findViewById(R.id.bpgciTvChar);
                holder.nameText = convertView.findViewById(R.id.bpgciTvDisplayName);
                holder.mobileText = convertView.findViewById(R.id.bpgciTvMobileNumber);
                holder.statusText = convertView.findViewById(R.id.bpgciTvStatus);
                holder.roleText = convertView.findViewById(R.id.bpgciTvGroupRole);
                holder.loginText = convertView.findViewById(R.id.bpgciTvBuddyLoginName);

                holder.photo.setClipToOutline(true);
                holder.initialText.setClipToOutline(true);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            final ChatHelper.Contact item = getItem(position);
            holder.nameText.setText(item.isBlastGroup() ? String.format("[Blast]%s", item.displayName) : item.displayName);
            holder.nameText.setTextColor(MainActivity.getDisplayNameColor());

            holder.mobileText.setVisibility(View.GONE);

            if (TextUtils.isEmpty(item.statusMsg))
            {
                holder.statusText.setVisibility(View.GONE);
            }
            else
            {
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText(item.statusMsg);
            }

            LinearLayout.LayoutParams nameParams =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);

            if (isCompact)
            {
                holder.roleText.setVisibility(View.GONE);
                holder.statusText.setText(item.statusMsg);

                holder.loginText.setVisibility(View.GONE);

                nameParams.weight = 1.0f;
            }
            else
            {
                holder.roleText.setText(item.roleLabel);

                if (!TextUtils.isEmpty(item.roleLabel))
                {
                    holder.roleText.setVisibility(View.VISIBLE);
                    nameParams.weight = 0.75f;

                    final LinearLayout.LayoutParams roleParams =
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);

                    roleParams.weight = 0.25f;
                    roleParams.setMarginStart(3);
                    roleParams.setMarginEnd(3);

                    holder.roleText.setLayoutParams(roleParams);
                    holder.roleText.setTextColor(MainActivity.getDisplayNameColor());
                }
                else
                {
                    nameParams.weight = 1.0f;
                    holder.roleText.setVisibility(View.GONE);
                }

                holder.loginText.setVisibility(View.GONE);
            }

            holder.nameText.setLayoutParams(nameParams);

            // Tapping the photo or the initials opens a chat with that row, except for the
            // signed-in user's own row.
            holder.photo.setOnClickListener(v ->
            {
                if (!MainActivity.isOwnUser(item.mobileNo))
                {
                    MainActivity.getInstance().startChatSession(BuddyProfileActivity.getActiveInstance(), item, item.groupId);
                }
            });

            holder.initialText.setOnClickListener(v ->
            {
                if(MainActivity.isOwnUser(item.mobileNo) == false)
                {
                    MainActivity.getInstance().startChatSession(BuddyProfileActivity.getActiveInstance(), item, item.groupId);
                }
            });

            holder.blockedIcon.setVisibility(item.isBlocked ? View.VISIBLE : View.GONE);
            AppUtils.setPresenceDot(true, item.isFromAddressBook, holder.presenceView, item.presence);

            // A preset icon resource wins over the image request prepared in setItems.
            if(item.iconResId != -1)
            {
                holder.photo.setImageResource(item.iconResId);
            }
            else
            {
                ImageLoader.ImageRequest request = icons.get(position);
                MainActivity.helper.display(holder.photo, holder.initialText, request);
            }

            return convertView;
        }

        private class ViewHolder
        {
            private ImageView photo, blockedIcon;
            private TextView initialText, nameText, mobileText, statusText, roleText, loginText;
            private View presenceView;
        }
    }

    private void onDialerClicked(String number, View v)
    {
        finish();
        MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Dialer, number);
    }

    /**
     * With refresh true the contact is fetched again by mobileNo and may turn out null, in which
     * case nothing changes. Actions are enabled only for an active, non-temporary, non-disabled
     * contact.
     */
    public void refreshBuddy(boolean refresh)
    {
        if(refresh)
        {
            buddy = AppController.getInstance().findContact(buddy.mobileNo);
        }

        if(buddy == null)
        {
            return;
        }

        boolean enable = buddy.isActive && !buddy.isTemp && !buddy.isDisabled;
        setContactActionsEnabled(enable);
    }

    /**
     * Dispatches taps by view id. Navigation actions close this screen first and then ask
     * MainActivity for the target screen.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.bpfIvCopyPhoneNumber:
            {
                // Copies whatever updatePhoneDisplay last wrote into the username row.
                String numberToCopy = usernameText.getText().toString();
                AppUtils.copyToClipboard(BuddyProfileActivity.getActiveInstance(), numberToCopy, true);
                return;
            }
            case R.id.bpfIvDidCall:
            {
                finish();
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Dialer, buddy.did);
                return;
            }
            case R.id.bpfIvEditPhoto:
            {
                // The remove option is offered only while a real picture is on screen.
                boolean removeVisible = isPhotoFullscreen || isPhotoCropped;
                AttachmentMenu.showMenu(BuddyProfileActivity.getActiveInstance(), removeVisible, buddy);
                return;
            }
            case R.id.bpfTvPartyAdd:
            {
                // Taps are ignored for a disabled group. Otherwise the screen closes, and the
                // picker opens only when the signed-in user owns the group or is in adminIds.
                if(buddy.isGroup)
                {
                    ChatHelper.GroupInfo group = AppController.getInstance().findGroup(buddy.groupId);

                    if(group != null && group.isEnabled == false)
                    {
                        return;
                    }
                }

                finish();

                if(MainActivity.isOwnUser(ownerId) || adminIds.contains(MainActivity.accountInfo.getLoginId()))
                {
                    ContactsPickerFragment.openPicker(ContactsPickerFragment.PickerType.AddContactToGroup, buddy.groupId, null, "Already created group", null);
                }

                return;
            }
            case R.id.bpfTvViewMore:
            {
                finish();
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.GroupParticipants, buddy);
            }
            // falls through
            case R.id.bpfIvSearchParticipant:
            {
                finish();
                buddy.openedFrom = "search";
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.GroupParticipants, buddy);
                return;
            }
            case R.id.bpfLlMessage:
                finish();
                MainActivity.getInstance().openChat(buddy.mobileNo);
                return;
            case R.id.bpfLlAudioCall:
            case R.id.bpfLlVideoCall:
            {
                // A blocked contact gets an unblock dialog instead of a call. Audio and video
                // share this path, and the tapped view id chooses video.
                if(buddy.isBlocked)
                {
                    String msg = LanguageManager.formatString("", "Unblock %s to place a %s call", buddy.displayName, MainActivity.getAppName());
                    LanguageManager.getLocalized("V146", "UNBLOCK");
                    LanguageManager.getLocalized("D22", "CANCEL");
                    CallHelper.showUnblockDialog(BuddyProfileActivity.getActiveInstance(), null,
                            msg, "UNBLOCK", "CANCEL", buddy.mobileNo);
                }
                else
                {
                    CallHelper.makeCall(buddy.mobileNo, v.getId() == R.id.bpfLlVideoCall);
                }
                return;
            }
            case R.id.bpfLlBlockContact:
            {
                // Groups pass a mode based on whether the group is enabled; contacts pass a mode
                // based on whether they are blocked. MuteActions confirms the action.
                if (buddy.isGroup)
                {
                    ChatHelper.GroupInfo group = AppController.getInstance().findGroup(buddy.groupId);

                    MuteActions.showConfirmDialog(this, group.groupId, !group.isEnabled ? 1 : 0, group.groupName, null);
                }
                else
                {
                    MuteActions.showConfirmDialog(this, null, !buddy.isBlocked ? 3 : 2,
                            buddy.displayName, buddy.mobileNo);
                }
                return;
            }
            case R.id.bpfLlMute:
            {
                saveMuteChange();
                return;
            }
            case R.id.bpfLlNotification:
            {
                finish();
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Settings, buddy);
                return;
            }
            case R.id.bpfIvPhoto:
            {
                // With no picture on screen, a tap on an enabled group's placeholder opens the
                // photo editor, for owners and moderators only. A tap on a shown picture opens it
                // full screen.
                if (!isPhotoFullscreen && !isPhotoCropped)
                {
                    if (buddy.isGroup)
                    {
                        ChatHelper.GroupInfo group = AppController.getInstance().findGroup(buddy.groupId);
                        if (group != null && !group.isEnabled)
                        {
                            return;
                        }
                        if (groupRole != MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT)
                        {
                            editPhotoIcon.performClick();
                        }
                    }
                    return;
                }
                finish();
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ProfileFullImage, buddy);
                return;
            }
            case R.id.bpfLlShowOnMap:
            case R.id.bpfIvMap:
            {
                // Without a stored location pin for this contact it only shows a toast.
                if (CallManager.findPin(buddy.mobileNo) == null)
                {
                    LanguageManager.getLocalized("W70", "Contact location is not available.");
                    ToastHelper.showToastWithDuration("Contact location is not available.", -1);
                    return;
                }
                finish();
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ContactMap, buddy);
                return;
            }
            case R.id.bpfIvExtensionCall:
            {
                finish();
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Dialer, buddy.extension);
                return;
            }

        }
    }

    private void scrollContentToTop()
    {
        contentScrollView.scrollTo(0, 0);
    }

    /**
     * Completion callback from ProfileImageTask; only the finished call changes state. A real or
     * cropped picture fills the holder. With no picture, a contact with non-empty initials keeps
     * its current layout, while groups and contacts without initials get the placeholder centered
     * at its natural size.
     */
    private void applyPhotoScale(boolean finished, boolean fullscreen, boolean cropped)
    {
        if (finished)
        {
            isPhotoFullscreen = fullscreen;
            isPhotoCropped = cropped;

            if (progressBar.getVisibility() == View.VISIBLE)
            {
                progressBar.setVisibility(View.GONE);
            }

            RelativeLayout.LayoutParams lParamsPhoto;

            if (isPhotoCropped || isPhotoFullscreen)
            {
                photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                lParamsPhoto = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                photoView.setLayoutParams(lParamsPhoto);
            }
            else
            {
                if (!TextUtils.isEmpty(ChatHelper.initials(buddy.displayName)) && !buddy.isGroup)
                {
                    return;
                }
                photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                lParamsPhoto = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lParamsPhoto.addRule(RelativeLayout.CENTER_IN_PARENT);
                photoView.setLayoutParams(lParamsPhoto);
            }
        }
    }

    /**
     * Shows the cached thumbnail at once through MainActivity.helper, then starts a
     * ProfileImageTask that may replace it and reports back through applyPhotoScale. Any earlier
     * load is cancelled first so two tasks never write to the same views. forceUpdate is passed to
     * the task through setGroup.
     */
    private void loadProfilePhoto(boolean forceUpdate)
    {
        cancelPhotoLoad();

        String key = buddy.isGroup ? AppController.toGroupKey(buddy.groupId) : buddy.mobileNo;

        ImageLoader.ImageRequest request = new ImageLoader.ImageRequest(key, 0, R.drawable.profile_icon);

        float size = getActiveInstance().getResources().getDimension(R.dimen.buddy_profile_icon_size);
        request.setSizeFloat(size, size);
        request.setSource(FileUtils2.getCustomThumbPath(buddy.picturePath), null);

        MainActivity.helper.display(photoView, profileInitialText, request);

        photoLoadTask = new ProfileImageTask(false, buddy);
        photoLoadTask.bind(progressBar, photoView, profileInitialText, this::applyPhotoScale);
        photoLoadTask.setGroup(forceUpdate);
        photoLoadTask.execute();
    }

    /**
     * Requires notificationSettings to be loaded. A missing or disabled contact hides the mute and
     * block rows. The switch is set before the listener is attached, so the first fill does not
     * save anything. On later calls the existing listener fires whenever setChecked changes the
     * state.
     */
    private void updateMuteState(boolean addListener)
    {
        if (buddy == null || buddy.isDisabled)
        {
            muteLayout.setVisibility(View.GONE);
            blockContactLayout.setVisibility(View.GONE);
            blockContactText.setOnClickListener(null);
            return;
        }

        muteSwitch.setChecked(notificationSettings.isMuteActive());

        if (notificationSettings.isMuteActive())
        {
            // While muted, the row shows the expiry time; otherwise a fixed disabled label.
            mutePeriodText.setText(LanguageManager.formatString("V384", "Until %s",
                    AppUtils.formatDateTime(notificationSettings.getMuteExpireAt())));
        }
        else
        {
            LanguageManager.getLocalized("V381", "Disabled");
            mutePeriodText.setText("Disabled");
        }

        if (addListener)
        {
            muteSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onMuteToggled(buttonView, isChecked));
        }
    }

    private void onMuteToggled(CompoundButton buttonView, boolean isChecked)
    {
        saveMuteChange();
    }

    /**
     * Copies the mute flag from notificationSettings, not from the switch, onto the chat and
     * stores it through updateChats. With no matching chat nothing is saved.
     */
    private void saveMuteChange()
    {
        if (buddy == null)
        {
            return;
        }

        List<ChatHelper.Conversation> chats = new ArrayList<>();
        // The chat key is resolved from both ids so group and contact chats are both found.
        String chatKey = AppController.getInstance().resolveChatKey(buddy.mobileNo, buddy.groupId);
        ChatHelper.Conversation chat = AppController.getInstance().findChat(chatKey);

        if (chat != null)
        {
            if (notificationSettings != null)
            {
                chat.isMuted = notificationSettings.isMuteActive();
            }

            chats.add(chat);
            AppController.getInstance().updateChats(chats);
        }
    }

    private boolean onEmailLongClicked(View view)
    {
        String emailText = this.emailText.getText().toString();
        AppUtils.copyToClipboard(getActiveInstance(), emailText, true);
        return false;
    }

    private boolean onExtnLongClicked(View view)
    {
        String text = extnText.getText().toString();
        AppUtils.copyToClipboard(getActiveInstance(), text, true);
        return false;
    }

    private boolean onDidLongClicked(View view)
    {
        String text = didText.getText().toString();
        AppUtils.copyToClipboard(getActiveInstance(), text, true);
        return false;
    }

    /**
     * Writes buddy.mobileNo into the username row, where the copy icon reads it back.
     */
    public void updatePhoneDisplay(boolean showMobileNumber)
    {
        usernameText.setText(buddy.mobileNo);
    }

    private void onStatusLinkClicked(View view)
    {
        // The links dialog opens only for a visible status message that contains a link, the same
        // test updateStatusMessage uses to render links.
        if (!TextUtils.isEmpty(buddy.statusMsg) && !buddy.isHidden
                && LinkUtils.containsLink(buddy.statusMsg))
        {
            LinkUtils.showLinksDialog(BuddyProfileActivity.getActiveInstance(), buddy.statusMsg);
        }
    }

    /**
     * Groups: archived groups, or users who are neither owner nor moderator, get no row at all;
     * otherwise it reads DISABLE or ENABLE by group state. Contacts: it reads UNBLOCK or BLOCK by
     * block state. The click listener is attached at the end only on the paths that keep the row.
     */
    private void updateBlockButton()
    {
        if (buddy.isGroup)
        {
            ChatHelper.GroupInfo group = AppController.getInstance().findGroup(buddy.groupId);

            if (group == null)
            {
                return;
            }

            if(group.isArchived)
            {
                blockContactLayout.setVisibility(View.GONE);
                blockContactLayout.setOnClickListener(null);
                return;
            }

            if (groupRole != MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER && groupRole != MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR)
            {
                blockContactLayout.setVisibility(View.GONE);
                blockContactLayout.setOnClickListener(null);
                return;
            }
            else
            {
                String text = group.isEnabled ? "DISABLE" : "ENABLE";
                LanguageManager.getLocalized(group.isEnabled ? "V382" : "V383", text);
                blockContactText.setText(text);

                blockContactLayout.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            String text = buddy.isBlocked ? "UNBLOCK" : "BLOCK";
            LanguageManager.getLocalized(buddy.isBlocked ? "V146" : "V252", text);
            blockContactText.setText(text);
        }

        blockContactLayout.setOnClickListener(this);
    }

    /**
     * Lets other code set the label from a status word after an action finishes. DISABLE and
     * ENABLE also show or hide the disabled-group banner; unknown words change nothing.
     */
    public void updateBlockStatus(String blockStatus)
    {
        switch (blockStatus)
        {
            case "BLOCK":
                LanguageManager.getLocalized("V252", "BLOCK");
                blockContactText.setText("BLOCK");
                break;
            case "UNBLOCK":
                LanguageManager.getLocalized("V146", "UNBLOCK");
                blockContactText.setText("UNBLOCK");
                break;
            case "DISABLE":
                LanguageManager.getLocalized("V38", "DISABLE");
                blockContactText.setText("DISABLE");
                groupDisabledText.setVisibility(View.VISIBLE);
                break;
            case "ENABLE":
                LanguageManager.getLocalized("V383", "ENABLE");
                blockContactText.setText("ENABLE");
                groupDisabledText.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void hideMapIcon()
    {
        mapIcon.setVisibility(View.GONE);
    }

    /**
     * Refreshes the count, then starts a search for this chat's starred messages under a unique
     * "starmsg" reference built from the current time.
     */
    private void onStarredMessageClicked(View view)
    {
        updateStarredCount(null);
        String referenceId = ("starmsg" + System.currentTimeMillis());
        ChatHelper.Contact contact = buddy;

        String identifier = contact.isGroup ? contact.groupId : contact.mobileNo;
        String key = contact.isGroup ? "groupstarmsg" : "contactstarmsg";

        Moca.instance().searchPaginationData(referenceId, -1, -1,
                key, identifier, null);
    }

    /**
     * With no text given, it asks the SDK for a fresh count and shows the cached value for now,
     * defaulting to "0". The cache key joins "starmsgcount" with the group id or mobileNo, so a
     * contact "abc" reads "starmsgcountabc". A non-empty argument is shown as given.
     */
    public void updateStarredCount(String countText)
    {
        if(TextUtils.isEmpty(countText))
        {
            String referenceId = ("starmsg" + System.currentTimeMillis());
            ChatHelper.Contact contact = buddy;

            String identifier = contact.isGroup ? contact.groupId : contact.mobileNo;
            String key = contact.isGroup ? "groupstarmsg" : "contactstarmsg";
            Moca.instance().requestMessageCount(referenceId, key, identifier);

            String countKey = "starmsgcount" + (buddy.isGroup ? buddy.groupId : buddy.mobileNo);
            countText = AppPrefs.getGlobalString(countKey, "0");
        }

        starredMsgCountText.setText(countText);
    }

    /**
     * Only plain contacts are refetched; a missing stored contact keeps the current object.
     */
    public void reloadBuddy()
    {
        if(!buddy.isGroup)
        {
            ChatHelper.Contact c = AppController.getInstance().findContact(buddy.mobileNo);

            if(c != null)
            {
                buddy = c;
            }
        }

        refreshTitleFromBuddy();
    }

    /**
     * If the state changes this fires the mute listener, which saves through saveMuteChange.
     */
    public void setMuteChecked(boolean isChecked)
    {
        muteSwitch.setChecked(isChecked);
    }

    /**
     * Written to both the action bar and the collapsing toolbar so the subtitle shows in either
     * state.
     */
    public void setSubtitle(String subtitle)
    {
        if (subtitle == null)
        {
            subtitle = "";
        }

        if(null != getSupportActionBar())
        {
            getSupportActionBar().setSubtitle(subtitle);
        }

        collapsingToolbar.setSubtitle(subtitle);
    }

    /**
     * Entry point for outside updates, ignored unless the screen is started and showing a
     * non-deleted buddy. The mode is matched by substring, so a mode containing "info" takes the
     * info branch. Only branches for a mode containing "mute" reach the final updateMuteState
     * call.
     */
    public static void onBuddyChanged(String groupId, String buddyId, String mode)
    {
        if(sInstance == null || !sInstance.isResumed || sInstance.buddy == null)
        {
            return;
        }

        if(sInstance.buddy.isDeleted)
        {
            return;
        }

        if(sInstance.buddy.isGroup == false)
        {
            // Common groups reload for any contact update, even one about another contact, since
            // that contact's membership may have changed.
            sInstance.loadCommonGroups();

            if(sInstance.buddy.mobileNo.equals(buddyId) == false)
            {
                return;
            }

            sInstance.buddy = AppController.getInstance().findContact(buddyId);

            if(mode == null)
            {
                return;
            }

            sInstance.buddy = AppController.getInstance().findContact(buddyId);

            // Status changes redraw only the status row and title.
            if(mode.contains("info"))
            {
                sInstance.updateStatusMessage();
                return;
            }

            if(mode.contains("block") || mode.contains("unblock"))
            {
                // The label follows the refetched contact's block state, and the photo reloads as
                // well.
                String text = sInstance.buddy.isBlocked ? "UNBLOCK" : "BLOCK";
                LanguageManager.getLocalized(sInstance.buddy.isBlocked ? "V146" : "V252", text);
                sInstance.blockContactText.setText(text);

                sInstance.loadProfilePhoto(false);
                return;
            }

            if(mode.equalsIgnoreCase("picreceive"))
            {
                sInstance.loadProfilePhoto(false);
                return;
            }

            if(!mode.contains("mute"))
            {
                return;
            }

            sInstance.notificationSettings = Moca.instance().getNotificationsByContactNo(sInstance.buddy.mobileNo);
        }
        else
        {
            // A null groupId means a change to a member; the list refreshes only if that member is
            // shown.
            if(groupId == null)
            {
                if(sInstance.groupMemberNames.contains(buddyId))
                {
                    sInstance.refreshPartyList();
                }

                return;
            }

            // An update for the shown group refetches it by group key and rebuilds the group
            // section.
            if(sInstance.buddy.groupId.equals(groupId))
            {
                ChatHelper.Contact shown = sInstance.buddy;
                sInstance.buddy = AppController.getInstance().findContact(AppController.toGroupKey(groupId));
                // A group not listed as a contact keeps the entry on screen.
                if(sInstance.buddy == null)
                {
                    sInstance.buddy = shown;
                }
                sInstance.updateGroupInfo();
            }

            if(mode == null || !mode.contains("mute"))
            {
                return;
            }

            sInstance.notificationSettings = Moca.instance().getNotificationsByGroupId(sInstance.buddy.groupId);
        }

        sInstance.updateMuteState(false);
    }

    /**
     * True for a group screen whose chat is missing or holds at least one message; false for plain
     * contacts or an empty group id.
     */
    private boolean hasGroupMembers()
    {
        boolean show = false;

        if (buddy.isGroup && !TextUtils.isEmpty(buddy.groupId))
        {
            ChatHelper.Conversation chat = AppController.getInstance().findChat(AppController.toGroupKey(buddy.groupId));

            if (chat == null || chat.messages.size() != 0)
            {
                show = true;
            }
        }

        return show;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults)
    {
        // Results go to PermissionHelper first so its pending requests are completed.
        PermissionHelper.onRequestPermissionsResult(requestCode, permission, grantResults);
        super.onRequestPermissionsResult(requestCode, permission, grantResults);
    }

    /**
     * Closes any open member menu, then, when asked, builds a new one for contact. Message and
     * view are always listed. For an existing unarchived group the owner can also change admin
     * status, remove, and turn history on; an admin who is not owner can remove and turn history
     * on, except for the owner's row.
     */
    private void showMessageMenu(boolean show, ChatHelper.Contact contact)
    {
        if (messageMenu != null)
        {
            messageMenu.dismiss();
            messageMenu = null;
        }

        if (!show)
        {
            return;
        }

        messageMenuItems.clear();
        messageMenuItems.add(new PopupMenu2.MenuItem2("message", -1, "Message " + contact.displayName));
        messageMenuItems.add(new PopupMenu2.MenuItem2("view", -1, "View " + contact.displayName));

        ChatHelper.GroupInfo group = AppController.getInstance().findGroup(buddy.groupId);

        if(group != null && !group.isArchived)
        {
            if (MainActivity.isOwnUser(ownerId))
            {
                if(adminIds.contains(contact.mobileNo))
                {
                    LanguageManager.getLocalized("", "Remove group admin");
                    messageMenuItems.add(new PopupMenu2.MenuItem2("remove group admin", -1,
                            "Remove group admin"));
                }
                else
                {
                    LanguageManager.getLocalized("", "Make group admin");
                    messageMenuItems.add(new PopupMenu2.MenuItem2("make group admin", -1,
                            "Make group admin"));
                }

                messageMenuItems.add(new PopupMenu2.MenuItem2("remove", -1,
                                LanguageManager.formatString("", "Remove %s", contact.displayName)));

                // History is only offered to be switched on, and only when hasGroupMembers holds.
                if(!contact.historyOn && hasGroupMembers())
                {
                    String historyText = contact.historyOn ? "Group history off" : "Group history on";
                    LanguageManager.getLocalized("", historyText);
                    messageMenuItems.add(new PopupMenu2.MenuItem2("group history", -1, historyText));
                }
            }
            else if (adminIds.contains(MainActivity.accountInfo.getLoginId()))
            {
                if(!ownerId.equals(contact.mobileNo))
                {
                    messageMenuItems.add(new PopupMenu2.MenuItem2("remove", -1,
                            LanguageManager.formatString("", "Remove %s", contact.displayName)));

                    if (!contact.historyOn)
                    {
                        LanguageManager.getLocalized("", "Group history on");
                        messageMenuItems.add(new PopupMenu2.MenuItem2("group history", -1,
                                "Group history on"));
                    }
                }
            }
        }

        messageMenu = new PopupMenu2(this, -1, null, null);
        messageMenu.setItems(messageMenuItems, (position, selected, item)
                -> onMessageMenuItemSelected(contact, position, selected, item));
        // Width is set in dp, narrower on small screens.
        messageMenu.setWidth(ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 275 : 320));
        messageMenu.setItemPadding(ScreenUtils.dpToPx(10));
        messageMenu.setCancelableOnTouchOutside(true);
        messageMenu.show();
    }

    /**
     * result starts as OK, so navigation items and permission-check exits show no error; any SDK
     * call that returns another status shows a retry toast. The menu is closed in every case.
     */
    private void onMessageMenuItemSelected(ChatHelper.Contact contact, int position, boolean selected,
                                           PopupMenu2.MenuItem2 item)
    {
        if (selected)
        {
            MOCA_STATUS_CODE result = MOCA_STATUS_CODE.MOCA_STATUS_OK;

            switch (item.key)
            {
                case "message":
                {
                    finish();
                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ChatView, contact);
                    break;
                }
                case "view":
                {
                    finish();
                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.BuddyProfile, contact);
                    break;
                }
                case "group history":
                    result = Moca.instance().groupHistory(buddy.groupId, contact.mobileNo, !contact.historyOn);

                    if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    {
                        // The local flag flips only after the SDK accepts the change, so the next
                        // menu offers the right action.
                        contact.historyOn = !contact.historyOn;
                    }
                    break;

                case "remove":
                    if (!MainActivity.isOwnUser(ownerId) && !adminIds.contains(MainActivity.accountInfo.getLoginId()))
                    {
                        break;
                    }

                    result = Moca.instance().deleteContactFromGroup(buddy.groupId, contact.mobileNo);

                    break;
                case "make group admin":
                case "remove group admin":
                    if (!MainActivity.isOwnUser(ownerId))
                    {
                        break;
                    }

                    // Current admins are set back to participant; anyone else is made moderator.
                    if(adminIds.contains(contact.mobileNo))
                    {
                        result = Moca.instance().changeGroupRole(buddy.groupId, contact.mobileNo, MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT);
                    }
                    else
                    {
                        result = Moca.instance().changeGroupRole(buddy.groupId, contact.mobileNo, MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR);
                    }
                    break;

                default:
                    break;
            }

            if(result != MOCA_STATUS_CODE.MOCA_STATUS_OK)
            {
                String msg = "Unable to process. Try again later";
                LanguageManager.getLocalized("W107", msg);
                ToastHelper.showToastWithDuration(msg, -1);
            }
        }

        showMessageMenu(false, null);
    }

    /**
     * Replaces any open contact menu. The one entry, delete contact, is added only for
     * address-book contacts that are not groups.
     */
    private void showContactMenu(boolean show)
    {
        if (contactMenu != null)
        {
            if (contactMenu.isShowing())
            {
                contactMenu.dismiss();
            }
            contactMenu = null;
        }

        if (!show)
        {
            return;
        }

        groupMenuItems.clear();

        if(!buddy.isGroup && buddy.isFromAddressBook)
        {
            LanguageManager.getLocalized("D117", "Delete contact");
            groupMenuItems.add(new PopupMenu2.MenuItem2("delete contact", -1, "Delete contact"));
        }

        contactMenu = new PopupMenu2(this, -1, null, null);
        contactMenu.setItems(groupMenuItems, (position, selected, item) -> onContactOptionSelected(position, selected, item));
        contactMenu.setWidth(ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 200 : 260));
        contactMenu.setItemPadding(ScreenUtils.dpToPx(10));
        contactMenu.setCancelableOnTouchOutside(true);
        contactMenu.setGravity(Gravity.END | Gravity.TOP);
        contactMenu.setTitleEnabled(false);
        contactMenu.show();
    }

    /**
     * Handles the contact menu choice, then closes the menu. reqclientinfo1 rewrites the username
     * row.
     */
    private void onContactOptionSelected(int position, boolean selected, PopupMenu2.MenuItem2 item)
    {
        if (selected)
        {
            switch (item.key)
            {
                case "delete contact" :
                {
                    if (buddy.isDeleted) break;
                    break;
                }

                case "reqclientinfo2":
                {
                    break;
                }

                case "reqclientinfo1":
                {
                    updatePhoneDisplay(true);
                    break;
                }

                default:
                    break;
            }
        }

        showContactMenu(false);
    }

    /**
     * sInstance and context are set before bindViews, because the deleted-contact path there
     * builds rows through getActiveInstance and the gallery builds views from context. bindViews
     * must also come before setupClickListeners and applyTheme, which use the bound views and
     * buddy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setActiveInstance(this);
        setContentView(R.layout.activity_buddy_profile);
        context = this;

        // Without an SDK instance only a toast is shown and setup continues.
        if (Moca.instance() != null)
        {
            Moca.instance().updateContext(context);
        }
        else
        {
            ToastHelper.showToastWithDuration("Profile view..", -1);
        }

        bindViews();
        setupClickListeners();
        applyTheme();

        if (buddy.isDeleted)
        {
            return;
        }

        // Hides rows that refreshBuddyView, run from onStart, shows again when there is data for
        // them.
        totCountHolder.setVisibility(View.GONE);

        starredMsgLayout.setVisibility(View.VISIBLE);

        starredMsgLayout.setOnClickListener(v -> onStarredMessageClicked(v));
        progressBar.setVisibility(View.GONE);
        editPhotoIcon.setVisibility(View.GONE);
        mapIcon.setVisibility(View.GONE);
    }

    /**
     * For a contact screen, lists the unarchived groups whose members include both this contact
     * and the signed-in user, and which exist as contacts under their group key. The scan of one
     * group stops as soon as both are found. The header reads "Groups in common(2)" for two
     * matches, and with none the section is hidden.
     */
    private void loadCommonGroups()
    {
        groupMembers.clear();

        groupDisabledText.setVisibility(View.GONE);
        partyAddIcon.setVisibility(View.INVISIBLE);
        partyAddIcon.setOnClickListener(null);

        ArrayList<ChatHelper.GroupInfo> groups = AppController.getInstance().getGroupsCopy();

        if (groups.size() == 0)
        {
            partyHolder.setVisibility(View.GONE);
            return;
        }

        for (int i = 0; i < groups.size(); i++)
        {
            ChatHelper.GroupInfo group = groups.get(i);

            if (group.isArchived)
            {
                continue;
            }

            List<MOCA_GROUP_CONTACT> contacts = Moca.instance().getContactsByGroupId(group.groupId);

            if (contacts == null || contacts.size() == 0)
            {
                continue;
            }

            boolean hasBuddy = false;
            boolean hasSelf = false;

            for (MOCA_GROUP_CONTACT contact : contacts)
            {
                if (contact.mobileNo.equals(buddy.mobileNo))
                {
                    hasBuddy = true;
                }
                else if (MainActivity.isOwnUser(contact.mobileNo))
                {
                    hasSelf = true;
                }

                if (hasBuddy && hasSelf)
                {
                    ChatHelper.Contact groupContact = AppController.getInstance().findContact(AppController.toGroupKey(group.groupId));

                    if (groupContact != null)
                    {
                        groupMembers.add(groupContact);
                    }
                    break;
                }
            }
        }

        if (groupMembers.size() > 0)
        {
            partyTitle.setText(LanguageManager.formatString("", "Groups in common(%s)", "" + groupMembers.size()));
            partyHolder.setVisibility(View.VISIBLE);
            partyList.setVisibility(View.VISIBLE);
            partyCountText.setVisibility(View.GONE);
            refreshPartyList();
        }
        else
        {
            partyHolder.setVisibility(View.GONE);
            partyList.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the views and picks the buddy. The intent extra is swapped for the stored contact only
     * when their presence strings differ, so the screen starts with current presence. For deleted
     * contacts only the detail views are bound, and the method returns after filling them.
     */
    private void bindViews()
    {
        toolbar = findViewById(R.id.abpToolbar);
        setSupportActionBar(toolbar);
        buddy = (ChatHelper.Contact) getIntent().getSerializableExtra("buddy_intent");
        ChatHelper.Contact storedBuddy = AppController.getInstance().findContact(buddy.mobileNo);

        if (storedBuddy != null && !storedBuddy.presence.equalsIgnoreCase(buddy.presence))
        {
            buddy = storedBuddy;
        }

        coordinatorLayout = findViewById(R.id.bpfCoordinatorLayout);
        appBarLayout = findViewById(R.id.bpfAppBarLayout);
        collapsingToolbar = findViewById(R.id.bpfCollapseToolbarLayout);
        collapsingToolbar.setExpandedTitleMargin(ScreenUtils.dpToPx(20), 0, 0, ScreenUtils.dpToPx(-220));
        collapsingToolbar.setScrimAnimationDuration(300);
        collapsingToolbar.setContentScrimColor(MainActivity.getSecondaryColor());

        collapsingToolbar.setScrimsShown(false, true);
        profileImageHolder = findViewById(R.id.bpfRlProfileImageHolder);
        photoView = findViewById(R.id.bpfIvPhoto);
        profileInitialText = findViewById(R.id.bpfTvChar);
        progressBar = findViewById(R.id.bpfProgressBar);
        editPhotoIcon = findViewById(R.id.bpfIvEditPhoto);
        mapIcon = findViewById(R.id.bpfIvMap);
        displayNameText = findViewById(R.id.bpfTvDisplayName);
        contentScrollView = findViewById(R.id.bpfNsvContentBuddyProfile);
        rootScrollView = findViewById(R.id.bpfSvRoot);
        galleryHolder = findViewById(R.id.bpfLlGalleryHolder);
        groupDisabledText = findViewById(R.id.bpfTvGroupDisabled);
        partyTitle = findViewById(R.id.bpfTvPartyTitle);
        personalContentHolder = findViewById(R.id.bpfLlPersonalContentHolder);
        contentHolder = findViewById(R.id.bpfLlContentHolder);

        if (buddy.isDeleted)
        {
            personalContentHolder.setVisibility(View.VISIBLE);
            contentHolder.setVisibility(View.GONE);
            detailContainer = findViewById(R.id.bpfLlDetailContainer);
            detailContainer.setVisibility(View.GONE);
            homeHeader = findViewById(R.id.bpfTvDetailHeaderHome);
            workHeader = findViewById(R.id.bpfTvDetailHeaderWork);
            mobileHeader = findViewById(R.id.bpfTvDetailHeaderMobile);
            otherHeader = findViewById(R.id.bpfTvDetailHeaderOther);
            homeContainer = findViewById(R.id.bpfLlContainerHome);
            workContainer = findViewById(R.id.bpfLlContainerWork);
            mobileContainer = findViewById(R.id.bpfLlContainerMobile);
            otherContainer = findViewById(R.id.bpfLlContainerOther);
            populateDetailRows();
            return;
        }

        mediaHolder = findViewById(R.id.bpfLlMediaHolder);

        mediaTitle = findViewById(R.id.bpfTvMediaTitle);
        muteTitle = findViewById(R.id.bpfTvMuteTitle);
        notificationTitle = findViewById(R.id.bpfTvNotificationTitle);
        showOnMapTitle = findViewById(R.id.bpfTvShowOnMap);
        starredMsgTitle = findViewById(R.id.bpfTvStarredMsgTitle);
        statusTitle = findViewById(R.id.bpfTvStatusTitle);
        totCountTitle = findViewById(R.id.bpfTvTotCountTitle);

        mediaCountText = findViewById(R.id.bpfTvMediaCount);
        muteLayout = findViewById(R.id.bpfRlMute);
        muteRowLayout = findViewById(R.id.bpfLlMute);
        muteSwitch = findViewById(R.id.bpfSwMute);
        mutePeriodText = findViewById(R.id.bpfTvMutePeriod);
        blockContactLayout = findViewById(R.id.bpfLlBlockContact);

        showOnMapLayout = findViewById(R.id.bpfLlShowOnMap);
        showOnMapLayout.setVisibility(View.VISIBLE);

        blockContactText = findViewById(R.id.bpfTvBlockContact);
        notificationHolder = findViewById(R.id.bpfLlNotificationHolder);

        notificationLayout = findViewById(R.id.bpfLlNotification);
        notificationOptionText = findViewById(R.id.bpfTvNotificationOpt);
        starredMsgLayout = findViewById(R.id.bpfLlStarredMsg);
        starredMsgCountText = findViewById(R.id.bpfTvStarredMsgCount);
        emailTitle = findViewById(R.id.bpfTvEmailTitle);
        phoneTitle = findViewById(R.id.bpfTvPhoneTitle);
        extnTitle = findViewById(R.id.bpfTvExtnTitle);
        didTitle = findViewById(R.id.bpfTvDidTitle);
        contactActionHolder = findViewById(R.id.bpfLlContactActionHolder);

        messageLayout = findViewById(R.id.bpfLlMessage);
        audioCallLayout = findViewById(R.id.bpfLlAudioCall);
        videoCallLayout = findViewById(R.id.bpfLlVideoCall);
        usernameText = findViewById(R.id.bpfTvUsername);
        emailText = findViewById(R.id.bpfTvEmail);
        extnText = findViewById(R.id.bpfTvExtn);
        extensionCallIcon = findViewById(R.id.bpfIvExtensionCall);
        didCallIcon = findViewById(R.id.bpfIvDidCall);
        didText = findViewById(R.id.bpfTvDid);
        copyPhoneNumberIcon = findViewById(R.id.bpfIvCopyPhoneNumber);
        statusMsgText = findViewById(R.id.bpfTvStatusMsg);
        partyHolder = findViewById(R.id.bpfLlPartyHolder);
        partyAddIcon = findViewById(R.id.bpfTvPartyAdd);
        partyCountText = findViewById(R.id.bpfTvPartyCount);
        participantSearchIcon = findViewById(R.id.bpfIvSearchParticipant);
        partyList = findViewById(R.id.bpfLvParty);
        viewMoreText = findViewById(R.id.bpfTvViewMore);
        phoneHolder = findViewById(R.id.bpfLlPhoneHolder);
        emailHolder = findViewById(R.id.bpfLlEmailHolder);
        statusHolder = findViewById(R.id.bpfLlStatusHolder);
        extnHolder = findViewById(R.id.bpfLlExtnHolder);
        didHolder = findViewById(R.id.bpfLlDidHolder);
        statusSplitter = findViewById(R.id.bpfVStatusSplitter);
        extensionSplitter = findViewById(R.id.bpfVExtensionSplitter);
        didSplitter = findViewById(R.id.bpfVDidSplitter);
        totCountHolder = findViewById(R.id.bpfLlTotCount);
        totCountText = findViewById(R.id.bpfTvTotCount);
        audioText = findViewById(R.id.bpfTvAudio);
        chatText = findViewById(R.id.bpfTvChat);
        videoText = findViewById(R.id.bpfTvVideo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_buddy_profile, menu);
        return true;
    }

    /**
     * Add contact is always hidden. More shows for groups or when the contact has a more menu.
     * Edit shows only for an existing, unarchived, enabled group where the user is not a
     * participant. Both icons are tinted according to isAppBarExpanded.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (buddy == null)
        {
            return false;
        }

        ChatHelper.GroupInfo group = AppController.getInstance().findGroup(buddy.groupId);

        MenuItem addItem = menu.findItem(R.id.action_buddy_add);
        LanguageManager.getLocalized("W38", "Add contact");
        addItem.setTitle("Add contact");
        addItem.setVisible(false);

        Drawable moreIcon = ImageUtils.getTintedDrawable(R.drawable.ic_more_vertical, -1,
                isAppBarExpanded ? MainActivity.getTabColor(true) : Color.BLACK);
        MenuItem moreItem = menu.findItem(R.id.action_buddy_more);
        LanguageManager.getLocalized("D45", "More");
        moreItem.setTitle("More");
        boolean showMore = buddy.isGroup || buddy.hasMoreMenu();
        menu.findItem(R.id.action_buddy_more).setIcon(moreIcon).setVisible(showMore);

        Drawable editIcon = ImageUtils.getTintedDrawable(R.drawable.ic_menu_edit, -1,
                isAppBarExpanded ? MainActivity.getTabColor(true) : Color.BLACK);
        boolean showEdit = group != null && !group.isArchived && group.isEnabled
                && groupRole != MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
        MenuItem editItem = menu.findItem(R.id.action_buddy_edit_group_name).setIcon(editIcon);
        LanguageManager.getLocalized("", "Edit");
        editItem.setTitle("Edit").setVisible(showEdit);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_buddy_add:
                // Opens the system add-contact flow, passing MainActivity as the host and the
                // buddy's mobileNo.
                AppUtils.addContact(MainActivity.getInstance(), 1001, "", buddy.mobileNo);
                break;
            case R.id.action_buddy_edit_group_name:
            {
                // Closes the screen, then opens the input screen prefilled with the current group
                // name for renaming.
                finish();
                ChatHelper.GroupInfo info = AppController.getInstance().findGroup(buddy.groupId);
                LanguageManager.getLocalized("D230", "Rename Group");
                InputFragment.open(ChatHelper.ProfileAction.RenameGroup, "Rename Group", info.groupName,
                        -1);
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Input, info);
                break;
            }
            case R.id.action_buddy_more:
                // Groups and blast groups use GroupActions menus; plain contacts use the contact
                // menu.
                if(buddy.isGroup)
                {
                    GroupActions.showGroupMenu(this, true, false, buddy.groupId);
                }
                else if(buddy.isBlastGroup())
                {
                    GroupActions.showBlastMenu(this, true, false, buddy.groupId);
                }
                else
                {
                    showContactMenu(true);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clearing buddy makes isRunning and the other static checks report false for this
        // instance.
        buddy = null;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);

        // A new intent without the extra keeps the current buddy; the screen is rebuilt in either
        // case.
        if (intent.getSerializableExtra("buddy_intent") != null)
        {
            buddy = (ChatHelper.Contact) intent.getSerializableExtra("buddy_intent");
        }

        refreshBuddyView();
    }

    @Override
    public void onPause()
    {
        // Closes dialogs and menus tied to this window, saves app state and stops the photo load,
        // so nothing writes to views while the screen is in the background.
        super.onPause();

        AttachmentMenu.releaseInstance();
        AttachmentMenu.dismissDialog();
        GroupActions.dismissDialog();
        GroupActions.releaseInstance();
        AppController.getInstance().persistState();

        showMessageMenu(false, null);
        cancelPhotoLoad();
        MuteActions.dismissDialog();
        LinkUtils.dismissDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results go to MainActivity first, where picker and crop results are handled.
        if(MainActivity.getInstance() != null)
        {
            MainActivity.getInstance().onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Either of the two listed result codes sends a valid image through the crop screen, with its
     * output written to a fixed file in the temp dir. An invalid image on that path does nothing.
     * Any other code treats path as the final image and sets it as the group picture.
     */
    public void onPhotoPicked(int resultCode, String path)
    {
        if (resultCode == 1107 || resultCode == 1106)
        {
            if (ImageUtils.isValidImage(path))
            {
                File file = new File(FileUtils2.getTempDir(), "crop_customPic.png");
                Uri outputFileUri = Uri.fromFile(file);

                ImageUtils.cropImageSafely(this, 1111, buddy.groupId, path,
                        outputFileUri);
            }
        }
        else
        {
            handleDownloadedFile(path);
        }
    }

    public void onImagePicked(int resultCode, String path)
    {
        onPhotoPicked(resultCode, path);
    }

    public void onImageResult(int resultCode, String path)
    {
        onPhotoPicked(resultCode, path);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isResumed = true;
        setActiveInstance(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Rebuilds on every start, so returning from another screen shows fresh data.
        refreshBuddyView();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // From here the static update methods and isShowing* queries ignore this instance until it
        // starts again.
        isResumed = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // MainActivity also handles the back press so its own screen stack stays in step.
        MainActivity.getInstance().onBackPressed();
    }

    public void onRefreshDone()
    {
    }
}
