package com.pelvino.triton;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.TextView;

import com.pelvino.tritonsdk.EngineStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * E5, presenter side: in Alice's video conference with Bob, she picks a PDF through the Doc Share
 * item of the conference chat's attach menu, and the server relays the presented document to Bob.
 */
public class PresentDocShareTest extends CallTestBase {

    @Test
    public void presentedDocumentReachesThePeer() throws Exception {
        signInForCalls();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ChatHelper.CallInfo conference = startConference(true, BOB);
        pause();
        main.findViewById(R.id.cvfIvConfSession).performClick();
        menuEntry("Chat");
        waitFor("the conference's chat", () -> MainActivity.currentScreen == ChatHelper.ScreenType.ChatView && main.findViewById(R.id.cvfIvAttachment) != null);

        main.findViewById(R.id.cvfIvAttachment).performClick();
        waitFor("the attach menu", () -> ShadowDialog.getLatestDialog().findViewById(R.id.apwGvAttachment) != null);
        GridView attach = ShadowDialog.getLatestDialog().findViewById(R.id.apwGvAttachment);
        for (int i = 0; i < attach.getAdapter().getCount(); i++) {
            TextView label = attach.getAdapter().getView(i, null, attach).findViewById(R.id.aciTvAttachmentName);
            if ("Doc Share".equals(label.getText().toString())) {
                attach.performItemClick(null, i, i);
            }
        }
        File pdf = new File(main.getCacheDir(), "plan.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        waitFor("the document relayed to Bob", () -> EngineStandIn.sharesIn(conference.callId).stream()
                .anyMatch(share -> share.startsWith("<fileshare>") && share.contains("<filename>plan.pdf</filename>")));
    }
}
