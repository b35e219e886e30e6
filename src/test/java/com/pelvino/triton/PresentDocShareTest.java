package com.pelvino.triton;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.tritonsdk.EngineStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * In Alice's video conference with Bob, she picks a PDF through the Doc Share
 * item of the conference chat's attach menu, and the server relays the presented document to Bob;
 * so does a second one. Her message shows as sent, and a tap opens her viewer on its slide. Bob
 * asks for control, she grants it, and her End ends the share for the others: the server relays
 * both. She hangs up, and the second document's end is relayed too; her picked files stay, her
 * downloaded slide is gone.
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

        for (String name : new String[] {"plan.pdf", "q2-targets.xlsx"}) {
            main.findViewById(R.id.cvfIvAttachment).performClick();
            waitFor("the attach menu", () -> ShadowDialog.getLatestDialog().findViewById(R.id.apwGvAttachment) != null);
            GridView attach = ShadowDialog.getLatestDialog().findViewById(R.id.apwGvAttachment);
            // The labels are scanned instead of using a fixed position, so Doc Share is found
            // wherever it sits in the menu.
            for (int i = 0; i < attach.getAdapter().getCount(); i++) {
                TextView label = attach.getAdapter().getView(i, null, attach).findViewById(R.id.aciTvAttachmentName);
                if ("Doc Share".equals(label.getText().toString())) {
                    attach.performItemClick(null, i, i);
                }
            }
            // The file is written after the picker is requested but before its result is
            // delivered, so it exists when the app reads the returned Uri; its contents are a
            // minimal PDF header and end marker whatever the name.
            File doc = new File(main.getCacheDir(), name);
            Files.write(doc.toPath(), "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
            ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
            shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
            // Each pass waits for a fileshare message naming its file, so the second pick starts
            // only after the first share is relayed.
            waitFor("the document relayed to Bob", () -> EngineStandIn.sharesIn(conference.callId).stream()
                    .anyMatch(share -> share.startsWith("<fileshare>") && share.contains("<filename>" + name + "</filename>")));
        }

        // Takes the first relayed share (plan.pdf) and keeps only its fileid text; for example, a
        // share containing "<fileid>42</fileid>" yields "42".
        String id = EngineStandIn.sharesIn(conference.callId).get(0).replaceAll(".*<fileid>(.*?)</fileid>.*", "$1");
        ChatHelper.ChatMessage own = AppController.getInstance().findMessage(ALICE, conference.callId, id);
        waitFor("her presentation sent", () -> own.status == ChatHelper.MessageStatus.Sent);
        MessageAdapter messages = (MessageAdapter) ((RecyclerView) main.findViewById(R.id.cvfLvChat)).getAdapter();
        // The message is matched by identity, so the click goes to its own adapter position.
        for (int i = 0; i < messages.getItemCount(); i++) {
            if (messages.getMessage(i) == own) {
                ChatViewController.getInstance().onMessageClicked(i);
            }
        }
        // The minimal document has one slide, so the preview holds one item and the subtitle reads
        // "1 of 1".
        waitFor("her viewer on its slide", () -> DocShareFragment.isActiveFor(id)
                && ((RecyclerView) main.findViewById(R.id.dsfRvSlidesPreview)).getAdapter().getItemCount() == 1
                && "1 of 1".equals(((TextView) main.findViewById(R.id.abmTvSubTitle)).getText().toString()));
        // The slide path is captured now, while the viewer holds it, so its deletion can be
        // checked after the hang-up.
        File slide = new File(own.attachment.path);

        // Bob's request arrives as a generic conference message carrying the document's name and
        // id and a grantcontrol element.
        EngineStandIn.fromPeer(BOB, 2373, conference.callId, "k", "<mcugeneric><presentationcontrol><filename>plan.pdf</filename><fileid>" + id
                + "</fileid><userid>" + BOB + "</userid><grantcontrol/></presentationcontrol></mcugeneric>");
        TextView requests = main.findViewById(R.id.dsfTvRequestCount);
        waitFor("Bob's request for control", () -> requests.getVisibility() == View.VISIBLE && "1".equals(requests.getText().toString()));
        requests.performClick();
        RecyclerView asking = ShadowDialog.getLatestDialog().findViewById(R.id.rcdRvRequestList);
        waitFor("Bob in the request dialog", () -> asking.getChildCount() == 1);
        asking.getChildAt(0).findViewById(R.id.rpliBtnAcceptRequest).performClick();
        waitFor("the grant relayed", () -> EngineStandIn.sharesIn(conference.callId).stream().anyMatch(share -> share.contains("<acceptcontrol>true")));

        // The fragment's options handler is called directly with the action_call_hold item, which
        // the test expects to end the share.
        DocShareFragment.getActiveFragment().onOptionsItemSelected(new RoboMenuItem(R.id.action_call_hold));
        waitFor("the end relayed", () -> EngineStandIn.sharesIn(conference.callId).stream().anyMatch(share -> share.startsWith("<filesharestop>")));

        // The first Back leaves the viewer and the second leaves the chat, returning to the call
        // screen where the hang-up button is.
        main.onBackPressed();
        waitFor("her chat", () -> MainActivity.currentScreen == ChatHelper.ScreenType.ChatView);
        main.onBackPressed();
        waitFor("the call screen", () -> MainActivity.currentScreen == ChatHelper.ScreenType.CallView && main.findViewById(R.id.callvfIvHangup) != null);
        pause();
        main.findViewById(R.id.callvfIvHangup).performClick();
        waitFor("the second document's end relayed as she hangs up", () -> EngineStandIn.sharesIn(conference.callId).stream()
                .anyMatch(share -> share.startsWith("<filesharestop>") && share.contains("<filename>q2-targets.xlsx</filename>")));
        // The slide-name check ties the deleted file to this share: the file id followed by
        // "slide1.png".
        assertTrue("her picked files stay, her downloaded slide goes", new File(main.getCacheDir(), "plan.pdf").exists()
                && new File(main.getCacheDir(), "q2-targets.xlsx").exists() && !slide.exists() && slide.getName().equals(id + "slide1.png"));
    }
}
