package com.pelvino.triton;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.pelvino.tritonsdk.EngineStandIn;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app as a user starts it: SplashActivity hands over to MainActivity, which starts the SDK with
 * the engine stand-in behind it (unlocked by the test's own call) and the REST stand-in on this
 * machine. signIn() fills the sign-in form with an account of stubs/engine-accounts.txt.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String ALICE = "alice@acme.example";
    static final String BOB = "bob@acme.example";
    static final String CAROL = "carol@acme.example";
    static final String DAVE = "dave@acme.example";

    MainActivity main;
    /** The REST base that start(true) sets (port 0: the stand-in takes a free port). */
    String restUrl = "http://localhost:0/";

    @After
    public void stopRest() {
        System.clearProperty(EngineStandIn.REST_URL_SETTING);
    }

    /** Runs the main looper and lets the SDK's threads answer, for about ms milliseconds. */
    static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle(50);
        }
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    /** From the launcher to MainActivity; unlocked says whether the test unlocks the SDK first. */
    MainActivity start(boolean unlocked) {
        EngineStandIn.reset();
        if (unlocked) {
            EngineStandIn.unlockForTest();
            System.setProperty(EngineStandIn.REST_URL_SETTING, restUrl);
        }
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle(1000);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(500);
        return main;
    }

    /** Types the account into the sign-in form and presses Sign in. */
    void typeSignIn(String user, String password) {
        waitFor("the sign-in form, connected", () -> RegistrationFragment.isActive() && main.findViewById(R.id.regfBtnRegister).isEnabled());
        ((EditText) main.findViewById(R.id.regfEtUsername)).setText(user);
        ((EditText) main.findViewById(R.id.regfEtPassword)).setText(password);
        main.findViewById(R.id.regfBtnRegister).performClick();
    }

    /**
     * Starts the app unlocked and signs Alice in, up to the Chats tab: her "start with chats"
     * setting is on (the app opens the Contacts tab after sign-in otherwise).
     */
    MainActivity signIn() {
        start(true);
        SettingsManager.getInstance().getPrefs().general.startWithChatView = true;
        typeSignIn(ALICE, "alice-pass-1");
        waitFor("the Chats tab", ChatsFragment::isActive);
        return main;
    }
}
