package com.pelvino.triton;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvino.triton.apputils.MessageHelper;
import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Alice, on another device of hers, plays a tone on this device and then
 * logs it out from her registered devices; the server relays both: this device rings, then logs
 * out and closes.
 */
public class RemoteLogoutTest extends AppTestBase {

    @Test
    public void otherDevicePlaysAToneThenLogsThisOneOut() {
        signIn();
        waitFor("this device listed", () -> AppController.getInstance().getDevices().size() == 1);
        String thisDevice = AppController.getInstance().getDevices().get(0).id;

        EngineStandIn.fromPeer(ALICE, 2371, "uifeature", ALICE, "pt1", MessageHelper.buildPlayToneXml(thisDevice));
        waitFor("the tone", () -> ShadowToast.showedToast("Play tone requested from '" + MainActivity.accountInfo.deviceName + "'"));
        assertTrue(main.getSystemService(android.media.AudioManager.class).isSpeakerphoneOn());

        EngineStandIn.fromPeer(ALICE, 2371, "uifeature", ALICE, "lo1", MessageHelper.buildLogoutXml(thisDevice, "single"));
        waitFor("the app closed", main::isFinishing);
        assertFalse(TritonMocaListener.getInstance().isRegistered());
    }
}

