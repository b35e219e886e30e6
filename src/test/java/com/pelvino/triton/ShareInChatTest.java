package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.pelvino.triton.dialog.PopupMenu2;
import com.pelvino.tritonsdk.EngineStandIn;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * From the chat's menu Alice shares Carol's contact card with Bob (the server delivers it, the
 * chat shows Carol's name and number), then her location: the map (Play services, the host here)
 * shares the device's fix, and the chat sends it.
 */
public class ShareInChatTest extends ChatTestBase {

    @Test
    public void contactCardAndLocationAreShared() {
        signIn();
        openChat(BOB);
        // The first argument and the -1 are passed as the menu needs them; only the item's key
        // selects the share-contact action.
        ChatViewController.getInstance().onMenuAction(0, true, new PopupMenu2.MenuItem2("share contact", -1, "Share contact"));
        pickAndConfirm(CAROL);

        waitFor("the card at Bob's", () -> EngineStandIn.imsOf(ALICE, BOB).size() == 1);
        // A contact card's bubble shows the name and the number joined by a newline.
        waitFor("the chat with the card", () -> ChatViewController.isCurrentChat(BOB, "") && bubble("Carol\n" + CAROL) != null);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8584);
        here.setLongitude(2.2945);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        ChatViewController.getInstance().onMenuAction(0, true, new PopupMenu2.MenuItem2("share location", -1, "Share location"));
        waitFor("the map", () -> MainActivity.currentScreen == ChatHelper.ScreenType.GeoMapView);
        // Gives the map time to take the simulated fix before share is chosen.
        idle(500);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        // A count of 2 means the card plus the location.
        waitFor("the location at Bob's", () -> EngineStandIn.imsOf(ALICE, BOB).size() == 2);
        waitFor("the location in the chat", () -> last(BOB).location != null);
        // The tolerance of 1e-6 allows for floating-point rounding of the stored coordinate.
        assertEquals(48.8584, last(BOB).location.latitude, 1e-6);
    }

    /**
     * The chat must hold at least one message; otherwise get(size - 1) throws.
     */
    private static ChatHelper.ChatMessage last(String chat) {
        List<ChatHelper.ChatMessage> messages = AppController.getInstance().findChat(chat).messages;
        return messages.get(messages.size() - 1);
    }
}
