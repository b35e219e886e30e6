package com.pelvino.triton.filecache;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvino.triton.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for FileItems with optional per-file checkboxes. Each check change updates the
 * item's selected flag and reports the position to OnItemCheckListener.
 */
public class FileListAdapter extends BaseAdapter implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    //region Fields, Constructor and Helpers
    private Context context;
    private List<FileItem> items;
    private ThumbnailCache thumbnailLoader;
    /**
     * cancelled is set by cancelLoading and reset by the next setItems, which then leaves the list
     * empty.
     */
    private boolean showThumbnails,  hideLastModified, selectable, cancelled = false;
    private OnItemCheckListener listener;
    private FileCacheHelper cacheDatabase;

    /**
     * Receives the position of each item whose checkbox state changed. This includes changes made
     * while a recycled row is being bound.
     */
    public interface OnItemCheckListener {

        void onItemChecked(int index);
    }

    /**
     * Sole constructor for this class
     *
     * @param context:      current context of the application
     * @param listener:     listener used to fire notification about an item being checked or unchecked
     * @param selectable:   whether files can be selected with a checkbox
     * @param hiddenOption: select between showing or hiding the last modified time
     * @param renderImages: a boolean value that specifies if the files contents should be rendered
     */
    public FileListAdapter(Context context, OnItemCheckListener listener, boolean selectable, boolean hiddenOption, boolean renderImages) {

        this.context = context;
        this.listener = listener;
        this.selectable = selectable;
        hideLastModified = hiddenOption;
        showThumbnails = renderImages;

        if (items == null) {

            items = new ArrayList<>();
        }

        if (thumbnailLoader == null) {

            thumbnailLoader = new ThumbnailCache(context);
        }

        if (cacheDatabase == null) {

            // Initialize the cache database
            cacheDatabase = new FileCacheHelper(context);
        }
    }

    //endregion

    //region Public Methods

    /**
     * This method forces the thumbnail loader to clear it's cache
     */
    public void clearThumbnailCache() {

        thumbnailLoader.clearCache();
    }

    /**
     * The thumbnail cache is cleared on every new list, even when the list is then discarded
     * because loading was cancelled. The caller must call notifyDataSetChanged.
     */
    public void setItems(List<FileItem> fileItems) {

        thumbnailLoader.clearCache();

        // User clears data
        if (cancelled || !items.isEmpty()) {

            items.clear();
        }

        if (!cancelled) {

            items.addAll(fileItems);
        }

        cancelled = false;
    }

    // Sets whether thumbnails are shown
    public void setShowThumbnails(boolean showThumbnails) {

        this.showThumbnails = showThumbnails;
    }

    // This method cancels the loading of a folder at any time loading has begun
    public void cancelLoading() {

        cancelled = true;

        if (items != null) {

            items.clear();
            notifyDataSetChanged();
        }
    }

    //endregion

    //region Over-ridden Methods

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public Object getItem(int position) {

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        ListViewHolder viewHolder;

        // New rows are inflated and wired once. Recycled rows reuse the holder kept in the view's
        // tag.
        if (convertView == null) {

            viewHolder = new ListViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.xml_file_picker_list_item, parent, false);
            viewHolder.parentLayout = view.findViewById(R.id.xfpitLlParent);
            viewHolder.iconView = view.findViewById(R.id.xfpitLlIvFileImage);
            viewHolder.nameView = view.findViewById(R.id.xfpitRlTvFileName);
            viewHolder.checkBox = view.findViewById(R.id.xfpitRlCbSelect);
            viewHolder.modifiedView = view.findViewById(R.id.xfpitRlTvLastModifield);
            viewHolder.countView = view.findViewById(R.id.xfpitLlTvFileCount);
            viewHolder.checkBox.setOnClickListener(this);
            viewHolder.checkBox.setOnCheckedChangeListener(this);
            view.setTag(viewHolder);

        } else {

            viewHolder = (ListViewHolder) convertView.getTag();
        }

        FileItem fileItem = items.get(position);

        // Format the name to avoid multi-lining if need be
        viewHolder.nameView.setSingleLine(true);
        viewHolder.nameView.setText(fileItem.getFile().getName());

        // And the number of files in the folder
        viewHolder.countView.setText(fileItem.getTitle());

        // Add the file's last modified time
        viewHolder.modifiedView.setText(fileItem.getSubtitle());

        // Add the files icon
        viewHolder.iconView.setImageResource(fileItem.getIndex());
        viewHolder.iconView.setTag(position);

        // The tag must be set before setChecked. On a recycled row, setChecked fires
        // onCheckedChanged when the state differs, and the handler reads this tag to find the
        // item.
        viewHolder.checkBox.setTag(position);
        viewHolder.checkBox.setChecked(items.get(position).isSelected());

        if (selectable) {

            if (fileItem.getFile().isDirectory()) {

                // INVISIBLE rather than GONE keeps folder rows aligned with file rows that show a
                // checkbox.
                viewHolder.checkBox.setVisibility(View.INVISIBLE);

            } else {
                // Add the checkbox option for the list
                viewHolder.checkBox.setVisibility(View.VISIBLE);
            }

        } else {
            // Hide the checkbox option for the list
            viewHolder.checkBox.setVisibility(View.GONE);
        }

        // Only load thumbnails for flagged, non-empty files when thumbnails are enabled
        if ((showThumbnails && (fileItem.getFile().isFile())) && (fileItem.isHidden() && (fileItem.getFile().length() != 0))) {

            // Get the file's path
            String path = fileItem.getFile().getAbsolutePath();

            // Get the last modified time
            String modifiedTimeString = new File(fileItem.getFile().toString()).lastModified() + "";

            // Load the thumbnail
            thumbnailLoader.loadThumbnail(path, Long.parseLong(modifiedTimeString), viewHolder.iconView, position, fileItem.getType());
        }

        // Do we need to hide the last modified time?
        if (hideLastModified) viewHolder.modifiedView.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // The tag is an Integer set in getView, and unboxing fails if it is missing.
        int position = (int) buttonView.getTag();
        items.get(position).setSelected(buttonView.isChecked());
        // listener must be non-null. It is called for every state change, not only for user taps.
        listener.onItemChecked(position);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.xfpitLlTvFileCount:

                break;

            default:

                break;
        }
    }

    private static class ListViewHolder {

        private LinearLayout parentLayout;
        private TextView nameView, countView, modifiedView;
        private ImageView iconView;
        private CheckBox checkBox;
    }

    //endregion
}
