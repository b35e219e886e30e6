/*
 * Backs a list view of MediaItem rows. setItems copies the given items into the adapter's own list
 * and tells the view to refresh. getView inflates one row layout per recycled view and fills its
 * path, size, MIME type and date labels from the item at that position.
 */
package com.pelvino.triton.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvino.triton.R;

import java.util.ArrayList;

public class MediaListAdapter extends BaseAdapter
{
    private ArrayList<MediaItem> items = new ArrayList<MediaItem>();
    private Context context = null;

    /**
     * Cached label references kept as each row's tag, so a reused row skips the findViewById
     * lookups.
     */
    private class ViewHolder
    {
        private TextView pathView;
        private TextView sizeView;
        private TextView mimeTypeView;
        private TextView dateView;
    }

    public MediaListAdapter(Context context)
    {
        this.context = context;
    }


    @Override
    public MediaItem getItem(int position)
    {
        return items.get(position);
    }

    /**
     * A null or empty list is ignored and the current rows stay. The list cannot be cleared
     * through this method.
     */
    public void setItems(ArrayList<MediaItem> requestItems)
    {
        if (requestItems == null || requestItems.isEmpty())
            return;

        items.clear();
        items.addAll(requestItems);

        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public long getItemId(int position)
    {
        // Position doubles as the id, so ids are only stable while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        View row = view;
        ViewHolder holder = null;
        // A null view means no row can be recycled. The layout is inflated without attaching it to
        // parent, and its holder is stored as the tag.
        if (row == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.video_popup_lv_child_item, parent, false);
            holder = new ViewHolder();
            holder.pathView = row.findViewById(R.id.vplciLlTvPath);
            holder.sizeView = row.findViewById(R.id.vplciRlTvSize);
            holder.mimeTypeView = row.findViewById(R.id.vplciRlTvMimeType);
            holder.dateView = row.findViewById(R.id.vplciRlTvDate);
            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) row.getTag();
        }
        MediaItem item = getItem(position);

        holder.pathView.setText(item.getPath());
        holder.mimeTypeView.setText(item.getMimeType());
        holder.sizeView.setText(item.getSize());
        holder.dateView.setText(item.getDate());

        return row;
    }
}
