package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvino.triton.subtitlecollapingtoolbar.CollapsingToolbarLayout;
import com.pelvino.tritonsdk.EngineStandIn;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The Contacts tab lists the signed-in account's contacts as the engine stand-in holds them,
 * and a tap on one opens its profile, headed by his name, which shows the picture he then sets; so do his Contacts row, his
 * Chats row and his profile opened again, whose photo tapped opens the full image with it. Carol's picture reaches her Chats row
 * while the list stays on screen. Also the helpers the other contacts tests use.
 */
public class ContactsTest extends ChatTestBase {

    static ExpandableListView openContactsTab(MainActivity main) {
        main.findViewById(R.id.cmTabTvContacts).performClick();
        waitFor("the Contacts tab", ContactsFragment::isActive);
        ExpandableListView list = main.findViewById(R.id.cntfLvContacts);
        waitFor("the contacts", () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() >= 3);
        return list;
    }

    static List<String> names(ExpandableListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            names.add(((ChatHelper.Contact) list.getExpandableListAdapter().getGroup(i)).displayName);
        }
        return names;
    }

    /** The last activity the app started of that class (permission requests come before it). */
    static Intent started(Class<?> activity) {
        Intent found = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
                found = next;
            }
        }
        assertNotNull(activity.getSimpleName() + " started", found);
        return found;
    }

    /** Whether the view shows Bob's picture: the 13x7 bitmap of his jpeg, not a 48x48 bundled icon. */
    private static boolean showsBobsPicture(ImageView view) {
        Drawable drawable = view == null ? null : view.getDrawable();
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        return bitmap != null && bitmap.getWidth() == 13 && bitmap.getHeight() == 7 && view.getVisibility() == View.VISIBLE;
    }

    @Test
    public void contactsAreListedAndOneOpensItsProfile() throws InterruptedException {
        signIn();
        EngineStandIn.fromPeer(BOB, 1035, "im-g1", "", ALICE, "hi", "", "");
        EngineStandIn.fromPeer(CAROL, 1035, "im-g1c", "", ALICE, "hi", "", "");
        waitFor("Bob's and Carol's chats", () -> chatRow("Bob") != null && chatRow("Carol") != null);
        ExpandableListView list = openContactsTab(main);

        List<String> names = names(list);
        int bob = names.indexOf("Bob");
        assertTrue(names.contains("Carol") && bob >= 0);

        list.performItemClick(list.getExpandableListAdapter().getGroupView(bob, false, null, list), bob, bob);
        BuddyProfileActivity activity = Robolectric.buildActivity(BuddyProfileActivity.class, started(BuddyProfileActivity.class)).setup().get();
        idle(500);
        assertEquals(BOB, ((TextView) activity.findViewById(R.id.bpfTvUsername)).getText().toString());
        assertEquals("Bob", String.valueOf(activity.<CollapsingToolbarLayout>findViewById(R.id.bpfCollapseToolbarLayout).getTitle()));

        // Bob sets a picture: his open profile shows it.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(13, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        EngineStandIn.upload("bob.jpg", jpeg.toByteArray());
        EngineStandIn.fromPeer(BOB, 1026, Base64.getEncoder().encodeToString("bob.jpg".getBytes())); // MOCA_SET_CUSTOM_PICTURE
        waitFor("Bob's picture on his profile", () -> showsBobsPicture(activity.findViewById(R.id.bpfIvPhoto)));

        // His Contacts row and his Chats row show it.
        activity.onBackPressed();
        waitFor("Bob's picture in his Contacts row", () -> showsBobsPicture(list.getExpandableListAdapter().getGroupView(bob, false, null, list).findViewById(R.id.cntirIvPhoto)));
        Thread.sleep(2000); // the tab ignores a second tap within two seconds (of real time) of the last
        main.findViewById(R.id.cmTabTvChats).performClick();
        waitFor("Bob's picture in his Chats row", () -> chatRow("Bob") != null && showsBobsPicture(chatRow("Bob").findViewById(R.id.chliIvPhoto)));
        // While the Chats list stays on screen, Carol sets the same picture: her row shows it.
        EngineStandIn.fromPeer(CAROL, 1026, Base64.getEncoder().encodeToString("bob.jpg".getBytes()));
        waitFor("Carol's picture in her Chats row", () -> chatRow("Carol") != null && showsBobsPicture(chatRow("Carol").findViewById(R.id.chliIvPhoto)));

        // His profile opened again shows it, and a tap on it opens the full image with it.
        Thread.sleep(2000);
        ExpandableListView again = openContactsTab(main);
        again.performItemClick(again.getExpandableListAdapter().getGroupView(bob, false, null, again), bob, bob);
        BuddyProfileActivity profile = Robolectric.buildActivity(BuddyProfileActivity.class, started(BuddyProfileActivity.class)).setup().get();
        waitFor("Bob's picture on his profile opened again", () -> showsBobsPicture(profile.findViewById(R.id.bpfIvPhoto)));
        profile.findViewById(R.id.bpfIvPhoto).performClick();
        waitFor("Bob's picture in the full image", () -> ProfileFullImageFragment.isActive() && showsBobsPicture(main.findViewById(R.id.pfifIvPhoto)));
    }
}
