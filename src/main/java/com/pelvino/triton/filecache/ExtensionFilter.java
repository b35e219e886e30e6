/*
 * Accepts every directory, and any file whose lowercased name ends with one of the given suffixes;
 * a null or empty suffix array accepts everything.
 */
package com.pelvino.triton.filecache;

import java.io.File;
import java.io.FilenameFilter;

public class ExtensionFilter implements FilenameFilter {

    private String[] extensions;

    public ExtensionFilter(String[] extensions) {
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File dir, String name) {
        if (new File(dir, name).isDirectory()) {
            return true;
        }
        if (extensions != null && extensions.length > 0) {
            for (int i = 0; i < extensions.length; i++) {
                // Only the name is lowercased, so suffixes must be passed in lowercase. With no
                // dot check, "png" also matches a name ending in "apng".
                if (name.toLowerCase().endsWith(extensions[i])) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

}
