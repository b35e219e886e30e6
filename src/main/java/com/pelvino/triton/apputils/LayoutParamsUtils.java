/*
 * Replaces a view's layout parameters with new wrap-content LinearLayout params that carry one
 * setting. Because each call builds fresh params, setGravity after setMargins drops the margins
 * and the reverse drops the gravity; any size or weight set earlier is lost too.
 */
package com.pelvino.triton.apputils;

import android.view.View;
import android.widget.LinearLayout;

public class LayoutParamsUtils
{
    /**
     * margin is in pixels and applies equally to all four sides.
     */
    public static void setMargins(View view, int margin)
    {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = margin;
        params.topMargin = margin;
        params.rightMargin = margin;
        params.bottomMargin = margin;

        view.setLayoutParams(params);
    }

    public static void setGravity(View view, int gravity)
    {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = gravity;

        view.setLayoutParams(params);
    }
}
