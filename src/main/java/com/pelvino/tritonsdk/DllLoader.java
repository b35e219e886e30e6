/*
 * Loads a native library after making sure a copy named "libDll<lib>.so" sits in the given library
 * folder. loadDll builds the paths and asks prepareDll to stage that copy. prepareDll refreshes
 * the copy from the app's no-backup folder whenever the source's modification time differs from
 * the one stored in PrefsStore. Only when a staged file exists does System.load run on its
 * absolute path; otherwise the result is false.
 */
package com.pelvino.tritonsdk;

import android.content.Context;

import java.io.File;

final class DllLoader {
    private static final String tag = "ac";

    protected static boolean loadDll(Context context, String libDir, String lib) {
        // For lib "x" and libDir "/d", this gives libFileName "libDllx.so", libPathName
        // "/d/libx.so" and fileName "/d/libDllx.so".
        String libFileName = "libDll" + lib + ".so";
        String libPathName = libDir + "/lib" + lib + ".so";
        String fileName = libDir + "/" + libFileName;

        if (prepareDll(context, fileName, libFileName, libPathName)) {
            File libLoadedFile = new File(fileName);
            if (libLoadedFile.exists()) {
                System.load(libLoadedFile.getAbsolutePath());
                return true;
            }
        }
        return false;
    }

    // Copies a library found in the app's own no-backup folder into place, refreshing it whenever its modification time changes
    private static boolean prepareDll(Context context, String fileName, String libFileName, String libPathName) {
        File fileCheckExist = new File(fileName);
        String fileSd = context.getNoBackupFilesDir().getPath() + "/" + libFileName;
        File file = new File(fileSd);
        if (file.exists()) {
            // "llmd" holds the last modification time seen for the source. A mismatch deletes the
            // staged copy so that the copy step below writes it again.
            long lastModify = PrefsStore.getLong("llmd", 0L);
            if (lastModify != file.lastModified()) {
                if (fileCheckExist.exists()) {
                    fileCheckExist.delete();
                    fileCheckExist = new File(fileName);
                }
                PrefsStore.putLong("llmd", file.lastModified());
            }
        } else {
            // When there is no source file, the staged file is deleted and false is returned,
            // unless these two absolute paths are equal.
            String libFileNamePath = (new File(libPathName)).getAbsolutePath();
            String fileCheckExistPath = fileCheckExist.getAbsolutePath();
            if (!libFileNamePath.equals(fileCheckExistPath)) {
                fileCheckExist.delete();
                return false;
            }
        }

        // A copy is made only when the staged file is missing, so an unchanged source is not
        // copied again on each load.
        if (!fileCheckExist.exists()) {
            if (file.exists()) {
                if (FtFileUtils.copyFile(fileSd, fileName)) {
                    fileCheckExist = new File(fileName);
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        return fileCheckExist.exists();
    }


}
