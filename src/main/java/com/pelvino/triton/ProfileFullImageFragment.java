/*
 * Full-screen view of one contact's or group's profile photo, with options to share it or change
 * it. setContact must run before the view is created, because onCreateView reads the contact's
 * number and name. The photo loads through ProfileImageTask in onStart, and its loading task is
 * cancelled in onStop. The task's callback sets the edit flags and rebuilds the options menu,
 * whose edit and share items depend on them. A static instance, set on attach, lets other code ask
 * whether this screen is showing and whether it belongs to a given contact.
 */
package com.pelvino.triton;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.pelvino.triton.crop.ExifHelper;
import com.pelvino.triton.dialog.AttachmentMenu;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.ProfileImageTask;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.tritonsdk.MOCA_GROUP_ROLE;

import java.io.File;

public class ProfileFullImageFragment extends BaseChatFragment {

    /**
     * Set only through setContact, which also normalizes it; it stays null until then.
     */
    private ChatHelper.Contact contact = null;

    private ImageView photoView;
    private TextView initialView;
    private ProgressBar progressBar;
    /**
     * Set from the loader's own-user result; together with isGroupAdmin it decides whether the
     * change-picture menu allows editing, and it gates sharing.
     */
    private boolean canEditPhoto = false;
    private boolean isGroupAdmin = false;

    private ProfileImageTask imageLoadTask = null;

    private static ProfileFullImageFragment instance = null;

    public ProfileFullImageFragment() {
        int s = ScreenUtils.isNormalOrSmall ? 128 : 256;
        s = ScreenUtils.dpToPx(s);
        // The screen type is passed to both ProfileImageTask and CallHelper.setPicture.
        contentType = ChatHelper.ScreenType.ProfileFullImage;
    }

    /**
     * Cancels any running load and drops the reference, so a later load always starts a new task.
     */
    private void cancelLoadTask() {
        if (imageLoadTask != null) {
            imageLoadTask.cancel(true);
            imageLoadTask = null;
        }
    }

    public static ProfileFullImageFragment getInstance() {
        return instance;
    }

    /**
     * True once a full-image screen has been attached, also while a picker or the cropper is in
     * front of it.
     */
    public static boolean isCreated() {
        return instance != null;
    }

    /**
     * Same result as isShowing.
     */
    public static boolean isActive() {
        return isShowing();
    }

    public static boolean isShowing() {
        if (instance == null) {
            return false;
        } else {
            return instance.isCurrentlyActive();
        }
    }

    /**
     * Needs a created, active screen with a contact. A non-empty group id takes precedence: it
     * matches only a group contact with that id and never falls back to the mobile number. For
     * example, group "g1" with number "555" gives false for a contact with number 555.
     */
    public static boolean matchesContact(String mobileNo, String groupId) {
        if (instance == null || getInstance().contact == null) {
            return false;
        }

        if (TextUtils.isEmpty(mobileNo) && TextUtils.isEmpty(groupId)) {
            return false;
        }

        if (!instance.isCurrentlyActive()) {
            return false;
        }

        if (!TextUtils.isEmpty(groupId)) {
            if (getInstance().contact.isGroup) {
                return getInstance().contact.groupId.equals(groupId);
            }
        } else if (!TextUtils.isEmpty(mobileNo)) {
            return getInstance().contact.mobileNo.equals(mobileNo);
        }
        return false;
    }

    /**
     * The flags change only on success, but the menu is rebuilt either way so onPrepareOptionsMenu
     * sees the current state. When the user is neither the owner nor an admin, the screen closes.
     */
    private void onPhotoSaved(boolean succeeded, boolean isOwnUser, boolean isAdmin) {
        if (succeeded) {
            this.canEditPhoto = isOwnUser;
            this.isGroupAdmin = isAdmin;
        }
        MainActivity.getInstance().invalidateOptionsMenu();

        if (!isOwnUser && !isAdmin) {
            MainActivity.getInstance().onBackPressed();
        }
    }

    private void showProgress(String imageUrl) {
        // Groups pass their group id and contacts pass null; the spinner shows only when
        // setPicture returns true.
        if (CallHelper.setPicture(contentType, this.contact.isGroup ? this.contact.groupId : null, imageUrl)) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void loadImage() {
        // Cancelling first means only one task is ever bound to the photo, initial and progress
        // views.
        cancelLoadTask();

        imageLoadTask = new ProfileImageTask(contentType, contact);
        imageLoadTask.bind(progressBar, photoView, initialView, (succeeded, isOwnUser, isAdmin) ->
                onPhotoSaved(succeeded, isOwnUser, isAdmin));
        imageLoadTask.setGroup(false);
        imageLoadTask.execute();
    }

    private static void setInstance(ProfileFullImageFragment i) {
        instance = i;
    }

    private void sharePhoto(String photoPath) {
        try {
            String ext = FileUtils2.getPathExtension(photoPath);
            // A fixed temp name with the original extension; any previous copy is deleted first so
            // the copy can succeed.
            String path = FileUtils2.getTempDir() + "sharepic." + ext;
            FileUtils2.deleteFile(path);
            if (FileUtils2.copyFile(photoPath, path)) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                File image = new File(path);
                // FileProvider needs the authority, the package name plus ".provider", to match a
                // provider declared in the manifest.
                Uri contentUri = FileProvider.getUriForFile(MainActivity.getInstance(),
                        MainActivity.getInstance().getPackageName() + ".provider", image);

                share.putExtra(Intent.EXTRA_STREAM, contentUri);
                String title = LanguageManager.getLocalized("", "Share file using");
                startActivity(Intent.createChooser(share, title));
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.profile_full_image_fragment, container, false);

        RelativeLayout rlImageHolder = (RelativeLayout) view.findViewById(R.id.pfifRlProfileHolder);
        photoView = (ImageView) view.findViewById(R.id.pfifIvPhoto);
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        initialView = (TextView) view.findViewById(R.id.pfifTvDisplayChar);
        progressBar = (ProgressBar) view.findViewById(R.id.pfifProgressBar);
        progressBar.setVisibility(View.GONE);

        rlImageHolder.setBackgroundColor(AppUtils.getThemeColor(R.color.black));
        String txt = MainActivity.isOwnUser(this.contact.mobileNo) ? "Profile photo" : this.contact.displayName;
        MainActivity.getInstance().showTitle(txt, null);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_share: {
                // The share item is handled only when canEditPhoto is set; the tap is consumed
                // either way.
                if (canEditPhoto) {
                    sharePhoto(contact.picturePath);
                }
                return true;
            }
            case R.id.action_chat_more_menu: {
                // For a known group the user is no longer a member of, the tap is consumed without
                // opening the menu; a group that cannot be found still opens it.
                if (contact.isGroup) {
                    ChatHelper.GroupInfo group = AppController.getInstance().findGroup(contact.groupId);
                    if (group != null && !group.isMember) {
                        return true;
                    }
                }
                // The menu is told editing is allowed when the user owns the photo or administers
                // the group.
                AttachmentMenu.showMenu(MainActivity.getInstance(), canEditPhoto || isGroupAdmin, this.contact);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        boolean showEdit = false;
        Drawable editIcon = ImageUtils.getTintedDrawable(R.drawable.ic_menu_edit, Color.WHITE, MainActivity.getTabColor(true));
        
        if (this.contact.isGroup) {
            ChatHelper.GroupInfo group = AppController.getInstance().findGroup(this.contact.groupId);
            // A group that cannot be found gives a null role, which hides the edit item; any role
            // other than participant shows it.
            MOCA_GROUP_ROLE role = group == null ? null : group.getRole(this.contact.groupId, MainActivity.accountInfo.mobileNo);
            showEdit = role != null && role != MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;

        } else {
            showEdit = MainActivity.isOwnUser(this.contact.mobileNo);
        }
        MenuItem item = menu.findItem(R.id.action_chat_more_menu).setIcon(editIcon).setVisible(showEdit);
        String editText = LanguageManager.getLocalized("D329", "Change picture");
        item.setTitle(editText).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        Drawable shareIcon = ImageUtils.getTintedDrawable(R.drawable.ic_share, Color.WHITE, MainActivity.getTabColor(true));
        // Share shows only for other people's photos, and only once canEditPhoto is set.
        boolean showShare = !MainActivity.isOwnUser(this.contact.mobileNo) && canEditPhoto;
        item = menu.findItem(R.id.action_share).setIcon(shareIcon).setVisible(showShare);
        String shareText = LanguageManager.getLocalized("D236", "Share");

        item.setTitle(shareText).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onStart() {
        super.onStart();
        loadImage();
    }

    @Override
    public void onAttach(Context context) {
        // The instance is set before the fragment's own attach work, so the static checks see it
        // at once.
        setInstance(this);
        super.onAttach(context);
    }

    @Override
    public void onStop() {
        // Any open attachment menu is released and dismissed so it does not outlive the screen.
        AttachmentMenu.releaseInstance();
        AttachmentMenu.dismissDialog();
        cancelLoadTask();
        super.onStop();
    }

    public void onImagePicked(int requestCode, String path) {
        // picked or captured images go through cropping first
        if (!(requestCode == 1107
                || requestCode == 1106)
                || !ExifHelper.canCrop(Uri.fromFile(new File(path)), photoView)) {
            showProgress(path);
        } else {
            // The cropper writes to a fixed temp file, replacing any earlier crop.
            Uri imageUri = Uri.fromFile(new File(FileUtils2.getTempDir() , "crop_customPic.png"));
            // The crop request code depends on whether the contact has a group id.
            int cropRequestCode = TextUtils.isEmpty(contact.groupId) ? 1110 : 1111;
            ImageUtils.cropImageSafely(MainActivity.getInstance(), cropRequestCode, contact.groupId, path, imageUri);
        }
    }

    public void onImageResult(int requestCode, String path) {
        onImagePicked(requestCode, path);
    }

    public void setContact(Object object) {
        // A null or non-Contact argument is ignored, and the previous contact stays.
        if (object != null && (object instanceof ChatHelper.Contact)) {
            this.contact = (ChatHelper.Contact) object;
            this.contact.normalize();
        }
    }

    public void reloadPhoto(boolean reload) {
        if (reload) {
            loadImage();
        }
        // The menu is rebuilt even without a reload, so visibility follows the current flags.
        MainActivity.getInstance().invalidateOptionsMenu();
    }
}
