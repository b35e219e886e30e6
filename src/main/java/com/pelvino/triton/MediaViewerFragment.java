/*
 * Shows a chat's shared media full screen: images and document shares in a swipeable pager, and
 * audio or video in a VideoPlayer with an optional playlist, touch gestures and auto-hiding
 * controls. setMediaData must supply the ShareItem before the view is created, because
 * onCreateView calls setupMedia, which branches on its kind and fills mediaHolder. A static
 * instance, set in onAttach and cleared in onDetach, lets onMediaRemoved and isActive reach the
 * open viewer. The static wasPaused flag makes onStart rebuild the media after a pause. Menu
 * actions share, forward, copy the file to a picked folder, or hand it to other apps through
 * intents, while one Handler runs delayed playback, control hiding and volume-bar hiding until
 * onDestroy clears it.
 */
package com.pelvino.triton;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.GifImageView;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.TouchImageView;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.drawing.ScribblePad;
import com.pelvino.triton.drawing.ScribbleStore;
import com.pelvino.triton.filecache.FilePickerDialog;
import com.pelvino.triton.media.MediaItem;
import com.pelvino.triton.media.MediaListAdapter;
import com.pelvino.triton.media.VideoPlayer;
import com.pelvino.triton.mystatus.MyStatusHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MediaViewerFragment extends BaseFragment implements View.OnClickListener, VideoPlayer.PlayStateListener, FilePickerDialog.ResultCallback
{
  /**
   * True only while the current ACTION_MOVE counts as a vertical drag that stays within 10 px of
   * the touch-down X; only then does onVideoTouch call adjustVolume.
   */
  private boolean volumeDragging;
  /**
   * The touch-down coordinates are recorded on ACTION_DOWN in onVideoTouch, and each move compares
   * lastTouchX and lastTouchY against them.
   */
  private int touchDownY;
  private int lastTouchY;
  private int touchDownX;
  private int lastTouchX;
  private boolean controlsShown;
  private int screenHeight;
  private int screenWidth;
  /**
   * These count move events during a drag so that volume changes once per ticksPerStep events in
   * adjustVolume; they are never reset between drags.
   */
  private int volumeUpTicks;
  private int volumeDownTicks;
  private boolean swipingUp;
  /**
   * Index of the image page being shown. It stays -1 until setupImagePager copies
   * mediaInfo.startIndex into it.
   */
  private int currentPage = -1;

  /**
   * Millisecond timestamps of the last down and up on videoHolder, used to tell taps (under 200
   * ms) and quick repeat presses apart.
   */
  private long lastDownTime;
  private long lastUpTime;
  /**
   * STREAM_MUSIC levels read by initAudioManager. adjustVolume keeps currentVolume within
   * 0..maxVolume.
   */
  private int currentVolume;
  private int maxVolume;
  private AudioManager audioManager;
  private ViewPager viewPager;
  private RelativeLayout mediaHolder, scribbleHolder;
  private TextView titleView, infoTitle;
  private ImageView closeButton, favIcon;
  private RelativeLayout infoHolder;
  private LinearLayout videoHolder, controlHolder, playlistHolder;
  private LinearLayout titleHolder, mediaControlHolder;
  private RelativeLayout videoParentHolder;
  private ListView playlistView;
  private ImageView playButton, stopButton;
  private TextView playlistToggle;
  private MediaListAdapter playlistAdapter;
  /**
   * Parallel to playlistNames: index i in both lists describes the same file, and loadPlaylist
   * fills them together.
   */
  private final ArrayList<MediaItem> playlistItems = new ArrayList<>();
  private final ArrayList<String> playlistNames = new ArrayList<>();
  private static boolean wasPaused = false;

  /**
   * Every delayed task in this class goes through this handler, which is why onDestroy can cancel
   * them all with one call.
   */
  private final Handler handler = new Handler();
  /**
   * Null until setMediaData runs. setupMedia, getCurrentPath and handleBackPress dereference it
   * without a check, so it must be set before the view is created.
   */
  private ChatHelper.ShareItem mediaInfo = null;
  /**
   * Formats each playlist file's last-modified time for the MediaListAdapter rows.
   */
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd,yyyy HH:mm a");

  private Context context;
  private ScribblePad scribblePad;
  private String currentPath;
  private LayoutInflater inflater;
  private static MediaViewerFragment instance = null;

  /**
   * Formats the entry time on the image info line shown by showImageAt.
   */
  private static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd MMM, hh:mm aa");
  private VideoPlayer videoPlayer;

  /**
   * Hides the action bar and both sets of controls. It is posted by showControlsTemporarily and
   * removed again in onPause.
   */
  private final Runnable hideControlsRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      MainActivity.getInstance().setActionBarVisible(false);
      videoPlayer.setControlsVisibility(View.GONE);
      setControlsVisibility(View.GONE);
      controlsShown = false;
    }
  };

  /**
   * Hides only the volume bar. onVideoTouch schedules it 2 s after a down or up event.
   */
  private final Runnable hideButtonRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      videoPlayer.setVolumeVisibility(View.GONE);
    }
  };

  /**
   * Filter passed to the folder picker opened by startAudioPlayer.
   */
  private final FilePickerDialog.FileFilterType shareScope = FilePickerDialog.FileFilterType.All;
  /**
   * Dialog used by the Save as action. audioPath is captured when the dialog opens, so saveCopy
   * copies that file even if the page changes while the picker is showing.
   */
  private FilePickerDialog audioPlayer;
  private String audioPath = null;

  /**
   * View.VISIBLE, INVISIBLE and GONE are 0, 4 and 8, so the value 1 cannot collide with a real
   * visibility and is free to act as the toggle request.
   */
  private void setControlsVisibility(int visibility)
  {
    // 1 toggles the current visibility
    if(visibility == 1) {
      if(mediaControlHolder.getVisibility() == View.VISIBLE) {
        mediaControlHolder.setVisibility(View.GONE);
      } else {
        mediaControlHolder.setVisibility(View.VISIBLE);
      }
    } else {
      mediaControlHolder.setVisibility(visibility);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    final View view = inflater.inflate(R.layout.media_viewer_fragment, container, false);
    // setupMedia inflates its child layouts with this inflater, so it has to be assigned before
    // setupMedia runs below.
    this.inflater = (LayoutInflater) getActivity().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

    mediaHolder = view.findViewById(R.id.mvfRlMediaHolder);
    scribbleHolder = view.findViewById(R.id.mvfRlScribblePadHolder);

    // loadMediaInfo and setupVideoPlayer read context, so it is set before setupMedia.
    context = getActivity();
    // wasPaused is static and shared by every instance. It is cleared here because setupMedia
    // already runs below, which keeps the next call of onStart from building the media a second time.
    wasPaused = false;
    setupMedia();
    return view;
  }

  /**
   * Returns true only when it used up the back press by resetting a zoomed image. For every kind
   * other than Image, DocShare included, it stops any scribble replay, pauses playback and returns
   * false so the caller goes on closing the screen.
   */
  public boolean handleBackPress()
  {
    if (mediaInfo.kind == ChatHelper.MediaType.Image) {
      final TouchImageView current = getCurrentImageView();
      if (current != null && current.isZoomed()) {
        current.resetZoom();
        return true;
      }
    } else {
      if(scribblePad != null) {
        scribblePad.stopReplay();
      }
      pauseVideo();
    }
    return false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    String path;
    switch (item.getItemId()) {
      // This item works as Save as: it opens a folder picker, and onResult copies the file there.
      case R.id.action_edit:
        startAudioPlayer();
        break;
      case R.id.action_share:
        shareFile(getCurrentPath());
        break;
      case R.id.action_forward:
        path = getCurrentPath();
        if (!TextUtils.isEmpty(path)) {
          // While a video is playing, its position is stored with VideoPlayer.setPendingSeek
          // before the contacts picker opens. Any exception is ignored, so forwarding still goes
          // ahead.
          if (mediaInfo.kind == ChatHelper.MediaType.Video && videoPlayer.isPlaying()) {
            try {VideoPlayer.setPendingSeek(videoPlayer.getPosition());
            } catch (Exception ignored) {}
          }

          ChatHelper.MediaItem media = new ChatHelper.MediaItem();
          media.path = path;
          MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ContactsPicker, media);
        }
        break;
      case R.id.action_clear_callLogs:
        if (mediaInfo.entries == null || mediaInfo.entries.size() == 0)
          break;
        // currentPage must index a valid entry here. It is set by setupImagePager and showImageAt,
        // so this path assumes the image pager has been built.
        ChatHelper.MediaItem mediaEntry = mediaInfo.entries.get(currentPage);
        if (mediaEntry == null || mediaEntry.path == null)
          break;
        final File file =  new File(mediaEntry.path);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri data;
        // From API 24 on, the file is exposed as a content URI through the FileProvider authority
        // packageName + ".provider". Older versions pass a plain file URI, and the read-permission
        // flag lets the receiving viewer open it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          data = FileProvider.getUriForFile(MainActivity.getInstance(), MainActivity.getInstance().getPackageName() + ".provider", file);
        } else {
          data = Uri.fromFile(file);
        }
        intent.setDataAndType(data, "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
        break;
      case R.id.action_clear_history:
        final Uri uriPath = Uri.parse(FileUtils2.getRootPath());
        intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uriPath, "resource/folder");

        // Checking for a handler first keeps startActivity from throwing when no installed app
        // accepts the "resource/folder" type.
        if (intent.resolveActivityInfo(MainActivity.getInstance().getPackageManager(), 0) != null) {
          startActivity(intent);
        }
        break;
      default:
        // Every handled case falls through to return true, which marks the item as consumed.
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  public void onPause()
  {
    super.onPause();
    try {
      // Setting this flag makes onStart rebuild the media the next time it runs.
      wasPaused = true;
      // The player saves and pauses, and the pending hide of the controls is cancelled so it
      // cannot fire while the fragment is paused.
      if(videoPlayer != null) {videoPlayer.saveAndPause();}
      handler.removeCallbacks(hideControlsRunnable);
    } catch(Exception ignored) {}
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu)
  {
    // Without media data the menu keeps whatever visibility it was inflated with.
    if (mediaInfo == null)
      return;

    menu.findItem(R.id.action_share).setVisible(true);
    menu.findItem(R.id.action_forward).setVisible(true);

    // An Image share with no entries returns before Save as is shown. Every other kind shows it.
    switch (mediaInfo.kind) {
      case Image:
        if (mediaInfo.entries == null || mediaInfo.entries.size() == 0)
          return;
        break;
      default:
        break;
    }
    MenuItem saveAs = menu.findItem(R.id.action_edit).setVisible(true).setCheckable(false);
    LanguageManager.getLocalized("D300", "Save as");
    saveAs.setTitle("Save as");
  }

  /**
   * Data of any other type is ignored, so an earlier mediaInfo stays in place.
   */
  public void setMediaData(Object data)
  {
    if (data instanceof ChatHelper.ShareItem)
      mediaInfo = (ChatHelper.ShareItem) data;
  }

  @Override
  public void onStart()
  {
    super.onStart();
    if (wasPaused)
    {
      setupMedia();
      wasPaused = false;
    }
  }

  @Override
  public void onStop()
  {
    super.onStop();
    if(scribblePad != null) {
      scribblePad.stopReplay();
    }
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Pending posts would reach the released player.
    handler.removeCallbacksAndMessages(null);
    if(videoPlayer != null) {videoPlayer.release();}
  }

  /**
   * The MIME type is derived from the path. An empty result shows the error toast instead of
   * opening a chooser.
   */
  private void shareFile(String url)
  {
    try
    {
      final String mimeType = FileUtils2.getMimeType(url, true);
      if (TextUtils.isEmpty(mimeType))
      {
        LanguageManager.getLocalized("W107", "Unable to process. Try again later");
        ToastHelper.showToastWithDuration("Unable to process. Try again later", -1);
        return;
      }

      final Intent intent = new Intent(android.content.Intent.ACTION_SEND);

      intent.setType(mimeType);
      final File imageFileToShare = new File(url);
      // Sharing always goes through the FileProvider, whatever the API level. Any exception from
      // here on shows the error toast to the user.
      intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(MainActivity.getInstance(), MainActivity.getInstance().getPackageName() + ".provider", imageFileToShare));
      LanguageManager.getLocalized("", "Share file using");
      startActivity(Intent.createChooser(intent, "Share file using"));
    }
    catch (Exception ignored)
    {
      LanguageManager.getLocalized("W107", "Unable to process. Try again later");
      ToastHelper.showToastWithDuration("Unable to process. Try again later", -1);
    }
  }

  /**
   * Builds a new child view for the current kind and swaps it into mediaHolder. It runs from
   * onCreateView, from onStart after a pause and from onMediaRemoved, so each of those rebuilds
   * the page from mediaInfo again.
   */
  private void setupMedia()
  {
    View child = null;
    switch (mediaInfo.kind) {
      case Image:
      case DocShare:
        child = inflater.inflate(R.layout.image_view_dialog, null);
        bindImageViews(child);
        setupImagePager();
        addPageListener();
        MainActivity.getInstance().setActionBarVisible(false);
        break;
      case Audio:
      case Video:
        child = inflater.inflate(R.layout.videoplayer_popup, null);
        bindVideoViews(child);
        // A failed setup leaves no player to control, so the rest is skipped.
        if (!loadMediaInfo())
          break;
        bindListeners();
        String content = mediaInfo.kind == ChatHelper.MediaType.Audio ? "Audio" : "Video";
        MainActivity.getInstance().applyTitleAndHide(true, content, CallHelper.getDisplayName(mediaInfo.chatKey));

        showControlsTemporarily();
        // Playback starts 250 ms after setup through the handler rather than immediately.
        handler.postDelayed(this::playMediaDelayed, 250);
        videoPlayer.setVolumeVisibility(View.GONE);
        break;
      default:
        break;
    }
    // Clearing first makes a rebuild replace the old child instead of stacking a second one on
    // top.
    mediaHolder.removeAllViews();
    mediaHolder.addView(child);
    ((RelativeLayout.LayoutParams) mediaHolder.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
    mediaHolder.setBackgroundColor(MainActivity.getThemeColorPrimary());
  }

  /**
   * For images and document shares this returns the path of the entry at currentPage. For audio
   * and video it returns mediaInfo.path only when that file is readable, even when a playlist item
   * is playing. Otherwise it returns null.
   */
  private String getCurrentPath()
  {
    switch (mediaInfo.kind) {
      case DocShare:
      case Image:
        if (mediaInfo.entries == null || mediaInfo.entries.size() == 0)
          return null;
        ChatHelper.MediaItem mediaEntry = mediaInfo.entries.get(currentPage);
        if (mediaEntry != null)
          return mediaEntry.path;
        break;
      case Audio:
      case Video:
        if (FileUtils2.isReadableFile(mediaInfo.path))
          return mediaInfo.path;
        break;
    }
    return null;
  }

  public static MediaViewerFragment getInstance()
  {
    return instance;
  }

  private static void setInstance(MediaViewerFragment instance)
  {
    MediaViewerFragment.instance = instance;
  }

  /**
   * Drops a removed media entry from the open viewer. Closes the viewer when the
   * shown video or the last remaining entry is gone, otherwise rebuilds the view.
   */
  public static void onMediaRemoved(ChatHelper.MessageType type, String path, String messageId)
  {
    // For any type other than FtVideo, it searches entries from the end for one whose path and id
    // both match. Example with 3 entries: a match at index 2 is the last index, so it is removed
    // and the viewer closes even though 2 entries remain. A match at index 0 leaves 2 entries, and
    // setupMedia rebuilds the pager from startIndex.
    if (type != ChatHelper.MessageType.FtVideo) {
      if (instance == null)
        return;
      if (instance.mediaInfo == null)
        return;
      final List<ChatHelper.MediaItem> entries = instance.mediaInfo.entries;
      if (entries == null)
        return;
      int index = entries.size() - 1;
      boolean found = false;
      while (index >= 0) {
        ChatHelper.MediaItem entry = entries.get(index);
        if (entry.path.equals(path) && entry.id.equals(messageId)) {
          found = true;
          break;
        }
        index--;
      }
      if (!found)
        return;
      boolean wasLast = entries.size() - 1 == index;
      entries.remove(index);
      if (entries.size() != 0 && !wasLast) {
        instance.setupMedia();
        return;
      }
    } else {
      // For a removed video, the viewer closes only when its currentPath equals the removed path.
      if (instance == null)
        return;
      if (instance.currentPath == null || !instance.currentPath.equals(path))
        return;
    }
    MainActivity.getInstance().onBackPressed();
  }

  /**
   * Finds the page through the Integer tag that instantiateItem sets to the page position. It
   * returns null when there is no pager or the page has not been instantiated.
   */
  private TouchImageView getCurrentImageView()
  {
    int position;
    TouchImageView current = null;
    if (viewPager != null) {
      position = viewPager.getCurrentItem();
      final View view = viewPager.findViewWithTag(position);
      if (view != null)
        current = view.findViewById(R.id.ivciTouchImageView);
    }
    return current;
  }

  /**
   * The fields bound here are used by loadMediaInfo and bindListeners, so this must run before
   * them.
   */
  private void bindVideoViews(View view)
  {
    titleView = view.findViewById(R.id.vpRlTvTitle);
    titleHolder = view.findViewById(R.id.vpLlTitleHolder);

    videoParentHolder = view.findViewById(R.id.vpRlParentHolder);
    videoHolder = view.findViewById(R.id.vpLlVideoPlayerHolder);
    controlHolder = view.findViewById(R.id.vpLlControlHolder);
    playlistHolder = view.findViewById(R.id.vpLlPlaylistHolder);

    playButton = view.findViewById(R.id.vpRlIvPlay);
    stopButton = view.findViewById(R.id.vpRlIvStop);
    closeButton = view.findViewById(R.id.vpRlIvClose);
    playlistToggle = view.findViewById(R.id.vpLlTvPlayList);
    playlistView = view.findViewById(R.id.vpLlVideoPlaylist);

    mediaControlHolder = view.findViewById(R.id.vpLlMediaControlHolder);

    AppUtils.setAvatarBackground(playButton, true);
    AppUtils.setAvatarBackground(stopButton, true);
  }

  private void bindImageViews(View view)
  {
    viewPager = view.findViewById(R.id.ivdLlViewPager);
    infoTitle = view.findViewById(R.id.ivdRlTvTitle);
    favIcon = view.findViewById(R.id.ivdRlIvFav);
    infoHolder = view.findViewById(R.id.ivdRlInfoHolder);
  }

  /**
   * Wires the video page's controls and gestures. It runs only after loadMediaInfo succeeds.
   */
  private void bindListeners()
  {
    playButton.setOnClickListener(this);
    stopButton.setOnClickListener(this);
    closeButton.setOnClickListener(this);
    playlistToggle.setOnClickListener(this);

    playlistView.setOnItemClickListener((adapterView, view, i, l) -> onPlaylistItemClick(adapterView, view, i, l));

    // A press shorter than 200 ms on the parent shows the controls. Returning false lets the event
    // keep going to other handlers.
    videoParentHolder.setOnTouchListener(new View.OnTouchListener() {
      private long downTime = -1;

      @Override
      public boolean onTouch(View view, MotionEvent event) {
        switch(event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            downTime = System.currentTimeMillis();
            break;
          case MotionEvent.ACTION_UP:
            if(System.currentTimeMillis() - downTime < 200) {
              showControlsTemporarily();
            }
            break;
        }
        return false;
      }
    });

    videoHolder.setOnTouchListener((view, motionEvent) -> onVideoTouch(view, motionEvent));

    // While the finger is down, the parent is asked not to intercept, so dragging the playlist
    // scrolls the list rather than the surrounding layout. The event is passed to the list
    // directly and then consumed.
    playlistView.setOnTouchListener((view, event) -> {
      switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          view.getParent().requestDisallowInterceptTouchEvent(true);
          break;
        case MotionEvent.ACTION_UP:
          view.getParent().requestDisallowInterceptTouchEvent(false);
          break;
      }
      view.onTouchEvent(event);
      return true;
    });
  }

  /**
   * The cast assumes entries is an ArrayList. The pager opens at startIndex, and the info bar
   * stays hidden until toggleInfoHolder shows it.
   */
  private void setupImagePager()
  {
    currentPage = mediaInfo.startIndex;
    final MediaPagerAdapter adapter = new MediaPagerAdapter();
    adapter.setItems((ArrayList<ChatHelper.MediaItem>) mediaInfo.entries);
    viewPager.setAdapter(adapter);
    viewPager.setCurrentItem(currentPage);

    viewPager.setBackgroundColor(MainActivity.getThemeColorPrimary());
    infoHolder.setBackgroundColor(MainActivity.getSecondaryColor());

    showImageAt(currentPage);
    infoHolder.setVisibility(View.GONE);
  }

  /**
   * Each page selection updates the title, the info line and the star through showImageAt.
   */
  private void addPageListener()
  {
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
      {
      }

      @Override
      public void onPageScrollStateChanged(int state)
      {
      }

      @Override
      public void onPageSelected(int position)
      {
        showImageAt(position);
      }
    });
    favIcon.setVisibility(View.GONE);
  }

  /**
   * Positions at or beyond the list size are ignored. Example: position 2 with 5 entries gives the
   * title "3 of 5" and sets currentPage to 2.
   */
  private void showImageAt(int position)
  {
    if (mediaInfo.entries.size() <= position)
      return;
    currentPage = position;
    final ChatHelper.MediaItem entry = mediaInfo.entries.get(position);
    String title = (currentPage + 1) + " of " + mediaInfo.entries.size();
    MainActivity.getInstance().applyTitleAndHide(true, title, "");
    title = entry.sender + " | " + shortDateFormat.format(new Date(entry.time));
    infoTitle.setText(title);
    favIcon.setImageResource(entry.starred ? R.drawable.btn_star_big_on : R.drawable.btn_star_big_off);

    resetScribble(entry);
  }

  /**
   * Stops any scribble replay and hides the scribble holder whenever the page changes.
   */
  private void resetScribble(ChatHelper.MediaItem entry)
  {
    if (scribblePad != null) {
      scribblePad.stopReplay();
    }
    scribbleHolder.setVisibility(View.GONE);
  }

  /**
   * Any earlier picker is closed and dropped first. When there is no current path, no dialog
   * opens. The picker starts at the storage root in folder-selection mode for the chosen file.
   */
  private void startAudioPlayer()
  {
    if(audioPlayer != null) {
      if(audioPlayer.isShowing()) {
        audioPlayer.close();
      }
      audioPlayer = null;
    }
    audioPath = getCurrentPath();
    if(TextUtils.isEmpty(audioPath)) {
      return;
    }
    audioPlayer = new FilePickerDialog(getActivity());
    audioPlayer.open(shareScope, this);
    audioPlayer.setInitialPath(FileUtils2.getRootPath());
    audioPlayer.selectFolderMode(audioPath);
    audioPlayer.show();
  }

  /**
   * A false result means nothing was picked. Otherwise the copy is posted to the handler instead
   * of running inside the dialog callback.
   */
  @Override public void onResult(boolean result, String path, ArrayList<String> names)
  {
    if (!result) {return;}
    handler.post(() -> saveCopy(path));
  }

  /**
   * The destination keeps the source file name. Example: audioPath "/a/b/clip.mp4" and folder "/x"
   * give "/x/clip.mp4". The toast reports whether copyFile succeeded.
   */
  private void saveCopy(String folderPath) {
    String fileName = FileUtils2.getFileName(audioPath);
    boolean success = FileUtils2.copyFile(audioPath, folderPath + "/" + fileName);
    String toastMessage;
    String messageKey;
    if(success) {
      toastMessage = "Copied";
      messageKey = "W148";
    } else {
      toastMessage = "Unable to process. Try again later";
      messageKey = "W107";
    }
    LanguageManager.getLocalized(messageKey, toastMessage);
    ToastHelper.showToastWithDuration(toastMessage, -1);
  }

  /**
   * The video area takes the full screen width, and its height is the screen height minus the
   * controls height minus 5 px. Example: 1920 - 150 - 5 = 1765.
   */
  private void resizeVideo() {
    videoHolder.getLayoutParams().width = screenWidth;
    videoHolder.getLayoutParams().height = screenHeight - videoPlayer.getControlsHeight() - 5;
    videoHolder.requestLayout();
    titleHolder.setVisibility(View.GONE);
  }

  /**
   * The player is created once and reused across rebuilds. Each call attaches it to the current
   * holder and path. Audio mode skips the resize, and the volume comes from the values
   * initAudioManager read.
   */
  private void setupVideoPlayer(boolean isAudio)
  {
    if(videoPlayer == null) {
      videoPlayer = new VideoPlayer(this);
    }
    videoPlayer.attachTo(context, videoHolder, currentPath);
    if(!isAudio) {
      resizeVideo();
    }
    videoPlayer.setAudioMode(isAudio);
    videoPlayer.setVolume(maxVolume, currentVolume);
  }

  private void pauseVideo()
  {
    if (videoPlayer != null && videoPlayer.isPlaying())
      videoPlayer.pauseForSurfaceLoss();
  }

  /**
   * The player's own icon shows play whenever the state is not Play. Stop and Finish also hide the
   * stop button, which showStopButton shows again after playback starts.
   */
  @Override
  public void onPlayStateChanged(VideoPlayer.PlayState state)
  {
    if(videoPlayer != null) {
      videoPlayer.updatePlayIcon(state != VideoPlayer.PlayState.Play);
    }
    switch (state) {
      case Stop:
      case Finish:
        playButton.setImageResource(R.drawable.video_player_play);
        stopButton.setVisibility(View.GONE);
        break;
      case Play:
        playButton.setImageResource(R.drawable.video_player_pause);
        break;
      case Pause:
        playButton.setImageResource(R.drawable.video_player_play);
        break;
    }
  }

  @Override
  public void onClick(View view)
  {
    switch (view.getId()) {
      // The arrow points down while the playlist is hidden and up while it is shown.
      case R.id.vpLlTvPlayList:
        if(playlistView.getVisibility() == View.VISIBLE) {
          playlistView.setVisibility(View.GONE);
          playlistToggle.setCompoundDrawablesRelativeWithIntrinsicBounds(0,  0,  android.R.drawable.arrow_down_float,  0);
        } else {
          playlistToggle.setCompoundDrawablesRelativeWithIntrinsicBounds(0,  0,  android.R.drawable.arrow_up_float,  0);
          playlistView.setVisibility(View.VISIBLE);
        }
        break;
      case R.id.vpRlIvStop:
        try {
          videoPlayer.stopPlayback();
        } catch(Exception ignored) {}
        break;
      case R.id.vpRlIvPlay:
        playMedia();
        break;
    }
  }

  /**
   * Only video reacts. The display metrics are read again because rotation swaps width and height,
   * and the aspect fit and resume run 100 ms later.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    if(mediaInfo.kind == ChatHelper.MediaType.Video) {
      if(videoPlayer != null) {
        videoPlayer.onConfigChanged(newConfig);
      }
      showControlsTemporarily();
      final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      screenWidth = metrics.widthPixels;
      screenHeight = metrics.heightPixels;
      resizeVideo();
      handler.postDelayed(this::refreshVideoLayout, 100);
    }
  }

  private void refreshVideoLayout() {
    videoPlayer.applyAspectFit();
    videoPlayer.resume();
  }

  /**
   * index must be below playlistNames.size().
   */
  private void setTitleAt(int index)
  {
    titleView.setText(playlistNames.get(index));
  }

  /**
   * A share without entries plays mediaInfo.path directly. A share with entries builds a playlist
   * and starts from its first item, whatever startIndex is. Returns false after showing the error
   * toast on any exception, so setupMedia skips the listeners and autoplay.
   */
  private boolean loadMediaInfo()
  {
    try {
      // The screen size and stream volumes must be read before setupVideoPlayer, because
      // resizeVideo and setVolume use them. Any exception shows the error and returns false.
      final ArrayList<ChatHelper.MediaItem> mediaList = (ArrayList<ChatHelper.MediaItem>) mediaInfo.entries;
      if (mediaList == null || mediaList.isEmpty()) {
        currentPath = mediaInfo.path;
        titleView.setText(CallHelper.getDisplayName(mediaInfo.chatKey));
      } else {
        final ArrayList<String> list = new ArrayList<>();
        for(int i = 0; i < mediaList.size(); i += 1) {
          list.add(mediaList.get(i).path);
        }
        loadPlaylist(list);
        currentPath = playlistItems.get(0).getName();
      }
      playlistHolder.setVisibility(View.GONE);
      initAudioManager();
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      screenWidth = metrics.widthPixels;
      screenHeight = metrics.heightPixels;

      setupVideoPlayer(mediaInfo.kind == ChatHelper.MediaType.Audio);

      titleHolder.setBackgroundColor(MainActivity.getAccentColor());
      controlHolder.setBackgroundColor(MainActivity.getHighlightColor());

      videoHolder.setBackgroundColor(AppUtils.getThemeColor(R.color.file_picker_list_item_color));
      titleHolder.setVisibility(View.GONE);

    } catch (Exception ignored) {
      LanguageManager.getLocalized("W107", "Unable to process. Try again later");
      ToastHelper.showToastWithDuration("Unable to process. Try again later", -1);
      return false;
    }
    return true;
  }

  /**
   * Posts showStopButton to run 120 ms later.
   */
  private void scheduleStopButtonHide() {
    handler.postDelayed(() -> showStopButton(), 120);
  }

  /**
   * The button appears only if the player is playing at that moment.
   */
  private void showStopButton() {
    if(videoPlayer.isPlaying()) {
      stopButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * For each path, the full file name goes to playlistNames, the text after the last dot becomes
   * the extension and the part before it the base name. Example: "clip.final.mp4" gives extension
   * "mp4" and base "clip.final". The adapter is created once and then only gets new items.
   */
  private void loadPlaylist(ArrayList<String> pathList)
  {
    playlistItems.clear();
    playlistNames.clear();
    for(String item : pathList)
    {
      File file = new File(item);
      String path = file.getName();
      playlistNames.add(path);
      String extension = path.substring(path.lastIndexOf(".") + 1);
      path = path.substring(0, path.lastIndexOf("."));

      MediaItem mediaItem = new MediaItem(file.getAbsolutePath(), path, extension, FileUtils2.formatSize(file.length()), file.lastModified(), dateFormat.format(new Date(file.lastModified())));
      playlistItems.add(mediaItem);
    }
    if(playlistAdapter == null) {
      playlistAdapter = new MediaListAdapter(context);
      playlistView.setAdapter(playlistAdapter);
    }
    playlistAdapter.setItems(playlistItems);
    setTitleAt(0);

    playlistView.setVisibility(View.GONE);
    playlistToggle.setText(LanguageManager.formatString("", "Play List(%s)", playlistNames.size() + ""));
  }

  /**
   * Each call counts one move event, and the volume changes when the counter already equals
   * ticksPerStep. Starting from 0, the 4th call changes the volume and resets the counter, and
   * after that every 3rd call does. Nothing changes at 0 or maxVolume. Flags 0 sets the stream
   * volume without showing the system volume UI.
   */
  private void adjustVolume() {
    int ticksPerStep = 3;
    if(swipingUp) {
      if(currentVolume < maxVolume) {
        if(volumeUpTicks == ticksPerStep) {
          currentVolume += 1;
          volumeUpTicks = 0;
        }
        volumeUpTicks += 1;
      }
    } else {
      if(currentVolume > 0) {
        if(volumeDownTicks == ticksPerStep) {
          currentVolume -= 1;
          volumeDownTicks = 0;
        }
        volumeDownTicks += 1;
      }
    }
    videoPlayer.setVolumeProgress(currentVolume);
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
  }

  private void initAudioManager()
  {
    // If the service is unavailable, both volumes stay 0.
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    if(audioManager != null) {
      currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
  }

  /**
   * Shows the info bar pinned to the parent bottom together with the action bar, or hides both.
   */
  public void toggleInfoHolder()
  {
    if (infoHolder.getVisibility() == View.VISIBLE)
    {
      infoHolder.setVisibility(View.GONE);
      MainActivity.getInstance().setActionBarVisible(false);
    }
    else
    {
      MainActivity.getInstance().setActionBarVisible(true);
      infoHolder.setVisibility(View.VISIBLE);
      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) infoHolder.getLayoutParams();
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      infoHolder.setLayoutParams(layoutParams);
    }
  }

  /**
   * The pending hide is removed before a new one is posted, so each call restarts the full 5 s
   * countdown rather than letting an earlier post hide the controls sooner.
   */
  private void showControlsTemporarily(){
    MainActivity.getInstance().setActionBarVisible(true);
    videoPlayer.setControlsVisibility(View.VISIBLE);
    setControlsVisibility(View.VISIBLE);
    handler.removeCallbacks(hideControlsRunnable);
    handler.postDelayed(hideControlsRunnable, 5000);

  }

  /**
   * Exceptions from the player are ignored, which leaves the current playback state as it was.
   */
  private void playSelected()
  {
    try {
      videoPlayer.setSource(currentPath);
      scheduleStopButtonHide();
    } catch(Exception ignored) {}
  }

  private void onPlaylistItemClick(AdapterView<?> adapterView, View view, int position, long id)
  {
    currentPath = playlistItems.get(position).getName();
    setTitleAt(position);
    playSelected();
  }

  /**
   * A down arriving within 200 ms of the previous up calls playMedia. An up within 200 ms of its
   * down shows the controls. Moves return early, so only down and up reschedule the 2 s volume-bar
   * hide.
   */
  private boolean onVideoTouch(View view, MotionEvent event)
  {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        lastDownTime = System.currentTimeMillis();
        if(lastDownTime - lastUpTime <= 200) {
          playMedia();
        }
        touchDownX = (int) event.getX();
        touchDownY = (int) event.getY();
        break;
      case MotionEvent.ACTION_UP:
        lastUpTime = System.currentTimeMillis();
        if(lastUpTime - lastDownTime < 200) {
          showControlsTemporarily();
        }
        break;
      case MotionEvent.ACTION_MOVE:
        // A vertical drag changes the volume
        lastTouchX = (int)event.getX();
        lastTouchY = (int) event.getY();
        // Example: a down at (500, 800) and a move to (505, 780) is a drag up, because 780 < 790
        // and 505 lies between 490 and 510. A move to (530, 780) drifts too far sideways, so
        // volumeDragging turns false.
        if(lastTouchY < touchDownY - 10 && (lastTouchX > (touchDownX - 10) && lastTouchX < (touchDownX + 10)))
        {
          swipingUp = true;
          volumeDragging = true;
          videoPlayer.setVolumeVisibility(View.VISIBLE);
          videoPlayer.setControlsVisibility(View.VISIBLE);
          setControlsVisibility(View.VISIBLE);
        } else if(lastTouchY > touchDownY + 10 && (lastTouchX > (touchDownX - 10) && lastTouchX < (touchDownX + 10)))
        {
          swipingUp = false;
          volumeDragging = true;
          videoPlayer.setVolumeVisibility(View.VISIBLE);
          videoPlayer.setControlsVisibility(View.VISIBLE);
          setControlsVisibility(View.VISIBLE);
        } else {
          volumeDragging = false;
        }
        if(volumeDragging) {
          adjustVolume();
        }
        return true;
      default:
        return true;
    }
    handler.removeCallbacks(hideButtonRunnable);
    handler.postDelayed(hideButtonRunnable, 2000);
    return true;
  }

  /**
   * An unreadable path shows the missing-file toast and never reaches the player. The play button,
   * the quick repeat press and the autoplay after setup all go through this method.
   */
  private void playMedia()
  {
    try {
      if(!FileUtils2.isReadableFile(currentPath)) {
        LanguageManager.getLocalized("W147", "Sorry, this media file doesn't exist on your internal storage.");
        ToastHelper.showToastWithDuration("Sorry, this media file doesn't exist on your internal storage.", -1);
        return;
      }
      videoPlayer.playUri(currentPath);
      scheduleStopButtonHide();
    } catch(Exception ignored) {}
  }

  private void playMediaDelayed()
  {
    playMedia();
  }

  public static boolean isActive()
  {
    // This is false when no viewer is attached.
    if (instance == null)
      return false;
    return instance.isCurrentlyActive();
  }

  /**
   * The instance is set before super.onAttach, so the most recently attached viewer replaces any
   * earlier reference.
   */
  @Override
  public void onAttach(Context context)
  {
    MediaViewerFragment.setInstance(this);
    super.onAttach(context);
  }

  /**
   * The instance is cleared only if it is still this fragment, so a newer viewer attached in the
   * meantime keeps its reference.
   */
  @Override
  public void onDetach()
  {
    super.onDetach();
    if (instance == this)
      setInstance(null);
  }

  /**
   * Inflates one page per media entry and tags each page with its position, which
   * getCurrentImageView relies on. The swipe callbacks are registered through static setters on
   * TouchImageView and GifImageView, so they are not tied to a single page's view.
   */
  private class MediaPagerAdapter extends PagerAdapter implements TouchImageView.SwipeListener, GifImageView.OnSwipeListener
  {
    private final ArrayList<ChatHelper.MediaItem> items = new ArrayList<>();

    public MediaPagerAdapter()
    {
    }

    /**
     * "toleft" moves forward and "toright" moves back, staying within 0..size-1. The pager then
     * scrolls to currentPage with animation.
     */
    @Override
    public void onSwipe(String type)
    {
      if (type.equalsIgnoreCase("toleft"))
      {
        if (currentPage < mediaInfo.entries.size() - 1)
        {
          currentPage += 1;
        }
      }
      else if (type.equalsIgnoreCase("toright"))
      {
        if (currentPage > 0)
          currentPage -= 1;
      }

      if (currentPage > 0 || currentPage < mediaInfo.entries.size() - 1)
        viewPager.setCurrentItem(currentPage, true);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
      // The cast assumes that the root of image_view_child_item is a RelativeLayout.
      container.removeView((RelativeLayout) object);
    }

    @Override
    public int getCount()
    {
      return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
      LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
      View view = inflater.inflate(R.layout.image_view_child_item, container, false);

      final TouchImageView imageView = view.findViewById(R.id.ivciTouchImageView);
      TouchImageView.setOnSwipeListener(this);
      final GifImageView gifView = view.findViewById(R.id.ivciGifImageView);
      GifImageView.setOnSwipeListener(this);
      final ChatHelper.MediaItem entry = items.get(position);

      // GIF handling depends on a case-sensitive ".gif" ending, so other spellings go through the
      // ImageLoader path. An unreadable file shows a toast and leaves the page empty.
      boolean displayed = FileUtils2.isReadableFile(entry.path);
      if (displayed && FileUtils2.getPathExtension(entry.path).endsWith(".gif"))
      {
        gifView.setVisibility(View.VISIBLE);
        MyStatusHelper.loadMedia(entry.id, entry.path, imageView, gifView);
        imageView.setVisibility(View.GONE);
      }
      else if (displayed)
      {
        final ImageLoader.ImageRequest request = new ImageLoader.ImageRequest(entry.id, 0, R.drawable.profile_icon);
        request.setFileType(ChatHelper.MessageType.FtImage);
        request.setSource(entry.path, null);
        MainActivity.helper.display(imageView, null, request);
        gifView.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
      } else {
        LanguageManager.getLocalized("W147", "Sorry, this media file doesn't exist on your internal storage.");
        ToastHelper.showToastWithDuration("Sorry, this media file doesn't exist on your internal storage.", -1);
      }

      container.addView(view);
      // getCurrentImageView looks the page up by this position tag.
      view.setTag(position);
      return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
      return view == object;
    }

    /**
     * The entries are copied into this adapter's own list, and each entry's hasScribble flag is
     * set from a ScribbleStore lookup by id. A null or empty list leaves the adapter empty.
     */
    public void setItems(ArrayList<ChatHelper.MediaItem> items)
    {
      this.items.clear();
      if (items == null || items.size() == 0)
        return;
      for (int i = 0; i < items.size(); i += 1)
      {
        final ChatHelper.MediaItem entry = items.get(i);
        entry.hasScribble = ScribbleStore.get(entry.id) != null;
        this.items.add(entry);
      }
    }
  }
}
