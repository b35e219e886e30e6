/*
 * Pairs a name with a last-modified time held as a long, exposed through read-only getters.
 */
package com.pelvino.triton.filecache;

public class FileTimeEntry {

    private String name;
    private long lastModified;

    public FileTimeEntry(String name, long lastModified) {
        this.name = name;
        this.lastModified = lastModified;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getName() {
        return name;
    }
}
