/*
 * Builds a menu inside a Dialog: an optional title row with an icon, then a scrollable column of
 * rows inflated from one item layout, each with an icon slot, a label and an arrow. setItems
 * supplies the rows and the listener, the setters adjust padding, width, gravity and touch-outside
 * behavior, and show builds the view and opens the dialog. A clicked row reports ok with its item
 * and then closes the menu, while any other close reports a cancel with no item. The shared
 * callbackSent flag limits the listener to one result, whichever of the click, dismiss() and the
 * dialog's dismiss listener fires first.
 */
package com.pelvino.triton.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class PopupMenu2 {

    /**
     * id is the menuId from the constructor; ok is true with the clicked item, or false with a
     * null item when the menu closes without a pick.
     */
    public interface MenuListener {
        void onMenuAction(int id, boolean ok, MenuItem2 menuItem);
    }

    public static class MenuItem2 {
        public MenuItem2(String key, int iconRes, String label) {
            // Short form that makes the row clickable and leaves out the arrow.
            this(key, iconRes, label, true, false);
        }

        public MenuItem2(String key, int iconRes, String label, boolean clickable, boolean arrowed) {
            this.key = key;
            this.iconRes = iconRes;
            this.label = label;
            this.clickable = clickable;
            this.showArrow = arrowed;
        }

        public String key;
        public int iconRes;
        public String label;
        public boolean clickable;
        public String subtitle = null;

        @Override
        public String toString() {
            return "";
        }

        public boolean enabled = true;

        /**
         * Shows the row's trailing arrow image; a non-clickable row that has an arrow draws it in
         * the disabled state.
         */
        boolean showArrow;

    }

    public PopupMenu2(Context context, int menuId, Object iconUriOrPath, String title) {
        this.context = context;
        this.menuId = menuId;
        this.iconUriOrPath = iconUriOrPath;
        this.title = title;
    }

    private final Context context;
    private final int menuId;
    private Object iconUriOrPath;
    private final String title;
    /**
     * -1 means no resource, so the title icon falls back to iconUriOrPath.
     */
    private int iconRes = -1;
    private final List<MenuItem2> items = new ArrayList<>();

    private MenuListener listener;

    /**
     * Reports the pick and sets callbackSent first, so dismiss() and then the dialog's dismiss
     * listener both see the flag and send no second, cancel callback.
     */
    private void onItemClicked(MenuItem2 item, View view) {
        if (!callbackSent) {
            callbackSent = true;
            listener.onMenuAction(menuId, true, item);
        }
        dismiss();
    }

    /**
     * Runs for every dialog dismissal, including a touch outside; it reports a cancel only when
     * neither a click nor dismiss() has reported already.
     */
    private void onDismissed(DialogInterface dismissed) {

        if (!callbackSent) {
            callbackSent = true;
            listener.onMenuAction(menuId, false, null);
        }
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * Placement of the dialog window, applied in showDialog.
     */
    private int gravity = Gravity.CENTER;

    /**
     * The items are copied into this menu's own list, so later changes to the caller's list do not
     * alter it; every callback goes to the listener given here.
     */
    public void setItems(List<MenuItem2> menuItems, MenuListener menuListener) {
        this.items.clear();
        items.addAll(menuItems);
        listener = menuListener;
    }

    /**
     * Space around the menu, in pixels; callers pass 10dp.
     */
    public void setItemPadding(int itemPadding) {
        this.itemPadding = itemPadding;
    }

    private int itemPadding = 0;
    private boolean titleEnabled = true;


    private View buildContentView() {

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // The padding surrounds both the title row and the scrolling item list.
        mainLayout.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        /*
         TITLE SECTION
        */
        if (titleEnabled && !TextUtils.isEmpty(title)) {
            // The title is a row built from the same layout as the menu entries, shown only when
            // titles are enabled and the title is not empty.
            View titleView = inflater.inflate(R.layout.custom_popup_menu_item, null);
            mainLayout.addView(titleView);

            RelativeLayout root = titleView.findViewById(R.id.cpmiRlRoot);
            RelativeLayout icon = titleView.findViewById(R.id.cpmiRlIcon);
            ImageView ivIcon = titleView.findViewById(R.id.cpmiIvIcon);
            ivIcon.setClipToOutline(true);
            TextView label = titleView.findViewById(R.id.cpmiTvTitle);
            ImageView ivMore = titleView.findViewById(R.id.cpmiIvMore);


            if (themed) {
                root.setBackgroundColor(MainActivity.getThemeColorForMode(false));
            }

            // A resource icon takes precedence; otherwise a Uri is loaded and a String is decoded
            // as a file path, both scaled to 28dp square, and the icon box is hidden when nothing
            // loads or no source is set.
            if (iconRes != -1) {
                ivIcon.setImageResource(iconRes);
            } else {
                if (iconUriOrPath != null) {
                    int iconSize = ScreenUtils.dpToPx(28);
                    Bitmap bitmap = null;
                    if (iconUriOrPath instanceof Uri) {
                        bitmap = ImageUtils.loadBitmapOrFallback(Uri.parse(iconUriOrPath.toString()), iconSize, iconSize, -1);
                    } else if (iconUriOrPath instanceof String) {

                        bitmap = ImageUtils.decodeSampledFile((String) iconUriOrPath, iconSize, iconSize);
                    }

                    if (bitmap != null) {
                        ivIcon.setImageBitmap(bitmap);
                    } else {
                        icon.setVisibility(View.GONE);
                    }
                } else {
                    icon.setVisibility(View.GONE);
                }
            }

            label.setText(title);
            label.setTextColor(AppUtils.getThemeColor(R.color.colorCustomPopupTitleText));
            label.setTypeface(null, Typeface.BOLD);
            // INVISIBLE hides the arrow but keeps its space in the row.
            ivMore.setVisibility(View.INVISIBLE);
        }

        // Only the item rows scroll; the title stays fixed above them.
        ScrollView sv = new ScrollView(context);
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        sv.addView(ll);

        if (themed && ThemeManager.isDark()) {
            sv.setBackgroundColor(MainActivity.getSecondaryColor());
        }

        mainLayout.addView(sv);

        // Decides the icon layout for the whole list: with at least one icon, icon-less rows keep
        // an empty slot (INVISIBLE) so labels line up; with none, every slot is removed (GONE).
        boolean anyItemWithIcon = false;
        for (int i=0; i<items.size(); i++) {
            if (items.get(i).iconRes != -1) {
                anyItemWithIcon = true;
                break;
            }
        }

        /*Add items*/
        for (int i = 0; i < items.size(); ++i) {

            View menuItemView = inflater.inflate(R.layout.custom_popup_menu_item, null);
            ll.addView(menuItemView);

            RelativeLayout root = menuItemView.findViewById(R.id.cpmiRlRoot);
            RelativeLayout icon = menuItemView.findViewById(R.id.cpmiRlIcon);

            ImageView ivIcon = menuItemView.findViewById(R.id.cpmiIvIcon);
            ivIcon.setClipToOutline(true);
            TextView label = menuItemView.findViewById(R.id.cpmiTvTitle);
            ImageView ivMore = menuItemView.findViewById(R.id.cpmiIvMore);

            // The primary color is the default row background; in the dark theme the secondary
            // color set below replaces it.
            if (themed) {
                root.setBackgroundColor(MainActivity.getThemeColorPrimary());
            }

            MenuItem2 item = items.get(i);

            if (anyItemWithIcon) {
                if (item.iconRes != -1) {
                    ivIcon.setImageResource(item.iconRes);
                } else {
                    icon.setVisibility(View.INVISIBLE);
                }
            } else {
                icon.setVisibility(View.GONE);
            }

            label.setText(item.label);

            if (!item.showArrow) {
                ivMore.setVisibility(View.INVISIBLE);
            }

            if (themed  && ThemeManager.isDark()) {
                root.setBackgroundColor(MainActivity.getSecondaryColor());
            }

            // Only clickable rows get a click listener; other rows show a gray label and, if
            // arrowed, a disabled arrow, and tapping them does nothing.
            if (item.clickable) {
                root.setOnClickListener(view -> onItemClicked(item, view));

                if (themed && ThemeManager.isDark()) {
                    label.setTextColor(MainActivity.getDisplayNameColor());
                }
            } else {
                label.setTextColor(Color.GRAY);
                if (item.showArrow) {
                    ImageUtils.setImageEnabledState(false, ivMore, R.drawable.menu);
                }
            }
        }

        return mainLayout;
    }

    private Dialog dialog = null;
    private PopupWindow popupWindow = null;
    private boolean themed = true;
    /**
     * Once set, no further result is reported to the listener.
     */
    private boolean callbackSent = false;
    /**
     * Passed to the dialog; it defaults to false, so taps outside the menu do not close it.
     */
    private boolean cancelableOnTouchOutside = false;
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;

    public void setCancelableOnTouchOutside(boolean value) {
        this.cancelableOnTouchOutside = value;
    }

    public void setTitleEnabled(boolean value) {
        this.titleEnabled = value;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    private void showDialog(View menuView) {


        // A new Dialog is built on each call, and its dismissal feeds onDismissed.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(menuView);
        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
        dialog.setOnDismissListener(dialog1 -> onDismissed(dialog1));
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        if (window != null) {
            // Starting from a copy of the window's attributes means that only width, height and
            // gravity change when the attributes are applied after show().
            wlp.copyFrom(window.getAttributes());

            wlp.width = this.width;
            wlp.height = this.height;
            wlp.gravity = gravity;
        }
        dialog.show();
        dialog.getWindow().setAttributes(wlp);
    }

    public void dismiss() {
        // popupWindow is checked before dialog; either way a cancel is reported if nothing was
        // sent yet, and the reference is cleared so isShowing returns false afterwards.
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                if (!callbackSent) {
                    callbackSent = true;
                    listener.onMenuAction(menuId, false, null);
                }
                popupWindow.dismiss();
            }
            popupWindow = null;
        } else if (dialog != null) {
            if (dialog.isShowing()) {
                if (!callbackSent) {
                    callbackSent = true;
                    listener.onMenuAction(menuId, false, null);
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
            dialog = null;
        }
    }

    public boolean isShowing() {
        // Returns false when nothing has been shown or after dismiss has cleared both references.
        if (popupWindow != null) {
            return popupWindow.isShowing();
        } else if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }

    public void show() {
        // The content is rebuilt on every call, so changes to items or the title made before show
        // take effect.
        View view = buildContentView();
        showDialog(view);
    }
}
