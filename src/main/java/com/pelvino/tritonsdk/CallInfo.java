/*
 * Holds the mutable state of one call: ids, URIs, a media string, flags and a CallState with init
 * and active timestamps. State changes arrive either as a CallState through setState or as a
 * server name through setStateByName, which maps the name and then hands off to setState so the
 * timestamps stay consistent. Other methods derive answers from the fields, such as hold status
 * and transfer kind, and on 2g or 3g networks they ration reconnects and reinvites.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CallInfo {

    public boolean isSuppressed() {
        return suppressed;
    }

    public String callerUri;
    private boolean suppressed;
    private String remoteSdp;

    public boolean ringing;
    public String serverName;
    private boolean requested;
    /**
     * These only count down, so each call is granted at most 2 reconnects and 3 reinvites in
     * total.
     */
    private int reconnectsLeft = 2;
    private int reinvitesLeft = 3;

    public void setHoldStatus(String holdStatus) {
        this.holdStatus = holdStatus;
    }

    public boolean isRequested() {
        return requested;
    }

    public void setEndReason(String endReason) {
        this.endReason = endReason;
    }

    public boolean isIdle() {
        switch (state) {
            case None:
            case Rejected:
            case End:
            case Active:
                return true;
            default:
                return false;
        }
    }

    public long getActiveTime() {
        return activeTime;
    }

    public void setReferTo(String referTo) {
        this.referTo = referTo;
    }

    public String getReferTo() {
        return referTo;
    }

    /**
     * True only when alias, the transfer contact and its subtitle are all set and the subtitle
     * equals alias.
     */
    public boolean isTransferredTo(String alias) {
        if (alias != null && transfer != null && transfer.subtitle != null) {
            return transfer.subtitle.equals(alias);
        }
        return false;
    }

    private CallState state = CallState.None;
    private long initTime = -1;
    private long activeTime = -1;

    public String networkType;

    /**
     * initTime and activeTime stay -1 until this stamps System.currentTimeMillis(). Active sets
     * activeTime, Request sets requested and then falls into Init, and all other states change
     * only state. Calling it again with Active overwrites activeTime.
     */
    public void setState(CallState s) {
        state = s;
        switch (s) {

            case Active:
                activeTime = System.currentTimeMillis();
                break;

            case Request:
                requested = true;
                // a request also records the init time
            case Init:
                initTime = System.currentTimeMillis();
                break;
        }

    }

    private String callId;


    public String peerName;
    public boolean secure;
    public boolean transferable;
    public boolean remotelyMuted;
    public float volume = 0;
    private String remoteUri;
    private String localUri;
    public boolean mediaEnabled;
    private String holdStatus;
    private String media;
    private String stateName;
    private String endReason;
    private String referTo;

    public String getCallId() {
        return callId;
    }

    public String endState;

    public boolean audioEnabled = true;
    public boolean recording = false;
    public String sessionTag;
    public boolean outgoing;
    public String sdpDirection="sendrecv";

    public void setCallId(String callId) {
        this.callId = callId;
    }


    public long maxDurationMs = -1;

    public CallInfo(String callId, String remoteUri, String media) {
        this.callId = callId;
        this.remoteUri = remoteUri;
        this.media = media;
    }

    protected MocaCommon.ContactRecord transfer;

    protected WhiteboardController mediaSession = null;

    MocaSettings.VideoLayoutInfo videoLayout = new MocaSettings.VideoLayoutInfo();

    private List<String> tags;

    /**
     * Creates the list lazily, then appends each tag not yet present, keeping first-seen order.
     * Duplicates inside newTags are dropped as well, because each add is visible to the next
     * contains check.
     */
    protected void addTags(List<String> newTags){
        if (tags == null) {
            tags = new ArrayList<>();
        }

        for (String t : newTags) {
            if (!tags.contains(t)) {
                tags.add(t);
            }
        }

    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public void setRemoteSdp(String remotesdp) {
        this.remoteSdp = remotesdp;
    }


    /**
     * Lowercases the name, with null becoming empty, and maps aliases onto CallState. For example,
     * "NoAnswer" becomes noanswer and then Timeout, while refer and request both give Request.
     * stateName is updated even for an unknown name, but state then stays as it was.
     */
    public void setStateByName(String name) {

        stateName = (name == null) ? "" : name;
        stateName = stateName.toLowerCase();
        boolean known = true;
        switch (stateName) {

            case "init":
                state = CallState.Init;
                break;

            case "active":
                state = CallState.Active;
                break;

            case "end":
                state = CallState.End;
                break;

            case "noanswer":
            case "timeout":
                state = CallState.Timeout;
                break;

            case "busy":
            case "reject":
                state = CallState.Rejected;
                break;

            case "failed":
                state = CallState.Failed;
                break;

            case "preinit":
                state = CallState.PreInit;
                break;

            case "preactive":
                state = CallState.PreActive;
                break;

            case "terminated":
                state = CallState.Terminated;
                break;

            case "callacceptedonotherdevice":
                state = CallState.CallAcceptedOnOtherDevice;
                break;

            case "refer":
            case "request":
                state = CallState.Request;
                requested = true;
                break;

            case "accept":
                state = CallState.Connecting;
                break;
            default:
                known = false;
        }

        // Only known names go through setState, so the timestamps are stamped for them as well;
        // Request therefore also records initTime here.
        if (known) {
            setState(state);
        }
    }

    /**
     * media must be non-null; this is a substring test, so any media string that contains video
     * counts.
     */
    public boolean hasVideo() {
        if (media.contains("video")) {
            return true;
        }
        return false;
    }

    public void setRemoteUri(String remoteUri) {
        this.remoteUri = remoteUri;
    }

    public boolean hasScreenShare() {
        return  media.contains("ss");
    }

    public CallState getState() {
        return state;
    }

    public void setRemoteUriAlias(String remoteUri) {
        this.remoteUri = remoteUri;
    }

    public void setLocalUri(String localUri) {
        this.localUri = localUri;
    }

    /**
     * Connecting, which comes from the name accept, and PreActive both count as dialing.
     */
    public boolean isDialing() {
        return state == CallState.Connecting || state == CallState.PreActive;
    }

    public boolean isActive() {
        return state == CallState.Active;
    }

    /**
     * Only the exact value hold counts; null, empty or any other status means not on hold.
     */
    public boolean isOnHold() {
        if (TextUtils.isEmpty(holdStatus)) {
            return false;
        }
        return holdStatus.equals("hold");
    }

    /**
     * Chooses in priority order: no transfer gives normal, a selected transfer gives switchdevice,
     * a subtitle of forward gives forward, and anything else gives transfer.
     */
    public String getTransferType() {
        if (transfer != null) {
            if (transfer.selected) {
                return "switchdevice";
            }
            return (transfer.subtitle != null && transfer.subtitle.equals("forward")) ? "forward" : "transfer";

        }
        return "normal";
    }


    @Override
    public String toString() {
        return "";
    }

    /**
     * @return whether the remote or the local URI belongs to the current user
     */
    public boolean hasAnyUri() {
        if (MocaImpl.isCurrentUser(remoteUri)) {
            return true;
        } else if (MocaImpl.isCurrentUser(localUri)) {
            return true;
        }

        return false;
    }

    /**
     * Local when the transfer is selected, or when its url and title are both set and equal.
     */
    public boolean isLocalTransfer() {
        if (transfer != null) {
            if (transfer.selected) {
                return true;
            }

            if (transfer.url != null && transfer.title != null) {
                return transfer.url.equals(transfer.title);
            }
        }
        return false;
    }

    /**
     * Only the exact values 2g and 3g count; null or any other network type is not slow.
     */
    public boolean isSlowNetwork() {
        return networkType != null && (networkType.equals("2g") || networkType.equals("3g"));
    }

    /**
     * Grants a reconnect only to an unsuppressed call on a slow network that still has budget.
     * Example: on 3g the first two calls return true and leave reconnectsLeft at 0, and the third
     * returns false; on any other network nothing is spent.
     */
    public boolean consumeReconnect() {
        if (!suppressed) {
            if (isSlowNetwork()) {
                if (reconnectsLeft != 0) {
                    reconnectsLeft--;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same rule as consumeReconnect with its own budget of three, so on 2g this returns true three
     * times and then false.
     */
    public boolean consumeReinvite() {
        if (!suppressed) {
            if (isSlowNetwork()) {
                if (reinvitesLeft != 0) {
                    reinvitesLeft--;
                    return true;
                }
            }
        }
        return false;
    }
}
