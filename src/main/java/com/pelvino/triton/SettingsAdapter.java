/*
 * Adapts a list of settings items to list-view rows, inflating setting_item_row and caching its
 * views in a holder. setItems replaces the adapter's own copy of the items and notifies the view.
 * getView then styles each row from the item's highlighted, enabled, header, summary and checkable
 * flags and from the current theme. Header rows are reported as disabled, so the list does not
 * treat them as selectable.
 */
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

public class SettingsAdapter extends BaseAdapter
{
    private final List<ChatHelper.SettingsItem> items = new ArrayList<ChatHelper.SettingsItem>();
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Accent color for highlighted rows; -1 marks it as not yet loaded, and the constructor fills
     * it.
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
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * The adapter keeps its own list, so later changes to the argument do not show until setItems
     * is called again. A null or empty argument leaves the adapter empty.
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SettingViewHolder holder;
        ChatHelper.SettingsItem item;

        // Rows are inflated once and then reused through the holder stored in the view's tag.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.setting_item_row, parent, false);

            holder = new SettingViewHolder();

            holder.rowRoot = (RelativeLayout) convertView.findViewById(R.id.settingirRlRoot);
            holder.icon = (ImageView) convertView.findViewById(R.id.settingirIvPhoto);
            holder.title = (TextView) convertView.findViewById(R.id.settingirTvTitle);
            holder.subtitle = (TextView) convertView.findViewById(R.id.settingirTvSubTitle);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.settingirCbSelected);
            // The checkbox only displays item.checked; as it is not clickable, a tap is handled by
            // the list row.
            holder.checkBox.setClickable(false);

            convertView.setTag(holder);
        }
        else
        {
            holder = (SettingViewHolder) convertView.getTag();
        }

        item = getItem(position);

        // Normal rows get a gray background that follows the dark theme; highlighted rows use the
        // accent color.
        if (!item.highlighted)
        {
            if (!ThemeManager.isDark())
                holder.rowRoot.setBackgroundColor(Color.LTGRAY);
            else
                holder.rowRoot.setBackgroundColor(Color.DKGRAY);
        }
        else
        {
            holder.rowRoot.setBackgroundColor(highlightColor);
        }

        // An iconRes of -1 means no icon; INVISIBLE keeps the icon's space so titles stay aligned.
        if (item.iconRes != -1)
        {
            Bitmap icon = null;

            // Profile, Account, Notifications and InviteAFriend show their resource as is. Other
            // icons are decoded, and all but Theme are recolored gray. The subtitle-color filter
            // set next then applies to every icon.
            if (!(item.key == ChatHelper.SettingsKey.Profile || item.key == ChatHelper.SettingsKey.Account  ||
                    item.key == ChatHelper.SettingsKey.Notifications    || item.key == ChatHelper.SettingsKey.InviteAFriend))
            {
                icon = BitmapFactory.decodeResource(context.getResources(), item.iconRes);

                if (item.key != ChatHelper.SettingsKey.Theme)
                    icon = ImageUtils.recolorBitmap(Color.GRAY, icon);

                holder.icon.setImageBitmap(icon);
            }
            else
            {
                holder.icon.setImageResource(item.iconRes);
            }

            holder.icon.setColorFilter(MainActivity.getSubtitleColor());
            holder.icon.setVisibility(View.VISIBLE);
        }
        else
            holder.icon.setVisibility(View.INVISIBLE);

        if (item.enabled)
        {
            holder.title.setTextColor(MainActivity.getDisplayNameColor());
        }
        else
        {
            // Disabled items draw title, subtitle and checkbox text in light gray.
            holder.title.setTextColor(Color.LTGRAY);
            holder.subtitle.setTextColor(Color.LTGRAY);
            holder.checkBox.setTextColor(Color.LTGRAY);
        }

        // For highlighted rows, gray overrides the title color set above.
        if (item.highlighted)
            holder.title.setTextColor(Color.GRAY);

        holder.title.setText(item.title);
        holder.title.setVisibility(View.VISIBLE);

        // Header rows hide the title but keep its space, and show the text in bold, in the toolbar
        // color, through the subtitle view.
        if (item.isHeader)
        {
            holder.title.setVisibility(View.INVISIBLE);
            holder.subtitle.setText(item.title);
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setTextColor(MainActivity.getToolbarColor());
            holder.subtitle.setTypeface(Typeface.DEFAULT_BOLD);
        }
        else if (!TextUtils.isEmpty(item.summary))
        {
            holder.subtitle.setText(item.summary);
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setTypeface(Typeface.DEFAULT);

            if (item.enabled)
                holder.subtitle.setTextColor(AppUtils.getThemeColor(R.color.colorFontLastMsg));
        }
        else
            holder.subtitle.setVisibility(View.GONE);

        if (item.checkable)
        {
            if (item.enabled)
                holder.checkBox.setTextColor(AppUtils.getThemeColor(R.color.colorFontLastMsg));

            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(item.checked);
        }
        else
            holder.checkBox.setVisibility(View.GONE);

        // Enabled checkbox-only items show just the checkbox.
        if (item.enabled && item.checkboxOnly)
        {
            holder.title.setVisibility(View.GONE);
            holder.subtitle.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Headers return false, so they cannot be clicked or selected.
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
