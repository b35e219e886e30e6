/*
 * Guest join-meeting screen: it reads a meeting id and a display name, asks the Moca SDK to join,
 * and locks the form while the join is pending. A static instance is set in onAttach and cleared
 * in onDetach, which lets isActive, showStatus and scheduleStatus reach the attached fragment.
 * scheduleStatus opens this screen first when it is not active, then delays the message. Errors of
 * the form "code:text" are translated, and those starting with "-" unlock the form.
 * scheduleFailureCheck arms a 1.5-second timer that reports a processing error and unlocks the
 * form.
 */
package com.pelvino.triton;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvino.triton.ChatHelper.ScreenType;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

public class JoinMeetingFragment extends BaseFragment implements View.OnClickListener {

    private static JoinMeetingFragment instance = null;

    private Button joinButton;
    private EditText meetingIdInput;
    private EditText nameInput;
    private TextView statusText;
    /**
     * Set through setInvite before the view is built; only a guest invite fills the inputs.
     */
    private ChatHelper.MeetingInfo prefill = null;

    public JoinMeetingFragment() {
        this.contentType = ScreenType.JoinMeeting;
    }

    public static JoinMeetingFragment getInstance(){
        return instance;
    }

    private void recordAccess(String type){

    }

    /**
     * Returns false while no fragment is attached.
     */
    public static boolean isActive(){
        return instance == null ? false : instance.isCurrentlyActive();
    }

    /**
     * Runs from failureTask; it shows a toast and re-enables the inputs and button.
     */
    private void showProcessError() {
        LanguageManager.getLocalized("W107", "Unable to process. Try again later");
        ToastHelper.showToastWithDuration("Unable to process. Try again later", -1);
        setJoinEnabled(true);
    }

    /**
     * A Handler built with no Looper argument posts to the Looper of the thread that creates this
     * fragment.
     */
    private final Handler handler = new Handler();

    Runnable failureTask = new Runnable() {
        @Override
        public void run() {
            showProcessError();
        }
    };

    /**
     * Dropped when no instance is attached.
     */
    private void showStatus(String statusString){
        if(instance != null)
            showError(false, statusString);
    }

    /**
     * Only strings containing a colon change. The part before the first colon selects a fixed
     * message for the listed codes; any other code yields the text between the first and second
     * colons. For example, "-5:x" gives "Invalid username", "7:Server busy" gives "Server busy",
     * and "a:b:c" gives "b". status[1] always exists, because splitting on a present colon gives
     * at least two parts.
     */
    private String translateError(String statusString) {
        if(statusString.contains(":")){
            String[] status = statusString.split(":", -1);
            switch(status[0]){
                case "-1":
                    statusString = "Invalid customer or Domain";
                    break;
                case "-2":
                    statusString = "System error";
                    break;
                case "-3":
                    statusString = "Customer is disabled";
                    break;
                case "-4":
                    statusString = "Customer License expired";
                    break;
                case "-5":
                    statusString = "Invalid username";
                    break;
                case "-6":
                    statusString = "LoginID is disabled";
                    break;
                case "-9":
                    statusString = "Invalid Password";
                    break;
                default:statusString = status[1];
                    break;
            }
        }
        return statusString;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.join_meeting_fragment, container, false);
        LinearLayout rootLayout = view.findViewById(R.id.jmfLlRoot);
        // Root and input holders take the theme accent and primary colors from MainActivity.
        rootLayout.setBackgroundColor(MainActivity.getThemeColorAccent());
        LinearLayout inputLayout1 = view.findViewById(R.id.jmfLlInputsHolder);
        inputLayout1.setBackgroundColor(MainActivity.getThemeColorPrimary());
        LinearLayout inputLayout2 = view.findViewById(R.id.jmfLlInputsHolder2);
        inputLayout2.setBackgroundColor(MainActivity.getThemeColorPrimary());
        TextView infoText = view.findViewById(R.id.jmfTvInfo);
        meetingIdInput = view.findViewById(R.id.jmfEtMeetingId);
        nameInput = view.findViewById(R.id.jmfEtDispName);
        statusText = view.findViewById(R.id.jmfTvStatus);
        statusText.setVisibility(View.GONE);
        joinButton = view.findViewById(R.id.jmfBtnJoin);
        TextView loginButton = view.findViewById(R.id.jmfTvLogin);
        meetingIdInput.setSingleLine();
        nameInput.setSingleLine();
        infoText.setBackgroundColor(MainActivity.getThemeColorPrimary());
        infoText.setText(LanguageManager.formatString("", "All %s sessions including messages, calls and conferences are secured with end-to-end encryption", MainActivity.getAppName()));
        joinButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        MainActivity.getInstance().showTitle(MainActivity.getAppName(), null);
        recordAccess("read");

        // The form is enabled before the guest prefill, so a prefilled form is editable.
        setJoinEnabled(true);

        if (prefill != null && prefill.guest) {
            meetingIdInput.setText(prefill.id);
            nameInput.setText("Guest");
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.hideKeyboard();
    }

    /**
     * If this screen is not active, it is shown first with the pending user, and the wait grows
     * from 1 ms to 250 ms so the fragment can attach before showStatus checks the instance. If it
     * is still not attached by then, the message is dropped.
     */
    public void scheduleStatus(String statusString) {
        long delay = 1;
        if (!isActive()) {
            MainActivity.getInstance().showScreen(ScreenType.JoinMeeting, RegistrationFragment.pendingUser);
            delay = 250;
        }
        MainActivity.getInstance().handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showStatus(statusString);
            }
        }, delay);
    }

    public void setInvite(Object invite) {
        if(invite instanceof ChatHelper.MeetingInfo)
            this.prefill = (ChatHelper.MeetingInfo) invite;
    }

    /**
     * The coded-error test runs on the raw string before translation. "-9:x" unlocks the form,
     * while "7:x" shows its text but leaves the form as it was.
     */
    public void showError(boolean logged, String statusString) {
        boolean isCodedError = statusString.startsWith("-") && statusString.contains(":");
        statusString = translateError(statusString);
        statusText.setText(statusString);
        statusText.setVisibility(View.VISIBLE);

        if(isCodedError)
            setJoinEnabled(true);
    }

    /**
     * Toggles both inputs and the button together and switches the label between "Join Meeting"
     * and "Joining".
     */
    private void setJoinEnabled(boolean enabled) {
        nameInput.setEnabled(enabled);
        meetingIdInput.setEnabled(enabled);
        joinButton.setEnabled(enabled);
        String label = enabled ? "Join Meeting" : "Joining";
        LanguageManager.getLocalized("", label);
        joinButton.setText(label);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.jmfBtnJoin:
                String meetingId = meetingIdInput.getText().toString();
                String dispName = nameInput.getText().toString();
                if(TextUtils.isEmpty(meetingId) || TextUtils.isEmpty(dispName)) {
                    ToastHelper.showToastWithDuration("Field cannot be empty", -1);
                    return;
                }
                // The key passed to the SDK comes from AppUtils.makeSafeKey on the display name.
                // Only an OK status hides the keyboard, saves the guest-login flag and locks the
                // form, which stays locked until a coded error or the failure timer re-enables it;
                // any other status shows "Try again later" and keeps the form enabled.
                if(Moca.instance().joinMeetingNirvana(dispName, meetingId, AppUtils.makeSafeKey(dispName)) == MOCA_STATUS_CODE.MOCA_STATUS_OK){
                    AppUtils.hideKeyboard();
                    AppPrefs.saveGuestLogin(true);
                    recordAccess("write");
                    setJoinEnabled(false);
                } else {
                    LanguageManager.getLocalized("", "Try again later");
                    statusText.setText("Try again later");
                    statusText.setVisibility(View.VISIBLE);
                    ToastHelper.showToastWithDuration("Try again later", -1);
                    setJoinEnabled(true);
                }
                break;
            case R.id.jmfTvLogin:
                MainActivity.getInstance().onBackPressed();

        }
    }

    /**
     * Removing first keeps at most one pending failureTask, so each call restarts the full 1500 ms
     * wait.
     */
    public void scheduleFailureCheck() {
        handler.removeCallbacks(failureTask);
        handler.postDelayed(failureTask, 1500);
    }

    @Override
    public void onAttach(Context context) {
        // Set before super.onAttach(), so isActive() and showStatus() see this fragment from
        // attachment until detachment.
        instance = this;
        // Assigned before super.onAttach so the static reference is already this fragment while
        // attachment runs.
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The reference is cleared only if it still points here, so a newer fragment that has
        // since attached keeps its reference.
        if (instance == this)
            instance = null;
    }
}
