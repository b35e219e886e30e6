/*
 * Feeds a whiteboard list whose rows show an image, a caption or both, taken from parallel arrays
 * given at construction. The row count comes from texts when showText is set and from the image
 * ids otherwise, and each row hides whichever part it has no data for.
 */
package com.pelvino.triton.whiteboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvino.triton.R;

public class WhiteboardListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private int[] imageResIds;
    private String[] texts;
    private boolean showText;

    /**
     * When showText is true, texts must be non-null and the image ids, if given, at least as long.
     * When it is false, the ids must be non-null, since getCount reads their length.
     */
    WhiteboardListAdapter(Context context, int[] ids, String[] texts, boolean showText) {
        this.imageResIds = ids;
        this.texts = texts;
        this.showText = showText;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Example: showText false with 5 image ids gives 5 image-only rows.
        return showText ? texts.length : imageResIds.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Views are recycled through the holder tag, so each branch below sets visibility both
        // ways to clear what an earlier row left behind.
        if (view == null) {
            view = inflater.inflate(R.layout.whiteboard_listview, viewGroup, false);
            holder = new ViewHolder();
            holder.imageView = view.findViewById(R.id.wblIvImages);
            holder.textView = view.findViewById(R.id.wblTvText);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (imageResIds != null) {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.imageView.setImageResource(imageResIds[i]);
        } else {
            holder.imageView.setVisibility(View.GONE);
        }


        if (showText && texts != null) {
            holder.textView.setVisibility(View.VISIBLE);
            holder.textView.setText(texts[i]);
        } else {
            holder.textView.setVisibility(View.GONE);
        }

        return view;
    }

    private class ViewHolder {
        private ImageView imageView;
        private TextView textView;
    }
}
