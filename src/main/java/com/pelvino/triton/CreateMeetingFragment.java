/*
 * Drives a form for scheduling, editing, viewing and joining a meeting. A caller hands in a
 * MeetingInfo through setMeetingData, which settles its existing and active flags. onResume then
 * fills the fields, participant grid and share URL from that meeting, or resets to a blank form
 * when there is none. Date and time picks flow through pickerListener into the shared calendar.
 * submitMeeting reads that calendar with the title, PIN, spinners and the static participant list,
 * creates or updates the meeting through Moca, then stores, messages and calendar-syncs it. The
 * action-bar item chosen in onPrepareOptionsMenu routes back into submitMeeting, the join path or
 * the edit switch.
 */
package com.pelvino.triton;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.ChatHelper.Contact;
import com.pelvino.triton.ChatHelper.MeetingInfo;
import com.pelvino.triton.ChatHelper.ScreenType;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.MessageHelper;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.dialog.DateTimePickerFragment;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_SCHEDULE_MEETING;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Fragment class to display views for schedule meeting module
 * to create new meeting
 */
public class CreateMeetingFragment extends BaseChatFragment implements View.OnClickListener {

    private static final String TAG = CreateMeetingFragment.class.getSimpleName();
    /**
     * Set in onAttach and cleared in onDestroy only while it still points at this fragment, so
     * static callers such as isFragmentVisible see the most recently attached form.
     */
    private static CreateMeetingFragment instance = null;
    /**
     * Static, so the chosen participants are shared by every instance and outlive a recreated
     * fragment. setMeetingData, onResume and handleBackPressed clear it, and after reload the
     * adapter works on this same list object.
     */
    private static final List<Contact> selectedParticipants = new ArrayList<>();
    private ParticipantAdapter participantAdapter;
    private RecyclerView participantList;
    private TextView noParticipantsText;
    private TextView titleLabel;
    private EditText titleEdit;
    private EditText pinEdit;
    private RelativeLayout addParticipantLayout;
    private ScrollView scrollView;
    private LinearLayout startDateLayout;
    private LinearLayout startTimeLayout;
    private LinearLayout endTimeLayout;
    private LinearLayout endDateLayout;
    private SwitchCompat waitInLobbySwitch;

    private TextView startDateTimeText;
    private TextView startDateText;
    private TextView startTimeText;
    private TextView dateTimeLabel;
    private TextView durationLabel;
    private TextView recurringLabel;
    private TextView pinLabel;
    private TextView waitInLobbyLabel;
    private TextView meetingUrlLabel;
    private TextView addParticipantLabel;
    private ImageView addParticipantArrow;
    private TextView createButton;
    private TextView cancelButton;
    private LinearLayout meetingUrlHolder;
    private TextView meetingUrlText;
    private Spinner durationSpinner;
    private Spinner recurrenceSpinner;
    private View meetingUrlDivider;


    private DateTimePickerFragment picker = null;
    private AlertDialog joinDialog = null;
    /**
     * True while the grid shows remove icons. A long press on a participant of a non-active
     * meeting sets it, and the next back press clears it.
     */
    private boolean editingParticipants = false;
    /**
     * Last chosen start in epoch millis; it stays -1 until resetForm or the picker sets it.
     */
    private long startTimeMillis = -1;
    /**
     * Grid column count. onAttach replaces this default with 6, 9 or 12 by screen size before
     * onCreateView uses it.
     */
    private int spanCount = 6;

    /**
     * Meeting bound to the form; null means a blank create form.
     */
    private MeetingInfo meetingInfo = null;
    /**
     * Captured once at construction and used as the lower bound for a picked start. A start that
     * falls between opening the form and the moment of picking still passes the picker check.
     */
    private final long createdTimeMillis = System.currentTimeMillis();
    /**
     * Holds the chosen start date and time. The picker edits its fields, and submitMeeting reads
     * its millis.
     */
    private final Calendar calendar = Calendar.getInstance();

    public CreateMeetingFragment() {
        Calendar.getInstance();
        // The ordinal of this screen type is passed to every validation and failure toast.
        this.contentType = ScreenType.CreateMeeting;
    }

    /**
     * Method to create list of participants for a meeting
     */
    private void loadParticipants(){
        // Turns each participant id of meetingInfo into a Contact and appends it to the static
        // list, so callers clear the list first. The own user gets a fresh self contact carrying
        // the account picture. Others come from findContact, or are created by getOrCreateContact
        // when the lookup returns null. Duplicate ids give duplicate grid entries.
        Contact recipient;
        for (String user : meetingInfo.participants) {
            if (MainActivity.isOwnUser(user)) {
                recipient = ChatHelper.Contact.self(false);
                recipient.picturePath = MainActivity.accountInfo.picturePath;
            } else {
                recipient = AppController.getInstance().findContact(user);
                if (recipient == null) {
                    recipient = AppController.getInstance().getOrCreateContact(user, null, null);
                }
            }
            selectedParticipants.add(recipient);
        }
    }

    /**
     * Method to bind click listeners for the given views
     */
    private void bindClickListeners(){

        // Runs on every onResume. Setting the same listener again just replaces the previous one,
        // so repeated calls are harmless.
        createButton.setOnClickListener(this);
        startDateLayout.setOnClickListener(this);
        startTimeLayout.setOnClickListener(this);
        endDateLayout.setOnClickListener(this);
        endTimeLayout.setOnClickListener(this);
        addParticipantLayout.setOnClickListener(this);
        startDateTimeText.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }


    /**
     *  Method to set the instance for the CreateMeetingFragment
     */
    private static void setInstance(CreateMeetingFragment instance) {
        CreateMeetingFragment.instance = instance;
    }

    /**
     * Method to enable/disable all the views of the meeting form
     */
    private void setFormEnabled(boolean enabled) {
        titleEdit.setEnabled(enabled);
        startDateLayout.setEnabled(enabled);
        // Only the start-date row also loses its click listener here; the other rows keep theirs
        // and rely on being disabled.
        startDateLayout.setOnClickListener(enabled ? this : null);
        startTimeLayout.setEnabled(enabled);
        startDateTimeText.setEnabled(enabled);
        endDateLayout.setEnabled(enabled);
        endTimeLayout.setEnabled(enabled);
        durationSpinner.setEnabled(enabled);
        recurrenceSpinner.setEnabled(enabled);
        waitInLobbySwitch.setEnabled(enabled);
        addParticipantLayout.setEnabled(enabled);
        pinEdit.setEnabled(enabled);
    }

    /**
     * Method to display a dialog asking to join the meeting
     * @param meetingInfo containing the meeting information
     */
    private void showJoinDialog(final MeetingInfo meetingInfo){

        // Returns early while a join dialog is already showing, so a second onResume or submit
        // does not stack another one.
        if (joinDialog != null && joinDialog.isShowing()) return;

        // The dialog theme follows the app's dark setting.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance(),
                ThemeManager.isDark() ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                        : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

        LanguageManager.getLocalized("W63", "Time to join the meeting!!!");
        LanguageManager.getLocalized("W64", "Would you like to join meeting now?");
        String message = "Time to join the meeting!!!" +
                "\n" + "Would you like to join meeting now?";
        builder.setMessage(message);

        LanguageManager.getLocalized("D19", "Yes");
        // Both buttons go through dismissJoinDialog, which also nulls the field so a later call
        // can build a fresh dialog.
        builder.setPositiveButton("Yes", (dialog, which) -> onJoinConfirmed(meetingInfo,dialog,which));
        LanguageManager.getLocalized("D18", "No");
        builder.setNegativeButton("No", (dialog, which) -> onJoinCancelled(dialog,which));
        joinDialog = builder.create();
        joinDialog.setCancelable(true);
        joinDialog.show();
        // The window tint is applied once the dialog is shown.
        ThemeManager.getInstance().tintWindow(joinDialog.getWindow());
    }


    private void updateActionBarTextColor(){
        // Black text on the white theme, white otherwise. The item's view is recolored only when
        // it is a TextView.
        int color = ThemeManager.isWhite() ? Color.BLACK : Color.WHITE;
        View item = MainActivity.getInstance().findViewById(R.id.action_schedule_meeting_create);
        if(item instanceof TextView){
            ((TextView) item).setTextColor(color);
        }
    }

    /**
     * Method to set the start time
     * @param startTime of meeting
     */
    private void setStartTime(final long startTime) {
        // Only records the value; callers update the calendar and the texts themselves.
        this.startTimeMillis = startTime;
    }

    /**
     * Method to create/update the meeting in moca and
     * notify the participants
     */
    private void submitMeeting(){
        // With no meeting bound, the create action does nothing.
        if(meetingInfo == null) return;
        // An active meeting is joined rather than saved. If a call for its id is already running,
        // the call screen is brought up; otherwise a new join starts.
        if(meetingInfo.active ) {
            if (AppController.getInstance().isInActiveCalls(meetingInfo.id)) {
                MainActivity.getInstance().showScreen(ScreenType.CallView, meetingInfo.id);
            } else {
                CallHelper.joinMeeting(meetingInfo);
            }
            return;
        }

        // Saving needs the Conference feature; without it, only the subscription notice is shown.
        if(Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.Conference)) {
            String title = titleEdit.getText().toString();
            // Validation runs in this order and stops at the first failure: a blank or
            // whitespace-only subject, a PIN that is non-empty but not 4 characters after
            // trimming, a start of exactly zero millis, then an empty participant list. For
            // example, a PIN of "12" is rejected, while an empty PIN passes.
            if (TextUtils.isEmpty(title) || title.trim().length() == 0) {
                LanguageManager.getLocalized("W55", "Required subject");
                titleEdit.setError("Required subject");
                LanguageManager.getLocalized("W55", "Required subject");
                ToastHelper.showToastWithDuration("Required subject", this.contentType.ordinal());
                return;
            }

            String pin = this.pinEdit.getText().toString();
            if (!TextUtils.isEmpty(pin) && pin.trim().length() != 4) {
                LanguageManager.getLocalized("", "Required 4 digits");
                pinEdit.setError("Required 4 digits");
                LanguageManager.getLocalized("", "Required 4 digits");
                ToastHelper.showToastWithDuration("Required 4 digits", this.contentType.ordinal());
                return;
            }

            long startTime = calendar.getTimeInMillis();
            if (startTime == 0) {
                LanguageManager.getLocalized("W127", "Required valid time frame");
                ToastHelper.showToastWithDuration("Required valid time frame", this.contentType.ordinal());
                return;
            }

            // This is the static list itself, not a copy.
            List<Contact> participants = selectedParticipants;
            if (participants.size() == 0) {
                LanguageManager.getLocalized("W128", "Pick participants");
                ToastHelper.showToastWithDuration("Pick participants", this.contentType.ordinal());
                return;
            }

            MOCA_SCHEDULE_MEETING meeting = new MOCA_SCHEDULE_MEETING();
            // A new meeting gets a random code as its id. An update keeps the stored id so Moca
            // acts on the same meeting.
            meeting.id = !meetingInfo.existing ? AppUtils.randomCode() : meetingInfo.id;
            meeting.host = MainActivity.accountInfo.getLoginId();
            meeting.title = title;
            for (Contact recipient : participants) {
                // Participants are sent by mobile number.
                meeting.participants.add(recipient.mobileNo);
            }
            meeting.startTime = calendar.getTimeInMillis();
            // The spinners show the enum labels, and toValue maps the selected label back to the
            // value placed in the request.
            meeting.durationType = MeetingInfo.DurationType.toValue(durationSpinner.getSelectedItem().toString());
            meeting.recurrenceType = MeetingInfo.RecurrenceType.toValue(recurrenceSpinner.getSelectedItem().toString());
            meeting.waitForLobby = waitInLobbySwitch.isChecked();
            meeting.meetingPIN = pin;
            // The action string chooses update or create from the existing flag. Any status other
            // than OK shows the failure toast and leaves local state unchanged.
            if (Moca.instance().updateMeeting(meetingInfo.existing ? "update" : "create", meeting) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                String result;
                if (meetingInfo.existing) {
                    result = "Meeting updated successfully";
                    LanguageManager.getLocalized("", "Meeting updated successfully");
                } else {
                    result = "Meeting created successfully";
                    LanguageManager.getLocalized("W57", "Meeting created successfully");
                }
                ToastHelper.showToastWithDuration(result, -1);
                // The request itself kept the spinner value. Before the local copy is built, any
                // duration other than "0" is passed through AppUtils.toSecondsFromHours, so the
                // stored MeetingInfo holds the converted value.
                String durationType = meeting.durationType;
                if (!durationType.equalsIgnoreCase("0")) {
                    meeting.durationType = AppUtils.toSecondsFromHours(durationType);
                }
                // This local variable shadows the field; the field keeps the meeting bound to the
                // form.
                MeetingInfo meetingInfo = new MeetingInfo(meeting);
                // Participants are messaged first. Then the start time is taken from the calendar,
                // and the meeting is stored, saved and synced to the device calendar. Finally
                // handleInitEvent is called with a tag naming this step.
                MessageHelper.sendImsToRecipients(meetingInfo);
                meetingInfo.startTime = calendar.getTimeInMillis();
                AppController.getInstance().addOrUpdateMeeting(meetingInfo);
                AppController.getInstance().saveMeetings();
                AppController.getInstance().syncMeetingToCalendar(meetingInfo);
                MainActivity.getInstance().handleInitEvent(TAG + "->updateMeeting");
                // If the new meeting is already due, the user is offered to join at once.
                if (meetingInfo.isActiveNow()) {
                    showJoinDialog(meetingInfo);
                }

            } else {
                LanguageManager.getLocalized("W130", "Unable to create meeting");
                ToastHelper.showToastWithDuration("Unable to create meeting", this.contentType.ordinal());
            }

        }else {
            AppUtils.showSubscriptionRequired();
        }

    }

    /**
     * Method to dismiss the date-time picker
     */
    private void dismissPicker(){
        // The picker's view teardown runs only while it is shown. The reference is dropped either
        // way, so onClick builds a new picker next time.
        if(picker != null){
            if(picker.isShown()){
                picker.onDestroyView();
            }
            picker = null;
        }
    }

    /**
     * Method to dismiss the join dialog
     */
    private void dismissJoinDialog(){
        if(joinDialog != null){
            if(joinDialog.isShowing()){
                joinDialog.dismiss();
            }
            joinDialog = null;
        }
    }

    /**
     * Method to return the current instance of CreateMeetingFragment
     * @return current CreateMeetingFragment instance
     */
    public static CreateMeetingFragment getInstance(){
        return instance;
    }

    /**
     * Method to reset the meeting form to its defaults
     */
    private void resetForm(){
        // Starts a fresh unsaved meeting with the start five minutes ahead: 300000 ms is 5 × 60 ×
        // 1000, so opening at 10:00 shows 10:05. Both the combined text and the separate texts are
        // built from the calendar, as day - month name - year, with HOUR_OF_DAY:MINUTE handed to
        // toTwelveHour.
        meetingInfo = new MeetingInfo();
        long tm = System.currentTimeMillis() + 300000L;
        calendar.setTimeInMillis(tm);
        startTimeMillis = tm;
        startDateTimeText.setText(
                calendar.get(Calendar.DAY_OF_MONTH)+" - "+ DateTimePickerFragment.monthName(calendar.get(Calendar.MONTH))+" - "+calendar.get(Calendar.YEAR)+" "+
                        DateTimePickerFragment.toTwelveHour(calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE))
        );
        startDateText.setText(calendar.get(Calendar.DAY_OF_MONTH) + " - " + DateTimePickerFragment.monthName(calendar.get(Calendar.MONTH)) + " - " + calendar.get(Calendar.YEAR));
        startTimeText.setText(DateTimePickerFragment.toTwelveHour(calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE)));
        // Only the title and spinners are cleared here; the PIN, lobby switch and participant list
        // keep their values.
        titleEdit.setText("");
        durationSpinner.setSelection(0);
        recurrenceSpinner.setSelection(0);
    }

    /**
     * Method to check if CreateMeetingFragment is visible or not
     * @return false if not in active else return true
     */
    public static boolean isFragmentVisible(){
        // True only when an instance is registered and the base class reports it as currently
        // active.
        return instance != null && instance.isCurrentlyActive();
    }


    /**
     * After confirmation dialog ok is pressed
     * @param meetingInfo info
     * @param dialogInterface dialog interface
     * @param flags clicked button
     */
    private void onJoinConfirmed(final MeetingInfo meetingInfo, DialogInterface dialogInterface, int flags){
        // Dismisses and forgets the dialog, then starts the join for the meeting captured when the
        // dialog was built.
        dismissJoinDialog();
        CallHelper.joinMeeting(meetingInfo);
    }

    /**
     * After confirmation dialog cancel is pressed
     * @param dialogInterface dialog interface
     * @param flags clicked button
     */
    private void onJoinCancelled(DialogInterface dialogInterface, int flags){
        dismissJoinDialog();
    }

    /**
     * Method to handle the back press on this screen
     * @return true if the back press was consumed, else false
     */
    public boolean handleBackPressed() {
        // The first back press only leaves participant edit mode and is consumed. The next one
        // clears the shared participants and the bound meeting, then returns false so the caller
        // performs normal back navigation.
        if(editingParticipants) {
            editingParticipants = false;
            participantAdapter.notifyDataSetChanged();
        } else {
            AppUtils.hideKeyboard();
            selectedParticipants.clear();
            this.meetingInfo = null;
            return false;
        }
        return true;
    }

    /**
     * Method to set the meeting to show
     * @param data containing MeetingInfo
     */
    public void setMeetingData(Object data){
        // The shared participant list is cleared even when data is not a MeetingInfo; onResume
        // reloads it from the meeting.
        selectedParticipants.clear();
        if(data instanceof MeetingInfo) {
            meetingInfo = (MeetingInfo) data;
            // A stored meeting comes in to be edited (editMode) or else viewed and joined.
            meetingInfo.existing |= meetingInfo.editMode;
            // Example: a meeting opened with editMode set becomes existing, and since existing is
            // then true, active stays as it was. A meeting with an id that is neither existing nor
            // in edit mode becomes active.
            meetingInfo.active |= !meetingInfo.existing && meetingInfo.id != null;
        }
    }

    /**
     * Method to inflate and set up the views of the meeting form
     * @param inflater layout inflater
     * @param container parent view
     * @param savedInstanceState saved state
     * @return the inflated view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up views, configures the PIN input and spinner adapters, and applies theme
        // colors; onResume fills in the values afterwards.
        View view = inflater.inflate(R.layout.create_meeting_fragment, container, false);

        participantList = view.findViewById(R.id.cmfRvParticipantList);
        noParticipantsText = view.findViewById(R.id.cmfTvNoMeetingParticipants);
        titleLabel = view.findViewById(R.id.cmfTvLabelMeetingTitle);
        titleEdit = view.findViewById(R.id.cmfEtMeetingTitle);
        pinEdit = view.findViewById(R.id.cmfEtMeetingPin);
        RelativeLayout rootLayout = view.findViewById(R.id.cmfRlRoot);
        scrollView = view.findViewById(R.id.cmfSvRoot);
        startDateLayout = view.findViewById(R.id.cmfLlStartDate);
        endDateLayout = view.findViewById(R.id.cmfLlEndDate);
        startTimeLayout = view.findViewById(R.id.cmfLlStartTime);
        endTimeLayout = view.findViewById(R.id.cmfLlEndTime);
        addParticipantLayout = view.findViewById(R.id.cmfRlAddParticipant);
        waitInLobbySwitch = view.findViewById(R.id.cmfSwWaitInLobby);
        dateTimeLabel         = view.findViewById(R.id.cmfTvLabelMeetingDateAndTime);
        durationLabel         = view.findViewById(R.id.cmfTvLabelDuration);
        recurringLabel        = view.findViewById(R.id.cmfTvLabelRecurring);
        pinLabel              = view.findViewById(R.id.cmfTvLabelMeetingPin);
        waitInLobbyLabel      = view.findViewById(R.id.cmfTvLabelWaitInLobby);
        meetingUrlLabel       = view.findViewById(R.id.cmfTvLabelMeetingUrl);
        addParticipantLabel   = view.findViewById(R.id.cmfTvLabelAddParticipant);
        addParticipantArrow   = view.findViewById(R.id.cmfIvAddParticipantArrow);

        // The PIN input is numeric and capped at 4 characters, which matches the 4-character check
        // in submitMeeting.
        pinEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
        LanguageManager.getLocalized("", "Meeting PIN");
        pinEdit.setHint("Meeting PIN");

        startDateTimeText = view.findViewById(R.id.cmfTvStartDateTime);
        startDateText = view.findViewById(R.id.cmfTvStartDate);
        startTimeText = view.findViewById(R.id.cmfTvStartTime);

        createButton = view.findViewById(R.id.cmfTvCreate);
        cancelButton = view.findViewById(R.id.cmfTvCancel);
        meetingUrlHolder = view.findViewById(R.id.cmfLlMeetingUrlHolder);
        meetingUrlText = view.findViewById(R.id.cmfTvMeetingUrl);
        meetingUrlDivider = view.findViewById(R.id.cmfvwMeetingUrl);
        durationSpinner = view.findViewById(R.id.cmfSpDurationHrs);

        // Labels are added in enum order, so a spinner position is also an index into
        // DurationType.values(); onClick relies on this.
        List<String> list = new ArrayList<>();
        for (MeetingInfo.DurationType durationType : MeetingInfo.DurationType.values()) {
            list.add(durationType.label);
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(MainActivity.getInstance(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durationSpinner.setAdapter(dataAdapter);

        recurrenceSpinner = view.findViewById(R.id.cmfSpRecurrenceType);
        list = new ArrayList<>();
        for (MeetingInfo.RecurrenceType durationType : MeetingInfo.RecurrenceType.values()) {
            list.add(durationType.label);
        }
        dataAdapter = new ArrayAdapter<>(MainActivity.getInstance(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        recurrenceSpinner.setAdapter(dataAdapter);

        participantList.setHasFixedSize(true);
        // Uses the spanCount chosen in onAttach. Nested scrolling is turned off so the grid moves
        // with the outer ScrollView instead of scrolling by itself.
        participantList.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
        participantList.setNestedScrollingEnabled(false);
        // View.setOnScrollChangeListener exists only from API 23, so on older devices scrolling
        // does not hide the keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> AppUtils.hideKeyboard());
        }

        // Labels use the last-message text color, while entered values use the display-name color.
        titleLabel.setTextColor(MainActivity.getLastMsgTextColor());
        dateTimeLabel.setTextColor(MainActivity.getLastMsgTextColor());
        durationLabel.setTextColor(MainActivity.getLastMsgTextColor());
        recurringLabel.setTextColor(MainActivity.getLastMsgTextColor());
        pinLabel.setTextColor(MainActivity.getLastMsgTextColor());
        waitInLobbyLabel.setTextColor(MainActivity.getLastMsgTextColor());
        meetingUrlLabel.setTextColor(MainActivity.getLastMsgTextColor());
        addParticipantLabel.setTextColor(MainActivity.getLastMsgTextColor());
        addParticipantArrow.setColorFilter(MainActivity.getLastMsgTextColor());
        titleEdit.setTextColor(MainActivity.getDisplayNameColor());
        startDateTimeText.setTextColor(MainActivity.getDisplayNameColor());
        pinEdit.setTextColor(MainActivity.getDisplayNameColor());
        meetingUrlText.setTextColor(MainActivity.getDisplayNameColor());

        noParticipantsText.setTextColor(MainActivity.getToolbarColor());
        rootLayout.setBackgroundColor(MainActivity.getThemeColorAccent());

        return view;
    }

    /**
     *  Method to show list of the participants
     * @param identity identity
     */
    public void showParticipantList(String identity) {

        // When an identity is given, the grid is refreshed only if that id belongs to a selected
        // participant. A null or empty identity always refreshes.
        if (!TextUtils.isEmpty(identity)){
            boolean visible = false;
            for(Contact contact : selectedParticipants){
                if (contact.mobileNo.equals(identity)){
                    visible = true;
                    break;
                }
            }
            if(!visible) return;
        }
        // The adapter is created once and reused. reload points it at the static list and rebuilds
        // the avatars before it is attached again.
        if (participantAdapter == null) {
            participantAdapter = new ParticipantAdapter(MainActivity.getInstance());
        }
        participantAdapter.reload();
        participantList.setAdapter(participantAdapter);
    }

    /**
     * Handled items return true; any other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){

        switch (menuItem.getItemId()){
            case R.id.action_schedule_meeting_create:
                // While the form is hidden, this item first shows a blank form instead of
                // submitting.
                if(scrollView.getVisibility() == View.VISIBLE) {
                    submitMeeting();
                }else{
                    scrollView.setVisibility(View.VISIBLE);
                    participantList.setVisibility(View.GONE);
                    noParticipantsText.setVisibility(View.VISIBLE);
                    resetForm();
                    MainActivity.getInstance().invalidateOptionsMenu();
                }
                break;
            case R.id.action_attachment: // Share
                // Shares whatever URL text onResume placed there for an active meeting.
                String url = meetingUrlText.getText().toString();
                AppUtils.shareText(url);
                break;
            case R.id.action_conf_lecture_mode: // Edit
                // Edit is honored only for the host of an active meeting. It clears active, marks
                // the meeting existing and re-runs onResume, so the form turns editable and the
                // URL hides. The menu is then rebuilt to show Update.
                if(menuItem.getTitle().equals("Edit") && MainActivity.isOwnUser(meetingInfo.host) && meetingInfo.active){
                    meetingInfo.active = false;
                    meetingInfo.existing = true;
                    onResume();
                    MainActivity.getInstance().invalidateOptionsMenu();
                }
                break;

            default:
                return super.onOptionsItemSelected(menuItem);

        }

        return true;
    }

    @Override
    public void onDestroy(){
        // The dialogs and picker are closed before the instance is released. The static reference
        // is cleared only if no newer fragment has already replaced it in onAttach.
        dismissJoinDialog();
        dismissPicker();
        AppController.getInstance().dismissMeetingDialog();
        if (instance == this) {
            setInstance(null);
        }
        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Item choice, checked in order: no meeting or no id gives Create; a running call for the
        // id gives Open; an existing meeting gives Update; otherwise Join when active or Create
        // when not, plus Edit for the host of an active meeting. For example, a host opening an
        // active meeting with no running call sees Join, Edit and Share.
        if(meetingInfo == null|| TextUtils.isEmpty(meetingInfo.id)) {
            MenuItem item = menu.findItem(R.id.action_schedule_meeting_create);
            LanguageManager.getLocalized("V200","Create");
            item.setTitle("Create").setVisible(true);
        } else {
            if(AppController.getInstance().isInActiveCalls(meetingInfo.id)){
                MenuItem item = menu.findItem(R.id.action_schedule_meeting_create);
                LanguageManager.getLocalized("","Open");
                item.setTitle("Open")
                        .setVisible(true);

            } else if(meetingInfo.existing) {
                MenuItem item = menu.findItem(R.id.action_schedule_meeting_create);
                LanguageManager.getLocalized("","Update");
                item.setTitle("Update")
                            .setVisible(true);
            } else {
                MenuItem item = menu.findItem(R.id.action_schedule_meeting_create);
                String title = meetingInfo.active ? "Join" : "Create";
                LanguageManager.getLocalized(meetingInfo.active ? "V201" : "V200", title);
                item.setTitle(title)
                        .setVisible(true);
                if(MainActivity.isOwnUser(meetingInfo.host)&& meetingInfo.active){
                    item = menu.findItem(R.id.action_conf_lecture_mode);
                    LanguageManager.getLocalized("","Edit");
                    item.setTitle("Edit").setVisible(true);
                }
            }
            // Share is added for every meeting with an id but is visible only when the meeting is
            // active, the only case where onResume shows a URL.
            MenuItem item = menu.findItem(R.id.action_attachment);
            LanguageManager.getLocalized("","Share");
            item.setTitle("Share").setIcon(null).setVisible(meetingInfo.active);

        }
        updateActionBarTextColor();
    }

    @Override
    public void onResume(){
        super.onResume();

        // Listeners are rebound and the form is refilled on every resume; the Edit action also
        // calls this to refresh the form.
        bindClickListeners();
        if(meetingInfo != null) {
            scrollView.setVisibility(View.VISIBLE);
            if(!TextUtils.isEmpty(meetingInfo.title)){
                titleEdit.setText(meetingInfo.title);
            }
            if(!TextUtils.isEmpty(meetingInfo.pin)){
                // Anyone other than the host who views an active meeting sees the PIN masked as
                // four asterisks.
                pinEdit.setText(!MainActivity.isOwnUser(meetingInfo.host) && meetingInfo.active ? "****" : meetingInfo.pin);
            }
            // The fields below are filled only when the meeting has a start time; with -1, the
            // form keeps its earlier values.
            if(meetingInfo.startTime != -1){
                calendar.setTimeInMillis(meetingInfo.startTime);
                startDateTimeText.setText(calendar.get(Calendar.DAY_OF_MONTH)+" - "+ DateTimePickerFragment.monthName(calendar.get(Calendar.MONTH))+" - "+calendar.get(Calendar.YEAR)+" "+
                        DateTimePickerFragment.toTwelveHour(calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE))
                );
                startDateText.setText(calendar.get(Calendar.DAY_OF_MONTH) + " - " + DateTimePickerFragment.monthName(calendar.get(Calendar.MONTH)) + " - " + calendar.get(Calendar.YEAR));
                startTimeText.setText(DateTimePickerFragment.toTwelveHour(calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE)));

                // The participant grid is rebuilt from the meeting's ids, replacing whatever the
                // shared list held.
                if(meetingInfo.participants.size() > 0){
                    selectedParticipants.clear();
                    loadParticipants();
                    showParticipantList(null);
                }else{
                    participantList.setVisibility(View.GONE);
                    noParticipantsText.setVisibility(View.VISIBLE);
                }
                // Spinners are positioned by looking up the stored duration and recurrence values
                // in their enums.
                durationSpinner.setSelection(MeetingInfo.DurationType.indexOf(meetingInfo.durationType,true));
                recurrenceSpinner.setSelection(MeetingInfo.RecurrenceType.indexOf(meetingInfo.recurrenceType));
                waitInLobbySwitch.setChecked(meetingInfo.waitForLobby);
                // An active meeting is read-only: the form is disabled and the URL row and divider
                // are shown.
                if(meetingInfo.active) {
                    setFormEnabled(false);
                    meetingUrlHolder.setVisibility(View.VISIBLE);
                    meetingUrlDivider.setVisibility(View.VISIBLE);
                    // The URL carries the meeting id as Base64 of its bytes with no line breaks,
                    // appended as the id query parameter.
                    String url = new String(Base64.encode(meetingInfo.id.getBytes(), Base64.NO_WRAP));
                    url = "https://meet.example/web/meeting.php?id=" + url;
                    meetingUrlText.setText(url);
                    // When no call for this meeting is running, the join offer appears if it is
                    // due now. The create button stays usable as the Join action, and adding
                    // participants is blocked.
                    if(!AppController.getInstance().isInActiveCalls(meetingInfo.id)) {
                        if (meetingInfo.isActiveNow()) {
                            showJoinDialog(meetingInfo);
                        }
                        createButton.setAlpha(1);
                        createButton.setEnabled(true);
                        addParticipantLayout.setEnabled(false);
                        addParticipantLayout.setClickable(false);
                    }
                } else {
                    setFormEnabled(true);
                    meetingUrlHolder.setVisibility(View.GONE);
                    meetingUrlDivider.setVisibility(View.GONE);
                }
            }

        } else {
            // No meeting bound: show an empty form with no participants and the URL hidden, then
            // rebuild the menu for Create.
            meetingUrlHolder.setVisibility(View.GONE);
            meetingUrlDivider.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            participantList.setVisibility(View.GONE);
            noParticipantsText.setVisibility(View.VISIBLE);
            resetForm();
            MainActivity.getInstance().invalidateOptionsMenu();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        // Every click hides the keyboard and closes any open picker before acting.
        AppUtils.hideKeyboard();
        dismissPicker();

        switch (view.getId()) {
            case R.id.cmfLlStartDate:
            case R.id.cmfLlEndDate:
            case R.id.cmfLlStartTime:
            case R.id.cmfLlEndTime:
            case R.id.cmfTvStartDateTime:
            case R.id.cmfTvMoveToCrntTime:
            case R.id.cmfTvLabelMeetingDateAndTime:
                // A new picker is made for each date or time click and kept in the field so
                // dismissPicker can close it later.
                picker = new DateTimePickerFragment();
                break;
        }

        // 101 opens the date picker, 102 the time picker
        switch (view.getId()) {
            case R.id.cmfLlStartDate:
            case R.id.cmfTvStartDateTime:
                // These picks start from the calendar's current value, whereas the label and
                // move-to-current views pass -1 instead.
                picker.configure(101, pickerListener, false,calendar.getTimeInMillis());
                picker.show(MainActivity.getInstance().getSupportFragmentManager(), "datePicker");
                break;

            case R.id.cmfTvLabelMeetingDateAndTime:
                picker.configure(101, pickerListener, false, -1);
                picker.show(MainActivity.getInstance().getSupportFragmentManager(), "datePicker");
                break;

            case R.id.cmfLlStartTime:
                picker.configure(102, pickerListener, true, calendar.getTimeInMillis());
                picker.show(MainActivity.getInstance().getSupportFragmentManager(), "TimePicker");
                break;

            case R.id.cmfTvMoveToCrntTime:
                picker.configure(102, pickerListener, true, -1);
                picker.show(MainActivity.getInstance().getSupportFragmentManager(), "TimePicker");
                break;

            case R.id.cmfRlAddParticipant:
                // Builds a snapshot of the current form and hands it to the contact picker. The
                // id, participant ids and existing flag come from the bound meeting; the
                // participant list is the same list object, not a copy.
                MeetingInfo meetingInfo = new MeetingInfo();
                meetingInfo.title = titleEdit.getText().toString();
                meetingInfo.pin = pinEdit.getText().toString();
                meetingInfo.startTime = calendar.getTimeInMillis();
                meetingInfo.waitForLobby = waitInLobbySwitch.isChecked();
                // Spinner positions index the enums directly because the adapters were filled in
                // enum order.
                meetingInfo.durationType = MeetingInfo.DurationType.values()[durationSpinner.getSelectedItemPosition()].value;
                meetingInfo.recurrenceType = MeetingInfo.RecurrenceType.values()[recurrenceSpinner.getSelectedItemPosition()].value;
                if(this.meetingInfo != null){
                    meetingInfo.id = this.meetingInfo.id;
                    if(this.meetingInfo.participants.size() > 0){
                        meetingInfo.participants = this.meetingInfo.participants;
                    }
                    meetingInfo.existing = this.meetingInfo.existing;
                }
                meetingInfo.pin = pinEdit.getText().toString();
                MainActivity.getInstance().showScreen(ScreenType.ContactsPicker, meetingInfo);
                break;

            case R.id.cmfTvCancel:
                // Cancel acts like the back button.
                MainActivity.getInstance().onBackPressed();
                break;

            case R.id.cmfTvCreate:
                submitMeeting();
                break;
        }
    }

    /**
     * DateTimeListener to set the date and time of selected event
     */
    private final DateTimePickerFragment.DateTimeListener pickerListener = new DateTimePickerFragment.DateTimeListener() {
        @Override
        public void onDateTimeSet(int timeModeCode, int year, int month, int day, int hour, int minutes) {

            // Date mode changes only the day and keeps the time. A result earlier than the form's
            // creation moment restores the previous millis. On success,
            // startTimeLayout.performClick goes through onClick and opens the time picker, so a
            // date pick flows into a time pick.
            switch (timeModeCode) {
                case 101:
                    long previousMillis = calendar.getTimeInMillis();
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                    startTimeMillis = calendar.getTimeInMillis();
                    if(startTimeMillis < createdTimeMillis){
                        LanguageManager.getLocalized("W124", "Start time cannot be less than current time");
                        ToastHelper.showToastWithDuration("Start time cannot be less than current time", contentType.ordinal());
                        calendar.setTimeInMillis(previousMillis);
                        startTimeMillis = previousMillis;
                        return;
                    }
                    startDateText.setText(day + " - " + DateTimePickerFragment.monthName(month) + " - " + year);
                    setStartTime(calendar.getTimeInMillis());
                    startTimeLayout.performClick();
                    break;

                case 102:
                    // Time mode sets hour and minute and zeroes the seconds. A result before the
                    // creation moment resets the calendar to the current time and returns without
                    // touching the texts. Example: a form opened at 10:00 where the user picks
                    // 09:30 the same day gives 09:30 < 10:00, so the pick is refused.
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minutes);
                    calendar.set(Calendar.SECOND, 0);
                    startTimeMillis = calendar.getTimeInMillis();
                    if(startTimeMillis < createdTimeMillis){
                        LanguageManager.getLocalized("W124", "Start time cannot be less than current time");
                        ToastHelper.showToastWithDuration("Start time cannot be less than current time", contentType.ordinal());
                        startTimeMillis = System.currentTimeMillis();
                        calendar.setTimeInMillis(startTimeMillis);
                        return;
                    }
                    // The time text uses the picked values directly, while the combined text is
                    // rebuilt from the calendar.
                    startTimeText.setText(DateTimePickerFragment.toTwelveHour(hour + ":" + minutes));
                    startDateTimeText.setText(
                            calendar.get(Calendar.DAY_OF_MONTH)+" - "+ DateTimePickerFragment.monthName(calendar.get(Calendar.MONTH))+" - "+calendar.get(Calendar.YEAR)+" "+
                                    DateTimePickerFragment.toTwelveHour(calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE))
                    );
                    setStartTime(calendar.getTimeInMillis());
                    break;
            }
        }
    };


    @Override
    public void onConfigurationChanged(Configuration newConfig){
        // A visible picker is closed before the configuration change is applied.
        dismissPicker();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onAttach(Context context) {
        // Registers itself as the static instance as soon as it is attached.
        setInstance(this);
        super.onAttach(context);
        // Example: a normal or small screen gives 6 columns, a large one 9, and any other size 12.
        spanCount = ScreenUtils.isNormalOrSmall ? 6 : ScreenUtils.isLarge ? 9 : 12 ;
    }

    /*
     * Adapter for the participants grid
     * */
    private class ParticipantAdapter extends RecyclerView.Adapter<ParticipantAdapter.ParticipantViewHolder> {

        /**
         * Width and height passed to each avatar request, read from the buddy profile icon
         * dimension.
         */
        private final float iconSize;
        /**
         * After reload, this is the static selectedParticipants list itself, so removals here
         * change the shared list.
         */
        private List<Contact> participants;
        /**
         * One avatar request per participant, kept at the same index as its participant.
         */
        private final List<ImageLoader.ImageRequest> avatars;

        ParticipantAdapter(Context context) {
            this.participants = new ArrayList<>();
            this.avatars = new ArrayList<>();
            iconSize = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
        }

        @Override
        public ParticipantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.create_meeting_participant_item, parent, false);
            return new ParticipantViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ParticipantViewHolder holder, final int position) {
            // Remove icons follow edit mode. The long-press and remove handlers are set on every
            // bind, so they capture the row's current position.
            final Contact contact = participants.get(position);
            holder.displayNameText.setText(contact.displayName);
            AppUtils.setPresenceDot(true, contact.isOnline(), holder.presenceView, contact.presence);
            holder.removeIcon.setVisibility(editingParticipants ? View.VISIBLE : View.GONE);
            holder.blockedIcon.setVisibility(contact.isBlocked ? View.VISIBLE : View.GONE);
            MainActivity.helper.display(holder.photo, holder.initialText, getAvatar(position));
            holder.photoLayout.setOnLongClickListener(view -> onItemLongClick(view));
            holder.removeIcon.setOnClickListener(view -> removeParticipant(contact, position, view));
        }

        private boolean onItemLongClick(View view) {
            // Participants of an active meeting can't be edited, so the long press is not consumed
            // there.
            if (!meetingInfo.active) {
                editingParticipants = true;
                notifyDataSetChanged();
                return true;
            }
            return false;
        }

        private void removeParticipant(Contact contact, int position, View view) {
            // The id leaves the meeting's list and the contact leaves the shared list, keeping the
            // two in step.
            meetingInfo.participants.remove(contact.mobileNo);
            removeItem(position);
        }

        private void removeItem(int position) {
            // Both lists lose the same index, so the avatars stay aligned. Notifying the range
            // afterwards rebinds the later rows so their remove handlers capture the shifted
            // positions.
            participants.remove(position);
            avatars.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, participants.size());
        }

        private void buildAvatar(int size, Contact contact) {
            // The request key joins the mobile number and the contact version, so it changes
            // whenever the contact's version does.
            ImageLoader.ImageRequest req = new ImageLoader.ImageRequest(contact.mobileNo + "_" + contact.version, size, -1);
            req.setSizeFloat(iconSize, iconSize);
            String displayName;
            // The own user shows the account picture and name. Others use their placeholder icon
            // when iconResId is set, or else their picture path and photo URI.
            if (MainActivity.isOwnUser(contact.mobileNo)) {
                req.setSource(MainActivity.accountInfo.picturePath, "");
                displayName = MainActivity.accountInfo.displayName;
            } else {
                if (contact.iconResId != -1) {
                    req.setPlaceholderId(contact.iconResId);
                } else {
                    req.setSource(contact.picturePath, contact.photoUri);
                }
                displayName = contact.displayName;
            }
            // The caption is the initials of the chosen display name.
            req.setCaption(ChatHelper.initials(displayName));
            avatars.add(req);
        }

        void reload() {
            // Rebinds to the static list and rebuilds every avatar in list order, so avatar i
            // always matches participant i.
            participants = selectedParticipants;
            avatars.clear();
            for (int i = 0; i < participants.size(); ++i) {
                Contact contact = participants.get(i);
                buildAvatar(participants.size(), contact);
            }
        }

        @Override
        public int getItemCount() {
            return participants.size();
        }

        ImageLoader.ImageRequest getAvatar(int position) {
            return avatars.get(position);
        }

        /*
         * Holder for each participant item
         * */
        public class ParticipantViewHolder extends RecyclerView.ViewHolder {
            private final RelativeLayout photoLayout;
            private final ImageView photo;
            private final TextView displayNameText;
            private final TextView initialText;
            private final View presenceView;
            private final ImageView blockedIcon;
            private final ImageView removeIcon;

            ParticipantViewHolder(View itemView) {
                super(itemView);
                photoLayout = itemView.findViewById(R.id.cmpiRlPhoto);
                photo = itemView.findViewById(R.id.cmpiIvPhoto);
                displayNameText = itemView.findViewById(R.id.cmpiTvDisplayName);
                initialText = itemView.findViewById(R.id.cmpiTvChar);
                presenceView = itemView.findViewById(R.id.cmpiVBuddyPresence);
                blockedIcon = itemView.findViewById(R.id.cmpiIvBlocked);
                removeIcon = itemView.findViewById(R.id.cmpiIvRemoveParty);

                // Photo and initial views are clipped to their outline, so their background shape
                // sets the visible edge.
                photo.setClipToOutline(true);
                initialText.setClipToOutline(true);
            }
        }
    }
}
