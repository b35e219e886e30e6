/*
 * Displays a shared slide presentation and keeps it in step with the share session. Session events
 * arrive as string ids in onShareEvent, which reloads sharedState from AppController and updates
 * the slide image, the download progress, the presenter label and the control-request badge.
 * sharedState.mode is the 1-based slide of the presentation, while currentSlide is the 0-based
 * local index into shareInfo.entries. Swipes and preview taps change currentSlide at once and, one
 * second after the last one, advanceSlideTask either moves the presentation (presenter) or
 * downloads that slide (viewer). setShareInfo must run before onCreateView and onStart, since both
 * read shareInfo and sharedState.
 */
package com.pelvino.triton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.dialog.RequestControlDialog;
import com.pelvino.triton.apputils.TouchImageView;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.StringUtils;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.List;

public class DocShareFragment extends BaseFragment implements View.OnClickListener, TouchImageView.SwipeListener {

    /**
     * Set on attach and cleared on detach only while it still points at this instance, so a newer
     * fragment attached before an old one detaches stays registered; read by getActiveFragment and
     * isActiveFor.
     */
    private static DocShareFragment activeFragment = null;
    private TextView presenterView;
    private TextView slideCounterView;
    private TextView requestCountView;
    private RecyclerView slidePreviewList;
    private SlideAdapter previewAdapter;
    private RequestControlDialog requestDialog;
    /**
     * True when the sharer's mobile number in the shared state belongs to the own user; it chooses
     * Take Control and End over Request Control and Leave in the menu.
     */
    private boolean canTakeControl;
    /**
     * Mirrors sharedState.isOwn once updatePresenterState has run; decides whether a slide change
     * moves the presentation for everyone or only downloads the slide locally.
     */
    private boolean isPresenter;

    private TouchImageView slideImageView;
    private TextView nextSlideText;
    private ProgressBar nextSlideProgress;
    /**
     * Non-null only between onStart and onStop; serves as the flag that the static swipe listener
     * is registered for this start.
     */
    private TouchImageView swipeImageView;
    /**
     * Its mode is the 1-based slide number of the presentation, and its data holds the bytes of
     * the slide last received.
     */
    private ChatHelper.DocShareInfo sharedState;
    /**
     * Both delayed tasks post here, and onStop removes them so neither runs against a stopped
     * fragment.
     */
    private final Handler handler = new Handler();

    /**
     * Found in onStart; its requesters list drives the request badge and the request dialog.
     */
    private ChatHelper.CallInfo conference = null;
    private ChatHelper.ShareItem shareInfo = null;
    private int currentSlide = 0;

    public DocShareFragment() {
        super.contentType = ChatHelper.ScreenType.DocShare;
    }

    /**
     * Makes slide current and refreshes everything that shows it: scrolls the preview strip,
     * redraws the adapter so the current number turns black, sets the counter text and shows
     * counter and presenter label. For slide 2 of five entries the label is built from "3" and
     * "5".
     */
    private void showSlide(int slide) {
        currentSlide = slide;

        RecyclerView.LayoutManager layoutMan = slidePreviewList.getLayoutManager();
        if (layoutMan != null) {
            layoutMan.smoothScrollToPosition(slidePreviewList, null, currentSlide);
        }

        previewAdapter.notifyDataSetChanged();

        String labelText = "%s of %s";
        labelText = LanguageManager.formatString("", labelText, ""+(currentSlide +1), ""+shareInfo.entries.size());
        slideCounterView.setText(labelText);
        slideCounterView.setVisibility(View.VISIBLE);
        presenterView.setVisibility(View.VISIBLE);
        // Removing the pending task first restarts the one-second timer, so rapid slide changes
        // keep the labels up until a second after the last one.
        handler.removeCallbacks(hideCounterTask);
        handler.postDelayed(hideCounterTask, 1000);
        updateTitle();
    }

    /**
     * Creates the adapter once; only with a non-empty entry list are the slides copied in and a
     * horizontal layout manager installed, otherwise showSlide finds no layout manager and skips
     * the scroll.
     */
    private void setupPreview() {
        if (previewAdapter == null) {
            previewAdapter = new SlideAdapter();
            slidePreviewList.setAdapter(previewAdapter);
        }

        if (shareInfo.entries != null && shareInfo.entries.size() > 0) {
            previewAdapter.setSlides(shareInfo.entries);

            LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.getInstance(), LinearLayoutManager.HORIZONTAL, false);
            slidePreviewList.setLayoutManager(layoutManager);
            slidePreviewList.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
            slidePreviewList.setAdapter(previewAdapter);
        }
    }

    /**
     * Any object other than a ShareItem is ignored and the previous share stays in place.
     */
    public void setShareInfo(Object info) {
        if (info instanceof ChatHelper.ShareItem) {
            this.shareInfo = (ChatHelper.ShareItem) info;
            refreshSharedState();

            canTakeControl = MainActivity.isOwnUser(this.sharedState.mobileNo);
        }
    }

    private static void setActiveFragment(DocShareFragment fragment) {
        activeFragment = fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.doc_share_fragment, container, false);
        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout rootLayout = view.findViewById(R.id.dsfRlRoot);
        RelativeLayout mediaHolder = view.findViewById(R.id.dsfRlMediaHolder);
        presenterView = view.findViewById(R.id.dsfTvPresenter);
        slideCounterView = view.findViewById(R.id.dsfTvSlide);
        requestCountView = view.findViewById(R.id.dsfTvRequestCount);
        requestCountView.setVisibility(View.GONE);
        requestCountView.setBackground(ImageUtils.createCircleDrawable(
            ImageUtils.brightenColor(MainActivity.getSecondaryColor(), 0.25), 20));
        requestCountView.setTextColor(ThemeManager.isWhite() ? Color.BLACK : MainActivity.getSecondaryColor());

        slidePreviewList = view.findViewById(R.id.dsfRvSlidesPreview);
        slidePreviewList.setOnClickListener(this);
        requestCountView.setOnClickListener(this);
        // Needs slidePreviewList bound above before the adapter is attached.
        setupPreview();

        View mediaView = null;
        // Only the DocShare kind inflates the slide layout and binds slideImageView, nextSlideText
        // and nextSlideProgress, which the event and slide methods below use.
        if (shareInfo.kind == ChatHelper.MediaType.DocShare) {
            mediaView = vi.inflate(R.layout.doc_share_image_adapter, null);
            bindViews(mediaView);
            initSlideMode();
            MainActivity.getInstance().setActionBarVisible(false);
        }

        rootLayout.setBackgroundColor(ThemeManager.isWhite() ? Color.WHITE : MainActivity.getThemeColorAccent());
        mediaHolder.addView(mediaView);
        mediaHolder.setBackgroundColor(ThemeManager.isWhite() ? Color.WHITE : MainActivity.getThemeColorPrimary());
        return view;
    }

    /**
     * Dispatches session events: "onstart" and "comeback" come from onStart, progress events move
     * the download bar, "slide" shows a newly received slide, and the remaining ids reload shared
     * state, then handle moves and control changes and end in updateTitle unless their branch
     * returns.
     */
    public void onShareEvent(String eventId) {

        // "onstart" must match exactly, while "comeback" and "progress" match anywhere in the id.
        if (eventId.equals("onstart")) {
            loadCurrentSlide();
            return;
        }

        if (eventId.contains("comeback")) {
            // If the presentation moved while the fragment was stopped, the counter and an empty
            // progress bar for the new slide appear and its download starts; the slide is loaded
            // now only when the download call returns OK.
            if (currentSlide != sharedState.mode - 1) {
                currentSlide = sharedState.mode - 1;
                showSlideCounter();

                MOCA_STATUS_CODE code = Moca.instance().downloadFile(shareInfo.id, currentSlide + 1);
                if (code == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    loadCurrentSlide();
                }
            } else {
                loadCurrentSlide();
            }
            return;
        }

        if (eventId.contains("progress")) {
            // format: progress::<downloaded>::<total>
            String[] parts = eventId.split("::");
            // A part that does not parse falls back to 1; "progress::300::1200" sets max 1200 and
            // progress 300, a quarter of the bar.
            long progress = StringUtils.toLong(parts[1], 1);
            long total = StringUtils.toLong(parts[2], 1);
            nextSlideProgress.setMax((int)total);
            nextSlideProgress.setProgress((int)progress);
        } else if (eventId.equals("slide")) {
            refreshSharedState(); //reload shared item
            ChatHelper.MediaItem slideObj = shareInfo.entries.get(currentSlide);
            // Each slide path is derived from the first slide's file name: for currentSlide 2,
            // ".../slide1.png" becomes ".../slide3.png". The entry keeps the new path, so
            // endPresentation later deletes that file.
            String newPath = slideObj.path.replace("slide1.png", "slide"+(currentSlide+1)+".png");
            slideObj.path = newPath;
            // The received bytes are tried first; the file path is only the fallback.
            showSlideImage(slideObj.path, sharedState.data);
            return;
        }

        refreshSharedState(); // reload shared item.

        switch (eventId) {
            // A viewer adopts the new slide, starts its download and shows the counter, then
            // reaches updateTitle; the presenter only records currentSlide and returns.
            case "movetoslide":
                currentSlide = sharedState.mode - 1;
                if (!isPresenter) {
                    Moca.instance().downloadFile(shareInfo.id, currentSlide + 1);
                    previewAdapter.notifyDataSetChanged();
                    showSlideCounter();
                    break;
                }
                return;

            case "presenternotify":
            case "revokecontrol":
                // Returns when the presenter role changed, because updatePresenterState has
                // already refreshed the title; otherwise updateTitle runs below.
                if (updatePresenterState()) {
                    return;
                }
                break;

            case "rejectcontrol":
            case "grantcontrol":
                // The badge shows the number of pending requesters and is hidden at zero.
                if (conference.requesters.size() == 0) {
                    requestCountView.setVisibility(View.GONE);
                } else {
                    requestCountView.setVisibility(View.VISIBLE);
                    requestCountView.setText("" + conference.requesters.size());
                }
                showRequestDialog(true); // refresh the dialog only if it is already open
                if (updatePresenterState()) {
                    return;
                }
                break;
            default:
                // Unknown ids return without a title refresh, although shared state was already
                // reloaded above.
                return;
        }

        updateTitle();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (shareInfo == null) {
            return;
        }

        if (!isPresenter) { // user can only see one option
            if (canTakeControl) {
                String title = "Take Control";
                LanguageManager.getLocalized("D324", title);
                menu.findItem(R.id.action_share).setVisible(true).setTitle(title);
            } else if (!TextUtils.isEmpty(sharedState.getSharerId())) {
                String title = "Request Control";
                LanguageManager.getLocalized("D325", title);
                menu.findItem(R.id.action_forward).setVisible(true).setTitle(title);
            }
        }

        if (canTakeControl) {
            String title = "End";
            LanguageManager.getLocalized("D289", title);
            menu.findItem(R.id.action_call_hold).setVisible(true).setTitle(title);
        } else {
            String title = "Leave";
            LanguageManager.getLocalized("D326", title);
            menu.findItem(R.id.action_call_pause).setVisible(true).setTitle(title);
        }

        if (conference != null) {
            String title = "Sessions";
            LanguageManager.getLocalized("", title);
            menu.findItem(R.id.action_conf_add_party).setVisible(true).setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Revokes the current sharer's control and announces the own login id as presenter to
            // all; isPresenter itself changes only when a later event shows sharedState.isOwn
            // changed.
            case R.id.action_share: // take control
                ToastHelper.showToastWithDuration(item.getTitle().toString(), -1);
                Moca.instance().requestRevokeControl(shareInfo.id, sharedState.getSharerId());
                Moca.instance().notifyPresenterToAll(shareInfo.id, MainActivity.accountInfo.getLoginId());
                return true;
            case R.id.action_forward: // request control

                // Asks the current sharer to grant control to this user.
                Moca.instance().requestGrantControl(shareInfo.id, sharedState.getSharerId());
                return true;
            case R.id.action_conf_add_party:
                // Opens the conference menu for this share, passing its id under a "docshare::"
                // prefix.
                CallHelper.showConferenceMenu(true, "docshare::" + shareInfo.id, conference);
                return true;

            case R.id.action_call_pause:
                // Leaving keeps the message for a share inside a call and deletes it for any
                // other.
                endPresentation(false);
                if (shareInfo.inCall == false) {
                    Moca.instance().deleteMessageByImId(shareInfo.id);
                }
                return true;

            case R.id.action_call_hold:
                // Ending removes the message for everyone; the local cleanup in endPresentation
                // has already run even when the deletion fails and the toast appears.
                endPresentation(true);
                if (Moca.instance().deleteMessageByImId(shareInfo.id) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    String message = "Unable to process. Try again later";
                    LanguageManager.getLocalized("W107", message);
                    ToastHelper.showToastWithDuration(message, -1);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds display names for all requesters and creates the dialog once. An open dialog is
     * dismissed and reshown with the fresh list, so updateMode true refreshes an open dialog but
     * never opens a closed one, while false always opens it; with no requesters an open dialog is
     * just dismissed.
     */
    private void showRequestDialog(boolean updateMode) {
        int count = conference.requesters.size();
        if (count != 0) { // there is request
            List<String> requestListNames = new ArrayList<>();
            for (int i = 0; i < conference.requesters.size(); i++) {
                String name = CallHelper.getDisplayName(conference.requesters.get(i));
                requestListNames.add(name);
            }

            if (requestDialog == null) {
                requestDialog = new RequestControlDialog(MainActivity.getInstance());
                requestDialog.buildContentView();
            }
            if (requestDialog.isShowing()) {
                requestDialog.dismiss();
                updateMode = false;
            }
            requestDialog.showRequests(requestListNames, conference, shareInfo.id, true);

            if (!updateMode) {
                requestDialog.show();
            }

        } else {
            if (requestDialog != null && requestDialog.isShowing()) {
                requestDialog.dismiss();
            }
        }
    }

    /**
     * Called before sharedState is read after each event, so mode, isOwn and data reflect the
     * latest stored message, found by title, call id and share id.
     */
    private void refreshSharedState() {
        AppController controller = AppController.getInstance();
        sharedState = controller.findMessage(shareInfo.title,
            shareInfo.callId, shareInfo.id).docShare;
    }

    /**
     * Returns true only when the role changed; the assignment inside the condition updates
     * isPresenter, and losing the role hides the request badge.
     */
    private boolean updatePresenterState() {
        if (isPresenter != sharedState.isOwn) {
            presenterView.setVisibility(View.VISIBLE);
            if ((isPresenter = sharedState.isOwn) == false) {
                requestCountView.setVisibility(View.GONE);
            }
            updateTitle();
            return true;
        }
        return false;
    }

    /**
     * Uses "You" for the presenter, otherwise the sharer's display name, falling back to the own
     * account name when that is empty, and pushes name and a "3 of 5" style counter to the
     * activity title.
     */
    private void updateTitle() {
        String presenterID;
        if (isPresenter) {
            presenterID = "You";
            LanguageManager.getLocalized("V394", presenterID);
        } else {
            presenterID = CallHelper.getDisplayName(sharedState.getSharerId());
            if (TextUtils.isEmpty(presenterID)) {
                presenterID = MainActivity.accountInfo.displayName;
            }
        }

        presenterView.setText(presenterID);
        String counterTxt = (currentSlide +1) +" of " + shareInfo.entries.size();
        MainActivity.getInstance().applyTitleAndHide(true, presenterID, counterTxt);
    }

    /**
     * shareEnd true ends the presentation for all, false only leaves it. Afterwards the downloaded
     * slides are deleted, the share is removed from a call that lists the "ds" feature, and the
     * screen is left when the call hides shares or the share is outside a call.
     */
    private void endPresentation(boolean shareEnd) {
        if (shareEnd) {
            Moca.instance().presentationEnd(shareInfo.id);
        } else {
            Moca.instance().presentationLeave(shareInfo.id);
        }

        // delete downloaded slides
        if (shareInfo.entries != null && shareInfo.entries.size() != 0) {
            String imagePath = "";
            for (ChatHelper.MediaItem item : shareInfo.entries) {
                FileUtils2.deleteFile(item.path);
                // The first non-empty path is kept to find the slide directory.
                if (TextUtils.isEmpty(imagePath)) {
                    imagePath = item.path;
                }
            }
            // For ".../share/slide1.png" this yields ".../share", whose contents are then deleted.
            String path = imagePath.replace("/slide1.png", "");
            FileUtils2.deleteDirectoryContents(path);
        }

        AppController controller = AppController.getInstance();
        ChatHelper.CallInfo callState = controller.findCall(shareInfo.callId,
            shareInfo.callId);
        if (callState != null && callState.features.contains("ds")) {
            callState.removeShareItem(shareInfo.id);
            if (callState.isShareHidden) {
                MainActivity.getInstance().onBackPressed();
            }
        }

        if (shareInfo.inCall == false) {
            MainActivity.getInstance().onBackPressed();
        }
    }

    public static DocShareFragment getActiveFragment() {
        return activeFragment;
    }

    /**
     * Hides the slide counter and presenter label one second after showSlide shows them.
     */
    private final Runnable hideCounterTask = new Runnable() {
        @Override
        public void run() {
            slideCounterView.setVisibility(View.GONE);
            presenterView.setVisibility(View.GONE);
        }
    };

    /**
     * For the presenter, a slide the presentation is not already on is sent to everyone; swiping
     * from index 3 calls moveToSlide with 5 and, on OK, records mode 5 locally. On failure a toast
     * appears and currentSlide keeps the new index while mode keeps the old one. A viewer only
     * downloads the slide and browses locally.
     */
    private final Runnable advanceSlideTask = new Runnable() {
        @Override
        public void run() {
            if (isPresenter) {
                if (sharedState.mode != currentSlide + 1) {
                    MOCA_STATUS_CODE code = Moca.instance().moveToSlide(shareInfo.id, (currentSlide + 1));
                    if (code == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        sharedState.mode = (currentSlide + 1);
                        showSlide(currentSlide);
                    } else {
                        String message = "Unable to process. Try again later";
                        LanguageManager.getLocalized("W107", message);
                        ToastHelper.showToastWithDuration(message, -1);
                    }
                }
            } else {
                Moca.instance().downloadFile(shareInfo.id, currentSlide + 1);
                showSlide(currentSlide);
                previewAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Shows the 1-based number and an empty progress bar as a placeholder while the slide
     * downloads; showSlideImage hides both again.
     */
    private void showSlideCounter() {
        nextSlideText.setText(""+(currentSlide +1));
        nextSlideText.setVisibility(View.VISIBLE);
        nextSlideProgress.setVisibility(View.VISIBLE);
        nextSlideProgress.setProgress(0);
    }

    /**
     * Shows the entry at mode - 1, sets currentSlide to it, refreshes the request badge and the
     * presenter role. Any exception, such as index -1 from a mode of 0, skips the remaining steps
     * and shows a toast.
     */
    private void loadCurrentSlide() {
        try {
            ChatHelper.MediaItem slideObj = shareInfo.entries.get(sharedState.mode - 1);
            showSlideImage(slideObj.path, sharedState.data);

            showSlide(currentSlide = sharedState.mode - 1);

            if (conference.requesters.size() == 0) {
                requestCountView.setVisibility(View.GONE);
            } else {
                requestCountView.setVisibility(View.VISIBLE);
                requestCountView.setText("" + conference.requesters.size());
            }
            updatePresenterState();

        } catch (Exception ex) {
            String message = "Failed to load the slide";
            LanguageManager.getLocalized("", message);
            ToastHelper.showToastWithDuration(message, -1);
        }
    }

    /**
     * Each call cancels the pending task, so a burst of swipes or taps leads to one move, to the
     * last slide chosen, one second after the last.
     */
    private void scheduleAdvance() {
        handler.removeCallbacks(advanceSlideTask);
        handler.postDelayed(advanceSlideTask, 1000);
    }

    private void bindViews(View mediaView) {
        slideImageView = mediaView.findViewById(R.id.dsiaIvSlide);
        nextSlideText = mediaView.findViewById(R.id.dsiaTvNextSlide);
        nextSlideProgress = mediaView.findViewById(R.id.dsiaPbNextSlide);

        nextSlideText.setTextColor(ThemeManager.isWhite() ? Color.BLACK : Color.LTGRAY);
    }

    /**
     * Tries the byte buffer, then the readable file with 512 and 512 passed to the sampled decode,
     * then falls back to the app icon; a decode exception is swallowed and leaves the previous
     * image on screen.
     */
    private void showSlideImage(String path, byte[] imageBuff) {
        nextSlideText.setVisibility(View.GONE);
        nextSlideProgress.setVisibility(View.GONE);
        slideImageView.setVisibility(View.VISIBLE);

        try {
            Bitmap slideBitmap = null;
            if (imageBuff != null) {
                slideBitmap = BitmapFactory.decodeByteArray(imageBuff, 0, imageBuff.length);
                if (slideBitmap != null) {
                    slideImageView.setImageBitmap(slideBitmap);
                }
            }
            if (slideBitmap == null && FileUtils2.isReadableFile(path)) {
                slideBitmap = ImageUtils.decodeSampledFile(path, 512, 512);
                if (slideBitmap != null) {
                    slideImageView.setImageBitmap(slideBitmap);
                }
            }

            if (slideBitmap == null) {
                slideImageView.setImageResource(R.drawable.app_icon);
            }

        } catch (Exception ex) {}
    }

    private void initSlideMode() {
        // Starts at the share's start index with the preview strip hidden; toggleSlidePreview
        // shows the strip again.
        currentSlide = shareInfo.startIndex;
        slidePreviewList.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        setActiveFragment(this);
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        if (activeFragment == this) {
            setActiveFragment(null);
        }
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The swipe listener is registered statically on each start and cleared on stop.
        if (swipeImageView == null) {
            swipeImageView = new TouchImageView(getActivity());
            TouchImageView.setOnSwipeListener(this);
        }

        // The conference is looked up once, before the slide loads (which shows its requests). A
        // share inside a call is found by call id, any other by call name.
        if (conference == null) {
            conference = (shareInfo.inCall) ?
                AppController.getInstance().findCall(shareInfo.callId, shareInfo.callId) :
                AppController.getInstance().findCallByName(shareInfo.title);
        }

        // The first start joins the presentation and loads its slide; later starts catch up
        // through the "comeback" path.
        if (!sharedState.presentationJoined) {
            sharedState.joinPresentation();
            onShareEvent("onstart");
        } else {
            onShareEvent("comeback");
        }
    }

    @Override
    public void onStop() {
        // Pending tasks are cancelled so none touches the views after stop; the static swipe
        // listener and the open dialog are cleared, and the conference and options menus are
        // closed.
        handler.removeCallbacks(hideCounterTask);
        handler.removeCallbacks(advanceSlideTask);
        TouchImageView.setOnSwipeListener(null);
        swipeImageView = null;

        if (requestDialog != null && requestDialog.isShowing()) {
            requestDialog.dismiss();
        }

        CallHelper.showConferenceMenu(false, "", null);
        MainActivity.getInstance().closeOptionsMenu();

        super.onStop();
    }

    @Override
    public void onSwipe(String position) {
        int slideNum;
        if (position.equalsIgnoreCase("toleft")) {
            if (currentSlide >= shareInfo.entries.size() - 1) {
                return;
            }
            slideNum = currentSlide + 1;

        } else if (position.equalsIgnoreCase("toright")) {
            if (currentSlide <= 0) {
                return;
            }
            slideNum = currentSlide - 1;
        } else {
            return;
        }

        currentSlide = slideNum;
        scheduleAdvance();
        showSlideCounter();
    }

    @Override
    public void onClick(View view) {

        // Only the request badge reacts; the preview list also routes its clicks here, but they do
        // nothing.
        if (view.getId() == R.id.dsfTvRequestCount) {
            showRequestDialog(false);
        }

    }

    /**
     * Keeps its own list in a private ShareItem that shadows the outer field; setSlides replaces
     * that list, and null gives an empty one. The list holds the same MediaItem objects, so path
     * changes made in onShareEvent are seen here.
     */
    private class SlideAdapter extends RecyclerView.Adapter<SlideAdapter.SlideViewHolder> {
        private final ChatHelper.ShareItem shareInfo;

        SlideAdapter() {
            shareInfo = new ChatHelper.ShareItem();
        }

        void setSlides(List<ChatHelper.MediaItem> slides) {
            shareInfo.entries = new ArrayList<>();
            if (slides != null) {
                shareInfo.entries.addAll(slides);
            }
        }

        @Override
        public int getItemCount() {
            return shareInfo.entries.size();
        }

        @Override
        public void onBindViewHolder(SlideViewHolder holder, final int position) {

            holder.slideNumberView.setText("" + (position + 1));
            // The current slide is black and all others light grey, so the adapter must be redrawn
            // whenever currentSlide changes.
            holder.slideNumberView.setTextColor(currentSlide == position ? Color.BLACK : Color.LTGRAY);
            holder.slideNumberView.setOnClickListener(view -> onSlideClicked(position, view));
        }

        @Override
        public SlideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.docs_slides_adapter, parent, false);
            return new SlideViewHolder(view);
        }

        /**
         * Follows the swipe flow, counter now and move after one second, but also shows the
         * slide's local file at once when it is readable and shows the slide labels.
         */
        private void onSlideClicked(int position, View view) {
            currentSlide = position;
            showSlideCounter();
            scheduleAdvance();

            if (FileUtils2.isReadableFile(shareInfo.entries.get(position).path)) {
                DocShareFragment.this.showSlideImage(shareInfo.entries.get(position).path, null);
            }
            showSlide(currentSlide);

            notifyDataSetChanged();
        }

        class SlideViewHolder extends RecyclerView.ViewHolder {
            private final TextView slideNumberView;

            SlideViewHolder(View view) {
                super(view);

                slideNumberView = view.findViewById(R.id.dsaTvSlideCount);
            }
        }
    }

    /**
     * Switches between full-screen slides (strip and action bar hidden, labels shown) and strip
     * mode (action bar and strip shown, strip pinned to the bottom of its parent, labels hidden).
     */
    public void toggleSlidePreview() {
        if (slidePreviewList.getVisibility() == View.VISIBLE) {
            slidePreviewList.setVisibility(View.GONE);

            MainActivity.getInstance().setActionBarVisible(false);
            slideCounterView.setVisibility(View.VISIBLE);
            presenterView.setVisibility(View.VISIBLE);

        } else {
            MainActivity.getInstance().setActionBarVisible(true);
            slideCounterView.setVisibility(View.GONE);
            presenterView.setVisibility(View.GONE);

            slidePreviewList.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) slidePreviewList.getLayoutParams();
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            slidePreviewList.setLayoutParams(rlParams);
        }
    }

    public boolean isImageZoomed() {
        // Other kinds never bind the slide view, so they report false without touching it.
        return (shareInfo.kind == ChatHelper.MediaType.DocShare) ? slideImageView.isZoomed() : false;
    }

    /**
     * An empty id asks whether the attached fragment is currently active, any other id whether it
     * shows that share; false when no fragment is attached.
     */
    public static boolean isActiveFor(String id) {
        if (activeFragment != null) {
            if (TextUtils.isEmpty(id)) {
                return activeFragment.isCurrentlyActive();
            } else {
                return id.equals(activeFragment.shareInfo.id);
            }
        }
        return false;
    }
}
