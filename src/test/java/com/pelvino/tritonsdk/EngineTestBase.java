package com.pelvino.tritonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import android.Manifest;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The SDK as the app starts it, with the engine stand-in behind it: a listener that records what
 * it hears, and the steps to initialize, connect and sign in an account of stubs/engine-accounts.txt.
 */
abstract class EngineTestBase {

    static final String ALICE = "alice@acme.example";
    static final String BOB = "bob@acme.example";
    static final String CAROL = "carol@acme.example";
    static final String DAVE = "dave@acme.example";

    /**
     * Both lists are appended on every callback, so index i in heard matches index i in args. They
     * are synchronized lists because callbacks can come from threads other than the test's.
     */
    final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    final List<Object[]> args = Collections.synchronizedList(new ArrayList<Object[]>());

    final OnMocaListener listener = (OnMocaListener) Proxy.newProxyInstance(
            OnMocaListener.class.getClassLoader(), new Class<?>[]{OnMocaListener.class}, (proxy, method, methodArgs) -> {
                // Object methods are answered locally, so the proxy can be stored and compared
                // without those calls being recorded as events. equals here is identity.
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == methodArgs[0] : method.getName().equals("hashCode") ? 0 : "listener";
                }
                // A callback with no arguments gets an empty array, so await's predicates never
                // see null.
                args.add(methodArgs == null ? new Object[0] : methodArgs);
                heard.add(method.getName());
                return null;
            });

    @After
    public void stopRest() {
        // The property set by serveRest outlives the test, so clearing it here keeps later tests
        // on the default REST base.
        System.clearProperty(EngineStandIn.REST_URL_SETTING);
    }

    Moca moca() {
        Moca moca = Moca.create(RuntimeEnvironment.getApplication(), "Triton", "");
        moca.updateContext(RuntimeEnvironment.getApplication());
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        if (moca.getMocaState() != MOCA_STATE.MOCA_STATE_IDLING) {
            moca.deactivate();
        }
        EngineStandIn.reset();
        // Calls a test left open would keep the next one from placing its own.
        for (String channel : SessionRegistry.listChannelIds()) {
            SessionRegistry.removeChannel(channel);
        }
        return moca;
    }

    Moca connected() {
        Moca moca = moca();
        EngineStandIn.unlockForTest();
        // initialize returns before the connection is made, so the state is polled until it
        // reaches CONNECTED.
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.initialize(listener));
        waitFor(() -> moca.getMocaState() == MOCA_STATE.MOCA_STATE_CONNECTED);
        return moca;
    }

    /** Alice signed in, her contacts and groups stored. */
    Moca signedIn() {
        Moca moca = connected();
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.register(false, ALICE, "alice-pass-1", "Phone"));
        // Waits for both callbacks and for BOB and group "101" to be stored, so tests can use them
        // straight away.
        waitFor(() -> heard.contains("onUserLoggedIn") && heard.contains("onActiveDevices")
                && ContactDatabase.getInstance().getContact(BOB) != null && GroupStore.getInstance().findByGid("101") != null);
        return moca;
    }

    /** The REST base is served by the stand-in on a free port of this machine. */
    void serveRest() {
        System.setProperty(EngineStandIn.REST_URL_SETTING, "http://localhost:0/");
    }

    /** The arguments of the first event of that name that passes the test. */
    Object[] await(String event, Predicate<Object[]> test) {
        // A one-element array lets the lambda hand back the match, since a captured local must be
        // effectively final.
        Object[][] found = new Object[1][];
        waitFor("no " + event + " in " + heard, () -> {
            // Holding heard's lock stops appends during the scan. Because args is appended before
            // heard, every index below heard.size() already has its arguments.
            synchronized (heard) {
                for (int i = 0; i < heard.size(); i++) {
                    // Returns the earliest match, so repeated events of one name give the same
                    // result unless the predicate tells them apart.
                    if (heard.get(i).equals(event) && test.test(args.get(i))) {
                        found[0] = args.get(i);
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    Object[] await(String event, Object firstArg) {
        // Compares the first argument with equals, so an event with no arguments never matches.
        return await(event, a -> a.length > 0 && firstArg.equals(a[0]));
    }

    Object[] await(String event) {
        return await(event, a -> true);
    }

    static void waitFor(BooleanSupplier condition) {
        waitFor("", condition);
    }

    static void waitFor(String message, BooleanSupplier condition) {
        // The one-minute deadline uses nanoTime, which does not follow wall-clock changes.
        long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
            // Each round runs main-looper tasks due within 10 ms, so posted callbacks are
            // delivered on the test thread.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        // After a timeout the condition is checked once more, and the failure message names what
        // was awaited.
        assertTrue(message, condition.getAsBoolean());
    }

    /** Lets every event the engine has sent so far arrive. */
    static void settle() {
        // Runs ten rounds of a 10 ms sleep followed by a full main-looper idle, about 100 ms in
        // all, with no condition to end early.
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
