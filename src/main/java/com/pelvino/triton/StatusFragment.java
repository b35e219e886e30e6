/*
 * Lets the user pick a status message from a list stored in the object file ".ssmfn.dat" and sends
 * it through Moca.setProfileInfo. onCreateView loads the saved list, or nine localized defaults,
 * and marks the account's current status, adding it at the top when no entry has that text.
 * Clicking an entry sends it and marks only that entry selected, while a long click or the
 * delete-all menu item asks for confirmation in an AlertDialog before removing entries. Each
 * change that adds, selects or removes an entry is written back to the file, and refreshList
 * pushes the list into StatusAdapter and sets the title. The edit icon opens the Input screen to
 * type a custom message.
 */
package com.pelvino.triton;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class StatusFragment extends BaseFragment {

    /**
     * Set in onAttach before super, so isFragmentActive works as soon as the fragment attaches.
     */
    private static StatusFragment instance = null;

    private TextView statusMsgText;
    private ListView listView;
    private StatusAdapter adapter = null;
    /**
     * Text of the selected status; onStart copies it into statusMsgText.
     */
    private String currentStatus;

    /**
     * Filled once per instance by loadStatuses; click handlers, selectStatus and removeStatus all
     * change this same list before it is saved.
     */
    private List<ChatHelper.FieldPair> statuses = null;

    /**
     * The open confirmation dialog, or null; dismissDialog always resets it to null.
     */
    private AlertDialog dialog = null;

    public static StatusFragment getInstance() { return instance; }

    private static void setInstance(StatusFragment instance) {
        StatusFragment.instance = instance;
    }

    public static boolean isFragmentActive() {
        if ( instance == null ) {
            return false;
        }

        return instance.isCurrentlyActive();
    }

    public StatusFragment() {
        super();
        this.contentType = ChatHelper.ScreenType.Status;
    }

    private static ChatHelper.FieldPair newStatus( String statusId, String statusMsg ) {

        return createStatus( statusId, statusMsg, true );
    }

    private static ChatHelper.FieldPair createStatus( String statusId, String statusMsg, boolean predefined ) {

        // The id joins a prefix, a random number from 1 to 1000 and the millisecond clock; e.g. a
        // predefined entry with random 42 gets "default_42_" followed by the current time, so two
        // ids clash only on the same millisecond and the same draw.
        int random = new Random().nextInt(1000) + 1;
        String item_id = (predefined ? "default_" : "user_") + random + "_" + System.currentTimeMillis();

        String msg = LanguageManager.getLocalized( statusId, statusMsg );

        return new ChatHelper.FieldPair( item_id, statusId, msg, predefined );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.status_fragment, container, false);

        LinearLayout topLayout = rootView.findViewById(R.id.statusfRlRoot);
        LinearLayout saf_ll_title_holder = rootView.findViewById(R.id.sfLlTitleHolder);
        TextView sfTvCrntStatusTitle = rootView.findViewById(R.id.statusfTvCrntStatusTitle);
        statusMsgText = rootView.findViewById(R.id.statusfTvCrntStatusMsg);

        ImageView sfIvCrntStatusEdit = rootView.findViewById(R.id.statusfIvCrntStatusEdit);
        LinearLayout sfLlNewStatusHolder = rootView.findViewById(R.id.statusfLlNewStatusHolder);
        TextView sfTvNewStatusTitle = rootView.findViewById(R.id.statusfTvNewStatusTitle);
        listView = rootView.findViewById(R.id.statusfLlNewStatusMsg);

        sfTvCrntStatusTitle.setText(LanguageManager.getLocalized("V16", "Your current status"));
        statusMsgText.setText(LanguageManager.getLocalized("V416", "*** no status ***"));
        sfTvNewStatusTitle.setText(LanguageManager.getLocalized("V17", "Select your new status"));

        // The list must be loaded before selectStatus, which walks it and may add an entry at the
        // front.
        loadStatuses();
        selectStatus( MainActivity.accountInfo.getStatusOrDefault() );

        sfIvCrntStatusEdit.setColorFilter( MainActivity.getSubtitleColor() );

        sfIvCrntStatusEdit.setOnClickListener( v -> onEditClick(v) );

        topLayout.setBackgroundColor(MainActivity.getThemeColorAccent());
        saf_ll_title_holder.setBackgroundColor(MainActivity.getThemeColorAccent());
        sfLlNewStatusHolder.setBackgroundColor(MainActivity.getThemeColorAccent());
        sfTvCrntStatusTitle.setTextColor(MainActivity.getSubtitleColor());
        statusMsgText.setTypeface(Typeface.DEFAULT_BOLD);
        statusMsgText.setTextColor(MainActivity.getSubtitleColor());
        sfTvNewStatusTitle.setTextColor(MainActivity.getSubtitleColor());

        if ( ThemeManager.isWhite() ) {
            sfTvCrntStatusTitle.setTypeface(Typeface.DEFAULT_BOLD);
            sfTvNewStatusTitle.setTypeface(Typeface.DEFAULT_BOLD);
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if ( itemId == R.id.action_delete_all ) {
            showDeleteDialog( true, null );
            return true;
        }
        return super.onOptionsItemSelected( item );
    }

    @Override
    public void onPause() {
        super.onPause();

        dismissDialog();
    }

    @Override
    public void onStart() {
        super.onStart();

        // refreshList first runs here, since onCreateView does not call it; that first call
        // creates the adapter and the list listeners.
        statusMsgText.setText(currentStatus);
        refreshList();
    }

    @Override
    public void onAttach(Context context)
    {
        // This class never clears the static reference, so it keeps the last attached instance.
        setInstance(this);
        super.onAttach(context);
    }

    /**
     * Does nothing when the account has no status text. Otherwise selectStatus may add and save a
     * new entry, and the list is refreshed before the label changes.
     */
    public void restoreStatusMessage() {

        if ( !TextUtils.isEmpty( MainActivity.accountInfo.statusMsg ) ) {
            selectStatus( MainActivity.accountInfo.statusMsg );
            refreshList();

            currentStatus = MainActivity.accountInfo.statusMsg;
            statusMsgText.setText( currentStatus );
        }
    }

    private void dismissDialog() {
        if ( dialog != null ) {
            if ( dialog.isShowing() ) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    private void onEditClick(View v) {
        ChatHelper.ProfileAction act = ChatHelper.ProfileAction.CustomMsg;

        // The current status is handed over as the starting text before the Input screen is shown.
        InputFragment.open( act, "Add new status", currentStatus, -1 );

        MainActivity.getInstance().showScreen( ChatHelper.ScreenType.Input );
    }

    private void onStatusItemClick(AdapterView parent, View view, int pos, long id) {
        ChatHelper.FieldPair ci = statuses.get(pos);

        // The message goes out with the account's current presence; on any result other than
        // MOCA_STATUS_OK a toast appears and neither the label nor the list changes.
        MOCA_STATUS_CODE rc = Moca.instance().setProfileInfo( MainActivity.accountInfo.presence, ci.message );

        if ( rc != MOCA_STATUS_CODE.MOCA_STATUS_OK ) {
            ToastHelper.showToastWithDuration( LanguageManager.getLocalized("", "Unable to set custom message."),
                    contentType.ordinal() );
            return;
        }

        currentStatus = ci.message;
        statusMsgText.setText(currentStatus);

        // Selection goes by itemId, so exactly one entry ends up selected even when two entries
        // share the same text.
        for ( ChatHelper.FieldPair cf: statuses ) {
            cf.selected = cf.itemId.equals( ci.itemId );
        }

        AppPrefs.writeObjectFile( ".ssmfn.dat", statuses );

        refreshList();
    }

    private boolean onStatusItemLongClick(AdapterView parent, View view, int position, long id) {
        // Returning true consumes the long click, so the entry is not also sent as a normal click.
        ChatHelper.FieldPair ci = statuses.get(position);
        showDeleteDialog( false, ci );
        return true;
    }

    /*
     **  Ask before deleting one status message or all of them
     */
    private void showDeleteDialog( boolean deleteAll, ChatHelper.FieldPair customStatus ) {
        // The shown status cannot be deleted: an entry whose text equals the label returns without
        // a dialog. Delete-all passes null and always gets the dialog.
        if ( customStatus != null && customStatus.message.equals( statusMsgText.getText().toString() ) ) {
            return;
        }

        // The dialog theme follows the dark or light app theme.
        int theme = ThemeManager.isDark() ?
                android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), theme);

        String msg;

        if ( deleteAll ) {
            msg = LanguageManager.formatString("W256", "Are you sure want to %s?", "delete all status message");
        } else {
            msg = LanguageManager.formatString("W256", "Are you sure want to %s?", "delete this message");
        }

        builder.setMessage(msg);

        builder.setPositiveButton(LanguageManager.getLocalized("D27", "OK"), (dialog, which) -> {
            onDeleteConfirmed( deleteAll, customStatus, dialog, which );
        });

        builder.setNegativeButton(LanguageManager.getLocalized("V50", "Cancel"), (dialog, which) -> {
            onDeleteCancelled( dialog, which );
        });

        // Kept in a field so onPause and Cancel can dismiss it.
        dialog = builder.create();
        dialog.show();

        ThemeManager.getInstance().tintWindow( dialog.getWindow() );
    }

    private void onDeleteConfirmed( boolean deleteAll, ChatHelper.FieldPair customStatus,
                                    DialogInterface dialog, int which ) {
        // Delete-all keeps one entry built from the label text, with an empty id and marked
        // predefined, then selects it; e.g. with "At work" shown, the list becomes a single "At
        // work" entry, which is then saved.
        if ( deleteAll ) {
            statuses.clear();
            statuses.add( newStatus("", statusMsgText.getText().toString() ) );
            selectStatus( statusMsgText.getText().toString() );
            AppPrefs.writeObjectFile( ".ssmfn.dat", statuses );
        } else if ( customStatus != null ) {
            removeStatus( customStatus.itemId );
        }

        refreshList();
    }

    /**
     * Cancel dismisses through dismissDialog so the dialog field is reset too.
     */
    private void onDeleteCancelled( DialogInterface dialog, int which ) {
        dismissDialog();
    }

    /**
     * Adapter and click listeners are set up on the first call only; each call pushes the current
     * list and sets the title to "Status" again.
     */
    private void refreshList() {
        if ( adapter == null ) {
            adapter = new StatusAdapter( getActivity() );
            listView.setAdapter( adapter );
            listView.setOnItemClickListener((parent, view, position, id) -> onStatusItemClick(parent, view, position, id));
            listView.setOnItemLongClickListener((parent, view, position, id) -> onStatusItemLongClick(parent, view, position, id));
        }

        adapter.setItems( statuses );
        adapter.notifyDataSetChanged();

        MainActivity.getInstance().showTitle( LanguageManager.getLocalized( "V15", "Status" ), null );
    }

    private void loadStatuses() {
        // The file is read only while statuses is null, so later calls keep edits made in memory;
        // a missing file falls through to the defaults.
        if ( statuses == null ) {
            Object robj = AppPrefs.readObjectFile(".ssmfn.dat");

            if (robj != null) {
                statuses = (List)robj;
            }

            if ( statuses == null ) {
                statuses = new ArrayList<>();

                // The nine defaults are not saved here; the file is first written when an entry is
                // added, selected or removed.
                statuses.add( newStatus( "V19", "At school" ) );
                statuses.add( newStatus( "V20", "At the movie" ) );
                statuses.add( newStatus( "V21", "At work") );
                statuses.add( newStatus( "V22", "Battery about to die") );
                statuses.add( newStatus( "V23", "Can't talk") );
                statuses.add( newStatus( "V24", "In a meeting") );
                statuses.add( newStatus( "V25", "At the gym") );
                statuses.add( newStatus( "V26", "Sleeping") );
                statuses.add( newStatus( "V27", "Urgent calls only") );
            }
        }
    }

    /**
     * Marks every entry whose text matches and clears the rest; with no match a new user entry is
     * added at index 0 and the list saved. e.g. "Sleeping" selects the default entry with no
     * write, while "Out hiking" adds a "user_" entry first.
     */
    private void selectStatus( String selectedStatus ) {
        boolean selected = false;

        for ( int i = 0; i < statuses.size(); i++ ) {
            ChatHelper.FieldPair cf = statuses.get(i);
            if ( cf.message.equals( selectedStatus ) ) {
                cf.selected = true;
                selected = true;
            } else {
                cf.selected = false;
            }
        }

        if ( !selected ) {
            ChatHelper.FieldPair ci = createStatus( "", selectedStatus, false );
            ci.selected = true;

            statuses.add( 0, ci );
            AppPrefs.writeObjectFile( ".ssmfn.dat", statuses );
        }

        currentStatus = selectedStatus;
    }

    /**
     * Removes the first entry with that id and breaks at once; the file is written only if the
     * size changed, so an unknown id leaves it untouched.
     */
    private void removeStatus( String itemId ) {
        int nBefore = statuses.size();

        for ( int i = 0; i < nBefore; i++ ) {
            ChatHelper.FieldPair ci = statuses.get( i );
            if ( ci.itemId.equals( itemId ) ) {
                statuses.remove( ci );
                break;
            }
        }

        if ( nBefore != statuses.size() ) {
            AppPrefs.writeObjectFile( ".ssmfn.dat", statuses );
        }
    }
}
