/*
 * Shows a dialog listing pending whiteboard invitations and acts on them. The list is driven by
 * the shared WhiteboardFragment.unreadWbIds: the adapter reads its size and entries directly and
 * looks each id up with findWbSession to show who sent it. populateList has to be called after
 * construction to attach the adapter. Each row's three buttons open the session now, keep it for
 * later or cancel it. Every action removes that row's id from the shared list, refreshes the rows
 * and asks MainActivity to update its whiteboard dialog with the remaining count.
 */
package com.pelvino.triton.whiteboard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvino.triton.ActiveSessionBanner;
import com.pelvino.triton.ActiveSessionsFragment;
import com.pelvino.triton.AppController;
import com.pelvino.triton.CallHelper;
import com.pelvino.triton.CallViewFragment;
import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.theme.ThemeManager;

public class WhiteboardInviteDialog extends Dialog {
    private final LayoutInflater inflater;
    private TextView titleView;
    private Context context;
    private ListView inviteList;
    private InviteListAdapter adapter = null;

    public WhiteboardInviteDialog(Context context) {
        super(context);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // requestWindowFeature has to come before setContentView; Android rejects window features
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.whiteboard_invite_dialog);
        titleView = findViewById(R.id.wbidTvDialogTitle);
        inviteList = findViewById(R.id.wbidLvInviteContainer);
        inviteList.setBackgroundColor(MainActivity.getThemeColorAccent());

        titleView.setText(LanguageManager.getLocalized("", "Whiteboard Invitation"));
        titleView.setBackgroundColor(MainActivity.getSecondaryColor());
        // Black title text only on the White theme; every other theme gets white.
        titleView.setTextColor(ThemeManager.isWhite() ? Color.BLACK : Color.WHITE);
    }

    /**
     * Builds a fresh adapter on each call, so the rows reflect unreadWbIds as it stands at that
     * moment.
     */
    public void populateList() {
        adapter = new InviteListAdapter(context);
        inviteList.setAdapter(adapter);
    }

    public class InviteListAdapter extends ArrayAdapter<String> {
        InviteListAdapter(Context context) {
            super(context, R.layout.whiteboard_invite_list_item);
        }

        /**
         * Rows are built in getView from unreadWbIds by position, not through getItem.
         */
        @Override
        public String getItem(int i) {
            return null;
        }

        @Override
        public int getCount() {
            // Reads the shared list live, so notifyDataSetChanged after a removal shrinks the list
            // by one row.
            return WhiteboardFragment.unreadWbIds.size();
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            InviteViewHolder holder;
            String invitorName;

            if (view == null) {
                view = inflater.inflate(R.layout.whiteboard_invite_list_item, viewGroup, false);
                holder = new InviteViewHolder();
                holder.invitorNameView = view.findViewById(R.id.wbiliTvWBInvitorName);
                holder.viewNowButton = view.findViewById(R.id.wbiliBtnViewNow);
                holder.viewLaterButton = view.findViewById(R.id.wbiliBtnViewLater);
                holder.cancelButton = view.findViewById(R.id.wbiliBtnCancel);
                view.setTag(holder);
            } else {
                holder = (InviteViewHolder) view.getTag();
            }

            // Each id in unreadWbIds is expected to resolve to a session; the owner id is shown
            // when set, otherwise the mobile number.
            ChatHelper.WhiteboardItem w = WhiteboardFragment.findWbSession(WhiteboardFragment.unreadWbIds.get(i));
            invitorName = CallHelper.getDisplayName(w.ownerId != null ? w.ownerId : w.mobileNo);

            holder.invitorNameView.setText(invitorName);
            // Listeners are rebound on every getView, so after a removal and refresh each button
            // carries its row's current position.
            holder.viewNowButton.setOnClickListener(new InviteButtonListener(i));
            holder.viewLaterButton.setOnClickListener(new InviteButtonListener(i));
            holder.cancelButton.setOnClickListener(new InviteButtonListener(i));

            return view;
        }

        public class InviteViewHolder {
            TextView invitorNameView;
            Button viewNowButton;
            Button viewLaterButton;
            Button cancelButton;
        }

        /**
         * Captures the row position at bind time and resolves the session again from it when
         * clicked.
         */
        private class InviteButtonListener implements View.OnClickListener {
            private final int position;

            private InviteButtonListener(int i) {
                this.position = i;
            }

            @Override
            public void onClick(View view) {
                ChatHelper.WhiteboardItem w = WhiteboardFragment.findWbSession(WhiteboardFragment.unreadWbIds.get(position));
                // Only the view-now branch clears this; the value is passed to
                // showWhiteboardDialog at the end.
                boolean showWhiteboardIcon = true;
                switch (view.getId()) {
                    case R.id.wbiliBtnViewNow:
                        w.unread = false;
                        // An active WhiteboardFragment switches sessions in place; otherwise
                        // MainActivity opens the whiteboard screen for this item.
                        if (WhiteboardFragment.isInstanceActive()) {
                            WhiteboardFragment.openWbSession(w.sessionId);

                        } else {
                            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Whiteboard, w);
                        }

                        WhiteboardFragment.unreadWbIds.remove(position);
                        showWhiteboardIcon = false;
                        // Closes MainActivity's whiteboard dialog when it is open, since the
                        // chosen session is being opened now.
                        if (MainActivity.getInstance().whiteboard.isShowing()) {
                            MainActivity.getInstance().whiteboard.dismiss();
                        }

                        InviteListAdapter.this.notifyDataSetChanged();
                        break;

                    case R.id.wbiliBtnViewLater:
                        // The session itself is kept and only its invite entry goes; the banner is
                        // then refreshed to match.
                        w.unread = false;
                        //remove invite from unreadIds
                        WhiteboardFragment.unreadWbIds.remove(position);
                        ActiveSessionBanner.getInstance().refresh(true);
                        InviteListAdapter.this.notifyDataSetChanged();
                        break;

                    case R.id.wbiliBtnCancel:

                        // Cancel removes the call entry and the whiteboard session and refreshes
                        // the banner and active-session list before the id leaves unreadWbIds. w
                        // still holds sessionId and title for the lookup below.
                        AppController.getInstance().removeCall(w.sessionId);
                        WhiteboardFragment.removeWbSession(w.sessionId, false);
                        ActiveSessionBanner.getInstance().refresh(true);
                        if (ActiveSessionsFragment.isActive()) {
                            ActiveSessionsFragment.getInstance().refreshView();
                        }
                        WhiteboardFragment.unreadWbIds.remove(position);

                        // Reset the whiteboard state of the related call
                        ChatHelper.CallInfo c = null;
                        // A session whose id starts with sid_c is matched to a call by the
                        // whiteboard title; any other id is looked up directly as a call id.
                        if (w.sessionId.startsWith("sid_c")) {
                            c = AppController.getInstance().findCallByName(w.title);
                        } else {
                            c = AppController.getInstance().findCall(w.sessionId, w.sessionId);
                        }

                        if (c != null) {
                            // The call screen is redrawn only when this call is the one currently
                            // shown.
                            c.whiteboardState = 0;
                            if (CallViewFragment.isCallActive(c.callId)) {
                                CallViewFragment.getInstance().refreshCallUi();
                            }
                        }
                        InviteListAdapter.this.notifyDataSetChanged();
                        break;

                    default:
                        // Clicks from any other view return here, skipping the dialog update
                        // below.
                        return;
                }
                // Runs after each of the three actions with the count left after removal; for
                // example, 3 pending invites become 2.
                MainActivity.getInstance().showWhiteboardDialog(WhiteboardFragment.unreadWbIds.size(), showWhiteboardIcon);
            }
        }
    }

}
