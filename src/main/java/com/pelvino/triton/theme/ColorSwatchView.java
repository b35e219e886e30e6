/*
 * Shows one theme color as a tappable swatch, with a checkmark when it is the selected color. A
 * click looks up the theme type whose primary color equals this swatch's color and reports it to
 * the listener with changed set to true and both mode flags false. SwatchDrawable tints the swatch
 * image with the color and darkens it while pressed or focused.
 */
package com.pelvino.triton.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelvino.triton.R;
import com.pelvino.triton.apputils.AppUtils;

public class ColorSwatchView extends FrameLayout implements View.OnClickListener {
    private final int color;
    private final OnThemeSelectedListener listener;
    private final ImageView swatchImage;
    private final ImageView checkmarkImage;

    /**
     * Receives a theme choice from a swatch click; the dialog also calls it from its dark-mode
     * switch and on dismissal.
     */
    public interface OnThemeSelectedListener {
        void onThemeSelected(boolean changed, ThemeManager.ThemeType selectedTheme, boolean dayNight, boolean darkMode);
    }

    public ColorSwatchView(Context context, int color, boolean checked, OnThemeSelectedListener listener) {
        super(context);
        this.color = color;
        this.listener = listener;

        LayoutInflater.from(context).inflate(R.layout.color_picker_swatch, this);
        this.swatchImage = findViewById(R.id.color_picker_swatch);
        this.checkmarkImage = findViewById(R.id.color_picker_checkmark);

        setColor(color);
        setChecked(checked);

        setOnClickListener(this);
    }

    private void setChecked(boolean checked) {
        checkmarkImage.setVisibility(checked ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Notify the listener about the theme selection
            for (int i = 0; i < ThemeManager.ThemeType.values().length; i++) {
                ThemeManager.ThemeType ltheme = ThemeManager.ThemeType.values()[i];
                if (color == ltheme.getPrimaryColor()) {
                    listener.onThemeSelected(true, ltheme, false, false);
                    break;
                }
            }
        }
    }

    protected void setColor(int color) {
        Drawable[] colorDrawable = new Drawable[] {
                AppUtils.getDrawable(R.drawable.color_picker_swatch)
        };
        // The single-layer drawable keeps the color so later state changes can tint it again.
        swatchImage.setImageDrawable(new SwatchDrawable(colorDrawable, color));
    }

    /**
     * Drawable that tints the swatch with its color, darkened while pressed or focused.
     */
    private static class SwatchDrawable extends LayerDrawable {
        private final int color;
        SwatchDrawable(Drawable[] layer, int color) {
            super(layer);
            this.color = color;
        }

        @Override
        public boolean isStateful() {
            // Returning true makes state changes reach onStateChange, which applies the tint.
            return true;
        }

        @Override
        protected boolean onStateChange(int[] state) {
            boolean pressedOrFocused = false;
            for (int s : state) {
                if (s == android.R.attr.state_pressed || s == android.R.attr.state_focused) {
                    pressedOrFocused = true;
                    break;
                }
            }
            // SRC_ATOP tints only where the swatch shape is drawn, so its transparent edges stay
            // clear.
            super.setColorFilter(
                    pressedOrFocused ? darkenColor(color) : color, PorterDuff.Mode.SRC_ATOP);
            return super.onStateChange(state);
        }

        private int darkenColor(int color) {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            // Scales the brightness by 0.7 and keeps hue and saturation, so a value of 1.0 becomes
            // 0.7.
            hsv[2] *= 0.7f;
            color = Color.HSVToColor(hsv);
            return color;
        }
    }
}
