/*
 * Shows a list of status text choices and marks each one equal to the account's current status
 * message. setItems replaces the rows and notifies the list, and getView reuses row holders.
 * Titles are styled by theme: highlighted entries are drawn black on the white theme and bold on
 * other themes.
 */
package com.pelvino.triton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvino.triton.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;

class StatusAdapter extends BaseAdapter {

    /**
     * Caches the two row views in the row tag so recycled rows skip findViewById.
     */
    private static class StatusViewHolder {
        TextView titleView;
        ImageView selectionIcon;
    }

    private final List<ChatHelper.FieldPair> items = new ArrayList<>();
    private final LayoutInflater inflater;

    public StatusAdapter(Context context)
    {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ChatHelper.FieldPair getItem(int i) {
        return items.get(i);
    }

    /**
     * Copies the input into the adapter's own list; null or empty input leaves the list empty.
     */
    public void setItems(List<ChatHelper.FieldPair> input)
    {
        items.clear();
        if(input == null || input.size() == 0) {
            notifyDataSetChanged();
            return;
        }

        items.addAll(input);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StatusViewHolder statusViewHolder;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.status_item_row, parent, false);
            statusViewHolder = new StatusViewHolder();
            statusViewHolder.titleView = (TextView) convertView.findViewById(R.id.statusirTvTitle);
            statusViewHolder.selectionIcon = (ImageView) convertView.findViewById(R.id.statusirIvSelection);
            // The tint is applied once, when the row is inflated, since it does not depend on the
            // item.
            statusViewHolder.selectionIcon.setColorFilter(MainActivity.getTabColor(true));
            convertView.setTag(statusViewHolder);
        } else {
            statusViewHolder = (StatusViewHolder) convertView.getTag();
        }

        ChatHelper.FieldPair fieldPair = this.getItem(position);
        // An exact text match with the current status message decides the check icon; only rows
        // whose text equals it show the icon.
        if(!MainActivity.accountInfo.statusMsg.equals(fieldPair.text)){
            statusViewHolder.selectionIcon.setVisibility(View.GONE);
        } else {
            statusViewHolder.selectionIcon.setVisibility(View.VISIBLE);
        }

        statusViewHolder.titleView.setText(fieldPair.text);

        // On the white theme, highlighting changes only the color. On other themes it changes only
        // the weight, and the color comes from the theme.
        if(ThemeManager.isWhite()) {
            statusViewHolder.titleView.setTextColor((fieldPair.highlighted) ? Color.BLACK : Color.DKGRAY);
        } else {
            statusViewHolder.titleView.setTextColor(MainActivity.getDisplayNameColor());
            statusViewHolder.titleView.setTypeface((fieldPair.highlighted) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        return convertView;
    }
}
