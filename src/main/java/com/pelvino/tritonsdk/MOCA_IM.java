/*
 * Represents one chat message, sent or received, in a one-to-one or group conversation. The record
 * constructor copies stored fields and sets isGroup from whether gid is non-empty. Only when
 * asked, it also loads the body, which becomes a deleted placeholder, stored or decompressed text,
 * or decoded text depending on deletion, type and compression. The other constructors build
 * partial messages. sessionId and recalled derive their values from fields set by the
 * constructors.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

public class MOCA_IM {

    // im unique id
    public String imId  = "";

    // im group contact id (applicable only to group im)
    public String gid = "";
    
    // im flow type whether its received or sent
    public boolean isReceived = false;

    // im related to a user (user identity wrt group or individual chat)
    public String mobileno = "";

    // compressed or not
    public boolean isCompressed = false;

    // im message body
    public String message = "";

    // im ttl
    public String ttl = "";

    // im type
    public MOCA_IM_TYPE type = MOCA_IM_TYPE.Text;

    // im ts
    public long time = -1;

    // im read ts
    public long readTime = -1;

    // edited ts
    public long lastEditTime = -1;

    public MOCA_DIRECTION_STATUS localStatus = MOCA_DIRECTION_STATUS.Read;

    // im message status
    public MOCA_DIRECTION_STATUS status = MOCA_DIRECTION_STATUS.Sent;

    // review status of this message
    public MocaSettings.ReviewStatus reviewStatus = MocaSettings.ReviewStatus.None;

    // this message was reviewed by who
    public String reviewBy = "";

    // media info
    public MOCA_FILE_INFO fileInfo;

    // group or individual chat
    public boolean isGroup;

    public String trackId = "";
    
    public boolean isStarred = false;

    public boolean isEdited = false;

    public boolean mark4Delete = false;

    public boolean isFcm = false;

    public String recall = "";

    public boolean mark4DelOnMo = false;

    public boolean mark4DelOnMt = false;

    public boolean isLiveConf = false;

    /**
     * With loadMessage false the message stays empty and only metadata is copied.
     */
    MOCA_IM(DB_Common.ImRecord rec, boolean loadMessage) {
        this.imId = rec.imId;
        this.gid = rec.gid;
        this.isGroup = !TextUtils.isEmpty(gid);
        this.isReceived = rec.isReceived;
        this.mobileno = rec.mobileno;
        this.type = rec.imType;
        this.isCompressed = rec.isCompressed;
        this.time = rec.time;
        this.readTime = rec.readTime;
        this.lastEditTime = rec.lastEditTime;
        // A tag stored as the literal text "null", in any letter case, is treated as absent, so
        // ttl keeps its empty default.
        if (!TextUtils.isEmpty(rec.imTag) && !rec.imTag.equalsIgnoreCase("null")) {
            this.ttl = rec.imTag;
        }
        this.localStatus = rec.localStatus;
        this.status = rec.status;
        this.reviewStatus = rec.reviewStatus;
        this.reviewBy = rec.reviewBy;
        this.trackId = rec.trackId;
        this.isStarred = rec.isStarred;
        this.isEdited = rec.isEdited;
        this.mark4Delete = rec.isDeletedLocal;
        this.recall = rec.recall;
        // A locally deleted message with no recall value gets recall "true". recalled() returns
        // true only for "1", so this alone does not make recalled() true.
        if (this.mark4Delete && TextUtils.isEmpty(this.recall)) {
            this.recall = "true";
        }
        if (loadMessage) {
            if (this.mark4Delete) {
                this.message = "[Deleted]";
            } else if (!rec.isFileType() && rec.isDisplayable()) {
                if (rec.isCompressed) {
                    // After this call, message and isCompressed are read back from rec rather than
                    // from the values held before it.
                    DB_Common.compressLongText("MOCA_IM()", false, rec);
                    this.message = rec.message;
                    this.isCompressed = rec.isCompressed;
                } else {
                    this.message = rec.message;
                    this.isCompressed = false;
                }
            } else {
                this.message = StringUtils.decodeText(rec.message);
            }
        }
    }

    MOCA_IM(String id, String gid, String mobile, String txt) {
        this.imId = id;
        this.gid = gid;
        this.isGroup = !TextUtils.isEmpty(gid);
        this.mobileno = mobile;
        this.message = txt;
    }

    MOCA_IM(boolean isGroup) {
        this.isGroup = isGroup;
    }

    protected boolean isFileType() {
        switch (this.type) {
            case Video:
            case Audio:
            case File:
            case Picture:
            case DocShare:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns true only when recall is exactly "1"; empty, null, "true" or any other text give
     * false.
     */
    public boolean recalled() {
        if (!TextUtils.isEmpty(this.recall)) {
            return this.recall.equals("1") ? true : false;
        }
        return false;
    }

    /**
     * The "g" or "c" prefix keeps group and one-to-one sessions apart even when the digits match,
     * e.g. gid 42 gives "g42" while mobile 42 gives "c42".
     */
    public String sessionId() {
        return (this.isGroup) ? "g" + this.gid : "c" + this.mobileno;
    }

    /**
     * An index outside the ReviewStatus range throws, and the exception is caught so the status
     * falls back to None.
     */
    public void setReviewStatus(int stat) {
        try {
            this.reviewStatus = MocaSettings.ReviewStatus.values()[stat];
        } catch (Exception e) {
            this.reviewStatus = MocaSettings.ReviewStatus.None;
        }
    }

    @Override
    public String toString() {
        return "";
    }
}
