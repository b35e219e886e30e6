package com.pelvino.triton.filecache;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvino.triton.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter for FileItems. When caching is enabled, setItems also reconciles the thumbnail
 * names stored for the folder in FileCacheHelper with the files now on disk, before it publishes
 * the list.
 */
public class FileGridAdapter extends BaseAdapter implements View.OnClickListener {

    //region Fields

    private Context context;
    private List<FileItem> items;
    private ThumbnailCache thumbnailLoader;
    private FileCacheHelper cacheDatabase;
    /**
     * cancelled is set by cancelLoading and reset by the next setItems, which then leaves this
     * adapter empty.
     */
    private boolean cacheEnabled, cancelled = false;
    //endregion

    //region Constructor

    /**
     * Sole constructor for this class
     *
     * @param context:      current context of the application
     * @param enableThumbnails: a boolean value that specifies if the files contents should be rendered
     */
    public FileGridAdapter(Context context, boolean enableThumbnails) {

        this.context = context;

        cacheEnabled = enableThumbnails;

        if (items == null) {

            items = new ArrayList<>();
        }

        if (thumbnailLoader == null) {

            thumbnailLoader = new ThumbnailCache(this.context);
        }

        if (cacheDatabase == null) {

            // Initialize the cache database
            cacheDatabase = new FileCacheHelper(this.context);
        }
    }

    //endregion

    //region Thumbnail Cache

    /**
     * This method inserts a thumbnail record into the temporary database
     *
     * @param sizeEntry     current thumbnail object
     * @param lastMod       id of the folder record the thumbnail belongs to
     */
    private void insertRecord(FileSizeEntry sizeEntry, long lastMod) {

        cacheDatabase.insertPath(sizeEntry, lastMod);
    }


    /**
     * This method deletes a thumbnail from the thumbnail record in the database
     *
     * @param hashName      unique name of the thumbnail (md5 hashed)
     */
    private void removeCacheEntry(String hashName) {

        cacheDatabase.deletePath(hashName);
    }


    /**
     * This method fetches the cache keys stored for a folder record
     *
     * @return  an arraylist of the keys found in the thumbnail cache for the given folder id
     */
    private ArrayList<String> queryCacheKeys(String lastMod) {

        return cacheDatabase.getPathsByParent(lastMod);
    }


    /**
     * This method inserts a folder's information into the temporary database
     *
     * @param containingFolder:      name of the folder
     * @param lastMod:               last modified time of the folder
     * @return the id of the folder's record
     */
    private long insertFileEntry(String containingFolder, long lastMod) {

        return cacheDatabase.getOrInsertParent(new FileTimeEntry(containingFolder, lastMod));
    }


    /**
     * This method forces the thumbnail loader to clear it's cache
     */
    public void clearThumbnailCache() {

        thumbnailLoader.clearCache();
    }

    /**
     * fileItems must be non-null: with caching off it still reaches items.addAll. Nothing here
     * calls notifyDataSetChanged, so the caller must refresh the view after this returns.
     */
    public void setItems(List<FileItem> fileItems) {

        // Make sure caching is enabled and the current file list is not empty
        if (cacheEnabled && !fileItems.isEmpty()) {

            // Get the folder containing the files
            File folder = new File(fileItems.get(0).getFile().getParent());

            // Get the id of the folder's record
            long id = insertFileEntry(folder.getName(), folder.lastModified());

            // Get the current cache names from the database
            ArrayList<String> cachedNamesLocal = queryCacheKeys(id + "");

            // Check if cache from database is not empty
            if (cachedNamesLocal != null && !cachedNamesLocal.isEmpty()) {

                // Create a list to hold the new cache name
                ArrayList<String> cachedNamesNew = new ArrayList<>();

                // Loop through all the filenames and find names from database and match them with files in the current directory
                for (FileItem fileItem : fileItems) {

                    // Check if user has canceled loading files
                    if (cancelled) break;

                    // Only flagged files that are not empty are cached
                    if (fileItem.isHidden() && (fileItem.getFile().length() != 0)) {

                        // Get the modified time
                        long modifiedTime = new File(fileItem.getFile().toString()).lastModified();

                        // Create a unique name for the file by combining the path and the modified time
                        String firstPart = fileItem.getFile().toString();
                        // Key is the MD5 of path followed by modified time, e.g. "/sdcard/a.jpg"
                        // and 1700000000000 hash "/sdcard/a.jpg1700000000000". Touching a file
                        // changes its key, so its old entry ends up stale.
                        String pathHashName = FileUtils.md5Hash(firstPart + modifiedTime);

                        // Check if the pathHashName is in the list of hashed names already found in cache
                        if (cachedNamesLocal.contains(pathHashName)) {

                            // Remove it so only stale names remain in the list
                            cachedNamesLocal.remove(pathHashName);

                            // Add it to the new cached name list
                            cachedNamesNew.add(pathHashName);

                        } else {

                            // We found a new file, so we add this to the new cached name list
                            cachedNamesNew.add(pathHashName);

                            // And insert in the database
                            insertRecord(new FileSizeEntry(pathHashName, modifiedTime), id);
                        }
                    }
                }

                // Check that cached_local list still has values in it
                if (!cachedNamesLocal.isEmpty()) {

                    // If it does, these names no longer match a file in the current path so we delete them
                    // Loop through it and delete all the cached name found in it
                    for (String fileName : cachedNamesLocal) {

                        // Check if user has canceled loading files
                        if (cancelled) break;

                        // Stale thumbnails are looked for as tempCache/<key>.png under the app's
                        // external files directory.
                        File thumbFile = new File(context.getExternalFilesDir(null), "tempCache/" + fileName + ".png");

                        if (thumbFile.exists()) {

                            //noinspection ResultOfMethodCallIgnored
                            thumbFile.delete();
                        }

                        // The database row is dropped whether or not the image file was found.
                        removeCacheEntry(fileName);
                    }
                }

                // Update the ThumbnailCache
                thumbnailLoader.setCachedNames(cachedNamesNew);

                cachedNamesNew.clear();
                cachedNamesLocal.clear();

            } else {

                // Nothing is stored for this folder yet, so every qualifying file is inserted.
                // setCachedNames is not called on this path.
                for (FileItem fileItem : fileItems) {

                    // Check if user has canceled loading files
                    if (cancelled) break;

                    // Only flagged files that are not empty are cached
                    if (fileItem.isHidden() && (fileItem.getFile().length() != 0)) {

                        // Get the modified time
                        long modifiedTime = new File(fileItem.getFile().toString()).lastModified();

                        // Create a unique name for the file by combining the path and the modified time
                        String firstPart = fileItem.getFile().toString();
                        String pathHashName = FileUtils.md5Hash(firstPart + modifiedTime);

                        // And insert in the database
                        insertRecord(new FileSizeEntry(pathHashName, modifiedTime), id);
                    }
                }
            }
        }

        // User clears data
        if (cancelled) {

            items.clear();

            cancelled = false;

            return;
        }

        // Items has data?
        if (!items.isEmpty())
            items.clear();

        // The previous contents were cleared above, so the list holds exactly fileItems.
        items.addAll(fileItems);
    }

    //endregion

    //region Public Methods

    // This method enables or disables the thumbnail option
    public void setCacheEnabled(boolean enableCache) {

        cacheEnabled = enableCache;
    }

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
        GridViewHolder viewHolder;

        // A recycled convertView already carries its holder in its tag, so inflation and lookups
        // happen only for new views.
        if (convertView == null) {

            viewHolder = new GridViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.xml_file_picker_grid_item, parent, false);
            viewHolder.fileIconView = view.findViewById(R.id.xfpgiGvFileIcon);
            viewHolder.fileNameView = view.findViewById(R.id.xfpgiTvFileName);
            view.setTag(viewHolder);

        } else {

            viewHolder = (GridViewHolder) convertView.getTag();
        }

        FileItem fileItem = items.get(position);

        viewHolder.fileNameView.setText(fileItem.getFile().getName());
        // The grid shows the icon only. The name is bound but kept GONE.
        viewHolder.fileNameView.setVisibility(View.GONE);
        // Resetting the icon on every bind keeps a recycled view from showing the previous item's
        // thumbnail until the loader replaces it.
        viewHolder.fileIconView.setImageResource(fileItem.getIndex());
        // The tag records which position this possibly recycled view now shows.
        viewHolder.fileIconView.setTag(position);

        // Only load thumbnails for flagged, non-empty files when thumbnails are enabled
        if ((cacheEnabled && (fileItem.getFile().isFile())) && (fileItem.isHidden() && (fileItem.getFile().length() != 0))) {

            // Get the file's path
            String path = fileItem.getFile().getAbsolutePath();

            // Get the last modified time
            String modifiedTimeString = new File(fileItem.getFile().toString()).lastModified() + "";

            // Load the thumbnail
            thumbnailLoader.loadThumbnail(path, Long.parseLong(modifiedTimeString), viewHolder.fileIconView, position, fileItem.getType());
        }

        return view;
    }

    // This method cancels the loading of a folder at any time loading has begun
    public void cancelLoading() {

        // Clearing items and notifying at once empties the grid even if a load is still running.
        cancelled = true;

        if (items != null) {

            items.clear();
            notifyDataSetChanged();
        }
    }

    //endregion

    //region Click Handling and View Holder

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.xfpgiGvFileIcon:

                break;

            default:

                break;
        }
    }

    private static class GridViewHolder {

        private ImageView fileIconView;
        private TextView fileNameView;
    }

    //endregion
}
