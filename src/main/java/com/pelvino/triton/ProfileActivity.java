/*
 * Shows the signed-in user's own profile: picture, login id, display name, contact numbers, status
 * text, presence, map and device rows, and password and logout entries. onCreate binds every view,
 * fills the presence spinner and paints the theme colours. onStart loads the picture in the
 * background and fills the text fields from MainActivity.accountInfo and the Moca SDK, and onStop
 * cancels that load again. A static instance plus the per-instance isStarted flag let other code
 * ask whether the screen is currently started. Most taps call finish() and then ask MainActivity
 * to show another screen. A picked image goes onImagePicked, onImageResult, then either a crop or
 * fixImageOrientation, which hands the file to CallHelper.setPicture.
 */
package com.pelvino.triton;

import android.content.Intent;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.LinkUtils;
import com.pelvino.triton.apputils.LocationState;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.ProfileImageTask;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.crop.ExifHelper;
import com.pelvino.triton.dialog.AttachmentMenu;
import com.pelvino.triton.subtitlecollapingtoolbar.CollapsingToolbarLayout;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_DEVICE_INFO;
import com.pelvino.tritonsdk.MOCA_USER_PRESENCE;
import com.pelvino.tritonsdk.Moca;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener
{
    public static boolean isInForeground = false;
    /**
     * Most recently created activity, set first thing in onCreate. Static callers reach the screen
     * through getInstance, and the click handlers pass it as the context for menus, dialogs and
     * the clipboard.
     */
    private static ProfileActivity instance = null;
    private CollapsingToolbarLayout collapsingToolbar;
    private RelativeLayout profileImageHolder;
    private ProgressBar progressBar;
    private ImageView photoView;
    private ImageView changePictureButton;
    private ImageView statusButton;
    private ImageView editDisplayNameButton;
    private ImageView mapButton;
    private ImageView editPhotoButton;
    private TextView initialsText;
    private LinearLayout emailHolder;
    private LinearLayout extnIdHolder;
    private LinearLayout didHolder;
    private LinearLayout mobileHolder;
    private LinearLayout showOnMapHolder;
    private LinearLayout regDevicesHolder;
    private TextView usernameText;
    private TextView displayNameText;
    private TextView emailText;
    private TextView extnIdText;
    private TextView didText;
    private TextView mobileText;
    private TextView statusText;
    private Spinner presenceSpinner;
    private TextView regDevicesText;
    private TextView regDevicesLabel;
    /**
     * hasAvatar and hasPicture hold the result of the last successful image load, as stored by
     * applyImageState. onClick uses them to choose between opening the full image and opening the
     * edit-photo menu.
     */
    private boolean hasAvatar = false;
    private boolean hasPicture = false;
    private String displayName;
    /**
     * Current background picture load. At most one is kept: loadProfileImage replaces it, and
     * onStop cancels it.
     */
    private ProfileImageTask loadTask = null;
    /**
     * True between onStart and onStop. isActivityStarted reads it.
     */
    private boolean isStarted = false;

    /**
     * Passes true to cancel so a running load may be interrupted. Nulling the field makes later
     * calls no-ops.
     */
    private void cancelLoadTask()
    {
        if (this.loadTask != null)
        {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
    }

    public static ProfileActivity getInstance()
    {
        return ProfileActivity.instance;
    }

    public static boolean isActive()
    {
        return isActivityStarted();
    }

    public static boolean isRunning()
    {
        return isActivityStarted();
    }

    /**
     * Returns false until an activity has been created. After that it returns the started flag of
     * that last instance; isActive and isRunning both return this value.
     */
    public static boolean isActivityStarted()
    {
        boolean result = false;
        if (ProfileActivity.instance != null)
        {
            result = ProfileActivity.instance.isStarted;
        }
        return result;
    }

    /**
     * Callback for ProfileImageTask. A failed load returns early and leaves the flags and layout
     * as they were. On success it stores both flags, hides the progress bar, and then takes one of
     * two layouts. With any image, the photo is stretched over the whole holder. With no image,
     * and a display name that gives no initials, the placeholder icon is centred with the
     * change-picture button beside it, and the holder takes the primary theme colour. With no
     * image but non-empty initials, the layout is left as it was.
     */
    private void applyImageState(boolean success, boolean hasAvatar, boolean hasPicture)
    {
        if (!success)
        {
            return;
        }
        RelativeLayout.LayoutParams chgLayoutParams;

        this.hasAvatar = hasAvatar;
        this.hasPicture = hasPicture;

        if (this.progressBar.getVisibility() == View.VISIBLE)
        {
            this.progressBar.setVisibility(View.GONE);
        }

        if (this.hasPicture || this.hasAvatar)
        {
            this.changePictureButton.setVisibility(View.GONE);

            this.photoView.setScaleType(ImageView.ScaleType.FIT_XY);
            RelativeLayout.LayoutParams photoLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            this.photoView.setLayoutParams(photoLayoutParams);
        }
        else if (TextUtils.isEmpty(ChatHelper.initials(MainActivity.accountInfo.displayName)))
        {
            photoView.setScaleType(ImageView.ScaleType.CENTER);
            RelativeLayout.LayoutParams photoLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            photoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            photoView.setLayoutParams(photoLayoutParams);
            photoView.setBackground(null);

            chgLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            chgLayoutParams.addRule(RelativeLayout.RIGHT_OF, this.photoView.getId());
            chgLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            // The negative start margin of 25dp pulls the button left so that it overlaps the edge
            // of the centred photo.
            chgLayoutParams.setMarginStart(ScreenUtils.dpToPx(-25));
            this.changePictureButton.setLayoutParams(chgLayoutParams);
            this.changePictureButton.setVisibility(View.VISIBLE);

            this.profileImageHolder.setBackgroundColor(MainActivity.getThemeColorPrimary());
        }
    }

    /**
     * Returns early while collapsingToolbar is null, that is before onCreate has bound it. An
     * empty title keeps the previous title. An empty or null subtitle clears the subtitle on both
     * the action bar and the collapsing toolbar, and contentDesc becomes "" so that null is never
     * passed on.
     */
    private void setHeader(String title, String contentDesc)
    {
        if (this.collapsingToolbar == null)
        {
            return;
        }

        if (!TextUtils.isEmpty(title))
        {
            this.collapsingToolbar.setTitle(title);
        }

        if (!TextUtils.isEmpty(contentDesc))
        {
            if (getSupportActionBar() != null)
            {
                getSupportActionBar().setSubtitle(contentDesc);
            }
        }
        else
        {
            if (getSupportActionBar() != null)
            {
                getSupportActionBar().setSubtitle("");
            }
            contentDesc = "";
        }

        this.collapsingToolbar.setSubtitle(contentDesc);
    }

    /**
     * Reads the EXIF Orientation tag, which defaults to 0 when absent. Any other value, including
     * 1 for a normally oriented photo, makes the file be rewritten in place through
     * resizeImageFile with -1, -1. Exceptions, such as an unreadable file, are dropped. The
     * finally block still passes the file to CallHelper.setPicture and shows the progress bar when
     * that call returns true.
     */
    private void fixImageOrientation(String filename)
    {
        try
        {
            ExifInterface exif = new ExifInterface(filename);
            int orientation = exif.getAttributeInt("Orientation", 0);
            if (orientation != 0)
            {
                ImageUtils.resizeImageFile(filename, filename, -1, -1);
            }
        }
        catch (Exception e)
        {

        }
        finally
        {
            if (CallHelper.setPicture(null, null, filename))
            {
                this.progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Cancels any earlier load first, so only one task is bound to the photo views. It then starts
     * a new task for the user's own contact, whose callback lands in applyImageState.
     */
    private void loadProfileImage()
    {
        cancelLoadTask();
        this.loadTask = new ProfileImageTask(false, ChatHelper.Contact.self(true));
        this.loadTask.bind(this.progressBar, this.photoView, this.initialsText, (success, hasAvatarInCache, hasPictureInCache) -> {
                    applyImageState(success, hasAvatarInCache, hasPictureInCache);
                });
        this.loadTask.setGroup(false);
        this.loadTask.execute(new Void[0]);
    }

    private static void setInstance(ProfileActivity profileActivity)
    {
        ProfileActivity.instance = profileActivity;
    }

    /**
     * Uses a fallback chain: the SDK profile name, then the account display name, then the app
     * name. For example, if both of the first two are empty, the app name is shown. The result is
     * kept in displayName, and onClick passes it as the starting text when the name is edited.
     */
    private void updateDisplayName()
    {
        this.displayName = Moca.instance().getProfileDisplayName();
        if (TextUtils.isEmpty(this.displayName))
        {
            this.displayName = MainActivity.accountInfo.displayName;
        }

        if (TextUtils.isEmpty(this.displayName))
        {
            this.displayName = MainActivity.getAppName();
        }

        this.displayNameText.setText(this.displayName);
    }

    private void hideMapButton()
    {
        this.mapButton.setVisibility(View.GONE);
    }

    /**
     * When offline, only the row label is reset and devInfo stays null. When online, it takes the
     * name of the first device in AppController's list that is marked isSelf. If no device
     * matches, or the name is empty, the row shows the login id passed through
     * AppUtils.makeSafeKey.
     */
    private void updateDeviceInfo(boolean isOnline)
    {
        String devInfo = null;
        if (!isOnline)
        {
            LanguageManager.getLocalized("", "Active registered devices");
            this.regDevicesLabel.setText("Active registered devices");
        }
        else
        {
            MOCA_DEVICE_INFO mdi;
            for (Iterator iterator = AppController.getInstance().getDevices().iterator(); iterator.hasNext();)
            {
                mdi = (MOCA_DEVICE_INFO) iterator.next();
                if (mdi.isSelf)
                {
                    devInfo = mdi.name;
                    break;
                }
            }
        }
        if (TextUtils.isEmpty(devInfo))
        {
            devInfo = AppUtils.makeSafeKey(MainActivity.accountInfo.getLoginId());
        }
        this.regDevicesText.setText(devInfo);
    }

    /**
     * A status that contains a link is rendered with coloured links, and tapping it opens a dialog
     * listing those links. Any other status is set as plain text.
     */
    private void updateStatusText()
    {
        String profileStatus = MainActivity.accountInfo.getStatusOrDefault();
        if (LinkUtils.containsLink(profileStatus))
        {
            LinkUtils.setLinkedText(this.statusText, profileStatus, Color.parseColor("#138eca"));
            this.statusText.setOnClickListener(view -> LinkUtils.showLinksDialog(getInstance(), profileStatus));
        }
        else
        {
            this.statusText.setText(profileStatus);
        }
    }

    public void onImagePicked(int requestCode, String path)
    {
        onImageResult(requestCode, path);
    }

    /**
     * For request codes 1106 and 1107, when ExifHelper.prepareCrop accepts the file, a crop with
     * request code 1110 is started. It writes crop_customPic.png in the temp dir and the method
     * returns. Every other code, and a crop that prepareCrop rejects, goes straight to
     * fixImageOrientation and upload.
     */
    public void onImageResult(int requestCode, String path)
    {
        if ((requestCode == 1107 || requestCode == 1106) && ExifHelper.prepareCrop(Uri.fromFile(new File(path)), this.photoView))
        {
            File file = new File(FileUtils2.getTempDir(), "crop_customPic.png");
            ImageUtils.cropImageSafely(this, 1110, "", path, Uri.fromFile(file));
            return;
        }
        fixImageOrientation(path);
    }

    /**
     * With true, only the picture is reloaded. With false, the status text and the header are
     * refreshed. In both cases the editable state is recomputed afterwards.
     */
    public void refreshProfile(boolean refreshImage)
    {
        if (refreshImage)
        {
            loadProfileImage();
        }
        else
        {
            updateStatusText();
            LanguageManager.getLocalized("V32", "Profile");
            // The subtitle shows the presence label only while MainActivity.connected is true.
            // Otherwise it is cleared.
            setHeader("Profile", MainActivity.connected ? AppController.getInstance().getPresenceLabel("" + MainActivity.accountInfo.presence) : "");
        }
        updateEditableState();
    }

    /**
     * The user counts as logged in only with a non-null account that is IsActive while
     * MainActivity.connected is set. Otherwise the editing controls are disabled, the device row
     * falls back to the login id, and its click listener is removed. This is the only place the
     * device row gets its listener.
     */
    public void updateEditableState()
    {
        boolean loggedIn = MainActivity.accountInfo != null && MainActivity.accountInfo.IsActive && MainActivity.connected;
        this.presenceSpinner.setEnabled(loggedIn);
        this.statusButton.setEnabled(loggedIn);
        this.editDisplayNameButton.setEnabled(loggedIn);
        this.statusText.setEnabled(loggedIn);
        updateDeviceInfo(loggedIn);
        this.regDevicesHolder.setOnClickListener(loggedIn ? this : null);
    }

    /**
     * Uses the same display-name fallback as updateDisplayName but does not store the result in
     * the field. The extension and DID rows are shown or hidden on every call. The email and
     * mobile rows are only ever hidden here, so once hidden they stay hidden while the activity
     * lives.
     */
    public void updateDetails()
    {
        this.usernameText.setText(MainActivity.accountInfo.getLoginId());
        String displayName = Moca.instance().getProfileDisplayName();
        if (TextUtils.isEmpty(displayName))
        {
            displayName = MainActivity.accountInfo.displayName;
            if (TextUtils.isEmpty(displayName))
            {
                displayName = MainActivity.getAppName();
            }
        }
        this.displayNameText.setText(displayName);

        if (!TextUtils.isEmpty(MainActivity.accountInfo.profile.email))
        {
            this.emailText.setText(MainActivity.accountInfo.profile.email);

        }
        else
        {
            this.emailHolder.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(MainActivity.accountInfo.profile.extnId))
        {
            this.extnIdText.setText(MainActivity.accountInfo.profile.extnId);
            extnIdHolder.setVisibility(View.VISIBLE);
        }
        else
        {
            this.extnIdHolder.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(MainActivity.accountInfo.profile.did))
        {
            this.didText.setText(MainActivity.accountInfo.profile.did);
            didHolder.setVisibility(View.VISIBLE);
        }
        else
        {
            this.didHolder.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(MainActivity.accountInfo.profile.mobile))
        {
            this.mobileText.setText(MainActivity.accountInfo.profile.mobile);
        }
        else
        {
            this.mobileHolder.setVisibility(View.GONE);
        }

        showOnMapHolder.setVisibility(MainActivity.accountInfo.locationServicesOn ? View.VISIBLE : View.GONE);
    }

    /**
     * Every result is handed to MainActivity's handler first, and then to the default handling.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        MainActivity.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The default handling runs first, then MainActivity's own back handling.
     */
    public void onBackPressed()
    {
        super.onBackPressed();
        MainActivity.getInstance().onBackPressed();
    }

    /**
     * Most branches call finish() before MainActivity.showScreen, so the next screen is shown by
     * MainActivity. The logout branch only opens a dialog and leaves this screen open.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.apfTvChar:
            case R.id.apfIvChangePicture:
            case R.id.apfIvPhoto:
                // With no picture and no avatar, tapping the photo, its initials or the change
                // button acts as a tap on the edit-photo button. Otherwise it opens the full-size
                // image of the user's own contact.
                if (!this.hasAvatar && !this.hasPicture)
                {
                    // performClick comes back into this onClick through the apfIvEditPhoto case,
                    // even though onCreate has set that button to GONE.
                    this.editPhotoButton.performClick();
                }
                else
                {
                    finish();
                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ProfileFullImage, ChatHelper.Contact.self(false));
                }
                break;

            case R.id.apfIvMap:
            case R.id.profilefLlShowOnMap:
                finish();

                // Uses the existing pin named "Self". If there is none, one is created through
                // getOrUpdateSelfPin with two empty strings.
                LocationState state = CallManager.findPin("Self");
                if (state == null)
                {
                    state = CallManager.getOrUpdateSelfPin("", "");
                }
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ContactMap, state);
                break;

            case R.id.apfIvEditPhoto:
                // The second argument tells the menu whether an image already exists.
                AttachmentMenu.showMenu(getInstance(), (this.hasAvatar || this.hasPicture), null);
                break;

            case R.id.profilefIvStatus:
                finish();
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.AddStatus);
                break;

            case R.id.profilefIvEditDisplayName:
                finish();
                // Opens the input screen with the current display name filled in and -1 as the
                // last argument.
                InputFragment.open(ChatHelper.ProfileAction.DisplayName, "Enter your name", this.displayName, -1);
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Input);
                break;

            case R.id.profilefLlChangePassword:
                finish();
                LanguageManager.getLocalized("", "Change Password");
                InputFragment.open(ChatHelper.ProfileAction.ChangePassword, "Change Password", "", -1);
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Input);
                break;

            case R.id.profilefLlRegDevices:
                finish();
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Settings, SettingsFragment.toMap("type", "regdevices"));
                break;

            case R.id.profilefLlLogout:
                CallHelper.showLogoutDialog(this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int themeColour;
        int bgColour;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setInstance(this);

        if (Moca.instance() != null) {
            Moca.instance().updateContext(this);
        }

        ToastHelper.init(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.apfToolbar);
        setSupportActionBar(toolbar);
        final CoordinatorLayout coOrdinatorLayout = (CoordinatorLayout) findViewById(R.id.apfCoordinatorLayout);

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.apfCollapseToolbarLayout);
        // A bottom margin of -220dp pushes the expanded title down over the profile picture area.
        collapsingToolbar.setExpandedTitleMargin(ScreenUtils.dpToPx(20), 0, 0, ScreenUtils.dpToPx(-220));
        collapsingToolbar.setScrimAnimationDuration(300);
        collapsingToolbar.setContentScrimColor(MainActivity.getSecondaryColor());
        // Starts with the content scrim hidden. The second argument asks for that change to be
        // animated.
        collapsingToolbar.setScrimsShown(false, true);

        profileImageHolder = (RelativeLayout) findViewById(R.id.apfRlProfileImageHolder);
        photoView = (ImageView) findViewById(R.id.apfIvPhoto);
        changePictureButton = (ImageView) findViewById(R.id.apfIvChangePicture);
        initialsText = (TextView) findViewById(R.id.apfTvChar);
        progressBar = (ProgressBar) findViewById(R.id.apfProgressBar);
        editPhotoButton = (ImageView) findViewById(R.id.apfIvEditPhoto);
        showOnMapHolder = (LinearLayout) findViewById(R.id.profilefLlShowOnMap);
        regDevicesHolder = (LinearLayout) findViewById(R.id.profilefLlRegDevices);
        LinearLayout changePasswordHolder = (LinearLayout) findViewById(R.id.profilefLlChangePassword);
        LinearLayout logoutHolder = (LinearLayout) findViewById(R.id.profilefLlLogout);
        logoutHolder.setVisibility(View.VISIBLE);

        mapButton = (ImageView) findViewById(R.id.apfIvMap);

        ScrollView rootScrollView = (ScrollView) findViewById(R.id.profilefRlRoot);
        LinearLayout llParentHolder = (LinearLayout) findViewById(R.id.pfLlParentHolder);
        LinearLayout llDetailsHolder = (LinearLayout) findViewById(R.id.profilefLlDetails);
        RelativeLayout usernameHolder = (RelativeLayout) findViewById(R.id.profilefRlUsername);
        LinearLayout displayNameHolder = (LinearLayout) findViewById(R.id.profilefLlDisplayName);
        emailHolder = (LinearLayout) findViewById(R.id.profilefLlEmail);
        extnIdHolder = (LinearLayout) findViewById(R.id.profilefLlExtnId);
        didHolder = (LinearLayout) findViewById(R.id.profilefLlDid);
        mobileHolder = (LinearLayout) findViewById(R.id.profilefLlMobile);
        LinearLayout statusHolder = (LinearLayout) findViewById(R.id.profilefLlStatus);
        LinearLayout presenceHolder = (LinearLayout) findViewById(R.id.profilefLlPresence);
        statusButton = (ImageView) findViewById(R.id.profilefIvStatus);
        TextView usernameTextLabel = (TextView) findViewById(R.id.profilefTvLabelUsername);
        usernameText = (TextView) findViewById(R.id.profilefTvUsername);

        TextView displayNameLabel = (TextView) findViewById(R.id.profilefTvLabelDisplayName);
        displayNameText = (TextView) findViewById(R.id.profilefTvDisplayName);
        editDisplayNameButton = (ImageView) findViewById(R.id.profilefIvEditDisplayName);

        TextView emailLabel = (TextView) findViewById(R.id.profilefTvLabelEmail);
        emailText = (TextView) findViewById(R.id.profilefTvEmail);

        TextView extnIdLabel = (TextView) findViewById(R.id.profilefTvLabelExtnId);
        extnIdText = (TextView) findViewById(R.id.profilefTvExtnId);

        TextView didLabel = (TextView) findViewById(R.id.profilefTvLabelDid);
        didText = (TextView) findViewById(R.id.profilefTvDid);

        TextView mobileLabel = (TextView) findViewById(R.id.profilefTvLabelMobile);
        mobileText = (TextView) findViewById(R.id.profilefTvMobile);

        TextView statusLabel = (TextView) findViewById(R.id.profilefTvLabelStatus);
        statusText = (TextView) findViewById(R.id.profilefTvStatus);

        TextView presenceLabel = (TextView) findViewById(R.id.profilefTvLabelPresence);
        presenceSpinner = (Spinner) findViewById(R.id.profilefSpPresence);

        TextView showOnMapLabel = (TextView) findViewById(R.id.profilefTvLabelShowOnMap);
        TextView showOnMapText = (TextView) findViewById(R.id.profilefTvShowOnMap);

        TextView regDevicesLabel = (TextView) findViewById(R.id.profilefTvLabelRegDevices);
        this.regDevicesLabel = regDevicesLabel;
        this.regDevicesText = (TextView) findViewById(R.id.profilefTvRegDevices);

        TextView changePasswordText = (TextView) findViewById(R.id.profilefTvChangePassword);

        TextView logoutText = (TextView) findViewById(R.id.profilefTvLogout);

        // The entries are the raw enum names. setSelection below uses presence.ordinal() as the
        // position, so this list depends on matching the order in which MOCA_USER_PRESENCE
        // declares these four constants.
        List<String> spinnerArray = new ArrayList();
        String online = MOCA_USER_PRESENCE.Online.toString();
        LanguageManager.getLocalized("D8", online);
        spinnerArray.add(online);
        String offline = MOCA_USER_PRESENCE.Offline.toString();
        LanguageManager.getLocalized("D11", offline);
        spinnerArray.add(offline);
        String away = MOCA_USER_PRESENCE.Away.toString();
        LanguageManager.getLocalized("D10", away);
        spinnerArray.add(away);
        String busy = MOCA_USER_PRESENCE.Busy.toString();
        LanguageManager.getLocalized("D9", busy);
        spinnerArray.add(busy);
        ArrayAdapter<String> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.presenceSpinner.setAdapter(adapter);

        LanguageManager.getLocalized("D5", "Presence");
        presenceLabel.setText("Presence");

        LanguageManager.getLocalized("V298", "Show me on map");
        showOnMapText.setText("Show me on map");
        LanguageManager.getLocalized("", "Active registered devices");
        regDevicesLabel.setText("Active registered devices");
        LanguageManager.getLocalized("", "Change password");
        changePasswordText.setText("Change password");
        LanguageManager.getLocalized("", "Logout");
        logoutText.setText("Logout");

        editPhotoButton.setOnClickListener(this);
        mapButton.setOnClickListener(this);

        changePasswordHolder.setOnClickListener(this);
        logoutHolder.setOnClickListener(this);

        photoView.setOnClickListener(this);
        changePictureButton.setOnClickListener(this);
        initialsText.setOnClickListener(this);

        statusButton.setOnClickListener(this);
        // updateEditableState enables the display-name edit button only while signed in.
        editDisplayNameButton.setOnClickListener(this);

        // The username row gets no long-click listener, so its case in onLongClick is not reached
        // through this row.
        usernameHolder.setOnLongClickListener(null);
        extnIdHolder.setOnLongClickListener(this);
        didHolder.setOnLongClickListener(this);
        mobileHolder.setOnLongClickListener(this);

        this.presenceSpinner.setDropDownWidth(ScreenUtils.dpToPx(256));

        // The selection is set before the listener is attached below. updateEditableState then
        // disables the controls when the user is not logged in.
        this.presenceSpinner.setSelection(MainActivity.accountInfo.presence.ordinal());
        updateEditableState();

        this.presenceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Runs only for an active account. The selected label is mapped back to a
                // presence, with the current presence as the fallback. The SDK is called only when
                // the value changed, and it is sent together with the unchanged status message.
                if (MainActivity.accountInfo != null && MainActivity.accountInfo.IsActive)
                {
                    MOCA_USER_PRESENCE presence = MOCA_USER_PRESENCE.getPresence(ProfileActivity.this.presenceSpinner.getSelectedItem().toString(), MainActivity.accountInfo.presence);
                    if (MainActivity.accountInfo.presence != presence)
                    {
                        Moca.instance().setProfileInfo(presence, MainActivity.accountInfo.statusMsg);
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        rootScrollView.setBackgroundColor(MainActivity.getThemeColorAccent());
        llParentHolder.setBackgroundColor(MainActivity.getThemeColorAccent());

        // The white theme uses light grey for the details and image holders. Other themes use the
        // accent colour. The same colour also fills the coordinator layout.
        if (ThemeManager.isWhite())
        {
            llDetailsHolder.setBackgroundColor(Color.LTGRAY);
            this.profileImageHolder.setBackgroundColor(Color.LTGRAY);
            bgColour = Color.LTGRAY;
        }
        else
        {
            this.profileImageHolder.setBackgroundColor(MainActivity.getThemeColorAccent());
            llDetailsHolder.setBackgroundColor(MainActivity.getThemeColorAccent());
            bgColour = MainActivity.getThemeColorAccent();
        }

        coOrdinatorLayout.setBackgroundColor(bgColour);

        Window window = getWindow();
        // Android applies setStatusBarColor only while the window draws the system bar
        // backgrounds, so the flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(MainActivity.getAccentColor());

        usernameHolder.setBackgroundColor(MainActivity.getThemeColorPrimary());
        displayNameHolder.setBackgroundColor(MainActivity.getThemeColorPrimary());
        this.emailHolder.setBackgroundColor(MainActivity.getThemeColorPrimary());
        this.extnIdHolder.setBackgroundColor(MainActivity.getThemeColorPrimary());
        this.didHolder.setBackgroundColor(MainActivity.getThemeColorPrimary());
        this.mobileHolder.setBackgroundColor(MainActivity.getThemeColorPrimary());
        statusHolder.setBackgroundColor(MainActivity.getThemeColorPrimary());
        presenceHolder.setBackgroundColor(MainActivity.getThemeColorPrimary());
        this.showOnMapHolder.setVisibility(MainActivity.accountInfo.locationServicesOn ? View.VISIBLE : View.GONE);
        this.showOnMapHolder.setOnClickListener(this);
        this.showOnMapHolder.setBackgroundColor(MainActivity.getThemeColorPrimary());
        this.regDevicesHolder.setBackgroundColor(MainActivity.getThemeColorPrimary());
        changePasswordHolder.setBackgroundColor(MainActivity.getThemeColorPrimary());
        logoutHolder.setBackgroundColor(MainActivity.getThemeColorPrimary());

        usernameTextLabel.setTextColor(Color.GRAY);
        displayNameLabel.setTextColor(Color.GRAY);
        emailLabel.setTextColor(Color.GRAY);
        extnIdLabel.setTextColor(Color.GRAY);
        didLabel.setTextColor(Color.GRAY);
        mobileLabel.setTextColor(Color.GRAY);
        statusLabel.setTextColor(Color.GRAY);
        presenceLabel.setTextColor(Color.GRAY);
        showOnMapLabel.setTextColor(Color.GRAY);
        regDevicesLabel.setTextColor(Color.GRAY);
        usernameText.setTextColor(MainActivity.getDisplayNameColor());
        displayNameText.setTextColor(MainActivity.getDisplayNameColor());
        emailText.setTextColor(MainActivity.getDisplayNameColor());
        extnIdText.setTextColor(MainActivity.getDisplayNameColor());
        didText.setTextColor(MainActivity.getDisplayNameColor());
        mobileText.setTextColor(MainActivity.getDisplayNameColor());
        usernameText.setTextColor(MainActivity.getDisplayNameColor());
        statusText.setTextColor(MainActivity.getDisplayNameColor());
        showOnMapText.setTextColor(MainActivity.getDisplayNameColor());
        regDevicesText.setTextColor(MainActivity.getDisplayNameColor());
        changePasswordText.setTextColor(MainActivity.getDisplayNameColor());
        logoutText.setTextColor(MainActivity.getDisplayNameColor());

        // The edit icons are tinted with the last-message text colour in the dark theme, and with
        // the tab colour otherwise.
        if (ThemeManager.isDark())
        {
            themeColour = MainActivity.getLastMsgTextColor();
        }
        else
        {
            themeColour = MainActivity.getTabColor(false);
        }
        statusButton.setColorFilter(themeColour);
        this.editDisplayNameButton.setColorFilter(themeColour);
        this.editPhotoButton.setColorFilter(themeColour);

        // Both buttons start hidden. The edit-photo action stays reachable through performClick
        // from onClick.
        mapButton.setVisibility(View.GONE);
        editPhotoButton.setVisibility(View.GONE);
    }

    /**
     * Copies the text of the long-pressed row to the clipboard. It returns false even after
     * copying, so the event is never reported as consumed. Rows not listed here return false
     * without copying.
     */
    public boolean onLongClick(View v)
    {
        TextView text;
        switch (v.getId())
        {
            case R.id.profilefLlDid:
                text = this.didText;
                break;
            case R.id.profilefLlExtnId:
                text = this.extnIdText;
                break;
            case R.id.profilefLlMobile:
                text = this.mobileText;
                break;
            case R.id.profilefRlUsername:
                text = this.usernameText;
                break;
            default:
                return false;
        }
        AppUtils.copyToClipboard(getInstance(), text.getText().toString(), true);
        return false;
    }

    /**
     * Closes any open links dialog when the screen leaves the foreground.
     */
    protected void onPause()
    {
        super.onPause();
        LinkUtils.dismissDialog();
    }

    /**
     * Passes permission results to PermissionHelper before the default handling.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Sets isStarted first, so isActivityStarted is already true while the screen refreshes. The
     * picture then loads in the background while the text fields are filled at once.
     */
    public void onStart()
    {
        super.onStart();
        this.isStarted = true;

        loadProfileImage();
        updateDetails();
        updateDisplayName();
        LanguageManager.getLocalized("V32", "Profile");
        setHeader("Profile", MainActivity.connected ? AppController.getInstance().getPresenceLabel("" + MainActivity.accountInfo.presence) : "");
        updateStatusText();

        // With location services on, the map button is made visible and then hidden again by
        // hideMapButton. Either way it ends up GONE.
        if (MainActivity.accountInfo.locationServicesOn)
        {
            this.mapButton.setVisibility(View.VISIBLE);
            hideMapButton();
        }
        else
        {
            this.mapButton.setVisibility(View.GONE);
        }

        // Called with true whatever the connection state, so the row shows this device's name
        // whenever AppController lists one.
        updateDeviceInfo(true);
    }

    /**
     * Clears the started flag, dismisses the attachment menu, and cancels the image load. The
     * load's callback can then no longer update the views after the screen has stopped.
     */
    protected void onStop()
    {
        this.isStarted = false;
        AttachmentMenu.releaseInstance();
        AttachmentMenu.dismissDialog();
        cancelLoadTask();
        super.onStop();
    }
}
