package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.pelvino.triton.drawing.AudioPlayer;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** I4: from a chat's quick replies, a predefined reply is added; an empty one is refused. */
public class PredefinedRepliesTest extends AppTestBase {

    @Test
    public void replyIsAddedAndAnEmptyOneRefused() {
        MainActivity activity = signIn();
        activity.openChat("bob@acme.example");
        idle(100);
        activity.findViewById(R.id.cvfIvPredefined).performClick();
        idle(100);
        activity.findViewById(R.id.cvfIvAddPredefined).performClick();
        idle(100);
        assertEquals(ChatHelper.ScreenType.PredefinedText, MainActivity.currentScreen);
        int before = AudioPlayer.copyPredefinedTexts().size();

        shadowOf(activity).clickMenuItem(R.id.action_add_predefine_text);
        ((EditText) activity.findViewById(R.id.pfEtPredefined)).setText("On my way");
        activity.findViewById(R.id.pfIvPredefinedDone).performClick();
        idle(100);

        List<ChatHelper.InfoRow> rows = AudioPlayer.copyPredefinedTexts();
        assertEquals(before + 1, rows.size());
        assertEquals("On my way", rows.get(0).text);

        shadowOf(activity).clickMenuItem(R.id.action_add_predefine_text);
        activity.findViewById(R.id.pfIvPredefinedDone).performClick();
        idle(100);

        assertEquals("Please enter text", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, AudioPlayer.copyPredefinedTexts().size());
    }
}
