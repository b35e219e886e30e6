package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (the README's start command runs this): SplashActivity, the launcher, hands over to
 * MainActivity, which starts the SDK behind its licence check. The engine stand-in is not unlocked,
 * so the screen reached is the sign-in form telling that the SDK unlock failed. Prints the
 * activity, fragments and texts on screen and writes target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

    @Test
    public void startShowsTheLicenceCheck() throws Exception {
        start(false);
        idle(1000);

        StringBuilder out = new StringBuilder("Activity: " + main.getClass().getSimpleName() + "\n");
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            out.append("Fragment: ").append(f.getClass().getSimpleName()).append('\n');
        }
        View root = main.getWindow().getDecorView();
        collectTexts(root, out);
        System.out.println(out);

        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());

        assertTrue(RegistrationFragment.isActive());
        assertEquals("SDK unlock failed", ((TextView) main.findViewById(R.id.regfTvStatus)).getText().toString());
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("Text: ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
