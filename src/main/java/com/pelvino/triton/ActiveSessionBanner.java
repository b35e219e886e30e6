/*
 * Shows or hides a session banner, a collapsed layout and the video overlay according to the calls
 * that AppController reports as active. attach creates one shared instance on first use, stores
 * both layouts, hides the collapsed one, then binds the click listener and text view and runs a
 * first refresh; getInstance returns null until attach succeeds. refresh builds a message for a
 * single session, or a generic one for several. updateSessionNames caches the display names of the
 * first two active calls, so refreshForSession refreshes only when one of those sessions changes.
 * Clicks on the banner or on the two return-to-call views open the call, whiteboard or
 * session-list screen.
 */
package com.pelvino.triton;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.whiteboard.WhiteboardFragment;

import java.util.List;

public class ActiveSessionBanner implements View.OnClickListener {
    /**
     * Stays null until attach receives two non-null layouts; later attach calls reuse the same
     * object and only rebind its layouts.
     */
    private static ActiveSessionBanner instance = null;
    private RelativeLayout bannerLayout;
    private TextView sessionText;
    private LinearLayout collapsedLayout;
    /**
     * Both names start empty rather than null, so refreshForSession can call equals on them before
     * updateSessionNames has ever run.
     */
    private String firstSessionName = "";
    private String secondSessionName = "";

    /**
     * The click listener is set on the bannerLayout field, not on the parameter, so attach must
     * store the field first. The closing refresh(false) lets the current call state decide
     * visibility right after binding.
     */
    private void bindLayout(RelativeLayout layout){
        bannerLayout.setOnClickListener(this);
        sessionText = layout.findViewById(R.id.cmTvActiveSession);
        refresh(false);
    }

    private ActiveSessionBanner() {
    }

    public static ActiveSessionBanner getInstance() {
        return instance;
    }

    /**
     * If either argument is null, nothing changes, and any earlier instance keeps its old layouts.
     */
    public static void attach(LinearLayout collapsedView, RelativeLayout layout){
        if(collapsedView == null || layout == null)
            return;

        if(instance == null)
            instance = new ActiveSessionBanner();

        instance.collapsedLayout = collapsedView;
        instance.bannerLayout = layout;
        // The collapsed view is hidden here, and refresh only ever hides it again.
        collapsedView.setVisibility(View.GONE);
        instance.bindLayout(layout);
    }

    /**
     * Passing true forces the active branch; passing false asks AppController whether a call is
     * ongoing. For example, two active ids show the generic text and the banner, while zero ids
     * take the final branch and hide everything.
     */
    public void refresh(boolean videoActive){
        if(!videoActive)
            videoActive = AppController.getInstance().hasOngoingCall();
        List<String> callIds = AppController.getInstance().getActiveCallIds();
        // the banner stays hidden while the call, session list or whiteboard screen is shown
        if(videoActive && (MainActivity.isCurrentScreen(ChatHelper.ScreenType.CallView) || MainActivity.isCurrentScreen(ChatHelper.ScreenType.ActiveSessions) || MainActivity.isCurrentScreen(ChatHelper.ScreenType.Whiteboard)))
            videoActive = false;
        // An ongoing call with an empty id list still ends in the hide-everything branch.
        if(videoActive && callIds.size() > 0) {
            String videoMessage = LanguageManager.getLocalized("", " Active sessions..");
            if(callIds.size() == 1) {
                // An empty id, or an id with no matching call, returns early and leaves every view
                // as it was.
                if(TextUtils.isEmpty(callIds.get(0)))
                    return;
                ChatHelper.CallInfo info = AppController.getInstance().findCall(null, callIds.get(0));
                if(info == null)
                    return;
                ChatHelper.Contact thread;

                // A conference owned by this user uses the self contact. Any other call looks up
                // the contact and falls back to getOrCreateContact when the lookup returns null.
                if(info.isConference && MainActivity.isOwnUser(info.number)) {
                    thread = ChatHelper.Contact.self(false);
                } else {
                    thread = AppController.getInstance().findContact(info.number);
                    if (thread == null)
                        thread = AppController.getInstance().getOrCreateContact(info.number, null, null);
                }
                // Whiteboard text takes precedence over conference, video and audio text.
                // Conference text names the owner, either this account or the contact, while call
                // text uses the call's own displayName.
                if(info.isWhiteboard()) {
                    if(info.isConference)
                        videoMessage = LanguageManager.formatString("", "Whiteboard Conference with %s", info.displayName);
                    else
                        videoMessage = LanguageManager.formatString("", "Whiteboard with %s", info.displayName);
                } else {
                    if (info.isConference) {
                        if (MainActivity.isOwnUser(info.number))
                            videoMessage = LanguageManager.formatString("", "%s's Conference...", MainActivity.accountInfo.displayName);
                        else
                            videoMessage = LanguageManager.formatString("", "%s's Conference...", thread.displayName);
                    } else if (info.isVideo())
                        videoMessage = LanguageManager.formatString("", "Video call with %s", info.displayName);
                    else
                        videoMessage = LanguageManager.formatString("", "Audio call with %s", info.displayName);
                }

                sessionText.setText(videoMessage);
                if(collapsedLayout != null)
                    collapsedLayout.setVisibility(View.GONE);
                // At this point only a whiteboard session keeps the banner visible; for other
                // calls the banner is hidden and the active check below decides what to show.
                if(bannerLayout != null) {
                    if(info.isWhiteboard())
                        bannerLayout.setVisibility(View.VISIBLE);
                    else
                        bannerLayout.setVisibility(View.GONE);
                }

                // An active call shows the video overlay instead of the banner, with two
                // exceptions. On the screen-share screen, an audio call returns and leaves the
                // overlay untouched. A call flagged autoOpen has the flag cleared first, so the
                // call screen opens only once, and then returns.
                if(info.isActive()) {
                    if(MainActivity.isCurrentScreen(ChatHelper.ScreenType.ScreenShare)) {
                        if(!info.isVideo())
                            return;
                    } else if(info.autoOpen) {
                        info.autoOpen = false;
                        MainActivity.getInstance().showScreen(ChatHelper.ScreenType.CallView, info.callId);
                        return;
                    }
                    VideoOverlay.setVisible(true);
                    return;
                }
                // Reached only for an inactive call, which shows the banner again even if it was
                // hidden above.
                bannerLayout.setVisibility(View.VISIBLE);
            } else {
                sessionText.setText(" Active sessions..");

                // The overlay is turned on only when exactly one active call is video. A video
                // call plus an audio call gives a count of 1 and shows it; two video calls give 2
                // and leave the overlay as it was.
                int videoCount = 0;
                for(String callId: callIds){
                    ChatHelper.CallInfo info = AppController.getInstance().findCall(null, callId);
                    if (info != null && info.isVideo()) {
                        videoCount++;
                    }
                }

                if(videoCount == 1){
                    VideoOverlay.setVisible(true);
                }

                if(collapsedLayout != null)
                    collapsedLayout.setVisibility(View.GONE);
                if(bannerLayout != null)
                    bannerLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if(bannerLayout != null)
                bannerLayout.setVisibility(View.GONE);
            if(collapsedLayout != null)
                collapsedLayout.setVisibility(View.GONE);
            VideoOverlay.setVisible(false);
        }
    }

    /**
     * Only the first two ids are read. With three or more ids, secondSessionName becomes empty
     * because the size is not exactly 2. An id with no matching call yields an empty name. After
     * caching, the session list fragment is redrawn if one exists.
     */
    public void updateSessionNames() {
        List<String> callIds = AppController.getInstance().getActiveCallIds();
        if (callIds.size() != 0) {
            ChatHelper.CallInfo info = AppController.getInstance().findCall(null, callIds.get(0));
            firstSessionName = info != null ? info.displayName : "";

            if (callIds.size() == 2) {
                ChatHelper.CallInfo info2 = AppController.getInstance().findCall(null, callIds.get(1));
                secondSessionName = info2 != null ? info2.displayName : "";
            } else
                secondSessionName = "";

        } else {
            firstSessionName = "";
            secondSessionName = "";
        }
        if (ActiveSessionsFragment.getInstance() != null)
            ActiveSessionsFragment.getInstance().refreshView();
    }

    /**
     * If either cached name matches, refresh(true) runs; a null displayName never matches because
     * equals returns false.
     */
    public void refreshForSession(String displayName) {
        if (firstSessionName.equals(displayName) || secondSessionName.equals(displayName))
            refresh(true);

    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.cmRlActiveSessionHolder:
                List<String> callIds = AppController.getInstance().getActiveCallIds();
                // With one call, an active call opens the call screen only when its state is
                // neither Connecting nor Connected. In those two states control falls through to
                // the session list below.
                if (callIds.size() == 1) {
                    ChatHelper.CallInfo info = AppController.getInstance().findCall(null, callIds.get(0));
                    if (info == null)
                        return;
                    if (info.isActive()) {
                        if (info.state != ChatHelper.CallState.Connecting && info.state != ChatHelper.CallState.Connected) {
                            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.CallView, info.sessionId);
                            return;
                        }
                    } else if(info.isWhiteboard()) {
                        // For a whiteboard call, an active whiteboard item opens the dialog with
                        // the unread count, an inactive item opens the whiteboard screen, and a
                        // missing item does nothing.
                        ChatHelper.WhiteboardItem item = WhiteboardFragment.findWbSession(info.callId);
                        if(item != null) {
                            if(item.isActive) {
                                MainActivity.getInstance().showWhiteboardDialog(WhiteboardFragment.unreadWbIds.size(), true);
                                return;
                            }
                            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Whiteboard, item);
                        }
                        return;
                    } else
                        return;
                } else if(callIds.size() <= 1)
                    return;
                // Reached with two or more ids, or with one active call that is Connecting or
                // Connected; an empty list returns before this line.
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ActiveSessions, null);
                break;
            // Both return-to-call views refresh first, then read the id list again. This view uses
            // the first id and cmRlReturnToCall2 uses the second, and each opens the call screen
            // by session id.
            case R.id.cmRlReturnToCall:
                refresh(false);
                callIds = AppController.getInstance().getActiveCallIds();
                ChatHelper.CallInfo info = AppController.getInstance().findCall(null, callIds.get(0));
                if (info == null)
                    return;
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.CallView, info.sessionId);
                break;
            case R.id.cmRlReturnToCall2:
                refresh(false);
                callIds = AppController.getInstance().getActiveCallIds();
                info = AppController.getInstance().findCall(null, callIds.get(1));
                if (info == null)
                    return;
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.CallView, info.sessionId);
                break;
        }
    }
}
