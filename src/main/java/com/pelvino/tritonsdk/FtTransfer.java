/*
 * Mutable record of one file transfer. It holds the ids, the direction ("upload" or "download"),
 * the local and saved paths, the server URLs, the size and byte range, and flags for special
 * content. detectImType derives a MIME type from filePath and from it sets both imType and the
 * category returned by getCategory. checkDocShare must run before it for docShare to count. state
 * holds a phase string such as "geturl" or "completed". FtManager queues copies made with the copy
 * constructor.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

final class FtTransfer {
    private final String tag = FtTransfer.class.getSimpleName();

    private String itemId;
    private String url;
    private String previewUrl;
    private String thumbnailUrl;
    private String direction;
    /**
     * Set only by updateStatus. It stays None until detectImType runs.
     */
    private MocaCommon.ContentKind status = MocaCommon.ContentKind.None;
    private String filePath;
    private String savedPath;
    private String mediaId;
    private String messageId;
    private String contentId;
    private String state;

    private MOCA_IM_TYPE imType = MOCA_IM_TYPE.File;
    private String mimeType = "";
    private String fileName = "";
    /**
     * -1 marks an unknown size or an unset range position.
     */
    private long fileSize = -1;
    private int startPos = -1;
    private int endPos = -1;
    private boolean docShare = false;
    private String docShareId = "";
    public boolean customPicture = false;
    public boolean myStatus = false;
    public boolean vmGreeting = false;
    private boolean thumbnail;
    private long timestamp = -1;
    private ByteArrayOutputStream stream;
    private boolean hidden;

    /**
     * Set only by setTransferType and kept apart from imType, which detectImType sets.
     */
    private MOCA_IM_TYPE transferType = MOCA_IM_TYPE.File;

    /**
     * Copies every field except stream and transferType, which go back to null and File in the
     * copy.
     */
    public FtTransfer(FtTransfer src) {
        this.savedPath = "";
        this.itemId = src.itemId;
        this.url = src.url;
        this.previewUrl = src.previewUrl;
        this.thumbnailUrl = src.thumbnailUrl;
        this.direction = src.direction;
        this.status = src.status;
        this.filePath = src.filePath;
        this.savedPath = src.savedPath;
        this.mediaId = src.mediaId;
        this.messageId = src.messageId;
        this.contentId = src.contentId;
        this.state = src.state;

        this.imType = src.imType;
        this.mimeType = src.mimeType;
        this.fileName = src.fileName;
        this.fileSize = src.fileSize;
        this.docShare = src.docShare;
        this.docShareId = src.docShareId;
        this.startPos = src.startPos;
        this.endPos = src.endPos;
        this.customPicture = src.customPicture;
        this.myStatus = src.myStatus;
        this.vmGreeting = src.vmGreeting;
        this.thumbnail = src.thumbnail;
        this.timestamp = src.timestamp;
        this.hidden = src.hidden;
    }

    /**
     * fileName and fileSize are filled only when the file exists; otherwise they stay "" and -1.
     * The initial state "geturl" makes isGetUrl true.
     */
    public FtTransfer(String direction, String filePath) {
        this.savedPath = "";
        this.direction = direction;
        this.filePath = filePath;
        File file = new File(this.filePath);
        if (file.exists()) {
            this.fileName = file.getName();
            this.fileSize = file.length();
        }
        this.state = "geturl";
    }

    private void updateStatus() {
        // The special flags win in this order: vmGreeting, myStatus, customPicture, docShare.
        // After them come the MIME checks for audio, video and image, with File as the default. A
        // "video/mp4" item with myStatus set is therefore MyStatus.
        status = vmGreeting ? MocaCommon.ContentKind.VmGreeting : myStatus ? MocaCommon.ContentKind.MyStatus : customPicture ? MocaCommon.ContentKind.CustomPicture : docShare ? MocaCommon.ContentKind.DocShare :
                mimeType.contains("audio") ? MocaCommon.ContentKind.Audio :
                        mimeType.contains("video") ? MocaCommon.ContentKind.Video :
                                mimeType.contains("image") ? MocaCommon.ContentKind.Picture :
                                        MocaCommon.ContentKind.File;
    }

    public boolean isValid() {
        // Needs at least one of the thumbnail and preview URLs, plus url, filePath and a positive
        // size.
        if (TextUtils.isEmpty(thumbnailUrl) && TextUtils.isEmpty(previewUrl)) return false;
        if (TextUtils.isEmpty(url)) return false;
        if (TextUtils.isEmpty(filePath)) return false;
        return fileSize > 0;
    }

    public byte[] getStreamBytes() {
        // toByteArray returns a new array on each call.
        return stream != null ? stream.toByteArray() : null;
    }


    public boolean isThumbnail() {
        return thumbnail;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPreviewUrl(boolean force) {
        // With force true, a null URL comes back as "". The other force getters follow the same
        // rule.
        return force && previewUrl == null ? "" : previewUrl;
    }

    public void setStartPos(int number) {
        startPos = number;
    }

    public void setFileSize(long sizeOfFile) {
        fileSize = sizeOfFile;
    }

    public void setTransferType(MOCA_IM_TYPE imType) {
        transferType = imType;
    }

    public void setStream(ByteArrayOutputStream data) {
        stream = data;
    }

    public void setItemId(String id) {
        itemId = id;
    }

    public void setUrls(String preview, String fullRes) {
        // Both setUrls and setThumbnailUrls overwrite url.
        previewUrl = preview;
        url = fullRes;
    }

    public String getThumbnailUrl(boolean force) {
        return force && thumbnailUrl == null ? "" : thumbnailUrl;
    }

    public void setEndPos(int number) {
        endPos = number;
    }

    public void setTimestamp(long milis) {
        timestamp = milis;
    }

    public void setThumbnailUrls(String _thumbnailUrl, String _url) {
        thumbnailUrl = _thumbnailUrl;
        url = _url;
    }

    public boolean isDocShare() {
        return docShare;
    }

    // Marks the transfer as a document share when the extension is a known document type
    public boolean checkDocShare(String fileExt) {
        // "pdf" gives docShare true and docShareId "pdf". The id keeps the case it was given, so
        // "PDF" stays "PDF". A non-document extension clears the id to "".
        docShare = FtFileUtils.isDocumentExt(fileExt);
        docShareId = !docShare ? "" : fileExt;
        return docShare;
    }

    public String getDocShareId() {
        return docShareId;
    }

    public String getUrl(boolean force) {
        return force && url == null ? "" : url;
    }

    public void setFilePath(String value) {
        filePath = value;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFilePath(boolean force) {
        return force && filePath == null ? "" : filePath;
    }

    public void setFileName(String _fileName) {
        fileName = _fileName;
    }

    public String getFileName() {
        // Never returns null.
        return fileName == null ? "" : fileName;
    }

    public void setThumbnail(boolean value) {
        thumbnail = value;
    }

    public void setMediaId(String value) {
        mediaId = value;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setHidden(boolean value) {
        hidden = value;
    }

    public void setDirection(String _direction) {
        direction = _direction;
    }

    public String getDirection() {
        return direction;
    }

    public void setMessageId(String _messageId) {
        messageId = _messageId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setContentId(String _contentId) {
        contentId = _contentId;
    }

    public boolean isGetUrl() {
        // Compares the phase string exactly.
        return state.equals("geturl");
    }

    public void setState(String _status) {
        state = _status;
    }

    public boolean hasMessageId() {
        return !TextUtils.isEmpty(messageId);
    }
    public boolean isSameItem(String messageId) {
        // Compares this transfer's itemId with the given id, so itemId must be set.
        return itemId.equals(messageId);
    }

    public String getContentId() {
        return contentId;
    }

    public void setSavedPath(String path) {
        savedPath = path;
    }

    public String getState() {
        return state;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public MocaCommon.ContentKind getCategory() {
        return status;
    }

    public boolean hasThumbnailUrl() {
        return !TextUtils.isEmpty(thumbnailUrl);
    }

    public void detectImType() {
        // For "clip.MP4" this gives "video/mp4" and then imType Video. docShare overrides only
        // imType, while the other flags affect only the category that updateStatus sets.
        mimeType = FtFileUtils.getMimeType(filePath);
        mimeType = mimeType.toLowerCase();

        imType =
                docShare ? MOCA_IM_TYPE.DocShare :
                        mimeType.contains("audio") ? MOCA_IM_TYPE.Audio :
                                mimeType.contains("video") ? MOCA_IM_TYPE.Video :
                                        mimeType.contains("image") ? MOCA_IM_TYPE.Picture :
                                                MOCA_IM_TYPE.File;
        updateStatus();
    }

    public String getTypePrefix() {
        // Joins the first matching flag name with "thumbnail" when set. docShare with thumbnail
        // gives "docsharethumbnail", and no flags gives "".
        return (docShare ? "docshare" : customPicture ? "custompicture" : myStatus ? "mystatus" : vmGreeting ? "vmgreeting" : "") + (thumbnail ? "thumbnail" : "");
    }

    public MOCA_IM_TYPE getImType() {
        return imType;
    }

    public boolean isCompleted() {
        return state.equals("completed");
    }

    @Override
    public String toString() {
        return "";
    }

    public boolean isDownload() {
        // direction must be non-null, or equals is called on null.
        return direction.equals("download");
    }

    public boolean isUpload() {
        return direction.equals("upload");
    }

    public String getSavedPath() {
        // Never returns null.
        return savedPath != null ? savedPath : "";
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getStartPos() {
        return startPos;
    }

    public int getEndPos() {
        return endPos;
    }
}
