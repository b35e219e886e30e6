/*
 * A dialog for recording a voice clip by pressing and holding a button, then sending, uploading or
 * discarding it through RecorderCallback. initialize must be called after construction: it sets
 * the content view, binds views and listeners, and prepares an output file. Pressing the record
 * button starts a MediaRecorder and a running timer label. Releasing it either keeps the take,
 * which enables send and in upload mode loads the take into a VoiceMailPlayer, or discards it and
 * resets the UI. Cancel deletes the file, send reports its path, and the video button asks the
 * callback for video.
 */
package com.pelvino.triton.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.theme.ThemeManager;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioRecorderDialog extends Dialog implements View.OnClickListener, View.OnTouchListener, DialogInterface.OnDismissListener
{
    /**
     * Day, month without padding, two-digit year, then a 12-hour clock time. Two files named
     * within the same second get the same name.
     */
    private final static DateFormat fileNameFormat = new SimpleDateFormat("dd-M-yy hh-mm-ss");

    private final Context context;

    private TextView timerLabel;
    private Button cancelButton;
    private Button sendButton;
    private ImageButton recordButton;
    private ImageView videoButton;
    private LinearLayout playerHolder;

    private MediaRecorder recorder;
    private boolean recording = false;
    private File outputFile = null;

    /**
     * Wall-clock time of the last successful recorder start, used by onTouch to measure the press.
     * It stays -1 until the first start succeeds.
     */
    private long recordStartTime = -1;
    /**
     * Uptime base for the on-screen timer only; it is kept separate from recordStartTime.
     */
    private long timerStartTime = 0L;

    private final boolean uploadMode;
    private final RecorderCallback callback;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the dialog. The timer
     * ticks and the delayed stop runs both execute there.
     */
    private final Handler handler = new Handler();
    private VoiceMailPlayer audioPlayer;

    public interface RecorderCallback
    {
        void onVideoRequested();
        void onRecordingResult(boolean canceled, String path);
    }


    public AudioRecorderDialog(Context context, boolean uploadMode, RecorderCallback callback)
    {
        super(context);

        this.context = context;
        this.uploadMode = uploadMode;
        this.callback = callback;

        // The no-title window feature must be requested before any content is set, and
        // setContentView runs later in initialize.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Builds the path from the audios directory, a "rec" prefix and the timestamp. An existing
     * file at that path is deleted; otherwise an empty file is created. Any exception is
     * swallowed.
     */
    private void createOutputFile()
    {
        try
        {
            String fileName = fileNameFormat.format(new Date());
            outputFile = new File(FileUtils2.getAudiosDir() + "rec" + fileName + ".wav");

            if (outputFile.exists())
            {
                outputFile.delete();
            }
            else
            {
                outputFile.createNewFile();
            }
        }
        catch (Exception e)
        {
        }

        String path = outputFile.getAbsolutePath();
    }

    /**
     * Send starts disabled and is enabled only in onTouch, once a take longer than one second is
     * kept. The uploadMode branch at the end overrides the send label set just before it.
     */
    private void bindViews()
    {
        RelativeLayout body = findViewById(R.id.arlRlBodyHolder);
        LinearLayout footer = findViewById(R.id.arlFooterHolder);

        timerLabel = findViewById(R.id.arlTvRecordLabel);
        cancelButton = findViewById(R.id.arlBtnCancel);
        sendButton = findViewById(R.id.arlBtnSend);
        recordButton = findViewById(R.id.arlIbBtnRecorder);
        videoButton = findViewById(R.id.arlIvVideoRecorder);
        playerHolder = findViewById(R.id.arlLlPlayerHolder);

        Drawable icon = ImageUtils.getTintedDrawable(R.drawable.video_call_icon, Color.WHITE, MainActivity.getTabColor(false));
        videoButton.setImageDrawable(icon);

        // White and dark themes get a light gray behind the video icon; other themes use the
        // primary color.
        int color = ThemeManager.isWhite() || ThemeManager.isDark()? Color.LTGRAY : MainActivity.getThemeColorPrimary();
        videoButton.setBackgroundColor(color);
        videoButton.setVisibility(uploadMode? View.GONE : View.VISIBLE);

        body.setBackgroundColor(MainActivity.getThemeColorAccent());
        footer.setBackgroundColor(MainActivity.getThemeColorAccent());

        LanguageManager.getLocalized("D51", "SEND");
        sendButton.setText("SEND");
        LanguageManager.getLocalized("D22", "CANCEL");
        cancelButton.setText("CANCEL");
        sendButton.setEnabled(false);

        if (uploadMode)
        {
            LanguageManager.getLocalized("", "UPLOAD");
            sendButton.setText("UPLOAD");
        }
        else
        {
            LanguageManager.getLocalized("D51", "SEND");
            sendButton.setText("SEND");
        }
    }

    /**
     * Runs from initialize and after each too-short press, so every discarded take leads to a new
     * output file path.
     */
    private void resetRecordUi()
    {
        LanguageManager.getLocalized("D50", "Hold and Talk");
        timerLabel.setText("Hold and Talk");
        timerLabel.setTextColor(MainActivity.getSubtitleColor());
        recordButton.setColorFilter(MainActivity.getSubtitleColor());
        cancelButton.setTextColor(MainActivity.getSubtitleColor());
        sendButton.setTextColor(MainActivity.getLastMsgTextColor());

        createOutputFile();
    }

    private void onRecordingStopped()
    {
        stopRecording();
    }

    /**
     * The UI is reset only after the recorder has been released, so the next press starts with a
     * new recorder and a new file.
     */
    private void onRecordTooShort()
    {
        stopRecording();
        resetRecordUi();
    }

    private void bindListeners()
    {
        this.cancelButton.setOnClickListener(this);
        this.sendButton.setOnClickListener(this);
        this.recordButton.setOnTouchListener(this);
        this.videoButton.setOnClickListener(this);
    }

    private void setRecording(boolean recording)
    {
        this.recording = recording;
    }

    /**
     * One player is created and reused, and it is prepared with the current output path each time.
     * Its view replaces whatever the holder showed before. onDismiss releases it.
     */
    private void playRecording()
    {
        if (audioPlayer == null)
        {
            audioPlayer = new VoiceMailPlayer();
        }

        audioPlayer.prepare(outputFile.getAbsolutePath(), false);
        View playerView = audioPlayer.getView();

        playerHolder.removeAllViews();
        playerHolder.addView(playerView);
    }

    /**
     * stopRecording sets recorder to null, so each press builds a new MediaRecorder. MediaRecorder
     * requires source, then output format, then encoder and output file, then prepare, then start.
     * On any failure recordStartTime keeps its previous value, and the catch runs stopRecording,
     * which releases the recorder and clears recording.
     */
    private void startRecording()
    {
        // Start recording
        try
        {
            if (recorder == null)
            {
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setOutputFile(outputFile.getAbsolutePath());

                setRecording(true);
            }

            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener()
            {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra)
                {
                }
            });

            recorder.prepare();
            recorder.start();

            recordStartTime = System.currentTimeMillis();
            startTimer();
        }
        catch (Exception e)
        {
            // error
            stopRecording();
        }
    }

    /**
     * Colors the label red while recording and posts the first tick at once.
     */
    private void startTimer()
    {
        timerLabel.setTextColor(Color.RED);
        timerStartTime = SystemClock.uptimeMillis();
        handler.postDelayed(timerTask, 0);
    }

    /**
     * Formats the elapsed uptime as minutes and zero-padded seconds. For example, 75,300 ms gives
     * 75 s, which is 1 minute and 15 s, shown as "1:15". Each run re-posts itself with no delay
     * until stopTimer removes it.
     */
    private final Runnable timerTask = new Runnable()
    {
        public void run()
        {
            long start = timerStartTime;
            long millis = SystemClock.uptimeMillis() - start;
            int seconds = (int) (millis / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;

            timerLabel.setText(minutes + ":" + String.format("%02d", seconds));
            handler.postDelayed(this, 0);
        }
    };

    /**
     * Skipped when no take has been played back.
     */
    private void releasePlayer()
    {
        if (audioPlayer != null)
        {
            audioPlayer.release();
        }
    }

    /**
     * The timer is stopped first. If recorder is null or stop throws, the catch still releases
     * any recorder, resets it to null and calls setRecording(false).
     */
    private void stopRecording()
    {
        try
        {
            stopTimer();
            recorder.stop();
            recorder.release();
            recorder = null;

            setRecording(false);
        }
        catch (Exception e)
        {
            // error
            if (recorder != null)
            {
                recorder.release();
                recorder = null;
            }
            setRecording(false);
        }
    }

    private void stopTimer()
    {
        // Removes every pending tick of timerTask, which ends the self-reposting loop.
        handler.removeCallbacks(timerTask);
    }

    //====================================
    //  PUBLIC FUNCTIONS
    //====================================

    public void initialize()
    {
        setContentView(View.inflate(context, R.layout.audio_recorder_layout, null));

        bindViews();
        bindListeners();
        resetRecordUi();
    }

    public boolean isRecording()
    {
        return recording;
    }

    //====================================
    //  LISTENERS
    //====================================

    @Override
    public void onClick(View v)
    {
        // Each of the three buttons ends the dialog if it is showing. Cancel and send report
        // through onRecordingResult, and the video button uses onVideoRequested.
        switch (v.getId())
        {
            case R.id.arlBtnCancel:
                // The file exists from createOutputFile even if nothing was recorded, so cancel
                // removes it.
                if (outputFile.exists())
                {
                    outputFile.delete();
                }

                setRecording(false);
                if (callback != null)
                {
                    callback.onRecordingResult(true, null);
                }

                if (isShowing())
                {
                    dismiss();
                }
                break;

            // The path is reported as it stands. Send can be pressed only after a kept take has
            // enabled it.
            case R.id.arlBtnSend:
                setRecording(false);
                if (callback != null)
                {
                    callback.onRecordingResult(false, outputFile.getAbsolutePath());
                }

                if (isShowing())
                {
                    dismiss();
                }
                break;

            // This button is hidden in upload mode, so this case is reached only when uploadMode
            // is false.
            case R.id.arlIvVideoRecorder:
                if (callback != null)
                {
                    callback.onVideoRequested();
                }

                if (isShowing())
                {
                    dismiss();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Frees any playback player when the dialog closes. The recorder is not touched here.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        releasePlayer();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Returning true for ACTION_DOWN is what makes the button receive the later UP or CANCEL
        // event of the same press.
        if (R.id.arlIbBtnRecorder == v.getId())
        {
            switch(event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    recordButton.setColorFilter(Color.RED);
                    startRecording();
                    return true;

                // A press that the system cancels ends as a release does.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // If no start has ever succeeded, recordStartTime is still -1 and the duration
                    // is very large. In that case recording is false, so the press is still
                    // discarded.
                    final long duration = System.currentTimeMillis() - recordStartTime;

                    // Presses over one second are kept. The recorder is stopped 250 ms after
                    // release.
                    // A press whose recorder failed to start is discarded.
                    if (recording && duration > 1000)
                    {
                        // Both the record icon and the timer label switch to the kept color.
                        recordButton.setColorFilter(Color.parseColor("#FF50AB48"));
                        timerLabel.setTextColor(Color.parseColor("#FF50AB48"));

                        sendButton.setEnabled(true);
                        sendButton.setTextColor(MainActivity.getSubtitleColor());

                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                onRecordingStopped();

                                // The take is loaded for playback once it is stopped and finalized.
                                if (uploadMode)
                                {
                                    playRecording();
                                }
                            }
                        }, 250);
                    }
                    else
                    {
                        recordButton.setColorFilter(Color.GRAY);
                        timerLabel.setTextColor(Color.GRAY);

                        sendButton.setEnabled(false);
                        sendButton.setTextColor(MainActivity.getLastMsgTextColor());

                        // Waits out the rest of one second from the start. For example, a release
                        // 600 ms after the start posts onRecordTooShort 400 ms later, so the
                        // recorder stops about one second after it began.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                onRecordTooShort();
                            }
                        }, 1000 - duration);
                    }

                    return true;

                default:
                    return false;
            }
        }

        return false;
    }

}
