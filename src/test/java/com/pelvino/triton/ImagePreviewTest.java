package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelvino.triton.apputils.CustomViewPager;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.TouchImageView;
import com.pelvino.triton.dialog.AudioRecorderDialog;
import com.pelvino.triton.video.VideoRecorderDialog;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * An image picked from the chat's attach menu opens the preview; the crop
 * screen's Done returns to it with the cropped copy, and Send sends that copy to Bob. A hold on the
 * voice-note recorder that the system cancels stops the recording. Scribbles: the
 * chat's pad draws, a long press on a colour fills it, and it sends; the preview's scribble screen draws on a picked image, which the preview
 * then sends, and Back from the chat leads to the chat list. The camera's saving spinner goes once its photo shows.
 * Of two images picked at once, the first zoomed in and out again, a swipe turns to the second.
 */
public class ImagePreviewTest extends MediaTestBase {

    @Test
    public void pickedImageIsCroppedAndSent() throws Exception {
        signIn();
        openChat(BOB);
        pickImage("beach.png");

        main.findViewById(R.id.ipvpfIvCrop).performClick();
        waitFor("the crop screen", () -> main.findViewById(R.id.mcfBtDone) != null);
        idle(500);
        main.findViewById(R.id.mcfBtDone).performClick();
        waitFor("the preview again", () -> main.findViewById(R.id.ipvpfIvSend) != null);

        main.findViewById(R.id.ipvpfIvSend).performClick();
        waitFor("the image sent", () -> sentImage(BOB) != null && sentImage(BOB).status == ChatHelper.MessageStatus.Sent);
        String path = sentImage(BOB).attachment.path;
        assertTrue(path.startsWith(FileUtils2.getSentImagesDir()));
        // The default crop frame is a square of four fifths of the shorter side.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, size);
        assertEquals(38, size.outWidth);
        assertEquals(38, size.outHeight);
        holdOnRecorderCancelled();

        // The chat's scribble pad draws and sends
        main.findViewById(R.id.cvfIvScribblePad).performClick();
        scribble();
        // A long press on the green swatch fills the pad with green
        View pad = ((ViewGroup) main.findViewById(R.id.spRlColumn3)).getChildAt(0);
        assertTrue(main.findViewById(R.id.spIvPenColor3).performLongClick());
        Bitmap shown = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
        pad.draw(new Canvas(shown));
        assertEquals(Color.GREEN, shown.getPixel(pad.getWidth() / 2, pad.getHeight() / 2));
        main.findViewById(R.id.spIvSend).performClick();
        waitFor("the scribble sent", () -> AppController.getInstance().findChat(BOB).messages.stream().anyMatch(m -> m.type == ChatHelper.MessageType.FtImage
                && m.status == ChatHelper.MessageStatus.Sent && m.attachment.path.contains("scribble")));

        // The preview's scribble screen draws on the picked image; Done keeps the drawing as the
        // picked item's file, which the preview's Send sends
        pickImage("lake.png");
        ChatHelper.StatusItem picked = ImagePreviewFragment2.getInstance().getCurrentItem();
        main.findViewById(R.id.ipvpfIvScribble).performClick();
        scribble();
        main.findViewById(R.id.isfTvDone).performClick();
        waitFor("the drawn image kept", () -> picked.filePath.endsWith("scribble_mystatus.jpg") && new File(picked.filePath).length() > 0);
        waitFor("the preview again", () -> MainActivity.currentScreen == ChatHelper.ScreenType.ImagePreview && main.findViewById(R.id.ipvpfIvSend) != null);
        main.findViewById(R.id.ipvpfIvSend).performClick();
        waitFor("the drawn image sent", () -> AppController.getInstance().findChat(BOB).messages.stream().anyMatch(m -> m.type == ChatHelper.MessageType.FtImage
                && m.status == ChatHelper.MessageStatus.Sent && m.attachment.path.contains("scribble_mystatus")));
        // The preview is off the back stack once its image is sent: Back leads from the chat to the list
        main.onBackPressed();
        waitFor("the chat list", ChatsFragment::isActive);

        // The attach menu's camera takes a photo; once the photo shows, the saving spinner is gone
        openChat(BOB);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ChatViewController.getInstance().handleAttachOption(2002);
        waitFor("the camera", () -> main.getSupportFragmentManager().findFragmentByTag("mFlagVideo") != null
                && main.getSupportFragmentManager().findFragmentByTag("mFlagVideo").getView() != null);
        VideoRecorderDialog camera = (VideoRecorderDialog) main.getSupportFragmentManager().findFragmentByTag("mFlagVideo");
        camera.onSurfaceTextureAvailable(new SurfaceTexture(0), 1, 1); // the preview surface comes up
        camera.getView().findViewById(R.id.vrdIvTakePicture).performClick();
        waitFor("the photo taken", () -> camera.getView().findViewById(R.id.vrdBtnSend).isEnabled());
        assertEquals(View.VISIBLE, camera.getView().findViewById(R.id.vrdIvTakePicture).getVisibility());
        assertEquals(View.GONE, camera.getView().findViewById(R.id.vd_progressBar).getVisibility());
        camera.getView().findViewById(R.id.vrdBtnCancel).performClick();
        camera.getView().findViewById(R.id.vrdBtnCancel).performClick();
        waitFor("the camera closed", () -> main.getSupportFragmentManager().findFragmentByTag("mFlagVideo") == null);

        // Two images picked at once: after the first is zoomed in and out again, a swipe turns the
        // preview to the second
        ChatViewController.getInstance().handleAttachOption(2004);
        ClipData photos = new ClipData("photos", new String[]{"image/png"}, new ClipData.Item(Uri.fromFile(photo("hill.png"))));
        photos.addItem(new ClipData.Item(Uri.fromFile(photo("cave.png"))));
        Intent two = new Intent();
        two.setClipData(photos);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, two);
        waitFor("the preview of two", () -> main.findViewById(R.id.ipvpfIvSend) != null && ImagePreviewFragment2.getInstance().viewPager.getAdapter().getCount() == 2);
        CustomViewPager pager = ImagePreviewFragment2.getInstance().viewPager;
        waitFor("the first image shown", () -> pager.getWidth() > 0 && pager.findViewWithTag(0) != null
                && ((TouchImageView) pager.findViewWithTag(0).findViewById(R.id.ipfIvTouchImageView)).getDrawable() != null);
        TouchImageView image = pager.findViewWithTag(0).findViewById(R.id.ipfIvTouchImageView);
        doubleTap(pager, image);
        assertTrue(image.isZoomed());
        doubleTap(pager, image);
        assertFalse(image.isZoomed());
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
    }

    /** Two quick taps on the middle of the image, given to the pager that holds it. */
    static void doubleTap(View pager, View image) {
        long now = SystemClock.uptimeMillis();
        int[] at = new int[2], pagerAt = new int[2];
        image.getLocationOnScreen(at);
        pager.getLocationOnScreen(pagerAt);
        float x = at[0] - pagerAt[0] + image.getWidth() / 2f, y = at[1] - pagerAt[1] + image.getHeight() / 2f;
        for (int tap = 0; tap < 2; tap++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(now + tap * 100, now + tap * 100, MotionEvent.ACTION_DOWN, x, y, 0));
            pager.dispatchTouchEvent(MotionEvent.obtain(now + tap * 100, now + tap * 100 + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    /** A finger drag across the pager from its right edge to its left. */
    static void swipeLeft(View pager) {
        long now = SystemClock.uptimeMillis() + 1000;
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pager.getWidth() * 0.9f, y, 0));
        for (int step = 1; step <= 8; step++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE, pager.getWidth() * (0.9f - step * 0.1f), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 90, MotionEvent.ACTION_UP, pager.getWidth() * 0.1f, y, 0));
    }

    /** The voice-note recorder: a hold on its button that the system cancels stops the recording. */
    void holdOnRecorderCancelled() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatViewController.getInstance().handleAttachOption(2001);
        AudioRecorderDialog recorder = (AudioRecorderDialog) ShadowDialog.getLatestDialog();
        View button = recorder.findViewById(R.id.arlIbBtnRecorder);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(recorder.isRecording());
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        // The on-screen timer reposts itself at once: the clock moves on, and the looper runs task by task
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        for (int i = 0; i < 100 && recorder.isRecording(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertFalse(recorder.isRecording());
        recorder.findViewById(R.id.arlBtnCancel).performClick();
    }

    /** A finger stroke across the scribble pad on screen. */
    void scribble() {
        waitFor("the pad laid out", () -> main.findViewById(R.id.spRlColumn3) != null && main.findViewById(R.id.spRlColumn3).isShown()
                && ((ViewGroup) main.findViewById(R.id.spRlColumn3)).getChildAt(0).getWidth() > 0 && ((ViewGroup) main.findViewById(R.id.spRlColumn3)).getChildAt(0).getHeight() > 0);
        View pad = ((ViewGroup) main.findViewById(R.id.spRlColumn3)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 20, 15, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 30, 25, 0));
    }
}
