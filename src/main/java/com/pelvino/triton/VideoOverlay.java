/*
 * Manages a small floating call window that follows the first active call known to AppController.
 * bindViews must run first to store the static views and size the window; setVisible then picks
 * the call and, for a video call, registers this object as Moca's video listener, whose callbacks
 * move the local and remote video views into the window's holders. For a voice call it shows the
 * other party's picture, a placeholder, or their initials. A retry task registers the listener
 * again two seconds later while the call stays connected and not held. onTouch lets the user drag
 * the window inside the parent's measured size, and a short tap opens the full call screen.
 */
package com.pelvino.triton;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.apputils.AnimatedClickListener;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.OnMocaVideoListener;

public class VideoOverlay implements OnMocaVideoListener, View.OnTouchListener {
    private static RelativeLayout overlayRoot;
    private static FrameLayout overlayParent;
    /**
     * Both sizes stay -1 until measureContainer's posted read runs; onTouch uses them as drag
     * bounds.
     */
    private static int containerWidth = -1;
    private static int containerHeight = -1;
    /**
     * Distance between the window's position and the finger at ACTION_DOWN, kept so the window
     * does not jump under the finger.
     */
    private static float dragOffsetX = 0f;
    private static float dragOffsetY = 0f;
    /**
     * Smallest y a drag may reach: 0 or 40 dp, set by setTopMargin.
     */
    private static int topBound;
    /**
     * Holds the ACTION_DOWN time, then the elapsed press time once ACTION_UP arrives.
     */
    private static long touchDownTime;

    /**
     * The static setVisible delegates to this single instance.
     */
    private static VideoOverlay instance = new VideoOverlay();
    private static final int remoteViewId = 740528154;
    /**
     * Chosen in setOverlayVisible and kept after the window is hidden.
     */
    private static ChatHelper.CallInfo activeSession;
    private LinearLayout localView = null;
    private static RelativeLayout videoHolder;
    private static LinearLayout remoteVideoHolder;
    private static RelativeLayout localFlipHolder;
    private static LinearLayout localVideoHolder;
    private static TextView displayCharView;
    /**
     * setOverlayVisible returns at once when asked for the state it already has.
     */
    public static boolean visible = false;

    /**
     * Registers the listener again only if the call is still connected, is video and neither side
     * holds it; posted 2000 ms after showing a video call and after a camera status that does not
     * contain "start".
     */
    private final Runnable videoRetryTask = new Runnable() {
        @Override
        public void run() {
            if (activeSession != null && activeSession.isConnected() && activeSession.isVideo() && !activeSession.onHold && !activeSession.remoteHold) {
                Moca.instance().setVideoListener(activeSession.sessionId, VideoOverlay.this);
            }
        }
    };

    private void setOverlayVisible(boolean show) {
        // Because of this early return, repeated setVisible(true) calls do not pick the call
        // again.
        if (visible == show) {
            return;
        }
        // the overlay follows the first active call; without one it stays hidden
        if (show) {
            boolean hasCall = false;
            Iterable<String> activeCalls = AppController.getInstance().getActiveCallIds();
            for (String session : activeCalls) {
                ChatHelper.CallInfo callInfo = AppController.getInstance().findCall(null, session);
                if (!callInfo.isActive()) continue;
                activeSession = callInfo;
                hasCall = true;
                break;
            }
            // With no active call, show becomes false and the hide branch runs instead.
            if (!hasCall) {
                show = false;
            }
        }
        visible = show;
        if (visible) {
            // The size is read in a posted task, so it is not yet updated when the lines below
            // run.
            measureContainer();
            if (activeSession == null) {
                return;
            }
            overlayRoot.setVisibility(View.VISIBLE);
            overlayRoot.bringToFront();
            overlayRoot.setOnTouchListener(this);
            // The screen is kept on only for video calls.
            overlayRoot.setKeepScreenOn(activeSession.isVideo());
            if (activeSession.isVideo()) {
                Moca.instance().setVideoListener(activeSession.sessionId, this);
                // Removing the callback first leaves at most one retry pending.
                MainActivity.getInstance().handler.removeCallbacks(videoRetryTask);
                if (!activeSession.onHold && !activeSession.remoteHold)
                    MainActivity.getInstance().handler.postDelayed(videoRetryTask, 2000);
                videoHolder.setVisibility(View.VISIBLE);
                displayCharView.setVisibility(View.GONE);
                return;
            }
            // For a voice call the window shows a picture view when buildAvatarView returns one,
            // or initials otherwise.
            ImageView avatar = buildAvatarView(activeSession.number);
            if (avatar != null) {
                displayCharView.setVisibility(View.GONE);
                videoHolder.setVisibility(View.VISIBLE);
                remoteVideoHolder.removeAllViews();
                remoteVideoHolder.addView(avatar);
                remoteVideoHolder.setBackgroundColor(AppUtils.getThemeColor(android.R.color.transparent));
                remoteVideoHolder.setBackground(null);
                videoHolder.setBackgroundColor(AppUtils.getThemeColor(android.R.color.transparent));
                videoHolder.setBackground(null);
                return;
            }
            // For the user's own number the account display name is used instead of the call's
            // display name.
            String remoteName = MainActivity.isOwnUser(activeSession.number) ? MainActivity.accountInfo.displayName : activeSession.displayName;
            String initials = ChatHelper.initials(remoteName);
            displayCharView.setText(initials);
            displayCharView.setVisibility(View.VISIBLE);
            videoHolder.setVisibility(View.GONE);
        } else {
            // Hiding cancels any pending retry and unregisters the video listener for a video
            // call.
            MainActivity.getInstance().handler.removeCallbacks(videoRetryTask);
            if (activeSession != null && activeSession.isVideo()) {
                Moca.instance().setVideoListener(activeSession.sessionId, null);
            }
            overlayRoot.setKeepScreenOn(false);
            overlayRoot.setVisibility(View.GONE);
        }
    }

    /**
     * Looks for the own account picture, a group picture or a contact picture, then falls back to
     * the contact's photoUri. A decoded bitmap is cut to a circle using 350 or 450 by screen
     * class; with no bitmap it returns null when the call has initials, so the caller shows those,
     * and otherwise uses the no_buddy_xlarge drawable tinted with the tab color.
     */
    private ImageView buildAvatarView(String userId) {
        ChatHelper.Contact chatThread = AppController.getInstance().findContact(userId);
        String imagePath;
        if (MainActivity.isOwnUser(userId)) {
            imagePath = MainActivity.accountInfo.picturePath;
            // For the own number the self contact replaces the looked-up one, so photoUri below
            // comes from the self contact.
            chatThread = ChatHelper.Contact.self(true);
        } else if (chatThread.isGroup) {
            imagePath = Moca.instance().getGroupPicture(chatThread.groupId, false);
        } else {
            imagePath = Moca.instance().getContactPicture(chatThread.mobileNo, false);
        }
        String avatarUrl = chatThread.photoUri;
        ImageView placeholderImageView = new ImageView(MainActivity.getInstance());
        Bitmap bm = null;
        if (ImageUtils.isValidImage(imagePath)) {
            bm = ImageUtils.decodeSampledFile(imagePath, -1, -1);
        } else if (avatarUrl != null) {
            bm = ImageUtils.loadBitmapFromUri(Uri.parse(avatarUrl));
        }

        if (bm == null) {
            String imageName = MainActivity.isOwnUser(activeSession.number) ? MainActivity.accountInfo.displayName : activeSession.displayName;
            // Example: a name that yields initials makes this return null, and setOverlayVisible
            // then shows those initials instead of a picture.
            if (!TextUtils.isEmpty(ChatHelper.initials(imageName))) {
                return null;
            }
            VideoOverlay.displayCharView.setVisibility(View.GONE);
            videoHolder.setVisibility(View.VISIBLE);
            bm = ImageUtils.decodeSampledResource(R.drawable.no_buddy_xlarge, -1, -1);
            placeholderImageView.setColorFilter(MainActivity.getTabColor(true));
        } else {
            int rounding = ScreenUtils.isNormalOrSmall ? 350 : 450;
            bm = ImageUtils.toCircleBitmap(bm, rounding);
        }

        placeholderImageView.setImageBitmap(bm);
        return placeholderImageView;
    }

    /**
     * Reads the parent's size in a posted task so the values come after pending layout. Until it
     * runs both sizes are -1, so onTouch treats every move as out of bounds and ignores it.
     */
    public static void measureContainer() {
        overlayParent.post(() -> {
            containerWidth = overlayParent.getWidth();
            containerHeight = overlayParent.getHeight();
        });
    }

    public static void setVisible(boolean show) {
        instance.setOverlayVisible(show);
    }

    /**
     * An empty or null session id counts as a match; otherwise it must equal the id of the call
     * the window follows.
     */
    public static boolean isActiveSession(String session) {
        if (instance == null) {
            return false;
        }
        if (TextUtils.isEmpty(session)) {
            return true;
        }
        return activeSession != null && activeSession.sessionId.equals(session);
    }

    /**
     * Sets the top drag bound to 40 dp when true, else 0.
     */
    public static void setTopMargin(boolean hasTopMargin) {
        topBound = hasTopMargin ? ScreenUtils.dpToPx(40) : 0;
    }

    /**
     * Must run before any other method, since they dereference these static views. It starts the
     * window hidden and makes it a 175 dp square on normal or small screens, otherwise 250 dp.
     */
    public static void bindViews(RelativeLayout root, FrameLayout parent) {
        VideoOverlay.overlayRoot = root;
        VideoOverlay.overlayParent = parent;
        VideoOverlay.displayCharView = root.findViewById(R.id.cmTvDisplayChar);
        VideoOverlay.videoHolder = root.findViewById(R.id.cmRlVideoHolder);
        VideoOverlay.remoteVideoHolder = root.findViewById(R.id.cmLlRemoteVideoHolder);
        VideoOverlay.localFlipHolder = root.findViewById(R.id.cmRlLocalVideoFlipHolder);
        VideoOverlay.localVideoHolder = root.findViewById(R.id.cmLlLocalVideoHolder);
        overlayRoot.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) overlayRoot.getLayoutParams();
        params.width = ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 175 : 250);
        params.height = ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 175 : 250);
        overlayRoot.setLayoutParams(params);
    }

    /**
     * Animation callback: when the zoom finishes ("end"), the local preview is sized again for the
     * current call state and clipped to its outline.
     */
    private void onZoomEnd(String name, View target) {
        if (name.equals("end")) {
            resizeLocalView(false);
            localView.setClipToOutline(true);
        }
    }

    /**
     * The window is hidden first; the call screen opens only if the call is still active.
     */
    private void openCallView() {
        overlayRoot.setVisibility(View.GONE);
        if (activeSession != null && activeSession.isActive()) {
            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.CallView, activeSession.callId);
        }
    }

    /**
     * Does nothing for a non-video call. With zoomIn it plays cam_zoom_out and lets onZoomEnd size
     * the preview afterwards; otherwise it sets the size at once.
     */
    private void resizeLocalView(boolean zoomIn) {
        if (!activeSession.isVideo()) {
            return;
        }
        if (zoomIn) {
            localView.setClipToOutline(true);
            AnimatedClickListener.runAnimation(VideoOverlay.localFlipHolder, R.anim.cam_zoom_out, this::onZoomEnd);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) VideoOverlay.localFlipHolder.getLayoutParams();
            // The local preview fills the overlay until the call connects,
            // then shrinks to a 5 dp square.
            params.width = params.height = activeSession.isConnected() ? ScreenUtils.dpToPx(5) : ViewGroup.LayoutParams.MATCH_PARENT;
            VideoOverlay.localFlipHolder.setLayoutParams(params);
        }
    }

    // A short tap opens the call screen; a drag moves the overlay inside the parent's bounds.
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only the floating window's root is handled; touches on other views just return true.
        if (view.getId() == R.id.cmRlSingleActiveSession) {
            float overlayWidth = view.getWidth();
            float overlayHeight = view.getHeight();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownTime = System.currentTimeMillis();
                    // Example: window x = 100 and finger raw x = 160 give an offset of -60, so
                    // when the finger reaches 200 the window goes to 140.
                    dragOffsetX = view.getX() - event.getRawX();
                    dragOffsetY = view.getY() - event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float newX = (event.getRawX() + dragOffsetX);
                    float newY = (event.getRawY() + dragOffsetY);
                    // Bounds are strict and a move outside them is dropped, not clamped: with
                    // containerWidth 1080 and a 500 px window, newX must lie between 0 and 580,
                    // exclusive.
                    if (newX <= 0 || newY <= topBound || newX >= (containerWidth - overlayWidth) ||
                            newY >= (containerHeight - overlayHeight)) {
                        // do nothing
                    } else {
                        // Zero duration places the window at once under the finger.
                        view.animate()
                                .x(event.getRawX() + dragOffsetX)
                                .y(event.getRawY() + dragOffsetY)
                                .setDuration(0)
                                .start();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    touchDownTime = (System.currentTimeMillis() - touchDownTime);
                    // A press under 200 ms counts as a tap and opens the call screen; longer
                    // presses are treated as drags.
                    if (touchDownTime < 200) {
                        openCallView();
                        // A tap returns false; every other path returns true and consumes the
                        // event.
                        return false;
                    }
                    break;
            }
        }
        return true;
    }

    @Override
    public void onUpdateLocalView(LinearLayout localView) {
        try {
            // The holder is cleared first, so a null view simply removes the old preview.
            localVideoHolder.removeAllViews();
            if (localView == null) {
                return;
            }
            // Stored for resizeLocalView and onZoomEnd.
            this.localView = localView;
            ViewGroup parent;
            // An Android view can have only one parent, so it is detached from any old one before
            // addView.
            if ((parent = (ViewGroup) localView.getParent()) != null) {
                parent.removeView(localView);
            }

            localVideoHolder.addView(localView);
            localView.setClipToOutline(true);
            // Sizes the preview for the current call state: full window before connection, shrunk
            // after it.
            resizeLocalView(false);
        } catch (Exception e) {
        }
    }

    @Override
    public void onUpdateRemoteView(ImageView remoteView) {
        try {
            // Same pattern as the local view: clear the holder, return on null, detach from any
            // old parent, then add.
            remoteVideoHolder.removeAllViews();
            if (remoteView == null) {
                return;
            }
            ViewGroup parent;
            if ((parent = (ViewGroup) remoteView.getParent()) != null) {
                parent.removeView(remoteView);
            }

            remoteVideoHolder.addView(remoteView);
            remoteView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            remoteView.setId(remoteViewId);
            // The remote video fills the holder, is center-cropped and stretched vertically by
            // 1.75.
            LinearLayout.LayoutParams params = 
                (LinearLayout.LayoutParams) remoteView.getLayoutParams();
            params.width = params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            remoteView.setLayoutParams(params);
            remoteView.setScaleY(1.75f);
        } catch (Exception e) {
        }
    }

    @Override
    public void onUpdateVideoInfo(String streamName, String status) {
        // Both values are needed; an empty one leaves the state and any pending retry unchanged.
        if (TextUtils.isEmpty(streamName) || TextUtils.isEmpty(status)) {
            return;
        }
        // Matching is case-insensitive: e.g. "Camera" with "Started" resizes the local preview,
        // while "camera" with "stopped" posts a retry 2000 ms later.
        String descLower = streamName.toLowerCase();
        String typeLower = status.toLowerCase();
        // Any pending retry is cancelled on each valid update, so a stop event leaves exactly one
        // retry pending.
        MainActivity.getInstance().handler.removeCallbacks(videoRetryTask);
        if (descLower.contains("camera")) {
            if (typeLower.contains("start")) {
                resizeLocalView(false);
            } else {
                MainActivity.getInstance().handler.postDelayed(videoRetryTask, 2000);
            }
        }
    }
}
