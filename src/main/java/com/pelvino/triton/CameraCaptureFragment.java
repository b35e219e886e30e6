/*
 * Runs a camera capture screen on top of CameraFragment. The user switches between photo and video
 * mode, takes a picture and confirms it from a preview, or records a video whose length is capped
 * by a duration picked in a spinner, with a countdown shown. Every tap comes through onClick,
 * which dispatches by view id. Starting a recording and the send and cancel work are posted to a
 * Handler with short delays. Results leave through RecordingCallback, so setCallback must run
 * before Send, Cancel or the audio button is tapped.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.video.CameraFragment;
import com.pelvino.triton.theme.ThemeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener, so the buttons, picker icons and the preview surface all share
 * one dispatch in onClick.
 */
public class CameraCaptureFragment extends CameraFragment implements View.OnClickListener
{
    private RelativeLayout ccfRlHeader;
    private RecordingCallback callback;
    private TextureView ccfTxVPreview;
    private Button ccfBtnSend;
    private Button ccfBtnCancel;
    private LinearLayout ccfLlFooter;
    private ImageView ccfIvRecord;
    private ImageView ccfIvFlipCamera;
    private ImageView ccfIvPickImage;
    private ImageView ccfIvPickVideo;
    private ImageView ccfIvTakePicture;
    private ImageView ccfIvPreviewPicture;
    private ImageView ccfIvAudioRecorder;
    private LinearLayout ccfLlDuration;
    private Spinner ccfSpDuration;
    private TextView ccfTvTimer;
    private ProgressBar progressBar;
    private ImageView ccfIvResize;
    private TextView ccfTvDuration;
    private long tickInterval = 1000;  // tick every second
    /**
     * Holds seconds after a record tap (digits parsed from the spinner) and milliseconds once
     * startTimer has converted it.
     */
    private long recordDuration = 0;
    /**
     * Set by finishRecording from the recorder's file path and handed to the callback by
     * sendMedia; stays null until a recording has finished.
     */
    private String videoPath;
    /**
     * Path of the last saved still photo, reported through finishCapture when Send is tapped while
     * the preview is shown.
     */
    private String photoPath;
    /**
     * Stays null until the first recording starts; each recording replaces it with a new timer.
     */
    private CountDownTimer countDownTimer = null;
    /**
     * Runs the delayed record start, the send and cancel work, the tap toggle and the auto-hide
     * task.
     */
    private Handler handler = new Handler();
    /**
     * While true, Send and Cancel act on the shown photo instead of on a video recording.
     */
    private boolean isPreviewShown = false;
    private boolean controlsVisible = false;
    /**
     * Kept as a single instance so removeCallbacks can drop a pending auto-hide before a new one
     * is posted.
     */
    Runnable hideControlsRunnable;
    /**
     * Replaced on every preview tap after the pending one is removed, so taps within 250 ms of
     * each other give one toggle.
     */
    private Runnable tapRunnable = null;
    /**
     * Starts false, so the screen opens in photo mode.
     */
    private boolean isVideoMode = false;
    
    static {
        ScreenUtils.dpToPx(7);
    }
    
    public interface RecordingCallback
    {
        /**
         * cancelled is true only from cancelCapture, which passes a null path; isVideo is true
         * only for the recorded video from sendMedia.
         */
        void finishCapture(boolean cancelled, boolean isVideo, String outputPath);
        
        /**
         * Called after the fragment has dismissed itself.
         */
        void openAudioRecorder();
    }
    
    public CameraCaptureFragment()
    {

        // Built once here so showControls can both post it and remove it again.
        hideControlsRunnable = () -> {
            autoHideControls();
        };
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.camera_capture_fragment, container, false);
    }
    
    @Override
    public int getPreviewViewId()
    {
        return R.id.ccfTxVPreview;
    }
    
    /**
     * Builds "VID-" plus a timestamp down to the millisecond and ".mp4" under the sent-videos
     * directory, then keeps only the Uri path. Any exception is swallowed and null is returned.
     */
    @Override
    public File createOutputFile(Context context)
    {
        File file = null;
        try {
            Uri uri = Uri.parse(FileUtils2.getSentVideosDir() + "VID-" + AppUtils.formatCustom("yyyyMMdd-HHmmssSSS", System.currentTimeMillis()) + ".mp4");
            file = new File(uri.getPath());
            
            
        } catch (Exception e) {
    
        }
        
        return file;
    }
    
    /**
     * The post hands the bitmap decode and view changes to the UI thread of the preview view.
     */
    @Override
    public void onPhotoSaved(String photoPath)
    {
        this.photoPath = photoPath;
        ccfIvPreviewPicture.post(() -> showPreviewImage(photoPath));
    }
    
    /**
     * Also posted through a view. While saving, the progress bar replaces the take-picture button,
     * which comes back when saving ends.
     */
    @Override
    public void setSaving(boolean saving)
    {
        CameraCaptureFragment ccf = this;
        progressBar.post(() -> {
            ccf.setProgressVisible(saving);
        });
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Re-applies the preview size from the shared useExactSize flag, so the size mode chosen
        // with the resize button carries over.
        adjustPreviewSize(useExactSize);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        ccfRlHeader = (RelativeLayout) view.findViewById(R.id.ccfRlHeader);
        ccfIvRecord = (ImageView) view.findViewById(R.id.ccfIvRecord);
        ccfIvFlipCamera = (ImageView) view.findViewById(R.id.ccfIvFlipCamera);
        ccfIvPickVideo = (ImageView) view.findViewById(R.id.ccfIvPickVideo);
        ccfIvPickImage = (ImageView) view.findViewById(R.id.ccfIvPickImage);
        ccfIvTakePicture = (ImageView) view.findViewById(R.id.ccfIvTakePicture);
        ccfIvPreviewPicture = (ImageView) view.findViewById(R.id.ccfIvPreviewPicture);
        ccfIvResize = (ImageView) view.findViewById(R.id.ccfIvResize);
        ccfIvAudioRecorder = (ImageView) view.findViewById(R.id.ccfIvAudioRecorder);
        ccfTvDuration = (TextView) view.findViewById(R.id.ccfTvDuration);
        ccfSpDuration = (Spinner) view.findViewById(R.id.ccfSpDuration);
        ccfTvTimer = (TextView) view.findViewById(R.id.ccfTvTimer);
        progressBar = (ProgressBar) view.findViewById(R.id.vd_progressBar);
        ccfLlFooter = (LinearLayout) view.findViewById(R.id.ccfLlFooter);
        ccfBtnSend = (Button) view.findViewById(R.id.ccfBtnSend);
        ccfBtnCancel = (Button) view.findViewById(R.id.ccfBtnCancel);
        ccfLlDuration = (LinearLayout) view.findViewById(R.id.ccfLlDuration);
        ccfTxVPreview = (TextureView) view.findViewById(R.id.ccfTxVPreview);
        String localized = "";
        LanguageManager.getLocalized(localized, "DONE");
        ccfBtnSend.setText("DONE");
        LanguageManager.getLocalized("D22", "CANCEL");
        ccfBtnCancel.setText("CANCEL");
        ccfIvRecord.setOnClickListener(this);
        ccfIvFlipCamera.setOnClickListener(this);
        ccfIvTakePicture.setOnClickListener(this);
        ccfIvPickImage.setOnClickListener(this);
        ccfIvPickVideo.setOnClickListener(this);
        ccfIvResize.setOnClickListener(this);
        ccfIvAudioRecorder.setOnClickListener(this);
        ccfBtnSend.setOnClickListener(this);
        ccfBtnCancel.setOnClickListener(this);
        ccfTxVPreview.setOnClickListener(this);
        // Send stays disabled until a recording starts or a photo preview appears.
        ccfBtnSend.setEnabled(false);
        ccfTvTimer.setTextColor(MainActivity.getLastMsgTextColor());
        ccfTvDuration.setTextColor(MainActivity.getLastMsgTextColor());
        localized = "D257";
        String defaultText = "Duration:";
        LanguageManager.getLocalized(localized, defaultText);
        ccfTvDuration.setText(defaultText);
        ccfIvResize.setColorFilter(MainActivity.getLastMsgTextColor());
        ccfIvResize.setVisibility(View.GONE);
        AppUtils.setAvatarBackground(ccfIvTakePicture, false);
        AppUtils.setAvatarBackground(ccfIvPickImage, true);
        AppUtils.setAvatarBackground(ccfIvPickVideo, true);
        // The record tap strips every non-digit, so "15 Secs" gives 15 and "01 Min" gives 1;
        // startTimer then turns any "Min" item into 60000 ms.
        List<String> durations = new ArrayList<>();
        durations.add("15 Secs");
        durations.add("30 Secs");
        durations.add("01 Min");
        // Overrides only the closed spinner view, giving it 5 dp padding and the display-name
        // colour.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.getInstance(), android.R.layout.simple_spinner_item, durations) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                int padding = ScreenUtils.dpToPx(5);
                tv.setPadding(padding, padding, padding, padding);
                tv.setTextColor(MainActivity.getDisplayNameColor());
                return v;
            }
        };
        if (ThemeManager.isDark()) {
            ccfSpDuration.setPopupBackgroundResource(R.drawable.dark_theme_spinner_background);
        } else {
            ccfSpDuration.setPopupBackgroundResource(R.drawable.colored_theme_spinner_background);
        }
        ccfSpDuration.setAdapter(adapter);
        // Recolours the chosen item for contrast, black on the white theme and white otherwise.
        ccfSpDuration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                ((TextView) view).setTextColor(ThemeManager.isWhite() ? Color.BLACK : Color.WHITE);
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        ccfRlHeader.setBackgroundColor(MainActivity.getSecondaryColor());
        ccfLlFooter.setBackgroundColor(MainActivity.getThemeColorPrimary());
        int bgColor;
        // The white theme gets a light grey button background; other themes use the primary theme
        // colour.
        if (ThemeManager.isWhite()) {
            ccfIvAudioRecorder.setBackgroundColor(Color.LTGRAY);
        } else {
            bgColor = MainActivity.getThemeColorPrimary();
            ccfIvAudioRecorder.setBackgroundColor(bgColor);
        }
        ccfIvAudioRecorder.setColorFilter(MainActivity.getTabColor(false));
        // Applies the starting mode; with isVideoMode false the record button and the duration
        // header are hidden and take-picture is shown.
        setMediaPickerMode(isVideoMode);
    }
    
    /**
     * Runs one second after the record tap, and toggles, so it can also stop a running recording.
     */
    private void delayedStartRecording()
    {
        toggleRecording();
    }
    
    public void setCallback(Activity activity, RecordingCallback callback)
    {
        this.callback = callback;
    }
    
    /**
     * Preview-surface taps go to the else branch; every other id is handled inside the switch.
     */
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id != R.id.ccfTxVPreview) {
            Runnable runnable;
            switch (id) {
                case R.id.ccfBtnCancel:
                    // Cancel on a photo preview only discards the photo and returns to the live
                    // camera, without closing the screen.
                    if (isPreviewShown) {
                        resetPreview();
                        return;
                    }
                    if (isRecording()) {
                        finishRecording();
                    } else {
                        MainActivity.getInstance().onBackPressed();
                    }
                    // Disabling blocks repeat taps before the posted cancelCapture runs 10 ms
                    // later.
                    ccfBtnCancel.setEnabled(false);
                    runnable = () -> {
                        cancelCapture();
                    };
                    handler.postDelayed(runnable, 10);
                    return;
                case R.id.ccfBtnSend:
                    // Send on a photo preview reports photoPath with isVideo false and skips the
                    // video path.
                    if (isPreviewShown) {
                        resetPreview();
                        callback.finishCapture(false, false, photoPath);
                        return;
                    }
                    // Stopping first lets finishRecording store videoPath before sendMedia reads
                    // it 10 ms later.
                    if (isRecording()) {
                        finishRecording();
                    }
                    ccfBtnSend.setEnabled(false);
                    runnable = () -> {
                        sendMedia();
                    };
                    handler.postDelayed(runnable, 10);
                    return;
                case R.id.ccfIvAudioRecorder:
                    dismiss();
                    callback.openAudioRecorder();
                    return;
                case R.id.ccfIvFlipCamera:
                    // Cycles the camera index 0 -> 1 -> (2 when more than two cameras) -> 0
                    if (getLensFacing() == 0) {
                        setLensFacing(1);
                        restartCamera();
                        if (getCameraCount() > 2) {
                            LanguageManager.getLocalized("", "Rear Camera-1");
                            ToastHelper.showToastWithDuration("Rear Camera-1", -1);
                        }
                        return;
                    } else if (getLensFacing() == 1) {
                        if (getCameraCount() > 2) {
                            setLensFacing(2);
                            LanguageManager.getLocalized("", "Rear Camera-2");
                            ToastHelper.showToastWithDuration("Rear Camera-2", -1);
                        } else {
                            setLensFacing(0);
                        }
                    } else if (getLensFacing() == 2) {
                        setLensFacing(0);
                    } else {
                        return;
                    }
                    restartCamera();
                    return;
                case R.id.ccfIvPickImage:
                case R.id.ccfIvPickVideo:
                    // Both picker icons flip the mode, so tapping the icon that is already active
                    // switches away from it too.
                    isVideoMode ^= true;
                    setMediaPickerMode(isVideoMode);
                    return;
                default:
                    switch (id) {
                        case R.id.ccfIvRecord:
                            ccfBtnSend.setEnabled(true);
                            // For example "30 Secs" becomes "30", giving 30. A tap during
                            // recording also reaches toggleRecording, which then stops it.
                            recordDuration = Integer.parseInt(ccfSpDuration.getSelectedItem().toString().replaceAll("[^0-9]", ""));
                            runnable = () -> {
                                delayedStartRecording();
                            };
                            handler.postDelayed(runnable, 1000);
                            return;
                        case R.id.ccfIvResize:
                            // The flag is static on CameraFragment, so the chosen size mode is
                            // shared by every instance.
                            CameraFragment.useExactSize ^= true;
                            adjustPreviewSize(useExactSize);
                            return;
                        case R.id.ccfIvTakePicture:
                            // The button stays hidden until saving ends or resetPreview shows it
                            // again.
                            ccfIvTakePicture.setVisibility(View.GONE);
                            takePicture();
                            return;
                        default:
                            return;
                    }
            }
        } else {
            handler.removeCallbacks(tapRunnable);
            tapRunnable = () -> {
                toggleControls();
            };
            // The 250 ms delay merges quick repeated taps into a single toggle of the controls.
            handler.postDelayed(tapRunnable, 250);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Recomputes the preview because a rotation swaps the screen width and height.
        adjustPreviewSize(useExactSize);
    }
    
    private void showPreviewImage(String photoPath)
    {
        // Decodes the full saved image file into the preview view.
        Bitmap preview = BitmapFactory.decodeFile(photoPath);
        ccfIvPreviewPicture.setImageBitmap(preview);
        ccfIvPreviewPicture.setClickable(false);
        ccfIvPreviewPicture.setVisibility(View.VISIBLE);
        isPreviewShown = true;
        ccfBtnSend.setEnabled(true);
    }
    
    private void resetPreview()
    {
        ccfIvTakePicture.setImageResource(R.drawable.camera);
        ccfIvTakePicture.setClickable(true);
        // The take-picture button returns only in photo mode, and Send stays enabled only while a
        // recording is running.
        ccfIvTakePicture.setVisibility(isVideoMode ? View.GONE : View.VISIBLE);
        ccfIvPreviewPicture.setVisibility(View.GONE);
        isPreviewShown = false;
        ccfBtnSend.setEnabled(isRecording());
    }
    
    /**
     * Only hides. When the controls are already hidden, a late auto-hide leaves them as they are.
     */
    private void autoHideControls()
    {
        if (controlsVisible) {
            showControls(!controlsVisible);
            controlsVisible ^= true;
        }
    }
    
    /**
     * Starting hides the flip, duration and audio controls and locks the spinner, so the camera
     * and limit cannot change mid-recording.
     */
    public void toggleRecording()
    {
        if (isRecording()) {
            finishRecording();
        } else {
            ccfIvRecord.setImageResource(R.drawable.record_stop);
            startRecording();
            startTimer();
            ccfSpDuration.setEnabled(false);
            ccfTvTimer.setVisibility(View.VISIBLE);
            ccfIvFlipCamera.setVisibility(View.GONE);
            ccfLlDuration.setVisibility(View.GONE);
            ccfIvAudioRecorder.setVisibility(View.GONE);
            ccfBtnSend.setEnabled(true);
        }
    }
    
    /**
     * Reached from a Stop or Cancel tap, from Send, from the timer's onFinish and from
     * stopRecording. The path is read before the recorder stops, and Send is enabled again at the
     * end because resetPreview may have disabled it.
     */
    private void finishRecording()
    {
        resetPreview();
        videoPath = getRecordedFilePath();
        ccfIvRecord.setImageResource(R.drawable.record);
        stopRecorder();
        countDownTimer.cancel();
        ccfSpDuration.setEnabled(true);
        ccfTvTimer.setVisibility(View.GONE);
        ccfBtnSend.setVisibility(View.VISIBLE);
        ccfLlDuration.setVisibility(View.VISIBLE);
        ccfBtnSend.setEnabled(true);
    }
    
    private void startTimer()
    {
        // recordDuration arrives here in seconds from the record tap and leaves in milliseconds, e.g.
        // "30 Secs" gives 30 * 1000 = 30000, while any "Min" item is forced to 60000. The record
        // tap re-parses the spinner each time, so the value is multiplied only once per recording.
        recordDuration = ccfSpDuration.getSelectedItem().toString().contains("Min") ? 60000 : recordDuration * 1000;
        // Ticks every tickInterval ms. For example 75000 ms left gives 75 s, so 1 minute and 15
        // seconds, shown as "1:15".
        countDownTimer = new CountDownTimer(recordDuration, tickInterval) {
            @Override
            public void onTick(long millisUntilFinished)
            {
                int seconds = (int) (millisUntilFinished / 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;
                String formatted = minutes + ":" + String.format("%02d", seconds);
                ccfTvTimer.setText(formatted);
            }
            
            @Override
            public void onFinish()
            {
                // When the limit runs out, the timer shows zero and stops the recording the same
                // way a Stop tap does.
                ccfTvTimer.setText("00:00");
                finishRecording();
            }
        }.start();
    }
    
    /**
     * The flip button is left alone during recording, and INVISIBLE keeps its layout space. Each
     * show restarts the 3-second auto-hide.
     */
    private void showControls(boolean show)
    {
        if (!isRecording()) {
            ccfIvFlipCamera.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
        if (show) {
            handler.removeCallbacks(hideControlsRunnable);
            handler.postDelayed(hideControlsRunnable, 3000); // Reset timer to 3 seconds
        }
    }
    
    /**
     * Finishes the recording like a user stop, then shows a toast saying the recording was
     * stopped.
     */
    @Override
    public void stopRecording()
    {
        finishRecording();
        String localized = "W214";
        String defaultText = "Your recording has been stopped..";
        LanguageManager.getLocalized(localized, defaultText);
        ToastHelper.showToastWithDuration(defaultText, -1);
    }
    
    /**
     * Reports the cancellation with a null path before dismissing, then hides both buttons.
     */
    private void cancelCapture()
    {
        callback.finishCapture(true, false, null);
        dismiss();
        ccfBtnCancel.setVisibility(View.GONE);
        ccfBtnSend.setVisibility(View.GONE);
    }
    
    /**
     * Reports whatever path finishRecording last stored, with isVideo true.
     */
    private void sendMedia()
    {
        callback.finishCapture(false, true, videoPath);
        dismiss();
    }
    
    /**
     * Expanded uses 95% of each screen side, so 1080x2400 becomes 1026x2280. Otherwise the full
     * screen size is passed with the flag false.
     */
    private void adjustPreviewSize(boolean isExpanded)
    {
        ScreenUtils.ScreenInfo screenInfo = ScreenUtils.getScreenInfo();
        int screenHeight = screenInfo.height;
        int screenWidth = screenInfo.width;
        if (isExpanded) {
            int width = (int) ((double) screenWidth * 0.95);
            int height = (int) ((double) screenHeight * 0.95);
            setPreviewLayout(width, height, true);
        } else {
            int baseSize = (screenWidth > screenHeight) ? (screenHeight * 80) / 100 : (screenWidth * 80) / 100;
            int divisor = 4;
            int size = baseSize / divisor;
            setPreviewLayout(screenWidth, screenHeight, false);
        }
    }
    
    /**
     * The flag is flipped after showControls, so showControls receives the state being switched
     * to.
     */
    private void toggleControls()
    {
        showControls(!controlsVisible);
        controlsVisible = !controlsVisible;
    }
    
    /**
     * The progress bar and the take-picture button swap visibility, so one of them is shown at a
     * time.
     */
    private void setProgressVisible(boolean isVisible)
    {
        if (isVisible) {
            progressBar.setVisibility(View.VISIBLE);
            ccfIvTakePicture.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            ccfIvTakePicture.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Video mode highlights the video icon and shows the record button and the header with the
     * duration spinner. Photo mode hides both and shows take-picture instead.
     */
    private void setMediaPickerMode(boolean isVideo)
    {
        if (isVideo) {
            AppUtils.setAvatarBackground(ccfIvPickVideo, true);
            AppUtils.setAvatarBackground(ccfIvPickImage, false);
            ccfIvRecord.setVisibility(View.VISIBLE);
            ccfIvTakePicture.setVisibility(View.GONE);
            ccfRlHeader.setVisibility(View.VISIBLE);
        } else {
            AppUtils.setAvatarBackground(ccfIvPickImage, true);
            AppUtils.setAvatarBackground(ccfIvPickVideo, false);
            ccfIvRecord.setVisibility(View.GONE);
            ccfIvTakePicture.setVisibility(View.VISIBLE);
            ccfRlHeader.setVisibility(View.GONE);
        }
    }
}
