/*
 * Carries one row of a file listing: the file, its display title and subtitle, its
 * FileUtils.FileType, an index, a hidden flag and a selection flag. Everything is fixed at
 * construction except selection, which setSelected can change later.
 */
package com.pelvino.triton.filecache;

import java.io.File;

public class FileItem {

    private File file;
    private String title;
    private String subtitle;
    private FileUtils.FileType type;
    private int index;
    private boolean hidden;
    private boolean selected;

    public FileItem(File file, String title, String subtitle, FileUtils.FileType type, int index, boolean hidden, boolean selected) {

        this.file = file;
        this.title = title;
        this.subtitle = subtitle;
        this.type = type;
        this.index = index;
        this.hidden = hidden;
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public FileUtils.FileType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "";
    }

    public String getSubtitle() {
        return subtitle;
    }

    public File getFile() {
        return file;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getIndex() {
        return index;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * The only mutator, so selection is the one field a caller can change after creation.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
