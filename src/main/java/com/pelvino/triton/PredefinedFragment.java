/*
 * Lets the user view, add, edit and delete predefined text entries, working on a list copied from
 * AudioPlayer at each start and shown through PredefinedTextAdapter. Tapping an editable row puts
 * its text in the edit field and records its index; pressing done then replaces that row, or adds
 * a new one when not editing, always inserting at the top. Every change is also passed to
 * AudioPlayer through replacePredefined or removePredefined. The adapter's removal callback and
 * the item click listener are wired in refreshList, and a static instance set in onAttach exposes
 * the fragment to other code.
 */
package com.pelvino.triton;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.drawing.AudioPlayer;

import java.util.ArrayList;
import java.util.Iterator;

public class PredefinedFragment extends BaseFragment {

    private static PredefinedFragment instance = null;
    /**
     * Set by onItemClick and cleared by addPredefinedText or the add menu item; editIndex is used
     * only while this is true.
     */
    private boolean editing = false;
    private int editIndex = -1;
    private PredefinedTextAdapter predefinedAdapter = null;
    private EditText predefinedEditText;
    /**
     * Null until onStart fills it with a fresh copy from AudioPlayer.
     */
    private ArrayList<ChatHelper.InfoRow> predefinedItems = null;
    private RelativeLayout titleHolder;
    private ListView predefinedList;

    public static PredefinedFragment getInstance() {
        return instance;
    }

    public static boolean isPredefinedVisible() {
        return instance == null ? false : instance.isCurrentlyActive();
    }

    private void addPredefinedText(View view) {
        AppUtils.hideKeyboard(predefinedEditText);
        String text = predefinedEditText.getText().toString();

        if (TextUtils.isEmpty(text)) {
            ToastHelper.showToastWithDuration(LanguageManager.getLocalized("W195", "Please enter text"), -1);
            return;
        }
        // Exact-text comparison against every row, including the one being edited, so saving
        // unchanged text shows "Already Exists" and leaves editing on.
        int i = 0;
        while (i < this.predefinedItems.size()) {
            if (text.equals(this.predefinedItems.get(i).text)) {
                ToastHelper.showToastWithDuration(LanguageManager.getLocalized("W254", "Already Exists"), -1);
                return;
            }
            i++;
        }
        ChatHelper.InfoRow previousRowObj = null;
        if (this.editing) {
            // When editing, the old row is removed by index and handed to replacePredefined; for a
            // plain add previousRowObj stays null.
            previousRowObj = this.predefinedItems.remove(this.editIndex);
            this.editing = false;
        }
        ChatHelper.InfoRow rowObj = AudioPlayer.createInfoRow("", text, false);
        AudioPlayer.replacePredefined(previousRowObj, rowObj);
        this.predefinedEditText.setText("");
        this.titleHolder.setVisibility(View.GONE);
        // The new or edited row goes to index 0, so it is listed first.
        this.predefinedItems.add(0, rowObj);
        refreshList();
    }

    /**
     * Adapter callback that deletes the first row whose id matches; rowId is not used. Removing
     * through the list is done only right before break, so the iterator is not advanced
     * afterwards. Storage is touched only when a row was found.
     */
    private void removePredefinedText(String rowId, ChatHelper.InfoRow row) {
        boolean found = false;
        // The editor is closed and cleared before the row is looked up.
        this.predefinedEditText.setText("");
        this.titleHolder.setVisibility(View.GONE);
        Iterator it = this.predefinedItems.iterator();
        while (it.hasNext()) {
            ChatHelper.InfoRow item = (ChatHelper.InfoRow) it.next();
            if (item.id.equals(row.id)) {
                found = true;
                this.predefinedItems.remove(item);
                break;
            }
        }
        if (found) {
            AudioPlayer.removePredefined(row, true);
        }
    }

    private void onItemClick(AdapterView parent, View v, int position, long id) {
        ChatHelper.InfoRow rowObj = this.predefinedItems.get(position);
        // Read-only rows only close the editor; the editing flag is left as it was.
        if (rowObj.readOnly) {
            this.predefinedEditText.setText("");
            this.titleHolder.setVisibility(View.GONE);
            return;
        }
        this.titleHolder.setVisibility(View.VISIBLE);
        this.predefinedEditText.setText(rowObj.text);
        int j = 0;
        // Marks only rows whose id matches as selected and clears the rest; tapping position 2
        // sets editing true and editIndex 2.
        while (j < this.predefinedItems.size()) {
            ChatHelper.InfoRow row = this.predefinedItems.get(j);
            row.selected = row.id.equals(rowObj.id);
            if (row.selected) {
                this.editing = true;
                this.editIndex = j;
            }
            j++;
        }
    }

    private static void setInstance(PredefinedFragment fragment) {
        instance = fragment;
    }

    private void refreshList() {
        // The adapter is created once; items and the removal callback are handed over again on
        // every refresh.
        if (this.predefinedAdapter == null) {
            this.predefinedAdapter = new PredefinedTextAdapter(getActivity());
            this.predefinedList.setAdapter(this.predefinedAdapter);
        }
        this.predefinedAdapter.setItems(this.predefinedItems, (rowId, row) -> PredefinedFragment.this.removePredefinedText(rowId, row));
        this.predefinedList.setOnItemClickListener((parent, v, position, id) -> PredefinedFragment.this.onItemClick(parent, v, position, id));
        // Also resets the screen title each time the list is refreshed.
        MainActivity.getInstance().showTitle("Predefined Text", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.predefined_fragment, container, false);
        this.predefinedEditText = (EditText) rootView.findViewById(R.id.pfEtPredefined);
        RelativeLayout pfRlRoot = (RelativeLayout) rootView.findViewById(R.id.pfRlRoot);
        this.predefinedList = (ListView) rootView.findViewById(R.id.pfLvPredefined);
        this.titleHolder = (RelativeLayout) rootView.findViewById(R.id.pfRlTitleHolder);
        ImageView doneBtn = (ImageView) rootView.findViewById(R.id.pfIvPredefinedDone);
        RelativeLayout rlPredefinedHolder = (RelativeLayout) rootView.findViewById(R.id.pfRlPredefinedHolder);
        pfRlRoot.setBackgroundColor(MainActivity.getThemeColorPrimary());
        this.predefinedEditText.setSingleLine();
        // Entries are single-line and at most 128 characters.
        this.predefinedEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        this.predefinedEditText.setHintTextColor(AppUtils.getThemeColor(R.color.colorFontLastMsg));
        this.predefinedEditText.setTextColor(MainActivity.getDisplayNameColor());
        doneBtn.setColorFilter(MainActivity.getLastMsgTextColor());
        doneBtn.setOnClickListener(v -> addPredefinedText(v));

        titleHolder.setBackgroundColor(MainActivity.getThemeColorAccent());
        rlPredefinedHolder.setBackgroundColor(MainActivity.getThemeColorAccent());
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_predefine_text) {
            // Clearing editing makes the next done press add a new row instead of replacing the
            // selected one.
            this.editing = false;
            this.predefinedEditText.setText("");
            this.titleHolder.setVisibility(View.VISIBLE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The plus icon is tinted with the tab colour and made visible each time the menu is
        // prepared.
        Drawable plusIcon = ImageUtils.getTintedDrawable(R.drawable.ic_plus, -1, MainActivity.getTabColor(true));
        menu.findItem(R.id.action_add_predefine_text).setIcon(plusIcon).setVisible(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list is reloaded from AudioPlayer on every start before the adapter is refreshed.
        this.predefinedItems = AudioPlayer.copyPredefinedTexts();
        AppUtils.hideKeyboard();
        refreshList();
    }

    /**
     * Returns true only when it actually hid the editor, false when it was not visible.
     */
    public boolean hideTitleIfShown() {
        if (this.titleHolder.getVisibility() != View.VISIBLE) {
            return false;
        }
        this.titleHolder.setVisibility(View.GONE);
        return true;
    }

    @Override
    public void onAttach(Context context) {
        // The static instance is set before super.onAttach runs.
        setInstance(this);
        super.onAttach(context);
    }

    /**
     * Callback with the same two arguments, row id and row, as the removal lambda passed to the
     * adapter in refreshList.
     */
    interface PredefinedSelectListener {
        void onItemRemoved(String rowId, ChatHelper.InfoRow infoRow);
    }
}
