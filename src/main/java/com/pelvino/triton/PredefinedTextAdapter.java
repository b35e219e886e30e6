/*
 * Shows predefined text entries, each with a delete icon unless the entry is fixed. setItems
 * replaces the entries and stores the listener, and getView binds each row to its entry. A delete
 * tap removes the entry, reports it to the listener and refreshes the list. Rows keyed "add" keep
 * their layout text and use a separate view type.
 */
package com.pelvino.triton;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class PredefinedTextAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<ChatHelper.InfoRow> items = new ArrayList<>();
    /**
     * Stays null until setItems runs; onDeleteClick calls it without a check, and entries only
     * ever arrive through setItems.
     */
    private PredefinedFragment.PredefinedSelectListener listener = null;

    public PredefinedTextAdapter(final Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Removes by the position captured when the row was bound; the refresh afterwards rebinds rows
     * so later entries get their shifted positions.
     */
    private void onDeleteClick(final int position, final View view) {

        ChatHelper.InfoRow row = this.items.remove(position);
        this.listener.onItemRemoved(row.id, row);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public ChatHelper.InfoRow getItem(final int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(final int position) {
        // the add-entry row keeps the label from its layout, so it never reuses an ordinary row's view
        return "add".equals(this.items.get(position).key) ? 1 : 0;
    }

    /**
     * The listener is stored even when the list is null or empty, in which case the adapter just
     * becomes empty.
     */
    public void setItems(final List<ChatHelper.InfoRow> list, final PredefinedFragment.PredefinedSelectListener listener) {

        this.items.clear();
        this.listener = listener;

        if (list == null || list.size() == 0) {
            notifyDataSetChanged();
            return;
        }

        this.items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PredefinedTextViewHolder holder;

        if (convertView == null) {

            convertView = this.inflater.inflate(R.layout.predefinded_text_item_row, parent, false);
            holder = new PredefinedTextViewHolder();

            holder.title = (TextView) convertView.findViewById(R.id.ptirTvTitle);
            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.ptirIvDelete);

            // always set this color to app theme color
            holder.deleteIcon.setColorFilter(MainActivity.getDisplayNameColor());
            holder.deleteIcon.setVisibility(View.VISIBLE);

            convertView.setTag(holder);
        }
        else {
            holder = (PredefinedTextViewHolder) convertView.getTag();
        }

        // Reapplied on every bind, so a recycled view always takes the current display-name color.
        holder.title.setTextColor(MainActivity.getDisplayNameColor());

        ChatHelper.InfoRow row = this.getItem(position);

        // if the row represents the text to add a new entry
        // do not set its displayed name
        if (!row.key.equals("add")) {
            holder.title.setText(row.text);
        }

        // Fixed entries hide the icon and drop its listener; other entries restore both, because a
        // recycled view may come from a fixed entry.
        if (row.fixed) {
            holder.deleteIcon.setOnClickListener(null);
            holder.deleteIcon.setVisibility(View.GONE);
        }
        else {
            holder.deleteIcon.setVisibility(View.VISIBLE);
            // The lambda captures this bind's position, so each rebind replaces it with the row's
            // current index.
            holder.deleteIcon.setOnClickListener((v) -> {
                onDeleteClick(position, v);
            });
        }

        return convertView;
    }

    private static class PredefinedTextViewHolder {
        TextView title;
        ImageView deleteIcon;
    }
}
