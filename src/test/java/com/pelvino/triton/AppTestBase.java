package com.pelvino.triton;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.EditText;

import com.pelvino.tritonsdk.EngineStandIn;
import com.pelvino.tritonsdk.MOCA_STATE;
import com.pelvino.tritonsdk.Moca;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
    ActivityController<MainActivity> mainController;
    /** The REST base that start(true) sets (port 0: the stand-in takes a free port). */
    String restUrl = "http://localhost:0/";
    /** Set by a test: start() holds the looper's clock until a stored login is resumed, whose answer then comes first as in a new process. */
    boolean resumeFirst;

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

    /** Waits up to two minutes of real time (a loaded machine answers slowly), running the looper meanwhile. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(2);
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            idle(50);
        }
        assertTrue("waited for " + what + " on " + MainActivity.currentScreen + " registered=" + (TritonMocaListener.getInstance() == null ? "-" : TritonMocaListener.getInstance().isRegistered()), condition.getAsBoolean());
    }

    /** From the launcher to MainActivity; unlocked says whether the test unlocks the SDK first. */
    MainActivity start(boolean unlocked) {
        // The SDK and the stand-in read Robolectric's clock (near 1970), the app the real one: one time for both
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        EngineStandIn.reset();
        if (unlocked) {
            EngineStandIn.unlockForTest();
            System.setProperty(EngineStandIn.REST_URL_SETTING, restUrl);
        }
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle(1000);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = mainController.get();
        for (long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(2); resumeFirst && Moca.instance().getMocaState() != MOCA_STATE.MOCA_STATE_ACTIVATED && System.nanoTime() < end; ) {
            LockSupport.parkNanos(5_000_000L);
            ShadowLooper.idleMainLooper();
        }
        idle(500);
        return main;
    }

    /**
     * The app started again after it closed, as a new process: the statics that start-up reads and
     * that a new process would start afresh (the SDK's state, MainActivity's session flags) are set
     * back first, as they live on in this JVM.
     */
    MainActivity restart() throws ReflectiveOperationException {
        Object[][] starts = {{Class.forName("com.pelvino.tritonsdk.MocaImpl"), "state", MOCA_STATE.MOCA_STATE_IDLING},
                {MainActivity.class, "iconTint", -1}, {MainActivity.class, "isConnected", false}};
        for (Object[] reset : starts) {
            Field field = ((Class<?>) reset[0]).getDeclaredField((String) reset[1]);
            field.setAccessible(true);
            field.set(null, reset[2]);
        }
        return start(true);
    }

    /** Types the account into the sign-in form and presses Sign in. */
    void typeSignIn(String user, String password) {
        waitFor("the sign-in form, connected", () -> RegistrationFragment.isActive() && main.findViewById(R.id.regfBtnRegister).isEnabled());
        ((EditText) main.findViewById(R.id.regfEtUsername)).setText(user);
        ((EditText) main.findViewById(R.id.regfEtPassword)).setText(password);
        main.findViewById(R.id.regfBtnRegister).performClick();
    }

    /** The app goes to the background with the phone locked (a call then wakes the screen over the lock). */
    void toBackground() {
        mainController.pause().stop();
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(true);
    }

    /** The action of that title on a notification the app has posted, once there is one. */
    static Notification.Action notificationAction(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Action[] found = new Notification.Action[1];
        waitFor("the action " + title, () -> {
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
                    if (title.contentEquals(a.title)) {
                        found[0] = a;
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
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
