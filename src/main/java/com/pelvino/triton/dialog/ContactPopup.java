/*
 * Displays a contact or group card as a dialog near the top of the screen. It shows the name, an
 * avatar or initials, and either chat, call, video and more icons or, for a meeting request, a
 * single join button. show builds the view through createContentView, which locates the views,
 * refreshes the contact from AppController with refreshContactInfo and draws the avatar with
 * loadAvatar before the window is sized. Taps pass through AnimatedClickListener to onEvent, which
 * dismisses the dialog and routes to chat, calls, profile screens or the meeting. Static fields
 * record the last shown popup so refreshCurrentAvatar can redraw its avatar when a matching
 * picture changes.
 */
package com.pelvino.triton.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.pelvino.triton.BuddyProfileActivity;
import com.pelvino.triton.CallHelper;
import com.pelvino.triton.CallViewFragment;
import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.AppController;
import com.pelvino.triton.ContactsPickerFragment;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.AnimatedClickListener;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.Moca;

public class ContactPopup implements
        AnimatedClickListener.AnimationCallback,
        View.OnClickListener {

    /**
     * 200dp in pixels, computed once when the class loads; it is the square size of the fallback
     * avatar or initials view.
     */
    private static final int avatarSize = ScreenUtils.dpToPx(200);
    /**
     * The last popup passed through show; together with currentKey and currentContactId it lets
     * refreshCurrentAvatar find the popup to redraw.
     */
    private static ContactPopup currentInstance;
    private static String currentKey;
    private static String currentContactId;
    /**
     * Static circle background colour, reset from the theme on each createContentView and reused
     * by later loadAvatar calls that come from refreshCurrentAvatar.
     */
    private static int popupBgColor;

    private final String contactKey;
    private final Context context;
    /**
     * Set in createContentView and read by show for the window size; the window height is this
     * width plus 96dp.
     */
    private int dialogWidth;
    private TextView displayNameView;
    private TextView charView;
    private ImageView groupIndicator;
    private ImageView imageView;
    /**
     * When non-null, the popup shows the join button instead of the icon row.
     */
    private ChatHelper.MeetingInfo joinRequest = null;
    private ChatHelper.Contact contact;
    private Dialog dialog = null;

    /**
     * Unless the contact is a group with a contactKey, refreshContactInfo looks it up again by userId.
     */
    public ContactPopup(
            Context context,
            ChatHelper.Contact contact,
            String contactKey) {
        this.context = context;
        this.contact = contact;
        this.contactKey = contactKey;
    }

    /**
     * Variant for a meeting join request; the popup then offers only the join action, which passes
     * this request to CallHelper.joinMeeting.
     */
    public ContactPopup(
            Context context,
            ChatHelper.Contact contact,
            String contactKey,
            ChatHelper.MeetingInfo joinRequest) {
        this.context = context;
        this.contact = contact;
        this.contactKey = contactKey;
        this.joinRequest = joinRequest;
    }

    /**
     * Each action closes an active BuddyProfileActivity before opening its own target.
     */
    private void finishBuddyProfile() {
        if (BuddyProfileActivity.isActive()) {
            BuddyProfileActivity.getInstance().finish();
        }
    }

    private View createContentView() {
        LayoutInflater inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popup = inflater.inflate(R.layout.contact_popup_dialog, null);

        popupBgColor = ThemeManager.isDark() ?
                AppUtils.getThemeColor(R.color.darkTheme_contact_popup_bg) :
                AppUtils.getThemeColor(R.color.custom_pic_default);

        final RelativeLayout nameHolder = (RelativeLayout) popup.findViewById(R.id.cpdRlDisplayName);
        displayNameView = (TextView) popup.findViewById(R.id.cpdTvDisplayName);
        groupIndicator = (ImageView) popup.findViewById(R.id.cpdIvGroupIndicator);
        imageView = (ImageView) popup.findViewById(R.id.cpdIvImage);
        charView = (TextView) popup.findViewById(R.id.cpdTvChar);
        final ImageView chatIcon = (ImageView) popup.findViewById(R.id.cpdIvChat);
        final ImageView callIcon = (ImageView) popup.findViewById(R.id.cpdIvCall);
        final ImageView videoCallIcon = (ImageView) popup.findViewById(R.id.cpdIvVideo);
        final ImageView moreIcon = (ImageView) popup.findViewById(R.id.cpdIvMore);
        final RelativeLayout content = (RelativeLayout) popup.findViewById(R.id.cpdRlContentHolder);
        final LinearLayout footer = (LinearLayout) popup.findViewById(R.id.cpdLlFooter);
        final RelativeLayout joinHolder = (RelativeLayout) popup.findViewById(R.id.cpdRlJoinHolder);
        final TextView joinView = (TextView) popup.findViewById(R.id.cpdTvJoin);
        final LinearLayout iconHolder = (LinearLayout) popup.findViewById(R.id.cpdLlIconHolder);
        final LinearLayout videoCallIconHolder = (LinearLayout) popup.findViewById(R.id.cpdLlVideoHolder);
        final LinearLayout callIconHolder = (LinearLayout) popup.findViewById(R.id.cpdLlCallHolder);
        final LinearLayout chatIconHolder = (LinearLayout) popup.findViewById(R.id.cpdLlChatHolder);
        final LinearLayout moreIconHolder = (LinearLayout) popup.findViewById(R.id.cpdLlMoreHolder);

        // Views are looked up before this call because refreshContactInfo writes the name and
        // group indicator into them.
        refreshContactInfo();

        // During an active call the avatar area is hidden and the width shrinks to 52dp on
        // extra-large, 48dp on large and 42dp on other screens; show later widens the window
        // again.
        if (CallViewFragment.isCallActive("")) {
            content.setVisibility(View.GONE);
            dialogWidth = ScreenUtils.isXLarge ? ScreenUtils.dpToPx(52) :
                    ScreenUtils.dpToPx(ScreenUtils.isLarge ? 48 : 42);
        } else {
            dialogWidth = ScreenUtils.dpToPx(ScreenUtils.isXLarge ? 375 : 275);
            // Passing true also asks Moca for the current picture path; this runs only when the
            // avatar area is visible.
            loadAvatar(true);
        }

        // Hidden contacts keep only the more icon. The branches below can hide the call holders
        // but never make them visible again.
        boolean showAction = !contact.isHidden;
        callIconHolder.setVisibility(showAction ? View.VISIBLE : View.GONE);
        videoCallIconHolder.setVisibility(showAction ? View.VISIBLE : View.GONE);
        chatIconHolder.setVisibility(showAction ? View.VISIBLE : View.GONE);
        moreIconHolder.setVisibility(View.VISIBLE);

        if (ThemeManager.isDark()) {
            nameHolder.setBackgroundColor(MainActivity.getSecondaryColor());
            content.setBackgroundColor(AppUtils.getThemeColor(R.color.darkTheme_contact_popup_bg));
            footer.setBackgroundColor(MainActivity.getHighlightColor());
            joinHolder.setBackgroundColor(MainActivity.getHighlightColor());
            iconHolder.setBackgroundColor(MainActivity.getHighlightColor());
            joinView.setTextColor(MainActivity.getToolbarColor());
        } else {
            nameHolder.setBackgroundColor(MainActivity.getTabColor(false));
            content.setBackgroundColor(MainActivity.getThemeColorPrimary());
            joinView.setTextColor(MainActivity.getLastMsgTextColor());
        }

        // A join request replaces the icon row entirely, so none of the icons get click handlers.
        if (joinRequest != null) {
            iconHolder.setVisibility(View.GONE);
            joinHolder.setVisibility(View.VISIBLE);
            AnimatedClickListener.setupClickAnimation(
                    joinHolder, R.anim.zoom_out_in_btn_click, this);
        } else {
            iconHolder.setVisibility(View.VISIBLE);
            joinHolder.setVisibility(View.GONE);
            ImageUtils.tintImageView(chatIcon, MainActivity.getTabColor(false));
            ImageUtils.tintImageView(callIcon, MainActivity.getTabColor(false));
            ImageUtils.tintImageView(videoCallIcon, MainActivity.getTabColor(false));
            ImageUtils.tintImageView(moreIcon, MainActivity.getTabColor(false));

            // On the user's own card, chat, call and video are disabled at 30% opacity and get no
            // click handlers; only more stays active.
            if (MainActivity.isOwnUser(contact.mobileNo)) {
                chatIcon.setEnabled(false);
                chatIcon.setAlpha(0.3f);
                callIcon.setEnabled(false);
                callIcon.setAlpha(0.3f);
                videoCallIcon.setEnabled(false);
                videoCallIcon.setAlpha(0.3f);
            } else {
                AnimatedClickListener.setupClickAnimation(
                        chatIcon, R.anim.zoom_out_in_btn_click, this);

                // Calls are hidden for a disabled contact, and for a group that is disabled or for
                // which CallHelper.hasMobileContact is false for its group id; chat stays
                // available in both cases.
                if (contact.isDisabled || (contact.isGroup &&
                        (contact.groupDisabled || !CallHelper.hasMobileContact(contact.groupId)))) {
                    callIconHolder.setVisibility(View.GONE);
                    videoCallIconHolder.setVisibility(View.GONE);
                } else {
                    AnimatedClickListener.setupClickAnimation(
                            callIcon, R.anim.zoom_out_in_btn_click, this);
                    AnimatedClickListener.setupClickAnimation(
                            videoCallIcon, R.anim.zoom_out_in_btn_click, this);
                }
            }

            // More is wired whenever there is no join request, including for the user's own card.
            AnimatedClickListener.setupClickAnimation(
                    moreIcon, R.anim.zoom_out_in_btn_click, this);
        }

        return popup;
    }

    /**
     * Replaces contact with the ChatManager entry: by group key for a group with contactKey set,
     * otherwise by userId unless it is the own user. A failed lookup leaves the views untouched.
     */
    private void refreshContactInfo() {
        if (contact == null) {
            return;
        }

        ChatHelper.Contact found = contact;
        if (contact.isGroup && !TextUtils.isEmpty(contactKey)) {
            found = AppController.getInstance().findContact(AppController.toGroupKey(contactKey));
        } else if (!MainActivity.isOwnUser(contact.mobileNo)) {
            found = AppController.getInstance().findContact(contact.mobileNo);
        }

        if (found == null) {
            return;
        }
        contact = found;

        contact.normalize();

        // The own card shows the account's display name instead of the stored one.
        if (MainActivity.isOwnUser(contact.mobileNo)) {
            contact.displayName = MainActivity.accountInfo.displayName;
        }

        // normalize runs again when the name is still empty at this point, for example when the
        // account's display name is empty.
        if (TextUtils.isEmpty(contact.displayName)) {
            contact.normalize();
        }

        displayNameView.setText(contact.displayName);
        groupIndicator.setVisibility(contact.isGroup ? View.VISIBLE : View.GONE);
    }

    /**
     * Chooses the image file in a fixed order, with later sources overriding earlier ones. First
     * comes the contact's picturePath, then, with updateOwn, the path from Moca, and last, when
     * photoUri is set, the path that URI resolves to. A decodable file becomes a cropped,
     * clickable photo. Otherwise a group icon, initials or the default profile icon is shown at
     * avatarSize with a 10dp margin.
     */
    private void loadAvatar(boolean updateOwn) {
        if (contact == null) {
            return;
        }

        Bitmap bitmap = null;
        String sourceFile = contact.picturePath;
        String uri = contact.photoUri;
        String avatarFile = sourceFile;

        if (updateOwn) {
            if (MainActivity.isOwnUser(contact.mobileNo)) {
                avatarFile = MainActivity.accountInfo.picturePath;

                if (TextUtils.isEmpty(avatarFile)) {
                    // The fetched path is stored in accountInfo, so later calls skip Moca while
                    // that path is set.
                    avatarFile = Moca.instance().getProfilePicture(updateOwn);
                    MainActivity.accountInfo.picturePath = avatarFile;
                }
            } else if (contact.isGroup) {
                avatarFile = Moca.instance().getGroupPicture(contact.groupId, updateOwn);
            } else {
                avatarFile = Moca.instance().getContactPicture(contact.mobileNo, updateOwn);
            }
        }

        // A photo URI overrides every path chosen above, including the Moca result.
        if (!TextUtils.isEmpty(uri)) {
            avatarFile = FileUtils2.getPath(context, Uri.parse(uri));
        }

        RelativeLayout.LayoutParams params;
        boolean isCrop = false;

        if (ImageUtils.isValidImage(avatarFile)) {
            try {
                ExifInterface exif = new ExifInterface(avatarFile);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);
                // Any orientation tag other than undefined (0) makes resizeImageFile rewrite the
                // file onto itself before the decode below reads it.
                if (orientation != 0) {
                    ImageUtils.resizeImageFile(avatarFile, avatarFile, -1, -1);
                }
            } catch (Exception ex) {
                // Orientation correction is best effort; the file is decoded as it is.
            }
            bitmap = ImageUtils.decodeSampledFile(avatarFile, -1, -1);
        }

        params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        int margin;

        // Only a real photo is clickable; onClick then opens the full-image screen.
        if (bitmap != null) {
            imageView.setOnClickListener(this);
            imageView.setColorFilter(null);
            isCrop = true;
            margin = 0;
        } else {
            imageView.setOnClickListener(null);
            margin = ScreenUtils.dpToPx(10);

            if (contact.isGroup) {
                bitmap = ImageUtils.decodeSampledResource(R.drawable.group, -1, -1);
                imageView.setColorFilter(Color.WHITE);
                imageView.setBackground(ImageUtils.createCircleDrawable(popupBgColor, 200));
                charView.setVisibility(View.GONE);
            } else if (!TextUtils.isEmpty(ChatHelper.initials(contact.displayName))) {
                imageView.setVisibility(View.GONE);
                imageView.setBackground(null);
                charView.setVisibility(View.VISIBLE);
                charView.setText(ChatHelper.initials(contact.displayName));

                // The white theme keeps the initials view's own colours. The dark theme draws a
                // stroked circle in popupBgColor. Other themes recolour an existing
                // GradientDrawable background with the accent colour, or set a flat accent
                // background when the background is not a GradientDrawable.
                if (!ThemeManager.isWhite()) {
                    if (ThemeManager.isDark()) {
                        charView.setTextColor(AppUtils.getThemeColor(
                                R.color.custom_pic_default));
                        charView.setBackground(ImageUtils.createCircleDrawableWithStroke(
                                popupBgColor, 200, MainActivity.getDisplayNameColor()));
                    } else {
                        charView.setTextColor(AppUtils.getThemeColor(
                                R.color.custom_pic_default));
                        Drawable bgDrawable = charView.getBackground();
                        if (bgDrawable instanceof GradientDrawable) {
                            GradientDrawable shapeDrawable = (GradientDrawable) bgDrawable;
                            shapeDrawable.setColor(MainActivity.getAccentColor());
                        } else {
                            charView.setBackgroundColor(MainActivity.getAccentColor());
                        }
                    }
                }
            } else {
                imageView.setVisibility(View.VISIBLE);
                bitmap = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.profile_icon);
                bitmap = ImageUtils.toCircleBitmap(bitmap, ScreenUtils.dpToPx(200));
                imageView.setColorFilter(Color.WHITE);
                imageView.setBackground(ImageUtils.createCircleDrawable(
                        ThemeManager.isDark() ? popupBgColor :
                                AppUtils.getThemeColor(R.color.custom_pic_default), 200));
            }
        }

        // Margins go on the image view's parameters: 0 for a photo and 10dp otherwise.
        params.setMargins(0, margin, 0, margin);
        params.setMarginStart(margin);
        params.setMarginEnd(margin);

        // A photo keeps its layout size and is center-cropped. Fallback bitmaps are set to
        // avatarSize; for initials, where there is no bitmap, that size goes to the initials view
        // instead.
        if (isCrop) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            if (bitmap != null) {
                params.width = params.height = avatarSize;
            } else {
                params = (RelativeLayout.LayoutParams)
                        charView.getLayoutParams();
                params.width = params.height = avatarSize;
            }
        }

        // Showing any bitmap hides the initials view, which undoes an initials state left by an
        // earlier call during refreshCurrentAvatar.
        if (bitmap != null) {
            charView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        }

        // In the initials case the bitmap is null, which clears the hidden image view.
        imageView.setImageBitmap(bitmap);
    }

    // Reloads the avatar of the showing popup when it belongs to the given group or contact.
    public static void refreshCurrentAvatar(String groupKey, String contactId) {
        if (currentInstance != null && currentInstance.dialog != null &&
                currentInstance.dialog.isShowing()) {
            // A group match needs both keys to be set; otherwise both contact ids must be non-null
            // and equal. For example, a popup with a null key and id A reloads for (G, A), because
            // the key check is skipped when currentKey is null.
            if (currentKey != null && groupKey != null) {
                if (!currentKey.equals(groupKey)) {
                    return;
                }
            } else if (currentContactId == null || contactId == null ||
                    !currentContactId.equals(contactId)) {
                return;
            }

            // Passing false redraws from the stored paths and the photo URI only, without asking
            // Moca.
            currentInstance.loadAvatar(false);
        }
    }

    /**
     * Clearing the dialog makes refreshCurrentAvatar skip this popup afterwards.
     */
    public void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            dialog = null;
        }
    }

    public void show() {
        if (contact == null) {
            return;
        }

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(createContentView());

        dialog.setCanceledOnTouchOutside(true);

        WindowManager.LayoutParams params = null;
        Window window = dialog.getWindow();

        if (window != null) {
            params = new WindowManager.LayoutParams();
            params.copyFrom(window.getAttributes());
            params.width = dialogWidth;
            // The height is the width plus 96dp, for example 275 + 96 = 371dp on a screen that is
            // not extra-large, and the window sits 85dp below the top.
            params.height = dialogWidth + ScreenUtils.dpToPx(96);
            params.gravity = Gravity.TOP;
            params.y = ScreenUtils.dpToPx(85);

            // During a call only the width is reset to 375dp or 275dp and the window is centred.
            // The height keeps the narrow call width, for example 42 + 96 = 138dp.
            if (CallViewFragment.isCallActive("")) {
                params.width = ScreenUtils.dpToPx(ScreenUtils.isXLarge ? 375 : 275);
                params.gravity = Gravity.CENTER;
            }
        }

        dialog.show();
        // The copied attributes are applied to the window after show.
        if (params != null) {
            dialog.getWindow().setAttributes(params);
        }
        // Recorded after showing. currentContactId comes from the contact as replaced by
        // refreshContactInfo, and currentKey may be null.
        currentInstance = this;
        currentKey = contactKey;
        currentContactId = contact.mobileNo;
    }

    @Override
    public void onEvent(String eventType, View view) {
        // Only the end of the click animation acts: the dialog is dismissed first, then the tapped
        // view's id selects the action.
        if (eventType.equals("end")) {
            dismiss();

            switch (view.getId()) {
                case R.id.cpdIvImage:
                    finishBuddyProfile();
                    MainActivity.getInstance().showScreen(
                            ChatHelper.ScreenType.ProfileFullImage, contact);
                    break;
                case R.id.cpdIvChat:
                    finishBuddyProfile();
                    MainActivity.getInstance().openChat(contact.mobileNo);
                    break;
                case R.id.cpdIvCall:
                    finishBuddyProfile();

                    // Group calls go through the contacts picker with currentKey, the key of the
                    // last shown popup. External or address-book contacts get a PSTN call, and all
                    // others get an in-app audio call.
                    if (contact.isGroup) {
                        ContactsPickerFragment.launchPicker(
                                ContactsPickerFragment.PickerType.GroupAudioCall,
                                currentKey, null);
                    } else if (contact.isExternal || contact.isFromAddressBook) {
                        CallHelper.callPstn(contact.mobileNo);
                    } else {
                        CallHelper.makeCall(contact.mobileNo, false);
                    }
                    break;
                case R.id.cpdIvVideo:
                    finishBuddyProfile();

                    // Video has no PSTN path: any non-group contact goes to makeCall with video
                    // on, including external ones.
                    if (contact.isGroup) {
                        ContactsPickerFragment.launchPicker(
                                ContactsPickerFragment.PickerType.GroupVideoCall,
                                currentKey, null);
                    } else {
                        CallHelper.makeCall(contact.mobileNo, true);
                    }
                    break;
                case R.id.cpdIvMore:
                    finishBuddyProfile();

                    // The own user opens the profile screen instead of a buddy profile.
                    if (MainActivity.isOwnUser(contact.mobileNo)) {
                        MainActivity.getInstance().showScreen(
                                ChatHelper.ScreenType.Profile);
                        return;
                    }

                    MainActivity.getInstance().showScreen(
                            ChatHelper.ScreenType.BuddyProfile, contact);
                    break;
                case R.id.cpdRlJoinHolder:
                    finishBuddyProfile();
                    CallHelper.joinMeeting(joinRequest);
                    break;
            }
        }
    }

    /**
     * Handles taps on the avatar photo, which has no click animation, by treating each one as a
     * finished animation.
     */
    @Override
    public void onClick(View view) {
        onEvent("end", view);
    }
}
