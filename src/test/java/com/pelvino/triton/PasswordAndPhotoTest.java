package com.pelvino.triton;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.pelvino.tritonsdk.EngineStandIn;
import com.pelvino.tritonsdk.Moca;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Alice removes her photo from her profile (its photo menu offers Remove once the profile
 * shows her photo), then changes her password; the server (the engine stand-in) then takes the
 * new password and no longer the old one, and she is told whether it changed.
 */
public class PasswordAndPhotoTest extends AppTestBase {

    @Test
    public void photoIsRemovedAndPasswordChanged() throws Exception {
        signIn();
        // Her photo, as the crop step hands it on.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        CallHelper.setPicture(null, null, photo.getPath());
        waitFor("her photo stored", () -> new File(Moca.instance().getProfilePicture(false)).exists());
        File stored = new File(Moca.instance().getProfilePicture(false));

        ProfileActivity profile = PresenceTest.openProfile(main);
        idle(500);
        // A tap on her photo shows it full; Back returns to her profile.
        profile.findViewById(R.id.apfIvPhoto).performClick();
        waitFor("her full photo", () -> MainActivity.currentScreen == ChatHelper.ScreenType.ProfileFullImage);
        main.onBackPressed();
        profile = Robolectric.buildActivity(ProfileActivity.class, ContactsTest.started(ProfileActivity.class)).setup().get();
        idle(500);
        profile.findViewById(R.id.apfIvEditPhoto).performClick();
        GroupMembersTest.clickMenuRow("Remove");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("her photo gone", () -> !stored.exists());
        profile.findViewById(R.id.apfIvEditPhoto).performClick();
        waitFor("the photo menu without Remove", () -> GroupMembersTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Camera") != null
                && GroupMembersTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Remove") == null);
        ShadowDialog.getLatestDialog().dismiss();

        changePassword(profile, "alice-pass-1", "alice-pass-9");
        waitFor("the new password on the server", () -> EngineStandIn.takesPassword(ALICE, "alice-pass-9"));
        assertFalse(EngineStandIn.takesPassword(ALICE, "alice-pass-1"));
        waitFor("told it changed", () -> "Password changed".equals(ShadowToast.getTextOfLatestToast()));
        // The old password no longer changes it, and she is told so.
        changePassword(profile, "alice-pass-1", "alice-pass-5");
        waitFor("told it did not change", () -> "Unable to change password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(EngineStandIn.takesPassword(ALICE, "alice-pass-9"));
    }

    private void changePassword(ProfileActivity profile, String old, String next) {
        profile.findViewById(R.id.profilefLlChangePassword).performClick();
        waitFor("the password form", () -> InputFragment.getInstance() != null && InputFragment.getInstance().isCurrentlyActive());
        ((EditText) main.findViewById(R.id.inputfEtOldPassword)).setText(old);
        ((EditText) main.findViewById(R.id.inputfEtNewPassword)).setText(next);
        ((EditText) main.findViewById(R.id.inputfEtConfirmPassword)).setText(next);
        main.findViewById(R.id.inputfBtnOK).performClick();
    }
}
