/*
 * Loads a contact's or the user's own profile picture off the UI thread and shows either that
 * bitmap or the contact's initials in the bound views. doInBackground chooses a file path (from
 * Moca for the own user or for group pictures, otherwise from the contact) or a photo URI, and
 * decodes it. When nothing decodes, it falls back to a bundled drawable and computes initials. The
 * fields showingName, name, hasPicture and hasUriPicture are set in the background and read by
 * onPostExecute on the UI thread. bind should be called before execute, because it supplies the
 * views, the callback and the placeholder colour.
 */
package com.pelvino.triton.apputils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.Moca;

public class ProfileImageTask extends AsyncTask<Void, Integer, Bitmap>
{

    /**
     * Converts 72 dp to pixels; this is the diameter used for circular crops and the placeholder
     * circle.
     */
    private final int size = ScreenUtils.dpToPx(72);

    private ProgressBar progressBar;

    private ImageView imageView;
    private TextView nameView;

    private ImageLoadCallback callback;

    private String name = "";
    /**
     * Set when no picture was loaded. It tells onPostExecute to show initials, or the fallback
     * icon on a placeholder circle when the initials are empty.
     */
    private boolean showingName = false;
    private boolean isGroup = false;
    private boolean isSelf = false;
    private boolean isFullImage = false;

    /**
     * Set only by the second constructor. A loaded picture is then returned without a circular
     * crop.
     */
    private boolean skipRounding = false;
    private boolean hasPicture = false;
    private boolean hasUriPicture = false;

    private ChatHelper.Contact contact;
    private int placeholderColor;

    /**
     * cnt must be non-null, because its id is read to decide whether this is the own user.
     */
    public ProfileImageTask(final ChatHelper.ScreenType screen, final ChatHelper.Contact cnt)
    {
        contact = cnt;

        if (MainActivity.isOwnUser(cnt.id))
            isSelf = true;

        if (screen == ChatHelper.ScreenType.ProfileFullImage)
        {
            isFullImage = true;
        }
    }

    /**
     * Takes the full-image flag directly and always skips rounding.
     */
    public ProfileImageTask(boolean fullImage, final ChatHelper.Contact cnt)
    {
        contact = cnt;

        if (MainActivity.isOwnUser(cnt.id))
            isSelf = true;

        isFullImage = fullImage;
        skipRounding = true;
    }

    public void bind(ProgressBar progress, ImageView image, TextView text, ImageLoadCallback cb)
    {
        progressBar = progress;
        imageView = image;
        nameView = text;
        callback = cb;
        // The placeholder colour is fixed by the theme at bind time, not when the result is shown.
        placeholderColor = ThemeManager.isDark()
                ? AppUtils.getThemeColor(R.color.darkTheme_contact_popup_bg)
                : AppUtils.getThemeColor(R.color.custom_pic_default);
    }

    public void setGroup(boolean val)
    {
        isGroup = val;
    }

    @Override
    protected void onPreExecute()
    {
        if (progressBar != null)
        {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        if (progressBar == null)
            return;

        int v = values[0];

        // Both 1 (start of loading) and 2 (fallback to a default image) only make the bar visible
        // on a transparent background.
        if (v == 1 || v == 2)
        {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected Bitmap doInBackground(Void... params)
    {
        Bitmap bmp = null;

        try
        {
            publishProgress(1);

            String path = null;
            String uri = null;

            // this.isGroup is the value passed to setGroup and decides whether Moca supplies the
            // path instead of the contact.
            boolean hasGroupId = false;

            if (isSelf)
            {
                // For the own user, the path always comes from Moca with the isGroup flag, and the
                // contact's fields are ignored.
                path = Moca.instance().getProfilePicture(this.isGroup);
            }
            else if (contact != null)
            {
                // normalize is called before picturePath, photoUri and groupId are read.
                contact.normalize();

                path = contact.picturePath;
                uri = contact.photoUri;

                if (!TextUtils.isEmpty(contact.groupId))
                {
                    hasGroupId = true;
                }

                // When the group flag is set, Moca's path replaces the contact's picturePath: the
                // group picture when a groupId exists, otherwise the contact picture looked up by
                // mobile number.
                if (this.isGroup)
                {
                    if (hasGroupId)
                    {
                        path = Moca.instance().getGroupPicture(contact.groupId, true);
                    }
                    else
                    {
                        path = Moca.instance().getContactPicture(contact.mobileNo, true);
                    }
                }
            }

            if (isCancelled())
                return null;

            // Only a path that passes isValidImage is decoded. The URI is tried only when the path
            // fails that check.
            if (ImageUtils.isValidImage(path))
            {
                int orientationAdjustedWidth = -1;
                int orientationAdjustedHeight = -1;

                // When the manufacturer string matches, decoding is capped at 512 by 512; on other
                // devices both bounds stay -1.
                if (Build.MANUFACTURER.equalsIgnoreCase("vivo"))
                {
                    orientationAdjustedWidth = 512;
                    orientationAdjustedHeight = 512;
                }

                // ExifInterface returns the default 0 when the tag is missing. Any other value,
                // including 1, makes resizeImageFile rewrite the file in place before decoding.
                int orientation = new androidx.exifinterface.media.ExifInterface(path).getAttributeInt("Orientation", 0);

                if (orientation != 0)
                {
                    ImageUtils.resizeImageFile(path, path, -1, -1);
                }

                bmp = ImageUtils.decodeSampledFile(path, orientationAdjustedWidth, orientationAdjustedHeight);

                // The checked path is written back to the contact. This matters for the group
                // case, where it came from Moca.
                if (contact != null)
                    contact.picturePath = path;

                hasPicture = bmp != null;
            }
            else if (!TextUtils.isEmpty(uri))
            {

                bmp = ImageUtils.loadBitmapFromUri(Uri.parse(uri));

                hasUriPicture = bmp != null;

            }
            else
            {
                bmp = null;
            }

            if (isCancelled())
                return null;

            // With no bitmap, the own user gets the large no-buddy image; others get the group
            // icon when the contact has a groupId, or else the profile icon.
            if (bmp == null)
            {
                publishProgress(2);

                showingName = true;

                if (isSelf)
                {
                    bmp = BitmapFactory.decodeResource(MainActivity.getInstance().getResources(), R.drawable.no_buddy_large);
                }
                else
                {
                    int id;

                    if (hasGroupId)
                    {
                        id = R.drawable.group;

                    }
                    else
                    {
                        id = R.drawable.profile_icon;
                    }
                    bmp = BitmapFactory.decodeResource(MainActivity.getInstance().getResources(), id);

                }

            }

            // Initials are computed only when no picture loaded. A hidden contact gets none, so
            // its fallback icon is shown instead.
            name = "";

            if (showingName)
            {


                if (isSelf)
                {
                    name = ChatHelper.initials(MainActivity.accountInfo.displayName);
                }
                else
                {
                    if (!contact.isHidden)
                    {
                        name = ChatHelper.initials(contact.displayName);
                    }
                }
            }

            // Full images are never cropped. Otherwise, the fallback image is returned uncropped
            // when initials will be shown, and a loaded picture is returned uncropped when
            // skipRounding is set. Every other case is cropped to a circle of the configured size;
            // for example, the own user with an empty display name gets a cropped fallback icon.
            if (!isFullImage)
            {
                if (showingName)
                {

                    if (!TextUtils.isEmpty(name))
                    {
                        return bmp;
                    }
                }
                else if (skipRounding)
                {
                    return bmp;
                }

                bmp = ImageUtils.toCircleBitmap(bmp, size);
            }

            return bmp;
        }
        catch (Exception ex)
        {

        }

        // After an exception, whatever bitmap had been decoded so far is returned, which may be
        // null.
        return bmp;
    }

    @Override
    protected void onPostExecute(Bitmap bmp)
    {
        try
        {
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);

            if (imageView != null)
            {
                // There are three outcomes: initials in nameView, the fallback icon on a
                // placeholder circle, or the loaded picture with no tint and no background.
                if (showingName)
                {
                    if (!TextUtils.isEmpty(name))
                    {
                        imageView.setVisibility(View.GONE);
                        nameView.setText(name);
                        nameView.setVisibility(View.VISIBLE);
                        // The white theme leaves nameView's colours untouched. The dark theme
                        // draws a stroked circle in the placeholder colour. Other themes tint an
                        // existing GradientDrawable background with the accent colour, or set a
                        // flat background.
                        if (!ThemeManager.isWhite()) {
                            if (ThemeManager.isDark()) {
                                nameView.setTextColor(AppUtils.getThemeColor(R.color.custom_pic_default));
                                Drawable nameBg = ImageUtils.createCircleDrawableWithStroke(placeholderColor,
                                        200, MainActivity.getDisplayNameColor());
                                nameView.setBackground(nameBg);
                            } else {
                                nameView.setTextColor(AppUtils.getThemeColor(R.color.custom_pic_default));
                                Drawable bg = nameView.getBackground();
                                if (bg instanceof GradientDrawable) {
                                    ((GradientDrawable) bg).setColor(MainActivity.getAccentColor());
                                } else {
                                    nameView.setBackgroundColor(MainActivity.getAccentColor());
                                }
                            }
                        }
                    }
                    else
                    {
                        // In full-image mode, imageView keeps its current visibility here.
                        if (!isFullImage)
                        {
                            imageView.setVisibility(View.VISIBLE);
                        }
                        nameView.setVisibility(View.GONE);

                        // The fallback icon is tinted white so it shows on the
                        // placeholder-coloured circle behind it.
                        imageView.setColorFilter(Color.WHITE);
                        imageView.setBackground(ImageUtils.createCircleDrawable(placeholderColor, size));
                        imageView.setImageBitmap(bmp);
                    }
                }
                else
                {
                    imageView.setColorFilter((ColorFilter) null);
                    imageView.setVisibility(View.VISIBLE);
                    nameView.setVisibility(View.GONE);

                    imageView.setImageBitmap(bmp);
                }

                if (!showingName)
                {
                    // Removes any placeholder circle left from a previous bind, so the real
                    // picture has no background.
                    imageView.setBackground(null);
                }
            }

            // loaded is always true. The call sits inside the try, so a missing callback or
            // nameView is swallowed there.
            callback.onImageLoaded(true, hasPicture, hasUriPicture);
        }
        catch (Exception ex)
        {

        }
    }

    public interface ImageLoadCallback
    {
        public void onImageLoaded(boolean loaded, boolean hasPicture, boolean hasUriPicture);
    }
}
