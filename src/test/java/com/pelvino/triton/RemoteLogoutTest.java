package com.pelvino.triton;

import static org.junit.Assert.assertFalse;

import com.pelvino.triton.apputils.MessageHelper;
import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;

/**
 * I2 from the other side: Alice, on another device of hers, logs this device out from her
 * registered devices; the server relays it and this device logs out and closes.
 */
public class RemoteLogoutTest extends AppTestBase {

    @Test
    public void otherDeviceLogsThisOneOut() {
        signIn();
        waitFor("this device listed", () -> AppController.getInstance().getDevices().size() == 1);
        String thisDevice = AppController.getInstance().getDevices().get(0).id;

        EngineStandIn.fromPeer(ALICE, 2371, "uifeature", ALICE, "lo1", MessageHelper.buildLogoutXml(thisDevice, "single"));
        waitFor("the app closed", main::isFinishing);
        assertFalse(TritonMocaListener.getInstance().isRegistered());
    }
}

