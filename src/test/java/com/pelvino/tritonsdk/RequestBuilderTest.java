/*
 * Checks how RequestBuilder turns a request type and the static MocaImpl account fields into an
 * HTTP request, and that RequestQueue refuses a request marked invalid.
 */
package com.pelvino.tritonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The form bodies that go to the REST server. */
@RunWith(RobolectricTestRunner.class)
public class RequestBuilderTest {

    @Test
    public void syncRequestPostsTheFormWithTheAccountsCommonParams() {
        // buildRequest reads these static fields, so they must be set before it runs; the udid
        // parameter is taken from account.email.
        MocaImpl.rest2Enabled = true;
        MocaImpl.account.userId = "me@acme.example";
        MocaImpl.account.email = "udid1";
        MocaImpl.account.restBaseUrl = "http://localhost:8080/rest/";
        RequestBuilder.setAuthToken("t ok");

        RequestTask request = RequestBuilder.buildRequest(RequestType.LIST_OF_SPECIAL_DIAL_PLANS);

        assertFalse(request.invalid);
        assertEquals(HttpMethods.HttpMethod.POST, request.kind);
        assertEquals("http://localhost:8080/rest/sync.php", request.target);
        // The pairs are joined with & in this order, and the space in the token is form-encoded as
        // +.
        assertEquals("type=specialdialplan&username=me@acme.example&udid=udid1&authtoken=t+ok", request.body);
        assertEquals("application/x-www-form-urlencoded", request.headers.getAsString("Content-type"));
        // The token is static, so it is reset here to keep it out of later tests.
        RequestBuilder.setAuthToken("");
    }

    @Test
    public void requestMissingItsUrlIsInvalidAndTheQueueRefusesIt() {
        RequestTask request = RequestBuilder.buildRequest(RequestType.FORGET_PASSWORD, "http://localhost/fp.php");

        assertTrue(request.invalid);
        RequestQueue.ensureStarted();
        // enqueue returns false for an invalid request instead of queueing it.
        assertFalse(RequestQueue.getInstance().enqueue(request));
    }
}
