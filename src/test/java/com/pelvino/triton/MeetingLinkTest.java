package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The link of a meeting invitation, tapped while the app runs in the background, brings the
 * app up on that meeting; the meeting shows the same link to share, and Join joins its call. The
 * link of a meeting that does not exist says so.
 */
public class MeetingLinkTest extends AppTestBase {

    @Test
    public void invitationLinkOpensTheMeetingToShareAndJoin() {
        signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String link = "https://meet.example/web/meeting.php?id=" + Base64.encodeToString("m-100".getBytes(), Base64.NO_WRAP);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        assertEquals(MainActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0).get(0).activityInfo.name);

        // The link of a meeting the server does not hold says so, as the guest join does.
        mainController.pause().stop();
        mainController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://meet.example/web/meeting.php?id="
                + Base64.encodeToString("m-999".getBytes(), Base64.NO_WRAP)))).restart().resume();
        waitFor("Meeting not found", () -> "Meeting not found".equals(ShadowToast.getTextOfLatestToast()));

        mainController.pause().stop();
        mainController.newIntent(view).restart().resume();
        waitFor("Bob's meeting on screen", () -> CreateMeetingFragment.getInstance() != null && CreateMeetingFragment.getInstance().isCurrentlyActive()
                && "Weekly sync".equals(((TextView) main.findViewById(R.id.cmfEtMeetingTitle)).getText().toString()));
        assertEquals(link, ((TextView) main.findViewById(R.id.cmfTvMeetingUrl)).getText().toString());

        shadowOf(main).clickMenuItem(R.id.action_attachment);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        main.findViewById(R.id.cmfTvCreate).performClick();
        waitFor("the meeting's call", () -> AppController.getInstance().findCall("m-100", "m-100") != null);
    }
}
