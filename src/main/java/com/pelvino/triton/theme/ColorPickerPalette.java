package com.pelvino.triton.theme;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

/**
 * Grid of theme swatches in rows of `columns`, with odd rows reversed so the order snakes back and
 * forth. configure must run before populate, and columns needs to be at least 1.
 */
public class ColorPickerPalette extends TableLayout {

    private ColorSwatchView.OnThemeSelectedListener listener;
    private int swatchSize;
    private int swatchMargin;

    private String descriptionFormat;

    private String selectedDescriptionFormat;
    private int columns;

    public ColorPickerPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Separate utility method to add a view to a row that alternates the direction it is added
     * based on the row number. This should give the resulting gridview a more opinionated order.
     */
    private void addToRow(TableRow row, View view, int rowNumber) {
        // Rows 0, 2, 4 append to the end. Odd rows insert at index 0, so their first-added view
        // ends up rightmost.
        if ((rowNumber % 2) == 0) {
            row.addView(view);
        } else {
            row.addView(view, 0);
        }
    }

    private ImageView createSpacer() {
        ImageView spacer = new ImageView(getContext());
        TableRow.LayoutParams params = new TableRow.LayoutParams(swatchSize, swatchSize);
        params.setMargins(0, swatchMargin, 0, swatchMargin);
        params.setMarginStart(swatchMargin);
        params.setMarginEnd(swatchMargin);
        spacer.setLayoutParams(params);
        return spacer;
    }

    private ColorSwatchView createSwatch(int color, int selectedColor) {
        ColorSwatchView view =
                new ColorSwatchView(getContext(), color, color == selectedColor, listener);
        TableRow.LayoutParams params = new TableRow.LayoutParams(swatchSize, swatchSize);
        params.setMargins(0, swatchMargin, 0, swatchMargin);
        params.setMarginStart(swatchMargin);
        params.setMarginEnd(swatchMargin);
        view.setLayoutParams(params);
        return view;
    }

    private TableRow createRow() {
        TableRow row = new TableRow(getContext());
        row.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        return row;
    }

    private void setSwatchDescription(int row, int swatchCount, int colCount, boolean selected,
                                      View swatch) {
        // Odd rows are filled right to left, so count from the end of the row
        if (row % 2 != 0) {
            // On an odd row the first-added swatch sits rightmost, so the number comes from its
            // position instead. With 4 columns, row 1: colCount 0 gives 8 and colCount 3 gives 5,
            // so the row reads 5 to 8 left to right.
            swatchCount = (row + 1) * columns - colCount;
        }

        // Set the content description
        if(selected) {
            swatch.setContentDescription(String.format(
                    selectedDescriptionFormat, swatchCount));
        } else {
            swatch.setContentDescription(String.format(
                    descriptionFormat, swatchCount));
        }
    }

    public void populate(int selectedColor) {
        // Cleared first so each call rebuilds the grid instead of appending to it.
        this.removeAllViews();

        TableRow row = createRow();
        int i = 0;
        int rowNumber = 0;

        int number = 0;

        // The Dark theme never gets a swatch, so number and the grid positions count only the
        // colors shown.
        for (int themeColor : ThemeManager.getInstance().getAllPrimaryColors()) {

            // Filter Dark theme
            if(themeColor != ThemeManager.getInstance().primaryColorOf(ThemeManager.ThemeType.Dark)) {

                // Increment all the themes count by 1
                number++;

                // Create the swatch and add it to the row (alternating the side it is added).
                View colorSwatch = createSwatch(themeColor, selectedColor);
                setSwatchDescription(rowNumber, number, i, themeColor == selectedColor, colorSwatch);
                addToRow(row, colorSwatch, rowNumber);

                i++;

                if (i == columns) {
                    addView(row);
                    row = createRow();
                    i = 0;
                    rowNumber++;
                }
            }
        }

        // Create filler views to ensure that gradients flow in the correct direction.
        if (i > 0) {
            // On an odd last row the spacers also go in at index 0, so the padding lands on the
            // left, matching the reversed order.
            while (i != columns) {
                View spacer = createSpacer();
                addToRow(row, spacer, rowNumber);
                i++;
            }
            addView(row);
        }
    }

    public void configure(int sizeType, int columns, ColorSwatchView.OnThemeSelectedListener listener) {
        this.columns = columns;

        float swatchSizeInDp;
        float swatchMarginInDp;

        // 1 selects large swatches (64dp with an 8dp margin); any other value selects the small
        // ones.
        if (sizeType == 1) {
            swatchSizeInDp = 64f;
            swatchMarginInDp = 8f;
        } else {
            swatchSizeInDp = 48f;
            swatchMarginInDp = 4f;
        }

        // Convert swatch/margin size to px. Swatch/margin size is in dp to support different screen
        // densities.
        this.swatchSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, swatchSizeInDp,
                getResources().getDisplayMetrics());
        // The cast truncates. At density 1.5, 48dp becomes 72px and 4dp becomes 6px.
        this.swatchMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                swatchMarginInDp, getResources().getDisplayMetrics());

        this.listener = listener;

        // %1$d receives the swatch position computed in setSwatchDescription.
        this.descriptionFormat = "Color %1$d";
        this.selectedDescriptionFormat = "Color %1$d selected";
    }

}
