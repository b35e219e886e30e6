/*
 * Builds and runs a theme picker dialog. configure stores the initial color, flags, grid size and
 * title, and onCreateDialog later reads them to inflate the layout, wire the switches, shade seek
 * bar and buttons, and fill a ColorPickerPalette with this fragment as its swatch listener. Swatch
 * clicks and the dark-mode switch both go through onThemeSelected, which records the chosen theme,
 * updates the palette and forwards the choice to the target fragment. The done icon reports the
 * recorded state to colorListener and dismisses. onDismiss then reports again with no theme and
 * saves the seek bar progress, which the next onCreateDialog restores.
 */
package com.pelvino.triton.theme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ScreenUtils;

public class ColorPickerDialogFragment extends DialogFragment implements ColorSwatchView.OnThemeSelectedListener {

    /**
     * Set only when onCreateDialog returns, so isDialogShowing reports false before that, and the
     * dismiss helpers assume it has been set.
     */
    protected AlertDialog dialog;

    /**
     * Receives the chosen result from confirmAndDismiss and then a second, theme-less call from
     * onDismiss.
     */
    protected ColorSwatchView.OnThemeSelectedListener colorListener;
    protected int selectedColor;
    protected String title = "Select a Theme";
    protected int columnCount;
    protected int sizeType;

    private ProgressBar progressBar;
    private ColorPickerPalette palette;
    private LinearLayout seekBarContainer;

    private SwitchCompat dayNightSwitch;
    private SwitchCompat darkModeSwitch;

    private SeekBar shadeSeekBar;
    private TextView percentageText;
    private EditText argbField;

    /**
     * Seek bar position, restored from and saved to the "progress-val" preference;
     * updatePercentage halves it to get the brightness factor.
     */
    private int progress = 0;

    /**
     * changed, selectedTheme and darkMode are overwritten by every onThemeSelected call, so they
     * hold the latest swatch or dark-mode choice; selectedTheme stays null if neither has
     * happened.
     */
    private boolean changed = false;
    private boolean dayNight;
    private boolean darkMode;

    private ThemeManager.ThemeType selectedTheme = null;

    private final boolean hideDefaultButton;

    public ColorPickerDialogFragment(boolean hideDefaultButton) {
        this.hideDefaultButton = hideDefaultButton;
    }

    public void setColorListener(ColorSwatchView.OnThemeSelectedListener listener) {
        this.colorListener = listener;
    }

    private void confirmAndDismiss(View v) {
        // On the done path the listener sees the recorded choice here, and the dismissal then
        // triggers onDismiss, which calls it again with changed false and a null theme.
        if (this.colorListener != null) {
            // Pass the selected theme and changed flag to the listener
            this.colorListener.onThemeSelected(changed, selectedTheme, dayNight, darkMode);
        }
        // Dismiss the dialog if it's showing
        if (this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    private void onDarkModeClicked(View v) {
        // The click has already toggled the switch, so flipping the field keeps the two in step;
        // passing false selects the preference-saving branch of setDarkMode rather than only
        // moving the switch.
        darkMode = !darkMode;
        setDarkMode(false, darkMode);
    }

    /**
     * Does nothing until onCreateDialog has found the palette view, so a color set through
     * configure beforehand is drawn later by showPalette.
     */
    private void refreshPalette() {
        if (this.palette != null) {
            this.palette.populate(this.selectedColor);
        }
    }

    private void setPaletteParams(int columnCount, int sizeType) {
        this.columnCount = columnCount;
        this.sizeType = sizeType;
    }

    private void updateSelectedColor(int newColor) {
        if (this.selectedColor != newColor) {
            this.selectedColor = newColor;
            refreshPalette();
        }
    }

    private void updatePercentage() {
        // Calculate percentage
        float progressPer = (float) (progress / 2 * 0.01);

        // Derives the shade from the current theme's dark primary color, paints the seek bar
        // container with it and passes it to ThemeManager.
        final int color = ThemeManager.getInstance()
                                      .adjustColorBrightness(ThemeManager.getInstance().getCurrentTheme().getPrimaryDarkColor(),
                                                             progressPer);

        seekBarContainer.setBackgroundColor(color);
        ThemeManager.getInstance().onThemeColorChanged(color);

        // The label shows the raw seek bar value, so 50 reads as 50% even though the factor used
        // above is 0.25.
        String percentage = LanguageManager.formatString("V400", "Percentage : %s", progress + "%");
        percentageText.setText(percentage);
    }

    private void updateThumb() {
        // Rebuilt on every call so the 60 by 60 pixel square thumb takes the accent color of
        // whatever theme is current at that moment.
        final ShapeDrawable drawable = new ShapeDrawable(new RectShape());
        drawable.getPaint().setColor(ThemeManager.getInstance().getCurrentTheme().getAccentColor());
        drawable.setIntrinsicHeight(60);
        drawable.setIntrinsicWidth(60);
        shadeSeekBar.setThumb(drawable);
    }

    private void updateVisibility() {
        // The percentage label and shade bar appear only while day/night mode is on.
        percentageText.setVisibility(dayNight ? View.VISIBLE : View.GONE);
        seekBarContainer.setVisibility(dayNight ? View.VISIBLE : View.GONE);
    }

    private void showPalette() {
        // Both views exist only after onCreateDialog, so the spinner is swapped for the filled
        // palette only from then on.
        if (progressBar != null && palette != null) {
            progressBar.setVisibility(View.GONE);
            refreshPalette();
            palette.setVisibility(View.VISIBLE);
        }
    }

    private void setDarkMode(boolean switchOnly, boolean isOn) {
        // With switchOnly the switch is only moved; otherwise the choice is applied, stored and
        // reported.
        if (switchOnly) {
            darkModeSwitch.setChecked(isOn);
        } else {
            changed = true;
            if (isOn) {
                // Remembers the theme type in use before switching to Dark, with Grey if none is
                // stored, so turning dark mode off can restore it.
                AppPrefs.putGlobalString("setting-theme-before-dark-mode", AppPrefs.getGlobalString("setting-theme-type", ThemeManager.ThemeType.Grey.name()));
                selectedTheme = ThemeManager.ThemeType.Dark;
            } else {
                String defaultTheme = AppPrefs.getGlobalString("setting-theme-before-dark-mode", ThemeManager.ThemeType.Grey.name());
                // Turns that remembered name back into an enum constant, falling back to Grey when
                // nothing was saved.
                selectedTheme = ThemeManager.ThemeType.valueOf(defaultTheme);
            }
            darkMode = isOn;
            // Goes through the same path as a swatch click, so the palette, shade, thumb and
            // target fragment all update.
            onThemeSelected(changed, selectedTheme, dayNight, darkMode);
        }
    }

    private void onDayNightChanged(CompoundButton buttonView, boolean isChecked) {
        // Reads the switch itself rather than the callback's flag; both hold the same value here.
        dayNight = dayNightSwitch.isChecked();
        updateVisibility();
    }

    private void dismissDialog(View v) {
        if (this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Picks a dark or light device-default alert style to match the current theme.
        boolean isDark = ThemeManager.isDark();

        int theme = isDark ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.color_picker_dialog, null);

        progressBar = view.findViewById(android.R.id.progress);
        palette = view.findViewById(R.id.color_picker);

        seekBarContainer = view.findViewById(R.id.cpdLlSeekBarParent);

        dayNightSwitch = view.findViewById(R.id.cpdScBtnDayNightMode);
        darkModeSwitch = view.findViewById(R.id.cpdSwDarkMode);

        shadeSeekBar = view.findViewById(R.id.cpdSbColorSeekBar);

        Button dismissBtn = view.findViewById(R.id.cpdBtnDismiss);
        percentageText = view.findViewById(R.id.cpdTvPercentage);

        argbField = view.findViewById(R.id.cpdEtArgbColor);
        darkModeSwitch.setTextColor(MainActivity.getDisplayNameColor());

        // The ARGB field stays hidden and empty, so onDismiss passes its empty text to
        // setCustomColor.
        argbField.setVisibility(View.GONE);
        argbField.setText("");

        LinearLayout dayNightLayout = view.findViewById(R.id.cpdLlDayNightMode);
        dayNightLayout.setVisibility(View.GONE);

        // Retrieve the saved progress value and adjust brightness
        progress = AppPrefs.getGlobalInt("progress-val", 0);
        // Applied before the seek bar listener is attached, so setProgress fires no callback and
        // the three updates below are run by hand instead.
        shadeSeekBar.setProgress(progress);
        updateVisibility();
        updatePercentage();
        updateThumb();

        // Restore the switch states
        dayNightSwitch.setChecked(dayNight);
        // Both values come from configure, and the day/night listener is attached only afterwards,
        // so restoring the switch does not call onDayNightChanged.
        darkModeSwitch.setChecked(darkMode);

        dayNightSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onDayNightChanged(buttonView, isChecked));

        // Set a listener for seek bar changes
        shadeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                progress = progressValue;
                updatePercentage();
                updateThumb();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        dismissBtn.setOnClickListener(this::dismissDialog);

        // configure must run before populate so that swatch size, margin and column count are set;
        // this fragment receives the swatch clicks.
        palette.configure(sizeType, columnCount, this);
        showPalette();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), theme);

        int padding = ScreenUtils.dpToPx(15);
        RelativeLayout title_parent_layout = view.findViewById(R.id.cpdRlHeadingHolder);
        TextView title_text = view.findViewById(R.id.cpdTvHeading);
        TextView defaultButton = view.findViewById(R.id.cpdTvDefault);
        ImageView doneIcon = view.findViewById(R.id.cpdIvDone);
        title_text.setText(title);
        title_text.setTextColor(Color.WHITE);
        title_text.setPaddingRelative(padding, padding, padding, padding);
        title_text.setTypeface(Typeface.DEFAULT_BOLD);
        doneIcon.setImageResource(R.drawable.tick_single);
        doneIcon.setPaddingRelative(padding, padding, padding, padding);
        doneIcon.setColorFilter(Color.WHITE);

        builder.setView(view);

        defaultButton.setVisibility(hideDefaultButton ? View.GONE : View.VISIBLE);
        // Hiding the default button also hides the dark-mode switch.
        darkModeSwitch.setVisibility(hideDefaultButton ? View.GONE : View.VISIBLE);

        defaultButton.setOnClickListener(v -> {
            // Applies the default theme, then after 100 ms sends a back press to MainActivity.
            ThemeManager.getInstance().applyDefaultTheme();
            MainActivity.getInstance().handler.postDelayed(() -> {
                MainActivity.getInstance().onBackPressed();
            }, 100);
        });
        doneIcon.setOnClickListener(this::confirmAndDismiss);
        darkModeSwitch.setOnClickListener(this::onDarkModeClicked);

        int background_color;
        int dialog_color;
        // White themes get a black header on a light grey body; other themes take the secondary
        // color and accent from MainActivity.
        if(ThemeManager.isWhite()) {
            background_color = Color.BLACK;
            dialog_color = Color.parseColor("#DDDDDD");
        } else {
            background_color = MainActivity.getSecondaryColor();
            dialog_color = MainActivity.getThemeColorAccent();
        }

        title_parent_layout.setBackgroundColor(background_color);
        view.setBackgroundColor(dialog_color);

        AlertDialog dialog = builder.create();

        return this.dialog = dialog;
    }

    @Override
    public void onThemeSelected(boolean changed, ThemeManager.ThemeType selectedTheme, boolean dayNight, boolean dark) {
        this.changed = changed;
        this.selectedTheme = selectedTheme;
        // Any theme other than Dark clears the dark-mode switch and flag, so the latest swatch
        // click overrides dark mode.
        if(selectedTheme != ThemeManager.ThemeType.Dark) {
            darkModeSwitch.setChecked(false);
            this.darkMode = false;
        }

        // The target fragment always gets darkMode false and this dialog's own dayNight, not the
        // values passed in.
        if (getTargetFragment() instanceof ColorSwatchView.OnThemeSelectedListener) {
            ((ColorSwatchView.OnThemeSelectedListener) getTargetFragment()).onThemeSelected(changed, selectedTheme, this.dayNight, false);
        }
        // Update the selected theme values based on the selected theme
        if (selectedTheme.getPrimaryColor() != this.selectedColor) {
            // Repopulates only when the primary color actually changes, moving the checkmark to
            // the new swatch; selectedTheme must be non-null to reach this.
            this.selectedColor = selectedTheme.getPrimaryColor();
            this.palette.populate(this.selectedColor);
        }

        // Recomputes the shade and thumb so they follow the new theme's colors.
        this.updatePercentage();
        this.updateThumb();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs however the dialog closes, so the listener always gets a final call with changed
        // false and a null theme, and the progress is saved for the next opening.
        String colorText = argbField.getText().toString();
        ThemeManager.getInstance().setCustomColor(colorText);
        if (this.colorListener != null) {
            this.colorListener.onThemeSelected(false, null, this.dayNight, this.darkMode);
        }

        ChatHelper.ScreenType.Settings.ordinal();

        // Save the progress value when the dialog is dismissed
        AppPrefs.putGlobalInt("progress-val", progress);
        super.onDismiss(dialog);
    }

    public void showDialog(int color, boolean dayNight, int columnCount, int sizeType, String title) {
        // Only stores the settings, with dark mode off; showing the dialog is left to the caller.
        configure(color, dayNight, false, columnCount, sizeType, title);
    }

    public void configure(int color, boolean dayNight, boolean darkMode, int columnCount, int sizeType, String title) {

        // Must run before onCreateDialog, which reads the flags, grid size and title set here; the
        // color reaches the palette only if it differs from the current one.
        this.dayNight = dayNight;
        this.darkMode = darkMode;
        setPaletteParams(columnCount, sizeType);

        this.title = title;
        updateSelectedColor(color);
    }

    public boolean isDialogShowing() {
        if(dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }
}
