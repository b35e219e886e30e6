package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvino.triton.mystatus.MyStatusHelper;
import com.pelvino.triton.mystatus.MyStatusListFragment;
import com.pelvino.tritonsdk.EngineStandIn;
import com.pelvino.tritonsdk.MocaSettings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * With no status of mine, the status screen shows my initials; its camera button offers the gallery; the picked photo opens in the
 * status preview, whose Send uploads it with its caption as my status.
 */
public class StatusPhotoTest extends MediaTestBase {

    @Test
    public void pickedPhotoIsPostedAsMyStatus() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        signIn();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_status));
        waitFor("the status list", MyStatusListFragment::isActive);
        // With no status of mine yet, my row shows my initials at 20 sp
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, main.getResources().getDisplayMetrics()),
                ((TextView) main.findViewById(R.id.mlfTvMyStatus)).getTextSize(), 0.01f);
        main.findViewById(R.id.mlfIvCamera).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        click(menu.getWindow().getDecorView(), "Gallery");
        pickFromPicker(photo("sunset.png"));
        ((EditText) main.findViewById(R.id.ipvpfEtCaptionMsg)).setText("sunset");
        main.findViewById(R.id.ipvpfIvSend).performClick();

        waitFor("the photo on the server", () -> EngineStandIn.statusesOf(ALICE).contains("sunset"));
        waitFor("the status list again", MyStatusListFragment::isActive);
        ChatHelper.MyStatusItem mine = MyStatusHelper.findGroup(ALICE).items.get(0);
        assertEquals(MocaSettings.MOCA_MYSTATUS_TYPE.Image, mine.statusType);
        assertEquals("sunset", mine.title);
    }

    /** Clicks the row of a popup menu that shows the label. */
    private static boolean click(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            View row = view;
            while (!row.hasOnClickListeners()) {
                row = (View) row.getParent();
            }
            row.performClick();
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }
}
