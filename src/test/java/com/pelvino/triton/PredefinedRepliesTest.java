/*
 * Exercises a chat's predefined replies: the panel's WebView must load the bundled page, a call
 * through the JavaScript bridge named Android must put the chosen reply in the chat input, and the
 * add screen must put a new non-empty reply at the front of the list while refusing an empty one.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;

import com.pelvino.triton.drawing.AudioPlayer;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * A chat's quick replies panel loads the page the app ships, which calls back the interface
 * the app gives it; a tapped reply goes into the chat's input. A predefined reply is added; an
 * empty one is refused.
 */
public class PredefinedRepliesTest extends AppTestBase {

    @Test
    public void replyIsPickedAddedAndAnEmptyOneRefused() throws Exception {
        MainActivity activity = signIn();
        activity.openChat("bob@acme.example");
        idle(100);
        activity.findViewById(R.id.cvfIvPredefined).performClick();
        idle(100);
        WebView page = activity.findViewById(R.id.cvfWvPredefined);
        assertEquals("file:///android_asset/predefinedtext/index.html", shadowOf(page).getLastLoadedUrl());
        String html;
        try (InputStream in = activity.getAssets().open("predefinedtext/index.html")) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The page defines what the app calls on it and calls back what the app gives it.
        assertTrue(html.contains("function setColor(") && html.contains("function createNewLabelElement(")
                && html.contains("Android.receiveValueFromJs('showLabelValue#' + id)"));
        Object bridge = shadowOf(page).getJavascriptInterface("Android");
        // getMethod finds the public bridge method by name; setAccessible lets invoke succeed even
        // if the bridge's class itself is not public.
        Method tap = bridge.getClass().getMethod("receiveValueFromJs", String.class);
        tap.setAccessible(true);
        // This is the same string the page sends for label 1; the assertion below expects it to
        // pick index 1 of copyPredefinedTexts.
        tap.invoke(bridge, "showLabelValue#1");
        idle(100);
        assertEquals(AudioPlayer.copyPredefinedTexts().get(1).value, ((EditText) activity.findViewById(R.id.cvfEtChatText)).getText().toString());

        activity.findViewById(R.id.cvfIvAddPredefined).performClick();
        idle(100);
        assertEquals(ChatHelper.ScreenType.PredefinedText, MainActivity.currentScreen);
        // The count is taken after the screen opens, so the checks below count only what this test
        // adds.
        int before = AudioPlayer.copyPredefinedTexts().size();

        shadowOf(activity).clickMenuItem(R.id.action_add_predefine_text);
        ((EditText) activity.findViewById(R.id.pfEtPredefined)).setText("On my way");
        activity.findViewById(R.id.pfIvPredefinedDone).performClick();
        idle(100);

        List<ChatHelper.InfoRow> rows = AudioPlayer.copyPredefinedTexts();
        assertEquals(before + 1, rows.size());
        // The new reply is expected at index 0, ahead of the existing ones.
        assertEquals("On my way", rows.get(0).text);

        shadowOf(activity).clickMenuItem(R.id.action_add_predefine_text);
        // Nothing is typed before Done this time; the count staying at before + 1 shows the empty
        // reply was not stored.
        activity.findViewById(R.id.pfIvPredefinedDone).performClick();
        idle(100);

        assertEquals("Please enter text", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, AudioPlayer.copyPredefinedTexts().size());
    }
}
