package com.pelvino.tritonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The SDK as the app starts it: create, initialize behind the licence check, the engine connects,
 * register signs in an account of the engine stand-in, an IM goes out and its delivery comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class MocaStartTest {

    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private final List<Object[]> args = Collections.synchronizedList(new ArrayList<Object[]>());

    private final OnMocaListener listener = (OnMocaListener) Proxy.newProxyInstance(
            OnMocaListener.class.getClassLoader(), new Class<?>[]{OnMocaListener.class}, (proxy, method, a) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == a[0] : method.getName().equals("hashCode") ? 0 : "listener";
                }
                heard.add(method.getName());
                args.add(a);
                return null;
            });

    private Moca moca() {
        Moca moca = Moca.create(RuntimeEnvironment.getApplication(), "Triton", "");
        if (moca.getMocaState() != MOCA_STATE.MOCA_STATE_IDLING) {
            moca.deactivate();
        }
        EngineStandIn.reset();
        return moca;
    }

    private Moca connected() throws InterruptedException {
        Moca moca = moca();
        EngineStandIn.unlockForTest();
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.initialize(listener));
        waitFor(() -> moca.getMocaState() == MOCA_STATE.MOCA_STATE_CONNECTED);
        assertTrue(heard.contains("onInitialized"));
        assertTrue(heard.contains("onSDKConnected"));
        return moca;
    }

    @Test
    public void initializeWithoutTheUnlockIsRefused() {
        Moca moca = moca();

        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_NOT_UNLOCKED, moca.initialize(listener));
        assertEquals(MOCA_STATE.MOCA_STATE_IDLING, moca.getMocaState());
    }

    @Test
    public void listedAccountLogsInAndAWrongPasswordFails() throws InterruptedException {
        Moca moca = connected();

        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.register(false, "alice@acme.example", "wrong-pass", "Phone"));
        waitFor(() -> heard.contains("onLoginFailure"));
        assertEquals(MOCA_STATE.MOCA_STATE_CONNECTED, moca.getMocaState());

        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.register(false, "alice@acme.example", "alice-pass-1", "Phone"));
        waitFor(() -> heard.contains("onUserLoggedIn"));
        assertEquals(MOCA_STATE.MOCA_STATE_ACTIVATED, moca.getMocaState());
        MOCA_LOGIN_USER user = (MOCA_LOGIN_USER) args.get(heard.indexOf("onUserLoggedIn"))[0];
        assertEquals("alice@acme.example", user.mobileNo);
    }

    @Test
    public void sentImIsStoredAndItsDeliveryComesBack() throws InterruptedException {
        Moca moca = connected();
        moca.register(false, "alice@acme.example", "alice-pass-1", "Phone");
        waitFor(() -> heard.contains("onUserLoggedIn") && ContactDatabase.getInstance().getContact("bob@acme.example") != null);

        StringBuffer imId = new StringBuffer();
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.sendIM("see you at 10", "bob@acme.example", "", imId));

        DB_Common.ImRecord stored = MessageStore.getInstance().getMessageByImId(imId.toString());
        assertEquals("bob@acme.example", stored.mobileno);
        assertEquals(MOCA_DIRECTION_STATUS.Sending, stored.status);
        waitFor(() -> heard.contains("onSentIM"));
        Object[] sent = args.get(heard.indexOf("onSentIM"));
        assertEquals("delivered", sent[0]);
        assertEquals(imId.toString(), sent[2]);
        assertEquals(MOCA_DIRECTION_STATUS.Delivered, MessageStore.getInstance().getMessageByImId(imId.toString()).status);
    }

    @Test
    public void restRequestGoesThroughTheQueueToTheHandler() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/rest/sync.php", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String user = form.replaceAll(".*username=([^&]*).*", "$1");
            byte[] body = (form.startsWith("type=calllogs&")
                    ? "<calllogs><log><callid>c1</callid><fromusername>" + user + "</fromusername><tousername>bob@acme.example</tousername></log></calllogs>"
                    : "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty(EngineStandIn.REST_URL_SETTING, "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/");
        try {
            Moca moca = connected();
            moca.register(false, "alice@acme.example", "alice-pass-1", "Phone");
            waitFor(() -> heard.contains("onUserLoggedIn"));

            assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.getCallLogs());

            waitFor(() -> heard.contains("onCallLogs"));
            List<?> logs = (List<?>) args.get(heard.indexOf("onCallLogs"))[0];
            assertEquals(1, logs.size());
            assertEquals("alice@acme.example", ((MocaSettings.MOCA_CALL_LOG) logs.get(0)).fromUser);
        } finally {
            System.clearProperty(EngineStandIn.REST_URL_SETTING);
            server.stop(0);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
