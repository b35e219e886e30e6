/*
 * Shows a dialog listing participants who asked for control of a shared document, in grant or
 * revoke mode, and sends per-person or bulk accept and reject decisions to the Moca SDK keyed by
 * the share id. buildContentView must run before showRequests, which writes to the title and list
 * views it finds. The adapter's participant list and controlRequest.requesters are read by the
 * same positions, so they need to hold the same requesters in the same order. Rejections notify
 * the active DocShareFragment with "rejectcontrol", and accepting any request closes the dialog.
 */
package com.pelvino.triton.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.DocShareFragment;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.List;

public class RequestControlDialog extends Dialog implements android.view.View.OnClickListener {

    private final Context context;

    private TextView titleView;
    private RecyclerView requestList;

    private RelativeLayout footerLayout;

    private ParticipantAdapter participantAdapter;
    private ChatHelper.CallInfo controlRequest;
    /** The shared document the requests are for: the SDK takes its id, not the call's. */
    private String shareId;

    /**
     * True for grant requests, false for revoke requests; it chooses the SDK calls and the button
     * labels.
     */
    private boolean grantMode = false;

    public RequestControlDialog(@NonNull Context context) {
        super(context);
        this.context = context;

        Window window = getWindow();
        if (window != null) {
            // Keeps the soft keyboard hidden while the dialog is shown.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // Requested in the constructor because Android requires window features before
        // setContentView, which buildContentView calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Rejects every other requester, clears the list, then accepts the chosen one; with requesters
     * A, B and C, accepting B rejects A and C and grants B.
     */
    private void acceptControl(String requester) {

        for (String participant : controlRequest.requesters) {
            if (!participant.equals(requester)) {
                Moca.instance().rejectGrantControl(shareId, participant);
            }
        }
        // Clearing after the loop avoids changing the list while iterating over it.
        controlRequest.requesters.clear();
        DocShareFragment.getActiveFragment().onShareEvent("rejectcontrol");
        Moca.instance().acceptGrantControl(shareId, requester);
    }

    /**
     * Sends the mode's rejection for each requester, clears them, notifies the share fragment and
     * closes the dialog.
     */
    private void rejectAllControls() {

        for (String participant : controlRequest.requesters) {
            if (grantMode) {
                Moca.instance().rejectGrantControl(shareId, participant);
            } else {
                Moca.instance().rejectRevokeControl(shareId, participant);
            }
        }
        controlRequest.requesters.clear();
        DocShareFragment.getActiveFragment().onShareEvent("rejectcontrol");
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public View buildContentView() {
        View view = View.inflate(context, R.layout.request_control_dialog, null);

        setContentView(view);

        titleView = findViewById(R.id.rcdTvRequestTitle);
        footerLayout = findViewById(R.id.rcdRlFooterControl);
        Button dismiss = findViewById(R.id.rcdBtnDismiss);
        Button rejectAllButton = findViewById(R.id.rcdBtnRejectAll);
        requestList = findViewById(R.id.rcdRvRequestList);

        rejectAllButton.setOnClickListener(this);
        dismiss.setOnClickListener(this);

        return view;
    }

    public void showRequests(List<String> requests, ChatHelper.CallInfo cinfo, String shareId, boolean grant) {
        this.controlRequest = cinfo;
        this.shareId = shareId;
        this.grantMode = grant;

        // An empty request list closes the dialog before any view is touched, though the mode and
        // share id are still stored.
        if (requests.size() == 0) {
            dismiss();
            return;
        }

        String textToDisplay;
        if (grantMode) {
            textToDisplay = "Request for Grant control";
            textToDisplay = LanguageManager.getLocalized("V412", textToDisplay);
        } else {
            textToDisplay = "Request for Revoke control";
            textToDisplay = LanguageManager.getLocalized("V413", textToDisplay);
        }

        titleView.setText(textToDisplay);

        // The adapter is reused across calls; setAdapter below rebinds the rows for the new list.
        if (participantAdapter == null) {
            participantAdapter = new ParticipantAdapter();
        }
        participantAdapter.setParticipants(requests);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(MainActivity.getInstance(), LinearLayoutManager.VERTICAL, false);
        requestList.setLayoutManager(linearLayoutManager);
        requestList.setAdapter(participantAdapter);
    }

    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.rcdBtnDismiss:
                dismiss();
                break;
            case R.id.rcdBtnRejectAll:
                rejectAllControls();
                break;
        }
    }

    @Override
    public void show() {
        super.show();
    }

    private class ParticipantAdapter extends RecyclerView.Adapter<ParticipantAdapter.ParticipantViewHolder>{

        /**
         * In grant mode a successful rejection removes the row from both lists and closes the
         * dialog once none remain; in revoke mode only the SDK call is made and the rows stay.
         */
        private void rejectParticipant(int position, View view) {
            MOCA_STATUS_CODE mocaStatus;
            String requester = controlRequest.requesters.get(position);
            if (grantMode) {
                mocaStatus = Moca.instance().rejectGrantControl(shareId, requester);
            } else {
                mocaStatus = Moca.instance().rejectRevokeControl(shareId, requester);
            }
            if (mocaStatus == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                if (grantMode) {
                    controlRequest.requesters.remove(position);
                    participants.remove(position);
                    DocShareFragment.getActiveFragment().onShareEvent("rejectcontrol");

                    // Rejecting the last request closes the dialog instead of redrawing an empty
                    // list.
                    boolean reqPending = controlRequest.requesters.size() != 0;
                    if (reqPending) {
                        notifyDataSetChanged();
                    } else {
                        dismiss();
                    }
                }
            } else {
                String message = "Unable to process. Try again later";
                message = LanguageManager.getLocalized("W107", message);
                ToastHelper.showToastWithDuration(message, ChatHelper.ScreenType.DocShare.ordinal());
            }
        }

        /**
         * Closes the dialog when no requests remain and hides the reject-all footer when only one
         * remains; it runs on every row bind.
         */
        private void updateFooterVisibility() {
            if (participants.size() == 0) {
                dismiss();
            }
            else if (participants.size() == 1) {
                footerLayout.setVisibility(View.GONE);
            } else {
                footerLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Accepting closes the dialog in both modes; in grant mode acceptControl also rejects
         * every other requester.
         */
        private void acceptParticipant(int position, View view) {
            String acceptText = "Accept - " + participants.get(position);
            LanguageManager.getLocalized("W199", acceptText);
            ToastHelper.showToastWithDuration(acceptText, -1);

            String requester = controlRequest.requesters.get(position);
            if (grantMode) {
                acceptControl(requester);
            } else {
                Moca.instance().acceptRevokeControl(shareId, requester);
            }
            dismiss();
        }

        private List<String> participants;

        @Override
        public void onBindViewHolder(@NonNull ParticipantViewHolder holder, int position) {
            holder.participantView.setText(participants.get(position));

            if (participants.size() == 1) {
                holder.verticalLine.setVisibility(View.GONE);
            } else {
                holder.verticalLine.setVisibility(View.VISIBLE);
            }

            // The listeners capture the bind-time position; notifyDataSetChanged after a removal
            // rebinds rows so positions match the lists again.
            holder.acceptButton.setOnClickListener((View v) -> {acceptParticipant(position, v);});
            holder.rejectButton.setOnClickListener((View v) -> {rejectParticipant(position, v);});

            updateFooterVisibility();
        }

        @NonNull
        @Override
        public ParticipantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.request_participant_list_item, parent, false);
            ParticipantViewHolder vHolder = new ParticipantViewHolder(view);

            return vHolder;
        }

        void setParticipants(List<String> participants) {
            this.participants = participants;
        }

        @Override
        public int getItemCount() {
            return participants.size();
        }

        public class ParticipantViewHolder extends RecyclerView.ViewHolder {
            private final TextView participantView;
            private final Button acceptButton;
            private final Button rejectButton;
            private final View verticalLine;

            ParticipantViewHolder(View view) {
                super(view);

                participantView = view.findViewById(R.id.rpliTvRequestParticipant);
                acceptButton = view.findViewById(R.id.rpliBtnAcceptRequest);
                // The accept button's label follows grantMode at the time the row holder is
                // created.
                acceptButton.setText(grantMode ? "Grant" : "Revoke");
                rejectButton = view.findViewById(R.id.rpliBtnRejectRequest);
                verticalLine = view.findViewById(R.id.rpliVVerticalLine);
            }
        }
    }

}
