package com.pelvino.triton;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvino.triton.ContactsPickerFragment.PickerType;
import com.pelvino.triton.ChatHelper.CallInfo;
import com.pelvino.triton.ChatHelper.CallState;
import com.pelvino.triton.ChatHelper.CallType;
import com.pelvino.triton.ChatHelper.ChatMessage;
import com.pelvino.triton.ChatHelper.Contact;
import com.pelvino.triton.ChatHelper.MeetingInfo;
import com.pelvino.triton.ChatHelper.MessageStatus;
import com.pelvino.triton.ChatHelper.MessageType;
import com.pelvino.triton.ChatHelper.ParticipantEntry;
import com.pelvino.triton.ChatHelper.Referer;
import com.pelvino.triton.ChatHelper.ScreenType;
import com.pelvino.triton.ChatHelper.VideoLayout;
import com.pelvino.triton.ChatHelper.WhiteboardItem;
import com.pelvino.triton.apputils.AnimatedClickListener;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.CharacterInputFilter;
import com.pelvino.triton.apputils.ElapsedTimer;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.StringUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.TouchGestureHandler;
import com.pelvino.triton.apputils.MessageHelper;
import com.pelvino.triton.apputils.VibrationPlayer;
import com.pelvino.triton.apputils.ViewFeedback;
import com.pelvino.triton.dialog.PopupMenu2;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.triton.whiteboard.WhiteboardFragment;
import com.pelvino.tritonsdk.MOCA_DEVICE_INFO;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;
import com.pelvino.tritonsdk.OnMocaVideoListener;

import java.util.ArrayList;
import java.util.List;

public class CallViewFragment extends BaseFragment implements View.OnClickListener, ViewFeedback.ClickCallback, AnimatedClickListener.AnimationCallback, OnMocaVideoListener, SensorEventListener
{
    public static String callEventId;

    private static final String TAG = CallViewFragment.class.getSimpleName();

    /**
     * Shared by every instance because it is static; it holds the result of registerListener, so a
     * registration that returned false is attempted again on the next registerSensor call, and
     * unregisterSensor clears it.
     */
    private static boolean sensorRegistered = false;

    /**
     * Set to the call id when a stop-recording request is made from the More Options menu, and set
     * to empty just before a multi-party conference recording is started through the tag dialog.
     */
    public static String lastRecordedCallId = "";
    public static String lastRecordingUrl = "";

    /**
     * Resolved by loadCall from the call's number: the self contact for a conference whose number
     * is the local user's, otherwise an existing contact or a newly created one. Its groupId and
     * displayName feed the avatar, title, quick-reply chat and the IM and whiteboard actions.
     */
    private static Contact currentContact = null;

    /**
     * One timer shared across instances: setTimerActive(true) creates and starts it only when none
     * exists and then rebinds it to the current timerText, while setTimerActive(false) stops it
     * and drops the reference.
     */
    private static ElapsedTimer timer = null;

    /**
     * Id given to the remote video ImageView when onUpdateRemoteView attaches it to
     * remoteVideoContainer.
     */
    private static final int REMOTE_VIDEO_VIEW_ID = 740528154;

    /**
     * Static, so it outlives a recreated fragment; loadCall and updateState look the call up in
     * AppController by this id, and setCurrentCallId is the only writer in this class.
     */
    private static String currentCallId = null;

    /**
     * Raised by updateProximityFlag when it is asked to activate while a video call is on hold.
     * toggleHold checks it after a successful unhold and then runs updateState("active"), whose
     * Connected branch restores the local preview because the event ends with "active".
     */
    private static boolean holdProximityLock = false;

    /**
     * Assigned in onAttach through setInstance and read by getInstance and isCallActive, so other
     * classes reach the attached call screen without holding a reference.
     */
    private static CallViewFragment instance = null;

    private ImageView flipCameraButton;
    private FrameLayout remoteZoomHolder;
    private SeekBar remoteZoomSeekBar;
    private LinearLayout acceptRejectLayout;
    private CallExtraOptions extraOptionsPopup;
    private LinearLayout headerLayout;
    private LinearLayout footerOptionsLayout;
    private LinearLayout extraOptionBackground;
    private RelativeLayout videoHolder;
    private AlertDialog recordingTagDialog;
    private RelativeLayout localVideoFlipHolder;
    private AlertDialog addExternalDialog;
    private RelativeLayout spotlightLayout;
    private RelativeLayout dtmfKeypadLayout;
    private LinearLayout remoteVideoContainer;
    private LinearLayout localVideoContainer;
    private LinearLayout spotlightContainer;
    private RelativeLayout rootLayout;
    private SensorManager sensorManager;
    private ImageView viewModesButton;
    private PowerManager.WakeLock proximityWakeLock;
    private ImageView prevLayoutButton;
    private ImageView nextLayoutButton;
    private ImageView confSessionButton;
    private LinearLayout mediaQtyLayout;
    private ImageView mediaQtyVideo;
    private ImageView mediaQtyAudio;
    private TextView timerText;
    private TextView videoPauseNotice;
    private TextView confImCountText;
    private EditText dtmfTextPad;
    private ImageView lectureIcon;
    private ImageView recordingIcon;
    private LinearLayout recordingLayout;
    private TextView titleText;
    private TextView displayNameText;
    private TextView statusText;
    private TextView spotlightText;
    private ImageView bgIconImage;
    private ImageView incomingBuddyImage;
    private ImageView spotlightIcon;
    private LinearLayout cameraFlipLayout;
    private ImageView chatNewButton;
    private ImageView hangupButton;
    private ImageView acceptButton;
    private ImageView rejectButton;
    private ImageView remoteZoomButton;
    private ImageView speakerButton;
    private ImageView holdButton;

    /**
     * Name of the last lifecycle step seen. onStart reads it before overwriting it: after
     * onCreateView, onPause or onStop the call is reloaded through loadCall; after onResume or
     * onBackPressed it is not.
     */
    private String lastLifecycleEvent = "";

    /**
     * CallInfo currently shown. loadCall and every updateState call replace it with a fresh lookup
     * from AppController, and updateState can leave it null when the call has gone, which is why
     * the delayed tasks and several entry points check it before use.
     */
    private CallInfo callSession = null;

    /**
     * Raw status from the last updateStatus call that was not a recording event. retryStatusUpdate
     * feeds it back in so the hold, transfer, referer and lecture parts are recomputed from the
     * current flags without a new event.
     */
    private String lastStatusText = "";

    /**
     * Side length for the background icon: 128 dp on normal or small screens, otherwise 256 dp.
     * The incoming avatar is cut to 60 percent of it in onCreateView, so 256 dp becomes about 153
     * dp after the int cast.
     */
    private final int localVideoSize = ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 128 : 256);

    /**
     * Every named delayed task of this screen is posted here, which lets onPause remove the
     * pending ones by their Runnable references.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Posted eight seconds after a single tap brings the footer up; when it runs on a video call
     * it hides the footer options again.
     */
    private final Runnable hideFooterTask = () -> hideFooterIfActive();

    /**
     * Hides the remote zoom button and seek bar; resetZoomForPause and onPause remove any pending
     * copy.
     */
    private final Runnable hideZoomTask = () -> hideZoomControls();

    /**
     * Last key given to setVideoListener. A repeated key is ignored, so repeated state refreshes
     * do not re-register the listener.
     */
    private String currentKey = null;

    /**
     * Whether the local preview is meant to be on screen. A double tap on the remote video flips
     * it, updateLocalVideoMargin turns it into VISIBLE or INVISIBLE, and showCameraFlip keeps the
     * flip overlay hidden while it is false.
     */
    private boolean localVideoVisible = true;

    /**
     * Container of the local camera preview handed over by the SDK through onUpdateLocalView; null
     * until that callback has delivered one, so updateLocalVideoMargin returns early while it is
     * missing.
     */
    private LinearLayout localVideoView = null;

    /**
     * Posted two seconds after a camera stream reports a status other than start; when it runs it
     * re-registers the video listener through addDropPrompt, provided the call is still a
     * connected, unpaused video call that is not on hold.
     */
    private final Runnable videoPromptTask = () -> addDropPrompt();

    /**
     * Lower bound for the connected local preview, 9 by 16 dp; computeLocalVideoSize falls back to
     * exactly this pair when the scaled size is below it in either dimension.
     */
    private final int minWidthPx = ScreenUtils.dpToPx(9);
    private final int minHeightPx = ScreenUtils.dpToPx(16);

    /**
     * Upper bound on large and extra large screens, 288 by 352 dp, the same 9:11 shape as the
     * bound used for other screens.
     */
    private final int maxWidthPx = ScreenUtils.dpToPx(288);
    private final int maxHeightPx = ScreenUtils.dpToPx(352);

    /**
     * Upper bound on every other screen size, 144 by 176 dp.
     */
    private final int smallWidthPx = ScreenUtils.dpToPx(144);
    private final int smallHeightPx = ScreenUtils.dpToPx(176);

    /**
     * Sends callSession.zoomRequested to the SDK; scheduleHideControls reposts it so a burst of
     * zoom changes produces one request half a second after the last.
     */
    private final Runnable zoomTask = () -> applyZoom();

    /**
     * Hides the camera flip overlay and clears cameraFlipVisible. showCameraFlip posts it five
     * seconds after showing the overlay, and toggleHold posts it when the call goes on hold with
     * the overlay up.
     */
    private final Runnable hideFlipTask = new Runnable()
    {
        @Override
        public void run()
        {
            cameraFlipLayout.setVisibility(View.GONE);

            cameraFlipVisible = false;
        }
    };

    // Flips the local preview: pause and rotate back first, then switch camera and resume
    private final AnimatedClickListener.AnimationCallback flipAnimationCallback = new AnimatedClickListener.AnimationCallback()
    {
        // Alternates on each animation end: the end of the click animation sets it true, and the
        // end of the rotate-back animation sets it false again.
        boolean flipped = false;

        @Override
        public void onEvent(String type, View view)
        {
            try
            {
                if (type.equals("end"))
                {
                    flipped = !flipped;

                    if (flipped)
                    {
                        // Video is paused before the holder rotates back to 0 degrees over 750 ms,
                        // and the camera itself is switched only when that second animation ends.
                        Moca.instance().pause(callSession.callId);

                        ViewPropertyAnimator animator = localVideoFlipHolder.animate();

                        // The same callback is bound to the rotate-back animation, so its end
                        // re-enters onEvent with flipped already true and takes the other branch.
                        AnimatedClickListener.bindAnimator(localVideoFlipHolder, animator, CallViewFragment.this.flipAnimationCallback);

                        animator.setDuration(750L).rotationY(0.0F);
                    }

                    else
                    {
                        // The camera is switched while video is still paused from the first phase,
                        // and only then resumed.
                        Moca.instance().flipCamera(callSession.callId);
                        Moca.instance().resume(callSession.callId);

                        ViewPropertyAnimator animator = localVideoFlipHolder.animate();

                        // Null callback here, so the end of this animation does not start another
                        // cycle.
                        AnimatedClickListener.bindAnimator(localVideoFlipHolder, animator, null);

                        // If the overlay was still marked visible when the flip completes,
                        // showCameraFlip with visible false hides it now.
                        if (cameraFlipVisible)
                            showCameraFlip("anim", false);
                    }
                }
            }

            catch (Exception e)
            {
            }
        }
    };

    /**
     * Mirrors whether cameraFlipLayout was left VISIBLE by showCameraFlip; hideFlipTask clears it,
     * and taps on the preview use it to toggle the overlay.
     */
    private boolean cameraFlipVisible = false;

    /**
     * Undoes the disabling done by showZoomControls; the flip control is re-enabled only if the
     * layout exists and the call is still video.
     */
    private final Runnable enableFlipTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (cameraFlipLayout != null && callSession != null && callSession.isVideo())
                cameraFlipLayout.setEnabled(true);
        }
    };

    /**
     * Time of the last hang-up press accepted by isDoubleClick. It starts at construction time, so
     * a hang-up requested within 750 ms of the fragment being created is ignored as well.
     */
    private long lastClickTime = System.currentTimeMillis();

    /**
     * End-meeting confirmation; dismissEndMeetingDialog closes and forgets it on onStop, and
     * showEndMeetingDialog does not build a second one while it is showing.
     */
    private AlertDialog endMeetingDialog = null;

    /**
     * Popup opened from the chat button; its five items are rebuilt in quickReplyItems every time
     * it opens.
     */
    private PopupMenu2 quickReplyPopup = null;
    private final List<PopupMenu2.MenuItem2> quickReplyItems = new ArrayList<>();

    /**
     * True while the footer options row is shown, and written only by setFooterVisible. The drag
     * handler on the local preview works only while it is false, and the pinch zoom on the remote
     * video only while it is true.
     */
    private boolean extraOptionsVisible = false;

    /**
     * The More Options popup and its items, cleared and rebuilt by showMoreOptions on each
     * opening, and by refreshCallUi when the popup is already showing.
     */
    private PopupMenu2 moreOptionsPopup = null;
    private final List<PopupMenu2.MenuItem2> moreOptionsItems = new ArrayList<>();

    /**
     * Device chooser for moving the call to another device of the account; deviceItems holds one
     * entry per device, keyed by its index.
     */
    private PopupMenu2 switchDevicePopup = null;
    private final List<PopupMenu2.MenuItem2> deviceItems = new ArrayList<>();

    /**
     * Conference layout chooser opened from More Options; showLayoutMenu fills layoutItems with
     * the three layout choices each time it opens.
     */
    private PopupMenu2 layoutPopup = null;
    private final List<PopupMenu2.MenuItem2> layoutItems = new ArrayList<>();

    /**
     * Makes resetZoomForPause act once per fragment instance; it is set to true there and nothing
     * in this class sets it back.
     */
    private boolean zoomResetDone = false;

    /**
     * contentType marks this fragment as the call screen; onStart hands it to
     * MainActivity.onFragmentSelected.
     */
    public CallViewFragment()
    {
        contentType = ScreenType.CallView;
    }

    /**
     * Handles ADD in the external participant dialog. The entered number is trimmed; empty input
     * and the local user's own extension, compared without case, are dropped without feedback.
     * Otherwise a one-element list is sent to conferenceAddExternalParticipants and a toast
     * reports a non-OK status.
     */
    private void addExternalParticipant(EditText editText, DialogInterface dialog, int which)
    {
        dialog.dismiss();

        String extnId = editText.getText().toString().trim();

        if (!TextUtils.isEmpty(extnId) && !extnId.equalsIgnoreCase(MainActivity.accountInfo.profile.extnId))
        {
            List<String> userIds = new ArrayList<>();

            userIds.add(extnId);

            if (Moca.instance().conferenceAddExternalParticipants(callSession.callId, userIds) != MOCA_STATUS_CODE.MOCA_STATUS_OK)
            {
                LanguageManager.getLocalized("W107", "Unable to process. Try again later");
                ToastHelper.showToastWithDuration("Unable to process. Try again later", -1);
            }
        }
    }

    /**
     * Asks for a tag before a conference recording starts. OK runs startRecording with the entered
     * text, CANCEL runs onRecordingTagCancelled, and OK stays disabled until at least one
     * character is typed.
     */
    private void showRecordingTagDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());

        View view = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.dialog_record_tag_name, null);

        final EditText editText = (EditText) view.findViewById(R.id.drtnEtRecordingTag);

        LanguageManager.getLocalized("", "Recording tag name");
        builder.setMessage("Recording tag name");
        builder.setView(view);

        LanguageManager.getLocalized("D22", "CANCEL");

        builder.setNegativeButton("CANCEL", (dialog, which) -> onRecordingTagCancelled(dialog, which));

        LanguageManager.getLocalized("", "OK");

        builder.setPositiveButton("OK", (dialog, which) -> startRecording(editText, dialog, which));

        recordingTagDialog = builder.create();

        recordingTagDialog.setCancelable(true);

        recordingTagDialog.setOnDismissListener(dialog -> dialog.dismiss());

        recordingTagDialog.show();

        // AlertDialog creates its buttons when it is shown, so the positive button can only be
        // fetched and disabled after show().
        recordingTagDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Re-evaluated on every edit, so clearing the field disables OK again.
                recordingTagDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(s) && s.length() > 0);
            }
        });
    }

    /**
     * Adds or removes video on the current call through one of four SDK calls, chosen by the
     * conference flag and the current media. A conference with video drops it, and with add set
     * re-adds it three seconds later; a conference without video adds it with the given direction
     * once the camera permission is held; a plain call adds or removes video. Only an OK status
     * updates the session and redraws; any other status shows a toast.
     */
    private void changeVideo(String direction, boolean add)
    {
        if (!callSession.canPerform("adddropvideo"))
            return;

        MOCA_STATUS_CODE status;

        if (callSession.isConference)
        {
            if (callSession.isVideo())
            {
                status = Moca.instance().conferenceDropVideo(callSession.callId);

                // Trace for Drop Self Video with receiving allowed: changeVideo("recvonly", true)
                // drops video here, then retryVideo runs toggleVideo("recvonly"), which is
                // changeVideo("recvonly", false); if the call no longer reports video by then,
                // that pass adds it back as recvonly and stores the direction.
                if (add)
                {
                    if (direction.equals("recvonly") && !callSession.canReceiveVideo())
                        return;

                    // Re-add the video with the requested direction once the drop has gone through
                    uiHandler.postDelayed(() -> retryVideo(direction), 3000L);
                    // Returning here skips the status handling below, so the drop's result is not
                    // reported and the session flags are left to the later pass.
                    return;
                }

                // A plain drop clears the stored direction, which updateLayoutVisibility reads to
                // decide whether the local container is shown.
                callSession.mediaDirection = "";
            }

            else
            {
                // Request code 2016 ties this to onPermissionsResult, which on a grant calls
                // toggleVideo with an empty direction, so the retried add uses sendrecv whatever
                // direction was asked for here.
                if (!PermissionHelper.checkPermission(Permission.CAMERA, false))
                {
                    PermissionHelper.requestPermissions(2016, Permission.CAMERA);
                    return;
                }

                // An empty direction is sent as sendrecv, but mediaDirection keeps the raw value,
                // so it stays empty in that case.
                if (TextUtils.isEmpty(direction))
                    status = Moca.instance().conferenceAddVideo(callSession.callId, "sendrecv");

                else
                    status = Moca.instance().conferenceAddVideo(callSession.callId, direction);

                callSession.mediaDirection = direction;
            }
        }

        else if (callSession.isVideo())
            status = Moca.instance().callRemoveVideo(callSession.callId);

        else
        {
            if (!PermissionHelper.checkPermission(Permission.CAMERA, false))
            {
                PermissionHelper.requestPermissions(2016, Permission.CAMERA);
                return;
            }

            // Video cannot be added while the remote party holds the call; the user gets a toast
            // and nothing is sent.
            if (callSession.remoteHold)
            {
                LanguageManager.getLocalized("", "Unable to process due to remote party hold");

                ToastHelper.showToastWithDuration("Unable to process due to remote party hold", contentType.ordinal());
                return;
            }

            status = Moca.instance().callAddVideo(callSession.callId);
        }

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
        {
            // Checked after the SDK call, so the remote camera control is reset only when the call
            // reports video at this point.
            if (callSession.isVideo())
                Moca.instance().feccReset(callSession.callId, false);

            if (callSession.isConference)
            {
                if (callSession.isVideo())
                {
                    // When a party is pinned, the spotlight is cleared by sending an empty
                    // spotlight request, and only an OK result clears the pending spotlight URI.
                    if (!TextUtils.isEmpty(callSession.pinnedParty) && Moca.instance().conferenceSpotlight(callSession.callId, "") == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                        callSession.pendingSpotlightUri = "";

                    // Conference video that is present after the change is not paused; a
                    // receive-only add marks own video as paused.
                    callSession.isVideoMuted = false;
                }

                else if (direction.equalsIgnoreCase("recvonly"))
                    callSession.isVideoMuted = true;

                // Every successful conference video change resets the layout to vad before the
                // local container visibility is recomputed.
                if (!callSession.videoLayout.equalsIgnoreCase("vad"))
                    callSession.videoLayout = "vad";

                updateLayoutVisibility();
            }

            refreshUi();
        }

        else
        {
            LanguageManager.getLocalized("T90", "Unable to process.");

            ToastHelper.showToastWithDuration("Unable to process.", contentType.ordinal());
        }
    }

    /**
     * Closing any existing popup first lets show=false act as a plain dismiss, and lets
     * refreshDeviceMenu rebuild the list by calling false then true.
     */
    private void showSwitchDeviceMenu(boolean show)
    {
        if (switchDevicePopup != null)
        {
            switchDevicePopup.dismiss();
            switchDevicePopup = null;
        }

        if (!show)
            return;

        deviceItems.clear();

        final List<MOCA_DEVICE_INFO> devices = AppController.getInstance().getDevices();

        // Only the first device whose name equals this device's name is disabled and marked, so a
        // second device with the same name stays selectable.
        boolean markOwn = true;

        for (int i = 0; i < devices.size(); i++)
        {
            // The key is the list index as text; onDeviceChosen parses it back, so key "2" selects
            // devices.get(2).
            PopupMenu2.MenuItem2 item = new PopupMenu2.MenuItem2("" + i, -1, devices.get(i).name);

            if (markOwn && item.label.equals(MainActivity.accountInfo.deviceName))
            {
                item.enabled = false;

                item.label = String.format("%s [You]", item.label);

                markOwn = false;
            }

            deviceItems.add(item);
        }

        LanguageManager.getLocalized("D318", "Switch Device");

        switchDevicePopup = new PopupMenu2(getActivity(), -1, null, "Switch Device");

        // The same list object used to build the items is passed to onDeviceChosen, so the keys
        // index into it.
        switchDevicePopup.setItems(deviceItems, (pos, selected, item) -> onDeviceChosen(devices, pos, selected, item));

        switchDevicePopup.setWidth(ScreenUtils.dpToPx(350));
        switchDevicePopup.setItemPadding(ScreenUtils.dpToPx(10));
        switchDevicePopup.setCancelableOnTouchOutside(true);

        switchDevicePopup.show();
    }

    private void showAddParticipant()
    {
        ContactsPickerFragment.openPicker(callSession.isVideo() ? PickerType.GroupVideoCall : PickerType.GroupAudioCall, currentContact.groupId, callSession.callId, "add participant", "");
    }

    /**
     * Handles a tap in the footer options row. The label is lower-cased and stripped of spaces
     * before matching, so "DTMF Keypad" becomes "dtmfkeypad". After the action, audio calls other
     * than hang-up refresh the footer items, and video calls cancel the pending auto-hide and run
     * showFooter(true), which hides the footer options.
     */
    private void onMoreOptionSelected(PopupMenu2.MenuItem2 item)
    {
        final String label = item.label.toLowerCase().replace(" ", "");

        switch (label)
        {
            case "speaker":
            {
                toggleSpeaker();
                break;
            }

            case "dtmfkeypad":
            {
                toggleDtmfKeypad();
                break;
            }

            case "addparty":
            {
                if (!callSession.canPerform("addparty"))
                    return;

                // In a conference the picker opens only if the session also allows addparty; a
                // plain call opens it with no group id.
                if (callSession.isConference)
                {
                    if (callSession.isActionAllowed("addparty"))
                        showAddParticipant();

                    break;
                }

                ContactsPickerFragment.openPicker(callSession.isVideo() ? PickerType.GroupVideoCall : PickerType.GroupAudioCall, "", callSession.callId, "add participant", "");
                break;
            }

            case "hang":
            {
                hangUp("end");
                break;
            }

            case "hold":
            {
                toggleHold();
                break;
            }

            case "mute":
            {
                // In a scheduled conference, a participant muted by the host who lacks the invite
                // right gets a toast instead of a mute toggle.
                if (callSession.isConference && callSession.isScheduled)
                {
                    ParticipantEntry self = callSession.getLocalParticipant();

                    if (!callSession.isActionAllowed("invite") && self != null && self.mutedByHost)
                    {
                        LanguageManager.getLocalized("", "You have been muted by Host");
                        ToastHelper.showToastWithDuration("You have been muted by Host", -1);

                        return;
                    }
                }

                toggleMute();
                break;
            }

            case "pause":
            {
                togglePause();
                break;
            }

            case "video":
            {
                toggleVideo("");
                break;
            }

            case "moreoptions":
            {
                showMoreOptions(true);
                break;
            }

            default:
                break;
        }

        // The action can end the call, and updateState reassigns callSession from AppController,
        // which yields null once the call is gone.
        if (callSession == null)
            return;

        if (!callSession.isVideo() && !label.equals("hang"))
        {
            if (!callSession.isVideo())
                extraOptionsPopup.update(true, callSession);
        }

        else
        {
            uiHandler.removeCallbacks(hideFooterTask);

            showFooter(true);
        }
    }

    /**
     * Shows the DTMF pad if hidden and hides it if shown; onBackPressed and the End state also
     * hide it.
     */
    private void toggleDtmfKeypad()
    {
        dtmfKeypadLayout.setVisibility(dtmfKeypadLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    private void onViewModesClicked()
    {
    }

    /**
     * Flips the camera directly through the SDK. For a non-conference call zoomed away from 1.0,
     * remote camera control is reset and the requested zoom set back to 1.0 first.
     * showZoomControls(4000) then keeps the flip overlay control disabled for four seconds.
     */
    private void flipCameraAction()
    {
        if (!callSession.canPerform("flip"))
            return;

        if (!callSession.isConference && callSession.zoomLevel != 1.0F)
        {
            Moca.instance().feccReset(callSession.callId, true);
            callSession.setZoomRequested(1.0F);
        }

        showZoomControls(4000L);

        if (Moca.instance().flipCamera(callSession.callId) != MOCA_STATUS_CODE.MOCA_STATUS_OK)
        {
            LanguageManager.getLocalized("T90", "Unable to process.");

            ToastHelper.showToastWithDuration("Unable to process.", contentType.ordinal());
        }
    }

    /**
     * Applies a choice from the layout picker. Only the three layout keys send a request, and the
     * value is stored upper-cased, so "grid" is saved as "GRID"; other code compares it with
     * equalsIgnoreCase. For any other key status stays null and no toast is shown. The layout
     * buttons are refreshed only for a connected conference.
     */
    private void onLayoutChosen(int pos, boolean selected, PopupMenu2.MenuItem2 item)
    {
        if (selected)
        {
            MOCA_STATUS_CODE status = null;

            switch (item.key)
            {
                case "vad":
                case "grid":
                case "slide":
                {
                    callSession.videoLayout = item.key.toUpperCase();

                    status = Moca.instance().conferenceVideoLayoutChange(callSession.callId, callSession.videoLayout);

                    break;
                }

                default:
                    break;
            }

            if (status != null && status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
            {
                LanguageManager.getLocalized("W107", "Unable to process. Try again later");
                ToastHelper.showToastWithDuration("Unable to process. Try again later", -1);
            }

            if (callSession.isConnected() && callSession.isConference)
                updateLayoutButtons();
        }

        showMoreOptions(false);
    }

    /**
     * Puts the call on hold or resumes it. Resuming is refused with a toast when AppController
     * reports another active call. One of four SDK calls is chosen from the conference and hold
     * flags, and only an OK status flips onHold and redraws the hold icon and status.
     */
    private void toggleHold()
    {
        if (!callSession.canPerform("hold"))
            return;

        if (callSession.onHold && AppController.getInstance().hasActiveCallWith(callSession.callId))
        {
            LanguageManager.getLocalized("", "Another call is active");
            ToastHelper.showToastWithDuration("Another call is active", contentType.ordinal());

            return;
        }

        MOCA_STATUS_CODE status = callSession.isConference
                ? callSession.onHold ? Moca.instance().conferenceUnHold(callSession.callId) : Moca.instance().conferenceHold(callSession.callId)
                : callSession.onHold ? Moca.instance().callUnhold(callSession.callId) : Moca.instance().callHold(callSession.callId);

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
        {
            callSession.onHold = !callSession.onHold;

            updateHoldIcon();
            // retryStatusUpdate recomputes the status text so it gains or loses the hold wording.
            retryStatusUpdate();

            // After resuming a video call the remote camera control is reset.
            if (!callSession.onHold && callSession.isVideo())
                Moca.instance().feccReset(callSession.callId, false);

            if (callSession.isVideo())
            {
                uiHandler.removeCallbacks(hideFooterTask);

                showFooter(true);
            }

            else
                extraOptionsPopup.update(true, callSession);

            // A hold proximity flag raised while this video call was held leads to a full redraw
            // with the "active" event once the call resumes.
            if (holdProximityLock && !callSession.onHold)
                updateState("active");

            // Forced, so holdProximityLock is cleared in every case after a successful toggle.
            updateProximityFlag(false, true);

            // The flip overlay is hidden through hideFlipTask when the call goes on hold with it
            // showing.
            if (callSession.onHold && cameraFlipLayout.getVisibility() == View.VISIBLE)
                uiHandler.post(hideFlipTask);
        }

        else
        {
            LanguageManager.getLocalized("T90", "Unable to process.");

            ToastHelper.showToastWithDuration("Unable to process.", contentType.ordinal());
        }
    }

    /**
     * Mutes or unmutes the local microphone. While on hold no SDK call is made, status stays null,
     * and neither the flag nor a toast changes; an OK result flips isMuted.
     */
    private void toggleMute()
    {
        if (!callSession.canPerform("mute"))
            return;

        MOCA_STATUS_CODE status = null;

        if (!callSession.onHold)
        {
            if (callSession.isConference)
                status = callSession.isMuted ? Moca.instance().conferenceSelfUnmute(callSession.callId) : Moca.instance().conferenceSelfMute(callSession.callId);

            else
                status = callSession.isMuted ? Moca.instance().callUnmute(callSession.callId) : Moca.instance().callMute(callSession.callId);
        }

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
            callSession.isMuted = !callSession.isMuted;

        else if (status != null)
        {
            LanguageManager.getLocalized("T90", "Unable to process.");

            ToastHelper.showToastWithDuration("Unable to process.", contentType.ordinal());
        }
    }

    /**
     * Applies a choice from the More Options popup. Keys come from showMoreOptions and
     * addMoreOptionItems. Only the screen share case assigns status, so the shared failure toast
     * at the end applies to it alone; the other cases report their own failures. The early returns
     * for refused actions skip the final showMoreOptions(false).
     */
    private void onMoreOptionPicked(int pos, boolean selected, PopupMenu2.MenuItem2 item)
    {
        if (selected)
        {
            MOCA_STATUS_CODE status = null;

            switch (item.key)
            {
                case "add participant":
                {
                    if (!callSession.canPerform("addparty"))
                        return;

                    if (callSession.isConference)
                    {
                        if (callSession.isActionAllowed("addparty"))
                            showAddParticipant();

                        break;
                    }

                    // Outside a conference, adding people requires the Conference subscription;
                    // without it a subscription prompt is shown.
                    if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.Conference))
                    {
                        ContactsPickerFragment.openPicker(callSession.isVideo() ? PickerType.GroupVideoCall : PickerType.GroupAudioCall, "", callSession.callId, "add participant", "");
                        break;
                    }

                    AppUtils.showSubscriptionRequired();
                    break;
                }

                case "self mute":
                {
                    toggleMute();
                    break;
                }

                case "dropselfvideo":
                {
                    // With receiving allowed this drops own video and re-adds it receive-only
                    // three seconds later; without it the video is only dropped.
                    if (callSession.isButtonAllowed("dropselfvideo"))
                        changeVideo("recvonly", callSession.canReceiveVideo());

                    break;
                }

                case "add external participant":
                {
                    if (!callSession.canPerform("addparty"))
                        return;

                    showAddExternalDialog();
                    break;
                }

                case "merge calls":
                {
                    if (!callSession.canPerform("merge"))
                        return;

                    if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.Conference))
                    {
                        // The merging flag is toggled and the sessions screen opens with
                        // "mergecalls::" plus this call id as its argument.
                        callSession.merging = !callSession.merging;

                        MainActivity.getInstance().showScreen(ScreenType.ActiveSessions, "mergecalls::" + callSession.callId);
                        break;
                    }

                    AppUtils.showSubscriptionRequired();
                    break;
                }

                case "addvideo":
                {
                    toggleVideo("");
                    break;
                }

                case "dtmf keypad":
                {
                    toggleDtmfKeypad();
                    break;
                }

                // Recording has three paths. A conference with more than two parties stops an
                // active recording, or else opens the tag dialog. A two-party conference or plain
                // call stops an active recording; when not recording, a plain call starts through
                // CallHelper while a two-party conference falls through to the tag dialog.
                case "record":
                {
                    boolean conference = callSession.isConference;

                    if (conference && !callSession.twoPartyConference)
                    {
                        if (callSession.recording)
                        {
                            lastRecordedCallId = callSession.callId;

                            LanguageManager.getLocalized("", "Meeting recording has been stopped");
                            ToastHelper.showToastWithDuration("Meeting recording has been stopped", contentType.ordinal());

                            if (Moca.instance().updateRecording(callSession.callId, callSession.recordingId, "recordstop", callSession.recordingTag) == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                            {
                                callSession.recording = false;

                                statusText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                            }

                            break;
                        }

                        lastRecordedCallId = "";
                    }

                    else
                    {
                        if (callSession.recording)
                        {
                            lastRecordedCallId = callSession.callId;

                            if (Moca.instance().updateRecording(callSession.callId, callSession.recordingId, "recordstop", callSession.recordingTag) == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                            {
                                callSession.recording = false;

                                LanguageManager.getLocalized("", "Recording has been stopped");
                                ToastHelper.showToastWithDuration("Recording has been stopped", contentType.ordinal());

                                statusText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);

                                // Six seconds after a successful stop, onRecordingTimeout asks
                                // CallHelper to stop the call recording for the other party.
                                uiHandler.postDelayed(() -> onRecordingTimeout(), 6000L);
                            }

                            break;
                        }

                        if (!conference)
                        {
                            CallHelper.startCallRecording(callSession.callId, callSession.number, callSession.isVideo());
                            break;
                        }
                    }

                    showRecordingTagDialog();
                    break;
                }

                case "end meeting":
                {
                    hangUp("end");
                    break;
                }

                case "call transfer":
                {
                    if (!callSession.canPerform("transfer"))
                        return;

                    if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.CallTransfer))
                    {
                        ContactsPickerFragment.launchPicker(PickerType.CallTransfer, null, callSession.callId);
                        break;
                    }

                    AppUtils.showSubscriptionRequired();
                    break;
                }

                case "change video layout":
                {
                    showLayoutMenu(true);
                    break;
                }

                case "pausevideo":
                {
                    togglePause();
                    break;
                }

                case "hold":
                {
                    toggleHold();
                    break;
                }

                case "record pause":
                {
                    if (callSession.recording && callSession.isConference)
                    {
                        // The toast text is chosen before isPaused flips, so pausing shows "Pause
                        // Recording" and resuming shows "Resume Recording".
                        if (Moca.instance().updateRecording(callSession.callId, callSession.recordingId, callSession.isPaused ? "recordresume" : "recordpause", callSession.recordingTag) == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                        {
                            ToastHelper.showToastWithDuration(callSession.isPaused ? "Resume Recording" : "Pause Recording", contentType.ordinal());

                            callSession.isPaused = !callSession.isPaused;
                        }
                    }

                    break;
                }

                case "addselfvideo":
                {
                    changeVideo("sendrecv", true);
                    break;
                }

                case "cancel recording":
                {
                    if (callSession.recording)
                    {
                        if (Moca.instance().updateRecording(callSession.callId, callSession.recordingId, "recordcancel", callSession.recordingTag) == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                        {
                            callSession.recording = false;

                            statusText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);

                            updateRecordingIcon();

                            LanguageManager.getLocalized("", "Recording canceled");
                            ToastHelper.showToastWithDuration("Recording canceled", contentType.ordinal());
                        }

                        // For an upgraded call, onRecordingCancelTimeout runs two seconds later
                        // whether or not the cancel request succeeded.
                        if (callSession.callUpgraded)
                        {
                            uiHandler.postDelayed(() -> onRecordingCancelTimeout(), 2000L);
                        }
                    }

                    break;
                }

                case "conference ds":
                case "conference ft":
                {
                    // A conference gets its conference chat from AppController; a plain call uses
                    // the contact found for the call's number.
                    Contact thread = callSession.isConference
                            ? AppController.getInstance().createConferenceChat(callSession, callSession.subject)
                            : AppController.getInstance().findContact(callSession.number);

                    // The chat screen is opened with pendingAction set to "filetransfer" or
                    // "docshare".
                    thread.pendingAction = item.key.equals("conference ft") ? "filetransfer" : "docshare";

                    MainActivity.getInstance().showScreen(ScreenType.ChatView, thread);

                    break;
                }

                case "conference im":
                {
                    String chatId;

                    if (callSession.isConference)
                    {
                        // Each feature is recorded once in openedFeatures.
                        if (!callSession.openedFeatures.contains("im"))
                            callSession.openedFeatures.add("im");

                        callSession.featureOpened = true;

                        // The chat id is the conference chat's groupId for a conference, or the
                        // remote number for a plain call.
                        chatId = AppController.getInstance().createConferenceChat(callSession, currentContact.displayName).groupId;
                    }

                    else
                        chatId = callSession.number;

                    MainActivity.getInstance().openChat(chatId);

                    break;
                }

                case "conference wb":
                {
                    if (!callSession.openedFeatures.contains("wb"))
                        callSession.openedFeatures.add("wb");

                    currentContact.whiteboardOpened = true;

                    callSession.featureOpened = true;

                    // A null session id means the whiteboard could not be started; the toast is
                    // shown and the early return leaves the popup open.
                    String sessionId = WhiteboardFragment.startWbSession("", callSession.callId);

                    if (sessionId == null)
                    {
                        LanguageManager.getLocalized("W107", "Unable to process. Try again later");
                        ToastHelper.showToastWithDuration("Unable to process. Try again later", contentType.ordinal());
                        return;
                    }

                    Contact thread = AppController.getInstance().createConferenceChat(callSession, callSession.subject);

                    WhiteboardItem whiteboardItem = WhiteboardFragment.findWbSession(sessionId);

                    // When no whiteboard entry exists for the returned id, a live conference entry
                    // is registered, titled from the conference chat and keyed by the call id.
                    if (whiteboardItem == null)
                    {
                        whiteboardItem = new WhiteboardItem();

                        whiteboardItem.isActive = true;
                        whiteboardItem.liveConf = true;
                        whiteboardItem.title = thread.displayName;
                        whiteboardItem.sessionId = callSession.callId;

                        WhiteboardFragment.wbSessions.add(whiteboardItem);
                    }

                    MainActivity.getInstance().showScreen(ScreenType.Whiteboard, whiteboardItem);

                    break;
                }

                case "screen share":
                {
                    CallState shareState = callSession.screenShareState;

                    // Joining is offered only when sharing is neither connecting nor connected;
                    // once it is, the same item opens the screen share view.
                    if (shareState != CallState.Connecting && shareState != CallState.Connected)
                    {
                        if (!callSession.canPerform("ssjoin"))
                            return;

                        status = Moca.instance().conferenceSharingJoin(callSession.callId);

                        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                            callSession.screenShareState = CallState.Connecting;

                        break;
                    }

                    MainActivity.getInstance().showScreen(ScreenType.ScreenShare, callSession.callId);
                    break;
                }

                case "switch device":
                {
                    if (!callSession.canPerform("switch"))
                        return;

                    showSwitchDeviceMenu(true);
                    break;
                }

                case "sessions":
                {
                    CallHelper.showConferenceMenu(true, "callview", callSession);
                    break;
                }

                case "active sessions":
                {
                    MainActivity.getInstance().showScreen(ScreenType.ActiveSessions, "activesession");
                    break;
                }

                default:
                    break;
            }

            if (status != null && status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
            {
                LanguageManager.getLocalized("W107", "Unable to process. Try again later");
                ToastHelper.showToastWithDuration("Unable to process. Try again later", -1);
            }
        }

        showMoreOptions(false);
    }

    /**
     * Toggles the speakerphone through CallHelper. Nothing is sent while on hold; an OK status
     * flips speakerOn, and onActionDone then picks the speaker icon from the new value.
     */
    private void toggleSpeaker()
    {
        MOCA_STATUS_CODE status = null;

        if (!callSession.onHold)
        {
            status = CallHelper.setSpeakerphone(!callSession.speakerOn);
        }

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
            callSession.speakerOn = !callSession.speakerOn;

        else if (status != null)
        {
            LanguageManager.getLocalized("T90", "Unable to process.");

            ToastHelper.showToastWithDuration("Unable to process.", contentType.ordinal());
        }
    }

    /**
     * Refreshes the local video container, then shows the lecture icon for a connected call with a
     * lecture mode set: blue when the mode is "party", red for any other non-empty mode. In
     * "party" mode the zoom is also reset once through resetZoomForPause.
     */
    private void updateLectureIcon()
    {
        updateLayoutVisibility();

        if (callSession.getLectureMode().equals("party"))
            resetZoomForPause();

        if (callSession.isConnected())
        {
            String mode = callSession.getLectureMode();

            if (!TextUtils.isEmpty(mode))
            {
                lectureIcon.setVisibility(View.VISIBLE);

                lectureIcon.setColorFilter(mode.equals("party") ? Color.BLUE : Color.RED);

                return;
            }
        }

        lectureIcon.setVisibility(View.GONE);
    }

    /**
     * Pauses or resumes own video, using the conference or plain-call SDK method. Nothing is sent
     * while on hold; an OK result flips isVideoMuted, and resuming also resets remote camera
     * control.
     */
    private void togglePause()
    {
        if (!callSession.canPerform("pause"))
            return;

        MOCA_STATUS_CODE status = null;

        if (!callSession.onHold)
        {
            if (callSession.isConference)
                status = callSession.isVideoMuted ? Moca.instance().conferenceResumeVideo(callSession.callId) : Moca.instance().conferencePauseVideo(callSession.callId);

            else
                status = callSession.isVideoMuted ? Moca.instance().resume(callSession.callId) : Moca.instance().pause(callSession.callId);
        }

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
        {
            callSession.isVideoMuted = !callSession.isVideoMuted;

            if (!callSession.isVideoMuted)
                Moca.instance().feccReset(callSession.callId, false);
        }

        else if (status != null)
        {
            LanguageManager.getLocalized("T90", "Unable to process.");

            ToastHelper.showToastWithDuration("Unable to process.", contentType.ordinal());
        }
    }

    /**
     * Cancelling the tag dialog records the recording as off with no tag, without contacting the
     * SDK.
     */
    private void onRecordingTagCancelled(DialogInterface dialog, int which)
    {
        dialog.dismiss();

        callSession.recordingState = "off";
        callSession.recordingTag = "";
    }

    /**
     * Sizes the local preview holder. restore=true runs the zoom-out animation, whose end calls
     * back with restore=false through onEndAnimationDone. A connected call gets its size from
     * computeLocalVideoSize; any other state fills the parent, so the preview covers the screen
     * while the call is set up.
     */
    private void updateLocalVideoLayout(boolean restore)
    {
        if (!callSession.isVideo())
            return;

        if (restore)
        {
            localVideoView.setClipToOutline(true);

            AnimatedClickListener.runAnimation(localVideoFlipHolder, R.anim.cam_zoom_out, (endState, view) -> onEndAnimationDone(endState, view));

            return;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) localVideoFlipHolder.getLayoutParams();

        int height;

        if (callSession.state == CallState.Connected)
        {
            int[] size = computeLocalVideoSize();

            // Null means the root has not been measured yet; the current layout parameters are
            // kept.
            if (size == null)
                return;

            layoutParams.width = size[0];
            height = size[1];
        }

        else
        {
            height = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        }

        layoutParams.height = height;

        localVideoFlipHolder.setLayoutParams(layoutParams);

        // Raised after the resize so the flip overlay stays drawn above the preview.
        cameraFlipLayout.bringToFront();
    }

    /**
     * Deletes the character before the cursor. With text "123" and the cursor after the 3, one
     * press leaves "12" with the cursor at 2; nothing happens with an empty field or the cursor at
     * 0.
     */
    private void deleteDtmfDigit()
    {
        String txt = dtmfTextPad.getText().toString();
        int count = dtmfTextPad.getSelectionStart();

        if (txt.length() != 0 && count != 0)
        {
            dtmfTextPad.getText().delete(count - 1, count);

            int newCount = dtmfTextPad.getSelectionStart();

            SpannableStringBuilder builder = new SpannableStringBuilder(dtmfTextPad.getText());

            builder.setSpan(txt, 0, newCount, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            dtmfTextPad.setText(builder);
            dtmfTextPad.setSelection(newCount);
        }
    }

    /**
     * Closes the quick-reply popup, if any, and forgets it.
     */
    private void dismissQuickReplies()
    {
        if (quickReplyPopup != null)
        {
            quickReplyPopup.dismiss();
            quickReplyPopup = null;
        }
    }

    /**
     * Starts a conference recording with the tag entered in the dialog. The recording id is the
     * current time in milliseconds as text, and the same id and tag are sent later with pause,
     * stop and cancel. On success the session is marked recording with state "on", and the toast
     * wording depends on whether the call was upgraded.
     */
    private void startRecording(EditText editText, DialogInterface dialog, int which)
    {
        dialog.dismiss();

        callSession.recordingTag = editText.getText().toString().trim();

        callSession.recordingId = "" + System.currentTimeMillis();

        String msg;
        int duration;

        if (Moca.instance().updateRecording(callSession.callId, callSession.recordingId, "recordstart", callSession.recordingTag) == MOCA_STATUS_CODE.MOCA_STATUS_OK)
        {
            callSession.recording = true;
            callSession.recordingState = "on";

            msg = callSession.callUpgraded ? "Recording has been started" : "Meeting recording has been started";

            LanguageManager.getLocalized("", msg);

            duration = contentType.ordinal();
        }

        else
        {
            msg = "Unable to process. Try again later";

            LanguageManager.getLocalized("W107", "Unable to process. Try again later");

            duration = -1;
        }

        ToastHelper.showToastWithDuration(msg, duration);
    }

    /**
     * Dismissing only when showing and then nulling the field lets this be called repeatedly from
     * lifecycle methods.
     */
    private void dismissEndMeetingDialog()
    {
        if (endMeetingDialog != null)
        {
            if (endMeetingDialog.isShowing())
                endMeetingDialog.dismiss();

            endMeetingDialog = null;
        }
    }

    /**
     * Closes the add-external dialog if open and forgets it; onPause calls this.
     */
    private void dismissAddExternalDialog()
    {
        if (addExternalDialog != null)
        {
            if (addExternalDialog.isShowing())
                addExternalDialog.dismiss();

            addExternalDialog = null;
        }
    }

    /**
     * Closes the tag dialog if open and forgets it; onPause and the recording status events call
     * this.
     */
    private void dismissRecordingTagDialog()
    {
        if (recordingTagDialog != null)
        {
            if (recordingTagDialog.isShowing())
                recordingTagDialog.dismiss();

            recordingTagDialog = null;
        }
    }

    /**
     * Switches the call to the chosen device. The disabled entry for this device does nothing. An
     * OK result tags the session with "tagswitchdevice" and toasts the target name, a
     * subscription-required status shows the subscription prompt, and any other status a generic
     * toast. The popup is closed in every path except the disabled-entry return.
     */
    private void onDeviceChosen(List<MOCA_DEVICE_INFO> devices, int pos, boolean selected, PopupMenu2.MenuItem2 item)
    {
        if (selected)
        {
            if (!item.enabled)
                return;

            MOCA_STATUS_CODE status = Moca.instance().switchDevice(callSession.callId, devices.get(Integer.parseInt(item.key)).id);

            if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
            {
                callSession.attributes.put("tagswitchdevice", "true");

                String msg = "Switch device to '" + item.label + "'";

                LanguageManager.getLocalized("D318", msg);
                ToastHelper.showToastWithDuration(msg, -1);
            }

            else if (status == MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED)
                AppUtils.showSubscriptionRequired();

            else
            {
                LanguageManager.getLocalized("W107", "Unable to process. Try again later");
                ToastHelper.showToastWithDuration("Unable to process. Try again later", -1);
            }
        }

        showSwitchDeviceMenu(false);
    }

    /**
     * Binds the DTMF keypad. Every key, delete included, goes to onClick. The soft keyboard is
     * suppressed while the cursor stays visible, so digits from the on-screen pad insert at the
     * cursor position.
     */
    private void setupDtmfPad(View view)
    {
        dtmfKeypadLayout = (RelativeLayout) view.findViewById(R.id.callvfRlDTMFKeypad);

        ImageView key1 = (ImageView) view.findViewById(R.id.cvdIvPad1);
        ImageView key2 = (ImageView) view.findViewById(R.id.cvdIvPad2);
        ImageView key3 = (ImageView) view.findViewById(R.id.cvdIvPad3);
        ImageView key4 = (ImageView) view.findViewById(R.id.cvdIvPad4);
        ImageView key5 = (ImageView) view.findViewById(R.id.cvdIvPad5);
        ImageView key6 = (ImageView) view.findViewById(R.id.cvdIvPad6);
        ImageView key7 = (ImageView) view.findViewById(R.id.cvdIvPad7);
        ImageView key8 = (ImageView) view.findViewById(R.id.cvdIvPad8);
        ImageView key9 = (ImageView) view.findViewById(R.id.cvdIvPad9);
        ImageView key0 = (ImageView) view.findViewById(R.id.cvdIvPad0);

        ImageView keyStar = (ImageView) view.findViewById(R.id.cvdIvPadStar);
        ImageView keyHash = (ImageView) view.findViewById(R.id.cvdIvPadHash);

        ImageView keyDelete = (ImageView) view.findViewById(R.id.cvdIvDelete);

        dtmfTextPad = (EditText) view.findViewById(R.id.cvdEtTextPad);
        dtmfTextPad.setCursorVisible(true);
        dtmfTextPad.setShowSoftInputOnFocus(false);

        key1.setOnClickListener(this);
        key2.setOnClickListener(this);
        key3.setOnClickListener(this);
        key4.setOnClickListener(this);
        key5.setOnClickListener(this);
        key6.setOnClickListener(this);
        key7.setOnClickListener(this);
        key8.setOnClickListener(this);
        key9.setOnClickListener(this);
        key0.setOnClickListener(this);

        keyStar.setOnClickListener(this);
        keyHash.setOnClickListener(this);

        keyDelete.setOnClickListener(this);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dtmfKeypadLayout.getLayoutParams();

        // Both placement rules are removed first so the one added next is the only one in effect:
        // bottom-aligned on normal or small screens, centred otherwise.
        layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        layoutParams.addRule(ScreenUtils.isNormalOrSmall ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.CENTER_IN_PARENT);

        layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

        dtmfKeypadLayout.setLayoutParams(layoutParams);
    }

    /**
     * Common end of hang-up, leave and end-for-all once the SDK has answered. On OK it stops the
     * call's audio, resets the audio mode, records the end reason, marks the call End, stops the
     * timer and redraws; 250 ms later finishCallEnd removes the call and leaves the screen. A
     * failing status shows a toast and leaves the call as it was.
     */
    private void onCallEnded(String endState, MOCA_STATUS_CODE status)
    {
        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
        {
            VibrationPlayer.getInstance().removeSound(callSession.callId, "audio");

            MainActivity.getInstance().setAudioMode("reset");

            callSession.endReason = endState;
            callSession.state = CallState.End;

            setTimerActive(false);
            refreshUi();

            AppController.getInstance().refreshCallUi();

            // Busy presence is cleared when the active-call list holds exactly one id at this
            // point; this call is removed only later, in finishCallEnd.
            if (AppController.getInstance().getActiveCallIds().size() == 1)
                CallHelper.toggleBusyPresence(false);

            uiHandler.postDelayed(() -> finishCallEnd(endState), 250L);
        }

        else if (status != null)
        {
            LanguageManager.getLocalized("T90", "Unable to process.");

            ToastHelper.showToastWithDuration("Unable to process.", contentType.ordinal());
        }
    }

    /**
     * End of the zoom-out animation started by updateLocalVideoLayout(true): the holder is resized
     * for the current state and the preview clipped to its outline again.
     */
    private void onEndAnimationDone(String endState, View view)
    {
        if (endState.equals("end"))
        {
            updateLocalVideoLayout(false);

            localVideoView.setClipToOutline(true);
        }
    }

    /**
     * Example on a large screen at 3 pixels per dp: bounds are 864 by 1056 px and 27 by 48 px. A
     * 1080 by 1920 root gives 324 and 576 at 30 percent; width is the smaller, so width is 324 and
     * height is 1056/864 times 324, which is 396. That fits, so 324 by 396 is returned. A 1920 by
     * 1080 root instead fixes height at 324 and width at 265.
     */
    private int[] computeLocalVideoSize()
    {
        // Scale the preview to 30% of the root view, clamped between the minimum and maximum sizes

        if (rootLayout.getWidth() == 0 || rootLayout.getHeight() == 0)
            return null;

        int maxWidth;
        int maxHeight;

        if (!ScreenUtils.isLarge && !ScreenUtils.isXLarge)
        {
            maxHeight = smallHeightPx;
            maxWidth = smallWidthPx;
        }

        else
        {
            maxHeight = maxHeightPx;
            maxWidth = maxWidthPx;
        }

        int height;
        int width;

        // Comparing the two 30 percent values picks the shorter side of the root; the other side
        // is derived from the bound's aspect ratio.
        if ((int) (rootLayout.getWidth() * 0.3F) > (int) (rootLayout.getHeight() * 0.3F))
        {
            height = (int) (rootLayout.getHeight() * 0.3F);
            width = (int) ((float) maxWidth / maxHeight * height);
        }

        else
        {
            width = (int) (rootLayout.getWidth() * 0.3F);
            height = (int) ((float) maxHeight / maxWidth * width);
        }

        int[] size = new int[2];

        // If either side is over the bound, both snap to the full bound pair, which keeps the 9:11
        // shape.
        if (height > maxHeight || width > maxWidth)
        {
            size[0] = maxWidth;
            size[1] = maxHeight;
        }

        else if (height >= minHeightPx && width >= minWidthPx)
        {
            size[0] = width;
            size[1] = height;
        }

        else
        {
            size[0] = minWidthPx;
            size[1] = minHeightPx;
        }

        return size;
    }

    /**
     * Returns the id of the participant who is not the local user, but only when there are exactly
     * two participants; otherwise null, which the recording stop calls then pass on.
     */
    private String findOtherParty(List<ParticipantEntry> participants)
    {
        if (participants.size() == 2)
        {
            for (ParticipantEntry participant : participants)
                if (!MainActivity.isOwnUser(participant.id))
                    return participant.id;
        }

        return null;
    }

    /**
     * Posted 750 ms after the Connected state is drawn; registers the video listener under the key
     * "connected" unless the call has gone.
     */
    private void onConnectedDelayed()
    {
        if (callSession == null)
            return;

        setVideoListener("connected", true);
    }

    /**
     * Returns the first participant id that is not the local user, whatever the count, or null
     * when there is none.
     */
    private String findRemoteParty(List<ParticipantEntry> participants)
    {
        for (ParticipantEntry p : participants)
            if (!MainActivity.isOwnUser(p.id))
                return p.id;

        return null;
    }

    public static String getCurrentCallId()
    {
        return currentCallId;
    }

    public static CallViewFragment getInstance()
    {
        return instance;
    }

    /**
     * Ends, rejects or leaves the call depending on its kind and endState. Presses within 750 ms
     * of the last accepted one are ignored. An upgraded call leaves the conference, notifying the
     * remote party first when there is one. Otherwise a scheduled-conference host gets the
     * end-meeting dialog, a conference stops recording and document sharing and ends, and a plain
     * call is rejected or ended; notifications are cleared and onCallEnded finishes the work.
     */
    private void hangUp(String endState)
    {
        if (isDoubleClick())
            return;

        if (callSession == null)
            return;

        if (callSession.callUpgraded)
        {
            // Without a remote participant the call just leaves; the recording toast is only a
            // warning and does not stop the leave.
            String remoteId = findRemoteParty(callSession.participants);

            if (TextUtils.isEmpty(remoteId))
            {
                if (callSession.recording)
                {
                    LanguageManager.getLocalized("", "Recording save is in progress, Try again");
                    ToastHelper.showToastWithDuration("Recording save is in progress, Try again", -1);
                }

                if (Moca.instance().conferenceLeave(callSession.callId) != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                {
                    LanguageManager.getLocalized("W107", "Unable to process. Try again later");
                    ToastHelper.showToastWithDuration("Unable to process. Try again later", contentType.ordinal());
                }

                return;
            }

            String message = MessageHelper.buildP2pRecordEndXml(callSession.callId);

            // The message id is "ce" followed by the current time in milliseconds.
            MOCA_STATUS_CODE status = Moca.instance().sendUiFeatureMsg("ce" + System.currentTimeMillis(), remoteId, message);

            // The || stops at the first failure, so conferenceLeave is not attempted when the
            // message could not be sent.
            if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK || Moca.instance().conferenceLeave(callSession.callId) != MOCA_STATUS_CODE.MOCA_STATUS_OK)
            {
                LanguageManager.getLocalized("W107", "Unable to process. Try again later");
                ToastHelper.showToastWithDuration("Unable to process. Try again later", contentType.ordinal());
            }

            return;
        }

        // showFooter(true) hides the footer options, and on a video call also the header, zoom and
        // hang-up buttons.
        showFooter(true);

        // A connected video call unregisters the video listener under the key "hangup" before the
        // end request.
        if (callSession.isVideo() && callSession.state == CallState.Connected)
            setVideoListener("hangup", false);

        MOCA_STATUS_CODE status;

        if (callSession.isConference)
        {
            // Any endState starting with "reject" rejects the call; the quick-reply path passes
            // "rejectreplybyim", which rejects here and later makes finishCallEnd open the chat.
            if (endState.startsWith("reject"))
                status = Moca.instance().conferenceReject(callSession.callId);

            else
            {
                // A scheduled conference where the user has the invite right gets the Leave/End
                // All dialog instead; its buttons run leaveMeeting or endMeetingForAll, which call
                // onCallEnded themselves.
                if (callSession.isScheduled && callSession.isActionAllowed("invite"))
                {
                    showEndMeetingDialog(endState);
                    return;
                }

                if (callSession.recording)
                {
                    Moca.instance().updateRecording(callSession.callId, callSession.recordingId, "recordstop", callSession.recordingTag);
                    callSession.recording = false;
                }

                CallHelper.endDocShare(false, callSession.callId);

                status = Moca.instance().conferenceEnd(callSession.callId);
            }
        }

        else
            status = endState.startsWith("reject") ? Moca.instance().callReject(callSession.callId) : Moca.instance().callEnd(callSession.callId);

        // Both notifications are cleared whatever the SDK result, before onCallEnded sees the
        // status.
        MainActivity.getInstance().removeNotification("ss", callSession.callId, null);

        MainActivity.getInstance().cancelNotification(MainActivity.buildNotificationId(callSession.number, callSession.getCallType(), callSession.groupId));

        onCallEnded(endState, status);
    }

    /**
     * Debounces the zoom request: each call cancels the pending zoomTask and posts it again 500 ms
     * later, so pinch steps 100 ms apart send one request 500 ms after the last step.
     */
    private void scheduleHideControls()
    {
        uiHandler.removeCallbacks(zoomTask);

        uiHandler.postDelayed(zoomTask, 500L);
    }

    /**
     * Appends the call-management entries to moreOptionsItems after the media and hold items added
     * by showMoreOptions. Each key here has a matching case in onMoreOptionPicked. Which entries
     * appear depends on conference status, host permissions, account features, the number of calls
     * and devices, unread counts and recording state.
     */
    private void addMoreOptionItems()
    {
        if (!callSession.isConference || callSession.isActionAllowed("addparty"))
        {
            LanguageManager.getLocalized("D176", "Add Participant");
            moreOptionsItems.add(new PopupMenu2.MenuItem2("add participant", -1, "Add Participant"));
        }

        // External participants and the DTMF keypad are offered only for conferences on accounts
        // with PSTN enabled and the addparty right; the external entry also needs an own extension
        // id.
        if (callSession.isConference && MainActivity.accountInfo.profile.isPstnEnabled && callSession.isActionAllowed("addparty"))
        {
            if (!TextUtils.isEmpty(MainActivity.accountInfo.profile.extnId))
            {
                LanguageManager.getLocalized("", "Add External Participant");
                moreOptionsItems.add(new PopupMenu2.MenuItem2("add external participant", -1, "Add External Participant"));
            }

            LanguageManager.getLocalized("", "DTMF Keypad");
            moreOptionsItems.add(new PopupMenu2.MenuItem2("dtmf keypad", -1, "DTMF Keypad"));
        }

        List<String> sessions = AppController.getInstance().getActiveCallIds();

        List<String> activeSessions = new ArrayList<>();

        // A call counts as active when AppController finds it and it reports isActive; only these
        // count toward merging.
        for (String sessionKey : sessions)
        {
            CallInfo callInfo = AppController.getInstance().findCall(sessionKey, sessionKey);

            if (callInfo != null && callInfo.isActive())
                activeSessions.add(sessionKey);
        }

        List<MOCA_DEVICE_INFO> devices = AppController.getInstance().getDevices();

        // Active Sessions appears whenever more than one call id exists, active or not.
        if (sessions.size() > 1)
        {
            LanguageManager.getLocalized("V192", "Active Sessions");
            moreOptionsItems.add(new PopupMenu2.MenuItem2("active sessions", -1, "Active Sessions"));
        }

        // Calls can be merged once at least two of them are active.
        if (activeSessions.size() > 1)
        {
            LanguageManager.getLocalized("", "Merge Calls");
            moreOptionsItems.add(new PopupMenu2.MenuItem2("merge calls", -1, "Merge Calls"));
        }

        if (!callSession.isConference)
        {
            LanguageManager.getLocalized("D314", "Call Transfer");
            moreOptionsItems.add(new PopupMenu2.MenuItem2("call transfer", -1, "Call Transfer"));

            // Switch Device needs more than one device in the list.
            if (devices.size() > 1)
            {
                LanguageManager.getLocalized("D318", "Switch Device");
                moreOptionsItems.add(new PopupMenu2.MenuItem2("switch device", -1, "Switch Device"));
            }
        }

        if (callSession.isConference && callSession.canShareScreen())
        {
            LanguageManager.getLocalized("D317", "Screen share");
            moreOptionsItems.add(new PopupMenu2.MenuItem2("screen share", -1, "Screen share"));
        }

        // Unread chats, files, shared documents and whiteboard items are summed; a positive total
        // is shown in the Sessions label, formatted by AppUtils.
        int unreadCount = callSession.unreadChatCount + callSession.unreadFileCount + callSession.unreadDocShareCount + callSession.unreadWhiteboardCount;

        String unreadText = AppUtils.formatUnreadCount(unreadCount);

        if (unreadCount > 0)
        {
            LanguageManager.getLocalized("", "Sessions");
            moreOptionsItems.add(new PopupMenu2.MenuItem2("sessions", -1, "Sessions (" + unreadText + ")"));
        }

        else
        {
            LanguageManager.getLocalized("", "Sessions");
            moreOptionsItems.add(new PopupMenu2.MenuItem2("sessions", -1, "Sessions"));
        }

        // && binds tighter than ||: the item appears when a conference has meeting recording on,
        // or p2p recording is on, or a recording runs, and in a conference the record right is
        // also needed. A running recording turns the label into Stop Recording.
        if ((callSession.isConference && MainActivity.accountInfo.meetingRecordingOn || MainActivity.accountInfo.p2pRecordingOn || callSession.recording) && (!callSession.isConference || callSession.isActionAllowed("record")))
        {
            String label = callSession.recording ? "Stop Recording" : "Record";

            LanguageManager.getLocalized("", label);
            moreOptionsItems.add(new PopupMenu2.MenuItem2("record", -1, label));
        }

        if (callSession.recording)
        {
            String label = callSession.isPaused ? "Resume Recording" : "Pause Recording";

            LanguageManager.getLocalized("", label);
            moreOptionsItems.add(new PopupMenu2.MenuItem2("record pause", -1, label));

            LanguageManager.getLocalized("", "Cancel Recording");
            moreOptionsItems.add(new PopupMenu2.MenuItem2("cancel recording", -1, "Cancel Recording"));
        }

        if (callSession.isConference && callSession.isVideo() && callSession.isConnected())
        {
            LanguageManager.getLocalized("", "Change video layout");
            moreOptionsItems.add(new PopupMenu2.MenuItem2("change video layout", -1, "Change video layout"));
        }

        if (callSession.isConference && callSession.isButtonAllowed("addselfvideo"))
        {
            LanguageManager.getLocalized("", "Add Self Video");
            moreOptionsItems.add(new PopupMenu2.MenuItem2("addselfvideo", -1, "Add Self Video"));
        }

        if (callSession.isConference && callSession.isButtonAllowed("dropselfvideo"))
        {
            LanguageManager.getLocalized("", "Drop Self Video");
            moreOptionsItems.add(new PopupMenu2.MenuItem2("dropselfvideo", -1, "Drop Self Video"));
        }

        // Every conference gets End meeting, which goes through hangUp("end") and so, for a
        // scheduled conference host, through the end-meeting dialog.
        if (callSession.isConference)
            moreOptionsItems.add(new PopupMenu2.MenuItem2("end meeting", -1, "End meeting"));
    }

    /**
     * Binds the screen to the call in currentCallId. With no id or no matching call it backs out
     * if the call screen is current. Otherwise it resolves currentContact, normalizes it, wires
     * the buttons and draws title, avatar, local preview and spotlight with the footer hidden.
     */
    private void loadCall()
    {
        if (TextUtils.isEmpty(currentCallId))
        {
            if (MainActivity.currentScreen == ScreenType.CallView)
                MainActivity.getInstance().onBackPressed();

            return;
        }

        CallInfo call = AppController.getInstance().findCall(currentCallId, null);

        callSession = call;

        if (call == null)
        {
            if (MainActivity.currentScreen == ScreenType.CallView)
                MainActivity.getInstance().onBackPressed();

            return;
        }

        // A conference whose number is the local user's gets the self contact; otherwise the
        // contact is looked up and created when missing.
        if (call.isConference && MainActivity.isOwnUser(call.number))
            currentContact = Contact.self(false);

        else if ((currentContact = AppController.getInstance().findContact(callSession.number)) == null)
            currentContact = AppController.getInstance().getOrCreateContact(callSession.number, null, null);

        currentContact.normalize();

        setupButtons();
        updateTitle();
        updateProximityFlag(true, false);
        updateAvatar();
        setFooterVisible(false);
        updateLocalVideoLayout(false);
        updateSpotlight();
        updateLayoutVisibility();
    }

    /**
     * Registers this fragment for the default proximity sensor at normal rate. The manager is
     * fetched lazily because unregisterSensor drops it.
     */
    private void registerSensor()
    {
        if (sensorManager == null)
            sensorManager = (SensorManager) MainActivity.getInstance().getSystemService(Context.SENSOR_SERVICE);

        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        if (!sensorRegistered)
            sensorRegistered = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * True when the attached call screen is active and either no id is given or the shown call has
     * that id.
     */
    public static boolean isCallActive(String callId)
    {
        BaseFragment fragment = instance;

        if (fragment != null && fragment.isCurrentlyActive())
        {
            if (TextUtils.isEmpty(callId))
                return true;

            CallInfo call = instance.callSession;

            if (call != null && call.callId.equals(callId))
                return true;
        }

        return false;
    }

    /**
     * Maintains holdProximityLock. It is set only when asked to activate, not forced, for a video
     * call on hold; a non-forced deactivate on such a call leaves it unchanged; every other
     * combination clears it.
     */
    private void updateProximityFlag(boolean active, boolean force)
    {
        if (!force)
        {
            if (active)
            {
                if (callSession != null && callSession.isVideo() && callSession.onHold)
                {
                    holdProximityLock = true;
                    return;
                }
            }

            else
            {
                if (callSession != null && callSession.isVideo() && callSession.onHold)
                    return;
            }
        }

        holdProximityLock = false;
    }

    /**
     * Double-press guard for hang-up. The stored time moves only on accepted presses, so with one
     * accepted at 0 ms a press at 500 ms is ignored and one at 800 ms is accepted.
     */
    private boolean isDoubleClick()
    {
        long now = System.currentTimeMillis();

        if (now - lastClickTime < 750L)
            return true;

        lastClickTime = now;

        return false;
    }

    /**
     * The argument is the opposite of the footer state: true hides the footer options and, on
     * video, the header, zoom and hang-up buttons; false shows the header and the footer options.
     * The flip button is hidden by true and shown by false only for video calls outside the vad
     * layout.
     */
    private void showFooter(boolean footer)
    {
        if (footer)
        {
            if (callSession.isVideo())
            {
                headerLayout.setVisibility(View.GONE);
                remoteZoomButton.setVisibility(View.GONE);
                hangupButton.setVisibility(View.GONE);
            }

            else
                headerLayout.setVisibility(View.VISIBLE);

            flipCameraButton.setVisibility(View.GONE);
        }

        else
        {
            headerLayout.setVisibility(View.VISIBLE);

            flipCameraButton.setVisibility(!callSession.isVideo() || callSession.videoLayout.equalsIgnoreCase("vad") ? View.GONE : View.VISIBLE);
        }

        setFooterVisible(!footer);
    }

    /**
     * Second pass of a drop-and-re-add from changeVideo. It runs three seconds later, so the call
     * may have gone or lost the right to receive video meanwhile, and either case ends the retry.
     */
    private void retryVideo(String direction)
    {
        if (callSession == null)
            return;

        if (direction.equals("recvonly") && !callSession.canReceiveVideo())
            return;

        toggleVideo(direction);
    }

    /**
     * Sets the status line. Recording events ("recordstarted", "recordstopped", "canceled") leave
     * the text alone and instead close the tag dialog and More Options and refresh the recording
     * icon. Other texts are shown and then overridden from the session: transferring wins and
     * returns at once, remote hold beats local hold, and the referer and lecture mode are
     * appended. Example: "connected" while on hold in lecture mode shows "hold - Lecture Mode".
     */
    private void updateStatus(String status)
    {
        if (!status.equals("recordstarted") && !status.equals("recordstopped") && !status.equals("canceled"))
        {
            // A two-party conference derives its title from the participants, so it is redrawn
            // with each status.
            if (callSession.twoPartyConference)
                updateTitle();

            // The raw text is kept before the overrides so retryStatusUpdate can rerun them
            // against later flags.
            lastStatusText = status;

            statusText.setText(status);

            if (callSession.isTransferring)
            {
                LanguageManager.getLocalized("V330", "transferring");
                statusText.setText("transferring");

                return;
            }

            if (callSession.remoteHold)
            {
                LanguageManager.getLocalized("V395", "remote hold");
                statusText.setText("remote hold");
            }

            else if (callSession.onHold)
            {
                LanguageManager.getLocalized("", "hold");
                statusText.setText("hold");
            }

            updateHoldIcon();

            Referer referer = callSession.referer;

            if (referer != null && !TextUtils.isEmpty(referer.uri))
                statusText.append(". Referer - " + callSession.referer.uri);

            if (callSession.lectureMode)
                statusText.append(" - Lecture Mode");

            updateLectureIcon();

            return;
        }

        dismissRecordingTagDialog();

        showMoreOptions(false);

        updateRecordingIcon();
    }

    /**
     * Runs 250 ms after onCallEnded. It resets the state to None, removes the call from
     * AppController, releases the proximity sensor when no active call is left, and then opens the
     * contact's chat for a reply-by-IM end or leaves the screen otherwise.
     */
    private void finishCallEnd(String endState)
    {
        if (callSession == null)
            return;

        callSession.state = CallState.None;

        AppController.getInstance().removeCall(callSession.callId);

        if (!AppController.getInstance().hasActiveCall())
            unregisterSensor();

        if (endState.contains("replybyim"))
            MainActivity.getInstance().openChat(currentContact.groupId);

        else
            MainActivity.getInstance().onBackPressed();
    }

    /**
     * Answers an incoming call or joins a conference. A video call needs camera and microphone, an
     * audio call the microphone; a missing permission is requested with code 2017, and
     * onPermissionsResult presses accept again on a grant or rejects a ringing call on a denial.
     * The notification is cancelled whatever the SDK returns; on OK the state moves to Connecting
     * and the app listener is told.
     */
    private void acceptCall()
    {
        if (!callSession.canPerform("accept"))
            return;

        if (callSession.isVideo())
        {
            if (!PermissionHelper.checkPermission(Permission.CAMERA, false) || !PermissionHelper.checkPermission(Permission.RECORD_AUDIO, false))
            {
                PermissionHelper.requestPermissions(2017, Permission.CAMERA, Permission.RECORD_AUDIO);
                return;
            }
        }

        else if (!PermissionHelper.checkPermission(Permission.RECORD_AUDIO, false))
        {
            PermissionHelper.requestPermissions(2017, Permission.RECORD_AUDIO);
            return;
        }

        MOCA_STATUS_CODE status = callSession.isConference
                ? Moca.instance().conferenceJoin(callSession.callId, callSession.isVideo())
                : Moca.instance().callAccept(callSession.callId);

        MainActivity.getInstance().cancelNotification(MainActivity.buildNotificationId(callSession.number, callSession.getCallType(), callSession.groupId));

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
        {
            callSession.state = CallState.Connecting;
            refreshUi();

            TritonMocaListener.getInstance().onCallAccepted();
        }

        else
        {
            LanguageManager.getLocalized("T90", "Unable to process.");

            ToastHelper.showToastWithDuration("Unable to process.", contentType.ordinal());
        }
    }

    /**
     * Disables the camera flip control on a video call and, for a positive delay, re-enables it
     * through enableFlipTask after that time; a delay of 0 leaves it disabled. Any earlier pending
     * re-enable is dropped first.
     */
    private void showZoomControls(long delay)
    {
        uiHandler.removeCallbacks(enableFlipTask);

        if (callSession != null && callSession.isVideo())
        {
            cameraFlipLayout.setEnabled(false);

            if (delay > 0L)
                uiHandler.postDelayed(enableFlipTask, delay);
        }
    }

    /**
     * Body of hideFooterTask: on a video call it hides the footer options through
     * showFooter(true); audio calls keep them.
     */
    private void hideFooterIfActive()
    {
        if (callSession != null && callSession.isVideo())
            showFooter(true);
    }

    /**
     * Shows or hides the flip overlay on a connected video call. It can appear only while the
     * local preview is visible, own video is not paused and the call is not on hold; otherwise it
     * is hidden. When left visible it hides itself again after five seconds.
     */
    private void showCameraFlip(String event, boolean visible)
    {
        if (callSession == null)
            return;

        if (callSession.isVideo() && callSession.isConnected())
        {
            uiHandler.removeCallbacks(hideFlipTask);

            if (localVideoVisible && !callSession.isVideoMuted && !callSession.onHold)
            {
                cameraFlipLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
                cameraFlipLayout.setEnabled(visible);
            }

            else
                cameraFlipLayout.setVisibility(View.GONE);

            cameraFlipVisible = cameraFlipLayout.getVisibility() == View.VISIBLE;

            if (cameraFlipVisible)
                uiHandler.postDelayed(hideFlipTask, 5000L);
        }
    }

    /**
     * Chooses the picture behind the call controls. A phone call shows a generic speakerphone icon
     * on a light grey circle. Otherwise the picture is the account picture for the local user, the
     * group picture for a group, or the contact picture, falling back to the contact's stored path
     * when that one is not a valid image. Video calls hide the background icon, and the incoming
     * avatar shows in video setup states or for a non-conference incoming or connecting call
     * outside owner mode.
     */
    private void updateAvatar()
    {
        if (currentContact == null)
            return;

        if (callSession.phoneCall)
        {
            incomingBuddyImage.setVisibility(View.GONE);
            bgIconImage.setVisibility(View.VISIBLE);

            bgIconImage.setImageResource(android.R.drawable.stat_sys_speakerphone);

            int padding = ScreenUtils.dpToPx(10);

            bgIconImage.setPaddingRelative(padding, padding, padding, padding);

            bgIconImage.setBackground(ImageUtils.createCircleDrawable(Color.LTGRAY, ScreenUtils.dpToPx(256)));

            return;
        }

        String imagePath;

        if (MainActivity.isOwnUser(currentContact.groupId))
            imagePath = MainActivity.accountInfo.picturePath;

        else if (currentContact.isGroup)
            imagePath = Moca.instance().getGroupPicture(currentContact.groupId, false);

        else
            imagePath = Moca.instance().getContactPicture(currentContact.groupId, false);

        if (!ImageUtils.isValidImage(imagePath))
            imagePath = currentContact.picturePath;

        CallState state = callSession.state;

        // bgMode covers every state from ringing through connected, including the lobby.
        boolean bgMode = state == CallState.Incoming || state == CallState.Calling || state == CallState.Connecting || state == CallState.Connected || state == CallState.WaitingInLobby;

        MainActivity.helper.displayPath(incomingBuddyImage, imagePath, R.drawable.no_buddy_xlarge, false);
        MainActivity.helper.displayPath(bgIconImage, imagePath, R.drawable.no_buddy_xlarge, false);

        bgIconImage.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams layoutParams;
        int size;

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: a valid picture in bgMode fills the area,
        // dimmed to 30 percent while ringing in; otherwise it wraps its content at full opacity.
        if (ImageUtils.isValidImage(imagePath) && bgMode)
        {
            bgIconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            bgIconImage.setScaleY(1.0F);

            bgIconImage.setAlpha(callSession.state == CallState.Incoming ? 0.3F : 1.0F);

            layoutParams = (RelativeLayout.LayoutParams) bgIconImage.getLayoutParams();
            size = -1;
        }

        else
        {
            bgIconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            bgIconImage.setAlpha(1.0F);

            layoutParams = (RelativeLayout.LayoutParams) bgIconImage.getLayoutParams();
            size = -2;
        }

        layoutParams.width = size;
        layoutParams.height = size;

        bgIconImage.setLayoutParams(layoutParams);

        if (callSession.isVideo())
            bgIconImage.setVisibility(View.GONE);

        if (callSession.isVideo() && (callSession.state == CallState.Incoming || callSession.state == CallState.Connecting || callSession.state == CallState.Calling))
            incomingBuddyImage.setVisibility(View.VISIBLE);

        else if (callSession.isConference)
            incomingBuddyImage.setVisibility(View.GONE);

        else if ((callSession.state == CallState.Incoming || callSession.state == CallState.Connecting) && !callSession.isOwnerMode)
            incomingBuddyImage.setVisibility(View.VISIBLE);

        else
            incomingBuddyImage.setVisibility(View.GONE);
    }

    /**
     * Body of hideZoomTask: hides both the zoom button and the seek bar.
     */
    private void hideZoomControls()
    {
        setRemoteZoomVisibility(false, false);
    }

    /**
     * Body of videoPromptTask; the key "addDrop" differs from the state keys, so setVideoListener
     * registers again.
     */
    private void addDropPrompt()
    {
        if (callSession != null && callSession.isConnected() && callSession.isVideo() && !callSession.onHold && !callSession.isVideoMuted)
            setVideoListener("addDrop", true);
    }

    /**
     * Wires the call controls. Hang-up, accept, reject, flip and layout buttons use
     * AnimatedClickListener, which reports back through onEvent and then onActionDone; the rest
     * use plain onClick. It also places the zoom button above the footer and the flip button to
     * its start side, and installs the zoom seek bar, the drag handler for the local preview and
     * the gesture handler for the remote video.
     */
    private void setupButtons()
    {
        AnimatedClickListener.setupClickAnimation(hangupButton, R.anim.bounce, this);

        chatNewButton.setOnClickListener(this);
        holdButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        spotlightContainer.setOnClickListener(this);

        // Tapping the name opens the participant list, so the listener is set only for
        // conferences.
        if (callSession.isConference)
            displayNameText.setOnClickListener(this);

        AnimatedClickListener.setupClickAnimation(cameraFlipLayout, R.anim.zoom_in_out_btn_click, this);

        viewModesButton.setVisibility(View.GONE);

        confImCountText.setOnClickListener(this);

        AnimatedClickListener.setupClickAnimation(prevLayoutButton, R.anim.zoom_in_out_btn_click, this);
        AnimatedClickListener.setupClickAnimation(nextLayoutButton, R.anim.zoom_in_out_btn_click, this);
        AnimatedClickListener.setupClickAnimation(confSessionButton, R.anim.zoom_in_out_btn_click, this);

        ((LinearLayout.LayoutParams) acceptButton.getLayoutParams()).gravity = Gravity.CENTER;
        ((LinearLayout.LayoutParams) rejectButton.getLayoutParams()).gravity = Gravity.CENTER;

        AnimatedClickListener.setupClickAnimation(acceptButton, R.anim.bounce, this);
        AnimatedClickListener.setupClickAnimation(rejectButton, R.anim.bounce, this);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // The zoom button is square, sized from the hang-up icon dimension.
        layoutParams.height = layoutParams.width = (int) MainActivity.getInstance().getResources().getDimension(R.dimen.call_view_footer_hangup_icon_size);

        layoutParams.addRule(RelativeLayout.ABOVE, R.id.callvfLlExtraOptions);

        remoteZoomButton.setLayoutParams(layoutParams);
        remoteZoomButton.setColorFilter(Color.WHITE);

        RelativeLayout.LayoutParams flipButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        flipButtonParams.addRule(RelativeLayout.START_OF, R.id.callvfIvRemoteZoom);
        flipButtonParams.height = flipButtonParams.width = (int) MainActivity.getInstance().getResources().getDimension(R.dimen.call_view_footer_flip_icon_size);

        flipButtonParams.addRule(RelativeLayout.ABOVE, R.id.callvfLlExtraOptions);

        flipCameraButton.setLayoutParams(flipButtonParams);
        flipCameraButton.setColorFilter(Color.WHITE);

        remoteZoomButton.setOnClickListener(this);
        flipCameraButton.setOnClickListener(this);

        localVideoFlipHolder.setOnClickListener(this);

        remoteZoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags send zoom; resetSeekBar's setProgress(0) reports fromUser false
                // and so sends nothing.
                if (fromUser && callSession != null)
                {
                    callSession.zoomRequested = progress;

                    Moca.instance().feccZoomInOut(callSession.callId, callSession.zoomRequested);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // Drag the local preview and snap it to the nearest corner on release
        localVideoFlipHolder.setOnTouchListener(new View.OnTouchListener()
        {
            // Difference between the view position and the raw finger position at ACTION_DOWN;
            // adding it to later raw positions keeps the grab point under the finger.
            float offsetX;
            float offsetY;

            float downX;
            float downY;

            // Size of videoHolder read on release; used to pick the half and to place the corner.
            int parentWidth;
            int parentHeight;

            // Down timestamp; on release it becomes the press duration.
            long downTime;

            // Gap left between the snapped preview and the holder edges, 10 dp.
            int marginDp = ScreenUtils.dpToPx(10);

            // Corner the preview was last snapped to; starts at bottom-left.
            boolean topHalf = false;
            boolean leftHalf = true;

            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                boolean top = false;

                // Dragging works only on a connected call with the footer options hidden;
                // otherwise false is returned so the touch is not consumed here.
                if (!extraOptionsVisible && callSession != null && callSession.isConnected())
                {
                    float flipWidth = localVideoFlipHolder.getWidth();
                    float flipHeight = localVideoFlipHolder.getHeight();

                    int action = event.getAction();

                    if (action != MotionEvent.ACTION_DOWN)
                    {
                        ViewPropertyAnimator animator;

                        if (action != MotionEvent.ACTION_UP)
                        {
                            if (action != MotionEvent.ACTION_MOVE)
                                return false;

                            // Moving hides the flip overlay.
                            if (cameraFlipVisible)
                                showCameraFlip("move", false);

                            float x = event.getRawX() + offsetX;
                            float y = event.getRawY() + offsetY;

                            // A position that would put the preview outside videoHolder is
                            // consumed without moving it, so the preview stays where it was.
                            if (x <= 0.0F || y <= 0.0F || x >= videoHolder.getWidth() - flipWidth || y >= videoHolder.getHeight() - flipHeight)
                                return true;

                            animator = localVideoFlipHolder.animate().x(event.getRawX() + offsetX).y(event.getRawY() + offsetY).setDuration(0L).setListener(null);
                        }

                        else
                        {
                            // A release within 100 ms of the press counts as a tap and toggles the
                            // flip overlay instead of snapping.
                            if ((downTime = System.currentTimeMillis() - downTime) < 100L)
                            {
                                showCameraFlip("up", !cameraFlipVisible);
                                return false;
                            }

                            parentWidth = videoHolder.getWidth();
                            parentHeight = videoHolder.getHeight();

                            // The corner follows the half of the holder the preview's origin is
                            // in. Example at 3 px per dp with a 1080 by 1920 holder and a 324 by
                            // 396 preview whose x is 700 and y 1500: it snaps to the bottom-right,
                            // x 1080 - 324 - 30 = 726 and y 1920 - 396 - 30 = 1494.
                            boolean left = event.getRawX() + offsetX < parentWidth / 2;

                            if (event.getRawY() + offsetY < parentHeight / 2)
                                top = true;

                            if (leftHalf == left && topHalf == top)
                            {
                                StringUtils.getSwipeDirection(downX, downY, event.getRawX(), event.getRawY());
                                downTime = System.currentTimeMillis() - downTime;
                            }

                            ViewPropertyAnimator snapAnimator = localVideoFlipHolder.animate();

                            if (left)
                            {
                                ViewPropertyAnimator moved = snapAnimator.x(marginDp);

                                if (!top)
                                    moved.y(parentHeight - flipHeight - marginDp);

                                else
                                    moved.y(marginDp);
                            }

                            else if (!top)
                            {
                                ViewPropertyAnimator moved = snapAnimator.x(parentWidth - flipWidth - marginDp);
                                moved.y(parentHeight - flipHeight - marginDp);
                            }

                            else
                            {
                                ViewPropertyAnimator moved = snapAnimator.x(parentWidth - flipWidth - marginDp);
                                // The top-right corner sits 40 dp lower than the top-left one.
                                moved.y(marginDp + ScreenUtils.dpToPx(40));
                            }

                            leftHalf = left;
                            topHalf = top;

                            // The corner is stored as "true"/"false" tags under two view ids;
                            // updateLocalVideoMargin reads them back to offset the preview from
                            // the footer.
                            localVideoFlipHolder.setTag(R.id.callvfLlLocalVideoHolder, "" + left);
                            localVideoFlipHolder.setTag(R.id.callvfRlLocalVideoFlipHolder, "" + top);

                            animator = snapAnimator.setDuration(250L);
                        }

                        animator.start();
                    }

                    else
                    {
                        // A new press cancels any running snap or flip animation so the position
                        // read next is current.
                        localVideoFlipHolder.clearAnimation();
                        localVideoFlipHolder.animate().cancel();

                        downTime = System.currentTimeMillis();

                        downX = event.getRawX();
                        downY = event.getRawY();

                        offsetX = localVideoFlipHolder.getX() - event.getRawX();
                        offsetY = localVideoFlipHolder.getY() - event.getRawY();
                    }

                    return true;
                }

                return false;
            }
        });

        // A gesture handler with id 1002 is created on the first touch, and its onTap ignores any
        // other id. The listener returns true, so the remote container consumes every touch.
        remoteVideoContainer.setOnTouchListener(new View.OnTouchListener()
        {
            LocalVideoGestureHandler gestureHandler = null;

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (gestureHandler == null)
                    gestureHandler = new LocalVideoGestureHandler(1002);

                gestureHandler.handleTouch(event);

                return true;
            }
        });
    }

    /**
     * Local recording takes precedence: its icon is shown even when the remote side also records.
     */
    private void updateRecordingIcon()
    {
        if (callSession.recording)
        {
            recordingLayout.setVisibility(View.VISIBLE);
            recordingIcon.setImageResource(R.drawable.record);
        }

        else if (callSession.remoteRecording)
        {
            recordingLayout.setVisibility(View.VISIBLE);
            recordingIcon.setImageResource(R.drawable.ic_remote_record);
        }

        else
            recordingLayout.setVisibility(View.GONE);
    }

    /**
     * Body of zoomTask: the stored zoom is sent only for a connected video call that is not on
     * hold.
     */
    private void applyZoom()
    {
        if (callSession != null && callSession.isConnected() && callSession.isVideo() && !callSession.onHold)
            Moca.instance().feccZoomInOut(callSession.callId, callSession.zoomRequested);
    }

    /**
     * Adjusts the speaker when video is added or removed; updateState calls it for those events.
     * Nothing happens on hold or while headsetState is above 0. Trace: an audio call on the
     * earpiece gains video, so previousSpeakerOn becomes false and the speaker turns on; when
     * video is removed, false differs from true and the speaker turns off again. Had the speaker
     * been on before, the removal leaves it on.
     */
    private void updateSpeakerState()
    {
        MOCA_STATUS_CODE status = null;

        if (!callSession.onHold && CallHelper.headsetState <= 0)
        {
            if (callSession.isVideo())
            {
                callSession.previousSpeakerOn = callSession.speakerOn;

                status = CallHelper.setSpeakerphone(true);

                if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    callSession.speakerOn = true;
            }

            else if (callSession.previousSpeakerOn != callSession.speakerOn)
            {
                status = CallHelper.setSpeakerphone(false);

                if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    callSession.speakerOn = false;
            }
        }

        // An OK change shows the footer options again.
        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
            setFooterVisible(true);

        else if (status != null)
        {
            LanguageManager.getLocalized("T90", "Unable to process.");

            ToastHelper.showToastWithDuration("Unable to process.", contentType.ordinal());
        }
    }

    /**
     * Static setter called from onAttach.
     */
    private static void setInstance(CallViewFragment fragment)
    {
        instance = fragment;
    }

    /**
     * Runs six seconds after a successful stop on a call that is not a multi-party conference; the
     * other party id is null unless there are exactly two participants.
     */
    private void onRecordingTimeout()
    {
        if (callSession == null)
            return;

        CallHelper.stopCallRecording(callSession.callId, findOtherParty(callSession.participants), callSession.isVideo());
    }

    /**
     * Binds the shared timer. Setting the base time to callSession.startedAt on each activation
     * lets a recreated screen show the time elapsed since the call started, not since the view
     * appeared.
     */
    private void setTimerActive(boolean active)
    {
        if (active)
        {
            if (timer == null)
            {
                timer = new ElapsedTimer(TAG, timerText, true);

                timer.start();
            }

            timer.setBaseTime(callSession.startedAt);

            timer.setTextView(timerText);
        }

        else if (timer != null)
        {
            timer.stop();
            timer = null;
        }
    }

    /**
     * Resets the remote zoom to 0 and unregisters the video listener under the key "pause", only
     * for a connected video call and only the first time.
     */
    private void resetZoomForPause()
    {
        if (callSession != null && callSession.state == CallState.Connected && callSession.isVideo() && !zoomResetDone)
        {
            zoomResetDone = true;

            callSession.zoomRequested = 0.0F;

            Moca.instance().feccZoomInOut(callSession.callId, callSession.zoomRequested);

            setVideoListener("pause", false);

            uiHandler.removeCallbacks(hideZoomTask);
        }
    }

    /**
     * Two seconds after cancelling a recording on an upgraded call, asks CallHelper to stop the
     * recording for the other party, if one is found.
     */
    private void onRecordingCancelTimeout()
    {
        if (callSession == null)
            return;

        CallHelper.stopCallRecording(callSession.callId, findOtherParty(callSession.participants), callSession.isVideo());
    }

    /**
     * Example: "connecting" then "connected" each reach the SDK, while a second "connected" in a
     * row is skipped; an empty key or a missing call does nothing. With add false the SDK is given
     * null instead of this fragment.
     */
    private void setVideoListener(String key, boolean add)
    {
        if (!TextUtils.isEmpty(key) && !key.equalsIgnoreCase(currentKey) && callSession != null)
        {
            currentKey = key;

            Moca.instance().setVideoListener(callSession.callId, add ? this : null);
        }
    }

    /**
     * The hold button appears only while either side holds: grey tint for a remote hold, white for
     * a local one, with remote taking precedence.
     */
    private void updateHoldIcon()
    {
        if (callSession == null)
            return;

        if (!callSession.remoteHold && !callSession.onHold)
        {
            holdButton.setVisibility(View.GONE);
            return;
        }

        holdButton.setVisibility(View.VISIBLE);

        holdButton.setImageResource(R.drawable.hold);

        if (callSession.remoteHold)
            holdButton.setColorFilter(Color.GRAY);

        else if (callSession.onHold)
            holdButton.setColorFilter(Color.WHITE);
    }

    /**
     * Independent switches: the zoom button follows show and the seek bar holder follows showSeek.
     */
    private void setRemoteZoomVisibility(boolean show, boolean showSeek)
    {
        remoteZoomButton.setVisibility(show ? View.VISIBLE : View.GONE);
        remoteZoomHolder.setVisibility(showSeek ? View.VISIBLE : View.GONE);
    }

    /**
     * Dismiss listener of the end-meeting dialog; whichever button closed it, the footer options
     * are shown again.
     */
    private void dismissSwitchMenuOrHideFlip(DialogInterface dialog)
    {
        setFooterVisible(true);
    }

    /**
     * Shows the previous and next layout buttons only when the session allows each action, then
     * recomputes the local container.
     */
    private void updateLayoutButtons()
    {
        prevLayoutButton.setVisibility(callSession.isActionAllowed("prevlayout") ? View.VISIBLE : View.GONE);
        nextLayoutButton.setVisibility(callSession.isActionAllowed("nextlayout") ? View.VISIBLE : View.GONE);

        updateLayoutVisibility();
    }

    /**
     * Asks a scheduled-conference host whether to leave or end the meeting for everyone. Nothing
     * is built while the dialog is already showing. The dialog theme follows the app's dark
     * setting, and the window is tinted after show().
     */
    private void showEndMeetingDialog(String endState)
    {
        if (endMeetingDialog != null && endMeetingDialog.isShowing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance(),
                ThemeManager.isDark() ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                        : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

        LanguageManager.getLocalized("D196", "End Meeting?");
        builder.setMessage("End Meeting?");

        LanguageManager.getLocalized("D198", "Leave Meeting");
        builder.setPositiveButton("Leave Meeting", (dialog, which) -> leaveMeeting(endState, dialog, which));

        LanguageManager.getLocalized("D197", "End All");
        builder.setNegativeButton("End All", (dialog, which) -> endMeetingForAll(endState, dialog, which));

        LanguageManager.getLocalized("V50", "Cancel");
        builder.setNeutralButton("Cancel", (dialog, which) -> dialog.dismiss());

        endMeetingDialog = builder.create();

        endMeetingDialog.setCancelable(true);

        endMeetingDialog.setOnDismissListener(dialog -> dismissSwitchMenuOrHideFlip(dialog));

        endMeetingDialog.show();

        ThemeManager.getInstance().tintWindow(endMeetingDialog.getWindow());
    }

    /**
     * Leave Meeting: stops an active recording without checking the result, ends document sharing
     * for this user only (false), leaves the conference, and passes the leave status to
     * onCallEnded.
     */
    private void leaveMeeting(String endState, DialogInterface dialog, int which)
    {
        dialog.dismiss();

        if (callSession.recording)
        {
            Moca.instance().updateRecording(callSession.callId, callSession.recordingId, "recordstop", callSession.recordingTag);
            callSession.recording = false;
        }

        CallHelper.endDocShare(false, callSession.callId);

        MOCA_STATUS_CODE status = Moca.instance().conferenceLeave(callSession.callId);

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
        {
            LanguageManager.getLocalized("", "By leaving this meeting will continue for other participants");
            ToastHelper.showToastWithDuration("By leaving this meeting will continue for other participants", -1);
        }

        onCallEnded(endState, status);
    }

    /**
     * Builds five reply items keyed "1" to "5"; sendQuickReply sends the first four as text and
     * sends nothing for "5".
     */
    private void showQuickReplies()
    {
        quickReplyItems.clear();

        LanguageManager.getLocalized("D178", "Can't talk now. What's up?");
        quickReplyItems.add(new PopupMenu2.MenuItem2("1", -1, "Can't talk now. What's up?"));

        LanguageManager.getLocalized("D179", "I'll call you right back.");
        quickReplyItems.add(new PopupMenu2.MenuItem2("2", -1, "I'll call you right back."));

        LanguageManager.getLocalized("D180", "I'll call you later.");
        quickReplyItems.add(new PopupMenu2.MenuItem2("3", -1, "I'll call you later."));

        LanguageManager.getLocalized("D181", "Can't talk now. Call me later?");
        quickReplyItems.add(new PopupMenu2.MenuItem2("4", -1, "Can't talk now. Call me later?"));

        LanguageManager.getLocalized("D182", "Custom message...");
        quickReplyItems.add(new PopupMenu2.MenuItem2("5", -1, "Custom message..."));

        quickReplyPopup = new PopupMenu2(getActivity(), 1001, null, null);

        quickReplyPopup.setItems(quickReplyItems, (pos, selected, item) -> sendQuickReply(pos, selected, item));

        // 425 dp wide on extra large screens, 310 dp otherwise.
        quickReplyPopup.setWidth(ScreenUtils.dpToPx(ScreenUtils.isXLarge ? 425 : 310));
        quickReplyPopup.setItemPadding(ScreenUtils.dpToPx(10));
        quickReplyPopup.setCancelableOnTouchOutside(true);
        quickReplyPopup.show();
    }

    /**
     * Collects a phone number to add to the conference, reusing the recording tag layout. Input is
     * limited to 16 characters and filtered by CharacterInputFilter with "+", uses the phone
     * keypad, and ADD is enabled from three characters on. The dialog title is the name currently
     * shown on screen.
     */
    private void showAddExternalDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());

        View view = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.dialog_record_tag_name, null);

        final EditText editText = (EditText) view.findViewById(R.id.drtnEtRecordingTag);

        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16), new CharacterInputFilter("+", false, true)});

        String title = displayNameText.getText().toString();

        LanguageManager.getLocalized("", "Add external participant");

        editText.setHint("Add external participant");
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        builder.setTitle(title);
        builder.setMessage("Add external participant");
        builder.setView(view);

        LanguageManager.getLocalized("D22", "CANCEL");

        builder.setNegativeButton("CANCEL", (dialog, which) -> dialog.dismiss());

        LanguageManager.getLocalized("", "ADD");

        builder.setPositiveButton("ADD", (dialog, which) -> addExternalParticipant(editText, dialog, which));

        addExternalDialog = builder.create();

        addExternalDialog.setCancelable(true);

        addExternalDialog.show();

        addExternalDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                addExternalDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(s) && s.length() >= 3);
            }
        });
    }

    /**
     * End All: like leaveMeeting, but ends document sharing for everyone (true) and ends the
     * conference instead of leaving it.
     */
    private void endMeetingForAll(String endState, DialogInterface dialog, int which)
    {
        dialog.dismiss();

        if (callSession.recording)
        {
            Moca.instance().updateRecording(callSession.callId, callSession.recordingId, "recordstop", callSession.recordingTag);
            callSession.recording = false;
        }

        CallHelper.endDocShare(true, callSession.callId);

        MOCA_STATUS_CODE status = Moca.instance().conferenceEnd(callSession.callId);

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
        {
            LanguageManager.getLocalized("", "By ending this meeting it will end for all the participants.");
            ToastHelper.showToastWithDuration("By ending this meeting it will end for all the participants.", -1);
        }

        onCallEnded(endState, status);
    }

    /**
     * Shows or hides the footer options and repositions what depends on them. On video calls a
     * request matching the current state returns at once; audio calls go through every time so the
     * footer items are refreshed. A call that is not connected is always hidden. The popup is
     * created on first show and bound to footerOptionsLayout.
     */
    private void setFooterVisible(boolean visible)
    {
        if (callSession == null)
            return;

        if (extraOptionsVisible == visible && callSession.isVideo())
            return;

        if (visible && !callSession.isConnected())
            visible = false;

        extraOptionsVisible = visible;

        if (visible && extraOptionsPopup == null)
        {
            extraOptionsPopup = new CallExtraOptions(getActivity(), item -> onMoreOptionSelected(item));
            extraOptionsPopup.bind(footerOptionsLayout);
        }

        if (extraOptionsPopup != null)
            extraOptionsPopup.update(visible, callSession);

        footerOptionsLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) spotlightLayout.getLayoutParams();

        if (visible)
        {
            // Bottom margin when shown: three hang-up icon heights plus 25 or 75 dp on video and
            // -50 or -5 dp on audio, the first value on normal or small screens. Example with a
            // 150 px icon at 3 px per dp on a large screen in video: 450 + 225 = 675 px.
            layoutParams.bottomMargin = extraOptionsVisible ? (int) (MainActivity.getInstance().getResources().getDimension(R.dimen.call_view_footer_hangup_icon_size) * 3.0F) + ScreenUtils.dpToPx(callSession.isVideo() ? (ScreenUtils.isNormalOrSmall ? 25 : 75) : (ScreenUtils.isNormalOrSmall ? -50 : -5)) : 0;
        }

        else
        {
            layoutParams.bottomMargin = 0;
        }

        spotlightLayout.setLayoutParams(layoutParams);

        // The preview is moved out of the footer's way only while it is visible.
        if (localVideoVisible)
            updateLocalVideoMargin();

        if (!visible)
        {
            // The hang-up button stays only while dialling or connecting with the footer hidden.
            if (callSession.state == CallState.Calling || callSession.state == CallState.Connecting)
                hangupButton.setVisibility(View.VISIBLE);

            else
                hangupButton.setVisibility(View.GONE);
        }

        else
            hangupButton.setVisibility(View.GONE);

        boolean showZoom;

        if (visible && callSession.isVideo() && callSession.isConnected())
        {
            showZoom = !callSession.isConference; // Disabled for conference

            extraOptionBackground.setVisibility(View.VISIBLE);
            extraOptionBackground.setBackgroundColor(Color.parseColor("#05000000"));
        }

        else
        {
            extraOptionBackground.setVisibility(View.GONE);

            showZoom = false;
        }

        // Only the show case is applied here; false leaves the zoom button as it was.
        if (showZoom)
            setRemoteZoomVisibility(showZoom, false);
    }

    /**
     * Offsets the local preview from the footer according to the corner stored by the drag
     * handler. Top corners get a negative bottom margin while the footer shows: 85 dp on the left,
     * 35 dp on the right, and 110 dp on the left on large or extra large screens. Bottom corners
     * are lifted above the footer by three hang-up icon heights plus 10 dp on normal or small
     * screens or 30 dp otherwise.
     */
    private void updateLocalVideoMargin()
    {
        if (localVideoView == null || !callSession.isVideo())
            return;

        localVideoView.setVisibility(localVideoVisible ? View.VISIBLE : View.INVISIBLE);

        // Visibility is applied before this check, so a call still setting up shows or hides the
        // preview without moving it.
        if (!callSession.isConnected())
            return;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) localVideoFlipHolder.getLayoutParams();

        boolean left = StringUtils.toBoolean(localVideoFlipHolder.getTag(R.id.callvfLlLocalVideoHolder), false);

        if (StringUtils.toBoolean(localVideoFlipHolder.getTag(R.id.callvfRlLocalVideoFlipHolder), false))
        {
            if (extraOptionsVisible)
            {
                int marginDp = ScreenUtils.dpToPx(left ? 85 : 35);

                layoutParams.bottomMargin = -(left && (ScreenUtils.isLarge || ScreenUtils.isXLarge) ? marginDp + ScreenUtils.dpToPx(25) : marginDp);
            }

            else
                layoutParams.bottomMargin = 0;
        }

        else
        {
            int marginDp = 0;

            if (extraOptionsVisible)
            {
                int footerHeight = (int) (MainActivity.getInstance().getResources().getDimension(R.dimen.call_view_footer_hangup_icon_size) * 3.0F);

                marginDp = ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 10 : 30) + footerHeight;
            }

            layoutParams.bottomMargin = marginDp;
        }

        localVideoFlipHolder.setLayoutParams(layoutParams);
    }

    /**
     * Sends a canned reply and rejects the call. For keys "1" to "4" the label is sent as an IM to
     * the call's number; on success a Sending message with the SDK's message id is added to the
     * chat, attributed to the conference number or to the contact. Key "5" sends nothing. In both
     * cases hangUp("rejectreplybyim") rejects the call, and finishCallEnd then opens the contact's
     * chat.
     */
    private void sendQuickReply(int pos, boolean selected, PopupMenu2.MenuItem2 item)
    {
        if (selected)
        {
            if (!item.key.equals("5"))
            {
                String text = item.label;

                StringBuffer messageId = new StringBuffer();

                if (Moca.instance().sendIM(text, callSession.number, null, messageId) == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                {
                    ChatMessage message = new ChatMessage();

                    if (callSession.isConference)
                        message.senderNumber = callSession.number;

                    else
                        message.applyContact(currentContact);

                    message.id = messageId.toString();
                    message.text = text;
                    message.time = System.currentTimeMillis();
                    message.type = MessageType.Msg;
                    message.status = MessageStatus.Sending;

                    AppController.getInstance().addMessage(message, false);
                }

                else
                {
                    LanguageManager.getLocalized("W111", "Unable to send im");
                    ToastHelper.showToastWithDuration("Unable to send im", -1);
                }
            }

            hangUp("rejectreplybyim");
        }
    }

    /**
     * Rebuilds the layout picker. The current layout is disabled and ticked. The comparison
     * against the stored value ignores case.
     */
    private void showLayoutMenu(boolean show)
    {
        // Closing first lets show=false act as a plain dismiss.
        if (layoutPopup != null)
        {
            layoutPopup.dismiss();
            layoutPopup = null;
        }

        if (!show)
            return;

        layoutItems.clear();

        // Keys are what onLayoutChosen matches; labels are what the user sees.
        String[] items = new String[]{"vad", "slide", "grid"};
        String[] itemLabels = new String[]{"VAD", "Slide", "Grid"};

        for (int i = 0; i < 3; i++)
        {
            PopupMenu2.MenuItem2 layoutItem = new PopupMenu2.MenuItem2(items[i], -1, itemLabels[i]);

            if (layoutItem.key.equalsIgnoreCase(callSession.videoLayout))
            {
                layoutItem.enabled = false;
                layoutItem.iconRes = R.drawable.tick_single;
            }

            layoutItems.add(layoutItem);
        }

        if (layoutItems.size() == 0)
            return;

        LanguageManager.getLocalized("", "Pick conference video layout");

        layoutPopup = new PopupMenu2(getActivity(), -1, null, "Pick conference video layout");

        layoutPopup.setItems(layoutItems, (pos, selected, item) -> onLayoutChosen(pos, selected, item));

        layoutPopup.setWidth(ScreenUtils.dpToPx(350));
        layoutPopup.setItemPadding(ScreenUtils.dpToPx(10));
        layoutPopup.setCancelableOnTouchOutside(true);
        layoutPopup.show();
    }

    /**
     * Plays the tone locally, sends the first character to the call, and inserts the digit at the
     * cursor. With "12" and the cursor after the 1, pressing 5 gives "152" with the cursor after
     * the 5.
     */
    private void appendDtmfDigit(String digit)
    {
        MainActivity.getInstance().playDtmfTone(digit);

        if (!TextUtils.isEmpty(digit))
            Moca.instance().sendDTMF(callSession.callId, digit.charAt(0));

        int selectionStart = dtmfTextPad.getSelectionStart();

        dtmfTextPad.getText().insert(selectionStart, digit);

        int selectionEnd = dtmfTextPad.getSelectionStart();

        SpannableStringBuilder builder = new SpannableStringBuilder(dtmfTextPad.getText());

        builder.setSpan(digit, selectionEnd - digit.length(), selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        dtmfTextPad.setText(builder);
        dtmfTextPad.setSelection(selectionEnd);
    }

    /**
     * Local container visibility: INVISIBLE in slide or grid layouts, keeping its space; in any
     * other layout GONE for lecture mode "party" or a receive-only direction, VISIBLE otherwise.
     */
    private void updateLayoutVisibility()
    {
        if (!callSession.videoLayout.equalsIgnoreCase("slide") && !callSession.videoLayout.equalsIgnoreCase("grid"))
        {
            if (!callSession.getLectureMode().equals("party") && !callSession.mediaDirection.equals("recvonly"))
                localVideoContainer.setVisibility(View.VISIBLE);

            else
                localVideoContainer.setVisibility(View.GONE);
        }

        else
            localVideoContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Rebuilds the More Options popup from the session each time. A scheduled conference adds a
     * self-mute entry when the host has muted this user. A phone call offers hold and the keypad;
     * a call not on hold offers video, hold and pause entries plus those from addMoreOptionItems;
     * a call on hold offers only Remove hold and Sessions. Add video and Drop video share the key
     * "addvideo" because both run toggleVideo.
     */
    private void showMoreOptions(boolean show)
    {
        if (moreOptionsPopup != null)
        {
            moreOptionsPopup.dismiss();
            moreOptionsPopup = null;
        }

        if (!show)
            return;

        moreOptionsItems.clear();

        if (callSession.isConference && callSession.isScheduled)
        {
            ParticipantEntry self = callSession.getLocalParticipant();

            if (self != null && self.mutedByHost)
            {
                String label = self.isMuted ? "Self unmute" : "Self mute";

                LanguageManager.getLocalized("", label);
                moreOptionsItems.add(new PopupMenu2.MenuItem2("self mute", -1, label));
            }
        }

        if (callSession.phoneCall)
        {
            String holdLabel = callSession.onHold ? "Remove hold" : "Hold";

            LanguageManager.getLocalized("", holdLabel);
            moreOptionsItems.add(new PopupMenu2.MenuItem2("hold", -1, holdLabel));

            LanguageManager.getLocalized("", "DTMF Keypad");
            moreOptionsItems.add(new PopupMenu2.MenuItem2("dtmf keypad", -1, "DTMF Keypad"));
        }

        else if (!callSession.onHold)
        {
            if (callSession.isVideo())
            {
                LanguageManager.getLocalized("", "Drop video");
                moreOptionsItems.add(new PopupMenu2.MenuItem2("addvideo", -1, "Drop video"));

                String holdLabel = callSession.onHold ? "Remove hold" : "Hold";

                LanguageManager.getLocalized("", holdLabel);
                moreOptionsItems.add(new PopupMenu2.MenuItem2("hold", -1, holdLabel));

                if (!callSession.isConference || callSession.isButtonAllowed("dropselfvideo"))
                {
                    String pauseLabel = callSession.isVideoMuted ? "Resume video" : "Pause video";

                    LanguageManager.getLocalized("", pauseLabel);
                    moreOptionsItems.add(new PopupMenu2.MenuItem2("pausevideo", -1, pauseLabel));
                }
            }

            else
            {
                LanguageManager.getLocalized("", "Add video");
                moreOptionsItems.add(new PopupMenu2.MenuItem2("addvideo", -1, "Add video"));

                String holdLabel = callSession.onHold ? "Remove hold" : "Hold";

                LanguageManager.getLocalized("", holdLabel);
                moreOptionsItems.add(new PopupMenu2.MenuItem2("hold", -1, holdLabel));
            }

            addMoreOptionItems();
        }

        else
        {
            LanguageManager.getLocalized("", "Remove hold");
            moreOptionsItems.add(new PopupMenu2.MenuItem2("hold", -1, "Remove hold"));

            LanguageManager.getLocalized("", "Sessions");
            moreOptionsItems.add(new PopupMenu2.MenuItem2("sessions", -1, "Sessions"));
        }

        if (moreOptionsItems.size() == 0)
            return;

        LanguageManager.getLocalized("V190", "More Options");

        moreOptionsPopup = new PopupMenu2(getActivity(), -1, null, "More Options");

        moreOptionsPopup.setItems(moreOptionsItems, (pos, selected, item) -> onMoreOptionPicked(pos, selected, item));

        moreOptionsPopup.setWidth(ScreenUtils.dpToPx(350));
        moreOptionsPopup.setItemPadding(ScreenUtils.dpToPx(10));
        moreOptionsPopup.setCancelableOnTouchOutside(true);
        moreOptionsPopup.show();
    }

    /**
     * Public entry for adding or removing video with a direction; it never schedules the
     * three-second re-add.
     */
    public void toggleVideo(String direction)
    {
        changeVideo(direction, false);
    }

    /**
     * Opens the tag dialog for an upgraded, connected conference that is not yet recording, unless
     * the dialog is already up.
     */
    public void maybeShowRecordingTagDialog()
    {
        if (callSession.callUpgraded && callSession.isConnected() && callSession.isConference && !callSession.recording)
        {
            if (recordingTagDialog != null && recordingTagDialog.isShowing())
                return;

            showRecordingTagDialog();
        }
    }

    /**
     * Binds every view, applies theme colours and sizes, then loads the call. Portrait orientation
     * is locked and the proximity wake lock created only when a call was found.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        lastLifecycleEvent = "onCreateView";

        View view = inflater.inflate(R.layout.call_view_fragment, container, false);

        rootLayout = (RelativeLayout) view.findViewById(R.id.callvfRlRoot);

        headerLayout = (LinearLayout) view.findViewById(R.id.callvfLlHeader);

        RelativeLayout bodyLayout = (RelativeLayout) view.findViewById(R.id.callvfRlBody);

        extraOptionBackground = (LinearLayout) view.findViewById(R.id.callvfLlExtraOptionBg);
        footerOptionsLayout = (LinearLayout) view.findViewById(R.id.callvfLlExtraOptions);

        ImageView hostMutedIcon = (ImageView) view.findViewById(R.id.callvfIvHostMuted);

        LinearLayout titleLayout = (LinearLayout) view.findViewById(R.id.callLlTitle);

        titleText = (TextView) view.findViewById(R.id.callvfTvTitle);
        displayNameText = (TextView) view.findViewById(R.id.callvfTvDisplayName);
        incomingBuddyImage = (ImageView) view.findViewById(R.id.cvfIvIncomingBuddy);
        incomingBuddyImage.setClipToOutline(true);
        statusText = (TextView) view.findViewById(R.id.callvfTvStatus);
        spotlightText = (TextView) view.findViewById(R.id.callvfTvSpotlight);
        timerText = (TextView) view.findViewById(R.id.callvfTvTimer);
        bgIconImage = (ImageView) view.findViewById(R.id.callvfIvBgIcon);
        videoPauseNotice = (TextView) view.findViewById(R.id.callvfTvVideoPauseNotify);

        setupDtmfPad(view);

        spotlightLayout = (RelativeLayout) view.findViewById(R.id.callvfRlSpotlight);
        spotlightContainer = (LinearLayout) view.findViewById(R.id.callvfLLSpotlight);
        spotlightIcon = (ImageView) view.findViewById(R.id.callvfIvSpotlight);
        acceptRejectLayout = (LinearLayout) view.findViewById(R.id.callvfLlAcceptReject);
        acceptButton = (ImageView) view.findViewById(R.id.callvfIvAccept);
        rejectButton = (ImageView) view.findViewById(R.id.callvfIvReject);
        hangupButton = (ImageView) view.findViewById(R.id.callvfIvHangup);
        speakerButton = (ImageView) view.findViewById(R.id.callvfIvSpeaker);
        chatNewButton = (ImageView) view.findViewById(R.id.callvfIvChatNew);
        holdButton = (ImageView) view.findViewById(R.id.callvfIvHold);
        remoteZoomButton = (ImageView) view.findViewById(R.id.callvfIvRemoteZoom);
        remoteZoomHolder = (FrameLayout) view.findViewById(R.id.callvfFlRemoteZoom);
        remoteZoomSeekBar = (SeekBar) view.findViewById(R.id.callvfSbRemoteZoom);
        cameraFlipLayout = (LinearLayout) view.findViewById(R.id.callvfLlCameraFlip);
        flipCameraButton = (ImageView) view.findViewById(R.id.callvfIvFlip);
        videoHolder = (RelativeLayout) view.findViewById(R.id.callvfRlVideoHolder);
        remoteVideoContainer = (LinearLayout) view.findViewById(R.id.callvfLlRemoteVideoHolder);
        localVideoFlipHolder = (RelativeLayout) view.findViewById(R.id.callvfRlLocalVideoFlipHolder);
        localVideoContainer = (LinearLayout) view.findViewById(R.id.callvfLlLocalVideoHolder);
        viewModesButton = (ImageView) view.findViewById(R.id.callvfIvViewModes);
        nextLayoutButton = (ImageView) view.findViewById(R.id.callvfIvNextLayout);
        prevLayoutButton = (ImageView) view.findViewById(R.id.callvfIvPrevLayout);

        confSessionButton = (ImageView) view.findViewById(R.id.cvfIvConfSession);

        confImCountText = (TextView) view.findViewById(R.id.cvfTvConfImCount);

        confImCountText.setBackground(ImageUtils.createCircleDrawable(ImageUtils.brightenColor(Color.RED, 0.25), 20));

        confSessionButton.setVisibility(View.GONE);

        confImCountText.setVisibility(View.GONE);

        mediaQtyLayout = (LinearLayout) view.findViewById(R.id.cvfLlMediaQty);

        mediaQtyAudio = (ImageView) view.findViewById(R.id.cvfIvMediaQtyAudio);

        mediaQtyVideo = (ImageView) view.findViewById(R.id.cvfIvMediaQtyVideo);

        lectureIcon = (ImageView) view.findViewById(R.id.callvfIvLecture);

        recordingLayout = (LinearLayout) view.findViewById(R.id.callvfLlRec);

        recordingIcon = (ImageView) view.findViewById(R.id.callvfIvRec);

        int color;

        // The white theme puts white text on a transparent header over a grey body; other themes
        // use the app's secondary and accent colours.
        if (ThemeManager.isWhite())
        {
            titleText.setTextColor(Color.WHITE);
            displayNameText.setTextColor(Color.WHITE);
            statusText.setTextColor(Color.WHITE);
            spotlightText.setTextColor(Color.WHITE);
            timerText.setTextColor(Color.WHITE);

            headerLayout.setBackgroundColor(Color.TRANSPARENT);

            color = Color.parseColor("#AAAAAA");
        }

        else
        {
            headerLayout.setBackgroundColor(MainActivity.getSecondaryColor());

            color = MainActivity.getAccentColor();
        }

        bodyLayout.setBackgroundColor(color);

        headerLayout.bringToFront();
        mediaQtyLayout.bringToFront();

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bgIconImage.getLayoutParams();

        layoutParams.width = layoutParams.height = localVideoSize;

        LinearLayout.LayoutParams centeredParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int incomingSize = (int) (localVideoSize * 0.6);

        LinearLayout.LayoutParams incomingImageParams = (LinearLayout.LayoutParams) incomingBuddyImage.getLayoutParams();

        incomingImageParams.height = incomingSize;
        incomingImageParams.width = incomingSize;

        centeredParams.gravity = Gravity.CENTER;

        titleLayout.setLayoutParams(centeredParams);
        displayNameText.setLayoutParams(centeredParams);
        statusText.setLayoutParams(centeredParams);

        incomingBuddyImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        loadCall();

        // Without a call, loadCall has already asked to leave the screen, so orientation and wake
        // lock are not set up.
        if (callSession == null)
            return view;

        MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        PowerManager powerManager = (PowerManager) MainActivity.getInstance().getSystemService(Context.POWER_SERVICE);

        if (powerManager != null)
        {
            proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, MainActivity.class.getSimpleName());
            // Not reference counted, so the single release in unregisterSensor frees it however
            // often onSensorChanged acquired it.
            proximityWakeLock.setReferenceCounted(false);
        }

        return view;
    }

    /**
     * Replays the last status so the hold, transfer and lecture parts follow changed flags.
     */
    public void retryStatusUpdate()
    {
        updateStatus(lastStatusText);
    }

    /**
     * Refreshes counters and rebuilds open menus for the current call. Phone calls hide the
     * conference counters. Otherwise the unread total is formatted into the count badge, which
     * stays hidden here, audio calls refresh the footer items, and an open More Options popup or
     * conference menu is closed and reopened so its labels carry the new counts.
     */
    public void refreshCallUi()
    {
        if (callSession == null)
            return;

        if (callSession.phoneCall)
        {
            confImCountText.setVisibility(View.GONE);
            confSessionButton.setVisibility(View.GONE);

            return;
        }

        String unreadText = AppUtils.formatUnreadCount(callSession.unreadChatCount + callSession.unreadFileCount + callSession.unreadDocShareCount + callSession.unreadWhiteboardCount);

        confImCountText.setText(unreadText);

        confImCountText.setVisibility(View.GONE);

        if (!callSession.isVideo())
        {
            if (extraOptionsPopup != null)
                extraOptionsPopup.update(true, callSession);
        }

        if (moreOptionsPopup != null && moreOptionsPopup.isShowing())
        {
            moreOptionsPopup.dismiss();

            showMoreOptions(true);
        }

        if (CallHelper.conferenceMenu != null && CallHelper.conferenceMenu.isShowing())
        {
            CallHelper.conferenceMenu.dismiss();

            CallHelper.showConferenceMenu(true, "callview", callSession);
        }
    }

    /**
     * Rebuilds the device chooser in place if it is open.
     */
    public void refreshDeviceMenu()
    {
        if (switchDevicePopup != null && switchDevicePopup.isShowing())
        {
            showSwitchDeviceMenu(false);
            showSwitchDeviceMenu(true);
        }
    }

    /**
     * Releases the portrait lock set in onCreateView before detaching.
     */
    @Override
    public void onDetach()
    {
        MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        super.onDetach();
    }

    /**
     * Sets the quality bar for audio or video. A null quality or a reconnect in progress disables
     * both bars. Otherwise the network pause notice is updated, and only the indicator matching
     * the call's media changes: audio on audio calls, video on video calls. The code is mapped to
     * a number and the number to a drawable.
     */
    public void updateVideoQuality(boolean audio, String quality)
    {
        int resource = R.drawable.bar_disabled;

        if (quality != null && !callSession.tryingToReconnect && !callSession.reconnecting)
        {
            if (callSession.isVideo() && callSession.videoPausedByNetwork)
            {
                LanguageManager.getLocalized("", "Video paused due to poor network..");
                videoPauseNotice.setText("Video paused due to poor network..");
                videoPauseNotice.setVisibility(View.VISIBLE);
            }

            else
                videoPauseNotice.setVisibility(View.GONE);

            if (callSession.isVideo())
            {
                if (audio)
                    return;
            }

            else if (!audio)
                return;

            int type;

            // Codes map to drawables by name, for example "rm" to bar_rm and "lowresh" to bar_oh;
            // "videoresume" shares bar_gm with "gm".
            switch (quality)
            {
                case "videopause":
                    type = 13;
                    break;

                case "gh":
                    type = 5;
                    break;

                case "gl":
                    type = 3;
                    break;

                case "gm":
                    type = 4;
                    break;

                case "nd":
                    type = 15;
                    break;

                case "rh":
                    type = 2;
                    break;

                case "rl":
                    type = 0;
                    break;

                case "rm":
                    type = 1;
                    break;

                case "yh":
                    type = 8;
                    break;

                case "yl":
                    type = 6;
                    break;

                case "ym":
                    type = 7;
                    break;

                case "disabled":
                    type = 12;
                    break;

                case "lowresh":
                    type = 11;
                    break;

                case "lowresl":
                    type = 9;
                    break;

                case "lowresm":
                    type = 10;
                    break;

                case "videoresume":
                    type = 14;
                    break;

                default:
                    type = -1;
                    break;
            }

            switch (type)
            {
                case 0:
                    resource = R.drawable.bar_rl;
                    break;

                case 1:
                    resource = R.drawable.bar_rm;
                    break;

                case 2:
                    resource = R.drawable.bar_rh;
                    break;

                case 3:
                    resource = R.drawable.bar_gl;
                    break;

                case 4:
                case 14:
                    resource = R.drawable.bar_gm;
                    break;

                case 5:
                    resource = R.drawable.bar_gh;
                    break;

                case 6:
                    resource = R.drawable.bar_yl;
                    break;

                case 7:
                    resource = R.drawable.bar_ym;
                    break;

                case 8:
                    resource = R.drawable.bar_yh;
                    break;

                case 9:
                    resource = R.drawable.bar_ol;
                    break;

                case 10:
                    resource = R.drawable.bar_om;
                    break;

                case 11:
                    resource = R.drawable.bar_oh;
                    break;

                // "disabled" and "videopause" keep bar_disabled.
                case 12:
                case 13:
                    break;

                // An unknown code returns without touching either icon.
                default:
                    return;
            }

            (audio ? mediaQtyAudio : mediaQtyVideo).setImageResource(resource);

            return;
        }

        mediaQtyAudio.setImageResource(R.drawable.bar_disabled);
        mediaQtyVideo.setImageResource(R.drawable.bar_disabled);
    }

    /**
     * Reflects reconnection in the status line, the pause notice and the quality bars; the notice
     * is shown only on video calls. With neither flag set the notice is hidden unless video is
     * paused by the network. The spotlight row shows only for a connected conference that is not
     * reconnecting.
     */
    public void updateReconnectStatus()
    {
        if (callSession.tryingToReconnect)
        {
            LanguageManager.getLocalized("", "Trying to reconnect...");
            videoPauseNotice.setText("Trying to reconnect...");

            // While tryingToReconnect is set, updateVideoQuality sees the flag and turns both bars
            // to disabled.
            updateVideoQuality(true, callSession.audioQuality);
            updateVideoQuality(false, callSession.videoQuality);
            updateStatus("Trying to reconnect..");

            videoPauseNotice.setVisibility(callSession.isVideo() ? View.VISIBLE : View.GONE);
        }

        else if (callSession.reconnecting)
        {
            LanguageManager.getLocalized("", "Reconnecting...");
            videoPauseNotice.setText("Reconnecting...");

            LanguageManager.getLocalized("", "Reconnecting...");
            updateStatus("Reconnecting...");

            videoPauseNotice.setVisibility(callSession.isVideo() ? View.VISIBLE : View.GONE);
        }

        else if (!callSession.videoPausedByNetwork)
            videoPauseNotice.setVisibility(View.GONE);

        if (callSession.isConference && callSession.isConnected() && !callSession.tryingToReconnect && !callSession.reconnecting)
            spotlightLayout.setVisibility(View.VISIBLE);

        else
            spotlightLayout.setVisibility(View.GONE);
    }

    /**
     * Fills the spotlight row for a connected conference: a spotlighted party shows the icon and
     * its name; otherwise the current speaker's name, or "You" when the speaker is this user or
     * unknown. Video conferences also refresh the layout buttons.
     */
    public void updateSpotlight()
    {
        if (callSession.isConference && callSession.isConnected())
        {
            spotlightLayout.setVisibility(View.VISIBLE);

            spotlightContainer.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(callSession.spotlightName))
            {
                spotlightIcon.setVisibility(View.GONE);

                String partyId = callSession.getSpeakerId();

                if (!TextUtils.isEmpty(partyId) && !MainActivity.isOwnUser(partyId))
                {
                    String partyName = CallHelper.getDisplayName(partyId);

                    spotlightText.setText(partyName);
                }

                else
                {
                    LanguageManager.getLocalized("V394", "You");
                    spotlightText.setText("You");
                }
            }

            else
            {
                spotlightIcon.setVisibility(View.VISIBLE);

                spotlightText.setText(callSession.spotlightName);
            }

            if (callSession.isVideo())
                updateLayoutButtons();
        }

        else
            spotlightLayout.setVisibility(View.GONE);
    }

    /**
     * Builds the title from the app name plus the call kind, and the subtitle from a name.
     * Examples: a plain video call gives "<app> Video call" over the contact name; a two-party
     * conference gives "<app> Video Call" over the other participant's name; a larger conference
     * gives "<name>'s Conference", replaced by the meeting title when a scheduled meeting is
     * found.
     */
    public void updateTitle()
    {
        String title = MainActivity.getAppName();

        String subTitle;

        if (callSession.isConference)
        {
            subTitle = callSession.isOwnerMode || MainActivity.isOwnUser(callSession.hostNumber) ? MainActivity.accountInfo.displayName : currentContact.displayName;

            List<ParticipantEntry> participants = callSession.participants;

            if (callSession.twoPartyConference && participants != null && participants.size() > 0)
            {
                ParticipantEntry other = null;

                for (ParticipantEntry entry : callSession.participants)
                {
                    if (!MainActivity.isOwnUser(entry.id))
                    {
                        other = entry;
                        break;
                    }
                }

                // With no other participant yet, the plain app name and the host-based name are
                // shown.
                if (other == null)
                {
                    titleText.setText(title);
                    displayNameText.setText(subTitle);

                    return;
                }

                subTitle = other.name;

                String callType = callSession.isVideo() ? "Video Call" : "Audio Call";

                LanguageManager.getLocalized("", callType);

                title = title + " " + callType;
            }

            else
            {
                subTitle = String.format("%s's Conference", subTitle);

                if (callSession.isScheduled)
                {
                    LanguageManager.getLocalized("", " Scheduled Meeting");

                    title = title + " Scheduled Meeting";

                    MeetingInfo meeting = AppController.getInstance().findMeetingById(callSession.callId);

                    if (meeting != null)
                        subTitle = meeting.title;
                }

                else
                {
                    LanguageManager.getLocalized("", " Conference");

                    title = title + " " + " Conference";
                }
            }
        }

        else
        {
            String callType;

            if (callSession.isVideo())
            {
                callType = "Video call";
                LanguageManager.getLocalized("D82", callType);
            }

            else
            {
                callType = "Audio call";
                LanguageManager.getLocalized("V444", callType);
            }

            title = title + " " + callType;

            subTitle = currentContact.displayName;
        }

        titleText.setText(title);
        displayNameText.setText(subTitle);
    }

    /**
     * Takes the conference layout reported by the SDK, defaulting to the VAD name when empty,
     * converts that label to a layout key, then refreshes the layout buttons and the whole screen.
     */
    public void updateReferenceLayout()
    {
        MocaSettings.VideoLayoutInfo layoutInfo = callSession.layoutInfo;

        if (layoutInfo != null)
        {
            String layout = !TextUtils.isEmpty(layoutInfo.layout)
                    ? callSession.layoutInfo.layout
                    : VideoLayout.VAD.name();

            callSession.videoLayout = VideoLayout.keyFromLabel(layout);
        }

        updateLayoutButtons();

        refreshUi();
    }

    /**
     * The "general" event skips the event-specific status and video handling at the top of
     * updateState.
     */
    public void refreshUi()
    {
        updateState("general");
    }

    /**
     * Central redraw. It re-reads the call from AppController and leaves the screen if it is gone.
     * A named event updates the status, and video add or remove events also adjust the speaker,
     * title, layout buttons, zoom and reconnect state. The controls are then reset to a baseline
     * and each state turns on its own: accept/reject when ringing, speaker when calling, video
     * holder and listener for video, and timer, footer and spotlight when connected.
     */
    public void updateState(String event)
    {
        try
        {
            if ((callSession = AppController.getInstance().findCall(currentCallId, null)) == null)
            {
                MainActivity.getInstance().onBackPressed();

                return;
            }

            if (!event.equals("general"))
            {
                uiHandler.removeCallbacks(hideFooterTask);

                // "transferring" replays the last status so the transfer wording from the session
                // flags applies.
                if (event.equals("transferring"))
                    retryStatusUpdate();

                else
                    updateStatus(event);
            }

            if (event.equals("Video added") || event.equals("Video removed"))
            {
                updateSpeakerState();

                updateTitle();

                if (callSession.isConnected() && callSession.isConference && callSession.isVideo())
                    updateLayoutButtons();

                if (event.equals("Video removed"))
                    callSession.resetZoom();

                updateReconnectStatus();
            }

            // Baseline: zoom, flip, chat, view-mode and speaker hidden and hang-up shown; the
            // state branches below change only what they need.
            setRemoteZoomVisibility(false, false);

            cameraFlipLayout.setVisibility(View.GONE);
            chatNewButton.setVisibility(View.GONE);
            viewModesButton.setVisibility(View.GONE);

            hangupButton.setVisibility(View.VISIBLE);
            speakerButton.setVisibility(View.GONE);

            switch (callSession.state)
            {
                case Incoming:
                {
                    updateLocalVideoLayout(false);

                    acceptRejectLayout.setVisibility(View.VISIBLE);

                    if (callSession.isVideo())
                    {
                        updateStatus(callSession.isConference ? "incoming video conference" : "would like a video call with you");

                        videoHolder.setVisibility(View.VISIBLE);
                        setVideoListener("incoming", true);
                    }

                    else
                    {
                        updateAvatar();

                        updateStatus("incoming call");

                        videoHolder.setVisibility(View.GONE);
                    }

                    if (!callSession.phoneCall)
                        chatNewButton.setVisibility(View.VISIBLE);

                    hangupButton.setVisibility(View.GONE);

                    break;
                }

                case Calling:
                {
                    updateLocalVideoLayout(false);

                    acceptRejectLayout.setVisibility(View.GONE);

                    if (callSession.isConference)
                        updateStatus("connecting");
                    else
                        updateStatus("calling");

                    if (callSession.isVideo())
                    {
                        updateAvatar();
                        videoHolder.setVisibility(View.VISIBLE);
                        setVideoListener("calling", true);
                    }

                    else
                    {
                        updateAvatar();
                        videoHolder.setVisibility(View.GONE);
                    }

                    speakerButton.setVisibility(View.VISIBLE);

                    break;
                }

                case WaitingInLobby:
                case Connecting:
                {
                    updateLocalVideoLayout(false);

                    acceptRejectLayout.setVisibility(View.GONE);

                    if (callSession.progress.equals("trying"))
                        updateStatus("trying");
                    else if (callSession.progress.equals("waiting"))
                        updateStatus("waiting in lobby");
                    else
                        updateStatus("connecting");

                    if (callSession.isVideo())
                    {
                        videoHolder.setVisibility(View.VISIBLE);
                        setVideoListener("connecting", true);
                        break;
                    }

                    videoHolder.setVisibility(View.GONE);

                    break;
                }

                case Connected:
                {
                    // An event ending in "active", as sent by toggleHold after resuming, restores
                    // the preview with the zoom-out animation.
                    updateLocalVideoLayout(event.endsWith("active"));

                    acceptRejectLayout.setVisibility(View.GONE);

                    if (callSession.progress.equals("trying"))
                        updateStatus("trying");
                    else if (callSession.progress.equals("waiting"))
                        updateStatus("waiting in lobby");
                    else
                        updateStatus("connected");

                    if (callSession.isVideo())
                    {
                        videoHolder.setVisibility(View.VISIBLE);

                        // Posted on MainActivity's handler rather than uiHandler, so onPause's
                        // removals do not cancel it.
                        MainActivity.getInstance().handler.postDelayed(() -> onConnectedDelayed(), 750L);
                    }

                    else
                        videoHolder.setVisibility(View.GONE);

                    setTimerActive(true);

                    if (callSession.isVideo())
                    {
                        showFooter(true);

                        if (callSession.isConnected() && callSession.isConference)
                            updateLayoutButtons();
                    }

                    else
                    {
                        showFooter(false);
                        updateAvatar();

                        setFooterVisible(true);
                    }

                    refreshCallUi();
                    updateSpotlight();

                    AppController.getInstance().refreshCallUi();

                    // The screen stays on while any connected call exists.
                    if (AppController.getInstance().hasConnectedCall())
                        setKeepScreenOn(true);

                    break;
                }

                case Rejected:
                case End:
                {
                    setTimerActive(false);

                    videoHolder.setVisibility(View.GONE);
                    acceptRejectLayout.setVisibility(View.GONE);
                    hangupButton.setVisibility(View.GONE);

                    speakerButton.setVisibility(View.GONE);

                    String endStatus;

                    if (callSession.state == CallState.Rejected)
                        endStatus = "rejected";

                    else
                    {
                        dtmfKeypadLayout.setVisibility(View.GONE);
                        endStatus = "end";
                    }

                    updateStatus(endStatus);

                    break;
                }

                default:
                    break;
            }

            // Quality bars are live only for a connected call; other states disable both and hide
            // the row.
            if (callSession.state == CallState.Connected)
            {
                updateVideoQuality(true, callSession.audioQuality);
                updateVideoQuality(false, callSession.videoQuality);

                mediaQtyAudio.setVisibility(callSession.isVideo() ? View.GONE : View.VISIBLE);
                mediaQtyVideo.setVisibility(callSession.isVideo() ? View.VISIBLE : View.GONE);

                mediaQtyLayout.setVisibility(View.VISIBLE);

                updateReconnectStatus();
            }

            else
            {
                updateVideoQuality(true, "disabled");
                updateVideoQuality(false, "disabled");

                mediaQtyLayout.setVisibility(View.GONE);
            }
        }

        catch (Exception e)
        {
        }
    }

    /**
     * Resets zoom, cancels the named uiHandler tasks, stops the timer, and closes open dialogs and
     * the conference menu.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        lastLifecycleEvent = "onPause";

        resetZoomForPause();

        uiHandler.removeCallbacks(zoomTask);
        uiHandler.removeCallbacks(hideFlipTask);
        uiHandler.removeCallbacks(videoPromptTask);
        uiHandler.removeCallbacks(hideZoomTask);
        uiHandler.removeCallbacks(hideFooterTask);

        setTimerActive(false);

        AppUtils.dismissDialog();
        CallHelper.showConferenceMenu(false, "", null);

        dismissRecordingTagDialog();
        dismissAddExternalDialog();
    }

    /**
     * Back first closes an open DTMF pad and consumes the press. Guest accounts consume it as
     * well, so back does not leave the call screen for them. Otherwise zoom is reset, the hold
     * proximity flag cleared and screen wake flags dropped, and false lets the activity handle the
     * press.
     */
    public boolean onBackPressed()
    {
        if (dtmfKeypadLayout.getVisibility() == View.VISIBLE)
        {
            dtmfKeypadLayout.setVisibility(View.GONE);
            return true;
        }

        if (MainActivity.accountInfo.guest.isOn)
            return true;

        lastLifecycleEvent = "onBackPressed";

        resetZoomForPause();

        updateProximityFlag(false, true);

        MainActivity.getInstance().setScreenWakeFlags(false);

        return false;
    }

    /**
     * Handles codes 2017 (accept) and 2016 (add video). Any denial rejects a ringing call and
     * stops. When all are granted, 2017 presses accept again if the microphone is granted, and
     * 2016 retries toggleVideo("") if the camera is granted.
     */
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == 2017 || requestCode == 2016)
        {
            for (int result : grantResults)
            {
                if (result == PackageManager.PERMISSION_DENIED)
                {
                    if (callSession != null && callSession.state == CallState.Incoming)
                        hangUp("reject");

                    return;
                }
            }

            if (requestCode == 2017)
            {
                if (PermissionHelper.checkPermission(Permission.RECORD_AUDIO, false))
                    acceptButton.performClick();
            }

            else if (PermissionHelper.checkPermission(Permission.CAMERA, false))
                toggleVideo("");
        }
    }

    /**
     * A connected, unheld video call gets its remote camera control reset on return, then the
     * screen is redrawn and the proximity flag re-evaluated.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        lastLifecycleEvent = "onResume";

        if (callSession != null && callSession.state == CallState.Connected && callSession.isVideo() && !callSession.onHold)
            Moca.instance().feccReset(callSession.callId, false);

        refreshUi();

        updateProximityFlag(true, false);
    }

    /**
     * Hangs up with endState only if this screen shows that call; the return tells the caller
     * whether it did.
     */
    public boolean endCallIfMatches(String callId, String endState)
    {
        if (callSession != null && callSession.callId.equals(callId))
        {
            hangUp(endState);

            return true;
        }

        return false;
    }

    /**
     * reload is computed before lastLifecycleEvent is overwritten. A connected call has the
     * speakerphone resynced to the session's flag, the sensor is registered, and after create,
     * pause or stop the call is reloaded. Video calls get the video window flags, and connected
     * conferences their layout from the SDK.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        boolean reload = lastLifecycleEvent.equals("onPause") || lastLifecycleEvent.equals("onStop") || lastLifecycleEvent.equals("onCreateView");

        lastLifecycleEvent = "onStart";

        if (callSession == null)
            return;

        if (callSession.isConnected())
        {
            boolean speakerphoneOn = Moca.instance().isSpeakerphoneOn();
            boolean speakerOn = callSession.speakerOn;

            if (speakerphoneOn != speakerOn)
                CallHelper.setSpeakerphone(speakerOn);
        }

        registerSensor();

        MainActivity.getInstance().onFragmentSelected(contentType);

        if (reload)
            loadCall();

        if (callSession != null && callSession.isVideo())
        {
            AppUtils.setVideoWindowFlags(MainActivity.getInstance(), true, true);

            if (callSession.isConnected() && callSession.isConference)
                updateReferenceLayout();
        }

        refreshCallUi();
        if (callSession != null)
            updateRecordingIcon();
    }

    /**
     * Closes every popup and the end-meeting dialog, clears the video window flags, tells the app
     * listener and releases the proximity sensor before the base class stops.
     */
    @Override
    public void onStop()
    {
        lastLifecycleEvent = "onStop";

        dismissQuickReplies();
        dismissEndMeetingDialog();

        showSwitchDeviceMenu(false);
        showMoreOptions(false);
        showLayoutMenu(false);

        AppUtils.setVideoWindowFlags(MainActivity.getInstance(), false, false);

        if (TritonMocaListener.getInstance() != null)
            TritonMocaListener.getInstance().onCallViewStopped();

        unregisterSensor();

        super.onStop();
    }

    /**
     * Releases the wake lock if held, then the sensor; nulling sensorManager makes registerSensor
     * fetch it again, and the shared flag is reset.
     */
    public void unregisterSensor()
    {
        if (proximityWakeLock != null && proximityWakeLock.isHeld())
            proximityWakeLock.release();

        if (sensorManager != null)
        {
            sensorManager.unregisterListener(this);
            sensorRegistered = false;
            sensorManager = null;
        }
    }

    /**
     * Puts the zoom seek bar back to 0 without sending anything; with touch set it also schedules
     * sending the stored zoom 500 ms later.
     */
    public void resetSeekBar(boolean touch)
    {
        if (callSession != null)
        {
            if (touch)
                scheduleHideControls();

            remoteZoomSeekBar.setProgress(0);
        }
    }

    /**
     * Takes an Object and casts it, so anything other than a String or null throws
     * ClassCastException.
     */
    public void setCurrentCallId(Object objectId)
    {
        currentCallId = (String) objectId;
    }

    /**
     * Does nothing before onCreateView has set rootLayout.
     */
    public void setKeepScreenOn(boolean show)
    {
        if (rootLayout != null)
            rootLayout.setKeepScreenOn(show);
    }

    /**
     * Completion of an AnimatedClickListener animation; only the "end" event runs the button's
     * action.
     */
    @Override
    public void onEvent(String type, View view)
    {
        if (type.equals("end"))
            onActionDone(view);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    /**
     * Accept, reject and speaker break out of the switch to flash feedback; chat and hang-up also
     * flash, and the flip controls flash only while visible. The feedback calls receive this
     * fragment as their callback. Keypad digits and delete act at once, and any other id runs
     * onActionDone directly.
     */
    @Override
    public void onClick(View view)
    {
        String digit;

        switch (view.getId())
        {
            case R.id.callvfIvAccept:
            case R.id.callvfIvReject:
            case R.id.callvfIvSpeaker:
                break;

            case R.id.callvfLlCameraFlip:
            {
                if (cameraFlipLayout.getVisibility() == View.VISIBLE)
                    ViewFeedback.flashColor(cameraFlipLayout, -1, 0, this);

                return;
            }

            case R.id.callvfRlLocalVideoFlipHolder:
            {
                showCameraFlip("click", !cameraFlipVisible);
                return;
            }

            case R.id.callvfIvChatNew:
            case R.id.callvfIvHangup:
            {
                ViewFeedback.flashHighlight(view, 0, this);
                return;
            }

            case R.id.callvfIvFlip:
            {
                if (flipCameraButton.getVisibility() == View.VISIBLE)
                    ViewFeedback.flashColor(flipCameraButton, 0, 0, this);

                return;
            }

            case R.id.cvdIvDelete:
            {
                deleteDtmfDigit();
                return;
            }

            case R.id.cvdIvPad0:
                digit = "0";
                appendDtmfDigit(digit);
                return;

            case R.id.cvdIvPad1:
                digit = "1";
                appendDtmfDigit(digit);
                return;

            case R.id.cvdIvPad2:
                digit = "2";
                appendDtmfDigit(digit);
                return;

            case R.id.cvdIvPad3:
                digit = "3";
                appendDtmfDigit(digit);
                return;

            case R.id.cvdIvPad4:
                digit = "4";
                appendDtmfDigit(digit);
                return;

            case R.id.cvdIvPad5:
                digit = "5";
                appendDtmfDigit(digit);
                return;

            case R.id.cvdIvPad6:
                digit = "6";
                appendDtmfDigit(digit);
                return;

            case R.id.cvdIvPad7:
                digit = "7";
                appendDtmfDigit(digit);
                return;

            case R.id.cvdIvPad8:
                digit = "8";
                appendDtmfDigit(digit);
                return;

            case R.id.cvdIvPad9:
                digit = "9";
                appendDtmfDigit(digit);
                return;

            case R.id.cvdIvPadHash:
                digit = "#";
                appendDtmfDigit(digit);
                return;

            case R.id.cvdIvPadStar:
                digit = "*";
                appendDtmfDigit(digit);
                return;

            default:
            {
                onActionDone(view);

                return;
            }
        }

        ViewFeedback.flashHighlight(view, 0, this);
    }

    /**
     * Only proximity events during an active audio call act. With no call id left the sensor is
     * released. A reading from -4 to 4 acquires the wake lock with a 300000 ms (five minute)
     * timeout; any other reading releases it if held.
     */
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY)
        {
            if (AppController.getInstance().getActiveCallIds().size() == 0)
            {
                unregisterSensor();

                return;
            }

            CallInfo activeCall = AppController.getInstance().getActiveCall();

            if (activeCall != null && activeCall.callType == CallType.Audio)
            {
                float[] values = event.values;

                // Turn the screen off while the device is held near the face
                if (values[0] >= -4.0F && values[0] <= 4.0F)
                    proximityWakeLock.acquire(300000L);

                else if (proximityWakeLock.isHeld())
                    proximityWakeLock.release();
            }
        }
    }

    /**
     * The SDK hands over the local preview. The container is emptied first, so a null view leaves
     * no preview. A view still attached elsewhere is detached, since a view can have only one
     * parent. It gets a rounded background and outline clipping, then the holder is resized.
     */
    @Override
    public void onUpdateLocalView(LinearLayout view)
    {
        try
        {
            localVideoContainer.removeAllViews();

            if (view != null)
            {
                localVideoView = view;

                if (view.getParent() != null)
                    ((ViewGroup) view.getParent()).removeView(view);

                localVideoContainer.addView(view);

                localVideoView.setBackgroundResource(R.drawable.xml_curved_rectangle);
                localVideoView.setClipToOutline(true);

                updateLocalVideoLayout(false);
            }
        }

        catch (Exception e)
        {
        }
    }

    /**
     * Same handover for the remote video: detached from an old parent, fitted without cropping,
     * given the fixed id and stretched to the container.
     */
    @Override
    public void onUpdateRemoteView(ImageView view)
    {
        try
        {
            remoteVideoContainer.removeAllViews();

            if (view != null)
            {
                if (view.getParent() != null)
                    ((ViewGroup) view.getParent()).removeView(view);

                remoteVideoContainer.addView(view);

                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                view.setId(REMOTE_VIDEO_VIEW_ID);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();

                // The remote video fills its container.
                layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;

                view.setLayoutParams(layoutParams);
            }
        }

        catch (Exception e)
        {
        }
    }

    /**
     * Only non-empty stream and status act, compared in lower case. Any report cancels a pending
     * prompt; for a camera stream, a status containing "start" resizes the preview and any other
     * status posts the prompt two seconds later.
     */
    @Override
    public void onUpdateVideoInfo(String streamName, String status)
    {
        if (!TextUtils.isEmpty(streamName) && !TextUtils.isEmpty(status))
        {
            String source = streamName.toLowerCase();
            String state = status.toLowerCase();

            uiHandler.removeCallbacks(videoPromptTask);

            if (source.contains("camera"))
            {
                if (state.contains("start"))
                    updateLocalVideoLayout(false);

                else
                    uiHandler.postDelayed(videoPromptTask, 2000L);
            }
        }
    }

    /**
     * Performs the action of a tapped control once its click feedback has finished. Hang-up and
     * reject set endState and fall through to hangUp; the others run their action and return.
     */
    @Override
    public void onActionDone(View view)
    {
        if (callSession == null)
            return;

        String endState;

        switch (view.getId())
        {
            case R.id.callvfIvAccept:
            {
                acceptCall();
                return;
            }

            // On a connecting or connected plain call the chat button opens the contact's chat,
            // and in every state it then opens the quick-reply popup.
            case R.id.callvfIvChatNew:
            {
                switch (callSession.state)
                {
                    case Connecting:
                    case Connected:
                    {
                        if (!callSession.isConference)
                            MainActivity.getInstance().openChat(currentContact.groupId);

                        break;
                    }

                    default:
                        break;
                }

                showQuickReplies();
                return;
            }

            case R.id.callvfIvFlip:
            case R.id.callvfLlCameraFlip:
            {
                flipCameraAction();
                return;
            }

            case R.id.callvfIvHangup:
            {
                endState = "end";
                break;
            }

            case R.id.callvfIvHold:
            {
                toggleHold();
                return;
            }

            case R.id.callvfIvNextLayout:
            {
                // Asks the SDK to step the conference layout forward from the current one; only a
                // failure gives feedback.
                if (Moca.instance().conferenceVideoTransitionChange(callSession.callId, callSession.videoLayout, "next") != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                {
                    LanguageManager.getLocalized("W107", "Unable to process. Try again later");
                    ToastHelper.showToastWithDuration("Unable to process. Try again later", -1);
                }

                return;
            }

            case R.id.callvfIvPrevLayout:
            {
                if (Moca.instance().conferenceVideoTransitionChange(callSession.callId, callSession.videoLayout, "prev") != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                {
                    LanguageManager.getLocalized("W107", "Unable to process. Try again later");
                    ToastHelper.showToastWithDuration("Unable to process. Try again later", -1);
                }

                return;
            }

            case R.id.callvfIvReject:
            {
                endState = "reject";
                break;
            }

            case R.id.callvfIvRemoteZoom:
            {
                if (callSession.isVideo() && callSession.isConnected())
                {
                    footerOptionsLayout.setVisibility(View.INVISIBLE);

                    setRemoteZoomVisibility(true, true);
                }

                return;
            }

            case R.id.callvfIvSpeaker:
            {
                toggleSpeaker();

                speakerButton.setImageResource(callSession.speakerOn ? R.drawable.speaker_selected : R.drawable.speaker);
                return;
            }

            case R.id.callvfIvViewModes:
            {
                onViewModesClicked();
                return;
            }

            case R.id.callvfLLSpotlight:
            {
                if (!callSession.canPerform("spotlight"))
                    return;

                if (callSession.isConnected() && callSession.isVideo())
                {
                    // Toggles the spotlight: with nobody pinned the current speaker is
                    // spotlighted, otherwise an empty id clears it. An OK result records the
                    // request as pending.
                    String spot = TextUtils.isEmpty(callSession.pinnedParty) ? callSession.getSpeakerId() : "";

                    if (Moca.instance().conferenceSpotlight(callSession.callId, spot) == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                        callSession.pendingSpotlightUri = spot;
                }

                return;
            }

            case R.id.callvfTvDisplayName:
            {
                MainActivity.getInstance().showScreen(ScreenType.ConfPartyList, callSession.callId);
                return;
            }

            case R.id.cvfIvConfSession:
            case R.id.cvfTvConfImCount:
            {
                CallHelper.showConferenceMenu(true, "callview", callSession);
                return;
            }

            default:
                return;
        }

        hangUp(endState);
    }

    /**
     * The static instance is set before the base attach runs.
     */
    @Override
    public void onAttach(Context context)
    {
        setInstance(this);

        super.onAttach(context);
    }

    /**
     * Adds video to a connected audio-only call: sendrecv through the empty direction in "party"
     * lecture mode, receive-only otherwise.
     */
    public void requestVideoIfNeeded()
    {
        if (callSession.isConnected() && !callSession.isVideo())
            toggleVideo(callSession.getLectureMode().equals("party") ? "" : "recvonly");
    }

    /**
     * Gesture handler attached to the remote video container: pinch zooms the remote camera on
     * plain calls, a double tap shows or hides the local preview, and a single tap toggles the
     * footer.
     */
    private class LocalVideoGestureHandler extends TouchGestureHandler
    {
        /**
         * Time of the last accepted double tap; another within one second is ignored.
         */
        private long lastZoomTime = System.currentTimeMillis();

        /**
         * Last scale factor seen; a smaller new factor zooms out, anything else zooms in.
         */
        private float mScaleFactor = 0.0F;

        LocalVideoGestureHandler(int id)
        {
            super(getActivity(), "" + id);
        }

        /**
         * Once the scale animation ends, the preview's margin and visibility are reapplied.
         */
        private void onZoomAnimationEnd(String animationType, View view)
        {
            if (animationType.equals("end"))
                updateLocalVideoMargin();
        }

        /**
         * Trace: factors 1.2 then 1.1 call zoomBy(1.2) then zoomBy(-1.1), and each step reposts
         * the debounced zoom request. Conferences and a hidden footer return false so the gesture
         * is not consumed.
         */
        @Override
        public boolean onScaleChanged(String viewTag, float scaleFactor)
        {
            if (callSession != null && !callSession.isConference)
            {
                if (!extraOptionsVisible)
                    return false;

                if (mScaleFactor > scaleFactor)
                    callSession.zoomBy(-scaleFactor);

                else
                    callSession.zoomBy(scaleFactor);

                mScaleFactor = scaleFactor;

                scheduleHideControls();

                return true;
            }

            return false;
        }

        @Override
        public boolean onSwipe(String viewTag, String direction)
        {
            return false;
        }

        /**
         * Taps act only for the handler with id 1002 on a connected video call. A double tap
         * toggles the local preview with a scale animation, making it visible before it scales up.
         * A single tap with the footer shown hides it and shows the zoom button for plain calls;
         * with the footer hidden it shows it and hides it again after eight seconds.
         */
        @Override
        public boolean onTap(String viewTag, String type, MotionEvent event)
        {
            if (StringUtils.toInt(viewTag, -1) != 1002)
                return false;

            try
            {
                if (!callSession.isConnected() || !callSession.isVideo())
                    return false;

                if (type.equals("double"))
                {
                    if (System.currentTimeMillis() - lastZoomTime < 1000L)
                        return false;

                    lastZoomTime = System.currentTimeMillis();

                    localVideoVisible = !localVideoVisible;

                    int anim = localVideoVisible
                            ? R.anim.cam_scale_up
                            : R.anim.cam_scale_down;

                    if (localVideoVisible && localVideoView != null)
                        localVideoView.setVisibility(View.VISIBLE);

                    AnimatedClickListener.runAnimation(localVideoFlipHolder, anim, (animationType, view) -> onZoomAnimationEnd(animationType, view));
                }

                else if (extraOptionsVisible)
                {
                    showFooter(true);

                    setRemoteZoomVisibility(!callSession.isConference, false);

                    uiHandler.removeCallbacks(hideFooterTask);
                }

                else
                {
                    showFooter(false);

                    uiHandler.removeCallbacks(hideFooterTask);
                    uiHandler.postDelayed(hideFooterTask, 8000L);
                }
            }

            catch (Exception e)
            {
            }

            return true;
        }
    }
}
