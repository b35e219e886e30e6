/*
 * Drives Carol's Contacts screen through its Personal and Device tabs against a stub address book
 * registered before the app starts. The personal contact form is opened from the options menu and
 * left once through the discard question. It is then reopened to check that a missing name is
 * refused and that a named contact is added, opens its profile and reaches the personal contacts.
 * Finally the Device tab lists Frank from the stub, and tapping him opens the dialer with his
 * number.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Carol's account has PSTN, so her Contacts tab shows the Domain / Personal / Device bar.
 * A personal contact added from the Contacts screen reaches the server (the engine stand-in), its
 * profile opens and it comes back in the personal contacts; a contact without a name is refused.
 * Back on the form, once a number is added, asks whether to discard it and returns to Contacts.
 * The device list shows a phone contact's number, and a tap on it opens the dialer with it.
 */
public class PersonalContactTest extends AppTestBase {

    /** The phone's address book: Frank, with one number. */
    public static class AddressBook extends ContentProvider {
        /**
         * Returning true tells the framework the provider started, so queries reach it.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Any URI other than the contacts list, such as a phone-number lookup, gets the phone
            // columns instead, so one provider answers both queries.
            boolean contacts = uri.equals(ContactsContract.Contacts.CONTENT_URI);
            MatrixCursor cursor = new MatrixCursor(contacts ? new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER} : new String[]{Phone.NUMBER, Phone.TYPE});
            // Exactly one row either way: contact id 7 named Frank with a phone flag of 1, or his
            // single mobile number; the selection and its arguments are not checked.
            cursor.addRow(contacts ? new Object[]{7, "Frank", 1} : new Object[]{"+15550177", Phone.TYPE_MOBILE});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are accepted and dropped, so the address book always reads back the same single
         * contact.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void personalAndDeviceContactsAreReachedFromTheBar() throws InterruptedException {
        // The contacts permissions are granted before start so the app can read the stub instead
        // of asking for access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Registering under ContactsContract.AUTHORITY routes the app's contacts queries to
        // AddressBook instead of the real provider.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        start(true);
        typeSignIn(CAROL, "carol-pass-3");
        ContactsTest.openContactsTab(main);
        waitFor("the Domain / Personal / Device bar", () -> main.findViewById(R.id.cntfLlTabs).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.cntfTvTabPersonal).performClick();
        shadowOf(main).clickMenuItem(R.id.action_wb_sessions);
        waitFor("the personal contact form", AddPersonalContactFragment::isActive);
        ((EditText) main.findViewById(R.id.apcfEtDisplayName)).setText("Erin");
        ((EditText) main.findViewById(R.id.apcfEtPhone)).setText("+15550111");
        main.findViewById(R.id.apcfBtnAdd).performClick();
        // Back with a number already added raises the discard question; its positive button
        // accepts discarding the form.
        main.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("back on Contacts after the discard question", ContactsFragment::isActive);
        main.findViewById(R.id.cntfTvTabPersonal).performClick();
        shadowOf(main).clickMenuItem(R.id.action_wb_sessions);
        waitFor("the personal contact form again", AddPersonalContactFragment::isActive);

        ((EditText) main.findViewById(R.id.apcfEtPhone)).setText("+15550111");
        shadowOf(main).clickMenuItem(R.id.action_schedule_meeting_create);
        assertEquals("Enter valid name", ShadowToast.getTextOfLatestToast());

        ((EditText) main.findViewById(R.id.apcfEtDisplayName)).setText("Erin");
        shadowOf(main).clickMenuItem(R.id.action_schedule_meeting_create);
        // The profile activity is built by hand from the intent the app started, because
        // Robolectric records started activities without launching them.
        BuddyProfileActivity profile = Robolectric.buildActivity(BuddyProfileActivity.class, ContactsTest.started(BuddyProfileActivity.class)).setup().get();
        idle(500);
        assertEquals("Erin", ((TextView) profile.findViewById(R.id.bpfTvUsername)).getText().toString());
        waitFor("Erin among the personal contacts", () -> {
            for (ChatHelper.Contact contact : AppController.getInstance().getPersonalContacts()) {
                if ("Erin".equals(contact.displayName)) {
                    return true;
                }
            }
            return false;
        });

        profile.finish();
        Thread.sleep(2000); // the tab ignores a second tap within two seconds (of real time) of the last
        main.findViewById(R.id.cmTabTvContacts).performClick();
        waitFor("the Contacts tab", ContactsFragment::isActive);
        main.findViewById(R.id.cntfTvTabDevice).performClick();
        ExpandableListView list = main.findViewById(R.id.cntfLvContacts);
        // The adapter is polled until the device list holds just Frank's row and its message view
        // shows his number, which comes from the stub's phone-column query.
        waitFor("Frank's number", () -> list.getExpandableListAdapter().getGroupCount() == 1 && "+15550177".equals(
                ((TextView) list.getExpandableListAdapter().getGroupView(0, false, null, list).findViewById(R.id.cntirTvCustomMsg)).getText().toString()));
        // Position 0 and id 0 select Frank's row; the freshly built view passed here serves only
        // as the click target.
        list.performItemClick(list.getExpandableListAdapter().getGroupView(0, false, null, list), 0, 0);
        waitFor("the dialer", () -> main.findViewById(R.id.dfEtTextPad) != null);
        assertEquals("+15550177", ((EditText) main.findViewById(R.id.dfEtTextPad)).getText().toString());
    }
}
