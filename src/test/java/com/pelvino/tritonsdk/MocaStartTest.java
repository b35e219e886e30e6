/*
 * Drives the Moca facade through start-up, sign-in and meeting joins under Robolectric, with the
 * native engine replaced by shadows. Each test takes an instance at a set stage from the
 * EngineTestBase helpers and calls the public API. It then checks the status code returned at once
 * and the callbacks later recorded in heard. Many calls return MOCA_STATUS_OK even when the
 * request fails, because the outcome arrives only as a callback, which await waits for.
 */
package com.pelvino.tritonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK as the app starts it: create, initialize behind the licence check, the engine connects,
 * register signs in an account of the engine stand-in and the login sync fills the stores.
 */
@RunWith(RobolectricTestRunner.class)
public class MocaStartTest extends EngineTestBase {

    @Test
    public void initializeWithoutTheUnlockIsRefused() {
        Moca moca = moca();

        // With no unlock first, initialize is refused through its return value and the state stays
        // at idling.
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_NOT_UNLOCKED, moca.initialize(listener));
        assertEquals(MOCA_STATE.MOCA_STATE_IDLING, moca.getMocaState());
    }

    @Test
    public void listedAccountLogsInAndAWrongPasswordFails() {
        Moca moca = connected();
        assertTrue(heard.contains("onInitialized"));
        assertTrue(heard.contains("onSDKConnected"));

        // A wrong password still returns OK. The failure arrives as onLoginFailure and the state
        // stays CONNECTED, so the next register can retry at once.
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.register(false, ALICE, "wrong-pass", "Phone"));
        await("onLoginFailure");
        assertEquals(MOCA_STATE.MOCA_STATE_CONNECTED, moca.getMocaState());

        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.register(false, ALICE, "alice-pass-1", "Phone"));
        MOCA_LOGIN_USER user = (MOCA_LOGIN_USER) await("onUserLoggedIn")[0];
        assertEquals(ALICE, user.mobileNo);
        assertEquals(MOCA_STATE.MOCA_STATE_ACTIVATED, moca.getMocaState());
        List<?> devices = (List<?>) await("onActiveDevices")[1];
        // Names go to the app in Base64, as the server sends them (the app decodes them).
        assertEquals("Phone", StringUtils.decodeBase64(((MOCA_DEVICE_INFO) devices.get(0)).name));
        assertEquals("Maintenance on Sunday 02:00-03:00", await("onServerNotify")[1]);
    }

    @Test
    public void phoneNumberRegistrationIsSentToTheServer() {
        Moca moca = connected();

        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.register(true, "+15550100", "phone-pass-1", "Phone"));
        // The true flag sends the identity as a phone number, and the server's refusal text comes
        // back as the second argument of onLoginFailure.
        assertEquals("Invalid username or password", await("onLoginFailure")[1]);
    }

    @Test
    public void loginSyncOverRestMarksTheAccountReadyAndListsCallLogs() {
        serveRest();
        Moca moca = signedIn();
        // getCallLogs waits until account.busy is set and onRestStatus has been heard, that is,
        // until the login sync over REST has run.
        waitFor(() -> MocaImpl.account.busy && heard.contains("onRestStatus"));

        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.getCallLogs());

        List<?> logs = (List<?>) await("onCallLogs")[0];
        MocaSettings.MOCA_CALL_LOG log = (MocaSettings.MOCA_CALL_LOG) logs.get(0);
        assertEquals(BOB, log.fromUser);
        assertEquals("missed", log.mtCallType);
    }

    @Test
    public void switchingBackResumesTheStoredLoginAndUnregisterSignsOut() {
        Moca moca = signedIn();
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.deactivate());
        // Cleared so that the awaits below match only callbacks caused by switchUser, not ones
        // left over from the first sign-in.
        heard.clear();
        args.clear();

        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.switchUser(ALICE));

        assertEquals(ALICE, ((MOCA_LOGIN_USER) await("onUserLoggedIn")[0]).mobileNo);
        assertEquals(MOCA_STATE.MOCA_STATE_ACTIVATED, moca.getMocaState());
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.unregister(2));
        await("onUserUnregistered", true);
        // Unregistering ends at LOGGED_OUT, whereas a failed login stays at CONNECTED.
        assertEquals(MOCA_STATE.MOCA_STATE_LOGGED_OUT, moca.getMocaState());
    }

    @Test
    public void guestJoinsAScheduledMeetingAndAnUnknownOneIsRefused() {
        Moca moca = connected();

        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.joinMeetingNirvana("Gary", "m-404", "gary-key"));
        // An unknown meeting id is refused through onLoginFailure, the same callback as a bad
        // password.
        assertEquals("Meeting not found", await("onLoginFailure")[1]);
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.joinMeetingNirvana("Gary", "m-100", "gary-key"));

        // A known meeting id signs the guest in and reports the meeting's details through
        // onMeetingInfo.
        await("onUserLoggedIn");
        assertEquals("Weekly sync", ((MOCA_SCHEDULE_MEETING) await("onMeetingInfo", "success")[1]).title);
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.joinScheduledMeeting("m-100", "", false, true, new ArrayList<String>()));
        await("onConferenceJoined", "m-100");
    }
}
