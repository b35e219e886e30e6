package com.pelvino.triton.mystatus;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvino.triton.BaseFragment;
import com.pelvino.triton.CallHelper;
import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.GifImageView;
import com.pelvino.tritonsdk.MocaSettings;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Plays statuses one after another, each for a few seconds (a video until it ends). It takes the
 * list of chains the status list hands it, or a map naming the owner ("username", else my own
 * statuses) and the status to start at ("statusId"); with "isFromViewer" the list of who viewed
 * that status shows in its place. A tap skips to the next status; after the last one the screen
 * closes. MyStatusHelper pauses and resumes the countdown through onCommand while its menu is open.
 */
public class MyStatusPlayer extends BaseFragment implements StatusCallback, View.OnClickListener {

    private static final long SHOW_MILLIS = 5000;
    private static MyStatusPlayer instance = null;

    /** Set when the shown chains changed elsewhere; reloadMessages picks the change up. */
    public boolean pendingRefresh = false;

    private final List<String> owners = new ArrayList<>();
    private String startStatusId;
    private HashMap<?, ?> viewerArgs;
    private int ownerIndex = 0;
    private int itemIndex = 0;

    private ProgressBar timerBar;
    private TextView nameText, timeText, statusText;
    private ImageView statusImage;
    private GifImageView gifImage;
    private SurfaceView videoSurface;
    private MyStatusVideoPlayer videoPlayer;
    private CountDownTimer timer;
    private long remainingMillis;

    public MyStatusPlayer() {
        contentType = ChatHelper.ScreenType.MyStatusPlayer;
    }

    public static MyStatusPlayer getActiveChat() {
        return instance;
    }

    /** True while the player is in front showing owner's statuses. */
    public static boolean isActiveChat(String owner) {
        MyStatusPlayer player = instance;
        return player != null && player.isCurrentlyActive() && owner != null && owner.equals(player.currentOwner());
    }

    public void readArguments(Object input) {
        owners.clear();
        if (input instanceof List) {
            for (Object o : (List<?>) input) {
                if (o instanceof ChatHelper.ReplyChain) {
                    owners.add(((ChatHelper.ReplyChain) o).mobileNo);
                }
            }
        } else if (input instanceof HashMap) {
            HashMap<?, ?> map = (HashMap<?, ?>) input;
            String owner = (String) map.get("username");
            if (TextUtils.isEmpty(owner) || "true".equals(map.get("isFromMyStatus"))) {
                owner = MainActivity.accountInfo.getLoginId();
            }
            owners.add(owner);
            startStatusId = (String) map.get("statusId");
            viewerArgs = "true".equals(map.get("isFromViewer")) ? map : null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mystatus_player, container, false);
        timerBar = v.findViewById(R.id.msplPbTimer);
        nameText = v.findViewById(R.id.msplTvName);
        timeText = v.findViewById(R.id.msplTvTime);
        statusText = v.findViewById(R.id.msplTvStatusText);
        statusImage = v.findViewById(R.id.msplIvStatusImage);
        gifImage = v.findViewById(R.id.msplGifStatusImage);
        videoSurface = v.findViewById(R.id.msplSvStatusVideo);
        videoPlayer = new MyStatusVideoPlayer(videoSurface);
        videoPlayer.setListener(completion -> showNext());
        v.findViewById(R.id.msplRlRoot).setOnClickListener(this);
        statusText.setOnClickListener(this);
        MainActivity.getInstance().setActionBarVisible(false);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (viewerArgs != null) {
            // My updates' view count was tapped: the list of who viewed the status shows instead.
            MainActivity.getInstance().removeScreenCallback(contentType);
            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.MyStatusViewer, viewerArgs);
            return;
        }
        instance = this;
        MyStatusHelper.setStatusCallback(this);
        if (startStatusId != null) {
            List<ChatHelper.MyStatusItem> items = currentItems();
            for (int i = 0; i < items.size(); i++) {
                if (startStatusId.equals(items.get(i).id)) {
                    itemIndex = i;
                }
            }
            startStatusId = null;
        }
        showCurrent();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimer();
        videoPlayer.pause();
        MyStatusHelper.setStatusCallback(null);
        if (instance == this) {
            instance = null;
        }
        MainActivity.getInstance().setActionBarVisible(true);
    }

    @Override
    public void onDestroyView() {
        videoPlayer.release();
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        showNext();
    }

    @Override
    public void onCommand(String command) {
        if ("CDT Pause".equals(command)) {
            stopTimer();
            videoPlayer.pause();
        } else if ("CDT Resume".equals(command)) {
            if (videoSurface.getVisibility() == View.VISIBLE) {
                videoPlayer.resume();
            } else {
                startTimer(remainingMillis);
            }
        }
    }

    /** statusId was removed from the chain being shown: the chain is read again. */
    public void markRead(String statusId) {
        reloadMessages();
    }

    /** Reads the shown chains again from MyStatusHelper and shows what is now at the position. */
    public void reloadMessages() {
        pendingRefresh = false;
        if (isCurrentlyActive()) {
            showCurrent();
        }
    }

    private String currentOwner() {
        return ownerIndex < owners.size() ? owners.get(ownerIndex) : null;
    }

    private List<ChatHelper.MyStatusItem> currentItems() {
        ChatHelper.ReplyChain chain = MyStatusHelper.findGroup(currentOwner());
        return chain != null ? chain.items : new ArrayList<>();
    }

    private void showNext() {
        itemIndex++;
        showCurrent();
    }

    // Skips owners whose statuses are used up; with none left the player closes.
    private void showCurrent() {
        stopTimer();
        videoPlayer.reset();
        while (ownerIndex < owners.size() && itemIndex >= currentItems().size()) {
            ownerIndex++;
            itemIndex = 0;
        }
        if (ownerIndex >= owners.size()) {
            MainActivity.getInstance().onBackPressed();
            return;
        }
        ChatHelper.MyStatusItem item = currentItems().get(itemIndex);
        String owner = currentOwner();
        nameText.setText(MainActivity.isOwnUser(owner) ? MainActivity.accountInfo.displayName : CallHelper.getDisplayName(owner));
        timeText.setText(MyStatusHelper.formatTimestamp(item.time));

        statusText.setVisibility(View.GONE);
        statusImage.setVisibility(View.GONE);
        gifImage.setVisibility(View.GONE);
        videoSurface.setVisibility(View.GONE);
        if (item.statusType == MocaSettings.MOCA_MYSTATUS_TYPE.Text) {
            MyStatusHelper.setStatusText(item.title, null, statusText, false);
            startTimer(SHOW_MILLIS);
        } else if (item.statusType == MocaSettings.MOCA_MYSTATUS_TYPE.Video) {
            videoPlayer.load(item.fullPath, true);
        } else {
            MyStatusHelper.loadMedia(owner, item.fullPath, statusImage, gifImage);
            startTimer(SHOW_MILLIS);
        }

        // Someone else's status counts as viewed once it is on screen.
        if (!item.isViewed && !MainActivity.isOwnUser(owner)) {
            item.isViewed = true;
            Moca.instance().updateViewCountForMyStatus(item.id);
        }
    }

    private void startTimer(long millis) {
        stopTimer();
        remainingMillis = millis;
        timer = new CountDownTimer(millis, 100) {
            @Override
            public void onTick(long left) {
                remainingMillis = left;
                timerBar.setProgress((int) (100 - left * 100 / SHOW_MILLIS));
            }

            @Override
            public void onFinish() {
                timer = null;
                showNext();
            }
        };
        timer.start();
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
