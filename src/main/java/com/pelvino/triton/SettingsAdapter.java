package com.pelvino.triton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings rows. setItems copies the caller's list rather than keeping it.
 */
public class SettingsAdapter extends BaseAdapter
{
    private final List<ChatHelper.SettingsItem> items = new ArrayList<ChatHelper.SettingsItem>();
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * -1 marks the value as unset. The constructor replaces it with the theme accent colour.
     */
    private int highlightColor = -1;

    SettingsAdapter(Context ctx)
    {
        this.context = ctx;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (this.highlightColor == -1)
        {
             highlightColor = MainActivity.getThemeColorAccent();
        }
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public ChatHelper.SettingsItem getItem(int pos)
    {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos)
    {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    /**
     * A null or empty list leaves the adapter empty.
     */
    public void setItems(List<ChatHelper.SettingsItem> items)
    {
        this.items.clear();

        if (items != null && items.size() != 0)
        {
            this.items.addAll(items);
        }

        notifyDataSetChanged();
    }

    /**
     * Rows are recycled, so any colour, typeface or visibility not set below carries over from the
     * row's previous item.
     */
    @Override
    public View getView(int pos, View convertView, ViewGroup parent)
    {
        SettingViewHolder h;
        ChatHelper.SettingsItem it;

        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.setting_item_row, parent, false);

            h = new SettingViewHolder();

            h.rowRoot = (RelativeLayout) convertView.findViewById(R.id.settingirRlRoot);
            h.icon = (ImageView) convertView.findViewById(R.id.settingirIvPhoto);
            h.title = (TextView) convertView.findViewById(R.id.settingirTvTitle);
            h.subtitle = (TextView) convertView.findViewById(R.id.settingirTvSubTitle);
            h.checkBox = (CheckBox) convertView.findViewById(R.id.settingirCbSelected);
            // The row handles taps, so the checkbox only displays state.
            h.checkBox.setClickable(false);

            convertView.setTag(h);
        }
        else
        {
            h = (SettingViewHolder) convertView.getTag();
        }

        it = getItem(pos);

        if (!it.highlighted)
        {
            if (!ThemeManager.isDark())
                h.rowRoot.setBackgroundColor(Color.LTGRAY);
            else
                h.rowRoot.setBackgroundColor(Color.DKGRAY);
        }
        else
        {
            h.rowRoot.setBackgroundColor(highlightColor);
        }

        if (it.iconRes != -1)
        {
            Bitmap icon = null;

            // These four keys show their resource unchanged. Other icons are decoded and
            // recoloured gray, except Theme, which keeps its own colours.
            if (!(it.key == ChatHelper.SettingsKey.Profile || it.key == ChatHelper.SettingsKey.Account  ||
                    it.key == ChatHelper.SettingsKey.Notifications    || it.key == ChatHelper.SettingsKey.InviteAFriend))
            {
                icon = BitmapFactory.decodeResource(context.getResources(), it.iconRes);

                if (it.key != ChatHelper.SettingsKey.Theme)
                    icon = ImageUtils.recolorBitmap(Color.GRAY, icon);

                h.icon.setImageBitmap(icon);
            }
            else
            {
                h.icon.setImageResource(it.iconRes);
            }

            h.icon.setColorFilter(MainActivity.getSubtitleColor());
            h.icon.setVisibility(View.VISIBLE);
        }
        else
            h.icon.setVisibility(View.INVISIBLE);

        if (it.enabled)
        {
            h.title.setTextColor(MainActivity.getDisplayNameColor());
        }
        else
        {
            h.title.setTextColor(Color.LTGRAY);
            h.subtitle.setTextColor(Color.LTGRAY);
            h.checkBox.setTextColor(Color.LTGRAY);
        }

        // Highlighting overrides the title colour chosen just above.
        if (it.highlighted)
            h.title.setTextColor(Color.GRAY);

        h.title.setText(it.title);
        h.title.setVisibility(View.VISIBLE);

        // Headers show their title in the bold subtitle view. INVISIBLE keeps the title's space in
        // the layout.
        if (it.isHeader)
        {
            h.title.setVisibility(View.INVISIBLE);
            h.subtitle.setText(it.title);
            h.subtitle.setVisibility(View.VISIBLE);
            h.subtitle.setTextColor(MainActivity.getToolbarColor());
            h.subtitle.setTypeface(Typeface.DEFAULT_BOLD);
        }
        else if (!TextUtils.isEmpty(it.summary))
        {
            h.subtitle.setText(it.summary);
            h.subtitle.setVisibility(View.VISIBLE);
            h.subtitle.setTypeface(Typeface.DEFAULT);

            if (it.enabled)
                h.subtitle.setTextColor(AppUtils.getThemeColor(R.color.colorFontLastMsg));
        }
        else
            h.subtitle.setVisibility(View.GONE);

        if (it.checkable)
        {
            if (it.enabled)
                h.checkBox.setTextColor(AppUtils.getThemeColor(R.color.colorFontLastMsg));

            h.checkBox.setVisibility(View.VISIBLE);
            h.checkBox.setChecked(it.checked);
        }
        else
            h.checkBox.setVisibility(View.GONE);

        // Checkbox-only rows hide both texts, but only while enabled.
        if (it.enabled && it.checkboxOnly)
        {
            h.title.setVisibility(View.GONE);
            h.subtitle.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Header rows cannot be selected or clicked.
     */
    @Override
    public boolean isEnabled(int position)
    {
        return !items.get(position).isHeader;
    }

    private static class SettingViewHolder
    {
        RelativeLayout rowRoot;
        ImageView icon;
        TextView title;
        TextView subtitle;
        CheckBox checkBox;
    }
}
