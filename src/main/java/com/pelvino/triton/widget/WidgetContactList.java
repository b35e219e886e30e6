/*
 * Configuration screen shown when a contact widget is placed. It lists candidate contacts and
 * stores the tapped one as that widget's shortcut. onCreate reads the widget id and calls
 * loadContacts. loadContacts takes the contact list cached in AppPrefs, or from AppController when
 * the cache is empty, filters it, caches it again and feeds it to ContactListAdapter. A tap saves
 * a one-item list under the widget id, draws the widget through ContactAppWidget.updateWidget and
 * returns RESULT_OK so the host keeps the widget.
 */
package com.pelvino.triton.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.AppController;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.theme.ThemeManager;

import java.util.ArrayList;

public class WidgetContactList extends Activity {

    private ListView listView;
    private TextView noContactsView;

    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private Handler handler = new Handler();

    private ContactListAdapter adapter = null;
    private ArrayList<ChatHelper.Contact> contacts = null;

    /**
     * The most recently created instance, used as the Context for the preference, image and
     * adapter helpers.
     */
    private static WidgetContactList instance = null;

    static {
        // Creates an ImageLoader once, when this class is loaded, before any row requests an
        // image.
        new ImageLoader();
    }

    private static void setInstance(WidgetContactList activity) {
        instance = activity;
    }

    public static WidgetContactList getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.widget_contacts);

        setInstance(this);
        PermissionHelper.setActivity(this);

        // Preferences and image helpers are initialised here, before loadContacts reads either.
        AppPrefs.initPrefs(getInstance());
        ImageUtils.setContext(getInstance());
        ThemeManager.initTheme(this);

        // The default result is RESULT_CANCELED, so backing out or any early finish makes the host
        // discard the new widget.
        setResult(RESULT_CANCELED);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        listView = findViewById(R.id.wcaLvContacts);
        noContactsView = findViewById(R.id.wcaTvNoContacts);

        loadContacts();
    }

    @Override
    protected void onStart() {
        super.onStart();

        listView.setOnItemClickListener((parent, view, position, id) ->
        {
            onContactClicked(parent, view, position, id);
        });
    }

    private void onContactClicked(AdapterView<?> adapterView, View view, int position, long id) {
        contacts = new ArrayList<>();
        ChatHelper.Contact contact = adapter.getItem(position);
        contacts.add(contact);
        // The shortcut is always a one-element list, matching ContactAppWidget.updateWidget and
        // WidgetDialogActivity, which both read element 0.
        AppPrefs.saveContactShortcut(getInstance(), widgetId, null, contacts);

        finishWithResult();
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    private void finishWithResult() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getInstance());
        // When a configuration activity is used, the host does not send the first update itself,
        // so the widget is drawn here before the result is returned.
        ContactAppWidget.updateWidget(getInstance(), appWidgetManager, widgetId);
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The result carries the same widget id the host passed in, which is how the host matches
        // it to the new widget.
        setResult(RESULT_OK, resultValue);
        finish();
    }

    private void loadContacts() {
        if (adapter == null) {
            adapter = new ContactListAdapter(getInstance());
            listView.setAdapter(adapter);
        }

        if (contacts == null || contacts.size() == 0) {
            // The filtered list saved by an earlier run is reused. The full list from
            // AppController is fetched only when that cache is empty.
            contacts = AppPrefs.getWidgetContacts(getInstance());
            if (contacts == null || contacts.size() == 0) {
                contacts = AppController.getInstance().getContacts(true);
            }

            String ownID = MainActivity.accountInfo.getLoginId();
            // Drop contacts that cannot be offered as a widget shortcut
            for (int i = contacts.size() - 1; i >= 0; i--) {
                ChatHelper.Contact contact = contacts.get(i);
                // A contact is removed only when both groups hold. It must be unreachable, deleted
                // or without a number, and also a favorite, the signed-in account or blocked. A
                // blocked contact that is reachable, not deleted and has a number therefore stays.
                if ((!contact.isReachable || contact.isDeleted || TextUtils.isEmpty(contact.mobileNo))
                        && (contact.favorite || (contact.mobileNo != null && contact.mobileNo.equals(ownID)) || contact.isBlocked)) {
                    contacts.remove(i);
                }
            }

            AppPrefs.saveWidgetContacts(getInstance(), contacts);
            // No text filter is applied and favorites are included, so every contact left after
            // the loop is listed.
            if (adapter.setContacts(contacts, false, "", true) == 0) {
                noContactsView.setText(LanguageManager.formatString("", "Unable to import %s contacts now..", MainActivity.getAppName()));
                noContactsView.setVisibility(View.VISIBLE);
                // An empty list outside the first launch closes this screen and sends the user to
                // MainActivity to finish registration.
                if (!AppPrefs.isFirstLaunch()) {
                    Toast.makeText(this, "Please complete registration first...", Toast.LENGTH_SHORT).show();
                    finish();
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                }
            }

            // Redraws the list once more, 250 ms later, through the main-thread handler.
            handler.postDelayed(this::refreshAdapter, 250);
        } else {
            noContactsView.setText(MainActivity.getAppName() + " Contacts not ready to import..");
            noContactsView.setVisibility(View.VISIBLE);
        }
    }
}
