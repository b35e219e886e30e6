/*
 * Static path and file helpers for the transfer code. init must run first: it creates the private
 * root folder and its hidden subfolders and sets rootDir with a trailing slash. It also builds
 * storageRoot on external storage, with four media folders prefixed by the home path. The path
 * getters only join these fields, so before init they return relative strings such as "Images/".
 * The other helpers read whole files into memory, copy and delete files, pick unused names, map
 * extensions to MIME types and choose transfer chunk sizes.
 */
package com.pelvino.tritonsdk;

import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

final class FtFileUtils {
    public static final String tag = "af";
    /**
     * init creates each of these under rootDir. getCacheDir and getDocSharePath return paths to
     * two of them.
     */
    private final static String[] hiddenDirs = new String[] { ".sdkcache", ".sdktmp", "DocShare" };
    private final static String[] sizes = new String[] { "B", "KB", "MB", "GB", "TB" };
    private final static String[] sizesZh = new String[] { "Zh", "KZh", "MZh", "GZh", "TZh" };

    /**
     * For sid "7" with absolute true, this gives rootDir + ".sdkcache/custompicg7.jpg". With
     * absolute false it gives the bare name.
     */
    public static String getCustomPicGPath(String sid, boolean absolute) {
        String customPicG = "custompicg" + sid + ".jpg";
        return absolute ? getCacheDir() + customPicG : customPicG;
    }

    public static String getCustomPicBPath(String sid, boolean absolute) {
        String customPicB = "custompicb" + sid + ".jpg";
        return absolute ? getCacheDir() + customPicB : customPicB;
    }

    private FtFileUtils() {}

    /**
     * init rewrites these to "<homePath> Images" and so on, and the path getters read them.
     */
    private static String imagesDir = "Images";
    private static String audiosDir = "Audios";
    private static String videosDir = "Videos";
    private static String docsDir = "Docs";

    /**
     * rootDir is empty until init sets it to an absolute path ending in "/". storageRoot is the
     * external-storage home folder, also ending in "/".
     */
    private static String rootDir = "";
    private static String storageRoot = "";

    public static String getCustomPicPath(boolean absolute) {
        // The name is keyed by the current account's user id rather than by a passed sid.
        String path = "custompics" + MocaImpl.account.getUserId() + ".jpg";
        return absolute ? getCacheDir() + path : path;
    }

    protected static String getImagesPath() {
        return storageRoot + imagesDir + "/";
    }
    protected static String getAudiosPath() {
        return storageRoot + audiosDir + "/";
    }
    protected static String getVideosPath() {
        return storageRoot + videosDir + "/";
    }

    protected static String getDocsPath() {
        return storageRoot + docsDir + "/";
    }

    protected static String getDocSharePath() {
        return rootDir + "DocShare" + "/";
    }

    protected static String getCacheDir() {
        return rootDir + ".sdkcache/";
    }

    /**
     * Returns the text after the last slash. A path with no slash, or one that ends in a slash
     * such as "a/b/", comes back unchanged. A null path throws inside the try and is returned as
     * null.
     */
    protected static String getFileName(String _path) {
        try {
            int lastSlash = _path.lastIndexOf("/");
            if (lastSlash >= 0) {
                if ((lastSlash + 1) != _path.length()) {
                    _path = _path.substring(lastSlash + 1);
                }
            }
        } catch (Exception ex) {
        }
        return _path;
    }

    /**
     * For a lowercased extension ending in "heic" or "heif", the MIME type becomes "image/" plus
     * that extension, so "HEIC" gives "image/heic". Any other extension keeps the given type.
     */
    private static String resolveHeicMime(String ext, String mimeType) {
        ext = ext.toLowerCase();
        if (ext.endsWith("heic")) {
            mimeType = "image/" + ext;
        } else if (ext.endsWith("heif")) {
            mimeType = "image/" + ext;
        }
        return mimeType;
    }

    /**
     * Reads the whole file into memory and returns the stream. Missing or zero-length files, and
     * any exception, give null.
     */
    public static ByteArrayOutputStream readFileBytes(String path) {
        try {
            File f = new File(path);
            if (f.exists()) {
                long length = f.length();
                if (length > 0) {
                    FileInputStream fileInputStream = new FileInputStream(f);
                    int available = Math.min(1024 * 4, fileInputStream.available());
                    byte[] b = new byte[available];
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    long n;
                    // read in chunks of at most 4 KB
                    while (true) {
                        // Each pass re-reads available(), capped at 4096, so the last read asks
                        // only for the bytes left. The loop ends once available() reports 0.
                        if (available != Math.min(1024 * 4, fileInputStream.available())) {
                            available = Math.min(1024 * 4, fileInputStream.available());
                        }
                        if (available <= 0) break;
                        n = fileInputStream.read(b, 0, available);
                        if (n > 0) stream.write(b, 0, (int) n);
                        if (n == -1) break;
                    }
                    fileInputStream.close();
                    return stream;
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    // Transfer chunk size grows with the file size
    public static long chunkSizeFor(long fileSize) {
        if (fileSize <= 1024 * 1024 * 100) {
            if (fileSize > 1048576 * 50) return 1048576/2;
            if (fileSize > 1048576 * 10) return 1048576/4;
            if (fileSize > 1048576) return 1048576/8;
            return 1048576/16;
        }
        return 1048576;
    }


    protected static void init(String homePath, String rootDirName) {
        try {
            // rootDirName is turned into an absolute path. Missing folders are created, but the
            // result of mkdirs is not checked.
            File dir = new File(rootDirName);
            if (!dir.exists()) { dir.mkdirs(); }
            rootDir = dir.getAbsolutePath();
            for (int i=0; i<hiddenDirs.length; i++) {
                dir = new File(rootDir, hiddenDirs[i]);
                if (!dir.exists()) { dir.mkdirs(); }
            }
            rootDir += "/";
            storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + homePath + "/";
            // Old unprefixed media folders are renamed to carry the home path prefix
            if (imagesDir.equals("Images")) {
                String files[] = new String[] { imagesDir, audiosDir, videosDir, docsDir };
                for (int i=0; i<4; i++) {
                    dir = new File(storageRoot, files[i]);
                    if (dir.exists() && dir.isDirectory()) {
                        dir.renameTo(new File(storageRoot, homePath + " " + files[i]));
                    }
                    switch (files[i]) {
                        case "Images":
                            imagesDir = homePath + " " + files[i];
                            break;
                        case "Audios":
                            audiosDir = homePath + " " + files[i];
                            break;
                        case "Videos":
                            videosDir = homePath + " " + files[i];
                            break;
                        case "Docs":
                            docsDir = homePath + " " + files[i];
                            break;
                    }
                }
            }
            dir = new File(storageRoot, imagesDir);
            // Adds the home path prefix only when the names do not already contain homePath.
            if (!imagesDir.contains(homePath)) {
                imagesDir = homePath + " " + imagesDir;
                audiosDir = homePath + " " + audiosDir;
                videosDir = homePath + " " + videosDir;
                docsDir = homePath + " " + docsDir;
            }

            // Makes sure all four media folders exist, whether or not they were just renamed. Any
            // exception in init is swallowed, leaving the fields as far as they got.
            String files[] = new String[] { imagesDir, audiosDir, videosDir, docsDir };
            for (int i=0; i<4; i++) {
                dir = new File(storageRoot, files[i]);
                if (!dir.exists()) { dir.mkdirs(); }
            }
        } catch (Exception ex) {}
    }

    /**
     * Overwrites dtFile with a 1 KB buffered copy and returns false on any exception. Both streams
     * are closed in finally, and errors while closing are ignored.
     */
    protected static boolean copyFile(String srFile, String dtFile){
        InputStream in = null;
        OutputStream out = null;
        try{
            in = new FileInputStream(srFile);
            out = new FileOutputStream(dtFile);

            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) > 0){
                out.write(buffer, 0, read);
            }
            return true;
        }catch(Exception e){
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception ex) { }
        }
    }

    /**
     * For sid "5", ext "jpg" and includeSubPath true, this gives getDocsPath() +
     * "mystatus5_thumbnail.jpg". An empty ext drops the dot and the extension.
     */
    protected static String getMyStatusPath(String sid, String ext, boolean includeSubPath) {
        if (includeSubPath) {
            sid = sid + "_thumbnail";
        }
        return !TextUtils.isEmpty(ext) ? getDocsPath() + "mystatus" + sid + "." + ext : getDocsPath() + "mystatus" + sid;
    }

    public static boolean deleteCustomPicB(String sid) {
        // Builds the same name as getCustomPicBPath with absolute true.
        String customPicB = "custompicb" + sid + ".jpg";
        return deleteFile(getCacheDir() + customPicB);
    }

    /**
     * Case-insensitive and without the dot. An empty or null ext returns false.
     */
    public static boolean isDocumentExt(String ext) {
        if (!TextUtils.isEmpty(ext)) {
            switch (ext.toLowerCase()) {
                case "pdf":
                case "doc":
                case "docx":
                case "xls":
                case "xlsx":
                case "ppt":
                case "pptx": return true;
            }
        }

        return false;
    }

    /**
     * Looks only at the last path segment. "/a/b.tar.gz" gives "gz". ".bashrc" gives "", because a
     * dot at index 0 does not count, and "a/b." gives "".
     */
    protected static String getFileExtension(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            int lastIndexOf = filePath.lastIndexOf(File.separator);
            if (lastIndexOf >= 0) {
                filePath = filePath.substring(lastIndexOf + 1);
            }

            int lastIndexOfDot = filePath.lastIndexOf(".");
            if (lastIndexOfDot > 0) {
                return filePath.substring(lastIndexOfDot + 1);
            }
        }

        return "";
    }

    public static String getMimeType(String filePath) {
        if (filePath != null) {
            if (filePath.trim().length() == 0) return "*/*";
            // Strips everything except letters, digits, "_" and ".", slashes included, so "My
            // Photo (1).JPG" becomes "myphoto1.jpg" and then maps to "image/jpeg".
            filePath = filePath.replaceAll("[^A-Za-z0-9_.]+", "").trim().toLowerCase();
            String mimeType = null;
            String ext = MimeTypeMap.getFileExtensionFromUrl(filePath);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            if (!TextUtils.isEmpty(ext)) {
                mimeType = mime.getMimeTypeFromExtension(ext);
            }
            // If MimeTypeMap finds no extension in the URL form or does not know it, the fallback
            // is the text after the last dot.
            if (TextUtils.isEmpty(mimeType)) {
                ext = getFileExtension(filePath);
                if (!TextUtils.isEmpty(ext)) {
                    mimeType = mime.getMimeTypeFromExtension(ext);
                }
            }
            if (TextUtils.isEmpty(mimeType)) {
                mimeType = "*/*";
            }
            return resolveHeicMime(ext, mimeType);
        }
        return "*/*";
    }

    /**
     * Returns -1 when the path is missing, is a directory or cannot be checked.
     */
    protected static long fileLength(String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                return file.length();
            }
        } catch (Exception ex) { }
        return -1;
    }

    /**
     * Returns false for an empty path, a missing file or a failed delete.
     */
    public static boolean deleteFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) return false;
        File file = new File(filePath);
        return file.exists() && file.delete();
    }

    /**
     * Adds "_1", "_2" and so on before the extension until a free name is found. If "/d/a.txt" and
     * "/d/a_1.txt" exist, the result is "/d/a_2.txt". Without an extension, "/d/a" becomes
     * "/d/a_1".
     */
    public static String uniqueFileName(String filePath) {
        String fileExt = getFileExtension(filePath);

        if (!TextUtils.isEmpty(fileExt)) {
            fileExt = "." + fileExt;
            // origFilePath is the path without ".ext", so the next line gives back the same path.
            String origFilePath = filePath.substring(0, filePath.length() - fileExt.length());
            filePath = origFilePath + fileExt;
            File file = new File(filePath);
            if (file.exists()) {
                int i = 0;
                do {
                    i++;
                    filePath = origFilePath + "_" + i + fileExt;
                    file = new File(filePath);
                }
                while (file.exists());
            }
        } else {
            File file = new File(filePath);
            if (file.exists()) {
                int i = 0;
                String origFilePath = filePath;
                do {
                    i++;
                    filePath = origFilePath + "_" + i;
                    file = new File(filePath);
                }
                while (file.exists());
            }
        }

        return filePath;
    }

    /**
     * Requires a non-empty, readable regular file.
     */
    protected static boolean isReadableFile(String f) {
        if (TextUtils.isEmpty(f)) return false;
        File file = new File(f);
        return file.exists() && file.length() != 0 && !file.isDirectory() && file.canRead();
    }

 }
