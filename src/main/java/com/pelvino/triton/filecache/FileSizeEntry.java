/*
 * Pairs a name with a size held as a long, exposed through read-only getters.
 */
package com.pelvino.triton.filecache;

public class FileSizeEntry {

    private String name;
    private long size;

    public FileSizeEntry(String name, long size) {
        this.name = name;
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    public String getName() {
        return name;
    }
}
