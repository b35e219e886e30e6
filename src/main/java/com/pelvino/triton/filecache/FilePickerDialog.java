/*
 * A full-screen file browser dialog that lists a directory, lets the user move through folders,
 * and reports a chosen file, a chosen folder or a set of paths through a ResultCallback. Callers
 * set it up with open or selectFolderMode and optionally setInitialPath, then call show, which
 * restores saved settings through SessionStore, binds the views and starts the first load. Every
 * navigation sets currentDir and calls reloadList, which replaces any running FileLoadTask; the
 * task fills items and parentItems off the UI thread, and onPostExecute binds them to the list or
 * grid and rebuilds the breadcrumb. The resultSent flag records that a result went out, and close
 * reports a failed result only when none was sent.
 */
package com.pelvino.triton.filecache;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.filepicker.ui.HorizontalListView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilePickerDialog implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemSelectedListener, FileListAdapter.OnItemCheckListener, DialogInterface.OnKeyListener, FilePopupMenu.ItemClickCallback, SettingsDialog.SettingsListener {
    /**
     * Extension lists returned by FileLoadTask.getFilterExtensions for each filter type except
     * All; some extensions such as .3gp and .wav sit in more than one list.
     */
    private static final String[] audioExtensions = {".mp3", ".wav"};
    private static final String[] videoExtensions = {".mp4", ".3gp", ".mkv", ".3gpp"};
    private static final String[] docExtensions = {".doc", ".docx", ".ppt", ".pptx", ".xls", ".xlsx", ".pdf", ".txt", ".log"};
    private static final String[] imageExtensions = {".jpeg", ".gif", ".jpg", ".png"};
    private static final String[] docShareExtensions = {".doc", ".docx", ".ppt", ".pptx", ".xls", ".xlsx", ".pdf"};
    private static final String[] streamingExtensions = {".mpg", ".3gp", ".wav", ".h264", ".h263p"};
    private static final String[] faxExtensions = {".tiff", ".tif"};

    /**
     * The order of these constants must match the labels that show adds to filterNames, because
     * the spinner position is turned into a type with values()[position] and a saved type back
     * into a position with ordinal().
     */
    public enum FileFilterType {
        All, FtImage, FtAudio, FtVideo, Docs, DocShare, Streaming, Fax;
    }



    public enum ViewMode {
        ListView, GridView
    }

    /**
     * File_Select delivers a file on tap; Folder_Select loads only directories and delivers a
     * folder on long press or Copy Here; Multi_Select lets taps and long presses toggle file
     * selection.
     */
    public enum SelectionMode {
        File_Select, Folder_Select, Multi_Select;
    }

    /**
     * Static, so it is shared by every instance; the first show in the process reads it from the
     * session and later shows reuse the loaded object.
     */
    private static FileSettings prefs;
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm");

    /**
     * Read once when the class loads and used as the fallback start directory.
     */
    private static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * When true and filterType is not All, doInBackground lists only files that match the filter's
     * extensions.
     */
    private boolean filterOn;
    /**
     * Only decides the filter button's label and visibility in show.
     */
    private boolean filterDisabled;
    private File currentDir;
    private boolean sortAscending = true;
    private boolean customHeader = false;
    private boolean showThumbnails;
    private boolean showHidden;
    /**
     * Set by back navigation and breadcrumb taps, then used once by onPostExecute to restore the
     * list's scroll position.
     */
    private boolean restoreScroll;

    /**
     * Null means the caller gave no filter; show then hides the spinner.
     */
    private FileFilterType filterType = null;

    private ViewMode viewMode = ViewMode.GridView;

    private FileComparator.SortMode sortType = FileComparator.SortMode.Name;
    private SelectionMode selectionMode;
    /**
     * The load in progress, if any; reloadList and close cancel it before it is replaced or
     * dropped.
     */
    private FileLoadTask loadTask = null;
    /**
     * Time of the last accepted tap, long press or spinner change, or -1 before the first; the
     * three handlers share it to drop events less than 500 ms apart.
     */
    private long lastClickTime = -1;
    private Activity activity;
    /**
     * Checked by the UI handlers and inside the background loops so that work stops once close has
     * run.
     */
    private boolean closed = false;
    private SettingsDialog settingsDialog;
    private Button recentFolderButton;
    /**
     * Directories from which a file was picked, oldest first, capped at five by handleItemClick
     * and saved with the settings.
     */
    private ArrayList<String> recentPaths;
    private Dialog dialog = null;
    private FilePopupMenu recentDialog = null;
    private LinearLayout headerLayout;
    private RelativeLayout filterOptionsLayout;
    private TextView itemCountView;

    /**
     * Set at the end of show so getInstance returns the last dialog that was shown.
     */
    private static FilePickerDialog instance;

    private String initialPath = null;

    private TextView emptyView;
    private TextView fileOptionsView;
    private TextView optionsCancelView;
    private Button copyHereButton;
    private Button  filterButton;
    private ListView fileListView;

    private GridView fileGridView;
    private HorizontalListView recentPathsView;
    private ListView menuListView;
    private ImageButton multiSelectButton;

    private ProgressBar progressBar;
    private ImageView closeIcon;
    private ImageView settingsIcon;
    private Spinner filterSpinner;
    private RelativeLayout menuHolder;
    private LinearLayout fileOptionsLayout = null;

    /**
     * Entries of currentDir, cleared and refilled by each FileLoadTask and then handed to the
     * active adapter.
     */
    private ArrayList<FileItem> items;
    /**
     * Subfolders of the parent directory (or of currentDir in folder mode), shown in the side
     * menu.
     */
    private ArrayList<FileItem> parentItems;
    /**
     * Path strings of checked items, kept in step with item state by onItemChecked and returned as
     * the multi-select result.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();
    /**
     * Stack with the newest entry at index 0; list taps push "name|firstVisiblePosition|topOffset"
     * entries, and updateRootPath can seed it with bare segment names, which have no "|" and so
     * never restore a scroll position.
     */
    private ArrayList<String> pathStack;
    private ArrayList<String> filterNames;
    /**
     * Breadcrumb segments of currentDir, rebuilt by updateRootPath; a tap on a segment is mapped
     * back to a path by joining the labels up to that index.
     */
    private ArrayList<RootPathItem> rootPathItems;

    private FileListAdapter listAdapter;
    private FileGridAdapter gridAdapter;



    private FileListAdapter menuAdapter;
    private RootPathAdapter rootPathAdapter;

    private SessionStore prefsStore;

    /**
     * Keeps the activity for views, resources and the session store; nothing is loaded or shown
     * until show.
     */
    public FilePickerDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Set by open; nulled after a file is delivered, so that close does not send a second, failed
     * result.
     */
    private ResultCallback resultCallback = null;

    /**
     * In File_Select mode a tapped file is delivered at once; otherwise a folder opens only when
     * no selection is pending, and in Multi_Select a file (or a folder while a selection is
     * pending) goes to toggleSelection.
     */
    private void handleItemClick(View view, int index) {
        File selectedFile = items.get(index).getFile();
        // User has clicked a file, let's select it.
        if (selectedFile.isFile() && selectionMode == SelectionMode.File_Select) {

            // With five recent paths already stored, the oldest at index 0 is dropped before the
            // new directory is added, so the list never holds more than five.
            if (!recentPaths.contains(currentDir.getAbsolutePath())) {
                if (recentPaths.size() == 5) {
                    recentPaths.remove(0);
                }
                recentPaths.add(currentDir.getAbsolutePath());
            }
            // Saves with the last path updated, so the next show opens in this directory.
            saveState(true);
            resultCallback.onResult(true, selectedFile.getAbsolutePath(), null);
            // Clearing the callback makes close skip its failure branch, because that branch
            // requires a non-null callback.
            resultCallback = null;
            close();
        } else {
            if (selectedFile.isDirectory()) {
                // While items are selected, tapping a folder toggles it instead of leaving the
                // directory, which would lose the visible selection.
                if (selectedPaths.isEmpty()) {
                    currentDir = selectedFile;
                    reloadList();
                    return;
                }
            } else if(selectionMode != SelectionMode.Multi_Select) {
                return;
            }
            toggleSelection(index, view);
        }
    }

    /**
     * Picks the first candidate that exists and is a directory: initialPath, then startPath, then
     * the external storage root. For example, with initialPath "/sdcard/Gone" missing and
     * startPath "/storage/emulated/0/Download" present, the second is returned.
     */
    private String resolveStartDir(String startPath) {
        if (!TextUtils.isEmpty(initialPath)) {
            File file = new File(initialPath);
            if (file.exists() && file.isDirectory()) {
                return file.getAbsolutePath();
            }
        }
        if (!TextUtils.isEmpty(startPath)) {
            File file = new File(startPath);
            if (file.exists() && file.isDirectory()) {
                return file.getAbsolutePath();
            }
        }
        return externalStoragePath;
    }

    public static FilePickerDialog getInstance() {
        return instance;
    }

    /**
     * Masks the size bits of screenLayout and counts both large and extra-large screens.
     */
    private boolean isTablet(Context context) {
        // Both large and extra-large screens count as tablets.
        boolean xLarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        return (xLarge || large);
    }

    /**
     * Portrait hides the parent-folder menu; landscape reloads the directory, and onPostExecute
     * hides the menu again if no parent items were loaded.
     */
    public void onOrientationChanged(Configuration newConfig) {
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                menuHolder.setVisibility(View.GONE);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:

                resetList();
                reloadList();

                if (!parentItems.isEmpty() && isTablet(activity)) {
                    menuHolder.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Set once any result, success or failure, has been reported; open resets it.
     */
    private boolean resultSent = false;

    /**
     * Reports a failed result when the dialog is cancelled before any result went out.
     */
    private void onDialogCancel(DialogInterface dialogInterface) {
        if (!resultSent) {
            resultSent = true;
            resultCallback.onResult(false, null, null);
        }
    }

    /**
     * digitGroups is the whole number of 1024 steps in the size, which selects the unit. For 1536,
     * log10(1536)/log10(1024) is about 1.06, giving 1, so 1536/1024 = 1.5 formats as "1.5 KB"; 500
     * gives 0 and "500 Bytes". Zero or negative sizes return "0 KB" before the logarithm is taken.
     */
    public static String formatSize(long size) {

        if (size <= 0) return "0 KB";
        final String[] units = new String[]{"Bytes", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Puts the view into its loading state: parent items cleared, menu visibility set for the
     * current orientation, the active list or grid hidden and the spinner shown; onPostExecute
     * undoes this.
     */
    private void resetList() {
        parentItems.clear();

        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            menuHolder.setVisibility(View.GONE);
        } else {
            if (isTablet(activity)) {
                menuHolder.setVisibility(View.VISIBLE);
            }
        }

        if (viewMode == ViewMode.ListView) {
            fileListView.setVisibility(View.GONE);
        } else {
            fileGridView.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * An AsyncTask object can run only once, so every reload cancels the old task and creates a
     * new one.
     */
    private void reloadList() {
        resetList();
        if (loadTask != null) {
            // Passing true also interrupts the background thread; onPostExecute of a cancelled
            // task is skipped by its isCancelled check.
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new FileLoadTask();
        loadTask.execute();
    }

    /**
     * Uses the mode-dependent theme colour when customHeader is set, otherwise the primary colour.
     */
    private void applyHeaderColor() {
        if (customHeader) {
            headerLayout.setBackgroundColor(MainActivity.getThemeColorForMode(false));
        } else {
            headerLayout.setBackgroundColor(AppUtils.getThemeColor(R.color.colorPrimary));
        }
    }

    /**
     * Copies every view setting and the recent-path list into prefs and persists them;
     * isUpdatePath false keeps the stored last path, as when only settings change.
     */
    private void saveState(boolean isUpdatePath) {
        if (isUpdatePath) {
            prefs.setLastPath(currentDir.getAbsolutePath());
        }
        prefs.setHidden(showHidden);
        prefs.setRender(showThumbnails);
        prefs.setViewType(viewMode);
        prefs.setSortType(sortType);
        prefs.setFilePaths(recentPaths);
        prefs.setColor(customHeader);
        prefs.setSortAscen(sortAscending);
        prefsStore.saveSession(prefs);
    }

    /**
     * Rebuilds the breadcrumb from currentPath and installs a fresh adapter each time; at the
     * filesystem root (parentNull) the only segment is "/".
     */
    private void updateRootPath(String currentPath, boolean parentNull) {
        if (rootPathItems == null) {
            rootPathItems = new ArrayList<>();
        }

        if (!rootPathItems.isEmpty()) {
            rootPathItems.clear();
        }

        String trimmedPath = null;

        if (parentNull) {
            rootPathItems.add(new RootPathItem(R.drawable.filepicker_rootpath_arrow, "/"));
        } else {
            // Dropping the leading slash keeps split from yielding an empty first segment:
            // "/storage/emulated/0" becomes "storage", "emulated", "0".
            trimmedPath = currentPath.substring(1, currentPath.length());

            for (String dir : trimmedPath.split("/")) {
                rootPathItems.add(new RootPathItem(R.drawable.filepicker_rootpath_arrow,
                        dir));
            }

        }
        rootPathAdapter = new RootPathAdapter(activity);
        recentPathsView.setAdapter(rootPathAdapter);
        rootPathAdapter.setItems(rootPathItems);
        rootPathAdapter.notifyDataSetChanged();

        // Only when pathStack is empty, seeds it with the segments in reverse and drops the first:
        // for "/storage/emulated/0" this leaves ["emulated", "storage"], so the stack has one
        // entry per ancestor.
        if (pathStack.isEmpty() && trimmedPath != null) {
            for (String dir : trimmedPath.split("/")) {
                pathStack.add(0, dir);
            }
            pathStack.remove(0);
        }
    }

    /**
     * Only files can become selected, while any selected item can be unselected; the checkbox in
     * the row is set to match. The counter and button read selectedPaths, which onItemChecked
     * maintains.
     */
    private void toggleSelection(int itemIndex, View view) {
        if (!items.get(itemIndex).isSelected()) {
            if (!items.get(itemIndex).getFile().isDirectory()) {
                items.get(itemIndex).setSelected(true);
            }
        } else {
            items.get(itemIndex).setSelected(false);
        }
        ((CheckBox) view.findViewById(R.id.xfpitRlCbSelect)).setChecked(items.get(itemIndex).isSelected());

        if (selectedPaths.isEmpty()) {
            itemCountView.setVisibility(View.GONE);
            multiSelectButton.setVisibility(View.GONE);
        } else {
            itemCountView.setVisibility(View.VISIBLE);
            itemCountView.setText(selectedPaths.size() + " item(s)");
            multiSelectButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Files show a formatted size; folders show how many entries listFiles returns, hidden ones
     * included, or "No items" when the listing is null, as for an unreadable folder.
     */
    private String getSizeText(File file) {
        if (file.isFile()) {
            return FilePickerDialog.formatSize(file.length());
        }
        return (file.listFiles() != null ? file.listFiles().length + " items" : "No items");
    }

    private String getDateText(File file) {
        return dateFormat.format(file.lastModified());
    }

    /**
     * Loads the current directory in the background and binds the result on the UI thread;
     * rootPath records that currentDir has no parent.
     */
    private class FileLoadTask extends AsyncTask<Void, Void, Void> {

        private boolean rootPath;

        /**
         * Maps filterType to its extension list; All is not handled and leaves null, and
         * doInBackground only calls this when the type is not All.
         */
        private String[] getFilterExtensions() {
            String[] ext = null;
            switch (filterType) {
                case FtAudio:
                    ext = audioExtensions;
                    break;
                case FtVideo:
                    ext = videoExtensions;
                    break;
                case Docs:
                    ext = docExtensions;
                    break;
                case FtImage:
                    ext = imageExtensions;
                    break;
                case DocShare:
                    ext = docShareExtensions;
                    break;
                case Fax:
                    ext = faxExtensions;
                    break;
                case Streaming:
                    ext = streamingExtensions;
                    break;
            }
            return ext;
        }

        /**
         * scrollParams holds name, position and top offset: "Music|12|-40" scrolls so item 12 sits
         * 40 pixels above the list's top edge.
         */
        private void restoreScroll(String[] scrollParams) {
            int index = Integer.parseInt(scrollParams[1]);
            int top = Integer.parseInt(scrollParams[2]);
            fileListView.setSelectionFromTop(index, top);
        }

        /**
         * First pass drops hidden entries unless showHidden, and non-folders when folderOnly; the
         * survivors are sorted by sortType and reversed for descending order; the second pass
         * builds a FileItem per file. Both passes stop as soon as closed is set.
         */
        private void collectFiles(File[] files, ArrayList<FileItem> fileList, boolean ascendingOrder, boolean folderOnly) {
            ArrayList<File> fileArray = new ArrayList<>();

            // listFiles returns null for unreadable folders, and an empty folder has nothing to
            // add.
            if ((files == null) || (files.length <= 0)) {
                return;
            }

            for (File file : files) {
                if (closed) {
                    break;
                } else {
                    if ((file.isHidden() && !showHidden)) {
                        continue;
                    }
                    if (folderOnly && !file.isDirectory()) {
                        continue;
                    }

                    fileArray.add(file);
                }
            }
            if (closed) {
                return;
            }
            Collections.sort(fileArray, new FileComparator(sortType));
            if (!ascendingOrder) {
                Collections.reverse(fileArray);
            }
            // Starts false and is recomputed for each file only while selectedPaths has entries,
            // so a reload keeps earlier checks on screen.
            boolean isSelected = false;
            for (File file : fileArray) {
                if (closed) {
                    return;
                }

                if (!selectedPaths.isEmpty()) {
                    isSelected = selectedPaths.contains(file.getAbsolutePath());
                    if (isSelected) {
                        selectedPaths.remove(file.getName());
                    }
                }
                // Stays null for folders, which getIconRes maps to the folder icon and the
                // thumbnail flag treats as false.
                FileUtils.FileType type = null;
                if (file.isFile()) {
                    String fileType = FileUtils.getMimeType(file.getAbsolutePath());
                    // Files without a known MIME type are treated as generic files.
                    if (fileType.isEmpty()) {
                        type = FileUtils.FileType.file;
                    } else {
                        // The major type before the slash is parsed, so "image/png" yields the
                        // image type.
                        type = FileUtils.parseFileType(fileType.substring(0, fileType.indexOf("/")));

                        // Only .apk files keep the application type; other application MIME types
                        // become generic files and get no thumbnail.
                        if (type == FileUtils.FileType.application) {
                            if (!file.getAbsolutePath().endsWith(".apk")) {
                                type = FileUtils.FileType.file;
                            }
                        }
                    }
                }
                // The thumbnail flag is true for image, video and application (APK) types only.
                FileItem fileItem = new FileItem(file, getSizeText(file), getDateText(file), type, getIconRes(type), (type == FileUtils.FileType.image || type == FileUtils.FileType.video || type == FileUtils.FileType.application), isSelected);
                fileList.add(fileItem);
            }
        }

        /**
         * Null type means a folder; image, audio and video have their own icons and every other
         * type gets the generic file icon.
         */
        private int getIconRes(FileUtils.FileType fileType) {
            int icon = R.drawable.filepicker_folder_icon;

            if (null == fileType) {
                return R.drawable.filepicker_folder_icon;
            }

            switch (fileType) {
                case image:
                    icon = R.drawable.filepicker_image_icon;
                    break;
                case audio:
                    icon = R.drawable.filepicker_audio_icon;
                    break;
                case video:
                    icon = R.drawable.filepicker_video_icon;
                    break;
                default:
                    icon = R.drawable.filepicker_file_icon;
                    break;
            }
            return icon;
        }

        /**
         * Runs off the UI thread. In Folder_Select both lists come from the subfolders of
         * currentDir; otherwise items holds the filtered or full listing, and parentItems the
         * subfolders of the parent, unless currentDir is the root. Exceptions are swallowed so
         * that a failed listing leaves the lists empty.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                items.clear();
                parentItems.clear();

                // Without a directory nothing is loaded, and onPostExecute also returns early.
                if (currentDir == null) {
                    return null;
                }


                if (selectionMode == SelectionMode.Folder_Select) {
                    File[] files = currentDir.listFiles();
                    collectFiles(files, items, sortAscending, true);
                    collectFiles(files, parentItems, sortAscending, true);
                } else {

                    if (filterOn && filterType != FileFilterType.All) {

                        ExtensionFilter filter = new ExtensionFilter(getFilterExtensions());
                        File[] files = currentDir.listFiles(filter);
                        collectFiles(files, items, sortAscending, false);
                    } else {
                        File[] files = currentDir.listFiles();
                        collectFiles(files, items, sortAscending, false);
                    }
                    // The root has no parent to list, so the flag tells onPostExecute to show a
                    // "/" breadcrumb and to skip scroll restore.
                    if (currentDir.getParent() == null) {
                        rootPath = true;
                    } else {
                        collectFiles(new File(currentDir.getParent()).listFiles(), parentItems, sortAscending, true);
                    }
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        /**
         * Skipped when the task was cancelled or the dialog closed. Otherwise it rebuilds the
         * breadcrumb, binds items to the active view, updates or hides the side menu and hides the
         * progress bar.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (isCancelled() || closed) return;
            if (null == currentDir) {
                return;
            }

            updateRootPath(currentDir.toString(), rootPath);
            rootPathAdapter.notifyDataSetChanged();
            if (viewMode == ViewMode.ListView) {

                // close nulls the adapters, so they are recreated here when needed.
                if (null == listAdapter) {
                    listAdapter = new FileListAdapter(activity, FilePickerDialog.this, false, false, showThumbnails);
                }
                listAdapter.setItems(items);
                fileListView.setAdapter(listAdapter);
                listAdapter.setShowThumbnails(showThumbnails);
                listAdapter.notifyDataSetChanged();
                fileListView.setVisibility(View.VISIBLE);
                // Scroll restore works only in list view, away from the root, and consumes the
                // newest stack entry. Tapping row 12 in "/storage/emulated/0" pushes "0|12|-40";
                // going back to that folder pops it, and its name "0" matches currentDir, so the
                // position returns.
                if (restoreScroll && !rootPath && pathStack.size() != 0) {
                    String[] scrollParams = pathStack.remove(0).split("\\|");
                    if (scrollParams.length > 2 && scrollParams[0].equals(currentDir.getName())) {
                        // Posting defers the scroll until the list has laid out the new adapter.
                        fileListView.post(() -> restoreScroll(scrollParams));
                    }
                    // The flag is cleared even when the entry did not match, so a later reload
                    // does not use a stale entry.
                    restoreScroll = false;
                }
            } else if (viewMode == ViewMode.GridView) {

                if (null == gridAdapter) {
                    gridAdapter = new FileGridAdapter(activity, showThumbnails);
                }
                gridAdapter.setItems(items);
                fileGridView.setAdapter(gridAdapter);
                gridAdapter.setCacheEnabled(showThumbnails);
                gridAdapter.notifyDataSetChanged();
                fileGridView.setVisibility(View.VISIBLE);
            }

            // The menu is hidden when there are no parent folders, as at the root.
            if (!parentItems.isEmpty()) {
                menuAdapter.setItems(parentItems);
                menuAdapter.notifyDataSetChanged();
            } else {
                menuHolder.setVisibility(View.GONE);
            }

            progressBar.setVisibility(View.GONE);

        }
    }

    /**
     * Interface to reply on a result.
     */
    public interface ResultCallback {
        /**
         * success false comes with null result and paths on cancel or close; single file and
         * folder picks fill result; multi-select fills selectedPaths and leaves result null.
         */
        void onResult(boolean success, String result, ArrayList<String> selectedPaths);
    }

    public boolean isCustomHeader() {
        return customHeader;
    }

    /**
     * Breadcrumb adapter for the horizontal path bar. getItemId returns the icon resource, so
     * every segment has the same id.
     */
    public class RootPathAdapter extends BaseAdapter {

        protected List<RootPathItem> items;
        private LayoutInflater inflater;

        /**
         * The field starts null, so each new adapter begins with an empty list.
         */
        RootPathAdapter(Context ctx) {
            inflater = LayoutInflater.from(ctx);
            if (null == items) {
                items = new ArrayList<RootPathItem>();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public RootPathItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).getIconRes();
        }

        /**
         * Copies the references into the adapter's own list, so later clearing of rootPathItems
         * does not empty the bar.
         */
        public void setItems(List<RootPathItem> itemList) {
            if (!items.isEmpty()) {
                items.clear();
            }
            items.addAll(itemList);
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;

            if (null == convertView) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.xml_file_picker_rootpath_item, parent, false);
                holder.labelView = (TextView) view.findViewById(R.id.xfpriTvRootPath);
                holder.iconView = (ImageView) view.findViewById(R.id.xfpritIvArrow);
                holder.iconView.setColorFilter(MainActivity.getThemeColorForMode(true));
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }


            RootPathItem item = items.get(position);
            holder.labelView.setText(item.getLabel());
            // The last segment is found by identity and shown without a trailing arrow.
            if (items.get(position) == items.get(items.size() - 1)) {

                holder.iconView.setVisibility(View.GONE);
            } else {
                holder.iconView.setVisibility(View.VISIBLE);
            }
            holder.iconView.setImageResource(item.getIconRes());
            return view;
        }

        private class ViewHolder {

            TextView labelView;
            ImageView iconView;
        }

    }

    public class RootPathItem {

        private int iconRes;
        private String label;

        public RootPathItem(int iconRes, String label) {
            this.iconRes = iconRes;
            this.label = label;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Called by FilePopupMenu when a recent folder is chosen; jumps straight there without
     * checking that it still exists.
     */
    @Override
    public void onItemChosen(String rootPath) {
        currentDir = new File(rootPath);
        reloadList();
    }

    /**
     * Checked before the saved last path in show, but only used if it exists and is a directory.
     */
    public void setInitialPath(String path) {
        this.initialPath = path;
    }

    // Intentionally does nothing.
    public void setRequestCode(int requestCode) {
    }


    /**
     * Called by the list adapter after a checkbox changes. Adds the item's path once (no
     * duplicates) or removes it, then shows the count and the confirm button only while something
     * is selected.
     */
    @Override
    public void onItemChecked(int index) {
        if (items.get(index).isSelected()) {
            if (!selectedPaths.contains(items.get(index).getFile().toString())) {
                selectedPaths.add(items.get(index).getFile().toString());
            }
        } else if (!items.get(index).isSelected()) {
            selectedPaths.remove(items.get(index).getFile().toString());
        }
        if (selectedPaths.isEmpty()) {
            itemCountView.setVisibility(View.GONE);
        } else {
            itemCountView.setVisibility(View.VISIBLE);
            itemCountView.setText(selectedPaths.size() + " item(s)");
        }
        multiSelectButton.setVisibility(selectedPaths.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Must be called before show, which reads selectionMode to choose between Copy Here and the
     * filter controls.
     */
    public void selectFolderMode(String title) {
        selectionMode = SelectionMode.Folder_Select;
    }

    public void show() {

        // Reset so a closed picker can be shown again.
        closed = false;

        if(recentPaths == null)
            recentPaths = new ArrayList<>();

        prefsStore = new SessionStore(activity);
        // Only the first show in the process reads the session; when nothing was saved, defaults
        // are stored at once so the next read finds them.
        if (prefs == null) {
            prefs = new FileSettings();
            String configuration = prefsStore.getSession();
            boolean settingsExists = prefs.loadFromXml(configuration);
            if (!settingsExists) {
                prefs.setLastPath(resolveStartDir(null));
                prefs.setColor(true);
                prefs.setViewType(ViewMode.ListView);
                prefs.setSortType(FileComparator.SortMode.Name);
                prefs.setHidden(false);
                prefs.setSortAscen(true);
                prefs.setRender(true);
                prefsStore.saveSession(prefs);
            }
        }

        if (filterNames == null) {
            filterNames = new ArrayList<>();
        }
        String configPath = prefs.getLastPath();
        // The saved path still goes through resolveStartDir, so initialPath takes precedence and a
        // deleted folder falls back.
        configPath = resolveStartDir(configPath);
        currentDir = new File(configPath);
        recentPaths = prefs.getFilePaths();
        showHidden = prefs.isHidden();
        showThumbnails = prefs.isRender();
        viewMode = prefs.getViewType();
        sortAscending = prefs.isSortAscen();
        if (prefs.getSortType() != null) {
            sortType = prefs.getSortType();
        }
        customHeader = prefs.getColor();
        // A translucent full-screen theme without a title bar hosts the picker layout.
        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.xml_file_picker_empty_view);
        headerLayout = (LinearLayout) dialog.findViewById(R.id.xfpevLlHeader);
        fileListView = (ListView) dialog.findViewById(R.id.xfpevLvFileList);
        fileGridView = (GridView) dialog.findViewById(R.id.xfpevGvFileList);
        menuListView = (ListView) dialog.findViewById(R.id.xfpevRlListMenu);
        recentPathsView = (HorizontalListView) dialog.findViewById(R.id.xfpevhlvRootPath);
        recentFolderButton = (Button) dialog.findViewById(R.id.xfpevRlBtnRecentFolder);
        filterOptionsLayout = (RelativeLayout) dialog.findViewById(R.id.xfpevRlFilePickerOptions);
        filterButton = (Button) dialog.findViewById(R.id.xfpevBtnFilter);
        copyHereButton = (Button) dialog.findViewById(R.id.xfpevBtnCopyHere);
        filterSpinner = (Spinner) dialog.findViewById(R.id.xfpevSpFilterOption);
        emptyView = (TextView) dialog.findViewById(R.id.xfpevTvEmptyList);
        optionsCancelView = (TextView) dialog.findViewById(R.id.xfpevTvFileOptionsCancel);
        fileOptionsView = (TextView) dialog.findViewById(R.id.xfpevTvFileOptions);
        multiSelectButton = (ImageButton) dialog.findViewById(R.id.xfpevIBtnMultiSelect);
        settingsIcon = (ImageView) dialog.findViewById(R.id.xfpevIvSetting);
        closeIcon = (ImageView) dialog.findViewById(R.id.xfpevIvClose);
        itemCountView = (TextView) dialog.findViewById(R.id.xfpevTvItemCount);
        menuHolder = (RelativeLayout) dialog.findViewById(R.id.xfpevRlMenuHolder);
        fileOptionsLayout = (LinearLayout) dialog.findViewById(R.id.xfpevRlFileOptions);
        progressBar = (ProgressBar) dialog.findViewById(R.id.xfpevRlPbListLoading);

        // This object handles every list, button and spinner event and tells the sources apart by
        // view id.
        fileListView.setOnItemClickListener(this);
        fileGridView.setOnItemClickListener(this);
        menuListView.setOnItemClickListener(this);
        recentPathsView.setOnItemClickListener(this);

        recentFolderButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        copyHereButton.setOnClickListener(this);
        optionsCancelView.setOnClickListener(this);
        fileOptionsView.setOnClickListener(this);
        multiSelectButton.setOnClickListener(this);
        settingsIcon.setOnClickListener(this);
        closeIcon.setOnClickListener(this);
        filterSpinner.setOnItemSelectedListener(this);

        closeIcon.setColorFilter(MainActivity.getThemeColorForMode(true));
        settingsIcon.setColorFilter(MainActivity.getThemeColorForMode(true));



        fileListView.setEmptyView(emptyView);
        fileListView.setOnItemLongClickListener(this);
        fileListView.setBackgroundColor(AppUtils.getThemeColor(R.color.file_picker_list_bg));
        fileGridView.setBackgroundColor(AppUtils.getThemeColor(R.color.file_picker_list_bg));
        fileGridView.setEmptyView(emptyView);
        fileGridView.setOnItemLongClickListener(this);

        // File Options
        fileOptionsLayout.setVisibility(View.GONE);

        // Folder mode offers Copy Here and hides filtering and settings.
        if (selectionMode == SelectionMode.Folder_Select) {
            copyHereButton.setVisibility(View.VISIBLE);
            filterOptionsLayout.setVisibility(View.GONE);
            settingsIcon.setVisibility(View.GONE);
        } else {
            filterSpinner.setVisibility(View.VISIBLE);
            copyHereButton.setVisibility(View.GONE);
            // Labels follow FileFilterType order so a spinner position maps straight to a type.
            if (filterNames.isEmpty()) {
                filterNames.add("All");
                filterNames.add("Images");
                filterNames.add("Audio");
                filterNames.add("Videos");
                filterNames.add("Documents");
                filterNames.add("Document Sharing");
                filterNames.add("Media Stream");
                filterNames.add("Fax");
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                    android.R.layout.simple_spinner_item, filterNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            filterSpinner.setAdapter(adapter);

            // Any filter given to open starts active.
            if (filterType != null) {
                filterOn = true;
            } else {
                filterDisabled = false;
            }
            if (filterType != null) {
                filterSpinner.setSelection(filterType.ordinal());
            }
            if (filterDisabled) {
                filterButton.setText("Filter OFF");
                filterButton.setVisibility(View.VISIBLE);
            } else {
                filterButton.setText("Filter ON");
                filterButton.setVisibility(View.GONE);
            }
            // Only a caller that passed All lets the user change the filter; a specific filter
            // stays fixed.
            if (filterType == FileFilterType.All) {
                filterSpinner.setEnabled(true);
            } else {
                filterSpinner.setEnabled(false);
            }
            if (filterType == null) {
                filterSpinner.setVisibility(View.GONE);
            }
        }

        // The recent-folders button appears only when there are at least two entries.
        if (recentPaths == null || recentPaths.size() < 2) {
            recentFolderButton.setVisibility(View.GONE);
        } else {
            recentFolderButton.setVisibility(View.VISIBLE);
        }

        switch (activity.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                menuHolder.setVisibility(View.GONE);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (isTablet(activity)) {
                    menuHolder.setVisibility(View.VISIBLE);
                } else {
                    menuHolder.setVisibility(View.GONE);
                }
                break;
        }


        // Fresh lists for this showing; they must exist before reloadList starts the task.
        items = new ArrayList<>();
        parentItems = new ArrayList<>();
        pathStack = new ArrayList<>();


        if (!selectedPaths.isEmpty()) {
            itemCountView.setVisibility(View.VISIBLE);
            itemCountView.setText(selectedPaths.size() + " item(s)");
            multiSelectButton.setVisibility(View.VISIBLE);
        } else {
            itemCountView.setVisibility(View.GONE);
            multiSelectButton.setVisibility(View.GONE);
        }

        if (viewMode == ViewMode.ListView) {
            fileGridView.setVisibility(View.GONE);
            listAdapter = new FileListAdapter(activity, this, false, false, showThumbnails);
            fileListView.setAdapter(listAdapter);
        } else if(viewMode == ViewMode.GridView) {
            fileListView.setVisibility(View.GONE);
            gridAdapter = new FileGridAdapter(activity, showThumbnails);
            fileGridView.setAdapter(gridAdapter);
        }

        // A separate FileListAdapter backs the parent-folder menu, independent of the main list.
        menuAdapter = new FileListAdapter(activity, this, false, true, showThumbnails);
        // Starting the load before attaching the menu adapter works because results are bound
        // later in onPostExecute.
        reloadList();
        menuListView.setAdapter(menuAdapter);


        dialog.setOnKeyListener(this);
        dialog.setOnCancelListener(dia -> onDialogCancel(dia));

        applyHeaderColor();
        // Published only after all views are bound.
        instance = this;

        dialog.show();

    }

    /**
     * Ignores clicks after close. Filter toggles and settings reload the list, Copy Here returns
     * currentDir, the confirm button returns selectedPaths, and the close icon closes with a
     * failed result if nothing was sent.
     */
    @Override
    public void onClick(View view) {
        if (closed) return;
        switch (view.getId()) {
            case R.id.xfpevRlBtnRecentFolder:
                if(recentPaths.size() < 2)
                    return;
                if (recentDialog == null) {
                    recentDialog = new FilePopupMenu();
                }
                recentDialog.show(activity, recentFolderButton, this, recentPaths);
                break;
            case R.id.xfpevBtnFilter:
                // Turning the filter off also takes the spinner's type, so turning it back on
                // filters by the last shown choice.
                if (filterOn) {
                    filterOn = false;
                    filterType = FileFilterType.values()[filterSpinner.getSelectedItemPosition()];
                    reloadList();
                    filterButton.setText("Filter ON");
                } else {
                    filterOn = true;
                    reloadList();
                    filterButton.setText("Filter OFF");
                }
                break;
            case R.id.xfpevTvFileOptionsCancel:
                fileOptionsLayout.setVisibility(View.GONE);
                break;
            case R.id.xfpevTvFileOptions:
                fileOptionsLayout.setVisibility(View.GONE);
                break;
            case R.id.xfpevIvSetting:
                if (settingsDialog == null) {
                    settingsDialog = new SettingsDialog();
                }
                settingsDialog.setColorTheme(customHeader);

                // The settings dialog receives the view mode the user would switch to, not the
                // current one.
                if (viewMode == ViewMode.ListView) {
                    settingsDialog.show(activity, this, showHidden, showThumbnails, sortAscending, ViewMode.GridView, sortType.ordinal());
                } else {
                    settingsDialog.show(activity, this, showHidden, showThumbnails, sortAscending, ViewMode.ListView, sortType.ordinal());
                }
                break;
            case R.id.xfpevBtnCopyHere:
                resultSent = true;
                resultCallback.onResult(true, currentDir.getAbsolutePath(), null);
                resultCallback = null;
                close();
                break;
            case R.id.xfpevIBtnMultiSelect:
                multiSelectButton.setVisibility(View.GONE);
                // With nothing selected the button just hides and the dialog stays open.
                if (!selectedPaths.isEmpty()) {
                    if (!resultSent) {
                        resultSent = true;
                        resultCallback.onResult(true, null, selectedPaths);
                    }
                    close();
                }
                break;
            case R.id.xfpevIvClose:
                close();
                break;
            default:
                break;
        }
    }

    /**
     * Taps less than 500 ms after the last accepted event are dropped: a second tap 300 ms after
     * the first is ignored. Exceptions are swallowed so that a bad index or a missing view cannot
     * crash the dialog.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        try {
            if (closed) return;
            if (lastClickTime != -1 && (System.currentTimeMillis() - lastClickTime < 500)) {
                return;
            }

            lastClickTime = System.currentTimeMillis();

            switch (parent.getId()) {
                case R.id.xfpevLvFileList:
                    int currentPosition = fileListView.getFirstVisiblePosition();
                    // List taps record the scroll position for a later restore and then fall
                    // through, with no break, into the same handling as grid taps.
                    pathStack.add(0, currentDir.getName() + "|" + currentPosition + "|" + fileListView.getChildAt(0).getTop());
                case R.id.xfpevGvFileList:
                    handleItemClick(view, index);
                    break;
                // A tap on a parent-menu folder loads it; if that folder is already loading the
                // tap is ignored, otherwise the running load is cancelled first.
                case R.id.xfpevRlListMenu:
                    if (parentItems.isEmpty()) {
                        return;
                    }
                    File parentDir = parentItems.get(index).getFile();
                    if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                        if (currentDir.toString().equals(parentDir.toString())) {
                            return;
                        }
                        loadTask.cancel(true);
                        loadTask = null;
                    }
                    currentDir = parentDir;
                    reloadList();
                    break;
                case R.id.xfpevhlvRootPath:
                    // Trims pathStack to the tapped depth: with three entries and index 1,
                    // indexValue is 1, so the newest entry is removed and the restore flag is set.
                    if (pathStack.size() > index) {
                        int indexValue = (pathStack.size() - index) - 1;
                        pathStack.subList(0, indexValue).clear();
                        restoreScroll = true;
                    }
                    String rootName = rootPathItems.get(index).getLabel();
                    Environment.getExternalStorageDirectory().getParent().contains(rootName);
                    String path = currentDir.toString();
                    // Rebuilds the path from the root through the tapped crumb.
                    // For "/storage/emulated/0/Music" and label "emulated" this gives
                    // "/storage/emulated".
                    File target = new File("/");
                    // The labels are joined from the root up to the tapped index, so the target
                    // path ends at that segment.
                    for (int i = 0; i <= index; i++) {
                        target = new File(target, rootPathItems.get(i).getLabel());
                    }
                    String trimmedPath = target.getPath();
                    // As with the menu, a repeat tap on the folder being loaded is ignored and any
                    // other running load is cancelled.
                    if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                        if (currentDir.toString().equals(trimmedPath)) {
                            return;
                        }
                        loadTask.cancel(true);
                        loadTask = null;
                    }
                    currentDir = new File(trimmedPath);
                    reloadList();
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shares the 500 ms debounce and always consumes the event. In Folder_Select a long press on a
     * folder delivers it and saves it as the last path; in Multi_Select it toggles the item.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long l) {
        if (closed) return true;
        if (lastClickTime != -1 && (System.currentTimeMillis() - lastClickTime < 500)) {
            return true;
        }

        lastClickTime = System.currentTimeMillis();

        // The grid and list can outlive a reload that emptied items, so an empty list is checked
        // before indexing.
        if (items.isEmpty()) {
            return true;
        }
        File selectedFile = items.get(index).getFile();

        if (selectedFile.isDirectory() && selectionMode == SelectionMode.Folder_Select) {
            if (!resultSent) {
                resultSent = true;
                resultCallback.onResult(true, selectedFile.getAbsolutePath(), null);
            }
            saveState(true);
            close();
            return true;
        } else if (selectionMode == SelectionMode.Multi_Select) {
            toggleSelection(index, view);
            return true;
        }
        return true;
    }

    /**
     * A spinner change sets the filter type from its position and reloads; it is dropped if it
     * comes within 500 ms of the last accepted event.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (closed) return;
        if (lastClickTime != -1 && (System.currentTimeMillis() - lastClickTime < 500)) {
            return;
        }

        lastClickTime = System.currentTimeMillis();

        filterType = FileFilterType.values()[position];
        reloadList();
    }

    /**
     * Back on key down clears the selection, then closes at the filesystem root or moves to the
     * parent folder with scroll restore. Other keys return false so the dialog handles them.
     */
    @Override
    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (i) {
                case KeyEvent.KEYCODE_BACK:
                    currentDir.toString().equals(
                            Environment.getExternalStorageDirectory()
                                    .getAbsolutePath());

                    selectedPaths.clear();
                    multiSelectButton.setVisibility(View.GONE);
                    itemCountView.setVisibility(View.GONE);

                    if (currentDir.getParentFile() == null) {
                        close();
                    } else {
                        restoreScroll = true;
                        currentDir = currentDir.getParentFile();
                        reloadList();
                    }
                    return true;

            }
        }
        return false;
    }

    /**
     * Called by SettingsDialog; clears thumbnail caches of whichever adapters still exist.
     */
    @Override
    public void onCacheCleared() {
        if (listAdapter != null) {
            listAdapter.clearThumbnailCache();
        }
        if (gridAdapter != null) {
            gridAdapter.clearThumbnailCache();
        }
    }

    // Sort settings arrive with a sort mode; display settings arrive without one.
    @Override
    public void onSettingsApplied(FileComparator.SortMode newSortType, boolean ascending, boolean hidden, boolean thumbnails, boolean toggleView, boolean useCustomHeader) {
        // The sort branch changes order only; the other branch updates visibility flags, can swap
        // list and grid, and reapplies the header colour.
        if (newSortType != null) {
            sortAscending = ascending;
            sortType = newSortType;
        } else {
            showHidden = hidden;
            showThumbnails = thumbnails;
            if (toggleView) {
                if (viewMode == ViewMode.ListView) {
                    fileListView.setVisibility(View.GONE);
                    viewMode = ViewMode.GridView;
                    fileGridView.setVisibility(View.VISIBLE);
                } else {
                    fileGridView.setVisibility(View.GONE);
                    viewMode = ViewMode.ListView;
                    fileListView.setVisibility(View.VISIBLE);
                }
            }
            customHeader = useCustomHeader;
            applyHeaderColor();
        }
        // Saves without touching the last path, then reloads so the new sort, hidden-file and
        // thumbnail settings take effect.
        saveState(false);
        reloadList();
    }

    /**
     * No-op; the filter keeps its last type.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Sets up a single-file pick with the given filter and callback and resets resultSent; must be
     * called before show.
     */
    public void open(FileFilterType filter, ResultCallback result) {
        selectionMode = SelectionMode.File_Select;
        filterDisabled = false;
        this.filterType = filter;
        this.resultCallback = result;
        resultSent = false;
    }


    /**
     * Sets closed first so the background loops and handlers stop, then cancels loading, dismisses
     * the settings and main dialogs, and sends a failed result if a callback remains and nothing
     * was sent. A second call finds the fields already null and resultSent set, so it sends
     * nothing more.
     */
    public void close() {
        closed = true;
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (listAdapter != null) {
            listAdapter.cancelLoading();
            listAdapter = null;
        }
        if (gridAdapter != null) {
            gridAdapter.cancelLoading();
            gridAdapter = null;
        }
        if (settingsDialog != null) {
            settingsDialog.dismissDialog();
            settingsDialog = null;
        }
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }

        if (!resultSent) {
            if (resultCallback != null) {
                resultSent = true;
                resultCallback.onResult(false, null, null);
            }
        }
    }

    /**
     * Returns false once close has run, because close drops the dialog reference.
     */
    public boolean isShowing(){
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;

    }

}
