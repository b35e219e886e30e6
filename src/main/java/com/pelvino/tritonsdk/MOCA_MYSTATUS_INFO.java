/*
 * Describes one posted status update together with its reactions and views. The no-arg constructor
 * resets every field to an empty baseline. The record constructor copies stored fields and leaves
 * the counts at zero and the reaction lists empty. isFt separates image and video statuses from
 * the others.
 */
package com.pelvino.tritonsdk;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class MOCA_MYSTATUS_INFO {
    
    // my status unique id
    public String id;

    // my status type
    public MocaSettings.MOCA_MYSTATUS_TYPE type = MocaSettings.MOCA_MYSTATUS_TYPE.Text;

    // my status message body
    public String payload;

    // timestamp
    public long time;

    // image|video caption
    public String caption;

    // download status
    public MOCA_DIRECTION_STATUS status = MOCA_DIRECTION_STATUS.None;

    // image|video info
    public MOCA_FILE_INFO fileInfo = null;

    // sender mobile
    public String mobile;

    // is viewed
    public boolean isViewed = false;

    // is muted
    public boolean isMuted = false;

    /**
     * The counts are separate fields; nothing here keeps them equal to the sizes of the lists
     * below.
     */
    public int likesCount, dislikesCount, viewsCount;

    public List<Pair<String, Long>> likes = new ArrayList<>(), dislikes = new ArrayList<>(), views = new ArrayList<>();

    public MOCA_MYSTATUS_INFO() {
        this.reset();
    }

    public MOCA_MYSTATUS_INFO(DB_Common.StatusRecord rec) {
        this.id = rec.statusId;
        this.mobile = rec.statusMobileNo;
        this.caption = rec.statusDisplayName;
        this.type = rec.myStatusType;
        this.payload = rec.statusEmail;
        this.time = rec.statusReadTime;
        this.status = rec.direction;
        this.isViewed = rec.isViewed;
    }

    /**
     * The lists are cleared rather than replaced. Field initializers run before the constructor
     * body calls reset, so the lists already exist at that point. status and fileInfo are not
     * touched and keep None and null.
     */
    private void reset() {
        this.id = "";
        this.payload = "";
        this.caption = "";
        this.time = -1;
        this.mobile = "";
        this.type = MocaSettings.MOCA_MYSTATUS_TYPE.Text;
        this.isViewed = false;
        this.isMuted = false;
        this.likesCount = this.dislikesCount = this.viewsCount = 0;
        this.likes.clear();
        this.dislikes.clear();
        this.views.clear();
    }

    /**
     * Returns true only for Image and Video; Text and every other type give false.
     */
    public boolean isFt() {
        switch (this.type) {
            case Image:
            case Video:
                return true;
            default:
                return false;
        }
    }

    @Override
    public String toString() {
        return "";
    }
}
