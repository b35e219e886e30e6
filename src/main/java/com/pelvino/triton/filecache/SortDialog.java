/*
 * Shows a sort chooser with four option rows and Ascending, Descending and close buttons. A row
 * click stores its position, 0 to 3, in sortIndex and checks only that row. That position indexes
 * FileComparator.SortMode.values(), so the rows must stay in the enum's order. Ascending or
 * Descending sends the chosen mode and direction to the SortListener and closes the dialog, while
 * close simply closes it. show must run first, because it binds the views, the listener and the
 * starting index.
 */
package com.pelvino.triton.filecache;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.AppUtils;

public class SortDialog implements View.OnClickListener {

    //region Fields

    private Dialog dialog = null;

    private Button ascendingButton, descendingButton;

    private ImageButton closeButton;

    private CheckedTextView nameCheck, lastModCheck, sizeCheck, typeCheck;

    private Activity activity;

    private SortListener listener;

    private int sortIndex;

    //endregion

    //region Interfaces

    public interface SortListener {

        void onSortSelected(FileComparator.SortMode sortOption, boolean isAsecnding);
    }

    //endregion

    //region Helper Methods

    private void checkSortOption(int index) {

        // Checks the row for a starting index. An index outside 0..3 returns early and leaves
        // every row unchecked.
        CheckedTextView textView;

        switch (index) {

            case 0:

                textView = nameCheck;

                break;

            case 1:

                textView = lastModCheck;

                break;

            case 2:

                textView = sizeCheck;

                break;

            case 3:

                textView = typeCheck;

                break;

            default:

                return;
        }

        textView.setChecked(true);
    }

    protected void dismissDialog() {

        // Does nothing before show has run or when the dialog is already hidden.
        if (dialog != null) {

            if (dialog.isShowing()) {

                dialog.dismiss();
            }
        }
    }

    /**
     * Unchecks all four rows, then checks the clicked one so they act like a radio group. onClick
     * calls this only for the four row views, so the cast to CheckedTextView holds.
     */
    void updateSortSelection(View v) {

        CheckedTextView textViewSelctor = (CheckedTextView) v;

        nameCheck.setChecked(false);
        lastModCheck.setChecked(false);
        sizeCheck.setChecked(false);
        typeCheck.setChecked(false);

        switch (v.getId()) {

            case R.id.xfpsdRlCtvName:
            case R.id.xfpsdRlCtvLastMod:
            case R.id.xfpsdRlCtvSize:
            case R.id.xfpsdRlCtvType:

                textViewSelctor.setChecked(true);

                break;

            default:

                break;
        }
    }

    public void show(Activity activity, SortListener listener, int sortIndex) {

        this.activity = activity;
        this.listener = listener;
        this.sortIndex = sortIndex;

        dialog = new Dialog(this.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.xml_file_picker_sort_dialog);

        nameCheck = dialog.findViewById(R.id.xfpsdRlCtvName);
        lastModCheck = dialog.findViewById(R.id.xfpsdRlCtvLastMod);
        sizeCheck = dialog.findViewById(R.id.xfpsdRlCtvSize);
        typeCheck = dialog.findViewById(R.id.xfpsdRlCtvType);

        ascendingButton = dialog.findViewById(R.id.xfpspwAscenBtn);
        descendingButton = dialog.findViewById(R.id.xfpspwDesBtn);
        closeButton = dialog.findViewById(R.id.xfpspwLlIBtnClose);

        nameCheck.setOnClickListener(this);
        lastModCheck.setOnClickListener(this);
        sizeCheck.setOnClickListener(this);
        typeCheck.setOnClickListener(this);

        ascendingButton.setOnClickListener(this);
        descendingButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // Marks the row matching the index passed in, so the dialog opens with the current choice
        // shown.
        checkSortOption(sortIndex);

        LinearLayout headerHolder = dialog.findViewById(R.id.xfpspwLlHeaderHolder);
        // The header uses the secondary colour when the picker has a custom header, otherwise the
        // app's primary colour.
        headerHolder.setBackgroundColor(FilePickerDialog.getInstance().isCustomHeader() ? MainActivity.getSecondaryColor() : AppUtils.getThemeColor(R.color.colorPrimary));

        dialog.show();
    }

    @Override
    public void onClick(View view) {

        boolean dismiss = false;

        switch (view.getId()) {

            case R.id.xfpsdRlCtvName:

                // Row positions match SortMode.values() order. For example, clicking Size sets 2,
                // and Ascending then reports values()[2] with true.
                sortIndex = 0;

                break;

            case R.id.xfpsdRlCtvLastMod:

                sortIndex = 1;

                break;

            case R.id.xfpsdRlCtvSize:

                sortIndex = 2;

                break;

            case R.id.xfpsdRlCtvType:

                sortIndex = 3;

                break;

            case R.id.xfpspwAscenBtn:

                // If no row was clicked, the index given to show is used.
                listener.onSortSelected(FileComparator.SortMode.values()[sortIndex], true);
                dismiss = true;

                break;

            case R.id.xfpspwDesBtn:

                listener.onSortSelected(FileComparator.SortMode.values()[sortIndex], false);
                dismiss = true;

                break;

            case R.id.xfpspwLlIBtnClose:

                dismiss = true;

                break;

            default:

                // Unknown ids return here, so updateSortSelection never receives a view other than
                // one of the rows.
                return;
        }

        if (dismiss) {

            dismissDialog();

        } else {

            // Row clicks keep the dialog open and only move the check mark.
            updateSortSelection(view);
        }
    }

    //endregion
}
