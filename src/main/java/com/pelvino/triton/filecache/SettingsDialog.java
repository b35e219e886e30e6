/*
 * Builds and shows a settings dialog whose checkboxes, sort row and cache row report back through
 * a SettingsListener. show must run before any click or dismiss, because it inflates the dialog,
 * finds every view and stores the listener. Pressing OK sends the checkbox states with a null sort
 * mode. Picking a sort order in the nested SortDialog comes back through onSortSelected, which
 * sends the sort choice with every boolean flag false and closes both dialogs. Clearing the cache
 * notifies the listener but keeps the dialog open.
 */
package com.pelvino.triton.filecache;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageUtils;

public class SettingsDialog implements View.OnClickListener, SortDialog.SortListener {

    //region Fields

    private Dialog dialog = null;

    private ImageButton closeButton;

    private SettingsListener listener;

    private CheckedTextView showHiddenCheck, renderCheck, viewTypeCheck, colorThemeCheck;

    private TextView okView, sortByView, cacheView;

    private SortDialog sortDialog;

    private Activity activity;

    private int sortIndex;

    private CacheClearer cacheManager;

    private FilePickerDialog.ViewMode viewType;

    private boolean colorTheme;

    //endregion

    //region Interfaces

    public interface SettingsListener {

        /**
         * Calls come in two shapes. A non-null sortMode comes from the sort dialog, and then the
         * four flags are all false. A null sortMode comes from OK and carries the checkbox states.
         */
        void onSettingsApplied(FileComparator.SortMode sortMode, boolean isAscending, boolean showHidden, boolean render, boolean isListView, boolean colorTheme);

        void onCacheCleared();
    }

    //endregion

    //region Over-ridden Method

    @Override
    public void onSortSelected(FileComparator.SortMode sortOption, boolean isAsecnding) {

        // Only the sort fields mean anything in this call; the other flags are fixed at false.
        // dismissDialog then closes this dialog and the sort dialog together.
        listener.onSettingsApplied(sortOption, isAsecnding, false, false, false, false);
        dismissDialog();
    }

    //endregion

    //region Helper Methods

    protected void dismissDialog() {

        // Does nothing before show has run or once the dialog is hidden. Any sort dialog is
        // dismissed first so that it does not stay open over a closed parent.
        if (dialog != null) {

            if (dialog.isShowing()) {

                if(sortDialog != null){

                    sortDialog.dismissDialog();
                }

                dialog.dismiss();
            }
        }
    }


    public void setColorTheme(boolean colorTheme) {
        this.colorTheme = colorTheme;
    }

    /**
     * Each call creates a new Dialog and rebinds all view fields. sortIndex must lie within
     * FileComparator.SortMode.values(), because the text below indexes that array directly. For
     * example, index 0 with sortAscending true shows "Sort By - " followed by the first mode's
     * name and " Ascending".
     */
    public void show(Activity activity, SettingsListener listener, boolean showHiddenFiles, boolean renderFiles, boolean sortAscending, FilePickerDialog.ViewMode viewMode, int sortIndex) {

        this.activity = activity;
        this.listener = listener;
        viewType = viewMode;
        this.sortIndex = sortIndex;

        dialog = new Dialog(this.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.xml_file_picker_setting_option);

        showHiddenCheck = dialog.findViewById(R.id.xfpsdRlCtvShowHiddenFiles);
        renderCheck = dialog.findViewById(R.id.xfpsdRlCtvRender);
        viewTypeCheck = dialog.findViewById(R.id.xfpsdRlCtvViewType);
        colorThemeCheck = dialog.findViewById(R.id.xfpsdRlCtvColorTheme);
        sortByView = dialog.findViewById(R.id.xfpoTvSortBy);
        cacheView = dialog.findViewById(R.id.xfpoTvCache);
        okView = dialog.findViewById(R.id.xfpoLlTvOk);
        TextView titleView = dialog.findViewById(R.id.xfpoLlTvTitle);
        closeButton = dialog.findViewById(R.id.xfpoLlIBtnClose);

        // The close icon is scaled to 18 by 18 and tinted with one theme colour, and the button
        // background takes the other.
        Drawable closeDrawable = ImageUtils.createScaledDrawable(R.drawable.filepicker_close, 18, 18, MainActivity.getThemeColorForMode(true));
        closeButton.setBackgroundColor(MainActivity.getThemeColorForMode(false));
        closeButton.setImageDrawable(closeDrawable);

        closeButton.setOnClickListener(this);
        sortByView.setOnClickListener(this);
        cacheView.setOnClickListener(this);
        okView.setOnClickListener(this);
        showHiddenCheck.setOnClickListener(this);
        renderCheck.setOnClickListener(this);
        viewTypeCheck.setOnClickListener(this);
        colorThemeCheck.setOnClickListener(this);

        String ascending =sortAscending ? " Ascending": " Descending";
        String sortBy = "Sort By - " + FileComparator.SortMode.values()[sortIndex] + ascending;
        sortByView.setText(sortBy);
        showHiddenCheck.setChecked(showHiddenFiles);
        renderCheck.setChecked(renderFiles);
        viewTypeCheck.setText(viewType == FilePickerDialog.ViewMode.ListView ? "List View" : "Grid View");
        // This row and the hidden-files row are not shown, but OK still reads their checked states
        // into isListView and showHidden.
        viewTypeCheck.setVisibility(View.GONE);
        colorThemeCheck.setChecked(colorTheme);
        colorThemeCheck.setVisibility(View.VISIBLE);

        showHiddenCheck.setVisibility(View.GONE);

        LinearLayout headerHolder = dialog.findViewById(R.id.xfpoLlHeaderHolder);
        // The header colour depends on the FilePickerDialog singleton, so that instance must exist
        // before show is called.
        headerHolder.setBackgroundColor(FilePickerDialog.getInstance().isCustomHeader() ? MainActivity.getThemeColorForMode(false) : AppUtils.getThemeColor(R.color.colorPrimary));

        dialog.show();
    }

    @Override
    public void onClick(View view) {

        // Only the close and OK branches set this flag. Toggles, cache clearing and opening the
        // sort dialog leave this dialog showing.
        boolean dismiss = false;

        switch (view.getId()) {

            case R.id.xfpoLlIBtnClose:

                dismiss = true;

                break;

            case R.id.xfpoLlTvOk:

                boolean selectedColorTheme = colorThemeCheck.isChecked();

                // A null sort mode marks this call as the OK path for the listener.
                listener.onSettingsApplied(null, false, showHiddenCheck.isChecked(), renderCheck.isChecked(), viewTypeCheck.isChecked(), selectedColorTheme);
                dismiss = true;

                break;

            // Clearing the cache leaves the dialog open. The CacheClearer is created on first use
            // and reused afterwards.
            case R.id.xfpoTvCache:

                if (cacheManager == null) {

                    // Created on first use and reused for later clears.
                    cacheManager = new CacheClearer(activity);
                }

                cacheManager.clearCache();
                // The listener is notified only after clearCache returns.
                listener.onCacheCleared();

                break;

            case R.id.xfpoTvSortBy:

                if (sortDialog == null)
                    sortDialog = new SortDialog();

                // The sort dialog is created once and reused. It always starts from the sortIndex
                // given to show, since a sort choice does not update this field.
                sortDialog.show(activity, this, sortIndex);

                break;

            case R.id.xfpsdRlCtvColorTheme:

                // A CheckedTextView does not toggle itself on click, so each checkbox branch flips
                // its own state.
                colorThemeCheck.setChecked(!colorThemeCheck.isChecked());

                break;

            case R.id.xfpsdRlCtvRender:

                renderCheck.setChecked(!renderCheck.isChecked());

                break;

            case R.id.xfpsdRlCtvShowHiddenFiles:

                showHiddenCheck.setChecked(!showHiddenCheck.isChecked());

                break;

            case R.id.xfpsdRlCtvViewType:

                viewTypeCheck.setChecked(!viewTypeCheck.isChecked());

                break;
        }

        if (dismiss) {

            dismissDialog();
        }
    }

    //endregion
}
