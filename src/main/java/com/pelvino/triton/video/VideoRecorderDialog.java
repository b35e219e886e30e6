/*
 * Runs a camera dialog that records a video limited to 15 s, 30 s or one minute, or asks the base
 * class for a still photo, and hands the resulting path to a RecordListener. All clicks go through
 * onClick: the record button parses the chosen duration and a second later toggles recording,
 * which starts the base class recorder and a CountDownTimer. When the timer finishes, or on a
 * second record click, stopRecording2 collects the saved file path. Photos arrive through
 * onPhotoSaved and setSaving and stay on the photo button until they are sent or discarded. The
 * window switches between a 95% fill and an 80% box on resize clicks, on resume and on
 * configuration changes.
 */
package com.pelvino.triton.video;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.theme.ThemeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Relies on the base class for recorder state (isRecording, startRecording, findValidRecording),
 * camera control and the useExactSize flag; this class wires the dialog's controls to those calls.
 */
public class VideoRecorderDialog extends CameraFragment implements View.OnClickListener
{
    // ------------------------------------------------------------------------
    //                      Data
    // ------------------------------------------------------------------------
    public interface RecordListener
    {
        /**
         * cancelled is true only on the cancel path, with a null result; mp4 is true when result
         * is the recorded video path and false when it is the photo path.
         */
        void onRecordingFinished(boolean cancelled, boolean mp4, String result);
        /**
         * Called after the dialog has already been dismissed by the audio button.
         */
        void onAudioRecorderClicked();
    }

    /**
     * Send, cancel and audio clicks call this without a null check, so setRecordListener has to
     * run before the dialog is used.
     */
    private RecordListener listener;

    private LinearLayout footerLayout;
    private TextView timerText, durationLabel;
    private RelativeLayout headerLayout;

    private LinearLayout durationLayout;
    private Spinner durationSpinner;
    private Button cancelButton, sendButton ;
    private ImageView resizeButton, recordButton, audioButton, flipButton, photoButton;

    private ProgressBar progressBar;

    /**
     * durationSeconds first holds the digits parsed from the spinner (15, 30 or 1), and
     * startCountdown then rewrites it in milliseconds; tickMillis gives a one-second countdown
     * step.
     */
    private long tickMillis = 1000, durationSeconds=0;
    private CountDownTimer countDownTimer = null;

    /**
     * Filled by stopRecording2 from findValidRecording and read by sendVideo.
     */
    private String videoPath;
    private String photoPath;
    private Handler handler = new Handler();
    /**
     * True while a captured photo is shown on the photo button; send and cancel then act on the
     * photo instead of the video.
     */
    private boolean photoTaken = false;

    /**
     * Becomes true once toggleControls has shown the controls and false after they are hidden
     * again; hideControls only acts when it is true.
     */
    private boolean controlsHidden = false;
    private TextureView previewView2;
    /**
     * Pending delayed toggle from a preview tap, kept so that a newer tap can cancel it.
     */
    private Runnable toggleTask = null;

    // ------------------------------------------------------------------------
    //                      Methods
    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------
    //                      private Methods
    // ------------------------------------------------------------------------
    private void resetPhotoState()
    {
        // Drops the shown photo and restores the camera icon and clickability; send stays enabled
        // only while a recording is running.
        photoButton.setImageResource(R.drawable.camera);
        photoButton.setClickable(true);
        photoTaken = false;
        sendButton.setEnabled(isRecording());
    }

    private void startCountdown()
    {
        // Only the "01 Min" entry contains Min; the seconds entries rely on durationSeconds
        // already holding 15 or 30 from the record click.
        String durationString = durationSpinner.getSelectedItem().toString();
        if(durationString.contains("Min"))
        {
            // The parsed value for "01 Min" is 1, so the minute case is set directly to 60000 ms.
            durationSeconds = 60000;
        }
        else
        {
            // Example: 30 from "30 Secs" becomes 30000 ms.
            durationSeconds = durationSeconds*1000;
        }

        countDownTimer = new CountDownTimer(durationSeconds, tickMillis) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: 29500 ms left gives 29 seconds and 0 minutes, shown as 0:29.
                int seconds = (int) (millisUntilFinished / 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;
                timerText.setText(minutes + ":" + String.format("%02d", seconds));
            }

            @Override
            public void onFinish() {
                timerText.setText("00:00");
                // On expiry recording stops the same way as a record click does.
                stopRecording2();
            }
        }.start();
    }
    
    /**
     * Shows or hides the flip and photo buttons together, leaving the flip button alone while
     * recording. Each show cancels any pending auto-hide and schedules a new one 3 s later, so
     * repeated taps restart the delay.
     */
    private void setControlsVisible(boolean show) {

        if(!isRecording()) {
            flipButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }

        photoButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

        if (show) {
            handler.removeCallbacks(autoHideTask);
            handler.postDelayed(autoHideTask, 3000);
        }
    }

    private void stopRecording2()
    {
        resetPhotoState();
        // videoPath is read from the base class before the camera is reopened.
        videoPath = findValidRecording();
        recordButton.setImageResource(R.drawable.record);
        reopenCamera();
        // When recording is stopped by a click, this keeps the old timer from calling
        // stopRecording2 again when it finishes.
        countDownTimer.cancel();
        durationSpinner.setEnabled(true);
        timerText.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
        durationLayout.setVisibility(View.VISIBLE);
        // Overrides the value resetPhotoState set earlier, so send ends up enabled for the
        // finished video.
        sendButton.setEnabled(true);
    }

    /**
     * Sizes the dialog window from the display metrics, and returns early when no dialog exists
     * yet.
     */
    private void updateWindowSize(boolean exact) {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        Window window = dialog.getWindow();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        if (exact) {
            // Exact mode uses 95% of each side, so 1080 x 2400 becomes 1026 x 2280, and the
            // preview gets the same size.
            width = (int) (width * 0.95);
            height = (int) (height * 0.95);

            window.setLayout(width, height);
            setPreviewLayout(width, height, true);
        }
        else {
            if (width > height) {
                // Landscape gives a box about 80% of the height, with the width rounded down to a
                // multiple of 4; height 1009 gives 807 tall and 804 wide.
                int dialogHeight = height * 80 / 100;
                window.setLayout(dialogHeight / 4 * 4, dialogHeight);
            }
            else {
                // Portrait gives a box about 80% of the width, with the height rounded down to a
                // multiple of 4; width 1080 gives 864 x 864.
                int dialogWidth = width * 80 / 100;
                window.setLayout(dialogWidth, dialogWidth / 4 * 4);
            }

            // The preview is laid out against the full screen size
            setPreviewLayout(width, height, false);
        }

        window.setGravity(Gravity.CENTER);
    }

    /**
     * Posted by setControlsVisible(true) three seconds after the controls are shown.
     */
    Runnable autoHideTask = this::hideControls;

    private void hideControls() {
        // Hides only when the last toggle showed the controls, then flips the flag back so the
        // next preview tap shows them again.
        if (controlsHidden) {
            setControlsVisible(!controlsHidden);
            controlsHidden = !controlsHidden;
        }
    }

    private void showPhoto(String path) {
        // The saved image becomes the button's thumbnail, and clicks are disabled so no second
        // photo is taken until a reset.
        Bitmap bitmap = BitmapFactory.decodeFile(path);

        photoButton.setImageBitmap(bitmap);
        photoButton.setClickable(false);
        photoButton.setVisibility(View.VISIBLE);

        photoTaken = true;
        sendButton.setEnabled(true);
    }

    private void startRecording2()
    {
        // Posted one second after the record click; toggleRecording decides whether to start or
        // stop.
        toggleRecording();
    }

    private void sendVideo()
    {
        listener.onRecordingFinished(false, true, videoPath);
        dismissDialog();
    }

    private void cancelVideo()
    {
        // Reports a cancel with no result before dismissing, then hides both buttons.
        listener.onRecordingFinished(true, false, null);
        dismissDialog();
        cancelButton.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);
    }

    private void toggleControls() {
        // Passes the inverse of the flag and then flips it: starting from false, the first tap
        // shows the controls and sets the flag to true.
        setControlsVisible(!controlsHidden);
        controlsHidden = !controlsHidden;
    }

    private void setProgressVisible(boolean show)
    {
        // The progress bar and the photo button swap places while a photo is being saved.
        if (!show)
        {
            progressBar.setVisibility(View.GONE);
            photoButton.setVisibility(View.VISIBLE);
        }
        else
        {
            progressBar.setVisibility(View.VISIBLE);
            photoButton.setVisibility(View.GONE);
        }
    }

    // ------------------------------------------------------------------------
    //                      implemented Methods
    // ------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * When already recording, this stops through stopRecording2. Otherwise it starts the recorder
     * and the countdown, and hides the flip, duration and audio controls while recording runs.
     */
    public void toggleRecording() {
        if (isRecording()) {
            stopRecording2();
        } else {
            recordButton.setImageResource(R.drawable.record_stop);
            startRecording();
            startCountdown();
            durationSpinner.setEnabled(false);
            timerText.setVisibility(View.VISIBLE);
            flipButton.setVisibility(View.GONE);
            durationLayout.setVisibility(View.GONE);
            audioButton.setVisibility(View.GONE);
            sendButton.setEnabled(true);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.video_recorder_dialog, container, false);
    }

    @Override
    public int getPreviewViewId() {
        // Tells the base class which TextureView hosts the camera preview; the same view also
        // receives taps in onClick.
        return R.id.vrdTxVPreview;
    }

    @Override
    public File createOutputFile(Context context)
    {
        File outputFile = null;

        try {
            // The name is VID- plus a timestamp with milliseconds, so two recordings within the
            // same second still get different names.
            String fileName = "VID-"+AppUtils.formatCustom("yyyyMMdd-HHmmssSSS", System.currentTimeMillis())+".mp4";
            // The two strings are joined without a separator, so the directory string has to end
            // with one.
            String path = FileUtils2.getSentVideosDir()+fileName;

            Uri uri = Uri.parse(path);
            // Any exception while building the file leaves the result null.
            String filePath = uri.getPath();
            outputFile = new File(filePath);
        }
        catch (Exception ignore){
        }

        return outputFile;
    }

    @Override
    public void onPhotoSaved(String path) {
        // Kept for the send click, which passes it to the listener.
        this.photoPath = path;

        // View.post queues the view updates on the UI thread.
        photoButton.post(() -> showPhoto(path));
    }

    @Override
    public void setSaving(boolean value) {
        // Queued on the UI thread, like onPhotoSaved.
        progressBar.post(() -> setProgressVisible(value));
    }
    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the size mode kept in the inherited useExactSize flag.
        updateWindowSize(useExactSize);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        headerLayout = view.findViewById(R.id.vrdRlHeader);

        recordButton = view.findViewById(R.id.vrdIvRecord);
        flipButton = view.findViewById(R.id.vrdIvFlipCamera);
        photoButton = view.findViewById(R.id.vrdIvTakePicture);


        resizeButton = view.findViewById(R.id.vrdIvResize);
        audioButton = view.findViewById(R.id.vrdIvAudioRecorder);

        durationLabel = view.findViewById(R.id.vrdTvDuration);
        durationSpinner = view.findViewById(R.id.vrdSpDuration);
        timerText = view.findViewById(R.id.vrdTvTimer);

        progressBar = view.findViewById(R.id.vd_progressBar);

        footerLayout = view.findViewById(R.id.vrdLlFooter);

        sendButton = view.findViewById(R.id.vrdBtnSend);
        cancelButton = view.findViewById(R.id.vrdBtnCancel);
        durationLayout = view.findViewById(R.id.vrdLlDuration);

        previewView2 = view.findViewById(R.id.vrdTxVPreview);

        sendButton.setText(LanguageManager.getLocalized("D51", "SEND"));
        cancelButton.setText(LanguageManager.getLocalized("D22", "CANCEL"));

        recordButton.setOnClickListener(this);
        flipButton.setOnClickListener(this);
        photoButton.setOnClickListener(this);
        resizeButton.setOnClickListener(this);
        audioButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        previewView2.setOnClickListener(this);

        // Send starts disabled; a record click, a captured photo or a finished recording enables
        // it.
        sendButton.setEnabled(false);

        // Apply Theme
        timerText.setTextColor(ThemeManager.isWhite()?Color.BLACK:Color.WHITE);
        durationLabel.setTextColor(ThemeManager.isWhite()?Color.BLACK:Color.WHITE);
        resizeButton.setColorFilter(ThemeManager.isWhite()?Color.BLACK:Color.WHITE);
        durationLabel.setText(LanguageManager.getLocalized("D257", "Duration:"));

        resizeButton.setVisibility((View.VISIBLE));

        //creating a List to store duration of video
        List<String> spinnerArray =  new ArrayList<String>();
        // The record click strips every non-digit from these entries, so "15 Secs" gives 15 and
        // "01 Min" gives 1; startCountdown looks for "Min" to spot the minute entry.
        spinnerArray.add("15 Secs");
        spinnerArray.add("30 Secs");
        spinnerArray.add("01 Min");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                MainActivity.getInstance(), android.R.layout.simple_spinner_item, spinnerArray) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The closed spinner shows its text in the display name color; onItemSelected
                // later recolors the selected view black or white.
                View v = super.getView(position, convertView, parent);
                ((TextView) v.findViewById(android.R.id.text1)).setTextColor(MainActivity.getDisplayNameColor());
                return v;
            }

        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        durationSpinner.setPopupBackgroundResource(ThemeManager.isDark()?R.drawable.dark_theme_spinner_background:R.drawable.colored_theme_spinner_background);
        durationSpinner.getBackground().setColorFilter(ThemeManager.isWhite()?Color.BLACK:Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        durationSpinner.setAdapter(adapter);
        durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                ((TextView) v).setTextColor(ThemeManager.isWhite()?Color.BLACK:Color.WHITE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Apply Theme
        headerLayout.setBackgroundColor(MainActivity.getSecondaryColor());
        footerLayout.setBackgroundColor(MainActivity.getThemeColorPrimary());

        audioButton.setBackgroundColor(ThemeManager.isWhite()? Color.LTGRAY:MainActivity.getThemeColorPrimary());
        audioButton.setColorFilter(MainActivity.getTabColor(false));
    }

    @Override
    public void stopRecording()
    {
        // Used when the base class stops recording by itself; the toast shows only while the
        // dialog is still on screen.
        stopRecording2();
        if(isDialogShowing()){
            ToastHelper.showToastWithDuration(LanguageManager.getLocalized("W214", "Your recording has been stopped.."), -1);
        }
    }

    @Override
    public void dismissDialog() {
        Dialog dialog = getDialog();
        // Does nothing when there is no dialog or it is already hidden.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void setRecordListener(Activity callbackActivity, RecordListener recordListener) {
        listener = recordListener;
    }

    public boolean isDialogShowing() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            return dialog.isShowing();
        }

        return false;
    }

    // ------------------------------------------------------------------------
    //                      OnClickListener
    // ------------------------------------------------------------------------

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.vrdIvRecord:
                sendButton.setEnabled(true);
                // Stores the spinner's digits, so "30 Secs" gives 30; startCountdown converts this
                // to milliseconds when recording starts.
                durationSeconds = Integer.parseInt(durationSpinner.getSelectedItem().toString().replaceAll("[^0-9]", ""));
                // Recording starts or stops one second after the click.
                handler.postDelayed(this::startRecording2, 1000);
                break;


            case R.id.vrdIvTakePicture:
                // Hidden until showPhoto or setSaving(false) makes it visible again.
                photoButton.setVisibility(View.GONE);
                takePicture();
                break;

            case R.id.vrdTxVPreview:
                // A tap within 250 ms of the last one cancels the pending toggle, so a double tap
                // toggles only once.
                handler.removeCallbacks(toggleTask);
                toggleTask = () -> toggleControls();
                handler.postDelayed(toggleTask, 250);
                break;

            case R.id.vrdIvResize:
                // Switches between the 95% fill and the 80% box.
                useExactSize = !useExactSize;
                updateWindowSize(useExactSize);
                break;

            case R.id.vrdBtnCancel:
                // With a photo shown, cancel only discards it and keeps the dialog open.
                if (photoTaken) {
                    resetPhotoState();
                    return;
                }

                if (isRecording()) {
                    stopRecording2();
                }

                // Disabled before the short delay so a second tap can't report the cancel twice.
                cancelButton.setEnabled(false);
                handler.postDelayed(this::cancelVideo, 10);
                break;

            case R.id.vrdBtnSend:
                // A photo is sent with mp4 false, and the dialog stays open for more captures.
                if (photoTaken) {
                    resetPhotoState();
                    listener.onRecordingFinished(false, false, photoPath);
                    return;
                }

                if (isRecording()) {
                    stopRecording2();
                }

                // Any running recording is stopped first, so videoPath is filled before sendVideo
                // reads it 10 ms later.
                sendButton.setEnabled(false);
                handler.postDelayed(this::sendVideo, 10);
                break;

            case R.id.vrdIvFlipCamera:

                // Cycles through lens 0 -> 1 -> 2 (when more than two cameras) -> 0
                if (getLensFacing() == 0) {
                    // Lens 0 moves to 1 and restarts the camera at once, then returns early; the
                    // toast appears only when there are more than two cameras.
                    setLensFacing(1);
                    restartCamera();
                    if(getCameraCount() > 2) {
                        ToastHelper.showToastWithDuration(LanguageManager.getLocalized("", "Rear Camera-1"), -1);
                    }
                    return;
                }
                else if (getLensFacing() == 1) {
                    // From lens 1 the third lens is used only when more than two cameras exist;
                    // otherwise it wraps back to 0.
                    if(getCameraCount() > 2) {
                        setLensFacing(2);
                        ToastHelper.showToastWithDuration(LanguageManager.getLocalized("", "Rear Camera-2"), -1);
                    }else{
                        setLensFacing(0);
                    }
                }
                else if( getLensFacing() == 2){
                    setLensFacing(0);
                }else{
                    // Any other lens value leaves the camera untouched.
                    break;
                }
                restartCamera();
                break;

            case R.id.vrdIvAudioRecorder:
                // Dismisses the dialog first, then tells the listener to open the audio recorder.
                dismissDialog();
                listener.onAudioRecorderClicked();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation and other configuration changes resize the window in its current mode.
        updateWindowSize(useExactSize);
    }
}
