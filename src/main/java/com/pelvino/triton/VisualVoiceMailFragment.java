/*
 * Lists visual voicemails newest first in a RecyclerView and lets the user play, delete or toggle
 * the read state of each one through a popup menu on each row. refreshList loads the list from
 * AppController, sorts it by time and hands it to VoiceMailAdapter, which resolves contacts,
 * names, times and avatar requests before the rows are bound. Actions go through the Moca SDK. A
 * local media path is matched back to its voicemail by playVoiceMail and played in a
 * VoiceMailPlayer, while updateVoiceMailState applies read, unread and delete changes to the list.
 * The static instance is set on attach and cleared on detach only if it still points at this
 * fragment.
 */
package com.pelvino.triton;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.dialog.VoiceMailPlayer;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VisualVoiceMailFragment extends BaseFragment {
    /**
     * Set in onAttach and cleared in onDetach; read through getInstance and isActive.
     */
    private static VisualVoiceMailFragment sInstance = null;
    private static class DateComparator implements Comparator<ChatHelper.VoicemailInfo> {
        @Override
        public int compare(ChatHelper.VoicemailInfo voicemail, ChatHelper.VoicemailInfo other) {
            // The arguments are swapped, so the order is descending by time. Example: times 100
            // and 200 sort as 200 first, then 100, which puts the newest voicemail at the top.
            return Long.compare(other.time, voicemail.time);
        }
    }

    private class VoiceMailAdapter extends RecyclerView.Adapter<VoiceMailAdapter.ViewHolder> {
        /**
         * The adapter's own copy of the list. setItems clears and refills it, so later changes to
         * the fragment's list do not reach the rows until setItems runs again.
         */
        private final List<ChatHelper.VoicemailInfo> items = new ArrayList<>();
        /**
         * Avatar requests built in the same pass as items, one for each item whose contact is
         * non-null; onBindViewHolder reads them by row position.
         */
        private final List<ImageLoader.ImageRequest> avatars = new ArrayList<>();
        private final float avatarSize;

        VoiceMailAdapter() {
            avatarSize = MainActivity.getInstance().getResources().getDimension(R.dimen.buddy_profile_icon_size);
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private final ImageView photo;
            private final TextView charAvatar;
            private final View presenceView;
            private final ImageView blockedIcon;
            private final TextView nameView;
            private final TextView timeView;
            private final TextView extensionView;
            private final ImageView moreButton;
            private final View dividerView;

            ViewHolder(View itemView) {
                super(itemView);
                photo = itemView.findViewById(R.id.vvmliIvPhoto);
                charAvatar = itemView.findViewById(R.id.vvmliTvChar);
                presenceView = itemView.findViewById(R.id.vvmliVBuddyPresence);
                blockedIcon = itemView.findViewById(R.id.vvmliIvBlocked);
                nameView = itemView.findViewById(R.id.vvmliTvFromDisplayName);
                timeView = itemView.findViewById(R.id.vvmliTvTime);
                extensionView = itemView.findViewById(R.id.vvmliTvExtension);
                moreButton = itemView.findViewById(R.id.vvmliIvMore);
                // Clipping to the outline lets the photo and the initials view take the shape of
                // their background.
                photo.setClipToOutline(true);
                charAvatar.setClipToOutline(true);
                dividerView = itemView.findViewById(R.id.vvmlivVerticalView);
            }
        }

        private class MoreClickListener implements View.OnClickListener {
            private final ViewHolder holder;
            private final ChatHelper.VoicemailInfo voicemail;

            private MoreClickListener(ViewHolder holder, ChatHelper.VoicemailInfo voicemail) {
                this.holder = holder;
                this.voicemail = voicemail;
            }

            @Override
            public void onClick(View view) {
                // Only the more button has this listener, so any other id is ignored.
                switch (view.getId()) {
                    case R.id.vvmliIvMore:
                        showMoreMenu(holder, voicemail);
                        break;
                }
            }
        }

        private void addAvatar(int position, ChatHelper.Contact contact) {
            if (contact != null) {
                // The request key joins the contact's group id and mobile number with an
                // underscore. The row position is stored with it.
                ImageLoader.ImageRequest avatar = new ImageLoader.ImageRequest(contact.groupId + "_" + contact.mobileNo, position, -1);
                avatar.setSizeFloat(avatarSize, avatarSize);
                // Groups get the group placeholder and no photo URI. Single contacts use their
                // photo URI, and their initials are set as the caption.
                if (contact.isGroup) {
                    avatar.setPlaceholderId(R.drawable.group);
                    avatar.setSource(contact.displayName, null);
                } else {
                    avatar.setSource(contact.displayName, contact.photoUri);
                    avatar.setCaption(ChatHelper.initials(contact.displayName));
                }
                avatars.add(avatar);
            }
        }

        @NonNull
        @Override
        public VoiceMailAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.visual_voice_mail_list_item, parent, false);
            return new ViewHolder(view);
        }

        void setItems(List<ChatHelper.VoicemailInfo> items) {
            this.items.clear();
            avatars.clear();
            // Each item is changed in place: its formatted time, resolved contact and display name
            // are cached on it so binding does no lookups.
            for (int i = 0; i < items.size(); i++) {
                ChatHelper.VoicemailInfo item = items.get(i);
                item.timeText = AppUtils.formatDateTime(item.time);
                ChatHelper.Contact c = item.getContact();
                item.contact = c;
                if (c != null) {
                    item.fromDisplayName = c.displayName;
                } else {
                    // With no known contact, the sender name is shown and a contact is obtained
                    // from AppController for the sender, so the row can still show presence,
                    // extension and an avatar.
                    item.fromDisplayName = item.getSenderName();
                    item.contact = AppController.getInstance().getOrCreateContact(item.fromUser, item.getSenderName(), null);
                }
                addAvatar(i, item.contact);
                this.items.add(item);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull VoiceMailAdapter.ViewHolder holder, int position) {
            ChatHelper.VoicemailInfo item = items.get(position);
            holder.nameView.setText(item.fromDisplayName);
            holder.timeView.setText(item.timeText);

            // The extension line appears only when the contact has a non-empty extension;
            // otherwise it is hidden.
            if (item.contact != null && !TextUtils.isEmpty(item.contact.extension)) {
                holder.extensionView.setVisibility(View.VISIBLE);
                holder.extensionView.setText("Extn : " + item.contact.extension);
            } else {
                holder.extensionView.setVisibility(View.GONE);
            }

            // Unread voicemails show their name and time in bold.
            holder.nameView.setTypeface(item.isRead ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
            holder.timeView.setTypeface(item.isRead ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
            // The divider is hidden under the last row only.
            holder.dividerView.setVisibility(position == items.size() - 1 ? View.GONE : View.VISIBLE);
            if (item.contact != null && item.contact.isBlocked) {
                holder.blockedIcon.setVisibility(View.VISIBLE);
            } else {
                holder.blockedIcon.setVisibility(View.GONE);
            }

            AppUtils.setPresenceDot(false, false, holder.presenceView, item.contact.presence);
            MainActivity.helper.display(holder.photo, holder.charAvatar, avatars.get(position));

            // A new listener is set on each bind so that the menu acts on the voicemail now bound
            // to this holder.
            holder.moreButton.setOnClickListener(new MoreClickListener(holder, item));
        }
    }

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView noVoiceMailsView;
    private WebView webView;
    /**
     * The fragment's list, replaced by refreshList and searched by findVoiceMailByPath and
     * updateVoiceMailState.
     */
    private List<ChatHelper.VoicemailInfo> voiceMails = new ArrayList<>();
    private final VoiceMailAdapter adapter = new VoiceMailAdapter();
    private PopupMenu moreMenu;
    private VoiceMailPlayer player;
    /**
     * Kept so that confirmDelete can refuse to open a second dialog while one is showing.
     */
    private AlertDialog deleteDialog = null;

    public VisualVoiceMailFragment() {
        contentType = ChatHelper.ScreenType.VisualVoiceMail;
    }

    private void dismissMoreMenu() {
        if (moreMenu != null) {
            moreMenu.dismiss();
        }
    }

    public static VisualVoiceMailFragment getInstance() {
        return sInstance;
    }

    private ChatHelper.VoicemailInfo findVoiceMailByPath(String path) {
        // The last path segment, with its extension stripped, is taken as the message id, and the
        // segment before it must be "voicemail". Example: ".../voicemail/abc.wav" gives the id
        // "abc". A path with no slash makes the index n - 2 throw; playVoiceMail catches this and
        // shows a toast.
        String[] array = path.split("/");
        int n = array.length;
        String id = FileUtils2.stripExtension(array[n - 1]);
        String sectionName = array[n - 2];
        if (!sectionName.equals("voicemail")) {
            return null;
        }
        for (int i = 0; i < this.voiceMails.size(); i++) {
            ChatHelper.VoicemailInfo voiceMail = this.voiceMails.get(i);
            if (voiceMail.messageId.equals(id)) {
                // Caches the path on the voicemail, so the next play request uses the local file.
                voiceMail.mediaPath = path;
                return voiceMail;
            }
        }
        return null;
    }

    public static boolean isActive() {
        if (sInstance != null) {
            return sInstance.isCurrentlyActive();
        }
        return false;
    }

    private boolean onMoreMenuItemClick(ChatHelper.VoicemailInfo voicemail, MenuItem item) {
        MOCA_STATUS_CODE code = null;
        switch (item.getItemId()) {
            case R.id.action_voice_mail_play:
                // The progress bar is shown for both play paths; hideProgress clears it.
                progressBar.setVisibility(View.VISIBLE);
                // Without a local file, the SDK is asked to play the voicemail by id. With one, it
                // is played here at once.
                if (TextUtils.isEmpty(voicemail.mediaPath)) {
                    code = Moca.instance().playVoicemail(voicemail.messageId);
                    break;
                } else {
                    playVoiceMail(voicemail.mediaPath);
                }
                break;
            case R.id.action_voice_mail_delete:
                confirmDelete(voicemail);
                break;
            case R.id.action_voice_mail_mark_as_read:
                // Flips the state: an unread voicemail is marked read, and a read one is marked
                // unread.
                code = Moca.instance().setVoicemailRead(voicemail.messageId, !voicemail.isRead);
                break;
        }

        // code stays null for delete and for local playback, so only SDK calls that return an
        // error show the toast.
        if (code != null && code != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            LanguageManager.getLocalized("W107", "Unable to process. Try again later");
            ToastHelper.showToastWithDuration("Unable to process. Try again later", contentType.ordinal());
        }
        return true;
    }

    private static void setInstance(VisualVoiceMailFragment frag) {
        sInstance = frag;
    }

    private void confirmDelete(ChatHelper.VoicemailInfo voiceMail) {
        // Returns early while a delete dialog is showing, so repeated taps do not stack dialogs.
        if (deleteDialog != null && deleteDialog.isShowing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
        LanguageManager.getLocalized("", "Are you sure want to delete voicemail?");
        builder.setTitle("Are you sure want to delete voicemail?");
        builder.setMessage(voiceMail.fromDisplayName);
        LanguageManager.getLocalized("", "Delete");
        builder.setPositiveButton("Delete", (di, which) -> {
            // The dialog closes before the delete request is sent. This method does not change the
            // list; updateVoiceMailState removes the entry when it receives the "deleted" state.
            di.dismiss();
            MOCA_STATUS_CODE status = Moca.instance().deleteVoicemail(voiceMail.messageId);
            if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                LanguageManager.getLocalized("W107", "Unable to process. Try again later");
                ToastHelper.showToastWithDuration("Unable to process. Try again later", -1);
            }
        });
        LanguageManager.getLocalized("V50", "Cancel");
        builder.setNegativeButton("Cancel", (di, which) -> di.dismiss());
        deleteDialog = builder.create();
        deleteDialog.setCancelable(true);
        deleteDialog.show();
    }

    private void showMoreMenu(VoiceMailAdapter.ViewHolder holder, ChatHelper.VoicemailInfo voicemail) {
        moreMenu = new PopupMenu(MainActivity.getInstance(), holder.moreButton);
        moreMenu.getMenuInflater().inflate(R.menu.voice_mail_more_menu, moreMenu.getMenu());
        MenuItem item = moreMenu.getMenu().findItem(R.id.action_voice_mail_play);

        item = moreMenu.getMenu().findItem(R.id.action_voice_mail_mark_as_read);
        // The title follows the current read state, so the item always offers the opposite state.
        final String text = voicemail.isRead ? "Mark as unread" : "Mark as read";
        LanguageManager.getLocalized("", text);
        item.setTitle(text);

        moreMenu.setOnMenuItemClickListener(menuItem -> onMoreMenuItemClick(voicemail, menuItem));
        moreMenu.show();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.visual_voice_mail_fragment, container, false);
        recyclerView = view.findViewById(R.id.vvmfRvVoiceMails);
        progressBar = view.findViewById(R.id.vvmfPbProgress);
        LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.getInstance(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        webView = view.findViewById(R.id.vvmfWvWebview);
        noVoiceMailsView = view.findViewById(R.id.vvmfTvNoVoiceMails);
        // A plain WebViewClient keeps page loads inside this WebView. JavaScript, script-opened
        // windows and playback without a user gesture are allowed, so media can start playing
        // without a tap.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new WebChromeClient());
        recyclerView.setBackgroundColor(MainActivity.getThemeColorAccent());
        LanguageManager.getLocalized("", "No voicemails");
        noVoiceMailsView.setText("No voicemails");
        // The list is filled here, so rows appear as soon as the view is created.
        refreshList();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Counts failed unread requests in the first case and serves as the loop index in the
        // second.
        int index = 0;
        switch (item.getItemId()) {
            case R.id.action_wb_reinvite:
                // un read all; index counts failures
                for (ChatHelper.VoicemailInfo voiceMail : voiceMails) {
                    // Only voicemails that are already read are sent an unread request; any
                    // failure leads to the shared toast below.
                    if (voiceMail.isRead) {
                        MOCA_STATUS_CODE status = Moca.instance().setVoicemailRead(voiceMail.messageId, false);
                        if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                            index++;
                        }
                    }
                }
                if (index > 0) {
                    break;
                }
                return true;

            case R.id.action_wb_snapshot:
                // delete all
                int errorCount = 0;
                // Deletes every voicemail, walking from the last to the first. Each failure is
                // counted, and one toast covers them all.
                for (index = voiceMails.size() - 1; index >= 0; index--) {
                    ChatHelper.VoicemailInfo voiceMail = voiceMails.get(index);
                    MOCA_STATUS_CODE status = Moca.instance().deleteVoicemail(voiceMail.messageId);
                    if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        errorCount++;
                    }
                }
                if (errorCount > 0) {
                    break;
                }
                return true;

            case R.id.action_chat_more:
                MOCA_STATUS_CODE status = Moca.instance().getVisualVoicemails();
                if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    // Only a failed refresh request reaches the toast below. On success the list
                    // is not reloaded here.
                    break;
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
        // Reached only through a break, meaning one or more SDK calls failed; each case returns
        // true on success.
        LanguageManager.getLocalized("W107", "Unable to process. Try again later");
        ToastHelper.showToastWithDuration("Unable to process. Try again later", contentType.ordinal());
        return true;
    }

    @Override
    public void onPause() {
        dismissMoreMenu();
        // Releases the player when the screen pauses. The player field keeps its instance, and
        // playVoiceMail prepares it again on the next play.
        if (player != null) {
            player.release();
        }
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        LanguageManager.getLocalized("", "Refresh");
        // Only Refresh is shown. Unread all and Delete all get titles but are hidden here.
        item = menu.findItem(R.id.action_chat_more).setVisible(true);
        item.setTitle("Refresh");

        LanguageManager.getLocalized("", "Unread all");
        item = menu.findItem(R.id.action_wb_reinvite).setVisible(false);
        item.setTitle("Unread all");

        LanguageManager.getLocalized("", "Delete all");
        item = menu.findItem(R.id.action_wb_snapshot).setVisible(false);
        item.setTitle("Delete all");
    }

    @Override
    public void onStart() {
        super.onStart();
        MainActivity activity = MainActivity.getInstance();
        LanguageManager.getLocalized("", "Visual voicemails");
        activity.showTitle("Visual voicemails", "");
    }

    public void hideProgress() {
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public boolean closePlayer() {
        boolean isShown = false;
        // Returns true only when the web view was showing and had a URL. In that case it is
        // cleared and hidden, and the list is shown again.
        if (webView.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(webView.getUrl())) {
            webView.loadUrl("");
            recyclerView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            isShown = true;
        }
        return isShown;
    }

    /**
     * Any exception from the lookup or from the player is caught and reported with a toast, so
     * nothing propagates to the caller.
     */
    public void playVoiceMail(String path) {
        try {
            ChatHelper.VoicemailInfo voicemail = findVoiceMailByPath(path);
            if (voicemail == null) {
                LanguageManager.getLocalized("W107", "Unable to process. Try again later");
                ToastHelper.showToastWithDuration("Unable to process. Try again later", contentType.ordinal());
                return;
            }
            // The player is created on first use and reused afterwards.
            if (player == null) {
                player = new VoiceMailPlayer();
            }
            player.prepare(path, true);
            player.setSeekEnabled(false);
            player.show();
            // Playing an unread voicemail marks it as read through the SDK; the result of that
            // call is not checked.
            if (!voicemail.isRead) {
                Moca.instance().setVoicemailRead(voicemail.messageId, true);
            }
        } catch (Exception ignore) {
            hideProgress();
            LanguageManager.getLocalized("W107", "Unable to process. Try again later");
            ToastHelper.showToastWithDuration("Unable to process. Try again later", contentType.ordinal());
        }
    }

    public void refreshList() {
        // Replaces the list with the one from AppController and sorts it newest first. The options
        // menu is rebuilt on every refresh.
        voiceMails = AppController.getInstance().getScheduledEvents();
        Collections.sort(voiceMails, new DateComparator());
        MainActivity.getInstance().invalidateOptionsMenu();

        if (voiceMails.size() > 0) {
            adapter.setItems(voiceMails);
            recyclerView.setAdapter(adapter);
            noVoiceMailsView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            noVoiceMailsView.setVisibility(View.VISIBLE);
            // With no voicemails, the web view is hidden along with the list, leaving only the
            // empty-state text.
            webView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    public void updateVoiceMailState(String voiceMailId, String state) {
        int position = -1;
        // A linear search by message id; position stays -1 when the id is not in the list, and the
        // update is then ignored.
        for (int i = 0; i < voiceMails.size(); i++) {
            ChatHelper.VoicemailInfo info = voiceMails.get(i);
            if (info.messageId.equals(voiceMailId)) {
                position = i;
                break;
            }
        }
        if (position != -1) {
            switch (state) {
                case "read":
                case "unread":
                    // Rebinds only the changed row, which picks up the new bold or normal style
                    // from the item's isRead flag.
                    adapter.notifyItemChanged(position);
                    break;
                case "deleted":
                    // Removes the entry and then reloads the whole list from AppController.
                    voiceMails.remove(position);
                    refreshList();
                    break;

            }
        }
    }

    @Override
    public void onAttach(Context context) {
        setInstance(this);
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Clears the static instance only when it still points at this fragment, so a newer
        // attached instance is not cleared.
        if (sInstance == this) {
            setInstance(null);
        }
        super.onDetach();
    }
}
