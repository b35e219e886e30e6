/*
 * Describes one media transfer, either an upload or a download, that is attached to a message. It
 * is built either empty from a direction and an id, or from a cached share record. The static get
 * lookup resolves a file id only for media message types: it reads the file cache, can optionally
 * save a Failed status first, and then wraps the record.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;

public class MOCA_FILE_INFO {
    
    // is upload or download
    public boolean isUpload = false;

    // download path
    public String path = "";

    // unique id per sent or received
    public String id;

    // name
    public String name = "";

    // file size
    public long size = -1;

    // total pages count
    public int slideCount = -1;

    // transfer status
    public String status = "";

    // share thumbnail url
    public String thumbnailUrl = "";

    /**
     * Only the direction and id are set here; name, path, status and thumbnail stay empty, and
     * size and slideCount stay at -1.
     */
    public MOCA_FILE_INFO(boolean isUpload, String id) {
        this.isUpload = isUpload;
        this.id = id;
    }

    protected MOCA_FILE_INFO(DB_Common.ShareRecord rec) {
        this.isUpload = rec.shareEnabled;
        this.id = rec.shareId;
        this.name = rec.shareThumbnail;
        this.path = rec.shareDescription;
        this.size = rec.shareTime;
        // String concatenation turns the stored message status into its text form.
        this.status = rec.sharePrivacy + "";
        this.slideCount = rec.shareRole;
    }

    /**
     * Returns null for any non-media type such as Text, so callers must null-check. For media
     * types a cached record takes priority. If there is no record, the result is a download
     * placeholder that carries only the id.
     */
    public static MOCA_FILE_INFO get(String fileId, MOCA_IM_TYPE type, boolean updateStatus) {
        MOCA_FILE_INFO fi = null;
        switch (type) {
            case File:
            case Picture:
            case Audio:
            case Video:
            case DocShare:
                DB_Common.ShareRecord rec = FileCache.getInstance().getByFileId(fileId);
                if (null != rec) {
                    // With updateStatus true, the status is set to Failed in memory and then
                    // written back to the cache by ordinal, keyed by shareId, before the wrapper
                    // is built, so the returned info already reports Failed.
                    if (updateStatus) {
                        rec.sharePrivacy = MocaCommon.MessageStatus.Failed;
                        ContentValues cv = new ContentValues();
                        cv.put(FileCache.FileColumn.Status.name(), rec.sharePrivacy.ordinal());
                        FileCache.getInstance().update(cv, rec.shareId);
                    }
                    fi = new MOCA_FILE_INFO(rec);
                } else {
                    fi = new MOCA_FILE_INFO(false, fileId);
                }
                break;
            default:
                break;
        }
        return fi;
    }

    @Override
    public String toString() {
        return "";
    }
}
