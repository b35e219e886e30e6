package com.pelvino.triton;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.pelvino.tritonsdk.EngineStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * In Alice's conference with Bob, Sessions → Doc share opens the conference's chat and starts the
 * document picker. She presents plan.pdf and hangs up: the presentation's end reaches Bob before
 * the conference's (the server relays nothing of a conference that ended).
 */
public class CallDocShareTest extends CallTestBase {

    @Test
    public void docShareFromTheCallOpensTheChatsPicker() throws Exception {
        signInForCalls();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ChatHelper.CallInfo conference = startConference(BOB);
        pause();
        moreOption("Sessions");
        menuEntry("Doc share");
        waitFor("the conference's chat", () -> MainActivity.currentScreen == ChatHelper.ScreenType.ChatView);
        // The app asked for its permissions at start; the picker is started after that.
        ShadowActivity.IntentForResult[] picker = new ShadowActivity.IntentForResult[1];
        waitFor("the document picker", () -> {
            ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
            Intent chosen = next == null ? null : next.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            picker[0] = chosen != null && Intent.ACTION_OPEN_DOCUMENT.equals(chosen.getAction()) ? next : picker[0];
            return picker[0] != null;
        });

        File pdf = new File(main.getCacheDir(), "plan.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        shadowOf(main).receiveResult(picker[0].intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        waitFor("the document presented", () -> !EngineStandIn.sharesIn(conference.callId).isEmpty());
        main.onBackPressed();
        waitFor("the call screen", () -> MainActivity.currentScreen == ChatHelper.ScreenType.CallView && main.findViewById(R.id.cveoGridView) != null);
        pause();
        option("hang");
        waitFor("the conference ended", () -> !CallViewFragment.isCallActive(""));
        waitFor("the presentation's end relayed to Bob", () -> EngineStandIn.sharesIn(conference.callId).stream()
                .anyMatch(share -> share.startsWith("<filesharestop>")));
    }
}
