package com.pelvino.triton;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * In Alice's conference with Bob, Sessions → Doc share opens the conference's chat and starts the
 * document picker.
 */
public class CallDocShareTest extends CallTestBase {

    @Test
    public void docShareFromTheCallOpensTheChatsPicker() {
        signInForCalls();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        startConference(BOB);
        pause();
        moreOption("Sessions");
        menuEntry("Doc share");
        waitFor("the conference's chat", () -> MainActivity.currentScreen == ChatHelper.ScreenType.ChatView);
        // The app asked for its permissions at start; the picker is started after that.
        boolean[] picker = new boolean[1];
        waitFor("the document picker", () -> {
            ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
            Intent chosen = next == null ? null : next.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            picker[0] |= chosen != null && Intent.ACTION_OPEN_DOCUMENT.equals(chosen.getAction());
            return picker[0];
        });
    }
}
