/*
 * Orders files for a listing: directories sort ahead of files, then the chosen SortMode decides.
 * Case-insensitive name order is the fallback wherever a mode does not apply and the tiebreak for
 * equal extensions. Order is ascending, so LastModified puts the oldest first and Size the
 * smallest first.
 */
package com.pelvino.triton.filecache;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator<File> {

    public enum SortMode {
        Name,
        LastModified,
        Size,
        Type
    }

    private SortMode sortMode;

    public FileComparator(SortMode sortMode) {
        this.sortMode = sortMode;
    }

    /**
     * Takes the text after the last dot and lowercases it. With no dot, lastIndexOf gives -1, so
     * the whole name becomes the extension, e.g. "README" yields "readme".
     */
    private static String getExtension(String filename) {
        String ext = filename.substring(filename.lastIndexOf(".") + 1);
        return ext.toLowerCase();
    }

    @Override
    public int compare(File lhs, File rhs) {
        if (lhs == rhs)
            return 0;
        // directories come before files
        if (lhs.isDirectory() && rhs.isFile())
            return -1;
        if (lhs.isFile() && rhs.isDirectory())
            return 1;
        switch (sortMode) {
            case Name:
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            case LastModified:
                return Long.compare(lhs.lastModified(), rhs.lastModified());
            case Size:
                // Two directories are not compared by length; they fall back to name order.
                if (lhs.isFile() && rhs.isFile()) {
                    return Long.compare(lhs.length(), rhs.length());
                }
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            case Type:
                if (lhs.isFile() && rhs.isFile()) {
                    // two files
                    int result = getExtension(lhs.getName()).compareTo(getExtension(rhs.getName()));
                    if (result == 0)
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    return result;
                }
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            default:
                return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }
}
