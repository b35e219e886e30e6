/*
 * Drives a home-screen contact widget from placement to chat under Robolectric. The app is signed
 * in and sent to the background, then a widget is created and its configure activity picks BOB,
 * after which the widget shows his name. A click on the widget sends a broadcast, which the test
 * hands to a new ContactAppWidget; that starts a card activity, and the card's Chat action starts
 * an intent that the main activity must open as the chat with BOB. Each step consumes the intent
 * the previous one started, so the steps cannot be reordered.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import com.pelvino.triton.widget.ContactAppWidget;
import com.pelvino.triton.widget.WidgetContactList;
import com.pelvino.triton.widget.WidgetDialogActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * A contact widget on the home screen: placing it picks Bob, the widget shows him, and tapping it
 * then Chat in its card opens the chat with him in the app.
 */
public class WidgetTest extends AppTestBase {

    @Test
    public void widgetPicksAContactAndOpensTheChat() throws Exception {
        signIn();
        toBackground();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // createWidget inflates R.layout.widget_shortcut for ContactAppWidget and returns the id
        // that the configure intent must carry to name the widget being filled.
        int widgetId = widgets.createWidget(ContactAppWidget.class, R.layout.widget_shortcut);

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity picker = Robolectric.buildActivity(WidgetContactList.class, configure).setup().get();
        // Gives the picker 500 ms of main-looper time to load its contacts before the list is
        // read.
        idle(500);
        ListView list = picker.findViewById(R.id.wcaLvContacts);
        // Searches the adapter for BOB rather than assuming a row position; getChildAt(i) needs
        // the matching row to be one of the laid-out children.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (BOB.equals(((ChatHelper.Contact) list.getAdapter().getItem(i)).mobileNo)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // A completed pick ends the configure activity with RESULT_OK, the result a widget host
        // expects from a successful configuration.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        View widget = widgets.getViewFor(widgetId);
        assertEquals("Bob", ((TextView) widget.findViewById(R.id.swTvContactProfileName)).getText().toString());

        // Drops activities started earlier, so that the next getNextStartedActivity returns the
        // one caused by this click.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        widget.findViewById(R.id.swRlRoot).performClick();
        // The system hands the click's broadcast to the widget's receiver (Robolectric registers
        // no manifest receivers here, so the test delivers it).
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last recorded broadcast is the one the click just sent.
        new ContactAppWidget().onReceive(RuntimeEnvironment.getApplication(), sent.get(sent.size() - 1));
        // The receiver answers the click by starting WidgetDialogActivity, the contact card.
        Intent card = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WidgetDialogActivity.class.getName(), card.getComponent().getClassName());
        Robolectric.buildActivity(WidgetDialogActivity.class, card).setup();
        // The card appears as an AlertDialog, and cpdIvChat is its Chat action.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cpdIvChat).performClick();

        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Delivers the card's intent to the running MainActivity through newIntent, restart and
        // resume, as when the app returns from the background.
        mainController.newIntent(open).restart().resume();
        // A null group means the check passes only for the one-to-one chat with BOB.
        waitFor("the chat with Bob", () -> ChatViewController.isChatActive() && ChatViewController.isCurrentChat(BOB, null));
    }
}
